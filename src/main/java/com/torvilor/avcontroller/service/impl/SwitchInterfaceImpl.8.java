package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DeviceIgmpQuerier;
import com.torvilor.avcontroller.pojo.ManagementDevice;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.ParamException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.weed.DbContext;
import org.noear.weed.DbTableQuery;
import org.slf4j.Logger;

/**
 * Builds proxy requests against a device's serial number to read and change management VLAN,
 * out-of-band interface and IGMP querier settings.
 */
@Component
public class SwitchInterfaceImpl implements SwitchInterface {
    private static Logger LOG;

    DbContext db1 = Config.db1;


    @Override
    public Msg getManageVlanSwitchInfoList(Long siteid, int manageVlanId, int page, int pageSize) {

        Msg msg = new Msg();
        LOG.info("Start getManageVlanSwitchInfoList {} ,{}", siteid, manageVlanId);
        List<ManagementDevice> managementDevicesList = new ArrayList<>();
        List<Device> eligbledevicedtolist = new ArrayList<>();
        final List<Device> deviceErrlist = new ArrayList<>();
        // Devices with status 2, 5 or 6, or with failedLogin 1, are never sent to the proxy. They
        // go straight to erroredDeviceList.
        List<Integer> noneligblestate = new ArrayList<>(Arrays.asList(2, 5, 6));
        long total = 0;

        try {
            // total counts every non-M4500 device of the site, including those later reported as
            // errored. One device can add several rows, so rows is not bounded by pageSize.
            total = db1.table("device").
                    whereEq("site_id", siteid).
                    and("switch_model NOT LIKE '%M4500%'").
                    selectCount();

            LOG.debug("SwitchInterfaceImpl getManageVlanSwitchInfoList total {}", total);

            // page is 1-based. For example, page 3 with pageSize 20 skips 40 devices and reads the
            // next 20.
            List<Device> devicedtolist = db1.table("device").
                    whereEq("site_id", siteid)
                    .and("switch_model NOT LIKE '%M4500%'").limit((page - 1) * pageSize, pageSize)
                    .selectList("*", Device.class);
            LOG.debug("SwitchInterfaceImpl getManageVlanSwitchInfoList devicedtolist from db {}", ONode.stringify(devicedtolist));


            for (Device d : devicedtolist) {
                if (noneligblestate.contains(d.getStatus()) || (1 == d.getFailedLogin())) {
                    deviceErrlist.add(d);
                    continue;
                } else
                    eligbledevicedtolist.add(d);
            }


            if (null != eligbledevicedtolist && eligbledevicedtolist.size() > 0) {
                LOG.info("Entering Loop getManageVlanSwitchInfoList {} ,{}", eligbledevicedtolist.size(), eligbledevicedtolist.toString());
                List<Msg> proxyResp_call = getVlanInterfaceRoute(eligbledevicedtolist);
                for (Msg call : proxyResp_call) {
                    Device d = (Device) call.get("device");
                    if (0 == call.getResp().getRespCode()) {
                        List<ManagementDevice> managementDevList = new ArrayList<>();
                        List<HashMap<String, ?>> di = new ArrayList<>();
                        // The device type decides which response key holds the interface data. The
                        // single AP mgmtSettings map is wrapped in a one-element list so the loop
                        // below treats it like the list types. Any other type leaves di empty and
                        // gets the fallback row.
                        if (d.getDeviceType().equals("Switch") || d.getDeviceType().equals("Smartswitch")) {
                            di = ONode.deserialize(ONode.stringify(call.get("switchVlanInterface")), List.class);
                        } else if (d.getDeviceType().equals("Router")) {
                            di = ONode.deserialize(ONode.stringify(call.get("vlanConfig")), List.class);
                        } else if (d.getDeviceType().equals("AP")) {

                            HashMap<String, ?> mgmtSettings = ONode.deserialize(ONode.stringify(call.get("mgmtSettings")), HashMap.class);
                            di.add(mgmtSettings);
                        }
                        LOG.debug("SwitchInterfaceImpl getManageVlanSwitchInfoList  all di details{}", ONode.stringify(di));
                        boolean routerVlanExists = false;
                        // PR460X devices without the management VLAN configured are reported as errored
                        if (di != null) {
                                if (d.getSwitchModel().contains("PR460X")) {
                            for (HashMap<String, ?> routerVlanCheck : di) {
                                if (routerVlanCheck != null && routerVlanCheck.get("vlanId") != null && routerVlanCheck.get("vlanId").equals(manageVlanId)) {
                                    routerVlanExists = true;
                                    break;
                                }
                            }
                            if (!routerVlanExists) {
                                d.setIpAddress("0.0.0.0");
                                deviceErrlist.add(d);
                                }
                            }
                        }
                        // The lambda below can only capture an effectively final variable, so the
                        // flag is copied here.
                        boolean finalRoutervlanExists = routerVlanExists;
                        di.forEach((iterList) -> {

                            ManagementDevice deviceLoop = new ManagementDevice();
                                deviceLoop = ONode.deserialize(ONode.stringify(iterList), ManagementDevice.class);
                                if (d.getDeviceType().equals("Switch") || d.getDeviceType().equals("Smartswitch")) {
                                    LOG.debug("SwitchInterfaceImpl getManageVlanSwitchInfoList deviceLoop details{}", ONode.stringify(deviceLoop));
                                    // Only interfaces on the requested management VLAN become
                                    // rows. Device identity fields are copied from the database
                                    // record, not from the device response.
                                    if ((deviceLoop != null) && (deviceLoop.getVlan() == manageVlanId)) {
                                        deviceLoop.setMacAddress(d.getMacAddress());
                                        deviceLoop.setSystemName(d.getSystemName());
                                        deviceLoop.setMacAddress(d.getMacAddress());
                                        deviceLoop.setSwitchModel(d.getSwitchModel());
                                        deviceLoop.setSerial(d.getSerial());
                                        deviceLoop.setStacking(d.getStacking());
                                        deviceLoop.setTempWarning(d.getTempWarning());
                                        managementDevList.add(deviceLoop);
                                        LOG.debug("SwitchInterfaceImpl getManageVlanSwitchInfoList managementDevList details{}", ONode.stringify(managementDevList));
                                    }
                                } else if (d.getDeviceType().equals("Router")) {
                                    // finalRoutervlanExists is only ever set inside the PR460X
                                    // branch, so routers of other models never produce a row here
                                    // and end up with the single fallback row built further down.
                                    if ((deviceLoop != null) && (finalRoutervlanExists && iterList.get("vlanId").equals(manageVlanId))) {
                                        HashMap<String, ?> routerDetails = (HashMap<String, ?>) iterList.get("ipInfo");
                                        deviceLoop.setMacAddress(d.getMacAddress());
                                        deviceLoop.setSystemName(d.getSystemName());
                                        deviceLoop.setMacAddress(d.getMacAddress());
                                        deviceLoop.setSwitchModel(d.getSwitchModel());
                                        deviceLoop.setSerial(d.getSerial());
                                        deviceLoop.setIp(routerDetails.get("ipAddr").toString());
                                        deviceLoop.setMask(routerDetails.get("ipMask").toString());
                                        deviceLoop.setStacking(d.getStacking());
                                        deviceLoop.setTempWarning(d.getTempWarning());
                                        // An ipConfig of 3 is copied as protocolType 3. Otherwise
                                        // the deserialized protocolType is kept.
                                        if (routerDetails.get("ipConfig").equals(3)) {
                                            deviceLoop.setProtocolType(3);
                                        }
                                        managementDevList.add(deviceLoop);
                                    }
                                } else if (d.getDeviceType().equals("AP")) {
                                    // AP values arrive as strings. The Integer is unboxed for the
                                    // == test, so the comparison is by value.
                                    Integer managementVlanID = Integer.parseInt((String) iterList.get("managementVlanID"));
                                    if ((deviceLoop != null) && (managementVlanID == manageVlanId)) {
                                        deviceLoop.setMacAddress(d.getMacAddress());
                                        deviceLoop.setSystemName(d.getSystemName());
                                        deviceLoop.setMacAddress(d.getMacAddress());
                                        deviceLoop.setSwitchModel(d.getSwitchModel());
                                        deviceLoop.setSerial(d.getSerial());
                                        deviceLoop.setGateway(iterList.get("gw").toString());
                                        deviceLoop.setMask(iterList.get("mask").toString());
                                        deviceLoop.setStacking(d.getStacking());
                                        deviceLoop.setTempWarning(d.getTempWarning());
                                        // dhcpClientStatus "1" maps to protocolType 2. Any other
                                        // value maps to 3.
                                        if (Integer.parseInt((String) iterList.get("dhcpClientStatus")) == 1) {
                                            deviceLoop.setProtocolType(2);
                                        } else {
                                            deviceLoop.setProtocolType(3);
                                        }

                                        managementDevList.add(deviceLoop);
                                    } else {
                                        deviceLoop.setMacAddress(d.getMacAddress());
                                        deviceLoop.setSystemName(d.getSystemName());
                                        deviceLoop.setSwitchModel(d.getSwitchModel());
                                        deviceLoop.setSerial(d.getSerial());
                                        deviceLoop.setGateway("0.0.0.0");
                                        deviceLoop.setMask("0.0.0.0");
                                        deviceLoop.setStacking(d.getStacking());
                                        deviceLoop.setTempWarning(d.getTempWarning());
                                        deviceLoop.setIp("0.0.0.0");
                                        managementDevList.add(deviceLoop);
                                    }

                                }
                        });
                        // This is the fallback when a device answered but none of its entries
                        // matched the management VLAN: one row built from the database record,
                        // with the stored IP. PR460X devices already put in deviceErrlist are left
                        // out, so they never appear in both lists.
                        if (managementDevList.size() <= 0  && !deviceErrlist.contains(d)) {
                            ManagementDevice managementDevice = new ManagementDevice();
                            managementDevice.setMacAddress(d.getMacAddress());
                            managementDevice.setSystemName(d.getSystemName());
                            managementDevice.setMacAddress(d.getMacAddress());
                            managementDevice.setIp(d.getIpAddress());
                            managementDevice.setSwitchModel(d.getSwitchModel());
                            managementDevice.setSerial(d.getSerial());
                            managementDevice.setStacking(d.getStacking());
                            managementDevice.setTempWarning(d.getTempWarning());
                            managementDevList.add(managementDevice);

                        }
                        managementDevicesList.addAll(managementDevList);
                        LOG.debug("SwitchInterfaceImpl getManageVlanSwitchInfoList managementDevicesList details{}", ONode.stringify(managementDevicesList));
                    } else {
                        // A non-zero respCode from the proxy counts the device as errored, with no
                        // row.
                        deviceErrlist.add(d);
                        LOG.debug("SwitchInterfaceImpl getManageVlanSwitchInfoList deviceErrlist details{}", ONode.stringify(deviceErrlist));
                    }
                }
            }
            msg.put("erroredDeviceList", deviceErrlist);
            msg.put("pageIndex", page);
            msg.put("total", total);
            msg.put("pageSize", pageSize);
            msg.put("rows", managementDevicesList);
            LOG.debug("SwitchInterfaceImpl getManageVlanSwitchInfoList query device list msg {}", ONode.stringify(msg));
        } catch (SQLException e) {
            LOG.error("getManageVlanSwitchInfoList  error:", e);
            e.printStackTrace();
        } catch (Exception e) {
            LOG.error("getManageVlanSwitchInfoList  error:", e);
            e.printStackTrace();
        }
        LOG.info("End getManageVlanSwitchInfoList {} ,{}", siteid, manageVlanId);

        return msg;
    }

    @Override
    public Msg getOobSwitchInfoList(Long siteid, int page, int pageSize) {
        Msg msg = new Msg();
        LOG.info("Start getOobSwitchInfoList {} ", siteid);
        List<ManagementDevice> managementOOBDevicesList = new ArrayList<>();

        final List<Device> devicedErrlist = new ArrayList<>();
        long total = 0;
        try {
           // All switches of the site are read with no limit. page and pageSize are only echoed
           // back in the result.
           List<Device> devicedtolist = ((DbTableQuery)db1.table("device").
                                  whereEq("site_id", siteid).andEq("device_type","Switch")).selectList("*", Device.class);

            LOG.debug("SwitchInterfaceImpl getOobSwitchInfoList devicedtolist from db {}", ONode.stringify(devicedtolist));

            total = db1.table("device").
                    whereEq("site_id", siteid).andEq("device_type","Switch").
                    selectCount();

            LOG.debug("SwitchInterfaceImpl getOobSwitchInfoList total {}", total);


            if (null != devicedtolist && devicedtolist.size() > 0) {
                LOG.info("Entering Loop getOobSwitchInfoList {},{}", devicedtolist.size(), devicedtolist.toString());
                LOG.debug("Entering Loop getOobSwitchInfoList {},{}", devicedtolist.size(), devicedtolist.toString());
                List<Msg> proxyResp_call = getSpecialInterfaceRoute(devicedtolist);
                for (Msg call : proxyResp_call) {
                    Device d = (Device) call.get("device");
                    LOG.debug("Call details {}", call);
                    if (0 == call.getResp().getRespCode()) {
                        // Each switch answers with one special interface, so each successful
                        // response gives exactly one row.
                        ManagementDevice di = ONode.deserialize(ONode.stringify(call.get("switchSpecialInterface")), ManagementDevice.class);
                        LOG.info("oob Devices List {}", managementOOBDevicesList);
                        di.setMacAddress(d.getMacAddress());
                        di.setSystemName(d.getSystemName());
                        di.setMacAddress(d.getMacAddress());
                        di.setSwitchModel(d.getSwitchModel());
                        di.setSerial(d.getSerial());
                        di.setStacking(d.getStacking());
                        di.setTempWarning(d.getTempWarning());
                        managementOOBDevicesList.add(di);
                        LOG.debug("SwitchInterfaceImpl getOobSwitchInfoList managementOOBDevicesList details {}", ONode.stringify(managementOOBDevicesList));

                    } else {
                        devicedErrlist.add(d);
                        LOG.debug("SwitchInterfaceImpl getOobSwitchInfoList devicedErrlist details {}", ONode.stringify(devicedErrlist));

                    }


                }

            }

            msg.put("erroredDeviceList", devicedErrlist);
            msg.put("pageIndex", page);
            msg.put("total", total);
            msg.put("pageSize", pageSize);
            msg.put("rows", managementOOBDevicesList);
            LOG.debug("SwitchInterfaceImpl query device list msg {}", ONode.stringify(msg));


        } catch (SQLException e) {
            LOG.error("getOobSwitchInfoList error:", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LOG.info("End get oobSwitchInfoList {}", siteid);

        return msg;
    }

    @Override
    public Msg getIgmpQuerier(String serialNumber, int vlanId) {
        ProxyRequest proxyRequest = new ProxyRequest("GET", serialNumber);
        // The VLAN is passed as a query parameter. The device behind the serial number is
        // addressed by the ProxyRequest itself.
        proxyRequest.setPath("/api/v1/snoop_querier?vlan_id=" + vlanId);
        return call(proxyRequest);
    }

    @Override
    public Msg updateIgmpQuerier(DeviceIgmpQuerier deviceIgmpQuerier) throws ParamException {
        LOG.debug("SwitchInterfaceImpl updateIgmpQuerier {}", ONode.stringify(deviceIgmpQuerier));
        // String.valueOf turns a null serial into "null", which is not empty. The second test is
        // what rejects a missing serial.
        if (!StringUtil.isEmpty(String.valueOf(deviceIgmpQuerier.getSerial()))
                && !String.valueOf(deviceIgmpQuerier.getSerial()).equals("null")
                && !StringUtil.isEmpty(String.valueOf(deviceIgmpQuerier.isIgmpQuerier()))
                && !StringUtil.isEmpty(String.valueOf(deviceIgmpQuerier.getVlanId()))) {
            ProxyRequest request = new ProxyRequest("POST", deviceIgmpQuerier.getSerial());
            request.getHeaders().put("r_timeout", "120000");
            request.setPath("/api/v1/snoop_querier");
            Map switchSnoopQuerierMap = new HashMap();
            Map deviceIgmpQuerierMap = new HashMap();
            deviceIgmpQuerierMap.put("vlanId", deviceIgmpQuerier.getVlanId());
            deviceIgmpQuerierMap.put("electionParticipate", deviceIgmpQuerier.isIgmpQuerier());
            deviceIgmpQuerierMap.put("snoopQuerierAddr", deviceIgmpQuerier.getSnoopQuerierAddr());
            // Body shape:
            // {"switchSnoopQuerier":{"vlanId","electionParticipate","snoopQuerierAddr"}}.
            switchSnoopQuerierMap.put("switchSnoopQuerier", deviceIgmpQuerierMap);
            String body = ONode.stringify(switchSnoopQuerierMap);
            request.setBody(body);
            Msg msg = call(request);
            LOG.debug("SwitchInterfaceImpl updateIgmpQuerier msg {}", ONode.stringify(msg));
            return msg;
        } else throw new ParamException(ErrorCode.PARAM_ERROR);
    }

    /**
     * Reads the special interface route of a single device.
     */
    public Msg getSwitchDetailsOOB(Device d){
        LOG.info("Start getSwitchDetailsOOB for OOB {}", d.getIpAddress());
        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
        proxyRequest.setPath("/api/v1/special_interface_route");
        Msg call = call(proxyRequest);
        LOG.info("End getSwitchDetailsOOB Call for OOB {} ", call);
        return call;
    }

    /**
     * Reads the VLAN interface route of a single device.
     */
    public Msg getSwitchDetails(Device d){
        LOG.info("Start getSwitchDetails for {}", d.getIpAddress());
        LOG.debug("SwitchInterfaceImpl Start getSwitchDetails for {}", ONode.stringify(d.getIpAddress()));
        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
        proxyRequest.setPath("/api/v1/vlan_interface_route");
        Msg call = call(proxyRequest);
        LOG.info("End getSwitchDetails Call {} ", call);
        LOG.debug("SwitchInterfaceImpl End getSwitchDetails Call {} ", ONode.stringify(call));
        return call;
    }

    /**
     * Same route as getSwitchDetails, with protoType=0 added to the query.
     */
    public Msg getVlanInterfaceRouteProtoTypeZero(Device d){
        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
        proxyRequest.setPath("/api/v1/vlan_interface_route?protoType=0");
        return call(proxyRequest);
    }


    @Override
    public Msg getVlanRouting(String serialNumber, int vlanId) {
        
        LOG.debug("SwitchInterfaceImpl: getVlanRouting for device serialNumber {}", serialNumber);
        ProxyRequest proxyRequest = new ProxyRequest("GET", serialNumber);
        proxyRequest.setPath("/api/v1/vlan_ip?vlan_id=" + vlanId);
        Msg getVlanRoutingMsg = call(proxyRequest);
        LOG.debug("SwitchInterfaceImpl: getVlanRouting getVlanRoutingMsg {} ", getVlanRoutingMsg);

        return getVlanRoutingMsg;

    }

    @Override
    public Msg updateManagementVLAN(ManagementDevice deviceManagementVlan) throws ParamException {
        Msg msg = null;

        if (StringUtil.isEmpty(String.valueOf(deviceManagementVlan.getSerial()))) {
            throw new ParamException(ErrorCode.DEVICE_SN_IS_REQUIRED);
        }
        // The VLAN must be positive and protocolType must be 2 or 3. Failing either test raises
        // MANAGE_VLAN_IS_REQUIRED.
        if (0 < deviceManagementVlan.getVlan() && (2 == deviceManagementVlan.getProtocolType() || 3 == deviceManagementVlan.getProtocolType())) {
            ProxyRequest request = new ProxyRequest("POST", deviceManagementVlan.getSerial());
            request.getHeaders().put("r_timeout", "120000");
            request.setPath("/api/v1/vlan_interface_route");
            Map switchVlanInterfaceMap = new HashMap();
            Map deviceManagementVlanMap = new HashMap();
            deviceManagementVlanMap.put("vlan", deviceManagementVlan.getVlan());
            deviceManagementVlanMap.put("protocolType", deviceManagementVlan.getProtocolType());
            // Routing is enabled before the VLAN POST. A failure there is only logged, so the VLAN
            // update is still sent.
            if (deviceManagementVlan.getManagement()) {
                try {
                    enableRouting(deviceManagementVlan.getSerial(), deviceManagementVlan.getVlan(), deviceManagementVlan.getSiteId(), true);
                } catch (Exception e) {
                    LOG.error("Unable to enable routing for Vlan", e);
                }
            }
            deviceManagementVlanMap.put("management", deviceManagementVlan.getManagement());

            // ip, mask and gateway are only sent when non-empty. Blank values are omitted rather
            // than sent as empty strings.
            if (null != deviceManagementVlan.getIp() && !deviceManagementVlan.getIp().isEmpty()) {
                deviceManagementVlanMap.put("ip", deviceManagementVlan.getIp());
            }
            if (null != deviceManagementVlan.getMask() && !deviceManagementVlan.getMask().isEmpty()) {
                deviceManagementVlanMap.put("mask", deviceManagementVlan.getMask());
            }
            if (null != deviceManagementVlan.getGateway() && !deviceManagementVlan.getGateway().isEmpty()) {
                deviceManagementVlanMap.put("gateway", deviceManagementVlan.getGateway());
            }
            // Body shape: {"switchVlanInterface":{vlan, protocolType, management, ip?, mask?,
            // gateway?}}. This is the same key that switch responses are read from when listing.
            switchVlanInterfaceMap.put("switchVlanInterface", deviceManagementVlanMap);
            String body = ONode.stringify(switchVlanInterfaceMap);
            request.setBody(body);
            msg = call(request);
            LOG.info("End updateManagementVLAN Call {} ", msg);
            return msg;
        } else throw  new ParamException(ErrorCode.MANAGE_VLAN_IS_REQUIRED);
    }
}
