/*
 * Callable for the thread pool that asks the switch interface for one device's querier state by
 * serial. It attaches the device to any non-null result so that later steps know its source.
 */
package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.dto.SnoopQuerier;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.service.SwitchInterface;

import java.util.concurrent.Callable;

public class SnoopQuerierFetchCall implements Callable {

    SwitchInterface switchInterface;

    private Device device;

    public SnoopQuerierFetchCall() {

    }


    public SnoopQuerierFetchCall(Device d,SwitchInterface switchInterface) {
        this.device = d;
        this.switchInterface = switchInterface;
    }


    @Override
    public SnoopQuerier call() throws Exception {
        // A null reply is returned unchanged, and the caller discards it.
        SnoopQuerier snoopQuerier = switchInterface.fetchIgmpQuerier(device.getSerial());
        if(snoopQuerier != null) {
            snoopQuerier.setDevice(device);
        }
        return snoopQuerier;
    }
}
