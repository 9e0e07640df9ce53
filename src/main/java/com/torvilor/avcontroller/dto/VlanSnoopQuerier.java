/*
 * Collects one VLAN's snooping querier settings on a switch, plus the switch serial and name, and
 * derives the querier address to use. Setters normalize incoming addresses: a zero VLAN or
 * management address becomes "N/A", and a zero or empty querier address becomes an empty string.
 * getFinalQuerierIp then walks these fields in a fixed priority and returns the first usable one
 * as a number from IPUtil.ipToLong.
 */
package com.torvilor.avcontroller.dto;

import com.torvilor.avcontroller.utils.IPUtil;

import org.noear.snack.core.utils.StringUtil;

public class VlanSnoopQuerier {
    private boolean mode;
    private boolean expectingQuerier = false;
    private String globalSnoopQuerierAddr;
    private int version;
    private int queryInterval;
    private int expiryInterval;
    private int vlanId;
    private String managementIp;
    private String vlanIpAddr;
    private boolean electionParticipate;
    private String snoopQuerierAddr;
    private int operState;
    private int maxRespTime;

    private String serial;
    private String switchName;

    public long getFinalQuerierIp() {
        long val = 0;
        if(!StringUtil.isEmpty(vlanIpAddr) && !"0.0.0.0".equals(vlanIpAddr) && !"N/A".equals(vlanIpAddr)) {
            val = IPUtil.ipToLong(vlanIpAddr);
        } else if(!StringUtil.isEmpty(snoopQuerierAddr) && !"0.0.0.0".equals(snoopQuerierAddr)) {
            val = IPUtil.ipToLong(snoopQuerierAddr);
        } else if(!StringUtil.isEmpty(globalSnoopQuerierAddr) && !"0.0.0.0".equals(globalSnoopQuerierAddr)) {
            val = IPUtil.ipToLong(globalSnoopQuerierAddr);
        } else if(!StringUtil.isEmpty(managementIp) && !"0.0.0.0".equals(managementIp) && !"N/A".equals(managementIp)) {
            val = IPUtil.ipToLong(managementIp);
        }

        return val;
    }

    public static void main(String[] args) {
        VlanSnoopQuerier v = new VlanSnoopQuerier();
        v.setSnoopQuerierAddr("0.0.0.0");
        v.setVlanIpAddr("0.0.0.0");
        v.setManagementIp("192.168.100.4");
        v.setGlobalSnoopQuerierAddr("0.0.0.0");
        System.out.println(v.getFinalQuerierIp());
        System.out.println(IPUtil.longToIP(v.getFinalQuerierIp()));
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getSwitchName() {
        return switchName;
    }

    public void setSwitchName(String switchName) {
        this.switchName = switchName;
    }

    public boolean isMode() {
        return mode;
    }

    public void setMode(boolean mode) {
        this.mode = mode;
    }

    public boolean isExpectingQuerier() {
        return expectingQuerier;
    }

    public void setExpectingQuerier(boolean expectingQuerier) {
        this.expectingQuerier = expectingQuerier;
    }

    public String getGlobalSnoopQuerierAddr() {
        return globalSnoopQuerierAddr;
    }

    public void setGlobalSnoopQuerierAddr(String globalSnoopQuerierAddr) {
        this.globalSnoopQuerierAddr = globalSnoopQuerierAddr;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getQueryInterval() {
        return queryInterval;
    }

    public void setQueryInterval(int queryInterval) {
        this.queryInterval = queryInterval;
    }

    public int getExpiryInterval() {
        return expiryInterval;
    }

    public void setExpiryInterval(int expiryInterval) {
        this.expiryInterval = expiryInterval;
    }

    public int getVlanId() {
        return vlanId;
    }

    public void setVlanId(int vlanId) {
        this.vlanId = vlanId;
    }

    public String getVlanIpAddr() {
        return vlanIpAddr;
    }

    public void setVlanIpAddr(String vlanIpAddr) {
        if("0.0.0.0".equals(vlanIpAddr)){
            this.vlanIpAddr = "N/A";
        }else{
            this.vlanIpAddr = vlanIpAddr;
        }

    }

    public boolean isElectionParticipate() {
        return electionParticipate;
    }

    public void setElectionParticipate(boolean electionParticipate) {
        this.electionParticipate = electionParticipate;
    }

    public String getSnoopQuerierAddr() {
        return snoopQuerierAddr;
    }

    public void setSnoopQuerierAddr(String snoopQuerierAddr) {
        if(StringUtil.isEmpty(snoopQuerierAddr) || "0.0.0.0".equals(snoopQuerierAddr)){
            this.snoopQuerierAddr = "";
        }else{
            this.snoopQuerierAddr = snoopQuerierAddr;
        }
    }

    public String getManagementIp() {
        return managementIp;
    }

    public void setManagementIp(String managementIp) {
        if("0.0.0.0".equals(managementIp)){
            this.managementIp = "N/A";
        }else{
            this.managementIp = managementIp;
        }

    }

    public int getOperState() {
        return operState;
    }

    public void setOperState(int operState) {
        this.operState = operState;
    }

    public int getMaxRespTime() {
        return maxRespTime;
    }

    public void setMaxRespTime(int maxRespTime) {
        this.maxRespTime = maxRespTime;
    }

    /**
     * Address fields are wrapped in single quotes, so a normalized empty querier address prints as
     * snoopQuerierAddr=''.
     */
    @Override
    public String toString() {
        return "VlanSnoopQuerier{" +
                "mode=" + mode +
                ", expectingQuerier=" + expectingQuerier +
                ", globalSnoopQuerierAddr='" + globalSnoopQuerierAddr + '\'' +
                ", version=" + version +
                ", queryInterval=" + queryInterval +
                ", expiryInterval=" + expiryInterval +
                ", vlanId=" + vlanId +
                ", managementIp='" + managementIp + '\'' +
                ", vlanIpAddr='" + vlanIpAddr + '\'' +
                ", electionParticipate=" + electionParticipate +
                ", snoopQuerierAddr='" + snoopQuerierAddr + '\'' +
                ", operState=" + operState +
                ", maxRespTime=" + maxRespTime +
                ", serial='" + serial + '\'' +
                ", switchName='" + switchName + '\'' +
                '}';
    }
}
