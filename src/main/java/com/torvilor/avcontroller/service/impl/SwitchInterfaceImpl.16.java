package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.RadiusDTO;
import com.torvilor.avcontroller.dto.Resp;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.TimeSetting;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.LogUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.core.handle.Context;
import org.noear.weed.DbContext;
import org.slf4j.Logger;

/**
 * Switch-interface operations that talk to access points and switches:
 * raw HTTP forwarding, SSID, MPSK, RADIUS, time and fast-roaming settings.
 */
@Component
public class SwitchInterfaceImpl implements SwitchInterface {

	private static List<String> ex=new ArrayList<String>();

	private static Logger LOG;

	
	/**
	 * Shared database context, used to look up a device's type by serial.
	 */
	DbContext db1=Config.db1;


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
				StringBuilder finalSbf = sbf;
				OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
				writer.write(finalSbf.toString());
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


}
