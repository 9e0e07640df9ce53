package com.torvilor.avcontroller.service.impl;
import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.ProfileVlanPort;
import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.SiteprofileVlanDto;
import com.torvilor.avcontroller.dto.VlanProfile;
import com.torvilor.avcontroller.dto.request.SiteProfileReq;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.ProfileTemplate;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.ProfileService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ColorGenerator;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.LoginUtil;
import com.torvilor.avcontroller.utils.NameGenerator;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.exceptions.FlowException;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.h2.util.StringUtils;
import org.noear.snack.ONode;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.noear.weed.DbTableQuery;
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

    /**
     * Shared by the scheduling and polling methods and keyed by device serial. An entry is removed
     * on success, on failure and on timeout.
     */
    public static Map<String, ScheduledFuture<?>> scheduledFutureDeviceStatusCheckMap = new ConcurrentHashMap<>();

    private static Logger LOG = LoggerFactory.getLogger(DeviceServiceImpl.class);

    /**
     * Returns once the reset is accepted and polling is scheduled; onboarding then finishes or
     * fails inside deviceStatusCheck.
     */
    @Override
    public Msg triggerFactoryReset(Device device) {
        Msg msg = new Msg();
        try {
            Msg res = switchInterface.setToFactoryDefault(device);
            if (res.getResp().getRespCode() != 0) {
                throw new FlowException(ErrorCode.ONBOARD_AP_FAILED);
            }

            LocalDateTime schedulerStartedAt = LocalDateTime.now();
            ScheduledThreadPoolExecutor scheduled = new ScheduledThreadPoolExecutor(1);
            LOG.info("device status scheduler started for {} will trigger after delay of : {} ms", device.getSerial(),
                    Constants.DEVICE_STATUS_CHECK_INITIAL_DELAY_FOR_RESET);
            // Each call creates its own single-thread executor; only the future is kept, keyed by
            // serial, so a second reset of the same serial replaces the stored future. Polling
            // starts after DEVICE_STATUS_CHECK_INITIAL_DELAY_FOR_RESET and repeats every
            // DEVICE_STATUS_CHECK_INTERVAL milliseconds.
            scheduledFutureDeviceStatusCheckMap.put(device.getSerial(), scheduled.scheduleAtFixedRate(() -> {
                try {
                    deviceStatusCheck(device.getSerial());
                    // The deadline is measured from when scheduling began and checked only after
                    // the tick's own check, so the last tick still runs in full before polling
                    // stops. cancel(false) does not interrupt a tick already running.
                    if (LocalDateTime.now().isAfter(schedulerStartedAt
                            .plus(Constants.PROVISIONING_WAIT_TIMEOUT, ChronoUnit.MILLIS))) {
                        scheduledFutureDeviceStatusCheckMap.get(device.getSerial()).cancel(false);
                        LOG.info("Scheduler thread closed after timeout limit exceeded {}", device.getSerial());
                        scheduledFutureDeviceStatusCheckMap.remove(device.getSerial());
                    }

                } catch (Exception e) {
                    // Every exception is caught here because a scheduleAtFixedRate task that
                    // throws is never run again, which would stop the polling without removing its
                    // entry from the map.
                    LOG.error("general Exception handled {}", device.getSerial(), e);
                }

            }, Constants.DEVICE_STATUS_CHECK_INITIAL_DELAY_FOR_RESET, Constants.DEVICE_STATUS_CHECK_INTERVAL,
                    TimeUnit.MILLISECONDS));

        } catch (FlowException fe) {
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            signDeviceStatus(device.getSerial(), 6);
            msg = fe.getMsg();
        } catch (Exception e) {
            LOG.error("Onboard failed", e);
            signDeviceStatus(device.getSerial(), 6);
            msg.setRespCode(ErrorCode.ONBOARD_AP_FAILED);
        }
        return msg;
    }

    /**
     * One polling tick after a factory reset. If the device row is missing or the fixed-credential
     * login fails, it returns quietly and the next tick tries again. A FlowException stops
     * polling; an SQLException is only logged and polling continues.
     */
    void deviceStatusCheck(String serial) {
        try {
            Device device = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
            if (device == null || StringUtils.isNullOrEmpty(device.getSerial())) {
                return;
            }

            LOG.info("monitoring deviceStatusCheck for factory reset {}, ifOnboarded: {}", device.getSerial(),
                    device.getOnboardedStatus());
            Msg loginResponse = switchInterface.checkLogin(device.getIpAddress(), "admin", "password");
            if (loginResponse.getResp().getRespCode() != 0) {
                return;
            }
            updateDeviceLastSyncTime(device.getSerial());

            device = setSessionIdAndSecurityToken(loginResponse, device);
            Msg engageControlStatus = switchInterface.setEngageControlStatus(device, "yes");
            if (engageControlStatus.getResp().getRespCode() != 0) {
                throw new FlowException(engageControlStatus.getResp().getRespCode());
            }

            LOG.info("Disabled all insight functions");

            Site site = siteService.findSiteById(device.getSiteId());

            // The site password is stored encrypted and decrypted with the key from
            // Constants.getVerionMd5(). Its format is checked before anything is changed on the
            // device, so a password that fails the check stops onboarding early.
            String sPass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
            boolean passCheck = LoginUtil.getPasswordFormatCheck(sPass);
            if(!passCheck) {
                throw new FlowException(ErrorCode.AP_PASSWORD_NOT_FULFILLED_THE_REQUIREMENT);
            }
            Msg startNotificationApiResp = switchInterface.callOnboardNotificationAPI(device, "start");
            if (startNotificationApiResp.getResp().getRespCode() != 0) {
                signDeviceStatus(device.getSerial(), 6);
                throw new FlowException(ErrorCode.ONBOARD_AP_CONFIG_FAILED);
            }

            // The order matters: the device is first set up with the fixed password, then syncPass
            // moves it from that password to the site password, and the logout ends the old
            // session so the next login uses the new password.
            device = setToDayOne(device, "password");
            syncPass(device, "admin", site.getSitePassword(), "password");
            switchInterface.logout(device, true);

            LOG.info("Calling tryLogin from deviceStatusCheck:");
            // This login uses the decrypted site password, while syncPass above receives the site
            // password as stored.
            switchInterface.tryLogin(device, "admin", SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword()));
            updateDeviceLastSyncTime(device.getSerial());
            switchInterface.saveWifiSettingsDB(device.getSerial(), device.getSiteId());
            updateDeviceLastSyncTime(device.getSerial());
            radiusConfig(device.getSiteId(), device.getSerial());
            updateDeviceLastSyncTime(device.getSerial());
            scheduledFutureDeviceStatusCheckMap.get(device.getSerial()).cancel(false);
            scheduledFutureDeviceStatusCheckMap.remove(device.getSerial());
            LOG.info("Scheduler thread closed after success {}", device.getSerial());
            // The status is checked and then written before the thread starts, so a later tick or
            // caller that sees status 3 does not start a second syncAp.
            if (!checkStatusInProgress(device.getSerial(), 3)) {
                String finalSerial = device.getSerial();
                signDeviceStatus(device.getSerial(), 3);
                // syncAp runs on its own thread so this tick returns without waiting for the full
                // sync.
                new Thread(() -> {
                    LOG.info("AP SYNC: During Onboard in progress.");
                    syncAp(finalSerial);

                }).start();
            } else {
                LOG.error("SyncAP in progress already");
            }
        } catch (FlowException fe) {
            LOG.error("Flow exception received: ", fe);
            signDeviceStatus(serial, 6);
            if (scheduledFutureDeviceStatusCheckMap.containsKey(serial)) {
                scheduledFutureDeviceStatusCheckMap.get(serial).cancel(false);
                LOG.info("Scheduler thread closed with failure {}", serial);
                scheduledFutureDeviceStatusCheckMap.remove(serial);
            }
            LOG.info("Stopped scheduler due to some flow exception");
        } catch (SQLException e) {
            LOG.error("deviceStatusCheck DB Exception: ", e);
        }
    }

    /**
     * One polling tick after a reboot or sleep. A response code of 0 brings the device back
     * online. Codes -9 and -2 lead to a login with the site password, and a failure of that login
     * stops polling. Any other code leaves polling running.
     */
    private void deviceStatusCheckForRebootSleep(String serial) {
        try {
            Device device = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
            if (device == null || StringUtils.isNullOrEmpty(device.getSerial())) {
                return;
            }
            LOG.info("monitoring deviceStatusCheck for device reboot case {}, ifOnboarded: {}", device.getSerial(),
                    device.getOnboardedStatus());

            Msg checkSession = switchInterface.checkDeviceSession(device);
            boolean makeDeviceOnline = false;
            if (checkSession.getResp().getRespCode() == 0) {
                updateDeviceLastSyncTime(device.getSerial());
                scheduledFutureDeviceStatusCheckMap.get(device.getSerial()).cancel(false);
                scheduledFutureDeviceStatusCheckMap.remove(device.getSerial());
                makeDeviceOnline = true;
                LOG.info("Scheduler thread closed after successful checkDeviceSession {}", device.getSerial());

            } else if (checkSession.getResp().getRespCode() == -9 || checkSession.getResp().getRespCode() == -2) {

                updateDeviceLastSyncTime(device.getSerial());
                Site site = siteService.findSiteById(device.getSiteId());
                LOG.info("Calling tryLogin from deviceStatusCheckForRebootSleep:");
                Msg tryLogin = switchInterface.tryLogin(device, "admin", SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword()));
                if (tryLogin.getResp().getRespCode() == 0) {
                    updateDeviceLastSyncTime(device.getSerial());
                    scheduledFutureDeviceStatusCheckMap.get(device.getSerial()).cancel(false);
                    scheduledFutureDeviceStatusCheckMap.remove(device.getSerial());
                    makeDeviceOnline = true;
                    LOG.info("Scheduler thread closed after successful tryLogin {}", device.getSerial());
                } else {
                    signDeviceStatus(device.getSerial(), 6);
                    scheduledFutureDeviceStatusCheckMap.get(device.getSerial()).cancel(false);
                    scheduledFutureDeviceStatusCheckMap.remove(device.getSerial());
                    LOG.info("Scheduler thread closed after failed tryLogin {}", device.getSerial());
                }
            }
            // The status and onboarded flag are written only when the session check or the relogin
            // succeeded.
            if (makeDeviceOnline) {
                LOG.info("Mandatory flow from onboarding/relogin, after country change for device {}",
                        device.getSerial());
                signDeviceStatus(device.getSerial(), 1);
                setOnboardedState(device.getSerial(), true);
            }
        } catch (SQLException e) {
            LOG.error("handled DB Exception: ", e);
        } catch (Exception e) {
            LOG.error("handled general Exception: ", e);
        }
    }

    @Override
    public Msg syncRouterProfiles(Long siteId) {

        Msg returnMsg = new Msg();
        try {
            Device router = getSiteOnlineRouter(siteId);
            long startTimer = System.currentTimeMillis();
            syncRouterProfile(router, router.getSerial(), siteId, true,null,null,false);
            LOG.info("Time taken to sync profile {} ms", ONode.stringify(System.currentTimeMillis() - startTimer));
        } catch (FlowException fe) {
            LOG.error("flow exception ", fe);
            returnMsg.setResp(fe.getMsg().getResp());
        } catch (SQLException sqlException) {
            LOG.error("sql exception", sqlException);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);

        } catch (Exception e) {
            LOG.error("general exception: {}", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }

    /**
     * Returns the site's Router row only if its status is 1 and its failed-login count is 0.
     * Otherwise it throws a FlowException with a code that says which check failed.
     */
    private Device getSiteOnlineRouter(Long siteId) throws SQLException, FlowException {
        Device router = db1.table("device").whereEq("site_id", siteId)
                .andEq("device_type", "Router").selectItem("*", Device.class);
        if (router != null && !StringUtils.isNullOrEmpty(router.getSerial())) {

            if (router.getStatus() != 1) {
                throw new FlowException(ErrorCode.SWITH_OFF_LINE);
            }

            if (router.getFailedLogin() != 0) {
                throw new FlowException(ErrorCode.DEVICE_LOGIN_FAILED);
            }
            return router;
        }
        throw new FlowException(ErrorCode.MISSING_ROUTER);
    }

    /**
     * Matches the router's VLAN profiles against the site's profiles. Nothing is done if the
     * router VLAN fetch fails, and ip and token are only logged. isFullSync decides whether VLANs
     * the site already knows are enabled again too.
     */
    private void syncRouterProfile(Device device, String serial, Long siteId, boolean sync, String ip, String token, boolean isFullSync) {
        LOG.info("DeviceServiceImpl syncRouterProfile device: {},{},{},{},{}, {}",device,serial,siteId,sync,ip,token,isFullSync);
        Msg msg = null;
        List<SiteProfileDTO> profiles =  null;
        List<String> profileNameList = new ArrayList<>();
        boolean ifAllPassSetOnboardTrue = true;
        Msg vlanProfilesMsg = switchInterface.fetchVlanProfiles(device);
        List<VlanProfile> routerVlanProfileList = new ArrayList<>();
        if (vlanProfilesMsg.getResp().getRespCode() == 0) {
            List<SiteProfile> siteProfileList = new ArrayList<>();
            try {
                siteProfileList = db1.table("siteprofile")
                        .whereEq("site_id", siteId)
                        .selectList("vlan_id, control_vlan_id, audio_vlan_id, profile_name, color", SiteProfile.class);
            } catch (SQLException e) {
                LOG.error("Failed to fetch site profiles from DB", e);
                e.printStackTrace();
                // The list stays empty after a DB failure, so every router VLAN counts as unknown
                // to the site, and the onboarded flag is not set.
                ifAllPassSetOnboardTrue = false;
            }
            routerVlanProfileList = (List<VlanProfile>) ONode.deserialize(ONode.stringify(vlanProfilesMsg.get("vlanConfig")),
                    new ArrayList<VlanProfile>() {}.getClass());
            LOG.info("DeviceServiceImpl: vlanProfileList {}",ONode.stringify(routerVlanProfileList));;
            List<VlanProfile> vlanProfilesToBePosted = new ArrayList<>();
            List<VlanProfile> engageSupportedVlans = new ArrayList<>();
            // Holds the data, control and audio VLAN ids of every site profile. A router VLAN
            // matching any of them counts as known to the site.
            Set<Integer> vlansAvailableInEngageSite = siteProfileList.stream()
                    .flatMap(profile -> Stream.of(profile.getVlanId(), profile.getAudioVlanId(), profile.getControlVlanId()))
                    .collect(Collectors.toSet());


            for(VlanProfile vlanProfile: routerVlanProfileList) {
                // The VLAN is enabled only when it is assigned, tagged or untagged, to the
                // device's LAN port, and either this is a full sync or the site does not know the
                // VLAN yet.
                if((vlanProfile.getAssignedtagPort().contains(device.getLanId()) || vlanProfile.getAssignedUntagPort().contains(device.getLanId()))
                    && (isFullSync || (!isFullSync && !vlansAvailableInEngageSite.contains(vlanProfile.getVlanId())))) {
                    engageSupportedVlans.add(vlanProfile);
                }
                if (vlansAvailableInEngageSite.contains(vlanProfile.getVlanId())) {
                    // The first site profile using this id in any of its three roles gives the
                    // name. The router profile is queued for an update only when the names differ.
                    Optional<SiteProfile> currentSiteProfileInSiteOptional = siteProfileList.stream()
                            .filter(siteProfile -> siteProfile.getVlanId() == vlanProfile.getVlanId()
                                    || siteProfile.getControlVlanId() == vlanProfile.getVlanId()
                                    || siteProfile.getAudioVlanId() == vlanProfile.getVlanId()).findFirst();

                    if(currentSiteProfileInSiteOptional.isPresent()) {
                        SiteProfile currentSiteVlanProfile = currentSiteProfileInSiteOptional.get();
                        if (!(currentSiteVlanProfile.getProfileName().equals(vlanProfile.getName()))) {
                            vlanProfile.setName(currentSiteVlanProfile.getProfileName());
                            vlanProfilesToBePosted.add(vlanProfile);
                        }
                    }else{
                        LOG.error("Unable to stream search vlan from current site");
                    }
                }
                // A VLAN unknown to the site that reaches the device's LAN port is imported as a
                // new site profile. The template is chosen from the router profile's type.
                if (!vlansAvailableInEngageSite.contains(vlanProfile.getVlanId())) {
                    if (vlanProfile.getAssignedtagPort().contains(device.getLanId()) || vlanProfile.getAssignedUntagPort().contains(device.getLanId())) {
                        String templatetype = String.valueOf(vlanProfile.getProfileType());

                        ProfileTemplate template = profileService.getTemplateByType(templatetype, siteId);

                        SiteProfileReq profile = new SiteProfileReq();


                        profile.setSiteId(siteId);
                        profile.setProfileTemplateId(template.getId());
                        profile.setSource(serial);
                        profile.setVlanType(11);
                        profile.setStatus(0);
                        profile.setCreateTime(System.currentTimeMillis());
                        // A color is generated, avoiding the site's existing colors, only when the
                        // router profile has none. Otherwise no color is set here.
                        if(vlanProfile.getColor().isEmpty()) {
                            List<String> colors = profileService.getColors(siteId);
                            String color = ColorGenerator.generatorColor(colors);
                            profile.setColor(String.valueOf(color));
                        }
                        // Name order: the router profileName, then the router name, then a
                        // generated name that avoids the site's existing profile names.
                        if(vlanProfile.getProfileName().isEmpty()) {
                            if(vlanProfile.getName().isEmpty()) {
                                List<String> profileNames = profileService.getProfileNames(siteId);
                                String profileName = NameGenerator.generatorProfileName(profileNames);
                                profile.setProfileName(profileName);
                            } else {
                                profile.setProfileName(vlanProfile.getName());
                            }
                        } else {
                            profile.setProfileName(vlanProfile.getProfileName());
                        }
                        SiteprofileVlanDto vlandto = new SiteprofileVlanDto();
                        vlandto.setVlanId(vlanProfile.getVlanId());
                        vlandto.setVlanType(1);
                        ProfileVlanPort p = new ProfileVlanPort();
                        vlandto.setPorts(p);
                        profile.getVlans().add(vlandto);
                        LOG.info("profile after update profileVlan and proceeding to createSiteProfile: {}", profile);

                        LOG.info("profile.getVlans() after update: {}",profile.getVlans());

                        // Call the createSiteProfile method to create the site profile
                        try {
                            SiteProfile profile1 = (SiteProfile) profileService.createSiteProfile(profile, sync, false)
                                    .get("profile");

                            LOG.info("profile created with createSiteProfile: {}", profile1);
                        } catch (Exception e) {
                            LOG.error("Failed to sync profile from Router to Engage : {}",profile);
                        }
                    }
                }

            }
            // Names are pushed to the router only when at least one differed. A failure here runs
            // the request-timeout handling and leaves the device not onboarded.
            if(!vlanProfilesToBePosted.isEmpty()) {
                Msg editRouterProfilesResp = switchInterface.editRouterProfiles(device, vlanProfilesToBePosted);
                if (editRouterProfilesResp.getResp().getRespCode() != 0) {
                    handleApRouterApiRequestTimeout(serial, "/api/v2/vlan");
                    ifAllPassSetOnboardTrue = false;
                }
            }


            if(!engageSupportedVlans.isEmpty()) {
                Msg fetchAndUpdateResp = fetchAndUpdateVlanProfiles(device, "Enable", engageSupportedVlans);
                if (fetchAndUpdateResp.getResp().getRespCode() != 0) {
                    handleApRouterApiRequestTimeout(serial, "/api/v2/vlan");
                    ifAllPassSetOnboardTrue = false;
                }
            }
            // The device is marked onboarded only if the DB read and both router calls succeeded.
            if(ifAllPassSetOnboardTrue) {

                updateDeviceLastSyncTime(serial);
                setOnboardedState(device.getSerial(), true);
            }

        }
    }
}
