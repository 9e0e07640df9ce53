package com.torvilor.avcontroller.dto;

/**
 * 机架详情
 */
public class DeviceInfos {
    /**
     * Either part may be null; no check ties the info to the response.
     */
    private DeviceInfo deviceInfo;
    private Resp resp;

    /**
     * 设置机架详情
     * @param deviceInfo 机架详情
     */
    public void setDeviceInfo(DeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * 获取机架详情
     * @return 机架详情
     */
    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    /**
     * 设置返回代码
     * @param resp 返回信息
     */
    public void setResp(Resp resp) {
        this.resp = resp;
    }

    /**
     * 获取返回参数
     * @return 返回信息
     */
    public Resp getResp() {
        return resp;
    }
}
