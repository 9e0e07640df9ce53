package com.torvilor.avcontroller.service.impl;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.Resp;
import com.torvilor.avcontroller.dto.VlanProfile;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.StreamUtil;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.solon.lang.NonNull;
import org.slf4j.Logger;

/**
 * Each method builds a ProxyRequest from an HTTP method, the device serial and an API path, and
 * returns the device answer as a Msg. Most methods log exceptions and return a Msg instead of
 * throwing. A device respCode of 0 is usually rewritten to ErrorCode.SUCCESS.
 */
@Component
public class SwitchInterfaceImpl implements SwitchInterface{
    private static Logger LOG;
    @Inject
    SiteService siteService;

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
                Map load = (Map) ONode.deserialize(message, Map.class);
                load.forEach((k,v)->{
                    // Both "response" and "resp" are read as the Resp. All other keys are copied
                    // into msg as plain fields.
                    if("response".equals(k)){
                        msg.setResp((Resp)ONode.deserialize(ONode.stringify(v),Resp.class));
                    }else if("resp".equals(k)){
                        msg.setResp((Resp)ONode.deserialize(ONode.stringify(v),Resp.class));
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
}
