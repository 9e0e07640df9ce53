/*
 * Holds one device serial, a VLAN id, a querier address and an election flag for an IGMP querier
 * setting.
 */
package com.torvilor.avcontroller.dto.request;

public class IgmpQuerierReq {
    private String serial;
    /**
     * A primitive, so a value that was never set reads as 0, and electionParticipate reads as
     * false.
     */
    private int vlanId;
    private String snoopQuerierAddr = "0.0.0.0";
    private boolean electionParticipate;

    @Override
    public String toString() {
        return "IgmpQuerierReq{" +
                "serial='" + serial + '\'' +
                ", vlanId=" + vlanId +
                ", snoopQuerierAddr='" + snoopQuerierAddr + '\'' +
                ", electionParticipate=" + electionParticipate +
                '}';
    }

    /**
     * The boolean getter uses the is prefix, so the bean property is named electionParticipate.
     */
    public boolean isElectionParticipate() {
        return electionParticipate;
    }

    public void setElectionParticipate(boolean electionParticipate) {
        this.electionParticipate = electionParticipate;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public int getVlanId() {
        return vlanId;
    }

    public void setVlanId(int vlanId) {
        this.vlanId = vlanId;
    }

    public String getSnoopQuerierAddr() {
        return snoopQuerierAddr;
    }

    public void setSnoopQuerierAddr(String snoopQuerierAddr) {
        this.snoopQuerierAddr = snoopQuerierAddr;
    }
}
