/*
 * Holds a VLAN id, an integer DHCP type and a default-router string for one VLAN, with plain
 * accessors and a toString that prints all three.
 */
package com.torvilor.avcontroller.pojo;

public class VlanDhcp {

    private int vlanId;
    private int dhcpType;
    private String defaultRouter;

    public int getVlanId() {
        return vlanId;
    }

    public void setVlanId(int vlanId) {
        this.vlanId = vlanId;
    }

    public int getdhcpType() {
        return dhcpType;
    }

    public void setdhcpType(int dhcpType) {
        this.dhcpType = dhcpType;
    }

    public String getDefaultRouter() {
        return defaultRouter;
    }

    public void setDefaultRouter(String defaultRouter) {
        this.defaultRouter = defaultRouter;
    }

    @Override
    public String toString() {
        // The label starts with lowercase "vlanDhcp"; an unset defaultRouter prints as null, while
        // the unset ints print 0.
        return "vlanDhcp{" +
                "vlanId=" + vlanId +
                ", dhcpType=" + dhcpType +
                ", defaultRouter=" + defaultRouter +
                '}';
    }

}
