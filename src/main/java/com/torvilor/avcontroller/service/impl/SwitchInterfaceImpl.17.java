package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.Resp;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.pojo.Mesh;
import com.torvilor.avcontroller.pojo.OkcRoaming;
import com.torvilor.avcontroller.pojo.WirelessSettings;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.AesEncodeDecode;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.StreamUtil;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.security.SecureRandom;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;

/**
 * Pushes fast roaming, OKC roaming and instant mesh settings to devices as JSON through proxied
 * calls. It also checks AP logins directly over HTTPS.
 */
@Component
public class SwitchInterfaceImpl implements SwitchInterface {

    /**
     * Source of the random OKC mobility ids and instant mesh ids created for sites that have none
     * stored.
     */
    private SecureRandom random = new SecureRandom();
    private static List<String> ex=new ArrayList<String>();
    
    private static Logger LOG;
    DbContext db1 = Config.db1;    
    
    
    @Inject
    DeviceService deviceService;
    
    
   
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
            List<String> getSerial = apSerialList(siteId);
            
            LOG.info("setOkcRoamingBody Serial count : {}", getSerial.size());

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
               ONode apInternetModeLoad = ONode.load(responseMsg);
               // A missing or non-zero respCode leaves meshValue as the empty string. The JSON
               // path read here is system.monitor.instantMesh.getMeshDetails.mode.
               meshValue=String.valueOf(apInternetModeLoad.get("system").get("monitor").get("instantMesh").get("getMeshDetails").get("mode"));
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
            List<String> getSerial = apSerialList(siteId);
            
            LOG.info("addFastRoamingBody Serial count : {}", getSerial.size());

            Map<String, Object> requestBody = new HashMap<>();

            Map<String, Object> instantMeshSettings = new HashMap<>();

            Map<String, Object> setlocationAPList = new HashMap<>();

            Map<String, Object> setlocationAPListVal = new HashMap<>();

            setlocationAPListVal.put("instantMeshId", instantMeshId);

            // numAPs is sent as a string, so three AP serials in the site give "3". Every AP in
            // the site counts here, whatever its status.
            setlocationAPListVal.put("numAPs", String.valueOf(getSerial.size()));

            setlocationAPListVal.put("serialNumbers",getSerial);            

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

    
}
