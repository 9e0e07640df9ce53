package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.ValidatePortConnectionsSwitchDTO;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.ProfileTemplate;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.exceptions.FlowException;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import org.noear.snack.ONode;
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
    SiteService siteService;

    private static Logger LOG = LoggerFactory.getLogger(DeviceServiceImpl.class);

    /**
     * The stored site password is decrypted before it is sent to the switch. Any nonzero switch
     * response code is rethrown as a FlowException carrying that code.
     */
    private void syncPass(Device device, String avuiUser, String sitePassword, String originPassword) throws FlowException {
        // decrypt
        String pass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), sitePassword);
        Msg msg = switchInterface.modifyPwd(device, avuiUser, pass, originPassword);
        LOG.info("sync pass response msg", ONode.stringify(msg));
        if (msg.getResp().getRespCode() != 0)
            throw new FlowException(msg.getResp().getRespCode());

    }

    @Override
    public Msg updatePreference(List<Device> reOrder) {
        LOG.debug("DeviceServiceImpl updatePreference {}", reOrder);
        Msg msg = new Msg();
        try {
            for (Device n : reOrder) {
                LOG.info("DeviceServiceImpl updatePreference {} {} {} ", n.getSerial(), n.getSiteId(), n.getIndexval());
                final int update = db1.table("device").set("index_val", n.getIndexval())
                        .whereEq("serial", n.getSerial())
                        .andEq("site_id", n.getSiteId()).update();

                LOG.info("update value {}",update);
            }
        } catch (SQLException throwables) {
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.debug("DeviceServiceImpl updatePreference SQLException Error", throwables);
        }

        return msg;

    }

    @Override
    public Msg swcfgPortApiForDeviceList(List<Device> deviceList) {
        Msg returnMsg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> swcfgPortArrayList = new ArrayList<>();
        deviceList.forEach(eachDevice -> {
            Callable<Msg> callable = () -> {

                ProxyRequest request = new ProxyRequest("GET", eachDevice.getSerial());
                request.setPath("/api/v1/swcfg_port?portid=all&loop=true");
                Msg fetchSwcfgPort = switchInterface.call(request);
                fetchSwcfgPort.put("serial", eachDevice.getSerial());
                fetchSwcfgPort.put("switchName", eachDevice.getSystemName());
                fetchSwcfgPort.put("switchModel", eachDevice.getSwitchModel());

                return fetchSwcfgPort;

            };
            swcfgPortArrayList.add(callable);
        });

        Msg callMultiThread = multiThread.createFutureTask(swcfgPortArrayList);
        // The task runner returns its results under result.successMsg, result.failMsg and
        // result.fail, and these casts depend on that shape.
        ArrayList<Msg> successMsgs = (ArrayList<Msg>) ((HashMap) callMultiThread.get("result")).get("successMsg");
        ArrayList<Msg> failMsg = (ArrayList<Msg>) ((HashMap) callMultiThread.get("result")).get("failMsg");
        ArrayList<String> failDevices = (ArrayList<String>) ((HashMap) callMultiThread.get("result")).get("fail");

        returnMsg.put("success", successMsgs);
        returnMsg.put("fail", failMsg);
        returnMsg.put("failDevices", failDevices);

        return returnMsg;
    }

    /**
     * Flattens unit -> slot -> port into one list of port maps. The stringify/deserialize round
     * trips turn each nested node into plain Map/List values. Ports from all units and slots are
     * merged, so a lookup by portName takes the first match.
     */
    private List<HashMap<String, Object>> getAllPortsFromSwcfgPort(Map<String, Object> switchPortConfig) {
        List<HashMap<String, Object>> eachUnitEachSlotAllPorts = new ArrayList<>();
        List<Object> unitDevice1 = ONode.deserialize(ONode.stringify(switchPortConfig.get("unit")), List.class);
        unitDevice1.forEach(eachUnit -> {
            Map<String, Object> eachUnitMap = ONode.deserialize(ONode.stringify(eachUnit), Map.class);
            List<Object> eachUnitSlotList = ONode.deserialize(ONode.stringify(eachUnitMap.get("slot")), List.class);
            eachUnitSlotList.forEach(eachUnitEachSlot -> {
                Map<String, Object> eachUnitEachSlotDevice1 = ONode.deserialize(ONode.stringify(eachUnitEachSlot), Map.class);
                eachUnitEachSlotAllPorts.addAll((Collection) ONode.deserialize(ONode.stringify(eachUnitEachSlotDevice1.get("port")), List.class));
            });

        });
        return eachUnitEachSlotAllPorts;
    }

    @Override
    public Msg validatePortConnections(Long siteId, List<ValidatePortConnectionsSwitchDTO> switches, boolean ifStacking) {
        Msg returnMsg = new Msg();
        Set<String> failDevices = new HashSet<>();
        int validationCheckTimeout = 15;
        long delayAfterEachIteration = 1;
        ArrayList<Map<String, String>> failedPorts = new ArrayList<>();

        try {
            List<String> switchSerialListParam = switches.stream().map(ValidatePortConnectionsSwitchDTO::getSerial).collect(Collectors.toList());

            List<Device> deviceList = ((DbTableQuery) ((DbTableQuery) db1.table("device")
                    .whereEq("site_id", siteId)
                    .andEq("status", 1)
                    .andEq("failed_login", 0)
                    .andIn("serial", switchSerialListParam))
                    .andEq("device_type", "Switch"))
                    .selectList("*", Device.class);

            // Exactly two online, logged-in switches of this site must match the given serials.
            // device1 is whichever row the query returns first, and only its LLDP table is read.
            if (deviceList.size() == 2) {

                Device device1 = deviceList.get(0);
                Device device2 = deviceList.get(1);
                // orElseThrow raises NoSuchElementException when a found device has no entry in
                // the request, and that is reported as DATA_PARSE_ERROR.
                Set<String> device1ParamPortNameSet = switches.stream()
                        .filter(eachSwitchParam -> eachSwitchParam.getSerial().equals(device1.getSerial()))
                        .findFirst().orElseThrow()
                        .getPorts().stream()
                        .map(ValidatePortConnectionsSwitchDTO.Port::getPortName)
                        .collect(Collectors.toSet());

                // poll the LLDP neighbors of device1 until the expected links show up or the timeout passes
                long startTime = System.currentTimeMillis();
                int iterationNumber = 0;
                while (true) {
                    // This is checked before each attempt, so at least one neighbor query always
                    // runs. Polling stops after about 15 s (15 * 1000 ms), and only a port
                    // mismatch waits 1 s before retrying. A timeout keeps the last code set,
                    // normally INVALID_PORT_CONNECTIONS.
                    if ((System.currentTimeMillis() - startTime) > (validationCheckTimeout * 1000)) {
                        break;
                    }
                    LOG.info("iteration number {} at {} prev resp {} checking ......... ", ++iterationNumber, LocalDateTime.now(), ONode.stringify(returnMsg.getResp()));
                    //check connected ports status
                    Msg deviceNeighborCall = switchInterface.getDeviceNeighbor(device1);
                    if (deviceNeighborCall.getResp().getRespCode() == 0) {


                        List<HashMap> lldpRowsDevice1 = ONode.loadObj(deviceNeighborCall.get("lldpRemoteDevice"))
                                .get("rows")
                                .toObjectList(HashMap.class);
                        Set<Integer> device1ParamPortIdSet = switches.stream()
                                .filter(eachSwitchParam -> eachSwitchParam.getSerial().equals(device1.getSerial()))
                                .findFirst().orElseThrow()
                                .getPorts().stream()
                                .map(ValidatePortConnectionsSwitchDTO.Port::getPortId)
                                .collect(Collectors.toSet());

                        Set<String> device2ParamPortNameSet = switches.stream()
                                .filter(eachSwitchParam -> eachSwitchParam.getSerial().equals(device2.getSerial()))
                                .findFirst().orElseThrow()
                                .getPorts().stream()
                                .map(ValidatePortConnectionsSwitchDTO.Port::getPortName)
                                .collect(Collectors.toSet());

                        // An LLDP row of device1 counts only if its local port id was requested
                        // and its neighbor MAC equals device2's base MAC. remotePortId is then
                        // device2's port name. A non-numeric portNum raises NumberFormatException,
                        // reported as DATA_PARSE_ERROR.
                        Set<String> device1RemotePortNameSet = lldpRowsDevice1.stream()
                                .filter(lldpEachRow -> device1ParamPortIdSet.contains(Integer.parseInt(lldpEachRow.get("portNum").toString())))
                                .filter(lldpEachRow -> lldpEachRow.get("hostMacAddress").toString().equals(device2.getBaseMac()))
                                .map(lldpEachRow -> lldpEachRow.get("remotePortId").toString())
                                .collect(Collectors.toSet());

                        // Every requested device2 port must be seen on device1, and extra links
                        // are ignored. If no device2 ports are requested, this passes on the first
                        // attempt.
                        if (device1RemotePortNameSet.containsAll(device2ParamPortNameSet)) {

                            if (ifStacking) {
                                //getting swcfg_ports from device
                                Msg swcfgPortApiMsg = swcfgPortApiForDeviceList(deviceList);

                                Optional<Msg> device1SwcfgPort = ((ArrayList<Msg>) (swcfgPortApiMsg.get("success"))).stream()
                                        .filter(eachSwcfgPort -> eachSwcfgPort.get("serial").toString().equals(device1.getSerial()))
                                        .findFirst();

                                Optional<Msg> device2SwcfgPort = ((ArrayList<Msg>) (swcfgPortApiMsg.get("success"))).stream()
                                        .filter(eachSwcfgPort -> eachSwcfgPort.get("serial").toString().equals(device2.getSerial()))
                                        .findFirst();

                                // Switches whose swcfg_port fetch failed are reported alongside
                                // the port result.
                                failDevices.addAll((ArrayList<String>) (swcfgPortApiMsg.get("fail")));

                                if (device1SwcfgPort.isPresent() && device2SwcfgPort.isPresent()) {

                                    Map<String, Object> switchPortConfigDevice1 = ONode.deserialize(ONode.stringify(device1SwcfgPort.get().get("switchPortConfig")), Map.class);
                                    List<HashMap<String, Object>> eachUnitEachSlotAllPortsDevice1 = getAllPortsFromSwcfgPort(switchPortConfigDevice1);

                                    Map<String, Object> switchPortConfigDevice2 = ONode.deserialize(ONode.stringify(device2SwcfgPort.get().get("switchPortConfig")), Map.class);
                                    List<HashMap<String, Object>> eachUnitEachSlotAllPortsDevice2 = getAllPortsFromSwcfgPort(switchPortConfigDevice2);

                                    // Here device1 ports are matched by name, where the connection
                                    // check above used ids.
                                    lldpRowsDevice1.stream()
                                            .filter(lldpEachRow -> device1ParamPortNameSet.contains(lldpEachRow.get("portName").toString()))
                                            .filter(lldpEachRow -> device2ParamPortNameSet.contains(lldpEachRow.get("remotePortId").toString()))
                                            .filter(lldpEachRow -> lldpEachRow.get("hostMacAddress").toString().equals(device2.getBaseMac()))
                                            .forEach(filteredLldpRow -> {
                                                String device1PortName = filteredLldpRow.get("portName").toString();
                                                String device1RemotePortName = filteredLldpRow.get("remotePortId").toString();

                                                Optional<HashMap<String, Object>> device1EachSwcfgPort = eachUnitEachSlotAllPortsDevice1.stream()
                                                        .filter(eachPort -> eachPort.get("portName").toString().equals(device1PortName))
                                                        .findFirst();
                                                Optional<HashMap<String, Object>> device2EachSwcfgPort = eachUnitEachSlotAllPortsDevice2.stream()
                                                        .filter(eachPort -> eachPort.get("portName").toString().equals(device1RemotePortName))
                                                        .findFirst();


                                                if (device1EachSwcfgPort.isPresent() && device2EachSwcfgPort.isPresent()) {

                                                    String device1PortLinkSpeed = device1EachSwcfgPort.get().get("linkSpeed").toString();
                                                    String device2PortLinkSpeed = device2EachSwcfgPort.get().get("linkSpeed").toString();

                                                    LOG.info("Linkspeed for connected ports {}[{}]: {} ----> {}[{}]: {}",
                                                            device1.getSerial(), device1PortName, device1PortLinkSpeed, device2.getSerial(), device1RemotePortName, device2PortLinkSpeed);

                                                    // Link speeds are compared as the switch reports
                                                    // them, as strings. Each mismatching pair is
                                                    // recorded and the loop goes on, so every bad pair
                                                    // is listed. When rows set different codes, the last
                                                    // one set wins.
                                                    if (!device1PortLinkSpeed.equals(device2PortLinkSpeed)) {
                                                        failedPorts.add(Map.of(device1.getSerial(), device1PortName, device2.getSerial(), device1RemotePortName));
                                                        returnMsg.setRespCode(ErrorCode.STACKING_PORT_SPEED_UNEQUAL);
                                                    }
                                                } else {
                                                    LOG.error("handled missing portName in swcfg_port {}: {}, {}: {}",
                                                            device1PortName, device1EachSwcfgPort.isPresent(), device1RemotePortName, device2EachSwcfgPort.isPresent());
                                                    returnMsg.setRespCode(ErrorCode.MISSING_PHYSICAL_PORT_STATUS);
                                                }

                                            });
                                } else {
                                    LOG.error("handled missing swcfg_port data {}: {}, {}: {}",
                                            device1.getSerial(), device1SwcfgPort.isPresent(), device2.getSerial(), device2SwcfgPort.isPresent());
                                    returnMsg.setRespCode(ErrorCode.MISSING_PHYSICAL_PORT_STATUS);
                                }

                            }

                            // Leaves the polling loop once the links are confirmed, whether or not
                            // the speed check found problems.
                            break;

                        } else {
                            LOG.error("provided device2 portNames {}, vs portNames collected from device1 lldp {}", device2ParamPortNameSet, device1RemotePortNameSet);
                            returnMsg.setRespCode(ErrorCode.INVALID_PORT_CONNECTIONS);
                            Thread.sleep(delayAfterEachIteration * 1000);
                        }
                    } else {
                        failDevices.add(device1.getSerial());
                        LOG.error("neighbor fail device {} and response is: {}", failDevices, deviceNeighborCall.getResp());
                        // A failed neighbor query ends polling at once and passes the switch's own
                        // response through.
                        returnMsg.setResp(deviceNeighborCall.getResp());
                        break;
                    }
                }

            } else {
                // Requested serials that the query did not return are reported as unavailable. If
                // every serial was found but the count is not two, this list may stay empty.
                failDevices.addAll(switchSerialListParam.stream()
                        .filter(switchSerialParam -> !deviceList.stream()
                                .map(Device::getSerial)
                                .collect(Collectors.toList())
                                .contains(switchSerialParam))
                        .collect(Collectors.toList()));
                LOG.error("unavailable devices: {}", failDevices);
                returnMsg.setRespCode(ErrorCode.DEVICE_NOT_EXISTS);
            }


        } catch (NumberFormatException np) {
            LOG.error("handled NumberFormatException: ", np);
            returnMsg.setRespCode(ErrorCode.DATA_PARSE_ERROR);
        } catch (NoSuchElementException noSuchElementException) {
            LOG.error("handled NoSuchElementException: ", noSuchElementException);
            returnMsg.setRespCode(ErrorCode.DATA_PARSE_ERROR);
        } catch (SQLException se) {
            LOG.error("handled SQLException: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so callers can still see the
            // interrupt.
            Thread.currentThread().interrupt();
            LOG.error("InterruptedException handled", e);
            returnMsg.setRespCode(ErrorCode.IO_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general Exception: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);

        }


        // Both lists are attached on every path, including errors, so callers can always read
        // them.
        returnMsg.put("failedPorts", failedPorts);
        returnMsg.put("failDevices", failDevices);
        return returnMsg;
    }

    /*
     * M4350 switches do not support stacking with an AVB profile on any model,
     * nor with an SMPTE profile on the M4350-16V4C and M4350-40X models.
     */
    @Override
    public Msg ifDeviceStackEligible(Long siteId, String deviceSerial) {
        Msg returnMsg = new Msg();
        String AVB_STRING = "Audio Video AVB";
        String SMPTE_STRING = "Audio Video SMPTE";

        try {
            Site site = siteService.findSiteById(siteId);

            // A site that is missing or has no id cannot be checked.
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }

            Device device = ((DbTableQuery) db1.table("device")
                    .whereEq("site_id", siteId)
                    .andEq("serial", deviceSerial))
                    .selectItem("*", Device.class);

            // A device with an empty or missing serial is reported as an unreachable switch.
            if (device.getSerial() == null || device.getSerial().isEmpty()) {
                throw new FlowException(ErrorCode.CAN_NOT_ACESS_SWITCH);
            }

            if (device.getStatus() != 1) {
                throw new FlowException(ErrorCode.SWITH_OFF_LINE);
            }
            if (device.getFailedLogin() != 0) {
                throw new FlowException(ErrorCode.DEVICE_LOGIN_FAILED);
            }
            // The model prefix is matched case-insensitively here.
            if (!device.getSwitchModel().toLowerCase().startsWith("m4350")) {
                return returnMsg;
            } else {

                List<SiteProfile> siteProfiles = ((DbTableQuery) db1.table("siteprofile")
                        .whereEq("site_id", siteId))
                        .selectList("profile_template_id", SiteProfile.class);

                // Profile types come from the site's assigned templates plus those reported by the
                // switch itself, so either source can block stacking.
                Set<Long> dbProfileTemplateIdSet = siteProfiles.stream().map(SiteProfile::getProfileTemplateId).collect(Collectors.toSet());
                List<ProfileTemplate> profileTemplates = db1.table("profiletemplate").selectList("*", ProfileTemplate.class);

                Set<String> profileTemplateNameSet = profileTemplates.parallelStream()
                        .filter(eachProfileTemplate -> dbProfileTemplateIdSet.contains(eachProfileTemplate.getId()))
                        .map(ProfileTemplate::getProfileType)
                        .collect(Collectors.toSet());

                Msg switchProfilesMsg = switchInterface.fetchSwitchProfiles(device.getSerial());
                if (switchProfilesMsg.getResp().getRespCode() == 0) {

                    ArrayList<HashMap<String, Object>> switchProfileList =
                            ONode.deserialize(ONode.stringify(switchProfilesMsg.get("profileList")), ArrayList.class);
                    profileTemplateNameSet.addAll(switchProfileList.parallelStream()
                            .map(eachSwitchProfile -> eachSwitchProfile.get("profileType").toString())
                            .collect(Collectors.toSet()));

                } else {
                    // If the switch profile fetch fails, the check still runs on the site
                    // templates alone. A blocking profile found later replaces this code.
                    returnMsg.setRespCode(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
                }

                LOG.info("Available profile-types in device: {} are {}", device.getSerial(), ONode.stringify(profileTemplateNameSet));

                // AVB blocks stacking on every M4350 model.
                if (profileTemplateNameSet.contains(AVB_STRING)) {
                    LOG.error("AVB -> stacking not supported in device: {}, model: {}", device.getSerial(), device.getSwitchModel());
                    throw new FlowException(ErrorCode.FAILED_STACKING_IN_M4350_FOR_AVB);
                }

                // SMPTE blocks only M4350-16V4C, matched exactly ignoring case, and models
                // starting with "M4350-40X", matched case-sensitively.
                if (profileTemplateNameSet.contains(SMPTE_STRING)
                        && (device.getSwitchModel().equalsIgnoreCase("M4350-16V4C") || device.getSwitchModel().startsWith("M4350-40X"))) {
                    LOG.error("SMPTE -> stacking not supported in device: {}, model: {}", device.getSerial(), device.getSwitchModel());
                    throw new FlowException(ErrorCode.FAILED_STACKING_IN_M4350_FOR_SMPTE);
                }


            }

        } catch (FlowException fe) {
            LOG.error("handled flow Exception: ", fe);
            // Every rejection above is a FlowException, and its response is copied into the
            // returned Msg.
            returnMsg.setResp(fe.getMsg().getResp());
        } catch (SQLException se) {
            LOG.error("handled SQLException: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general Exception: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);

        }
        return returnMsg;
    }
}
