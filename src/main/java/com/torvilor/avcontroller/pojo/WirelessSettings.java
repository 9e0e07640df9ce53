/*
 * Holds one wireless device's identity and addresses at a site: an id, a site id, serial, IP
 * address and three WLAN MAC address strings. All are stored as given, with no format checks.
 */
package com.torvilor.avcontroller.pojo;

public class WirelessSettings {
    /**
     * Boxed Long, so it is null until assigned, while siteId is a primitive long that reads 0 when
     * unset.
     */
    private Long id;
    private long siteId;
    private String serial;
    private String ipAddress;
    /**
     * The three MAC slots are separate fields rather than a list, so adding an interface means a
     * new field, an accessor pair and a toString entry.
     */
    private String wlanOneMacAddress;
    private String wlanTwoMacAddress;
    private String wlanThreeMacAddress;



    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getSiteId() {
        return siteId;
    }
    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }
    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getIpAddress() {
        return ipAddress;
    }
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getWlanOneMacAddress() {
        return wlanOneMacAddress;
    }
    public void setWlanOneMacAddress(String wlanOneMacAddress) {
        this.wlanOneMacAddress = wlanOneMacAddress;
    }

    public String getWlanTwoMacAddress() {
        return wlanTwoMacAddress;
    }
    public void setWlanTwoMacAddress(String wlanTwoMacAddress) {
        this.wlanTwoMacAddress = wlanTwoMacAddress;
    }

    public String getWlanThreeMacAddress() {
        return wlanThreeMacAddress;
    }
    public void setWlanThreeMacAddress(String wlanThreeMacAddress) {
        this.wlanThreeMacAddress = wlanThreeMacAddress;
    }


    @Override
    public String toString() {
        // String fields are wrapped in single quotes, so an unset one prints as 'null', while id
        // prints bare null and siteId prints 0 when unset.
        return "WirelessSettings{" +
                "id=" + id +
                ", siteId=" + siteId +
                ", serial='" + serial + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", wlanOneMacAddress='" + wlanOneMacAddress + '\'' +
                ", wlanTwoMacAddress='" + wlanTwoMacAddress + '\'' +
                ", wlanThreeMacAddress='" + wlanThreeMacAddress + '\'' +
                '}';
    }
}
