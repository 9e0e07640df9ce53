package com.torvilor.avcontroller.service.impl;
import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.StackSwitches;
import com.torvilor.avcontroller.pojo.SwcfgFanout;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.FlowException;
import com.torvilor.exceptions.ParamException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import org.noear.snack.ONode;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Device operations that fan out one switch proxy call per device through MultiThreadImpl and
 * merge the success and failure lists into one response.
 */
@Component
public class DeviceServiceImpl implements DeviceService {
    DbContext db1 = Config.db1;

    @Inject
    SwitchInterface switchInterface;
    @Inject
    SiteService siteService;


    private static Logger LOG = LoggerFactory.getLogger(DeviceServiceImpl.class);

    @Override
    public Msg getStackEligiblePortList(List<Device> stackdevices) {
        LOG.debug("DeviceServiceImpl getStackEligiblePortList {}", stackdevices);
        Msg msg = new Msg();
        try {

            MultiThreadImpl multiThread = new MultiThreadImpl();
            ArrayList<Callable<Msg>> callableStackingArrayList = new ArrayList<>();
            for (Device d : stackdevices) {
                Callable<Msg> callable = new Callable<Msg>() {
                    public Msg call() throws Exception {
                        // Each response is tagged with the serial and model so results can be
                        // matched to their device after the parallel run.
                        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
                        proxyRequest.setPath("/api/v1/swcfg_port?portid=all");
                        Msg call = switchInterface.call(proxyRequest);
                        call.put("device", d.getSerial());
                        call.put("switch", d.getSwitchModel());
                        return call;
                    }
                };
                callableStackingArrayList.add(callable);
            }

            Msg callMultiThread = multiThread.createFutureTask(callableStackingArrayList);
            // createFutureTask returns a message whose "result" map holds "successMsg" and
            // "failMsg" lists. Other methods here also read "success" and "fail" from it.
            ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) callMultiThread.get("result")).get("failMsg");

            failMsgArrayList.forEach(failMsg -> {
                LOG.info("getStackEligiblePortList: MultiThreadImpl failMsg {}", failMsg);
            });

            ArrayList<Msg> successMsgs = (ArrayList<Msg>) ((HashMap<String, Object>) callMultiThread.get("result")).get("successMsg");
            ArrayList<HashMap<String, Object>> Stackabledevices = new ArrayList<>();
            LOG.info("Sucess message data {}", ONode.stringify(successMsgs));

            ArrayList<Callable<Msg>> callableFiberArrayList = new ArrayList<>();
            for (Device d : stackdevices) {
                Callable<Msg> callable = new Callable<Msg>() {
                    public Msg call() throws Exception {
                        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
                        proxyRequest.setPath("/api/v1/fiber_optics");
                        Msg call = switchInterface.call(proxyRequest);
                        call.put("serial", d.getSerial());
                        call.put("switch", d.getSwitchModel());
                        return call;
                    }
                };
                callableFiberArrayList.add(callable);
            }

            Msg callMultiThreadFiber = multiThread.createFutureTask(callableFiberArrayList);
            ArrayList<Msg> successFiberMsgList = (ArrayList<Msg>) ((HashMap<String, Object>) callMultiThreadFiber.get("result")).get("successMsg");

            // Only devices whose port request succeeded are examined; the rest are already in
            // failMsgArrayList.
            for (Msg s : successMsgs) {
                String serial = s.get("device").toString();
                String smodel = s.get("switch").toString();
                SwcfgFanout swcfgFanout = ONode.deserialize(ONode.stringify(s.get("switchPortConfig")), SwcfgFanout.class);
                ArrayList<HashMap<String, Object>> portsStackable = new ArrayList<>();
                LOG.debug("switchPortConfig data per device {}", ONode.stringify(swcfgFanout));

                // forEach cannot break, so this flag makes the remaining ports of this device
                // return early once a port fails validation. Ports already collected before the
                // failing port are still reported for the device at the end.
                AtomicReference<Boolean> breakLoop = new AtomicReference<>(false);

                // Root port numbers of fanned-out member ports. A master port (rootPortNum -1)
                // whose number appears here is marked not stack capable. This must run before the
                // loop below, which reads stackCapable.
                Set<Integer> fannedOutMasterInterfaceSet = swcfgFanout.getOnlyFannedOutMembers().stream().map(SwcfgFanout.Fanout::getRootPortNum).collect(Collectors.toSet());

                swcfgFanout.getAllPorts().stream().filter(eachPort -> fannedOutMasterInterfaceSet.contains(eachPort.getPortNum())).filter(eachPort -> eachPort.getRootPortNum() == -1).forEach(eachPort -> eachPort.setStackCapable("no"));

                swcfgFanout.getAllPorts().forEach((port) -> {
                    if (breakLoop.get()) {
                        return;
                    }
                    HashMap<String, Object> m = new HashMap<>();

                    if (port.getPortName() != null) {
                        // Ports reporting link speed "1000 Full" are left out entirely and are not
                        // counted as failures. A null link speed throws here, and the whole call
                        // ends in the outer catch with UNKONOW_ERROR.
                        if (!port.getLinkSpeed().equals("1000 Full")) {

                            m.put("portName", port.getPortName());
                            m.put("portNum", port.getPortNum());
                            m.put("rootPortNum", port.getRootPortNum());
                            m.put("pid", String.valueOf(port.getId()));
                            m.put("portType", port.getPortType());


                            // Fiber results are keyed by "serial", while port results are keyed by
                            // "device". If there is no match or the fiber call failed, portType
                            // keeps the value reported by swcfg_port.
                            Optional<Msg> fiberMsg = successFiberMsgList.stream().filter((eachMsg) -> eachMsg.get("serial").toString().equals(serial)).findFirst();

                            if (fiberMsg.isPresent()) {
                                if (fiberMsg.get().getResp().getRespCode() == 0) {

                                    ArrayList<HashMap<String, String>> fiberOpticsList = new ArrayList<>();
                                    fiberOpticsList = fiberMsg.get().get("fiberOptics");

                                    fiberOpticsList.forEach((fiberOptics) -> {
                                        String portName = fiberOptics.get("portName");
                                        if (port.getPortName().equals(portName)) {
                                            // A compliance string containing "-T" in any case is
                                            // treated as copper. Any other matched entry is fiber,
                                            // and it overrides the portType set above.
                                            if (fiberOptics.get("compliance").toUpperCase().contains("-T")) {
                                                // copper
                                                m.put("portType", "Copper");

                                            } else {
                                                // fiber
                                                m.put("portType", "Fiber");
                                            }
                                        }
                                    });
                                } else {
                                    LOG.error("fiberMsg failed : {}", fiberMsg.get().getResp());
                                }
                            } else {
                                LOG.error("serial not present in list of fiberMsg : {}", serial);
                            }

                            if (port.getStackCapable() != null) {
                                m.put("stackCapable", port.getStackCapable());
                                portsStackable.add(m);

                            } else {
                                Msg ms = new Msg();
                                ms.put("device", serial);
                                ms.put("switch", smodel);
                                ms.setRespCode(ErrorCode.SWCFG_PORT_CAPABLE_MISSING);
                                // This is the same list returned by the first batch of switch
                                // calls, so per-port validation failures end up in "faileddevices"
                                // next to request failures.
                                failMsgArrayList.add(ms);
                                breakLoop.set(true);

                            }

                        }
                    } else {
                        Msg ms = new Msg();
                        ms.put("device", serial);
                        ms.put("switch", smodel);
                        ms.setRespCode(ErrorCode.SWCFG_PORT_NAME_MISSING);
                        failMsgArrayList.add(ms);
                        breakLoop.set(true);

                    }
                });
                // A device with no reportable ports is omitted from portsStackable rather than
                // listed empty.
                if (!portsStackable.isEmpty()) {
                    HashMap<String, Object> deviceadd = new HashMap<>();
                    deviceadd.put(serial, portsStackable);

                    Stackabledevices.add(deviceadd);
                }

            }
            msg.put("portsStackable", Stackabledevices);
            msg.put("faileddevices", failMsgArrayList);


        } catch (Exception e) {

            // Any other error discards partial results; the message carries only the error code.
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("DeviceServiceImpl getStackEligiblePortList Error", e);
        }
        return msg;

    }

    @Override
    public Msg stackDevices(StackSwitches stacking) throws ParamException {
        Msg msg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> deviceStackingData = new ArrayList<>();
        ArrayList<Msg> finalStacking = new ArrayList<>();
        ArrayList<Msg> failmsg = new ArrayList<>();
        List<String> tempSerial = new ArrayList<>();

        try {
            // Stacking accepts exactly two switches; any other count returns
            // TWO_DEVICES_REQUIRED_FOR_STACKING without contacting a device.
            if (stacking.getSwitches().size() == 2) {
                for (StackSwitches.Switch d : stacking.getSwitches()) {
                    Callable<Msg> callable = new Callable<Msg>() {

                        @Override
                        public Msg call() throws Exception {
                            ProxyRequest request = new ProxyRequest("POST", d.getSerial());
                            LOG.info("device serial {}", d.getSerial());
                            // The r_timeout header is set on this request only.
                            request.getHeaders().put("r_timeout", "120000");
                            request.setPath("/api/v1/auto_stacking");

                            HashMap<String, Object> autoStakingMap = new HashMap<>();
                            HashMap<String, Object> switchStacking = new HashMap<>();
                            switchStacking.put("serial", d.getSerial());
                            switchStacking.put("model", d.getModel());
                            switchStacking.put("stackPortList", d.getStackPortList());
                            switchStacking.put("management", d.isManagement());
                            List<String> a = d.getStackPortList();
                            // The first stack port must be in unit/slot/port form, for example
                            // "1/0/49", which gives unit 1. Any other shape returns
                            // PORT_FORMAT_ERROR without calling the switch.
                            String[] splitPorts = a.get(0).split("/");

                            if (splitPorts.length == 3) {

                                switchStacking.put("unit", Integer.parseInt(splitPorts[0]));
                                autoStakingMap.put("stacking", switchStacking);

                                String body = ONode.stringify(autoStakingMap);
                                LOG.info("body of the autoStakingMap {}", body);
                                request.setBody(body);

                                Msg msg1 = switchInterface.call(request);
                                LOG.info("msg1 contains resp {}", msg1);
                                msg1.put("serial", d.getSerial());
                                // This records serials that were actually sent the stacking
                                // request. It is joined into stack_progress_devices later.
                                tempSerial.add(d.getSerial());

                                return msg1;
                            } else {
                                Msg m = new Msg();
                                m.put("serial", d.getSerial());
                                m.getResp().setRespCode(ErrorCode.PORT_FORMAT_ERROR);

                                return m;
                            }

                        }

                    };

                    deviceStackingData.add(callable);
                }

                Msg msgMultiThread = multiThread.createFutureTask(deviceStackingData);
                ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) msgMultiThread.get("result")).get("failMsg");

                failMsgArrayList.forEach((failMsg) -> {

                    failmsg.add(failMsg);
                    LOG.info("failmsg contains resp {}", failmsg);

                });

                // update system name for all the devices
                if (failmsg.isEmpty()) {
                    ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) msgMultiThread.get("result")).get("successMsg");
                    successMsgArrayList.forEach((successMsg) -> {
                        finalStacking.add(successMsg);

                        try {
                            if (successMsgArrayList.size() == stacking.getSwitches().size()) {

                                Msg updateSysName = updateSystemNameForStackDevices(stacking);
                                ArrayList<Msg> sysUpdatefailMsgList = (ArrayList<Msg>) ((HashMap<String, Object>) updateSysName.get("result")).get("failMsg");
                                if (!sysUpdatefailMsgList.isEmpty()) {
                                    // This is caught by the generic catch inside this lambda. It
                                    // only logs and skips the database flags for this device; the
                                    // response code stays unchanged.
                                    throw new FlowException(ErrorCode.FAILED_TO_UPDATE_SYSTEM_NAME);
                                }

                                String serialNum = successMsg.get("serial").toString();
                                String tempSerialString = String.join(",", tempSerial);

                                // These three flags record a stack in progress: the comma-joined
                                // serials that were sent the request and the switch list as JSON.
                                // deleteStackConfig resets them to 0 and empty strings.
                                db1.table("device").whereEq("serial", serialNum).set("stack_inprogress", 1).update();
                                db1.table("device").whereEq("serial", serialNum).set("stack_progress_devices", tempSerialString).update();
                                db1.table("device").whereEq("serial", serialNum).set("stack_progress_ports", ONode.stringify(stacking.getSwitches())).update();
                            }
                        } catch (SQLException e) {
                            LOG.error("SQLException", e);
                        } catch (Exception e) {
                            LOG.error("Exception", e);
                        }

                        LOG.info("finalStacking contains resp {}", finalStacking);


                    });


                } else {
                    msg.getResp().setRespCode(ErrorCode.STACKING_CONFIG_FAILED);
                }
            } else {
                msg.setRespCode(ErrorCode.TWO_DEVICES_REQUIRED_FOR_STACKING);
            }

        } catch (Exception e) {
            // An unexpected error leaves the response code unchanged and returns whatever lists
            // were collected so far.
            LOG.error("Exception Error for the autoStacking", e);

        }

        msg.put("stacking", finalStacking);
        msg.put("failedMsg", failmsg);
        LOG.info(" last return msg contains resp {}", msg);

        return msg;
    }

    /**
     * Sends the same system name from the stacking request to every switch in parallel. The caller
     * reads "result.failMsg" of the returned message.
     */
    private Msg updateSystemNameForStackDevices(StackSwitches stacking) {
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> deviceSysNameUpdate = new ArrayList<>();

        for (StackSwitches.Switch d : stacking.getSwitches()) {
            Callable<Msg> callable = new Callable<Msg>() {

                @Override
                public Msg call() throws Exception {
                    return modifySystemName(d.getSerial(), stacking.getSystemName(), "");

                }

            };

            deviceSysNameUpdate.add(callable);
        }

        Msg msgMultiThread = multiThread.createFutureTask(deviceSysNameUpdate);
        return msgMultiThread;
    }

    @Override
    public Msg deviceReboot(List<String> serial) {
        Msg m = new Msg();
        ArrayList<Callable<Msg>> reboot = new ArrayList<>();
        MultiThreadImpl multiThread = new MultiThreadImpl();

        try {
            List<Device> d = db1.table("device").whereIn("serial", serial).andEq("device_type", "Switch").selectList("*", Device.class);
            for (Device device : d) {
                Callable<Msg> callable = new Callable<Msg>() {
                    int delay = 1;

                    @Override
                    public Msg call() throws Exception {
                        // The reboot runs on its own thread, so the callable returns at once.
                        // createFutureTask therefore does not wait for any reboot, and the shared
                        // response object is returned for every device.
                        new Thread(() -> {
                            String token = "";

                            token = device.getToken();
                            switchInterface.delayreboot(device.getIpAddress(), token, delay);
                        }).start();
                        return m;
                    }
                };
                reboot.add(callable);
            }

            multiThread.createFutureTask(reboot);


            // This runs in the background for every requested serial, including those filtered out
            // as non-switches. The caller gets the response before it finishes.
            CompletableFuture.runAsync(() -> updateDeviceStatus(serial, 2L, 15L));
        } catch (Exception e) {
            LOG.error("deviceReboot for stacking Exception Error", e);
        }
        return m;
    }

    @Override
    public Msg deleteStackConfig(HashMap<String, String> delete) {
        Msg m = new Msg();
        ArrayList<Callable<Msg>> deleteConfig = new ArrayList<>();
        ArrayList<String> revertStacking = new ArrayList<>();

        MultiThreadImpl multiThread = new MultiThreadImpl();
        try {
            for (String deviceSerial : delete.keySet()) {
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {
                        Msg deleteCall = switchInterface.deleteStacking(deviceSerial);
                        deleteCall.put("serial", deviceSerial);
                        return deleteCall;
                    }

                };

                deleteConfig.add(callable);
            }

            Msg msgMultiThread = multiThread.createFutureTask(deleteConfig);
            ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) msgMultiThread.get("result")).get("failMsg");
            ArrayList<String> fail = (ArrayList<String>) ((HashMap<String, Object>) msgMultiThread.get("result")).get("fail");

            if (!failMsgArrayList.isEmpty()) {
                // A partial failure only sets the code. Devices whose delete succeeded are still
                // renamed and have their stacking flags reset below.
                m.getResp().setRespCode(ErrorCode.REMOVING_STACK_CONFIGURATION_FAILED);
            }

            ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) msgMultiThread.get("result")).get("successMsg");
            ArrayList<String> success = (ArrayList<String>) ((HashMap<String, Object>) msgMultiThread.get("result")).get("success");

            successMsgArrayList.forEach((successMsg -> {
                // The per-device resp is dropped before the message is used.
                successMsg.remove("resp");
                revertStacking.add(String.valueOf(success));

                try {

                    String serialNum = successMsg.get("serial").toString();
                    // The value in the map is the system name to restore for that serial.
                    modifySystemName(serialNum, delete.get(serialNum), "");
                    db1.table("device").whereEq("serial", serialNum).set("stack_inprogress", 0).update();
                    db1.table("device").whereEq("serial", serialNum).set("stack_progress_devices", "").update();
                    db1.table("device").whereEq("serial", serialNum).set("stack_progress_ports", "").update();
                } catch (SQLException se) {
                    LOG.error("SQLException delete auto_stacking", se);
                }

            }));

            m.put("failedDevices", fail);
            m.put("revertStacking", success);

        } catch (Exception e) {
            LOG.error("Exception Error for the deleteStackConfig", e);
        }
        return m;

    }

    @Override
    public Msg getPtpStatus(Long siteId, List<String> devices) {
        Msg returnMsg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        List<String> errorDevices = new ArrayList<>();
        Map msgMap = new HashMap<>();
        List<HashMap<String, String>> switchMap = new ArrayList<>();
        try {
            //check SiteId is exists
            Site site = siteService.findSiteById(siteId);
            if(site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }

            // Only switches with status 1 and failed_login 0 on this site qualify.
            List<Device> deviceList = db1.table("device")
                    .whereEq("site_id", siteId)
                    .andEq("status", 1)
                    .andEq("failed_login",0)
                    .andIn("serial", devices)
                    .andEq("device_type", "Switch")
                    .selectList("*", Device.class);


            // This is all or nothing: every requested serial must match an active, logged-in
            // switch on the site. A duplicate serial in the request also makes the sizes differ,
            // which gives DEVICE_NOT_EXISTS with an empty errorDevices list.
            if (deviceList.size() == devices.size()) {
                for (Device device : deviceList) {
                    Callable<Msg> callable = new Callable<Msg>() {
                        @Override
                        public Msg call() throws Exception {
                            LOG.info("DeviceServiceImpl: MultiThreadImpl getPtpStatus {}", device.getSerial());
                            Msg swResponse = switchInterface.fetchPtpCfg(device.getSerial());
                            swResponse.put("serial", device.getSerial());
                            return swResponse;
                        }
                    };
                    callableArrayList.add(callable);
                }
                Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
                ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) msgMultiThread.get("result")).get("failMsg");

                failMsgArrayList.forEach((failMsg) -> {
                    LOG.error("DeviceServiceImpl: MultiThreadImpl getPtpStatus failMsg {}", failMsg);
                    errorDevices.add(failMsg.get("serial"));
                });

                // A single failed device suppresses the PTP results of all the others.
                if (errorDevices.isEmpty()) {
                    ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) msgMultiThread.get("result")).get("successMsg");
                    for (Msg successMsg : successMsgArrayList) {
                        LOG.debug("DeviceServiceImpl: MultiThreadImpl getPtpStatus successMsg {}", successMsg);
                        // Only ptpMode 1 is reported as enabled; any other value is reported as
                        // disabled.
                        int ptp = ONode.load(successMsg).select("$.switchPtpCfg.ptpMode").getInt();
                        String deviceSerial = (String) successMsg.get("serial");
                        HashMap<String, String> devicePTP = new HashMap<>();
                        devicePTP.put("serial", deviceSerial);
                        devicePTP.put("ptpStatus", ptp == 1 ? "enabled" : "disabled");
                        switchMap.add(devicePTP);
                    }
                } else {

                    LOG.error("getPtpStatus failed for the device/devices");
                    returnMsg.getResp().setRespCode(ErrorCode.GET_PTP_STATUS_FAILED);
                }
            } else {
                List<String> deviceSerials = deviceList.stream().map(Device::getSerial).collect(Collectors.toList());
                errorDevices.addAll(devices.stream()
                        .filter(device -> !deviceSerials.contains(device))
                        .collect(Collectors.toList()));
                LOG.error("Not all devices available with the given site {}: Devices not available : {}", siteId, errorDevices);
                returnMsg.setRespCode(ErrorCode.DEVICE_NOT_EXISTS);
            }

            msgMap.put("devices", switchMap);
            msgMap.put("errorDevices", errorDevices);
            returnMsg.put("data", msgMap);
        } catch (FlowException fe) {
            LOG.error("Exception occurred: {}", fe.getMsg().getResp().getRespMsg());
            // The FlowException message replaces the whole response, so no "data" entry is
            // returned in that case.
            returnMsg = fe.getMsg();

        } catch (SQLException se) {
            LOG.error("SQLException occurred: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        }
        return returnMsg;
    }

}
