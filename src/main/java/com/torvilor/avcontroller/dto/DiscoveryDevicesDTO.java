package com.torvilor.avcontroller.dto;

import com.torvilor.avcontroller.pojo.UpgradeTaskDetail;

/**
 * A row of the DiscoveryDao lists: a discovered device, named by the column aliases there
 * (create_ime as spelled), plus its running upgrade if any.
 */
public class DiscoveryDevicesDTO {
    private String sn;
    private String friendlyName;
    private String model;
    private String deviceType;
    private String mac;
    private String baseMac;
    private String ip;
    private String fwVersion;
    private String avuiVersion;
    private String packageVersion;
    private int stacking;
    private int status;
    private String from;
    private Long createIme;
    private Long updateTime;
    private UpgradeTaskDetail upgrade;

    public String getSn() {
        return sn;
    }

    public String getModel() {
        return model;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setUpgrade(UpgradeTaskDetail upgrade) {
        this.upgrade = upgrade;
    }
}
