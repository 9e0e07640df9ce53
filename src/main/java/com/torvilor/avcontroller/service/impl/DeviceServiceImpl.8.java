package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.ApIpSettingDTO;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.ProfileSendTaskDTO;
import com.torvilor.avcontroller.dto.ProfileVlanPort;
import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.SiteprofileVlanDto;
import com.torvilor.avcontroller.dto.SwitchConfigVlan;
import com.torvilor.avcontroller.dto.TimeSettingDTO;
import com.torvilor.avcontroller.dto.request.SiteProfileReq;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.pojo.ManagementDevice;
import com.torvilor.avcontroller.pojo.ProfileTemplate;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.pojo.SiteprofileVlan;
import com.torvilor.avcontroller.service.ApDeviceService;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.DiscoveryService;
import com.torvilor.avcontroller.service.MessageService;
import com.torvilor.avcontroller.service.ProfileService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ColorGenerator;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.DateUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DeviceServiceImpl implements DeviceService {

    DbContext db1 = Config.db1;

    @Inject
    SwitchInterface switchInterface;


    @Inject
    SiteService siteService;


    @Inject
    ProfileService profileService;

    @Inject
    DiscoveryService discoveryService;


    @Inject
    DeviceService deviceService;

    @Inject
    ApDeviceService apDeviceService;

    private static Logger LOG = LoggerFactory.getLogger(DeviceServiceImpl.class);


    @Inject
    private MessageService messageService;


    /**
     * Imports the switch's profiles into the site, then, when sync is set, pushes the site's
     * profiles, routing, users, management VLAN and time back to the switch. ip and token are used
     * instead of the serial when ip is non-null.
     */
    private void syncProfile(String model, String serial, Long siteId, boolean sync, String ip, String token) {
        LOG.info("DeviceServiceImpl syncProfile {},{},{},{},{},{}", model, serial, siteId, sync, ip, token);
        // old version api or new version ;
        int apiversion = 0;
        // The device table is checked first, and the discovery table only when the serial is not
        // there.
        Device device = deviceService.getDeviceBySn(serial);
        DiscoveryDevices d = null;
        if (device == null) {
            d = discoveryService.getDiscoveryDeviceBySn(serial);
            if (d == null || d.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                apiversion = 0;
            } else {
                apiversion = d.getProfileApiVersion();
            }
        } else {
            if (device.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                apiversion = 0;
            } else {
                apiversion = device.getProfileApiVersion();
            }
        }
        Msg msg = null;
        List<SiteProfileDTO> profiles = null;
        List<Long> skipProfiles = new ArrayList<>();
        // A device is handled as a Smartswitch when both lookups come back as Smartswitch or
        // missing; then nothing is fetched, profiles stays null, and only the push phase below
        // runs.
        if ((d == null || d.getDeviceType().equalsIgnoreCase("Smartswitch")) && (device == null || device.getDeviceType().equalsIgnoreCase("Smartswitch"))) ;
        else {
            // Version 1 switches report raw VLANs that mergeShure groups into profiles; other
            // versions report ready profiles.
            if (apiversion == 1) {
                if (ip == null) {
                    msg = switchInterface.fetchVlan(serial);
                    LOG.debug("DeviceServiceImpl syncProfile fetchVlan msg details {}", ONode.stringify(msg));
                } else {
                    msg = switchInterface.fetchVlanByGivenToken(ip, token);
                    LOG.debug("DeviceServiceImpl syncProfile fetchVlanByGivenToken msg details {}", ONode.stringify(msg));
                }
                LOG.debug("DeviceServiceImpl syncProfile Res : {}", ONode.stringify(msg));
                // A non-zero response leaves profiles null, so only the push phase runs.
                if (msg.getResp().getRespCode() == 0) {
                    List<Map> switchConfigVlan = (List<Map>) msg.get("switchConfigVlan");
                    // The anonymous ArrayList subclass keeps the element type in its generic
                    // superclass, so the deserializer can build SwitchConfigVlan items instead of
                    // plain maps.
                    List<SwitchConfigVlan> vlans = (List<SwitchConfigVlan>) ONode.deserialize(ONode.stringify(switchConfigVlan), new ArrayList<SwitchConfigVlan>() {
                    }.getClass());
                    profiles = mergeShure(vlans, serial);
                }
            } else {
                Msg profiles1 = null;
                if (ip == null) {
                    profiles1 = switchInterface.fetchSwitchProfiles(serial);
                } else {
                    profiles1 = switchInterface.fetchSwitchProfilesByToken(ip, token);
                }
                List<Map> profileList = (List<Map>) profiles1.get("profileList");
                String profilestring = ONode.stringify(profileList);
                // The renames run over the whole JSON text, nested VLAN objects included. They map
                // the switch keys onto SiteProfileDTO fields: name becomes profileName,
                // profileType becomes templateName, and static becomes isStatic.
                profilestring = profilestring.replaceAll("\"name\"", "\"profileName\"")
                        .replaceAll("\"profileType\"", "\"templateName\"")
                        .replaceAll("\"static\":", "\"isStatic\":");
                profiles = (List<SiteProfileDTO>) ONode.deserialize(
                        profilestring,
                        new ArrayList<SiteProfileDTO>() {
                        }.getClass());
            }
        }
        if (profiles != null) {
            // Copied into an effectively final local so the lambda below can read it.
            int finalApiversion = apiversion;
            profiles.forEach(vlan -> {
                List<Integer> vlanids = new ArrayList<>();
                vlanids = vlan.getVlans().stream().map(SiteprofileVlan::getVlanId).collect(Collectors.toList());
                boolean deleted = false;
                String templatetype = String.valueOf(vlan.getTemplateName());
                ProfileTemplate template = profileService.getTemplateByType(templatetype, siteId);
                LOG.debug("DeviceServiceImpl syncProfile template msg details {}", ONode.stringify(template));
                // Template status 1 is handled like an unknown profile type and skipped.
                if (template != null && template.getStatus() != 1) {
                    SiteProfileReq profile = new SiteProfileReq();
                    profile.setSiteId(siteId);
                    profile.setProfileTemplateId(template.getId());
                    profile.setSource(serial);
                    // Vlan type 11 is also what the push tasks use.
                    profile.setVlanType(11);
                    profile.setStatus(0);
                    profile.setCreateTime(System.currentTimeMillis());
                    profile.setColor(String.valueOf(vlan.getColor()));
                    profile.setProfileName(String.valueOf(vlan.getProfileName()));
                    // For version 1 PTP comes from the template id list in Constants; otherwise
                    // the switch's own flag is used.
                    if (finalApiversion == 1) {
                        if (Constants.PTP_ON_PROFILES.contains(profile.getProfileTemplateId())) {
                            profile.setPtp(true);
                        } else {
                            profile.setPtp(false);

                        }
                    } else {
                        profile.setPtp(vlan.isPtp());
                    }
                    profile.setVlans(vlan.getVlans());
                    boolean needskip = false;
                    // Each VLAN's ports are replaced with an empty ProfileVlanPort. Once a
                    // non-static VLAN is found, the whole switch profile is skipped and nothing is
                    // imported for it.
                    for (SiteprofileVlanDto profileVlan : profile.getVlans()) {
                        profileVlan.setPorts(new ProfileVlanPort());
                        if (!profileVlan.isStatic()) {
                            needskip = true;
                            break;
                        }

                    }
                    if (needskip) {
                        // Returning from the forEach lambda only moves on to the next switch
                        // profile.
                        return;
                    }
                    vlan.getVlanId();
                    profile.setControlVlanId(vlan.getControlVlanId());
                    profile.setAudioVlanId(vlan.getAudioVlanId());
                    boolean isShureSplit = false;
                    boolean isShure = false;
                    if (profile.getProfileTemplateId() == 141 || profile.getProfileTemplateId() == 161) {
                        isShure = true;
                        if (profile.getProfileTemplateId() == 161) {
                            isShureSplit = true;
                        }
                        try {
                            // limit(1): only one 141/161 profile per site is considered.
                            SiteProfile shureprofile = db1.table("siteprofile").whereEq("site_id", siteId).andIn("profile_template_id", Arrays.asList(141, 161)).limit(1).selectItem("*", SiteProfile.class);
                            LOG.debug("DeviceServiceImpl syncProfile shureprofile from db {}", ONode.stringify(shureprofile));
                            if (shureprofile != null && shureprofile.getId() != null) {
                                // The site already has a 141 or 161 profile, so the site keeps it.
                                // Without sync nothing changes; with sync the switch copy is
                                // removed, unless it is identical.
                                if (sync) {
                                    // plain shure profile: remove it from the switch
                                    if (profile.getProfileTemplateId() == 141) {
                                        switchInterface.delProfile(serial, profile.getVlanId());
                                        return;
                                    } else {
                                        // same shure split vlans already on the site: keep it, otherwise remove the switch's vlans
                                        if (shureprofile.getProfileTemplateId() == 161 && shureprofile.getControlVlanId() == profile.getControlVlanId() && shureprofile.getAudioVlanId() == profile.getAudioVlanId()) {
                                            LOG.info("engage shure and switch shure is same control vlan and audio vlan,do nothing");
                                            // Ids in skipProfiles are left out of the push phase,
                                            // so a profile matched or created here is not sent
                                            // back to the same switch.
                                            skipProfiles.add(shureprofile.getId());
                                            return;
                                        }
                                        deleteProfileVlans(serial, vlan);
                                    }

                                }
                                return;
                            }
                            // delete normal profiles that conflict with the shure split vlans, then create the shure profile
                            if (profile.getProfileTemplateId() == 161) {
                                SiteProfile b1 = profileService.checkVlan(profile.getAudioVlanId(), siteId);
                                LOG.debug("DeviceServiceImpl syncProfile b1 {}", ONode.stringify(b1));
                                SiteProfile b2 = profileService.checkVlan(profile.getControlVlanId(), siteId);
                                LOG.debug("DeviceServiceImpl syncProfile b2 {}", ONode.stringify(b2));
                                if (b1 != null) {
                                    LOG.info("switch {} shure profile {}/{} conflict with engage normal profile {} ,delete nnormal profile ", serial, profile.getControlVlanId(), profile.getAudioVlanId(), b1.getVlanId());
                                    LOG.debug("switch {} shure profile {}/{} conflict with engage normal profile {} ,delete nnormal profile ", serial, profile.getControlVlanId(), profile.getAudioVlanId(), b1.getVlanId());
                                    profileService.delete(b1.getId(), false);
                                }
                                if (b2 != null) {
                                    profileService.delete(b2.getId(), false);
                                    LOG.info("switch {} shure profile {}/{} conflict with engage normal profile {} ,delete nnormal profile ", serial, profile.getControlVlanId(), profile.getAudioVlanId(), b2.getVlanId());
                                    LOG.debug("switch {} shure profile {}/{} conflict with engage normal profile {} ,delete nnormal profile ", serial, profile.getControlVlanId(), profile.getAudioVlanId(), b2.getVlanId());
                                }
                                profile.setSource(serial);
                                SiteProfile profile1 = (SiteProfile) profileService.createSiteProfile(profile).get("profile");
                                LOG.debug("DeviceServiceImpl syncProfil profile1 details {}", ONode.stringify(profile1));
                                skipProfiles.add(profile1.getId());
                                return;
                            }
                        } catch (SQLException throwables) {
                            LOG.debug("DeviceServiceImpl syncProfil SQLException Error {}", ONode.stringify(throwables));

                        }


                    }
                    // Joined with ", " so it can be compared as text with b.vlanids(); for
                    // example, VLANs 10 and 20 give "10, 20".
                    String vlanidstr = vlanids.stream().map(Object::toString)
                            .collect(Collectors.joining(", "));
                    // check whether vlan already existed

                    SiteProfileDTO b = profileService.checkVlan(vlanids, siteId);
                    if (b != null) {
                        try {
                            // Existing profiles on templates 161, 508 and 510 are left as they
                            // are.
                            if (b.getProfileTemplateId() != 161 && b.getProfileTemplateId() != 508 && b.getProfileTemplateId() != 510 && b.getProfileTemplateId() != 510) {
                                // An existing profile on VLAN 1 with a different template is set
                                // to template 0. Template-0 profiles are skipped by the push
                                // phase.
                                if (b.getVlanId() == 1 || b.getVlanids().contains(1)) {
                                    LOG.debug("hybrid......{}", GuideServiceImpl.initFlag.get());
                                    if (!Objects.equals(template.getId(), b.getProfileTemplateId()) && b.getId() != 0) {
                                        db1.table("siteprofile").set("profile_template_id", 0).whereEq("id", b.getId()).update();
                                    } else if (vlan.getVlanids() != null && vlan.getVlanids().size() > 1 && vlanidstr != null && !vlanidstr.equalsIgnoreCase(b.vlanids())) {
                                        deleteProfileVlans(serial, vlan);
                                    }
                                } else {
                                    LOG.info("sync profile ,skip  duplicate vlan  {}", b.getVlanids());
                                    if (vlan.getVlanids() != null && vlan.getVlanids().size() > 1 && vlanidstr != null && !vlanidstr.equalsIgnoreCase(b.vlanids())) {
                                        deleteProfileVlans(serial, vlan);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while resolving the conflict is logged, and no profile
                            // is created for this switch entry.
                            LOG.error("vlan  {} conflict,override it by {}  to {}", b.getVlanId(), b.getProfileName(), serial, e);

                        }
                    } else {
                        // true means the color is already used on the site; a new color is then
                        // generated from the site's existing colors.
                        boolean b1 = profileService.checkColor(profile.getColor(), siteId);
                        if (b1) {
                            List<String> colors = profileService.getColors(siteId);
                            String color = ColorGenerator.generatorColor(colors);
                            profile.setColor(color);
                        }
                        // Templates 81 and 85 are imported as 101 when the site already has AVB or
                        // SMPTE. The "changed" suffix on source records the switch. If the check
                        // fails, the template is kept.
                        if (profile.getProfileTemplateId() == 81 || profile.getProfileTemplateId() == 85) {
                            try {
                                boolean avb = profileService.hasAvbOrSmtpe(siteId);
                                if (avb) {
                                    profile.setProfileTemplateId(101L);
                                    profile.setSource(serial + "changed");
                                    messageService.sendAvbChanageMessage();
                                }
                            } catch (Exception ignored) {

                            }

                        }
                        // a 401 profile already on the site: remove the switch's vlans of this one
                        if (profile.getProfileTemplateId() == 401) {
                            try {
                                SiteProfile karmer = db1.table("siteprofile").whereEq("site_id", siteId).andEq("profile_template_id", 401).limit(1).selectItem("*", SiteProfile.class);
                                if (karmer != null && karmer.getId() != null) {
                                    deleteProfileVlans(serial, vlan);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        try {
                            // Creation failures are ignored, and the profile then stays out of
                            // skipProfiles.
                            SiteProfile profile1 = (SiteProfile) profileService.createSiteProfile(profile, sync, false).get("profile");
                            skipProfiles.add(profile1.getId());
                        } catch (Exception ignored) {

                        }
                    }
                } else {
                    LOG.info("profileType not exists ,skip :{} ", templatetype);
                }
            });
        }
        // Push phase: every site profile, in id order, is queued for this switch. Profiles handled
        // above, template-0 profiles and profiles whose template no longer exists are left out.
        if (sync) {
            try {
                List<SiteProfile> siteProfiles = db1.table("siteprofile").whereEq("site_id", siteId).orderBy("id").selectList("*", SiteProfile.class);
                List<ProfileSendTaskDTO> tasks = new ArrayList<>();
                siteProfiles.forEach(sp -> {
                    if (skipProfiles.contains(sp.getId())) {
                        return;
                    }
                    if (sp.getProfileTemplateId() == 0) {
                        return;
                    }
                    SiteProfileDTO b = profileService.getSiteProfileById(sp.getId());
                    ProfileSendTaskDTO taskDTO = new ProfileSendTaskDTO();
                    taskDTO.setSiteId(siteId);
                    taskDTO.setVlanId(b.getVlanId());
                    taskDTO.setSerial(serial);
                    taskDTO.setProfileTemplateId(b.getProfileTemplateId());
                    taskDTO.setProfileName(b.getProfileName());
                    taskDTO.setVlanType(11);
                    ProfileTemplate templateById = profileService.getTemplateById(b.getProfileTemplateId());
                    if (templateById == null) {
                        return;
                    }
                    taskDTO.setTemplatename(templateById.getProfileType());
                    taskDTO.setColor(b.getColor());
                    taskDTO.setDevice(device);
                    taskDTO.setProfile(b);
                    taskDTO.setModel(model);
                    tasks.add(taskDTO);
                    List<Integer> vlanids = new ArrayList<>();
                    vlanids = b.getVlans().stream().map(SiteprofileVlan::getVlanId).collect(Collectors.toList());
                    // Each queued profile that uses VLAN 1 lowers GuideServiceImpl.initFlag by
                    // one.
                    if (b.getVlanId() == 1 || vlanids.contains(1)) {
                        GuideServiceImpl.initFlag.decrementAndGet();
                        LOG.info("hybrid.. dec....{}", GuideServiceImpl.initFlag.get());
                    }
                });
                // Routing is synced before users, and profile tasks run only if guest-user sync
                // succeeds. switchSiteUserSyncCall always returns true.
                syncVlanRouting(model, serial, siteId);
                //guest-user
                Boolean syncResp = switchSiteGuestUserSyncCall(siteId, serial, true);
                //add syncUserReq
                if (syncResp && switchSiteUserSyncCall(siteId, serial, true)) {
                    profileService.execSyncOneTask(tasks);
                }

            } catch (SQLException ignored) {

            }
            // The switch's management VLAN is changed only when it differs from the site's. A
            // failure here is logged and does not stop the time sync.
            try {
                int mgmntVlanSite = getManagementVlan(siteId);
                int mgmntVlanDevice = getManagementVlan(serial);
                LOG.info("Management vlan for site " + mgmntVlanSite);
                LOG.info("Management vlan for device " + mgmntVlanDevice);

                if (mgmntVlanSite != mgmntVlanDevice) {
                    LOG.info("Setting up management vlan for device " + serial);
                    setupManagementVlan(serial, siteId);
                }

            } catch (Exception e) {
                LOG.error("Failed to change Management Vlan for device" + serial, e);
            }

            //Sync time
            syncTime(serial, siteId, false);
        }

    }

    // guest user sync call
    @Override
    public Boolean switchSiteGuestUserSyncCall(Long siteId, String serial, Boolean value) {
        // Checked only when the site has a non-empty guest password. A non-zero response marks the
        // device with sync status 4 and returns false.
        Site siteById = siteService.findSiteById(siteId);
        if (siteById.getSiteGuestPassword() != null && !siteById.getSiteGuestPassword().isEmpty()) {
            Msg validteAndSyncSiteGuestUserResp = switchInterface.validteAndSyncSiteGuestUser(siteId, serial);
            LOG.info("validteAndSyncSiteGuestUserResp data of the switch {},{}", validteAndSyncSiteGuestUserResp.getResp().getRespCode(), serial);

            if (validteAndSyncSiteGuestUserResp.getResp().getRespCode() != 0) {
                LOG.info("in else part cond {}", serial);
                deviceService.signDeviceSyncStatus(serial, 4);
                return false;
            }
        }
        return true;
    }

    @Override
    public Boolean switchSiteUserSyncCall(Long siteId, String serial, Boolean value) {
        LOG.info("switchSiteUserSyncCall info msg {}", value);
        // user sync api
        Msg addUserResp = switchInterface.addSiteUsersToDevice(siteId, serial, value, null, null);
        LOG.info("addSiteUsersToDevice data of the switch {} , {}", addUserResp.getResp().getRespCode(), serial);
        try {
            // config_warning is 0 on success and 1 on any other response code. Database errors are
            // only logged, and the method still returns true.
            db1.table("device").set("config_warning", addUserResp.getResp().getRespCode() == 0 ? 0 : 1).whereEq("serial", serial).update();
        } catch (SQLException e) {
            LOG.error("handled sql exception ", e);
        }
        return true;
    }

    /**
     * Sends one delete per VLAN of the profile to the switch.
     */
    private void deleteProfileVlans(String serial, SiteProfileDTO profile) {
        for (SiteprofileVlanDto v : profile.getVlans()) {
            switchInterface.delProfile(serial, v.getVlanId());
        }
    }

    @Override
    public void syncTime(String serial, Long siteId, boolean manualOnly) {
        try {
            TimeSettingDTO timesetting = siteService.getTimesetting(siteId);
            // Without a site time setting, only a Router on this site gets its last sync time
            // updated and its time zone set.
            if (timesetting == null || timesetting.getSiteId() == null || timesetting.getSiteId() == 0) {
                Device device = db1.table("device").whereEq("serial", serial).andEq("device_type", "Router").andEq("site_id", siteId).selectItem("*", Device.class);
                LOG.info("Engage timeZone is not available  calling updateRouterTz func in router case");
                if (device.getDeviceType().equals("Router")) {
                    updateDeviceLastSyncTime(serial);
                    updateRouterTz(serial);
                }
            } else {
                // Type 2 sends the server's current local time, formatted for example as
                // 2000-01-31 13:05:09.
                if (timesetting.getType() == 2) {
                    String format = DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                    timesetting.setTime(format);
                }
                // With manualOnly, only type 2 settings are sent.
                if (!manualOnly || (manualOnly && timesetting.getType() == 2)) {
                    switchInterface.setTime(serial, timesetting);
                }
            }
            LOG.error("succ to sync timesetting" + serial);
        } catch (Exception e) {
            LOG.error("Failed to sync timesetting" + serial, e);
        }

    }



    /**
     * Returns the VLAN id of the last entry flagged management, or 1 when none is flagged or the
     * response code is non-zero.
     */
    public int getManagementVlan(String serial) {
        Msg msg = null;
        msg = switchInterface.fetchVlan(serial);
        // default value is 1
        AtomicInteger managementVlanId = new AtomicInteger(1);

        if (msg.getResp().getRespCode() == 0) {
            List<Map> switchConfigVlan = (List<Map>) msg.get("switchConfigVlan");
            switchConfigVlan.forEach(vlan -> {
                boolean managementVlan = Boolean.parseBoolean(String.valueOf(vlan.get("management")));
                if (managementVlan) {
                    managementVlanId.set(Integer.parseInt(String.valueOf(vlan.get("vlanId"))));
                }

            });
        }
        return managementVlanId.get();
    }

    /**
     * Reads the management VLAN from the first AP on the site with status 1 and no failed login.
     * Returns 0 when there is no such AP, the response fails or parsing fails.
     */
    @Override
    public int ApManagementVlan(Long siteid) {
        try {
            Device apdevice = db1.table("device").whereEq("site_id", siteid).andEq("status", 1).andEq("failed_login", 0).andEq("device_type", "AP").limit(1).selectItem("*", Device.class);
            if (apdevice == null) {
                return 0;
            }
            ApIpSettingDTO apIpSettingDTO = new ApIpSettingDTO();
            Msg getApManagementCall=apDeviceService.fetchApIpSettings(apdevice.getSiteId(), apdevice.getSerial());
            if(getApManagementCall.getResp().getRespCode()!=0){
                return 0;
            }
            apIpSettingDTO=(ApIpSettingDTO) ONode.deserialize(ONode.stringify(getApManagementCall.get("ipSetting")), ApIpSettingDTO.class);
            return Integer.parseInt(apIpSettingDTO.getManagementVlanID());

        }catch (Exception e){
            LOG.error("ApManagementVlan ",e);
            return 0;
        }

    }

    private void setupManagementVlan(String serial, Long siteId) {

        try {
            int managementVlanId =deviceService.getManagementVlan(siteId);

            if (managementVlanId > 0) {
                try {
                    ManagementDevice deviceManagementVlanMap = new ManagementDevice();
                    deviceManagementVlanMap.setVlan(managementVlanId);
                    deviceManagementVlanMap.setProtocolType(2);
                    deviceManagementVlanMap.setManagement(true);
                    deviceManagementVlanMap.setSerial(serial);
                    deviceManagementVlanMap.setSiteId(siteId);
                    deviceManagementVlanMap.setIp("0.0.0.0");
                    deviceManagementVlanMap.setMask("0.0.0.0");
                    deviceManagementVlanMap.setGateway("0.0.0.0");
                    LOG.debug("getDeviceManagement: deviceManagement object {}", deviceManagementVlanMap);
                    // send to device
                    switchInterface.updateManagementVLAN(deviceManagementVlanMap);
                } catch (Exception e) {
                    LOG.error("Failed to set management as true", e);
                }
            }
        } catch (Exception e) {
            LOG.error("Failed to get Management Vlan id for site", e);
        }
    }

}
