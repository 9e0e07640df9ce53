package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.pojo.SwitchPortConfig;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.NetworkMonitoringService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.ParamException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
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

    /**
     * Taken from Config.db1 when the component is created.
     */
    DbContext db1 = Config.db1;
    @Inject
    SwitchInterface switchInterface;
    @Inject
    DeviceService deviceService;
    private static Logger LOG = LoggerFactory.getLogger(NetworkMonitoringImpl.class);


    /**
     * Builds one statistics record per requested switch port, with VLANs, network profiles and
     * stack or LAG labels. Device-level failures go to errorNetworkStatistics.
     */
    @Override
    public Msg networkStatisticsRefresh(List<SwitchPortConfig> swcfglist, Long siteId) throws ParamException {
        Msg msg = new Msg();
        List<Device> deviceDetails = null;
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Msg> networkStatistics = new ArrayList<>();

        ArrayList<Msg> finalNetworkStatistics = new ArrayList<>();

        ArrayList<Msg> errorNetworkStatistics = new ArrayList<>();

        ArrayList<String> devices = new ArrayList<>();
        ArrayList<HashMap> portstats = new ArrayList<>();

        Set<String> supportedDeviceTypes = Set.of("Smartswitch", "Switch");

        LOG.info("params {} ,{}", ONode.stringify(swcfglist), siteId);

        try {


            // Serial to requested port names. Duplicate requests for the same port stay in the
            // list.
            Map<String, List<String>> devicesPorts = new HashMap<>();
            for (SwitchPortConfig switchPortConfig : swcfglist) {

         /*
          Collecting the distinct device serials of the requested ports.
           */
                if (!devices.contains(switchPortConfig.getSerail())) {
                    devices.add(switchPortConfig.getSerail());
                }
                /*
                Getting device wise port list which will be filtered against the api response stats to only return selected port
                 data.
                 */
                if (devicesPorts.containsKey(switchPortConfig.getSerail())) {
                    List<String> ports = devicesPorts.get(switchPortConfig.getSerail());
                    ports.add(switchPortConfig.getPortusp());
                } else {
                    List<String> ports = new ArrayList<>();
                    ports.add(switchPortConfig.getPortusp());
                    devicesPorts.put(switchPortConfig.getSerail(), ports);

                }
            }

            LOG.info("devices, devicesPorts {}, {}", devices, devicesPorts);

            // Only active switches of this site, with no failed login and of a supported type, are
            // queried.
            deviceDetails = db1.table("device").whereEq("site_id", siteId).andIn("serial", devices)
                    .andEq("status", 1).andEq("failed_login", 0).andIn("device_type", supportedDeviceTypes).selectList("*", Device.class);

            // With no matching switch, only router statistics are returned.
            if (!deviceDetails.isEmpty()) {

                List<SiteProfile> siteProfileList = db1.table("siteprofile").whereEq("site_id", siteId).selectList("profile_name, vlan_id, audio_vlan_id, control_vlan_id", SiteProfile.class);

/*
Filtering the devices which is "upgradeInProgress" from the devicedetails list
 */
                HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(deviceDetails);
                // From here on only devices not being upgraded are queried. The upgrading ones are
                // reported in errorNetworkStatistics instead.
                deviceDetails = upgradeCheckDevices.get("onlineDevices");
                errorNetworkStatistics.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));
/*
Return list of ports which are configured to stack mode/modes
 */
                HashMap<String, HashSet<String>> portStackListByDevice = getPortStacking(deviceDetails);


                HashMap<String, HashMap<String, List<String>>> portLagListByDevice = getPortLagWithId(deviceDetails);

                ArrayList<HashMap> allPortstats = getSwcfgAndPortStats(deviceDetails);

                // Msg entries with a non-zero response code are per-device failures and go to
                // errorNetworkStatistics.
                List<Msg> failPortstats = allPortstats.stream().filter(eachPortStats -> eachPortStats instanceof Msg)
                        .map(eachPortStats -> (Msg) eachPortStats)
                        .filter(eachPortStats -> eachPortStats.getResp().getRespCode() != 0).collect(Collectors.toList());

                // Successful stats are those whose respCode prints as "0". Comparing via toString
                // accepts both a number and a string code.
                portstats = (ArrayList<HashMap>) allPortstats.stream()
                        .filter(eachPortStats -> eachPortStats.containsKey("respCode"))
                        .filter(eachPortStats -> eachPortStats.get("respCode").toString().equals("0")).collect(Collectors.toList());

                errorNetworkStatistics.addAll(failPortstats);

                Msg vlanListApiForDeviceListMsg = vlanListApiForDeviceList(deviceDetails);
                errorNetworkStatistics.addAll((ArrayList<Msg>) vlanListApiForDeviceListMsg.get("fail"));

                if (!portstats.isEmpty() && portstats.get(0) instanceof Msg && ((Msg) portstats.get(0)).getResp().getRespCode() != 0) {
                    msg.setResp(((Msg) portstats.get(0)).getResp());
                } else {
                    // Effectively final copy for the lambda, since deviceDetails is reassigned
                    // above.
                    List<Device> finalDeviceList = deviceDetails;
                    portstats.forEach(eachPortStats -> {
                        String deviceSerial = eachPortStats.get("serial").toString();
                        // Guarantees devicesPorts has an entry for this serial, so the get below
                        // is non-null. Only ports the caller asked for are kept.
                        if (devices.contains(deviceSerial)) {
                            if (devicesPorts.get(deviceSerial).contains(eachPortStats.get("portName"))) {

                                Msg staticssmsg = new Msg();

                                staticssmsg.put("inDropPkts", eachPortStats.get("inDropPkts"));
                                staticssmsg.put("outDropPkts", eachPortStats.get("outDropPkts"));
                                staticssmsg.put("inBitRate", eachPortStats.get("inBitRate"));
                                staticssmsg.put("outBitRate", eachPortStats.get("outBitRate"));
                                staticssmsg.put("rxError", eachPortStats.get("rxError"));
                                staticssmsg.put("txError", eachPortStats.get("txError"));
                                // Absent linkSpeed becomes an empty string and a null vlan an
                                // empty list, so these keys are always present.
                                staticssmsg.put("linkSpeed", eachPortStats.containsKey("linkSpeed") ? eachPortStats.get("linkSpeed") : "");
                                staticssmsg.put("linkState", eachPortStats.get("linkState"));
                                // A missing rootPortNum is reported as -1.
                                staticssmsg.put("rootPortNum",Objects.requireNonNullElse(eachPortStats.get("rootPortNum"),-1));
                                staticssmsg.put("portNum", eachPortStats.get("portNum"));
                                if (eachPortStats.get("vlan") != null) {
                                    staticssmsg.put("vlanId", eachPortStats.get("vlan"));
                                } else {
                                    staticssmsg.put("vlanId", new ArrayList<>());
                                }
                                staticssmsg.put("port", eachPortStats.get("portName"));

                                List<String> profiles2 = new ArrayList<>();
                                Map<Integer, String> vlanProfileMap = new HashMap<>();

                                try {
                                    // If the device is missing, the catch below leaves the record
                                    // without switch name, serial or profile fields, but it is
                                    // still added to the result.
                                    Device d = finalDeviceList.stream().filter(eachDevice -> eachDevice.getSerial().equals(deviceSerial)).findFirst().orElseThrow();

                                    // Profiles are resolved only for slash-named ports on a
                                    // "switch" or for Smartswitch rows that carry a vlan key.
                                    // Other rows keep the empty list and map.
                                    if ((d.getDeviceType().equalsIgnoreCase("switch") && eachPortStats.get("portName").toString().contains("/")) ||
                                            (d.getDeviceType().equalsIgnoreCase("Smartswitch") && eachPortStats.containsKey("vlan"))) {

                                        List<Integer> vlanlis = (List<Integer>) eachPortStats.get("vlan");
                                        // A profile matches when its data, audio or control VLAN
                                        // is in the port's VLAN list. Blank profile names are
                                        // dropped; repeated names are not merged.
                                        profiles2 = siteProfileList.parallelStream().filter(siteProfile -> vlanlis.contains(siteProfile.getVlanId())
                                                || vlanlis.contains(siteProfile.getAudioVlanId())
                                                || vlanlis.contains(siteProfile.getControlVlanId()))
                                                .map(SiteProfile::getProfileName).filter(profileName -> !profileName.isBlank()).collect(Collectors.toList());
                                        vlanProfileMap = getVlanIdProfileMapping(siteProfileList, vlanlis);
                                    }
                                    staticssmsg.put("vlanProfileMap", vlanProfileMap);
                                    staticssmsg.put("networkProfile", profiles2);
                                    staticssmsg.put("switchName", d.getSystemName());
                                    staticssmsg.put("switchModel", eachPortStats.get("switchModel"));
                                    staticssmsg.put("serial", d.getSerial());
                                } catch (NoSuchElementException e) {
                                    LOG.error("handled NoSuchElementException", e );
                                    // Handle the case when the device is not found
                                }

               /*
               Marking the stack ports and the LAG ports in the port name
                */
                                staticssmsg.remove("resp");

                                // Suffixes accumulate on this builder. A port that is both stacked
                                // and a LAG member ends up as e.g. "1/0/5(Stack Mode)(LAG2)".
                                StringBuilder portNameUSP = new StringBuilder(eachPortStats.get("portName").toString());

                                if (portStackListByDevice.containsKey(deviceSerial)) {
                                    if (portStackListByDevice.get(deviceSerial).contains(eachPortStats.get("portName"))) {
                                        portNameUSP.append("(Stack Mode)");
                                        staticssmsg.put("port", portNameUSP.toString());
                                    }
                                }

                                if (portLagListByDevice.containsKey(deviceSerial)) {
                                    HashMap<String, List<String>> eachDevicePortLags = portLagListByDevice.get(deviceSerial);
                                    Set<String> channelKeys = eachDevicePortLags.keySet();
                                    channelKeys.forEach(eachChannelKey -> {
                                        // A LAG's own stats row is named like "lag 2" with no
                                        // slash and matches channel key "2" case-insensitively.
                                        // Its VLANs and profiles are replaced by the consolidated
                                        // values of its members, and the label becomes e.g.
                                        // "LAG2(1/0/1, 1/0/2)", because List.toString gives
                                        // "[1/0/1, 1/0/2]" and the brackets are stripped. The
                                        // channel key must parse as an integer. A
                                        // NumberFormatException here reaches the outer catch.
                                        if (!eachPortStats.get("portName").toString().contains("/") && eachPortStats.get("portName").toString().equalsIgnoreCase("lag " + eachChannelKey)) {
                                            Msg consolidatedLagVlansAndProfilesMsg = consolidatedLagVlansAndProfiles(Integer.parseInt(eachChannelKey), siteProfileList, (List<Msg>) vlanListApiForDeviceListMsg.get("success"), deviceSerial);
                                            List<Integer> consolidatedLagVlanIdList = (ArrayList<Integer>) consolidatedLagVlansAndProfilesMsg.get("vlanId");
                                            List<String> consoldatedLagProfileList = (ArrayList<String>) consolidatedLagVlansAndProfilesMsg.get("networkProfile");
                                            staticssmsg.put("vlanId", consolidatedLagVlanIdList);
                                            staticssmsg.put("networkProfile", consoldatedLagProfileList);
                                            String members = eachDevicePortLags.get(eachChannelKey).toString().replaceAll("\\[", "").replaceAll("]", "");
                                            String s = "LAG" + eachChannelKey + "(" + members + ")";
                                            staticssmsg.put("port", s);
                                        }
                                        else if (eachDevicePortLags.get(eachChannelKey).contains(eachPortStats.get("portName"))) {
                                            portNameUSP.append("(LAG").append(eachChannelKey).append(")");
                                            staticssmsg.put("port", portNameUSP.toString());
                                        }
                                    });
                                }

                                // Keeps the undecorated port name, since "port" may carry stack or
                                // LAG suffixes.
                                staticssmsg.put("portusp", eachPortStats.get("portName"));
                                networkStatistics.add(staticssmsg);
                            }
                        }
                    });
                }
                LOG.debug("NetworkMonitoringImpl: MultiThreadImpl networkStatistics {}", networkStatistics);

                finalNetworkStatistics.addAll(networkStatistics);
            }

        } catch (Exception throwable) {
            // Handle any unhandled exceptions here
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("NetworkMonitoringImpl: MultiThreadImpl networkStatistics Exception Error", throwable);

        }
        // Runs outside the try, so router statistics are appended even when the switch part failed
        // or no switch matched.
        finalNetworkStatistics.addAll(routerNetworkStatisticsRefresh(swcfglist, siteId));
        msg.put("networkStatistics", finalNetworkStatistics);
        msg.put("errorNetworkStatistics", errorNetworkStatistics);


        return msg;
    }

    /**
     * Posts a port-counter reset to every active, logged-in switch of the site through
     * createFutureTask. Devices being upgraded are reported as failed without a request.
     */
    @Override
    public Msg resetPortStatistics(Long siteId) throws Exception {
        Msg msg = new Msg();
        Msg returnMsg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<HashMap> failMsg = new ArrayList<>();
        ArrayList<Callable<Msg>> callableResetPortsArrayList = new ArrayList<>();
        Set<String> supportedDeviceTypes = Set.of("Smartswitch", "Switch");
        List<Device> devlist = new ArrayList<>();

        try {
            devlist = db1.table("device")
                    .whereEq("site_id", siteId)
                    .andEq("status", 1)
                    .andEq("failed_login", 0)
                    .andIn("device_type", supportedDeviceTypes)
                    .selectList("*", Device.class);

            HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(devlist);
            devlist = upgradeCheckDevices.get("onlineDevices");

            for (Device device : upgradeCheckDevices.get("upgradeInProgressDevices")) {
                HashMap failedEachDevice = new HashMap<>();
                failedEachDevice.put("switchModel", device.getSwitchModel());
                failedEachDevice.put("serial", device.getSerial());
                failedEachDevice.put("status", device.getStatus());
                failMsg.add(failedEachDevice);
            }

            for (Device eachOnlineDevice : devlist) {
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {
                        ProxyRequest proxyRequest = new ProxyRequest("POST", eachOnlineDevice.getSerial());
                        proxyRequest.setPath("/api/v1/port_stats_reset");
                        // The reset endpoint is called with an empty JSON object as body.
                        proxyRequest.setBody("{}");
                        Msg call = switchInterface.call(proxyRequest);
                        call.put("device", eachOnlineDevice.getSystemName().toString());
                        call.put("switchModel", eachOnlineDevice.getSwitchModel().toString());
                        call.put("status", eachOnlineDevice.getStatus());
                        call.put("serial", eachOnlineDevice.getSerial().toString());

                        return call;
                    }
                };
                callableResetPortsArrayList.add(callable);
            }
            Msg callMultiThread = multiThread.createFutureTask(callableResetPortsArrayList);
            msg = callMultiThread;
        } catch (Exception e) {
            LOG.error("NetworkMonitoringImpl: MultiThreadImpl resetPortStatistics Exception Error", e);
            // Wrapped and rethrown, so the caller gets no partial result.
            throw new Exception(e);
        }
        // success is a set of system names, so two devices with the same name count once. fail
        // entries carry only switchModel, serial and status.
        HashSet<String> successMsg = new HashSet<>();
        ((ArrayList<HashMap>) ((HashMap<?, ?>) msg.get("result")).get("successMsg")).forEach(eachSuccessMsg -> successMsg.add(eachSuccessMsg.get("device").toString()));

        ((ArrayList<HashMap>) ((HashMap<?, ?>) msg.get("result")).get("failMsg")).forEach(eachFailMsg -> {
            HashMap failedEachDevice = new HashMap<>();
            failedEachDevice.put("switchModel", eachFailMsg.get("switchModel"));
            failedEachDevice.put("serial", eachFailMsg.get("serial"));
            failedEachDevice.put("status", eachFailMsg.get("status"));
            failMsg.add(failedEachDevice);
        });
        returnMsg.put("fail", failMsg);
        returnMsg.put("success", successMsg);

        return returnMsg;
    }

    /**
     * Fills the same statistics fields as the inline loop but takes switchModel from the device
     * record. It sets no rootPortNum or portNum and adds no stack or LAG marking.
     */
    public Msg portmsg(Msg staticssmsg, HashMap eachPortStats, Device d, List<SiteProfile> siteProfileList) {


        String deviceSerial = eachPortStats.get("serial").toString();

        staticssmsg.put("inDropPkts", eachPortStats.get("inDropPkts"));
        staticssmsg.put("outDropPkts", eachPortStats.get("outDropPkts"));
        staticssmsg.put("inBitRate", eachPortStats.get("inBitRate"));
        staticssmsg.put("outBitRate", eachPortStats.get("outBitRate"));
        staticssmsg.put("rxError", eachPortStats.get("rxError"));
        staticssmsg.put("txError", eachPortStats.get("txError"));
        staticssmsg.put("linkSpeed", eachPortStats.containsKey("linkSpeed") ? eachPortStats.get("linkSpeed") : "");
        staticssmsg.put("linkState", eachPortStats.get("linkState"));

        if (eachPortStats.get("vlan") != null) {
            staticssmsg.put("vlanId", eachPortStats.get("vlan"));
        } else {
            staticssmsg.put("vlanId", new ArrayList<>());
        }
        staticssmsg.put("port", eachPortStats.get("portName"));

        List<String> profiles2 = new ArrayList<>();
        Map<Integer, String> vlanProfileMap = new HashMap<>();


        if ((d.getDeviceType().equalsIgnoreCase("switch") && eachPortStats.get("portName").toString().contains("/")) ||
                (d.getDeviceType().equalsIgnoreCase("Smartswitch") && eachPortStats.containsKey("vlan"))) {

            List<Integer> vlanlis = (List<Integer>) eachPortStats.get("vlan");
            profiles2 = siteProfileList.parallelStream().filter(siteProfile -> vlanlis.contains(siteProfile.getVlanId())
                            || vlanlis.contains(siteProfile.getAudioVlanId())
                            || vlanlis.contains(siteProfile.getControlVlanId()))
                    .map(SiteProfile::getProfileName).filter(profileName -> !profileName.isBlank()).collect(Collectors.toList());
            vlanProfileMap = getVlanIdProfileMapping(siteProfileList, vlanlis);
        }
        staticssmsg.put("vlanProfileMap", vlanProfileMap);
        staticssmsg.put("networkProfile", profiles2);
        staticssmsg.put("switchName", d.getSystemName());
        staticssmsg.put("switchModel", d.getSwitchModel());
        staticssmsg.put("serial", d.getSerial());

        return staticssmsg;

    }


}
