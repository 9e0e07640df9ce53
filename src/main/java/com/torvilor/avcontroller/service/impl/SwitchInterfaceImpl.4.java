package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.Resp;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.SiteUsers;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.AesEncodeDecode;
import com.torvilor.avcontroller.utils.CacheUtils;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.StreamUtil;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.avcontroller.utils.VersionUtils;
import com.torvilor.exceptions.FlowException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;

@Component
public class SwitchInterfaceImpl implements SwitchInterface {
    private static Logger LOG;
    DbContext db1 = Config.db1;

    @Inject
    SiteService siteService;
    @Inject
    DeviceService deviceService;

    @Override
    public Msg modifyPwd(Device device, String username, String pwd, String originalPassword) {
        // Posts straight to the device's own address on port 4443 rather than through the proxy
        // used by the guest-account calls. The endpoint, the password form and the headers all
        // depend on the device type read below.
        LOG.info("Switchinterfaceimpl modifyPwd {}",ONode.stringify(device));
        Msg msg = new Msg();
        try {
            URL url = null;
            Map map = new HashMap();
            Map user = new HashMap();
            map.put("user", user);
            user.put("name", username);
            String deviceType = null;
            String model = null;
            DiscoveryDevices discoveryDevices = getDataFromDiscovery(device.getIpAddress());
            // Discovery data wins whenever it carries a non-empty device type. Otherwise type and
            // model come from the stored device record.
            if (discoveryDevices.getDeviceType() != null && !StringUtil.isEmpty(discoveryDevices.getDeviceType())) {
                deviceType = getDataFromDiscovery(device.getIpAddress()).getDeviceType();
                model = getDataFromDiscovery(device.getIpAddress()).getSwitchModel();
            } else {
                deviceType = getDataFromDevice(device.getIpAddress()).getDeviceType();
                model = getDataFromDevice(device.getIpAddress()).getSwitchModel();
            }
            // Only APs whose model contains WBE718 or WBE758 take the v2 path with a
            // PBKDF2-encrypted password. Any other AP falls through to the v1 endpoint with the
            // plain password.
            boolean isAp = deviceType.equalsIgnoreCase("AP") && (model.contains("WBE718")  || model.contains("WBE758"));
            if (isAp) {
                url = new URL("https://" + device.getIpAddress() + ":4443/api/v2/changePassword");
                user.put("password", AesEncodeDecode.encryptPasswordWithPBKDF2(pwd, "CHANGE_ME_PBKDF2_KEY"));
            } else if (deviceType.equalsIgnoreCase("Router")) {
                url = new URL("https://" + device.getIpAddress() + ":4443/api/v2/changePassword");
                user.put("password",  pwd);
            } else {
                url = new URL("https://" + device.getIpAddress() + ":4443/api/v1/user_password");
                user.put("password", pwd);
                // The v1 body carries originalPassword and originalName only when an original
                // password is given. Both v2 paths never send them.
                if (!StringUtil.isEmpty(originalPassword)) {
                    user.put("originalPassword", originalPassword);
                    user.put("originalName", username);
                }
            }
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;

            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            // The short connect timeout makes an unreachable device fail within a second, which
            // maps to SWITH_OFF_LINE below. The 30 s read timeout leaves room for the device to
            // apply the change.
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(30000);
            // Session cookie and Security token go only to the two v2 endpoints. The v1 request is
            // sent without them.
            if (isAp || deviceType.equalsIgnoreCase("Router")) {
                conn.setRequestProperty("Cookie", "lhttpdsid=" + device.getSessionID());
                conn.setRequestProperty("Security", device.getToken());
            }

            String body = ONode.stringify(map);
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(body);
            writer.flush();
            writer.close();
            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[1024 * 20];
            StringBuilder sb = new StringBuilder();
            int length = 0;

            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }

            String message = StreamUtil.filterCode(sb.toString());
            inputStream.close();
            conn.disconnect();
            LOG.info("Switchinterfaceimpl modifyPwd {}  res:{}",device.getIpAddress(),message);
            Map load = ONode.deserialize(message, Map.class);
            // A "resp" or "response" key becomes the Resp. Every other top-level key is copied
            // into msg unchanged.
            load.forEach((k, v) -> {
                if ("resp".equals(k)) {
                    msg.setResp(ONode.deserialize(ONode.stringify(v), Resp.class));
                } else if ("response".equals(k)) {
                    msg.setResp(ONode.deserialize(ONode.stringify(v), Resp.class));
                } else {
                    msg.put(k, v);
                }
            });

            // The device type tested here comes from the passed device, not from discovery. On
            // 10000 for a Smartswitch, failedLogin is set to 1 and the whole entity is written
            // back by serial.
            if (msg.getResp().getRespCode() == 10000 && device.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                device.setFailedLogin(1);
                LOG.debug("modifyPwd m.getResp(): {}",ONode.stringify(msg.getResp()));
                db1.table("device").setEntity(device).whereEq("serial", device.getSerial()).update();
            }
        } catch (FileNotFoundException e1) {
            LOG.debug("Switchinterfaceimpl modifyPwd  FileNotFoundException",e1);
            e1.printStackTrace();
            msg.setRespCode(ErrorCode.SWITH_NOT_SUPPORT_OPERATION);
        } catch (ConnectException ce) {
            LOG.debug("Switchinterfaceimpl modifyPwd  ConnectException",ce);
            ce.printStackTrace();

            msg.setRespCode(ErrorCode.SWITH_OFF_LINE);
        } catch (IOException e1) {
            LOG.debug("Switchinterfaceimpl modifyPwd  IOException",e1);
            e1.printStackTrace();
            // HttpURLConnection puts the status code into the IOException text, so a 403 is told
            // apart only by the message.
            if (e1.getLocalizedMessage().contains("403")) {
                msg.setRespCode(ErrorCode.SWITH_403);
            } else {
                msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            }
        } catch (Exception e) {
            LOG.debug("Switchinterfaceimpl modifyPwd  Exception",e);
            e.printStackTrace();
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        // Runs after every outcome, success or failure, so each call takes at least three seconds.
        try {
            Thread.sleep(3000);
        } catch (InterruptedException e) {
            LOG.debug("Switchinterfaceimpl modifyPwd  InterruptedException",e);
            e.printStackTrace();
        }
        return msg;
    }

    @Override
    public Msg modifySiteGuestPwd(Device device,String newPassword, String oldPassword) {
        LOG.info("Switchinterfaceimpl modifyGuestPwd {}",ONode.stringify(device));
        Msg msg = new Msg();
        try {

            URL url = null;
            Map map = new HashMap();
            Map editUserPassword = new HashMap();
            map.put("editUserPassword", editUserPassword);
            editUserPassword.put("userName", "guest");
            editUserPassword.put("password", newPassword);
            if (!StringUtil.isEmpty(oldPassword)) {
                editUserPassword.put("originalPassword", oldPassword);
            }
            ProxyRequest request = new ProxyRequest("POST", device.getSerial());
            request.setPath("/api/v2/editUserPassword");
            request.setBody(ONode.stringify(map));
            msg = call(request);

        } catch (Exception e) {
            LOG.error("Exception error for the modifyGuestPwd", e);
        }
        return msg;
    }

    @Override
    public Msg getEngageUserAccount(String serial, String guestUserName) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        // The name is appended to the query as given. Passing "all" is how the -300 branch below
        // lists every account.
        request.setPath("/api/v2/getUserAccount?userName="+guestUserName);
        msg = call(request);
        LOG.info("msg response {}",msg);
        return msg;
    }

    @Override
    public Msg validteAndSyncSiteGuestUser(Long siteId, String serial) {
        Msg msg = new Msg();
        String userName="guest";
        LOG.info("Starting validteAndSyncSiteGuestUser for siteId: {}, serial: {}", siteId, serial);
        try{
            Site site = db1.table("site").whereEq("id", siteId).selectItem("*", Site.class);
            
            if(site != null && site.getId().equals(siteId) && site.getSiteGuestPassword() != null && !site.getSiteGuestPassword().isEmpty()) {
                // If the device is currently used with guest credentials, switch it to admin first
                LOG.info("SDP: calling swapTokensForDevice from validteAndSyncSiteGuestUser: {}", serial);
                // Moves the device from guest to admin credentials before the account calls below.
                // The finally block releases this on every exit.
                overrideGuestByAdmin(siteId, serial, msg, site);
                // The same filter as in overrideGuestByAdmin: the site's device with this serial,
                // not a Router, with failed_login 0.
                Device device = db1.table("device").whereEq("site_id", siteId).andEq("serial", serial).andNeq("device_type", "Router").andEq("failed_login", 0).selectItem("*", Device.class);
                String Password = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSiteGuestPassword());
                
                if(device != null && !device.getSerial().isEmpty() && !site.getSiteGuestPassword().isEmpty() && site.getSiteGuestPassword() != null) {
                    Msg guestUserDetails = getEngageUserAccount(device.getSerial(), userName); // "guest"
                    LOG.info("Site Guest user details response: {}", guestUserDetails);
                    if (guestUserDetails.getResp().getRespCode() == 0) {
                        Msg checkLogin = this.checkLogin(device.getIpAddress(), userName, Password); // "guest"
                        LOG.info("Check login response: {}", checkLogin.getResp().getRespCode());
                        
                        String userTypeFromDevice;
                        if(device.getDeviceType().equalsIgnoreCase("switch")) {
                            userTypeFromDevice = ONode.load(guestUserDetails.get("userAccount")).get("userType").getString();
                        } else if(device.getDeviceType().equalsIgnoreCase("AP")) {
                            userTypeFromDevice = userName;  // "guest"
                        } else {
                            throw new FlowException(ErrorCode.NOT_SUPPORT);
                        }
                        
                        // Keep the guest account as it is unless its login fails with 12001 or 930007
                        if(userTypeFromDevice.equalsIgnoreCase(userName) && // "guest"
                            (!device.getDeviceType().equals("Switch") || (checkLogin.getResp().getRespCode() != 12001 && checkLogin.getResp().getRespCode() != 930007) || (checkLogin.getResp().getRespCode() == 0)) &&
                            (!device.getDeviceType().equals("AP") || (checkLogin.getResp().getRespCode() != 12001 && checkLogin.getResp().getRespCode() != 930007) || (checkLogin.getResp().getRespCode() == 0))) {
                            // When the guest login succeeded, the session it opened is closed
                            // again through a temporary device holding the new tokens. Any other
                            // kept outcome counts as success without a logout.
                            if(checkLogin.getResp().getRespCode() == 0) {
                                String sessionId = "", securityToken = "";
                                if(device.getDeviceType().equals("AP")) {
                                    // An AP login returns session_id and security_token. A Switch
                                    // returns only user.session, used as the token, while
                                    // sessionId stays empty.
                                    sessionId = checkLogin.get("session_id").toString();
                                    securityToken = checkLogin.get("security_token").toString();
                                } else if(device.getDeviceType().equals("Switch")) {
                                    ONode checkLoginRespForSwitch = ONode.load(checkLogin).get("user");
                                    securityToken = checkLoginRespForSwitch.get("session").toString();
                                }
                                
                                Device tmpDevice = createLocalDeviceWithToken(device, securityToken, sessionId);
                                
                                this.logout(tmpDevice, true);
                            } else {
                                msg.getResp().setRespCode(ErrorCode.SUCCESS);
                            }
                        } else {
                            // Resets both the password and the userType to "guest". This covers a
                            // wrong account type as well as a rejected login.
                            Msg editGuestAccountPass = this.editSiteGuestUserPassword(Password, serial, userName, userName); // "guest", "guest"
                            LOG.info("Edit guest account password response: {}", editGuestAccountPass.getResp().getRespCode());
                                
                            if (editGuestAccountPass.getResp().getRespCode() == 0) {
                                msg.getResp().setRespCode(ErrorCode.SUCCESS);
                            } else {
                                msg.getResp().setRespCode(ErrorCode.FAILED_TO_UPDATE_THE_GUEST_PASSWORD);
                            }
                        }
                    } else if ((device.getDeviceType().equals("Switch") && guestUserDetails.getResp().getRespCode() == -204) ||
                         (device.getDeviceType().equals("AP") && guestUserDetails.getResp().getRespCode() == -21)) {
                        // Reached when the device reports the account missing: -204 from a Switch,
                        // -21 from an AP. Both compare the type exactly.
                        Msg addGuestUser = this.addGuestUserAccount(Password, serial, userName, userName); // "guest", "guest"
                        LOG.info("Add guest user response: {}", addGuestUser.getResp().getRespCode());
                        
                        if (addGuestUser.getResp().getRespCode() == 0) {
                            msg.getResp().setRespCode(ErrorCode.SUCCESS);
                        } else if(addGuestUser.getResp().getRespCode() == -300) {
                            // Remove one account that is neither a site user nor admin, then add the guest again
                            List<SiteUsers> siteUsersList = siteService.getSiteUsers(siteId);
                            // Site users plus "admin" form the protected set. No account in it is
                            // ever deleted here.
                            Set<String> usernames = siteUsersList.stream()
                                .map(SiteUsers::getSiteUserName)
                                .collect(Collectors.toSet());
                            usernames.add("admin");
                            LOG.info("siteUsersList DB data {}", siteUsersList);
                            Msg getAllUserDetails = this.getEngageUserAccount(device.getSerial(), "all");
                            List<HashMap<String, Object>> allData = ONode.deserialize(ONode.stringify(getAllUserDetails.get("userAccount")));  
                            boolean isUserAdded = false;
                            // At most one account is removed. The loop stops after the first
                            // successful delete, whether or not the re-add then succeeds. If no
                            // delete succeeds, the result is FAILED_TO_CREATE_GUEST_ACCOUNT.
                            for(HashMap<String, Object> eachGuestUser: allData) {
                                if(!usernames.contains((eachGuestUser.get("userName")).toString())) {
                                    Msg deteleUser = this.deleteUserAccount(device.getSerial(), (eachGuestUser.get("userName")).toString());
                                    if(deteleUser.getResp().getRespCode() == 0) {
                                        Msg addGuestUserToDevice = this.addGuestUserAccount(Password, serial, userName, userName); // "guest", "guest"
                                        LOG.info("Add guest user response: {}", addGuestUserToDevice.getResp().getRespCode());
                                        if(addGuestUserToDevice.getResp().getRespCode() == 0) {
                                            isUserAdded = true;
                                            msg.getResp().setRespCode(ErrorCode.SUCCESS);
                                        }
                                        break;
                                    }
                                }
                            }
                            if(!isUserAdded){
                                msg.getResp().setRespCode(ErrorCode.FAILED_TO_CREATE_GUEST_ACCOUNT);
                            }
                        }
                    } else {
                        // The device answered the account lookup with a code not handled above.
                        msg.getResp().setRespCode(ErrorCode.INVALID_SITE_GUEST_PASSWORD);
                    }
                } else {
                    msg.getResp().setRespCode(ErrorCode.INVALID_SITE_GUEST_PASSWORD);
                }
            }
        }catch (FlowException pe){
            LOG.debug("validteAndSyncGuestAccount FlowException",pe);
            // Carries the exception's own code, for example NOT_SUPPORT for a device that is
            // neither switch nor AP.
            msg.getResp().setRespCode(pe.getMsg().getResp().getRespCode());
        } catch (Exception e) {
            LOG.error("Exception in validteAndSyncGuestAccount for siteId: {}, serial: {}", siteId, serial, e);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }finally {
            // Runs even when no override was applied, including when the site or device was not
            // found.
            deviceService.releaseAdminOverride(serial);
        }
        return msg;
    }
    
    /**
     * Copies serial, address, model and type, with the given tokens. The stored device is left
     * untouched by the logout.
     */
    private Device createLocalDeviceWithToken(Device device, String securityToken, String sessionId) {
        Device tmpDevice = new Device();
        tmpDevice.setSerial(device.getSerial());
        tmpDevice.setIpAddress(device.getIpAddress());
        tmpDevice.setSessionID(sessionId);
        tmpDevice.setToken(securityToken);
        tmpDevice.setSwitchModel(device.getSwitchModel());
        tmpDevice.setDeviceType(device.getDeviceType());

        return tmpDevice;
    }
    /**
     * Swaps to admin only when the site's device user is "guest". A missing device or any other
     * user leaves things as they are.
     */
    private void overrideGuestByAdmin(Long siteId, String serial, Msg msg, Site site) throws SQLException, FlowException {
        Device device = db1.table("device").whereEq("site_id", siteId).andEq("serial", serial).andNeq("device_type", "Router").andEq("failed_login", 0).selectItem("*", Device.class);
            if(device!=null){
                String deviceUser = this.deviceService.getDeviceUserForSite(siteId);
                if(deviceUser.equals("guest")){
                    this.deviceService.swapTokensForDevice(site, "admin", device, true, false);
                }
            }
        
    }

    @Override
    public Msg addGuestUserAccount(String siteGuestPassword, String serial,String userName,String userType) {
        Msg msg= new Msg();
        try{
            Map map = new HashMap();
            Map addUserAccount = new HashMap();
            map.put("addUserAccount", addUserAccount);
            addUserAccount.put("userName", userName);
            addUserAccount.put("userType", userType);
            Device device = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
            LOG.info("device db data from addGuestUserAccount{}", device);
            
            ProxyRequest request = new ProxyRequest("POST", serial);
            addUserAccount.put("password", siteGuestPassword);
            request.setPath("/api/v2/addUserAccount");
            request.setBody(ONode.stringify(map));
            LOG.info("msg request for user {}", userName);
            msg = call(request);
            LOG.info("resp body {}", ONode.stringify(msg));
            // Normal path returns the proxy response. The later return is reached only after an
            // exception, carrying UNKONOW_ERROR.
            return msg;
        }catch (Exception e){
            LOG.error("exception error for the addGuestUserAccount", e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    @Override
    public Msg editSiteGuestUserPassword(String siteGuestPassword, String serial, String userName,String userType) {
        Msg msg= new Msg();

        LOG.info("editUserAccount {}", serial);
        try{
            Map map = new HashMap();
            Map editUserAccount = new HashMap();
            map.put("editUserAccount", editUserAccount);
            editUserAccount.put("userName", userName);
            editUserAccount.put("userType", userType);
            ProxyRequest request = new ProxyRequest("POST", serial);
            editUserAccount.put("password", siteGuestPassword);
            request.setPath("/api/v2/editUserAccount");
            request.setBody(ONode.stringify(map));
            msg = call(request);
            LOG.info("request user {},{}", userName, msg);


        }catch (Exception e){
            LOG.error("Exception error for the editUserAccount",e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }



    /**
     * Throws on the first device that fails. Devices other than AP or switch are never checked.
     */
    public static void VALIDATION_FOR_SITE_GUEST_CREATION(List<Device> deviceList,boolean checkDeviceStatus) throws FlowException {
        for (Device device : deviceList) {
            if (device.getDeviceType().equalsIgnoreCase("ap")) {
                String deviceFwVersion = "";
                if (device.getFwVersion() != null && device.getFwVersion().startsWith("V")) {
                    deviceFwVersion = device.getFwVersion().substring(1);
                } else {
                    deviceFwVersion = device.getFwVersion();
                }
                if (VersionUtils.compareVersion(deviceFwVersion, "11.7.0.10") < 0) {
                    throw new FlowException(ErrorCode.SITE_GUEST_CONFIG_IS_BLOCKED_INVALID_FW);
                }
                // The status checks apply only when checkDeviceStatus is set. For APs the blocking
                // statuses are 5 and 3.
                if(checkDeviceStatus &&  Set.of(5,3).contains(device.getStatus())) {
                    throw new FlowException(ErrorCode.SITE_GUEST_CONFIG_IS_BLOCKED_STATUS_ISSUE);
                }
            } else if (device.getDeviceType().equalsIgnoreCase("switch")) {
                // Switches are gated on the AVUI version, not the firmware version. They are also
                // blocked during sync status 3 or while a profile send is in progress.
                if (VersionUtils.compareVersion(device.getAvuiVersion(), "2.2.10.8") < 0) {
                    throw new FlowException(ErrorCode.SITE_GUEST_CONFIG_IS_BLOCKED_INVALID_FW);
                }
                if(checkDeviceStatus && (device.getSyncStatus() == 3 || CacheUtils.isProfileSending(device.getSerial()))) {
                    throw new FlowException(ErrorCode.SITE_GUEST_CONFIG_IS_BLOCKED_STATUS_ISSUE);
                }
            }
        }
    }
}
