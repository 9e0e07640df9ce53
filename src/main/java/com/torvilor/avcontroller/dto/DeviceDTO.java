/*
 * Device record used in replies, extending Device with firmware-upgrade data, MLAG data and port
 * status. It redeclares fields behind the overridden getters and setters, so values set through a
 * DeviceDTO are read back from its own fields. Only setBaseMac, setAvuiVersion and
 * setPackageVersion also forward the value to the Device setters; the other overridden setters
 * write only the local field.
 */
package com.torvilor.avcontroller.dto;

import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.UpgradeTaskDetail;
import com.torvilor.avcontroller.upgrade.UpgradeDesc;

import java.util.HashMap;
import java.util.List;

/**
 * 设备返回参数类
 *
 */
public class DeviceDTO extends Device {

    /**
     * Package-private fields backing the overridden accessors below; Device's setters are not
     * called for these.
     */
    String serial;
    String switchModel;
    String systemName;
    String macAddress;
    String ipAddress;
    String fwVersion;
    int status;
    long siteId;
    String token;
    int updateAvailable;
    int failedLogin;
    /**
     * Defaults to 0 when no stacking value is set, and ext defaults to null.
     */
    int stacking = 0;
    String ext = null;
    private String upgradeVersion;
    private String firmpath;
    private String releaseNotes;


    private String  firmSize;

    private String avuiVersion;

    private String packageVersion;

    private String baseMac;


    private String deviceType;

    /**
     * Returns the list declared further down, null until set; the reference is shared, not copied.
     */
    public List<SwitchPortStatus> getSwitchPortStatuses() {
        return switchPortStatuses;
    }

    public void setSwitchPortStatuses(List<SwitchPortStatus> switchPortStatuses) {
        this.switchPortStatuses = switchPortStatuses;
    }

    /**
     * Reads the local copy written by setBaseMac.
     */
    @Override
    public String getBaseMac() {
        return baseMac;
    }

    @Override
    public String getDeviceType() {
        return deviceType;
    }

    /**
     * Writes only the local field; Device's own setter is not called.
     */
    @Override
    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    /**
     * False unless set.
     */
    public boolean isDeny4500OldVersion() {
        return deny4500OldVersion;
    }

    public void setDeny4500OldVersion(boolean deny4500OldVersion) {
        this.deny4500OldVersion = deny4500OldVersion;
    }

    public UpgradeDesc getManualFirmware() {
        return manualFirmware;
    }

    public void setManualFirmware(UpgradeDesc manualFirmware) {
        this.manualFirmware = manualFirmware;
    }

    /**
     * Upgrade task for this device, or null when none is attached.
     */
    private UpgradeTaskDetail upgrade;


    /**
     * Firmware description chosen by hand, kept apart from the upgradeVersion and firmpath
     * strings.
     */
    private UpgradeDesc manualFirmware;

    private boolean deny4500OldVersion = false;



    public UpgradeTaskDetail getUpgrade() {
        return upgrade;
    }

    public void setUpgrade(UpgradeTaskDetail upgrade) {
        this.upgrade = upgrade;
    }

    public String getUpgradeVersion() {
        return upgradeVersion;
    }

    public void setUpgradeVersion(String upgradeVersion) {
        this.upgradeVersion = upgradeVersion;
    }

    public String getFirmpath() {
        return firmpath;
    }

    public void setFirmpath(String firmpath) {
        this.firmpath = firmpath;
    }

    public String getReleaseNotes() {
        return releaseNotes;
    }

    public void setReleaseNotes(String releaseNotes) {
        this.releaseNotes = releaseNotes;
    }

    @Override
    public String getSerial() {
        return serial;
    }

    @Override
    public void setSerial(String serial) {
        this.serial = serial;
    }

    @Override
    public String getSwitchModel() {
        return switchModel;
    }

    @Override
    public void setSwitchModel(String switchModel) {
        this.switchModel = switchModel;
    }

    @Override
    public String getSystemName() {
        return systemName;
    }

    @Override
    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    @Override
    public String getMacAddress() {
        return macAddress;
    }

    @Override
    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    @Override
    public String getIpAddress() {
        return ipAddress;
    }

    @Override
    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    @Override
    public String getFwVersion() {
        return fwVersion;
    }

    @Override
    public void setFwVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    @Override
    public int getStatus() {
        return status;
    }

    @Override
    public void setStatus(int status) {
        this.status = status;
    }

    @Override
    public long getSiteId() {
        return siteId;
    }

    @Override
    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public int getUpdateAvailable() {
        return updateAvailable;
    }

    @Override
    public void setUpdateAvailable(int updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    @Override
    public int getFailedLogin() {
        return failedLogin;
    }

    @Override
    public void setFailedLogin(int failedLogin) {
        this.failedLogin = failedLogin;
    }

    @Override
    public int getStacking() {
        return stacking;
    }

    @Override
    public void setStacking(int stacking) {
        this.stacking = stacking;
    }

    @Override
    public String getExt() {
        return ext;
    }


    @Override
    public void setExt(String ext) {
        this.ext = ext;
    }

    /**
     * Overrides the Device method spelled getIndexval; getIndexVal below is a separate method, and
     * both return indexVal.
     */
    @Override
    public long getIndexval() {
        return indexVal;
    }

    public String getFirmSize() {
        return firmSize;
    }

    public void setFirmSize(String firmSize) {
        this.firmSize = firmSize;
    }



    /**
     * Written only by setIndexVal, which does not forward to Device.
     */
    long indexVal;

    public long getIndexVal() {
        return indexVal;
    }

    @Override
    public void setIndexVal(long indexVal) {
        this.indexVal = indexVal;
    }

    /**
     * Accessors are isMlag and setMlag, so the bean property name is "mlag".
     */
    private boolean isMlag;

    /**
     * The map is stored and returned by reference; changes made by callers show up here.
     */
    private HashMap<String,Object> mlagInfo;

    public boolean isMlag() {
        return isMlag;
    }

    public void setMlag(boolean mlag) {
        isMlag = mlag;
    }

    public HashMap<String, Object> getMlagInfo() {
        return mlagInfo;
    }

    public void setMlagInfo(HashMap<String, Object> mlagInfo) {
        this.mlagInfo = mlagInfo;
    }


    @Override
    public String getPackageVersion() {
        return packageVersion;
    }


    /**
     * Forwards this object's current switchModel field, not a parameter, to Device before setting
     * the base MAC. For example, setSwitchModel("X") then setBaseMac("aa") hands Device "X" and
     * "aa", while calling setBaseMac first hands Device a null model.
     */
    @Override
    public void setBaseMac(String baseMac) {
        super.setSwitchModel(switchModel);
        super.setBaseMac(baseMac);
        this.baseMac = baseMac;

    }

    private List<SwitchPortStatus> switchPortStatuses = null;

    @Override
    public String getAvuiVersion() {
        return avuiVersion;
    }

    @Override
    public void setAvuiVersion(String avuiVersion) {
        // Device gets the value first, then the local copy that getAvuiVersion reads.
        super.setAvuiVersion(avuiVersion);
        this.avuiVersion = avuiVersion;
    }

    @Override
    public void setPackageVersion(String packageVersion) {
        // Same forwarding as setAvuiVersion: Device and the local field get the same value.
        super.setPackageVersion(packageVersion);
        this.packageVersion = packageVersion;
    }


    @Override
    public String toString() {
        // configWarning has no local copy, so it is read from Device; the list and map print
        // through their own toString.
        return "DeviceDTO{" +
                "serial='" + serial + '\'' +
                ", switchModel='" + switchModel + '\'' +
                ", systemName='" + systemName + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", fwVersion='" + fwVersion + '\'' +
                ", status=" + status +
                ", siteId=" + siteId +
                ", token='" + token + '\'' +
                ", updateAvailable=" + updateAvailable +
                ", failedLogin=" + failedLogin +
                ", stacking=" + stacking +
                ", ext='" + ext + '\'' +
                ", upgradeVersion='" + upgradeVersion + '\'' +
                ", configWarning=" + super.getConfigWarning()+
                ", firmpath='" + firmpath + '\'' +
                ", releaseNotes='" + releaseNotes + '\'' +
                ", firmSize='" + firmSize + '\'' +
                ", avuiVersion='" + avuiVersion + '\'' +
                ", packageVersion='" + packageVersion + '\'' +
                ", baseMac='" + baseMac + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", upgrade=" + upgrade +
                ", manualFirmware=" + manualFirmware +
                ", deny4500OldVersion=" + deny4500OldVersion +
                ", isMlag=" + isMlag +
                ", mlagInfo=" + mlagInfo +
                ", switchPortStatuses=" + switchPortStatuses +
                ", indexVal=" + indexVal +
                '}';
    }

}
