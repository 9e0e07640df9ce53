package com.torvilor.avcontroller.dto;

import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.SiteLocation;

import java.util.List;

/**
 * A site location with the devices placed in it.
 */
public class SiteLocationDTO extends SiteLocation {
    private List<Device> devices;

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }
}
