package com.torvilor.avcontroller.dto.request;

import com.torvilor.avcontroller.pojo.DiscoveryDevices;

import java.util.List;

/**
 * Request body of bulk onboarding: the devices to add to a site and the login to use. inputtype
 * tells where the device password comes from (1 the default, 2 the site password, else the given
 * one).
 */
public class BulkOnboardRequest {
    private List<DiscoveryDevices> devices;
    private Long siteId;
    private String userName;
    private String password;
    private int inputtype;

    public List<DiscoveryDevices> getDevices() {
        return devices;
    }

    public void setDevices(List<DiscoveryDevices> devices) {
        this.devices = devices;
    }

    public Long getSiteId() {
        return siteId;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public int getInputtype() {
        return inputtype;
    }
}
