/*
 * Carries the system properties reported by one device, such as name, product id, serial, firmware
 * versions, MAC and management addressing, uptime, memory and CPU figures. Every property is a
 * String stored and returned as given, with no parsing, format check or null handling, so callers
 * must convert numbers and addresses themselves.
 */
package com.torvilor.avcontroller.dto;

/**
 * 设备信息类
 */
public class DeviceApInfo {
    /**
     * Accessors pass references through unchanged, so null stays null on read.
     */
    private String sysName;

    /**
     * Product id is text, so comparisons on it are plain string comparisons.
     */
    private String productId;

    private String sysSerialNum;

    private String sysFWVersion;

    /**
     * Kept apart from sysFWVersion so both firmware versions can be reported.
     */
    private String sysAltFWVersion;

    private String engAgentVersion;

    /**
     * MAC kept as received; no separator style or letter case is imposed.
     */
    private String sysMacAddr;

    /**
     * Address, mask and gateway are set on their own, so nothing checks that they agree with one
     * another.
     */
    private String sysMgmtIPAddr;

    private String sysMgmtIPMask;

    private String sysMgmtDefaultGW;

    /**
     * Uptime and current time are raw text; any duration or date math needs the caller to parse
     * them first.
     */
    private String sysUpTime;

    private String sysCurrentTime;

    /**
     * Total and free memory are both text, so a usage ratio needs both parsed to numbers before
     * dividing.
     */
    private String sysTotalMem;

    private String sysFreeMem;

    /**
     * CPU utilisation is text, in whatever form the device sent.
     */
    private String sysCpuUtil;

    /**
     * UI version is independent of sysFWVersion and engAgentVersion.
     */
    private String avuiVer;

    /**
     * 获取系统名称
     * @return
     */
    public String getSysName() {
        return sysName;
    }

    /**
     * 设置系统名称
     * @param sysName
     */
    public void setSysName(String sysName) {
        this.sysName = sysName;
    }

    /**
     * 获取设备型号
     * @return
     */
    public String getProductId() {
        return productId;
    }

    /**
     * 设置设备型号
     * @param productId
     */
    public void setProductId(String productId) {
        this.productId = productId;
    }

    /**
     * 获取SN号
     * @return
     */
    public String getSysSerialNum() {
        return sysSerialNum;
    }

    /**
     * 设置SN号
     * @param sysSerialNum
     */
    public void setSysSerialNum(String sysSerialNum) {
        this.sysSerialNum = sysSerialNum;
    }

    /**
     * 获取系统固件版本
     * @return
     */
    public String getSysFWVersion() {
        return sysFWVersion;
    }

    /**
     * 设置系统固件版本
     * @param sysFWVersion
     */
    public void setSysFWVersion(String sysFWVersion) {
        this.sysFWVersion = sysFWVersion;
    }

    /**
     * 获取备用固件版本
     * @return
     */
    public String getSysAltFWVersion() {
        return sysAltFWVersion;
    }

    /**
     * 设置备用固件版本
     * @param sysAltFWVersion
     */
    public void setSysAltFWVersion(String sysAltFWVersion) {
        this.sysAltFWVersion = sysAltFWVersion;
    }

    /**
     * 获取代理版本
     * @return
     */
    public String getEngAgentVersion() {
        return engAgentVersion;
    }

    /**
     * 设置代理版本
     * @param engAgentVersion
     */
    public void setEngAgentVersion(String engAgentVersion) {
        this.engAgentVersion = engAgentVersion;
    }

    /**
     * 获取系统MAC地址
     * @return
     */
    public String getSysMacAddr() {
        return sysMacAddr;
    }

    /**
     * 设置系统MAC地址
     * @param sysMacAddr
     */
    public void setSysMacAddr(String sysMacAddr) {
        this.sysMacAddr = sysMacAddr;
    }

    /**
     * 获取管理地址IP
     * @return
     */
    public String getSysMgmtIPAddr() {
        return sysMgmtIPAddr;
    }

    /**
     * 设置管理地址IP
     * @param sysMgmtIPAddr
     */
    public void setSysMgmtIPAddr(String sysMgmtIPAddr) {
        this.sysMgmtIPAddr = sysMgmtIPAddr;
    }

    /**
     * 获取管理地址子网掩码
     * @return
     */
    public String getSysMgmtIPMask() {
        return sysMgmtIPMask;
    }

    /**
     * 设置管理地址的子网掩码
     * @param sysMgmtIPMask
     */
    public void setSysMgmtIPMask(String sysMgmtIPMask) {
        this.sysMgmtIPMask = sysMgmtIPMask;
    }

    /**
     * 获取管理地址默认网关
     * @return
     */
    public String getSysMgmtDefaultGW() {
        return sysMgmtDefaultGW;
    }

    /**
     * 设置管理地址默认网关
     * @param sysMgmtDefaultGW
     */
    public void setSysMgmtDefaultGW(String sysMgmtDefaultGW) {
        this.sysMgmtDefaultGW = sysMgmtDefaultGW;
    }

    /**
     * 获取系统正常运行时间
     * @return
     */
    public String getSysUpTime() {
        return sysUpTime;
    }

    /**
     * 设置系统正常运行时间
     * @param sysUpTime
     */
    public void setSysUpTime(String sysUpTime) {
        this.sysUpTime = sysUpTime;
    }

    /**
     * 获取系统当前时间
     * @return
     */
    public String getSysCurrentTime() {
        return sysCurrentTime;
    }

    /**
     * 设置系统当前时间
     * @param sysCurrentTime
     */
    public void setSysCurrentTime(String sysCurrentTime) {
        this.sysCurrentTime = sysCurrentTime;
    }

    /**
     * 获取系统总内存
     * @return
     */
    public String getSysTotalMem() {
        return sysTotalMem;
    }

    /**
     * 设置系统总内存
     * @param sysTotalMem
     */
    public void setSysTotalMem(String sysTotalMem) {
        this.sysTotalMem = sysTotalMem;
    }

    /**
     * 获取系统空闲内存
     * @return
     */
    public String getSysFreeMem() {
        return sysFreeMem;
    }

    /**
     * 设置系统空闲内存
     * @param sysFreeMem
     */
    public void setSysFreeMem(String sysFreeMem) {
        this.sysFreeMem = sysFreeMem;
    }

    /**
     * 获取CPU使用率
     * @return
     */
    public String getSysCpuUtil() {
        return sysCpuUtil;
    }

    /**
     * 设置CPU使用率
     * @param sysCpuUtil
     */
    public void setSysCpuUtil(String sysCpuUtil) {
        this.sysCpuUtil = sysCpuUtil;
    }

    /**
     * 获取UI版本
     * @return
     */
    public String getAvuiVer() {
        return avuiVer;
    }

    /**
     * 设置UI版本
     * @param avuiVer
     */
    public void setAvuiVer(String avuiVer) {
        this.avuiVer = avuiVer;
    }
}
