package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.DeviceDTO;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.SwitchConfigLagGroup;
import com.torvilor.avcontroller.dto.ValidMlagPorts;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Mesh;
import com.torvilor.avcontroller.pojo.Mlag;
import com.torvilor.avcontroller.pojo.OkcRoaming;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.FlowException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import org.noear.snack.ONode;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DeviceServiceImpl implements DeviceService {
    /**
     * The connection is taken from Config.db1 when this component is created.
     */
    DbContext db1 = Config.db1;

    @Inject
    SwitchInterface switchInterface;

    @Inject
    SiteService siteService;

    /**
     * Sync-time updates go through the injected DeviceService rather than a direct call on this
     * instance.
     */
    @Inject
    DeviceService deviceService;

    private static Logger LOG = LoggerFactory.getLogger(DeviceServiceImpl.class);

    @Override
    public Msg configSingleTierMlag(Mlag mlag) {
        Msg returnMsg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        List<String> errorDevices = new ArrayList<>();
        Map msgMap = new HashMap();
        try {
            Site site = siteService.findSiteById(mlag.getSiteId());
            if (site == null || site.getId() == null)
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS); // Site does not exist

            List<String> mlagDevices = new ArrayList<>();
            mlagDevices.add(mlag.getDev1Serial());
            mlagDevices.add(mlag.getDev2Serial());
            LOG.info("configSingleTierMlag: deviceSerials: {}", mlagDevices);

            // Only active (status 1), switch-type devices in this site with no failed login count
            // toward the two members.
            List<Device> deviceList = db1.table("device").whereEq("site_id", mlag.getSiteId()).andEq("status", 1).andEq("failed_login", 0).andIn("serial", mlagDevices).andEq("device_type", "Switch").selectList("*", Device.class);

            if (deviceList.size() == 2) {
                getMlagCallableList(mlag, callableArrayList, mlagDevices);

                //sending multi-thread call to Switches
                Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
                ArrayList<Msg> failMsgArrayList = ((HashMap<String, ArrayList<Msg>>) msgMultiThread.get("result")).get("failMsg");
                failMsgArrayList.forEach(failMsg -> {
                    LOG.error("DeviceServiceImpl: MultiThreadImpl configSingleTierMlag failMsg {}", failMsg);
                    // Failed devices are named from the "serial" tag that getMlagCallableList adds
                    // to each response.
                    errorDevices.add((String) failMsg.get("serial"));
                });

                if (errorDevices.isEmpty()) {
                    //if success
                    db1.table("mlag").setEntity(mlag).insert();
                } else {
                    //if any failure
                    LOG.error("configSingleTierMlag failed for the device/devices: {}", errorDevices);
                    returnMsg.getResp().setRespCode(ErrorCode.MLAG_CONFIG_FAILED);
                }
            } else {
                List<String> deviceDbSerialsList = deviceList.stream().map(Device::getSerial).collect(Collectors.toList());
                // Lists the requested serials that no qualifying row matched. Example: dev1 A
                // found, dev2 B not found gives [B].
                errorDevices.addAll(mlagDevices.stream().filter(mlagDevice -> !deviceDbSerialsList.contains(mlagDevice)).collect(Collectors.toList()));
                LOG.error("Not all devices available with the given site {}: Devices not available : {}", mlag.getSiteId(), errorDevices);
                returnMsg.setRespCode(ErrorCode.DEVICE_NOT_EXISTS); //Not all devices available
            }
            // errorDevices is always returned, and it is empty on success.
            msgMap.put("errorDevices", errorDevices);
            returnMsg.put("data", msgMap);

        } catch (FlowException fe) {
            LOG.error("Exception occurred: {}", fe.getMsg().getResp().getRespMsg());
            // The exception's message replaces returnMsg entirely, so no "data" is returned on
            // this path.
            returnMsg = fe.getMsg();
        } catch (SQLException se) {
            LOG.error("SQLException occurred: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        }
        return returnMsg;
    }

    /**
     * Adds one callable per serial to the given list and returns that same list. Each callable
     * sends the peer-link list that belongs to its serial.
     */
    private ArrayList<Callable<Msg>> getMlagCallableList(Mlag mlag, ArrayList<Callable<Msg>> callableArrayList, List<String> mlagDevices) {

        for (String deviceSerial : mlagDevices) {

            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    String mlagPeerLinkList = null;
                    if (deviceSerial.equals(mlag.getDev1Serial()))
                        mlagPeerLinkList = mlag.getDev1PeerLinkList();
                    // If both serials are equal, dev2's peer-link list wins. If neither matches,
                    // null is sent.
                    if (deviceSerial.equals(mlag.getDev2Serial()))
                        mlagPeerLinkList = mlag.getDev2PeerLinkList();

                    LOG.info("DeviceServiceImpl: MultiThreadImpl configMlag for device serial: {}", deviceSerial);
                    Msg swResponse = switchInterface.configMlag(deviceSerial, mlag.getDomainId(), mlagPeerLinkList);

                    //Tag the response with the serial so failures can be traced back to the device
                    swResponse.put("serial", deviceSerial);
                    return swResponse;
                }
            };
            callableArrayList.add(callable);
        }

        return callableArrayList;
    }

    @Override
    public Msg updateMlag(Long siteId, int domainId, List<String> mlagDevices, String secDevice) {

        Msg returnMsg = new Msg();
        Site site = siteService.findSiteById(siteId);
        try {
            if (site == null || site.getId() == null)
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS); // Site does not exist

            LOG.info("SDP: configSingleTierMlag: deviceSerials: {}", mlagDevices);
            if (mlagDevices.size() != 2) {
                throw new FlowException(ErrorCode.NOT_ALL_DEVICES_AVAILABLE);
            }

            Mlag mlagDevice = db1.table("mlag").whereEq("site_id", siteId).andEq("domain_id", domainId).andIn("dev1_serial", mlagDevices).andIn("dev2_serial", mlagDevices).selectItem("*", Mlag.class);
            if (mlagDevice == null || mlagDevice.getId() == null) {
                throw new FlowException(ErrorCode.MLAG_DATA_NOT_AVAILABLE);
            }
            // Naming the current secondary as the new one is rejected with the same code as a
            // missing MLAG row.
            if (mlagDevice.getSecondarySerial().equals(secDevice)) {
                throw new FlowException(ErrorCode.MLAG_DATA_NOT_AVAILABLE);
            }

            DeviceDTO device1 = db1.table("device").whereEq("site_id", siteId).andEq("serial", mlagDevices.get(0)).selectItem("*", DeviceDTO.class);
            LOG.info("updateMlag: device1 info: {}", device1);
            DeviceDTO device2 = db1.table("device").whereEq("site_id", siteId).andEq("serial", mlagDevices.get(1)).selectItem("*", DeviceDTO.class);
            LOG.info("updateMlag: device2 info: {}", device2);

            // The swap uses values read before either update. Example: index_val 3 and 7 become 7
            // and 3.
            long deviceOneIndex = device1.getIndexval();

            long dev1Response = db1.table("device").set("index_val", device2.getIndexval())
                    .whereEq("site_id", siteId).andEq("serial", device1.getSerial()).update();

            long dev2Response = db1.table("device").set("index_val", deviceOneIndex)
                    .whereEq("site_id", siteId).andEq("serial", device2.getSerial()).update();

            long mlagResponse = db1.table("mlag")
                    .whereEq("id", mlagDevice.getId()).set("secondary_serial", secDevice).update();

            // An update that touches no row raises DB_EXCEPTION, but updates already made above
            // are not undone here.
            if (dev1Response == 0 || dev2Response == 0 || mlagResponse == 0) {
                throw new FlowException(ErrorCode.DB_EXCEPTION);
            }
        } catch (FlowException fe) {
            LOG.error("Exception occurred: {}", fe.getMsg().getResp().getRespMsg());
            returnMsg = fe.getMsg();
        } catch (SQLException se) {
            LOG.error("SQLException occurred: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        }
        return returnMsg;
    }

    @Override
    public Msg configDoubleTierMlag(List<Mlag> mlagList) {
        Msg returnMsg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        List<String> errorDevices = new ArrayList<>();
        Map msgMap = new HashMap();
        try {
            for (Mlag mlag : mlagList) {

                Site site = siteService.findSiteById(mlag.getSiteId());
                if (site == null || site.getId() == null)
                    throw new FlowException(ErrorCode.SITE_NOT_EXISTS); // Site does not exist

                List<String> mlagDevices = new ArrayList<>();
                mlagDevices.add(mlag.getDev1Serial());
                mlagDevices.add(mlag.getDev2Serial());
                LOG.info("configDoubleTierMlag: deviceSerials: {}", mlagDevices);

                List<Device> deviceList = db1.table("device").whereEq("site_id", mlag.getSiteId()).andEq("status", 1).andEq("failed_login", 0).andIn("serial", mlagDevices).andEq("device_type", "Switch").selectList("*", Device.class);

                if (deviceList.size() == 2) {
                    // The same list is passed each time, so callables from all pairs pile up for
                    // the single batch below.
                    getMlagCallableList(mlag, callableArrayList, mlagDevices);
                } else {
                    List<String> deviceDbSerialsList = deviceList.stream().map(Device::getSerial).collect(Collectors.toList());
                    errorDevices.addAll(mlagDevices.stream().filter(mlagDevice -> !deviceDbSerialsList.contains(mlagDevice)).collect(Collectors.toList()));
                    LOG.error("Not all devices available with the given site {}: Devices not available : {}", mlag.getSiteId(), errorDevices);
                    msgMap.put("errorDevices", errorDevices);
                    returnMsg.put("data", msgMap);
                    throw new FlowException(ErrorCode.DEVICE_NOT_EXISTS);
                }
            }
            //sending multi-thread call to Switches
            Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
            ArrayList<Msg> failMsgArrayList = ((HashMap<String, ArrayList<Msg>>) msgMultiThread.get("result")).get("failMsg");
            failMsgArrayList.forEach(failMsg -> {
                LOG.error("DeviceServiceImpl: MultiThreadImpl configDoubleTierMlag failMsg {}", failMsg);
                errorDevices.add((String) failMsg.get("serial"));
            });

            if (errorDevices.isEmpty()) {
                //if success
                for (Mlag mlag : mlagList) {
                    db1.table("mlag").setEntity(mlag).insert();
                }
            } else {
                //if any failure
                LOG.error("configDoubleTierMlag failed for the device/devices: {}", errorDevices);
                returnMsg.getResp().setRespCode(ErrorCode.MLAG_CONFIG_FAILED);
            }
            msgMap.put("errorDevices", errorDevices);
            returnMsg.put("data", msgMap);
        } catch (FlowException fe) {
            LOG.error("Exception occurred: {}", fe.getMsg().getResp().getRespMsg());
            returnMsg = fe.getMsg();
        } catch (SQLException se) {
            LOG.error("SQLException occurred: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        }
        return returnMsg;
    }

    @Override
    public boolean checkIfAPDevice(String serial) {
        try {
            Device device = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
            if (device.getDeviceType().equals("AP") || device.getDeviceType().equals("Router")) {
                return true;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    @Override
    public Msg getMlagPortList(List<ValidMlagPorts> validMlagPorts) {
        Msg msg = new Msg();
        ArrayList<Callable<Msg>> mlagPortList = new ArrayList<>();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        Msg failPortList = new Msg();
        try {
            // "status" stays false unless some requested port is found in a LAG.
            failPortList.put("status", false);
            for (ValidMlagPorts device : validMlagPorts) {
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {
                        Msg switchConfigLag = switchInterface.swcfgLag(device.getSerial());
                        switchConfigLag.put("device", device);
                        return switchConfigLag;
                    }
                };
                mlagPortList.add(callable);
            }

            Msg msgMultiThread = multiThread.createFutureTask(mlagPortList);
            ArrayList<Msg> failMsgArrayList = ((HashMap<String, ArrayList<Msg>>) msgMultiThread.get("result")).get("failMsg");
            if (failMsgArrayList.isEmpty()) {
                ArrayList<Msg> successArrayList = ((HashMap<String, ArrayList<Msg>>) msgMultiThread.get("result")).get("successMsg");
                successArrayList.parallelStream().forEach(eachSuccessMsg -> {
                    // The anonymous subclass keeps SwitchConfigLagGroup as the type argument of
                    // its generic superclass, so ONode can build a list of that element type
                    // instead of plain maps.
                    List<SwitchConfigLagGroup> switchConfig = ONode.deserialize(ONode.stringify(eachSuccessMsg.get("switchConfigLagGroup")), new ArrayList<SwitchConfigLagGroup>() {
                    }.getClass());
                    ValidMlagPorts device = eachSuccessMsg.get("device");
                    List<Integer> devicePortList = device.getPorts();
                    HashSet<Integer> portList = new HashSet<>();
                    for (SwitchConfigLagGroup deviceConfig : switchConfig) {
                        // Only static LAGs (not auto) with members are checked, and scanning stops
                        // once every requested port is found. Example: ports [5,6], LAG1 members
                        // [5], LAG2 members [6,7] gives {5,6} and status true.
                        if (!devicePortList.isEmpty() && !deviceConfig.getAutoLag() && !deviceConfig.getMembers().isEmpty() && portList.size() != devicePortList.size()) {
                            for (Integer eachDevicePort : devicePortList) {
                                if (deviceConfig.getMembers().contains(eachDevicePort)) {
                                    portList.add(eachDevicePort);
                                    failPortList.put("status", true);
                                }
                            }
                            // The serial entry is written for every qualifying LAG, so a switch
                            // can be listed with an empty set when none of its requested ports are
                            // LAG members.
                            failPortList.put(device.getSerial(), portList);
                        }
                    }
                    // Dropping any "resp" entry leaves failPortList with only "status" and the
                    // per-serial port sets.
                    failPortList.remove("resp");
                    msg.put("failPortList", failPortList);
                    LOG.info("getMlagPortList Msg data {}", msg);
                });
            } else {
                msg.getResp().setRespCode(ErrorCode.PORT_VALIDATION_ERROR);
            }
        } catch (Exception e) {
            LOG.error("getMlagPortList Exception Error", e);
        }
        return msg;
    }

    @Override
    public Msg frMeshConfig(String serial, Long siteId) {
        LOG.info("frMeshConfig {}, {} : ", serial, siteId);
        // Only other APs whose status is one of these values receive the new AP in their
        // fast-roaming setup.
        List<Integer> list = Arrays.asList(new Integer[]{1, 3, 5});
        Msg msg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();

        Callable<Msg> callable = () -> {
            //To fetch list of devices excluding newly onboarded AP device.
            List<Device> deviceList = db1.table("device").whereEq("site_id", siteId).andNeq("serial", serial).andEq("failed_login", 0).andIn("status", list).andEq("device_type", "AP").selectList("*", Device.class);

            //Push FastRoaming configuration to newly added AP device.
            if (deviceList.size() > 0) {
                // The new AP is configured with no peer serial. Each existing AP is then given the
                // new AP's serial. This happens only when the site already has another AP.
                Msg frResponse = switchInterface.addFastRoaming(serial, siteId, null);
                if (frResponse.getResp().getRespCode() == 0) {
                    LOG.info("Adding FastRoaming Success.");
                    msg.setRespCode(ErrorCode.SUCCESS);
                } else {
                    LOG.info("Adding FastRoaming Failed.");
                    msg.setRespCode(ErrorCode.FR_CONFIG_FAILED);
                }

                //Pushing MAC of newly onboarded AP device to existing onboarded AP devices.
                for (Device device : deviceList) {
                    Msg response = switchInterface.addFastRoaming(device.getSerial(), siteId, serial);
                    if (response.getResp().getRespCode() == 0) {
                        LOG.info("Pushed MAC of newly onboarded AP device to existing onboarded AP devices");
                        msg.setRespCode(ErrorCode.SUCCESS);
                    } else {
                        LOG.info("Pushing MAC of newly onboarded AP device to existing onboarded AP devices Failed.");
                        msg.setRespCode(ErrorCode.FR_CONFIG_FAILED);
                    }
                }
            }

            //Enabling roaming scan.
            Msg roamScanEnable = switchInterface.enableRoamingScan(serial, siteId);
            LOG.info("Enabling roaming scan status: {} ", ONode.stringify(roamScanEnable));
            if (roamScanEnable.getResp().getRespCode() == 0) {
                deviceService.updateDeviceLastSyncTime(serial);
                msg.setRespCode(ErrorCode.SUCCESS);
                LOG.info("Enabling roaming scan Success.");
            } else {
                msg.setRespCode(ErrorCode.ROAMING_SCAN_FAILED);
                LOG.info("Enabling roaming scan Failed.");
            }

            //Adding okcRoaming.
            Msg okcRoaming = switchInterface.addOkcRoaming(serial, siteId);
            if (okcRoaming.getResp().getRespCode() == 0) {
                deviceService.updateDeviceLastSyncTime(serial);
                LOG.info("Adding okcRoaming Success.");
                msg.setRespCode(ErrorCode.SUCCESS);
            } else {
                LOG.info("Adding okcRoaming Failed.");
                msg.setRespCode(ErrorCode.OKC_CONFIG_FAILED);
            }

            //Enabling InstantMesh.
            Msg enableMesh = switchInterface.enableInstantMesh(serial);
            // Adding mesh and the onboard check run only after mesh is enabled, and only if each
            // earlier step succeeds.
            if (enableMesh.getResp().getRespCode() == 0) {
                LOG.info("Enabling InstantMesh Success.");
                deviceService.updateDeviceLastSyncTime(serial);

                //Adding InstantMesh.
                Msg addMesh = switchInterface.addInstantMesh(serial, siteId);
                if (addMesh.getResp().getRespCode() == 0) {
                    LOG.info("Adding InstantMesh Success.");
                    deviceService.updateDeviceLastSyncTime(serial);

                    //InstantMesh onboard check status.
                    Msg meshStatusCheck = switchInterface.meshOnboardCheck(serial);
                    if (meshStatusCheck.getResp().getRespCode() == 0) {
                        deviceService.updateDeviceLastSyncTime(serial);
                        LOG.info("InstantMesh Status check Success.");
                        msg.setRespCode(ErrorCode.SUCCESS);
                    } else {
                        LOG.info("InstantMesh Status check Failed.");
                        msg.setRespCode(ErrorCode.MESH_CONFIG_FAILED);
                    }
                    // The results of these per-AP mesh calls are not checked and do not change
                    // msg.
                    List<String> getSerial = switchInterface.apSerialList(siteId);
                    if (getSerial != null && !getSerial.isEmpty()) {
                        for (String sl : getSerial) {
                            switchInterface.addInstantMesh(sl, siteId);
                            deviceService.updateDeviceLastSyncTime(serial);
                        }
                    }
                } else {
                    LOG.info("Adding InstantMesh Failed.");
                    msg.setRespCode(ErrorCode.MESH_CONFIG_FAILED);
                }
            } else {
                LOG.info("Enabling InstantMesh Failed.");
                msg.setRespCode(ErrorCode.MESH_CONFIG_FAILED);
            }
            return msg;
        };
        callableArrayList.add(callable);

        // The caller gets MultiThreadImpl's batch result, not msg directly.
        return multiThread.createFutureTask(callableArrayList);
    }

    @Override
    public Mesh getMeshBySite(Long siteId){
        Mesh mesh = new Mesh();
        try {
            mesh = db1.table("mesh").whereEq("site_id", siteId).selectItem("*", Mesh.class);
        } catch (SQLException e) {
            LOG.error("DeviceServiceImpl getMeshBySite SQLException: ", e);
        }

        LOG.info("Response getMeshBySite {} : ", mesh);
        return mesh;
    }

    @Override
    public OkcRoaming getOkcBySite(Long siteId){
        OkcRoaming okc = new OkcRoaming();
        try {
            okc = db1.table("okc_roaming").whereEq("site_id", siteId).selectItem("*", OkcRoaming.class);
        } catch (SQLException e) {
            LOG.error("DeviceServiceImpl getMeshBySite SQLException: ", e);
        }

        LOG.info("Response getOkcBySite {} : ", okc);
        return okc;
    }
}
