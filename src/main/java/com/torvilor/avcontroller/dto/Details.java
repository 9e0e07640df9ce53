/*
 * Holds the state of one unit of a device: unit number, management flag, model, versions, serial
 * number, uptime and online flag. DeviceInfo drops entries whose serial number is empty and uses
 * the management flag to pick the main unit.
 */
package com.torvilor.avcontroller.dto;

import org.noear.snack.core.utils.StringUtil;

/**
 * 机架详情类
 */
public class Details {
    private int unit;
    /**
     * DeviceInfo.getMainDetail and getMainSn return the first entry with this set when there is
     * more than one entry.
     */
    private boolean management;
    private String model;
    private String fwVer;
    private String bootVer;
    /**
     * Its emptiness decides whether DeviceInfo.getDetails keeps this entry.
     */
    private String sn;
    private String upTime;
    private boolean active;

    /**
     * 判断sn字符串是否为空
     * @return
     */
    public boolean isEmptySn() {
        // Uses StringUtil.isEmpty, so what counts as empty follows that library call.
        if(StringUtil.isEmpty(sn)){
            return true;
        }
        return false;
    }

    /**
     * 判断sn字符串不为空
     * @return
     */
    public boolean isNotEmptySn() {
        // Written as a method so it can serve as the filter reference in DeviceInfo.getDetails.
        return !isEmptySn();
    }


    /**
     * 获取是否在线
     * @return
     */
    public boolean isActive() {
        return active;
    }

    /**
     * 设置是否在线
     * @param active
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * 设置机架号
     * @param unit
     */
    public void setUnit(int unit) {
        this.unit = unit;
    }

    /**
     * 获取机架号
     * @return
     */
    public int getUnit() {
        return unit;
    }

    /**
     * 设置是否为管理端
     * @param management
     */
    public void setManagement(boolean management) {
        this.management = management;
    }

    /**
     * 获取是否为管理端
     * @return
     */
    public boolean getManagement() {
        return management;
    }

    /**
     * 设置型号
     * @param model
     */
    public void setModel(String model) {
        this.model = model;
    }

    /**
     * 获取型号
     * @return
     */
    public String getModel() {
        return model;
    }

    /**
     * 设置固件版本
     * @param fwVer
     */
    public void setFwVer(String fwVer) {
        this.fwVer = fwVer;
    }

    /**
     * 获取固件版本
     * @return
     */
    public String getFwVer() {
        return fwVer;
    }

    /**
     * 设置启动版本
     * @param bootVer
     */
    public void setBootVer(String bootVer) {
        this.bootVer = bootVer;
    }

    /**
     * 获取启动版本
     * @return
     */
    public String getBootVer() {
        return bootVer;
    }

    /**
     * 设置SN号
     * @param sn
     */
    public void setSn(String sn) {
        this.sn = sn;
    }

    /**
     * 获取SN号
     * @return
     */
    public String getSn() {
        return sn;
    }

    /**
     * 设置正常运行时间
     * @param upTime
     */
    public void setUpTime(String upTime) {
        this.upTime = upTime;
    }

    /**
     * 获取正常运行时间
     * @return
     */
    public String getUpTime() {
        return upTime;
    }
}
