/*
 * Holds a switch's global snooping querier settings and its per-VLAN querier entries, and
 * parseVlanSnoopuerier expands them into one VlanSnoopQuerier per VLAN. The device supplies the
 * switch name and serial for every record, and the VLAN entry flagged as management supplies one
 * management IP that all records share.
 */
package com.torvilor.avcontroller.dto;

import com.torvilor.avcontroller.pojo.Device;

import java.util.ArrayList;
import java.util.List;

import org.noear.snack.core.utils.StringUtil;

public class SnoopQuerier {


    private Device device;
    private boolean mode;
    /**
     * Only set and read through its accessors; parseVlanSnoopuerier does not use it.
     */
    private boolean expectingQuerier = false;
    private String snoopQuerierAddr = "0.0.0.0";
    private int version;
    private int queryInterval;
    private int expiryInterval;

    private List<VlanQuerier> vlanQuerier;



    public void setMode(boolean mode) {
        this.mode = mode;
    }

    public boolean getMode() {
        return mode;
    }

    public void setSnoopQuerierAddr(String snoopQuerierAddr) {
        this.snoopQuerierAddr = snoopQuerierAddr;
    }

    public String getSnoopQuerierAddr() {
        return StringUtil.isEmpty(snoopQuerierAddr)?"0.0.0.0":snoopQuerierAddr;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }

    public void setQueryInterval(int queryInterval) {
        this.queryInterval = queryInterval;
    }

    public int getQueryInterval() {
        return queryInterval;
    }

    public void setExpiryInterval(int expiryInterval) {
        this.expiryInterval = expiryInterval;
    }

    public int getExpiryInterval() {
        return expiryInterval;
    }

    public void setVlanQuerier(List<VlanQuerier> vlanQuerier) {
        this.vlanQuerier = vlanQuerier;
    }

    public List<VlanQuerier> getVlanQuerier() {
        return vlanQuerier;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }


    public boolean isMode() {
        return mode;
    }

    public boolean isExpectingQuerier() {
        return expectingQuerier;
    }

    public void setExpectingQuerier(boolean expectingQuerier) {
        this.expectingQuerier = expectingQuerier;
    }

    /**
     * Returns an empty list when device is null, or when vlanQuerier is null or empty. Otherwise
     * the first pass picks the management IP and the second builds one record per entry, in list
     * order.
     */
    public List<VlanSnoopQuerier> parseVlanSnoopuerier() {
        List<VlanSnoopQuerier> queriers = new ArrayList<VlanSnoopQuerier>();
        if(device==null){
            return queriers;
        }
        String managementIp = "0.0.0.0";
        if(vlanQuerier!=null && vlanQuerier.size()>0){
            for (VlanQuerier v : vlanQuerier) {
                // The loop has no break, so when several entries are flagged management the last
                // one wins; when none is flagged the IP stays 0.0.0.0.
                if(v.isManagement()){
                    managementIp=v.getVlanIpAddr();
                }

            }
            for (VlanQuerier v : vlanQuerier) {
                VlanSnoopQuerier vsq = new VlanSnoopQuerier();
                vsq.setMode(mode);
                vsq.setGlobalSnoopQuerierAddr(getSnoopQuerierAddr());
                vsq.setVersion(version);
                vsq.setQueryInterval(queryInterval);
                vsq.setExpiryInterval(expiryInterval);
                vsq.setVlanId(v.getVlanId());
                vsq.setManagementIp(managementIp);
                vsq.setVlanIpAddr(v.getVlanIpAddr());
                // Overwrites the global mode and version set just above with the VLAN's own
                // values, so only the global querier address and the two intervals come from this
                // object.
                vsq.setMode(v.getMode());
                vsq.setElectionParticipate(v.getElectionParticipate());
                vsq.setOperState(v.getOperState());
                vsq.setVersion(v.getVersion());
                vsq.setMaxRespTime(v.getMaxRespTime());
                // Uses the serial as the switch name when the device has no system name.
                vsq.setSwitchName(StringUtil.isEmpty(device.getSystemName())?device.getSerial():device.getSystemName());
                vsq.setSerial(device.getSerial());
                vsq.setSnoopQuerierAddr(v.getSnoopQuerierAddr());
                queriers.add(vsq);
            }
        }

        return queriers;
    }
}
