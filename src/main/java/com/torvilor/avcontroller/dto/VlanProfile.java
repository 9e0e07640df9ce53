/*
 * Carries one VLAN's settings: its id and names, several int settings, IpInfo, Rip and DhcpInfo
 * sub-objects, the tagged and untagged port lists, a color, a type and a MAC address. It holds
 * data only. Values are set and read field by field, and toString renders all of them on one line.
 */
package com.torvilor.avcontroller.dto;

import java.util.List;

public class VlanProfile {
    /**
     * Int fields default to 0 and object fields to null when never set, so an empty profile has
     * vlanId 0 and null lists.
     */
    private int vlanId;
    private String name;
    private int managementVlan;
    private int interVlanRouting;
    private IpInfo ipInfo;
    private Rip rip;
    private DhcpInfo dhcpInfo;
    /**
     * Tagged and untagged ports are kept in two separate lists of Integer port numbers.
     */
    private List<Integer> assignedtagPort;
    private List<Integer> assignedUntagPort;
    private String color;
    private String profileType;
    private int routing;
    private String profileName;
    private String macAddress;

    public int getVlanId() {
        return vlanId;
    }

    public void setVlanId(int vlanId) {
        this.vlanId = vlanId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getManagementVlan() {
        return managementVlan;
    }

    public void setManagementVlan(int managementVlan) {
        this.managementVlan = managementVlan;
    }

    public int getInterVlanRouting() {
        return interVlanRouting;
    }

    public void setInterVlanRouting(int interVlanRouting) {
        this.interVlanRouting = interVlanRouting;
    }

    public IpInfo getIpInfo() {
        return ipInfo;
    }

    public void setIpInfo(IpInfo ipInfo) {
        this.ipInfo = ipInfo;
    }

    public Rip getRip() {
        return rip;
    }

    public void setRip(Rip rip) {
        this.rip = rip;
    }

    public DhcpInfo getDhcpInfo() {
        return dhcpInfo;
    }

    public void setDhcpInfo(DhcpInfo dhcpInfo) {
        this.dhcpInfo = dhcpInfo;
    }

    public List<Integer> getAssignedtagPort() {
        return assignedtagPort;
    }

    /**
     * Stores the caller's list itself rather than a copy, so later changes to that list show
     * through this profile. The same holds for the untagged list.
     */
    public void setAssignedtagPort(List<Integer> assignedtagPort) {
        this.assignedtagPort = assignedtagPort;
    }

    public List<Integer> getAssignedUntagPort() {
        return assignedUntagPort;
    }

    public void setAssignedUntagPort(List<Integer> assignedUntagPort) {
        this.assignedUntagPort = assignedUntagPort;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getProfileType() {
        return profileType;
    }

    public void setProfileType(String profileType) {
        this.profileType = profileType;
    }

    public int getRouting() {
        return routing;
    }

    public void setRouting(int routing) {
        this.routing = routing;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    /**
     * Nested objects and lists are printed through their own toString, and null fields appear as
     * null. For example, tagged ports 1 and 2 print as assignedtagPort=[1, 2].
     */
    @Override
    public String toString() {
        return "VlanProfile [vlanId=" + vlanId + ", name=" + name + ", managementVlan=" + managementVlan
                + ", interVlanRouting=" + interVlanRouting + ", ipInfo=" + ipInfo + ", rip=" + rip + ", dhcpInfo="
                + dhcpInfo + ", assignedtagPort=" + assignedtagPort + ", assignedUntagPort=" + assignedUntagPort
                + ", color=" + color + ", profileType=" + profileType + ", routing=" + routing + ", profileName="
                + profileName + ", macAddress=" + macAddress + "]";
    }

}
