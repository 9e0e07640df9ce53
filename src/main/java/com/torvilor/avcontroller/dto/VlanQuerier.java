/*
 * Holds one VLAN's querier state: its id, a management flag, the VLAN address, mode, an election
 * flag, the querier address, operational state, version and max response time. Each boolean has
 * both a get and an is accessor reading the same field.
 */
package com.torvilor.avcontroller.dto;

import org.noear.snack.core.utils.StringUtil;

public class VlanQuerier {
    private int vlanId;
    private boolean management;
    private String vlanIpAddr;
    private boolean mode;
    private boolean electionParticipate;
    private String snoopQuerierAddr = "0.0.0.0";
    private int operState;
    private int version;
    private int maxRespTime;

    public void setVlanId(int vlanId) {
        this.vlanId = vlanId;
    }

    public int getVlanId() {
        return vlanId;
    }

    public void setManagement(boolean management) {
        this.management = management;
    }

    /**
     * Returns the same field as isManagement. mode and electionParticipate follow the same
     * pattern, so either accessor name can be used.
     */
    public boolean getManagement() {
        return management;
    }

    public boolean isManagement() {
        return management;
    }

    public boolean isMode() {
        return mode;
    }

    public boolean isElectionParticipate() {
        return electionParticipate;
    }

    public void setVlanIpAddr(String vlanIpAddr) {
        this.vlanIpAddr = vlanIpAddr;
    }

    public String getVlanIpAddr() {
        return vlanIpAddr;
    }

    public void setMode(boolean mode) {
        this.mode = mode;
    }

    public boolean getMode() {
        return mode;
    }

    public void setElectionParticipate(boolean electionParticipate) {
        this.electionParticipate = electionParticipate;
    }

    public boolean getElectionParticipate() {
        return electionParticipate;
    }

    public void setSnoopQuerierAddr(String snoopQuerierAddr) {
        this.snoopQuerierAddr = snoopQuerierAddr;
    }

    public String getSnoopQuerierAddr() {
        return StringUtil.isEmpty(snoopQuerierAddr) ? "0.0.0.0" : snoopQuerierAddr;
    }

    public void setOperState(int operState) {
        this.operState = operState;
    }

    public int getOperState() {
        return operState;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void setMaxRespTime(int maxRespTime) {
        this.maxRespTime = maxRespTime;
    }

    public int getMaxRespTime() {
        return maxRespTime;
    }

}
