/*
 * Serves the HTTP endpoints for devices found by discovery: listing them, checking a single device
 * before onboarding (presetup), onboarding one device (setup) or many at once, and starting
 * firmware upgrades before onboarding. Handlers catch ParamException and FlowException and return
 * the Msg those exceptions carry, while any other exception sets a generic error code on the
 * response. DiscoveryUtil's temporary device store is shared state here: getupgradesession and
 * upgradebytelnet write entries to it, device_fw_update reads the entry by MAC or IP, and
 * doBulkOnboard removes entries by serial for devices that failed. getupgradesession must run
 * before device_fw_update for the same device.
 */
package com.torvilor.avcontroller.controller;

import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.discovery.DiscoveryUtil;
import com.torvilor.avcontroller.dto.BulkResponse;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.TmpDevice;
import com.torvilor.avcontroller.dto.UpgradeDto;
import com.torvilor.avcontroller.dto.request.BulkOnboardRequest;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.DiscoveryService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.SwitchUpgradeService;
import com.torvilor.avcontroller.service.WirelessService;
import com.torvilor.avcontroller.service.impl.ComponentManager;
import com.torvilor.avcontroller.service.impl.DoOneOnboard;
import com.torvilor.avcontroller.service.impl.ProfileServiceImpl;
import com.torvilor.avcontroller.telnet.SwitchUpgradeUtil;
import com.torvilor.avcontroller.telnet.TelnetUtil;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.utils.AESDecryption;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.LoginUtil;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.avcontroller.utils.ThreadFactoryBuilder;
import com.torvilor.exceptions.FlowException;
import com.torvilor.exceptions.ParamException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Controller;
import org.noear.solon.annotation.Get;
import org.noear.solon.annotation.Inject;
import org.noear.solon.annotation.Mapping;
import org.noear.solon.annotation.Post;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DiscoveryApi API
 */
@Controller
@Mapping("/ac/api/v1/discovery")
public class DiscoveryController extends BaseController{

	private static Logger LOG = LoggerFactory.getLogger(DiscoveryController.class);

	@Inject
	SwitchUpgradeUtil switchUpgradeUtil;

	@Inject
	DiscoveryService discoveryService;

	@Inject
	DeviceService deviceService;

	@Inject
	SiteService siteService;

	@Inject
	SwitchInterface switchInterface;

	@Inject
	SwitchUpgradeService switchUpgradeService;

	@Inject
	WirelessService wirelessService;

	@Inject
	ProfileServiceImpl profileService;

	/**
	 * get discover list
	 * 
	 * @param pageSize
	 * @param page
	 * @return
	 */
	@Get
	@Mapping("/list")
	public Msg list(Integer pageSize, Integer page, Long siteId) {
		// The Msg is created before the try so the catch block has an object to put the error code
		// on if the service call throws.
		Msg m = new Msg();
		LOG.info("http request rec:/api/v1/discovery {} ,{}", pageSize, page);
		try {
			// Defaults for paging: a null or zero pageSize becomes 10, and a null, zero or
			// negative page becomes 1. A negative pageSize is passed on unchanged. For example,
			// list(null, -3, 7) calls the service with (10, 1, 7).
			if (pageSize == null || pageSize == 0) {
				pageSize = 10;
			}

			if (page == null || page <= 0) {
				page = 1;
			}
			// siteId is passed on as given and may be null.
			m = discoveryService.list(pageSize, page, siteId);
		} catch (Exception e) {
			LOG.error("discovery list error", e);
			m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}

		return m;
	}

	/**
	 * get onboardable discovery devices
	 * 
	 * @param model
	 * @return
	 */
	@Get
	@Mapping("/bulkOnboardlist")
	public Msg bulkOnboardlist(String model) {
		Msg m = new Msg();
		LOG.info("http request rec:/api/v1/bulkOnboardlist {} ", model);
		try {
			// The model filter goes to the service unchanged, and the returned list is placed
			// under the "devices" key.
			List<DiscoveryDevices> d = discoveryService.bulkOnboardlist(model);
			m.put("devices", d);
			
		} catch (Exception e) {
			LOG.error("discovery list error", e);
			m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}

		return m;
	}
	
	/**
	 * bulk onboard
	 * 
	 * @param req
	 * @return
	 */
	@Post
	@Mapping("/bulkOnboard")
	public Msg bulkOnboard(BulkOnboardRequest req) {
		Msg m = new Msg();
		LOG.info("http request rec:/api/v1/bulkOnboard {} ", req);
		try {
			// A null request or an empty device list is rejected before the username is checked.
			// doBulkOnboard depends on this because it reads the first device without a size
			// check.
			if (req == null || (req.getDevices() == null || req.getDevices().size() == 0)) {
				throw new FlowException(ErrorCode.DISCOVERY_SETUP_SN_CANNOT_BE_NULL);
			}
			checkObjectParamNull(req.getUserName(), ErrorCode.DISCOVERY_SETUP_USERNAME_CANNOT_BE_NULL);
			if (req.getDevices() == null || req.getDevices().size() == 0) {
				throw new FlowException(ErrorCode.DISCOVERY_SETUP_SN_CANNOT_BE_NULL);
			}
			checkNumberParamNullOrZore(req.getSiteId(), ErrorCode.DISCOVERY_SETUP_SITEID_CANNOT_BE_NULL_OR0);
			
			m = doBulkOnboard(req);
			
		} catch (FlowException fe) {
			LOG.error("bulkOnboard  FlowException Error", fe);
			// The FlowException's own Msg is returned, so the client sees the specific error code
			// rather than UNKONOW_ERROR.
			return fe.getMsg();
		} catch (Exception e) {
			LOG.error("discovery list error", e);
			m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}

		return m;
	}
	/**
	 * Runs one DoOneOnboard task per device on a private pool and collects the results for up to
	 * two minutes. Results are sorted into success (code 0), upgrading (code 1) and fail (any
	 * other code, thrown task, or timeout), and the temporary-password and upgrade-status entries
	 * for every failed serial are cleared. Site-level checks use only the first device's type. A
	 * site check that fails throws FlowException before any task is submitted.
	 */
	public Msg doBulkOnboard(BulkOnboardRequest req) throws FlowException{
		Msg m = new Msg();
		// check the site password and wireless settings against the first device's type
		DiscoveryDevices d = req.getDevices().get(0);
		Site site = siteService.findSiteById(req.getSiteId());
		if ("AP".equalsIgnoreCase(d.getDeviceType()) || "Smartswitch".equalsIgnoreCase(d.getDeviceType())) {
			// The stored site password is decoded with the version key and must pass the format
			// check for both AP and Smartswitch batches.
			String sitePass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
			boolean passCheck = LoginUtil.getPasswordFormatCheck(sitePass);
			if (!passCheck) {
				throw new FlowException(ErrorCode.AP_PASSWORD_NOT_FULFILLED_THE_REQUIREMENT);
			}
			if ("AP".equalsIgnoreCase(d.getDeviceType())) {
				// AP batches also need the site's wireless settings and AP location to report
				// response code 0. Otherwise they stop with the matching error before dispatch.
				Msg wirelessConfigured = wirelessService.isWirelessConfigured(site);
				if (wirelessConfigured.getResp().getRespCode() != 0) {
					throw new FlowException(ErrorCode.WIRELESS_GSSID_NOT_CONFIGURED_FOR_SITE);
				}
				Msg regionConfigured = wirelessService.isApLocationConfigured(site);
				if (regionConfigured.getResp().getRespCode() != 0) {
					throw new FlowException(ErrorCode.AP_REGION_COUNTRY_NOT_CONFIGURED);
				}
			}
		}
		
		// The pool has 16 fixed threads and a queue of 1000. When the queue is full,
		// DiscardOldestPolicy drops the oldest queued task. A dropped task's Future never
		// completes, so its device is reported as timed out after the deadline.
		ExecutorService bulkOnboardExector = new ThreadPoolExecutor(16, 16, 0L, TimeUnit.MILLISECONDS,new LinkedBlockingQueue(1000),
				new ThreadFactoryBuilder().setNameFormat("buldOnboard-%d").build(),new ThreadPoolExecutor.DiscardOldestPolicy());
		List<Future<BulkResponse>> reslist = new ArrayList<Future<BulkResponse>>();
		List<BulkResponse> succ = new ArrayList<BulkResponse>();
		List<BulkResponse> fail = new ArrayList<BulkResponse>();
		List<BulkResponse> upgrading = new ArrayList<BulkResponse>();
		// This map links each Future back to its request device, so a task that threw can still be
		// reported with the device's name, model and serial.
		Map<Future<BulkResponse>, DiscoveryDevices> futureDevices = new HashMap<Future<BulkResponse>, DiscoveryDevices>();
		try {
		//dispatch
		for(DiscoveryDevices device:req.getDevices()) {
			// Each task gets the whole request, its own device, this controller and the site
			// loaded above.
			DoOneOnboard one = new DoOneOnboard(req,device,this, site);
			Future<BulkResponse> submit = bulkOnboardExector.submit(one);
			reslist.add(submit);
			futureDevices.put(submit, device);
		}
		
		//get result
		List<String> finish = new ArrayList<String>();
		Long startTime = System.currentTimeMillis();
		// The two-minute budget (120000 ms) is measured from the end of dispatch and is checked
		// only at the start of each pass. A pass can therefore finish past the deadline: with 16
		// pending futures, one pass can take about 16 s of waiting plus the 5 s pause.
		while(System.currentTimeMillis() - startTime < 60 * 1000 * 2) {
			Iterator<Future<BulkResponse>> iterator = reslist.iterator();
			while(iterator.hasNext()) {
				Future<BulkResponse> next = iterator.next();
            	try {
            		
					// Waits at most one second per future. A timeout or interrupt is ignored, and
					// the future stays in reslist so the next pass tries it again.
					BulkResponse res = next.get(1, TimeUnit.SECONDS);
					finish.add(res.getSerial());
					// The task's own code decides the bucket. For example, code 1 goes to
					// upgrading and code 5 goes to fail. The future is then removed so it is not
					// read again.
					if(res.getCode() == 0) {
						succ.add(res);
					}else if(res.getCode() == 1) {
						upgrading.add(res);
					}else {
						fail.add(res);
					}
					iterator.remove();
				} catch (ExecutionException e) {
					LOG.error("bulkOnboard task error", e);
					DiscoveryDevices failed = futureDevices.get(next);
					BulkResponse res = new BulkResponse();
					res.setSystemName(failed.getSystemName());
					res.setSwitchModel(failed.getSwitchModel());
					res.setSerial(failed.getSerial());
					res.setCode(ErrorCode.UNKONOW_ERROR.getCode());
					res.setError(ErrorCode.UNKONOW_ERROR.getMsg());
					finish.add(failed.getSerial());
					fail.add(res);
					iterator.remove();
				} catch (InterruptedException | TimeoutException e) {
				}
			}
            // The loop exits as soon as every future has been resolved, which skips the 5-second
            // pause.
            if(reslist.size() == 0) {
            	break;
            }
			try {
				// A 5-second pause between polling passes. If it is interrupted, the stack trace
				// is printed and polling continues.
				Thread.sleep(1000 * 5);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		
		// After the deadline, every request serial missing from finish gets a TIMEOUT fail entry.
		// The name and model are filled in when getDeviceReq finds the device; otherwise the entry
		// carries only the serial.
		if(reslist.size() > 0) {
			String[] sns = req.getDevices().stream().map(DiscoveryDevices::getSerial).toArray(String[]::new);
			List<String> collect = Arrays.stream(sns).filter(item -> !finish.contains(item)).collect(Collectors.toList());
			if(collect != null && collect.size() > 0) {
				for(String s:collect) {
					DiscoveryDevices deviceReq = getDeviceReq(req, s);
					BulkResponse res = new BulkResponse();
					if(deviceReq != null) {
						res.setSystemName(deviceReq.getSystemName());
						res.setSwitchModel(deviceReq.getSwitchModel());
						res.setSerial(deviceReq.getSerial());
						res.setCode(ErrorCode.TIMEOUT.getCode());
						res.setError(ErrorCode.TIMEOUT.getMsg());
					}else {						
						res.setSerial(s);
						res.setCode(ErrorCode.TIMEOUT.getCode());
						res.setError(ErrorCode.TIMEOUT.getMsg());
					}
					fail.add(res);
				}
			}
		}
		// Every fail entry, whether from a task result, a thrown task or a timeout, has its
		// temporary-password entry removed by serial and its upgrade status reset to 0.
		if(fail != null && fail.size() > 0) {
			for(BulkResponse response:fail) {

				DiscoveryUtil.removeTmpPas(response.getSerial());
				discoveryService.changeUpgradeStatus(response.getSerial(), 0);
			}
		}
		} finally {
		// shutdownNow runs in finally, so the per-call pool is stopped whether the method returns
		// or throws. It interrupts running tasks and drops queued ones.
		bulkOnboardExector.shutdownNow();
		}
		// The response shape is devices → {success, fail, upgrading}, each holding a list of
		// BulkResponse.
		Map devices = new HashMap();
		m.put("devices", devices);
		devices.put("success", succ);
		devices.put("fail", fail);
		devices.put("upgrading", upgrading);
		return m;
	}

	/**
	 * Linear search of the request devices by serial, ignoring case. Returns null when no device
	 * matches.
	 */
	private DiscoveryDevices getDeviceReq(BulkOnboardRequest req, String sn) {
		
		for(DiscoveryDevices device : req.getDevices()) {
			
			if(device.getSerial().equalsIgnoreCase(sn)) {
				
				return device;
			}
		}

		return null;
	}
	
	/**
	 * onboard
	 * 
	 * @param userName
	 * @param password
	 * @param siteid
	 * @return
	 */
	@Post
	@Mapping("/setup")
	public Msg setup(String userName, String password, Long siteid, Long siteId, String sn,
			int inputtype, Integer lanId) {
		Msg m = new Msg();
		
		// Both siteid and siteId are accepted. When both are given, the lowercase siteid is used.
		if (siteid == null) {
			siteid = siteId;
		}

		LOG.info("http request rec:/api/v1/setup {} ,{} ,{}", userName, siteid, sn);
		try {
			checkObjectParamNull(userName, ErrorCode.DISCOVERY_SETUP_USERNAME_CANNOT_BE_NULL);
			checkObjectParamNull(sn, ErrorCode.DISCOVERY_SETUP_SN_CANNOT_BE_NULL);
			checkNumberParamNullOrZore(siteid, ErrorCode.DISCOVERY_SETUP_SITEID_CANNOT_BE_NULL_OR0);

			// The device must exist in discovery with a non-empty serial, or DEVICE_NOT_EXISTS is
			// returned.
			DiscoveryDevices discoveryDevice = discoveryService.getDiscoveryDeviceBySn(sn);

			if (null == discoveryDevice || StringUtil.isEmpty(discoveryDevice.getSerial())) {
				throw new FlowException(ErrorCode.DEVICE_NOT_EXISTS);
			}
			// Only routers require a lanId. The check's error code is
			// ROUTER_LAN_SELECTION_MANDATORY.
			if (discoveryDevice.getDeviceType().equalsIgnoreCase("router")) {
				checkNumberParamNullOrZore(lanId, ErrorCode.ROUTER_LAN_SELECTION_MANDATORY);
			}
			if (!StringUtil.isEmpty(password)) {
				// A non-empty password from the UI is AES-decrypted with the UI version key before
				// use.
				password = AESDecryption.decrypt(Constants.getVerionUiMd5(), password);
				LOG.debug("DiscoveryController setup password decrypted");
			}
			// When the site has profile 508, only models in Constants.POLY_SUPPORT_MODELS may be
			// onboarded. Any other model gets that error code without the device being contacted.
			boolean b = profileService.hasProfile(siteid, 508L);
			if (b) {
				if (!Constants.POLY_SUPPORT_MODELS.contains(discoveryDevice.getSwitchModel())) {
					m.setRespCode(ErrorCode.POLY_AV_ONLY_SITE_CAN_ONBOARD_CSM4210PD_ONLY);
					return m;
				}
			}
			// Serials starting with "tmp_" are rejected with DEVICE_ONBOARD_FAILED.
			if(sn.startsWith("tmp_")) {			
				throw new FlowException(ErrorCode.DEVICE_ONBOARD_FAILED);
			}
			deviceService.checkIfInStacking(sn);
			Site site = siteService.findSiteById(siteid);
			// The password is chosen by inputtype. With 1, AP, Router and Smartswitch use the
			// literal "password" and other types use an empty string. With 2, the decoded site
			// password is used and the site must exist. Any other value keeps the decrypted client
			// password. For example, inputtype=1 with a Router sends "password".
			if (inputtype == 1) {
				if (discoveryDevice.getDeviceType().equalsIgnoreCase("AP")
						|| discoveryDevice.getDeviceType().equalsIgnoreCase("Router")
						|| discoveryDevice.getDeviceType().equalsIgnoreCase("Smartswitch")) {
					password = "password";
				} else {
					password = "";
				}
			} else if (inputtype == 2) {
				if (null == site || site.getId() == null) {
					throw new ParamException(ErrorCode.SITE_NOT_EXISTS);
				}
				password = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
			}
			// The setUp result becomes the response. For routers, the site's core switch is then
			// set to this serial regardless of setUp's response code.
			m = deviceService.setUp(sn, userName, password, siteid, lanId);
			//if router then set core
			if(discoveryDevice.getDeviceType().equalsIgnoreCase("Router")) {
				LOG.info("DiscoveryController setup setting router {} as core switch", sn);
				siteService.setCoreSwitch(siteid, sn);
			}
			LOG.debug("DiscoveryController setup m details {}", ONode.stringify(m));
		} catch (ParamException pe) {
			LOG.error("DiscoveryController setup ParamException Error", pe);
			return pe.getMsg();
		} catch (FlowException fe) {
			LOG.error("DiscoveryController setup FlowException Error", fe);
			return fe.getMsg();
		} catch (Exception e) {
			LOG.error("DiscoveryController setup Exception Error", e);
			// Unexpected exceptions are reported as DEVICE_ONBOARD_FAILED, not UNKONOW_ERROR.
			m.getResp().setRespCode(ErrorCode.DEVICE_ONBOARD_FAILED);
		}

		return m;
	}

	/**
	 * presetup
	 * 
	 * @param siteid
	 * @param sn
	 * @return
	 */
	@Post
	@Mapping("/presetup")
	public Msg presetup(Long siteid, String sn) {
		Msg m = new Msg();
		// The state response lives outside the per-type branches so the AP result-code logic
		// further down can reuse the state fetched earlier.
		Msg deviceStateResp = new Msg();

		LOG.info("http request rec:/api/v1/presetup {} ,{}", siteid, sn);
		try {
			checkObjectParamNull(sn, ErrorCode.DISCOVERY_SETUP_SN_CANNOT_BE_NULL);
			checkNumberParamNullOrZore(siteid, ErrorCode.DISCOVERY_SETUP_SITEID_CANNOT_BE_NULL_OR0);
			DiscoveryDevices discoveryDevice = discoveryService.getDiscoveryDeviceBySn(sn);
			LOG.info("DiscoveryDevices details"+ONode.stringify(discoveryDevice) );
			Site siteById = siteService.findSiteById(siteid);
			// The site is validated before the device. A request where both are missing therefore
			// reports SITE_NOT_EXISTS.
			if(null == siteById || siteById.getId() == null || siteById.getId() == 0) {
				throw new FlowException(ErrorCode.SITE_NOT_EXISTS);			
			}
			if (null == discoveryDevice || StringUtil.isEmpty(discoveryDevice.getSerial())) {
				throw new FlowException(ErrorCode.DEVICE_NOT_EXISTS);		
			}

			boolean b = profileService.hasProfile(siteid, 508L);
			if (b) {
				if (!Constants.POLY_SUPPORT_MODELS.contains(discoveryDevice.getSwitchModel())) {
					m.setRespCode(ErrorCode.POLY_AV_ONLY_SITE_CAN_ONBOARD_CSM4210PD_ONLY);
					return m;
				}
			}
			
			// AP devices need a site password that passes the format check and a site with
			// wireless configured.
			if("AP".equalsIgnoreCase(discoveryDevice.getDeviceType())) {
				
				String sitePass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(),
						siteById.getSitePassword());
				boolean passCheck = LoginUtil.getPasswordFormatCheck(sitePass);
				if (!passCheck) {
					throw new FlowException(ErrorCode.AP_PASSWORD_NOT_FULFILLED_THE_REQUIREMENT);
				}
				if("AP".equalsIgnoreCase(discoveryDevice.getDeviceType())) {
					Msg wirelessConfigured = wirelessService.isWirelessConfigured(siteById);
					if(wirelessConfigured.getResp().getRespCode() != 0) {
						throw new FlowException(ErrorCode.WIRELESS_GSSID_NOT_CONFIGURED_FOR_SITE);						
					}
				}
			}
			// Each device type accepts only certain reported states. AP accepts getDeviceStatus
			// "0" or "5". Router accepts "0", "2" or "5". Smartswitch needs deviceStatus.mode to
			// equal "day0". A state call with code 940099 becomes DEVICE_TIMED_OUT, and any other
			// non-zero code falls through without blocking.
			if (discoveryDevice.getDeviceType().equalsIgnoreCase("AP")) {
				deviceStateResp = switchInterface.getDeviceState(discoveryDevice.getIpAddress(),
						discoveryDevice.getDeviceType());
				if (deviceStateResp != null && deviceStateResp.getResp().getRespCode() == 0) {
					if (!deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("0")
							&& !deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5")) {
						throw new FlowException(ErrorCode.BLOCK_DEVICE_ONBOARD);
					}
				} else if(deviceStateResp.getResp().getRespCode() == 940099) {
					throw new FlowException(ErrorCode.DEVICE_TIMED_OUT);				
				}
			} else if (discoveryDevice.getDeviceType().equalsIgnoreCase("Router")) {
				deviceStateResp = switchInterface.getDeviceState(discoveryDevice.getIpAddress(),
						discoveryDevice.getDeviceType());
				if (deviceStateResp != null && deviceStateResp.getResp().getRespCode() == 0) {
					if (!deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("0")
							&& !deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("2")
							&& !deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5")) {
						throw new FlowException(ErrorCode.BLOCK_ROUTER_ONBOARD);
					}
				}else if(deviceStateResp.getResp().getRespCode() == 940099) {
					throw new FlowException(ErrorCode.DEVICE_TIMED_OUT);				
				}
			} else if (discoveryDevice.getDeviceType().equalsIgnoreCase("Smartswitch")) {
				deviceStateResp = switchInterface.getDeviceState(discoveryDevice.getIpAddress(),
						discoveryDevice.getDeviceType());
				if (deviceStateResp != null && deviceStateResp.getResp().getRespCode() == 0) {
					String deviceState = String.valueOf(((Map)deviceStateResp.get("deviceStatus")).get("mode"));
					if (!deviceState.equalsIgnoreCase("day0")) {
						throw new FlowException(ErrorCode.BLOCK_SMARTSWITCH_ONBOARD);
					}
				}else if(deviceStateResp.getResp().getRespCode() == 940099) {
					throw new FlowException(ErrorCode.DEVICE_TIMED_OUT);				
				}
				// Smartswitch uses the separate getSsPasswordFormatCheck rule on the decoded site
				// password.
				String sitePass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(),
						siteById.getSitePassword());
				boolean passCheck = LoginUtil.getSsPasswordFormatCheck(sitePass);
				if (!passCheck) {
					throw new FlowException(ErrorCode.AP_PASSWORD_NOT_FULFILLED_THE_REQUIREMENT);
				}
			}
			if (discoveryDevice.getDeviceType().equalsIgnoreCase("router")) {
				List<Device> allDevices = switchInterface.getAllDevice();
				// Onboarding is blocked if any known device of type router has a siteId equal to
				// ComponentManager.currentSiteId.
				boolean ifSiteHasRouter = allDevices.stream().anyMatch(eachDevice -> eachDevice.getDeviceType().equalsIgnoreCase("router") && eachDevice.getSiteId() == ComponentManager.currentSiteId.longValue());
				if(ifSiteHasRouter) {
					throw new FlowException(ErrorCode.ROUTER_ALREADY_IN_SITE);	
				}
			}
			deviceService.checkIfInStacking(discoveryDevice.getSerial());
			// The device IP must answer TelnetUtil.checkOnline, or CAN_NOT_ACCESS is returned.
			boolean b1 = TelnetUtil.checkOnline(discoveryDevice.getIpAddress());
			if (!b1) {
				throw new FlowException(ErrorCode.CAN_NOT_ACCESS);
			}

			// For the M4500 product, devices that checkM4500Old flags are refused with
			// DENY_M4500_OLD.
			String product = UpgradeCheck.getProduct(discoveryDevice.getSwitchModel());
			if ("M4500".equalsIgnoreCase(product)) {
				boolean b11 = UpgradeCheck.checkM4500Old(discoveryDevice);
				if (b11) {
					throw new FlowException(ErrorCode.DENY_M4500_OLD);
				}
			}

			// A successful upgrade check is rewritten to NEED_USER_INPUT, so a successful presetup
			// never returns code 0. Any non-zero code from checkNeedUpgrade is kept unless one of
			// the overrides below applies.
			m = deviceService.checkNeedUpgrade(sn);
			if (m.getResp().getRespCode() == 0) {
				m.setRespCode(ErrorCode.NEED_USER_INPUT);
			}
			// For an AP in state "5", the code becomes CONFIRM_ONBOARD_WITH_UPGRADE when
			// upgradeinfo is present, and CONFIRM_ONBOARD otherwise. This overrides whatever code
			// checkNeedUpgrade produced.
			if (discoveryDevice.getDeviceType().equalsIgnoreCase("AP")) {

				if (m.get("upgradeinfo") != null && deviceStateResp.getResp().getRespCode() == 0
						&& deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5")) {
					m.setRespCode(ErrorCode.CONFIRM_ONBOARD_WITH_UPGRADE);
				} else if (deviceStateResp.getResp().getRespCode() == 0
						&& deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5")) {
					m.setRespCode(ErrorCode.CONFIRM_ONBOARD);
				}
			}
			// A router still at NEED_USER_INPUT is switched to CONFIGURE_ROUTER_LAN, which prompts
			// for the lanId that setup requires for routers.
			if (discoveryDevice.getDeviceType().equalsIgnoreCase("router")
					&& m.getResp().getRespCode() == ErrorCode.NEED_USER_INPUT.getCode()) {
				m.setRespCode(ErrorCode.CONFIGURE_ROUTER_LAN);
			}
		} catch (ParamException pe) {
			LOG.error("DiscoveryController presetup ParamException Error", pe);
			return pe.getMsg();
		} catch (FlowException fe) {
			LOG.error("DiscoveryController presetup FlowException Error", fe);
			return fe.getMsg();
		} catch (Exception e) {
			LOG.error("DiscoveryController presetup Exception Error", e);
			m.getResp().setRespCode(ErrorCode.DEVICE_ONBOARD_FAILED);
		}
		return m;
	}

	@Post
	@Mapping("/getupgradesession")
	public Msg getupgradesession(String sn, Long siteid, String userName, String pass) {
		Msg m = new Msg();
		LOG.info("http request rec:/api/v1/getupgradesession {} ,{},{}", sn, siteid, userName);
		try {
			checkObjectParamNull(sn, ErrorCode.DISCOVERY_SETUP_SN_CANNOT_BE_NULL);
			DiscoveryDevices discoveryDevice = discoveryService.getDiscoveryDeviceBySn(sn);
			if (null == discoveryDevice || StringUtil.isEmpty(discoveryDevice.getSerial())) {
				throw new FlowException(ErrorCode.DEVICE_NOT_EXISTS);			}

			// Logs in to the device with the supplied credentials. On failure, the login Msg is
			// returned unchanged.
			Msg msg = switchInterface.checkLogin(discoveryDevice.getIpAddress(), userName, pass);
			if (msg.getResp().getRespCode() == 0) {
				String token = "";
				try{
					// The session token is read from user.session. If extraction fails, the error
					// is swallowed: the token stays empty and no "upgrade" key is added to the
					// response.
					token = String.valueOf(((Map)msg.get("user")).get("session"));
					Map hm= new HashMap();
					m.put("upgrade", hm);
					hm.put("token", token);
					LOG.debug("DiscoveryController getupgradesession token received");
				}catch(Exception e) {
					
				}
				
				TmpDevice tmp = new TmpDevice();
				tmp.setIp(discoveryDevice.getIpAddress());
				tmp.setMac(discoveryDevice.getMacAddress());
				tmp.setPass(pass);
				tmp.setSiteId(siteid);
				tmp.setUserName(userName);
				tmp.setSn(sn);
				tmp.setToken(token);
				// The same entry is stored under both the MAC and the IP, so device_fw_update can
				// find it by either. The password is stored as received. The upgrade status is
				// then set to 1.
				DiscoveryUtil.addTmpPas(discoveryDevice.getMacAddress(), tmp);
				DiscoveryUtil.addTmpPas(discoveryDevice.getIpAddress(), tmp);

				discoveryService.changeUpgradeStatus(sn,1);
			} else {
				m = msg;
			}

		} catch (ParamException pe) {
			LOG.error("DiscoveryController getupgradesession ParamException Error", pe);
			return pe.getMsg();
		} catch (FlowException fe) {
			LOG.error("DiscoveryController getupgradesession FlowException Error", fe);
			return fe.getMsg();
		} catch (Exception e) {
			LOG.error("DiscoveryController getupgradesession Exception Error", e);
			m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return m;
	}
	
	@Post
	@Mapping("/device_fw_update")
	public Msg device_fw_update(String sn) {
		Msg m = new Msg();
		LOG.info("http request rec:/api/v1/device_fw_update {} ", sn);
		try {
			checkObjectParamNull(sn, ErrorCode.DISCOVERY_SETUP_SN_CANNOT_BE_NULL);
			DiscoveryDevices discoveryDevice = discoveryService.getDiscoveryDeviceBySn(sn);
			if (null == discoveryDevice || StringUtil.isEmpty(discoveryDevice.getSerial())) {
				throw new FlowException(ErrorCode.DEVICE_NOT_EXISTS);		}

			// Needs the entry stored by getupgradesession for this MAC or IP. Without it, the call
			// fails with UNKONOW_ERROR.
			TmpDevice tmpPas = DiscoveryUtil.getTmpPas(discoveryDevice.getMacAddress(), discoveryDevice.getIpAddress());
			if(tmpPas == null) {
				throw new FlowException(ErrorCode.UNKONOW_ERROR);	
			}
			// Reboots only when the firmware update returns code 0. The reboot result is ignored,
			// and the response is the fw_update Msg.
			m = switchInterface.fw_update(tmpPas.getIp(),tmpPas.getToken());
			if(m.getResp().getRespCode() == 0) {
				switchInterface.reboot(tmpPas.getIp(),tmpPas.getToken());
			}
			

		} catch (ParamException pe) {
			LOG.error("DeviceController device_fw_update ParamException Error", pe);
			return pe.getMsg();
		} catch (FlowException fe) {
			LOG.error("DeviceController device_fw_update FlowException Error", fe);
			return fe.getMsg();
		} catch (Exception e) {
			LOG.error("DeviceController device_fw_update Exception Error", e);
			m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return m;
	}

	@Post
	@Mapping("/upgradebyavui")
	public Msg upgradebyavui(String sn,  String userName,String username,String password, Long siteid,Long siteId,
			 int inputtype) {
		// Accepts both parameter casings and delegates. userName wins over username, and siteId
		// wins over siteid.
		if(userName == null) {
			userName = username;
		}
		if(siteId == null) {
			siteId = siteid;
		}
		return upgradebytelnet(sn,userName,password, siteId,inputtype);
	}
	@Post
	@Mapping("/upgradebytelnet")
	public Msg upgradebytelnet(String sn, String userName, String password, Long siteid,
			 int inputtype) {
		Msg m = new Msg();
		// Only the password length is logged, or "0" when it is null.
		LOG.info("http request rec:/api/v1/upgradebytelnet {}  {} {} ", sn, userName,password == null ? "0":password.length());
		try {
			checkObjectParamNull(sn, ErrorCode.DISCOVERY_SETUP_SN_CANNOT_BE_NULL);
			checkObjectParamNull(userName, ErrorCode.DISCOVERY_SETUP_USERNAME_CANNOT_BE_NULL);
			if(!StringUtil.isEmpty(password)) {
				try {
					// If decryption fails, the error is ignored and the raw value is used as the
					// password.
					password = AESDecryption.decrypt(Constants.getVerionUiMd5(), password);
					LOG.debug("DiscoveryController upgradebytelnet password decrypted");
				}catch(Exception e) {
				}
			}
			Site site = siteService.findSiteById(siteid);
			if(null == site || site.getId() == null) {
				throw new ParamException(ErrorCode.SITE_NOT_EXISTS);			}
			
			DiscoveryDevices discoveryDevice = discoveryService.getDiscoveryDeviceBySn(sn);
			if (null == discoveryDevice || StringUtil.isEmpty(discoveryDevice.getSerial())) {
				throw new FlowException(ErrorCode.DEVICE_NOT_EXISTS);
			}
			String sitePassword = "";
			// With inputtype 1, the login password is "password" for AP, Router and Smartswitch
			// and empty for other types, while sitePassword holds the decoded site password. With
			// inputtype 2, both hold the decoded site password. Other values leave sitePassword
			// empty.
			if (inputtype == 1) {
				if (discoveryDevice.getDeviceType() != null && discoveryDevice.getDeviceType().equalsIgnoreCase("AP")
						|| discoveryDevice.getDeviceType().equalsIgnoreCase("Router") || 
						discoveryDevice.getDeviceType().equalsIgnoreCase("Smartswitch")) {
					password = "password";
				} else {
					password = "";
				}
				sitePassword = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
				LOG.debug("DiscoveryController upgradebytelnet sitePassword inputtype==1 loaded");
			} else if (inputtype == 2) {
				password = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());
				LOG.debug("DiscoveryController upgradebytelnet password inputtype==2 loaded");
				sitePassword=password;

			}
			boolean b1 = TelnetUtil.checkOnline(discoveryDevice.getIpAddress());
			LOG.debug("DiscoveryController upgradebytelnet b1 details {}",  b1);

			if (!b1) {
				throw new FlowException(ErrorCode.CAN_NOT_ACCESS);
			}

			// An empty password means the device must still accept its default password. If it
			// does, the "admin" password is changed to the site password, which is then used from
			// here on. For example, inputtype 1 on an unlisted type goes through the default
			// check, then the password change, then password = sitePassword.
			if (StringUtil.isEmpty(password)) {
				boolean b = deviceService.checkDefaultPwd(discoveryDevice.getIpAddress());
				if (!b) {
					throw new FlowException(ErrorCode.LOGIN_FAIL_USER_ERROR_CODE);
				}
				switchInterface.modifyNewDevicePwd(discoveryDevice.getIpAddress(), "admin",
						sitePassword, "");
				
				password = sitePassword;
			}
			if (!StringUtil.isEmpty(password)) {
				// For a Smartswitch, the password is replaced with the SSPassword returned by
				// smartSwitchPwd. Other types must pass checkSitePwd with the current password. A
				// failure in either case is reported as LOGIN_FAIL_USER_ERROR_CODE.
				if (discoveryDevice.getDeviceType().equalsIgnoreCase("Smartswitch")) {
					Msg SSmsg = deviceService.smartSwitchPwd(discoveryDevice.getIpAddress(), password);
					if (SSmsg.getResp().getRespCode() == 0) {
						password = SSmsg.get("SSPassword").toString();
					} else {
						throw new FlowException(ErrorCode.LOGIN_FAIL_USER_ERROR_CODE);
					}
				}else {
					boolean b = deviceService.checkSitePwd(discoveryDevice.getIpAddress(), password);
					if (!b) {						
						throw new FlowException(ErrorCode.LOGIN_FAIL_USER_ERROR_CODE);
						
					}
				}
			}
			// A single-device upgrade task is created from the discovery record and the password
			// that was just verified.
			List<UpgradeDto> upgradeDtos = new ArrayList<UpgradeDto>();
			UpgradeDto upgradeDto = new UpgradeDto();
			upgradeDto.setUser(userName);
			upgradeDto.setSerial(discoveryDevice.getSerial());
			upgradeDto.setVersion(discoveryDevice.getFwVersion());
			upgradeDto.setAvuiVserion(discoveryDevice.getAvuiVersion());
			upgradeDto.setPackageVersion(discoveryDevice.getPackageVersion());
			upgradeDto.setPsd(password);
			upgradeDto.setModel(discoveryDevice.getSwitchModel());
			upgradeDto.setIp(discoveryDevice.getIpAddress());
			upgradeDtos.add(upgradeDto);
			switchUpgradeService.createUpgradeTask(upgradeDtos, 2, 0, "", 0, 0L);
			
			// This entry is keyed by serial, unlike getupgradesession's MAC and IP keys, matching
			// the serial key that doBulkOnboard removes on failure. Its stored password is
			// "password" for inputtype 1 on AP or Router, sitePassword for the other inputtype 1
			// or 2 cases, and the client password otherwise. A Smartswitch always gets its
			// verified password.
			TmpDevice tmp = new TmpDevice();
			tmp.setIp(discoveryDevice.getIpAddress());
			tmp.setMac(discoveryDevice.getMacAddress());
			if (inputtype == 1 || inputtype == 2) {
				if (inputtype == 1 && discoveryDevice.getDeviceType() != null && (discoveryDevice.getDeviceType().equalsIgnoreCase("AP")
						|| discoveryDevice.getDeviceType().equalsIgnoreCase("Router"))) {
					tmp.setPass("password");
				}else {
					tmp.setPass(sitePassword);
				}
			} else {
				tmp.setPass(password);
			}
			if(discoveryDevice.getDeviceType().equalsIgnoreCase("Smartswitch")) {
				tmp.setPass(password);
			}
			tmp.setSiteId(siteid);
			tmp.setUserName(userName);
			tmp.setSn(sn);
			DiscoveryUtil.addTmpPas(discoveryDevice.getSerial(), tmp);

			// The response carries an "upgrade" map whose id is always an empty string.
			Map upgrade = new HashMap();
			upgrade.put("id", "");
			m.put("upgrade", upgrade);
		} catch (ParamException pe) {
			LOG.error("DiscoveryController upgradebytelnet ParamException ", pe);
			return pe.getMsg();
		} catch (FlowException pe) {
			LOG.error("DiscoveryController upgradebytelnet FlowException ", pe);
			return pe.getMsg();
		}catch (Exception e) {
			LOG.error("DiscoveryController upgradebytelnet Exception ", e);
			m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return m;
	}

	/**
	 * getUpgradestatus info
	 * 
	 */
	@Get
	@Mapping("/getupgradestatus")
	public Msg getupgradestatus(String id) {
		Msg m = new Msg();
		LOG.info("http request rec:/api/v1/getupgradestatus {}  ", id);
		try {
			// A null id is rejected with PARAM_ERROR. Otherwise the response is whatever
			// switchUpgradeUtil reports for that id.
			checkObjectParamNull(id, ErrorCode.PARAM_ERROR);
			m = switchUpgradeUtil.getUpgradeResult(id);
		} catch (ParamException pe) {
			LOG.error("getupgradestatus ParamException error", pe);
			return pe.getMsg();
		}  catch (Exception e) {
			LOG.error("getupgradestatus Exception error", e);
			m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return m;
	}
}
