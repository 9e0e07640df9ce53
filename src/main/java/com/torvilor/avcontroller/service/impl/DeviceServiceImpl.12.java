package com.torvilor.avcontroller.service.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.discovery.DiscoveryUtil;
import com.torvilor.avcontroller.discovery.boujour.BonjourServiceDiscovery;
import com.torvilor.avcontroller.dto.Details;
import com.torvilor.avcontroller.dto.DeviceDTO;
import com.torvilor.avcontroller.dto.DeviceInfo;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.UpgradeInfo;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.ManagementDevice;
import com.torvilor.avcontroller.pojo.Stacking;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.upgrade.UpgradeDesc;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.FlowException;
import com.torvilor.exceptions.ParamException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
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
    @Inject
    SwitchInterface switchInterface;
    @Inject
    DeviceService deviceService;
    @Inject
    DiscoveryUtil discoveryUtil;
    @Inject
    BonjourServiceDiscovery bonjourServiceDiscovery;
    private static Logger LOG = LoggerFactory.getLogger(DeviceServiceImpl.class);
    /**
     * Holds one "progress" entry that each phase of updateManagementVLAN overwrites. Each entry
     * expires five minutes after its last write, so a stale phase text disappears on its own.
     */
    private final Cache<String, String> UpdateManagementProgress = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).recordStats().build();


    /**
     * Removes fast-roaming entries for a deleted device from every other AP in the same site, then
     * drops the deleted device's wireless_settings row. Only APs with failed_login 0 and a status
     * in deviceValidStatus are contacted, and the deleted device itself is excluded.
     */
    private void deleteFRWirelessSettings(Device deletedDevice) {

        List<Integer> deviceValidStatus = Arrays.asList(new Integer[]{1,3,5});
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        try {
            List<Device> deviceList = db1.table("device").whereEq("site_id", deletedDevice.getSiteId()).andNeq("serial", deletedDevice.getSerial()).andEq("failed_login", 0).andIn("status", deviceValidStatus).andEq("device_type", "AP").selectList("*", Device.class);
            for (Device device : deviceList) {
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {
                        LOG.info("deleteFRWirelessSettings: MultiThreadImpl update: {}, deletedDevice:{} ", device.getSerial(), deletedDevice.getSerial());
                        Msg swResponse = switchInterface.deleteFastRoaming(deletedDevice.getSerial(), device.getSerial(), device.getSiteId());
                        swResponse.put("serial", device.getSerial());
                        return swResponse;
                    }

                };
                callableArrayList.add(callable);
            }
            // The per-AP calls are handed over together before the local row is deleted, so the
            // settings row is removed whatever each AP answered. An SQLException from the query
            // skips both steps.
            multiThread.createFutureTask(callableArrayList);
            db1.table("wireless_settings").whereEq("site_id", deletedDevice.getSiteId()).andEq("serial", deletedDevice.getSerial()).delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Msg modifySystemName(String sn, String systemName, String image) {
        Msg msg = new Msg();
        try {
            msg = switchInterface.modifySystemName(sn, systemName);
            // The database is changed only after the device accepts the new name (respCode 0), so
            // the stored name never runs ahead of the device.
            if (msg.getResp().getRespCode() == 0) {
                // An empty image leaves the stored image unchanged rather than blanking it.
                if (!StringUtil.isEmpty(image)) {
                    db1.table("device").set("system_name", systemName).set("image", image).whereEq("serial", sn).update();
                } else {
                    db1.table("device").set("system_name", systemName).whereEq("serial", sn).update();
                }
            }
        } catch (SQLException e) {
            // The device reply is returned with its code replaced, so a caller sees an error even
            // though the device may already carry the new name.
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("modifySystemName error", e);
        }
        return msg;
    }

    @Override
    public Device getDeviceBySn(String sn) {
        try {
            Device device = db1.table("device").whereEq("serial", sn).selectItem("*", Device.class);
            LOG.debug("DeviceServiceImpl getDeviceBySn device {}", ONode.stringify(device));
            // A row without a serial counts as not found. A database error also returns null, so
            // callers cannot tell the two cases apart.
            if (device == null || StringUtil.isEmpty(device.getSerial())) {
                return null;
            }
            // Both branches make the same call with the last flag false. getDeviceUpgrade passes
            // true.
            if (device.getDeviceType().equalsIgnoreCase("Switch")) {
                device.setUpdateAvailable(UpgradeCheck.getUpgrade(device.getSwitchModel(), device.getFwVersion(), device.getPackageVersion(), device.getAvuiVersion(), false).getUpdateAvailable());
            } else {
                device.setUpdateAvailable(UpgradeCheck.getUpgrade(device.getSwitchModel(), device.getFwVersion(), device.getPackageVersion(), device.getAvuiVersion(), false).getUpdateAvailable());
            }
            LOG.debug("DeviceServiceImpl getDeviceBySn device Available check:: {}", ONode.stringify(device));
            return device;

        } catch (SQLException throwables) {
            LOG.error("DeviceServiceImpl getDeviceBySn SQLException", throwables);
            return null;
        }

    }

    @Override
    public boolean checkHasThisModel(String model) {
        try {
            List<String> productModels = UpgradeCheck.getProductModels(model);
            // Counts devices in the current site whose model is in the product family that
            // UpgradeCheck returns for the given model. A database error reports false.
            long count = db1.table("device").whereIn("switch_model", productModels).andEq("site_id", ComponentManager.currentSiteId).selectCount();
            if (count <= 0) {
                return false;
            }
            return true;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean checkDeviceStackingOnline(String sn) {
        try {
            Stacking stacking = db1.table("stacking").whereEq("sn", sn).limit(1).selectItem("*", Stacking.class);
            if (stacking == null || stacking.getId() == null) {
                return false;
            }

            Device deviceBySn = getDeviceBySn(stacking.getMaster());
            // The stacking counts as online only when its master device exists and has status
            // exactly 1.
            if (deviceBySn == null || deviceBySn.getStatus() != 1) {
                return false;
            }
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    @Override
    public Device getStackingMasterByMember(String sn) {
        try {
            Stacking stacking = db1.table("stacking").whereEq("sn", sn).limit(1).selectItem("*", Stacking.class);
            if (stacking == null || stacking.getId() == null) {
                return null;
            }

            Device deviceBySn = getDeviceBySn(stacking.getMaster());
            if (deviceBySn == null) {
                return null;
            }
            return deviceBySn;
        } catch (SQLException e) {
            return null;
        }
    }

    @Override
    public void signDeviceSyncStatus(String sn, int status) {
        try {
            db1.table("device").set("sync_status", status).whereEq("serial", sn).update();
        } catch (SQLException e) {

        }
    }

    @Override
    public Device getDeviceByMac(String mac, long siteId) {
        try {
            // This is a substring match on the all_mac column, and only the first matching row is
            // returned. A row without a serial is treated as no match.
            Device device = db1.table("device").whereLk("all_mac", "%" + mac + "%").selectItem("*", Device.class);
            if (device != null && device.getSerial() == null) {
                device = null;
            }
            return device;
        } catch (SQLException e) {
            return null;
        }
    }


    @Override
    public DeviceDTO getDeviceUpgrade(String sn) {
        try {

            DeviceDTO device = db1.table("device").whereEq("serial", sn).selectItem("*", DeviceDTO.class);
            LOG.debug("DeviceServiceImpl getDeviceUpgrade device details from db {}", ONode.stringify(device));
            if (device == null || StringUtil.isEmpty(device.getSerial())) {
                return null;
            }
            UpgradeInfo upgrade = new UpgradeInfo();
            if (device.getDeviceType().equalsIgnoreCase("Switch")) {
                upgrade = UpgradeCheck.getUpgrade(device.getSwitchModel(), device.getFwVersion(), device.getPackageVersion(), device.getAvuiVersion(), true);
            } else {
                upgrade = UpgradeCheck.getUpgrade(device.getSwitchModel(), device.getFwVersion(), device.getPackageVersion(), device.getAvuiVersion(), true);
            }

            device.setUpdateAvailable(upgrade.getUpdateAvailable());
            device.setUpgradeVersion(upgrade.getVersion());
            device.setFirmpath(upgrade.getPath());
            device.setReleaseNotes(upgrade.getReleseNote());
            // Size is joined with a unit suffix, for example "12" becomes "12MB".
            device.setFirmSize(upgrade.getSize() + "MB");
            // The manual firmware description depends only on the model, not on the installed
            // versions.
            UpgradeDesc manualUpgradeDesc = UpgradeCheck.getManualUpgradeDesc(device.getSwitchModel());
            device.setManualFirmware(manualUpgradeDesc);

            return device;

        } catch (SQLException throwables) {
            LOG.error("DeviceServiceImpl getDeviceUpgrade SQLException Error", throwables);
            return null;
        }

    }

    public UpgradeInfo getUpgradeInfo(String model, String fwversion, String avuiversion) {
        UpgradeInfo upgrade = UpgradeCheck.getUpgrade(model, fwversion, "", avuiversion, true);
        upgrade.setSize(upgrade.getSize() + "MB");
        LOG.debug("DeviceServiceImpl getUpgradeInfo upgrade: {}", ONode.stringify(upgrade));

        return upgrade;
    }

    @Override
    public int updateBaseinfo(Device device) {
        try {
            DbTableQuery query = db1.table("device").whereEq("serial", device.getSerial());
            // Status 0 and 3 are never written here, so an incoming 0 or 3 keeps the status
            // already stored.
            if (!(device.getStatus() == 0 || device.getStatus() == 3)) {
                query.set("status", device.getStatus());
            }
            query.set("switch_model", device.getSwitchModel());
            query.set("system_name", device.getSystemName());
            query.set("base_mac", device.getBaseMac());
            query.set("all_mac", device.getAllMac());
            query.set("mac_address", device.getMacAddress());
            query.set("ip_address", device.getIpAddress());
            query.set("fw_version", device.getFwVersion());
            query.set("stacking", device.getStacking());
            query.set("avui_version", device.getAvuiVersion());
            query.set("package_version", device.getPackageVersion());
            query.set("mlag_role", device.getMlagRole());
            query.set("mlag_mac", device.getMlagMac());
            query.set("ext", device.getExt());
            // Returns the number of rows updated. It is 0 when no row has this serial or when the
            // update throws.
            return (int) query.update();
        } catch (SQLException e) {

        }
        return 0;
    }

    @Override
    public void stackingMaterChanged(Device device, DeviceInfo info) {

        try {
            LOG.info("stackingMaterChanged : {} ->{}", device.getSerial(), info.getMainSn());

            // The row is matched by the old serial and then re-keyed to the new main serial, so
            // the device keeps a single row across a master change.
            DbTableQuery query = db1.table("device").whereEq("serial", device.getSerial());
            if (device.getStatus() != 0) {
                query.set("status", device.getStatus());
            }
            query.set("serial", info.getMainSn());
            query.set("switch_model", info.getMainDetail().getModel());
            query.set("system_name", info.getName());
            query.set("mac_address", info.getMac());
            query.set("base_mac", info.getMac());
            query.set("fw_version", info.getMainDetail().getFwVer());
            // More than one unit marks the device as stacked (1), otherwise 0.
            query.set("stacking", info.getUnits() > 1 ? 1 : 0);
            query.set("avui_version", info.getAvuiVer());
            query.set("ext", info.getExt());

            // The device row is updated first. Then the stacking rows are removed under the old
            // master serial and rebuilt under the new one. Errors are swallowed, so a failure part
            // way leaves whatever steps already ran.
            query.update();
            deleteStackingByMaster(device.getSerial());
            insertStackings(info.getDetails(), info.getMainSn());

        } catch (SQLException e) {

        }
    }

    @Override
    public List<Stacking> getStackingConfigByMaster(String masterSerial) {
        try {
            return db1.table("stacking").whereEq("master", masterSerial).selectList("*", Stacking.class);
        } catch (SQLException throwables) {
            LOG.debug("getStackConfigByMaster SQLException", throwables);
        }
        return new ArrayList<>();
    }

    @Override
    public void deleteStackingByMaster(String sn) {
        try {
            db1.table("stacking").whereEq("master", sn).delete();
        } catch (SQLException throwables) {
            LOG.debug("NeighborServiceImpl deleteStackingByMaster SQLException", throwables);
        }
    }

    @Override
    public void insertStackings(List<Details> stackings, String master) {
        for (Details detail : stackings) {
            try {
                Stacking s = new Stacking(detail, master);
                // Clearing the id lets the database assign one, so the same Details can be
                // inserted again without key clashes.
                s.setId(null);
                db1.table("stacking").setEntity(s).insert();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
        }

    }

    @Override
    public void updateStackings(String master, List<Details> stackings) {
        // Old rows are always removed first. New rows are written only when the master device
        // still exists, so no stacking rows stay behind for a missing master.
        deleteStackingByMaster(master);
        Device deviceBySn = getDeviceBySn(master);
        if (deviceBySn == null) {
            deleteStackingByMaster(master);
        } else {
            insertStackings(stackings, master);
        }

    }

    @Override
    public boolean checkIfInStacking(String sn) throws FlowException {
        try {
            Stacking stacking = db1.table("stacking").whereEq("sn", sn).limit(1).selectItem("*", Stacking.class);
            LOG.debug("DeviceServiceImpl checkIfInStacking stacking details from db {}", ONode.stringify(stacking));
            if (stacking == null || stacking.getId() == null) {
                return false;
            }

            // A stacking row whose master device is gone is cleaned up and ignored. A live master
            // means the serial already belongs to another stack, which is reported as a
            // FlowException rather than a return value.
            Device deviceBySn = getDeviceBySn(stacking.getMaster());
            if (deviceBySn == null) {
                //stacking exists but device not exists, delete stacking and return false
                deleteStackingByMaster(stacking.getMaster());
                return false;
            } else {
                throw new FlowException(ErrorCode.M4300_IN_ANOTHER_STACKING_MEMBER);
            }
        } catch (SQLException throwables) {
            LOG.error("DeviceServiceImpl checkIfInStacking SQLException Error", throwables);
            return false;
        }
    }

    @Override
    public Msg getTechSupport(String serial) {
        Msg msg = new Msg();
        msg = switchInterface.fetchTechSupportFile(serial);

        return msg;
    }

    @Override
    public Msg updateManagementVLAN(ManagementDevice deviceManagementVlan) throws ParamException {
        Msg msg = new Msg();
        msg = switchInterface.updateManagementVLAN(deviceManagementVlan);
        return msg;
    }

    /**
     * Applies the management VLAN in phases. First the WBE APs are sorted by mesh mode; extender
     * APs are updated before root APs; then every WBE AP is rebooted; then the other devices are
     * updated in parallel. Returns the devices that still failed under "erroredDeviceList".
     */
    @Override
    public Msg updateManagementVLAN(List<ManagementDevice> deviceManagementVlanList) throws ParamException {

       LOG.debug("DeviceServiceImpl updateManagementVLAN {}", ONode.stringify(deviceManagementVlanList));


        // Falls back to VLAN 1 when the site lookup throws.
        int managementVlanId = 1;
        try {
            managementVlanId = deviceService.getManagementVlan(ComponentManager.currentSiteId);
        } catch (Exception e) {

        }
        Msg msg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        ArrayList<Callable<Msg>> APSeperationcallableArrayList = new ArrayList<>();
        ArrayList<Callable<Msg>> APRebootArrayList = new ArrayList<>();
        List<ManagementDevice> timeoutIOErrMDList = new ArrayList<>();
        List<ManagementDevice> finalErrMDList = new ArrayList<>();
        List<ManagementDevice> allAplist = new ArrayList<>();
        List<ManagementDevice> extenderAplist = new ArrayList<>();
        List<ManagementDevice> rootAplist = new ArrayList<>();
        List<ManagementDevice> otherdevicelist = new ArrayList<>();

        for (ManagementDevice deviceManagementVlan : deviceManagementVlanList) {
            // Only models containing "WBE" go through the AP path; every other model is handled in
            // the switch/router phase.
            if (deviceManagementVlan.getSwitchModel().contains("WBE")) {
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {
                        LOG.info("DeviceServiceImpl: MultiThreadImpl deviceManagementVlan {}", deviceManagementVlan);
                        ProxyRequest proxyRequest = new ProxyRequest("GET", deviceManagementVlan.getSerial());
                        proxyRequest.setPath("/api/v2/instantMeshStatus");
                        Msg msg = switchInterface.call(proxyRequest);
                        String APMode = "";
                        // A reply without this path makes the task fail, so that AP lands in the
                        // fail list below.
                        APMode = ONode.load(msg).get("system").get("monitor").get("instantMesh").get("getMeshDetails").get("mode").toString();
                        msg.put("device", deviceManagementVlan);
                        msg.put("mode", APMode);
                        return msg;
                    }

                };
                APSeperationcallableArrayList.add(callable);
                allAplist.add(deviceManagementVlan);

            } else {
                otherdevicelist.add(deviceManagementVlan);
            }
        }
        Msg APmsgMultiThread = multiThread.createFutureTask(APSeperationcallableArrayList);
        // The "result" map returned by createFutureTask holds the "successMsg" and "failMsg" lists
        // of task replies.
        ArrayList<Msg> APsuccessMsgArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) APmsgMultiThread.get("result")).get("successMsg");
        APsuccessMsgArrayList.forEach(successMsg -> {
            LOG.debug("DeviceServiceImpl: MultiThreadImpl successMsg {}", successMsg);
            // A mode containing "2" sorts the AP as an extender; any other mode sorts it as a root
            // AP.
            if (successMsg.get("mode").toString().contains("2")) {
                extenderAplist.add((ManagementDevice) successMsg.get("device"));
            } else {
                rootAplist.add((ManagementDevice) successMsg.get("device"));
            }

        });
        ArrayList<Msg> APfailMsgArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) APmsgMultiThread.get("result")).get("failMsg");
        APfailMsgArrayList.forEach(failMsg -> {
            // APs whose mode could not be read are reported as errored and get no VLAN update.
            finalErrMDList.add((ManagementDevice) failMsg.get("device"));
        });
        if (extenderAplist.size() > 0) {
            UpdateManagementProgress.put("progress", "Updating Management VLAN configurations for Extender AP in progress");
            Msg extenderResult = updateAPDevices(extenderAplist);
            processUpdateResult(extenderResult, finalErrMDList);
        }

        if (rootAplist.size() > 0) {
            UpdateManagementProgress.put("progress", "Updating Management VLAN configurations for Root AP in progress");
            Msg routeResult = updateAPDevices(rootAplist);
            processUpdateResult(routeResult, finalErrMDList);
        }

        // Every WBE AP is rebooted, including those whose mode query failed.
        for (ManagementDevice rebootAp : allAplist) {
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    LOG.info("DeviceServiceImpl: MultiThreadImpl deviceManagementVlan {}", rebootAp);
                    ProxyRequest proxyRequest = new ProxyRequest("POST", rebootAp.getSerial());
                    proxyRequest.setPath("/api/v2/reboot");
                    // r_timeout is raised to 300000 for this call.
                    proxyRequest.getHeaders().put("r_timeout", String.valueOf(300000));
                    proxyRequest.getHeaders().put("Content-Length", "0");
                    proxyRequest.setBody("{}");
                    Msg msg = switchInterface.call(proxyRequest);
                    return msg;
                }

            };
            APRebootArrayList.add(callable);
        }
        multiThread.createFutureTask(APRebootArrayList);
        UpdateManagementProgress.put("progress", "Updating Management VLAN configurations for Switch/Router in progress");
        for (ManagementDevice deviceManagementVlan : otherdevicelist) {

            // The anonymous class can only capture an effectively final local, so the VLAN id is
            // copied first.
            int finalManagementVlanId = managementVlanId;
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    LOG.info("DeviceServiceImpl: MultiThreadImpl deviceManagementVlan {}", deviceManagementVlan);

                    // PR460X routers take the site VLAN id. Other devices use the DHCP-based
                    // update.
                    if (deviceManagementVlan.getSwitchModel().startsWith("PR460X")) {
                        Msg msg = updateRouterMVlan(deviceManagementVlan, finalManagementVlanId);
                        msg.put("device", deviceManagementVlan);
                        return msg;
                    } else {
                        Msg msg = switchInterface.updateManagementVLANDHCP(deviceManagementVlan);
                        msg.put("device", deviceManagementVlan);
                        return msg;
                    }
                }

            };
            callableArrayList.add(callable);
        }
        Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) msgMultiThread.get("result")).get("successMsg");
        successMsgArrayList.forEach(successMsg -> {
            LOG.debug("DeviceServiceImpl: MultiThreadImpl successMsg {}", successMsg);

        });
        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) msgMultiThread.get("result")).get("failMsg");
        failMsgArrayList.forEach(failMsg -> {
            LOG.error("DeviceServiceImpl: MultiThreadImpl failMsg {}", failMsg);
            ManagementDevice managementDevice1 = failMsg.get("device");
            // IO errors and timeouts go to a second check, except for protocol type 3, which is
            // reported as errored straight away. Every other failure is reported as errored.
            if (failMsg.getResp().getRespCode() == ErrorCode.IO_EXCEPTION.getCode() || failMsg.getResp().getRespCode() == ErrorCode.TIMEOUT.getCode()) {

                if (managementDevice1.getProtocolType() != 3) {
                    timeoutIOErrMDList.add(managementDevice1);
                } else {
                    finalErrMDList.add((ManagementDevice) failMsg.get("device"));
                }
            } else {
                finalErrMDList.add((ManagementDevice) failMsg.get("device"));
            }
        });
        if (timeoutIOErrMDList.size() > 0) {
            // Discovery is restarted so that devices which may have changed address can be found
            // again before the check.
            discoveryUtil.reInit();
            bonjourServiceDiscovery.reInit();
            // try to reinit the discovery and validate again if discovery available
            try {
                ArrayList<Callable<Msg>> callableErrDevArrayList = new ArrayList<>();
                for (ManagementDevice managementDevice : timeoutIOErrMDList) {
                    Callable<Msg> callable = new Callable<Msg>() {
                        @Override
                        public Msg call() throws Exception {
                            LOG.info("Validating failed managementDevice to check connectivity post resync trigger {}", managementDevice);
                            ProxyRequest proxyRequest = new ProxyRequest("GET", managementDevice.getSerial());
                            proxyRequest.setPath("/api/v1/device_info");
                            Msg call = switchInterface.call(proxyRequest);
                            call.put("device", managementDevice);
                            return call;
                        }
                    };
                    callableErrDevArrayList.add(callable);
                }
                long resyncTime = 10;
                // Waits 10 s (10 × 1000 ms) for rediscovery before the device_info check.
                Thread.sleep(1000 * resyncTime);
                Msg callMultiThread = multiThread.createFutureTask(callableErrDevArrayList);
                ArrayList<Msg> failCallArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) callMultiThread.get("result")).get("failMsg");
                // Devices still failing this check are only logged. They are not added to the
                // error list, so the result can report success for them.
                failCallArrayList.forEach(failMsg -> {
                    LOG.error("SwitchInterfaceImpl: MultiThreadImpl updateManagementDeviceVLAN validate after reinit discovery, failMsg {}", failMsg);
                    if (failMsg.getResp().getRespCode() != 0) {
                        LOG.info("Device may not got ip from DHCP Server within timeout period OR discovery is not completed within timeout.");
                    }

                });

            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
        msg.put("erroredDeviceList", finalErrMDList);
        return msg;
    }

}
