/*
 * Models a switch with its identity, addresses, firmware and UI versions, site, session and token,
 * stacking and MLAG state, and warning and sync flags. Most members just store and return fields,
 * but a few derive values. getProduct maps switchModel through UpgradeCheck, and setBaseMac uses
 * that product to build the comma-separated allMac list, so switchModel must be set before the
 * base MAC. getProfileApiVersion picks 1 or 2 from avuiVersion. The sync timestamp is written from
 * a LocalDateTime as formatted text and read back either as that text or parsed.
 */
package com.torvilor.avcontroller.pojo;

import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.utils.InteAddressUtil;
import com.torvilor.avcontroller.utils.VersionUtils;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import org.noear.snack.core.utils.StringUtil;

public class Device {

    String serial;
    String switchModel;

    String model;
    String extSerial;
    String systemName;
    String image ;
    // 系统MAC
    String macAddress;
    // 设备ip 地址
    String ipAddress;
    String fwVersion;
    int status;
    long siteId;
    String token;

    int updateAvailable;
    int failedLogin;
    /**
     * stacking and stackInprogress start at 0 and the two progress strings start as empty text, so
     * a new Device reads 0 and "" for them rather than null.
     */
    int stacking = 0;
    int stackInprogress = 0;
    String stackProgressDevices ="";
    String stackProgressPorts = "";
    /**
     * Explicitly null, unlike the two progress strings above, so readers must treat a missing ext
     * as null and not as empty text.
     */
    String ext = null;
    int tempWarning = 0;
    int configWarning;

    String avuiVersion;

    String baseMac;
    String allMac;
    int coreSwitch = 0 ;

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    String deviceType;
    String sessionID;

    /**
     * mlagRole and lanId both start at -1 rather than 0, so code that tests for an unset value
     * must compare with -1.
     */
    int mlagRole = -1 ;
    String mlagMac;
    int lanId = -1 ;
    private String packageVersion;
    private int onboardedStatus;
    private String lastSyncProvisionUpdated;
    /**
     * Starts at 1, whereas the other int flags such as onboardedStatus and configWarning start at
     * 0.
     */
    private int syncStatus = 1;

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }

    public int getMlagRole() {
        return mlagRole;
    }

    public void setMlagRole(int mlagRole) {
        this.mlagRole = mlagRole;
    }

    public String getMlagMac() {
        return mlagMac;
    }

    public void setMlagMac(String mlagMac) {
        this.mlagMac = mlagMac;
    }

    public int getCoreSwitch() {
        return coreSwitch;
    }

    public void setCoreSwitch(int coreSwitch) {
        this.coreSwitch = coreSwitch;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getAllMac() {
        return allMac;
    }

    /**
     * setBaseMac also overwrites allMac, so whichever of the two setters runs last decides the
     * stored value.
     */
    public void setAllMac(String allMac) {
        this.allMac = allMac;
    }

    public String getBaseMac() {
        return baseMac;
    }

    public String getAvuiVersion() {
        return avuiVersion;
    }

    public void setAvuiVersion(String avuiVersion) {
        this.avuiVersion = avuiVersion;
    }

    public int getTempWarning() {
        return tempWarning;
    }

    public void setTempWarning(int tempWarning) {
        this.tempWarning = tempWarning;
    }

    public int getConfigWarning() {
        return configWarning;
    }

    public void setConfigWarning(int configWarning) {
        this.configWarning = configWarning;
    }

    public String getExt() {
        return ext;
    }

    public void setExt(String ext) {
        this.ext = ext;
    }

    public int getStacking() {
        return stacking;
    }

    public void setStacking(int stacking) {
        this.stacking = stacking;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getSwitchModel() {
        return switchModel;
    }

    /**
     * Derived on each call from switchModel through UpgradeCheck.getProduct and never cached, so
     * it follows any later setSwitchModel.
     */
    public String getProduct(){
        return UpgradeCheck.getProduct(this.switchModel);
    }

    public void setSwitchModel(String switchModel) {
        this.switchModel = switchModel;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    /**
     * getFirmwareVersion/setFirmwareVersion and getFwVersion/setFwVersion read and write the same
     * fwVersion field, so each pair sees the other's writes.
     */
    public String getFirmwareVersion() {
        return fwVersion;
    }

    public void setFirmwareVersion(String fwVersion) {
        this.fwVersion = fwVersion;
    }

    public String getExtSerial() {
        return extSerial;
    }

    public void setExtSerial(String extSerial) {
        this.extSerial = extSerial;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getUpdateAvailable() {
        return updateAvailable;
    }

    public void setUpdateAvailable(int updateAvailable) {
        this.updateAvailable = updateAvailable;
    }

    public int getFailedLogin() {
        return failedLogin;
    }

    public void setFailedLogin(int failedLogin) {
        this.failedLogin = failedLogin;
    }

    /**
     * Declared among the methods; its getter is spelled getIndexval while the setter is
     * setIndexVal, and toString prints it near the end.
     */
    long indexVal;
    public long getIndexval(){
        return indexVal;
    }

    public void setIndexVal(long indexVal) {
        this.indexVal = indexVal;
    }

    public int getStackInprogress() {
        return stackInprogress;
    }

    public void setStackInprogress(int stackInprogress) {
        this.stackInprogress = stackInprogress;
    }

    public String getStackProgressDevices() {
        return stackProgressDevices;
    }

    public void setStackProgressDevices(String stackProgressDevices) {
        this.stackProgressDevices = stackProgressDevices;
    }

    public String getStackProgressPorts() {
        return stackProgressPorts;
    }

    public void setStackProgressPorts(String stackProgressPorts) {
        this.stackProgressPorts = stackProgressPorts;
    }

    public String getSessionID() {
        return sessionID;
    }

    public void setSessionID(String sessionID) {
        this.sessionID = sessionID;
    }

    public int getProfileApiVersion(){
        int i = VersionUtils.compareVersion(avuiVersion, "2.2.6.9");
        if(i<=0){
            return 1;
        }else {
            return 2;
        }
    }

    // also derives the full MAC list from the base MAC; the count depends on the product line
    public void setBaseMac(String baseMac) {
        // baseMac is stored before allMac is rebuilt, so getBaseMac and getAllMac agree once this
        // call returns.
        this.baseMac = baseMac;
        // Starts empty, so a null or empty baseMac skips derivation and allMac becomes the empty
        // string that String.join produces from no elements.
        List<String> macs = new ArrayList<>();
        if(!StringUtil.isEmpty(baseMac)){
            // The product is computed from switchModel as it stands now, so setSwitchModel must
            // run first; if the model is set afterwards, allMac keeps the count chosen for the
            // earlier model. Upper-casing makes the prefix tests ignore case.
            String product = UpgradeCheck.getProduct(this.switchModel).toUpperCase();
            // The prefix decides how many addresses to derive: M4250 or M4350 gives 3, M4300 gives
            // 4 and PR460X gives 5. For example, a product beginning "m4300" upper-cases to
            // "M4300" and requests 4.
            if(product.startsWith("M4250") || product.startsWith("M4350")){
                macs = InteAddressUtil.getMacsBybaseMac(baseMac,3);
            }else  if(product.startsWith("M4300")){
                macs = InteAddressUtil.getMacsBybaseMac(baseMac,4);
            }else  if(product.startsWith("PR460X")){
                macs = InteAddressUtil.getMacsBybaseMac(baseMac,5);
            }else {
                // Any other product falls back to 3, the same count as M4250 and M4350.
                macs = InteAddressUtil.getMacsBybaseMac(baseMac,3);
            }
        }
        // Stores the derived list as one comma-separated string, e.g. three addresses a, b and c
        // become "a,b,c"; this replaces any value set earlier through setAllMac.
        String join = String.join(",", macs);
        this.setAllMac(join);
    }

    public String getPackageVersion() {
        return packageVersion;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }

    public int getLanId() {
        return lanId;
    }

    public void setLanId(int lanId) {
        this.lanId = lanId;
    }

    public int getOnboardedStatus() {
        return onboardedStatus;
    }

    public void setOnboardedStatus(int onboardedStatus) {
        this.onboardedStatus = onboardedStatus;
    }

    public LocalDateTime getLastSyncProvisionUpdatedAsLocalDateTime() {
        // Parses the stored text with LocalDateTime.parse and its default ISO-8601 pattern; the
        // field stays null until setLastSyncProvisionUpdated has run.
        return LocalDateTime.parse(lastSyncProvisionUpdated);
    }

    public String getLastSyncProvisionUpdated() {
        return lastSyncProvisionUpdated;
    }

    public void setLastSyncProvisionUpdated(final LocalDateTime localDateTime) {
        // The only writer of lastSyncProvisionUpdated, which is kept as text formatted with
        // Constants.TIMESTAMP_FORMAT; getLastSyncProvisionUpdated returns that text unchanged.
        lastSyncProvisionUpdated = localDateTime.format(Constants.TIMESTAMP_FORMAT);
    }

    @Override
    public String toString() {
        // Prints every field with text quoted and numbers bare; lastSyncProvisionUpdated appears
        // under the label lastSyncedAt, and indexVal does not follow declaration order.
        return "Device{" +
                "serial='" + serial + '\'' +
                ", switchModel='" + switchModel + '\'' +
                ", model='" + model + '\'' +
                ", extSerial='" + extSerial + '\'' +
                ", systemName='" + systemName + '\'' +
                ", image='" + image + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", fwVersion='" + fwVersion + '\'' +
                ", status=" + status +
                ", siteId=" + siteId +
                ", token='" + token + '\'' +
                ", updateAvailable=" + updateAvailable +
                ", failedLogin=" + failedLogin +
                ", stacking=" + stacking +
                ", stackInprogress=" + stackInprogress +
                ", stackProgressDevices='" + stackProgressDevices + '\'' +
                ", stackProgressPorts='" + stackProgressPorts + '\'' +
                ", ext='" + ext + '\'' +
                ", tempWarning=" + tempWarning +
                ", configWarning=" + configWarning +
                ", avuiVersion='" + avuiVersion + '\'' +
                ", baseMac='" + baseMac + '\'' +
                ", allMac='" + allMac + '\'' +
                ", coreSwitch=" + coreSwitch +
                ", deviceType='" + deviceType + '\'' +
                ", sessionID='" + sessionID + '\'' +
                ", mlagRole=" + mlagRole +
                ", mlagMac='" + mlagMac + '\'' +
                ", lanId=" + lanId +
                ", packageVersion='" + packageVersion + '\'' +
                ", indexVal=" + indexVal +
                ", onboardedStatus=" + onboardedStatus +
                ", lastSyncedAt='" + lastSyncProvisionUpdated + '\'' +
                '}';
    }
}
