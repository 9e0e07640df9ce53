package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.discovery.DiscoveryUtil;
import com.torvilor.avcontroller.discovery.bonjour.BonjourServiceDiscovery;
import com.torvilor.avcontroller.dto.CommonDhcpServerReservation;
import com.torvilor.avcontroller.dto.Details;
import com.torvilor.avcontroller.dto.DeviceApInfo;
import com.torvilor.avcontroller.dto.DeviceInfo;
import com.torvilor.avcontroller.dto.DeviceInfos;
import com.torvilor.avcontroller.dto.DhcpInfo;
import com.torvilor.avcontroller.dto.DhcpServerReservation;
import com.torvilor.avcontroller.dto.IpInfo;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.ProfileSendTaskDTO;
import com.torvilor.avcontroller.dto.RadiusDTO;
import com.torvilor.avcontroller.dto.Resp;
import com.torvilor.avcontroller.dto.Rip;
import com.torvilor.avcontroller.dto.Sensor;
import com.torvilor.avcontroller.dto.SensorDetails;
import com.torvilor.avcontroller.dto.ShureDefaultPorts;
import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.SiteprofileVlanDto;
import com.torvilor.avcontroller.dto.SnoopQuerier;
import com.torvilor.avcontroller.dto.StaticRoute;
import com.torvilor.avcontroller.dto.SwitchConfigVlan;
import com.torvilor.avcontroller.dto.TrafficRule;
import com.torvilor.avcontroller.dto.VlanProfile;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.dto.request.VlanRoutingConfigReqDTO;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DeviceIgmpQuerier;
import com.torvilor.avcontroller.pojo.Dhcp;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.pojo.ManagementDevice;
import com.torvilor.avcontroller.pojo.Mesh;
import com.torvilor.avcontroller.pojo.Neighbor;
import com.torvilor.avcontroller.pojo.OkcRoaming;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.pojo.SiteUsers;
import com.torvilor.avcontroller.pojo.SiteprofileVlan;
import com.torvilor.avcontroller.pojo.TimeSetting;
import com.torvilor.avcontroller.pojo.UserSiteMapper;
import com.torvilor.avcontroller.pojo.VlanDhcp;
import com.torvilor.avcontroller.pojo.VlanRouting;
import com.torvilor.avcontroller.pojo.VlanRoutingPlanner;
import com.torvilor.avcontroller.pojo.VlanRoutingProfile;
import com.torvilor.avcontroller.pojo.WirelessSettings;
import com.torvilor.avcontroller.service.AccountService;
import com.torvilor.avcontroller.service.ApDeviceService;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.DhcpReservationService;
import com.torvilor.avcontroller.service.ProfileService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.SwitchUpgradeService;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.utils.AesEncodeDecode;
import com.torvilor.avcontroller.utils.CacheUtils;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.FileUtils;
import com.torvilor.avcontroller.utils.LogUtil;
import com.torvilor.avcontroller.utils.SendProfileThreadManager;
import com.torvilor.avcontroller.utils.StreamUtil;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.avcontroller.utils.UserType;
import com.torvilor.avcontroller.utils.VersionUtils;
import com.torvilor.exceptions.FlowException;
import com.torvilor.exceptions.ParamException;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;
import javax.annotation.Nullable;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import org.apache.commons.net.util.SubnetUtils;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.DateUtil;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.solon.core.handle.Context;
import org.noear.solon.lang.NonNull;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads status and details from devices by serial through call. AP and Router devices use /api/v2
 * paths, and all others use /api/v1.
 *
 * Talks to switches through ProxyRequest keyed by serial. The two ...ByToken fetches are the
 * exception: they connect straight to the switch over HTTPS on port 4443 and send a session
 * header.
 *
 * Builds proxy requests against a device's serial number to read and change management VLAN,
 * out-of-band interface and IGMP querier settings.
 *
 * Builds proxy requests to switches and routers for VLAN interface, out-of-band and VLAN routing
 * data. It reads device and planner rows through db1.
 *
 * Sends device API requests through proxy calls keyed by serial. Devices whose type is "Router"
 * get the /api/v2 paths and all others get the /api/v1 paths. checkDeviceInfo and
 * restoreConfigUpload skip the proxy and connect to the device directly over HTTPS on port 4443.
 *
 * Each method builds a ProxyRequest from an HTTP method, the device serial and an API path, and
 * returns the device answer as a Msg. Most methods log exceptions and return a Msg instead of
 * throwing. A device respCode of 0 is usually rewritten to ErrorCode.SUCCESS.
 *
 * Switch-interface operations that talk to access points and switches:
 * raw HTTP forwarding, SSID, MPSK, RADIUS, time and fast-roaming settings.
 *
 * Pushes fast roaming, OKC roaming and instant mesh settings to devices as JSON through proxied
 * calls. It also checks AP logins directly over HTTPS.
 *
 * Device calls for switches and APs. Most go through call() with a ProxyRequest addressed by
 * serial; the login and session checks open HTTPS connections directly to the device IP on port
 * 4443.
 */
@Component
public class SwitchInterfaceImpl implements SwitchInterface {

    /**
     * Source of the random OKC mobility ids and instant mesh ids created for sites that have none
     * stored.
     */
    private SecureRandom random = new SecureRandom();

    private static List<String> offlineAllowedPaths;

    private static Logger LOG;

    static {
        offlineAllowedPaths = new ArrayList();
        offlineAllowedPaths.add("/api/v1/device_info");
        offlineAllowedPaths.add("/api/v2/deviceInfo");
        offlineAllowedPaths.add("/api/v2/deviceName");
        LOG = LoggerFactory.getLogger(SwitchInterfaceImpl.class);
        disableSslVerification();
    }

    /**
     * Shared database context, used to look up a device's type by serial.
     */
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
            serial = avRequest.getHeaders().get("serial");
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
            if (!(custom && offlineAllowedPaths.contains(avRequest.getPath()))) {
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
            msg.setResp(ONode.deserialize(load.get("response").getString(), Resp.class));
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

            msg.setResp(ONode.deserialize(load.get("resp").getString(), Resp.class));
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

    @Override
    public int getDeviceStatus(Device d, boolean skipupgrading) {
        LOG.info("SwitchInterfaceImpl getDeviceStatus device d {}", ONode.stringify(d));
        boolean needmodify = false;
        try {
            LOG.info("AP/Router getDeviceStatus device d {}", ONode.stringify(d));
            // Check for AP/Router Device
            if (d.getDeviceType().equalsIgnoreCase("AP") || d.getDeviceType().equalsIgnoreCase("Router")) {
                Msg msg = new Msg();
                Site site = siteService.findSiteById(d.getSiteId());
                LOG.info("site details" + ONode.stringify(site));
                String sitePass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
                ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());

                proxyRequest.setPath("/api/v2/deviceInfo");
                // AP/Router requests carry an r_timeout of 120000, twice the 60000 used for
                // switches.
                proxyRequest.getHeaders().put("r_timeout", String.valueOf(120000));
                msg = call(proxyRequest);
                LOG.info("getDeviceStatus: deviceInfo response: {}", msg);
                Map deviceSpecificInfoMap = new HashMap();
                if (msg.getResp().getRespCode() == 0) {
                    DeviceApInfo deviceApInfo = ONode.deserialize(ONode.stringify((Map) msg.get("deviceInfo")), DeviceApInfo.class);
                    LOG.info("DeviceApInfo: {}", ONode.stringify(deviceApInfo));
                    // The payload is stored under the key "deviceSpecificInfo" because
                    // updateApDeviceInfo reads the product id from that key.
                    deviceSpecificInfoMap.put("deviceSpecificInfo", ONode.deserialize(ONode.stringify((Map) msg.get("deviceSpecificInfo"))));
                    LOG.info("deviceSpecificInfoMap:", ONode.stringify(deviceSpecificInfoMap));
                    LOG.info("deviceSpecificInfoMap size: {}", deviceSpecificInfoMap.size());
                    int ret = updateApDeviceInfo(d, deviceApInfo, deviceSpecificInfoMap);

                    return ret;
                } else if (msg.getResp().getRespCode() == -9) {

                    LOG.info("Calling tryLogin from getDeviceStatus:");
                    // Log in again with the default admin account and the site password, then retry
                    Msg loginres = tryLogin(d, "admin", sitePass);
                    if (loginres.getResp().getRespCode() == 0) {
                        msg = call(proxyRequest);
                        if (msg.getResp().getRespCode() == 0) {
                            DeviceApInfo deviceApInfo = ONode.deserialize(ONode.stringify((Map) msg.get("deviceInfo")), DeviceApInfo.class);
                            deviceSpecificInfoMap.put("deviceSpecificInfo", ONode.deserialize(ONode.stringify((Map) msg.get("deviceSpecificInfo"))));
                            int ret = updateApDeviceInfo(d, deviceApInfo, deviceSpecificInfoMap);
                            return ret;
                        } else {
                            return 2;
                        }
                    } else if (loginres.getResp().getRespCode() == 930007) {
                        return 1;
                    } else {
                        return 2;
                    }
                } else {
                    return 2;
                }
            } else {


                ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
                proxyRequest.setPath("/api/v1/device_info");
                proxyRequest.setSkipUpgrading(skipupgrading);
                proxyRequest.getHeaders().put("r_timeout", String.valueOf(1000 * 60));
                Msg call = call(proxyRequest);
                LOG.info("getDeviceStatus:{}", call);
                LOG.debug("getDeviceStatus:{}", call);
                if (call.getResp().getRespCode() != 0) {
                    return 2;
                }
                boolean needchangeMaster = false;
                boolean isstacking = false;
                Map di = (Map) call.get("deviceInfo");
                DeviceInfo info = ONode.deserialize(ONode.stringify(di), DeviceInfo.class);
                Details mainDetail = info.getMainDetail();
                String sn = info.getMainSn();

                try {
                    if (info.getUnits() > 1) {
                        isstacking = true;
                        List<String> nonManagementSerials = info.getDetails().stream()
                                .filter(ds -> !ds.getManagement())
                                .map(Details::getSn)
                                .collect(Collectors.toList());
                        LOG.info("Stack member serailt{}", nonManagementSerials);
                        // Cleanup only runs when this row is the stack's main serial and at least
                        // one non-management member exists. Member rows for this site are deleted
                        // first, then the in-progress flag and the device list on the main row are
                        // cleared.
                        if (nonManagementSerials != null && !nonManagementSerials.isEmpty() && d.getSerial().equals(sn)) {
                            db1.table("device").whereEq("site_id", d.getSiteId()).andIn("serial", nonManagementSerials).delete();
                            db1.table("device").whereEq("site_id", d.getSiteId()).andEq("serial", sn).set("stack_inprogress", 0).update();
                            db1.table("device").whereEq("site_id", d.getSiteId()).andEq("serial", sn).set("stack_progress_devices", "").update();

                        }
                    } else {
                        if (info.getUnits() == 1) {
                            // A single unit still listed as master in the stacking config has that
                            // config removed.
                            if (!deviceService.getStackingConfigByMaster(info.getMainSn()).isEmpty()) {
                                deviceService.deleteStackingByMaster(info.getMainSn());
                            }
                        }
                    }
                } catch (SQLException e) {
                    LOG.error("Removing stacked member device which is in offline SQLException", e);
                } catch (Exception e) {
                    LOG.error("Removing stacked member device which is in offline Error", e);
                }


                // A stack whose reported main serial differs from this row's serial triggers a
                // master change. That path replaces both updateStackings and updateBaseinfo below.
                if (sn != null && !sn.equalsIgnoreCase(d.getSerial()) && info.getUnits() > 1) {
                    needchangeMaster = true;
                }

                if (!Objects.equals(d.getAvuiVersion(), info.getAvuiVer())) {
                    d.setAvuiVersion(info.getAvuiVer());
                    needmodify = true;
                }

                // Package version follows avuiVer for every type except Switch.
                if (!d.getDeviceType().equalsIgnoreCase("Switch") && !Objects.equals(d.getPackageVersion(), info.getAvuiVer())) {
                    d.setPackageVersion(info.getAvuiVer());
                    needmodify = true;
                }
                String name = info.getName();
                if (!Objects.equals(name, d.getSystemName())) {
                    d.setSystemName(name);
                    needmodify = true;
                }
                String model = mainDetail.getModel();
                if (!Objects.equals(model, d.getSwitchModel())) {
                    d.setSwitchModel(model);
                    needmodify = true;
                }
                // Change is detected by reading getAllMac before and after setBaseMac, not by
                // comparing the base MAC itself.
                String originAllmac = d.getAllMac();
                d.setBaseMac(info.getMac());
                if (!Objects.equals(originAllmac, d.getAllMac())) {
                    needmodify = true;
                }
                String fwVer = mainDetail.getFwVer();
                if (!Objects.equals(fwVer, d.getFwVersion())) {
                    d.setFwVersion(fwVer);
                    needmodify = true;
                }

                // Only stacks keep ext; a single unit always stores "", so a stack that shrinks to
                // one unit clears it.
                int stacking = info.getUnits() > 1 ? 1 : 0;
                String ext = "";
                if (stacking == 1) {
                    ext = info.getExt();
                } else {
                    ext = "";
                }

                if (stacking != d.getStacking()) {
                    d.setStacking(stacking);
                    needmodify = true;
                }

                if (!Objects.equals(ext, d.getExt())) {
                    d.setExt(ext);
                    needmodify = true;
                }

                if (info.getSensor() != null) {
                    int tempWarning = 0;
                    for (Sensor sensor : info.getSensor()) {
                        for (SensorDetails detail : sensor.getDetails()) {
                            // The threshold is maxTemp divided by 0.8, which is 125% of the
                            // maximum. For example, maxTemp 80 gives 100.0, so only a reading
                            // above 100 sets the warning. The loops stop at the first sensor
                            // detail over that limit.
                            if (detail.getTemp() > detail.getMaxTemp() / 0.8) {
                                tempWarning = 1;
                                break;
                            }
                        }
                        if (tempWarning > 0) break;
                    }
                    if (tempWarning != d.getTempWarning()) {
                        needmodify = true;
                        d.setTempWarning(tempWarning);
                    }
                }

                // The MLAG query runs only for the M4500 product family. Any selfRole other than
                // "Primary", including a missing one, becomes role 2.
                String product = UpgradeCheck.getProduct(d.getSwitchModel());
                if ("M4500".equalsIgnoreCase(product)) {
                    Msg devicelag = mlagShow(d.getSerial());
                    if (devicelag.getResp().getRespCode() == 0) {

                        LOG.info("resp of the mlag_show {}", devicelag);
                        HashMap<String, Object> mlagshow = (HashMap) devicelag.get("mlag");
                        String selfRole = String.valueOf(mlagshow.get("selfRole"));
                        // String.valueOf turns a missing mac into the text "null", and that text
                        // is then stored as the MLAG MAC.
                        String mac = String.valueOf(mlagshow.get("mac"));
                        int role = -1;//1 master, 2 slave
                        if ("Primary".equalsIgnoreCase(selfRole)) {
                            role = 1;
                        } else {
                            role = 2;
                        }
                        LOG.info("mlag role :{} {}", selfRole, role, d.getMlagRole());
                        if (role != d.getMlagRole()) {
                            d.setMlagRole(role);
                            needmodify = true;
                        }
                        if (!mac.equalsIgnoreCase(d.getMlagMac())) {
                            d.setMlagMac(mac);
                            needmodify = true;
                        }
                        LOG.info("mlag mac :{} {}", mac, d.getMlagMac());
                    }
                }

                // Member details are refreshed only when the stored serial is still the main one.
                if (isstacking && !needchangeMaster) {
                    deviceService.updateStackings(info.getMainSn(), info.getDetails());
                }

                // A master change takes precedence, so field changes collected above are not
                // written through updateBaseinfo on that path.
                if (needchangeMaster) {
                    deviceService.stackingMaterChanged(d, info);
                } else if (needmodify) {
                    LOG.info("updateBaseinfo by  device_info");
                    LOG.debug("updateBaseinfo by  device_info");
                    deviceService.updateBaseinfo(d);
                }
            }
            // Non-AP devices return 1 whenever the device replied with code 0, whether or not
            // anything was written. Any exception yields 2.
            return 1;
        } catch (Exception e) {
            LOG.error("updateBaseinfo by  device_info error", e);
            LOG.debug("updateBaseinfo by  device_info error", e);
            return 2;
        }
    }

    /*
     * This function updates the ap device details in db.
     */
    public int updateApDeviceInfo(Device d, DeviceApInfo deviceApInfo, Map deviceSpecificInfoMap) {
        boolean needmodify = false;
        String name = deviceApInfo.getSysName();
        if (!Objects.equals(name, d.getSystemName())) {
            d.setSystemName(name);
            needmodify = true;
        }
        /*
         * Updating the product id in db for Router Device.
         */
        if (d.getDeviceType().equalsIgnoreCase("Router")) {
            String productId = deviceApInfo.getProductId();
            if (!Objects.equals(productId, d.getSwitchModel())) {
                d.setSwitchModel(productId);
                needmodify = true;
            }
        }
        /*
         * Updating the product id in db for AP Device.
         */
        if (!d.getDeviceType().equalsIgnoreCase("Router")) {
            // The model comes from deviceSpecificInfo.system.monitor.productId. A missing level
            // throws NullPointerException, and a missing productId becomes the text "null".
            String model = String.valueOf(((Map) ((Map) ((Map) deviceSpecificInfoMap.get("deviceSpecificInfo"))
                    .get("system")).get("monitor")).get("productId"));
            if (!Objects.equals(model, d.getSwitchModel())) {
                d.setSwitchModel(model);
                needmodify = true;
            }
        }
        String fwVer = deviceApInfo.getSysFWVersion();
        if (!Objects.equals(fwVer, d.getFwVersion())) {
            d.setFwVersion(fwVer);
            needmodify = true;
        }
        String pkVer = deviceApInfo.getAvuiVer();
        // A null avuiVer leaves the stored package version unchanged.
        if (pkVer != null && !Objects.equals(pkVer, d.getPackageVersion())) {
            d.setPackageVersion(pkVer);
            needmodify = true;
        }
        String mac = deviceApInfo.getSysMacAddr();
        if (!Objects.equals(mac, d.getMacAddress())) {
            d.setMacAddress(mac);
            needmodify = true;
        }
        if (needmodify) {
            LOG.info("updateBaseinfo by  device_info");
            LOG.debug("updateBaseinfo by  device_info");
            deviceService.updateBaseinfo(d);
        }
        return 1;
    }

    @Override
    public Device getDeviceInfo(String ip, String token) {

        String message = "";
        try {
            // This call goes straight to the device over HTTPS on port 4443 and authenticates with
            // the session header, not through call.
            URL url = new URL("https://" + ip + ":4443/api/v1/device_info");
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("session", token);
            // Allows 1 second to connect and 30 seconds per read.
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(30000);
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
            LOG.debug("SwitchInterfaceImpl getDeviceInfo message {} res:{}", ip, message);
            inputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            LOG.error("SwitchInterfaceImpl getDeviceInfo Exception error:", e);
        }
        // If the request fails or the reply code is nonzero, a new Device with no fields set is
        // returned.
        Device d = new Device();
        DeviceInfos load = ONode.deserialize(message, DeviceInfos.class);
        if (load.getResp().getRespCode() == 0) {
            try {
                DeviceInfo info = load.getDeviceInfo();
                Details mainDetail = info.getMainDetail();
                String name = info.getName();
                String model = mainDetail.getModel();
                String fwVer = mainDetail.getFwVer();
                String macAddr = info.getMac();
                String serial = mainDetail.getSn();

                int stacking = info.getUnits() > 1 ? 1 : 0;
                String ext = "";
                if (stacking == 1) {
                    ext = info.getExt();
                } else {
                    ext = "";
                }
                d.setExt(ext);
                d.setStacking(stacking);
                d.setFwVersion(fwVer);
                d.setAvuiVersion(info.getAvuiVer());
                d.setPackageVersion(info.getPackageVersion());
                d.setSwitchModel(model);
                d.setSystemName(name);

                d.setBaseMac(macAddr);
                // The same MAC is stored as both base MAC and MAC address.
                d.setMacAddress(macAddr);
                d.setSerial(serial);

                if (info.getSensor() != null) {
                    int tempWarning = 0;
                    for (Sensor sensor : info.getSensor()) {
                        for (SensorDetails detail : sensor.getDetails()) {
                            // This uses the same 125% rule as the status check. For example,
                            // maxTemp 60 gives a limit of 75.0.
                            if (detail.getTemp() > detail.getMaxTemp() / 0.8) {
                                tempWarning = 1;
                                break;
                            }
                        }
                        if (tempWarning > 0) break;
                    }
                    if (tempWarning != d.getTempWarning()) {
                        d.setTempWarning(tempWarning);
                    }
                    return d;
                }
            } catch (Exception e) {
                LOG.debug("SwitchInterfaceImpl getDeviceInfo Exception error", e);
            }
        }
        return d;
    }

    /**
     * This function finds the device type; for AP/Router devices it gets the
     * LLDP neighbor list from the device, for other devices it gets the switch
     * neighbor list.
     *
     * @param d device
     * @apiNote Get Device Neighbor devices
     */

    @Override
    public Msg getDeviceNeighbor(Device d) {
        String deviceType = null;
        Msg call = null;
        // The branch uses the type reported by the device at its IP address, not the stored type.
        deviceType = getDataFromDevice(d.getIpAddress()).getDeviceType();
        if (deviceType.equalsIgnoreCase("AP") || deviceType.equalsIgnoreCase("Router")) {
            LOG.info("Get AP/Router Device Neighbor");
            Msg msg = new Msg();
            Msg call1 = new Msg();
            try {
                Map requestBody = new HashMap();
                Map monitorVal = new HashMap();
                Map monitorMap = new HashMap();
                monitorVal.put("lldpNeighborList", "");
                monitorMap.put("monitor", monitorVal);
                requestBody.put("system", monitorMap);
                String responseMsg = "";
                ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
                proxyRequest.setPath("/api/v2/lldpNeighbor");
                call = call(proxyRequest);
                LOG.info("Get AP Device Neighbor response111 {}", call);
            } catch (Exception np) {
                LOG.error("Get AP Device Neighbor Exception ", np);
            }
        } else {
            ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
            // Asks for page 1 with a page size of 8888, so a single request returns up to 8888
            // neighbors.
            proxyRequest.setPath("/api/v1/neighbor?indexPage=1&pageSize=8888");
            call = call(proxyRequest);
        }
        return call;
    }

    /**
     * This function finds the device type; for AP devices it gets the connected
     * clients of the given wlan index, for other devices it gets the attached
     * devices.
     *
     * @param d device
     * @apiNote Get Device clients devices
     */

    @Override
    public Msg getApDeviceClient(Device d, int index) {
        String deviceType = null;
        Msg call = null;
        Msg nsg = new Msg();
        deviceType = getDataFromDevice(d.getIpAddress()).getDeviceType();
        if (deviceType.equalsIgnoreCase("AP")) {
            LOG.info("Get AP Device clients");
            try {
                Map requestBody = new HashMap();
                Map monitorMap1 = new HashMap();
                Map basicSettingsMap = new HashMap();
                Map basicSettingsVal = new HashMap();
                monitorMap1.put("wlanX", "19923303");
                basicSettingsVal.put("optCliList", monitorMap1);
                basicSettingsMap.put("monitor", basicSettingsVal);
                requestBody.put("system", basicSettingsMap);
                ProxyRequest proxyRequest = new ProxyRequest("POST", d.getSerial());
                proxyRequest.setPath("/api/v2/apConnectedClients");
                // The wlan key is built from index; for example, index 1 yields "wlan1".
                proxyRequest.setBody("{\"system\":{\"monitor\":{\"optCliList\":{\"wlan" + index + "\":{\"19923303\":\"\"}}}}}");
                call = call(proxyRequest);
                // Only the AP reply has its code mapped to SUCCESS or UNKONOW_ERROR. The
                // attached-devices reply below is returned as received.
                if (call != null && call.getResp() != null) {
                    if (call.getResp().getRespCode() == 0) {
                        call.setRespCode(ErrorCode.SUCCESS);
                    } else {
                        call.setRespCode(ErrorCode.UNKONOW_ERROR);
                    }
                }
            } catch (Exception np) {
                LOG.error("Get AP Device clients Exception ", np);
            }
        } else {
            ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
            proxyRequest.setPath("/api/v2/getAttachedDevices");
            call = call(proxyRequest);
        }
        LOG.info("Get Router Device clients response {}", call);
        return call;
    }

    /**
     * This function finds the device type; for AP devices it gets the mesh
     * status from the device, otherwise it returns null.
     *
     * @param d device
     * @apiNote Get Device Mesh devices
     */

    @Override
    public Msg getApMeshDevice(Device d) {
        String deviceType = null;
        String responseMsg = null;
        Msg call = null;
        deviceType = getDataFromDevice(d.getIpAddress()).getDeviceType();
        // If the device reports no type, the stored type is used instead.
        deviceType = StringUtil.isEmpty(deviceType) ? d.getDeviceType() : deviceType;
        if (deviceType.equalsIgnoreCase("AP")) {
            LOG.info("Get AP Mesh devices");
            Msg msg = new Msg();
            try {
                ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
                proxyRequest.setPath("/api/v2/instantMeshStatus");
                msg = call(proxyRequest);
                call = msg;
            } catch (Exception np) {
                LOG.error("Get AP Mesh Device Exception ", np);
            }
        }
        // Non-AP devices and failed requests return null.
        return call;
    }

    /**
     * This function makes api call to the device and get the device details(Name,
     * ModelName, FirmwareVersion, MacAddress, SerialNumber) and returns the details in the map.
     *
     * @param d- Device pojo
     * @apiNote Get Device details(Name, ModelName, FirmwareVersion, MacAddress, SerialNumber)
     */
    @Override
    public Msg getDeviceData(Device d) {
        LOG.info("SwitchInterfaceImpl getDeviceData device d {}", ONode.stringify(d));
        Msg msg = new Msg();
        try {
            LOG.info("AP getDeviceData device d {}", ONode.stringify(d));
            // Check for AP Device
            if (d.getDeviceType() != null && d.getDeviceType().equalsIgnoreCase("AP")) {
                ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());

                proxyRequest.setPath("/api/v2/deviceInfo");
                msg = call(proxyRequest);
                Map deviceSpecificInfoMap = new HashMap();
                DeviceApInfo deviceApInfo = new DeviceApInfo();
                // On a nonzero code the map has no entry, so the productId lookup throws. The
                // catch then returns the device reply without the detail keys.
                if (msg.getResp().getRespCode() == 0) {
                    deviceApInfo = ONode.deserialize(ONode.stringify((Map) msg.get("deviceInfo")), DeviceApInfo.class);
                    deviceSpecificInfoMap.put("deviceSpecificInfo", ONode.deserialize(ONode.stringify((Map) msg.get("deviceSpecificInfo"))));
                }
                String name = deviceApInfo.getSysName();
                String model = String.valueOf(((Map) ((Map) ((Map) deviceSpecificInfoMap.get("deviceSpecificInfo"))
                        .get("system")).get("monitor")).get("productId"));
                String fwVer = deviceApInfo.getSysFWVersion();
                String serialNumber = deviceApInfo.getSysSerialNum();
                String macaddress = deviceApInfo.getSysMacAddr();
                msg.put("hostName", name);
                msg.put("model", model);
                msg.put("firmwareVersion", fwVer);
                msg.put("macAddress", macaddress);
                msg.put("serialNumber", serialNumber);
            } else {
                ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
                proxyRequest.setPath("/api/v1/device_info");
                Msg call = call(proxyRequest);
                LOG.info("getDeviceData:{}", call);
                LOG.debug("getDeviceData:{}", call);
                // On a nonzero code the fresh, empty msg is returned instead of the device reply.
                if (call.getResp().getRespCode() == 0) {
                    Map di = (Map) call.get("deviceInfo");
                    DeviceInfo info = ONode.deserialize(ONode.stringify(di), DeviceInfo.class);
                    Details mainDetail = info.getMainDetail();
                    String serialNumber = info.getMainSn();
                    String hostName = info.getName();
                    String model = mainDetail.getModel();
                    String firmwareVersion = mainDetail.getFwVer();
                    String macAddress = info.getMac();
                    msg.put("hostName", hostName);
                    msg.put("model", model);
                    msg.put("firmwareVersion", firmwareVersion);
                    msg.put("macAddress", macAddress);
                    msg.put("serialNumber", serialNumber);
                }
            }
        } catch (Exception e) {
            LOG.error("Device error:", e);
        }
        return msg;
    }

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
                        int r_timeout = Integer.parseInt(avRequest.getHeaders().get("r_timeout"));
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
                    String configBackupFileName = "site/.tmp/" + deviceName + "-" + deviceSerial + "-" + DateUtil.format(new Date(), Constants.DATEFORMAT_EXPORT_FILE) + ".txt";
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

    @Override
    public Msg createSiteGuestUser(String siteGuestPassword, String guestPassHint, Long siteId) {
        Msg returnMsg = new Msg();
        String guestPass = "";
        List<Msg> successList = new ArrayList<>();
        List<Msg> failList = new ArrayList<>();
        HashMap<String, Object> guestUserDeviceDetails = new HashMap<>();
        try {
            Optional<UserSiteMapper> userSiteMapperOptional = accountService.getSiteMappingByUserIdSiteId(AccountServiceImpl.GET_CURRENT_ACCOUNT().getId(), siteId);
            if (userSiteMapperOptional.isEmpty() || userSiteMapperOptional.get().getUserType().equals(UserType.GUEST)) {
                throw new FlowException(ErrorCode.UNAUTHORIZED_USER);
            }
            List<Device> deviceList = db1.table("device").whereEq("site_id", siteId).andIn("device_type", Set.of("Switch", "AP")).selectList("*", Device.class);
            VALIDATION_FOR_SITE_GUEST_CREATION(deviceList, true);

            if (!StringUtil.isEmpty(siteGuestPassword)) {
                if (!siteService.checkPasswordRule(siteGuestPassword)) {
                    throw new FlowException(ErrorCode.SITE_PWD_RULE_MISMATCH);
                }
            }
            LOG.debug("Siteserviceimpl guestChangePwd guestPass {}", guestPass);
            Site siteById = siteService.findSiteById(siteId);
            LOG.debug("Siteserviceimpl guestChangePwd siteById {}", ONode.stringify(siteById));
            if (siteById == null || siteById.getId() == null || siteById.getId() == 0) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            Site site = db1.table("site").whereEq("id", siteId).selectItem("*", Site.class);
            siteGuestPassword = SymmetricEncoder.AESEncode(Constants.getVerionMd5(), siteGuestPassword);
            if ((site.getSiteGuestPassword() != null) && site.getSiteGuestPassword().isEmpty()) {
                db1.table("site").whereEq("id", siteId).set("site_guest_password", siteGuestPassword).set("guest_pass_hint", guestPassHint).update();
            }
            MultiThreadImpl multiThread = new MultiThreadImpl();
            ArrayList<Callable<Msg>> callableList = new ArrayList<>();
            for (Device d : deviceList) {
                if ((d.getFailedLogin() != 1) && (!Set.of(4, 6).contains(d.getStatus()) && (d.getSyncStatus() != 4))) {
                    Callable<Msg> callable = () -> {
                        Msg msg = validteAndSyncSiteGuestUser(siteId, d.getSerial());
                        msg.put("serial", d.getSerial());
                        return msg;
                    };
                    callableList.add(callable);
                }
            }
            Msg msgMultiThread = multiThread.createFutureTask(callableList);
            List<Msg> successMsgList = (List<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result")).get("successMsg");
            List<Msg> failMsgList = (List<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result")).get("failMsg");
            successList.addAll(successMsgList);
            failList.addAll(failMsgList);
            guestUserDeviceDetails.put("successList", successList);
            guestUserDeviceDetails.put("failList", failList);
            returnMsg.put("guestUserDeviceDetails", guestUserDeviceDetails);
            LOG.info("guestUserDeviceDetails: {}", guestUserDeviceDetails);
        } catch (SQLException e) {
            LOG.error("handled SQLException error for the NewGuestUserAccount", e);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException e) {
            LOG.error("handled FlowException exception ", e);
            returnMsg.setResp(e.getMsg().getResp());
        } catch (Exception e) {
            LOG.error("handled Exception error for the NewGuestUserAccount", e);
            returnMsg.setRespCode(ErrorCode.FAILED_TO_CREATE_SITE_GUEST_USER);
        }
        return returnMsg;
    }

    @Override
    public Msg modifySystemName(String serial, String SystemName) {
        Msg msg = new Msg();
        ProxyRequest request = null;
        Device device = null;
        Map m = new HashMap<>();
        try {
            device = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
            if (device != null && device.getSerial() != null && device.getSerial().equals(serial)) {
                if (device.getStatus() == 2) {
                    msg.setRespCode(ErrorCode.SWITH_OFF_LINE);
                    return msg;
                }
            }
        } catch (SQLException exc) {
            throw new RuntimeException(exc);
        }
        if (device.getDeviceType().equalsIgnoreCase("AP") || device.getDeviceType().equalsIgnoreCase("Router")) {
            LOG.info("checkDeviceStatus {}", checkDeviceStatus(device).getResp().getRespCode());
            m.put("deviceName", SystemName);
            if ((checkDeviceStatus(device).getResp().getRespCode()) == 0) {
                ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
                proxyRequest.setPath("/api/v2/deviceName");
                proxyRequest.setBody(ONode.stringify(m));
                msg = call(proxyRequest);
                if (msg.getResp().getRespCode() == 0) {
                    msg.setRespCode(ErrorCode.SUCCESS);
                } else {
                    msg.setRespCode(ErrorCode.UNKONOW_ERROR);
                }
            } else {
                msg.setRespCode(checkDeviceStatus(device).getResp().getRespCode());
            }
            LOG.info("modifySystemName response {}", msg);
        } else {
            Map m1 = new HashMap<>();
            m.put("deviceName", m1);
            m1.put("name", SystemName);
            request = new ProxyRequest("POST", serial);
            request.setPath("/api/v1/device_name");
            request.setBody(ONode.stringify(m));
            msg = call(request);
        }
        return msg;
    }

    public Msg checkDeviceStatus(Device device) {
        Msg deviceMsg = new Msg();
        if (device == null || StringUtil.isEmpty(device.getSerial())) {
            deviceMsg.setRespCode(ErrorCode.DEVICE_NOT_EXISTS);
            return deviceMsg;
        }

        if (device.getStatus() == 2) {
            deviceMsg.setRespCode(ErrorCode.SWITH_OFF_LINE);
            return deviceMsg;
        }
        if (device.getFailedLogin() == 1) {
            deviceMsg.setRespCode(ErrorCode.DEVICE_LOGIN_FAILED);
            return deviceMsg;
        }
        if (device.getSiteId() == 0L) {
            deviceMsg.setRespCode(ErrorCode.DEVICE_IS_NOT_SETUP);
            return deviceMsg;
        }
        Site site = siteService.findSiteById(device.getSiteId());
        if (site == null) {
            deviceMsg.setRespCode(ErrorCode.SITE_STORE_PASS_ERROR);
            return deviceMsg;
        }
        deviceMsg.setRespCode(ErrorCode.SUCCESS);
        return deviceMsg;
    }

    @Override
    public Msg syncsession(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.getHeaders().put("r_timeout", "2000");
        request.setPath("/api/v1/session");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg fetchSwitchPortConfig(String serial, boolean stack) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/port_status?stack=" + stack);
        msg = call(request);
        return msg;
    }

    @Override
    public Msg fetchSwitchPortStatus(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/swcfg_ports_status?indexPage=1&pageSize=9999");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg fetchRouterPortStatus(String serial) {
        Msg msg = new Msg();
        try {
            ProxyRequest request = new ProxyRequest("GET", serial);
            request.setPath("/api/v2/interface");
            msg = call(request);
        } catch (Exception e) {
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    @Override
    public Msg fetchSwitchPortList(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/swcfg_port?portid=all");
        msg = call(request);
        msg.put("serial", serial);
        return msg;
    }

    @Override
    public Msg fetchSwitchPort(Device device, String masterPortId) {
        ProxyRequest proxyRequest = new ProxyRequest("GET", device.getSerial());
        proxyRequest.setPath("/api/v1/swcfg_port?portid=" + masterPortId);
        Msg msg = call(proxyRequest);
        msg.put("serial", device.getSerial());
        msg.put("switchName", device.getSystemName());
        msg.put("switchModel", device.getSwitchModel());
        return msg;
    }

    @Override
    public Msg fetchSwitchPortAll(Device device) {
        ProxyRequest proxyRequest = new ProxyRequest("GET", device.getSerial());
        if (device.getDeviceType().equalsIgnoreCase("Router")) {
            proxyRequest.setPath("/api/v2/interface");
        } else {
            proxyRequest.setPath("/api/v1/swcfg_port?portid=all");
        }
        Msg msg = call(proxyRequest);
        msg.put("serial", device.getSerial());
        msg.put("switchName", device.getSystemName());
        msg.put("switchModel", device.getSwitchModel());
        return msg;
    }

    @Override
    public Msg fetchSwitchLagGroup(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/sw_lag_cfg?lag_group=all");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg save(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("POST", serial);
        request.setPath("/api/v1/switch_config");
        request.setBody("{\"switchConfig\":{\"save\":true}}");
        msg = call(request);
        return msg;
    }

    private Msg sendMulticast(ProfileSendTaskDTO task) {
        SiteProfileDTO profile = task.getProfile();
        Set<Integer> ports = new HashSet<>();

        profile.getVlans().forEach(v -> {
            ports.addAll(v.getPorts().getTagged());
            ports.addAll(v.getPorts().getUntagged());
            ports.addAll(v.getPorts().getAssignedPort());
        });
        List<java.util.Map<String, Integer>> modes = new ArrayList<>();
        if (ports.size() > 0) {
            for (Integer port : ports) {
                Map<String, Integer> m = new HashMap<>();
                if (profile.isMulticast()) {
                    m.put("multicastMode", 1);
                } else {
                    m.put("multicastMode", 0);
                }
                m.put("portNum", port);
                modes.add(m);
            }
        }
        java.util.Map req = new HashMap<>();
        java.util.Map mmc = new HashMap<>();
        mmc.put("port", modes);
        req.put("multicastModeConfig", mmc);
        ProxyRequest request = new ProxyRequest("POST", task.getSerial());
        request.getHeaders().put("r_timeout", "120000");
        request.setPath("/api/v1/multicast_mode");
        request.setBody(ONode.stringify(req));

        Msg msg = call(request);
        return msg;
    }

    public Msg sendProfileV2(String model, ProfileSendTaskDTO task) {
        Msg msg = null;

        if ((!task.isFromFront()) && (task.getProfileTemplateId() == 101L) && (task.getProfile().getVlanId() == 1)) {
            //default vlan default config
            msg = new Msg();
            msg.setRespCode(ErrorCode.SUCCESS);
            return msg;
        }
        ProxyRequest request = new ProxyRequest("POST", task.getSerial());
        request.getHeaders().put("r_timeout", "120000");
        request.setPath("/api/v1/profile/add");
        String product = UpgradeCheck.getProduct(model);

        product = product.toUpperCase();
        if (task.getProfile().getProfileTemplateId() == 161L) {
            if (Constants.SHURE_SUPPORT.contains(product)) {
                if (!task.getProfile().hasAnyPort()) {
                    ShureDefaultPorts sdp = UpgradeCheck.getShureDefaultPorts(model);
                    task.getProfile().getVlans().forEach(v -> {
                        if (v.getVlanType() == 2) {
                            v.getPorts().setAssignedPort(Arrays.asList(sdp.getShureDevice()));
                            v.getPorts().setUntagged(Arrays.asList(sdp.getControlVlan()));
                        } else if (v.getVlanType() == 3) {
                            v.getPorts().setAssignedPort(Arrays.asList(sdp.getShureDevice()));
                            v.getPorts().setUntagged(Arrays.asList(sdp.getAudioVlan()));
                        }

                    });
                }

            } else {
                SiteProfileDTO controlprofile = task.getProfile();
                SiteprofileVlanDto controlvlan = new SiteprofileVlanDto();
                SiteprofileVlanDto audiovlan = new SiteprofileVlanDto();
                for (SiteprofileVlanDto v : controlprofile.getVlans()) {
                    if (v.getVlanType() == 2) {
                        controlvlan = v;
                    }
                    if (v.getVlanType() == 3) {
                        audiovlan = v;
                    }
                }
                controlprofile.getVlans().clear();
                controlprofile.getVlans().add(controlvlan);
                controlvlan.setVlanType(1);
                controlprofile.setTemplateName("Data");
                String body = parseProfileToReq(controlprofile, task);
                request.setBody(body);
                msg = call(request);
                SiteProfileDTO audioprofile = task.getProfile();
                audioprofile.getVlans().clear();
                audioprofile.getVlans().add(audiovlan);
                controlvlan.setVlanType(1);
                audioprofile.setTemplateName("Audio Dante");
                task.setProfile(audioprofile);
            }
        }

        if ((task.getProfileTemplateId() == 141L) && (!Constants.SHURE_SUPPORT.contains(product))) {
            task.getProfile().setTemplateName("Audio Dante");
        }
        String body = parseProfileToReq(task.getProfile(), task);
        request.setBody(body);
        msg = call(request);
        LOG.info("SDP: Profile to switch body: {}, response: {}", body, ONode.stringify(msg));

        if (msg.getResp().getRespCode() == ErrorCode.SUCCESS.getCode()) {
            sendMulticast(task);
        }

        return msg;
    }

    String parseProfileToReq(SiteProfileDTO profile, ProfileSendTaskDTO task) {
        Map map = new HashMap<>();
        java.util.Map profileConfig = new java.util.HashMap();
        map.put("profileConfig", profileConfig);
        profileConfig.put("force", true);
        if (!task.isFromFront()) {
            profileConfig.put("overWrite", true);
        }
        profileConfig.put("vlanNum", profile.getVlans().size());
        if (profileService.allowPtp(profile.getProfileTemplateId())) {
            profileConfig.put("ptp", profile.isPtp());
        }
        profileConfig.put("profileType", profile.getTemplateName());
        profileConfig.put("name", profile.getProfileName());
        profileConfig.put("color", profile.getColor());
        profileConfig.put("vlans", profile.getVlans());

        if (profile.getProfileTemplateId() != 401L) {
            for (SiteprofileVlanDto vlan : profile.getVlans()) {
                vlan.setProfileType(profile.getTemplateName());
            }
        }

        // drop empty profileType entries from the serialized request
        String body = ONode.stringify(map);
        body = body.replaceAll(",\"profileType\":\"\"", "");
        return body;
    }

    Map<String, List<Integer>> splitPortAndLag(List<Integer> allport, String sn) {
        List<Integer> ports = new ArrayList<>();
        List<Integer> lags = new ArrayList<>();
        Integer minlagport = CacheUtils.getMinLagPort(sn);
        for (Integer i : allport) {
            if (i >= minlagport) {
                lags.add(i);
            } else {
                ports.add(i);
            }
        }
        Map<String, List<Integer>> res = new HashMap<>();
        res.put("port", ports);
        res.put("lag", lags);
        return res;
    }

    @Override
    public Msg editRouterProfiles(Device device, List<VlanProfile> vlanProfilesToBePosted) {
        Msg returnMsg = new Msg();
        try {
            LOG.info("profile edit for router: {}, vlanProfilesToBePosted: {}", device.getSerial(), ONode.stringify(vlanProfilesToBePosted));
            String requestBody = "{\"editVlan\":" + ONode.stringify(vlanProfilesToBePosted) + "}";
            ProxyRequest request = new ProxyRequest("POST", device.getSerial());
            LOG.info("postRouterProfiles: request body: {}", requestBody);
            request.setBody(requestBody);
            request.setPath("/api/v2/vlan");
            Msg postRouterVlan = call(request);
            if (postRouterVlan.getResp().getRespCode() != 0) {
                returnMsg.setRespCode(ErrorCode.FAILED_TO_UPDATE_ROUTER_VLAN_INFO);
            }
        } catch (Exception e) {
            LOG.error("general exception ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }

    @Override
    public Msg sendProfile(String model, ProfileSendTaskDTO task) {
        CacheUtils.addProfileSending(task.getSerial());
        LOG.info("mark sending  {} ,vlans:{}", task.getSerial(), task.getProfile().getVlanids());
        Msg m = new Msg();
        try {
            m = realSendProfile(model, task);
            if ((m.getResp().getRespCode() == 14108) && ((task.getProfileTemplateId() == 81L))) {
                //modify voip to data
                task.setProfileTemplateId(101L);
                task.setTemplatename("Data");
                task.getProfile().setTemplateName("Data");
                m = realSendProfile(model, task);
            }

        } catch (Throwable e) {

            m = new Msg();
            m.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        if (m.getResp().getRespCode() != 0 && m.getResp().getRespCode() != 14108) {
            if (task.getProfileTemplateId() != 81L && m.getResp().getRespCode() == 10000) {
                //don't sign the device as sync fail status
                LOG.info("skip sign sync fail ,{} {} {}", task.isHasAvb(), task.getProfileTemplateId(), m.getResp().getRespCode());
            } else {
                deviceService.signDeviceSyncStatus(task.getSerial(), 4);
            }
        }
        LOG.info("profile sending over  {},lag {} ,vlans:{},res:{}", task.getSerial(), sendProfileThreadManager.getExecutor(task.getSerial()).getQueueLen(), task.getProfile().getVlanids(), m.getResp().getRespCode());
        LOG.info("send profile over, {}   {}", m.getResp().getRespCode(), task.isHybridSmpte());
        if (m.getResp().getRespCode() == 0 && task.isHybridSmpte()) {
            setPtpBc(task.getDevice());
        }
        if (sendProfileThreadManager.getExecutor(task.getSerial()).getQueueLen() == 0) {
            CacheUtils.removeProfileSending(task.getSerial());
            LOG.info("mark sending over  {} ,vlans:{},res:{}", task.getSerial(), task.getProfile().getVlanids(), m.getResp().getRespCode());
        }
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return m;
    }

    /**
     * Builds one profile and sends it to a switch. Returns the Msg of the last call made, or a
     * locally built Msg when no request is needed or the profile is not supported.
     */
    public Msg realSendProfile(String model, ProfileSendTaskDTO task) {
        Msg msg = null;
        // A template-101 profile on VLAN 1 that did not come from the front end is reported as
        // SUCCESS, and no request is sent to the switch.
        if (!task.isFromFront() && task.getProfileTemplateId() == 101 && task.getProfile().getVlanId() == 1) {
            msg = new Msg();
            msg.setRespCode(ErrorCode.SUCCESS);
            return msg;
        }
        // Only a device whose type is not "SmartSwitch" (any case) and whose profile API version
        // is not 2 uses the v1 /api/v1/vlan body built here. A SmartSwitch or a version-2 device
        // always goes to sendProfileV2.
        if (!task.getDevice().getDeviceType().equalsIgnoreCase("SmartSwitch")
                && task.getDevice().getProfileApiVersion() != 2) {

            ProxyRequest request = new ProxyRequest("POST", task.getSerial());

            // The proxy timeout travels as a string header. Template 401 gets 50000 instead of the
            // default 20000.
            int timeout = 20000;
            if (task.getProfileTemplateId() == 401) {
                timeout = 50000;
            }
            request.getHeaders().put("r_timeout", timeout + "");
            request.setPath("/api/v1/vlan");
            // The product is upper-cased so the SHURE_SUPPORT lookups match whatever case
            // getProduct returns.
            String product = UpgradeCheck.getProduct(model);
            product = product.toUpperCase();
            // Template 161 needs two VLANs, so two POSTs go out on the same ProxyRequest with only
            // the body swapped. The Msg from the first call is replaced, and only the audio call's
            // result is returned.
            if (task.getProfile().getProfileTemplateId() == 161) {
                SiteprofileVlanDto controlvlan = new SiteprofileVlanDto();
                SiteprofileVlanDto audiolvlan = new SiteprofileVlanDto();
                if (Constants.SHURE_SUPPORT.contains(product)) {
                    // Type 2 is taken as the control VLAN and type 3 as the audio VLAN. If several
                    // entries share a type, the last one wins. A missing type leaves the empty DTO
                    // created above.
                    for (SiteprofileVlanDto v : task.getProfile().getVlans()) {
                        if (v.getVlanType() == 2) {
                            controlvlan = v;
                        }
                        if (v.getVlanType() == 3) {
                            audiolvlan = v;
                        }
                    }
                    ShureDefaultPorts sdp = UpgradeCheck.getShureDefaultPorts(model);
                    Map root = new HashMap<>();
                    Map vlanConfig = new HashMap<>();
                    root.put("switchConfigVlan", vlanConfig);
                    vlanConfig.put("name", "");
                    vlanConfig.put("force", true);
                    vlanConfig.put("color", task.getColor());
                    vlanConfig.put("profileType", task.getTemplatename());
                    vlanConfig.put("profileName", task.getProfileName());
                    vlanConfig.put("vlanId", controlvlan.getVlanId());
                    vlanConfig.put("vlanType", 2);
                    // When the profile has ports, each list is split into physical ports and LAGs.
                    // When it has none, a front-end request clears every assignment with empty
                    // arrays, while other callers fall back to the model's Shure default ports.
                    if (task.getProfile().hasAnyPort()) {
                        Map<String, List<Integer>> untag = splitPortAndLag(controlvlan.getPorts().getUntagged(), task.getSerial());
                        Map<String, List<Integer>> tag = splitPortAndLag(controlvlan.getPorts().getTagged(), task.getSerial());
                        vlanConfig.put("shureDevicePort", controlvlan.getPorts().getAssignedPort());
                        vlanConfig.put("assignedUntagPort", untag.get("port"));
                        vlanConfig.put("assignedtagPort", tag.get("port"));
                        vlanConfig.put("assignedUnTagLag", untag.get("lag"));
                        vlanConfig.put("assignedTagLag", tag.get("lag"));
                    } else {
                        if (task.isFromFront()) {
                            vlanConfig.put("shureDevicePort", new Integer[0]);
                            vlanConfig.put("assignedUntagPort", new Integer[0]);
                            vlanConfig.put("assignedtagPort", new Integer[0]);
                            vlanConfig.put("assignedUnTagLag", new Integer[0]);
                            vlanConfig.put("assignedTagLag", new Integer[0]);
                        } else {
                            vlanConfig.put("shureDevicePort", sdp.getShureDevice());
                            vlanConfig.put("assignedUntagPort", sdp.getControlVlan());
                            vlanConfig.put("assignedtagPort", new Integer[0]);
                            vlanConfig.put("assignedUnTagLag", new Integer[0]);
                            vlanConfig.put("assignedTagLag", new Integer[0]);
                        }
                    }
                    String body = ONode.stringify(root);
                    request.setBody(body);


                    msg = call(request);

                    Map root2 = new HashMap<>();
                    Map vlanConfig2 = new HashMap<>();
                    vlanConfig2.put("force", true);
                    root2.put("switchConfigVlan", vlanConfig2);
                    vlanConfig2.put("name", "");
                    vlanConfig2.put("color", task.getColor());
                    vlanConfig2.put("profileType", task.getTemplatename());
                    vlanConfig2.put("profileName", task.getProfileName());
                    // The audio VLAN ID comes from the task, not from audiolvlan, while the
                    // control VLAN above uses controlvlan's own ID.
                    vlanConfig2.put("vlanId", task.getAudioVlanId());
                    vlanConfig2.put("vlanType", 3);
                    if (task.getProfile().hasAnyPort()) {
                        Map<String, List<Integer>> untag = splitPortAndLag(audiolvlan.getPorts().getUntagged(), task.getSerial());
                        Map<String, List<Integer>> tag = splitPortAndLag(audiolvlan.getPorts().getTagged(), task.getSerial());
                        vlanConfig2.put("shureDevicePort", audiolvlan.getPorts().getAssignedPort());
                        vlanConfig2.put("assignedUntagPort", untag.get("port"));
                        vlanConfig2.put("assignedtagPort", tag.get("port"));
                        vlanConfig2.put("assignedUnTagLag", untag.get("lag"));
                        vlanConfig2.put("assignedTagLag", tag.get("lag"));
                    } else {
                        if (task.isFromFront()) {
                            vlanConfig2.put("shureDevicePort", new Integer[0]);
                            vlanConfig2.put("assignedUntagPort", new Integer[0]);
                            vlanConfig2.put("assignedtagPort", new Integer[0]);
                            vlanConfig2.put("assignedUnTagLag", new Integer[0]);
                            vlanConfig2.put("assignedTagLag", new Integer[0]);
                        } else {
                            vlanConfig2.put("shureDevicePort", sdp.getShureDevice());
                            vlanConfig2.put("assignedUntagPort", sdp.getAudioVlan());
                            vlanConfig2.put("assignedtagPort", new Integer[0]);
                            vlanConfig2.put("assignedUnTagLag", new Integer[0]);
                            vlanConfig2.put("assignedTagLag", new Integer[0]);
                        }
                    }
                    String body2 = ONode.stringify(root2);
                    request.setBody(body2);

                    msg = call(request);
                } else {
                    // Without Shure support both VLANs go out as plain vlanType 1 with routing
                    // off, typed "Data" and "Audio Dante". The audio one's name gets " Audio
                    // Dante" appended, so "Stage" becomes "Stage Audio Dante".
                    Map root = new HashMap<>();
                    Map vlanConfig = new HashMap<>();
                    root.put("switchConfigVlan", vlanConfig);
                    vlanConfig.put("force", true);
                    vlanConfig.put("vlanId", task.getControlVlanId());
                    vlanConfig.put("profileName", task.getProfileName());
                    vlanConfig.put("vlanType", 1);
                    vlanConfig.put("color", task.getColor());
                    vlanConfig.put("routing", false);
                    vlanConfig.put("profileType", "Data");
                    if (task.getProfile().hasAnyPort()) {
                        Map<String, List<Integer>> untag = splitPortAndLag(controlvlan.getPorts().getUntagged(), task.getSerial());
                        Map<String, List<Integer>> tag = splitPortAndLag(controlvlan.getPorts().getTagged(), task.getSerial());
                        vlanConfig.put("shureDevicePort", controlvlan.getPorts().getAssignedPort());
                        vlanConfig.put("assignedUntagPort", untag.get("port"));
                        vlanConfig.put("assignedtagPort", tag.get("port"));
                        vlanConfig.put("assignedUnTagLag", untag.get("lag"));
                        vlanConfig.put("assignedTagLag", tag.get("lag"));
                    } else {
                        if (task.isFromFront()) {
                            vlanConfig.put("assignedUntagPort", new Integer[0]);
                            vlanConfig.put("assignedtagPort", new Integer[0]);
                            vlanConfig.put("assignedUnTagLag", new Integer[0]);
                            vlanConfig.put("assignedTagLag", new Integer[0]);
                        } else {
                            // A non-front request with no ports sends "overwrite" in place of the
                            // port arrays, so the body carries no port list at all.
                            vlanConfig.put("overwrite", true);
                        }
                    }
                    String body = ONode.stringify(root);
                    request.setBody(body);
                    msg = call(request);

                    Map root2 = new HashMap<>();
                    Map vlanConfig2 = new HashMap<>();
                    vlanConfig2.put("force", true);
                    root2.put("switchConfigVlan", vlanConfig2);
                    vlanConfig2.put("vlanId", task.getAudioVlanId());
                    vlanConfig2.put("profileName", task.getProfileName() + " Audio Dante");
                    vlanConfig2.put("color", task.getColor());
                    vlanConfig2.put("routing", false);
                    vlanConfig2.put("vlanType", 1);
                    vlanConfig2.put("profileType", "Audio Dante");
                    if (task.getProfile().hasAnyPort()) {
                        Map<String, List<Integer>> untag = splitPortAndLag(audiolvlan.getPorts().getUntagged(), task.getSerial());
                        Map<String, List<Integer>> tag = splitPortAndLag(audiolvlan.getPorts().getTagged(), task.getSerial());
                        vlanConfig2.put("shureDevicePort", audiolvlan.getPorts().getAssignedPort());
                        vlanConfig2.put("assignedUntagPort", untag.get("port"));
                        vlanConfig2.put("assignedtagPort", tag.get("port"));
                        vlanConfig2.put("assignedUnTagLag", untag.get("lag"));
                        vlanConfig2.put("assignedTagLag", tag.get("lag"));
                    } else {
                        if (task.isFromFront()) {
                            vlanConfig2.put("assignedUntagPort", new Integer[0]);
                            vlanConfig2.put("assignedtagPort", new Integer[0]);
                            vlanConfig2.put("assignedUnTagLag", new Integer[0]);
                            vlanConfig2.put("assignedTagLag", new Integer[0]);
                        } else {
                            vlanConfig2.put("overwrite", true);
                        }
                    }
                    String body2 = ONode.stringify(root2);
                    request.setBody(body2);

                    msg = call(request);
                }
                return msg;
            }

            // Outside template 161, this path does not handle a profile that carries VLAN entries.
            // Such a profile returns NOT_SUPPORT and nothing is sent.
            if (task.getProfile().getVlans().size() > 0) {
                msg = new Msg();
                msg.setRespCode(ErrorCode.NOT_SUPPORT);
                return msg;
            }

            Map root = new HashMap<>();
            Map vlanConfig = new HashMap<>();
            vlanConfig.put("force", true);
            root.put("switchConfigVlan", vlanConfig);
            vlanConfig.put("vlanId", task.getVlanId());
            vlanConfig.put("profileName", task.getProfileName());
            vlanConfig.put("color", task.getColor());
            vlanConfig.put("routing", false);
            vlanConfig.put("vlanType", 1);
            vlanConfig.put("profileType", task.getTemplatename());
            // Template 85 keeps its own template name only on M4350 100G models. On every other
            // model it is sent as "Video with Dante audio".
            if (task.getProfileTemplateId() == 85 && !Constants.M4350_100G_MODELS.contains(model)) {
                vlanConfig.put("profileType", "Video with Dante audio");
            }

            if (task.getProfile().hasAnyPort()) {
                Map<String, List<Integer>> untag = splitPortAndLag(task.getProfile().getVlans().get(0).getPorts().getUntagged(), task.getSerial());
                Map<String, List<Integer>> tag = splitPortAndLag(task.getProfile().getVlans().get(0).getPorts().getTagged(), task.getSerial());
                vlanConfig.put("assignedUntagPort", untag.get("port"));
                vlanConfig.put("assignedtagPort", tag.get("port"));
                vlanConfig.put("assignedUnTagLag", untag.get("lag"));
                vlanConfig.put("assignedTagLag", tag.get("lag"));
            } else {
                if (task.isFromFront()) {
                    vlanConfig.put("assignedUntagPort", new Integer[0]);
                    vlanConfig.put("assignedtagPort", new Integer[0]);
                    vlanConfig.put("assignedUnTagLag", new Integer[0]);
                    vlanConfig.put("assignedTagLag", new Integer[0]);
                } else {
                    vlanConfig.put("overwrite", true);
                }
            }
            // template 141 is sent as a "Data" profile on switches without Shure support
            if (task.getProfileTemplateId() == 141) {
                if (!Constants.SHURE_SUPPORT.contains(product)) {
                    vlanConfig.put("profileType", "Data");
                }
            }
            String body = ONode.stringify(root);
            request.setBody(body);
            msg = call(request);
            if (msg.getResp().getRespCode() == ErrorCode.SUCCESS.getCode()) {

            }
        } else {
            return sendProfileV2(model, task);
        }
        return msg;
    }

    /**
     * Pushes a fixed linuxptp boundary-clock configuration. The serial is the only per-device
     * input; every field in the body is constant.
     */
    public Msg setPtpBc(Device d) {

        Msg msg = null;
        ProxyRequest request = new ProxyRequest("POST", d.getSerial());
        request.setPath("/api/v1/linuxptp/ptp_bc_cfg");
        request.setMethod("POST");
        String body =
                "{\n" +
                        "    \"linuxptpConfig\": {\n" +
                        "        \"adminMode\": true,\n" +
                        "        \"clockOperMode\": 2,\n" +
                        "        \"priority1\": 128,\n" +
                        "        \"priority2\": 128,\n" +
                        "        \"processRunningStatus\": true,\n" +
                        "        \"sourceIPv4Addr\": \"0.0.0.0\",\n" +
                        "        \"clockRole\": 1,\n" +
                        "        \"profile\": 1,\n" +
                        "        \"announceInterval\": 1,\n" +
                        "        \"announceTimeout\": 3,\n" +
                        "        \"syncInterval\": -3,\n" +
                        "        \"delayReqInterval\": 0,\n" +
                        "        \"domain\": 0,\n" +
                        "        \"ptpMode\": 2\n" +
                        "    }\n" +
                        "}";
        request.setBody(body);
        msg = call(request);
        return msg;
    }

    @Override
    public Msg delProfile(String serial, int vlanid) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("DELETE", serial);
        // The VLAN ID goes in the query string, so 100 gives /api/v1/vlan?vlan_id=100.
        request.setPath("/api/v1/vlan?vlan_id=" + vlanid);
        msg = call(request);
        return msg;
    }

    /**
     * Sends one DELETE per VLAN of the profile, reusing the request with a new path each time. The
     * result of the last DELETE is returned. A profile with no VLANs sends nothing and returns
     * null.
     */
    @Override
    public Msg delProfile(Device d, SiteProfileDTO profile) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("DELETE", d.getSerial());
        for (SiteprofileVlan v : profile.getVlans()) {
            request.setPath("/api/v1/vlan?vlan_id=" + v.getVlanId());
            msg = call(request);
        }
        return msg;
    }

    @Override
    public Msg fetchVlan(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/vlan_list");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg fetchVlan(String serial, int vlanId) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/vlan?vlan_id=" + vlanId);
        msg = call(request);
        return msg;
    }

    @Override
    public Msg fetchStacking(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/stacking");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg fetchProfiles(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/profile");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg fetchSwitchProfiles(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/profile/list?loop=false");
        msg = call(request);
        return msg;
    }

    /**
     * Failures are logged, not thrown. Any exception or an empty body leaves message empty, which
     * yields IO_EXCEPTION.
     */
    @Override
    public Msg fetchSwitchProfilesByToken(String ip, String token) {
        String message = "";
        try {
            URL url = new URL("https://" + ip + ":4443/api/v1/profile/list?loop=false");

            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("session", token);
            // The connection must open within 1 s, but reading may take up to 595 s.
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(595000);
            InputStream inputStream = conn.getInputStream();
            int length = 0;
            int fulllength = 0;
            try {
                // A missing or unparsable Content-Length leaves fulllength at 0, which selects the
                // read-until-end-of-stream branch below.
                fulllength = conn.getHeaderFieldInt("Content-Length", 0);
            } catch (Exception e) {
            }
            // The buffer matches the announced length when there is one, so Content-Length 3000
            // gives a 3000-byte buffer. Otherwise it reads in 20480-byte chunks.
            byte data[] = new byte[fulllength > 0 ? fulllength : 20480];
            StringBuilder sb = new StringBuilder();

            if (fulllength == 0) {
                while ((length = inputStream.read(data)) != -1) {
                    String s = new String(data, 0, length, Charset.forName("utf-8"));
                    sb.append(s);
                }
            } else {
                length = 0;
                int l = 0;
                // One read may return fewer bytes than asked for, so reading continues at offset l
                // until fulllength bytes are in the buffer.
                while (l < fulllength) {
                    length = inputStream.read(data, l, fulllength - l);
                    l += length;
                }
                String s = new String(data, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            LOG.info("vlan_list    {} res:{}", ip, message);
            LOG.info("SwitchInterfaceImpl fetchVlanByGivenToken vlan_list  {} res:{}", ip, message);
            inputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            LOG.error("vlan_list  error:", e);
            LOG.debug("SwitchInterfaceImpl fetchVlanByGivenToken vlan_list Exception error:", e);
        }
        Msg msg = new Msg();

        if (StringUtil.isEmpty(message)) {
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
        } else {
            // The body is expected to hold "resp" and "profileList". Each is pulled out as a
            // string and deserialized separately.
            ONode load = ONode.load(message);
            msg.setResp(ONode.deserialize(load.get("resp").getString(), Resp.class));
            msg.put("profileList", ONode.deserialize(load.get("profileList").getString(), List.class));
        }

        return msg;
    }

    @Override
    public Msg fetchAutoLag(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/sw_auto_lag_cfg");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg setAutoLag(String serial, String model, int autolagswitch, int mode) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("POST", serial);
        request.setPath("/api/v1/sw_auto_lag_cfg");
        // A null model throws inside this check and is ignored, leaving mode unchanged.
        try {
            // balance mode 6 is only kept for M4350 models, others fall back to mode 2
            if (mode == 6 && !model.toUpperCase().contains("M4350")) {
                mode = 2;
            }
        } catch (Exception ignored) {
        }
        // autolagswitch 1 maps to true and any other value to false. For example, 1 and mode 6 on
        // a non-M4350 model give {"switchConfigAutoLag":{"autoMode":true,"balanceMode":2}}.
        String body = "{\"switchConfigAutoLag\":{\"autoMode\":" + (autolagswitch == 1) + ",\"balanceMode\":" + mode
                + "}}";

        request.setBody(body);
        msg = call(request);
        return msg;
    }

    @Override
    public Msg fetchPtpCfg(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/sw_ptp_cfg");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg setPtpCfg(String serial, int ptpMode) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("POST", serial);
        request.setPath("/api/v1/sw_ptp_cfg");
        request.setBody("{\"switchPtpCfg\":{\"ptpMode\":" + ptpMode + "}}");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg fetchAutoTrunk(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/sw_auto_trunk_cfg");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg setAutoTrunk(String serial, int autotrunk) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("POST", serial);
        request.setPath("/api/v1/sw_auto_trunk_cfg");
        // Only 1 turns auto trunk on; any other value sends false.
        String body = "{\"switchConfigAutoTrunk\":{\"autoMode\":" + (autotrunk == 1) + "}}";
        request.setBody(body);
        msg = call(request);
        return msg;
    }

    /**
     * Makes the same direct HTTPS call as fetchSwitchProfilesByToken, but against vlan_list, and
     * always reads to the end of the stream in 20480-byte chunks. The result carries
     * "switchConfigVlan" as a list.
     */
    @Override
    public Msg fetchVlanByGivenToken(String ip, String token) {
        String message = "";
        try {
            URL url = new URL("https://" + ip + ":4443/api/v1/vlan_list");

            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("session", token);
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(595000);
            InputStream inputStream = conn.getInputStream();
            byte data[] = new byte[20480];
            int length = 0;
            StringBuilder sb = new StringBuilder();
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            LOG.info("vlan_list    {} res:{}", ip, message);
            LOG.info("SwitchInterfaceImpl fetchVlanByGivenToken vlan_list  {} res:{}", ip, message);
            inputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            LOG.error("vlan_list  error:", e);
            LOG.debug("SwitchInterfaceImpl fetchVlanByGivenToken vlan_list Exception error:", e);
        }
        Msg msg = new Msg();

        if (StringUtil.isEmpty(message)) {
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
        } else {
            ONode load = ONode.load(message);
            msg.setResp(ONode.deserialize(load.get("resp").getString(), Resp.class));
            msg.put("switchConfigVlan", ONode.deserialize(load.get("switchConfigVlan").getString(), List.class));
        }

        return msg;
    }

    @Override
    public Msg getPortMappedSwitch(String ip, String token, Integer vlanid) {
        String message = "";
        try {
            URL url = new URL("https://" + ip + ":4443/api/v1/vlan?vlan_id=" + vlanid);
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("session", token);
            // Connect timeout is 1 s, but the read timeout is 595000 ms (9 min 55 s), so a slow
            // switch can hold this thread that long.
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(595000);
            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[1024 * 20];
            StringBuilder sb = new StringBuilder();
            int length = 0;
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            LOG.info("vlan_detail    {} res:{}", ip, message);
            LOG.debug("getPortMappedSwitch vlan_detail    {} res:{}", ip, message);
            inputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            LOG.error("vlan_detail  error:", e);
            LOG.debug("getPortMappedSwitch vlan_detail Exception Error:", e);
        }
        Msg msg = new Msg();
        // An empty body, whether from a failed request or an empty reply, is reported as
        // IO_EXCEPTION and no JSON is parsed.
        if (StringUtil.isEmpty(message)) {
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
        } else {
            ONode load = ONode.load(message);
            SwitchConfigVlan switchConfigVlan = null;
            // The "resp" node is read as a string and then deserialized into Resp, so its respCode
            // decides the branch below.
            msg.setResp(ONode.deserialize(load.get("resp").getString(), Resp.class));
            if (msg.getResp().getRespCode() == 0) {
                switchConfigVlan = ONode.deserialize(ONode.stringify(load.get("switchConfigVlan")), SwitchConfigVlan.class);

                LOG.info("1st {} 2nd:{}", switchConfigVlan.getAssignedtagPort(), switchConfigVlan.getAssignedUntagPort());
                LOG.debug("1st {} 2nd:{}", switchConfigVlan.getAssignedtagPort(), switchConfigVlan.getAssignedUntagPort());
                // Both port lists must be empty for "false". One port of either kind gives "true".
                if (switchConfigVlan.getAssignedtagPort().isEmpty() && switchConfigVlan.getAssignedUntagPort().isEmpty()) {
                    msg.put("switchConfigVlan", "false");
                } else {
                    msg.put("switchConfigVlan", "true");
                }
            } else {
                msg.put("switchConfigVlan", "false");
            }
        }
        return msg;
    }

    @Override
    public Msg getVlanIpAndMask(Device device, int vlanId) {
        LOG.debug("SwitchInterfaceImpl: getVlanIpAndMask for device.getIpAddress() {}", device.getIpAddress());
        String message = "";
        VlanRouting vlanRouting = null;
        Msg msg = new Msg();
        // The routing entry is looked up by device serial, not IP. If the lookup fails, the result
        // has no "mask" or "gateway" keys.
        Msg vlanRoutingMsg = getVlanRouting(device.getSerial(), vlanId);
        if (vlanRoutingMsg.getResp().getRespCode() == 0) {
            vlanRouting = ONode.deserialize(ONode.stringify(vlanRoutingMsg.get("vlanRouting")), VlanRouting.class);
            LOG.debug("SwitchInterfaceImpl getVlanIpAndMask get details for vlanRouting :", ONode.stringify(vlanRouting));
            // The VLAN's routing interface address is reported as the gateway.
            msg.put("mask", vlanRouting.getIpMask());
            msg.put("gateway", vlanRouting.getIpAddr());
        }
        LOG.debug("SwitchInterfaceImpl getVlanIpAndMask msg {}", ONode.stringify(msg));
        return msg;
    }

    @Override
    public Msg getDeviceDhcpStatus(Device device, int vlanId) {
        LOG.debug("SwitchInterfaceImpl: getDeviceDhcpStatus for device() {}", device.getIpAddress());

        String message = "";
        Msg msg = new Msg();
        try {
            URL url = new URL("https://" + device.getIpAddress() + ":4443/api/v1/vlan_dhcp?vlan_id=" + vlanId);
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("session", device.getToken());
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(595000);
            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[1024 * 20];
            StringBuilder sb = new StringBuilder();
            int length = 0;
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            LOG.info("vlan_detail    {} res:{}", device.getIpAddress(), message);
            inputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            LOG.error("vlan_detail  error:", e);
        }
        if (StringUtil.isEmpty(message)) {
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
        } else {
            ONode load = ONode.load(message);
            // respCode is not checked here. A reply without a "vlanDhcp" node yields "Disabled".
            msg.setResp(ONode.deserialize(load.get("resp").getString(), Resp.class));


            VlanDhcp vlanDhcp = ONode.deserialize(ONode.stringify(load.get("vlanDhcp")), VlanDhcp.class);
            LOG.info("vlandhcp {}", vlanDhcp);
            // dhcpType 3 means the DHCP server is enabled on the VLAN
            if (vlanDhcp != null && vlanDhcp.getdhcpType() == 3) {
                msg.put("dhcpStatus", "Enabled");
            } else {
                msg.put("dhcpStatus", "Disabled");
            }
            // "defaultRouter" is added only when non-empty, so callers must allow for it being
            // absent.
            if (vlanDhcp != null && vlanDhcp.getDefaultRouter() != null && !vlanDhcp.getDefaultRouter().isEmpty())
                msg.put("defaultRouter", vlanDhcp.getDefaultRouter());
        }

        return msg;
    }

    @Override
    public Msg getVlansMapped(Device device, int vlanId) {
        LOG.debug("SwitchInterfaceImpl: getVlansMapped for device.getIpAddress() {}", device.getIpAddress());
        String message = "";
        VlanRouting vlanRouting = null;
        Msg vlanRoutingMsg = getVlanRouting(device.getSerial(), vlanId);
        Msg rowsswitches = new Msg();
        if (vlanRoutingMsg.getResp().getRespCode() == 0) {
            vlanRouting = ONode.deserialize(ONode.stringify(vlanRoutingMsg.get("vlanRouting")), VlanRouting.class);
            LOG.debug("SwitchInterfaceImpl getVlansMapped : get details for vlanRouting {}", ONode.stringify(vlanRouting));
        }

        Msg call = getSwitchDetails(device);
        if (call.getResp().getRespCode() == 0) {
            // Each list entry is turned into a ManagementDevice by a JSON round trip.
            List di = ONode.deserialize(ONode.stringify(call.get("switchVlanInterface")), List.class);

            LOG.debug("SwitchInterfaceImpl getVlansMapped : get details for di {}", ONode.stringify(di));
            List<ManagementDevice> managementDevList = new ArrayList<>();
            // Copied into an effectively final local so the lambda below can capture it.
            VlanRouting finalVlanRouting = vlanRouting;
            LOG.debug("SwitchInterfaceImpl getVlansMapped : finalVlanRouting details {}", ONode.stringify(finalVlanRouting));

            di.forEach(iterList -> {
                ManagementDevice deviceLoop = new ManagementDevice();
                deviceLoop = ONode.deserialize(ONode.stringify(iterList), ManagementDevice.class);
                LOG.debug("SwitchInterfaceImpl getVlansMapped : get details for deviceLoop : {}", ONode.stringify(deviceLoop));
                if (deviceLoop != null && deviceLoop.getVlan() != vlanId && deviceLoop.getIp() != null && !deviceLoop.getIp().equals("0.0.0.0")) {
                    deviceLoop.setGateway(finalVlanRouting.getIpAddr());
                    SubnetUtils subnets = new SubnetUtils(deviceLoop.getIp(), deviceLoop.getMask());
                    if (subnets != null && subnets.getInfo() != null && subnets.getInfo().getNetworkAddress() != null)
                        deviceLoop.setIp(subnets.getInfo().getNetworkAddress());
                    managementDevList.add(deviceLoop);
                    LOG.debug("SwitchInterfaceImpl getVlansMapped : get details for managementDevList : {}", ONode.stringify(managementDevList));
                }
            });

            // "rows" and "total" are set only when the switch details call succeeds. Otherwise an
            // empty Msg is returned.
            rowsswitches.put("rows", managementDevList);
            rowsswitches.put("total", managementDevList.size());
        }
        LOG.debug("SwitchInterfaceImpl getVlansMapped : rowsswitches details {}", ONode.stringify(rowsswitches));

        return rowsswitches;
    }

    @Override
    public Msg fw_update(String ip, String token) {
        LOG.debug("SwitchInterfaceImpl fw_update {}", ip);
        String message = "";
        try {
            URL url = new URL("https://" + ip + ":4443/api/v1/device_fw_update");
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("session", token);

            conn.setConnectTimeout(1000);
            conn.setReadTimeout(595000);
            // rebootNow is false, so the device is asked not to reboot as part of this request.
            String body = "{\n" +
                    "     \"deviceFirmwareUpdate\":\n" +
                    "     {\n" +
                    "         \"rebootNow\": false,\n" +
                    "         \"imageLabel\":1\n" +
                    "     }\n" +
                    "}";

            // The body must be written and the writer closed before getInputStream, which sends
            // the request and waits for the reply.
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
            message = StreamUtil.filterCode(sb.toString());
            LOG.info("SwitchInterfaceImpl fw_update    {} res:{}", ip, message);
            inputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            LOG.error("SwitchInterfaceImpl fw_update Exception error:", e);
        }
        Msg msg = new Msg();
        if (StringUtil.isEmpty(message)) {
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
        } else {
            ONode load = ONode.load(message);
            msg.setResp(ONode.deserialize(load.get("resp").getString(), Resp.class));

        }
        return msg;
    }

    @Override
    public Msg reboot(String ip, String token) {
        LOG.info("reboot:{}", ip);
        try {
            URL url = new URL("https://" + ip + ":4443/api/v1/device_power");
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("session", token);

            conn.setConnectTimeout(1000);
            // Only 5 s is allowed for the reply. The returned Msg is always empty, so callers
            // cannot tell whether the reboot was accepted.
            conn.setReadTimeout(5000);
            String body =
                    "{\n" +
                            "     \"power\":" +
                            "\t{\n" +
                            "\t\t\"type\":" +
                            "\t\"reboot\"\n" +
                            "    }\n" +
                            "}";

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
            LOG.info("SwitchInterfaceImpl reboot    {} res:{}", ip, message);
            conn.disconnect();
        } catch (Exception e) {
            LOG.debug("SwitchInterfaceImpl reboot Exception ", e);
        }
        Msg msg = new Msg();
        return msg;
    }

    @Override
    public Msg delayreboot(String ip, String user, String psd, int delay) {
        try {
            // psd is replaced only when decoding gives a non-empty result. If decoding throws or
            // yields nothing, the value is used exactly as passed in.
            String p = SymmetricEncoder.AESDncode(Constants.getVerionUiMd5(), psd);
            if (!StringUtil.isEmpty(p))
                psd = p;
        } catch (Exception e) {
        }
        // psd is reassigned above, so the lambda needs this effectively final copy.
        String finalPsd = psd;
        // Login and reboot run on a new thread. This method returns an empty Msg at once, and
        // their outcome is only logged.
        new Thread(() -> {
            String token = "";
            Msg msg = checkLogin(ip, user, finalPsd);
            // If login fails, token stays "" and the reboot request is still sent with an empty
            // session.
            if (msg.getResp().getRespCode() == 0) {
                token = String.valueOf(((Map) msg.get("user")).get("session"));
            }
            // The (String, String, int) arguments select the token overload below, not this
            // method.
            delayreboot(ip, token, delay);
        }).start();

        return new Msg();
    }


    @Override
    public Msg delayreboot(String ip, String token, int delay) {
        LOG.info("reboot:{}", ip);
        try {
            URL url = new URL("https://" + ip + ":4443/api/v1/device_power");
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("session", token);

            conn.setConnectTimeout(1000);
            // The 500 ms read timeout means the reply is often not awaited. Any exception is
            // ignored and an empty Msg is returned.
            conn.setReadTimeout(500);
            // delay is written as a bare JSON number, for example
            // {"power":{"type":"reboot","delay":30}} for delay 30.
            String body = "{\"power\":{\"type\":\"reboot\",\"delay\":" + delay + "}}";

            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(body);

            writer.flush();
            writer.close();
            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[1024 * 20];
            StringBuffer sb = new StringBuffer();
            int length = 0;
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            String message = StreamUtil.filterCode(sb.toString());
            LOG.info("reboot    {} res:{}", ip, message);
            conn.disconnect();
        } catch (Exception e) {
        }
        Msg msg = new Msg();
        return msg;

    }

    @Override
    public Msg fetchTechSupportFile(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/tech_support");
        // The tech support request carries an r_timeout header of 120000 ms (2 minutes), far
        // longer than the other calls allow.
        request.getHeaders().put("r_timeout", String.valueOf(1000 * 120L));
        msg = this.call(request);
        return msg;
    }

    @Override
    public Msg getManageVlanSwitchInfoList(Long siteid, int manageVlanId, int page, int pageSize) {

        Msg msg = new Msg();
        LOG.info("Start getManageVlanSwitchInfoList {} ,{}", siteid, manageVlanId);
        List<ManagementDevice> managementDevicesList = new ArrayList<>();
        List<Device> eligbledevicedtolist = new ArrayList<>();
        final List<Device> deviceErrlist = new ArrayList<>();
        // Devices with status 2, 5 or 6, or with failedLogin 1, are never sent to the proxy. They
        // go straight to erroredDeviceList.
        List<Integer> noneligblestate = new ArrayList<>(Arrays.asList(2, 5, 6));
        long total = 0;

        try {
            // total counts every non-M4500 device of the site, including those later reported as
            // errored. One device can add several rows, so rows is not bounded by pageSize.
            total = db1.table("device").
                    whereEq("site_id", siteid).
                    and("switch_model NOT LIKE '%M4500%'").
                    selectCount();

            LOG.debug("SwitchInterfaceImpl getManageVlanSwitchInfoList total {}", total);

            // page is 1-based. For example, page 3 with pageSize 20 skips 40 devices and reads the
            // next 20.
            List<Device> devicedtolist = db1.table("device").
                    whereEq("site_id", siteid)
                    .and("switch_model NOT LIKE '%M4500%'").limit((page - 1) * pageSize, pageSize)
                    .selectList("*", Device.class);
            LOG.debug("SwitchInterfaceImpl getManageVlanSwitchInfoList devicedtolist from db {}", ONode.stringify(devicedtolist));


            for (Device d : devicedtolist) {
                if (noneligblestate.contains(d.getStatus()) || (1 == d.getFailedLogin())) {
                    deviceErrlist.add(d);
                    continue;
                } else
                    eligbledevicedtolist.add(d);
            }


            if (null != eligbledevicedtolist && eligbledevicedtolist.size() > 0) {
                LOG.info("Entering Loop getManageVlanSwitchInfoList {} ,{}", eligbledevicedtolist.size(), eligbledevicedtolist.toString());
                List<Msg> proxyResp_call = getVlanInterfaceRoute(eligbledevicedtolist);
                for (Msg call : proxyResp_call) {
                    Device d = (Device) call.get("device");
                    if (0 == call.getResp().getRespCode()) {
                        List<ManagementDevice> managementDevList = new ArrayList<>();
                        List<HashMap<String, ?>> di = new ArrayList<>();
                        // The device type decides which response key holds the interface data. The
                        // single AP mgmtSettings map is wrapped in a one-element list so the loop
                        // below treats it like the list types. Any other type leaves di empty and
                        // gets the fallback row.
                        if (d.getDeviceType().equals("Switch") || d.getDeviceType().equals("Smartswitch")) {
                            di = ONode.deserialize(ONode.stringify(call.get("switchVlanInterface")), List.class);
                        } else if (d.getDeviceType().equals("Router")) {
                            di = ONode.deserialize(ONode.stringify(call.get("vlanConfig")), List.class);
                        } else if (d.getDeviceType().equals("AP")) {

                            HashMap<String, ?> mgmtSettings = ONode.deserialize(ONode.stringify(call.get("mgmtSettings")), HashMap.class);
                            di.add(mgmtSettings);
                        }
                        LOG.debug("SwitchInterfaceImpl getManageVlanSwitchInfoList  all di details{}", ONode.stringify(di));
                        boolean routerVlanExists = false;
                        // PR460X devices without the management VLAN configured are reported as errored
                        if (di != null) {
                                if (d.getSwitchModel().contains("PR460X")) {
                            for (HashMap<String, ?> routerVlanCheck : di) {
                                if (routerVlanCheck != null && routerVlanCheck.get("vlanId") != null && routerVlanCheck.get("vlanId").equals(manageVlanId)) {
                                    routerVlanExists = true;
                                    break;
                                }
                            }
                            if (!routerVlanExists) {
                                d.setIpAddress("0.0.0.0");
                                deviceErrlist.add(d);
                                }
                            }
                        }
                        // The lambda below can only capture an effectively final variable, so the
                        // flag is copied here.
                        boolean finalRoutervlanExists = routerVlanExists;
                        di.forEach((iterList) -> {

                            ManagementDevice deviceLoop = new ManagementDevice();
                                deviceLoop = ONode.deserialize(ONode.stringify(iterList), ManagementDevice.class);
                                if (d.getDeviceType().equals("Switch") || d.getDeviceType().equals("Smartswitch")) {
                                    LOG.debug("SwitchInterfaceImpl getManageVlanSwitchInfoList deviceLoop details{}", ONode.stringify(deviceLoop));
                                    // Only interfaces on the requested management VLAN become
                                    // rows. Device identity fields are copied from the database
                                    // record, not from the device response.
                                    if ((deviceLoop != null) && (deviceLoop.getVlan() == manageVlanId)) {
                                        deviceLoop.setMacAddress(d.getMacAddress());
                                        deviceLoop.setSystemName(d.getSystemName());
                                        deviceLoop.setMacAddress(d.getMacAddress());
                                        deviceLoop.setSwitchModel(d.getSwitchModel());
                                        deviceLoop.setSerial(d.getSerial());
                                        deviceLoop.setStacking(d.getStacking());
                                        deviceLoop.setTempWarning(d.getTempWarning());
                                        managementDevList.add(deviceLoop);
                                        LOG.debug("SwitchInterfaceImpl getManageVlanSwitchInfoList managementDevList details{}", ONode.stringify(managementDevList));
                                    }
                                } else if (d.getDeviceType().equals("Router")) {
                                    // finalRoutervlanExists is only ever set inside the PR460X
                                    // branch, so routers of other models never produce a row here
                                    // and end up with the single fallback row built further down.
                                    if ((deviceLoop != null) && (finalRoutervlanExists && iterList.get("vlanId").equals(manageVlanId))) {
                                        HashMap<String, ?> routerDetails = (HashMap<String, ?>) iterList.get("ipInfo");
                                        deviceLoop.setMacAddress(d.getMacAddress());
                                        deviceLoop.setSystemName(d.getSystemName());
                                        deviceLoop.setMacAddress(d.getMacAddress());
                                        deviceLoop.setSwitchModel(d.getSwitchModel());
                                        deviceLoop.setSerial(d.getSerial());
                                        deviceLoop.setIp(routerDetails.get("ipAddr").toString());
                                        deviceLoop.setMask(routerDetails.get("ipMask").toString());
                                        deviceLoop.setStacking(d.getStacking());
                                        deviceLoop.setTempWarning(d.getTempWarning());
                                        // An ipConfig of 3 is copied as protocolType 3. Otherwise
                                        // the deserialized protocolType is kept.
                                        if (routerDetails.get("ipConfig").equals(3)) {
                                            deviceLoop.setProtocolType(3);
                                        }
                                        managementDevList.add(deviceLoop);
                                    }
                                } else if (d.getDeviceType().equals("AP")) {
                                    // AP values arrive as strings. The Integer is unboxed for the
                                    // == test, so the comparison is by value.
                                    Integer managementVlanID = Integer.parseInt((String) iterList.get("managementVlanID"));
                                    if ((deviceLoop != null) && (managementVlanID == manageVlanId)) {
                                        deviceLoop.setMacAddress(d.getMacAddress());
                                        deviceLoop.setSystemName(d.getSystemName());
                                        deviceLoop.setMacAddress(d.getMacAddress());
                                        deviceLoop.setSwitchModel(d.getSwitchModel());
                                        deviceLoop.setSerial(d.getSerial());
                                        deviceLoop.setGateway(iterList.get("gw").toString());
                                        deviceLoop.setMask(iterList.get("mask").toString());
                                        deviceLoop.setStacking(d.getStacking());
                                        deviceLoop.setTempWarning(d.getTempWarning());
                                        // dhcpClientStatus "1" maps to protocolType 2. Any other
                                        // value maps to 3.
                                        if (Integer.parseInt((String) iterList.get("dhcpClientStatus")) == 1) {
                                            deviceLoop.setProtocolType(2);
                                        } else {
                                            deviceLoop.setProtocolType(3);
                                        }

                                        managementDevList.add(deviceLoop);
                                    } else {
                                        deviceLoop.setMacAddress(d.getMacAddress());
                                        deviceLoop.setSystemName(d.getSystemName());
                                        deviceLoop.setSwitchModel(d.getSwitchModel());
                                        deviceLoop.setSerial(d.getSerial());
                                        deviceLoop.setGateway("0.0.0.0");
                                        deviceLoop.setMask("0.0.0.0");
                                        deviceLoop.setStacking(d.getStacking());
                                        deviceLoop.setTempWarning(d.getTempWarning());
                                        deviceLoop.setIp("0.0.0.0");
                                        managementDevList.add(deviceLoop);
                                    }

                                }
                        });
                        // This is the fallback when a device answered but none of its entries
                        // matched the management VLAN: one row built from the database record,
                        // with the stored IP. PR460X devices already put in deviceErrlist are left
                        // out, so they never appear in both lists.
                        if (managementDevList.size() <= 0  && !deviceErrlist.contains(d)) {
                            ManagementDevice managementDevice = new ManagementDevice();
                            managementDevice.setMacAddress(d.getMacAddress());
                            managementDevice.setSystemName(d.getSystemName());
                            managementDevice.setMacAddress(d.getMacAddress());
                            managementDevice.setIp(d.getIpAddress());
                            managementDevice.setSwitchModel(d.getSwitchModel());
                            managementDevice.setSerial(d.getSerial());
                            managementDevice.setStacking(d.getStacking());
                            managementDevice.setTempWarning(d.getTempWarning());
                            managementDevList.add(managementDevice);

                        }
                        managementDevicesList.addAll(managementDevList);
                        LOG.debug("SwitchInterfaceImpl getManageVlanSwitchInfoList managementDevicesList details{}", ONode.stringify(managementDevicesList));
                    } else {
                        // A non-zero respCode from the proxy counts the device as errored, with no
                        // row.
                        deviceErrlist.add(d);
                        LOG.debug("SwitchInterfaceImpl getManageVlanSwitchInfoList deviceErrlist details{}", ONode.stringify(deviceErrlist));
                    }
                }
            }
            msg.put("erroredDeviceList", deviceErrlist);
            msg.put("pageIndex", page);
            msg.put("total", total);
            msg.put("pageSize", pageSize);
            msg.put("rows", managementDevicesList);
            LOG.debug("SwitchInterfaceImpl getManageVlanSwitchInfoList query device list msg {}", ONode.stringify(msg));
        } catch (SQLException e) {
            LOG.error("getManageVlanSwitchInfoList  error:", e);
            e.printStackTrace();
        } catch (Exception e) {
            LOG.error("getManageVlanSwitchInfoList  error:", e);
            e.printStackTrace();
        }
        LOG.info("End getManageVlanSwitchInfoList {} ,{}", siteid, manageVlanId);

        return msg;
    }

    @Override
    public Msg getOobSwitchInfoList(Long siteid, int page, int pageSize) {
        Msg msg = new Msg();
        LOG.info("Start getOobSwitchInfoList {} ", siteid);
        List<ManagementDevice> managementOOBDevicesList = new ArrayList<>();

        final List<Device> devicedErrlist = new ArrayList<>();
        long total = 0;
        try {
           // All switches of the site are read with no limit. page and pageSize are only echoed
           // back in the result.
           List<Device> devicedtolist = db1.table("device").
                                  whereEq("site_id", siteid).andEq("device_type","Switch").selectList("*", Device.class);

            LOG.debug("SwitchInterfaceImpl getOobSwitchInfoList devicedtolist from db {}", ONode.stringify(devicedtolist));

            total = db1.table("device").
                    whereEq("site_id", siteid).andEq("device_type","Switch").
                    selectCount();

            LOG.debug("SwitchInterfaceImpl getOobSwitchInfoList total {}", total);


            if (null != devicedtolist && devicedtolist.size() > 0) {
                LOG.info("Entering Loop getOobSwitchInfoList {},{}", devicedtolist.size(), devicedtolist.toString());
                LOG.debug("Entering Loop getOobSwitchInfoList {},{}", devicedtolist.size(), devicedtolist.toString());
                List<Msg> proxyResp_call = getSpecialInterfaceRoute(devicedtolist);
                for (Msg call : proxyResp_call) {
                    Device d = (Device) call.get("device");
                    LOG.debug("Call details {}", call);
                    if (0 == call.getResp().getRespCode()) {
                        // Each switch answers with one special interface, so each successful
                        // response gives exactly one row.
                        ManagementDevice di = ONode.deserialize(ONode.stringify(call.get("switchSpecialInterface")), ManagementDevice.class);
                        LOG.info("oob Devices List {}", managementOOBDevicesList);
                        di.setMacAddress(d.getMacAddress());
                        di.setSystemName(d.getSystemName());
                        di.setMacAddress(d.getMacAddress());
                        di.setSwitchModel(d.getSwitchModel());
                        di.setSerial(d.getSerial());
                        di.setStacking(d.getStacking());
                        di.setTempWarning(d.getTempWarning());
                        managementOOBDevicesList.add(di);
                        LOG.debug("SwitchInterfaceImpl getOobSwitchInfoList managementOOBDevicesList details {}", ONode.stringify(managementOOBDevicesList));

                    } else {
                        devicedErrlist.add(d);
                        LOG.debug("SwitchInterfaceImpl getOobSwitchInfoList devicedErrlist details {}", ONode.stringify(devicedErrlist));

                    }


                }

            }

            msg.put("erroredDeviceList", devicedErrlist);
            msg.put("pageIndex", page);
            msg.put("total", total);
            msg.put("pageSize", pageSize);
            msg.put("rows", managementOOBDevicesList);
            LOG.debug("SwitchInterfaceImpl query device list msg {}", ONode.stringify(msg));


        } catch (SQLException e) {
            LOG.error("getOobSwitchInfoList error:", e);
        } catch (Exception e) {
            e.printStackTrace();
        }
        LOG.info("End get oobSwitchInfoList {}", siteid);

        return msg;
    }

    @Override
    public Msg getIgmpQuerier(String serialNumber, int vlanId) {
        ProxyRequest proxyRequest = new ProxyRequest("GET", serialNumber);
        // The VLAN is passed as a query parameter. The device behind the serial number is
        // addressed by the ProxyRequest itself.
        proxyRequest.setPath("/api/v1/snoop_querier?vlan_id=" + vlanId);
        return call(proxyRequest);
    }

    @Override
    public Msg updateIgmpQuerier(DeviceIgmpQuerier deviceIgmpQuerier) throws ParamException {
        LOG.debug("SwitchInterfaceImpl updateIgmpQuerier {}", ONode.stringify(deviceIgmpQuerier));
        // String.valueOf turns a null serial into "null", which is not empty. The second test is
        // what rejects a missing serial.
        if (!StringUtil.isEmpty(String.valueOf(deviceIgmpQuerier.getSerial()))
                && !String.valueOf(deviceIgmpQuerier.getSerial()).equals("null")
                && !StringUtil.isEmpty(String.valueOf(deviceIgmpQuerier.isIgmpQuerier()))
                && !StringUtil.isEmpty(String.valueOf(deviceIgmpQuerier.getVlanId()))) {
            ProxyRequest request = new ProxyRequest("POST", deviceIgmpQuerier.getSerial());
            request.getHeaders().put("r_timeout", "120000");
            request.setPath("/api/v1/snoop_querier");
            Map switchSnoopQuerierMap = new HashMap();
            Map deviceIgmpQuerierMap = new HashMap();
            deviceIgmpQuerierMap.put("vlanId", deviceIgmpQuerier.getVlanId());
            deviceIgmpQuerierMap.put("electionParticipate", deviceIgmpQuerier.isIgmpQuerier());
            deviceIgmpQuerierMap.put("snoopQuerierAddr", deviceIgmpQuerier.getSnoopQuerierAddr());
            // Body shape:
            // {"switchSnoopQuerier":{"vlanId","electionParticipate","snoopQuerierAddr"}}.
            switchSnoopQuerierMap.put("switchSnoopQuerier", deviceIgmpQuerierMap);
            String body = ONode.stringify(switchSnoopQuerierMap);
            request.setBody(body);
            Msg msg = call(request);
            LOG.debug("SwitchInterfaceImpl updateIgmpQuerier msg {}", ONode.stringify(msg));
            return msg;
        } else throw new ParamException(ErrorCode.PARAM_ERROR);
    }

    /**
     * Reads the special interface route of a single device.
     */
    public Msg getSwitchDetailsOOB(Device d){
        LOG.info("Start getSwitchDetailsOOB for OOB {}", d.getIpAddress());
        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
        proxyRequest.setPath("/api/v1/special_interface_route");
        Msg call = call(proxyRequest);
        LOG.info("End getSwitchDetailsOOB Call for OOB {} ", call);
        return call;
    }

    /**
     * Reads the VLAN interface route of a single device.
     */
    public Msg getSwitchDetails(Device d){
        LOG.info("Start getSwitchDetails for {}", d.getIpAddress());
        LOG.debug("SwitchInterfaceImpl Start getSwitchDetails for {}", ONode.stringify(d.getIpAddress()));
        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
        proxyRequest.setPath("/api/v1/vlan_interface_route");
        Msg call = call(proxyRequest);
        LOG.info("End getSwitchDetails Call {} ", call);
        LOG.debug("SwitchInterfaceImpl End getSwitchDetails Call {} ", ONode.stringify(call));
        return call;
    }

    /**
     * Same route as getSwitchDetails, with protoType=0 added to the query.
     */
    public Msg getVlanInterfaceRouteProtoTypeZero(Device d){
        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
        proxyRequest.setPath("/api/v1/vlan_interface_route?protoType=0");
        return call(proxyRequest);
    }


    @Override
    public Msg getVlanRouting(String serialNumber, int vlanId) {
        
        LOG.debug("SwitchInterfaceImpl: getVlanRouting for device serialNumber {}", serialNumber);
        ProxyRequest proxyRequest = new ProxyRequest("GET", serialNumber);
        proxyRequest.setPath("/api/v1/vlan_ip?vlan_id=" + vlanId);
        Msg getVlanRoutingMsg = call(proxyRequest);
        LOG.debug("SwitchInterfaceImpl: getVlanRouting getVlanRoutingMsg {} ", getVlanRoutingMsg);

        return getVlanRoutingMsg;

    }

    @Override
    public Msg updateManagementVLAN(ManagementDevice deviceManagementVlan) throws ParamException {
        Msg msg = null;

        if (StringUtil.isEmpty(String.valueOf(deviceManagementVlan.getSerial()))) {
            throw new ParamException(ErrorCode.DEVICE_SN_IS_REQUIRED);
        }
        // The VLAN must be positive and protocolType must be 2 or 3. Failing either test raises
        // MANAGE_VLAN_IS_REQUIRED.
        if (0 < deviceManagementVlan.getVlan() && (2 == deviceManagementVlan.getProtocolType() || 3 == deviceManagementVlan.getProtocolType())) {
            ProxyRequest request = new ProxyRequest("POST", deviceManagementVlan.getSerial());
            request.getHeaders().put("r_timeout", "120000");
            request.setPath("/api/v1/vlan_interface_route");
            Map switchVlanInterfaceMap = new HashMap();
            Map deviceManagementVlanMap = new HashMap();
            deviceManagementVlanMap.put("vlan", deviceManagementVlan.getVlan());
            deviceManagementVlanMap.put("protocolType", deviceManagementVlan.getProtocolType());
            // Routing is enabled before the VLAN POST. A failure there is only logged, so the VLAN
            // update is still sent.
            if (deviceManagementVlan.getManagement()) {
                try {
                    enableRouting(deviceManagementVlan.getSerial(), deviceManagementVlan.getVlan(), deviceManagementVlan.getSiteId(), true);
                } catch (Exception e) {
                    LOG.error("Unable to enable routing for Vlan", e);
                }
            }
            deviceManagementVlanMap.put("management", deviceManagementVlan.getManagement());

            // ip, mask and gateway are only sent when non-empty. Blank values are omitted rather
            // than sent as empty strings.
            if (null != deviceManagementVlan.getIp() && !deviceManagementVlan.getIp().isEmpty()) {
                deviceManagementVlanMap.put("ip", deviceManagementVlan.getIp());
            }
            if (null != deviceManagementVlan.getMask() && !deviceManagementVlan.getMask().isEmpty()) {
                deviceManagementVlanMap.put("mask", deviceManagementVlan.getMask());
            }
            if (null != deviceManagementVlan.getGateway() && !deviceManagementVlan.getGateway().isEmpty()) {
                deviceManagementVlanMap.put("gateway", deviceManagementVlan.getGateway());
            }
            // Body shape: {"switchVlanInterface":{vlan, protocolType, management, ip?, mask?,
            // gateway?}}. This is the same key that switch responses are read from when listing.
            switchVlanInterfaceMap.put("switchVlanInterface", deviceManagementVlanMap);
            String body = ONode.stringify(switchVlanInterfaceMap);
            request.setBody(body);
            msg = call(request);
            LOG.info("End updateManagementVLAN Call {} ", msg);
            return msg;
        } else throw  new ParamException(ErrorCode.MANAGE_VLAN_IS_REQUIRED);
    }

    /**
     * Update the management VLAN DHCP on switch
     *
     * @param deviceManagementVlan
     * @return
     */
    @Override
    public Msg updateManagementVLANDHCP(ManagementDevice deviceManagementVlan) throws ParamException {
        Msg msg = null;
        if (StringUtil.isEmpty(String.valueOf(deviceManagementVlan.getSerial()))) {
            throw new ParamException(ErrorCode.DEVICE_SN_IS_REQUIRED);
        }
        // Only protocol types 2 and 3 are accepted. A VLAN of zero or below is rejected with the
        // same error code.
        if (0 >= deviceManagementVlan.getVlan() || (2 != deviceManagementVlan.getProtocolType() && 3 != deviceManagementVlan.getProtocolType())) {
            throw new ParamException(ErrorCode.MANAGE_VLAN_IS_REQUIRED);
        }
        ProxyRequest request = new ProxyRequest("POST", deviceManagementVlan.getSerial());
        request.getHeaders().put("r_timeout", "5000");
        request.setPath("/api/v1/vlan_interface_route");
        Map switchVlanInterfaceMap = new HashMap<>();
        Map deviceManagementVlanMap = new HashMap<>();
        deviceManagementVlanMap.put("vlan", deviceManagementVlan.getVlan());
        deviceManagementVlanMap.put("protocolType", deviceManagementVlan.getProtocolType());

        // Routing is enabled before the interface request is sent. A failure is only logged, so
        // the VLAN interface update still goes out.
        if (deviceManagementVlan.getManagement()) {
            try {
                enableRouting(deviceManagementVlan.getSerial(), deviceManagementVlan.getVlan(), deviceManagementVlan.getSiteId(), true);
            } catch (Exception e) {
                LOG.error("Unable to enable routing for Vlan", e);
            }
        }

        deviceManagementVlanMap.put("management", deviceManagementVlan.getManagement());

        // ip, mask and gateway are omitted from the body when null or empty. updateOOB, by
        // contrast, always sends all three.
        if (null != deviceManagementVlan.getIp() && !deviceManagementVlan.getIp().isEmpty()) {
            deviceManagementVlanMap.put("ip", deviceManagementVlan.getIp());
        }
        if (null != deviceManagementVlan.getMask() && !deviceManagementVlan.getMask().isEmpty()) {
            deviceManagementVlanMap.put("mask", deviceManagementVlan.getMask());
        }

        if (null != deviceManagementVlan.getGateway() && !deviceManagementVlan.getGateway().isEmpty()) {
            deviceManagementVlanMap.put("gateway", deviceManagementVlan.getGateway());
        }

        switchVlanInterfaceMap.put("switchVlanInterface", deviceManagementVlanMap);
        String body = ONode.stringify(switchVlanInterfaceMap);
        request.setBody(body);
        msg = call(request);
        Msg devResponseMsg = new Msg();
        String serial = deviceManagementVlan.getSerial();
        //check for device info, if we are connecting to devices from different network.
        if (deviceManagementVlan.getProtocolType() == 3
                && (msg.getResp().getRespCode() == ErrorCode.IO_EXCEPTION.getCode()
                || msg.getResp().getRespCode() == ErrorCode.TIMEOUT.getCode())) {
            try {
                Device device = db1.table("device")
                        .whereEq("serial", serial).selectItem("*", Device.class);
                LOG.debug("Device data from db: {}", device);
                devResponseMsg = checkDeviceInfo(device, deviceManagementVlan.getIp());
                if (devResponseMsg.getResp().getRespCode() == 0) {
                    db1.table("device").whereEq("serial", serial).set("ip_address", deviceManagementVlan.getIp()).update();
                    msg = devResponseMsg;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LOG.info("End updateManagementVLAN Call {} ", msg);
        return msg;
    }

    /**
     * Updating the OOB changes in the device.
     *
     * @param deviceManagementVlan
     * @return
     */
    @Override
    public Msg updateOOB(ManagementDevice deviceManagementVlan) throws ParamException {
        Msg msg = null;
        // Only protocol types 1 and 2 are accepted here, unlike the management VLAN update, which
        // takes 2 and 3.
        if (StringUtil.isEmpty(String.valueOf(deviceManagementVlan.getSerial())) ||
                (2 != deviceManagementVlan.getProtocolType() && 1 != deviceManagementVlan.getProtocolType())) {
            throw new ParamException(ErrorCode.PARAM_ERROR);
        }
        ProxyRequest request = new ProxyRequest("POST", deviceManagementVlan.getSerial());
        request.getHeaders().put("r_timeout", "5000");
        request.setPath("/api/v1/special_interface_route");
        Map switchVlanInterfaceMap = new HashMap<>();
        Map deviceManagementVlanMap = new HashMap<>();
        deviceManagementVlanMap.put("protocolType", deviceManagementVlan.getProtocolType());
        deviceManagementVlanMap.put("ip", deviceManagementVlan.getIp());
        deviceManagementVlanMap.put("mask", deviceManagementVlan.getMask());
        deviceManagementVlanMap.put("gateway", deviceManagementVlan.getGateway());
        deviceManagementVlanMap.put("interfaceType", 1);
        switchVlanInterfaceMap.put("switchSpecialInterface", deviceManagementVlanMap);
        String body = ONode.stringify(switchVlanInterfaceMap);
        request.setBody(body);
        msg = call(request);
        Msg devResponseMsg = new Msg();
        String serial = deviceManagementVlan.getSerial();
        //check for device info, if we are connecting to devices from different network.
        if (deviceManagementVlan.getProtocolType() == 2 && (
                msg.getResp().getRespCode() == ErrorCode.IO_EXCEPTION.getCode()
                        || msg.getResp().getRespCode() == ErrorCode.TIMEOUT.getCode())) {
            try {
                Device device = db1.table("device")
                        .whereEq("serial", serial).selectItem("*", Device.class);
                LOG.debug("Device data from db: {}", device);
                devResponseMsg = checkDeviceInfo(device, deviceManagementVlan.getIp());
                if (devResponseMsg.getResp().getRespCode() == 0) {
                    db1.table("device").whereEq("serial", serial).set("ip_address", deviceManagementVlan.getIp()).update();
                    msg = devResponseMsg;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LOG.info("End SwitchInterface: updateOOB Call {} ", msg);
        return msg;
    }

    /**
     * Lists the devices routing vLanId in a site. With isVrp, the list comes from enabled planner
     * rows for the site profile matching the VLAN. Otherwise each non-AP, non-Smartswitch device
     * on the page is queried live.
     */
    @Override
    public Msg getVLanRoutingDeviceList(Long siteid, int vLanId, boolean isVrp, int page, int pageSize) {
        Msg msg = new Msg();
        LOG.info("Start getVLanRoutingDeviceList {} ,{}", siteid, vLanId);
        List<ManagementDevice> managementDevicesList = new ArrayList<>();
        // Devices are added to this list from the parallel stream below as well as from this
        // thread, so it must be a list that tolerates concurrent appends. A plain ArrayList here
        // could lose entries or throw while the parallel filter runs.
        CopyOnWriteArrayList<Device> devicedErrlist = new CopyOnWriteArrayList<>();
        List<Device> totallist = new ArrayList<>();
        Dhcp dhcp = null;
        long total = 0;
        long totaltemp = 0;
        HashMap<String, Msg> getVlanInterfaceRouteMap = new HashMap<>();
        int managementVlanId = 0;
        try {
			// The management VLAN is looked up only for the non-VRP path. It stays 0 for VRP.
			if (!isVrp) {
				managementVlanId = deviceService.getManagementVlan(siteid);
			}
            if (isVrp) {
            	SiteProfile siteProfile = profileService.checkVlan(vLanId, siteid);
            	// When no site profile matches the VLAN, total stays 0 and rows is empty.
            	if(siteProfile != null) {
	                total = db1.table("vlanroutingplanner").whereEq("site_id", siteid)
	                        .andEq("site_profile_id", siteProfile.getId()).andEq("enable_routing", 1).selectCount();
	                LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList total in if block {}", total);
	
	                LOG.info("SwitchInterfaceImpl getVLanRoutingDeviceList siteProfileDTOList {} ,{}", siteProfile.getId(), siteProfile.toString());
	                // Paging is 1-based. For example, page 3 with pageSize 10 gives offset 20,
	                // i.e. rows 21 to 30.
	                List<VlanRoutingPlanner> vlanRoutingPlannerList = db1.table("vlanroutingplanner")
	                        .whereEq("site_id", siteid).andEq("site_profile_id", siteProfile.getId()).andEq("enable_routing", 1).limit((page - 1) * pageSize, pageSize)
	                        .selectList("*", VlanRoutingPlanner.class);
	                LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList vlanRoutingPlannerList from db {}", ONode.stringify(vlanRoutingPlannerList));
	                for (VlanRoutingPlanner vlanRoutingPlanner : vlanRoutingPlannerList) {
	                    LOG.info("getVLanRoutingDeviceList vlanRoutingPlanner {} ,{}", vlanRoutingPlanner.toString(), vLanId);
	                    Device deviced = db1.table("device")
	                            .whereEq("site_id", siteid).andEq("serial", vlanRoutingPlanner.getSerial()).selectItem("*", Device.class);
	                    LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList : deviced from db {}", ONode.stringify(deviced));
	                    ManagementDevice managDevice = new ManagementDevice();
	                    // Planner rows without a matching device in this site are skipped. The
	                    // page can therefore hold fewer rows than pageSize, while total still
	                    // counts them.
	                    if (deviced != null && deviced.getSerial() != null) {
	                        managDevice.setMacAddress(deviced.getMacAddress());
	                        managDevice.setSystemName(deviced.getSystemName());
	                        managDevice.setSwitchModel(deviced.getSwitchModel());
	                        managDevice.setSerial(deviced.getSerial());
	                        managDevice.setSiteId(deviced.getSiteId());
	                        managDevice.setVlan(vLanId);
	                        // A planner dhcp_server value above zero marks the device as DHCP
	                        // server. The DHCP details are left empty in this path.
	                        if (vlanRoutingPlanner.getDhcpServer() > 0) {
	                            managDevice.setdHCPServer(true);
	                        }
	                        managDevice.setDhcpInfo(new Dhcp());
	                        managementDevicesList.add(managDevice);
	                        LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList : managementDevicesList {}", ONode.stringify(managementDevicesList));
	                    }
	                }
            	}
            } else {
                // This counts all matching devices but is used only to decide whether errored
                // devices are added to the total.
                totaltemp = db1.table("device").
                        whereEq("site_id", siteid).andNeq("device_type", "AP").andNeq("device_type", "Smartswitch").selectCount();
                LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList total in else block {}", total);
                List<Device> devicedtolist = db1.table("device")
                        .whereEq("site_id", siteid).andNeq("device_type", "AP").andNeq("device_type", "Smartswitch").limit((page - 1) * pageSize, pageSize)
                        .selectList("*", Device.class);
                // Device types which are part of VRP devices.
                LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList devicedtolist {}", ONode.stringify(devicedtolist));
                if (devicedtolist != null && devicedtolist.size() > 0) {
                    LOG.info("Entering Loop getVLanRoutingDeviceList {} ,{}", devicedtolist.size(), ONode.stringify(devicedtolist));
                    // Example: with management VLAN 1 and a request for VLAN 20, this is true, so
                    // the protocol type comes from the switch's VLAN routing ipConfig instead of
                    // each interface entry. If the management VLAN is unknown (0) or equals
                    // vLanId, the interface's own protocol type is used.
                    boolean isNonManagementVlanId = managementVlanId > 0 && managementVlanId != vLanId;
                    getVlanInterfaceRouteMap = getVlanInterfaceRouteProtoTypeZero(devicedtolist, vLanId);
                    for (Msg call : getVlanInterfaceRouteMap.values()) {
                        LOG.debug("msg {}", ONode.stringify(call));
                        // Each response carries the device it was sent to, so results can be
                        // matched back to the device row.
                        Device d = (Device) call.get("device");
                        //Check the the response of the device.
                        if (call.getResp().getRespCode() == 0) {
                            if (d.getDeviceType().equalsIgnoreCase("Switch")) {
                                int protocolTypeNonManagement;
                                if (isNonManagementVlanId) {
                                    Msg vlanRoutingMsg = getVlanRouting(d.getSerial(), vLanId);
                                    if (vlanRoutingMsg.getResp().getRespCode() == 0) {
                                        VlanRouting vlanRouting = ONode.deserialize(ONode.stringify(vlanRoutingMsg.get("vlanRouting")), VlanRouting.class);
                                        protocolTypeNonManagement = vlanRouting.getIpConfig();
                                    } else {
                                        // A failed routing lookup yields protocol type 0, which
                                        // drops every interface of this switch at the type 2/3
                                        // check below.
                                        protocolTypeNonManagement = 0;
                                    }
                                } else {
                                    protocolTypeNonManagement = 0;
                                }
                                List<ManagementDevice> managementDevList = new ArrayList<>();
                                // switchVlanInterface holds one entry per VLAN interface on the
                                // switch. Each entry is mapped to a ManagementDevice and then
                                // enriched with the switch's identity fields.
                                List di = ONode.deserialize(ONode.stringify(call.get("switchVlanInterface")), List.class);
                                LOG.info("Call getVLanRoutingDeviceList {}", call);
                                di.forEach(iterList -> {
                                    ManagementDevice deviceLoop = new ManagementDevice();
                                    deviceLoop = ONode.deserialize(ONode.stringify(iterList), ManagementDevice.class);
                                    int protocolType = deviceLoop.getProtocolType();
                                    if (isNonManagementVlanId) {
                                        protocolType = protocolTypeNonManagement;
                                    } else {
                                        protocolType = deviceLoop.getProtocolType();
                                    }
                                        /*
                                         * Here add the devices to the list. In this items
                                         * in switchVlanInterface
                                         * 1. Protocol type should be dhcp server 3
                                         * 2. Protocol type should be static 2.
                                         */
                                    if (deviceLoop != null && deviceLoop.getVlan() != 0 &&
                                            deviceLoop.getVlan() == vLanId &&
                                            (protocolType == 2 || protocolType == 3) &&
                                            (d.getSerial() != null && !d.getSerial().isEmpty())) {
                                        deviceLoop.setMacAddress(d.getMacAddress());
                                        deviceLoop.setSystemName(d.getSystemName());
                                        deviceLoop.setMacAddress(d.getMacAddress());
                                        deviceLoop.setSwitchModel(d.getSwitchModel());
                                        deviceLoop.setSerial(d.getSerial());
                                        deviceLoop.setSiteId(d.getSiteId());
                                        managementDevList.add(deviceLoop);
                                    }
                                });
                                LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList managementDevList {}", ONode.stringify(managementDevList));
                                // DHCP details are fetched only until the first DHCP server (type
                                // 3) is found. Switches visited after that keep dHCPServer false.
                                // Because the route map is a HashMap, which switches get queried
                                // depends on its iteration order.
                                if (dhcp == null) {
                                    List<Msg> fetchVlanDhcpMsgList = fetchVlanDhcp(managementDevList, vLanId);
                                    for (Msg fetchVlanDhcpMsg : fetchVlanDhcpMsgList) {
                                        //Check the the response of the device.
                                        if (fetchVlanDhcpMsg.getResp().getRespCode() == 0) {
                                            Dhcp vlanDhcp = ONode.deserialize(ONode.stringify(fetchVlanDhcpMsg.get("vlanDhcp")), Dhcp.class);
                                            LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList vlanDhcp {}", ONode.stringify(vlanDhcp));
                                            if (vlanDhcp.getDhcpType() == 3) {
                                                dhcp = vlanDhcp;
                                                ManagementDevice device = (ManagementDevice) fetchVlanDhcpMsg.get("device");
                                                LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList device {}", ONode.stringify(device));
                                                for (ManagementDevice manageDevice : managementDevList) {
                                                    if (device.getSerial().equalsIgnoreCase(manageDevice.getSerial())) {
                                                        manageDevice.setdHCPServer(true);
                                                        manageDevice.setDhcpInfo(dhcp);
                                                    }
                                                }
                                            }
                                        } else {
                                            // The errored entry is the outer switch d. It can be
                                            // added once per failed DHCP response.
                                            devicedErrlist.add(d);
                                            LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList devicedErrlist1 {}", ONode.stringify(devicedErrlist));
                                        }
                                        LOG.info("Call fetchdhcp {}", dhcp);
                                    }
                                }
                                managementDevicesList.addAll(managementDevList);
                            } else if (d.getDeviceType().equalsIgnoreCase("Router")) {
                                //Parsing data for each router
                                ArrayList<VlanProfile> vlanProfileList = ONode
                                        .deserialize(ONode.stringify(call.get("vlanConfig")),
                                                (new ArrayList<VlanProfile>() {
                                                }.getClass()));
                                // The first VLAN profile on the requested VLAN whose tagged or
                                // untagged ports include the router's LAN id is used. Any later
                                // matches are ignored.
                                Optional<VlanProfile> optionalVlanDetails = vlanProfileList.stream()
                                        .filter(eachVlanConfig -> (eachVlanConfig.getVlanId() == vLanId))
                                        .filter(eachVlanConfig -> eachVlanConfig.getAssignedtagPort().contains(d.getLanId()) || eachVlanConfig.getAssignedUntagPort().contains(d.getLanId())).findFirst();
                                if (optionalVlanDetails.isPresent()) {
                                    VlanProfile vlanDetails = optionalVlanDetails.get();
                                    LOG.info("vlanDetails {}", ONode.stringify(vlanDetails));
                                    ManagementDevice vlanr = new ManagementDevice();
                                    vlanr.setSwitchModel(d.getSwitchModel());
                                    vlanr.setSystemName(d.getSystemName());
                                    vlanr.setTempWarning(d.getTempWarning());
                                    vlanr.setVlan(vLanId);
                                    vlanr.setSiteId(d.getSiteId());
                                    vlanr.setStacking(d.getStacking());
                                    vlanr.setSerial(d.getSerial());
                                    vlanr.setMacAddress(d.getMacAddress());
                                    vlanr.setIp(vlanDetails.getIpInfo().getIpAddr());
                                    vlanr.setMask(vlanDetails.getIpInfo().getIpMask());
                                    Dhcp di = ONode.deserialize(ONode.stringify(vlanDetails.getDhcpInfo()), Dhcp.class);
                                    vlanr.setProtocolType(di.getDhcpType());
                                    if (di.getDhcpType() == 3) {
                                        vlanr.setdHCPServer(true);
                                        if (di.getLeaseTime() != 0) {
                                            // Integer division truncates. For example, 3600
                                            // becomes 60 and 90 becomes 1. A lease time of 0 is
                                            // left as is.
                                            int mins = di.getLeaseTime() / 60;
                                            di.setLeaseTime(mins);
                                        }
                                        vlanr.setDhcpInfo(di);
                                    }
                                    managementDevicesList.add(vlanr);
                                } else {
                                    LOG.info("vlanId:{} with dhcp enabled is missing in the device:{}", vLanId, d.getSerial());
                                }
                            }
                            LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList managementDevicesList {}", ONode.stringify(managementDevicesList));
                        } else {
                            devicedErrlist.add(d);
                            LOG.debug("SwitchInterfaceImpl getVLanRoutingDeviceList devicedErrlist {}", ONode.stringify(devicedErrlist));
                        }
                    }
                }
            }
            // This count runs over every non-AP, non-Smartswitch device in the site, not just the
            // current page.
            if (!isVrp) {
                try {
                    List<Device> devicettolist = db1.table("device")
                            .whereEq("site_id", siteid).andNeq("device_type", "AP").andNeq("device_type", "Smartswitch")
                            .selectList("*", Device.class);
                    // Lambdas need effectively final variables, so the reassigned map and VLAN id
                    // are copied here first.
                    HashMap<String, Msg> finalGetVlanInterfaceRouteMap = getVlanInterfaceRouteMap;
                    int finalManagementVlanId = managementVlanId;
                    totallist = devicettolist
                            .parallelStream()
                            .filter(eachDevice -> {
                                try {
                                    // Devices on the current page already have a route response
                                    // keyed by serial, so it is passed in. Devices on other pages
                                    // are passed null.
                                    if (finalGetVlanInterfaceRouteMap.containsKey(eachDevice.getSerial())) {
                                        return isVlanRoutingEnabledProtoTypeZero(eachDevice, vLanId, finalGetVlanInterfaceRouteMap.get(eachDevice.getSerial()), finalManagementVlanId);
                                    }
                                    return isVlanRoutingEnabledProtoTypeZero(eachDevice, vLanId, null, finalManagementVlanId);
                                } catch (FlowException e) {
                                    LOG.error("handled flow exception ", e);
                                    devicedErrlist.add(eachDevice);
                                    return false;
                                }
                            })
                            .collect(Collectors.toList());
                    // In this branch the total is the number of routing-enabled devices across all
                    // pages, not the unpaged query count held in totaltemp.
                    total = totallist.size();
                    if (devicedErrlist.size() != 0) {
                        // Errored devices are added to the total only when the query count is
                        // below the filtered count.
                        if (totaltemp < total) {
                            total = total + devicedErrlist.size();
                        }
                    }
                } catch (Exception e) {
                    LOG.info("Exception", e);
                }
            }
            msg.put("erroredDeviceList", devicedErrlist);
            msg.put("pageIndex", page);
            msg.put("total", total);
            msg.put("pageSize", pageSize);
            msg.put("rows", managementDevicesList);
        } catch (SQLException e) {
            LOG.error("getVLanRoutingDeviceList  error:", e);
            e.printStackTrace();
        } catch (Exception e) {
            LOG.error("getVLanRoutingDeviceList  error:", e);
            e.printStackTrace();
        }
        LOG.info("End getVLanRoutingDeviceList {} ,{}", siteid, vLanId);
        return msg;
    }

    public HashMap<String, Msg> getVlanInterfaceRouteProtoTypeZero(List<Device> deviceList, int vLanId) throws ParamException {
        HashMap<String, Msg> vlanInterfaceRouteMsgMap = new HashMap<>();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        for (Device device : deviceList) {
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    Msg msg = new Msg();
                    // The type check ignores case here, unlike getVlanInterfaceRoute. A null
                    // device type throws inside the task.
                    if (device.getDeviceType().equalsIgnoreCase("Router")) {
                        msg = apDeviceService.proRouterVlan(device);
                    } else {
                        msg = getVlanInterfaceRouteProtoTypeZero(device);
                    }
                    // The device, serial and type are attached after the fetch so each result can
                    // be matched back to its device once collected from the thread pool.
                    msg.put("device", device);
                    msg.put("serial", device.getSerial());
                    msg.put("deviceType", device.getDeviceType());
                    return msg;
                }
            };
            callableArrayList.add(callable);
        }
        Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result")).get("successMsg");
        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result")).get("failMsg");
        // Results are keyed by serial. Collectors.toMap throws IllegalStateException if two
        // results in the same list share a serial. Failures are added after successes, so a
        // failure overwrites a success with the same serial.
        vlanInterfaceRouteMsgMap.putAll(successMsgArrayList.stream().collect(Collectors.toMap(eachSuccMsg -> eachSuccMsg.get("serial").toString(), eachSuccMsg -> eachSuccMsg)));
        vlanInterfaceRouteMsgMap.putAll(failMsgArrayList.stream().collect(Collectors.toMap(eachFailMsg -> eachFailMsg.get("serial").toString(), eachFailMsg -> eachFailMsg)));
        return vlanInterfaceRouteMsgMap;
    }

    public List<Msg> getVlanInterfaceRoute(List<Device> deviceList) throws ParamException {
        List<Msg> vlanInterfaceRouteMsgList = new ArrayList<>();

        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        for (Device device : deviceList) {
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    LOG.info("getVlanInterfaceRoute: MultiThreadImpl device {}", device);
                    Msg msg = new Msg();
                    // These checks are case-sensitive. Only the exact "Switch" or "Smartswitch"
                    // uses getSwitchDetails, and only the exact "Router" uses proRouterVlan. Every
                    // other type, including "router", falls through to apIpSettings.
                    if (device.getDeviceType().equals("Switch") || device.getDeviceType().equals("Smartswitch")) {
                        msg = getSwitchDetails(device);
                    } else if(device.getDeviceType().equals("Router")) {
                       msg = apDeviceService.proRouterVlan(device);
                    } else {
                        msg = apIpSettings(device);
                    }
                    msg.put("device", device);
                    return msg;
                }
            };
            callableArrayList.add(callable);
        }
        Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result")).get("successMsg");
        successMsgArrayList.forEach(successMsg -> LOG.debug("getVlanInterfaceRoute: MultiThreadImpl successMsg {}", successMsg));
        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result")).get("failMsg");
        failMsgArrayList.forEach(failMsg -> LOG.error("getVlanInterfaceRoute: MultiThreadImpl failMsg {}", failMsg));
        // Successes come first and failures after them, so the list order does not follow
        // deviceList.
        vlanInterfaceRouteMsgList.addAll(successMsgArrayList);
        vlanInterfaceRouteMsgList.addAll(failMsgArrayList);
        LOG.info("vlanInterfaceRouteMsgList {}", vlanInterfaceRouteMsgList);
        return vlanInterfaceRouteMsgList;
    }

    /**
     * The mgmtSettings response is returned unchanged, error codes included.
     */
    public Msg apIpSettings(Device d){
        Msg responseMsg = null;
        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
        proxyRequest.setPath("/api/v2/mgmtSettings");
        responseMsg = this.call(proxyRequest);
        return  responseMsg;
    }

    /**
     * Every device is queried with getSwitchDetailsOOB, whatever its type.
     */
    public List<Msg> getSpecialInterfaceRoute(List<Device> deviceList) throws ParamException {
        List<Msg> vlanInterfaceRouteMsgList = new ArrayList<>();

        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        for (Device device : deviceList) {
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    LOG.info("getSpecialInterfaceRoute: MultiThreadImpl device {}", device);
                    Msg msg = getSwitchDetailsOOB(device);
                    msg.put("device", device);
                    return msg;
                }
            };
            callableArrayList.add(callable);
        }
        Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result")).get("successMsg");
        successMsgArrayList.forEach(successMsg -> LOG.debug("getSpecialInterfaceRoute: MultiThreadImpl successMsg {}", successMsg));
        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result")).get("failMsg");
        failMsgArrayList.forEach(failMsg -> LOG.error("getSpecialInterfaceRoute: MultiThreadImpl failMsg {}", failMsg));
        vlanInterfaceRouteMsgList.addAll(successMsgArrayList);
        vlanInterfaceRouteMsgList.addAll(failMsgArrayList);
        return vlanInterfaceRouteMsgList;
    }

    @Override
    public Dhcp fetchdhcp(Device d, int vlanid) {
        Msg msg = null;

        ProxyRequest request = new ProxyRequest("GET", d.getSerial());

        // Routers are queried on the v2 vlan endpoint, which answers with a vlanConfig array. All
        // other devices use v1 vlan_dhcp, which answers with a single vlanDhcp object.
        if(d.getDeviceType().equalsIgnoreCase("Router")){
            request.setPath("/api/v2/vlan?vlanid=" + vlanid);
        }else{
            request.setPath("/api/v1/vlan_dhcp?vlan_id="+vlanid);
        }

        msg = this.call(request);

        Dhcp di=null;
        if (msg.getResp().getRespCode() == 0) {
            if(d.getDeviceType().equalsIgnoreCase("Router")) {
                // Only the first vlanConfig entry is read. The vlan id is then set from the
                // argument rather than taken from the response.
                ONode dhcps = ONode.load(msg.get("vlanConfig")).get(0);
                di = ONode.deserialize(ONode.stringify(dhcps.get("dhcpInfo")), Dhcp.class);
                di.setVlanId(vlanid);
                LOG.info("dhcp router{}",ONode.stringify( di));
            }else{
                 di = ONode.deserialize(ONode.stringify(msg.get("vlanDhcp")), Dhcp.class);
            }

            // Only dhcpType 3 returns a result. Any other type, and any non-zero response code,
            // returns null.
            if(di.getDhcpType()==3){
                return di;
            }
            else{
                return null;
            }

        }
        return null;
    }

    @Override
    public Msg getRVlanRouting(Device d, int vlanid){
        Msg msg = new Msg();
        ProxyRequest request = new ProxyRequest("GET", d.getSerial());
        request.setPath("/api/v2/vlan?vlanid="+vlanid);
        msg = this.call(request);
        if (msg.getResp().getRespCode() == 0) {
            // On success the caller receives the ipInfo object of the first vlanConfig entry
            // instead of the proxy response. On failure it receives the raw error response.
            ONode dhcps = ONode.load(msg.get("vlanConfig")).get(0);
            msg= ONode.deserialize(ONode.stringify(dhcps.get("ipInfo")), Msg.class);
            LOG.info("dhcp vlan{}",ONode.stringify( msg));
        }
        return msg;
    }

    @Override
    public Msg getRouterVlan(Device d, int vlanid){
        Msg msg = new Msg();
        ProxyRequest request = new ProxyRequest("GET", d.getSerial());
        request.setPath("/api/v2/vlan?vlanid="+vlanid);
        msg = this.call(request);
        return msg;
    }

    @Override
    public Msg deleteRoutervlan(Device d, int vlanid){
        Msg msg = new Msg();
        Map<String,Object> vlanMap=new HashMap<>();
        // vlanList is always sent as an array, even for a single VLAN.
        vlanMap.put("vlanList", new int[]{vlanid});
        Map<String,Object> payloadMap=new HashMap<>();
        payloadMap.put("deleteVlan", vlanMap);
        ProxyRequest request = new ProxyRequest("POST", d.getSerial());
        // The VLAN to delete is carried only in the body's deleteVlan.vlanList. The path has no
        // value after vlanid.
        request.setPath("/api/v2/vlan?vlanid");
        request.setBody(ONode.stringify(payloadMap));
        msg = this.call(request);
        return msg;
    }

    @Override
    public Msg clearbindings(Device d,int vlanId){
        // Routers clear leases with a DELETE on v2 dhcpLease and a flat vlanId body. Other devices
        // POST a list of vlanId entries to bindings_clear.
        if (d.getDeviceType().equalsIgnoreCase("Router")) {
            ProxyRequest request = new ProxyRequest("DELETE", d.getSerial());
            request.setPath("/api/v2/dhcpLease");
            // The body is built by string concatenation. vlanId is an int, so it is always emitted
            // as a JSON number.
            String body = "{\"vlanId\":" + vlanId + "}";
            request.setBody(body);
            return this.call(request);
        }else{
            ProxyRequest request = new ProxyRequest("POST", d.getSerial());
            request.setPath("/api/v1/dhcp_server/bindings_clear");
            String body = "{\"dhcpBindingsClear\":[{\"vlanId\":" + vlanId + "}]}";
            request.setBody(body);

            return this.call(request);
        }

    }

    @Override
    public SnoopQuerier fetchIgmpQuerier(String serial){
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET",serial);
        // The query always uses vlan_id=0. Any non-zero response code returns null.
        request.setPath("/api/v1/snoop_querier?vlan_id=0");
        msg=this.call(request);
        if (msg.getResp().getRespCode() == 0) {
            SnoopQuerier di = ONode.deserialize(ONode.stringify(msg.get("switchSnoopQuerier")), SnoopQuerier.class);
           return di;
        }
        return null;
    }

    public Msg fetchVlanDhcp(String serial, int vlanId) {
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/vlan_dhcp?vlan_id="+vlanId);
        return this.call(request);
    }

    public List<Msg> fetchVlanDhcp(List<ManagementDevice> deviceList, int vlanId) throws ParamException {
        List<Msg> vlanDhcpMsgList = new ArrayList<>();

        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        for (ManagementDevice device : deviceList) {
            // Devices whose model contains "M4500" are skipped and get no entry in the result. A
            // null switch model throws here, before any task is submitted.
            if (!device.getSwitchModel().contains("M4500")) {
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {
                        LOG.info("fetchDhcp: MultiThreadImpl device {}", device);
                        // The result carries the ManagementDevice, not a Device, under the
                        // "device" key.
                        Msg msg = fetchVlanDhcp(device.getSerial(), vlanId);
                        msg.put("device", device);
                        return msg;
                    }
                };
                callableArrayList.add(callable);
            }
        }
        Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result")).get("successMsg");
        successMsgArrayList.forEach(successMsg -> LOG.debug("fetchDhcp: MultiThreadImpl successMsg {}", successMsg));
        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result")).get("failMsg");
        failMsgArrayList.forEach(failMsg -> LOG.error("fetchDhcp: MultiThreadImpl failMsg {}", failMsg));
        vlanDhcpMsgList.addAll(successMsgArrayList);
        vlanDhcpMsgList.addAll(failMsgArrayList);
        return vlanDhcpMsgList;
    }

    @Override
    public Msg updateVLANDhcp(ManagementDevice deviceManagementVlan) throws ParamException {
        Msg msg = null;
        LOG.info("Start updateVLANDhcp {}", deviceManagementVlan);
        Dhcp dhcp = deviceManagementVlan.getDhcpInfo();
        ProxyRequest request = new ProxyRequest("POST", deviceManagementVlan.getSerial());
        // This POST gets an r_timeout of "120000", far longer than the "5000" used by
        // updateManagementDeviceVLAN.
        request.getHeaders().put("r_timeout", "120000");
        request.setPath("/api/v1/vlan_dhcp");

        Map switchVlanInterfaceMap = new HashMap<>();
        Map vlanDhcp = new HashMap<>();
        vlanDhcp.put("vlanId", dhcp.getVlanId());
        vlanDhcp.put("dhcpType", dhcp.getDhcpType());

        // Null string fields are sent as empty strings, so every key is always present in the
        // vlanDhcp payload.
        if (null == dhcp.getIpAddr()) {
            vlanDhcp.put("ipAddr", "");
        } else {
            vlanDhcp.put("ipAddr", dhcp.getIpAddr());
        }

        if (null == dhcp.getDns1()) {
            vlanDhcp.put("dns1", "");
        } else {
            vlanDhcp.put("dns1", dhcp.getDns1());
        }

        if (null == dhcp.getDns2()) {
            vlanDhcp.put("dns2", "");
        } else {
            vlanDhcp.put("dns2", dhcp.getDns2());
        }

        if (null == dhcp.getDefaultRouter()) {
            vlanDhcp.put("defaultRouter", "");
        } else {
            vlanDhcp.put("defaultRouter", dhcp.getDefaultRouter());
        }

        if (null == dhcp.getDomainName()) {
            vlanDhcp.put("domainName", "");
        } else {
            vlanDhcp.put("domainName", dhcp.getDomainName());
        }

        if (null == dhcp.getIpMask()) {
            vlanDhcp.put("ipMask", "");
        } else {
            vlanDhcp.put("ipMask", dhcp.getIpMask());
        }

        if (null == dhcp.getPoolStart()) {
            vlanDhcp.put("poolStart", "");
        } else {
            vlanDhcp.put("poolStart", dhcp.getPoolStart());
        }

        if (null == dhcp.getPoolEnd()) {
            vlanDhcp.put("poolEnd", "");
        } else {
            vlanDhcp.put("poolEnd", dhcp.getPoolEnd());
        }

        // A lease time of 0 counts as unset and is sent as 240. Any other value, including a
        // negative one, is sent as given.
        if (dhcp.getLeaseTime() != 0) {
            vlanDhcp.put("leaseTime", dhcp.getLeaseTime());
        } else {
            vlanDhcp.put("leaseTime", 240);
        }

        switchVlanInterfaceMap.put("vlanDhcp", vlanDhcp);

        String body = ONode.stringify(switchVlanInterfaceMap);
        request.setBody(body);

        msg = this.call(request);
        LOG.debug("updateVLANDhcp msg {}", ONode.stringify(msg));
        return msg;
    }

    @Override
    public Msg updateManagementDeviceVLAN(ManagementDevice deviceManagementVlan) throws ParamException {
        Msg msg = null;
        // The id stays 0 if the lookup throws. A value of 0 or less means the early return is
        // never taken.
        int managementVlanId = 0;
        LOG.info("Start updateManagementDeviceVLAN {}", deviceManagementVlan);
        if (StringUtil.isEmpty(String.valueOf(deviceManagementVlan.getSerial()))) {
            throw new ParamException(ErrorCode.DEVICE_SN_IS_REQUIRED);
        }

        ProxyRequest request = new ProxyRequest("POST", deviceManagementVlan.getSerial());
        request.getHeaders().put("r_timeout", "5000");
        request.setPath("/api/v1/vlan_interface_route");
        try {
            boolean enableVlan = true;
            // protocolType 1 disables VLAN routing in enableRouting. Every other value enables it.
            if (deviceManagementVlan.getProtocolType() == 1) {
                enableVlan = false;
            }
            // enableRouting runs before the VLAN comparison, so it has already been applied when
            // the method returns early through enableVlanIpRouting. An exception from any of these
            // calls is only logged, and the method then falls through to the direct
            // switchVlanInterface POST below.
            managementVlanId = deviceService.getManagementVlan(deviceManagementVlan.getSiteId());
            enableRouting(deviceManagementVlan.getSerial(), deviceManagementVlan.getVlan(),
                    deviceManagementVlan.getSiteId(), enableVlan);
            // the site already has a different management VLAN
            if (managementVlanId > 0 && managementVlanId != deviceManagementVlan.getVlan()) {
                msg = enableVlanIpRouting(deviceManagementVlan);
                return msg;
            }
        } catch (Exception e) {
            LOG.error("Unable to enable routing for Vlan", e);
        }

        Map switchVlanInterfaceMap = new HashMap<>();
        Map deviceManagementVlanMap = new HashMap<>();
        deviceManagementVlanMap.put("vlan", deviceManagementVlan.getVlan());
        deviceManagementVlanMap.put("protocolType", deviceManagementVlan.getProtocolType());
        deviceManagementVlanMap.put("management", deviceManagementVlan.getManagement());

        // ip, mask and gateway are left out of the body when null or empty, unlike updateVLANDhcp,
        // which always sends empty strings.
        if (null != deviceManagementVlan.getIp() && !deviceManagementVlan.getIp().isEmpty()) {
            deviceManagementVlanMap.put("ip", deviceManagementVlan.getIp());
        }

        if (null != deviceManagementVlan.getMask() && !deviceManagementVlan.getMask().isEmpty()) {
            deviceManagementVlanMap.put("mask", deviceManagementVlan.getMask());
        }

        if (null != deviceManagementVlan.getGateway() && !deviceManagementVlan.getGateway().isEmpty()) {
            deviceManagementVlanMap.put("gateway", deviceManagementVlan.getGateway());
        }

        switchVlanInterfaceMap.put("switchVlanInterface", deviceManagementVlanMap);
        String body = ONode.stringify(switchVlanInterfaceMap);
        request.setBody(body);

        msg = this.call(request);

        // When protocol type 3 fails with an I/O error or timeout, check the device at the
        // new ip and store that ip in the DB if it answers
        Msg devResponseMsg = new Msg();
        String serial = deviceManagementVlan.getSerial();
        if (deviceManagementVlan.getProtocolType() == 3
                && (msg.getResp().getRespCode() == ErrorCode.IO_EXCEPTION.getCode()
                        || msg.getResp().getRespCode() == ErrorCode.TIMEOUT.getCode())) {
            try {
                Device device = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
                LOG.info("Device data from db: {}", device);
                devResponseMsg = this.checkDeviceInfo(device, deviceManagementVlan.getIp());
                // Only a zero response code from the check stores the new ip and replaces the
                // returned msg. On any other code or exception, the original error response is
                // returned.
                if (devResponseMsg.getResp().getRespCode() == 0) {
                    db1.table("device").whereEq("serial", serial).set("ip_address", deviceManagementVlan.getIp())
                            .update();
                    msg = devResponseMsg;
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        LOG.info("END updateManagementDeviceVLAN");
        return msg;
    }

    @Override
    public Msg updateRouterManagementDeviceVLAN(ManagementDevice deviceManagementVlan, Device device) throws SQLException {
        Msg msg = new Msg();
        List<VlanProfile> vlanProfileList = new ArrayList<>();
        // Protocol type 3 adds or edits the router VLAN, 1 deletes it, and any other value is
        // rejected.
        if ((deviceManagementVlan.getProtocolType() == 3)) {

            Msg vlanProfilesMsg = fetchVlanProfiles(device);
            if(vlanProfilesMsg.getResp().getRespCode() == 0){
                // The anonymous subclass keeps ArrayList<VlanProfile> as its generic superclass,
                // which a plain ArrayList.class would not carry.
                vlanProfileList = ONode.deserialize(ONode.stringify(vlanProfilesMsg.get("vlanConfig")),new ArrayList<VlanProfile>() {}.getClass());
                LOG.info("SwitchInterfaceImpl: updateRouterManagementDeviceVLAN vlanProfileList {}", ONode.stringify(vlanProfileList));
                Msg addOrEditVlanProfilesMsg = new Msg();

                // If more than one profile has the same VLAN id, any one of them may be edited.
                VlanProfile editProfile = vlanProfileList.stream()
                        .filter(vprofile -> vprofile.getVlanId() == deviceManagementVlan.getVlan())
                        .findAny()
                        .orElse(null);
                VlanProfile addProfile = new VlanProfile();

                if(editProfile != null){ //There is an existing profile for requested vlan id //Edit operation
                    editProfile.getIpInfo().setIpAddr(deviceManagementVlan.getIp());
                    editProfile.getIpInfo().setIpConfig(3);
                    editProfile.getIpInfo().setIpMask(deviceManagementVlan.getMask());
                    editProfile.getDhcpInfo().setDhcpType(3);

                    if(deviceManagementVlan.getDhcpInfo() != null && deviceManagementVlan.getDhcpInfo().getDhcpType() == 3){
                        editProfile.getDhcpInfo().setDhcpServerEnabled(1);
                        editProfile.getDhcpInfo().setSequentialIp(1);
                        editProfile.getDhcpInfo().setPoolStart(deviceManagementVlan.getDhcpInfo().getPoolStart());
                        editProfile.getDhcpInfo().setPoolEnd(deviceManagementVlan.getDhcpInfo().getPoolEnd());
                        // The requested lease time is multiplied by 60, so 1440 becomes 86400, the
                        // same value used as the default when adding a profile without a DHCP
                        // server.
                        editProfile.getDhcpInfo().setLeaseTime(deviceManagementVlan.getDhcpInfo().getLeaseTime()*60);
                        editProfile.getDhcpInfo().setDomainName(deviceManagementVlan.getDhcpInfo().getDomainName());
                    }else{
                        editProfile.getDhcpInfo().setDhcpServerEnabled(0);
                    }
                    // DNS switches to proxy and points at the management IP when no DNS1 is given
                    // or proxy is requested. When the request has no DHCP info, the existing DNS
                    // settings are left untouched.
                    if(deviceManagementVlan.getDhcpInfo() != null && (deviceManagementVlan.getDhcpInfo().getDns1() == null
                            || deviceManagementVlan.getDhcpInfo().getDns1().isEmpty() ||
                            (deviceManagementVlan.getDhcpInfo().getDhcpDnsType() != null && deviceManagementVlan.getDhcpInfo().getDhcpDnsType().equalsIgnoreCase("proxy")))){
                        editProfile.getDhcpInfo().setDhcpDnsType("proxy");
                        editProfile.getDhcpInfo().setDns1(deviceManagementVlan.getIp());
                    }
                    // Adds the device's LAN port only once, so repeated updates do not duplicate
                    // it. The list read back from the router must be modifiable.
                    if(!editProfile.getAssignedtagPort().contains(device.getLanId())){
                        editProfile.getAssignedtagPort().add(device.getLanId());
                    }
                    LOG.info("SwitchInterfaceImpl: updateRouterManagementDeviceVLAN updated editProfile {}", ONode.stringify(editProfile));
                    addOrEditVlanProfilesMsg = addOrEditVlanProfiles(device, editProfile, false);

                }else{
                    LOG.info("updateRouterManagementDeviceVLAN deviceManagementVlan not already available in Router: {}",deviceManagementVlan);
                    List<SiteProfileDTO> siteProfilesList = profileService.siteProfilelist(Long.valueOf(device.getSiteId()));
                    // The management VLAN must belong to some site profile of the device's site,
                    // matched on the data, control or audio VLAN or any multi-VLAN entry. The
                    // first match supplies the name and color.
                    SiteProfileDTO profile = siteProfilesList.stream()
                            .filter(prof ->
                                            (deviceManagementVlan.getVlan() == prof.getVlanId() ||
                                                    deviceManagementVlan.getVlan() == prof.getControlVlanId() ||
                                                    deviceManagementVlan.getVlan() == prof.getAudioVlanId() ||
                                                    prof.getVlans().stream().anyMatch(multi -> multi.getVlanId() == deviceManagementVlan.getVlan()))
                            ).findFirst().orElse(null);
                    LOG.info("updateRouterManagementDeviceVLAN profile {}",profile);

                    addProfile.setVlanId(deviceManagementVlan.getVlan());
                    addProfile.setName(profile.getProfileName());
                    addProfile.setInterVlanRouting(1);
                    IpInfo ipInfo = new IpInfo();

                    ipInfo.setIpAddr(deviceManagementVlan.getIp());
                    ipInfo.setIpConfig(3);
                    ipInfo.setIpMask(deviceManagementVlan.getMask());
                    addProfile.setIpInfo(ipInfo);

                    Rip rip = new Rip();
                    rip.setDirection("Both");
                    rip.setVersion("Disabled");
                    addProfile.setRip(rip);

                    DhcpInfo dhcpInfo = new DhcpInfo();
                    dhcpInfo.setDhcpType(3);
                    if(deviceManagementVlan.getDhcpInfo() != null && deviceManagementVlan.getDhcpInfo().getDhcpType() == 3){
                        dhcpInfo.setDhcpServerEnabled(1);
                        dhcpInfo.setSequentialIp(1);
                        dhcpInfo.setDomainName(deviceManagementVlan.getDhcpInfo().getDomainName());
                        dhcpInfo.setPoolStart(deviceManagementVlan.getDhcpInfo().getPoolStart());
                        dhcpInfo.setPoolEnd(deviceManagementVlan.getDhcpInfo().getPoolEnd());
                        dhcpInfo.setLeaseTime(deviceManagementVlan.getDhcpInfo().getLeaseTime()*60);
                    }else{
                        dhcpInfo.setDhcpServerEnabled(0);
                        SubnetUtils subnetUtils = new SubnetUtils(deviceManagementVlan.getIp(), deviceManagementVlan.getMask());
                        subnetUtils.setInclusiveHostCount(false);

                        String dhcpStartIp = subnetUtils.getInfo().getLowAddress();
                        String poolStart = getNextIp(deviceManagementVlan.getIp(), dhcpStartIp);

                        dhcpInfo.setPoolStart(poolStart);
                        String dhcpEndIp = subnetUtils.getInfo().getHighAddress();
                        dhcpInfo.setPoolEnd(dhcpEndIp);
                        dhcpInfo.setDomainName("lan");
                        dhcpInfo.setLeaseTime(86400);
                    }
                    dhcpInfo.setDefaultRouter("");
                    dhcpInfo.setRelayServer("");

                    dhcpInfo.setDhcpDnsType("proxy");
                    dhcpInfo.setDns1(deviceManagementVlan.getIp());
                    addProfile.setDhcpInfo(dhcpInfo);
                    // Arrays.asList gives a fixed-size list, so later code cannot add ports to it.
                    addProfile.setAssignedtagPort(Arrays.asList(device.getLanId()));
                    addProfile.setColor(profile.getColor());
                    addProfile.setProfileType("Data");
                    addProfile.setRouting(1);
                    addProfile.setProfileName(profile.getProfileName());
                    addProfile.setMacAddress(deviceManagementVlan.getMacAddress());
                    addProfile.setAssignedtagPort(Arrays.asList(device.getLanId()));
                    LOG.info("SwitchInterfaceImpl: updateRouterManagementDeviceVLAN updated addProfile {}", addProfile);
                    addOrEditVlanProfilesMsg = addOrEditVlanProfiles(device, addProfile, true);
                }
                // A 500 from the router can still mean the change took effect. If the device row
                // already shows it online, the new IP and status 1 are stored and an empty Msg is
                // returned as success. If the lookup throws, the original failure message is
                // returned.
                if( deviceManagementVlan.getProtocolType() == 3 && addOrEditVlanProfilesMsg.getResp().getRespCode() == 500){
                    //get device status from device table. If online then update device and return empty Msg.
                   String serial = deviceManagementVlan.getSerial();
                    try {
                     Device dbDevice = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
                    if(getDeviceStatus(dbDevice) == 1){
                        db1.table("device").whereEq("serial",serial).set("ip_address",deviceManagementVlan.getIp()).set("status", 1).update();
                        return new Msg();
                    }
                    }catch (SQLException e) {
                        e.printStackTrace();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return addOrEditVlanProfilesMsg;
            }
            else{
                msg.getResp().setRespCode(ErrorCode.FAILED_TO_GET_VLAN_INFO);
                return msg;
            }

        }else if(deviceManagementVlan.getProtocolType() == 1) {
            Msg delRouterVlanMsg = deleteRoutervlan(device, deviceManagementVlan.getVlan());
            return delRouterVlanMsg;
        }
        else {
            //Not Supported
            LOG.error("Pro Router should be configured as protocol type 2, which is static ip.");
            msg.getResp().setRespCode(ErrorCode.ROUTER_SHOULD_BE_STATIC_IP);
            return msg;
        }
    }

    public static String getNextIp(String ip, String defaultPoolStart) {
        String[] octets = ip.split("\\.");
        int lastOctet = Integer.parseInt(octets[3]);
        // Step past the pool start when it is the device's own address
        if (ip.equals(defaultPoolStart)) {
            lastOctet+=1;
        }
        return octets[0] + "." + octets[1] + "." + octets[2] + "." + lastOctet;
    }
    @Override
    public Msg deleteVlanRouting(long siteId, int vlanId, long profileTemplateId,  final List<ManagementDevice> deviceManagementVlanList) {
        Msg m = new Msg();
       LOG.info("Start deleteVlanRouting {},{}", siteId, vlanId);
       try {

            // Finds the profile whose data, control or audio VLAN equals vlanId. For multi-VLAN
            // templates, the lookup by template id below replaces this result.
            SiteProfile profile = db1.table("siteProfile").whereEq("site_id", siteId)
                    .and().beginEq("vlan_id", vlanId).orEq("control_vlan_id", vlanId).orEq("audio_vlan_id", vlanId).end()
                    .selectItem("*", SiteProfile.class);

           if (Constants.MULTI_VLAN_PROFILES.contains(profileTemplateId)) {
               profile = db1.table("siteProfile").whereEq("site_id", siteId).andEq("profile_template_id", profileTemplateId)
                       .selectItem("*", SiteProfile.class);
           }

           LOG.info("deleteVlanRouting profile {}", profile);

           if (profile != null) {

               // For this template, only planner rows with routing enabled on the matching control
               // or audio VLAN are removed. Both deletes run when the two VLAN ids are equal.
               if (profile.getProfileTemplateId() == 161) {
                   if (profile.getControlVlanId() == vlanId) {
                       LOG.debug("deleteVlanRouting profile.getProfileTemplateId() == 161 && profile.getControlVlanId() == vlanId");
                       db1.table("VlanRoutingPlanner").whereEq("site_id", siteId).andEq("site_profile_id", profile.getId()).andEq("control" +
                               "_vlan_enable_routing", 1).delete();
                   }

                   if (profile.getAudioVlanId() == vlanId) {
                       LOG.debug("deleteVlanRouting profile.getProfileTemplateId() == 161 && profile.getAudioVlanId() == vlanId");
                       db1.table("VlanRoutingPlanner").whereEq("site_id", siteId).andEq("site_profile_id", profile.getId()).andEq("audio" +
                               "_vlan_enable_routing", 1).delete();
                   }
               } else if (Constants.MULTI_VLAN_PROFILES.contains(profile.getProfileTemplateId())) {

                   List<VlanRoutingPlanner> multivlans = db1.table("VlanRoutingPlanner").whereEq("site_id", siteId).andEq("site_profile_id", profile.getId())
                           .selectList("*", VlanRoutingPlanner.class);

                   if (multivlans != null && !multivlans.isEmpty()) {
                       for (VlanRoutingPlanner vlanRoutingPlanner : multivlans) {
                           List<VlanRoutingPlanner.Vlan> vlanList = vlanRoutingPlanner.getVlansAsList();
                           if (vlanList != null && !vlanList.isEmpty()) {

                               // Set when at least one VLAN in this planner row still has its VRP
                               // detail on after the change.
                               final AtomicBoolean hasTrueVrp = new AtomicBoolean(false);
                               vlanList.forEach(vl -> {
                                   if(vl.getVlanId() == vlanId) {
                                       vl.setVrpDetail(false);

                                   }
                                   // Routing is turned off only for VLANs of the same device
                                   // serial where the device entry has protocol type 1 on that
                                   // VLAN.
                                   deviceManagementVlanList.forEach(devs -> {
                                       if(devs.getSerial().equals(vlanRoutingPlanner.getSerial())
                                               && devs.getProtocolType() == 1
                                               && vl.getVlanId() == devs.getVlan()){
                                           vl.setVlanRouteEnabled(false);
                                       }
                                   });

                                   if(vl.isVrpDetail()){
                                       hasTrueVrp.set(true);
                                   }
                               });

                               vlanRoutingPlanner.setVlans(ONode.stringify(vlanList));
                               // Rows that still hold a VRP VLAN are rewritten for this serial.
                               // Otherwise the delete is keyed on site and site profile only, so
                               // it removes the rows of every serial under this profile. Errors
                               // here are only logged and do not change the returned code.
                               if(hasTrueVrp.get()){
                                   try {
                                       db1.table("VlanRoutingPlanner").setEntity(vlanRoutingPlanner)
                                               .whereEq("site_id", vlanRoutingPlanner.getSiteId())
                                               .andEq("site_profile_id", vlanRoutingPlanner.getSiteProfileId())
                                                .andEq("serial", vlanRoutingPlanner.getSerial())
                                               .update();
                                   } catch (SQLException e) {
                                       LOG.error("SQLException while updating VlanRoutingPlanner record", e);
                                   }
                               }else{
                                   try {
                                       db1.table("VlanRoutingPlanner").whereEq("site_id", vlanRoutingPlanner.getSiteId())
                                               .andEq("site_profile_id", vlanRoutingPlanner.getSiteProfileId())
                                               .delete();
                                   } catch (SQLException e) {
                                       LOG.error("SQLException while deleting VlanRoutingPlanner record", e);
                                   }
                               }
                           }
                       }
                   }
               }
               else {
                   // For single-VLAN templates, all routing planner rows of the profile are
                   // removed.
                   db1.table("VlanRoutingPlanner").whereEq("site_id", siteId).andEq("site_profile_id", profile.getId()).delete();
               }
           }
       } catch ( SQLException e) {
           LOG.error("deleteVLanRoutingList error:", e);
           e.printStackTrace();
           m.getResp().setRespCode(ErrorCode.DELETE_VLAN_ROUTING_FAILED);
       }
       LOG.info("End deleteVlanRouting {},{}", siteId, vlanId);
       return m;
    }

    @Override
    public Msg updateManagementDeviceVLAN(List<ManagementDevice> managementDeviceList, long siteId, List<Device> deviceList) throws ParamException, SQLException {
        LOG.debug("SwitchInterfaceImpl updateManagementDeviceVLAN {}",ONode.stringify(managementDeviceList));
        Msg msg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<Callable<Msg>>();
        List<ManagementDevice> timeoutIOErrMDList = new ArrayList<>();
        List<ManagementDevice> finalErrMDList = new ArrayList<>();
        // One task per requested device. Routers take the router VLAN path and other devices the
        // switch path. The device is attached to each result so failures can be traced back to it.
        for (ManagementDevice managementDevice : managementDeviceList){
           Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {

                    LOG.info("SwitchInterfaceImpl: MultiThreadImpl updateManagementDeviceVLAN managementDevice {}",managementDevice);
                    Device dbDevice = deviceList.stream()
                            .filter(device -> device.getSerial().equals(managementDevice.getSerial()))
                            .findAny().orElse(null);
                    if(dbDevice != null) {
                        if (dbDevice.getDeviceType().equalsIgnoreCase("Router")){
                            Msg msg = updateRouterManagementDeviceVLAN(managementDevice, dbDevice);
                            msg.put("device",managementDevice);
                            return msg;
                        }else{
                            Msg msg = updateManagementDeviceVLAN(managementDevice);
                            msg.put("device",managementDevice);
                            return msg;
                        }
                    }else{
                        // This result carries no "device" entry.
                        Msg msg = new Msg();
                        msg.getResp().setRespCode(ErrorCode.DEVICE_NOT_EXISTS);
                        return msg;
                    }
                }
            };

            callableArrayList.add(callable);
        }

        Msg msgMultiThread =  multiThread.createFutureTask(callableArrayList);

        // The task result must hold a "result" map whose "successMsg" and "failMsg" entries are
        // ArrayLists of Msg. Otherwise these casts throw.
        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("successMsg");
        successMsgArrayList.forEach(successMsg -> {
            LOG.debug("SwitchInterfaceImpl: MultiThreadImpl updateManagementDeviceVLAN successMsg {}",successMsg);
        });

        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("failMsg");
        failMsgArrayList.forEach(failMsg -> {
           LOG.error("SwitchInterfaceImpl: MultiThreadImpl updateManagementDeviceVLAN failMsg {}",failMsg);
            ManagementDevice managementDevice = (ManagementDevice)failMsg.get("device");
            //If device is static, add it in list
            if((failMsg.getResp().getRespCode() == ErrorCode.IO_EXCEPTION.getCode() || failMsg.getResp().getRespCode() == ErrorCode.TIMEOUT.getCode())
                    && managementDevice.getProtocolType() != 3){
                timeoutIOErrMDList.add(managementDevice);
            }else{
                finalErrMDList.add((ManagementDevice) failMsg.get("device"));
            }
        });

        if(timeoutIOErrMDList.size() > 0) {
            // Discovery is restarted before the check so devices that moved to a new address can
            // be found again.
            discoveryUtil.reInit();
            bonjourServiceDiscovery.reInit();
            //Trigger resync and check for IO exception devices
            try {
                ArrayList<Callable<Msg>> callableErrDevArrayList = new ArrayList<Callable<Msg>>();

                for (ManagementDevice managementDevice : timeoutIOErrMDList) {
                    Callable<Msg> callable = new Callable<Msg>() {
                        @Override
                        public Msg call() throws Exception {
                            LOG.info("Validating failed managementDevice to check connectivity post resync trigger {}",managementDevice);
                            ProxyRequest proxyRequest = new ProxyRequest("GET", managementDevice.getSerial());
                            proxyRequest.setPath("/api/v1/device_info");
                            Msg call = SwitchInterfaceImpl.this.call(proxyRequest);
                            call.put("device",managementDevice);
                            return call;
                        }
                    };
                    callableErrDevArrayList.add(callable);
                }
                // Blocks the calling thread for 10 seconds, 10 times 1000 ms, to give the resync
                // time to finish before the devices are probed again.
                long resyncTime = 10L; //Keep resyncTime as 10 sec
                Thread.sleep(1000 * resyncTime);

                // The outcome of the recheck is only logged. Retried devices never enter
                // erroredDeviceList, whatever the result.
                Msg callMultiThread = multiThread.createFutureTask(callableErrDevArrayList);

                ArrayList<Msg> failCallArrayList = (ArrayList<Msg>) ((HashMap) callMultiThread.get("result")).get("failMsg");
                failCallArrayList.forEach(failMsg -> {
                    LOG.error("SwitchInterfaceImpl: MultiThreadImpl updateManagementDeviceVLAN with rediscovery: failMsg {}", failMsg);
                    if(failMsg.getResp().getRespCode() != 0){
                         LOG.info("Device may not got ip from DHCP Server within timeout period OR discovery is not completed within timeout.");
                    }
                });
            }catch (InterruptedException e){
                LOG.debug("SwitchInterfaceImpl updateManagementDeviceVLAN InterruptedException",e);
                e.printStackTrace();
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
        // The returned Msg always keeps the default response code. Failures are reported only
        // through this list.
        msg.put("erroredDeviceList",finalErrMDList);
        LOG.debug("SwitchInterfaceImpl  updateManagementDeviceVLAN msg {}",ONode.stringify(msg));
        return msg;
    }

     /**
      * Sorts the site's VLAN profiles into two lists. One holds profiles whose VLANs are to be
      * routed; the other holds profiles shown as available to enable. Planner data comes first,
      * then the state reported by switches and the router.
      */
     @Override
     public Msg enableVlanRoutingList(Long siteid) {
        var msg = new Msg();
        LOG.info("Start enableVlanRoutingList {}",siteid);
        List<Device> devicedtolist = new ArrayList<>();
        List<Integer> profilelist = new ArrayList<>();
        List<SiteProfileDTO> addVlanProfileList = new ArrayList<>();
        List<SiteProfileDTO> addVrpShVlanProfileList = new ArrayList<>();
        List<SiteProfileDTO> addVrpmultiVlanProfileList = new ArrayList<>();
        List<SiteProfileDTO> enableVlanProfileList = new ArrayList<>();
        List<SiteProfileDTO> enableVrpShVlanProfileList = new ArrayList<>();
        List<SiteProfileDTO> enableVrpmultiVlanProfileList = new ArrayList<>();
        Boolean isDefaultManageVlan = false;
        Dhcp dhcp = null;
        try {
            List<SiteProfileDTO> profiles = null;
            //Db call for Site profile list
            profiles = profileService.siteProfilelist(siteid);
            LOG.debug("SwitchInterfaceImpl enableVlanRoutingList : profiles details from db {}",ONode.stringify(profiles));
            // One query fetches both switches and routers. Switches are polled for interface
            // routing; the router is asked for its VLAN profiles.
            List<Device> allSwitchRouterList = db1.table("device").whereEq("site_id", siteid).andIn("device_type", Arrays.asList("Switch", "Router")).selectList("*", Device.class);
            LOG.info("SwitchInterfaceImpl enableVlanRoutingList : allSwitchRouterList details from db {}",ONode.stringify(allSwitchRouterList));
            devicedtolist = allSwitchRouterList.stream().filter(device -> device.getDeviceType().equalsIgnoreCase("Switch")).collect(Collectors.toList());
            LOG.debug("SwitchInterfaceImpl enableVlanRoutingList : devicedtolist (Switch devices) details from db {}",ONode.stringify(devicedtolist));
            // Only profiles for which a VRP is available are considered at all.
            for (SiteProfileDTO siteProfileDTO : profiles) {
                if (isVrpAvailable(siteProfileDTO.getId(),siteid,true)){
                    // For multi-VLAN templates, each planner VLAN marked routed sets the route and
                    // detail flags on the profile VLAN with the same ID.
                    if (Constants.MULTI_VLAN_PROFILES.contains(siteProfileDTO.getProfileTemplateId())) {
                        List<VlanRoutingPlanner> profileIdVrpList = getVrpList(siteProfileDTO.getId(),siteid);
                        if (profileIdVrpList != null && !profileIdVrpList.isEmpty()) {
                            for (VlanRoutingPlanner vrp : profileIdVrpList) {
                                for (VlanRoutingPlanner.Vlan vrpvlans : vrp.getVlansAsList()) {
                                    if (vrpvlans.isVlanRouteEnabled()) {
                                        siteProfileDTO.getVlans().stream()
                                                .filter(s -> s.getVlanId() == vrpvlans.getVlanId())
                                                .forEach(s -> {
                                                    LOG.info("coming for loop");
                                                    s.setVlanRouteEnabled(true);
                                                    s.setVrpDetail(vrpvlans.isVrpDetail());
                                                });
                                    }
                                }
                            }
                            LOG.info("SDP: profileIdVrpList: siteProfileDTO: {}", siteProfileDTO);
                            LOG.info("SDP: profileIdVrpList: siteProfileDTO: {}", siteProfileDTO.getVlans());
                            // Sets keep each profile at most once per list, however many of its
                            // VLANs match. A profile with some VLANs that have planner detail and
                            // some that do not lands in both the add and the enable lists.
                            Set<SiteProfileDTO> addVlanProfileSet = new HashSet<>();
                            Set<SiteProfileDTO> enableVlanProfileSet = new HashSet<>();
                            Set<Integer> vrpVlanIds = new HashSet<>();

                            // Adding only one profile and adding multiple vlans
                            siteProfileDTO.getVlans().forEach(vlan -> {
                                if (vlan.isVrpDetail()) {
                                    addVlanProfileSet.add(siteProfileDTO);
                                    // This set holds VLAN IDs, not profiles. They join profilelist
                                    // so device polling skips these VLANs.
                                    vrpVlanIds.add(vlan.getVlanId());
                                } else {
                                    enableVlanProfileSet.add(siteProfileDTO);
                                }
                            });
                            addVrpmultiVlanProfileList.addAll(addVlanProfileSet);
                            profilelist.addAll(vrpVlanIds);
                            enableVrpmultiVlanProfileList.addAll(enableVlanProfileSet);
                        }
                    }else if (siteProfileDTO.getProfileTemplateId() != 161L){
                        // The VRP detail flag is set before the second availability check, so the
                        // profile carries it in either list.
                        siteProfileDTO.setVrpDetail(true);
                        if (isVrpAvailable(siteProfileDTO.getId(),siteid,false)) {
                            LOG.info("SwitchInterfaceImpl enableVlanRoutingList :  when VrpAvailable is not shure profile and vrp enabled");
                            addVlanProfileList.add(siteProfileDTO);
                            LOG.info("SwitchInterfaceImpl enableVlanRoutingList :  when VrpAvailable is not shure profile and vrp enabled : Updated addVlanProfileList: {}", addVlanProfileList);
                        } else {
                            // Handle the case where VRP is not available
                            enableVlanProfileList.add(siteProfileDTO);
                            LOG.info("SwitchInterfaceImpl enableVlanRoutingList :  when VrpAvailable is not shure profile and vrp not enabled : Updated addVlanProfileList: {}", addVlanProfileList);
                        }
                        // The profile's VLAN ID is recorded in both branches, so device-reported
                        // state for it is ignored later.
                        profilelist.add(siteProfileDTO.getVlanId());
                        LOG.info("SDP: profilelist: {}", profilelist);
                    }else {
                        List<VlanRoutingPlanner> profileIdVrpList = getVrpList(siteProfileDTO.getId(),siteid);
                        if (profileIdVrpList != null && !profileIdVrpList.isEmpty()) {
                            for (VlanRoutingPlanner vrp : profileIdVrpList) {
                                // A value of 1 means routing is enabled for the control or audio
                                // VLAN. That VLAN's ID is then excluded from device polling.
                                if (vrp.getControlVlanEnableRouting() == 1) {
                                    siteProfileDTO.setControlVlanRouteEnabled(true);
                                    siteProfileDTO.setControlVlanVrpDetail(true);
                                    profilelist.add(siteProfileDTO.getControlVlanId());
                                }
                                if (vrp.getAudioVlanEnableRouting() == 1) {
                                    siteProfileDTO.setAudioVlanRouteEnabled(true);
                                    siteProfileDTO.setAudioVlanVrpDetail(true);
                                    profilelist.add(siteProfileDTO.getAudioVlanId());
                                }
                            }
                            LOG.info("SDP: profileIdVrpList: siteProfileDTO: {}", siteProfileDTO);

                            // Any routed control or audio VLAN puts the profile in the add list.
                            // The next check puts it in the enable list too unless both are
                            // routed. So one routed VLAN lands in both lists, both routed means
                            // add only, and neither means enable only.
                            if (siteProfileDTO.isControlVlanRouteEnabled() || siteProfileDTO.isAudioVlanRouteEnabled()) {
                                LOG.info("Adding to addVrpShVlanProfileList: {}", siteProfileDTO);
                                addVrpShVlanProfileList.add(siteProfileDTO);

                            }
                            // Not both control and audio routing are enabled
                            if ((!siteProfileDTO.isControlVlanRouteEnabled() && !siteProfileDTO.isAudioVlanRouteEnabled())||
                                    (siteProfileDTO.isControlVlanRouteEnabled() && !siteProfileDTO.isAudioVlanRouteEnabled())||
                                    (siteProfileDTO.isAudioVlanRouteEnabled() && !siteProfileDTO.isControlVlanRouteEnabled())) {
                                LOG.info("Adding to enableVrpShVlanProfileList: {}", siteProfileDTO);
                                enableVrpShVlanProfileList.add(siteProfileDTO);
                            }
                        }
                    }
                    LOG.info("SwitchInterfaceImpl enableVlanRoutingList : profile list details {}",ONode.stringify(profilelist));
                }
            }
            // Concurrent maps are used because every task below reads and writes both maps in
            // parallel.
            Map<Integer, ManagementDevice> routingEnabledMap = new ConcurrentHashMap<>();
            Map<Integer, ManagementDevice> routingDisabledMap = new ConcurrentHashMap<>();
            ExecutorService executorService = Executors.newCachedThreadPool();
            List<Msg> vlanInterfaceRoute = getVlanInterfaceRoute(devicedtolist);
            // The latch count is the number of interface messages, one per task; with 3 messages,
            // await returns after 3 countDowns. Each task counts down in finally, so a task that
            // throws still releases the wait. With no messages the count is 0 and await returns at
            // once.
            final CountDownLatch countDownLatch = new CountDownLatch(vlanInterfaceRoute.size());
            int managementVlanId = deviceService.getManagementVlan(siteid);
            for (Msg vlanInterfaceRouteMsg : vlanInterfaceRoute) {
                executorService.submit(() -> {
                    try {
                        List<ManagementDevice> managementDevices = fetchVlanInterfaceRouteDetails(vlanInterfaceRouteMsg);
                        LOG.info("SwitchInterfaceImpl enableVlanRoutingList : managementDevices {}", ONode.stringify(managementDevices));
                        for (ManagementDevice managementDevice : managementDevices) {
                            int vlanId = managementDevice.getVlan();
                            // VLAN IDs already taken from the site's profiles are skipped, so the
                            // planner-derived state for those VLANs is not overridden by what the
                            // devices report.
                            if (profilelist.contains(vlanId)) {
                                //if vlan id present in profile list then ignore it
                                continue;
                            }
                            int protocolType = managementDevice.getProtocolType();
                            // The per-VLAN routing config is only re-read when a management VLAN
                            // is known (greater than zero) and this VLAN is not it. If that call
                            // returns a non-zero response code, the protocol type reported by the
                            // management device is kept.
                            if (managementVlanId > 0 && managementVlanId != vlanId) {
                                final Msg vlanRoutingMsg = getVlanRouting(managementDevice.getSerial(), vlanId);
                                if (vlanRoutingMsg.getResp().getRespCode() == 0) {
                                    final VlanRouting vlanRouting = ONode.deserialize(ONode.stringify(vlanRoutingMsg.get("vlanRouting")), VlanRouting.class);
                                    protocolType = vlanRouting.getIpConfig();
                                }
                            }
                            // Protocol types 2 and 3 count as routed. A VLAN that any device
                            // reports as routed moves to the enabled map and leaves the disabled
                            // map, so routed wins over not routed whatever order the devices are
                            // seen in.
                            if (protocolType == 2 || protocolType == 3) {
                                routingEnabledMap.put(vlanId, managementDevice);
                                LOG.info("SwitchInterfaceImpl enableVlanRoutingList : routingEnabledMap {}", ONode.stringify(routingEnabledMap));
                                // Remove the VlanId from the disabled map if it exists
                                routingDisabledMap.remove(vlanId);
                            } else if (!routingEnabledMap.containsKey(vlanId)) {
                                routingDisabledMap.put(vlanId, managementDevice);
                                LOG.info("SwitchInterfaceImpl enableVlanRoutingList : routingDisabledMap {}", ONode.stringify(routingDisabledMap));
                            }
                        }
                    } finally {
                        countDownLatch.countDown();
                    }
                });
            }
            // shutdown lets the pool threads end once the submitted tasks finish. The await then
            // blocks until every message has been processed, so both maps are complete before the
            // router step.
            executorService.shutdown();
            countDownLatch.await();
            // Update Router vlan profiles
            // Create Routing enabled and disabled vlans list for Vlan profile via Router API
            // Get Router device
            Optional<Device> optRouter = allSwitchRouterList.stream().filter(device -> device.getDeviceType().equalsIgnoreCase("Router")).findAny();
            List<VlanProfile> routerVlanProfileList = null;
            if (optRouter.isPresent()) {
                Msg vlanProfilesMsg = fetchVlanProfiles(optRouter.get());
                if (vlanProfilesMsg.getResp().getRespCode() == 0) {
                    routerVlanProfileList = ONode.deserialize(ONode.stringify(vlanProfilesMsg.get("vlanConfig")), new ArrayList<VlanProfile>() {
                    }.getClass());
                    LOG.info("DeviceServiceImpl: vlanProfileList from Router: {}", ONode.stringify(routerVlanProfileList));
                    if (routerVlanProfileList != null && !routerVlanProfileList.isEmpty()) {
                        for (VlanProfile vlanProfile : routerVlanProfileList) {
                            int currentVlan = vlanProfile.getVlanId();
                            if(profilelist.contains(currentVlan)) {
                                //if vlan id present in profile list then ignore it
                                continue;
                            }
                            // On the router, a VLAN counts as routed when the router's LAN port is
                            // in its tagged or untagged port list. The placeholder
                            // ManagementDevice values are never read; only the key sets of these
                            // maps are used below.
                            if (!vlanProfile.getAssignedtagPort().contains(optRouter.get().getLanId())
                                    && !vlanProfile.getAssignedUntagPort().contains(optRouter.get().getLanId())) {
                                if(!routingEnabledMap.containsKey(currentVlan)) {
                                    routingDisabledMap.put(currentVlan, new ManagementDevice());
                                    LOG.info("SwitchInterfaceImpl enableVlanRoutingList : Checking Router VLANs: routingDisabledMap {}", ONode.stringify(routingDisabledMap));
                                }
                            } else{
                                if(!routingEnabledMap.containsKey(currentVlan)) {
                                    routingEnabledMap.put(currentVlan, new ManagementDevice());
                                    LOG.info("SwitchInterfaceImpl enableVlanRoutingList : Checking Router VLANs: routingEnabledMap {}", ONode.stringify(routingEnabledMap));
                                    }
                                // A router-routed VLAN is removed from the disabled map even when
                                // a switch already put it there.
                                routingDisabledMap.remove(currentVlan);
                            }
                        }
                    }
                }
            }
            List<SiteProfileDTO> addVlanProfileListDum = new ArrayList<>();
            List<SiteProfileDTO> enableVlanProfileListDum = new ArrayList<>();
            // Routed VLAN IDs are mapped back to site profiles by three separate lookups: plain,
            // 161-style and multi-VLAN.
            if (routingEnabledMap != null && routingEnabledMap.size() > 0) {
                addVlanProfileListDum = getSiteProfileDTO(routingEnabledMap.keySet(), siteid);
                List<SiteProfileDTO> addVlanShureSiteProfiles = getShureSiteProfileDTO(routingEnabledMap.keySet(), siteid, true);
                List<SiteProfileDTO> addVlanMultiSiteProfiles = getMutliProfileDTO(routingEnabledMap.keySet(),siteid,true);
                // When both lists have entries, only profiles present in both are kept, and the
                // routing flags from the lookup are ORed into the planner copy. Otherwise both
                // lists are appended as they are, with no merging.
                if (addVrpShVlanProfileList != null && !addVrpShVlanProfileList.isEmpty() && addVlanShureSiteProfiles != null && !addVlanShureSiteProfiles.isEmpty()) {
                    for (SiteProfileDTO addVrpShVlanProfile : addVrpShVlanProfileList){
                        for (SiteProfileDTO addVlanShureSiteProfile : addVlanShureSiteProfiles){
                            if (addVrpShVlanProfile.getId().equals(addVlanShureSiteProfile.getId())){
                                if (addVlanShureSiteProfile.isControlVlanRouteEnabled()){
                                    addVrpShVlanProfile.setControlVlanRouteEnabled(true);
                                }
                                if (addVlanShureSiteProfile.isAudioVlanRouteEnabled()){
                                    addVrpShVlanProfile.setAudioVlanRouteEnabled(true);
                                }
                                addVlanProfileListDum.add(addVrpShVlanProfile);
                            }
                        }
                    }
                }else {
                    addVlanProfileListDum.addAll(addVlanShureSiteProfiles);
                    addVlanProfileListDum.addAll(addVrpShVlanProfileList);
                }

                //multi vlans
                if (addVrpmultiVlanProfileList != null && !addVrpmultiVlanProfileList.isEmpty() && addVlanMultiSiteProfiles != null && !addVlanMultiSiteProfiles.isEmpty()) {
                    for (SiteProfileDTO addVrpmultiVlanProfile : addVrpmultiVlanProfileList){
                        for (SiteProfileDTO addVlanmultiSiteProfile : addVlanMultiSiteProfiles){
                            if (addVrpmultiVlanProfile.getId().equals(addVlanmultiSiteProfile.getId())){
                                addVlanmultiSiteProfile.getVlans().forEach(multiSiteVlan -> {
                                    addVrpmultiVlanProfile.getVlans().forEach(vrpVlan -> {
                                        // A VLAN is marked routed when the planner marked the same
                                        // VLAN ID routed. Flags are only ever set here, never
                                        // cleared.
                                        if(multiSiteVlan.getVlanId() == vrpVlan.getVlanId()){
                                            if (vrpVlan.isVlanRouteEnabled()){
                                                multiSiteVlan.setVlanRouteEnabled(true);
                                            }
                                        }
                                    });
                                });
                                addVlanProfileListDum.add(addVrpmultiVlanProfile);
                            }
                        }
                    }
                    // Multi-VLAN profiles from the lookup that matched no planner profile are
                    // still added, once per profile ID.
                    for (SiteProfileDTO addVlanmultiSiteProfile : addVlanMultiSiteProfiles){
                        if (!addVlanProfileListDum.stream().anyMatch(siteProfileDTO -> siteProfileDTO.getId().equals(addVlanmultiSiteProfile.getId()))){
                            addVlanProfileListDum.add(addVlanmultiSiteProfile);
                        }
                    }
                }else {
                    addVlanProfileListDum.addAll(addVlanMultiSiteProfiles);
                    addVlanProfileListDum.addAll(addVrpmultiVlanProfileList);
                }
                if (addVlanProfileListDum != null && addVlanProfileListDum.size() > 0) {
                    addVlanProfileList.addAll(addVlanProfileListDum);
                    LOG.info("SwitchInterfaceImpl enableVlanRoutingList : addVlanProfileList {}",ONode.stringify(addVlanProfileList));
                }
            }
            // Non-routed VLAN IDs are mapped back to site profiles the same way, and this enable
            // list is then filtered.
            if (routingDisabledMap != null && routingDisabledMap.size() > 0) {
                enableVlanProfileListDum = getSiteProfileDTO(routingDisabledMap.keySet(), siteid);
                List<SiteProfileDTO> enableVlanShureSiteProfiles = getShureSiteProfileDTO(routingDisabledMap.keySet(), siteid, false);
                List<SiteProfileDTO> enableVlanMultiSiteProfiles = getMutliProfileDTO(routingEnabledMap.keySet(),siteid,false);
                if (enableVrpShVlanProfileList != null && !enableVrpShVlanProfileList.isEmpty() && enableVlanShureSiteProfiles != null && !enableVlanShureSiteProfiles.isEmpty()){
                    for (SiteProfileDTO enableVrpShVlanProfile : enableVrpShVlanProfileList){
                        for (SiteProfileDTO enableVlanShureSiteProfile : enableVlanShureSiteProfiles){
                            if (enableVrpShVlanProfile.getId().equals(enableVlanShureSiteProfile.getId())){
                                if (enableVlanShureSiteProfile.isControlVlanRouteEnabled()){
                                    enableVrpShVlanProfile.setControlVlanRouteEnabled(true);
                                }
                                if (enableVlanShureSiteProfile.isAudioVlanRouteEnabled()){
                                    enableVrpShVlanProfile.setAudioVlanRouteEnabled(true);
                                }
                                // A 161-style profile with both control and audio routed is left
                                // out of the enable list.
                                if (enableVrpShVlanProfile.isControlVlanRouteEnabled()&&enableVrpShVlanProfile.isAudioVlanRouteEnabled()){
                                    //ignore it
                                }else {
                                    enableVlanProfileListDum.add(enableVrpShVlanProfile);
                                }
                            }
                        }
                    }
                }else {
                    enableVlanProfileListDum.addAll(enableVrpShVlanProfileList);
                    enableVlanProfileListDum.addAll(enableVlanShureSiteProfiles);
                }

                //multi vlan
                if (enableVrpmultiVlanProfileList != null && !enableVrpmultiVlanProfileList.isEmpty() && enableVlanMultiSiteProfiles != null && !enableVlanMultiSiteProfiles.isEmpty()) {
                    for (SiteProfileDTO enableVrpmultiVlanProfile : enableVrpmultiVlanProfileList) {
                        for (SiteProfileDTO enableVlanmultiSiteProfile : enableVlanMultiSiteProfiles) {
                            if (enableVrpmultiVlanProfile.getId().equals(enableVlanmultiSiteProfile.getId())) {
                                enableVlanmultiSiteProfile.getVlans().forEach(multiSiteVlan -> {
                                    enableVrpmultiVlanProfile.getVlans().forEach(vrpVlan -> {
                                        if(multiSiteVlan.getVlanId() == vrpVlan.getVlanId()){
                                            if (vrpVlan.isVlanRouteEnabled()){
                                                multiSiteVlan.setVlanRouteEnabled(true);
                                            }
                                        }
                                    });
                                });
                                enableVlanProfileListDum.add(enableVrpmultiVlanProfile);
                            }
                        }
                    }
                    for (SiteProfileDTO enableVlanmultiSiteProfile : enableVlanMultiSiteProfiles) {
                        if (!enableVlanProfileListDum.stream().anyMatch(siteProfileDTO -> siteProfileDTO.getId().equals(enableVlanmultiSiteProfile.getId()))) {
                            // An unmatched multi-VLAN profile is added only if every one of its
                            // VLANs has VRP detail.
                            if(!enableVlanmultiSiteProfile.getVlans().stream().anyMatch(vrp -> !vrp.isVrpDetail())){
                                enableVlanProfileListDum.add(enableVlanmultiSiteProfile);
                            }
                        }
                    }
                }else {
                    enableVlanProfileListDum.addAll(enableVrpmultiVlanProfileList);
                    enableVlanProfileListDum.addAll(enableVlanMultiSiteProfiles);
                }
                // Last pass over the enable list: drop template-161 profiles with both VLANs
                // routed, and multi-VLAN profiles whose VLANs are all routed.
                enableVlanProfileListDum.removeIf(enableVlanProfile -> enableVlanProfile.getProfileTemplateId() == 161L && enableVlanProfile.isControlVlanRouteEnabled() && enableVlanProfile.isAudioVlanRouteEnabled());
                enableVlanProfileListDum.removeIf(enableVlanProfile ->
                        Constants.MULTI_VLAN_PROFILES.contains(enableVlanProfile.getProfileTemplateId()) &&
                                enableVlanProfile.getVlans().stream().allMatch(vlan -> vlan.isVlanRouteEnabled())
                );if (enableVlanProfileListDum != null && enableVlanProfileListDum.size() > 0){
                    enableVlanProfileList.addAll(enableVlanProfileListDum);
                    LOG.info("SwitchInterfaceImpl enableVlanRoutingList : enableVlanProfileList {}", ONode.stringify(enableVlanProfileList));
                }
            }

            //if still we dont get values for vrp related data and added in any of profile list
            if (profiles.size() >= addVlanProfileList.size()+enableVlanProfileList.size()){
                List<Integer> addVlanList = addVlanProfileList.stream().map(SiteProfileDTO::getVlanId).collect(Collectors.toList());
                List<Integer> enableVlanList = enableVlanProfileList.stream().map(SiteProfileDTO::getVlanId).collect(Collectors.toList());

                profiles.forEach(profile ->{
                    if(!addVlanList.contains(profile.getVlanId()) && !enableVlanList.contains(profile.getVlanId())){
                        LOG.info("SDP: adding vlan {} to enableVlanProfileList on special case.", profile.getVlanId());
                        enableVlanProfileList.add(profile);
                    }
                });
            }

            // Callers read the results under the keys vlan_rows and enable_rows.
            msg.put("vlan_rows", addVlanProfileList);
            msg.put("enable_rows", enableVlanProfileList);

        } catch (SQLException e) {
            LOG.error("enableVlanRoutingList error:", e);
            LOG.debug("SwitchInterfaceImpl enableVlanRoutingList : SQLException Error", e);
            e.printStackTrace();
        } catch (InterruptedException e) {
            LOG.error("enableVlanRoutingList error:", e);
            LOG.debug("SwitchInterfaceImpl enableVlanRoutingList : InterruptedException Error", e);
            e.printStackTrace();
            // The interrupt flag is restored so callers up the stack can still see the
            // interruption.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.error("enableVlanRoutingList error:", e);
            LOG.debug("SwitchInterfaceImpl enableVlanRoutingList : Exception", e);
            e.printStackTrace();
        }
        LOG.info("End enableVlanRoutingList {}, msg: {}",siteid,msg);
        return msg;
    }

    private List<SiteProfileDTO> getShureSiteProfileDTO(Set<Integer> vLanIdList, long siteId, boolean routeStatus) {
        List<SiteProfileDTO> shureProfiles = null;
        List<SiteProfileDTO> profiles = new ArrayList<SiteProfileDTO>();

        try {

            // Only rows of this site with template 161 are read, and at least one of the control
            // or audio VLANs must be in the set. The begin/end group keeps the OR inside that
            // condition, so it does not widen the site and template filter.
            shureProfiles = db1.table("siteprofile").whereEq("site_id", siteId)
                    .andEq("profile_template_id", 161).and().beginIn("control_vlan_id", vLanIdList)
                    .orIn("audio_vlan_id", vLanIdList).end().selectList("*", SiteProfileDTO.class);
            if (shureProfiles != null && !shureProfiles.isEmpty()) {
                for (SiteProfileDTO shureProfile : shureProfiles) {
                    // Each VLAN of the profile that is in the set gets routeStatus, and the other
                    // VLAN gets the opposite. With the set {10}, control 10, audio 20 and
                    // routeStatus true, control becomes true and audio becomes false.
                    if (vLanIdList.contains(shureProfile.getControlVlanId())) {
                        shureProfile.setControlVlanRouteEnabled(routeStatus);
                    } else {
                        shureProfile.setControlVlanRouteEnabled(!routeStatus);
                    }
                    if (vLanIdList.contains(shureProfile.getAudioVlanId())) {
                        shureProfile.setAudioVlanRouteEnabled(routeStatus);
                    } else {
                        shureProfile.setAudioVlanRouteEnabled(!routeStatus);
                    }
                    profiles.add(shureProfile);
                }
            }
        } catch (SQLException e) {
            LOG.error("getSiteProfileDTO  error:", e);
            e.printStackTrace();
        }
        LOG.info("getSiteProfileDTO : -> profiles: {}", profiles);
        return profiles;
    }

    private List<SiteProfileDTO> getMutliProfileDTO(Set<Integer> vLanIdList, long siteId, boolean routeStatus) {

        List<SiteProfileDTO> multiProfiles = null;
        List<SiteProfileDTO> profiles = new ArrayList<SiteProfileDTO>();

        try {
            Msg siteProfileListMsg = this.profileService.siteMultiProfilelist(siteId);
            // The response is cast as nested maps without checks. A missing key or a wrong type is
            // caught below, and the method then returns an empty list.
            multiProfiles = (List<SiteProfileDTO>) ((Map) siteProfileListMsg.get("profiles")).get("rows");
            LOG.debug("multiProfiles before edit {}", ONode.stringify(multiProfiles));
            if (multiProfiles != null && !multiProfiles.isEmpty()) {
                for (SiteProfileDTO mutli : multiProfiles) {
                    if (mutli.getVlans() != null) {
                        // A VLAN is marked routed only when it is in the set, whatever routeStatus
                        // is. Profiles with a null VLAN list are left out of the result
                        // altogether.
                        mutli.getVlans().forEach(s -> {

                            if (vLanIdList.contains(s.getVlanId())) {
                                s.setVlanRouteEnabled(true);
                            } else {
                                s.setVlanRouteEnabled(false);
                            }
                        });
                        profiles.add(mutli);
                    }

                }
            }
            LOG.info("multiProfiles after edit {}", ONode.stringify(profiles));
        } catch (Exception e) {
            LOG.error("getSiteProfileDTO  error:", e);
            e.printStackTrace();
        }
        LOG.info("getSiteProfileDTO : -> profiles: {}", profiles);
        return profiles;
    }

    private List<VlanRoutingPlanner> getVrpList(long siteProfileId, Long siteId) throws SQLException {
        List<VlanRoutingPlanner> vlanRoutingPlannerList = db1.table("vlanroutingplanner")
                .whereEq("site_id", siteId).andEq("site_profile_id", siteProfileId)
                .selectList("*", VlanRoutingPlanner.class);

        LOG.info("ProfileServiceImpl vlanRoutingPlannerList vlanRoutingPlannerList: {} ", vlanRoutingPlannerList);
        return vlanRoutingPlannerList;
    }

    public List<ManagementDevice> fetchVlanInterfaceRouteDetails(Msg call) {

        List<ManagementDevice> managementDevList = new ArrayList<ManagementDevice>();

        if (call.getResp().getRespCode() == 0) {
            List di = ONode.deserialize(ONode.stringify(call.get("switchVlanInterface")), List.class);
            LOG.info("Call getManageVlanSwitchInfoList {}", call);
            di.forEach(iterList -> {
                ManagementDevice deviceLoop = new ManagementDevice();
                deviceLoop = ONode.deserialize(ONode.stringify(iterList), ManagementDevice.class);

                LOG.info("DeviceLooop getManageVlanSwitchInfoList {}", deviceLoop.toString());

                // Interfaces with VLAN 0 are dropped. A nonzero response code gives an empty list.
                if (deviceLoop != null && deviceLoop.getVlan() != 0) {
                    managementDevList.add(deviceLoop);
                }

            });

        }
        return managementDevList;

    }

    private List<SiteProfileDTO> getSiteProfileDTO(Set<Integer> vLanIdList, long siteId) {
        List<SiteProfileDTO> profiles = new ArrayList<SiteProfileDTO>();
        try {
            // Results are ordered by vlan_id. A SQL error returns an empty list.
            profiles = db1.table("siteprofile").whereEq("site_id", siteId).andIn("vlan_id", vLanIdList)
                    .orderBy("vlan_id").selectList("*", SiteProfileDTO.class);
        } catch (SQLException e) {
            LOG.error("getSiteProfileDTO  error:", e);
            e.printStackTrace();
        }
        return profiles;
    }

    private Boolean isVrpAvailable(long siteProfileId, long siteId, Boolean isAvailablecheck) {
        LOG.debug("SwitchInterfaceImpl isVrpAvailable {},{},{}", siteProfileId, siteId, isAvailablecheck);

        try {
            Long availableCount = 0L;
            // When the check is on, any planner row for the profile counts. When it is off, only
            // rows with enable_routing = 1 count. A SQL error gives false.
            if (isAvailablecheck) {
                availableCount = db1.table("vlanroutingplanner").whereEq("site_id", siteId)
                        .andEq("site_profile_id", siteProfileId).selectCount();
                LOG.info("SwitchInterfaceImpl isVrpAvailable  availableCount from db in if block {}", availableCount);

            } else {
                availableCount = db1.table("vlanroutingplanner").whereEq("site_id", siteId)
                        .andEq("site_profile_id", siteProfileId).andEq("enable_routing", 1).selectCount();
                LOG.info("SwitchInterfaceImpl isVrpAvailable  availableCount from db in else block{}", availableCount);

            }
            if (availableCount > 0) {
                return true;
            }
        } catch (SQLException e) {
            LOG.error("isVrpAvailable  error:", e);
            LOG.debug("SwitchInterfaceImpl isVrpAvailable SQLException Error", e);
            LOG.error("isVrpAvailable  error:", e);
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public Msg getVLanRoutingAddDeviceList(Long siteid, int vLanId, boolean isVrp) {
        Msg msg = new Msg();
        LOG.info("Start getVLanRoutingAddDeviceList {} ,{}", siteid, vLanId);

        List<Device> devicedtolist = new ArrayList<>();

        List<Device> addDevicedlist = new ArrayList<>();
        Boolean proRoutingCall = false;
        Dhcp dhcp = null;
        long total = 0L;
        Set<String> deviceTypes = Set.of("Router", "Switch");
        try {

            // In VRP mode the candidates are devices whose planner row for this VLAN's profile has
            // enable_routing 0. If no profile is found, or its VLAN id is not positive, rows stays
            // empty.
            if (isVrp) {
                SiteProfile siteProfile = this.profileService.checkVlan(vLanId, siteid);
                LOG.debug("SwitchInterfaceImpl getVLanRoutingAddDeviceList siteProfile details {}",
                        ONode.stringify(siteProfile));

                if (siteProfile != null && siteProfile.getVlanId() > 0) {
                    List<String> serialIds = db1.table("vlanroutingplanner").whereEq("site_id", siteid)
                            .andEq("site_profile_id", siteProfile.getId()).andEq("enable_routing", 0)
                            .selectArray("serial");

                    LOG.info(" VRP getVLanRoutingAddDeviceList  serialIds {} ,{}", serialIds.toString(),
                            serialIds.size());

                    if (serialIds != null && serialIds.size() > 0) {

                        // Devices must be online (status 1), have failed_login 0, and be a Router
                        // or Switch.
                        devicedtolist = db1.table("device").whereEq("site_id", siteid).andEq("status", 1)
                                .andEq("failed_login", 0).andIn("serial", serialIds).andIn("device_type", deviceTypes)
                                .selectList("*", Device.class);

                        LOG.debug(
                                "SwitchInterfaceImpl getVLanRoutingAddDeviceList devicedtolist if block details from db {}",
                                ONode.stringify(devicedtolist));
                        addDevicedlist.addAll(devicedtolist);

                        LOG.debug(
                                "SwitchInterfaceImpl getVLanRoutingAddDeviceList addDevicedlist if block details {}",
                                ONode.stringify(addDevicedlist));
                    }

                }
            } else {

                // Outside VRP mode each device is probed live. A switch is offered when routing is
                // not yet enabled on this VLAN.
                devicedtolist = db1.table("device").whereEq("site_id", siteid).andEq("status", 1)
                        .andEq("failed_login", 0).andIn("device_type", deviceTypes).selectList("*", Device.class);

                LOG.debug(
                        "SwitchInterfaceImpl getVLanRoutingAddDeviceList devicedtolist else block details from db {}",
                        ONode.stringify(devicedtolist));
                if (devicedtolist != null && devicedtolist.size() > 0) {

                    LOG.info("Entering Loop getVLanRoutingAddDeviceList {} ,{}", devicedtolist.size(),
                            devicedtolist.toString());

                    for (Device d : devicedtolist) {
                        if (d.getDeviceType().equalsIgnoreCase("switch")) {

                            if (!isVlanRoutingEnabled(d, siteid, vLanId)) {

                                addDevicedlist.add(d);
                                LOG.debug(
                                        "SwitchInterfaceImpl getVLanRoutingAddDeviceList addDevicedlist else block details {}",
                                        ONode.stringify(addDevicedlist));
                            }
                        } else if (d.getDeviceType().equalsIgnoreCase("router")) {
                            Msg proRouterVlanMsg = apDeviceService.proRouterVlan(d);
                            if (proRouterVlanMsg.getResp().getRespCode() == 0) {

                                // The empty anonymous subclass gives a class whose generic
                                // superclass records VlanProfile as the element type, which a
                                // plain ArrayList.class would not carry.
                                ArrayList<VlanProfile> vlanProfileList = ONode.deserialize(
                                        ONode.stringify(proRouterVlanMsg.get("vlanConfig")),
                                        new ArrayList<VlanProfile>() {
                                        }.getClass());

                                // A router is offered unless one of its VLAN configs has this
                                // VLAN, has its DHCP server enabled, and lists the device's LAN id
                                // among its tagged or untagged ports.
                                Optional<VlanProfile> optionalVlanDetails = vlanProfileList.stream()
                                        .filter(eachVlanConfig -> eachVlanConfig.getVlanId() == vLanId &&
                                                eachVlanConfig.getDhcpInfo()
                                                        .getDhcpServerEnabled() == 1
                                                && (eachVlanConfig.getAssignedtagPort()
                                                        .contains(d.getLanId())
                                                        || eachVlanConfig.getAssignedUntagPort()
                                                                .contains(d.getLanId())))
                                        .findFirst();
                                if (!optionalVlanDetails.isPresent()) {
                                    addDevicedlist.add(d);
                                }

                            }

                        }

                    }
                }

            }
            // rows is only set when no exception occurred. On failure the returned Msg has no rows
            // key.
            msg.put("rows", addDevicedlist);
            LOG.debug("SwitchInterfaceImpl getVLanRoutingAddDeviceList : msg map details {}", msg);

        } catch (SQLException e) {
            LOG.error("getVLanRoutingAddDeviceList  error:", e);
            e.printStackTrace();
        } catch (Exception e) {
            LOG.error("getVLanRoutingAddDeviceList  error:", e);
            e.printStackTrace();
        }

        LOG.info("End getVLanRoutingAddDeviceList {}", siteid);
        return msg;
    }

    /**
     * Protocol type or ipConfig 2 or 3 counts as routing enabled. For the management VLAN the
     * switch's interface list is scanned, and a non-null vlanRouteCallCache is reused instead of
     * calling the device again. A managementVlanId of 0 or below always takes the per-VLAN lookup.
     */
    public boolean isVlanRoutingEnabledProtoTypeZero(Device device, int vlanId, Msg vlanRouteCallCache,
            int managementVlanId) throws FlowException {
        if (managementVlanId > 0 && managementVlanId == vlanId) {
            Msg call = new Msg();
            if (vlanRouteCallCache == null) {
                call = this.getVlanInterfaceRouteProtoTypeZero(device);
            } else {
                call = vlanRouteCallCache;
            }
            if (call.getResp().getRespCode() == 0) {

                List<ManagementDevice> switchVlanInterfaceList = ONode.deserialize(
                        ONode.stringify(call.get("switchVlanInterface")), List.class);
                for (Object eachVlanInterface : switchVlanInterfaceList) {
                    ManagementDevice deviceLoop = new ManagementDevice();
                    deviceLoop = ONode.deserialize(ONode.stringify(eachVlanInterface), ManagementDevice.class);

                    if (deviceLoop != null && deviceLoop.getVlan() != 0 && deviceLoop.getVlan() == vlanId
                            && (deviceLoop.getProtocolType() == 2 || deviceLoop.getProtocolType() == 3)) {
                        return true;
                    }
                }

            }
            return Boolean.FALSE;
        } else {

            Msg vlanRoutingMsg = this.getVlanRouting(device.getSerial(), vlanId);
            if (vlanRoutingMsg.getResp().getRespCode() == 0) {
                VlanRouting vlanRouting = ONode.deserialize(ONode.stringify(vlanRoutingMsg.get("vlanRouting")),
                        VlanRouting.class);
                if (vlanRouting != null && vlanRouting.getVlanId() != 0 && vlanRouting.getVlanId() == vlanId
                        && (vlanRouting.getIpConfig() == 2 || vlanRouting.getIpConfig() == 3)) {
                    return true;
                }
            }
            return Boolean.FALSE;
        }

    }

    /**
     * Same rule as isVlanRoutingEnabledProtoTypeZero, but the management VLAN comes from the site
     * and no cached response is used.
     */
    public Boolean isVlanRoutingEnabled(Device device, Long siteid, int vLanId) throws FlowException {
        int managementVlanId = deviceService.getManagementVlan(siteid);

        if (managementVlanId > 0 && managementVlanId == vLanId) {
            Msg call = this.getSwitchDetails(device);
            if (call.getResp().getRespCode() == 0) {

                List<ManagementDevice> devicedtolist = new ArrayList<ManagementDevice>();
                List di = ONode.deserialize(ONode.stringify(call.get("switchVlanInterface")), List.class);
                LOG.info("Call getVLanRoutingDeviceList {}", call);
                for (Object iterList : di) {
                    ManagementDevice deviceLoop = new ManagementDevice();
                    deviceLoop = ONode.deserialize(ONode.stringify(iterList), ManagementDevice.class);

                    LOG.info("DeviceLooop getVLanRoutingDeviceList {}", deviceLoop.toString());

                    if (deviceLoop != null && deviceLoop.getVlan() != 0 && deviceLoop.getVlan() == vLanId
                            && (deviceLoop.getProtocolType() == 2 || deviceLoop.getProtocolType() == 3)) {
                        return true;
                    }

                }

            }

            return Boolean.FALSE;

        } else {
            Msg vlanRoutingMsg = this.getVlanRouting(device.getSerial(), vLanId);
            if (vlanRoutingMsg.getResp().getRespCode() == 0) {
                VlanRouting vlanRouting = ONode.deserialize(ONode.stringify(vlanRoutingMsg.get("vlanRouting")),
                        VlanRouting.class);
                if (vlanRouting != null && vlanRouting.getVlanId() != 0 && vlanRouting.getVlanId() == vLanId
                        && (vlanRouting.getIpConfig() == 2 || vlanRouting.getIpConfig() == 3)) {
                    return true;
                }
            }

            return Boolean.FALSE;
        }

    }

    public VlanRoutingProfile getVlanSwitchDetails(Device device, int vLanId) {
        VlanRoutingProfile vlanIno = null;

        try {
            LOG.info("Start getVlanSwitchDetails for {}", device.getIpAddress());

            Msg call = this.fetchVlan(device.getSerial(), vLanId);
            LOG.info("End getVlanSwitchDetails Call {} ", call);

            // Returns null when the call or the deserialization throws.
            vlanIno = ONode.deserialize(ONode.stringify(call.get("switchConfigVlan")), VlanRoutingProfile.class);
        } catch (Exception e) {
            LOG.error("getVlanSwitchDetails  error:", e);
            e.printStackTrace();
        }
        return vlanIno;
    }

    @Override
    public Msg enableRouting(String serial, int vlanId, long siteId, boolean isenabled) {
        Msg msg = new Msg();
        return msg;
    }

    public Msg enableVlanIpRouting(ManagementDevice deviceManagementVlan) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("POST", deviceManagementVlan.getSerial());
        request.getHeaders().put("r_timeout", "120000");
        request.setPath("/api/v1/vlan_ip");

        Map m = new HashMap();
        Map m1 = new HashMap();
        m.put("vlanRouting", m1);
        m1.put("vlanId", deviceManagementVlan.getVlan());
        m1.put("ipConfig", deviceManagementVlan.getProtocolType());
        String ip = deviceManagementVlan.getIp();
        if (null == ip || (null != ip && ip.isEmpty())) {
            ip = "0.0.0.0";
        }
        m1.put("ipAddr", ip);
        String mask = deviceManagementVlan.getMask();
        if (null == mask || (null != mask && mask.isEmpty())) {
            mask = "0.0.0.0";
        }
        m1.put("ipMask", mask);

        String body = ONode.stringify(m);

        LOG.info("enableVlanIpRouting request " + body);

        request.setBody(body);

        msg = this.call(request);

        LOG.info("End enableVlanIpRouting Call {} ", msg);

        return msg;
    }

    @Override
    public Msg setReservation(String serial, List<CommonDhcpServerReservation> reservation)
            throws SQLException, FlowException {

        Msg msg = null;
        ProxyRequest request = new ProxyRequest("POST", serial);
        request.getHeaders().put("r_timeout", "120000");

        // The device type chooses the API: routers use the v2 staticLease path with add and edit
        // batches, and everything else uses the v1 reservation path in a single call.
        Device device = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
        Map addMap = new HashMap<>();
        Map editMap = new HashMap<>();
        Map switchRequestMap = new HashMap<>();
        List<Map> mapList = new ArrayList();
        if (device.getDeviceType().equalsIgnoreCase("Router")) {
            int vlanId = 0;
            if (reservation == null || reservation.isEmpty()) {
                throw new FlowException(ErrorCode.FAILED_TO_CONFIG_DHCP_RESERVATIONS);
            } else {
                // All reservations are treated as belonging to the first entry's VLAN. A null or
                // empty list throws before any device call is made.
                vlanId = reservation.get(0).getVlan();
            }
            // Existing leases are listed for ComponentManager.currentSiteId, not for a site taken
            // from the device.
            Msg staticLease = reservationService.list(ComponentManager.currentSiteId, vlanId);
            List<CommonDhcpServerReservation> staticLeaseReservations = (List<CommonDhcpServerReservation>) ((Map) staticLease
                    .get("dhcpserver")).get("reservations");
            List<CommonDhcpServerReservation> editReservationsList = new ArrayList<CommonDhcpServerReservation>();
            List<CommonDhcpServerReservation> addReservationsList = new ArrayList<CommonDhcpServerReservation>();

            // Reservations whose MAC already has a static lease are edited, the rest are added
            for (CommonDhcpServerReservation eachReservation : reservation) {

                // The literal "---" is replaced by "host" before the reservation is sent.
                if (eachReservation.getHost().equals("---")) {
                    eachReservation.setHost("host");
                }

                CommonDhcpServerReservation matchStaticLease = null;
                if (staticLeaseReservations != null && !staticLeaseReservations.isEmpty()) {
                    // MACs are compared with String.equals, so the match is exact and
                    // case-sensitive. A matched entry takes the existing lease id, so it is edited
                    // rather than duplicated.
                    matchStaticLease = staticLeaseReservations.stream()
                            .filter(slease -> slease.getMac().equals(eachReservation.getMac())).findAny().orElse(null);
                }
                if (matchStaticLease != null) {
                    LOG.info("eachreservation at edit : {}", eachReservation);
                    eachReservation.setId(matchStaticLease.getId());
                    editReservationsList.add(eachReservation);
                } else {
                    LOG.info("eachreservation at add : {}", eachReservation);
                    addReservationsList.add(eachReservation);
                }
            }
            Map routerReservation = new HashMap<>();
            request.setPath("/api/v2/staticLease");
            routerReservation.put("vlanid", vlanId);

            if (!addReservationsList.isEmpty()) {
                LOG.debug("setReservation -> vlanId: {}, addReservationsList: {}", vlanId, addReservationsList);
                addMap.put("vlanid", vlanId);
                addMap.put("list", addReservationsList);

                // Adds are queued before edits, so the device receives them in that order.
                mapList.add(Map.of("addStaticLease", addMap));
            }

            if (!editReservationsList.isEmpty()) {
                LOG.debug("setReservation -> vlanId: {}, editReservationsList: {}", vlanId, editReservationsList);
                editMap.put("vlanid", vlanId);
                editMap.put("list", editReservationsList);

                mapList.add(Map.of("editStaticLease", editMap));
            }

        } else {
            request.setPath("/api/v1/dhcp_server/reservation");
            List<Map> list = new ArrayList<>();
            // Unlike the router path, a null or empty list still produces one request, carrying an
            // empty dhcpServerReservation list.
            if (reservation != null && !reservation.isEmpty()) {

                reservation.forEach(eachReservation -> {
                    Map eachSwitchReservation = new HashMap<>();
                    eachSwitchReservation.put("mac", eachReservation.getMac());
                    eachSwitchReservation.put("ip", eachReservation.getIp());
                    eachSwitchReservation.put("host", eachReservation.getHost());
                    eachSwitchReservation.put("vlanId", eachReservation.getVlan());
                    list.add(eachSwitchReservation);
                });

            }
            switchRequestMap.put("dhcpServerReservation", list);

            mapList.add(switchRequestMap);
        }
        msg = configDHCPAddressReservation(request, mapList);
        return msg;
    }

    /**
     * Sends one device call per map, in list order, reusing the same request object. On success it
     * returns an empty Msg.
     */
    private Msg configDHCPAddressReservation(ProxyRequest request, List<Map> mapList) throws FlowException {
        Msg msg = new Msg();

        for (Map deviceRequestMap : mapList) {
            LOG.info("configDHCPAddressReservation: deviceRequestMap {}", deviceRequestMap);
            Msg resp = this.configDHCPAddressReservationDeviceCall(request, deviceRequestMap);
            // Device codes map to specific errors: -42 is out of range, 2402 is invalid and 2406
            // already exists. Any other nonzero code is a generic failure. The first failure stops
            // the loop, so an add sent before a failing edit stays applied on the device.
            if (resp.getResp().getRespCode() == -42) {
                throw new FlowException(ErrorCode.DHCP_RESERVATIONS_IP_OUT_RANGE);
            }
            if (resp.getResp().getRespCode() == 2402) {
                throw new FlowException(ErrorCode.DHCP_RESERVATIONS_IP_INVALID);
            }
            if (resp.getResp().getRespCode() == 2406) {
                throw new FlowException(ErrorCode.DHCP_RESERVATIONS_IP_EXIST);
            }
            if (resp.getResp().getRespCode() != 0) {
                throw new FlowException(ErrorCode.FAILED_TO_CONFIG_DHCP_RESERVATIONS);
            }
        }

        return msg;
    }

    private Msg configDHCPAddressReservationDeviceCall(ProxyRequest request, Map deviceRequestMap) {
        // The whole map is sent as the JSON body of the proxied request.
        String body = ONode.stringify(deviceRequestMap);
        request.setBody((body));
        Msg msg = call(request);
        LOG.info("configDHCPAddressReservationDeviceCall: setReservation Call {} ", msg);
        return msg;
    }

    @Override
    public Msg setVlanRouting(String serial, List<VlanRoutingConfigReqDTO> routingConfigs) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("POST", serial);
        request.setPath("/api/v1/acl/vlanRouting");
        Map m1 = new HashMap<>();
        // The device expects the list wrapped under the key vlanRoutingConfig.
        m1.put("vlanRoutingConfig", routingConfigs);
        String body = ONode.stringify(m1);
        LOG.info("setVlanRouting request " + body);
        request.setBody(body);
        msg = call(request);
        LOG.info("  setVlanRouting Call {} ", msg);
        return msg;
    }

    @Override
    public Msg deleteReservations(String serial, List<CommonDhcpServerReservation> reservation)
            throws SQLException {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("POST", serial);
        // The proxy gets a 120000 ms (120 s) timeout for this request.
        request.getHeaders().put("r_timeout", "120000");
        Device device = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
        Map m1 = new HashMap<>();
        if (device.getDeviceType().equalsIgnoreCase("Router")) {
            request.setPath("/api/v2/staticLease");
            Map deleteStaticLease = new HashMap();
            if (reservation != null && !reservation.isEmpty()) {
                List<Integer> idList = reservation.stream()
                        .map(CommonDhcpServerReservation::getId)
                        .collect(Collectors.toList());
                // All reservations are taken to share one VLAN, since only the first entry's VLAN
                // is sent alongside every id.
                deleteStaticLease.put("vlanid", reservation.get(0).getVlan());
                deleteStaticLease.put("list", idList);
            }
            // A null or empty list still sends deleteStaticLease, but as an empty object.
            m1.put("deleteStaticLease", deleteStaticLease);
        } else {
            request.setPath("/api/v1/dhcp_server/reservation_del");
            List<DhcpServerReservation> delReservations = new ArrayList<>();
            reservation.forEach(
                    switchReservation -> {
                        // Switch deletions identify each reservation by IP, MAC and VLAN rather
                        // than by id.
                        DhcpServerReservation dsr = new DhcpServerReservation();
                        dsr.setIp(switchReservation.getIp());
                        dsr.setMac(switchReservation.getMac());
                        dsr.setVlanId(switchReservation.getVlan());
                        delReservations.add(dsr);
                    }
            );
            m1.put("dhcpServerReservation", delReservations);
        }
        String body = ONode.stringify(m1);
        LOG.info("deleteReservations request " + body);
        request.setBody(body);
        msg = call(request);
        LOG.info("  deleteReservations Call {} ", msg);
        return msg;
    }

    @Override
    public Msg getReservations(Device device, int vlanId) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", device.getSerial());
        if (device.getDeviceType().equalsIgnoreCase("Router")) {
            // The router API takes "vlanid" and the switch API takes "vlanId".
            request.setPath("/api/v2/staticLease?vlanid=" + vlanId);
        } else {
            request.setPath("/api/v1/dhcp_server/reservation?vlanId=" + vlanId);
        }
        msg = call(request);
        LOG.info("  getReservations Call {} ", msg);
        return msg;
    }

    @Override
    public Msg getBindings(String serial, String type) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        // The path is chosen from the type passed in, not from the device table.
        if (type.equalsIgnoreCase("Router")) {
            request.setPath("/api/v2/dhcpLease");
        } else {
            request.setPath("/api/v1/dhcp_server/bindings");
        }
        msg = call(request);
        LOG.info("  getBindings Call {} ", msg);
        return msg;
    }

    @Override
    public Msg getVlanDhcpPools(Long siteId) throws FlowException {
        LOG.debug("SwitchInterfaceImpl getVlanDhcpPools {}", siteId);
        long total = 0;
        String serial;
        try {
            // This uses the first switch at the site that is online (status 1) and has no failed
            // login.
            var serialNumber = db1.table("device")
                    .whereEq("status", 1).andEq("site_id", siteId)
                    .andEq("failed_login", 0)
                    .andEq("device_type", "Switch")
                    .limit(1)
                    .selectValue("serial");
            serial = String.valueOf(serialNumber);
        } catch (SQLException sqlException) {
            throw new FlowException(ErrorCode.DEVICE_SN_IS_REQUIRED);
        }
        Msg msg = new Msg();
        Msg switchConfigVlanmsg = null;
        List<Msg> allVlansIpslist = new ArrayList();
        switchConfigVlanmsg = fetchVlan(serial);

        LOG.debug("SwitchInterfaceImpl getVlanDhcpPools switchConfigVlanmsg {}", ONode.stringify(switchConfigVlanmsg));
        try {
            // The stringify and deserialize round trip turns the proxy payload into plain maps
            // whatever its original shape.
            List<Map> switchConfigVlan = (List) ONode.deserialize(ONode.stringify(switchConfigVlanmsg.get("switchConfigVlan")),
                    List.class);
            LOG.debug("SwitchInterfaceImpl getVlanDhcpPools switchConfigVlan {}", ONode.stringify(switchConfigVlan));

            switchConfigVlan.forEach(vlan -> {
                VlanRoutingProfile vlanIno = null;
                Msg allVlansIps = new Msg();
                vlanIno = ONode.deserialize(ONode.stringify(vlan), VlanRoutingProfile.class);

                if (vlanIno != null && vlanIno.getIpAddr() != null && !vlanIno.getIpAddr().equalsIgnoreCase("N/A")
                        && !vlanIno.getIpAddr().equalsIgnoreCase("0.0.0.0")) {
                    allVlansIps.put("vlanId", vlanIno.getVlanId());
                    allVlansIps.put("ipAddr", vlanIno.getIpAddr());
                    allVlansIps.put("ipMask", vlanIno.getIpMask());
                    // This drops any resp entry so each list item holds only vlanId, ipAddr and
                    // ipMask.
                    allVlansIps.remove("resp");
                    allVlansIpslist.add(allVlansIps);
                }
            });

            LOG.info("allVlansIpslist {}", allVlansIpslist);
            msg.put("allVlansIpslist", allVlansIpslist);
        } catch (Exception e) {
            LOG.error("getVlanDhcpPools  detail error", e);
        }

        return msg;
    }

    public Msg checkDeviceInfo(Device device, String ip) {
        LOG.info("SwitchInterfaceImpl: checkDeviceInfo for ip {}", ip);
        String message = "";
        try {
            URL url = new URL("https://" + ip + ":4443/api/v1/device_info");
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("GET");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("session", device.getToken());
            conn.setConnectTimeout(1000);
            // Connect must succeed within 1 s, while the read may wait 595000 ms, just under 10
            // minutes.
            conn.setReadTimeout(595000);
            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[1024 * 20];
            StringBuilder sb = new StringBuilder();
            int length = 0;
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            LOG.info("SwitchInterfaceImpl: checkDeviceInfo ip {} ->  res:{}", ip, message);
            inputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            LOG.error("SwitchInterfaceImpl: checkDeviceInfo-> Exception: ", e);
        }
        Msg msg = new Msg();
        // An empty message, which is what any exception above leaves behind, maps to IO_EXCEPTION.
        // Otherwise the reply's "resp" field is parsed as a Resp.
        if (StringUtil.isEmpty(message)) {
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
        } else {
            ONode load = ONode.load(message);
            msg.setResp(ONode.deserialize(load.get("resp").getString(), Resp.class));
        }
        return msg;
    }


    @Override
    public void uploadImage(String serial, String token, File f) {
        // Not implemented here.
    }

    @Override
    public Msg downloadStartupConfigFromSwitch(String serial) {

        Msg msg = new Msg();

        ProxyRequest request = new ProxyRequest("POST", serial);
        request.setPath("/api/v1/device_config");
        request.setBody("{}");

        msg = call(request);

        // The POST asks the device to prepare its config. The GET fetch follows only when that
        // returns respCode 0; otherwise the POST result is returned.
        if (msg.getResp().getRespCode() == 0) {

            ProxyRequest downloadRequest = new ProxyRequest("GET", serial);
            downloadRequest.setPath("/api/v1/device_config");
            msg = call(downloadRequest);
            return msg;
        }
        return msg;
    }

    @Override
    public Msg restoreConfigUpload(String serial, String filePath) {
        Msg msg = new Msg();
        String message = "";
        try {
            Device d = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
            // A missing device row or one with an empty serial returns DEVICE_NOT_EXISTS before
            // any connection is opened.
            if (d == null || StringUtil.isEmpty(d.getSerial())) {
                msg.setRespCode(ErrorCode.DEVICE_NOT_EXISTS);
                return msg;
            }
            URL url = new URL("https://" + d.getIpAddress() + ":4443/api/v1/restore_config_upload");
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            // A fresh random boundary per upload keeps the delimiter from matching the file
            // content by chance.
            String boundary = UUID.randomUUID().toString();
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("session", d.getToken());
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=---------------------------" + boundary);
            conn.setConnectTimeout(1000);
            // Connect must succeed within 1 s, and the reply must arrive within 30 s.
            conn.setReadTimeout(30000);
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            // The whole file is read into memory as UTF-8 text and written as the single file
            // part.
            String fileData = Files.readString(Path.of(filePath));
            String fileName = Paths.get(filePath).getFileName().toString();
            String body = "-----------------------------" + boundary + "\r\n";
            body += "Content-Disposition: form-data; name=\"file\"; filename=\"" + fileName + "\"\r\n";
            body += "Content-Type: application/octet-stream\r\n\r\n";
            body += fileData;
            body += "\r\n";
            body += "-----------------------------" + boundary + "--\r\n";
            writer.write(body);
            writer.flush();
            conn.connect();
            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[1024 * 20];
            StringBuffer sb = new StringBuffer();
            int length = 0;
            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            message = StreamUtil.filterCode(sb.toString());
            LOG.info("POST request response-> restore_config_upload: sn:{},ip:{} ,  res:{}", d.getSerial(), d.getIpAddress(), message);
            LOG.debug("restoreConfigUpload body-> \n{}", body);
            inputStream.close();
            conn.disconnect();
        } catch (Exception e) {
            LOG.error("restoreConfigUpload post error:", e);
            // An exception leaves message empty, so the check below replaces this code with
            // IO_EXCEPTION.
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        if (StringUtil.isEmpty(message)) {
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
        } else {
            ONode load = ONode.load(message);
            msg.setResp(ONode.deserialize(load.get("resp").getString(), Resp.class));
        }
        return msg;
    }

    @Override
    public Msg restoreConfig(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("POST", serial);
        request.setPath("/api/v1/restore_config");
        // The delay comes from Constants.RESTORE_DELAY. A delay of 5 gives
        // {"restoreConfig":{"delayTime":5}}.
        String body = "{\"restoreConfig\":{\"delayTime\":" + Constants.RESTORE_DELAY + "}}";
        request.setBody(body);
        msg = call(request);
        LOG.info("restoreConfig AVUI response for serial {}, msg: {}",serial,msg);
        return msg;
    }

    @Override
    public Msg restoreConfigStatus(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/restore_config_status");
        msg = call(request);
        return msg;
    }

    /**
     * Fetches the VLAN list of the device through the proxy call
     *
     * @param serialNumber the device serial number
     */
    @Override
    public Msg getvlanlist(String serialNumber) {
        LOG.debug("SwitchInterfaceImpl: getvlanlist for device serialNumber {}", serialNumber);
        ProxyRequest proxyRequest = new ProxyRequest("GET", serialNumber);
        try {
            Device d = db1.table("device").whereEq("serial", serialNumber).selectItem("*", Device.class);
            // This comparison is case-sensitive, so only the exact type "Router" selects
            // /api/v2/vlan.
            if (d.getDeviceType().equals("Router")) {
                proxyRequest.setPath("/api/v2/vlan");
            } else {
                proxyRequest.setPath("/api/v1/vlan_list");
            }
        } catch (SQLException e) {
            LOG.error("Sql exception while getting the vlan list");
        }
        Msg getvlanlistmsg = call(proxyRequest);
        LOG.debug("SwitchInterfaceImpl: getvlanlist getVlanRoutingMsg {} ", getvlanlistmsg);
        return getvlanlistmsg;
    }

    /**
     * Fetches the statistics of one port of the device through the proxy call
     *
     * @param serial the device serial number
     */
    @Override
    public Msg portStatisticsPerPort(String serial, long portId) {
        Msg returnMsg = new Msg();
        LOG.debug("portStatisticsPerPort(): invoked api call for portStats serial: {} portId: {}", serial, portId);

        Device d1 = null;
        ProxyRequest proxyRequest = new ProxyRequest("GET", serial);

        try {
            d1 = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
        }catch (Exception e){

        }

        d1.getDeviceType();

        if(d1.getDeviceType().equalsIgnoreCase("Router")) {
            // pageSize 999 keeps the port-filtered result on one page.
            proxyRequest.setPath("/api/v2/portStats?indexPage=1&pageSize=999&portid=" + portId);
        }
        else
        {
            proxyRequest.setPath("/api/v1/port_statistics?indexPage=1&pageSize=999&portid=" + portId);
        }

        returnMsg = call(proxyRequest);
        return returnMsg;
    }

    @Override
    public Msg getPortStats(Device device, String portId) {
        Msg returnMsg = new Msg();
        HashMap<String, Object> portStatistics = new HashMap<>();
        // Two threads let the stats and LAG calls run at the same time.
        ExecutorService executorService = Executors.newFixedThreadPool(2);

        try {
            Future<Msg> portStatsCall = executorService.submit(() -> {
                ProxyRequest proxyRequest = new ProxyRequest("GET", device.getSerial());
                if(device.getDeviceType().equalsIgnoreCase("Router")) {
                    proxyRequest.setPath("/api/v2/portStats?indexPage=1&pageSize=999&portid=" + portId);
                } else {
                    proxyRequest.setPath("/api/v1/port_statistics?indexPage=1&pageSize=999&portid=" + portId);
                }
                LOG.info("getPortStatsByDevice(): invoked api call for portStats[{}] : {}", device.getSerial(), portId);
                return call(proxyRequest);
            });

            Future<Msg> swcfgLagCall = null;
            // The LAG lookup runs only for models whose name starts with "m4500", ignoring case.
            // It is submitted next to the stats call so both requests overlap on the two-thread
            // pool.
            if(device.getSwitchModel().toLowerCase().startsWith("m4500")) {
                swcfgLagCall = executorService.submit(() -> {
                    ProxyRequest proxyRequest = new ProxyRequest("GET", device.getSerial());
                    proxyRequest.setPath("/api/v1/sw_lag_cfg?lag_group=ALL");
                    LOG.info("getPortStatsByDevice(): invoked api call for swcfg_lag[{}]", device.getSerial());
                    return call(proxyRequest);
                });
            }

            // get blocks until the stats call finishes. The LAG result is awaited after it, so the
            // total wait is about the slower of the two calls.
            Msg portStatsResponse = portStatsCall.get();
            Msg swcfgLagResponse = null;

            if(swcfgLagCall != null) {
                swcfgLagResponse = swcfgLagCall.get();
            }

            if (portStatsResponse.getResp().getRespCode() == 0) {
                if (portStatsResponse.get("portStatistics") != null) {
                    ArrayList<HashMap> portStatsRows = (ArrayList<HashMap>) ((HashMap) (portStatsResponse.get("portStatistics"))).get("rows");
                    // The switch layout applies only when exactly one row comes back and the
                    // device type is Switch or SmartSwitch. Every other case, including an empty
                    // rows list, is read as the wiredPortStats layout.
                    if((portStatsRows.size() == 1) && ((device.getDeviceType().equalsIgnoreCase("Switch") || device.getDeviceType().equalsIgnoreCase("SmartSwitch")))) {
                        portStatistics.put("portId", portStatsRows.get(0).get("port"));
                        portStatistics.put("portName", portStatsRows.get(0).get("portName"));
                        if(swcfgLagResponse != null) {
                            if (swcfgLagResponse.getResp().getRespCode() == 0) {
                                ArrayList<HashMap<String, Object>> switchConfigLagGroup = (ArrayList) ONode.deserialize(ONode.stringify(swcfgLagResponse.get("switchConfigLagGroup")), ArrayList.class);

                                // A LAG member is found by comparing portNum with the row's port
                                // as strings, and the first match wins. For example, groupId 3
                                // turns portName into "lag 3".
                                Optional<HashMap<String, Object>> eachSwcfgLag = switchConfigLagGroup.stream().filter(eachSwitchConfigLagGroup -> eachSwitchConfigLagGroup.get("portNum").toString().equals(portStatsRows.get(0).get("port").toString())).findFirst();
                                if (eachSwcfgLag.isPresent()) {
                                    String lagPortName = "lag " + eachSwcfgLag.get().get("groupId").toString();
                                    LOG.info("replacing channel_name: {} to lag_id: {}", portStatistics.get("portName").toString(), lagPortName);
                                    portStatistics.put("portName", lagPortName);
                                }
                            } else {
                                LOG.error("getPortStatsByDevice(): swcfg_lag response failed");
                                // A failed LAG lookup puts its resp on the result, but the port
                                // fields below are still filled from the stats row.
                                returnMsg.setResp(swcfgLagResponse.getResp());
                            }
                        }
                        // A missing outBitRate becomes 0.0 and a missing txBwUtil% becomes 0. A
                        // present value such as "12.5" is parsed to 12.5.
                        portStatistics.put("txBitrate", Double.valueOf(portStatsRows.get(0).get("outBitRate")!=null?(portStatsRows.get(0).get("outBitRate").toString()):"0.0"));
                        portStatistics.put("txBitratePercent", portStatsRows.get(0).get("txBwUtil%")!=null? (portStatsRows.get(0).get("txBwUtil%")):0);
                        portStatistics.put("rxBitrate", Double.valueOf(portStatsRows.get(0).get("inBitRate").toString()));
                        portStatistics.put("rxBitratePercent", portStatsRows.get(0).get("rxBwUtil%"));
                        portStatistics.put("txErrors", portStatsRows.get(0).get("txError"));
                        portStatistics.put("rxErrors", portStatsRows.get(0).get("rxError"));
                        portStatistics.put("txPacketDrop", portStatsRows.get(0).get("outDropPkts"));
                        portStatistics.put("rxPacketDrop", portStatsRows.get(0).get("inDropPkts"));
                        portStatistics.put("serial", device.getSerial());
                        portStatistics.put("switchName", device.getSystemName());
                        portStatistics.put("switchModel", device.getSwitchModel());
                    }
                    else
                    {
                        ONode oNodeAPMode = ONode.load(portStatsResponse).get("portStats").get("trafficStats").get("wiredPortStats");

                        oNodeAPMode.asArray().forEach(y -> {

                            // In this layout only the "lan1" entry is copied. Bitrates are fixed
                            // to the string "0.0" because this response carries none.
                            if(y.get("Port").equals("lan1"))
                            {
                                portStatistics.put("txBitrate", "0.0");
                                portStatistics.put("rxBitrate", "0.0");
                                portStatistics.put("txErrors", y.get("TxError"));
                                portStatistics.put("rxErrors", y.get("RxError"));
                                portStatistics.put("txPacketDrop", y.get("TxDrop"));
                                portStatistics.put("rxPacketDrop", y.get("RxDrop"));
                                portStatistics.put("serial", device.getSerial());
                                portStatistics.put("switchName", device.getSystemName());
                                portStatistics.put("switchModel", device.getSwitchModel());

                            }
                        });
                    }
                }
                else
                {
                    ONode oNodeAPMode = ONode.load(portStatsResponse).get("portStats").get("trafficStats").get("wiredPortStats");
                    // The neighbor row is matched on port_str built from portId, so portId "2"
                    // looks up "lan2", and only rows with status 1 count.
                    Neighbor neighbor = db1.table("neighbor").whereEq("serial", device.getSerial())
                            .andEq("status", 1)
                            .andEq("port_str", "lan"+portId)
                            .selectItem("*", Neighbor.class);
                    var port = neighbor.getPortStr();
                    oNodeAPMode.asArray().forEach(y -> {

                        // charAt gives a char, and widening it to int yields its character code.
                        // The last character of "lan2" is '2', which gives 50, not 2.
                        int portIdVal = port.charAt(port.length()-1);
                        if(y.get("Port").equals(port))
                        {
                            portStatistics.put("txBitrate", "0.0");
                            portStatistics.put("rxBitrate", "0.0");
                            portStatistics.put("txErrors", y.get("TxError"));
                            portStatistics.put("rxErrors", y.get("RxError"));
                            portStatistics.put("txPacketDrop", y.get("TxDrop"));
                            portStatistics.put("rxPacketDrop", y.get("RxDrop"));
                            portStatistics.put("serial", device.getSerial());
                            portStatistics.put("portName", port);
                            portStatistics.put("portId", portIdVal);
                            portStatistics.put("switchName", device.getSystemName());
                            portStatistics.put("switchModel", device.getSwitchModel());
                        }
                    });
                }
            } else {
                LOG.error("getPortStatsByDevice(): eachPortStat response failed");
                returnMsg.setResp(portStatsResponse.getResp());
            }
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            LOG.error("getPortStatsByDevice(): Exception occurred", e);
            returnMsg.setRespCode(ErrorCode.IO_EXCEPTION);
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.error("getPortStatsByDevice(): Default Exception handled", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        } finally {
            // Each call builds its own pool, and shutting it down here lets its threads end on
            // success, failure or exception alike.
            executorService.shutdown();
        }
        // portStatistics is always attached. After a failed call it is an empty map and the error
        // sits in resp.
        returnMsg.put("portStatistics", portStatistics);
        return returnMsg;
    }

    @Override
    public Msg getLagDataByLagName(@NonNull String deviceSerial,@NonNull String lagName) {
        Msg returnMsg = new Msg();
        ProxyRequest proxyRequest = new ProxyRequest("GET", deviceSerial);
        proxyRequest.setPath("/api/v1/sw_lag_cfg?lag_group=ALL");
        Msg switchLagCall = call(proxyRequest);
        if (switchLagCall.getResp().getRespCode()==0){
            // The match on name is exact and case-sensitive, and only the first LAG with that name
            // is used.
            Optional<HashMap<String, Object>> switchConfigLagGroup = ((List<HashMap<String, Object>>) switchLagCall.get("switchConfigLagGroup")).stream().filter(lag -> lag.get("name").toString().equals(lagName)).findFirst();
            if (switchConfigLagGroup.isPresent()){
                returnMsg.put("switchConfigLagGroup",switchConfigLagGroup.get());
                // allPortId holds the member ports as strings followed by the LAG's own portNum.
                // For example, members [1,2] with portNum 49 give ["1","2","49"].
                List<String> allPortId = ((ArrayList<Object>) switchConfigLagGroup.get().get("members")).stream().map(String::valueOf).collect(Collectors.toList());
                allPortId.add(switchConfigLagGroup.get().get("portNum").toString());
                returnMsg.put("allPortId",allPortId);
            }else {
                returnMsg.setRespCode(ErrorCode.LAG_NAME_NOT_AVAILABLE);
                LOG.error("getLagDataByLagName(): Lagname missing from api/v1/sw_lag_cfg?lag_group=ALL");
            }
        }else {
            // The device's Resp is copied so the caller sees the device error code instead of a
            // generic one.
            returnMsg.setResp(switchLagCall.getResp());
            LOG.error("getLagDataByLagName(): response error");
        }
        return returnMsg;
    }

    @Override
    public Msg resetPorts(String deviceSerial, String portId) {
        Msg returnMsg = new Msg();
        try {
            // /api/v1/port_stats_reset
            ProxyRequest proxyRequest = new ProxyRequest("POST", deviceSerial);
            proxyRequest.setPath("/api/v1/port_stats_reset");
            // "ALL" in any case resets every port with an empty body.
            if (portId.equalsIgnoreCase("ALL")) {
                proxyRequest.setBody("{}");
            } else {
                // portId is parsed before any request is made. A value such as "5a" or " 5" fails
                // here and returns PARAM_ERROR without calling the device. For example, "7" sends
                // {"resetPort":{"portid":7}}.
                proxyRequest.setBody("{\"resetPort\":{\"portid\":" + Integer.parseInt(portId) + "}}");
            }
            returnMsg = call(proxyRequest);
        } catch (NumberFormatException np) {
            LOG.error("resetPorts(): handled Number Format Exception ", np);
            returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
        }
        return returnMsg;

    }

    @Override
    public Msg stpPortInfo(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/stp_port_info");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg stpPort(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/stp_port_status");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg mlag(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/mlag");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg mlagShow(String serial) {
        Msg msg = new Msg();
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/mlag_show");
        msg = call(request);
        return msg;
    }

    /**
     * This returns the same unfiltered LAG list that getLagDataByLagName searches by name.
     */
    @Override
    public Msg swcfgLag(String serial) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", serial);
        request.setPath("/api/v1/sw_lag_cfg?lag_group=ALL");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg deviceName(Device d) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("GET", d.getSerial());
        request.setPath("/api/v2/deviceName");
        // The r_timeout header is sent as a string. The values in this class range from 1000
        // (remote logout) to 600000 (onboard sync state).
        request.getHeaders().put("r_timeout", String.valueOf(60000));
        msg = call(request);
        if (msg.getResp().getRespCode() == -9 ) {
            try {
                Site site = siteService.findSiteById(d.getSiteId());
                if ( site == null ) {
                    return msg;
                }
                LOG.info("Calling tryLogin from deviceName ->");
                // Only a respCode of -9 triggers one re-login and one retry. The site password
                // goes through SymmetricEncoder.AESDncode before being sent. If the login fails,
                // or no site is found, the first response is returned unchanged.
                Msg loginResp = tryLogin(d, "admin", SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword()));
                if ( loginResp.getResp().getRespCode() == 0 ) {
                    LOG.info("re-logged in after old session is invalidated by the device login-resp --> {}", ONode.stringify(loginResp));
                    // The retried response replaces msg, so the caller never sees the -9 once the
                    // retry has run.
                    msg = call(request);
                }
            } catch (SQLException e) {
                // A database failure while looking up the site is logged only, and the first
                // response is returned.
                LOG.error("handled sql exception {}",d.getSerial(), e);
            }
        }
        LOG.info("https://{}:4443//api/v2/deviceName --> final resp {}", d.getIpAddress(), ONode.stringify(msg));
        return msg;
    }

    @Override
    public Msg configMlag(String deviceSerial,long domainId,String mlagPeerLinkList) {
        Msg msg = null;
        ProxyRequest request = new ProxyRequest("POST", deviceSerial);
        request.setPath("/api/v1/mlag");
        // mlagPeerLinkList is placed into the JSON as is, so it must already be valid JSON. For
        // example, domainId 5 with ["1","2"] gives { "mlag":{ "domainId":5,
        // "mlagPeerLinkList":["1","2"] }}.
        request.setBody("{ \"mlag\":{ \"domainId\":" + domainId +", \"mlagPeerLinkList\":" + mlagPeerLinkList + " }}");
        msg = call(request);
        return msg;
    }

    @Override
    public Msg checkFactoryDefaultState(Device device) {
        LOG.info("Checking AP's FactoryDefaultState");
        Msg returnMsg = new Msg();
        try {
            Map requestBody = new HashMap();
            Map basicSettingsMap = new HashMap();
            Map basicSettingsVal = new HashMap();
            // The request body is {"system":{"basicSettings":{"dayZeroStatus":""}}}.
            basicSettingsVal.put("dayZeroStatus","");
            basicSettingsMap.put("basicSettings",basicSettingsVal);
            requestBody.put("system",basicSettingsMap);

            ProxyRequest proxyRequest = new ProxyRequest("POST",device.getSerial());
            proxyRequest.setPath("/api/v2/factory_default_state");
            proxyRequest.setBody(ONode.stringify(requestBody));
            returnMsg = call(proxyRequest);
            ONode load = ONode.load(returnMsg);
            Map systemMap = new HashMap();
            // The "system" field of the response is read as a string holding JSON, so it is parsed
            // a second time to reach basicSettings.dayZeroStatus.
            systemMap.put("system", ONode.deserialize(load.get("system").getString(), Map.class));
            String dayZeroStatus = String.valueOf(((Map) ((Map) systemMap.get("system")).get("basicSettings")).get("dayZeroStatus"));
            // Success requires both status 0 and dayZeroStatus "0". Anything else, including a
            // null dayZeroStatus (valueOf gives "null"), is UNKONOW_ERROR.
            if((load.get("status").getInt() == 0) && dayZeroStatus.equalsIgnoreCase("0")){
                returnMsg.setRespCode(ErrorCode.SUCCESS);
            }else {
                returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
            }
            LOG.info("checkFactoryDefaultState response {}",returnMsg);
        }catch (Exception np){
            // A missing "system" field or a parse failure leaves returnMsg as the raw call result,
            // with no error code set.
            LOG.error("checkFactoryDefaultState Exception ",np);
        }
        return returnMsg;
    }

    @Override
    public Msg setToFactoryDefault(Device device) {
        LOG.info("Setting to Factory Default");
        Msg returnMsg = new Msg();
        try {
            Map requestBody = new HashMap();
            requestBody.put("factoryReset",1);
            ProxyRequest proxyRequest = new ProxyRequest("POST",device.getSerial());
            proxyRequest.setPath("/api/v2/factoryDefault");
            proxyRequest.setBody(ONode.stringify(requestBody));
            // This request goes through formApUrlConnection with a null second argument instead of
            // call().
            returnMsg = formApUrlConnection(device,null,proxyRequest);
            if(returnMsg.getResp().getRespCode() == 0){
                returnMsg.setRespCode(ErrorCode.SUCCESS);
            }else {
                returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
            }
            LOG.info("setToFactoryDefault response {}",returnMsg);
        }catch (Exception np){
            LOG.error("setToFactoryDefault Exception ",np);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }
    @Override
    public Msg setEngageControlStatus(Device device,String value) {
        LOG.info("setting EngageControlStatus for AP {}",ONode.stringify(device));
        Msg msg = new Msg();
        try {
            Map requestBody = new HashMap();
            requestBody.put("engageOnboard",value);
            ProxyRequest proxyRequest = new ProxyRequest("POST",device.getSerial());
            // Only the type "Smartswitch" (ignoring case) uses the v1 path. Every other type uses
            // v2.
            if (device.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                proxyRequest.setPath("/api/v1/engageOnboard");
            } else {
                proxyRequest.setPath("/api/v2/engageOnboard");
            }
            proxyRequest.setBody(ONode.stringify(requestBody));
            msg = formApUrlConnection(device,null,proxyRequest);
            if(msg.getResp().getRespCode() == 0){
                msg.setRespCode(ErrorCode.SUCCESS);
            }else {
                msg.setRespCode(ErrorCode.DISABLE_OR_ENABLE_INSIGHT_FAILED);
            }
            LOG.info("setEngageControlStatus response {}",msg);
        }catch (Exception e){
            LOG.error("setEngageControlStatus error:",e);
        }
        return msg;
    }

    @Override
    public Msg logout(Device ds, boolean isLocalLogout) {
        LOG.info("logout for  {}, isLocalLogout:{}",ONode.stringify(ds), isLocalLogout);
        Msg msg = new Msg();
        try {
            Map requestBody = new HashMap();
            ProxyRequest proxyRequest = new ProxyRequest("POST",ds.getSerial());
            // Only a type equal to "switch" (ignoring case) takes this branch. Every other type,
            // including "Smartswitch", goes to the v2 path below.
            if ("switch".equalsIgnoreCase(ds.getDeviceType())) {
                proxyRequest.setPath("/api/v1/logout");
                // A local logout sends no body and no r_timeout header. A remote logout sends
                // {"onboard":{"requester":"engage","identity":<MAC>}} with r_timeout 1000.
                if ( !isLocalLogout ) {
                    Map m1 = new HashMap();
                    // m1 is put into requestBody before it is filled. This works because the map
                    // is held by reference and is filled before stringify runs.
                    requestBody.put("onboard", m1);
                    m1.put("requester", "engage");
                    m1.put("identity", ComponentManager.getCurrentMacAddress());
                    proxyRequest.getHeaders().put("r_timeout", String.valueOf(1000));
                    proxyRequest.setBody(ONode.stringify(requestBody));
                }
                msg = proxy(ds, proxyRequest);
            } else {
                proxyRequest.setPath("/api/v2/logout");
                // requestBody is never filled on this path, so the body is always "{}".
                proxyRequest.setBody(ONode.stringify(requestBody));
                msg = formApUrlConnection(ds, null, proxyRequest);
            }
            // A non-zero code is left as the device sent it rather than being mapped to an error.
            if(msg.getResp().getRespCode() == 0){
                msg.setRespCode(ErrorCode.SUCCESS);
            }
            LOG.info("logout response {}",msg);
        }catch (Exception e){
            LOG.error("logout error:",e);
        }
        return msg;
    }
    @Override
    public Msg callOnboardNotificationAPI(Device device,String value) {
        LOG.info("calling Mandatory Onboard API notification API with SyncState: {} for AP {}",value,ONode.stringify(device));
        Msg msg = new Msg();
        try {
            Map requestBody = new HashMap();
            requestBody.put("SyncState",value);
            ProxyRequest proxyRequest = new ProxyRequest("POST",device.getSerial());
            proxyRequest.setPath("/api/v2/onboardSyncState");
            // This request has the longest r_timeout in the class, 600000, ten times the
            // deviceName value.
            proxyRequest.getHeaders().put("r_timeout", String.valueOf(600000));
            proxyRequest.setBody(ONode.stringify(requestBody));
            msg = formApUrlConnection(device,null,proxyRequest);
            if(msg.getResp().getRespCode() == 0){
                msg.setRespCode(ErrorCode.SUCCESS);
            }else {
                msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            }
            LOG.info("Mandatory Onboard API notification API response {}",msg);
        }catch (Exception e){
            LOG.error("Mandatory Onboard API notification API error:",e);
        }
        return msg;
    }
    @Override
    public Msg setApToDayOne(Device device) {
        LOG.info("setting AP to day one state");
        Msg msg = new Msg();
        try {
            Map requestBody = new HashMap();
            Map basicSettingsMap = new HashMap();
            Map basicSettingsVal = new HashMap();
            // Both dayZeroStatus and cloudStatus are sent as the string "0", not as a number.
            basicSettingsVal.put("dayZeroStatus","0");
            basicSettingsVal.put("cloudStatus","0");
            basicSettingsMap.put("basicSettings",basicSettingsVal);
            requestBody.put("system",basicSettingsMap);
            ProxyRequest proxyRequest = new ProxyRequest("POST",device.getSerial());
            proxyRequest.setPath("/api/v2/apDayZeroReset");
            proxyRequest.getHeaders().put("r_timeout", String.valueOf(300000));
            proxyRequest.setBody(ONode.stringify(requestBody));
            msg = formApUrlConnection(device,null,proxyRequest);
            LOG.info("setApToDayOne response {}",msg);
        }catch (Exception e){
            LOG.error("setApToDayOne error:",e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    @Override
    public Msg getRouterDayZeroStatus(Device device) {
        LOG.info("getRouterStatus");
        Msg msg = new Msg();
        try {

            ProxyRequest proxyRequest = new ProxyRequest("GET",device.getSerial());
            proxyRequest.setPath("/api/v2/dayZeroStatus");
            LOG.info("getRouterStatus API path : {}",proxyRequest.getPath());
            msg = formApUrlConnection(device,null,proxyRequest);
            LOG.info("getRouterStatus response: {}",msg);
            if(msg.getResp().getRespCode() == 0){
                msg.setRespCode(ErrorCode.SUCCESS);
            }else {
                msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            }
            LOG.info("getRouterStatus response: {}",msg);
        }catch (Exception e){
            LOG.error("getRouterStatus error:",e);
        }
        return msg;
    }

    @Override
    public Msg setRouterToDayOne(Device device) {
        LOG.info("setting Router to day one state");
        Msg msg = new Msg();
        try {
            Map requestBody = new HashMap();
            requestBody.put("dayZeroStatus","0");
            ProxyRequest proxyRequest = new ProxyRequest("POST",device.getSerial());
            proxyRequest.setPath("/api/v2/dayZeroStatus");
            proxyRequest.setBody(ONode.stringify(requestBody));
            msg = formApUrlConnection(device,null,proxyRequest);
            LOG.info("setRouterToDayOne response {}",msg);
        }catch (Exception e){
            LOG.error("setRouterToDayOne error:",e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    @Override
    public Msg getDeviceState(String ip, String deviceType) {
        LOG.info("Get DeviceStatus");
        // The connect timeout is 10000 ms and the read timeout is 120000 ms.
        int CONNECTION_TIMEOUT_MS = 10 * 1000; // 10 sec
        int READ_TIMEOUT_MS = 2 * 60 * 1000;
        Msg msg = new Msg();
        try {
            LOG.info("creating url connection for DeviceStatus");
            URL url = null;
            // Only AP and Router (v2) and Smartswitch (v1) get a URL. For any other type, url
            // stays null, openConnection throws, and the generic catch returns UNKONOW_ERROR.
            if( deviceType.equalsIgnoreCase("AP") || deviceType.equalsIgnoreCase("Router") ) {
                url = new URL("https://"+ip+":4443/api/v2/getDeviceStatus");
            }else if( deviceType.equalsIgnoreCase("Smartswitch") ) {
                url = new URL("https://"+ip+":4443/api/v1/getDeviceStatus");
            }

            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(CONNECTION_TIMEOUT_MS);
            conn.setReadTimeout(READ_TIMEOUT_MS);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Content-Type","application/json;charset=UTF-8");
            conn.connect();
            InputStream inputStream = conn.getInputStream();
            byte[] data = new byte[20*1024];
            StringBuilder sb = new StringBuilder();
            int length = 0;
            // Chunks of up to 20 KiB are read until end of stream and joined before parsing.
            while((length = inputStream.read(data)) != -1){
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            // The text is passed through StreamUtil.filterCode before it is parsed as JSON.
            String message = StreamUtil.filterCode(sb.toString());
            LOG.info("getDeviceState response {}",message);
            // An empty body leaves msg with no Resp or fields from the device.
            if(!StringUtil.isEmpty(message)){
                Map load = ONode.deserialize(message, Map.class);
                load.forEach((k,v)->{
                    // Both "response" and "resp" are read as the Resp. All other keys are copied
                    // into msg as plain fields.
                    if("response".equals(k)){
                        msg.setResp(ONode.deserialize(ONode.stringify(v),Resp.class));
                    }else if("resp".equals(k)){
                        msg.setResp(ONode.deserialize(ONode.stringify(v),Resp.class));
                    }else {
                        msg.put(k,v);
                    }
                });
            }
            inputStream.close();
            conn.disconnect();
            LOG.info("getDeviceState response {}",msg);

        } catch (SocketTimeoutException e) {
            LOG.error("GetDeviceStatus connection timed out: {}",e);
            msg.setRespCode(ErrorCode.DEVICE_TIMED_OUT);
        }catch (Exception e){
            LOG.error("getDeviceState error:",e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    @Override
    public Msg checkDeviceSession(Device device) {
        LOG.info("checkDeviceSession");
        Msg msg = new Msg();
        try {

            ProxyRequest proxyRequest = new ProxyRequest("POST",device.getSerial());
            proxyRequest.setPath("/api/v2/checkSession");
            // Map.of() serialises to "{}", so the POST always carries an empty JSON object.
            proxyRequest.setBody(ONode.stringify(Map.of()));
            msg = call(proxyRequest);
            if(msg.getResp().getRespCode() == 0){
                msg.setRespCode(ErrorCode.SUCCESS);
            }else {
                // Unlike most methods here, a non-zero device code is passed through unchanged.
                msg.setRespCode(msg.getResp().getRespCode());
            }
            LOG.info("checkDeviceSession response {}",msg);
        }catch (Exception e){
            LOG.error("checkDeviceSession error:",e);
        }
        return msg;
    }

    @Override
    public Msg manageMdnsGateway(Device device,
                                 String requestMethod,
                                 String flag) {
        LOG.info("Manage MdnsGateway");
        Msg msg = new Msg();
        try {
            ProxyRequest proxyRequest = new ProxyRequest(requestMethod,device.getSerial());
            proxyRequest.setPath("/api/v2/mdnsGw");
            Map requestBody = new HashMap();
            requestBody.put("mdnsGw", flag);
            // Only POST carries a body. For any other method, flag is built into the map but never
            // sent.
            if(requestMethod.equalsIgnoreCase("POST")){
                proxyRequest.setBody(ONode.stringify(requestBody));
            }
            msg = call(proxyRequest);
            if(msg.getResp().getRespCode() == 0){
                LOG.info("mdnsGwStatus: {}",msg);
                msg.setRespCode(ErrorCode.SUCCESS);
            }else {
                msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            }
            LOG.info("Manage MdnsGateway response {}",msg);
        }catch (Exception e){
            LOG.error("Manage MdnsGateway error:",e);
        }
        return msg;
    }

    @Override
    public Msg fetchVlanProfiles(Device device) {
        LOG.info("fetch Router VlanProfiles");
        Msg msg = new Msg();
        try {
            ProxyRequest proxyRequest = new ProxyRequest("GET", device.getSerial());
            proxyRequest.setPath("/api/v2/vlan");
            msg = call(proxyRequest);
            if(msg.getResp().getRespCode() == 0){
                LOG.info("fetch Router VlanProfiles: {}",msg);
                msg.setRespCode(ErrorCode.SUCCESS);
            }else {
                msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            }
            LOG.info("fetch Router VlanProfiles response {}",msg);
        }catch (Exception e){
            LOG.error("fetch Router VlanProfiles error:",e);
        }
        return msg;
    }

    @Override
    public Msg updateVlanProfiles(Device device,List<VlanProfile> vlanProfileList) {
        LOG.info("update Router VlanProfiles");
        Msg msg = new Msg();
        try {
            Map requestBody = new HashMap();
            // The whole list is sent as one editVlan request, with r_timeout 300000 to allow for
            // several profiles.
            requestBody.put("editVlan", vlanProfileList);
            ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
            proxyRequest.setPath("/api/v2/vlan");
            proxyRequest.getHeaders().put("r_timeout", String.valueOf(300000));
            LOG.info("setBody: {}",ONode.stringify(requestBody));
            proxyRequest.setBody(ONode.stringify(requestBody));
            msg = call(proxyRequest);
            LOG.info("fetch Router VlanProfiles: {}",msg);
            if(msg.getResp().getRespCode() == 0){
                msg.setRespCode(ErrorCode.SUCCESS);
            }else {
                msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            }
            LOG.info("updateVlanProfiless response {}",msg);
        }catch (Exception e){
            LOG.error("updateVlanProfiles error:",e);
        }
        return msg;
    }

    public Msg addOrEditVlanProfiles(Device device, VlanProfile vlanProfile, boolean isAdd) {
        LOG.info("addOrEditVlanProfiles : device: {}, vlanProfile:{}, isAdd: {}", device, vlanProfile, isAdd);
        Msg msg = new Msg();
        try {
            Map requestBody = new HashMap();
            if ( isAdd ) {
                // A single profile is wrapped in a one-element list under addVlan or editVlan, so
                // the body has the same shape as updateVlanProfiles.
                requestBody.put("addVlan", Arrays.asList(vlanProfile));
            } else {
                requestBody.put("editVlan", Arrays.asList(vlanProfile));
            }
            ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
            proxyRequest.setPath("/api/v2/vlan");
            // One profile gets r_timeout 30000, a tenth of the bulk update.
            proxyRequest.getHeaders().put("r_timeout", String.valueOf(30000));
            LOG.info("setBody: {}",ONode.stringify(requestBody));
            LOG.info("setBody: {}",requestBody);
            proxyRequest.setBody(ONode.stringify(requestBody));
            // The device respCode is returned without being mapped to SUCCESS or an error code.
            msg = call(proxyRequest);
            LOG.info("addOrEditVlanProfiles for Router response: {}",msg);
            LOG.info("addOrEditVlanProfiles response {}",msg);
        }catch (Exception e){
            LOG.error("addOrEditVlanProfiles error:",e);
        }
        return msg;
    }

	@Override
	public Msg formApUrlConnection(Device device, Context request, ProxyRequest avRequest) {
		LOG.info("creating url connection for AP {},{}" , request , avRequest);
		Msg msg = new Msg();
		String path="";
		String message="";
		boolean custom=false;
		try {
			// Either source may be absent, but not both. With no request at all, the message
			// carries only LOGICAL_ERROR.
			if( request == null && avRequest == null) {
				msg.setRespCode(ErrorCode.LOGICAL_ERROR);
				return msg;
			}
			// The proxy request wins whenever it is present, even if an incoming context is also
			// given. The context is forwarded only when it is the sole input.
			if(request ==null) {
				custom = true;
			}
			if(avRequest != null) {
				custom = true;
			}
			// The device is addressed by its IP on port 4443 over HTTPS. Path and query come from
			// whichever request was chosen.
			path="https://"+device.getIpAddress()+":4443";
			LOG.info("formApUrlConnection custom {} " , custom);
			if(custom) {
				path=path+avRequest.getPath();
			}else {
				path=path+request.path();
				String queryString= request.queryString();
				if(null!=queryString&&!queryString.isEmpty()) {
					path=path+"?"+queryString;
				}
			}
			
			LOG.info("formApUrlConnection path {} " , path);
			URL url = new URL(path);
			URLConnection rulConnection = url.openConnection();
			HttpURLConnection conn = (HttpURLConnection) rulConnection;
			if(custom) {
				conn.setRequestMethod(avRequest.getMethod());
			}else {
				conn.setRequestMethod(request.method());
			}
			// Values are in milliseconds: 5 s to connect and 30 s to read, unless r_timeout says
			// otherwise.
			int timeout=30000;
			int connectTimeout=5000;
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(timeout);
			if(custom) {
				// r_timeout is in milliseconds and replaces the 30 s read timeout. A non-numeric
				// value throws and ends in UNKONOW_ERROR. The header itself is also copied to the
				// device with the others below.
				if(avRequest.getHeaders().containsKey("r_timeout")) {
					int r_timeout=Integer.parseInt(avRequest.getHeaders().get("r_timeout"));
					conn.setReadTimeout(r_timeout);
				}
			}else {
				if(request.header("r_timeout")!=null) {
					int r_timeout=Integer.parseInt( request.header("r_timeout"));
					conn.setReadTimeout(r_timeout);
				}
			}
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);

			if(custom) {
				avRequest.getHeaders().forEach(conn::addRequestProperty);
			}else {
				for(String h:request.headerMap().keySet()) {
					conn.addRequestProperty(h,request.header(h));
				}
			}
			// These are set after the caller's headers are copied, so they replace any
			// Content-Length or Content-Type the caller sent.
			conn.setRequestProperty("Content-Length", "0");
			conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

			// Device credentials are set last, so they override any session, Cookie or Security
			// header copied from the caller.
			if(device.getDeviceType().equalsIgnoreCase("Smartswitch")) {
				conn.setRequestProperty("session", device.getToken());
			}else {
				conn.setRequestProperty("Cookie", "lhttpdsid=" + device.getSessionID());
				conn.setRequestProperty("Security", device.getToken());
			}

			StringBuilder sbf = new StringBuilder();
			if(custom) {
				if(!StringUtil.isEmpty(avRequest.getBody())) {
					sbf.append(avRequest.getBody());
				}
			}else {
				InputStream is = request.bodyAsStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String strRead = null;
				// Each line gets CRLF appended, so line endings are rewritten and a trailing one
				// is added: a body of "a\nb" becomes "a\r\nb\r\n".
				while ((strRead = reader.readLine()) != null) {
					sbf.append(strRead);
					sbf.append("\r\n");
				}
				reader.close();
			}

			// The output stream is opened only when there is a body. HttpURLConnection turns a GET
			// into a POST once its output stream is requested, so a bodiless GET stays a GET.
			if (sbf.length() > 0) {
				OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
				writer.write(sbf.toString());
				writer.flush();
				writer.close();
			}
			conn.connect();
			// For a status of 400 or above this throws IOException, so the caller gets
			// IO_EXCEPTION and not the device's error body.
			InputStream inputStream=conn.getInputStream();
			StringBuilder sb = new StringBuilder();
			int fulllength=0;
			try{
				fulllength=conn.getHeaderFieldInt("Content-Length",0);
			}catch (Exception e){
				// the length stays 0 and the body is read until the end of the stream
			}
			if(fulllength<=0){
				// no Content-Length: read in chunks until the end of the stream
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int length=0;
				while ((length=inputStream.read(chunk))!=-1){
					body.write(chunk, 0, length);
				}
				String s=new String(body.toByteArray(), Charset.forName("utf-8"));
				sb.append(s);
			}else{
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				byte[] chunk = new byte[4096];
				int length=0;
				int total=0;
				// Reads stop at the declared length even if the stream stays open. With
				// Content-Length 10000 the reads are 4096, 4096 and 1808 bytes.
				while (total<fulllength
						&& (length=inputStream.read(chunk,0,Math.min(chunk.length,fulllength-total)))!=-1){
					body.write(chunk, 0, length);
					total+=length;
				}
				String s=new String(body.toByteArray(),Charset.forName("utf-8"));
				sb.append(s);

			}
			message=sb.toString();
			String messagelog=LogUtil.getLogString(message);
			LOG.info("formUrlConnection AP path: {}, response {}", path, messagelog);
			if (!StringUtil.isEmpty(message)) {
				Map load = ONode.deserialize(message, Map.class);
				// Both "response" and "resp" fill the same Resp field, so if both appear the one
				// visited last wins. Every other top-level key is copied into the message as is.
				load.forEach((k,v)->{
					if ("response".equals(k)){
						msg.setResp(ONode.deserialize(ONode.stringify(v),Resp.class));
					}else if ("resp".equals(k)) {
						msg.setResp(ONode.deserialize(ONode.stringify(v),Resp.class));
					}else {
						msg.put(k, v);
					}
				});
		}
			inputStream.close();
			conn.disconnect();
		}catch(IOException | CancellationException ioException) {
			LOG.error("formApUrlConnection io exception error:", ioException);
			msg.setRespCode(ErrorCode.IO_EXCEPTION);
		}catch(Exception e) {
			LOG.error("formApUrlConnection error:", e);
			msg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return msg;
	}


	/**
	 * Posts the SSID settings to the AP's v2 API and maps the device reply to SUCCESS or
	 * UNKONOW_ERROR.
	 */
	@Override
	public Msg createSSID(Device device, Map<String, Object> data,boolean isSync) {
		LOG.info("SwitchInterfaceImpl -> Create SSID:");
		Msg msg = new Msg();
		try {
			ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
			proxyRequest.setPath("/api/v2/ssid");
			proxyRequest.setBody(ONode.stringify(data));
			// Read timeout for the device call is 300000 ms (5 min) when syncing and 600000 ms (10
			// min) otherwise.
			if(isSync){
				proxyRequest.getHeaders().put("r_timeout", String.valueOf(300000));
			}else{
				proxyRequest.getHeaders().put("r_timeout", String.valueOf(600000));
			}
			msg = call(proxyRequest);
			// Only a device respCode of 0 counts as success. A null Resp throws and is reported as
			// UNKONOW_ERROR.
			if(msg.getResp().getRespCode() == 0) {
				msg.setRespCode(ErrorCode.SUCCESS);
			}else {
				msg.setRespCode(ErrorCode.UNKONOW_ERROR);
			}
			LOG.info("createSSID response {}", msg);
		} catch (Exception np) {
			LOG.error("createSSID Exception ", np);
			msg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return msg;

	}

	@Override
	public Msg createMPSK(Device device, Map<String, Object> data, boolean isSync) {
		LOG.info("SwitchInterfaceImpl -> Create MPSK:");
		Msg msg = new Msg();
		try {

			ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
			proxyRequest.setPath("/api/v2/mpsk");
			// Same timeouts as SSID creation: 5 min when syncing, 10 min otherwise.
			if(isSync){
				proxyRequest.getHeaders().put("r_timeout", String.valueOf(300000));
			}else{
				proxyRequest.getHeaders().put("r_timeout", String.valueOf(600000));
			}
			proxyRequest.setBody(ONode.stringify(data));
			msg = call(proxyRequest);

			if(msg.getResp().getRespCode() == 0) {
				msg.setRespCode(ErrorCode.SUCCESS);
			}else{
				msg.setRespCode(ErrorCode.UNKONOW_ERROR);
			}

			LOG.info("createMPSK response {}", msg);

		}catch (Exception np) {
			LOG.error("createMPSK Exception ", np);
			msg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}

		return msg;
	}



	@Override
	public Msg deleteSSID(Device device, Map<String, Object> ssidDeleteRequest,boolean isSync) {
		LOG.info("SwitchInterfaceImpl -> deleteSSID:");
		Msg msg = new Msg();
		try {
			ProxyRequest proxyRequest = new ProxyRequest("DELETE", device.getSerial());
			proxyRequest.setPath("/api/v2/ssid");
			proxyRequest.setBody(ONode.stringify(ssidDeleteRequest));
			// Same timeouts as creation; the SSIDs to remove travel in the DELETE body.
			if(isSync){
				proxyRequest.getHeaders().put("r_timeout", String.valueOf(300000));
			}else{
				proxyRequest.getHeaders().put("r_timeout", String.valueOf(600000));
			}
			msg = call(proxyRequest);
			if(msg.getResp().getRespCode() == 0) {
				msg.setRespCode(ErrorCode.SUCCESS);
			}else {
				msg.setRespCode(ErrorCode.UNKONOW_ERROR);
			}
			LOG.info("deleteSSID response {}", msg);
		}catch (Exception np) {
			LOG.error("deleteSSID Exception ", np);
		}
		return msg;
	}

	@Override
	public Msg getSsidClientCount(Device device, Map<String, Object> ssidClientCountRequest) {
		LOG.info("SwitchInterfaceImpl -> getSsidClientCount: ap: {}, ssidClientCountRequest: {}", device, ssidClientCountRequest);
		Msg msg = new Msg();
		try {
			ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
			proxyRequest.setPath("/api/v2/apConnectedClients");
			proxyRequest.setBody(ONode.stringify(ssidClientCountRequest));
			proxyRequest.getHeaders().put("r_timeout", String.valueOf(300000));
			msg = call(proxyRequest);
			if(msg.getResp().getRespCode() == 0) {
				msg.setRespCode(ErrorCode.SUCCESS);
			}else {
				msg.setRespCode(ErrorCode.UNKONOW_ERROR);
			}
			LOG.info("getSsidClientCount response {}", msg);
		}catch (Exception np) {
			LOG.error("getSsidClientCount Exception ", np);
		}
		return msg;
	}


	@Override
	public Msg getSsidList(Device device) {
		LOG.info("SwitchInterfaceImpl -> getSsidList: ap: {}" , device);

		Msg msg = new Msg();
		try {

			// Without a device serial no request is sent, and an empty message is returned.
			if(device != null && !StringUtil.isEmpty(device.getSerial()) && device.getSerial() != null) {
				ProxyRequest proxyRequest = new ProxyRequest("GET", device.getSerial());
				proxyRequest.setPath("/api/v2/ssid");
				proxyRequest.getHeaders().put("r_timeout", String.valueOf(300000));
				msg = call(proxyRequest);
				if(msg.getResp().getRespCode() == 0) {
					msg.setRespCode(ErrorCode.SUCCESS);
				}else {
					msg.setRespCode(ErrorCode.UNKONOW_ERROR);
				}		
				LOG.info("getSsidList response {}" , msg);
			}
		} catch (Exception np) {
			LOG.error("getSsidList Exception ", np);
		}
		return msg;
	}

	@Override
	public Msg deleteStacking(String serial) {
		Msg msg = null;

		// There is no catch here, so any exception from call reaches the caller.
		ProxyRequest request = new ProxyRequest("DELETE", serial);
		request.setPath("/api/v1/auto_stacking");
		msg = call(request);

		return msg;
	}
	/**
	 * Sets time zone and DST on an AP or router through the v2 API. With type 1 the SNTP servers
	 * are configured next, and that response replaces the time-zone one. Returns null if the
	 * request fails before call returns.
	 */
	public Msg setApRouterTimeZone(String serial, TimeSetting time) {
		Msg msg = null;
		try {
			ProxyRequest request = new ProxyRequest("POST", serial);
			request.setPath("/api/v2/device_time");
			Map deviceTime = new HashMap();
			Map m2 = new HashMap();
			m2.put("utc", time.getUtc());
			m2.put("timezone", time.getTimezone());
			Map rule = new HashMap();
			// Here DST is a plain on/off flag, 1 only when daylight is 1. The switch path in
			// setTime sends the zone's own rule instead.
			if (time.getDaylight() == 1) {
				rule.put("rule", 1);
			} else {
				rule.put("rule", 0);
			}

			m2.put("DST", rule);
			deviceTime.put("deviceTime", m2);

			request.setBody(ONode.stringify(deviceTime));
			msg = call(request);
			LOG.info("msg data {},{}", msg, serial);

			if (time.getType() == 1) {
				msg = setSntpServer(serial, time);
			}

		} catch (Exception e) {
			LOG.error("Exception error for the setApRouterTimeZone", e);
		}
		return msg;
	}
	
	@Override
	public Msg setTime(String deviceSerial, TimeSetting dto) {
		LOG.info("setTime {} {} ", deviceSerial, dto);
		Msg msg = null;
		try {

			// Device type decides the API: AP and Router use v2, everything else v1. An unknown
			// serial leaves device null, and the method returns null.
			Device device = db1.table("device").whereEq("serial", deviceSerial)
					.selectItem("*", Device.class);

			if (device.getDeviceType().equals("AP") || device.getDeviceType().equals("Router")) {
				msg = setApRouterTimeZone(deviceSerial, dto);
			} else {
				ProxyRequest request = new ProxyRequest("POST", deviceSerial);
				// Type 2 sets the clock by hand and sends the time itself. Any other type sends
				// only the zone and DST.
				if (dto.getType() == 2) {
					request.setPath("/api/v1/device_time");
					Map m = new HashMap();
					Map m2 = new HashMap();
					m2.put("time", dto.getTime());
					m2.put("timezone", dto.getTimezone());
					m2.put("UTC", dto.getUtc());
					m.put("deviceTime", m2); 
					request.setBody(ONode.stringify(m));
					msg = call(request);
				} else {
					request.setPath("/api/v1/device_time");
					Map m = new HashMap();
					Map m2 = new HashMap();
					m2.put("timezone", dto.getTimezone());
					m2.put("UTC", dto.getUtc());
					Map m3 = new HashMap();
					// m3 is attached before it is filled. Because it is the same map object, the
					// rule added below still reaches the body.
					m2.put("DST", m3);
					int rule = 0;
					if (dto.getDaylight() == 1) {
						// With daylight saving on, the rule comes from timezoneDaylight; otherwise
						// 0 turns DST off.
						rule = dto.getTimezoneDaylight();
					}
					m3.put("rule", rule);

					m.put("deviceTime", m2);
					request.setBody(ONode.stringify(m));

					msg = call(request);
				}
				LOG.info("settime reponse {}", msg);


				// With type 1 the SNTP response replaces the time response as the return value.
				if (dto.getType() == 1) {
					 msg= setSntpServer(deviceSerial, dto);
				}
			}

		} catch (Exception e) {
			LOG.error("Exception Error for the setTime", e);
		}

		return msg;
	}

	@Override
	public Msg setSntpServer(String deviceSerial, TimeSetting dto) {
		Msg msg = null;
		try {
			ProxyRequest request = new ProxyRequest("POST", deviceSerial);

			Device device = db1.table("device").whereEq("serial", deviceSerial)
					.selectItem("*", Device.class);

			if (device.getDeviceType().equals("AP") || device.getDeviceType().equals("Router")) {
				request.setPath("/api/v2/sntp_server_cfg");
			} else {
				request.setPath("/api/v1/sntp_server_cfg");
			}

			Map m = new HashMap();
			Map sntp = new HashMap();
			m.put("sntp", sntp);
			// mode is always 1. The server list is added only when sntpstr parses.
			sntp.put("mode", 1);
			if (!StringUtil.isEmpty(dto.getSntpstr())) {
				try {
					// sntpstr is a JSON array of objects, and entries whose server is an empty
					// string are dropped. If parsing fails, the servers key is left out and the
					// request still goes with mode only.
					List<Map> sntps = ONode.deserialize(dto.getSntpstr(), new ArrayList<Map>() {
					}.getClass());
					List<Map> sntps2 = new ArrayList<Map>();

					sntps.forEach(e -> {
						if (!StringUtil.isEmpty(String.valueOf(e.get("server")))) {
							sntps2.add(e);
						}
					});
					sntp.put("servers", sntps2);
				} catch (Exception ee) {
					ee.printStackTrace();
				}
			}
			request.setBody(ONode.stringify(m));
			msg = call(request);
			LOG.info("setsntpserver {}", msg);
			if (dto.getType() == 1) {
			}
		} catch (Exception e) {
			LOG.error("Exception Error for the setSntpServer", e);
		}

		return msg;
	}

	/**
	 * Builds system.info802dot1x.authinfo with the primary and secondary RADIUS servers and sends
	 * it to the v2 API.
	 */
	@Override
	public Msg createRadius(String serial, RadiusDTO radius) {
		LOG.info("SwitchInterfaceImpl create radius :");
		Msg msg = new Msg();
		try {
			Map requestBody = new HashMap();
			Map info802 = new HashMap();
			Map authInfoBody = new HashMap();
			Map authInfoVal = new HashMap();
			authInfoVal.put("priRadIpAddr", radius.getPriIpAddr());
			authInfoVal.put("priRadPort", radius.getPriPort());
			authInfoVal.put("priRadSharedSecret", radius.getPriSecretKey());
			authInfoVal.put("sndRadIpAddr", radius.getSndIpAddr());
			authInfoVal.put("sndRadPort", radius.getSndPort());
			authInfoVal.put("sndRadSharedSecret", radius.getSndSecretKey());
			authInfoBody.put("authinfo", authInfoVal);
			info802.put("info802dot1x", authInfoBody);
			requestBody.put("system", info802);
			// the body holds the shared secrets, so only the target is logged
			LOG.info("create radius request for {}", serial);
			ProxyRequest proxyRequest = new ProxyRequest("POST", serial);
			proxyRequest.setPath("/api/v2/radiusCfg");
			proxyRequest.getHeaders().put("r_timeout", String.valueOf(300000));
			proxyRequest.setBody(ONode.stringify(requestBody));
			msg = call(proxyRequest);
			LOG.info("create radius response msg {}", msg);
			LOG.info("create radius response msg getRespCode {}", msg.getResp().getRespCode());
			if(msg.getResp().getRespCode() == 0) {
				msg.setRespCode(ErrorCode.SUCCESS);
			}else if (msg.getResp().getRespCode() == -2){
				msg.setRespCode(ErrorCode.RADIUS_IP_PORT_VALIDATE);
			}else {
				msg.setRespCode(ErrorCode.UNKONOW_ERROR);
			}
			LOG.info("create radius response {}", msg);
		} catch (Exception ex) {
			LOG.error("create radius Exception ", ex);
			msg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return msg;
	}

	@Override
	public Msg deleteRadius(Device device, RadiusDTO radius) {
		LOG.info("SwitchInterfaceImpl delete radius:");
		Msg msg = new Msg();
		try {
			Map requestBody = new HashMap();
			Map info802 = new HashMap();
			Map authInfoBody = new HashMap();
			Map authInfoVal = new HashMap();
			authInfoVal.put("priRadIpAddr", radius.getPriIpAddr());
			authInfoVal.put("priRadPort", radius.getPriPort());
			authInfoVal.put("priRadSharedSecret", radius.getPriSecretKey());
			authInfoVal.put("sndRadIpAddr", radius.getSndIpAddr());
			authInfoVal.put("sndRadPort", radius.getSndPort());
			authInfoVal.put("sndRadSharedSecret", radius.getSndSecretKey());
			authInfoBody.put("authinfo", authInfoVal);
			info802.put("info802dot1x", authInfoBody);
			requestBody.put("system", info802);
			// the body holds the shared secrets, so only the target is logged
			LOG.info("delete radius request for {}", device.getSerial());
			// Deletion sends the full server set in the body, in the same shape as createRadius.
			ProxyRequest proxyRequest = new ProxyRequest("DELETE", device.getSerial());
			proxyRequest.setPath("/api/v2/radiusCfg");
			proxyRequest.setBody(ONode.stringify(requestBody));
			proxyRequest.getHeaders().put("r_timeout", String.valueOf(300000));
			msg = call(proxyRequest);
			if(msg.getResp().getRespCode() == 0) {
				msg.setRespCode(ErrorCode.SUCCESS);
			}else {
				msg.setRespCode(ErrorCode.UNKONOW_ERROR);
			}
			LOG.info("delete radius response {}", msg);
		}catch (Exception ex) {
			LOG.error("delete radius exception ", ex);
			msg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return msg;
	}

	@Override
	public Msg getRadius(Device device) {
		LOG.info("SwitchInterfaceImpl get radius : ");
		Msg msg = new Msg();
		try {

			ProxyRequest proxyRequest = new ProxyRequest("GET", device.getSerial());
			proxyRequest.setPath("/api/v2/radiusCfg");
			proxyRequest.getHeaders().put("r_timeout", String.valueOf(300000));
			msg = call(proxyRequest);
			if(msg.getResp().getRespCode() == 0) {
				msg.setRespCode(ErrorCode.SUCCESS);
			}else {
				msg.setRespCode(ErrorCode.UNKONOW_ERROR);
			}
			LOG.info("get radius response {}", msg);

		} catch (Exception ex) {
			LOG.error("get radius exception ", ex);
			msg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return msg;
	}

	@Override
	public Msg addFastRoaming(String serial, Long siteId, String currentDeviceSerial) {
		LOG.info("SwitchInterfaceImpl addFastRoaming :  {}", serial);
		Msg msg = new Msg();
		try {
			// The body is built from the site and the current device, while the POST goes to
			// serial.
			Map<String, Object> requestBody  = setFastRoamingBody(serial, siteId, currentDeviceSerial);
			ProxyRequest proxyRequest = new ProxyRequest("POST", serial);
			proxyRequest.setPath("/api/v2/frKnownAp");
			proxyRequest.getHeaders().put("r_timeout", String.valueOf(300000));
			LOG.info("Serial: {}, --> Add FastRoaming request body {}", serial, (ONode.stringify(requestBody)));
			proxyRequest.setBody(ONode.stringify(requestBody));
			msg = call(proxyRequest);
			LOG.info("Add FastRoaming response msg {}", msg);
			if(msg.getResp().getRespCode() == 0) {
				msg.setRespCode(ErrorCode.SUCCESS);
			}else {
				msg.setRespCode(ErrorCode.UNKONOW_ERROR);
			}
			LOG.info("Add FastRoaming response {}", msg);
		} catch (Exception ex) {
			LOG.error("Add FastRoaming Exception ", ex);
			msg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return msg;
	}

    
    
   
    //   VERSION 2 APIS
    
    @Override
    public Msg deleteFastRoaming(String deletedDeviceserial,String serial, Long siteId) 

    {

    	LOG.info("SwitchInterfaceImpl deleteFastRoaming deletedDeviceserial: {}, serial: {}, siteId:{}", deletedDeviceserial, serial, siteId);
        ProxyRequest proxyRequest;
        Msg msg = new Msg();
        
        
        try {
        	 
        	 Map<String, Object> requestBody = new HashMap<>();
        	 requestBody= generateDeleteFRBody(deletedDeviceserial, siteId);
        	 
            // An empty body means the device's wifi settings were not found. The call fails with
            // FAILED_TO_RETRIEVE_DATA and nothing is sent to the device.
            if (requestBody!=null && !requestBody.isEmpty()) 
            { 
               
            	// Create ProxyRequest and set parameters
            	
            	proxyRequest = new ProxyRequest("POST", serial);
            	proxyRequest.setPath("/api/v2/frKnownAp");
            
	            
	            // 300 * 1000 = 300000 ms, five minutes, passed along as the r_timeout header.
	            proxyRequest.getHeaders().put("r_timeout", String.valueOf(300 * 1000));

 
	            LOG.info("deleteFastRoaming request body {}", ONode.stringify(requestBody));

	            proxyRequest.setBody(ONode.stringify(requestBody));

	            // Unlike the other calls, this one returns the proxied Msg without mapping its
	            // respCode to SUCCESS or UNKONOW_ERROR.
	            msg = call(proxyRequest);

	            LOG.info("deleteFastRoaming response msg {}", msg);
            
         } 
            else 
            
            {
            	
            	 msg.setRespCode(ErrorCode.FAILED_TO_RETRIEVE_DATA);
            	
            }
        
           
        } catch (Exception ex) {
            LOG.error("deleteFastRoaming Exception ", ex);
            // Any exception, including one from building the body, is reported as UNKONOW_ERROR.
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);

        }
        
       
        return msg;
    }
    
    private Map<String, Object> setFastRoamingBody(String serial,Long siteId,String currentDeviceSerial) 
    {
    	
    	// Only APs whose status is one of these values, with failed_login 0 and a serial other
    	// than the given one, are listed as known APs.
    	List<Integer> list =  Arrays.asList(1, 3, 5);
    	
    	LOG.info("Add FastRoaming setFastRoamingBody apDevices serial: {}, siteId: {} ", serial,siteId);
    	
    	 Map<String, Object> requestBody = new HashMap<>();
    	 
    	 Map<String, Object> apList = new HashMap<>();
    	 Map<String, Object> knownApTable = new LinkedHashMap<>();
    	 
    	 Map<String, Object> wlanIndex = new LinkedHashMap<>();
    	
    	 Map<String, String> wlan0Index = new LinkedHashMap<>();
    	
    	 Map<String, String> wlan1Index = new LinkedHashMap<>();
    	
    	 Map<String, String> wlan2Index = new LinkedHashMap<>(); 
    	
    	
    	WirelessSettings wifi = new WirelessSettings();


		try {
			

			// With currentDeviceSerial set, only that device's radios are listed. Otherwise every
			// other qualifying AP in the site is listed.
			if (currentDeviceSerial != null) 
			{
				
				wifi = getWifiSettingsDB(currentDeviceSerial, siteId);
	            
				 if (wifi != null) 
				 {
					 
		               
	                	// The three radio MACs go into separate per-band maps keyed by MAC. A
	                	// repeated MAC collapses into one entry.
	                	wlan0Index.put(wifi.getWlanOneMacAddress(), "1,1");
	                	
	                	wlan1Index.put(wifi.getWlanTwoMacAddress(), "1,1");
	                	
	                	wlan2Index.put(wifi.getWlanThreeMacAddress(), "1,1");
	                	
	                	
	            } else {
	                    wifi = saveWifiSettingsDB(currentDeviceSerial, siteId);
	                	
	               	 wlan0Index.put(wifi.getWlanOneMacAddress(), "1,1");
	               	
	               	 wlan1Index.put(wifi.getWlanTwoMacAddress(), "1,1");
	               	
	               	 wlan2Index.put(wifi.getWlanThreeMacAddress(), "1,1");
	                   
	                }
				
			}
			else {
				
				List<Device> apDevices = db1.table("device")     
		                    .whereEq("site_id", siteId)
		                    .andEq("device_type", "AP")
		                    .andIn("status", list)              
		                    .andEq("failed_login",0)
		                    .andNeq("serial", serial)
		                    .selectList("*", Device.class);  
		                    
				
				LOG.info("Add FastRoaming setFastRoamingBody apDevices {}", apDevices);
		


	                if (apDevices != null && !apDevices.isEmpty()) {
	           		 
	                    for (Device device : apDevices) 
	                    {
	                    	wifi = getWifiSettingsDB(device.getSerial(), siteId);
	                    	 
	                        if (wifi != null) 
	                        {
	                          

	                        	wlan0Index.put(wifi.getWlanOneMacAddress(), "1,1");
	                        	
	                        	wlan1Index.put(wifi.getWlanTwoMacAddress(), "1,1");

	                           	wlan2Index.put(wifi.getWlanThreeMacAddress(), "1,1");
	                        
	                        } else {
	                            wifi = saveWifiSettingsDB(device.getSerial(), siteId);
	                                       
	                           	 wlan0Index.put(wifi.getWlanOneMacAddress(), "1,1");
	                           	
	                           	 wlan1Index.put(wifi.getWlanTwoMacAddress(), "1,1");
	                           	
	                           	 wlan2Index.put(wifi.getWlanThreeMacAddress(), "1,1");
	                              
	                           
	                        }

	                                
	                    } 
	                }                
                
			}
			
            
        	 // LinkedHashMap keeps wlan0, wlan1, wlan2 in insertion order in the serialized body.
        	 wlanIndex.put("wlan0", wlan0Index);
        	
        	 wlanIndex.put("wlan1", wlan1Index);
        	 
        	 wlanIndex.put("wlan2", wlan2Index);
        	 
        	 knownApTable.put("knownApTable", wlanIndex);
        	 
        	 apList.put("apList",knownApTable );
        	
        	 requestBody.put("system", apList); 
        	
		}catch (Exception ex) {
			 LOG.info(String.valueOf(ex));	
		}
    	
    	 
    	
    	 LOG.info("Add FastRoaming requestBody {}", requestBody);

    	return requestBody;
    }
      
    
    /**
     * Builds the removal body for one device. Its MACs are marked "0,1" where the add body uses
     * "1,1". The result is never null. It is empty when no wifi settings are stored for the
     * serial.
     */
    private Map<String, Object> generateDeleteFRBody(String serial,Long siteId) 
    
    {
    	
    	LOG.info("Add FastRoaming setFastRoamingBody apDevices serial: {}, siteId: {} ", serial,siteId);
    	
    	 Map<String, Object> requestBody = new HashMap<>();
    	 
    	 Map<String, Object> apList = new HashMap<>();
    	 Map<String, Object> knownApTable = new LinkedHashMap<>();
    	 
    	 Map<String, Object> wlanIndex = new LinkedHashMap<>();
    	
    	 Map<String, String> wlan0Index = new LinkedHashMap<>();
    	
    	 Map<String, String> wlan1Index = new LinkedHashMap<>();
    	
    	 Map<String, String> wlan2Index = new LinkedHashMap<>(); 
    	
    	
    	WirelessSettings wifi = new WirelessSettings();
    	
    	
    	 wifi = getWifiSettingsDB(serial, siteId);
            
		 if (wifi != null) 
		 {
	                    	
			 wlan0Index.put(wifi.getWlanOneMacAddress(), "0,1");
         	
        	 wlan1Index.put(wifi.getWlanTwoMacAddress(), "0,1");
        	
        	 wlan2Index.put(wifi.getWlanThreeMacAddress(), "0,1");
            
        	 wlanIndex.put("wlan0", wlan0Index);
        	
        	 wlanIndex.put("wlan1", wlan1Index);
        	 
        	 wlanIndex.put("wlan2", wlan2Index);
        	 
        	 knownApTable.put("knownApTable", wlanIndex);
        	 
        	 apList.put("apList",knownApTable );
        	
        	 requestBody.put("system", apList); 
                	
                	
         } else {
        	 
        	 LOG.error("Wifi settings not available for the current device : {}",serial);
                }
        
    	return requestBody;
    }
    
    
  /**
   * Sends the site's OKC mobility id to one device, creating and storing the id first if the site
   * has none.
   */
  @Override
  public Msg addOkcRoaming(String serial, Long siteId)
  {
      
	  LOG.info("SwitchInterfaceImpl addOkcRoaming :  {}", serial);
          
      Msg msg = new Msg();
      
      try {
          
          Map<String, Object> requestBody = setOkcRoamingBody(serial,siteId);
                
         
          ProxyRequest proxyRequest = new ProxyRequest("POST", serial);
                
         proxyRequest.setPath("/api/v2/okcRoaming");

         
          proxyRequest.getHeaders().put("r_timeout", String.valueOf(300 * 1000));

          LOG.info("Add addOkcRoaming request body {}", ONode.stringify(requestBody));
          

          proxyRequest.setBody(ONode.stringify(requestBody));

          msg = call(proxyRequest);

          LOG.info("Add addOkcRoaming response msg {}", msg);
          
          // Only respCode 0 from the device becomes SUCCESS. Every other code collapses to
          // UNKONOW_ERROR.
          if (msg.getResp().getRespCode() == 0) {
          	
          	msg.setRespCode(ErrorCode.SUCCESS);
          	
      
          } else {
          	
          	msg.setRespCode(ErrorCode.UNKONOW_ERROR);
          	
          }

          LOG.info("Add addOkcRoaming response {}", msg);
          
      } catch (Exception ex) {
          LOG.error("Add addOkcRoaming Exception ", ex);
          msg.setRespCode(ErrorCode.UNKONOW_ERROR);

      }
      
     
      return msg;
  }
    
    private Map<String, Object> setOkcRoamingBody(String serial, Long siteId) 
    {
    
      LOG.info("setOkcRoamingBody Serial: {}", serial);

      
        String mobilityId = "";
            
            OkcRoaming okc=deviceService.getOkcBySite(siteId);
            
            // An existing row counts only when its id is non-null and non-zero. Otherwise a new
            // random id is generated and stored for the site.
            if(okc != null && (okc.getId() != null && okc.getId() != 0L)) 
            {
                
                mobilityId = okc.getMobilityId();
                
            }
            else
            {
                OkcRoaming okcDto = new OkcRoaming();
                
                // toHexString drops leading zeros, so the id is 1 to 8 hex digits. For example,
                // 255 gives "FF" and -1 gives "FFFFFFFF".
                String hexValue = Integer.toHexString(random.nextInt()).toUpperCase();
                
                LOG.info("setOkcRoamingBody hexValue : {}", hexValue);
                
                okcDto.setSiteId(siteId);
                
                okcDto.setMobilityId(hexValue);
                
                try {
                    // If this insert throws SQLException, mobilityId stays empty and the request
                    // still goes out with an empty mobilityId.
                    db1.table("okc_roaming").setEntity(okcDto).insert();
                
                    mobilityId = hexValue;
                
                } catch (SQLException ex) {
                
                    LOG.info("setOkcRoamingBody SQLException : {}", ex.getMessage());
                }
                
            }
            
                LOG.info("setOkcRoamingBody mobilityId: {}", mobilityId);
        
            // This list only feeds the log line below. apSerialList returns null on a query error,
            // and the size() call then throws into the caller's catch, which reports
            // UNKONOW_ERROR.
            List<String> apSerials = apSerialList(siteId);
            
            LOG.info("setOkcRoamingBody Serial count : {}", apSerials.size());

            Map<String, Object> okcRoamingVal = new HashMap<>();

            Map<String, Object> mobilityIdVal = new HashMap<>();

            mobilityIdVal.put("mobilityId", mobilityId);

            okcRoamingVal.put("okcRoaming", mobilityIdVal);            

            LOG.info("setOkcRoamingBody request body: {}", okcRoamingVal);

            return okcRoamingVal;

    }

    
   /**
    * Posts the mesh mode to the device. The mode is first read back from the same device, so this
    * makes two proxied calls.
    */
   @Override
   public Msg enableInstantMesh(String serial)
   {
       LOG.info("SwitchInterfaceImpl enableInstantMesh : {}", serial);
           
       Msg msg = new Msg();
           
       try {
           
           Map<String, Object> requestBody = enablingMeshBody(serial);
               
           
           ProxyRequest proxyRequest = new ProxyRequest("POST", serial);
               
           proxyRequest.setPath("/api/v2/instantMesh");

           
           proxyRequest.getHeaders().put("r_timeout", String.valueOf(300 * 1000));

           LOG.info("enableInstantMesh request body {}", ONode.stringify(requestBody));

           proxyRequest.setBody(ONode.stringify(requestBody));
           
           msg = call(proxyRequest);

           LOG.info("enableInstantMesh response msg {}", msg);
           
           if (msg.getResp().getRespCode() == 0) {
           	
           	msg.setRespCode(ErrorCode.SUCCESS);
           	
       
           } else {
           	
           	msg.setRespCode(ErrorCode.UNKONOW_ERROR);
           	
           }
                        
           LOG.info("enableInstantMesh response {}", msg);
           
       } catch (Exception ex) {
           LOG.error("enableInstantMesh Exception ", ex);
           msg.setRespCode(ErrorCode.UNKONOW_ERROR);

       }
       
      
       return msg;
   }
   
   private Map<String, Object> enablingMeshBody(String serial)
   {
          
           Map<String, Object> requestBody = new HashMap<>();

           Map<String, Object> instantMeshSettings = new HashMap<>();

           Map<String, Object> imAdvanced = new HashMap<>();

           Map<String, Object> imAdvancedVal = new HashMap<>();
          

           String meshMode = getMeshStatus(serial);
           // Only modes "3" and "4" are sent back unchanged. Anything else, including the empty
           // string from a failed status read, is sent as "1".
           if (meshMode.equalsIgnoreCase("3") || meshMode.equalsIgnoreCase("4") ) {
            imAdvancedVal.put("setMeshMode", meshMode);
           }else{
             imAdvancedVal.put("setMeshMode", "1");   
           }
                     

           imAdvanced.put("imAdvanced", imAdvancedVal);
           

           instantMeshSettings.put("instantMeshSettings", imAdvanced);

           requestBody.put("system",instantMeshSettings);
           
           LOG.info("enablingMeshBody request body: {}", requestBody);

           return requestBody;

   }
   
   /**
    * Returns the device's current mesh mode as text, or the empty string when the call fails or
    * reports a non-zero code.
    */
   public String getMeshStatus(String serial) {  
            
       String meshValue="";        
       Msg responseMsg = null;    
       LOG.info("SwitchInterfaceImpl getMeshStatus : {}", serial);
       
       try {
           ProxyRequest proxyRequest = new ProxyRequest("GET", serial);
           proxyRequest.setPath("/api/v2/instantMeshStatus");          
           proxyRequest.getHeaders().put("r_timeout", String.valueOf(300 * 1000));
           responseMsg = call(proxyRequest);                   
           if (responseMsg.getResp().getRespCode() == 0) { 
               // The whole Msg object is loaded into a node tree, so the path below must match its
               // serialized field layout.
               ONode meshStatusNode = ONode.load(responseMsg);
               // A missing or non-zero respCode leaves meshValue as the empty string. The JSON
               // path read here is system.monitor.instantMesh.getMeshDetails.mode.
               meshValue=String.valueOf(meshStatusNode.get("system").get("monitor").get("instantMesh").get("getMeshDetails").get("mode"));
           } 

           LOG.info("SwitchInterfaceImpl getMeshStatus : {} ", responseMsg);
       }  catch (Exception e) {
           LOG.error("Getting Wireless Settings Error", e);
       }           
       

       return meshValue;
   }
   
   
   /*Add instant mesh*/        

   @Override
   public Msg addInstantMesh(String serial, Long siteId)
   {
       LOG.info("SwitchInterfaceImpl addInstantMesh : {}", serial);
           
       Msg msg = new Msg();
           
       try {
           
           Map<String, Object> requestBody = addInstantMeshBody(serial,siteId);
           

           
           ProxyRequest proxyRequest = new ProxyRequest("POST", serial);
               
           proxyRequest.setPath("/api/v2/instantMeshSetting");
                                                   
           proxyRequest.getHeaders().put("r_timeout", String.valueOf(300 * 1000));

           LOG.info("addInstantMesh request body {}", ONode.stringify(requestBody));

           proxyRequest.setBody(ONode.stringify(requestBody));
           
           msg = call(proxyRequest);

           LOG.info("addInstantMesh response msg {}", msg);
           
           if (msg.getResp().getRespCode() == 0) {
           	
           	msg.setRespCode(ErrorCode.SUCCESS);
           	
       
           } else {
           	
           	msg.setRespCode(ErrorCode.UNKONOW_ERROR);
           }
           
       
           LOG.info("addInstantMesh response {}", msg);
           
       } catch (Exception ex) {
           LOG.error("addInstantMesh Exception ", ex);
           msg.setRespCode(ErrorCode.UNKONOW_ERROR);

       }
       
       return msg;
   }

    /**
     * Builds the instant mesh body from the site's stored mesh id and all AP serials in the site.
     */
    public Map<String, Object> addInstantMeshBody(String serial, Long siteId)

    {
        LOG.info("addInstantMeshBody Serial: {}", serial);

        String instantMeshId = "";
            
            Mesh mesh = deviceService.getMeshBySite(siteId); 
            
            // Same rule as the OKC id: a row with a null or zero id is treated as absent, and a
            // fresh id is generated.
            if(mesh != null && (mesh.getId() != null && mesh.getId() != 0L)) 
            {
                
                instantMeshId = mesh.getInstantMeshId();
                
            }
            else
           
            {
                Mesh meshDto = new Mesh();
                
                String hexValue = Integer.toHexString(random.nextInt()).toUpperCase();
               
                LOG.info("addInstantMeshBody hexValue : {}", hexValue);
                
                meshDto.setSiteId(siteId);
                
                meshDto.setInstantMeshId(hexValue);
                
                try {
                    // A failed insert leaves instantMeshId empty, but the body is still built and
                    // sent.
                    db1.table("mesh").setEntity(meshDto).insert();
                
                    instantMeshId = hexValue;
               
                } catch (SQLException ex) {
               
                    LOG.info("addInstantMeshBody SQLException : {}", ex.getMessage());
                }
                
            }
            
                LOG.info("addInstantMeshBody instantMeshId: {}", instantMeshId);
        
            // If the query fails this is null, and the size() calls below throw into
            // addInstantMesh's catch.
            List<String> apSerials = apSerialList(siteId);
            
            LOG.info("addFastRoamingBody Serial count : {}", apSerials.size());

            Map<String, Object> requestBody = new HashMap<>();

            Map<String, Object> instantMeshSettings = new HashMap<>();

            Map<String, Object> setlocationAPList = new HashMap<>();

            Map<String, Object> setlocationAPListVal = new HashMap<>();

            setlocationAPListVal.put("instantMeshId", instantMeshId);

            // numAPs is sent as a string, so three AP serials in the site give "3". Every AP in
            // the site counts here, whatever its status.
            setlocationAPListVal.put("numAPs", String.valueOf(apSerials.size()));

            setlocationAPListVal.put("serialNumbers",apSerials);            

            setlocationAPList.put("setlocationAPList", setlocationAPListVal);
            
            instantMeshSettings.put("instantMeshSettings", setlocationAPList);

            requestBody.put("system",instantMeshSettings);
            
            LOG.info("addInstantMeshBody request body: {}", requestBody);

            return requestBody;

    }
    
    
    /*mesh onboard check*/
   
    @Override
    public Msg meshOnboardCheck(String serial){
     
        LOG.info("SwitchInterfaceImpl meshOnboardCheck : {}", serial);
            
        Msg msg = new Msg();
            
        try {
            
            Map<String, Object> requestBody = meshOnboardCheckBody();
                
            
            ProxyRequest proxyRequest = new ProxyRequest("POST", serial);
                
            proxyRequest.setPath("/api/v2/instantMeshOnboardCheck");

            
            proxyRequest.getHeaders().put("r_timeout", String.valueOf(300 * 1000));

            LOG.info("meshOnboardCheck request body {}", ONode.stringify(requestBody));

            proxyRequest.setBody(ONode.stringify(requestBody));
            
            msg = call(proxyRequest);

            LOG.info("meshOnboardCheck response msg {}", msg);
            
            if (msg.getResp().getRespCode() == 0) {
            	
            	msg.setRespCode(ErrorCode.SUCCESS);
            	
        
            } else {
            	
            	msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            	
            }
                        
            LOG.info("meshOnboardCheck response {}", msg);
            
        } catch (Exception ex) {
            LOG.error("meshOnboardCheck Exception ", ex);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);

        }
        
       
        return msg;
    	
    }

    /**
     * The body is fixed: system.monitor.instantMesh.firstConfig set to an empty string on every
     * call.
     */
    private static Map<String, Object> meshOnboardCheckBody(){
           
            Map<String, Object> requestBody = new HashMap<>();

            Map<String, Object> monitor = new HashMap<>();

            Map<String, Object> instantMesh = new HashMap<>();

            Map<String, Object> instantMeshVal = new HashMap<>();

            instantMeshVal.put("firstConfig", "");

            instantMesh.put("instantMesh", instantMeshVal);

            monitor.put("monitor", instantMesh);

           
            
            requestBody.put("system",monitor);
            
            LOG.info("meshOnboardCheckBody request body: {}", requestBody);

            return requestBody;


    }
    /*Login password check for AP*/
    
    
     @Override
     public Msg checkAPLoginPassword(String ipAddress,String username, String password,DiscoveryDevices discoveryDevice){
        LOG.info("checkAPLoginPassword ipAddress: {}", ipAddress);
        Msg msg=new Msg();

        // A null password becomes empty, so both the key derivation and the JSON body always get a
        // string.
        if(password==null){
            password="";
        }

        String message="";
        // A UUID without dashes is 32 hex characters. It is sent as the lhttpdsid cookie and
        // returned with the token on success, so later calls can reuse the same session.
        String sessionID = UUID.randomUUID().toString().replaceAll("-", "");

        try{
            URL url= null;
            Map m=new HashMap();
            Map m1=new HashMap();
            m.put("user",m1);
            m1.put("name",username);
            // The device is contacted directly on port 4443, not through the proxy used by the
            // other calls.
            url=new URL("https://"+ipAddress+":4443/api/v2/login");
            LOG.info("checkAPLoginPassword url: {}", url);

            // For AP devices the password is sent only in PBKDF2-derived form. Other device types
            // get it as given.
            if (discoveryDevice.getDeviceType().equalsIgnoreCase("AP")){
             m1.put("password",AesEncodeDecode.encryptPasswordWithPBKDF2(password,"PBKDF2_SALT_PLACEHOLDER"));   
            } else{
              m1.put("password",password);  
            }
            // The cast assumes an http(s) URL, which the https prefix above guarantees.
            URLConnection rulConnection=url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            // 设置是否向httpUrlConnection输出
            conn.setDoOutput(true);
            // Post 请求不能使用缓存
            conn.setUseCaches(false);
            // 设定参数的格式
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Cookie","lhttpdsid=" + sessionID);

            // 设置连接主机超时（单位：毫秒）
            conn.setConnectTimeout(5000);
            // 设置从主机读取数据超时（单位：毫秒）
            conn.setReadTimeout(60*1000*5); //5分钟
            String body = ONode.stringify(m);
            LOG.info("checkAPLoginPassword user: {}", username);

            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");

            writer.write(body);
            writer.flush();

            //开始链接
            conn.connect();

            InputStream inputStream = conn.getInputStream();

            // The response is read in 20480-byte chunks and joined into one string before parsing.
            byte[] data = new byte[1024*20];
            int length=0;
            StringBuilder sb=new StringBuilder();
            while((length=inputStream.read(data))!=-1){
                String s=new String(data,0,length,"utf-8");
                sb.append(s);
            }

            message=StreamUtil.filterCode(sb.toString());

            LOG.info("login ip:{}, res:{}", ipAddress, message);


           inputStream.close();
           conn.disconnect();
         }catch (SocketTimeoutException e) {
              // A timeout, like any other failure here, leaves message empty, and that is reported
              // below as IO_EXCEPTION.
              LOG.error("login connection timed out: {}", e.getMessage());
        }catch(Exception e){
            LOG.error("login error:", e);
        }

        //判断返回值是否为空
        if (StringUtil.isEmpty(message)) {
            //返回空字符
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
        }else {
            //返回正常
            //先解析返回数据
            ONode load = ONode.load(message);
            //获取数字回值
            msg.setResp(ONode.deserialize(load.get("response").getString(), Resp.class));
            //0认证成功 -38限制重连时间  -26用户密码错误
            if (msg.getResp().getRespCode() == 0){
                Map userMap = new HashMap();
                // The user object is read only when respCode is 0. security_token comes from that
                // object, and String.valueOf turns a missing value into "null".
                userMap.put("user",ONode.deserialize(load.get("user").getString(),Map.class));
                //获取token
                String token = String.valueOf(((Map) userMap.get("user")).get("security_token"));
                // The same session id sent in the cookie is returned, because the token belongs to
                // that session.
                msg.put("session_id",sessionID);
                msg.put("security_token",token);
                //认证成功
                msg.setRespCode(ErrorCode.SUCCESS);
            }else if (msg.getResp().getRespCode() == -38){
                msg.setRespCode(ErrorCode.USER_SESSION_LIMIT_EXCEEDED);
            }else  if (msg.getResp().getRespCode() == -26){
                //密码错误
                msg.setRespCode(ErrorCode.SWITH_PASSWORD_ERROR);
            }else {
                // Any response code other than 0, -38 or -26 becomes UNKONOW_ERROR.
                msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            }


        }
        LOG.info("checkAPLoginPassword res: {}", msg);

        return msg;
     }
      /*SERIAL LIST*/
    @Override
    public List<String> apSerialList(Long siteId) 
    {
        try {
            LOG.info("apSerialList siteid {} ",siteId);
            // Only the serial column is selected, so the other Device fields are not filled.
            // Unlike the fast-roaming query, status and failed_login are not filtered.
            List<Device> devicelist = db1.table("device")     
                    .whereEq("site_id", siteId)
                    .andEq("device_type", "AP")
                    .selectList("serial", Device.class);

            LOG.debug("SwitchInterfaceImpl list devicelist from db {}", ONode.stringify(devicelist));
            
            List<String> apSerials = new ArrayList<>();          
            
            if (devicelist != null && !devicelist.isEmpty()) 
            {
            	
                // Order follows the query result. A null serial in a row would pass through as a
                // null list entry.
                apSerials = devicelist.stream()
                .map(Device::getSerial)
                .collect(Collectors.toList());
                
            }

            LOG.info("apSerialList apSerials {} ",apSerials);

            return apSerials;
          
        } catch (Exception ex) {
            LOG.error("query device list error", ex);

            // Returns null rather than an empty list on error, and callers that call size()
            // directly will throw.
            return null;
        }
    }

    /**
     * Reads the current wireless settings from the device, then updates the existing row by id, or
     * inserts when no row exists for this site and serial. On SQLException the fetched settings
     * are still returned.
     */
    @Override
    public WirelessSettings saveWifiSettingsDB(String serial, Long siteId) {
        LOG.info("SwitchInterfaceImpl saveWifiSettingsDB {} {}",serial,siteId);
        long wifiId = 0;
        WirelessSettings getWifiRespose = new WirelessSettings();
        // The stored row is looked up before the device call, because its id decides between
        // update and insert.
        WirelessSettings getWifi = getWifiSettingsDB(serial, siteId);
        LOG.info("SwitchInterfaceImpl saveWifiSettingsDB getWifi : {}",getWifi);
        try {
            getWifiRespose = wireLessSettings(serial, siteId);
            if(getWifi != null  && getWifi.getId() != null){
                wifiId = db1.table("wireless_settings").whereEq("id", getWifi.getId()).setEntity(getWifiRespose).update();
            }else{
                wifiId = db1.table("wireless_settings").setEntity(getWifiRespose).insert();
            }
            LOG.info("SwitchInterfaceImpl saveWifiSettingsDB wifiId : {}",wifiId);
        } catch (SQLException ex) {
            LOG.info("SwitchInterfaceImpl saveWifiSettingsDB SQLException",ex);
        }
        LOG.info("SwitchInterfaceImpl saveWifiSettingsDB getWifiRespose : {}",getWifiRespose);
        return getWifiRespose;
    }

    /**
     * Looks up one row by site and serial. On SQLException it returns an empty WirelessSettings
     * rather than null. Callers test both null and a null id, so either form counts as no row.
     */
    @Override
    public WirelessSettings getWifiSettingsDB(String serial, Long siteId) {
        LOG.info("SwitchInterfaceImpl getWifiSettingsDB {}",siteId);
        WirelessSettings wifi = new WirelessSettings();
        try {
            wifi = db1.table("wireless_settings")
                    .whereEq("site_id", siteId)
                    .andEq("serial", serial)
                    .selectItem("*", WirelessSettings.class);
            LOG.info("SwitchInterfaceImpl getWifiSettingsDB details from db {}",ONode.stringify(wifi));
        } catch (SQLException ex) {
            LOG.info("SwitchInterfaceImpl getWifiSettingsDB SQLException",ex);
        }
        return wifi;
    }

    @Override
    public void removeWifiSettingsDB(String serial, Long siteId) {
        try {
            WirelessSettings wifi = getWifiSettingsDB(serial,siteId);
            if (wifi != null && wifi.getId() != null) {
                db1.table("wireless_settings")
                        .whereEq("id", wifi.getId())
                        .delete();
            } else {
                LOG.info("WirelessSettings retrieved with empty for serial: {} site : {}", serial, siteId);
            }
        }catch (SQLException ex){
            LOG.info("SwitchInterfaceImpl removeWifiSettingsDB SQLException",ex);
        }
    }

    /**
     * Fetches the AP's wireless info through the proxy. Fields are filled only when respCode is 0;
     * otherwise the returned object has no siteId, serial or MAC addresses. Any exception,
     * including a missing system or monitor node, is logged, and whatever was already set is
     * returned.
     */
    public WirelessSettings wireLessSettings(String serial, Long siteId) {
        WirelessSettings wifiSettings = new WirelessSettings();
        LOG.info("SwitchInterfaceImpl wireLessSettings : {}",serial);
        try {
            ProxyRequest proxyRequest = new ProxyRequest("GET", serial);
            proxyRequest.setPath("/api/v2/wirelessSettings");
            proxyRequest.getHeaders().put("r_timeout", String.valueOf(300000));
            Msg apWireLessInfo = call(proxyRequest);
            if(apWireLessInfo.getResp().getRespCode() == 0){
                LOG.info("SwitchInterfaceImpl apWireLessInfo : {} ",ONode.load(apWireLessInfo));
                ONode wireLessInfoLoad = ONode.load(apWireLessInfo);
                ONode wireLessInfoSystem = wireLessInfoLoad.get("system").get("monitor");
                LOG.info("SwitchInterfaceImpl WireLessInfoSystem : {} ",wireLessInfoSystem);
                wifiSettings.setSiteId(siteId);
                wifiSettings.setSerial(serial);
                // wlan0, wlan1 and wlan2 map in order to the One, Two and Three MAC fields.
                wifiSettings.setWlanOneMacAddress(wireLessInfoSystem.get("macAddress").get("wlan0").getString());
                wifiSettings.setWlanTwoMacAddress(wireLessInfoSystem.get("macAddress").get("wlan1").getString());
                wifiSettings.setWlanThreeMacAddress(wireLessInfoSystem.get("macAddress").get("wlan2").getString());
            }
            LOG.info("SwitchInterfaceImpl wifiSettings : {} ",wifiSettings);
        } catch (Exception e) {
            LOG.error("Getting Wireless Settings Error", e);
        }
        return wifiSettings;
    }

    @Override
    public Msg addApLocationToAgent(Device ds, String serial, String countryCode) {
        LOG.info("SwitchInterfaceImpl addApLocationToAgent AP :");
        Msg msg = new Msg();
        try {
            Map<String, String> requestBody = new HashMap<>();
            requestBody.put("countryCode",countryCode);
            LOG.info("addApLocationToAgent add country request body :  {}",requestBody);
            ProxyRequest proxyRequest = new ProxyRequest("POST", serial);
            proxyRequest.setPath("/api/v2/countryRegion");
            proxyRequest.getHeaders().put("r_timeout", String.valueOf(300000));
            proxyRequest.setBody(ONode.stringify(requestBody));
            msg = formApUrlConnection(ds, null, proxyRequest);
            LOG.info("addApLocationToAgent add country response msg :  {}",msg);
            if(msg.getResp().getRespCode()==0) {
                msg.setRespCode(ErrorCode.SUCCESS);
            }else{
                msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            }
        } catch (Exception ex) {
            LOG.error("addApLocationToAgent add country Exception : ",ex);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    @Override
    public Msg getApLocationFromAgent(String serial, Device ds) {
        Msg responseMsg = null;
        LOG.info("SwitchInterfaceImpl getApLocationFromAgent : {}", serial);
        try {
            ProxyRequest proxyRequest = new ProxyRequest("GET", serial);
            proxyRequest.setPath("/api/v2/countryRegion");
            proxyRequest.getHeaders().put("r_timeout", String.valueOf(300000));
            responseMsg = formApUrlConnection(ds, null, proxyRequest);
            LOG.info("SwitchInterfaceImpl getApLocationFromAgent : {} ", ONode.load(responseMsg));

        } catch (Exception e) {
            LOG.error("getApLocationFromAgent - Getting Wireless Settings Error : ", e);
            responseMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return responseMsg;
    }

    @Override
    public Msg getApRegion(String ip, String sessionID, String token) {
        LOG.info("SwitchInterfaceImpl getApRegion");
        Msg msg = new Msg();


        try {
            LOG.info("creating url connection for getApRegion");
            // Unlike the proxied calls, this goes straight to the AP on port 4443. It
            // authenticates with the session cookie and the Security token.
            URL url = new URL("https://" + ip + ":4443/api/v2/countryRegion");
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("GET");
            // Connect waits 1 s and read waits 30 s. A slow or unreachable AP ends in the catch,
            // and an empty Msg is returned.
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(30000);
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestProperty("Cookie", "lhttpdsid=" + sessionID);
            conn.setRequestProperty("Security", token);
            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");

            conn.connect();

            InputStream inputStream = conn.getInputStream();

            byte[] data = new byte[20480];
            StringBuilder sb = new StringBuilder();
            int length = 0;

            while ((length = inputStream.read(data)) != -1) {
                String s = new String(data, 0, length, Charset.forName("utf-8"));
                sb.append(s);
            }
            String message = StreamUtil.filterCode(sb.toString());
            LOG.info("getApRegion response {}", message);
            if (!StringUtil.isEmpty(message)) {
                Map load = ONode.deserialize(message, Map.class);
                // The "response" key becomes the Msg's Resp, and every other top-level key is
                // copied into the Msg unchanged.
                load.forEach((k, v) -> {
                    if ("response".equals(k)) {
                        msg.setResp(ONode.deserialize(ONode.stringify(v), Resp.class));
                    } else {
                        msg.put(k, v);
                    }
                });
            }
            inputStream.close();
            conn.disconnect();

            LOG.info("getApRegion response {}", msg);
        } catch (Exception e) {
            LOG.error("getApRegion error:", e);
        }
        return msg;
    }

    @Override
    public Msg apLogout(String ip,String sessionID,String token) {
        LOG.info("SwitchInterfaceImpl apLogout for {}",ip);
        Msg msg = new Msg();
        String message = "";

        try {
            Map m = new HashMap();
            URL url = new URL("https://" + ip + ":4443/api/v2/logout");
            URLConnection rulConnection = url.openConnection();
            HttpURLConnection conn = (HttpURLConnection) rulConnection;
            conn.setRequestMethod("POST");
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);

            conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            conn.setRequestProperty("Cookie", "lhttpdsid=" + sessionID);
            conn.setRequestProperty("Security", token);
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(300000);
            // Serializing the empty map sends an empty JSON object as the body.
            String body = ONode.stringify(m);
            LOG.info("apLogout body: {}", body);
            OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
            writer.write(body);
            writer.flush();

            // getOutputStream above already opened the connection, so this connect() has no
            // further effect. The body must be written before getInputStream sends the request.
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
            LOG.info("aplogout ip:{}, res:{}", ip, message);
            inputStream.close();
            conn.disconnect();

        } catch (SocketTimeoutException e){
            LOG.error("aplogout connection timed out: {}", e.getMessage());
        } catch (Exception e) {
            LOG.error("login error:", e);
        }

        // message stays empty after a timeout or any other failure, and that case is reported as
        // IO_EXCEPTION. Otherwise the outcome comes from the respCode inside the "response" node.
        if (StringUtil.isEmpty(message)) {
            msg.setRespCode(ErrorCode.IO_EXCEPTION);
        } else {
            ONode load = ONode.load(message);
            LOG.info("aplogout load res: {}", load);
            msg.setResp(ONode.deserialize(load.get("response").getString(), Resp.class));
            if(msg.getResp().getRespCode()==0) {
                msg.setRespCode(ErrorCode.SUCCESS);
            }else{
                msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            }
        }
        LOG.info("aplogout res: {}", msg);
        return msg;
    }

    /**
     * Returns 0 when the port's link is down or LAN5 is serving as WAN, 1 when the link is up, and
     * -1 on any failure. Failures include a failed deviceInfo or interface call, no interface with
     * a matching ifindex, a non-numeric linkState, a linkState that is neither the up nor the down
     * value, or any exception. A null lanId falls back to the device's own lanId.
     */
    @Override
    public int getRouterStatus(Device device, Integer lanId){
        try {
            if(lanId == null){
                lanId = device.getLanId();
            }
            LOG.info("triggered: getRouterStatus: {}", lanId);
            // Three threads cover the three possible requests, so none of them queues behind
            // another.
            ExecutorService executorService = Executors.newFixedThreadPool(3);
            Integer finalLanId = lanId;
            Future<Msg> interfaceRouterMsgFuture = executorService.submit(() -> {
                LOG.info("started calling {}: at {}", "/api/v2/interface", LocalDateTime.now());
                ProxyRequest proxyRequest = new ProxyRequest("GET", device.getSerial());
                proxyRequest.setPath("/api/v2/interface");
                return formApUrlConnection(device,null,proxyRequest);
            });
            Future<Msg> deviceInfoMsgFuture = executorService.submit(() -> {
                LOG.info("started calling {}: at {}", "/api/v2/deviceInfo", LocalDateTime.now());
                ProxyRequest proxyRequest = new ProxyRequest("GET", device.getSerial());
                proxyRequest.setPath("/api/v2/deviceInfo");
                return formApUrlConnection(device,null,proxyRequest);
            });
            Future<Msg> wanProfilesRouterMsgFuture = null;
            // The wanProfiles request is made only for port 5. That port can be switched to WAN,
            // in which case it reports 0 even with its link up.
            if (finalLanId == 5) {
                wanProfilesRouterMsgFuture = executorService.submit(() -> {
                    LOG.info("started calling {}: at {}", "/api/v2/wanProfiles", LocalDateTime.now());
                    ProxyRequest proxyRequest = new ProxyRequest("GET", device.getSerial());
                    proxyRequest.setPath("/api/v2/wanProfiles");
                    return formApUrlConnection(device,null,proxyRequest);
                });
            }
            // let the submitted calls finish, then release the pool threads
            executorService.shutdown();

            // Each get() blocks until its request finishes. Because all requests already run in
            // parallel, the order of the waits does not matter. A request that throws surfaces
            // here as ExecutionException and ends in -1.
            Msg interfaceRouterMsg = interfaceRouterMsgFuture.get();
            Msg deviceInfoRouterMsg = deviceInfoMsgFuture.get();
            Msg wanProfilesRouterMsg = null;
            if (wanProfilesRouterMsgFuture != null) {
                wanProfilesRouterMsg = wanProfilesRouterMsgFuture.get();
            }

            // deviceInfo is checked before the interface result because its firmware version
            // decides how linkState is read.
            if (deviceInfoRouterMsg.getResp().getRespCode() != 0) {
                return -1;
            }



            String deviceFwVersion = ONode.load(deviceInfoRouterMsg.get("deviceInfo")).get("sysFWVersion").getString();

            // link state values are inverted after firmware 2.4.1.16
            int ROUTER_LINK_DOWN, ROUTER_LINK_UP;
                // A compare result of zero or less keeps 0 as down and 1 as up. Any other result
                // swaps the two.
                if (VersionUtils.compareVersion(deviceFwVersion, "2.4.1.16") <= 0) {
                    ROUTER_LINK_DOWN = 0;
                    ROUTER_LINK_UP = 1;
                } else {
                    ROUTER_LINK_DOWN = 1;
                    ROUTER_LINK_UP = 0;
                }

            if (interfaceRouterMsg.getResp().getRespCode() != 0) {
                LOG.error("interfaceRouterMsg failed {}", ONode.stringify(interfaceRouterMsg));
                return -1;
            }

            ArrayList<HashMap<String, Object>> ifConfig = ONode.deserialize(ONode.stringify(interfaceRouterMsg.get("ifConfig")), ArrayList.class);
            Integer finalLanId1 = lanId;
            // Both sides are compared as strings, so an ifindex that deserializes as any numeric
            // type still matches lanId. An entry without ifindex throws and ends in -1.
            Optional<HashMap<String, Object>> optionalInterface = ifConfig.stream().filter(eachRouterInterface -> eachRouterInterface.get("ifindex").toString().equals(finalLanId1.toString())).findFirst();
            if (optionalInterface.isPresent()) {
                try {
                    LOG.info("optionalInterface present {}", optionalInterface.get());
                    // linkState is parsed from its string form. A non-numeric value is caught
                    // below and gives -1.
                    int linkState = Integer.parseInt(optionalInterface.get().get("linkState").toString());
                    if (linkState == ROUTER_LINK_DOWN) {
                        return 0;
                    } else if (linkState == ROUTER_LINK_UP && wanProfilesRouterMsg == null) {
                        return 1;
                    } else if (linkState == ROUTER_LINK_UP && wanProfilesRouterMsg.getResp().getRespCode() == 0) {
                        ArrayList<HashMap<String, Object>> wanProfiles = ONode.deserialize(ONode.stringify(wanProfilesRouterMsg.get("wanProfiles")), ArrayList.class);
                        // Profile wanIdx "1" with enabled "1" means the port is carrying WAN, so
                        // it is reported as 0. A missing or disabled profile keeps the port as 1.
                        Optional<HashMap<String, Object>> optionalWlanIndex1 = wanProfiles.stream().filter(eachWlanProfile -> eachWlanProfile.get("wanIdx").toString().equals("1")).findFirst();
                        if (optionalWlanIndex1.isPresent() && optionalWlanIndex1.get().get("enabled").toString().equals("1")) {
                            LOG.info("LAN5 port is converted to WAN, wanProfiles: {}", ONode.stringify(wanProfiles));
                            return 0;
                        } else {
                            return 1;
                        }
                    }
                } catch (NumberFormatException npe) {
                    LOG.error("handled NumberFormatException: ", npe);
                    return -1;
                }
            } else {
                LOG.error("optionalInterface missing {}", ONode.stringify(ifConfig));
            }
            return -1;
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            LOG.error("getPortStatsByDevice(): Exception occurred", e);
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            return -1;
        }catch (Exception se) {
            LOG.error("handled General exception: ", se);
            return -1;
        }
    }

    @Override
    public List<Device> getAllDevice() throws SQLException {
        return db1.table("device").selectList("*",Device.class);
    }

    @Override
    public Msg logoutSession(Device device) {
        ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
        proxyRequest.setPath("/api/v2/logout");
        proxyRequest.setBody(ONode.stringify(new HashMap<>()));
        Msg logoutMsg = formApUrlConnection(device, null, proxyRequest);

        if (logoutMsg.getResp().getRespCode() != 0) {
            LOG.error("failed to logged out of session for device:{}, resp:{}", device.getSerial(), ONode.stringify(logoutMsg));
        } else {
            LOG.info("successfully logged out of session for device:{}, resp:{}", device.getSerial(), ONode.stringify(logoutMsg));
        }
        return logoutMsg;
    }
    @Override
    public Msg getAllStaticRoutes(Device device) {
        LOG.info("getAllStaticRoutes");
        Msg msg = new Msg();
        try {
            ProxyRequest proxyRequest = new ProxyRequest("GET", device.getSerial());
            proxyRequest.setPath("/api/v2/staticRoute");
             msg = call(proxyRequest);
            if(msg.getResp().getRespCode()==0) {
                LOG.info("getAllStaticRoutes: {}", msg);
                msg.setRespCode(ErrorCode.SUCCESS);
            }else{
                msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            }
            LOG.info("getAllStaticRoutes response {}", msg);
        } catch (Exception e) {
            LOG.error("getAllStaticRoutes error:", e);
        }
        return msg;
    }

    @Override
    public Msg addStaticRoutes(Device device,List<StaticRoute> staticRouteList) {
        LOG.info("addStaticRoute {}", ONode.stringify(staticRouteList));
        Msg msg = new Msg();
        try {
            Map requestBody = new HashMap();
            requestBody.put("addStaticRoute", staticRouteList);
            LOG.info("Request"+ONode.stringify(requestBody));
            ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
            proxyRequest.setPath("/api/v2/staticRoute");
            proxyRequest.setBody(ONode.stringify(requestBody));
             msg = call(proxyRequest);
            if(msg.getResp().getRespCode()==0) {
                LOG.info("addStaticRoute: {}", msg);
                msg.setRespCode(ErrorCode.SUCCESS);
            }else if (msg.getResp().getRespCode() == 701) {
                msg.setRespCode(ErrorCode.INVALID_STATIC_ROUTE_NAME);
            }else if(msg.getResp().getRespCode() == 705) {
                msg.setRespCode(ErrorCode.INVALID_NETWORK_ADDRESS);
            }else{
                msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            }
            LOG.info("addStaticRoute response {}", msg);
        } catch (Exception e) {
            LOG.error("addStaticRoute error:", e);
        }
        return msg;
    }

    @Override
    public Msg editStaticRoutes(Device device,List<StaticRoute> staticRouteList) {
        LOG.info("editStaticRoutes");
        Msg msg = new Msg();
        try {
            Map requestBody = new HashMap();
            requestBody.put("editStaticRoute", staticRouteList);
            ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
            proxyRequest.setPath("/api/v2/staticRoute");
            proxyRequest.setBody(ONode.stringify(requestBody));
             msg = call(proxyRequest);
            if(msg.getResp().getRespCode()==0) {
                LOG.info("editStaticRoutes: {}", msg);
                msg.setRespCode(ErrorCode.SUCCESS);
            }else{
                msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            }
            LOG.info("editStaticRoutes response {}", msg);
        } catch (Exception e) {
            LOG.error("editStaticRoutes error:", e);
        }
        return msg;
    }

    @Override
    public Msg getAllTrafficRules(Device device) {
        LOG.info("getAllTrafficRules");
        Msg msg = new Msg();
        try {
            ProxyRequest proxyRequest = new ProxyRequest("GET", device.getSerial());
            proxyRequest.setPath("/api/v2/getTrafficRule");
            msg = call(proxyRequest);
            if(msg.getResp().getRespCode()==0) {
                LOG.info("getAllTrafficRules: {}", msg);
                msg.setRespCode(ErrorCode.SUCCESS);
            }else{
                msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            }
            LOG.info("getAllTrafficRules response {}", msg);
        } catch (Exception e) {
            LOG.error("getAllTrafficRules error:", e);
        }
        return msg;
    }

    @Override
    public Msg addTrafficRules(Device device,List<TrafficRule> trafficRuleList) {
        LOG.info("addTrafficRules {}", ONode.stringify(trafficRuleList));
        Msg msg = new Msg();
        try {
            Map requestBody = new HashMap();
            requestBody.put("addTrafficRules", trafficRuleList);
            LOG.info("Request"+ONode.stringify(requestBody));
            ProxyRequest proxyRequest = new ProxyRequest("POST", device.getSerial());
            proxyRequest.setPath("/api/v2/addTrafficRule");
            proxyRequest.setBody(ONode.stringify(requestBody));
             msg = call(proxyRequest);
            if(msg.getResp().getRespCode()==0) {
                LOG.info("addTrafficRules: {}", msg);
                msg.setRespCode(ErrorCode.SUCCESS);
            }else{
                msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            }
            LOG.info("addTrafficRules response {}", msg);
        } catch (Exception e) {
            LOG.error("addTrafficRules error:", e);
        }
        return msg;
    }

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
