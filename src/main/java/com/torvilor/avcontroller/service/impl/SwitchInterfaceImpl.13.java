package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.CommonDhcpServerReservation;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.VlanProfile;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Dhcp;
import com.torvilor.avcontroller.pojo.ManagementDevice;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.pojo.VlanRouting;
import com.torvilor.avcontroller.pojo.VlanRoutingPlanner;
import com.torvilor.avcontroller.pojo.VlanRoutingProfile;
import com.torvilor.avcontroller.service.ApDeviceService;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.DhcpReservationService;
import com.torvilor.avcontroller.service.ProfileService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.FlowException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import org.noear.snack.ONode;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;

@Component
public class SwitchInterfaceImpl implements SwitchInterface {

    DbContext db1 = Config.db1;

    private static Logger LOG;
    @Inject
    DeviceService deviceService;

    @Inject
    ProfileService profileService;

    @Inject
    DhcpReservationService reservationService;

    @Inject
    ApDeviceService apDeviceService;

    private List<SiteProfileDTO> getShureSiteProfileDTO(Set<Integer> vLanIdList, long siteId, boolean routeStatus) {
        List<SiteProfileDTO> shureProfiles = null;
        List<SiteProfileDTO> profiles = new ArrayList<SiteProfileDTO>();

        try {

            // Only rows of this site with template 161 are read, and at least one of the control
            // or audio VLANs must be in the set. The begin/end group keeps the OR inside that
            // condition, so it does not widen the site and template filter.
            shureProfiles = db1.table("siteprofile").whereEq("site_id", siteId)
                    .andEq("profile_template_id", 161).and().beginIn("control_vlan_id", vLanIdList)
                    .orIn("audio_vlan_id", vLanIdList).end().selectList("*", SiteProfileDTO.class);
            if (shureProfiles != null && !shureProfiles.isEmpty()) {
                for (SiteProfileDTO shureProfile : shureProfiles) {
                    // Each VLAN of the profile that is in the set gets routeStatus, and the other
                    // VLAN gets the opposite. With the set {10}, control 10, audio 20 and
                    // routeStatus true, control becomes true and audio becomes false.
                    if (vLanIdList.contains(shureProfile.getControlVlanId())) {
                        shureProfile.setControlVlanRouteEnabled(routeStatus);
                    } else {
                        shureProfile.setControlVlanRouteEnabled(!routeStatus);
                    }
                    if (vLanIdList.contains(shureProfile.getAudioVlanId())) {
                        shureProfile.setAudioVlanRouteEnabled(routeStatus);
                    } else {
                        shureProfile.setAudioVlanRouteEnabled(!routeStatus);
                    }
                    profiles.add(shureProfile);
                }
            }
        } catch (SQLException e) {
            LOG.error("getSiteProfileDTO  error:", e);
            e.printStackTrace();
        }
        LOG.info("getSiteProfileDTO : -> profiles: {}", profiles);
        return profiles;
    }

    private List<SiteProfileDTO> getMutliProfileDTO(Set<Integer> vLanIdList, long siteId, boolean routeStatus) {

        List<SiteProfileDTO> multiProfiles = null;
        List<SiteProfileDTO> profiles = new ArrayList<SiteProfileDTO>();

        try {
            Msg siteProfileListMsg = this.profileService.siteMultiProfilelist(siteId);
            // The response is cast as nested maps without checks. A missing key or a wrong type is
            // caught below, and the method then returns an empty list.
            multiProfiles = (List<SiteProfileDTO>) ((Map) siteProfileListMsg.get("profiles")).get("rows");
            LOG.debug("multiProfiles before edit {}", ONode.stringify(multiProfiles));
            if (multiProfiles != null && !multiProfiles.isEmpty()) {
                for (SiteProfileDTO mutli : multiProfiles) {
                    if (mutli.getVlans() != null) {
                        // A VLAN is marked routed only when it is in the set, whatever routeStatus
                        // is. Profiles with a null VLAN list are left out of the result
                        // altogether.
                        mutli.getVlans().forEach(s -> {

                            if (vLanIdList.contains(s.getVlanId())) {
                                s.setVlanRouteEnabled(true);
                            } else {
                                s.setVlanRouteEnabled(false);
                            }
                        });
                        profiles.add(mutli);
                    }

                }
            }
            LOG.info("multiProfiles after edit {}", ONode.stringify(profiles));
        } catch (Exception e) {
            LOG.error("getSiteProfileDTO  error:", e);
            e.printStackTrace();
        }
        LOG.info("getSiteProfileDTO : -> profiles: {}", profiles);
        return profiles;
    }

    private List<VlanRoutingPlanner> getVrpList(long siteProfileId, Long siteId) throws SQLException {
        List<VlanRoutingPlanner> vlanRoutingPlannerList = db1.table("vlanroutingplanner")
                .whereEq("site_id", siteId).andEq("site_profile_id", siteProfileId)
                .selectList("*", VlanRoutingPlanner.class);

        LOG.info("ProfileServiceImpl vlanRoutingPlannerList vlanRoutingPlannerList: {} ", vlanRoutingPlannerList);
        return vlanRoutingPlannerList;
    }

    public List<ManagementDevice> fetchVlanInterfaceRouteDetails(Msg call) {

        List<ManagementDevice> managementDevList = new ArrayList<ManagementDevice>();

        if (call.getResp().getRespCode() == 0) {
            List di = ONode.deserialize(ONode.stringify(call.get("switchVlanInterface")), List.class);
            LOG.info("Call getManageVlanSwitchInfoList {}", call);
            di.forEach(iterList -> {
                ManagementDevice deviceLoop = new ManagementDevice();
                deviceLoop = ONode.deserialize(ONode.stringify(iterList), ManagementDevice.class);

                LOG.info("DeviceLooop getManageVlanSwitchInfoList {}", deviceLoop.toString());

                // Interfaces with VLAN 0 are dropped. A nonzero response code gives an empty list.
                if (deviceLoop != null && deviceLoop.getVlan() != 0) {
                    managementDevList.add(deviceLoop);
                }

            });

        }
        return managementDevList;

    }

    private List<SiteProfileDTO> getSiteProfileDTO(Set<Integer> vLanIdList, long siteId) {
        List<SiteProfileDTO> profiles = new ArrayList<SiteProfileDTO>();
        try {
            // Results are ordered by vlan_id. A SQL error returns an empty list.
            profiles = db1.table("siteprofile").whereEq("site_id", siteId).andIn("vlan_id", vLanIdList)
                    .orderBy("vlan_id").selectList("*", SiteProfileDTO.class);
        } catch (SQLException e) {
            LOG.error("getSiteProfileDTO  error:", e);
            e.printStackTrace();
        }
        return profiles;
    }

    private Boolean isVrpAvailable(long siteProfileId, long siteId, Boolean isAvailablecheck) {
        LOG.debug("SwitchInterfaceImpl isVrpAvailable {},{},{}", siteProfileId, siteId, isAvailablecheck);

        try {
            Long availableCount = 0L;
            // When the check is on, any planner row for the profile counts. When it is off, only
            // rows with enable_routing = 1 count. A SQL error gives false.
            if (isAvailablecheck) {
                availableCount = db1.table("vlanroutingplanner").whereEq("site_id", siteId)
                        .andEq("site_profile_id", siteProfileId).selectCount();
                LOG.info("SwitchInterfaceImpl isVrpAvailable  availableCount from db in if block {}", availableCount);

            } else {
                availableCount = db1.table("vlanroutingplanner").whereEq("site_id", siteId)
                        .andEq("site_profile_id", siteProfileId).andEq("enable_routing", 1).selectCount();
                LOG.info("SwitchInterfaceImpl isVrpAvailable  availableCount from db in else block{}", availableCount);

            }
            if (availableCount > 0) {
                return true;
            }
        } catch (SQLException e) {
            LOG.error("isVrpAvailable  error:", e);
            LOG.debug("SwitchInterfaceImpl isVrpAvailable SQLException Error", e);
            LOG.error("isVrpAvailable  error:", e);
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public Msg getVLanRoutingAddDeviceList(Long siteid, int vLanId, boolean isVrp) {
        Msg msg = new Msg();
        LOG.info("Start getVLanRoutingAddDeviceList {} ,{}", siteid, vLanId);

        List<Device> devicedtolist = new ArrayList<>();

        List<Device> addDevicedlist = new ArrayList<>();
        Boolean proRoutingCall = false;
        Dhcp dhcp = null;
        long total = 0L;
        Set<String> deviceTypes = Set.of("Router", "Switch");
        try {

            // In VRP mode the candidates are devices whose planner row for this VLAN's profile has
            // enable_routing 0. If no profile is found, or its VLAN id is not positive, rows stays
            // empty.
            if (isVrp) {
                SiteProfile siteProfile = this.profileService.checkVlan(vLanId, siteid);
                LOG.debug("SwitchInterfaceImpl getVLanRoutingAddDeviceList siteProfile details {}",
                        ONode.stringify(siteProfile));

                if (siteProfile != null && siteProfile.getVlanId() > 0) {
                    List<String> serialIds = db1.table("vlanroutingplanner").whereEq("site_id", siteid)
                            .andEq("site_profile_id", siteProfile.getId()).andEq("enable_routing", 0)
                            .selectArray("serial");

                    LOG.info(" VRP getVLanRoutingAddDeviceList  serialIds {} ,{}", serialIds.toString(),
                            serialIds.size());

                    if (serialIds != null && serialIds.size() > 0) {

                        // Devices must be online (status 1), have failed_login 0, and be a Router
                        // or Switch.
                        devicedtolist = db1.table("device").whereEq("site_id", siteid).andEq("status", 1)
                                .andEq("failed_login", 0).andIn("serial", serialIds).andIn("device_type", deviceTypes)
                                .selectList("*", Device.class);

                        LOG.debug(
                                "SwitchInterfaceImpl getVLanRoutingAddDeviceList devicedtolist if block details from db {}",
                                ONode.stringify(devicedtolist));
                        addDevicedlist.addAll(devicedtolist);

                        LOG.debug(
                                "SwitchInterfaceImpl getVLanRoutingAddDeviceList addDevicedlist if block details {}",
                                ONode.stringify(addDevicedlist));
                    }

                }
            } else {

                // Outside VRP mode each device is probed live. A switch is offered when routing is
                // not yet enabled on this VLAN.
                devicedtolist = db1.table("device").whereEq("site_id", siteid).andEq("status", 1)
                        .andEq("failed_login", 0).andIn("device_type", deviceTypes).selectList("*", Device.class);

                LOG.debug(
                        "SwitchInterfaceImpl getVLanRoutingAddDeviceList devicedtolist else block details from db {}",
                        ONode.stringify(devicedtolist));
                if (devicedtolist != null && devicedtolist.size() > 0) {

                    LOG.info("Entering Loop getVLanRoutingAddDeviceList {} ,{}", devicedtolist.size(),
                            devicedtolist.toString());

                    for (Device d : devicedtolist) {
                        if (d.getDeviceType().equalsIgnoreCase("switch")) {

                            if (!isVlanRoutingEnabled(d, siteid, vLanId)) {

                                addDevicedlist.add(d);
                                LOG.debug(
                                        "SwitchInterfaceImpl getVLanRoutingAddDeviceList addDevicedlist else block details {}",
                                        ONode.stringify(addDevicedlist));
                            }
                        } else if (d.getDeviceType().equalsIgnoreCase("router")) {
                            Msg proRouterVlanMsg = apDeviceService.proRouterVlan(d);
                            if (proRouterVlanMsg.getResp().getRespCode() == 0) {

                                // The empty anonymous subclass gives a class whose generic
                                // superclass records VlanProfile as the element type, which a
                                // plain ArrayList.class would not carry.
                                ArrayList<VlanProfile> vlanProfileList = ONode.deserialize(
                                        ONode.stringify(proRouterVlanMsg.get("vlanConfig")),
                                        new ArrayList<VlanProfile>() {
                                        }.getClass());

                                // A router is offered unless one of its VLAN configs has this
                                // VLAN, has its DHCP server enabled, and lists the device's LAN id
                                // among its tagged or untagged ports.
                                Optional<VlanProfile> optionalVlanDetails = vlanProfileList.stream()
                                        .filter(eachVlanConfig -> eachVlanConfig.getVlanId() == vLanId &&
                                                eachVlanConfig.getDhcpInfo()
                                                        .getDhcpServerEnabled() == 1
                                                && (eachVlanConfig.getAssignedtagPort()
                                                        .contains(d.getLanId())
                                                        || eachVlanConfig.getAssignedUntagPort()
                                                                .contains(d.getLanId())))
                                        .findFirst();
                                if (!optionalVlanDetails.isPresent()) {
                                    addDevicedlist.add(d);
                                }

                            }

                        }

                    }
                }

            }
            // rows is only set when no exception occurred. On failure the returned Msg has no rows
            // key.
            msg.put("rows", addDevicedlist);
            LOG.debug("SwitchInterfaceImpl getVLanRoutingAddDeviceList : msg map details {}", msg);

        } catch (SQLException e) {
            LOG.error("getVLanRoutingAddDeviceList  error:", e);
            e.printStackTrace();
        } catch (Exception e) {
            LOG.error("getVLanRoutingAddDeviceList  error:", e);
            e.printStackTrace();
        }

        LOG.info("End getVLanRoutingAddDeviceList {}", siteid);
        return msg;
    }

    /**
     * Protocol type or ipConfig 2 or 3 counts as routing enabled. For the management VLAN the
     * switch's interface list is scanned, and a non-null vlanRouteCallCache is reused instead of
     * calling the device again. A managementVlanId of 0 or below always takes the per-VLAN lookup.
     */
    public boolean isVlanRoutingEnabledProtoTypeZero(Device device, int vlanId, Msg vlanRouteCallCache,
            int managementVlanId) throws FlowException {
        if (managementVlanId > 0 && managementVlanId == vlanId) {
            Msg call = new Msg();
            if (vlanRouteCallCache == null) {
                call = this.getVlanInterfaceRouteProtoTypeZero(device);
            } else {
                call = vlanRouteCallCache;
            }
            if (call.getResp().getRespCode() == 0) {

                List<ManagementDevice> switchVlanInterfaceList = ONode.deserialize(
                        ONode.stringify(call.get("switchVlanInterface")), List.class);
                for (Object eachVlanInterface : switchVlanInterfaceList) {
                    ManagementDevice deviceLoop = new ManagementDevice();
                    deviceLoop = ONode.deserialize(ONode.stringify(eachVlanInterface), ManagementDevice.class);

                    if (deviceLoop != null && deviceLoop.getVlan() != 0 && deviceLoop.getVlan() == vlanId
                            && (deviceLoop.getProtocolType() == 2 || deviceLoop.getProtocolType() == 3)) {
                        return true;
                    }
                }

            }
            return Boolean.FALSE;
        } else {

            Msg vlanRoutingMsg = this.getVlanRouting(device.getSerial(), vlanId);
            if (vlanRoutingMsg.getResp().getRespCode() == 0) {
                VlanRouting vlanRouting = ONode.deserialize(ONode.stringify(vlanRoutingMsg.get("vlanRouting")),
                        VlanRouting.class);
                if (vlanRouting != null && vlanRouting.getVlanId() != 0 && vlanRouting.getVlanId() == vlanId
                        && (vlanRouting.getIpConfig() == 2 || vlanRouting.getIpConfig() == 3)) {
                    return true;
                }
            }
            return Boolean.FALSE;
        }

    }

    /**
     * Same rule as isVlanRoutingEnabledProtoTypeZero, but the management VLAN comes from the site
     * and no cached response is used.
     */
    public Boolean isVlanRoutingEnabled(Device device, Long siteid, int vLanId) throws FlowException {
        int managementVlanId = deviceService.getManagementVlan(siteid);

        if (managementVlanId > 0 && managementVlanId == vLanId) {
            Msg call = this.getSwitchDetails(device);
            if (call.getResp().getRespCode() == 0) {

                List<ManagementDevice> devicedtolist = new ArrayList<ManagementDevice>();
                List di = ONode.deserialize(ONode.stringify(call.get("switchVlanInterface")), List.class);
                LOG.info("Call getVLanRoutingDeviceList {}", call);
                for (Object iterList : di) {
                    ManagementDevice deviceLoop = new ManagementDevice();
                    deviceLoop = ONode.deserialize(ONode.stringify(iterList), ManagementDevice.class);

                    LOG.info("DeviceLooop getVLanRoutingDeviceList {}", deviceLoop.toString());

                    if (deviceLoop != null && deviceLoop.getVlan() != 0 && deviceLoop.getVlan() == vLanId
                            && (deviceLoop.getProtocolType() == 2 || deviceLoop.getProtocolType() == 3)) {
                        return true;
                    }

                }

            }

            return Boolean.FALSE;

        } else {
            Msg vlanRoutingMsg = this.getVlanRouting(device.getSerial(), vLanId);
            if (vlanRoutingMsg.getResp().getRespCode() == 0) {
                VlanRouting vlanRouting = ONode.deserialize(ONode.stringify(vlanRoutingMsg.get("vlanRouting")),
                        VlanRouting.class);
                if (vlanRouting != null && vlanRouting.getVlanId() != 0 && vlanRouting.getVlanId() == vLanId
                        && (vlanRouting.getIpConfig() == 2 || vlanRouting.getIpConfig() == 3)) {
                    return true;
                }
            }

            return Boolean.FALSE;
        }

    }

    public VlanRoutingProfile getVlanSwitchDetails(Device device, int vLanId) {
        VlanRoutingProfile vlanIno = null;

        try {
            LOG.info("Start getVlanSwitchDetails for {}", device.getIpAddress());

            Msg call = this.fetchVlan(device.getSerial(), vLanId);
            LOG.info("End getVlanSwitchDetails Call {} ", call);

            // Returns null when the call or the deserialization throws.
            vlanIno = ONode.deserialize(ONode.stringify(call.get("switchConfigVlan")), VlanRoutingProfile.class);
        } catch (Exception e) {
            LOG.error("getVlanSwitchDetails  error:", e);
            e.printStackTrace();
        }
        return vlanIno;
    }

    @Override
    public Msg enableRouting(String serial, int vlanId, long siteId, boolean isenabled) {
        Msg msg = new Msg();
        return msg;
    }

    public Msg enableVlanIpRouting(ManagementDevice deviceManagementVlan) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("POST", deviceManagementVlan.getSerial());
        request.getHeaders().put("r_timeout", "120000");
        request.setPath("/api/v1/vlan_ip");

        Map m = new HashMap();
        Map m1 = new HashMap();
        m.put("vlanRouting", m1);
        m1.put("vlanId", deviceManagementVlan.getVlan());
        m1.put("ipConfig", deviceManagementVlan.getProtocolType());
        String ip = deviceManagementVlan.getIp();
        if (null == ip || (null != ip && ip.isEmpty())) {
            ip = "0.0.0.0";
        }
        m1.put("ipAddr", ip);
        String mask = deviceManagementVlan.getMask();
        if (null == mask || (null != mask && mask.isEmpty())) {
            mask = "0.0.0.0";
        }
        m1.put("ipMask", mask);

        String body = ONode.stringify(m);

        LOG.info("enableVlanIpRouting request " + body);

        request.setBody(body);

        msg = this.call(request);

        LOG.info("End enableVlanIpRouting Call {} ", msg);

        return msg;
    }

    @Override
    public Msg setReservation(String serial, List<CommonDhcpServerReservation> reservation)
            throws SQLException, FlowException {

        Msg msg = null;
        ProxyRequest request = new ProxyRequest("POST", serial);
        request.getHeaders().put("r_timeout", "120000");

        // The device type chooses the API: routers use the v2 staticLease path with add and edit
        // batches, and everything else uses the v1 reservation path in a single call.
        Device device = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
        Map addMap = new HashMap<>();
        Map editMap = new HashMap<>();
        Map switchRequestMap = new HashMap<>();
        List<Map> mapList = new ArrayList();
        if (device.getDeviceType().equalsIgnoreCase("Router")) {
            int vlanId = 0;
            if (reservation == null || reservation.isEmpty()) {
                throw new FlowException(ErrorCode.FAILED_TO_CONFIG_DHCP_RESERVATIONS);
            } else {
                // All reservations are treated as belonging to the first entry's VLAN. A null or
                // empty list throws before any device call is made.
                vlanId = reservation.get(0).getVlan();
            }
            // Existing leases are listed for ComponentManager.currentSiteId, not for a site taken
            // from the device.
            Msg staticLease = reservationService.list(ComponentManager.currentSiteId, vlanId);
            List<CommonDhcpServerReservation> staticLeaseReservations = (List<CommonDhcpServerReservation>) ((Map) staticLease
                    .get("dhcpserver")).get("reservations");
            List<CommonDhcpServerReservation> editReservationsList = new ArrayList<CommonDhcpServerReservation>();
            List<CommonDhcpServerReservation> addReservationsList = new ArrayList<CommonDhcpServerReservation>();

            // Reservations whose MAC already has a static lease are edited, the rest are added
            for (CommonDhcpServerReservation eachReservation : reservation) {

                // The literal "---" is replaced by "host" before the reservation is sent.
                if (eachReservation.getHost().equals("---")) {
                    eachReservation.setHost("host");
                }

                CommonDhcpServerReservation matchStaticLease = null;
                if (staticLeaseReservations != null && !staticLeaseReservations.isEmpty()) {
                    // MACs are compared with String.equals, so the match is exact and
                    // case-sensitive. A matched entry takes the existing lease id, so it is edited
                    // rather than duplicated.
                    matchStaticLease = staticLeaseReservations.stream()
                            .filter(slease -> slease.getMac().equals(eachReservation.getMac())).findAny().orElse(null);
                }
                if (matchStaticLease != null) {
                    LOG.info("eachreservation at edit : {}", eachReservation);
                    eachReservation.setId(matchStaticLease.getId());
                    editReservationsList.add(eachReservation);
                } else {
                    LOG.info("eachreservation at add : {}", eachReservation);
                    addReservationsList.add(eachReservation);
                }
            }
            Map routerReservation = new HashMap<>();
            request.setPath("/api/v2/staticLease");
            routerReservation.put("vlanid", vlanId);

            if (!addReservationsList.isEmpty()) {
                LOG.debug("setReservation -> vlanId: {}, addReservationsList: {}", vlanId, addReservationsList);
                addMap.put("vlanid", vlanId);
                addMap.put("list", addReservationsList);

                // Adds are queued before edits, so the device receives them in that order.
                mapList.add(Map.of("addStaticLease", addMap));
            }

            if (!editReservationsList.isEmpty()) {
                LOG.debug("setReservation -> vlanId: {}, editReservationsList: {}", vlanId, editReservationsList);
                editMap.put("vlanid", vlanId);
                editMap.put("list", editReservationsList);

                mapList.add(Map.of("editStaticLease", editMap));
            }

        } else {
            request.setPath("/api/v1/dhcp_server/reservation");
            List<Map> list = new ArrayList<>();
            // Unlike the router path, a null or empty list still produces one request, carrying an
            // empty dhcpServerReservation list.
            if (reservation != null && !reservation.isEmpty()) {

                reservation.forEach(eachReservation -> {
                    Map eachSwitchReservation = new HashMap<>();
                    eachSwitchReservation.put("mac", eachReservation.getMac());
                    eachSwitchReservation.put("ip", eachReservation.getIp());
                    eachSwitchReservation.put("host", eachReservation.getHost());
                    eachSwitchReservation.put("vlanId", eachReservation.getVlan());
                    list.add(eachSwitchReservation);
                });

            }
            switchRequestMap.put("dhcpServerReservation", list);

            mapList.add(switchRequestMap);
        }
        msg = configDHCPAddressReservation(request, mapList);
        return msg;
    }

    /**
     * Sends one device call per map, in list order, reusing the same request object. On success it
     * returns an empty Msg.
     */
    private Msg configDHCPAddressReservation(ProxyRequest request, List<Map> mapList) throws FlowException {
        Msg msg = new Msg();

        for (Map deviceRequestMap : mapList) {
            LOG.info("configDHCPAddressReservation: deviceRequestMap {}", deviceRequestMap);
            Msg resp = this.configDHCPAddressReservationDeviceCall(request, deviceRequestMap);
            // Device codes map to specific errors: -42 is out of range, 2402 is invalid and 2406
            // already exists. Any other nonzero code is a generic failure. The first failure stops
            // the loop, so an add sent before a failing edit stays applied on the device.
            if (resp.getResp().getRespCode() == -42) {
                throw new FlowException(ErrorCode.DHCP_RESERVATIONS_IP_OUT_RANGE);
            }
            if (resp.getResp().getRespCode() == 2402) {
                throw new FlowException(ErrorCode.DHCP_RESERVATIONS_IP_INVALID);
            }
            if (resp.getResp().getRespCode() == 2406) {
                throw new FlowException(ErrorCode.DHCP_RESERVATIONS_IP_EXIST);
            }
            if (resp.getResp().getRespCode() != 0) {
                throw new FlowException(ErrorCode.FAILED_TO_CONFIG_DHCP_RESERVATIONS);
            }
        }

        return msg;
    }

}
