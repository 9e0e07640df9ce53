/*
 * Runs firmware upgrade jobs for network devices and keeps their progress in three tables:
 * upgrade_task holds one row per run, upgrade_task_detail holds one row per device, and
 * upgrade_group holds settings per site and product. createUpgradeTask checks for clashing runs,
 * finds each device's image file, expands WBE mesh members into extra rows and inserts everything.
 * It then calls startTask, which reads the rows back and queues one UploadImage job per row on the
 * shared upgradeExector pool. Later progress comes in through updateTaskDetail, checkUpgrade,
 * delayReboot and setUpgradeTaskTimeout, which move rows between integer status codes and keep
 * discovery's upgrade flag in step. Several queries treat rows below status 8 as open, and the
 * guarded updates cannot overwrite a row at 8 or above, so the order in which codes are set
 * matters.
 */
package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dao.mapper.SqlAnnotation;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.TmpDevice;
import com.torvilor.avcontroller.dto.UpgradeDto;
import com.torvilor.avcontroller.dto.UpgradeGroupDTO;
import com.torvilor.avcontroller.dto.UpgradeTaskDetailDTO;
import com.torvilor.avcontroller.dto.Upgrading;
import com.torvilor.avcontroller.dto.UpgradingDevice;
import com.torvilor.avcontroller.dto.mesh.ApDetails;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.UpgradeGroup;
import com.torvilor.avcontroller.pojo.UpgradeTask;
import com.torvilor.avcontroller.pojo.UpgradeTaskDetail;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.DiscoveryService;
import com.torvilor.avcontroller.service.MessageService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.SwitchUpgradeService;
import com.torvilor.avcontroller.switchupgrade.UploadImage;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.upgrade.UpgradeDesc;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.StreamUtil;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.avcontroller.utils.ThreadFactoryBuilder;
import com.torvilor.avcontroller.utils.VersionUtils;
import com.torvilor.exceptions.FlowException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Init;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Solon component whose task state lives in the database; its only in-memory state is the upgrade
 * pool, which outlives single calls, and the static relogin cache, which every instance shares.
 */
@Component
public class SwitchUpgradeServiceImpl implements SwitchUpgradeService {
    /**
     * Field initialisers run top to bottom, so db1 must stay declared above sqlAnnotation, whose
     * initialiser calls db1.mapper.
     */
    DbContext db1 = Config.db1;

    /**
     * Serials of WBE APs whose post-downgrade relogin is under way in checkUpgrade. addIfAbsent is
     * atomic on a CopyOnWriteArrayList, so when several discovery packets for one AP arrive
     * together, only the caller that wins the add runs the relogin. ap_downgrade removes the
     * serial again before it sets the downgrade flag.
     */
    private static final CopyOnWriteArrayList<String> SSDP_PACKETS_TO_RELOGIN_CACHE = new CopyOnWriteArrayList<>();

    @Inject
    SwitchInterface switchInterface;
    @Inject
    DiscoveryService discoveryService;
    @Inject
    MessageService messageService;
    @Inject
    SiteService siteService;
    @Inject
    DeviceService deviceService;

    private static Logger LOG = LoggerFactory.getLogger(SwitchUpgradeServiceImpl.class);


    /**
     * The queue is unbounded, so when all 64 threads are busy further uploads wait in it and
     * none is dropped.
     */
    ThreadPoolExecutor upgradeExector = new ThreadPoolExecutor(64, 64, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(), new ThreadFactoryBuilder().setNameFormat("upgrade-%d").build(),
            new ThreadPoolExecutor.DiscardOldestPolicy());

    /**
     * Mapper behind the grouped count that upgradingDevice reads, bound to db1 when the component
     * is built.
     */
    SqlAnnotation sqlAnnotation = db1.mapper(SqlAnnotation.class);

    @Init
    void init() {
        // With this setting the 64 core threads also exit after the pool's 30-second keep-alive,
        // so an idle controller holds no upgrade threads; without it they would stay alive once
        // created.
        upgradeExector.allowCoreThreadTimeOut(true);
    }

    /**
     * Throws when a new run for this serial would clash with runs already in progress. The type
     * comes from the managed device record when that record has a non-empty serial, and otherwise
     * from the discovery record. An AP is refused when u.hasUpgradingSwitch() is true. A switch or
     * router is refused when an AP or a smart switch is upgrading. Other types and combinations
     * pass.
     */
    void checkCanbeCreateUpgradeTask(String serial) throws Exception {
        String deviceType = "";
        Device deviceBySn = deviceService.getDeviceBySn(serial);
        if (deviceBySn != null && !StringUtil.isEmpty(deviceBySn.getSerial())) {
            deviceType = deviceBySn.getDeviceType();

        } else {
            DiscoveryDevices discoveryDeviceBySn = discoveryService.getDiscoveryDeviceBySn(serial);
            if (discoveryDeviceBySn != null) {
                deviceType = discoveryDeviceBySn.getDeviceType();
            }
        }

        // Still empty here means neither lookup gave a type, so the serial is rejected as unknown.
        if (deviceType.equalsIgnoreCase("")) {
            throw new FlowException(ErrorCode.UNKNOWN_SERIAL);
        }
        UpgradingDevice u = upgradingDevice();
        if ("ap".equalsIgnoreCase(deviceType) && u.hasUpgradingSwitch()) {
            throw new FlowException(ErrorCode.CAN_NOT_UPGRADE_AP_DURING_SOME_DEVICE_UPGRADING);
        }
        if ("switch".equalsIgnoreCase(deviceType) || "router".equalsIgnoreCase(deviceType)) {
            if (u.hasUpgradingAp() || u.hasUpgradingSmartSwitch()) {
                throw new FlowException(ErrorCode.CAN_NOT_UPGRADE_SWITCH_DURING_AP_UPGRADING);
            }
        }


    }

    /**
     * Builds one UpgradeDto per device of the given product in the site and hands the list to the
     * list-based overload, which does all the checks and inserts. Every DTO carries the same user
     * name and the same password, which is worked out once from the site record.
     */
    @Override
    public long createUpgradeTask(Long siteid, int taskType, int reboottype, String product, int imagetype) throws Exception {
        List<UpgradeDto> devices = new ArrayList<>();


        List<Device> devicesBySite = siteService.getDevicesBySite(siteid, product);
        // A null or empty device list stops here with NO_DEVICE, before the site record is read.
        if (devicesBySite == null || devicesBySite.size() == 0) {
            throw new FlowException(ErrorCode.NO_DEVICE);
        }

        Site site = siteService.findSiteById(siteid);
        // The stored site password is run through SymmetricEncoder once, with the key from
        // Constants, and the result is copied into every DTO below.
        String password = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());


        for (Device d : devicesBySite) {


            UpgradeDto upgradeDto = new UpgradeDto();
            upgradeDto.setUser("admin");
            upgradeDto.setSerial(d.getSerial());
            upgradeDto.setVersion(d.getFwVersion());
            upgradeDto.setAvuiVserion(d.getAvuiVersion());
            upgradeDto.setPackageVersion(d.getPackageVersion());
            upgradeDto.setPsd(password);
            upgradeDto.setModel(d.getSwitchModel());
            upgradeDto.setIp(d.getIpAddress());

            devices.add(upgradeDto);
        }

        return createUpgradeTask(devices, taskType, reboottype, product, imagetype, siteid);

    }

    @Override
    public long createUpgradeTask(List<UpgradeDto> devices, int taskType, int rebootType, String product, int imageType, Long siteId) throws Exception {
        LOG.debug("CreateUpgradeTask :: devices: {}, taskType: {}, rebootType: {}, product: {}, imageType: {}, siteId: {}",
                ONode.stringify(devices), taskType, rebootType, product, imageType, siteId);
        // Refuses the whole list when any serial already has a detail row below status 3. This way
        // a device cannot gain a second row while one of its rows is still below 3.
        boolean b = checkRunningTask(devices.stream().map(UpgradeDto::getSerial).collect(Collectors.toList()));
        if (b) {
            throw new FlowException(ErrorCode.DUPLICATE_UPGRADE);
        }


        // Only the first device's type goes through the clash check. The list must not be empty,
        // because get(0) throws on an empty list.
        UpgradeDto upgradeDto = devices.get(0);
        checkCanbeCreateUpgradeTask(upgradeDto.getSerial());
        UpgradeTask task = new UpgradeTask();
        task.setImageType(imageType);
        task.setRebootType(rebootType);
        task.setModel(product);
        task.setTaskType(taskType);
        // A task starts at status 0 with update time 0; startTask moves it to 1 before any upload
        // is queued.
        task.setCreateTime(System.currentTimeMillis());
        task.setUpdateTime(0L);
        task.setDesc("Created");
        task.setStatus(0);
        task.setSiteId(siteId);
        // insert returns the generated id. It becomes the task_id of every detail row created
        // below, mesh copies included.
        Long taskId = db1.table("upgrade_task").setEntity(task).insert();

        task.setId(taskId);


        // meshs gathers the serials of mesh members reported by WBE APs that are not in mesh mode
        // 2. rootUpgrade maps each such serial to the detail row of the AP that reported it, so
        // the pass after the loop can clone that row for each member.
        List<String> meshs = new ArrayList<>();

        Map<String, UpgradeTaskDetail> rootUpgrade = new HashMap<>();

        for (UpgradeDto device : devices) {

            UpgradeTaskDetail taskDesc = new UpgradeTaskDetail();
            taskDesc.setIp(device.getIp());
            taskDesc.setSerial(device.getSerial());
            taskDesc.setStatus(0);
            taskDesc.setModel(device.getModel());
            UpgradeDesc upgradeDesc = null;
            LOG.info("device  {} {}", ONode.stringify(device), imageType);
            // Chooses between the manual image and the latest image. The manual image is used when
            // imageType is above 1, but for models whose lower-cased name contains wbe or pr only
            // when imageType is exactly 2. Example: imageType 3 with M4300 takes the manual image,
            // imageType 3 with WBE758 takes the latest, and imageType 1 takes the latest for any
            // model.
            if (imageType > 1 &&
                    (!device.getModel().toLowerCase().contains("wbe") || imageType == 2)
                    && (!device.getModel().toLowerCase().contains("pr") || imageType == 2)) {
                upgradeDesc = UpgradeCheck.getManualUpgradeDesc(device.getModel());


            } else {
                //使用最新版本
                upgradeDesc = UpgradeCheck.getUpgradeDesc(device.getModel());

            }
            LOG.info("upgradeDesc {}", ONode.stringify(upgradeDesc));
            // The task row, and any detail rows for earlier devices, are already in the table, so
            // they are deleted before throwing. The later failures in this loop do the same.
            if (upgradeDesc == null) {
                deleteTask(taskId);
                throw new FlowException(ErrorCode.FIRMWARE_NOT_EXISTS);
            }

            // The descriptor's file path is relative to the firmware work directory. The joined
            // path is stored on the row and then checked on disk.
            taskDesc.setImagePath(Constants.firmware_workdir + upgradeDesc.getFilePath());


            File f = new File(taskDesc.getImagePath());
            LOG.info("after upgardeDesc {} ", f);
            if (!f.exists()) {
                deleteTask(taskId);
                throw new FlowException(ErrorCode.FIRMWARE_NOT_EXISTS);
            }


            // Origin versions are what the device reports now. checkUpgrade later compares fresh
            // discovery data against these and the new versions to decide when the row is done.
            taskDesc.setOriginVersion(device.getVersion());
            taskDesc.setOriginAvuiVersion(device.getAvuiVserion());


            taskDesc.setNewVersion(upgradeDesc.getVersion());
            taskDesc.setNewAvuiVersion(upgradeDesc.getAvuiVersion());

            // For models containing WBE or PR460X, matched case-sensitively here, the avui pair is
            // overwritten with the firmware versions, so both version pairs on the row track
            // firmware.
            if (device.getModel().contains("WBE") || device.getModel().contains("PR460X")) {
                taskDesc.setOriginAvuiVersion(device.getVersion());

                taskDesc.setNewAvuiVersion(upgradeDesc.getVersion());
            }
            taskDesc.setStep(0);
            taskDesc.setCreateTime(System.currentTimeMillis());
            // An update time of 0 keeps the row out of setUpgradeTaskTimeout, whose queries skip
            // update_time 0, until a later step stamps a real time.
            taskDesc.setUpdateTime(0L);
            taskDesc.setUser(device.getUser());
            taskDesc.setPsd(device.getPsd());
            taskDesc.setTaskId(taskId);


            // Models starting with GS or MS are tagged Smartswitch on the row; other rows are not
            // tagged here.
            if (device.getModel().startsWith("GS") || device.getModel().startsWith("MS")) {
                taskDesc.setDevice_type("Smartswitch");
            }
            //for gs 300 or ms 300
            taskDesc.setOriginPackageVersion(device.getPackageVersion());
            taskDesc.setNewPackageVersion(upgradeDesc.getPackageVersion());
            LOG.debug("createUpgradeTask taskDesc:: {} ", taskDesc);


            // WBE rows outside task type 2 ask the AP for its mesh setup, through a stub Device
            // that carries only serial, IP and type AP. This happens before the row is inserted,
            // so the mesh mode and root end up in the stored row.
            if (device.getModel().contains("WBE") && taskType != 2) {
                //eg:WBE930
                Device d = new Device();
                d.setSerial(device.getSerial());
                d.setIpAddress(device.getIp());
                d.setDeviceType("AP");
                Msg apMeshDevice = switchInterface.getApMeshDevice(d);

                //判断mesh外形  7还是2
                try {
                    // The system section of the reply becomes the typed mesh System by writing it
                    // out as JSON and reading it back.
                    com.torvilor.avcontroller.dto.mesh.System sys =
                            ONode.deserialize(ONode.stringify(apMeshDevice.get("system")),
                                    com.torvilor.avcontroller.dto.mesh.System.class);
                    // A missing section, an empty AP list or a non-numeric mode throws inside this
                    // try and ends in the catch, which deletes the whole task and reports
                    // MESH_CONFIG_FAILED.
                    taskDesc.setMeshMode(Integer.parseInt(sys.getMonitor().getInstantMesh().getGetMeshDetails().getMode()));
                    if (taskDesc.getMeshMode() == 2) {
                        // In mode 2 the row's mesh root is the serial of the first AP in the
                        // reported list.
                        taskDesc.setMeshRoot(sys.getMonitor().getInstantMesh().getGetMeshDetails().getApDetails().get(0).getSerialNumber());
                    } else {

                        //1：全部星型 7按星型升级
                        for (ApDetails apDetail : sys.getMonitor().getInstantMesh().getGetMeshDetails().getApDetails()) {
                            meshs.add(apDetail.getSerialNumber());
                            // When two APs report the same member serial, the later AP's row
                            // overwrites the map entry, and meshs holds the serial twice.
                            rootUpgrade.put(apDetail.getSerialNumber(), taskDesc);
                        }


                    }
                } catch (Exception e) {
                    //配置获取失败不能做升级操作
                    //失败后：删除升级任务
                    deleteTask(taskId);
                    throw new FlowException(ErrorCode.MESH_CONFIG_FAILED);
                }

            }


            // Inserted after the mesh query so that mesh mode and root are saved. The generated id
            // is set back on the object, which rootUpgrade may still point at.
            Long detailid = db1.table("upgrade_task_detail").setEntity(taskDesc).insert();
            taskDesc.setId(detailid);
            int versionCheck = 1;
            if ((!device.getModel().contains("WBE") && !device.getModel().contains("PR460X"))) {
                versionCheck = VersionUtils.strVersionCompare(device.getVersion(), upgradeDesc.getVersion());
            }

            if (versionCheck == 1 && !device.getModel().contains("WBE") && !device.getModel().contains("PR460X")) {
            }

            LOG.debug("createUpgradeTask versionCheck:: {} ", versionCheck);
        }

        // Second pass, run after every listed device has its row. A member that was also in the
        // device list, or the reporting AP itself, is found by getUpgradeTaskDesc and skipped. A
        // serial listed twice in meshs is skipped the second time for the same reason, because the
        // first visit inserted its row.
        if (meshs != null && meshs.size() > 0) {
            for (String mesh : meshs) {


                UpgradeTaskDetail upgradeTaskDesc = getUpgradeTaskDesc(mesh, taskId);
                if (upgradeTaskDesc != null && upgradeTaskDesc.getId() != null) {
                    continue;
                }


                Device device = deviceService.getDeviceBySn(mesh);
                // Members without a managed device record get no row.
                if (device != null) {
                    UpgradeTaskDetail taskDesc = rootUpgrade.get(mesh);
                    if (taskDesc != null) {
                        // The copy keeps the source row's image path, credentials, task id and
                        // status. It is then turned into a chain member: its own serial, versions
                        // and IP, mesh mode 2, and the reporting AP as mesh root.
                        // getRunningMeshTaskDescCount and getRunningMeshUpgradeCount find these
                        // copies through mesh_root.
                        UpgradeTaskDetail copy = taskDesc.copy();
                        copy.setSerial(mesh);
                        copy.setOriginVersion(device.getFwVersion());
                        copy.setOriginAvuiVersion(device.getAvuiVersion());
                        copy.setIp(device.getIpAddress());
                        copy.setMeshMode(2);
                        copy.setMeshRoot(taskDesc.getSerial());

                        Long detailid = db1.table("upgrade_task_detail").setEntity(copy).insert();
                        copy.setId(detailid);

                    }
                }
            }
        }

        // startTask runs synchronously but only queues the uploads, so the id is returned while
        // uploads may still be running on pool threads.
        startTask(taskId);
        return taskId;
    }

    /**
     * Each delete has its own try, so a failure on the task row still lets the detail rows be
     * removed. Errors are only printed, and the caller goes on to throw its own FlowException.
     */
    private void deleteTask(Long taskId) {
        try {
            db1.table("upgrade_task").whereEq("id", taskId).delete();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        try {
            db1.table("upgrade_task_detail").whereEq("task_id", taskId).delete();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    /**
     * Marks the task as status 1, then walks every detail row of the task, mesh copies included.
     * It queues one upload job for each row that gets past the login and mesh checks. deviceType,
     * sessionId and deviceBySn are declared outside the loop, so a row that does not set them sees
     * the values left by the previous row.
     */
    private void startTask(long taskId) {
        Device deviceBySn = new Device();
        String deviceType = "";
        String sessionId = "";
        String fileName = "";

        // createUpgradeTask inserted the task row just before this call; getUpgradeTask returns
        // null only on an SQL error.
        UpgradeTask upgradeTask = getUpgradeTask(taskId);
        LOG.debug("startTask upgradeTask Val : {} ", ONode.stringify(upgradeTask));
        upgradeTask.setStatus(1);
        try {
            db1.table("upgrade_task").setEntity(upgradeTask).whereEq("id", taskId).update();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        List<UpgradeTaskDetail> upgradeTaskDetails = getUpgradeTaskDescs(taskId);
        LOG.debug("startTask upgradeTaskDetails Val : {} ", ONode.stringify(upgradeTaskDetails));
        for (UpgradeTaskDetail desc : upgradeTaskDetails) {
            File tmp = new File(desc.getImagePath());
            fileName = tmp.getName();
            String token = null;

            // Task type 2 logs in again with the row's stored user and password to get a token.
            // Other task types reuse the token and session stored on the device record.
            if (upgradeTask.getTaskType() == 2) {
                //login to get token if task is downgrade
                Msg msg = switchInterface.checkLogin(desc.getIp(), desc.getUser(), desc.getPsd());
                if (msg.getResp().getRespCode() == 0) {
                    LOG.debug("startTask msg:: {} ", ONode.stringify(msg));
                    if (msg.get("deviceType") != null) deviceType = msg.get("deviceType").toString();
                    // AP and Router replies carry security_token and session_id. For any other
                    // type, the token is the session value inside the user map, and sessionId is
                    // not set here.
                    if (msg.get("deviceType") != null && (msg.get("deviceType").toString().equalsIgnoreCase("AP") || msg.get("deviceType").toString().equalsIgnoreCase("Router"))) {
                        token = msg.get("security_token").toString();
                        sessionId = msg.get("session_id").toString();
                        deviceType = msg.get("deviceType").toString();
                    } else {
                        token = String.valueOf(((Map) msg.get("user")).get("session"));
                    }
                } else {
                    // A failed login marks only this row as failed. The loop then moves on to
                    // the next row without queuing an upload for it.
                    desc.setFail();
                    desc.setRes("Login fail");
                    try {
                        db1.table("upgrade_task_detail").whereEq("id", desc.getId()).setEntity(desc).update();
                    } catch (SQLException throwables) {
                        throwables.printStackTrace();
                    }
                    continue;
                }
            } else {
                // A row in mesh mode 1 is parked instead of queued while any row of this task that
                // names it as mesh_root is still below status 8. A parked row gets status 4 and a
                // fresh update time. getRunningApUpgradeTaskDetail then returns it, and
                // setUpgradeTaskTimeout fails it with mesh timeout after 20 minutes unless
                // something moves it on.
                if (desc.getMeshMode() == 1) {

                    //判断是星形还是全链接  1：星形   2：链型
                    long runningMeshTaskCount = getRunningMeshTaskDescCount(desc.getSerial(), desc.getTaskId());
                    if (runningMeshTaskCount > 0) {
                        // Discovery's upgrade flag is raised even for a parked row.
                        discoveryService.changeUpgradeStatus(desc.getSerial(), 1);

                        desc.setStatus(4);
                        desc.setUpdateTime(System.currentTimeMillis());
                        try {
                            // The status guard leaves rows already at 8 or above, such as ones
                            // cancel has closed, untouched.
                            db1.table("upgrade_task_detail").setEntity(desc).whereEq("id", desc.getId()).andLt("status", 8).update();

                        } catch (SQLException throwables) {
                            throwables.printStackTrace();
                        }

                        LOG.info("ap upgrade,root ap  wait for meshs.");
                        continue;

                    }
                }

                deviceBySn = deviceService.getDeviceBySn(desc.getSerial());
                token = deviceBySn.getToken();

                deviceType = deviceBySn.getDeviceType();
                sessionId = deviceBySn.getSessionID();
            }
            LOG.debug("startTask deviceBySn:: {}, \n deviceType:{} ", ONode.stringify(deviceBySn), deviceType);
            LOG.debug("startTask desc:: {} ", ONode.stringify(desc));


            UploadImage uploadImage;
            // AP and Router uploads use the constructor that also takes the session id; every
            // other type uses the shorter one.
            if (!deviceType.isEmpty() && (deviceType.equalsIgnoreCase("AP") || deviceType.equalsIgnoreCase("Router"))) {
                uploadImage = new UploadImage(desc, token, deviceType, sessionId, fileName, discoveryService);
            } else {
                // Here the Smartswitch tag follows the task's model, not the row's own model.
                if (!upgradeTask.getModel().isEmpty() && (upgradeTask.getModel().startsWith("GS") || upgradeTask.getModel().startsWith("MS"))) {
                    desc.setDevice_type("Smartswitch");
                }
                uploadImage = new UploadImage(desc, token, deviceType, fileName, discoveryService);
            }

            // execute returns once the job is handed to the pool, so the loop never waits for an
            // upload; discovery's upgrade flag is raised right after queuing.
            upgradeExector.execute(uploadImage);
            //最新ping的状态更新为正在升级状态
            discoveryService.changeUpgradeStatus(desc.getSerial(), 1);
        }


    }


    /**
     * Queues the upload for one given detail row, using the token, type and session stored on its
     * device record, and raises discovery's upgrade flag. Status 1 and the update time are set
     * only on d; this method does not write the row back.
     */
    @Override
    public void startSuspendedTask(UpgradeTaskDetail d) {
        Device deviceBySn = deviceService.getDeviceBySn(d.getSerial());
        String token = deviceBySn.getToken();
        String deviceType = deviceBySn.getDeviceType();
        String sessionId = deviceBySn.getSessionID();
        File tmp = new File(d.getImagePath());
        String fileName = tmp.getName();

        UploadImage uploadImage;
        if (!deviceType.isEmpty() && (deviceType.equalsIgnoreCase("AP") || deviceType.equalsIgnoreCase("Router"))) {
            uploadImage = new UploadImage(d, token, deviceType, sessionId, fileName, discoveryService);
        } else {
            // The Smartswitch tag follows the device record's model here.
            if (!deviceBySn.getModel().isEmpty() && (deviceBySn.getModel().startsWith("GS") || deviceBySn.getModel().startsWith("MS"))) {
                d.setDevice_type("Smartswitch");
            }
            uploadImage = new UploadImage(d, token, deviceType, fileName, discoveryService);
        }

        d.setStatus(1);
        d.setUpdateTime(System.currentTimeMillis());


        upgradeExector.execute(uploadImage);
        discoveryService.changeUpgradeStatus(d.getSerial(), 1);


    }

    /**
     * Returns the task row by id, or null on an SQL error. Callers such as startTask, cancel and
     * updateTaskDetail dereference the result.
     */
    @Override
    public UpgradeTask getUpgradeTask(long id) {
        try {
            return db1.table("upgrade_task").whereEq("id", id).selectItem("*", UpgradeTask.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return null;
    }

    @Override
    public List<UpgradeTaskDetail> getUpgradeTaskDescs(long taskId) {
        try {
            return db1.table("upgrade_task_detail").whereEq("task_id", taskId).selectList("*", UpgradeTaskDetail.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return null;
    }

    @Override
    public List<UpgradeTaskDetailDTO> getUpgradeTaskDescsDtos(long taskId) {

        List<UpgradeTaskDetailDTO> dtos = new ArrayList<>();
        try {
            List<UpgradeTaskDetail> upgradeTaskDetails = db1.table("upgrade_task_detail").whereEq("task_id", taskId).selectList("*", UpgradeTaskDetail.class);
            if (upgradeTaskDetails != null && upgradeTaskDetails.size() > 0) {
                upgradeTaskDetails.forEach(d -> {
                    Device device = deviceService.getDeviceBySn(d.getSerial());
                    dtos.add(new UpgradeTaskDetailDTO(d, device));
                });
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return dtos;

    }

    @Override
    public UpgradeTaskDetail getUpgradeTaskDesc(long id) {
        try {
            return db1.table("upgrade_task_detail").whereEq("id", id).selectItem("*", UpgradeTaskDetail.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return null;
    }

    @Override
    public UpgradeTaskDetail getUpgradeTaskDesc(String serial) {
        try {
            return db1.table("upgrade_task_detail")
                    .whereEq("serial", serial)

                    .orderByDesc("id")
                    .selectItem("*", UpgradeTaskDetail.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return null;
    }

    @Override
    public UpgradeTaskDetail getUpgradeTaskDesc(String serial, Long taskid) {
        try {
            return db1.table("upgrade_task_detail")
                    .whereEq("serial", serial)
                    .andEq("task_id", taskid)
                    .selectItem("*", UpgradeTaskDetail.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return null;
    }


    @Override
    public UpgradingDevice upgradingDevice() {
        try {
            List<Upgrading> l = sqlAnnotation.upgradingDevice();
            UpgradingDevice u = new UpgradingDevice();
            if (l != null && l.size() > 0) {
                for (Upgrading u1 : l) {
                    if ("switch".equalsIgnoreCase(u1.getDeviceType())) {

                        u.setSwitchNum(u.getSwitchNum() + u1.getNum().intValue());

                    } else if ("ap".equalsIgnoreCase(u1.getDeviceType())) {
                        u.setApNum(u.getApNum() + u1.getNum().intValue());
                    } else if ("smartSwitch".equalsIgnoreCase(u1.getDeviceType())) {
                        u.setSmartSwitchNum(u.getSmartSwitchNum() + u1.getNum().intValue());
                    } else if ("router".equalsIgnoreCase(u1.getDeviceType())) {
                        u.setRouterNum(u.getRouterNum() + u1.getNum().intValue());
                    } else {
                        u.setOtherNum(u.getOtherNum() + u1.getNum().intValue());
                    }
                }
            }
            return u;
        } catch (Exception e) {
            e.printStackTrace();
            return new UpgradingDevice();
        }
    }

    @Override
    public Msg checkCanbeReboot(String serial) {
        Msg msg = new Msg();
        UpgradingDevice upgradingDevice = upgradingDevice();
        if (upgradingDevice.hasUpgradingDevice()) {
            msg.setRespCode(ErrorCode.CAN_NOT_REBOOT_DURING_SOME_DEVIE_UPGRADING);
        }
        return msg;
    }


    public UpgradeTaskDetail getRunningTaskDesc(String serial) {
        // One open row (status below 8) for the serial. No ordering is given, so with several open
        // rows the database decides which one comes back.
        try {
            return db1.table("upgrade_task_detail")
                    .whereEq("serial", serial)
                    .andLt("status", 8).selectItem("*", UpgradeTaskDetail.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return null;
    }


    public long getRunningMeshTaskDescCount(String rootserial, Long taskId) {
        // Counts the task's rows that name this serial as mesh root and are below status 8.
        // Returns 0 on an SQL error, which lets startTask queue the root instead of parking it.
        try {
            return db1.table("upgrade_task_detail")
                    .whereEq("mesh_root", rootserial)
                    .andEq("task_id", taskId)
                    .andLt("status", 8).selectCount();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return 0;
    }

    @Override
    public List<UpgradeTask> getRunningUpgradeTask() {
        List<UpgradeTask> upgradeTasks = null;
        try {
            upgradeTasks = db1.table("upgrade_task").whereLt("status", 4).selectList("*", UpgradeTask.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return upgradeTasks;
    }

    @Override
    public List<UpgradeTaskDetail> getRunningApUpgradeTaskDetail() {
        List<UpgradeTaskDetail> upgradeTasks = null;
        try {
            upgradeTasks = db1.table("upgrade_task_detail").whereEq("status", 4)

                    .selectList("*", UpgradeTaskDetail.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return upgradeTasks;
    }


    @Override
    public List<UpgradeTaskDetail> getRunningUpgradeTaskDetails() {
        try {
            return db1.table("upgrade_task_detail").whereLt("status", 2).selectList("*", UpgradeTaskDetail.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return null;
    }

    @Override
    public Long getRunningMeshUpgradeCount(String sn, Long taskId) {
        try {
            return db1.table("upgrade_task_detail").whereLt("status", 4)
                    .andEq("mesh_mode", 2)
                    .andEq("mesh_root", sn)
                    .andEq("task_id", taskId)
                    .selectCount();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return 0L;
    }

    @Override
    public List<UpgradeTaskDetailDTO> getWaitRebootUpgradeTaskDetails() {

        List<UpgradeTaskDetailDTO> dtos = new ArrayList<>();
        try {
            List<UpgradeTaskDetail> upgradeTaskDetails = db1.table("upgrade_task_detail").whereEq("status", 2).selectList("*", UpgradeTaskDetail.class);
            if (upgradeTaskDetails != null && upgradeTaskDetails.size() > 0) {
                upgradeTaskDetails.forEach(d -> {
                    Device device = deviceService.getDeviceBySn(d.getSerial());
                    dtos.add(new UpgradeTaskDetailDTO(d, device));
                });
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return dtos;

    }


    @Override
    public List<UpgradeTask> getUploadingUpgradeTask() {
        List<UpgradeTask> upgradeTasks = null;
        try {
            upgradeTasks = db1.table("upgrade_task").whereEq("status", 1).selectList("*", UpgradeTask.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return upgradeTasks;
    }

    @Override
    public void setUpgradeTaskTimeout() {
        //20 分钟
        long timeout = System.currentTimeMillis() - 1200000;
        try {

            // Example: a row stamped at time T is caught once now exceeds T + 1,200,000 ms,
            // because update_time must be below now minus 1,200,000. Rows with update_time 0 are
            // never caught.
            List<UpgradeTaskDetail> uploadetimeout = db1.table("upgrade_task_detail")
                    .whereIn("status", Arrays.asList(0, 1))
                    .andNeq("update_time", 0)
                    .andLt("update_time", timeout).selectList("*", UpgradeTaskDetail.class);
            // update adds up the affected rows of all three statements; the three groups cannot
            // overlap because their status filters differ.
            int update = db1.table("upgrade_task_detail")
                    .set("status", 9)
                    .set("res", "upload timeout").
                            whereIn("status", Arrays.asList(0, 1))
                    .andNeq("update_time", 0)
                    .andLt("update_time", timeout).update();

            List<UpgradeTaskDetail> reloadtimeout = db1.table("upgrade_task_detail")
                    .whereIn("status", Arrays.asList(3))
                    .andNeq("update_time", 0)
                    .andLt("update_time", timeout).selectList("*", UpgradeTaskDetail.class);
            update += db1.table("upgrade_task_detail")
                    .set("status", 9)
                    .set("res", "reload timeout")
                    .whereIn("status", Arrays.asList(3))
                    .andNeq("update_time", 0)
                    .andLt("update_time", timeout).update();
            List<UpgradeTaskDetail> meshimeout = db1.table("upgrade_task_detail")
                    .whereIn("status", Arrays.asList(4))
                    .andNeq("update_time", 0)
                    .andLt("update_time", timeout).selectList("*", UpgradeTaskDetail.class);
            update += db1.table("upgrade_task_detail")
                    .set("status", 9)
                    .set("res", "mesh timeout")
                    .whereIn("status", Arrays.asList(4))
                    .andNeq("update_time", 0)
                    .andLt("update_time", timeout).update();
            if (update > 0) {
                LOG.info("upgrade timeout :{} devices", update);
            }

            // These rows do not go through updateTaskDetail, so no failure message is sent for
            // them, and their flags are reset here instead. If one loop throws, the remaining
            // resets are skipped and the error is only logged.
            try {
                if (uploadetimeout != null && uploadetimeout.size() > 0) {
                    for (UpgradeTaskDetail upgradeTaskDetail : uploadetimeout) {
                        discoveryService.changeUpgradeStatus(upgradeTaskDetail.getSerial(), 0);
                    }
                }
                if (reloadtimeout != null && reloadtimeout.size() > 0) {
                    for (UpgradeTaskDetail upgradeTaskDetail : reloadtimeout) {
                        discoveryService.changeUpgradeStatus(upgradeTaskDetail.getSerial(), 0);
                    }
                }
                if (meshimeout != null && meshimeout.size() > 0) {
                    for (UpgradeTaskDetail upgradeTaskDetail : meshimeout) {
                        discoveryService.changeUpgradeStatus(upgradeTaskDetail.getSerial(), 0);
                    }
                }
            } catch (Exception e) {
                LOG.error("sign timeout task upgrade status error", e);
            }

        } catch (SQLException throwables) {
            throwables.printStackTrace();
            LOG.error("setUpgradeTaskTimeout  error", throwables);
        }
    }

    @Override
    public void updateTaskDetail(UpgradeTaskDetail d) {
        try {
            db1.table("upgrade_task_detail").setEntity(d).whereEq("id", d.getId())
                    .andLt("status", 8).update();

            if (d.getStatus() == 9) {
                UpgradeTask t = getUpgradeTask(d.getTaskId());
                if (t.getTaskType() == 2) {
                    try {
                        Device device = deviceService.getDeviceBySn(d.getSerial());
                        messageService.sendUpgradeFailMessage(StringUtil.isEmpty(device.getSystemName()) ? d.getSerial() : device.getSystemName());
                    } catch (Exception e) {
                        LOG.error("sendUpgradeFailMessage error :", e);
                    }
                }
            }
            if (d.getStatus() >= 8) {
                //升级结束后 将ping中的升级状态更新为0
                discoveryService.changeUpgradeStatus(d.getSerial(), 0);
            }
            LOG.info("updateTaskDetail :{}", d);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    @Override
    public void updateTask(UpgradeTask t) {
        try {
            db1.table("upgrade_task").setEntity(t).whereEq("id", t.getId())
                    .andLt("status", 8).update();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }


    @Override
    public void checkUpgrade(DiscoveryDevices switchDesc) {
        UpgradeTaskDetail upgradeTaskDesc = getRunningTaskDesc(switchDesc.getSerial());

        //降级任务结束后 ap触发升级。
        if (switchDesc.getSerial() != null && (switchDesc.getDeviceType() != null && switchDesc.getSwitchModel().startsWith("WBE")) && upgradeTaskDesc != null && upgradeTaskDesc.getIsDowngradeTriggered()) {

            // A second packet arriving while the first is still inside reLogin finds the serial
            // present and returns at once.
            if (!SSDP_PACKETS_TO_RELOGIN_CACHE.addIfAbsent(switchDesc.getSerial())) {
                LOG.info("Packets received after downgrade of AP: {}, ignoring as relogin already running", switchDesc.getSerial());
                return;
            }

            LOG.info("Packets received after downgrade of AP: {}, upgradeTaskDesc: {}", ONode.stringify(switchDesc), ONode.stringify(upgradeTaskDesc));

            // Auto-relogin logic
            deviceService.reLogin(switchDesc.getSerial(), "admin", "password", true);
            // Clearing the flag means later packets skip this branch. The write goes through the
            // status guard, so a row that reached 8 in the meantime keeps its stored flag.
            upgradeTaskDesc.setIsDowngradeTriggered(false);
            updateTaskDetail(upgradeTaskDesc);
            // The serial is removed only after the write, so no second relogin can start in
            // between.
            SSDP_PACKETS_TO_RELOGIN_CACHE.remove(switchDesc.getSerial());

            return;

        }

        // Only rows at status 3 whose update time is more than 60,000 ms old are judged; newer
        // rows wait for a later report.
        if (upgradeTaskDesc != null && !StringUtil.isEmpty(upgradeTaskDesc.getSerial())
                && upgradeTaskDesc.getStatus() == 3
                && (System.currentTimeMillis() - upgradeTaskDesc.getUpdateTime()) > 60000) {
            // GS, MS, PR460X and WBE models are judged on firmware plus package version; other
            // models on firmware plus avui version.
            if (switchDesc.getSwitchModel().startsWith("GS") || switchDesc.getSwitchModel().startsWith("MS") || switchDesc.getSwitchModel().startsWith("PR460X") || switchDesc.getSwitchModel().startsWith("WBE")) {
                //check the package version
                // device left its origin version or reached the target one
                if (!switchDesc.getFwVersion().equalsIgnoreCase(upgradeTaskDesc.getOriginVersion())
                        || !switchDesc.getPackageVersion().equalsIgnoreCase(upgradeTaskDesc.getOriginPackageVersion())
                        || switchDesc.getFwVersion().equalsIgnoreCase(upgradeTaskDesc.getNewVersion())
                        && switchDesc.getPackageVersion().equalsIgnoreCase(upgradeTaskDesc.getNewPackageVersion())) {
                    // && binds before ||, so the row closes when either version differs from the
                    // origin, or when both equal the target. Example: origin 1.0/A and target
                    // 2.0/B; a report of 1.0/A keeps the row waiting, and 2.0/A closes it. Status
                    // 10 goes through updateTaskDetail, which also lowers the discovery flag.
                    upgradeTaskDesc.setStatus(10);
                    updateTaskDetail(upgradeTaskDesc);
                    discoveryService.changeUpgradeStatus(switchDesc.getSerial(), 0);
                }
            } else {
                // device left its origin version or reached the target one
                if (!switchDesc.getFwVersion().equalsIgnoreCase(upgradeTaskDesc.getOriginVersion())
                        || !switchDesc.getAvuiVersion().equalsIgnoreCase(upgradeTaskDesc.getOriginAvuiVersion())
                        || switchDesc.getFwVersion().equalsIgnoreCase(upgradeTaskDesc.getNewVersion())
                        && switchDesc.getAvuiVersion().equalsIgnoreCase(upgradeTaskDesc.getNewAvuiVersion())) {
                    upgradeTaskDesc.setStatus(10);
                    updateTaskDetail(upgradeTaskDesc);
                    discoveryService.changeUpgradeStatus(switchDesc.getSerial(), 0);
                }
            }
        }
    }

    @Override
    public void cleanDirtyData() {
        try {
            db1.table("upgrade_task").set("status", 8).set("desc", "reboot engage").
                    whereLt("status", 0).update();

            //升级任务清理：升级任务中 除：成功或失败外  都复位。
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        try {
            db1.table("upgrade_task_detail").set("status", 8).set("res", "reboot engage").
                    whereLt("status", 2).update();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    @Override
    public List<UpgradeTaskDetail> getRunningTaskDetails(List<String> sns) {
        try {
            List<UpgradeTaskDetail> taskDetails = db1.table("upgrade_task_detail").whereIn("serial", sns).andLt("status", 8).selectList("*", UpgradeTaskDetail.class);
            return taskDetails;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return null;
    }

    @Override
    public void delayReboot(String[] serials) {

        try {
            int delay = 30;
            // The delay is 1 for a single serial and 30 otherwise. The count is of serials passed
            // in, not of rows found: two serials where only one has a status-2 row still give 30.
            if (serials.length == 1) {
                delay = 1;
            }
            List<UpgradeTaskDetail> b = db1.table("upgrade_task_detail").whereEq("status", 2).andIn("serial", Arrays.asList(serials)).selectList("*", UpgradeTaskDetail.class);
            for (UpgradeTaskDetail d : b) {
                switchInterface.delayreboot(d.getIp(), d.getUser(), d.getPsd(), delay);
                d.setStatus(3);
                d.setUpdateTime(System.currentTimeMillis());
                updateTaskDetail(d);
                LOG.info("delayReboot image upgrade reload : {} ", ONode.stringify(d));
            }

        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }

    }

    @Override
    public void delayRebootAll() {
        try {
            List<UpgradeTaskDetail> taskDetails = db1.table("upgrade_task_detail").whereEq("status", 2).selectList("*", UpgradeTaskDetail.class);
            List<String> collect = taskDetails.stream().map(d -> {
                return d.getSerial();
            }).collect(Collectors.toList());
            // Given an empty array, toArray allocates a new one of the right length.
            String[] all = new String[0];
            delayReboot(collect.toArray(all));

        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    @Override
    public void cancel(long taskId) {
        UpgradeTask upgradeTask = getUpgradeTask(taskId);
        if (upgradeTask.getStatus() < 8) {
            upgradeTask.setStatus(8);
        }
        updateTask(upgradeTask);
        List<UpgradeTaskDetail> upgradeTaskDescs = getUpgradeTaskDescs(taskId);
        upgradeTaskDescs.forEach(d -> {
            if (d.getStatus() < 8) {
                d.setStatus(8);
            }
            updateTaskDetail(d);
        });
    }


    @Override
    public void updateGroup(UpgradeGroup group) {
        try {
            db1.table("upgrade_group").setEntity(group).whereEq("id", group.getId()).update();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    @Override
    public UpgradeGroup getgroup(Long siteId, String product) {
        try {
            UpgradeGroup group = db1.table("upgrade_group").whereEq("site_id", siteId).andEq("product", product).selectItem("*", UpgradeGroup.class);
            return group;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return null;
    }

    @Override
    public List<UpgradeGroupDTO> grouplist(Long siteId) {
        try {
            List<String> supported_products = new ArrayList<>(Arrays.asList(new String[]{"M4250L", "M4250H", "M4300",
                    "M4350", "M4500", "WBE758", "WBE718", "PR460X"}));
            List<UpgradeGroupDTO> groups = db1.table("upgrade_group")
                    .whereEq("site_id", siteId)
                    .andIn("product", supported_products)

                    .selectList("*", UpgradeGroupDTO.class);
            List<UpgradeGroupDTO> filteredgroups = new ArrayList<>();
            groups.forEach(g -> {
                if (deviceService.checkHasThisModel(g.getProduct())) {
                    filteredgroups.add(g);
                    UpgradeDesc upgradeDesc = UpgradeCheck.getUpgradeDescByProduct(g.getProduct());
                    // A product with no descriptor makes getVersion throw, which is caught and
                    // shown as N/A; the manual versions below work the same way.
                    try {
                        g.setOnlineVersion(upgradeDesc.getVersion());
                        g.setOnlineAvuiVersion(upgradeDesc.getAvuiVersion());
                    } catch (Exception e) {
                        g.setOnlineVersion("N/A");
                        g.setOnlineAvuiVersion("N/A");
                    }
                    UpgradeDesc mupgradeDesc = UpgradeCheck.getManualUpgradeDescByProduct(g.getProduct());
                    try {
                        g.setManualVersion(mupgradeDesc.getVersion());
                        g.setManualAvuiVersion(mupgradeDesc.getAvuiVersion());
                    } catch (Exception e) {
                        g.setManualVersion("N/A");
                        g.setManualAvuiVersion("N/A");
                    }
                    UpgradeTask upgradeTask = getUpgradeTaskByProductAndSite(g.getProduct(), siteId);
                    // Status 0 when the product has no task in this site, 1 while its latest task
                    // is below 8, and otherwise the task's own status.
                    if (upgradeTask == null) {
                        //no bound task
                        g.setGroupStatus(0);
                    } else {
                        g.setTaskId(upgradeTask.getId());
                        g.setTask(upgradeTask);
                        if (upgradeTask.getStatus() < 8) {
                            //upgrading
                            g.setGroupStatus(1);
                        } else {
                            //other status
                            g.setGroupStatus(upgradeTask.getStatus());
                        }
                    }
                    // A positive schedule overrides that status: 12 once the time has passed, 11
                    // while it lies ahead. Example: a schedule one second in the past gives 12
                    // even when no task exists.
                    if (g.getSchedule() != null && g.getSchedule() > 0) {
                        if (g.getSchedule() < System.currentTimeMillis()) {
                            //task has run or running
                            g.setGroupStatus(12);
                        } else {
                            g.setGroupStatus(11);
                        }
                    }
                }
            });
            return filteredgroups;


        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return null;
    }

    private UpgradeTask getUpgradeTaskByProductAndSite(String product, Long siteid) {
        // Latest task by create time for a model in a site; the code treats an entity with a null
        // id as no row found.
        try {
            UpgradeTask task = db1.table("upgrade_task").whereEq("model", product).andEq("site_id", siteid).orderByDesc("create_time").limit(1).selectItem("*", UpgradeTask.class);
            if (task.getId() == null) {
                task = null;
            }
            return task;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return null;
    }

    private UpgradeGroup getUpgradeGroupByProductAndSite(String product, Long siteid) {
        try {
            UpgradeGroup task = db1.table("upgrade_group").whereEq("model", product).andEq("site_id", siteid).orderByDesc("create_time").limit(1).selectItem("*", UpgradeGroup.class);
            if (task.getId() == null) {
                task = null;
            }
            return task;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return null;
    }

    private UpgradeGroup getUpgradeGroupById(Long d) {
        // Group by id, with the same null-id check standing for no row.
        try {
            UpgradeGroup task = db1.table("upgrade_group").whereEq("id", d).selectItem("*", UpgradeGroup.class);
            if (task.getId() == null) {
                task = null;
            }
            return task;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return null;
    }

    @Override
    public void initGroupList(Long siteId) {
        List<String> productList = UpgradeCheck.getProductList();
        productList.forEach(p -> {
            Object b = null;
            try {
                b = db1.table("upgrade_group").whereEq("product", p).andEq("site_id", siteId).selectValue("product");
                if (b == null) {
                    UpgradeGroup g = new UpgradeGroup();
                    g.setActive(1);
                    g.setProduct(p);
                    g.setSchedule(null);
                    g.setScheduleFirmware(0);
                    g.setTaskId(0l);
                    g.setSiteId(siteId);

                    db1.table("upgrade_group").setEntity(g).insert();
                } else {
                    // upper-case product names stored in lower case
                    if (String.valueOf(b).startsWith("m")) {
                        db1.table("upgrade_group").set("product", String.valueOf(b).toUpperCase()).whereEq("product", String.valueOf(b)).update();
                    }
                }
            } catch (Exception e) {
                // A failure for one product is logged, and the loop goes on with the next.
                LOG.error("initGroupList error", e);
            }
        });
    }


    @Override
    public void active(long id, int active) {
        UpgradeGroup g = getUpgradeGroupById(id);
        if (g != null && g.getId() != null && active != g.getActive()) {

            if (active == 0) {
                try {
                    UpgradeTask upgradeTaskByProductAndSite = getUpgradeTaskByProductAndSite(g.getProduct(), g.getSiteId());
                    cancel(upgradeTaskByProductAndSite.getId());
                } catch (Exception e) {

                }
            } else if (active == 1) {
                try {
                    UpgradeGroup upgradeGroup = db1.table("upgrade_group").whereEq("id", id).selectItem("*", UpgradeGroup.class);
                    db1.table("upgrade_task").whereEq("model", upgradeGroup.getProduct()).andEq("site_id", upgradeGroup.getSiteId()).delete();
                } catch (SQLException throwables) {
                    throwables.printStackTrace();
                }
            }
            g.setActive(active);
            try {
                db1.table("upgrade_group").setEntity(g).whereEq("id", g.getId()).update();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
        }
    }

    @Override
    public void schedule(long id, int fwtype, long schedule) throws FlowException {
        UpgradeGroup g = getUpgradeGroupById(id);

        String model = g.getProduct().toUpperCase();
        boolean b = deviceService.checkHasThisModel(model);
        if (!b) {
            throw new FlowException(ErrorCode.NO_DEVICE);
        }
        if (fwtype == 1 && "M4500".equalsIgnoreCase(model)) {
            // old M4500 units are refused for this firmware type
            List<Device> devicesBySite = siteService.getDevicesBySite(g.getSiteId(), model);
            for (Device d : devicesBySite) {

                if (UpgradeCheck.checkM4500Old(d)) {

                    throw new FlowException(ErrorCode.DENY_M4500_OLD);
                }
            }
        }
        if (g != null && g.getId() != null) {
            if (schedule == 0 || fwtype == 0) {
                g.setScheduleFirmware(0);
                g.setSchedule(0L);

            } else {
                g.setScheduleFirmware(fwtype);
                g.setSchedule(schedule);
            }
            try {
                db1.table("upgrade_group").setEntity(g).whereEq("id", g.getId()).update();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }

        }
    }


    @Override
    public boolean checkRunningTask(List<String> serials) {
        try {
            boolean b = db1.table("upgrade_task_detail").whereLt("status", 3).andIn("serial", serials).selectExists();
            return b;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return false;
    }

    @Override
    public UpgradeTaskDetail getUpgradeTaskDetail(TmpDevice tmpdevice) {
        UpgradeTaskDetail b = null;
        try {
            b = db1.table("upgrade_task_detail").whereEq("serial", tmpdevice.getSn()).andEq("task_id", tmpdevice.getTaskId()).selectItem("*", UpgradeTaskDetail.class);

        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return b;
    }

    @Override
    public Msg ap_downgrade(long taskId, String ip) {
        String message = "";
        Msg m = new Msg();
        // 声明UpgradeDetail
        UpgradeTaskDetail desc = new UpgradeTaskDetail();
        try {
            // 通过ip查询device
            Device d = db1.table("device").whereEq("ip_address", ip).selectItem("*", Device.class);
            LOG.info("downgrade image ap_downgrade {}", ONode.stringify(d));
            // 查询设备的未完成任务
            desc = db1.table("upgrade_task_detail").whereEq("serial", d.getSerial()).andLt("status", 4).selectItem("*", UpgradeTaskDetail.class);
            LOG.info("upgradeTaskDetails {}", ONode.stringify(desc));


            // The address is built from the IP argument alone, with a fixed port and path on the
            // device.
            URL url = new URL("https://" + ip + ":4443/api/v2/localUpgrade");
            HttpURLConnection conn = null;
            try {
                // for an https URL this is an HttpsURLConnection
                URLConnection rulConnection = url.openConnection();
                conn = (HttpURLConnection) rulConnection;
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                // 根据sessionId和token拼接connection中的其他参数
                conn.setRequestProperty("Cookie", "lhttpdsid=" + d.getSessionID());
                conn.setRequestProperty("Security", d.getToken());
                conn.setRequestProperty("check", "2");

                // Connecting gives up after 1,000 ms, while a read may wait 595,000 ms, just under
                // ten minutes, for the device to answer.
                conn.setConnectTimeout(1000);
                conn.setReadTimeout(595000);

                conn.connect();
                // Nothing is written; the stream is opened and flushed so the POST goes out with
                // an empty body.
                try (OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8")) {
                    writer.flush();
                }
                try (InputStream inputStream = conn.getInputStream()) {
                    byte[] data = new byte[2048];
                    StringBuffer sb = new StringBuffer();
                    int length;
                    // Reads the reply in chunks of up to 2,048 bytes and decodes each chunk as
                    // UTF-8. StreamUtil.filterCode then cleans the text before it is parsed as
                    // JSON.
                    while ((length = inputStream.read(data)) != -1) {
                        String s = new String(data, 0, length, Charset.forName("utf-8"));
                        sb.append(s);
                    }
                    message = StreamUtil.filterCode(sb.toString());
                    LOG.info("Ap downgrade {} res: {}", ip, message);
                    ONode load = ONode.load(message);
                    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
                    // A response code of 0, or no response code, counts as success: the row goes
                    // to status 3 at 100 percent.
                    if (load.get("response").get("respCode").equals(0) || load.get("response").get("respCode").equals(null)) {
                        desc.setRes("update finish");
                        desc.setRate(100);
                        desc.setStatus(3);
                        // Removing the serial before setting the flag lets the next discovery
                        // packet for this AP pass the addIfAbsent check in checkUpgrade and start
                        // the relogin.
                        SSDP_PACKETS_TO_RELOGIN_CACHE.remove(Objects.requireNonNullElse(d.getSerial(), ""));
                        desc.setIsDowngradeTriggered(true);
                        updateTaskDetail(desc);
                    } else {
                        // Error codes 3 and 4 store the code in res and write the failure 10
                        // seconds later on the one-thread scheduler. Calling shutdown right after
                        // scheduling still lets that delayed task run under the default
                        // ScheduledThreadPoolExecutor policy. Any other code fails the row at
                        // once.
                        if (load.get("fwUpgradeErrorCode").equals(3)) {
                            desc.setRes("3");
                            UpgradeTaskDetail finalDesc = desc;
                            scheduler.schedule(() -> {
                                finalDesc.setFail();
                                updateTaskDetail(finalDesc);
                            }, 10, TimeUnit.SECONDS);
                            scheduler.shutdown();
                        } else if (load.get("fwUpgradeErrorCode").equals(4)) {
                            desc.setRes("4");
                            UpgradeTaskDetail finalDesc1 = desc;
                            scheduler.schedule(() -> {
                                finalDesc1.setFail();
                                updateTaskDetail(finalDesc1);
                            }, 10, TimeUnit.SECONDS);
                            scheduler.shutdown();
                        } else {
                            desc.setFail();
                            updateTaskDetail(desc);

                        }
                    }
                }
            } catch (SocketTimeoutException | ConnectException e) {
                //timeout
                desc.setRes("update finish");
                // A read timeout or a refused connection is recorded the same way as success:
                // status 3 at 100 percent.
                desc.setRate(100);
                desc.setStatus(3);
                updateTaskDetail(desc);
            } catch (IOException e) {
                // Other I/O errors count as success only when the device answered with HTTP 500;
                // otherwise the row is left as it was.
                if (conn.getResponseCode() == 500) {
                    LOG.warn("Downgrade timeout or connection error for IP: {}", ip, e);
                    desc.setRes("update finish");
                    desc.setRate(100);
                    desc.setStatus(3);
                    updateTaskDetail(desc);
                }
            } finally {
                if (conn != null) {
                    conn.disconnect();
                }
            }
        } catch (Exception e) {
            LOG.error("Downgrade error:", e);
            // Any other failure sets the error code and writes desc as it stands, which may still
            // be the empty object built at the start.
            m.setRespCode(ErrorCode.UNKONOW_ERROR);
            updateTaskDetail(desc);
        }
        return m;

    }
}
