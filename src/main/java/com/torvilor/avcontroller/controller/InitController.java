/*
 * Serves the first-run setup wizard under /ac/api/v1. It creates or imports the initial site,
 * signs users in and out, lists local interfaces and starts a DHCP range, and checks discovered
 * devices' credentials and state before staging them in the "guidedevice" table. It also keeps
 * temporary VLAN profiles under site id 0 and reports setup progress. Progress lives in static
 * fields of GuideServiceImpl that initguide writes and onboardstatus reads. guidCheckPass and
 * addTmpDevice insert staged rows, tmpDeviceList pages them, and removeTmpDevice, cleantmpdevice
 * and networksetup delete them. Each handler returns a Msg whose resp code is 0 or an ErrorCode,
 * and a ParamException or FlowException replaces it with the exception's own Msg.
 */
package com.torvilor.avcontroller.controller;

import cn.dev33.satoken.stp.StpUtil;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.discovery.bonjour.SystemProgramAgent;
import com.torvilor.avcontroller.dto.GuideDeviceDTO;
import com.torvilor.avcontroller.dto.LocalInterface;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.SiteprofileVlanDto;
import com.torvilor.avcontroller.dto.request.SiteProfileReq;
import com.torvilor.avcontroller.pojo.Account;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.pojo.GuideDevice;
import com.torvilor.avcontroller.pojo.InitGuide;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.service.AccountService;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.DiscoveryService;
import com.torvilor.avcontroller.service.GuideService;
import com.torvilor.avcontroller.service.OfflineCheckInterface;
import com.torvilor.avcontroller.service.ProfileService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.WirelessService;
import com.torvilor.avcontroller.service.impl.ComponentManager;
import com.torvilor.avcontroller.service.impl.GuideServiceImpl;
import com.torvilor.avcontroller.utils.AESDecryption;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.InteAddressUtil;
import com.torvilor.avcontroller.utils.LoginUtil;
import com.torvilor.avcontroller.utils.MD5Utils;
import com.torvilor.exceptions.FlowException;
import com.torvilor.exceptions.ParamException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.Solon;
import org.noear.solon.annotation.Controller;
import org.noear.solon.annotation.Delete;
import org.noear.solon.annotation.Get;
import org.noear.solon.annotation.Inject;
import org.noear.solon.annotation.Mapping;
import org.noear.solon.annotation.Post;
import org.noear.solon.core.handle.UploadedFile;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 控制器：初始化相关
 */
@Controller
@Mapping("/ac/api/v1")
public class InitController extends BaseController {
	private static Logger LOG = LoggerFactory.getLogger(InitController.class);

	/**
	 * Every direct table query in this controller (account, guidedevice, siteprofile) goes through
	 * this context, taken from Config.db1 when the controller is created.
	 */
	DbContext db1 = Config.db1;
	@Inject
	GuideService guideService;
	@Inject
	DiscoveryService discoveryService;
	@Inject
	DeviceService deviceService;
	@Inject
	ComponentManager componentManager;
	@Inject
	SwitchInterface switchInterface;
	@Inject
	ProfileService profileService;
	@Inject
	WirelessService wirelessService;
	@Inject
	SiteService siteService;
	
	/**
	 * Started from initguide only after the admin login there returns code 0.
	 */
	@Inject
	private OfflineCheckInterface offlinceCheckService;

	@Inject
	private AccountService accountService;
	/**
	 * Static, so it is shared by all requests; each successful checkLogin overwrites it with the
	 * newest Sa-Token value.
	 */
	private static String session = "";

	/**
	 * @api {post} /ac/api/v1/initguide 初始化设置
	 * @apiGroup init
	 * @return json对象
	 */
	@Post
	@Mapping(value="/initguide",multipart=true)
	public Msg initguide(InitGuide initGuide,UploadedFile file) {
		// Its resp code is read again after checkLogin to decide whether the wireless and
		// AP-location steps run.
		Msg m = new Msg();
		// Credential fields are logged as fixed "****" placeholders; only description, site type
		// and AP location appear as real values.
		LOG.info("http request rec:/api/v1/manage/initguide {} ,{},{},{},{},AP_Location : {},{}",
				"****","****", "****", initGuide.getSiteDesc(), "****",initGuide.getSiteType(),initGuide.getApLocation());
		try {
			// The user password is needed in both modes because the admin sign-in at the end uses
			// it.
			checkObjectParamNull(initGuide.getUserPass(),ErrorCode.PARAM_ERROR);
			checkObjectParamNull(initGuide.getUserPass(),ErrorCode.SITE_PWD_RULE_MISMATCH);

			// Site type 0 builds a new site from the submitted fields; any other value imports a
			// site from the uploaded file, protected by the import password.
			if(initGuide.getSiteType()==0){
				checkObjectParamNull(initGuide.getSitePass(),ErrorCode.PARAM_ERROR);
				//解码
				initGuide.setUserPass(AESDecryption.decrypt(Constants.getVerionUiMd5(),initGuide.getUserPass()));
				initGuide.setSitePass(AESDecryption.decrypt(Constants.getVerionUiMd5(),initGuide.getSitePass()));
                // The guest password is optional, so it is decrypted only when it is present and
                // non-empty.
                if(initGuide.getSiteGuestPass()!=null && !initGuide.getSiteGuestPass().isEmpty()) {
					initGuide.setSiteGuestPass(AESDecryption.decrypt(Constants.getVerionUiMd5(), initGuide.getSiteGuestPass()));
				}
				// These required-field checks run on the decrypted values, so each failure reports
				// its own ErrorCode through ParamException.
				checkObjectParamNull(initGuide.getSiteName(), ErrorCode.SITE_NAME_IS_REQUIRED);
				checkObjectParamNull(initGuide.getSitePass(), ErrorCode.SITE_PWD_IS_REQUIRED);
				checkObjectParamNull(initGuide.getIpAddress(),ErrorCode.SITE_PWD_IS_REQUIRED);
				checkObjectParamNull(initGuide.getSitePass(),ErrorCode.SITE_PWD_IS_REQUIRED);
				guideService.initguide(initGuide);
			}else{
				// Import mode needs the uploaded file and the import password; the typed site
				// fields are not checked here.
				checkObjectParamNull(file,ErrorCode.SITE_IMPORT_FILE_REQUIRED);
				checkObjectParamNull(initGuide.getImportPass(),ErrorCode.SITE_IMPORT_PWD_REQUIRED);
				guideService.initguide(file,initGuide);
				// After the import, components are rebuilt from the default site. The progress
				// fields are then set to their final values (step 100, done true), so
				// onboardstatus reports a rate of 100 for this path.
				componentManager.reInitByDefaultSite();
				GuideServiceImpl.initStep=6;
				GuideServiceImpl.initStep=100;
				GuideServiceImpl.initDone=true;
			}

			// Signs in the fixed "admin" account with the user password, so that on success the
			// response carries the session map built by checkLogin.
			checkLogin(m, "admin", initGuide.getUserPass());
			// Set once the login attempt returns; each catch below sets it back to false so
			// onboardstatus stops showing a running setup.
			GuideServiceImpl.initRunning=true;
			if(m.getResp().getRespCode()==0){
				LOG.info("Triggering offlineCheckService from initguide:");
				// Offline checking starts only after a successful login; the wireless and
				// AP-location steps below also depend on that code being 0.
				offlinceCheckService.init(0l, false);
				Msg msg = new Msg();
				// Wireless settings are optional; when sent, their validation result replaces m's
				// resp, so a failure there becomes the response code.
				if(initGuide.getWireless()!=null ) {
					msg =wirelessService.validateAndCreateGlobalSSID(siteService.getDefaultSite(), initGuide.getWireless());
					m.setResp(msg.getResp());
				}
				if(initGuide.getApLocation()!=null) {
					 msg = wirelessService.saveApLocation(siteService.getDefaultSite().getId(), initGuide.getApLocation());
					// The AP-location result is copied only while m is still successful. For
					// example, if the wireless step set an error, a successful AP-location save
					// leaves that error in place.
					if (m.getResp().getRespCode() == 0) {
						m.setResp(msg.getResp());
					}
				}
			}
		}catch (ParamException pe) {
			// The exception's own Msg replaces m, so any "user" map already put there by
			// checkLogin is dropped from the response.
			LOG.error("InitController initguide  ParamException Error",pe);
			m = pe.getMsg();
			GuideServiceImpl.initRunning=false;
		}catch (FlowException fe) {
			LOG.error("InitController initguide  FlowException Error",fe);
			m = fe.getMsg();
			GuideServiceImpl.initRunning=false;
		}catch (Exception e) {
			LOG.error("InitController initguide Exception Error",e);
			e.printStackTrace();
			// Unexpected errors keep m but report INITIAL_SETUP_FAILED.
			m.getResp().setRespCode(ErrorCode.INITIAL_SETUP_FAILED);
			GuideServiceImpl.initRunning=false;
		}
		return m;
	}

	/**
	 * Signs the account in when the password (already decrypted) matches: puts the user object
	 * (session, expire, userType) into m, or sets the login error code.
	 */
	private void checkLogin(Msg m, String userName, String userPass) throws FlowException, SQLException {
		// An empty or null password leaves pwd as "", which later forces the must-modify-password
		// code even if a row matched.
		String pwd = "";
		if (!StringUtil.isEmpty(userPass)) {
			// Stored passwords are compared as uppercase MD5 hex, so the hash is uppercased to
			// match the password column.
			pwd = MD5Utils.stringToHashcode(userPass).toUpperCase();
		}
		// Both user name and hashed password are in the WHERE clause, so a wrong password yields
		// no row and falls to LOGIN_FAIL_USER_ERROR_CODE below.
		Account storedAccount = db1.table("account").whereEq("user_name", userName).andEq("password", pwd).selectItem("*", Account.class);
		LOG.debug("InitController initguide Account storedAccount details from db {}",ONode.stringify(storedAccount));
		// Besides a non-null row and id, the stored name must equal the requested name with exact
		// case.
		if(storedAccount!= null && storedAccount.getId() != null && storedAccount.getUser_name() != null &&
				storedAccount.getUser_name().equals(userName)){
			// An account with onboarding 0 gets LOGIN_FAIL_SHOULD_MODIFY_PASSWORD instead of a
			// session, and no login is performed.
			if (storedAccount.getOnboarding() == 0 || StringUtil.isEmpty(pwd)) {
				m.setRespCode(ErrorCode.LOGIN_FAIL_SHOULD_MODIFY_PASSWORD);
			}else{
				//登录成功 delete已存在的登录，并更新session
				StpUtil.kickout(storedAccount.getId());
				StpUtil.login(storedAccount.getId());
				Map d = new HashMap<>();
				// The expiry sent to the client is 24*60*60 = 86400 seconds.
				d.put("expire", 24 * 60 * 60);
				// The token is read back from Sa-Token for the account id just logged in.
				d.put("session",StpUtil.getTokenValueByLoginId(storedAccount.getId()));
				// userType is added only when the refreshed account has an id, the same name
				// ignoring case, and a non-null type.
				Account account = accountService.updateCurrentUser(storedAccount.getUser_name());
				if(account!=null && account.getId() != null &&
						account.getUser_name().equalsIgnoreCase(storedAccount.getUser_name())){
					if( account.getUserType()!=null)
					d.put("userType",account.getUserType().name());
				}
				m.put("user",d);
				LOG.debug("InitController initguide m map details {}",ONode.stringify(m));
				session = StpUtil.getTokenValueByLoginId(storedAccount.getId());
			}
		}else{
			m.getResp().setRespCode(ErrorCode.LOGIN_FAIL_USER_ERROR_CODE);
		}
	}

	/**
	 * @api {post} /ac/api/v1/login 登录
	 * @apiParam { userName }
	 * @apiParam { password } encrypted with the UI key
	 */
	@Post
	@Mapping("/login")
	public Msg login(String userName, String password) {
		Msg m = new Msg();
		try {
			// Both fields are required; the password is AES-encrypted with the UI key and is
			// decrypted before checkLogin.
			checkObjectParamNull(userName, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(password, ErrorCode.PARAM_ERROR);
			checkLogin(m, userName, AESDecryption.decrypt(Constants.getVerionUiMd5(), password));
		} catch (ParamException pe) {
			return pe.getMsg();
		} catch (FlowException fe) {
			return fe.getMsg();
		} catch (Exception e) {
			LOG.error("InitController login Exception Error", e);
			// Any other failure, including a failed decryption, is reported as a user/password
			// error rather than a setup failure.
			m.getResp().setRespCode(ErrorCode.LOGIN_FAIL_USER_ERROR_CODE);
		}
		return m;
	}

	/**
	 * @api {post} /ac/api/v1/logout 退出
	 */
	@Mapping("/logout")
	public Msg logout() {
		// Ends the Sa-Token login of the current request; the response is always an empty Msg.
		StpUtil.logout();
		return new Msg();
	}

	/**
	 * @api {get} /ac/api/v1/init
	 * @return json对象
	 */
	@Get
	@Mapping("/init")
	public Msg init() {
		Msg m = new Msg();
		LOG.info("http request rec:/api/v1/init");
		try {
			// The admin row is found by name only. A missing row raises NullPointerException at
			// getOnboarding, which the catch turns into INITIAL_SETUP_FAILED.
			Account adminAccount = db1.table("account").whereEq("user_name", "admin").selectItem("*", Account.class);
			LOG.debug("InitController initguide Account adminAccount details from db {}",ONode.stringify(adminAccount));
			// Onboarding 0 tells the client that the admin password must still be changed;
			// otherwise m stays at its default code.
			if(adminAccount.getOnboarding()==0 ){
				m.setRespCode(ErrorCode.LOGIN_FAIL_SHOULD_MODIFY_PASSWORD);
			}
		} catch (Exception e) {
			LOG.debug("InitController initguide Exception Error",e);
			e.printStackTrace();
			m.getResp().setRespCode(ErrorCode.INITIAL_SETUP_FAILED);
		}
		return m;
	}

	/**
	 * Accepts 8 to 64 characters with no double quote and no question mark. For example,
	 * "abc12345" (8 chars) passes and "abc?12345" fails. A null password throws inside the try and
	 * yields false.
	 */
	private boolean checkPasswordRule(String password) {
		try {
			if(password.length()<8 || password.length()>64 || password.contains("\"") || password.contains("?")){
				return false;
			}else {
				return true;
			}
		}catch (Exception e){
			LOG.debug("InitController initguide Exception Error",e);
			return false;
		}
	}

	/**
	 * @api {get} /ac/api/v1/guide/discovery/list
	 * @apiParam { pageSize }
	 * @apiParam { page }
	 * @return json字符串
	 */
	@Get
	@Mapping("/guide/discovery/list")
	public Msg list(Integer pageSize, Integer page,Long siteId) {
		Msg m = new Msg();
		LOG.info("http request rec:/api/v1/discovery {} ,{}", pageSize, page);
		try {
			// A null or zero page size becomes 10, and a null or non-positive page becomes 1;
			// other values, such as a negative page size, pass through unchanged.
			if (pageSize == null || pageSize == 0) {
				pageSize = 10;
			}
			if (page == null || page <= 0) {
				page = 1;
			}
			// siteId may be null and is passed on unchanged; m is replaced by the service's Msg.
			m = discoveryService.tmplist(pageSize, page,siteId);
		} catch (Exception e) {
			LOG.error("discovery list error", e);
			m.getResp().setRespCode(ErrorCode.INITIAL_SETUP_FAILED);
		}
		return m;
	}

	/**
	 * @api {get} /ac/api/v1/networkinterface 获取wan口信息
	 * @return json字符串
	 */
	@Get
	@Mapping("/networkinterface")
	public Msg networkinterface(String type) {
		LOG.info("http request rec:/api/v1/networkinterface {} ", type);
		Msg m = new Msg();
		try {
			// Local interfaces are enumerated first, then SystemProgramAgent marks their DHCP
			// state according to the requested type.
			List<LocalInterface> myInterfaces = InteAddressUtil.getMyInterfaces();
			myInterfaces = SystemProgramAgent.interfaceDhcp(myInterfaces, type);
			// A null type means no filtering; "1" (case-insensitive) keeps DHCP interfaces; any
			// other value keeps non-DHCP interfaces.
			Boolean need = type==null?null: "1".equalsIgnoreCase(type);
			List<LocalInterface> collect = myInterfaces.stream().filter(new Predicate<LocalInterface>() {
				@Override
				public boolean test(LocalInterface localInterface) {
					// Interfaces whose DHCP state is unknown (null) are kept in every mode. For
					// example, with type "0", an interface with isDhcp true is dropped, while
					// false and null are kept.
					if (need == null) {
						return true;
					} else if (need) {
						return localInterface.isDhcp() == null || localInterface.isDhcp() ? true : false;
					} else {
						return localInterface.isDhcp() == null || !localInterface.isDhcp() ?true : false;
					}
				}
			}).collect(Collectors.toList());

			m.put("interfaces", collect);

		} catch (Exception e) {
			LOG.debug("InitController networkinterface Exception Error",e);
			e.printStackTrace();
			m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return m;
	}

	String ipRule = "^(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|[1-9])\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)\\.(1\\d{2}|2[0-4]\\d|25[0-5]|[1-9]\\d|\\d)$";

	@Get
	@Mapping("/guide/iprange")
	public Msg iprange(String ip) {
		Msg m = new Msg();
		try {
			// Validation runs before substring, so lastIndexOf('.') always finds a dot here.
			checkStringParamRule(ip,ipRule,ErrorCode.PARAM_ERROR);
			String prefix = ip.substring(0, ip.lastIndexOf('.'));
			String start = prefix + ".100";
			String end = prefix + ".250";
			Map range = new HashMap<>();
			range.put("start", start);
			range.put("end", end);
			m.put("range", range);
			LOG.debug("InitController iprange map m details {}",ONode.stringify(m));
		}catch (ParamException pe){
			LOG.debug("InitController iprange ParamException Error",pe);
			return pe.getMsg();
		} catch (Exception e) {
			LOG.debug("InitController iprange Exception Error",e);
			e.printStackTrace();
			m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return m;
	}

	@Post
	@Mapping("/networksetup")
	public Msg networksetup(int type,String ip,String displayName,String begin,String end) {
		LOG.info("http request rec:/api/v1/networksetup {}  {} {} {} {}",type,ip,displayName,begin,end);
		Msg m = new Msg();
		try {
			// For type 3 the DHCP range is validated before anything changes, so a bad range
			// returns PARAM_ERROR while staged devices and profiles are still intact.
			if(type==3) {
				checkStringParamRule(begin,ipRule,ErrorCode.PARAM_ERROR);
				checkStringParamRule(end,ipRule,ErrorCode.PARAM_ERROR);
			}
			// Staged devices and site-0 profiles are cleared before the network is reinitialised;
			// the returned Msg is ignored and failures are only logged inside cleantmpdevice.
			cleantmpdevice();
			// A transient Site carries the chosen network type, interface, range and IP to
			// reInitByGivenSite.
			Site site = new Site();
			site.setNetworkType(type);
			site.setNetworkInterface(displayName);
			site.setIpStart(begin);
			site.setIpEnd(end);
			site.setIpAddress(ip);
			componentManager.reInitByGivenSite(site);
			if(type==3) {
				checkStringParamRule(begin,ipRule,ErrorCode.PARAM_ERROR);
				checkStringParamRule(end,ipRule,ErrorCode.PARAM_ERROR);
				// The DHCP server starts only for type 3, after the components have been
				// reinitialised with the new settings.
				componentManager.startDhcpServer(ip, displayName, begin, end);
			}
		}catch (ParamException pe) {
			LOG.debug("InitController networksetup ParamException Error",pe);
			m = pe.getMsg();
		}catch (Exception e) {
			LOG.debug("InitController networksetup Exception Error",e);
			e.printStackTrace();
			m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return m;
	}

	@Post
	@Mapping("/guide/checkPass")
	public Msg guidCheckPass(String serial,String sitePass) {
		LOG.info("http request rec:/api/v1/guide/checkPass {}",serial);
		Msg m = new Msg();
		// Collects the check result; it is returned under "check" and, when no password input is
		// needed, stored in guidedevice.
		GuideDevice res = new GuideDevice();
		boolean r = false;
		try {
			// get discoveryDevice by serial
			checkObjectParamNull(serial,ErrorCode.DISCOVERY_SETUP_SN_CANNOT_BE_NULL);
			// The serial must match a discovered device with a non-empty serial; otherwise
			// DEVICE_NOT_EXISTS is returned through the FlowException catch.
			DiscoveryDevices discoveryDevice = discoveryService.getDiscoveryDeviceBySn(serial);
			if (discoveryDevice == null || StringUtil.isEmpty(discoveryDevice.getSerial())) {
				throw new FlowException(ErrorCode.DEVICE_NOT_EXISTS);
			}
			// Model prefixes override the discovered type: "WBE" becomes AP, and "GS" or "MS"
			// becomes Smartswitch. Any other model keeps its discovered type.
			if (discoveryDevice.getSwitchModel().startsWith("WBE")) {
				discoveryDevice.setDeviceType("AP");
			}
			if (discoveryDevice.getSwitchModel().startsWith("GS") || discoveryDevice.getSwitchModel().startsWith("MS")) {
				discoveryDevice.setDeviceType("Smartswitch");
			}
			res.setFwVersion(discoveryDevice.getFwVersion());
			res.setIpAddress(discoveryDevice.getIpAddress());
			res.setMacAddress(discoveryDevice.getMacAddress());
			res.setSwitchModel(discoveryDevice.getSwitchModel());
			res.setSystemName(discoveryDevice.getSystemName());
			res.setAvVersion(discoveryDevice.getAvuiVersion());
			res.setDeviceType(discoveryDevice.getDeviceType());
			if (discoveryDevice.getDeviceType().equalsIgnoreCase("Smartswitch")) {
			}
			res.setSerial(serial);
			// 1. check need password
			String password = sitePass;
			// m becomes the upgrade-check Msg. Code 0 means no upgrade is needed; any other code
			// is treated as "needs upgrade" and reset to SUCCESS in the else branch.
			m = deviceService.checkNeedUpgrade(serial);
			LOG.debug("InitController guidCheckPass checkNeedUpgrade m details {}",ONode.stringify(m));
			if(m.getResp().getRespCode() == 0){
				res.setNeedUpgrade(0);
				if (discoveryDevice.getDeviceType().equalsIgnoreCase("AP") || discoveryDevice.getDeviceType().equalsIgnoreCase("Router")) {
					// AP and Router devices are first tried with admin/"password". On success the
					// AP session is logged out at once with its session_id and security_token.
					Msg msg = switchInterface.checkAPLoginPassword(res.getIpAddress(), "admin", "password", discoveryDevice);
					LOG.info("InitController guidCheckPass AP res: {}", msg);
					if (msg.getResp().getRespCode() == 0) {
						r = true;
						switchInterface.apLogout(res.getIpAddress(), msg.get("session_id").toString(), msg.get("security_token").toString());
					} else if (msg.getResp().getRespCode() == -38 || msg.getResp().getRespCode() == -2
							|| msg.getResp().getRespCode() == 940053) {
						msg.setRespCode(ErrorCode.USER_SESSION_LIMIT_EXCEEDED);
					}
				} else if (discoveryDevice.getDeviceType().equalsIgnoreCase("Smartswitch")) {
					// For smart switches, only code 0 counts as default-password success here.
					Msg msg = switchInterface.checkSSLoginPassword(res.getIpAddress(), "admin", "password");
					LOG.info("InitController guidCheckPass SS msg: {}", ONode.stringify(msg));
					if (msg.getResp().getRespCode() == 0) {
						r = true;
					}
					LOG.info("InitController guidCheckPass Smartswitch : {}", r);
				} else {
					// Other device types use deviceService.checkDefaultPwd against the device IP.
					r = deviceService.checkDefaultPwd(discoveryDevice.getIpAddress());
				}
				LOG.debug("InitController guidCheckPass checkDefaultPwd r details {}",r);
					// If the default password works, no input is needed and defaultPassword is 1.
					// Otherwise the caller's site password is tried with the same per-type
					// routing.
					if (r) {
						res.setNeedInputPsd(0);
						res.setDefaultPassword(1);
					} else {
						// check site password

						if (discoveryDevice.getDeviceType().equalsIgnoreCase("AP") || discoveryDevice.getDeviceType().equalsIgnoreCase("Router")) {
							LOG.info("InitController addTmpDevice not default IpAddress(): {}", res.getIpAddress());
							Msg msg = switchInterface.checkAPLoginPassword(res.getIpAddress(), "admin", password, discoveryDevice);
							LOG.info("InitController addTmpDevice AP not default res: {}", msg);
							if (msg.getResp().getRespCode() == 0) {
								r = true;
								switchInterface.apLogout(res.getIpAddress(), msg.get("session_id").toString(), msg.get("security_token").toString());
							} else if (msg.getResp().getRespCode() == -38 || msg.getResp().getRespCode() == -2
									|| msg.getResp().getRespCode() == 940053) {
								msg.setRespCode(ErrorCode.USER_SESSION_LIMIT_EXCEEDED);
							}

						} else {
							r = deviceService.checkSitePwd(discoveryDevice.getIpAddress(), password);
						}
						LOG.debug("InitController guidCheckPass checkSitePwd r details {}",r);
						// A working site password is kept on res with sitePassword 1; if it fails,
						// the client is told to ask the user for a password (needInputPsd 1).
						if (r) {
							res.setNeedInputPsd(0);
							res.setPassword(password);
							res.setSitePassword(1);
						} else {
							res.setSitePassword(0);
							res.setNeedInputPsd(1);
						}
					}
			}else{
				m.getResp().setRespCode(ErrorCode.SUCCESS);
				res.setNeedUpgrade(1);
			// In the upgrade branch the same two-step default-then-site check runs, but devices
			// other than AP, Router and Smartswitch use the Bytelenet variants of the checks.
			boolean defaultpwd = false;
			if (discoveryDevice.getDeviceType().equalsIgnoreCase("AP") || discoveryDevice.getDeviceType().equalsIgnoreCase("Router")) {
				Msg msg = switchInterface.checkAPLoginPassword(res.getIpAddress(), "admin", "password", discoveryDevice);
				LOG.info("InitController guidCheckPass AP res: {}", msg);
				if (msg.getResp().getRespCode() == 0) {
					defaultpwd = true;
					switchInterface.apLogout(res.getIpAddress(), msg.get("session_id").toString(), msg.get("security_token").toString());
				} else if (msg.getResp().getRespCode() == -38 || msg.getResp().getRespCode() == -2 ||
						msg.getResp().getRespCode() == 940053) {
					msg.setRespCode(ErrorCode.USER_SESSION_LIMIT_EXCEEDED);
				} else {
					msg.setRespCode(ErrorCode.LOGIN_FAIL);

				}
			} else if (discoveryDevice.getDeviceType().equalsIgnoreCase("Smartswitch")) {
				Msg msg = switchInterface.checkSSLoginPassword(res.getIpAddress(), "admin", "password");
				LOG.info("InitController guidCheckPass SS msg: {}", ONode.stringify(msg));
				if (msg.getResp().getRespCode() == 0) {
					defaultpwd = true;
				}
				LOG.info("guidCheckPass Smartswitch defaultpwd : {}", defaultpwd);
			} else {
				defaultpwd = deviceService.checkDefaultPwdBytelenet(discoveryDevice.getIpAddress());
			}
				LOG.debug("InitController guidCheckPass checkDefaultPwdBytelenet defaultpwd details {}",defaultpwd);
				boolean sitepwd = false;
				if (!defaultpwd) {
					if (discoveryDevice.getDeviceType().equalsIgnoreCase("AP") || discoveryDevice.getDeviceType().equalsIgnoreCase("Router")) {
						LOG.info("InitController addTmpDevice not default IpAddress(): {}", res.getIpAddress());
						Msg msg = switchInterface.checkAPLoginPassword(res.getIpAddress(), "admin", password, discoveryDevice);
						LOG.info("InitController addTmpDevice AP not default res: {}", msg);
						if (msg.getResp().getRespCode() == 0) {
							sitepwd = true;
							switchInterface.apLogout(res.getIpAddress(), msg.get("session_id").toString(), msg.get("security_token").toString());
						} else if (msg.getResp().getRespCode() == -38 || msg.getResp().getRespCode() == -2
								|| msg.getResp().getRespCode() == 940053) {
							msg.setRespCode(ErrorCode.USER_SESSION_LIMIT_EXCEEDED);
						} else {
							msg.setRespCode(ErrorCode.LOGIN_FAIL);
						}
					} else {
						sitepwd = deviceService.checkSitePwdBytelenet(discoveryDevice.getIpAddress(), password);
					}
					LOG.debug("InitController guidCheckPass checkDefaultPwdBytelenet sitepwd details {}" ,sitepwd);
					if (sitepwd) {
						res.setSitePassword(1);
						res.setDefaultPassword(0);
						res.setPassword(password);
					}
				}else{
					res.setDefaultPassword(1);
				}
				// needInputPsd ends as 0 when either the default or the site password worked;
				// otherwise it is 1.
				if(!defaultpwd && !sitepwd){
					res.setNeedInputPsd(1);
				}else{
					res.setNeedInputPsd(0);
				}
			}
			// Once no input is needed, the stored password becomes the request's sitePass and the
			// device is staged.
			if(res.getNeedInputPsd()==0){
				res.setPassword(sitePass);

				// add into db
				if (db1.table("guidedevice").whereEq("serial", serial).selectCount() == 0) {
					db1.table("guidedevice").setEntity(res).insert();
				}
				// if not need upgrade,try fetch vlan
				if (res.getNeedUpgrade() == 0 && res.getSitePassword() == 1) {
					if (discoveryDevice.getDeviceType().equalsIgnoreCase("AP") || discoveryDevice.getDeviceType().equalsIgnoreCase("Smartswitch")) {
					} else {
						fetchTmpDeviceVlan(res);
					}
				}
			}
			// The result is returned even when password input is still needed, so the client can
			// read needInputPsd.
			m.put("check", res);
		}catch (ParamException pe) {
			LOG.debug("InitController guidCheckPass ParamException Error",pe);
			return pe.getMsg();
		}catch (FlowException  fe) {
			LOG.debug("InitController guidCheckPass FlowException Error",fe);
			return fe.getMsg();
		} catch (Exception e) {
			LOG.error("InitController guidCheckPass Exception Error",e);
			m.getResp().setRespCode(ErrorCode.INITIAL_SETUP_FAILED);
		}
		return m;
	}
	
	
	/**
	 * Runs only for devices not on the default password and not needing an upgrade. It logs in
	 * with the stored password, and any non-zero login code is thrown as a FlowException carrying
	 * that code.
	 */
	private void fetchTmpDeviceVlan(GuideDevice device) throws FlowException {
		if (device.getDefaultPassword()==0&&device.getNeedUpgrade()==0) {
			Msg msg = switchInterface.checkLogin(device.getIpAddress(), "admin", device.getPassword());
			LOG.debug("InitController guidCheckPass fetchTmpDeviceVlan msg details {}",ONode.stringify(msg));
			if (msg.getResp().getRespCode() != 0) {
				throw new FlowException(msg.getResp().getRespCode());
			}
			// The device session token is taken from the "user" map of the login Msg.
			String token = String.valueOf(((Map) msg.get("user")).get("session"));
			// Profiles are fetched into site id 0, the same site id that addTmpProfile and
			// tmpProfilelist use for temporary profiles.
			deviceService.fetchTmpDevieProfile(device.getSerial(), 0L, device.getIpAddress(), token);
		}
	}
	
	@Get
	@Mapping("/guide/tmpDeviceList")
	public Msg tmpDeviceList(int page,int pageSize) {
		Msg msg = new Msg();
		LOG.info("http request rec:/api/v1/guide/tmpDeviceList");
		try {
			long total = 0l;
			// Only page is defaulted. pageSize is used as given, so the offset is (page - 1) *
			// pageSize; for example, page 3 with pageSize 10 skips 20 rows and returns rows 21-30.
			if (page <= 0) {
				page = 1;
			}
			try {
				// total counts the whole guidedevice table, independent of the page requested.
				total = db1.table("guidedevice").selectCount();
				LOG.debug("InitController tmpDeviceList total {}" ,total);
				List<GuideDevice> devicedtolist = db1.table("guidedevice")
						.limit((page - 1) * pageSize, pageSize).selectList("*", GuideDevice.class);
				LOG.debug("InitController tmpDeviceList devicedtolist from db {}" ,devicedtolist);
				Map data = new HashMap<>();
				data.put("rows", devicedtolist);
				data.put("total", total);
				data.put("pageIndex", page);
				data.put("pageSize", pageSize);
				msg.put("switches", data);
			} catch (SQLException throwables) {
				// Database failures are reported as UNKONOW_ERROR; the outer catch only logs.
				msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
				LOG.debug("InitController tmpDeviceList SQLException error",throwables);
			}catch (Exception e){
				msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
				LOG.debug("InitController tmpDeviceList Exception error",e);
			}
		} catch (Exception e) {
			LOG.debug("InitController tmpDeviceList Exception error",e);
		}
		return msg;
	}
	
	@Post
	@Mapping("/guide/addTmpDevice")
	public Msg addTmpDevice(GuideDeviceDTO guideDevice) {
		Msg m = new Msg();
		LOG.info("http request rec:/api/v1/guide/addTmpDevice {}",guideDevice.getSn());
		Msg deviceStateResp = new Msg();
		Msg apLoginMsg = new Msg();
		// The AP session from the login step is kept here so the region read and the final logout
		// reuse it; it stays null for other device types.
		String sessionID = null;
		String token = null;
		String sitePass;
		
		boolean b = false;
		try {
			checkObjectParamNull(guideDevice.getSn(),ErrorCode.DISCOVERY_SETUP_SN_CANNOT_BE_NULL);
			// get discoveryDevice by serial
			GuideDevice res = new GuideDevice();
			DiscoveryDevices discoveryDevice = discoveryService.getDiscoveryDeviceBySn(guideDevice.getSn());
			LOG.info("InitController addTmpDevice discoveryDevice {}", ONode.stringify(discoveryDevice));
			if (discoveryDevice == null || StringUtil.isEmpty(discoveryDevice.getSerial())) {
				throw new FlowException(ErrorCode.DEVICE_NOT_EXISTS);
			}
			LOG.info("InitController addTmpDevice isIgnoreAlreadyAPInstance: {}", guideDevice.isIgnoreAlreadyAPInstance());
			// Classification order: a "WBE" model or a discovered AP type gives AP; a "GS" or "MS"
			// prefix gives Smartswitch; a model containing "PR460X" gives Router; anything else
			// gives Switch. The Switch case changes only res, not discoveryDevice.
			if (discoveryDevice.getSwitchModel().startsWith("WBE")) {
				discoveryDevice.setDeviceType("AP");
			}
			if (discoveryDevice.getDeviceType().equalsIgnoreCase("AP")) {
				res.setDeviceType("AP");
			} else if (discoveryDevice.getSwitchModel().startsWith("GS") || discoveryDevice.getSwitchModel().startsWith("MS")) {
				res.setDeviceType("Smartswitch");
				discoveryDevice.setDeviceType("Smartswitch");
			} else if (discoveryDevice.getSwitchModel().contains("PR460X")) {
				res.setDeviceType("Router");
				discoveryDevice.setDeviceType("Router");
			} else {
				res.setDeviceType("Switch");
			}
			res.setFwVersion(discoveryDevice.getFwVersion());
			res.setIpAddress(discoveryDevice.getIpAddress());
			res.setMacAddress(discoveryDevice.getBaseMac());
			res.setSwitchModel(discoveryDevice.getSwitchModel());
			res.setSystemName(discoveryDevice.getSystemName());
			res.setSerial(guideDevice.getSn());
			// AP, Router and Smartswitch devices report their package version; other devices
			// report their AV UI version.
			if (discoveryDevice.getDeviceType().equalsIgnoreCase("AP") || discoveryDevice.getDeviceType().equalsIgnoreCase("Router") || discoveryDevice.getDeviceType().equalsIgnoreCase("Smartswitch")) {
				res.setAvVersion(discoveryDevice.getPackageVersion());

			} else {
				res.setAvVersion(discoveryDevice.getAvuiVersion());
			}
			res.setPassword(guideDevice.getPassword());

			// 1. check need password
			LOG.info("InitController addTmpDevice guideDevice.getInputtype(): {}, DeviceType : {}", guideDevice.getInputtype(), discoveryDevice.getDeviceType());
			 // The non-default path is taken when inputtype is not 1 and either the request says
			 // "Switch" or the password is not "password" (ignoring case). For example, inputtype
			 // 0 with an AP and "Secret1!" goes here, while inputtype 1 always takes the default
			 // path.
			 if (guideDevice.getInputtype() != 1 && ("Switch".equalsIgnoreCase(guideDevice.getDeviceType()) || !guideDevice.getPassword().equalsIgnoreCase("password"))) {
				// use not default password
				if (discoveryDevice.getDeviceType().equalsIgnoreCase("AP") || discoveryDevice.getDeviceType().equalsIgnoreCase("Router")) {
					LOG.info("InitController addTmpDevice if not default IpAddress(): {}" ,res.getIpAddress());
					apLoginMsg = switchInterface.checkAPLoginPassword(res.getIpAddress(), "admin", guideDevice.getPassword(), discoveryDevice);
					LOG.info("InitController addTmpDevice ap not default res: {}" ,apLoginMsg);
					// A successful AP login keeps the session. The listed codes abort with
					// USER_SESSION_LIMIT_EXCEEDED. Other failures set DEVICE_ONBOARD_FAILED, but
					// because b stays false, the check after the branch throws
					// LOGIN_FAIL_USER_ERROR_CODE instead.
					if (apLoginMsg.getResp().getRespCode() == 0) {
						b = true;
						sessionID = apLoginMsg.get("session_id").toString();
						token = apLoginMsg.get("security_token").toString();
					} else if (apLoginMsg.getResp().getRespCode() == -38 ||
							apLoginMsg.getResp().getRespCode() == -2 ||
							apLoginMsg.getResp().getRespCode() == 940053) {
						throw new FlowException(ErrorCode.USER_SESSION_LIMIT_EXCEEDED);
					}else {
						m.setRespCode(ErrorCode.DEVICE_ONBOARD_FAILED);
					}
				} else if (discoveryDevice.getDeviceType().equalsIgnoreCase("Smartswitch")) {
					LOG.info("InitController defaultPwd addTmpDevice Smartswitch");
					Msg msg = switchInterface.checkSSLoginPassword(res.getIpAddress(), "admin", guideDevice.getPassword());
					// For smart switches both code 0 and code 12002 count as an accepted password.
					if (msg.getResp().getRespCode() == 0 || msg.getResp().getRespCode() == 12002) {
						b = true;
					}
					LOG.info("InitController addTmpDevice SS msg: {}, b: {}", ONode.stringify(msg), b);
				}
				else {
					// Other devices are checked with checkSitePwdBytelenet using the supplied
					// password.
					b = deviceService.checkSitePwdBytelenet(res.getIpAddress(), guideDevice.getPassword());
				}
				LOG.info("InitController addTmpDevice not default b {}", b);
				if (!b) {
					throw new FlowException(ErrorCode.LOGIN_FAIL_USER_ERROR_CODE);
				}
				// Recorded so later steps, such as fetchTmpDeviceVlan, know the device is not on
				// its default password.
				res.setDefaultPassword(0);
			 } else {
				// use default password
				 if (discoveryDevice.getDeviceType().equalsIgnoreCase("AP") || discoveryDevice.getDeviceType().equalsIgnoreCase("Router")) {
					// Same AP, Router and Smartswitch routing as above, but with the fixed
					// credentials admin/"password". Plain switches use
					// deviceService.checkDefaultPwd.
					apLoginMsg = switchInterface.checkAPLoginPassword(res.getIpAddress(), "admin", "password", discoveryDevice);
					LOG.info("InitController addTmpDevice AP res: {}", apLoginMsg);
					if(apLoginMsg.getResp().getRespCode()==0) {
						b= true;
						 sessionID = apLoginMsg.get("session_id").toString();
						 token = apLoginMsg.get("security_token").toString();
					}else if (apLoginMsg.getResp().getRespCode() == -38 ||
							apLoginMsg.getResp().getRespCode() == -2 ||
							apLoginMsg.getResp().getRespCode() == 940053) {
						throw new FlowException(ErrorCode.USER_SESSION_LIMIT_EXCEEDED);
					}else {
						m.setRespCode(ErrorCode.DEVICE_ONBOARD_FAILED);
					}
				} else if (discoveryDevice.getDeviceType().equalsIgnoreCase("Smartswitch")) {
					 LOG.info("InitController defaultPwd addTmpDevice Smartswitch");
					 Msg msg = switchInterface.checkSSLoginPassword(res.getIpAddress(), "admin", "password");
					 if (msg.getResp().getRespCode() == 0 || msg.getResp().getRespCode() == 12002) {
						 b = true;
					 }
					 LOG.info("InitController addTmpDevice SS msg: {}, b: {}", ONode.stringify(msg), b);
				} else {
					LOG.info("InitController defaultPwd addTmpDevice Switch");
					b = deviceService.checkDefaultPwd(res.getIpAddress());
				}
				
				if (!b) {
					throw new FlowException(ErrorCode.LOGIN_FAIL_USER_ERROR_CODE);
				}
				res.setDefaultPassword(1);

			}
			//AP add to device
			if (discoveryDevice.getDeviceType().equalsIgnoreCase("AP")) {
				deviceStateResp = switchInterface.getDeviceState(discoveryDevice.getIpAddress(), discoveryDevice.getDeviceType());
				LOG.info("InitController addTmpDevice deviceStateResp resp : {}", deviceStateResp);
				if (deviceStateResp.getResp().getRespCode() == 0 && deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5")
				&& !guideDevice.isIgnoreAlreadyAPInstance()) {
					m.setRespCode(ErrorCode.CONFIRM_ONBOARD);
					LOG.info("InitController addTmpDevice isIgnoreAlreadyAPInstance resp : {}", m.getResp());
					Msg apLogout = switchInterface.apLogout(res.getIpAddress(), sessionID, token);
					LOG.info("InitController addTmpDevice apLogout Res: {}", apLogout);
					return m;
				} else if (deviceStateResp.getResp().getRespCode() == 0 && !deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("0")
						&& !deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5")) {
					Msg apLogout = switchInterface.apLogout(res.getIpAddress(), sessionID, token);
					LOG.info("InitController addTmpDevice blocked state apLogout Res: {}", apLogout);
					throw new FlowException(ErrorCode.BLOCK_DEVICE_ONBOARD);
				} else {
					LOG.info("InitController addTmpDevice sessionID: {}", sessionID == null ? null : "****");
					LOG.info("InitController addTmpDevice token: {}", token == null ? null : "****");
					// A region is required for APs; without it the AP session is closed and
					// AP_REGION_COUNTRY_NOT_CONFIGURED is returned.
					if (StringUtil.isEmpty(guideDevice.getApRegion())){
						Msg apLogout = switchInterface.apLogout(res.getIpAddress(), sessionID, token);
						LOG.info("InitController addTmpDevice region not configured apLogout Res: {}", apLogout);
						throw  new FlowException(ErrorCode.AP_REGION_COUNTRY_NOT_CONFIGURED);
					}

					Msg apLocation = switchInterface.getApRegion(res.getIpAddress(), sessionID, token);
					LOG.info("InitController addTmpDevice apLocation: {}", apLocation);
					if (apLocation.getResp().getRespCode() == 0) {
						// Region codes from the device are mapped to display names. Codes other
						// than NA, EU or AP leave "" and fail the comparison below. For example,
						// device "EU" with requested "European Union" passes, while requested
						// "North America" logs out and returns AP_REGION_COUNTRY_MISMATCH.
						ONode locationNode = ONode.load(apLocation);
						LOG.info("locationNode : {}", locationNode);
						String region = "";
						String deviceRegion = locationNode.get("region").getString();
						if (deviceRegion.equalsIgnoreCase("NA")) {
							region = "North America";
						} else if (deviceRegion.equalsIgnoreCase("EU")) {
							region = "European Union";
						} else if (deviceRegion.equalsIgnoreCase("AP")) {
							region = "Asia pacific";
						}

						// The country code is read but used only in the log.
						String countryCode = locationNode.get("sysCountryRegion").getString();

						LOG.info("InitController addTmpDevice extract region : {}, countryCode: {}", region, countryCode);
						LOG.info("InitController addTmpDevice region : {}, locationDb.getApRegion(): {}", region, guideDevice.getApRegion());
						if (!(guideDevice.getApRegion().equalsIgnoreCase(region))) {
							Msg apLogout = switchInterface.apLogout(res.getIpAddress(), sessionID, token);
							LOG.info("InitController addTmpDevice region/country logout res: {}", apLogout);
							throw new FlowException(ErrorCode.AP_REGION_COUNTRY_MISMATCH);
						}
					} else {
						// A failed region read marks m as UNKONOW_ERROR but does not stop the
						// flow.
						m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
					}
					// The site password arrives encrypted with the UI key; after decryption it
					// must pass LoginUtil.getPasswordFormatCheck, or the session is closed and
					// AP_PASSWORD_NOT_FULFILLED_THE_REQUIREMENT is returned.
					sitePass = AESDecryption.decrypt(Constants.getVerionUiMd5(), guideDevice.getSitePwd());
					boolean passCheck = LoginUtil.getPasswordFormatCheck(sitePass);
					if (!passCheck) {
						Msg apLogout = switchInterface.apLogout(res.getIpAddress(), sessionID, token);
						LOG.info("InitController addTmpDevice pwd not fulfill apLogout Res: {}", apLogout);
						throw new FlowException(ErrorCode.AP_PASSWORD_NOT_FULFILLED_THE_REQUIREMENT);
					}
				}
			}
			if (discoveryDevice.getDeviceType().equalsIgnoreCase("Router")) {
				deviceStateResp = switchInterface.getDeviceState(discoveryDevice.getIpAddress(), discoveryDevice.getDeviceType());
				// Routers may be staged only in states "0", "2" or "5"; any other reported state
				// returns BLOCK_ROUTER_ONBOARD.
				if (deviceStateResp != null && deviceStateResp.getResp().getRespCode() == 0) {
					if (!deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("0") &&
							!deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("2") &&
							!deviceStateResp.get("getDeviceStatus").toString().equalsIgnoreCase("5")
					) {
						throw new FlowException(ErrorCode.BLOCK_ROUTER_ONBOARD);
					}
				} else {
					// A state-query code of 940099 becomes DEVICE_TIMED_OUT; other query failures
					// only mark m as UNKONOW_ERROR and continue.
					if (deviceStateResp.getResp().getRespCode() == 940099) {
						throw new FlowException(ErrorCode.DEVICE_TIMED_OUT);
					}
					m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
				}
				// At most one router can be staged. Any staged row whose type equals "router"
				// (ignoring case), including one with this serial, makes the call return
				// ROUTER_ALREADY_IN_SITE.
				List<GuideDevice> allDevices = db1.table("guidedevice").selectList("*", GuideDevice.class);
				boolean ifSiteHasRouter = allDevices.stream().anyMatch(eachDevice -> eachDevice.getDeviceType().equalsIgnoreCase("router"));
				if (ifSiteHasRouter) {
					throw new FlowException(ErrorCode.ROUTER_ALREADY_IN_SITE);
				}
			}
			if (discoveryDevice.getDeviceType().equalsIgnoreCase("Smartswitch")) {
				deviceStateResp = switchInterface.getDeviceState(discoveryDevice.getIpAddress(), discoveryDevice.getDeviceType());
				LOG.info("InitController addTmpDevice smartswitch deviceStateResp: {}" , ONode.stringify(deviceStateResp));
				if (deviceStateResp != null && deviceStateResp.getResp().getRespCode() == 0) {
					// Smart switches must report deviceStatus.mode "day0" (ignoring case); any
					// other mode returns BLOCK_SMARTSWITCH_ONBOARD.
					String deviceState = String.valueOf(((Map) deviceStateResp.get("deviceStatus")).get("mode"));
					if (!deviceState.equalsIgnoreCase("day0")) {
						throw new FlowException(ErrorCode.BLOCK_SMARTSWITCH_ONBOARD);
					}
					sitePass = AESDecryption.decrypt(Constants.getVerionUiMd5(), guideDevice.getSitePwd());
					
					// Smart switches use their own format rule for the decrypted site password,
					// getSsPasswordFormatCheck, not the AP rule.
					boolean passCheck = LoginUtil.getSsPasswordFormatCheck(sitePass);
					if (!passCheck) {
						throw new FlowException(ErrorCode.AP_PASSWORD_NOT_FULFILLED_THE_REQUIREMENT);
					}
				}else {
					if (deviceStateResp.getResp().getRespCode() == 940099) {
						throw new FlowException(ErrorCode.DEVICE_TIMED_OUT);
					}
					m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
				}
			}
			// check need upgrade

			if (discoveryDevice.getDeviceType().equalsIgnoreCase("AP") || discoveryDevice.getDeviceType().equalsIgnoreCase("Router")) {
			} else {
				// Upgrade checking is skipped for AP and Router, which leaves needUpgrade unset on
				// res. For other types, code 0 means no upgrade and, for plain switches, a VLAN
				// fetch.
				Msg m1 = deviceService.checkNeedUpgrade(res.getSerial());
				LOG.debug("InitController addTmpDevice m1 details {}",ONode.stringify(m1));
				if (m1.getResp().getRespCode() == 0) {
					res.setNeedUpgrade(0);
					if (!discoveryDevice.getDeviceType().equalsIgnoreCase("Smartswitch")) {
						fetchTmpDeviceVlan(res);
					}
				} else {
					// A missing firmware image stops staging; any other non-zero code only marks
					// the device as needing an upgrade.
					if (m1.getResp().getRespCode() == ErrorCode.FIRMWARE_NOT_EXISTS.getCode()) {
						throw new FlowException(ErrorCode.FIRMWARE_NOT_EXISTS);
					}
					res.setNeedUpgrade(1);
				}
			}

			GuideDevice device = db1.table("guidedevice").whereEq("serial", guideDevice.getSn())
					.selectItem("*", GuideDevice.class);
			LOG.debug("InitController addTmpDevice device details from db {}",ONode.stringify(device));
			// The row is inserted only when this serial is not staged yet; an existing row is left
			// unchanged.
			if (device == null || device.getSerial() == null) {
				db1.table("guidedevice").setEntity(res).insert();
			}
			if (res.getDeviceType().equalsIgnoreCase("AP")) {
				// Closes the AP session opened during the login step, once the device has been
				// staged.
				Msg apLogout = switchInterface.apLogout(res.getIpAddress() , sessionID , token);
				LOG.info("Doing apLogout after adding into the guidedevice db end of the Function{}",apLogout.getResp().getRespCode());
			}
		}catch (ParamException pe) {
			LOG.debug("InitController addTmpDevice ParamException Error",pe);
			return pe.getMsg();
		}catch (FlowException  pe) {
			LOG.debug("InitController addTmpDevice FlowException Error",pe);
			return pe.getMsg();
		} catch (Exception e) {
			LOG.error("InitController addTmpDevice Exception Error",e);
			m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return m;
	}

	@Delete
	@Mapping("/guide/removeTmpDevice")
	public Msg removeTmpDevice(String serial) {
		Msg m = new Msg();
		LOG.info("http request rec:/api/v1/guide/removeTmpDevice {}",serial);
		try {
			// Deleting a serial that has no row still returns success.
			checkObjectParamNull(serial,ErrorCode.DISCOVERY_SETUP_SN_CANNOT_BE_NULL);
			// delete from guide
			db1.table("guidedevice").whereEq("serial", serial).delete();
		}catch (ParamException pe) {
			LOG.debug("InitController removeTmpDevice ParamException Error",pe);
			return pe.getMsg();
		} catch (Exception e) {
			LOG.error("InitController removeTmpDevice Exception Error",e);
			m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return m;
	}

	@Delete
	@Mapping("/guide/cleantmpdevice")
	public Msg cleantmpdevice() {
		Msg m = new Msg();
		LOG.info("http request rec:/api/v1/guide/cleantmpdevice   ");
		try {
			// Removes the staged device rows (those whose serial differs from the literal shown)
			// and every site profile with site_id 0, i.e. the temporary profiles. networksetup
			// also calls this.
			db1.table("guidedevice").whereNeq("serial", "_____").delete();
			db1.table("siteprofile").whereEq("site_id", 0).delete();
		} catch (Exception e) {
			LOG.error("InitController cleantmpdevice setup Exception  error",e);
			m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return m;
	}

	@Post
	@Mapping("/guide/addTmpProfile")
	public Msg addTmpProfile(SiteProfileReq profile) {
		Msg m = new Msg();
		LOG.info("http request rec:/api/v1/guide/addTmpProfile {}",ONode.stringify(profile));
		try {
			// The profile is forced into the temporary set: site 0, source "temp", id cleared so a
			// new row is created, vlanType 11 and a creation time in epoch milliseconds.
			checkObjectParamNull(profile.getVlanId(),ErrorCode.PARAM_ERROR);
			profile.setSiteId(0l);
			profile.setSource("temp");
			profile.setId(null);
			profile.setVlanType(11);
			profile.setCreateTime(System.currentTimeMillis());
			// When no VLAN list is sent, a single entry is built from vlanId with the same type
			// 11.
			if(profile.getVlans() == null || profile.getVlans().size()==0){
				SiteprofileVlanDto v = new SiteprofileVlanDto();
				v.setVlanType(11);
				v.setVlanId(profile.getVlanId());
				profile.setVlans(new ArrayList<>());
				profile.getVlans().add(v);
			}
			// If VLAN 1 is listed, the existing site-0 profile for VLAN 1 is edited instead; its
			// id is copied in and the edit result is returned without creating anything.
			if (profile.getVlanids().contains(1)) {
				SiteProfileDTO siteProfileByVlanId =profileService.getSiteProfileByVlanId(profile.getSiteId(),1);
				profile.setId(siteProfileByVlanId.getId());
				return profileService.editSiteProfile(profile);
			}

			m = profileService.createSiteProfile(profile, false, false);
			LOG.debug("InitController addTmpProfile createSiteProfile method m details {}",ONode.stringify(m));

		}catch (ParamException pe) {
			LOG.debug("InitController addTmpProfile ParamException Error",pe);
			return pe.getMsg();
		} catch (Exception e) {
			LOG.error("InitController addTmpProfile Exception Error",e);
			m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}

		return m;
	}

	@Post
	@Mapping("/guide/editTmpProfile")
	public Msg editTmpDevice(SiteProfileReq profile) {
		Msg m = new Msg();
		LOG.info("http request rec:/api/v1/guide/editTmpProfile {}",ONode.stringify(profile));
		try {
			// siteId is forced to 0, so this endpoint edits only temporary profiles, through the
			// three-argument editSiteProfile overload.
			checkObjectParamNull(profile.getVlanId(), ErrorCode.PARAM_ERROR);
			profile.setSiteId(0l);
			m = profileService.editSiteProfile(profile, false, false);
		}catch (ParamException pe) {
			LOG.debug("InitController editTmpProfile ParamException Error",pe);
			return pe.getMsg();
		} catch (Exception e) {
			LOG.error("InitController editTmpProfile Exception Error",e);
			m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return m;
	}

	@Delete
	@Mapping("/guide/deleteTmpProfile")
	public Msg deleteTmpDevice(Long profileId) {
		Msg m = new Msg();
		LOG.info("http request rec:/api/v1/guide/deleteTmpProfile {}",profileId);
		try {
			checkObjectParamNull(profileId, ErrorCode.PARAM_ERROR);
			// The result of delete is not inspected, so the response is success unless it throws.
			profileService.delete(profileId, false);
		}catch (ParamException pe) {
			LOG.debug("InitController deleteTmpProfile ParamException Error",pe);
			return pe.getMsg();
		} catch (Exception e) {
			LOG.error("InitController deleteTmpProfile Exception Error",e);
			m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return m;
	}

	@Get
	@Mapping("/guide/tmpProfilelist")
	public Msg tmpProfilelist(Integer pageSize, Integer page) {
		Msg m = new Msg();
		LOG.info("http request rec:/api/v1/profile/tmpProfilelist {} ,{}", pageSize, page);
		try {
			// Same defaults as list: page size 10 and page 1. Note that siteProfilelist takes page
			// before pageSize, and site 0 is always listed.
			if (pageSize == null || pageSize == 0) {
				pageSize = 10;
			}
			if (page == null || page <= 0) {
				page = 1;
			}
			m = profileService.siteProfilelist(page, pageSize, 0L);
			LOG.debug("InitController tmpProfilelist siteProfilelist method m details {}",ONode.stringify(m));
		} catch (Exception e) {
			LOG.error("InitController tmpProfilelist Exception Error",e);
			m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return m;
	}

	@Get
	@Mapping("/guide/onboardstatus")
	public Msg onboardstatus() {
		Msg m = new Msg();
		LOG.info("http request rec:/api/v1/profile/onboardstatus");
		try {
			Map r = new HashMap<>();
			// Returns a snapshot of the static progress fields in GuideServiceImpl; notice and
			// neednotice are fixed values.
			r.put("running",GuideServiceImpl.initRunning);
			r.put("done",GuideServiceImpl.initDone);
			r.put("notice","some notice");
			r.put("neednotice",false);
			r.put("step",GuideServiceImpl.initStep);
			// The rate is initRate plus timeRate, capped at 99 until initDone is true. For
			// example, 80 + 30 = 110 gives 99 while running and 100 once done; sums below 100 pass
			// through unchanged.
			int rate = GuideServiceImpl.initRate+GuideServiceImpl.timeRate;
			LOG.debug("InitController onboardstatus rate data {}",rate);
			if(rate>=100){
				if(GuideServiceImpl.initDone){
					rate = 100;
				}else{
					rate = 99;
				}
			}
			r.put("rate",rate);
			m.put("status",r);
			LOG.debug("InitController onboardstatus m map details {}",ONode.stringify(m));
			Map d = new HashMap<>();
			d.put("expire", 24*60*60);
		} catch (Exception e) {
			LOG.error("InitController onboardstatus Exception Error",e);
			m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return m;
	}

	@Get
	@Mapping("/guide/version")
	public Msg getversion() {
		Msg m = new Msg();
		LOG.info("http request rec:/api/v1/profile/version");
		Map v = new HashMap<>();
		v.put("version",Constants.VERSION);
		// The "directory" setting is trimmed when non-empty; a null or empty value is returned
		// as-is under "type".
		String directory = Solon.cfg().getProperty("directory");
		if(!StringUtil.isEmpty(directory)){
			directory = directory.trim();
		}
		v.put("type",directory);
		m.put("version",v);
		LOG.debug("InitController version map m details {}",ONode.stringify(m));
		return m;
	}
	
	@Get
	@Mapping("/guide/getLanPortsData")
	public Msg getLanPortsData(String serial, String userName, String password, Integer inputtype) {
		Msg returnMsg = new Msg();
		LOG.info("http request rec:/ac/api/v1/guide/getLanPortsData deviceSerial: {}, userName: {}, UiEncodedPassword: {}, inputType: {}", serial, userName, "****", inputtype);
		try {
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(userName, ErrorCode.PARAM_ERROR);
			// serial, userName and inputtype are required, and the password only when inputtype is
			// 0. The password is passed on as received, without decryption here.
			checkNumberParamNull(inputtype, ErrorCode.PARAM_ERROR);
			if (inputtype == 0) {
				checkObjectParamNull(password, ErrorCode.PARAM_ERROR);
			}
			returnMsg = deviceService.getLanPortsData(serial, userName, password, inputtype);
		} catch (ParamException pe) {
			LOG.error("handled param exception at /ac/api/v1/guide/getLanPortsData: ", pe);
			// Unlike most handlers here, a ParamException is mapped to a plain PARAM_ERROR instead
			// of returning the exception's own Msg.
			returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
		} catch (Exception e) {
			LOG.error("handled general exception at /ac/api/v1/guide/getLanPortsData: ", e);
			returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		LOG.info("http response rec:/ac/api/v1/guide/getLanPortsData {}", returnMsg);
		return returnMsg;
	}

	@Post
	@Mapping("/guide/setLanPort")
	public Msg setLanPort(String serial, Integer lanId) {
		Msg returnMsg = new Msg();
		LOG.info("http request rec:/ac/api/v1/guide/setLanPort deviceSerial: {}, lanId: {}", serial, lanId);
		try {
			// lanId must be non-null and non-zero, and serial must be present, before the service
			// applies the port.
			checkNumberParamNullOrZore(lanId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
			returnMsg = deviceService.setLanPort(serial, lanId);
		} catch (ParamException pe) {
			LOG.error("handled param exception at /ac/api/v1/guide/setLanPort: ", pe);
			returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
		} catch (Exception e) {
			LOG.error("handled general exception at /ac/api/v1/guide/setLanPort: ", e);
			returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		LOG.info("http response rec:/ac/api/v1/guide/setLanPort {}", returnMsg);
		return returnMsg;
	}


}
