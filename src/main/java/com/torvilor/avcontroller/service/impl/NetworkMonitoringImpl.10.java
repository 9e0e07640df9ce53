package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.NetworkMonitoringService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ErrorCode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import org.noear.snack.ONode;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class NetworkMonitoringImpl implements NetworkMonitoringService {

    DbContext db1 = Config.db1;

    @Inject
    SwitchInterface switchInterface;
    @Inject
    DeviceService deviceService;
    private static Logger LOG = LoggerFactory.getLogger(NetworkMonitoringImpl.class);


    /**
     * Builds one statistics row per router port across the given devices. Each device is queried
     * in its own task, and rows from failed tasks are appended as they are.
     */
    @Override
    public ArrayList<Msg> getRouterPortStatistics(List<Device> devices) {
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callablePortStatsArrayList = new ArrayList<>();
        String portStatsApi = "/api/v2/portStats";
        String interfaceApi = "/api/v2/interface";
        String vlanApi = "/api/v2/vlan";
        String deviceInfoApi = "/api/v2/deviceInfo";


        for (Device eachOnlineDevice : devices) {

            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    Msg call = new Msg();
                    call.put("serial", eachOnlineDevice.getSerial());
                    call.put("switchName", eachOnlineDevice.getSystemName());
                    call.put("switchModel", eachOnlineDevice.getSwitchModel());
                    ArrayList<HashMap> portStats = new ArrayList<>();
                    ArrayList<HashMap> interfaceList = new ArrayList<>();
                    ArrayList<HashMap> vlanList = new ArrayList<>();

                    HashMap deviceInfoList = new HashMap();

                    List<String> portStatisticsApis = new ArrayList<>(List.of(portStatsApi, interfaceApi, vlanApi, deviceInfoApi));
                    LOG.debug("Router: networkStatistics - allPortStatsData: portStatisticsApis : {} ", portStatisticsApis);

                    // Each of the four paths is fetched in parallel and keyed by its own path, so
                    // the keys never collide. Collectors.toMap rejects null values, so
                    // switchInterface.call must return a Msg for every path.
                    Map<String, Msg> allPortStatsData = portStatisticsApis.parallelStream().collect(Collectors.toMap(eachApi -> eachApi, eachApi -> {
                        ProxyRequest proxyRequest = new ProxyRequest("GET", eachOnlineDevice.getSerial());
                        proxyRequest.setPath(eachApi);
                        Msg msg = switchInterface.call(proxyRequest);
                        LOG.debug("Router: networkStatistics - allPortStatsData: msg : {} ", ONode.stringify(msg));
                        return msg;
                    }));

                    LOG.debug("Router: networkStatistics - getRouterPortStatistics : {} ", ONode.stringify(allPortStatsData));
                    Msg portStatsMsg = allPortStatsData.get(portStatsApi);
                    Msg interfaceMsg = allPortStatsData.get(interfaceApi);
                    Msg vlanMsg = allPortStatsData.get(vlanApi);
                    Msg deviceInfoMsg = allPortStatsData.get(deviceInfoApi);

                    // The other three responses are read only when portStats succeeded. Otherwise
                    // the portStats response is copied onto the result and all lists are sent
                    // empty.
                    if (portStatsMsg.getResp().getRespCode() == 0) {
                        portStats = (ArrayList<HashMap>) ((HashMap<?, ?>) ((HashMap<?, ?>) portStatsMsg.get("portStats")).get("trafficStats")).get("wiredPortStats");
                        LOG.debug("Router: networkStatistics - getRouterPortStatistics portStats: {} ", ONode.stringify(portStats));

                        // Only the first entry is checked for a Port key. The flattening step
                        // later reads Port from every entry.
                        if (portStats != null && !portStats.isEmpty() && !portStats.get(0).containsKey("Port")) {
                            call.setRespCode(ErrorCode.PORT_STATS_PORT_NAME_MISSING);
                        }
                        if (interfaceMsg.getResp().getRespCode() == 0) {
                            interfaceList = (ArrayList<HashMap>) interfaceMsg.get("ifConfig");
                            LOG.debug("Router: networkStatistics - getRouterPortStatistics interfaceList: {} ", ONode.stringify(interfaceList));
                        }
                        if (vlanMsg.getResp().getRespCode() == 0) {
                            vlanList = (ArrayList<HashMap>) vlanMsg.get("vlanConfig");
                            LOG.debug("Router: networkStatistics - getRouterPortStatistics vlanList: {} ", ONode.stringify(vlanList));
                        }

                        if (deviceInfoMsg.getResp().getRespCode() == 0) {
                            deviceInfoList = (HashMap) deviceInfoMsg.get("deviceInfo");
                            LOG.debug("Router: networkStatistics - getRouterPortStatistics deviceInfoList: {} ", ONode.stringify(deviceInfoList));
                        } else call.setResp(deviceInfoMsg.getResp());
                    } else {
                        call.setResp(portStatsMsg.getResp());
                    }

                    call.put("portStats", portStats);
                    call.put("interfaceList", interfaceList);
                    call.put("vlanList", vlanList);
                    call.put("deviceInfoList", deviceInfoList);

                    return call;

                }
            };

            callablePortStatsArrayList.add(callable);

        }



        // Each callable covers one device. Successful results come back under result.successMsg
        // and failed tasks under result.failMsg.
        Msg callMultiThread = multiThread.createFutureTask(callablePortStatsArrayList);
        LOG.debug("Router : networkStatistics - callablePortStatsArrayList : {} ", ONode.stringify(callMultiThread));

        ArrayList<Msg> successMsg = (ArrayList<Msg>) ((HashMap) callMultiThread.get("result")).get("successMsg");
        ArrayList<Msg> failMsg = (ArrayList<Msg>) ((HashMap) callMultiThread.get("result")).get("failMsg");
        ArrayList<Msg> returnStats = new ArrayList<>();
        LOG.debug("Router: networkStatistics - successMsg : {} ", ONode.stringify(successMsg));

        // Each device result is flattened into one row per wired port, carrying the device
        // identity and the interface, VLAN and device info fields.
        if (!successMsg.isEmpty()) {
            successMsg.forEach(eachSucsMsg -> {
                String deviceSerial = eachSucsMsg.get("serial").toString();
                ((ArrayList<HashMap>) eachSucsMsg.get("portStats")).forEach(eachPortStats -> {
                    Msg eachPorts = new Msg();
                    String portValue = ((HashMap) eachPortStats).get("Port").toString();
                    LOG.debug("getRouterPortStatistics - PORT: {} ", portValue.toString());
                    eachPorts.putAll(((HashMap) eachPortStats));
                    eachPorts.put("serial", deviceSerial);
                    eachPorts.put("switchName", eachSucsMsg.get("switchName").toString());
                    eachPorts.put("switchModel", eachSucsMsg.get("switchModel").toString());
                    eachPorts.put("portName", eachPorts.get("Port").toString());

                    // wan2 is reported by the interface list as lan5
                    HashMap<String, String> interfaceValues;
                    if (portValue.equalsIgnoreCase("wan2")) {
                        interfaceValues = (HashMap<String, String>) ((ArrayList<HashMap>) eachSucsMsg.get("interfaceList")).stream()
                                .filter(interfaceInput -> ((String) interfaceInput.get("ifname")).toString().equals("lan5")).findFirst().orElse(null);
                    } else {
                        interfaceValues = (HashMap<String, String>) ((ArrayList<HashMap>) eachSucsMsg.get("interfaceList")).stream()
                                .filter(interfaceInput -> ((String) interfaceInput.get("ifname")).toString().equals(portValue)).findFirst().orElse(null);
                    }
                    LOG.debug("Router: networkStatistics - interfaceValues : {} ", ONode.stringify(interfaceValues));
                    if (interfaceValues != null) {
                        eachPorts.putAll(interfaceValues);
                    }


                    Optional<ONode> optionalInterfaceObject;
                    List<Integer> vlanIds = new ArrayList<>();
                    ArrayList<HashMap<String, Object>> routerVlanConfig;
                    if (portValue.equalsIgnoreCase("wan2")) {
                        // Unlike the exact match above, this lookup ignores case. It supplies the
                        // ifindex used to find VLAN membership, using the same wan2-to-lan5
                        // mapping.
                        optionalInterfaceObject = ONode.load(eachSucsMsg.get("interfaceList")).ary().stream()
                                .filter(eachInterface -> eachInterface.get("ifname").getString().equalsIgnoreCase("lan5"))
                                .findFirst();
                    } else {
                        optionalInterfaceObject = ONode.load(eachSucsMsg.get("interfaceList")).ary().stream()
                                .filter(eachInterface -> eachInterface.get("ifname").getString().equalsIgnoreCase(portValue))
                                .findFirst();
                    }

                    // Collect the VLANs that have this port as a tagged or untagged member
                    if (optionalInterfaceObject.isPresent()) {
                        // The lists are round-tripped through JSON so that they can be read as
                        // plain lists of maps.
                        routerVlanConfig = ONode.deserialize(ONode.stringify(eachSucsMsg.get("vlanList")), ArrayList.class);
                        vlanIds = routerVlanConfig.stream().map(eachVlanConfig -> {
                            try {
                                ArrayList<Integer> assignedtagPort;
                                ArrayList<Integer> assignedUntagPort;
                                // VLAN entries that lack either member list yield null and are
                                // dropped by the filter below.
                                if (eachVlanConfig.containsKey("assignedtagPort") && eachVlanConfig.containsKey("assignedUntagPort")) {
                                    assignedtagPort = ONode.deserialize(ONode.stringify(eachVlanConfig.get("assignedtagPort")), ArrayList.class);
                                    assignedUntagPort = ONode.deserialize(ONode.stringify(eachVlanConfig.get("assignedUntagPort")), ArrayList.class);
                                } else return null;
                                // The port is a member when its ifindex appears in the tagged or
                                // the untagged list.
                                Integer portIdIntType = optionalInterfaceObject.get().get("ifindex").getInt();
                                if (assignedtagPort.contains(portIdIntType) || assignedUntagPort.contains(portIdIntType)) {
                                    return Integer.valueOf(eachVlanConfig.get("vlanId").toString());
                                }
                            } catch (NumberFormatException nfe) {
                                LOG.error("handled number format exception: ", nfe);
                            }
                            return null;
                        }).filter(Objects::nonNull).collect(Collectors.toList());

                    }

                    LOG.debug("Router: networkStatistics - interfaceValues : {} ", ONode.stringify(vlanIds));
                    // vlanIds is always a list here, empty when no interface matched, so
                    // router_vlan is always present on the row.
                    if (vlanIds != null) {
                        eachPorts.put("router_vlan", vlanIds);
                    }


                    // Device info keys are merged last, so they overwrite any port or interface
                    // field with the same name in the row.
                    eachPorts.putAll(((HashMap) eachSucsMsg.get("deviceInfoList")));

                    returnStats.add(eachPorts);
                });

            });
        }

        // Failed device messages are appended after all port rows, so callers see successes first.
        returnStats.addAll(failMsg);
        LOG.debug("Router : networkStatistics - returnStats : {} ", ONode.stringify(returnStats));
        return returnStats;
    }

    /**
     * Lists the SFP+ fiber ports of the site's routers. When deviceListParam is null, the site's
     * online routers are read from the database instead.
     */
    @Override
    public ArrayList<Msg> routerFiberModules(Long siteId, List<Device> deviceListParam) {
        Msg msg = new Msg();
        List<Device> deviceDetails = null;
        ArrayList<Msg> fiberModules = new ArrayList<>();
        ArrayList<Msg> errorFiberModules = new ArrayList<>();
        ArrayList<Msg> finalFiberModules = new ArrayList<>();
        try {

            if (deviceListParam != null) {
                deviceDetails = deviceListParam;
            } else deviceDetails = db1.table("device")
                    .whereEq("site_id", siteId)
                    .andEq("status", 1)
                    .andEq("failed_login", 0)
                    .andEq("device_type", "Router")
                    .selectList("*", Device.class);
            LOG.debug("Router: routerFiberModules - deviceDetails : {} ", deviceDetails);

            if (!deviceDetails.isEmpty()) {
                List<SiteProfile> siteProfileList = db1.table("siteprofile")
                        .whereEq("site_id", siteId).selectList("profile_name, vlan_id, audio_vlan_id, control_vlan_id", SiteProfile.class);
                LOG.debug("Router: routerFiberModules - siteProfileList : {} ", siteProfileList);

                // Devices with an upgrade in progress are split off into error entries. Only the
                // remaining online devices are queried for port stats.
                HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(deviceDetails);
                deviceDetails = upgradeCheckDevices.get("onlineDevices");
                errorFiberModules.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));

                ArrayList<HashMap> allPortstats = getRouterPortStats(deviceDetails);
                // Only rows whose respCode is "0" are kept. Rows without a respCode are dropped.
                ArrayList<HashMap> portstats = (ArrayList<HashMap>) allPortstats.stream()
                        .filter(eachPortStats -> eachPortStats.containsKey("respCode"))
                        .filter(eachPortStats -> eachPortStats.get("respCode").toString().equals("0"))
                        .collect(Collectors.toList());
                LOG.debug("Router: routerFiberModules - portstats : {} ", ONode.stringify(portstats));

                List<Device> finalDeviceList = deviceDetails;
                String hyphen = "-";
                portstats.forEach(eachPortStats -> {
                    // This throws NoSuchElementException if a row's serial is not among the online
                    // devices, and that ends the whole method in the outer catch.
                    Device device = finalDeviceList.stream().filter(eachDevice -> eachDevice.getSerial().equals(eachPortStats.get("serial"))).findFirst().orElseThrow();
                    LOG.debug("Router: routerFiberModules - device : {} " , ONode.stringify(device));
                    LOG.debug("Router: routerFiberModules - ifindex: {}, Port: {}, device.getLanId: {} ", eachPortStats.get("ifindex"), eachPortStats.get("Port").toString(), device.getLanId());

                    // Only SFP+ ports that are the device's LAN port or wan1 are fiber modules
                    if((((int)eachPortStats.get("ifindex")) == device.getLanId() || (eachPortStats.get("Port").toString().equalsIgnoreCase("wan1")) ) && eachPortStats.get("mediaType").toString().equalsIgnoreCase("sfp_plus"))  {
                        String deviceSerial = eachPortStats.get("serial").toString();

                        Msg staticssmsg = new Msg();
                        staticssmsg.put("serialNumber", eachPortStats.get("serial"));
                        staticssmsg.put("port", eachPortStats.get("Port"));
                        // When RxByteSpeed is absent, the input rate is reported as the string
                        // "0".
                        staticssmsg.put("inBitRate", eachPortStats.containsKey("RxByteSpeed") ? eachPortStats.get("RxByteSpeed") : "0");
                        staticssmsg.put("linkSpeed", eachPortStats.get("linkSpeed"));
                        staticssmsg.put("linkState", eachPortStats.get("linkState"));
                        staticssmsg.put("temperature", eachPortStats.get("sysTemperatureCelsius"));
                        // Values that port stats do not provide are filled with a hyphen
                        // placeholder.
                        staticssmsg.put("txFault", hyphen);
                        staticssmsg.put("los", hyphen);
                        staticssmsg.put("faultStatus", hyphen);
                        staticssmsg.put("outBitRate", hyphen);
                        staticssmsg.put("vendorName", hyphen);
                        staticssmsg.put("partNumber", hyphen);
                        staticssmsg.put("nominalBitRate", hyphen);
                        staticssmsg.put("compliance", hyphen);
                        staticssmsg.put("possibleSpeedDetected", hyphen);
                        staticssmsg.put("voltage", hyphen);
                        staticssmsg.put("outputPower", hyphen);
                        staticssmsg.put("inputPower", hyphen);
                        staticssmsg.put("supported", hyphen);
                        staticssmsg.put("eepromInfo", List.of(hyphen));
                        staticssmsg.put("diagInfo", List.of(hyphen));
                        if (eachPortStats.get("router_vlan") != null) {
                            staticssmsg.put("vlanId", eachPortStats.get("router_vlan"));
                        } else
                            staticssmsg.put("vlanId", new ArrayList<>());
                        HashMap<Integer, String> profiles = new HashMap<>();
                        Map<Integer, String> vlanProfileMap = new HashMap<>();
                        try {
                            if (!eachPortStats.get("router_vlan").toString().isEmpty()) {
                                List<Integer> vlanlis = (List<Integer>) eachPortStats.get("router_vlan");
                                // A profile matches through its main, audio or control VLAN but is
                                // always keyed by its main VLAN. Two matching profiles with the
                                // same main VLAN make toMap throw IllegalStateException, which the
                                // outer catch handles.
                                profiles.putAll(siteProfileList.parallelStream().filter(siteProfile -> vlanlis.contains(siteProfile.getVlanId()) || vlanlis.contains(siteProfile.getAudioVlanId()) || vlanlis.contains(siteProfile.getControlVlanId())).collect(Collectors.toMap(SiteProfile::getVlanId, SiteProfile::getProfileName)));

                                vlanProfileMap = getVlanIdProfileMapping(siteProfileList, vlanlis);
                            }
                            staticssmsg.put("vlanProfileMap", vlanProfileMap);
                            staticssmsg.put("networkProfile", profiles.values());
                            // This replaces the raw router VLAN list set above, so vlanId ends up
                            // holding only the main VLAN ids of matching site profiles.
                            staticssmsg.put("vlanId", profiles.keySet());
                            Device d = finalDeviceList.stream().filter(eachDevice -> eachDevice.getSerial().equals(deviceSerial)).findFirst().orElseThrow();

                            staticssmsg.put("switchName", d.getSystemName());
                            staticssmsg.put("switchModel", d.getSwitchModel());
                            staticssmsg.put("serial", d.getSerial());
                        } catch (NoSuchElementException e) {
                            // The NoSuchElementException is rethrown unchecked and reaches the
                            // outer catch, which ends the loop.
                            throw new RuntimeException(e);
                        }

                        staticssmsg.remove("resp");
                        staticssmsg.put("portusp", eachPortStats.get("Port"));
                        fiberModules.add(staticssmsg);
                    }
                });
                LOG.debug("NetworkMonitoringImpl:  RouterFiberModules {}", fiberModules);
            }

        } catch (Exception throwable) {
            // Any failure sets ROUTER_FIBER_MODULE_FAILED on msg. The modules collected before the
            // failure are still returned.
            msg.setRespCode(ErrorCode.ROUTER_FIBER_MODULE_FAILED);
            LOG.error("NetworkMonitoringImpl: router fiberModules Exception Error", throwable);
        }
        msg.put("fiberModules", finalFiberModules);
        msg.put("errorFiberModules", errorFiberModules);
        LOG.debug("Router: NetworkMonitoringImpl - fiberModules {}", ONode.stringify(fiberModules));
        return fiberModules;
    }

}
