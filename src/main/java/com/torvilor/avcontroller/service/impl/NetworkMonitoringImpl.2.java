package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.Topology;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.FilterData;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.NeighborService;
import com.torvilor.avcontroller.service.NetworkMonitoringService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.ParamException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.h2.util.StringUtils;
import org.noear.snack.ONode;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds switch health and port statistics views for a site, fanning the per-device calls out
 * through MultiThreadImpl.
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
     * Always returns both "SwitchHealthDetails" and "errorSwitchHealthDevices". Layers select
     * devices by their place in the site topology, and switch types select them by model.
     */
    @Override
    public Msg switchesHealthFilter(Long siteId, FilterData filter) throws ParamException {
        Msg msg = new Msg();

        LOG.info("switchType,layer {} ", ONode.stringify(filter));

        // An empty switch type list is treated as no type filter. The "ALL" entry is written into
        // the caller's FilterData.
        if (filter.getSwitchType().isEmpty()) {
            filter.getSwitchType().add("ALL");
        }
        List<Device> deviceDetails = null;
        List<String> filtereddevice = new ArrayList<>();

        ArrayList<Msg> errorSwitchHealthDevices = new ArrayList<>();
        List<Topology.TopologyItem> topologyItem = new ArrayList<Topology.TopologyItem>();
        List<Topology.TopologyItem> reformatteddata = new ArrayList<Topology.TopologyItem>();
        //add device in multithread
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> switchesHealthList = new ArrayList<>();
        // for all successful response
        ArrayList<Msg> finalSwitchesHealth = new ArrayList<Msg>();

        try {

            // Without a layer filter the devices come straight from the table. With one, the site
            // topology decides which serials qualify.
            if (filter.getLayer().size() == 0) {

                deviceDetails = db1.table("device").whereEq("site_Id", siteId).andEq("status", 1).andEq("failed_login", 0).andNeq("device_type", "AP").selectList("*", Device.class);
                if (!filter.getSwitchType().contains("ALL")) {
                    for (Device d : deviceDetails) {
                        {
                            // The prefix is taken before the device type is checked. Any model
                            // shorter than five characters throws StringIndexOutOfBoundsException,
                            // and one shorter than six throws on the Router test unless the Switch
                            // test matched. This branch has no inner catch, so the outer catch
                            // sets UNKONOW_ERROR and the response lists stay empty. Smartswitch
                            // needs the whole model to be in the filter.
                            if (filter.getSwitchType().contains(d.getSwitchModel().substring(0, 5)) && d.getDeviceType().equals("Switch")) {
                                filtereddevice.add(d.getSerial());
                            } else if (filter.getSwitchType().contains(d.getSwitchModel().substring(0, 6)) && d.getDeviceType().equals("Router")) {
                                filtereddevice.add(d.getSerial());
                            } else if (filter.getSwitchType().contains(d.getSwitchModel().substring(0, d.getSwitchModel().length())) && d.getDeviceType().equals("Smartswitch")) {
                                filtereddevice.add(d.getSerial());
                            }

                        }
                    }
                    deviceDetails = (List<Device>) db1.table("device").whereIn("serial", filtereddevice).orderBy("serial").andEq("status", 1).andEq("failed_login", 0).andNeq("device_type", "AP").selectList("*", Device.class);

                }

            } else {
                Msg m = neighborService.getTopology(siteId);
                LOG.info("topologie1s {} ", m);
                // The topology is round-tripped through JSON to turn the untyped value into a
                // list, and then each element into a TopologyItem.
                List di = ONode.deserialize(ONode.stringify(m.get("topology")), List.class);
                LOG.info("topologie2s {} ", di);
                di.forEach((iterList) -> {
                    Topology.TopologyItem topology1 = ONode.deserialize(ONode.stringify(iterList), Topology.TopologyItem.class);
                    LOG.info("Toplogyloop {}", topology1.toString());
                    topologyItem.add(topology1);

                });
                LOG.info("topologies {} ", ONode.stringify(topologyItem));

                // Each item is kept and followed by the items formattoplogy yields for it, so
                // those items are tested by the same layer rules.
                for (Topology.TopologyItem topology : topologyItem) {
                    reformatteddata.add(topology);
                    reformatteddata.addAll(formattoplogy(topology));
                }

                LOG.info("reformatteddata {}", ONode.stringify(reformatteddata));
                // True until a serial has been picked for the Core layer.
                Boolean coreadded = true;
                for (Topology.TopologyItem topology : reformatteddata) {

                    try {
                        if (topology.getModel() != null) {
                            LOG.info("loop {} {} {}", topology.getId(), topology.getName(), topology.getModel().substring(0, Math.min(5, topology.getModel().length())));
                        } else {
                            LOG.info("loop {}", topology.getId());
                        }
                    } catch (Exception e) {
                        LOG.info("Invalid device model: {}", e.getMessage());
                    }

                    // Children with capablities 1 count as devices and those with 0 as clients;
                    // any other value counts as neither.
                    Long devcount = topology.getChildren().stream().filter(jsonObject -> jsonObject.getCapablities() == 1).count();

                    Long clientCount = topology.getChildren().stream().filter(jsonObject -> jsonObject.getCapablities() == 0).count();

                    // This counts how often this item's serial shows up as a child anywhere in the
                    // flattened list. Those appearances add to devcount in the layer tests below.
                    long serialAsChildCount = getChildSerialCount(reformatteddata, topology);
                    LOG.info("devcount: {}, clientCount:{}, serialAsChildCount: {}", devcount, clientCount, serialAsChildCount);

                    // Only StringIndexOutOfBoundsException is caught here, so a model shorter than
                    // five or six characters skips just this item. A null model or children list
                    // throws NullPointerException, which ends the whole method at the outer catch.
                    try {
                        // This block runs on every pass of the loop and does not test coreadded,
                        // so the site's core switch serial is added once per topology item.
                        // Repeated serials in the IN list of the final query still give one row
                        // each. Setting coreadded to false here keeps the leaf and
                        // all-device-children branches below from picking a second core.
                        Device coreSwicthDetails = db1.table("device").whereEq("core_switch", 1).andEq("site_id", siteId).selectItem("*", Device.class);
                        if (coreSwicthDetails != null && filter.getLayer().contains("Core") && coreSwicthDetails.getSwitchModel() != null) {
                            if (filter.getSwitchType().contains("ALL")) {
                                coreadded = false;
                                LOG.info("inside core layer if all condition ");
                                filtereddevice.add(coreSwicthDetails.getSerial());
                            } else if (filter.getSwitchType().contains(coreSwicthDetails.getSwitchModel().substring(0, 5))) {
                                LOG.info("inside core layer else if switch condition  ");
                                coreadded = false;
                                filtereddevice.add(coreSwicthDetails.getSerial());
                            } else if (filter.getSwitchType().contains(coreSwicthDetails.getSwitchModel().substring(0, 6))) {
                                LOG.info("inside core layer else if router condition  ");
                                coreadded = false;
                                filtereddevice.add(coreSwicthDetails.getSerial());
                            } else if (filter.getSwitchType().contains(coreSwicthDetails.getSwitchModel().substring(0, coreSwicthDetails.getSwitchModel().length()))) {
                                LOG.info("inside core layer else if smartSwitch condition  ");
                                coreadded = false;
                                filtereddevice.add(coreSwicthDetails.getSerial());
                            }


                        }//coreDetails check end
                        // With Core requested, a childless item is taken as the core when none has
                        // been picked yet.
                        if (topology.getChildren().isEmpty() && filter.getLayer().contains("Core") && coreadded) {

                            LOG.info("inside core layer if condition");
                            if (filter.getSwitchType().contains("ALL")) {
                                coreadded = false;
                                LOG.info("inside core layer if all condition ");
                                filtereddevice.add(topology.getSerial());
                            } else if (filter.getSwitchType().contains(topology.getModel().substring(0, 5))) {
                                LOG.info("inside core layer else if condition  ");
                                coreadded = false;
                                filtereddevice.add(topology.getSerial());
                            } else if (filter.getSwitchType().contains(topology.getModel().substring(0, 6))) {
                                LOG.info("inside core layer else if condition  ");
                                coreadded = false;
                                filtereddevice.add(topology.getSerial());
                            } else if (filter.getSwitchType().contains(topology.getModel().substring(0, topology.getModel().length()))) {
                                LOG.info("inside core layer else if condition  ");
                                coreadded = false;
                                filtereddevice.add(topology.getSerial());
                            }

                        }//coreCheck end
                        else if (topology.getChildren().size() > 0) {


                            LOG.info("inside else if size {}", topology.getChildren().size());
                            LOG.info("condition", filter.getLayer().contains("Distribution"));
                            // When Core is requested, the Distribution and Access tests run only
                            // for items not taken as core.
                            if (filter.getLayer().contains("Core")) {
                                String modelchec = "true";
                                // Each pass overwrites modelchec, so only the last child decides.
                                // It is "true" when that child has capablities 1 and "false"
                                // otherwise.
                                for (int i = 0; topology.getChildren().size() > i; i++) {


                                    if (topology.getChildren().get(i).getCapablities() == 1) {
                                        modelchec = "true";
                                    } else {
                                        modelchec = "false";
                                    }
                                }
                                if (modelchec.equals("true") && coreadded) {
                                    if (filter.getSwitchType().contains("ALL")) {
                                        coreadded = false;
                                        filtereddevice.add(topology.getSerial());
                                    } else if (filter.getSwitchType().contains(topology.getModel().substring(0, 5))) {

                                        coreadded = false;
                                        filtereddevice.add(topology.getSerial());
                                    } else if (filter.getSwitchType().contains(topology.getModel().substring(0, 6))) {
                                        LOG.info("inside core layer else if condition  ");
                                        coreadded = false;
                                        filtereddevice.add(topology.getSerial());
                                    } else if (filter.getSwitchType().contains(topology.getModel().substring(0, topology.getModel().length()))) {
                                        LOG.info("inside core layer else if condition  ");
                                        coreadded = false;
                                        filtereddevice.add(topology.getSerial());
                                    }
                                }//if mode layer check end
                                else if (filter.getLayer().contains("Distribution") && topology.getChildren().size() >= 2) {
                                    LOG.info("inside Core -> dist layer:");
                                    if ((devcount + serialAsChildCount) >= 2 && clientCount >= 1) {
                                        LOG.info("inside Core -> dist layer count validation - before : filtereddevice:{}",filtereddevice);
                                        vaidateDeviceFilterAndAdd(filter, filtereddevice, topology);
                                        LOG.info("inside Core -> dist layer count validation - after : filtereddevice:{}",filtereddevice);
                                    } else if (filter.getLayer().contains("Access") && clientCount >= 1 && ((devcount + serialAsChildCount) == 1)) {
                                        LOG.info("inside Core -> dist -> Access layer count validation - before : filtereddevice:{}",filtereddevice);

                                        vaidateDeviceFilterAndAdd(filter, filtereddevice, topology);

                                        LOG.info("inside Core -> dist -> Access layer count validation - after : filtereddevice:{}",filtereddevice);

                                    }
                                }//core,dist check end
                                else if (!topology.getChildren().isEmpty()) {
                                    LOG.info("inside Core -> dist -> Access layer:");

                                    if (filter.getLayer().contains("Access") && clientCount >= 1 && ((devcount + serialAsChildCount) == 1)) {
                                        LOG.info("inside Core -> dist -> Access layer count validation - before : filtereddevice:{}",filtereddevice);
                                        vaidateDeviceFilterAndAdd(filter, filtereddevice, topology);
                                        LOG.info("inside Core -> dist -> Access layer count validation - after : filtereddevice:{}",filtereddevice);
                                    }
                                }//core,Access check end
                            }
                            //dist if layer
                            else if (filter.getLayer().contains("Distribution") && (topology.getChildren().size() >= 2)) {
                                LOG.info("inside Distribution layer:");

                                if ((devcount + serialAsChildCount) >= 2 && clientCount >= 1) {
                                    LOG.info("inside Distribution layer count validation - before : filtereddevice:{}",filtereddevice);
                                    vaidateDeviceFilterAndAdd(filter, filtereddevice, topology);
                                    LOG.info("inside Distribution layer count validation - post : filtereddevice:{}",filtereddevice);

                                } else if (filter.getLayer().contains("Access") && clientCount >= 1 && ((devcount + serialAsChildCount) == 1)) {
                                    LOG.info("inside Distribution -> Access layer count validation - before : filtereddevice:{}",filtereddevice);
                                    vaidateDeviceFilterAndAdd(filter, filtereddevice, topology);
                                    LOG.info("inside Distribution -> Access layer count validation - after : filtereddevice:{}",filtereddevice);

                                }
                            }//dist,access check end
                            else if (filter.getLayer().contains("Access") && clientCount >= 1 && ((devcount + serialAsChildCount) == 1)) {
                                LOG.info("inside Access layer count validation - before : filtereddevice:{}",filtereddevice);
                                vaidateDeviceFilterAndAdd(filter, filtereddevice, topology);
                                LOG.info("inside Access layer count validation - after : filtereddevice:{}",filtereddevice);
                            }
                        }//size check end
                    } catch (StringIndexOutOfBoundsException e) {
                        LOG.info("Invalid device model: {}", e.getMessage());
                    }
                }
                LOG.info("filtereddevice {} ", ONode.stringify(filtereddevice));

                // Same status, login and type filters as the no-layer query. A serial added more
                // than once still returns a single row.
                deviceDetails = (List<Device>) db1.table("device").whereIn("serial", filtereddevice).orderBy("serial").andEq("status", 1).andEq("failed_login", 0).andNeq("device_type", "AP").selectList("*", Device.class);

            }

            // Devices under upgrade are split off and reported as errors instead of being queried.
            HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(deviceDetails);

            deviceDetails = upgradeCheckDevices.get("onlineDevices");

            errorSwitchHealthDevices.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));

            for (Device device1 : deviceDetails) {
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {
                        Msg deviceMsg = new Msg();
                        deviceMsg = healthdetails(device1);
                        return deviceMsg;
                    }
                };
                switchesHealthList.add(callable);
            }

            LOG.debug("NetworkMonitoringImpl: MultiThreadImpl switchesHealthList {}", switchesHealthList);

            // Runs one health call per device. The "result" map holds the "successMsg" and
            // "failMsg" lists.
            Msg msgMultiThread = multiThread.createFutureTask(switchesHealthList);

            //successMsg => result=> successMsg
            ArrayList<Msg> switchesHealthMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("successMsg");
            // Empty results are dropped, and the "resp" entry is removed before returning.
            switchesHealthMsgArrayList.forEach(successMsg -> {
                if (!successMsg.isEmpty()) {
                    successMsg.remove("resp");
                    finalSwitchesHealth.add(successMsg);
                }//end of empty
                LOG.debug("NetworkMonitoringImpl: MultiThreadImpl switchesHealth successMsg {}", successMsg);

            });//end of success case
            ArrayList<Msg> switchesHealthFailMsgList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("failMsg");

            errorSwitchHealthDevices.addAll(switchesHealthFailMsgList);

        } catch (Exception throwable) {
            // Both keys are still returned, holding whatever was gathered before the failure,
            // under UNKONOW_ERROR.
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("NetworkMonitoringImpl: MultiThreadImpl switchesHealth Exception Error", throwable);
        }
        msg.put("SwitchHealthDetails", finalSwitchesHealth);
        msg.put("errorSwitchHealthDevices", errorSwitchHealthDevices);

        return msg;
    }

    /**
     * The first match wins and adds the serial once: a five-character prefix, then six, then the
     * whole model. Example: model "ABCDE-12" matches a filter entry "ABCDE" on the first test. No
     * device type check is made here. A model shorter than five characters throws
     * StringIndexOutOfBoundsException to the caller.
     */
    private void vaidateDeviceFilterAndAdd(FilterData filter, List<String> filtereddevice, Topology.TopologyItem topology) {
        if (filter.getSwitchType().contains("ALL")) {
            LOG.info("Filter - All devices.");
            filtereddevice.add(topology.getSerial());
        } else if (filter.getSwitchType().contains(topology.getModel().substring(0, 5))) {
            LOG.info("Filter - For Switch validation");
            filtereddevice.add(topology.getSerial());
        } else if (filter.getSwitchType().contains(topology.getModel().substring(0, 6))) {
            LOG.info("Filter - For Router validation");
            filtereddevice.add(topology.getSerial());
        } else if (filter.getSwitchType().contains(topology.getModel().substring(0, topology.getModel().length()))) {
            LOG.info("Filter - For SmartSwitch validation");
            filtereddevice.add(topology.getSerial());
        }
    }

    /**
     * Null or empty child serials are skipped, and a null topology serial gives zero.
     */
    private long getChildSerialCount(List<Topology.TopologyItem> reformatteddata, Topology.TopologyItem topology) {
        long tmpChildCount = reformatteddata.stream().flatMap(tmpTopology -> tmpTopology.getChildren().stream())
                .filter(tmpChildren -> !StringUtils.isNullOrEmpty(tmpChildren.getSerial()) && tmpChildren.getSerial().equals(topology.getSerial())).count();
        return tmpChildCount;
    }

    //port stats multithread
    @Override
    public ArrayList<Msg> getPortStatistics(List<Device> devices) {
        // Fetches port statistics for each Switch or Smartswitch. It returns one entry per port,
        // followed by the failure messages of devices whose call failed.
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callablePortStatsArrayList = new ArrayList<>();
        // Fetches one page of up to 999 rows; ports past that are not fetched.
        String portStatsApi = "/api/v1/port_statistics?indexPage=1&pageSize=999";
        String stackingApi = "/api/v1/stacking";
        String swlagcfgApi = "/api/v1/sw_lag_cfg?lag_group=ALL";
        for (Device eachOnlineDevice : devices) {
            // The type test ignores case. Other device types get no entry at all.
            if (eachOnlineDevice.getDeviceType().equalsIgnoreCase("Switch") || eachOnlineDevice.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {
                        Msg call = new Msg();
                        call.put("serial", eachOnlineDevice.getSerial());
                        call.put("switchName", eachOnlineDevice.getSystemName());
                        call.put("switchModel", eachOnlineDevice.getSwitchModel());
                        ArrayList<HashMap> portStats = new ArrayList<>();
                        ArrayList<HashMap> stacking = new ArrayList<>();
                        ArrayList<HashMap> swcfgLag = new ArrayList<>();
                        ArrayList<String> portStatisticsApis = new ArrayList<>();
                        // Only models starting with m4500, ignoring case, also fetch the LAG
                        // configuration.
                        if (eachOnlineDevice.getSwitchModel().toLowerCase().startsWith("m4500")) {
                            portStatisticsApis = new ArrayList<>(List.of(portStatsApi, stackingApi, swlagcfgApi));
                        } else {
                            portStatisticsApis = new ArrayList<>(List.of(portStatsApi, stackingApi));
                        }

                        // The paths are distinct, so toMap cannot hit a duplicate key. swlagcfgApi
                        // is absent from the map for other models and is read only under the same
                        // m4500 test.
                        Map<String, Msg> allPortStatsData = portStatisticsApis.parallelStream()
                                .collect(Collectors.toMap(eachApi -> eachApi, eachApi -> {
                                    ProxyRequest proxyRequest = new ProxyRequest("GET", eachOnlineDevice.getSerial());
                                    proxyRequest.setPath(eachApi);
                                    return switchInterface.call(proxyRequest);
                                }));

                        Msg portStatsMsg = allPortStatsData.get(portStatsApi);
                        Msg stackMsg = allPortStatsData.get(stackingApi);
                        Msg swcfglagMsg = allPortStatsData.get(swlagcfgApi);

                        // A failed stacking or LAG call replaces this entry's resp, but the port
                        // rows are still kept. A failed port statistics call leaves all three
                        // lists empty.
                        if (portStatsMsg.getResp().getRespCode() == 0) {
                            portStats = (ArrayList<HashMap>) ((HashMap) portStatsMsg.get("portStatistics")).get("rows");
                            // Only the first row is checked for portName.
                            if ((portStats != null) && !portStats.isEmpty() && !portStats.get(0).containsKey("portName")) {
                                call.setRespCode(ErrorCode.PORT_STATS_PORT_NAME_MISSING);
                            }
                            if (stackMsg.getResp().getRespCode() == 0) {
                                stacking = (ArrayList<HashMap>) stackMsg.get("stacking");
                            } else {
                                call.setResp(stackMsg.getResp());
                            }

                            if (eachOnlineDevice.getSwitchModel().toLowerCase().startsWith("m4500")) {
                                if (swcfglagMsg.getResp().getRespCode() == 0) {
                                    swcfgLag = ONode.deserialize(ONode.stringify(swcfglagMsg.get("switchConfigLagGroup")), ArrayList.class);
                                } else {
                                    call.setResp(swcfglagMsg.getResp());
                                }
                            }
                        } else {
                            call.setResp(portStatsMsg.getResp());
                        }
                        call.put("portStats", portStats);
                        call.put("stacking", stacking);
                        call.put("swcfgLag", swcfgLag);
                        return call;
                    }
                };

                callablePortStatsArrayList.add(callable);
            }
        }
        Msg callMultiThread = multiThread.createFutureTask(callablePortStatsArrayList);
        ArrayList<Msg> successMsg = (ArrayList<Msg>) ((HashMap) callMultiThread.get("result")).get("successMsg");
        ArrayList<Msg> failMsg = (ArrayList<Msg>) ((HashMap) callMultiThread.get("result")).get("failMsg");
        ArrayList<Msg> returnStats = new ArrayList<>();
        if (!successMsg.isEmpty()) {
            successMsg.forEach((eachSucsMsg -> {
                ArrayList<HashMap> stackingList = eachSucsMsg.get("stacking");
                String deviceSerial = eachSucsMsg.get("serial").toString();
                eachSucsMsg.get("portStats").forEach((eachPortStats) -> {
                    Msg eachPorts = new Msg();
                    eachPorts.putAll((HashMap) eachPortStats);
                    eachPorts.put("serial", deviceSerial);
                    eachPorts.put("switchName", eachSucsMsg.get("switchName").toString());
                    eachPorts.put("switchModel", eachSucsMsg.get("switchModel").toString());
                    // A row without portName throws NullPointerException here, and it propagates
                    // out of getPortStatistics.
                    String portName = eachPorts.get("portName").toString();
                    if (eachSucsMsg.get("switchModel").toString().toLowerCase().startsWith("m4500")) {
                        ArrayList<HashMap<String, Object>> swcfgLagDetails = eachSucsMsg.get("swcfgLag");
                        if (swcfgLagDetails != null) {
                            // A port whose number matches a LAG member's portNum is renamed "lag "
                            // plus its groupId; for example, groupId 2 gives "lag 2".
                            Optional<HashMap<String, Object>> eachSwcfgLag = swcfgLagDetails.stream().filter((eachSwitchConfigLagGroup) -> (eachSwitchConfigLagGroup.get("portNum").toString().equals(eachPorts.get("port").toString()))).findFirst();
                            if (eachSwcfgLag.isPresent()) {
                                String lagPortName = "lag " + eachSwcfgLag.get().get("groupId").toString();
                                LOG.info("replacing channel_name: {} to lag_id: {}", eachPorts.get("port").toString(), lagPortName);
                                eachPorts.put("portName", lagPortName);
                            } else {
                                // Two-part names get a leading unit, so "0/5" becomes "1/0/5".
                                // Names with no slash or with three parts are unchanged.
                                if (!portName.contains("/")) {
                                    eachPorts.put("portName", portName);
                                } else if (portName.split("/").length == 2) {
                                    eachPorts.put("portName", "1/" + portName);
                                }
                            }
                        } else {
                            // For m4500 with no LAG data, the port name is left as the device
                            // returned it.
                            LOG.debug("swcfgLag is null or empty");
                        }
                    } else if (!portName.contains("/")) {
                        eachPorts.put("portName", portName);
                    } else if (portName.split("/").length == 2) {
                        eachPorts.put("portName", "1/" + portName);
                    }
                    // Each port takes the model of the stack unit with the same unit value. If
                    // several match, the last one wins.
                    stackingList.forEach((eachStack) -> {
                        if (eachPorts.get("unit").toString().equals(eachStack.get("unit").toString())) {
                            eachPorts.put("switchModel", eachStack.get("model").toString());
                        }
                    });
                    returnStats.add(eachPorts);
                });
            }));
        }
        // Failure messages are appended after all the port rows, so callers see both shapes in one
        // list.
        returnStats.addAll(failMsg);
        return returnStats;
    }

}
