/*
 * Carries the details of one attached client: its addresses, names, SSID, mode, VLAN, username,
 * WLAN type and an integer status, each stored and returned exactly as given. Every field except
 * status is text and starts null, while status starts at 0.
 */
package com.torvilor.avcontroller.pojo;

public class ConnectedClients {

    private String ip;
    private String mac;
    private String hname;
    private String ssid;
    private String dOs;
    private String mode;
    private String mol;
    private String vlanID;
    private String username;
    private String wlantype;
    /**
     * Primitive int, so a status that was never set reads 0 rather than null.
     */
    private int status;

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

    public String getHname() {
        return hname;
    }

    public void setHname(String hname) {
        this.hname = hname;
    }

    public String getSsid() {
        return ssid;
    }

    public void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /**
     * The accessors keep the field's own casing, getdOs and setdOs, so callers that look them up
     * by name must use that exact spelling.
     */
    public String getdOs() {
        return dOs;
    }

    public void setdOs(String dOs) {
        this.dOs = dOs;
    }

    public String getMode() {
        return mode;
    }

    public void setMode(String mode) {
        this.mode = mode;
    }

    public String getVlanID() {
        return vlanID;
    }

    public void setVlanID(String vlanID) {
        this.vlanID = vlanID;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Returns wlantype; the read accessor is spelled getwlatype while the setter is setWlantype,
     * so callers and mappers that pair accessors by name must use these exact spellings.
     */
    public String getwlatype() {
        return wlantype;
    }

    public void setWlantype(String wlantype) {
        this.wlantype = wlantype;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getMol() {
        return mol;
    }

    public void setMol(String mol) {
        this.mol = mol;
    }
}
