package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.pojo.SwitchPortConfig;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.NetworkMonitoringService;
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
import java.util.stream.Collectors;
import org.noear.snack.ONode;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.noear.weed.DbTableQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class NetworkMonitoringImpl implements NetworkMonitoringService {

    /**
     * This is read from Config when the component is created, so Config.db1 must be set before
     * then.
     */
    DbContext db1 = Config.db1;

    @Inject
    DeviceService deviceService;

    private static Logger LOG = LoggerFactory.getLogger(NetworkMonitoringImpl.class);

    /**
     * Builds one entry per switch port stat for the site, plus the router fiber modules, under
     * "fiberModules". Devices in upgrade and VLAN list failures go under "errorFiberModules". A
     * failure in the switch part sets UNKONOW_ERROR, but router entries are still returned.
     */
    public Msg fiberModules(Long siteId,List<Device> deviceListParam) throws ParamException {

        Msg msg = new Msg();
        List<Device> deviceDetails = null;
        ArrayList<Msg> fiberModules = new ArrayList<Msg>();
        ArrayList<Msg> errorFiberModules = new ArrayList<Msg>();
        ArrayList<Msg> finalFiberModules = new ArrayList<Msg>();
        ArrayList<HashMap> portstats = new ArrayList<HashMap>();
        // This is only applied to the database query, so a caller-supplied list is not filtered by
        // type. The query compares exactly, while later checks ignore case.
        final Set<String> supportedDeviceTypes = Set.of("Smartswitch", "Switch");
        try {

            // A non-null list is used as given and skips the status, failed_login and device_type
            // filters of the query below. An empty list yields no switch entries rather than a
            // database lookup.
            if (deviceListParam!=null) {
		    
	            deviceDetails =deviceListParam;
	    	} else {
		    
			    deviceDetails = db1.table("device")
			            .whereEq("site_id", siteId)
			            .andEq("status", 1)
			            .andEq("failed_login", 0)
			            .andIn("device_type", supportedDeviceTypes)
			            .selectList("*", Device.class);
	    }
	    
            List<SiteProfile> siteProfileList = db1.table("siteprofile")
                    .whereEq("site_id", siteId)
                    .selectList("profile_name, vlan_id, audio_vlan_id, control_vlan_id", SiteProfile.class);

            // Only "onlineDevices" continue, and devices mid-upgrade are reported as
            // DEVICE_IN_UPGRADE errors. This must run before the VLAN, stacking and stats calls so
            // those only query online devices.
            final HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(deviceDetails);
            deviceDetails = upgradeCheckDevices.get("onlineDevices");
            
            errorFiberModules.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));

            // VLAN list failures become error entries. The success part is kept for LAG
            // consolidation below.
            final Msg vlanListApiForDeviceListMsg = vlanListApiForDeviceList(deviceDetails);
            errorFiberModules.addAll((ArrayList<Msg>) vlanListApiForDeviceListMsg.get("fail"));

            final ArrayList<Msg> portStackingData = getPortStackingData(deviceDetails);
            final HashMap<String, HashSet<String>> portStackListByDevice = getPortStackingList(portStackingData);
            final HashMap<String, HashMap<String, List<String>>> portLagListByDevice = getPortLagWithId(deviceDetails);

            portstats = getSwcfgAndFiberPortStats(deviceDetails);

            // deviceDetails is reassigned above, so the lambdas need this effectively final copy.
            final List<Device> finalDeviceList = deviceDetails;
            portstats.forEach(eachPortStats -> {

                String deviceSerial = eachPortStats.get("serial").toString();
                Msg staticssmsg = new Msg();
                staticssmsg.put("txFault", eachPortStats.get("txFault"));
                staticssmsg.put("los", eachPortStats.get("los"));
                staticssmsg.put("faultStatus", eachPortStats.get("faultStatus"));
                staticssmsg.put("outBitRate", eachPortStats.get("outBitRate"));
                staticssmsg.put("vendorName", eachPortStats.get("vendorName"));
                staticssmsg.put("serialNumber", eachPortStats.get("serialNumber"));
                staticssmsg.put("partNumber", eachPortStats.get("partNumber"));
                staticssmsg.put("nominalBitRate", eachPortStats.get("nominalBitRate"));
                staticssmsg.put("compliance", eachPortStats.get("compliance"));
                staticssmsg.put("possibleSpeedDetected", eachPortStats.get("possibleSpeedDetected"));
                staticssmsg.put("temperature", eachPortStats.get("temperature"));
                staticssmsg.put("voltage", eachPortStats.get("voltage"));
                staticssmsg.put("outputPower", eachPortStats.get("outputPower"));
                staticssmsg.put("inputPower", eachPortStats.get("inputPower"));
                staticssmsg.put("supported", eachPortStats.get("supported"));
                staticssmsg.put("eepromInfo", eachPortStats.get("eepromInfo"));
                staticssmsg.put("diagInfo", eachPortStats.get("diagInfo"));
                staticssmsg.put("linkSpeed", eachPortStats.get("linkSpeed"));
                staticssmsg.put("linkState", eachPortStats.get("linkState"));
                // An absent rootPortNum is reported as -1.
                staticssmsg.put("rootPortNum",Objects.requireNonNullElse(eachPortStats.get("rootPortNum"), -1));
                staticssmsg.put("portNum", eachPortStats.get("portNum"));
                // vlanId is always a list, empty when the stats carry no VLANs.
                if (eachPortStats.get("vlan") != null) {
                    staticssmsg.put("vlanId", eachPortStats.get("vlan"));
                } else {
                    staticssmsg.put("vlanId", new ArrayList<>());
                }
                staticssmsg.put("port", eachPortStats.get("portName"));
                List<String> profiles2 = new ArrayList<>();
                Map<Integer, String> vlanProfileMap = new HashMap<>();
                try {
                    // If the serial is not among the online devices, the exception is caught below
                    // and the entry is still emitted, but without vlanProfileMap, networkProfile,
                    // switchName, switchModel or serial.
                    Device d = finalDeviceList.stream().filter(eachDevice -> eachDevice.getSerial().equals(deviceSerial)).findFirst().orElseThrow();

                    // "Switch" ports get profile matching only when the name has unit/slot/port
                    // form (contains "/"), so its lag ports are left to the LAG block.
                    // "Smartswitch" ports qualify whenever the stats carry a vlan key.
                    if ((d.getDeviceType().equalsIgnoreCase("switch") && eachPortStats.get("portName").toString().contains("/"))
                            ||
                            (d.getDeviceType().equalsIgnoreCase("Smartswitch") && eachPortStats.containsKey("vlan"))) {
                        List<Integer> vlanlis = (List<Integer>) eachPortStats.get("vlan");

                        // A profile matches if its data, audio or control VLAN id is on the port,
                        // and profiles with blank names are dropped. Example: port VLANs [10, 20],
                        // profile A with vlan_id 10 and profile B with control_vlan_id 30 gives
                        // [A].
                        profiles2 =  siteProfileList.parallelStream().filter(siteProfile -> vlanlis.contains(siteProfile.getVlanId())
                                || vlanlis.contains(siteProfile.getAudioVlanId())
                                || vlanlis.contains(siteProfile.getControlVlanId())).map(SiteProfile::getProfileName).filter(profileName -> !profileName.isBlank()).collect(Collectors.toList());

                        vlanProfileMap = getVlanIdProfileMapping(siteProfileList, vlanlis);
                    }

                    staticssmsg.put("vlanProfileMap", vlanProfileMap);
                    staticssmsg.put("networkProfile", profiles2);
                    staticssmsg.put("switchName", d.getSystemName());
                    staticssmsg.put("switchModel", d.getSwitchModel());
                    staticssmsg.put("serial", d.getSerial());

                } catch (NoSuchElementException e) {
                    LOG.error("handled NoSuchElementException", e);
                }

                // Removes any resp entry so a port record carries only port fields. Error entries
                // keep their response code.
                staticssmsg.remove("resp");
                StringBuilder portNameUSP = new StringBuilder(eachPortStats.get("portName").toString());
                // Every device with stacking data has a key here, even with no stack ports, so the
                // unit model lookup runs for all its ports.
                if (portStackListByDevice.containsKey(deviceSerial)) {
                    // For a stacked port the unit's model replaces the device model. An empty
                    // result keeps the device model.
                    String deviceModel = getStackDeviceModel(deviceSerial, portStackingData, eachPortStats.get("portName").toString());
                    if (!deviceModel.isEmpty()) {
                        staticssmsg.put("switchModel", deviceModel);
                    }
                    if (portStackListByDevice.get(deviceSerial).contains(eachPortStats.get("portName"))) {
                        portNameUSP.append("(Stack Mode)");
                        staticssmsg.put("port", portNameUSP.toString());
                    }
                }
                if (portLagListByDevice.containsKey(deviceSerial)) {
                    HashMap<String, List<String>> eachDevicePortLags = portLagListByDevice.get(deviceSerial);
                    Set<String> channelKeys = eachDevicePortLags.keySet();
                    channelKeys.forEach(eachChannelKey -> {
                        if(!eachPortStats.get("portName").toString().contains("/") && eachPortStats.get("portName").toString().equalsIgnoreCase("lag "+eachChannelKey)){
                            // The channel key must be a decimal string. A NumberFormatException
                            // here escapes the forEach and reaches the outer catch, losing all
                            // switch entries. Consolidation uses only the success part of the VLAN
                            // list result.
                            Msg consolidatedLagVlansAndProfilesMsg = consolidatedLagVlansAndProfiles(Integer.parseInt(eachChannelKey), siteProfileList, (List<Msg>) vlanListApiForDeviceListMsg.get("success"),deviceSerial);
                            List<Integer> consolidatedLagVlanIdList = (ArrayList<Integer>) consolidatedLagVlansAndProfilesMsg.get("vlanId");
                            List<String>  consoldatedLagProfileList = (ArrayList<String>) consolidatedLagVlansAndProfilesMsg.get("networkProfile");

                            staticssmsg.put("vlanId", consolidatedLagVlanIdList);
                            staticssmsg.put("networkProfile", consoldatedLagProfileList);

                            // List.toString gives "[1/0/1, 1/0/2]". With the brackets stripped,
                            // channel key "3" yields "LAG3(1/0/1, 1/0/2)".
                            String members = eachDevicePortLags.get(eachChannelKey).toString().replaceAll("\\[","").replaceAll("]","");
                            String s = "LAG"+eachChannelKey+"("+ members+")";
                            staticssmsg.put("port", s);
                        } else if (eachDevicePortLags.get(eachChannelKey).contains(eachPortStats.get("portName"))) {
                            portNameUSP.append("(LAG").append(eachChannelKey).append(")");
                            staticssmsg.put("port", portNameUSP.toString());
                        }
                    });
                }

                // portusp keeps the bare port name without the stack or LAG suffixes.
                // fiberModulesRefresh matches requested portusp values against this bare name, so
                // it must stay unsuffixed.
                staticssmsg.put("portusp", eachPortStats.get("portName"));
                staticssmsg.put("port", portNameUSP.toString());
                fiberModules.add(staticssmsg);
            });
            
            LOG.debug("NetworkMonitoringImpl:  fiberModules {}" , fiberModules);
            finalFiberModules.addAll(fiberModules);

        } catch (Exception throwable) {
            // The switch list is only copied into finalFiberModules at the end of the try, so any
            // failure discards every switch entry built so far. Errors collected before the
            // failure are still returned.
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("NetworkMonitoringImpl: MultiThreadImpl fiberModules Exception Error", throwable);
        }
        
	    
	// This runs outside the try, so router entries are returned even when the switch part failed.
	// deviceListParam is passed through unchanged, including null.
	finalFiberModules.addAll(routerFiberModules(siteId,deviceListParam));
	    
        msg.put("fiberModules", finalFiberModules);
        msg.put("errorFiberModules", errorFiberModules);
        return msg;
    }

    /**
     * Returns the model of the stacking unit a port belongs to. The unit is the part of portName
     * before the first "/", so "2/0/5" looks up unit "2" in the stacking data of the device with
     * this serial. Returns "" for names without "/" or with no matching unit. If several entries
     * match, the last one wins.
     */
    private String getStackDeviceModel(String deviceSerial, ArrayList<Msg> portStackingDataMsgs, String portName) {
        String model = "";
        for (Msg eachManagementDeviceStackingData : portStackingDataMsgs) {
            String managementDevice = eachManagementDeviceStackingData.get("device").toString();
            for (HashMap stackingUnit : (ArrayList<HashMap>) (ArrayList) eachManagementDeviceStackingData.get("stacking")) {
                if (portName.contains("/") &&  managementDevice.equals(deviceSerial) && portName.split("/")[0].equals(stackingUnit.get("unit").toString())) {
                    model = stackingUnit.get("model").toString();
                }
            }
        }
        return model;
    }

    /**
     * Maps each device serial to the union of stackPortList over its stacking units. Units without
     * that key add nothing, but the device still gets a set, possibly empty. A serial that appears
     * twice keeps only the later set.
     */
    private HashMap<String, HashSet<String>> getPortStackingList(ArrayList<Msg> portStackingDataMsgs) {
        HashMap<String, HashSet<String>> portStackingListByDevice = new HashMap<>();
        portStackingDataMsgs.forEach(eachSuccessMsg -> {
            String device = eachSuccessMsg.get("device").toString();
            HashSet<String> devicePortStack = new HashSet<>();
            eachSuccessMsg.get("stacking").forEach(stacking -> {
                if (stacking.containsKey("stackPortList")) {
                    List<String> eachPortStack = (ArrayList<String>) stacking.get("stackPortList");
                    devicePortStack.addAll(eachPortStack);
                }
            });
            portStackingListByDevice.put(device, devicePortStack);
        });

        return portStackingListByDevice;
    }

    /**
     * Builds one error entry per device in upgradeInProgressDevices, carrying serial, switchModel
     * and DEVICE_IN_UPGRADE as the response code. The map must hold that key with a non-null list,
     * or the loop throws.
     */
    private ArrayList<Msg> upgradeInProgressErrorDevices(HashMap<String, List<Device>> upgradeCheckDevices) {

        ArrayList<Msg> errorDevices = new ArrayList<Msg>();

        for (Device device : upgradeCheckDevices.get("upgradeInProgressDevices")) {
            Msg errorDevice = new Msg();
            errorDevice.put("serial", device.getSerial());
            errorDevice.put("switchModel", device.getSwitchModel());
            errorDevice.getResp().setRespCode(ErrorCode.DEVICE_IN_UPGRADE);
            errorDevices.add(errorDevice);
        }

        return errorDevices;

    }    

    /**
     * Same steps as fiberModules, but limited to the ports listed in swcfglist and always read
     * from the database. Router entries come from routerFiberModulesRefresh.
     */
    @Override
    public Msg fiberModulesRefresh(List<SwitchPortConfig> swcfglist, Long siteId) throws ParamException {

        Msg msg = new Msg();
        List<Device> deviceDetails = null;
        ArrayList<Msg> fiberModules = new ArrayList<Msg>();
        ArrayList<Msg> finalFiberModules = new ArrayList<Msg>();
        ArrayList<Msg> errorFiberModules = new ArrayList<Msg>();
        ArrayList<String> devices = new ArrayList<String>();
        ArrayList<HashMap> portstats = new ArrayList<HashMap>();
        final Set<String> supportedDeviceTypes = Set.of("Smartswitch", "Switch");
        LOG.info("params {} ,{}", ONode.stringify(swcfglist), siteId);
        try {

            // requested ports grouped by device serial
            Map<String, List<String>> devicesPorts = new HashMap<>();
            // devices keeps each serial once, in request order. devicesPorts maps each serial to
            // its requested portusp values, with duplicates kept.
            for (SwitchPortConfig switchPortConfig : swcfglist) {
                if (!devices.contains(switchPortConfig.getSerail())) {
                    devices.add(switchPortConfig.getSerail());
                }
                if (devicesPorts.containsKey(switchPortConfig.getSerail())) {
                    List<String> ports = devicesPorts.get(switchPortConfig.getSerail());
                    ports.add(switchPortConfig.getPortusp());
                    continue;
                }
                List<String> ports = new ArrayList<>();
                ports.add(switchPortConfig.getPortusp());
                devicesPorts.put(switchPortConfig.getSerail(), ports);
            }
            LOG.info("devices, devicesPorts {}, {}", devices, devicesPorts);

            List<SiteProfile> siteProfileList = db1.table("siteprofile")
                    .whereEq("site_id", siteId)
                    .selectList("profile_name, vlan_id, audio_vlan_id, control_vlan_id", SiteProfile.class);

            // Requested serials that are not on this site, offline, failing login or of another
            // type are dropped here without any error entry.
            deviceDetails = db1.table("device")
                    .whereEq("site_id", siteId)
                    .andIn("serial", devices)
                    .andEq("status", 1)
                    .andEq("failed_login", 0)
                    .andIn("device_type", supportedDeviceTypes)
                    .selectList("*", Device.class);

            final HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(deviceDetails);
            deviceDetails = upgradeCheckDevices.get("onlineDevices");

            errorFiberModules.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));

            final Msg vlanListApiForDeviceListMsg = vlanListApiForDeviceList(deviceDetails);
            errorFiberModules.addAll((ArrayList<Msg>) vlanListApiForDeviceListMsg.get("fail"));

            final ArrayList<Msg> portStackingData = getPortStackingData(deviceDetails);
            final HashMap<String, HashSet<String>> portStackListByDevice = getPortStackingList(portStackingData);
            final HashMap<String, HashMap<String, List<String>>> portLagListByDevice = getPortLagWithId(deviceDetails);

            portstats = getSwcfgAndFiberPortStats(deviceDetails);
            LOG.info("portstats{}", portstats);

            final List<Device> finalDeviceList = deviceDetails;
            portstats.forEach(eachPortStats -> {

                String deviceSerial = eachPortStats.get("serial").toString();
                // Only ports named in the request are emitted, matched on the bare portName, so a
                // suffixed label such as "1/0/3(LAG2)" sent back as portusp matches nothing.
                // devices.contains is checked first, so devicesPorts.get is never null here.
                if (devices.contains(deviceSerial) && devicesPorts.get(deviceSerial).contains(eachPortStats.get("portName"))) {
                    Msg staticssmsg = new Msg();
                    staticssmsg.put("txFault", eachPortStats.get("txFault"));
                    staticssmsg.put("los", eachPortStats.get("los"));
                    staticssmsg.put("faultStatus", eachPortStats.get("faultStatus"));
                    staticssmsg.put("outBitRate", eachPortStats.get("outBitRate"));
                    staticssmsg.put("vendorName", eachPortStats.get("vendorName"));
                    staticssmsg.put("serialNumber", eachPortStats.get("serialNumber"));
                    staticssmsg.put("partNumber", eachPortStats.get("partNumber"));
                    staticssmsg.put("nominalBitRate", eachPortStats.get("nominalBitRate"));
                    staticssmsg.put("compliance", eachPortStats.get("compliance"));
                    staticssmsg.put("possibleSpeedDetected", eachPortStats.get("possibleSpeedDetected"));
                    staticssmsg.put("temperature", eachPortStats.get("temperature"));
                    staticssmsg.put("voltage", eachPortStats.get("voltage"));
                    staticssmsg.put("outputPower", eachPortStats.get("outputPower"));
                    staticssmsg.put("inputPower", eachPortStats.get("inputPower"));
                    staticssmsg.put("supported", eachPortStats.get("supported"));
                    staticssmsg.put("eepromInfo", eachPortStats.get("eepromInfo"));
                    staticssmsg.put("diagInfo", eachPortStats.get("diagInfo"));
                    staticssmsg.put("linkSpeed", eachPortStats.get("linkSpeed"));
                    staticssmsg.put("linkState", eachPortStats.get("linkState"));
                    staticssmsg.put("rootPortNum",Objects.requireNonNullElse(eachPortStats.get("rootPortNum"), -1));
                    staticssmsg.put("portNum", eachPortStats.get("portNum"));
                    if (eachPortStats.get("vlan") != null) {
                        staticssmsg.put("vlanId", eachPortStats.get("vlan"));
                    } else {
                        staticssmsg.put("vlanId", new ArrayList<>());
                    }
                    staticssmsg.put("port", eachPortStats.get("portName"));
                    new ArrayList<>();
                    List<String> profiles2 = new ArrayList<>();
                    Map<Integer, String> vlanProfileMap = new HashMap<>();
                    try {
                        Device d = finalDeviceList.stream().filter(eachDevice -> eachDevice.getSerial().equals(deviceSerial)).findFirst().orElseThrow();

                        if ((d.getDeviceType().equalsIgnoreCase("switch") && eachPortStats.get("portName").toString().contains("/"))
                                ||
                                (d.getDeviceType().equalsIgnoreCase("Smartswitch") && eachPortStats.containsKey("vlan"))) {
                            List<Integer> vlanlis = (List<Integer>) eachPortStats.get("vlan");

                            profiles2 =  siteProfileList.parallelStream().filter(siteProfile -> vlanlis.contains(siteProfile.getVlanId())
                                    || vlanlis.contains(siteProfile.getAudioVlanId())
                                    || vlanlis.contains(siteProfile.getControlVlanId())).map(SiteProfile::getProfileName).filter(profileName -> !profileName.isBlank()).collect(Collectors.toList());

                            vlanProfileMap = getVlanIdProfileMapping(siteProfileList, vlanlis);
                        }

                        staticssmsg.put("vlanProfileMap", vlanProfileMap);
                        staticssmsg.put("networkProfile", profiles2);
                        staticssmsg.put("switchName", d.getSystemName());
                        staticssmsg.put("switchModel", d.getSwitchModel());
                        staticssmsg.put("serial", d.getSerial());

                    } catch (NoSuchElementException e) {
                        LOG.error("handled NoSuchElementException", e);
                    }

                    staticssmsg.remove("resp");
                    StringBuilder portNameUSP = new StringBuilder(eachPortStats.get("portName").toString());
                    if (portStackListByDevice.containsKey(deviceSerial)) {
                        String deviceModel = getStackDeviceModel(deviceSerial, portStackingData, eachPortStats.get("portName").toString());
                        if (!deviceModel.isEmpty()) {
                            staticssmsg.put("switchModel", deviceModel);
                        }
                        if (portStackListByDevice.get(deviceSerial).contains(eachPortStats.get("portName"))) {
                            portNameUSP.append("(Stack Mode)");
                            staticssmsg.put("port", portNameUSP.toString());
                        }
                    }
                    if (portLagListByDevice.containsKey(deviceSerial)) {
                        HashMap<String, List<String>> eachDevicePortLags = portLagListByDevice.get(deviceSerial);
                        Set<String> channelKeys = eachDevicePortLags.keySet();
                        channelKeys.forEach(eachChannelKey -> {
                            if(!eachPortStats.get("portName").toString().contains("/") && eachPortStats.get("portName").toString().equalsIgnoreCase("lag "+eachChannelKey)){
                                Msg consolidatedLagVlansAndProfilesMsg = consolidatedLagVlansAndProfiles(Integer.parseInt(eachChannelKey), siteProfileList, (List<Msg>) vlanListApiForDeviceListMsg.get("success"),deviceSerial);
                                List<Integer> consolidatedLagVlanIdList = (ArrayList<Integer>) consolidatedLagVlansAndProfilesMsg.get("vlanId");
                                List<String>  consoldatedLagProfileList = (ArrayList<String>) consolidatedLagVlansAndProfilesMsg.get("networkProfile");

                                staticssmsg.put("vlanId", consolidatedLagVlanIdList);
                                staticssmsg.put("networkProfile", consoldatedLagProfileList);

                                String members = eachDevicePortLags.get(eachChannelKey).toString().replaceAll("\\[","").replaceAll("]","");
                                String s = "LAG"+eachChannelKey+"("+ members+")";
                                staticssmsg.put("port", s);
                            } else if (eachDevicePortLags.get(eachChannelKey).contains(eachPortStats.get("portName"))) {
                                portNameUSP.append("(LAG").append(eachChannelKey).append(")");
                                staticssmsg.put("port", portNameUSP.toString());
                            }
                        });
                    }

                    staticssmsg.put("portusp", eachPortStats.get("portName"));
                    staticssmsg.put("port", portNameUSP.toString());
                    fiberModules.add(staticssmsg);
                }
            });

            LOG.debug("NetworkMonitoringImpl: fiberModulesrefresh {}" , fiberModules);
            finalFiberModules.addAll(fiberModules);

        } catch (Exception throwable) {
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("NetworkMonitoringImpl: MultiThreadImpl fiberModules Exception Error", throwable);
        }

        // This runs outside the try, so router results are returned even when the switch part
        // failed.
        finalFiberModules.addAll(routerFiberModulesRefresh(swcfglist, siteId));

        msg.put("fiberModules", finalFiberModules);
        msg.put("errorFiberModules", errorFiberModules);
        return msg;
    }

}
