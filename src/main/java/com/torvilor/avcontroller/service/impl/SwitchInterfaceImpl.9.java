package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.VlanProfile;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Dhcp;
import com.torvilor.avcontroller.pojo.ManagementDevice;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.pojo.VlanRouting;
import com.torvilor.avcontroller.pojo.VlanRoutingPlanner;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.ProfileService;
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
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;

/**
 * Builds proxy requests to switches and routers for VLAN interface, out-of-band and VLAN routing
 * data. It reads device and planner rows through db1.
 */
@Component
public class SwitchInterfaceImpl implements SwitchInterface {
    private static Logger LOG;
    DbContext db1 = Config.db1;
    
    @Inject 
    DeviceService deviceService;
    
    @Inject
    ProfileService profileService;

    /**
     * Update the management VLAN DHCP on switch
     *
     * @param deviceManagementVlan
     * @return
     */
    @Override
    public Msg updateManagementVLANDHCP(ManagementDevice deviceManagementVlan) throws ParamException {
        Msg msg = null;
        if (StringUtil.isEmpty(String.valueOf(deviceManagementVlan.getSerial()))) {
            throw new ParamException(ErrorCode.DEVICE_SN_IS_REQUIRED);
        }
        // Only protocol types 2 and 3 are accepted. A VLAN of zero or below is rejected with the
        // same error code.
        if (0 >= deviceManagementVlan.getVlan() || (2 != deviceManagementVlan.getProtocolType() && 3 != deviceManagementVlan.getProtocolType())) {
            throw new ParamException(ErrorCode.MANAGE_VLAN_IS_REQUIRED);
        }
        ProxyRequest request = new ProxyRequest("POST", deviceManagementVlan.getSerial());
        request.getHeaders().put("r_timeout", "5000");
        request.setPath("/api/v1/vlan_interface_route");
        Map switchVlanInterfaceMap = new HashMap<>();
        Map deviceManagementVlanMap = new HashMap<>();
        deviceManagementVlanMap.put("vlan", deviceManagementVlan.getVlan());
        deviceManagementVlanMap.put("protocolType", deviceManagementVlan.getProtocolType());

        // Routing is enabled before the interface request is sent. A failure is only logged, so
        // the VLAN interface update still goes out.
        if (deviceManagementVlan.getManagement()) {
            try {
                enableRouting(deviceManagementVlan.getSerial(), deviceManagementVlan.getVlan(), deviceManagementVlan.getSiteId(), true);
            } catch (Exception e) {
                LOG.error("Unable to enable routing for Vlan", e);
            }
        }

        deviceManagementVlanMap.put("management", deviceManagementVlan.getManagement());

        // ip, mask and gateway are omitted from the body when null or empty. updateOOB, by
        // contrast, always sends all three.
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
        msg = call(request);
        Msg devResponseMsg = new Msg();
        String serial = deviceManagementVlan.getSerial();
        //check for device info, if we are connecting to devices from different network.
        if (deviceManagementVlan.getProtocolType() == 3
                && (msg.getResp().getRespCode() == ErrorCode.IO_EXCEPTION.getCode()
                || msg.getResp().getRespCode() == ErrorCode.TIMEOUT.getCode())) {
            try {
                Device device = db1.table("device")
                        .whereEq("serial", serial).selectItem("*", Device.class);
                LOG.debug("Device data from db: {}", device);
                devResponseMsg = checkDeviceInfo(device, deviceManagementVlan.getIp());
                if (devResponseMsg.getResp().getRespCode() == 0) {
                    db1.table("device").whereEq("serial", serial).set("ip_address", deviceManagementVlan.getIp()).update();
                    msg = devResponseMsg;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LOG.info("End updateManagementVLAN Call {} ", msg);
        return msg;
    }

    /**
     * Updating the OOB changes in the device.
     *
     * @param deviceManagementVlan
     * @return
     */
    @Override
    public Msg updateOOB(ManagementDevice deviceManagementVlan) throws ParamException {
        Msg msg = null;
        // Only protocol types 1 and 2 are accepted here, unlike the management VLAN update, which
        // takes 2 and 3.
        if (StringUtil.isEmpty(String.valueOf(deviceManagementVlan.getSerial())) ||
                (2 != deviceManagementVlan.getProtocolType() && 1 != deviceManagementVlan.getProtocolType())) {
            throw new ParamException(ErrorCode.PARAM_ERROR);
        }
        ProxyRequest request = new ProxyRequest("POST", deviceManagementVlan.getSerial());
        request.getHeaders().put("r_timeout", "5000");
        request.setPath("/api/v1/special_interface_route");
        Map switchVlanInterfaceMap = new HashMap<>();
        Map deviceManagementVlanMap = new HashMap<>();
        deviceManagementVlanMap.put("protocolType", deviceManagementVlan.getProtocolType());
        deviceManagementVlanMap.put("ip", deviceManagementVlan.getIp());
        deviceManagementVlanMap.put("mask", deviceManagementVlan.getMask());
        deviceManagementVlanMap.put("gateway", deviceManagementVlan.getGateway());
        deviceManagementVlanMap.put("interfaceType", 1);
        switchVlanInterfaceMap.put("switchSpecialInterface", deviceManagementVlanMap);
        String body = ONode.stringify(switchVlanInterfaceMap);
        request.setBody(body);
        msg = call(request);
        Msg devResponseMsg = new Msg();
        String serial = deviceManagementVlan.getSerial();
        //check for device info, if we are connecting to devices from different network.
        if (deviceManagementVlan.getProtocolType() == 2 && (
                msg.getResp().getRespCode() == ErrorCode.IO_EXCEPTION.getCode()
                        || msg.getResp().getRespCode() == ErrorCode.TIMEOUT.getCode())) {
            try {
                Device device = db1.table("device")
                        .whereEq("serial", serial).selectItem("*", Device.class);
                LOG.debug("Device data from db: {}", device);
                devResponseMsg = checkDeviceInfo(device, deviceManagementVlan.getIp());
                if (devResponseMsg.getResp().getRespCode() == 0) {
                    db1.table("device").whereEq("serial", serial).set("ip_address", deviceManagementVlan.getIp()).update();
                    msg = devResponseMsg;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LOG.info("End SwitchInterface: updateOOB Call {} ", msg);
        return msg;
    }

    /**
     * Lists the devices routing vLanId in a site. With isVrp, the list comes from enabled planner
     * rows for the site profile matching the VLAN. Otherwise each non-AP, non-Smartswitch device
     * on the page is queried live.
     */
    @Override
    public Msg getVLanRoutingDeviceList(Long siteid, int vLanId, boolean isVrp, int page, int pageSize) {
        Msg msg = new Msg();
        LOG.info("Start getVLanRoutingDeviceList {} ,{}", siteid, vLanId);
        List<ManagementDevice> managementDevicesList = new ArrayList<>();
        // Devices are added to this list from the parallel stream below as well as from this
        // thread, so it must be a list that tolerates concurrent appends. A plain ArrayList here
        // could lose entries or throw while the parallel filter runs.
        CopyOnWriteArrayList<Device> devicedErrlist = new CopyOnWriteArrayList<>();
        List<Device> totallist = new ArrayList<>();
        Dhcp dhcp = null;
        long total = 0;
        long totaltemp = 0;
        HashMap<String, Msg> getVlanInterfaceRouteMap = new HashMap<>();
        int managementVlanId = 0;
        try {
			// The management VLAN is looked up only for the non-VRP path. It stays 0 for VRP.
			if (!isVrp) {
				managementVlanId = deviceService.getManagementVlan(siteid);
			}
            if (isVrp) {
            	SiteProfile siteProfile = profileService.checkVlan(vLanId, siteid);
            	// When no site profile matches the VLAN, total stays 0 and rows is empty.
            	if(siteProfile != null) {
	                total = db1.table("vlanroutingplanner").whereEq("site_id", siteid)
	                        .andEq("site_profile_id", siteProfile.getId()).andEq("enable_routing", 1).selectCount();
	                LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList total in if block {}", total);
	
	                LOG.info("SwitchInterfaceImpl getVLanRoutingDeviceList siteProfileDTOList {} ,{}", siteProfile.getId(), siteProfile.toString());
	                // Paging is 1-based. For example, page 3 with pageSize 10 gives offset 20,
	                // i.e. rows 21 to 30.
	                List<VlanRoutingPlanner> vlanRoutingPlannerList = db1.table("vlanroutingplanner")
	                        .whereEq("site_id", siteid).andEq("site_profile_id", siteProfile.getId()).andEq("enable_routing", 1).limit((page - 1) * pageSize, pageSize)
	                        .selectList("*", VlanRoutingPlanner.class);
	                LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList vlanRoutingPlannerList from db {}", ONode.stringify(vlanRoutingPlannerList));
	                for (VlanRoutingPlanner vlanRoutingPlanner : vlanRoutingPlannerList) {
	                    LOG.info("getVLanRoutingDeviceList vlanRoutingPlanner {} ,{}", vlanRoutingPlanner.toString(), vLanId);
	                    Device deviced = db1.table("device")
	                            .whereEq("site_id", siteid).andEq("serial", vlanRoutingPlanner.getSerial()).selectItem("*", Device.class);
	                    LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList : deviced from db {}", ONode.stringify(deviced));
	                    ManagementDevice managDevice = new ManagementDevice();
	                    // Planner rows without a matching device in this site are skipped. The
	                    // page can therefore hold fewer rows than pageSize, while total still
	                    // counts them.
	                    if (deviced != null && deviced.getSerial() != null) {
	                        managDevice.setMacAddress(deviced.getMacAddress());
	                        managDevice.setSystemName(deviced.getSystemName());
	                        managDevice.setSwitchModel(deviced.getSwitchModel());
	                        managDevice.setSerial(deviced.getSerial());
	                        managDevice.setSiteId(deviced.getSiteId());
	                        managDevice.setVlan(vLanId);
	                        // A planner dhcp_server value above zero marks the device as DHCP
	                        // server. The DHCP details are left empty in this path.
	                        if (vlanRoutingPlanner.getDhcpServer() > 0) {
	                            managDevice.setdHCPServer(true);
	                        }
	                        managDevice.setDhcpInfo(new Dhcp());
	                        managementDevicesList.add(managDevice);
	                        LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList : managementDevicesList {}", ONode.stringify(managementDevicesList));
	                    }
	                }
            	}
            } else {
                // This counts all matching devices but is used only to decide whether errored
                // devices are added to the total.
                totaltemp = db1.table("device").
                        whereEq("site_id", siteid).andNeq("device_type", "AP").andNeq("device_type", "Smartswitch").selectCount();
                LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList total in else block {}", total);
                List<Device> devicedtolist = db1.table("device")
                        .whereEq("site_id", siteid).andNeq("device_type", "AP").andNeq("device_type", "Smartswitch").limit((page - 1) * pageSize, pageSize)
                        .selectList("*", Device.class);
                // Device types which are part of VRP devices.
                LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList devicedtolist {}", ONode.stringify(devicedtolist));
                if (devicedtolist != null && devicedtolist.size() > 0) {
                    LOG.info("Entering Loop getVLanRoutingDeviceList {} ,{}", devicedtolist.size(), ONode.stringify(devicedtolist));
                    // Example: with management VLAN 1 and a request for VLAN 20, this is true, so
                    // the protocol type comes from the switch's VLAN routing ipConfig instead of
                    // each interface entry. If the management VLAN is unknown (0) or equals
                    // vLanId, the interface's own protocol type is used.
                    boolean isNonManagementVlanId = managementVlanId > 0 && managementVlanId != vLanId;
                    getVlanInterfaceRouteMap = getVlanInterfaceRouteProtoTypeZero(devicedtolist, vLanId);
                    for (Msg call : getVlanInterfaceRouteMap.values()) {
                        LOG.debug("msg {}", ONode.stringify(call));
                        // Each response carries the device it was sent to, so results can be
                        // matched back to the device row.
                        Device d = (Device) call.get("device");
                        //Check the the response of the device.
                        if (call.getResp().getRespCode() == 0) {
                            if (d.getDeviceType().equalsIgnoreCase("Switch")) {
                                int protocolTypeNonManagement;
                                if (isNonManagementVlanId) {
                                    Msg vlanRoutingMsg = getVlanRouting(d.getSerial(), vLanId);
                                    if (vlanRoutingMsg.getResp().getRespCode() == 0) {
                                        VlanRouting vlanRouting = ONode.deserialize(ONode.stringify(vlanRoutingMsg.get("vlanRouting")), VlanRouting.class);
                                        protocolTypeNonManagement = vlanRouting.getIpConfig();
                                    } else {
                                        // A failed routing lookup yields protocol type 0, which
                                        // drops every interface of this switch at the type 2/3
                                        // check below.
                                        protocolTypeNonManagement = 0;
                                    }
                                } else {
                                    protocolTypeNonManagement = 0;
                                }
                                List<ManagementDevice> managementDevList = new ArrayList<>();
                                // switchVlanInterface holds one entry per VLAN interface on the
                                // switch. Each entry is mapped to a ManagementDevice and then
                                // enriched with the switch's identity fields.
                                List di = ONode.deserialize(ONode.stringify(call.get("switchVlanInterface")), List.class);
                                LOG.info("Call getVLanRoutingDeviceList {}", call);
                                di.forEach(iterList -> {
                                    ManagementDevice deviceLoop = new ManagementDevice();
                                    deviceLoop = ONode.deserialize(ONode.stringify(iterList), ManagementDevice.class);
                                    int protocolType = deviceLoop.getProtocolType();
                                    if (isNonManagementVlanId) {
                                        protocolType = protocolTypeNonManagement;
                                    } else {
                                        protocolType = deviceLoop.getProtocolType();
                                    }
                                        /*
                                         * Here add the devices to the list. In this items
                                         * in switchVlanInterface
                                         * 1. Protocol type should be dhcp server 3
                                         * 2. Protocol type should be static 2.
                                         */
                                    if (deviceLoop != null && deviceLoop.getVlan() != 0 &&
                                            deviceLoop.getVlan() == vLanId &&
                                            (protocolType == 2 || protocolType == 3) &&
                                            (d.getSerial() != null && !d.getSerial().isEmpty())) {
                                        deviceLoop.setMacAddress(d.getMacAddress());
                                        deviceLoop.setSystemName(d.getSystemName());
                                        deviceLoop.setMacAddress(d.getMacAddress());
                                        deviceLoop.setSwitchModel(d.getSwitchModel());
                                        deviceLoop.setSerial(d.getSerial());
                                        deviceLoop.setSiteId(d.getSiteId());
                                        managementDevList.add(deviceLoop);
                                    }
                                });
                                LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList managementDevList {}", ONode.stringify(managementDevList));
                                // DHCP details are fetched only until the first DHCP server (type
                                // 3) is found. Switches visited after that keep dHCPServer false.
                                // Because the route map is a HashMap, which switches get queried
                                // depends on its iteration order.
                                if (dhcp == null) {
                                    List<Msg> fetchVlanDhcpMsgList = fetchVlanDhcp(managementDevList, vLanId);
                                    for (Msg fetchVlanDhcpMsg : fetchVlanDhcpMsgList) {
                                        //Check the the response of the device.
                                        if (fetchVlanDhcpMsg.getResp().getRespCode() == 0) {
                                            Dhcp vlanDhcp = ONode.deserialize(ONode.stringify(fetchVlanDhcpMsg.get("vlanDhcp")), Dhcp.class);
                                            LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList vlanDhcp {}", ONode.stringify(vlanDhcp));
                                            if (vlanDhcp.getDhcpType() == 3) {
                                                dhcp = vlanDhcp;
                                                ManagementDevice device = (ManagementDevice) fetchVlanDhcpMsg.get("device");
                                                LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList device {}", ONode.stringify(device));
                                                for (ManagementDevice manageDevice : managementDevList) {
                                                    if (device.getSerial().equalsIgnoreCase(manageDevice.getSerial())) {
                                                        manageDevice.setdHCPServer(true);
                                                        manageDevice.setDhcpInfo(dhcp);
                                                    }
                                                }
                                            }
                                        } else {
                                            // The errored entry is the outer switch d. It can be
                                            // added once per failed DHCP response.
                                            devicedErrlist.add(d);
                                            LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList devicedErrlist1 {}", ONode.stringify(devicedErrlist));
                                        }
                                        LOG.info("Call fetchdhcp {}", dhcp);
                                    }
                                }
                                managementDevicesList.addAll(managementDevList);
                            } else if (d.getDeviceType().equalsIgnoreCase("Router")) {
                                //Parsing data for each router
                                ArrayList<VlanProfile> vlanProfileList = ONode
                                        .deserialize(ONode.stringify(call.get("vlanConfig")),
                                                (new ArrayList<VlanProfile>() {
                                                }.getClass()));
                                // The first VLAN profile on the requested VLAN whose tagged or
                                // untagged ports include the router's LAN id is used. Any later
                                // matches are ignored.
                                Optional<VlanProfile> optionalVlanDetails = vlanProfileList.stream()
                                        .filter(eachVlanConfig -> (eachVlanConfig.getVlanId() == vLanId))
                                        .filter(eachVlanConfig -> eachVlanConfig.getAssignedtagPort().contains(d.getLanId()) || eachVlanConfig.getAssignedUntagPort().contains(d.getLanId())).findFirst();
                                if (optionalVlanDetails.isPresent()) {
                                    VlanProfile vlanDetails = optionalVlanDetails.get();
                                    LOG.info("vlanDetails {}", ONode.stringify(vlanDetails));
                                    ManagementDevice vlanr = new ManagementDevice();
                                    vlanr.setSwitchModel(d.getSwitchModel());
                                    vlanr.setSystemName(d.getSystemName());
                                    vlanr.setTempWarning(d.getTempWarning());
                                    vlanr.setVlan(vLanId);
                                    vlanr.setSiteId(d.getSiteId());
                                    vlanr.setStacking(d.getStacking());
                                    vlanr.setSerial(d.getSerial());
                                    vlanr.setMacAddress(d.getMacAddress());
                                    vlanr.setIp(vlanDetails.getIpInfo().getIpAddr());
                                    vlanr.setMask(vlanDetails.getIpInfo().getIpMask());
                                    Dhcp di = ONode.deserialize(ONode.stringify(vlanDetails.getDhcpInfo()), Dhcp.class);
                                    vlanr.setProtocolType(di.getDhcpType());
                                    if (di.getDhcpType() == 3) {
                                        vlanr.setdHCPServer(true);
                                        if (di.getLeaseTime() != 0) {
                                            // Integer division truncates. For example, 3600
                                            // becomes 60 and 90 becomes 1. A lease time of 0 is
                                            // left as is.
                                            int mins = di.getLeaseTime() / 60;
                                            di.setLeaseTime(mins);
                                        }
                                        vlanr.setDhcpInfo(di);
                                    }
                                    managementDevicesList.add(vlanr);
                                } else {
                                    LOG.info("vlanId:{} with dhcp enabled is missing in the device:{}", vLanId, d.getSerial());
                                }
                            }
                            LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList managementDevicesList {}", ONode.stringify(managementDevicesList));
                        } else {
                            devicedErrlist.add(d);
                            LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList devicedErrlist {}", ONode.stringify(devicedErrlist));
                        }
                    }
                }
            }
            // This count runs over every non-AP, non-Smartswitch device in the site, not just the
            // current page.
            if (!isVrp) {
                try {
                    List<Device> devicettolist = db1.table("device")
                            .whereEq("site_id", siteid).andNeq("device_type", "AP").andNeq("device_type", "Smartswitch")
                            .selectList("*", Device.class);
                    // Lambdas need effectively final variables, so the reassigned map and VLAN id
                    // are copied here first.
                    HashMap<String, Msg> finalGetVlanInterfaceRouteMap = getVlanInterfaceRouteMap;
                    int finalManagementVlanId = managementVlanId;
                    totallist = devicettolist
                            .parallelStream()
                            .filter(eachDevice -> {
                                try {
                                    // Devices on the current page already have a route response
                                    // keyed by serial, so it is passed in. Devices on other pages
                                    // are passed null.
                                    if (finalGetVlanInterfaceRouteMap.containsKey(eachDevice.getSerial())) {
                                        return isVlanRoutingEnabledProtoTypeZero(eachDevice, vLanId, finalGetVlanInterfaceRouteMap.get(eachDevice.getSerial()), finalManagementVlanId);
                                    }
                                    return isVlanRoutingEnabledProtoTypeZero(eachDevice, vLanId, null, finalManagementVlanId);
                                } catch (FlowException e) {
                                    LOG.error("handled flow exception ", e);
                                    devicedErrlist.add(eachDevice);
                                    return false;
                                }
                            })
                            .collect(Collectors.toList());
                    // In this branch the total is the number of routing-enabled devices across all
                    // pages, not the unpaged query count held in totaltemp.
                    total = totallist.size();
                    if (devicedErrlist.size() != 0) {
                        // Errored devices are added to the total only when the query count is
                        // below the filtered count.
                        if (totaltemp < total) {
                            total = total + devicedErrlist.size();
                        }
                    }
                } catch (Exception e) {
                    LOG.info("Exception", e);
                }
            }
            msg.put("erroredDeviceList", devicedErrlist);
            msg.put("pageIndex", page);
            msg.put("total", total);
            msg.put("pageSize", pageSize);
            msg.put("rows", managementDevicesList);
        } catch (SQLException e) {
            LOG.error("getVLanRoutingDeviceList  error:", e);
            e.printStackTrace();
        } catch (Exception e) {
            LOG.error("getVLanRoutingDeviceList  error:", e);
            e.printStackTrace();
        }
        LOG.info("End getVLanRoutingDeviceList {} ,{}", siteid, vLanId);
        return msg;
    }

}
