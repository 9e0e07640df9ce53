/*
 * Serves the HTTP endpoints for switch and access-point firmware work: reboot prompts and delayed
 * reboots, task status, group and single-device upgrades, manual firmware upload and removal, and
 * group activation and scheduling. Most handlers build a Msg and pass the real work to
 * SwitchUpgradeService. A FlowException or ParamException is turned into that exception's own Msg,
 * and other exceptions set an error code on the fresh Msg. A manual upload is written to a
 * temporary file and fingerprinted by MD5, then copied with a description file into a per-product
 * manual folder under the firmware work directory. apUpload and checkInFirmwareDir serve that
 * upload path.
 */
package com.torvilor.avcontroller.controller;

import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.UpgradeDto;
import com.torvilor.avcontroller.dto.UpgradeGroupDTO;
import com.torvilor.avcontroller.dto.UpgradeTaskDTO;
import com.torvilor.avcontroller.dto.UpgradeTaskDetailDTO;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.UpgradeGroup;
import com.torvilor.avcontroller.pojo.UpgradeTask;
import com.torvilor.avcontroller.pojo.UpgradeTaskDetail;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchUpgradeService;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.upgrade.UpgradeDesc;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.FileUtils;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.exceptions.FlowException;
import com.torvilor.exceptions.ParamException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Controller;
import org.noear.solon.annotation.Get;
import org.noear.solon.annotation.Inject;
import org.noear.solon.annotation.Mapping;
import org.noear.solon.annotation.Post;
import org.noear.solon.core.handle.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/***
 * 
 * group upgrade / single upgrade / delay reboot / manual firmware
 *
 */
@Controller
@Mapping("/ac/api/v1/upgrade")
public class UpgradeController extends BaseController{
	private static Logger LOG = LoggerFactory.getLogger(UpgradeController.class);
	@Inject
	SwitchUpgradeService switchUpgradeService;
	@Inject
	DeviceService deviceService ;

	@Inject
	SiteService siteService ;
	
	/**
	 * Builds the reboot prompt. It refuses when the running-detail list has more than one entry.
	 * Otherwise it returns the given serial as rebootSingle and, when more than one detail waits
	 * for reboot, all of their serials as rebootAll.
	 */
	@Post
	@Mapping("/prereboot")
	public Msg prereboot(String serial){
		Msg m = new Msg();  
		
		try{
			List<UpgradeTaskDetail> runningUpgradeTask =switchUpgradeService.getRunningUpgradeTaskDetails() ;
			// A list of zero or one running detail passes; two or more raise CAN_NOT_REBOOT, and
			// the catch below replaces the reply with that exception's Msg.
			if(runningUpgradeTask !=null && runningUpgradeTask.size()>1) {
				throw new FlowException(ErrorCode.CAN_NOT_REBOOT);
			}
			
			List<UpgradeTaskDetailDTO>  waitRebootTask = switchUpgradeService.getWaitRebootUpgradeTaskDetails() ;
			if(waitRebootTask!=null) {
				m.setRespCode(ErrorCode.SUCCESS);
				Map map = new HashMap();
				map.put("rebootSingle", serial);
				// Serials are collected from every waiting detail but attached only when there are
				// at least two, so a single waiting device yields only rebootSingle.
				List collect = waitRebootTask.stream().map(UpgradeTaskDetail::getSerial).collect(Collectors.toList()) ;
				if(waitRebootTask.size()>1) {
					map.put("rebootAll", collect);
				}
				m.put("reboot", map);
			}
			// msg is set to an empty string either way; when the service returns null for waiting
			// details, no reboot key is added.
			m.put("msg", "");
		}catch(FlowException e) {
			m = e.getMsg() ;
		}
		
		return m ;
	}
	
	
	/**
	 * Hands the chosen serials straight to delayReboot; nothing is caught here, so a service
	 * exception propagates instead of becoming an error code.
	 */
	@Post
	@Mapping("/reboot")
	public Msg reboot(String[] serial ){
		Msg m = new Msg();

		switchUpgradeService.delayReboot(serial );
		
		return m ;
	}
	/**
	 * Same delayed-reboot call without a serial filter, covering whatever the service treats as
	 * pending.
	 */
	@Post
	@Mapping("/rebootIfNeed")
	public Msg reboot(){
		Msg m = new Msg();
		switchUpgradeService.delayRebootAll();
		return m ;
	}
	
	/**
	 * For any id other than the pseudo id, the stored task and its detail DTOs are fetched by that
	 * id and wrapped in one UpgradeTaskDTO.
	 */
	@Post
	@Mapping("/taskInfo")
	public Msg getUpgradeTaskInfo(long taskId){
		Msg m = new Msg();
		// -9999 is a pseudo task that lists all details waiting for reboot
		if(taskId == -9999L) {
			// The synthetic task gets fixed field values so UpgradeTaskDTO can wrap it exactly
			// like a stored task.
			UpgradeTask upgradeTask = new UpgradeTask();
			upgradeTask.setStatus(2);
			upgradeTask.setId(-9999L);
			upgradeTask.setRebootType(2);
			upgradeTask.setTaskType(3);
			upgradeTask.setModel("");
			
			List<UpgradeTaskDetailDTO>  upgradeTaskDescs = switchUpgradeService.getWaitRebootUpgradeTaskDetails() ;
			UpgradeTaskDTO taskDTO = new UpgradeTaskDTO(upgradeTask);
			taskDTO.setDetails(upgradeTaskDescs);
			m.put("task", taskDTO);
		}else {
			UpgradeTask upgradeTask = switchUpgradeService.getUpgradeTask(taskId);
			List<UpgradeTaskDetailDTO>  upgradeTaskDescs = switchUpgradeService.getUpgradeTaskDescsDtos(taskId);
			UpgradeTaskDTO taskDTO = new UpgradeTaskDTO(upgradeTask);
			taskDTO.setDetails(upgradeTaskDescs);
			m.put("task", taskDTO);
		} 
		return m ;
	}
	

	/**
	 * Starts an upgrade for every device of one product family in a site. The model is reduced to
	 * a product, the site must hold such devices and must exist, and then a task of type 3 is
	 * created and the group's schedule is reset.
	 */
	@Post
	@Mapping("/groupUpgrade")
	public Msg groupUpgrade(Long siteid ,  String model, int imagetype,int reboottype ){
		Msg m = new Msg(); 
		LOG.info("http request rec:/api/v1/device/groupUpgrade   {} ,{} ,{}",siteid,model,imagetype);  
		try {
			checkObjectParamNull(siteid, ErrorCode.SITE_ID_IS_REQUIRED);
			checkObjectParamNull(model, ErrorCode.DEVICE_SN_IS_REQUIRED);
			List<UpgradeDesc> pros = new ArrayList<>();

			String product = UpgradeCheck.getProduct(model);	
			// Devices are looked up before the site, so an unknown site id with no matching
			// devices reports NO_DEVICE rather than SITE_NOT_EXISTS.
			List<Device> devicesBySite = siteService.getDevicesBySite(siteid ,product);
			if(devicesBySite==null || devicesBySite.size()==0) {
				throw new FlowException(ErrorCode.NO_DEVICE);
			}
			Site site =siteService.findSiteById(siteid) ;
			if(site==null || site.getId()==null) {
				throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
			}
			// imagetype 1 is refused when any old M4500 is in the group
			if(imagetype==1 && "M4500".equalsIgnoreCase(product) ) {
				// The first device that checkM4500Old flags ends the request with DENY_M4500_OLD,
				// before any task is created.
				for(Device d: devicesBySite) {
					if(imagetype==1 && UpgradeCheck.checkM4500Old(d)) {
						m.setRespCode(ErrorCode.DENY_M4500_OLD);
						return m ;
					} 
				}
			}
			switchUpgradeService.createUpgradeTask(siteid ,   3, reboottype ,product  ,imagetype) ;
			// Runs only after createUpgradeTask returns; an exception there skips the group
			// schedule reset.
			UpgradeGroup upgradeGroup = switchUpgradeService.getgroup(siteid, product);
			upgradeGroup.setSchedule(0L);
			upgradeGroup.setScheduleFirmware(0);
			switchUpgradeService.updateGroup(upgradeGroup);
		} catch (FlowException e) {
			// FlowException supplies its own Msg; any other exception is logged and reported as
			// UNKONOW_ERROR.
			m =e.getMsg () ; 
		} catch (Exception e) {
			LOG.error("groupUpgrade   error", e);
			m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		} 
	
		return m ;
	}
	/**
	 * Upgrades one device by serial. The device and its site must exist and the old-M4500 check
	 * must pass. An UpgradeDto built from the device record is then passed as a one-element list
	 * to createUpgradeTask with task type 1.
	 */
	@Post
	@Mapping("/singleUpgrade")
	public Msg singleUpgrade( String  serial,  int imagetype,int reboottype){
		Msg m = new Msg(); 
		LOG.info("http request rec:/api/v1/device/singleUpgrade   {} ,{} ,{}",serial,imagetype);  
		try {
			checkObjectParamNull(serial, ErrorCode.SITE_ID_IS_REQUIRED);
			Device d = deviceService.getDeviceBySn(serial);
			if(d==null || StringUtil.isEmpty(d.getSerial())) {
				throw new FlowException(ErrorCode.DEVICE_NOT_EXISTS);
			}
			List<UpgradeDto> devices =new ArrayList<>();
			Site site =siteService.findSiteById(d.getSiteId()) ;
			if(site==null || site.getId()==null) {
				throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
			}
			
	
					
			// Unlike the group path, this check does not first test the product, so any device
			// that checkM4500Old flags is refused for imagetype 1.
			if(imagetype==1 &&  UpgradeCheck.checkM4500Old(d) ) {
				m.setRespCode(ErrorCode.DENY_M4500_OLD);
				return m ;
			} 
			
			// The site password is held encoded and is decoded with the key from
			// Constants.getVerionMd5 before being placed on the DTO as psd.
			String password = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
			final UpgradeDto  upgradeDto = new UpgradeDto () ;  
			upgradeDto.setUser("admin");
			upgradeDto.setSerial(d.getSerial());
			upgradeDto.setVersion(d.getFwVersion()); 
			upgradeDto.setAvuiVserion(d.getAvuiVersion());
			upgradeDto.setPackageVersion(d.getPackageVersion());
			upgradeDto.setPsd(password);
			upgradeDto.setModel(d.getSwitchModel());
			upgradeDto.setIp(d.getIpAddress()); 
			devices.add(upgradeDto) ;  
			
			// Product comes from the device's own switch model, not from a request parameter.
			String product = UpgradeCheck.getProduct(d.getSwitchModel());
			switchUpgradeService.createUpgradeTask( devices,   1,  reboottype, product  ,imagetype  ,0L) ;
		} catch (FlowException e) {
			m =e.getMsg () ; 
		} catch (Exception e) {
			LOG.error("groupUpgrade   error", e);
			m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		} 
	
		return m ;
	}
	/**
	 * Stores an uploaded image as the manual firmware for one product. WBE and PR460X models go to
	 * apUpload. GS/MS models must send a .bix file stored as manualFirmware.bix, and every other
	 * model is stored as manualFirmware.stk, each beside a description file. The temporary file is
	 * deleted in finally on every exit path.
	 */
	@Post
	@Mapping(path = "/manualFirmware", multipart = true)
	public Msg manualFirmware(UploadedFile file,String  fwname ,  String avuiversion, String fwversion, String model){
		Msg m = new Msg(); 
		String fwFileName ="" ; 
		String fn = "" ; 
		String filemd5 = "";
		// A random UUID name keeps concurrent uploads from writing to the same temporary file.
		String tmppath =  "firmware"+"/"+UUID.randomUUID().toString();
		File tmp = new File(tmppath);
		try {
			checkObjectParamNull(fwname, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(file, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(model, ErrorCode.PARAM_ERROR);
			LOG.info("http request rec:/api/v1/device/manualFirmware   {} ,{} {}",file.getName(),fwname,fwversion,avuiversion);  
			file.transferTo(tmp);
			// The client's version parameters are overridden: the avui and package versions become
			// 0.0.0, and the firmware version becomes fwname.
			avuiversion="0.0.0";
			String packageVersion="0.0.0";
			fwversion=fwname ; 
			LOG.debug(
					"ManualFirmware_check :: model: {}, fileName: {} ,fwname: {}, fwversion: {}, avuiversion: {}, packageVersion:{}",
					model, file.getName(), fwname, fwversion, avuiversion, packageVersion);
			if(tmp.exists()) {
				String product = UpgradeCheck.getProduct(model);
				filemd5=FileUtils.getFileMD5(tmp);
				//Access point and router firmware
				if (model.contains("WBE") || model.contains("PR460X")){
					fwFileName = file.getName();
					// WBE is tested first, so a model containing both markers is stored as
					// manualFirmware.tar.
					if (model.contains("WBE")) {
						m= apUpload(product, fwFileName, filemd5, m, tmp, fwversion, "manualFirmware.tar");	
						return m ; 
					}else if(model.contains("PR460X")) {
						m= apUpload(product, fwFileName, filemd5, m, tmp, fwversion, "manualFirmware.bin");	
					}
					return m ;
				}
				LOG.debug("ManualFirmware NOT in AP and Router..");
				String stk="" ; 
				String desc="" ; 
				// The prefix test ignores case. For example, model gs110 sets b, requires .bix and
				// uses the product folder name exactly as returned, while other models use the
				// lower-cased product folder.
				boolean b = model.toUpperCase().startsWith("GS")||model.toUpperCase().startsWith("MS");
				if( b) {
					if(!file.getName().endsWith(".bix")) {
						throw new FlowException(ErrorCode.UNSUPORT_FILE_FOMAT) ;
					}
					fn = "manualFirmware"+".bix" ; 
					stk =Constants.firmware_workdir+File.separator+product+File.separator+"manual"+File.separator+fn ; 
					desc =Constants.firmware_workdir+File.separator+product+File.separator+"manual"+File.separator+Constants.FW_DESC_FILENAME ; 
						
				}else {
					fn = "manualFirmware"+".stk" ; 
					stk =Constants.firmware_workdir+File.separator+product.toLowerCase()+File.separator+"manual"+File.separator+fn ; 
					desc =Constants.firmware_workdir+File.separator+product.toLowerCase()+File.separator+"manual"+File.separator+Constants.FW_DESC_FILENAME ; 
				}
				
				// Both target paths must resolve inside the firmware work directory before any
				// file is read, deleted or written.
				checkInFirmwareDir(stk);
				checkInFirmwareDir(desc);
				LOG.debug("ManualFirmware stk: {}, desc: {}", stk, desc);
				File of = new File(stk) ;
				// If an image is already stored and its description records the same MD5 (case
				// ignored), the request succeeds without rewriting; otherwise the old image must
				// be deletable or FIRMWARM_IN_USE is thrown.
				if(of.exists()) {
					UpgradeDesc upgradeDesc = UpgradeCheck.parseDesc(new File(desc));
				    LOG.info("ManualFirmware upgradeDesc: {}", upgradeDesc);
					if(upgradeDesc!=null && filemd5.equalsIgnoreCase(upgradeDesc.getMd5sum())){
						return m ;
					}
					boolean deleted = of.delete();
					if(!deleted) {
						throw new FlowException(ErrorCode.FIRMWARM_IN_USE) ;
					}
				}
				LOG.debug("ManualFirmware filemd5: {}, product: {}, tmp.length: {}", filemd5, product, tmp.length());

				UpgradeDesc d  = new UpgradeDesc() ; 
				d.setMd5sum(filemd5);
				
				// Only GS/MS images get a file type, taken from the description object's own
				// smart-switch type.
				if(b) {
					d.setFiletype(d.getSmartSwitchType()); 
				}
				d.setModel(product);
				d.setSize(tmp.length());
				d.setType("manual");
				d.setVersion(fwversion);
				d.setAvuiVersion(avuiversion);
				d.setAvuiminversion(avuiversion);
				d.setPackageVersion(packageVersion);  
				LOG.debug("ManualFirmware_End stk: {} \n, absolutePath: {} \n, UpgradeDesc:{} ", stk, tmp.getAbsolutePath(),ONode.stringify(d));
				// The image is copied into place first, and then its description is written beside
				// it.
				FileUtils.copy(tmp.getAbsolutePath(), stk);
				FileUtils.writeText(desc, d.toFile(), false);

				
			}else {
				throw new FlowException(ErrorCode.FILE_NOT_EXISTS) ;
			}
		}catch(ParamException e ){
			m = e.getMsg() ; 
		}catch (FlowException e) {
			m =e.getMsg () ; 
		} catch (Exception e) {
			LOG.error("groupUpgrade   error", e);
			m.getResp().setRespCode(ErrorCode.FIRMWARE_UPGRADE_FAILED);
		} finally {
			tmp.delete();
		}
		return m ;
	}

	/**
	 * Stores an access-point or router image under the lower-cased product's manual folder with
	 * the given file name. It applies the same rules as the switch path: skip when the MD5
	 * matches, otherwise delete or throw FIRMWARM_IN_USE. The description sets both version and
	 * avui version to fwversion and records the uploaded file's original name. The incoming Msg is
	 * returned unchanged.
	 */
	public Msg apUpload(String product, String fileName, String filemd5, Msg msg, File tmp, String fwversion, String fn) throws FlowException {
		Msg m = msg;
		String tarFile = Constants.firmware_workdir + File.separator + product.toLowerCase() + File.separator + "manual" + File.separator + fn;
		String desc = Constants.firmware_workdir + File.separator + product.toLowerCase() + File.separator + "manual" + File.separator + Constants.FW_DESC_FILENAME;
		checkInFirmwareDir(tarFile);
		checkInFirmwareDir(desc);
		File of = new File(tarFile);
		if (of.exists()) {
			UpgradeDesc upgradeDesc = UpgradeCheck.parseDesc(new File(desc));
			if (upgradeDesc != null && filemd5.equalsIgnoreCase(upgradeDesc.getMd5sum())) {
				return m;
			}
			boolean deleted = of.delete();
			if (!deleted) {
				throw new FlowException(ErrorCode.FIRMWARM_IN_USE);
			}
		}
		UpgradeDesc d = new UpgradeDesc();
		d.setMd5sum(filemd5);
		d.setModel(product);
		d.setSize(tmp.length());
		d.setType("manual");
		d.setVersion(fwversion);
		d.setAvuiVersion(fwversion);
		d.setFileName(fileName);
		FileUtils.copy(tmp.getAbsolutePath(), tarFile);
		FileUtils.writeText(desc, d.toFile(), false);
		return m;
	}

	/**
	 * Resolves the work directory and the path to canonical form, which removes .. segments and
	 * follows links. It then requires the target to lie under the base, compared by whole path
	 * components. For example, with base /fw, /fw/x/manual/a.bix passes, while /fw/../etc/a and
	 * /fwother/a fail. An IOException while resolving also raises PARAM_ERROR.
	 */
	private static void checkInFirmwareDir(String path) throws FlowException {
		try {
			File base = new File(Constants.firmware_workdir).getCanonicalFile();
			File target = new File(path).getCanonicalFile();
			if (!target.toPath().startsWith(base.toPath())) {
				throw new FlowException(ErrorCode.PARAM_ERROR);
			}
		} catch (IOException e) {
			throw new FlowException(ErrorCode.PARAM_ERROR);
		}
	}
	
	/**
	 * Deletes a product's manual image and description, picking .bix under the product folder for
	 * gs/ms models and .stk under the lower-cased folder otherwise; files that are absent are
	 * skipped.
	 */
	@Post
	@Mapping(path = "/removeManualFirmware", multipart = true)
	public Msg removeManualFirmware( String model){
		Msg m = new Msg(); 
		try {
			checkObjectParamNull(model, ErrorCode.PARAM_ERROR);
			LOG.info("http request rec:/api/v1/device/removeManualFirmware   {} ,{} {}",model);  

			String product = UpgradeCheck.getProduct(model);
			String stk="" ; 
			String desc="" ; 
			if(model.toLowerCase().startsWith("gs")||model.toLowerCase().startsWith("ms")) {
				String fn = "manualFirmware"+".bix" ; 
				stk =Constants.firmware_workdir+File.separator+product+File.separator+"manual"+File.separator+fn ; 
				desc =Constants.firmware_workdir+File.separator+product+File.separator+"manual"+File.separator+Constants.FW_DESC_FILENAME ; 
					
			}   else {
				String fn = "manualFirmware"+".stk" ; 
				stk =Constants.firmware_workdir+File.separator+product.toLowerCase()+File.separator+"manual"+File.separator+fn ; 
				desc =Constants.firmware_workdir+File.separator+product.toLowerCase()+File.separator+"manual"+File.separator+Constants.FW_DESC_FILENAME ; 
				}

			checkInFirmwareDir(stk);
			checkInFirmwareDir(desc);
			File of = new File(stk) ;
			if(of.exists()) {
				of.delete();
			}
			File of2 = new File(desc) ;
			if(of2.exists()) {
				of2.delete();
			}
		}catch(ParamException e ){
			m = e.getMsg() ; 
		}  catch (Exception e) {
			LOG.error("groupUpgrade   error", e);
			m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return m ;
	}
	
	/**
	 * Any exception from the service is logged and reported as UNKONOW_ERROR; there is no separate
	 * FlowException branch.
	 */
	@Post
	@Mapping("/cancel")
	public Msg cancel(long taskId ){
		Msg m = new Msg(); 
		LOG.info("http request rec:/api/v1/upgrade/cancel   {} ,{} {}",taskId);  
		try {
			switchUpgradeService.cancel(taskId);
		} catch (Exception e) {
			LOG.error("groupUpgrade   error", e);
			m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		} 
		return m ;
	}

	/**
	 * siteId is passed to the service unchecked, and the resulting group DTOs are returned under
	 * groups.
	 */
	@Get
	@Mapping("/grouplist")
	public Msg grouplist(Long siteId  ){
		Msg m = new Msg(); 
		LOG.info("http request rec:/api/v1/upgrade/grouplist   {}  ",siteId);  
			try {
				List<UpgradeGroupDTO> groups = switchUpgradeService.grouplist(siteId);
				m.put("groups", groups);
			} catch (Exception e) {
				LOG.error("groupUpgrade   error", e);
				m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
			}
		return m ;
	}
	/**
	 * Passes the id and active flag to the service; any failure becomes UNKONOW_ERROR.
	 */
	@Post
	@Mapping("/active")
	public Msg active(long id,int active  ){
		Msg m = new Msg(); 
		LOG.info("http request rec:/api/v1/upgrade/active   {}   {}  {}",id,active);
			try {
				switchUpgradeService.active(id, active);
			} catch (Exception e) {
				LOG.error("groupUpgrade   error", e);
				m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
			}
		return m ;
	}
	
	/**
	 * Unlike active, a FlowException from the service is returned as its own Msg, so a rejected
	 * schedule reaches the client with its specific code.
	 */
	@Post
	@Mapping("/schedule")
	public Msg schedule(long id,int fwtype,long schedule  ){
		Msg m = new Msg(); 
		LOG.info("http request rec:/api/v1/upgrade/schedule   {}   {}  {}",id,fwtype,schedule);
			try {
				switchUpgradeService.schedule(id, fwtype ,schedule) ;
			} catch (FlowException e) {
				m = e.getMsg();
			} catch (Exception e) {
				LOG.error("groupUpgrade   error", e);
				m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
			}
		
		return m ;
	}

	/**
	 * Forwards the task id and IP to the service's access-point downgrade; failures are logged and
	 * reported as UNKONOW_ERROR.
	 */
	@Post
	@Mapping("/apDowngrade")
	public Msg apDowngrade(long taskid ,String ip ){
		Msg m = new Msg(); 
		LOG.info("http request rec:/api/v1/upgrade/apDowngrade   {}   {}",taskid,ip);
			try {
				switchUpgradeService.ap_downgrade(taskid,ip);
			} catch (Exception e) {
				LOG.error("apDowngrade   error", e);
				m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
			}
		
		return m ;
	}
}
