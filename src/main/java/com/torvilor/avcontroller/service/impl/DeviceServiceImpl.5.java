package com.torvilor.avcontroller.service.impl;
import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.discovery.DiscoveryUtil;
import com.torvilor.avcontroller.discovery.ResponseListener;
import com.torvilor.avcontroller.discovery.boujour.SystemProgramAgent;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.TmpDevice;
import com.torvilor.avcontroller.dto.request.VlanRoutingConfigReqDTO;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DeviceIgmpQuerier;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.Stacking;
import com.torvilor.avcontroller.pojo.VlanRoutingConfig;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.DiscoveryService;
import com.torvilor.avcontroller.service.ProfileService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.telnet.InitPassUtil;
import com.torvilor.avcontroller.telnet.SwitchUpgradeUtil;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.exceptions.FlowException;
import com.torvilor.exceptions.ParamException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.noear.weed.DbTableQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Onboards switches and APs into a site and pushes site-wide settings (profiles, VLAN routing,
 * IGMP querier) to them. Upgrade and stacking checks go through the injected DeviceService rather
 * than this.
 */
@Component
public class DeviceServiceImpl implements DeviceService {

    DbContext db1 = Config.db1;

    @Inject
    SwitchInterface switchInterface;

    @Inject
    SiteService siteService;

    @Inject
    ProfileService profileService;

    @Inject
    DiscoveryService discoveryService;

    @Inject
    DeviceService deviceService;

    @Inject
    SwitchUpgradeUtil switchUpgradeUtil;

    @Inject
    ResponseListener responseListener;

    private static Logger LOG = LoggerFactory.getLogger(DeviceServiceImpl.class);

    /**
     * Returns a Msg whose response code is 0 on success. Failures are reported as codes and never
     * thrown; a FlowException raised inside is caught and its Msg returned. The device must
     * already be in the discovery table with a non-empty serial, otherwise the result is
     * SWITH_OFF_LINE.
     */
    @Override
    public Msg add(String ip, String userName, String password, Long siteId, boolean kickStartUpgrade) {

        Msg m = new Msg();
        String serial = "";
        String model = "";

        try {
            DiscoveryDevices discoveryDevices = ((DbTableQuery) db1.table("discovery").whereEq("ip_address", ip)).selectItem("*", DiscoveryDevices.class);
            LOG.debug("DeviceServiceImpl setup discoveryDevices details from db {}",
                    ONode.stringify(discoveryDevices));

            if (discoveryDevices != null && !StringUtil.isEmpty(discoveryDevices.getSerial())) {

                model = discoveryDevices.getSwitchModel();


                // Sites with profile 508 accept only models in POLY_SUPPORT_MODELS. The check runs
                // before any login, so a rejected device is never contacted.
                boolean b = profileService.hasProfile(siteId, 508L);

                if (b && !Constants.POLY_SUPPORT_MODELS.contains(model)) {
                    m.setRespCode(ErrorCode.POLY_AV_ONLY_SITE_CAN_ONBOARD_CSM4210PD_ONLY);
                    return m;
                }

                LOG.debug("DeviceServiceImpl setup model details {}",model);
                LOG.info("DeviceServiceImpl setup deviceType details {}",discoveryDevices.getDeviceType());


                boolean b1 = profileService.hasProfile(siteId, 508L);

                if (b1 && !Constants.POLY_SUPPORT_MODELS.contains(model)) {
                    m.setRespCode(ErrorCode.POLY_AV_ONLY_SITE_CAN_ONBOARD_CSM4210PD_ONLY);
                    return m;
                }

                try {
                    Msg msg = switchInterface.checkLogin(ip, userName, password);
                    String sitePass = "";
                    boolean needsyncpass = true;

                    // When checkLogin answers 12002, the site password is decoded and written to
                    // the device through modifyPwd, and login is retried with it. needsyncpass is
                    // then false, so the syncPass and tryLogin block after storing the device is
                    // skipped.
                    if (msg.getResp().getRespCode() == 12002) {
                        // the device is not same password with site. 
                        Device d = new Device();
                        d.setIpAddress(ip);
                        Site site = siteService.findSiteById(siteId);
                        // Site passwords are stored AES-encoded with the key from
                        // Constants.getVerionMd5() and must be decoded before being sent to a
                        // device.
                        sitePass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
                        LOG.debug("DeviceServiceImpl add sitePass details {}", "****");
                        switchInterface.modifyPwd(d, "admin", sitePass, "");
                        msg = switchInterface.checkLogin(ip, userName, sitePass);
                        LOG.debug("DeviceServiceImpl add msg details {}", ONode.stringify(msg));
                        needsyncpass = false;
                    }

                    if (msg.getResp().getRespCode() == 0) {
                        Device device = new Device();

                        // AP records are built from the discovery row. Other devices are queried
                        // directly, using the session token taken from the "user" map of the
                        // checkLogin reply.
                        if (discoveryDevices.getDeviceType().equalsIgnoreCase("AP")) {
                            long devtotal = db1.table("device").whereEq("site_id", siteId).selectCount();
                            devtotal += 1;
                            device.setFailedLogin(0);
                            device.setFwVersion(discoveryDevices.getFwVersion());
                            device.setAvuiVersion(discoveryDevices.getAvuiVersion());
                            device.setMacAddress(discoveryDevices.getMacAddress());
                            device.setIpAddress(discoveryDevices.getIpAddress());
                            device.setSwitchModel(discoveryDevices.getSwitchModel());
                            device.setStatus(1);
                            // indexVal is the site's device count plus one, so a site holding 3
                            // devices gives 4.
                            device.setIndexVal(devtotal);
                            device.setSiteId(siteId);
                            device.setSerial(discoveryDevices.getSerial());
                            device.setBaseMac(discoveryDevices.getBaseMac());
                            Device d = ((DbTableQuery) db1.table("device").whereEq("serial", serial)).selectItem("serial", Device.class);
                            LOG.debug("DeviceServiceImpl setUp Device d details from db {}", ONode.stringify(d));
                        } else {
                            String token = String.valueOf(((Map) msg.get("user")).get("session"));
                            LOG.info("checkLogin  session: {}", "****");
                            device = switchInterface.getDeviceInfo(ip, token);
                        }
                        LOG.debug("DeviceServiceImpl add device details {}", ONode.stringify(device));
                        if (StringUtil.isEmpty(device.getSerial())) {
                            m.setRespCode(910004);
                        } else {

                            {
                                // The description is read from port 4443 and stored through
                                // discoveryToDb before the device row is written. A model for
                                // which UpgradeCheck has no product stops here with NOT_SUPPORT,
                                // and nothing is stored.
                                String mac = SystemProgramAgent.getMacFromIp(ip);
                                DiscoveryDevices switchDesc = DiscoveryUtil.getSwitchDesc(ip, "https://{switchip}:4443/rootDesc.xml ".replace("{switchip}", ip), mac);
                                model = switchDesc.getSwitchModel();
                                String product = UpgradeCheck.getProduct(model);
                                if (StringUtil.isEmpty(product)) {
                                    LOG.info(" Not support this model {} , {} ,skip", switchDesc.getIpAddress(), model);
                                    m.setRespCode(ErrorCode.NOT_SUPPORT);
                                    return m;
                                }
                                responseListener.discoveryToDb(switchDesc, discoveryService, deviceService);

                            }

                            // A non-zero upgrade check is returned as it is, with serial and
                            // siteid added, and the device is not stored.
                            Msg needUpMsg = deviceService.checkNeedUpgrade(device.getSerial());
                            LOG.debug("DeviceServiceImpl add needUpMsg details {}", ONode.stringify(needUpMsg));

                            if (needUpMsg.getResp().getRespCode() != 0) {
                                needUpMsg.put("serial", device.getSerial());
                                needUpMsg.put("siteid", siteId);
                                return needUpMsg;
                            }

                            long devtotal = db1.table("device").whereEq("site_id", siteId).selectCount();
                            devtotal += 1;
                            // model is overwritten here with the model the device reported,
                            // replacing the one read from the description. This is the value later
                            // passed to setAutoLag and syncProfile.
                            model = device.getSwitchModel();
                            device.setIpAddress(ip);
                            device.setFailedLogin(0);
                            device.setIndexVal(devtotal);
                            device.setSiteId(siteId);
                            device.setStatus(1);
                            device.setSiteId(siteId);
                            serial = device.getSerial();
                            LOG.debug("DeviceServiceImpl add serial details {}", ONode.stringify(needUpMsg));
                            //是否为 stacking 
                            deviceService.checkIfInStacking(device.getSerial());

                            long iou = 0;
                            Site site = siteService.findSiteById(siteId);
                            // A site id of 0 is treated the same as a missing site.
                            if (site == null || site.getId() == 0) {
                                throw new FlowException(ErrorCode.SITE_STORE_ERROR);
                            }
                            Device d = ((DbTableQuery) db1.table("device").whereEq("serial", device.getSerial())).selectItem("*", Device.class);
                            LOG.debug("DeviceServiceImpl add device details from db {}", ONode.stringify(d));
                            try {

                                // A stored row whose site_id is 0 is reused and updated by serial.
                                // A non-zero site_id means the device already belongs to a site
                                // and yields SITE_IMPORT_DUPLICATE_DEVICE. An update that touches
                                // no row yields SETUP_STORE_ERROR.
                                if (d != null && !StringUtil.isEmpty(d.getSerial())) {
                                    // device exists 
                                    if (d.getSiteId() != 0) {
                                        // if siteid exist in device db means that device associated with another site..
                                        throw new FlowException(ErrorCode.SITE_IMPORT_DUPLICATE_DEVICE);
                                    }
                                    iou = db1.table("device").setEntity(device).whereEq("serial", device.getSerial()).update();
                                    LOG.debug("DeviceServiceImpl add iou details from db {}", ONode.stringify(d));
                                    if (iou == 0) {
                                        throw new FlowException(ErrorCode.SETUP_STORE_ERROR);
                                    }

                                } else {
                                    iou = db1.table("device").setEntity(device).insert();
                                }
                                // For APs whose getDeviceState reports "0", setToDayOne runs with
                                // the caller's password before syncPass. syncPass is also called
                                // below for every device type, so for APs it runs twice.
                                if (needsyncpass) {
                                    if (discoveryDevices != null && discoveryDevices.getDeviceType().equalsIgnoreCase("AP")) {
                                        Msg deviceStateResp = switchInterface.getDeviceState(discoveryDevices.getIpAddress(), discoveryDevices.getDeviceType());
                                        if (deviceStateResp.getResp().getRespCode() == 0) {
                                            if (deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("0")) {
                                                device = setToDayOne(device, password);
                                                syncPass(device, "admin", site.getSitePassword(), password);
                                            } else {
                                                syncPass(device, "admin", site.getSitePassword(), password);
                                            }
                                        }
                                    }

                                    syncPass(device, "admin", site.getSitePassword(), password);
                                    String pass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
                                    LOG.debug("DeviceServiceImpl add pass details {}", "****");
                                    LOG.info("Calling tryLogin from add:");
                                    switchInterface.tryLogin(device, "admin", pass);
                                }

                            } catch (SQLException sq) {
                                m.setRespCode(ErrorCode.SETUP_STORE_ERROR);
                                LOG.debug("DeviceServiceImpl add SQLException Error", sq);
                            }
                        }


                    } else {
                        m.setRespCode(msg.getResp().getRespCode());
                    }
                } catch (SQLException sq) {
                    m.setRespCode(ErrorCode.SETUP_STORE_ERROR);
                    LOG.debug("DeviceServiceImpl add SQLException Error", sq);
                }
            } else {
                m.setRespCode(ErrorCode.SWITH_OFF_LINE);
            }

            if (m.getResp().getRespCode() == 0) {
                if (discoveryDevices != null &&
                        (discoveryDevices.getDeviceType().equalsIgnoreCase("Switch") || discoveryDevices.getDeviceType().equalsIgnoreCase("Smartswitch"))) {

                    Site site = siteService.findSiteById(siteId);
                    LOG.debug("DeviceServiceImpl add site details {}", ONode.stringify(site));

                    // A site autoTrunk of -1 makes the site take its trunk and LAG settings from
                    // this switch. Any other value is pushed from the site to the switch.
                    if (site.getAutoTrunk() == -1) {
                        Msg msg1 = switchInterface.fetchAutoTrunk(serial);
                        LOG.debug("DeviceServiceImpl add msg1 details {}", ONode.stringify(msg1));
                        if (msg1.getResp().getRespCode() == 0) {

                            boolean trunkmode = ONode.load(msg1).select("$.switchConfigAutoTrunk.autoMode").getBoolean();
                            site.setAutoTrunk(trunkmode ? 1 : 0);

                            Msg msg2 = switchInterface.fetchAutoLag(serial);
                            LOG.debug("DeviceServiceImpl add msg2 details {}", ONode.stringify(msg2));

                            if (msg2.getResp().getRespCode() == 0) {

                                boolean autoMode = ONode.load(msg2).select("$.switchConfigAutoLag.autoMode").getBoolean();
                                int balanceMode = ONode.load(msg2).select("$.switchConfigAutoLag.balanceMode").getInt();
                                site.setAutoLagSwitch(autoMode ? 1 : 0);
                                site.setAutoLagMode(balanceMode);

                            }
                            // The site is saved only when fetchAutoTrunk succeeds. The LAG fields
                            // change only if fetchAutoLag also succeeds.
                            siteService.edit(site, null);
                        }
                    } else {
                        switchInterface.setAutoTrunk(serial, site.getAutoTrunk());
                        switchInterface.setAutoLag(serial, model, site.getAutoLagSwitch(), site.getAutoLagMode());
                    }

                    String finalSerial = serial;
                    String finalModel = model;
                    // Profile sync runs on its own thread, so add returns before it finishes.
                    // syncProfile is synchronized, so these threads run one at a time.
                    new Thread(() -> syncProfile(finalModel, finalSerial, siteId)).start();


                } else {
                    String finalSerial = serial;
                    // Status 3 is checked and then set before the thread starts, so a second add
                    // of the same device while syncAp runs only logs an error.
                    if (!checkStatusInProgress(serial, 3)) {
                        signDeviceStatus(serial, 3);
                        new Thread(() ->
                        {
                            LOG.info("AP SYNC: During Device ADD.");
                            syncAp(finalSerial);
                        }).start();
                    } else {
                        LOG.error("SyncAP in progress already");
                    }

                }
            }

            // Code 910004 is set only when the device gave no serial. This branch fetches the
            // device description by MAC and sets up its password. It then either asks for upgrade
            // confirmation or, with kickStartUpgrade, starts the upgrade and returns its id.
            if (m.getResp().getRespCode() == 910004) {
                String mac = SystemProgramAgent.getMacFromIp(ip);
                if (StringUtil.isEmpty(mac)) {
                    LOG.debug("adddevice : can not get mac for ip :{}",ip);
                    m.setRespCode(ErrorCode.IO_EXCEPTION);
                    return m;
                }
                DiscoveryDevices switchDesc = DiscoveryUtil.getSwitchDesc(ip, "https://{switchip}:4443/rootDesc.xml ".replace("{switchip}", ip), mac);
                if (switchDesc == null) {
                    switchDesc = new DiscoveryDevices();
                }

                if (kickStartUpgrade) {
                    switchDesc.setMacAddress(mac);
                    switchDesc.setIpAddress(ip);
                    // The placeholder serial is the MAC without colons, so 00:11:22:33:44:55 is
                    // saved as tmp_001122334455.
                    switchDesc.setSerial("tmp_" + mac.replaceAll(":", ""));
                    discoveryService.saveDiscoveryDevice(switchDesc);
                }

                Site site = siteService.findSiteById(siteId);
                String sitePass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
                boolean needGetinfo = false;
                // An empty password means the device still has its factory login. InitPassUtil
                // tries to set the site password; failure returns PASS_ERROR and no upgrade is
                // started.
                if (StringUtil.isEmpty(password)) {
                    // using factory password for by default
                    boolean b = new InitPassUtil().trySetPassword(ip, userName, sitePass, model);
                    LOG.debug("DeviceServiceImpl add msg2 details {}", b);
                    if (b) {
                        needGetinfo = true;
                    } else {
                        m.getResp().setRespCode(ErrorCode.PASS_ERROR);
                    }
                } else {
                    needGetinfo = true;
                }
                if (needGetinfo && !kickStartUpgrade) {
                    m.getResp().setRespCode(ErrorCode.NEED_CONFIRMATION_FOR_UPGRADE);
                }
                if (needGetinfo && kickStartUpgrade) {
                    try {
                        // The login used is the caller's password, or the decoded site password
                        // when the caller gave none, the same value stored in TmpDevice.
                        String upgradeid = switchUpgradeUtil.upgradeM4300(switchDesc.getSerial(), ip, userName, StringUtil.isEmpty(password) ? sitePass : password, switchDesc.getSwitchModel(), "");
                        TmpDevice tmp = new TmpDevice();
                        tmp.setIp(ip);
                        tmp.setMac(mac);
                        tmp.setPass(StringUtil.isEmpty(password) ? sitePass : password);
                        tmp.setSiteId(siteId);
                        tmp.setUserName(userName);
                        tmp.setSn(switchDesc.getSerial());
                        // The same TmpDevice is registered under both the IP and the MAC, so it
                        // can be found by either key.
                        DiscoveryUtil.addTmpPas(ip, tmp);
                        DiscoveryUtil.addTmpPas(mac, tmp);
                        Map upgrade = new HashMap();
                        upgrade.put("id", upgradeid);
                        m.put("upgrade", upgrade);
                        m.getResp().setRespCode(ErrorCode.NEED_AND_START_UPGRADE);
                    } catch (FlowException e2) {
                        LOG.debug("DiscoverServiceImpl add FlowException Error", e2);
                        m = e2.getMsg();
                    }
                }


            }
        } catch (FlowException e1) {
            LOG.debug("DeviceServiceImpl add FlowException Error", e1);
            m = e1.getMsg();
        } catch (SQLException e) {
            // SQLException from the outer steps is reported as SWITH_PASSWORD_ERROR. The same
            // exception inside the login block is reported as SETUP_STORE_ERROR.
            m.setRespCode(ErrorCode.SWITH_PASSWORD_ERROR);
            LOG.debug("DeviceServiceImpl add SQLException Error", e);
        }
        return m;
    }

    @Override
    public synchronized void syncProfile(String model, String serial, Long siteId) {
        LOG.debug("DeviceServiceImpl syncProfile {},{},{}", model, serial, siteId);
        syncProfile(model, serial, siteId, true, null, null);
    }

    @Override
    public void syncVlanRouting(String model, String serial, Long siteId) {
        List<VlanRoutingConfig> vlanRoutingConfigs = null;
        try {
            vlanRoutingConfigs = ((DbTableQuery) db1.table("vlan_routing_config").whereEq("site_id", siteId)).selectList("*", VlanRoutingConfig.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        if (vlanRoutingConfigs == null || vlanRoutingConfigs.size() <= 0) {
            vlanRoutingConfigs = new ArrayList<>();
        }
        List<VlanRoutingConfigReqDTO> param = processVlanRoutingParam(vlanRoutingConfigs);
        switchInterface.setVlanRouting(serial, param);
    }

    @Override
    public void syncVlanRouting(Long siteId) {
        List<VlanRoutingConfig> vlanRoutingConfigs = null;
        try {
            vlanRoutingConfigs = ((DbTableQuery) db1.table("vlan_routing_config").whereEq("site_id", siteId)).selectList("*", VlanRoutingConfig.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        if (vlanRoutingConfigs == null || vlanRoutingConfigs.size() <= 0) {
            vlanRoutingConfigs = new ArrayList<>();
        }
        List<VlanRoutingConfigReqDTO> param = processVlanRoutingParam(vlanRoutingConfigs);
        List<Device> list = this.list(siteId);
        if (list != null && list.size() > 0) {
            for (Device d : list) {
                switchInterface.setVlanRouting(d.getSerial(), param);
            }
        }
    }

    /**
     * Groups rows by source VLAN. Rows 10→20, 10→30 and 11→20 give two entries: 10:[20,30] and
     * 11:[20]. groupingBy builds a HashMap, so entry order does not follow row order.
     */
    private List<VlanRoutingConfigReqDTO> processVlanRoutingParam(List<VlanRoutingConfig> vlanRoutingConfigs) {
        List<VlanRoutingConfigReqDTO> param = new ArrayList<>();
        Map<Integer, List<VlanRoutingConfig>> collect1 = vlanRoutingConfigs.stream().collect(Collectors.groupingBy(VlanRoutingConfig::getSourceVlan));
        if (collect1 != null && collect1.size() > 0) {
            for (Map.Entry<Integer, List<VlanRoutingConfig>> e : collect1.entrySet()) {
                VlanRoutingConfigReqDTO v = new VlanRoutingConfigReqDTO();
                v.setSourceVlan(e.getKey());
                for (VlanRoutingConfig v1 : e.getValue()) {
                    v.getDestinationVlan().add(v1.getDestinationVlan());
                }
                param.add(v);
            }
        }
        return param;
    }

    @Override
    public Stacking getStackingByMasterAndSn(String master, String sn) {
        LOG.debug("DeviceServiceImpl getStackingByMasterAndSn {},{}", master, sn);
        Stacking s = null;
        try {
            s = ((DbTableQuery) db1.table("stacking").whereEq("sn", sn).andEq("master", master)).selectItem("*", Stacking.class);
            LOG.debug("DeviceServiceImpl getStackingByMasterAndSn s details from stacking db {}", ONode.stringify(s));
            // A row with a null or 0 id counts as not found and null is returned.
            if (s.getId() == null || s.getId() == 0) {
                s = null;
            }
        } catch (SQLException throwables) {
            LOG.debug("DeviceServiceImpl getStackingByMasterAndSn SQLException Error", throwables);
            throwables.printStackTrace();
        }
        return s;
    }

    @Override
    public Stacking getStackingBydSn(String sn) {
        Stacking s = null;
        try {
            s = ((DbTableQuery) db1.table("stacking").whereEq("sn", sn)).selectItem("", Stacking.class);
            if (s.getId() == null || s.getId() == 0) {
                s = null;
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return s;
    }

    @Override
    public void fetchTmpDevieProfile(String serial, Long siteId, String ip, String token) {
        syncProfile("", serial, siteId, false, ip, token);
    }

    @Override
    public Msg getIgmpQuerier(String serialNumber, int vlanId) throws ParamException {
        return switchInterface.getIgmpQuerier(serialNumber, vlanId);
    }

    @Override
    public void updateIgmpQuerier(List<DeviceIgmpQuerier> deviceIgmpQuerierList) throws ParamException {
        // Each querier update runs as its own Callable through MultiThreadImpl. The result map
        // must hold successMsg and failMsg lists; both are only logged and nothing is returned to
        // the caller.
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        for (DeviceIgmpQuerier deviceIgmpQuerier : deviceIgmpQuerierList) {
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    LOG.info("DeviceServiceImpl: MultiThreadImpl deviceIgmpQuerier {}", deviceIgmpQuerier);
                    Msg msg = switchInterface.updateIgmpQuerier(deviceIgmpQuerier);
                    return msg;
                }
            };
            callableArrayList.add(callable);
        }
        Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("successMsg");
        successMsgArrayList.forEach(successMsg -> LOG.debug("DeviceServiceImpl: MultiThreadImpl successMsg {}", successMsg));
        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("failMsg");
        failMsgArrayList.forEach(failMsg -> LOG.error("DeviceServiceImpl: MultiThreadImpl failMsg {}", failMsg));
    }
}
