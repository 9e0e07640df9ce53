package com.torvilor.avcontroller.dto;

/**
 * A network interface of this host. dhcp is null while unknown.
 */
public class LocalInterface {
    private String name;
    private String displayName;
    private String ip;
    private String ipv6;
    private Boolean dhcp;
    private boolean virtual;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public void setIpv6(String ipv6) {
        this.ipv6 = ipv6;
    }

    public Boolean isDhcp() {
        return dhcp;
    }

    public void setDhcp(Boolean dhcp) {
        this.dhcp = dhcp;
    }

    public void setVirtual(boolean virtual) {
        this.virtual = virtual;
    }

    public LocalInterface getCopy() {
        LocalInterface copy = new LocalInterface();
        copy.name = name;
        copy.displayName = displayName;
        copy.ip = ip;
        copy.ipv6 = ipv6;
        copy.dhcp = dhcp;
        copy.virtual = virtual;
        return copy;
    }
}
