/*
 * Bundles one device with its port statuses and LAG groups, and keeps the device's serial as a
 * separate field.
 */
package com.torvilor.avcontroller.dto;

import com.torvilor.avcontroller.pojo.Device;

import java.util.List;

public class SwitchPortInfosDTO {
    String serial;
    Device device;
    List<SwitchPortStatus> portStatusList;
    List<SwitchConfigLagGroup> lags;

    /**
     * The no-argument constructor leaves every field null.
     */
    public SwitchPortInfosDTO() {
    }

    /**
     * Reads the serial from device, so device must be non-null. Serial is copied once here, so a
     * later setDevice or a change to the device leaves serial unchanged. The two lists are stored
     * as passed in.
     */
    public SwitchPortInfosDTO(Device device, List<SwitchPortStatus> portStatusList, List<SwitchConfigLagGroup> lags) {

        this.device=device;
        this.portStatusList = portStatusList;
        this.lags = lags;
        this.serial=device.getSerial();
    }

    public List<SwitchConfigLagGroup> getLags() {
        return lags;
    }

    public void setLags(List<SwitchConfigLagGroup> lags) {
        this.lags = lags;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public List<SwitchPortStatus> getPortStatusList() {
        return portStatusList;
    }

    public void setPortStatusList(List<SwitchPortStatus> portStatusList) {
        this.portStatusList = portStatusList;
    }
}
