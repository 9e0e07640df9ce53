package com.torvilor.avcontroller.dto;

/**
 * A router traffic rule.
 */
public class TrafficRule {
    private int id;
    private String name;
    private int enabled;
    private String action;
    private String service;
    private String schedule;
    private String sourceInterface;
    private String destinationInterface;
    private String sourceAddressType;
    private String sourceIpV4Address;
    private String destinationAddressType;
    private String destinationIpV4Address;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setService(String service) {
        this.service = service;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public String getSourceInterface() {
        return sourceInterface;
    }

    public void setSourceInterface(String sourceInterface) {
        this.sourceInterface = sourceInterface;
    }

    public String getDestinationInterface() {
        return destinationInterface;
    }

    public void setDestinationInterface(String destinationInterface) {
        this.destinationInterface = destinationInterface;
    }

    public void setSourceAddressType(String sourceAddressType) {
        this.sourceAddressType = sourceAddressType;
    }

    public void setSourceIpV4Address(String sourceIpV4Address) {
        this.sourceIpV4Address = sourceIpV4Address;
    }

    public void setDestinationAddressType(String destinationAddressType) {
        this.destinationAddressType = destinationAddressType;
    }

    public void setDestinationIpV4Address(String destinationIpV4Address) {
        this.destinationIpV4Address = destinationIpV4Address;
    }
}
