/*
 * Keeps per-site configuration backups of network devices. It downloads each online device's
 * startup configuration, stores the files under a folder per site and backup name with a checksum,
 * and records them in the config_management and config_management_device tables. The same records
 * drive cloning, replacing, exporting as a zip, deleting and restoring backups. A restore writes
 * one restore_report row per device, and the uploads, restore calls and background monitors then
 * move that row through RestoreReportStatus values. Rows are linked by site id plus backup name
 * rather than by a parent id, so a name must stay unique within its site.
 */
package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.pojo.ConfigManagement;
import com.torvilor.avcontroller.pojo.ConfigManagementDevice;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.RestoreReport;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.service.ApDeviceService;
import com.torvilor.avcontroller.service.ConfigManagementService;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.tftp.CheckSum;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.FileUtils;
import com.torvilor.avcontroller.utils.RestoreReportStatus;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.exceptions.FlowException;
import com.torvilor.exceptions.ParamException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.stream.Collectors;

import org.noear.snack.ONode;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ConfigManagementServiceImpl implements ConfigManagementService {
    private static Logger LOG = LoggerFactory.getLogger(ConfigManagementServiceImpl.class);
    /**
     * Relative scratch folder used by createBackup, replaceBackup and exportBackup. The first two
     * create it before device downloads start and delete the whole folder in their finally blocks.
     * exportBackup clears it on entry.
     */
    private static final String TMP_BACKUP_FOLDER = "site/.tmp/";
    /**
     * Database handle read from Config.db1 when the instance is built, and every query here goes
     * through it. Each call below is a separate statement, and none is wrapped in a transaction in
     * this class.
     */
    DbContext db1 = Config.db1;

    /**
     * Used during restore to look up a device by serial and decide between router and switch
     * handling.
     */
    @Inject
    DeviceService deviceService;

    /**
     * Carries the switch-side calls: startup config download, config upload and restore, restore
     * status polling, and the router state check used after a router restore.
     */
    @Inject
    SwitchInterface switchInterface;

    /**
     * Used only to confirm that the site exists before clone, replace and export.
     */
    @Inject
    SiteService siteService;

    /**
     * Handles router-only work: downloading the router's config archive with the shared password
     * and uploading it back during restore.
     */
    @Inject
    private ApDeviceService apDeviceService;

    /**
     * Takes a new backup of every online supported device in the site. The steps run in a fixed
     * order: name and count checks, device listing, parallel downloads, and then, only when all
     * downloads succeed, folder creation, copying with checksums, and insertion of the parent row
     * and device rows. The folder path is built before the try block, so an invalid name raises
     * IllegalArgumentException to the caller instead of returning a Msg.
     */
    @Override
    public Msg createBackup(Long siteId, String name, String description) {
        Msg msg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        List<String> finalErrCDList = new ArrayList<String>();
        List<ConfigManagementDevice> cmdList = new ArrayList<>();
        String configBackupFolder = generateConfigBackupFolder(siteId, name);

        try {
            // Both checks query config_management for this site. A duplicate name, or a count
            // already at the limit, throws FlowException, which is caught below and returned as
            // its Msg with no cleanup, since nothing has been written yet.
            validateUniqBackupName(siteId, name);
            validateMaxBackUpCount(siteId);

            // Throws SITE_HAS_NO_DEVICE_ONLINE when the filtered list is empty, so the loop below
            // has at least one device.
            List<Device> deviceList = getOnlineDeviceList(siteId);

            FileUtils.mkdirs(TMP_BACKUP_FOLDER);
            // One password is decoded by SymmetricEncoder.AESDncode from two Constants values and
            // passed to every router download.
            String configPassword = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), Constants.getDISCOVERFILTER());
            for (Device device : deviceList) {
                // Each device becomes one Callable capturing siteId, the device and the password.
                // Routers, matched case-insensitively on device type, go through apDeviceService,
                // and every other type goes through switchInterface. The response is tagged with
                // name, serial and type because the steps after the parallel run read these keys
                // back from the success and fail lists.
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {
                        Msg swResponse;
                        if(device.getDeviceType().equalsIgnoreCase("router")) {
                            LOG.info("ConfigManagementServiceImpl: MultiThreadImpl createBackup for Router {}", device.getSerial());
                            swResponse = apDeviceService.downloadDeviceConfig(siteId, device.getSerial(), configPassword);
                        }
                        else {
                            LOG.info("ConfigManagementServiceImpl: MultiThreadImpl createBackup for Switch and Smart-Switch {}", device.getSerial());
                            swResponse = switchInterface.downloadStartupConfigFromSwitch(device.getSerial());
                        }
                        swResponse.put("deviceName", device.getSystemName());
                        swResponse.put("serial", device.getSerial());
                        swResponse.put("deviceType", device.getDeviceType());
                        return swResponse;
                    }
                };
                callableArrayList.add(callable);
            }

            // Runs all callables and returns a Msg whose result map holds a failMsg list and a
            // successMsg list. Both casts below rely on that shape.
            Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);

            ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("failMsg");
            // A single failed device aborts the whole backup. Its serial is collected and
            // CONFIG_BACKUP_FAILED is returned before the backup folder exists, so nothing needs
            // cleaning except the scratch folder, which finally removes.
            failMsgArrayList.forEach(failMsg -> {
                LOG.error("ConfigManagementServiceImpl: MultiThreadImpl createBackup failMsg {}", failMsg);
                finalErrCDList.add(failMsg.get("serial"));
            });

            if (!finalErrCDList.isEmpty()) {
                LOG.error("Configuration Backup failed for the device/devices");
                msg.getResp().setRespCode(ErrorCode.CONFIG_BACKUP_FAILED);
                msg.put("erroredDeviceList", finalErrCDList);
                return msg;
            }

            // Created only after every download succeeded, so an aborted backup leaves no empty
            // folder behind.
            FileUtils.mkdirs(configBackupFolder);

            ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("successMsg");
            for (Msg successMsg : successMsgArrayList) {
                // Name and serial pass through FileUtils.minifyString with a limit of 100 before
                // going into the file name. The database row keeps the raw serial but this
                // processed device name.
                String deviceName = FileUtils.minifyString((String) successMsg.get("deviceName"),100);
                String deviceSerial = FileUtils.minifyString((String) successMsg.get("serial"),100);
                String tmpConfigFile = "";
                String configBackupFile = "";

                // Router results expose their download under filePath and are stored as a tar.gz
                // archive. Switch results expose configFile and are stored as .cfg. For folder
                // <base>7/nightly, name core-1 and serial S1, a switch file lands at
                // <base>7/nightly/StartupConfig-core-1-S1.cfg.
                if(successMsg.get("deviceType").toString().equalsIgnoreCase("router")) {
                    tmpConfigFile = successMsg.get("filePath").toString();
                    configBackupFile = configBackupFolder + "/StartupConfig-" + deviceName + "-" + deviceSerial + "-config.tar.gz";
                }
                else {
                    tmpConfigFile = (String) successMsg.get("configFile");
                    configBackupFile = configBackupFolder + "/StartupConfig-" + deviceName + "-" + deviceSerial + ".cfg";
                }

                LOG.info("configBackupFile name : {}",configBackupFile);
                // A download that was reported as successful but left no file is treated as a
                // failure. The partial folder and any rows under this site and name are removed,
                // and the exception's Msg is returned. The temp file is deleted once it has been
                // copied.
                try {
                    if (!FileUtils.isExists(tmpConfigFile)) {
                        LOG.error("createBackup: DOWNLOAD Config backup files failed with serial number {} for the given siteId {} ", deviceSerial, siteId);
                        throw new FlowException(ErrorCode.DOWNLOAD_FILES_FAILED);
                    }
                    FileUtils.copy(tmpConfigFile, configBackupFile);
                    FileUtils.delete(tmpConfigFile);
                } catch (FlowException fe) {
                    fe.printStackTrace();
                    deleteDbEntriesAndConfigFiles(siteId, name, configBackupFolder);
                    return fe.getMsg();
                }

                // The checksum is taken from the stored copy. validateAuthenticity later compares
                // files against this value to detect a changed or damaged file.
                String checksum = CheckSum.getChecksum(configBackupFile);
                ConfigManagementDevice cmd = new ConfigManagementDevice();
                cmd.setSiteId(siteId);
                // The raw serial is stored so that restore can find this row by the same serial
                // the device table holds.
                cmd.setSerial((String) successMsg.get("serial"));
                cmd.setDeviceName(deviceName);
                cmd.setConfigManagementName(name);
                cmd.setFilePath(configBackupFile);
                cmd.setChecksum(checksum);
                cmdList.add(cmd);
            }

            // Each entry in successMsg adds one row. The parent row and device rows are inserted
            // only when the count equals the number of devices listed.
            if (cmdList.size() != deviceList.size()) {
                msg.put("erroredDeviceList", finalErrCDList);
                return msg;
            } else {
                ConfigManagement cm = new ConfigManagement();

                // Create time and last updated share one timestamp. lastRestored starts at 0 until
                // restoreBackup writes last_restored.
                Long currentTime = System.currentTimeMillis();
                cm.setSiteId(siteId);
                cm.setName(name);
                cm.setDescription(description);
                cm.setCreateTime(currentTime);
                cm.setLastUpdated(currentTime);
                cm.setLastRestored(0L);
                try {
                    // The parent row is inserted first. If any insert fails,
                    // deleteDbEntriesAndConfigFiles removes the rows in both tables for this site
                    // and name, plus the folder, undoing the partial write.
                    db1.table("config_management").setEntity(cm).insert();
                    for (ConfigManagementDevice cmd : cmdList) {
                        db1.table("config_management_device").setEntity(cmd).insert();
                    }
                }
                catch (SQLException e) {
                    LOG.error("Database SQL exception: {}", e);
                    msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
                    deleteDbEntriesAndConfigFiles(siteId, name, configBackupFolder);
                    return msg;
                }
            }
        } catch (SQLException e) {
            // An SQLException from the checks or the device query reports DB_EXCEPTION and runs
            // the same cleanup, keyed by site and name.
            LOG.error("SQL Exception received: {}", e.getMessage());
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
            deleteDbEntriesAndConfigFiles(siteId, name, configBackupFolder);
        } catch (FlowException fe) {
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            msg = fe.getMsg();
        } finally {
            // Runs on every exit, including the early returns above, and removes the shared
            // scratch folder.
            FileUtils.delete(TMP_BACKUP_FOLDER);
        }

        // On success the list is empty, so callers always find the erroredDeviceList key on this
        // path.
        msg.put("erroredDeviceList", finalErrCDList);
        return msg;
    }

    /**
     * Throws CONFIG_BACKUP_NAME_ALREADY_AVAILABLE when a row with this site and exact name exists.
     * Names are unique per site only, so two sites may share a name.
     */
    private void validateUniqBackupName(Long siteId, String name) throws SQLException, FlowException {
        boolean isBackupNameAvailable = db1.table("config_management").whereEq("site_id", siteId).andEq("name",name).selectExists();
        if (isBackupNameAvailable) {
            LOG.error("Configuration backup entry name is already available: {}", name);
            throw new FlowException(ErrorCode.CONFIG_BACKUP_NAME_ALREADY_AVAILABLE);
        }
    }

    /**
     * Throws CONFIG_BACKUP_MAX_REACHED once the site already holds
     * Constants.CONFIG_BACKUP_MAX_LIMIT rows or more. With a limit of 5, a site with 4 backups may
     * add one more, and a site with 5 may not.
     */
    private void validateMaxBackUpCount(Long siteId) throws SQLException, FlowException {
        long backupCount=0;
        backupCount = db1.table("config_management").whereEq("site_id", siteId).selectCount();
        if (backupCount >= Constants.CONFIG_BACKUP_MAX_LIMIT) {
            LOG.error("Configuration backup count {}, exceeded the limit {}.", backupCount, Constants.CONFIG_BACKUP_MAX_LIMIT);
            throw new FlowException(ErrorCode.CONFIG_BACKUP_MAX_REACHED);
        }
    }


    /**
     * Returns every config_management row for the site under backupList. On an SQL error the key
     * is absent and the code is DB_EXCEPTION.
     */
    @Override
    public Msg getConfigBackupList(Long siteId) {
        Msg msg = new Msg();
        List<ConfigManagement> cmList = new ArrayList<>();
        try {
            cmList = db1.table("config_management")
                    .whereEq("site_id", siteId)
                    .selectList("*", ConfigManagement.class);

            LOG.info("ConfigManagement backup list: {}", cmList);

            msg.put("backupList", cmList);
        } catch (SQLException e) {
            e.printStackTrace();
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        }

        return msg;
    }

    /**
     * Updates by id only. The affected count is not checked, so an id with no row still returns a
     * success Msg.
     */
    @Override
    public Msg updateDescription(Long id, String description) {
        Msg msg = new Msg();
        try {
            db1.table("config_management")
                    .set("description",description)
                    .whereEq("id", id)
                    .update();
        } catch (SQLException e) {
            e.printStackTrace();
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        }

        return msg;
    }

    /**
     * Copies an existing backup's stored files, not fresh device downloads, into a new backup with
     * a new name in the same site. The source files are verified against their checksums first.
     * The new rows take the source's lastUpdated as both create time and update time.
     */
    @Override
    public Msg cloneBackup(Long id, String name, String description) {
        Msg msg = new Msg();
        List<ConfigManagementDevice> cmdList = new ArrayList<>();
        List<ConfigManagementDevice> clonedCmdList = new ArrayList<>();
        // Declared before the try so that the SQL catch can pass them to the cleanup.
        long siteId = 0;
        String configBackupFolder = "";
        try {
            ConfigManagement cm = db1.table("config_management")
                    .whereEq("id",id).
                        selectItem("*", ConfigManagement.class);

            if (null == cm || cm.getId() == null) {
                throw new FlowException(ErrorCode.CONFIG_BACKUP_NOT_FOUND);
            }

            siteId = cm.getSiteId();
            // An invalid new name throws IllegalArgumentException, which neither catch block
            // handles, so it reaches the caller.
            configBackupFolder = generateConfigBackupFolder(siteId, name);
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            validateUniqBackupName(cm.getSiteId(), name);
            validateMaxBackUpCount(siteId);

            // Device rows are found by site and the source backup's name, since
            // config_management_device stores no parent id.
            cmdList = db1.table("config_management_device")
                    .whereEq("site_id", siteId)
                    .andEq("config_management_name", cm.getName())
                    .selectList("*", ConfigManagementDevice.class);
            if (cmdList == null || cmdList.isEmpty()) {
                LOG.error("Configuration Backup failed for the device/devices");
                msg.getResp().setRespCode(ErrorCode.CONFIG_BACKUP_FAILED);
                return msg;
            } else {
                // Any missing or altered source file aborts the clone with a FlowException before
                // anything is copied.
                validateAuthenticity(cmdList);
                for (ConfigManagementDevice cmd : cmdList) {
                    String deviceName = FileUtils.minifyString(cmd.getDeviceName(), 100);
                    String deviceSerial = FileUtils.minifyString(cmd.getSerial(), 100);
                    // Every copy is named with the .cfg suffix, whatever the suffix of the source
                    // file.
                    String configBackupFile = configBackupFolder + "/StartupConfig-" + deviceName + "-" + deviceSerial + ".cfg";

                    LOG.info("configBackupFile name: {}", configBackupFile);

                    FileUtils.copy(cmd.getFilePath(), configBackupFile);
                    String checksum = CheckSum.getChecksum(configBackupFile);
                    ConfigManagementDevice newCmd = new ConfigManagementDevice();
                    newCmd.setSiteId(siteId);
                    newCmd.setSerial(cmd.getSerial());
                    newCmd.setDeviceName(cmd.getDeviceName());
                    newCmd.setConfigManagementName(name);
                    newCmd.setFilePath(configBackupFile);
                    newCmd.setChecksum(checksum);
                    clonedCmdList.add(newCmd);
                }

                if (cmdList.size() != clonedCmdList.size()) {
                    return msg;
                } else {
                    ConfigManagement newCm = new ConfigManagement();
                    newCm.setSiteId(siteId);
                    newCm.setName(name);
                    newCm.setDescription(description);
                    newCm.setCreateTime(cm.getLastUpdated());
                    newCm.setLastUpdated(cm.getLastUpdated());
                    newCm.setLastRestored(0L);
                    try {
                        // On insert failure the new rows and the copied folder are removed by site
                        // and new name. The source backup stays as it was, because the uniqueness
                        // check guaranteed that its name differs.
                        db1.table("config_management").setEntity(newCm).insert();
                        for (ConfigManagementDevice cmd : clonedCmdList) {
                            db1.table("config_management_device").setEntity(cmd).insert();
                        }
                    }
                    catch (SQLException e) {
                        e.printStackTrace();
                        msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
                        deleteDbEntriesAndConfigFiles(siteId, name, configBackupFolder);
                        return msg;
                    }
                }
            }

        } catch (SQLException e) {
            LOG.error("SQL Exception received: {}", e.getMessage());
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
            deleteDbEntriesAndConfigFiles(siteId, name, configBackupFolder);
            return msg;
        } catch (FlowException fe) {
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            msg = fe.getMsg();
            return msg;
        }

        return msg;
    }

    /**
     * Checks the files in list order and throws on the first problem. A path that does not exist
     * gives CONFIG_BACKUP_FILE_MISSING, and a recomputed checksum that differs from the stored one
     * gives CONFIG_BACKUP_FILE_CORRUPTED. An empty list passes. Clone, export, eligibility
     * listing, restore and raw reads all call it first.
     */
    private void validateAuthenticity(List<ConfigManagementDevice> cmdList) throws FlowException {
        for (ConfigManagementDevice cmd : cmdList) {
            LOG.info("Validating authenticity of Configuration Backup file: {}", cmd.getFilePath());

            if (!FileUtils.isExists(cmd.getFilePath()))
            {
                LOG.error("Configuration Backup file {} is missing.", cmd.getFilePath());
                throw new FlowException(ErrorCode.CONFIG_BACKUP_FILE_MISSING);
            }
            else if (!CheckSum.getChecksum(cmd.getFilePath()).equals(cmd.getChecksum())) {
                LOG.error("Configuration Backup file {} is corrpted.", cmd.getFilePath());
                throw new FlowException(ErrorCode.CONFIG_BACKUP_FILE_CORRUPTED);
            }
        }
    }

    /**
     * Refreshes an existing backup in place. It keeps the config_management row and its name,
     * downloads every online device again, and only after all downloads succeed replaces the old
     * device rows and folder and moves last_updated. A download failure leaves the old backup
     * intact and returns CONFIG_BACKUP_FAILED, without the erroredDeviceList that createBackup
     * adds.
     */
    @Override
    public Msg replaceBackup(Long id) {
        Msg msg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        List<String> finalErrCDList = new ArrayList<String>();
        List<ConfigManagementDevice> cmdList = new ArrayList<>();

        try {
            ConfigManagement cm = db1.table("config_management")
                    .whereEq("id",id)
                    .selectItem("*", ConfigManagement.class);

            if (null == cm || cm.getId() == null) {
                throw new FlowException(ErrorCode.CONFIG_BACKUP_NOT_FOUND);
            }

            long siteId = cm.getSiteId();
            String name = cm.getName();
            String description = cm.getDescription();
            // The name comes from the stored row but still goes through the path check in
            // generateConfigBackupFolder.
            String configBackupFolder = generateConfigBackupFolder(siteId, name);

            Site site = siteService.findSiteById(siteId);

            if (site == null || site.getId() == null) {
                // A missing site raises ParamException here rather than FlowException, and its own
                // catch below returns the exception's Msg.
                throw new ParamException(ErrorCode.SITE_NOT_EXISTS);
            }
            List<Device> deviceList = getOnlineDeviceList(siteId);

            FileUtils.mkdirs(TMP_BACKUP_FOLDER);
            String configPassword = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), Constants.getDISCOVERFILTER());
            for (Device device : deviceList) {
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {
                        Msg swResponse;
                        if(device.getDeviceType().equalsIgnoreCase("router")) {
                            LOG.info("ConfigManagementServiceImpl: MultiThreadImpl createBackup for Router {}", device.getSerial());
                            swResponse = apDeviceService.downloadDeviceConfig(siteId, device.getSerial(), configPassword);
                        }
                        else {
                            LOG.info("ConfigManagementServiceImpl: MultiThreadImpl createBackup for Switch and Smart-Switch {}", device.getSerial());
                            swResponse = switchInterface.downloadStartupConfigFromSwitch(device.getSerial());
                        }
                        swResponse.put("deviceName", device.getSystemName());
                        swResponse.put("serial", device.getSerial());
                        swResponse.put("deviceType", device.getDeviceType());
                        return swResponse;
                    }
                };
                callableArrayList.add(callable);
            }

            Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);

            ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("failMsg");
            failMsgArrayList.forEach(failMsg -> {
                LOG.error("ConfigManagementServiceImpl: MultiThreadImpl replaceBackup failMsg {}", failMsg);
                finalErrCDList.add(failMsg.get("serial"));
            });

            if (!finalErrCDList.isEmpty()) {
                LOG.error("Configuration Backup failed for the device/devices");
                msg.getResp().setRespCode(ErrorCode.CONFIG_BACKUP_FAILED);
                return msg;
            }

            // The old device rows and old folder are removed before the new files are copied. The
            // parent row stays, so its id keeps pointing at this backup.
            deleteCmdDbEntriesAndConfigFiles(siteId, name, configBackupFolder);

            FileUtils.mkdirs(configBackupFolder);

            ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("successMsg");
            for (Msg successMsg : successMsgArrayList) {

                LOG.debug("ConfigManagementServiceImpl: MultiThreadImpl replaceBackup successMsg {}", successMsg);

                String deviceName = FileUtils.minifyString((String) successMsg.get("deviceName"),100);
                String deviceSerial = FileUtils.minifyString((String) successMsg.get("serial"),100);
                String tmpConfigFile = "";
                String configBackupFile = "";
                if(successMsg.get("deviceType").toString().equalsIgnoreCase("router")) {
                    tmpConfigFile = successMsg.get("filePath").toString();
                    configBackupFile = configBackupFolder + "/StartupConfig-" + deviceName + "-" + deviceSerial + "-config.tar.gz";
                }
                else {
                    tmpConfigFile = (String) successMsg.get("configFile");
                    configBackupFile = configBackupFolder + "/StartupConfig-" + deviceName + "-" + deviceSerial + ".cfg";
                }

                LOG.info("configBackupFile name : {}",configBackupFile);
                try {
                    if (!FileUtils.isExists(tmpConfigFile)) {
                        LOG.error("createBackup: DOWNLOAD Config backup files failed with serial number {} for the given siteId {} ", deviceSerial, siteId);
                        throw new FlowException(ErrorCode.DOWNLOAD_FILES_FAILED);
                    }
                    FileUtils.copy(tmpConfigFile, configBackupFile);
                    FileUtils.delete(tmpConfigFile);
                } catch (FlowException fe) {
                    fe.printStackTrace();
                    LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
                    // At this point the old files are already gone. Unlike
                    // deleteCmdDbEntriesAndConfigFiles, this cleanup also deletes the
                    // config_management row, so the backup disappears entirely.
                    deleteDbEntriesAndConfigFiles(siteId, name, configBackupFolder);
                    return fe.getMsg();
                }

                String checksum = CheckSum.getChecksum(configBackupFile);
                ConfigManagementDevice cmd = new ConfigManagementDevice();
                cmd.setSiteId(siteId);
                cmd.setSerial((String) successMsg.get("serial"));
                cmd.setDeviceName(deviceName);
                cmd.setConfigManagementName(name);
                cmd.setFilePath(configBackupFile);
                cmd.setChecksum(checksum);
                cmdList.add(cmd);
                LOG.info("ConfigManagementServiceImpl: Generated ConfigManagementDevice entry: {}", cmd);
            }

            if (cmdList.size() != deviceList.size()) {
                return msg;
            } else {
                Long currentTime = System.currentTimeMillis();
                try {
                    // Only last_updated changes; the name, description and create time are kept.
                    db1.table("config_management")
                            .set("last_updated", currentTime)
                            .whereEq("id", id)
                            .update();

                    for (ConfigManagementDevice cmd : cmdList) {
                        db1.table("config_management_device").setEntity(cmd).insert();
                    }
                } catch (SQLException e) {
                    e.printStackTrace();
                    msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
                    // An insert failure removes the parent row, the new device rows and the new
                    // folder.
                    deleteDbEntriesAndConfigFiles(siteId, name, configBackupFolder);
                    return msg;
                }
            }

        } catch (SQLException e) {
            LOG.error("SQL Exception received: {}", e.getMessage());
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
            return msg;
        } catch (FlowException fe) {
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            msg = fe.getMsg();
            return msg;
        } catch (ParamException pe) {
            pe.printStackTrace();
            msg = pe.getMsg();
            return msg;
        } finally {
            FileUtils.delete(TMP_BACKUP_FOLDER);
        }

        return msg;
    }

    /**
     * Removes only the device rows and the files of one backup, keeping its config_management row.
     * The existence check avoids issuing a delete when nothing matches. An SQLException is logged
     * and not rethrown, and if it happens before the folder step, the folder stays.
     */
    public void deleteCmdDbEntriesAndConfigFiles(Long siteId, String name, String configBackupFolder) {
        boolean checkCMD = false;

        try {
            checkCMD = db1.table("config_management_device")
                    .whereEq("site_id", siteId)
                    .andEq("config_management_name", name)
                    .selectExists();
            if (checkCMD) {
                db1.table("config_management_device")
                        .whereEq("site_id", siteId)
                        .andEq("config_management_name", name)
                        .delete();
            }

            if (FileUtils.isExists(configBackupFolder))
            {
                FileUtils.delete(configBackupFolder);
            }
        } catch (SQLException e) {
            LOG.error("SQL Exception received: {}", e.getMessage());
        }
    }

    /**
     * Undoes a backup by site and name across config_management, config_management_device and the
     * folder, in that order. Each table is checked before deleting, so it works whether rows were
     * written or not. An SQLException stops the remaining steps and is only logged.
     */
    private void deleteDbEntriesAndConfigFiles(Long siteId, String name, String configBackupFolder) {
        boolean checkCMD = false;
        boolean checkCM = false;
        try {
            checkCM = db1.table("config_management")
                    .whereEq("site_id",siteId)
                    .andEq("name",name)
                    .selectExists();
            if (checkCM) {
                db1.table("config_management")
                        .whereEq("site_id",siteId)
                        .andEq("name",name)
                        .delete();
            }

            checkCMD = db1.table("config_management_device")
                    .whereEq("site_id",siteId)
                    .andEq("config_management_name",name)
                    .selectExists();
            if (checkCMD) {
                db1.table("config_management_device")
                        .whereEq("site_id",siteId)
                        .andEq("config_management_name",name)
                        .delete();
            }

            if (FileUtils.isExists(configBackupFolder))
            {
                FileUtils.delete(configBackupFolder);
            }
        } catch (SQLException e) {
            LOG.error("SQL Exception received: {}", e.getMessage());
        }
    }

    /**
     * Selects the site's devices that have a serial (neither empty nor the underscore literal), a
     * failed_login of 0, a status of 1 and a device_type of exactly Smartswitch, Switch or Router.
     * Throws SITE_HAS_NO_DEVICE_ONLINE when none match. Backups and restore eligibility both use
     * this filter, so a device outside it is neither backed up nor offered for restore.
     */
    private List<Device> getOnlineDeviceList(Long siteId) throws SQLException, FlowException {
        Set<String> supportedDeviceTypes = Set.of("Smartswitch",
                "Switch",
                "Router");

        List<Device> deviceList = db1.table("device")
                .whereEq("site_id", siteId)
                .andNeq("serial", "")
                .andNeq("serial", "_____")
                .andEq("failed_login", 0)
                .andEq("status", 1)
                .andIn("device_type",supportedDeviceTypes)
                .selectList("*", Device.class);
        if (deviceList == null || deviceList.isEmpty()) {
            LOG.error("createBackup: No devices found with serial number for the given siteId {} ", siteId);
            throw new FlowException(ErrorCode.SITE_HAS_NO_DEVICE_ONLINE);
        }
        return deviceList;
    }

    /**
     * Deletes one backup by id. The parent row goes first, then its restore reports, its folder
     * and its device rows, all keyed by the site and name read before the parent row was removed.
     * An unknown id returns CONFIG_BACKUP_NOT_FOUND. Each step is a separate statement, so an SQL
     * error partway leaves the earlier deletions done and returns DB_EXCEPTION.
     */
    @Override
    public Msg deleteBackup(Long id) {
        Msg msg = new Msg();

        try {

            ConfigManagement cm = null;
            boolean checkCM = db1.table("config_management").whereEq("id", id).selectExists();

            if (!checkCM) {
                throw new FlowException(ErrorCode.CONFIG_BACKUP_NOT_FOUND);
            }

            // Read before the delete because the later steps need its site and name.
            cm = db1.table("config_management")
                    .whereEq("id",id)
                    .selectItem("*", ConfigManagement.class);

            db1.table("config_management")
                    .whereEq("id",id)
                    .delete();

            boolean checkCMReport = db1.table("restore_report")
                    .whereEq("site_id", cm.getSiteId())
                    .andEq("config_management_name", cm.getName())
                    .selectExists();

            if (checkCMReport) {
                db1.table("restore_report")
                        .whereEq("site_id", cm.getSiteId())
                        .andEq("config_management_name", cm.getName())
                        .delete();
            }

            long siteId = cm.getSiteId();
            String name = cm.getName();
            // The stored name goes through the same path check that was used at creation.
            String configBackupFolder = generateConfigBackupFolder(siteId, name);

            if (FileUtils.isExists(configBackupFolder))
            {
                FileUtils.delete(configBackupFolder);
            }

            boolean checkCMD = db1.table("config_management_device")
                    .whereEq("site_id", siteId)
                    .andEq("config_management_name", name)
                    .selectExists();
            if (checkCMD) {
                db1.table("config_management_device")
                        .whereEq("site_id", siteId)
                        .andEq("config_management_name", name)
                        .delete();
            }


        } catch (SQLException e) {
            LOG.error("SQL Exception occurred: {}", e.getMessage());
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException fe) {
            fe.printStackTrace();
            LOG.error("Exception occurred: {}", fe.getMsg().getResp().getRespMsg());
            return fe.getMsg();
        }

        return msg;
    }

    /**
     * Packs a backup's stored files into a zip under site/ and returns only the zip's file name
     * under data.filename. The files are verified first, copied into a scratch subfolder named
     * after site, backup and time, and zipped from there. The subfolder is removed in finally.
     */
    @Override
    public Msg exportBackup(Long id) {
        Msg msg = new Msg();
        List<ConfigManagementDevice> cmdList = new ArrayList<>();
        String tmpFileDirectory = "";

        // The whole scratch folder is cleared before the backup is read.
        if (FileUtils.isExists(TMP_BACKUP_FOLDER)) {
            FileUtils.delete(TMP_BACKUP_FOLDER);
        }

        try {
            ConfigManagement cm = db1.table("config_management")
                    .whereEq("id",id).
                    selectItem("*", ConfigManagement.class);

            if (null == cm || cm.getId() == null) {
                throw new FlowException(ErrorCode.CONFIG_BACKUP_NOT_FOUND);
            }

            long siteId = cm.getSiteId();
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }

            String backupName = cm.getName();
            cmdList = db1.table("config_management_device")
                    .whereEq("site_id", siteId)
                    .andEq("config_management_name", cm.getName())
                    .selectList("*", ConfigManagementDevice.class);
            if (cmdList == null || cmdList.isEmpty()) {
                LOG.error("Export Configuration Backup failed for the backup entry with id: {}, siteId: {}, name: {} ", id, siteId, backupName);
                msg.getResp().setRespCode(ErrorCode.CONFIG_BACKUP_FAILED);
                return msg;
            }
            validateAuthenticity(cmdList);

            // The entry name is built twice, once for the scratch folder and once for the zip, and
            // each call reads the clock separately. For site Lab and backup nightly, the zip
            // becomes site/Lab-nightly- followed by 14 digits, then .zip.
            tmpFileDirectory = TMP_BACKUP_FOLDER + generateExportBackupEntryName(site, backupName);
            String backupZipFileName = "site/" + generateExportBackupEntryName(site, backupName) + ".zip";
            FileUtils.mkdirs(tmpFileDirectory);
            for (ConfigManagementDevice cmd : cmdList) {
                // Each file keeps its stored base name, such as StartupConfig-core-1-S1.cfg,
                // inside the scratch folder.
                String filename = tmpFileDirectory + "/" + new File(cmd.getFilePath()).getName();
                LOG.info("filename --> {}",filename);
                FileUtils.copy(cmd.getFilePath(), filename);
            }

            FileUtils.createZipFile(backupZipFileName, tmpFileDirectory);
            Map<String, String> downloadFilesMap = new HashMap<>();
            // Only the base name is returned; the site/ prefix is dropped.
            downloadFilesMap.put("filename", Paths.get(backupZipFileName).getFileName().toString());
            msg.put("data", downloadFilesMap);

            LOG.info("ConfigManagementServiceImpl: export backup entry file" + backupZipFileName);

        } catch (SQLException e) {
            LOG.error("SQL Exception occurred: {}", e.getMessage());
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
            return msg;
        } catch (FlowException fe) {
            fe.printStackTrace();
            LOG.error("Exception occurred: {}", fe.getMsg().getResp().getRespMsg());
            return fe.getMsg();
        } catch (IOException e) {
            // IO errors from the file and zip steps are reported as IO_EXCEPTION.
            LOG.error("IOException occurred during Export of backup entry id: {}, Exception: {}", id, e.getMessage());
            e.printStackTrace();
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
            return msg;
        } finally {
            FileUtils.delete(tmpFileDirectory);
        }

        return msg;
    }

    /**
     * Joins site name, backup name and local time as name-backup-ddMMyyyyHHmmss, after passing
     * each name through FileUtils.minifyString with a limit of 100. The timestamp has 14 digits
     * and second precision, so two exports of the same backup in the same second produce the same
     * name.
     */
    private String generateExportBackupEntryName(Site site, String backupName) {

        DateTimeFormatter format = DateTimeFormatter.ofPattern("ddMMyyyyHHmmss");
        LocalDateTime currentDateTime = LocalDateTime.now();
        String formatedDateTime = currentDateTime.format(format);
        String siteName = FileUtils.minifyString(site.getSiteName(), 100);
        String minBackupName = FileUtils.minifyString(backupName, 100);
        String backupZipFileName = siteName + '-' + minBackupName + '-' + formatedDateTime;
        return backupZipFileName;
    }

    @Override
    public String generateConfigBackupFolder(long siteId, String name) {
        String siteBackupFolder = Constants.CONFIG_BACKUP_BASE_PATH + siteId;
        String configBackupFolder = siteBackupFolder + "/" + name;
        Path basePath = Paths.get(siteBackupFolder).normalize();
        Path folderPath = Paths.get(configBackupFolder).normalize();
        if (!folderPath.startsWith(basePath) || folderPath.equals(basePath)) {
            LOG.error("Invalid configuration backup name: {}", name);
            throw new IllegalArgumentException("Invalid configuration backup name: " + name);
        }
        return configBackupFolder;
    }

    /**
     * Lists the devices of a backup that can be restored now. It verifies the stored files, keeps
     * only the site's online devices whose serial is in the backup, and returns copies carrying
     * just serial, system name, model and IP address. For backup serials A, B and C with A, C and
     * D online, the list is A and C.
     */
    @Override
    public Msg getRestoreEligibleList(Long id) {
        Msg msg = new Msg();
        List<ConfigManagementDevice> cmdList = new ArrayList<>();
        List<Device> eligibleDeviceList = new ArrayList<>();

        try {
            ConfigManagement cm = db1.table("config_management")
                    .whereEq("id",id).
                    selectItem("*", ConfigManagement.class);

            if (null == cm || cm.getId() == null) {
                throw new FlowException(ErrorCode.CONFIG_BACKUP_NOT_FOUND);
            }

            long siteId = cm.getSiteId();
            cmdList = db1.table("config_management_device")
                    .whereEq("site_id", siteId)
                    .andEq("config_management_name", cm.getName())
                    .selectList("*", ConfigManagementDevice.class);
            if (cmdList == null || cmdList.isEmpty()) {
                LOG.error("Configuration Backup not available for this entry: {}", cm);
                msg.getResp().setRespCode(ErrorCode.CONFIG_BACKUP_NOT_FOUND);
                return msg;
            } else {
                // A file problem, or no online device in the site, throws FlowException, which is
                // returned as its Msg.
                validateAuthenticity(cmdList);
                List<Device> onlineDeviceList = getOnlineDeviceList(siteId);

                List<String> backupDeviceList = cmdList.stream().map(cmd -> cmd.getSerial()).collect(Collectors.toList());
                eligibleDeviceList = onlineDeviceList.stream().filter(device -> backupDeviceList.contains(device.getSerial())).map(device -> {
                    Device nd = new Device();
                    nd.setSerial(device.getSerial());
                    nd.setSystemName(device.getSystemName());
                    nd.setSwitchModel(device.getSwitchModel());
                    nd.setIpAddress(device.getIpAddress());
                    return nd;
                }).collect(Collectors.toList());
            }


            // The in-progress check runs only when at least one device is eligible. It refuses
            // with CONFIG_RESTORE_IN_PROGRESS_OR_CONNECTION_LOST while any report row of this
            // backup is in progress or has lost connection. With no eligible device,
            // NO_ELIGIBLE_DEVICE_AVAILABLE is returned instead.
            if (eligibleDeviceList != null && !eligibleDeviceList.isEmpty()) {
                List<RestoreReport> reportList = db1.table("restore_report")
                        .whereEq("site_id",siteId)
                        .andEq("config_management_name", cm.getName())
                        .andIn("status_code", Set.of(RestoreReportStatus.RESTORE_IN_PROGRESS.getCode(), RestoreReportStatus.RESTORE_LOST_CONNECTION.getCode()))
                        .selectList("*", RestoreReport.class);
                LOG.info("\n\nRestore report list in progress or lost connection: {}", reportList);
                if(reportList != null && !reportList.isEmpty()) {
                    throw new FlowException(ErrorCode.CONFIG_RESTORE_IN_PROGRESS_OR_CONNECTION_LOST);
                }
                Map<String, List<Device>> dataMap = new HashMap<>();
                dataMap.put("eligibleDeviceList", eligibleDeviceList);
                msg.put("data", dataMap);
            } else {
                LOG.error("No eligible devices are online for this Configuration Backup entry: Site ID: {}, Backup entry: {}", cm.getSiteId(), cm.getName());
                msg.getResp().setRespCode(ErrorCode.NO_ELIGIBLE_DEVICE_AVAILABLE);
            }

        } catch (SQLException e) {
            LOG.error("SQL Exception received: {}", e.getMessage());
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException fe) {
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            msg = fe.getMsg();
        }

        return msg;
    }

    /**
     * Restores a backup onto the given devices. It writes last_restored, rebuilds the
     * restore_report rows and matches each device to its stored file. It then uploads router
     * configs and switch configs in parallel, starts the switch restore, and hands each successful
     * device to a background monitor that writes its final status. The method returns once the
     * monitors are submitted, so the outcome must be read from the report table.
     */
    @Override
    public Msg restoreBackup(Long id, List<Device> eligibleDeviceList) {
        Msg msg = new Msg();
        Long currentTime = System.currentTimeMillis();
        List<ConfigManagementDevice> eDeviceCMDList = new ArrayList<>();
        // Cached pool that runs the per-device monitors after this method returns. None of its
        // futures are awaited.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        try {

            // Router devices are read from the device table by serial and type, so the router
            // uploads get full device rows rather than the trimmed objects passed in.
            Set<String> serialListFromParam = eligibleDeviceList.stream().map(Device::getSerial).collect(Collectors.toSet());
            List<Device> routerEligibleDevices = db1.table("device")
                    .whereEq("device_type","Router")
                    .andIn("serial", serialListFromParam)
                    .selectList("*", Device.class);

            ConfigManagement cm = db1.table("config_management")
                    .whereEq("id",id)
                    .selectItem("*", ConfigManagement.class);

            if (null == cm || cm.getId() == null) {
                throw new FlowException(ErrorCode.CONFIG_BACKUP_NOT_FOUND);
            }

            long siteId = cm.getSiteId();

            // last_restored is written before any device work, so it records the attempt even if
            // the restore then fails.
            db1.table("config_management")
                    .set("last_restored", currentTime)
                    .whereEq("id",id)
                    .update();

            // Wipes all report rows of this backup and inserts an INIT row per eligible device.
            // Every later updateReportEntry depends on these rows, since it throws when no row
            // matches.
            deleteAndCreateNewReportEntries(eligibleDeviceList, currentTime, cm);

            List<RestoreReport> pendingReportList = db1.table("restore_report")
                    .whereEq("site_id",siteId)
                    .andEq("config_management_name", cm.getName())
                    .selectList("*", RestoreReport.class);

            // Devices without a stored row under this backup are left out of eDeviceCMDList, and
            // the size check below then catches the gap.
            for (Device device : eligibleDeviceList) {
                ConfigManagementDevice cmd = db1.table("config_management_device")
                        .whereEq("site_id",siteId)
                        .andEq("config_management_name", cm.getName())
                        .andEq("serial", device.getSerial())
                        .selectItem("*", ConfigManagementDevice.class);
                if (cmd != null && cmd.getId() != null) {
                    eDeviceCMDList.add(cmd);
                }
            }

            // There are three cases. If no device matched, the else branch sets every report to
            // CONFIG_BACKUP_DATA_NOT_FOUND. If some but not all matched, CONFIG_BACKUP_NOT_FOUND
            // is thrown and the reports stay at INIT. If all matched, the restore proceeds.
            if (!eDeviceCMDList.isEmpty()) {
                if (eDeviceCMDList.size() != eligibleDeviceList.size()) {
                    throw new FlowException(ErrorCode.CONFIG_BACKUP_NOT_FOUND);
                } else {
                    try {
                        // A missing or altered file marks every matched device
                        // RESTORE_CONFIG_FILE_ISSUE and throws a new FlowException carrying only
                        // the original response code.
                        validateAuthenticity(eDeviceCMDList);
                    } catch (FlowException fe) {
                        LOG.info("\n\nrethrowing validate auth exp ----------------------->");
                        updateReportEntryForDeviceList(eDeviceCMDList, cm, RestoreReportStatus.RESTORE_CONFIG_FILE_ISSUE);
                        throw new FlowException(fe.getMsg().getResp().getRespCode());
                    }

                    // Submitting routerRestoreConfigFuture and finalRestoreUploadErrCDListFuture tasks to executorService simulteniously;

                    ExecutorService executorService = Executors.newFixedThreadPool(2);
                    // Decoded once and shared by all router uploads.
                    String configPassword = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), Constants.getDISCOVERFILTER());
                    // Router uploads run in a parallel stream inside this task. Each router yields
                    // one Msg tagged with serial, type and model. Any exception becomes
                    // UNKONOW_ERROR instead of escaping, so one router cannot stop the others.
                    Future<List<Msg>> routerRestoreConfigFuture = executorService.submit(() -> {
                        List<Msg> restoreConfigMsgList = new ArrayList<>();
                        LOG.info("started calling restore config for router at {}", ONode.stringify(LocalDateTime.now()));

                        restoreConfigMsgList = routerEligibleDevices.parallelStream().map(eachDevice -> {
                            Msg eachMsg = new Msg();
                            long startTimer = System.currentTimeMillis();
                            try {
                                LOG.info("started calling restore config API for router {} at {}", eachDevice.getSerial(), ONode.stringify(LocalDateTime.now()));
                                // The router's stored file is found by serial in the matched list.
                                // A router with no match gets DEVICE_NOT_EXISTS.
                                Optional<ConfigManagementDevice> optionalConfigDeviceManagement = eDeviceCMDList.stream()
                                        .filter(cmd -> cmd.getSerial().equals(eachDevice.getSerial()))
                                        .findFirst();
                                if(optionalConfigDeviceManagement.isPresent()) {
                                    LOG.info("ConfigManagementServiceImpl: MultiThreadImpl restoreBackup uploads and restores backup for router {}", optionalConfigDeviceManagement.get().getSerial());
                                    eachMsg = apDeviceService.uploadRouterConfig(eachDevice, configPassword, optionalConfigDeviceManagement.get().getFilePath());
                                    // Upload codes are translated: 0 stays as success, -1 becomes
                                    // FAILED_TO_DECRYPT, 6 becomes PASS_ERROR, and any other value
                                    // becomes SINGLE_CONFIG_RESTORE_FAILED. The filters below
                                    // treat only 0 as success.
                                    switch (eachMsg.getResp().getRespCode()) {
                                        case 0:
                                            LOG.info("Config upload file passed");
                                            break;
                                        case -1:
                                            eachMsg.setRespCode(ErrorCode.FAILED_TO_DECRYPT);
                                            break;
                                        case 6:
                                            eachMsg.setRespCode(ErrorCode.PASS_ERROR);
                                            break;
                                        default:
                                            eachMsg.setRespCode(ErrorCode.SINGLE_CONFIG_RESTORE_FAILED);
                                            break;
                                    }
                                } else {
                                    eachMsg.setRespCode(ErrorCode.DEVICE_NOT_EXISTS);
                                }
                            } catch (Exception e) {
                                LOG.error("Handled general exception ", e);
                                eachMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
                            }
                            eachMsg.put("serial", eachDevice.getSerial());
                            eachMsg.put("deviceType", eachDevice.getDeviceType());
                            eachMsg.put("switchModel", eachDevice.getSwitchModel());
                            LOG.info("Time taken: {}ms for restore config for router: {}", System.currentTimeMillis() - startTimer, eachDevice.getSerial());
                            return eachMsg;
                        }).collect(Collectors.toList());
                        return restoreConfigMsgList;
                    });

                    // restoreConfigUpload skips routers, leaving them to the router task above.
                    Future<List<String>> finalRestoreUploadErrCDListFuture = executorService.submit(() -> restoreConfigUpload(eDeviceCMDList, cm));
                    // shutdown still lets both submitted tasks finish. The two get calls then
                    // block until each task is done. An exception inside either task surfaces as
                    // ExecutionException, which the last catch reports as IO_EXCEPTION.
                    executorService.shutdown();
                    List<String> finalRestoreUploadErrCDList = finalRestoreUploadErrCDListFuture.get();
                    List<Msg> restoreConfigMsgDataList = routerRestoreConfigFuture.get();
                    // Routers whose translated code is not 0 are marked RESTORE_CONFIG_FAILED now,
                    // before the switch result decides what happens next.
                    Set<String> routersFailedSerialSet = restoreConfigMsgDataList.stream()
                            .filter(eachRouterMsg -> eachRouterMsg.getResp().getRespCode() != 0)
                            .map(eachRouterMsg -> eachRouterMsg.get("serial").toString())
                            .collect(Collectors.toSet());
                    for (String routerSerial : routersFailedSerialSet) {
                        updateReportEntry(routerSerial, cm, RestoreReportStatus.RESTORE_CONFIG_FAILED);
                    }
                    // The switch restore runs only when no switch upload failed. Otherwise the
                    // else branch returns CONFIG_RESTORE_UPLOAD_FAILED with the failed switch and
                    // router serials, and no device gets a monitor.
                    if(finalRestoreUploadErrCDList.isEmpty()) {
                        Map<String, ArrayList<Msg>> response = restoreDeviceConfig(eDeviceCMDList, cm);
                        LOG.info("restoreDeviceConfig response: {}", response);

                        ArrayList<Msg> restoreSuccessList = response.get("successRestoreMsgArrayList");
                        ArrayList<Msg> restoreFailList = response.get("failRestoreMsgArrayList");

                        // A partial failure still lets the remaining devices go on, with the
                        // failed serials in erroredDeviceList. CONFIG_RESTORE_FAILED is thrown
                        // only when every non-router device failed. With 5 eligible devices of
                        // which 2 are routers, 3 switch failures give 3 == 5 - 2, and the throw
                        // happens before any monitor starts.
                        if (!restoreFailList.isEmpty() || !routersFailedSerialSet.isEmpty()) {
                            List<String> restoreFailedDeviceList = getRestoreFailedDeviceList(cm, restoreFailList);
                            restoreFailedDeviceList.addAll(routersFailedSerialSet);
                            msg.put("erroredDeviceList", restoreFailedDeviceList);
                            if(!restoreFailList.isEmpty() && restoreFailList.size() == eligibleDeviceList.size() - routerEligibleDevices.size()) {
                                throw new FlowException(ErrorCode.CONFIG_RESTORE_FAILED);
                            }
                        }

                        // placing complete eligibleDevicedList data inside restoresSuccessList to monitor the reboot status;
                        restoreSuccessList.addAll(restoreConfigMsgDataList.stream()
                                .filter(eachRouterMsg -> eachRouterMsg.getResp().getRespCode() == 0)
                                .collect(Collectors.toList()));

                        // Each success is looked up again by serial to choose its monitor. Routers
                        // are polled for device state, Smartswitch results are judged from the
                        // restore call's own response, and every other type polls restore status
                        // by restore id.
                        restoreSuccessList.forEach(successMsg -> {
                            String serial = successMsg.get("serial");
                            Device device1 = deviceService.getDeviceBySn(serial);
                            LOG.info("\n Restore Device data : {}", ONode.stringify(device1));
                            if(device1.getDeviceType().equalsIgnoreCase("router")) {
                                executor.submit(() -> {
                                    LOG.info("Thread started for device: {}", serial);
                                    try {
                                        // The router gets 30 seconds before the first poll, and
                                        // the RESTORE_STATUS_TIMEOUT window in seconds starts
                                        // after that wait.
                                        Thread.sleep(30000L);
                                        long startTimer = System.currentTimeMillis();
                                        long timeLimit = startTimer + Constants.RESTORE_STATUS_TIMEOUT * 1000L;
                                        // Polls once a second. Code 0 ends with RESTORE_SUCCESS,
                                        // and passing the deadline ends with
                                        // RESTORE_ENGEAGE_TIMEOUT. IO_EXCEPTION or SWITH_OFF_LINE
                                        // codes record RESTORE_LOST_CONNECTION, and any other code
                                        // records RESTORE_AVUI_RESPONSE_FAILED; both keep polling,
                                        // so a later 0 can still turn the row into a success.
                                        while (true) {
                                            Msg routerResp = switchInterface.getDeviceState(device1.getIpAddress(), device1.getDeviceType());
                                            if (routerResp.getResp().getRespCode() == 0) {
                                                updateReportEntry(serial, cm, RestoreReportStatus.RESTORE_SUCCESS);
                                                break;
                                            } else if (System.currentTimeMillis() > timeLimit) {
                                                updateReportEntry(serial, cm, RestoreReportStatus.RESTORE_ENGEAGE_TIMEOUT);
                                                break;
                                            } else if (routerResp.getResp().getRespCode() == ErrorCode.IO_EXCEPTION.getCode() || routerResp.getResp().getRespCode() == ErrorCode.SWITH_OFF_LINE.getCode()) {
                                                updateReportEntry(serial, cm, RestoreReportStatus.RESTORE_LOST_CONNECTION);
                                            } else {
                                                updateReportEntry(serial, cm, RestoreReportStatus.RESTORE_AVUI_RESPONSE_FAILED);
                                            }
                                            Thread.sleep(1000);
                                        }
                                    } catch (InterruptedException e) {
                                        LOG.error("handled flow exception ", e);
                                        Thread.currentThread().interrupt();
                                        updateReportEntry(serial, cm, RestoreReportStatus.RESTORE_STATUS_UNKNOWN_INTERRUPTED_EXCEPTION);
                                    } catch (Exception e) {
                                        LOG.error("handled general exception ", e);
                                        updateReportEntry(serial, cm, RestoreReportStatus.RESTORE_STATUS_UNKNOWN_EXCEPTION);
                                    }
                                    return null;
                                });
                            }
                            else if(device1.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                                LOG.info("SS_msg :: {}", ONode.stringify(successMsg));
                                executor.submit(() -> {
                                    // No polling here: the code on the restore response decides
                                    // the status once. 910004 and 930006 are recorded as
                                    // RESTORE_LOST_CONNECTION, any other non-zero code as
                                    // RESTORE_AVUI_RESPONSE_FAILED, and 0 as RESTORE_SUCCESS.
                                    if (successMsg.getResp().getRespCode() != 0) {
                                        if(successMsg.getResp().getRespCode() == 910004 || successMsg.getResp().getRespCode() == 930006) {
                                            LOG.debug("SS_restore got IOException or device is ofline..retrying.. {}", serial);
                                            updateReportEntry(serial, cm, RestoreReportStatus.RESTORE_LOST_CONNECTION);
                                        }
                                        else{
                                            LOG.debug("SS_AVUI call failed, making restore status unknown for device: {}", serial);
                                            updateReportEntry(serial, cm, RestoreReportStatus.RESTORE_AVUI_RESPONSE_FAILED);
                                        }
                                    }
                                    else {
                                        LOG.debug("SS_Restore success for device: {}", serial);
                                        updateReportEntry(serial, cm, RestoreReportStatus.RESTORE_SUCCESS);
                                    }
                                    return null;
                                });
                            }
                            else {
                                // The restore id issued by the restore call is read from its
                                // restoreConfig object through an ONode round trip. Each status
                                // poll below must report this same id.
                                String data = ONode.stringify(successMsg);
                                Map restoreConfigData = ONode.deserialize(data,Map.class);
                                ONode oNode = ONode.load(restoreConfigData).get("restoreConfig");
                                int restoreId = oNode.get("restoreId").getInt();
                                LOG.info("Restore ID from restoreConfig API call for serial:{}, {}",serial,restoreId);

                                executor.submit(() -> {
                                    // The first poll waits RESTORE_DELAY minus 2 seconds; with a
                                    // RESTORE_DELAY of 10, that is 8 seconds. The
                                    // RESTORE_STATUS_TIMEOUT deadline is counted from after this
                                    // wait.
                                    Thread.sleep((Constants.RESTORE_DELAY - 2L) * 1000L);
                                    Msg swResponse;
                                    Long startTime = System.currentTimeMillis();
                                    Long endTime = startTime + Constants.RESTORE_STATUS_TIMEOUT * 1000L;
                                    boolean retry = true;
                                    int i = 1;
                                    String reportStatusData;
                                    long retryInterval = 1;
                                    // Each pass makes one poll. On a non-zero response code, the
                                    // loop ends at the deadline, keeps polling on 910004 or 930006
                                    // with a lost-connection status, and otherwise ends with
                                    // RESTORE_AVUI_RESPONSE_FAILED. On a zero code with the same
                                    // restore id, restoreCode 2 ends as RESTORE_FAILED, 3 ends as
                                    // RESTORE_SUCCESS, and any other value keeps polling until the
                                    // deadline. A different id ends as
                                    // RESTORE_STATUS_UNKNOWN_CHANGE_OF_ID.
                                    while (retry) {
                                        LOG.info("\nRestore status retry call {}, for serial {}: \n", i, serial);

                                        try {
                                            swResponse = switchInterface.restoreConfigStatus(serial);
                                            LOG.info("\nRestore_config_status for device {}, response: {}", serial, swResponse);
                                            reportStatusData = ONode.stringify(swResponse);
                                            Map load = ONode.deserialize(reportStatusData, Map.class);
                                            ONode statusONode = ONode.load(reportStatusData).get("restoreConfigStatus");
                                            int currentRestoreId = statusONode.get("restoreId").getInt();
                                            int restoreCode = statusONode.get("restoreCode").getInt();
                                            LOG.info("\nRESTORE CONFIG STATUS RESPONSE FOR RETRY CALL: {}: SERIAL {}, RESTORE ID: {}, RESTORE CODE: {}", i, serial, currentRestoreId, restoreCode);
                                            if (swResponse.getResp().getRespCode() != 0) {
                                                if (System.currentTimeMillis() > endTime) {
                                                    retry = false;
                                                    LOG.info("Restore timeout for device: {}", serial);
                                                    updateReportEntry(serial, cm, RestoreReportStatus.RESTORE_ENGEAGE_TIMEOUT);
                                                }
                                                else if(swResponse.getResp().getRespCode() == 910004 || swResponse.getResp().getRespCode() == 930006) {
                                                    LOG.info("restore got IOException or device is ofline..retrying.. {}", serial);
                                                    // Once a lost-connection code is seen, the interval
                                                    // stays at 5 seconds for the rest of this loop.
                                                    retryInterval = 5L;
                                                    updateReportEntry(serial, cm, RestoreReportStatus.RESTORE_LOST_CONNECTION);
                                                }
                                                else {
                                                    retry = false;
                                                    LOG.info("AVUI call failed, making restore status unknown for device: {}", serial);
                                                    updateReportEntry(serial, cm, RestoreReportStatus.RESTORE_AVUI_RESPONSE_FAILED);
                                                }
                                            } else {
                                                if (restoreId == currentRestoreId) {
                                                    if (restoreCode == 2) {
                                                        retry = false;
                                                        LOG.info("Restore failed for device: {}", serial);
                                                        updateReportEntry(serial, cm, RestoreReportStatus.RESTORE_FAILED);
                                                    } else if (restoreCode == 3) {
                                                        retry = false;
                                                        LOG.info("Restore success for device: {}", serial);
                                                        updateReportEntry(serial, cm, RestoreReportStatus.RESTORE_SUCCESS);
                                                    } else if (System.currentTimeMillis() > endTime) {
                                                        retry = false;
                                                        LOG.info("Restore timeout for device: {}", serial);
                                                        updateReportEntry(serial, cm, RestoreReportStatus.RESTORE_ENGEAGE_TIMEOUT);
                                                    }
                                                } else {
                                                    retry = false;
                                                    LOG.info("restoreId changed, making restore status unknown for device: {}", serial);
                                                    updateReportEntry(serial, cm, RestoreReportStatus.RESTORE_STATUS_UNKNOWN_CHANGE_OF_ID);
                                                }
                                            }
                                            // The sleep also runs after the pass that ends the
                                            // loop, so a finished monitor waits one more interval
                                            // before it returns.
                                            Thread.sleep(retryInterval * 1000);
                                        } catch (InterruptedException e) {
                                            retry = false;
                                            updateReportEntry(serial, cm, RestoreReportStatus.RESTORE_STATUS_UNKNOWN_INTERRUPTED_EXCEPTION);
                                            LOG.error("Thread abruptly stopped: {}", e.getMessage());
                                            e.printStackTrace();
                                            Thread.currentThread().interrupt();
                                        } catch (Exception e) {
                                            retry = false;
                                            updateReportEntry(serial, cm, RestoreReportStatus.RESTORE_STATUS_UNKNOWN_EXCEPTION);
                                            LOG.error("Exception received: {}", e.getMessage());
                                            e.printStackTrace();
                                        }
                                        i++;
                                    }
                                    return null;
                                });
                            }
                        });
                    }
                    else {
                        msg.getResp().setRespCode(ErrorCode.CONFIG_RESTORE_UPLOAD_FAILED);
                        // Router failures are added to the list returned by restoreConfigUpload,
                        // so the caller sees both kinds of failed serial in one list.
                        finalRestoreUploadErrCDList.addAll(routersFailedSerialSet);
                        msg.put("erroredDeviceList", finalRestoreUploadErrCDList);
                    }
                }
            } else {
                for (Device device : eligibleDeviceList) {
                    updateReportEntry(device.getSerial(), cm, RestoreReportStatus.CONFIG_BACKUP_DATA_NOT_FOUND);
                }
                LOG.error("Configuration Backup not found for the device/devices");
                msg.getResp().setRespCode(ErrorCode.CONFIG_BACKUP_NOT_FOUND);
            }
        } catch (SQLException e) {
            LOG.error("SQL Exception received: ", e);
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException fe) {
            LOG.error("Exception received: ", fe);
            // Only the response is replaced, so any erroredDeviceList already put on msg is kept
            // alongside the exception's code.
            msg.setResp(fe.getMsg().getResp());
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            // Failures inside either upload task arrive here wrapped in ExecutionException and are
            // reported as IO_EXCEPTION. For InterruptedException the interrupt flag is restored.
            LOG.error("handled execution exception ", e);
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }

        return msg;
    }

    /**
     * Writes a status's description and code to the report row matched by site, backup name and
     * serial. Throws RESTORE_STATUS_UPDATE_FAILED when no row matches, so the row must exist
     * first, which deleteAndCreateNewReportEntries ensures for the eligible devices of the current
     * restore.
     */
    private int updateReportEntry(String serial, ConfigManagement cm, RestoreReportStatus reportStatus) throws FlowException, SQLException {
        int updateStatus = db1.table("restore_report")
                .set("status", reportStatus.getDescription())
                .set("status_code", reportStatus.getCode())
                .whereEq("site_id", cm.getSiteId())
                .andEq("config_management_name", cm.getName())
                .andEq("serial", serial)
                .update();
        if (updateStatus == 0) {
            throw new FlowException(ErrorCode.RESTORE_STATUS_UPDATE_FAILED);
        }
        return updateStatus;
    }

    /**
     * Updates each device in list order and returns the count from the last update. The first
     * failure throws and leaves later devices unchanged. An empty list returns 0.
     */
    private int updateReportEntryForDeviceList(List<ConfigManagementDevice> eDeviceCMDList, ConfigManagement cm, RestoreReportStatus restoreReportStatus) throws SQLException, FlowException {
        int updateStatus = 0;
        for (ConfigManagementDevice cmd : eDeviceCMDList) {
            updateStatus = updateReportEntry(cmd.getSerial(), cm, restoreReportStatus);
        }
        return updateStatus;
    }

    /**
     * Uploads each non-router device's stored file through switchInterface in parallel and records
     * RESTORE_CONFIG_UPLOAD_FAILED or RESTORE_CONFIG_UPLOAD_SUCCESS per serial. Returns the failed
     * serials, and an empty list lets restoreBackup go on to the restore step. A report update
     * that finds no row throws out of here, which restoreBackup sees as an ExecutionException.
     */
    private List<String> restoreConfigUpload(List<ConfigManagementDevice> eDeviceCMDList, ConfigManagement cm) throws SQLException, FlowException {
        LOG.debug("::: ConfigManagementServiceImpl - restoreConfigUpload :::");
        List<String> finalRestoreUploadErrCDList = new ArrayList<String>();

        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        for (ConfigManagementDevice cmd : eDeviceCMDList) {
            // The device type comes from deviceService by serial, and routers are left to the
            // separate router task.
            Device device = deviceService.getDeviceBySn(cmd.getSerial());
            if(device.getDeviceType().equalsIgnoreCase("router")) {
                continue;
            }
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    LOG.debug("ConfigManagementServiceImpl: MultiThreadImpl restoreBackup restoreConfigUpload:: {}", cmd.getSerial());
                    Msg swResponse = switchInterface.restoreConfigUpload(cmd.getSerial(), cmd.getFilePath());
                    LOG.debug("ConfigManagementServiceImpl: swResponse: {}", ONode.stringify(swResponse));
                    swResponse.put("deviceName", cmd.getDeviceName());
                    swResponse.put("serial", cmd.getSerial());
                    return swResponse;
                }
            };
            callableArrayList.add(callable);
        }

        Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
        LOG.debug("ConfigManagementServiceImpl: msgMultiThread: {}", ONode.stringify(msgMultiThread));

        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("failMsg");
        for (Msg failMsg : failMsgArrayList) {
            LOG.error("ConfigManagementServiceImpl: MultiThreadImpl restoreBackup restoreConfigUpload failMsg {}", failMsg);
            String serial = (String) failMsg.get("serial");
            finalRestoreUploadErrCDList.add(serial);
            updateReportEntry(serial, cm, RestoreReportStatus.RESTORE_CONFIG_UPLOAD_FAILED);
        }

        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("successMsg");
        for (Msg uploadSuccessMsg : successMsgArrayList) {
            LOG.debug("ConfigManagementServiceImpl: MultiThreadImpl restoreBackup restoreConfigUpload successMsg:: {}", uploadSuccessMsg);
            String serial = (String) uploadSuccessMsg.get("serial");
            updateReportEntry(serial, cm, RestoreReportStatus.RESTORE_CONFIG_UPLOAD_SUCCESS);
        }
        return finalRestoreUploadErrCDList;
    }

    /**
     * Collects the serial of each failed restore response, in list order, into a new mutable list
     * so that restoreBackup can append router serials to it.
     */
    private List<String> getRestoreFailedDeviceList(ConfigManagement cm, ArrayList<Msg> restoreFailList) throws SQLException, FlowException {
        List<String> restoreFailedDeviceList = new ArrayList<>();
        for (Msg failMsg : restoreFailList) {
            String serial = (String) failMsg.get("serial");
            restoreFailedDeviceList.add(serial);
        }
        return restoreFailedDeviceList;
    }

    /**
     * Starts the restore on each non-router device in parallel. Successes are marked
     * RESTORE_IN_PROGRESS and failures RESTORE_CONFIG_FAILED. Both response lists are returned
     * under successRestoreMsgArrayList and failRestoreMsgArrayList. The success Msgs are handed on
     * to the monitors, which read the restore id from them.
     */
    private Map<String, ArrayList<Msg>> restoreDeviceConfig(List<ConfigManagementDevice>cmdList, ConfigManagement cm) throws SQLException, FlowException {
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        Map<String,ArrayList<Msg>> response = new HashMap<>();
        for (ConfigManagementDevice cmd : cmdList) {
            Device device = deviceService.getDeviceBySn(cmd.getSerial());
            LOG.debug("ConfigManagementServiceImpl device:: {}", ONode.stringify(device));
            if(device.getDeviceType().equalsIgnoreCase("router")) {
                continue;
            }
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    LOG.debug("ConfigManagementServiceImpl: MultiThreadImpl restoreDeviceConfig:: {}", cmd.getSerial());
                    Msg swResponse = switchInterface.restoreConfig(cmd.getSerial());
                    LOG.debug("ConfigManagementServiceImpl swResponse {}", ONode.stringify(swResponse));
                    // The serial is attached because the success and fail lists are matched back
                    // to report rows only by this key.
                    swResponse.put("serial", cmd.getSerial());
                    return swResponse;
                }
            };
            callableArrayList.add(callable);
        }

        Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);

        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("successMsg");
        for (Msg successMsg : successMsgArrayList) {
            LOG.info("ConfigManagementServiceImpl: MultiThreadImpl restoreDeviceConfig restoreConfig successMsg {}", successMsg);
            String serial = (String) successMsg.get("serial");
            LOG.info("Restore config in progress and updating report for {}", serial);
            updateReportEntry(serial, cm, RestoreReportStatus.RESTORE_IN_PROGRESS);
        }

        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("failMsg");
        for (Msg failMsg : failMsgArrayList) {
            LOG.error("ConfigManagementServiceImpl: MultiThreadImpl restoreDeviceConfig restoreConfig failMsg {}", failMsg);
            String serial = (String) failMsg.get("serial");
            LOG.error("Restore config failed for {}", serial);
            updateReportEntry(serial, cm, RestoreReportStatus.RESTORE_CONFIG_FAILED);
        }
        response.put("successRestoreMsgArrayList",successMsgArrayList);
        response.put("failRestoreMsgArrayList",failMsgArrayList);
        LOG.debug("Restore config response:: {}", ONode.stringify(response));
        return response;
    }

    /**
     * Deletes every report row of this backup, including rows for devices not in the new list. It
     * then inserts one row per eligible device with RESTORE_STATUS_INIT and the restore time. A
     * serial listed twice gives two rows, and updateReportEntry would then update both.
     */
    private void deleteAndCreateNewReportEntries(List<Device> eligibleDeviceList, Long currentTime, ConfigManagement cm) throws SQLException {
        boolean checkCMReport = db1.table("restore_report")
                .whereEq("site_id", cm.getSiteId())
                .andEq("config_management_name", cm.getName())
                .selectExists();

        if (checkCMReport) {
            db1.table("restore_report")
                    .whereEq("site_id", cm.getSiteId())
                    .andEq("config_management_name", cm.getName())
                    .delete();
        }

        for (Device device: eligibleDeviceList) {
            RestoreReport report = new RestoreReport();
            report.setSiteId(cm.getSiteId());
            report.setConfigManagementName(cm.getName());
            report.setSerial(device.getSerial());
            report.setStatus(RestoreReportStatus.RESTORE_STATUS_INIT.getDescription());
            report.setStatusCode(RestoreReportStatus.RESTORE_STATUS_INIT.getCode());
            report.setLastRestored(currentTime);
            db1.table("restore_report").setEntity(report).insert();
        }
    }

    /**
     * Returns all report rows of one backup under data.restoreReportList, found by the backup's
     * site and name. An unknown id returns CONFIG_BACKUP_NOT_FOUND.
     */
    @Override
    public Msg getRestoreReport(Long id) {
        Msg msg = new Msg();

        try {
            ConfigManagement cm = db1.table("config_management")
                    .whereEq("id",id).
                    selectItem("*", ConfigManagement.class);
            if (null == cm || cm.getId() == null) {
                throw new FlowException(ErrorCode.CONFIG_BACKUP_NOT_FOUND);
            }
            long siteId = cm.getSiteId();

            List<RestoreReport> reportList = db1.table("restore_report")
                    .whereEq("site_id",siteId)
                    .andEq("config_management_name", cm.getName())
                    .selectList("*", RestoreReport.class);
            LOG.info("Restore report list: {}", reportList);

            Map<String, List<RestoreReport>> dataMap = new HashMap<>();
            dataMap.put("restoreReportList", reportList);
            msg.put("data", dataMap);

        } catch (SQLException e) {
            e.printStackTrace();
            LOG.error("SQL Exception received: {}", e.getMessage());
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException fe) {
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            msg = fe.getMsg();
        }

        return msg;
    }

    /**
     * Turns every report row that is in progress or has lost connection into
     * RESTORE_STATUS_UNKNOWN. There is no site or backup filter, and each row is updated by its
     * own id.
     */
    @Override
    public Msg restoreReportReset() {
        Msg msg = new Msg();
        try {
            List<RestoreReport> reportList = db1.table("restore_report")
                    .whereEq("status_code", RestoreReportStatus.RESTORE_IN_PROGRESS.getCode())
                    .orEq("status_code", RestoreReportStatus.RESTORE_LOST_CONNECTION.getCode())
                    .selectList("*", RestoreReport.class);
            if (reportList != null && !reportList.isEmpty()) {
                for (RestoreReport report : reportList) {
                    LOG.info("restoreReportReset: Restore status stuck in progress or in retry, is changing to unknown for device: {}", report.getSerial());
                    db1.table("restore_report")
                            .set("status", RestoreReportStatus.RESTORE_STATUS_UNKNOWN.getDescription())
                            .set("status_code", RestoreReportStatus.RESTORE_STATUS_UNKNOWN.getCode())
                            .whereEq("id", report.getId())
                            .update();
                }
            }
        } catch (SQLException e) {
            LOG.error("SQL Exception received: {}", e.getMessage());
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
            e.printStackTrace();
        }

        return msg;
    }

    /**
     * Returns the site's backup rows. After logging an SQL error it returns an empty list, so an
     * error and a site without backups look the same.
     */
    @Override
    public List<ConfigManagement> getConfigManagementBackupEntries(Long siteId) {
        List<ConfigManagement> configManagementBackupEntries = new ArrayList<>();
        try {
            configManagementBackupEntries = db1.table("config_management")
                    .whereEq("site_id", siteId)
                    .selectList("*", ConfigManagement.class);
        } catch (SQLException e) {
            LOG.error("ConfigManagementServiceImpl getConfigManagementBackupEntries SQLException: ", e);
        }
        return configManagementBackupEntries;
    }

    /**
     * Returns the device rows of every backup in the site, or an empty list after logging an SQL
     * error.
     */
    @Override
    public List<ConfigManagementDevice> getConfigManagementDevices(Long siteId) {
        List<ConfigManagementDevice> configManagementDevices = new ArrayList<>();
        try {
            configManagementDevices = db1.table("config_management_device")
                    .whereEq("site_id", siteId)
                    .selectList("*", ConfigManagementDevice.class);
        } catch (SQLException e) {
            LOG.error("ConfigManagementServiceImpl getConfigManagementDevices SQLException: ", e);
        }
        return configManagementDevices;
    }

    /**
     * Returns all report rows of the site across its backups, or an empty list after logging an
     * SQL error.
     */
    @Override
    public List<RestoreReport> getRestoreReports(Long siteId) {
        List<RestoreReport> restoreReports = new ArrayList<>();
        try {
            restoreReports = db1.table("restore_report")
                    .whereEq("site_id", siteId)
                    .selectList("*", RestoreReport.class);
        } catch (SQLException e) {
            LOG.error("ConfigManagementServiceImpl getRestoreReports SQLException: ", e);
        }
        return restoreReports;
    }

    /**
     * Reads each stored file into a boxed Byte array keyed by the device row id, one Byte per
     * byte, so a 3-byte file becomes a Byte[3]. All files are validated before any is read, so one
     * missing or altered file throws FlowException. A read error on a single file is logged and
     * only that entry is left out. Null or empty input gives an empty map.
     */
    @Override
    public Map<Long, Byte[]> getCmDeviceConfigs(List<ConfigManagementDevice> cmdList) throws FlowException, IOException {
        Map<Long, Byte[]> cmDeviceConfigs = new HashMap<>();
        if (cmdList != null && !cmdList.isEmpty()) {
            validateAuthenticity(cmdList);
            for (ConfigManagementDevice cmd : cmdList) {
                try {
                    FileInputStream fileInputStream = new FileInputStream(cmd.getFilePath());
                    byte[] allBytes = fileInputStream.readAllBytes();
                    Byte[] allBytesAsWrapper = new Byte[allBytes.length];
                    for (int i = 0; i < allBytes.length; i++) {
                        allBytesAsWrapper[i] = allBytes[i];
                    }
                    cmDeviceConfigs.put(cmd.getId(), allBytesAsWrapper);
                    fileInputStream.close();
                } catch (IOException | SecurityException e) {
                    LOG.error("Handled file related exception ", e);
                }
            }
        }

        return cmDeviceConfigs;
    }

    /**
     * Deletes each backup of the site through deleteBackup, ignoring the Msg it returns. It then
     * removes any remaining report rows of the site, including rows whose backup name no longer
     * has a config_management row.
     */
    @Override
    public void deleteSiteCMServices(long siteId) {
        List<ConfigManagement> cmList = new ArrayList<>();
        try {
            cmList = db1.table("config_management")
                    .whereEq("site_id", siteId)
                    .selectList("*", ConfigManagement.class);

            cmList.forEach(cm -> {
                deleteBackup(cm.getId());
            });

            db1.table("restore_report")
                    .whereEq("site_id", siteId)
                    .delete();

        } catch (SQLException e) {
            LOG.error("ConfigManagementServiceImpl getConfigManagementBackupEntries SQLException: ", e);
        }
    }
}
