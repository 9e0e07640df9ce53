package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.ApIpSettingDTO;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.pojo.ApLocation;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.service.ApDeviceService;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.ProfileService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.WirelessService;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.SendProfileThreadManager;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.avcontroller.utils.VersionUtils;
import com.torvilor.exceptions.FlowException;
import com.torvilor.exceptions.ParamException;
import java.sql.SQLException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import org.h2.util.StringUtils;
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
     * Serials with a manual sync underway. reSyncAp adds a serial, and the sync thread it starts
     * removes it when done. If reSyncAp itself fails after adding the serial, it removes it.
     */
    public static CopyOnWriteArraySet<String> DEVICES_IN_MANUAL_SYNC = new CopyOnWriteArraySet<String>();
    /**
     * Serials that syncAp or syncRouter is working on. Each adds the serial on entry and removes
     * it in its finally block, so the entry lasts exactly as long as that call.
     */
    public static CopyOnWriteArraySet<String> DEVICES_IN_ONB_OR_SYNC_THREAD = new CopyOnWriteArraySet<String>();
    private static Logger LOG = LoggerFactory.getLogger(DeviceServiceImpl.class);

    @Inject
    SendProfileThreadManager sendProfileThreadManager;

    @Inject
    SwitchInterface switchInterface;

    @Inject
    SiteService siteService;

    @Inject
    ProfileService profileService;

    @Inject
    DeviceService deviceService;

    @Inject
    WirelessService wirelessService;

    @Inject
    ApDeviceService apDeviceService;

    @Override
    public Msg syncAp(String serial) {
        DEVICES_IN_ONB_OR_SYNC_THREAD.add(serial);
        Msg msg = new Msg();

        try {
            // Site Swapping Possible - Check if administrative override is required
            Device tmpDevice = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
            if (null != tmpDevice) {
                Site site = siteService.findSiteById(tmpDevice.getSiteId());
                if (site == null || site.getId() == null) {
                    throw new ParamException(ErrorCode.SITE_NOT_EXISTS);
                }

                String deviceUser = deviceService.getDeviceUserForSite(tmpDevice.getSiteId());
                if (deviceUser.equals("guest")) {
                    LOG.info("SDP: calling swapTokensForDevice from syncAp: {}", serial);
                    deviceService.swapTokensForDevice(site, "admin", tmpDevice, true, false);
                }
            }

            // Read again instead of reusing tmpDevice, so any change the swap made to the row is
            // visible to the session check.
            Device device = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
            Msg checkApSessionResp = switchInterface.checkDeviceSession(device);
            // The last-sync time is refreshed after each round trip to the device, here and
            // throughout.
            updateDeviceLastSyncTime(serial);

            if (checkApSessionResp.getResp().getRespCode() == 0) {
                // Start AP sync process
                startApSync(device, serial);
            } else if (Constants.LOGIN_FAILED_CODES_SET.contains(checkApSessionResp.getResp().getRespCode())) {
                // Login was rejected: the stored token is cleared and failed_login is set to 1,
                // and no sync follows. updateApCountry refuses devices flagged this way.
                db1.table("device").set("token", "").set("failed_login", 1).set("status", 1).whereEq("serial",
                        serial).update();
            } else if (checkApSessionResp.getResp().getRespCode() == -2) {

                // Code -2 triggers a fresh admin login with the site password before syncing.
                Site site = siteService.findSiteById(device.getSiteId());
                LOG.info("Calling tryLogin from syncAp:");

                // The site password is stored encrypted and is decrypted here with the key from
                // Constants.getVerionMd5().
                String sitePass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
                Msg loginResponse = switchInterface.tryLogin(device, "admin", sitePass);
                updateDeviceLastSyncTime(serial);
                if (loginResponse != null && loginResponse.getResp().getRespCode() == 0) {
                    // The device returned here replaces the local copy, so startApSync runs with
                    // the new session.
                    device = setSessionIdAndSecurityToken(loginResponse, device);

                    // Login is success - Start AP sync process
                    startApSync(device, serial);
                } else {
                    // The endpoint name is passed to the failure handler as a label for where the
                    // sync stopped.
                    handleApRouterApiRequestTimeout(serial, "/api/v2/login");
                    msg.setRespCode(ErrorCode.SYNC_DEVICE_FAILED);
                }
            } else {
                LOG.error("Sync failed: {}", checkApSessionResp.getResp().getRespMsg());
                handleApRouterApiRequestTimeout(serial, "/api/v2/checkSession");
                msg.setRespCode(ErrorCode.SYNC_DEVICE_FAILED);
            }
        } catch (FlowException fe) {
            LOG.error("Flow exception received: ", fe);

            handleApRouterApiRequestTimeout(serial, "DeviceService.syncAp.FlowException");
            // The FlowException carries its own Msg. Returning it passes that error code to the
            // caller unchanged.
            msg = fe.getMsg();
            return msg;
        } catch (Exception e) {
            LOG.error("Sync failed general exception ", e);

            handleApRouterApiRequestTimeout(serial, "DeviceService.syncAp.Exception");
            msg.setRespCode(ErrorCode.SYNC_DEVICE_FAILED);
            return msg;
        } finally {
            // Runs on every exit path, whether or not the token swap above took place.
            deviceService.releaseAdminOverride(serial);
            DEVICES_IN_ONB_OR_SYNC_THREAD.remove(serial);
        }
        return msg;
    }

    /*
     * If the country configured in ap is different from country present in the
     * config, it will update the device country and return true; Else it will
     * return false.
     *
     */
    private boolean updateApCountry(String serial) throws FlowException {
        // Returns true only when the AP reported a country different from the site's and the site
        // country was pushed to it. Returns false when the two match, ignoring case, so "us" and
        // "US" count as equal.
        try {
            Device device = db1.table("device").whereEq("serial", serial).andEq("device_type", "AP")
                    .selectItem("*", Device.class);
            if (device == null || StringUtils.isNullOrEmpty(device.getSerial())) {
                throw new FlowException(ErrorCode.DEVICE_NOT_EXISTS);
            }

            // Devices with status 4 or 6, or with a failed login, are refused before any call to
            // the AP.
            if (Set.of(Integer.valueOf(4), Integer.valueOf(6)).contains(device.getStatus())
                    || (device.getFailedLogin() == 1)) {
                throw new FlowException(ErrorCode.AP_COUNTRY_CONFIG_FAILED);
            }

            Msg apLocation = switchInterface.getApLocationFromAgent(device.getSerial(), device);
            deviceService.updateDeviceLastSyncTime(serial);

            if (!(apLocation.getResp().getRespCode() == 0)) {
                handleApRouterApiRequestTimeout(device.getSerial(), "switchInterface.getApLocationFromAgent");
                throw new FlowException(ErrorCode.FAILED_TO_RETRIEVE_DATA);
            }

            ONode locationNode = ONode.load(apLocation);
            LOG.info("location data : {}", locationNode);

            String countryCode = locationNode.get("sysCountryRegion").getString();
            ApLocation locationDb = wirelessService.getApLocation(device.getSiteId());
            if (locationDb.getApCountryCode().equalsIgnoreCase(countryCode)) {
                LOG.info(
                        "Country is same with the configured site : {}, apCountryCode : {}, siteCountryCode :{}, device will be updated as onboarded",
                        device.getSiteId(), countryCode, locationDb.getApCountryCode());
                return false;
            } else {
                LOG.info(
                        "Country is different from the configured site : {}, apCountryCode : {}, siteCountryCode :{}, device will be updated as onboarded after successful reboot",
                        device.getSiteId(), countryCode, locationDb.getApCountryCode());
            }

            if (!(switchInterface.addApLocationToAgent(device, device.getSerial(), locationDb.getApCountryCode())
                    .getResp().getRespCode() == 0)) {
                handleApRouterApiRequestTimeout(device.getSerial(), "SwitchInterface.addApLocationToAgent");
                throw new FlowException(ErrorCode.AP_COUNTRY_CONFIG_FAILED);
            }

            updateDeviceLastSyncTime(device.getSerial());

            return true;
        } catch (FlowException fe) {
            LOG.error("handled FlowException error for device {}", serial, fe);
            // Rethrown as is so the specific code survives. Any other exception, including a
            // missing site location, becomes AP_COUNTRY_CONFIG_FAILED.
            throw fe;
        } catch (Exception e) {
            LOG.error("handled general error for device {}", serial, e);

            handleApRouterApiRequestTimeout(serial, "DeviceServiceImpl.updateApCountry");
            throw new FlowException(ErrorCode.AP_COUNTRY_CONFIG_FAILED);
        }
    }

    /*
     * Executes given API's and configure 1. ssid with mpsk 2. frmesh 3.
     * radius 4. managementvlan 5. guestuser 6. country 7. performe reboot if
     * required
     */
    private void startApSync(Device device, String serial) throws FlowException, SQLException {
        // Steps run in a fixed order: SSID/MPSK, FR mesh, RADIUS, management VLAN, guest user. The
        // first failing step records the failure and returns without throwing, so the later steps
        // and all status changes are skipped.
        Msg syncSsidMpskMsg = wirelessService.syncSsidMpskConfigs(device.getSiteId(), serial);
        LOG.info("syncFrMesh device.getSiteId() : {}", device.getSiteId());
        if (!(syncSsidMpskMsg.getResp().getRespCode() == 0)) {
            handleApRouterApiRequestTimeout(serial, "DeviceServiceImpl.startApSync.wirelessService.syncSsidMpskConfigs");
            return;
        }
        deviceService.updateDeviceLastSyncTime(serial);

        Msg syncFrMesh = frMeshConfig(serial, device.getSiteId());
        LOG.info("syncFrMesh response : {}", syncFrMesh);
        if (!(syncFrMesh.getResp().getRespCode() == 0)) {
            handleApRouterApiRequestTimeout(serial, "DeviceServiceImpl.startApSync.frMeshConfig");
            return;
        }
        deviceService.updateDeviceLastSyncTime(serial);

        Msg syncRadius = radiusConfig(device.getSiteId(), serial);
        if (!(syncRadius.getResp().getRespCode() == 0)) {
            handleApRouterApiRequestTimeout(serial, "DeviceServiceImpl.startApSync.syncRadius");
            return;
        }
        deviceService.updateDeviceLastSyncTime(serial);

        Msg updateManagementVlan = updateManagementVlanForAp(device);
        if (!(updateManagementVlan.getResp().getRespCode() == 0)) {
            handleApRouterApiRequestTimeout(serial, "DeviceServiceImpl.startApSync.updateManagementVlanForAp");
            return;
        }
        deviceService.updateDeviceLastSyncTime(serial);

        // Sync Guest User
        Msg validteAndSyncSiteGuestUser = new Msg();
        Site siteById = siteService.findSiteById(device.getSiteId());
        if (siteById.getSiteGuestPassword() != null && !siteById.getSiteGuestPassword().isEmpty()) {
            validteAndSyncSiteGuestUser = switchInterface.validteAndSyncSiteGuestUser(device.getSiteId(), serial);
            LOG.info("validteAndSyncSiteGuestUser response {}", validteAndSyncSiteGuestUser.getResp().getRespCode());
            if (!(validteAndSyncSiteGuestUser.getResp().getRespCode() == 0)) {
                handleApRouterApiRequestTimeout(serial, "DeviceServiceImpl.startApSync.validteAndSyncSiteGuestUser");
                return;
            }
        } else {
            // A site with no guest password has no guest user to sync, so this step counts as a
            // success.
            validteAndSyncSiteGuestUser.getResp().setRespCode(ErrorCode.SUCCESS);
        }

        // if everything's good
        if (syncSsidMpskMsg.getResp().getRespCode() == 0
                && syncFrMesh.getResp().getRespCode() == 0
                && validteAndSyncSiteGuestUser.getResp().getRespCode() == 0
                && syncRadius.getResp().getRespCode() == 0) {
            // Mark a device that is not yet onboarded as syncing, unless it already is
            if (!checkStatusInProgress(serial, 5) && device.getOnboardedStatus() == 0) {
                // Status 5 is set only for a device that is not yet onboarded. It is not set again
                // if the device already has it.
                signDeviceStatus(serial, 5);
            }

            // If device is new and successfully onboarded, update it's country
            // So only during new device onboarding, countries will be updated
            boolean isCountryUpdated = false;
            // The country is checked only during first onboarding. Already onboarded devices keep
            // their country.
            if (device.getOnboardedStatus() == 0) {
                isCountryUpdated = updateApCountry(serial);
            }

            // Tell the device that the onboarding sync has stopped
            Msg stopNotificationApiResp = switchInterface.callOnboardNotificationAPI(device, "stop");
            if (!(stopNotificationApiResp.getResp().getRespCode() == 0)) {
                handleApRouterApiRequestTimeout(serial, "/api/v2/onboardSyncState");
                throw new FlowException(ErrorCode.ONBOARD_AP_CONFIG_FAILED);
            }
            updateDeviceLastSyncTime(serial);

            // Auto reboot is supported from firmware 11.6.0.43 up to, but not
            // including, 11.7.0.0
            String deviceFwVersion;
            if (device.getFwVersion() != null && device.getFwVersion().startsWith("V")) {
                deviceFwVersion = device.getFwVersion().substring(1);
            } else {
                deviceFwVersion = device.getFwVersion();
            }

            // Country changed, so the AP is rebooted
            if (isCountryUpdated) {
                boolean fwSupportAutoReboot = ((VersionUtils.compareVersion(deviceFwVersion,
                        "11.6.0.43") >= 0)
                        && (VersionUtils.compareVersion(deviceFwVersion,
                                "11.7.0.0") < 0));

                updateDeviceLastSyncTime(device.getSerial());

                // The reboot path does not mark the device onboarded. Only the unchanged-country
                // branch below does that.
                Msg rebootResp = apRebootSleep(device, fwSupportAutoReboot);
                if (!(rebootResp.getResp().getRespCode() == 0)) {
                    handleApRouterApiRequestTimeout(device.getSerial(), "DeviceServiceImpl.apRebootSleep");
                    throw new FlowException(ErrorCode.AP_COUNTRY_CONFIG_FAILED);
                }

            } else {
                // Country unchanged: the device is marked online and onboarded
                signDeviceStatus(device.getSerial(), 1);
                setOnboardedState(device.getSerial(), true);
            }

            // Time is synced whether or not a reboot was started.
            syncTime(serial, device.getSiteId(), false);

            updateDeviceLastSyncTime(serial);
        } else {
            handleApRouterApiRequestTimeout(serial, "DeviceServiceImpl.startApSync.updateManagementVlanForAp");
            throw new FlowException(ErrorCode.SYNC_DEVICE_FAILED);
        }

    }

    @Override
    public Msg reSync(String serial) {
        Msg msg = new Msg();
        // If the lookup or dispatch throws, for example because no row exists for the serial, this
        // code is what the caller gets.
        msg.setRespCode(ErrorCode.DEVICE_NOT_EXISTS);
        try {
            sendProfileThreadManager.renewExecutor(serial);
            Device device = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);

            // Anything that is not AP or Router is resynced as a switch.
            String deviceType = device.getDeviceType().toUpperCase();
            if ("AP".equalsIgnoreCase(deviceType) || "Router".equalsIgnoreCase(deviceType)) {
                msg = reSyncAp(serial);
            } else {
                msg = reSyncSwitch(device);
            }
        } catch (Exception throwables) {
            LOG.error("handled general exception ", throwables);
        }
        return msg;

    }

    /**
     * A site VLAN of 0, or one equal to the AP's current VLAN, means no change. For example, site
     * VLAN 10 and AP "10" return SUCCESS with no call to the AP. A VLAN string that does not parse
     * as a number ends in UNKONOW_ERROR.
     */
    public Msg updateManagementVlanForAp(Device d) {
        Msg ipSetting = new Msg();
        ApIpSettingDTO apIpSettingDTO = new ApIpSettingDTO();
        try {
            // using function to get the management vlan id
            int getManagementVlanId = getManagementVlan(d.getSiteId());
            LOG.info("ManagementVlan response from syncAP {}", getManagementVlanId);
            /**
             * Getting the Ap management ip
             */
            Msg getApManagementCall = apDeviceService.fetchApIp(d.getSiteId(), d.getSerial());
            if (getApManagementCall.getResp().getRespCode() == 0) {
                // Storing the get management call
                apIpSettingDTO = ONode.deserialize(ONode.stringify(getApManagementCall.get("ipSetting")),
                        ApIpSettingDTO.class);
                LOG.info("apIpSettingDTO {}", ONode.stringify(apIpSettingDTO));
                if (getManagementVlanId == 0
                        || getManagementVlanId == Integer.parseInt(apIpSettingDTO.getManagementVlanID())) {
                    // checking if management vlan id is same or not, if yes
                    // nothing to do
                    ipSetting.setRespCode(ErrorCode.SUCCESS);
                } else {
                    // Updating the value
                    apIpSettingDTO.setManagementVlanID(String.valueOf(getManagementVlanId));
                    // The untagged VLAN is set to the same ID as the management VLAN.
                    apIpSettingDTO.setUntaggedVlanID(String.valueOf(getManagementVlanId));
                    Msg apIpChangeSettings = apDeviceService.changeApIp(d.getSiteId(), d.getSerial(), apIpSettingDTO);
                    if (apIpChangeSettings.getResp().getRespCode() == 0) {
                        ipSetting.setRespCode(ErrorCode.SUCCESS);
                    } else {
                        ipSetting.setRespCode(ErrorCode.AP_IP_CHANGE_FAILED);
                    }
                }
            } else {
                ipSetting.setRespCode(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
            }
        } catch (Exception e) {
            LOG.error("Exception Error for the updateManagementVlanForAp ", e);
            ipSetting.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return ipSetting;
    }

    /**
     * Same as the overload above, but the caller supplies the VLAN ID. The catch sets no response
     * code.
     */
    public Msg updateManagementVlanForAp(Device d, int getManagementVlanId) {
        Msg ipSetting = new Msg();
        ApIpSettingDTO apIpSettingDTO = new ApIpSettingDTO();
        try {
            LOG.info("ManagementVlan response from syncAP {}", getManagementVlanId);
            /**
             * Getting the Ap management ip
             */
            Msg getApManagementCall = apDeviceService.fetchApIp(d.getSiteId(), d.getSerial());
            // The response is parsed before its code is checked, so a parse error on a failed
            // fetch ends in the catch, not in FAILED_TO_GET_DATA_FROM_DEVICE.
            apIpSettingDTO = ONode.deserialize(ONode.stringify(getApManagementCall.get("ipSetting")),
                    ApIpSettingDTO.class);
            LOG.info("apIpSettingDTO {}", ONode.stringify(apIpSettingDTO));
            if (getApManagementCall.getResp().getRespCode() == 0) {

                if (getManagementVlanId == 0
                        || getManagementVlanId == Integer.parseInt(apIpSettingDTO.getManagementVlanID())) {
                    // checking if management vlan id is same or not, if yes
                    // nothing to do
                    ipSetting.setRespCode(ErrorCode.SUCCESS);
                } else {
                    // Updating the value
                    apIpSettingDTO.setManagementVlanID(String.valueOf(getManagementVlanId));
                    apIpSettingDTO.setUntaggedVlanID(String.valueOf(getManagementVlanId));
                    Msg apIpChangeSettings = apDeviceService.changeApIp(d.getSiteId(), d.getSerial(), apIpSettingDTO);
                    if (apIpChangeSettings.getResp().getRespCode() == 0) {
                        ipSetting.setRespCode(ErrorCode.SUCCESS);
                    } else {
                        ipSetting.setRespCode(ErrorCode.AP_IP_CHANGE_FAILED);
                    }
                }
            } else {
                ipSetting.setRespCode(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
            }
        } catch (Exception e) {
            LOG.error("Exception Error for the updateManagementVlanForAp ", e);
        }
        return ipSetting;
    }

    // Checks the device session. On success the router profile and time are
    // synced and the device is signed online, or status 2 when the router
    // status check also succeeds. On a login failure the token is cleared.
    @Override
    public Msg syncRouter(String serial, boolean isFullSync) {
        DEVICES_IN_ONB_OR_SYNC_THREAD.add(serial);
        Msg msg = new Msg();
        try {
            Device device = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
            Msg sessionMsg = switchInterface.checkDeviceSession(device);
            if (sessionMsg.getResp().getRespCode() == 0) {
                if (device != null && device.getDeviceType().equalsIgnoreCase("Router")) {
                    syncRouterProfile(device, serial, ComponentManager.currentSiteId, true, null, null, isFullSync);
                    updateDeviceLastSyncTime(serial);
                    // Sync Time with Router Device for every Sync.
                    syncTime(serial, device.getSiteId(), false);
                }

                // Status 1 is set first and is raised to 2 only when the router status call
                // returns 0.
                signDeviceStatus(serial, 1);
                int routerStatus = switchInterface.getRouterStatus(device, null);
                if (routerStatus == 0) {
                    signDeviceStatus(serial, 2);
                }
            } else if (Constants.LOGIN_FAILED_CODES_SET.contains(sessionMsg.getResp().getRespCode())) {
                // Same login-failure handling as in syncAp: the token is cleared and the device is
                // flagged, with no sync.
                db1.table("device").set("token", "").set("failed_login", 1).set("status", 1).whereEq("serial",
                        serial).update();
            } else {
                handleApRouterApiRequestTimeout(serial, "/api/v2/checkSession");
            }

        } catch (Exception e) {
            LOG.error("Sync failed");
            // Any exception during router sync leaves the device at status 4.
            signDeviceStatus(serial, 4);
            msg.setRespCode(ErrorCode.SYNC_DEVICE_FAILED);
            return msg;
        } finally {
            DEVICES_IN_ONB_OR_SYNC_THREAD.remove(serial);
        }
        return msg;
    }

    @Override
    public Msg reSyncAp(String serial) {
        Msg msg = new Msg();
        boolean ifAddedInCurrentThread = false;
        try {

            Device device = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);

            // Status 3 marks a manual sync. A second request while the stored status is still 3
            // gets SYNC_DEVICE_IN_PROGRESS and starts nothing.
            if (!checkStatusInProgress(serial, 3)) {
                DEVICES_IN_MANUAL_SYNC.add(serial);
                ifAddedInCurrentThread = true;
                deviceService.signDeviceStatus(serial, 3);
                // The sync runs on its own thread, so this call returns SUCCESS as soon as the
                // thread starts, not when the sync finishes.
                new Thread(() -> {
                    try {
                        LOG.info("AP SYNC: During reSyncAp API trigger.");
                        if (device.getDeviceType().equalsIgnoreCase("AP")) {

                            deviceService.syncAp(serial);
                        } else if (device.getDeviceType().equalsIgnoreCase("Router")) {

                            deviceService.syncRouter(serial, false);
                        }
                    } finally {
                        DEVICES_IN_MANUAL_SYNC.remove(serial);
                    }

                }).start();

                msg.setRespCode(ErrorCode.SUCCESS);
            } else {
                msg.setRespCode(ErrorCode.SYNC_DEVICE_IN_PROGRESS);
            }

        } catch (SQLException e) {
            LOG.error("reSyncAp DB Exception: ", e);
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
            return msg;
        } catch (Exception e) {
            LOG.error("reSyncAp general Exception: ", e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            return msg;
        } finally {
            // Only a failed request removes the serial here. On success the background thread owns
            // the entry and removes it when the sync ends.
            if (ifAddedInCurrentThread && msg.getResp().getRespCode() != 0) {
                DEVICES_IN_MANUAL_SYNC.remove(serial);
            }
        }
        return msg;
    }

    public Msg reSyncSwitch(Device device) {
        Msg msg = new Msg();
        try {
            return profileService.syncAllProfileToAnDevice(device);
        } catch (Exception e) {
            LOG.error("reSyncAp Exception: {}", e);
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
            return msg;
        }
    }

    @Override
    public boolean checkStatusInProgress(String serial, int status) throws SQLException {
        // Returns false when no row exists for the serial.
        Device device = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
        if (null != device && device.getStatus() == status) {
            return true;
        } else {
            return false;
        }
    }

}
