/*
 * Carries out the access-point and router operations of the controller: reading and changing
 * management IP settings, firmware upgrade and status polling, config backup and restore,
 * diagnostics and tech-support downloads, radio, LED and client queries. Most public methods first
 * check the site and the device row in db1, usually through getApDeviceFromDb. They then reach the
 * device either through switchInterface.call with a ProxyRequest or over a direct HTTPS connection
 * to port 4443 (downloadApFile, uploadApFile, uploadRouterConfig, fetchApTechSupportFile).
 * Outcomes come back as a Msg whose resp code carries an ErrorCode, since most failures are caught
 * and translated rather than thrown. Firmware upgrade is a two-call sequence: upgradeFirmware
 * starts it and fetchApFirmwareUpgradeStatus polls the upgrade_task_detail row for the same
 * serial.
 */
package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.controller.UpgradeController;
import com.torvilor.avcontroller.dto.ApIpSettingDTO;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.Resp;
import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.RadioChannels;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.UpgradeTaskDetail;
import com.torvilor.avcontroller.service.ApDeviceService;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.ProfileService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.SwitchUpgradeService;
import com.torvilor.avcontroller.utils.AesEncodeDecode;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.FileUtils;
import com.torvilor.exceptions.FlowException;

import io.netty.util.internal.StringUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import org.h2.util.StringUtils;
import org.noear.snack.ONode;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.solon.core.handle.UploadedFile;
import org.noear.solon.lang.NonNull;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class ApDeviceServiceImpl implements ApDeviceService {

    private ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();
    private boolean isWatching = false;
    private ScheduledExecutorService ConnectedClientsScheduledExecutorService;
    private boolean isConnectedClientsSchedulerRunning = false;

    private static Logger LOG = LoggerFactory.getLogger(ApDeviceServiceImpl.class);

    /**
     * Every table query in this class, on both device and upgrade_task_detail, runs through this
     * context taken from Config.db1.
     */
    DbContext db1 = Config.db1;
    @Inject
    SiteService siteService;
    @Inject
    SwitchInterface switchInterface;
    @Inject
    ProfileService profileService;
    @Inject
    UpgradeController upgradeController;
    @Inject
    SwitchUpgradeService switchUpgradeService;
    @Inject
    WirelessServiceImpl wirelessService;
    @Inject
    private DeviceService deviceService;

    /**
     * Gate used by most operations before contacting a device. The row must match both site and
     * serial, and the checks run in a fixed order: a missing row or empty serial gives
     * DEVICE_NOT_EXISTS, then a status other than 1 gives SWITH_OFF_LINE, then a non-zero
     * failed_login gives DEVICE_LOGIN_FAILED. So a device that is both offline and in failed-login
     * state reports offline. Callers catch the FlowException and copy its resp into their own
     * reply.
     */
    @Override
    public Device getApDeviceFromDb(Long siteId, String serial) throws FlowException, SQLException {
        Device device = db1.table("device")
                .whereEq("site_id", siteId).andEq("serial", serial)
                .selectItem("*", Device.class);
        LOG.error("device : {} ",device);
        if (device == null || StringUtil.isNullOrEmpty(device.getSerial())) {
            LOG.error("handled couldn't find device : {} in site : {} ", serial, siteId);
            throw new FlowException(ErrorCode.DEVICE_NOT_EXISTS);
        }
        if (device.getStatus() != 1) {
            LOG.error("handled offline device : {}", serial);
            throw new FlowException(ErrorCode.SWITH_OFF_LINE);
        }
        if (device.getFailedLogin() != 0) {
            LOG.error("handled failed login device : {} is in failed_login state", serial);
            throw new FlowException(ErrorCode.DEVICE_LOGIN_FAILED);
        }
        return device;
    }

    /**
     * Throws a FlowException with the given error code at the first key of keySet that mappedData
     * lacks, so an empty keySet always passes. Only presence is tested: a key mapped to null still
     * counts as present. A Msg can be passed straight in because it is itself a HashMap, which
     * lets a device reply be checked before any of its values are read. Iteration order of Set.of
     * is unspecified, so with several keys missing, which one gets logged may vary between runs.
     */
    public void checkEssentialKeyMissing(HashMap<?, ?> mappedData, Set<String> keySet, ErrorCode errorCode) throws FlowException {
        /**
         * check if there are any missing keys in api response
         */
        for (String eachKey : keySet) {
            if (!mappedData.containsKey(eachKey)) {
                LOG.error("Missing key : {} in mapped_data", eachKey);
                throw new FlowException(errorCode);
            }
        }
    }

    /**
     * Reads an online device's management network settings with a GET of /api/v2/mgmtSettings and
     * copies the eight fields into an ApIpSettingDTO. A non-zero device resp code is reported as
     * FAILED_TO_GET_DATA_FROM_DEVICE without throwing. Site, device and key failures arrive
     * through the FlowException catch. The DTO is always put under "ipSetting", so on any failure
     * the caller receives an empty DTO rather than a missing key.
     */
    @Override
    public Msg fetchApIpSettings(Long siteId, String serial) {
        Msg returnMsg = new Msg();
        ApIpSettingDTO apIpSettingDTO = new ApIpSettingDTO();
        String FETCH_AP_IP_SETTINGS_URL = "/api/v2/mgmtSettings";

        try {
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            Device device = getApDeviceFromDb(siteId, serial);
//            server call
            ProxyRequest proxyRequest = new ProxyRequest("GET", device.getSerial());
            proxyRequest.setPath("/api/v2/mgmtSettings");
            // The proxy reply is a Msg that holds the device's top-level JSON keys beside its own
            // resp, which is why mgmtSettings is later read straight from it with get.
            Msg apConnectionMsg = switchInterface.call(proxyRequest);
            LOG.info("apConnectionMsg {}", apConnectionMsg);
            if (apConnectionMsg.getResp().getRespCode() != 0) {
                returnMsg.setRespCode(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
            } else {
                // The outer key is checked first; without it get would return null and the round
                // trip below would give no map to check.
                checkEssentialKeyMissing(apConnectionMsg, Set.of("mgmtSettings"), ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
                // Serializing the reply value and deserializing it again turns whatever node or
                // map type the reply holds into a plain HashMap that can be tested with
                // containsKey.
                HashMap<String, String> mgmtSettingsMap = ONode.deserialize(ONode.stringify(apConnectionMsg.get("mgmtSettings")), HashMap.class);
                // All eight keys must be present. If the device omits any one, for example
                // secondaryDNS, the thrown FlowException becomes a FAILED_TO_GET_DATA_FROM_DEVICE
                // resp and no DTO field is filled, not even the ones that were present.
                checkEssentialKeyMissing(mgmtSettingsMap, Set.of("dhcpClientStatus", "untaggedVlanID", "managementVlanID", "ip", "mask", "gw", "primaryDNS", "secondaryDNS"), ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
                apIpSettingDTO.setDhcpClientStatus(mgmtSettingsMap.get("dhcpClientStatus"));
                apIpSettingDTO.setUntaggedVlanID(mgmtSettingsMap.get("untaggedVlanID"));
                apIpSettingDTO.setManagementVlanID(mgmtSettingsMap.get("managementVlanID"));
                apIpSettingDTO.setIpAddress(mgmtSettingsMap.get("ip"));
                apIpSettingDTO.setSubNetMask(mgmtSettingsMap.get("mask"));
                apIpSettingDTO.setDefaultGateway(mgmtSettingsMap.get("gw"));
                apIpSettingDTO.setPrimaryDNS(mgmtSettingsMap.get("primaryDNS"));
                apIpSettingDTO.setSecondaryDNS(mgmtSettingsMap.get("secondaryDNS"));

            }
        } catch (FlowException fe) {
            LOG.error("handled flow exception ", fe);
            // The FlowException carries a Msg built from the ErrorCode given where it was thrown;
            // copying its resp passes that exact code, such as SITE_NOT_EXISTS or SWITH_OFF_LINE,
            // back to the caller.
            returnMsg.setResp(fe.getMsg().getResp());
        } catch (SQLException se) {
            LOG.error("handled SQL exception: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        // Placed after the try so the key exists on both the success and failure paths.
        returnMsg.put("ipSetting", apIpSettingDTO);
        return returnMsg;
    }

    /**
     * Same read as fetchApIpSettings, but the device row is checked here instead of through
     * getApDeviceFromDb. Status 1 or 3 is accepted and failed_login is not examined for those two
     * states. For any other status, a non-zero failed_login gives DEVICE_LOGIN_FAILED and
     * everything else, including a missing row, gives UNKONOW_ERROR.
     */
    @Override
    public Msg fetchApIp(Long siteId, String serial) {
        Msg returnMsg = new Msg();
        ApIpSettingDTO apIpSettingDTO = new ApIpSettingDTO();
        String FETCH_AP_IP_SETTINGS_URL = "/api/v2/mgmtSettings";
        try {
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            //linked to the device table select the db data check if the given serial exist
            Device device = db1.table("device").whereEq("site_id", siteId).andEq("serial", serial).selectItem("*", Device.class);
            // Worked cases: status 3 with failed_login 1 goes on to the device call; status 2 with
            // failed_login 1 gives DEVICE_LOGIN_FAILED; status 2 with failed_login 0, or no row at
            // all, gives UNKONOW_ERROR.
            if (device == null || (device.getStatus() != 1 && device.getStatus() != 3)) {
                if (device != null && device.getFailedLogin() != 0) {
                    // device in failed login state handle it
                    LOG.error("handled failed login device : {} is in failed_login state", serial);
                    throw new FlowException(ErrorCode.DEVICE_LOGIN_FAILED);
                }
                throw new FlowException(ErrorCode.UNKONOW_ERROR);
            }
            // server call
            ProxyRequest proxyRequest = new ProxyRequest("GET", device.getSerial());
            proxyRequest.setPath(FETCH_AP_IP_SETTINGS_URL);
            Msg apConnectionMsg = switchInterface.call(proxyRequest);
            LOG.info("apConnectionMsg {}", apConnectionMsg);
            if (apConnectionMsg.getResp().getRespCode() != 0) {
                returnMsg.setRespCode(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
            } else {
                checkEssentialKeyMissing(apConnectionMsg, Set.of("mgmtSettings"), ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
                HashMap<String, String> mgmtSettingsMap = ONode.deserialize(ONode.stringify(apConnectionMsg.get("mgmtSettings")), HashMap.class);
                checkEssentialKeyMissing(mgmtSettingsMap, Set.of("dhcpClientStatus", "untaggedVlanID", "managementVlanID", "ip", "mask", "gw", "primaryDNS", "secondaryDNS"), ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
                apIpSettingDTO.setDhcpClientStatus(mgmtSettingsMap.get("dhcpClientStatus"));
                apIpSettingDTO.setUntaggedVlanID(mgmtSettingsMap.get("untaggedVlanID"));
                apIpSettingDTO.setManagementVlanID(mgmtSettingsMap.get("managementVlanID"));
                apIpSettingDTO.setIpAddress(mgmtSettingsMap.get("ip"));
                apIpSettingDTO.setSubNetMask(mgmtSettingsMap.get("mask"));
                apIpSettingDTO.setDefaultGateway(mgmtSettingsMap.get("gw"));
                apIpSettingDTO.setPrimaryDNS(mgmtSettingsMap.get("primaryDNS"));
                apIpSettingDTO.setSecondaryDNS(mgmtSettingsMap.get("secondaryDNS"));
            }
        } catch (FlowException fe) {
            LOG.error("handled flow exception ", fe);
            returnMsg.setResp(fe.getMsg().getResp());
        } catch (SQLException se) {
            LOG.error("handled SQL exception: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        returnMsg.put("ipSetting", apIpSettingDTO);

        return returnMsg;
    }

    /**
     * Posts new management settings to a device that passes getApDeviceFromDb. A device reply of
     * 500 or 910004 does not end the call by itself: the row is re-read and, if
     * switchInterface.getDeviceStatus reports 2, the database is updated and the call returns
     * early. Other replies go through the switch below: -30 gives INVALID_IP_ADDRESS, 0 leaves
     * returnMsg untouched, and anything else gives AP_IP_CHANGE_FAILED. A general exception also
     * yields AP_IP_CHANGE_FAILED rather than UNKONOW_ERROR.
     */
    @Override
    public Msg changeApIpSettings(Long siteId, String serial, ApIpSettingDTO ipSetting) {
        Msg returnMsg = new Msg();
        String CHANGE_AP_IP_SETTINGS_URL = "/api/v2/mgmtSettings";
        String dhcpClientEnabledStatus = "1";
        try {
            // check site exist or not
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            Device device = getApDeviceFromDb(siteId, serial);
            // body preparation
            HashMap<String, String> mgmtSettingsMap = new HashMap<>();
            // getDhcpClientStatus is dereferenced with equals on every static field below, so a
            // null status raises a NullPointerException that the general catch reports as
            // AP_IP_CHANGE_FAILED.
            mgmtSettingsMap.put("dhcpClientStatus", ipSetting.getDhcpClientStatus());
            mgmtSettingsMap.put("untaggedVlanID", ipSetting.getUntaggedVlanID());
            mgmtSettingsMap.put("managementVlanID", ipSetting.getManagementVlanID());
            // When DHCP is on (status "1"), ip, mask, gateway and both DNS fields are sent as
            // empty strings whatever the DTO holds. For example, status "1" with an IP in the DTO
            // still posts ip as "", while status "0" posts the DTO values as given.
            mgmtSettingsMap.put("ip", ipSetting.getDhcpClientStatus().equals(dhcpClientEnabledStatus) ? "" : ipSetting.getIpAddress());
            mgmtSettingsMap.put("mask", ipSetting.getDhcpClientStatus().equals(dhcpClientEnabledStatus) ? "" : ipSetting.getSubNetMask());
            mgmtSettingsMap.put("gw", ipSetting.getDhcpClientStatus().equals(dhcpClientEnabledStatus) ? "" : ipSetting.getDefaultGateway());
            mgmtSettingsMap.put("primaryDNS", ipSetting.getDhcpClientStatus().equals(dhcpClientEnabledStatus) ? "" : ipSetting.getPrimaryDNS());
            mgmtSettingsMap.put("secondaryDNS", ipSetting.getDhcpClientStatus().equals(dhcpClientEnabledStatus) ? "" : ipSetting.getSecondaryDNS());
            LOG.info("mgmtSettingsMap{}", mgmtSettingsMap);
            ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
            proxyRequest.setPath(CHANGE_AP_IP_SETTINGS_URL);
            // The r_timeout header travels with the proxy request as the string 30000; the
            // radio-channel post uses 120000 the same way, and changeApIp sends none.
            proxyRequest.getHeaders().put("r_timeout", String.valueOf(30000));
            // The device expects the settings wrapped in a single outer key, giving a body of the
            // form {"mgmtSettings": {...eight fields...}}.
            proxyRequest.setBody(ONode.stringify(Map.of("mgmtSettings", mgmtSettingsMap)));
            Msg postIpSettingResp = switchInterface.call(proxyRequest);
            LOG.info("postIpSettingResp {}", ONode.stringify(postIpSettingResp));
            if (postIpSettingResp.getResp().getRespCode() == 500 || postIpSettingResp.getResp().getRespCode() == 910004) {
                // This lookup matches on serial alone, not on site and serial like the earlier
                // one, and its result is handed to getDeviceStatus.
                Device dbDevice = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
                if (switchInterface.getDeviceStatus(dbDevice) == 2) {
                    // With a non-blank new IP, both ip_address and status 1 are written; otherwise
                    // only status is set to 1. A null IP address here throws and ends as
                    // AP_IP_CHANGE_FAILED, after the device has already been told to change.
                    if (!ipSetting.getIpAddress().isEmpty() && !ipSetting.getIpAddress().isBlank()) {
                        db1.table("device").whereEq("serial", serial).set("ip_address", ipSetting.getIpAddress()).set("status", 1).update();
                    } else {
                        db1.table("device").whereEq("serial", serial).set("status", 1).update();
                    }
                    // Returns a fresh Msg, bypassing the resp switch below, so the caller gets an
                    // untouched default reply instead of a 500 or 910004 translation.
                    return new Msg();
                }
            }
            // A 500 or 910004 reply reaches this switch only when getDeviceStatus did not return
            // 2, and then falls to the default branch as AP_IP_CHANGE_FAILED.
            switch (postIpSettingResp.getResp().getRespCode()) {
                case -30:
                    throw new FlowException(ErrorCode.INVALID_IP_ADDRESS);
                case 0:
                    break;
                default:
                    throw new FlowException(ErrorCode.AP_IP_CHANGE_FAILED);
            }
        } catch (FlowException fe) {
            LOG.error("handled flow exception ", fe);
            returnMsg.setResp(fe.getMsg().getResp());
        } catch (SQLException se) {
            LOG.error("handled SQL exception: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception ", e);
            returnMsg.setRespCode(ErrorCode.AP_IP_CHANGE_FAILED);
        }
        return returnMsg;
    }

    /**
     * Posts new management settings like changeApIpSettings, but with fetchApIp's device check
     * (status 1 or 3 accepted), no r_timeout header and no special handling of 500 or 910004
     * replies. Every non-zero reply other than -30 becomes AP_IP_CHANGE_FAILED, and no database
     * row is changed.
     */
    @Override
    public Msg changeApIp(Long siteId, String serial, ApIpSettingDTO ipSetting) {
        Msg returnMsg = new Msg();
        String CHANGE_AP_IP_SETTINGS_URL = "/api/v2/mgmtSettings";
        String dhcpClientEnabledStatus = "1";
        try {
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            Device device = db1.table("device").whereEq("site_id", siteId).andEq("serial", serial).selectItem("*", Device.class);
            // Worked cases match fetchApIp: status 1 or 3 proceeds; any other status gives
            // DEVICE_LOGIN_FAILED when failed_login is non-zero and UNKONOW_ERROR otherwise, as
            // does a missing row.
            if (device == null || (device.getStatus() != 1 && device.getStatus() != 3)) {
                if (device != null && device.getFailedLogin() != 0) {
                    LOG.error("handled failed login device : {} is in failed_login state", serial);
                    throw new FlowException(ErrorCode.DEVICE_LOGIN_FAILED);
                }
                throw new FlowException(ErrorCode.UNKONOW_ERROR);
            }
            // body preparation
            HashMap<String, String> mgmtSettingsMap = new HashMap<>();
            mgmtSettingsMap.put("dhcpClientStatus", ipSetting.getDhcpClientStatus());
            mgmtSettingsMap.put("untaggedVlanID", ipSetting.getUntaggedVlanID());
            mgmtSettingsMap.put("managementVlanID", ipSetting.getManagementVlanID());
            // As in changeApIpSettings, dhcpClientStatus "1" blanks all five static fields; a null
            // status throws and is reported as AP_IP_CHANGE_FAILED.
            mgmtSettingsMap.put("ip", ipSetting.getDhcpClientStatus().equals(dhcpClientEnabledStatus) ? "" : ipSetting.getIpAddress());
            mgmtSettingsMap.put("mask", ipSetting.getDhcpClientStatus().equals(dhcpClientEnabledStatus) ? "" : ipSetting.getSubNetMask());
            mgmtSettingsMap.put("gw", ipSetting.getDhcpClientStatus().equals(dhcpClientEnabledStatus) ? "" : ipSetting.getDefaultGateway());
            mgmtSettingsMap.put("primaryDNS", ipSetting.getDhcpClientStatus().equals(dhcpClientEnabledStatus) ? "" : ipSetting.getPrimaryDNS());
            mgmtSettingsMap.put("secondaryDNS", ipSetting.getDhcpClientStatus().equals(dhcpClientEnabledStatus) ? "" : ipSetting.getSecondaryDNS());
            LOG.info("mgmtSettingsMap{}", ONode.stringify(mgmtSettingsMap));
            //creating the proxy request and call the function
            ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
            proxyRequest.setPath(CHANGE_AP_IP_SETTINGS_URL);
            proxyRequest.setBody(ONode.stringify(Map.of("mgmtSettings", mgmtSettingsMap)));
            Msg postIpSettingResp = switchInterface.call(proxyRequest);
            LOG.info("postIpSettingResp {}", ONode.stringify(postIpSettingResp));
            switch (postIpSettingResp.getResp().getRespCode()) {
                case -30:
                    throw new FlowException(ErrorCode.INVALID_IP_ADDRESS);
                case 0:
                    break;
                default:
                    throw new FlowException(ErrorCode.AP_IP_CHANGE_FAILED);
            }
        } catch (FlowException fe) {
            LOG.error("handled flow exception ", fe);
            returnMsg.setResp(fe.getMsg().getResp());
        } catch (SQLException se) {
            LOG.error("handled SQL exception: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception ", e);
            returnMsg.setRespCode(ErrorCode.AP_IP_CHANGE_FAILED);
        }
        return returnMsg;
    }

    /**
     * Reads the running and alternate firmware versions from a GET of /api/v2/deviceInfo. A
     * non-zero device resp is thrown as FAILED_TO_GET_DATA_FROM_DEVICE, as is a reply missing
     * deviceInfo, sysFWVersion or sysAltFWVersion. Both result keys are always put; on failure
     * they stay empty strings.
     */
    @Override
    public Msg fetchFirmware(Long siteId, String serial) {
        Msg returnMsg = new Msg();
        String DEVICE_INFO_URL = "/api/v2/deviceInfo";
        String currentFirmware = "";
        String backupFirmware = "";
        try {
            // check site exist or not
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            Device device = getApDeviceFromDb(siteId, serial);
            // server call
            ProxyRequest proxyRequest = new ProxyRequest("GET", device.getSerial());
            proxyRequest.setPath(DEVICE_INFO_URL);
            // from server reply extract data
            Msg apConnectionMsg = switchInterface.call(proxyRequest);
            LOG.info("device info resp for firmware version {}", ONode.stringify(apConnectionMsg));
            if (apConnectionMsg.getResp().getRespCode() != 0) {
                throw new FlowException(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
            }
            checkEssentialKeyMissing(apConnectionMsg, Set.of("deviceInfo"), ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
            HashMap<String, Object> deviceInfoMap = ONode.deserialize(ONode.stringify(apConnectionMsg.get("deviceInfo")), HashMap.class);
            checkEssentialKeyMissing(deviceInfoMap, Set.of("sysFWVersion", "sysAltFWVersion"), ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
            //store firmware info
            currentFirmware = deviceInfoMap.get("sysFWVersion").toString().replaceAll("V", "");
            backupFirmware = deviceInfoMap.get("sysAltFWVersion").toString().replaceAll("V", "");
        } catch (FlowException fe) {
            LOG.error("handled flow exception ", fe);
            returnMsg.setResp(fe.getMsg().getResp());
        } catch (SQLException se) {
            LOG.error("handled SQL exception: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        returnMsg.put("currentFirmware", currentFirmware);
        returnMsg.put("backupFirmware", backupFirmware);
        return returnMsg;
    }

    /**
     * Starts a firmware upgrade of one device in two steps through upgradeController:
     * manualFirmware registers the uploaded image, then singleUpgrade launches the upgrade for the
     * serial. Progress is not awaited here; fetchApFirmwareUpgradeStatus polls for the result. Any
     * non-zero resp from either step is rethrown with the same code and copied to the reply.
     */
    @Override
    public Msg upgradeFirmware(Long siteId, String serial, UploadedFile tarFile) {
        Msg returnMsg = new Msg();
        String avuiVersion = "1";
        String firmwareVersion = "";
        String firmwareName = "";
        int imageType = 2;
        int rebootType = 1;
        try {
            // check site exist or not
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            // getting ap device details from db
            Device device = getApDeviceFromDb(siteId, serial);
            // Old upgrade_task_detail rows for the serial are removed before anything else, so the
            // status poll cannot read a finished result from an earlier run. The delete happens
            // even when the file checks below then reject the upload; a database error here lands
            // in the general catch as UNKONOW_ERROR because there is no SQLException catch.
            long deletedCount = db1.table("upgrade_task_detail").whereEq("serial", serial).delete();
            LOG.info("deletedCount : {}", deletedCount);
            // The suffix test is case-sensitive: "fw.tar" and "fw.bin" pass, "fw.TAR" is rejected
            // as UNSUPORT_FILE_FOMAT. The type is checked before emptiness, so an empty file with
            // a wrong suffix reports the format error.
            if (!tarFile.getName().endsWith(".tar") && !tarFile.getName().endsWith(".bin")) {
                throw new FlowException(ErrorCode.UNSUPORT_FILE_FOMAT);
            }
            if (tarFile.isEmpty()) {
                throw new FlowException(ErrorCode.FILE_NOT_EXISTS);
            }
            //derive the firmwareName and firmwareVersion from the file name
            try {
                // Example: "ABC100_V2.1.0-b3.tar" splits on underscore into "ABC100" and
                // "V2.1.0-b3.tar"; the name is "ABC100" and the version is "V2.1.0" with every V
                // removed, giving "2.1.0". A name with no underscore keeps the whole file name as
                // firmwareName, then indexing the second part throws. The inner catch logs that
                // and continues with an empty version, so the upgrade is still attempted.
                String[] fwFileNameSplitByUnderscore = tarFile.getName().split("_");
                // name is the part before the first underscore, version the part after it up to the first dash
                firmwareName = fwFileNameSplitByUnderscore[0];
                firmwareVersion = fwFileNameSplitByUnderscore[1].split("-")[0].replace("V", "");
                LOG.info("Processed firmwareName: {} and firmwareVersion: {} from fileName: {}", firmwareName, firmwareVersion, tarFile.getName());
            } catch (Exception e) {
                LOG.error("handled general exception: processing failed for firmwareName and firmwareVersion", e);
            }
            // The device's switch model is passed with the image, along with the fixed avuiVersion
            // "1" and the name and version derived above.
            Msg manualFirmwareMsg = upgradeController.manualFirmware(tarFile, firmwareName, avuiVersion, firmwareVersion, device.getSwitchModel());
            LOG.info("manualFirmwareMsg : {}", ONode.stringify(manualFirmwareMsg));
            if (manualFirmwareMsg.getResp().getRespCode() != 0) {
                throw new FlowException(manualFirmwareMsg.getResp().getRespCode());
            }

            // Uses the fixed values imageType 2 and rebootType 1; the upgrade is keyed by serial
            // only, not by site.
            Msg singleUpgradeMsg = upgradeController.singleUpgrade(serial, imageType, rebootType);
            LOG.info("singleUpgradeMsg : {}", ONode.stringify(singleUpgradeMsg));
            if (singleUpgradeMsg.getResp().getRespCode() != 0) {
                throw new FlowException(singleUpgradeMsg.getResp().getRespCode());
            }
        } catch (FlowException fe) {
            LOG.error("handled flow exception", fe);
            returnMsg.setResp(fe.getMsg().getResp());
        } catch (Exception e) {
            LOG.error("handled general exception", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }

    /**
     * Polls for the outcome of an upgrade started by upgradeFirmware. The reply starts as
     * DEVICE_IS_UPGRADING and keeps that code if no decisive state is seen within the window. The
     * loop waits 5 seconds before each read and tests the 40-second limit before each wait, so
     * reads happen at about 5, 10, up to 40 seconds: eight reads, and the call blocks the calling
     * thread for that whole span. Each read loads the task row by serial and the device row by
     * site and serial.
     */
    @Override
    public Msg fetchApFirmwareUpgradeStatus(Long siteId, String serial) {
        Msg returnMsg = new Msg();
        returnMsg.setRespCode(ErrorCode.DEVICE_IS_UPGRADING);
        final String SUCCESSFUL_FIRMWARE_UPGRADE_RES_VALUE = "update finish";
        final String INVALID_FILE_FORMAT_FIRMWARE_RES_VALUE = "3";
        final String INVALID_FIRMWARE_RES_VALUE = "4";
        final String TIMEOUT_FIRMWARE_UPGRADE_RES_VALUE = "timeout";
        final String FIRMWARE_DOWNGRADE_RES_VALUE = "9";
        long timeoutInSec = 40;
        long delayInSec = 5;
        long startTimer = System.currentTimeMillis();
        try {
            // check site exist or not
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            while (System.currentTimeMillis() - startTimer < timeoutInSec * 1000) {
                // delay
                Thread.sleep(delayInSec * 1000);
                UpgradeTaskDetail upgradeTaskDetail = db1.table("upgrade_task_detail").whereEq("serial", serial).selectItem("*", UpgradeTaskDetail.class);
                Device device = db1.table("device").whereEq("site_id", siteId).andEq("serial", serial).selectItem("*", Device.class);
                // A missing task row, such as after cancelUpgradeTask deleted it, ends the poll at
                // once with DEVICE_NOT_IN_UPGRADE_MODE.
                if (upgradeTaskDetail == null || StringUtil.isNullOrEmpty(upgradeTaskDetail.getSerial())) {
                    throw new FlowException(ErrorCode.DEVICE_NOT_IN_UPGRADE_MODE);
                }
                // A null res becomes "" because a switch on a null String throws a
                // NullPointerException; the empty case below then handles it.
                String res = Objects.requireNonNullElse(upgradeTaskDetail.getRes(), "");
                LOG.info("upgradeTaskDetail db data for serial : {}, status : {}, res : {}", upgradeTaskDetail.getSerial(), upgradeTaskDetail.getStatus(), res);
                // Outcome table for res: "update finish" succeeds only with device status 1 and
                // task status above 7, otherwise polling goes on; "4" gives
                // NOT_ALLOWED_IMAGE_FORMAT; "3" gives UNSUPORT_FILE_FOMAT; "9" gives
                // FIRMWARM_TO_OLD; "timeout" gives IO_EXCEPTION; an empty res with task status 9
                // gives FIRMWARE_UPGRADE_FAILED. Any other res value keeps polling.
                switch (res) {
                    case SUCCESSFUL_FIRMWARE_UPGRADE_RES_VALUE:
                        // Example: res "update finish" with task status 8 and device status 1
                        // returns SUCCESS; the same task row with device status 0 waits for the
                        // next read. The device row is dereferenced only in this case, so a
                        // missing device row surfaces here as a general exception, UNKONOW_ERROR.
                        if (device.getStatus() == 1 && upgradeTaskDetail.getStatus() > 7) {
                            returnMsg.setRespCode(ErrorCode.SUCCESS);
                            return returnMsg;
                        }
                        break;
                    case INVALID_FIRMWARE_RES_VALUE:
                        returnMsg.setRespCode(ErrorCode.NOT_ALLOWED_IMAGE_FORMAT);
                        return returnMsg;
                    case INVALID_FILE_FORMAT_FIRMWARE_RES_VALUE:
                        returnMsg.setRespCode(ErrorCode.UNSUPORT_FILE_FOMAT);
                        return returnMsg;
                    case FIRMWARE_DOWNGRADE_RES_VALUE:
                        returnMsg.setRespCode(ErrorCode.FIRMWARM_TO_OLD);
                        return returnMsg;
                    case TIMEOUT_FIRMWARE_UPGRADE_RES_VALUE:
                        returnMsg.setRespCode(ErrorCode.IO_EXCEPTION);
                        return returnMsg;
                    case "":
                        if (upgradeTaskDetail.getStatus() == 9) {
                            returnMsg.setRespCode(ErrorCode.FIRMWARE_UPGRADE_FAILED);
                            return returnMsg;
                        }
                        break;
                }
            }
        } catch (SQLException se) {
            LOG.error("handled database exception", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException fe) {
            LOG.error("handled flow exception", fe);
            returnMsg.setResp(fe.getMsg().getResp());
        } catch (InterruptedException e) {
            // The interrupt flag is set again so code further up the thread can still see that an
            // interrupt happened during the sleep.
            Thread.currentThread().interrupt();
            LOG.error("handled InterruptedException", e);
            returnMsg.setRespCode(ErrorCode.IO_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }

    /**
     * Asks switchUpgradeService.ap_downgrade to switch the device back, passing the task_id from
     * the serial's upgrade_task_detail row and the device IP from the database. Only the task_id
     * column is selected. Without a task row the lookup yields null, and the dereference ends in
     * UNKONOW_ERROR. A non-zero downgrade resp becomes FIRMWARE_DOWNGRADE_FAILED.
     */
    @Override
    public Msg downgradeFirmware(Long siteId, String serial) {
        Msg returnMsg = new Msg();
        try {
            // check site exist or not
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            Device device = getApDeviceFromDb(siteId, serial);
            UpgradeTaskDetail upgradeTaskDetail = db1.table("upgrade_task_detail").whereEq("serial", serial).selectItem("task_id", UpgradeTaskDetail.class);
            Msg downgradeApMsg = switchUpgradeService.ap_downgrade(upgradeTaskDetail.getTaskId(), device.getIpAddress());
            LOG.info("downgradeApMsg {}", downgradeApMsg);
            if (downgradeApMsg.getResp().getRespCode() != 0) {
                returnMsg.setRespCode(ErrorCode.FIRMWARE_DOWNGRADE_FAILED);
            }
        } catch (FlowException fe) {
            LOG.error("handled param exception: ", fe);
            returnMsg.setResp(fe.getMsg().getResp());
        } catch (Exception e) {
            LOG.error("handled general exception: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }

    /**
     * Deletes every upgrade_task_detail row for the serial after confirming only that the site
     * exists; the device itself is not checked against the site. deletedCount is always returned,
     * 0 when nothing matched or when the delete failed, so a caller can tell an empty cancel from
     * a real one.
     */
    @Override
    public Msg cancelUpgradeTask(Long siteId, String serial) {
        Msg returnMsg = new Msg();
        long deletedCount = 0;
        try {
            // check site exist or not
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            deletedCount = db1.table("upgrade_task_detail").whereEq("serial", serial).delete();
            LOG.info("deletedCount : {}", deletedCount);
        } catch (FlowException fe) {
            LOG.error("handled param exception: ", fe);
            returnMsg.setResp(fe.getMsg().getResp());
        } catch (Exception e) {
            LOG.error("handled general exception: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        returnMsg.put("deletedCount", deletedCount);
        return returnMsg;
    }

    /**
     * Sends {"factoryReset": 1} as a POST to /api/v2/factoryDefault on a device that passes
     * getApDeviceFromDb. Any non-zero device resp becomes AP_FACTORY_RESET_FAILED; on success
     * returnMsg is left untouched.
     */
    @Override
    public Msg setFactoryDefault(Long siteId, String serial) {
        Msg returnMsg = new Msg();
        String SET_FACTORY_DEFAULT_URL = "/api/v2/factoryDefault";
        int apFactoryResetParam = 1;
        try {
            // check site exist or not
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            Device device = getApDeviceFromDb(siteId, serial);
            Map<String, Integer> getFactoryDefaultRequestBody = Map.of("factoryReset", apFactoryResetParam);

//            server call
            ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
            proxyRequest.setPath("/api/v2/factoryDefault");
            proxyRequest.setBody(ONode.stringify(getFactoryDefaultRequestBody));
            Msg setFactoryDefaultResp = switchInterface.call(proxyRequest);
            LOG.info("setFactoryDefaultResp {}", ONode.stringify(setFactoryDefaultResp));
            if (setFactoryDefaultResp.getResp().getRespCode() != 0) {
                returnMsg.setRespCode(ErrorCode.AP_FACTORY_RESET_FAILED);
            }
        } catch (NumberFormatException nfe) {
            LOG.error("handled number format exception ", nfe);
            returnMsg.setRespCode(ErrorCode.DATA_PARSE_ERROR);
        } catch (FlowException fe) {
            LOG.error("handled flow exception ", fe);
            returnMsg.setResp(fe.getMsg().getResp());
        } catch (SQLException se) {
            LOG.error("handled SQL exception: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }

    /**
     * Posts a JSON body straight to the device over HTTPS on port 4443 and saves the answer to a
     * file under filePathToSave. The device session cookie and token from the row authenticate the
     * request. A Content-Disposition header marks a real file and supplies its name. Without it
     * the body is treated as a JSON status reply, parsed into the resp, and written to error.txt.
     * Used by downloadDeviceConfig in binary mode and by downloadDiagnostics in either mode. The
     * reply always carries filePath, fileName and returnDataIfUtf.
     */
    @Override
    public Msg downloadApFile(Device device, String URL_PATH, Map<String, ?> requestHeaders, Map<?, ?> requestBody, String filePathToSave, boolean ifUtf8) {
        Msg returnMsg = new Msg();
        // 10240 bytes per read; the connect timeout is 10 seconds and the read timeout 300
        // seconds, so a slow device can hold the caller for up to five minutes per read.
        int BUFFER_SIZE = 10240; // 10 kb
        StringBuilder returnDataIfUtf = new StringBuilder();
        HttpURLConnection httpConnection = null;
        int CONNECTION_TIMEOUT_MS = 10000;
        int READ_TIMEOUT_MS = 300000;
        String filePath = "";
        boolean fileContentMissing = true;
        String fileName = "error.txt";
        try {
            URL url = new URL("https://" + device.getIpAddress() + ":4443" + URL_PATH);
            URLConnection urlConnection = url.openConnection();
            httpConnection = (HttpURLConnection) urlConnection;
            httpConnection.setRequestMethod("POST");
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);
            httpConnection.setUseCaches(false);
            httpConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            httpConnection.setRequestProperty("Cookie", "lhttpdsid=" + device.getSessionID());
            httpConnection.setRequestProperty("Security", device.getToken());
            // Caller headers are applied after the defaults, and setRequestProperty replaces an
            // existing value, so a caller key named Security or Cookie overrides the device
            // values. Every header value must be non-null because toString is called on it.
            for (String key : requestHeaders.keySet()) {
                httpConnection.setRequestProperty(key, requestHeaders.get(key).toString());
            }
//                #1ms = 1000us = 1000000ns
            httpConnection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
            httpConnection.setReadTimeout(READ_TIMEOUT_MS);
            String body = ONode.stringify(requestBody);
            // getOutputStream already opens the connection, so the body is sent before the later
            // connect call, which then has no further effect.
            OutputStreamWriter writer = new OutputStreamWriter(httpConnection.getOutputStream(), StandardCharsets.UTF_8);
            writer.write(body);
            writer.flush();
            httpConnection.connect();
            // getResponseCode completes the exchange. For an error status, getInputStream throws
            // an IOException, which the outer catch turns into IO_EXCEPTION before any file is
            // created.
            LOG.info("Upload Response Code: {}, for API: {}", httpConnection.getResponseCode(), httpConnection.getURL().toString());
            InputStream inputStream = httpConnection.getInputStream();
            if (httpConnection.getHeaderField("Content-Disposition") != null) {
                // Example: a header value of attachment; filename="ABC-config.tar" splits on
                // "filename=" into a tail of "ABC-config.tar" with quotes, and the quotes are
                // removed to give ABC-config.tar. A header without "filename=" makes index 1 throw
                // ArrayIndexOutOfBoundsException, which is not an IOException and so is not caught
                // here.
                fileName = httpConnection.getHeaderField("Content-Disposition").split("filename=")[1].replace("\"", "");
                LOG.info("Content-Disposition {}", ONode.stringify(httpConnection.getHeaderField("Content-Disposition")));
                // only plain file names inside the save directory may be written
                if (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
                    throw new IOException("file name outside the save directory: " + fileName);
                }
                fileContentMissing = false;
            }
            byte[] bufferData = new byte[BUFFER_SIZE];
            // With no Content-Disposition header the name stays error.txt, so a JSON error reply
            // lands in filePathToSave/error.txt.
            filePath = filePathToSave + File.separator + fileName;
            // Both streams close when the block ends. The output file is created, or truncated, as
            // soon as this block starts, even in text mode where the bytes are buffered first.
            try (inputStream; OutputStream outputStream = new FileOutputStream(filePath)) {
            int bytesRead;
            while ((bytesRead = inputStream.read(bufferData)) != -1) {
                // Text mode (ifUtf8, or no file header) decodes each chunk as UTF-8 into the
                // buffer; binary mode copies the bytes to disk unchanged. Decoding chunk by chunk
                // can split a multi-byte character across two 10240-byte reads.
                if (ifUtf8 || fileContentMissing) {
                    returnDataIfUtf.append(new String(bufferData, 0, bytesRead, StandardCharsets.UTF_8));
                } else {
                    outputStream.write(bufferData, 0, bytesRead);
                }
            }
            // With no file header, the text body is treated as the device's JSON answer: a
            // "response" object becomes this reply's resp and all other keys are copied in. An
            // empty body is reported as FAILED_TO_GET_DATA_FROM_DEVICE.
            if (fileContentMissing) {
                LOG.error("FileContentMissing: {}, returnDataIfUtf: {}", ONode.stringify(httpConnection.getHeaderFields()), ONode.stringify(returnDataIfUtf));
                if (returnDataIfUtf.toString().isEmpty()) {
                    returnMsg.setRespCode(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
                    // On an empty body the request JSON is appended, so it becomes what is written
                    // to error.txt and what the caller gets in returnDataIfUtf.
                    returnDataIfUtf.append(ONode.stringify(requestBody));
                } else {
                    HashMap<Object, Object> json = ONode.deserialize(returnDataIfUtf.toString(), HashMap.class);
                    json.forEach((key, value) -> {
                        if ("response".equals(key)) {
                            returnMsg.setResp(ONode.deserialize(ONode.stringify(value), Resp.class));
                        } else {
                            returnMsg.put(key, value);
                        }
                    });
                }
            }
            if (ifUtf8 || fileContentMissing) {
                // In text mode the whole buffered content is written at once here, so the saved
                // file and returnDataIfUtf hold the same text.
                outputStream.write(returnDataIfUtf.toString().getBytes(StandardCharsets.UTF_8));
            }
            LOG.info("File downloaded and saved {}", filePathToSave + File.separator + fileName);
            }

        } catch (IOException ioException) {
            LOG.error("handled IO exception also handles child class Socket timeout ", ioException);
            returnMsg.setRespCode(ErrorCode.IO_EXCEPTION);
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        // These keys are set on every path; filePath is empty when the call failed before the save
        // path was built, while fileName keeps error.txt or the name already parsed.
        returnMsg.put("filePath",filePath);
        returnMsg.put("fileName",fileName);
        // The StringBuilder itself is stored, so callers read its content with toString, as
        // downloadDiagnostics does.
        returnMsg.put("returnDataIfUtf",returnDataIfUtf);
        LOG.info("returnMsg {}", returnMsg);
        return returnMsg;

    }

    /**
     * Uploads one file to the device over HTTPS on port 4443 as a multipart/form-data POST with a
     * single part named "file". Entries of formData are written as headers of that part, for
     * example a Content-Type line, and requestHeaders become HTTP headers after the session cookie
     * and token. The device's JSON answer is parsed as in downloadApFile: "response" becomes the
     * resp, other keys are copied, and an empty answer gives FAILED_TO_GET_DATA_FROM_DEVICE.
     */
    @Override
    public Msg uploadApFile(Device device, String URL_PATH, Map<String, ?> requestHeaders, Map<String, ?> formData, UploadedFile uploadFile) {
        Msg returnMsg = new Msg();
        HttpURLConnection httpURLConnection = null;
        StringBuilder responseAfterFileUpload = new StringBuilder();
        // The boundary is the current time in milliseconds as hex; a clock reading of 1000000 ms
        // would give f4240. Two uploads started in the same millisecond get the same boundary.
        String BOUNDARY = Long.toHexString(System.currentTimeMillis()); // Just generate some unique random value.
        LOG.info("form-data boundary: {}",BOUNDARY);
        int CONNECTION_TIMEOUT_MS = 10000;
        int READ_TIMEOUT_MS = 300000;
        try {
            URL url = new URL("https://" + device.getIpAddress() + ":4443" + URL_PATH);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("POST");
            //            #1ms = 1000us = 1000000ns
            httpURLConnection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
            httpURLConnection.setReadTimeout(READ_TIMEOUT_MS);
            httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            httpURLConnection.setRequestProperty("security", device.getToken());
            httpURLConnection.setRequestProperty("Cookie", "lhttpdsid=" + device.getSessionID());
            for (String key : requestHeaders.keySet()) {
                httpURLConnection.setRequestProperty(key, requestHeaders.get(key).toString());
            }
            httpURLConnection.setDoOutput(true);

            OutputStream outputStream = httpURLConnection.getOutputStream();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), true);
            // The body is framed as: --boundary CRLF, the Content-Disposition line, one line per
            // formData entry, a blank line, the raw file bytes, CRLF, then --boundary-- CRLF.
            writer.append("--").append(BOUNDARY).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(uploadFile.getName()).append("\"").append("\r\n");
            for (String key : formData.keySet()) {
                writer.append(key).append(": ").append(formData.get(key).toString()).append("\r\n");
            }
            writer.append("\r\n");
            // The writer buffers, so it is flushed before transferTo writes file bytes straight to
            // the underlying stream; without the flush the part headers would arrive after the
            // file content.
            writer.flush();
            LOG.info("Upload started at {}", LocalDateTime.now());
            uploadFile.transferTo(outputStream);
            outputStream.flush();
            LOG.info("Upload finished at {}", LocalDateTime.now());
            writer.append("\r\n").flush();
            writer.append("--").append(BOUNDARY).append("--").append("\r\n");
            // Closing the writer completes the request body; the response can only be read after
            // that.
            writer.close();
            outputStream.close();
            // Lines are joined without separators, which is enough for a JSON reply but drops line
            // breaks from any other text.
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            String inputLine;
            while ((inputLine = bufferReader.readLine()) != null) {
                responseAfterFileUpload.append(inputLine);
            }
            if (responseAfterFileUpload.toString().isEmpty()) {
                returnMsg.setRespCode(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
            } else {
                HashMap<Object, Object> json = ONode.deserialize(responseAfterFileUpload.toString(), HashMap.class);
                json.forEach((key, value) -> {
                    if ("response".equals(key)) {
                        returnMsg.setResp(ONode.deserialize(ONode.stringify(value), Resp.class));
                    } else {
                        returnMsg.put(key, value);
                    }
                });
            }
            LOG.info("Upload API : {}, Response Code: {},  resp: {}", httpURLConnection.getURL().toString(), httpURLConnection.getResponseCode(), returnMsg);
            bufferReader.close();
        } catch (IOException ioException) {
            LOG.error("handled IO exception also handles child class Socket timeout ", ioException);
            returnMsg.setRespCode(ErrorCode.IO_EXCEPTION);
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return returnMsg;
    }

    /**
     * Restores a router configuration from a file at a local path, using the same multipart
     * framing as uploadApFile but with the fixed endpoint /api/v2/restoreConfig, an
     * application/x-gzip part header and the password sent unchanged as an HTTP header. The file
     * is streamed in 1024-byte chunks. A missing file raises FileNotFoundException, an
     * IOException, so the reply is IO_EXCEPTION. The answer is parsed the same way as in
     * uploadApFile.
     */
    @Override
    public Msg uploadRouterConfig(Device device, String password,String path) {
        final String URL_PATH = "/api/v2/restoreConfig";
        Msg returnMsg = new Msg();
        HttpURLConnection httpURLConnection = null;
        StringBuilder responseAfterFileUpload = new StringBuilder();
        String BOUNDARY = Long.toHexString(System.currentTimeMillis()); // Just generate some unique random value.
        LOG.info("form-data boundary: {}",BOUNDARY);
        int CONNECTION_TIMEOUT_MS = 10000;
        int READ_TIMEOUT_MS = 300000;
        try {
            URL url = new URL("https://" + device.getIpAddress() + ":4443" + URL_PATH);
            httpURLConnection = (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("POST");
            //            #1ms = 1000us = 1000000ns
            httpURLConnection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
            httpURLConnection.setReadTimeout(READ_TIMEOUT_MS);
            httpURLConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            httpURLConnection.setRequestProperty("security", device.getToken());
            httpURLConnection.setRequestProperty("Cookie", "lhttpdsid=" + device.getSessionID());
            httpURLConnection.setRequestProperty("password",password);
            httpURLConnection.setDoOutput(true);
            File file = new File(path);

            OutputStream outputStream = httpURLConnection.getOutputStream();
            PrintWriter writer = new PrintWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8), true);
            writer.append("--").append(BOUNDARY).append("\r\n");
            writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"").append(file.getName()).append("\"").append("\r\n");
            writer.append("Content-Type").append(": ").append("application/x-gzip").append("\r\n");
            writer.append("\r\n");
            writer.flush();
            LOG.info("Upload started at {}", LocalDateTime.now());
            byte[] buffer = new byte[1024];
            try (FileInputStream inputStream = new FileInputStream(file)) {
                int len;
                while ((len = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, len);
                }
            }

            outputStream.flush();
            LOG.info("Upload finished at {}", LocalDateTime.now());
            writer.append("\r\n").flush();
            writer.append("--").append(BOUNDARY).append("--").append("\r\n");
            writer.close();
            outputStream.close();
            BufferedReader bufferReader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            String inputLine;
            while ((inputLine = bufferReader.readLine()) != null) {
                responseAfterFileUpload.append(inputLine);
            }
            if (responseAfterFileUpload.toString().isEmpty()) {
                returnMsg.setRespCode(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
            } else {
                HashMap<Object, Object> json = ONode.deserialize(responseAfterFileUpload.toString(), HashMap.class);
                json.forEach((key, value) -> {
                    if ("response".equals(key)) {
                        returnMsg.setResp(ONode.deserialize(ONode.stringify(value), Resp.class));
                    } else {
                        returnMsg.put(key, value);
                    }
                });
            }
            LOG.info("Upload API : {}, Response Code: {},  resp: {}", httpURLConnection.getURL().toString(), httpURLConnection.getResponseCode(), returnMsg);
            bufferReader.close();
        } catch (IOException ioException) {
            LOG.error("handled IO exception also handles child class Socket timeout ", ioException);
            returnMsg.setRespCode(ErrorCode.IO_EXCEPTION);
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
        return returnMsg;
    }

    /**
     * Fetches a configuration backup from the device into ./site through downloadApFile in binary
     * mode. Before downloading, earlier backup and log archives in that directory are deleted:
     * names starting with WBE and ending -config.tar or -logs.tar.gz, and names starting with
     * Router and ending -config.tar.gz. Other files are kept. On success the saved name and path
     * come from downloadApFile; otherwise its resp is passed through.
     */
    @Override
    public Msg downloadDeviceConfig(Long siteId, String serial, String password) {
        Msg returnMsg = new Msg();
        String DOWNLOAD_CONFIG_URL = "/api/v2/backupConfig";

        String pathToSave = "." + File.separator + "site";
        String fileName = "";
        String filePath = "";
        try {
            // check site exist or not
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            Device device = getApDeviceFromDb(siteId, serial);

            // The directory is created first because downloadApFile opens its output file inside
            // it and does not create folders.
            FileUtils.createNewDirectory(pathToSave);
//            deleting existing config and logs if available
            if (FileUtils.isExists(pathToSave)) {
                File siteDirectory = new File(pathToSave);
                if (siteDirectory.isDirectory()) {
                    // listFiles returns null on an I/O error; requireNonNull turns that into an
                    // exception reported as UNKONOW_ERROR. The filter keeps plain files only, so
                    // subdirectories are never deleted.
                    for (File file : Objects.requireNonNull(siteDirectory.listFiles(File::isFile))) {
                        if (file.getName().startsWith("WBE") && (file.getName().endsWith("-config.tar") || file.getName().endsWith("-logs.tar.gz"))) {
                            try {
                                if (file.delete()) {
                                    LOG.info("File deleted: {}", file.getName());
                                } else {
                                    LOG.info("Failed to delete file: {}", file.getName());
                                }
                            } catch (SecurityException se) {
                                LOG.error("cannot delete file due to security reason ", se);
                            }
                        } else if (file.getName().startsWith("Router") && file.getName().endsWith("-config.tar.gz")) {
                            try {
                                if (file.delete()) {
                                    LOG.info("File deleted: {}", file.getName());
                                } else {
                                    LOG.info("Failed to delete file: {}", file.getName());
                                }
                            } catch (SecurityException se) {
                                LOG.error("cannot delete file due to security reason ", se);
                            }
                        }
                    }
                }
            }
            // The password goes into the body differently per device type. AP devices get it
            // encrypted with AesEncodeDecode.encryptPasswordWithPBKDF2 and a fixed key argument;
            // routers get it unchanged; any other device type sends an empty JSON object.
            String apAesEncryptedPassword = "";
            Map<String, Object> configBackupRequestBody = new HashMap<>();
            if (device.getDeviceType().equals("AP")) {
                apAesEncryptedPassword = AesEncodeDecode.encryptPasswordWithPBKDF2(password, "<config-password-key>");
                configBackupRequestBody = Map.of("password", apAesEncryptedPassword);
            } else if (device.getDeviceType().equals("Router")) {
                configBackupRequestBody = Map.of("password", password);
            }
            Msg downloadDeviceConfigMsg = downloadApFile(device, DOWNLOAD_CONFIG_URL, new HashMap<>(), configBackupRequestBody, pathToSave, false);
            LOG.info("downloadDeviceConfigMsg {}", downloadDeviceConfigMsg);
            // On a zero resp the name and path come from downloadApFile. On any other resp both
            // stay empty and the download's resp, such as IO_EXCEPTION, is returned as is.
            if (downloadDeviceConfigMsg.getResp().getRespCode() == 0) {
                fileName = downloadDeviceConfigMsg.get("fileName").toString();
                filePath = downloadDeviceConfigMsg.get("filePath").toString();
            } else {
                returnMsg.setResp(downloadDeviceConfigMsg.getResp());
            }
        } catch (FlowException fe) {
            LOG.error("handled flow exception ", fe);
            returnMsg.setResp(fe.getMsg().getResp());
        } catch (SQLException se) {
            LOG.error("handled SQL exception: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        returnMsg.put("fileName", fileName);
        returnMsg.put("filePath",filePath);
        return returnMsg;
    }

    /**
     * Uploads a configuration archive to /api/v2/restoreConfig through uploadApFile. AP devices
     * need an upload with extension "tar", the password encrypted as in downloadDeviceConfig and
     * an application/octet-stream part type. Routers need extension "gz", the plain password and
     * application/x-gzip. Device replies map as -1 to FAILED_TO_DECRYPT, 0 to success, 6 to
     * PASS_ERROR, and anything else to SINGLE_CONFIG_RESTORE_FAILED.
     */
    @Override
    public Msg restoreDeviceConfig(Long siteId, String serial, String password, UploadedFile configTar) {
        Msg returnMsg = new Msg();
        String RESTORE_CONFIG_URL = "/api/v2/restoreConfig";
        try {
            // The device check runs before the site check, so an unknown site first fails the
            // device lookup and is reported as DEVICE_NOT_EXISTS rather than SITE_NOT_EXISTS.
            Device dbCall = getApDeviceFromDb(siteId, serial);
            // check site exist or not
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            Device device = getApDeviceFromDb(siteId, serial);
            Map<String, ?> requestHeader = new HashMap<>();
            Map<String, ?> formData = new HashMap<>();
            // An empty upload is rejected before the type check, so it reports FILE_NOT_EXISTS
            // whatever its extension. A device type other than AP or Router keeps the empty header
            // and form maps and uploads with no password.
            if (configTar.isEmpty()) {
                throw new FlowException(ErrorCode.FILE_NOT_EXISTS);
            }
            if (dbCall.getDeviceType().equals("AP")) {
                if (!configTar.getExtension().equals("tar")) {
                    throw new FlowException(ErrorCode.UNSUPORT_FILE_FOMAT);
                }
                String apAesEncryptedPassword = AesEncodeDecode.encryptPasswordWithPBKDF2(password, "<config-password-key>");
                requestHeader = Map.of("password", apAesEncryptedPassword);
                formData = Map.of("Content-Type", "application/octet-stream");
            } else if (dbCall.getDeviceType().equals("Router")) {
                if (!configTar.getExtension().equals("gz")) {
                    throw new FlowException(ErrorCode.UNSUPORT_FILE_FOMAT);
                }
                requestHeader = Map.of("password", password);
                formData = Map.of("Content-Type", "application/x-gzip");
            }
            Msg fileUploadMsg = uploadApFile(device, RESTORE_CONFIG_URL, requestHeader, formData, configTar);
            // An IO failure inside uploadApFile sets IO_EXCEPTION as its resp, which has no case
            // here and therefore becomes SINGLE_CONFIG_RESTORE_FAILED.
            switch (fileUploadMsg.getResp().getRespCode()) {
                case -1:
                    throw new FlowException(ErrorCode.FAILED_TO_DECRYPT);
                case 0:
                    LOG.info("Config upload file passed");
                    break;
                case 6:
                    throw new FlowException(ErrorCode.PASS_ERROR);
                default:
                    throw new FlowException(ErrorCode.SINGLE_CONFIG_RESTORE_FAILED);
            }
        } catch (FlowException fe) {
            LOG.error("handled flow exception ", fe);
            returnMsg.setResp(fe.getMsg().getResp());
        } catch (SQLException se) {
            LOG.error("handled SQL exception: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }

    /**
     * Downloads the device log into ./site through downloadApFile, in text mode for AP devices and
     * binary mode for routers, and then renames the saved file. For AP devices the text is also
     * returned under "diagnostics". diagnostics and fileName are always put, empty on failure.
     */
    @Override
    public Msg downloadDiagnostics(Long siteId, String serial) {
        Msg returnMsg = new Msg();
        String diagnostics = "";
        String DOWNLOAD_DEV_LOG_URL = "/api/v2/downloadLog";
        String pathToSave = "." + File.separator + "site";
        String fileName = "";
        try {
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            Device device = getApDeviceFromDb(siteId, serial);

            FileUtils.createNewDirectory(pathToSave);
            Msg downloadDevLogMsg = new Msg();
            if (device.getDeviceType().equals("AP")) {
                downloadDevLogMsg = downloadApFile(device, DOWNLOAD_DEV_LOG_URL, new HashMap<>(), new HashMap<>(), pathToSave, true);
            } else if (device.getDeviceType().equals("Router")) {
                downloadDevLogMsg = downloadApFile(device, DOWNLOAD_DEV_LOG_URL, new HashMap<>(), new HashMap<>(), pathToSave, false);
            }
            if (downloadDevLogMsg.getResp().getRespCode() == 0) {
                diagnostics = downloadDevLogMsg.get("returnDataIfUtf").toString();
                fileName = downloadDevLogMsg.get("fileName").toString();
                // A saved name ending _Logs gets .txt appended on disk and in the reply. If the
                // rename fails, the reply keeps the name without the suffix, which still matches
                // the file on disk.
                if (fileName.endsWith("_Logs")) {
                    String oldFilePath = pathToSave + File.separator + fileName;
                    File oldFile = new File(oldFilePath);
                    if (oldFile.exists() && oldFile.renameTo(new File(oldFilePath + ".txt"))) {
                        fileName = fileName + ".txt";
                        LOG.info("File extension added txt {}", fileName);
                    } else {
                        LOG.error("Failed to change file extension to .txt");
                    }
                } else if (fileName.endsWith("log.tar.gz")) {
                    String oldFilePath = pathToSave + File.separator + fileName;
                    File oldFile = new File(oldFilePath);

                    LocalDate currentDate = LocalDate.now();  // to get current date
                    int year = currentDate.getYear();
                    int month = currentDate.getMonthValue();
                    int day = currentDate.getDayOfMonth();

                    fileName = "ProRouter-" + device.getSwitchModel()  + "-" + year + month + day + "-"+ fileName;

                    if (oldFile.exists() && oldFile.renameTo(new File("site" + File.separator + fileName))) {
                        LOG.info("File rename successfully {}", fileName);
                    } else {
                        LOG.error("Failed to change file name");
                    }
                }
            } else {
                returnMsg.setResp(downloadDevLogMsg.getResp());
            }
        } catch (NumberFormatException nfe) {
            LOG.error("handled number format exception ", nfe);
            returnMsg.setRespCode(ErrorCode.DATA_PARSE_ERROR);
        } catch (FlowException fe) {
            LOG.error("handled flow exception ", fe);
            returnMsg.setResp(fe.getMsg().getResp());
        } catch (SQLException se) {
            LOG.error("handled SQL exception: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        returnMsg.put("diagnostics", diagnostics);
        returnMsg.put("fileName", fileName);
        return returnMsg;
    }

    /**
     * Builds a flat summary of an online AP from a GET of /api/v2/deviceInfo. Identity fields come
     * from deviceInfo; model, region and power source come from deviceSpecificInfo.system.monitor;
     * station counts per radio come from monitor.radioApStatus. The row query already requires
     * status 1 and failed_login 0 and ignores siteId, so an unknown, offline or failed-login
     * serial yields null. Dereferencing that null ends in UNKONOW_ERROR.
     */
    @Override
    public Msg apDeviceInfo(String serial, Long siteId) {
        Msg msg = new Msg();
        Msg deviceDetails = new Msg();
        try {
            Device device = db1.table("device")
                    .whereEq("serial", serial)
                    .andEq("status", 1)
                    .andEq("failed_login", 0)
                    .selectItem("*", Device.class);

            if (device.getStatus() == 1) {
                // Getting all the data from the given AP endpoints
                Msg apDevice = deviceInfo(device);
                ONode load = ONode.load(apDevice);
                if (apDevice.getResp().getRespCode() == 0) {
                    // If the status value is 0, it represents the successful processing of the data. or this respCode == 0
                    deviceDetails.put("status", "0");
                    // Deserialize "deviceInfo" into a map
                    Map<String, ?> deviceInfo = ONode.deserialize(ONode.stringify(load.get("deviceInfo")));
                    ONode apSystemMap = load.get("deviceSpecificInfo").get("system");
                    if (apSystemMap != null) {
                        ONode monitorMap = apSystemMap.get("monitor");
                        ONode radioApStatus = monitorMap.get("radioApStatus");
                        if (deviceInfo != null && monitorMap != null) {
                            // Each field falls back to "" when the device omits it, while wlan0 to
                            // wlan2 expect radioApStatus to hold all three radios. The status "0"
                            // entry marks a successful read for the caller.
                            deviceDetails.put("productName", deviceInfo.get("sysName") != null ? deviceInfo.get("sysName") : "");
                            deviceDetails.put("macAddress", deviceInfo.get("sysMacAddr") != null ? deviceInfo.get("sysMacAddr") : "");
                            deviceDetails.put("upTime", deviceInfo.get("sysUpTime") != null ? deviceInfo.get("sysUpTime") : "");
                            deviceDetails.put("deviceType", device.getDeviceType() != null ? device.getDeviceType() : "");
                            deviceDetails.put("ipAddress", deviceInfo.get("sysMgmtIPAddr") != null ? deviceInfo.get("sysMgmtIPAddr") : "");
                            deviceDetails.put("fwVersion", deviceInfo.get("sysFWVersion") != null ? deviceInfo.get("sysFWVersion") : "");
                            deviceDetails.put("serialNumber", deviceInfo.get("sysSerialNum") != null ? deviceInfo.get("sysSerialNum") : "");
                            deviceDetails.put("model", monitorMap.get("productId") != null ? monitorMap.get("productId") : "");
                            deviceDetails.put("sysCurrentTime", deviceInfo.get("sysCurrentTime") != null ? deviceInfo.get("sysCurrentTime") : "");
                            deviceDetails.put("countryRegion", monitorMap.get("sysCountryRegion") != null ? monitorMap.get("sysCountryRegion") : "");
                            deviceDetails.put("powerSource", monitorMap.get("powerSource") != null ? monitorMap.get("powerSource") : "");
                            deviceDetails.put("wlan0", radioApStatus.get("wlan0").get("numberOfStations") != null ? radioApStatus.get("wlan0").get("numberOfStations") : "");
                            deviceDetails.put("wlan1", radioApStatus.get("wlan1").get("numberOfStations") != null ? radioApStatus.get("wlan1").get("numberOfStations") : "");
                            deviceDetails.put("wlan2", radioApStatus.get("wlan2").get("numberOfStations") != null ? radioApStatus.get("wlan2").get("numberOfStations") : "");
                            LOG.info("deviceDetails datta {}", deviceDetails);
                            // The nested Msg carries its own resp entry; it is removed so
                            // deviceDetails holds only device fields.
                            deviceDetails.remove("resp");
                            msg.put("deviceDetails", deviceDetails);
                        }
                    }
                } else {
                    msg.put("deviceDetails", "");
                }
            } else {
                msg.getResp().setRespCode(ErrorCode.AP_OFFLINE);
            }

        } catch (SQLException se) {
            LOG.error("handled database exception", se);
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception", e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Reads internetStatus from a GET of /api/v2/internetStatus for an online AP and returns it,
     * or "" when the device answers with a non-zero resp. As in apDeviceInfo, the query filters on
     * status 1 and failed_login 0 and ignores siteId, so a missing row ends as UNKONOW_ERROR.
     */
    @Override
    public Msg apInternetStatus(String serial, Long siteId) {
        Msg msg = new Msg();
        try {
            Device device = db1.table("device")
                    .whereEq("serial", serial)
                    .andEq("status", 1)
                    .andEq("failed_login", 0)
                    .selectItem("*", Device.class);

            if (device.getStatus() == 1) {
                // Fetching all AP Internet Status
                Msg apInternetMode = apInternetStatus(device);
                ONode apInternetModeLoad = ONode.load(apInternetMode);
                if (apInternetMode.getResp().getRespCode() == 0) {
                    // If the status value is 0, it represents the successful processing of the data. or this respCode == 0
                    msg.put("internetStatus", apInternetModeLoad.get("internetStatus") != null ? apInternetModeLoad.get("internetStatus") : "");
                } else {
                    msg.put("internetStatus", "");
                }
            } else {
                msg.getResp().setRespCode(ErrorCode.AP_OFFLINE);
            }
        } catch (SQLException se) {
            LOG.error("handled database exception", se);
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception", e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Lists which site profiles are in use on an AP by building a map from VLAN id to the SSIDs
     * that carry it, then matching each VLAN to a site profile. SSIDs come from /api/v2/ssid; for
     * multi-key SSIDs, VLANs come from the matching profile in /api/v2/mpsk. page and pageSize are
     * echoed back unchanged and the list is not sliced by them. Any exception is only logged, and
     * msg then comes back without profilesDetails.
     */
    @Override
    public Msg apConfiguredProfiles(String serial, Long siteId, int page, int pageSize) {
        Msg msg = new Msg();
        Msg profilesDetails = new Msg();
        // Map<vlanId, ssid> to store VLAN ID and associated SSID
        HashMap<Integer, Set<String>> vlanSsid = new HashMap<>();
        List<HashMap<String, ?>> allProfile = new ArrayList<>();

        try {
            Device d = db1.table("device")
                    .whereEq("serial", serial)
                    .andEq("device_type", "AP")
                    .selectItem("*", Device.class);

            // Fetching Response for SSID and MSPSK
            Msg ssidData = getSsid(d);
            Msg mspskData = getMpsk(d);

            // Everything, including the profilesDetails output, depends on the ssid reply; a
            // non-zero resp returns msg with no profilesDetails and its resp unchanged. The mpsk
            // reply's resp code is not checked.
            if (ssidData.getResp().getRespCode() == 0) {
                // Fetching SSID List from the get ssid endpoint
                ONode getSsidList = ONode.load(ssidData)
                        .get("system")
                        .get("wlanSettings")
                        .get("wlanSettingTable")
                        .get("ssidGetDetails");
                for (String ssidKey : getSsidList.obj().keySet()) {
                    // Filter keys starting with "SSID"
                    if (ssidKey.startsWith("SSID")) {
                        // The number after "SSID" links a VAP to the mpsk profile named "profile"
                        // plus that number: SSID3 is matched with profile3. A key such as "SSIDx"
                        // throws NumberFormatException and aborts the whole listing through the
                        // outer catch.
                        int ssidIndex = Integer.parseInt(ssidKey.replaceFirst("SSID", ""));
                        for (String wlans : getSsidList.get(ssidKey).obj().keySet()) {
                            if (wlans.startsWith("wlan")) {
                                for (String vapData : getSsidList.get(ssidKey).get(wlans).obj().keySet()) {
                                    if (vapData.startsWith("vap")) {
                                        ONode vapObject = getSsidList.get(ssidKey).get(wlans).get(vapData);

                                        // Check if "mpskStatus" is 0 and retrieve the "vlanId" if present
                                        if (vapObject.contains("mpskStatus") && vapObject.get("mpskStatus").getInt() == 0 && vapObject.contains("vlanID")) {
                                            // If the mpsk status value is 0, then store the corresponding VLAN ID and SSID
                                            Integer vlanId = vapObject.get("vlanID").getInt();

                                            // Update or create the entry in the vlanSsid map
                                            if (!vlanSsid.containsKey(vlanId)) {
                                                // Create a new set if the key does not exist
                                                Set<String> ssidList = new HashSet<>();
                                                ssidList.add(vapObject.get("ssid").getString());
                                                vlanSsid.put(vlanId, ssidList);
                                            } else {
                                                // Update the existing set with the new SSID
                                                vlanSsid.get(vlanId).add(vapObject.get("ssid").getString());
                                            }
                                        }

                                        // Otherwise take the vlans from the keyList of the matching mpsk profile
                                        else {
                                            // Worked case for a multi-key SSID: a VAP of SSID3
                                            // with mpskStatus 1 and ssid "Hall", where profile3's
                                            // keyList holds vlanId 10 and 20, adds "Hall" under
                                            // both 10 and 20. A VAP whose mpskStatus is 0 but
                                            // which lacks vlanID also takes this path.
                                            ONode mpskSettingTable = ONode.load(mspskData)
                                                    .get("system").get("mpskSettings")
                                                    .get("mpskSettingTable").asArray();
                                            mpskSettingTable.forEach(eachOnode -> eachOnode.forEach((key, value) -> {
                                                if (key.equals("profile" + ssidIndex)) {
                                                    // Iterate over the keyList to extract vlanId
                                                    value.get("keyList").forEach(eachKey -> {
                                                        int vlanId = eachKey.get("vlanId").getInt();

                                                        if (!vlanSsid.containsKey(vlanId)) {
                                                            // Create a new set if the key does not exist
                                                            Set<String> ssidList = new HashSet<>();
                                                            ssidList.add(vapObject.get("ssid").getString());
                                                            vlanSsid.put(vlanId, ssidList);
                                                        } else {
                                                            // Update the existing set with the new SSID
                                                            vlanSsid.get(vlanId).add(vapObject.get("ssid").getString());
                                                        }
                                                    });
                                                }
                                            }));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Fetch the site profiles from site profiles table
                List<SiteProfileDTO> siteProfile = profileService.siteProfilelist(siteId);

                // Assign color to each profile from vlan_profiles table
                if (!vlanSsid.isEmpty()) {
                    for (Integer eachVlan : vlanSsid.keySet()) {
                        // Picks the first site profile whose data, control or audio VLAN, or any
                        // entry of its VLAN list, equals the VLAN. VLANs with no matching profile
                        // are dropped from the output.
                        SiteProfileDTO vlanProfile = siteProfile.stream().filter(prof -> eachVlan == prof.getVlanId() || eachVlan == prof.getControlVlanId() || eachVlan == prof.getAudioVlanId() || prof.getVlans().stream().anyMatch(multi -> multi.getVlanId() == eachVlan)).findFirst().orElse(null);
                        if (vlanProfile != null) {
                            Map<String, Object> eachProfile = new HashMap<>();
                            eachProfile.put("color", vlanProfile.getColor());
                            eachProfile.put("profileName", vlanProfile.getProfileName());
                            // profileTemplateId is always reported as the string "Data", whatever
                            // template the matched profile uses.
                            eachProfile.put("profileTemplateId", "Data");
                            // Add vlanId accordingly and add the other value at the same time
                            if (vlanProfile.getProfileTemplateId() == 161) {
                                if (vlanProfile.getControlVlanId() == eachVlan) {
                                    eachProfile.put("vlanId", vlanProfile.getControlVlanId());
                                }
                            } else if (Constants.MULTI_VLAN_PROFILES.contains(vlanProfile.getProfileTemplateId())) {
                                vlanProfile.getVlans().forEach(multivlan -> {
                                    if (multivlan.getVlanId() == eachVlan) {
                                        eachProfile.put("vlanId", multivlan.getVlanId());
                                    }
                                });
                            } else {
                                eachProfile.put("vlanId", vlanProfile.getVlanId());
                            }
                            Set<String> vlanSsidList = vlanSsid.get(eachVlan);
                            eachProfile.put("ssid", vlanSsidList);
                            allProfile.add((HashMap<String, ?>) eachProfile);
                            LOG.info("allProfile {}", allProfile);
                        }
                    }
                }
            // total is the number of matched profile entries, not the number of VLANs found on the
            // device.
            profilesDetails.put("Profiles", allProfile);
            profilesDetails.put("total", allProfile.size());
            profilesDetails.put("page", page);
            profilesDetails.put("pageSize", pageSize);
            profilesDetails.remove("resp");
            msg.put("profilesDetails",profilesDetails);
            }
        } catch (Exception e) {
            LOG.error("Exception occurred: ", e);
        }
    return msg;
    }

    /**
     * Returns the unmodified proxy reply for a GET of /api/v2/mpsk; failures are left to the
     * caller's resp check.
     */
    public Msg getMpsk(Device d) {
        Msg responseMsg = null;
        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
        proxyRequest.setPath("/api/v2/mpsk");
        responseMsg = switchInterface.call(proxyRequest);
        return responseMsg;
    }

    /**
     * Returns the unmodified proxy reply for a GET of /api/v2/ssid, which apConfiguredProfiles
     * walks under system.wlanSettings.wlanSettingTable.ssidGetDetails.
     */
    public Msg getSsid(Device d) {
        Msg responseMsg = null;
        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
        proxyRequest.setPath("/api/v2/ssid");
        responseMsg = switchInterface.call(proxyRequest);
        return responseMsg;
    }

    /**
     * Returns the unmodified proxy reply for a GET of /api/v2/deviceInfo, the same endpoint
     * getProRouterDeviceInfo uses.
     */
    public Msg deviceInfo(Device d) {
        Msg responseMsg = null;
        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
        proxyRequest.setPath("/api/v2/deviceInfo");
        responseMsg = switchInterface.call(proxyRequest);
        return responseMsg;
    }

    /**
     * Returns the unmodified proxy reply for a GET of /api/v2/internetStatus.
     */
    public Msg apInternetStatus(Device d) {
        Msg responseMsg = null;
        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
        proxyRequest.setPath("/api/v2/internetStatus");
        responseMsg = switchInterface.call(proxyRequest);
        return responseMsg;
    }


    /**
     * Asks the AP for its client list on all three radios with a POST to
     * /api/v2/apConnectedClients. The body is
     * {"system":{"monitor":{"optCliList":{"wlan0":{"19923303":""},"wlan1":...,"wlan2":...}}}}, and
     * getConnectedClients reads each radio's clients back under that same key. An exception is
     * only logged, and the empty Msg created at the start is returned.
     */
    public Msg apConnectedClients(Device d) {
        Msg msg = new Msg();
        try {
            // Creating Post Body Dynamically for all apConnectedClients endpoints
            Map<String, Object> requestBody = new HashMap<>();
            Map<String, Object> systemMap = new HashMap<>();
            Map<String, Object> monitorMap = new HashMap<>();
            Map<String, Object> optCliList = new HashMap<>();

            // Populate optCliList with wlan0, wlan1, and wlan2
            for (int i = 0; i < 3; i++) {
                String wlanKey = "wlan" + i;
                Map<String, Object> wlan = new HashMap<>();
                //here 19923303 constant value we will get permanently and the empty string also
                wlan.put("19923303", "");
                optCliList.put(wlanKey, wlan);
            }
            // Build the final map structure
            monitorMap.put("optCliList", optCliList);
            systemMap.put("monitor", monitorMap);
            requestBody.put("system", systemMap);
            // call the apConnectedClients endpoint
            ProxyRequest proxyRequest = new ProxyRequest("POST", d.getSerial());
            proxyRequest.setPath("/api/v2/apConnectedClients");
            proxyRequest.setBody(ONode.stringify(requestBody));
            msg = switchInterface.call(proxyRequest);
        } catch (Exception e) {
            LOG.error("Exception for the device_info ", e);
        }
        return msg;
    }

//    this two function used for the datas with mac address
    @Override
    public Msg getConnectedClients(Long siteId, String serial) {
        Msg msg = new Msg();
        HashMap<String, List<Object>> apConnectedClints = new HashMap<>();
        try {
            Device d = db1.table("device")
                    .whereEq("site_id", siteId)
                    .andEq("serial", serial)
                    .selectItem("*", Device.class);
            // A missing row or a status other than 1 gives AP_OFFLINE; unlike most methods,
            // failed_login is not checked.
            if (d != null && d.getStatus() == 1) {
                Msg connectedClientsData = apConnectedClients(d);
                if (connectedClientsData.getResp().getRespCode() == 0) {
                    ONode apSystem = ONode.load(connectedClientsData.get("system") != null ? connectedClientsData.get("system") : "");
                    ONode monitor = ONode.load(apSystem.get("monitor"));
                    Map<String,String> optCliList = ONode.deserialize(ONode.stringify(monitor.get("optCliList")));
                    for (String key : optCliList.keySet()) {
                        ONode wlan = ONode.load(optCliList.get(key));
                        ONode wlanValueNode = wlan.get("19923303");
                        // this value means value have an array of list object or not an array of list object
                        List<ONode> wlanValueList = wlanValueNode.ary();
                        if (!wlanValueList.isEmpty()){
                            for ( ONode eachWlanValue : wlanValueList){
                        // here we call endpoint with mac address
                                String eachClientMac = eachWlanValue.get("mac").getString().replace("\"","");
                                Map<String, ?> apConnectedDetails = apEachClients(d,eachClientMac);
                        // details of this client, keyed under 67108863
                                ONode apClients = ONode.load(apConnectedDetails);
                                // Details are taken only when the second reply's resp.respCode is
                                // 0; a failing client is skipped, and if all clients of a radio
                                // fail, that radio is absent from the result instead of being an
                                // empty list.
                                if (apClients.get("resp").get("respCode").equals(0)){
                                    ONode apSystems = ONode.load(apClients.get("system") != null ? apClients.get("system").get("monitor") : "");
                                    Map<String,String> optCliLists = ONode.deserialize(ONode.stringify(apSystems.get("optCliList")));
                                    // Every radio in the detail reply that returns a non-empty
                                    // list for this MAC contributes its first element, always
                                    // filed under the radio from the first round.
                                    for (String keys : optCliLists.keySet()){
                                        ONode wlans = ONode.load(optCliLists.get(keys));
                                        Map<Object, ?> constantNum = ONode.deserialize(ONode.stringify(wlans.get("67108863")));
                                        // Now based on the Mac we getting the actual data
                                        List<Object> finalData = (List<Object>) constantNum.get(eachClientMac);
                                        // it will return only one value in the list that's we are extracting the 1st element from the list and continues it.
                                        if (finalData != null && !finalData.isEmpty()) {
                                        // Add the first element of the list to the corresponding entry in apConnectedClients
                                            apConnectedClints.computeIfAbsent(key, k -> new ArrayList<>()).add(finalData.get(0));
                                        }
                                    }
                                }
                            }
                        } else {
                        //this is for the entire wlanvaluenode store in empty array list based on the key wlan0, wlan1 and wlan2.
                            apConnectedClints.put(key, new ArrayList<>());
                        }
                    }
                    msg.put("apConnectedClientsList",apConnectedClints);
                    LOG.info("apConnectedClints {}", apConnectedClints);
                } else {
                    msg.getResp().setRespCode(ErrorCode.UNABLE_TO_FETCH_CONNECTED_CLIENTS_DETAILS);
                }
            }else {
                msg.getResp().setRespCode(ErrorCode.AP_OFFLINE);
            }
        } catch (Exception e) {
            LOG.error("Exception Error for the getConnectedClients: ", e);
        }
        return msg;
    }


    @Override
    public Map<String, ?> apEachClients(Device d, String macAddress) {
        Map<String, ?> msg = new HashMap<>();
        try {
        // Creating Post Body Dynamically for all apConnectedClients endpoints
            Map<String, Object> requestBody = new HashMap<>();
            Map<String, Object> systemMap = new HashMap<>();
            Map<String, Object> monitorMap = new HashMap<>();
            Map<String, Object> optCliList = new HashMap<>();

        // Populate optCliList with wlan0, wlan1, and wlan2
            for (int i = 0; i < 3; i++) {
                String wlanKey = "wlan" + i;
                Map<String, Object> wlan = new HashMap<>();
                Map<String, Object> constantValue = new HashMap<>();
                constantValue.put(macAddress,"");
                wlan.put("67108863", constantValue);
                optCliList.put(wlanKey, wlan);
            }
        // Build the final map structure
            monitorMap.put("optCliList", optCliList);
            systemMap.put("monitor", monitorMap);
            requestBody.put("system", systemMap);
        // call the apConnectedClients endpoint
            ProxyRequest proxyRequest = new ProxyRequest("POST", d.getSerial());
            proxyRequest.setPath("/api/v2/apConnectedClients");
            proxyRequest.setBody(ONode.stringify(requestBody));
            msg = switchInterface.call(proxyRequest);
        } catch (Exception e) {
            LOG.error("Exception for the device_info ", e);
        }
        return msg;
    }

    @Override
    public Msg getApLedStatus(Long siteId, String serial) {
        Msg msg = new Msg();
        Msg deviceDetails = new Msg();
        try {
            Device device = db1.table("device")
                    .whereEq("serial", serial)
                    .andEq("status", 1)
                    .andEq("failed_login", 0)
                    .selectItem("*", Device.class);

            Msg respDetails = ledStatusResponse(device);
            ONode ledControlStatus = ONode.load(respDetails);
            if (device.getStatus() == 1) {
                if (respDetails.getResp().getRespCode() == 0) {
                    ONode ledStatus = ONode.load(ledControlStatus).get("ledControl");
                    deviceDetails.put("ledControl",ledStatus);
                    deviceDetails.remove("resp");
                    msg.put("status",deviceDetails);
                }else {
                    msg.getResp().setRespCode(ErrorCode.UNABLE_TO_FETCH_LED_STATUS);
                }
            } else {
                msg.getResp().setRespCode(ErrorCode.AP_OFFLINE);
            }
        } catch (SQLException se) {
            LOG.error("handled database exception", se);
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception", e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    @Override
    public Msg postApLedStatus(String postLedStatus, String serial) {
        Msg msg = new Msg();
        Msg returnmsg = null;
        try {
            Device device = db1.table("device")
                    .whereEq("serial", serial)
                    .andEq("status", 1)
                    .andEq("failed_login", 0)
                    .selectItem("*", Device.class);

            // request body for the ledControl endpoint
            Map<String, Object> requestBody = new HashMap<>();
            requestBody.put("ledControl",postLedStatus);
            ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
            proxyRequest.setPath("/api/v2/ledControl");
            proxyRequest.setBody(ONode.stringify(requestBody));
            returnmsg = switchInterface.call(proxyRequest);
            if (returnmsg.getResp().getRespCode() == 0) {
                return msg;
            }
            msg.getResp().setRespCode(ErrorCode.UNABLE_TO_POST_LED_STATUS);
        } catch (Exception e) {
            LOG.error("handled general exception", e);
            msg.setRespCode(ErrorCode.UNABLE_TO_POST_LED_STATUS);
        }
        LOG.info("Return message is "+msg);
        return msg;
    }

    @Override
    public Msg getRadioChannels(Long siteId, String serial) {
        Msg msg = new Msg();
        Msg radioMsg = new Msg();
        try {
            Device device = db1.table("device")
                    .whereEq("serial", serial)
                    .andEq("status", 1)
                    .andEq("failed_login", 0)
                    .selectItem("*", Device.class);

            Msg respDetails = radioChannelResp(device);
            ONode systemDtails = ONode.load(respDetails);

            if (device.getStatus() == 1) {
                if (respDetails.getResp().getRespCode() == 0) {
                    ONode wlansettings = ONode.load(systemDtails.get("system") != null ? systemDtails.get("system").get("wlanSettings") : "");
                    Map<String, ?> wlanSettingTable = ONode.deserialize(ONode.stringify(wlansettings.get("wlanSettingTable") != null ? wlansettings.get("wlanSettingTable"):""));
                    for (String key : wlanSettingTable.keySet()) {
                        HashMap<String,?> wlanKey = ONode.deserialize(ONode.stringify(wlanSettingTable.get(key)));
                        if (wlanKey != null) {
                            Map<String, Object> radioChannelDetails = new HashMap<>();
                            radioChannelDetails.put("radioStatus", wlanKey.get("radioStatus") != null ? wlanKey.get("radioStatus") : "");
                            radioChannelDetails.put("operateMode", wlanKey.get("operateMode") != null ? wlanKey.get("operateMode") : "");
                            radioChannelDetails.put("guardInterval", wlanKey.get("guardInterval") != null ? wlanKey.get("guardInterval") : "");
                            radioChannelDetails.put("mcsRateList", wlanKey.get("mcsRateList") != null ? wlanKey.get("mcsRateList") : "");
                            radioChannelDetails.put("mcsRate", wlanKey.get("mcsRate") != null ? wlanKey.get("mcsRate") : "");
                            radioChannelDetails.put("txPower", wlanKey.get("txPower") != null ? wlanKey.get("txPower") : "");
                            // This cast requires channelList to deserialize as a HashMap; any
                            // other shape throws ClassCastException, which is reported as
                            // UNKONOW_ERROR.
                            HashMap<String,String> eachChannel = (HashMap<String, String>) wlanKey.get("channelList");
                            radioChannelDetails.put("channelList",wlanKey.get("channelList"));
                            radioChannelDetails.put("channelWidthList", wlanKey.get("channelWidthList") != null ? wlanKey.get("channelWidthList") : "");
                            radioChannelDetails.put("channelWidth", wlanKey.get("channelWidth") != null ? wlanKey.get("channelWidth") : "");
                            radioChannelDetails.put("channel", wlanKey.get("channel") != null ? wlanKey.get("channel") : "");
                            LOG.info("radioChannelDetails data {}", radioChannelDetails);
                            radioChannelDetails.remove("resp");
                            radioMsg.put(key, radioChannelDetails);
                        }
                    }
                    radioMsg.remove("resp");
                    msg.put("radioChannels",radioMsg);
                } else {
                    msg.getResp().setRespCode(ErrorCode.UNABLE_TO_FETCH_RADIO_CHANNELS_DETAILS);
                }
            } else {
                msg.getResp().setRespCode(ErrorCode.AP_OFFLINE);
            }
        } catch (SQLException se) {
            LOG.error("handled database exception", se);
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception", e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }


    public Msg radioChannelResp(Device d) {
        Msg responseMsg = null;
        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
        proxyRequest.setPath("/api/v2/radioChannel");
        responseMsg = switchInterface.call(proxyRequest);
        return responseMsg;
    }

    public Msg ledStatusResponse(Device d) {
        Msg responseMsg = null;
        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
        proxyRequest.setPath("/api/v2/ledControl");
        responseMsg = switchInterface.call(proxyRequest);
        return responseMsg;
    }

    @Override
    public Msg postRequestRadioChannel(RadioChannels radioChannels) {
        Msg returnmsg = null;
        Msg msg = new Msg();
        try {
            Device d = db1.table("device")
                    .whereEq("serial", radioChannels.getSerial())
                    .andEq("status", 1)
                    .andEq("failed_login", 0)
                    .selectItem("*", Device.class);

            Map<String, Object> requestBody = new HashMap<>();
            Map<String, Object> systemMap = new HashMap<>();
            Map<String, Object> wlanSettings = new HashMap<>();
            Map<String, Object> wlanSettingTable = new HashMap<>();
            String wlan = "";
            Map<String, String> wlanData = new HashMap<>();

            if (d.getStatus() == 1) {
                // Find the requested wlan among wlan0, wlan1 and wlan2
                for (int walnx = 0; walnx < 3; walnx++) {
                    wlan = "wlan" + walnx;
                    if (wlan.equals(radioChannels.getWlanType())) {
                        wlanData.put("radioStatus", radioChannels.getRadioStatus());
                        //check this radio channel "operateMode":15 is only applicable for the wlan2 and not for wlan0 or wlan1
                        List<String> wlan0OperateMode2_4GHz = Arrays.asList("0", "1", "2", "9", "13");
                        List<String> wlan1OperateMode5LowGHz = Arrays.asList("3", "4", "5", "10", "14");
                        List<String> wlan2OperateMode5HighGHz = Arrays.asList("6", "7", "8", "11");
                        List<String> wlan2OperateMode6GHz = Arrays.asList("12", "15");

                        wlanData.put("operateMode", radioChannels.getOperateMode());
                        wlanData.put("txPower", radioChannels.getTxPower());
                        wlanData.put("channel", radioChannels.getChannel());
                        //validate the operate mode for every wlan
                        //here wlan0 is for 2.4 GHz, wlan1 is for 5 GHz low and wlan2 is for 5 GHz high or 6 GHz
                        if (wlan.equals("wlan0") && wlan0OperateMode2_4GHz.contains(radioChannels.getOperateMode())) {
                            wlanData.put("operateMode", radioChannels.getOperateMode());
                        } else if (wlan.equals("wlan1") && wlan1OperateMode5LowGHz.contains(radioChannels.getOperateMode())) {
                            wlanData.put("operateMode", radioChannels.getOperateMode());
                        } else if (wlan.equals("wlan2") && wlan2OperateMode5HighGHz.contains(radioChannels.getOperateMode())) {
                            wlanData.put("operateMode", radioChannels.getOperateMode());
                        } else if (wlan.equals("wlan2") && wlan2OperateMode6GHz.contains(radioChannels.getOperateMode())) {
                            wlanData.put("operateMode", radioChannels.getOperateMode());
                        } else {
                            msg.getResp().setRespCode(ErrorCode.RADIO_CHANNELS_CONFIGURATION_FAILED);
                            return msg;
                        }
                        //operate modes 0, 1 and 3 are posted without a channel width
                        if (radioChannels.getOperateMode().equals("0") || radioChannels.getOperateMode().equals("1") || radioChannels.getOperateMode().equals("3")) {
                            wlanSettingTable.put(radioChannels.getWlanType(), wlanData);
                        } else {
                            wlanData.put("channelWidth", radioChannels.getChannelWidth());
                            wlanSettingTable.put(radioChannels.getWlanType(), wlanData);
                        }
                        wlanSettings.put("wlanSettingTable", wlanSettingTable);
                        systemMap.put("wlanSettings", wlanSettings);
                        requestBody.put("system", systemMap);

                        ProxyRequest proxyRequest = new ProxyRequest("POST", d.getSerial());
                        proxyRequest.setPath("/api/v2/radioChannel");
                        // The radio change is given an r_timeout of 120000; a non-zero device resp
                        // becomes RADIO_CHANNELS_CONFIGURATION_FAILED.
                        proxyRequest.getHeaders().put("r_timeout", String.valueOf(120000));
                        proxyRequest.setBody(ONode.stringify(requestBody));
                        returnmsg = switchInterface.call(proxyRequest);
                        if (returnmsg.getResp().getRespCode() != 0) {
                            msg.getResp().setRespCode(ErrorCode.RADIO_CHANNELS_CONFIGURATION_FAILED);
                        }
                    }
                }
            } else {
                msg.getResp().setRespCode(ErrorCode.AP_OFFLINE);
                LOG.error("postRequestRadioChannel Exception Error");
            }
        } catch (SQLException se) {
            LOG.error("handled database exception", se);
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception", e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    @Override
    public Msg getDiagnosticsMode(Long siteId, String serial) {
        Msg diagnosticsMode = new Msg();
        Msg returnMsg = new Msg();
        try{
            Device device = db1.table("device")
                    .whereEq("serial", serial)
                    .selectItem("*", Device.class);
            Msg status = getDiagnosticsStatus(device);

            ONode data =ONode.load(status);
            ONode system =ONode.load(data).get("system");
            ONode hiddenSettings =ONode.load(system != null ? system.get("hiddenSettings") :"");
            if (status.getResp().getRespCode() == 0) {
                ONode revSSHStatus = ONode.load(hiddenSettings!=null ? hiddenSettings.get("revSSHStatus") :"");
                diagnosticsMode.put("mode",revSSHStatus);
                if (revSSHStatus.equals("1")) {
                    Msg port = getPortNum(device);
                    ONode diagnosticPort = ONode.load(port);
                    ONode portSystem = ONode.load(diagnosticPort).get("system");
                    ONode monitor = ONode.load(portSystem.get("monitor"));
                    if (port.getResp().getRespCode() == 0) {
                        ONode revSSHPort = ONode.load(monitor.get("revSSHPort"));
                        diagnosticsMode.put("portNum", revSSHPort);
                    } else{
                        diagnosticsMode.put("portNum", "");
                    }
                }else {
                    diagnosticsMode.put("portNum", "");
                }
            } else {
                returnMsg.getResp().setRespCode(ErrorCode.UNABLE_TO_GET_DIAGNOSTICS_STATUS);
            }
            diagnosticsMode.remove("resp");
            returnMsg.put("data",diagnosticsMode);
        }catch(SQLException se) {
            LOG.error("handled database exception", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }
    /**
     * Returns the unmodified proxy reply for a GET of /api/v2/sdmStatus.
     */
    public Msg getDiagnosticsStatus(Device d) {
        Msg responseMsg = null;
        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
        proxyRequest.setPath("/api/v2/sdmStatus");
        responseMsg = switchInterface.call(proxyRequest);
        return responseMsg;
    }
    /**
     * Returns the unmodified proxy reply for a GET of /api/v2/sdmPort; the port is read from
     * system.monitor.revSSHPort by both diagnostics methods.
     */
    public Msg getPortNum(Device d) {
        Msg responseMsg = null;
        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
        proxyRequest.setPath("/api/v2/sdmPort");
        responseMsg = switchInterface.call(proxyRequest);
        return responseMsg;
    }

    @Override
    public Msg postDiagnosticsStatus(Long siteId, String serial, String mode) {
        Msg msg=null;
        Msg returnMsg = new Msg();
        try{
            Device device = db1.table("device")
                    .whereEq("serial", serial)
                    .andEq("status", 1)
                    .andEq("failed_login", 0)
                    .selectItem("*", Device.class);
            if (device.getStatus() == 1){
                Map<String, Object> requestBody = new HashMap<>();
                Map<String,Object> system = new HashMap<>();
                Map<String,Object> hiddenSettings = new HashMap<>();
                hiddenSettings.put("revSSHStatus",mode);
                system.put("hiddenSettings",hiddenSettings);
                requestBody.put("system",system);
                ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
                proxyRequest.setPath("/api/v2/sdmStatus");
                proxyRequest.setBody(ONode.stringify(requestBody));
                msg = switchInterface.call(proxyRequest);
                if (msg.getResp().getRespCode() == 0) {
                    if (mode.equals("1")) {
                        Msg port = getPortNum(device);
                        ONode diagnosticPort = ONode.load(port);
                        ONode portSystem = ONode.load(diagnosticPort).get("system");
                        ONode monitor = ONode.load(portSystem.get("monitor"));
                        if (port.getResp().getRespCode() == 0) {
                            ONode revSSHPort = ONode.load(monitor.get("revSSHPort"));
                            port.remove("resp");
                            returnMsg.put("portNum", revSSHPort);
                        } else {
                            returnMsg.put("portNum", "");
                        }
                    } else {
                        returnMsg.put("portNum", "");
                    }
                }else {
                    returnMsg.getResp().setRespCode(ErrorCode.DIAGNOSTICS_STATUS_FAILED);
                }
                msg.remove("resp");
                returnMsg.put("postDiagnosticsStatus", msg);
            } else {
                returnMsg.getResp().setRespCode(ErrorCode.AP_OFFLINE);
            }
        }catch(SQLException se) {
            LOG.error("handled database exception", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }

    @Override
    public Msg fetchApTechSupportFile(Device device) {
        Msg returnMsg = new Msg();
        HttpURLConnection httpConnection = null;
        String fileName = "";
        String techSupportFileName = "";
        String fileNamingConventionForTechSupport = "";
        String AP_TECH_SUPPORT_URL = "/api/v2/techSupport";
        String ROUTER_TECH_SUPPORT_URL = "/api/v2/downloadLog";
        try {
            // FileUtils.minifyString shortens name and serial with a limit of 100 and the model
            // with a limit of 6 before they go into TS-model-name-serial.tar.gz.
            String deviceName = FileUtils.minifyString(device.getSystemName(), 100);
            String deviceSerial = FileUtils.minifyString(device.getSerial(), 100);
            String deviceModel = FileUtils.minifyString(device.getSwitchModel(), 6);
            fileNamingConventionForTechSupport = "TS-" + deviceModel + "-" + deviceName + "-" + deviceSerial + ".tar.gz";
            techSupportFileName = "site" + File.separator + fileNamingConventionForTechSupport;
            URL url = null;
            if (device.getDeviceType().equals("AP")) {
                url = new URL("https://" + device.getIpAddress() + ":4443/api/v2/techSupport");
            } else if (device.getDeviceType().equals("Router")) {
                url = new URL("https://" + device.getIpAddress() + ":4443/api/v2/downloadLog");
            }
            URLConnection urlConnection = url.openConnection();
            httpConnection = (HttpURLConnection) urlConnection;
            httpConnection.setDoInput(true);
            httpConnection.setDoOutput(true);
            httpConnection.setUseCaches(false);
            if (device.getDeviceType().equals("AP")) {
                httpConnection.setRequestMethod("GET");
            } else if (device.getDeviceType().equals("Router")) {
                httpConnection.setRequestMethod("POST");
            }
            httpConnection.setRequestProperty("Cookie", "lhttpdsid=" + device.getSessionID());
            httpConnection.setRequestProperty("Security", device.getToken());
            httpConnection.setConnectTimeout(10000);
            httpConnection.setReadTimeout(300000);
            // Only routers write a body, an empty JSON object; for AP devices no output stream is
            // opened.
            if (device.getDeviceType().equals("Router")) {
                String body = ONode.stringify(new HashMap<>());
                OutputStreamWriter writer = new OutputStreamWriter(httpConnection.getOutputStream(), StandardCharsets.UTF_8);
                writer.write(body);
                writer.flush();
            }
            httpConnection.connect();
            LOG.info("Download Response Code: {}, for API: {}", httpConnection.getResponseCode(), httpConnection.getURL().toString());
            InputStream inputStream = httpConnection.getInputStream();
            if (httpConnection.getHeaderField("Content-Disposition") != null) {
                fileName = httpConnection.getHeaderField("Content-Disposition").split("filename=")[1].replace("\"", "");
                LOG.info("Content-Disposition {}", ONode.stringify(httpConnection.getHeaderField("Content-Disposition")));
            }
            if (device.getDeviceType().equals("AP")) {
                // AP archives must be named ending -logs.tar.gz and router archives ending
                // -log.tar.gz. A missing header leaves fileName "", which fails both tests and
                // gives TECH_SUPPORT_DOWNLOAD_FAILED.
                if (fileName.endsWith("-logs.tar.gz")) {
                    byte[] bufferData = new byte[512];
                    try (inputStream; OutputStream outputStream = new FileOutputStream(techSupportFileName)) {
                        LOG.info("file path {} ", techSupportFileName);
                        int bytesRead;
                        while ((bytesRead = inputStream.read(bufferData)) != -1) {
                            outputStream.write(bufferData, 0, bytesRead);
                        }
                    }
                    LOG.info("File downloaded and saved {}", techSupportFileName);
                    returnMsg.put("techSupportFileName", techSupportFileName);
                } else {
                    LOG.error("fileName from headers: {}, respCode: {}", fileName, httpConnection.getResponseCode());
                    returnMsg.setRespCode(ErrorCode.TECH_SUPPORT_DOWNLOAD_FAILED);
                }
            } else if (device.getDeviceType().equals("Router")) {
                if (fileName.endsWith("-log.tar.gz")) {
                    byte[] bufferData = new byte[512];
                    try (inputStream; OutputStream outputStream = new FileOutputStream(techSupportFileName)) {
                        int bytesRead;
                        while ((bytesRead = inputStream.read(bufferData)) != -1) {
                            outputStream.write(bufferData, 0, bytesRead);
                        }
                    }
                    LOG.info("File downloaded and saved {}", techSupportFileName);
                    returnMsg.put("techSupportFileName", techSupportFileName);
                } else {
                    LOG.error("fileName from headers: {}, respCode: {}", fileName, httpConnection.getResponseCode());
                    returnMsg.setRespCode(ErrorCode.TECH_SUPPORT_DOWNLOAD_FAILED);
                }
            }
            inputStream.close();
        } catch (FileNotFoundException fnfe) {
            LOG.error("handled FileNotFoundException proxy request error: ", fnfe);
            returnMsg.setRespCode(ErrorCode.SWITH_NOT_SUPPORT_OPERATION);
        } catch (ConnectException ce) {
            LOG.error("handled ConnectException proxy request error: ", ce);
            returnMsg.setRespCode(ErrorCode.SWITH_OFF_LINE);
        } catch (IOException ioException) {
            LOG.error("handled IO exception also handles child class Socket timeout ", ioException);
            returnMsg.setRespCode(ErrorCode.IO_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        } finally {
            if (httpConnection != null) {
                httpConnection.disconnect();
            }
        }
        // The local name is returned even on failure; downloadApTechSupportFile decides success
        // from the resp code, not from this value.
        returnMsg.put("fileNamingConventionForTechSupport", fileNamingConventionForTechSupport);
        return returnMsg;
    }

    @Override
    public Msg downloadApTechSupportFile(Long siteId, String serial) {
        Msg returnMsg = new Msg();
        String fileNamingConventionForTechSupport = "";
        try {
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            Device device = getApDeviceFromDb(siteId, serial);
            LOG.info("Downloading techSupport file: {}", serial);
            Msg techSupportMsg = fetchApTechSupportFile(device);
            if (techSupportMsg.getResp().getRespCode() != 0) {
                throw new FlowException(ErrorCode.TECH_SUPPORT_DOWNLOAD_FAILED);
            }
            fileNamingConventionForTechSupport = techSupportMsg.get("fileNamingConventionForTechSupport").toString();
            if (fileNamingConventionForTechSupport.isEmpty()) {
                throw new FlowException(ErrorCode.TECH_SUPPORT_DOWNLOAD_FAILED);
            }
        } catch (FlowException fe) {
            LOG.error("handled flow exception ", fe);
            returnMsg.setResp(fe.getMsg().getResp());
        } catch (SQLException se) {
            LOG.error("handled SQL exception: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        returnMsg.put("fileName", fileNamingConventionForTechSupport);
        return returnMsg;
    }

    /**
     * Returns the unmodified proxy reply for a GET of /api/v2/deviceInfo; router callers read
     * sysName, productId, sysUpTime, sysFanSpeedRPM and the firmware fields from it.
     */
    public Msg getProRouterDeviceInfo(Device d) {
        Msg responseMsg = null;
        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
        proxyRequest.setPath("/api/v2/deviceInfo");
        responseMsg = switchInterface.call(proxyRequest);
        return responseMsg;
    }

    /**
     * Returns the unmodified proxy reply for a GET of /api/v2/wanProfiles, a list read by
     * proRouterDeviceInfo and portDetails.
     */
    public Msg wanProfiles(Device d) {
        Msg responseMsg = null;
        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
        proxyRequest.setPath("/api/v2/wanProfiles");
        responseMsg = switchInterface.call(proxyRequest);
        return responseMsg;
    }

    /**
     * Returns the unmodified proxy reply for a GET of /api/v2/vlan, whose vlanConfig list carries
     * vlanId, name, ipInfo, managementVlan and assignedUntagPort.
     */
    @Override
    public Msg proRouterVlan(Device d) {
        Msg responseMsg = null;
        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
        proxyRequest.setPath("/api/v2/vlan");
        responseMsg = switchInterface.call(proxyRequest);
        return responseMsg;
    }

    @Override
    public Msg proRouterDeviceInfo(Long siteId, String serial, int page, int pageSize) {
        Msg msg = new Msg();
        try {
            Device device = getApDeviceFromDb(siteId, serial);
            ExecutorService executorService = Executors.newFixedThreadPool(2);
            Future<Msg> deviceApiCallFuture = executorService.submit(() -> getProRouterDeviceInfo(device));

            Msg deviceApiCall;
            try {
                deviceApiCall = deviceApiCallFuture.get();
            } finally {
                executorService.shutdown();
            }
            Msg vlanDetails = proRouterVlan(device);
            Msg wanData = wanProfiles(device);
            //Declared total varibale as a long
            long total = 0;
            LOG.info("all api resp {},{},{}", deviceApiCall, vlanDetails, wanData);
            Msg deviceInfo = new Msg();
            Msg profileList = new Msg();
            if (deviceApiCall.getResp().getRespCode() == 0 && vlanDetails.getResp().getRespCode() == 0 && wanData.getResp().getRespCode() == 0) {
                HashMap<String, Object> deviceData = ONode.deserialize(ONode.stringify(deviceApiCall.get("deviceInfo")));
                List<HashMap<String, Object>> vlan = ONode.deserialize(ONode.stringify(vlanDetails.get("vlanConfig")));
                List<HashMap<String, Object>> wanProfiles = ONode.deserialize(ONode.stringify(wanData.get("wanProfiles")));
                LOG.info("wanProfiles after if con {}", wanProfiles);
                deviceInfo.put("status", 0);
                deviceInfo.put("sysName", deviceData.get("sysName"));
                deviceInfo.put("model", deviceData.get("productId"));
                deviceInfo.put("serial", deviceData.get("sysSerialNum"));
                deviceInfo.put("macAddress", deviceData.get("sysMacAddr"));
                deviceInfo.put("fwVersion", deviceData.get("sysFWVersion"));
                deviceInfo.put("sysTemperature", deviceData.get("sysTemperatureCelsius"));
                //memory and cpu utilization
                deviceInfo.put("memUtilization", deviceData.get("sysMemUtil"));
                deviceInfo.put("cpuUtilization", deviceData.get("sysCpuUtil"));
                //format the sysUpTime in days Hrs Mins
                int sysUpTime = Integer.valueOf((String) deviceData.get("sysUpTime"));
                int seconds = sysUpTime;
                int days = seconds / (24 * 3600);
                int remainingSeconds = seconds % (24 * 3600);
                int hours = remainingSeconds / 3600;
                remainingSeconds = remainingSeconds % 3600;
                int minutes = remainingSeconds / 60;
                deviceInfo.put("sysUpTime", days + " " + "Days" + " " + hours + " " + "Hrs" + " " + minutes + " " + "Mins");
                //Fan is boolean based we add the 1 to true and 0 to false
                if (!deviceData.get("sysFanSpeedRPM").equals(0)) {
                    deviceInfo.put("fan", 1);
                } else {
                    deviceInfo.put("fan", 0);
                }
                // The LAN address is the ipInfo.ipAddr of the first VLAN flagged managementVlan 1;
                // with none flagged, lanIpAddress is not set.
                for (HashMap<String, Object> vlanConfig : vlan) {
                    // Check if "managementVlan" is1
                    if (vlanConfig.get("managementVlan").equals(1)) {
                        Map<String, Object> ipInfo = (Map<String, Object>) vlanConfig.get("ipInfo");
                        //this is the Ip Address of the management vlan
                        String ipAddress = (String) ipInfo.get("ipAddr");
                        deviceInfo.put("lanIpAddress", ipAddress);
                        break;
                    }
                }
                List<SiteProfileDTO> siteProfileList = profileService.siteProfilelist(siteId);
                if (!vlan.isEmpty()) {
                    List<HashMap<String, Object>> profileListData = new ArrayList<>();
                    for (HashMap<String, Object> vlanConfig : vlan) {
                        Msg profileData = new Msg();
                        profileData.remove("resp");
                        // Each VLAN takes the color of the first site profile that uses it as
                        // data, audio or control VLAN or in its VLAN list; with no match, or a
                        // match with an empty color, color stays "".
                        int vlanId = Integer.parseInt(vlanConfig.get("vlanId").toString());
                        // declared empty string as color
                        String color = "";
                        // Look up the site profile using this vlan to take its color
                        Optional<SiteProfileDTO> currentProfile = siteProfileList.stream()
                                .filter(siteProfile -> siteProfile.getVlanId() == vlanId || siteProfile.getAudioVlanId() == vlanId || siteProfile.getControlVlanId() == vlanId || siteProfile.getVlans().stream().anyMatch(multi -> multi.getVlanId() == vlanId)).findFirst();
                        if (currentProfile.isPresent() && !StringUtils.isNullOrEmpty(currentProfile.get().getColor())) {
                            color = currentProfile.get().getColor();
                        }
                        LOG.info("vlanConfig {}", ONode.stringify(vlanConfig));
                        profileData.put("vlanId", vlanId);
                        profileData.put("profileName", vlanConfig.get("name"));
                        Map<String, Object> ipaddress = (Map<String, Object>) vlanConfig.get("ipInfo");
                        profileData.put("ipAddress", ipaddress.get("ipAddr"));
                        profileData.put("color", color);
                        profileData.put("profileType", vlanConfig.get("profileType"));
                        profileListData.add(profileData);
                    }
                    //total number of profiles
                    total = profileListData.size();
                    profileList.put("profileData", profileListData);
                }
                long enabled = 0;
                //Created Empty Arraylist for Storing the Enabled Wan Index and Ip Address based on the Entry.
                List<Map<Integer, String>> listOfwanIpAddress = new ArrayList<>();

                // Example: wan 0 enabled with one address and wan 1 disabled gives enabled = 1,
                // wanIpAddress holding one {0: address} entry, and wanMode Single-WAN. Only
                // exactly two enabled profiles report Dual-WAN.
                for (HashMap<String, Object> profile : wanProfiles) {
                    Map<String, Object> wanIp = (Map<String, Object>) profile.get("ipv4Settings");
                    //here we check profile enabled for the single wan or dual wan based on the enabled wan and it's index
                    if (profile.get("enabled").equals(1)) {
                        enabled = enabled + 1;
                        Map<Integer, String> ipEntry = new HashMap<>();
                        ipEntry.put((Integer) profile.get("wanIdx"), (String) wanIp.get("ipAddr"));
                        listOfwanIpAddress.add(ipEntry);
                    }
                }
                //here we insert the wanIpAddress Key and value pair are index and the IP Address
                deviceInfo.put("wanIpAddress", listOfwanIpAddress);
                if (enabled == 2) {
                    //Assigned the string key for the WanMode to identify the dual or single wan
                    deviceInfo.put("wanMode", "Dual-WAN");
                } else {
                    deviceInfo.put("wanMode", "Single-WAN");
                }
            } else {
                msg.getResp().setRespCode(ErrorCode.UNABLE_TO_FETCH_DEVICE_INFO_DETAILS);
            }
            profileList.remove("resp");
            deviceInfo.remove("resp");
            profileList.put("total", total);
            profileList.put("pageSize", pageSize);
            profileList.put("pageIndex", page);
            msg.put("proRouterDeviceInfo", deviceInfo);
            msg.put("profileList", profileList);
            LOG.info("proRouterDeviceInfo msg {}", msg);
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            LOG.error("handled execution exception ", e);
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        } catch (FlowException fe) {
            LOG.error("handled flow exception ", fe);
            msg.setResp(fe.getMsg().getResp());
        } catch (Exception e) {
            LOG.error("Exception Error for the proRouterDeviceInfo", e);
            msg.setRespCode(ErrorCode.UNABLE_TO_FETCH_DEVICE_INFO_DETAILS);
        }
        return msg;
    }

    @Override
    public Msg portDetails(Long siteId, String serial) {
        Msg msg = new Msg();
        List<HashMap<String, Object>> allPortDetails = new ArrayList<>();

        try {
            Device failedLoginCheck = db1.table("device")
                    .whereEq("site_id", siteId)
                    .andEq("serial",serial)
                    .selectItem("*",Device.class);
            if (failedLoginCheck.getFailedLogin() == 1) {
                msg.setRespCode(ErrorCode.DEVICE_LOGIN_FAILED);
                return msg;
            }
            // Fetch the device based on siteId and serial
            Device device = getApDeviceFromDb(siteId, serial);
            // Fetch all the port details from pro router switch
            Msg portFunc = portStatus(device);
            Msg vlanDetails = proRouterVlan(device); // call the vlan endpoint for data based on the vlan
            Msg wanData = wanProfiles(device); // call the wan endpoint for data based on the wan

            List<HashMap<String, Object>> portInterface = ONode.deserialize(ONode.stringify(portFunc.get("ifConfig"))); // from ifConfig extract the data to list of maps
            List<HashMap<String, Object>> vlan = ONode.deserialize(ONode.stringify(vlanDetails.get("vlanConfig"))); // from vlanConfig extract the data to list of maps
            List<ONode> wanProfiles = ONode.deserialize(ONode.stringify(wanData.get("wanProfiles"))); //from wanProfile extract the data to a list

            // Check if all responses are successful in terms of respCode
            if (portFunc.getResp().getRespCode() == 0 && vlanDetails.getResp().getRespCode() == 0 && wanData.getResp().getRespCode() == 0) {
                // Iterate over the portInterface list to extract port details
                for (HashMap<String, Object> eachPort : portInterface) {
                    Msg portData = new Msg(); // Msg object to hold the details of each port

                    // Extract the ifindex from the eachport list
                    int ifindex = (int) eachPort.get("ifindex");
                    // ifindex below 5 is used for the lan
                    if (ifindex < 5) {
                        portData.put("portType", eachPort.get("ifname").toString().substring(0,3)); // Assign lan details based on portType
                        // ifindex 5 may be used for the second wan
                    } else if (ifindex == 5) {
                        // For ifindex 5 the list must hold at least two wan profiles, or get(1)
                        // throws. The port is typed "wan" with the profile's address only when
                        // that profile has wanIdx 1 and is enabled; otherwise it falls back to the
                        // ifname prefix.
                        ONode wanIndx2 = ONode.load(wanProfiles.get(1)); // extracting the list of object
                        // wanIndx2 checking the condition wanIdx = 1 then enabled value is 1 or  for dual wan index its enabled to the portType and ipAddress.
                        if (wanIndx2.get("wanIdx").getInt() == 1 && wanIndx2.get("enabled").getInt() == 1) {
                            portData.put("portType", "wan");
                            portData.put("ipAddr", wanIndx2.get("ipv4Settings").get("ipAddr"));
                        } else {
                            portData.put("portType", eachPort.get("ifname").toString().substring(0,3));
                        }
                        // ifindex 6 is used for the first wan
                    } else if (ifindex == 6) {
                        // For ifindex 6, when the first profile has wanIdx 0 and is enabled, the
                        // port gets that address and its ifname prefix; otherwise the port has no
                        // portType at all.
                        ONode wanIndx1 = ONode.load(wanProfiles.get(0));
                        // wanIndx1 checking the condition wanIdx = 0 then enabled value is 1 or  for signle wan index its enabled to the portType and ipAddress.
                        if (wanIndx1.get("wanIdx").getInt() == 0 && wanIndx1.get("enabled").getInt() == 1) {
                            portData.put("ipAddr", wanIndx1.get("ipv4Settings").get("ipAddr"));
                            portData.put("portType", eachPort.get("ifname").toString().substring(0,3));
                        }
                    }

                    // Add port details to the Msg object
                    portData.put("linkState", eachPort.get("linkState"));
                    portData.put("portLabel", eachPort.get("ifname"));
                    portData.put("configSpeed", eachPort.get("physicalMode"));
                    portData.put("linkSpeed", eachPort.get("linkSpeed"));
                    portData.put("mediaType", eachPort.get("mediaType"));

                    // Populate vlanId if the ifindex matches an untagged port in the vlan list
                    for (HashMap<String, Object> eachVlan : vlan) {
                        // this assign the value based assignedUntagPort value if it contains the ifindex
                        List<Integer> assignedUntagPort = (List<Integer>) eachVlan.get("assignedUntagPort");
                        // validating the values ifindex is present in assignUntagPort or not if it is present getting the vlanId from vlan
                        if (assignedUntagPort.contains(eachPort.get("ifindex"))) {
                            // under assignedUntagPort if ifindex values equal to eachport ifindex then assign the vlanId
                            portData.put("vlanId", eachVlan.get("vlanId"));
                            Map<String, Object> ipInfo = (Map<String, Object>) eachVlan.get("ipInfo");
                            //this is the Ip Address of this vlan
                            String ipAddress = (String) ipInfo.get("ipAddr");
                            portData.put("ipAddr", ipAddress);
                        }
                    }
                    // Remove the response object from the Msg
                    portData.remove("resp");
                    // Add the port data to the allPortDetails list
                    allPortDetails.add(portData);
                    LOG.info("allPortDetails {}", allPortDetails);
                }
            } else {
                // If any response failed, set the respCode to unable to fetch the port details
                msg.getResp().setRespCode(ErrorCode.UNABLE_TO_FETCH_THE_PORT_DETAILS);
            }
            // Add the model and all port details to the response message
            msg.put("model", device.getSwitchModel());
            msg.put("allPortDetails", allPortDetails);

        } catch (FlowException fe) {
            LOG.error("handled flow exception ", fe);
            msg.setResp(fe.getMsg().getResp());
        } catch (Exception e) {
            LOG.error("handled general exception ", e);
            msg.setRespCode(ErrorCode.UNABLE_TO_FETCH_THE_PORT_DETAILS);
        }
        return msg;
    }

    /**
     * Returns the unmodified proxy reply for a GET of /api/v2/interface, whose ifConfig list
     * portDetails walks.
     */
    public Msg portStatus(Device d) {
        Msg responseMsg = null;
        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
        proxyRequest.setPath("/api/v2/interface");
        responseMsg = switchInterface.call(proxyRequest);
        return responseMsg;
    }

    @Override
    public Msg proRouterFwVersion(Long siteId, String serial) {
        Msg msg = new Msg();
        String currentFw = "";
        String backupFw = "";
        try {
            Device device = getApDeviceFromDb(siteId, serial);
            Msg deviceInfoCall = getProRouterDeviceInfo(device);
            if (deviceInfoCall.getResp().getRespCode() == 0) {
                HashMap<String, Object> deviceDetails = ONode.deserialize(ONode.stringify(deviceInfoCall.get("deviceInfo")));
                currentFw = deviceDetails.get("sysFWVersion") != null ? deviceDetails.get("sysFWVersion").toString() : "";
                backupFw = !deviceDetails.get("altSysVersion").equals("--") ? deviceDetails.get("altSysVersion").toString() : "";
            } else {
                msg.getResp().setRespCode(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
            }
        } catch (FlowException fe) {
            LOG.error("handled flow exception ", fe);
            msg.setResp(fe.getMsg().getResp());
        } catch (SQLException se) {
            LOG.error("handled SQL exception: ", se);
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("Exception Error for the ProRouterFwVersion", e);
        }
        msg.put("currentFirmware", currentFw);
        msg.put("backupFirmware",backupFw);
        return msg;
    }

    @Override
    public Msg deleteFile(@NonNull final String fileName) {
        Msg returnMsg = new Msg();
        // only plain file names inside the site directory may be deleted
        if (fileName.contains("..") || fileName.contains("/") || fileName.contains("\\")) {
            LOG.error("rejected file name outside the site directory: {}", fileName);
            returnMsg.setRespCode(ErrorCode.FILE_DELETE_FAILED);
            return returnMsg;
        }
        String filePath = "." + File.separator + "site" + File.separator + fileName;
        try {
            Files.delete(Path.of(filePath));
            LOG.info("File:{} deleted", filePath);
        } catch (NoSuchFileException noSuchFileException) {
            LOG.error("handled noSuchFileException", noSuchFileException);
            returnMsg.setRespCode(ErrorCode.FILE_NOT_EXISTS);
        } catch (IOException ioException) {
            LOG.error("handled ioException", ioException);
            returnMsg.setRespCode(ErrorCode.IO_EXCEPTION);
        } catch (SecurityException securityException) {
            LOG.error("handled securityException", securityException);
            returnMsg.setRespCode(ErrorCode.FILE_DELETE_FAILED);
        } catch (Exception e) {
            LOG.error("handled general exception", e);
            returnMsg.setRespCode(ErrorCode.FILE_DELETE_FAILED);
        }

        return returnMsg;
    }

    @Override
    public Msg getOperateDetails(String operateMode, String wanMode, String serial) {
        Msg msg = new Msg();
        HashMap<String, Object> operateDetails = new HashMap<>();
        Msg opeRadioChannels = new Msg();
        Map<String, Object> requestBody = new HashMap<>();
        try {
            ProxyRequest proxyRequest = new ProxyRequest("POST", serial);
            proxyRequest.setPath("/api/v2/getRadioChannelDefault");
            requestBody.put("operateMode", operateMode);
            proxyRequest.setBody(ONode.stringify(requestBody));
            opeRadioChannels = switchInterface.call(proxyRequest);
            LOG.info("opeRadioChannels {}", opeRadioChannels.getResp().getRespCode());
            if (opeRadioChannels.getResp().getRespCode() == 0) {
                HashMap<String, Object> opeData = (HashMap<String, Object>) opeRadioChannels.get(wanMode);
                operateDetails.put("txPower", opeData.get("txPower"));
                operateDetails.put("channel", opeData.get("channel"));
                operateDetails.put("channelWidth", opeData.get("channelWidth"));
                operateDetails.put("channelList", opeData.get("channelList"));
                HashMap<String, String> channelWidth = (HashMap<String, String>) opeData.get("channelWidthList");
                HashMap<String, String> channelWidthListData = new HashMap<>();
                if (channelWidth != null) {
                    for (String eachWidthList : channelWidth.keySet()) {
                        channelWidthListData.put(eachWidthList, channelWidth.get(eachWidthList));
                    }
                    operateDetails.put("channelWidthList", channelWidthListData);
                }
            }
            msg.put(wanMode, operateDetails);
            LOG.info("msg final data {}", msg);
        } catch (Exception e) {
            LOG.error("Exception Error for the getOperateDetails", e);
        }
        return msg;
    }
}
