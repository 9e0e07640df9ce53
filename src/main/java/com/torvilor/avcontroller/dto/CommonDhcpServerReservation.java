/*
 * Plain holder for one DHCP server reservation (id, VLAN, IP, MAC, host name) that never leaves
 * host empty.
 */
package com.torvilor.avcontroller.dto;

import org.noear.snack.core.utils.StringUtil;

public class CommonDhcpServerReservation {
    private int id;
    private int vlan;
    private String ip;
    private String mac;
    /**
     * Starts as "host" so a reservation that never gets a host name still has a value.
     */
    private String host="host";

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getVlan() {
        return vlan;
    }

    public void setVlan(int vlan) {
        this.vlan = vlan;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMac() {
        return mac;
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        // An empty host, as judged by StringUtil.isEmpty, is replaced by "host".
        if(StringUtil.isEmpty(host)){
            host="host";
        }
        this.host = host;
    }

    @Override
    public String toString() {
        // The printed label is RouterDhcpServerReservation, not the class name, so search logs for
        // that text.
        return "RouterDhcpServerReservation [id=" + id + ", vlan=" + vlan + ", ip=" + ip + ", mac=" + mac + ", host="
                + host + "]";
    }




}
