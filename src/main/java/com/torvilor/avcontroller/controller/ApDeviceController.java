/*
 * Exposes device operations for access points and pro routers as Solon HTTP endpoints under
 * /ac/api/v1/apDevice: IP settings, firmware upgrade and downgrade, config backup and restore,
 * diagnostics, LEDs, radio channels, connected clients and port details. Each handler runs the
 * same path: log the request, validate its parameters with helpers inherited from BaseController,
 * delegate to the injected ApDeviceService, and return the service's Msg. When validation or the
 * service fails, the handler instead returns a Msg it built locally, carrying PARAM_ERROR or
 * UNKONOW_ERROR. The handlers share no state beyond the injected service and the static logger.
 * The download handlers reshape the service's reply into a data map rather than passing it
 * through.
 */
package com.torvilor.avcontroller.controller;

import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.ApIpSettingDTO;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.RadioChannels;
import com.torvilor.avcontroller.service.ApDeviceService;
import com.torvilor.avcontroller.utils.AESDecryption;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.FlowException;
import com.torvilor.exceptions.ParamException;

import java.util.HashMap;

import org.noear.snack.ONode;
import org.noear.solon.annotation.Controller;
import org.noear.solon.annotation.Delete;
import org.noear.solon.annotation.Get;
import org.noear.solon.annotation.Inject;
import org.noear.solon.annotation.Mapping;
import org.noear.solon.annotation.Post;
import org.noear.solon.core.handle.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Controller
@Mapping("/ac/api/v1/apDevice")
public class ApDeviceController extends BaseController {
	/**
	 * One logger shared by all handlers; most write a request line, an error line with the stack
	 * trace on failure, and a response line.
	 */
	private static Logger LOG = LoggerFactory.getLogger(ApDeviceController.class);

	/**
	 * The Solon container fills this field; every handler forwards its real work here and keeps no
	 * device data of its own.
	 */
	@Inject
	ApDeviceService apDeviceService;

	/**
	 * Unlike most handlers, this one does not pass the service's Msg through; it builds its own
	 * Msg and puts the looked-up Device under the "device" key.
	 */
	@SuppressWarnings("unchecked")
	@Get
	@Mapping("/getDevice")
	public Msg getDevice(Long siteId, String serial) {
		Msg returnMsg = new Msg();
		// Starting from an empty Device rather than null means a failed validation or lookup still
		// answers with a "device" entry, just an unpopulated one.
		Device device = new Device();
		LOG.info("http request rec:/ac/api/v1/apDevice/getDevice siteId: {}, deviceSerial: {}", siteId, serial);

		try {
			// Validation
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);

			device = apDeviceService.getApDeviceFromDb(siteId, serial);
		} catch (FlowException fe) {
			LOG.error("handled flow exception at /ac/api/v1/apDevice/getDevice: ", fe);
			// Only this handler catches FlowException; it copies the response part of the Msg
			// carried by the exception, so the code chosen by the service reaches the client
			// instead of a generic one.
			returnMsg.setResp(fe.getMsg().getResp());
		} catch (ParamException pe) {
			LOG.error("handled param exception at /ac/api/v1/apDevice/getDevice: ", pe);
			// If a validation helper raises ParamException, the code becomes PARAM_ERROR and
			// device stays the empty placeholder.
			returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
		} catch (Exception e) {
			LOG.error("handled general exception at /ac/api/v1/apDevice/getDevice: ", e);
			// Any other failure becomes UNKONOW_ERROR; this catch must stay last, since Java
			// rejects a narrower catch that follows catch (Exception).
			returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		// Runs on success and failure alike, so clients can always read the "device" key.
		returnMsg.put("device", device);
		LOG.info("http response rec:/ac/api/v1/apDevice/getDevice {}", returnMsg);
		return returnMsg;
	}

	@Get
	@Mapping("/fetchIpSettings")
	public Msg fetchApIpSettings(Long siteId, String serial) {

		// A fresh Msg is created first so a failure before or inside the service call still has an
		// object to carry the error code; on success it is replaced wholesale by the service's
		// Msg.
		Msg returnMsg = new Msg();
		LOG.info("http request rec:/ac/api/v1/apDevice/fetchIpSettings siteId: {}, deviceSerial: {}", siteId, serial);
		try {
			// Validation
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);

			// The assignment happens only when the service returns normally; if it throws,
			// returnMsg is still the empty Msg from above and only the error code is set on it.
			returnMsg = apDeviceService.fetchApIpSettings(siteId, serial);
		} catch (ParamException pe) {
			LOG.error("handled param exception at /ac/api/v1/apDevice/fetchIpSettings: ", pe);
			returnMsg.setRespCode(ErrorCode.PARAM_ERROR);

		} catch (Exception e) {
			LOG.error("handled general exception at /ac/api/v1/apDevice/fetchIpSettings: ", e);
			returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		LOG.info("http response rec:/ac/api/v1/apDevice/fetchIpSettings {}", returnMsg);
		return returnMsg;
	}

	@Post
	@Mapping("/changeIpSettings")
	public Msg changeIpSettings(Long siteId, String serial, ApIpSettingDTO ipSetting) {
		Msg returnMsg = new Msg();
		// The DTO is logged through its own toString, so what appears in the log depends on
		// ApIpSettingDTO.
		LOG.info(
				"http request rec:/ac/api/v1/apDevice/changeIpSettings siteId: {}, deviceSerial: {}, ipSetting: {}",
				siteId, serial, ipSetting);
		try {
			// Validation

			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
			// ipSetting is bound from the request as a whole DTO; only its presence is checked
			// here, and any checks of its fields are left to the service.
			checkObjectParamNull(ipSetting, ErrorCode.PARAM_ERROR);

			returnMsg = apDeviceService.changeApIpSettings(siteId, serial, ipSetting);
		} catch (ParamException pe) {
			LOG.error("handled param exception at /ac/api/v1/apDevice/changeIpSettings: ", pe);
			returnMsg.setRespCode(ErrorCode.PARAM_ERROR);

		} catch (Exception e) {
			LOG.error("handled general exception at /ac/api/v1/apDevice/changeIpSettings: ", e);
			returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		LOG.info("http response rec:/ac/api/v1/apDevice/changeIpSettings {}", returnMsg);
		return returnMsg;
	}

	@Get
	@Mapping("/firmwareInfo")
	public Msg fetchFirmware(Long siteId, String serial) {
		Msg returnMsg = new Msg();
		LOG.info("http request rec:/ac/api/v1/apDevice/firmwareInfo siteId: {}, deviceSerial: {}", siteId, serial);
		try {
			// Validation
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);

			// The service's Msg is returned as is, so the shape of the firmware information is
			// defined entirely by ApDeviceService.
			returnMsg = apDeviceService.fetchFirmware(siteId, serial);
		} catch (ParamException pe) {
			LOG.error("handled param exception at /ac/api/v1/apDevice/firmwareInfo: ", pe);
			returnMsg.setRespCode(ErrorCode.PARAM_ERROR);

		} catch (Exception e) {
			LOG.error("handled general exception at /ac/api/v1/apDevice/firmwareInfo: ", e);
			returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		LOG.info("http response rec:/ac/api/v1/apDevice/firmwareInfo {}", returnMsg);
		return returnMsg;
	}

	/**
	 * Multipart endpoint: siteId and serial arrive as form fields and the firmware archive arrives
	 * as the tarFile part.
	 */
	@Post
	@Mapping(path = "/upgradeFirmware", multipart = true)
	public Msg upgradeFirmware(Long siteId, String serial, UploadedFile tarFile) {
		Msg returnMsg = new Msg();
		LOG.info("http request rec:/ac/api/v1/apDevice/upgradeFirmware siteId: {}, deviceSerial: {}", siteId, serial);
		try {
			// Validation
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
			// These checks sit ahead of getName below; without them a missing tarFile would fail
			// with NullPointerException in the general handler and answer UNKONOW_ERROR rather
			// than PARAM_ERROR.
			checkObjectParamNull(tarFile, ErrorCode.PARAM_ERROR);

			LOG.info("Firmware name: {}", tarFile.getName());
			// The UploadedFile is handed to the service as received; this handler neither reads
			// nor stores its content.
			returnMsg = apDeviceService.upgradeFirmware(siteId, serial, tarFile);
		} catch (ParamException pe) {
			LOG.error("handled param exception at /ac/api/v1/apDevice/upgradeFirmware: ", pe);
			returnMsg.setRespCode(ErrorCode.PARAM_ERROR);

		} catch (Exception e) {
			LOG.error("handled general exception at /ac/api/v1/apDevice/upgradeFirmware: ", e);
			returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		LOG.info("http response rec:/ac/api/v1/apDevice/upgradeFirmware {}", returnMsg);
		return returnMsg;
	}

	@Get
	@Mapping("/fetchUpgradeStatus")
	public Msg fetchApFirmwareUpgradeStatus(Long siteId, String serial) {
		// Read-only companion to the firmware handlers; it takes the same siteId and serial pair
		// and returns the service's status Msg unchanged.
		Msg returnMsg = new Msg();
		LOG.info("http request rec:/ac/api/v1/apDevice/fetchUpgradeStatus siteId: {}, deviceSerial: {}", siteId,
				serial);
		try {
			// Validation
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);

			returnMsg = apDeviceService.fetchApFirmwareUpgradeStatus(siteId, serial);
		} catch (ParamException pe) {
			LOG.error("handled param exception at /ac/api/v1/apDevice/fetchUpgradeStatus: ", pe);
			returnMsg.setRespCode(ErrorCode.PARAM_ERROR);

		} catch (Exception e) {
			LOG.error("handled general exception at /ac/api/v1/apDevice/fetchUpgradeStatus: ", e);
			returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		LOG.info("http response rec:/ac/api/v1/apDevice/fetchUpgradeStatus {}", returnMsg);
		return returnMsg;
	}

	@Post
	@Mapping(path = "/downgradeFirmware")
	public Msg downgradeFirmware(Long siteId, String serial) {
		// Unlike upgradeFirmware, no file is sent; only the device is identified, and the firmware
		// to fall back to is chosen by the service.
		Msg returnMsg = new Msg();
		LOG.info("http request rec:/ac/api/v1/apDevice/downgradeFirmware siteId: {}, deviceSerial: {}", siteId, serial);
		try {
			// Validation
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
			
			returnMsg = apDeviceService.downgradeFirmware(siteId, serial);
		} catch (ParamException pe) {
			LOG.error("handled param exception at /ac/api/v1/apDevice/downgradeFirmware: ", pe);
			returnMsg.setRespCode(ErrorCode.PARAM_ERROR);

		} catch (Exception e) {
			LOG.error("handled general exception at /ac/api/v1/apDevice/downgradeFirmware: ", e);
			returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		LOG.info("http response rec:/ac/api/v1/apDevice/downgradeFirmware {}", returnMsg);
		return returnMsg;
	}

	@Post
	@Mapping(path = "/cancelUpgradeTask")
	public Msg cancelUpgradeTask(Long siteId, String serial) {
		// Identifies the task only through siteId and serial; no task id is taken, so the service
		// resolves which upgrade to cancel.
		Msg returnMsg = new Msg();
		LOG.info("http request rec:/ac/api/v1/apDevice/cancelUpgradeTask siteId: {}, deviceSerial: {}", siteId, serial);
		try {
			// Validation
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
			
			returnMsg = apDeviceService.cancelUpgradeTask(siteId, serial);
		} catch (ParamException pe) {
			LOG.error("handled param exception at /ac/api/v1/apDevice/cancelUpgradeTask: ", pe);
			returnMsg.setRespCode(ErrorCode.PARAM_ERROR);

		} catch (Exception e) {
			LOG.error("handled general exception at /ac/api/v1/apDevice/cancelUpgradeTask: ", e);
			returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		LOG.info("http response rec:/ac/api/v1/apDevice/cancelUpgradeTask {}", returnMsg);
		return returnMsg;
	}

	@Post
	@Mapping("/setFactoryDefault")
	public Msg setFactoryDefault(Long siteId, String serial) {

		// The reset is requested with just siteId and serial; this handler asks for no
		// confirmation field.
		Msg returnMsg = new Msg();
		LOG.info("http request rec:/ac/api/v1/apDevice/setFactoryDefault siteId: {}, deviceSerial: {}", siteId, serial);
		try {
			// Validation
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);

			returnMsg = apDeviceService.setFactoryDefault(siteId, serial);
		} catch (ParamException pe) {
			LOG.error("handled param exception at /ac/api/v1/apDevice/setFactoryDefault: ", pe);
			returnMsg.setRespCode(ErrorCode.PARAM_ERROR);

		} catch (Exception e) {
			LOG.error("handled general exception at /ac/api/v1/apDevice/setFactoryDefault: ", e);
			returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		LOG.info("http response rec:/ac/api/v1/apDevice/setFactoryDefault {}", returnMsg);
		return returnMsg;
	}

	@SuppressWarnings("unchecked")
	@Post
	@Mapping("/downloadDeviceConfig")
	public Msg downloadDeviceConfig(Long siteId, String serial, String password) {
		Msg returnMsg = new Msg();
		HashMap<String, String> data = new HashMap<String, String>();
		// Defaults to empty so the data map always carries a filename entry, even when validation
		// or the service fails.
		String fileName = "";
		// The password is not written to the log; only siteId and serial are.
		LOG.info(
				"http request rec:/ac/api/v1/apDevice/downloadDeviceConfig siteId: {}, deviceSerial: {}",
				siteId, serial);
		try {
			// Validation
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(password, ErrorCode.PARAM_ERROR);
			
			// The password arrives AES-encrypted and is decrypted with the key from
			// Constants.getVerionUiMd5(); if decrypt throws, the general handler answers
			// UNKONOW_ERROR.
			String decodedPassword = AESDecryption.decrypt(Constants.getVerionUiMd5(), password);
			
			Msg downloadDeviceConfigMsg = apDeviceService.downloadDeviceConfig(siteId, serial, decodedPassword);
			// Only the response part of the service's Msg is copied; apart from fileName read
			// below, any other entries it carries are dropped.
			returnMsg.setResp(downloadDeviceConfigMsg.getResp());
			// The service reports the name under fileName while the client receives it under
			// filename; if the entry is missing, toString on null throws inside the try and the
			// general handler sets UNKONOW_ERROR.
			fileName = downloadDeviceConfigMsg.get("fileName").toString();
		} catch (ParamException pe) {
			LOG.error("handled param exception at /ac/api/v1/apDevice/downloadDeviceConfig: ", pe);
			returnMsg.setRespCode(ErrorCode.PARAM_ERROR);

		} catch (Exception e) {
			LOG.error("handled general exception at /ac/api/v1/apDevice/downloadDeviceConfig: ", e);
			returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}

		// Reached on every path, so a failed request still returns data with an empty filename.
		data.put("filename", fileName);
		returnMsg.put("data", data);
		
		LOG.info("http response rec:/ac/api/v1/apDevice/downloadDeviceConfig {}", returnMsg);
		return returnMsg;
	}

	@Post
	@Mapping(path = "/restoreDeviceConfig", multipart = true)
	public Msg restoreDeviceConfig(Long siteId, String serial, String password, UploadedFile configFile) {
		// Multipart upload that pairs an encrypted password with the configuration file to
		// restore.
		Msg returnMsg = new Msg();
		LOG.info(
				"http request rec:/ac/api/v1/apDevice/restoreDeviceConfig siteId: {}, deviceSerial: {}",
				siteId, serial);
		try {
			// Validation
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(password, ErrorCode.PARAM_ERROR);
			// The null check on configFile comes before the getName call below, for the same
			// reason as in upgradeFirmware.
			checkObjectParamNull(configFile, ErrorCode.PARAM_ERROR);
			
			LOG.info("Config file name: {}", configFile.getName());

			// Decrypted exactly as in downloadDeviceConfig, using the same key source.
			String decodedPassword = AESDecryption.decrypt(Constants.getVerionUiMd5(), password);
			
			returnMsg = apDeviceService.restoreDeviceConfig(siteId, serial, decodedPassword, configFile);
		} catch (ParamException pe) {
			LOG.error("handled param exception at /ac/api/v1/apDevice/restoreDeviceConfig: ", pe);
			returnMsg.setRespCode(ErrorCode.PARAM_ERROR);

		} catch (Exception e) {
			LOG.error("handled general exception at /ac/api/v1/apDevice/restoreDeviceConfig: ", e);
			returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		LOG.info("http response rec:/ac/api/v1/apDevice/restoreDeviceConfig {}", returnMsg);
		return returnMsg;
	}

	@SuppressWarnings("unchecked")
	@Post
	@Mapping("/downloadDiagnostics")
	public Msg downloadDiagnostics(Long siteId, String serial) {
		// Works like downloadDeviceConfig without a password, but also passes the diagnostics text
		// from the service into data, next to the file name.
		Msg returnMsg = new Msg();
		HashMap<String, String> data = new HashMap<String, String>();
		String fileName = "";
		// Both defaults are empty so the data map has both keys on every path.
		String diagnostics = "";
		LOG.info(
				"http request rec:/ac/api/v1/apDevice/downloadDiagnostics siteId: {}, deviceSerial: {}",
				siteId, serial);
		try {
			
			// Validation
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);

			Msg downloadDiagnosticsMsg = apDeviceService.downloadDiagnostics(siteId, serial);
			returnMsg.setResp(downloadDiagnosticsMsg.getResp());
			fileName = downloadDiagnosticsMsg.get("fileName").toString();
			// If fileName is present but diagnostics is missing, toString throws here; data then
			// keeps the file name already read, with an empty diagnostics entry and the code set
			// to UNKONOW_ERROR.
			diagnostics = downloadDiagnosticsMsg.get("diagnostics").toString();
			
		} catch (ParamException pe) {
			LOG.error("handled param exception at /ac/api/v1/apDevice/downloadDiagnostics: ", pe);
			returnMsg.setRespCode(ErrorCode.PARAM_ERROR);

		} catch (Exception e) {
			LOG.error("handled general exception at /ac/api/v1/apDevice/downloadDiagnostics: ", e);
			returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}

		data.put("filename", fileName);
		data.put("diagnostics", diagnostics);
		returnMsg.put("data", data);
		
		// Logs the response code and data serialised through ONode instead of through returnMsg's
		// toString.
		LOG.info("http response rec:/ac/api/v1/apDevice/downloadDiagnostics resp: {}, data: {}", returnMsg.getResp(), ONode.stringify(data));
		return returnMsg;
	}

	/**
	 * @Description: Ap Device Information
	 * @param serial
	 * @param siteId
	 * @return Msg
	 */
	@Get
	@Mapping("/apDeviceInfo")
	public Msg apDeviceInfo(String serial,Long siteId){
		// The parameters come serial first, then siteId, the reverse of most handlers here, and
		// the service is called in that same order.
		Msg deviceInfo = new Msg();
		LOG.info("http request rec:/apDevice/apDeviceInfo {},{}",serial,siteId);
		try {
			checkObjectParamNull(serial,ErrorCode.PARAM_ERROR);
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			deviceInfo = apDeviceService.apDeviceInfo(serial,siteId);
		}catch (ParamException pe) {
			// Neither catch here logs the exception or the response; only the error code reaches
			// the client.
			deviceInfo.setRespCode(ErrorCode.PARAM_ERROR);
		}catch (Exception e) {
			deviceInfo.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return deviceInfo ;
	}

	/**
	 * @Description: Ap Internet Status
	 * @param serial
	 * @param siteId
	 * @return Msg
	 */
	@Get
	@Mapping("/apInternetStatus")
	public Msg apInternetStatus(String serial,Long siteId){
		// Same shape as apDeviceInfo: serial-first parameters, the service's Msg returned on
		// success, and error codes set without logging.
		Msg apInternetStatus = new Msg();
		LOG.info("http request rec:/apDevice/apInternetStatus {},{}",serial,siteId);
		try {
			checkObjectParamNull(serial,ErrorCode.PARAM_ERROR);
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			apInternetStatus = apDeviceService.apInternetStatus(serial,siteId);
		}catch (ParamException pe) {
			apInternetStatus.setRespCode(ErrorCode.PARAM_ERROR);
		}catch (Exception e) {
			apInternetStatus.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return apInternetStatus ;
	}
	/**
	 * @Description:  Ap Configured Profiles
	 * @param serial
	 * @param siteId
	 * @param page
	 * @param pageSize
	 * @return Msg
	 */
	@Get
	@Mapping("/apConfiguredProfiles")
	public Msg apConfiguredProfiles(String serial,Long siteId,int page,int pageSize){
		// page and pageSize are primitive ints, so the null half of the checks below cannot apply
		// to them; only a zero value can trip them.
		Msg apConfiguredProfiles = new Msg();
		LOG.info("http request rec:/apDevice/apConfiguredProfiles {},{},{},{}",serial,siteId,page,pageSize);
		try {
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkNumberParamNullOrZore(page, ErrorCode.PARAM_ERROR);
			checkNumberParamNullOrZore(pageSize, ErrorCode.PARAM_ERROR);
			apConfiguredProfiles = apDeviceService.apConfiguredProfiles(serial,siteId,page,pageSize);
		}catch (ParamException pe) {
			apConfiguredProfiles.setRespCode(ErrorCode.PARAM_ERROR);
		}catch (Exception e) {
			apConfiguredProfiles.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return apConfiguredProfiles ;
	}

	@Get
	@Mapping("/getConnectedClients")
	public Msg getConnectedClients (Long siteId,String deviceSerial){
		// The device serial is named deviceSerial in this handler, where most others call it
		// serial.
		Msg msg = new Msg();
		LOG.info("http response rec:/ac/api/v1/apDevice/getConnectedClients {},{}",siteId,deviceSerial);
		try {
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(deviceSerial, ErrorCode.PARAM_ERROR);
			msg = apDeviceService.getConnectedClients( siteId, deviceSerial);
		} catch (ParamException pe) {
			msg.setRespCode(ErrorCode.PARAM_ERROR);
		} catch (Exception e) {
			msg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return msg;
	}

	@Get
	@Mapping("/getRadioChannels")
	public Msg getRadioChannels(Long siteId,String serial){
		// Read side of the radio channel pair; postRequestRadioChannel below writes channels from
		// a RadioChannels object.
		Msg radioChannelMsg = new Msg();
		LOG.info("http response rec:/ac/api/v1/apDevice/getRadioChannels params {},{}",siteId,serial);
		try {
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
			radioChannelMsg = apDeviceService.getRadioChannels(siteId,serial);
		}catch (ParamException pe) {
			radioChannelMsg.setRespCode(ErrorCode.PARAM_ERROR);
		}catch (Exception e) {
			radioChannelMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return radioChannelMsg ;
	}

	@Post
	@Mapping("/postRequestRadioChannel")
	public Msg postRequestRadioChannel(RadioChannels radioChannels){
		// The incoming object is serialised with ONode before any check, so this log line is
		// written even for a request that then fails validation.
		LOG.info("http response rec: /ac/api/v1/apDevice/postRequestRadioChannel {}",ONode.stringify(radioChannels));
		Msg radioChannelMsg = new Msg();
		try {
			
			// Validation
			checkObjectParamNull(radioChannels,ErrorCode.PARAM_ERROR);
			
			// RadioChannels carries all the input; this handler validates no separate siteId or
			// serial.
			radioChannelMsg = apDeviceService.postRequestRadioChannel(radioChannels);
			LOG.info("http response rec:/ac/api/v1/apDevice/postRequestRadioChannel {}",radioChannelMsg);
		}catch (ParamException pe) {
			radioChannelMsg.setRespCode(ErrorCode.PARAM_ERROR);
		}catch (Exception e) {
			LOG.error("handled general exception at /ac/api/v1/apDevice/postRequestRadioChannel:",e);
			radioChannelMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return radioChannelMsg ;
	}

	@Get
	@Mapping("/getApLedStatus")
	public Msg getApLedStatus(Long siteId,String serial){
		// Read side of the LED pair; postApLedStatus below sends the new status.
		Msg apLedStatusMsg = new Msg();
		LOG.info("http response rec:/ac/api/v1/apDevice/getApLedStatus params {},{}",siteId,serial);
		try {
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
			apLedStatusMsg = apDeviceService.getApLedStatus(siteId,serial);
		} catch (ParamException pe) {
			apLedStatusMsg.setRespCode(ErrorCode.PARAM_ERROR);
		} catch (Exception e) {
			apLedStatusMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return apLedStatusMsg;
	}

	@Post
	@Mapping("/postApLedStatus")
	public Msg postApLedStatus(String postLedStatus,String serial){
		// Only postLedStatus is checked; serial is passed to the service as received, and no
		// siteId is taken.
		LOG.info("http response rec: /ac/api/v1/apDevice/postApLedStatus {},{}",postLedStatus,serial);
		Msg apLedStatusMsg = new Msg();
		try {
			
			// Validation
			checkObjectParamNull(postLedStatus,ErrorCode.PARAM_ERROR);
			
			apLedStatusMsg = apDeviceService.postApLedStatus(postLedStatus,serial);
			LOG.info("http response rec:/ac/api/v1/apDevice/postApLedStatus {}",apLedStatusMsg);
		}catch (ParamException pe) {
			apLedStatusMsg.setRespCode(ErrorCode.PARAM_ERROR);
		}catch (Exception e) {
			LOG.error("handled general exception at /ac/api/v1/apDevice/postApLedStatus:",e);
			apLedStatusMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return apLedStatusMsg ;
	}

	@Get
	@Mapping("/getDiagnosticsMode")
	public Msg getDiagnosticsMode (Long siteId,String serial){
		LOG.info(" http response rec: /ac/api/v1/apDevice/getDiagnosticsMode {},{}",siteId,serial);
		// Read side of the diagnostics pair; postDiagnosticsStatus below sets the mode.
		Msg msg = new Msg();
		try {
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
			msg =  apDeviceService.getDiagnosticsMode(siteId,serial);
		}catch (ParamException pe) {
			msg.setRespCode(ErrorCode.PARAM_ERROR);
		}catch (Exception e) {
			msg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return msg ;
	}

	@Post
	@Mapping("/postDiagnosticsStatus")
	public Msg postDiagnosticsStatus (Long siteId,String serial,String mode){
		LOG.info("http response rec: /ac/api/v1/apDevice/postDiagnosticsStatus{},{},{}",siteId,serial,mode);
		// mode is checked only for presence; which values are accepted is decided by the service.
		Msg msg = new Msg();
		try {
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(mode, ErrorCode.PARAM_ERROR);
			msg =  apDeviceService.postDiagnosticsStatus(siteId,serial,mode);
		}catch (ParamException pe) {
			msg.setRespCode(ErrorCode.PARAM_ERROR);
		}catch (Exception e) {
			msg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return msg ;
	}
	
	@SuppressWarnings("unchecked")
	@Post
	@Mapping("/techSupport")
	public Msg downloadApTechSupportFile(Long siteId, String serial) {
		// Follows the downloadDeviceConfig pattern without a password: the service's response part
		// is copied and its fileName is returned as data.filename, empty on any failure.
		Msg returnMsg = new Msg();
		HashMap<String, String> data = new HashMap<String, String>();
		String fileName = "";
		LOG.info(
				"http request rec:/ac/api/v1/apDevice/techSupport siteId: {}, deviceSerial: {}",
				siteId, serial);
		try {
			// Validation
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);

			Msg techSupportMsg = apDeviceService.downloadApTechSupportFile(siteId, serial);
			returnMsg.setResp(techSupportMsg.getResp());
			fileName = techSupportMsg.get("fileName").toString();
		} catch (ParamException pe) {
			LOG.error("handled param exception at /ac/api/v1/apDevice/techSupport: ", pe);
			returnMsg.setRespCode(ErrorCode.PARAM_ERROR);

		} catch (Exception e) {
			LOG.error("handled general exception at /ac/api/v1/apDevice/techSupport: ", e);
			returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		
		data.put("filename", fileName);
		returnMsg.put("data", data);
		
		LOG.info("http response rec:/ac/api/v1/apDevice/techSupport resp: {}", returnMsg);
		return returnMsg;
	}

	@Get
	@Mapping("/proRouterFwVersion")
	public Msg proRouterFwVersion(Long siteId,String serial){
		// Passes the service's Msg through unchanged on success, like fetchFirmware.
		Msg returnMsg = new Msg();
		LOG.info("http request rec:/ac/api/v1/apDevice/proRouterFwVersion siteId: {}, deviceSerial: {}", siteId, serial);
		try {
			// Validation
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);

			returnMsg = apDeviceService.proRouterFwVersion(siteId, serial);
		} catch (ParamException pe) {
			LOG.error("handled param exception at /ac/api/v1/apDevice/proRouterFwVersion: ", pe);
			returnMsg.setRespCode(ErrorCode.PARAM_ERROR);

		} catch (Exception e) {
			LOG.error("handled general exception at /ac/api/v1/apDevice/proRouterFwVersion: ", e);
			returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		LOG.info("http response rec:/ac/api/v1/apDevice/proRouterFwVersion {}", returnMsg);
		return returnMsg;
	}

	@Get
	@Mapping("/proRouterDeviceInfo")
	public Msg proRouterDeviceInfo (Long siteId,String serial,int page,int pageSize){
		// page and pageSize go through checkObjectParamNull here, not the null-or-zero check that
		// apConfiguredProfiles applies; as primitive ints they can never be null.
		Msg returnMsg = new Msg();
		LOG.info("http request rec:/ac/api/v1/apDevice/proRouterDeviceInfo siteId: {}, deviceSerial: {},page{},pageSize {}", siteId, serial, page,pageSize);
		try {
			// Validation
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(page, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(pageSize, ErrorCode.PARAM_ERROR);
			returnMsg = apDeviceService.proRouterDeviceInfo( siteId,  serial,page, pageSize);
		} catch (ParamException pe) {
			LOG.error("handled param exception at /ac/api/v1/apDevice/proRouterDeviceInfo: ", pe);
			returnMsg.setRespCode(ErrorCode.PARAM_ERROR);

		} catch (Exception e) {
			LOG.error("handled general exception at /ac/api/v1/apDevice/proRouterDeviceInfo: ", e);
			returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		LOG.info("http response rec:/ac/api/v1/apDevice/proRouterDeviceInfo {}", returnMsg);
		return returnMsg;
	}
	
 	@Get
	@Mapping("/portDetails")
	public Msg portDetails(Long siteId,String serial){

		// A plain pass-through: validated siteId and serial go to the service, and its Msg is
		// returned unchanged.
		Msg returnMsg = new Msg();
		LOG.info("http request rec:/ac/api/v1/apDevice/portDetails siteId: {}, deviceSerial: {}", siteId, serial);
		try {
			// Validation
			checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);

			returnMsg = apDeviceService.portDetails(siteId, serial);
		} catch (ParamException pe) {
			LOG.error("handled param exception at /ac/api/v1/apDevice/portDetails: ", pe);
			returnMsg.setRespCode(ErrorCode.PARAM_ERROR);

		} catch (Exception e) {
			LOG.error("handled general exception at /ac/api/v1/apDevice/portDetails: ", e);
			returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		LOG.info("http response rec:/ac/api/v1/apDevice/portDetails {}", returnMsg);
		return returnMsg;
	}


	@Delete
	@Mapping("/deleteFile")
	public Msg deleteFile(final String fileName) {
		// Only fileName is required, checked for presence; no siteId or serial is involved, and
		// the response is not logged.
		Msg returnMsg = new Msg();
		LOG.info("http request rec:/ac/api/v1/apDevice/deleteFile fileName: {}", fileName);
		try {
			// Validation
			checkObjectParamNull(fileName, ErrorCode.PARAM_ERROR);
			
			returnMsg = apDeviceService.deleteFile(fileName);
		} catch (ParamException pe) {
			LOG.error("handled param exception at /ac/api/v1/apDevice/deleteFile: ", pe);
			returnMsg.setRespCode(ErrorCode.PARAM_ERROR);

		} catch (Exception e) {
			LOG.error("handled general exception at /ac/api/v1/apDevice/deleteFile: ", e);
			returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		return returnMsg;
	}
	
	@Get
	@Mapping("/getOperateDetails")
	public Msg getOperateDetails(String operateMode,String wanMode,String serial){
		// No siteId is taken; operateMode, wanMode and serial are all required strings, and the
		// service's Msg is returned unchanged on success.
		Msg returnMsg = new Msg();
		LOG.info("http request rec:/ac/api/v1/apDevice/getOperateDetails operateMode: {}, wanMode:{}, deviceSerial: {}", operateMode, wanMode, serial);
		try {
			checkObjectParamNull(operateMode, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(wanMode, ErrorCode.PARAM_ERROR);
			checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
			returnMsg = apDeviceService.getOperateDetails(operateMode,wanMode,serial);
		} catch (ParamException pe) {
			LOG.error("handled param exception at /ac/api/v1/apDevice/getOperateDetails: ", pe);
			returnMsg.setRespCode(ErrorCode.PARAM_ERROR);

		} catch (Exception e) {
			LOG.error("handled general exception at /ac/api/v1/apDevice/getOperateDetails: ", e);
			returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
		}
		LOG.info("http response rec:/ac/api/v1/apDevice/getOperateDetails {}", returnMsg);
		return returnMsg;
	}

}
