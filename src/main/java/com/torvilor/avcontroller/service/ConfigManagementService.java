/*
 * Declares configuration backup operations and restore reports for a site. Backup actions return a
 * Msg result object. Methods that return Lists or Maps give other code the raw entities.
 * getCmDeviceConfigs may throw FlowException or IOException.
 */
package com.torvilor.avcontroller.service;

import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.pojo.ConfigManagement;
import com.torvilor.avcontroller.pojo.ConfigManagementDevice;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.RestoreReport;
import com.torvilor.exceptions.FlowException;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface ConfigManagementService {

    /**
     * Creation is keyed by a site id, while the update, clone, replace, delete and export calls
     * below take a backup-level id.
     */
    Msg createBackup(Long siteId, String name, String description);
    Msg getConfigBackupList(Long siteId);

    Msg updateDescription(Long id, String description);

    Msg cloneBackup(Long id, String name, String description);

    Msg replaceBackup(Long id);

    Msg deleteBackup(Long id);

    Msg exportBackup(Long id);

    Msg getRestoreEligibleList(Long id);

    /**
     * Unlike getRestoreEligibleList, which takes only an id, this takes the devices to restore to
     * as an explicit second argument.
     */
    Msg restoreBackup(Long id, List<Device> eligibleDeviceList);

    Msg getRestoreReport(Long id);

    /**
     * Takes no id or site id, so no argument limits its scope.
     */
    Msg restoreReportReset();

    /**
     * Returns a plain List rather than a Msg, for callers that need the entries themselves.
     */
    List<ConfigManagement> getConfigManagementBackupEntries(Long siteId);

    /**
     * 此方法返回配置管理的设备。
     *
     * @param siteId ID代表要检索其配置管理设备的配置管理。
     * @return 一个 {@code ConfigManagementDevice} 对象的列表，表示指定配置管理的配置管理设备。
     */
    List<ConfigManagementDevice> getConfigManagementDevices(Long siteId);

    /**
     * 获取指定配置管理条目的还原报告。
     *
     * @param siteId ID代表要检索还原报告的配置管理条目
     * @return 还原报告列表
     */
    List<RestoreReport> getRestoreReports(Long siteId);

    /**
     * 从给定的设备列表中以字节数组形式获取配置管理设备的配置数据。
     *
     * @param cmdList   代表配置管理设备的对象列表。
     * @return 以ID为键、配置数据字节数组为值的映射。
     * @throws IOException 如果发生错误，无法检索配置数据。
     */
    Map<Long, Byte[]> getCmDeviceConfigs(List<ConfigManagementDevice> cmdList) throws FlowException, IOException;

    /**
     * 生成配置备份文件夹。
     *
     * @param siteId          站点ID
     * @param name 配置文件夹的名称。
     * @return 生成的路径。
     */
    String generateConfigBackupFolder(long siteId, String name);

    /**
     * Takes a primitive long, so unlike the Long-based methods it cannot receive a null site id.
     */
    void deleteSiteCMServices(long siteId);
}
