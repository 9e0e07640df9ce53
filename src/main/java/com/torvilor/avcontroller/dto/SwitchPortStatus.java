/*
 * Describes one switch port's state: its identifiers (port text, number, names, unit and LAG) plus
 * admin, link, physical, flow-control and speed settings, mostly held as raw ints or strings.
 * Identity rests on portName alone. equals and hashCode both use only that field, so two statuses
 * with the same port name count as one in a HashSet or as a map key even when every other field
 * differs.
 */
package com.torvilor.avcontroller.dto;

import java.util.Objects;

public class SwitchPortStatus {
    private String lagName;

    /**
     * A port is kept in several forms: port, portNum, portStr, ifname and portName.
     * SwitchConfigVlan matches on portNum and shows portName.
     */
    private String port;
    private int portNum;
    private String portStr;
    private String ifname;
    private String portName;
    private int unit;
    private int adminState;
    private int frameSize;
    private String description;
    private String profile;
    private int linkState;
    private String physicalMode;
    private String physicalStatus;
    private String mediaType;
    private String flowControl;
    private String speed;


    @Override
    public String toString() {
        // Prints only the identity fields and profile; state such as adminState, linkState and
        // speed is left out.
        return "SwitchPortStatus{" +
                "lagName='" + lagName + '\'' +
                ", ifname='" + ifname + '\'' +
                ", port='" + port + '\'' +
                ", portNum=" + portNum +
                ", portStr='" + portStr + '\'' +
                ", portName='" + portName + '\'' +
                ", unit=" + unit +
                ", profile='" + profile + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Needs exactly the same runtime class, so an instance of a subclass never equals a plain
        // SwitchPortStatus.
        if (o == null || getClass() != o.getClass()) return false;
        SwitchPortStatus that = (SwitchPortStatus) o;
        return portName.equals(that.portName);
    }

    @Override
    public int hashCode() {
        // Hashes portName alone to match equals. Changing portName after the object is put in a
        // hash-based collection leaves it under its old hash, where lookups miss it.
        return Objects.hash(portName);
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public String getLagName() {
        return lagName;
    }

    public void setLagName(String lagName) {
        this.lagName = lagName;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getPort() {
        return port;
    }

    /**
     * The accessors use IfName casing while the field is ifname, so bean tools see the property as
     * ifName.
     */
    public String getIfName() {
        return ifname;
    }

    public void setIfName(String ifname) {
        this.ifname = ifname;
    }

    public void setPortNum(int portNum) {
        this.portNum = portNum;
    }

    public int getPortNum() {
        return portNum;
    }

    public String getPortStr() {
        return portStr;
    }

    public void setPortStr(String portStr) {
        this.portStr = portStr;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public int getUnit() {
        return unit;
    }

    public void setAdminState(int adminState) {
        this.adminState = adminState;
    }

    public int getAdminState() {
        return adminState;
    }

    public void setFrameSize(int frameSize) {
        this.frameSize = frameSize;
    }

    public int getFrameSize() {
        return frameSize;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public void setProfile(String profile) {
        this.profile = profile;
    }

    public String getProfile() {
        return profile;
    }

    public void setLinkState(int linkState) {
        this.linkState = linkState;
    }

    public int getLinkState() {
        return linkState;
    }

    public void setPhysicalMode(String physicalMode) {
        this.physicalMode = physicalMode;
    }

    public String getPhysicalMode() {
        return physicalMode;
    }

    public void setPhysicalStatus(String physicalStatus) {
        this.physicalStatus = physicalStatus;
    }

    public String getPhysicalStatus() {
        return physicalStatus;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setFlowControl(String flowControl) {
        this.flowControl = flowControl;
    }

    public String getFlowControl() {
        return flowControl;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getSpeed() {
        return speed;
    }

}
