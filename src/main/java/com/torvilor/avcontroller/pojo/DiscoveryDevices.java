/*
 * Describes a switch found by discovery, with its model, name, serial, addresses, versions,
 * timestamps, origin and status. The MAC setter normalizes its input to colon-separated upper-case
 * form. Equality and hashing use only six identity fields, so records that differ only in
 * timestamps, status or version metadata count as the same device in sets and maps.
 * getProfileApiVersion picks 1 or 2 from avuiVersion in the same way as Device.
 */
package com.torvilor.avcontroller.pojo;

import com.torvilor.avcontroller.utils.VersionUtils;

import java.util.Objects;

import org.noear.snack.core.utils.StringUtil;

public class DiscoveryDevices {
    private String switchModel;
    private String systemName;
    private String serial;
    private String macAddress;
    private String ipAddress;
    private String fwVersion;
    /**
     * Boxed Long, so both timestamps stay null until set; both are left out of equals and
     * hashCode.
     */
    private Long createTime;
    private Long updateTime;
    private int stacking;
    private String from;
    private int status;
    private String avuiVersion;
    private String baseMac;
    private String deviceType;
    private String packageVersion;

    public String getBaseMac() {
        return baseMac;
    }

    public void setBaseMac(String baseMac) {
        this.baseMac = baseMac;
    }

    public String getAvuiVersion() {
        return avuiVersion;
    }

    public void setAvuiVersion(String avuiVersion) {
        this.avuiVersion = avuiVersion;
    }

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStacking() {
        return stacking;
    }

    public void setStacking(int stacking) {
        this.stacking = stacking;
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

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        // Only a non-empty value of exactly 12 characters gets colons; any other length is stored
        // unchanged before the final upper-casing. For example, "aa-bb-cc-dd-ee-ff" (17
        // characters) only becomes "AA-BB-CC-DD-EE-FF".
        if (!StringUtil.isEmpty(macAddress)){
            if (macAddress.length() == 12){
                // insert a colon after every two hex digits
                StringBuilder stringBuffer = new StringBuilder(macAddress);
                // The insert points are 2, 5, 8, 11 and 14: each insert lengthens the string by
                // one, so a step of 3 lands after the next pair. Tracing "aabbccddeeff" gives
                // aa:bbccddeeff, then aa:bb:ccddeeff and so on to aa:bb:cc:dd:ee:ff, and the bound
                // of 15 stops after five colons.
                for (int i = 2; i < 15; i+=3) {
                    stringBuffer.insert(i,":");
                }
                this.macAddress = stringBuffer.toString();
            }else {
                this.macAddress = macAddress;
            }
        }else {
            this.macAddress = macAddress;
        }
        // Tests the argument, not the field, but the two are null together, so null stays null and
        // an empty string stays empty after upper-casing.
        if(macAddress !=null){this.macAddress = this.macAddress.toUpperCase();}
    }

    public int getProfileApiVersion(){
        int i = VersionUtils.compareVersion(avuiVersion, "2.2.6.9");
        if(i<=0){
            return 1;
        }else {
            return 2;
        }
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

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(Long updateTime) {
        this.updateTime = updateTime;
    }

    public String getDeviceType() {
        return deviceType;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public String getPackageVersion() {
        return packageVersion;
    }

    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }

    @Override
    public boolean equals(Object o) {
        // Compares only switchModel, systemName, serial, macAddress, ipAddress and fwVersion.
        // Because setMacAddress normalizes first, a record set with "aabbccddeeff" equals one set
        // with "AA:BB:CC:DD:EE:FF" when the other five fields match. The getClass test means a
        // subclass instance never equals a plain DiscoveryDevices.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        DiscoveryDevices that = (DiscoveryDevices) o;
        return Objects.equals(switchModel, that.switchModel) &&
                Objects.equals(systemName, that.systemName) &&
                Objects.equals(serial, that.serial) &&
                Objects.equals(macAddress, that.macAddress) &&
                Objects.equals(ipAddress, that.ipAddress) &&
                Objects.equals(fwVersion, that.fwVersion);
    }

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal objects get equal hashes.
        // Changing any of those fields while the object is in a HashSet or serves as a HashMap key
        // leaves it filed under its old hash.
        return Objects.hash(switchModel, systemName, serial, macAddress, ipAddress, fwVersion);
    }

    @Override
    public String toString() {
        return "DiscoveryDevices{" +
                "switchModel='" + switchModel + '\'' +
                ", systemName='" + systemName + '\'' +
                ", serial='" + serial + '\'' +
                ", macAddress='" + macAddress + '\'' +
                ", ipAddress='" + ipAddress + '\'' +
                ", fwVersion='" + fwVersion + '\'' +
                ", createTime=" + createTime +
                ", updateTime=" + updateTime +
                ", stacking=" + stacking +
                ", from='" + from + '\'' +
                ", status=" + status +
                ", avuiVersion='" + avuiVersion + '\'' +
                ", baseMac='" + baseMac + '\'' +
                ", deviceType='" + deviceType + '\'' +
                ", packageVersion='" + packageVersion + '\'' +
                '}';
    }
}
