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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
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
    DbContext db1 = Config.db1;
    @Inject
    SwitchInterface switchInterface;
    @Inject
    DeviceService deviceService;
    private static Logger LOG = LoggerFactory.getLogger(NetworkMonitoringImpl.class);

    @Override
    public HashMap<String , ArrayList<HashMap>> getSwitchPortConfigByDevice(List<Device> devices) {
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableStackingArrayList = new ArrayList<>();
        devices.forEach(eachDevice -> {
            // Type matching ignores case; other device types get no request and no entry in the
            // result.
            if(eachDevice.getDeviceType().equalsIgnoreCase("Switch") || eachDevice.getDeviceType().equalsIgnoreCase("Smartswitch"))
            {
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {
                        ProxyRequest proxyRequest = new ProxyRequest("GET",eachDevice.getSerial());
                        proxyRequest.setPath("/api/v1/swcfg_port?portid=all");
                        Msg call = switchInterface.call(proxyRequest);
                        // Device fields are copied into the response because results come back as
                        // one list and are matched by serial afterwards.
                        call.put("serial",eachDevice.getSerial());
                        call.put("switchName",eachDevice.getSystemName());
                        call.put("switchModel",eachDevice.getSwitchModel());
                        call.put("deviceType",eachDevice.getDeviceType());
                        return call;
                    }
                };
                callableStackingArrayList.add(callable);
            }
        });
        Msg callMultiThread = multiThread.createFutureTask(callableStackingArrayList);
        // createFutureTask returns its outcomes under result, split into successMsg and failMsg.
        ArrayList<Msg> successMsgs = (ArrayList<Msg>) ((HashMap) callMultiThread.get("result")).get("successMsg");
        ArrayList<HashMap> failMsg  = (ArrayList<HashMap>) ((HashMap) callMultiThread.get("result")).get("failMsg");
        HashMap<String , ArrayList<HashMap>> switchPortConfigByDevice = new HashMap<>();

        successMsgs.forEach(eachSuccessMsg ->{
            ArrayList<HashMap> eachPortConfig = new ArrayList<>();
            String serial = eachSuccessMsg.get("serial").toString();
            eachSuccessMsg.get("switchPortConfig").get("unit").forEach(eachUnit ->{
                eachUnit.get("slot").forEach(eachSlot ->{
                    // The stringify/deserialize round trip yields plain mutable lists of maps, so
                    // removeIf can edit the slot's ports.
                    ArrayList<HashMap> ports = ONode.deserialize( ONode.stringify(eachSlot.get("port")), ArrayList.class);
                    if(eachSlot.containsKey("fanout"))
                    {
                        // fan-out ports replace their root port
                        ArrayList<HashMap> fanout = ONode.deserialize( ONode.stringify(eachSlot.get("fanout")), ArrayList.class);
                        eachPortConfig.addAll(fanout);
                        fanout.forEach(eachFanout ->{
                            String rootPortNum = eachFanout.get("rootPortNum").toString();
                            // Compared as strings, so numeric and text port numbers match.
                            ports.removeIf(eachPort -> eachPort.get("portNum").toString().equals(rootPortNum));
                        });
                    }else {
                        LOG.info("Device doesn't support fanout-feature {}",serial);
                    }
                    eachPortConfig.addAll(ports);
                });
            });
            // Keys are device serials, plus one "failMsg" key holding the failed requests.
            switchPortConfigByDevice.put(eachSuccessMsg.get("serial").toString(),eachPortConfig);
        });
        switchPortConfigByDevice.put("failMsg",failMsg);
        return switchPortConfigByDevice;
    }

    @Override
    public ArrayList<HashMap> getSwcfgAndPortStats(List<Device> deviceList) throws Exception {
        ArrayList<Msg> portStats = getPortStatistics(deviceList);
        ArrayList<Msg> lagports = new ArrayList<>();
        ArrayList<HashMap> swcfgAndPortStatsList = new ArrayList<>();

        HashMap<String, ArrayList<HashMap>> swcfgByDevice =  getSwitchPortConfigByDevice(deviceList);

            try {
                portStats.stream()
                        .filter(msg -> msg.getResp().getRespCode() == 0).forEach(eachPort -> {
                            String device = eachPort.get("serial").toString();
                            Optional<Device> optionalDeviceBySerial = deviceList.stream().filter(eachDevice -> Objects.equals(eachDevice.getSerial(), device)).findFirst();
                            if (optionalDeviceBySerial.isPresent()) {
                                if (optionalDeviceBySerial.get().getDeviceType().equalsIgnoreCase("Smartswitch")) {

                                    if (swcfgByDevice.containsKey(device)) {
                                        ArrayList<HashMap> swcfgPerDevice = swcfgByDevice.get(device);
                                        Optional<HashMap> optionalSwcfgFromPortStatsMap = swcfgPerDevice.stream().filter
                                                (eachSwcfgPortPerDevice -> Objects.equals(eachSwcfgPortPerDevice.get("portNum").toString(),
                                                        eachPort.get("port").toString())).findFirst();
                                        HashMap<String, Object> swcfgAndPortStats = new HashMap<>();
                                        // Port stats go in first, so swcfg values win on shared
                                        // keys; the Switch branch below merges in the opposite
                                        // order.
                                        swcfgAndPortStats.putAll(eachPort);
                                        if (optionalSwcfgFromPortStatsMap.isPresent()) {
                                            swcfgAndPortStats.putAll(optionalSwcfgFromPortStatsMap.get());
                                            swcfgAndPortStats.put("respCode", "0");
                                        } else {
                                            //portNum in port stats not found in swcfg port API response
                                            swcfgAndPortStats.put("respCode", String.valueOf(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE.getCode()));
                                            LOG.error("portStats portId {} missing in swcfg port resp for device {}", eachPort.get("port").toString(), device);
                                        }
                                        swcfgAndPortStatsList.add(swcfgAndPortStats);
                                    }
                                } else if (optionalDeviceBySerial.get().getDeviceType().equalsIgnoreCase("switch")) {

                                    // A Switch port name without "/" is treated as a LAG
                                    // interface.
                                    if(!eachPort.get("portName").toString().contains("/"))
                                    {
                                        //LAG
                                        eachPort.put("respCode","0");
                                        lagports.add(eachPort);
                                    }

                                    HashMap swcfgAndPortStats = new HashMap<>();
                                    if (swcfgByDevice.containsKey(device)) {
                                        for (HashMap eachSwcfg : swcfgByDevice.get(device)) {
                                            if (eachSwcfg.containsKey("portName") && eachPort.containsKey("portName")) {
                                                // Switch ports are matched by name, Smartswitch
                                                // ports by number; a Switch port with no matching
                                                // swcfg entry is dropped without any error entry.
                                                if (eachSwcfg.get("portName").toString().equals(eachPort.get("portName").toString())) {
                                                    swcfgAndPortStats.putAll(eachSwcfg);
                                                    swcfgAndPortStats.putAll(eachPort);
                                                    swcfgAndPortStats.put("respCode", "0");
                                                    swcfgAndPortStatsList.add(swcfgAndPortStats);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });
                if(!lagports.isEmpty())
                {
                    swcfgAndPortStatsList.addAll(lagports);
                }
            }catch (Exception e){
                LOG.info("getSwcfgAndPortStats : ",e);
                // Callers get a bare Exception; the cause is only in the log.
                throw new Exception();
            }
        // Failed port stat responses stay Msg objects with a non-zero code, which is how
        // networkStatistics separates them from merged rows with respCode "0".
        swcfgAndPortStatsList.addAll(portStats.stream().filter(msg -> msg.getResp().getRespCode() != 0).collect(Collectors.toList()));
        // Always present, because getSwitchPortConfigByDevice stores the fetch failures under
        // "failMsg".
        swcfgAndPortStatsList.addAll(swcfgByDevice.get("failMsg"));

        return swcfgAndPortStatsList;
    }

    @Override
    public Map<Integer, String> getVlanIdProfileMapping(List<SiteProfile> siteProfileList, List<Integer> vlanList) {
        // Collectors.toMap throws IllegalStateException when two profiles share a VLAN id within
        // one role, and NullPointerException on a null profile name. Later putAll calls overwrite
        // earlier ones, so a control VLAN mapping beats an audio one, which beats a data VLAN one.
        Map<Integer, String> vlanProfileMap = siteProfileList.parallelStream()
                .filter(siteProfile -> vlanList.contains(siteProfile.getVlanId()))
                .collect(Collectors.toMap(SiteProfile::getVlanId,SiteProfile::getProfileName));
        vlanProfileMap.putAll(siteProfileList.parallelStream()
                .filter(siteProfile -> vlanList.contains(siteProfile.getAudioVlanId()))
                .collect(Collectors.toMap(SiteProfile::getAudioVlanId,SiteProfile::getProfileName)));
        vlanProfileMap.putAll(siteProfileList.parallelStream()
                .filter(siteProfile -> vlanList.contains(siteProfile.getControlVlanId()))
                .collect(Collectors.toMap(SiteProfile::getControlVlanId,SiteProfile::getProfileName)));
        return vlanProfileMap;
    }

    @Override
    public Msg networkStatistics(Long siteId) throws ParamException {
        Msg msg = new Msg();
        List<Device> deviceDetails = null;
        ArrayList<Msg> networkStatistics = new ArrayList<>();
        ArrayList<Msg> finalNetworkStatistics = new ArrayList<>();
        ArrayList<Msg> errorNetworkStatistics = new ArrayList<>();
        // Object for device port status
        ArrayList<HashMap> portstats = new ArrayList<>();

        Set<String> supportedDeviceTypes =  Set.of("Smartswitch", "Switch");
        try {
            //Fetching devices based on siteId
            deviceDetails = db1.table("device").whereEq("site_id", siteId).andEq("status",1).andEq("failed_login",0).andIn("device_type", supportedDeviceTypes)
                    .selectList("*", Device.class);
            // With no eligible devices, only router statistics are returned.
            if(!deviceDetails.isEmpty()) {
                List<SiteProfile> siteProfileList = db1.table("siteprofile").whereEq("site_id", siteId).selectList("profile_name, vlan_id, audio_vlan_id, control_vlan_id", SiteProfile.class);
                HashMap<String, List<Device>> upgradeCheckDevices =  deviceService.checkUpgradeInProgress(deviceDetails);
                // From here on only devices without an upgrade in progress are queried.
                deviceDetails = upgradeCheckDevices.get("onlineDevices");
                // Devices with an upgrade in progress are reported as errors
                errorNetworkStatistics.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));

                // A map to store each device and its associated port list
                HashMap<String, HashSet<String>> portStackListByDevice = getPortStacking(deviceDetails);
                // A map to store each device and it's associated LAG channels and port list
                HashMap<String, HashMap<String, List<String>>> portLagListByDevice = getPortLagWithId(deviceDetails);
                //Stats of online switches
                ArrayList<HashMap> allPortstats = getSwcfgAndPortStats(deviceDetails);
                List<Msg> failPortstats = allPortstats.stream().filter(eachPortStats -> eachPortStats instanceof Msg).map(eachPortStats -> (Msg) eachPortStats).filter(eachPortStats -> (eachPortStats.getResp().getRespCode() != 0)).collect(Collectors.toList());
                portstats = (ArrayList<HashMap>) allPortstats.stream().filter(eachPortStats -> eachPortStats.containsKey("respCode")).filter(eachPortStats -> eachPortStats.get("respCode").toString().equals("0")).collect(Collectors.toList());

                errorNetworkStatistics.addAll(failPortstats);
                Msg vlanListApiForDeviceListMsg = vlanListApiForDeviceList(deviceDetails);
                errorNetworkStatistics.addAll((ArrayList<Msg>) vlanListApiForDeviceListMsg.get("fail"));

                LOG.debug("portStackListByDevice {} ,portLagListByDevice {} ,portstats {} ", ONode.stringify( portStackListByDevice ),ONode.stringify(portLagListByDevice),ONode.stringify(portstats));

                // Every entry here has respCode "0", so the else branch runs only when the first
                // entry is a Msg with a non-zero code; only its resp is copied and no port rows
                // are built.
                if (portstats.isEmpty() || !(portstats.get(0) instanceof Msg) || ((Msg) portstats.get(0)).getResp().getRespCode() == 0) {

                    List<Device> finalDeviceList = deviceDetails;
                    portstats.forEach(eachPortStats -> {
                        String deviceSerial = eachPortStats.get("serial").toString();

                        // Per port object for network-stats
                        Msg staticssmsg = new Msg();
                        staticssmsg.put("inDropPkts", eachPortStats.get("inDropPkts"));
                        staticssmsg.put("outDropPkts", eachPortStats.get("outDropPkts"));
                        staticssmsg.put("inBitRate", eachPortStats.get("inBitRate"));
                        staticssmsg.put("outBitRate", eachPortStats.get("outBitRate"));
                        staticssmsg.put("rxError", eachPortStats.get("rxError"));
                        staticssmsg.put("txError", eachPortStats.get("txError"));
                        // port stats don't always contain the key "linkSpeed"
                        staticssmsg.put("linkSpeed", eachPortStats.containsKey("linkSpeed") ? eachPortStats.get("linkSpeed") : "");
                        staticssmsg.put("linkState", eachPortStats.get("linkState"));
                        // -1 marks a port that is not a fan-out port.
                        staticssmsg.put("rootPortNum", Objects.requireNonNullElse(eachPortStats.get("rootPortNum"), -1));
                        staticssmsg.put("portNum", eachPortStats.get("portNum"));
                        staticssmsg.put("port", eachPortStats.get("portName"));

                        //Find the device from the device list and get device's system name
                        List<String> profiles2 = new ArrayList<>();
                        Map<Integer, String> vlanProfileMap = new HashMap<>();
                        try {
                            // A missing device throws NoSuchElementException, caught below; the
                            // row is still added, just without profile, switch name or serial.
                            Device d = finalDeviceList.stream().filter(eachDevice -> eachDevice.getSerial()
                                    .equals(deviceSerial))
                                    .findFirst().orElseThrow();
                            // Profiles are looked up only for Switch ports whose names contain
                            // "/", and for Smartswitch ports that carry a "vlan" key.
                            if ((d.getDeviceType().equalsIgnoreCase("switch") && eachPortStats.get("portName").toString().contains("/")) ||
                                    d.getDeviceType().equalsIgnoreCase("Smartswitch") && eachPortStats.containsKey("vlan")) {
                                List<Integer> vlanlis = (List) eachPortStats.get("vlan");

                                //Network Profile

                                profiles2 = siteProfileList.parallelStream()
                                        .filter(siteProfile -> vlanlis.contains(siteProfile.getVlanId())
                                                || vlanlis.contains(siteProfile.getAudioVlanId())
                                                || vlanlis.contains(siteProfile.getControlVlanId())
                                        )
                                        .map(SiteProfile::getProfileName)
                                        .filter(profileName -> !profileName.isBlank())
                                        .collect(Collectors.toList());
                                vlanProfileMap = getVlanIdProfileMapping(siteProfileList, vlanlis);
                            }
                            // These are put only after the device is found, so a lookup failure
                            // leaves them unset.
                            staticssmsg.put("vlanProfileMap", vlanProfileMap);
                            staticssmsg.put("networkProfile", profiles2);
                            staticssmsg.put("switchName", d.getSystemName());
                            staticssmsg.put("switchModel", eachPortStats.get("switchModel"));
                            staticssmsg.put("serial", d.getSerial());
                        } catch (NoSuchElementException e) {
                            LOG.error("handled NoSuchElementException",e);
                        }

                        // VLAN list
                        if (eachPortStats.get("vlan") != null) {
                            staticssmsg.put("vlanId", eachPortStats.get("vlan"));
                        } else {
                            staticssmsg.put("vlanId", new ArrayList<>());
                        }

                        // Removes any resp entry carried by the Msg so that only port fields are
                        // returned.
                        staticssmsg.remove("resp");

                        StringBuilder portNameUSP = new StringBuilder(eachPortStats.get("portName").toString());
                        //Check whether currently running port is Stack mode
                        if (portStackListByDevice.containsKey(deviceSerial) && portStackListByDevice.get(deviceSerial).contains(eachPortStats.get("portName"))) {
                            portNameUSP.append("(Stack Mode)");
                            staticssmsg.put("port", portNameUSP.toString());
                        }
                        //Check whether currently running port is LAG
                        if (portLagListByDevice.containsKey(deviceSerial)) {
                            HashMap<String, List<String>> eachDevicePortLags = portLagListByDevice.get(deviceSerial);
                            Set<String> channelKeys = eachDevicePortLags.keySet();
                            channelKeys.forEach(eachChannelKey -> {
                                // A LAG row is recognised by a name like "lag 1" for channel key
                                // "1" and is relabelled with its members, e.g. members [1/0/1,
                                // 1/0/2] give "LAG1(1/0/1, 1/0/2)".
                                if (eachPortStats.get("portName").toString().equalsIgnoreCase("lag " + eachChannelKey) && !eachPortStats.get("portName").toString().contains("/")) {
                                    // The channel key must parse as an integer; otherwise
                                    // NumberFormatException reaches the outer catch and the whole
                                    // switch result is reported as UNKONOW_ERROR.
                                    Msg consolidatedLagVlansAndProfilesMsg = consolidatedLagVlansAndProfiles(Integer.parseInt(eachChannelKey), siteProfileList, (List<Msg>) vlanListApiForDeviceListMsg.get("success"), deviceSerial);
                                    List<Integer> consolidatedLagVlanIdList = (ArrayList<Integer>) consolidatedLagVlansAndProfilesMsg.get("vlanId");
                                    List<String> consoldatedLagProfileList = (ArrayList<String>) consolidatedLagVlansAndProfilesMsg.get("networkProfile");

                                    staticssmsg.put("vlanId", consolidatedLagVlanIdList);
                                    staticssmsg.put("networkProfile", consoldatedLagProfileList);
                                    // List.toString gives "[a, b]"; the brackets are stripped to
                                    // leave "a, b".
                                    String members = eachDevicePortLags.get(eachChannelKey).toString().replaceAll("\\[", "").replaceAll("]", "");
                                    String s = "LAG" + eachChannelKey + "(" + members + ")";
                                    staticssmsg.put("port", s);
                                } else {
                                    // member port of the LAG
                                    if (eachDevicePortLags.get(eachChannelKey).contains(eachPortStats.get("portName"))) {
                                        // portNameUSP already carries any stack suffix, so a port
                                        // can read "1/0/3(Stack Mode)(LAG1)".
                                        portNameUSP.append("(LAG").append(eachChannelKey).append(")");
                                        staticssmsg.put("port", portNameUSP.toString());
                                    }
                                }
                            });
                        }
                        // portusp keeps the undecorated port name even after "port" has been
                        // relabelled.
                        staticssmsg.put("portusp", eachPortStats.get("portName"));
                        networkStatistics.add(staticssmsg);
                    });
                } else {
                    msg.setResp(((Msg) portstats.get(0)).getResp());
                }
                LOG.debug("NetworkMonitoringImpl: MultiThreadImpl networkStatistics {}", networkStatistics);
                finalNetworkStatistics.addAll(networkStatistics);
            }
        }
        catch (Exception throwable){
            // Error entries collected before the failure are still returned.
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("NetworkMonitoringImpl: MultiThreadImpl networkStatistics Exception Error", throwable);
        }

        // Router statistics are appended even when the switch part failed.
        finalNetworkStatistics.addAll(routerNetworkStatistics(siteId));

        msg.put("networkStatistics", finalNetworkStatistics);
        msg.put("errorNetworkStatistics", errorNetworkStatistics);
        return msg;
    }

    @Override
    public Msg vlanListApiForDeviceList(List<Device> deviceList) {
        Msg returnMsg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> fetchVlanArrayList = new ArrayList<>();
        deviceList.forEach(eachDevice -> {
            // Only "Switch" devices are queried, so Smartswitch LAGs never get consolidated VLANs.
            if(eachDevice.getDeviceType().equalsIgnoreCase("Switch"))
            {
                Callable<Msg> callable = () -> {
                    Msg fetchVlanMsg = switchInterface.fetchVlan(eachDevice.getSerial());
                    fetchVlanMsg.put("serial",eachDevice.getSerial());
                    fetchVlanMsg.put("switchName",eachDevice.getSystemName());
                    fetchVlanMsg.put("switchModel",eachDevice.getSwitchModel());
                    return fetchVlanMsg;
                };
                fetchVlanArrayList.add(callable);
            }
        });
        Msg callMultiThread = multiThread.createFutureTask(fetchVlanArrayList);
        ArrayList<Msg> successMsgs = (ArrayList<Msg>) ((HashMap) callMultiThread.get("result")).get("successMsg");
        ArrayList<Msg> failMsg  = (ArrayList<Msg>) ((HashMap) callMultiThread.get("result")).get("failMsg");

        returnMsg.put("success",successMsgs);
        returnMsg.put("fail",failMsg);
        return returnMsg;
    }

    private Msg consolidatedLagVlansAndProfiles(Integer lagGroupId, List<SiteProfile> siteProfileList, List<Msg> vlanListApiForDeviceListMsg, String deviceSerial){
        Msg retrunMsg = new Msg();
        List<Integer> vlanIdList = new ArrayList<>();
        List<String> profileList = new ArrayList<>();
        try {
            // Matches on the serial that vlanListApiForDeviceList attached to each response.
            Optional<Msg> deviceVlanList = vlanListApiForDeviceListMsg.stream().filter(eachVlanListApiSuccessData -> eachVlanListApiSuccessData.get("serial").toString().equals(deviceSerial)).findFirst();

            if (deviceVlanList.isPresent()) {
                ArrayList<HashMap<String, Object>> switchConfigVlanList = deviceVlanList.get().get("switchConfigVlan");
                 // contains() matches only when assignedTagLag holds Integer values equal to
                 // lagGroupId; vlanId is parsed from its string form, so numeric and text ids both
                 // work.
                 vlanIdList = switchConfigVlanList.parallelStream().filter(eachSwitchConfigVlan -> ((ArrayList) eachSwitchConfigVlan.get("assignedTagLag")).contains(lagGroupId)
                ).map(filteredSwitchConfigVlan -> Integer.parseInt(filteredSwitchConfigVlan.get("vlanId").toString())).collect(Collectors.toList());

                LOG.info("Consolidated lag vlans: {}", ONode.stringify(vlanIdList));
                List<Integer> finalVlanIdList = vlanIdList;
                 profileList = siteProfileList.parallelStream()
                        .filter(siteProfile -> finalVlanIdList.contains(siteProfile.getVlanId())
                                || finalVlanIdList.contains(siteProfile.getAudioVlanId())
                                || finalVlanIdList.contains(siteProfile.getControlVlanId()))
                        .map(SiteProfile::getProfileName)
                        .filter(profileName -> !profileName.isBlank())
                        .collect(Collectors.toList());
            }else {
                // A missing or failed VLAN fetch yields empty VLAN and profile lists, not an
                // error.
                LOG.error("handled missing vlanList data for serial: {}",deviceSerial);
            }
        }catch (Exception e){
            // Any failure is only logged; the method still returns whatever lists it has.
            LOG.error("handled general exception", e);
        }
        retrunMsg.put("vlanId",vlanIdList);
        retrunMsg.put("networkProfile",profileList);
        return retrunMsg;
    }
}
