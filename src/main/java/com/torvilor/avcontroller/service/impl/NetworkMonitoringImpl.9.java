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
import com.torvilor.exceptions.ParamException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import org.noear.snack.ONode;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Network monitoring service implementation: access point health checks,
 * the AP connected-clients lookup, and router network and port statistics.
 */
@Component
public class NetworkMonitoringImpl implements NetworkMonitoringService {

    /**
     * Read once when the component is constructed, so a later change to Config.db1 is not seen
     * here.
     */
    DbContext db1 = Config.db1;

    @Inject
    SwitchInterface switchInterface;

    @Inject
    DeviceService deviceService;


    private static Logger LOG = LoggerFactory.getLogger(NetworkMonitoringImpl.class);

    /**
     * API will handle AP health requests for a site
     *
     * @return message with the successful and the failed devices
     */
    @Override
    public Msg apSwitchHealth(Long siteId) throws ParamException {

        Msg msg = new Msg();
        List<Device> apDeviceDetails = null;
        List<Device> deviceDetails = new ArrayList<>();
        ArrayList<Msg> errorSwitchHealthDevices = new ArrayList<>();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> apHealthList = new ArrayList<>();
        ArrayList<Msg> finalApHealth = new ArrayList<>();

        // The request body lists each field to fetch with an empty placeholder value. One map
        // instance is shared by every device task and is only serialized, so it must not be
        // modified while the tasks run.
        Map<String, Object> systemMap = new HashMap<>();
        Map<String, Object> basicSettingsMap = new HashMap<>();
        Map<String, Object> monitorMap = new HashMap<>();
        Map<String, Object> statsMap = new HashMap<>();
        Map<String, Object> wlan0Map = new HashMap<>();
        Map<String, Object> wlan1Map = new HashMap<>();
        Map<String, Object> wlan2Map = new HashMap<>();
        Map<String, Object> radioApStatusMap = new HashMap<>();
        Map<String, Object> deviceInfoMap = new HashMap<>();

        wlan0Map.put("channelUtil", "");
        wlan1Map.put("channelUtil", "");
        wlan2Map.put("channelUtil", "");
        statsMap.put("wlan0", wlan0Map);
        statsMap.put("wlan1", wlan1Map);
        statsMap.put("wlan2", wlan2Map);
        radioApStatusMap.put("wlan0", Map.of("numberOfStations", ""));
        radioApStatusMap.put("wlan1", Map.of("numberOfStations", ""));
        radioApStatusMap.put("wlan2", Map.of("numberOfStations", ""));
        deviceInfoMap.put("UpTime", "");
        monitorMap.put("ipAddress", "");
        monitorMap.put("sysSerialNumber", "");
        monitorMap.put("ethernetMacAddress", "");
        monitorMap.put("sysVersion", "");
        monitorMap.put("DeviceInfo", deviceInfoMap);
        monitorMap.put("stats", statsMap);
        monitorMap.put("radioApStatus", radioApStatusMap);
        basicSettingsMap.put("apName", "");
        systemMap.put("basicSettings", basicSettingsMap);
        systemMap.put("monitor", monitorMap);
        Map<String, Object> requestBodyMap = new HashMap<>();
        requestBodyMap.put("system", systemMap);

        try {

            apDeviceDetails = db1.table("device").whereEq("site_id",  siteId).andEq("device_type", "AP").selectList("*", Device.class);

            for (Device device : apDeviceDetails) {
                Integer status = device.getStatus();
                // Only status 1 or 3 is queried. A null or any other status is reported as failed
                // without a device call.
                if (status != null && (status == 1 || status == 3)) {
                    deviceDetails.add(device);
                } else {
                    Msg errorDevice = new Msg();
                    errorDevice.put("sysSerialNumber", device.getSerial());
                    errorDevice.put("switchModel", device.getSwitchModel());
                    // Removing "resp" leaves the failed entry with just its serial and model.
                    errorDevice.remove("resp");
                    errorSwitchHealthDevices.add(errorDevice);
                }
            }
            // Check Upgrade In Progress
            HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(deviceDetails);
            // If "onlineDevices" is absent, get returns null and the loop below throws, ending in
            // UNKONOW_ERROR.
            deviceDetails = upgradeCheckDevices.get("onlineDevices");
            errorSwitchHealthDevices.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));

            for (Device device1 : deviceDetails) {

                Callable<Msg> callable = new Callable<>() {
                    @Override
                    public Msg call() throws Exception {
                        Msg deviceMsg = new Msg();
                        deviceMsg = getApConnectedclients(device1, requestBodyMap);
                        return deviceMsg;
                    }
                };
                apHealthList.add(callable);

            }
            LOG.info("NetworkMonitoringImpl: MultiThreadImpl apSwitchHealth {}", apHealthList);
            Msg msgMultiThread = multiThread.createFutureTask(apHealthList);

            // Assumes the result map holds ArrayLists under "successMsg" and "failMsg". A
            // different shape fails the cast and is reported as UNKONOW_ERROR.
            ArrayList<Msg> switchesHealthMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("successMsg");
            switchesHealthMsgArrayList.forEach(successMsg -> {
                // Empty responses are dropped rather than listed as successes.
                if (!successMsg.isEmpty()) {
                    successMsg.remove("resp");
                    finalApHealth.add(successMsg);
                }
                LOG.info("NetworkMonitoringImpl: MultiThreadImpl apSwitchHealth successMsg {}", successMsg);
            });
            ArrayList<Msg> switchesHealthFailMsgList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("failMsg");

            errorSwitchHealthDevices.addAll(switchesHealthFailMsgList);

        } catch (Exception throwable) {
            // Devices already sorted into the two lists before the exception are still returned
            // below.
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("NetworkMonitoringImpl: MultiThreadImpl apSwitchHealth Exception Error", throwable);

        }
        // These key strings, spellings included, form the response shape, and renaming them
        // changes it.
        msg.put("Sucessdevices", finalApHealth);
        msg.put("faileddevices", errorSwitchHealthDevices);
        return msg;
    }


    /**
     * API will handle AP Connected Client requests
     *
     * @return ApConnectedclient information
     */

    public Msg getApConnectedclients(Device device, Map<String, Object> ClientRequest) {
        LOG.debug("SwitchInterfaceImpl -> getApConnectedclients: ap: {}, {}", device, ClientRequest);
        Msg msg = new Msg();
        try {
            ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
            proxyRequest.setPath("/api/v2/apConnectedClients");
            proxyRequest.setBody(ONode.stringify(ClientRequest));
            // The header value must be a string, hence the String.valueOf.
            proxyRequest.getHeaders().put("r_timeout", String.valueOf(300000));
            msg = switchInterface.call(proxyRequest);
            // The flattened result is returned only when the response has both "system" and
            // "monitor". Otherwise the raw proxy response is returned, and an apName read without
            // "monitor" is discarded.
            if (msg.getResp().getRespCode() == 0) {
                Msg m = new Msg();
                ONode load = ONode.load(msg.get("system"));
                if( load != null ) {
                    m.put("apName", load.get("basicSettings") != null ? load.get("basicSettings").get("apName") : "");
                    if( load.get("monitor") != null ) {
                        m.put("ipAddress", load.get("monitor").get("ipAddress"));
                        m.put("sysSerialNumber", load.get("monitor").get("sysSerialNumber"));
                        m.put("ethernetMacAddress", load.get("monitor").get("ethernetMacAddress"));
                        m.put("sysVersion", load.get("monitor").get("sysVersion"));
                        m.put("UpTime", load.get("monitor").get("DeviceInfo") != null ?load.get("monitor").get("DeviceInfo").get("UpTime"): "");
                        m.put("stats", load.get("monitor").get("stats"));
                        m.put("switchModel", device.getSwitchModel());
                        m.put("radioApStatus", load.get("monitor").get("radioApStatus"));
                        return m;
                    }
                }
            } else {
                // The serial lets a failed response be traced back to its device.
                msg.put("sysSerialNumber", device.getSerial());

            }
            LOG.debug("getApConnectedclients response {}", msg);
        } catch (Exception np) {
            LOG.error("getApConnectedclients Exception ", np);
        }

        return msg;
    }

    /**
     * Returns per-port statistics for routers with status 1 and failed_login 0. On any exception
     * it returns the entries collected before the failure, and the list is empty when the site has
     * no such router.
     */
    public ArrayList<Msg> routerNetworkStatistics(Long siteId) {
        LOG.debug("Router: routerNetworkStatistics - Inside : {} ", siteId);

        Msg msg = new Msg();
        List<Device> deviceDetails = null;
        ArrayList<Msg> networkStatistics = new ArrayList<>();
        ArrayList<Msg> errorNetworkStatistics = new ArrayList<>();
        try {

            deviceDetails = db1.table("device").whereEq("site_id",  siteId).andEq("status", 1)
                            .andEq("failed_login", 0).andEq("device_type", "Router")
                            .selectList("*", Device.class);

            LOG.debug("Router: routerNetworkStatistics - deviceDetails : {} ", deviceDetails);

            // With no matching router, the profile and upgrade queries are skipped and an empty
            // list is returned.
            if (!deviceDetails.isEmpty()) {

                // Getting site profile information
                List<SiteProfile> siteProfileList = db1.table("siteprofile").whereEq("site_id", siteId)
                                    .selectList("profile_name, vlan_id, audio_vlan_id, control_vlan_id", SiteProfile.class);
                LOG.debug("Router: routerNetworkStatistics - siteProfileList : {} ", siteProfileList);

                // Check Upgrade In Progress
                HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(deviceDetails);

                // Routers with an upgrade in progress are removed here and never queried for port
                // stats.
                deviceDetails = upgradeCheckDevices.get("onlineDevices");
                errorNetworkStatistics.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));

                ArrayList<HashMap> allPortstats = getRouterPortStats(deviceDetails);
                LOG.debug("Router: routerNetworkStatistics - allPortstats : {} ", ONode.stringify(allPortstats));

                // Successes were copied into plain HashMaps, so only failed responses are still
                // Msg instances here.
                List<Msg> failPortstats = allPortstats.stream().filter(eachPortStats -> eachPortStats instanceof Msg).map(eachPortStats -> (Msg) eachPortStats)// List of all failure swcfgAndPortstats
                                         .filter(eachPortStats -> eachPortStats.getResp().getRespCode() != 0)
                                         .collect(Collectors.toList());

                ArrayList<HashMap> portstats = (ArrayList<HashMap>) allPortstats.stream()
                                                   .filter(eachPortStats -> eachPortStats.containsKey("respCode"))
                                                   .filter(eachPortStats -> (eachPortStats.get("respCode").toString()).equals("0"))
                                                   .collect(Collectors.toList());
                LOG.debug("Router: routerNetworkStatistics - portstats : {} ", ONode.stringify(portstats));

                errorNetworkStatistics.addAll(failPortstats);
                if (!portstats.isEmpty() && (portstats.get(0) instanceof Msg) && ((Msg) portstats.get(0)).getResp().getRespCode() != 0) {
                    msg.setResp(((Msg) portstats.get(0)).getResp());
                } else {
                    final List<Device> finalDeviceList = deviceDetails;
                    portstats.forEach(eachPortStats -> {
                        // Every success entry must carry a "serial" that matches an online device.
                        // Otherwise orElseThrow ends the forEach through the outer catch, and only
                        // the ports added so far are returned.
                        Device device = finalDeviceList.stream()
                                .filter(eachDevice -> eachDevice.getSerial().equals(eachPortStats.get("serial")))
                                .findFirst().orElseThrow();
                        LOG.debug("Router: routerNetworkStatistics - device : {} ", ONode.stringify(device));
                        LOG.debug("Router: routerNetworkStatistics - ifindex: {}, Port: {}, device.getLanId: {} ",
                                (Integer) eachPortStats.get("ifindex"), eachPortStats.get("Port").toString(), device.getLanId());

                        // Keep only the device's LAN port and the WAN1 port
                        if (((Integer) eachPortStats.get("ifindex")) == device.getLanId() || eachPortStats.get("Port").toString().equalsIgnoreCase("wan1")) {
                            String deviceSerial = eachPortStats.get("serial").toString();
                            Msg staticssmsg = new Msg();
                            staticssmsg.put("inDropPkts", eachPortStats.get("TxDrop"));
                            staticssmsg.put("outDropPkts", eachPortStats.get("RxDrop"));
                            // A missing byte speed becomes the string "0" and a missing linkSpeed
                            // becomes "". Other counters are copied as is and may be null.
                            staticssmsg.put("inBitRate", eachPortStats.containsKey("RxByteSpeed") ? eachPortStats.get("RxByteSpeed") : "0");
                            staticssmsg.put("outBitRate", eachPortStats.containsKey("TxByteSpeed") ? eachPortStats.get("TxByteSpeed") : "0");
                            staticssmsg.put("rxError", eachPortStats.get("RxError"));
                            staticssmsg.put("txError", eachPortStats.get("TxError"));
                            staticssmsg.put("linkSpeed", eachPortStats.containsKey("linkSpeed") ? eachPortStats.get("linkSpeed") : "");
                            staticssmsg.put("linkState", eachPortStats.get("linkState"));
                            staticssmsg.put("port", eachPortStats.get("Port"));
                            staticssmsg.put("serialNumber", eachPortStats.get("serial"));
                            HashMap<Integer, String> profiles = new HashMap<>();
                            Map<Integer, String> vlanProfileMap = new HashMap<>();
                            try {
                                // A non-empty router_vlan is read as a List<Integer> of VLAN ids.
                                if( ! eachPortStats.get("router_vlan").toString().isEmpty()) {
                                    List<Integer> vlanlis = (List<Integer>) eachPortStats.get("router_vlan");
                                    // Each matched profile is keyed by its data VLAN id, even when
                                    // the match came through its audio or control VLAN. For
                                    // example, a profile with vlanId 10 and audioVlanId 20,
                                    // against router_vlan [20], yields {10: profileName}. Two
                                    // matched profiles with the same vlanId make toMap throw
                                    // IllegalStateException, which ends processing of the
                                    // remaining ports through the outer catch.
                                    profiles.putAll(siteProfileList.parallelStream()
                                            .filter(siteProfile -> vlanlis.contains(siteProfile.getVlanId()) || vlanlis.contains(siteProfile.getAudioVlanId()) || vlanlis.contains(siteProfile.getControlVlanId()))
                                            .collect(Collectors.toMap(SiteProfile::getVlanId, SiteProfile::getProfileName)));
                                    vlanProfileMap = getVlanIdProfileMapping(siteProfileList,vlanlis);
                                }
                                staticssmsg.put("vlanProfileMap", vlanProfileMap);
                                staticssmsg.put("networkProfile", profiles.values());
                                staticssmsg.put("vlanId", profiles.keySet());
                                Device d = finalDeviceList.stream()
                                        .filter(eachDevice -> eachDevice.getSerial().equals(deviceSerial))
                                        .findFirst().orElseThrow();
                                staticssmsg.put("switchName", d.getSystemName());
                                staticssmsg.put("switchModel", eachPortStats.get("switchModel"));
                                staticssmsg.put("serial", d.getSerial());
                            } catch (NoSuchElementException e) {
                                throw new RuntimeException(e);
                            }
                            if (eachPortStats.get("router_vlan") != null) {
                                staticssmsg.putIfAbsent("vlanId", eachPortStats.get("router_vlan"));
                            } else {
                                staticssmsg.putIfAbsent("vlanId", new ArrayList<>());
                            }
                            staticssmsg.remove("resp");
                            staticssmsg.put("portusp", eachPortStats.get("Port"));
                            networkStatistics.add(staticssmsg);

                        }
                    });
                }
            }
        } catch (Exception throwable) {
            msg.setRespCode(ErrorCode.ROUTER_NW_STATIS_FAILED);
            LOG.error("NetworkMonitoringImpl: Router networkStatistics Exception Error", throwable);
        }
        LOG.debug("Router: networkStatistics - networkStatistics : {} ", ONode.stringify(networkStatistics));
        return networkStatistics;
    }

    /**
     * Returns successes first, each copied into a plain HashMap tagged "respCode" = "0", followed
     * by the failed responses as the original Msg objects. routerNetworkStatistics relies on both
     * markers: the string tag selects successes and the Msg type selects failures.
     */
    public ArrayList<HashMap> getRouterPortStats(List<Device> deviceList) throws Exception {
        ArrayList<Msg> portStats = getRouterPortStatistics(deviceList);//List of both success and failure responses, segregated below by respCode
        LOG.debug("Router: networkStatistics - getRouterPortStats: portStats : {} ", ONode.stringify(portStats));
        ArrayList<HashMap> swcfgAndPortStatsList = new ArrayList<>();
        try{
        portStats.stream().filter(msg -> msg.getResp().getRespCode() == 0)
                .forEach(eachPort -> {
                            HashMap swcfgAndPortStats = new HashMap<>();
                             swcfgAndPortStats.putAll(eachPort);
                             // Stored as the string "0" because the success filter compares
                             // toString() with "0".
                             swcfgAndPortStats.put("respCode", "0");
                            swcfgAndPortStatsList.add(swcfgAndPortStats);
                        }
                );

        }catch(Exception e){
            LOG.info("getRouterPortStats : ", e);
            throw new Exception();
        }

        // Failures keep their Msg type so the caller can separate them with instanceof.
        swcfgAndPortStatsList.addAll(portStats.stream().filter(msg -> msg.getResp().getRespCode() != 0).collect(Collectors.toList()));
        LOG.debug("Router: networkStatistics - getRouterPortStats : {} ", ONode.stringify(swcfgAndPortStatsList));
        return swcfgAndPortStatsList;
    }
}
