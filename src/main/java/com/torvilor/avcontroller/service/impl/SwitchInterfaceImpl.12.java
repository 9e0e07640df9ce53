package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.VlanProfile;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Dhcp;
import com.torvilor.avcontroller.pojo.ManagementDevice;
import com.torvilor.avcontroller.pojo.VlanRouting;
import com.torvilor.avcontroller.pojo.VlanRoutingPlanner;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.ProfileService;
import com.torvilor.avcontroller.service.SwitchInterface;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import org.noear.snack.ONode;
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
    ProfileService profileService;

     /**
      * Sorts the site's VLAN profiles into two lists. One holds profiles whose VLANs are to be
      * routed; the other holds profiles shown as available to enable. Planner data comes first,
      * then the state reported by switches and the router.
      */
     @Override
     public Msg enableVlanRoutingList(Long siteid) {
        var msg = new Msg();
        LOG.info("Start enableVlanRoutingList {}",siteid);
        List<Device> devicedtolist = new ArrayList<>();
        List<Integer> profilelist = new ArrayList<>();
        List<SiteProfileDTO> addVlanProfileList = new ArrayList<>();
        List<SiteProfileDTO> addVrpShVlanProfileList = new ArrayList<>();
        List<SiteProfileDTO> addVrpmultiVlanProfileList = new ArrayList<>();
        List<SiteProfileDTO> enableVlanProfileList = new ArrayList<>();
        List<SiteProfileDTO> enableVrpShVlanProfileList = new ArrayList<>();
        List<SiteProfileDTO> enableVrpmultiVlanProfileList = new ArrayList<>();
        Boolean isDefaultManageVlan = false;
        Dhcp dhcp = null;
        try {
            List<SiteProfileDTO> profiles = null;
            //Db call for Site profile list
            profiles = profileService.siteProfilelist(siteid);
            LOG.debug("SwitchInterfaceImpl enableVlanRoutingList : profiles details from db {}",ONode.stringify(profiles));
            // One query fetches both switches and routers. Switches are polled for interface
            // routing; the router is asked for its VLAN profiles.
            List<Device> allSwitchRouterList = db1.table("device").whereEq("site_id", siteid).andIn("device_type", Arrays.asList("Switch", "Router")).selectList("*", Device.class);
            LOG.info("SwitchInterfaceImpl enableVlanRoutingList : allSwitchRouterList details from db {}",ONode.stringify(allSwitchRouterList));
            devicedtolist = allSwitchRouterList.stream().filter(device -> device.getDeviceType().equalsIgnoreCase("Switch")).collect(Collectors.toList());
            LOG.debug("SwitchInterfaceImpl enableVlanRoutingList : devicedtolist (Switch devices) details from db {}",ONode.stringify(devicedtolist));
            // Only profiles for which a VRP is available are considered at all.
            for (SiteProfileDTO siteProfileDTO : profiles) {
                if (isVrpAvailable(siteProfileDTO.getId(),siteid,true)){
                    // For multi-VLAN templates, each planner VLAN marked routed sets the route and
                    // detail flags on the profile VLAN with the same ID.
                    if (Constants.MULTI_VLAN_PROFILES.contains(siteProfileDTO.getProfileTemplateId())) {
                        List<VlanRoutingPlanner> profileIdVrpList = getVrpList(siteProfileDTO.getId(),siteid);
                        if (profileIdVrpList != null && !profileIdVrpList.isEmpty()) {
                            for (VlanRoutingPlanner vrp : profileIdVrpList) {
                                for (VlanRoutingPlanner.Vlan vrpvlans : vrp.getVlansAsList()) {
                                    if (vrpvlans.isVlanRouteEnabled()) {
                                        siteProfileDTO.getVlans().stream()
                                                .filter(s -> s.getVlanId() == vrpvlans.getVlanId())
                                                .forEach(s -> {
                                                    LOG.info("coming for loop");
                                                    s.setVlanRouteEnabled(true);
                                                    s.setVrpDetail(vrpvlans.isVrpDetail());
                                                });
                                    }
                                }
                            }
                            LOG.info("SDP: profileIdVrpList: siteProfileDTO: {}", siteProfileDTO);
                            LOG.info("SDP: profileIdVrpList: siteProfileDTO: {}", siteProfileDTO.getVlans());
                            // Sets keep each profile at most once per list, however many of its
                            // VLANs match. A profile with some VLANs that have planner detail and
                            // some that do not lands in both the add and the enable lists.
                            Set<SiteProfileDTO> addVlanProfileSet = new HashSet<>();
                            Set<SiteProfileDTO> enableVlanProfileSet = new HashSet<>();
                            Set<Integer> ProfileSet = new HashSet<>();

                            // Adding only one profile and adding multiple vlans
                            siteProfileDTO.getVlans().forEach(vlan -> {
                                if (vlan.isVrpDetail()) {
                                    addVlanProfileSet.add(siteProfileDTO);
                                    // This set holds VLAN IDs, not profiles. They join profilelist
                                    // so device polling skips these VLANs.
                                    ProfileSet.add(vlan.getVlanId());
                                } else {
                                    enableVlanProfileSet.add(siteProfileDTO);
                                }
                            });
                            addVrpmultiVlanProfileList.addAll(addVlanProfileSet);
                            profilelist.addAll(ProfileSet);
                            enableVrpmultiVlanProfileList.addAll(enableVlanProfileSet);
                        }
                    }else if (siteProfileDTO.getProfileTemplateId() != 161L){
                        // The VRP detail flag is set before the second availability check, so the
                        // profile carries it in either list.
                        siteProfileDTO.setVrpDetail(true);
                        if (isVrpAvailable(siteProfileDTO.getId(),siteid,false)) {
                            LOG.info("SwitchInterfaceImpl enableVlanRoutingList :  when VrpAvailable is not shure profile and vrp enabled");
                            addVlanProfileList.add(siteProfileDTO);
                            LOG.info("SwitchInterfaceImpl enableVlanRoutingList :  when VrpAvailable is not shure profile and vrp enabled : Updated addVlanProfileList: {}", addVlanProfileList);
                        } else {
                            // Handle the case where VRP is not available
                            enableVlanProfileList.add(siteProfileDTO);
                            LOG.info("SwitchInterfaceImpl enableVlanRoutingList :  when VrpAvailable is not shure profile and vrp not enabled : Updated addVlanProfileList: {}", addVlanProfileList);
                        }
                        // The profile's VLAN ID is recorded in both branches, so device-reported
                        // state for it is ignored later.
                        profilelist.add(siteProfileDTO.getVlanId());
                        LOG.info("SDP: profilelist: {}", profilelist);
                    }else {
                        List<VlanRoutingPlanner> profileIdVrpList = getVrpList(siteProfileDTO.getId(),siteid);
                        if (profileIdVrpList != null && !profileIdVrpList.isEmpty()) {
                            for (VlanRoutingPlanner vrp : profileIdVrpList) {
                                // A value of 1 means routing is enabled for the control or audio
                                // VLAN. That VLAN's ID is then excluded from device polling.
                                if (vrp.getControlVlanEnableRouting() == 1) {
                                    siteProfileDTO.setControlVlanRouteEnabled(true);
                                    siteProfileDTO.setControlVlanVrpDetail(true);
                                    profilelist.add(siteProfileDTO.getControlVlanId());
                                }
                                if (vrp.getAudioVlanEnableRouting() == 1) {
                                    siteProfileDTO.setAudioVlanRouteEnabled(true);
                                    siteProfileDTO.setAudioVlanVrpDetail(true);
                                    profilelist.add(siteProfileDTO.getAudioVlanId());
                                }
                            }
                            LOG.info("SDP: profileIdVrpList: siteProfileDTO: {}", siteProfileDTO);

                            // Any routed control or audio VLAN puts the profile in the add list.
                            // The next check puts it in the enable list too unless both are
                            // routed. So one routed VLAN lands in both lists, both routed means
                            // add only, and neither means enable only.
                            if (siteProfileDTO.isControlVlanRouteEnabled() || siteProfileDTO.isAudioVlanRouteEnabled()) {
                                LOG.info("Adding to addVrpShVlanProfileList: {}", siteProfileDTO);
                                addVrpShVlanProfileList.add(siteProfileDTO);

                            }
                            // Not both control and audio routing are enabled
                            if ((!siteProfileDTO.isControlVlanRouteEnabled() && !siteProfileDTO.isAudioVlanRouteEnabled())||
                                    (siteProfileDTO.isControlVlanRouteEnabled() && !siteProfileDTO.isAudioVlanRouteEnabled())||
                                    (siteProfileDTO.isAudioVlanRouteEnabled() && !siteProfileDTO.isControlVlanRouteEnabled())) {
                                LOG.info("Adding to enableVrpShVlanProfileList: {}", siteProfileDTO);
                                enableVrpShVlanProfileList.add(siteProfileDTO);
                            }
                        }
                    }
                    LOG.info("SwitchInterfaceImpl enableVlanRoutingList : profile list details {}",ONode.stringify(profilelist));
                }
            }
            // Concurrent maps are used because every task below reads and writes both maps in
            // parallel.
            Map<Integer, ManagementDevice> routingEnabledMap = new ConcurrentHashMap<>();
            Map<Integer, ManagementDevice> routingDisabledMap = new ConcurrentHashMap<>();
            ExecutorService executorService = Executors.newCachedThreadPool();
            List<Msg> vlanInterfaceRoute = getVlanInterfaceRoute(devicedtolist);
            // The latch count is the number of interface messages, one per task; with 3 messages,
            // await returns after 3 countDowns. Each task counts down in finally, so a task that
            // throws still releases the wait. With no messages the count is 0 and await returns at
            // once.
            final CountDownLatch countDownLatch = new CountDownLatch(vlanInterfaceRoute.size());
            int managementVlanId = deviceService.getManagementVlan(siteid);
            for (Msg vlanInterfaceRouteMsg : vlanInterfaceRoute) {
                executorService.submit(() -> {
                    try {
                        List<ManagementDevice> managementDevices = fetchVlanInterfaceRouteDetails(vlanInterfaceRouteMsg);
                        LOG.info("SwitchInterfaceImpl enableVlanRoutingList : managementDevices {}", ONode.stringify(managementDevices));
                        for (ManagementDevice managementDevice : managementDevices) {
                            int vlanId = managementDevice.getVlan();
                            // VLAN IDs already taken from the site's profiles are skipped, so the
                            // planner-derived state for those VLANs is not overridden by what the
                            // devices report.
                            if (profilelist.contains(vlanId)) {
                                //if vlan id present in profile list then ignore it
                                continue;
                            }
                            int protocolType = managementDevice.getProtocolType();
                            // The per-VLAN routing config is only re-read when a management VLAN
                            // is known (greater than zero) and this VLAN is not it. If that call
                            // returns a non-zero response code, the protocol type reported by the
                            // management device is kept.
                            if (managementVlanId > 0 && managementVlanId != vlanId) {
                                final Msg vlanRoutingMsg = getVlanRouting(managementDevice.getSerial(), vlanId);
                                if (vlanRoutingMsg.getResp().getRespCode() == 0) {
                                    final VlanRouting vlanRouting = ONode.deserialize(ONode.stringify(vlanRoutingMsg.get("vlanRouting")), VlanRouting.class);
                                    protocolType = vlanRouting.getIpConfig();
                                }
                            }
                            // Protocol types 2 and 3 count as routed. A VLAN that any device
                            // reports as routed moves to the enabled map and leaves the disabled
                            // map, so routed wins over not routed whatever order the devices are
                            // seen in.
                            if (protocolType == 2 || protocolType == 3) {
                                routingEnabledMap.put(vlanId, managementDevice);
                                LOG.info("SwitchInterfaceImpl enableVlanRoutingList : routingEnabledMap {}", ONode.stringify(routingEnabledMap));
                                // Remove the VlanId from the disabled map if it exists
                                routingDisabledMap.remove(vlanId);
                            } else if (!routingEnabledMap.containsKey(vlanId)) {
                                routingDisabledMap.put(vlanId, managementDevice);
                                LOG.info("SwitchInterfaceImpl enableVlanRoutingList : routingDisabledMap {}", ONode.stringify(routingDisabledMap));
                            }
                        }
                    } finally {
                        countDownLatch.countDown();
                    }
                });
            }
            // shutdown lets the pool threads end once the submitted tasks finish. The await then
            // blocks until every message has been processed, so both maps are complete before the
            // router step.
            executorService.shutdown();
            countDownLatch.await();
            // Update Router vlan profiles
            // Create Routing enabled and disabled vlans list for Vlan profile via Router API
            // Get Router device
            Optional<Device> optRouter = allSwitchRouterList.stream().filter(device -> device.getDeviceType().equalsIgnoreCase("Router")).findAny();
            List<VlanProfile> routerVlanProfileList = null;
            if (optRouter.isPresent()) {
                Msg vlanProfilesMsg = fetchVlanProfiles(optRouter.get());
                if (vlanProfilesMsg.getResp().getRespCode() == 0) {
                    routerVlanProfileList = ONode.deserialize(ONode.stringify(vlanProfilesMsg.get("vlanConfig")), new ArrayList<VlanProfile>() {
                    }.getClass());
                    LOG.info("DeviceServiceImpl: vlanProfileList from Router: {}", ONode.stringify(routerVlanProfileList));
                    if (routerVlanProfileList != null && !routerVlanProfileList.isEmpty()) {
                        for (VlanProfile vlanProfile : routerVlanProfileList) {
                            int currentVlan = vlanProfile.getVlanId();
                            if(profilelist.contains(currentVlan)) {
                                //if vlan id present in profile list then ignore it
                                continue;
                            }
                            // On the router, a VLAN counts as routed when the router's LAN port is
                            // in its tagged or untagged port list. The placeholder
                            // ManagementDevice values are never read; only the key sets of these
                            // maps are used below.
                            if (!vlanProfile.getAssignedtagPort().contains(optRouter.get().getLanId())
                                    && !vlanProfile.getAssignedUntagPort().contains(optRouter.get().getLanId())) {
                                if(!routingEnabledMap.containsKey(currentVlan)) {
                                    routingDisabledMap.put(currentVlan, new ManagementDevice());
                                    LOG.info("SwitchInterfaceImpl enableVlanRoutingList : Checking Router VLANs: routingDisabledMap {}", ONode.stringify(routingDisabledMap));
                                }
                            } else{
                                if(!routingEnabledMap.containsKey(currentVlan)) {
                                    routingEnabledMap.put(currentVlan, new ManagementDevice());
                                    LOG.info("SwitchInterfaceImpl enableVlanRoutingList : Checking Router VLANs: routingEnabledMap {}", ONode.stringify(routingEnabledMap));
                                    }
                                // A router-routed VLAN is removed from the disabled map even when
                                // a switch already put it there.
                                routingDisabledMap.remove(currentVlan);
                            }
                        }
                    }
                }
            }
            List<SiteProfileDTO> addVlanProfileListDum = new ArrayList<>();
            List<SiteProfileDTO> enableVlanProfileListDum = new ArrayList<>();
            // Routed VLAN IDs are mapped back to site profiles by three separate lookups: plain,
            // 161-style and multi-VLAN.
            if (routingEnabledMap != null && routingEnabledMap.size() > 0) {
                addVlanProfileListDum = getSiteProfileDTO(routingEnabledMap.keySet(), siteid);
                List<SiteProfileDTO> addVlanShureSiteProfiles = getShureSiteProfileDTO(routingEnabledMap.keySet(), siteid, true);
                List<SiteProfileDTO> addVlanMultiSiteProfiles = getMutliProfileDTO(routingEnabledMap.keySet(),siteid,true);
                // When both lists have entries, only profiles present in both are kept, and the
                // routing flags from the lookup are ORed into the planner copy. Otherwise both
                // lists are appended as they are, with no merging.
                if (addVrpShVlanProfileList != null && !addVrpShVlanProfileList.isEmpty() && addVlanShureSiteProfiles != null && !addVlanShureSiteProfiles.isEmpty()) {
                    for (SiteProfileDTO addVrpShVlanProfile : addVrpShVlanProfileList){
                        for (SiteProfileDTO addVlanShureSiteProfile : addVlanShureSiteProfiles){
                            if (addVrpShVlanProfile.getId().equals(addVlanShureSiteProfile.getId())){
                                if (addVlanShureSiteProfile.isControlVlanRouteEnabled()){
                                    addVrpShVlanProfile.setControlVlanRouteEnabled(true);
                                }
                                if (addVlanShureSiteProfile.isAudioVlanRouteEnabled()){
                                    addVrpShVlanProfile.setAudioVlanRouteEnabled(true);
                                }
                                addVlanProfileListDum.add(addVrpShVlanProfile);
                            }
                        }
                    }
                }else {
                    addVlanProfileListDum.addAll(addVlanShureSiteProfiles);
                    addVlanProfileListDum.addAll(addVrpShVlanProfileList);
                }

                //multi vlans
                if (addVrpmultiVlanProfileList != null && !addVrpmultiVlanProfileList.isEmpty() && addVlanMultiSiteProfiles != null && !addVlanMultiSiteProfiles.isEmpty()) {
                    for (SiteProfileDTO addVrpmultiVlanProfile : addVrpmultiVlanProfileList){
                        for (SiteProfileDTO addVlanmultiSiteProfile : addVlanMultiSiteProfiles){
                            if (addVrpmultiVlanProfile.getId().equals(addVlanmultiSiteProfile.getId())){
                                addVlanmultiSiteProfile.getVlans().forEach(multiSiteVlan -> {
                                    addVrpmultiVlanProfile.getVlans().forEach(vrpVlan -> {
                                        // A VLAN is marked routed when the planner marked the same
                                        // VLAN ID routed. Flags are only ever set here, never
                                        // cleared.
                                        if(multiSiteVlan.getVlanId() == vrpVlan.getVlanId()){
                                            if (vrpVlan.isVlanRouteEnabled()){
                                                multiSiteVlan.setVlanRouteEnabled(true);
                                            }
                                        }
                                    });
                                });
                                addVlanProfileListDum.add(addVrpmultiVlanProfile);
                            }
                        }
                    }
                    // Multi-VLAN profiles from the lookup that matched no planner profile are
                    // still added, once per profile ID.
                    for (SiteProfileDTO addVlanmultiSiteProfile : addVlanMultiSiteProfiles){
                        if (!addVlanProfileListDum.stream().anyMatch(siteProfileDTO -> siteProfileDTO.getId().equals(addVlanmultiSiteProfile.getId()))){
                            addVlanProfileListDum.add(addVlanmultiSiteProfile);
                        }
                    }
                }else {
                    addVlanProfileListDum.addAll(addVlanMultiSiteProfiles);
                    addVlanProfileListDum.addAll(addVrpmultiVlanProfileList);
                }
                if (addVlanProfileListDum != null && addVlanProfileListDum.size() > 0) {
                    addVlanProfileList.addAll(addVlanProfileListDum);
                    LOG.info("SwitchInterfaceImpl enableVlanRoutingList : addVlanProfileList {}",ONode.stringify(addVlanProfileList));
                }
            }
            // Non-routed VLAN IDs are mapped back to site profiles the same way, and this enable
            // list is then filtered.
            if (routingDisabledMap != null && routingDisabledMap.size() > 0) {
                enableVlanProfileListDum = getSiteProfileDTO(routingDisabledMap.keySet(), siteid);
                List<SiteProfileDTO> enableVlanShureSiteProfiles = getShureSiteProfileDTO(routingDisabledMap.keySet(), siteid, false);
                List<SiteProfileDTO> enableVlanMultiSiteProfiles = getMutliProfileDTO(routingEnabledMap.keySet(),siteid,false);
                if (enableVrpShVlanProfileList != null && !enableVrpShVlanProfileList.isEmpty() && enableVlanShureSiteProfiles != null && !enableVlanShureSiteProfiles.isEmpty()){
                    for (SiteProfileDTO enableVrpShVlanProfile : enableVrpShVlanProfileList){
                        for (SiteProfileDTO enableVlanShureSiteProfile : enableVlanShureSiteProfiles){
                            if (enableVrpShVlanProfile.getId().equals(enableVlanShureSiteProfile.getId())){
                                if (enableVlanShureSiteProfile.isControlVlanRouteEnabled()){
                                    enableVrpShVlanProfile.setControlVlanRouteEnabled(true);
                                }
                                if (enableVlanShureSiteProfile.isAudioVlanRouteEnabled()){
                                    enableVrpShVlanProfile.setAudioVlanRouteEnabled(true);
                                }
                                // A 161-style profile with both control and audio routed is left
                                // out of the enable list.
                                if (enableVrpShVlanProfile.isControlVlanRouteEnabled()&&enableVrpShVlanProfile.isAudioVlanRouteEnabled()){
                                    //ignore it
                                }else {
                                    enableVlanProfileListDum.add(enableVrpShVlanProfile);
                                }
                            }
                        }
                    }
                }else {
                    enableVlanProfileListDum.addAll(enableVrpShVlanProfileList);
                    enableVlanProfileListDum.addAll(enableVlanShureSiteProfiles);
                }

                //multi vlan
                if (enableVrpmultiVlanProfileList != null && !enableVrpmultiVlanProfileList.isEmpty() && enableVlanMultiSiteProfiles != null && !enableVlanMultiSiteProfiles.isEmpty()) {
                    for (SiteProfileDTO enableVrpmultiVlanProfile : enableVrpmultiVlanProfileList) {
                        for (SiteProfileDTO enableVlanmultiSiteProfile : enableVlanMultiSiteProfiles) {
                            if (enableVrpmultiVlanProfile.getId().equals(enableVlanmultiSiteProfile.getId())) {
                                enableVlanmultiSiteProfile.getVlans().forEach(multiSiteVlan -> {
                                    enableVrpmultiVlanProfile.getVlans().forEach(vrpVlan -> {
                                        if(multiSiteVlan.getVlanId() == vrpVlan.getVlanId()){
                                            if (vrpVlan.isVlanRouteEnabled()){
                                                multiSiteVlan.setVlanRouteEnabled(true);
                                            }
                                        }
                                    });
                                });
                                enableVlanProfileListDum.add(enableVrpmultiVlanProfile);
                            }
                        }
                    }
                    for (SiteProfileDTO enableVlanmultiSiteProfile : enableVlanMultiSiteProfiles) {
                        if (!enableVlanProfileListDum.stream().anyMatch(siteProfileDTO -> siteProfileDTO.getId().equals(enableVlanmultiSiteProfile.getId()))) {
                            // An unmatched multi-VLAN profile is added only if every one of its
                            // VLANs has VRP detail.
                            if(!enableVlanmultiSiteProfile.getVlans().stream().anyMatch(vrp -> !vrp.isVrpDetail())){
                                enableVlanProfileListDum.add(enableVlanmultiSiteProfile);
                            }
                        }
                    }
                }else {
                    enableVlanProfileListDum.addAll(enableVrpmultiVlanProfileList);
                    enableVlanProfileListDum.addAll(enableVlanMultiSiteProfiles);
                }
                // Last pass over the enable list: drop template-161 profiles with both VLANs
                // routed, and multi-VLAN profiles whose VLANs are all routed.
                enableVlanProfileListDum.removeIf(enableVlanProfile -> enableVlanProfile.getProfileTemplateId() == 161L && enableVlanProfile.isControlVlanRouteEnabled() && enableVlanProfile.isAudioVlanRouteEnabled());
                enableVlanProfileListDum.removeIf(enableVlanProfile ->
                        Constants.MULTI_VLAN_PROFILES.contains(enableVlanProfile.getProfileTemplateId()) &&
                                enableVlanProfile.getVlans().stream().allMatch(vlan -> vlan.isVlanRouteEnabled())
                );if (enableVlanProfileListDum != null && enableVlanProfileListDum.size() > 0){
                    enableVlanProfileList.addAll(enableVlanProfileListDum);
                    LOG.info("SwitchInterfaceImpl enableVlanRoutingList : enableVlanProfileList {}", ONode.stringify(enableVlanProfileList));
                }
            }

            //if still we dont get values for vrp related data and added in any of profile list
            if (profiles.size() >= addVlanProfileList.size()+enableVlanProfileList.size()){
                List<Integer> addVlanList = addVlanProfileList.stream().map(SiteProfileDTO::getVlanId).collect(Collectors.toList());
                List<Integer> enableVlanList = enableVlanProfileList.stream().map(SiteProfileDTO::getVlanId).collect(Collectors.toList());

                profiles.forEach(profile ->{
                    if(!addVlanList.contains(profile.getVlanId()) && !enableVlanList.contains(profile.getVlanId())){
                        LOG.info("SDP: adding vlan {} to enableVlanProfileList on special case.", profile.getVlanId());
                        enableVlanProfileList.add(profile);
                    }
                });
            }

            // Callers read the results under the keys vlan_rows and enable_rows.
            msg.put("vlan_rows", addVlanProfileList);
            msg.put("enable_rows", enableVlanProfileList);

        } catch (SQLException e) {
            LOG.error("enableVlanRoutingList error:", e);
            LOG.debug("SwitchInterfaceImpl enableVlanRoutingList : SQLException Error", e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            LOG.error("enableVlanRoutingList error:", e);
            LOG.debug("SwitchInterfaceImpl enableVlanRoutingList : InterruptedException Error", e);
            e.printStackTrace();
            // The interrupt flag is restored so callers up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.error("enableVlanRoutingList error:", e);
            LOG.debug("SwitchInterfaceImpl enableVlanRoutingList : Exception", e);
            e.printStackTrace();
        }
        LOG.info("End enableVlanRoutingList {}, msg: {}",siteid,msg);
        return msg;
    }


}
