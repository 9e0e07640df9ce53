package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.StpPortStatus;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.SwitchPortConfig;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.NetworkMonitoringService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.SwitchUpgradeService;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.FlowException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import org.noear.snack.ONode;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.noear.weed.DbTableQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Switch-facing operations for a site: PTP, MLAG and STP checks and status polling. Most methods
 * fan out one Callable per switch through MultiThreadImpl and read its "result" map of
 * "successMsg" and "failMsg" lists.
 */
@Component
public class DeviceServiceImpl implements DeviceService {

    /**
     * Read from Config.db1 once, when this instance is built.
     */
    DbContext db1 = Config.db1;

    @Inject
    SwitchInterface switchInterface;

    @Inject
    SiteService siteService;

    @Inject
    SwitchUpgradeService switchUpgradeService;
    
    @Inject
    NetworkMonitoringService networkMonitoringService;

    private static Logger LOG = LoggerFactory.getLogger(DeviceServiceImpl.class);


    @Override
    public Msg setPtpStatus(Long siteId, List<String> devices, int ptpStatus) {

        Msg returnMsg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        List<String> errorDevices = new ArrayList<>();
        Map msgMap = new HashMap<>();

        try {

            Site site = siteService.findSiteById(siteId);

            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }

            List<Device> deviceList = db1.table("device").whereEq("site_id", siteId)
                    .andEq("status", 1).andEq("failed_login", 0).andIn("serial", devices)
                    .andEq("device_type", "Switch").selectList("*", Device.class);

            // The request only goes ahead when every serial matches an active (status 1),
            // logged-in switch at the site. A serial listed twice makes the sizes differ, so the
            // request is reported as DEVICE_NOT_EXISTS with an empty errorDevices list.
            if (deviceList.size() == devices.size()) {

                // Create a list of callable tasks
                for (Device device : deviceList) {
                    Callable<Msg> callable = new Callable<Msg>() {
                        @Override
                        public Msg call() throws Exception {
                            LOG.info("DeviceServiceImpl: MultiThreadImpl setPtpStatus {}", device.getSerial());
                            Msg swResponse = switchInterface.setPtpCfg(device.getSerial(), ptpStatus);
                            // Tag the reply with its serial so a failed entry can be traced back
                            // to its switch below.
                            swResponse.put("serial",device.getSerial());
                            return swResponse;
                        }
                    };

                    callableArrayList.add(callable);
                }

                Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);

                // Only failures matter here. Any entry in failMsg turns the whole call into
                // SET_PTP_STATUS_FAILED.
                ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) (msgMultiThread.get("result")))
                        .get("failMsg");

                failMsgArrayList.forEach(failMsg -> {
                    LOG.error("DeviceServiceImpl: MultiThreadImpl setPtpStatus failMsg {}", failMsg);
                    errorDevices.add(failMsg.get("serial"));
                });

                if (!errorDevices.isEmpty()) {
                    LOG.error("setPtpStatus failed for the device/devices: {}", errorDevices);
                    returnMsg.getResp().setRespCode(ErrorCode.SET_PTP_STATUS_FAILED);
                }
            } else {
                List<String> deviceSerials = deviceList.stream().map(Device::getSerial).collect(Collectors.toList());
                // Report the requested serials the query did not return: unknown, inactive,
                // login-failed or not a switch.
                errorDevices.addAll(devices.stream().filter(device -> !deviceSerials.contains(device)).collect(Collectors.toList()));
                LOG.error("Not all devices available with the given site {}: Devices not available : {}", siteId, errorDevices);
                returnMsg.setRespCode(ErrorCode.DEVICE_NOT_EXISTS);

            }

            // errorDevices goes into data on both the success path and the mismatch path.
            msgMap.put("errorDevices",errorDevices);
            returnMsg.put("data",msgMap);

        } catch (FlowException fe) {
            LOG.error("Exception occurred: {}", fe.getMsg().getResp().getRespMsg());
            // A FlowException replaces the whole reply, so no data field is sent.
            returnMsg = fe.getMsg();

        } catch (SQLException se) {
            LOG.error("SQLException occurred: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        }

        return returnMsg;
    }

    @Override
    public HashMap<String, List<Device>> checkUpgradeInProgress(List<Device> deviceList) {

        HashMap<String, List<Device>> devicesMap = new HashMap<String, List<Device>>();
        List<Device> onlineDevices = new ArrayList<Device>();
        List<Device> upgradeInProgressDevices = new ArrayList<Device>();
        
        // Checks one device at a time. Every device ends up in exactly one of the two lists.
        for (Device device : deviceList) {
            if (switchUpgradeService.checkRunningTask(Arrays.asList(device.getSerial()))) {
                upgradeInProgressDevices.add(device);
            } else {
                onlineDevices.add(device);
            }
        }

        devicesMap.put("onlineDevices", onlineDevices);
        devicesMap.put("upgradeInProgressDevices", upgradeInProgressDevices);
        
        return devicesMap;
    }
    
    @Override 
    public void updateDeviceStatus(final List<String> deviceSerialList, final long syncRateInSec, final long timeout) {
        try {
            final long startTimer = System.currentTimeMillis();

            // timeout is in seconds and is only checked at the top of each round. A round plus its
            // sleep can therefore run past it. For example, timeout 60 and syncRateInSec 5 give
            // about twelve rounds.
            while ((System.currentTimeMillis() - startTimer) < (timeout * 1000)) {
                // Only switches whose status is not yet 2 are polled again. The loop ends early
                // once none remain.
                final List<Device> deviceList = db1.table("device").whereIn("serial", deviceSerialList).andEq("device_type", "Switch").andNeq("status", 2)
                        .selectList("*", Device.class);
                
                if (deviceList.isEmpty()) {
                    LOG.info("all devices status updated breaking loop");
                    break;
                } else {
                    deviceList.parallelStream().forEach(eachDevice -> {
                        try {
                            // Each switch gets 2 seconds. When the time runs out, get() throws an
                            // ExecutionException that wraps the TimeoutException.
                            final CompletableFuture<Integer> futureSwitchStatus = CompletableFuture.supplyAsync(() -> switchInterface.getDeviceStatus(eachDevice)).orTimeout(2, TimeUnit.SECONDS);

                            // Starts at 2 and stays 2 on timeout or failure. A switch that does
                            // not answer is stored as 2 and drops out of later rounds.
                            int switchStatus = 2;
                            try {
                                switchStatus = futureSwitchStatus.get();
                            } catch (ExecutionException | CancellationException futureException) {
                                LOG.error("switchInterface.getDeviceStatus() threw ", futureException);
                            } catch (InterruptedException futureException) {
                                Thread.currentThread().interrupt();
                                LOG.error("switchInterface.getDeviceStatus() threw ", futureException);
                            }
                            LOG.info("updating status for {} --> status: {}", eachDevice.getSerial(), switchStatus);
                            db1.table("device").whereEq("serial", eachDevice.getSerial()).set("status", switchStatus).update();
                        } catch (SQLException se1) {
                            LOG.error("handled sql exception ", se1);
                        } catch (Exception e) {
                            Thread.currentThread().interrupt();
                            LOG.error("handled general exception ", e);
                        }
                    });
                    // Sleeps only after every device in this round has been handled.
                    Thread.sleep(syncRateInSec * 1000);
                }
            }
        } catch (InterruptedException ie) {
            LOG.error("handled thread interruption ", ie);
            // Restore the interrupt flag, since the loop ends here and leaves the flag to the
            // caller.
            Thread.currentThread().interrupt();
        } catch (SQLException se) {
            LOG.error("handled sql interruption ", se);
        } catch (Exception se) {
            LOG.error("handled general interruption ", se);
        }
    }
	
	@Override
    public Msg getMlagEligiblePortList(Long siteId, List<String> switches) {

        Msg returnMsg = new Msg();
        ArrayList<Msg> failMsg = new ArrayList<>();
        HashMap<String, Object> validPortDetails = new HashMap<>();
        new HashSet<>();

        try {

            // Requested switches that are inactive, login-failed or not at the site are left out
            // without an error entry.
            final List<Device> deviceList = db1.table("device").whereEq("site_id", siteId)
                    .andEq("status", 1).andEq("failed_login", 0).andIn("serial", switches)
                    .andEq("device_type", "Switch").selectList("*", Device.class);

            MultiThreadImpl multiThread = new MultiThreadImpl();
            ArrayList<Callable<Msg>> swcfgAllPorts = new ArrayList<>();

            for (final Device device : deviceList) {
                Callable<Msg> callable = new Callable<Msg>() {

                    @Override
                    public Msg call() throws Exception {
                        Msg call = new Msg();
                        ProxyRequest proxyRequest = new ProxyRequest("GET", device.getSerial());
                        // Fetch the config of every port in one request.
                        proxyRequest.setPath("/api/v1/swcfg_port?portid=all");
                        call = switchInterface.call(proxyRequest);
                        call.put("serial", device.getSerial());
                        // Name and model ride along in the reply. The model drives the port-type
                        // lookup below.
                        call.put("switchName",device.getSystemName());
                        call.put("switchModel",device.getSwitchModel());

                        return call;
                    }
                };
                swcfgAllPorts.add(callable);
            }

            Msg msgMultiThread = multiThread.createFutureTask(swcfgAllPorts);
            ArrayList<Msg> successMsg = (ArrayList<Msg>) ((HashMap<?, ?>) (msgMultiThread.get("result")))
                    .get("successMsg");
            failMsg.addAll((ArrayList<Msg>) ((HashMap<?, ?>) (msgMultiThread.get("result"))).get("failMsg"));

            if (successMsg.isEmpty()) {
                if (!failMsg.isEmpty()) {
                    // When every switch failed, the reply takes the response code of the first
                    // failure.
                    returnMsg.setResp(failMsg.get(0).getResp());
                }
            } else {
                successMsg.forEach(eachSuccMsg -> {
                    String deviceSerial = eachSuccMsg.get("serial").toString();
                    String switchmodel = eachSuccMsg.get("switchModel").toString();
                    // Fallback port types for ports whose config does not give one. The map is
                    // keyed by type, and each value lists port names.
                    HashMap<String,ArrayList<String>> prtypeslist = networkMonitoringService.getPortType(switchmodel,"1",deviceSerial);
                    ArrayList<HashMap<String, Object>> deviceEligiblePorts = new ArrayList<>();

                    ((ArrayList) ((HashMap) eachSuccMsg.get("switchPortConfig").get("unit").stream()
                            .filter(unitData -> unitData.get("id").toString().equals("1"))
                            .findFirst()
                            .orElseThrow())
                            .get("slot"))
                            .forEach((Consumer<HashMap>)slotData -> {
                                // Stringify and deserialize to turn the port data into a plain
                                // list of HashMaps.
                                ArrayList<HashMap> portData = ONode.deserialize(ONode.stringify(slotData.get("port")), ArrayList.class);
                                if(slotData.containsKey("fanout")) {
                                    ArrayList<HashMap> fanoutData = ONode.deserialize(ONode.stringify(slotData.get("fanout")), ArrayList.class);
                                    // Fanout ports are added after the slot's regular ports.
                                    portData.addAll(fanoutData);
                                }else{
                                    LOG.info("Device doesn't support fanout-feature {}",deviceSerial);
                                }

                                portData.forEach(eachSlotEachPort -> {
                                        HashMap<String, Object> eachReturnPortData = new HashMap<>();

                                        eachReturnPortData.put("portId", eachSlotEachPort.get("id"));
                                        eachReturnPortData.put("portName", eachSlotEachPort.get("portName"));
                                        eachReturnPortData.put("portNum", eachSlotEachPort.get("portNum"));
                                        eachReturnPortData.put("stpMode", eachSlotEachPort.get("stpMode"));
                                        // -1 means the port reports no root port number.
                                        eachReturnPortData.put("rootPortNum", Objects.requireNonNullElse(eachSlotEachPort.get("rootPortNum"), -1));

                                        // A type reported by the switch wins. The lookup table is
                                        // used only when the type is missing or empty.
                                        if(eachSlotEachPort.get("portType") != null && !eachSlotEachPort.get("portType").toString().isEmpty()){
                                            eachReturnPortData.put("portType", eachSlotEachPort.get("portType"));
                                        } else {
                                            // Takes the first type whose list holds this port
                                            // name. HashMap order decides which one wins when a
                                            // name appears under more than one type. No match
                                            // becomes "".
                                            String portType = prtypeslist.entrySet().stream()
                                                    .filter(entry -> entry.getValue().contains(eachSlotEachPort.get("portName").toString()))
                                                    .map(Map.Entry::getKey)
                                                    .findFirst()
                                                    .orElse(null);

                                            portType = (portType != null) ? portType : "";

                                            eachReturnPortData.put("portType", portType);
                                        }

                                        deviceEligiblePorts.add(eachReturnPortData);
                                });

                            });


                    validPortDetails.put(deviceSerial,deviceEligiblePorts);
                });
            }

        } catch (NoSuchElementException noSuchElementException) {
            LOG.error("handled NoSuchElementException: ", noSuchElementException);
            returnMsg.setRespCode(ErrorCode.DATA_PARSE_ERROR);
        } catch (SQLException se) {
            LOG.error("handled SQLException: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general Exception: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }

        // Both keys are sent even after an error, possibly with partial or empty content.
        returnMsg.put("validPortDetails", validPortDetails);
        returnMsg.put("failDevices",failMsg);

        return returnMsg;
    }

    @Override
    public Msg isMlagConfig(List<String> deviceSerials) {
        Msg m = new Msg();
        Map<String, Boolean> finalData = null;

        try {
            finalData = getMlagConfigList(deviceSerials);
            // An empty serial list yields an empty map, so it is reported as
            // FAILED_TO_GET_DATA_FROM_DEVICE.
            if(finalData == null || finalData.isEmpty()){
                throw new FlowException(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
            }

            m.put("data", finalData);
        } catch (FlowException fe) {
            LOG.error("isMlagConfig FlowException occurred: {}", fe.getMsg().getResp().getRespMsg());
            m = fe.getMsg();
        } catch (Exception e) {
            // Other errors are only logged. The reply keeps its default response and has no data.
            LOG.error("isMlagConfig Exception Error", e);
        }

        return m;
    }

    @Override
    public Map<String, Boolean> getMlagConfigList(List<String> deviceSerials) throws FlowException {
        ArrayList<Callable<Msg>> callableList = new ArrayList<>();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        Map<String, Boolean> finalData = new HashMap<>();

        for (final String device : deviceSerials) {
            Callable<Msg> callable = new Callable<Msg>() {

                @Override
                public Msg call() throws Exception {
                    Msg apiReponse = switchInterface.mlagShow(device);
                    // The serial is added after the call, so each reply can be keyed by its
                    // switch.
                    apiReponse.put("serial", device);
                    return apiReponse;
                }
            };
            callableList.add(callable);
        }

        Msg msgMultiThread = multiThread.createFutureTask(callableList);

        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) (msgMultiThread.get("result")))
                .get("failMsg");

        // All or nothing. One failed switch throws, and no partial map is returned.
        if(failMsgArrayList.isEmpty()){
           ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) (msgMultiThread.get("result")))
                   .get("successMsg");
           successMsgArrayList.forEach(msg -> {
               boolean mlagStatus = false;
               String data = ONode.stringify(msg);
               // Round trip through ONode so the reply can be read as a plain Map.
               Map responseDataMap = ONode.deserialize(data, Map.class);
               mlagStatus = isMlagConfigPresent(responseDataMap);
               String serial = (String) msg.get("serial");
               finalData.put(serial, mlagStatus);
           });
           LOG.info("isMlagConfig: finalData: {}", finalData);
           return finalData;
        } else {
            throw new FlowException(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
        }
    }

    /**
     * MLAG counts as configured if any one sign is present. Examples: domainId 5 alone gives true;
     * domainId 0 with every status "Disabled" and role and port channel "none" gives false. String
     * matches are case-sensitive.
     */
    private boolean isMlagConfigPresent(Map responseData){

            ONode oNode = ONode.load(responseData).get("mlag");
            int domainId = oNode.get("domainId").getInt();
            String adminStatus = oNode.get("adminStatus").getString();
            String operStatus = oNode.get("operStatus").getString();
            String selfRole = oNode.get("selfRole").getString();
            String portChannelId = oNode.get("peerLinkInfo").get("portChannelId").getString();
            return (  (   (domainId >=1 && domainId <=255)
                || (!(adminStatus.equals("Disabled")))
                || (!(operStatus.equals("Disabled")))
                || (!(selfRole.equals("none")))
                || (!(portChannelId.equals("none")))));
    }

    @Override
    public Msg validateStpPorts(List<SwitchPortConfig> stpPorts) {

        Msg m = new Msg();
        ArrayList<Callable<Msg>> callableStpArrayList = new ArrayList<>();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        new ArrayList<>();
        ArrayList<Msg> failMsgArrayList = new ArrayList<>();
        HashMap<String,Object> stpPortsStatus = new HashMap<>();
 
        try {
           
            for (final SwitchPortConfig d : stpPorts) {
                Callable<Msg> callable = new Callable<Msg>() {

                    @Override
                    public Msg call() throws Exception {

                        // The reply is tagged with the serial and the ports picked for it, so each
                        // success can be matched to its selection.
                        Msg call =switchInterface.stpPort(d.getSerail());
                        call.put("device",d.getSerail());
                        call.put("selected",d.getSelectedports());
                        return call;
                    }

                };
                callableStpArrayList.add(callable);
            }

        Msg msgMultiThread = multiThread.createFutureTask(callableStpArrayList);
        
        failMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) (msgMultiThread.get("result")))
                .get("failMsg");
        failMsgArrayList.forEach(failMsg ->LOG.info("validateStpPorts: MultiThreadImpl failMsg {}",failMsg));

        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) (msgMultiThread.get("result")))
                          .get("successMsg");

                for(final Msg s : successMsgArrayList){

                    StpPortStatus Pts =  ONode.deserialize(ONode.stringify(s.get("stpPortStatus")), StpPortStatus.class);
                    List<String> enabled = new ArrayList<>();
                    List<String> disabled = new ArrayList<>();
                    HashMap<String,Object> ports = new HashMap<>();
                    HashMap<String,Object> portsadd = new HashMap<>();
                    String serial = s.get("device").toString();
                    List<String> selected = (List<String>) s.get("selected");
                    Pts.getInstance().forEach(eachPort ->
                        eachPort.getPortList().forEach(portStatus -> {
                        // Only selected ports are classified. Selected ports the switch does not
                        // report end up in neither list, and a null selection gives two empty
                        // lists.
                        if (selected!=null && selected.contains(portStatus.getPortName())) {
                            // "enabled" means STP mode contains "enable" and the role is backup or
                            // alternate. Every other selected port goes to "disabled". A port
                            // listed under several instances is added once per instance.
                            if(portStatus.getMode().contains("enable")){
                                    if(portStatus.getRole().contains("backup") || portStatus.getRole().contains("alternate")){
                                        enabled.add(portStatus.getPortName());
                                    }
                                else{
                                        disabled.add(portStatus.getPortName());
                                    }                               
                             }else{
                                disabled.add(portStatus.getPortName());
                            }
                        }
                            
                    })
                    );

                portsadd.put("enabled",enabled);
                portsadd.put("disabled",disabled);
                // A serial that appears twice in stpPorts keeps only its last result.
                stpPortsStatus.put(serial,portsadd);
                
                }

        }catch(Exception e){
            m.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("validateStpPorts Exception Error", e);
        }

         m.put("stpPorts", stpPortsStatus);
         m.put("faileddevices",failMsgArrayList);

    return m;
  }

    @Override
    public Msg mlagShowConfig(int domainId, List<String> serial) {
        {
            Msg msg = new Msg();
            ArrayList<Callable<Msg>> mlag_show  = new ArrayList<>();
            MultiThreadImpl multiThread = new MultiThreadImpl();
            ArrayList<Msg> successList = new ArrayList<>();
            ArrayList<Msg> failList =  new ArrayList<>();
            Msg finalData =new Msg();


            try {
                for(final String mlagSerial : serial){

                    Callable<Msg> callable = new Callable<Msg>() {
                        @Override
                        public Msg call() throws Exception {
                            Msg devicelag = switchInterface.mlagShow(mlagSerial);
                            // Replies with a non-zero response code add no entry for their serial.
                            if(devicelag.getResp().getRespCode()==0){
                                LOG.info("resp of the mlag_show {}",devicelag);
                                HashMap<String,Object> mlagshow = (HashMap<String, Object>) devicelag.get("mlag");
                                // A match needs a non-zero domainId equal to the requested one.
                                if(!(mlagshow.get("domainId").equals(0)) && mlagshow.get("domainId").equals(domainId)){
                                    LOG.info(" checking domainID {}",mlagshow.get("domainId"));
                                    devicelag.remove("resp");
                                    finalData.put(mlagSerial,true);
                                }
                                else{
                                    finalData.put(mlagSerial,false);
                                }
                            }

                            // Removing "resp" leaves only the per-serial flags in data.
                            finalData.remove("resp");
                            // data is set from inside the tasks, so an empty serial list returns a
                            // reply with no data key.
                            msg.put("data", finalData);
                            return devicelag;
                        }
                    };
                    mlag_show.add(callable);
                }

                Msg msgMultiThread = multiThread.createFutureTask(mlag_show);

            // The success and fail lists are only logged. The reply carries nothing but data.
            ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) (msgMultiThread.get("result")))
                    .get("successMsg");
            successMsgArrayList.forEach(successMsg -> {
                successList.add(successMsg);
                LOG.info("finalStacking contains resp {}",successList);
            });

            ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result"))
                    .get("failMsg");
            failMsgArrayList.forEach(failMsg -> {
                failList.add(failMsg);
                LOG.info("Failed devices list {}",failList);
            });

            } catch (Exception e) {
                LOG.error("Mlag configuration Exception Error", e);
            }

            return msg;
        }
    }
}
