package com.torvilor.avcontroller.dto;

/**
 * Management IP settings of an AP.
 */
public class ApIpSettingDTO {
    private String dhcpClientStatus;
    private String untaggedVlanID;
    private String managementVlanID;
    private String ipAddress;
    private String subNetMask;
    private String defaultGateway;
    private String primaryDNS;
    private String secondaryDNS;

    public String getDhcpClientStatus() {
        return dhcpClientStatus;
    }

    public void setDhcpClientStatus(String dhcpClientStatus) {
        this.dhcpClientStatus = dhcpClientStatus;
    }

    public String getUntaggedVlanID() {
        return untaggedVlanID;
    }

    public void setUntaggedVlanID(String untaggedVlanID) {
        this.untaggedVlanID = untaggedVlanID;
    }

    public String getManagementVlanID() {
        return managementVlanID;
    }

    public void setManagementVlanID(String managementVlanID) {
        this.managementVlanID = managementVlanID;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getSubNetMask() {
        return subNetMask;
    }

    public void setSubNetMask(String subNetMask) {
        this.subNetMask = subNetMask;
    }

    public String getDefaultGateway() {
        return defaultGateway;
    }

    public void setDefaultGateway(String defaultGateway) {
        this.defaultGateway = defaultGateway;
    }

    public String getPrimaryDNS() {
        return primaryDNS;
    }

    public void setPrimaryDNS(String primaryDNS) {
        this.primaryDNS = primaryDNS;
    }

    public String getSecondaryDNS() {
        return secondaryDNS;
    }

    public void setSecondaryDNS(String secondaryDNS) {
        this.secondaryDNS = secondaryDNS;
    }
}
