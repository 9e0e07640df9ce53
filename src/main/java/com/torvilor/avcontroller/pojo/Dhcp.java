package com.torvilor.avcontroller.pojo;

import com.torvilor.avcontroller.dto.DhcpInfo;

/**
 * DHCP settings of one VLAN as a device reports them: the DhcpInfo fields plus the VLAN and
 * its interface address.
 */
public class Dhcp extends DhcpInfo {
    private int vlanId;
    private String ipAddr;
    private String ipMask;

    public int getVlanId() {
        return vlanId;
    }

    public void setVlanId(int vlanId) {
        this.vlanId = vlanId;
    }

    public String getIpAddr() {
        return ipAddr;
    }

    public String getIpMask() {
        return ipMask;
    }
}
