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
    Device getApDeviceFromDb(Long siteId, String serial) throws FlowException, SQLException;

    /*
     * 获取设备ap的IP设置
     */
    Msg fetchApIpSettings(Long siteId, String serial);

    /*
     * ap功能:获取设备ap的IP设置
     */
    Msg fetchApIp(Long siteId, String serial);

    /*
     * ap功能:更改设备ap的IP设置
     */
    Msg changeApIp(Long siteId, String serial, ApIpSettingDTO ipSetting);

    /*
     * 更改设备ap的IP设置
     */
    Msg changeApIpSettings(Long siteId, String serial, ApIpSettingDTO ipSetting);

    /*
     * 获取设备ap的固件
     */
    Msg fetchFirmware(Long siteId, String serial);

    /*
     * productRouter : 获取路由器的详细信息
     */
    Msg proRouterDeviceInfo(Long siteId, String serial, final int page, final int pageSize);

    /*
     * productRouter : 获取路由器的端口信息
     */
    Msg portDetails(Long siteId, String serial);

    /*
     * productRouter : 获取路由器固件版本
     */
    Msg proRouterFwVersion(Long siteId, String serial);

    /*
     * 上传固件到ap
     */
    Msg upgradeFirmware(Long siteId, String serial, UploadedFile tarFile);

    /*
     * ap 获取固件升级状态
     */
    Msg fetchApFirmwareUpgradeStatus(Long siteId, String serial);

    /*
     * ap 固件降级
     */
    Msg downgradeFirmware(Long siteId, String serial);

    /*
     * ap 取消升级
     */
    Msg cancelUpgradeTask(Long siteId, String serial);

    /*
     * ap 恢复出厂设置
     */
    Msg setFactoryDefault(Long siteId, String serial);

    /**
     * 下载 ap file
     *
     * @param ifUtf8 true: 删除临时文件
     */
    Msg downloadApFile(Device device, String URL_PATH, Map<String, ?> requestHeaders, Map<?, ?> requestBody, String filePathToSave, boolean ifUtf8);

    /*
     * productRouter 上传file
     */
    Msg uploadApFile(Device device, String URL_PATH, final Map<String, ?> requestHeaders, final Map<String, ?> formData, UploadedFile uploadFile);

    /*
     * 下载设备配置文件
     */
    Msg downloadDeviceConfig(Long siteId, String serial, String password);

    /*
     * 还原设备配置文件
     */
    Msg restoreDeviceConfig(Long siteId, String serial, String password, UploadedFile configTar);

    /*
     * 下载设备诊断信息
     */
    Msg downloadDiagnostics(Long siteId, String serial);

    /*
     * ap 获取ap连接的Client数据
     */
    Msg getConnectedClients(Long siteId, String serial);

    /*
     * ap 获取ap配置数据
     */
    Msg apDeviceInfo(String serial, Long siteId);

    /*
     * ap 获取internet数据
     */
    Msg apInternetStatus(String serial, Long siteId);

    /*
     * ap 获取无线配置文件
     */
    Msg apConfiguredProfiles(String serial, Long siteId, final int page, final int pageSize);

    /*
     * ap 获取连接客户端的数据
     */
    Map<String, ?> apEachClients(Device d, String macAddress);

    /*
     * ap 获取无线设置
     */
    Msg getRadioChannels(Long siteId, String serial);

    /*
     * ap 提交无线设置
     */
    Msg postRequestRadioChannel(RadioChannels radioChannels);

    /*
     * ap 获取 LED 状态
     */
    Msg getApLedStatus(Long siteId, String serial);

    /*
     * ap 设置 LED 状态
     */
    Msg postApLedStatus(String postLedStatus, String serial);

    /*
     * ap 诊断模块 获取 诊断模块的状态
     */
    Msg getDiagnosticsMode(Long siteId, String serial);

    /*
     * ap 诊断模块 改变诊断模块的状态
     */
    Msg postDiagnosticsStatus(Long siteId, String serial, String mode);

    /*
     * ap 获取技术支持包
     */
    Msg fetchApTechSupportFile(Device device);


    /*
     * ap 下载技术支持包
     */
    Msg downloadApTechSupportFile(Long siteId, String serial);

    /*
     * ProRouter 获取路由vlan
     */
    Msg proRouterVlan(Device d);

    /**
     * 以指定的文件名删除文件
     *
     * @param fileName
     */
    Msg deleteFile(final String fileName);

    // 获取操作详情
    Msg getOperateDetails(String operateMode, String wanMode, String serial);

    /**
     * Unlike most methods here, takes an already loaded Device plus a password and a path, not
     * a site id and serial number. The caller must look up the device first.
     */
    Msg uploadRouterConfig(Device device, String password, String path);
}
