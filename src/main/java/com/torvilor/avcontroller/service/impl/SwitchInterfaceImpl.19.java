package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.Resp;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.SiteUsers;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.StreamUtil;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.exceptions.FlowException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.weed.DbContext;
import org.slf4j.Logger;

/**
 * Device calls for switches and APs. Most go through call() with a ProxyRequest addressed by
 * serial; the login and session checks open HTTPS connections directly to the device IP on port
 * 4443.
 */
@Component
public class SwitchInterfaceImpl implements SwitchInterface {
    private static List<String> ex = new ArrayList<>();
    private static Logger LOG;
    DbContext db1 = Config.db1;

    /**
     * Posts {"user":{"name","password"}} to the device login API. Every failure is logged and
     * swallowed, so a timeout, refused connection or empty reply all come back as IO_EXCEPTION. A
     * non-empty reply is unwrapped from its "resp" field.
     */
    @Override
    public Msg checkSSLoginPassword(String ip, String username, String password) {
        LOG.info("checkSSLoginPassword ipAddress: {}", ip);
        Msg msg = new Msg();
        // A null password is sent as an empty string, which also keeps the length log below from
        // failing.
        if (password == null) {
            password = "";
        }
        String message = "";
        try {
            URL url = null;
            Map m = new HashMap();
            Map m1 = new HashMap();
            m.put("user", m1);
            m1.put("name", username);
            m1.put("password", password);
            url = new URL("https://" + ip + ":4443/api/v1/login");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");

            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

            // The connect timeout is 5 s but the read timeout is 60 s, so a reachable device gets
            // up to a minute to answer the login.
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(60000);
            String body = ONode.stringify(m);
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(body);
            writer.flush();

            conn.connect();

            InputStream inputStream = conn.getInputStream();
            // The reply is read in 20480-byte chunks and each chunk is decoded as UTF-8 before
            // appending.
            byte[] data = new byte[20480];

            StringBuilder sb = new StringBuilder();
            int length = 0;
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            // Only the password length is logged, never its value.
            LOG.info("checkSSLoginPassword ip:{} ,{} res:{}", ip, password.length(), message);
            inputStream.close();
            conn.disconnect();

        } catch (SocketTimeoutException e) {
            LOG.error("checkSSLoginPassword login connection timed out: {}", e.getMessage());
        } catch (Exception e) {
            LOG.error("login error:", e);
        }
        LOG.info("checkSSLoginPassword message : {}", ONode.stringify(message));
        // An empty message here means nothing usable was read, whatever the cause.
        if (StringUtil.isEmpty(message)) {
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
        } else {
            ONode load = ONode.load(message);
            msg.setResp(ONode.deserialize(load.get("resp").getString(), Resp.class));

        }
        LOG.info("checkSSLoginPassword msg : {}", ONode.stringify(msg));
        return msg;
    }

    @Override
    public Msg getConnectClientsCount(Device eachAp, String mpskId) {
        // The MPSK id becomes the JSON key under connectedClients with an empty value. It is
        // concatenated in as is, so it must not contain quotes or backslashes.
        final String MPSK_CONNECTED_CLIENTS_API = "/api/v2/mpskConnectedClients";
        long startTimer = System.currentTimeMillis();
        LOG.info("Invoked call for device:{}", eachAp.getSerial());
        ProxyRequest proxyRequest = new ProxyRequest("POST", eachAp.getSerial());
        proxyRequest.setPath(MPSK_CONNECTED_CLIENTS_API);
        proxyRequest.setBody("{\n" +
                "    \"system\": {\n" +
                "        \"monitor\": {\n" +
                "            \"mpskInfo\": {\n" +
                "                \"connectedClients\": {\n" +
                "                    \"" + mpskId + "\": \"\"\n" +
                "                }\n" +
                "            }\n" +
                "        }\n" +
                "    }\n" +
                "}");
        Msg connectedClients = call(proxyRequest);
        // The serial is added to the reply so callers collecting results for several APs can tell
        // them apart.
        connectedClients.put("serial", eachAp.getSerial());
        LOG.info("Time taken {}ms", ONode.stringify(System.currentTimeMillis() - startTimer));
        return connectedClients;
    }

    @Override
    public Msg enableRoamingScan(String serial, Long siteId) {
        LOG.debug("SwitchInterfaceImpl enableRoamingScan :  {}", serial);
        Msg msg = new Msg();
        Map requestBody = null;
        try {
            // The scan is requested with an empty JSON body.
            requestBody = new HashMap<>();

            ProxyRequest proxyRequest = new ProxyRequest("POST", serial);
            proxyRequest.setPath("/api/v2/enableRoamingScan");
            proxyRequest.setBody(ONode.stringify(requestBody));
            // r_timeout is 5 * 60 * 1000 = 300000 ms (five minutes), which gives the scan more
            // time than a normal proxied call.
            proxyRequest.getHeaders().put("r_timeout", String.valueOf(5 * 60 * 1000));
            LOG.debug("Enable Roaming Scan response Request:{}", ONode.stringify(proxyRequest));
            msg = call(proxyRequest);
            LOG.info("Enable Roaming Scan response msg {}", ONode.stringify(msg));
            // Only device code 0 maps to SUCCESS; any other code becomes ROAMING_SCAN_FAILED.
            if (msg.getResp().getRespCode() == 0) {
                msg.setRespCode(ErrorCode.SUCCESS);
            } else
                msg.setRespCode(ErrorCode.ROAMING_SCAN_FAILED);

        } catch (Exception ex) {
            LOG.error("Enable Roaming Scan Exception ", ex);
            msg.setRespCode(ErrorCode.ROAMING_SCAN_FAILED);
        }
        LOG.debug("Enable Roaming Scan response {}", msg);
        return msg;
    }

    @Override
    public Msg getRouterAllTimeZones(String serial) {
        Msg msg = new Msg();
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v2/getAllTimeZone");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg updateRouterTZ(String serial, Map<String, Object> tzMap) {
        // Sends {"timeSettings": tzMap}. On an exception the caller gets the empty Msg created
        // here, with no error code set.
        LOG.info("updateRouterTZ:");
        Msg msg = new Msg();
        Map requestBody = null;
        try {
            requestBody = new HashMap<>();

            requestBody.put("timeSettings", tzMap);
            LOG.info("updateRouterTZ requestBody {}", requestBody);
            ProxyRequest proxyRequest = new ProxyRequest("POST", serial);
            proxyRequest.setPath("/api/v2/setTimeSettings");
            proxyRequest.setBody(ONode.stringify(requestBody));
            msg = call(proxyRequest);
            LOG.info("updateRouterTZ response {}", msg);
        } catch (Exception e) {
            LOG.error("updateRouterTZ Exception:", e);
        }
        return msg;
    }

    @Override
    public Msg getRouterTimeSettings(String serial) {
        Msg msg = new Msg();
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v2/getTimeSettings");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg checkSessionByToken(Device device, String token, String sessionID) {
        LOG.info("SwitchInterfaceImpl checkSessionByToken : serial {}", device.getSerial());
        Msg msg = new Msg();
        String message = "";
        String api = "";
        // Type matching ignores case. Any other type leaves api empty, so the request goes to the
        // device root with no method or session headers set.
        if (device.getDeviceType().equalsIgnoreCase("switch")) {
            api = "/api/v1/session";
        } else if (device.getDeviceType().equalsIgnoreCase("AP")) {
            api = "/api/v2/checkSession";
        }
        try {
            Map m = new HashMap();
            URL url = new URL("https://" + device.getIpAddress() + ":4443" + api);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if (device.getDeviceType().equalsIgnoreCase("switch")) {
                conn.setRequestProperty("session", token);
                conn.setRequestMethod("GET");

            } else if (device.getDeviceType().equalsIgnoreCase("AP")) {
                conn.setRequestProperty("Cookie", "lhttpdsid=" + sessionID);
                conn.setRequestProperty("Security", token);
                conn.setRequestMethod("POST");
            }
            if (device.getDeviceType().equalsIgnoreCase("AP")) {
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(10000);
            } else {
                conn.setConnectTimeout(3000);
                conn.setReadTimeout(3000);
            }
            // Only the AP check writes a body (the serialized empty map). The switch GET sends
            // none.
            if (device.getDeviceType().equalsIgnoreCase("AP")) {
                String body = ONode.stringify(m);
                LOG.info("checkSessionByToken body: {}", body);
                OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                writer.write(body);
                writer.flush();

            }
            conn.connect();

            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[20480];

            StringBuilder sb = new StringBuilder();
            int length = 0;
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            LOG.info("checkSessionByToken ip:{}, res:{}", device.getIpAddress(), message);
            inputStream.close();
            conn.disconnect();
            LOG.info("SwitchInterfaceImpl checkSessionByToken  {} res:{}", device.getIpAddress(), message);
        } catch (SocketTimeoutException e) {
            LOG.error("checkSessionByToken connection timed out: {}", e.getMessage());
        } catch (Exception e) {
            LOG.error("checkSessionByToken login error:", e);
        }
        // Any exception above leaves message empty, so it is reported as IO_EXCEPTION.
        if (StringUtil.isEmpty(message)) {
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
        } else {

            ONode load = ONode.load(message);
            LOG.info("checkSessionByToken load res: {}", load);
            // Every type other than switch is read from "response", the AP field name.
            if (device.getDeviceType().equalsIgnoreCase("switch")) {
                msg.setResp(ONode.deserialize(load.get("resp").getString(), Resp.class));
            } else {
                msg.setResp(ONode.deserialize(load.get("response").getString(), Resp.class));
            }
        }
        LOG.info("checkSessionByToken res: {}", msg);
        return msg;
    }

    @Override
    public Msg deleteUserAccount(String serial, String userName) {
        Msg msg = new Msg();
        try {
            URL url = null;
            Map map = new HashMap();
            Map deleteUserAccount = new HashMap();
            // Body shape: {"deleteUserAccount":{"userName": userName}}.
            map.put("deleteUserAccount", deleteUserAccount);
            deleteUserAccount.put("userName", userName);
            ProxyRequest request = new ProxyRequest("POST", serial);
            request.setPath("/api/v2/deleteUserAccount");
            request.setBody(ONode.stringify(map));
            LOG.info("msg request body {}", map);
            msg = call(request);
            LOG.info("resp body {}", ONode.stringify(msg));
        } catch (Exception e) {
            LOG.error("exception error for the deleteUserAccount", e);
            // Callers see an exception here only as UNKONOW_ERROR; a device-side refusal comes
            // back in the Msg returned by call().
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Adds a list of site users to a switch, removing device users that are not kept.
     */
    @Override
    public Msg addSiteUsersToDevice(Long siteId, String serial, boolean mode, @Nullable List<SiteUsers> siteUsersListDB,
            @Nullable CopyOnWriteArraySet<String> userAddedOrUpdatedToDevice) {
        Msg msg = new Msg();
        try {
            // A caller may pass the site users it already loaded; null means read them from
            // site_users for this site.
            if (siteUsersListDB == null) {
                siteUsersListDB = (db1.table("site_users")
                        .whereEq("site_id", siteId)
                        .selectList("*", SiteUsers.class));
            }
            // Get switch device.
            Device device = (db1.table("device").whereEq("site_id", siteId).andEq("serial", serial)
                    .andEq("device_type", "Switch").selectItem("*", Device.class));
            // msg contains userAccount
            Msg getAllUserDetails = this.getEngageUserAccount(device.getSerial(), "all");
            // If failed to get site users, throw exception
            if (getAllUserDetails.getResp().getRespCode() != 0) {
                // The delete pass below needs the full device list, so it cannot proceed without
                // it.
                throw new FlowException(ErrorCode.FAILED_TO_GET_SITE_USERS);
            }
            // If device response doesn't contain any user data, throw exception
            if (!getAllUserDetails.containsKey("userAccount")) {
                throw new FlowException(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
            }
            List<HashMap<String, Object>> deviceUserList = ONode
                    .deserialize(ONode.stringify(getAllUserDetails.get("userAccount")));
            // Site names are lowercased, but device names are compared as given, so only an exact
            // lowercase match keeps a device user in sync mode.
            final List<String> usernames = siteUsersListDB.stream().map(SiteUsers::getSiteUserName)
                    .map(String::toLowerCase).collect(Collectors.toList());

            // Delete device users other than admin and guest; in mode, all of them, otherwise only those not on the site
            for (HashMap<String, Object> eachDeviceUser : deviceUserList) {
                String deviceUserName = eachDeviceUser.get("userName").toString();
                if (deviceUserName.equals("admin")
                        || deviceUserName.equals("guest")
                        || (!mode && usernames.contains(deviceUserName))) {
                    continue;
                }
                Msg deleteUserData = this.deleteUserAccount(device.getSerial(), deviceUserName);
                if (deleteUserData.getResp().getRespCode() != 0) {
                    // One failed delete aborts the whole sync through the FlowException handler
                    // below. Add and update failures further down only set a response code and
                    // move on to the next user.
                    throw new FlowException(ErrorCode.FAILED_TO_DELETE_USERS);
                }
            }
            // If no users present on site return from here.
            if (siteUsersListDB.isEmpty()) {
                return msg;
            }
            siteUsersListDB.forEach(eachSiteUser -> {
                boolean ifUserPushedOrUpdated = false;
                // Stored site passwords are AES-encrypted with Constants.getVerionMd5() as the
                // key, and the decrypted value is what is sent to the device.
                final String deviceUserPassword = SymmetricEncoder.AESDncode(Constants.getVerionMd5(),
                        eachSiteUser.getSiteUserPassword());
                // In mode true every user was just deleted, so each is created directly, and
                // userAddedOrUpdatedToDevice is not filled.
                if (mode) {
                    Msg addUserAccount = this.addGuestUserAccount(deviceUserPassword, device.getSerial(),
                            eachSiteUser.getSiteUserName(), eachSiteUser.getAccessMode());
                    if (addUserAccount.getResp().getRespCode() != 0) {
                        msg.getResp().setRespCode(ErrorCode.FAILED_TO_CREATE_SITE_GUEST_USER);
                    }
                } else {
                    final Msg getUserInfo = this.getEngageUserAccount(device.getSerial(),
                            eachSiteUser.getSiteUserName());
                    // getUserInfo contains userAccount.userType
                    if (getUserInfo.getResp().getRespCode() == 0) {
                        // If site user found on the device.
                        Msg checkLogin = this.checkLogin(device.getIpAddress(), eachSiteUser.getSiteUserName(),
                                deviceUserPassword);
                        String userTypeFromDevice = ONode.load(getUserInfo.get("userAccount")).get("userType")
                                .getString();
                        // The password is rewritten when the device's user type differs from the
                        // site access mode, or when the test login returns 12001 or 930007.
                        if (!userTypeFromDevice.equalsIgnoreCase(eachSiteUser.getAccessMode())
                                || checkLogin.getResp().getRespCode() == 12001
                                || checkLogin.getResp().getRespCode() == 930007) {
                            // If user already exists, set the user password.
                            Msg updatePassword = this.editSiteGuestUserPassword(deviceUserPassword, device.getSerial(),
                                    eachSiteUser.getSiteUserName(), eachSiteUser.getAccessMode());
                            if (updatePassword.getResp().getRespCode() == 0) {
                                ifUserPushedOrUpdated = true;
                            } else {
                                // Each failure overwrites the response code, so after the loop msg
                                // carries the code of the last failing user.
                                msg.getResp().setRespCode(ErrorCode.FAILED_TO_UPDATE_SITE_USERS);
                            }
                        } else if (checkLogin.getResp().getRespCode() == 0) {
                            // A matching login counts as pushed only for site users without an id.
                            if (eachSiteUser.getId() == null) {
                                ifUserPushedOrUpdated = true;
                            }
                            // If password is correct, logout.
                            String sessionId = "";
                            // The test login opened a real session on the switch; its token is
                            // used to log that session out again.
                            ONode checkLoginRespForSwitch = ONode.load(checkLogin).get("user");
                            String securityToken = checkLoginRespForSwitch.get("session").toString();
                            Device tmpDevice = this.createLocalDeviceWithToken(device, securityToken, sessionId);
                            this.logout(tmpDevice, true);
                        }
                    } else if (getUserInfo.getResp().getRespCode() == -204) {
                        Msg addUserAccount = this.addGuestUserAccount(deviceUserPassword, device.getSerial(),
                                eachSiteUser.getSiteUserName(), eachSiteUser.getAccessMode());
                        if (addUserAccount.getResp().getRespCode() == 0) {
                            ifUserPushedOrUpdated = true;
                        } else if (addUserAccount.getResp().getRespCode() == -300) {
                            msg.getResp().setRespCode(ErrorCode.SITE_USERS_LIMIT_EXCEEDED);
                        } else if (addUserAccount.getResp().getRespCode() == 980032) {
                            msg.getResp().setRespCode(ErrorCode.USER_ACCOUNT_ALREADY_PRESENT);
                        } else {
                            msg.getResp().setRespCode(ErrorCode.FAILED_TO_CREATE_USERS);
                        }
                    }

                    // The set gathers names across calls, and being a set it ignores repeats; null
                    // means the caller does not track them.
                    if (userAddedOrUpdatedToDevice != null && ifUserPushedOrUpdated) {
                        userAddedOrUpdatedToDevice.add(eachSiteUser.getSiteUserName());
                    }
                    LOG.info("RespCode: {}, eachSiteUser {}, device {}", msg.getResp().getRespCode(),
                            ONode.stringify(eachSiteUser), ONode.stringify(device));
                }
            });
        } catch (FlowException e) {
            LOG.error("handled SwitchInterfaceImpl addSiteUsersToDevice FlowException ", e);
            msg.setResp(e.getMsg().getResp());
        } catch (SQLException se) {
            LOG.error("handled SwitchInterfaceImpl addSiteUsersToDevice SQLException", se);
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("SwitchInterfaceImpl addSiteUsersToDevice Exception", e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

}
