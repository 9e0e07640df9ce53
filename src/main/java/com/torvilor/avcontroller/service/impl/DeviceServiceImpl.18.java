package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.RadiusDTO;
import com.torvilor.avcontroller.dto.Resp;
import com.torvilor.avcontroller.dto.VlanProfile;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.RouterHistory;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.WirelessService;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.exceptions.FlowException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.h2.jdbc.JdbcSQLSyntaxErrorException;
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
     * Serials currently being onboarded or synced. updateRouterAndApState leaves their rows alone.
     * The set is static, so every instance shares it.
     */
    public static CopyOnWriteArraySet<String> DEVICES_IN_ONB_OR_SYNC_THREAD = new CopyOnWriteArraySet<>(); // sn list

    @Inject
    SwitchInterface switchInterface;

    @Inject
    SiteService siteService;

    @Inject
    DeviceService deviceService;

    @Inject
    WirelessService wirelessService;

    /**
     * Maps a serial to the periodic status check started by apRebootSleep. The task removes its
     * own entry on timeout.
     */
    public static Map<String, ScheduledFuture<?>> scheduledFutureDeviceStatusCheckMap = new ConcurrentHashMap<>();

    private static Logger LOG = LoggerFactory.getLogger(DeviceServiceImpl.class);


    /**
     * Reboots the device when needed and marks its status. It then polls the status every
     * DEVICE_STATUS_CHECK_INTERVAL ms, starting after DEVICE_STATUS_CHECK_INITIAL_DELAY_FOR_REBOOT
     * ms, until PROVISIONING_WAIT_TIMEOUT ms have passed since scheduling. On success the returned
     * Msg is the one built here. Any failure also runs the timeout status handler.
     */
    public Msg apRebootSleep(Device device, boolean fwSupportAutoReboot) {
        LOG.info("DeviceServiceImpl apRebootSleep started.. fwSupportAutoReboot: {}", fwSupportAutoReboot);
        Msg msg = new Msg();
        try{
            // reboot explicitly only when the firmware does not reboot on its own
            if(fwSupportAutoReboot == false && (setToReboot(device).getResp().getRespCode() != 0)) {
                throw new FlowException(ErrorCode.ONBOARD_AP_FAILED);
            }
            // Status 7 is written before the checker is scheduled, so the first check already sees
            // it. The call goes through the injected DeviceService, not this.
            deviceService.signDeviceStatus(device.getSerial(), 7);
            LocalDateTime schedulerStartedAt = LocalDateTime.now();
            LOG.info("device status scheduler started for {} will trigger after delay of : {} ms", device.getSerial(), Constants.DEVICE_STATUS_CHECK_INITIAL_DELAY_FOR_REBOOT);
            // One thread per call, so fixed-rate runs of this check never overlap and a slow run
            // delays the next.
            ScheduledThreadPoolExecutor scheduled = new ScheduledThreadPoolExecutor(1);
            // The future is stored under the serial so the task can find and cancel itself. The
            // entry has to be in the map before a run reaches the timeout branch.
            scheduledFutureDeviceStatusCheckMap.put(device.getSerial(), scheduled.scheduleAtFixedRate(() -> {
                try {
                    deviceStatusCheckForRebootSleep(device.getSerial());
                    // stop the periodic check once the provisioning timeout has passed
                    if (LocalDateTime.now().isAfter(schedulerStartedAt.plus(Constants.PROVISIONING_WAIT_TIMEOUT.longValue(), ChronoUnit.MILLIS))) {
                        // cancel(false) does not interrupt the run in progress, which is this one,
                        // so the remove below still executes.
                        scheduledFutureDeviceStatusCheckMap.get(device.getSerial()).cancel(false);
                        LOG.info("Scheduler thread closed after timeout limit exceeded {}", device.getSerial());
                        scheduledFutureDeviceStatusCheckMap.remove(device.getSerial());
                    }
                }catch(Exception e1) {
                    // Every exception is caught inside the task because the executor never runs a
                    // periodic task again once it throws.
                    LOG.error("general Exception handled {}", device.getSerial(), e1);
                }
            },Constants.DEVICE_STATUS_CHECK_INITIAL_DELAY_FOR_REBOOT, Constants.DEVICE_STATUS_CHECK_INTERVAL, TimeUnit.MILLISECONDS));
        }catch(FlowException fe)
        {
            LOG.error("Exception apRebootSleep received: {}", fe.getMsg().getResp().getRespMsg());
            handleApRouterApiRequestTimeout(device.getSerial(), "/api/v2/reboot");
            msg = fe.getMsg();
        }catch(Exception e)
        {
            LOG.error("DeviceServiceImpl Onboard failed apRebootSleep ");
            handleApRouterApiRequestTimeout(device.getSerial(), "DeviceServiceImpl.apRebootSleep");
            msg.setRespCode(ErrorCode.ONBOARD_AP_FAILED);
        }
        return msg;
    }

    /**
     * Sends an empty POST to the device's reboot endpoint on port 4443 with its security token and
     * session cookie. Connect waits up to 120 s and read up to 300 s. Only the "response" member
     * of a 200 reply is copied into the Msg. A non-200 reply gives FAILED_TO_GET_DATA_FROM_DEVICE.
     */
    public Msg setToReboot(Device device) {
        LOG.info("DeviceServiceImpl AP Reboot Process setToReboot...");
        Msg msg = new Msg();

        HttpURLConnection httpURLConnection = null;
        String URL_PATH = "https://" + device.getIpAddress() + ":4443/api/v2/reboot";
        int CONNECTION_TIMEOUT_MS = 120000;
        int READ_TIMEOUT_MS = 300000;
        try {

            URL url = new URL(URL_PATH);
            httpURLConnection =  (HttpURLConnection) url.openConnection();
            httpURLConnection.setRequestMethod("POST");
            httpURLConnection.setConnectTimeout(CONNECTION_TIMEOUT_MS);
            httpURLConnection.setReadTimeout(READ_TIMEOUT_MS);
            httpURLConnection.setRequestProperty("security", device.getToken());
            httpURLConnection.setRequestProperty("Cookie", "lhttpdsid=" + device.getSessionID());
            httpURLConnection.setRequestProperty("Content-Length", "0");
            // An empty body is written so the request goes out as a POST with zero-length content.
            httpURLConnection.setDoOutput(true);
            try(OutputStream outputStream = httpURLConnection.getOutputStream()){
                outputStream.write(new byte[0]);
            }
            httpURLConnection.connect();
            int respCode = httpURLConnection.getResponseCode();
            LOG.info("URL_PATH: {} resp code {}" ,URL_PATH, respCode);


            if (respCode == HttpURLConnection.HTTP_OK) {
                final InputStream inputStream = httpURLConnection.getInputStream();
                final byte[] bufferData = new byte[512];
                int bytesRead;
                final StringBuilder returnDataUtf = new StringBuilder();

                while ((bytesRead = inputStream.read(bufferData)) != -1) {
                    returnDataUtf.append(new String(bufferData, 0, bytesRead, StandardCharsets.UTF_8));
                }

                LOG.info("API Resp : {}", returnDataUtf.toString());

                HashMap<Object, Object> json = ONode.deserialize(returnDataUtf.toString(), HashMap.class);

                // Other top-level members are ignored. Without "response" the Msg keeps its
                // default Resp.
                json.forEach((key, value) ->{
                    if("response".equals(key))
                        msg.setResp(ONode.deserialize(ONode.stringify(value), Resp.class));
                });

                inputStream.close();
            }else{
                msg.setRespCode(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
            }

        } catch (IOException | CancellationException e) {
            LOG.error("DeviceServiceImpl Rebooting AP Device IO error:", e);
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
            return msg;
        }catch(Exception e) {
            LOG.error("DeviceServiceImpl Rebooting AP Device General error:", e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            return msg;
        }finally {
            if(httpURLConnection != null) {
                httpURLConnection.disconnect();
            }

        }

        return msg;
    }

    /**
     * Pushes the site's RADIUS settings to the device only when the site has one with an id;
     * otherwise the empty Msg is returned. Success stamps the sync time. Failure or any exception
     * runs the timeout status handler.
     */
    public Msg radiusConfig(Long siteId, String serial) {
        LOG.info("DeviceServiceImpl site: {}, serial: {}",siteId, serial);
        Msg msg = new Msg();
        try {
            RadiusDTO radius = wirelessService.findRadiusBySite(siteId);
            if(radius.getId() != null) {
                msg = wirelessService.addRadius(radius, serial);
                if(msg.getResp().getRespCode() == 0) {
                    updateDeviceLastSyncTime(serial);
                }else {
                    handleApRouterApiRequestTimeout(serial, "DeviceService.radiusConfig.wirelessService.addRadius");
                }
            }
        }catch (Exception e) {
            LOG.error("DeviceServiceImpl Rebooting AP Device error:",e);
            handleApRouterApiRequestTimeout(serial, "DeviceService.radiusConfig.Exception");
        }
        return msg;
    }

    @Override
    public Msg getMdnsGateway(Long siteId) {
        Msg returnMsg = new Msg();
        try {
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            // Picks the site's Router with status 1 and failed_login 0.
            Device device = db1.table("device").whereEq("site_id",siteId).andEq("status", 1).andEq("failed_login", 0).andEq("device_type", "Router").selectItem("*", Device.class);
            LOG.info("DeviceServiceImpl: getMdnsGateway {}", device.getSerial());
            LOG.info("DeviceServiceImpl: getMdnsGateway {}", ONode.stringify(device));
            // Any non-zero session result except 930006 leads to a fresh admin login with the site
            // password and one retry of the mDNS call. After 930006 or a failed login, the
            // returned Msg is left as constructed.
            Msg checkApSessionResp = switchInterface.checkDeviceSession(device);
            if(checkApSessionResp.getResp().getRespCode() == 0) {
                Msg mdnsGwStatusMsg = switchInterface.manageMdnsGateway(device, "GET", "");
                if(mdnsGwStatusMsg.getResp().getRespCode() == 0) {
                    returnMsg.put("mdnsGw", mdnsGwStatusMsg.get("mdnsGw"));
                    returnMsg.setRespCode(ErrorCode.SUCCESS);
                }else {
                    returnMsg.setRespCode(mdnsGwStatusMsg.getResp().getRespCode());
                }
            }else if(checkApSessionResp.getResp().getRespCode() != 930006){
                // The stored site password is decoded with AESDncode, keyed by
                // Constants.getVerionMd5(), before login.
                String sitePass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
                LOG.info("Calling tryLogin from getMdnsGateway:");
                Msg loginResponse = switchInterface.tryLogin(device, "admin", sitePass);
                if(loginResponse.getResp().getRespCode() == 0) {
                    // The session id and token from the login replace those on the device before
                    // the retry.
                    device = setSessionIdAndSecurityToken(loginResponse, device);
                    Msg mdnsGwStatusMsg = switchInterface.manageMdnsGateway(device, "GET", "");
                    if(mdnsGwStatusMsg.getResp().getRespCode() == 0) {
                        returnMsg.put("mdnsGw", mdnsGwStatusMsg.get("mdnsGw"));
                        returnMsg.setRespCode(ErrorCode.SUCCESS);
                    }else {
                        returnMsg.setRespCode(mdnsGwStatusMsg.getResp().getRespCode());
                    }
                }
            }

        }catch (FlowException fe) {
            LOG.error("Exception occurred: {}", fe.getMsg().getResp().getRespMsg());
            returnMsg = fe.getMsg();
        }catch (SQLException se) {
            LOG.error("SQLException occurred: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        }

        return returnMsg;
    }

    /**
     * Follows the same session and re-login flow as getMdnsGateway, but sends flag with POST and
     * returns no data.
     */
    @Override
    public Msg setMdnsGateway(Long siteId, String flag) {
        Msg returnMsg = new Msg();
        try {
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            Device device = db1.table("device").whereEq("site_id",siteId).andEq("status", 1).andEq("failed_login", 0).andEq("device_type", "Router").selectItem("*", Device.class);
            LOG.info("DeviceServiceImpl: setMdnsGateway {}", device.getSerial());
            Msg checkApSessionResp = switchInterface.checkDeviceSession(device);
            if(checkApSessionResp.getResp().getRespCode() == 0) {
                Msg mdnsGwStatusMsg = switchInterface.manageMdnsGateway(device, "POST", flag);
                if(mdnsGwStatusMsg.getResp().getRespCode() == 0) {
                    returnMsg.setRespCode(ErrorCode.SUCCESS);
                }else {
                    returnMsg.setRespCode(mdnsGwStatusMsg.getResp().getRespCode());
                }
            }else if(checkApSessionResp.getResp().getRespCode() != 930006){
                String sitePass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
                LOG.info("Calling tryLogin from setMdnsGW:");
                Msg loginResponse = switchInterface.tryLogin(device, "admin", sitePass);
                if(loginResponse.getResp().getRespCode() == 0) {
                    device = setSessionIdAndSecurityToken(loginResponse, device);
                    Msg mdnsGwStatusMsg = switchInterface.manageMdnsGateway(device, "POST", flag);
                    if(mdnsGwStatusMsg.getResp().getRespCode() == 0) {
                        returnMsg.setRespCode(ErrorCode.SUCCESS);
                    }else {
                        returnMsg.setRespCode(mdnsGwStatusMsg.getResp().getRespCode());
                    }
                }
            }

        }catch (FlowException fe) {
            LOG.error("Exception occurred: {}", fe.getMsg().getResp().getRespMsg());
            returnMsg = fe.getMsg();
        }catch (SQLException se) {
            LOG.error("SQLException occurred: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        }

        return returnMsg;
    }


    /**
     * Sets inter-VLAN routing to 1 on every profile when flag equals "Enable" in any letter case,
     * and to 0 otherwise. The list is changed in place before it is sent.
     */
    private Msg fetchAndUpdateVlanProfiles(Device device, String flag, List<VlanProfile> vlanProfileList) {
        Msg returnMsg = new Msg();
        try {

            LOG.info("DeviceServiceImpl: vlanProfileList before {}",ONode.stringify(vlanProfileList));
            for(VlanProfile vlanProfile: vlanProfileList) {
                if(flag.equalsIgnoreCase("Enable")) {
                    vlanProfile.setInterVlanRouting(1);
                }else {
                    vlanProfile.setInterVlanRouting(0);
                }
            }
            LOG.info("DeviceServiceImpl: vlanProfileList {}",ONode.stringify(vlanProfileList));
            Msg updateVlanProfilesMsg = switchInterface.updateVlanProfiles(device, vlanProfileList);
            if(updateVlanProfilesMsg.getResp().getRespCode() != 0) {
                returnMsg.setRespCode(ErrorCode.FAILED_TO_UPDATE_ROUTER_VLAN_INFO);
            }
        }catch(Exception e) {
            LOG.error("general exception ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }

        return returnMsg;
    }




    /**
     * Returns null when the site has no router history or its serial is blank. Otherwise the
     * device row is returned with token, LAN id, session id and onboarded status taken from the
     * history row.
     */
    @Override
    public Device getRouterInSite(Long siteId) throws FlowException{
        Device device=null;
        try {
            RouterHistory routerHistory = db1.table("router_history").whereEq("site_id",siteId).selectItem("*", RouterHistory.class);
            if(routerHistory != null && !StringUtils.isNullOrEmpty(routerHistory.getSerial())) {
                device = db1.table("device").whereEq("serial", routerHistory.getSerial()).selectItem("*", Device.class);
                device.setToken(routerHistory.getToken());
                device.setLanId(routerHistory.getLanId());
                device.setSessionID(routerHistory.getSessionId());
                device.setOnboardedStatus(routerHistory.getOnboardedStatus());
            }
        } catch (SQLException sqe) {
            LOG.error("handled sql exception: ", sqe);
            throw  new FlowException(ErrorCode.DB_EXCEPTION);
        }
        return device;
    }

    /**
     * Removes every history row of the site. Deleting none is not an error.
     */
    @Override
    public void deleteRouterInRouterHistory(Long siteId) throws FlowException {
        long deletedCount;
        try {
            deletedCount = db1.table("router_history").whereEq("site_id",siteId).delete();
        } catch (SQLException sqe) {
            LOG.error("handled sql exception: ", sqe);
            throw new FlowException(ErrorCode.DB_EXCEPTION);
        }
        LOG.info("deleted router history from site:{} deletedCount:{}",siteId,deletedCount);
    }

    @Override
    public void updateAllRouterTz(){
        List<Device> deviceList = null;
        try {
            deviceList = db1.table("device").whereEq("device_type","Router").andEq("status", 1).andEq("failed_login", 0).selectList("*",Device.class);
        } catch (SQLException e) {
            LOG.error("updateAllRouterTz: handled sql exception: ", e);
        }
        // If the query failed, deviceList stays null and no update runs.
        if(deviceList != null && !deviceList.isEmpty()) {
            for (Device eachDevice : deviceList) {
                // One thread per router. On success retryCount is set to 0, and the finally block
                // then decrements it to -1, which ends the loop. With no success the loop makes
                // three attempts (3, 2, 1) with no pause between them.
                new Thread(() -> {
                    int retryCount = 3;
                    while (retryCount > 0) {
                        try {
                            Msg updateRouterTzResp = updateRouterTz(eachDevice.getSerial());
                            if (updateRouterTzResp.getResp().getRespCode() == 0) {
                                LOG.info("Updated router timezone successfully for : {}", eachDevice.getSerial());
                                retryCount = 0;
                            }
                        } catch (Exception e1) {
                            LOG.info("Exception occurred while  : {}", eachDevice.getSerial());
                        } finally {
                            retryCount--;
                            LOG.info("{} more attempts left to update timezone for router : {}", retryCount, eachDevice.getSerial());
                        }
                    }
                }).start();
            }

        }
    }

    /**
     * Moves Router and AP rows in status 3 or 5 to 6 when onboarded status is 0, or to 2 when it
     * is 1. Serials held in DEVICES_IN_ONB_OR_SYNC_THREAD are skipped. A syntax error on the query
     * or a failed row update repeats the whole pass while counter is above 0, so counter 2 allows
     * at most three passes.
     */
    @Override
    public void updateRouterAndApState(final int counter){
        LOG.info("Update router and ap device states completed after engage login with recursion counter: {}",counter);

        final Set<String> devicesToBeMonitored = Set.of("Router","AP");

        try {
            {

                boolean tryAgain = false;
                try {
                    final List<Device> deviceList = db1.table("device").whereIn("device_type", devicesToBeMonitored).andIn("status", Set.of(3, 5)).selectList("*", Device.class);
                    for(final Device eachDevice: deviceList ){
                        if(DEVICES_IN_ONB_OR_SYNC_THREAD.contains(eachDevice.getSerial())){
                            continue;
                        }
                        // updating device table with new status
                        Integer updateStatusValue = null;
                        if(eachDevice.getOnboardedStatus() == 0){
                            updateStatusValue = 6;
                        }
                        else if(eachDevice.getOnboardedStatus() == 1){
                            updateStatusValue = 2;
                        }
                        else
                        {
                            LOG.error("Invalid onboarded status value {} for device {}",eachDevice.getOnboardedStatus(), eachDevice.getSerial());
                        }

                        if(updateStatusValue != null) {

                            try {
                                final int ifUpdated = db1.table("device").whereEq("serial", eachDevice.getSerial()).set("status", updateStatusValue).update();
                                LOG.info("device table updated with new status: {} ifUpdated:{} for device:{}",updateStatusValue, ifUpdated,eachDevice.getSerial());
                            } catch (SQLException sqe) {
                                LOG.error("Status update failed for device {}", eachDevice.getSerial());
                                LOG.error("handled JdbcSQLSyntaxErrorException: ", sqe);
                                tryAgain = true;
                            }
                        }
                    }
                }
                catch(final JdbcSQLSyntaxErrorException sqe){
                    // Caught before SQLException, which it extends, so this case reaches the
                    // retry.
                    LOG.error("handled JdbcSQLSyntaxErrorException: ",sqe);
                    tryAgain = true;
                }
                catch (SQLException sqe) {
                    // Other SQL errors on the query end the pass with no retry.
                    LOG.error("handled sql exception in thread: ",sqe);
                }
                if(tryAgain & counter>0) {
                    LOG.info("trying again........");
                    updateRouterAndApState(counter - 1);
                }
            }
        }
        catch(Exception exception){
            LOG.error("handled general exception: ",exception);
        }
    }

    /**
     * Stores local time as a string formatted with Constants.TIMESTAMP_FORMAT. Errors are only
     * logged.
     */
    @Override
    public void updateDeviceLastSyncTime(final String serial){
        try {
            final String lastSyncedAt = LocalDateTime.now().format(Constants.TIMESTAMP_FORMAT);
            final int ifUpdated = db1.table("device").whereEq("serial", serial).set("last_sync_provision_updated",lastSyncedAt).update();
            LOG.info("device table updated with latest sync time:{} ifUpdated:{} for device:{}",lastSyncedAt, ifUpdated,serial);

        } catch (final SQLException sqe) {
            LOG.error("handled sql exception for device {} ",serial,sqe);
        }
        catch(final Exception exception){
            LOG.error("handled general exception: ",exception);
        }
    }

    @Override
    public void setOnboardedState(final String serial, final boolean ifOnboarded){

        try {
            final Set<String> devicesToBeMonitored = Set.of("Router","AP");

            final int onboardedStatus = ifOnboarded ? 1 : 0;
            // andNeq limits the write to rows whose value actually changes. ifUpdated is therefore
            // 0 when the state is already set, the serial is unknown, or the device is not a
            // Router or AP.
            final int ifUpdated = db1.table("device").whereEq("serial", serial).andIn("device_type", devicesToBeMonitored).andNeq("onboarded_status",onboardedStatus).set("onboarded_status",onboardedStatus).update();
            LOG.info("device table updated with onboarded_status :{} ifUpdated :{} for device:{}",ifOnboarded,ifUpdated,serial);
        } catch (final SQLException sqe) {
            LOG.error("handled sql exception ",sqe);
        }
        catch(final Exception exception){
            LOG.error("handled general exception: ",exception);
        }
    }

    /**
     * Acts only when some Router or AP row is in status 3 or 5; if none is, nothing is written.
     * Onboarded status 0 maps to 6 and 1 maps to 4, and any other value is only logged.
     */
    @Override
    public void handleApRouterApiRequestTimeout(final String serial, final String api){

        LOG.info("Triggering status update of device {} for request timeout for API {}",serial, api);
        try {
            final Set<String> devicesToBeMonitored = Set.of("Router","AP");
            final Device device = db1.table("device").whereIn("device_type", devicesToBeMonitored).andIn("status", Set.of(3, 5)).selectItem("*", Device.class);
            if(device!= null && !StringUtils.isNullOrEmpty(device.getSerial())){
                Integer updateStatusValue = null;
                if(device.getOnboardedStatus() == 0){
                    updateStatusValue = 6;
                }
                else if(device.getOnboardedStatus() == 1){
                    updateStatusValue = 4;
                }
                else
                {
                    LOG.error("Invalid onboarded status value {} for device {}",device.getOnboardedStatus(), device.getSerial());
                }

                if(updateStatusValue != null) {
                    // The row written is the one for the given serial, and failed_login is reset
                    // to 0 in the same update.
                    final int ifUpdated = db1.table("device").whereEq("serial", serial).set("status", updateStatusValue).set("failed_login", 0).update();
                    LOG.info("device table updated with status :{} ifUpdated:{} for device:{} failed for API: {}", updateStatusValue, ifUpdated, serial, api);
                }
            }
        } catch (final SQLException sqe) {
            LOG.error("handled sql exception ",sqe);
        }
        catch(final Exception exception){
            LOG.error("handled general exception: ",exception);
        }
    }

}
