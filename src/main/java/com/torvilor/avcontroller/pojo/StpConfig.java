/*
 * Holds one set of STP status and timer values as a plain bean. It covers protocol specification,
 * priority, time since topology change, topChanges, designated root, root cost and root port. It
 * also holds max age, hello, hold and forward-delay timers alongside bridge max age, hello and
 * forward delay. Getters and setters only store and return values; nothing here converts units or
 * checks ranges.
 */
package com.torvilor.avcontroller.pojo;

public class StpConfig {
    /**
     * Fields have no access modifier, so code in the same package can read and write them without
     * the accessors.
     */
    String protocolSpecification;
    /**
     * Long rather than long, so an unset priority is null, not 0.
     */
    Long priority;
    /**
     * timeSinceTopologyChange, designatedRoot and rootPort are kept as text, while the other
     * values are nullable Longs.
     */
    String timeSinceTopologyChange;
    Long topChanges;
    String designatedRoot;
    Long rootCost;
    String rootPort;
    /**
     * maxAge, helloTime and forwardDelay each have a bridge-prefixed counterpart below; each pair
     * is stored independently and never compared, and holdTime has no counterpart.
     */
    Long maxAge;
    Long helloTime;
    Long holdTime;
    Long forwardDelay;
    Long bridgeMaxAge;
    Long bridgeHelloTime;
    Long bridgeForwardDelay;

    public String getProtocolSpecification() {
        return protocolSpecification;
    }

    public void setProtocolSpecification(String protocolSpecification) {
        this.protocolSpecification = protocolSpecification;
    }

    public Long getPriority() {
        return priority;
    }

    public void setPriority(Long priority) {
        this.priority = priority;
    }

    public String getTimeSinceTopologyChange() {
        return timeSinceTopologyChange;
    }

    public void setTimeSinceTopologyChange(String timeSinceTopologyChange) {
        this.timeSinceTopologyChange = timeSinceTopologyChange;
    }

    public Long getTopChanges() {
        return topChanges;
    }

    public void setTopChanges(Long topChanges) {
        this.topChanges = topChanges;
    }

    public String getDesignatedRoot() {
        return designatedRoot;
    }

    public void setDesignatedRoot(String designatedRoot) {
        this.designatedRoot = designatedRoot;
    }

    public Long getRootCost() {
        return rootCost;
    }

    public void setRootCost(Long rootCost) {
        this.rootCost = rootCost;
    }

    public String getRootPort() {
        return rootPort;
    }

    public void setRootPort(String rootPort) {
        this.rootPort = rootPort;
    }

    public Long getMaxAge() {
        return maxAge;
    }

    public void setMaxAge(Long maxAge) {
        this.maxAge = maxAge;
    }

    public Long getHelloTime() {
        return helloTime;
    }

    public void setHelloTime(Long helloTime) {
        this.helloTime = helloTime;
    }

    public Long getHoldTime() {
        return holdTime;
    }

    public void setHoldTime(Long holdTime) {
        this.holdTime = holdTime;
    }

    public Long getForwardDelay() {
        return forwardDelay;
    }

    public void setForwardDelay(Long forwardDelay) {
        this.forwardDelay = forwardDelay;
    }

    public Long getBridgeMaxAge() {
        return bridgeMaxAge;
    }

    public void setBridgeMaxAge(Long bridgeMaxAge) {
        this.bridgeMaxAge = bridgeMaxAge;
    }

    public Long getBridgeHelloTime() {
        return bridgeHelloTime;
    }

    public void setBridgeHelloTime(Long bridgeHelloTime) {
        this.bridgeHelloTime = bridgeHelloTime;
    }

    public Long getBridgeForwardDelay() {
        return bridgeForwardDelay;
    }

    public void setBridgeForwardDelay(Long bridgeForwardDelay) {
        this.bridgeForwardDelay = bridgeForwardDelay;
    }
}
