package com.torvilor.avcontroller.dto;

/**
 * One device to upgrade: where to reach it, its login and its current versions.
 */
public class UpgradeDto {
    private String serial;
    private String ip;
    private String model;
    private String version;
    private String avuiVserion;
    private String packageVersion;
    private String user;
    private String psd;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getAvuiVserion() {
        return avuiVserion;
    }

    public void setAvuiVserion(String avuiVserion) {
        this.avuiVserion = avuiVserion;
    }

    public String getPackageVersion() {
        return packageVersion;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPsd() {
        return psd;
    }

    public void setPsd(String psd) {
        this.psd = psd;
    }
}
