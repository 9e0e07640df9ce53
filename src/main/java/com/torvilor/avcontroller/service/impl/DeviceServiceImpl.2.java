package com.torvilor.avcontroller.service.impl;
import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.pojo.GuideDevice;
import com.torvilor.avcontroller.pojo.LanSelection;
import com.torvilor.avcontroller.pojo.TempDevice;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.AESDecryption;
import com.torvilor.avcontroller.utils.ErrorCode;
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
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import org.h2.util.StringUtils;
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

    @Inject
    SwitchInterface switchInterface;

    private static Logger LOG = LoggerFactory.getLogger(DeviceServiceImpl.class);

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
                password = AESDecryption.decrypt("AES_KEY_PLACEHOLDER", password);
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
            Thread.currentThread().interrupt();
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

}
