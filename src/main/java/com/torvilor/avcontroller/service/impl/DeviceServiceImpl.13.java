package com.torvilor.avcontroller.service.impl;
import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.discovery.DiscoveryUtil;
import com.torvilor.avcontroller.discovery.boujour.BonjourServiceDiscovery;
import com.torvilor.avcontroller.dto.ApIpSettingDTO;
import com.torvilor.avcontroller.dto.IpInfo;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.VlanProfile;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.ManagementDevice;
import com.torvilor.avcontroller.pojo.VlanRouting;
import com.torvilor.avcontroller.service.ApDeviceService;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.ParamException;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.noear.snack.ONode;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.noear.weed.DbTableQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DeviceServiceImpl implements DeviceService {
    /**
     * Taken from the shared Config.db1 when the component is built, so every method here uses the
     * same database context.
     */
    DbContext db1 = Config.db1;
    @Inject
    SwitchInterface switchInterface;
    @Inject
    DiscoveryUtil discoveryUtil;
    @Inject
    BonjourServiceDiscovery bonjourServiceDiscovery;
    @Inject
    ApDeviceService apDeviceService;
    private static Logger LOG = LoggerFactory.getLogger(DeviceServiceImpl.class);

    private Msg updateAPDevices(List<ManagementDevice> apList) {
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> apCallableList = new ArrayList<>();
        for (ManagementDevice deviceManagementVlan : apList) {
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    LOG.info("DeviceServiceImpl: MultiThreadImpl deviceManagementVlan {}", deviceManagementVlan);
                    ApIpSettingDTO apIpSettingDTO = new ApIpSettingDTO();
                    apIpSettingDTO.setManagementVlanID(String.valueOf(deviceManagementVlan.getVlan()));
                    apIpSettingDTO.setUntaggedVlanID(String.valueOf(deviceManagementVlan.getVlan()));

                    // Protocol type 3 sends a full static address setup with fixed public DNS
                    // servers; any other type sends only status "1" and leaves addressing to the
                    // AP.
                    if (deviceManagementVlan.getProtocolType() == 3) {
                        apIpSettingDTO.setDhcpClientStatus("3");
                        apIpSettingDTO.setDefaultGateway(deviceManagementVlan.getGateway());
                        apIpSettingDTO.setPrimaryDNS("8.8.8.8");
                        apIpSettingDTO.setSecondaryDNS("8.8.4.4");
                        apIpSettingDTO.setIpAddress(deviceManagementVlan.getIp());
                        apIpSettingDTO.setSubNetMask(deviceManagementVlan.getMask());
                    } else {
                        apIpSettingDTO.setDhcpClientStatus("1");
                    }
                    Msg msg = apDeviceService.changeApIpSettings(ComponentManager.currentSiteId, deviceManagementVlan.getSerial(), apIpSettingDTO);
                    // Each result carries its device under "device" so failures can be traced back
                    // to the device that caused them.
                    msg.put("device", deviceManagementVlan);
                    return msg;
                }
            };
            apCallableList.add(callable);
        }
        Msg msgMultiThread = multiThread.createFutureTask(apCallableList);
        return msgMultiThread;
    }

    public  Msg updateRouterMVlan(ManagementDevice router, int managementVlanId) throws SQLException {
        Device routerD = new Device();
        routerD=(Device) ((DbTableQuery) db1
                .table("device")
                .whereEq("serial", router.getSerial()))
                .selectItem("*", Device.class);
        Msg msg = new Msg();
        // First GET request
        ProxyRequest proxyRequest = new ProxyRequest("GET", router.getSerial());
        proxyRequest.setPath("/api/v2/vlan");
        msg = switchInterface.call(proxyRequest);
        if (msg.getResp().getRespCode() == 0) {
            // Parse JSON response
            List<VlanProfile> routerVlans = (List<VlanProfile>) ONode.deserialize(ONode.stringify(msg.get("vlanConfig")), new ArrayList<VlanProfile>() {
            }.getClass());

            // Modify the VLAN settings
            for (VlanProfile profile : routerVlans) {
                // The VLAN matching the router's own VLAN becomes the management VLAN, gets the
                // router's IP and mask, and carries the router's LAN port untagged.
                if (profile.getVlanId() == router.getVlan()) {
                    IpInfo ipInfoupdate = new IpInfo();
                    ipInfoupdate.setIpAddr(router.getIp());
                    ipInfoupdate.setIpMask(router.getMask());
                    profile.setManagementVlan(1);
                    profile.setIpInfo(ipInfoupdate);
                    List<Integer> untaggedPorts = profile.getAssignedUntagPort();
                    if (untaggedPorts == null) {
                        untaggedPorts = new ArrayList<>();
                    }
                    if(!untaggedPorts.contains(routerD.getLanId())) {
                        untaggedPorts.add(routerD.getLanId());
                        profile.setAssignedUntagPort(untaggedPorts);
                    }
                    List<Integer> taggedPorts = profile.getAssignedtagPort();

                    if (taggedPorts != null) {
                        Device finalRouterD = routerD;
                        taggedPorts.removeIf(p -> p == finalRouterD.getLanId());
                        profile.setAssignedtagPort(taggedPorts);
                    }
                } else {
                    // When a management VLAN other than 1 is given, that VLAN is unflagged as
                    // management; with 1 no other profile is unflagged.
                    if (managementVlanId != 1) {
                        if (managementVlanId == profile.getVlanId()) {
                            profile.setManagementVlan(0);
                        }
                    }
                    // On every other VLAN the LAN port moves from untagged to tagged, so it stays
                    // untagged on exactly one VLAN.
                    List<Integer> untaggedPorts = profile.getAssignedUntagPort();
                    if (untaggedPorts != null) {
                        Device finalRouterD1 = routerD;
                        untaggedPorts.removeIf(p -> p == finalRouterD1.getLanId());
                        profile.setAssignedUntagPort(untaggedPorts);
                    }
                    List<Integer> taggedPorts = profile.getAssignedtagPort();
                    if (taggedPorts == null) {
                        taggedPorts = new ArrayList<>();
                    }
                    if(!taggedPorts.contains(routerD.getLanId())) {
                        taggedPorts.add(routerD.getLanId());
                        profile.setAssignedtagPort(taggedPorts);
                    }
                }
            }
            // Post the whole VLAN list back to the router
            ProxyRequest updateRequest = new ProxyRequest("POST", router.getSerial());
            updateRequest.setPath("/api/v2/vlan");
            //Prepare enclosed data
            String requestBody = "{\"editVlan\":" + ONode.stringify(routerVlans) + "}";
            LOG.info("postRouterProfiles: request body: {}", requestBody);
            updateRequest.setBody(requestBody);
            // Second request (POST) to update the VLAN settings
            updateRequest.setPath("/api/v2/vlan");
            msg = switchInterface.call(updateRequest);

            return msg;
        }
        // Reached only when the initial GET fails; the POST result is returned as is.
        msg.setRespCode(ErrorCode.FAILED_TO_UPDATE_ROUTER_VLAN_INFO);
        return msg;
    }

    public Msg checkRouterManagement(Device router, Long siteid) {

        Msg msg = new Msg();

        try {

            // fetch management vlan id
            int managementVlanId = getManagementVlan(siteid);

            // fetch all vlan info of engage
            Msg engageVlans = switchInterface.getVlanDhcpPools(siteid);

            if (engageVlans.getResp().getRespCode() != 0) {
                msg.setRespCode(ErrorCode.ROUTER_GETVLAN);
                return msg;
            }

            List<Map<String, Object>> engageVlansList = (List<Map<String, Object>>) engageVlans.get("allVlansIpslist");
            Map<String, Object> matchingEngageVlan = null;
            for (Map<String, Object> vlan : engageVlansList) {
                if (((Number) vlan.get("vlanId")).intValue() == managementVlanId) {
                    matchingEngageVlan = vlan;
                    // Falls through with a fresh Msg when the management VLAN is absent from the
                    // site's VLAN list, so that case gets no error code set here.
                    break;
                }
            }

            if (matchingEngageVlan != null) {
                // A one-thread pool lets the router read run on its own thread; the caller still
                // blocks on get() below until it returns or throws.
                ExecutorService executorService = Executors.newFixedThreadPool(1);
                Future<Msg> vlanRouters = executorService.submit(() -> {
                    LOG.info("started calling {}: at {}", "/api/v2/interface", LocalDateTime.now());
                    ProxyRequest proxyRequest = new ProxyRequest("GET", router.getSerial());
                    proxyRequest.setPath("/api/v2/vlan");
                    return switchInterface.formApUrlConnection(router, null, proxyRequest);
                });
                // let the pool thread end once the submitted task is done
                executorService.shutdown();
                // get() rethrows a task failure wrapped in ExecutionException, which the outer
                // catch maps to ROUTER_GETVLAN.
                Msg vlanResponse = vlanRouters != null ? vlanRouters.get() : null;

                if (vlanResponse != null && vlanResponse.getResp().getRespCode() == 0) {
                    // Parse JSON response
                    List<VlanProfile> routerVlans = (List<VlanProfile>) ONode.deserialize(ONode.stringify(vlanResponse.get("vlanConfig")), new ArrayList<VlanProfile>() {}.getClass());

                    // Find the management VLAN on the router
                    for (VlanProfile vlan : routerVlans) {
                        if (vlan.getVlanId() == managementVlanId) {
                            String routerIp = vlan.getIpInfo().getIpAddr();
                            String engageIp = (String) matchingEngageVlan.get("ipAddr");
                            String engageMask = (String) matchingEngageVlan.get("ipMask");
                            // The router's address on the management VLAN must share the subnet
                            // given by the address and mask reported in the site's VLAN list; only
                            // the latter's mask is used.
                            if (isInSameSubnet(routerIp, engageIp, engageMask)) {
                                msg.setRespCode(ErrorCode.SUCCESS);
                                return msg;
                            } else {
                                msg.setRespCode(ErrorCode.ROUTER_IP_OUT_OF_RANGE);
                                return msg;
                            }
                        }
                    }
                    msg.setRespCode(ErrorCode.VLAN_NOT_FOUND);
                    return msg;

                }
                msg.setRespCode(ErrorCode.ROUTER_GETVLAN);
                return msg;
            }
        } catch (Exception e) {
            LOG.error("Error checking router management: ", e);
            msg.setRespCode(ErrorCode.ROUTER_GETVLAN);
        }
        return msg;
    }

    private boolean isInSameSubnet(String ip1, String ip2, String subnetMask) {
        try {
            long ip1Long = ipToLong(ip1);
            long ip2Long = ipToLong(ip2);
            long maskLong = ipToLong(subnetMask);

            return (ip1Long & maskLong) == (ip2Long & maskLong);
        } catch (Exception e) {
            LOG.error("Error checking subnet: ", e);
            // Any parse failure, including null input or fewer than four dotted parts, is treated
            // as "not in the same subnet".
            return false;
        }
    }

    private long ipToLong(String ipAddress) {
        String[] ipParts = ipAddress.split("\\.");
        return (Long.parseLong(ipParts[0]) << 24) +
                (Long.parseLong(ipParts[1]) << 16) +
                (Long.parseLong(ipParts[2]) << 8) +
                Long.parseLong(ipParts[3]);
    }

    private void processUpdateResult(Msg result, List<ManagementDevice> errorList) {
        // Expects the batch result under "result" with "successMsg" and "failMsg" lists; successes
        // are only logged, and each failure's "device" entry is appended to errorList.
        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap) result.get("result")).get("successMsg");
        successMsgArrayList.forEach(successMsg -> {
            LOG.debug("DeviceServiceImpl: MultiThreadImpl successMsg {}", successMsg);
        });
        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap) result.get("result")).get("failMsg");
        failMsgArrayList.forEach(failMsg -> {
            errorList.add(failMsg.get("device"));
        });
    }

    @Override
    public Msg updateOOB(List<ManagementDevice> deviceManagementVlanList) throws ParamException {
        Msg msg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        List<ManagementDevice> timeoutIOErrMDList = new ArrayList<ManagementDevice>();
        List<ManagementDevice> finalErrMDList = new ArrayList<ManagementDevice>();
        for (ManagementDevice deviceManagementVlan : deviceManagementVlanList) {
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    LOG.info("DeviceServiceImpl: MultiThreadImpl updateOOB deviceManagementVlan {}", deviceManagementVlan);
                    Msg msg = switchInterface.updateOOB(deviceManagementVlan);
                    msg.put("device", deviceManagementVlan);
                    return msg;
                }
            };
            callableArrayList.add(callable);
        }
        Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("successMsg");
        successMsgArrayList.forEach(successMsg -> {
            LOG.debug("DeviceServiceImpl: MultiThreadImpl updateOOB successMsg {}", successMsg);
        });
        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("failMsg");
        failMsgArrayList.forEach(failMsg -> {
            LOG.error("DeviceServiceImpl: MultiThreadImpl updateOOB failMsg {}", failMsg);
            ManagementDevice managementDevice1 = failMsg.get("device");
            //Timeout or io exception errors go in this list for later processing
            if ((failMsg.getResp().getRespCode() == ErrorCode.IO_EXCEPTION.getCode() || failMsg.getResp().getRespCode() == ErrorCode.TIMEOUT.getCode()) && (managementDevice1.getProtocolType() != 2)) {
                timeoutIOErrMDList.add(managementDevice1);
            } else {
                finalErrMDList.add(failMsg.get("device"));
            }
        });

        if (timeoutIOErrMDList.size() > 0) {
            // Both discovery mechanisms are restarted before the recheck so devices that changed
            // address can be found again.
            discoveryUtil.reInit();
            bonjourServiceDiscovery.reInit();
            try {
                //Validate again.
                ArrayList<Callable<Msg>> callableErrDevArrayList = new ArrayList<>();
                for (ManagementDevice managementDevice : timeoutIOErrMDList) {
                    Callable<Msg> callable = new Callable<Msg>() {
                        @Override
                        public Msg call() throws Exception {
                            LOG.info("Validating failed managementDevice to check connectivity post resync trigger {}", managementDevice);
                            ProxyRequest proxyRequest = new ProxyRequest("GET", managementDevice.getSerial());
                            proxyRequest.setPath("/api/v1/device_info");
                            Msg call = switchInterface.call(proxyRequest);
                            call.put("device", managementDevice);
                            return call;
                        }
                    };
                    callableErrDevArrayList.add(callable);
                }

                long resyncTime = 10;
                // wait for rediscovery before validating
                Thread.sleep(1000 * resyncTime);
                Msg callMultiThread = multiThread.createFutureTask(callableErrDevArrayList);
                ArrayList<Msg> failCallArrayList = (ArrayList<Msg>) ((HashMap) callMultiThread.get("result")).get("failMsg");
                // The recheck result is only logged; it does not change what is returned.
                failCallArrayList.forEach(failMsg -> {
                    LOG.error("SwitchInterfaceImpl: MultiThreadImpl updateOOB validate after reinit discovery, failMsg {}", failMsg);
                    if ((failMsg.getResp().getRespCode() != 0)) {
                        LOG.info("Device may not got ip from DHCP Server within timeout period OR discovery is not completed within timeout.");
                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag so callers can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }

        // The response holds only the devices whose failure was not a timeout or IO error, or
        // whose protocol type is 2.
        msg.put("erroredDeviceList", finalErrMDList);
        LOG.debug("updateOOB msg {}", ONode.stringify(msg));
        return msg;
    }

    @Override
    public Msg fetchAllPortMappedSwitches(Long siteid, Integer vlanid) throws ParamException {
        Msg msg = new Msg();
        List<Device> device = null;
        List<Msg> switches = new ArrayList<>();
        List<String> otherswitchesips = new ArrayList<>();
        try {
            device = ((DbTableQuery) db1.table("device")
                    .whereEq("status", 1)
                    .andEq("site_id", siteid).andEq("device_type", "Switch")).selectList(
                    "*", Device.class);
            LOG.info("DeviceServiceImpl: fetchAllPortMappedSwitches full devices 2ndplace db {}", device);

        } catch (Exception throwables) {
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("db error fetchAllPortMappedSwitches", throwables);

        }
        Msg getfilterswitch = new Msg();
        Msg Dhcpstate = new Msg();
        Msg switchdata = new Msg();
        VlanRouting vlanRouting=null;
        for(Device deviceip : device)
        {
            getfilterswitch = switchInterface.getPortMappedSwitch(deviceip.getIpAddress(),deviceip.getToken(),vlanid);
            LOG.debug("getfilterswitch {}",(Object) (getfilterswitch.get("switchConfigVlan")));
            Dhcpstate = switchInterface.getDeviceDhcpStatus(deviceip,vlanid);
            //code for to get routing switch ips
            Msg vlanRoutingMsg = switchInterface.getVlanRouting(deviceip.getSerial(), vlanid);
            // The DHCP status is set once any switch reports Enabled and is never reset for later
            // switches.
            if(Dhcpstate.get("dhcpStatus") == "Enabled")
            {
                msg.put("dhcpStatus","Enabled");
            }
            // Overwritten on every switch, so the last switch in the list decides defaultRouter.
            msg.put("defaultRouter",Dhcpstate.get("defaultRouter"));
            if(getfilterswitch.get("switchConfigVlan") == "true")
            {
                switchdata.put("serial",deviceip.getSerial());
                switchdata.put("switchModel",deviceip.getSwitchModel());
                switchdata.put("systemName",deviceip.getSystemName());
                switchdata.put("macAddress",deviceip.getMacAddress());
                switchdata.put("ipAddress",deviceip.getIpAddress());
                // adding discription of other switches
                try {
                    if (vlanRoutingMsg.getResp().getRespCode() == 0) {
                        vlanRouting = (VlanRouting) ONode.deserialize(ONode.stringify(
                                        vlanRoutingMsg.get("vlanRouting")),
                                VlanRouting.class);
                        if (vlanRouting != null && vlanRouting.getIpAddr() != null && !(vlanRouting.getIpAddr().equals("0.0.0.0")) && !(vlanRouting.getIpAddr().equals("N/A"))) {
                            otherswitchesips.add(vlanRouting.getIpAddr());
                        }
                    }
                    // The status entry is stripped so each row carries only device fields.
                    switchdata.remove("resp");
                    switches.add(switchdata);
                    // A fresh Msg per matching switch keeps rows from sharing one map.
                    switchdata = new Msg();
                } catch (Exception throwables) {
                    msg.setRespCode(ErrorCode.UNKONOW_ERROR);
                    LOG.error("Form data for fetchAllPortMappedSwitches ", throwables);
                }
            }

        }
        try {
            msg.put("otherswitchesips", otherswitchesips);
            msg.put("rows",switches);
            LOG.debug("DeviceServiceImpl fetchAllPortMappedSwitches msg data : {}", ONode.stringify(msg));
        } catch (Exception throwables) {
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("Form all data for fetchAllPortMappedSwitches", throwables);
        }
        return msg;
    }

    @Override
    public Msg fetchAllhostGatewayList(Long siteid,String serial,Integer vlanid) throws ParamException {

        Msg msg = new Msg();
        List<Device> device = null;
        List<Msg> switches = new ArrayList<>();
        try {
            device = ((DbTableQuery) db1.table("device")
                    .whereEq("serial",serial)
                    .andEq("site_id", siteid).andEq("device_type", "Switch")).selectList(
                    "*", Device.class);
            LOG.info("DeviceServiceImpl: fetchAllhostGatewayList full devices 2ndplace db {}", device);

        } catch (Exception throwables) {
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("db error fetchAllhostGatewayList", throwables);

        }
        Msg getlistdata = new Msg();
        Msg switchdata =  new Msg();
        // One row per matching device, each the VLAN IP and mask result with its status entry
        // removed.
        for(Device deviceip : device)
        {
            getlistdata = switchInterface.getVlanIpAndMask(deviceip,vlanid);
            LOG.debug("DeviceServiceImpl fetchAllhostGatewayList get details of getlistdata {}", ONode .stringify(getlistdata));
            try {
                LOG.info("msg in22223 {}", msg);
                getlistdata.remove("resp");
                switches.add(getlistdata);
            } catch (Exception throwables) {
                msg.setRespCode(ErrorCode.UNKONOW_ERROR);
                LOG.error("Form data for fetchAllPortMappedSwitches ", throwables);
            }
        }
        try {
            switchdata.put("rows",switches);
            switchdata.remove("resp");
            LOG.info("msg in222234 {}", switchdata);
            msg.put("switches", switchdata);
            LOG.info("msg in222235 {}", msg);
        } catch (Exception throwables) {
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("Form all data for fetchAllPortMappedSwitches", throwables);
        }
        return msg;
    }

    @Override
    public Msg fetchAllroutingGatewayList(Long siteid,String serial,Integer vlanid) throws ParamException {

        Msg msg = new Msg();
        List<Device> device = null;
        try {
            device = ((DbTableQuery) db1.table("device")
                    .whereEq("serial",serial)
                    .andEq("site_id", siteid).andEq("device_type", "Switch")).selectList(
                    "*", Device.class);
            LOG.info("DeviceServiceImpl: fetchAllhostGatewayList full devices 2ndplace db {}", device);

        } catch (Exception throwables) {
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("db error fetchAllhostGatewayList", throwables);
            LOG.debug("db error fetchAllhostGatewayList",throwables);

        }
        Msg getlistdata = new Msg();
        // Each iteration replaces getlistdata, so only the last device's result is returned; with
        // no matching device an empty Msg is returned.
        for(Device deviceip : device)
        {
            getlistdata = switchInterface.getVlansMapped(deviceip,vlanid);
            LOG.debug("fetchAllroutingGatewayList get details of getlistdata : {}", ONode .stringify(getlistdata));
            try {
                LOG.info("msg in22223 {}", msg);
                getlistdata.remove("resp");
            } catch (Exception throwables) {
                msg.setRespCode(ErrorCode.UNKONOW_ERROR);
                LOG.error("Form data for fetchAllPortMappedSwitches ", throwables);
            }
        }
        try {
            // Paging values are fixed at 1 regardless of how many devices matched.
            getlistdata.put("pageIndex","1");
            getlistdata.put("pageSize","1");
            msg.put("switches", getlistdata);
            LOG.debug("msg {}",ONode.stringify(msg));
        } catch (Exception throwables) {
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("Form all data for fetchAllPortMappedSwitches", throwables);
        }
        return msg;
    }

    @Override
    public void clearNotSupportSwitch() {
        try {
            // Every switch whose model is not in the supported list is deleted by serial; a
            // database error stops the loop and is only printed.
            List<Device> deviceList = ((DbTableQuery) db1.table("device").whereNin("switch_model", UpgradeCheck.getSupportModels()).andEq("device_type", "Switch")).selectList("*", Device.class);
            for (Device d : deviceList) {
                delete(d.getSerial());
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    @Override
    public Msg deleteSiteDevice(Long siteid) {

        try {
            // Removes every device row of the site; a failure is logged at debug level only.
            db1.table("device").whereEq("site_id", siteid).delete();
        } catch (SQLException throwables) {
            LOG.debug("Deviceserviceimpl deleteSiteDevice SQLException",throwables);
        }
        // Always returns null, whether or not the delete succeeded.
        return null;
    }
}
