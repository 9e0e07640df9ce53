package com.torvilor.avcontroller.pojo;

/**
 * A row of table device_pos: the position of a device on the site map.
 */
public class DevicePos {
    private Long id;
    private String serial;
    private Long siteId;
    private int x;
    private int y;

    public void setId(Long id) {
        this.id = id;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }
}
