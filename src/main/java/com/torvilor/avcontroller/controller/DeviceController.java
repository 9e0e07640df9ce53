/*
 * Serves the device HTTP endpoints under /ac/api/v1/device: listing and detail, onboarding probes
 * (preadd) and onboarding itself (add), relogin, LAN ports, VLAN and routing lists, stacking,
 * MLAG, STP, PTP, mDNS gateway, router profiles and router time zone. Most handlers log the
 * request, validate parameters with the check helpers inherited from BaseController, pass them to
 * DeviceService or SwitchInterface, and return a Msg whose response code carries the outcome.
 * Failures become response codes rather than propagating: a ParamException or FlowException either
 * returns its own Msg or sets PARAM_ERROR, and other exceptions set UNKONOW_ERROR or a code
 * specific to the endpoint. preadd probes a device by IP, classifies it and answers with a code
 * describing what the next step needs, while add performs onboarding with credentials picked by
 * inputtype.
 */
package com.torvilor.avcontroller.controller;

import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.discovery.DiscoveryUtil;
import com.torvilor.avcontroller.discovery.ResponseListener;
import com.torvilor.avcontroller.dto.DeviceDTO;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.ValidMlagPorts;
import com.torvilor.avcontroller.dto.ValidatePortConnectionsSwitchDTO;
import com.torvilor.avcontroller.offlineCheck.OfflineCheckService;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.pojo.Mlag;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.StackSwitches;
import com.torvilor.avcontroller.pojo.SwitchPortConfig;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.DiscoveryService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.WirelessService;
import com.torvilor.avcontroller.service.impl.ComponentManager;
import com.torvilor.avcontroller.telnet.TelnetUtil;
import com.torvilor.avcontroller.utils.AESDecryption;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.LoginUtil;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.exceptions.FlowException;
import com.torvilor.exceptions.ParamException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.h2.util.StringUtils;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Controller;
import org.noear.solon.annotation.Delete;
import org.noear.solon.annotation.Get;
import org.noear.solon.annotation.Inject;
import org.noear.solon.annotation.Mapping;
import org.noear.solon.annotation.Post;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maps every handler in this class below /ac/api/v1/device; the parameter checks called throughout
 * come from BaseController.
 */
@Controller
@Mapping(value = "/ac/api/v1/device")
public class DeviceController extends BaseController{

    /**
     * Shared by all handlers; relogin, getLanPortsData and add log only the length of the password
     * parameter, not its value.
     */
    private static Logger LOG = LoggerFactory.getLogger(DeviceController.class);
    
    /**
     * Used for the session sync in detail, for device state probing and the full device list in
     * preadd, and for the OOB, manage-VLAN and VLAN-routing lists.
     */
    @Inject
    SwitchInterface switchInterface;
     
    /**
     * The main service; most handlers pass their validated parameters straight to it and return
     * its Msg as the response.
     */
    @Inject
    DeviceService deviceService;
    
    /**
     * Site lookups: preadd uses it to reject unknown sites and keep the site for the AP password
     * check, and add uses it to read the site password for inputtype 2, or for inputtype 1 with
     * kickStartUpgrade.
     */
    @Inject
    SiteService siteService; 
    
    /**
     * Used only by preadd, whose discoveryToDb call receives the probed description together with
     * discoveryService and deviceService.
     */
    @Inject
    ResponseListener responseListener;
    
    /**
     * Not called directly in this class; preadd passes it into responseListener.discoveryToDb.
     */
    @Inject
    DiscoveryService discoveryService;
    
    /**
     * Used only by preadd for AP devices, to ask whether the target site has wireless settings.
     */
    @Inject
    WirelessService wirelessService;
    
    /**
     * Used only by apUpdateCheck.
     */
    @Inject
    OfflineCheckService offlineCheckService;
    
    /**
     * Pages through the devices of a site. Only a null or zero pageSize is replaced by 10, and
     * only a null or non-positive page is replaced by 1. For example, page=-2 becomes 1 and
     * pageSize=0 becomes 10, while pageSize=-5 goes to the service as it is. siteid is not
     * validated here and may reach the service as null.
     */
    @Get
    @Mapping(value = "/list")
    public Msg list(Integer pageSize,Integer page,Long siteid){
        // Starts as a fresh Msg so the catch block can still set an error code when the service
        // throws before m is reassigned.
        Msg m =new Msg();
        LOG.info("http request rec:/api/v1/device/list {},{},{}",pageSize,page,siteid);
        try{
            if(pageSize==null||pageSize==0) {
                pageSize=10;
            }
            if(page==null||page<=0) {
                page=1;
            }
            m=deviceService.list(siteid, page, pageSize);
        }catch(Exception e){
            LOG.error("discovery list error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        
        return m;
    }
    
    /**
     * Reads one device after syncing its switch session. Because this handler has only a generic
     * catch, a failed serial check ends in UNKONOW_ERROR instead of the Msg carried by the
     * exception.
     */
    @Get
    @Mapping(value = "/detail")
    public Msg detail(String serial){
        Msg m =new Msg();
        
        LOG.info("http request rec:/api/v1/device/detail {}",serial);
        try {
            checkObjectParamNull(serial,ErrorCode.DEVICE_SN_IS_REQUIRED);
            // The sync runs before the stored device is read. A sync response code of 0 or 930005
            // lets the lookup go ahead and the device is placed under the key "device"; any other
            // code makes the sync Msg itself the response, so its code reaches the client
            // unchanged.
            Msg syncsession = switchInterface.syncsession(serial);
            if(syncsession.getResp().getRespCode()==0||syncsession.getResp().getRespCode()==930005) {
                Device deviceBySn = deviceService.getDeviceBySn(serial);
                m.put("device",deviceBySn);
            }else {
                m=syncsession;
            } 
        }catch(Exception e){
            LOG.error("device  detail error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        
        return m;
    }
    
    /**
     * Returns upgrade details from deviceService.getDeviceUpgrade under the key "device"; unlike
     * detail, no session sync is done first.
     */
    @Get 
    @Mapping(value = "/upgradeInfo")
    public Msg upgradeInfo(String serial){
        Msg m =new Msg();
        
        LOG.info("http request rec:/api/v1/device/upgradeInfo {}",serial);
        try {
            checkObjectParamNull(serial,ErrorCode.DEVICE_SN_IS_REQUIRED);
            
            DeviceDTO deviceBySn = deviceService.getDeviceUpgrade(serial);
            m.put("device",deviceBySn);
        }catch(Exception e){
            LOG.error("device  upgradeInfo error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        
        return m;
    }
 
    /**
     * Deletes a device by serial. A ParamException returns the Msg held by the exception, so the
     * client gets that Msg's code rather than a generic PARAM_ERROR.
     */
    @Delete
    @Mapping(value = "/delete")
    public Msg delete(String sn) {
    	Msg m = new Msg();
    	LOG.info("http request rec:/api/v1/device/delete {} ",sn);
    	 try {
    		 checkObjectParamNull(sn, ErrorCode.DEVICE_SN_IS_REQUIRED);	 	    
    		 m = deviceService.delete(sn);}
    	 catch(ParamException pe) {
    		 LOG.error("delete device ParamException error",pe);
    		 return pe.getMsg();
    	 }
    	 catch(NullPointerException e) {
    		 LOG.error("delete device null point exception {}", e.getMessage());
    		 m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
    	 }
     	 catch(Exception e) {
     		LOG.error("delete device error {}", e.getMessage());
     		m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
    	 }
    	
    	return m;
    }
    
    /**
     * Renames a device. The name must be at most 255 characters and match the pattern: empty, or
     * starting and ending with a letter or digit with up to 253 word characters, hyphens or spaces
     * between them, so at most 255 in total. For example "Core-1", "A" and "Core_1" pass because
     * \w includes underscore, while "-Core" and "Core " fail because the first and last characters
     * must be letters or digits.
     */
    @Post
    @Mapping(value = "/modifySystemName")
    public Msg modifySystemName(String sn,String systemName,String image){
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/device/modifySystemName {}  {} {}",sn,systemName,image);
        try {
            checkObjectParamNull(sn,ErrorCode.DEVICE_SN_IS_REQUIRED);
            checkStringParamMaxLength(systemName, 255, ErrorCode.SYSTEM_NAME_ERROR);
            checkStringParamMatchRule(systemName, "^([a-zA-Z0-9]([\\w- ]{0,253}[a-zA-Z0-9])?)?$", ErrorCode.SYSTEM_NAME_ERROR); 
            // After validation a null name becomes the empty string, so the service always
            // receives a non-null systemName; image is passed through unchecked.
            systemName = (systemName == null ? "" :  systemName); 
            m =  deviceService.modifySystemName(sn, systemName, image);
        }catch(ParamException pe) {
            LOG.error("DeviceController modifySystemName ParamException Error",pe);
            return pe.getMsg();
        }catch(Exception e){
            LOG.error("modifySystemName   error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        
        return m;
    }
    
    /**
     * Starts offlineCheckService.offlineCheck(true) and returns an empty Msg; the outcome of the
     * check is not reported, and with no try/catch any exception goes to the framework.
     */
    @Get
    @Mapping(value = "/apUpdateCheck")
    public Msg apUpdateCheck(){
        Msg msg = new Msg();
        offlineCheckService.offlineCheck(true);
        return msg;
    }
    
    /**
     * Re-logs into a device. The password is decrypted with AESDecryption, passing
     * Constants.getVerionUiMd5(), only when it is non-empty, so a null or empty password goes to
     * reLogin unchanged, always with false as the fourth argument.
     */
    @Post
    @Mapping(value = "/relogin")
    public Msg relogin(String userName,String password,String sn){
        Msg m =new Msg();
        // Logs the password length, or an empty string when the password is null.
        LOG.info("http request rec:/api/v1/relogin {} ,{},{}",userName,password==null?"":password.length(),sn);
        try {
            checkObjectParamNull(userName,ErrorCode.DISCOVERY_SETUP_USERNAME_CANNOT_BE_NULL);
            checkObjectParamNull(sn,ErrorCode.DISCOVERY_SETUP_SN_CANNOT_BE_NULL);
            if(!StringUtil.isEmpty(password))
                password = AESDecryption.decrypt(Constants.getVerionUiMd5(), password);
            m=deviceService.reLogin(sn, userName, password,false);
        }catch(ParamException pe) {
            LOG.error("DeviceController reLogin ParamException Error",pe);
            return pe.getMsg();
        }catch(Exception e){
            LOG.error("relogin error", e);
            m.getResp().setRespCode(ErrorCode.LOGIN_FAIL);  
        }
        return m;
    }

    /**
     * Fetches LAN port data for a device. siteId must be non-null and non-zero, and serial,
     * userName and inputtype are required; password is required only when inputtype is 0. For
     * example inputtype 1 with a null password reaches the service, while inputtype 0 with a null
     * password fails with PARAM_ERROR.
     */
    @Get
    @Mapping("/getLanPortsData")
    public Msg getLanPortsData(final Long siteId, final String serial, final String userName, String password, final Integer inputtype) {
        Msg returnMsg = new Msg();
        LOG.info("http request rec:/ac/api/v1/device/getLanPortsData siteId: {}, deviceSerial: {}, userName: {}, UiEncodedPassword length: {}, inputType: {}",
                  siteId, serial, userName, password == null ? 0 : password.length(), inputtype);
        try {

            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(userName, ErrorCode.PARAM_ERROR);
            checkNumberParamNull(inputtype, ErrorCode.PARAM_ERROR);

            if (inputtype == 0) {
                checkObjectParamNull(password, ErrorCode.PARAM_ERROR);
            }

            returnMsg = deviceService.getLanPortsData(siteId, serial, userName, password, inputtype);

        } catch (ParamException pe) {
            LOG.error("handled param exception at /ac/api/v1/device/getLanPortsData: ", pe);
            returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
        } catch (Exception e) {
            LOG.error("handled general exception at /ac/api/v1/device/getLanPortsData: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        // Sits after the try/catch, so the outgoing Msg is logged for success and failure alike.
        LOG.info("http response rec:/ac/api/v1/device/getLanPortsData {}", returnMsg);
        return returnMsg;
    }

    /**
     * Selects a LAN port on a device. lanId is checked before serial, and both kinds of failure
     * are reported as PARAM_ERROR.
     */
    @Post
    @Mapping("/setLanPort")
    public Msg setLanPort(final String serial, final Integer lanId) {
        Msg returnMsg = new Msg();
        LOG.info("http request rec:/ac/api/v1/device/setLanPort deviceSerial: {}, lanId: {}", serial, lanId);
        try {

            checkNumberParamNullOrZore(lanId, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);

            returnMsg = deviceService.setLanPort(serial, lanId);

        } catch (ParamException pe) {
            LOG.error("handled param exception at /ac/api/v1/device/setLanPort: ", pe);
            returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
        } catch (Exception e) {
            LOG.error("handled general exception at /ac/api/v1/device/setLanPort: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        LOG.info("http response rec:/ac/api/v1/device/setLanPort {}", returnMsg);
        return returnMsg;
    }
    
    /**
     * Probes a device by IP before onboarding and answers with a code describing the next step. It
     * reads the device description, sets a device type from the model, blocks devices whose
     * reported state does not allow onboarding, refuses devices already onboarded and a second
     * router, hands the description to discoveryToDb, checks switches for stacking and
     * reachability, then picks the final code from the upgrade check and, for APs, from the site
     * password and wireless settings. FlowException and ParamException carry their own Msg back to
     * the client.
     */
    @Post
    @Mapping(value = "/preadd")
    public Msg preadd(Long siteid,String ip){
        String passwd  =  "";
        Msg m =new Msg();
        // Starts as an empty Msg and is replaced only by a state probe; the AP code selection near
        // the end reads it again.
        Msg deviceStateResp = new Msg();
        LOG.info("http request rec:/api/v1/preadd {} ,{}",siteid,ip);
        try {
            checkObjectParamNull(ip,ErrorCode.DISCOVERY_SETUP_SN_CANNOT_BE_NULL);
            checkNumberParamNullOrZore(siteid,ErrorCode.DISCOVERY_SETUP_SITEID_CANNOT_BE_NULL_OR0);
            //check user input site whether exists
            Site site = siteService.findSiteById(siteid);
            // A null site, a site without an id and a site with id 0 all count as missing; the
            // site is kept for the AP password check further down.
            if (site == null || site.getId() == null || site.getId() == 0) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            } 

            //try to get desc
            DiscoveryDevices deviceDesc = DiscoveryUtil.getSwitchDesc(ip,Constants.AVUI_DESC_URL.replace("{switchip}", ip), "");
            if(deviceDesc != null) {
                LOG.info("PreAdd switchDesc :{}",deviceDesc);
                // A description without a serial is rejected at once; it does not fall back to the
                // AP probe.
                if(StringUtils.isNullOrEmpty( deviceDesc.getSerial())) {
                    throw new FlowException(ErrorCode.ROOT_DESC_INFO_FAILED);
                }
                // Classification by model, tested in order: containing PR460X gives Router,
                // containing WBE gives AP, starting with GS or MS gives Smartswitch, anything else
                // gives Switch. Since the Router test comes first, a model containing both PR460X
                // and WBE becomes a Router.
                if(deviceDesc.getSwitchModel().contains("PR460X")) {
                    //System name reset to default as HMI Name
                    String[] systemname = deviceDesc.getSystemName().split(" \\(");
                    if(systemname!=null && systemname.length == 2) deviceDesc.setSystemName(systemname[0]);
                    deviceDesc.setDeviceType("Router");
                }else if(deviceDesc.getSwitchModel().contains("WBE")) {
                    deviceDesc.setDeviceType("AP");
                }else if (deviceDesc.getSwitchModel().startsWith("GS") || deviceDesc.getSwitchModel().startsWith("MS")) {
                    deviceDesc.setDeviceType("Smartswitch");
                }else {
                    deviceDesc.setDeviceType("Switch");
                }
                
                // For an AP only a getDeviceStatus of "0" or "5" may continue; any other value
                // throws BLOCK_DEVICE_ONBOARD. A response code of 940099 throws DEVICE_TIMED_OUT,
                // and any other non-zero code does not block here.
                if(deviceDesc.getDeviceType().equalsIgnoreCase("AP")) {
                    deviceStateResp = switchInterface.getDeviceState(deviceDesc.getIpAddress(),deviceDesc.getDeviceType());
                    if(deviceStateResp!=null && deviceStateResp.getResp().getRespCode() == 0) {                        
                        if(!deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("0") &&
                                !deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5")) {
                            throw new FlowException(ErrorCode.BLOCK_DEVICE_ONBOARD);
                        }
                    }else if(deviceStateResp.getResp().getRespCode() == 940099) {
                       throw new FlowException(ErrorCode.DEVICE_TIMED_OUT);
                    }
                }
                else if(deviceDesc.getDeviceType().equalsIgnoreCase("Router")) {                    
                    deviceStateResp = switchInterface.getDeviceState(deviceDesc.getIpAddress(),deviceDesc.getDeviceType());
                    if(deviceStateResp!=null && deviceStateResp.getResp().getRespCode() == 0) {                        
                        if(!deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("0") &&
                           !deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("2") &&
                           !deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5")) {
                            throw new FlowException(ErrorCode.BLOCK_ROUTER_ONBOARD);                                        
                        }
                    }else if(deviceStateResp.getResp().getRespCode() == 940099) {
                        throw new FlowException(ErrorCode.DEVICE_TIMED_OUT);
                    }                                                       
                }
                else if(deviceDesc.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                    deviceStateResp = switchInterface.getDeviceState(deviceDesc.getIpAddress(),deviceDesc.getDeviceType());
                    if(deviceStateResp!=null && deviceStateResp.getResp().getRespCode() == 0) {
                        String deviceState = String.valueOf(((Map<Object,Object>)deviceStateResp.get("deviceStatus")).get("mode"));
                        if(!deviceState.equalsIgnoreCase("day0")) {
                            throw new FlowException(ErrorCode.BLOCK_SMARTSWITCH_ONBOARD);
                        }
                    }else if(deviceStateResp.getResp().getRespCode() == 940099) {
                        throw new FlowException(ErrorCode.DEVICE_TIMED_OUT);
                    }               
                }
            }else{
                //try to get AP desc
                deviceDesc = DiscoveryUtil.getHttpAPDesc(ip,Constants.AVUI_DESC_URL.replace("{switchip}", ip), "");
                if(deviceDesc != null) {
                    LOG.info("PreAdd apDesc :{}",deviceDesc);
                    if(StringUtils.isNullOrEmpty( deviceDesc.getSerial())) {
                            throw new FlowException(ErrorCode.ROOT_DESC_INFO_FAILED);
                    }
                    // In this branch only PR460X and WBE models are reclassified; any other model
                    // keeps the deviceType that getHttpAPDesc set, and that type still selects the
                    // state checks below.
                    if(deviceDesc.getSwitchModel().contains("PR460X")) {
                        //System name reset to default as HMI Name
                        String[] systemname = deviceDesc.getSystemName().split(" \\(");
                        if(systemname!=null && systemname.length == 2) deviceDesc.setSystemName(systemname[0]);
                        deviceDesc.setDeviceType("Router");
                    }else if(deviceDesc.getSwitchModel().contains("WBE")) {
                        deviceDesc.setDeviceType("AP");
                    }
                    
                    // Same state rules as the first branch: AP allows "0" and "5", router allows
                    // "0", "2" and "5", smart switch needs mode "day0", and 940099 means
                    // DEVICE_TIMED_OUT.
                    if(deviceDesc.getDeviceType().equalsIgnoreCase("AP")) {
                        deviceStateResp = switchInterface.getDeviceState(deviceDesc.getIpAddress(),deviceDesc.getDeviceType());
                        if(deviceStateResp!=null && deviceStateResp.getResp().getRespCode() == 0) {                        
                            if(!deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("0") &&
                                    !deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5")) {
                                throw new FlowException(ErrorCode.BLOCK_DEVICE_ONBOARD);
                            }
                        }else if(deviceStateResp.getResp().getRespCode() == 940099) {
                           throw new FlowException(ErrorCode.DEVICE_TIMED_OUT);
                        }
                    }
                    else if(deviceDesc.getDeviceType().equalsIgnoreCase("Router")) {                    
                        deviceStateResp = switchInterface.getDeviceState(deviceDesc.getIpAddress(),deviceDesc.getDeviceType());
                        if(deviceStateResp!=null && deviceStateResp.getResp().getRespCode() == 0) {                        
                            if(!deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("0") &&
                               !deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("2") &&
                               !deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5")) {
                                throw new FlowException(ErrorCode.BLOCK_ROUTER_ONBOARD);                                        
                            }
                        }else if(deviceStateResp.getResp().getRespCode() == 940099) {
                            throw new FlowException(ErrorCode.DEVICE_TIMED_OUT);
                        }                                                       
                    }
                    else if(deviceDesc.getDeviceType().equalsIgnoreCase("Smartswitch")) {
                        deviceStateResp = switchInterface.getDeviceState(deviceDesc.getIpAddress(),deviceDesc.getDeviceType());
                        if(deviceStateResp!=null && deviceStateResp.getResp().getRespCode() == 0) {
                            String deviceState = String.valueOf(((Map<Object,Object>)deviceStateResp.get("deviceStatus")).get("mode"));
                            if(!deviceState.equalsIgnoreCase("day0")) {
                                throw new FlowException(ErrorCode.BLOCK_SMARTSWITCH_ONBOARD);
                            }
                        }else if(deviceStateResp.getResp().getRespCode() == 940099) {
                            throw new FlowException(ErrorCode.DEVICE_TIMED_OUT);
                        }               
                    }
                    
                }
            }              
            LOG.info("PreAdd deviceDesc :{}",deviceDesc);
            // Both probes returning null, or a description without a serial, ends the request with
            // CAN_NOT_ACESS_SWITCH.
            if (deviceDesc==null||StringUtil.isEmpty(deviceDesc.getSerial())) {
                throw new FlowException(ErrorCode.CAN_NOT_ACESS_SWITCH);
            }else{
                
                // Looks up any stored device with the probed serial, for the already-onboarded
                // test below.
                Device device = deviceService.getDeviceBySn(deviceDesc.getSerial());
                // Only one router per site: a router probe is refused with ROUTER_ALREADY_IN_SITE
                // when any known device of type router has a siteId equal to
                // ComponentManager.currentSiteId. The comparison uses that shared value, not the
                // siteid parameter of this request.
                if(deviceDesc.getDeviceType().equalsIgnoreCase("Router")) {
                    List<Device> allDevices = switchInterface.getAllDevice();
                    boolean ifSiteHasRouter = allDevices.stream().anyMatch( eachDevice -> (eachDevice.getDeviceType().equalsIgnoreCase("router") && eachDevice.getSiteId() == ComponentManager.currentSiteId));
                    if(ifSiteHasRouter) {
                        throw new FlowException(ErrorCode.ROUTER_ALREADY_IN_SITE);
                    }
                }
                
                // A stored non-router device with the same serial ends the request with
                // USER_WAS_ONBOARD; a stored router with the same serial is not stopped here and
                // meets the router-per-site test instead. The loaded device's type is set from the
                // probe before the exception is thrown.
                if(device!=null&&!StringUtil.isEmpty(device.getSerial()) && !device.getDeviceType().equalsIgnoreCase("router")) {
                    LOG.info("PreAdd device.getSerial() :{}",device.getSerial());
                    if (deviceDesc.getDeviceType().equalsIgnoreCase("AP")) {
                        device.setDeviceType("AP");                        
                    }else if (deviceDesc.getSwitchModel().startsWith("GS") || deviceDesc.getSwitchModel().startsWith("MS")) {
                        device.setDeviceType("Smartswitch");
                    } else {
                        device.setDeviceType("Switch");
                    }
                    throw new FlowException(ErrorCode.USER_WAS_ONBOARD);
                }
    
                LOG.info("PreAdd deviceDesc.getDeviceType() :{}",deviceDesc.getDeviceType());
                
                //change model name to pass ui title
                String[] deviceNameArr = deviceDesc.getSwitchModel().split("-");
                // Only AP models with exactly one hyphen are shortened: "ABC-DEF" becomes "ABC",
                // while a model with no hyphen or with two hyphens is kept unchanged.
                if (deviceDesc.getDeviceType().equalsIgnoreCase("AP") && deviceNameArr.length == 2) {
                    deviceDesc.setSwitchModel(deviceNameArr[0]);
                }
                
                // save device to db .
                responseListener.discoveryToDb(deviceDesc, discoveryService, deviceService);
                
                // Uses exact-case equals, so only the "Switch" and "Smartswitch" spellings match.
                // These steps run after discoveryToDb, so a stacking failure or a CAN_NOT_ACCESS
                // here happens after the description has already been passed to it.
                if (null != deviceDesc.getDeviceType() && (deviceDesc.getDeviceType().equals("Switch")||deviceDesc.getDeviceType().equals("Smartswitch"))) {
                    //check if switch is in stacking|if device is in stacking
                    deviceService.checkIfInStacking(deviceDesc.getSerial());
                    
                    //check whether switch IP can be accessed
                    boolean b = TelnetUtil.checkOnline(deviceDesc.getIpAddress());
                    if(!b) {
                        throw new FlowException(ErrorCode.CAN_NOT_ACCESS); 
                    }
                }         
                
                // The upgrade-check Msg becomes the response and deviceinfo is added to it, so
                // every later code change in this method rewrites this same Msg.
                m = deviceService.checkNeedUpgrade(deviceDesc.getSerial());                
                m.put("deviceinfo", deviceDesc);
                   
                if (m.getResp().getRespCode() == 0) {
                    //Firmware images is up to date and password will be configured manually by user
                    m.setRespCode(ErrorCode.NEED_USER_INPUT);
                }
                
                // Codes for an AP are chosen in priority order: a site password failing the format
                // check wins first, then missing wireless settings, then status "5" with
                // upgradeinfo present giving CONFIRM_ONBOARD_WITH_UPGRADE, then status "5" alone
                // giving CONFIRM_ONBOARD. For example, with a valid password, wireless configured,
                // status "5" and upgradeinfo present, the answer is CONFIRM_ONBOARD_WITH_UPGRADE;
                // with status "0" the code from checkNeedUpgrade stays.
                if ( deviceDesc.getDeviceType().equalsIgnoreCase("AP") ) { 
                    // The stored site password is decoded with SymmetricEncoder.AESDncode and
                    // Constants.getVerionMd5(), the same decoding add uses for inputtype 2.
                    String sitePass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
                    Msg wirelessConfigured = wirelessService.isWirelessConfigured(site);
                    boolean passCheck = LoginUtil.getPasswordFormatCheck(sitePass);                   
                    if (!passCheck) {
                        //AP password was not fulfilled the requirement
                        m.setRespCode(ErrorCode.AP_PASSWORD_NOT_FULFILLED_THE_REQUIREMENT);
                    } else if (wirelessConfigured.getResp().getRespCode() != 0) {
                        //wireless setting is not configured yet for current site
                        m.setRespCode(ErrorCode.WIRELESS_GSSID_NOT_CONFIGURED_FOR_SITE);
                    } else if (m.get("upgradeinfo") != null &&
                              deviceStateResp.getResp().getRespCode() == 0 && deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5")){
                        //device upgrade is required
                        m.setRespCode(ErrorCode.CONFIRM_ONBOARD_WITH_UPGRADE);
                    } else if (deviceStateResp.getResp().getRespCode() == 0 &&
                              deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5")) {
                        //Firmware images is up to date
                         m.setRespCode(ErrorCode.CONFIRM_ONBOARD);
                    }
                }
                
                // A router whose code ended as NEED_USER_INPUT is sent on to CONFIGURE_ROUTER_LAN;
                // any other code from checkNeedUpgrade is left as it is.
                if ( deviceDesc.getDeviceType().equalsIgnoreCase("router")
                    && m.getResp().getRespCode() == ErrorCode.NEED_USER_INPUT.getCode()) {
                    m.setRespCode(ErrorCode.CONFIGURE_ROUTER_LAN); 
                }         
            }
             
        } catch(ParamException pe) { 
            // ParamException and FlowException each carry a ready Msg, so the blocking codes
            // thrown above reach the client directly; any other failure becomes
            // DEVICE_ONBOARD_FAILED.
            return pe.getMsg();
        } catch(FlowException fe) { 
            return fe.getMsg();
        } catch(Exception e){
            LOG.error("setup   error", e);
            m.getResp().setRespCode(ErrorCode.DEVICE_ONBOARD_FAILED);
        }
            
        return m;
    }
    
    /**
     * Onboards a device at ip with credentials chosen by inputtype. The password from the UI is
     * first decrypted when non-empty; inputtype 1 then blanks it, or with kickStartUpgrade
     * replaces it with the decoded site password; inputtype 2 always uses the decoded site
     * password; any other inputtype keeps the decrypted UI password. For example, inputtype 1
     * without kickStartUpgrade sends "" to the service.
     */
    @Post
    @Mapping(value = "/add")
    public Msg add(String ip,String userName,String password,Long siteId,int inputtype, boolean kickStartUpgrade){
    	Msg m =new Msg();
    	LOG.info("http request rec:/api/v1/add {} ,{},{},{}",userName,password==null?"":password.length(),ip,siteId);
        try {
            checkObjectParamNull(userName,ErrorCode.DISCOVERY_SETUP_USERNAME_CANNOT_BE_NULL);
            checkObjectParamNull(ip,ErrorCode.PARAM_ERROR);
            if(!StringUtil.isEmpty(password))
                password = AESDecryption.decrypt(Constants.getVerionUiMd5(), password);
            
            if (inputtype == 1){
                password="";
                if (kickStartUpgrade) {
                    Site site = siteService.findSiteById(siteId);
                    // Only a null site or a site with a null id is rejected here, whereas preadd
                    // also rejects id 0.
                    if (site == null || site.getId() == null) {
                        throw new ParamException(ErrorCode.SITE_NOT_EXISTS);
                    }
                    password = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
                }
            }else if (inputtype == 2) {                       
                Site site = siteService.findSiteById(siteId);
                if (site == null || site.getId() == null) {
                    throw new ParamException(ErrorCode.SITE_NOT_EXISTS);
                }               
                password = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
            }
             
            // The resolved password, siteId and kickStartUpgrade go to the service; siteId is not
            // validated here except through the site lookups above.
            m = deviceService.add(ip, userName, password, siteId, kickStartUpgrade); 
        } catch(ParamException pe) {
            // Returns the Msg held by the exception, so SITE_NOT_EXISTS and the failed user name
            // check reach the client with their own codes.
            LOG.error("DeviceController add device ParamException error",pe);
            return pe.getMsg();
        }catch(Exception e){
    		LOG.error("add device error", e);
    		m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
    	
    	return m;
    }
    
    /**
     * Lists out-of-band switches of a site with the same paging defaults as list: 10 per page and
     * page 1. A null siteid is checked with DEVICE_SN_IS_REQUIRED, but with only a generic catch
     * it surfaces as UNKONOW_ERROR.
     */
    @Get
    @Mapping(value = "/manageOOBDeviceList")
    public Msg manageOOBDeviceList(Long siteid, Integer pageSize,Integer page){
        Msg m =new Msg();
        LOG.info("http request rec:/api/v1/device/manageOOBDeviceList siteid {}, pageSize {}, page {}", siteid, pageSize, page);
        try {
            checkObjectParamNull(siteid,ErrorCode.DEVICE_SN_IS_REQUIRED);
            if (pageSize == null || pageSize == 0) {
                pageSize = 10;
            }
            if (page == null || page <= 0) {
                page = 1;
            }
            Msg oobSwitchInfo = switchInterface.getOobSwitchInfoList(siteid, page, pageSize);
            LOG.debug("http request rec:/api/v1/device/manageOOBDeviceList {}", oobSwitchInfo);
            // The service Msg is nested under "switches" inside a new Msg rather than returned, so
            // the outer code changes only in the catch block.
            m.put("switches", oobSwitchInfo);
        }catch(Exception e){
            LOG.error("DeviceController manageOOBDeviceList Exception error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }
    
    /**
     * Lists switches of a site for a management VLAN with the same paging defaults; the service
     * result is nested under "switches", and any failure, parameter checks included, becomes
     * UNKONOW_ERROR.
     */
    @Get
    @Mapping(value = "/manageVlanDeviceList")
    public Msg manageVLanDeviceList(Long siteid, int manageVlanId, Integer pageSize, Integer page){
        Msg m =new Msg();
        LOG.info("http request rec:/api/v1/device/manageVlanDeviceList siteid {}, manageVlanId {}, pageSize {}, page {}", siteid, manageVlanId, pageSize, page);
        try {
            checkObjectParamNull(siteid,ErrorCode.SITE_ID_IS_REQUIRED);
            checkObjectParamNull(manageVlanId,ErrorCode.MANAGE_VLAN_IS_REQUIRED);
            if (pageSize == null || pageSize == 0) {
            	pageSize=10;
            }
            if (page == null || page <= 0) {
                page = 1;
            }
            Msg manageVlanSwitches = switchInterface.getManageVlanSwitchInfoList(siteid, manageVlanId, page, pageSize);
            LOG.debug("http request rec:/api/v1/device/manageVlanDeviceList {}", manageVlanSwitches);
            m.put("switches", manageVlanSwitches);
        }catch(Exception e){
            LOG.error( "DeviceController manageVlanDeviceList device  detail error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }
    /**
     * Lists VLAN routing devices for a VLAN, with isVrp passed through unchanged and the usual
     * paging defaults. The service result is logged as JSON at debug level and nested under
     * "switches".
     */
    @Get
    @Mapping(value = "/vLanRoutingDeviceList") 
    public Msg vLanRoutingDeviceList(Long siteid,  int vLanId, boolean isVrp,Integer pageSize,Integer page) { 
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/device/vLanRoutingDeviceList {} ,{},{}", siteid,  pageSize, page);
        try {
            checkObjectParamNull(siteid,ErrorCode.SITE_ID_IS_REQUIRED);
            checkObjectParamNull(vLanId,ErrorCode.MANAGE_VLAN_IS_REQUIRED);
            if (pageSize == null || pageSize == 0) {
            	pageSize=10;
            }
            if (page == null || page <= 0) {
                page = 1;
            }
            Msg vlanRoutingDevices= switchInterface.getVLanRoutingDeviceList(siteid,vLanId,isVrp,page,pageSize); 
            LOG.debug("http request rec:/api/v1/device/vLanRoutingDeviceList {}", ONode.stringify(vlanRoutingDevices));
            m.put("switches",  vlanRoutingDevices);
        } 
        catch (Exception e) {                                                                                              
            LOG.error( "DeviceController vLanRoutingDeviceList Exception Error", e);                                                     
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }                                                                    
        return m;                                                                  
       }  
    
    /**
     * Nests the service's list of VLAN-routing-capable switches under "switches" and logs the
     * whole outgoing Msg as JSON at debug level.
     */
    @Get
    @Mapping(value = "/enableVlanRoutingList")
    public Msg enableVlanRoutingList(Long siteid) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/device/enableVlanRoutingList {}", siteid);
        try {
            checkObjectParamNull(siteid,ErrorCode.SITE_ID_IS_REQUIRED);
            Msg vlanRoutingLists= switchInterface.enableVlanRoutingList(siteid);
            m.put("switches", vlanRoutingLists);
            LOG.debug("DeviceController enableVlanRoutingList : m map details {}",ONode.stringify(m));
        }catch (Exception e) {
            LOG.error( "DeviceController enableVlanRoutingList Exception Error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }
    
    /**
     * Same nesting as the handler above, but without paging; siteid is the only parameter checked.
     */
    @Get
    @Mapping(value = "/vLanRoutingAddDeviceList")
    public Msg vLanRoutingAddDeviceList(Long siteid, int vLanId, boolean isVrp) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/device/vLanRoutingAddDeviceList {}",siteid);
        try {
            checkObjectParamNull(siteid,ErrorCode.SITE_ID_IS_REQUIRED);
            Msg vlanRoutingAddDevices = switchInterface.getVLanRoutingAddDeviceList(siteid,vLanId,isVrp);
            LOG.debug("http request rec:/api/v1/device/vLanRoutingAddDeviceList {}", ONode.stringify(vlanRoutingAddDevices));
            m.put("switches", vlanRoutingAddDevices);
            LOG.debug("DeviceController vLanRoutingAddDeviceList : m details {}",m); 
        }catch (Exception e) {
            LOG.error("DeviceController vLanRoutingAddDeviceList : device detail exception error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }                                                                    
        return m;                                                                  
       }     
    
    /**
     * Unlike the list handlers above, the service Msg is returned directly instead of being nested
     * under "switches".
     */
    @Get
    @Mapping(value = "/portAssignedSwitches")
    public Msg fetchAllPortMappedSwitches(Long siteid, int vLanId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/device/fetchAllPortMappedSwitches  1st place {}",siteid);
        try {
            checkObjectParamNull(siteid,ErrorCode.SITE_ID_IS_REQUIRED);
            checkObjectParamNull(vLanId,ErrorCode.VLAN_IS_REQUIRED);
            m =  deviceService.fetchAllPortMappedSwitches(siteid, vLanId);
                                                                           
        }catch (Exception e) {
            LOG.error("device portAssignedSwitches detail error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }                                                                    
        return m;                                                                  
       }
    
    /**
     * Requires siteid, serial and vLanId and returns the service's host gateway list directly; any
     * failure, including a parameter check, becomes UNKONOW_ERROR.
     */
    @Get 
    @Mapping(value = "/hostGatewayList")
    public Msg fetchhostGatewayList(Long siteid, String serial, int vLanId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/device/fetchhostGatewayList  1st place {}",siteid);
        try {
            checkObjectParamNull(siteid,ErrorCode.SITE_ID_IS_REQUIRED);
            checkObjectParamNull(serial,ErrorCode.DEVICE_SN_IS_REQUIRED);
            checkObjectParamNull(vLanId,ErrorCode.VLAN_IS_REQUIRED);
            m =  deviceService.fetchAllhostGatewayList(siteid, serial, vLanId);
                                                                           
        }catch (Exception e) {
            LOG.error("fetchhostGatewayList detail error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }                                                                    
        return m;                                                                  
       }
    
    /**
     * Same checks and handling as hostGatewayList, asking the service for routing gateways
     * instead.
     */
    @Get 
    @Mapping(value = "/routingGatewayList")
    public Msg fetchroutingGatewayList(Long siteid, String serial, int vLanId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/device/fetchroutingGatewayList  1st place {}",siteid);
        try {
            checkObjectParamNull(siteid,ErrorCode.SITE_ID_IS_REQUIRED);
            checkObjectParamNull(serial,ErrorCode.DEVICE_SN_IS_REQUIRED);
            checkObjectParamNull(vLanId,ErrorCode.VLAN_IS_REQUIRED);
            m =  deviceService.fetchAllroutingGatewayList(siteid, serial, vLanId);
                                                                           
        }catch (Exception e) {
            LOG.error("fetchroutingGatewayList detail error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }                                                                    
        return m;                                                                  
       }
    
    /**
     * Passes the reordered device list straight to the service without validation or a request
     * log; a failure is logged only at debug level and answered with UNKONOW_ERROR.
     */
    @Post
    @Mapping(value = "/updatePreference") 
    public Msg updatePreference(List<Device> reOrder) {
            Msg m=new Msg();
            try {
                m=deviceService.updatePreference(reOrder);
            } catch (Exception e) {
                LOG.debug( "DiscoveryController updatePreference list error", e);
                m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
            }
        return m;
        
    }
    
    /**
     * Asks the service whether a device can join a stack; both checks report PARAM_ERROR, and the
     * outgoing Msg is logged after the try/catch.
     */
    @Get
    @Mapping(value = "/ifDeviceStackEligible")
    public Msg ifDeviceStackEligible(final Long siteId, final String deviceSerial) {
        Msg returnMsg = new Msg();
        LOG.info("http request rec:/api/v1/device/ifDeviceStackEligible siteId: {}, serial: {}", siteId, deviceSerial);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(deviceSerial, ErrorCode.PARAM_ERROR);
            returnMsg = deviceService.ifDeviceStackEligible(siteId, deviceSerial);

        } catch(ParamException pe) {
            LOG.error("handled Param Exception: ", pe);
            returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
        } catch(Exception e) {
            LOG.error("handled general Exception: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        LOG.info("http resp rec:/api/v1/device/ifDeviceStackEligible {}", returnMsg);
        return returnMsg;
    }
    
    /**
     * A ParamException sets PARAM_ERROR without being logged; other failures are logged and set
     * UNKONOW_ERROR.
     */
    @Post
    @Mapping(value = "/stack/getEligiblePortList")
    public Msg getStackEligiblePortList(List<Device> stackdevices) {
        LOG.info("http request rec:/api/v1/device/stack/getEligiblePortList  : {}",stackdevices);
        Msg m = new Msg();
        try {
            checkObjectParamNull(stackdevices,ErrorCode.PARAM_ERROR);
            m = deviceService.getStackEligiblePortList(stackdevices);
        } catch(ParamException p) {
            m.getResp().setRespCode(ErrorCode.PARAM_ERROR);
        } catch(Exception e) {
            LOG.error("getStackEligiblePortList Exception",e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }                                                    
        return m;                                                                  
    }
    
    /**
     * Validates the port pairing between two switches before the service checks the connections.
     * Exactly two switches with the same number of ports are required: two switches with 4 ports
     * each pass, while 4 against 3, or three switches, give PARAM_ERROR.
     */
    @Post
    @Mapping(value = "/validatePortConnections")
    public Msg validatePortConnections(final Long siteId, final List<ValidatePortConnectionsSwitchDTO> switches, final Boolean ifStacking) {
        Msg returnMsg = new Msg();
        // A missing ifStacking is read as false, so the service always receives a primitive
        // boolean.
        final boolean ifStackingNonNull = Objects.requireNonNullElse(ifStacking, false);
        LOG.info("http request rec:/api/v1/device/validatePortConnections siteId: {}, ValidatePortConnectionsSwitchDTO: {}, ifStacking: {}", siteId, ONode.stringify(switches), ifStackingNonNull);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(switches, ErrorCode.PARAM_ERROR);

            if (switches.size() != 2) {
                throw new ParamException(ErrorCode.PARAM_ERROR);
            }

            // Ports are compared only by count here; matching them one to one is left to
            // deviceService.validatePortConnections.
            if (switches.get(0).getPorts().size() != switches.get(1).getPorts().size()) {
                throw new ParamException(ErrorCode.PARAM_ERROR);
            }

            returnMsg = deviceService.validatePortConnections(siteId, switches, ifStackingNonNull);

        } catch(ParamException pe) {
            LOG.error("handled Param Exception: ", pe);
            returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
        } catch(Exception e) {
            LOG.error("handled general Exception: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        LOG.info("http resp rec:/api/v1/device/validatePortConnections {}", returnMsg);
        return returnMsg;
    }
    
    /**
     * Gets the eligible Mlag ports of the given switches
     * @param siteId site id
     * @param switches switches which need to be verified
     * @return eligible Mlag ports or error_code
     */

    @Post
    @Mapping(value = "/getMlagEligiblePortList")
    public Msg getMlagEligiblePortList(final Long siteId, final List<String> switches) {
        // No request log here, unlike most handlers; parameter failures become PARAM_ERROR and
        // other failures UNKONOW_ERROR.
        Msg returnMsg = new Msg();
        try {    
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(switches, ErrorCode.PARAM_ERROR);
            returnMsg = deviceService.getMlagEligiblePortList(siteId, switches);

        } catch(ParamException pe) {
            LOG.error("handled Param Exception: ", pe);
            returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
        } catch(Exception e) {
            LOG.error("handled general Exception: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }
    
    /**
     * Checks the Mlag configuration of the given devices
     *
     * @param serial device serials
     * @return produces JSON object with the Mlag configuration or error_code
     */
    @Post
    @Mapping(value = "/isMlagConfig")
    public Msg isMlagConfig(final List<String> serial) {
        Msg msg = new Msg();
        LOG.info("http request rec:/api/v1/device/isMlagConfig {}", serial);
        try {
            checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);

            // An empty serial list is rejected here with PARAM_ERROR and never reaches the
            // service.
            if(!serial.isEmpty()) {
                msg = deviceService.isMlagConfig(serial);
            }
            else {
                LOG.error("isMlagConfig(): Device serial list is empty.");
                msg.setRespCode(ErrorCode.PARAM_ERROR);
            }
        }
        catch(ParamException pe) {
            LOG.error("isMlagConfig(): Param Exception handled Exception: ", pe);
            msg.setRespCode(ErrorCode.PARAM_ERROR);
        }
        catch(Exception e){
            // Generic failures set UNKONOW_ERROR without being logged in this handler.
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }

        return msg;
    }
    
    @Post
    @Mapping(value = "/validateStp")
    public Msg validateStp(List<SwitchPortConfig> stpPorts) {
        // A null list is checked with DEVICE_SN_IS_REQUIRED, but the ParamException branch answers
        // with PARAM_ERROR, so that is the code the client sees.
        Msg m = new Msg();
        try {
            checkObjectParamNull(stpPorts,ErrorCode.DEVICE_SN_IS_REQUIRED);
            m = deviceService.validateStpPorts(stpPorts);
        } catch(ParamException p) {
            m.getResp().setRespCode(ErrorCode.PARAM_ERROR);
        } catch(Exception e) {
            LOG.error("validateStp Exception",e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }                                                    
        return m;
    }
    
    /**                                                                                                                                                                                                         
     * STACKING API to configure Stacking                                                                                                                                     
     *                                                                                                                                                                                                  
     * @param stacking stacking configuration                                                                                                                                                                                            
     * @return produces JSON object with Configuration details or error_code                                                                                                                          
     */  
    @Mapping(value = "/stackDevices")
    public Msg stackDevices(StackSwitches stacking) {
        // Declares no @Get or @Post, unlike most handlers. The body is logged as JSON before
        // validation, and a ParamException from the null check sets PARAM_ERROR.
        LOG.info("http request rec:/api/v1/device/stackDevices stacking param : {}", ONode.stringify(stacking));
        Msg m = new Msg();
        try {
            checkObjectParamNull(stacking,ErrorCode.PARAM_ERROR);
            m = deviceService.stackDevices(stacking);
        }catch(ParamException pe) {
            LOG.error("stackDevices(): Param Exception handled Exception: ", pe);
            m.setRespCode(ErrorCode.PARAM_ERROR);
        }catch(Exception e){
            LOG.error("DiscoveryController stackDevices list error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }                                                    
        return m;
    }
    
    /**
     * MC Lag show Config facts about MC-Lag
     *
     * @param domainId Mlag domain id
     * @param serial switch serials                                                                                                                                                                                            
     * @return produces mc-lag show config details if Lag is configured for given switch
     */

    @Post
    @Mapping(value = "/mlagShowConfig")
    public Msg mlagShowConfig(int domainId, final List<String> serial) {
        Msg msg = new Msg();
        // Only the serial list is logged; domainId is not part of the log line.
        LOG.info("device serial {}",serial);

        try {
            checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(domainId, ErrorCode.PARAM_ERROR);

            msg = deviceService.mlagShowConfig(domainId, serial);
        }
        catch(ParamException pe) {
            LOG.error("mlagShowConfig(): Param Exception handled Exception: ", pe);
            msg.setRespCode(ErrorCode.PARAM_ERROR);
        }
        catch(Exception e) {
            // Generic failures set UNKONOW_ERROR without a log entry here.
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }

        return msg;
    }
    
    /**                                                                                                                                                                                                         
     * Configures single tier MLAG                                                                                                                                     
     *                                                                                                                                                                                                          
     * @param mlag MLAG Pojo struture                                                                                                                                                                                                  
     * @return produces JSON object with success or error_code                                                                                                                          
     */
    @Post
    @Mapping(value = "/configSingleTierMlag")
    public Msg configSingleTierMlag(Mlag mlag) {
        // The Mlag body is checked only for null here; its fields are left to
        // deviceService.configSingleTierMlag.
        Msg msg = new Msg();
        LOG.info("http request rec:/api/v1/device/configSingleTierMlag {}", mlag);
        try {
            checkObjectParamNull(mlag, ErrorCode.PARAM_ERROR);
            msg = deviceService.configSingleTierMlag(mlag);
        }
        catch(ParamException pe) {
            LOG.error("configSingleTierMlag(): Param Exception handled Exception: ", pe);
            msg.setRespCode(ErrorCode.PARAM_ERROR);
        }
        catch(Exception e) {
            LOG.error("configSingleTierMlag(): Default Exception: ", e);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }

        return msg;
    }
    
    /**
     * Updates the MLAG devices of a domain                                                                                                                                    
     *                                                                                                                                                                                                          
     * @param siteId site id
     * @param domainId MLAG domain id
     * @param mlagDevices MLAG device serials
     * @param secDevice secondary device serial                                                                                                                                                                                                  
     * @return produces JSON object with success or error_code                                                                                                                          
     */
    @Post
    @Mapping(value = "/updateMlag")
    public Msg updateMlag(Long siteId, int domainId, List<String> mlagDevices, String secDevice) {
        Msg msg = new Msg();
        LOG.info("http request rec:/api/v1/device/updateMlag {}, {}, {}, {}", siteId, domainId, mlagDevices, secDevice);
        try {
            // siteId and domainId go through the number check and mlagDevices and secDevice
            // through the object check, in that order; any failing check is reported as
            // PARAM_ERROR.
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
            checkNumberParamNullOrZore(domainId, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(mlagDevices, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(secDevice, ErrorCode.PARAM_ERROR);
            msg = deviceService.updateMlag(siteId, domainId, mlagDevices, secDevice);
        }
        catch(ParamException pe) {
            LOG.error("updateMlag(): Param Exception handled Exception: ", pe);
            msg.setRespCode(ErrorCode.PARAM_ERROR);
        }
        catch(Exception e) {
            LOG.error("updateMlag(): Default Exception: ", e);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }

        return msg;
    }
    
    /**                                                                                                                                                                                                         
     * Configures double tier MLAG                                                                                                                                     
     *                                                                                                                                                                                                          
     * @param mlagList two MLAG Pojo strutures                                                                                                                                                                                                  
     * @return produces JSON object with success or error_code                                                                                                                          
     */
    @Post
    @Mapping(value = "/configDoubleTierMlag")
    public Msg configDoubleTierMlag(List<Mlag> mlagList) {
        Msg msg = new Msg();
        LOG.info("http request rec:/api/v1/device/configDoubleTierMlag {}", mlagList);
        try {
            checkObjectParamNull(mlagList, ErrorCode.PARAM_ERROR);

            // Exactly two Mlag entries are required; any other size sets PARAM_ERROR directly,
            // without throwing and without calling the service.
            if(mlagList.size() != 2) {
                msg.setRespCode(ErrorCode.PARAM_ERROR);
            }
            else {
                msg = deviceService.configDoubleTierMlag(mlagList);
            }
        }
        catch(ParamException pe) {
            LOG.error("configSingleTierMlag(): Param Exception handled Exception: ", pe);
            msg.setRespCode(ErrorCode.PARAM_ERROR);
        }
        catch(Exception e) {
            LOG.error("configSingleTierMlag(): Default Exception: ", e);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }

        return msg;
    }
    
    @Mapping(value = "/deviceReboot")
    public Msg deviceReboot(List<String> serial) {
        LOG.info("http request rec:/api/v1/device/deviceReboot serial param : {}", serial);
        Msg m = new Msg();
        try {
            checkObjectParamNull(serial,ErrorCode.DEVICE_SN_IS_REQUIRED);
            m = deviceService.deviceReboot(serial);
        }catch(ParamException pe) {
            LOG.error("deviceReboot(): Param Exception handled Exception: ", pe);
            m.setRespCode(ErrorCode.DEVICE_SN_IS_REQUIRED);
        }catch(Exception e){
            LOG.error("DeviceController deviceReboot list error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }                                                    
        return m;
    }
    
    @Post
    @Mapping(value = "/deleteStackConfig")
    public Msg deleteStackConfig(HashMap<String, String> delete) {
        LOG.info("http request rec:/api/v1/device/deleteStackConfig delete param : {}", delete);
        Msg m = new Msg();
        try {
            checkObjectParamNull(delete,ErrorCode.PARAM_ERROR);
            m = deviceService.deleteStackConfig(delete);
        }catch(ParamException pe) {
            LOG.error("deleteStackConfig(): Param Exception handled Exception: ", pe);
            m.setRespCode(ErrorCode.PARAM_ERROR);
        }catch(Exception e){
            LOG.error("DeviceController deleteStackConfig Exception error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }                                                    
        return m;
    }
    
    @Post
    @Mapping("/getPtpStatus")
    public Msg getPtpStatus(final Long siteId, final List<String> devices) {
        // Requires a non-zero siteId and a device list, and returns the service's PTP status Msg
        // directly.
        Msg returnMsg = new Msg();
        LOG.info("http request rec:/api/v1/device/getPtpStatus siteid: {}, devices: {}", siteId, devices);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(devices, ErrorCode.PARAM_ERROR);

            returnMsg = deviceService.getPtpStatus(siteId, devices);

        } catch(ParamException pe) {
            LOG.error("ParamException occurred at /ac/api/v1/device/getPtpStatus: ", pe);
            returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
        } catch(Exception e) {
            LOG.error("Exception occurred at /ac/api/v1/device/getPtpStatus: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }
    
    @Post
    @Mapping("/setPTPStatus")
    public Msg setPTPStatus(final Long siteId, final List<String> devices, final int ptpStatus) {
        // ptpStatus is a primitive int, so it always has a value, and no range is checked here;
        // the service receives any int.
        Msg returnMsg = new Msg();
        LOG.info("http request rec:/api/v1/device/setPTPStatus siteid: {}, devices: {}, ptpStatus: {}", siteId, devices, ptpStatus);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(devices, ErrorCode.PARAM_ERROR);
            checkNumberParamNull(ptpStatus, ErrorCode.PARAM_ERROR);
            returnMsg = deviceService.setPtpStatus(siteId, devices, ptpStatus);
        } catch(ParamException pe){
            LOG.error("ParamException occurred at /ac/api/v1/device/getPtpStatus: ", pe);
            returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
        } catch(Exception e) {
            LOG.error("Exception occurred at /ac/api/v1/device/getPtpStatus: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }
   
    @Post
    @Mapping("/getMlagPortList")
    public Msg getMlagPortList(List<ValidMlagPorts> validMlagPorts) {
        // The port list is logged as JSON and checked only for null before the service call.
        Msg msg = new Msg();
        LOG.info("getMlagPortList param validMlagPorts {}", ONode.stringify(validMlagPorts));
        try {
            checkObjectParamNull(validMlagPorts, ErrorCode.PARAM_ERROR);
            msg = deviceService.getMlagPortList(validMlagPorts);
        }catch(ParamException pe) {
            LOG.error("getMlagPortList param Exception Error",pe);
            msg.setRespCode(ErrorCode.PARAM_ERROR);
        }catch(Exception e) {
            LOG.error("getMlagPortList Exception Error",e);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }
    
    
    @Mapping(value = "/reSync")
    public Msg reSync(String serial){
         Msg msg = new Msg();
         LOG.info("http request rec:/ac/api/v1/device/reSync {}", serial);
         try {
             checkObjectParamNull(serial, ErrorCode.DEVICE_SN_IS_REQUIRED);
             msg=deviceService.reSync(serial);
          }
         catch(ParamException pe) {
             LOG.error("DeviceController reSync ParamException Error",pe);
             msg.setRespCode(ErrorCode.PARAM_ERROR);
         }
         catch(Exception e){
             LOG.error("reSync error", e);
             msg.setRespCode(ErrorCode.UNKONOW_ERROR);
         }
         return msg;
    }
    
    @Mapping(value = "/getMdnsGw")
    public Msg getMdnsGateway(Long siteId) {
        Msg returnMsg = new Msg();
        LOG.info("http request rec:/ac/api/v1/device/getMdnsGateway siteid: {}", siteId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);

            returnMsg = deviceService.getMdnsGateway(siteId);

        } catch(ParamException pe) {
            LOG.error("ParamException occurred at /ac/api/v1/device/getMdnsGateway: ", pe);
            returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
        } catch(Exception e) {
            LOG.error("Exception occurred at /ac/api/v1/device/getMdnsGateway: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }
    
    @Mapping("/setMdnsGw")
    public Msg setMdnsGateway(Long siteId, String mdnsGwFlag){
         Msg msg = new Msg();
         LOG.info("http request rec:/ac/api/v1/device/setMdnsGw {}", siteId);
         try
         {
             checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
             checkObjectParamNull(mdnsGwFlag, ErrorCode.PARAM_ERROR);

             msg = deviceService.setMdnsGateway(siteId, mdnsGwFlag);
          }
         catch(ParamException pe) {
             LOG.error("ParamException occurred at /ac/api/v1/device/setMdnsGateway: ", pe);
             msg.setRespCode(ErrorCode.PARAM_ERROR);
         }
         catch(Exception e)
         {
             LOG.error("Exception occurred at /ac/api/v1/device/setMdnsGateway: ", e);
             msg.setRespCode(ErrorCode.UNKONOW_ERROR);
         }
         return msg;
     }
    
    @Post 
    @Mapping(value = "/syncRouterProfiles")
    public Msg syncRouterProfiles(Long siteId) {
        // Requires a non-zero siteId and returns the service's Msg for the router profile sync.
        Msg returnMsg = new Msg();
        LOG.info("http request rec:/ac/api/v1/device/syncRouterProfiles {}", siteId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);

            returnMsg = deviceService.syncRouterProfiles(siteId);

        } catch(ParamException pe) {
            LOG.error("ParamException occurred at /ac/api/v1/device/syncRouterProfiles: ", pe);
            returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
        } catch(Exception e) {
            LOG.error("Exception occurred at /ac/api/v1/device/syncRouterProfiles: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }
    
    @Get
    @Mapping(value = "/isNewRouterProfilesAvailable") 
    public Msg isNewRouterProfilesAvailable(Long siteId, String serial) {
        Msg returnMsg = new Msg();
        LOG.info("http request rec:/ac/api/v1/device/isNewRouterProfilesAvailable: siteId: {}, serial: {}", siteId, serial);
        try {
            // serial is checked before siteId; either failure becomes PARAM_ERROR.
            checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
            returnMsg = deviceService.isNewRouterProfilesAvailable(siteId, serial);

        } catch(ParamException pe) {
            LOG.error("ParamException occurred at /ac/api/v1/device/isNewRouterProfilesAvailable: ", pe);
            returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
        } catch(Exception e) {
            LOG.error("Exception occurred at /ac/api/v1/device/isNewRouterProfilesAvailable: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }
    
    @Get
    @Mapping(value = "/getProgress")
    public Msg getProgress() {
        // Takes no parameters and has no try/catch, so an exception from the service goes to the
        // framework. The initial Msg is replaced at once by getProgressMsg, and the result is
        // logged as JSON.
        Msg msg = new Msg();
        LOG.info("http request rec:/api/v1//getProgress ");
        msg = deviceService.getProgressMsg();
        LOG.info("getProgress msg {} ",ONode.stringify(msg));
        return msg;
    }
    
    /**                                                                                                                                                                                                         
     * AC Updates router time zone with current AC timezone                                                                                                                                     
     *                                                                                                                                                                                                          
     * @param serial router serial                                                                                                                                                                                               
     * @return produces JSON object with success or error_code                                                                                                                          
     */
    @Post
    @Mapping (value = "/updateRouterTz")
    public Msg updateRouterTz(String serial){
    	// Only the serial is checked here; any ParamException becomes PARAM_ERROR and other
    	// failures UNKONOW_ERROR.
    	Msg returnMsg = new Msg();
        LOG.info("http request rec:/ac/api/v1/device/updateRouterTz {}", serial);
       try {
       	
       	checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);

       	returnMsg = deviceService.updateRouterTz(serial);

        } 
       catch(ParamException pe){
       	LOG.error("ParamException occurred at /ac/api/v1/device/updateRouterTz: ", pe);
           returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
        } 
       catch(Exception e){
           LOG.error("Exception occurred at /ac/api/v1/device/updateRouterTz: ", e);
           returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
       }
       return returnMsg;
    }
}
