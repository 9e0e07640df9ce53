package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.discovery.DiscoveryUtil;
import com.torvilor.avcontroller.discovery.boujour.BonjourServiceDiscovery;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.Resp;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.service.AccountService;
import com.torvilor.avcontroller.service.ApDeviceService;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.DhcpReservationService;
import com.torvilor.avcontroller.service.ProfileService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.SwitchUpgradeService;
import com.torvilor.avcontroller.utils.CacheUtils;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.SendProfileThreadManager;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.solon.core.handle.Context;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class SwitchInterfaceImpl implements SwitchInterface {

    private SecureRandom random = new SecureRandom();

    private static List<String> ex;

    private static Logger LOG;

    static {
        ex = new ArrayList();
        ex.add("/api/v1/device_info");
        ex.add("/api/v2/deviceInfo");
        ex.add("/api/v2/deviceName");
        LOG = LoggerFactory.getLogger(SwitchInterfaceImpl.class);
        disableSslVerification();
    }

    DbContext db1 = Config.db1;

    @Inject
    SiteService siteService;
    @Inject
    DeviceService deviceService;
    @Inject
    ProfileService profileService;
    @Inject
    DiscoveryUtil discoveryUtil;
    @Inject
    SwitchUpgradeService switchUpgradeService;
    @Inject
    BonjourServiceDiscovery bonjourServiceDiscovery;
    @Inject
    DhcpReservationService reservationService;
    @Inject
    ApDeviceService apDeviceService;
    @Inject
    SendProfileThreadManager sendProfileThreadManager;
    @Inject
    private AccountService accountService;

    // Devices use self-signed certificates, so HTTPS connections accept any certificate and host name
    private static void disableSslVerification() {
        try {
            TrustManager[] trustAllCerts = {new X509TrustManager() {
                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }

                @Override
                public void checkClientTrusted(X509Certificate[] certs, String authType) {
                }

                @Override
                public void checkServerTrusted(X509Certificate[] certs, String authType) {
                }
            }};
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HostnameVerifier allHostsValid = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            };
            HttpsURLConnection.setDefaultHostnameVerifier(allHostsValid);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        }
    }


    @Override
    public Msg call(ProxyRequest request) {
        return call(request, false);
    }

    @Override
    public Msg call(Context request) {
        return call(request, false);
    }


    public Msg call(ProxyRequest request, boolean retryflag) {
        return call(null, request, retryflag);
    }

    public Msg call(Context request, boolean retryflag) {
        return call(request, null, retryflag);
    }


    public Msg call(Context request, ProxyRequest avRequest, boolean retryflag) {
        Msg msg = new Msg();
        boolean custom = false;
        if (request == null && avRequest == null) {
            msg.setRespCode(ErrorCode.LOGICAL_ERROR);
            return msg;
        }

        if (request == null) {
            custom = true;
        }

        final String serial;
        if (custom) {
            serial = (String) avRequest.getHeaders().get("serial");
        } else
            serial = request.header("serial");


        boolean updating = checkUpdating(serial);
        LOG.info("SwitchInterfaceImpl Call updating : {}", updating);
        if (updating) {
            if (avRequest != null && avRequest.isSkipUpgrading()) {
                msg.setRespCode(ErrorCode.DEVICE_IN_UPGRADE);
                return msg;
            }
        }

        Device d = null;

        try {

            d = db1.table("device")
                    .whereEq("serial", serial)
                    .selectItem("*", Device.class);

            LOG.info("SwitchInterfaceImpl Call device: {}", ONode.stringify(d));


            if (d == null || StringUtil.isEmpty(d.getSerial())) {
                LOG.info("Device not exist here, inside call...");
                msg.setRespCode(ErrorCode.DEVICE_NOT_EXISTS);
                return msg;
            }
            if (!(custom && ex.contains(avRequest.getPath()))) {
                if (d.getStatus() == 2) {
                    msg.setRespCode(ErrorCode.SWITH_OFF_LINE);
                    return msg;
                }
            }

            if (d.getFailedLogin() == 1) {
                msg.setRespCode(ErrorCode.DEVICE_LOGIN_FAILED);
                return msg;
            }

            if (d.getSiteId() == 0L) {
                msg.setRespCode(ErrorCode.DEVICE_IS_NOT_SETUP);
                return msg;
            }

            Site site = siteService.findSiteById(d.getSiteId());
            LOG.info("SwitchInterfaceImpl Call site: {}", ONode.stringify(site));
            if (site == null) {
                msg.setRespCode(ErrorCode.SITE_STORE_PASS_ERROR);
                return msg;
            }

            String username = "admin";
            String password = "";
            try {
                password = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
            } catch (Exception e) {
                msg.setRespCode(ErrorCode.DEVICE_IS_NOT_SETUP);
                return msg;
            }


            LOG.info("SwitchInterfaceImpl Call tryLogin retry:{}",retryflag);
            if (!retryflag && (d.getToken() == null || "".equals(d.getToken())) ) {
                LOG.info("Calling tryLogin -> from call");
                tryLogin(d, username, password);
            }

            Msg proxy = null;
            if (d != null && (d.getDeviceType().equalsIgnoreCase("AP") || d.getDeviceType().equalsIgnoreCase("Router"))) {
                //是ap 和路由器
                proxy = formApUrlConnection(d, request, avRequest);
                return proxy;
            } else {
                proxy = proxy(d, request, avRequest);
            }
            //返回403或 400 用户密码有问题 因为在call之前重新登录过了 只需要进行一次重试即可
            if (proxy.getResp().getRespCode() == 403 || proxy.getResp().getRespCode() == 400) {
                String deviceUser = deviceService.getDeviceUserForSite(d.getSiteId());
                Msg loginres = new Msg();
                if (deviceUser.equals("admin") || (d.getDeviceType().equalsIgnoreCase("switch") && CacheUtils.isProfileSending(d.getSerial()))) {
                    LOG.info("Calling tryLogin -> from SwitchInterface: call() -> deviceUser: {}", deviceUser);
                    //管理员
                    //同步登录
                    loginres = tryLogin(d, username, password);
                } else if (deviceUser.equals("guest")) {
                    LOG.info("Calling swapTokensForDevice -> from SwitchInterface: call() -> deviceUser: {}", deviceUser);
                    loginres = deviceService.swapTokensForDevice(site, deviceUser, d, false, true);
                }

                if (loginres.getResp().getRespCode() != 0) {
                    signFailedLogin(serial);
                    return proxy;
                }

                return call(request, avRequest, true);

            }
            //  返回10000 -- 交换证书  不进行错误标记
            else if (proxy.getResp().getRespCode() == 10000) {

                // 等待后最多再重试两次
                try {
                    Thread.sleep(1000);
                } catch (Exception e) {

                }
                proxy = proxy(d, request, avRequest);
                if (proxy.getResp().getRespCode() == 10000) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {

                    }
                    proxy = proxy(d, request, avRequest);
                } else {
                    return proxy;
                }


            }
            return proxy;
        } catch (Exception throwables) {
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            return msg;
        }

    }


    private boolean checkUpdating(String serial) {
        // 检查是否在升级
        boolean updating;
        updating = switchUpgradeService.checkRunningTask(Arrays.asList(serial));
        return updating;
    }


    @Override
    public void signFailedLogin(String serial) {
        //标记为login failed
        try {
            db1.table("device")
                    .set("token", "")
                    .set("failed_login", 1)
                    .whereEq("serial", serial).update();

        } catch (SQLException throwables) {
            LOG.error("handled error for device {}", serial, throwables);

        }

    }

    @Override
    public void signFailedLogin(Device d) {
        //标记为login failed
        try {
            Device device = db1.table("device")
                    .whereEq("serial", d.getSerial())
                    .selectItem("*", Device.class);
            if (device.getIpAddress().equals(d.getIpAddress())) {
                db1.table("device")
                        .set("token", "")
                        .set("failed_login", 1)
                        .whereEq("serial", d.getSerial()).update();
            }

        } catch (SQLException throwables) {
            LOG.error("handled error for device {}", d, throwables);

        }

    }

    @Override
    public Msg tryLogin(Device device, String username, String password) throws SQLException {
        LOG.info("SwitchInterfaceImpl tryLogin {},{},{}", ONode.stringify(device), username, "******");

        String sessionID = UUID.randomUUID().toString().replaceAll("-", "");
        String login = login(device, username, password, sessionID);
        ONode load = ONode.load(login);
        Msg msg = new Msg();
        String token = null;
        if ((device.getDeviceType().equalsIgnoreCase("AP") && (device.getSwitchModel().contains("WBE718") || device.getSwitchModel().contains("WBE758"))) || device.getDeviceType().equalsIgnoreCase("Router")) {
            //WBE718/WBE758 AP 或路由器
            if (!load.contains("response")) {
                msg.setRespCode(ErrorCode.DEVICE_LOGIN_FAIL);
                return msg;
            }
            msg.setResp((Resp) ONode.deserialize(load.get("response").getString(), Resp.class));
            if (msg.getResp().getRespCode() == 0) {
                msg.setRespCode(ErrorCode.SUCCESS);
                Map userMap = new HashMap<>();
                userMap.put("user", ONode.deserialize(load.get("user").getString(), Map.class));
                token = String.valueOf(((Map) userMap.get("user")).get("security_token"));

                db1.table("device")
                        .set("session_id", sessionID)
                        .set("token", token)
                        .set("failed_login", 0)
                        .whereEq("serial", device.getSerial()).update();

                msg.put("session_id", sessionID);
                msg.put("security_token", token);
            } else {
                if (msg.getResp().getRespCode() == -38) {
                    msg.setRespCode(ErrorCode.USER_SESSION_LIMIT_EXCEEDED);
                } else if (msg.getResp().getRespCode() == -2) {
                    msg.setRespCode(ErrorCode.USER_SESSION_LIMIT_EXCEEDED);
                } else if (msg.getResp().getRespCode() == -26) {
                    msg.setRespCode(ErrorCode.SWITH_PASSWORD_ERROR);
                } else {
                    msg.setRespCode(ErrorCode.DEVICE_LOGIN_FAIL);
                }

            }

            if (msg.getResp().getRespCode() != 0) {
                signFailedLogin(device.getSerial());
            }


        } else {

            msg.setResp((Resp) ONode.deserialize(load.get("resp").getString(), Resp.class));
            msg.put("user", ONode.deserialize(load.get("user").getString(), Map.class));


            if (msg.getResp().getRespCode() == 0) {
                token = String.valueOf(((Map) msg.get("user")).get("session"));
                LOG.info("try login,get session: {}", "******");


                db1.table("device")
                        .set("token", token)
                        .set("failed_login", 0)
                        .set("status", 1)
                        .whereEq("serial", device.getSerial()).update();
                if (!username.equals("guest")) {
                    tryOpenTerminal(device.getSerial());
                }


            } else {

                signFailedLogin(device.getSerial());
            }

        }
        LOG.info("SwitchInterfaceImpl tryLogin response{},{},{}", ONode.stringify(load));

        LOG.info("SwitchInterfaceImpl tryLogin response{},{},{}", ONode.stringify(msg));
        return msg;
    }

    private void tryOpenTerminal(String serial) {

        new Thread(() -> {
            try {
                Thread.sleep(3000);
                LOG.info("try open terminal  {}", serial);
                LOG.debug("try open terminal  {}", serial);

                ProxyRequest proxyRequest = new ProxyRequest("POST", serial);
                proxyRequest.setPath("/api/v1/terminal");
                proxyRequest.getHeaders().put("r_timeout", "500");
                proxyRequest.setBody("{}");
                Msg call = call(proxyRequest);
                LOG.info("open terminal {} , {} ", serial, ONode.stringify(call));
                LOG.debug("open terminal {} , {} ", serial, ONode.stringify(call));

            } catch (Exception e) {
                LOG.error("try open terminal error", e);
                LOG.debug("try open terminal error", e);

            }

        }).start();

    }

    @Override
    public int getDeviceStatus(Device d) {
        return getDeviceStatus(d, true);
    }


}
