package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.Details;
import com.torvilor.avcontroller.dto.DeviceInfo;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.Topology;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.StpConfig;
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
    NeighborService neighborService;
    @Inject
    DeviceService deviceService;
    private static Logger LOG = LoggerFactory.getLogger(NetworkMonitoringImpl.class);
    static String serail;
    static HashMap<String, ArrayList<String>> prtypeslist;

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
            // Each path runs as its own proxied GET in parallel. The paths in a list are distinct,
            // so toMap never meets a duplicate key. A device type other than the three listed
            // leaves the list null, so this throws and the catch returns an empty Msg.
            Map<String, Msg> allApiData = switchHealthApis.parallelStream()
                    .collect(Collectors.toMap(eachApi -> eachApi, eachApi -> {
                        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
                        proxyRequest.setPath(eachApi);
                        return switchInterface.call(proxyRequest);
                    }));

            Msg call = new Msg();
            // Only the first response with a non-zero code is copied into deviceMsg, and the loop
            // then stops. If both Switch calls fail, which failure is reported depends on the
            // map's iteration order.
            breakIf: for (String key : allApiData.keySet()) {

                if (d.getDeviceType().equals("Switch")) {
                    if (allApiData.get(key).getResp().getRespCode() == 0) {
                        if (key.equals("/api/v1/device_info")) {
                            call.put("deviceInfo", allApiData.get(key).get("deviceInfo"));
                        } else if (key.equals("/api/v1/stp_config")) {
                            call.put("stp_config", allApiData.get(key).get("stp_config"));
                        }
                    } else {
                        // These identity fields make the failed Msg non-empty, so switchesHealth
                        // keeps it in the success list and strips only its resp.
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
                // The report is built only if deviceMsg still has code 0, meaning the loop copied
                // no failed response into it.
                if (deviceMsg.getResp().getRespCode() == 0) {

                    DeviceInfo di = ONode.deserialize(ONode.stringify(call.get("deviceInfo")), DeviceInfo.class);

                    deviceMsg.put("ipAddress", d.getIpAddress());
                    deviceMsg.put("switchName", di.getName());
                    deviceMsg.put("serialNumber", d.getSerial());
                    deviceMsg.put("macAddress", di.getMac());
                    deviceMsg.put("cpuUtilization", di.getCpu());
                    deviceMsg.put("memUtilization", di.getMemory());
                    // The uptime is taken from the details entry whose sn equals this device's
                    // serial. If no entry matches, the exception makes the whole result an empty
                    // Msg.
                    deviceMsg.put("systemUpTime",
                            ((Details) di.getDetails().stream().filter(details -> details.getSn().equals(d.getSerial()))
                                    .findFirst().orElseThrow(() -> new Exception(
                                            "device_info -> details : missing device serial " + d.getSerial())))
                                    .getUpTime());
                    deviceMsg.put("firmwareVersion", d.getFwVersion());
                    deviceMsg.put("switchModel", d.getSwitchModel());
                    deviceMsg.put("status", true);

                    StpConfig s = ONode.deserialize(ONode.stringify(call.get("stp_config")), StpConfig.class);

                    deviceMsg.put("stpBridgePriority", s.getPriority());
                    deviceMsg.put("designatedRootBridge", s.getDesignatedRoot());
                    // The text is read as "value unit" pairs, with "s" added after each unit. For
                    // example, "3 hour 5 minute" becomes "3 hours, 5 minutes". An odd token count
                    // makes splitData[i + 1] go out of bounds, and the catch then empties the
                    // result.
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
                    // This uses the same pairing as the Switch branch but adds no "s". For
                    // example, "2 days 4 hours" becomes "2 days, 4 hours". An odd token count
                    // again ends in an empty Msg.
                    String[] splitData = ((Details) di.getDetails().stream()
                            .filter(details -> details.getSn().equals(d.getSerial())).findFirst()
                            .orElseThrow(() -> new Exception(
                                    "device_info -> details : missing device serial " + d.getSerial())))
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
                    // Fields this device type does not report are filled with "-", so every entry
                    // has the same keys as a Switch entry.
                    deviceMsg.put("stpBridgePriority", "-");
                    deviceMsg.put("designatedRootBridge", "-");
                    deviceMsg.put("timeSinceTopologyChange", "-");
                    deviceMsg.put("topologyChangeCount", "-");
                }

            } else if (d.getDeviceType().equals("Router")) {
                if (deviceMsg.getResp().getRespCode() == 0) {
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

                    // sysUpTime is a count of seconds sent as a string. A value that is not
                    // numeric throws here. For example, 90061 gives "1 days, 1 hrs, 1 mins, 1
                    // sec".
                    int seconds = Integer.valueOf((String) deviceData.get("sysUpTime"));
                    // Calculate days, hours, minutes, and remaining seconds
                    int days = seconds / (24 * 3600);
                    seconds = seconds % (24 * 3600);
                    int hours = seconds / 3600;
                    seconds %= 3600;
                    int minutes = seconds / 60;
                    seconds %= 60;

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
            // Any partly filled fields are dropped. An empty Msg is the signal that switchesHealth
            // uses to leave the device out.
            deviceMsg = new Msg();
            LOG.error("Healthdetails Exception Error", e);
        }

        return deviceMsg;
    }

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
            // Only devices of this site with status 1 and failed_login 0 are queried, and AP
            // devices are excluded.
            deviceDetails = db1.table("device").whereEq("site_id", siteId).andEq("status", 1)
                    .andEq("failed_login", 0).andNeq("device_type", "AP")
                    .selectList("*", Device.class);

            LOG.info("deviceDetails {}", deviceDetails);
            HashMap<String, List<Device>> upgradeCheckDevices = deviceService.checkUpgradeInProgress(deviceDetails);
            // Devices with an upgrade in progress are left out of the health calls. Entries built
            // for them go to the error list instead.
            deviceDetails = upgradeCheckDevices.get("onlineDevices");
            errorSwitchHealthDevices.addAll(upgradeInProgressErrorDevices(upgradeCheckDevices));

            for (Device device : deviceDetails) {
                // One task per device. Each task returns healthdetails' result, which is never
                // null but may be empty.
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
            msgMultiThread = multiThread.createFutureTask(switchesHealthList);

            // The result map from createFutureTask holds the lists under the keys "successMsg" and
            // "failMsg".
            ArrayList<Msg> switchesHealthMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result"))
                    .get("successMsg");

            switchesHealthMsgArrayList.forEach(successMsg -> {
                LOG.info("sucess {}", successMsg);
                // Empty messages come from healthdetails' catch block. They are put in neither
                // output list.
                if (!successMsg.isEmpty()) {
                    successMsg.remove("resp");
                    finalSwitchesHealth.add(successMsg);
                }
                LOG.debug("NetworkMonitoringImpl: MultiThreadImpl switchesHealth successMsg {}", successMsg);
            });
            ArrayList<Msg> switchesHealthFailMsgList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result"))
                    .get("failMsg");

            errorSwitchHealthDevices.addAll(switchesHealthFailMsgList);
        } catch (Exception throwable) {
            // Whatever was gathered before the exception is still returned below, together with
            // the error code.
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("NetworkMonitoringImpl: MultiThreadImpl switchesHealth Exception Error", throwable);
        }
        msg.put("SwitchHealthDetails", finalSwitchesHealth);
        msg.put("errorSwitchHealthDevices", errorSwitchHealthDevices);
        return msg;
    }

    /**
     * This flattens the tree depth-first: each child comes first, then its descendants. The item
     * passed in is not itself added. A child that is null or has no model is skipped along with
     * its whole subtree.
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

}
