/*
 * Gathers monitoring data for the devices of one site: health summaries, per-port network
 * statistics, fiber-module details, log clearing and download, and AP client views. Most entry
 * points follow one path. They read the site's devices from the device table, pass them to
 * DeviceService.checkUpgradeInProgress and report those mid-upgrade as errors. For each remaining
 * device they wrap a device API call in a Callable and run the batch through
 * MultiThreadImpl.createFutureTask, reading the outcome from its result.successMsg and
 * result.failMsg lists. Switch port rows are merged from port statistics, swcfg port config,
 * stacking and LAG APIs, then labelled with site-profile names taken from their VLANs. Router rows
 * are built by separate router methods and appended to the switch results.
 */
package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Details;
import com.torvilor.avcontroller.dto.DeviceInfo;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.Topology;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.FilterData;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.pojo.StpConfig;
import com.torvilor.avcontroller.pojo.SwitchPortConfig;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.NeighborService;
import com.torvilor.avcontroller.service.NetworkMonitoringService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.StreamUtil;
import com.torvilor.exceptions.ParamException;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import org.h2.util.StringUtils;
import org.noear.snack.ONode;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.noear.weed.DbTableQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds switch health and port statistics views for a site, fanning the per-device calls out
 * through MultiThreadImpl.
 *
 * Collects per-port statistics for the switches of a site, filters them by FilterData and adds
 * router statistics; per-device API calls go through switchInterface.
 *
 * Network monitoring service implementation: access point health checks,
 * the AP connected-clients lookup, and router network and port statistics.
 *
 * Builds router port and fiber-module statistics for a site. Only routers with status 1 and
 * failed_login 0 are queried.
 */
@Component
public class NetworkMonitoringImpl implements NetworkMonitoringService {

    /**
     * Database context copied from Config.db1 when the component is created. Every device and
     * siteprofile query in this class goes through it, so each query sees the same connection
     * settings.
     */
    DbContext db1 = Config.db1;

    /**
     * Proxy to the device REST APIs. call(ProxyRequest) returns a Msg whose resp code 0 means the
     * device answered; every caller here tests that code before it reads the payload keys.
     */
    @Inject
    SwitchInterface switchInterface;

    /**
     * Supplies the site topology tree used for layer filtering. It also supplies, per device
     * serial, lists of port names keyed by link type, which the link-type filters read.
     */
    @Inject
    NeighborService neighborService;
    /**
     * checkUpgradeInProgress splits a device list into onlineDevices and upgradeInProgressDevices.
     * The bulk methods here query only the first list and turn the second into error rows.
     */
    @Inject
    DeviceService deviceService;
    //BaseLogger
    private static Logger LOG = LoggerFactory.getLogger(NetworkMonitoringImpl.class);
    /**
     * Shared by every call: the serial whose port types are held in prtypeslist. Port types are
     * reloaded only when a different serial comes along. networkStatisticFilter, which alone uses
     * them (also through networkRouterStatisticFilter), is synchronized, so one call at a time
     * reads and replaces them.
     */
    static String serail;
    /**
     * Holds two keys, Fiber and Copper, each a list of port names as built by getPortType for
     * switches or getRouterPortType for routers. Filter values are used directly as keys into this
     * map.
     */
    static HashMap<String, ArrayList<String>> prtypeslist;

    /**
     * Builds one device's health row. The APIs called depend on the device type: Switch queries
     * device_info and stp_config, Smartswitch device_info only, and Router the v2 deviceInfo. With
     * any other type the API list stays null, the stream throws, and the catch at the end returns
     * a fresh Msg.
     */
    public Msg healthdetails(Device d) {
        Msg deviceMsg = new Msg();
        try {

            ArrayList<String> switchHealthApis = null;
            if (d.getDeviceType().equals("Switch")) {
                switchHealthApis = new ArrayList<>(List.of("/api/v1/device_info", "/api/v1/stp_config"));
            } else if (d.getDeviceType().equals("Smartswitch")) {
                switchHealthApis = new ArrayList<>(List.of("/api/v1/device_info"));
            } else if (d.getDeviceType().equals("Router")) {
                switchHealthApis = new ArrayList<>(List.of("/api/v2/deviceInfo"));
            }
            // Each API is requested in parallel, and the resulting map is keyed by API path so the
            // loop below can tell which response it holds. toMap throws on duplicate keys, but the
            // paths in each list are distinct.
            Map<String, Msg> allApiData = switchHealthApis.parallelStream()
                    .collect(Collectors.toMap(eachApi -> eachApi, eachApi -> {
                        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
                        proxyRequest.setPath(eachApi);
                        return switchInterface.call(proxyRequest);
                    }));

            Msg call = new Msg();
            // The labelled loop stops at the first failed response. It copies that response's resp
            // onto deviceMsg, together with serial, name and model, so the formatting blocks below
            // see a non-zero code and add nothing. HashMap key order decides which failure is
            // reported when several APIs fail.
            breakIf: for (String key : allApiData.keySet()) {

                if (d.getDeviceType().equals("Switch")) {
                    if (allApiData.get(key).getResp().getRespCode() == 0) {
                        if (key.equals("/api/v1/device_info")) {
                            call.put("deviceInfo", allApiData.get(key).get("deviceInfo"));
                        } else if (key.equals("/api/v1/stp_config")) {
                            call.put("stp_config", allApiData.get(key).get("stp_config"));
                        }
                    } else {
                        // The failed device still carries serial, switchName and switchModel, so
                        // the caller can show which device failed and why.
                        deviceMsg.setResp(allApiData.get(key).getResp());
                        deviceMsg.put("serial", d.getSerial());
                        deviceMsg.put("switchName", d.getSystemName());
                        deviceMsg.put("switchModel", d.getSwitchModel());
                        break breakIf;
                    }
                } else if (d.getDeviceType().equals("Smartswitch")) {
                    if (allApiData.get(key).getResp().getRespCode() == 0) {
                        LOG.info("after else con 1 {}", allApiData.get(key));
                        if (key.equals("/api/v1/device_info")) {
                            call.put("deviceInfo", allApiData.get(key).get("deviceInfo"));
                            LOG.info("after enter into the else {}", allApiData.get(key).getResp().getRespCode());
                        }
                    } else {
                        deviceMsg.setResp(allApiData.get(key).getResp());
                        deviceMsg.put("serial", d.getSerial());
                        deviceMsg.put("switchName", d.getSystemName());
                        deviceMsg.put("switchModel", d.getSwitchModel());
                        break breakIf;
                    }
                } else if (d.getDeviceType().equals("Router")) {

                    if (allApiData.get(key).getResp().getRespCode() == 0) {
                        LOG.info("after else con 1 {}", allApiData.get(key));
                        if (key.equals("/api/v2/deviceInfo")) {
                            call.put("deviceInfo", allApiData.get(key).get("deviceInfo"));
                            LOG.info("after enter into the else {}", allApiData.get(key).getResp().getRespCode());
                        }
                    } else {
                        deviceMsg.setResp(allApiData.get(key).getResp());
                        deviceMsg.put("serial", d.getSerial());
                        deviceMsg.put("switchName", d.getSystemName());
                        deviceMsg.put("switchModel", d.getSwitchModel());
                        break breakIf;
                    }
                }
            }

            if (d.getDeviceType().equals("Switch")) {
                // A failure copied in above gives deviceMsg a non-zero resp code, which skips this
                // block and leaves only the identifying fields and the error.
                if (deviceMsg.getResp().getRespCode() == 0) {

                    // The raw deviceInfo object is turned into JSON and back to bind it to
                    // DeviceInfo. The stp_config object is bound to StpConfig the same way further
                    // down.
                    DeviceInfo di = ONode.deserialize(ONode.stringify(call.get("deviceInfo")), DeviceInfo.class);

                    deviceMsg.put("ipAddress", d.getIpAddress());
                    deviceMsg.put("switchName", di.getName());
                    deviceMsg.put("serialNumber", d.getSerial());
                    deviceMsg.put("macAddress", di.getMac());
                    deviceMsg.put("cpuUtilization", di.getCpu());
                    deviceMsg.put("memUtilization", di.getMemory());
                    // Uptime comes from the details entry whose sn equals this device's serial. If
                    // no entry matches, the thrown Exception reaches the outer catch and the whole
                    // row is replaced by an empty Msg.
                    deviceMsg.put("systemUpTime",
                            di.getDetails().stream().filter(details -> details.getSn().equals(d.getSerial()))
                                    .findFirst().orElseThrow(() -> new Exception(
                                            "device_info -> details : missing device serial " + d.getSerial()))
                                    .getUpTime());
                    deviceMsg.put("firmwareVersion", d.getFwVersion());
                    deviceMsg.put("switchModel", d.getSwitchModel());
                    deviceMsg.put("status", true);

                    StpConfig s = ONode.deserialize(ONode.stringify(call.get("stp_config")), StpConfig.class);

                    deviceMsg.put("stpBridgePriority", s.getPriority());
                    deviceMsg.put("designatedRootBridge", s.getDesignatedRoot());
                    // The text is split on spaces and read as value/unit pairs. Each pair gets an
                    // s appended, and pairs are joined with a comma. For example, "1 day 2 hour 3
                    // min" becomes "1 days, 2 hours, 3 mins". An odd token count makes splitData[i
                    // + 1] run past the end, and the outer catch takes over.
                    String[] splitData = s.getTimeSinceTopologyChange().split(" ");
                    StringBuilder result = new StringBuilder();
                    for (int i = 0; i < splitData.length; i += 2) {
                        result.append(splitData[i]).append(" ").append(splitData[i + 1]);
                        if (i < splitData.length - 2) {
                            result.append("s, ");
                        } else {
                            result.append("s");
                        }
                    }
                    deviceMsg.put("timeSinceTopologyChange", result);
                    deviceMsg.put("topologyChangeCount", s.getTopChanges());
                }
            } else if (d.getDeviceType().equals("Smartswitch")) {
                if (deviceMsg.getResp().getRespCode() == 0) {
                    DeviceInfo di = ONode.deserialize(ONode.stringify(call.get("deviceInfo")), DeviceInfo.class);

                    deviceMsg.put("ipAddress", d.getIpAddress());
                    deviceMsg.put("switchName", di.getName());
                    deviceMsg.put("serialNumber", d.getSerial());
                    deviceMsg.put("macAddress", di.getMac());
                    deviceMsg.put("cpuUtilization", di.getCpu());
                    deviceMsg.put("memUtilization", di.getMemory());
                    // The same details lookup as for Switch, and the same pairing, but with no
                    // plural s added. For example, "5 days 3 hours" becomes "5 days, 3 hours",
                    // because the comma is written only before a pair that is not the last.
                    String[] splitData = di.getDetails().stream()
                            .filter(details -> details.getSn().equals(d.getSerial())).findFirst()
                            .orElseThrow(() -> new Exception(
                                    "device_info -> details : missing device serial " + d.getSerial()))
                            .getUpTime().split(" ");

                    StringBuilder result = new StringBuilder();
                    for (int i = 0; i < splitData.length; i += 2) {
                        result.append(splitData[i]).append(" ").append(splitData[i + 1]);
                        if (i < splitData.length - 2) {
                            result.append(", ");
                        }
                    }

                    deviceMsg.put("systemUpTime", result);
                    deviceMsg.put("firmwareVersion", d.getFwVersion());
                    deviceMsg.put("switchModel", d.getSwitchModel());
                    deviceMsg.put("status", true);
                    // Smartswitch and Router rows carry "-" for the four STP fields, so every
                    // health row has the same keys as a Switch row.
                    deviceMsg.put("stpBridgePriority", "-");
                    deviceMsg.put("designatedRootBridge", "-");
                    deviceMsg.put("timeSinceTopologyChange", "-");
                    deviceMsg.put("topologyChangeCount", "-");
                }

            } else if (d.getDeviceType().equals("Router")) {
                if (deviceMsg.getResp().getRespCode() == 0) {
                    // Router deviceInfo is read as a plain map, not a typed DTO. Name, MAC,
                    // firmware, memory and CPU come from the sys* keys of that map rather than
                    // from the device record.
                    HashMap deviceData = ONode.deserialize(ONode.stringify(call.get("deviceInfo")));

                    deviceMsg.put("ipAddress", d.getIpAddress());
                    deviceMsg.put("switchName", deviceData.get("sysName"));
                    deviceMsg.put("serialNumber", d.getSerial());
                    deviceMsg.put("macAddress", deviceData.get("sysMacAddr"));
                    deviceMsg.put("firmwareVersion", deviceData.get("sysFWVersion"));
                    deviceMsg.put("status", true);
                    deviceMsg.put("switchModel", d.getSwitchModel());
                    deviceMsg.put("memUtilization", deviceData.get("sysMemUtil"));
                    deviceMsg.put("cpuUtilization", deviceData.get("sysCpuUtil"));

                    // sysUpTime must be a string of whole seconds. Anything else fails the String
                    // cast or Integer.valueOf, and the catch returns an empty Msg.
                    int seconds = Integer.valueOf((String) deviceData.get("sysUpTime"));
                    // Calculate days, hours, minutes, and remaining seconds
                    int days = seconds / (24 * 3600);
                    seconds = seconds % (24 * 3600);
                    int hours = seconds / 3600;
                    seconds %= 3600;
                    int minutes = seconds / 60;
                    seconds %= 60;

                    // Worked example: 90061 seconds gives 1 day (86400), leaving 3661, which is 1
                    // hour, 1 minute and 1 second, so the value reads "1 days, 1 hrs, 1 mins, 1
                    // sec".
                    deviceMsg.put("systemUpTime",
                            days + " days, " + hours + " hrs, " + minutes + " mins, " + seconds + " sec");
                    deviceMsg.put("stpBridgePriority", "-");
                    deviceMsg.put("designatedRootBridge", "-");
                    deviceMsg.put("timeSinceTopologyChange", "-");
                    deviceMsg.put("topologyChangeCount", "-");

                    LOG.info("deviceMsg {}", deviceMsg);
                }

            }
        } catch (Exception e) {
            // Any exception discards the partial fields by starting over with a new Msg, so
            // callers never see a half-built row.
            deviceMsg = new Msg();
            LOG.error("Healthdetails Exception Error", e);
        }

        return deviceMsg;
    }

    /**
     * Returns health rows for the site's online non-AP devices, plus a separate error list
     * covering devices mid-upgrade and devices whose task failed.
     */
    @Override
    public Msg switchesHealth(Long siteId) throws ParamException {

        Msg msg = new Msg();
        Msg msgMultiThread = null;

        List<Device> deviceDetails = null;
        ArrayList<Msg> errorSwitchHealthDevices = new ArrayList<>();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> switchesHealthList = new ArrayList<>();
        ArrayList<Msg> finalSwitchesHealth = new ArrayList<Msg>();

        try {
            // Only devices with status 1 and failed_login 0 are queried, and APs are excluded
            // because apSwitchHealth covers them.
            deviceDetails = db1.table("device").whereEq("site_id", siteId).andEq("status", 1)
                    .andEq("failed_login", 0).andNeq("device_type", "AP")
                    .selectList("*", Device.class);

            LOG.info("deviceDetails {}", deviceDetails);
            // The upgrade check must run before the callables are built, so no API call is sent to
            // a device that is upgrading.
            HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(deviceDetails);
            deviceDetails = upgradeCheckDevices.get("onlineDevices");
            // Devices mid-upgrade become error Msgs with DEVICE_IN_UPGRADE;
            // upgradeInProgressErrorDevices gives the exact shape.
            errorSwitchHealthDevices.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));

            // One Callable per device, each running healthdetails. The anonymous class captures
            // the loop variable, which is effectively final for each iteration.
            for (Device device : deviceDetails) {
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {

                        Msg deviceMsg = new Msg();
                        deviceMsg = healthdetails(device);
                        return deviceMsg;
                    }
                };
                switchesHealthList.add(callable);
            }
            LOG.debug("NetworkMonitoringImpl: MultiThreadImpl switchesHealthList {}", switchesHealthList);
            // createFutureTask runs the callables, and the code reads the outcome from the result
            // map's successMsg and failMsg lists.
            msgMultiThread = multiThread.createFutureTask(switchesHealthList);

            ArrayList<Msg> switchesHealthMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result"))
                    .get("successMsg");

            switchesHealthMsgArrayList.forEach(successMsg -> {
                LOG.info("sucess {}", successMsg);
                // Only non-empty rows are kept. The resp entry is removed so the row holds device
                // fields only, even when healthdetails copied a failure resp onto it.
                if (!successMsg.isEmpty()) {
                    successMsg.remove("resp");
                    finalSwitchesHealth.add(successMsg);
                }
                LOG.debug("NetworkMonitoringImpl: MultiThreadImpl switchesHealth successMsg {}", successMsg);
            });
            // Failed task results are appended after the upgrade errors in the same error list.
            ArrayList<Msg> switchesHealthFailMsgList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result"))
                    .get("failMsg");

            errorSwitchHealthDevices.addAll(switchesHealthFailMsgList);
        } catch (Exception throwable) {
            // On any exception the response code becomes UNKONOW_ERROR, but the rows and errors
            // gathered up to that point are still returned.
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("NetworkMonitoringImpl: MultiThreadImpl switchesHealth Exception Error", throwable);
        }
        msg.put("SwitchHealthDetails", finalSwitchesHealth);
        msg.put("errorSwitchHealthDevices", errorSwitchHealthDevices);
        return msg;
    }

    /**
     * Flattens a topology tree depth-first in pre-order. Each child with a non-null model is
     * added, followed by its own descendants. A child without a model is skipped together with its
     * whole subtree. The given node itself is not included, so callers add the root first.
     */
    public List<Topology.TopologyItem> formattoplogy(Topology.TopologyItem d) {
        List<Topology.TopologyItem> reforming = new ArrayList<>();
        if (d.getChildren() != null && !d.getChildren().isEmpty()) {
            for (Topology.TopologyItem child : d.getChildren()) {
                if (child != null && child.getModel() != null) {
                    LOG.info("looping {}", ONode.stringify(child));
                    reforming.add(child);
                    reforming.addAll(formattoplogy(child));
                }
            }
        }
        return reforming;
    }

    /**
     * Works like switchesHealth but narrows the devices by switch type and, when layers are given,
     * by the device's position in the site topology (Core, Distribution or Access). The chosen
     * serials are queried again with the online conditions, and health rows are then built in
     * parallel.
     */
    @Override
    public Msg switchesHealthFilter(Long siteId, FilterData filter) throws ParamException {
        Msg msg = new Msg();

        LOG.info("switchType,layer {} ", ONode.stringify(filter));

        // An empty switch type list means no type filter, so ALL is added and the checks below
        // accept every model. This changes the caller's FilterData object.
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

            // No layer filter: every online non-AP device is taken, and the list is narrowed by
            // type only when ALL is absent.
            if (filter.getLayer().size() == 0) {

                deviceDetails = db1.table("device").whereEq("site_Id", siteId).andEq("status", 1).andEq("failed_login", 0).andNeq("device_type", "AP").selectList("*", Device.class);
                if (!filter.getSwitchType().contains("ALL")) {
                    for (Device d : deviceDetails) {
                        {
                            // Type codes are compared with model prefixes: the first 5 characters
                            // for Switch, the first 6 for Router and the whole model for
                            // Smartswitch. For example, a Switch model "ABCDE-24X" matches the
                            // entry "ABCDE". A model shorter than the prefix throws, and the outer
                            // catch takes over.
                            if (filter.getSwitchType().contains(d.getSwitchModel().substring(0, 5)) && d.getDeviceType().equals("Switch")) {
                                filtereddevice.add(d.getSerial());
                            } else if (filter.getSwitchType().contains(d.getSwitchModel().substring(0, 6)) && d.getDeviceType().equals("Router")) {
                                filtereddevice.add(d.getSerial());
                            } else if (filter.getSwitchType().contains(d.getSwitchModel().substring(0, d.getSwitchModel().length())) && d.getDeviceType().equals("Smartswitch")) {
                                filtereddevice.add(d.getSerial());
                            }

                        }
                    }
                    // The selected serials are fetched again, ordered by serial, with the same
                    // online and non-AP conditions. An empty serial list yields no devices.
                    deviceDetails = db1.table("device").whereIn("serial", filtereddevice).orderBy("serial").andEq("status", 1).andEq("failed_login", 0).andNeq("device_type", "AP").selectList("*", Device.class);

                }

            } else {
                // Layer filtering: the topology from neighborService is rebound item by item to
                // TopologyItem through JSON, because it arrives as untyped data.
                Msg m = neighborService.getTopology(siteId);
                LOG.info("topologie1s {} ", m);
                List di = ONode.deserialize(ONode.stringify(m.get("topology")), List.class);
                LOG.info("topologie2s {} ", di);
                di.forEach((iterList) -> {
                    Topology.TopologyItem topology1 = ONode.deserialize(ONode.stringify(iterList), Topology.TopologyItem.class);
                    LOG.info("Toplogyloop {}", topology1.toString());
                    topologyItem.add(topology1);

                });
                LOG.info("topologies {} ", ONode.stringify(topologyItem));

                // Each root is followed in reformatteddata by its flattened descendants, so the
                // list covers every modelled node of the tree and the per-node checks below can
                // treat them alike.
                for (Topology.TopologyItem topology : topologyItem) {
                    reformatteddata.add(topology);
                    reformatteddata.addAll(formattoplogy(topology));
                }

                LOG.info("reformatteddata {}", ONode.stringify(reformatteddata));
                // coreadded gates the topology-based core picks below. It becomes false once any
                // core device has been added, so the core_switch device, when it matches, stops a
                // childless node or an all-device-children node from also being taken as core.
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

                    // Children with capablities 1 are counted in devcount and those with 0 in
                    // clientCount. Both counts feed the Distribution and Access rules below.
                    Long devcount = topology.getChildren().stream().filter(jsonObject -> jsonObject.getCapablities() == 1).count();

                    Long clientCount = topology.getChildren().stream().filter(jsonObject -> jsonObject.getCapablities() == 0).count();

                    // The number of times this node's serial appears as a child elsewhere in the
                    // flattened tree. It is added to devcount, so the device-link total covers
                    // both downward and upward links.
                    long serialAsChildCount = getChildSerialCount(reformatteddata, topology);
                    LOG.info("devcount: {}, clientCount:{}, serialAsChildCount: {}", devcount, clientCount, serialAsChildCount);

                    try {
                        // The device flagged core_switch for the site is looked up on every
                        // iteration. When Core is requested and its model passes the type filter,
                        // its serial is added, so the list may repeat it; the whereIn query later
                        // returns each matching row once.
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
                        // A node with no children is taken as core only when Core is requested and
                        // no core has been added yet. Its model is matched by the same prefix
                        // rules.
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
                            // With Core requested, a node with children is core when its last
                            // child has capablities 1. modelchec is overwritten for each child, so
                            // only the final child decides, and only while coreadded is still
                            // true.
                            if (filter.getLayer().contains("Core")) {
                                String modelchec = "true";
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
                                    // The Access branch under this condition applies only when
                                    // Access is also requested; a node that fails both tests is
                                    // not added.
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
                                    // Nodes with fewer than two children can still qualify as
                                    // Access under Core when they have one device link and at
                                    // least one client.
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
                                // Without Core, the same Distribution and Access counting applies.
                                // Distribution still requires two or more children.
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
                                // Access alone: any node with exactly one device link and at least
                                // one client is added, subject to the type filter.
                                LOG.info("inside Access layer count validation - before : filtereddevice:{}",filtereddevice);
                                vaidateDeviceFilterAndAdd(filter, filtereddevice, topology);
                                LOG.info("inside Access layer count validation - after : filtereddevice:{}",filtereddevice);
                            }
                        }//size check end
                    } catch (StringIndexOutOfBoundsException e) {
                        // A model shorter than the prefix used by the type checks throws here.
                        // Only this node is skipped, and the loop goes on with the next one.
                        LOG.info("Invalid device model: {}", e.getMessage());
                    }
                }
                LOG.info("filtereddevice {} ", ONode.stringify(filtereddevice));

                // Same re-query as the no-layer path, so serials from the topology that are
                // offline, APs or unknown drop out here.
                deviceDetails = db1.table("device").whereIn("serial", filtereddevice).orderBy("serial").andEq("status", 1).andEq("failed_login", 0).andNeq("device_type", "AP").selectList("*", Device.class);

            }

            // The upgrade split runs on the filtered list, so only devices that passed the filters
            // are reported as mid-upgrade.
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

            // Runs the health callables in parallel. The success and failure lists are handled
            // exactly as in switchesHealth.
            Msg msgMultiThread = multiThread.createFutureTask(switchesHealthList);

            //successMsg => result=> successMsg
            ArrayList<Msg> switchesHealthMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("successMsg");
            // Empty rows are skipped, and resp is removed from the rest before they are returned.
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
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("NetworkMonitoringImpl: MultiThreadImpl switchesHealth Exception Error", throwable);
        }
        msg.put("SwitchHealthDetails", finalSwitchesHealth);
        msg.put("errorSwitchHealthDevices", errorSwitchHealthDevices);

        return msg;
    }

    /**
     * Adds the node's serial when the type filter holds ALL or contains its model cut to 5
     * characters, 6 characters or its full length, the same prefix rule used for Switch, Router
     * and Smartswitch devices. A model shorter than the prefix throws
     * StringIndexOutOfBoundsException, which the caller catches per node.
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
     * Counts, across the children of every node in the list, those whose serial equals the given
     * node's serial. Blank serials never match. A node listed as the child of two parents counts
     * 2.
     */
    private long getChildSerialCount(List<Topology.TopologyItem> reformatteddata, Topology.TopologyItem topology) {
        long tmpChildCount = reformatteddata.stream().flatMap(tmpTopology -> tmpTopology.getChildren().stream())
                .filter(tmpChildren -> !StringUtils.isNullOrEmpty(tmpChildren.getSerial()) && tmpChildren.getSerial().equals(topology.getSerial())).count();
        return tmpChildCount;
    }

    //port stats multithread
    @Override
    public ArrayList<Msg> getPortStatistics(List<Device> devices) {
        // Builds one callable per Switch or Smartswitch; other device types are skipped. Each
        // callable fetches port statistics and stacking, plus the LAG config for models starting
        // with m4500, and returns them with serial, name and model.
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callablePortStatsArrayList = new ArrayList<>();
        // pageSize 999 with page 1 asks for every port in a single response.
        String portStatsApi = "/api/v1/port_statistics?indexPage=1&pageSize=999";
        String stackingApi = "/api/v1/stacking";
        String swlagcfgApi = "/api/v1/sw_lag_cfg?lag_group=ALL";
        for (Device eachOnlineDevice : devices) {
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
                        // The model test is case-insensitive because the model is lowercased
                        // first. The same m4500 test is repeated when the rows are flattened
                        // below.
                        if (eachOnlineDevice.getSwitchModel().toLowerCase().startsWith("m4500")) {
                            portStatisticsApis = new ArrayList<>(List.of(portStatsApi, stackingApi, swlagcfgApi));
                        } else {
                            portStatisticsApis = new ArrayList<>(List.of(portStatsApi, stackingApi));
                        }

                        // The two or three APIs are called in parallel and kept under their path,
                        // so each response is read back below by the same string.
                        Map<String, Msg> allPortStatsData = portStatisticsApis.parallelStream()
                                .collect(Collectors.toMap(eachApi -> eachApi, eachApi -> {
                                    ProxyRequest proxyRequest = new ProxyRequest("GET", eachOnlineDevice.getSerial());
                                    proxyRequest.setPath(eachApi);
                                    return switchInterface.call(proxyRequest);
                                }));

                        // swcfglagMsg is null for models not starting with m4500; it is only read
                        // inside the matching branch.
                        Msg portStatsMsg = allPortStatsData.get(portStatsApi);
                        Msg stackMsg = allPortStatsData.get(stackingApi);
                        Msg swcfglagMsg = allPortStatsData.get(swlagcfgApi);

                        // Port statistics decide success. A first row without portName flags
                        // PORT_STATS_PORT_NAME_MISSING. A failed stacking or LAG call replaces
                        // resp with that call's failure, but the port rows are still attached.
                        if (portStatsMsg.getResp().getRespCode() == 0) {
                            portStats = (ArrayList<HashMap>) ((HashMap) portStatsMsg.get("portStatistics")).get("rows");
                            if ((portStats != null) && !portStats.isEmpty() && !portStats.get(0).containsKey("portName")) {
                                call.setRespCode(ErrorCode.PORT_STATS_PORT_NAME_MISSING);
                            }
                            // stacking stays an empty list when the stacking call fails, so the
                            // later unit-to-model loop does nothing for this device.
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
                        // All three lists are always put, even when empty, so the flattening code
                        // can read them without a null check on stacking or portStats.
                        call.put("portStats", portStats);
                        call.put("stacking", stacking);
                        call.put("swcfgLag", swcfgLag);
                        return call;
                    }
                };

                callablePortStatsArrayList.add(callable);
            }
        }
        // Runs all device callables; each success result is flattened below into one Msg per port.
        Msg callMultiThread = multiThread.createFutureTask(callablePortStatsArrayList);
        ArrayList<Msg> successMsg = (ArrayList<Msg>) ((HashMap) callMultiThread.get("result")).get("successMsg");
        ArrayList<Msg> failMsg = (ArrayList<Msg>) ((HashMap) callMultiThread.get("result")).get("failMsg");
        ArrayList<Msg> returnStats = new ArrayList<>();
        // Each port row is copied into a new Msg and tagged with the device serial, name and
        // model, because the per-port maps carry no device identity of their own.
        if (!successMsg.isEmpty()) {
            successMsg.forEach((eachSucsMsg -> {
                ArrayList<HashMap> stackingList = eachSucsMsg.get("stacking");
                String deviceSerial = eachSucsMsg.get("serial").toString();
                ((List<HashMap>) eachSucsMsg.get("portStats")).forEach((eachPortStats) -> {
                    Msg eachPorts = new Msg();
                    eachPorts.putAll((HashMap) eachPortStats);
                    eachPorts.put("serial", deviceSerial);
                    eachPorts.put("switchName", eachSucsMsg.get("switchName").toString());
                    eachPorts.put("switchModel", eachSucsMsg.get("switchModel").toString());
                    // Reading portName here requires every row to have one; a row without it
                    // throws during flattening.
                    String portName = eachPorts.get("portName").toString();
                    // On m4500 models a port whose number matches a LAG group's portNum is renamed
                    // "lag <groupId>", for example "lag 2". Other ports get the normalisation
                    // described below.
                    if (eachSucsMsg.get("switchModel").toString().toLowerCase().startsWith("m4500")) {
                        ArrayList<HashMap<String, Object>> swcfgLagDetails = eachSucsMsg.get("swcfgLag");
                        // When the LAG list is null no port of the device is renamed or
                        // normalised, and the raw names are kept.
                        if (swcfgLagDetails != null) {
                            Optional<HashMap<String, Object>> eachSwcfgLag = swcfgLagDetails.stream().filter((eachSwitchConfigLagGroup) -> (eachSwitchConfigLagGroup.get("portNum").toString().equals(eachPorts.get("port").toString()))).findFirst();
                            if (eachSwcfgLag.isPresent()) {
                                String lagPortName = "lag " + eachSwcfgLag.get().get("groupId").toString();
                                LOG.info("replacing channel_name: {} to lag_id: {}", eachPorts.get("port").toString(), lagPortName);
                                eachPorts.put("portName", lagPortName);
                            } else {
                                // Names without "/" stay as they are. Names with one "/" get unit
                                // 1 prefixed, so "0/5" becomes "1/0/5". Names with two slashes are
                                // left as they are.
                                if (!portName.contains("/")) {
                                    eachPorts.put("portName", portName);
                                } else if (portName.split("/").length == 2) {
                                    eachPorts.put("portName", "1/" + portName);
                                }
                            }
                        } else {
                            LOG.debug("swcfgLag is null or empty");
                        }
                    } else if (!portName.contains("/")) {
                        eachPorts.put("portName", portName);
                    } else if (portName.split("/").length == 2) {
                        eachPorts.put("portName", "1/" + portName);
                    }
                    // When a stacking unit equals the port's unit, that unit's model replaces the
                    // device model, so ports on stacked members report their own model.
                    stackingList.forEach((eachStack) -> {
                        if (eachPorts.get("unit").toString().equals(eachStack.get("unit").toString())) {
                            eachPorts.put("switchModel", eachStack.get("model").toString());
                        }
                    });
                    returnStats.add(eachPorts);
                });
            }));
        }
        // Failed device results follow the per-port rows in the same list, and callers separate
        // them by resp code.
        returnStats.addAll(failMsg);
        return returnStats;
    }

    /**
     * Fetches swcfg_port for every port of each Switch or Smartswitch in parallel and flattens
     * unit, slot and port into one list per serial. The same map also holds the failed results
     * under the key failMsg.
     */
    @Override
    public HashMap<String , ArrayList<HashMap>> getSwitchPortConfigByDevice(List<Device> devices) {
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableStackingArrayList = new ArrayList<>();
        devices.forEach(eachDevice -> {
            if(eachDevice.getDeviceType().equalsIgnoreCase("Switch") || eachDevice.getDeviceType().equalsIgnoreCase("Smartswitch"))
            {
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {
                        // portid=all asks for every port of the device in one call, so each device
                        // needs a single request.
                        ProxyRequest proxyRequest = new ProxyRequest("GET",eachDevice.getSerial());
                        proxyRequest.setPath("/api/v1/swcfg_port?portid=all");
                        Msg call = switchInterface.call(proxyRequest);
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
        ArrayList<Msg> successMsgs = (ArrayList<Msg>) ((HashMap) callMultiThread.get("result")).get("successMsg");
        ArrayList<HashMap> failMsg  = (ArrayList<HashMap>) ((HashMap) callMultiThread.get("result")).get("failMsg");
        HashMap<String , ArrayList<HashMap>> switchPortConfigByDevice = new HashMap<>();

        // A successful result must contain switchPortConfig.unit[].slot[]; otherwise the casts or
        // gets throw and the method fails.
        successMsgs.forEach(eachSuccessMsg ->{
            ArrayList<HashMap> eachPortConfig = new ArrayList<>();
            String serial = eachSuccessMsg.get("serial").toString();
            ((HashMap<String, List<HashMap<String, List<HashMap>>>>) eachSuccessMsg.get("switchPortConfig")).get("unit").forEach(eachUnit ->{
                eachUnit.get("slot").forEach(eachSlot ->{
                    // The ports are copied through JSON, so removeIf below edits a new list rather
                    // than the structure inside the device response.
                    ArrayList<HashMap> ports = ONode.deserialize( ONode.stringify(eachSlot.get("port")), ArrayList.class);
                    // For example, fan-out entries with rootPortNum 49 add their own port entries
                    // and drop port 49 from this slot's list.
                    if(eachSlot.containsKey("fanout"))
                    {
                        // fan-out ports replace their root port
                        ArrayList<HashMap> fanout = ONode.deserialize( ONode.stringify(eachSlot.get("fanout")), ArrayList.class);
                        eachPortConfig.addAll(fanout);
                        fanout.forEach(eachFanout ->{
                            String rootPortNum = eachFanout.get("rootPortNum").toString();
                            ports.removeIf(eachPort -> eachPort.get("portNum").toString().equals(rootPortNum));
                        });
                    }else {
                        LOG.info("Device doesn't support fanout-feature {}",serial);
                    }
                    eachPortConfig.addAll(ports);
                });
            });
            // A device with several units and slots gets a single combined list, with fan-out
            // entries placed ahead of the remaining ports of each slot.
            switchPortConfigByDevice.put(eachSuccessMsg.get("serial").toString(),eachPortConfig);
        });
        // Failed swcfg calls travel under the reserved key failMsg and are appended to the error
        // output by getSwcfgAndPortStats.
        switchPortConfigByDevice.put("failMsg",failMsg);
        return switchPortConfigByDevice;
    }

    /**
     * Joins port statistics with swcfg port config port by port. Rows that get respCode "0" are
     * what callers treat as usable. Failed port-stats results and failed swcfg calls are appended
     * after the merged rows.
     */
    @Override
    public ArrayList<HashMap> getSwcfgAndPortStats(List<Device> deviceList) throws Exception {
        // Port statistics and swcfg config are fetched one after the other; each fetch runs its
        // own devices in parallel.
        ArrayList<Msg> portStats = getPortStatistics(deviceList);
        ArrayList<Msg> lagports = new ArrayList<>();
        ArrayList<HashMap> swcfgAndPortStatsList = new ArrayList<>();

        HashMap<String, ArrayList<HashMap>> swcfgByDevice =  getSwitchPortConfigByDevice(deviceList);

            try {
                portStats.stream()
                        .filter(msg -> msg.getResp().getRespCode() == 0).forEach(eachPort -> {
                            // The serial links each port row back to its Device, whose type
                            // selects the matching rule below.
                            String device = eachPort.get("serial").toString();
                            Optional<Device> optionalDeviceBySerial = deviceList.stream().filter(eachDevice -> Objects.equals(eachDevice.getSerial(), device)).findFirst();
                            if (optionalDeviceBySerial.isPresent()) {
                                if (optionalDeviceBySerial.get().getDeviceType().equalsIgnoreCase("Smartswitch")) {

                                    // Smartswitch rows match swcfg entries by portNum equal to the
                                    // port field. Rows are kept only when the device has swcfg
                                    // data at all, and a row with no matching entry still appears,
                                    // marked with a failure respCode.
                                    if (swcfgByDevice.containsKey(device)) {
                                        ArrayList<HashMap> swcfgPerDevice = swcfgByDevice.get(device);
                                        Optional<HashMap> optionalSwcfgFromPortStatsMap = swcfgPerDevice.stream().filter
                                                (eachSwcfgPortPerDevice -> Objects.equals(eachSwcfgPortPerDevice.get("portNum").toString(),
                                                        eachPort.get("port").toString())).findFirst();
                                        // Port stats are copied in first and swcfg second, so on
                                        // shared keys the swcfg value wins.
                                        HashMap<String, Object> swcfgAndPortStats = new HashMap<>();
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

                                    // Switch ports whose name has no "/" are LAG rows. They are
                                    // marked respCode "0", collected separately and appended after
                                    // all merged rows, and they also go through the name match
                                    // below.
                                    if(!eachPort.get("portName").toString().contains("/"))
                                    {
                                        //LAG
                                        eachPort.put("respCode","0");
                                        lagports.add(eachPort);
                                    }

                                    HashMap swcfgAndPortStats = new HashMap<>();
                                    // Switch rows match swcfg entries by exact portName. A port
                                    // with no matching entry is dropped, and the first match ends
                                    // the search.
                                    if (swcfgByDevice.containsKey(device)) {
                                        for (HashMap eachSwcfg : swcfgByDevice.get(device)) {
                                            if (eachSwcfg.containsKey("portName") && eachPort.containsKey("portName")) {
                                                // Here swcfg is copied first and port stats second,
                                                // so port stats win on shared keys, which is the
                                                // reverse of the Smartswitch branch.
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
                // Any failure while merging is logged and rethrown as a bare Exception, so the
                // caller gets no message or cause.
                throw new Exception();
            }
        // Failed device results are Msgs with a non-zero resp; callers pick them out again with
        // instanceof Msg.
        swcfgAndPortStatsList.addAll(portStats.stream().filter(msg -> msg.getResp().getRespCode() != 0).collect(Collectors.toList()));
        swcfgAndPortStatsList.addAll(swcfgByDevice.get("failMsg"));

        return swcfgAndPortStatsList;
    }

    @Override
    public Map<Integer, String> getVlanIdProfileMapping(List<SiteProfile> siteProfileList, List<Integer> vlanList) {
        // Maps each VLAN id in vlanList to the name of the profile using it as data, audio or
        // control VLAN. The audio and then control passes overwrite data entries with the same id.
        // toMap throws IllegalStateException if two profiles share one id within a single pass.
        Map<Integer, String> vlanProfileMap = siteProfileList.parallelStream()
                .filter(siteProfile -> vlanList.contains(siteProfile.getVlanId()))
                .collect(Collectors.toMap(SiteProfile::getVlanId,SiteProfile::getProfileName));
        // For example, profile A with data VLAN 10 and audio VLAN 20, and profile B with control
        // VLAN 30, give {10=A, 30=B} for vlanList [10, 30].
        vlanProfileMap.putAll(siteProfileList.parallelStream()
                .filter(siteProfile -> vlanList.contains(siteProfile.getAudioVlanId()))
                .collect(Collectors.toMap(SiteProfile::getAudioVlanId,SiteProfile::getProfileName)));
        vlanProfileMap.putAll(siteProfileList.parallelStream()
                .filter(siteProfile -> vlanList.contains(siteProfile.getControlVlanId()))
                .collect(Collectors.toMap(SiteProfile::getControlVlanId,SiteProfile::getProfileName)));
        return vlanProfileMap;
    }

    /**
     * Builds per-port rows for the site's online switches and smart switches, then appends router
     * rows from routerNetworkStatistics. The router step runs even when the switch part throws.
     */
    @Override
    public Msg networkStatistics(Long siteId) throws ParamException {
        Msg msg = new Msg();
        List<Device> deviceDetails = null;
        ArrayList<Msg> networkStatistics = new ArrayList<>();
        ArrayList<Msg> finalNetworkStatistics = new ArrayList<>();
        ArrayList<Msg> errorNetworkStatistics = new ArrayList<>();
        // Object for device port status
        ArrayList<HashMap> portstats = new ArrayList<>();

        // Routers and APs are excluded from this query; routers are handled by
        // routerNetworkStatistics, which this method calls at the end.
        Set<String> supportedDeviceTypes =  Set.of("Smartswitch", "Switch");
        try {
            //Fetching devices based on siteId
            deviceDetails = db1.table("device").whereEq("site_id", siteId).andEq("status",1).andEq("failed_login",0).andIn("device_type", supportedDeviceTypes)
                    .selectList("*", Device.class);
            // With no switches, the profile query and device calls are skipped and only router
            // rows are returned.
            if(!deviceDetails.isEmpty()) {
                // Only the four columns needed to map VLAN ids to profile names are read.
                List<SiteProfile> siteProfileList = db1.table("siteprofile").whereEq("site_id", siteId).selectList("profile_name, vlan_id, audio_vlan_id, control_vlan_id", SiteProfile.class);
                HashMap<String, List<Device>> upgradeCheckDevices =  deviceService.checkUpgradeInProgress(deviceDetails);
                deviceDetails = upgradeCheckDevices.get("onlineDevices");
                // Devices with an upgrade in progress are reported as errors
                errorNetworkStatistics.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));

                // A map to store each device and its associated port list
                HashMap<String, HashSet<String>> portStackListByDevice = getPortStacking(deviceDetails);
                // A map to store each device and it's associated LAG channels and port list
                HashMap<String, HashMap<String, List<String>>> portLagListByDevice = getPortLagWithId(deviceDetails);
                //Stats of online switches
                ArrayList<HashMap> allPortstats = getSwcfgAndPortStats(deviceDetails);
                // Failed device results are the Msg instances with a non-zero resp. Rows with
                // respCode "0" are the merged port rows. Other entries, such as Smartswitch rows
                // whose port was missing in swcfg, fall into neither list.
                List<Msg> failPortstats = allPortstats.stream().filter(eachPortStats -> eachPortStats instanceof Msg).map(eachPortStats -> (Msg) eachPortStats).filter(eachPortStats -> (eachPortStats.getResp().getRespCode() != 0)).collect(Collectors.toList());
                portstats = (ArrayList<HashMap>) allPortstats.stream().filter(eachPortStats -> eachPortStats.containsKey("respCode")).filter(eachPortStats -> eachPortStats.get("respCode").toString().equals("0")).collect(Collectors.toList());

                errorNetworkStatistics.addAll(failPortstats);
                // VLAN lists are fetched for Switch devices only, to total the VLANs of each LAG
                // below, and failures are added to the error list.
                Msg vlanListApiForDeviceListMsg = vlanListApiForDeviceList(deviceDetails);
                errorNetworkStatistics.addAll((ArrayList<Msg>) vlanListApiForDeviceListMsg.get("fail"));

                LOG.debug("portStackListByDevice {} ,portLagListByDevice {} ,portstats {} ", ONode.stringify( portStackListByDevice ),ONode.stringify(portLagListByDevice),ONode.stringify(portstats));

                // The filtered rows are mostly plain maps, so this test passes unless the first
                // row is a Msg with a failing resp; in that case only that resp is reported and no
                // rows are built.
                if (portstats.isEmpty() || !(portstats.get(0) instanceof Msg) || ((Msg) portstats.get(0)).getResp().getRespCode() == 0) {

                    // A final copy of the list is needed because the lambda below cannot capture
                    // the reassigned deviceDetails.
                    List<Device> finalDeviceList = deviceDetails;
                    portstats.forEach(eachPortStats -> {
                        // Each merged row carries the serial of its device, added during
                        // flattening in getPortStatistics.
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
                        // Rows that carry no rootPortNum get -1 instead of a missing value.
                        // Fan-out entries from swcfg carry their root port number here.
                        staticssmsg.put("rootPortNum", Objects.requireNonNullElse(eachPortStats.get("rootPortNum"), -1));
                        staticssmsg.put("portNum", eachPortStats.get("portNum"));
                        // port starts as the raw port name and may be rewritten below with Stack
                        // Mode or LAG labels; portusp keeps the raw name.
                        staticssmsg.put("port", eachPortStats.get("portName"));

                        //Find the device from the device list and get device's system name
                        List<String> profiles2 = new ArrayList<>();
                        // Empty defaults mean that ports without a profile lookup still get both
                        // keys.
                        Map<Integer, String> vlanProfileMap = new HashMap<>();
                        try {
                            Device d = finalDeviceList.stream().filter(eachDevice -> eachDevice.getSerial()
                                    .equals(deviceSerial))
                                    .findFirst().orElseThrow();
                            // Profiles are looked up only for physical Switch ports (names
                            // containing "/") and for Smartswitch ports that carry a vlan list.
                            // LAG rows get their VLANs from the LAG config below. Blank profile
                            // names are dropped.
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
                                // The id-to-name map is computed next to the plain name list, so
                                // the caller can show which VLAN brought in which profile.
                                vlanProfileMap = getVlanIdProfileMapping(siteProfileList, vlanlis);
                            }
                            staticssmsg.put("vlanProfileMap", vlanProfileMap);
                            staticssmsg.put("networkProfile", profiles2);
                            staticssmsg.put("switchName", d.getSystemName());
                            staticssmsg.put("switchModel", eachPortStats.get("switchModel"));
                            staticssmsg.put("serial", d.getSerial());
                        } catch (NoSuchElementException e) {
                            // When the serial is absent from the device list, the row keeps its
                            // counters but has no switch name, model, serial or profile fields.
                            LOG.error("handled NoSuchElementException",e);
                        }

                        // VLAN list
                        if (eachPortStats.get("vlan") != null) {
                            // vlanId holds the port's own VLAN list, or an empty list when the row
                            // has none.
                            staticssmsg.put("vlanId", eachPortStats.get("vlan"));
                        } else {
                            staticssmsg.put("vlanId", new ArrayList<>());
                        }

                        staticssmsg.remove("resp");

                        // portNameUSP collects the suffixes below in order, Stack Mode first and
                        // then the LAG tag, for example "1/0/1(Stack Mode)(LAG2)".
                        StringBuilder portNameUSP = new StringBuilder(eachPortStats.get("portName").toString());
                        //Check whether currently running port is Stack mode
                        if (portStackListByDevice.containsKey(deviceSerial) && portStackListByDevice.get(deviceSerial).contains(eachPortStats.get("portName"))) {
                            // For example, "1/0/49" listed as a stack port is shown as
                            // "1/0/49(Stack Mode)".
                            portNameUSP.append("(Stack Mode)");
                            staticssmsg.put("port", portNameUSP.toString());
                        }
                        //Check whether currently running port is LAG
                        if (portLagListByDevice.containsKey(deviceSerial)) {
                            // LAG groups are keyed by group id as strings. Only groups with at
                            // least one member are present; see getPortLagWithId.
                            HashMap<String, List<String>> eachDevicePortLags = portLagListByDevice.get(deviceSerial);
                            Set<String> channelKeys = eachDevicePortLags.keySet();
                            channelKeys.forEach(eachChannelKey -> {
                                // A LAG row named "lag 2" is relabelled with its group and
                                // members. The match ignores case and requires a name without "/".
                                if (eachPortStats.get("portName").toString().equalsIgnoreCase("lag " + eachChannelKey) && !eachPortStats.get("portName").toString().contains("/")) {
                                    // The VLANs and profiles of a LAG come from the VLAN configs
                                    // that tag the group, not from the LAG row itself.
                                    Msg consolidatedLagVlansAndProfilesMsg = consolidatedLagVlansAndProfiles(Integer.parseInt(eachChannelKey), siteProfileList, (List<Msg>) vlanListApiForDeviceListMsg.get("success"), deviceSerial);
                                    List<Integer> consolidatedLagVlanIdList = (ArrayList<Integer>) consolidatedLagVlansAndProfilesMsg.get("vlanId");
                                    List<String> consoldatedLagProfileList = (ArrayList<String>) consolidatedLagVlansAndProfilesMsg.get("networkProfile");

                                    staticssmsg.put("vlanId", consolidatedLagVlanIdList);
                                    staticssmsg.put("networkProfile", consoldatedLagProfileList);
                                    // For example, members [1/0/1, 1/0/2] in group 2 produce the
                                    // label "LAG2(1/0/1, 1/0/2)".
                                    String members = eachDevicePortLags.get(eachChannelKey).toString().replaceAll("\\[", "").replaceAll("]", "");
                                    String s = "LAG" + eachChannelKey + "(" + members + ")";
                                    staticssmsg.put("port", s);
                                } else {
                                    // member port of the LAG
                                    if (eachDevicePortLags.get(eachChannelKey).contains(eachPortStats.get("portName"))) {
                                        // A member port gets the group appended, for example
                                        // "1/0/1(LAG2)", after any Stack Mode suffix already in
                                        // portNameUSP.
                                        portNameUSP.append("(LAG").append(eachChannelKey).append(")");
                                        staticssmsg.put("port", portNameUSP.toString());
                                    }
                                }
                            });
                        }
                        // portusp keeps the raw port name, which networkStatisticsRefresh later
                        // matches against the ports it is asked for.
                        staticssmsg.put("portusp", eachPortStats.get("portName"));
                        networkStatistics.add(staticssmsg);
                    });
                } else {
                    // Only the first row's failure resp is reported, and the row list stays empty.
                    msg.setResp(((Msg) portstats.get(0)).getResp());
                }
                LOG.debug("NetworkMonitoringImpl: MultiThreadImpl networkStatistics {}", networkStatistics);
                finalNetworkStatistics.addAll(networkStatistics);
            }
        }
        catch (Exception throwable){
            // The code is set on the returned Msg, yet the router rows below are still appended.
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("NetworkMonitoringImpl: MultiThreadImpl networkStatistics Exception Error", throwable);
        }

        // Router rows are added after the switch rows and share the same list key.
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
        // Only Switch devices get a VLAN fetch. Smartswitch VLANs come with their port rows, as
        // the profile lookup conditions elsewhere show.
        deviceList.forEach(eachDevice -> {
            if(eachDevice.getDeviceType().equalsIgnoreCase("Switch"))
            {
                // Each result is tagged with serial, name and model, so
                // consolidatedLagVlansAndProfiles can find a device's VLAN list by serial.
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
        // The returned Msg holds two lists, success and fail, taken directly from
        // createFutureTask's result.
        Msg callMultiThread = multiThread.createFutureTask(fetchVlanArrayList);
        ArrayList<Msg> successMsgs = (ArrayList<Msg>) ((HashMap) callMultiThread.get("result")).get("successMsg");
        ArrayList<Msg> failMsg  = (ArrayList<Msg>) ((HashMap) callMultiThread.get("result")).get("failMsg");

        returnMsg.put("success",successMsgs);
        returnMsg.put("fail",failMsg);
        return returnMsg;
    }

    /**
     * Finds the device's VLAN config by serial and keeps each VLAN whose assignedTagLag list
     * contains the LAG group id, then collects the names of profiles using those VLANs. Errors are
     * logged, and whatever was gathered, possibly empty lists, is returned.
     */
    private Msg consolidatedLagVlansAndProfiles(Integer lagGroupId, List<SiteProfile> siteProfileList, List<Msg> vlanListApiForDeviceListMsg, String deviceSerial){
        Msg retrunMsg = new Msg();
        List<Integer> vlanIdList = new ArrayList<>();
        List<String> profileList = new ArrayList<>();
        try {
            Optional<Msg> deviceVlanList = vlanListApiForDeviceListMsg.stream().filter(eachVlanListApiSuccessData -> eachVlanListApiSuccessData.get("serial").toString().equals(deviceSerial)).findFirst();

            if (deviceVlanList.isPresent()) {
                ArrayList<HashMap<String, Object>> switchConfigVlanList = deviceVlanList.get().get("switchConfigVlan");
                 // For example, VLAN 10 with assignedTagLag [1] and VLAN 20 with [1, 2] give [10,
                 // 20] for group 1 and [20] for group 2. A VLAN entry without assignedTagLag
                 // throws, and both lists come back empty.
                 vlanIdList = switchConfigVlanList.parallelStream().filter(eachSwitchConfigVlan -> ((ArrayList) eachSwitchConfigVlan.get("assignedTagLag")).contains(lagGroupId)
                ).map(filteredSwitchConfigVlan -> Integer.parseInt(filteredSwitchConfigVlan.get("vlanId").toString())).collect(Collectors.toList());

                LOG.info("Consolidated lag vlans: {}", ONode.stringify(vlanIdList));
                List<Integer> finalVlanIdList = vlanIdList;
                 // The list is copied into a final variable first because it was reassigned and
                 // the lambda needs an effectively final value. Blank profile names are skipped.
                 profileList = siteProfileList.parallelStream()
                        .filter(siteProfile -> finalVlanIdList.contains(siteProfile.getVlanId())
                                || finalVlanIdList.contains(siteProfile.getAudioVlanId())
                                || finalVlanIdList.contains(siteProfile.getControlVlanId()))
                        .map(SiteProfile::getProfileName)
                        .filter(profileName -> !profileName.isBlank())
                        .collect(Collectors.toList());
            }else {
                // No VLAN data for the serial, for example when fetchVlan failed, gives empty
                // vlanId and networkProfile lists.
                LOG.error("handled missing vlanList data for serial: {}",deviceSerial);
            }
        }catch (Exception e){
            LOG.error("handled general exception", e);
        }
        retrunMsg.put("vlanId",vlanIdList);
        retrunMsg.put("networkProfile",profileList);
        return retrunMsg;
    }

    /**
     * Produces the same rows as networkStatistics but only for the ports named in swcfglist.
     * Router ports in the list are handled by routerNetworkStatisticsRefresh and appended at the
     * end.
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


            // The map from serial to requested portusp values, which lets each port row be tested
            // below with a single contains check.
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

            // Only requested serials that are online switches or smart switches of the site are
            // queried, so unknown or router serials drop out of this part.
            deviceDetails = db1.table("device").whereEq("site_id", siteId).andIn("serial", devices)
                    .andEq("status", 1).andEq("failed_login", 0).andIn("device_type", supportedDeviceTypes).selectList("*", Device.class);

            // With no matching switches, only the router rows from the final call are returned.
            if (!deviceDetails.isEmpty()) {

                List<SiteProfile> siteProfileList = db1.table("siteprofile").whereEq("site_id", siteId).selectList("profile_name, vlan_id, audio_vlan_id, control_vlan_id", SiteProfile.class);

/*
Filtering the devices which is "upgradeInProgress" from the devicedetails list
 */
                HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(deviceDetails);
                deviceDetails = upgradeCheckDevices.get("onlineDevices");
                errorNetworkStatistics.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));
/*
Return list of ports which are configured to stack mode/modes
 */
                HashMap<String, HashSet<String>> portStackListByDevice = getPortStacking(deviceDetails);


                HashMap<String, HashMap<String, List<String>>> portLagListByDevice = getPortLagWithId(deviceDetails);

                // The merge runs for every requested device in full; the port selection happens
                // afterwards, row by row.
                ArrayList<HashMap> allPortstats = getSwcfgAndPortStats(deviceDetails);

                List<Msg> failPortstats = allPortstats.stream().filter(eachPortStats -> eachPortStats instanceof Msg)
                        .map(eachPortStats -> (Msg) eachPortStats)
                        .filter(eachPortStats -> eachPortStats.getResp().getRespCode() != 0).collect(Collectors.toList());

                // Only rows marked respCode "0" are considered; see getSwcfgAndPortStats for how
                // that mark is set.
                portstats = (ArrayList<HashMap>) allPortstats.stream()
                        .filter(eachPortStats -> eachPortStats.containsKey("respCode"))
                        .filter(eachPortStats -> eachPortStats.get("respCode").toString().equals("0")).collect(Collectors.toList());

                errorNetworkStatistics.addAll(failPortstats);

                Msg vlanListApiForDeviceListMsg = vlanListApiForDeviceList(deviceDetails);
                errorNetworkStatistics.addAll((ArrayList<Msg>) vlanListApiForDeviceListMsg.get("fail"));

                // The same first-row failure test as in networkStatistics, written in inverted
                // form.
                if (!portstats.isEmpty() && portstats.get(0) instanceof Msg && ((Msg) portstats.get(0)).getResp().getRespCode() != 0) {
                    msg.setResp(((Msg) portstats.get(0)).getResp());
                } else {
                    List<Device> finalDeviceList = deviceDetails;
                    portstats.forEach(eachPortStats -> {
                        String deviceSerial = eachPortStats.get("serial").toString();
                        // A port row is kept only when its raw portName is one of the requested
                        // portusp values for that serial.
                        if (devices.contains(deviceSerial)) {
                            if (devicesPorts.get(deviceSerial).contains(eachPortStats.get("portName"))) {

                                Msg staticssmsg = new Msg();

                                staticssmsg.put("inDropPkts", eachPortStats.get("inDropPkts"));
                                staticssmsg.put("outDropPkts", eachPortStats.get("outDropPkts"));
                                staticssmsg.put("inBitRate", eachPortStats.get("inBitRate"));
                                staticssmsg.put("outBitRate", eachPortStats.get("outBitRate"));
                                staticssmsg.put("rxError", eachPortStats.get("rxError"));
                                staticssmsg.put("txError", eachPortStats.get("txError"));
                                staticssmsg.put("linkSpeed", eachPortStats.containsKey("linkSpeed") ? eachPortStats.get("linkSpeed") : "");
                                staticssmsg.put("linkState", eachPortStats.get("linkState"));
                                // Rows with no rootPortNum show -1, the same default as in the
                                // unfiltered path.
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
                                    Device d = finalDeviceList.stream().filter(eachDevice -> eachDevice.getSerial().equals(deviceSerial)).findFirst().orElseThrow();

                                    // Profiles are looked up only for Switch ports with "/" and
                                    // for Smartswitch ports that have a vlan list, as in
                                    // networkStatistics.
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

                                // The stack and LAG labelling below is the same as in
                                // networkStatistics, so refreshed rows look the same as the
                                // original ones.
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
                                        // A LAG row gets the consolidated VLANs, the profiles and
                                        // a "LAGn(members)" label; a member port gets "(LAGn)"
                                        // appended.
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

                                // portusp keeps the raw name, so a later refresh can request this
                                // port again.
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
        // Router rows for the requested serials are appended even when the switch part failed.
        finalNetworkStatistics.addAll(routerNetworkStatisticsRefresh(swcfglist, siteId));
        msg.put("networkStatistics", finalNetworkStatistics);
        msg.put("errorNetworkStatistics", errorNetworkStatistics);


        return msg;
    }

    /**
     * POSTs port_stats_reset to every online switch and smart switch in parallel. Devices
     * mid-upgrade and devices whose call failed are listed under fail with model, serial and
     * status. success holds the system names of the devices that were reset.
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

            // Devices mid-upgrade are listed as failures before any reset is sent, because no
            // request goes to them.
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
                        // The reset endpoint receives an empty JSON object as its body.
                        proxyRequest.setBody("{}");
                        Msg call = switchInterface.call(proxyRequest);
                        // The system name is stored under device and later collected into a
                        // HashSet, so two devices with the same name appear once in success.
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
            // Failures before or during the batch are rethrown wrapped, whereas single-device
            // failures are reported under fail.
            throw new Exception(e);
        }
        HashSet<String> successMsg = new HashSet<>();
        ((ArrayList<HashMap>) ((HashMap<?, ?>) msg.get("result")).get("successMsg")).forEach(eachSuccessMsg -> successMsg.add(eachSuccessMsg.get("device").toString()));

        ((ArrayList<HashMap>) ((HashMap<?, ?>) msg.get("result")).get("failMsg")).forEach(eachFailMsg -> {
            // Each failure entry is reduced to switchModel, serial and status, the same fields
            // used for devices mid-upgrade.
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
     * Fills a network-statistics row for one switch port; networkStatisticFilter uses it. Profiles
     * are looked up for Switch ports with "/" and for Smartswitch ports with a vlan list. Unlike
     * the unfiltered path, switchModel is taken from the device record, and networkStatisticFilter
     * sets it again from the row afterwards.
     */
    public Msg portmsg(Msg staticssmsg, HashMap eachPortStats, Device d, List<SiteProfile> siteProfileList) {


        String deviceSerial = eachPortStats.get("serial").toString();

        staticssmsg.put("inDropPkts", eachPortStats.get("inDropPkts"));
        staticssmsg.put("outDropPkts", eachPortStats.get("outDropPkts"));
        staticssmsg.put("inBitRate", eachPortStats.get("inBitRate"));
        staticssmsg.put("outBitRate", eachPortStats.get("outBitRate"));
        staticssmsg.put("rxError", eachPortStats.get("rxError"));
        staticssmsg.put("txError", eachPortStats.get("txError"));
        // linkSpeed defaults to an empty string because some port rows have no such key.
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


        // A Smartswitch port without a vlan key, or a Switch port without "/", gets empty profile
        // and mapping entries.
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

    /**
     * Filters switch and smart switch port rows by switch type, interface nature (fiber or
     * copper), link state, interface type (physical against LAG or stack) and link type (neighbour
     * port roles), then appends router rows from networkRouterStatisticFilter. An empty list, or
     * one holding both values of a two-valued filter, places no restriction.
     */
    @Override
    @SuppressWarnings({"unchecked", "unused"})
    public synchronized Msg networkStatisticFilter(Long siteId, FilterData filter) {
        LOG.info("Params {},{}", siteId, ONode.stringify(filter));
        Msg m = new Msg();
        List<Device> deviceList = new ArrayList<>();
        List<Device> filterdata = new ArrayList<>();
        ArrayList<Msg> networkStatistics = new ArrayList<>();
        ArrayList<Msg> errorNetworkStatistics = new ArrayList<>();
        ArrayList<HashMap> portstats = new ArrayList<>();
        // The shared cache is reset at the start of each call, so the first switch row that needs
        // port types loads them again.
        serail = "";
        Set<String> supportedDeviceTypes = Set.of("Smartswitch", "Switch");
        prtypeslist = new HashMap<>();
        try {
            deviceList = db1.table("device")
                    .whereEq("site_Id", siteId).andEq("status", 1).andEq("failed_login", 0)
                    .andIn("device_type", supportedDeviceTypes)
                    .selectList("*", Device.class);
            // With no switches, the switch part is skipped and only router rows are returned.
            if (!deviceList.isEmpty()) {

                //// get siteprofiles for a site
                List<SiteProfile> siteProfileList = db1.table("siteprofile").whereEq("site_id", siteId)
                        .selectList("profile_name, vlan_id, audio_vlan_id, control_vlan_id", SiteProfile.class);
                // Switch models match on their first 5 characters. Smartswitch models match any
                // filter entry that is a case-insensitive prefix, for example the entry "ab1"
                // matches the model "AB123X". Devices of other types are not added under a type
                // filter.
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
                // Devices that pass the type filter then go through the upgrade check, and only
                // the online ones are queried.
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
                // devicesParentPortList maps each serial to port lists keyed by link type, and the
                // filter's link type values are used directly as those keys.
                LOG.debug("devicesParentPortList data {} ", devicesParentPortList);

                /// get port stacking list data => usp array {serialNUmber, ["1/1", "1/2"]}
                HashMap<String, HashSet<String>> portStackListByDevice = getPortStacking(filterdata);
                // Stack port names per serial; a device whose stacking call failed has no entry.
                LOG.debug("portStackListByDevice data {} ", portStackListByDevice);

                /// get port lag list data ["p1", "p2"] without Id
                HashMap<String, HashSet<String>> portLagListByDevice = getPortLagWithoutId(filterdata);
                // The LAG member set without group ids drives the interface-type filter; the
                // id-keyed map fetched next drives the LAG labels.
                LOG.debug("portLagListByDevice data {} ", portLagListByDevice);
                /// get port lag list data {"1": ["p1", "p2"]} with Id
                HashMap<String, HashMap<String, List<String>>> portLagListByDeviceid = getPortLagWithId(filterdata);
                // getPortLagWithoutId and getPortLagWithId each call the LAG API on their own, so
                // every device receives that request twice.
                LOG.debug("portLagListByDeviceid data {} ", portLagListByDeviceid);

                /// get port statcs data
                ArrayList<HashMap> allPortstats = getSwcfgAndPortStats(filterdata);

                // Failed device results, identified as Msgs with a non-zero resp, go into the
                // error list.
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
                // VLAN fetch failures are reported; successful VLAN lists feed the LAG VLAN totals
                // below.
                errorNetworkStatistics.addAll((ArrayList<Msg>) vlanListApiForDeviceListMsg.get("fail"));


                LOG.debug("portstats data {} ", portstats);

                // If the first usable row is a failing Msg, only its resp is reported and no
                // switch rows are built.
                if (!portstats.isEmpty() && portstats.get(0) instanceof Msg && ((Msg) portstats.get(0)).getResp()
                        .getRespCode() != 0) {
                    m.setResp(((Msg) portstats.get(0)).getResp());
                } else {
                    List<Device> finalDeviceList = deviceList;
                    portstats.forEach(eachPortStats -> {
                        String deviceSerial = eachPortStats.get("serial").toString();

                        // A serial absent from the site device list throws NoSuchElementException
                        // here. That ends the forEach, and the outer catch sets UNKONOW_ERROR.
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

                        // Port types are needed only when exactly one interface nature is
                        // requested, and only for Switch devices.
                        if (device.getDeviceType().equalsIgnoreCase("switch") && !filter.getInterfaceNature()
                                .isEmpty() &&
                                filter.getInterfaceNature().size() != 2) {

                            // They are loaded for the first such row and loaded again whenever the
                            // serial differs from the previous row's, since the cache holds one
                            // device at a time.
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

                        boolean interfacenatures = false;
                        boolean linktypes = false;

                        // Each port must pass both the interface-nature and the link-state test
                        // before the interface-type and link-type filters are applied.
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
                                // For a Smartswitch, any requested nature equal to the row's
                                // portType, ignoring case, passes; no filter passes every port.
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
                            // With exactly one link state requested, a row passes only when its
                            // linkState string equals it; a row without linkState fails.
                            linktypes = false;
                        } else {
                            linktypes = true;
                        }

                        // interface
                        if (interfacenatures && linktypes) {
                            LOG.info("getLinkState portnumber {}", eachPortStats.get("port"));
                            //// InterfaceType all|physical|stack|lag
                            if (filter.getInterfaceType().size() != 0 && filter.getInterfaceType().size() != 2) {
                                // With one interface type, lag_stack keeps ports that are in the
                                // stack set, in a LAG, or whose name contains "lag"; any other
                                // value keeps only the remaining physical ports. Both sets are
                                // expected to hold the serial.
                                if (filter.getInterfaceType().contains("lag_stack")) {
                                    if (portStackListByDevice.get(deviceSerial)
                                            .contains(eachPortStats.get("portName")) ||
                                            portLagListByDevice.get(deviceSerial)
                                                    .contains(eachPortStats.get("portName")) ||
                                            eachPortStats.get("portName").toString().toLowerCase().contains("lag")) {

                                        /// LinkType  all|client|trunk
                                        if (filter.getLinkType().size() != 0) {

                                            // With two link types a port listed under either key
                                            // passes; with one, only the ports under that key. A
                                            // device absent from the neighbour map gets no rows
                                            // once a link type is set.
                                            if ((devicelinkPortList != null) && (filter.getLinkType().size() != 1)
                                                    && (devicelinkPortList.get(filter.getLinkType().get(0))
                                                    .contains(eachPortStats.get("portName")) ||
                                                    devicelinkPortList.get(filter.getLinkType().get(1))
                                                            .contains(eachPortStats.get("portName")))) {
                                                // portmsg fills the row only for ports that passed
                                                // every filter; the other rows stay empty and are
                                                // dropped below.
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
                                    // This branch applies when the single interface type is not
                                    // lag_stack, and it keeps ports that are neither stack, LAG
                                    // member nor LAG row.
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
                                    // The same link-type test as above, used when interface type
                                    // gives no restriction.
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

                        // A row is non-empty only when portmsg filled it; an empty row means the
                        // port failed a filter and is dropped.
                        if (!staticssmsg.isEmpty()) {
                            StringBuilder portNameUSP = new StringBuilder(eachPortStats.get("portName").toString());
                            // The Stack Mode suffix is added exactly as in the unfiltered view, so
                            // filtered rows show the same labels.
                            if (portStackListByDevice.containsKey(deviceSerial) && portStackListByDevice.get(
                                            deviceSerial)
                                    .contains(portNameUSP.toString())) {
                                portNameUSP.append("(Stack Mode)");

                                staticssmsg.put("port", portNameUSP.toString());
                            }

                            // Presence is tested in the member-set map, but labels come from the
                            // id-keyed map; the two come from separate calls to the same LAG API.
                            if (portLagListByDevice.containsKey(deviceSerial)) {
                                HashMap<String, List<String>> eachDevicePortLags = portLagListByDeviceid.get(
                                        deviceSerial);
                                Set<String> channelKeys = eachDevicePortLags.keySet();


                                // The lambda needs an effectively final reference, so the same row
                                // object is assigned to a final variable and assigned back
                                // afterwards.
                                Msg finalStaticssmsg = staticssmsg;
                                channelKeys.forEach(eachChannelKey -> {

                                    // A LAG row named "lag n" gets the consolidated VLANs and
                                    // profiles and the label "LAGn(members)", in the same way as
                                    // in networkStatistics.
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

                            staticssmsg.put("portusp", eachPortStats.get("portName"));
                        }

                        if (!staticssmsg.isEmpty()) {
                            // switchModel is set from the port row after portmsg, so the model
                            // taken from the device record is overwritten.
                            staticssmsg.put("switchModel", eachPortStats.get("switchModel"));
                            // if rootPortNum is null, then display -1
                            staticssmsg.put("rootPortNum",
                                    Objects.requireNonNullElse(eachPortStats.get("rootPortNum"), -1));
                            staticssmsg.put("portNum", eachPortStats.get("portNum"));
                            // Only rows that passed every filter reach the result.
                            networkStatistics.add(staticssmsg);
                        }
                    });
                }
            }


            // add router device info to networkStatistics
            networkStatistics.addAll(networkRouterStatisticFilter(siteId, filter));
            // Rows and errors are put only when no exception occurred; on failure the Msg carries
            // just UNKONOW_ERROR.
            m.put("networkStatistics", networkStatistics);
            m.put("errorNetworkStatistics", errorNetworkStatistics);


        } catch (Exception e) {
            LOG.error("networkStatisticsFilter Exception Error", e);
            m.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /// Will return the port Stacking List by device in each device as a set of usp eg: {serial, ["1/1"]]}
    @Override
    public HashMap<String, HashSet<String>> getPortStacking(List<Device> devices) {
        // Stacking results are reduced to the set of stack port names per serial, for example
        // {serial: ["1/0/49", "1/0/50"]}. Devices whose stacking call failed have no entry.
        HashMap<String, HashSet<String>> portStackingListByDevice = new HashMap<>();
        ArrayList<Msg> successMsgs = getPortStackingData(devices);


        successMsgs.forEach((eachSuccessMsg) -> {
            String device = eachSuccessMsg.get("device").toString();
            HashSet<String> devicePortStack = new HashSet<>();
            ((List<HashMap>) eachSuccessMsg.get("stacking")).forEach((stacking) -> {
                // Stacking entries without stackPortList add nothing, but the device still gets an
                // entry, possibly an empty set.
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
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableStackingArrayList = new ArrayList<>();
        devices.forEach(eachDevice -> {
            // Only Switch and Smartswitch devices are queried; routers and APs are ignored.
            if (eachDevice.getDeviceType().equalsIgnoreCase("Switch") || eachDevice.getDeviceType()
                    .equalsIgnoreCase("Smartswitch")) {
                Callable<Msg> callable = new Callable<>() {
                    @Override
                    public Msg call() throws Exception {
                        ProxyRequest proxyRequest = new ProxyRequest("GET", eachDevice.getSerial());
                        proxyRequest.setPath("/api/v1/stacking");
                        Msg call = switchInterface.call(proxyRequest);
                        call.put("device", eachDevice.getSerial());
                        // resp is removed, so the kept Msg holds the stacking payload and the
                        // device serial only.
                        call.remove("resp");
                        return call;
                    }
                };
                callableStackingArrayList.add(callable);
            }
        });
        // Only successful results are returned; failed stacking calls are dropped without being
        // reported.
        Msg callMultiThread = multiThread.createFutureTask(callableStackingArrayList);
        ArrayList<Msg> successMsgs = (ArrayList<Msg>) ((HashMap<String, Object>) callMultiThread.get(
                "result")).get("successMsg");
        return successMsgs;
    }

    // Make API calls to all devices to the sw_lag_cfg?lag_group=ALL API.
    @Override
    public ArrayList<Msg> getPortLagAllData(List<Device> devices) {
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableStackingArrayList = new ArrayList<>();
        devices.forEach(eachDevice -> {
            if (eachDevice.getDeviceType().equalsIgnoreCase("Switch") || eachDevice.getDeviceType()
                    .equalsIgnoreCase("Smartswitch")) {
                Callable<Msg> callable = new Callable<>() {
                    @Override
                    public Msg call() throws Exception {
                        ProxyRequest proxyRequest = new ProxyRequest("GET", eachDevice.getSerial());
                        // lag_group=ALL returns every LAG group of the device in a single call.
                        proxyRequest.setPath("/api/v1/sw_lag_cfg?lag_group=ALL");
                        Msg call = switchInterface.call(proxyRequest);
                        call.put("device", eachDevice.getSerial());
                        // As with stacking, resp is removed and only successful results are
                        // returned.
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
        // Every memberName list of the device is merged into one set, so it tells whether a port
        // is in some LAG but not in which one.
        HashMap<String, HashSet<String>> portLagListByDeviceWithoutId = new HashMap<>();
        ArrayList<Msg> successMsgs = getPortLagAllData(devices);


        successMsgs.forEach((eachSuccessMsg) -> {
            String device = eachSuccessMsg.get("device").toString();
            HashSet<String> devicePortLag = new HashSet<>();
            ((List<HashMap>) eachSuccessMsg.get("switchConfigLagGroup")).forEach((switchConfigLag) -> {
                // only if memberName key is present
                if (switchConfigLag.containsKey("memberName")) {
                    // Groups without a memberName key add nothing; the device still gets an entry.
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
        // Keys are group ids as strings with their member lists, for example {"1": ["1/0/1",
        // "1/0/2"]}. Groups with an empty member list are left out.
        HashMap<String, HashMap<String, List<String>>> portLagListByDeviceWithId = new HashMap<>();
        ArrayList<Msg> successMsgs = getPortLagAllData(devices);


        successMsgs.forEach((eachSuccessMsg) -> {
            String device = eachSuccessMsg.get("device").toString();
            HashMap<String, List<String>> devicePortLagWithId = new HashMap<>();
            ((List<HashMap>) eachSuccessMsg.get("switchConfigLagGroup")).forEach((switchConfigLag) -> {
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
        // Delegates with a null device list, which makes the worker query the site's switches
        // itself.
        return fiberModules(siteId, null);
    }

    /**
     * Builds fiber-module rows: optics, EEPROM and diagnostics per fiber port, merged with swcfg
     * config and labelled with VLAN profiles, stack and LAG details like the network statistics. A
     * non-null device list is used as given, without the type and status filter. Router rows are
     * appended even when this part fails.
     */
    public Msg fiberModules(Long siteId,List<Device> deviceListParam) throws ParamException {

        Msg msg = new Msg();
        List<Device> deviceDetails = null;
        ArrayList<Msg> fiberModules = new ArrayList<Msg>();
        ArrayList<Msg> errorFiberModules = new ArrayList<Msg>();
        ArrayList<Msg> finalFiberModules = new ArrayList<Msg>();
        ArrayList<HashMap> portstats = new ArrayList<HashMap>();
        final Set<String> supportedDeviceTypes = Set.of("Smartswitch", "Switch");
        try {

            // A caller-supplied list skips the site query, so callers such as fiberModulesFilter
            // and routerFiberFilter pass devices they have already filtered.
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

            // Devices mid-upgrade are removed and reported before any fiber API is called.
            final HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(deviceDetails);
            deviceDetails = upgradeCheckDevices.get("onlineDevices");
            
            errorFiberModules.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));

            // VLAN lists of Switch devices are needed for the LAG VLAN totals below.
            final Msg vlanListApiForDeviceListMsg = vlanListApiForDeviceList(deviceDetails);
            errorFiberModules.addAll((ArrayList<Msg>) vlanListApiForDeviceListMsg.get("fail"));

            // Stacking data is fetched once here and used both for the stack port set and for the
            // per-unit model lookup.
            final ArrayList<Msg> portStackingData = getPortStackingData(deviceDetails);
            final HashMap<String, HashSet<String>> portStackListByDevice = getPortStackingList(portStackingData);
            final HashMap<String, HashMap<String, List<String>>> portLagListByDevice = getPortLagWithId(deviceDetails);

            // Merged fiber rows; unlike getSwcfgAndPortStats, this merge adds no respCode, so
            // every row it returns is processed.
            portstats = getSwcfgAndFiberPortStats(deviceDetails);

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
                // linkSpeed and linkState come from the merged swcfg data.
                staticssmsg.put("linkSpeed", eachPortStats.get("linkSpeed"));
                staticssmsg.put("linkState", eachPortStats.get("linkState"));
                // Rows that carry no rootPortNum get -1.
                staticssmsg.put("rootPortNum",Objects.requireNonNullElse(eachPortStats.get("rootPortNum"), -1));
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
                    Device d = finalDeviceList.stream().filter(eachDevice -> eachDevice.getSerial().equals(deviceSerial)).findFirst().orElseThrow();

                    // Profiles are looked up for Switch ports with "/" and for Smartswitch ports
                    // with a vlan list, as in the network statistics.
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
                    // A serial absent from the device list leaves the row without switch name,
                    // model, serial and profile fields.
                    LOG.error("handled NoSuchElementException", e);
                }

                staticssmsg.remove("resp");
                StringBuilder portNameUSP = new StringBuilder(eachPortStats.get("portName").toString());
                if (portStackListByDevice.containsKey(deviceSerial)) {
                    // For a stacked device, switchModel becomes the model of the stack unit named
                    // by the first part of the port name; an empty result keeps the device model.
                    String deviceModel = getStackDeviceModel(deviceSerial, portStackingData, eachPortStats.get("portName").toString());
                    if (!deviceModel.isEmpty()) {
                        staticssmsg.put("switchModel", deviceModel);
                    }
                    if (portStackListByDevice.get(deviceSerial).contains(eachPortStats.get("portName"))) {
                        portNameUSP.append("(Stack Mode)");
                        staticssmsg.put("port", portNameUSP.toString());
                    }
                }
                // LAG rows and member ports are relabelled with the same rules as in
                // networkStatistics.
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

                // portusp keeps the raw port name, which fiberModulesRefresh and
                // fiberModulesFilter match against.
                staticssmsg.put("portusp", eachPortStats.get("portName"));
                staticssmsg.put("port", portNameUSP.toString());
                fiberModules.add(staticssmsg);
            });
            
            LOG.debug("NetworkMonitoringImpl:  fiberModules {}" , fiberModules);
            finalFiberModules.addAll(fiberModules);

        } catch (Exception throwable) {
            // The code is set on the Msg, yet the router rows below are still appended.
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("NetworkMonitoringImpl: MultiThreadImpl fiberModules Exception Error", throwable);
        }
        
	    
	// routerFiberModules receives the same list, or null, so it either queries the site's routers
	// or takes the given devices as they are.
	finalFiberModules.addAll(routerFiberModules(siteId,deviceListParam));
	    
        msg.put("fiberModules", finalFiberModules);
        msg.put("errorFiberModules", errorFiberModules);
        return msg;
    }

    /**
     * Returns the model of the stacking unit whose unit number equals the text before the first
     * "/" in the port name, for this serial only. For example, "2/0/3" selects unit 2. Names
     * without "/" and unmatched units give an empty string; if several units match, the last one
     * wins.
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
     * Does the same reduction as getPortStacking, but from stacking data already fetched, so the
     * stacking API is not called a second time.
     */
    private HashMap<String, HashSet<String>> getPortStackingList(ArrayList<Msg> portStackingDataMsgs) {
        HashMap<String, HashSet<String>> portStackingListByDevice = new HashMap<>();
        portStackingDataMsgs.forEach(eachSuccessMsg -> {
            String device = eachSuccessMsg.get("device").toString();
            HashSet<String> devicePortStack = new HashSet<>();
            ((List<HashMap>) eachSuccessMsg.get("stacking")).forEach(stacking -> {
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
     * Turns each device under upgradeInProgressDevices into an error Msg with serial, model and
     * the DEVICE_IN_UPGRADE code, the shape used in every error list here.
     */
    private ArrayList<Msg> upgradeInProgressErrorDevices(HashMap<String, List<Device>> upgradeCheckDevices) {

        ArrayList<Msg> errorDevices = new ArrayList<Msg>();

        for (Device device : upgradeCheckDevices.get("upgradeInProgressDevices")) {
            Msg errorDevice = new Msg();
            errorDevice.put("serial", device.getSerial());
            errorDevice.put("switchModel", device.getSwitchModel());
            // The code is set on the Msg's own resp object, so callers that read
            // getResp().getRespCode() see DEVICE_IN_UPGRADE.
            errorDevice.getResp().setRespCode(ErrorCode.DEVICE_IN_UPGRADE);
            errorDevices.add(errorDevice);
        }

        return errorDevices;

    }    

    /**
     * Returns fiber rows for the requested ports only, using the same merging and labelling as
     * fiberModules, with router rows from routerFiberModulesRefresh appended.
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
            // The first occurrence of a serial creates its port list, and later occurrences append
            // to it.
            for (SwitchPortConfig switchPortConfig : swcfglist) {
                if (!devices.contains(switchPortConfig.getSerail())) {
                    devices.add(switchPortConfig.getSerail());
                }
                if (devicesPorts.containsKey(switchPortConfig.getSerail())) {
                    List<String> ports = devicesPorts.get(switchPortConfig.getSerail());
                    ports.add(switchPortConfig.getPortusp());
                    // continue skips creating a fresh list for a serial that already has one,
                    // which would replace the ports gathered so far.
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

            // Only requested serials that are online switches or smart switches of this site are
            // processed.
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

            // All fiber ports of each requested device are fetched; only the requested ones are
            // kept below.
            portstats = getSwcfgAndFiberPortStats(deviceDetails);
            LOG.info("portstats{}", portstats);

            final List<Device> finalDeviceList = deviceDetails;
            portstats.forEach(eachPortStats -> {

                String deviceSerial = eachPortStats.get("serial").toString();
                // A row is kept only when its raw portName is a requested portusp value for that
                // serial.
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
                        // A serial absent from the device list is logged, and the row keeps only
                        // its module fields.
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
                    // The stack model and the Stack Mode suffix are applied as in fiberModules.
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

                    // portusp keeps the raw name for later refreshes.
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

        // Router fiber rows for the requested ports are appended even when the switch part failed.
        finalFiberModules.addAll(routerFiberModulesRefresh(swcfglist, siteId));

        msg.put("fiberModules", finalFiberModules);
        msg.put("errorFiberModules", errorFiberModules);
        return msg;
    }

    /**
     * Get Fiber port statistics from online devices
     */
    public ArrayList<Msg> getFiberPortStatistics(List<Device> devices) {
        // One callable per device with no type filter; each fetches optics, EEPROM and diagnostics
        // and combines them per port.
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callablePortStatsArrayList = new ArrayList<>();

        for (Device eachOnlineDevice : devices) {
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    // The Msg is keyed by the serial under device, which the flattening below
                    // reads.
                    Msg call = new Msg();
                    call.put("device", eachOnlineDevice.getSerial());
                    try{
                        ArrayList<String> fiberApis = new ArrayList<>(List.of(
                                "/api/v1/fiber_optics",
                                "/api/v1/fiber_optics_eeprom",
                                "/api/v1/fiber_optics_diag"));
                        // The three fiber APIs are called in parallel and kept under their path.
                        Map<String,Msg> allFiberData = fiberApis.parallelStream().collect(
                                Collectors.toMap(eachApi -> eachApi,
                                        eachApi -> {
                                    ProxyRequest proxyRequest = new ProxyRequest("GET", eachOnlineDevice.getSerial());
                                    proxyRequest.setPath(eachApi);
                                    return switchInterface.call(proxyRequest);
                                }));
                        // Each successful API stores its list under optics, eeprom or diag. A
                        // failed API sets its resp on the Msg while the others still store their
                        // data.
                        allFiberData.forEach((key, eachFiberData) -> {
                            if(eachFiberData.getResp().getRespCode() == 0){
                                if (key.equals("/api/v1/fiber_optics")) {
                                    call.put("optics", eachFiberData.get("fiberOptics"));
                                } else if (key.equals("/api/v1/fiber_optics_eeprom")) {
                                    call.put("eeprom", eachFiberData.get("fiber_optics_eeprom"));
                                } else if (key.equals("/api/v1/fiber_optics_diag")) {
                                    call.put("diag", eachFiberData.get("fiber_optics_diag"));
                                }
                            }else {
                                call.setResp(eachFiberData.getResp());
                            }
                        });
                    } catch (Exception e) {
                        // Errors inside one device's callable are logged, and the Msg is returned
                        // with whatever it holds.
                        LOG.error("Call fiber api error", e);
                    }
                    return call;
                }
            };
            callablePortStatsArrayList.add(callable);
        }

        Msg callMultiThread = multiThread.createFutureTask(callablePortStatsArrayList);
        ArrayList<Msg> successMsg = (ArrayList<Msg>) ((HashMap)
                callMultiThread.get("result")).get("successMsg");
        LOG.info("successMsg {}", callMultiThread);
        ArrayList<Msg> returnStats = new ArrayList<>();
        // Each device's optics list becomes one row per port, carrying the device serial.
        successMsg.forEach(eachSucsMsg -> {
            String deviceSerial = eachSucsMsg.get("device").toString();
            // Devices without optics data give no rows, and optics entries whose name contains
            // "Lane" are skipped.
            if (eachSucsMsg.get("optics") != null) {
                ((List<HashMap>) eachSucsMsg.get("optics")).forEach(fiberOpticPorts -> {
                    String opticsPortName = fiberOpticPorts.get("portName").toString();
                    if (!(opticsPortName.contains("Lane"))) {
                        Msg eachFiberPort = new Msg();
                        eachFiberPort.putAll(fiberOpticPorts);
                        eachFiberPort.put("serial", deviceSerial);
                        // The EEPROM and diagnostic entries are matched by the optics port name
                        // before it is normalised, and their fields are merged into the row.
                        HashMap<String, String> eepromInfo = (HashMap<String, String>)
                                ((List<HashMap>) eachSucsMsg.get("eeprom")).stream().filter(
                                eepromPerPort -> ((String)
                                        eepromPerPort.get("portName")).toString().equals(opticsPortName)
                        ).findFirst().orElse(null);
                        if(eepromInfo != null) {
                            eachFiberPort.putAll(eepromInfo);
                        } else {
                            ArrayList<String> errList = new ArrayList<>();
                            errList.add("Failed to fetch eepromInfo from device.");
                            eachFiberPort.put("diagInfo", errList);
                        }
                        HashMap<String, String> diagInfo = (HashMap<String, String>)
                                ((List<HashMap>) eachSucsMsg.get("diag")).stream().filter(
                                diagInfoPerPort -> ((String)
                                        diagInfoPerPort.get("portName")).toString().equals(opticsPortName)
                        ).findFirst().orElse(null);
                        if(diagInfo != null) {
                            eachFiberPort.putAll(diagInfo);
                        } else{
                            ArrayList<String> errList = new ArrayList<>();
                            errList.add("Failed to fetch diagInfo from device.");
                            eachFiberPort.put("diagInfo", errList);
                        }
                        // Names with one "/" get unit 1 prefixed, for example "0/25" becomes
                        // "1/0/25", so they match swcfg names.
                        String portName = eachFiberPort.get("portName").toString();

                        if(!portName.contains("/")) {
                            eachFiberPort.put("portName",
                                    portName);
                        } else if (portName.split("/").length == 2) {
                            eachFiberPort.put("portName",
                                    "1/" + portName);
                        }
                        // resp is removed so the row holds port fields only.
                        eachFiberPort.remove("resp");
                        returnStats.add(eachFiberPort);
                    }
                });
            }
        });

        LOG.debug("getFiberPortStatistics -> Final data->: {}", returnStats);
        return returnStats;
    }

    /**
     * POSTs a clear-log request to every online non-AP device: routers use /api/v2/clearLog and
     * others /api/v1/clearBufferedLog. The response lists serials under successMsg and failMsg,
     * and devices mid-upgrade go into failMsg. On an unexpected error both lists come back empty.
     */
    @Override
    /**
     * Makes connections to the switches and routers of the site to clear their network logs
     */
    public Msg clearNetworkLogs(Long siteId) throws SQLException {
        Msg m = new Msg();
        List<Device> deviceList = new ArrayList<>();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> networkLogs = new ArrayList<>();
        ArrayList<String> failedMsgList = new ArrayList<>();
        try {
            //get the device details with siteId
            deviceList = db1.table("device").whereEq("site_id", siteId).andEq("status", 1)
                    .andEq("failed_login", 0).andNeq("device_type", "AP").selectList("*", Device.class);
            /**
             * Check if any devices are in upgrade in progress state
             */
            HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(deviceList);
            // Devices mid-upgrade are not contacted, and their serials are added to the failure
            // list first.
            deviceList = upgradeCheckDevices.get("onlineDevices");
            for (Device errDevice : upgradeCheckDevices.get("upgradeInProgressDevices")) {
                failedMsgList.add(errDevice.getSerial());
            }
            for (Device d : deviceList) {
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {
                        ProxyRequest proxyRequest = new ProxyRequest("POST", d.getSerial());
                        // The path depends only on whether the type is Router; Switch and
                        // Smartswitch share the v1 endpoint.
                        if (!d.getDeviceType().equals("Router")) {
                            proxyRequest.setPath("/api/v1/clearBufferedLog");
                        } else {
                            proxyRequest.setPath("/api/v2/clearLog");
                        }
                        proxyRequest.setBody("{}");
                        Msg call = switchInterface.call(proxyRequest);
                        call.put("device", d.getSerial());
                        return call;
                    }
                };
                networkLogs.add(callable);
            }
            // Every device in the batch receives its POST in parallel.
            Msg callMultiThread = multiThread.createFutureTask(networkLogs);
            ArrayList<String> successMsglist = new ArrayList<>();
            ArrayList<Msg> successMsg = (ArrayList<Msg>) ((HashMap)
                    callMultiThread.get("result")).get("successMsg");
            ArrayList<Msg> failedMsg = (ArrayList<Msg>) ((HashMap)
                    callMultiThread.get("result")).get("failMsg");
            // Serials are collected from both result lists that createFutureTask fills.
            if (successMsg != null) {
                // Each success result carries the serial under device, added by the callable.
                successMsg.forEach(eachSuccessMsg -> {
                    successMsglist.add(eachSuccessMsg.get("device").toString());
                    LOG.debug("NetworkMonitoringImpl: MultiThreadImpl networkLogs" +
                            "successMsg {}", eachSuccessMsg);
                });
            }
            if (failedMsg != null) {
                failedMsg.forEach(eachFailedMsg -> {
                    failedMsgList.add(eachFailedMsg.get("device").toString());
                    LOG.debug("NetworkMonitoringImpl: MultiThreadImpl " +
                            "networkLogs" + "failedMsg {}", eachFailedMsg);
                });
            }
            // Both lists are put even when empty, so callers always find the two keys.
            m.put("failMsg", failedMsgList);
            m.put("successMsg", successMsglist);
        } catch (Exception e) {
            LOG.error("Exception for the clearNetworkLogs", e);
            m.put("failMsg", new ArrayList<>());
            m.put("successMsg", new ArrayList<>());
        }
        return m;
    }

    /**
     * Downloads the network logs of the device with the given serial
     */
    @Override
    public Msg downloadNetworkLogs(String serial) throws SQLException {
        // Downloads a device's log directly over HTTPS on port 4443, bypassing switchInterface.
        // Routers authenticate with a session cookie and a Security header, other devices with a
        // session header. The text goes through StreamUtil.filterCode, and embedded Content-Length
        // markers are removed. A failure only logs and returns an empty Msg.
        Msg m = new Msg();
        String message = "";
        Device deviceData = null;
        try {
            URL url = null;
            LOG.info("param {}", serial);
            // An unknown serial returns null, the dereference below throws, and the catch leaves
            // the Msg empty.
            deviceData = db1.table("device").whereEq("serial",
                    serial).selectItem("*", Device.class);
            // Session token and id are left out of the log
            LOG.info("device details downloadlog {} {}", deviceData == null ? null : deviceData.getDeviceType(),
                    deviceData == null ? null : deviceData.getIpAddress());

            //switch going for download
            if (!deviceData.getDeviceType().equals("Router")) {
                // Switches and smart switches use v1 downloadLog, and routers use v2 getDeviceLog.
                url = new URL("https://" + deviceData.getIpAddress() + ":4443/api/v1/downloadLog");
            } else {
                url = new URL("https://" + deviceData.getIpAddress() + ":4443/api/v2/getDeviceLog");
            }
            LOG.info("Url downloadlog{}", url);

            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            //Open Download Logs Connection
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (deviceData.getDeviceType().equals("Router")) {
                conn.setRequestProperty("Cookie", "lhttpdsid=" + deviceData.getSessionID());
                conn.setRequestProperty("Security", deviceData.getToken());
            } else {
                conn.setRequestProperty("session", deviceData.getToken());
            }
            // Connecting may take 1 second and each read 30 seconds before a timeout exception
            // ends in the catch.
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(30000);
            conn.connect();
            InputStream inputStream = conn.getInputStream();

            //Read log contents
            byte[] data = new byte[20480];
            StringBuilder sb = new StringBuilder();
            int length = 0;
            // The body is read in 20480-byte chunks, each decoded as UTF-8 and appended.
            while ((length = inputStream.read(data)) != -1) {

                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            if (message != null) {
                LOG.info("before replace {}", message);
                // Every "Content-Length:" marker followed by digits is removed from the text, for
                // example "Content-Length:1234".
                m.put("downloadLog", message.replaceAll("Content-Length:([0-9]+)", ""));
            } else {
                m.put("downloadLog", "");
            }

            // The stream is closed only on the success path; on an exception the catch logs and
            // returns.
            inputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            LOG.error("Exception for the downloadNetworkLogs", e);
        }
        return m;
    }

    /**
     * Filters fiber-module rows by switch type, interface nature, link state, interface type and
     * link type; router rows from routerFiberFilter are appended. With a null filter the Msg is
     * returned as it is, with isFiltered false. SQL and other errors are rethrown as a bare
     * Exception.
     */
    @Override
    public Msg fiberModulesFilter(Long siteId, FilterData filterData) throws Exception {
        LOG.info("fiberModulesFilter : {}", filterData);
        Msg msg = new Msg();
        // isFiltered becomes true only after filtering succeeds, so the caller can tell a filtered
        // result from an untouched one.
        msg.put("isFiltered", false);
        if(filterData != null){
            List<String> switchModelList = filterData.getSwitchType();
            // Interface nature, interface type and link type are upper-cased, so their matching
            // ignores case. Link state is compared as given.
            List<String> interfaceNatureList = filterData.getInterfaceNature().stream().map(String::toUpperCase).collect(Collectors.toList());
            List<String> linkStateList = filterData.getLinkState();
            List<String> interfaceTypeList = filterData.getInterfaceType().stream().map(String::toUpperCase).collect(Collectors.toList());
            List<String> linkTypeList = filterData.getLinkType().stream().map(String::toUpperCase).collect(Collectors.toList());

            Set<String> supportedDeviceTypes = Set.of("Smartswitch", "Switch");
            try {
                ArrayList<HashMap> returnData = new ArrayList<>();
                List<Device> deviceList = db1.table("device").whereEq("site_Id", siteId)
                        .andEq("status", 1).andEq("failed_login", 0)
                        .andIn("device_type", supportedDeviceTypes).selectList("*", Device.class);
                if(!deviceList.isEmpty()){
                    List<Device> filteredDeviceList = new ArrayList<>();

                    // Collect only switches which satisfies given switch type from the deviceList
                    if(switchModelList.isEmpty()){
                        // No type filter takes every online switch and smart switch of the site.
                        filteredDeviceList.addAll(deviceList);
                    }else if(!(switchModelList.contains("ALL"))) {
                        for (Device d : deviceList){
                            // Switch models match on their first 5 characters; Smartswitch models
                            // match any entry that is a case-insensitive prefix.
                            if(d.getDeviceType().equalsIgnoreCase("Switch") && switchModelList.contains(d.getSwitchModel().substring(0,5))){
                                filteredDeviceList.add(d);
                            }else if(d.getDeviceType().equalsIgnoreCase("smartswitch") &&
                                    filterData.getSwitchType().stream().anyMatch(switchTypePayload -> d.getSwitchModel().toUpperCase().startsWith(switchTypePayload.toUpperCase()))) {
                                filteredDeviceList.add(d);
                            }
                        }
                    } else{
                        filteredDeviceList.addAll(deviceList);
                    }
                    // fiberModules builds the full rows for the chosen devices, and the loop below
                    // only keeps or drops them.
                    msg = fiberModules(siteId, filteredDeviceList);
                    HashMap<String, HashSet<String>> portStackListByDevice = getPortStacking(filteredDeviceList);
                    // The LAG member set and the stack port set decide the interface type; the
                    // parent port lists decide the link type.
                    HashMap<String, HashSet<String>> portLagListByDevice = getPortLagWithoutId(filteredDeviceList);
                    HashMap<String,HashMap<String, ArrayList<String>>> deviceParentPortList = neighborService.getDeviceParentPortList(siteId);
                    LOG.debug("fiberModulesFilter - deviceParentPortList : {}", deviceParentPortList);
                    ((ArrayList<HashMap>) msg.get("fiberModules")).forEach(eachFiberModule -> {
                        // Each row's serial finds its Device, whose type decides how the interface
                        // nature is derived.
                        String deviceSerial = eachFiberModule.get("serial").toString();
                        /**
                         * Interface nature filter
                         */
                        String interfaceNature = "";
                        try{
                            Device device = deviceList.stream()
                                    .filter(eachDevice -> eachDevice.getSerial().equals(deviceSerial)).findFirst().orElseThrow();
                            /**
                             * check if device is Switch or Smartswitch? Also find Speed
                             */
                            if(device.getDeviceType().equalsIgnoreCase("switch")){
                                // For a Switch, possibleSpeedDetected has spaces and G removed and
                                // is sorted into ranges: 0 to 6 SFP, 7 to 10 SFP+, 11 to 32 SFP28,
                                // 33 to 56 QSFP+, 57 to 112 QSFP28, otherwise UNKNOWN TYPE. For
                                // example, "25G" gives SFP28; "1.25G" fails to parse and becomes
                                // UNKNOWN TYPE.
                                if(eachFiberModule.containsKey("possibleSpeedDetected") && !eachFiberModule.get("possibleSpeedDetected").toString().equals("Unknown")){
                                    Integer fibreSpeedLimit = Integer.valueOf(eachFiberModule.get("possibleSpeedDetected").toString().replaceAll("[\\sG]",""));
                                    if(fibreSpeedLimit >=0 && fibreSpeedLimit <= 6){
                                        interfaceNature = "SFP";
                                    }else if(fibreSpeedLimit > 6 && fibreSpeedLimit <= 10){
                                        interfaceNature = "SFP+";
                                    }else if(fibreSpeedLimit > 10 && fibreSpeedLimit <= 32){
                                        interfaceNature = "SFP28";
                                    }else if(fibreSpeedLimit > 32 && fibreSpeedLimit <= 56){
                                        interfaceNature = "QSFP+";
                                    }else if(fibreSpeedLimit > 56 && fibreSpeedLimit <= 112){
                                        interfaceNature = "QSFP28";
                                    }else interfaceNature = "UNKNOWN TYPE";
                                }
                            }else if(device.getDeviceType().equalsIgnoreCase("smartswitch")){
                                // A Smartswitch's nature comes from two fixed model prefixes; any
                                // other model is UNKNOWN TYPE.
                                if(device.getSwitchModel().toUpperCase().startsWith("GS424")){
                                    interfaceNature = "SFP";
                                }else if(device.getSwitchModel().toUpperCase().startsWith("MS424")){
                                    interfaceNature = "SFP+";
                                }else interfaceNature = "UNKNOWN TYPE";
                            }
                        }catch (NumberFormatException np){
                            // A speed that is not a whole number, and a device absent from the
                            // list, both give UNKNOWN TYPE, which passes only an empty or ALL
                            // nature filter.
                            LOG.error("handled possibleSpeedDetected data at {}", eachFiberModule);
                            interfaceNature = "UNKNOWN TYPE";
                        }catch (NoSuchElementException noSuchElementException){
                            LOG.error("handled missing device:{} in deviceList {}", deviceSerial);
                            interfaceNature = "UNKNOWN TYPE";
                        }
                        // Each filter passes when it is empty, contains ALL, or contains the row's
                        // value; nature, then link state, then interface type.
                        if(interfaceNatureList.isEmpty() || interfaceNatureList.contains(interfaceNature) || interfaceNatureList.contains("ALL")) {

                            if(linkStateList.isEmpty() || linkStateList.contains(eachFiberModule.get("linkState").toString()) || linkStateList.contains("ALL")){

                                // With no interface-type restriction, only the link type decides.
                                if(interfaceTypeList.isEmpty() || interfaceTypeList.contains("ALL")){
                                    checkLinkTypeAndAppend(linkTypeList, deviceParentPortList, deviceSerial, eachFiberModule, returnData);
                                }else {
                                    // PHYSICAL alone keeps ports in neither the LAG set nor the
                                    // stack set, and requires both maps to have an entry for the
                                    // serial. LAG and STACK each keep only their own members, and
                                    // LAG wins when both are given.
                                    if (interfaceTypeList.contains("PHYSICAL") && !interfaceTypeList.contains("LAG") && !interfaceTypeList.contains("STACK")) {
                                        if (portLagListByDevice.containsKey(deviceSerial) && !portLagListByDevice.get(deviceSerial).contains(eachFiberModule.get("portusp").toString())) {
                                            if (portStackListByDevice.containsKey(deviceSerial)) {
                                                if (!portStackListByDevice.get(deviceSerial).contains(eachFiberModule.get("portusp").toString())) {
                                                    checkLinkTypeAndAppend(linkTypeList, deviceParentPortList, deviceSerial, eachFiberModule, returnData);
                                                }
                                            }
                                        }
                                    } else if (interfaceTypeList.contains("LAG")) {
                                        if (portLagListByDevice.containsKey(deviceSerial)) {
                                            if (portLagListByDevice.get(deviceSerial).contains(eachFiberModule.get("portusp").toString())) {
                                                checkLinkTypeAndAppend(linkTypeList, deviceParentPortList, deviceSerial, eachFiberModule, returnData);
                                            }
                                        }
                                    } else if (interfaceTypeList.contains("STACK")) {
                                        if (portStackListByDevice.containsKey(deviceSerial)) {
                                            if (portStackListByDevice.get(deviceSerial).contains(eachFiberModule.get("portusp").toString())) {
                                                checkLinkTypeAndAppend(linkTypeList, deviceParentPortList, deviceSerial, eachFiberModule, returnData);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    });
                }
                // Router rows are appended even when no switch matched.
                returnData.addAll(routerFiberFilter(siteId, filterData));
                msg.put("fiberModules", returnData);
                msg.put("isFiltered", true);
            }catch (SQLException e) {
                LOG.info("fibreModulesFilter : ", e);
                // SQL errors and all other errors are both logged and rethrown as a bare
                // Exception.
                throw new Exception();
            }catch (Exception e){
                LOG.info("fibreModulesFilter : ", e);
                throw new Exception();
            }
        }
        return msg;
    }

    /**
     * @param linkTypeList - List of link type filters.
     * @param deviceParentPortList - deviceParentPortList for the given siteId.
     * @param deviceSerial - deviceSerial of the given eachFiberModule
     * @param eachFiberModule - current fiber module.
     * @param returnData - Final ArrayList which contains array of filtered objects.
     */
    private void checkLinkTypeAndAppend(List<String> linkTypeList,
                                        HashMap<String, HashMap<String, ArrayList<String>>> deviceParentPortList,
                                        String deviceSerial, HashMap eachFiberModule, ArrayList<HashMap> returnData) {
        // No link type adds the row. DOWNLINK takes precedence over UPLINK when both are given,
        // and other values add nothing. The match uses the row's display port field, which may
        // carry Stack Mode or LAG suffixes.
        if(linkTypeList.isEmpty()){
            returnData.add(eachFiberModule);
        }else if(linkTypeList.contains("DOWNLINK")){
            // A device absent from the parent port map gives no rows under either link type.
            if(deviceParentPortList.containsKey(deviceSerial) &&
                    deviceParentPortList.get(deviceSerial).get("downlink").contains(eachFiberModule.get("port").toString())) {
                returnData.add(eachFiberModule);
            }
        }else if (linkTypeList.contains("UPLINK")) {
            if(deviceParentPortList.containsKey(deviceSerial) &&
                    deviceParentPortList.get(deviceSerial).get("uplink").contains(eachFiberModule.get("port").toString())) {
                returnData.add(eachFiberModule);
            }
        }
    }

    /**
     * Fetches the switch configuration and fiber port statistics for the provided list of devices.
     *
     * @param deviceList List of devices to fetch listItem for.
     * @return The combined list of switch configuration and fiber port statistics.
     * @throws Exception If an error occurs during the listItem processing.
     */
    public ArrayList<HashMap> getSwcfgAndFiberPortStats(List<Device> deviceList) throws Exception {
        // Fiber statistics and swcfg config are fetched first; each fetch runs its devices in
        // parallel.
        ArrayList<Msg> fiberPortStats = getFiberPortStatistics(deviceList);
        HashMap<String, ArrayList<HashMap>> swcfgByDevice = getSwitchPortConfigByDevice(deviceList);
        ArrayList<Msg> lagports = new ArrayList<>();
        ArrayList<HashMap> swcfgAndFiberPortStatsList = new ArrayList<>();
        try {
            // Unlike getSwcfgAndPortStats, no respCode is set here, because fiber rows are not
            // separated by that mark later.
            fiberPortStats.forEach(eachFiberPortStats -> {

                String device = eachFiberPortStats.get("serial").toString();
                Optional<Device> optionalDeviceBySerial = deviceList.stream().filter(eachDevice -> Objects.equals(eachDevice.getSerial(), device)).findFirst();
                if (optionalDeviceBySerial.isPresent()) {
                    // Smartswitch rows match swcfg by portNum equal to the port field. A row with
                    // no match is kept with fiber fields only.
                    if(optionalDeviceBySerial.get().getDeviceType().equalsIgnoreCase("Smartswitch")) {
                        if (swcfgByDevice.containsKey(device)) {
                            ArrayList<HashMap> swcfgPerDevice = swcfgByDevice.get(device);
                            Optional<HashMap> optionalSwcfgFromPortStatsMap = swcfgPerDevice.stream().filter(eachSwcfgPortPerDevice -> Objects.equals(eachSwcfgPortPerDevice.get("portNum").toString(), eachFiberPortStats.get("port").toString())).findFirst();

                            HashMap<String, Object> swcfgAndPortStats = new HashMap<>();
                            // Fiber fields are copied first and swcfg second, so swcfg wins on
                            // shared keys.
                            swcfgAndPortStats.putAll(eachFiberPortStats);

                            if (optionalSwcfgFromPortStatsMap.isPresent()) {
                                swcfgAndPortStats.putAll(optionalSwcfgFromPortStatsMap.get());
                            } else {
                                LOG.error("fiberOptics portId {} missing in swcfg port resp for device {}", eachFiberPortStats.get("port").toString(), device);
                            }

                            swcfgAndFiberPortStatsList.add(swcfgAndPortStats);
                        }
                    } else if(optionalDeviceBySerial.get().getDeviceType().equalsIgnoreCase("switch")) {

                        // Switch ports without "/" are collected as LAG rows and appended after
                        // the merged rows.
                        if(!eachFiberPortStats.get("portName").toString().contains("/")){
                            lagports.add(eachFiberPortStats);
                        }

                    // Switch rows match swcfg by exact portName, with fiber fields copied last so
                    // they win; a port with no match is dropped.
                    HashMap swcfgAndPortStats = new HashMap<>();
                    if(swcfgByDevice.containsKey(device)){
                        for(HashMap eachSwcfg : swcfgByDevice.get(device)){
                            if(eachSwcfg.containsKey("portName")&& eachFiberPortStats.containsKey("portName")){
                                if(eachSwcfg.get("portName").toString().equals(eachFiberPortStats.get("portName").toString())) {
                                    swcfgAndPortStats.putAll(eachSwcfg);
                                    swcfgAndPortStats.putAll(eachFiberPortStats);
                                    swcfgAndFiberPortStatsList.add(swcfgAndPortStats);
                                    break;
                                }
                            }
                        }
                    }
                    }
                }
            });
            if (!lagports.isEmpty()) {
                swcfgAndFiberPortStatsList.addAll(lagports);
            }
            return swcfgAndFiberPortStatsList;
        } catch (Exception e) {
            LOG.info("getSwcfgAndFiberPortStats : ", e);
            // Errors are logged and rethrown as a bare Exception, so the caller gets no message or
            // cause.
            throw new Exception();
        }

    }


    /**
     * Fetches network details for a given device.
     *
     * @param d The device to fetch network details for.
     * @return The network details in the form of a Msg object.
     */

    public Msg networkdetails(Device d) {
        // Reads the newest buffered log entry of a switch or smart switch over HTTPS and parses
        // its date, time and event. A failure only logs, and resp is always removed before return.
        Msg deviceMsg = new Msg();
        String message = "";

        try {
            // Constructing the API URL using the device's IP address
            URL url = new URL("https://" + d.getIpAddress() + ":" + 4443 + "/api/v1/bufferedLog?numOfEntries=1");
            // Opening a connection to the API
            URLConnection rulConnection = url.openConnection();
            // numOfEntries=1 asks the device for only its latest entry.
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            // Setting the request method to GET
            conn.setRequestMethod("GET");
            // Allowing input and output to and from the connection
            conn.setDoInput(true);
            conn.setDoOutput(true);
            // Disabling caching
            conn.setUseCaches(false);
            // Setting request properties such as content type, session token, and timeouts
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            // Switches authenticate with a session header holding the stored token.
            conn.setRequestProperty("session", d.getToken());
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(30000);
            // Connecting to the API
            conn.connect();

            // Reading data from the API
            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[20480];
            StringBuilder sb = new StringBuilder();
            int length = 0;
            // Parsing the API response
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            // An empty or null body produces a row with only the switch name and serial.
            message = StreamUtil.filterCode(sb.toString());
            if (message != null && !message.isEmpty()) {
                // Further processing for switches
                if (d.getDeviceType().equals("Switch")) {
                    // Extracting the timestamp from the message
                    int firstClosingBracketIndex = message.indexOf(">");
                    // When ">" is followed directly by text, it is replaced by a space so the
                    // priority tag splits off as its own token. For example, "<13>Jan  5 10:01:02
                    // ..." becomes "<13 Jan  5 10:01:02 ...".
                    boolean spaceCharCheck=false;
                    if (firstClosingBracketIndex != -1 && firstClosingBracketIndex + 1 < message.length()) {
                        char charAfterGreaterThan = message.charAt(firstClosingBracketIndex + 1);

                        // Check if the character is not a space
                        spaceCharCheck = charAfterGreaterThan != ' ';
                        if (spaceCharCheck) {
                            // Replace the first occurrence of ">" with a space
                            message = message.replaceFirst(">", " ");
                        }

                    }
                    // Splitting on single spaces leaves empty tokens where spaces are doubled, and
                    // the filter below removes them so the fields line up.
                    String[] splitingMessage = message.split(" ");
                    // The event is the text after the first "%%", with its last two characters cut
                    // off.
                    String[] entmessage = message.split("%%");
                    splitingMessage= Arrays.stream(splitingMessage)
                            .filter(str -> !str.replaceAll(" ", "").isEmpty())
                            .toArray(String[]::new);
                    LOG.info("NetworkMonitoringImpl  networkdetails message {} res:{},{}", d.getIpAddress(), message,entmessage);

                    deviceMsg.put("switchName", d.getSystemName());
                    String day = "";
                    String month = "";
                    String time = "";
                    // With a leading tag token, the fields are month, then day if numeric, then
                    // time. For example, ["<13", "Jan", "5", "10:01:02"] gives month Jan, day 5
                    // and time 10:01:02; a non-numeric third token is taken as the time with no
                    // day.
                    if(splitingMessage[0].contains("<")){
                        day = "";
                        month = splitingMessage[1];
                        time = "";
                        if (StringUtils.isNumber(splitingMessage[2])){
                            day = splitingMessage[2];
                            time = splitingMessage[3];

                        }else {
                            day = "";
                            time = splitingMessage[2];

                        }
                    }else {
                        // Without a tag token, the first token drops its first two characters to
                        // give the month, and the time drops its last character.
                        month = splitingMessage[0].substring(2);
                        if (StringUtils.isNumber(splitingMessage[1])) {
                            day = splitingMessage[1];
                            time = splitingMessage[2].substring(0, splitingMessage[2].length() - 1);
                        } else {
                            day = "";
                            time = splitingMessage[2].substring(0, splitingMessage[2].length() - 1);

                        }

                    }

                    // For example, day 5, month Jan and time 10:01:02 produce "5 Jan 10:01:02";
                    // with no day the value starts with a space.
                    deviceMsg.put("dateTime", day + " " + month + " " + time);
                    deviceMsg.put("event", entmessage[1].substring(0,entmessage[1].length()-2));
                    deviceMsg.put("status", true);
                    deviceMsg.put("serial", d.getSerial());

                    // Further processing for Smart Switches
                } else if (d.getDeviceType().equals("Smartswitch")) {
                    // Extracting the timestamp from the message
                    String[] splitingMessage = message.split(" ");
                    // Smart switch entries split the event on a single "%" instead of "%%".
                    String[] entmessage = message.split("%");
                    LOG.info("NetworkMonitoringImpl  networkdetails message {} res:{},{}", d.getIpAddress(), message,entmessage);
                    // The second token is read as an ISO timestamp with an offset, after a
                    // trailing colon is removed.
                    String dateString=splitingMessage[1];
                    if (dateString.endsWith(":")) {
                        // Removes the last character if it's a colon
                         dateString = dateString.substring(0, dateString.length() - 1);
                    }
                    // Parsing the date string into an OffsetDateTime
                    OffsetDateTime offsetDateTime = OffsetDateTime.parse(dateString);
                    // Converting OffsetDateTime to ZonedDateTime
                    ZonedDateTime zonedDateTime = offsetDateTime.atZoneSameInstant(ZoneId.of("UTC"));
                    // Defining the desired format
                    DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd MMM HH:mm:ss", Locale.ENGLISH);
                    // Formatting the date into the desired format
                    String formattedDate = zonedDateTime.format(formatter);

                    // The time is shifted to UTC and shown as dd MMM HH:mm:ss, so an entry stamped
                    // at offset +02:00 is shown two hours earlier.
                    deviceMsg.put("dateTime", formattedDate);
                    deviceMsg.put("event", entmessage[1].substring(0,entmessage[1].length()-2));
                    deviceMsg.put("status", true);
                    deviceMsg.put("serial", d.getSerial());
                    deviceMsg.put("switchName", d.getSystemName());
                }
            } else {
                // No processing if the received message is empty
                deviceMsg.put("switchName", d.getSystemName());
                deviceMsg.put("serial", d.getSerial());
            }
            // Rows are returned for switches and smart switches; any other type with a non-empty
            // log gets no fields apart from what the catch leaves.
            LOG.info("NetworkMonitoringImpl  networkdetails ip address {},message {}", d.getIpAddress(), message);
            // Closing the input stream and disconnecting the connection
            inputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            LOG.error("networkdetails Exception Error", e);
        }
        // resp is removed so that networkLogs, which keeps only non-empty rows, skips devices
        // whose call failed before any field was set.
        deviceMsg.remove("resp");
        return deviceMsg;
    }

    
     /**
     * Retrieves and processes network logs for the specified device.
     * Sends a GET request to the device's API endpoint to fetch the device log and extracts relevant information such as timestamp, event, and status.
     *
     * @param d The device for which network logs are retrieved.
     * @return Msg Object containing the processed network log information.
     */
    
    public Msg routerNetworkdetails(Device d) {
        // Reads a router's log over HTTPS with its session cookie and Security token and parses
        // the last entry. A failure only logs, and resp is removed before return.
        Msg deviceMsg = new Msg();
        String message = "";

        try {
            URL url = new URL("https://" + d.getIpAddress() + ":" + 4443 + "/api/v2/getDeviceLog");
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Cookie", "lhttpdsid=" + d.getSessionID());
            conn.setRequestProperty("Security", d.getToken());
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(30000);
            conn.connect();

            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[20480];
            StringBuilder sb = new StringBuilder();
            int length = 0;
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());

            if (message != null && !message.isEmpty()) {
                String day = "";
                String month = "";
                String time = "";
                String event = "";
                // Only the last line is parsed. If it is too short, the line before it is used
                // instead.
                String[] lines = message.split("\n");
                
                if (lines.length >= 1) {
                    String lastLine = lines[lines.length - 1].trim();
                    // The line is split into at most four fields: month, day, time and the rest.
                    String[] splitingMessageData = lastLine.split(" ", 4);
                    String[] temp = splitingMessageData;
                    
                    // A blank second field comes from a double space before a one-digit day. The
                    // fields are shifted so day and time line up: "Mar  5 10:01:02 msg" splits as
                    // [Mar, "", 5, "10:01:02 msg"] and becomes [Mar, 5, 10:01:02, msg].
                    if (temp != null && temp.length > 3 && temp[1].trim().isEmpty()) {
                        String[] timeAndEvent = temp[3].split(" ", 2);
                        
                        splitingMessageData[1] = temp[2];
                        splitingMessageData[2] = timeAndEvent[0];
                        splitingMessageData[3] = timeAndEvent[1];
                    }
                    if (splitingMessageData.length > 3) {
                        month = splitingMessageData[0];

                        // A numeric second field is the day and the third the time; otherwise the
                        // second field is the time and the day stays empty.
                        if (StringUtils.isNumber(splitingMessageData[1])) {
                            day = splitingMessageData[1];
                            time = splitingMessageData[2];
                        } else {
                            time = splitingMessageData[1];
                        }

                        // Text after the first "%%" is the event when present; otherwise the
                        // fourth field is.
                        if (lastLine.contains("%%")) {
                            String[] splitingMessageList = lastLine.split("%%");
                            event = splitingMessageList[1];
                        } else {
                            event = splitingMessageData[3];
                        }
                        
                    } else if (lines.length >= 2) {
                        // When the last line has fewer than four fields, the line before it is
                        // parsed in the same way.
                        String lastBeforeLine = lines[lines.length - 2].trim();
                        String[] beforeLineData = lastBeforeLine.split(" ", 4);
                        
                        // If that line is short too, a row of "-" placeholders is returned at
                        // once, before the stream is closed.
                        if(beforeLineData.length <=3) {
                
                            deviceMsg.put("dateTime", "-");
                            deviceMsg.put("event", "-");
                            deviceMsg.put("status", true);
                            deviceMsg.put("serial", d.getSerial());
                            deviceMsg.put("switchName", d.getSystemName());
                            deviceMsg.remove("resp");
                            return deviceMsg;
                        }
                        month = beforeLineData[0];
                        if (org.h2.util.StringUtils.isNumber(beforeLineData[1])) {
                            day = beforeLineData[1];
                            time = beforeLineData[2];
                        } else {
                            time = beforeLineData[1];
                        }

                        if (lastLine.contains("%%")) {
                            String[] splitingMessageList = lastBeforeLine.split("%%");
                            event = splitingMessageList[1];
                        } else {
                            event = beforeLineData[3];
                        }
                        
                    }
                }
                
                // For example, day 5, month Mar and time 10:01:02 give "5 Mar 10:01:02".
                deviceMsg.put("dateTime", day + " " + month + " " + time);
                deviceMsg.put("event", event);
                deviceMsg.put("status", true);
                deviceMsg.put("serial", d.getSerial());
                deviceMsg.put("switchName", d.getSystemName());
            } else {
                deviceMsg.put("switchName", d.getSystemName());
                deviceMsg.put("serial", d.getSerial());
            }
            
            inputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            LOG.error("networkdetails Exception Error", e);
        }
        deviceMsg.remove("resp");
        return deviceMsg;
    }



    /**
     * Retrieves network logs for devices associated with the specified siteId.
     *
     * @param siteId The site ID for which network logs are retrieved.
     * @return Msg object containing network log details.
     * @throws ParamException If a parameter-related exception occurs.
     */
    @Override
    public Msg networkLogs(Long siteId) throws ParamException {
        // Collects the newest log entry of each online non-AP device in parallel; devices
        // mid-upgrade are reported in errorNetworkLogs.
        Msg msg = new Msg();
        List<Device> deviceDetails = null;
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> networkLogsList = new ArrayList<>();
        ArrayList<Msg> finalnetworkLogs = new ArrayList<>();
        ArrayList<Msg> errorNetworkLogs = new ArrayList<>();
        try {
            // Fetch device details from the database for the specified siteId, excluding devices with a deviceType of "AP".
            deviceDetails = db1.table("device")
                    .whereEq("site_id", siteId)
                    .andEq("status", 1)
                    .andEq("failed_login", 0)
                    .andNeq("device_type", "AP").selectList("*", Device.class);
            HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(deviceDetails);
            deviceDetails = upgradeCheckDevices.get("onlineDevices");
            errorNetworkLogs.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));
            // Each callable picks the parser by type: networkdetails for switches and smart
            // switches, routerNetworkdetails for routers.
            for (Device e : deviceDetails) {
                // Create a callable for each device to fetch network details asynchronously.
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {
                        Msg deviceMsg = new Msg();
                        // If the device is not of type 'Router', fetch its network details.
                        if (!e.getDeviceType().equals("Router")) {
                            deviceMsg = networkdetails(e);
                        } else if (e.getDeviceType().equals("Router")){
                            deviceMsg = routerNetworkdetails(e);
                        }
                        return deviceMsg;
                    }
                };

                networkLogsList.add(callable);
            }
            LOG.debug("NetworkMonitoringImpl: MultiThreadImpl networkLogsList {}", networkLogsList);
            // Execute tasks concurrently and collect results.
            Msg msgMultiThread = multiThread.createFutureTask(networkLogsList);
            // Only successful task results are read; failed tasks add nothing to either list.
            ArrayList<Msg> networkLogsMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("successMsg");
            networkLogsMsgArrayList.forEach(successMsg -> {
                // Empty rows, from devices whose log read failed before any field was set, are
                // left out.
                if (!successMsg.isEmpty())
                    finalnetworkLogs.add(successMsg);

                LOG.debug("NetworkMonitoringImpl: MultiThreadImpl networkLogssuccessMsg {}", successMsg);
            });
        } catch (Exception throwable) {
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("NetworkMonitoringImpl: MultiThreadImpl networkLogs Exception Error", throwable);
        }
        msg.put("networkLogsDetails", finalnetworkLogs);
        msg.put("errorNetworkLogs", errorNetworkLogs);

        // Return the final msg containing network log details.
        return msg;
    }

    

    /**
     * Fetches and categorizes the port types (Fiber or Copper) for a given device model name, unit number, and device serial number.
     *
     * @param deviceModelName The model name of the device.
     * @param unitnum The unit number of the device.
     * @param deviceSerialNumber The serial number of the device.
     * @return HashMap containing lists of Fiber and Copper ports.
     */
    @Override
    public HashMap<String, ArrayList<String>> getPortType(String deviceModelName, String unitnum, String deviceSerialNumber) {
        // Lists the fiber and copper port names of a switch unit. The first guess comes from the
        // port counts and letters in the model name. The device's fiber_optics data then moves
        // each module port to Copper when its compliance contains "-T", and to Fiber otherwise.
        ArrayList<HashMap<String, String>> fiberOpticsList = new ArrayList<>();
        try {
            // API call to fetch fiber optics details.
            ProxyRequest proxyRequest = new ProxyRequest("GET", deviceSerialNumber);
            proxyRequest.setPath("/api/v1/fiber_optics");
            Msg call = switchInterface.call(proxyRequest);
            // If the optics call throws, the list stays empty; if it returns no fiberOptics key,
            // the list becomes null and the null check below skips it.
            fiberOpticsList = (ArrayList<HashMap<String, String>>) call.get("fiberOptics");
        } catch (Exception e) {
            LOG.error("getPortType fiberoptics ", e);
        }
        deviceModelName = deviceModelName.toUpperCase();
        String deviceNamePortDataString = deviceModelName;

        // Taking the port data part of the model name (after the first hyphen, plus the next part if it names port types).
        String[] deviceNameArrByHifen = deviceModelName.split("-");
        // A name with two parts uses the second. With three or more parts, the second is used, and
        // the third is appended when it holds V, F, C, G, M or X.
        if(deviceModelName.contains("-")) {
            if(deviceNameArrByHifen.length==2) {
                deviceNamePortDataString = deviceNameArrByHifen[1];
            } else if(deviceNameArrByHifen.length>=3) {
                deviceNamePortDataString = deviceNameArrByHifen[1];
                if (deviceNameArrByHifen[2].contains("V") || deviceNameArrByHifen[2].contains("F") || deviceNameArrByHifen[2].contains("C") || deviceNameArrByHifen[2].contains("G") || deviceNameArrByHifen[2].contains("M") || deviceNameArrByHifen[2].contains("X")) {
                    deviceNamePortDataString += deviceNameArrByHifen[2];
                }
            }
        }

        HashMap<String, ArrayList<String>> returnData = new HashMap<>();

        ArrayList<String> segmentedData = new ArrayList<>();
        // The port part is split into runs of digits and runs of letters. For example, "24G4F"
        // gives [24, G, 4, F], which yields 24 copper ports 1/0/1 to 1/0/24 and 4 fiber ports
        // 1/0/25 to 1/0/28 for unit 1.
        Pattern pattern = Pattern.compile("[0-9]+|[A-Z]+");
        Matcher matcher = pattern.matcher(deviceNamePortDataString);

        // Extracting numbers and alphabets from the device name.
        while (matcher.find()) {
            segmentedData.add(matcher.group());
        }

        ArrayList<String> copperList = new ArrayList<>();
        ArrayList<String> fiberList = new ArrayList<>();

        // Determining port types based on the device model.
        if (segmentedData.size() == 2) {

            // Only 2, 4 or 6 segments are understood; any other count leaves both lists to the
            // optics data alone.
            portsTypeByRule(Integer.valueOf(segmentedData.get(0)), segmentedData.get(1), copperList, fiberList, unitnum);
        } else if (segmentedData.size() == 4) {

            portsTypeByRule(Integer.valueOf(segmentedData.get(0)), segmentedData.get(1), copperList, fiberList, unitnum);
            portsTypeByRule(Integer.valueOf(segmentedData.get(2)), segmentedData.get(3), copperList, fiberList, unitnum);
        } else if (segmentedData.size() == 6) {
            portsTypeByRule(Integer.valueOf(segmentedData.get(0)), segmentedData.get(1), copperList, fiberList, unitnum);
            portsTypeByRule(Integer.valueOf(segmentedData.get(2)), segmentedData.get(3), copperList, fiberList, unitnum);
            portsTypeByRule(Integer.valueOf(segmentedData.get(4)), segmentedData.get(5), copperList, fiberList, unitnum);
        }

        // Updating port types based on compliance details.
        if (fiberOpticsList != null) {
            // Each optics entry overrides the model-name guess for its port.
            fiberOpticsList.forEach(fiberOptics -> {
                String portName = fiberOptics.get("portName").toString();
                // Names with one "/" get unit 1 prefixed before comparison, so they match the
                // unit/0/n form built above.
                if(portName.contains("/")) {
                    if (portName.split("/").length == 2) {
                        portName = "1/" + portName;
                    }
                }

                // A compliance containing "-T", as in 10GBASE-T, moves the port to Copper; any
                // other compliance moves it to Fiber. Each port appears in only one list.
                if (fiberOptics.get("compliance").toUpperCase().contains("-T")) {
                    fiberList.remove(portName);
                    if (!copperList.contains(portName)) {
                        copperList.add(portName);
                    }
                } else {
                    copperList.remove(portName);
                    if (!fiberList.contains(portName)) {
                        fiberList.add(portName);
                    }
                }
            });
        }

        // Keys are exactly Fiber and Copper, and networkStatisticFilter indexes the map with the
        // filter's interface nature value.
        returnData.put("Fiber", fiberList);
        returnData.put("Copper", copperList);

        return returnData;
    }

    /**
     * Determines the port types and updates the respective Copper and Fiber lists.
     *
     * @param endPortNum The ending port number.
     * @param portTypeString The type of port (F, V, C, G, M, X).
     * @param copperList List to store Copper port numbers.
     * @param fiberList List to store Fiber port numbers.
     * @param unitnum The unit number of the device.
     */
    private void portsTypeByRule(int endPortNum, String portTypeString, ArrayList<String> copperList, ArrayList<String> fiberList, String unitnum) {
        // Check if the port type string contains specific characters, and then update port lists accordingly.
        if (portTypeString.contains("V") || portTypeString.contains("F") || portTypeString.contains("C")) {
            // V, F or C letters add fiber ports, and G, M or X add copper ports. Numbering
            // continues after every port already in either list, so later groups follow earlier
            // ones.
            int prevSizeFiber = fiberList.size();
            for (int i = 1; i <= endPortNum; i++) {
                // For example, after 24 copper ports a group of 4 fiber ports on unit 1 gets
                // 1/0/25 to 1/0/28.
                fiberList.add(unitnum + "/0/" + (i + copperList.size() + prevSizeFiber));
            }
        } else if (portTypeString.contains("G") || portTypeString.contains("M") || portTypeString.contains("X")) {
            int prevSizeCopper = copperList.size();
            for (int i = 1; i <= endPortNum; i++) {
                copperList.add(unitnum + "/0/" + (i + fiberList.size() + prevSizeCopper));
            }
        }
    }

    /**
     * API will handle AP health requests for a site
     *
     * @return message with the successful and the failed devices
     */
    @Override
    public Msg apSwitchHealth(Long siteId) throws ParamException {

        // Queries every AP of the site whose status is 1 or 3 for its health and client data in
        // parallel. APs in other states, mid-upgrade, or whose task failed are listed under
        // faileddevices.
        Msg msg = new Msg();
        List<Device> apDeviceDetails = null;
        List<Device> deviceDetails = new ArrayList<>();
        ArrayList<Msg> errorSwitchHealthDevices = new ArrayList<>();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> apHealthList = new ArrayList<>();
        ArrayList<Msg> finalApHealth = new ArrayList<>();

        // The request body is a skeleton of the fields wanted back, each left blank, such as
        // system.monitor.stats.wlan0.channelUtil; the same body is sent to every AP.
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
        // Station counts are requested for the three radios wlan0, wlan1 and wlan2.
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

            // Status is not filtered in the query, because APs outside status 1 and 3 are reported
            // as failed rather than ignored.
            apDeviceDetails = db1.table("device").whereEq("site_id",  siteId).andEq("device_type", "AP").selectList("*", Device.class);

            for (Device device : apDeviceDetails) {
                Integer status = device.getStatus();
                // A null status also counts as failed.
                if (status != null && (status == 1 || status == 3)) {
                    deviceDetails.add(device);
                } else {
                    Msg errorDevice = new Msg();
                    errorDevice.put("sysSerialNumber", device.getSerial());
                    errorDevice.put("switchModel", device.getSwitchModel());
                    // resp is removed so the error row holds only serial and model.
                    errorDevice.remove("resp");
                    errorSwitchHealthDevices.add(errorDevice);
                }
            }
            // Check Upgrade In Progress
            HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(deviceDetails);
            // Only APs that are not mid-upgrade are queried.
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
            // All AP queries run in parallel; each is a POST with a 300000 r_timeout header.
            Msg msgMultiThread = multiThread.createFutureTask(apHealthList);

            ArrayList<Msg> switchesHealthMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("successMsg");
            switchesHealthMsgArrayList.forEach(successMsg -> {
                if (!successMsg.isEmpty()) {
                    successMsg.remove("resp");
                    finalApHealth.add(successMsg);
                }
                LOG.info("NetworkMonitoringImpl: MultiThreadImpl apSwitchHealth successMsg {}", successMsg);
            });
            ArrayList<Msg> switchesHealthFailMsgList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("failMsg");

            errorSwitchHealthDevices.addAll(switchesHealthFailMsgList);

        } catch (Exception throwable) {
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("NetworkMonitoringImpl: MultiThreadImpl apSwitchHealth Exception Error", throwable);

        }
        // The AP results use their own keys, Sucessdevices and faileddevices, not the switch
        // health keys.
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
            // The AP request is a POST whose body is the serialised field skeleton built by
            // apSwitchHealth.
            ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
            proxyRequest.setPath("/api/v2/apConnectedClients");
            proxyRequest.setBody(ONode.stringify(ClientRequest));
            proxyRequest.getHeaders().put("r_timeout", String.valueOf(300000));
            msg = switchInterface.call(proxyRequest);
            // On success with a system.monitor section, a new Msg holding only the flattened AP
            // fields is returned. Otherwise the raw device Msg is returned, with the serial added
            // when the call failed.
            if (msg.getResp().getRespCode() == 0) {
                Msg m = new Msg();
                ONode load = ONode.load(msg.get("system"));
                if( load != null ) {
                    // apName falls back to an empty string when basicSettings is absent.
                    m.put("apName", load.get("basicSettings") != null ? load.get("basicSettings").get("apName") : "");
                    if( load.get("monitor") != null ) {
                        m.put("ipAddress", load.get("monitor").get("ipAddress"));
                        m.put("sysSerialNumber", load.get("monitor").get("sysSerialNumber"));
                        m.put("ethernetMacAddress", load.get("monitor").get("ethernetMacAddress"));
                        m.put("sysVersion", load.get("monitor").get("sysVersion"));
                        // UpTime falls back to an empty string when DeviceInfo is absent.
                        m.put("UpTime", load.get("monitor").get("DeviceInfo") != null ?load.get("monitor").get("DeviceInfo").get("UpTime"): "");
                        m.put("stats", load.get("monitor").get("stats"));
                        m.put("switchModel", device.getSwitchModel());
                        // stats and radioApStatus are passed on as nested nodes, not flattened.
                        m.put("radioApStatus", load.get("monitor").get("radioApStatus"));
                        return m;
                    }
                }
            } else {
                msg.put("sysSerialNumber", device.getSerial());

            }
            LOG.debug("getApConnectedclients response {}", msg);
        } catch (Exception np) {
            LOG.error("getApConnectedclients Exception ", np);
        }

        return msg;
    }

    /**
     * Builds network-statistics rows for the site's routers. Only the port whose ifindex equals
     * the device's lanId, and the wan1 port, are reported. Only the row list is returned, and
     * failures end in the log.
     */
    public ArrayList<Msg> routerNetworkStatistics(Long siteId) {
        LOG.debug("Router: routerNetworkStatistics - Inside : {} ", siteId);

        Msg msg = new Msg();
        List<Device> deviceDetails = null;
        ArrayList<Msg> networkStatistics = new ArrayList<>();
        ArrayList<Msg> errorNetworkStatistics = new ArrayList<>();
        try {

            // Only online routers of the site are queried.
            deviceDetails = db1.table("device").whereEq("site_id",  siteId).andEq("status", 1)
                            .andEq("failed_login", 0).andEq("device_type", "Router")
                            .selectList("*", Device.class);

            LOG.debug("Router: routerNetworkStatistics - deviceDetails : {} ", deviceDetails);

            if (!deviceDetails.isEmpty()) {

                // Getting site profile information
                List<SiteProfile> siteProfileList = db1.table("siteprofile").whereEq("site_id", siteId)
                                    .selectList("profile_name, vlan_id, audio_vlan_id, control_vlan_id", SiteProfile.class);
                LOG.debug("Router: routerNetworkStatistics - siteProfileList : {} ", siteProfileList);

                // Check Upgrade In Progress
                HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(deviceDetails);

                deviceDetails = upgradeCheckDevices.get("onlineDevices");
                errorNetworkStatistics.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));

                // Each router result becomes one row per wired port, each marked with respCode "0"
                // when the device answered.
                ArrayList<HashMap> allPortstats = getRouterPortStats(deviceDetails);
                LOG.debug("Router: routerNetworkStatistics - allPortstats : {} ", ONode.stringify(allPortstats));

                // Failed router results are Msgs with a non-zero resp; the usable rows carry
                // respCode "0".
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
                        // A row whose serial is absent from the device list throws here and ends
                        // the forEach, and the outer catch logs the error.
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
                            // Missing byte-speed keys default to "0" instead of null.
                            staticssmsg.put("inBitRate", eachPortStats.containsKey("RxByteSpeed") ? eachPortStats.get("RxByteSpeed") : "0");
                            staticssmsg.put("outBitRate", eachPortStats.containsKey("TxByteSpeed") ? eachPortStats.get("TxByteSpeed") : "0");
                            staticssmsg.put("rxError", eachPortStats.get("RxError"));
                            staticssmsg.put("txError", eachPortStats.get("TxError"));
                            staticssmsg.put("linkSpeed", eachPortStats.containsKey("linkSpeed") ? eachPortStats.get("linkSpeed") : "");
                            staticssmsg.put("linkState", eachPortStats.get("linkState"));
                            staticssmsg.put("port", eachPortStats.get("Port"));
                            staticssmsg.put("serialNumber", eachPortStats.get("serial"));
                            // profiles is keyed by each matching profile's data VLAN id, so vlanId
                            // becomes those ids rather than the port's own VLAN list. toMap throws
                            // when two matching profiles share a data VLAN id.
                            HashMap<Integer, String> profiles = new HashMap<>();
                            Map<Integer, String> vlanProfileMap = new HashMap<>();
                            try {
                                // router_vlan is always a list, possibly empty, because
                                // getRouterPortStatistics puts it on every row; an empty list
                                // prints as "[]", so the lookup still runs.
                                if( ! eachPortStats.get("router_vlan").toString().isEmpty()) {
                                    List<Integer> vlanlis = (List<Integer>) eachPortStats.get("router_vlan");
                                    profiles.putAll(siteProfileList.parallelStream()
                                            .filter(siteProfile -> vlanlis.contains(siteProfile.getVlanId()) || vlanlis.contains(siteProfile.getAudioVlanId()) || vlanlis.contains(siteProfile.getControlVlanId()))
                                            .collect(Collectors.toMap(SiteProfile::getVlanId, SiteProfile::getProfileName)));
                                    vlanProfileMap = getVlanIdProfileMapping(siteProfileList,vlanlis);
                                }
                                staticssmsg.put("vlanProfileMap", vlanProfileMap);
                                // networkProfile holds the names of the matched profiles, and
                                // vlanId their data VLAN ids.
                                staticssmsg.put("networkProfile", profiles.values());
                                staticssmsg.put("vlanId", profiles.keySet());
                                Device d = finalDeviceList.stream()
                                        .filter(eachDevice -> eachDevice.getSerial().equals(deviceSerial))
                                        .findFirst().orElseThrow();
                                staticssmsg.put("switchName", d.getSystemName());
                                staticssmsg.put("switchModel", eachPortStats.get("switchModel"));
                                staticssmsg.put("serial", d.getSerial());
                            } catch (NoSuchElementException e) {
                                // A missing device is turned into an unchecked exception that ends
                                // the whole forEach and is caught below.
                                throw new RuntimeException(e);
                            }
                            // putIfAbsent leaves the vlanId set above in place, so these lines
                            // take effect only when that assignment did not happen.
                            if (eachPortStats.get("router_vlan") != null) {
                                staticssmsg.putIfAbsent("vlanId", eachPortStats.get("router_vlan"));
                            } else {
                                staticssmsg.putIfAbsent("vlanId", new ArrayList<>());
                            }
                            staticssmsg.remove("resp");
                            // portusp holds the router port name, which
                            // routerNetworkStatisticsRefresh matches against requested ports.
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

    public ArrayList<HashMap> getRouterPortStats(List<Device> deviceList) throws Exception {
        // Marks each port row from a successful router result with respCode "0" and appends the
        // failed device Msgs, the same shape getSwcfgAndPortStats returns for switches.
        ArrayList<Msg> portStats = getRouterPortStatistics(deviceList);//List of both success and failure responses, segregated below by respCode
        LOG.debug("Router: networkStatistics - getRouterPortStats: portStats : {} ", ONode.stringify(portStats));
        ArrayList<HashMap> swcfgAndPortStatsList = new ArrayList<>();
        try{
        portStats.stream().filter(msg -> msg.getResp().getRespCode() == 0)
                .forEach(eachPort -> {
                            HashMap swcfgAndPortStats = new HashMap<>();
                             swcfgAndPortStats.putAll(eachPort);
                             swcfgAndPortStats.put("respCode", "0");
                            swcfgAndPortStatsList.add(swcfgAndPortStats);
                        }
                );

        }catch(Exception e){
            LOG.info("getRouterPortStats : ", e);
            // Errors are logged and rethrown as a bare Exception.
            throw new Exception();
        }

        swcfgAndPortStatsList.addAll(portStats.stream().filter(msg -> msg.getResp().getRespCode() != 0).collect(Collectors.toList()));
        LOG.debug("Router: networkStatistics - getRouterPortStats : {} ", ONode.stringify(swcfgAndPortStatsList));
        return swcfgAndPortStatsList;
    }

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

                    // The four API paths double as map keys for reading the responses back.
                    List<String> portStatisticsApis = new ArrayList<>(List.of(portStatsApi, interfaceApi, vlanApi, deviceInfoApi));
                    LOG.debug("Router: networkStatistics - allPortStatsData: portStatisticsApis : {} ", portStatisticsApis);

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

                    if (portStatsMsg.getResp().getRespCode() == 0) {
                        // The rows live under portStats.trafficStats.wiredPortStats.
                        portStats = (ArrayList<HashMap>) ((HashMap<?, ?>) ((HashMap<?, ?>) portStatsMsg.get("portStats")).get("trafficStats")).get("wiredPortStats");
                        LOG.debug("Router: networkStatistics - getRouterPortStatistics portStats: {} ", ONode.stringify(portStats));

                        // A first row without Port flags PORT_STATS_PORT_NAME_MISSING, yet the
                        // rows are kept.
                        if (portStats != null && !portStats.isEmpty() && !portStats.get(0).containsKey("Port")) {
                            call.setRespCode(ErrorCode.PORT_STATS_PORT_NAME_MISSING);
                        }
                        // Failed interface or VLAN calls leave empty lists. A failed deviceInfo
                        // call marks the whole device failed, though its rows are still built.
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
                        // A failed port-stats call leaves the row list empty, so the device
                        // produces no rows.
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



        Msg callMultiThread = multiThread.createFutureTask(callablePortStatsArrayList);
        LOG.debug("Router : networkStatistics - callablePortStatsArrayList : {} ", ONode.stringify(callMultiThread));

        ArrayList<Msg> successMsg = (ArrayList<Msg>) ((HashMap) callMultiThread.get("result")).get("successMsg");
        ArrayList<Msg> failMsg = (ArrayList<Msg>) ((HashMap) callMultiThread.get("result")).get("failMsg");
        ArrayList<Msg> returnStats = new ArrayList<>();
        LOG.debug("Router: networkStatistics - successMsg : {} ", ONode.stringify(successMsg));

        // Each successful router is flattened into one Msg per wired port, tagged with serial,
        // name, model and portName.
        if (!successMsg.isEmpty()) {
            successMsg.forEach(eachSucsMsg -> {
                String deviceSerial = eachSucsMsg.get("serial").toString();
                ((ArrayList<HashMap>) eachSucsMsg.get("portStats")).forEach(eachPortStats -> {
                    Msg eachPorts = new Msg();
                    // The port name is read once, because it decides both the interface lookup and
                    // the VLAN lookup.
                    String portValue = ((HashMap) eachPortStats).get("Port").toString();
                    LOG.debug("getRouterPortStatistics - PORT: {} ", portValue.toString());
                    eachPorts.putAll(((HashMap) eachPortStats));
                    eachPorts.put("serial", deviceSerial);
                    eachPorts.put("switchName", eachSucsMsg.get("switchName").toString());
                    eachPorts.put("switchModel", eachSucsMsg.get("switchModel").toString());
                    eachPorts.put("portName", eachPorts.get("Port").toString());

                    // wan2 is reported by the interface list as lan5
                    HashMap<String, String> interfaceValues;
                    // The interface entry whose ifname matches the port is merged into the row;
                    // wan2 looks up lan5 instead.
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
                    // vlanIds stays empty when no interface matches, so router_vlan is always
                    // present on the row.
                    List<Integer> vlanIds = new ArrayList<>();
                    ArrayList<HashMap<String, Object>> routerVlanConfig;
                    if (portValue.equalsIgnoreCase("wan2")) {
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
                        routerVlanConfig = ONode.deserialize(ONode.stringify(eachSucsMsg.get("vlanList")), ArrayList.class);
                        // Each VLAN config whose tagged or untagged port list contains the
                        // interface's ifindex adds its vlanId, and configs lacking either list are
                        // skipped. For example, ifindex 3 with VLAN 10 untagged [3] and VLAN 20
                        // tagged [4] gives [10].
                        vlanIds = routerVlanConfig.stream().map(eachVlanConfig -> {
                            try {
                                ArrayList<Integer> assignedtagPort;
                                ArrayList<Integer> assignedUntagPort;
                                if (eachVlanConfig.containsKey("assignedtagPort") && eachVlanConfig.containsKey("assignedUntagPort")) {
                                    assignedtagPort = ONode.deserialize(ONode.stringify(eachVlanConfig.get("assignedtagPort")), ArrayList.class);
                                    assignedUntagPort = ONode.deserialize(ONode.stringify(eachVlanConfig.get("assignedUntagPort")), ArrayList.class);
                                } else return null;
                                Integer portIdIntType = optionalInterfaceObject.get().get("ifindex").getInt();
                                if (assignedtagPort.contains(portIdIntType) || assignedUntagPort.contains(portIdIntType)) {
                                    return Integer.valueOf(eachVlanConfig.get("vlanId").toString());
                                }
                            } catch (NumberFormatException nfe) {
                                // A vlanId that is not numeric is logged and skipped; the other
                                // VLANs are still collected.
                                LOG.error("handled number format exception: ", nfe);
                            }
                            return null;
                        }).filter(Objects::nonNull).collect(Collectors.toList());

                    }

                    LOG.debug("Router: networkStatistics - interfaceValues : {} ", ONode.stringify(vlanIds));
                    if (vlanIds != null) {
                        eachPorts.put("router_vlan", vlanIds);
                    }


                    // Device info fields are merged last and overwrite port fields with the same
                    // name; sysTemperatureCelsius, used by the fiber rows, comes from here.
                    eachPorts.putAll(((HashMap) eachSucsMsg.get("deviceInfoList")));

                    returnStats.add(eachPorts);
                });

            });
        }

        // Failed device results follow the port rows, as in getPortStatistics.
        returnStats.addAll(failMsg);
        LOG.debug("Router : networkStatistics - returnStats : {} ", ONode.stringify(returnStats));
        return returnStats;
    }

    @Override
    public ArrayList<Msg> routerFiberModules(Long siteId, List<Device> deviceListParam) {
        Msg msg = new Msg();
        List<Device> deviceDetails = null;
        ArrayList<Msg> fiberModules = new ArrayList<>();
        ArrayList<Msg> errorFiberModules = new ArrayList<>();
        ArrayList<Msg> finalFiberModules = new ArrayList<>();
        try {

            // A null list queries the site's online routers; a given list is not narrowed to
            // routers.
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

                HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(deviceDetails);
                deviceDetails = upgradeCheckDevices.get("onlineDevices");
                errorFiberModules.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));

                // Router rows are marked respCode "0" by getRouterPortStats, and failed results
                // are left out here.
                ArrayList<HashMap> allPortstats = getRouterPortStats(deviceDetails);
                ArrayList<HashMap> portstats = (ArrayList<HashMap>) allPortstats.stream()
                        .filter(eachPortStats -> eachPortStats.containsKey("respCode"))
                        .filter(eachPortStats -> eachPortStats.get("respCode").toString().equals("0"))
                        .collect(Collectors.toList());
                LOG.debug("Router: routerFiberModules - portstats : {} ", ONode.stringify(portstats));

                List<Device> finalDeviceList = deviceDetails;
                // "-" fills every switch fiber field the router does not report, so router and
                // switch fiber rows share one set of keys.
                String hyphen = "-";
                portstats.forEach(eachPortStats -> {
                    // A row whose serial is not in the list throws and ends the forEach; the outer
                    // catch logs it.
                    Device device = finalDeviceList.stream().filter(eachDevice -> eachDevice.getSerial().equals(eachPortStats.get("serial"))).findFirst().orElseThrow();
                    LOG.debug("Router: routerFiberModules - device : {} " , ONode.stringify(device));
                    LOG.debug("Router: routerFiberModules - ifindex: {}, Port: {}, device.getLanId: {} ", eachPortStats.get("ifindex"), eachPortStats.get("Port").toString(), device.getLanId());

                    // Only SFP+ ports that are the device's LAN port or wan1 are fiber modules
                    if((((int)eachPortStats.get("ifindex")) == device.getLanId() || (eachPortStats.get("Port").toString().equalsIgnoreCase("wan1")) ) && eachPortStats.get("mediaType").toString().equalsIgnoreCase("sfp_plus"))  {
                        String deviceSerial = eachPortStats.get("serial").toString();

                        Msg staticssmsg = new Msg();
                        staticssmsg.put("serialNumber", eachPortStats.get("serial"));
                        staticssmsg.put("port", eachPortStats.get("Port"));
                        staticssmsg.put("inBitRate", eachPortStats.containsKey("RxByteSpeed") ? eachPortStats.get("RxByteSpeed") : "0");
                        staticssmsg.put("linkSpeed", eachPortStats.get("linkSpeed"));
                        staticssmsg.put("linkState", eachPortStats.get("linkState"));
                        // temperature is the device-wide sysTemperatureCelsius merged from
                        // deviceInfo, not a per-module reading.
                        staticssmsg.put("temperature", eachPortStats.get("sysTemperatureCelsius"));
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
                        // eepromInfo and diagInfo are one-item lists so they have the same type as
                        // switch rows.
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
                                // As in routerNetworkStatistics, profiles is keyed by the matched
                                // profiles' data VLAN ids, and vlanId is then set to those ids.
                                profiles.putAll(siteProfileList.parallelStream().filter(siteProfile -> vlanlis.contains(siteProfile.getVlanId()) || vlanlis.contains(siteProfile.getAudioVlanId()) || vlanlis.contains(siteProfile.getControlVlanId())).collect(Collectors.toMap(SiteProfile::getVlanId, SiteProfile::getProfileName)));

                                vlanProfileMap = getVlanIdProfileMapping(siteProfileList, vlanlis);
                            }
                            staticssmsg.put("vlanProfileMap", vlanProfileMap);
                            staticssmsg.put("networkProfile", profiles.values());
                            staticssmsg.put("vlanId", profiles.keySet());
                            Device d = finalDeviceList.stream().filter(eachDevice -> eachDevice.getSerial().equals(deviceSerial)).findFirst().orElseThrow();

                            staticssmsg.put("switchName", d.getSystemName());
                            staticssmsg.put("switchModel", d.getSwitchModel());
                            staticssmsg.put("serial", d.getSerial());
                        } catch (NoSuchElementException e) {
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
            msg.setRespCode(ErrorCode.ROUTER_FIBER_MODULE_FAILED);
            LOG.error("NetworkMonitoringImpl: router fiberModules Exception Error", throwable);
        }
        msg.put("fiberModules", finalFiberModules);
        msg.put("errorFiberModules", errorFiberModules);
        LOG.debug("Router: NetworkMonitoringImpl - fiberModules {}", ONode.stringify(fiberModules));
        // Only the row list is returned; the local Msg with its error lists stays inside the
        // method.
        return fiberModules;
    }

    /**
     * Returns network statistics from devices based on filter criteria
     *
     * @param siteId  ID of site
     * @param filter  Filter criteria
     * @return network statistics of the matching router ports
     */
    @Override
    public ArrayList<Msg> networkRouterStatisticFilter(Long siteId, FilterData filter) {
        // Router counterpart of networkStatisticFilter: only the lanId port and wan1 qualify, and
        // any requested link type removes every router row.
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
                // Router models match the type filter on their first 6 characters, and only rows
                // with device type Router are kept.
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

                // The upgrade split runs on the filtered routers, and only online ones are
                // queried.
                HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(filterdata);
                filterdata = upgradeCheckDevices.get("onlineDevices");
                errorNetworkStatistics.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));
                ArrayList<HashMap> allPortstats = getRouterPortStats(filterdata);


                List<Msg> failPortstats =
                        allPortstats.stream()
                                .filter(eachPortStats -> eachPortStats instanceof Msg)
                                .map(eachPortStats -> ((Msg) eachPortStats))
                                .filter(eachPortStats -> eachPortStats.getResp().getRespCode() != 0)
                                .collect(Collectors.toList());


                // Rows marked respCode "0" are the usable router port rows.
                ArrayList<HashMap> portstats = allPortstats.stream()
                        .filter(eachPortStats -> eachPortStats.containsKey("respCode"))
                        .filter(eachPortStats -> eachPortStats.get("respCode").toString().equals("0"))
                        .collect(Collectors.toCollection(ArrayList<HashMap>::new));

                errorNetworkStatistics.addAll(failPortstats);

                LOG.debug("networkRouterStatisticFilter - portstats data {} ", portstats);

                if (!portstats.isEmpty() && (portstats.get(0) instanceof Msg) && ((Msg) portstats.get(0)).getResp().getRespCode() != 0) {
                    m.setResp(((Msg) portstats.get(0)).getResp());
                } else {

                    List<Device> finalDeviceList = deviceList;
                    portstats.forEach(eachPortStats -> {
                        String deviceSerial = eachPortStats.get("serial").toString();
                        Device device = finalDeviceList.stream().filter(eachDevice -> eachDevice.getSerial().equals(deviceSerial))
                                .findFirst().orElseThrow();

                        LOG.debug("Router: networkRouterStatisticFilter - device : {} ", ONode.stringify(device));
                        LOG.debug("Router: networkRouterStatisticFilter - ifindex: {}, Port: {}, device.getLanId: {} ", (Integer) eachPortStats.get("ifindex"), eachPortStats.get("Port").toString(),device.getLanId());


                        // Only the lanId port and wan1 are candidates, as in the unfiltered router
                        // view.
                        if ((Integer) eachPortStats.get("ifindex") == device.getLanId() || (eachPortStats.get("Port").toString()).equalsIgnoreCase("wan1")) {


                            // Rows are built only when no link type is requested; any link type
                            // filter drops every router row.
                            if(filter.getLinkType().isEmpty())
                            {
                                    Msg staticssmsg = new Msg();

                                    boolean interfacenatures = false;
                                    boolean linktypes = false;

                                    // Port types are cached per device and reloaded when the serial changes
                                    if (!filter.getInterfaceNature().isEmpty() && filter.getInterfaceNature().size() != 2) {

                                        // The port-type cache is shared with the switch filter,
                                        // and a null serail is treated like an empty one here.
                                        if (serail == null || serail.isEmpty()) {
                                            serail = deviceSerial;
                                            // Router port types are built from every row in
                                            // portstats, not only this router's, and sorted by
                                            // mediaType into Fiber and Copper.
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


                                    // With one interface nature, the port must be in that nature's
                                    // list; the filter value must be exactly Fiber or Copper to
                                    // match a key.
                                    if ((!filter.getInterfaceNature().isEmpty() && filter.getInterfaceNature().size() != 2) && !prtypeslist.get(filter.getInterfaceNature().get(0)).contains(eachPortStats.get("Port"))) {
                                        interfacenatures = false;
                                    } else {
                                        interfacenatures = true;
                                    }
                                    LOG.debug("Router: LinkState - filter.getLinkState(): {}, agent_linkState: {}, agent_linkState_int: {}, compareString: {} ", filter.getLinkState(), eachPortStats.get("linkState"), (Integer) eachPortStats.get("linkState"), filter.getLinkState().contains(eachPortStats.get("linkState").toString()));

                                    // With one link state, the row's linkState string must equal
                                    // it; a missing linkState fails.
                                    if (!filter.getLinkState().isEmpty() && filter.getLinkState().size() != 2 && (eachPortStats.get("linkState") == null || !filter.getLinkState().contains(eachPortStats.get("linkState").toString()))) {
                                        linktypes = false;
                                    } else {
                                        linktypes = true;
                                    }

                                    LOG.debug("Router: interfacenatures: {}, linktypes: {}", interfacenatures, linktypes);
                                    if (interfacenatures && linktypes) {
                                        LOG.debug("Router: getLinkState portnumber {}", eachPortStats.get("Port"));
                                        // With one interface type, only the lower-case value
                                        // "physical" keeps rows, because router ports are never
                                        // LAG or stack ports here.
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
                                // Only rows filled by routerPortmsg are non-empty after resp is
                                // removed; the others are dropped.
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
            LOG.error("networkStatisticsFilter Exception Error", e);
        }
        return networkStatistics;

    }

    /**
     * Fills a router port row with counters, profile names and VLAN ids. As in the unfiltered
     * router view, vlanId ends up holding the data VLAN ids of the matched profiles.
     */
    public Msg routerPortmsg(Msg staticssmsg, HashMap eachPortStats,Device d,List<SiteProfile> siteProfileList){
        staticssmsg.put("inDropPkts", eachPortStats.get("TxDrop"));
        staticssmsg.put("outDropPkts",eachPortStats.get("RxDrop"));
        staticssmsg.put("inBitRate", eachPortStats.containsKey("RxByteSpeed") ? eachPortStats.get("RxByteSpeed") : "0");
        staticssmsg.put("outBitRate", eachPortStats.containsKey("TxByteSpeed") ? eachPortStats.get("TxByteSpeed") : "0");
        staticssmsg.put("rxError", eachPortStats.get("RxError"));
        staticssmsg.put("txError", eachPortStats.get("TxError"));
        staticssmsg.put("linkSpeed",eachPortStats.containsKey("linkSpeed") ? eachPortStats.get("linkSpeed"):"");
        staticssmsg.put("linkState", eachPortStats.get("linkState"));
        staticssmsg.put("port", eachPortStats.get("Port"));
        // This vlanId is replaced a few lines below by the matched profiles' ids.
        staticssmsg.put("vlanId", eachPortStats.get("router_vlan"));
        staticssmsg.put("serialNumber", eachPortStats.get("serial"));
        HashMap<Integer, String> profiles = new HashMap<>();
        Map<Integer, String> vlanProfileMap = new HashMap<>();
        try {
            if (!eachPortStats.get("router_vlan").toString().isEmpty()) {
                List<Integer> vlanlis = (List<Integer>) eachPortStats.get("router_vlan");

                // toMap throws IllegalStateException when two matching profiles share a data VLAN
                // id, and that ends the caller's loop.
                profiles.putAll(siteProfileList.parallelStream().filter(siteProfile -> (vlanlis.contains(siteProfile.getVlanId()) || vlanlis.contains(siteProfile.getAudioVlanId()) || vlanlis.contains(siteProfile.getControlVlanId()))).collect(Collectors.toMap(SiteProfile::getVlanId, SiteProfile::getProfileName)));
                vlanProfileMap = getVlanIdProfileMapping(siteProfileList, vlanlis);
            }
            staticssmsg.put("vlanProfileMap", vlanProfileMap);
            staticssmsg.put("networkProfile", profiles.values());
            staticssmsg.put("vlanId", profiles.keySet());

            staticssmsg.put("switchName",d.getSystemName());
            staticssmsg.put("switchModel",eachPortStats.get("switchModel"));
            staticssmsg.put("serial", d.getSerial());
        } catch (NoSuchElementException e) {
            throw new RuntimeException(e);
        }


        // putIfAbsent leaves the vlanId set above in place.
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
        // Filters router fiber rows: routers are chosen by type, fiberModules builds their rows,
        // and each row is kept or dropped by the filter values. SQL errors are rethrown as a bare
        // Exception; other errors are logged, and the rows gathered so far are returned.
        LOG.debug("networkRouterFiberFilter siteId : {}, Params: {}",siteId, ONode.stringify(filter));
        Msg msg = new Msg();
        List<Device> deviceList;
        List<Device> filterdata = new ArrayList<>();
        ArrayList<HashMap> returnFiberData = new ArrayList<>();
        List<String> switchModelList = filter.getSwitchType();
        // Nature, interface type and link type are upper-cased, so matching them ignores case;
        // link state is copied as given.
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

                // Router models match the type filter on their first 6 characters.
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
                // fiberModules is called with the chosen routers, so the router rows come from
                // routerFiberModules inside it.
                msg = fiberModules(siteId, filterdata);
                LOG.debug("networkRouterFiberFilter msg: {}",msg);
                ((ArrayList<HashMap>) msg.get("fiberModules")).forEach((eachFiberModule) -> {
                    // A router row passes only when no interface nature and no link type are
                    // requested, its link state matches (or the filter is empty, ALL, or both
                    // values), and the interface type is empty, ALL or PHYSICAL.
                    if (interfaceNatureList.isEmpty() && linkTypeList.isEmpty()
                            && ((linkStateList.isEmpty() || (linkStateList.contains(eachFiberModule.get("linkState").toString()))
                            || linkStateList.contains("ALL") || linkStateList.size() == 2))
                            && (interfaceTypeList.isEmpty() || interfaceTypeList.contains("ALL") || interfaceTypeList.contains("PHYSICAL"))) {

                            returnFiberData.add(eachFiberModule);

                    }
                });
            }
        } catch (SQLException e) {
            // Only SQL errors are rethrown; any other error is logged, and the partial list is
            // returned.
            LOG.info("fibreModulesFilter : ", e);
            throw new Exception();
        } catch (Exception e) {
            LOG.error("networkStatisticsFilter Exception Error", e);
        }

        LOG.debug("networkRouterFiberFilter returnFiberData: {}",returnFiberData);
        return returnFiberData;
    }


    /**
     * Builds router rows for requested ports only: the same lanId and wan1 rule as
     * routerNetworkStatistics, then kept when the Port name is listed for that serial.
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


            // Serials and their requested port names are grouped as in networkStatisticsRefresh.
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

            // Only requested serials that are online routers of the site are queried.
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

                // If the first row is a failing Msg, only its resp is recorded, and no rows are
                // built.
                if (!portstats.isEmpty() && (portstats.get(0) instanceof Msg) && ((Msg) portstats.get(0)).getResp().getRespCode() != 0) {
                    msg.setResp(((Msg) portstats.get(0)).getResp());
                } else {
                    List<Device> finalDeviceList = deviceDetails;
                    portstats.forEach(eachPortStats -> {
                        Device device = finalDeviceList.stream().filter(eachDevice -> eachDevice.getSerial().equals(eachPortStats.get("serial")))
                                .findFirst().orElseThrow();

                        LOG.debug("Router: routerNetworkStatisticsRefresh - device : {} ", ONode.stringify(device));
                        LOG.debug("Router: routerNetworkStatisticsRefresh - ifindex: {}, Port: {}, device.getLanId: {} ", (Integer) eachPortStats.get("ifindex"), eachPortStats.get("Port").toString(),device.getLanId());

                        // The lanId and wan1 rule comes before the requested-port check.
                        if ((Integer) eachPortStats.get("ifindex") == device.getLanId() || (eachPortStats.get("Port").toString()).equalsIgnoreCase("wan1")) {
                            String deviceSerial = eachPortStats.get("serial").toString();
                            if (devices.contains(deviceSerial)) {
                                // The Port name must equal a requested portusp value, which for
                                // router rows is the same Port name.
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
                                        // The profile lookup and the vlanId override follow
                                        // routerNetworkStatistics exactly.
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
                                        // A missing device is turned into an unchecked exception
                                        // that ends the forEach and is logged below.
                                        throw new RuntimeException(e);
                                    }


                                    if (eachPortStats.get("router_vlan") != null) {
                                        staticssmsg.putIfAbsent("vlanId", eachPortStats.get("router_vlan"));
                                    } else {
                                        staticssmsg.putIfAbsent("vlanId", new ArrayList<>());
                                    }
                                    staticssmsg.remove("resp");

                                    // portusp keeps the router port name so the port can be
                                    // requested again.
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

    /**
     * Builds router fiber rows for requested ports only: the lanId port or wan1 with mediaType
     * sfp_plus, kept when its Port name is listed for that serial.
     */
    public ArrayList<Msg> routerFiberModulesRefresh(List<SwitchPortConfig> swcfglist, Long siteId) {
        Msg msg= new Msg();
        List<Device> deviceDetails = null;
        ArrayList<Msg> fiberModules = new ArrayList<>();
        ArrayList<Msg> errorFiberModules = new ArrayList<>();
        ArrayList<Msg> finalFiberModules = new ArrayList<>();
        ArrayList<String> devices = new ArrayList<>();
        try {

            Map<String, List<String>> devicesPorts = new HashMap<>();

            swcfglist.forEach(switchPortConfig -> {
                if (!devices.contains(switchPortConfig.getSerail())) {
                    devices.add(switchPortConfig.getSerail());
                }

                // The first occurrence of a serial creates its port list, and later ones append to
                // it.
                if (!devicesPorts.containsKey(switchPortConfig.getSerail())) {
                    List<String> ports = new ArrayList<>();
                    ports.add(switchPortConfig.getPortusp());
                    devicesPorts.put(switchPortConfig.getSerail(), ports);
                } else {
                    List<String> ports = devicesPorts.get(switchPortConfig.getSerail());
                    ports.add(switchPortConfig.getPortusp());
                }
            });
            LOG.debug("routerFiberModulesRefresh: devices: {}, devicesPorts: {}", devices, devicesPorts);
            /*
            Device Details from Device Table
             */
            deviceDetails = db1.table("device").whereEq("site_id", siteId).andIn("serial",devices).andEq("status",1).andEq("failed_login",0).andEq("device_type","Router")
                    .selectList("*", Device.class);
            LOG.debug("Router: routerFiberModulesRefresh - deviceDetails : {} " , deviceDetails);
            // With no matching routers the row list comes back empty.
            if(!deviceDetails.isEmpty()){
                /*
                Site profiles of the given site.
                 */
                List<SiteProfile> siteProfileList = db1.table("siteprofile").whereEq("site_id", siteId).selectList("profile_name, vlan_id, audio_vlan_id, control_vlan_id", SiteProfile.class);
                LOG.debug("Router: routerFiberModulesRefresh - siteProfileList : {} " , siteProfileList);


                HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(deviceDetails);
                deviceDetails = upgradeCheckDevices.get("onlineDevices");
                errorFiberModules.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));
                ArrayList<HashMap> allPortstats = getRouterPortStats(deviceDetails);

                ArrayList<HashMap> portstats = (ArrayList<HashMap>) allPortstats.stream()
                        .filter(eachPortStats -> eachPortStats.containsKey("respCode"))
                        .filter(eachPortStats -> eachPortStats.get("respCode").toString().equals("0"))
                        .collect(Collectors.toList());

                LOG.debug("Router: routerFiberModulesRefresh - portstats : {} " , ONode.stringify(portstats));
                /*
                 * Take the serial get the device name and model
                 */
                List<Device> finalDeviceList = deviceDetails;
                String nullHyphen = "-";
                portstats.forEach(eachPortStats -> {
                    Device device = finalDeviceList.stream().filter(eachDevice -> eachDevice.getSerial().equals(eachPortStats.get("serial"))).findFirst().orElseThrow();
                    LOG.debug("Router: routerFiberModulesRefresh - device : {} " , ONode.stringify(device));
                    LOG.debug("Router: routerFiberModulesRefresh - ifindex: {}, Port: {}, device.getLanId: {} ", (Integer) eachPortStats.get("ifindex"), eachPortStats.get("Port").toString(), device.getLanId());
                    // A port must be the lanId port or wan1 and have mediaType sfp_plus to count
                    // as a fiber module.
                    if (((int)eachPortStats.get("ifindex") == device.getLanId()||
                            eachPortStats.get("Port").toString().equalsIgnoreCase("wan1")) &&
                            eachPortStats.get("mediaType").toString().equalsIgnoreCase("sfp_plus")) {

                        String deviceSerial = eachPortStats.get("serial").toString();
                        // Only requested ports of requested serials are kept.
                        if (devices.contains(deviceSerial) && devicesPorts.get(deviceSerial).contains(eachPortStats.get("Port"))) {

                            Msg staticssmsg = new Msg();

                            staticssmsg.put("serialNumber", eachPortStats.get("serial"));
                            staticssmsg.put("port", eachPortStats.get("Port"));
                            staticssmsg.put("inBitRate", eachPortStats.containsKey("RxByteSpeed") ? eachPortStats.get("RxByteSpeed") : "0");
                            staticssmsg.put("linkSpeed", eachPortStats.get("linkSpeed"));
                            staticssmsg.put("linkState", eachPortStats.get("linkState"));
                            // temperature is the device-wide sysTemperatureCelsius merged from
                            // deviceInfo.
                            staticssmsg.put("temperature", eachPortStats.get("sysTemperatureCelsius"));
                            staticssmsg.put("txFault",nullHyphen);
                            staticssmsg.put("los", nullHyphen);
                            staticssmsg.put("faultStatus", nullHyphen);
                            staticssmsg.put("outBitRate", nullHyphen);
                            staticssmsg.put("vendorName",nullHyphen);
                            staticssmsg.put("partNumber", nullHyphen);
                            staticssmsg.put("nominalBitRate", nullHyphen);
                            staticssmsg.put("compliance", nullHyphen);
                            staticssmsg.put("possibleSpeedDetected",nullHyphen);
                            //EepromInfo
                            staticssmsg.put("voltage",nullHyphen);
                            //DiagInfo
                            staticssmsg.put("outputPower", nullHyphen);
                            staticssmsg.put("inputPower", nullHyphen);
                            staticssmsg.put("supported", nullHyphen);
                            staticssmsg.put("eepromInfo", List.of(nullHyphen));
                            staticssmsg.put("diagInfo", List.of(nullHyphen));
                            if(eachPortStats.get("router_vlan") != null){
                                staticssmsg.put("vlanId", eachPortStats.get("router_vlan"));
                            }
                            else
                            {
                                staticssmsg.put("vlanId", new ArrayList<>());
                            }
                            HashMap<Integer, String> profiles = new HashMap<>();
                            Map<Integer, String> vlanProfileMap = new HashMap<>();
                            try {

                                // Unlike the other router methods, router_vlan is also tested for
                                // null before the lookup.
                                if(eachPortStats.get("router_vlan") != null && !eachPortStats.get("router_vlan").toString().isEmpty()) {
                                    List<Integer> vlanlis = (List<Integer>) eachPortStats.get("router_vlan");
                                    /*
                                        Below map stores the vlanId of each matching profile as key and its Profile Name as value
                                     */
                                    profiles.putAll(siteProfileList.parallelStream().filter(siteProfile -> vlanlis.contains(siteProfile.getVlanId())||
                                                    vlanlis.contains(siteProfile.getAudioVlanId()) ||
                                                    vlanlis.contains(siteProfile.getControlVlanId()))
                                            .collect(Collectors.toMap(SiteProfile::getVlanId,
                                                    SiteProfile::getProfileName)));
                                    vlanProfileMap = getVlanIdProfileMapping(siteProfileList, vlanlis);
                                }
                                staticssmsg.put("vlanProfileMap", vlanProfileMap);
                                /*
                                    Below list stores profile Profile Name as values and vlanId as key for possible multiple vids of one profile
                                 */
                                staticssmsg.put("networkProfile", profiles.values());
                                // vlanId is set to the matched profiles' data VLAN ids, as in
                                // routerFiberModules.
                                staticssmsg.put("vlanId", profiles.keySet());
                                Device d = finalDeviceList.stream().filter(eachDevice -> eachDevice.getSerial().equals(deviceSerial)).findFirst().orElseThrow();
                                staticssmsg.put("switchName", d.getSystemName());
                                staticssmsg.put("switchModel", d.getSwitchModel());
                                staticssmsg.put("serial", d.getSerial());

                            } catch (NoSuchElementException e) {
                                throw new RuntimeException(e);
                            }
                            staticssmsg.remove("resp");
                            staticssmsg.put("portusp", eachPortStats.get("Port"));
                            fiberModules.add(staticssmsg);
                        }
                    }
                });
                LOG.debug("NetworkMonitoringImpl:  routerFiberModulesRefresh {}", fiberModules);
            }
        } catch(Exception throwable){
            msg.setRespCode(ErrorCode.ROUTER_FIBER_MODULE_FAILED);
            LOG.error("NetworkMonitoringImpl: router routerFiberModulesRefresh Exception Error", throwable);
        }
        msg.put("fiberModules", finalFiberModules);
        msg.put("errorFiberModules", errorFiberModules);
        LOG.debug("Router: NetworkMonitoringImpl - routerFiberModulesRefresh {}", ONode.stringify(fiberModules));
        // Only the row list is returned; errors and the local Msg stay inside.
        return fiberModules;
    }

    /**
     * Sorts router ports by mediaType: copper ports go to Copper, sfp_plus ports to Fiber, and
     * other types to neither. A later row with the same port name moves it between lists, so the
     * last row wins. A null list gives two empty lists.
     */
    public HashMap<String, ArrayList<String>> getRouterPortType(ArrayList<HashMap> routerPortList){
        HashMap<String, ArrayList<String>> returnData = new HashMap<>();
        ArrayList<String> copperList = new ArrayList<>();
        ArrayList<String> fiberList = new ArrayList<>();
        if(routerPortList!=null){
            routerPortList.forEach(eachPort->{
                String portName = eachPort.get("Port").toString();
                if(eachPort.get("mediaType").toString().equalsIgnoreCase("copper")){
                    fiberList.remove(portName);
                    if(!copperList.contains(portName)) {
                        copperList.add(portName);
                    }
                }else if(eachPort.get("mediaType").toString().equalsIgnoreCase("sfp_plus")){
                    copperList.remove(portName);
                    if(!fiberList.contains(portName)) {
                        fiberList.add(portName);
                    }
                }
            });
        }
        returnData.put("Fiber",fiberList);
        returnData.put("Copper",copperList);
        LOG.debug("Router: NetworkMonitoringImpl - getRouterPortType {}", ONode.stringify(returnData));
        return returnData;
    }

    /**
     * Downloads an AP's log by POSTing an empty JSON object to /api/v2/downloadLog over HTTPS on
     * port 4443, with a session cookie and a Security token. The text is either written to a file
     * or returned inline. Exceptions map to response codes, with the FileNotFound and Connect
     * catches placed before IOException because both extend it.
     */
    @Override
    public Msg apDownloadNetworkLogs(String serial, boolean saveAsFile) {
        Msg m = new Msg();
        String message = "";
        Device deviceData = null;
        // The timestamp makes the file name distinct per call, in the format given by
        // Constants.DATEFORMAT_EXPORT_FILE.
        String timestamp = new SimpleDateFormat(Constants.DATEFORMAT_EXPORT_FILE).format(new Date());
        try{
            LOG.info("param {}", serial);
            // An unknown serial, or a device that is not an AP, returns null, and the next line
            // throws into the general catch.
            deviceData = db1.table("device")
                    .whereEq("serial", serial)
                    .andEq("device_type", "AP")
                    .selectItem("*", Device.class);
            LOG.info("device details downloadlog {}", ONode.stringify(deviceData));
            // The file name is model, timestamp and -logs.txt, written relative to the process
            // working directory.
            String logFilePath = deviceData.getSwitchModel()+"-"+timestamp+"-logs.txt";
            URL url = new URL("https://" + deviceData.getIpAddress() + ":4443/api/v2/downloadLog");
            LOG.info("Url downloadlog{}", url);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Cookie", "lhttpdsid=" + deviceData.getSessionID());
            conn.setRequestProperty("Security", deviceData.getToken());
            // Connecting may take 10 seconds and each read up to 5 minutes, because the AP builds
            // the log before answering.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(300000);//5mins
            //Below code is used to set content length, it's better to set
            String body = ONode.stringify(new HashMap<>());
            // The empty JSON object is sent with an explicit Content-Length.
            byte[] bodyBytes = body.getBytes(Charset.forName("utf-8"));
            conn.setRequestProperty("Content-Length", String.valueOf(bodyBytes.length));
            OutputStream outputStream = conn.getOutputStream();
            outputStream.write(bodyBytes);
            outputStream.flush();
            InputStream inputStream = conn.getInputStream();
            // The body is read in 40480-byte chunks, each decoded as UTF-8.
            byte[] data = new byte[40480];
            StringBuilder sb = new StringBuilder();
            int length =0 ;
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            // saveAsFile writes the filtered text to the file and returns its path under
            // downloadLogFile; otherwise the text itself is returned under downloadLog.
            if (saveAsFile) {
                FileWriter fileWriter = new FileWriter(logFilePath);

                // Creating BufferedWriter
                BufferedWriter bufferedWriter = new BufferedWriter(fileWriter);
                // Write the message to the file
                bufferedWriter.write(message);
                bufferedWriter.close();
                LOG.info("Logs saved successfully to {}", logFilePath);
                m.put("downloadLogFile", logFilePath);
            } else {
                LOG.info("Response logs: \n{}", message);
                m.put("downloadLog", message);
            }
            inputStream.close();
            conn.disconnect();

        }catch(FileNotFoundException fnfe){
            // FileNotFoundException maps to SWITH_NOT_SUPPORT_OPERATION, a response that
            // HttpURLConnection raises for a missing resource.
            LOG.error("handled FileNotFoundException proxy request error: ",fnfe);
            m.setRespCode(ErrorCode.SWITH_NOT_SUPPORT_OPERATION);
        } catch(ConnectException ce){
            // ConnectException maps to SWITH_OFF_LINE, meaning the AP could not be reached.
            LOG.error("handled ConnectException proxy request error: ",ce);
            m.setRespCode(ErrorCode.SWITH_OFF_LINE);
        } catch(IOException ioException){
            // Other IO failures, including read timeouts, map to IO_EXCEPTION.
            LOG.error("handled IO exception also handles child class Socket timeout ",ioException);
            m.setRespCode(ErrorCode.IO_EXCEPTION);
        } catch(Exception e){
            LOG.error("handled general exception ",e);
            m.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Override
    public Msg apClearNetworkLogs(String serial) {
       Msg m = new Msg();
       Device device= null;
        try {
            // The query requires device type AP, so a switch serial is not cleared through this
            // path.
            device = db1.table("device").whereEq("serial", serial).andEq("status", 1).andEq("device_type","AP").andEq("failed_login", 0).selectItem("*", Device.class);
            if(device != null) {
                ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
                proxyRequest.setPath("/api/v2/clearLog");
                proxyRequest.setBody("{}");
                Msg call = switchInterface.call(proxyRequest);
                if(call.getResp().getRespCode() == 0) {
                    m.put("status", true);
                }else {
                    m.put("status", false);
                }
            }
        }catch (Exception e){
            // Errors are only logged, so the caller receives the Msg without a status field.
            LOG.error("Exception for the apClearNetworkLogs", e);
        }
        return m;
    }

}
