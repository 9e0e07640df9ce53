package com.torvilor.avcontroller.dto;

public class IpInfo {
    private String ipAddr;
    private String ipMask;
    private int ipConfig;

    public String getIpAddr() {
        return ipAddr;
    }

    public void setIpAddr(String ipAddr) {
        this.ipAddr = ipAddr;
    }

    public String getIpMask() {
        return ipMask;
    }

    public void setIpMask(String ipMask) {
        this.ipMask = ipMask;
    }

    public int getIpConfig() {
        return ipConfig;
    }

    public void setIpConfig(int ipConfig) {
        this.ipConfig = ipConfig;
    }

    @Override
    public String toString() {
        return "IpInfo [ipAddr=" + ipAddr + ", ipMask=" + ipMask + ", ipConfig=" + ipConfig + "]";
    }
}
