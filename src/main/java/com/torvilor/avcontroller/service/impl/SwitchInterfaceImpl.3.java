package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.Resp;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.AesEncodeDecode;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.FileUtils;
import com.torvilor.avcontroller.utils.LogUtil;
import com.torvilor.avcontroller.utils.StreamUtil;
import com.torvilor.avcontroller.utils.SymmetricEncoder;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.DateUtil;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.core.handle.Context;
import org.noear.weed.DbContext;
import org.slf4j.Logger;

@Component
public class SwitchInterfaceImpl implements SwitchInterface {
    private static Logger LOG;

    DbContext db1 = Config.db1;


    @Override
    public Msg checkLogin(String ip, String username, String password) {
        Device device = new Device();
        String deviceType = null;
        String model = null;
        device.setIpAddress(ip);
        LOG.info("SwitchInterfaceImpl checkLogin device {}", ONode.stringify(device));
        String sessionID = UUID.randomUUID().toString().replaceAll("-", "");

        DiscoveryDevices discoveryDevices = getDataFromDiscovery(ip);
        if(discoveryDevices.getDeviceType() == null) {
             deviceType = getDataFromDevice(ip).getDeviceType();
             model = getDataFromDevice(ip).getSwitchModel();
        }else{
            deviceType = getDataFromDiscovery(ip).getDeviceType();
            model = getDataFromDiscovery(ip).getSwitchModel();
        }
        device.setDeviceType(deviceType);
        device.setSwitchModel(model);
        try {
            String p = SymmetricEncoder.AESDncode(Constants.getVerionUiMd5(), password);
            if (!StringUtil.isEmpty(p)) {
                password = p;
            }
        } catch (Exception e) {
            //解密失败时使用原始密码
        }
        String login = login(device, username, password, sessionID);
        LOG.info("SwitchInterfaceImpl checkLogin login details {}", login);

        Msg msg = new Msg();
        if (StringUtil.isEmpty(login)) {
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
        } else {
            ONode load = ONode.load(login);
            if ((deviceType.equalsIgnoreCase("AP") && (model.contains("WBE718")||model.contains("WBE758"))) ||
                    deviceType.equalsIgnoreCase("Router")) {
                msg.setResp(ONode.deserialize(load.get("response").getString(), Resp.class));
                if(msg.getResp().getRespCode() == 0) {
                    Map userMap = new HashMap();
                    String token = null;
                    userMap.put("user", ONode.deserialize(load.get("user").getString(), Map.class));
                    token = String.valueOf(((Map)userMap.get("user")).get("security_token"));
                    msg.put("session_id", sessionID);
                    msg.put("security_token", token);
                    msg.put("deviceType", deviceType);
                    msg.setRespCode(ErrorCode.SUCCESS);
                } else if(msg.getResp().getRespCode() == -38){
                    msg.setRespCode(ErrorCode.USER_SESSION_LIMIT_EXCEEDED);
                } else if (msg.getResp().getRespCode() == -2) {
                    msg.setRespCode(ErrorCode.USER_SESSION_LIMIT_EXCEEDED);
                } else if(msg.getResp().getRespCode() == 403 && device.getDeviceType().equalsIgnoreCase("router") ){
                    msg.setRespCode(ErrorCode.USER_SESSION_LIMIT_EXCEEDED);
                } else if(msg.getResp().getRespCode() == -26){
                    if(!load.get("response").get("time").isNull()) {
                        Resp rs = new Resp();
                        msg.setRespCode(ErrorCode.LOGIN_ATTEMPT);
                        rs.setRespCode(940088);
                        rs.setRespMsg(msg.getResp().getRespMsg().replaceAll("Time", load.get("response").get("time").toString()));
                        msg.setResp(rs);
                    } else {
                        msg.setRespCode(ErrorCode.SWITH_PASSWORD_ERROR);
                    }
                } else{
                    msg.setRespCode(ErrorCode.DEVICE_LOGIN_FAIL);
                }

            } else {
                msg.setResp(ONode.deserialize(load.get("resp").getString(), Resp.class));
                msg.put("user", ONode.deserialize(load.get("user").getString(), Map.class));
            }
            LOG.info("SwitchInterfaceImpl checkLogin msg details {}", ONode.stringify(msg));
        }
        return msg;
    }

    String login(Device d, String username, String password, String sessionID) {
        if (password == null) {
            password = "";
        }
        Long starttime = System.currentTimeMillis();
        String message = "";
        try {
            URL url = null;
            //登陆使用用户名和密码

            Map m = new HashMap();
            Map m1 = new HashMap();
            m.put("user", m1);
            m1.put("name", username);

            Map m2 = new HashMap();
            m.put("onboard", m2);
            m2.put("requester", "engage");
            m2.put("identity", ComponentManager.getCurrentMacAddress());

            if ((d.getDeviceType().equalsIgnoreCase("AP") && d.getSwitchModel().contains("WBE718")) ||
                    d.getSwitchModel().contains("WBE758")) {
                url = new URL("https://" + d.getIpAddress() + ":4443/api/v2/login");
                m1.put("password", AesEncodeDecode.encryptPasswordWithPBKDF2(password,"PBKDF2_KEY_PLACEHOLDER"));
            } else if(d.getDeviceType().equalsIgnoreCase("Router")){
                url = new URL("https://" + d.getIpAddress() + ":4443/api/v2/login");
                m1.put("password", password);
            } else {
                m1.put("password", password);
                url = new URL("https://" + d.getIpAddress() + ":4443/api/v1/login");
            }
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            if ((d.getDeviceType().equalsIgnoreCase("AP") && (d.getSwitchModel().contains("WBE718") || d.getSwitchModel().contains("WBE758")))
                    || d.getDeviceType().equalsIgnoreCase("Router")) {
                conn.setRequestProperty("Cookie", "lhttpdsid=" + sessionID);
            }
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(60000);

            String body = ONode.stringify(m);
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(body);
            writer.flush();
            conn.connect();
            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[20480];
            StringBuilder sb = new StringBuilder();
            int length = 0;
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, Charset.forName("utf-8"));
                sb.append(s);
            }

            message = StreamUtil.filterCode(sb.toString());
            LOG.info("login sn:{},ip:{} cost:{} res:{}", d.getSerial(), d.getIpAddress(), System.currentTimeMillis() - starttime, message);

            inputStream.close();
            conn.disconnect();

        } catch (IOException e) {
            LOG.error("login connection timed out: cost:{},{}", System.currentTimeMillis() - starttime, e.getMessage());
        } catch (Exception e) {
            LOG.error("login error: cost{}", System.currentTimeMillis() - starttime, e);
        }
        return message;
    }



    private DiscoveryDevices getDataFromDiscovery(String ip){
        DiscoveryDevices discoveryDevices = null;
        try {
            discoveryDevices = db1.table("discovery").whereEq("ip_address",ip).selectItem("*", DiscoveryDevices.class);
            return discoveryDevices;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }

    }

    public Device getDataFromDevice(String ip){
        Device device = null;
        try {
            device = db1.table("device").whereEq("ip_address",ip).selectItem("*", Device.class);
            return device;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    public Msg proxy(Device device, ProxyRequest request) {
        return proxy(device, null, request);
    }

    Msg proxy(Device device, Context request) {
        return proxy(device, request, null);
    }

    Msg proxy(Device device, Context request, ProxyRequest avRequest) {
        Msg msg = new Msg();
        long startTime = System.currentTimeMillis();
        LOG.info("proxy request start  {}  {}", startTime, device.getIpAddress());

        String path = "";
        String body = "";
        String message = "";
        boolean custom = false;
        if (request == null && avRequest == null) {
            msg.setRespCode(ErrorCode.LOGICAL_ERROR);
            return msg;
        }
        if (request == null) {
            custom = true;
        }

        long starttime = System.currentTimeMillis();
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        try {
            if (device.getDeviceType().equalsIgnoreCase("AP") ||
                    (device.getDeviceType().equalsIgnoreCase("Router") && Objects.requireNonNull(request).path().equalsIgnoreCase("/api/v1/device_power"))) {
                LOG.info("Reboot AP device request {} ", device.getIpAddress());
                try {
                    ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
                    proxyRequest.setPath("/api/v2/reboot");
                    proxyRequest.getHeaders().put("r_timeout", String.valueOf(300000));  //ms
                    proxyRequest.getHeaders().put("Content-Length", "0");
                    Msg responseMsg = this.call(proxyRequest);
                    if (responseMsg.getResp().getRespCode() == 0) {
                        msg.setRespCode(ErrorCode.SUCCESS);
                    } else {
                        msg.setRespCode(ErrorCode.UNKONOW_ERROR);
                    }
                } catch (Exception e) {
                    LOG.error("Rebooting AP Device error:", e);
                }
            } else {
                path = "https://" + device.getIpAddress() + ":4443";
                if (custom) {
                    path += avRequest.getPath();
                } else {
                    path += request.path();
                    String queryString = request.queryString();
                    if (null != queryString && !queryString.isEmpty()) {
                        path += "?" + queryString;
                    }
                }
                URL url = new URL(path);
                URLConnection rulConnection = url.openConnection();
                conn = (HttpURLConnection) rulConnection;
                if (custom) {
                    conn.setRequestMethod(avRequest.getMethod());
                } else {
                    conn.setRequestMethod(request.method());
                }

                conn.setConnectTimeout(1000);
                conn.setReadTimeout(30000); //30秒
                if (custom) {
                    if (avRequest.getHeaders().containsKey("r_timeout")) {
                        int r_timeout = Integer.parseInt((String) avRequest.getHeaders().get("r_timeout"));
                        conn.setReadTimeout(r_timeout);
                    }
                } else {
                    if (request.header("r_timeout") != null) {
                        int r_timeout = Integer.parseInt(request.header("r_timeout"));
                        conn.setReadTimeout(r_timeout);
                    }

                }
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                conn.addRequestProperty("user-agent", "Engage 2.1.1.6");
                if (custom) {
                    avRequest.getHeaders().forEach(conn::addRequestProperty);
                } else {
                    for (String h : Objects.requireNonNull(request).headerMap().keySet()) {
                        conn.addRequestProperty(h, request.header(h));
                    }
                }
                conn.setRequestProperty("session", device.getToken());

                StringBuilder sbf = new StringBuilder();
                if (custom) {
                    if (!StringUtil.isEmpty(avRequest.getBody())) {
                        sbf.append(avRequest.getBody());
                    }
                } else {
                    InputStream is = request.bodyAsStream();
                    BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                    String strRead = null;
                    while ((strRead = reader.readLine()) != null) {
                        sbf.append(strRead);
                        sbf.append("\r\n");
                    }
                    reader.close();
                }

                body = sbf.toString();


                conn.connect();
                if (sbf.length() > 0) {
                    OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                    writer.write(sbf.toString());
                    writer.flush();
                    writer.close();
                }
                inputStream = conn.getInputStream();
                StringBuilder sb = new StringBuilder();
                int length = 0;
                int fulllength = 0;
                try {
                    fulllength = conn.getHeaderFieldInt("Content-Length", 0);
                } catch (Exception e) {

                }
                byte[] data = new byte[fulllength];
                if (fulllength == 0) {
                    while ((length = inputStream.read(data)) != -1) {
                        String s = new String(data, Charset.forName("utf-8"));
                        sb.append(s);
                    }
                } else {
                    int total = 0;
                    while (total < fulllength) {
                        length = inputStream.read(data, total, fulllength - total);
                        total += length;

                    }
                    String s = new String(data, Charset.forName("utf-8"));
                    sb.append(s);
                }


                message = sb.toString();
                long cost = System.currentTimeMillis() - starttime;
                String messagelog = LogUtil.getLogString(message);
                if (request != null) {
                    LOG.info("proxy request end {} {}  body: {},  cost:{} ,res:{} ", request.method(), path, sbf, cost, messagelog);
                } else {
                    if (path.endsWith("/api/v1/device_config") && avRequest.getMethod().equals("GET")) {
                        LOG.info("proxy request end {} {} {}  body: {},cost:{} , res message length:{}", startTime, avRequest.getMethod(),
                                path, sbf, message.length(), cost);
                    } else {
                        LOG.info("proxy request end {} {} {} body: {} , cost:{} , res:{} ", startTime, avRequest.getMethod(), path, sbf, cost, messagelog);

                    }
                }
                body = sbf.toString();
            }

            if (path.endsWith("/api/v1/tech_support")) {
                String deviceName = fileNamePart(FileUtils.minifyString(device.getSystemName(), 100));
                String deviceSerial = fileNamePart(FileUtils.minifyString(device.getSerial(), 100));
                String deviceModel = fileNamePart(FileUtils.minifyString(device.getSwitchModel(), 100).substring(0, 5));
                String techSupportFileName = "site/TS-" + deviceModel + "-" + deviceName + "-" + deviceSerial + ".txt";
                FileUtils.writeText(techSupportFileName, message, false);
                LOG.info("SwitchInterfaceImpl: tech_support {}", path);
                msg.put("techSupportFileName", techSupportFileName);
            } else if (path.endsWith("/api/v1/device_config") && avRequest.getMethod().equals("GET")) {
                if (!StringUtil.isEmpty(message)) {
                    String deviceName = fileNamePart(FileUtils.minifyString(device.getSystemName(), 100));
                    String deviceSerial = fileNamePart(FileUtils.minifyString(device.getSerial(), 100));
                    String configBackupFileName = "site/.tmp/" + deviceName + "-" + deviceSerial + "-" + DateUtil.format(new Date(), "yyyy-MM-dd_HH-mm-ss") + ".txt";
                    FileUtils.writeText(configBackupFileName, message, false);
                    msg.put("configFile", configBackupFileName);
                } else {
                    LOG.error("Startup Configuration should not be empty:{} ", path);
                    msg.setRespCode(ErrorCode.CONFIGURATION_DATA_EMPTY);
                }
            } else {
                if (!StringUtil.isEmpty(message)) {
                    Map load = ONode.deserialize(message, Map.class);
                    load.forEach((k, v) -> {
                        if ("resp".equals(k)) {
                            msg.setResp(ONode.deserialize(ONode.stringify(v), Resp.class));
                        } else {
                            msg.put(k, v);
                        }
                    });
                }
            }
        } catch (FileNotFoundException e) {
            LOG.info("FileNotFoundException proxy request error:{} {} ,{} ,{}", startTime, path, body, e.getLocalizedMessage());
            msg.setRespCode(ErrorCode.SWITH_NOT_SUPPORT_OPERATION);
            return msg;
        } catch (ConnectException ce) {
            LOG.info("ConnectException proxy request error:{},{}, {}, {}", startTime, path, body, ce.getLocalizedMessage());
            msg.setRespCode(ErrorCode.SWITH_OFF_LINE);
            return msg;
        } catch (IOException e) {
            LOG.info("IOException proxy request error:{},{} ,{} ,{}", startTime, path, body, e.getLocalizedMessage());
            if (e.getLocalizedMessage().contains("403")) {
                msg.setRespCode(ErrorCode.SWITH_403);
                return msg;
            }
            if (e.getLocalizedMessage().contains("400")) {
                msg.setRespCode(ErrorCode.SWITH_403);
                return msg;
            } else {
                msg.setRespCode(ErrorCode.IO_EXCEPTION);
                return msg;
            }
        } catch (Exception e) {
            LOG.error("Exception proxy request error:{}, {},{}", path, body, e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            return msg;
        } finally {
            try {
                inputStream.close();
            } catch (Exception e) {

            }
            if (conn != null) {
                conn.disconnect();
            }
        }
        return msg;
    }

    private static String fileNamePart(String value) {
        if (value == null) {
            return null;
        }
        return value.replaceAll("[\\\\/:\\x00]", "_");
    }

    public Msg rebootAPDevice(Device device) {
        LOG.info("Reboot AP Device");
        Msg msg = new Msg();
        try {
            Map requestBody = new HashMap();
            Map basicSettingsMap = new HashMap();
            Map basicSettingsVal = new HashMap();
            basicSettingsVal.put("engageStatus", "1");
            basicSettingsMap.put("basicSettings", basicSettingsVal);
            requestBody.put("system", basicSettingsMap);
            ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
            proxyRequest.setPath("/api/v2/reboot");
            proxyRequest.setBody(ONode.stringify(requestBody));
            msg = this.call(proxyRequest);
            if (msg.getResp().getRespCode() == 0) {
                msg.setRespCode(ErrorCode.SUCCESS);
            } else {
                msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            }
            LOG.info("Reboot AP Device response {}", msg);
        } catch (Exception e) {
            LOG.error("Rebooting AP Device error:", e);
        }
        return msg;
    }

    @Override
    public Msg modifyNewDevicePwd(String ip, String username, String pwd, String originalPassword) {
        Device device = new Device();
        device.setIpAddress(ip);
        return modifyPwd(device, username, pwd, originalPassword);
    }

}
