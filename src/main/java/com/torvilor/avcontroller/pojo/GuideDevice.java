/*
 * Carries one switch's model, name, serial, addresses, firmware, AV and package versions, device
 * type and a password, plus four integer flags. Each field is written and read exactly as given,
 * with no checks or derived values. Text fields start null and the flags start at 0.
 */
package com.torvilor.avcontroller.pojo;

public class GuideDevice {
    private String switchModel;
    private String systemName;
    private String serial;
    private String macAddress;
    private String ipAddress;
    private String fwVersion;
    /**
     * Stored and returned exactly as set; the class defines no toString, so nothing in it prints
     * this value.
     */
    private String password;
    private String avVersion;

    public String getAvVersion() {
        return avVersion;
    }

    public void setAvVersion(String avVersion) {
        this.avVersion = avVersion;
    }

    /**
     * needUpgrade, needInputPsd, defaultPassword and sitePassword are package-private ints that
     * default to 0, so classes in this package can read or change them directly as well as through
     * the accessors.
     */
    int needUpgrade = 0;
    int needInputPsd = 0;
    int defaultPassword = 0;
    int sitePassword = 0;
    private String deviceType;
    private String packageVersion;

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSwitchModel() {
        return switchModel;
    }

    public void setSwitchModel(String switchModel) {
        this.switchModel = switchModel;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public String getSerial() {
        return serial;
    }

    public int getNeedUpgrade() {
        return needUpgrade;
    }

    public void setNeedUpgrade(int needUpgrade) {
        this.needUpgrade = needUpgrade;
    }

    public int getNeedInputPsd() {
        return needInputPsd;
    }

    public void setNeedInputPsd(int needInputPsd) {
        this.needInputPsd = needInputPsd;
    }

    public int getDefaultPassword() {
        return defaultPassword;
    }

    public void setDefaultPassword(int defaultPassword) {
        this.defaultPassword = defaultPassword;
    }

    public int getSitePassword() {
        return sitePassword;
    }

    public void setSitePassword(int sitePassword) {
        this.sitePassword = sitePassword;
    }

    /**
     * The serial setter sits apart from its getter, after the flag accessors; member order has no
     * effect on behavior.
     */
    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getFwVersion() {
        return fwVersion;
    }

    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }
    public String getPackageVersion() {
        return packageVersion;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

}
