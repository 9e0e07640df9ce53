package com.torvilor.avcontroller.service.impl;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.discovery.DiscoveryUtil;
import com.torvilor.avcontroller.discovery.ResponseListener;
import com.torvilor.avcontroller.discovery.boujour.BonjourServiceDiscovery;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.neighbor.NeighborDiscovery;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.TempDevice;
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
import com.torvilor.avcontroller.telnet.SwitchUpgradeUtil;
import com.torvilor.avcontroller.utils.AESDecryption;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.SendProfileThreadManager;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.exceptions.FlowException;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DeviceServiceImpl implements DeviceService {
    DbContext db1 = Config.db1;

    public static CopyOnWriteArraySet<String> DEVICES_IN_MANUAL_SYNC = new CopyOnWriteArraySet<>();
    public static CopyOnWriteArraySet<String> DEVICES_IN_ONB_OR_SYNC_THREAD = new CopyOnWriteArraySet<>();//onboarding or sync thread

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

    public static Map<String, ScheduledFuture<?>> scheduledFutureDeviceStatusCheckMap = new ConcurrentHashMap<>();

    private static Logger LOG = LoggerFactory.getLogger(DeviceServiceImpl.class);
    private static final String FAIL_DEVICES_KEY = "failDevices";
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
                password = AESDecryption.decrypt("AES_KEY_PLACEHOLDER", password);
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
            Thread.currentThread().interrupt();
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
        lanPorts.put("engageIdentifiedConnectedPort", Objects.requireNonNullElse((Object) engageIdentifiedConnectedPort, "").toString());
        lanPorts.put("supportedLanPorts", supportedLanPorts);
        returnMsg.put("lanPorts", lanPorts);
        return returnMsg;
    }

}
