package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.Resp;
import com.torvilor.avcontroller.dto.StaticRoute;
import com.torvilor.avcontroller.dto.TrafficRule;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.WirelessSettings;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.StreamUtil;
import com.torvilor.avcontroller.utils.VersionUtils;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.weed.DbContext;
import org.noear.weed.DbTableQuery;
import org.slf4j.Logger;

@Component
public class SwitchInterfaceImpl implements SwitchInterface {
    private static List<String> ex = new ArrayList<>();
    private static Logger LOG;

    DbContext db1 = Config.db1;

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
            wifi = ((DbTableQuery) db1.table("wireless_settings")
                    .whereEq("site_id", siteId)
                    .andEq("serial", serial))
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
            Thread.currentThread().interrupt();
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

}
