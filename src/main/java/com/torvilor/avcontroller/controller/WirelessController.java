/*
 * Serves the site-scoped wireless settings under /ac/api/v1/wireless as Solon HTTP handlers: SSID
 * lists and edits, multi-PSK entries, RADIUS servers, AP location and the AP VLAN list. Every
 * handler follows one path: it logs the request and checks its required parameters. Most handlers
 * then confirm through SiteService that the site exists before handing the work to
 * WirelessService, whose Msg becomes the reply. A failed check throws ParamException, and that
 * exception's own Msg is returned. Any other exception sets UNKONOW_ERROR on whichever msg the
 * handler holds at that moment.
 */
package com.torvilor.avcontroller.controller;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.MPSK;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.RadiusDTO;
import com.torvilor.avcontroller.dto.SSID;
import com.torvilor.avcontroller.pojo.ApLocation;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.Wireless;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.WirelessService;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.ParamException;

import java.util.List;

import org.noear.solon.annotation.Controller;
import org.noear.solon.annotation.Delete;
import org.noear.solon.annotation.Get;
import org.noear.solon.annotation.Inject;
import org.noear.solon.annotation.Mapping;
import org.noear.solon.annotation.Post;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The parameter checks used by every handler, checkNumberParamNullOrZore and checkObjectParamNull,
 * are inherited from BaseController's hierarchy rather than defined here.
 */
@Controller
@Mapping("/ac/api/v1/wireless")
public class WirelessController extends BaseController{
	private static Logger LOG = LoggerFactory.getLogger(WirelessController.class);
	
	DbContext db1 = Config.db1;
	@Inject
	SiteService siteService;
	
	@Inject
	WirelessService wirelessService;
	
	@Inject
	DeviceService deviceService;
	
	@Get
	@Mapping("/getSsidList")
	public Msg getSsidList(Long siteId, Boolean getProfileList){
		LOG.info("http request rec:/ac/api/v1/wireless/getSsidList siteid {}",siteId);
		Msg msg=new Msg();
		try {
			// A null or zero siteId is rejected through ParamException before the service is
			// reached, while getProfileList is passed on unchecked and may be null.
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			msg=wirelessService.getSsidList(siteId, getProfileList);
		}catch(ParamException pe){
			pe.printStackTrace();
			// The ParamException already carries a Msg built with its error code, so that Msg
			// replaces the local one rather than being patched.
			msg = pe.getMsg();
		}catch(Exception e){
			LOG.error("getSsidList Exception",e);
			// Here msg is still the empty one created above, because the service assignment is the
			// last step in the try, so only its response code is filled in.
			msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return msg;
	} 
	
	
	
	@Post
	@Mapping("/addRadius")
	public Msg addRadius(RadiusDTO radius){
		Msg msg = new Msg();
		LOG.info("http request rec:/api/v1/wireless/radius {} ",radius);
		try {
			checkObjectParamNull(radius, ErrorCode.PARAM_ERROR);	
			checkObjectParamNull(radius.getSiteId(), ErrorCode.SITE_NAME_IS_REQUIRED);	
			Site site = siteService.findSiteById(radius.getSiteId());
			// A missing row and a Site without an id are both treated as a nonexistent site; the
			// same test guards each site-scoped handler below.
			if(site==null||site.getId()==null){
				throw new ParamException(ErrorCode.SITE_NOT_EXISTS);
			}
			if(!radius.getPriPort().equalsIgnoreCase(radius.getSndPort())){
				throw new  ParamException(ErrorCode.RADIUS_IP_PORT_VALIDATE);
			}
			if(radius.getPriIpAddr().equalsIgnoreCase(radius.getSndIpAddr())){
				throw new  ParamException(ErrorCode.RADIUS_IP_PORT_VALIDATE);
			}
			msg = wirelessService.addRadius(radius,null);
		} catch (ParamException e){
			LOG.error("add radius ParamException",e);
			msg = e.getMsg();
		} catch(Exception e){
			LOG.error("add radius error",e);
			msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		LOG.info("WirelessController addRadius response {} ", msg);
		return msg;
	}
	
	@Get
	@Mapping("/getRadius")
	public Msg getRadius(long siteId){
		Msg msg = new Msg();
		LOG.info("http request rec:/api/v1/wireless/getRadius {} ",siteId);
		try {
			// Because siteId is a primitive here, it is never null, so only the zero case can fail
			// this check.
			checkNumberParamNullOrZore(siteId,  ErrorCode.PARAM_ERROR);
			Site site = siteService.findSiteById(siteId);
			if(site==null||site.getId()==null){
				throw new ParamException(ErrorCode.SITE_NOT_EXISTS);
			}
			msg = wirelessService.getRadiusBySite(siteId);
		} catch (ParamException e){
			LOG.debug("get radius ParamException",e);
			msg = e.getMsg();
		} catch(Exception e){
			LOG.error("get radius error",e);
			msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		LOG.info("WirelessController getRadius response {} ", msg);
		return msg;
	}
	
	@Delete
	@Mapping("/deleteRadius")
	public Msg deleteRadiusInfo(RadiusDTO radius) {
		Msg msg=new Msg();
		LOG.info("http request rec:/api/v1/wireless/deleteRadius {} ",radius.getId());
		try {
			checkObjectParamNull(radius, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(radius.getSiteId(), ErrorCode.SITE_NAME_IS_REQUIRED);
			Site site=siteService.findSiteById(radius.getSiteId());
			if(site==null||site.getId()==null){
				throw new ParamException(ErrorCode.SITE_NOT_EXISTS);
			}
			msg=wirelessService.deleteRadiusInfo(radius);
		} catch (ParamException e) {
			LOG.error("deleteRadiusInfo error",e);
			e.printStackTrace();
			msg = e.getMsg();
		} catch (Exception e) {
			LOG.error("deleteRadius list Exception",e);
			msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);;
		}
		LOG.info("WirelessController deleteRadiusInfo response {} ", msg);
		return msg;
	}	
	
	@Post
	@Mapping("/createSSID")
	public Msg createSSID(SSID ssid, List<MPSK> mpskList) {

		LOG.info("http request rec:/ac/api/v1/wireless/createSSID ssid: {}, mpskList: {}", ssid, mpskList);
		Msg msg=new Msg();
		try {
			checkObjectParamNull(ssid, ErrorCode.PARAM_ERROR);
			Site site = siteService.findSiteById(ssid.getSiteId());
			if(site==null||site.getId()==null){
				throw new ParamException(ErrorCode.SITE_NOT_EXISTS);
			}	
			
			// If MPSK is enabled, we must have a list of users
			if (ssid.getIsMPSK() == 1 && (mpskList == null || mpskList.isEmpty())) {
				throw new ParamException(ErrorCode.PARAM_ERROR);
			}
			
			msg=wirelessService.createSSID(ssid, mpskList);
		}catch(ParamException pe){
			pe.printStackTrace();
			msg = pe.getMsg();
		}catch(Exception e){
			LOG.error("Wireless createSSID Exception",e);
			msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);;
		}
		return msg;
	} 
	
		
	@Delete
	@Mapping("/deleteSSID")
	public Msg deleteSSID(Long id){
		LOG.info("http request rec:/ac/api/v1/wireless/deleteSSID id {}", id);
		Msg msg = new Msg();
		try {
			checkNumberParamNullOrZore(id, ErrorCode.PARAM_ERROR);
			// Only the SSID id is checked; no site lookup happens before the service is asked to
			// delete it.
			msg = wirelessService.deleteSSID(id);
		} catch (ParamException pe) {
			pe.printStackTrace();
			msg = pe.getMsg();
		} catch (Exception e) {
			LOG.error("Wireless delete deleteSSID", e);
			msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);;
		}
		return msg;
	}
	
	
	@Post
	@Mapping("/updateSSID")
	public Msg updateSSID(SSID ssid, List<MPSK> mpskList) {

		LOG.info("http request rec:/ac/api/v1/wireless/updateSSID ssid: {}, mpskList: {}", ssid, mpskList);
		Msg msg=new Msg();
		try {
			checkObjectParamNull(ssid, ErrorCode.PARAM_ERROR);
			
			// If MPSK is enabled, must have a list of users
			if (ssid.getIsMPSK() == 1 && (mpskList == null || mpskList.isEmpty())) {
				throw new ParamException(ErrorCode.PARAM_ERROR);
			}
			
			Site site = siteService.findSiteById(ssid.getSiteId());
			if(site==null||site.getId()==null){
				throw new ParamException(ErrorCode.SITE_NOT_EXISTS);
			}
			msg=wirelessService.updateSSID(ssid, mpskList, false);
		}catch(ParamException pe){
			pe.printStackTrace();
			msg = pe.getMsg();
		}catch(Exception e){
			LOG.error("Wireless updateSSID Exception",e);
			msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);;
		}
		return msg;
	}
	 
	
	@Post
	@Mapping("/syncSSID")
	public Msg syncSSID(Long siteId, String serial) {

		LOG.info("http request rec:/ac/api/v1/wireless/syncSSID siteId:{}, serial:{}", siteId, serial);
		Msg msg = new Msg();
		try {
			checkObjectParamNull(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);

			Site site = siteService.findSiteById(siteId);
			if (site == null || site.getId() == null) {
				throw new ParamException(ErrorCode.SITE_NOT_EXISTS);
			}
			// The SSID/MPSK sync and the mesh configuration run one after the other, and the mesh
			// call runs even if the first result carries an error code. On a normal return, the
			// reply is the SSID/MPSK sync Msg.
			msg = wirelessService.syncSsidMpskConfigs(siteId, serial);
			Msg syncFrMesh = deviceService.frMeshConfig(serial,siteId);
			// The reply's code is reset to SUCCESS only when both results carry code 0; the mesh
			// result is not otherwise copied into the reply. If frMeshConfig throws, UNKONOW_ERROR
			// overwrites the code on the SSID sync Msg already held in msg.
			if(syncFrMesh.getResp().getRespCode() == 0 && msg.getResp().getRespCode() == 0){
				msg.getResp().setRespCode(ErrorCode.SUCCESS);
			}

		} catch (ParamException pe) {
			pe.printStackTrace();
			msg = pe.getMsg();
		} catch (Exception e) {
			LOG.error("Wireless syncSSID Exception", e);
			msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);;
		}
		return msg;
	}
	
	@Post
	@Mapping("/getSiteSSIDClientCount")
	public Msg getSiteSSIDClientCount(Long siteId) {

		LOG.info("http request rec:/ac/api/v1/wireless/getSiteSSIDClientCount siteId:{}", siteId);
		Msg msg = new Msg();
		try {
			checkObjectParamNull(siteId, ErrorCode.PARAM_ERROR);
			Site site = siteService.findSiteById(siteId);
			if (site == null || site.getId() == null) {
				throw new ParamException(ErrorCode.SITE_NOT_EXISTS);
			}
			msg = wirelessService.getSiteSSIDClientCount(siteId);
		} catch (ParamException pe) {
			pe.printStackTrace();
			msg = pe.getMsg();
		} catch (Exception e) {
			LOG.error("Wireless getSiteSSIDClientCount Exception", e);
			msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);;
		}
		return msg;
	}

	
	@Get
	@Mapping("/getMPSKList")
	public Msg getMPSKList(Long siteId){
		LOG.info("http request rec:/ac/api/v1/wireless/getMPSKList siteid {}",siteId);
		Msg msg=new Msg();
		try {
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			msg=wirelessService.getMPSKList(siteId);
		}catch(ParamException pe){
			pe.printStackTrace();
			msg = pe.getMsg();
		}catch(Exception e){
			LOG.error("getMPSKList Exception",e);
			msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);;
		}
		return msg;
	} 
	
	@Delete
	@Mapping("/deleteMPSK")
	public Msg deleteMPSK(Long siteId, Long id){
		LOG.info("http request rec:/ac/api/v1/wireless/deleteMPSK id {}", id);
		Msg msg = new Msg();
		try {
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkNumberParamNullOrZore(id, ErrorCode.PARAM_ERROR);
			// Both ids must be non-zero. The site id is handed to the service together with the
			// entry id instead of being looked up here.
			msg = wirelessService.deleteMPSK(siteId, id);
		} catch (ParamException pe) {
			pe.printStackTrace();
			msg = pe.getMsg();
		} catch (Exception e) {
			LOG.error("Wireless delete deleteSSID", e);
			msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);;
		}
		return msg;
	}
	
	@Post
	@Mapping("/configWireless")
	public Msg configWireless(Long siteId, Wireless wireless, ApLocation apLocation) {
		LOG.info("http request rec:/ac/api/v1/wireless/configWireless siteId:{}, wireless: {}", siteId, wireless);
		Msg msg = new Msg();
		try {
			checkObjectParamNull(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(wireless, ErrorCode.PARAM_ERROR);
			
			Site site = siteService.findSiteById(siteId);
			if (site == null || site.getId() == null) {
				throw new ParamException(ErrorCode.SITE_NOT_EXISTS);
			}
			// The global SSID step runs first. The location is saved only when that step returns
			// code 0 and apLocation is non-null, and then the location Msg replaces the SSID
			// result as the reply. With a null apLocation or a non-zero code, the reply is the
			// SSID step's Msg.
			msg = wirelessService.validateAndCreateGlobalSSID(site, wireless);
			if(msg.getResp().getRespCode() == 0) {
			    if(apLocation != null) {
				msg = wirelessService.saveApLocation(site.getId(), apLocation);
			    }
			}
		} catch (ParamException pe) {
			pe.printStackTrace();
			msg = pe.getMsg();
		} catch (Exception e) {
			LOG.error("Wireless configWireless Exception", e);
			msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);;
		}
		return msg;
	}
	    @Post
	    @Mapping("/setApLocation")
	    public Msg setApRegion(Long siteId,ApLocation location) {
		Msg msg=new Msg();
		LOG.info("http request rec:/api/v1/wireless/setApLocation {} ",location);
		try {
			checkObjectParamNull(location,  ErrorCode.PARAM_ERROR);
			// The location must carry its own siteId, yet the lookup and the save below use the
			// separate siteId request parameter, and the two values are never compared.
			checkObjectParamNull(location.getSiteId(), ErrorCode.SITE_NAME_IS_REQUIRED);
			Site site = siteService.findSiteById(siteId);
			if(site==null||site.getId()==null){
				throw new ParamException(ErrorCode.SITE_NOT_EXISTS);
			}
			msg = wirelessService.saveApLocation(siteId, location);
		} catch (ParamException e) {
			LOG.error("add region ParamException",e);
			msg = e.getMsg();
		} catch(Exception e){
			LOG.error("add region error",e);
			msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		LOG.info("WirelessController setApRegion response {} ", msg);
		return msg;
	}
	    
	     @Get
	    @Mapping("/getApRegion")
	    public Msg getApRegion(long siteId){
		Msg msg = new Msg();
		LOG.info("http request rec:/api/v1/wireless/getApRegion {} ",siteId);
		try {
			// As in getRadius, the primitive siteId can only fail the zero check, and the site
			// must exist before the stored location is read.
			checkNumberParamNullOrZore(siteId,  ErrorCode.PARAM_ERROR);
			Site site = siteService.findSiteById(siteId);
			if(site==null||site.getId()==null){
				throw new ParamException(ErrorCode.SITE_NOT_EXISTS);
			}
			msg = wirelessService.getLocationBySite(siteId);
		} catch (ParamException e){
			LOG.debug("get region ParamException",e);
			msg = e.getMsg();
		} catch(Exception e){
			LOG.error("get radius error",e);
			msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);;
		}
		LOG.info("WirelessController getApRegion response {} ", msg);
		return msg;
	}
	    
	     @Get
	 	@Mapping("/vlanListTrial")
	 	public Msg getSsidList(Long siteId) {
	 		LOG.info("http request rec:/ac/api/v1/wireless/vlanListTrial siteid {}", siteId);
		   
	 		Msg msg = new Msg();
	 		try {
	 			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
	 			msg = wirelessService.getApVlans(siteId);
	 		} catch (ParamException pe) {		
	 			LOG.error("ParamException Exception", pe);
	 			msg = pe.getMsg();
	 		} catch (Exception e) {
	 			LOG.error("Genral Exception", e);
	 			msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
	 		}
	 		return msg;
	 	}
}
