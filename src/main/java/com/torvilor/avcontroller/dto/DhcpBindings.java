/*
 * Holds one DHCP lease binding (IP, MAC, host, pool, time left, type) as plain strings, with host
 * never left empty.
 */
package com.torvilor.avcontroller.dto;

import org.noear.snack.core.utils.StringUtil;

public class DhcpBindings {
    private String ip;
    private String mac;
    /**
     * Defaults to "host" so a binding without a host name still reports one.
     */
    private String host="host";
    private String poolName;
    private String leaseTimeLeft;
    private String type;

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getIp() {
        return ip;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getMac() {
        return mac;
    }

    public void setHost(String host) {
        // Assigns first and then overwrites with "host" when StringUtil.isEmpty says the value is
        // empty, so an empty name never stays.
        this.host = host;
        if(StringUtil.isEmpty(host)){
            this.host="host";
        }
    }

    public String getHost() {
        return host;
    }

    public void setPoolName(String poolName) {
        this.poolName = poolName;
    }

    public String getPoolName() {
        return poolName;
    }

    public void setLeaseTimeLeft(String leaseTimeLeft) {
        this.leaseTimeLeft = leaseTimeLeft;
    }

    public String getLeaseTimeLeft() {
        return leaseTimeLeft;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
