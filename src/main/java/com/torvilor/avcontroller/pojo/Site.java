package com.torvilor.avcontroller.pojo;

/**
 * A row of table site. The passwords hold SymmetricEncoder text. Fields that are null are left
 * out by setEntity, so the boxed ones keep their column defaults on insert (auto_trunk and
 * auto_lag_switch -1, ptp_cfg -1, ...) and their stored values on update.
 */
public class Site {
    private Long id;
    private String siteName;
    private String siteDesc;
    private String sitePassword;
    private Integer isDefault;
    private int networkType;
    private String ipAddress;
    private String ipStart;
    private String ipEnd;
    private String networkInterface;
    private String networkmask;
    private String image;
    private String abstractBackground;
    private Integer ptpCfg;
    private Boolean isSiteLocked;
    private String topologyPreference;
    private String siteGuestPassword;
    private String guestPassHint;
    private String sitePasswordHint;
    private Integer autoTrunk;
    private Integer autoLagSwitch;
    private Integer autoLagMode;
    private Integer topologyView;
    private Integer topologyShowClient;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public void setSiteDesc(String siteDesc) {
        this.siteDesc = siteDesc;
    }

    public String getSitePassword() {
        return sitePassword;
    }

    public void setSitePassword(String sitePassword) {
        this.sitePassword = sitePassword;
    }

    public Integer getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(Integer isDefault) {
        this.isDefault = isDefault;
    }

    public int getNetworkType() {
        return networkType;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getIpStart() {
        return ipStart;
    }

    public void setIpStart(String ipStart) {
        this.ipStart = ipStart;
    }

    public String getIpEnd() {
        return ipEnd;
    }

    public void setIpEnd(String ipEnd) {
        this.ipEnd = ipEnd;
    }

    public String getNetworkInterface() {
        return networkInterface;
    }

    public void setNetworkInterface(String networkInterface) {
        this.networkInterface = networkInterface;
    }

    public String getNetworkmask() {
        return networkmask;
    }

    public void setNetworkmask(String networkmask) {
        this.networkmask = networkmask;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public void setAbstractBackground(String abstractBackground) {
        this.abstractBackground = abstractBackground;
    }

    public Integer getPtpCfg() {
        return ptpCfg;
    }

    public void setPtpCfg(Integer ptpCfg) {
        this.ptpCfg = ptpCfg;
    }

    public Boolean getIsSiteLocked() {
        return isSiteLocked;
    }

    public void setIsSiteLocked(Boolean isSiteLocked) {
        this.isSiteLocked = isSiteLocked;
    }

    public String getSiteGuestPassword() {
        return siteGuestPassword;
    }

    public void setSiteGuestPassword(String siteGuestPassword) {
        this.siteGuestPassword = siteGuestPassword;
    }

    public String getGuestPassHint() {
        return guestPassHint;
    }

    public void setGuestPassHint(String guestPassHint) {
        this.guestPassHint = guestPassHint;
    }

    public String getSitePasswordHint() {
        return sitePasswordHint;
    }

    public void setSitePasswordHint(String sitePasswordHint) {
        this.sitePasswordHint = sitePasswordHint;
    }

    public Integer getAutoTrunk() {
        return autoTrunk;
    }

    public void setAutoTrunk(Integer autoTrunk) {
        this.autoTrunk = autoTrunk;
    }

    public Integer getAutoLagSwitch() {
        return autoLagSwitch;
    }

    public void setAutoLagSwitch(Integer autoLagSwitch) {
        this.autoLagSwitch = autoLagSwitch;
    }

    public Integer getAutoLagMode() {
        return autoLagMode;
    }

    public void setAutoLagMode(Integer autoLagMode) {
        this.autoLagMode = autoLagMode;
    }

    public void setTopologyView(Integer topologyView) {
        this.topologyView = topologyView;
    }

    public void setTopologyShowClient(Integer topologyShowClient) {
        this.topologyShowClient = topologyShowClient;
    }
}
