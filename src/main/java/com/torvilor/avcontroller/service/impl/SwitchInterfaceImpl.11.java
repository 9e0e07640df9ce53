package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.discovery.DiscoveryUtil;
import com.torvilor.avcontroller.discovery.boujour.BonjourServiceDiscovery;
import com.torvilor.avcontroller.dto.DhcpInfo;
import com.torvilor.avcontroller.dto.IpInfo;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.Rip;
import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.VlanProfile;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.ManagementDevice;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.pojo.VlanRoutingPlanner;
import com.torvilor.avcontroller.service.ProfileService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.ParamException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.net.util.SubnetUtils;
import org.noear.snack.ONode;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.noear.weed.DbTableQuery;
import org.slf4j.Logger;

@Component
public class SwitchInterfaceImpl implements SwitchInterface {

    private static Logger LOG;

    DbContext db1 = Config.db1;

    @Inject
    ProfileService profileService;

    @Inject
    DiscoveryUtil discoveryUtil;

    @Inject
    BonjourServiceDiscovery bonjourServiceDiscovery;

    @Override
    public Msg updateRouterManagementDeviceVLAN(ManagementDevice deviceManagementVlan, Device device) throws SQLException {
        Msg msg = new Msg();
        List<VlanProfile> vlanProfileList = new ArrayList<>();
        // Protocol type 3 adds or edits the router VLAN, 1 deletes it, and any other value is
        // rejected.
        if ((deviceManagementVlan.getProtocolType() == 3)) {

            Msg vlanProfilesMsg = fetchVlanProfiles(device);
            if(vlanProfilesMsg.getResp().getRespCode() == 0){
                // The anonymous subclass keeps ArrayList<VlanProfile> as its generic superclass,
                // which a plain ArrayList.class would not carry.
                vlanProfileList = ONode.deserialize(ONode.stringify(vlanProfilesMsg.get("vlanConfig")),new ArrayList<VlanProfile>() {}.getClass());
                LOG.info("SwitchInterfaceImpl: updateRouterManagementDeviceVLAN vlanProfileList {}", ONode.stringify(vlanProfileList));
                Msg addOrEditVlanProfilesMsg = new Msg();

                // If more than one profile has the same VLAN id, any one of them may be edited.
                VlanProfile editProfile = vlanProfileList.stream()
                        .filter(vprofile -> vprofile.getVlanId() == deviceManagementVlan.getVlan())
                        .findAny()
                        .orElse(null);
                VlanProfile addProfile = new VlanProfile();

                if(editProfile != null){ //There is an existing profile for requested vlan id //Edit operation
                    editProfile.getIpInfo().setIpAddr(deviceManagementVlan.getIp());
                    editProfile.getIpInfo().setIpConfig(3);
                    editProfile.getIpInfo().setIpMask(deviceManagementVlan.getMask());
                    editProfile.getDhcpInfo().setDhcpType(3);

                    if(deviceManagementVlan.getDhcpInfo() != null && deviceManagementVlan.getDhcpInfo().getDhcpType() == 3){
                        editProfile.getDhcpInfo().setDhcpServerEnabled(1);
                        editProfile.getDhcpInfo().setSequentialIp(1);
                        editProfile.getDhcpInfo().setPoolStart(deviceManagementVlan.getDhcpInfo().getPoolStart());
                        editProfile.getDhcpInfo().setPoolEnd(deviceManagementVlan.getDhcpInfo().getPoolEnd());
                        // The requested lease time is multiplied by 60, so 1440 becomes 86400, the
                        // same value used as the default when adding a profile without a DHCP
                        // server.
                        editProfile.getDhcpInfo().setLeaseTime(deviceManagementVlan.getDhcpInfo().getLeaseTime()*60);
                        editProfile.getDhcpInfo().setDomainName(deviceManagementVlan.getDhcpInfo().getDomainName());
                    }else{
                        editProfile.getDhcpInfo().setDhcpServerEnabled(0);
                    }
                    // DNS switches to proxy and points at the management IP when no DNS1 is given
                    // or proxy is requested. When the request has no DHCP info, the existing DNS
                    // settings are left untouched.
                    if(deviceManagementVlan.getDhcpInfo() != null && (deviceManagementVlan.getDhcpInfo().getDns1() == null
                            || deviceManagementVlan.getDhcpInfo().getDns1().isEmpty() ||
                            (deviceManagementVlan.getDhcpInfo().getDhcpDnsType() != null && deviceManagementVlan.getDhcpInfo().getDhcpDnsType().equalsIgnoreCase("proxy")))){
                        editProfile.getDhcpInfo().setDhcpDnsType("proxy");
                        editProfile.getDhcpInfo().setDns1(deviceManagementVlan.getIp());
                    }
                    // Adds the device's LAN port only once, so repeated updates do not duplicate
                    // it. The list read back from the router must be modifiable.
                    if(!editProfile.getAssignedtagPort().contains(device.getLanId())){
                        editProfile.getAssignedtagPort().add(device.getLanId());
                    }
                    LOG.info("SwitchInterfaceImpl: updateRouterManagementDeviceVLAN updated editProfile {}", ONode.stringify(editProfile));
                    addOrEditVlanProfilesMsg = addOrEditVlanProfiles(device, editProfile, false);

                }else{
                    LOG.info("updateRouterManagementDeviceVLAN deviceManagementVlan not already available in Router: {}",deviceManagementVlan);
                    List<SiteProfileDTO> siteProfilesList = profileService.siteProfilelist(Long.valueOf(device.getSiteId()));
                    // The management VLAN must belong to some site profile of the device's site,
                    // matched on the data, control or audio VLAN or any multi-VLAN entry. The
                    // first match supplies the name and color.
                    SiteProfileDTO profile = siteProfilesList.stream()
                            .filter(prof ->
                                            (deviceManagementVlan.getVlan() == prof.getVlanId() ||
                                                    deviceManagementVlan.getVlan() == prof.getControlVlanId() ||
                                                    deviceManagementVlan.getVlan() == prof.getAudioVlanId() ||
                                                    prof.getVlans().stream().anyMatch(multi -> multi.getVlanId() == deviceManagementVlan.getVlan()))
                            ).findFirst().orElse(null);
                    LOG.info("updateRouterManagementDeviceVLAN profile {}",profile);

                    addProfile.setVlanId(deviceManagementVlan.getVlan());
                    addProfile.setName(profile.getProfileName());
                    addProfile.setInterVlanRouting(1);
                    IpInfo ipInfo = new IpInfo();

                    ipInfo.setIpAddr(deviceManagementVlan.getIp());
                    ipInfo.setIpConfig(3);
                    ipInfo.setIpMask(deviceManagementVlan.getMask());
                    addProfile.setIpInfo(ipInfo);

                    Rip rip = new Rip();
                    rip.setDirection("Both");
                    rip.setVersion("Disabled");
                    addProfile.setRip(rip);

                    DhcpInfo dhcpInfo = new DhcpInfo();
                    dhcpInfo.setDhcpType(3);
                    if(deviceManagementVlan.getDhcpInfo() != null && deviceManagementVlan.getDhcpInfo().getDhcpType() == 3){
                        dhcpInfo.setDhcpServerEnabled(1);
                        dhcpInfo.setSequentialIp(1);
                        dhcpInfo.setDomainName(deviceManagementVlan.getDhcpInfo().getDomainName());
                        dhcpInfo.setPoolStart(deviceManagementVlan.getDhcpInfo().getPoolStart());
                        dhcpInfo.setPoolEnd(deviceManagementVlan.getDhcpInfo().getPoolEnd());
                        dhcpInfo.setLeaseTime(deviceManagementVlan.getDhcpInfo().getLeaseTime()*60);
                    }else{
                        dhcpInfo.setDhcpServerEnabled(0);
                        SubnetUtils subnetUtils = new SubnetUtils(deviceManagementVlan.getIp(), deviceManagementVlan.getMask());
                        subnetUtils.setInclusiveHostCount(false);

                        String dhcpStartIp = subnetUtils.getInfo().getLowAddress();
                        String poolStart = getNextIp(deviceManagementVlan.getIp(), dhcpStartIp);

                        dhcpInfo.setPoolStart(poolStart);
                        String dhcpEndIp = subnetUtils.getInfo().getHighAddress();
                        dhcpInfo.setPoolEnd(dhcpEndIp);
                        dhcpInfo.setDomainName("lan");
                        dhcpInfo.setLeaseTime(86400);
                    }
                    dhcpInfo.setDefaultRouter("");
                    dhcpInfo.setRelayServer("");

                    dhcpInfo.setDhcpDnsType("proxy");
                    dhcpInfo.setDns1(deviceManagementVlan.getIp());
                    addProfile.setDhcpInfo(dhcpInfo);
                    // Arrays.asList gives a fixed-size list, so later code cannot add ports to it.
                    addProfile.setAssignedtagPort(Arrays.asList(device.getLanId()));
                    addProfile.setColor(profile.getColor());
                    addProfile.setProfileType("Data");
                    addProfile.setRouting(1);
                    addProfile.setProfileName(profile.getProfileName());
                    addProfile.setMacAddress(deviceManagementVlan.getMacAddress());
                    addProfile.setAssignedtagPort(Arrays.asList(device.getLanId()));
                    LOG.info("SwitchInterfaceImpl: updateRouterManagementDeviceVLAN updated addProfile {}", addProfile);
                    addOrEditVlanProfilesMsg = addOrEditVlanProfiles(device, addProfile, true);
                }
                // A 500 from the router can still mean the change took effect. If the device row
                // already shows it online, the new IP and status 1 are stored and an empty Msg is
                // returned as success. If the lookup throws, the original failure message is
                // returned.
                if( deviceManagementVlan.getProtocolType() == 3 && addOrEditVlanProfilesMsg.getResp().getRespCode() == 500){
                    //get device status from device table. If online then update device and return empty Msg.
                   String serial = deviceManagementVlan.getSerial();
                    try {
                     Device dbDevice = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
                    if(getDeviceStatus(dbDevice) == 1){
                        db1.table("device").whereEq("serial",serial).set("ip_address",deviceManagementVlan.getIp()).set("status", 1).update();
                        return new Msg();
                    }
                    }catch (SQLException e) {
                        e.printStackTrace();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return addOrEditVlanProfilesMsg;
            }
            else{
                msg.getResp().setRespCode(ErrorCode.FAILED_TO_GET_VLAN_INFO);
                return msg;
            }

        }else if(deviceManagementVlan.getProtocolType() == 1) {
            Msg delRouterVlanMsg = deleteRoutervlan(device, deviceManagementVlan.getVlan());
            return delRouterVlanMsg;
        }
        else {
            //Not Supported
            LOG.error("Pro Router should be configured as protocol type 2, which is static ip.");
            msg.getResp().setRespCode(ErrorCode.ROUTER_SHOULD_BE_STATIC_IP);
            return msg;
        }
    }

    public static String getNextIp(String ip, String defaultPoolStart) {
        String[] octets = ip.split("\\.");
        int lastOctet = Integer.parseInt(octets[3]);
        // Step past the pool start when it is the device's own address
        if (ip.equals(defaultPoolStart)) {
            lastOctet+=1;
        }
        return octets[0] + "." + octets[1] + "." + octets[2] + "." + lastOctet;
    }
    @Override
    public Msg deleteVlanRouting(long siteId, int vlanId, long profileTemplateId,  final List<ManagementDevice> deviceManagementVlanList) {
        Msg m = new Msg();
       LOG.info("Start deleteVlanRouting {},{}", siteId, vlanId);
       try {

            // Finds the profile whose data, control or audio VLAN equals vlanId. For multi-VLAN
            // templates, the lookup by template id below replaces this result.
            SiteProfile profile = db1.table("siteProfile").whereEq("site_id", siteId)
                    .and().beginEq("vlan_id", vlanId).orEq("control_vlan_id", vlanId).orEq("audio_vlan_id", vlanId).end()
                    .selectItem("*", SiteProfile.class);

           if (Constants.MULTI_VLAN_PROFILES.contains(profileTemplateId)) {
               profile = db1.table("siteProfile").whereEq("site_id", siteId).andEq("profile_template_id", profileTemplateId)
                       .selectItem("*", SiteProfile.class);
           }

           LOG.info("deleteVlanRouting profile {}", profile);

           if (profile != null) {

               // For this template, only planner rows with routing enabled on the matching control
               // or audio VLAN are removed. Both deletes run when the two VLAN ids are equal.
               if (profile.getProfileTemplateId() == 161) {
                   if (profile.getControlVlanId() == vlanId) {
                       LOG.debug("deleteVlanRouting profile.getProfileTemplateId() == 161 && profile.getControlVlanId() == vlanId");
                       db1.table("VlanRoutingPlanner").whereEq("site_id", siteId).andEq("site_profile_id", profile.getId()).andEq("control" +
                               "_vlan_enable_routing", 1).delete();
                   }

                   if (profile.getAudioVlanId() == vlanId) {
                       LOG.debug("deleteVlanRouting profile.getProfileTemplateId() == 161 && profile.getAudioVlanId() == vlanId");
                       db1.table("VlanRoutingPlanner").whereEq("site_id", siteId).andEq("site_profile_id", profile.getId()).andEq("audio" +
                               "_vlan_enable_routing", 1).delete();
                   }
               } else if (Constants.MULTI_VLAN_PROFILES.contains(profile.getProfileTemplateId())) {

                   List<VlanRoutingPlanner> multivlans = db1.table("VlanRoutingPlanner").whereEq("site_id", siteId).andEq("site_profile_id", profile.getId())
                           .selectList("*", VlanRoutingPlanner.class);

                   if (multivlans != null && !multivlans.isEmpty()) {
                       for (VlanRoutingPlanner vlanRoutingPlanner : multivlans) {
                           List<VlanRoutingPlanner.Vlan> vlanList = vlanRoutingPlanner.getVlansAsList();
                           if (vlanList != null && !vlanList.isEmpty()) {

                               // Set when at least one VLAN in this planner row still has its VRP
                               // detail on after the change.
                               final AtomicBoolean hasTrueVrp = new AtomicBoolean(false);
                               vlanList.forEach(vl -> {
                                   if(vl.getVlanId() == vlanId) {
                                       vl.setVrpDetail(false);

                                   }
                                   // Routing is turned off only for VLANs of the same device
                                   // serial where the device entry has protocol type 1 on that
                                   // VLAN.
                                   deviceManagementVlanList.forEach(devs -> {
                                       if(devs.getSerial().equals(vlanRoutingPlanner.getSerial())
                                               && devs.getProtocolType() == 1
                                               && vl.getVlanId() == devs.getVlan()){
                                           vl.setVlanRouteEnabled(false);
                                       }
                                   });

                                   if(vl.isVrpDetail()){
                                       hasTrueVrp.set(true);
                                   }
                               });

                               vlanRoutingPlanner.setVlans(ONode.stringify(vlanList));
                               // Rows that still hold a VRP VLAN are rewritten for this serial.
                               // Otherwise the delete is keyed on site and site profile only, so
                               // it removes the rows of every serial under this profile. Errors
                               // here are only logged and do not change the returned code.
                               if(hasTrueVrp.get()){
                                   try {
                                       db1.table("VlanRoutingPlanner").setEntity(vlanRoutingPlanner)
                                               .whereEq("site_id", vlanRoutingPlanner.getSiteId())
                                               .andEq("site_profile_id", vlanRoutingPlanner.getSiteProfileId())
                                                .andEq("serial", vlanRoutingPlanner.getSerial())
                                               .update();
                                   } catch (SQLException e) {
                                       LOG.error("SQLException while updating VlanRoutingPlanner record", e);
                                   }
                               }else{
                                   try {
                                       db1.table("VlanRoutingPlanner").whereEq("site_id", vlanRoutingPlanner.getSiteId())
                                               .andEq("site_profile_id", vlanRoutingPlanner.getSiteProfileId())
                                               .delete();
                                   } catch (SQLException e) {
                                       LOG.error("SQLException while deleting VlanRoutingPlanner record", e);
                                   }
                               }
                           }
                       }
                   }
               }
               else {
                   // For single-VLAN templates, all routing planner rows of the profile are
                   // removed.
                   db1.table("VlanRoutingPlanner").whereEq("site_id", siteId).andEq("site_profile_id", profile.getId()).delete();
               }
           }
       } catch ( SQLException e) {
           LOG.error("deleteVLanRoutingList error:", e);
           e.printStackTrace();
           m.getResp().setRespCode(ErrorCode.DELETE_VLAN_ROUTING_FAILED);
       }
       LOG.info("End deleteVlanRouting {},{}", siteId, vlanId);
       return m;
    }

    @Override
    public Msg updateManagementDeviceVLAN(List<ManagementDevice> managementDeviceList, long siteId, List<Device> deviceList) throws ParamException, SQLException {
        LOG.debug("SwitchInterfaceImpl updateManagementDeviceVLAN {}",ONode.stringify(managementDeviceList));
        Msg msg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<Callable<Msg>>();
        List<ManagementDevice> timeoutIOErrMDList = new ArrayList<>();
        List<ManagementDevice> finalErrMDList = new ArrayList<>();
        // One task per requested device. Routers take the router VLAN path and other devices the
        // switch path. The device is attached to each result so failures can be traced back to it.
        for (ManagementDevice managementDevice : managementDeviceList){
           Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {

                    LOG.info("SwitchInterfaceImpl: MultiThreadImpl updateManagementDeviceVLAN managementDevice {}",managementDevice);
                    Device dbDevice = deviceList.stream()
                            .filter(device -> device.getSerial().equals(managementDevice.getSerial()))
                            .findAny().orElse(null);
                    if(dbDevice != null) {
                        if (dbDevice.getDeviceType().equalsIgnoreCase("Router")){
                            Msg msg = updateRouterManagementDeviceVLAN(managementDevice, dbDevice);
                            msg.put("device",managementDevice);
                            return msg;
                        }else{
                            Msg msg = updateManagementDeviceVLAN(managementDevice);
                            msg.put("device",managementDevice);
                            return msg;
                        }
                    }else{
                        // This result carries no "device" entry.
                        Msg msg = new Msg();
                        msg.getResp().setRespCode(ErrorCode.DEVICE_NOT_EXISTS);
                        return msg;
                    }
                }
            };

            callableArrayList.add(callable);
        }

        Msg msgMultiThread =  multiThread.createFutureTask(callableArrayList);

        // The task result must hold a "result" map whose "successMsg" and "failMsg" entries are
        // ArrayLists of Msg. Otherwise these casts throw.
        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("successMsg");
        successMsgArrayList.forEach(successMsg -> {
            LOG.debug("SwitchInterfaceImpl: MultiThreadImpl updateManagementDeviceVLAN successMsg {}",successMsg);
        });

        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("failMsg");
        failMsgArrayList.forEach(failMsg -> {
           LOG.error("SwitchInterfaceImpl: MultiThreadImpl updateManagementDeviceVLAN failMsg {}",failMsg);
            ManagementDevice managementDevice = (ManagementDevice)failMsg.get("device");
            //If device is static, add it in list
            if((failMsg.getResp().getRespCode() == ErrorCode.IO_EXCEPTION.getCode() || failMsg.getResp().getRespCode() == ErrorCode.TIMEOUT.getCode())
                    && managementDevice.getProtocolType() != 3){
                timeoutIOErrMDList.add(managementDevice);
            }else{
                finalErrMDList.add((ManagementDevice) failMsg.get("device"));
            }
        });

        if(timeoutIOErrMDList.size() > 0) {
            // Discovery is restarted before the check so devices that moved to a new address can
            // be found again.
            discoveryUtil.reInit();
            bonjourServiceDiscovery.reInit();
            //Trigger resync and check for IO exception devices
            try {
                ArrayList<Callable<Msg>> callableErrDevArrayList = new ArrayList<Callable<Msg>>();

                for (ManagementDevice managementDevice : timeoutIOErrMDList) {
                    Callable<Msg> callable = new Callable<Msg>() {
                        @Override
                        public Msg call() throws Exception {
                            LOG.info("Validating failed managementDevice to check connectivity post resync trigger {}",managementDevice);
                            ProxyRequest proxyRequest = new ProxyRequest("GET", managementDevice.getSerial());
                            proxyRequest.setPath("/api/v1/device_info");
                            Msg call = SwitchInterfaceImpl.this.call(proxyRequest);
                            call.put("device",managementDevice);
                            return call;
                        }
                    };
                    callableErrDevArrayList.add(callable);
                }
                // Blocks the calling thread for 10 seconds, 10 times 1000 ms, to give the resync
                // time to finish before the devices are probed again.
                long resyncTime = 10L; //Keep resyncTime as 10 sec
                Thread.sleep(1000 * resyncTime);

                // The outcome of the recheck is only logged. Retried devices never enter
                // erroredDeviceList, whatever the result.
                Msg callMultiThread = multiThread.createFutureTask(callableErrDevArrayList);

                ArrayList<Msg> failCallArrayList = (ArrayList<Msg>) ((HashMap) callMultiThread.get("result")).get("failMsg");
                failCallArrayList.forEach(failMsg -> {
                    LOG.error("SwitchInterfaceImpl: MultiThreadImpl updateManagementDeviceVLAN with rediscovery: failMsg {}", failMsg);
                    if(failMsg.getResp().getRespCode() != 0){
                         LOG.info("Device may not got ip from DHCP Server within timeout period OR discovery is not completed within timeout.");
                    }
                });
            }catch (InterruptedException e){
                LOG.debug("SwitchInterfaceImpl updateManagementDeviceVLAN InterruptedException",e);
                e.printStackTrace();
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
        // The returned Msg always keeps the default response code. Failures are reported only
        // through this list.
        msg.put("erroredDeviceList",finalErrMDList);
        LOG.debug("SwitchInterfaceImpl  updateManagementDeviceVLAN msg {}",ONode.stringify(msg));
        return msg;
    }

}
