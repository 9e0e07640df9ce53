package com.torvilor.avcontroller.pojo;

/**
 * Request body of the setup wizard. siteType 0 builds a new site from these fields; any other
 * value imports a site file opened with importPass. The passwords arrive encrypted by the UI.
 */
public class InitGuide {
    private String userPass;
    private String passHint;
    private int siteType;
    private String siteName;
    private String siteDesc;
    private String sitePass;
    private String sitePassHint;
    private String siteGuestPass;
    private String siteGuestPassHint;
    private String importPass;
    private int networktype;
    private String ipAddress;
    private String displayName;
    private String start;
    private String end;
    private Wireless wireless;
    private ApLocation apLocation;

    public String getUserPass() {
        return userPass;
    }

    public void setUserPass(String userPass) {
        this.userPass = userPass;
    }

    public String getPassHint() {
        return passHint;
    }

    public int getSiteType() {
        return siteType;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getSiteDesc() {
        return siteDesc;
    }

    public void setSiteDesc(String siteDesc) {
        this.siteDesc = siteDesc;
    }

    public String getSitePass() {
        return sitePass;
    }

    public void setSitePass(String sitePass) {
        this.sitePass = sitePass;
    }

    public String getSitePassHint() {
        return sitePassHint;
    }

    public String getSiteGuestPass() {
        return siteGuestPass;
    }

    public void setSiteGuestPass(String siteGuestPass) {
        this.siteGuestPass = siteGuestPass;
    }

    public String getSiteGuestPassHint() {
        return siteGuestPassHint;
    }

    public String getImportPass() {
        return importPass;
    }

    public int getNetworktype() {
        return networktype;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getStart() {
        return start;
    }

    public String getEnd() {
        return end;
    }

    public Wireless getWireless() {
        return wireless;
    }

    public ApLocation getApLocation() {
        return apLocation;
    }
}
