package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.FilterData;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.NeighborService;
import com.torvilor.avcontroller.service.NetworkMonitoringService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.StreamUtil;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class NetworkMonitoringImpl implements NetworkMonitoringService {

    /**
     * The site database context is taken from Config once, when the component is created.
     */
    DbContext db1 = Config.db1;

    @Inject
    SwitchInterface switchInterface;
    @Inject
    NeighborService neighborService;
    @Inject
    DeviceService deviceService;
    private static Logger LOG = LoggerFactory.getLogger(NetworkMonitoringImpl.class);

    /**
     * Get Fiber port statistics from online devices
     */
    public ArrayList<Msg> getFiberPortStatistics(List<Device> devices) {
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callablePortStatsArrayList = new ArrayList<>();

        for (Device eachOnlineDevice : devices) {
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    Msg call = new Msg();
                    call.put("device", eachOnlineDevice.getSerial());
                    try{
                        ArrayList<String> fiberApis = new ArrayList<>(List.of(
                                "/api/v1/fiber_optics",
                                "/api/v1/fiber_optics_eeprom",
                                "/api/v1/fiber_optics_diag"));
                        // Fetches the three fiber endpoints for one device in parallel; the paths
                        // are distinct, so toMap never sees a duplicate key.
                        Map<String,Msg> allFiberData = fiberApis.parallelStream().collect(
                                Collectors.toMap(eachApi -> eachApi,
                                        eachApi -> {
                                    ProxyRequest proxyRequest = new ProxyRequest("GET", eachOnlineDevice.getSerial());
                                    proxyRequest.setPath(eachApi);
                                    return switchInterface.call(proxyRequest);
                                }));
                        allFiberData.forEach((key, eachFiberData) -> {
                            // A non-zero response code leaves that section out of the result and
                            // copies the failing response onto the device's Msg.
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
                        // The exception is logged only, so the device still returns a Msg carrying
                        // just its serial, which is later skipped for lacking "optics".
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
        successMsg.forEach(eachSucsMsg -> {
            String deviceSerial = eachSucsMsg.get("device").toString();
            if (eachSucsMsg.get("optics") != null) {
                eachSucsMsg.get("optics").forEach(fiberOpticPorts -> {
                    String opticsPortName = ((HashMap)fiberOpticPorts).get("portName").toString();
                    // Entries whose name contains "Lane" are excluded, leaving one record per
                    // port.
                    if (!(opticsPortName.contains("Lane"))) {
                        Msg eachFiberPort = new Msg();
                        eachFiberPort.putAll((HashMap) fiberOpticPorts);
                        eachFiberPort.put("serial", deviceSerial);
                        HashMap<String, String> eepromInfo = (HashMap<String, String>)
                                eachSucsMsg.get("eeprom").stream().filter(
                                eepromPerPort -> ((String)
                                        eepromPerPort.get("portName")).toString().equals(opticsPortName)
                        ).findFirst().orElse(null);
                        if(eepromInfo != null) {
                            // eeprom fields are merged before diag fields, so on a shared key the
                            // diag value wins over both the eeprom and optics values.
                            eachFiberPort.putAll(eepromInfo);
                        } else {
                            ArrayList<String> errList = new ArrayList<>();
                            errList.add("Failed to fetch eepromInfo from device.");
                            eachFiberPort.put("diagInfo", errList);
                        }
                        HashMap<String, String> diagInfo = (HashMap<String, String>)
                                eachSucsMsg.get("diag").stream().filter(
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
                        String portName = eachFiberPort.get("portName").toString();

                        // Port names with no slash are kept as they are; two-part names gain a
                        // leading "1/", e.g. "0/49" becomes "1/0/49"; three or more parts stay
                        // unchanged.
                        if(!portName.contains("/")) {
                            eachFiberPort.put("portName",
                                    portName);
                        } else if (portName.split("/").length == 2) {
                            eachFiberPort.put("portName",
                                    "1/" + portName);
                        }
                        // Drops the "resp" key so the returned record holds only port data and the
                        // serial.
                        eachFiberPort.remove("resp");
                        returnStats.add(eachFiberPort);
                    }
                });
            }
        });

        LOG.debug("getFiberPortStatistics -> Final data->: {}", returnStats);
        return returnStats;
    }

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
            // Devices that are mid-upgrade are not contacted and are reported as failures by
            // serial.
            deviceList = upgradeCheckDevices.get("onlineDevices");
            for (Device errDevice : upgradeCheckDevices.get("upgradeInProgressDevices")) {
                failedMsgList.add(errDevice.getSerial());
            }
            for (Device d : deviceList) {
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {
                        ProxyRequest proxyRequest = new ProxyRequest("POST", d.getSerial());
                        // Routers clear through /api/v2/clearLog, every other type through
                        // /api/v1/clearBufferedLog; both are POSTs with an empty JSON object as
                        // body.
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
            Msg callMultiThread = multiThread.createFutureTask(networkLogs);
            ArrayList<String> successMsglist = new ArrayList<>();
            ArrayList<Msg> successMsg = (ArrayList<Msg>) ((HashMap)
                    callMultiThread.get("result")).get("successMsg");
            ArrayList<Msg> failedMsg = (ArrayList<Msg>) ((HashMap)
                    callMultiThread.get("result")).get("failedMsg");
            // Either result list may be absent, hence the null checks before collecting serials.
            if (successMsg != null) {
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
            m.put("failMsg", failedMsgList);
            m.put("successMsg", successMsglist);
        } catch (Exception e) {
            LOG.error("Exception for the clearNetworkLogs", e);
            // On any exception both lists are reported empty, dropping results already gathered,
            // including the upgrade-in-progress serials.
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
        Msg m = new Msg();
        String message = "";
        Device deviceData = null;
        try {
            URL url = null;
            LOG.info("param {}", serial);
            deviceData = db1.table("device").whereEq("serial",
                    serial).selectItem("*", Device.class);
            // Session token and id are left out of the log
            LOG.info("device details downloadlog {} {}", deviceData == null ? null : deviceData.getDeviceType(),
                    deviceData == null ? null : deviceData.getIpAddress());

            //switch going for download
            if (!deviceData.getDeviceType().equals("Router")) {
                // Switches serve their log on port 4443 under /api/v1/downloadLog, routers under
                // /api/v2/getDeviceLog; the same headers block below must stay in step with this
                // branch.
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
            // Routers authenticate with the stored session id as an "lhttpdsid" cookie plus the
            // token in a "Security" header; switches take the token alone in a "session" header.
            if (deviceData.getDeviceType().equals("Router")) {
                conn.setRequestProperty("Cookie", "lhttpdsid=" + deviceData.getSessionID());
                conn.setRequestProperty("Security", deviceData.getToken());
            } else {
                conn.setRequestProperty("session", deviceData.getToken());
            }
            // Connect gives up after 1 s, while a read may wait 30 s, since a large log can be
            // slow to stream.
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(30000);
            conn.connect();
            InputStream inputStream = conn.getInputStream();

            //Read log contents
            byte[] data = new byte[20480];
            StringBuilder sb = new StringBuilder();
            int length = 0;
            // Reads in chunks of up to 20480 bytes until end of stream, appending each chunk
            // decoded as UTF-8.
            while ((length = inputStream.read(data)) != -1) {

                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            if (message != null) {
                LOG.info("before replace {}", message);
                // Strips every "Content-Length:<digits>" text from the body; a null result from
                // filterCode yields an empty string instead.
                m.put("downloadLog", message.replaceAll("Content-Length:([0-9]+)", ""));
            } else {
                m.put("downloadLog", "");
            }

            inputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            // Any failure, including an unknown serial (deviceData is null at the type check),
            // lands here and returns a Msg without a "downloadLog" key.
            LOG.error("Exception for the downloadNetworkLogs", e);
        }
        return m;
    }

    @Override
    public Msg fiberModulesFilter(Long siteId, FilterData filterData) throws Exception {
        LOG.info("fiberModulesFilter : {}", filterData);
        Msg msg = new Msg();
        msg.put("isFiltered", false);
        if(filterData != null){
            List<String> switchModelList = filterData.getSwitchType();
            // Nature, interface type and link type values are upper-cased before comparison;
            // switch type and link state are compared exactly as given.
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
                        filteredDeviceList.addAll(deviceList);
                    }else if(!(switchModelList.contains("ALL"))) {
                        for (Device d : deviceList){
                            // Plain switches match when the first five characters of the model
                            // equal a filter value exactly; smartswitches match on a
                            // case-insensitive prefix of the model.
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
                    msg = fiberModules(siteId, filteredDeviceList);
                    HashMap<String, HashSet<String>> portStackListByDevice = getPortStacking(filteredDeviceList);
                    HashMap<String, HashSet<String>> portLagListByDevice = getPortLagWithoutId(filteredDeviceList);
                    HashMap<String,HashMap<String, ArrayList<String>>> deviceParentPortList = neighborService.getDeviceParentPortList(siteId);
                    LOG.debug("fiberModulesFilter - deviceParentPortList : {}", deviceParentPortList);
                    ((ArrayList<HashMap>) msg.get("fiberModules")).forEach(eachFiberModule -> {
                        String deviceSerial = eachFiberModule.get("serial").toString();
                        /**
                         * Interface nature filter
                         */
                        String interfaceNature = "";
                        try{
                            // The device is looked up in the unfiltered list; if it is absent,
                            // orElseThrow lands in the NoSuchElementException handler and the
                            // nature becomes UNKNOWN TYPE.
                            Device device = deviceList.stream()
                                    .filter(eachDevice -> eachDevice.getSerial().equals(deviceSerial)).findFirst().orElseThrow();
                            /**
                             * check if device is Switch or Smartswitch? Also find Speed
                             */
                            if(device.getDeviceType().equalsIgnoreCase("switch")){
                                // When the speed is missing or "Unknown", interfaceNature stays
                                // "", which only passes an empty nature filter or one holding
                                // "ALL".
                                if(eachFiberModule.containsKey("possibleSpeedDetected") && !eachFiberModule.get("possibleSpeedDetected").toString().equals("Unknown")){
                                    // Spaces and "G" are removed before parsing, so "10G" gives 10
                                    // and maps to SFP+, "25 G" gives 25 and maps to SFP28, and
                                    // "100G" maps to QSFP28; above 112 it is UNKNOWN TYPE.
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
                                // Smartswitch nature comes from the model prefix rather than
                                // speed: GS424 means SFP, MS424 means SFP+.
                                if(device.getSwitchModel().toUpperCase().startsWith("GS424")){
                                    interfaceNature = "SFP";
                                }else if(device.getSwitchModel().toUpperCase().startsWith("MS424")){
                                    interfaceNature = "SFP+";
                                }else interfaceNature = "UNKNOWN TYPE";
                            }
                        }catch (NumberFormatException np){
                            LOG.error("handled possibleSpeedDetected data at {}", eachFiberModule);
                            interfaceNature = "UNKNOWN TYPE";
                        }catch (NoSuchElementException noSuchElementException){
                            LOG.error("handled missing device:{} in deviceList {}", deviceSerial);
                            interfaceNature = "UNKNOWN TYPE";
                        }
                        if(interfaceNatureList.isEmpty() || interfaceNatureList.contains(interfaceNature) || interfaceNatureList.contains("ALL")) {

                            if(linkStateList.isEmpty() || linkStateList.contains(eachFiberModule.get("linkState").toString()) || linkStateList.contains("ALL")){

                                if(interfaceTypeList.isEmpty() || interfaceTypeList.contains("ALL")){
                                    checkLinkTypeAndAppend(linkTypeList, deviceParentPortList, deviceSerial, eachFiberModule, returnData);
                                }else {
                                    // PHYSICAL applies only when neither LAG nor STACK is also
                                    // selected, and a port passes only if its device has entries
                                    // in both the LAG and stack maps and the port is in neither.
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
                // Router fiber entries are appended even when the site has no online switches.
                returnData.addAll(routerFiberFilter(siteId, filterData));
                msg.put("fiberModules", returnData);
                msg.put("isFiltered", true);
            }catch (SQLException e) {
                LOG.info("fibreModulesFilter : ", e);
                // The SQL or other cause is only logged; callers receive a bare Exception with no
                // message.
                throw new Exception();
            }catch (Exception e){
                LOG.info("fibreModulesFilter : ", e);
                throw new Exception();
            }
        }
        // With null filterData the Msg holds only "isFiltered" false and no "fiberModules".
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
        if(linkTypeList.isEmpty()){
            returnData.add(eachFiberModule);
        }else if(linkTypeList.contains("DOWNLINK")){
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
}
