package com.torvilor.avcontroller.dto;

import com.torvilor.avcontroller.pojo.ApLocation;
import com.torvilor.avcontroller.pojo.Wireless;

/**
 * A site as listed to the UI: the site columns read by SiteServiceImpl, the device and profile
 * counts, and the wireless, location and role of the current user filled in afterwards.
 */
public class SiteDto {
    private Long id;
    private String siteName;
    private String siteDesc;
    private String sitePassword;
    private String sitePasswordHint;
    private String siteGuestPassword;
    private String guestPassHint;
    private int isDefault;
    private boolean isSiteLocked;
    private int networkType;
    private String ipAddress;
    private String ipStart;
    private String ipEnd;
    private String networkInterface;
    private int autoTrunk;
    private int autoLagSwitch;
    private int autoLagMode;
    private int ptpCfg;
    private int ptp;
    private int topologyView;
    private int topologyShowClient;
    private String topologyPreference;
    private String image;
    private String abstractBackground;
    private int deviceNum;
    private int profileNum;
    private Wireless wireless;
    private ApLocation apLocation;
    private String userCurrentRole;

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

    public String getSiteDesc() {
        return siteDesc;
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

    public int getIsDefault() {
        return isDefault;
    }

    public void setIsDefault(int isDefault) {
        this.isDefault = isDefault;
    }

    public boolean getIsSiteLocked() {
        return isSiteLocked;
    }

    public void setIsSiteLocked(boolean isSiteLocked) {
        this.isSiteLocked = isSiteLocked;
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

    public int getAutoTrunk() {
        return autoTrunk;
    }

    public void setAutoTrunk(int autoTrunk) {
        this.autoTrunk = autoTrunk;
    }

    public int getAutoLagSwitch() {
        return autoLagSwitch;
    }

    public void setAutoLagSwitch(int autoLagSwitch) {
        this.autoLagSwitch = autoLagSwitch;
    }

    public int getAutoLagMode() {
        return autoLagMode;
    }

    public void setAutoLagMode(int autoLagMode) {
        this.autoLagMode = autoLagMode;
    }

    public int getPtpCfg() {
        return ptpCfg;
    }

    public void setPtpCfg(int ptpCfg) {
        this.ptpCfg = ptpCfg;
    }

    public int getPtp() {
        return ptp;
    }

    public void setPtp(int ptp) {
        this.ptp = ptp;
    }

    public int getTopologyView() {
        return topologyView;
    }

    public void setTopologyView(int topologyView) {
        this.topologyView = topologyView;
    }

    public int getTopologyShowClient() {
        return topologyShowClient;
    }

    public void setTopologyShowClient(int topologyShowClient) {
        this.topologyShowClient = topologyShowClient;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getAbstractBackground() {
        return abstractBackground;
    }

    public void setAbstractBackground(String abstractBackground) {
        this.abstractBackground = abstractBackground;
    }

    public int getDeviceNum() {
        return deviceNum;
    }

    public void setDeviceNum(int deviceNum) {
        this.deviceNum = deviceNum;
    }

    public int getProfileNum() {
        return profileNum;
    }

    public void setProfileNum(int profileNum) {
        this.profileNum = profileNum;
    }

    public Wireless getWireless() {
        return wireless;
    }

    public void setWireless(Wireless wireless) {
        this.wireless = wireless;
    }

    public ApLocation getApLocation() {
        return apLocation;
    }

    public void setApLocation(ApLocation apLocation) {
        this.apLocation = apLocation;
    }

    public String getUserCurrentRole() {
        return userCurrentRole;
    }

    public void setUserCurrentRole(String userCurrentRole) {
        this.userCurrentRole = userCurrentRole;
    }
}
