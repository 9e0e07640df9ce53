package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.SnoopQuerier;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Dhcp;
import com.torvilor.avcontroller.pojo.ManagementDevice;
import com.torvilor.avcontroller.service.ApDeviceService;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.ParamException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;

@Component
public class SwitchInterfaceImpl implements SwitchInterface {

    private static Logger LOG;

    DbContext db1 = Config.db1;

    @Inject
    DeviceService deviceService;

    @Inject
    ApDeviceService apDeviceService;

    public HashMap<String, Msg> getVlanInterfaceRouteProtoTypeZero(List<Device> deviceList, int vLanId) throws ParamException {
        HashMap<String, Msg> vlanInterfaceRouteMsgMap = new HashMap<>();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        for (Device device : deviceList) {
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    Msg msg = new Msg();
                    // The type check ignores case here, unlike getVlanInterfaceRoute. A null
                    // device type throws inside the task.
                    if (device.getDeviceType().equalsIgnoreCase("Router")) {
                        msg = apDeviceService.proRouterVlan(device);
                    } else {
                        msg = getVlanInterfaceRouteProtoTypeZero(device);
                    }
                    // The device, serial and type are attached after the fetch so each result can
                    // be matched back to its device once collected from the thread pool.
                    msg.put("device", device);
                    msg.put("serial", device.getSerial());
                    msg.put("deviceType", device.getDeviceType());
                    return msg;
                }
            };
            callableArrayList.add(callable);
        }
        Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result")).get("successMsg");
        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result")).get("failMsg");
        // Results are keyed by serial. Collectors.toMap throws IllegalStateException if two
        // results in the same list share a serial. Failures are added after successes, so a
        // failure overwrites a success with the same serial.
        vlanInterfaceRouteMsgMap.putAll(successMsgArrayList.stream().collect(Collectors.toMap(eachSuccMsg -> eachSuccMsg.get("serial").toString(), eachSuccMsg -> eachSuccMsg)));
        vlanInterfaceRouteMsgMap.putAll(failMsgArrayList.stream().collect(Collectors.toMap(eachFailMsg -> eachFailMsg.get("serial").toString(), eachFailMsg -> eachFailMsg)));
        return vlanInterfaceRouteMsgMap;
    }

    public List<Msg> getVlanInterfaceRoute(List<Device> deviceList) throws ParamException {
        List<Msg> vlanInterfaceRouteMsgList = new ArrayList<>();

        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        for (Device device : deviceList) {
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    LOG.info("getVlanInterfaceRoute: MultiThreadImpl device {}", device);
                    Msg msg = new Msg();
                    // These checks are case-sensitive. Only the exact "Switch" or "Smartswitch"
                    // uses getSwitchDetails, and only the exact "Router" uses proRouterVlan. Every
                    // other type, including "router", falls through to apIpSettings.
                    if (device.getDeviceType().equals("Switch") || device.getDeviceType().equals("Smartswitch")) {
                        msg = getSwitchDetails(device);
                    } else if(device.getDeviceType().equals("Router")) {
                       msg = apDeviceService.proRouterVlan(device);
                    } else {
                        msg = apIpSettings(device);
                    }
                    msg.put("device", device);
                    return msg;
                }
            };
            callableArrayList.add(callable);
        }
        Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result")).get("successMsg");
        successMsgArrayList.forEach(successMsg -> LOG.debug("getVlanInterfaceRoute: MultiThreadImpl successMsg {}", successMsg));
        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result")).get("failMsg");
        failMsgArrayList.forEach(failMsg -> LOG.error("getVlanInterfaceRoute: MultiThreadImpl failMsg {}", failMsg));
        // Successes come first and failures after them, so the list order does not follow
        // deviceList.
        vlanInterfaceRouteMsgList.addAll(successMsgArrayList);
        vlanInterfaceRouteMsgList.addAll(failMsgArrayList);
        LOG.info("vlanInterfaceRouteMsgList {}", vlanInterfaceRouteMsgList);
        return vlanInterfaceRouteMsgList;
    }

    /**
     * The mgmtSettings response is returned unchanged, error codes included.
     */
    public Msg apIpSettings(Device d){
        Msg responseMsg = null;
        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
        proxyRequest.setPath("/api/v2/mgmtSettings");
        responseMsg = this.call(proxyRequest);
        return  responseMsg;
    }

    /**
     * Every device is queried with getSwitchDetailsOOB, whatever its type.
     */
    public List<Msg> getSpecialInterfaceRoute(List<Device> deviceList) throws ParamException {
        List<Msg> vlanInterfaceRouteMsgList = new ArrayList<>();

        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        for (Device device : deviceList) {
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    LOG.info("getSpecialInterfaceRoute: MultiThreadImpl device {}", device);
                    Msg msg = getSwitchDetailsOOB(device);
                    msg.put("device", device);
                    return msg;
                }
            };
            callableArrayList.add(callable);
        }
        Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result")).get("successMsg");
        successMsgArrayList.forEach(successMsg -> LOG.debug("getSpecialInterfaceRoute: MultiThreadImpl successMsg {}", successMsg));
        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result")).get("failMsg");
        failMsgArrayList.forEach(failMsg -> LOG.error("getSpecialInterfaceRoute: MultiThreadImpl failMsg {}", failMsg));
        vlanInterfaceRouteMsgList.addAll(successMsgArrayList);
        vlanInterfaceRouteMsgList.addAll(failMsgArrayList);
        return vlanInterfaceRouteMsgList;
    }

    @Override
    public Dhcp fetchdhcp(Device d, int vlanid) {
        Msg msg = null;

        ProxyRequest request = new ProxyRequest("GET", d.getSerial());

        // Routers are queried on the v2 vlan endpoint, which answers with a vlanConfig array. All
        // other devices use v1 vlan_dhcp, which answers with a single vlanDhcp object.
        if(d.getDeviceType().equalsIgnoreCase("Router")){
            request.setPath("/api/v2/vlan?vlanid=" + vlanid);
        }else{
            request.setPath("/api/v1/vlan_dhcp?vlan_id="+vlanid);
        }

        msg = this.call(request);

        Dhcp di=null;
        if (msg.getResp().getRespCode() == 0) {
            if(d.getDeviceType().equalsIgnoreCase("Router")) {
                // Only the first vlanConfig entry is read. The vlan id is then set from the
                // argument rather than taken from the response.
                ONode dhcps = ONode.load(msg.get("vlanConfig")).get(0);
                di = ONode.deserialize(ONode.stringify(dhcps.get("dhcpInfo")), Dhcp.class);
                di.setVlanId(vlanid);
                LOG.info("dhcp router{}",ONode.stringify( di));
            }else{
                 di = ONode.deserialize(ONode.stringify(msg.get("vlanDhcp")), Dhcp.class);
            }

            // Only dhcpType 3 returns a result. Any other type, and any non-zero response code,
            // returns null.
            if(di.getDhcpType()==3){
                return di;
            }
            else{
                return null;
            }

        }
        return null;
    }

    @Override
    public Msg getRVlanRouting(Device d, int vlanid){
        Msg msg = new Msg();
        ProxyRequest request = new ProxyRequest("GET", d.getSerial());
        request.setPath("/api/v2/vlan?vlanid="+vlanid);
        msg = this.call(request);
        if (msg.getResp().getRespCode() == 0) {
            // On success the caller receives the ipInfo object of the first vlanConfig entry
            // instead of the proxy response. On failure it receives the raw error response.
            ONode dhcps = ONode.load(msg.get("vlanConfig")).get(0);
            msg= ONode.deserialize(ONode.stringify(dhcps.get("ipInfo")), Msg.class);
            LOG.info("dhcp vlan{}",ONode.stringify( msg));
        }
        return msg;
    }

    @Override
    public Msg getRouterVlan(Device d, int vlanid){
        Msg msg = new Msg();
        ProxyRequest request = new ProxyRequest("GET", d.getSerial());
        request.setPath("/api/v2/vlan?vlanid="+vlanid);
        msg = this.call(request);
        return msg;
    }

    @Override
    public Msg deleteRoutervlan(Device d, int vlanid){
        Msg msg = new Msg();
        Map<String,Object> vlanMap=new HashMap<>();
        // vlanList is always sent as an array, even for a single VLAN.
        vlanMap.put("vlanList", new int[]{vlanid});
        Map<String,Object> payloadMap=new HashMap<>();
        payloadMap.put("deleteVlan", vlanMap);
        ProxyRequest request = new ProxyRequest("POST", d.getSerial());
        // The VLAN to delete is carried only in the body's deleteVlan.vlanList. The path has no
        // value after vlanid.
        request.setPath("/api/v2/vlan?vlanid");
        request.setBody(ONode.stringify(payloadMap));
        msg = this.call(request);
        return msg;
    }

    @Override
    public Msg clearbindings(Device d,int vlanId){
        // Routers clear leases with a DELETE on v2 dhcpLease and a flat vlanId body. Other devices
        // POST a list of vlanId entries to bindings_clear.
        if (d.getDeviceType().equalsIgnoreCase("Router")) {
            ProxyRequest request = new ProxyRequest("DELETE", d.getSerial());
            request.setPath("/api/v2/dhcpLease");
            // The body is built by string concatenation. vlanId is an int, so it is always emitted
            // as a JSON number.
            String body = "{\"vlanId\":" + vlanId + "}";
            request.setBody(body);
            return this.call(request);
        }else{
            ProxyRequest request = new ProxyRequest("POST", d.getSerial());
            request.setPath("/api/v1/dhcp_server/bindings_clear");
            String body = "{\"dhcpBindingsClear\":[{\"vlanId\":" + vlanId + "}]}";
            request.setBody(body);

            return this.call(request);
        }

    }

    @Override
    public SnoopQuerier fetchIgmpQuerier(String serial){
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET",serial);
        // The query always uses vlan_id=0. Any non-zero response code returns null.
        request.setPath("/api/v1/snoop_querier?vlan_id=0");
        msg=this.call(request);
        if (msg.getResp().getRespCode() == 0) {
            SnoopQuerier di = ONode.deserialize(ONode.stringify(msg.get("switchSnoopQuerier")), SnoopQuerier.class);
           return di;
        }
        return null;
    }

    public Msg fetchVlanDhcp(String serial, int vlanId) {
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/vlan_dhcp?vlan_id="+vlanId);
        return this.call(request);
    }

    public List<Msg> fetchVlanDhcp(List<ManagementDevice> deviceList, int vlanId) throws ParamException {
        List<Msg> vlanDhcpMsgList = new ArrayList<>();

        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        for (ManagementDevice device : deviceList) {
            // Devices whose model contains "M4500" are skipped and get no entry in the result. A
            // null switch model throws here, before any task is submitted.
            if (!device.getSwitchModel().contains("M4500")) {
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {
                        LOG.info("fetchDhcp: MultiThreadImpl device {}", device);
                        // The result carries the ManagementDevice, not a Device, under the
                        // "device" key.
                        Msg msg = fetchVlanDhcp(device.getSerial(), vlanId);
                        msg.put("device", device);
                        return msg;
                    }
                };
                callableArrayList.add(callable);
            }
        }
        Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result")).get("successMsg");
        successMsgArrayList.forEach(successMsg -> LOG.debug("fetchDhcp: MultiThreadImpl successMsg {}", successMsg));
        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result")).get("failMsg");
        failMsgArrayList.forEach(failMsg -> LOG.error("fetchDhcp: MultiThreadImpl failMsg {}", failMsg));
        vlanDhcpMsgList.addAll(successMsgArrayList);
        vlanDhcpMsgList.addAll(failMsgArrayList);
        return vlanDhcpMsgList;
    }

    @Override
    public Msg updateVLANDhcp(ManagementDevice deviceManagementVlan) throws ParamException {
        Msg msg = null;
        LOG.info("Start updateVLANDhcp {}", deviceManagementVlan);
        Dhcp dhcp = deviceManagementVlan.getDhcpInfo();
        ProxyRequest request = new ProxyRequest("POST", deviceManagementVlan.getSerial());
        // This POST gets an r_timeout of "120000", far longer than the "5000" used by
        // updateManagementDeviceVLAN.
        request.getHeaders().put("r_timeout", "120000");
        request.setPath("/api/v1/vlan_dhcp");

        Map switchVlanInterfaceMap = new HashMap<>();
        Map vlanDhcp = new HashMap<>();
        vlanDhcp.put("vlanId", dhcp.getVlanId());
        vlanDhcp.put("dhcpType", dhcp.getDhcpType());

        // Null string fields are sent as empty strings, so every key is always present in the
        // vlanDhcp payload.
        if (null == dhcp.getIpAddr()) {
            vlanDhcp.put("ipAddr", "");
        } else {
            vlanDhcp.put("ipAddr", dhcp.getIpAddr());
        }

        if (null == dhcp.getDns1()) {
            vlanDhcp.put("dns1", "");
        } else {
            vlanDhcp.put("dns1", dhcp.getDns1());
        }

        if (null == dhcp.getDns2()) {
            vlanDhcp.put("dns2", "");
        } else {
            vlanDhcp.put("dns2", dhcp.getDns2());
        }

        if (null == dhcp.getDefaultRouter()) {
            vlanDhcp.put("defaultRouter", "");
        } else {
            vlanDhcp.put("defaultRouter", dhcp.getDefaultRouter());
        }

        if (null == dhcp.getDomainName()) {
            vlanDhcp.put("domainName", "");
        } else {
            vlanDhcp.put("domainName", dhcp.getDomainName());
        }

        if (null == dhcp.getIpMask()) {
            vlanDhcp.put("ipMask", "");
        } else {
            vlanDhcp.put("ipMask", dhcp.getIpMask());
        }

        if (null == dhcp.getPoolStart()) {
            vlanDhcp.put("poolStart", "");
        } else {
            vlanDhcp.put("poolStart", dhcp.getPoolStart());
        }

        if (null == dhcp.getPoolEnd()) {
            vlanDhcp.put("poolEnd", "");
        } else {
            vlanDhcp.put("poolEnd", dhcp.getPoolEnd());
        }

        // A lease time of 0 counts as unset and is sent as 240. Any other value, including a
        // negative one, is sent as given.
        if (dhcp.getLeaseTime() != 0) {
            vlanDhcp.put("leaseTime", dhcp.getLeaseTime());
        } else {
            vlanDhcp.put("leaseTime", 240);
        }

        switchVlanInterfaceMap.put("vlanDhcp", vlanDhcp);

        String body = ONode.stringify(switchVlanInterfaceMap);
        request.setBody(body);

        msg = this.call(request);
        LOG.debug("updateVLANDhcp msg {}", ONode.stringify(msg));
        return msg;
    }

    @Override
    public Msg updateManagementDeviceVLAN(ManagementDevice deviceManagementVlan) throws ParamException {
        Msg msg = null;
        // The id stays 0 if the lookup throws. A value of 0 or less means the early return is
        // never taken.
        int managementVlanId = 0;
        LOG.info("Start updateManagementDeviceVLAN {}", deviceManagementVlan);
        if (StringUtil.isEmpty(String.valueOf(deviceManagementVlan.getSerial()))) {
            throw new ParamException(ErrorCode.DEVICE_SN_IS_REQUIRED);
        }

        ProxyRequest request = new ProxyRequest("POST", deviceManagementVlan.getSerial());
        request.getHeaders().put("r_timeout", "5000");
        request.setPath("/api/v1/vlan_interface_route");
        try {
            boolean enableVlan = true;
            // protocolType 1 disables VLAN routing in enableRouting. Every other value enables it.
            if (deviceManagementVlan.getProtocolType() == 1) {
                enableVlan = false;
            }
            // enableRouting runs before the VLAN comparison, so it has already been applied when
            // the method returns early through enableVlanIpRouting. An exception from any of these
            // calls is only logged, and the method then falls through to the direct
            // switchVlanInterface POST below.
            managementVlanId = deviceService.getManagementVlan(deviceManagementVlan.getSiteId());
            enableRouting(deviceManagementVlan.getSerial(), deviceManagementVlan.getVlan(),
                    deviceManagementVlan.getSiteId(), enableVlan);
            // the site already has a different management VLAN
            if (managementVlanId > 0 && managementVlanId != deviceManagementVlan.getVlan()) {
                msg = enableVlanIpRouting(deviceManagementVlan);
                return msg;
            }
        } catch (Exception e) {
            LOG.error("Unable to enable routing for Vlan", e);
        }

        Map switchVlanInterfaceMap = new HashMap<>();
        Map deviceManagementVlanMap = new HashMap<>();
        deviceManagementVlanMap.put("vlan", deviceManagementVlan.getVlan());
        deviceManagementVlanMap.put("protocolType", deviceManagementVlan.getProtocolType());
        deviceManagementVlanMap.put("management", deviceManagementVlan.getManagement());

        // ip, mask and gateway are left out of the body when null or empty, unlike updateVLANDhcp,
        // which always sends empty strings.
        if (null != deviceManagementVlan.getIp() && !deviceManagementVlan.getIp().isEmpty()) {
            deviceManagementVlanMap.put("ip", deviceManagementVlan.getIp());
        }

        if (null != deviceManagementVlan.getMask() && !deviceManagementVlan.getMask().isEmpty()) {
            deviceManagementVlanMap.put("mask", deviceManagementVlan.getMask());
        }

        if (null != deviceManagementVlan.getGateway() && !deviceManagementVlan.getGateway().isEmpty()) {
            deviceManagementVlanMap.put("gateway", deviceManagementVlan.getGateway());
        }

        switchVlanInterfaceMap.put("switchVlanInterface", deviceManagementVlanMap);
        String body = ONode.stringify(switchVlanInterfaceMap);
        request.setBody(body);

        msg = this.call(request);

        // When protocol type 3 fails with an I/O error or timeout, check the device at the
        // new ip and store that ip in the DB if it answers
        Msg devResponseMsg = new Msg();
        String serial = deviceManagementVlan.getSerial();
        if (deviceManagementVlan.getProtocolType() == 3
                && (msg.getResp().getRespCode() == ErrorCode.IO_EXCEPTION.getCode()
                        || msg.getResp().getRespCode() == ErrorCode.TIMEOUT.getCode())) {
            try {
                Device device = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
                LOG.info("Device data from db: {}", device);
                devResponseMsg = this.checkDeviceInfo(device, deviceManagementVlan.getIp());
                // Only a zero response code from the check stores the new ip and replaces the
                // returned msg. On any other code or exception, the original error response is
                // returned.
                if (devResponseMsg.getResp().getRespCode() == 0) {
                    db1.table("device").whereEq("serial", serial).set("ip_address", deviceManagementVlan.getIp())
                            .update();
                    msg = devResponseMsg;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LOG.info("END updateManagementDeviceVLAN");
        return msg;
    }

}
