/*
 * Holds application-wide settings as static fields: version data, request timeouts, polling
 * intervals, URL templates, device status codes, per-site limits and model lists. Most fields are
 * constants, but a few are mutable and are set at startup: App writes the access token, the debug
 * flag and the firmware and image work directories before the server starts. Four getters rebuild
 * strings from private char arrays on each call.
 */
package com.torvilor.avcontroller.config;

import com.torvilor.avcontroller.dto.VersionData;
import com.torvilor.avcontroller.utils.ErrorCode;

import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Constants {

	public static final String VERSION = "2.1.1.6";


	/**
	 * VersionData takes three strings per entry. List.of makes the list immutable and rejects null
	 * elements.
	 */
	public static final List<VersionData> VDATA = List.of(new VersionData("2.1.0","8","73:89:22"),new VersionData("2.1.1","6","73:89:23"));

	public static final String VERION_MD5 = "8b9cfdc4-6dfe-4b6b-8027-eb3ed7e30e60";

	public static final String VERION_UI_MD5 = "9a9cfac4-3ade-2a6b-1965-ac1ec9a13a21";

	public static final String ENCODE_AP_SECRET_KEY = "<AP_SECRET_KEY>";

	public static final String DEFAULT_SITE_PASS = "password";

	public static final String DISCOVERFILTER = "ProAVSupport@350";

	/**
	 * Set to true by App when the engage_debug environment variable equals "true" in any case. No
	 * code here resets it.
	 */
	public static boolean DEBUG_MODE = false;

	public final static int AVUI_PORT = 4443;

	public final static String AVUI_PROTOCOL = "https";

	public static final String AVUI_USER = "admin";

	/**
	 * 4 * 10000 gives 40000, which is 40 s in the millisecond units the other timeouts here use.
	 */
	public static final int OFFLINE_CHECK_INTERVAL = 4 * 10000;//离线设备check interval

	public final static int SWITCH_REQUEST_CONNECT_TIMEOUT = 1000;// 1s
	public final static int LOGIN_REQUEST_CONNECT_TIMEOUT = 5000;// 5s

	public final static int SWITCH_REQUEST_READ_TIMEOUT = 30000;// 30s
	public final static int LOGIN_REQUEST_READ_TIMEOUT = 60000;// 60s

	public final static int AP_REQUEST_CONNECT_TIMEOUT = 10000;// 10s

	/**
	 * 300000 ms is 5 minutes, and the first-request timeout below doubles it to 10 minutes.
	 */
	public final static int AP_REQUEST_READ_TIMEOUT = 300000;

	public final static int AP_FIRST_REQUEST_READ_TIMEOUT = 600000;

	public final static int ROUTER_REQUEST_READ_TIMEOUT = 30000;

	public final static int DEVICE_REQUEST_CONNECT_TIMEOUT = 10000;

	public final static int DEVICE_REQUEST_READ_TIMEOUT = 300000;

	public final static int AP_REQUEST_SYNC_READ_TIMEOUT = 600000; //10分钟

	public final static int DISCOVERY_REQUEST_READ_TIMEOUT = 5000; //5秒, ssdp

	/**
	 * 15 * 60 * 1000l evaluates to 900000, or 15 minutes. The l suffix makes the last
	 * multiplication a long one.
	 */
	public static final Long MESSAGE_MISS_CHECK_LIMIT_TIME = 15 * 60 * 1000l;

	public static final List<Long> AUTO_ON_PTP_PROFILES = Arrays.asList(21l, 361l);
	/**
	 * Unlike AUTO_ON_PTP_PROFILES, these lists are not final, so the fields can be reassigned at
	 * runtime. Arrays.asList lists allow set but throw on add or remove.
	 */
	public static List<Long> PTP_ON_PROFILES = Arrays.asList(21l, 361l);
	public static List<Long> MULTI_VLAN_PROFILES = Arrays.asList(507l, 381l);
	public static List<Long> PROFILES_NEED_DELETE_ONBOARD = Arrays.asList(507l, 401l,161l);
	public static List<Long> NON_MANAGEMENT_VLAN_PROFILES = Arrays.asList(506l);

	public static List<String> SHURE_SUPPORT = Arrays.asList("M4250L", "M4250H");

	public static List<String> AP_SUPPORTED_LIST = Arrays.asList("WBE718", "WBE758");

	private static  char[] C1 = {'8', 'b', '9', 'c', 'f', 'd', 'c', '4', '-', '6', 'd', 'f', 'e',
			'-', '4', 'b', '6', 'b', '-', '8', '0', '2', '7', '-', 'e', 'b', '3', 'e', 'd', '7', 'e', '3', '0', 'e',
			'6', '0'};

	private static  char[] C2 = {'9', 'a',
			'9', 'c',
			'f', 'a',
			'c', '4',
			'-', '3',
			'a', 'd',
			'e', '-',
			'2', 'a',
			'6', 'b',
			'-', '1',
			'9', '6',
			'5', '-',
			'a', 'c',
			'1', 'e',
			'c', '9',
			'a', '1',
			'3', 'a',
			'2', '1'};

	private static  char[] C3 = {'m', '0', 's', 'h','C', 'k', 'D',
			't','f', 'w', 'N', '3', 'M', '4','O', 'h', 'v', 'b',
			'W', 'N', 'm', 'k', 'E', 'f', 'x','U', '3', 'y', 'x',
			'Z', 'd', 'b', 'i','9', 'X', 'O', '6', 'g', 'G', 'n',
			't','y', 'U', '='
	};

	private static  char[] C4 = {'Y', '9', 'N', 'a','s', 'U', 'H', 'O','4', 'X', 'W', 'Q','f',
			'q', 'A', 'I','l', '3', 'F', 'o','Q', 'p', 'u', 'e','q',
			'l', 'j', 'a', 'q', 'p', 'B', 'C',
			'Y', 'z', '/', 'L','y', 'b', 'J','J', 'I', '5', 'E', '='};

	/**
	 * Each getter builds a new String from its char array on every call, so each caller gets a
	 * fresh instance.
	 */
	public static String getVerionMd5() {
		return new String(C1);
	}

	public static String getVerionUiMd5() {
		return new String(C2);
	}

	public static String getDISCOVERFILTER() {
		return new String(C3);
	}

	public static String getToolData() {
		return new String(C4);
	}


	/**
	 * 595000 ms is 5 s under ten minutes.
	 */
	public static final int UPGRADE_REQUEST_READ_TIMEOUT = 595000;  //595秒

	public static final int BONJOUR_RESTART_TIME = 4 * 60000;  //4分钟

	public static final int DISCOVERY_MAX_FAIL_TIMES = 3;           //ssdp中最大失败次数
	
	public final static Long DISCOVERY_INTERVAL = 30000l;

	public final static Long NEIGHBOR_INTERVAL = 60000l;

	/**
	 * 60 * 60 * 1000l is 3600000, one hour. ENGAGE_UPGRADE_CHECK_INTERVAL below has the same
	 * value, computed in int and widened to long.
	 */
	public final static Long UPGRADE_CHECK_INTERVAL = 60 * 60 * 1000l;//检查更新时间

	public final static String DEFAULT_LOCAL = "127.0.0.1";

	public final static String BROAD_CAST_IP = "239.255.255.250";

	/**
	 * A template with four brace placeholders, {fw_url}, {model}, {type} and {filename}, that are
	 * replaced before use.
	 */
	public static final String DEFAULT_UPGRADE_URL = "{fw_url}/{model}/{type}/{filename}";
	public static final String FW_URL = "https://http.fw.updates1.torvilor.com";
	public static final String FW_DESC_FILENAME = "packages.ini";

	public static final String AVUI_DESC_URL = "https://{switchip}:4443/rootDesc.xml ";

	public static final String AVUI_AP_DESC_URL = "https://{switchip}:4443/api/v2/rootDesc.xml ";

	public static final String AVUI_URL = "https://{switchip}:4443";

	public static final String AP_URL = "https://{switchip}:4443";

	/**
	 * Accepts the empty string, or 1 to 255 characters that start and end with a letter or digit
	 * and hold only word characters, hyphens or spaces between them. For example, "Core-1 A"
	 * matches, but "-core" and "core " do not.
	 */
	public static final String SYSTEM_NAME_RULE = "^([a-zA-Z0-9]([\\w- ]{0,253}[a-zA-Z0-9])?)?$";

	// M4300特殊规则
	public static final long M4300_UPGRADE_TIMEOUT = 20 * 60 * 1000L;// 上传文件最多20分钟
	public static final long M4300_UPGRADE_STATUS_TIMEOUT = 13 * 60 * 1000L;// 升级固件或备份配置最多等待13分钟
	public static final long M4300_UPGRADE_WATI_ONLINE_TIMEOUT = 5 * 60 * 1000L; // 升级或还原完等待待设备上线5分钟

	// M4300 提前支持slim firmware
	public static final String M4300_UPGRADE_SLIM_VERSION = "12.0.17.7";

	/**
	 * This is the default token. App replaces it with the first command-line argument when one is
	 * given.
	 */
	public static String accesstoken = "Engage";

	public static final long TECH_SUPPORT_REQUEST_TIMEOUT = 120000L;

	/**
	 * Not final and not initialized here, so its value is 0 until it is assigned.
	 */
	public static long TECH_SUPPORT_DOWNLOAD_ALL_TIMEOUT;

	// ======== online upgrade ===== 
	public static final long ENGAGE_UPGRADE_CHECK_INTERVAL = 60*60*1000;

	public static final String ENGAGE_UPGRADE_URL = "https://http.fw.updates1.torvilor.com";
	public static final String DEFAULT_ENGAGE_UPGRADE_URL = "{engage_file_download_url}/{os}/{type}/{file_name}";

	// ======== export file ===== 
	public static final String DATEFORMAT_EXPORT_FILE = "yyyy-MM-dd_HH-mm-ss";

	// 查询器本地时间
	public static final Long QUERIER_LOCA_TIME = 100 * 60 * 60l;

	//交换机处于忙碌时候的最大等待时间
	public static final Long MAX_TIME_WAIT_FOR_SWITCH_FREE = 2 * 60 * 1000L;

	/**
	 * Absolute forward-slash paths set by App.initStaticConfig. They stay null until that method
	 * runs.
	 */
	public static String firmware_workdir;
	public static String image_workdir;


	//Config Backup Management
	public static final int CONFIG_BACKUP_MAX_LIMIT = 5;
	public static final Long RESTORE_DELAY = 15l;
	public static final Long RESTORE_STATUS_TIMEOUT = 600l;
	/**
	 * Relative to the working directory, inside the site folder whose top-level entries App tries
	 * to delete at startup.
	 */
	public static final String CONFIG_BACKUP_BASE_PATH = "site/ConfigManagement/";

	public static final int LINK_PORT_MONITOR_MAX_LIMIT = 20;
	public static final Long AVB_MSG_INTERVAL = 10 * 60 * 1000l;  

	public static final List<String> M4350_100G_MODELS = Arrays.asList("M4350-16V4C", "M4350-40X4C", "M4350-40F4C", "M4350-24F4X","M4350-8M2V","M4350-24M4X4V");


	public static final int MAX_SSID_LIMIT = 8;
	public static final int MAX_MPSK_LIMIT = 32;
	public static final int MAX_SSID_WITH_MPSK_LIMIT = 4;
	public static final int MAX_MPSK_PER_SSID_LIMIT = 8;

	//Swithc API VERSION
	public static final String AVUI_PROFILE_OLD_API_VERSION = "2.2.6.9";

	//Router ResHandler URL
	public static final String INTERFACE_ROUTER_URL = "/api/v2/interface";
	public static final String WAN_PROFILES_ROUTER_URL = "/api/v2/wanProfiles";
	public static final String LOGOUT_ROUTER_URL = "/api/v2/logout";
	public static final String LLDP_NEIGHBOR_ROUTER_URL = "/api/v2/lldpNeighbor";
	public static final String DEVICE_INFO_ROUTER_URL = "/api/v2/deviceInfo";

	//Switch ResHandler URL
	public static final String AGENT_INTERFACE_ROUTER_LINK_STATE_OLD_API_VERSION = "2.4.1.16";

	//Provisioning timeout
	public static final Long PROVISIONING_WAIT_TIMEOUT = 300000l;
	public static final Long SYNC_WAIT_TIMEOUT = 180000l;
	//Device status check interval
	public static final Long DEVICE_STATUS_CHECK_INTERVAL = 10000l;
	public static final Long DEVICE_STATUS_CHECK_INITIAL_DELAY_FOR_RESET = 120000l;
	public static final Long DEVICE_STATUS_CHECK_INITIAL_DELAY_FOR_REBOOT = 60000l;
	/**
	 * Device status codes 1 to 7 are all distinct. Codes 3 and 4 share their values with
	 * SWITCH_SYNC_STATUS_SYNCING and SWITCH_SYNC_STATUS_FAILED.
	 */
	public static final int DEVICE_ONLINE = 1;
	public static final int DEVICE_OFFLINE = 2;
	public static final int DEVICE_SYNC_IN_PROGRESS = 3;
	public static final int DEVICE_SYNC_FAILED = 4;
	public static final int DEVICE_PROVISIONING_IN_PROGRESS = 5;
	public static final int DEVICE_PROVISIONING_FAILED = 6;
	public static final int DEVICE_REBOOTING = 7;

	//Switch sync status
	public static final int SWITCH_SYNC_STATUS_SUCCESS = 1;
	public static final int SWITCH_SYNC_STATUS_SYNCING = 3;
	public static final int SWITCH_SYNC_STATUS_FAILED = 4;


	//Permission Denied Error Code
	public static final int PERMISSION_DENIED_AP_ROUTER_AGENT_RESP = -9;

	/**
	 * Set.of throws IllegalArgumentException on duplicates. If either ErrorCode code equals -9 or
	 * equals the other, class initialization fails.
	 */
	public static final Set<Integer> LOGIN_FAILED_CODES_SET = Set.of(PERMISSION_DENIED_AP_ROUTER_AGENT_RESP, ErrorCode.SWITH_PASSWORD_ERROR.getCode(), ErrorCode.DEVICE_LOGIN_FAILED.getCode());

	public static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter.ISO_LOCAL_DATE_TIME;

	public static final List<String> POLY_SUPPORT_MODELS = Arrays.asList("M4250-9G1F-PoE+");


	//DB related
	public static final long CLEAN_LOGCACHE_INTERVAL = 30l;
	public static final String COUNTRY_CHANGE_AUTO_REBOOT_MIN_VERSION = "11.6.0.43";
	public static final String COUNTRY_CHANGE_AUTO_REBOOT_MAX_VERSION = "11.7.0.0";

	public static final String AP_USER_MANAGEMENT_FW_MIN_VERSION = "11.7.0.10";
	//Site user management related constants
	public static final String SWITCH_USER_MANAGEMENT_AVUI_MIN_VERSION = "2.2.10.8";

	public static final String ADMIN_USERNAME_STRING = "admin";
	public static final String GUEST_USERNAME_STRING = "guest";
	public static final String GUEST_USER_TYPE = "guest";

	public static final int MAX_ALLOWED_GUEST_PER_SITE = 5;
	public static final int MAX_ALLOWED_MANAGERS_PER_SITE =3;
	public static final int MAX_ADMINS_PER_ENGAGE = 2;
	public static final int MAX_SITE_USER_LIMIT = 4;

	static {
		Collections.unmodifiableList(VDATA);
	}

	/**
	 * HashSet is mutable, so entries can still be added to these final fields.
	 */
	public static final Set<String> ALLOWED_MODELS = new HashSet<>(Arrays.asList("M4350-36X4V", "M4350-24X8F8V", "M4350-32F8V"));
	public static final Set<Character> ALLOWED_MONTHS = new HashSet<>(Arrays.asList('8', '9', 'A', 'B', 'C'));

}
