package com.torvilor.avcontroller.dto;

/**
 * A DHCP reservation in the form the switch API uses.
 */
public class DhcpServerReservation {
    private String ip;
    private String mac;
    private String host;
    private int vlanId;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getHost() {
        return host;
    }

    public int getVlanId() {
        return vlanId;
    }

    public void setVlanId(int vlanId) {
        this.vlanId = vlanId;
    }
}
