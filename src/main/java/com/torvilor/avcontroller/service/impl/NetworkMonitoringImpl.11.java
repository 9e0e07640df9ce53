package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.FilterData;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.pojo.SwitchPortConfig;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.NetworkMonitoringService;
import com.torvilor.avcontroller.utils.ErrorCode;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.stream.Collectors;
import org.noear.snack.ONode;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.noear.weed.DbTableQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds router port and fiber-module statistics for a site. Only routers with status 1 and
 * failed_login 0 are queried.
 */
@Component
public class NetworkMonitoringImpl implements NetworkMonitoringService {


    /**
     * Read once when the component is created, so Config.db1 must already be set by then.
     */
    DbContext db1 = Config.db1;
    @Inject
    DeviceService deviceService;
    private static Logger LOG = LoggerFactory.getLogger(NetworkMonitoringImpl.class);
    /**
     * Shared by every call and every instance: the serial whose port types are held in
     * prtypeslist. Port types are reloaded only when a different serial comes along, so a
     * concurrent call can replace the list while another call is reading it.
     */
    static String serail;
    static HashMap<String, ArrayList<String>> prtypeslist ;


    /**
     * Returns network statistics from devices based on filter criteria
     *
     * @param siteId  ID of site
     * @param filter  Filter criteria
     * @return network statistics of the matching router ports
     */
    @Override
    public ArrayList<Msg> networkRouterStatisticFilter(Long siteId, FilterData filter) {
        LOG.debug("networkRouterStatisticFilter siteId : {}, Params: {}",siteId, ONode.stringify(filter));
        Msg m = new Msg();
        List<Device> deviceList;
        List<Device> filterdata = new ArrayList<>();
        ArrayList<Msg> networkStatistics = new ArrayList<>();
        ArrayList<Msg> errorNetworkStatistics = new ArrayList<>();
        List<String> switchModelList = filter.getSwitchType();

        try {
            deviceList = db1.table("device")
                    .whereEq("site_Id", siteId)
                    .andEq("status", 1)
                    .andEq("failed_login", 0)
                    .andEq("device_type", "Router")
                    .selectList("*", Device.class);

            if (!deviceList.isEmpty()) {
                List<SiteProfile> siteProfileList = db1.table("siteprofile")
                        .whereEq("site_id", siteId).selectList("profile_name, vlan_id, audio_vlan_id, control_vlan_id", SiteProfile.class);
                // An empty switch-type list or one containing "ALL" means no model filtering.
                if (switchModelList.isEmpty()) {
                    filterdata.addAll(deviceList);
                } else if (!filter.getSwitchType().contains("ALL")) {
                    for (Device d : deviceList)
                        if (filter.getSwitchType().contains(d.getSwitchModel().substring(0, 6)) && d.getDeviceType().equals("Router")) {
                            filterdata.add(d);
                        }
                } else {
                    filterdata.addAll(deviceList);
                }

                LOG.debug("networkRouterStatisticFilter filter devices data {}", filterdata);

                // Only devices reported as online go on to port collection. Devices that are
                // upgrading become error entries instead.
                HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(filterdata);
                filterdata = upgradeCheckDevices.get("onlineDevices");
                errorNetworkStatistics.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));
                ArrayList<HashMap> allPortstats = getRouterPortStats(filterdata);


                // Failed device calls come back as Msg entries with a nonzero response code. These
                // become error entries.
                List<Msg> failPortstats =
                        allPortstats.stream()
                                .filter(eachPortStats -> eachPortStats instanceof Msg)
                                .map(eachPortStats -> ((Msg) eachPortStats))
                                .filter(eachPortStats -> eachPortStats.getResp().getRespCode() != 0)
                                .collect(Collectors.toList());


                // Only entries whose respCode reads "0" are treated as port data. Entries without
                // a respCode key are dropped.
                ArrayList<HashMap> portstats = allPortstats.stream()
                        .filter(eachPortStats -> eachPortStats.containsKey("respCode"))
                        .filter(eachPortStats -> eachPortStats.get("respCode").toString().equals("0"))
                        .collect(Collectors.toCollection(ArrayList<HashMap>::new));

                errorNetworkStatistics.addAll(failPortstats);

                LOG.debug("networkRouterStatisticFilter - portstats data {} ", portstats);

                // If the first port entry is a Msg carrying a nonzero response, only that response
                // is recorded and no port rows are built.
                if (!portstats.isEmpty() && (portstats.get(0) instanceof Msg) && ((Msg) portstats.get(0)).getResp().getRespCode() != 0) {
                    m.setResp(((Msg) portstats.get(0)).getResp());
                } else {

                    List<Device> finalDeviceList = deviceList;
                    portstats.forEach(eachPortStats -> {
                        String deviceSerial = eachPortStats.get("serial").toString();
                        // Looks up the owner in the full router list rather than the filtered one.
                        // An unknown serial throws NoSuchElementException, which abandons all
                        // remaining ports through the outer catch.
                        Device device = finalDeviceList.stream().filter(eachDevice -> eachDevice.getSerial().equals(deviceSerial))
                                .findFirst().orElseThrow();

                        LOG.debug("Router: networkRouterStatisticFilter - device : {} ", ONode.stringify(device));
                        LOG.debug("Router: networkRouterStatisticFilter - ifindex: {}, Port: {}, device.getLanId: {} ", (Integer) eachPortStats.get("ifindex"), eachPortStats.get("Port").toString(),device.getLanId());


                        // Only the router's LAN interface, where ifindex equals the device LAN id,
                        // or the port named wan1 in any case, is reported. The cast fails if
                        // ifindex is not an Integer.
                        if ((Integer) eachPortStats.get("ifindex") == device.getLanId() || (eachPortStats.get("Port").toString()).equalsIgnoreCase("wan1")) {


                            // Rows are built only when no link type is selected, so getLinkType()
                            // is always empty inside this block.
                            if(filter.getLinkType().isEmpty())
                            {
                                    Msg staticssmsg = new Msg();

                                    boolean interfacenatures = false;
                                    boolean linktypes = false;

                                    // Port types are cached per device and reloaded when the serial changes
                                    if (!filter.getInterfaceNature().isEmpty() && filter.getInterfaceNature().size() != 2) {

                                        if (serail == null || serail.isEmpty()) {
                                            serail = deviceSerial;
                                            prtypeslist = getRouterPortType(portstats);
                                            LOG.debug("Router: Filter_link_State: {}, Agent_Link_State: {}, prtypeslist: {}, PortName: {}", filter.getLinkState(), eachPortStats.get("linkState"), prtypeslist, eachPortStats.get("Port"));
                                        } else {
                                            if (!serail.equals(deviceSerial)) {
                                                serail = deviceSerial;
                                                prtypeslist = getRouterPortType(portstats);
                                                LOG.debug("Router: Else_Filter_link_State: {}, Agent_Link_State: {}, prtypeslist: {}, PortName: {}", filter.getLinkState(), eachPortStats.get("linkState"), prtypeslist, eachPortStats.get("Port"));

                                            }
                                        }

                                    }


                                    // With a single nature selected, a port passes only if its
                                    // name is in the port-type list for that nature. If that
                                    // nature has no entry in prtypeslist, this throws, and the
                                    // outer catch ends the whole call.
                                    if ((!filter.getInterfaceNature().isEmpty() && filter.getInterfaceNature().size() != 2) && !prtypeslist.get(filter.getInterfaceNature().get(0)).contains(eachPortStats.get("Port"))) {
                                        interfacenatures = false;
                                    } else {
                                        interfacenatures = true;
                                    }
                                    LOG.debug("Router: LinkState - filter.getLinkState(): {}, agent_linkState: {}, agent_linkState_int: {}, compareString: {} ", filter.getLinkState(), eachPortStats.get("linkState"), (Integer) eachPortStats.get("linkState"), filter.getLinkState().contains(eachPortStats.get("linkState").toString()));

                                    // With one link state selected, a port with no linkState is
                                    // rejected. An empty list or a list of two entries lets every
                                    // port through.
                                    if (!filter.getLinkState().isEmpty() && filter.getLinkState().size() != 2 && (eachPortStats.get("linkState") == null || !filter.getLinkState().contains(eachPortStats.get("linkState").toString()))) {
                                        linktypes = false;
                                    } else {
                                        linktypes = true;
                                    }

                                    LOG.debug("Router: interfacenatures: {}, linktypes: {}", interfacenatures, linktypes);
                                    if (interfacenatures && linktypes) {
                                        LOG.debug("Router: getLinkState portnumber {}", eachPortStats.get("Port"));
                                        // A single interface-type selection must be exactly
                                        // "physical", in lower case. Any other single value
                                        // produces no row for the port.
                                        if (!filter.getInterfaceType().isEmpty() && filter.getInterfaceType().size() != 2) {
                                            if (filter.getInterfaceType().contains("physical")) {
                                                if (!filter.getLinkType().isEmpty()) {
                                                    if (filter.getLinkType().size() != 1) {
                                                        staticssmsg = routerPortmsg(staticssmsg, eachPortStats, device, siteProfileList);
                                                    }
                                                } else {
                                                    staticssmsg = routerPortmsg(staticssmsg, eachPortStats, device, siteProfileList);
                                                }

                                            }
                                        } else {
                                            staticssmsg = routerPortmsg(staticssmsg, eachPortStats, device, siteProfileList);
                                        }
                                    }
                                // Removes any response entry so that a port that got no fields
                                // counts as empty and is skipped.
                                staticssmsg.remove("resp");
                                LOG.debug("Router: networkRouterStatisticFilter - staticssmsg : {} ", ONode.stringify(staticssmsg));
                                if (!staticssmsg.isEmpty()) {
                                    staticssmsg.put("portusp", eachPortStats.get("Port"));
                                    staticssmsg.put("switchModel", eachPortStats.get("switchModel"));
                                    networkStatistics.add(staticssmsg);
                                }
                            }
                        }
                    });
                }
                m.put("networkStatistics", networkStatistics);
                m.put("errorNetworkStatistics", errorNetworkStatistics);
            }
        } catch (Exception e) {
            // Any failure is only logged. The caller gets the rows collected before the failure,
            // which may be none.
            LOG.error("networkStatisticsFilter Exception Error", e);
        }
        return networkStatistics;

    }

    /**
     * Turns one successful port-stats map into a response row for device d, adding the site
     * profiles whose data, audio or control VLAN is on the port.
     */
    public Msg routerPortmsg(Msg staticssmsg, HashMap eachPortStats,Device d,List<SiteProfile> siteProfileList){
        staticssmsg.put("inDropPkts", eachPortStats.get("TxDrop"));
        staticssmsg.put("outDropPkts",eachPortStats.get("RxDrop"));
        // Missing byte speeds are reported as the string "0", and a missing link speed as an empty
        // string.
        staticssmsg.put("inBitRate", eachPortStats.containsKey("RxByteSpeed") ? eachPortStats.get("RxByteSpeed") : "0");
        staticssmsg.put("outBitRate", eachPortStats.containsKey("TxByteSpeed") ? eachPortStats.get("TxByteSpeed") : "0");
        staticssmsg.put("rxError", eachPortStats.get("RxError"));
        staticssmsg.put("txError", eachPortStats.get("TxError"));
        staticssmsg.put("linkSpeed",eachPortStats.containsKey("linkSpeed") ? eachPortStats.get("linkSpeed"):"");
        staticssmsg.put("linkState", eachPortStats.get("linkState"));
        staticssmsg.put("port", eachPortStats.get("Port"));
        staticssmsg.put("vlanId", eachPortStats.get("router_vlan"));
        staticssmsg.put("serialNumber", eachPortStats.get("serial"));
        HashMap<Integer, String> profiles = new HashMap<>();
        Map<Integer, String> vlanProfileMap = new HashMap<>();
        try {
            // A null router_vlan throws NullPointerException here. The catch below does not handle
            // that, so it reaches the caller.
            if (!eachPortStats.get("router_vlan").toString().isEmpty()) {
                List<Integer> vlanlis = (List<Integer>) eachPortStats.get("router_vlan");

                // Profiles that match on audio or control VLAN are still keyed by their data VLAN
                // id. For example, with router_vlan [10, 20], profile A on vlan 10 and profile B
                // on vlan 30 with audio vlan 20 give {10: A, 30: B}. Two matching profiles with
                // the same vlan id make toMap throw IllegalStateException.
                profiles.putAll(siteProfileList.parallelStream().filter(siteProfile -> (vlanlis.contains(siteProfile.getVlanId()) || vlanlis.contains(siteProfile.getAudioVlanId()) || vlanlis.contains(siteProfile.getControlVlanId()))).collect(Collectors.toMap(SiteProfile::getVlanId, SiteProfile::getProfileName)));
                vlanProfileMap = getVlanIdProfileMapping(siteProfileList, vlanlis);
            }
            staticssmsg.put("vlanProfileMap", vlanProfileMap);
            staticssmsg.put("networkProfile", profiles.values());
            // This replaces the raw router_vlan value set at the top with the profile VLAN ids.
            // Because vlanId is always present after this, the putIfAbsent calls below leave this
            // set in place.
            staticssmsg.put("vlanId", profiles.keySet());

            staticssmsg.put("switchName",d.getSystemName());
            staticssmsg.put("switchModel",eachPortStats.get("switchModel"));
            staticssmsg.put("serial", d.getSerial());
        } catch (NoSuchElementException e) {
            // Rethrown unchecked so the caller's loop stops. In the filter path, the outer catch
            // then logs it.
            throw new RuntimeException(e);
        }


        if (eachPortStats.get("router_vlan") != null) {
            staticssmsg.putIfAbsent("vlanId", eachPortStats.get("router_vlan"));
        } else {
            staticssmsg.putIfAbsent("vlanId", new ArrayList<>());
        }
        staticssmsg.remove("resp");

        staticssmsg.put("portusp",eachPortStats.get("Port"));

        return staticssmsg;
        }




    /**
     * Returns router fiber module statistics from devices  based on filter criteria
     *
     * @param siteId  ID of site
     * @param filter  Filter criteria for router
     * @return  ArrayList<HashMap>
     */
    @Override
    public ArrayList<HashMap> routerFiberFilter(Long siteId, FilterData filter) throws Exception {
        LOG.debug("networkRouterFiberFilter siteId : {}, Params: {}",siteId, ONode.stringify(filter));
        Msg msg = new Msg();
        List<Device> deviceList;
        List<Device> filterdata = new ArrayList<>();
        ArrayList<HashMap> returnFiberData = new ArrayList<>();
        List<String> switchModelList = filter.getSwitchType();
        // Nature, interface type and link type are upper-cased so "ALL" and "PHYSICAL" match in
        // any case. Link states are compared exactly as given.
        List<String> interfaceNatureList = filter.getInterfaceNature().stream()
                .map(String::toUpperCase)
                .collect(Collectors.toList());
        List<String> linkStateList =  new ArrayList<>(filter.getLinkState());
        List<String> interfaceTypeList = filter.getInterfaceType().stream()
                .map(String::toUpperCase)
                .collect(Collectors.toList());
        List<String> linkTypeList = filter.getLinkType().stream()
                .map(String::toUpperCase)
                .collect(Collectors.toList());
        try {
            deviceList = db1.table("device")
                    .whereEq("site_Id", siteId)
                    .andEq("status", 1)
                    .andEq("failed_login", 0)
                    .andEq("device_type", "Router")
                    .selectList("*", Device.class);

            if (!deviceList.isEmpty()) {

                if (switchModelList.isEmpty()) {
                    filterdata.addAll(deviceList);
                } else if (!filter.getSwitchType().contains("ALL")) {
                    for (Device d : deviceList)
                        if (filter.getSwitchType().contains(d.getSwitchModel().substring(0, 6)) && d.getDeviceType().equals("Router")) {
                            filterdata.add(d);
                        }
                } else {
                    filterdata.addAll(deviceList);
                }
                LOG.debug("networkRouterFiberFilter filterdata: {}",filterdata);
                // fiberModules must return its modules as a list under "fiberModules", otherwise
                // the forEach below throws.
                msg = fiberModules(siteId, filterdata);
                LOG.debug("networkRouterFiberFilter msg: {}",msg);
                ((ArrayList<HashMap>) msg.get("fiberModules")).forEach((eachFiberModule) -> {
                    // A module is kept only when no interface-nature or link-type filter is set,
                    // its linkState matches, or "ALL" or two states are selected, and the
                    // interface type is empty, ALL or PHYSICAL. A module without linkState throws
                    // when a single state is filtered.
                    if (interfaceNatureList.isEmpty() && linkTypeList.isEmpty()
                            && ((linkStateList.isEmpty() || (linkStateList.contains(eachFiberModule.get("linkState").toString()))
                            || linkStateList.contains("ALL") || linkStateList.size() == 2))
                            && (interfaceTypeList.isEmpty() || interfaceTypeList.contains("ALL") || interfaceTypeList.contains("PHYSICAL"))) {

                            returnFiberData.add(eachFiberModule);

                    }
                });
            }
        } catch (SQLException e) {
            // A database error is rethrown as a bare Exception without its cause. Any other error
            // is logged and the modules collected so far are returned.
            LOG.info("fibreModulesFilter : ", e);
            throw new Exception();
        } catch (Exception e) {
            LOG.error("networkStatisticsFilter Exception Error", e);
        }

        LOG.debug("networkRouterFiberFilter returnFiberData: {}",returnFiberData);
        return returnFiberData;
    }


    /**
     * Returns fresh statistics for exactly the router ports listed in swcfglist, grouped by device
     * serial. Any error is logged and the rows built so far are returned.
     */
    public ArrayList<Msg> routerNetworkStatisticsRefresh(List<SwitchPortConfig> swcfglist, Long siteId) {
        LOG.debug("Router: routerNetworkStatisticsRefresh - Inside : {} ", siteId);
        Msg msg = new Msg();
        List<Device> deviceDetails = null;
        ArrayList<Msg> networkStatistics = new ArrayList<>();
        ArrayList<Msg> errorNetworkStatistics = new ArrayList<>();
        ArrayList<String> devices = new ArrayList<>();
        try {
            Map<String, List<String>> devicesPorts = new HashMap<>();


            // devices keeps each serial once, in first-seen order, for the IN query. devicesPorts
            // keeps every requested port per serial, duplicates included.
            for (SwitchPortConfig switchPortConfig : swcfglist) {
                if (!devices.contains(switchPortConfig.getSerail())) {
                    devices.add(switchPortConfig.getSerail());
                }

                if (devicesPorts.containsKey(switchPortConfig.getSerail())) {
                    List<String> ports = devicesPorts.get(switchPortConfig.getSerail());
                    ports.add(switchPortConfig.getPortusp());
                } else {
                    List<String> ports = new ArrayList<>();
                    ports.add(switchPortConfig.getPortusp());
                    devicesPorts.put(switchPortConfig.getSerail(), ports);
                }
            }
            LOG.debug("routerNetworkStatisticsRefresh: devices: {} , devicesPorts:{}", devices,devicesPorts);

            deviceDetails =
                    db1.table("device").whereEq("site_id", siteId)
                            .andIn("serial", devices)
                            .andEq("status", 1)
                            .andEq("failed_login", 0).andEq("device_type", "Router")
                            .selectList("*", Device.class);

            LOG.debug("Router: routerNetworkStatisticsRefresh - deviceDetails : {} ", deviceDetails);

            if (!deviceDetails.isEmpty()) {
                List<SiteProfile> siteProfileList = db1.table("siteprofile")
                        .whereEq("site_id", siteId).selectList("profile_name, vlan_id, audio_vlan_id, control_vlan_id", SiteProfile.class);
                LOG.debug("Router: routerNetworkStatisticsRefresh - siteProfileList : {} ", siteProfileList);

                HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(deviceDetails);
                deviceDetails = upgradeCheckDevices.get("onlineDevices");
                errorNetworkStatistics.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));

                ArrayList<HashMap> allPortstats = getRouterPortStats(deviceDetails);
                LOG.debug("Router: routerNetworkStatisticsRefresh - allPortstats : {} ", ONode.stringify(allPortstats));

                List<Msg> failPortstats =
                        allPortstats.stream()
                                .filter(eachPortStats -> eachPortStats instanceof Msg)
                                .map(eachPortStats -> ((Msg) eachPortStats))
                                .filter(eachPortStats -> eachPortStats.getResp().getRespCode() != 0)
                                .collect(Collectors.toList());

                ArrayList<HashMap> portstats = allPortstats.stream()
                        .filter(eachPortStats -> eachPortStats.containsKey("respCode"))
                        .filter(eachPortStats -> eachPortStats.get("respCode").toString().equals("0"))
                        .collect(Collectors.toCollection(ArrayList<HashMap>::new));


                LOG.debug("Router: routerNetworkStatisticsRefresh - portstats : {} ", ONode.stringify(portstats));

                errorNetworkStatistics.addAll(failPortstats);

                if (!portstats.isEmpty() && (portstats.get(0) instanceof Msg) && ((Msg) portstats.get(0)).getResp().getRespCode() != 0) {
                    msg.setResp(((Msg) portstats.get(0)).getResp());
                } else {
                    List<Device> finalDeviceList = deviceDetails;
                    portstats.forEach(eachPortStats -> {
                        // Compares the stored serial object with the device serial, so this
                        // matches only when the stats map holds the serial as a String.
                        Device device = finalDeviceList.stream().filter(eachDevice -> eachDevice.getSerial().equals(eachPortStats.get("serial")))
                                .findFirst().orElseThrow();

                        LOG.debug("Router: routerNetworkStatisticsRefresh - device : {} ", ONode.stringify(device));
                        LOG.debug("Router: routerNetworkStatisticsRefresh - ifindex: {}, Port: {}, device.getLanId: {} ", (Integer) eachPortStats.get("ifindex"), eachPortStats.get("Port").toString(),device.getLanId());

                        if ((Integer) eachPortStats.get("ifindex") == device.getLanId() || (eachPortStats.get("Port").toString()).equalsIgnoreCase("wan1")) {
                            String deviceSerial = eachPortStats.get("serial").toString();
                            if (devices.contains(deviceSerial)) {
                                // Ports of the device that were not requested are skipped.
                                if (devicesPorts.get(deviceSerial).contains(eachPortStats.get("Port"))) {
                                    Msg staticssmsg = new Msg();

                                    staticssmsg.put("inDropPkts", eachPortStats.get("TxDrop"));
                                    staticssmsg.put("outDropPkts",eachPortStats.get("RxDrop"));
                                    staticssmsg.put("inBitRate", eachPortStats.containsKey("RxByteSpeed") ? eachPortStats.get("RxByteSpeed") : "0");
                                    staticssmsg.put("outBitRate", eachPortStats.containsKey("TxByteSpeed") ? eachPortStats.get("TxByteSpeed") : "0");
                                    staticssmsg.put("rxError", eachPortStats.get("RxError"));
                                    staticssmsg.put("txError", eachPortStats.get("TxError"));
                                    staticssmsg.put("linkSpeed",eachPortStats.containsKey("linkSpeed") ? eachPortStats.get("linkSpeed"):"");
                                    staticssmsg.put("linkState", eachPortStats.get("linkState"));
                                    staticssmsg.put("port", eachPortStats.get("Port"));
                                    staticssmsg.put("serialNumber", eachPortStats.get("serial"));
                                    HashMap<Integer, String> profiles = new HashMap<>();
                                    Map<Integer, String> vlanProfileMap = new HashMap<>();
                                    try {
                                        if (!eachPortStats.get("router_vlan").toString().isEmpty()) {
                                            List<Integer> vlanlis = (List<Integer>) eachPortStats.get("router_vlan");

                                            profiles.putAll(siteProfileList.parallelStream().filter(siteProfile -> (vlanlis.contains(siteProfile.getVlanId()) || vlanlis.contains(siteProfile.getAudioVlanId()) || vlanlis.contains(siteProfile.getControlVlanId()))).collect(Collectors.toMap(SiteProfile::getVlanId, SiteProfile::getProfileName)));
                                            vlanProfileMap = getVlanIdProfileMapping(siteProfileList, vlanlis);
                                        }
                                        staticssmsg.put("vlanProfileMap", vlanProfileMap);
                                        staticssmsg.put("networkProfile", profiles.values());
                                        staticssmsg.put("vlanId", profiles.keySet());

                                        Device d = finalDeviceList.stream().filter(eachDevice -> eachDevice.getSerial().equals(deviceSerial))
                                                .findFirst().orElseThrow();
                                        staticssmsg.put("switchName",d.getSystemName());
                                        staticssmsg.put("switchModel",eachPortStats.get("switchModel"));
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

                                    staticssmsg.put("portusp",eachPortStats.get("Port"));
                                    networkStatistics.add(staticssmsg);
                                }
                            }
                        }
                    });
                }
            }
        }catch (Exception throwable){
            msg.setRespCode(ErrorCode.ROUTER_NW_STATIS_FAILED);
            LOG.error("NetworkMonitoringImpl: Router routerNetworkStatisticsRefresh Exception Error", throwable);
        }
        LOG.debug("Router: routerNetworkStatisticsRefresh - networkStatistics : {} ", ONode.stringify(networkStatistics));
        return networkStatistics;
    }


}
