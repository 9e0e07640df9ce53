package com.torvilor.avcontroller.service.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.discovery.DiscoveryUtil;
import com.torvilor.avcontroller.discovery.ResponseListener;
import com.torvilor.avcontroller.discovery.bonjour.BonjourServiceDiscovery;
import com.torvilor.avcontroller.discovery.bonjour.SystemProgramAgent;
import com.torvilor.avcontroller.dto.ApIpSettingDTO;
import com.torvilor.avcontroller.dto.Details;
import com.torvilor.avcontroller.dto.DeviceDTO;
import com.torvilor.avcontroller.dto.DeviceInfo;
import com.torvilor.avcontroller.dto.IpInfo;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.ProfileSendTaskDTO;
import com.torvilor.avcontroller.dto.ProfileVlanPort;
import com.torvilor.avcontroller.dto.RadiusDTO;
import com.torvilor.avcontroller.dto.Resp;
import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.SiteprofileVlanDto;
import com.torvilor.avcontroller.dto.StpPortStatus;
import com.torvilor.avcontroller.dto.SwitchConfigLagGroup;
import com.torvilor.avcontroller.dto.SwitchConfigVlan;
import com.torvilor.avcontroller.dto.TimeSettingDTO;
import com.torvilor.avcontroller.dto.TmpDevice;
import com.torvilor.avcontroller.dto.UpgradeInfo;
import com.torvilor.avcontroller.dto.ValidMlagPorts;
import com.torvilor.avcontroller.dto.ValidatePortConnectionsSwitchDTO;
import com.torvilor.avcontroller.dto.VlanProfile;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.dto.request.SiteProfileReq;
import com.torvilor.avcontroller.dto.request.VlanRoutingConfigReqDTO;
import com.torvilor.avcontroller.neighbor.NeighborDiscovery;
import com.torvilor.avcontroller.pojo.ApLocation;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DeviceIgmpQuerier;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.pojo.GuideDevice;
import com.torvilor.avcontroller.pojo.LanSelection;
import com.torvilor.avcontroller.pojo.ManagementDevice;
import com.torvilor.avcontroller.pojo.Mesh;
import com.torvilor.avcontroller.pojo.Mlag;
import com.torvilor.avcontroller.pojo.OkcRoaming;
import com.torvilor.avcontroller.pojo.ProfileTemplate;
import com.torvilor.avcontroller.pojo.RouterHistory;
import com.torvilor.avcontroller.pojo.SelectedLan;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.pojo.SiteUserTokens;
import com.torvilor.avcontroller.pojo.SiteprofileVlan;
import com.torvilor.avcontroller.pojo.StackSwitches;
import com.torvilor.avcontroller.pojo.Stacking;
import com.torvilor.avcontroller.pojo.SwcfgFanout;
import com.torvilor.avcontroller.pojo.SwitchPortConfig;
import com.torvilor.avcontroller.pojo.TempDevice;
import com.torvilor.avcontroller.pojo.UpgradeTaskDetail;
import com.torvilor.avcontroller.pojo.UserSiteMapper;
import com.torvilor.avcontroller.pojo.VlanRouting;
import com.torvilor.avcontroller.pojo.VlanRoutingConfig;
import com.torvilor.avcontroller.service.AccountService;
import com.torvilor.avcontroller.service.ApDeviceService;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.DiscoveryService;
import com.torvilor.avcontroller.service.MessageService;
import com.torvilor.avcontroller.service.NeighborService;
import com.torvilor.avcontroller.service.NetworkMonitoringService;
import com.torvilor.avcontroller.service.ProfileService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.SwitchUpgradeService;
import com.torvilor.avcontroller.service.WirelessService;
import com.torvilor.avcontroller.telnet.InitPassUtil;
import com.torvilor.avcontroller.telnet.SwitchUpgradeUtil;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.upgrade.UpgradeDesc;
import com.torvilor.avcontroller.utils.AESDecryption;
import com.torvilor.avcontroller.utils.CacheUtils;
import com.torvilor.avcontroller.utils.ColorGenerator;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.LoginUtil;
import com.torvilor.avcontroller.utils.NameGenerator;
import com.torvilor.avcontroller.utils.SendProfileThreadManager;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.avcontroller.utils.SystemTimeZone;
import com.torvilor.avcontroller.utils.UserType;
import com.torvilor.avcontroller.utils.VersionUtils;
import com.torvilor.exceptions.FlowException;
import com.torvilor.exceptions.ParamException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.annotation.Nullable;
import org.h2.jdbc.JdbcSQLSyntaxErrorException;
import org.h2.util.StringUtils;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.DateUtil;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.noear.weed.DbTableQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Onboards switches and APs into a site and pushes site-wide settings (profiles, VLAN routing,
 * IGMP querier) to them. Upgrade and stacking checks go through the injected DeviceService rather
 * than this.
 *
 * Device operations that fan out one switch proxy call per device through MultiThreadImpl and
 * merge the success and failure lists into one response.
 *
 * Switch-facing operations for a site: PTP, MLAG and STP checks and status polling. Most methods
 * fan out one Callable per switch through MultiThreadImpl and read its "result" map of
 * "successMsg" and "failMsg" lists.
 */
@Component
public class DeviceServiceImpl implements DeviceService {
    /**
     * The field takes the value of Config.db1 when this component is created. A later reassignment
     * of Config.db1 does not reach it.
     */
    DbContext db1 = Config.db1;

    /**
     * Serials with a manual sync underway. reSyncAp adds a serial, and the sync thread it starts
     * removes it when done. If reSyncAp itself fails after adding the serial, it removes it.
     */
    public static CopyOnWriteArraySet<String> DEVICES_IN_MANUAL_SYNC = new CopyOnWriteArraySet<>();
    /**
     * Serials of devices that have an onboarding or sync in progress. It is static and
     * copy-on-write because background threads started here can read it at the same time as
     * request threads. reLogin adds a serial after a successful login. Its finally block removes
     * the serial only when the response code is non-zero.
     */
    public static CopyOnWriteArraySet<String> DEVICES_IN_ONB_OR_SYNC_THREAD = new CopyOnWriteArraySet<>();

    @Inject
    SendProfileThreadManager sendProfileThreadManager;

    @Inject
    SwitchInterface switchInterface;

    @Inject
    SiteService siteService;

    @Inject
    ProfileService profileService;

    @Inject
    DiscoveryService discoveryService;

    @Inject
    NeighborDiscovery neighborDiscovery;

    @Inject
    NeighborService neighborService;

    /**
     * Sync-time updates go through the injected DeviceService rather than a direct call on this
     * instance.
     */
    @Inject
    DeviceService deviceService;

    @Inject
    SwitchUpgradeUtil switchUpgradeUtil;

    @Inject
    DiscoveryUtil discoveryUtil;

    @Inject
    BonjourServiceDiscovery bonjourServiceDiscovery;

    @Inject
    SwitchUpgradeService switchUpgradeService;

    @Inject
    ResponseListener responseListener;

    @Inject
    NetworkMonitoringService networkMonitoringService;

    @Inject
    WirelessService wirelessService;

    @Inject
    ApDeviceService apDeviceService;

    @Inject
    private AccountService accountService;

    /**
     * Shared by the scheduling and polling methods and keyed by device serial. An entry is removed
     * on success, on failure and on timeout.
     */
    public static Map<String, ScheduledFuture<?>> scheduledFutureDeviceStatusCheckMap = new ConcurrentHashMap<>();

    private static Logger LOG = LoggerFactory.getLogger(DeviceServiceImpl.class);
    private static final String FAIL_DEVICES_KEY = "failDevices";
    /**
     * Holds one "progress" entry that each phase of updateManagementVLAN overwrites. Each entry
     * expires five minutes after its last write, so a stale phase text disappears on its own.
     */
    private final Cache<String, String> UpdateManagementProgress = CacheBuilder.newBuilder().expireAfterWrite(5, TimeUnit.MINUTES).recordStats().build();

    @Inject
    private MessageService messageService;

    @Override
    public void signDeviceStatus(String sn, int status) {
        try {
            // status 6 and 4 are kept unless the device is in a manual sync, where only 6 is kept
            if(DEVICES_IN_MANUAL_SYNC.contains(sn)) {
                db1.table("device").whereEq("serial", sn).andNeq("status", 6).set("status", status).update();
            }else{
                db1.table("device").whereEq("serial", sn)
                        .andNin("status", Set.of(6, 4))
                        .set("status", status).update();
            }
        } catch (SQLException throwables) {
            LOG.info("handled sql error for device {}, updating status {}", sn, status, throwables);
        }
    }

    @Override
    public void signDeviceUpgrade(String sn, int status) {
        try {
            db1.table("device").whereEq("serial", sn).set("update_available", status).update();
        } catch (SQLException ignored) {
        }
    }

    @Override
    public Msg getLanPortsData(Long siteId, String serial, String userName, String password, Integer inputType) {
        Msg returnMsg = new Msg();
        Integer engageIdentifiedConnectedPort = null;
        Set<Integer> supportedLanPorts = new HashSet<>();
        Map<String, Object> lanPorts = new HashMap<>();
        try {
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }

            DiscoveryDevices discoveryDevice = db1.table("discovery")
                    .whereEq("serial", serial)
                    .selectItem("*", DiscoveryDevices.class);
            LOG.info("Device from discovery: {}", ONode.stringify(discoveryDevice));
            if (discoveryDevice == null || StringUtil.isEmpty(discoveryDevice.getSerial())) {
                throw new FlowException(ErrorCode.CAN_NOT_ACCESS);
            }

            if (!discoveryDevice.getDeviceType().equalsIgnoreCase("router")) {
                throw new FlowException(ErrorCode.NOT_SUPPORT);
            }
            // 0: encrypted password, 1: default password, 2: site password
            if (inputType == 0) {
                password = AESDecryption.decrypt(Constants.getVerionUiMd5(), password);
            } else if (inputType == 1) {
                password = "password";
            } else if (inputType == 2) {
                password = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
            }
            Msg checkLogin = switchInterface.checkLogin(discoveryDevice.getIpAddress(), userName, password);
            if (checkLogin.getResp().getRespCode() != 0) {
                throw new FlowException(checkLogin.getResp().getRespCode());
            }
            List<Device> siteDeviceList = db1.table("device").whereEq("site_id", siteId).selectList("*", Device.class);
            Set<String> availableLisOfDevicesByMac = siteDeviceList.stream()
                    .map(Device::getBaseMac)
                    .map(String::toLowerCase)
                    .collect(Collectors.toSet());
            String sessionId = checkLogin.get("session_id").toString();
            String securityToken = checkLogin.get("security_token").toString();
            Device device = new Device();
            device.setSerial(serial);
            device.setIpAddress(discoveryDevice.getIpAddress());
            device.setSessionID(sessionId);
            device.setToken(securityToken);
            device.setSwitchModel(discoveryDevice.getSwitchModel());
            device.setDeviceType(discoveryDevice.getDeviceType());
            Msg mangemnentCheckRouter = checkRouterManagement(device, siteId);
            if(mangemnentCheckRouter.getResp().getRespCode() != 0){
                throw new FlowException(mangemnentCheckRouter.getResp().getRespCode());
            }
            int deletedCount = db1.table("temp_device")
                    .whereEq("serial", serial)
                    .delete();
            LOG.info("Deleted count {} for serial: {}", deletedCount, serial);
            TempDevice tempDevice = new TempDevice();
            tempDevice.setSerial(serial);
            tempDevice.setPassword(password);
            tempDevice.setUserName(userName);
            tempDevice.setIpAddress(discoveryDevice.getIpAddress());
            tempDevice.setDeviceType(discoveryDevice.getDeviceType());
            tempDevice.setSwitchModel(discoveryDevice.getSwitchModel());
            long insertedCount = db1.table("temp_device").setEntity(tempDevice).insert();
            LOG.info("Inserted count {} for serial: {}", insertedCount, serial);

            long startTimer = System.currentTimeMillis();
            ExecutorService executorService = Executors.newFixedThreadPool(3);
            Future<Msg> interfaceRouterMsgFuture = executorService.submit(() -> {
                LOG.info("started calling {}: at {}", "/api/v2/interface", LocalDateTime.now());
                ProxyRequest proxyRequest = new ProxyRequest("GET", serial);
                proxyRequest.setPath("/api/v2/interface");
                return switchInterface.formApUrlConnection(device, null, proxyRequest);
            });
            Future<Msg> wanProfilesRouterMsgFuture = executorService.submit(() -> {
                LOG.info("started calling {}: at {}", "/api/v2/wanProfiles", LocalDateTime.now());
                ProxyRequest proxyRequest = new ProxyRequest("GET", serial);
                proxyRequest.setPath("/api/v2/wanProfiles");
                return switchInterface.formApUrlConnection(device, null, proxyRequest);
            });
            Future<Msg> lldpNeighborMsgFuture = null;
            if (!availableLisOfDevicesByMac.isEmpty()) {
                lldpNeighborMsgFuture = executorService.submit(() -> {
                    LOG.info("started calling {}: at {}", "/api/v2/lldpNeighbor", LocalDateTime.now());
                    ProxyRequest proxyRequest = new ProxyRequest("GET", serial);
                    proxyRequest.setPath("/api/v2/lldpNeighbor");
                    return switchInterface.formApUrlConnection(device, null, proxyRequest);
                });
            }
            // submitted tasks still run; the pool's threads end afterwards
            executorService.shutdown();

            Msg interfaceRouterMsg = interfaceRouterMsgFuture.get();
            Msg wanProfilesRouterMsg = wanProfilesRouterMsgFuture.get();
            Msg lldpNeighborMsg = null;
            if (lldpNeighborMsgFuture != null) {
                lldpNeighborMsg = lldpNeighborMsgFuture.get();
            }
            LOG.info("All APIs call ended time taken {}", System.currentTimeMillis() - startTimer);
            if (lldpNeighborMsg != null && lldpNeighborMsg.getResp().getRespCode() == 0) {
                ArrayList<HashMap<String, Object>> lldpNeighbor = ONode.deserialize(ONode.stringify(lldpNeighborMsg.get("lldpNeighbor")), ArrayList.class);
                Optional<HashMap<String, Object>> optionalFirstConnection = lldpNeighbor.stream()
                        .filter(eachLldpHost -> availableLisOfDevicesByMac.contains(eachLldpHost.get("chassisID").toString().toLowerCase()))
                        .findFirst();
                if (optionalFirstConnection.isPresent()) {
                    String interfaceValue = optionalFirstConnection.get().get("interface").toString();
                    if (interfaceValue.toLowerCase().startsWith("lan")) {
                        try {
                            engageIdentifiedConnectedPort = Integer.parseInt(interfaceValue.substring(3));
                        } catch (NumberFormatException npe) {
                            throw new FlowException(ErrorCode.DATA_PARSE_ERROR);
                        }
                    }
                }
            } else if (lldpNeighborMsg != null && lldpNeighborMsg.getResp().getRespCode() != 0) {
                throw new FlowException(lldpNeighborMsg.getResp().getRespCode());
            }
            if (interfaceRouterMsg.getResp().getRespCode() != 0) {
                throw new FlowException(interfaceRouterMsg.getResp().getRespCode());
            }
            ArrayList<HashMap<String, Object>> ifConfig = ONode.deserialize(ONode.stringify(interfaceRouterMsg.get("ifConfig")), ArrayList.class);
            supportedLanPorts = ifConfig.stream().filter(eachInterface -> eachInterface.get("ifname").toString().toLowerCase().startsWith("lan")).map(eachInterface -> {
                try {
                    return Integer.parseInt(eachInterface.get("ifindex").toString());
                } catch (NumberFormatException npe) {
                    returnMsg.setRespCode(ErrorCode.DATA_PARSE_ERROR);
                    return -1;
                }
            }).collect(Collectors.toSet());
            supportedLanPorts.remove(-1);
            if (wanProfilesRouterMsg.getResp().getRespCode() != 0) {
                throw new FlowException(wanProfilesRouterMsg.getResp().getRespCode());
            }
            ArrayList<HashMap<String, Object>> wanProfiles = ONode.deserialize(ONode.stringify(wanProfilesRouterMsg.get("wanProfiles")), ArrayList.class);
            Optional<HashMap<String, Object>> optionalWlanIndex1 = wanProfiles.stream()
                    .filter(eachWlanProfile -> eachWlanProfile.get("wanIdx").toString().equals("1"))
                    .findFirst();
            // port 5 is not offered as a LAN port while WAN profile 1 is enabled
            if (optionalWlanIndex1.isPresent() && optionalWlanIndex1.get().get("enabled").toString().equals("1")) {
                LOG.info("Removing LAN5 port wanProfiles: {}", ONode.stringify(wanProfiles));
                supportedLanPorts.remove(5);
            }
            switchInterface.logoutSession(device);
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            LOG.error("thread exception occurred", e);
            returnMsg.setRespCode(ErrorCode.IO_EXCEPTION);
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        } catch (FlowException fe) {
            LOG.error("handled flow exception ",fe);
            returnMsg.setResp(fe.getMsg().getResp());
        } catch (SQLException se) {
            LOG.error("handled SQL exception: ",se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general Exception: ",e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        lanPorts.put("engageIdentifiedConnectedPort", Objects.requireNonNullElse(engageIdentifiedConnectedPort, "").toString());
        lanPorts.put("supportedLanPorts", supportedLanPorts);
        returnMsg.put("lanPorts", lanPorts);
        return returnMsg;
    }

    @Override
    public Msg getLanPortsData(String serial, String userName, String password, Integer inputType) {
        Msg returnMsg = new Msg();

        Integer engageIdentifiedConnectedPort = null;
        Set<Integer> supportedLanPorts = new HashSet<>();
        Map<String, Object> lanPorts = new HashMap<>();

        try {
            DiscoveryDevices discoveryDevice = db1.table("discovery").whereEq("serial", serial).selectItem("*", DiscoveryDevices.class);
            LOG.info("(Overloaded): Device from discovery: {}", ONode.stringify(discoveryDevice));
            if (discoveryDevice == null || StringUtil.isEmpty(discoveryDevice.getSerial())) {
                throw new FlowException(ErrorCode.CAN_NOT_ACCESS);
            }
            if (!discoveryDevice.getDeviceType().equalsIgnoreCase("router")) {
                throw new FlowException(ErrorCode.NOT_SUPPORT);
            }
            //password decryption (0: encrypted input, 1: default password)
            if (inputType == 0) {
                password = AESDecryption.decrypt(Constants.getVerionUiMd5(), password);
            } else if (inputType == 1) {
                password = "password";
            }
            Msg checkLogin = switchInterface.checkLogin(discoveryDevice.getIpAddress(), userName, password);
            if (checkLogin.getResp().getRespCode() != 0) {
                throw new FlowException(checkLogin.getResp().getRespCode());
            }

            List<GuideDevice> siteDeviceList = db1.table("guidedevice").selectList("*", GuideDevice.class);
            Set<String> availableLisOfDevicesByMac = siteDeviceList.stream().map(GuideDevice :: getMacAddress).map(String::toLowerCase).collect(Collectors.toSet());


            String sessionId = checkLogin.get("session_id").toString();
            String securityToken = checkLogin.get("security_token").toString();

            Device device = new Device();
            device.setSerial(serial);
            device.setIpAddress(discoveryDevice.getIpAddress());
            device.setSessionID(sessionId);
            device.setToken(securityToken);
            device.setSwitchModel(discoveryDevice.getSwitchModel());
            device.setDeviceType(discoveryDevice.getDeviceType());

            int deletedCount = db1.table("temp_device").whereEq("serial", serial).delete();
            LOG.info("(Overloaded): Deleted count {} for serial: {}", deletedCount, serial);


            TempDevice tempDevice = new TempDevice();

            tempDevice.setSerial(serial);
            tempDevice.setPassword(password);
            tempDevice.setUserName(userName);
            tempDevice.setIpAddress(discoveryDevice.getIpAddress());
            tempDevice.setDeviceType(discoveryDevice.getDeviceType());
            tempDevice.setSwitchModel(discoveryDevice.getSwitchModel());
            long insertedCount = db1.table("temp_device").setEntity(tempDevice).insert();
            LOG.info("(Overloaded): Inserted count {} for serial: {}", insertedCount, serial);

            long startTimer = System.currentTimeMillis();
            ExecutorService executorService = Executors.newFixedThreadPool(3);
            Future<Msg> interfaceRouterMsgFuture = executorService.submit(() -> {
                LOG.info("(Overloaded): started calling {}: at {}", "/api/v2/interface", LocalDateTime.now());
                ProxyRequest proxyRequest = new ProxyRequest("GET", serial);
                proxyRequest.setPath("/api/v2/interface");
                return switchInterface.formApUrlConnection(device, null, proxyRequest);
            });
            Future<Msg> wanProfilesRouterMsgFuture = executorService.submit(() -> {
                LOG.info("(Overloaded): started calling {}: at {}", "/api/v2/wanProfiles", LocalDateTime.now());
                ProxyRequest proxyRequest = new ProxyRequest("GET", serial);
                proxyRequest.setPath("/api/v2/wanProfiles");
                return switchInterface.formApUrlConnection(device, null, proxyRequest);
            });
            Future<Msg> lldpNeighborMsgFuture = null;
            if (!availableLisOfDevicesByMac.isEmpty()) {
                lldpNeighborMsgFuture = executorService.submit(() -> {
                    LOG.info("(Overloaded): started calling {}: at {}", "/api/v2/lldpNeighbor", LocalDateTime.now());
                    ProxyRequest proxyRequest = new ProxyRequest("GET", serial);
                    proxyRequest.setPath("/api/v2/lldpNeighbor");
                    return switchInterface.formApUrlConnection(device, null, proxyRequest);
                });
            }
            // submitted tasks still run; the pool's threads end afterwards
            executorService.shutdown();

            Msg interfaceRouterMsg = interfaceRouterMsgFuture.get();
            Msg wanProfilesRouterMsg = wanProfilesRouterMsgFuture.get();

            Msg lldpNeighborMsg = null;
            if (lldpNeighborMsgFuture != null) {
                lldpNeighborMsg = lldpNeighborMsgFuture.get();
            }


            LOG.info("(Overloaded): All APIs call ended time taken {}", (System.currentTimeMillis() - startTimer));


            if (lldpNeighborMsg != null && lldpNeighborMsg.getResp().getRespCode() == 0) {
                ArrayList<HashMap<String, Object>> lldpNeighbor = ONode.deserialize(ONode.stringify(lldpNeighborMsg.get("lldpNeighbor")), ArrayList.class);
                Optional<HashMap<String, Object>> optionalFirstConnection = lldpNeighbor.stream()
                        .filter(eachLldpHost -> availableLisOfDevicesByMac.contains(eachLldpHost.get("chassisID").toString().toLowerCase()))
                        .findFirst();
                if (optionalFirstConnection.isPresent()) {
                    String interfaceValue = optionalFirstConnection.get().get("interface").toString();
                    if (interfaceValue.toLowerCase().startsWith("lan")) {
                        try {
                            engageIdentifiedConnectedPort = Integer.parseInt(interfaceValue.substring(3));
                        } catch (NumberFormatException npe) {
                            throw new FlowException(ErrorCode.DATA_PARSE_ERROR);
                        }
                    }
                }
            } else if (lldpNeighborMsg != null && lldpNeighborMsg.getResp().getRespCode() != 0){
                throw new FlowException(lldpNeighborMsg.getResp().getRespCode());
            }

            if (interfaceRouterMsg.getResp().getRespCode() != 0) {
                throw new FlowException(interfaceRouterMsg.getResp().getRespCode());
            }
            ArrayList<HashMap<String, Object>> ifConfig = ONode.deserialize(ONode.stringify(interfaceRouterMsg.get("ifConfig")), ArrayList.class);
            supportedLanPorts = ifConfig.stream().filter(eachInterface -> eachInterface.get("ifname").toString().toLowerCase().startsWith("lan"))
                    .map(eachInterface -> {
                        try {
                            return Integer.parseInt(eachInterface.get("ifindex").toString());
                        } catch (NumberFormatException npe1) {
                            returnMsg.setRespCode(ErrorCode.DATA_PARSE_ERROR);
                        }
                        return -1;
                    })
                    .collect(Collectors.toSet());

            supportedLanPorts.remove(-1); //cleanup

            if (wanProfilesRouterMsg.getResp().getRespCode() != 0) {
                throw new FlowException(wanProfilesRouterMsg.getResp().getRespCode());
            }
            ArrayList<HashMap<String, Object>> wanProfiles = ONode.deserialize(ONode.stringify(wanProfilesRouterMsg.get("wanProfiles")), ArrayList.class);

            Optional<HashMap<String, Object>> optionalWlanIndex1 = wanProfiles.stream().filter(eachWlanProfile -> eachWlanProfile.get("wanIdx").toString().equals("1")).findFirst();
            if (optionalWlanIndex1.isPresent() && optionalWlanIndex1.get().get("enabled").toString().equals("1")) {
                LOG.info("(Overloaded): Removing LAN5 port wanProfiles: {}", ONode.stringify(wanProfiles));
                supportedLanPorts.remove(5);
            }
            switchInterface.logoutSession(device);

        }catch (InterruptedException | ExecutionException | CancellationException e ) {
            LOG.error("(Overloaded): thread exception occurred", e);
            returnMsg.setRespCode(ErrorCode.IO_EXCEPTION);
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        }
        catch (FlowException fe) {
            LOG.error("(Overloaded): handled flow exception ", fe);
            returnMsg.setResp(fe.getMsg().getResp());
        } catch (SQLException se) {
            LOG.error("(Overloaded): handled SQL exception: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("(Overloaded): handled general Exception: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        lanPorts.put("engageIdentifiedConnectedPort", Objects.requireNonNullElse(engageIdentifiedConnectedPort, "").toString());
        lanPorts.put("supportedLanPorts", supportedLanPorts);
        returnMsg.put("lanPorts", lanPorts);
        return returnMsg;
    }

    @Override
    public Msg setLanPort(String serial, Integer lanId) {
        Msg returnMsg = new Msg();
        try {
            TempDevice tempDevice = db1.table("temp_device").whereEq("serial", serial).selectItem("*", TempDevice.class);

            Msg checkLogin =  switchInterface.checkLogin(tempDevice.getIpAddress(), tempDevice.getUserName(), tempDevice.getPassword());
            if (checkLogin.getResp().getRespCode() != 0) {
                returnMsg.setResp(checkLogin.getResp());
            } else {
                String sessionId = checkLogin.get("session_id").toString();
                String securityToken = checkLogin.get("security_token").toString();
                Device device = new Device();
                device.setSerial(serial);
                device.setIpAddress(tempDevice.getIpAddress());
                device.setSessionID(sessionId);
                device.setToken(securityToken);
                device.setSwitchModel(tempDevice.getSwitchModel());
                device.setDeviceType(tempDevice.getDeviceType());
                int linkStatusRouter = switchInterface.getRouterStatus(device, lanId);
                if (linkStatusRouter == 1) {
                    //insert or update in lan_selection
                    LanSelection lanSelectionForDevice = db1.table("lan_selection").whereEq("serial", serial).selectItem("*", LanSelection.class);
                    LanSelection insertLanSelectionEntity = new LanSelection();
                    insertLanSelectionEntity.setLanId(lanId);
                    insertLanSelectionEntity.setSerial(serial);
                    if (lanSelectionForDevice != null && !StringUtils.isNullOrEmpty(lanSelectionForDevice.getSerial())) {
                        int updateCount = db1.table("lan_selection").whereEq("serial", serial).set("lan_id", lanId).update();
                        LOG.info("Update count:{} for lan_selection:{} ", updateCount, insertLanSelectionEntity);
                    } else {
                        long insertCount = db1.table("lan_selection").setEntity(insertLanSelectionEntity).insert();
                        LOG.info("Insert count:{} for lan_selection:{} ", insertCount, insertLanSelectionEntity);
                    }
                } else if (linkStatusRouter == -1) {
                    returnMsg.setRespCode(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
                } else {
                    returnMsg.setRespCode(ErrorCode.ROUTER_LAN_DOWN);
                }
                switchInterface.logoutSession(device);
            }
        } catch (SQLException se) {
            LOG.error("handled SQL exception: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general Exception: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }

    @Override
    public Msg setUp(final String serial, String userName, String password, Long siteId, Integer lanId) {
        LOG.info("setUp method overloaded with syncpass as true serial: {}, userName: {}, siteId: {}, lanId: {}", serial, userName, siteId, lanId);
        return setUp(serial, userName, password, siteId, true, lanId);

    }

    @Override
    public Msg setUp(final String serial, String userName, String password, Long siteId) {
        LOG.info("setUp method overloaded with syncpass as true serial: {}, userName: {}, siteId: {}", serial, userName, siteId);
        return setUp(serial, userName, password, siteId, true);
    }

    @Override
    public Msg setUp(final String serial, String userName, String password, Long siteId, boolean syncpass) {
        LOG.info("setUp method overloaded with lanId as null serial: {}, userName: {}, siteId: {}, syncpass: {}", serial, userName, siteId, syncpass);
        return setUp(serial, userName, password, siteId, syncpass, null);
    }

    /**
     * Onboards a discovered device into a site. The steps are: resolve the LAN, apply the router
     * checks, log in, set the password if needed, store the device row, run type-specific
     * provisioning, start background sync and write token rows. Failures come back as a response
     * code in the returned message, not as exceptions.
     */
    @Override
    public Msg setUp(final String serial, String userName, String password, Long siteId, boolean syncpass, Integer lanId) {
        LOG.info("setUp method serial: {}, userName: {}, password: {}, siteId: {}, syncpass: {}, lanId: {}", serial, userName, "****", siteId, syncpass, lanId);
        Msg m = new Msg();
        String model = "";
        Site site = siteService.findSiteById(siteId);
        // The site password is stored encrypted and is decoded with the key from
        // Constants.getVerionMd5().
        String sitePas = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
        DiscoveryDevices discoveryDevices = null;
        Msg deviceStateResp = new Msg();
        try {
            // The LAN id comes from the caller or, when null, from a pending lan_selection row for
            // this serial. That row is deleted, so it is used at most once. With no row the id is
            // -1. Example: lanId null and lan_selection holds serial with LAN 2, so nonNullLanId
            // is 2 and the row is gone.
            int nonNullLanId;
            if (lanId == null) {
                LanSelection lanSelectionForDevice = db1.table("lan_selection").whereEq("serial", serial).selectItem("*", LanSelection.class);
                if (lanSelectionForDevice != null && !StringUtils.isNullOrEmpty(lanSelectionForDevice.getSerial())) {
                    nonNullLanId = lanSelectionForDevice.getLanId();
                    int deletedCount = db1.table("lan_selection").whereEq("serial", serial).delete();
                    LOG.info("Deleted lanSelectionForDevice: {}, count : {}", lanSelectionForDevice, deletedCount);
                } else {
                    nonNullLanId = -1;
                }
            } else {
                nonNullLanId = lanId;
            }
            LOG.info("nonNullLanId is set as: {} for serial: {}", nonNullLanId, serial);
            discoveryDevices = db1.table("discovery").whereEq("serial", serial).selectItem("*", DiscoveryDevices.class);
            Device device = new Device();
            device.setOnboardedStatus(0);
            String swicthmodels = discoveryDevices.getSwitchModel();
            // An AP model of the form "X-Y" (exactly one hyphen) is stored as "X". "ABC-1" becomes
            // "ABC", while "A-B-C" or a model with no hyphen is kept whole. Other device types
            // always keep the full model.
            String[] deviceNameArrs = swicthmodels.split("-");
            if (discoveryDevices.getDeviceType().equalsIgnoreCase("AP") && deviceNameArrs.length == 2)
                device.setSwitchModel(deviceNameArrs[0]);
            else
                device.setSwitchModel(discoveryDevices.getSwitchModel());
            LOG.debug("DeviceServiceImpl setup discoveryDevices details from db {}", ONode.stringify(discoveryDevices));
            if (discoveryDevices != null && !StringUtil.isEmpty(discoveryDevices.getSerial())) {
                device.setSerial(discoveryDevices.getSerial());
                device.setIpAddress(discoveryDevices.getIpAddress());
                device.setDeviceType(discoveryDevices.getDeviceType());
                device.setSystemName(Objects.requireNonNullElse(discoveryDevices.getSystemName(), ""));
                if (discoveryDevices.getDeviceType().equalsIgnoreCase("AP") && deviceNameArrs.length == 2)
                    model = deviceNameArrs[0];
                else
                    model = discoveryDevices.getSwitchModel();
                LOG.debug("DeviceServiceImpl setup model details {}", model);
                LOG.info("DeviceServiceImpl setup deviceType details {}", discoveryDevices.getDeviceType());
                boolean needsyncpass;
                // The flag starts from the caller and is cleared only when the password was set
                // directly on the device.
                needsyncpass = syncpass;
                try {
                    List<Device> allDevices = switchInterface.getAllDevice();
                    List<RouterHistory> routerHistoryList = db1.table("router_history").whereEq("serial", serial).selectList("*", RouterHistory.class);
                    // Any engaged router already in this site blocks onboarding another router,
                    // including this same serial already engaged there.
                    boolean ifSiteHasRouter = allDevices.stream().filter(eachDevice -> eachDevice.getDeviceType().equalsIgnoreCase("router")).anyMatch(eachDevice -> eachDevice.getSiteId() == siteId.longValue());
                    // The serial and LAN pair counts as used if an engaged device with this serial
                    // sits on that LAN, or router_history holds this serial with that LAN id.
                    boolean ifRouterAndLanIdCombinationPresent = allDevices.stream().filter(eachDevice -> eachDevice.getSerial().equals(serial)).anyMatch(eachDevice -> eachDevice.getLanId() == nonNullLanId);
                    ifRouterAndLanIdCombinationPresent = ifRouterAndLanIdCombinationPresent || routerHistoryList.stream().anyMatch(routerHistory -> Objects.equals(routerHistory.getLanId(), nonNullLanId));
                    if (discoveryDevices.getDeviceType().equalsIgnoreCase("router") && ifSiteHasRouter) {
                        throw new FlowException(ErrorCode.ROUTER_ALREADY_IN_SITE);
                    }
                    if (discoveryDevices.getDeviceType().equalsIgnoreCase("router") && ifRouterAndLanIdCombinationPresent) {
                        throw new FlowException(ErrorCode.ROUTER_LAN_COMBINATION_PRESENT);
                    }
                    // The response code of this login drives the flow: 0 continues, 12002 leads to
                    // setting the password, and any other code is returned to the caller.
                    Msg msg = switchInterface.checkLogin(discoveryDevices.getIpAddress(), userName, password);
                    if (discoveryDevices.getDeviceType().equalsIgnoreCase("router")) {
                        // The discovery status of a router is reset before the link check and
                        // before the login result is looked at, so it stays changed when setup
                        // fails afterwards.
                        int updateCount = db1.table("discovery").whereEq("serial", serial).set("status", 0).update();
                        LOG.info("changed status of discovery router[{}] after onboard complete updateCount: {}", serial, updateCount);
                        if (msg.getResp().getRespCode() == 0) {
                            String sessionId = msg.get("session_id").toString();
                            String securityToken = msg.get("security_token").toString();
                            device.setSessionID(sessionId);
                            device.setToken(securityToken);
                            // Link status 1 means the LAN is up, -1 means the device could not be
                            // read, and any other value means the LAN is down. The session is
                            // logged out before either failure is thrown.
                            int linkStatusRouter = switchInterface.getRouterStatus(device, nonNullLanId);
                            if (linkStatusRouter != 1) {
                                if (linkStatusRouter == -1) {
                                    switchInterface.logoutSession(device);
                                    throw new FlowException(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
                                }
                                switchInterface.logoutSession(device);
                                throw new FlowException(ErrorCode.ROUTER_LAN_DOWN);
                            }
                            device.setLanId(nonNullLanId);
                        } else {
                            LOG.error("Login failed during, LAN check");
                            throw new FlowException(msg.getResp().getRespCode());
                        }
                    }
                    Optional<Device> optionalThisDeviceInEngage = allDevices.stream().filter(eachDevice -> eachDevice.getSerial().equals(serial)).findFirst();
                    LOG.info("This device in engage with sessionId {}", ONode.stringify(optionalThisDeviceInEngage.orElse(new Device())));
                    // When this serial is already engaged as a router, its current LAN is archived
                    // into router_history. This happens once per LAN id, so re-onboarding on the
                    // same LAN adds no second row.
                    if (optionalThisDeviceInEngage.isPresent() && optionalThisDeviceInEngage.get().getDeviceType().equalsIgnoreCase("router")) {
                        if (routerHistoryList.stream().anyMatch(thisRouter -> thisRouter.getLanId().intValue() == optionalThisDeviceInEngage.get().getLanId())) {
                            LOG.info("already added to router history {}", ONode.stringify(optionalThisDeviceInEngage.get()));
                        } else {
                            RouterHistory routerHistory = new RouterHistory();
                            routerHistory.setSiteId(optionalThisDeviceInEngage.get().getSiteId());
                            routerHistory.setSerial(optionalThisDeviceInEngage.get().getSerial());
                            routerHistory.setLanId(optionalThisDeviceInEngage.get().getLanId());
                            routerHistory.setSessionId(optionalThisDeviceInEngage.get().getSessionID());
                            routerHistory.setToken(optionalThisDeviceInEngage.get().getToken());
                            routerHistory.setOnboardedStatus(optionalThisDeviceInEngage.get().getOnboardedStatus());
                            long routerAddedInHistory = db1.table("router_history").setEntity(routerHistory).insert();
                            LOG.info("Router added to router history table: {}, routerAddedInHistory: {}", routerHistory, routerAddedInHistory);
                        }
                    }
                    String sitePass = "";
                    // On response code 12002 the admin password is set to the site password and
                    // login is retried with it. Each device type must first pass its own password
                    // format check.
                    if (msg.getResp().getRespCode() == 12002) {
                        Device d = new Device();
                        d.setIpAddress(discoveryDevices.getIpAddress());
                        sitePass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
                        if (discoveryDevices.getDeviceType().equalsIgnoreCase("AP")) {
                            boolean passCheck = LoginUtil.getPasswordFormatCheck(sitePass);
                            if (!passCheck) {
                                throw new FlowException(ErrorCode.AP_PASSWORD_NOT_FULFILLED_THE_REQUIREMENT);
                            }
                        }
                        if (discoveryDevices.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                            boolean passCheck = LoginUtil.getSsPasswordFormatCheck(sitePass);
                            if (!passCheck) {
                                throw new FlowException(ErrorCode.AP_PASSWORD_NOT_FULFILLED_THE_REQUIREMENT);
                            }
                        }
                        Msg modifyPwd = switchInterface.modifyPwd(d, "admin", sitePass, "");
                        // A Smartswitch that answers 10021 gets a second modifyPwd attempt with
                        // "password" as the old password.
                        if (modifyPwd.getResp().getRespCode() == 10021 && discoveryDevices.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                            switchInterface.modifyPwd(d, "admin", sitePass, "password");
                        }
                        // The device now already holds the site password, so the later password
                        // sync is skipped.
                        needsyncpass = false;
                        msg = switchInterface.checkLogin(discoveryDevices.getIpAddress(), userName, sitePass);
                    }
                    if (msg.getResp().getRespCode() == 0) {
                        if (discoveryDevices.getDeviceType().equalsIgnoreCase("AP") || discoveryDevices.getDeviceType().equalsIgnoreCase("Router")) {
                            Device ds = new Device();
                            ds.setSerial(discoveryDevices.getSerial());
                            ds.setDeviceType(discoveryDevices.getDeviceType());
                            ds.setIpAddress(discoveryDevices.getIpAddress());
                            ds = setSessionIdAndSecurityToken(msg, ds);
                            device = setSessionIdAndSecurityToken(msg, device);
                            // APs and routers need a site password that passes the format check.
                            // Their session is logged out before failing.
                            boolean passCheck = LoginUtil.getPasswordFormatCheck(sitePas);
                            if (!passCheck) {
                                switchInterface.logout(ds, false);
                                throw new FlowException(ErrorCode.AP_PASSWORD_NOT_FULFILLED_THE_REQUIREMENT);
                            }
                            if (discoveryDevices.getDeviceType().equalsIgnoreCase("AP")) {
                                Msg wirelessConfigured = wirelessService.isWirelessConfigured(site);
                                if (wirelessConfigured.getResp().getRespCode() != 0) {
                                    switchInterface.logout(ds, false);
                                    throw new FlowException(ErrorCode.WIRELESS_GSSID_NOT_CONFIGURED_FOR_SITE);
                                }
                            }
                            if (discoveryDevices.getDeviceType().equalsIgnoreCase("AP")) {
                                // A country setup failure returns immediately, before the device
                                // row is written and before the serial is added to the in-progress
                                // set.
                                m = setupApCountry(site, ds);
                                LOG.info("DeviceServiceImpl Country check response", ONode.stringify(m));
                                if (m.getResp().getRespCode() != 0) return m;
                            }
                            if (discoveryDevices.getDeviceType().equalsIgnoreCase("Router")) {
                                LOG.info("DeviceServiceImpl setup setting router {} as core switch", serial);
                                siteService.setCoreSwitch(siteId, serial);
                            }
                        }
                        LOG.info("checkLogin  session: {}", "****");
                        // The index is the count of devices already in the site plus one, counted
                        // before this insert. Three devices give index 4.
                        long devtotal = db1.table("device").whereEq("site_id", siteId).selectCount();
                        devtotal = devtotal + 1;
                        device.setFailedLogin(0);
                        device.setFwVersion(discoveryDevices.getFwVersion());
                        device.setAvuiVersion(discoveryDevices.getAvuiVersion());
                        device.setPackageVersion(discoveryDevices.getPackageVersion());
                        device.setMacAddress(discoveryDevices.getMacAddress());
                        device.setIpAddress(discoveryDevices.getIpAddress());
                        String swicthmodel = discoveryDevices.getSwitchModel();
                        String[] deviceNameArr = swicthmodel.split("-");
                        if (discoveryDevices.getDeviceType().equalsIgnoreCase("AP") && deviceNameArr.length == 2)
                            device.setSwitchModel(deviceNameArr[0]);
                        else
                            device.setSwitchModel(discoveryDevices.getSwitchModel());
                        device.setLastSyncProvisionUpdated(LocalDateTime.now());
                        // Only type "switch" is marked onboarded with status 1 right away. Every
                        // other type starts at status 5 while provisioning runs.
                        if (!StringUtils.isNullOrEmpty(device.getDeviceType()) & device.getDeviceType().equalsIgnoreCase("switch")) {
                            device.setOnboardedStatus(1);
                            device.setStatus(1);
                        } else {
                            device.setStatus(5);
                        }
                        device.setIndexVal(devtotal);
                        device.setSiteId(siteId);
                        device.setBaseMac(discoveryDevices.getBaseMac());
                        long iou = 0;
                        if (site != null && site.getId() != 0) {
                            // For switches, password sync happens before the row is stored. A
                            // Smartswitch must also pass the format check, or setup fails here.
                            if (needsyncpass && (discoveryDevices.getDeviceType().equalsIgnoreCase("Switch") || discoveryDevices.getDeviceType().equalsIgnoreCase("Smartswitch"))) {
                                boolean passCheck = LoginUtil.getSsPasswordFormatCheck(sitePas);
                                if (discoveryDevices.getDeviceType().equalsIgnoreCase("Smartswitch") && !passCheck)
                                    throw new FlowException(ErrorCode.AP_PASSWORD_NOT_FULFILLED_THE_REQUIREMENT);
                                syncPass(device, "admin", site.getSitePassword(), password);
                            }
                            try {
                                // Added before the device row is written so the serial is marked
                                // while provisioning runs. The finally block at the end removes it
                                // only on failure.
                                DEVICES_IN_ONB_OR_SYNC_THREAD.add(serial);
                                // A device not yet engaged is inserted; an engaged one is updated
                                // by serial. An update that touches no row is treated as a store
                                // error.
                                if (optionalThisDeviceInEngage.isEmpty()) {
                                    iou = db1.table("device").setEntity(device).insert();
                                    LOG.info("DeviceServiceImpl setUp iou details into db {}", ONode.stringify(iou));
                                } else {
                                    iou = db1.table("device").setEntity(device).whereEq("serial", serial).update();
                                    LOG.info("DeviceServiceImpl setUp iou details update to db {}", ONode.stringify(iou));
                                    if (iou == 0) {
                                        throw new FlowException(ErrorCode.SETUP_STORE_ERROR);
                                    }
                                }
                                // Only AP models containing WBE718 or WBE758 go through the device
                                // state and day-one path. Other AP models store the row and skip
                                // it.
                                if (discoveryDevices.getDeviceType().equalsIgnoreCase("AP") && (discoveryDevices.getSwitchModel().contains("WBE718") || discoveryDevices.getSwitchModel().contains("WBE758"))) {
                                    deviceStateResp = switchInterface.getDeviceState(discoveryDevices.getIpAddress(), discoveryDevices.getDeviceType());
                                    updateDeviceLastSyncTime(serial);
                                    if (deviceStateResp.getResp().getRespCode() == 0) {
                                        if (deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5")) {
                                            // Device status 5 - trigger factory reset
                                            Device finalDevice = device;
                                            // The reset runs on a detached thread, so setUp
                                            // returns without waiting for it.
                                            new Thread(() -> triggerFactoryReset(finalDevice)).start();
                                        } else {
                                            Msg engageControlStatus = switchInterface.setEngageControlStatus(device, "yes");
                                            if (engageControlStatus.getResp().getRespCode() != 0)
                                                throw new FlowException(engageControlStatus.getResp().getRespCode());
                                            LOG.info("Disabled all insight functions");
                                            Msg startNotificationApiResp = switchInterface.callOnboardNotificationAPI(device, "start");
                                            if (startNotificationApiResp.getResp().getRespCode() != 0) {
                                                // A failed onboard notification marks the device
                                                // status 6 before setup fails.
                                                signDeviceStatus(serial, 6);
                                                throw new FlowException(ErrorCode.ONBOARD_AP_CONFIG_FAILED);
                                            }
                                            // If any device status other than 5 - go for setToDayOne()
                                            device = setToDayOne(device, password);
                                            // The password is synced and the session reopened with
                                            // the site password, so later calls use the new
                                            // credentials. The last sync time is refreshed after
                                            // each step.
                                            syncPass(device, "admin", site.getSitePassword(), password);
                                            switchInterface.logout(device, true);
                                            LOG.info("Calling tryLogin from setup:");
                                            switchInterface.tryLogin(device, "admin", sitePas);
                                            updateDeviceLastSyncTime(serial);
                                            switchInterface.saveWifiSettingsDB(serial, device.getSiteId());
                                            updateDeviceLastSyncTime(serial);
                                            radiusConfig(device.getSiteId(), serial);
                                            updateDeviceLastSyncTime(serial);
                                        }
                                    } else {
                                        // A failed getDeviceStatus call is handled as an API
                                        // timeout for this serial.
                                        handleApRouterApiRequestTimeout(serial, "/api/v2/getDeviceStatus");
                                    }

                                } else if (discoveryDevices.getDeviceType().equalsIgnoreCase("Router")) {
                                    device = setSessionIdAndSecurityToken(msg, device);
                                    Msg engageControlStatus = switchInterface.setEngageControlStatus(device, "yes");
                                    if (engageControlStatus.getResp().getRespCode() != 0)
                                        throw new FlowException(engageControlStatus.getResp().getRespCode());
                                    LOG.info("Disabled all insight functions");
                                    Msg routerStatus = switchInterface.getRouterDayZeroStatus(device);
                                    // The router is moved to day one only when it reports
                                    // dayZeroStatus "1". Password sync and re-login happen either
                                    // way.
                                    if (routerStatus.getResp().getRespCode() == 0 && routerStatus.get("dayZeroStatus").toString().equalsIgnoreCase("1")) {
                                        device = setToDayOne(device, password);
                                    }
                                    syncPass(device, "admin", site.getSitePassword(), password);
                                    switchInterface.logout(device, true);
                                    switchInterface.tryLogin(device, "admin", sitePas);
                                    updateDeviceLastSyncTime(serial);
                                }
                                /************ onboarding the switch ****************/
                                if (discoveryDevices.getDeviceType().equalsIgnoreCase("Switch") || discoveryDevices.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                                    String pass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
                                    switchInterface.tryLogin(device, "admin", pass);
                                    Device d2 = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
                                    LOG.info("DeviceServiceImpl setUp Device d2 details from db {}", ONode.stringify(d2));
                                    switchInterface.getDeviceStatus(d2);
                                    // A Smartswitch always gets auto trunk on and auto LAG set
                                    // with the fixed values 1 and 2, whatever the site holds.
                                    if (discoveryDevices.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                                        Msg engageControlStatus = switchInterface.setEngageControlStatus(d2, "yes");
                                        if (engageControlStatus.getResp().getRespCode() != 0)
                                            throw new FlowException(engageControlStatus.getResp().getRespCode());
                                        LOG.info("Disabled all insight functions");
                                        switchInterface.setAutoTrunk(serial, 1);
                                        switchInterface.setAutoLag(serial, device.getSwitchModel(), 1, 2);
                                    } else {
                                        // A site auto trunk of -1 makes the site adopt this
                                        // switch's trunk and LAG settings. Any other value is
                                        // pushed from the site to the switch.
                                        if (site.getAutoTrunk() == -1) {
                                            Msg msg1 = switchInterface.fetchAutoTrunk(serial);
                                            if (msg1.getResp().getRespCode() == 0) {
                                                boolean trunkmode = ONode.load(msg1).select("$.switchConfigAutoTrunk.autoMode").getBoolean();
                                                site.setAutoTrunk(trunkmode ? 1 : 0);
                                                // LAG settings are read only when the trunk read
                                                // succeeded. The site is saved even if the LAG read
                                                // fails.
                                                Msg msg21 = switchInterface.fetchAutoLag(serial);
                                                if (msg21.getResp().getRespCode() == 0) {
                                                    boolean autoMode = ONode.load(msg21).select("$.switchConfigAutoLag.autoMode").getBoolean();
                                                    int balanceMode = ONode.load(msg21).select("$.switchConfigAutoLag.balanceMode").getInt();
                                                    site.setAutoLagSwitch(autoMode ? 1 : 0);
                                                    site.setAutoLagMode(balanceMode);
                                                }
                                                // saved without siteService.edit: re-initialising the current site's discovery
                                                // would drop the discovery rows of the devices still to be set up
                                                db1.table("site").set("auto_trunk", site.getAutoTrunk()).set("auto_lag_switch", site.getAutoLagSwitch())
                                                        .set("auto_lag_mode", site.getAutoLagMode()).whereEq("id", site.getId()).update();
                                            }
                                        } else {
                                            switchInterface.setAutoTrunk(serial, site.getAutoTrunk());
                                            switchInterface.setAutoLag(serial, device.getSwitchModel(), site.getAutoLagSwitch(), site.getAutoLagMode());
                                        }
                                    }
                                }
                                // A router's chosen LAN is recorded in selected_lan, and the
                                // router is set as the site's core switch again after
                                // provisioning.
                                if (discoveryDevices.getDeviceType().equalsIgnoreCase("Router")) {
                                    SelectedLan insertLanSelectionEntity = new SelectedLan();
                                    LOG.info("Setting lanId as {}, for the router device serial {} into the selected_lan table", nonNullLanId, serial);
                                    insertLanSelectionEntity.setLanId(nonNullLanId);
                                    insertLanSelectionEntity.setSerial(serial);
                                    insertLanSelectionEntity.setSiteId(siteId);
                                    db1.table("selected_lan").setEntity(insertLanSelectionEntity).insert();
                                    siteService.setCoreSwitch(siteId, serial);
                                }
                            } catch (Exception sq) {
                                LOG.error("DeviceServiceImpl setUp Error", sq);
                                long isProvisionFailed = db1.table("device").whereEq("serial", serial).andEq("device_type", "AP").set("status", 6).update();
                                LOG.info("updated device status for serial: {}, isProvisionFailed: {}", serial, isProvisionFailed);
                                m.setRespCode(ErrorCode.SETUP_STORE_ERROR);
                            }
                        } else {
                            throw new FlowException(ErrorCode.SITE_STORE_ERROR);
                        }
                    } else {
                        // For 940088 the device's full response is passed on, not just its code.
                        if (msg.getResp().getRespCode() == 940088) {
                            m.setRespCode(940088);
                            m.setResp(msg.getResp());
                        } else {
                            m.setRespCode(msg.getResp().getRespCode());
                        }
                    }
                } catch (FlowException e1) {
                    LOG.debug("DeviceServiceImpl setUp SQLException Error", e1);
                    m = e1.getMsg();
                } catch (SQLException e) {
                    LOG.error("handled sqlException", e);
                    m.setRespCode(ErrorCode.DB_EXCEPTION);
                }
            } else {
                m.setRespCode(ErrorCode.SWITH_OFF_LINE);
            }
        } catch (Exception e) {
            LOG.error("handled sqlException", e);
            m.setRespCode(ErrorCode.DB_EXCEPTION);
        }
        try {
            if (m.getResp().getRespCode() == 0) {
                if (discoveryDevices != null && (discoveryDevices.getDeviceType().equalsIgnoreCase("Switch") || discoveryDevices.getDeviceType().equalsIgnoreCase("Smartswitch"))) {
                    // Neighbor discovery and profile sync run on their own threads after a switch
                    // setup succeeds. Their failures are only logged and do not change the result.
                    new Thread(() -> {
                        try {
                            neighborDiscovery.findallNeighbor(siteId);
                        } catch (Exception e) {
                            LOG.debug("DeviceServiceImpl setUp Exception Error", e);
                        }
                    }).start();
                    String finalModel = model;
                    new Thread(() -> syncProfile(finalModel, serial, siteId)).start();
                } else {
                    DiscoveryDevices finalDiscoveryDevices = discoveryDevices;
                    if (discoveryDevices != null && discoveryDevices.getDeviceType().equalsIgnoreCase("AP") && !deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5") || discoveryDevices.getDeviceType().equalsIgnoreCase("Router")) {
                        // The sync status 3 is written before the thread starts, so a concurrent
                        // call sees the sync in progress and does not start a second one.
                        if (!checkStatusInProgress(serial, 3)) {
                            signDeviceStatus(serial, 3);
                            new Thread(() -> {
                                LOG.info("SYNC: During Setup.");
                                if (finalDiscoveryDevices.getDeviceType().equalsIgnoreCase("AP")) {
                                    syncAp(serial);
                                } else if (finalDiscoveryDevices.getDeviceType().equalsIgnoreCase("Router")) {
                                    syncRouter(serial, true);
                                }
                            }).start();
                        } else {
                            LOG.error("SyncAP in progress already");
                        }
                    }
                }
                // The row is read back after provisioning. Admin and guest token rows are written
                // only for types "switch" and "AP"; the guest row carries no session or token.
                Device finalDevice = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
                LOG.info("finalDevice: {}", finalDevice);
                if (finalDevice != null && (finalDevice.getDeviceType().equalsIgnoreCase("switch") || finalDevice.getDeviceType().equalsIgnoreCase("AP"))) {
                    SiteUserTokens adminUser = new SiteUserTokens();
                    adminUser.setSerial(serial);
                    adminUser.setUserName("admin");
                    adminUser.setSessionId(finalDevice.getSessionID());
                    adminUser.setToken(finalDevice.getToken());
                    adminUser.setSiteId(siteId);
                    db1.table("site_user_tokens").setEntity(adminUser).insert();
                    SiteUserTokens guestUser = new SiteUserTokens();
                    guestUser.setSerial(serial);
                    guestUser.setUserName("guest");
                    guestUser.setSiteId(siteId);
                    db1.table("site_user_tokens").setEntity(guestUser).insert();
                }
            }
        } catch (SQLException e) {
            LOG.error("handled sqlException", e);
            m.setRespCode(ErrorCode.DB_EXCEPTION);
        } finally {
            // The serial added to DEVICES_IN_ONB_OR_SYNC_THREAD is removed only when the result is
            // non-zero; after a successful setup it stays in the set.
            if (m.getResp().getRespCode() != 0) {
                DEVICES_IN_ONB_OR_SYNC_THREAD.remove(serial);
            }
        }
        return m;
    }

    /**
     * Counts the distinct VLANs the device's switch profiles would bring to the site. The session
     * token comes from the "session" entry of the "user" map in msg.
     */
    private boolean isProfileConstraintQualified(Long siteId, DiscoveryDevices discoveryDevices,Msg msg) throws SQLException {
        String token = String.valueOf(((Map) msg.get("user")).get("session"));
        Msg profiles = switchInterface.fetchSwitchProfilesByToken(discoveryDevices.getIpAddress(), token );
        LOG.debug("Profiles from device - API response: {}", profiles);

        ONode profileListNode = ONode.load(profiles).get("profileList");
        Set<Integer> deviceVlanList = new HashSet<>();
        // Parse profile data
         profileListNode.asArray().forEach(profileMap -> {
             List<SiteprofileVlanDto> vlanList = profileMap.get("vlans").toObjectList(SiteprofileVlanDto.class);
             Set<Integer> profileVlanList = vlanList.stream().map(SiteprofileVlan::getVlanId).collect(Collectors.toSet());
             deviceVlanList.addAll(profileVlanList);
        });
        LOG.info("deviceVlanList - After final update: {}", deviceVlanList);

        Set<Integer> uniqVlans = new HashSet<>(deviceVlanList);

        List<SiteProfile>  siteProfileList;
        
        siteProfileList = db1.table("siteprofile").whereEq("site_id", siteId)
                .selectList("vlan_id, control_vlan_id, audio_vlan_id",SiteProfile.class);
        

        if (siteProfileList != null && !siteProfileList.isEmpty()) {
            // Add the site profiles' VLAN IDs
            Set<Integer> profileVlans = siteProfileList.stream()
                    .flatMap(profile -> Stream.of(profile.getVlanId(), profile.getControlVlanId()))
                    .collect(Collectors.toSet());
            uniqVlans.addAll(profileVlans);
        }

        // VLAN 0 is never counted against the limit.
        uniqVlans.remove(0);
        LOG.info("uniqVlans - Final data: {}, count: {}", uniqVlans , uniqVlans.size());

        // Not qualified when more than 256 unique VLANs
        if (uniqVlans.size() > 256) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * True only if the site has a Smartswitch row whose serial is neither empty nor exactly five
     * underscores.
     */
    private boolean isSSOnboarded(Long siteId) throws SQLException {
        // SQL query using parameters
        boolean isSSExists = db1.table("device").whereEq("site_id", siteId)
                .andNeq("serial", "")
                .andNeq("serial", "_____")
                .andEq("device_type", "Smartswitch").selectExists();
        return isSSExists;
    }

   /**
    * Both values are copied only when both are non-empty. Otherwise the device keeps its previous
    * session and token.
    */
   private Device setSessionIdAndSecurityToken(Msg loginResponse,Device device){
        String session_id = loginResponse.get("session_id").toString();
        String security_token= loginResponse.get("security_token").toString();
        if(!session_id.isEmpty() && session_id!=null && !security_token.isEmpty() && security_token!=null) {
            device.setSessionID(session_id);
            device.setToken(security_token);
        }
        return device;

    }

    /**
     * If the site has no AP region configured, the device is logged out before the exception. If
     * the agent lookup fails, no region check is done and an empty Msg is returned.
     */
    private Msg setupApCountry(Site site,Device ds) throws FlowException {
        Msg m = new Msg();
        Msg regionConfigured = wirelessService.isApLocationConfigured(site);
        if (regionConfigured.getResp().getRespCode() != 0) {
            switchInterface.logout(ds,false);
            throw new FlowException(ErrorCode.AP_REGION_COUNTRY_NOT_CONFIGURED );
        }
        Msg apLocation = switchInterface.getApLocationFromAgent(ds.getSerial(), ds);
        if (apLocation.getResp().getRespCode()==0) {
            ONode locationNode = ONode.load(apLocation);
            LOG.info("locationNode : {}" , locationNode);
            String region= "";
            String deviceRegion = locationNode.get("region").getString();
            // Device codes NA, EU and AP map to the names stored for the site. Any other code
            // leaves region empty, so a stored region name will not match.
            if(deviceRegion.equalsIgnoreCase("NA")){
                region = "North America";
            }else if(deviceRegion.equalsIgnoreCase("EU")){
                region = "European Union";
            }else if(deviceRegion.equalsIgnoreCase("AP")){
                region = "Asia pacific";
            }
            String countryCode= locationNode.get("sysCountryRegion").getString();
            LOG.info("locationNode extract region : {}, countryCode: {}" , region, countryCode);
            ApLocation locationDb = wirelessService.getApLocation(site.getId());
            LOG.info("locationNode region : {}, locationDb : {}" , region, locationDb);
            if( locationDb==null ) {
                throw new FlowException(ErrorCode.FAILED_TO_RETRIEVE_DATA);
            }

            // The comparison ignores case. The country code is only logged, never compared.
            if (!locationDb.getApRegion().equalsIgnoreCase(region)){
                throw new FlowException(ErrorCode.AP_REGION_COUNTRY_MISMATCH);
            }

        }

        return m;
    }

    /**
     * Only AP and Router are reset. Any other device type is returned unchanged. A failed login
     * after the reset does not throw: the device comes back without a new session.
     */
    private Device setToDayOne(Device device, String password) throws FlowException {
        if(device.getDeviceType().equalsIgnoreCase("AP")){
            if(switchInterface.setApToDayOne(device).getResp().getRespCode()!=0){
                handleApRouterApiRequestTimeout(device.getSerial(),"/api/v2/apDayZeroReset");
                throw new FlowException(ErrorCode.SITE_PASSWORD_SYNC_FAILED);
            }
            Msg tryLoginResp=null;
            try {
                LOG.info("Calling tryLogin from setToDayOne:");
                tryLoginResp= switchInterface.tryLogin(device, "admin", password);
            } catch (SQLException e) {
                // In the AP branch an SQLException is wrapped without calling the timeout handler.
                // The Router branch calls the handler first.
                throw new RuntimeException(e);
            }
            if( tryLoginResp.getResp().getRespCode()==0 ){
                device = setSessionIdAndSecurityToken(tryLoginResp,device);
                updateDeviceLastSyncTime(device.getSerial());
            }
            else{
                handleApRouterApiRequestTimeout(device.getSerial(),"/api/v2/login");
            }

        } else if(device.getDeviceType().equalsIgnoreCase("Router")){
            if(switchInterface.setRouterToDayOne(device).getResp().getRespCode()!=0){
                handleApRouterApiRequestTimeout(device.getSerial(),"/api/v2/dayZeroStatus");
                throw new FlowException(ErrorCode.SITE_PASSWORD_SYNC_FAILED);
            }
            Msg tryLoginResp=null;
            try {
                tryLoginResp= switchInterface.tryLogin(device, "admin", password);
            } catch (SQLException e) {
                handleApRouterApiRequestTimeout(device.getSerial(),"/api/v2/login");
                throw new RuntimeException(e);
            }
            if( tryLoginResp.getResp().getRespCode()==0 ){
                device = setSessionIdAndSecurityToken(tryLoginResp,device);
                updateDeviceLastSyncTime(device.getSerial());
            }
            else{
                handleApRouterApiRequestTimeout(device.getSerial(),"/api/v2/login");
            }

        }
        return device;
    }

    @Override
    public Msg checkNeedUpgrade(String serial) throws FlowException {
        LOG.debug("DeviceServiceImpl checkNeedUpgrade {}", serial);
        Msg msg = new Msg();
        //检查是否已经在onboard
        Device deviceBySn = getDeviceBySn(serial);
        // A router with a known serial may run the check again. Any other device that is already
        // set up is rejected.
        if (deviceBySn != null && !StringUtil.isEmpty(deviceBySn.getSerial()) && !deviceBySn.getDeviceType().equalsIgnoreCase("router")){
            throw new FlowException(ErrorCode.DEVICE_ALREADY_SETUP);
        }
        DiscoveryDevices discoveryDevice = discoveryService.getDiscoveryDeviceBySn(serial);

        LOG.debug("DeviceServiceImpl checkNeedUpgrade discoveryDevice: {}",ONode.stringify(discoveryDevice));
        if (discoveryDevice == null || StringUtil.isEmpty(discoveryDevice.getSerial())){
            throw new FlowException(ErrorCode.DEVICE_NOT_EXISTS);
        }
        boolean avui2xNeedUpgrade = false;
        // A "tmp_" serial skips the version comparison and always ends in FIRMWARM_TO_OLD below.
        boolean isOldVersion = discoveryDevice.getSerial().startsWith("tmp_");
        LOG.debug("DeviceServiceImpl checkNeedUpgrade isOldVersion {}",isOldVersion);
        if (!isOldVersion){
            UpgradeDesc upgradeDesc = UpgradeCheck.getUpgradeDesc(discoveryDevice.getSwitchModel());
            LOG.debug("DeviceServiceImpl checkNeedUpgrade upgradeDesc detail : {}",ONode.stringify(upgradeDesc));
            if (upgradeDesc!=null) {
                // For these families the package version is checked against the minimum AVUI
                // version first. Only if that passes is the firmware compared with the target
                // version.
                if(discoveryDevice.getSwitchModel().startsWith("GS") || discoveryDevice.getSwitchModel().startsWith("MS") || discoveryDevice.getSwitchModel().startsWith("PR460X") || discoveryDevice.getSwitchModel().startsWith("WBE")){
                    avui2xNeedUpgrade = VersionUtils.needUpgrade(discoveryDevice.getPackageVersion(), upgradeDesc.getAvuiminversion());
                    LOG.info("DeviceServiceImpl checkNeedUpgrade avui2xNeedUpgrade 1: {}",avui2xNeedUpgrade);
                    if(avui2xNeedUpgrade==false){
                        avui2xNeedUpgrade = VersionUtils.needUpgrade(discoveryDevice.getFwVersion(),upgradeDesc.getVersion());
                        LOG.info("DeviceServiceImpl checkNeedUpgrade avui2xNeedUpgrade 2: {}",avui2xNeedUpgrade);
                    }

                   
                }else {
                    avui2xNeedUpgrade = VersionUtils.needUpgrade(discoveryDevice.getAvuiVersion(), upgradeDesc.getAvuiminversion());
                }
                LOG.debug("DeviceServiceImpl checkNeedUpgrade avui2xNeedUpgrade detail: {}",avui2xNeedUpgrade);
            }
            
        }

        if (isOldVersion){
            throw new FlowException(ErrorCode.FIRMWARM_TO_OLD);
        }
        LOG.debug("DeviceServiceImpl checkNeedUpgrade upgradeInfo avui2xNeedUpgrade: {}",avui2xNeedUpgrade);

        if (avui2xNeedUpgrade){
            String fwversion = "0.0.0";
            // Only the same families report their real firmware version. Others, or an empty
            // firmware version, send "0.0.0". This test uses contains for WBE and PR460X, while
            // the one above uses startsWith.
            if ( !StringUtils.isNullOrEmpty(discoveryDevice.getFwVersion()) && ( discoveryDevice.getSwitchModel().contains("WBE") || discoveryDevice.getSwitchModel().contains("PR460X") || discoveryDevice.getSwitchModel().startsWith("GS") || discoveryDevice.getSwitchModel().startsWith("MS") )) {
                fwversion = discoveryDevice.getFwVersion();
            }
            LOG.debug("DeviceServiceImpl checkNeedUpgrade upgradeInfo fwversion {}",fwversion);

            UpgradeInfo upgradeInfo = getUpgradeInfo(discoveryDevice.getSwitchModel(), fwversion, "0.0.0");
            LOG.debug("DeviceServiceImpl checkNeedUpgrade upgradeInfo detail {}",ONode.stringify(upgradeInfo));

            // Having no firmware is an error only for models outside these families. For them the
            // Msg is returned without an upgrade code.
            if (upgradeInfo.getUpdateAvailable() == 0 && !discoveryDevice.getSwitchModel().contains("WBE") && !discoveryDevice.getSwitchModel().contains("PR460X") && !discoveryDevice.getSwitchModel().startsWith("GS") && !discoveryDevice.getSwitchModel().startsWith("MS")  ){
                throw  new FlowException(ErrorCode.FIRMWARE_NOT_EXISTS);
            }
            if (upgradeInfo.getUpdateAvailable() != 0){
                msg.put("upgradeinfo",upgradeInfo);
                LOG.debug("DeviceServiceImpl checkNeedUpgrade msg detail {}",ONode.stringify(msg));
                msg.setRespCode(ErrorCode.SWITCH_NEED_UPGRADE);
            }
        }
        LOG.debug("DeviceServiceImpl checkNeedUpgrade upgradeInfo msg: {}",ONode.stringify(msg));

        return msg;
    }

    @Override
    public boolean checkDefaultPwd(String ip) throws FlowException {
        // Tries an empty admin password. Only response code 12002 means true; a successful login
        // returns false.
        Msg  msg = switchInterface.checkLogin(ip,"admin","");
        LOG.debug("DeviceServiceImpl checkDefaultPwd msg details {}",ONode.stringify(msg));
        if (msg.getResp().getRespCode() == 12002){
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean checkDefaultPwdBytelenet(String ip) throws FlowException {
        InitPassUtil passUtil =new InitPassUtil();
        return passUtil.checkDefaultPass(ip);
    }

    @Override
    public boolean checkSitePwdBytelenet(String ip, Long siteId) throws FlowException {
        Site siteById = siteService.findSiteById(siteId);
        // A site id of 0 is treated the same as a missing site.
        if (siteById == null || siteById.getId() == null || siteById.getId() == 0){
            throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
        }
        // The stored site password is encrypted. It is decrypted with the key from
        // Constants.getVerionMd5() before the login check.
        String password =  SymmetricEncoder.AESDncode(Constants.getVerionMd5(),siteById.getSitePassword());
            InitPassUtil passUtil =new InitPassUtil();
          boolean isSiteorNot= passUtil.checkSameAsSitePass(ip, "admin", password);
          return isSiteorNot;
       
    }

    @Override
    public boolean checkSitePwdBytelenet(String ip,String password) throws FlowException {
            InitPassUtil passUtil =new InitPassUtil();
            boolean isSiteorNot= passUtil.checkSameAsSitePass(ip, "admin", password);
            return isSiteorNot;
      }

    @Override
    public boolean checkSitePwd(String ip, Long siteId) throws FlowException {
        Site siteById = siteService.findSiteById(siteId);
        if (siteById == null || siteById.getId() == null || siteById.getId() == 0){
            throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
        }
        String password =  SymmetricEncoder.AESDncode(Constants.getVerionMd5(),siteById.getSitePassword());
        Msg msg = switchInterface.checkLogin(ip,"admin", password);
        // Any non-zero response, including a timeout, reports the site password as not matching.
        if (msg.getResp().getRespCode() == 0){
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean checkSitePwd(String ip, String password) throws FlowException {
        Msg msg = switchInterface.checkLogin(ip, "admin", password);
        LOG.debug("DeviceServiceImpl checkSitePwd msg details {}", ONode.stringify(msg));

        if (msg.getResp().getRespCode() == 0){
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public Msg smartSwitchPwd (String ip, String password) throws FlowException {
        // check if the switch password is site wide or not
        Msg msg = switchInterface.checkLogin(ip, "admin", password);
        // SSPassword carries the password the caller should use from now on.
        msg.put("SSPassword",password);
        LOG.debug("DeviceServiceImpl checkSitePwd msg details {}", ONode.stringify(msg.getResp()));

        // if Smartswitch is using default password we need to update with site wide password
        // else any smartswitch password should work.
        if (msg.getResp().getRespCode() == 12002){
           Device d = new Device();
           d.setIpAddress(ip);
            // Uses the site held in ComponentManager.currentSiteId, not a site passed in by the
            // caller.
            Site site = siteService.findSiteById(ComponentManager.currentSiteId);

            final String sitePass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(),site.getSitePassword());
           LOG.debug("DeviceServiceImpl add sitePass details");
           switchInterface.modifyPwd(d,"admin",sitePass,"");
           msg = switchInterface.checkLogin(ip,"admin", sitePass);
            msg.put("SSPassword", sitePass);
            LOG.debug("DeviceServiceImpl add msg details {}", ONode.stringify(msg.getResp()));
        }
        return msg;
    }

    /**
     * Returns a Msg whose response code is 0 on success. Failures are reported as codes and never
     * thrown; a FlowException raised inside is caught and its Msg returned. The device must
     * already be in the discovery table with a non-empty serial, otherwise the result is
     * SWITH_OFF_LINE.
     */
    @Override
    public Msg add(String ip, String userName, String password, Long siteId, boolean kickStartUpgrade) {

        Msg m = new Msg();
        String serial = "";
        String model = "";

        try {
            DiscoveryDevices discoveryDevices = db1.table("discovery").whereEq("ip_address", ip).selectItem("*", DiscoveryDevices.class);
            LOG.debug("DeviceServiceImpl setup discoveryDevices details from db {}",
                    ONode.stringify(discoveryDevices));

            if (discoveryDevices != null && !StringUtil.isEmpty(discoveryDevices.getSerial())) {

                model = discoveryDevices.getSwitchModel();


                // Sites with profile 508 accept only models in POLY_SUPPORT_MODELS. The check runs
                // before any login, so a rejected device is never contacted.
                boolean b = profileService.hasProfile(siteId, 508L);

                if (b && !Constants.POLY_SUPPORT_MODELS.contains(model)) {
                    m.setRespCode(ErrorCode.POLY_AV_ONLY_SITE_CAN_ONBOARD_CSM4210PD_ONLY);
                    return m;
                }

                LOG.debug("DeviceServiceImpl setup model details {}",model);
                LOG.info("DeviceServiceImpl setup deviceType details {}",discoveryDevices.getDeviceType());


                boolean b1 = profileService.hasProfile(siteId, 508L);

                if (b1 && !Constants.POLY_SUPPORT_MODELS.contains(model)) {
                    m.setRespCode(ErrorCode.POLY_AV_ONLY_SITE_CAN_ONBOARD_CSM4210PD_ONLY);
                    return m;
                }

                try {
                    Msg msg = switchInterface.checkLogin(ip, userName, password);
                    String sitePass = "";
                    boolean needsyncpass = true;

                    // When checkLogin answers 12002, the site password is decoded and written to
                    // the device through modifyPwd, and login is retried with it. needsyncpass is
                    // then false, so the syncPass and tryLogin block after storing the device is
                    // skipped.
                    if (msg.getResp().getRespCode() == 12002) {
                        // the device is not same password with site. 
                        Device d = new Device();
                        d.setIpAddress(ip);
                        Site site = siteService.findSiteById(siteId);
                        // Site passwords are stored AES-encoded with the key from
                        // Constants.getVerionMd5() and must be decoded before being sent to a
                        // device.
                        sitePass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
                        LOG.debug("DeviceServiceImpl add sitePass details {}", "****");
                        switchInterface.modifyPwd(d, "admin", sitePass, "");
                        msg = switchInterface.checkLogin(ip, userName, sitePass);
                        LOG.debug("DeviceServiceImpl add msg details {}", ONode.stringify(msg));
                        needsyncpass = false;
                    }

                    if (msg.getResp().getRespCode() == 0) {
                        Device device = new Device();

                        // AP records are built from the discovery row. Other devices are queried
                        // directly, using the session token taken from the "user" map of the
                        // checkLogin reply.
                        if (discoveryDevices.getDeviceType().equalsIgnoreCase("AP")) {
                            long devtotal = db1.table("device").whereEq("site_id", siteId).selectCount();
                            devtotal += 1;
                            device.setFailedLogin(0);
                            device.setFwVersion(discoveryDevices.getFwVersion());
                            device.setAvuiVersion(discoveryDevices.getAvuiVersion());
                            device.setMacAddress(discoveryDevices.getMacAddress());
                            device.setIpAddress(discoveryDevices.getIpAddress());
                            device.setSwitchModel(discoveryDevices.getSwitchModel());
                            device = setSessionIdAndSecurityToken(msg, device);
                            device.setStatus(1);
                            // indexVal is the site's device count plus one, so a site holding 3
                            // devices gives 4.
                            device.setIndexVal(devtotal);
                            device.setSiteId(siteId);
                            device.setSerial(discoveryDevices.getSerial());
                            device.setBaseMac(discoveryDevices.getBaseMac());
                            Device d = db1.table("device").whereEq("serial", serial).selectItem("serial", Device.class);
                            LOG.debug("DeviceServiceImpl setUp Device d details from db {}", ONode.stringify(d));
                        } else {
                            String token = String.valueOf(((Map) msg.get("user")).get("session"));
                            LOG.info("checkLogin  session: {}", "****");
                            device = switchInterface.getDeviceInfo(ip, token);
                        }
                        LOG.debug("DeviceServiceImpl add device details {}", ONode.stringify(device));
                        if (StringUtil.isEmpty(device.getSerial())) {
                            m.setRespCode(910004);
                        } else {

                            {
                                // The description is read from port 4443 and stored through
                                // discoveryToDb before the device row is written. A model for
                                // which UpgradeCheck has no product stops here with NOT_SUPPORT,
                                // and nothing is stored.
                                String mac = SystemProgramAgent.getMacFromIp(ip);
                                DiscoveryDevices switchDesc = DiscoveryUtil.getSwitchDesc(ip, Constants.AVUI_DESC_URL.replace("{switchip}", ip), mac);
                                model = switchDesc.getSwitchModel();
                                String product = UpgradeCheck.getProduct(model);
                                if (StringUtil.isEmpty(product)) {
                                    LOG.info(" Not support this model {} , {} ,skip", switchDesc.getIpAddress(), model);
                                    m.setRespCode(ErrorCode.NOT_SUPPORT);
                                    return m;
                                }
                                responseListener.discoveryToDb(switchDesc, discoveryService, deviceService);

                            }

                            // A non-zero upgrade check is returned as it is, with serial and
                            // siteid added, and the device is not stored.
                            Msg needUpMsg = deviceService.checkNeedUpgrade(device.getSerial());
                            LOG.debug("DeviceServiceImpl add needUpMsg details {}", ONode.stringify(needUpMsg));

                            if (needUpMsg.getResp().getRespCode() != 0) {
                                needUpMsg.put("serial", device.getSerial());
                                needUpMsg.put("siteid", siteId);
                                return needUpMsg;
                            }

                            long devtotal = db1.table("device").whereEq("site_id", siteId).selectCount();
                            devtotal += 1;
                            // model is overwritten here with the model the device reported,
                            // replacing the one read from the description. This is the value later
                            // passed to setAutoLag and syncProfile.
                            model = device.getSwitchModel();
                            device.setIpAddress(ip);
                            device.setDeviceType(discoveryDevices.getDeviceType());
                            device.setFailedLogin(0);
                            device.setIndexVal(devtotal);
                            device.setSiteId(siteId);
                            device.setStatus(1);
                            device.setSiteId(siteId);
                            serial = device.getSerial();
                            LOG.debug("DeviceServiceImpl add serial details {}", ONode.stringify(needUpMsg));
                            //是否为 stacking 
                            deviceService.checkIfInStacking(device.getSerial());

                            long iou = 0;
                            Site site = siteService.findSiteById(siteId);
                            // A site id of 0 is treated the same as a missing site.
                            if (site == null || site.getId() == 0) {
                                throw new FlowException(ErrorCode.SITE_STORE_ERROR);
                            }
                            Device d = db1.table("device").whereEq("serial", device.getSerial()).selectItem("*", Device.class);
                            LOG.debug("DeviceServiceImpl add device details from db {}", ONode.stringify(d));
                            try {

                                // A stored row whose site_id is 0 is reused and updated by serial.
                                // A non-zero site_id means the device already belongs to a site
                                // and yields SITE_IMPORT_DUPLICATE_DEVICE. An update that touches
                                // no row yields SETUP_STORE_ERROR.
                                if (d != null && !StringUtil.isEmpty(d.getSerial())) {
                                    // device exists 
                                    if (d.getSiteId() != 0) {
                                        // if siteid exist in device db means that device associated with another site..
                                        throw new FlowException(ErrorCode.SITE_IMPORT_DUPLICATE_DEVICE);
                                    }
                                    iou = db1.table("device").setEntity(device).whereEq("serial", device.getSerial()).update();
                                    LOG.debug("DeviceServiceImpl add iou details from db {}", ONode.stringify(d));
                                    if (iou == 0) {
                                        throw new FlowException(ErrorCode.SETUP_STORE_ERROR);
                                    }

                                } else {
                                    iou = db1.table("device").setEntity(device).insert();
                                }
                                // For APs whose getDeviceState reports "0", setToDayOne runs with
                                // the caller's password before syncPass. syncPass is also called
                                // below for every device type, so for APs it runs twice.
                                if (needsyncpass) {
                                    if (discoveryDevices != null && discoveryDevices.getDeviceType().equalsIgnoreCase("AP")) {
                                        Msg deviceStateResp = switchInterface.getDeviceState(discoveryDevices.getIpAddress(), discoveryDevices.getDeviceType());
                                        if (deviceStateResp.getResp().getRespCode() == 0) {
                                            if (deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("0")) {
                                                device = setToDayOne(device, password);
                                                syncPass(device, "admin", site.getSitePassword(), password);
                                            } else {
                                                syncPass(device, "admin", site.getSitePassword(), password);
                                            }
                                        }
                                    }

                                    syncPass(device, "admin", site.getSitePassword(), password);
                                    String pass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
                                    LOG.debug("DeviceServiceImpl add pass details {}", "****");
                                    LOG.info("Calling tryLogin from add:");
                                    switchInterface.tryLogin(device, "admin", pass);
                                }

                            } catch (SQLException sq) {
                                m.setRespCode(ErrorCode.SETUP_STORE_ERROR);
                                LOG.debug("DeviceServiceImpl add SQLException Error", sq);
                            }
                        }


                    } else {
                        m.setRespCode(msg.getResp().getRespCode());
                    }
                } catch (SQLException sq) {
                    m.setRespCode(ErrorCode.SETUP_STORE_ERROR);
                    LOG.debug("DeviceServiceImpl add SQLException Error", sq);
                }
            } else {
                m.setRespCode(ErrorCode.SWITH_OFF_LINE);
            }

            if (m.getResp().getRespCode() == 0) {
                if (discoveryDevices != null &&
                        (discoveryDevices.getDeviceType().equalsIgnoreCase("Switch") || discoveryDevices.getDeviceType().equalsIgnoreCase("Smartswitch"))) {

                    Site site = siteService.findSiteById(siteId);
                    LOG.debug("DeviceServiceImpl add site details {}", ONode.stringify(site));

                    // A site autoTrunk of -1 makes the site take its trunk and LAG settings from
                    // this switch. Any other value is pushed from the site to the switch.
                    if (site.getAutoTrunk() == -1) {
                        Msg msg1 = switchInterface.fetchAutoTrunk(serial);
                        LOG.debug("DeviceServiceImpl add msg1 details {}", ONode.stringify(msg1));
                        if (msg1.getResp().getRespCode() == 0) {

                            boolean trunkmode = ONode.load(msg1).select("$.switchConfigAutoTrunk.autoMode").getBoolean();
                            site.setAutoTrunk(trunkmode ? 1 : 0);

                            Msg msg2 = switchInterface.fetchAutoLag(serial);
                            LOG.debug("DeviceServiceImpl add msg2 details {}", ONode.stringify(msg2));

                            if (msg2.getResp().getRespCode() == 0) {

                                boolean autoMode = ONode.load(msg2).select("$.switchConfigAutoLag.autoMode").getBoolean();
                                int balanceMode = ONode.load(msg2).select("$.switchConfigAutoLag.balanceMode").getInt();
                                site.setAutoLagSwitch(autoMode ? 1 : 0);
                                site.setAutoLagMode(balanceMode);

                            }
                            // The site is saved only when fetchAutoTrunk succeeds. The LAG fields
                            // change only if fetchAutoLag also succeeds.
                            siteService.edit(site, null);
                        }
                    } else {
                        switchInterface.setAutoTrunk(serial, site.getAutoTrunk());
                        switchInterface.setAutoLag(serial, model, site.getAutoLagSwitch(), site.getAutoLagMode());
                    }

                    String finalSerial = serial;
                    String finalModel = model;
                    // Profile sync runs on its own thread, so add returns before it finishes.
                    // syncProfile is synchronized, so these threads run one at a time.
                    new Thread(() -> syncProfile(finalModel, finalSerial, siteId)).start();


                } else {
                    String finalSerial = serial;
                    // Status 3 is checked and then set before the thread starts, so a second add
                    // of the same device while syncAp runs only logs an error.
                    if (!checkStatusInProgress(serial, 3)) {
                        signDeviceStatus(serial, 3);
                        new Thread(() ->
                        {
                            LOG.info("AP SYNC: During Device ADD.");
                            syncAp(finalSerial);
                        }).start();
                    } else {
                        LOG.error("SyncAP in progress already");
                    }

                }
            }

            // Code 910004 is set only when the device gave no serial. This branch fetches the
            // device description by MAC and sets up its password. It then either asks for upgrade
            // confirmation or, with kickStartUpgrade, starts the upgrade and returns its id.
            if (m.getResp().getRespCode() == 910004) {
                String mac = SystemProgramAgent.getMacFromIp(ip);
                if (StringUtil.isEmpty(mac)) {
                    LOG.debug("adddevice : can not get mac for ip :{}",ip);
                    m.setRespCode(ErrorCode.IO_EXCEPTION);
                    return m;
                }
                DiscoveryDevices switchDesc = DiscoveryUtil.getSwitchDesc(ip, Constants.AVUI_DESC_URL.replace("{switchip}", ip), mac);
                if (switchDesc == null) {
                    switchDesc = new DiscoveryDevices();
                }

                if (kickStartUpgrade) {
                    switchDesc.setMacAddress(mac);
                    switchDesc.setIpAddress(ip);
                    // The placeholder serial is the MAC without colons, so 00:11:22:33:44:55 is
                    // saved as tmp_001122334455.
                    switchDesc.setSerial("tmp_" + mac.replaceAll(":", ""));
                    discoveryService.saveDiscoveryDevice(switchDesc);
                }

                Site site = siteService.findSiteById(siteId);
                String sitePass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
                boolean needGetinfo = false;
                // An empty password means the device still has its factory login. InitPassUtil
                // tries to set the site password; failure returns PASS_ERROR and no upgrade is
                // started.
                if (StringUtil.isEmpty(password)) {
                    // using factory password for by default
                    boolean b = new InitPassUtil().trySetPassword(ip, userName, sitePass, model);
                    LOG.debug("DeviceServiceImpl add msg2 details {}", b);
                    if (b) {
                        needGetinfo = true;
                    } else {
                        m.getResp().setRespCode(ErrorCode.PASS_ERROR);
                    }
                } else {
                    needGetinfo = true;
                }
                if (needGetinfo && !kickStartUpgrade) {
                    m.getResp().setRespCode(ErrorCode.NEED_CONFIRMATION_FOR_UPGRADE);
                }
                if (needGetinfo && kickStartUpgrade) {
                    try {
                        // The login used is the caller's password, or the decoded site password
                        // when the caller gave none, the same value stored in TmpDevice.
                        String upgradeid = switchUpgradeUtil.upgradeM4300(switchDesc.getSerial(), ip, userName, StringUtil.isEmpty(password) ? sitePass : password, switchDesc.getSwitchModel(), "");
                        TmpDevice tmp = new TmpDevice();
                        tmp.setIp(ip);
                        tmp.setMac(mac);
                        tmp.setPass(StringUtil.isEmpty(password) ? sitePass : password);
                        tmp.setSiteId(siteId);
                        tmp.setUserName(userName);
                        tmp.setSn(switchDesc.getSerial());
                        // The same TmpDevice is registered under both the IP and the MAC, so it
                        // can be found by either key.
                        DiscoveryUtil.addTmpPas(ip, tmp);
                        DiscoveryUtil.addTmpPas(mac, tmp);
                        Map upgrade = new HashMap();
                        upgrade.put("id", upgradeid);
                        m.put("upgrade", upgrade);
                        m.getResp().setRespCode(ErrorCode.NEED_AND_START_UPGRADE);
                    } catch (FlowException e2) {
                        LOG.debug("DiscoverServiceImpl add FlowException Error", e2);
                        m = e2.getMsg();
                    }
                }


            }
        } catch (FlowException e1) {
            LOG.debug("DeviceServiceImpl add FlowException Error", e1);
            m = e1.getMsg();
        } catch (SQLException e) {
            // SQLException from the outer steps is reported as SWITH_PASSWORD_ERROR. The same
            // exception inside the login block is reported as SETUP_STORE_ERROR.
            m.setRespCode(ErrorCode.SWITH_PASSWORD_ERROR);
            LOG.debug("DeviceServiceImpl add SQLException Error", e);
        }
        return m;
    }

    @Override
    public synchronized void syncProfile(String model, String serial, Long siteId) {
        LOG.debug("DeviceServiceImpl syncProfile {},{},{}", model, serial, siteId);
        syncProfile(model, serial, siteId, true, null, null);
    }

    @Override
    public void syncVlanRouting(String model, String serial, Long siteId) {
        List<VlanRoutingConfig> vlanRoutingConfigs = null;
        try {
            vlanRoutingConfigs = db1.table("vlan_routing_config").whereEq("site_id", siteId).selectList("*", VlanRoutingConfig.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        if (vlanRoutingConfigs == null || vlanRoutingConfigs.size() <= 0) {
            vlanRoutingConfigs = new ArrayList<>();
        }
        List<VlanRoutingConfigReqDTO> param = processVlanRoutingParam(vlanRoutingConfigs);
        switchInterface.setVlanRouting(serial, param);
    }

    @Override
    public void syncVlanRouting(Long siteId) {
        List<VlanRoutingConfig> vlanRoutingConfigs = null;
        try {
            vlanRoutingConfigs = db1.table("vlan_routing_config").whereEq("site_id", siteId).selectList("*", VlanRoutingConfig.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        if (vlanRoutingConfigs == null || vlanRoutingConfigs.size() <= 0) {
            vlanRoutingConfigs = new ArrayList<>();
        }
        List<VlanRoutingConfigReqDTO> param = processVlanRoutingParam(vlanRoutingConfigs);
        List<Device> list = this.list(siteId);
        if (list != null && list.size() > 0) {
            for (Device d : list) {
                switchInterface.setVlanRouting(d.getSerial(), param);
            }
        }
    }

    /**
     * Groups rows by source VLAN. Rows 10→20, 10→30 and 11→20 give two entries: 10:[20,30] and
     * 11:[20]. groupingBy builds a HashMap, so entry order does not follow row order.
     */
    private List<VlanRoutingConfigReqDTO> processVlanRoutingParam(List<VlanRoutingConfig> vlanRoutingConfigs) {
        List<VlanRoutingConfigReqDTO> param = new ArrayList<>();
        Map<Integer, List<VlanRoutingConfig>> collect1 = vlanRoutingConfigs.stream().collect(Collectors.groupingBy(VlanRoutingConfig::getSourceVlan));
        if (collect1 != null && collect1.size() > 0) {
            for (Map.Entry<Integer, List<VlanRoutingConfig>> e : collect1.entrySet()) {
                VlanRoutingConfigReqDTO v = new VlanRoutingConfigReqDTO();
                v.setSourceVlan(e.getKey());
                for (VlanRoutingConfig v1 : e.getValue()) {
                    v.getDestinationVlan().add(v1.getDestinationVlan());
                }
                param.add(v);
            }
        }
        return param;
    }

    @Override
    public Stacking getStackingByMasterAndSn(String master, String sn) {
        LOG.debug("DeviceServiceImpl getStackingByMasterAndSn {},{}", master, sn);
        Stacking s = null;
        try {
            s = db1.table("stacking").whereEq("sn", sn).andEq("master", master).selectItem("*", Stacking.class);
            LOG.debug("DeviceServiceImpl getStackingByMasterAndSn s details from stacking db {}", ONode.stringify(s));
            // A row with a null or 0 id counts as not found and null is returned.
            if (s.getId() == null || s.getId() == 0) {
                s = null;
            }
        } catch (SQLException throwables) {
            LOG.debug("DeviceServiceImpl getStackingByMasterAndSn SQLException Error", throwables);
            throwables.printStackTrace();
        }
        return s;
    }

    @Override
    public Stacking getStackingBydSn(String sn) {
        Stacking s = null;
        try {
            s = db1.table("stacking").whereEq("sn", sn).selectItem("", Stacking.class);
            if (s.getId() == null || s.getId() == 0) {
                s = null;
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return s;
    }

    @Override
    public void fetchTmpDevieProfile(String serial, Long siteId, String ip, String token) {
        syncProfile("", serial, siteId, false, ip, token);
    }

    @Override
    public Msg getIgmpQuerier(String serialNumber, int vlanId) throws ParamException {
        return switchInterface.getIgmpQuerier(serialNumber, vlanId);
    }

    @Override
    public void updateIgmpQuerier(List<DeviceIgmpQuerier> deviceIgmpQuerierList) throws ParamException {
        // Each querier update runs as its own Callable through MultiThreadImpl. The result map
        // must hold successMsg and failMsg lists; both are only logged and nothing is returned to
        // the caller.
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        for (DeviceIgmpQuerier deviceIgmpQuerier : deviceIgmpQuerierList) {
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    LOG.info("DeviceServiceImpl: MultiThreadImpl deviceIgmpQuerier {}", deviceIgmpQuerier);
                    Msg msg = switchInterface.updateIgmpQuerier(deviceIgmpQuerier);
                    return msg;
                }
            };
            callableArrayList.add(callable);
        }
        Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("successMsg");
        successMsgArrayList.forEach(successMsg -> LOG.debug("DeviceServiceImpl: MultiThreadImpl successMsg {}", successMsg));
        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("failMsg");
        failMsgArrayList.forEach(failMsg -> LOG.error("DeviceServiceImpl: MultiThreadImpl failMsg {}", failMsg));
    }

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
                    syncRouterProfile(device, serial, device.getSiteId(), true, null, null, isFullSync);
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

    /**
     * Imports the switch's profiles into the site, then, when sync is set, pushes the site's
     * profiles, routing, users, management VLAN and time back to the switch. ip and token are used
     * instead of the serial when ip is non-null.
     */
    private void syncProfile(String model, String serial, Long siteId, boolean sync, String ip, String token) {
        LOG.info("DeviceServiceImpl syncProfile {},{},{},{},{},{}", model, serial, siteId, sync, ip, token);
        // old version api or new version ;
        int apiversion = 0;
        // The device table is checked first, and the discovery table only when the serial is not
        // there.
        Device device = deviceService.getDeviceBySn(serial);
        DiscoveryDevices d = null;
        if (device == null) {
            d = discoveryService.getDiscoveryDeviceBySn(serial);
            if (d == null || d.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                apiversion = 0;
            } else {
                apiversion = d.getProfileApiVersion();
            }
        } else {
            if (device.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                apiversion = 0;
            } else {
                apiversion = device.getProfileApiVersion();
            }
        }
        Msg msg = null;
        List<SiteProfileDTO> profiles = null;
        List<Long> skipProfiles = new ArrayList<>();
        // A device is handled as a Smartswitch when both lookups come back as Smartswitch or
        // missing; then nothing is fetched, profiles stays null, and only the push phase below
        // runs.
        if ((d == null || d.getDeviceType().equalsIgnoreCase("Smartswitch")) && (device == null || device.getDeviceType().equalsIgnoreCase("Smartswitch"))) ;
        else {
            // Version 1 switches report raw VLANs that mergeShure groups into profiles; other
            // versions report ready profiles.
            if (apiversion == 1) {
                if (ip == null) {
                    msg = switchInterface.fetchVlan(serial);
                    LOG.debug("DeviceServiceImpl syncProfile fetchVlan msg details {}", ONode.stringify(msg));
                } else {
                    msg = switchInterface.fetchVlanByGivenToken(ip, token);
                    LOG.debug("DeviceServiceImpl syncProfile fetchVlanByGivenToken msg details {}", ONode.stringify(msg));
                }
                LOG.debug("DeviceServiceImpl syncProfile Res : {}", ONode.stringify(msg));
                // A non-zero response leaves profiles null, so only the push phase runs.
                if (msg.getResp().getRespCode() == 0) {
                    List<Map> switchConfigVlan = (List<Map>) msg.get("switchConfigVlan");
                    // The anonymous ArrayList subclass keeps the element type in its generic
                    // superclass, so the deserializer can build SwitchConfigVlan items instead of
                    // plain maps.
                    List<SwitchConfigVlan> vlans = (List<SwitchConfigVlan>) ONode.deserialize(ONode.stringify(switchConfigVlan), new ArrayList<SwitchConfigVlan>() {
                    }.getClass());
                    profiles = mergeShure(vlans, serial);
                }
            } else {
                Msg profiles1 = null;
                if (ip == null) {
                    profiles1 = switchInterface.fetchSwitchProfiles(serial);
                } else {
                    profiles1 = switchInterface.fetchSwitchProfilesByToken(ip, token);
                }
                List<Map> profileList = (List<Map>) profiles1.get("profileList");
                String profilestring = ONode.stringify(profileList);
                // The renames run over the whole JSON text, nested VLAN objects included. They map
                // the switch keys onto SiteProfileDTO fields: name becomes profileName,
                // profileType becomes templateName, and static becomes isStatic.
                profilestring = profilestring.replaceAll("\"name\"", "\"profileName\"")
                        .replaceAll("\"profileType\"", "\"templateName\"")
                        .replaceAll("\"static\":", "\"isStatic\":");
                profiles = (List<SiteProfileDTO>) ONode.deserialize(
                        profilestring,
                        new ArrayList<SiteProfileDTO>() {
                        }.getClass());
            }
        }
        if (profiles != null) {
            // Copied into an effectively final local so the lambda below can read it.
            int finalApiversion = apiversion;
            profiles.forEach(vlan -> {
                List<Integer> vlanids = new ArrayList<>();
                vlanids = vlan.getVlans().stream().map(SiteprofileVlan::getVlanId).collect(Collectors.toList());
                boolean deleted = false;
                String templatetype = String.valueOf(vlan.getTemplateName());
                ProfileTemplate template = profileService.getTemplateByType(templatetype, siteId);
                LOG.debug("DeviceServiceImpl syncProfile template msg details {}", ONode.stringify(template));
                // Template status 1 is handled like an unknown profile type and skipped.
                if (template != null && template.getStatus() != 1) {
                    SiteProfileReq profile = new SiteProfileReq();
                    profile.setSiteId(siteId);
                    profile.setProfileTemplateId(template.getId());
                    profile.setSource(serial);
                    // Vlan type 11 is also what the push tasks use.
                    profile.setVlanType(11);
                    profile.setStatus(0);
                    profile.setCreateTime(System.currentTimeMillis());
                    profile.setColor(String.valueOf(vlan.getColor()));
                    profile.setProfileName(String.valueOf(vlan.getProfileName()));
                    // For version 1 PTP comes from the template id list in Constants; otherwise
                    // the switch's own flag is used.
                    if (finalApiversion == 1) {
                        if (Constants.PTP_ON_PROFILES.contains(profile.getProfileTemplateId())) {
                            profile.setPtp(true);
                        } else {
                            profile.setPtp(false);

                        }
                    } else {
                        profile.setPtp(vlan.isPtp());
                    }
                    profile.setVlans(vlan.getVlans());
                    boolean needskip = false;
                    // Each VLAN's ports are replaced with an empty ProfileVlanPort. Once a
                    // non-static VLAN is found, the whole switch profile is skipped and nothing is
                    // imported for it.
                    for (SiteprofileVlanDto profileVlan : profile.getVlans()) {
                        profileVlan.setPorts(new ProfileVlanPort());
                        if (!profileVlan.isStatic()) {
                            needskip = true;
                            break;
                        }

                    }
                    if (needskip) {
                        // Returning from the forEach lambda only moves on to the next switch
                        // profile.
                        return;
                    }
                    vlan.getVlanId();
                    profile.setControlVlanId(vlan.getControlVlanId());
                    profile.setAudioVlanId(vlan.getAudioVlanId());
                    boolean isShureSplit = false;
                    boolean isShure = false;
                    if (profile.getProfileTemplateId() == 141 || profile.getProfileTemplateId() == 161) {
                        isShure = true;
                        if (profile.getProfileTemplateId() == 161) {
                            isShureSplit = true;
                        }
                        try {
                            // limit(1): only one 141/161 profile per site is considered.
                            SiteProfile shureprofile = db1.table("siteprofile").whereEq("site_id", siteId).andIn("profile_template_id", Arrays.asList(141, 161)).limit(1).selectItem("*", SiteProfile.class);
                            LOG.debug("DeviceServiceImpl syncProfile shureprofile from db {}", ONode.stringify(shureprofile));
                            if (shureprofile != null && shureprofile.getId() != null) {
                                // The site already has a 141 or 161 profile, so the site keeps it.
                                // Without sync nothing changes; with sync the switch copy is
                                // removed, unless it is identical.
                                if (sync) {
                                    // plain shure profile: remove it from the switch
                                    if (profile.getProfileTemplateId() == 141) {
                                        switchInterface.delProfile(serial, profile.getVlanId());
                                        return;
                                    } else {
                                        // same shure split vlans already on the site: keep it, otherwise remove the switch's vlans
                                        if (shureprofile.getProfileTemplateId() == 161 && shureprofile.getControlVlanId() == profile.getControlVlanId() && shureprofile.getAudioVlanId() == profile.getAudioVlanId()) {
                                            LOG.info("engage shure and switch shure is same control vlan and audio vlan,do nothing");
                                            // Ids in skipProfiles are left out of the push phase,
                                            // so a profile matched or created here is not sent
                                            // back to the same switch.
                                            skipProfiles.add(shureprofile.getId());
                                            return;
                                        }
                                        deleteProfileVlans(serial, vlan);
                                    }

                                }
                                return;
                            }
                            // delete normal profiles that conflict with the shure split vlans, then create the shure profile
                            if (profile.getProfileTemplateId() == 161) {
                                SiteProfile b1 = profileService.checkVlan(profile.getAudioVlanId(), siteId);
                                LOG.debug("DeviceServiceImpl syncProfile b1 {}", ONode.stringify(b1));
                                SiteProfile b2 = profileService.checkVlan(profile.getControlVlanId(), siteId);
                                LOG.debug("DeviceServiceImpl syncProfile b2 {}", ONode.stringify(b2));
                                if (b1 != null) {
                                    LOG.info("switch {} shure profile {}/{} conflict with engage normal profile {} ,delete nnormal profile ", serial, profile.getControlVlanId(), profile.getAudioVlanId(), b1.getVlanId());
                                    LOG.debug("switch {} shure profile {}/{} conflict with engage normal profile {} ,delete nnormal profile ", serial, profile.getControlVlanId(), profile.getAudioVlanId(), b1.getVlanId());
                                    profileService.delete(b1.getId(), false);
                                }
                                if (b2 != null) {
                                    profileService.delete(b2.getId(), false);
                                    LOG.info("switch {} shure profile {}/{} conflict with engage normal profile {} ,delete nnormal profile ", serial, profile.getControlVlanId(), profile.getAudioVlanId(), b2.getVlanId());
                                    LOG.debug("switch {} shure profile {}/{} conflict with engage normal profile {} ,delete nnormal profile ", serial, profile.getControlVlanId(), profile.getAudioVlanId(), b2.getVlanId());
                                }
                                profile.setSource(serial);
                                SiteProfile profile1 = (SiteProfile) profileService.createSiteProfile(profile).get("profile");
                                LOG.debug("DeviceServiceImpl syncProfil profile1 details {}", ONode.stringify(profile1));
                                skipProfiles.add(profile1.getId());
                                return;
                            }
                        } catch (SQLException throwables) {
                            LOG.debug("DeviceServiceImpl syncProfil SQLException Error {}", ONode.stringify(throwables));

                        }


                    }
                    // Joined with ", " so it can be compared as text with b.vlanids(); for
                    // example, VLANs 10 and 20 give "10, 20".
                    String vlanidstr = vlanids.stream().map(Object::toString)
                            .collect(Collectors.joining(", "));
                    // check whether vlan already existed

                    SiteProfileDTO b = profileService.checkVlan(vlanids, siteId);
                    if (b != null) {
                        try {
                            // Existing profiles on templates 161, 508 and 510 are left as they
                            // are.
                            if (b.getProfileTemplateId() != 161 && b.getProfileTemplateId() != 508 && b.getProfileTemplateId() != 510 && b.getProfileTemplateId() != 510) {
                                // An existing profile on VLAN 1 with a different template is set
                                // to template 0. Template-0 profiles are skipped by the push
                                // phase.
                                if (b.getVlanId() == 1 || b.getVlanids().contains(1)) {
                                    LOG.debug("hybrid......{}", GuideServiceImpl.initFlag.get());
                                    if (!Objects.equals(template.getId(), b.getProfileTemplateId()) && b.getId() != 0) {
                                        db1.table("siteprofile").set("profile_template_id", 0).whereEq("id", b.getId()).update();
                                    } else if (vlan.getVlanids() != null && vlan.getVlanids().size() > 1 && vlanidstr != null && !vlanidstr.equalsIgnoreCase(b.vlanids())) {
                                        deleteProfileVlans(serial, vlan);
                                    }
                                } else {
                                    LOG.info("sync profile ,skip  duplicate vlan  {}", b.getVlanids());
                                    if (vlan.getVlanids() != null && vlan.getVlanids().size() > 1 && vlanidstr != null && !vlanidstr.equalsIgnoreCase(b.vlanids())) {
                                        deleteProfileVlans(serial, vlan);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            // Any failure while resolving the conflict is logged, and no profile
                            // is created for this switch entry.
                            LOG.error("vlan  {} conflict,override it by {}  to {}", b.getVlanId(), b.getProfileName(), serial, e);

                        }
                    } else {
                        // true means the color is already used on the site; a new color is then
                        // generated from the site's existing colors.
                        boolean b1 = profileService.checkColor(profile.getColor(), siteId);
                        if (b1) {
                            List<String> colors = profileService.getColors(siteId);
                            String color = ColorGenerator.generatorColor(colors);
                            profile.setColor(color);
                        }
                        // Templates 81 and 85 are imported as 101 when the site already has AVB or
                        // SMPTE. The "changed" suffix on source records the switch. If the check
                        // fails, the template is kept.
                        if (profile.getProfileTemplateId() == 81 || profile.getProfileTemplateId() == 85) {
                            try {
                                boolean avb = profileService.hasAvbOrSmtpe(siteId);
                                if (avb) {
                                    profile.setProfileTemplateId(101L);
                                    profile.setSource(serial + "changed");
                                    messageService.sendAvbChanageMessage();
                                }
                            } catch (Exception ignored) {

                            }

                        }
                        // a 401 profile already on the site: remove the switch's vlans of this one
                        if (profile.getProfileTemplateId() == 401) {
                            try {
                                SiteProfile karmer = db1.table("siteprofile").whereEq("site_id", siteId).andEq("profile_template_id", 401).limit(1).selectItem("*", SiteProfile.class);
                                if (karmer != null && karmer.getId() != null) {
                                    deleteProfileVlans(serial, vlan);
                                }
                            } catch (Exception ignored) {
                            }
                        }
                        try {
                            // Creation failures are ignored, and the profile then stays out of
                            // skipProfiles.
                            SiteProfile profile1 = (SiteProfile) profileService.createSiteProfile(profile, sync, false).get("profile");
                            skipProfiles.add(profile1.getId());
                        } catch (Exception ignored) {

                        }
                    }
                } else {
                    LOG.info("profileType not exists ,skip :{} ", templatetype);
                }
            });
        }
        // Push phase: every site profile, in id order, is queued for this switch. Profiles handled
        // above, template-0 profiles and profiles whose template no longer exists are left out.
        if (sync) {
            try {
                List<SiteProfile> siteProfiles = db1.table("siteprofile").whereEq("site_id", siteId).orderBy("id").selectList("*", SiteProfile.class);
                List<ProfileSendTaskDTO> tasks = new ArrayList<>();
                siteProfiles.forEach(sp -> {
                    if (skipProfiles.contains(sp.getId())) {
                        return;
                    }
                    if (sp.getProfileTemplateId() == 0) {
                        return;
                    }
                    SiteProfileDTO b = profileService.getSiteProfileById(sp.getId());
                    ProfileSendTaskDTO taskDTO = new ProfileSendTaskDTO();
                    taskDTO.setSiteId(siteId);
                    taskDTO.setVlanId(b.getVlanId());
                    taskDTO.setSerial(serial);
                    taskDTO.setProfileTemplateId(b.getProfileTemplateId());
                    taskDTO.setProfileName(b.getProfileName());
                    taskDTO.setVlanType(11);
                    ProfileTemplate templateById = profileService.getTemplateById(b.getProfileTemplateId());
                    if (templateById == null) {
                        return;
                    }
                    taskDTO.setTemplatename(templateById.getProfileType());
                    taskDTO.setColor(b.getColor());
                    taskDTO.setDevice(device);
                    taskDTO.setProfile(b);
                    taskDTO.setModel(model);
                    tasks.add(taskDTO);
                    List<Integer> vlanids = new ArrayList<>();
                    vlanids = b.getVlans().stream().map(SiteprofileVlan::getVlanId).collect(Collectors.toList());
                    // Each queued profile that uses VLAN 1 lowers GuideServiceImpl.initFlag by
                    // one.
                    if (b.getVlanId() == 1 || vlanids.contains(1)) {
                        GuideServiceImpl.initFlag.decrementAndGet();
                        LOG.info("hybrid.. dec....{}", GuideServiceImpl.initFlag.get());
                    }
                });
                // Routing is synced before users, and profile tasks run only if guest-user sync
                // succeeds. switchSiteUserSyncCall always returns true.
                syncVlanRouting(model, serial, siteId);
                //guest-user
                Boolean syncResp = switchSiteGuestUserSyncCall(siteId, serial, true);
                //add syncUserReq
                if (syncResp && switchSiteUserSyncCall(siteId, serial, true)) {
                    profileService.execSyncOneTask(tasks);
                }

            } catch (SQLException ignored) {

            }
            // The switch's management VLAN is changed only when it differs from the site's. A
            // failure here is logged and does not stop the time sync.
            try {
                int mgmntVlanSite = getManagementVlan(siteId);
                int mgmntVlanDevice = getManagementVlan(serial);
                LOG.info("Management vlan for site " + mgmntVlanSite);
                LOG.info("Management vlan for device " + mgmntVlanDevice);

                if (mgmntVlanSite != mgmntVlanDevice) {
                    LOG.info("Setting up management vlan for device " + serial);
                    setupManagementVlan(serial, siteId);
                }

            } catch (Exception e) {
                LOG.error("Failed to change Management Vlan for device" + serial, e);
            }

            //Sync time
            syncTime(serial, siteId, false);
        }

    }

    // guest user sync call
    @Override
    public Boolean switchSiteGuestUserSyncCall(Long siteId, String serial, Boolean value) {
        // Checked only when the site has a non-empty guest password. A non-zero response marks the
        // device with sync status 4 and returns false.
        Site siteById = siteService.findSiteById(siteId);
        if (siteById.getSiteGuestPassword() != null && !siteById.getSiteGuestPassword().isEmpty()) {
            Msg validteAndSyncSiteGuestUserResp = switchInterface.validteAndSyncSiteGuestUser(siteId, serial);
            LOG.info("validteAndSyncSiteGuestUserResp data of the switch {},{}", validteAndSyncSiteGuestUserResp.getResp().getRespCode(), serial);

            if (validteAndSyncSiteGuestUserResp.getResp().getRespCode() != 0) {
                LOG.info("in else part cond {}", serial);
                deviceService.signDeviceSyncStatus(serial, 4);
                return false;
            }
        }
        return true;
    }

    @Override
    public Boolean switchSiteUserSyncCall(Long siteId, String serial, Boolean value) {
        LOG.info("switchSiteUserSyncCall info msg {}", value);
        // user sync api
        Msg addUserResp = switchInterface.addSiteUsersToDevice(siteId, serial, value, null, null);
        LOG.info("addSiteUsersToDevice data of the switch {} , {}", addUserResp.getResp().getRespCode(), serial);
        try {
            // config_warning is 0 on success and 1 on any other response code. Database errors are
            // only logged, and the method still returns true.
            db1.table("device").set("config_warning", addUserResp.getResp().getRespCode() == 0 ? 0 : 1).whereEq("serial", serial).update();
        } catch (SQLException e) {
            LOG.error("handled sql exception ", e);
        }
        return true;
    }

    /**
     * Sends one delete per VLAN of the profile to the switch.
     */
    private void deleteProfileVlans(String serial, SiteProfileDTO profile) {
        for (SiteprofileVlanDto v : profile.getVlans()) {
            switchInterface.delProfile(serial, v.getVlanId());
        }
    }

    @Override
    public void syncTime(String serial, Long siteId, boolean manualOnly) {
        try {
            TimeSettingDTO timesetting = siteService.getTimesetting(siteId);
            // Without a site time setting, only a Router on this site gets its last sync time
            // updated and its time zone set.
            if (timesetting == null || timesetting.getSiteId() == null || timesetting.getSiteId() == 0) {
                Device device = db1.table("device").whereEq("serial", serial).andEq("device_type", "Router").andEq("site_id", siteId).selectItem("*", Device.class);
                LOG.info("Engage timeZone is not available  calling updateRouterTz func in router case");
                if (device.getDeviceType().equals("Router")) {
                    updateDeviceLastSyncTime(serial);
                    updateRouterTz(serial);
                }
            } else {
                // Type 2 sends the server's current local time, formatted for example as
                // 2000-01-31 13:05:09.
                if (timesetting.getType() == 2) {
                    String format = DateUtil.format(new Date(), "yyyy-MM-dd HH:mm:ss");
                    timesetting.setTime(format);
                }
                // With manualOnly, only type 2 settings are sent.
                if (!manualOnly || (manualOnly && timesetting.getType() == 2)) {
                    switchInterface.setTime(serial, timesetting);
                }
            }
            LOG.error("succ to sync timesetting" + serial);
        } catch (Exception e) {
            LOG.error("Failed to sync timesetting" + serial, e);
        }

    }



    /**
     * Returns the VLAN id of the last entry flagged management, or 1 when none is flagged or the
     * response code is non-zero.
     */
    public int getManagementVlan(String serial) {
        Msg msg = null;
        msg = switchInterface.fetchVlan(serial);
        // default value is 1
        AtomicInteger managementVlanId = new AtomicInteger(1);

        if (msg.getResp().getRespCode() == 0) {
            List<Map> switchConfigVlan = (List<Map>) msg.get("switchConfigVlan");
            switchConfigVlan.forEach(vlan -> {
                boolean managementVlan = Boolean.parseBoolean(String.valueOf(vlan.get("management")));
                if (managementVlan) {
                    managementVlanId.set(Integer.parseInt(String.valueOf(vlan.get("vlanId"))));
                }

            });
        }
        return managementVlanId.get();
    }

    /**
     * Reads the management VLAN from the first AP on the site with status 1 and no failed login.
     * Returns 0 when there is no such AP, the response fails or parsing fails.
     */
    @Override
    public int ApManagementVlan(Long siteid) {
        try {
            Device apdevice = db1.table("device").whereEq("site_id", siteid).andEq("status", 1).andEq("failed_login", 0).andEq("device_type", "AP").limit(1).selectItem("*", Device.class);
            if (apdevice == null) {
                return 0;
            }
            ApIpSettingDTO apIpSettingDTO = new ApIpSettingDTO();
            Msg getApManagementCall=apDeviceService.fetchApIpSettings(apdevice.getSiteId(), apdevice.getSerial());
            if(getApManagementCall.getResp().getRespCode()!=0){
                return 0;
            }
            apIpSettingDTO=(ApIpSettingDTO) ONode.deserialize(ONode.stringify(getApManagementCall.get("ipSetting")), ApIpSettingDTO.class);
            return Integer.parseInt(apIpSettingDTO.getManagementVlanID());

        }catch (Exception e){
            LOG.error("ApManagementVlan ",e);
            return 0;
        }

    }

    private void setupManagementVlan(String serial, Long siteId) {

        try {
            int managementVlanId =deviceService.getManagementVlan(siteId);

            if (managementVlanId > 0) {
                try {
                    ManagementDevice deviceManagementVlanMap = new ManagementDevice();
                    deviceManagementVlanMap.setVlan(managementVlanId);
                    deviceManagementVlanMap.setProtocolType(2);
                    deviceManagementVlanMap.setManagement(true);
                    deviceManagementVlanMap.setSerial(serial);
                    deviceManagementVlanMap.setSiteId(siteId);
                    deviceManagementVlanMap.setIp("0.0.0.0");
                    deviceManagementVlanMap.setMask("0.0.0.0");
                    deviceManagementVlanMap.setGateway("0.0.0.0");
                    LOG.debug("getDeviceManagement: deviceManagement object {}", deviceManagementVlanMap);
                    // send to device
                    switchInterface.updateManagementVLAN(deviceManagementVlanMap);
                } catch (Exception e) {
                    LOG.error("Failed to set management as true", e);
                }
            }
        } catch (Exception e) {
            LOG.error("Failed to get Management Vlan id for site", e);
        }
    }

    /**
     * Builds one site profile DTO per switch VLAN. The two VLANs of the Shure split profile (types
     * 2 and 3) are instead merged into a single DTO. Null or empty input yields an empty list.
     */
    @Override
    public List<SiteProfileDTO> mergeShure(List<SwitchConfigVlan> vlans, String serial) {
        List<SiteProfileDTO> vlans2 = new ArrayList<>();
        SiteProfileDTO shurevlan = null;
        SiteProfileDTO shurevlanbase = null;
        if(vlans != null && vlans.size() > 0) {
            for (SwitchConfigVlan vlan : vlans) {
                SiteProfileDTO v = new SiteProfileDTO();
                // Every outer DTO built here carries type 11, including the merged Shure one.
                v.setVlanType(11);
                v.setVlanId(vlan.getVlanId());
                v.setTemplateName(vlan.getProfileType());
                v.setProfileName(vlan.getProfileName());
                v.setColor(vlan.getColor());
                if("Shure Split Audio and Control Network".equalsIgnoreCase(vlan.getProfileType())
                        && (vlan.getVlanType() == 2 || vlan.getVlanType() == 3)) {
                    // The first Shure entry's DTO becomes the shared container. Later Shure
                    // entries build their own DTO only to discard it, and their VLANs are appended
                    // to this one.
                    if(shurevlan == null) {
                        shurevlan = v;
                        if(!"Default".equalsIgnoreCase(vlan.getProfileName())) {
                            shurevlanbase = v;
                        }
                    }
                    if(vlan.getVlanType() == 2) {
                        SiteprofileVlanDto vlandto = new SiteprofileVlanDto();
                        vlandto.setVlanId(vlan.getVlanId());
                        vlandto.setVlanType(2);

                        ProfileVlanPort p = new ProfileVlanPort();
                        p.setAssignedPort(vlan.getShureDevicePort());
                        List<Integer> tagport = new ArrayList<>();
                        tagport.addAll(vlan.getAssignedPort());
                        // LAG ids are resolved through getLagPortNum, so the tagged list can mix
                        // plain ports with numbers taken from the LAG config.
                        vlan.getAssignedTagLag().forEach(lag -> {
                            lag = getLagPortNum(serial, lag);
                            tagport.add(lag);
                        });
                        p.setTagged(tagport);
                        List<Integer> untagport = new ArrayList<>();
                        untagport.addAll(vlan.getAssignedUntagPort());
                        vlan.getAssignedUnTagLag().forEach(lag -> {
                            lag = getLagPortNum(serial, lag);
                            untagport.add(lag);
                        });
                        p.setUntagged(untagport);
                        vlandto.setPorts(p);
                        shurevlan.getVlans().add(vlandto);
                    } else {
                        SiteprofileVlanDto vlandto = new SiteprofileVlanDto();
                        vlandto.setVlanId(vlan.getVlanId());
                        vlandto.setVlanType(3);
                        ProfileVlanPort p = new ProfileVlanPort();
                        p.setAssignedPort(vlan.getShureDevicePort());
                        List<Integer> tagport = new ArrayList<>();
                        tagport.addAll(vlan.getAssignedPort());
                        vlan.getAssignedTagLag().forEach(lag -> {
                            lag = getLagPortNum(serial, lag);
                            tagport.add(lag);
                        });
                        p.setTagged(tagport);
                        List<Integer> untagport = new ArrayList<>();
                        untagport.addAll(vlan.getAssignedUntagPort());
                        vlan.getAssignedUnTagLag().forEach(lag -> {
                            lag = getLagPortNum(serial, lag);
                            untagport.add(lag);
                        });
                        p.setUntagged(untagport);
                        vlandto.setPorts(p);
                        shurevlan.getVlans().add(vlandto);
                    }
                } else {
                    // Non-Shure entries without a name are skipped entirely and produce no DTO.
                    if (StringUtil.isEmpty(vlan.getName()) || StringUtil.isEmpty("profileName")) {
                        continue;
                    }
                    SiteprofileVlanDto vlandto = new SiteprofileVlanDto();
                    vlandto.setVlanId(vlan.getVlanId());
                    vlandto.setVlanType(vlan.getVlanType());
                    ProfileVlanPort p = new ProfileVlanPort();
                    p.setAssignedPort(vlan.getShureDevicePort());
                    List<Integer> tagport = new ArrayList<>();
                    tagport.addAll(vlan.getAssignedtagPort());
                    vlan.getAssignedTagLag().forEach(lag -> {
                        lag = getLagPortNum(serial, lag);
                        tagport.add(lag);
                    });
                    p.setTagged(tagport);
                    List<Integer> untagport = new ArrayList<>();
                    untagport.addAll(vlan.getAssignedUntagPort());
                    vlan.getAssignedUnTagLag().forEach(lag -> {
                        lag = getLagPortNum(serial, lag);
                        untagport.add(lag);
                    });
                    // This overrides the Shure device port set above, so non-Shure entries end up
                    // carrying the VLAN's assigned ports.
                    p.setAssignedPort(vlan.getAssignedPort());
                    p.setUntagged(untagport);
                    vlandto.setPorts(p);
                    v.getVlans().add(vlandto);

                    vlans2.add(v);
                }
            }
        }

        // The merged profile is emitted only when exactly two VLANs were collected. A single entry
        // or a third one drops the whole Shure profile from the result.
        if(shurevlan != null && shurevlan.getVlans().size() == 2) {
            vlans2.add(shurevlan);
        }

        return vlans2;
    }

    /**
     * Values below the cached minimum LAG port for this serial are looked up by groupId in the
     * cached LAG config and replaced by that entry's portNum. Values at or above the minimum, or
     * with no matching entry, come back unchanged.
     */
    private Integer getLagPortNum(String serial, Integer l) {
       Integer minlagport = CacheUtils.getMinLagPort(serial);
        if (l < minlagport){
               List<HashMap> lagConfig = CacheUtils.getLagConfig(serial);
                    if (lagConfig !=null && lagConfig.size()>0){
                        for (Map m : lagConfig
                             ) {
                            if (m.get("groupId")==l){
                                 l=Integer.parseInt(String.valueOf(m.get("portNum")));
                                return l;
                            }
                        }
                    }
                }
        return l;
    }

    /**
     * Picks one device of the site, preferring switches and otherwise Smartswitch, AP or Router,
     * and reads its management VLAN. Returns 0 whenever no device or no value is found. A
     * Smartswitch chosen here matches none of the type branches below and also yields 0.
     */
    @Override
    public int getManagementVlan(Long siteId) throws FlowException {
        String serial = null;
        Device devicedetails = null;
        long total = 0;
        List<String> fallbackDeviceTypes = List.of("Smartswitch","AP","Router");

        try
        {
            // The count skips empty serials and the "_____" serial, but the select below also
            // requires status 1 and failed_login 0. The count can therefore be positive while no
            // row qualifies.
            total = db1.table("device").whereEq("site_id", siteId).andNeq("serial","").andNeq("serial","_____").andEq("device_type", "Switch").selectCount();
            LOG.info("DeviceServiceImpl getManagementVlan total for Switch {}",total);

            if(total>0) {
                devicedetails = db1.table("device").whereEq("status", 1).andEq("site_id", siteId).andEq("failed_login", 0).andEq("device_type", "Switch").limit(1).selectItem("*", Device.class);
            }
            else {

                LOG.info("No 'Switch' device met the conditions, checking other device types.");

                total = db1.table("device").whereEq("site_id", siteId).andNeq("serial","").andNeq("serial","_____").andIn("device_type", fallbackDeviceTypes).selectCount();
                if(total <= 0)
                {
                    LOG.error("getManagementVlan: Could not find any device in siteId {}. with serial.", siteId);
                    return 0;
                }

                devicedetails = db1.table("device").whereEq("status", 1).andEq("site_id", siteId).andEq("failed_login", 0).andIn("device_type", fallbackDeviceTypes).limit(1).selectItem("*", Device.class);
            }
            LOG.info("DeviceServiceImpl getManagementVlan serialNumber object {}",ONode.stringify(devicedetails));
            serial = devicedetails.getSerial();
            LOG.info("DeviceServiceImpl getManagementVlan serial {}",serial);
        } catch (SQLException sqlException) {
            // Any database failure is reported as DEVICE_SN_IS_REQUIRED rather than as an SQL
            // error.
            throw new FlowException(ErrorCode.DEVICE_SN_IS_REQUIRED);
        }
        // The "null" text check covers a serial that was produced by String.valueOf on a missing
        // value.
        if(null == serial || "null".equalsIgnoreCase(serial))
        {
            LOG.error("getManagementVlan: Could not find any online device in siteId {}. serial is {}", siteId, serial);
            return 0;
        }

        if (devicedetails.getDeviceType().equalsIgnoreCase("Switch")){
            Msg msg = null;
            // Fetching the response of fetchVlan request
            msg = switchInterface.fetchVlan(serial);
            List<Map> switchConfigVlan;
            // Defaults to 1 when no VLAN is flagged as management. An AtomicInteger is used so the
            // forEach lambdas can write to it, and the last flagged VLAN wins.
            AtomicInteger managementVlanId = new AtomicInteger(1);

            // On a failed fetch, exactly one retry is made against a different switch or
            // Smartswitch of the same site.
            if(msg.getResp().getRespCode() != 0)
            {
                LOG.info("Trying to getManagementVlan from a second online device as, the request failed for first device with serial {}",serial);

                try{
                    total = db1.table("device").whereEq("site_id", siteId).andNeq("serial","").andNeq("serial","_____").andIn("device_type", List.of("Switch", "Smartswitch")).selectCount();
                    LOG.debug("DeviceServiceImpl getManagementVlan total in else block {}",total);
                    // At least two candidates are needed, because one of them is the device that
                    // just failed.
                    if(total <= 1)
                    {
                        LOG.error("getManagementVlan: Could not find any second device in siteId {}.", siteId);
                        return 0;
                    }

                    // The failing serial is excluded. When no row matches, String.valueOf turns
                    // the null into "null", which the check below catches.
                    Object secondOnlineSerialNumber = db1.table("device").whereEq("status", 1).andEq("site_id", siteId).andEq("failed_login", 0).andIn("device_type", List.of("Switch", "Smartswitch")).andNeq("serial",serial).limit(1).selectValue("serial");
                    LOG.error("DeviceServiceImpl getManagementVlan : secondOnlineSerialNumber Could not find any second device in siteId {}.", ONode.stringify(secondOnlineSerialNumber));
                    serial =String.valueOf(secondOnlineSerialNumber);

                } catch (SQLException sqlException) {
                    throw new FlowException(ErrorCode.DEVICE_SN_IS_REQUIRED);
                }

                if(null == serial || "null".equalsIgnoreCase(serial))
                {
                    LOG.error("getManagementVlan: Could not find any second online device in siteId {}. serial is {}", siteId, serial);
                    return 0;
                }
                msg = switchInterface.fetchVlan(serial);

                // If the second device also fails, nothing is parsed and the default of 1 is
                // returned.
                if(msg.getResp().getRespCode() == 0)
                {
                    switchConfigVlan= (List<Map>) msg.get("switchConfigVlan");
                    switchConfigVlan.forEach(vlan -> {
                        boolean managementVlan = Boolean.parseBoolean(String.valueOf(vlan.get("management")));
                        if(managementVlan)
                        {
                            managementVlanId.set(Integer.parseInt(String.valueOf(vlan.get("vlanId"))));
                        }
                    });
                }
            }
            else
            {
                switchConfigVlan= (List<Map>) msg.get("switchConfigVlan");
                switchConfigVlan.forEach(vlan -> {
                    boolean managementVlan = Boolean.parseBoolean(String.valueOf(vlan.get("management")));
                    if(managementVlan)
                    {
                        managementVlanId.set(Integer.parseInt(String.valueOf(vlan.get("vlanId"))));
                    }
                });

            }
            LOG.debug("getManagementVlan: managementVlanId is {} for serial {} in siteId {}", managementVlanId, serial, siteId);
            return managementVlanId.get();
        }
        else if (devicedetails.getDeviceType().equalsIgnoreCase("AP")) {
            ApIpSettingDTO apIpSettingDTO = new ApIpSettingDTO();
            final Msg getApManagementCall = apDeviceService.fetchApIpSettings(devicedetails.getSiteId(), devicedetails.getSerial());
            if (getApManagementCall.getResp().getRespCode() == 0) {
                // The AP reply is round-tripped through JSON to map the ipSetting node onto the
                // DTO.
                apIpSettingDTO = ONode.deserialize(ONode.stringify(getApManagementCall.get("ipSetting")), ApIpSettingDTO.class);
                try {
                    // A non-numeric management VLAN ID is logged and falls through to the final
                    // return of 0.
                    return Integer.parseInt(apIpSettingDTO.getManagementVlanID());
                } catch (NumberFormatException numberFormatException) {
                    LOG.error("handled NumberFormatException for device ", numberFormatException);
                }
            }
        }else if (devicedetails.getDeviceType().equalsIgnoreCase("Router")) {
            Msg routermsg = apDeviceService.proRouterVlan(devicedetails);
                if (routermsg.getResp().getRespCode() == 0) {
                    List<VlanProfile> routerVlans = (List<VlanProfile>) ONode.deserialize(ONode.stringify(routermsg.get("vlanConfig")),new ArrayList<VlanProfile>(){}.getClass());
                    for (VlanProfile vlan:routerVlans){
                        // For a router, the first VLAN whose untagged ports include the device's
                        // LAN id is taken as the management VLAN.
                        if (vlan.getAssignedUntagPort().contains(devicedetails.getLanId())){
                            return vlan.getVlanId();
                        }
                    }
                }
        }

        LOG.info("Not satisfied with any condition so returning 0 ");
        return 0;
    }

    /**
     * Only the "admin" user is accepted. Switch and Smartswitch log in with the decrypted site
     * password, while other types use the caller's password. On success the device follows a
     * per-type path and is written back by serial. A FlowException becomes the returned Msg, and
     * an SQLException from the device lookup is reported as SWITH_OFF_LINE.
     */
    @Override
    public Msg reLogin(String serial, String userName, String password, @Nullable Boolean isDowngradeAutoRelogin) {
        // Null is treated as false so the unboxed use in the AP status check cannot throw.
        isDowngradeAutoRelogin = Objects.requireNonNullElse(isDowngradeAutoRelogin, false);
        LOG.info("DeviceServiceImpl reLogin {},{},{}, isDowngradeAutoRelogin: {}", serial, userName, "****", isDowngradeAutoRelogin);
        Msg m = new Msg();
        // The check is case-sensitive and runs before any database access. A null userName throws
        // here.
        if (!userName.equals("admin")) {
            m.setRespCode(ErrorCode.UNAUTHORIZED_USER);
            return m;
        }
        String model = "";
        try {
            Device device = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
            LOG.info("DeviceServiceImpl reLogin device details from db {}", ONode.stringify(device));
            if (device == null || StringUtil.isEmpty(device.getSerial())) {
                m.setRespCode(ErrorCode.DEVICE_NOT_EXISTS);
                return m;
            }
            model = device.getSwitchModel();
            try {
                Msg msg = null;
                String pass = null;
                Site site = siteService.findSiteById(device.getSiteId());
                LOG.debug("DeviceServiceImpl reLogin site details from db {}", ONode.stringify(site));
                if (site == null || site.getId() == 0l)
                    throw new FlowException(ErrorCode.SITE_STORE_ERROR);
                // The site stores its password encrypted. The decrypted value `pass` is used for
                // checkLogin and tryLogin, while syncPass receives the stored form together with
                // the caller's password.
                pass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
                if (device.getDeviceType().equalsIgnoreCase("Switch") || device.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                    // With an empty password, a failed syncPass is only logged and the login
                    // continues with the site password. With a password, the exception from
                    // syncPass ends the relogin.
                    if (StringUtil.isEmpty(password))
                        try {
                            syncPass(device, "admin", site.getSitePassword(), password);
                        } catch (Exception e) {
                            LOG.debug("DeviceServiceImpl reLogin FlowException Error", e);
                        }
                    else
                        syncPass(device, "admin", site.getSitePassword(), password);
                    msg = switchInterface.checkLogin(device.getIpAddress(), userName, pass);
                    LOG.info("checkLogin  session:msg {}", ONode.stringify(msg));
                } else {
                    msg = switchInterface.checkLogin(device.getIpAddress(), userName, password);
                }
                if (msg.getResp().getRespCode() == 0) {
                    Msg deviceStateResp = null;
                    switchInterface.validteAndSyncSiteGuestUser(ComponentManager.currentSiteId,serial);

                    // The comparison matches only "Switch", so Smartswitch, AP and Router serials
                    // are registered here. On a later failure the finally block removes them
                    // again.
                    if(!device.getDeviceType().equalsIgnoreCase("switch"))
                        DEVICES_IN_ONB_OR_SYNC_THREAD.add(device.getSerial());
                    if (device.getDeviceType().equalsIgnoreCase("AP")) {
                        device = setSessionIdAndSecurityToken(msg, device);
                        LOG.info("device after new sesion {}", ONode.stringify(device));
                        deviceStateResp = switchInterface.getDeviceState(device.getIpAddress(), device.getDeviceType());
                        // An AP is accepted only if the status query succeeds and its status is 0
                        // or 5. Status 2 is also accepted, but only when isDowngradeAutoRelogin is
                        // set. Any other case blocks onboarding.
                        if (deviceStateResp.getResp().getRespCode() != 0 ||
                                (!deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("0")
                                        && !deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5")
                                        && !(isDowngradeAutoRelogin && deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("2"))
                                )) {
                            throw new FlowException(ErrorCode.BLOCK_DEVICE_ONBOARD);
                        }
                        // A non-zero country result returns before any onboarding state is
                        // changed.
                        m = setupApCountry(site, device);
                        LOG.info("DeviceServiceImpl Country check response {}", ONode.stringify(m));
                        if (m.getResp().getRespCode() != 0) {
                            return m;
                        }
                        device.setOnboardedStatus(0);
                        setOnboardedState(device.getSerial(),false);
                        // Status 0 runs the full onboarding. Every other accepted status takes the
                        // factory-reset path instead.
                        if (deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("0")) {
                            Msg engageControlStatus = switchInterface.setEngageControlStatus(device, "yes");
                            if (engageControlStatus.getResp().getRespCode() != 0) {
                                throw new FlowException(engageControlStatus.getResp().getRespCode());
                            }
                            LOG.info("Disabled all insight functions");
                            Msg startNotificationApiResp = switchInterface.callOnboardNotificationAPI(device, "start");
                            if (startNotificationApiResp.getResp().getRespCode() != 0) {
                                // Status 6 is recorded before the failure is thrown, so the device
                                // state reflects the aborted onboarding.
                                signDeviceStatus(serial, 6);
                                throw new FlowException(ErrorCode.ONBOARD_AP_CONFIG_FAILED);
                            }

                            device = setToDayOne(device, password);
                            syncPass(device, "admin", site.getSitePassword(), password);
                            switchInterface.saveWifiSettingsDB(serial, device.getSiteId());
                            updateDeviceLastSyncTime(serial);
                            radiusConfig(device.getSiteId(), serial);
                            // The last sync time is stamped again after the radius configuration.
                            updateDeviceLastSyncTime(serial);
                        } else {
                            syncPass(device, "admin", site.getSitePassword(), password);
                            device.setStatus(1);
                            LOG.info("Calling tryLogin from relogin:");
                            switchInterface.tryLogin(device, "admin", pass);
                            device.setFailedLogin(0);
                            // Status 5 acts as the in-progress marker. A concurrent relogin that
                            // finds it already set does not start a second reset thread.
                            if (!checkStatusInProgress(serial, 5)) {
                                device.setStatus(5);
                                // The lambda needs an effectively final copy because `device` is
                                // reassigned above.
                                var finalDevice = device;
                                new Thread(() -> {
                                    triggerFactoryReset(finalDevice);
                                }).start();
                            } else {
                                LOG.error("Onboard in progress already");
                            }
                        }
                    } else if(device.getDeviceType().equalsIgnoreCase("Router")){
                        deviceStateResp = switchInterface.getDeviceState(device.getIpAddress(), device.getDeviceType());
                        if (deviceStateResp != null && deviceStateResp.getResp().getRespCode() == 0) {
                            // A router is accepted with status 0, 2 or 5. Code 940099 maps to
                            // DEVICE_TIMED_OUT. Other non-zero codes fall through and onboarding
                            // continues.
                            if (!(deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("0")
                                    || deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("2")
                                    || deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5")))
                                throw new FlowException(ErrorCode.BLOCK_ROUTER_ONBOARD);
                        } else if (deviceStateResp.getResp().getRespCode() == 940099) {
                            throw new FlowException(ErrorCode.DEVICE_TIMED_OUT);
                        }
                        device = setSessionIdAndSecurityToken(msg, device);
                        var engageControlStatus = switchInterface.setEngageControlStatus(device, "yes");
                        if (engageControlStatus == null || engageControlStatus.getResp().getRespCode() != 0) {
                            throw new FlowException(engageControlStatus.getResp().getRespCode());
                        }
                        LOG.info("Disabled all insight functions");
                        var routerStatus = switchInterface.getRouterDayZeroStatus(device);
                        // Day-one setup runs only when the router reports dayZeroStatus "1".
                        if (routerStatus != null && routerStatus.getResp().getRespCode() == 0 && routerStatus.get("dayZeroStatus").toString().equalsIgnoreCase("1")) {
                            device = setToDayOne(device, password);
                        }
                        syncPass(device, "admin", site.getSitePassword(), password);

                    }
                    // Status 1 is signed before the row update. If the update then touches no
                    // rows, the response carries SETUP_STORE_ERROR, but the login and sync steps
                    // below still run.
                    signDeviceStatus(serial, 1);//success
                    LOG.debug("checkLogin  session: {}", "****");
                    long iou = 0;

                    try {
                        // This persists the in-memory changes made above, such as session data,
                        // status and failedLogin.
                        iou = db1.table("device").setEntity(device).whereEq("serial", serial).update();
                        LOG.debug("DeviceServiceImpl reLogin iou details from db {}", ONode.stringify(iou));
                        if (iou == 0) {
                            m.setRespCode(ErrorCode.SETUP_STORE_ERROR);
                        }

                        // An AP in status 5 is skipped here because the factory-reset path has
                        // already called tryLogin.
                        if ((device.getDeviceType().equalsIgnoreCase("AP") && !deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5")) || device.getDeviceType().equalsIgnoreCase("Router")
                                || device.getDeviceType().equalsIgnoreCase("Switch") || device.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                            switchInterface.tryLogin(device, "admin", pass);
                        }
                        if (device.getDeviceType().equalsIgnoreCase("Switch") || device.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                            deviceService.syncProfile(model, serial,site.getId());
                        } else {
                            var finalDevice = device;

                            // The AP sync starts only for status 0, because 2 and 5 are excluded.
                            // Status 3 is signed before the thread starts so that a second caller
                            // sees it through checkStatusInProgress.
                            if (device != null && device.getDeviceType().equalsIgnoreCase("AP") && deviceStateResp != null && (   deviceStateResp.getResp().getRespCode() == 0 && !deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5") && !deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("2"))) {
                                if (!checkStatusInProgress(serial, 3)) {
                                    signDeviceStatus(serial, 3);
                                    new Thread(() -> {
                                        LOG.info("AP SYNC: During Relogin.");
                                        if (finalDevice.getDeviceType().equalsIgnoreCase("AP")) {
                                            syncAp(serial);
                                        }
                                    }).start();
                                } else {
                                    LOG.error("SyncAP in progress already");
                                }
                            } else if (device != null && finalDevice.getDeviceType().equalsIgnoreCase("Router")) {
                                updateDeviceLastSyncTime(serial);
                                		syncTime(serial,device.getSiteId(), false);
                            }
                        }
                        return m;
                    } catch (SQLException sq) {
                        LOG.debug("DeviceServiceImpl reLogin SQLException Error", sq);
                        m.setRespCode(ErrorCode.SETUP_STORE_ERROR);
                        return m;
                    }
                } else {
                    m.setResp(msg.getResp());
                    return m;
                }
            } catch (FlowException e) {
                LOG.debug("DeviceServiceImpl reLogin FlowException Error", e);
                m = e.getMsg();
                return m;
            }
        } catch (SQLException throwables) {
            LOG.debug("DeviceServiceImpl reLogin FlowException Error", throwables);
            m.setRespCode(ErrorCode.SWITH_OFF_LINE);
            return m;
        }
        finally {
            // This also runs for exceptions that are not caught here. A serial stays in the set
            // only when the final response code is 0.
            if(m.getResp().getRespCode() != 0)
                DEVICES_IN_ONB_OR_SYNC_THREAD.remove(serial);
        }
    }


    /**
     * This never returns null; a database error yields an empty list.
     */
    @Override
    public List<Mlag> getMlagList(Long siteId) {
        try {
            return db1.table("mlag").whereEq("site_id", siteId).selectList("*", Mlag.class);
        } catch (SQLException e) {
            LOG.error("handled error for mlag device fetch", e);
        }
        return new ArrayList<>();
    }

    /**
     * Pages are 1-based: the offset is (page - 1) * pageSize, so page 3 with pageSize 20 skips 40
     * rows. A null or 0 siteid falls back to ComponentManager.currentSiteId, and any other value
     * replaces it.
     */
    @Override
    public Msg list(Long siteid, int page, int pageSize) {
        Msg msg = new Msg();
        long total = 0;
        try {
            if (siteid == null || siteid == 0l) {
                siteid = ComponentManager.currentSiteId;
            } else {
                ComponentManager.currentSiteId = siteid;
            }
            // If any device in the site has index_val 0, every device in the site is renumbered
            // 1..n in serial order. For example, serials A, B and C become 1, 2 and 3. Existing
            // indexes are overwritten, which keeps the index_val paging order fully defined.
            long count = db1.table("device").whereEq("site_id", siteid).andEq("index_val", 0).selectCount();
            LOG.debug("DeviceService list api index_val count {}", count);
            if (count > 0) {
                List<Device> deviceIndexList = db1.table("device").whereEq("site_id", siteid).orderBy("serial").selectList("*", Device.class);
                LOG.debug("DeviceService list api deviceIndexList details {}", deviceIndexList);
                long newIndex = 0l;
                for (Device deviceIndex : deviceIndexList) {
                    newIndex = newIndex + 1;
                    db1.table("device").set("index_val", newIndex).whereEq("site_id", deviceIndex.getSiteId()).andEq("serial", deviceIndex.getSerial()).update();
                }
            }

            // The total counts every site device, including MLAG secondaries that are left out of
            // the rows. It can therefore exceed the number of rows across all pages.
            total = db1.table("device").whereEq("site_id", siteid).selectCount();
        LOG.debug("DeviceServiceImpl query device list total {}", total);
        List<Mlag> mlagList = db1.table("mlag").whereEq("site_id", siteid).selectList("*", Mlag.class);
        List<String> mlagSecList = mlagList.stream().map(Mlag::getSecondarySerial).collect(Collectors.toList());
        List<DeviceDTO> devicedtolist=null;
        // MLAG secondaries are excluded from the page and appear only inside their primary's
        // mlagInfo.
        if(mlagSecList!=null && !mlagSecList.isEmpty()){
            devicedtolist = db1.table("device").whereEq("site_id", siteid).andNin("serial",mlagSecList).orderBy("index_val").limit((page - 1) * pageSize, pageSize).selectList("*", DeviceDTO.class);
        }else{
            devicedtolist = db1.table("device").whereEq("site_id", siteid).orderBy("index_val").limit((page - 1) * pageSize, pageSize).selectList("*", DeviceDTO.class);
        }
        LOG.debug("DeviceServiceImpl query device list devicedtolist {}", ONode.stringify(devicedtolist));
        List<String> allDevices = new ArrayList<>();
        if (devicedtolist != null && devicedtolist.size() > 0) {
            devicedtolist.forEach(d -> {
				if("Switch".equalsIgnoreCase(d.getDeviceType())) {
					// Both branches compute the same value.
					d.setUpdateAvailable(UpgradeCheck.getUpgrade(d.getSwitchModel(), d.getFwVersion(),d.getPackageVersion(),d.getAvuiVersion(),false).getUpdateAvailable());
				}else {
					d.setUpdateAvailable(UpgradeCheck.getUpgrade(d.getSwitchModel(), d.getFwVersion(),d.getPackageVersion(),d.getAvuiVersion(),false).getUpdateAvailable());					
				}
			});
            allDevices = devicedtolist.stream().map(DeviceDTO::getSerial).collect(Collectors.toList());
            //Adding Secondary Device serial in Running Devices Task.
            allDevices.addAll(mlagSecList);
            try {
                devicedtolist.forEach((d) -> {
                    //Old devices having no device type.
                    if (d.getDeviceType() == null) {
                        Device ds = null;
                        try {
                            ds = db1.table("device").whereEq("serial", d.getSerial()).selectItem("*", Device.class);
                        } catch (SQLException throwables) {
                        }
                        if (d.getSwitchModel() != null && d.getSwitchModel().contains("WBE")) {
                            ds.setDeviceType("AP");
                        } else if (d.getSwitchModel().startsWith("GS") || d.getSwitchModel().startsWith("MS")) {
                            ds.setDeviceType("Smartswitch");
                        } else {
                            ds.setDeviceType("Switch");
                        }
                        try {
                            db1.table("device").setEntity(ds).whereEq("serial", ds.getSerial()).update();
                        } catch (SQLException throwables) {
                        }
                    }

                    // While a profile is being sent, sync status 3 overrides the stored value for
                    // switches.
                    if ("Switch".equalsIgnoreCase(d.getDeviceType()) && CacheUtils.isProfileSending(d.getSerial())) {
                        d.setSyncStatus(3);
                    }
                });
            } catch (Exception e) {
            }
        }

        // The serial list includes MLAG secondaries so that their running upgrades can be attached
        // in updateMlagData.
        List<UpgradeTaskDetail> taskDetails = switchUpgradeService.getRunningTaskDetails(allDevices);
        LOG.debug("DeviceServiceImpl taskDetails: {}", ONode.stringify(taskDetails));
        Map<String, UpgradeTaskDetail> collect = null;
            if (devicedtolist != null && devicedtolist.size() > 0 && taskDetails != null && taskDetails.size() > 0) {
                    // If a serial has several running tasks, the first one is kept.
                    collect = taskDetails.stream()
                            .collect(Collectors.toMap(UpgradeTaskDetail::getSerial, Function.identity(),(key1,key2) -> key1));
                    LOG.debug("DeviceServiceImpl collect: {}", ONode.stringify(collect));
                    for (DeviceDTO d : devicedtolist) {
                        d.setUpgrade(collect.get(d.getSerial()));
                        LOG.debug("DeviceServiceImpl d: {}", ONode.stringify(d));
                    }
            }

        // `collect` is null when there are no rows or no running tasks.
        devicedtolist = updateMlagData(siteid, mlagList, mlagSecList, devicedtolist, collect);
        LOG.debug("DeviceServiceImpl devicedtolist: {}", ONode.stringify(devicedtolist));
            Map data = new HashMap();
            data.put("rows", devicedtolist);
            data.put("total", total);
            data.put("pageIndex", page);
            data.put("pageSize", pageSize);
            msg.put("switches", data);
            LOG.debug("DeviceServiceImpl query device list msg {}", ONode.stringify(msg));
        } catch (SQLException throwables) {
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("query device list error", throwables);
        } catch (Exception e) {
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("query device list error", e);
        }
        return msg;
    }

    /**
     * Primaries are the dev1 and dev2 serials that are not recorded as secondaries. Each primary
     * on the page gets mlagInfo containing the type, the domain, peer link lists oriented to that
     * device, and the secondary device, which is null if its row is missing.
     */
    private List<DeviceDTO> updateMlagData(Long siteid, List<Mlag> mlagList, List<String> mlagSecList, List<DeviceDTO> devicedtolist, Map<String, UpgradeTaskDetail> collect) throws SQLException {
        // get list of mlag primary Serials
        List<String> mlagPrimaryList = mlagList.stream()
                .flatMap(mlag -> Stream.of(mlag.getDev1Serial(), mlag.getDev2Serial()))
                .filter(serial -> !mlagSecList.contains(serial))
                .collect(Collectors.toList());

        for (DeviceDTO device : devicedtolist) {
            // set mlag primary devices as true
            if (mlagPrimaryList.contains(device.getSerial())) {
                device.setMlag(true);
                Mlag mlagEntry = mlagList.stream().filter(mlag -> device.getSerial().equals(mlag.getDev1Serial()) || device.getSerial().equals(mlag.getDev2Serial())).findFirst().orElse(null);

                if (mlagEntry != null) {
                    HashMap<String, Object> mlagInfo = new HashMap<>();
                    String secDevSerial = "";
                    mlagInfo.put("mlagType", mlagEntry.getMlagType());
                    mlagInfo.put("domainId", mlagEntry.getDomainId());

                    // The stored lists are bracketed, so "[1,2,3]" becomes [1, 2, 3] once the
                    // first and last characters are stripped. An empty "[]" or an entry with a
                    // space throws NumberFormatException.
                    List<Integer> dev1PeerLinkList = Arrays.stream(mlagEntry.getDev1PeerLinkList().substring(1, mlagEntry.getDev1PeerLinkList().length() - 1).split(",")).map(Integer::parseInt).collect(Collectors.toList());
                    List<Integer> dev2PeerLinkList = Arrays.stream(mlagEntry.getDev2PeerLinkList().substring(1, mlagEntry.getDev2PeerLinkList().length() - 1).split(",")).map(Integer::parseInt).collect(Collectors.toList());

                    // Populate primaryMlagPeerLinkList and secondaryMlagPeerLinkList based on primary device serial
                    if (device.getSerial().equals(mlagEntry.getDev1Serial())) {
                        mlagInfo.put("primaryMlagPeerLinkList", dev1PeerLinkList);
                        mlagInfo.put("secondaryMlagPeerLinkList", dev2PeerLinkList);
                        secDevSerial = mlagEntry.getDev2Serial();
                                    } else {
                        mlagInfo.put("primaryMlagPeerLinkList", dev2PeerLinkList);
                        mlagInfo.put("secondaryMlagPeerLinkList", dev1PeerLinkList);
                        secDevSerial = mlagEntry.getDev1Serial();
                    }

                    DeviceDTO secDevice = null;
                    // Fetch the secondary device
                    secDevice = db1.table("device")
                            .whereEq("site_id", siteid)
                            .andEq("serial", secDevSerial)
                            .selectItem("*", DeviceDTO.class);
                    if (secDevice != null) {
                        if (secDevice.getDeviceType().equalsIgnoreCase("Switch")) {
                            secDevice.setUpdateAvailable(UpgradeCheck.getUpgrade(secDevice.getSwitchModel(), secDevice.getFwVersion(), secDevice.getPackageVersion(), secDevice.getAvuiVersion(), false).getUpdateAvailable());
                        } else {
                            secDevice.setUpdateAvailable(UpgradeCheck.getUpgrade(secDevice.getSwitchModel(), secDevice.getFwVersion(), secDevice.getPackageVersion(), secDevice.getPackageVersion(), false).getUpdateAvailable());
                        }
                        // An upgrade is attached only when a running task exists for the secondary
                        // serial.
                        if(collect !=null && !collect.isEmpty() && collect.keySet().contains(secDevSerial)){
                            secDevice.setUpgrade(collect.get(secDevSerial));
                        }
                    }

                    mlagInfo.put("secondaryDevice", secDevice);

                    // Set the mlagInfo in devicedto
                    device.setMlagInfo(mlagInfo);
                }
            }
        }
        return devicedtolist;
    }

    /**
     * Returns null on any error and an empty list when the site has no devices.
     */
    @Override
    public List<Device> list(Long siteid){
        try {
            LOG.info("siteid {} ",siteid);
            List<Device> devicedtolist= new ArrayList<>();
            devicedtolist=  db1.table("device").whereEq("site_id",siteid).selectList("*", Device.class);
            LOG.debug("DeviceServiceImpl list devicedtolist from db {}",ONode.stringify(devicedtolist));
            if(devicedtolist!=null&& devicedtolist.size()>0) {
                devicedtolist.forEach(d->{
                    // Switches pass their avui version to the upgrade check. All other types pass
                    // the package version in that position.
                    if(d.getDeviceType().equalsIgnoreCase("Switch"))
                        d.setUpdateAvailable(UpgradeCheck.getUpgrade(d.getSwitchModel(), d.getFwVersion(),d.getPackageVersion(),d.getAvuiVersion(), false).getUpdateAvailable());
                    else
                        d.setUpdateAvailable(UpgradeCheck.getUpgrade(d.getSwitchModel(), d.getFwVersion(), d.getPackageVersion(), d.getPackageVersion(), false).getUpdateAvailable());
                });
            }
            return devicedtolist;
        }catch (SQLException throwables) {
            LOG.error("query device list error",throwables);
        }catch (Exception e) {
            LOG.error("query device list error",e);
        }
        return null;
    }


    /**
     * Returns null only on SQLException. Other exceptions reach the caller.
     */
    @Override
    public List<Device> all() {
        try{
            List<Device> devicedtolist= db1.table("device").selectList("*", Device.class);
            return devicedtolist;
        }catch (SQLException e){
            return null;
        }
    }

    @Override
    public void deleteRowsFromLinkMonitoring(String serial, Long siteId) {
        // Both deletes share one try, so if the first fails the second is not attempted. Errors
        // are logged and not rethrown.
        try {
            // deleting entry for this device from link monitor table
            int deletedRowCount=db1.table("ports_watch")
                    .whereEq("site_id",siteId)
                    .andEq("switch_serial",serial)
                    .delete();
            LOG.info("{} rows deleted from table: ports_watch, for device: {}",deletedRowCount,serial);

            deletedRowCount=db1.table("link_port_monitor")
                    .whereEq("site_id",siteId)
                    .andEq("serial",serial)
                    .delete();
            LOG.info("{} rows deleted from table: link_port_monitor, for device: {}",deletedRowCount,serial);
        } catch (SQLException se) {
            LOG.error("addToMonitorTable(): handled SQLException ",se);
        } catch (Exception e) {
            LOG.error("addToMonitorTable(): handled general Exception ", e);
        }
    }

    /**
     * Delete a device
     */
    @Override
    public Msg delete(String sn){
        // Returned unchanged when no error code was set, which includes the case of an unknown
        // serial.
        Msg msg= new Msg();
        Device deviceBySn = null;
        try {
            deviceBySn = getDeviceBySn(sn);
            List<Device> device = null;
            // For an unknown serial nothing is changed, and the finally block skips the cleanup as
            // well.
            if(deviceBySn!=null){
                Device stackdeviceserials=null;
                // A SQLException while clearing stack state is only logged, and the deletion
                // continues.
                try {
                    stackdeviceserials=  db1.table("device").whereEq("serial",sn).selectItem("*", Device.class);
                    // stack_progress_devices holds comma-separated serials. The entry that is not
                    // sn names the stack partner, whose three stack columns are reset. Example:
                    // "A,B" with sn "B" clears the columns on device "A".
                    if (stackdeviceserials.getStackProgressDevices()!=null && !stackdeviceserials.getStackProgressDevices().equals("")) {
                        String values[] = stackdeviceserials.getStackProgressDevices().split(",");
                        String stackserial = (values[0].equals(sn))?values[1]:values[0];
                        db1.table("device").whereEq("serial", stackserial).set("stack_inprogress", 0).update();
                        db1.table("device").whereEq("serial", stackserial).set("stack_progress_devices", "").update();
                        db1.table("device").whereEq("serial", stackserial).set("stack_progress_ports", "").update();
                    }
                } catch (SQLException e) {
                    LOG.error("remcving stack exception",e);
                }
                    //获取站点密码
                    Site site = siteService.findSiteById(stackdeviceserials.getSiteId());
                    // The decrypted site password is used both to log in and to restore the admin
                    // password after a failed reset.
                    String sitePass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
                    Msg checkApSessionResp= switchInterface.checkDeviceSession(stackdeviceserials);
                    if (stackdeviceserials.getDeviceType().equalsIgnoreCase("AP")) {
                        // failed_login is set: make no calls to the device
                        if (stackdeviceserials.getFailedLogin() == 1) {
                            LOG.info("AP Factory default did not happen due to some states " + stackdeviceserials.getStatus());
                            msg.setRespCode(ErrorCode.AP_FACTORY_RESET_FAILED);
                            return msg;
                        }
                        if (checkApSessionResp.getResp().getRespCode() == 0) {
                            Msg status = null;
                            // The session is checked a second time. Engage control and the factory
                            // reset are sent only if this check also returns 0.
                            status = switchInterface.checkDeviceSession(stackdeviceserials);
                            if (status.getResp().getRespCode() == 0) {
                                Msg resp = switchInterface.setEngageControlStatus(stackdeviceserials, "no");
                                if (resp.getResp().getRespCode() != 0) {
                                    msg.setRespCode(resp.getResp().getRespCode());
                                    return msg;

                                }else{
                                    LOG.info("re-enabled all insight functions");
                                }

                                // If the factory reset fails, the admin password is set back to
                                // the site password. Any exception from that call is ignored so
                                // the reset failure code is still returned.
                                resp = switchInterface.setToFactoryDefault(stackdeviceserials);
                                if (resp.getResp().getRespCode() != 0) {
                                    //将密码还原
                                    try {
                                        switchInterface.modifyPwd(deviceBySn, "admin", sitePass, "");
                                    } catch (Exception e) {
                                    }

                                    LOG.info("AP Factory default did not happen due to some errors");
                                    msg.setRespCode(ErrorCode.AP_FACTORY_RESET_FAILED);
                                    return msg;
                                }else {
                                    LOG.info("AP is set to Factory default");
                                }
                                neighborService.deleteExNeighbor(sn);
                            }
                        } else if(checkApSessionResp.getResp().getRespCode() != 930006 || checkApSessionResp.getResp().getRespCode() != 910004){
                            LOG.info("Calling tryLogin from delete:");
                                Msg loginResponse = switchInterface.tryLogin(stackdeviceserials, "admin", sitePass);
                                if (loginResponse.getResp().getRespCode() != 0) {
                                    // The log treats these states as provisioning. No error code
                                    // is set, so the caller sees no reset failure.
                                    if(stackdeviceserials.getStatus() == 5 || stackdeviceserials.getStatus() == 6){
                                        LOG.info("Skipping the error message for not having Ap factory default when the device is in Provisiong/Provisioning Failed state");
                                    }else {
                                        LOG.info("AP Factory default did not happen due to some errors  " + ONode.stringify(loginResponse));
                                        msg.setRespCode(ErrorCode.AP_FACTORY_RESET_FAILED);
                                    }
                                    // Neighbor entries are removed even when login failed.
                                    neighborService.deleteExNeighbor(sn);
                                    return msg;
                                } else {
                                    stackdeviceserials = setSessionIdAndSecurityToken(loginResponse,stackdeviceserials);
                                    Msg resp = switchInterface.setEngageControlStatus(stackdeviceserials, "no");
                                    if (resp.getResp().getRespCode() != 0) {
                                        msg.setRespCode(resp.getResp().getRespCode());
                                        return msg;

                                    }else{
                                        LOG.info("re-enabled all insight functions");
                                    }
                                    resp = switchInterface.setToFactoryDefault(stackdeviceserials);
                                    if (resp.getResp().getRespCode() != 0) {
                                        //将密码还原
                                        try {
                                            switchInterface.modifyPwd(deviceBySn, "admin", sitePass, "");
                                        } catch (Exception e) {
                                        }

                                        LOG.info("AP Factory default did not happen due to some errors");
                                        msg.setRespCode(ErrorCode.AP_FACTORY_RESET_FAILED);
                                        return msg;
                                    }else {
                                        LOG.info("AP is set to Factory default");
                                    }
                                }

                        }

                        Device finalStackdeviceserials = stackdeviceserials;
                        // The device copy was reassigned after login, so the lambda gets this
                        // final copy. Wireless settings are removed on a separate thread, and
                        // delete returns without waiting for it.
                        new Thread(() -> deleteFRWirelessSettings(finalStackdeviceserials)).start();

                    } else if(!stackdeviceserials.getDeviceType().equalsIgnoreCase("Switch")&&!stackdeviceserials.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                        if(stackdeviceserials.getDeviceType().equalsIgnoreCase("Router")){
                            db1.table("selected_lan").whereEq("serial", sn).andEq("site_id", deviceBySn.getSiteId()).delete();
                            neighborService.deleteNeighborByParent(sn);
                            neighborService.deleteNeighborByMac(deviceBySn.getBaseMac());
                            RouterHistory routerHistory = db1.table("router_history").whereEq("serial", sn).selectItem("*", RouterHistory.class);
                            // A router with a history entry is moved back to its earlier site,
                            // lan, token, session and onboarding state instead of being deleted.
                            // The finally block never deletes routers either.
                            if (routerHistory != null && Objects.equals(routerHistory.getSerial(), sn)) {
                                // restore the router's previous site data from its history entry
                                long deviceTableUpdated = db1.table("device")
                                        .whereEq("serial", sn)
                                        .set("site_id", routerHistory.getSiteId())
                                        .set("lan_id", routerHistory.getLanId())
                                        .set("token", routerHistory.getToken())
                                        .set("session_id", routerHistory.getSessionId())
                                        .set("onboarded_status", routerHistory.getOnboardedStatus())
                                        .update();
                                long routerHistoryDeleted = db1.table("router_history")
                                        .whereEq("serial", sn)
                                        .andEq("site_id", routerHistory.getSiteId()).delete();
                                LOG.info("router added to site:{} deviceTableUpdated:{}, routerHistoryDeleted:{}", routerHistory.getSiteId(), deviceTableUpdated, routerHistoryDeleted);
                            } else {
                                // A device with a live session only gets engage control turned
                                // off. That call is skipped when status is 2 or failed_login is
                                // set.
                                if (checkApSessionResp != null && checkApSessionResp.getResp().getRespCode() == 0) {
                                    if (stackdeviceserials.getStatus() != 2 && stackdeviceserials.getFailedLogin() != 1) {
                                        Msg resp = switchInterface.setEngageControlStatus(stackdeviceserials, "no");
                                        if (resp == null || resp.getResp().getRespCode() != 0) {
                                            msg.setRespCode(resp == null ? ErrorCode.UNKONOW_ERROR.getCode() : resp.getResp().getRespCode());
                                            return msg;
                                        }
                                        LOG.info("re-enabled all insight functions");
                                    }
                                } else if (checkApSessionResp != null && checkApSessionResp.getResp().getRespCode() != 930006 && checkApSessionResp.getResp().getRespCode() != 930004) {
                                    Msg loginResponse = switchInterface.tryLogin(stackdeviceserials, "admin", sitePass);
                                    if (loginResponse == null || loginResponse.getResp().getRespCode() != 0) {
                                        msg.setRespCode(loginResponse == null ? ErrorCode.UNKONOW_ERROR.getCode() : loginResponse.getResp().getRespCode());
                                        return msg;
                                    }
                                    stackdeviceserials = setSessionIdAndSecurityToken(loginResponse, stackdeviceserials);
                                    Msg resp = switchInterface.setEngageControlStatus(stackdeviceserials, "no");
                                    if (resp == null || resp.getResp().getRespCode() != 0) {
                                        msg.setRespCode(resp == null ? ErrorCode.UNKONOW_ERROR.getCode() : resp.getResp().getRespCode());
                                        return msg;
                                    }
                                    LOG.info("re-enabled all insight functions");
                                }
                                // A router without history is deleted here, because the finally
                                // block skips routers.
                                db1.table("device").whereEq("serial", sn).delete();
                            }
                            // Logout and removal of the link-monitor rows run on both router
                            // paths.
                            switchInterface.logout(stackdeviceserials, false);
                            deleteRowsFromLinkMonitoring(sn, deviceBySn.getSiteId());
                        }
                    } else {
                        if(stackdeviceserials.getDeviceType().equalsIgnoreCase("Smartswitch")){
                            LOG.info("status now"+stackdeviceserials.getStatus());
                            // As in the router path, no call is made to the device when status is
                            // 2 or failed_login is set.
                            if (stackdeviceserials.getStatus() != 2 && stackdeviceserials.getFailedLogin() != 1) {
                                Msg resp = switchInterface.setEngageControlStatus(stackdeviceserials, "no");

                                if (resp.getResp().getRespCode() != 0) {
                                    msg.setRespCode(resp.getResp().getRespCode());
                                    return msg;

                                } else {
                                    LOG.info("re-enabled all insight functions");
                                }

                                // Auto trunk and auto lag are switched off only after engage
                                // control succeeded.
                                switchInterface.setAutoTrunk(stackdeviceserials.getSerial(), 0);
                                switchInterface.setAutoLag(stackdeviceserials.getSerial(), stackdeviceserials.getSwitchModel(), 0,2);//put value 2
                            }
                        }

                        neighborService.deleteNeighborByParent(sn);
                        neighborService.deleteNeighborByMac(deviceBySn.getBaseMac());
                        //判断当前是否是堆叠中的一个
                        deviceService.deleteStackingByMaster(sn);
                        try {
                            // The site's profile 85 entries are replaced with 101 only when
                            // hasSmtpeDevice returns false. Any exception is swallowed so the
                            // deletion goes on.
                            boolean b = profileService.hasSmtpeDevice(deviceBySn.getSiteId());
                            if (!b)
                                //用默认的SNTP profile 替换用户自定义的SMTP profile (捕获可能会出现的异常)
                                db1.table("siteprofile").set("profile_template_id", 101).whereEq("profile_template_id", 85).andEq("site_id", deviceBySn.getSiteId()).update();
                        } catch (Exception ce) {

                        }
                         // Every device row of the site, still including the one being deleted, is
                         // renumbered in index_val order from 1 upward. Example: indices 3, 7, 9
                         // become 1, 2, 3.
                         device= db1.table("device").whereEq("site_id",deviceBySn.getSiteId()).orderBy("index_val").selectList("*", Device.class);
                        long resettedIndex = 0;

                        for(Device dev: device) {
                            resettedIndex++;
                            db1.table("device")
                                    .set("index_val", resettedIndex)
                                    .whereEq("site_id", dev.getSiteId())
                                    .andEq("serial", dev.getSerial()).update();
                        }

                            // Matches the mlag entry in which this device is either member. Only
                            // the single selected item is removed.
                            Mlag mlagDevice = db1.table("mlag")
                                    .whereEq("site_id", deviceBySn.getSiteId())
                                    .and().beginEq("dev1_serial", sn)
                                    .orEq("dev2_serial",sn).end()
                                    .selectItem("*", Mlag.class);
                            LOG.info("Delete - sn: {}, mlagEntry:  {}", sn, mlagDevice);
                        if(mlagDevice!= null && mlagDevice.getId()!= null) {
                            db1.table("mlag").whereEq("id", mlagDevice.getId()).delete();
                        }

                            // deleting entry for this device from link monitor table
                            deleteRowsFromLinkMonitoring(sn, deviceBySn.getSiteId());

                            switchInterface.logout(deviceBySn, false);
                    }
            }
        }catch (SQLException throwables) {
            // Only SQLException is turned into UNKONOW_ERROR. Other exceptions propagate after the
            // finally block has run.
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.debug("DeviceServiceImpl delete SQLException",throwables);
        } finally {
            // This block runs on every exit from the try, including the early returns that carry
            // AP_FACTORY_RESET_FAILED or a device error code. So a non-router device row, its
            // tokens and its discovery entries are removed even when the reset or engage-control
            // call failed.
            try {
                if(deviceBySn!= null) {
                    // do not remove router from db
                    if (!deviceBySn.getDeviceType().equalsIgnoreCase("router")) {
                        //删除表中数据
                        db1.table("device").whereEq("serial", sn).delete();
                        //将用户TOKEN也一并删除
                        db1.table("site_user_tokens").whereEq("serial", sn).delete();
                        discoveryService.removeBySeral(sn);

                        if(scheduledFutureDeviceStatusCheckMap.containsKey(sn)){
                            // cancel(true) interrupts a check that is already running. The entry
                            // is removed afterwards so the cancelled future is not found again for
                            // this serial.
                            scheduledFutureDeviceStatusCheckMap.get(sn).cancel(true);
                            LOG.info("removing any thread remained for reset or reboot sleep {}",sn);
                            scheduledFutureDeviceStatusCheckMap.remove(sn);
                        }
                        //将发现表中信息也一并删除
                        discoveryService.removeByMac(deviceBySn.getMacAddress());
                    }
                }
            } catch (SQLException e) {
                LOG.error("DeviceServiceImpl delete SQLException",e);
            }
        }
        return msg;
    }

    /**
     * Removes fast-roaming entries for a deleted device from every other AP in the same site, then
     * drops the deleted device's wireless_settings row. Only APs with failed_login 0 and a status
     * in deviceValidStatus are contacted, and the deleted device itself is excluded.
     */
    private void deleteFRWirelessSettings(Device deletedDevice) {

        List<Integer> deviceValidStatus = Arrays.asList(new Integer[]{1,3,5});
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        try {
            List<Device> deviceList = db1.table("device").whereEq("site_id", deletedDevice.getSiteId()).andNeq("serial", deletedDevice.getSerial()).andEq("failed_login", 0).andIn("status", deviceValidStatus).andEq("device_type", "AP").selectList("*", Device.class);
            for (Device device : deviceList) {
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {
                        LOG.info("deleteFRWirelessSettings: MultiThreadImpl update: {}, deletedDevice:{} ", device.getSerial(), deletedDevice.getSerial());
                        Msg swResponse = switchInterface.deleteFastRoaming(deletedDevice.getSerial(), device.getSerial(), device.getSiteId());
                        swResponse.put("serial", device.getSerial());
                        return swResponse;
                    }

                };
                callableArrayList.add(callable);
            }
            // The per-AP calls are handed over together before the local row is deleted, so the
            // settings row is removed whatever each AP answered. An SQLException from the query
            // skips both steps.
            multiThread.createFutureTask(callableArrayList);
            db1.table("wireless_settings").whereEq("site_id", deletedDevice.getSiteId()).andEq("serial", deletedDevice.getSerial()).delete();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    @Override
    public Msg modifySystemName(String sn, String systemName, String image) {
        Msg msg = new Msg();
        try {
            msg = switchInterface.modifySystemName(sn, systemName);
            // The database is changed only after the device accepts the new name (respCode 0), so
            // the stored name never runs ahead of the device.
            if (msg.getResp().getRespCode() == 0) {
                // An empty image leaves the stored image unchanged rather than blanking it.
                if (!StringUtil.isEmpty(image)) {
                    db1.table("device").set("system_name", systemName).set("image", image).whereEq("serial", sn).update();
                } else {
                    db1.table("device").set("system_name", systemName).whereEq("serial", sn).update();
                }
            }
        } catch (SQLException e) {
            // The device reply is returned with its code replaced, so a caller sees an error even
            // though the device may already carry the new name.
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("modifySystemName error", e);
        }
        return msg;
    }

    @Override
    public Device getDeviceBySn(String sn) {
        try {
            Device device = db1.table("device").whereEq("serial", sn).selectItem("*", Device.class);
            LOG.debug("DeviceServiceImpl getDeviceBySn device {}", ONode.stringify(device));
            // A row without a serial counts as not found. A database error also returns null, so
            // callers cannot tell the two cases apart.
            if (device == null || StringUtil.isEmpty(device.getSerial())) {
                return null;
            }
            // Both branches make the same call with the last flag false. getDeviceUpgrade passes
            // true.
            if (device.getDeviceType().equalsIgnoreCase("Switch")) {
                device.setUpdateAvailable(UpgradeCheck.getUpgrade(device.getSwitchModel(), device.getFwVersion(), device.getPackageVersion(), device.getAvuiVersion(), false).getUpdateAvailable());
            } else {
                device.setUpdateAvailable(UpgradeCheck.getUpgrade(device.getSwitchModel(), device.getFwVersion(), device.getPackageVersion(), device.getAvuiVersion(), false).getUpdateAvailable());
            }
            LOG.debug("DeviceServiceImpl getDeviceBySn device Available check:: {}", ONode.stringify(device));
            return device;

        } catch (SQLException throwables) {
            LOG.error("DeviceServiceImpl getDeviceBySn SQLException", throwables);
            return null;
        }

    }

    @Override
    public boolean checkHasThisModel(String model) {
        try {
            List<String> productModels = UpgradeCheck.getProductModels(model);
            // Counts devices in the current site whose model is in the product family that
            // UpgradeCheck returns for the given model. A database error reports false.
            long count = db1.table("device").whereIn("switch_model", productModels).andEq("site_id", ComponentManager.currentSiteId).selectCount();
            if (count <= 0) {
                return false;
            }
            return true;
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return false;
    }

    @Override
    public boolean checkDeviceStackingOnline(String sn) {
        try {
            Stacking stacking = db1.table("stacking").whereEq("sn", sn).limit(1).selectItem("*", Stacking.class);
            if (stacking == null || stacking.getId() == null) {
                return false;
            }

            Device deviceBySn = getDeviceBySn(stacking.getMaster());
            // The stacking counts as online only when its master device exists and has status
            // exactly 1.
            if (deviceBySn == null || deviceBySn.getStatus() != 1) {
                return false;
            }
        } catch (SQLException e) {
            return false;
        }
        return true;
    }

    @Override
    public Device getStackingMasterByMember(String sn) {
        try {
            Stacking stacking = db1.table("stacking").whereEq("sn", sn).limit(1).selectItem("*", Stacking.class);
            if (stacking == null || stacking.getId() == null) {
                return null;
            }

            Device deviceBySn = getDeviceBySn(stacking.getMaster());
            if (deviceBySn == null) {
                return null;
            }
            return deviceBySn;
        } catch (SQLException e) {
            return null;
        }
    }

    @Override
    public void signDeviceSyncStatus(String sn, int status) {
        try {
            db1.table("device").set("sync_status", status).whereEq("serial", sn).update();
        } catch (SQLException e) {

        }
    }

    @Override
    public Device getDeviceByMac(String mac, long siteId) {
        try {
            // This is a substring match on the all_mac column, and only the first matching row is
            // returned. A row without a serial is treated as no match.
            Device device = db1.table("device").whereLk("all_mac", "%" + mac + "%").selectItem("*", Device.class);
            if (device != null && device.getSerial() == null) {
                device = null;
            }
            return device;
        } catch (SQLException e) {
            return null;
        }
    }


    @Override
    public DeviceDTO getDeviceUpgrade(String sn) {
        try {

            DeviceDTO device = db1.table("device").whereEq("serial", sn).selectItem("*", DeviceDTO.class);
            LOG.debug("DeviceServiceImpl getDeviceUpgrade device details from db {}", ONode.stringify(device));
            if (device == null || StringUtil.isEmpty(device.getSerial())) {
                return null;
            }
            UpgradeInfo upgrade = new UpgradeInfo();
            if (device.getDeviceType().equalsIgnoreCase("Switch")) {
                upgrade = UpgradeCheck.getUpgrade(device.getSwitchModel(), device.getFwVersion(), device.getPackageVersion(), device.getAvuiVersion(), true);
            } else {
                upgrade = UpgradeCheck.getUpgrade(device.getSwitchModel(), device.getFwVersion(), device.getPackageVersion(), device.getAvuiVersion(), true);
            }

            device.setUpdateAvailable(upgrade.getUpdateAvailable());
            device.setUpgradeVersion(upgrade.getVersion());
            device.setFirmpath(upgrade.getPath());
            device.setReleaseNotes(upgrade.getReleseNote());
            // Size is joined with a unit suffix, for example "12" becomes "12MB".
            device.setFirmSize(upgrade.getSize() + "MB");
            // The manual firmware description depends only on the model, not on the installed
            // versions.
            UpgradeDesc manualUpgradeDesc = UpgradeCheck.getManualUpgradeDesc(device.getSwitchModel());
            device.setManualFirmware(manualUpgradeDesc);

            return device;

        } catch (SQLException throwables) {
            LOG.error("DeviceServiceImpl getDeviceUpgrade SQLException Error", throwables);
            return null;
        }

    }

    public UpgradeInfo getUpgradeInfo(String model, String fwversion, String avuiversion) {
        UpgradeInfo upgrade = UpgradeCheck.getUpgrade(model, fwversion, "", avuiversion, true);
        upgrade.setSize(upgrade.getSize() + "MB");
        LOG.debug("DeviceServiceImpl getUpgradeInfo upgrade: {}", ONode.stringify(upgrade));

        return upgrade;
    }

    @Override
    public int updateBaseinfo(Device device) {
        try {
            DbTableQuery query = db1.table("device").whereEq("serial", device.getSerial());
            // Status 0 and 3 are never written here, so an incoming 0 or 3 keeps the status
            // already stored.
            if (!(device.getStatus() == 0 || device.getStatus() == 3)) {
                query.set("status", device.getStatus());
            }
            query.set("switch_model", device.getSwitchModel());
            query.set("system_name", device.getSystemName());
            query.set("base_mac", device.getBaseMac());
            query.set("all_mac", device.getAllMac());
            query.set("mac_address", device.getMacAddress());
            query.set("ip_address", device.getIpAddress());
            query.set("fw_version", device.getFwVersion());
            query.set("stacking", device.getStacking());
            query.set("avui_version", device.getAvuiVersion());
            query.set("package_version", device.getPackageVersion());
            query.set("mlag_role", device.getMlagRole());
            query.set("mlag_mac", device.getMlagMac());
            query.set("ext", device.getExt());
            // Returns the number of rows updated. It is 0 when no row has this serial or when the
            // update throws.
            return query.update();
        } catch (SQLException e) {

        }
        return 0;
    }

    @Override
    public void stackingMaterChanged(Device device, DeviceInfo info) {

        try {
            LOG.info("stackingMaterChanged : {} ->{}", device.getSerial(), info.getMainSn());

            // The row is matched by the old serial and then re-keyed to the new main serial, so
            // the device keeps a single row across a master change.
            DbTableQuery query = db1.table("device").whereEq("serial", device.getSerial());
            if (device.getStatus() != 0) {
                query.set("status", device.getStatus());
            }
            query.set("serial", info.getMainSn());
            query.set("switch_model", info.getMainDetail().getModel());
            query.set("system_name", info.getName());
            query.set("mac_address", info.getMac());
            query.set("base_mac", info.getMac());
            query.set("fw_version", info.getMainDetail().getFwVer());
            // More than one unit marks the device as stacked (1), otherwise 0.
            query.set("stacking", info.getUnits() > 1 ? 1 : 0);
            query.set("avui_version", info.getAvuiVer());
            query.set("ext", info.getExt());

            // The device row is updated first. Then the stacking rows are removed under the old
            // master serial and rebuilt under the new one. Errors are swallowed, so a failure part
            // way leaves whatever steps already ran.
            query.update();
            deleteStackingByMaster(device.getSerial());
            insertStackings(info.getDetails(), info.getMainSn());

        } catch (SQLException e) {

        }
    }

    @Override
    public List<Stacking> getStackingConfigByMaster(String masterSerial) {
        try {
            return db1.table("stacking").whereEq("master", masterSerial).selectList("*", Stacking.class);
        } catch (SQLException throwables) {
            LOG.debug("getStackConfigByMaster SQLException", throwables);
        }
        return new ArrayList<>();
    }

    @Override
    public void deleteStackingByMaster(String sn) {
        try {
            db1.table("stacking").whereEq("master", sn).delete();
        } catch (SQLException throwables) {
            LOG.debug("NeighborServiceImpl deleteStackingByMaster SQLException", throwables);
        }
    }

    @Override
    public void insertStackings(List<Details> stackings, String master) {
        for (Details detail : stackings) {
            try {
                Stacking s = new Stacking(detail, master);
                // Clearing the id lets the database assign one, so the same Details can be
                // inserted again without key clashes.
                s.setId(null);
                db1.table("stacking").setEntity(s).insert();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
        }

    }

    @Override
    public void updateStackings(String master, List<Details> stackings) {
        // Old rows are always removed first. New rows are written only when the master device
        // still exists, so no stacking rows stay behind for a missing master.
        deleteStackingByMaster(master);
        Device deviceBySn = getDeviceBySn(master);
        if (deviceBySn == null) {
            deleteStackingByMaster(master);
        } else {
            insertStackings(stackings, master);
        }

    }

    @Override
    public boolean checkIfInStacking(String sn) throws FlowException {
        try {
            Stacking stacking = db1.table("stacking").whereEq("sn", sn).limit(1).selectItem("*", Stacking.class);
            LOG.debug("DeviceServiceImpl checkIfInStacking stacking details from db {}", ONode.stringify(stacking));
            if (stacking == null || stacking.getId() == null) {
                return false;
            }

            // A stacking row whose master device is gone is cleaned up and ignored. A live master
            // means the serial already belongs to another stack, which is reported as a
            // FlowException rather than a return value.
            Device deviceBySn = getDeviceBySn(stacking.getMaster());
            if (deviceBySn == null) {
                //stacking exists but device not exists, delete stacking and return false
                deleteStackingByMaster(stacking.getMaster());
                return false;
            } else {
                throw new FlowException(ErrorCode.M4300_IN_ANOTHER_STACKING_MEMBER);
            }
        } catch (SQLException throwables) {
            LOG.error("DeviceServiceImpl checkIfInStacking SQLException Error", throwables);
            return false;
        }
    }

    @Override
    public Msg getTechSupport(String serial) {
        Msg msg = new Msg();
        msg = switchInterface.fetchTechSupportFile(serial);

        return msg;
    }

    @Override
    public Msg updateManagementVLAN(ManagementDevice deviceManagementVlan) throws ParamException {
        Msg msg = new Msg();
        msg = switchInterface.updateManagementVLAN(deviceManagementVlan);
        return msg;
    }

    /**
     * Applies the management VLAN in phases. First the WBE APs are sorted by mesh mode; extender
     * APs are updated before root APs; then every WBE AP is rebooted; then the other devices are
     * updated in parallel. Returns the devices that still failed under "erroredDeviceList".
     */
    @Override
    public Msg updateManagementVLAN(List<ManagementDevice> deviceManagementVlanList) throws ParamException {

       LOG.debug("DeviceServiceImpl updateManagementVLAN {}", ONode.stringify(deviceManagementVlanList));


        // Falls back to VLAN 1 when the site lookup throws.
        int managementVlanId = 1;
        try {
            managementVlanId = deviceService.getManagementVlan(ComponentManager.currentSiteId);
        } catch (Exception e) {

        }
        Msg msg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        ArrayList<Callable<Msg>> APSeperationcallableArrayList = new ArrayList<>();
        ArrayList<Callable<Msg>> APRebootArrayList = new ArrayList<>();
        List<ManagementDevice> timeoutIOErrMDList = new ArrayList<>();
        List<ManagementDevice> finalErrMDList = new ArrayList<>();
        List<ManagementDevice> allAplist = new ArrayList<>();
        List<ManagementDevice> extenderAplist = new ArrayList<>();
        List<ManagementDevice> rootAplist = new ArrayList<>();
        List<ManagementDevice> otherdevicelist = new ArrayList<>();

        for (ManagementDevice deviceManagementVlan : deviceManagementVlanList) {
            // Only models containing "WBE" go through the AP path; every other model is handled in
            // the switch/router phase.
            if (deviceManagementVlan.getSwitchModel().contains("WBE")) {
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {
                        LOG.info("DeviceServiceImpl: MultiThreadImpl deviceManagementVlan {}", deviceManagementVlan);
                        ProxyRequest proxyRequest = new ProxyRequest("GET", deviceManagementVlan.getSerial());
                        proxyRequest.setPath("/api/v2/instantMeshStatus");
                        Msg msg = switchInterface.call(proxyRequest);
                        String APMode = "";
                        // A reply without this path makes the task fail, so that AP lands in the
                        // fail list below.
                        APMode = ONode.load(msg).get("system").get("monitor").get("instantMesh").get("getMeshDetails").get("mode").toString();
                        msg.put("device", deviceManagementVlan);
                        msg.put("mode", APMode);
                        return msg;
                    }

                };
                APSeperationcallableArrayList.add(callable);
                allAplist.add(deviceManagementVlan);

            } else {
                otherdevicelist.add(deviceManagementVlan);
            }
        }
        Msg APmsgMultiThread = multiThread.createFutureTask(APSeperationcallableArrayList);
        // The "result" map returned by createFutureTask holds the "successMsg" and "failMsg" lists
        // of task replies.
        ArrayList<Msg> APsuccessMsgArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) APmsgMultiThread.get("result")).get("successMsg");
        APsuccessMsgArrayList.forEach(successMsg -> {
            LOG.debug("DeviceServiceImpl: MultiThreadImpl successMsg {}", successMsg);
            // A mode containing "2" sorts the AP as an extender; any other mode sorts it as a root
            // AP.
            if (successMsg.get("mode").toString().contains("2")) {
                extenderAplist.add((ManagementDevice) successMsg.get("device"));
            } else {
                rootAplist.add((ManagementDevice) successMsg.get("device"));
            }

        });
        ArrayList<Msg> APfailMsgArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) APmsgMultiThread.get("result")).get("failMsg");
        APfailMsgArrayList.forEach(failMsg -> {
            // APs whose mode could not be read are reported as errored and get no VLAN update.
            finalErrMDList.add((ManagementDevice) failMsg.get("device"));
        });
        if (extenderAplist.size() > 0) {
            UpdateManagementProgress.put("progress", "Updating Management VLAN configurations for Extender AP in progress");
            Msg extenderResult = updateAPDevices(extenderAplist);
            processUpdateResult(extenderResult, finalErrMDList);
        }

        if (rootAplist.size() > 0) {
            UpdateManagementProgress.put("progress", "Updating Management VLAN configurations for Root AP in progress");
            Msg routeResult = updateAPDevices(rootAplist);
            processUpdateResult(routeResult, finalErrMDList);
        }

        // Every WBE AP is rebooted, including those whose mode query failed.
        for (ManagementDevice rebootAp : allAplist) {
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    LOG.info("DeviceServiceImpl: MultiThreadImpl deviceManagementVlan {}", rebootAp);
                    ProxyRequest proxyRequest = new ProxyRequest("POST", rebootAp.getSerial());
                    proxyRequest.setPath("/api/v2/reboot");
                    // r_timeout is raised to 300000 for this call.
                    proxyRequest.getHeaders().put("r_timeout", String.valueOf(300000));
                    proxyRequest.getHeaders().put("Content-Length", "0");
                    proxyRequest.setBody("{}");
                    Msg msg = switchInterface.call(proxyRequest);
                    return msg;
                }

            };
            APRebootArrayList.add(callable);
        }
        multiThread.createFutureTask(APRebootArrayList);
        UpdateManagementProgress.put("progress", "Updating Management VLAN configurations for Switch/Router in progress");
        for (ManagementDevice deviceManagementVlan : otherdevicelist) {

            // The anonymous class can only capture an effectively final local, so the VLAN id is
            // copied first.
            int finalManagementVlanId = managementVlanId;
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    LOG.info("DeviceServiceImpl: MultiThreadImpl deviceManagementVlan {}", deviceManagementVlan);

                    // PR460X routers take the site VLAN id. Other devices use the DHCP-based
                    // update.
                    if (deviceManagementVlan.getSwitchModel().startsWith("PR460X")) {
                        Msg msg = updateRouterMVlan(deviceManagementVlan, finalManagementVlanId);
                        msg.put("device", deviceManagementVlan);
                        return msg;
                    } else {
                        Msg msg = switchInterface.updateManagementVLANDHCP(deviceManagementVlan);
                        msg.put("device", deviceManagementVlan);
                        return msg;
                    }
                }

            };
            callableArrayList.add(callable);
        }
        Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) msgMultiThread.get("result")).get("successMsg");
        successMsgArrayList.forEach(successMsg -> {
            LOG.debug("DeviceServiceImpl: MultiThreadImpl successMsg {}", successMsg);

        });
        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) msgMultiThread.get("result")).get("failMsg");
        failMsgArrayList.forEach(failMsg -> {
            LOG.error("DeviceServiceImpl: MultiThreadImpl failMsg {}", failMsg);
            ManagementDevice managementDevice1 = failMsg.get("device");
            // IO errors and timeouts go to a second check, except for protocol type 3, which is
            // reported as errored straight away. Every other failure is reported as errored.
            if (failMsg.getResp().getRespCode() == ErrorCode.IO_EXCEPTION.getCode() || failMsg.getResp().getRespCode() == ErrorCode.TIMEOUT.getCode()) {

                if (managementDevice1.getProtocolType() != 3) {
                    timeoutIOErrMDList.add(managementDevice1);
                } else {
                    finalErrMDList.add((ManagementDevice) failMsg.get("device"));
                }
            } else {
                finalErrMDList.add((ManagementDevice) failMsg.get("device"));
            }
        });
        if (timeoutIOErrMDList.size() > 0) {
            // Discovery is restarted so that devices which may have changed address can be found
            // again before the check.
            discoveryUtil.reInit();
            bonjourServiceDiscovery.reInit();
            // try to reinit the discovery and validate again if discovery available
            try {
                ArrayList<Callable<Msg>> callableErrDevArrayList = new ArrayList<>();
                for (ManagementDevice managementDevice : timeoutIOErrMDList) {
                    Callable<Msg> callable = new Callable<Msg>() {
                        @Override
                        public Msg call() throws Exception {
                            LOG.info("Validating failed managementDevice to check connectivity post resync trigger {}", managementDevice);
                            ProxyRequest proxyRequest = new ProxyRequest("GET", managementDevice.getSerial());
                            proxyRequest.setPath("/api/v1/device_info");
                            Msg call = switchInterface.call(proxyRequest);
                            call.put("device", managementDevice);
                            return call;
                        }
                    };
                    callableErrDevArrayList.add(callable);
                }
                long resyncTime = 10;
                // Waits 10 s (10 × 1000 ms) for rediscovery before the device_info check.
                Thread.sleep(1000 * resyncTime);
                Msg callMultiThread = multiThread.createFutureTask(callableErrDevArrayList);
                ArrayList<Msg> failCallArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) callMultiThread.get("result")).get("failMsg");
                // Devices still failing this check are only logged. They are not added to the
                // error list, so the result can report success for them.
                failCallArrayList.forEach(failMsg -> {
                    LOG.error("SwitchInterfaceImpl: MultiThreadImpl updateManagementDeviceVLAN validate after reinit discovery, failMsg {}", failMsg);
                    if (failMsg.getResp().getRespCode() != 0) {
                        LOG.info("Device may not got ip from DHCP Server within timeout period OR discovery is not completed within timeout.");
                    }

                });

            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag so callers further up can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        }
        msg.put("erroredDeviceList", finalErrMDList);
        return msg;
    }

    private Msg updateAPDevices(List<ManagementDevice> apList) {
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> apCallableList = new ArrayList<>();
        for (ManagementDevice deviceManagementVlan : apList) {
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    LOG.info("DeviceServiceImpl: MultiThreadImpl deviceManagementVlan {}", deviceManagementVlan);
                    ApIpSettingDTO apIpSettingDTO = new ApIpSettingDTO();
                    apIpSettingDTO.setManagementVlanID(String.valueOf(deviceManagementVlan.getVlan()));
                    apIpSettingDTO.setUntaggedVlanID(String.valueOf(deviceManagementVlan.getVlan()));

                    // Protocol type 3 sends a full static address setup with fixed public DNS
                    // servers; any other type sends only status "1" and leaves addressing to the
                    // AP.
                    if (deviceManagementVlan.getProtocolType() == 3) {
                        apIpSettingDTO.setDhcpClientStatus("3");
                        apIpSettingDTO.setDefaultGateway(deviceManagementVlan.getGateway());
                        apIpSettingDTO.setPrimaryDNS("8.8.8.8");
                        apIpSettingDTO.setSecondaryDNS("8.8.4.4");
                        apIpSettingDTO.setIpAddress(deviceManagementVlan.getIp());
                        apIpSettingDTO.setSubNetMask(deviceManagementVlan.getMask());
                    } else {
                        apIpSettingDTO.setDhcpClientStatus("1");
                    }
                    Msg msg = apDeviceService.changeApIpSettings(ComponentManager.currentSiteId, deviceManagementVlan.getSerial(), apIpSettingDTO);
                    // Each result carries its device under "device" so failures can be traced back
                    // to the device that caused them.
                    msg.put("device", deviceManagementVlan);
                    return msg;
                }
            };
            apCallableList.add(callable);
        }
        Msg msgMultiThread = multiThread.createFutureTask(apCallableList);
        return msgMultiThread;
    }

    public  Msg updateRouterMVlan(ManagementDevice router, int managementVlanId) throws SQLException {
        Device routerD=db1
                .table("device")
                .whereEq("serial", router.getSerial())
                .selectItem("*", Device.class);
        Msg msg = new Msg();
        // First GET request
        ProxyRequest proxyRequest = new ProxyRequest("GET", router.getSerial());
        proxyRequest.setPath("/api/v2/vlan");
        msg = switchInterface.call(proxyRequest);
        if (msg.getResp().getRespCode() == 0) {
            // Parse JSON response
            List<VlanProfile> routerVlans = (List<VlanProfile>) ONode.deserialize(ONode.stringify(msg.get("vlanConfig")), new ArrayList<VlanProfile>() {
            }.getClass());

            // Modify the VLAN settings
            for (VlanProfile profile : routerVlans) {
                // The VLAN matching the router's own VLAN becomes the management VLAN, gets the
                // router's IP and mask, and carries the router's LAN port untagged.
                if (profile.getVlanId() == router.getVlan()) {
                    IpInfo ipInfoupdate = new IpInfo();
                    ipInfoupdate.setIpAddr(router.getIp());
                    ipInfoupdate.setIpMask(router.getMask());
                    profile.setManagementVlan(1);
                    profile.setIpInfo(ipInfoupdate);
                    List<Integer> untaggedPorts = profile.getAssignedUntagPort();
                    if (untaggedPorts == null) {
                        untaggedPorts = new ArrayList<>();
                    }
                    if(!untaggedPorts.contains(routerD.getLanId())) {
                        untaggedPorts.add(routerD.getLanId());
                        profile.setAssignedUntagPort(untaggedPorts);
                    }
                    List<Integer> taggedPorts = profile.getAssignedtagPort();

                    if (taggedPorts != null) {
                        Device finalRouterD = routerD;
                        taggedPorts.removeIf(p -> p == finalRouterD.getLanId());
                        profile.setAssignedtagPort(taggedPorts);
                    }
                } else {
                    // When a management VLAN other than 1 is given, that VLAN is unflagged as
                    // management; with 1 no other profile is unflagged.
                    if (managementVlanId != 1) {
                        if (managementVlanId == profile.getVlanId()) {
                            profile.setManagementVlan(0);
                        }
                    }
                    // On every other VLAN the LAN port moves from untagged to tagged, so it stays
                    // untagged on exactly one VLAN.
                    List<Integer> untaggedPorts = profile.getAssignedUntagPort();
                    if (untaggedPorts != null) {
                        Device finalRouterD1 = routerD;
                        untaggedPorts.removeIf(p -> p == finalRouterD1.getLanId());
                        profile.setAssignedUntagPort(untaggedPorts);
                    }
                    List<Integer> taggedPorts = profile.getAssignedtagPort();
                    if (taggedPorts == null) {
                        taggedPorts = new ArrayList<>();
                    }
                    if(!taggedPorts.contains(routerD.getLanId())) {
                        taggedPorts.add(routerD.getLanId());
                        profile.setAssignedtagPort(taggedPorts);
                    }
                }
            }
            // Post the whole VLAN list back to the router
            ProxyRequest updateRequest = new ProxyRequest("POST", router.getSerial());
            updateRequest.setPath("/api/v2/vlan");
            //Prepare enclosed data
            String requestBody = "{\"editVlan\":" + ONode.stringify(routerVlans) + "}";
            LOG.info("postRouterProfiles: request body: {}", requestBody);
            updateRequest.setBody(requestBody);
            // Second request (POST) to update the VLAN settings
            updateRequest.setPath("/api/v2/vlan");
            msg = switchInterface.call(updateRequest);

            return msg;
        }
        // Reached only when the initial GET fails; the POST result is returned as is.
        msg.setRespCode(ErrorCode.FAILED_TO_UPDATE_ROUTER_VLAN_INFO);
        return msg;
    }

    public Msg checkRouterManagement(Device router, Long siteid) {

        Msg msg = new Msg();

        try {

            // fetch management vlan id
            int managementVlanId = getManagementVlan(siteid);

            // fetch all vlan info of engage
            Msg engageVlans = switchInterface.getVlanDhcpPools(siteid);

            if (engageVlans.getResp().getRespCode() != 0) {
                msg.setRespCode(ErrorCode.ROUTER_GETVLAN);
                return msg;
            }

            List<Map<String, Object>> engageVlansList = (List<Map<String, Object>>) engageVlans.get("allVlansIpslist");
            Map<String, Object> matchingEngageVlan = null;
            for (Map<String, Object> vlan : engageVlansList) {
                if (((Number) vlan.get("vlanId")).intValue() == managementVlanId) {
                    matchingEngageVlan = vlan;
                    // Falls through with a fresh Msg when the management VLAN is absent from the
                    // site's VLAN list, so that case gets no error code set here.
                    break;
                }
            }

            if (matchingEngageVlan != null) {
                // A one-thread pool lets the router read run on its own thread; the caller still
                // blocks on get() below until it returns or throws.
                ExecutorService executorService = Executors.newFixedThreadPool(1);
                Future<Msg> vlanRouters = executorService.submit(() -> {
                    LOG.info("started calling {}: at {}", "/api/v2/interface", LocalDateTime.now());
                    ProxyRequest proxyRequest = new ProxyRequest("GET", router.getSerial());
                    proxyRequest.setPath("/api/v2/vlan");
                    return switchInterface.formApUrlConnection(router, null, proxyRequest);
                });
                // let the pool thread end once the submitted task is done
                executorService.shutdown();
                // get() rethrows a task failure wrapped in ExecutionException, which the outer
                // catch maps to ROUTER_GETVLAN.
                Msg vlanResponse = vlanRouters != null ? vlanRouters.get() : null;

                if (vlanResponse != null && vlanResponse.getResp().getRespCode() == 0) {
                    // Parse JSON response
                    List<VlanProfile> routerVlans = (List<VlanProfile>) ONode.deserialize(ONode.stringify(vlanResponse.get("vlanConfig")), new ArrayList<VlanProfile>() {}.getClass());

                    // Find the management VLAN on the router
                    for (VlanProfile vlan : routerVlans) {
                        if (vlan.getVlanId() == managementVlanId) {
                            String routerIp = vlan.getIpInfo().getIpAddr();
                            String engageIp = (String) matchingEngageVlan.get("ipAddr");
                            String engageMask = (String) matchingEngageVlan.get("ipMask");
                            // The router's address on the management VLAN must share the subnet
                            // given by the address and mask reported in the site's VLAN list; only
                            // the latter's mask is used.
                            if (isInSameSubnet(routerIp, engageIp, engageMask)) {
                                msg.setRespCode(ErrorCode.SUCCESS);
                                return msg;
                            } else {
                                msg.setRespCode(ErrorCode.ROUTER_IP_OUT_OF_RANGE);
                                return msg;
                            }
                        }
                    }
                    msg.setRespCode(ErrorCode.VLAN_NOT_FOUND);
                    return msg;

                }
                msg.setRespCode(ErrorCode.ROUTER_GETVLAN);
                return msg;
            }
        } catch (Exception e) {
            LOG.error("Error checking router management: ", e);
            msg.setRespCode(ErrorCode.ROUTER_GETVLAN);
        }
        return msg;
    }

    private boolean isInSameSubnet(String ip1, String ip2, String subnetMask) {
        try {
            long ip1Long = ipToLong(ip1);
            long ip2Long = ipToLong(ip2);
            long maskLong = ipToLong(subnetMask);

            return (ip1Long & maskLong) == (ip2Long & maskLong);
        } catch (Exception e) {
            LOG.error("Error checking subnet: ", e);
            // Any parse failure, including null input or fewer than four dotted parts, is treated
            // as "not in the same subnet".
            return false;
        }
    }

    private long ipToLong(String ipAddress) {
        String[] ipParts = ipAddress.split("\\.");
        return (Long.parseLong(ipParts[0]) << 24) +
                (Long.parseLong(ipParts[1]) << 16) +
                (Long.parseLong(ipParts[2]) << 8) +
                Long.parseLong(ipParts[3]);
    }

    private void processUpdateResult(Msg result, List<ManagementDevice> errorList) {
        // Expects the batch result under "result" with "successMsg" and "failMsg" lists; successes
        // are only logged, and each failure's "device" entry is appended to errorList.
        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap) result.get("result")).get("successMsg");
        successMsgArrayList.forEach(successMsg -> {
            LOG.debug("DeviceServiceImpl: MultiThreadImpl successMsg {}", successMsg);
        });
        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap) result.get("result")).get("failMsg");
        failMsgArrayList.forEach(failMsg -> {
            errorList.add(failMsg.get("device"));
        });
    }

    @Override
    public Msg updateOOB(List<ManagementDevice> deviceManagementVlanList) throws ParamException {
        Msg msg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        List<ManagementDevice> timeoutIOErrMDList = new ArrayList<ManagementDevice>();
        List<ManagementDevice> finalErrMDList = new ArrayList<ManagementDevice>();
        for (ManagementDevice deviceManagementVlan : deviceManagementVlanList) {
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    LOG.info("DeviceServiceImpl: MultiThreadImpl updateOOB deviceManagementVlan {}", deviceManagementVlan);
                    Msg msg = switchInterface.updateOOB(deviceManagementVlan);
                    msg.put("device", deviceManagementVlan);
                    return msg;
                }
            };
            callableArrayList.add(callable);
        }
        Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("successMsg");
        successMsgArrayList.forEach(successMsg -> {
            LOG.debug("DeviceServiceImpl: MultiThreadImpl updateOOB successMsg {}", successMsg);
        });
        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("failMsg");
        failMsgArrayList.forEach(failMsg -> {
            LOG.error("DeviceServiceImpl: MultiThreadImpl updateOOB failMsg {}", failMsg);
            ManagementDevice managementDevice1 = failMsg.get("device");
            //Timeout or io exception errors go in this list for later processing
            if ((failMsg.getResp().getRespCode() == ErrorCode.IO_EXCEPTION.getCode() || failMsg.getResp().getRespCode() == ErrorCode.TIMEOUT.getCode()) && (managementDevice1.getProtocolType() != 2)) {
                timeoutIOErrMDList.add(managementDevice1);
            } else {
                finalErrMDList.add(failMsg.get("device"));
            }
        });

        if (timeoutIOErrMDList.size() > 0) {
            // Both discovery mechanisms are restarted before the recheck so devices that changed
            // address can be found again.
            discoveryUtil.reInit();
            bonjourServiceDiscovery.reInit();
            try {
                //Validate again.
                ArrayList<Callable<Msg>> callableErrDevArrayList = new ArrayList<>();
                for (ManagementDevice managementDevice : timeoutIOErrMDList) {
                    Callable<Msg> callable = new Callable<Msg>() {
                        @Override
                        public Msg call() throws Exception {
                            LOG.info("Validating failed managementDevice to check connectivity post resync trigger {}", managementDevice);
                            ProxyRequest proxyRequest = new ProxyRequest("GET", managementDevice.getSerial());
                            proxyRequest.setPath("/api/v1/device_info");
                            Msg call = switchInterface.call(proxyRequest);
                            call.put("device", managementDevice);
                            return call;
                        }
                    };
                    callableErrDevArrayList.add(callable);
                }

                long resyncTime = 10;
                // wait for rediscovery before validating
                Thread.sleep(1000 * resyncTime);
                Msg callMultiThread = multiThread.createFutureTask(callableErrDevArrayList);
                ArrayList<Msg> failCallArrayList = (ArrayList<Msg>) ((HashMap) callMultiThread.get("result")).get("failMsg");
                // The recheck result is only logged; it does not change what is returned.
                failCallArrayList.forEach(failMsg -> {
                    LOG.error("SwitchInterfaceImpl: MultiThreadImpl updateOOB validate after reinit discovery, failMsg {}", failMsg);
                    if ((failMsg.getResp().getRespCode() != 0)) {
                        LOG.info("Device may not got ip from DHCP Server within timeout period OR discovery is not completed within timeout.");
                    }
                });
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag so callers can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }

        // The response holds only the devices whose failure was not a timeout or IO error, or
        // whose protocol type is 2.
        msg.put("erroredDeviceList", finalErrMDList);
        LOG.debug("updateOOB msg {}", ONode.stringify(msg));
        return msg;
    }

    @Override
    public Msg fetchAllPortMappedSwitches(Long siteid, Integer vlanid) throws ParamException {
        Msg msg = new Msg();
        List<Device> device = null;
        List<Msg> switches = new ArrayList<>();
        List<String> otherswitchesips = new ArrayList<>();
        try {
            device = db1.table("device")
                    .whereEq("status", 1)
                    .andEq("site_id", siteid).andEq("device_type", "Switch").selectList(
                    "*", Device.class);
            LOG.info("DeviceServiceImpl: fetchAllPortMappedSwitches full devices 2ndplace db {}", device);

        } catch (Exception throwables) {
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("db error fetchAllPortMappedSwitches", throwables);

        }
        Msg getfilterswitch = new Msg();
        Msg Dhcpstate = new Msg();
        Msg switchdata = new Msg();
        VlanRouting vlanRouting=null;
        for(Device deviceip : device)
        {
            getfilterswitch = switchInterface.getPortMappedSwitch(deviceip.getIpAddress(),deviceip.getToken(),vlanid);
            LOG.debug("getfilterswitch {}",(Object) (getfilterswitch.get("switchConfigVlan")));
            Dhcpstate = switchInterface.getDeviceDhcpStatus(deviceip,vlanid);
            //code for to get routing switch ips
            Msg vlanRoutingMsg = switchInterface.getVlanRouting(deviceip.getSerial(), vlanid);
            // The DHCP status is set once any switch reports Enabled and is never reset for later
            // switches.
            if(Dhcpstate.get("dhcpStatus") == "Enabled")
            {
                msg.put("dhcpStatus","Enabled");
            }
            // Overwritten on every switch, so the last switch in the list decides defaultRouter.
            msg.put("defaultRouter",Dhcpstate.get("defaultRouter"));
            if(getfilterswitch.get("switchConfigVlan") == "true")
            {
                switchdata.put("serial",deviceip.getSerial());
                switchdata.put("switchModel",deviceip.getSwitchModel());
                switchdata.put("systemName",deviceip.getSystemName());
                switchdata.put("macAddress",deviceip.getMacAddress());
                switchdata.put("ipAddress",deviceip.getIpAddress());
                // adding discription of other switches
                try {
                    if (vlanRoutingMsg.getResp().getRespCode() == 0) {
                        vlanRouting = (VlanRouting) ONode.deserialize(ONode.stringify(
                                        vlanRoutingMsg.get("vlanRouting")),
                                VlanRouting.class);
                        if (vlanRouting != null && vlanRouting.getIpAddr() != null && !(vlanRouting.getIpAddr().equals("0.0.0.0")) && !(vlanRouting.getIpAddr().equals("N/A"))) {
                            otherswitchesips.add(vlanRouting.getIpAddr());
                        }
                    }
                    // The status entry is stripped so each row carries only device fields.
                    switchdata.remove("resp");
                    switches.add(switchdata);
                    // A fresh Msg per matching switch keeps rows from sharing one map.
                    switchdata = new Msg();
                } catch (Exception throwables) {
                    msg.setRespCode(ErrorCode.UNKONOW_ERROR);
                    LOG.error("Form data for fetchAllPortMappedSwitches ", throwables);
                }
            }

        }
        try {
            msg.put("otherswitchesips", otherswitchesips);
            msg.put("rows",switches);
            LOG.debug("DeviceServiceImpl fetchAllPortMappedSwitches msg data : {}", ONode.stringify(msg));
        } catch (Exception throwables) {
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("Form all data for fetchAllPortMappedSwitches", throwables);
        }
        return msg;
    }

    @Override
    public Msg fetchAllhostGatewayList(Long siteid,String serial,Integer vlanid) throws ParamException {

        Msg msg = new Msg();
        List<Device> device = null;
        List<Msg> switches = new ArrayList<>();
        try {
            device = db1.table("device")
                    .whereEq("serial",serial)
                    .andEq("site_id", siteid).andEq("device_type", "Switch").selectList(
                    "*", Device.class);
            LOG.info("DeviceServiceImpl: fetchAllhostGatewayList full devices 2ndplace db {}", device);

        } catch (Exception throwables) {
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("db error fetchAllhostGatewayList", throwables);

        }
        Msg getlistdata = new Msg();
        Msg switchdata =  new Msg();
        // One row per matching device, each the VLAN IP and mask result with its status entry
        // removed.
        for(Device deviceip : device)
        {
            getlistdata = switchInterface.getVlanIpAndMask(deviceip,vlanid);
            LOG.debug("DeviceServiceImpl fetchAllhostGatewayList get details of getlistdata {}", ONode .stringify(getlistdata));
            try {
                LOG.info("msg in22223 {}", msg);
                getlistdata.remove("resp");
                switches.add(getlistdata);
            } catch (Exception throwables) {
                msg.setRespCode(ErrorCode.UNKONOW_ERROR);
                LOG.error("Form data for fetchAllPortMappedSwitches ", throwables);
            }
        }
        try {
            switchdata.put("rows",switches);
            switchdata.remove("resp");
            LOG.info("msg in222234 {}", switchdata);
            msg.put("switches", switchdata);
            LOG.info("msg in222235 {}", msg);
        } catch (Exception throwables) {
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("Form all data for fetchAllPortMappedSwitches", throwables);
        }
        return msg;
    }

    @Override
    public Msg fetchAllroutingGatewayList(Long siteid,String serial,Integer vlanid) throws ParamException {

        Msg msg = new Msg();
        List<Device> device = null;
        try {
            device = db1.table("device")
                    .whereEq("serial",serial)
                    .andEq("site_id", siteid).andEq("device_type", "Switch").selectList(
                    "*", Device.class);
            LOG.info("DeviceServiceImpl: fetchAllhostGatewayList full devices 2ndplace db {}", device);

        } catch (Exception throwables) {
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("db error fetchAllhostGatewayList", throwables);
            LOG.debug("db error fetchAllhostGatewayList",throwables);

        }
        Msg getlistdata = new Msg();
        // Each iteration replaces getlistdata, so only the last device's result is returned; with
        // no matching device an empty Msg is returned.
        for(Device deviceip : device)
        {
            getlistdata = switchInterface.getVlansMapped(deviceip,vlanid);
            LOG.debug("fetchAllroutingGatewayList get details of getlistdata : {}", ONode .stringify(getlistdata));
            try {
                LOG.info("msg in22223 {}", msg);
                getlistdata.remove("resp");
            } catch (Exception throwables) {
                msg.setRespCode(ErrorCode.UNKONOW_ERROR);
                LOG.error("Form data for fetchAllPortMappedSwitches ", throwables);
            }
        }
        try {
            // Paging values are fixed at 1 regardless of how many devices matched.
            getlistdata.put("pageIndex","1");
            getlistdata.put("pageSize","1");
            msg.put("switches", getlistdata);
            LOG.debug("msg {}",ONode.stringify(msg));
        } catch (Exception throwables) {
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("Form all data for fetchAllPortMappedSwitches", throwables);
        }
        return msg;
    }

    @Override
    public void clearNotSupportSwitch() {
        try {
            // Every switch whose model is not in the supported list is deleted by serial; a
            // database error stops the loop and is only printed.
            List<Device> deviceList = db1.table("device").whereNin("switch_model", UpgradeCheck.getSupportModels()).andEq("device_type", "Switch").selectList("*", Device.class);
            for (Device d : deviceList) {
                delete(d.getSerial());
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    @Override
    public Msg deleteSiteDevice(Long siteid) {

        try {
            // Removes every device row of the site; a failure is logged at debug level only.
            db1.table("device").whereEq("site_id", siteid).delete();
        } catch (SQLException throwables) {
            LOG.debug("Deviceserviceimpl deleteSiteDevice SQLException",throwables);
        }
        // Always returns null, whether or not the delete succeeded.
        return null;
    }

    /**
     * The stored site password is decrypted before it is sent to the switch. Any nonzero switch
     * response code is rethrown as a FlowException carrying that code.
     */
    private void syncPass(Device device, String avuiUser, String sitePassword, String originPassword) throws FlowException {
        // decrypt
        String pass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), sitePassword);
        Msg msg = switchInterface.modifyPwd(device, avuiUser, pass, originPassword);
        LOG.info("sync pass response msg", ONode.stringify(msg));
        if (msg.getResp().getRespCode() != 0)
            throw new FlowException(msg.getResp().getRespCode());

    }

    @Override
    public Msg updatePreference(List<Device> reOrder) {
        LOG.debug("DeviceServiceImpl updatePreference {}", reOrder);
        Msg msg = new Msg();
        try {
            for (Device n : reOrder) {
                LOG.info("DeviceServiceImpl updatePreference {} {} {} ", n.getSerial(), n.getSiteId(), n.getIndexval());
                final int update = db1.table("device").set("index_val", n.getIndexval())
                        .whereEq("serial", n.getSerial())
                        .andEq("site_id", n.getSiteId()).update();

                LOG.info("update value {}",update);
            }
        } catch (SQLException throwables) {
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.debug("DeviceServiceImpl updatePreference SQLException Error", throwables);
        }

        return msg;

    }

    @Override
    public Msg swcfgPortApiForDeviceList(List<Device> deviceList) {
        Msg returnMsg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> swcfgPortArrayList = new ArrayList<>();
        deviceList.forEach(eachDevice -> {
            Callable<Msg> callable = () -> {

                ProxyRequest request = new ProxyRequest("GET", eachDevice.getSerial());
                request.setPath("/api/v1/swcfg_port?portid=all&loop=true");
                Msg fetchSwcfgPort = switchInterface.call(request);
                fetchSwcfgPort.put("serial", eachDevice.getSerial());
                fetchSwcfgPort.put("switchName", eachDevice.getSystemName());
                fetchSwcfgPort.put("switchModel", eachDevice.getSwitchModel());

                return fetchSwcfgPort;

            };
            swcfgPortArrayList.add(callable);
        });

        Msg callMultiThread = multiThread.createFutureTask(swcfgPortArrayList);
        // The task runner returns its results under result.successMsg, result.failMsg and
        // result.fail, and these casts depend on that shape.
        ArrayList<Msg> successMsgs = (ArrayList<Msg>) ((HashMap) callMultiThread.get("result")).get("successMsg");
        ArrayList<Msg> failMsg = (ArrayList<Msg>) ((HashMap) callMultiThread.get("result")).get("failMsg");
        ArrayList<String> failDevices = (ArrayList<String>) ((HashMap) callMultiThread.get("result")).get("fail");

        returnMsg.put("success", successMsgs);
        returnMsg.put("fail", failMsg);
        returnMsg.put(FAIL_DEVICES_KEY, failDevices);

        return returnMsg;
    }

    /**
     * Flattens unit -> slot -> port into one list of port maps. The stringify/deserialize round
     * trips turn each nested node into plain Map/List values. Ports from all units and slots are
     * merged, so a lookup by portName takes the first match.
     */
    private List<HashMap<String, Object>> getAllPortsFromSwcfgPort(Map<String, Object> switchPortConfig) {
        List<HashMap<String, Object>> eachUnitEachSlotAllPorts = new ArrayList<>();
        List<Object> unitDevice1 = ONode.deserialize(ONode.stringify(switchPortConfig.get("unit")), List.class);
        unitDevice1.forEach(eachUnit -> {
            Map<String, Object> eachUnitMap = ONode.deserialize(ONode.stringify(eachUnit), Map.class);
            List<Object> eachUnitSlotList = ONode.deserialize(ONode.stringify(eachUnitMap.get("slot")), List.class);
            eachUnitSlotList.forEach(eachUnitEachSlot -> {
                Map<String, Object> eachUnitEachSlotDevice1 = ONode.deserialize(ONode.stringify(eachUnitEachSlot), Map.class);
                eachUnitEachSlotAllPorts.addAll((Collection) ONode.deserialize(ONode.stringify(eachUnitEachSlotDevice1.get("port")), List.class));
            });

        });
        return eachUnitEachSlotAllPorts;
    }

    @Override
    public Msg validatePortConnections(Long siteId, List<ValidatePortConnectionsSwitchDTO> switches, boolean ifStacking) {
        Msg returnMsg = new Msg();
        Set<String> failDevices = new HashSet<>();
        int validationCheckTimeout = 15;
        long delayAfterEachIteration = 1;
        ArrayList<Map<String, String>> failedPorts = new ArrayList<>();

        try {
            List<String> switchSerialListParam = switches.stream().map(ValidatePortConnectionsSwitchDTO::getSerial).collect(Collectors.toList());

            List<Device> deviceList = db1.table("device")
                    .whereEq("site_id", siteId)
                    .andEq("status", 1)
                    .andEq("failed_login", 0)
                    .andIn("serial", switchSerialListParam)
                    .andEq("device_type", "Switch")
                    .selectList("*", Device.class);

            // Exactly two online, logged-in switches of this site must match the given serials.
            // device1 is whichever row the query returns first, and only its LLDP table is read.
            if (deviceList.size() == 2) {

                Device device1 = deviceList.get(0);
                Device device2 = deviceList.get(1);
                // orElseThrow raises NoSuchElementException when a found device has no entry in
                // the request, and that is reported as DATA_PARSE_ERROR.
                Set<String> device1ParamPortNameSet = switches.stream()
                        .filter(eachSwitchParam -> eachSwitchParam.getSerial().equals(device1.getSerial()))
                        .findFirst().orElseThrow()
                        .getPorts().stream()
                        .map(ValidatePortConnectionsSwitchDTO.Port::getPortName)
                        .collect(Collectors.toSet());

                // poll the LLDP neighbors of device1 until the expected links show up or the timeout passes
                long startTime = System.currentTimeMillis();
                int iterationNumber = 0;
                while (true) {
                    // This is checked before each attempt, so at least one neighbor query always
                    // runs. Polling stops after about 15 s (15 * 1000 ms), and only a port
                    // mismatch waits 1 s before retrying. A timeout keeps the last code set,
                    // normally INVALID_PORT_CONNECTIONS.
                    if ((System.currentTimeMillis() - startTime) > (validationCheckTimeout * 1000)) {
                        break;
                    }
                    LOG.info("iteration number {} at {} prev resp {} checking ......... ", ++iterationNumber, LocalDateTime.now(), ONode.stringify(returnMsg.getResp()));
                    //check connected ports status
                    Msg deviceNeighborCall = switchInterface.getDeviceNeighbor(device1);
                    if (deviceNeighborCall.getResp().getRespCode() == 0) {


                        List<HashMap> lldpRowsDevice1 = ONode.loadObj(deviceNeighborCall.get("lldpRemoteDevice"))
                                .get("rows")
                                .toObjectList(HashMap.class);
                        Set<Integer> device1ParamPortIdSet = switches.stream()
                                .filter(eachSwitchParam -> eachSwitchParam.getSerial().equals(device1.getSerial()))
                                .findFirst().orElseThrow()
                                .getPorts().stream()
                                .map(ValidatePortConnectionsSwitchDTO.Port::getPortId)
                                .collect(Collectors.toSet());

                        Set<String> device2ParamPortNameSet = switches.stream()
                                .filter(eachSwitchParam -> eachSwitchParam.getSerial().equals(device2.getSerial()))
                                .findFirst().orElseThrow()
                                .getPorts().stream()
                                .map(ValidatePortConnectionsSwitchDTO.Port::getPortName)
                                .collect(Collectors.toSet());

                        // An LLDP row of device1 counts only if its local port id was requested
                        // and its neighbor MAC equals device2's base MAC. remotePortId is then
                        // device2's port name. A non-numeric portNum raises NumberFormatException,
                        // reported as DATA_PARSE_ERROR.
                        Set<String> device1RemotePortNameSet = lldpRowsDevice1.stream()
                                .filter(lldpEachRow -> device1ParamPortIdSet.contains(Integer.parseInt(lldpEachRow.get("portNum").toString())))
                                .filter(lldpEachRow -> lldpEachRow.get("hostMacAddress").toString().equals(device2.getBaseMac()))
                                .map(lldpEachRow -> lldpEachRow.get("remotePortId").toString())
                                .collect(Collectors.toSet());

                        // Every requested device2 port must be seen on device1, and extra links
                        // are ignored. If no device2 ports are requested, this passes on the first
                        // attempt.
                        if (device1RemotePortNameSet.containsAll(device2ParamPortNameSet)) {

                            if (ifStacking) {
                                //getting swcfg_ports from device
                                Msg swcfgPortApiMsg = swcfgPortApiForDeviceList(deviceList);

                                Optional<Msg> device1SwcfgPort = ((ArrayList<Msg>) (swcfgPortApiMsg.get("success"))).stream()
                                        .filter(eachSwcfgPort -> eachSwcfgPort.get("serial").toString().equals(device1.getSerial()))
                                        .findFirst();

                                Optional<Msg> device2SwcfgPort = ((ArrayList<Msg>) (swcfgPortApiMsg.get("success"))).stream()
                                        .filter(eachSwcfgPort -> eachSwcfgPort.get("serial").toString().equals(device2.getSerial()))
                                        .findFirst();

                                // Switches whose swcfg_port fetch failed are reported alongside
                                // the port result.
                                failDevices.addAll((ArrayList<String>) (swcfgPortApiMsg.get("fail")));

                                if (device1SwcfgPort.isPresent() && device2SwcfgPort.isPresent()) {

                                    Map<String, Object> switchPortConfigDevice1 = ONode.deserialize(ONode.stringify(device1SwcfgPort.get().get("switchPortConfig")), Map.class);
                                    List<HashMap<String, Object>> eachUnitEachSlotAllPortsDevice1 = getAllPortsFromSwcfgPort(switchPortConfigDevice1);

                                    Map<String, Object> switchPortConfigDevice2 = ONode.deserialize(ONode.stringify(device2SwcfgPort.get().get("switchPortConfig")), Map.class);
                                    List<HashMap<String, Object>> eachUnitEachSlotAllPortsDevice2 = getAllPortsFromSwcfgPort(switchPortConfigDevice2);

                                    // Here device1 ports are matched by name, where the connection
                                    // check above used ids.
                                    lldpRowsDevice1.stream()
                                            .filter(lldpEachRow -> device1ParamPortNameSet.contains(lldpEachRow.get("portName").toString()))
                                            .filter(lldpEachRow -> device2ParamPortNameSet.contains(lldpEachRow.get("remotePortId").toString()))
                                            .filter(lldpEachRow -> lldpEachRow.get("hostMacAddress").toString().equals(device2.getBaseMac()))
                                            .forEach(filteredLldpRow -> {
                                                String device1PortName = filteredLldpRow.get("portName").toString();
                                                String device1RemotePortName = filteredLldpRow.get("remotePortId").toString();

                                                Optional<HashMap<String, Object>> device1EachSwcfgPort = eachUnitEachSlotAllPortsDevice1.stream()
                                                        .filter(eachPort -> eachPort.get("portName").toString().equals(device1PortName))
                                                        .findFirst();
                                                Optional<HashMap<String, Object>> device2EachSwcfgPort = eachUnitEachSlotAllPortsDevice2.stream()
                                                        .filter(eachPort -> eachPort.get("portName").toString().equals(device1RemotePortName))
                                                        .findFirst();


                                                if (device1EachSwcfgPort.isPresent() && device2EachSwcfgPort.isPresent()) {

                                                    String device1PortLinkSpeed = device1EachSwcfgPort.get().get("linkSpeed").toString();
                                                    String device2PortLinkSpeed = device2EachSwcfgPort.get().get("linkSpeed").toString();

                                                    LOG.info("Linkspeed for connected ports {}[{}]: {} ----> {}[{}]: {}",
                                                            device1.getSerial(), device1PortName, device1PortLinkSpeed, device2.getSerial(), device1RemotePortName, device2PortLinkSpeed);

                                                    // Link speeds are compared as the switch reports
                                                    // them, as strings. Each mismatching pair is
                                                    // recorded and the loop goes on, so every bad pair
                                                    // is listed. When rows set different codes, the last
                                                    // one set wins.
                                                    if (!device1PortLinkSpeed.equals(device2PortLinkSpeed)) {
                                                        failedPorts.add(Map.of(device1.getSerial(), device1PortName, device2.getSerial(), device1RemotePortName));
                                                        returnMsg.setRespCode(ErrorCode.STACKING_PORT_SPEED_UNEQUAL);
                                                    }
                                                } else {
                                                    LOG.error("handled missing portName in swcfg_port {}: {}, {}: {}",
                                                            device1PortName, device1EachSwcfgPort.isPresent(), device1RemotePortName, device2EachSwcfgPort.isPresent());
                                                    returnMsg.setRespCode(ErrorCode.MISSING_PHYSICAL_PORT_STATUS);
                                                }

                                            });
                                } else {
                                    LOG.error("handled missing swcfg_port data {}: {}, {}: {}",
                                            device1.getSerial(), device1SwcfgPort.isPresent(), device2.getSerial(), device2SwcfgPort.isPresent());
                                    returnMsg.setRespCode(ErrorCode.MISSING_PHYSICAL_PORT_STATUS);
                                }

                            }

                            // Leaves the polling loop once the links are confirmed, whether or not
                            // the speed check found problems.
                            break;

                        } else {
                            LOG.error("provided device2 portNames {}, vs portNames collected from device1 lldp {}", device2ParamPortNameSet, device1RemotePortNameSet);
                            returnMsg.setRespCode(ErrorCode.INVALID_PORT_CONNECTIONS);
                            Thread.sleep(delayAfterEachIteration * 1000);
                        }
                    } else {
                        failDevices.add(device1.getSerial());
                        LOG.error("neighbor fail device {} and response is: {}", failDevices, deviceNeighborCall.getResp());
                        // A failed neighbor query ends polling at once and passes the switch's own
                        // response through.
                        returnMsg.setResp(deviceNeighborCall.getResp());
                        break;
                    }
                }

            } else {
                // Requested serials that the query did not return are reported as unavailable. If
                // every serial was found but the count is not two, this list may stay empty.
                failDevices.addAll(switchSerialListParam.stream()
                        .filter(switchSerialParam -> !deviceList.stream()
                                .map(Device::getSerial)
                                .collect(Collectors.toList())
                                .contains(switchSerialParam))
                        .collect(Collectors.toList()));
                LOG.error("unavailable devices: {}", failDevices);
                returnMsg.setRespCode(ErrorCode.DEVICE_NOT_EXISTS);
            }


        } catch (NumberFormatException np) {
            LOG.error("handled NumberFormatException: ", np);
            returnMsg.setRespCode(ErrorCode.DATA_PARSE_ERROR);
        } catch (NoSuchElementException noSuchElementException) {
            LOG.error("handled NoSuchElementException: ", noSuchElementException);
            returnMsg.setRespCode(ErrorCode.DATA_PARSE_ERROR);
        } catch (SQLException se) {
            LOG.error("handled SQLException: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared, so callers can still see the
            // interrupt.
            Thread.currentThread().interrupt();
            LOG.error("InterruptedException handled", e);
            returnMsg.setRespCode(ErrorCode.IO_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general Exception: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);

        }


        // Both lists are attached on every path, including errors, so callers can always read
        // them.
        returnMsg.put("failedPorts", failedPorts);
        returnMsg.put(FAIL_DEVICES_KEY, failDevices);
        return returnMsg;
    }

    /*
     * M4350 switches do not support stacking with an AVB profile on any model,
     * nor with an SMPTE profile on the M4350-16V4C and M4350-40X models.
     */
    @Override
    public Msg ifDeviceStackEligible(Long siteId, String deviceSerial) {
        Msg returnMsg = new Msg();
        String AVB_STRING = "Audio Video AVB";
        String SMPTE_STRING = "Audio Video SMPTE";

        try {
            Site site = siteService.findSiteById(siteId);

            // A site that is missing or has no id cannot be checked.
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }

            Device device = db1.table("device")
                    .whereEq("site_id", siteId)
                    .andEq("serial", deviceSerial)
                    .selectItem("*", Device.class);

            // A device with an empty or missing serial is reported as an unreachable switch.
            if (device.getSerial() == null || device.getSerial().isEmpty()) {
                throw new FlowException(ErrorCode.CAN_NOT_ACESS_SWITCH);
            }

            if (device.getStatus() != 1) {
                throw new FlowException(ErrorCode.SWITH_OFF_LINE);
            }
            if (device.getFailedLogin() != 0) {
                throw new FlowException(ErrorCode.DEVICE_LOGIN_FAILED);
            }
            // The model prefix is matched case-insensitively here.
            if (!device.getSwitchModel().toLowerCase().startsWith("m4350")) {
                return returnMsg;
            } else {

                List<SiteProfile> siteProfiles = db1.table("siteprofile")
                        .whereEq("site_id", siteId)
                        .selectList("profile_template_id", SiteProfile.class);

                // Profile types come from the site's assigned templates plus those reported by the
                // switch itself, so either source can block stacking.
                Set<Long> dbProfileTemplateIdSet = siteProfiles.stream().map(SiteProfile::getProfileTemplateId).collect(Collectors.toSet());
                List<ProfileTemplate> profileTemplates = db1.table("profiletemplate").selectList("*", ProfileTemplate.class);

                Set<String> profileTemplateNameSet = profileTemplates.parallelStream()
                        .filter(eachProfileTemplate -> dbProfileTemplateIdSet.contains(eachProfileTemplate.getId()))
                        .map(ProfileTemplate::getProfileType)
                        .collect(Collectors.toSet());

                Msg switchProfilesMsg = switchInterface.fetchSwitchProfiles(device.getSerial());
                if (switchProfilesMsg.getResp().getRespCode() == 0) {

                    ArrayList<HashMap<String, Object>> switchProfileList =
                            ONode.deserialize(ONode.stringify(switchProfilesMsg.get("profileList")), ArrayList.class);
                    profileTemplateNameSet.addAll(switchProfileList.parallelStream()
                            .map(eachSwitchProfile -> eachSwitchProfile.get("profileType").toString())
                            .collect(Collectors.toSet()));

                } else {
                    // If the switch profile fetch fails, the check still runs on the site
                    // templates alone. A blocking profile found later replaces this code.
                    returnMsg.setRespCode(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
                }

                LOG.info("Available profile-types in device: {} are {}", device.getSerial(), ONode.stringify(profileTemplateNameSet));

                // AVB blocks stacking on every M4350 model.
                if (profileTemplateNameSet.contains(AVB_STRING)) {
                    LOG.error("AVB -> stacking not supported in device: {}, model: {}", device.getSerial(), device.getSwitchModel());
                    throw new FlowException(ErrorCode.FAILED_STACKING_IN_M4350_FOR_AVB);
                }

                // SMPTE blocks only M4350-16V4C, matched exactly ignoring case, and models
                // starting with "M4350-40X", matched case-sensitively.
                if (profileTemplateNameSet.contains(SMPTE_STRING)
                        && (device.getSwitchModel().equalsIgnoreCase("M4350-16V4C") || device.getSwitchModel().startsWith("M4350-40X"))) {
                    LOG.error("SMPTE -> stacking not supported in device: {}, model: {}", device.getSerial(), device.getSwitchModel());
                    throw new FlowException(ErrorCode.FAILED_STACKING_IN_M4350_FOR_SMPTE);
                }


            }

        } catch (FlowException fe) {
            LOG.error("handled flow Exception: ", fe);
            // Every rejection above is a FlowException, and its response is copied into the
            // returned Msg.
            returnMsg.setResp(fe.getMsg().getResp());
        } catch (SQLException se) {
            LOG.error("handled SQLException: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general Exception: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);

        }
        return returnMsg;
    }

    @Override
    public Msg getStackEligiblePortList(List<Device> stackdevices) {
        LOG.debug("DeviceServiceImpl getStackEligiblePortList {}", stackdevices);
        Msg msg = new Msg();
        try {

            MultiThreadImpl multiThread = new MultiThreadImpl();
            ArrayList<Callable<Msg>> callableStackingArrayList = new ArrayList<>();
            for (Device d : stackdevices) {
                Callable<Msg> callable = new Callable<Msg>() {
                    public Msg call() throws Exception {
                        // Each response is tagged with the serial and model so results can be
                        // matched to their device after the parallel run.
                        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
                        proxyRequest.setPath("/api/v1/swcfg_port?portid=all");
                        Msg call = switchInterface.call(proxyRequest);
                        call.put("device", d.getSerial());
                        call.put("switch", d.getSwitchModel());
                        return call;
                    }
                };
                callableStackingArrayList.add(callable);
            }

            Msg callMultiThread = multiThread.createFutureTask(callableStackingArrayList);
            // createFutureTask returns a message whose "result" map holds "successMsg" and
            // "failMsg" lists. Other methods here also read "success" and "fail" from it.
            ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) callMultiThread.get("result")).get("failMsg");

            failMsgArrayList.forEach(failMsg -> {
                LOG.info("getStackEligiblePortList: MultiThreadImpl failMsg {}", failMsg);
            });

            ArrayList<Msg> successMsgs = (ArrayList<Msg>) ((HashMap<String, Object>) callMultiThread.get("result")).get("successMsg");
            ArrayList<HashMap<String, Object>> Stackabledevices = new ArrayList<>();
            LOG.info("Sucess message data {}", ONode.stringify(successMsgs));

            ArrayList<Callable<Msg>> callableFiberArrayList = new ArrayList<>();
            for (Device d : stackdevices) {
                Callable<Msg> callable = new Callable<Msg>() {
                    public Msg call() throws Exception {
                        ProxyRequest proxyRequest = new ProxyRequest("GET", d.getSerial());
                        proxyRequest.setPath("/api/v1/fiber_optics");
                        Msg call = switchInterface.call(proxyRequest);
                        call.put("serial", d.getSerial());
                        call.put("switch", d.getSwitchModel());
                        return call;
                    }
                };
                callableFiberArrayList.add(callable);
            }

            Msg callMultiThreadFiber = multiThread.createFutureTask(callableFiberArrayList);
            ArrayList<Msg> successFiberMsgList = (ArrayList<Msg>) ((HashMap<String, Object>) callMultiThreadFiber.get("result")).get("successMsg");

            // Only devices whose port request succeeded are examined; the rest are already in
            // failMsgArrayList.
            for (Msg s : successMsgs) {
                String serial = s.get("device").toString();
                String smodel = s.get("switch").toString();
                SwcfgFanout swcfgFanout = ONode.deserialize(ONode.stringify(s.get("switchPortConfig")), SwcfgFanout.class);
                ArrayList<HashMap<String, Object>> portsStackable = new ArrayList<>();
                LOG.debug("switchPortConfig data per device {}", ONode.stringify(swcfgFanout));

                // forEach cannot break, so this flag makes the remaining ports of this device
                // return early once a port fails validation. Ports already collected before the
                // failing port are still reported for the device at the end.
                AtomicReference<Boolean> breakLoop = new AtomicReference<>(false);

                // Root port numbers of fanned-out member ports. A master port (rootPortNum -1)
                // whose number appears here is marked not stack capable. This must run before the
                // loop below, which reads stackCapable.
                Set<Integer> fannedOutMasterInterfaceSet = swcfgFanout.getOnlyFannedOutMembers().stream().map(SwcfgFanout.Fanout::getRootPortNum).collect(Collectors.toSet());

                swcfgFanout.getAllPorts().stream().filter(eachPort -> fannedOutMasterInterfaceSet.contains(eachPort.getPortNum())).filter(eachPort -> eachPort.getRootPortNum() == -1).forEach(eachPort -> eachPort.setStackCapable("no"));

                swcfgFanout.getAllPorts().forEach((port) -> {
                    if (breakLoop.get()) {
                        return;
                    }
                    HashMap<String, Object> m = new HashMap<>();

                    if (port.getPortName() != null) {
                        // Ports reporting link speed "1000 Full" are left out entirely and are not
                        // counted as failures. A null link speed throws here, and the whole call
                        // ends in the outer catch with UNKONOW_ERROR.
                        if (!port.getLinkSpeed().equals("1000 Full")) {

                            m.put("portName", port.getPortName());
                            m.put("portNum", port.getPortNum());
                            m.put("rootPortNum", port.getRootPortNum());
                            m.put("pid", String.valueOf(port.getId()));
                            m.put("portType", port.getPortType());


                            // Fiber results are keyed by "serial", while port results are keyed by
                            // "device". If there is no match or the fiber call failed, portType
                            // keeps the value reported by swcfg_port.
                            Optional<Msg> fiberMsg = successFiberMsgList.stream().filter((eachMsg) -> eachMsg.get("serial").toString().equals(serial)).findFirst();

                            if (fiberMsg.isPresent()) {
                                if (fiberMsg.get().getResp().getRespCode() == 0) {

                                    ArrayList<HashMap<String, String>> fiberOpticsList = new ArrayList<>();
                                    fiberOpticsList = fiberMsg.get().get("fiberOptics");

                                    fiberOpticsList.forEach((fiberOptics) -> {
                                        String portName = fiberOptics.get("portName");
                                        if (port.getPortName().equals(portName)) {
                                            // A compliance string containing "-T" in any case is
                                            // treated as copper. Any other matched entry is fiber,
                                            // and it overrides the portType set above.
                                            if (fiberOptics.get("compliance").toUpperCase().contains("-T")) {
                                                // copper
                                                m.put("portType", "Copper");

                                            } else {
                                                // fiber
                                                m.put("portType", "Fiber");
                                            }
                                        }
                                    });
                                } else {
                                    LOG.error("fiberMsg failed : {}", fiberMsg.get().getResp());
                                }
                            } else {
                                LOG.error("serial not present in list of fiberMsg : {}", serial);
                            }

                            if (port.getStackCapable() != null) {
                                m.put("stackCapable", port.getStackCapable());
                                portsStackable.add(m);

                            } else {
                                Msg ms = new Msg();
                                ms.put("device", serial);
                                ms.put("switch", smodel);
                                ms.setRespCode(ErrorCode.SWCFG_PORT_CAPABLE_MISSING);
                                // This is the same list returned by the first batch of switch
                                // calls, so per-port validation failures end up in "faileddevices"
                                // next to request failures.
                                failMsgArrayList.add(ms);
                                breakLoop.set(true);

                            }

                        }
                    } else {
                        Msg ms = new Msg();
                        ms.put("device", serial);
                        ms.put("switch", smodel);
                        ms.setRespCode(ErrorCode.SWCFG_PORT_NAME_MISSING);
                        failMsgArrayList.add(ms);
                        breakLoop.set(true);

                    }
                });
                // A device with no reportable ports is omitted from portsStackable rather than
                // listed empty.
                if (!portsStackable.isEmpty()) {
                    HashMap<String, Object> deviceadd = new HashMap<>();
                    deviceadd.put(serial, portsStackable);

                    Stackabledevices.add(deviceadd);
                }

            }
            msg.put("portsStackable", Stackabledevices);
            msg.put("faileddevices", failMsgArrayList);


        } catch (Exception e) {

            // Any other error discards partial results; the message carries only the error code.
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("DeviceServiceImpl getStackEligiblePortList Error", e);
        }
        return msg;

    }

    @Override
    public Msg stackDevices(StackSwitches stacking) throws ParamException {
        Msg msg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> deviceStackingData = new ArrayList<>();
        ArrayList<Msg> finalStacking = new ArrayList<>();
        ArrayList<Msg> failmsg = new ArrayList<>();
        List<String> tempSerial = new ArrayList<>();

        try {
            // Stacking accepts exactly two switches; any other count returns
            // TWO_DEVICES_REQUIRED_FOR_STACKING without contacting a device.
            if (stacking.getSwitches().size() == 2) {
                for (StackSwitches.Switch d : stacking.getSwitches()) {
                    Callable<Msg> callable = new Callable<Msg>() {

                        @Override
                        public Msg call() throws Exception {
                            ProxyRequest request = new ProxyRequest("POST", d.getSerial());
                            LOG.info("device serial {}", d.getSerial());
                            // The r_timeout header is set on this request only.
                            request.getHeaders().put("r_timeout", "120000");
                            request.setPath("/api/v1/auto_stacking");

                            HashMap<String, Object> autoStakingMap = new HashMap<>();
                            HashMap<String, Object> switchStacking = new HashMap<>();
                            switchStacking.put("serial", d.getSerial());
                            switchStacking.put("model", d.getModel());
                            switchStacking.put("stackPortList", d.getStackPortList());
                            switchStacking.put("management", d.isManagement());
                            List<String> a = d.getStackPortList();
                            // The first stack port must be in unit/slot/port form, for example
                            // "1/0/49", which gives unit 1. Any other shape returns
                            // PORT_FORMAT_ERROR without calling the switch.
                            String[] splitPorts = a.get(0).split("/");

                            if (splitPorts.length == 3) {

                                switchStacking.put("unit", Integer.parseInt(splitPorts[0]));
                                autoStakingMap.put("stacking", switchStacking);

                                String body = ONode.stringify(autoStakingMap);
                                LOG.info("body of the autoStakingMap {}", body);
                                request.setBody(body);

                                Msg msg1 = switchInterface.call(request);
                                LOG.info("msg1 contains resp {}", msg1);
                                msg1.put("serial", d.getSerial());
                                // This records serials that were actually sent the stacking
                                // request. It is joined into stack_progress_devices later.
                                tempSerial.add(d.getSerial());

                                return msg1;
                            } else {
                                Msg m = new Msg();
                                m.put("serial", d.getSerial());
                                m.getResp().setRespCode(ErrorCode.PORT_FORMAT_ERROR);

                                return m;
                            }

                        }

                    };

                    deviceStackingData.add(callable);
                }

                Msg msgMultiThread = multiThread.createFutureTask(deviceStackingData);
                ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) msgMultiThread.get("result")).get("failMsg");

                failMsgArrayList.forEach((failMsg) -> {

                    failmsg.add(failMsg);
                    LOG.info("failmsg contains resp {}", failmsg);

                });

                // update system name for all the devices
                if (failmsg.isEmpty()) {
                    ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) msgMultiThread.get("result")).get("successMsg");
                    successMsgArrayList.forEach((successMsg) -> {
                        finalStacking.add(successMsg);

                        try {
                            if (successMsgArrayList.size() == stacking.getSwitches().size()) {

                                Msg updateSysName = updateSystemNameForStackDevices(stacking);
                                ArrayList<Msg> sysUpdatefailMsgList = (ArrayList<Msg>) ((HashMap<String, Object>) updateSysName.get("result")).get("failMsg");
                                if (!sysUpdatefailMsgList.isEmpty()) {
                                    // This is caught by the generic catch inside this lambda. It
                                    // only logs and skips the database flags for this device; the
                                    // response code stays unchanged.
                                    throw new FlowException(ErrorCode.FAILED_TO_UPDATE_SYSTEM_NAME);
                                }

                                String serialNum = successMsg.get("serial").toString();
                                String tempSerialString = String.join(",", tempSerial);

                                // These three flags record a stack in progress: the comma-joined
                                // serials that were sent the request and the switch list as JSON.
                                // deleteStackConfig resets them to 0 and empty strings.
                                db1.table("device").whereEq("serial", serialNum).set("stack_inprogress", 1).update();
                                db1.table("device").whereEq("serial", serialNum).set("stack_progress_devices", tempSerialString).update();
                                db1.table("device").whereEq("serial", serialNum).set("stack_progress_ports", ONode.stringify(stacking.getSwitches())).update();
                            }
                        } catch (SQLException e) {
                            LOG.error("SQLException", e);
                        } catch (Exception e) {
                            LOG.error("Exception", e);
                        }

                        LOG.info("finalStacking contains resp {}", finalStacking);


                    });


                } else {
                    msg.getResp().setRespCode(ErrorCode.STACKING_CONFIG_FAILED);
                }
            } else {
                msg.setRespCode(ErrorCode.TWO_DEVICES_REQUIRED_FOR_STACKING);
            }

        } catch (Exception e) {
            // An unexpected error leaves the response code unchanged and returns whatever lists
            // were collected so far.
            LOG.error("Exception Error for the autoStacking", e);

        }

        msg.put("stacking", finalStacking);
        msg.put("failedMsg", failmsg);
        LOG.info(" last return msg contains resp {}", msg);

        return msg;
    }

    /**
     * Sends the same system name from the stacking request to every switch in parallel. The caller
     * reads "result.failMsg" of the returned message.
     */
    private Msg updateSystemNameForStackDevices(StackSwitches stacking) {
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> deviceSysNameUpdate = new ArrayList<>();

        for (StackSwitches.Switch d : stacking.getSwitches()) {
            Callable<Msg> callable = new Callable<Msg>() {

                @Override
                public Msg call() throws Exception {
                    return modifySystemName(d.getSerial(), stacking.getSystemName(), "");

                }

            };

            deviceSysNameUpdate.add(callable);
        }

        Msg msgMultiThread = multiThread.createFutureTask(deviceSysNameUpdate);
        return msgMultiThread;
    }

    @Override
    public Msg deviceReboot(List<String> serial) {
        Msg m = new Msg();
        ArrayList<Callable<Msg>> reboot = new ArrayList<>();
        MultiThreadImpl multiThread = new MultiThreadImpl();

        try {
            List<Device> d = db1.table("device").whereIn("serial", serial).andEq("device_type", "Switch").selectList("*", Device.class);
            for (Device device : d) {
                Callable<Msg> callable = new Callable<Msg>() {
                    int delay = 1;

                    @Override
                    public Msg call() throws Exception {
                        // The reboot runs on its own thread, so the callable returns at once.
                        // createFutureTask therefore does not wait for any reboot, and the shared
                        // response object is returned for every device.
                        new Thread(() -> {
                            String token = "";

                            token = device.getToken();
                            switchInterface.delayreboot(device.getIpAddress(), token, delay);
                        }).start();
                        return m;
                    }
                };
                reboot.add(callable);
            }

            multiThread.createFutureTask(reboot);


            // This runs in the background for every requested serial, including those filtered out
            // as non-switches. The caller gets the response before it finishes.
            CompletableFuture.runAsync(() -> updateDeviceStatus(serial, 2L, 15L));
        } catch (Exception e) {
            LOG.error("deviceReboot for stacking Exception Error", e);
        }
        return m;
    }

    @Override
    public Msg deleteStackConfig(HashMap<String, String> delete) {
        Msg m = new Msg();
        ArrayList<Callable<Msg>> deleteConfig = new ArrayList<>();
        ArrayList<String> revertStacking = new ArrayList<>();

        MultiThreadImpl multiThread = new MultiThreadImpl();
        try {
            for (String deviceSerial : delete.keySet()) {
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {
                        Msg deleteCall = switchInterface.deleteStacking(deviceSerial);
                        deleteCall.put("serial", deviceSerial);
                        return deleteCall;
                    }

                };

                deleteConfig.add(callable);
            }

            Msg msgMultiThread = multiThread.createFutureTask(deleteConfig);
            ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) msgMultiThread.get("result")).get("failMsg");
            ArrayList<String> fail = (ArrayList<String>) ((HashMap<String, Object>) msgMultiThread.get("result")).get("fail");

            if (!failMsgArrayList.isEmpty()) {
                // A partial failure only sets the code. Devices whose delete succeeded are still
                // renamed and have their stacking flags reset below.
                m.getResp().setRespCode(ErrorCode.REMOVING_STACK_CONFIGURATION_FAILED);
            }

            ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) msgMultiThread.get("result")).get("successMsg");
            ArrayList<String> success = (ArrayList<String>) ((HashMap<String, Object>) msgMultiThread.get("result")).get("success");

            successMsgArrayList.forEach((successMsg -> {
                // The per-device resp is dropped before the message is used.
                successMsg.remove("resp");
                revertStacking.add(String.valueOf(success));

                try {

                    String serialNum = successMsg.get("serial").toString();
                    // The value in the map is the system name to restore for that serial.
                    modifySystemName(serialNum, delete.get(serialNum), "");
                    db1.table("device").whereEq("serial", serialNum).set("stack_inprogress", 0).update();
                    db1.table("device").whereEq("serial", serialNum).set("stack_progress_devices", "").update();
                    db1.table("device").whereEq("serial", serialNum).set("stack_progress_ports", "").update();
                } catch (SQLException se) {
                    LOG.error("SQLException delete auto_stacking", se);
                }

            }));

            m.put("failedDevices", fail);
            m.put("revertStacking", success);

        } catch (Exception e) {
            LOG.error("Exception Error for the deleteStackConfig", e);
        }
        return m;

    }

    @Override
    public Msg getPtpStatus(Long siteId, List<String> devices) {
        Msg returnMsg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        List<String> errorDevices = new ArrayList<>();
        Map msgMap = new HashMap<>();
        List<HashMap<String, String>> switchMap = new ArrayList<>();
        try {
            //check SiteId is exists
            Site site = siteService.findSiteById(siteId);
            if(site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }

            // Only switches with status 1 and failed_login 0 on this site qualify.
            List<Device> deviceList = db1.table("device")
                    .whereEq("site_id", siteId)
                    .andEq("status", 1)
                    .andEq("failed_login",0)
                    .andIn("serial", devices)
                    .andEq("device_type", "Switch")
                    .selectList("*", Device.class);


            // This is all or nothing: every requested serial must match an active, logged-in
            // switch on the site. A duplicate serial in the request also makes the sizes differ,
            // which gives DEVICE_NOT_EXISTS with an empty errorDevices list.
            if (deviceList.size() == devices.size()) {
                for (Device device : deviceList) {
                    Callable<Msg> callable = new Callable<Msg>() {
                        @Override
                        public Msg call() throws Exception {
                            LOG.info("DeviceServiceImpl: MultiThreadImpl getPtpStatus {}", device.getSerial());
                            Msg swResponse = switchInterface.fetchPtpCfg(device.getSerial());
                            swResponse.put("serial", device.getSerial());
                            return swResponse;
                        }
                    };
                    callableArrayList.add(callable);
                }
                Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
                ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) msgMultiThread.get("result")).get("failMsg");

                failMsgArrayList.forEach((failMsg) -> {
                    LOG.error("DeviceServiceImpl: MultiThreadImpl getPtpStatus failMsg {}", failMsg);
                    errorDevices.add(failMsg.get("serial"));
                });

                // A single failed device suppresses the PTP results of all the others.
                if (errorDevices.isEmpty()) {
                    ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap<String, Object>) msgMultiThread.get("result")).get("successMsg");
                    for (Msg successMsg : successMsgArrayList) {
                        LOG.debug("DeviceServiceImpl: MultiThreadImpl getPtpStatus successMsg {}", successMsg);
                        // Only ptpMode 1 is reported as enabled; any other value is reported as
                        // disabled.
                        int ptp = ONode.load(successMsg).select("$.switchPtpCfg.ptpMode").getInt();
                        String deviceSerial = (String) successMsg.get("serial");
                        HashMap<String, String> devicePTP = new HashMap<>();
                        devicePTP.put("serial", deviceSerial);
                        devicePTP.put("ptpStatus", ptp == 1 ? "enabled" : "disabled");
                        switchMap.add(devicePTP);
                    }
                } else {

                    LOG.error("getPtpStatus failed for the device/devices");
                    returnMsg.getResp().setRespCode(ErrorCode.GET_PTP_STATUS_FAILED);
                }
            } else {
                List<String> deviceSerials = deviceList.stream().map(Device::getSerial).collect(Collectors.toList());
                errorDevices.addAll(devices.stream()
                        .filter(device -> !deviceSerials.contains(device))
                        .collect(Collectors.toList()));
                LOG.error("Not all devices available with the given site {}: Devices not available : {}", siteId, errorDevices);
                returnMsg.setRespCode(ErrorCode.DEVICE_NOT_EXISTS);
            }

            msgMap.put("devices", switchMap);
            msgMap.put("errorDevices", errorDevices);
            returnMsg.put("data", msgMap);
        } catch (FlowException fe) {
            LOG.error("Exception occurred: {}", fe.getMsg().getResp().getRespMsg());
            // The FlowException message replaces the whole response, so no "data" entry is
            // returned in that case.
            returnMsg = fe.getMsg();

        } catch (SQLException se) {
            LOG.error("SQLException occurred: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        }
        return returnMsg;
    }

    @Override
    public Msg setPtpStatus(Long siteId, List<String> devices, int ptpStatus) {

        Msg returnMsg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        List<String> errorDevices = new ArrayList<>();
        Map msgMap = new HashMap<>();

        try {

            Site site = siteService.findSiteById(siteId);

            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }

            List<Device> deviceList = db1.table("device").whereEq("site_id", siteId)
                    .andEq("status", 1).andEq("failed_login", 0).andIn("serial", devices)
                    .andEq("device_type", "Switch").selectList("*", Device.class);

            // The request only goes ahead when every serial matches an active (status 1),
            // logged-in switch at the site. A serial listed twice makes the sizes differ, so the
            // request is reported as DEVICE_NOT_EXISTS with an empty errorDevices list.
            if (deviceList.size() == devices.size()) {

                // Create a list of callable tasks
                for (Device device : deviceList) {
                    Callable<Msg> callable = new Callable<Msg>() {
                        @Override
                        public Msg call() throws Exception {
                            LOG.info("DeviceServiceImpl: MultiThreadImpl setPtpStatus {}", device.getSerial());
                            Msg swResponse = switchInterface.setPtpCfg(device.getSerial(), ptpStatus);
                            // Tag the reply with its serial so a failed entry can be traced back
                            // to its switch below.
                            swResponse.put("serial",device.getSerial());
                            return swResponse;
                        }
                    };

                    callableArrayList.add(callable);
                }

                Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);

                // Only failures matter here. Any entry in failMsg turns the whole call into
                // SET_PTP_STATUS_FAILED.
                ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) (msgMultiThread.get("result")))
                        .get("failMsg");

                failMsgArrayList.forEach(failMsg -> {
                    LOG.error("DeviceServiceImpl: MultiThreadImpl setPtpStatus failMsg {}", failMsg);
                    errorDevices.add(failMsg.get("serial"));
                });

                if (!errorDevices.isEmpty()) {
                    LOG.error("setPtpStatus failed for the device/devices: {}", errorDevices);
                    returnMsg.getResp().setRespCode(ErrorCode.SET_PTP_STATUS_FAILED);
                }
            } else {
                List<String> deviceSerials = deviceList.stream().map(Device::getSerial).collect(Collectors.toList());
                // Report the requested serials the query did not return: unknown, inactive,
                // login-failed or not a switch.
                errorDevices.addAll(devices.stream().filter(device -> !deviceSerials.contains(device)).collect(Collectors.toList()));
                LOG.error("Not all devices available with the given site {}: Devices not available : {}", siteId, errorDevices);
                returnMsg.setRespCode(ErrorCode.DEVICE_NOT_EXISTS);

            }

            // errorDevices goes into data on both the success path and the mismatch path.
            msgMap.put("errorDevices",errorDevices);
            returnMsg.put("data",msgMap);

        } catch (FlowException fe) {
            LOG.error("Exception occurred: {}", fe.getMsg().getResp().getRespMsg());
            // A FlowException replaces the whole reply, so no data field is sent.
            returnMsg = fe.getMsg();

        } catch (SQLException se) {
            LOG.error("SQLException occurred: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        }

        return returnMsg;
    }

    @Override
    public HashMap<String, List<Device>> checkUpgradeInProgress(List<Device> deviceList) {

        HashMap<String, List<Device>> devicesMap = new HashMap<String, List<Device>>();
        List<Device> onlineDevices = new ArrayList<Device>();
        List<Device> upgradeInProgressDevices = new ArrayList<Device>();
        
        // Checks one device at a time. Every device ends up in exactly one of the two lists.
        for (Device device : deviceList) {
            if (switchUpgradeService.checkRunningTask(Arrays.asList(device.getSerial()))) {
                upgradeInProgressDevices.add(device);
            } else {
                onlineDevices.add(device);
            }
        }

        devicesMap.put("onlineDevices", onlineDevices);
        devicesMap.put("upgradeInProgressDevices", upgradeInProgressDevices);
        
        return devicesMap;
    }
    
    @Override 
    public void updateDeviceStatus(final List<String> deviceSerialList, final long syncRateInSec, final long timeout) {
        try {
            final long startTimer = System.currentTimeMillis();

            // timeout is in seconds and is only checked at the top of each round. A round plus its
            // sleep can therefore run past it. For example, timeout 60 and syncRateInSec 5 give
            // about twelve rounds.
            while ((System.currentTimeMillis() - startTimer) < (timeout * 1000)) {
                // Only switches whose status is not yet 2 are polled again. The loop ends early
                // once none remain.
                final List<Device> deviceList = db1.table("device").whereIn("serial", deviceSerialList).andEq("device_type", "Switch").andNeq("status", 2)
                        .selectList("*", Device.class);
                
                if (deviceList.isEmpty()) {
                    LOG.info("all devices status updated breaking loop");
                    break;
                } else {
                    deviceList.parallelStream().forEach(eachDevice -> {
                        try {
                            // Each switch gets 2 seconds. When the time runs out, get() throws an
                            // ExecutionException that wraps the TimeoutException.
                            final CompletableFuture<Integer> futureSwitchStatus = CompletableFuture.supplyAsync(() -> switchInterface.getDeviceStatus(eachDevice)).orTimeout(2, TimeUnit.SECONDS);

                            // Starts at 2 and stays 2 on timeout or failure. A switch that does
                            // not answer is stored as 2 and drops out of later rounds.
                            int switchStatus = 2;
                            try {
                                switchStatus = futureSwitchStatus.get();
                            } catch (ExecutionException | CancellationException futureException) {
                                LOG.error("switchInterface.getDeviceStatus() threw ", futureException);
                            } catch (InterruptedException futureException) {
                                Thread.currentThread().interrupt();
                                LOG.error("switchInterface.getDeviceStatus() threw ", futureException);
                            }
                            LOG.info("updating status for {} --> status: {}", eachDevice.getSerial(), switchStatus);
                            db1.table("device").whereEq("serial", eachDevice.getSerial()).set("status", switchStatus).update();
                        } catch (SQLException se1) {
                            LOG.error("handled sql exception ", se1);
                        } catch (Exception e) {
                            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                            LOG.error("handled general exception ", e);
                        }
                    });
                    // Sleeps only after every device in this round has been handled.
                    Thread.sleep(syncRateInSec * 1000);
                }
            }
        } catch (InterruptedException ie) {
            LOG.error("handled thread interruption ", ie);
            // Restore the interrupt flag, since the loop ends here and leaves the flag to the
            // caller.
            Thread.currentThread().interrupt();
        } catch (SQLException se) {
            LOG.error("handled sql interruption ", se);
        } catch (Exception se) {
            LOG.error("handled general interruption ", se);
        }
    }
	
	@Override
    public Msg getMlagEligiblePortList(Long siteId, List<String> switches) {

        Msg returnMsg = new Msg();
        ArrayList<Msg> failMsg = new ArrayList<>();
        HashMap<String, Object> validPortDetails = new HashMap<>();
        new HashSet<>();

        try {

            // Requested switches that are inactive, login-failed or not at the site are left out
            // without an error entry.
            final List<Device> deviceList = db1.table("device").whereEq("site_id", siteId)
                    .andEq("status", 1).andEq("failed_login", 0).andIn("serial", switches)
                    .andEq("device_type", "Switch").selectList("*", Device.class);

            MultiThreadImpl multiThread = new MultiThreadImpl();
            ArrayList<Callable<Msg>> swcfgAllPorts = new ArrayList<>();

            for (final Device device : deviceList) {
                Callable<Msg> callable = new Callable<Msg>() {

                    @Override
                    public Msg call() throws Exception {
                        Msg call = new Msg();
                        ProxyRequest proxyRequest = new ProxyRequest("GET", device.getSerial());
                        // Fetch the config of every port in one request.
                        proxyRequest.setPath("/api/v1/swcfg_port?portid=all");
                        call = switchInterface.call(proxyRequest);
                        call.put("serial", device.getSerial());
                        // Name and model ride along in the reply. The model drives the port-type
                        // lookup below.
                        call.put("switchName",device.getSystemName());
                        call.put("switchModel",device.getSwitchModel());

                        return call;
                    }
                };
                swcfgAllPorts.add(callable);
            }

            Msg msgMultiThread = multiThread.createFutureTask(swcfgAllPorts);
            ArrayList<Msg> successMsg = (ArrayList<Msg>) ((HashMap<?, ?>) (msgMultiThread.get("result")))
                    .get("successMsg");
            failMsg.addAll((ArrayList<Msg>) ((HashMap<?, ?>) (msgMultiThread.get("result"))).get("failMsg"));

            if (successMsg.isEmpty()) {
                if (!failMsg.isEmpty()) {
                    // When every switch failed, the reply takes the response code of the first
                    // failure.
                    returnMsg.setResp(failMsg.get(0).getResp());
                }
            } else {
                successMsg.forEach(eachSuccMsg -> {
                    String deviceSerial = eachSuccMsg.get("serial").toString();
                    String switchmodel = eachSuccMsg.get("switchModel").toString();
                    // Fallback port types for ports whose config does not give one. The map is
                    // keyed by type, and each value lists port names.
                    HashMap<String,ArrayList<String>> prtypeslist = networkMonitoringService.getPortType(switchmodel,"1",deviceSerial);
                    ArrayList<HashMap<String, Object>> deviceEligiblePorts = new ArrayList<>();

                    ((ArrayList) ((HashMap) ((HashMap<String, List<HashMap>>) eachSuccMsg.get("switchPortConfig")).get("unit").stream()
                            .filter(unitData -> unitData.get("id").toString().equals("1"))
                            .findFirst()
                            .orElseThrow())
                            .get("slot"))
                            .forEach((Consumer<HashMap>)slotData -> {
                                // Stringify and deserialize to turn the port data into a plain
                                // list of HashMaps.
                                ArrayList<HashMap> portData = ONode.deserialize(ONode.stringify(slotData.get("port")), ArrayList.class);
                                if(slotData.containsKey("fanout")) {
                                    ArrayList<HashMap> fanoutData = ONode.deserialize(ONode.stringify(slotData.get("fanout")), ArrayList.class);
                                    // Fanout ports are added after the slot's regular ports.
                                    portData.addAll(fanoutData);
                                }else{
                                    LOG.info("Device doesn't support fanout-feature {}",deviceSerial);
                                }

                                portData.forEach(eachSlotEachPort -> {
                                        HashMap<String, Object> eachReturnPortData = new HashMap<>();

                                        eachReturnPortData.put("portId", eachSlotEachPort.get("id"));
                                        eachReturnPortData.put("portName", eachSlotEachPort.get("portName"));
                                        eachReturnPortData.put("portNum", eachSlotEachPort.get("portNum"));
                                        eachReturnPortData.put("stpMode", eachSlotEachPort.get("stpMode"));
                                        // -1 means the port reports no root port number.
                                        eachReturnPortData.put("rootPortNum", Objects.requireNonNullElse(eachSlotEachPort.get("rootPortNum"), -1));

                                        // A type reported by the switch wins. The lookup table is
                                        // used only when the type is missing or empty.
                                        if(eachSlotEachPort.get("portType") != null && !eachSlotEachPort.get("portType").toString().isEmpty()){
                                            eachReturnPortData.put("portType", eachSlotEachPort.get("portType"));
                                        } else {
                                            // Takes the first type whose list holds this port
                                            // name. HashMap order decides which one wins when a
                                            // name appears under more than one type. No match
                                            // becomes "".
                                            String portType = prtypeslist.entrySet().stream()
                                                    .filter(entry -> entry.getValue().contains(eachSlotEachPort.get("portName").toString()))
                                                    .map(Map.Entry::getKey)
                                                    .findFirst()
                                                    .orElse(null);

                                            portType = (portType != null) ? portType : "";

                                            eachReturnPortData.put("portType", portType);
                                        }

                                        deviceEligiblePorts.add(eachReturnPortData);
                                });

                            });


                    validPortDetails.put(deviceSerial,deviceEligiblePorts);
                });
            }

        } catch (NoSuchElementException noSuchElementException) {
            LOG.error("handled NoSuchElementException: ", noSuchElementException);
            returnMsg.setRespCode(ErrorCode.DATA_PARSE_ERROR);
        } catch (SQLException se) {
            LOG.error("handled SQLException: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general Exception: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }

        // Both keys are sent even after an error, possibly with partial or empty content.
        returnMsg.put("validPortDetails", validPortDetails);
        returnMsg.put(FAIL_DEVICES_KEY,failMsg);

        return returnMsg;
    }

    @Override
    public Msg isMlagConfig(List<String> deviceSerials) {
        Msg m = new Msg();
        Map<String, Boolean> finalData = null;

        try {
            finalData = getMlagConfigList(deviceSerials);
            // An empty serial list yields an empty map, so it is reported as
            // FAILED_TO_GET_DATA_FROM_DEVICE.
            if(finalData == null || finalData.isEmpty()){
                throw new FlowException(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
            }

            m.put("data", finalData);
        } catch (FlowException fe) {
            LOG.error("isMlagConfig FlowException occurred: {}", fe.getMsg().getResp().getRespMsg());
            m = fe.getMsg();
        } catch (Exception e) {
            // Other errors are only logged. The reply keeps its default response and has no data.
            LOG.error("isMlagConfig Exception Error", e);
        }

        return m;
    }

    @Override
    public Map<String, Boolean> getMlagConfigList(List<String> deviceSerials) throws FlowException {
        ArrayList<Callable<Msg>> callableList = new ArrayList<>();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        Map<String, Boolean> finalData = new HashMap<>();

        for (final String device : deviceSerials) {
            Callable<Msg> callable = new Callable<Msg>() {

                @Override
                public Msg call() throws Exception {
                    Msg apiReponse = switchInterface.mlagShow(device);
                    // The serial is added after the call, so each reply can be keyed by its
                    // switch.
                    apiReponse.put("serial", device);
                    return apiReponse;
                }
            };
            callableList.add(callable);
        }

        Msg msgMultiThread = multiThread.createFutureTask(callableList);

        ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) (msgMultiThread.get("result")))
                .get("failMsg");

        // All or nothing. One failed switch throws, and no partial map is returned.
        if(failMsgArrayList.isEmpty()){
           ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) (msgMultiThread.get("result")))
                   .get("successMsg");
           successMsgArrayList.forEach(msg -> {
               boolean mlagStatus = false;
               String data = ONode.stringify(msg);
               // Round trip through ONode so the reply can be read as a plain Map.
               Map responseDataMap = ONode.deserialize(data, Map.class);
               mlagStatus = isMlagConfigPresent(responseDataMap);
               String serial = (String) msg.get("serial");
               finalData.put(serial, mlagStatus);
           });
           LOG.info("isMlagConfig: finalData: {}", finalData);
           return finalData;
        } else {
            throw new FlowException(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
        }
    }

    /**
     * MLAG counts as configured if any one sign is present. Examples: domainId 5 alone gives true;
     * domainId 0 with every status "Disabled" and role and port channel "none" gives false. String
     * matches are case-sensitive.
     */
    private boolean isMlagConfigPresent(Map responseData){

            ONode oNode = ONode.load(responseData).get("mlag");
            int domainId = oNode.get("domainId").getInt();
            String adminStatus = oNode.get("adminStatus").getString();
            String operStatus = oNode.get("operStatus").getString();
            String selfRole = oNode.get("selfRole").getString();
            String portChannelId = oNode.get("peerLinkInfo").get("portChannelId").getString();
            return (  (   (domainId >=1 && domainId <=255)
                || (!(adminStatus.equals("Disabled")))
                || (!(operStatus.equals("Disabled")))
                || (!(selfRole.equals("none")))
                || (!(portChannelId.equals("none")))));
    }

    @Override
    public Msg validateStpPorts(List<SwitchPortConfig> stpPorts) {

        Msg m = new Msg();
        ArrayList<Callable<Msg>> callableStpArrayList = new ArrayList<>();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        new ArrayList<>();
        ArrayList<Msg> failMsgArrayList = new ArrayList<>();
        HashMap<String,Object> stpPortsStatus = new HashMap<>();
 
        try {
           
            for (final SwitchPortConfig d : stpPorts) {
                Callable<Msg> callable = new Callable<Msg>() {

                    @Override
                    public Msg call() throws Exception {

                        // The reply is tagged with the serial and the ports picked for it, so each
                        // success can be matched to its selection.
                        Msg call =switchInterface.stpPort(d.getSerail());
                        call.put("device",d.getSerail());
                        call.put("selected",d.getSelectedports());
                        return call;
                    }

                };
                callableStpArrayList.add(callable);
            }

        Msg msgMultiThread = multiThread.createFutureTask(callableStpArrayList);
        
        failMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) (msgMultiThread.get("result")))
                .get("failMsg");
        failMsgArrayList.forEach(failMsg ->LOG.info("validateStpPorts: MultiThreadImpl failMsg {}",failMsg));

        ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) (msgMultiThread.get("result")))
                          .get("successMsg");

                for(final Msg s : successMsgArrayList){

                    StpPortStatus Pts =  ONode.deserialize(ONode.stringify(s.get("stpPortStatus")), StpPortStatus.class);
                    List<String> enabled = new ArrayList<>();
                    List<String> disabled = new ArrayList<>();
                    HashMap<String,Object> ports = new HashMap<>();
                    HashMap<String,Object> portsadd = new HashMap<>();
                    String serial = s.get("device").toString();
                    List<String> selected = (List<String>) s.get("selected");
                    Pts.getInstance().forEach(eachPort ->
                        eachPort.getPortList().forEach(portStatus -> {
                        // Only selected ports are classified. Selected ports the switch does not
                        // report end up in neither list, and a null selection gives two empty
                        // lists.
                        if (selected!=null && selected.contains(portStatus.getPortName())) {
                            // "enabled" means STP mode contains "enable" and the role is backup or
                            // alternate. Every other selected port goes to "disabled". A port
                            // listed under several instances is added once per instance.
                            if(portStatus.getMode().contains("enable")){
                                    if(portStatus.getRole().contains("backup") || portStatus.getRole().contains("alternate")){
                                        enabled.add(portStatus.getPortName());
                                    }
                                else{
                                        disabled.add(portStatus.getPortName());
                                    }                               
                             }else{
                                disabled.add(portStatus.getPortName());
                            }
                        }
                            
                    })
                    );

                portsadd.put("enabled",enabled);
                portsadd.put("disabled",disabled);
                // A serial that appears twice in stpPorts keeps only its last result.
                stpPortsStatus.put(serial,portsadd);
                
                }

        }catch(Exception e){
            m.setRespCode(ErrorCode.UNKONOW_ERROR);
            LOG.error("validateStpPorts Exception Error", e);
        }

         m.put("stpPorts", stpPortsStatus);
         m.put("faileddevices",failMsgArrayList);

    return m;
  }

    @Override
    public Msg mlagShowConfig(int domainId, List<String> serial) {
        {
            Msg msg = new Msg();
            ArrayList<Callable<Msg>> mlag_show  = new ArrayList<>();
            MultiThreadImpl multiThread = new MultiThreadImpl();
            ArrayList<Msg> successList = new ArrayList<>();
            ArrayList<Msg> failList =  new ArrayList<>();
            Msg finalData =new Msg();


            try {
                for(final String mlagSerial : serial){

                    Callable<Msg> callable = new Callable<Msg>() {
                        @Override
                        public Msg call() throws Exception {
                            Msg devicelag = switchInterface.mlagShow(mlagSerial);
                            // Replies with a non-zero response code add no entry for their serial.
                            if(devicelag.getResp().getRespCode()==0){
                                LOG.info("resp of the mlag_show {}",devicelag);
                                HashMap<String,Object> mlagshow = (HashMap<String, Object>) devicelag.get("mlag");
                                // A match needs a non-zero domainId equal to the requested one.
                                if(!(mlagshow.get("domainId").equals(0)) && mlagshow.get("domainId").equals(domainId)){
                                    LOG.info(" checking domainID {}",mlagshow.get("domainId"));
                                    devicelag.remove("resp");
                                    finalData.put(mlagSerial,true);
                                }
                                else{
                                    finalData.put(mlagSerial,false);
                                }
                            }

                            // Removing "resp" leaves only the per-serial flags in data.
                            finalData.remove("resp");
                            // data is set from inside the tasks, so an empty serial list returns a
                            // reply with no data key.
                            msg.put("data", finalData);
                            return devicelag;
                        }
                    };
                    mlag_show.add(callable);
                }

                Msg msgMultiThread = multiThread.createFutureTask(mlag_show);

            // The success and fail lists are only logged. The reply carries nothing but data.
            ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) (msgMultiThread.get("result")))
                    .get("successMsg");
            successMsgArrayList.forEach(successMsg -> {
                successList.add(successMsg);
                LOG.info("finalStacking contains resp {}",successList);
            });

            ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result"))
                    .get("failMsg");
            failMsgArrayList.forEach(failMsg -> {
                failList.add(failMsg);
                LOG.info("Failed devices list {}",failList);
            });

            } catch (Exception e) {
                LOG.error("Mlag configuration Exception Error", e);
            }

            return msg;
        }
    }

    @Override
    public Msg configSingleTierMlag(Mlag mlag) {
        Msg returnMsg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        List<String> errorDevices = new ArrayList<>();
        Map msgMap = new HashMap();
        try {
            Site site = siteService.findSiteById(mlag.getSiteId());
            if (site == null || site.getId() == null)
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS); // Site does not exist

            List<String> mlagDevices = new ArrayList<>();
            mlagDevices.add(mlag.getDev1Serial());
            mlagDevices.add(mlag.getDev2Serial());
            LOG.info("configSingleTierMlag: deviceSerials: {}", mlagDevices);

            // Only active (status 1), switch-type devices in this site with no failed login count
            // toward the two members.
            List<Device> deviceList = db1.table("device").whereEq("site_id", mlag.getSiteId()).andEq("status", 1).andEq("failed_login", 0).andIn("serial", mlagDevices).andEq("device_type", "Switch").selectList("*", Device.class);

            if (deviceList.size() == 2) {
                getMlagCallableList(mlag, callableArrayList, mlagDevices);

                //sending multi-thread call to Switches
                Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
                ArrayList<Msg> failMsgArrayList = ((HashMap<String, ArrayList<Msg>>) msgMultiThread.get("result")).get("failMsg");
                failMsgArrayList.forEach(failMsg -> {
                    LOG.error("DeviceServiceImpl: MultiThreadImpl configSingleTierMlag failMsg {}", failMsg);
                    // Failed devices are named from the "serial" tag that getMlagCallableList adds
                    // to each response.
                    errorDevices.add((String) failMsg.get("serial"));
                });

                if (errorDevices.isEmpty()) {
                    //if success
                    db1.table("mlag").setEntity(mlag).insert();
                } else {
                    //if any failure
                    LOG.error("configSingleTierMlag failed for the device/devices: {}", errorDevices);
                    returnMsg.getResp().setRespCode(ErrorCode.MLAG_CONFIG_FAILED);
                }
            } else {
                List<String> deviceDbSerialsList = deviceList.stream().map(Device::getSerial).collect(Collectors.toList());
                // Lists the requested serials that no qualifying row matched. Example: dev1 A
                // found, dev2 B not found gives [B].
                errorDevices.addAll(mlagDevices.stream().filter(mlagDevice -> !deviceDbSerialsList.contains(mlagDevice)).collect(Collectors.toList()));
                LOG.error("Not all devices available with the given site {}: Devices not available : {}", mlag.getSiteId(), errorDevices);
                returnMsg.setRespCode(ErrorCode.DEVICE_NOT_EXISTS); //Not all devices available
            }
            // errorDevices is always returned, and it is empty on success.
            msgMap.put("errorDevices", errorDevices);
            returnMsg.put("data", msgMap);

        } catch (FlowException fe) {
            LOG.error("Exception occurred: {}", fe.getMsg().getResp().getRespMsg());
            // The exception's message replaces returnMsg entirely, so no "data" is returned on
            // this path.
            returnMsg = fe.getMsg();
        } catch (SQLException se) {
            LOG.error("SQLException occurred: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        }
        return returnMsg;
    }

    /**
     * Adds one callable per serial to the given list and returns that same list. Each callable
     * sends the peer-link list that belongs to its serial.
     */
    private ArrayList<Callable<Msg>> getMlagCallableList(Mlag mlag, ArrayList<Callable<Msg>> callableArrayList, List<String> mlagDevices) {

        for (String deviceSerial : mlagDevices) {

            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    String mlagPeerLinkList = null;
                    if (deviceSerial.equals(mlag.getDev1Serial()))
                        mlagPeerLinkList = mlag.getDev1PeerLinkList();
                    // If both serials are equal, dev2's peer-link list wins. If neither matches,
                    // null is sent.
                    if (deviceSerial.equals(mlag.getDev2Serial()))
                        mlagPeerLinkList = mlag.getDev2PeerLinkList();

                    LOG.info("DeviceServiceImpl: MultiThreadImpl configMlag for device serial: {}", deviceSerial);
                    Msg swResponse = switchInterface.configMlag(deviceSerial, mlag.getDomainId(), mlagPeerLinkList);

                    //Tag the response with the serial so failures can be traced back to the device
                    swResponse.put("serial", deviceSerial);
                    return swResponse;
                }
            };
            callableArrayList.add(callable);
        }

        return callableArrayList;
    }

    @Override
    public Msg updateMlag(Long siteId, int domainId, List<String> mlagDevices, String secDevice) {

        Msg returnMsg = new Msg();
        Site site = siteService.findSiteById(siteId);
        try {
            if (site == null || site.getId() == null)
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS); // Site does not exist

            LOG.info("SDP: configSingleTierMlag: deviceSerials: {}", mlagDevices);
            if (mlagDevices.size() != 2) {
                throw new FlowException(ErrorCode.NOT_ALL_DEVICES_AVAILABLE);
            }

            Mlag mlagDevice = db1.table("mlag").whereEq("site_id", siteId).andEq("domain_id", domainId).andIn("dev1_serial", mlagDevices).andIn("dev2_serial", mlagDevices).selectItem("*", Mlag.class);
            if (mlagDevice == null || mlagDevice.getId() == null) {
                throw new FlowException(ErrorCode.MLAG_DATA_NOT_AVAILABLE);
            }
            // Naming the current secondary as the new one is rejected with the same code as a
            // missing MLAG row.
            if (mlagDevice.getSecondarySerial().equals(secDevice)) {
                throw new FlowException(ErrorCode.MLAG_DATA_NOT_AVAILABLE);
            }

            DeviceDTO device1 = db1.table("device").whereEq("site_id", siteId).andEq("serial", mlagDevices.get(0)).selectItem("*", DeviceDTO.class);
            LOG.info("updateMlag: device1 info: {}", device1);
            DeviceDTO device2 = db1.table("device").whereEq("site_id", siteId).andEq("serial", mlagDevices.get(1)).selectItem("*", DeviceDTO.class);
            LOG.info("updateMlag: device2 info: {}", device2);

            // The swap uses values read before either update. Example: index_val 3 and 7 become 7
            // and 3.
            long deviceOneIndex = device1.getIndexval();

            long dev1Response = db1.table("device").set("index_val", device2.getIndexval())
                    .whereEq("site_id", siteId).andEq("serial", device1.getSerial()).update();

            long dev2Response = db1.table("device").set("index_val", deviceOneIndex)
                    .whereEq("site_id", siteId).andEq("serial", device2.getSerial()).update();

            long mlagResponse = db1.table("mlag")
                    .whereEq("id", mlagDevice.getId()).set("secondary_serial", secDevice).update();

            // An update that touches no row raises DB_EXCEPTION, but updates already made above
            // are not undone here.
            if (dev1Response == 0 || dev2Response == 0 || mlagResponse == 0) {
                throw new FlowException(ErrorCode.DB_EXCEPTION);
            }
        } catch (FlowException fe) {
            LOG.error("Exception occurred: {}", fe.getMsg().getResp().getRespMsg());
            returnMsg = fe.getMsg();
        } catch (SQLException se) {
            LOG.error("SQLException occurred: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        }
        return returnMsg;
    }

    @Override
    public Msg configDoubleTierMlag(List<Mlag> mlagList) {
        Msg returnMsg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        List<String> errorDevices = new ArrayList<>();
        Map msgMap = new HashMap();
        try {
            for (Mlag mlag : mlagList) {

                Site site = siteService.findSiteById(mlag.getSiteId());
                if (site == null || site.getId() == null)
                    throw new FlowException(ErrorCode.SITE_NOT_EXISTS); // Site does not exist

                List<String> mlagDevices = new ArrayList<>();
                mlagDevices.add(mlag.getDev1Serial());
                mlagDevices.add(mlag.getDev2Serial());
                LOG.info("configDoubleTierMlag: deviceSerials: {}", mlagDevices);

                List<Device> deviceList = db1.table("device").whereEq("site_id", mlag.getSiteId()).andEq("status", 1).andEq("failed_login", 0).andIn("serial", mlagDevices).andEq("device_type", "Switch").selectList("*", Device.class);

                if (deviceList.size() == 2) {
                    // The same list is passed each time, so callables from all pairs pile up for
                    // the single batch below.
                    getMlagCallableList(mlag, callableArrayList, mlagDevices);
                } else {
                    List<String> deviceDbSerialsList = deviceList.stream().map(Device::getSerial).collect(Collectors.toList());
                    errorDevices.addAll(mlagDevices.stream().filter(mlagDevice -> !deviceDbSerialsList.contains(mlagDevice)).collect(Collectors.toList()));
                    LOG.error("Not all devices available with the given site {}: Devices not available : {}", mlag.getSiteId(), errorDevices);
                    msgMap.put("errorDevices", errorDevices);
                    returnMsg.put("data", msgMap);
                    throw new FlowException(ErrorCode.DEVICE_NOT_EXISTS);
                }
            }
            //sending multi-thread call to Switches
            Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
            ArrayList<Msg> failMsgArrayList = ((HashMap<String, ArrayList<Msg>>) msgMultiThread.get("result")).get("failMsg");
            failMsgArrayList.forEach(failMsg -> {
                LOG.error("DeviceServiceImpl: MultiThreadImpl configDoubleTierMlag failMsg {}", failMsg);
                errorDevices.add((String) failMsg.get("serial"));
            });

            if (errorDevices.isEmpty()) {
                //if success
                for (Mlag mlag : mlagList) {
                    db1.table("mlag").setEntity(mlag).insert();
                }
            } else {
                //if any failure
                LOG.error("configDoubleTierMlag failed for the device/devices: {}", errorDevices);
                returnMsg.getResp().setRespCode(ErrorCode.MLAG_CONFIG_FAILED);
            }
            msgMap.put("errorDevices", errorDevices);
            returnMsg.put("data", msgMap);
        } catch (FlowException fe) {
            LOG.error("Exception occurred: {}", fe.getMsg().getResp().getRespMsg());
            returnMsg = fe.getMsg();
        } catch (SQLException se) {
            LOG.error("SQLException occurred: ", se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        }
        return returnMsg;
    }

    @Override
    public boolean checkIfAPDevice(String serial) {
        try {
            Device device = db1.table("device").whereEq("serial", serial).selectItem("*", Device.class);
            if (device.getDeviceType().equals("AP") || device.getDeviceType().equals("Router")) {
                return true;
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
        return false;
    }

    @Override
    public Msg getMlagPortList(List<ValidMlagPorts> validMlagPorts) {
        Msg msg = new Msg();
        ArrayList<Callable<Msg>> mlagPortList = new ArrayList<>();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        Msg failPortList = new Msg();
        try {
            // "status" stays false unless some requested port is found in a LAG.
            failPortList.put("status", false);
            for (ValidMlagPorts device : validMlagPorts) {
                Callable<Msg> callable = new Callable<Msg>() {
                    @Override
                    public Msg call() throws Exception {
                        Msg switchConfigLag = switchInterface.swcfgLag(device.getSerial());
                        switchConfigLag.put("device", device);
                        return switchConfigLag;
                    }
                };
                mlagPortList.add(callable);
            }

            Msg msgMultiThread = multiThread.createFutureTask(mlagPortList);
            ArrayList<Msg> failMsgArrayList = ((HashMap<String, ArrayList<Msg>>) msgMultiThread.get("result")).get("failMsg");
            if (failMsgArrayList.isEmpty()) {
                ArrayList<Msg> successArrayList = ((HashMap<String, ArrayList<Msg>>) msgMultiThread.get("result")).get("successMsg");
                successArrayList.parallelStream().forEach(eachSuccessMsg -> {
                    // The anonymous subclass keeps SwitchConfigLagGroup as the type argument of
                    // its generic superclass, so ONode can build a list of that element type
                    // instead of plain maps.
                    List<SwitchConfigLagGroup> switchConfig = ONode.deserialize(ONode.stringify(eachSuccessMsg.get("switchConfigLagGroup")), new ArrayList<SwitchConfigLagGroup>() {
                    }.getClass());
                    ValidMlagPorts device = eachSuccessMsg.get("device");
                    List<Integer> devicePortList = device.getPorts();
                    HashSet<Integer> portList = new HashSet<>();
                    for (SwitchConfigLagGroup deviceConfig : switchConfig) {
                        // Only static LAGs (not auto) with members are checked, and scanning stops
                        // once every requested port is found. Example: ports [5,6], LAG1 members
                        // [5], LAG2 members [6,7] gives {5,6} and status true.
                        if (!devicePortList.isEmpty() && !deviceConfig.getAutoLag() && !deviceConfig.getMembers().isEmpty() && portList.size() != devicePortList.size()) {
                            for (Integer eachDevicePort : devicePortList) {
                                if (deviceConfig.getMembers().contains(eachDevicePort)) {
                                    portList.add(eachDevicePort);
                                    failPortList.put("status", true);
                                }
                            }
                            // The serial entry is written for every qualifying LAG, so a switch
                            // can be listed with an empty set when none of its requested ports are
                            // LAG members.
                            failPortList.put(device.getSerial(), portList);
                        }
                    }
                    // Dropping any "resp" entry leaves failPortList with only "status" and the
                    // per-serial port sets.
                    failPortList.remove("resp");
                    msg.put("failPortList", failPortList);
                    LOG.info("getMlagPortList Msg data {}", msg);
                });
            } else {
                msg.getResp().setRespCode(ErrorCode.PORT_VALIDATION_ERROR);
            }
        } catch (Exception e) {
            LOG.error("getMlagPortList Exception Error", e);
        }
        return msg;
    }

    @Override
    public Msg frMeshConfig(String serial, Long siteId) {
        LOG.info("frMeshConfig {}, {} : ", serial, siteId);
        // Only other APs whose status is one of these values receive the new AP in their
        // fast-roaming setup.
        List<Integer> list = Arrays.asList(new Integer[]{1, 3, 5});
        Msg msg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();

        Callable<Msg> callable = () -> {
            //To fetch list of devices excluding newly onboarded AP device.
            List<Device> deviceList = db1.table("device").whereEq("site_id", siteId).andNeq("serial", serial).andEq("failed_login", 0).andIn("status", list).andEq("device_type", "AP").selectList("*", Device.class);

            //Push FastRoaming configuration to newly added AP device.
            if (deviceList.size() > 0) {
                // The new AP is configured with no peer serial. Each existing AP is then given the
                // new AP's serial. This happens only when the site already has another AP.
                Msg frResponse = switchInterface.addFastRoaming(serial, siteId, null);
                if (frResponse.getResp().getRespCode() == 0) {
                    LOG.info("Adding FastRoaming Success.");
                    msg.setRespCode(ErrorCode.SUCCESS);
                } else {
                    LOG.info("Adding FastRoaming Failed.");
                    msg.setRespCode(ErrorCode.FR_CONFIG_FAILED);
                }

                //Pushing MAC of newly onboarded AP device to existing onboarded AP devices.
                for (Device device : deviceList) {
                    Msg response = switchInterface.addFastRoaming(device.getSerial(), siteId, serial);
                    if (response.getResp().getRespCode() == 0) {
                        LOG.info("Pushed MAC of newly onboarded AP device to existing onboarded AP devices");
                        msg.setRespCode(ErrorCode.SUCCESS);
                    } else {
                        LOG.info("Pushing MAC of newly onboarded AP device to existing onboarded AP devices Failed.");
                        msg.setRespCode(ErrorCode.FR_CONFIG_FAILED);
                    }
                }
            }

            //Enabling roaming scan.
            Msg roamScanEnable = switchInterface.enableRoamingScan(serial, siteId);
            LOG.info("Enabling roaming scan status: {} ", ONode.stringify(roamScanEnable));
            if (roamScanEnable.getResp().getRespCode() == 0) {
                deviceService.updateDeviceLastSyncTime(serial);
                msg.setRespCode(ErrorCode.SUCCESS);
                LOG.info("Enabling roaming scan Success.");
            } else {
                msg.setRespCode(ErrorCode.ROAMING_SCAN_FAILED);
                LOG.info("Enabling roaming scan Failed.");
            }

            //Adding okcRoaming.
            Msg okcRoaming = switchInterface.addOkcRoaming(serial, siteId);
            if (okcRoaming.getResp().getRespCode() == 0) {
                deviceService.updateDeviceLastSyncTime(serial);
                LOG.info("Adding okcRoaming Success.");
                msg.setRespCode(ErrorCode.SUCCESS);
            } else {
                LOG.info("Adding okcRoaming Failed.");
                msg.setRespCode(ErrorCode.OKC_CONFIG_FAILED);
            }

            //Enabling InstantMesh.
            Msg enableMesh = switchInterface.enableInstantMesh(serial);
            // Adding mesh and the onboard check run only after mesh is enabled, and only if each
            // earlier step succeeds.
            if (enableMesh.getResp().getRespCode() == 0) {
                LOG.info("Enabling InstantMesh Success.");
                deviceService.updateDeviceLastSyncTime(serial);

                //Adding InstantMesh.
                Msg addMesh = switchInterface.addInstantMesh(serial, siteId);
                if (addMesh.getResp().getRespCode() == 0) {
                    LOG.info("Adding InstantMesh Success.");
                    deviceService.updateDeviceLastSyncTime(serial);

                    //InstantMesh onboard check status.
                    Msg meshStatusCheck = switchInterface.meshOnboardCheck(serial);
                    if (meshStatusCheck.getResp().getRespCode() == 0) {
                        deviceService.updateDeviceLastSyncTime(serial);
                        LOG.info("InstantMesh Status check Success.");
                        msg.setRespCode(ErrorCode.SUCCESS);
                    } else {
                        LOG.info("InstantMesh Status check Failed.");
                        msg.setRespCode(ErrorCode.MESH_CONFIG_FAILED);
                    }
                    // The results of these per-AP mesh calls are not checked and do not change
                    // msg.
                    List<String> getSerial = switchInterface.apSerialList(siteId);
                    if (getSerial != null && !getSerial.isEmpty()) {
                        for (String sl : getSerial) {
                            switchInterface.addInstantMesh(sl, siteId);
                            deviceService.updateDeviceLastSyncTime(serial);
                        }
                    }
                } else {
                    LOG.info("Adding InstantMesh Failed.");
                    msg.setRespCode(ErrorCode.MESH_CONFIG_FAILED);
                }
            } else {
                LOG.info("Enabling InstantMesh Failed.");
                msg.setRespCode(ErrorCode.MESH_CONFIG_FAILED);
            }
            return msg;
        };
        callableArrayList.add(callable);

        // The caller gets MultiThreadImpl's batch result, not msg directly.
        return multiThread.createFutureTask(callableArrayList);
    }

    @Override
    public Mesh getMeshBySite(Long siteId){
        Mesh mesh = new Mesh();
        try {
            mesh = db1.table("mesh").whereEq("site_id", siteId).selectItem("*", Mesh.class);
        } catch (SQLException e) {
            LOG.error("DeviceServiceImpl getMeshBySite SQLException: ", e);
        }

        LOG.info("Response getMeshBySite {} : ", mesh);
        return mesh;
    }

    @Override
    public OkcRoaming getOkcBySite(Long siteId){
        OkcRoaming okc = new OkcRoaming();
        try {
            okc = db1.table("okc_roaming").whereEq("site_id", siteId).selectItem("*", OkcRoaming.class);
        } catch (SQLException e) {
            LOG.error("DeviceServiceImpl getMeshBySite SQLException: ", e);
        }

        LOG.info("Response getOkcBySite {} : ", okc);
        return okc;
    }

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
