/*
 * Holds one site's link-monitoring limits: a maximum bandwidth, packet and physical value, stored
 * with the site id. All four fields are primitives, so a new object reads 0 for each until its
 * setters run.
 */
package com.torvilor.avcontroller.pojo;

public class LinkMonitoringThresold {

    private long siteId;
    private int maxBandwidth;
    private int maxPacket;
    private int maxPhysical;

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public int getMaxBandwidth() {
        return maxBandwidth;
    }

    public void setMaxBandwidth(int maxBandwidth) {
        this.maxBandwidth = maxBandwidth;
    }

    public int getMaxPacket() {
        return maxPacket;
    }

    public void setMaxPacket(int maxPacket) {
        this.maxPacket = maxPacket;
    }

    public int getMaxPhysical() {
        return maxPhysical;
    }

    public void setMaxPhysical(int maxPhysical) {
        this.maxPhysical = maxPhysical;
    }
}
