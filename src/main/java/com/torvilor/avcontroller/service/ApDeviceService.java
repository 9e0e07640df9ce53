package com.torvilor.avcontroller.service;

import com.torvilor.avcontroller.dto.ApIpSettingDTO;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.RadioChannels;
import com.torvilor.exceptions.FlowException;

import java.sql.SQLException;
import java.util.Map;

import org.noear.solon.core.handle.UploadedFile;

/**
 * (Ap)设备表服务接口
 */
public interface ApDeviceService {
    /*
     * 通过id和serialNumber获取ap
     */
    Device getApDeviceFromDb(Long siteId, String serialNumber) throws FlowException, SQLException;

    /*
     * 获取设备ap的IP设置
     */
    Msg fetchApIpSettings(Long deviceId, String serialNumber);

    /*
     * ap功能:获取设备ap的IP设置
     */
    Msg fetchApIp(Long deviceId, String serialNumber);

    /*
     * ap功能:更改设备ap的IP设置
     */
    Msg changeApIp(Long deviceId, String serialNumber, ApIpSettingDTO apip);

    /*
     * 更改设备ap的IP设置
     */
    Msg changeApIpSettings(Long deviceId, String serialNumber, ApIpSettingDTO ips);

    /*
     * 获取设备ap的固件
     */
    Msg fetchFirmware(Long deviceId, String serialNumber);

    /*
     * productRouter : 获取路由器的详细信息
     */
    Msg proRouterDeviceInfo(Long deviceId, String serialNumber, final int wifi2g, final int wifi5g);

    /*
     * productRouter : 获取路由器的端口信息
     */
    Msg portDetails(Long deviceId, String serialNumber);

    /*
     * productRouter : 获取路由器固件版本
     */
    Msg proRouterFwVersion(Long deviceId, String serialNumber);

    /*
     * 上传固件到ap
     */
    Msg upgradeFirmware(Long deviceId, String serialNumber, UploadedFile firmware);

    /*
     * ap 获取固件升级状态
     */
    Msg fetchApFirmwareUpgradeStatus(Long deviceId, String serialNumber);

    /*
     * ap 固件降级
     */
    Msg downgradeFirmware(Long deviceId, String serialNumber);

    /*
     * ap 取消升级
     */
    Msg cancelUpgradeTask(Long deviceId, String serialNumber);

    /*
     * ap 恢复出厂设置
     */
    Msg setFactoryDefault(Long deviceId, String serialNumber);

    /**
     * 下载 ap file
     *
     * @param isDeleteFile true: 删除临时文件
     */
    Msg downloadApFile(Device device, String apUri, Map<String, ?> queryParams, Map<?, ?> formParams, String fileName, boolean isDeleteFile);

    /*
     * productRouter 上传file
     */
    Msg uploadApFile(Device device, String apUri, final Map<String, ?> queryParams, final Map<String, ?> formParams, UploadedFile uploadFile);

    /*
     * 下载设备配置文件
     */
    Msg downloadDeviceConfig(Long deviceId, String serialNumber, String format);

    /*
     * 还原设备配置文件
     */
    Msg restoreDeviceConfig(Long deviceId, String serialNumber, String format, UploadedFile file);

    /*
     * 下载设备诊断信息
     */
    Msg downloadDiagnostics(Long deviceId, String serialNumber);

    /*
     * ap 获取ap连接的Client数据
     */
    Msg getConnectedClients(Long deviceId, String serialNumber);

    /*
     * ap 获取ap配置数据
     */
    Msg apDeviceInfo(String serialNumber, Long deviceId);

    /*
     * ap 获取internet数据
     */
    Msg apInternetStatus(String serialNumber, Long deviceId);

    /*
     * ap 获取无线配置文件
     */
    Msg apConfiguredProfiles(String serialNumber, Long deviceId, final int wifi2g, final int wifi5g);

    /*
     * ap 获取连接客户端的数据
     */
    Map<String, ?> apEachClients(Device device, String serialNumber);

    /*
     * ap 获取无线设置
     */
    Msg getRadioChannels(Long deviceId, String serialNumber);

    /*
     * ap 提交无线设置
     */
    Msg postRequestRadioChannel(RadioChannels radioChannels);

    /*
     * ap 获取 LED 状态
     */
    Msg getApLedStatus(Long deviceId, String serialNumber);

    /*
     * ap 设置 LED 状态
     */
    Msg postApLedStatus(String serialNumber, String ledStatus);

    /*
     * ap 诊断模块 获取 诊断模块的状态
     */
    Msg getDiagnosticsMode(Long deviceId, String serialNumber);

    /*
     * ap 诊断模块 改变诊断模块的状态
     */
    Msg postDiagnosticsStatus(Long deviceId, String serialNumber, String diagnostic);

    /*
     * ap 获取技术支持包
     */
    Msg fetchApTechSupportFile(Device device);


    /*
     * ap 下载技术支持包
     */
    Msg downloadApTechSupportFile(Long deviceId, String serialNumber);

    /*
     * ProRouter 获取路由vlan
     */
    Msg proRouterVlan(Device device);

    /**
     * 以指定的文件名删除文件
     *
     * @param fileName
     */
    Msg deleteFile(final String fileName);

    // 获取操作详情
    Msg getOperateDetails(String deviceId, String apUri, String headersPath);

    /**
     * Unlike most methods here, takes an already loaded Device plus an apUri and a file name, not
     * a deviceId and serial number. The caller must look up the device first.
     */
    Msg uploadRouterConfig(Device device, String apUri, String fileName);
}
