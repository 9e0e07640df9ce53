/*
 * Holds one switch port's settings and selection: a list of VLAN ids, link state and speed as
 * Long, a port type, a port identifier string, a device serial and a list of selected port names.
 * Every member is a plain getter or setter with no validation.
 */
package com.torvilor.avcontroller.pojo;

import java.util.List;

public class SwitchPortConfig {
    private List<Integer> vlan;
    private Long linkState;
    private Long linkSpeed;
    private String portType;
    private String portusp;
    private String serial;

    private List<String> selectedports;


    public List<Integer> getVlan() {
        return vlan;
    }

    public List<String> getSelectedports() {
        return selectedports;
    }

    public void setSelectedports(List<String> selectedports) {
        this.selectedports = selectedports;
    }

    /**
     * Stores the list reference as given, and getVlan reads it back, so later changes to the
     * caller's list show through here; a null list stays null.
     */
    public void setVlanId(List<Integer> vlan) {
        this.vlan = vlan;
    }

    public Long getLinkState() {
        return linkState;
    }

    public void setLinkState(Long linkState) {
        this.linkState = linkState;
    }

    public Long getLinkSpeed() {
        return linkSpeed;
    }

    public void setLinkSpeed(Long linkSpeed) {
        this.linkSpeed = linkSpeed;
    }


    public String getPortType() {
        return portType;
    }

    public void setPortType(String portType) {
        this.portType = portType;
    }

    public void setPortusp(String portusp) {
        this.portusp = portusp;
    }

    public String getPortusp() {
        return portusp;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    /**
     * Returns the value stored by setSerial; the class has no getter named getSerial.
     */
    public String getSerail() {
        return serial;
    }


}
