package com.torvilor.avcontroller.pojo;

import com.torvilor.avcontroller.dto.IpInfo;

/**
 * The vlanRouting object a switch reports for one VLAN: its IP settings plus the VLAN id.
 */
public class VlanRouting extends IpInfo {
    private int vlanId;

    public int getVlanId() {
        return vlanId;
    }
}
