package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.FilterData;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.NeighborService;
import com.torvilor.avcontroller.service.NetworkMonitoringService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.exceptions.ParamException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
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

/**
 * Collects per-port statistics for the switches of a site, filters them by FilterData and adds
 * router statistics; per-device API calls go through switchInterface.
 */
@Component
public class NetworkMonitoringImpl implements NetworkMonitoringService {

    DbContext db1 = Config.db1;

    @Inject
    SwitchInterface switchInterface;

    @Inject
    NeighborService neighborService;

    @Inject
    DeviceService deviceService;


    private static Logger LOG = LoggerFactory.getLogger(NetworkMonitoringImpl.class);
    /**
     * Static, so shared by every instance and every call. networkStatisticFilter resets both at
     * its start; afterwards they hold the port-type map of the last switch serial seen.
     */
    static String serail;
    static HashMap<String, ArrayList<String>> prtypeslist;

    @Override
    @SuppressWarnings({"unchecked", "unused"})
    public Msg networkStatisticFilter(Long siteId, FilterData filter) {
        LOG.info("Params {},{}", siteId, ONode.stringify(filter));
        Msg m = new Msg();
        List<Device> deviceList = new ArrayList<>();
        List<Device> filterdata = new ArrayList<>();
        ArrayList<Msg> networkStatistics = new ArrayList<>();
        ArrayList<Msg> errorNetworkStatistics = new ArrayList<>();
        ArrayList<HashMap> portstats = new ArrayList<>();
        serail = "";
        Set<String> supportedDeviceTypes = Set.of("Smartswitch", "Switch");
        prtypeslist = new HashMap<>();
        try {
            // Only switches and smartswitches of the site with status 1 and failed_login 0 are
            // read.
            deviceList = db1.table("device")
                    .whereEq("site_Id", siteId).andEq("status", 1).andEq("failed_login", 0)
                    .andIn("device_type", supportedDeviceTypes)
                    .selectList("*", Device.class);
            if (!deviceList.isEmpty()) {

                //// get siteprofiles for a site
                List<SiteProfile> siteProfileList = db1.table("siteprofile").whereEq("site_id", siteId)
                        .selectList("profile_name, vlan_id, audio_vlan_id, control_vlan_id", SiteProfile.class);
                // Switch-type filter: empty or containing "ALL" keeps every device. Otherwise a
                // plain switch must have the first five characters of its model listed exactly,
                // e.g. model "ABCDE-24" matches "ABCDE"; a smartswitch matches if its model starts
                // with any listed value, ignoring case.
                if (filter.getSwitchType().isEmpty()) {
                    // if empty, take all data
                    filterdata.addAll(deviceList);
                } else if (!filter.getSwitchType().contains("ALL")) {
                    for (Device d : deviceList) {
                        if (d.getDeviceType().equalsIgnoreCase("switch") && filter.getSwitchType()
                                .contains(d.getSwitchModel().substring(0, 5))) {
                            // check for each switch Type if only for switchTypePayload
                            filterdata.add(d);
                        } else if (d.getDeviceType().equalsIgnoreCase("smartswitch") && filter.getSwitchType()
                                .stream()
                                .anyMatch(switchTypePayload -> d.getSwitchModel().toUpperCase()
                                        .startsWith(switchTypePayload.toUpperCase()))) {
                            filterdata.add(d);
                        }
                    }
                } else {
                    // mode "ALL" is selected, include both switch and smartswitch
                    filterdata.addAll(deviceList);
                }
                LOG.info("networkStatisticFilter filter devices data {}", filterdata);


                /// check Upgrade In Progress for filterData
                HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(filterdata);
                // take only onlineDevices from the UpgradeCheckDevices
                filterdata = upgradeCheckDevices.get("onlineDevices");
                // attach the offlineDevices, failedProxyDevices and upgradeInProgressDevices
                errorNetworkStatistics.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));

                /// get Device parent port list from the Link local i.e, Neighbors
                // data from neighbor based on site
                HashMap<String, HashMap<String, ArrayList<String>>> devicesParentPortList = neighborService
                        .getDeviceParentPortList(siteId);
                LOG.debug("devicesParentPortList data {} ", devicesParentPortList);

                /// get port stacking list data => usp array {serialNUmber, ["1/1", "1/2"]}
                HashMap<String, HashSet<String>> portStackListByDevice = getPortStacking(filterdata);
                LOG.debug("portStackListByDevice data {} ", portStackListByDevice);

                /// get port lag list data ["p1", "p2"] without Id
                HashMap<String, HashSet<String>> portLagListByDevice = getPortLagWithoutId(filterdata);
                LOG.debug("portLagListByDevice data {} ", portLagListByDevice);
                /// get port lag list data {"1": ["p1", "p2"]} with Id
                HashMap<String, HashMap<String, List<String>>> portLagListByDeviceid = getPortLagWithId(filterdata);
                LOG.debug("portLagListByDeviceid data {} ", portLagListByDeviceid);

                /// get port statcs data
                ArrayList<HashMap> allPortstats = getSwcfgAndPortStats(filterdata);

                // allPortstats mixes success maps and Msg error results. Failures are Msg entries
                // with a non-zero respCode; successes are entries whose "respCode" reads "0" as a
                // string.
                List<Msg> failPortstats = allPortstats.stream()
                        .filter(eachPortStats -> eachPortStats instanceof Msg)
                        .map(eachPortStats -> (Msg) eachPortStats)
                        .filter(eachPortStats -> eachPortStats.getResp().getRespCode() != 0)
                        .collect(Collectors.toList());

                // get all the success response of each switch and respCode is 0
                portstats = (ArrayList<HashMap>) allPortstats
                        .stream()
                        .filter(eachPortStats -> eachPortStats.containsKey("respCode"))
                        .filter(eachPortStats -> eachPortStats.get("respCode").toString().equals("0"))
                        .collect(Collectors.toList());
                // add failPortstats to the errorNetworkStatistics arraylist
                errorNetworkStatistics.addAll(failPortstats);

                /// vlanListApiForDeviceListMsg
                Msg vlanListApiForDeviceListMsg = vlanListApiForDeviceList(filterdata);
                // VLAN failures are reported; the "success" list is kept for LAG consolidation
                // further down.
                errorNetworkStatistics.addAll((ArrayList<Msg>) vlanListApiForDeviceListMsg.get("fail"));


                LOG.debug("portstats data {} ", portstats);

                if (!portstats.isEmpty() && portstats.get(0) instanceof Msg && ((Msg) portstats.get(0)).getResp()
                        .getRespCode() != 0) {
                    m.setResp(((Msg) portstats.get(0)).getResp());
                } else {
                    List<Device> finalDeviceList = deviceList;
                    portstats.forEach(eachPortStats -> {
                        String deviceSerial = eachPortStats.get("serial").toString();

                        // Looks up the device in the full site list, not only the filtered one; a
                        // serial not found there throws NoSuchElementException.
                        Device device = finalDeviceList.stream()
                                .filter(eachDevice -> eachDevice.getSerial().equals(deviceSerial))
                                .findFirst().orElseThrow();
                        /// final msg for the port
                        Msg staticssmsg = new Msg();
                        /// get linkLocalPortList for the site by device Id from devicesParentPortList
                        HashMap<String, ArrayList<String>> devicelinkPortList = devicesParentPortList.get(deviceSerial);
                        LOG.debug("devicelinkPortList {} ,devicesParentPortList{},deviceSerial{}",
                                ONode.stringify(devicelinkPortList), ONode.stringify(devicesParentPortList),
                                deviceSerial);

                        // Port types are only needed for plain switches with exactly one interface
                        // nature selected; an empty list or both values means no filtering. The
                        // map is refetched only when the serial changes, so port entries from one
                        // switch that arrive in a row share one lookup.
                        if (device.getDeviceType().equalsIgnoreCase("switch") && !filter.getInterfaceNature()
                                .isEmpty() &&
                                filter.getInterfaceNature().size() != 2) {

                            if (serail.isEmpty()) {
                                serail = deviceSerial;
                                // getting the prtype Map values
                                prtypeslist = getPortType(eachPortStats.get("switchModel").toString(),
                                        String.valueOf(eachPortStats.get("portName").toString().charAt(0)),
                                        eachPortStats.get("serial").toString());

                                LOG.debug("link state, swcfg.getLinkState prtypeslist,portaname {},{},{},{}",
                                        filter.getLinkState(), eachPortStats.get("linkState"), prtypeslist,
                                        eachPortStats.get("portName"));
                            } else if (!serail.equals(deviceSerial)) {
                                serail = deviceSerial;
                                prtypeslist = getPortType(eachPortStats.get("switchModel").toString(),
                                        String.valueOf(eachPortStats.get("portName").toString().charAt(0)),
                                        eachPortStats.get("serial").toString());

                                LOG.debug("link state, swcfg.getLinkState prtypeslist,portaname {},{},{},{}",
                                        filter.getLinkState(), eachPortStats.get("linkState"), prtypeslist,
                                        eachPortStats.get("portName"));
                            }
                        }

                        // A port is kept only when both its interface nature and link state pass;
                        // the interface-type and link-type checks follow.
                        boolean interfacenatures = false;
                        boolean linktypes = false;

                        // For plain switches a single selected nature keeps only ports listed
                        // under that nature in prtypeslist; no selection or two selections keep
                        // every port.
                        if (device.getDeviceType().equalsIgnoreCase("switch")) {
                            // InterfaceNature fiber/copper (switch)
                            if (!filter.getInterfaceNature().isEmpty() && filter.getInterfaceNature().size() != 2 &&
                                    (!prtypeslist.get(filter.getInterfaceNature().get(0))
                                            .contains(eachPortStats.get("portName")))) {
                                interfacenatures = false;
                            } else {
                                interfacenatures = true;
                            }
                        } else if (device.getDeviceType().equalsIgnoreCase("smartswitch")) {
                            //// InterfaceNature fiber/copper (smartSwitch)
                            if (filter.getInterfaceNature().isEmpty()) {
                                interfacenatures = true;
                            } else if (filter.getInterfaceNature().stream().anyMatch(interfaceNaturePayLoad -> interfaceNaturePayLoad
                                    .equalsIgnoreCase(eachPortStats.get("portType").toString()))) {
                                interfacenatures = true;
                            }
                        }

                        /// linkState
                        if (!filter.getLinkState().isEmpty() && filter.getLinkState().size() != 2 &&
                                (eachPortStats.get("linkState") == null ||
                                        !filter.getLinkState().contains(eachPortStats.get("linkState").toString()))) {
                            linktypes = false;
                        } else {
                            linktypes = true;
                        }

                        // interface
                        if (interfacenatures && linktypes) {
                            LOG.info("getLinkState portnumber {}", eachPortStats.get("port"));
                            //// InterfaceType all|physical|stack|lag
                            if (filter.getInterfaceType().size() != 0 && filter.getInterfaceType().size() != 2) {
                                if (filter.getInterfaceType().contains("lag_stack")) {
                                    if (portStackListByDevice.get(deviceSerial)
                                            .contains(eachPortStats.get("portName")) ||
                                            portLagListByDevice.get(deviceSerial)
                                                    .contains(eachPortStats.get("portName")) ||
                                            eachPortStats.get("portName").toString().toLowerCase().contains("lag")) {

                                        /// LinkType  all|client|trunk
                                        if (filter.getLinkType().size() != 0) {

                                            // With two or more link types a port passes if it is
                                            // in the parent-port list of the first or the second
                                            // type; with one, only the first is checked. A device
                                            // with no entry in devicesParentPortList passes no
                                            // link-type filter.
                                            if ((devicelinkPortList != null) && (filter.getLinkType().size() != 1)
                                                    && (devicelinkPortList.get(filter.getLinkType().get(0))
                                                    .contains(eachPortStats.get("portName")) ||
                                                    devicelinkPortList.get(filter.getLinkType().get(1))
                                                            .contains(eachPortStats.get("portName")))) {
                                                staticssmsg = portmsg(staticssmsg, eachPortStats, device,
                                                        siteProfileList);

                                            } else if ((devicelinkPortList != null) && (devicelinkPortList.get(
                                                    filter.getLinkType().get(0))
                                                    .contains(eachPortStats.get("portName")))) {
                                                staticssmsg = portmsg(staticssmsg, eachPortStats, device,
                                                        siteProfileList);
                                            }

                                        } else {
                                            staticssmsg = portmsg(staticssmsg, eachPortStats, device,
                                                    siteProfileList);
                                        }
                                    }
                                } else {
                                    if (!portStackListByDevice.get(deviceSerial)
                                            .contains(eachPortStats.get("portName")) &&
                                            !portLagListByDevice.get(deviceSerial)
                                                    .contains(eachPortStats.get("portName")) &&
                                            !eachPortStats.get("portName").toString().toLowerCase().contains(
                                                    "lag")) {

                                        /// LinkType  all|client|trunk
                                        if (filter.getLinkType().size() != 0) {

                                            if ((devicelinkPortList != null) && (filter.getLinkType().size() != 1)
                                                    && (devicelinkPortList.get(filter.getLinkType().get(0))
                                                    .contains(eachPortStats.get("portName")) ||
                                                    devicelinkPortList.get(filter.getLinkType().get(1))
                                                            .contains(eachPortStats.get("portName")))) {
                                                staticssmsg = portmsg(staticssmsg, eachPortStats, device,
                                                        siteProfileList);
                                            } else if ((devicelinkPortList != null) && (devicelinkPortList.get(
                                                    filter.getLinkType().get(0))
                                                    .contains(eachPortStats.get("portName")))) {
                                                staticssmsg = portmsg(staticssmsg, eachPortStats, device,
                                                        siteProfileList);
                                            }

                                        } else {
                                            staticssmsg = portmsg(staticssmsg, eachPortStats, device, siteProfileList);
                                        }
                                    }
                                }
                            } else {

                                /// LinkType  all|client|trunk
                                if (filter.getLinkType().size() != 0) {

                                    LOG.debug("devicelinkportlist filter linktype ,portname {} {} {}",
                                            ONode.stringify(devicelinkPortList), filter.getLinkType(),
                                            eachPortStats.get("portName"));
                                    if ((devicelinkPortList != null) && (filter.getLinkType().size()
                                            != 1) && (devicelinkPortList.get(filter.getLinkType().get(0))
                                            .contains(eachPortStats.get("portName")) || devicelinkPortList.get(
                                            filter.getLinkType().get(1)).contains(eachPortStats.get("portName")))) {

                                        staticssmsg = portmsg(staticssmsg, eachPortStats, device, siteProfileList);
                                    } else if ((devicelinkPortList != null) && (devicelinkPortList.get(
                                            filter.getLinkType().get(0)).contains(eachPortStats.get("portName")))) {
                                        staticssmsg = portmsg(staticssmsg, eachPortStats, device, siteProfileList);
                                    }

                                } else {
                                    staticssmsg = portmsg(staticssmsg, eachPortStats, device, siteProfileList);
                                }
                            }
                        }

                        // remove resp
                        staticssmsg.remove("resp");

                        if (!staticssmsg.isEmpty()) {
                            StringBuilder portNameUSP = new StringBuilder(eachPortStats.get("portName").toString());
                            // Stack ports get a suffix, e.g. "1/1" becomes "1/1(Stack Mode)".
                            if (portStackListByDevice.containsKey(deviceSerial) && portStackListByDevice.get(
                                            deviceSerial)
                                    .contains(portNameUSP.toString())) {
                                portNameUSP.append("(Stack Mode)");

                                staticssmsg.put("port", portNameUSP.toString());
                            }

                            if (portLagListByDevice.containsKey(deviceSerial)) {
                                HashMap<String, List<String>> eachDevicePortLags = portLagListByDeviceid.get(
                                        deviceSerial);
                                Set<String> channelKeys = eachDevicePortLags.keySet();


                                // Same object as staticssmsg, copied only because the lambda needs
                                // an effectively final reference.
                                Msg finalStaticssmsg = staticssmsg;
                                channelKeys.forEach(eachChannelKey -> {

                                    // The LAG interface itself is named "lag <groupId>" without a
                                    // slash. Its row gets the group's consolidated VLANs and
                                    // profiles and is relabelled with its members; e.g. group "1"
                                    // with members [1/1, 1/2] yields "LAG1(1/1, 1/2)".
                                    if (!eachPortStats.get("portName").toString().contains("/")
                                            && eachPortStats.get("portName").toString()
                                            .equalsIgnoreCase("lag " + eachChannelKey)) {

                                        Msg consolidatedLagVlansAndProfilesMsg = consolidatedLagVlansAndProfiles(
                                                Integer.parseInt(eachChannelKey), siteProfileList,
                                                (List<Msg>) vlanListApiForDeviceListMsg.get("success"), deviceSerial);


                                        List<Integer> consolidatedLagVlanIdList = (ArrayList<Integer>) consolidatedLagVlansAndProfilesMsg.get(
                                                "vlanId");
                                        List<String> consoldatedLagProfileList = (ArrayList<String>) consolidatedLagVlansAndProfilesMsg.get(
                                                "networkProfile");
                                        //////////////   VALN LAG //////////////
                                        finalStaticssmsg.put("vlanId", consolidatedLagVlanIdList);

                                        //////////////   NETWORK PROFILE LAG //////////////
                                        finalStaticssmsg.put("networkProfile", consoldatedLagProfileList);

                                        String members = eachDevicePortLags.get(eachChannelKey).toString().replaceAll(
                                                "\\[", "").replaceAll("]", "");

                                        String s = "LAG" + eachChannelKey + "(" + members + ")";
                                        finalStaticssmsg.put("port", s);
                                    } else if (eachDevicePortLags.get(eachChannelKey)
                                            .contains(eachPortStats.get("portName"))) {
                                        portNameUSP.append("(LAG").append(eachChannelKey).append(")");
                                        finalStaticssmsg.put("port", portNameUSP.toString());
                                    }

                                });
                                staticssmsg = finalStaticssmsg;
                            }

                            // Keeps the raw port name, since "port" may have been relabelled
                            // above.
                            staticssmsg.put("portusp", eachPortStats.get("portName"));
                        }

                        if (!staticssmsg.isEmpty()) {
                            staticssmsg.put("switchModel", eachPortStats.get("switchModel"));
                            // if rootPortNum is null, then display -1
                            staticssmsg.put("rootPortNum",
                                    Objects.requireNonNullElse(eachPortStats.get("rootPortNum"), -1));
                            staticssmsg.put("portNum", eachPortStats.get("portNum"));
                            networkStatistics.add(staticssmsg);
                        }
                    });
                }
            }


            // add router device info to networkStatistics
            networkStatistics.addAll(networkRouterStatisticFilter(siteId, filter));
            m.put("networkStatistics", networkStatistics);
            m.put("errorNetworkStatistics", errorNetworkStatistics);


        } catch (Exception e) {
            LOG.error("networkStatisticsFilter Exception Error", e);
        }
        return m;
    }

    /// Will return the port Stacking List by device in each device as a set of usp eg: {serial, ["1/1"]]}
    @Override
    public HashMap<String, HashSet<String>> getPortStacking(List<Device> devices) {
        // Maps serial to the set of stack port names across all stack entries. Entries without
        // stackPortList are skipped, and duplicates collapse in the set.
        HashMap<String, HashSet<String>> portStackingListByDevice = new HashMap<>();
        ArrayList<Msg> successMsgs = getPortStackingData(devices);


        successMsgs.forEach((eachSuccessMsg) -> {
            String device = eachSuccessMsg.get("device").toString();
            HashSet<String> devicePortStack = new HashSet<>();
            eachSuccessMsg.get("stacking").forEach((stacking) -> {
                if (stacking.containsKey("stackPortList")) {
                    List<String> eachPortStack = (ArrayList<String>) stacking.get("stackPortList");
                    devicePortStack.addAll(eachPortStack);
                }
            });
            portStackingListByDevice.put(device, devicePortStack);
        });


        return portStackingListByDevice;
    }

    // Make API calls to all devices to the stacking API and return the success msgs
    @Override
    public ArrayList<Msg> getPortStackingData(List<Device> devices) {
        // One request per switch or smartswitch. The serial is attached to each result so it can
        // be matched back to its device. Only the "successMsg" list is returned, so a device whose
        // request failed has no result and no error entry.
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableStackingArrayList = new ArrayList<>();
        devices.forEach(eachDevice -> {
            if (eachDevice.getDeviceType().equalsIgnoreCase("Switch") || eachDevice.getDeviceType()
                    .equalsIgnoreCase("Smartswitch")) {
                Callable<Msg> callable = new Callable<>() {
                    @Override
                    public Msg call() throws Exception {
                        ProxyRequest proxyRequest = new ProxyRequest("GET", eachDevice.getSerial());
                        proxyRequest.setPath("/api/v1/stacking");
                        Msg call = switchInterface.call(proxyRequest);
                        call.put("device", eachDevice.getSerial());
                        call.remove("resp");
                        return call;
                    }
                };
                callableStackingArrayList.add(callable);
            }
        });
        Msg callMultiThread = multiThread.createFutureTask(callableStackingArrayList);
        ArrayList<Msg> successMsgs = (ArrayList<Msg>) ((HashMap<String, Object>) callMultiThread.get(
                "result")).get("successMsg");
        return successMsgs;
    }

    // Make API calls to all devices to the sw_lag_cfg?lag_group=ALL API.
    @Override
    public ArrayList<Msg> getPortLagAllData(List<Device> devices) {
        // Same pattern as the stacking requests, against the LAG configuration of all groups.
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableStackingArrayList = new ArrayList<>();
        devices.forEach(eachDevice -> {
            if (eachDevice.getDeviceType().equalsIgnoreCase("Switch") || eachDevice.getDeviceType()
                    .equalsIgnoreCase("Smartswitch")) {
                Callable<Msg> callable = new Callable<>() {
                    @Override
                    public Msg call() throws Exception {
                        ProxyRequest proxyRequest = new ProxyRequest("GET", eachDevice.getSerial());
                        proxyRequest.setPath("/api/v1/sw_lag_cfg?lag_group=ALL");
                        Msg call = switchInterface.call(proxyRequest);
                        call.put("device", eachDevice.getSerial());
                        call.remove("resp");
                        return call;
                    }
                };
                callableStackingArrayList.add(callable);
            }
        });
        Msg callMultiThread = multiThread.createFutureTask(callableStackingArrayList);
        ArrayList<Msg> successMsgs = (ArrayList<Msg>) ((HashMap<String, Object>) callMultiThread.get(
                "result")).get("successMsg");
        return successMsgs;
    }

    /*  Will return the port Lag List by device in each device as a set of usp without Id eg: {serial, ["1/1"]]} */
    @Override
    public HashMap<String, HashSet<String>> getPortLagWithoutId(List<Device> devices) {
        // Flattens the member names of every LAG group into one set per serial; groups without
        // memberName are skipped.
        HashMap<String, HashSet<String>> portLagListByDeviceWithoutId = new HashMap<>();
        ArrayList<Msg> successMsgs = getPortLagAllData(devices);


        successMsgs.forEach((eachSuccessMsg) -> {
            String device = eachSuccessMsg.get("device").toString();
            HashSet<String> devicePortLag = new HashSet<>();
            eachSuccessMsg.get("switchConfigLagGroup").forEach((switchConfigLag) -> {
                // only if memberName key is present
                if (switchConfigLag.containsKey("memberName")) {
                    List<String> eachPortLag = (ArrayList<String>) switchConfigLag.get("memberName");
                    devicePortLag.addAll(eachPortLag);
                }
            });
            portLagListByDeviceWithoutId.put(device, devicePortLag);
        });


        return portLagListByDeviceWithoutId;
    }

    @Override
    public HashMap<String, HashMap<String, List<String>>> getPortLagWithId(List<Device> devices) {
        // Maps serial to groupId to members. Groups with no members are left out, so every group
        // id here has at least one member.
        HashMap<String, HashMap<String, List<String>>> portLagListByDeviceWithId = new HashMap<>();
        ArrayList<Msg> successMsgs = getPortLagAllData(devices);


        successMsgs.forEach((eachSuccessMsg) -> {
            String device = eachSuccessMsg.get("device").toString();
            HashMap<String, List<String>> devicePortLagWithId = new HashMap<>();
            eachSuccessMsg.get("switchConfigLagGroup").forEach((switchConfigLag) -> {
                // only if memberName key is present and it has members
                if (switchConfigLag.containsKey("memberName")) {
                    List<String> eachPortLag = (ArrayList<String>) switchConfigLag.get("memberName");
                    if (eachPortLag.size() > 0) {
                        String portLagName = switchConfigLag.get("groupId").toString();
                        devicePortLagWithId.put(portLagName, eachPortLag);
                    }
                }
            });
            portLagListByDeviceWithId.put(device, devicePortLagWithId);
        });


        return portLagListByDeviceWithId;
    }


    @Override
    public Msg fiberModules(Long siteId) throws ParamException {
        return fiberModules(siteId, null);
    }

}
