package com.torvilor.avcontroller.service.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.VlanProfile;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.SiteUserTokens;
import com.torvilor.avcontroller.pojo.UserSiteMapper;
import com.torvilor.avcontroller.service.AccountService;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.ProfileService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.avcontroller.utils.SystemTimeZone;
import com.torvilor.avcontroller.utils.UserType;
import com.torvilor.exceptions.FlowException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.noear.snack.ONode;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DeviceServiceImpl implements DeviceService {
    DbContext db1 = Config.db1;
    /**
     * Static and shared across instances. It holds serials that onboarding or sync threads are
     * working on, and the token check reads it to skip those devices.
     */
    public static CopyOnWriteArraySet<String> DEVICES_IN_ONB_OR_SYNC_THREAD = new CopyOnWriteArraySet<>();
    @Inject
    SwitchInterface switchInterface;
    @Inject
    SiteService siteService;
    @Inject
    ProfileService profileService;
    @Inject
    private AccountService accountService;
    private static Logger LOG = LoggerFactory.getLogger(DeviceServiceImpl.class);
    /**
     * Entries expire five minutes after their last write, so finished progress reports drop out
     * without any cleanup code.
     */
    private final Cache<String, String> UpdateManagementProgress = CacheBuilder.newBuilder()
            .expireAfterWrite(5, TimeUnit.MINUTES)
            .recordStats().build();

    @Override
    public Msg isNewRouterProfilesAvailable(Long siteId, String serial){
        Msg returnMsg = new Msg();
        try {
            boolean isNewVlanAvailable =false;
            // The VLAN check uses whichever router is online for the site. serial appears only in
            // the log.
            Device router = getSiteOnlineRouter(siteId);
            List<VlanProfile> vlanProfileList =new ArrayList<VlanProfile>();
            Msg vlanProfilesMsg = switchInterface.fetchVlanProfiles(router);
            // When the router's VLANs cannot be fetched, isNewVlanAvailable stays false.
            if(vlanProfilesMsg.getResp().getRespCode()==0) {
                List<SiteProfileDTO> siteProfileList = new ArrayList<SiteProfileDTO>();
                siteProfileList = profileService.siteProfilelist(siteId);
                // The site's known VLANs combine each profile's main, audio and control VLAN ids
                // with the ids of all its nested VLANs.
                Set<Integer> siteVlanList = siteProfileList.stream().flatMap(profile -> Stream.concat(Stream.of(profile.getVlanId(), profile.getAudioVlanId(), profile.getControlVlanId()),
                        profile.getVlans()
                                .stream()
                                .map(multiprofiles ->multiprofiles.getVlanId())
                )).collect(Collectors.toSet());

                // The anonymous subclass only supplies a List class for deserialize.
                vlanProfileList = ONode.deserialize(ONode.stringify(vlanProfilesMsg.get("vlanConfig")), new ArrayList<VlanProfile>() {}.getClass());

                LOG.info("DeviceServiceImpl: isNewRouterProfilesAvailable: vlanProfileList {}", ONode.stringify(vlanProfileList));
                // If the site has no profile VLANs, the result stays false even when the router
                // has VLANs.
                if (siteVlanList != null && !siteVlanList.isEmpty()) {
                    for (VlanProfile vlanProfile : vlanProfileList) {
                        // A router VLAN counts as new only if the router's LAN port is a tagged or
                        // untagged member of it and no site profile uses its id. The first such
                        // VLAN ends the search.
                        if((vlanProfile.getAssignedtagPort().contains(router.getLanId())||vlanProfile.getAssignedUntagPort().contains(router.getLanId()))&&!siteVlanList.contains(vlanProfile.getVlanId())) {
                                isNewVlanAvailable = true;
                                break;
                        }
                    }
                }
            }else {
                LOG.info("No online router available with the serial: {} in current site:{}", serial, siteId);
            }
            returnMsg.put("isNewVlanAvailable",isNewVlanAvailable);
        }catch (FlowException fe){
            LOG.error("flow exception ", fe);
            returnMsg.setResp(fe.getMsg().getResp());
        }  catch (SQLException sqlException) {
            LOG.error("sql exception", sqlException);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e){
            LOG.error("general exception: {}", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }

    @Override
    public Msg getProgressMsg() {
        Msg msg = new Msg();
        LOG.info("http request rec:/api/v1//getProgress {} ",UpdateManagementProgress);
        // This returns the cache's live map view, so the content is whatever has not expired when
        // it is serialized.
        msg.put("data", UpdateManagementProgress.asMap());
        LOG.debug("getProgress msg {} ", ONode.stringify(msg));
        return msg;
    }

    @Override
    public Msg updateRouterTz(String serial) {
        LOG.info("updateRouterTz: {}", serial);
        Msg returnMsg = new Msg();
        try {
            Msg routerAllTimeZones = switchInterface.getRouterAllTimeZones(serial);
            LOG.info("routerAllTimeZones: {}", routerAllTimeZones);

            Map<String, Object> systemTimeZone = SystemTimeZone.getSystemTimeZone();
            LOG.info("systemTimeZone: {}", systemTimeZone);

            Msg routerTimeSettings = switchInterface.getRouterTimeSettings(serial);
            LOG.info("routerTimeSettings: {}", routerTimeSettings);


            /// Check Router timezone configs are same as system's timezone config:
            if (routerTimeSettings.getResp().getRespCode() == 0) {
                HashMap<String, Object> tz = ONode.deserialize(ONode.stringify(routerTimeSettings.get("timeZone")), Map.class);
                // The settings match when the router zone description contains the system GMT
                // offset text and the daylight flags are equal. Current settings use the key
                // daylightSaving, while the zone list uses dayLightSaving.
                if (tz.get("timeZoneDesc").toString().contains(systemTimeZone.get("gmtOffset").toString())
                        && ((Integer) systemTimeZone.get("isDaylightSaving")).equals((Integer) tz.get("daylightSaving"))) {
                    LOG.info("Current system Timezone configuration is Same as Router config...");
                    // Returns an empty Msg when nothing needs to change, so no update call is
                    // made.
                    return returnMsg;
                }
            }

            if (systemTimeZone != null && !systemTimeZone.isEmpty()) {
                if (routerAllTimeZones.getResp().getRespCode() == 0) {

                    List<HashMap<String, Object>> tzList = ONode.deserialize(ONode.stringify(routerAllTimeZones.get("timeZone")), List.class);
                    // The first choice is a zone matching both the GMT offset and the daylight
                    // flag.
                    HashMap<String, Object> searchTZDayLight = tzList.stream()
                            .filter(tz -> ((Integer) systemTimeZone.get("isDaylightSaving")).equals((Integer) tz.get("dayLightSaving"))
                                    && tz.get("timeZoneDesc").toString().contains(systemTimeZone.get("gmtOffset").toString()))
                            .findFirst()
                            .orElse(null);

                    LOG.info("searchTZDayLight: {}", searchTZDayLight);

                    // If none matches both, the first zone matching only the offset is used,
                    // whatever its daylight flag.
                    if (searchTZDayLight == null || searchTZDayLight.isEmpty()) {
                        searchTZDayLight = tzList.stream()
                                .filter(tz -> tz.get("timeZoneDesc").toString().contains(systemTimeZone.get("gmtOffset").toString()))
                                .findFirst()
                                .orElse(null);
                        LOG.info("searchTZDayLight updated: {}", searchTZDayLight);
                    }

                    Map<String, Object> timeSettings = new HashMap<>();
                    if (searchTZDayLight != null && !searchTZDayLight.isEmpty()) {
                        timeSettings.put("timeZoneCode", searchTZDayLight.get("timeZoneCode"));
                        timeSettings.put("daylightSaving", searchTZDayLight.get("dayLightSaving"));
                    } else {
                        // When no zone matches the offset at all, this fixed code is sent with
                        // daylight saving on.
                        timeSettings.put("timeZoneCode", 36);
                        timeSettings.put("daylightSaving", 1); // Default with Daylight saving enabled
                    }

                    // update Router TZ config
                    Msg updaterRouterTZResp = switchInterface.updateRouterTZ(serial, timeSettings);
                    // A failed update is reported in the response code. The method still returns
                    // normally.
                    if (updaterRouterTZResp.getResp().getRespCode() != 0) {
                        LOG.info("Failed to update Router timezone configs.");
                        returnMsg.setRespCode(ErrorCode.FAILED_TO_UPDATE_ROUTER_TIMEZONE);
                    }

                } else {
                    returnMsg.setRespCode(ErrorCode.FAILED_TO_FETCH_AVAILABLE_ROUTER_TIMEZONE);
                    LOG.error("Failed to fetch available timezones from Router.");
                }
            } else {
                returnMsg.setRespCode(ErrorCode.FAILED_TO_FETCH_SYSTEM_TIMEZONE);
                LOG.error("Failed to fetch system timezone info from Router.");
            }
        } catch (Exception e) {
            LOG.error("Exception during Router timezone configs update: {}", e);
            returnMsg.setRespCode(ErrorCode.FAILED_TO_UPDATE_ROUTER_TIMEZONE);
        }

        LOG.info("updateRouterTz: RESPONSE: {}", returnMsg);
        return returnMsg;
    }

    @Override
    public void makeDevicesOffline() {
        try {
            LOG.info("Making all the devices offline; makeDevicesOffline()");
            // Only devices with status 1 that are synced and have no failed login are moved to
            // status 2. All other rows keep their status.
            db1.table("device").set("status", 2).whereEq("status", 1).andEq("failed_login", 0).andEq("sync_status", 1).update();
        } catch (SQLException e) {
            LOG.error("handled sql exception ", e);
        }
    }

    @Override
    public void checkAndSwapDeviceUserTokens(Long siteId){

        try {

            Set<String> devicesSupported = Set.of("Switch", "AP");


            Site site = siteService.findSiteById(siteId);
            // An unknown site ends the check without touching any tokens.
            if (site == null || site.getId() == null) {
                return;
            }

            String deviceUser = getDeviceUserForSite(siteId);

            try {
                // Only synced Switch and AP devices with no failed login and status 1 or 2 are
                // considered.
                List<Device> deviceList = db1.table("device")
                        .whereEq("site_id", siteId)
                        .andIn("device_type",devicesSupported)
                        .andEq("failed_login", 0)
                        .andIn("status", Set.of(1, 2))
                        .andEq("sync_status", 1)
                        .selectList("*", Device.class);

                List<SiteUserTokens> siteUserTokensList = db1.table("site_user_tokens")
                        .whereEq("site_id", siteId)
                        .andEq("user_name", deviceUser)
                        .selectList("*", SiteUserTokens.class);

                LOG.info("SDP: deviceList: {}", deviceList);
                LOG.info("SDP: siteUserTokensList: {}", siteUserTokensList);

                // Check if all devices are available in site_user_tokens
                try {
                    Set<String> devicesInSiteUserTokens = siteUserTokensList.stream()
                            .map(SiteUserTokens::getSerial)
                            .collect(Collectors.toSet());
                    Set<String> missingDevicesInSiteUserTokens = deviceList.stream()
                            .map(Device::getSerial)
                            .filter(serial -> !devicesInSiteUserTokens.contains(serial))
                            .collect(Collectors.toSet());
                    List<SiteUserTokens> newSiteUserTokens = new ArrayList<>();
                    for (String serial : missingDevicesInSiteUserTokens) {
                        // Serials held by an onboarding or sync thread get no row here, so this
                        // pass does not add a row for a device that another thread is still
                        // setting up.
                        if(!DEVICES_IN_ONB_OR_SYNC_THREAD.contains(serial)) {
                            // New rows start with an empty token. The swap below treats an empty
                            // token as needing a login, so each new device is logged in on this
                            // run.
                            newSiteUserTokens.add(new SiteUserTokens(siteId, serial, deviceUser, "", "", false));
                        }
                    }
                    if (!newSiteUserTokens.isEmpty()) {
                        for (SiteUserTokens siteUserTokens1 : newSiteUserTokens) {
                            db1.table("site_user_tokens")
                                    .setEntity(siteUserTokens1)
                                    .insert();
                        }
                    }
                } catch (Exception e) {
                    LOG.info("handled general exception ", e);
                }



                List<Device> swapRequiredDevices = deviceList.stream()
                        .filter(device -> siteUserTokensList.stream()
                                .anyMatch(siteUser -> siteUser.getSerial().equals(device.getSerial()) && siteUser.getUserName().equals(deviceUser)  && (siteUser.getToken().isEmpty() || !siteUser.getToken().equals(device.getToken())))
                        )
                        .collect(Collectors.toList());


                MultiThreadImpl multiThread = new MultiThreadImpl();
                ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
                if (deviceList != null && !deviceList.isEmpty()) {
                    for (Device device : deviceList) {
                        // Every listed device gets a task, and swapTokensForDevice itself decides
                        // whether a login is needed. Rows inserted above are visible to it because
                        // it queries the table again.
                        Callable<Msg> callable = new Callable<Msg>() {
                            @Override
                            public Msg call() throws Exception {
                                LOG.info("SDP: calling swapTokensForDevice from Init -> checkAndSwapDeviceUserTokens: {}", device.getSerial());
                                return swapTokensForDevice(site, deviceUser, device, false, false);
                            }
                        };
                        callableArrayList.add(callable);
                    }
                }

                if (callableArrayList != null && !callableArrayList.isEmpty()) {
                    multiThread.createFutureTask(callableArrayList);
                }
            } catch (SQLException e) {
                LOG.error("handled sql exception ", e);
            }
        } catch (FlowException e) {
            LOG.error("handled sql exception ", e);
        }
    }

    @Override
    public Msg swapTokensForDevice(Site site, String deviceUser, Device device, boolean isAdminOverride, boolean forceUpdate) throws SQLException {
        LOG.info("SDP: swapTokensForDevice: {}, {}, {}, {}, {}", site, deviceUser, device, isAdminOverride, forceUpdate);
        Msg updateTokenMsg = new Msg();
        List<SiteUserTokens> siteUserTokensList = db1.table("site_user_tokens")
                .whereEq("site_id", site.getId())
                .andEq("user_name", deviceUser)
                .selectList("*", SiteUserTokens.class);


        SiteUserTokens siteUser = siteUserTokensList.stream()
                .filter(user -> user.getSerial().equals(device.getSerial()) && user.getUserName().equals(deviceUser))
                .findFirst()
                .orElse(null);

        // A swap happens only when this user already has a token row for the device and that row
        // holds no token, holds a token different from the device's current one, or forceUpdate is
        // set. With no row, an empty Msg is returned and nothing is written.
        if(siteUser != null &&
                (siteUser.getToken().isEmpty()
                        || !siteUser.getToken().equals(device.getToken())
                        || forceUpdate)
        ) {

            // A guest row flagged as admin override is left alone, so the device keeps working
            // under the admin login until releaseAdminOverride clears the flag.
            if(deviceUser.equals("guest") && siteUser.getIsAdminOverride()){
                LOG.info("Skipping  swapTokensForDevice as device admin overrided from Guest: Serial {}", device.getSerial());
                return updateTokenMsg;
            }


            // A stored token is tried before logging in again. If the device still accepts it,
            // that token and session are copied into the device row, failed_login is reset, and no
            // login is made.
            if(!siteUser.getToken().isEmpty()) {

                Msg checkSessionResp = switchInterface.checkSessionByToken(device,
                        siteUser.getToken(),
                        siteUser.getSessionId());

                if (checkSessionResp.getResp().getRespCode() == 0) {

                    // update device table with existing token
                    db1.table("device")
                            .set("session_id", siteUser.getSessionId())
                            .set("token", siteUser.getToken())
                            .set("failed_login", 0)
                            .whereEq("serial", device.getSerial())
                            .update();
                    return updateTokenMsg;
                }
            }

            String decodedPassword;
            LOG.info("Calling tryLogin from swap: deviceUser: {}", deviceUser);
            // Only the exact user "admin" gets the site password. Every other value gets the site
            // guest password.
            if(deviceUser.equals("admin")){
                decodedPassword = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
            } else {
                decodedPassword = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSiteGuestPassword());
            }

            updateTokenMsg = switchInterface.tryLogin(device, deviceUser, decodedPassword);
            if(updateTokenMsg.getResp().getRespCode()==0) {
                // APs store both security_token and session_id. Switches store only user.session,
                // and their session_id column is left unchanged. Any other device type logs in but
                // writes no token.
                if (device.getDeviceType().equalsIgnoreCase("AP")) {
                    LOG.info("Calling tryLogin from swap: Updating site_user_tokens for AP");
                    db1.table("site_user_tokens")
                            .whereEq("serial", device.getSerial())
                            .andEq("user_name", deviceUser)
                            .set("token", updateTokenMsg.get("security_token"))
                            .set("session_id", updateTokenMsg.get("session_id"))
                            .set("is_admin_override", isAdminOverride)
                            .update();

                } else if (device.getDeviceType().equalsIgnoreCase("switch")) {
                    LOG.info("Calling tryLogin from swap: Updating site_user_tokens for Switch");
                    db1.table("site_user_tokens")
                            .whereEq("serial", device.getSerial())
                            .andEq("user_name", deviceUser)
                            .set("token", String.valueOf(((Map) updateTokenMsg.get("user")).get("session")))
                            .set("is_admin_override", isAdminOverride)
                            .update();
                }
                LOG.info("swapTokensForDevice: DB update done:");
                // This reads the guest rows whatever deviceUser is, and is used only for the log
                // line below.
                List<SiteUserTokens> siteUserTokensListUpdated = db1.table("site_user_tokens")
                        .whereEq("site_id", site.getId())
                        .andEq("user_name", "guest")
                        .selectList("*", SiteUserTokens.class);
                LOG.info("swapTokensForDevice: siteUserTokensList - post update: {}", siteUserTokensListUpdated);
            } else {
                // Only a failed guest login is retried. For an AP this happens only on the
                // password error code, but for a switch it happens on any failure. The retry runs
                // only after the guest user has been synced on the device through the admin
                // account.
                if(deviceUser.equals("guest")){
                    LOG.info("swapTokensForDevice: updateTokenMsg failed and it's GUEST User: {}", updateTokenMsg);
                    //  Guest user Re-login failed - So we would try to update Guest User password via Admin User
                    if((device.getDeviceType().equalsIgnoreCase("AP")
                            && updateTokenMsg.getResp().getRespCode() == ErrorCode.SWITH_PASSWORD_ERROR.getCode())
                            || device.getDeviceType().equalsIgnoreCase("switch")
                    ){
                       Msg syncGuestUserMsg = switchInterface.validteAndSyncSiteGuestUser(site.getId(), device.getSerial());
                       if(syncGuestUserMsg.getResp().getRespCode() == 0){
                           LOG.info("SDP: calling swapTokensForDevice internal loop due to failure: {}", device.getSerial());
                           // The recursive call re-reads site_user_tokens, so it sees the row as
                           // it is after the sync.
                           updateTokenMsg = swapTokensForDevice(site, "guest", device, false, false);
                       }
                    }

                }
            }
        }

        return updateTokenMsg;
    }

    @Override
    public void releaseAdminOverride(String deviceSerial) {
        // This clears the override flag on every user row for the serial, not only the guest row.
        try {
            db1.table("site_user_tokens")
                    .whereEq("serial", deviceSerial)
                    .set("is_admin_override", false)
                    .update();
        } catch (SQLException e) {
            LOG.error("handled sql exception ", e);
        }
    }



    @Override
    public String getDeviceUserForSite(Long siteId) throws FlowException {
        // With no current account, the result is admin. A MANAGER gets admin only if their mapping
        // for this site is also MANAGER, and otherwise gets guest. Any other user type keeps
        // admin.
        String deviceUser = "admin";
        if (AccountServiceImpl.GET_CURRENT_ACCOUNT() != null) {
            if (AccountServiceImpl.GET_CURRENT_ACCOUNT().getUserType().equals(UserType.GUEST)) {
                deviceUser = "guest";
            } else if (AccountServiceImpl.GET_CURRENT_ACCOUNT().getUserType().equals(UserType.MANAGER)) {
                Optional<UserSiteMapper> userSiteMapper = accountService.getSiteMappingByUserIdSiteId(AccountServiceImpl.GET_CURRENT_ACCOUNT().getId(), siteId);
                if (userSiteMapper.isPresent() && userSiteMapper.get().getUserType().equals(UserType.MANAGER)) {
                    deviceUser = "admin";
                } else {
                    deviceUser = "guest";
                }
            }
        }
        return deviceUser;
    }
}
