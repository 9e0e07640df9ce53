package com.torvilor.avcontroller.service.impl;
import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.neighbor.NeighborDiscovery;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.pojo.LanSelection;
import com.torvilor.avcontroller.pojo.RouterHistory;
import com.torvilor.avcontroller.pojo.SelectedLan;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.SiteUserTokens;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.WirelessService;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.LoginUtil;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.exceptions.FlowException;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArraySet;
import org.h2.util.StringUtils;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.noear.weed.DbTableQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DeviceServiceImpl implements DeviceService {

    DbContext db1 = Config.db1;
    /**
     * Serials that are currently being onboarded or synced. Shared across instances and threads,
     * so it uses a concurrent set. Here a serial is added just before the device row is stored.
     */
    public static CopyOnWriteArraySet<String> DEVICES_IN_ONB_OR_SYNC_THREAD = new CopyOnWriteArraySet<>();
    @Inject
    SwitchInterface switchInterface;
    @Inject
    SiteService siteService;
    @Inject
    NeighborDiscovery neighborDiscovery;
    @Inject
    WirelessService wirelessService;
    private static Logger LOG = LoggerFactory.getLogger(DeviceServiceImpl.class);

    /**
     * Onboards a discovered device into a site. The steps are: resolve the LAN, apply the router
     * checks, log in, set the password if needed, store the device row, run type-specific
     * provisioning, start background sync and write token rows. Failures come back as a response
     * code in the returned message, not as exceptions.
     */
    @Override
    public Msg setUp(final String serial, String userName, String password, Long siteId, boolean syncpass, Integer lanId) {
        LOG.info("setUp method serial: {}, userName: {}, password: {}, siteId: {}, syncpass: {}, lanId: {}", serial, userName, "****", siteId, syncpass, lanId);
        Msg m = new Msg();
        String model = "";
        Site site = siteService.findSiteById(siteId);
        // The site password is stored encrypted and is decoded with the key from
        // Constants.getVerionMd5().
        String sitePas = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
        DiscoveryDevices discoveryDevices = null;
        Msg deviceStateResp = new Msg();
        try {
            // The LAN id comes from the caller or, when null, from a pending lan_selection row for
            // this serial. That row is deleted, so it is used at most once. With no row the id is
            // -1. Example: lanId null and lan_selection holds serial with LAN 2, so nonNullLanId
            // is 2 and the row is gone.
            int nonNullLanId;
            if (lanId == null) {
                LanSelection lanSelectionForDevice = db1.table("lan_selection").whereEq("serial", serial).selectItem("*", LanSelection.class);
                if (lanSelectionForDevice != null && !StringUtils.isNullOrEmpty(lanSelectionForDevice.getSerial())) {
                    nonNullLanId = lanSelectionForDevice.getLanId();
                    int deletedCount = db1.table("lan_selection").whereEq("serial", serial).delete();
                    LOG.info("Deleted lanSelectionForDevice: {}, count : {}", lanSelectionForDevice, deletedCount);
                } else {
                    nonNullLanId = -1;
                }
            } else {
                nonNullLanId = lanId;
            }
            LOG.info("nonNullLanId is set as: {} for serial: {}", nonNullLanId, serial);
            discoveryDevices = db1.table("discovery").whereEq("serial", serial).selectItem("*", DiscoveryDevices.class);
            Device device = new Device();
            device.setOnboardedStatus(0);
            String swicthmodels = discoveryDevices.getSwitchModel();
            // An AP model of the form "X-Y" (exactly one hyphen) is stored as "X". "ABC-1" becomes
            // "ABC", while "A-B-C" or a model with no hyphen is kept whole. Other device types
            // always keep the full model.
            String[] deviceNameArrs = swicthmodels.split("-");
            if (discoveryDevices.getDeviceType().equalsIgnoreCase("AP") && deviceNameArrs.length == 2)
                device.setSwitchModel(deviceNameArrs[0]);
            else
                device.setSwitchModel(discoveryDevices.getSwitchModel());
            LOG.debug("DeviceServiceImpl setup discoveryDevices details from db {}", ONode.stringify(discoveryDevices));
            if (discoveryDevices != null && !StringUtil.isEmpty(discoveryDevices.getSerial())) {
                device.setSerial(discoveryDevices.getSerial());
                device.setIpAddress(discoveryDevices.getIpAddress());
                device.setDeviceType(discoveryDevices.getDeviceType());
                device.setSystemName(Objects.requireNonNullElse(discoveryDevices.getSystemName(), ""));
                if (discoveryDevices.getDeviceType().equalsIgnoreCase("AP") && deviceNameArrs.length == 2)
                    model = deviceNameArrs[0];
                else
                    model = discoveryDevices.getSwitchModel();
                LOG.debug("DeviceServiceImpl setup model details {}", model);
                LOG.info("DeviceServiceImpl setup deviceType details {}", discoveryDevices.getDeviceType());
                boolean needsyncpass;
                // The flag starts from the caller and is cleared only when the password was set
                // directly on the device.
                needsyncpass = syncpass;
                try {
                    List<Device> allDevices = switchInterface.getAllDevice();
                    List<RouterHistory> routerHistoryList = db1.table("router_history").whereEq("serial", serial).selectList("*", RouterHistory.class);
                    // Any engaged router already in this site blocks onboarding another router,
                    // including this same serial already engaged there.
                    boolean ifSiteHasRouter = allDevices.stream().filter(eachDevice -> eachDevice.getDeviceType().equalsIgnoreCase("router")).anyMatch(eachDevice -> eachDevice.getSiteId() == siteId.longValue());
                    // The serial and LAN pair counts as used if an engaged device with this serial
                    // sits on that LAN, or router_history holds this serial with that LAN id.
                    boolean ifRouterAndLanIdCombinationPresent = allDevices.stream().filter(eachDevice -> eachDevice.getSerial().equals(serial)).anyMatch(eachDevice -> eachDevice.getLanId() == nonNullLanId);
                    ifRouterAndLanIdCombinationPresent = ifRouterAndLanIdCombinationPresent || routerHistoryList.stream().anyMatch(routerHistory -> Objects.equals(routerHistory.getLanId(), nonNullLanId));
                    if (discoveryDevices.getDeviceType().equalsIgnoreCase("router") && ifSiteHasRouter) {
                        throw new FlowException(ErrorCode.ROUTER_ALREADY_IN_SITE);
                    }
                    if (discoveryDevices.getDeviceType().equalsIgnoreCase("router") && ifRouterAndLanIdCombinationPresent) {
                        throw new FlowException(ErrorCode.ROUTER_LAN_COMBINATION_PRESENT);
                    }
                    // The response code of this login drives the flow: 0 continues, 12002 leads to
                    // setting the password, and any other code is returned to the caller.
                    Msg msg = switchInterface.checkLogin(discoveryDevices.getIpAddress(), userName, password);
                    if (discoveryDevices.getDeviceType().equalsIgnoreCase("router")) {
                        // The discovery status of a router is reset before the link check and
                        // before the login result is looked at, so it stays changed when setup
                        // fails afterwards.
                        int updateCount = db1.table("discovery").whereEq("serial", serial).set("status", 0).update();
                        LOG.info("changed status of discovery router[{}] after onboard complete updateCount: {}", serial, updateCount);
                        if (msg.getResp().getRespCode() == 0) {
                            String sessionId = msg.get("session_id").toString();
                            String securityToken = msg.get("security_token").toString();
                            device.setSessionID(sessionId);
                            device.setToken(securityToken);
                            // Link status 1 means the LAN is up, -1 means the device could not be
                            // read, and any other value means the LAN is down. The session is
                            // logged out before either failure is thrown.
                            int linkStatusRouter = switchInterface.getRouterStatus(device, nonNullLanId);
                            if (linkStatusRouter != 1) {
                                if (linkStatusRouter == -1) {
                                    switchInterface.logoutSession(device);
                                    throw new FlowException(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
                                }
                                switchInterface.logoutSession(device);
                                throw new FlowException(ErrorCode.ROUTER_LAN_DOWN);
                            }
                            device.setLanId(nonNullLanId);
                        } else {
                            LOG.error("Login failed during, LAN check");
                            throw new FlowException(msg.getResp().getRespCode());
                        }
                    }
                    Optional<Device> optionalThisDeviceInEngage = allDevices.stream().filter(eachDevice -> eachDevice.getSerial().equals(serial)).findFirst();
                    LOG.info("This device in engage with sessionId {}", ONode.stringify(optionalThisDeviceInEngage.orElse(new Device())));
                    // When this serial is already engaged as a router, its current LAN is archived
                    // into router_history. This happens once per LAN id, so re-onboarding on the
                    // same LAN adds no second row.
                    if (optionalThisDeviceInEngage.isPresent() && optionalThisDeviceInEngage.get().getDeviceType().equalsIgnoreCase("router")) {
                        if (routerHistoryList.stream().anyMatch(thisRouter -> thisRouter.getLanId().intValue() == optionalThisDeviceInEngage.get().getLanId())) {
                            LOG.info("already added to router history {}", ONode.stringify(optionalThisDeviceInEngage.get()));
                        } else {
                            RouterHistory routerHistory = new RouterHistory();
                            routerHistory.setSiteId(optionalThisDeviceInEngage.get().getSiteId());
                            routerHistory.setSerial(optionalThisDeviceInEngage.get().getSerial());
                            routerHistory.setLanId(optionalThisDeviceInEngage.get().getLanId());
                            routerHistory.setSessionId(optionalThisDeviceInEngage.get().getSessionID());
                            routerHistory.setToken(optionalThisDeviceInEngage.get().getToken());
                            routerHistory.setOnboardedStatus(optionalThisDeviceInEngage.get().getOnboardedStatus());
                            long routerAddedInHistory = db1.table("router_history").setEntity(routerHistory).insert();
                            LOG.info("Router added to router history table: {}, routerAddedInHistory: {}", routerHistory, routerAddedInHistory);
                        }
                    }
                    String sitePass = "";
                    // On response code 12002 the admin password is set to the site password and
                    // login is retried with it. Each device type must first pass its own password
                    // format check.
                    if (msg.getResp().getRespCode() == 12002) {
                        Device d = new Device();
                        d.setIpAddress(discoveryDevices.getIpAddress());
                        sitePass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
                        if (discoveryDevices.getDeviceType().equalsIgnoreCase("AP")) {
                            boolean passCheck = LoginUtil.getPasswordFormatCheck(sitePass);
                            if (!passCheck) {
                                throw new FlowException(ErrorCode.AP_PASSWORD_NOT_FULFILLED_THE_REQUIREMENT);
                            }
                        }
                        if (discoveryDevices.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                            boolean passCheck = LoginUtil.getSsPasswordFormatCheck(sitePass);
                            if (!passCheck) {
                                throw new FlowException(ErrorCode.AP_PASSWORD_NOT_FULFILLED_THE_REQUIREMENT);
                            }
                        }
                        Msg modifyPwd = switchInterface.modifyPwd(d, "admin", sitePass, "");
                        // A Smartswitch that answers 10021 gets a second modifyPwd attempt with
                        // "password" as the old password.
                        if (modifyPwd.getResp().getRespCode() == 10021 && discoveryDevices.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                            switchInterface.modifyPwd(d, "admin", sitePass, "password");
                        }
                        // The device now already holds the site password, so the later password
                        // sync is skipped.
                        needsyncpass = false;
                        msg = switchInterface.checkLogin(discoveryDevices.getIpAddress(), userName, sitePass);
                    }
                    if (msg.getResp().getRespCode() == 0) {
                        if (discoveryDevices.getDeviceType().equalsIgnoreCase("AP") || discoveryDevices.getDeviceType().equalsIgnoreCase("Router")) {
                            Device ds = new Device();
                            ds.setSerial(discoveryDevices.getSerial());
                            ds.setDeviceType(discoveryDevices.getDeviceType());
                            ds.setIpAddress(discoveryDevices.getIpAddress());
                            ds = setSessionIdAndSecurityToken(msg, ds);
                            device = setSessionIdAndSecurityToken(msg, device);
                            // APs and routers need a site password that passes the format check.
                            // Their session is logged out before failing.
                            boolean passCheck = LoginUtil.getPasswordFormatCheck(sitePas);
                            if (!passCheck) {
                                switchInterface.logout(ds, false);
                                throw new FlowException(ErrorCode.AP_PASSWORD_NOT_FULFILLED_THE_REQUIREMENT);
                            }
                            if (discoveryDevices.getDeviceType().equalsIgnoreCase("AP")) {
                                Msg wirelessConfigured = wirelessService.isWirelessConfigured(site);
                                if (wirelessConfigured.getResp().getRespCode() != 0) {
                                    switchInterface.logout(ds, false);
                                    throw new FlowException(ErrorCode.WIRELESS_GSSID_NOT_CONFIGURED_FOR_SITE);
                                }
                            }
                            if (discoveryDevices.getDeviceType().equalsIgnoreCase("AP")) {
                                // A country setup failure returns immediately, before the device
                                // row is written and before the serial is added to the in-progress
                                // set.
                                m = setupApCountry(site, ds);
                                LOG.info("DeviceServiceImpl Country check response", ONode.stringify(m));
                                if (m.getResp().getRespCode() != 0) return m;
                            }
                            if (discoveryDevices.getDeviceType().equalsIgnoreCase("Router")) {
                                LOG.info("DeviceServiceImpl setup setting router {} as core switch", serial);
                                siteService.setCoreSwitch(siteId, serial);
                            }
                        }
                        LOG.info("checkLogin  session: {}", "****");
                        // The index is the count of devices already in the site plus one, counted
                        // before this insert. Three devices give index 4.
                        long devtotal = db1.table("device").whereEq("site_id", siteId).selectCount();
                        devtotal = devtotal + 1;
                        device.setFailedLogin(0);
                        device.setFwVersion(discoveryDevices.getFwVersion());
                        device.setAvuiVersion(discoveryDevices.getAvuiVersion());
                        device.setPackageVersion(discoveryDevices.getPackageVersion());
                        device.setMacAddress(discoveryDevices.getMacAddress());
                        device.setIpAddress(discoveryDevices.getIpAddress());
                        String swicthmodel = discoveryDevices.getSwitchModel();
                        String[] deviceNameArr = swicthmodel.split("-");
                        if (discoveryDevices.getDeviceType().equalsIgnoreCase("AP") && deviceNameArr.length == 2)
                            device.setSwitchModel(deviceNameArr[0]);
                        else
                            device.setSwitchModel(discoveryDevices.getSwitchModel());
                        device.setLastSyncProvisionUpdated(LocalDateTime.now());
                        // Only type "switch" is marked onboarded with status 1 right away. Every
                        // other type starts at status 5 while provisioning runs.
                        if (!StringUtils.isNullOrEmpty(device.getDeviceType()) & device.getDeviceType().equalsIgnoreCase("switch")) {
                            device.setOnboardedStatus(1);
                            device.setStatus(1);
                        } else {
                            device.setStatus(5);
                        }
                        device.setIndexVal(devtotal);
                        device.setSiteId(siteId);
                        device.setBaseMac(discoveryDevices.getBaseMac());
                        long iou = 0;
                        if (site != null && site.getId() != 0) {
                            // For switches, password sync happens before the row is stored. A
                            // Smartswitch must also pass the format check, or setup fails here.
                            if (needsyncpass && (discoveryDevices.getDeviceType().equalsIgnoreCase("Switch") || discoveryDevices.getDeviceType().equalsIgnoreCase("Smartswitch"))) {
                                boolean passCheck = LoginUtil.getSsPasswordFormatCheck(sitePas);
                                if (discoveryDevices.getDeviceType().equalsIgnoreCase("Smartswitch") && !passCheck)
                                    throw new FlowException(ErrorCode.AP_PASSWORD_NOT_FULFILLED_THE_REQUIREMENT);
                                syncPass(device, "admin", site.getSitePassword(), password);
                            }
                            try {
                                // Added before the device row is written so the serial is marked
                                // while provisioning runs. The finally block at the end removes it
                                // only on failure.
                                DEVICES_IN_ONB_OR_SYNC_THREAD.add(serial);
                                // A device not yet engaged is inserted; an engaged one is updated
                                // by serial. An update that touches no row is treated as a store
                                // error.
                                if (optionalThisDeviceInEngage.isEmpty()) {
                                    iou = db1.table("device").setEntity(device).insert();
                                    LOG.info("DeviceServiceImpl setUp iou details into db {}", ONode.stringify(iou));
                                } else {
                                    iou = (long) db1.table("device").setEntity(device).whereEq("serial", serial).update();
                                    LOG.info("DeviceServiceImpl setUp iou details update to db {}", ONode.stringify(iou));
                                    if (iou == 0) {
                                        throw new FlowException(ErrorCode.SETUP_STORE_ERROR);
                                    }
                                }
                                // Only AP models containing WBE718 or WBE758 go through the device
                                // state and day-one path. Other AP models store the row and skip
                                // it.
                                if (discoveryDevices.getDeviceType().equalsIgnoreCase("AP") && (discoveryDevices.getSwitchModel().contains("WBE718") || discoveryDevices.getSwitchModel().contains("WBE758"))) {
                                    deviceStateResp = switchInterface.getDeviceState(discoveryDevices.getIpAddress(), discoveryDevices.getDeviceType());
                                    updateDeviceLastSyncTime(serial);
                                    if (deviceStateResp.getResp().getRespCode() == 0) {
                                        if (deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5")) {
                                            // Device status 5 - trigger factory reset
                                            Device finalDevice = device;
                                            // The reset runs on a detached thread, so setUp
                                            // returns without waiting for it.
                                            new Thread(() -> triggerFactoryReset(finalDevice)).start();
                                        } else {
                                            Msg engageControlStatus = switchInterface.setEngageControlStatus(device, "yes");
                                            if (engageControlStatus.getResp().getRespCode() != 0)
                                                throw new FlowException(engageControlStatus.getResp().getRespCode());
                                            LOG.info("Disabled all insight functions");
                                            Msg startNotificationApiResp = switchInterface.callOnboardNotificationAPI(device, "start");
                                            if (startNotificationApiResp.getResp().getRespCode() != 0) {
                                                // A failed onboard notification marks the device
                                                // status 6 before setup fails.
                                                signDeviceStatus(serial, 6);
                                                throw new FlowException(ErrorCode.ONBOARD_AP_CONFIG_FAILED);
                                            }
                                            // If any device status other than 5 - go for setToDayOne()
                                            device = setToDayOne(device, password);
                                            // The password is synced and the session reopened with
                                            // the site password, so later calls use the new
                                            // credentials. The last sync time is refreshed after
                                            // each step.
                                            syncPass(device, "admin", site.getSitePassword(), password);
                                            switchInterface.logout(device, true);
                                            LOG.info("Calling tryLogin from setup:");
                                            switchInterface.tryLogin(device, "admin", sitePas);
                                            updateDeviceLastSyncTime(serial);
                                            switchInterface.saveWifiSettingsDB(serial, device.getSiteId());
                                            updateDeviceLastSyncTime(serial);
                                            radiusConfig(device.getSiteId(), serial);
                                            updateDeviceLastSyncTime(serial);
                                        }
                                    } else {
                                        // A failed getDeviceStatus call is handled as an API
                                        // timeout for this serial.
                                        handleApRouterApiRequestTimeout(serial, "/api/v2/getDeviceStatus");
                                    }

                                } else if (discoveryDevices.getDeviceType().equalsIgnoreCase("Router")) {
                                    device = setSessionIdAndSecurityToken(msg, device);
                                    Msg engageControlStatus = switchInterface.setEngageControlStatus(device, "yes");
                                    if (engageControlStatus.getResp().getRespCode() != 0)
                                        throw new FlowException(engageControlStatus.getResp().getRespCode());
                                    LOG.info("Disabled all insight functions");
                                    Msg routerStatus = switchInterface.getRouterDayZeroStatus(device);
                                    // The router is moved to day one only when it reports
                                    // dayZeroStatus "1". Password sync and re-login happen either
                                    // way.
                                    if (routerStatus.getResp().getRespCode() == 0 && routerStatus.get("dayZeroStatus").toString().equalsIgnoreCase("1")) {
                                        device = setToDayOne(device, password);
                                    }
                                    syncPass(device, "admin", site.getSitePassword(), password);
                                    switchInterface.logout(device, true);
                                    switchInterface.tryLogin(device, "admin", sitePas);
                                    updateDeviceLastSyncTime(serial);
                                }
                                /************ onboarding the switch ****************/
                                if (discoveryDevices.getDeviceType().equalsIgnoreCase("Switch") || discoveryDevices.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                                    String pass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
                                    switchInterface.tryLogin(device, "admin", pass);
                                    Device d2 = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
                                    LOG.info("DeviceServiceImpl setUp Device d2 details from db {}", ONode.stringify(d2));
                                    switchInterface.getDeviceStatus(d2);
                                    // A Smartswitch always gets auto trunk on and auto LAG set
                                    // with the fixed values 1 and 2, whatever the site holds.
                                    if (discoveryDevices.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                                        Msg engageControlStatus = switchInterface.setEngageControlStatus(d2, "yes");
                                        if (engageControlStatus.getResp().getRespCode() != 0)
                                            throw new FlowException(engageControlStatus.getResp().getRespCode());
                                        LOG.info("Disabled all insight functions");
                                        switchInterface.setAutoTrunk(serial, 1);
                                        switchInterface.setAutoLag(serial, device.getSwitchModel(), 1, 2);
                                    } else {
                                        // A site auto trunk of -1 makes the site adopt this
                                        // switch's trunk and LAG settings. Any other value is
                                        // pushed from the site to the switch.
                                        if (site.getAutoTrunk() == -1) {
                                            Msg msg1 = switchInterface.fetchAutoTrunk(serial);
                                            if (msg1.getResp().getRespCode() == 0) {
                                                boolean trunkmode = ONode.load(msg1).select("$.switchConfigAutoTrunk.autoMode").getBoolean();
                                                site.setAutoTrunk(trunkmode ? 1 : 0);
                                                // LAG settings are read only when the trunk read
                                                // succeeded. The site is saved even if the LAG read
                                                // fails.
                                                Msg msg21 = switchInterface.fetchAutoLag(serial);
                                                if (msg21.getResp().getRespCode() == 0) {
                                                    boolean autoMode = ONode.load(msg21).select("$.switchConfigAutoLag.autoMode").getBoolean();
                                                    int balanceMode = ONode.load(msg21).select("$.switchConfigAutoLag.balanceMode").getInt();
                                                    site.setAutoLagSwitch(autoMode ? 1 : 0);
                                                    site.setAutoLagMode(balanceMode);
                                                }
                                                siteService.edit(site, null);
                                            }
                                        } else {
                                            switchInterface.setAutoTrunk(serial, site.getAutoTrunk());
                                            switchInterface.setAutoLag(serial, device.getSwitchModel(), site.getAutoLagSwitch(), site.getAutoLagMode());
                                        }
                                    }
                                }
                                // A router's chosen LAN is recorded in selected_lan, and the
                                // router is set as the site's core switch again after
                                // provisioning.
                                if (discoveryDevices.getDeviceType().equalsIgnoreCase("Router")) {
                                    SelectedLan insertLanSelectionEntity = new SelectedLan();
                                    LOG.info("Setting lanId as {}, for the router device serial {} into the selected_lan table", nonNullLanId, serial);
                                    insertLanSelectionEntity.setLanId(nonNullLanId);
                                    insertLanSelectionEntity.setSerial(serial);
                                    insertLanSelectionEntity.setSiteId(siteId);
                                    db1.table("selected_lan").setEntity(insertLanSelectionEntity).insert();
                                    siteService.setCoreSwitch(siteId, serial);
                                }
                            } catch (Exception sq) {
                                LOG.error("DeviceServiceImpl setUp Error", sq);
                                long isProvisionFailed = db1.table("device").whereEq("serial", serial).andEq("device_type", "AP").set("status", 6).update();
                                LOG.info("updated device status for serial: {}, isProvisionFailed: {}", serial, isProvisionFailed);
                                m.setRespCode(ErrorCode.SETUP_STORE_ERROR);
                            }
                        } else {
                            throw new FlowException(ErrorCode.SITE_STORE_ERROR);
                        }
                    } else {
                        // For 940088 the device's full response is passed on, not just its code.
                        if (msg.getResp().getRespCode() == 940088) {
                            m.setRespCode(940088);
                            m.setResp(msg.getResp());
                        } else {
                            m.setRespCode(msg.getResp().getRespCode());
                        }
                    }
                } catch (FlowException e1) {
                    LOG.debug("DeviceServiceImpl setUp SQLException Error", e1);
                    m = e1.getMsg();
                } catch (SQLException e) {
                    LOG.error("handled sqlException", e);
                    m.setRespCode(ErrorCode.DB_EXCEPTION);
                }
            } else {
                m.setRespCode(ErrorCode.SWITH_OFF_LINE);
            }
        } catch (Exception e) {
            LOG.error("handled sqlException", e);
            m.setRespCode(ErrorCode.DB_EXCEPTION);
        }
        try {
            if (m.getResp().getRespCode() == 0) {
                if (discoveryDevices != null && (discoveryDevices.getDeviceType().equalsIgnoreCase("Switch") || discoveryDevices.getDeviceType().equalsIgnoreCase("Smartswitch"))) {
                    // Neighbor discovery and profile sync run on their own threads after a switch
                    // setup succeeds. Their failures are only logged and do not change the result.
                    new Thread(() -> {
                        try {
                            neighborDiscovery.findallNeighbor(siteId);
                        } catch (Exception e) {
                            LOG.debug("DeviceServiceImpl setUp Exception Error", e);
                        }
                    }).start();
                    String finalModel = model;
                    new Thread(() -> syncProfile(finalModel, serial, siteId)).start();
                } else {
                    DiscoveryDevices finalDiscoveryDevices = discoveryDevices;
                    if (discoveryDevices != null && discoveryDevices.getDeviceType().equalsIgnoreCase("AP") && !deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5") || discoveryDevices.getDeviceType().equalsIgnoreCase("Router")) {
                        // The sync status 3 is written before the thread starts, so a concurrent
                        // call sees the sync in progress and does not start a second one.
                        if (!checkStatusInProgress(serial, 3)) {
                            signDeviceStatus(serial, 3);
                            new Thread(() -> {
                                LOG.info("SYNC: During Setup.");
                                if (finalDiscoveryDevices.getDeviceType().equalsIgnoreCase("AP")) {
                                    syncAp(serial);
                                } else if (finalDiscoveryDevices.getDeviceType().equalsIgnoreCase("Router")) {
                                    syncRouter(serial, true);
                                }
                            }).start();
                        } else {
                            LOG.error("SyncAP in progress already");
                        }
                    }
                }
                // The row is read back after provisioning. Admin and guest token rows are written
                // only for types "switch" and "AP"; the guest row carries no session or token.
                Device finalDevice = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
                LOG.info("finalDevice: {}", finalDevice);
                if (finalDevice != null && (finalDevice.getDeviceType().equalsIgnoreCase("switch") || finalDevice.getDeviceType().equalsIgnoreCase("AP"))) {
                    SiteUserTokens adminUser = new SiteUserTokens();
                    adminUser.setSerial(serial);
                    adminUser.setUserName("admin");
                    adminUser.setSessionId(finalDevice.getSessionID());
                    adminUser.setToken(finalDevice.getToken());
                    adminUser.setSiteId(siteId);
                    db1.table("site_user_tokens").setEntity(adminUser).insert();
                    SiteUserTokens guestUser = new SiteUserTokens();
                    guestUser.setSerial(serial);
                    guestUser.setUserName("guest");
                    guestUser.setSiteId(siteId);
                    db1.table("site_user_tokens").setEntity(guestUser).insert();
                }
            }
        } catch (SQLException e) {
            LOG.error("handled sqlException", e);
            m.setRespCode(ErrorCode.DB_EXCEPTION);
        } finally {
            // The serial added to DEVICES_IN_ONB_OR_SYNC_THREAD is removed only when the result is
            // non-zero; after a successful setup it stays in the set.
            if (m.getResp().getRespCode() != 0) {
                DEVICES_IN_ONB_OR_SYNC_THREAD.remove(serial);
            }
        }
        return m;
    }
}
