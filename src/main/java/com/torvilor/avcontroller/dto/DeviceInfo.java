/*
 * Describes one device, which may span several units, holding its name, MAC, versions, STP and fan
 * settings, and lists of unit details, sensors, CPU and memory figures. getDetails strips units
 * with an empty serial number and stores the filtered list, and getMainDetail, getMainSn and
 * getExt choose from details by the management flag. Those three read the field as it stands, so
 * they only see the filtered list after getDetails has run.
 */
package com.torvilor.avcontroller.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.noear.snack.ONode;

/**
 * 机架详情类
 */
public class DeviceInfo {

    private String name;
    private String mac;
    private String avuiVer;
    /**
     * Upper-case field name; its accessors are setSTP and getSTP.
     */
    private int STP;
    private int fanMode;
    private int units;
    /**
     * Raw list as set; getDetails replaces it with a filtered copy.
     */
    private List<Details> details;
    private List<Sensor> sensor;
    private List<Cpu> cpu;
    private List<Memory> memory;
    private String packageVersion;

    /**
     * 获取传感器
     * @return
     */
    public List<Sensor> getSensor() {
        return sensor;
    }

    /**
     * 设置传感器
     * @param sensor
     */
    public void setSensor(List<Sensor> sensor) {
        this.sensor = sensor;
    }

    /**
     * 获取CPU使用率
     * @return
     */
    public List<Cpu> getCpu() {
        return cpu;
    }

    /**
     * 设置CPU使用率
     * @param cpu
     */
    public void setCpu(List<Cpu> cpu) {
        this.cpu = cpu;
    }

    /**
     * 获取内存使用率
     * @return
     */
    public List<Memory> getMemory() {
        return memory;
    }

    /**
     * 设置内存使用率
     * @param memory
     */
    public void setMemory(List<Memory> memory) {
        this.memory = memory;
    }

    /**
     * 设置名称
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * 获取名称
     * @return
     */
    public String getName() {
        return name;
    }

    /**
     * 设置mac地址
     * @param mac
     */
    public void setMac(String mac) {
        this.mac = mac;
    }

    /**
     * 获取mac地址
     * @return
     */
    public String getMac() {
        return mac;
    }

    /**
     * 设置AVUI版本
     * @param avuiVer
     */
    public void setAvuiVer(String avuiVer) {
        this.avuiVer = avuiVer;
    }

    /**
     * 获取AVUI版本
     * @return
     */
    public String getAvuiVer() {
        return avuiVer;
    }

    /**
     * 设置STP
     * @param STP
     */
    public void setSTP(int STP) {
        this.STP = STP;
    }

    /**
     * 获取STP
     * @return
     */
    public int getSTP() {
        return STP;
    }

    /**
     * 设置风扇模式
     * @param fanMode
     */
    public void setFanMode(int fanMode) {
        this.fanMode = fanMode;
    }

    /**
     * 获取风扇模式
     * @return
     */
    public int getFanMode() {
        return fanMode;
    }


    /**
     * 设置单元值
     * @param units
     */
    public void setUnits(int units) {
        this.units = units;
    }

    /**
     * 获取单元值
     * @return
     */
    public int getUnits() {
        return units;
    }

    /**
     * 获取包版本
     * @return
     */
    public String getPackageVersion() {
        return packageVersion;
    }

    /**
     * 设置包版本
     * @param packageVersion
     */
    public void setPackageVersion(String packageVersion) {
        this.packageVersion = packageVersion;
    }

    /**
     * 设置机架详情本
     * @param details
     */
    public void setDetails(List<Details> details) {
        this.details = details;
    }

    /**
     * 获取机架详情
     * @return
     */
    public List<Details> getDetails() {
        if (details != null) {
            // Reassigns the field, so the filtering sticks and a list passed to setDetails is
            // replaced by a new one. For example, units with serials "A", "" and null leave only
            // "A", given how StringUtil.isEmpty treats the empty string and null.
            details = details.stream().filter(Details::isNotEmptySn).collect(Collectors.toList());
        }
        return details;
    }

    public Details getMainDetail() {
        // A single entry is returned whatever its management flag; with several, the first flagged
        // entry wins, and null comes back when none is flagged or the list is empty or null.
        if(details!=null&&details.size()>0){
            if(details.size()==1){
                return details.get(0);
            }else {
                for (Details detail:details ) {
                    if (detail.getManagement()) {
                        return detail;
                    }
                }
            }
        }
        return null;
    }



    // 如果是机架的话，就找到主机的sn
    public String getMainSn(){
        // Picks the entry the same way as getMainDetail and returns its serial, which can be empty
        // for a lone entry because this does not filter.
        if(details!=null&&details.size()>0){
            if(details.size()==1){
                return details.get(0).getSn();
            }else {
                for (Details detail:details ) {
                    if (detail.getManagement()) {
                        return detail.getSn();
                    }
                }
            }
        }
        return null;
    };

    public  String getExt(){
        List<Details> de = new ArrayList<>();
        // Only with more than one entry are non-management units collected; otherwise an empty
        // list is serialized, so a single-unit device yields no extra units.
        if(this.details!=null&&this.details.size()>1){
            for (Details detail:details ) {
                if(!detail.getManagement()){
                    de.add(detail);
                }
            }
        }
        return ONode.stringify(de);
    }

}
