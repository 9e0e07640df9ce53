package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.DeviceDTO;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Mlag;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.UpgradeTaskDetail;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.SwitchUpgradeService;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.utils.CacheUtils;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.exceptions.FlowException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.annotation.Nullable;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DeviceServiceImpl implements DeviceService {
    DbContext db1 = Config.db1;

    /**
     * Serials of devices that have an onboarding or sync in progress. It is static and
     * copy-on-write because background threads started here can read it at the same time as
     * request threads. reLogin adds a serial after a successful login. Its finally block removes
     * the serial only when the response code is non-zero.
     */
    public static CopyOnWriteArraySet<String> DEVICES_IN_ONB_OR_SYNC_THREAD = new CopyOnWriteArraySet<>();

    @Inject
    SwitchInterface switchInterface;
    @Inject
    SiteService siteService;
    @Inject
    DeviceService deviceService;
    @Inject
    SwitchUpgradeService switchUpgradeService;

    private static Logger LOG = LoggerFactory.getLogger(DeviceServiceImpl.class);

    /**
     * Only the "admin" user is accepted. Switch and Smartswitch log in with the decrypted site
     * password, while other types use the caller's password. On success the device follows a
     * per-type path and is written back by serial. A FlowException becomes the returned Msg, and
     * an SQLException from the device lookup is reported as SWITH_OFF_LINE.
     */
    @Override
    public Msg reLogin(String serial, String userName, String password, @Nullable Boolean isDowngradeAutoRelogin) {
        // Null is treated as false so the unboxed use in the AP status check cannot throw.
        isDowngradeAutoRelogin = Objects.requireNonNullElse(isDowngradeAutoRelogin, false);
        LOG.info("DeviceServiceImpl reLogin {},{},{}, isDowngradeAutoRelogin: {}", serial, userName, "****", isDowngradeAutoRelogin);
        Msg m = new Msg();
        // The check is case-sensitive and runs before any database access. A null userName throws
        // here.
        if (!userName.equals("admin")) {
            m.setRespCode(ErrorCode.UNAUTHORIZED_USER);
            return m;
        }
        String model = "";
        try {
            Device device = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
            LOG.info("DeviceServiceImpl reLogin device details from db {}", ONode.stringify(device));
            if (device == null || StringUtil.isEmpty(device.getSerial())) {
                m.setRespCode(ErrorCode.DEVICE_NOT_EXISTS);
                return m;
            }
            model = device.getSwitchModel();
            try {
                Msg msg = null;
                String pass = null;
                Site site = siteService.findSiteById(device.getSiteId());
                LOG.debug("DeviceServiceImpl reLogin site details from db {}", ONode.stringify(site));
                if (site == null || site.getId() == 0l)
                    throw new FlowException(ErrorCode.SITE_STORE_ERROR);
                // The site stores its password encrypted. The decrypted value `pass` is used for
                // checkLogin and tryLogin, while syncPass receives the stored form together with
                // the caller's password.
                pass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
                if (device.getDeviceType().equalsIgnoreCase("Switch") || device.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                    // With an empty password, a failed syncPass is only logged and the login
                    // continues with the site password. With a password, the exception from
                    // syncPass ends the relogin.
                    if (StringUtil.isEmpty(password))
                        try {
                            syncPass(device, "admin", site.getSitePassword(), password);
                        } catch (Exception e) {
                            LOG.debug("DeviceServiceImpl reLogin FlowException Error", e);
                        }
                    else
                        syncPass(device, "admin", site.getSitePassword(), password);
                    msg = switchInterface.checkLogin(device.getIpAddress(), userName, pass);
                    LOG.info("checkLogin  session:msg {}", ONode.stringify(msg));
                } else {
                    msg = switchInterface.checkLogin(device.getIpAddress(), userName, password);
                }
                if (msg.getResp().getRespCode() == 0) {
                    Msg deviceStateResp = null;
                    switchInterface.validteAndSyncSiteGuestUser(ComponentManager.currentSiteId,serial);

                    // The comparison matches only "Switch", so Smartswitch, AP and Router serials
                    // are registered here. On a later failure the finally block removes them
                    // again.
                    if(!device.getDeviceType().equalsIgnoreCase("switch"))
                        DEVICES_IN_ONB_OR_SYNC_THREAD.add(device.getSerial());
                    if (device.getDeviceType().equalsIgnoreCase("AP")) {
                        device = setSessionIdAndSecurityToken(msg, device);
                        LOG.info("device after new sesion {}", ONode.stringify(device));
                        deviceStateResp = switchInterface.getDeviceState(device.getIpAddress(), device.getDeviceType());
                        // An AP is accepted only if the status query succeeds and its status is 0
                        // or 5. Status 2 is also accepted, but only when isDowngradeAutoRelogin is
                        // set. Any other case blocks onboarding.
                        if (deviceStateResp.getResp().getRespCode() != 0 ||
                                (!deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("0")
                                        && !deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5")
                                        && !(isDowngradeAutoRelogin && deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("2"))
                                )) {
                            throw new FlowException(ErrorCode.BLOCK_DEVICE_ONBOARD);
                        }
                        // A non-zero country result returns before any onboarding state is
                        // changed.
                        m = setupApCountry(site, device);
                        LOG.info("DeviceServiceImpl Country check response {}", ONode.stringify(m));
                        if (m.getResp().getRespCode() != 0) {
                            return m;
                        }
                        device.setOnboardedStatus(0);
                        setOnboardedState(device.getSerial(),false);
                        // Status 0 runs the full onboarding. Every other accepted status takes the
                        // factory-reset path instead.
                        if (deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("0")) {
                            Msg engageControlStatus = switchInterface.setEngageControlStatus(device, "yes");
                            if (engageControlStatus.getResp().getRespCode() != 0) {
                                throw new FlowException(engageControlStatus.getResp().getRespCode());
                            }
                            LOG.info("Disabled all insight functions");
                            Msg startNotificationApiResp = switchInterface.callOnboardNotificationAPI(device, "start");
                            if (startNotificationApiResp.getResp().getRespCode() != 0) {
                                // Status 6 is recorded before the failure is thrown, so the device
                                // state reflects the aborted onboarding.
                                signDeviceStatus(serial, 6);
                                throw new FlowException(ErrorCode.ONBOARD_AP_CONFIG_FAILED);
                            }

                            device = setToDayOne(device, password);
                            syncPass(device, "admin", site.getSitePassword(), password);
                            switchInterface.saveWifiSettingsDB(serial, device.getSiteId());
                            updateDeviceLastSyncTime(serial);
                            radiusConfig(device.getSiteId(), serial);
                            // The last sync time is stamped again after the radius configuration.
                            updateDeviceLastSyncTime(serial);
                        } else {
                            syncPass(device, "admin", site.getSitePassword(), password);
                            device.setStatus(1);
                            LOG.info("Calling tryLogin from relogin:");
                            switchInterface.tryLogin(device, "admin", pass);
                            device.setFailedLogin(0);
                            // Status 5 acts as the in-progress marker. A concurrent relogin that
                            // finds it already set does not start a second reset thread.
                            if (!checkStatusInProgress(serial, 5)) {
                                device.setStatus(5);
                                // The lambda needs an effectively final copy because `device` is
                                // reassigned above.
                                var finalDevice = device;
                                new Thread(() -> {
                                    triggerFactoryReset(finalDevice);
                                }).start();
                            } else {
                                LOG.error("Onboard in progress already");
                            }
                        }
                    } else if(device.getDeviceType().equalsIgnoreCase("Router")){
                        deviceStateResp = switchInterface.getDeviceState(device.getIpAddress(), device.getDeviceType());
                        if (deviceStateResp != null && deviceStateResp.getResp().getRespCode() == 0) {
                            // A router is accepted with status 0, 2 or 5. Code 940099 maps to
                            // DEVICE_TIMED_OUT. Other non-zero codes fall through and onboarding
                            // continues.
                            if (!(deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("0")
                                    || deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("2")
                                    || deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5")))
                                throw new FlowException(ErrorCode.BLOCK_ROUTER_ONBOARD);
                        } else if (deviceStateResp.getResp().getRespCode() == 940099) {
                            throw new FlowException(ErrorCode.DEVICE_TIMED_OUT);
                        }
                        device = setSessionIdAndSecurityToken(msg, device);
                        var engageControlStatus = switchInterface.setEngageControlStatus(device, "yes");
                        if (engageControlStatus == null || engageControlStatus.getResp().getRespCode() != 0) {
                            throw new FlowException(engageControlStatus.getResp().getRespCode());
                        }
                        LOG.info("Disabled all insight functions");
                        var routerStatus = switchInterface.getRouterDayZeroStatus(device);
                        // Day-one setup runs only when the router reports dayZeroStatus "1".
                        if (routerStatus != null && routerStatus.getResp().getRespCode() == 0 && routerStatus.get("dayZeroStatus").toString().equalsIgnoreCase("1")) {
                            device = setToDayOne(device, password);
                        }
                        syncPass(device, "admin", site.getSitePassword(), password);

                    }
                    // Status 1 is signed before the row update. If the update then touches no
                    // rows, the response carries SETUP_STORE_ERROR, but the login and sync steps
                    // below still run.
                    signDeviceStatus(serial, 1);//success
                    LOG.debug("checkLogin  session: {}", "****");
                    long iou = 0;

                    try {
                        // This persists the in-memory changes made above, such as session data,
                        // status and failedLogin.
                        iou = db1.table("device").setEntity(device).whereEq("serial", serial).update();
                        LOG.debug("DeviceServiceImpl reLogin iou details from db {}", ONode.stringify(iou));
                        if (iou == 0) {
                            m.setRespCode(ErrorCode.SETUP_STORE_ERROR);
                        }

                        // An AP in status 5 is skipped here because the factory-reset path has
                        // already called tryLogin.
                        if ((device.getDeviceType().equalsIgnoreCase("AP") && !deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5")) || device.getDeviceType().equalsIgnoreCase("Router")
                                || device.getDeviceType().equalsIgnoreCase("Switch") || device.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                            switchInterface.tryLogin(device, "admin", pass);
                        }
                        if (device.getDeviceType().equalsIgnoreCase("Switch") || device.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                            deviceService.syncProfile(model, serial,site.getId());
                        } else {
                            var finalDevice = device;

                            // The AP sync starts only for status 0, because 2 and 5 are excluded.
                            // Status 3 is signed before the thread starts so that a second caller
                            // sees it through checkStatusInProgress.
                            if (device != null && device.getDeviceType().equalsIgnoreCase("AP") && deviceStateResp != null && (   deviceStateResp.getResp().getRespCode() == 0 && !deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5") && !deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("2"))) {
                                if (!checkStatusInProgress(serial, 3)) {
                                    signDeviceStatus(serial, 3);
                                    new Thread(() -> {
                                        LOG.info("AP SYNC: During Relogin.");
                                        if (finalDevice.getDeviceType().equalsIgnoreCase("AP")) {
                                            syncAp(serial);
                                        }
                                    }).start();
                                } else {
                                    LOG.error("SyncAP in progress already");
                                }
                            } else if (device != null && finalDevice.getDeviceType().equalsIgnoreCase("Router")) {
                                updateDeviceLastSyncTime(serial);
                                		syncTime(serial,device.getSiteId(), false);
                            }
                        }
                        return m;
                    } catch (SQLException sq) {
                        LOG.debug("DeviceServiceImpl reLogin SQLException Error", sq);
                        m.setRespCode(ErrorCode.SETUP_STORE_ERROR);
                        return m;
                    }
                } else {
                    m.setResp(msg.getResp());
                    return m;
                }
            } catch (FlowException e) {
                LOG.debug("DeviceServiceImpl reLogin FlowException Error", e);
                m = e.getMsg();
                return m;
            }
        } catch (SQLException throwables) {
            LOG.debug("DeviceServiceImpl reLogin FlowException Error", throwables);
            m.setRespCode(ErrorCode.SWITH_OFF_LINE);
            return m;
        }
        finally {
            // This also runs for exceptions that are not caught here. A serial stays in the set
            // only when the final response code is 0.
            if(m.getResp().getRespCode() != 0)
                DEVICES_IN_ONB_OR_SYNC_THREAD.remove(serial);
        }
    }


    /**
     * This never returns null; a database error yields an empty list.
     */
    @Override
    public List<Mlag> getMlagList(Long siteId) {
        try {
            return db1.table("mlag").whereEq("site_id", siteId).selectList("*", Mlag.class);
        } catch (SQLException e) {
            LOG.error("handled error for mlag device fetch", e);
        }
        return new ArrayList<>();
    }

    /**
     * Pages are 1-based: the offset is (page - 1) * pageSize, so page 3 with pageSize 20 skips 40
     * rows. A null or 0 siteid falls back to ComponentManager.currentSiteId, and any other value
     * replaces it.
     */
    @Override
    public Msg list(Long siteid, int page, int pageSize) {
        Msg msg = new Msg();
        long total = 0;
        try {
            if (siteid == null || siteid == 0l) {
                siteid = ComponentManager.currentSiteId;
            } else {
                ComponentManager.currentSiteId = siteid;
            }
            // If any device in the site has index_val 0, every device in the site is renumbered
            // 1..n in serial order. For example, serials A, B and C become 1, 2 and 3. Existing
            // indexes are overwritten, which keeps the index_val paging order fully defined.
            long count = db1.table("device").whereEq("site_id", siteid).andEq("index_val", 0).selectCount();
            LOG.debug("DeviceService list api index_val count {}", count);
            if (count > 0) {
                List<Device> deviceIndexList = db1.table("device").whereEq("site_id", siteid).orderBy("serial").selectList("*", Device.class);
                LOG.debug("DeviceService list api deviceIndexList details {}", deviceIndexList);
                long newIndex = 0l;
                for (Device deviceIndex : deviceIndexList) {
                    newIndex = newIndex + 1;
                    db1.table("device").set("index_val", newIndex).whereEq("site_id", deviceIndex.getSiteId()).andEq("serial", deviceIndex.getSerial()).update();
                }
            }

            // The total counts every site device, including MLAG secondaries that are left out of
            // the rows. It can therefore exceed the number of rows across all pages.
            total = db1.table("device").whereEq("site_id", siteid).selectCount();
        LOG.debug("DeviceServiceImpl query device list total {}", total);
        List<Mlag> mlagList = db1.table("mlag").whereEq("site_id", siteid).selectList("*", Mlag.class);
        List<String> mlagSecList = mlagList.stream().map(Mlag::getSecondarySerial).collect(Collectors.toList());
        List<DeviceDTO> devicedtolist=null;
        // MLAG secondaries are excluded from the page and appear only inside their primary's
        // mlagInfo.
        if(mlagSecList!=null && !mlagSecList.isEmpty()){
            devicedtolist = db1.table("device").whereEq("site_id", siteid).andNin("serial",mlagSecList).orderBy("index_val").limit((page - 1) * pageSize, pageSize).selectList("*", DeviceDTO.class);
        }else{
            devicedtolist = db1.table("device").whereEq("site_id", siteid).orderBy("index_val").limit((page - 1) * pageSize, pageSize).selectList("*", DeviceDTO.class);
        }
        LOG.debug("DeviceServiceImpl query device list devicedtolist {}", ONode.stringify(devicedtolist));
        List<String> allDevices = new ArrayList<>();
        if (devicedtolist != null && devicedtolist.size() > 0) {
            devicedtolist.forEach(d -> {
				if("Switch".equalsIgnoreCase(d.getDeviceType())) {
					// Both branches compute the same value.
					d.setUpdateAvailable(UpgradeCheck.getUpgrade(d.getSwitchModel(), d.getFwVersion(),d.getPackageVersion(),d.getAvuiVersion(),false).getUpdateAvailable());
				}else {
					d.setUpdateAvailable(UpgradeCheck.getUpgrade(d.getSwitchModel(), d.getFwVersion(),d.getPackageVersion(),d.getAvuiVersion(),false).getUpdateAvailable());					
				}
			});
            allDevices = devicedtolist.stream().map(DeviceDTO::getSerial).collect(Collectors.toList());
            //Adding Secondary Device serial in Running Devices Task.
            allDevices.addAll(mlagSecList);
            try {
                devicedtolist.forEach((d) -> {
                    //Old devices having no device type.
                    if (d.getDeviceType() == null) {
                        Device ds = null;
                        try {
                            ds = db1.table("device").whereEq("serial", d.getSerial()).selectItem("*", Device.class);
                        } catch (SQLException throwables) {
                        }
                        if (d.getSwitchModel() != null && d.getSwitchModel().contains("WBE")) {
                            ds.setDeviceType("AP");
                        } else if (d.getSwitchModel().startsWith("GS") || d.getSwitchModel().startsWith("MS")) {
                            ds.setDeviceType("Smartswitch");
                        } else {
                            ds.setDeviceType("Switch");
                        }
                        try {
                            db1.table("device").setEntity(ds).whereEq("serial", ds.getSerial()).update();
                        } catch (SQLException throwables) {
                        }
                    }

                    // While a profile is being sent, sync status 3 overrides the stored value for
                    // switches.
                    if ("Switch".equalsIgnoreCase(d.getDeviceType()) && CacheUtils.isProfileSending(d.getSerial())) {
                        d.setSyncStatus(3);
                    }
                });
            } catch (Exception e) {
            }
        }

        // The serial list includes MLAG secondaries so that their running upgrades can be attached
        // in updateMlagData.
        List<UpgradeTaskDetail> taskDetails = switchUpgradeService.getRunningTaskDetails(allDevices);
        LOG.debug("DeviceServiceImpl taskDetails: {}", ONode.stringify(taskDetails));
        Map<String, UpgradeTaskDetail> collect = null;
            if (devicedtolist != null && devicedtolist.size() > 0 && taskDetails != null && taskDetails.size() > 0) {
                    // If a serial has several running tasks, the first one is kept.
                    collect = taskDetails.stream()
                            .collect(Collectors.toMap(UpgradeTaskDetail::getSerial, Function.identity(),(key1,key2) -> key1));
                    LOG.debug("DeviceServiceImpl collect: {}", ONode.stringify(collect));
                    for (DeviceDTO d : devicedtolist) {
                        d.setUpgrade(collect.get(d.getSerial()));
                        LOG.debug("DeviceServiceImpl d: {}", ONode.stringify(d));
                    }
            }

        // `collect` is null when there are no rows or no running tasks.
        devicedtolist = updateMlagData(siteid, mlagList, mlagSecList, devicedtolist, collect);
        LOG.debug("DeviceServiceImpl devicedtolist: {}", ONode.stringify(devicedtolist));
            Map data = new HashMap();
            data.put("rows", devicedtolist);
            data.put("total", total);
            data.put("pageIndex", page);
            data.put("pageSize", pageSize);
            msg.put("switches", data);
            LOG.debug("DeviceServiceImpl query device list msg {}", ONode.stringify(msg));
        } catch (SQLException throwables) {
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("query device list error", throwables);
        } catch (Exception e) {
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("query device list error", e);
        }
        return msg;
    }

    /**
     * Primaries are the dev1 and dev2 serials that are not recorded as secondaries. Each primary
     * on the page gets mlagInfo containing the type, the domain, peer link lists oriented to that
     * device, and the secondary device, which is null if its row is missing.
     */
    private List<DeviceDTO> updateMlagData(Long siteid, List<Mlag> mlagList, List<String> mlagSecList, List<DeviceDTO> devicedtolist, Map<String, UpgradeTaskDetail> collect) throws SQLException {
        // get list of mlag primary Serials
        List<String> mlagPrimaryList = mlagList.stream()
                .flatMap(mlag -> Stream.of(mlag.getDev1Serial(), mlag.getDev2Serial()))
                .filter(serial -> !mlagSecList.contains(serial))
                .collect(Collectors.toList());

        for (DeviceDTO device : devicedtolist) {
            // set mlag primary devices as true
            if (mlagPrimaryList.contains(device.getSerial())) {
                device.setMlag(true);
                Mlag mlagEntry = mlagList.stream().filter(mlag -> device.getSerial().equals(mlag.getDev1Serial()) || device.getSerial().equals(mlag.getDev2Serial())).findFirst().orElse(null);

                if (mlagEntry != null) {
                    HashMap<String, Object> mlagInfo = new HashMap<>();
                    String secDevSerial = "";
                    mlagInfo.put("mlagType", mlagEntry.getMlagType());
                    mlagInfo.put("domainId", mlagEntry.getDomainId());

                    // The stored lists are bracketed, so "[1,2,3]" becomes [1, 2, 3] once the
                    // first and last characters are stripped. An empty "[]" or an entry with a
                    // space throws NumberFormatException.
                    List<Integer> dev1PeerLinkList = Arrays.stream(mlagEntry.getDev1PeerLinkList().substring(1, mlagEntry.getDev1PeerLinkList().length() - 1).split(",")).map(Integer::parseInt).collect(Collectors.toList());
                    List<Integer> dev2PeerLinkList = Arrays.stream(mlagEntry.getDev2PeerLinkList().substring(1, mlagEntry.getDev2PeerLinkList().length() - 1).split(",")).map(Integer::parseInt).collect(Collectors.toList());

                    // Populate primaryMlagPeerLinkList and secondaryMlagPeerLinkList based on primary device serial
                    if (device.getSerial().equals(mlagEntry.getDev1Serial())) {
                        mlagInfo.put("primaryMlagPeerLinkList", dev1PeerLinkList);
                        mlagInfo.put("secondaryMlagPeerLinkList", dev2PeerLinkList);
                        secDevSerial = mlagEntry.getDev2Serial();
                                    } else {
                        mlagInfo.put("primaryMlagPeerLinkList", dev2PeerLinkList);
                        mlagInfo.put("secondaryMlagPeerLinkList", dev1PeerLinkList);
                        secDevSerial = mlagEntry.getDev1Serial();
                    }

                    DeviceDTO secDevice = null;
                    // Fetch the secondary device
                    secDevice = db1.table("device")
                            .whereEq("site_id", siteid)
                            .andEq("serial", secDevSerial)
                            .selectItem("*", DeviceDTO.class);
                    if (secDevice != null) {
                        if (secDevice.getDeviceType().equalsIgnoreCase("Switch")) {
                            secDevice.setUpdateAvailable(UpgradeCheck.getUpgrade(secDevice.getSwitchModel(), secDevice.getFwVersion(), secDevice.getPackageVersion(), secDevice.getAvuiVersion(), false).getUpdateAvailable());
                        } else {
                            secDevice.setUpdateAvailable(UpgradeCheck.getUpgrade(secDevice.getSwitchModel(), secDevice.getFwVersion(), secDevice.getPackageVersion(), secDevice.getPackageVersion(), false).getUpdateAvailable());
                        }
                        // An upgrade is attached only when a running task exists for the secondary
                        // serial.
                        if(collect !=null && !collect.isEmpty() && collect.keySet().contains(secDevSerial)){
                            secDevice.setUpgrade(collect.get(secDevSerial));
                        }
                    }

                    mlagInfo.put("secondaryDevice", secDevice);

                    // Set the mlagInfo in devicedto
                    device.setMlagInfo(mlagInfo);
                }
            }
        }
        return devicedtolist;
    }
}
