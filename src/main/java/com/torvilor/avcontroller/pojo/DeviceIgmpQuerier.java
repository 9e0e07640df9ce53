/*
 * Records IGMP querier settings for one device and VLAN: the device serial, whether querying is
 * on, the VLAN id and the snooping querier address, with toString printing all four for logs.
 */
package com.torvilor.avcontroller.pojo;

public class DeviceIgmpQuerier {
    private String serial;
    private boolean igmpQuerier;
    private int vlanId;
    private String snoopQuerierAddr = "0.0.0.0";

    public boolean isIgmpQuerier() {
        return igmpQuerier;
    }

    public void setIgmpQuerier(boolean igmpQuerier) {
        this.igmpQuerier = igmpQuerier;
    }

    @Override
    public String toString() {
        return "DeviceIgmpQuerier{" +
                "serial='" + serial + '\'' +
                ", igmpQuerier=" + igmpQuerier +
                ", vlanId=" + vlanId +
                ", snoopQuerierAddr='" + snoopQuerierAddr + '\'' +
                '}';
    }

    public String getSnoopQuerierAddr() {
        return snoopQuerierAddr;
    }

    public void setSnoopQuerierAddr(String snoopQuerierAddr) {
        this.snoopQuerierAddr = snoopQuerierAddr;
    }

    public int getVlanId() {
        return vlanId;
    }

    public void setVlanId(int vlanId) {
        this.vlanId = vlanId;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }
}
