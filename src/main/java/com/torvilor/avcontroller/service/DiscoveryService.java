/*
 * Declares storage, lookup and removal of discovered devices by serial, MAC, or an IP and MAC
 * pair, paged listings returned as Msg, and bulk onboarding.
 */
package com.torvilor.avcontroller.service;

import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.request.BulkOnboardRequest;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.exceptions.FlowException;

import java.util.List;

/**
 * 设备发现表服务接口
 */
public interface DiscoveryService {

    /**
     * 保存发现设备记录
     *
     * @param device
     */
    void saveDiscoveryDevice(DiscoveryDevices device);

    /**
     * pageSize and pageIndex are boxed Integers and may be null.
     */
    Msg list(Integer pageSize, Integer pageIndex, Long siteId);

    DiscoveryDevices getDiscoveryDeviceBySn(String sn) ;

    Msg changeUpgradeStatus(String sn, int status);

    DiscoveryDevices getDiscoveryDeviceByMac(String mac) ;

    /**
     * 删除 discovery 根据 Mac
     * @param mac
     */
    void removeByMac(String mac) ;

    /**
     * Returns a List, so several records may match, while the MAC-only lookup returns a single
     * record.
     */
    List<DiscoveryDevices> getDiscoveryDeviceByIpOrMac(String macAddress, String ipAddress) ;

    void removeBySeral(String serial) ;

    /**
     * Of all the removal methods here, this is the only one that returns an int.
     */
    int removeBonjourClient();

    void removeAllBonjourClient();

    void removeAllSsdpClient();

    void removeAllClient();

    Msg tmplist(Integer pageSize, Integer pageIndex, Long siteId);

    List<DiscoveryDevices> bulkOnboardlist(String model);

    /**
     * This is the only method in this interface that declares the checked FlowException.
     */
    Msg bulkOnboard(BulkOnboardRequest req) throws FlowException;

}
