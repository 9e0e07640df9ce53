/*
 * Defines a fixed catalogue of error outcomes, each pairing an integer code with two readable
 * texts, msg and en, which one of two constructors sets once per constant. Callers read these
 * through the getters, and getBycode maps a raw integer back to its constant by scanning values()
 * in declaration order. Enum constants are single shared instances for the whole JVM, so the
 * public setters rewrite state that every user of that constant sees, including later getBycode
 * lookups. The main method prints each constant's code and en text as JSON-like lines in
 * declaration order.
 */
package com.torvilor.avcontroller.utils;

/**
 * Each constant is created once, when the enum class initialises. The declaration order below is
 * the order values() returns, and it drives both the linear lookup in getBycode and the output
 * order of main. Codes are not declared in ascending order, so nothing may assume that the
 * position of a constant tells its code.
 */
public enum  ErrorCode {
    /**
     * SUCCESS is the only constant with code 0, so getBycode(0) resolves to it. Every other
     * constant in the list uses a non-zero code.
     */
    SUCCESS(0,"Success","Success"),
    /**
     * The 910001 to 910008 entries cover token, permission, internal, timeout and start-up
     * outcomes. For example, getBycode(910005) checks INVALID_TOKEN, NO_PERMISSION, LOGICAL_ERROR
     * and IO_EXCEPTION first, then returns TIMEOUT, the sixth constant in values().
     */
    INVALID_TOKEN(910001,"token is invalid","token is invalid"),
    NO_PERMISSION(910002,"no permission","no permission"),
    /**
     * LOGICAL_ERROR and IO_EXCEPTION carry identical msg and en text. A client that sees only the
     * text cannot tell them apart; only the codes 910003 and 910004 distinguish them.
     */
    LOGICAL_ERROR(910003,"system error","system error"),
    IO_EXCEPTION(910004,"system error","system error"),
    TIMEOUT(910005,"timeout","timeout"),
    STARTING(910006,"starting","starting"),
    START_ERROR(910007,"start failed","start failed"),
    NEED_INIT(910008,"need init","need init"),
    /**
     * LOGIN_FAIL and USER_LOCKED use the five-digit codes 12001 and 12003, outside the six-digit
     * blocks most constants use. Grouping errors by the leading digits of a six-digit code would
     * therefore not place them with LOGIN_FAIL_USER_ERROR_CODE at 920001.
     */
    LOGIN_FAIL(12001,"Username or password is incorrect","Username or password is incorrect"),
    /**
     * The five-minute lock period exists only inside the message text. Nothing in this enum stores
     * or enforces a duration, so changing the real lock period leaves this wording untouched
     * unless it is edited here as well.
     */
    USER_LOCKED(12003,"Too many failed login attempts. Account is locked. Please try again in 5 minutes","Too many failed login attempts. Account is locked. Please try again in 5 minutes"),
    /**
     * RETURN_FUTURE also sits outside the six-digit blocks, at 20001, and getBycode(20001)
     * resolves to it.
     */
    RETURN_FUTURE(20001,"return future","return future"),
    /**
     * LOGIN_FAIL_USER_ERROR_CODE and LOGIN_FAIL both describe a wrong username or password, but
     * with different codes and wording. Code that wants to match every such failure has to check
     * both 920001 and 12001.
     */
    LOGIN_FAIL_USER_ERROR_CODE(920001,"Username or password error","Username or password error"),
    LOGIN_FAIL_SHOULD_MODIFY_PASSWORD(920002,"The password must be changed","The password must be changed"),
    DISCOVERY_SETUP_USERNAME_CANNOT_BE_NULL(920003,"param error:username","param error:username"),
    DISCOVERY_SETUP_SN_CANNOT_BE_NULL(920004,"param error:serial","param error:serial"),
    DISCOVERY_SETUP_SITEID_CANNOT_BE_NULL_OR0(920005,"param error: siteId","param error: siteId"),
    ORIGIN_PASSWORD_ERROR(920006,"Old password wrong","Old password wrong"),
    WAIT_DEVICE_FREE_TIMEOUT(920007,"wait device free timeout","wait device free timeout"),
    /**
     * Here en has a trailing space that msg lacks, so getMsg() and getEn() return unequal strings
     * and an exact comparison between them fails. SITE_STORE_ERROR two entries below follows the
     * same pattern.
     */
    DEVICE_IS_NOT_SETUP(930003,"Device has not been initialized","Device has not been initialized "),
    DEVICE_LOGIN_FAILED(930004,"Login to switch fail","Login to switch fail"),
    SWITH_NOT_SUPPORT_OPERATION(930005,"device do not support operation","device do not support operation"),
    SWITH_OFF_LINE(930006,"device is offline","device is offline"),
    SWITH_PASSWORD_ERROR(930007,"device password is wrong","device password is wrong"),
    SETUP_STORE_ERROR(930008,"set up fail","set up fail"),
    SITE_STORE_ERROR(930009,"system error :site","system error :site "),
    SITE_STORE_PASS_ERROR(930010,"site password error","site password error"),
    SITE_NAME_IS_REQUIRED(930011,"param error:siteName","param error:siteName"),
    SITE_PWD_IS_REQUIRED(930012,"param error: site password","param error: site password"),
    SITE_PWD_RULE_MISMATCH(930013,"invalid password","invalid password"),
    SITE_NAME_DUPLICATE(930014,"duplicate site name","duplicate site name"),
    SITE_ID_IS_REQUIRED(930015,"param error: site id","param error: site id"),
    DEVICE_SN_IS_REQUIRED(930016,"param error: site id","param error: site id"),
    DEVICE_NOT_EXISTS(930017,"device is not exists","device is not exists"),
    DEFAULT_SITE_CAN_NOT_BE_DELETE(930018,"can not delete default site","can not delete default site"),
    DUPLICATE_VLAN(930019,"duplicate vlanid","duplicate vlanid"),
    DUPLICATE_COLOR(930020,"duplicate color","duplicate color"),

    /**
     * PARAM_ERROR is the generic parameter failure, and its texts name no field. Neighbouring
     * constants prefix their text with param error: and a field name, so a caller that wants to
     * report a specific field must choose the specific constant.
     */
    PARAM_ERROR(930021,"param error","param error"),
    TEMPLATE_NOT_EXISTS(930022,"template is not exists","template is not exists"),
    PASS_ERROR(930023,"password is wrong","password is wrong"),
    UPLOAD_ERROR(930024,"upload file fail","upload file fail"),
    SITE_NOT_EXISTS(930025,"site is not exists","site is not exists"),
    SITE_IMPORT_DUPLICATE_DEVICE(930026,"dumplicate serial","dumplicate serial"),
    SITE_IMPORT_PROFILE_FAIL(930027,"import profile fail","import profile fail"),
    SITE_IMPORT_NEIGHBOR_FAIL(930028,"import neighbor fail","import neighbor fail"),
    /**
     * DEVICE_ALREADY_SETUP and the three constants after it keep leading or trailing spaces in
     * some texts. For FIRMWARE_NOT_EXISTS, SWITCH_NEED_UPGRADE and NEED_USER_INPUT, msg and en
     * differ by those spaces alone, so the two texts only compare equal after trimming.
     */
    DEVICE_ALREADY_SETUP(930029," device already setup"," device already setup"),
    FIRMWARE_NOT_EXISTS(930030,"device need upgrade,but can not find firmware"," device need upgrade,but can not find firmware "),
    SWITCH_NEED_UPGRADE(930031,"device need upgrade"," device need upgrade"),
    NEED_USER_INPUT(930032,"need manual input","need manual input "),
    /**
     * The 89-character limit and the first and last character rule appear only as text. This enum
     * performs no validation, so changing the rule means editing this message separately. In this
     * constant, en also ends with a space that msg does not.
     */
    SYSTEM_NAME_ERROR(930033,"The system name can be up to 89 characters in length, using alphanumeric, hyphen, underscore, and space characters. The first and last characters must be alphanumeric.","The system name can be up to 89 characters in length, using alphanumeric, hyphen, underscore, and space characters. The first and last characters must be alphanumeric. "),
    /**
     * The five constants from 930034 to 930038 describe stages of one upgrade flow: two failures
     * at the start, an executing state, a lost-contact failure and a waiting state. 930036 and
     * 930038 carry short status words rather than failure text, so not every non-zero code here
     * reports a failure.
     */
    M4300_UPGRADE_CAN_NOT_GET_VERSION(930034,"Upgrade failed,can not get switch version","Upgrade failed,can not get switch version"),
    M4300_UPGRADE_DOWNLOAD_IMAGE_FAIL(930035,"Upgrade failed,File transfer failed!","Upgrade failed,File transfer failed!"),
    M4300_UPGRADE_DOING(930036,"executing","executing"),
    M4300_UPGRADE_OUT_OF_CONSACT(930037,"Upgrade failed,Switch out of contact after reload","Upgrade failed,Switch out of contact after reload"),
    M4300_UPGRADE_WAIT_ONLINE(930038,"waiting","waiting"),

    /**
     * DUPLICATE_NAME (930040) is declared before NOT_SUPPORT (930039), another place where
     * declaration order and code order disagree. getBycode is unaffected because it compares each
     * constant's code rather than relying on position. NAME_DUPLICATE at 950011 carries
     * near-identical text under a different code.
     */
    DUPLICATE_NAME(930040,"duplicate name","duplicate name"),
    NOT_SUPPORT(930039,"Not support this model","Not support this model"),
    DEFAULT_PROFILE_CAN_NOT_BE_DELETE(930041,"Can not delete default profile","Can not delete default profile"),
    /**
     * USER_WAS_ONBOARD and USER_WAS_ONBOARDING, at 930042 and 930049, share the exact text Can't
     * onboard again, so only the code separates the two.
     */
    USER_WAS_ONBOARD(930042,"Can't onboard again","Can't onboard again"),
    /**
     * No constant holds code 930044, so getBycode(930044) walks the whole array without a match
     * and returns null.
     */
    SITE_IMPORT_PWD_REQUIRED(930043,"Import  password can not be null","Import  password can not be null"),
    SITE_IMPORT_FILE_REQUIRED(930045,"Import file can not be null","Import file can not be null"),

    /**
     * One code, 930046, covers two causes, a bad file format and a wrong password. The code alone
     * cannot tell a caller which of the two occurred.
     */
    IMPORT_PASS_ERROR(930046,"File format or  password is wrong","File format or  password is wrong"),

    NEED_AND_START_UPGRADE(930047,"Auto upgrade","Auto upgrade "),
    ACCOUNT_LOCK(930048,"The account is locked. Please try again later","The account is locked. Please try again later"),
    USER_WAS_ONBOARDING(930049,"Can't onboard again","Can't onboard again"),
    PROFILE_NOT_EXISTS(930050,"profile  is not exists","profile  is not exists"),
    SOME_ERRORS_ON_CHANGESITE(930051,"Some problems encountered when switching site","Some problems encountered when switching site"),
    DUPLICATE_AVB(930052,"duplicate AVB profile","duplicate AVB profile"),
    /**
     * This constant only carries guidance text; it starts or stops no service.
     */
    TFTP_ERROR(930053,"Engage TFTP service failed to start. You need to shut down other TFTP services (such as tftpd) on your computer","Engage TFTP service failed to start. You need to shut down other TFTP services (such as tftpd) on your computer"),
    M4300_IN_ANOTHER_STACKING_MEMBER(930054,"This device is already in other stacking members. Please remove it and try again","This device is already in other stacking members. Please remove it and try again"),
    CAN_NOT_ACCESS(930055,"Unable to access this device, please try again later","Unable to access this device, please try again later"),

    /**
     * DUPLICATE_SHURE, DEFAULT_SHURE, DUPLICATE_AVB, AVB_SMTPE_UNIQ, SHURE_UNIQ and KRAMER_UNIQ
     * express per-site limits of one profile of a given kind. Each limit lives only in the message
     * text, not in any field of this enum.
     */
    DUPLICATE_SHURE(930056,"Duplicate SHURE profile","Duplicate SHURE profile"),
    DEFAULT_SHURE(930057,"The VLAN ID is used by Shure profile, Please delete the associated Network Profile first.","The VLAN ID is used by Shure profile, Please delete the associated Network Profile first."),
    TOPOLOGY_SET_PREFERENCE_FAILED(930058,"Failed to set topology preference","Failed to set topology preference"),
    TOPOLOGY_GET_PREFERENCE_FAILED(930059,"Failed to get topology preference","Failed to get topology preference"),

    /**
     * The 930060 to 930063 entries cover a file download: one entry for the transfer failing, and
     * one for each of three options left empty (controller log, site configuration, topology
     * screenshots). A caller reports which option was missing by returning the matching code.
     */
    DOWNLOAD_FILES_FAILED(930060,"File downloading failed","File downloading failed"),

    CONTROLLER_LOG_OPTION_REQUIRED(930061,"Controller log option cannot be empty","Controller log option cannot be empty"),

    SITE_CONFIGURATION_OPTION_REQUIRED(930062,"Site configuration option cannot be empty","Site configuration option cannot be empty"),

    TOPOLOGY_SCREENSHOTS_OPTION_REQUIRED(930063,"Topology screenshots option cannot be empty","Topology screenshots option cannot be empty"),

    /**
     * The 930064 to 930069 entries split application self-upgrade failures by cause: check
     * failure, missing download type, missing file name, download failure, lack of space and
     * timeout.
     */
    ENGAGE_UPGRADE_CHECK_FAILED(930064,"Upgrade check for Engage application failed","Upgrade check for Engage application failed"),

    ENGAGE_DOWNLOAD_TYPE_REQUIRED(930065,"Download type cannot be empty","param error: site id"),

    ENGAGE_DOWNLOAD_FILE_NAME_REQUIRED(930066,"Download file name cannot be empty","Download file name cannot be empty"),

    ENGAGE_UPGRADE_FAILED(930067,"Failed to download new Engage","Failed to download new Engage"),

    ENGAGE_SPACE_UNAVAILABLE(930068,"Failed due to unavailable space","Failed due to unavailable space"),

    ENGAGE_DOWNLOAD_TIMEDOUT(930069,"Failed due to download timeout","Failed due to download timeout"),

    /**
     * The four import constants from 930070 to 930073 encode combinations of the single failures
     * 930026 (duplicate serial), 930027 (profile import) and 930028 (neighbor import). A caller
     * holding several failures picks the combined code whose text lists exactly those parts; for
     * example, a profile failure plus a neighbor failure maps to 930073.
     */
    SITE_IMPORT_DUPLICATE_DEVICE_AND_PROFILE_FAIL(930070,"Import profile failed and duplicate serial","Import profile failed and duplicate serial"),

    SITE_IMPORT_DUPLICATE_DEVICE_AND_NEIGHBOR_FAIL(930071," Import neighbor failed and duplicate serial"," Import neighbor failed and duplicate serial"),

    SITE_IMPORT_PROFILE_AND_NEIGHBOR_AND_DUPLICATE_DEVICE(930072," Import neighbor failed,import profile failed and duplicate serial"," Import neighbor failed,import profile failed and duplicate serial"),

    SITE_IMPORT_PROFILE_AND_NEIGHBOR_FAIL(930073,"Import profile failed and import neighbor failed","Import profile failed and import neighbor failed"),

    SITE_HAS_NO_DEVICE_ONLINE(930074,"There is no device online in this site","There is no device online in this site"),
    NO_DHCP_SERVER_IN_THIS_VLAN(930075,"There is no DHCP server in this vlan","There is no DHCP server in this vlan"),

    SHOULD_REMOVE_INTER_VLAN_ROUTING(930076,"You should remove entries VLAN Routing rule for this vlan befor disable vlan routing","You should remove entries VLAN Routing rule for this vlan befor disable vlan routing"),

    /**
     * The limit of 24 rules is only a number in the text. The enum has no field for it, so
     * changing the actual limit also requires editing this message.
     */
    ALLOW_UP_TO_24(930077,"Allow up to 24 rules","Allow up to 24 rules"),

    DEVICE_IN_UPGRADE(930078,"Device is in updating","Device is in updating"),

    AVB_NEED_CLOSE_PTP(930079,"There is an AVB profile and ptp cannot be enabled","There is an AVB profile and ptp cannot be enabled"),

    PTP_IS_REQUIRED(930080,"PTP is required for some profile","PTP is required for some profile"),

    /**
     * The stacking constants separate a precondition failure, needing exactly two standalone
     * devices (930081), from a failure while applying the configuration (930082).
     */
    TWO_DEVICES_REQUIRED_FOR_STACKING(930081,"Engage supports stacking for two standalone devices","Engage supports stacking for two standalone devices"),
    STACKING_CONFIG_FAILED(930082,"Stacking configuration failed","Stacking configuration failed"),
    FAILED_TO_UPDATE_SYSTEM_NAME(930083,"Failed to update system name","Failed to update system name"),
    /**
     * SWITH_403 uses 403 both as its code and as its msg, while en holds a readable sentence. So
     * getMsg() returns the bare text 403, getEn() returns Switch login failed, and getBycode(403)
     * returns this constant.
     */
    SWITH_403(403,"403","Switch login failed"),
    /**
     * Together with SWITH_403 and SUCCESS, UNKONOW_ERROR (999) and NULPOINT_EXCEPTION (1000) are
     * the only codes below 10000. getBycode finds them like any other constant.
     */
    UNKONOW_ERROR(999,"unknow error","unknow error"),
    NULPOINT_EXCEPTION(1000,"NullPointException Caught","NullPointException Caught"),

    /**
     * NEED_CONFIRMATION_FOR_UPGRADE uses the two-argument constructor, so en stays null: getEn()
     * returns null and main prints the word null as its message. It is also declared ahead of
     * 940001 even though its code is 940006.
     */
    NEED_CONFIRMATION_FOR_UPGRADE(940006,"Need confirmation for upgrade"),
    MANAGEMENT_VLAN_SET_FAILED(940001, "Failed to set Management VLAN", "Failed to set Management VLAN"),
    /**
     * Here msg is a bare field label and en prefixes it with param error:, so the two getters
     * return different strings. OOB_IS_REQUIRED and VLAN_IS_REQUIRED follow the same split;
     * VLAN_IS_REQUIRED has two spaces after the colon in en.
     */
    MANAGE_VLAN_IS_REQUIRED(940002,"Manage Vlan id","param error: Manage Vlan id"),
    OOB_IS_REQUIRED(940003,"Manage OOB id","param error: Manage OOB id"),
    VLAN_ROUTING_PLANNER_GET_FAILED(940004, "Failed to get VLAN routing planner list", "Failed to get VLAN routing planner list"),
    VLAN_ROUTING_PLANNER_SET_FAILED(940005, "Failed to set VLAN routing planner", "Failed to set VLAN routing planner"),
    VLAN_ROUTING_PLANNER_DELETE_FAILED(940007, "Failed to delete VLAN routing planner", "Failed to delete VLAN routing planner"),
    DELETE_VLAN_ROUTING_FAILED(940008, "Failed to delete VLAN routing information", "Failed to delete VLAN routing information"),
    VLAN_IS_REQUIRED(940009,"Vlan id","param error:  Vlan id"),
    DUPLICATE_QUERIER(940010,"Cannot set 2 IGMP queries in one vlan","Cannot set 2 IGMP queries in one vlan"),

    /**
     * The 950001 to 950004 entries refuse overlapping operations, either a second upgrade of one
     * device or a reboot while upgrades run. CONFIRM_REBOOT_DEVICES asks for confirmation rather
     * than reporting a failure, and both of its texts end in a space.
     */
    DUPLICATE_UPGRADE(950001,"Cannot upgrade a device twice at the same time","Cannot upgrade a device twice at the same time"),
    CAN_NOT_REBOOT(950002,"Unable to reboot. There are other devices being upgraded","Unable to reboot. There are other devices being upgraded"),

    CONFIRM_REBOOT_DEVICES(950003,"confirm reboot devices ","confirm reboot devices "),
    CAN_NOT_ACESS_SWITCH(950004,"Cannot access this device. ","Cannot access this device. "),

    NOT_ALLOWED_IMAGE_FORMAT(950005,"Image format not allowed","Image format not allowed"),
    NO_DEVICE(950006,"There are no devices of this model that need to be upgraded","There are no devices of this model that need to be upgraded"),

    FILE_NOT_EXISTS(950007, "File not exists", "File not exists"),
    FIRMWARM_IN_USE(950008,"The file is in use, please try again later","The file is in use, please try again later"),
    /**
     * The en text drops the final period that msg has, so the two texts differ by one character.
     */
    FIRMWARM_TO_OLD(950009,"The version is too old and needs to be manually upgraded.","The version is too old and needs to be manually upgraded"),
    /**
     * CORE_SWITCH_LIMIT states its maximum of two per site only in the text; no count is stored
     * here.
     */
    CORE_SWITCH_LIMIT(950010,"Each site can only set up to 2 core switch at most","Each site can only set up to 2 core switch at most"),
    NAME_DUPLICATE(950011,"Duplicate name","Duplicate name"),
    LOCATION_NOT_EXISTS(950012,"Location not exists","Location not exists"),
    UNSUPORT_FILE_FOMAT(950013,"Unsupported file format","Unsupported file format"),
    AVB_SMTPE_UNIQ(950014,"AVB profile and SMTPE profile can only have one.","AVB profile and SMTPE profile can only have one."),
    NO_SMTPE_DEVICE(950015,"There are no devices in this site that support this profile.","There are no devices in this site that support this profile."),
    SHURE_UNIQ(950016,"Each site can only have one shure profile.","Each site can only have one shure profile."),
    /**
     * Codes 950022, 950021, 950019 and 950020 are declared in that order, with 950017 and 950018
     * after them. Lookups still work because getBycode checks each constant's code, not its
     * position.
     */
    DEVICE_NOT_IN_UPGRADE_MODE(950022,"Device is not in Upgrade task","Device is not in Upgrade task"),
    DEVICE_IS_UPGRADING(950021,"Device is upgrading","Device is upgrading"),
    FIRMWARE_UPGRADE_FAILED(950019,"Firmware upgrade has failed","Firmware upgrade has failed"),
    FIRMWARE_DOWNGRADE_FAILED(950020,"Firmware downgrade has failed","Firmware downgrade has failed"),

    DENY_M4500_OLD(950017,"deny m4500 old version.","deny m4500 old version."),

    KRAMER_UNIQ(950018,"Each site can only have one Kramer AV profile.","Each site can only have one Kramer AV profile."),
    /**
     * This entry restates the refusal in CAN_NOT_REBOOT (950002) with different wording under code
     * 950023. Code that matches reboot refusals therefore has to check both codes.
     */
    CAN_NOT_REBOOT_DURING_SOME_DEVIE_UPGRADING(950023, "Unable to do reboot during certain device upgrades.", "Unable to do reboot during certain device upgrades."),
    UNKNOWN_SERIAL(950024,"Unknown serial num.","Unknown serial num"),

    /**
     * 950025 and 950026 mirror each other. One refuses an access point or smart switch upgrade
     * while another device is upgrading; the other refuses a switch upgrade while an access point
     * or smart switch is upgrading.
     */
    CAN_NOT_UPGRADE_AP_DURING_SOME_DEVICE_UPGRADING(950025, "Can not upgrade ap/smart switch during some device in upgrading.", "Can not upgrade ap/smart switch during some device in upgrading."),
    CAN_NOT_UPGRADE_SWITCH_DURING_AP_UPGRADING(950026, "Can not upgrade switch during some ap/smart switch in upgrading.", "Can not upgrade switch during some ap/smart switch in upgrading."),

    /**
     * The configuration backup and restore codes 940011 to 940028 fall numerically between 940010
     * and 940029 but are declared after the 950xxx entries. The two required-field constants keep
     * a Param error: prefix only in en.
     */
    CONFIG_BACKUP_NAME_REQUIRED(940011,"Configuration Backup entry name required","Param error: Configuration Backup entry name required"),
    CONFIG_BACKUP_DESC_REQUIRED(940012,"Configuration Backup description required","Param error: Configuration Backup description required"),
    CONFIGURATION_DATA_EMPTY(940013,"Configuration Backup data from switch is empty","Configuration Backup data from switch is empty"),
    CONFIG_BACKUP_MAX_REACHED(940014,"Maximum number of Configuration Backups are reached for the site","Maximum number of Configuration Backups are reached for the site"),
    CONFIG_BACKUP_FAILED(940015,"Configuration Backup failed for the device(s) in the current site","Configuration Backup failed for the device(s) in the current site"),
    CONFIG_BACKUP_NAME_ALREADY_AVAILABLE(940016,"Configuration Backup for the given name is already in use for the current site","Configuration Backup for the given name is already in use for the current site"),
    CONFIG_BACKUP_NOT_FOUND(940017,"Configuration Backup not found","Configuration Backup not found"),
    /**
     * For the corrupted and missing backup file constants, en drops the word file that msg
     * contains, so the getters return different strings.
     */
    CONFIG_BACKUP_FILE_CORRUPTED(940018,"Configuration Backup file is corrupted for one or more devices","Configuration Backup is corrupted for one or more devices"),
    CONFIG_BACKUP_FILE_MISSING(940019,"Configuration Backup file is missing for one or more devices","Configuration Backup is missing for one or more devices"),
    /**
     * DB_EXCEPTION sits inside the backup entries, but its text covers both reading and writing
     * data, so it gives no hint which of the two failed.
     */
    DB_EXCEPTION(940020,"Error in updating or getting data","Error in updating or getting data"),
    NO_ELIGIBLE_DEVICE_AVAILABLE(940021,"No eligible device(s) are online for this Configuration Backup entry","No eligible device(s) are online for this Configuration Backup entry"),
    CONFIG_RESTORE_FAILED(940022,"Configuration Restore failed for the device(s) in the current site","Configuration Restore failed for the device(s) in the current site"),
    RESTORE_STATUS_UPDATE_FAILED(940023,"Failed to update restore status","Failed to update restore status"),
    /**
     * A single code, 940024, covers two states. A client seeing it cannot tell a restore still
     * running from a lost connection using this code alone.
     */
    CONFIG_RESTORE_IN_PROGRESS_OR_CONNECTION_LOST(940024,"Configuration Restore is still in progress or lost connection for device(s) during restore","Configuration Restore is still in progress or lost connection for device(s) during restore"),
    CONFIG_RESTORE_UPLOAD_FAILED(940025,"Configuration restore upload failed for the device(s) in the current eligible device list","Configuration restore upload failed for the device(s) in the current eligible device list"),
    SITE_IMPORT_CONFIG_MANAGEMENT_BACKUP_ENTRTIES_FAILED(940026,"Importing Configuration Management backup entries failed","Importing Configuration Management backup entries failed"),
    SITE_IMPORT_CONFIG_MANAGEMENT_DEVICE_FAILED(940027,"Importing Configuration Management device entries failed","Importing Configuration Management device entries failed"),
    SITE_IMPORT_RESTORE_REPORT_DATA_FAILED(940028,"Importing Configuration Restore report data entries failed","Importing Configuration Restore report data entries failed"),

    /**
     * The entries from 940029 to 940045 cover port monitoring. 940039, 940044 and 940045 ask for a
     * firmware upgrade because a field is missing, which keeps that case apart from a plain data
     * fetch failure such as 940030.
     */
    LINK_PORT_MONITOR_MAX_REACHED(940029,"Maximum allowed link ports for monitoring are reached for the site","Maximum allowed link ports for monitoring are reached for the site"),
    LINK_PORT_FETCH_DATA_FAILED(940030,"Failed to get the link port data from device","Failed to get the link port data from device"),
    LINK_PORT_MONITOR_ENTRY_NOT_FOUND(940031,"Link port monitor entry not found for the given id","Link port monitor entry not found for the given id"),

    SINGLE_LINK_PORT_DATA_NOT_AVAILABLE(940032,"Port statistics per port is not available","Port statistics per port is not available"),
    LAG_NAME_NOT_AVAILABLE(940033,"LAG name not available","LAG name not available"),

    SITE_IMPORT_PORTS_WATCH_TABLE_FAILED(940034,"Importing Ports watch table data entries failed","Importing Ports watch table data entries failed"),

    ALREADY_PRESENT_IN_MONITORING_TABLE(940035,"PortId already present for that device in that site","PortId already present for that device in that site"),
    MULTIPLE_PORTS_MONITOR_MAX_REACHED(940036,"Maximum allowed ports for monitoring are reached for the device and site for multiple ports watch table","Maximum allowed ports for monitoring are reached for the device and site for multiple ports watch table"),
    /**
     * This scheduler pair reports a start request made while already running and a stop request
     * made while already stopped. The connected clients pair at 940078 and 940079 follows the same
     * pattern.
     */
    MULTIPLE_PORTS_MONITOR_SCHEDULER_ALREADY_RUNNING(940037,"Multiple Ports watch list updating scheduler already running","Multiple Ports watch list updating scheduler already running"),
    MULTIPLE_PORTS_MONITOR_SCHEDULER_ALREADY_STOPPED(940038,"Multiple Ports watch list updating scheduler already stopped","Multiple Ports watch list updating scheduler already stopped"),

    PORT_STATS_PORT_NAME_MISSING(940039,"Port statistics not supported for this firmware. Please upgrade to latest firmware","Port statistics not supported for this firmware. Please upgrade to latest firmware"),

    SITE_IMPORT_LINK_PORT_MONITOR_DATA_FAILED(940040,"Importing link port monitoring entries data failed","Importing link port monitoring entries data failed"),
    DATA_PARSE_ERROR(940041,"Data Parsing Error occurred","Data Parsing Error occurred"),
    /**
     * PORT_INFORMATION_IS_NOT_AVAILABLE is built with the two-argument constructor, so getEn()
     * returns null for it.
     */
    PORT_INFORMATION_IS_NOT_AVAILABLE(940042,"Port information is currently unavailable. Please try again later"),

    INVALID_PORT_CONNECTIONS(940043,"Invalid port connection or wait for connection to be detected","Invalid port connection or wait for connection to be detected"),
    SWCFG_PORT_NAME_MISSING(940044,"Swcfg_port portname not supported for this firmware. Please upgrade to latest firmware","Swcfg_port portname not supported for this firmware. Please upgrade to latest firmware"),
    SWCFG_PORT_CAPABLE_MISSING(940045,"Swcfg_port StackCapable not supported for this firmware. Please upgrade to latest firmware","Swcfg_port StackCapable not supported for this firmware. Please upgrade to latest firmware"),

    GET_PTP_STATUS_FAILED(940046,"Failed to get the PTP status for device(s)","Failed to get the PTP status for device(s)"),
    SET_PTP_STATUS_FAILED(940047,"Failed to update the PTP status for device(s)","Failed to update the PTP status for device(s)"),
    /**
     * MLAG_DATA_NOT_AVAILABLE (940048) and NOT_ALL_DEVICES_AVAILABLE (940051) have identical
     * texts, so only the code tells the two apart.
     */
    MLAG_DATA_NOT_AVAILABLE(940048,"Not all devices available","Not all devices available"),
    MLAG_SEC_DEVICE_SAME(940049,"MLAG secondary device shouldn't be same","MLAG secondary device shouldn't be same"),
    MLAG_CONFIG_FAILED(940050,"MLAG config failed for device(s)","MLAG config failed for device(s)"),
    NOT_ALL_DEVICES_AVAILABLE(940051,"Not all devices available","Not all devices available"),
    FAILED_TO_GET_DATA_FROM_DEVICE(940052,"Failed to get data from Device","Failed to get data from Device"),

    /**
     * The 960001 to 960035 entries cover wireless SSID and multi-passphrase settings, DHCP
     * reservations, router VLAN and timezone handling, and RADIUS. The limit constants from 960002
     * to 960005 name limits but hold no numbers.
     */
    FAILED_TO_GET_REQ_SSID_DATA(960001,"Failed to fetch required data for SSID","Failed to fetch required data for SSID"),
    MAX_SSID_LIMIT_REACHED(960002,"Maximum SSID limit reached for the current site","Maximum SSID limit reached for the current site"),
    MAX_MPSK_LIMIT_REACHED(960003,"Maximum MPSK limit reached for the current site","Maximum MPSK limit reached for the current site"),
    MAX_SSID_WITH_MPSK_LIMIT_REACHED(960004,"Maximum SSID with MPSK limit reached for the current site","Maximum SSID with MPSK limit reached for the current site"),
    MAX_MPSK_PER_SSID_LIMIT_REACHED(960005,"Maximum MPSK per SSID limit reached.","Maximum MPSK per SSID limit reached."),
    /**
     * 960006 and 960007 differ in scope: the first requires each VLAN and passphrase pair to be
     * unique, the second requires uniqueness across the whole SSID.
     */
    MPSK_VLAN_PASSPHRASE_NEEDS_TO_BE_UNIQUE(960006,"MPSK VLAN & Passphrase needs to be unique.","MPSK VLAN & Passphrase needs to be unique."),
    MPSK_VLAN_PASSPHRASE_NEEDS_TO_BE_UNIQUE_SSID(960007,"MPSK VLAN & Passphrase needs to be unique across the SSID.","MPSK VLAN & Passphrase needs to be unique across the SSID."),
    SSID_NAME_SHOULD_BE_UNIQUE(960008,"SSID Name should be unique for site","SSID Name should be unique for site"),
    SSID_NOT_FOUND(960009,"SSID not found","SSID not found"),
    MPSK_NOT_FOUND(960010,"MPSK not found","MPSK not found"),
    AP_NOT_ONLINE(960011,"Atleast one AP device should be online to configure ssid.","Atleast one AP device should be online to configure ssid."),
    FAILED_TO_UPDATE_SSID(960012,"Failed to update SSID.","Failed to update SSID."),
    FAILED_TO_CREATE_SSID(960013,"Failed to create SSID.","Failed to create SSID."),
    SITE_IMPORT_SSID_FAILED(960014,"Importing SSID data entries failed","Importing SSID data entries failed"),
    SITE_IMPORT_MPSK_FAILED(960015,"Importing MPSK data entries failed","Importing MPSK data entries failed"),
    FAILED_TO_FETCH_SSID_CLIENT_COUNT(960016,"Failed to fetch SSID Client count","Failed to fetch SSID Client count"),
    GLOBAL_SSID_NOT_ALLOWED_TO_DELETE(960017,"Global SSID is not allowed to delete from Engage","Global SSID is not allowed to delete from Engage"),
    FAILED_TO_CREATE_GLOBAL_SSID(960018,"Failed to create Global SSID.","Failed to create Global SSID."),
    FAILED_TO_CREATE_GLOBAL_SSID_MPSK(960019,"Failed to create Global SSID MPSK.","Failed to create Global SSID MPSK."),
    INCONSISTENT_SSID_DATA_PRESENT(960020,"Inconsistent SSID data present in Engage","Inconsistent SSID data present in Engage"),
    WIRELESS_GSSID_NOT_CONFIGURED_FOR_SITE(960021,"Wireless configuration (Global SSID) not done for the site","Wireless configuration (Global SSID) not done for the site"),
    FAILED_TO_FETCH_DHCP_RESERVATIONS(960022,"Failed to fetch DHCP Address Reservations.","Failed to fetch DHCP Address Reservations."),
    FAILED_TO_CONFIG_DHCP_RESERVATIONS(960023,"Failed to configure DHCP Address Reservations.","Failed to configure DHCP Address Reservations."),
    FAILED_TO_DELETE_DHCP_RESERVATIONS(960024,"Failed to delete DHCP Address Reservations.","Failed to delete DHCP Address Reservations."),
    FAILED_TO_CLEAR_DHCP_BINDINGS(960025,"Failed to clear DHCP Bindings.","Failed to clear DHCP Bindings."),
    ROUTER_SHOULD_BE_DHCP_SERVER(960026,"Pro Router should be configured as DHCP Server in Engage.","Pro Router should be configured as DHCP Server in Engage."),

    /**
     * The link between protocol type 2 and a static IP exists only in this wording; no field or
     * constant here defines it.
     */
    ROUTER_SHOULD_BE_STATIC_IP(960027,"Pro Router should be configured as protocol type 2, which is static ip.","Pro Router should be configured as protocol type 2, which is static ip."),
    FAILED_TO_GET_VLAN_INFO(960028,"Failed to get router vlan info.","Failed to get router vlan info."),
    /**
     * Both onboarding limit constants quote 256 as the ceiling on unique VLANs counted across the
     * existing configuration plus the device being onboarded. The number lives only in the message
     * text.
     */
    ONBOARD_PS_NOT_ALLOWED_SS_PROFILE_LIMITATION(960029, "Onboarding the Pro AV Switch is not permitted when the Smart Switch is already onboarded with Engage and the number of unique VLANs between Engage and the current onboarding device exceeds 256 VLANs.", "Onboarding the Pro AV Switch is not permitted when the Smart Switch is already onboarded with Engage and the number of unique VLANs between Engage and the current onboarding device exceeds 256 VLANs."),
    ONBOARD_SS_NOT_ALLOWED_SS_PROFILE_LIMITATION(960030, "Onboarding the SmartSwitch is not permitted when  the  number of unique VLANs between Engage and current the current onboarding device exceeds more than 256 VLANs.", "Onboarding the SmartSwitch is not permitted when  the  number of unique VLANs between Engage and current the current onboarding device exceeds more than 256 VLANs."),
    FAILED_TO_ADD_RADIUS(960031, "Failed to add/update radius configs to AP device(s)", "Failed to add/update radius configs to AP device(s)"),
    FAILED_TO_UPDATE_ROUTER_TIMEZONE(960032, "Failed to update ProRouter timezone configurations", "Failed to update ProRouter timezone configurations"),
    FAILED_TO_FETCH_SYSTEM_TIMEZONE(960033, "Failed to fetch system timezone info.", "Failed to fetch system timezone info."),
    FAILED_TO_FETCH_AVAILABLE_ROUTER_TIMEZONE(960034, "Failed to fetch available ProRouter timezone info.", "Failed to fetch available ProRouter timezone info."),
    GUEST_SSID_NOT_SUPPORTED(960035,"Guest SSID not supported for MPSK.","Guest SSID not supported for MPSK."),
    /**
     * NO_DHCP_BINDINGS carries 940105 yet is declared among the 960xxx entries and before 940053.
     * Codes in the 940xxx range are scattered throughout the list, so finding a free code means
     * checking every constant, not just the nearby ones.
     */
    NO_DHCP_BINDINGS(940105,"No DHCP Bindings for this vlan.","No DHCP Bindings for this vlan."),
    USER_SESSION_LIMIT_EXCEEDED(940053, "User session limit exceeded", "User session limit exceeded"),
    AP_PASSWORD_NOT_FULFILLED_THE_REQUIREMENT(940054, "Current Site password does not meet the device password policy.","Current Site password does not meet the device password policy."),
    AP_FACTORY_RESET_FAILED(940055, "AP Factory reset failed", "AP Factory reset failed"),
    AP_DISK_USAGE(940056, "AP disk usage exceeed", "AP disk usage exceeed"),
    PORT_VALIDATION_ERROR(940057, "Port validation error", "Port validation error"),

    SYNC_DEVICE_FAILED(940058,"Device Sync failed","Device Sync failed"),
    PORT_FORMAT_ERROR(940059,"Port format error","Port format error"),
    SYNC_DEVICE_IN_PROGRESS(940060,"Device Sync in progress already","Device Sync in progress already"),
    RADIUS_NOT_EXISTS(940061,"Radius is not exists","Radius is not exists"),
    RADIUS_IP_PORT_VALIDATE(940062,"Primary and Secondary authentication server should have different IP and same Port","Primary and Secondary authentication server should have different IP and same Port"),
    SITE_PASSWORD_SYNC_FAILED(940063,"Site Password sync failed","Site Password sync failed"),
    NOT_AN_AP_DEVICE(940064,"Device type is not AP type","Device type is not AP type"),
    /**
     * AP_OFFLINE, RADIO_CHANNELS_CONFIGURATION_FAILED and the five diagnostics and fetch constants
     * after INVALID_PRIMARY_DNS use the two-argument constructor and leave en null. main prints
     * null as their message, and any caller of getEn() must handle null for them.
     */
    AP_OFFLINE(940065,"Ap offline"),
    RADIO_CHANNELS_CONFIGURATION_FAILED(940066,"Radio channels configuration failed"),
    AP_IP_CHANGE_FAILED(940067,"Failed to update the AP configuration","Failed to update the AP configuration"),
    INVALID_PRIMARY_DNS(940068,"Primary DNS provided is not valid","Primary DNS provided is not valid"),
    DIAGNOSTICS_STATUS_FAILED(940069,"Diagnostics status failed"),
    UNABLE_TO_GET_DIAGNOSTICS_STATUS(940070,"Unable to get diagnostics status"),
    UNABLE_TO_FETCH_CONNECTED_CLIENTS_DETAILS(940071,"Unable to fetch connected clients details"),
    UNABLE_TO_FETCH_DEVICE_INFO_DETAILS(940072,"Unable to fetch device  details"),
    UNABLE_TO_FETCH_RADIO_CHANNELS_DETAILS(940073,"Unable to fetch radio channels details"),
    SINGLE_CONFIG_RESTORE_FAILED(940074,"Config restore failed for the device","Config restore failed for the device"),
    FAILED_TO_DECRYPT(940075,"Failed to decrypt string, invalid output","Failed to decrypt string, invalid output"),
    /**
     * These two scheduler constants also take the two-argument constructor, so their en is null.
     */
    CONNECTED_CLIENTS_SCHEDULER_ALREADY_STOPPED(940078,"Connected clients scheduler already stopped"),
    CONNECTED_CLIENTS_SCHEDULER_ALREADY_RUNNING(940079,"Connected clients scheduler already running"),
    INVALID_IP_ADDRESS(940080,"Invalid IP address type","Invalid IP address type"),

    /**
     * The 940102 entry is declared ahead of 940081 to 940085. No constant holds 940076 or 940077,
     * so getBycode returns null for those codes.
     */
    DISABLE_OR_ENABLE_INSIGHT_FAILED(940102,"Disable/Enable Insight Failed","Disable/Enable Insight Failed"),
    BLOCK_DEVICE_ONBOARD(940082,"Onboarding the device will be allowed only when it is in Factory Default state or When Device is already managed by Engage","Onboarding the device will be allowed only when it is in Factory Default state or When Device is already managed by Engage"),

    /**
     * Like NEED_CONFIRMATION_FOR_UPGRADE, these two request user confirmation rather than report a
     * failure; the second adds an upgrade to the confirmation.
     */
    CONFIRM_ONBOARD(940083,"Need user confirmation for onboard","Need user confirmation for onboard"),

    CONFIRM_ONBOARD_WITH_UPGRADE(940084,"Need user confirmation for Upgrade and Onboard","Need user confirmation for Upgrade and Onboard"),
    ONBOARD_AP_FAILED(940085,"OnboardAP failed","OnboardAP failed"),

    FR_CONFIG_FAILED(940108,"Fast Roaming configuration failed","Fast Roaming configuration failed"),
    MESH_CONFIG_FAILED(940107,"Instant-mesh configuration failed","Instant-mesh configuration failed"),
    /**
     * The count of five failed attempts and the word Time are fixed parts of the stored text, and
     * nothing in this enum replaces them. en differs from msg by a space before the first period.
     */
    LOGIN_ATTEMPT(940088,"Your account is temporarily locked due to 5 failed login attempts. Please try again after Time minutes.","Your account is temporarily locked due to 5 failed login attempts . Please try again after Time minutes."),
    ONBOARD_AP_CONFIG_FAILED(940089, "On-boarding failed while applying required AP configuration", "On-boarding failed while applying required AP configuration"),
    AP_REGION_COUNTRY_NOT_CONFIGURED(940090, "Region/Country not configured for the site", "Region/Country not configured for the site"),
    AP_REGION_COUNTRY_MISMATCH(940091, "AP Region is different from configured site", "AP Region is different from configured site"),
    AP_COUNTRY_CONFIG_FAILED(940092,"AP Country configuration failed","AP Country configuration failed"),
    OKC_CONFIG_FAILED(940093,"OKC Roaming configuration failed","OKC Roaming configuration failed"),

    FILE_DELETE_FAILED(940094,"Failed to delete the file","Failed to delete the file"),
    TECH_SUPPORT_DOWNLOAD_FAILED(940095,"Failed to download tech support file","Failed to download tech support file"),
    UNABLE_TO_FETCH_THE_PORT_DETAILS(940096,"Unable to fetch the port details","Unable to fetch the port details"),

    SITE_IMPORT_RADIUS_FAILED(940097,"Importing Radius data entries failed","Importing Radius data entries failed"),
    /**
     * SITE_IMPORT_AP_LOCATION_FAILED takes 940122 while its neighbours use 940097 and 940099.
     * 940098 appears later on a stacking constant, so codes cannot be inferred from position.
     */
    SITE_IMPORT_AP_LOCATION_FAILED(940122,"Importing AP Location data entries failed","Importing AP Location data entries failed"),
    DEVICE_TIMED_OUT(940099,"Device Connection timed out","Device Connection timed out"),
    DATA_NOT_FOUND(940100, "Data not found","Data not found"),
    FAILED_TO_RETRIEVE_DATA(940101, "Failed to retrieve data","Failed to retrieve data"),

    DEVICE_ONBOARD_FAILED(940106, "Device Onboarding failed","Device Onboarding failed"),
    DEVICE_LOGIN_FAIL(940103, "Device login failed","Device login failed"),
    INITIAL_SETUP_FAILED(940104, "Initial setup configuration failed","Initial setup configuration failed"),

    /**
     * These two fill 940086 and 940087, and REMOVING_STACK_CONFIGURATION_FAILED fills 940081. All
     * three are declared far from their numeric neighbours.
     */
    MISSING_PHYSICAL_PORT_STATUS(940086,"Physical port status missing","Physical port status missing"),
    STACKING_PORT_SPEED_UNEQUAL(940087,"Source and destination port's link speed should be similar for stacking","Source and destination port's link speed should be similar for stacking"),
    REMOVING_STACK_CONFIGURATION_FAILED(940081, "Removing stack configuration failed","Removing stack configuration failed"),
    ROUTER_NW_STATIS_FAILED(940109, "Failed to fetch router network statistics data.","Failed to fetch router network statistics data."),
    ROUTER_FIBER_MODULE_FAILED(940110, "Failed to fetch router fiber module data.","Failed to fetch router fiber module data."),
    CONFIGURE_ROUTER_LAN(940111,"Router LAN needs to be configured","Router LAN needs to be configured"),
    /**
     * The router LAN constants 940111 and 940113 to 940116 are grouped together, and 940112, for
     * session logout, is declared right after them.
     */
    ROUTER_LAN_DOWN(940113,"Selected Router LAN link is currently not connected","Selected Router LAN link is currently not connected"),
    ROUTER_LAN_COMBINATION_PRESENT(940114,"Router with the selected LAN port is configured with different site","Router with the selected LAN port is configured with different site"),
    ROUTER_LAN_SELECTION_MANDATORY(940115,"LAN port selection is mandatory for Router","LAN port selection is mandatory for Router"),
    ROUTER_ALREADY_IN_SITE(940116,"Each site can have only one Router","Each site can have only one Router"),
    LOGOUT_SESSION_FAILED(940112,"Failed to logout the session","Failed to logout the session"),
    ROUTER_NOT_ONBOARDED(940117, "Router not onboarded, unable to fetch/apply Internet access","Router not onboarded, unable to fetch/apply Internet access"),
    IP_UNASSIGNED_VLAN(940118, "VLAN not assigned with IP address","VLAN not assigned with IP address"),
    CREATE_OR_DELETE_STATIC_ROUTE_FAILED(940119, "Create or Delete Static Route Failed","Create or Delete Static Route Failed"),
    UPDATE_STATIC_ROUTE_FAILED(940120, "Update Static Route Failed","Update Static Route Failed"),
    INVALID_STATIC_ROUTE_NAME(940121, "Invalid Static Route name","Invalid Static Route name"),
    /**
     * The two stacking refusals at 940098 and 940123 differ only in which profile blocks stacking.
     */
    FAILED_STACKING_IN_M4350_FOR_AVB(940098, "Stacking is not allowed when AVB profile is configured for the current device model.", "Stacking is not allowed when AVB profile is configured for the current device model."),
    FAILED_STACKING_IN_M4350_FOR_SMPTE(940123, "Stacking is not allowed when SMPTE profile is configured for the current device model.", "Stacking is not allowed when SMPTE profile is configured for the current device model."),
    BLOCK_ROUTER_ONBOARD(940124,"Onboarding the device will be allowed only when it is in Factory Default state or When Device is unmanaged or Engage managed","Onboarding the device will be allowed only when it is in Factory Default state or When Device is unmanaged or Engage managed"),
    BLOCK_SMARTSWITCH_ONBOARD(940125, "Onboarding the device will be allowed only when it is in Factory Default state","Onboarding the device will be allowed only when it is in Factory Default state"),
    MISSING_ROUTER(940126, "Router is not present in the site","Router is not present in the site"),
    FAILED_TO_CONNECTED_CLIENTS_INFO(940127, "Failed to get connected clients info for the APs in the current site","Failed to get connected clients info for the APs in the current site"),
    NO_AP_IN_SITE(940128, "No AP present in the site, that can be accessed","No AP present in the site, that can be accessed"),
    /**
     * The three DHCP reservation checks split the failure by cause: out of range (940129), invalid
     * address (940130) and already present (940131). A client can then point to the exact rule
     * that was broken.
     */
    DHCP_RESERVATIONS_IP_OUT_RANGE(940129, "Configured IP address(es) are not in the allowed IP address range.","Configured IP address(es) are not in the allowed IP address range."),
    DHCP_RESERVATIONS_IP_INVALID(940130, "Configured Static lease IP address(es) are invalid.","Configured Static lease IP address(es) are invalid."),
    DHCP_RESERVATIONS_IP_EXIST(940131, "Configured IP address(es) already exist.","Configured IP address(es) already exist."),
    ROOT_DESC_INFO_FAILED(940132, "Failed to fetch required information for onboarding. Please retry again after sometime.","Failed to fetch required information for onboarding. Please retry again after sometime."),
    FAILED_TO_MODIFY_INTERNET_ACCESS(940133, "Failed to modify Internet Access","Failed to modify Internet Access"),
    INVALID_NETWORK_ADDRESS(940134, "Invalid Network address, Please align VLAN IP with the Netmask","Invalid Network address, Please align VLAN IP with the Netmask"),
    FAILED_TO_UPDATE_ROUTER_VLAN_INFO(940135, "Failed to update router vlan info.","Failed to update router vlan info."),
    ROAMING_SCAN_FAILED(940136, "Failed to enable roaming scan for AP.","Failed to enable roaming scan for AP."),


    /**
     * 970001 and 970002 share identical texts, so a client that shows only the text cannot tell
     * them apart. No constant holds 970003 or 970006 to 970009, so getBycode returns null for
     * those codes.
     */
    CAN_NOT_CREATE_POLY_WHEN_HAS_MORE_THAN_2_VLANS(970001,"Can not create this profile ,You should delete all profiles except for vlan 1.","Can not create this profile ,You should delete all profiles except for vlan 1."),
    POLY_ONLY(970002,"Can not create this profile ,You should delete all profiles except for vlan 1.","Can not create this profile ,You should delete all profiles except for vlan 1."),
    /**
     * VLAN ID 286 appears only inside the message; no field holds it.
     */
    VLAN_286_IN_USE(970011,"The VLAN ID 286 is used by another network profile, please delete it first.","The VLAN ID 286 is used by another network profile, please delete it first."),
    POLY_AV_ONLY(970004,"HP Poly AV profile cannot coexist with other profiles.","HP Poly AV profile cannot coexist with other profiles."),
    POLY_AV_ONLY_SITE_CAN_ONBOARD_CSM4210PD_ONLY(970005,"HP Poly AV site can onboard CSM4210PD only.","HP Poly AV site can onboard CSM4210PD only."),
    /**
     * The string literals on each side are joined with + at compile time. The first part ends with
     * a space and the second begins with one, so the joined text contains two spaces in a row.
     */
    POLY_AV_ONLY_SITE_CAN_ONBOARD_CSM4210PD_WHENCREATEPROFILE(970012,"Before creating 'HP Poly AV', it is necessary to ensure that this site only has " +
            " M4250-9G1F-PoE+(GSM4210PD) devices.","Before creating 'HP Poly AV', it is necessary to ensure that this site only has " +
            " M4250-9G1F-PoE+(GSM4210PD) devices."),
    /**
     * The same compile-time join puts two spaces before Management VLAN in both texts. Code 970010
     * is declared after 970012.
     */
    NOT_ALLOW_UPDATE_MANAGEMENTVLAN(970010,"'Hybrid SMPTE AES67 Core and Audio AES67 Edge' must work on " +
            " Management VLAN, modifications are not allowed.","'Hybrid SMPTE AES67 Core and Audio AES67 Edge' must work on " +
            " Management VLAN, modifications are not allowed."),

    /**
     * Both LED status constants use the two-argument constructor, so their en is null.
     */
    UNABLE_TO_FETCH_LED_STATUS(940145,"Unable to fetch AP LED status"),
    UNABLE_TO_POST_LED_STATUS(940146,"Unable to Post AP LED status"),

    /**
     * These two report a request with nothing to do: locking a site that is already locked, or
     * unlocking one that is already unlocked.
     */
    SITE_IS_ALREADY_LOCKED(940137, "The site is already locked","The site is already locked"),
    SITE_IS_ALREADY_UNLOCKED(940138, "The site is already unlocked","The site is already unlocked"),
    SITE_PASSWORD_MISSMATCH(940139, "The password provided is wrong", "The password provided is wrong"),
    /**
     * For the router VLAN checks from 940140 to 940143, msg and en word the same meaning
     * differently, so the text a caller gets depends on which getter it uses.
     */
    VLAN_NOT_FOUND(940140,"Management VLAN not found on the router.", "The specified Management VLAN is not found on the router."),
    DHCP_DISABLED(940141, "DHCP server is not enabled for this VLAN on the router.", "DHCP server is not enabled for this VLAN on the router."),
    ROUTER_IP_OUT_OF_RANGE(940142, "Router IP is outside the DHCP pool range of the Engage Management VLAN. It is in a different VLAN.", "Router IP is outside the Engage Management VLAN DHCP pool range, assigned to a different VLAN."),
    ROUTER_GETVLAN(940143, "Failed to validate VLAN configuration on the router.", "Validation of VLAN configuration on the router failed."),

    SITE_IMPORT_MLAG_FAILED(940144,"Importing mlag data entries failed","Importing mlag data entries failed"),

    //User management
    INVALID_USER_NAME(980001,"Username not present.","Username not present."),
    /**
     * The user management codes from 980001 to 980042 are consecutive and declared in ascending
     * order with no gaps. For this block only, a constant's position gives its code.
     */
    INVALID_USER_TYPE(980002,"User type not supported by engage.","User type not supported by engage."),
    FAILED_USER_SITE_MAPPER_CREATION(980003,"Failed to create user site mapping.","Failed to create user site mapping."),
    INVALID_EMAIL_ADDRESS(980004,"Email address format is invalid.","Email address format is invalid."),
    INVALID_PHONE_NUMBER(980005,"Phone number format is invalid.","Phone number format is invalid."),
    FAILED_TO_UPDATE_CURRENT_USER(980006,"Failed to update current user.","Failed to update current user."),
    /**
     * The two-admin cap and the site guest and manager limits exist only as text; no count is
     * stored in this enum.
     */
    MAX_2_ADMINS_ALLOWED(980007,"Only 2 Admins are allowed per Engage.","Only 2 Admins are allowed per Engage."),
    USER_ACCOUNT_ALREADY_PRESENT(980008,"Engage is already having account with this username.","Engage is already having account with this username."),
    MISSING_USER_FIELDS(980009,"Mandatory user account fields cant be empty","Mandatory user account fields cant be empty"),
    UNAUTHORIZED_USER(980010,"User doesn't have access to this feature.","User doesn't have access to this feature."),
    INVALID_PASSWORD_POLICY(980011,"Password provided for user account is not acceptable.","Password provided for user account is not acceptable."),
    INVALID_STRING_PREFIX(980012,"Unsupported character as prefix in the string literal.","Unsupported character as prefix in the string literal."),
    USER_HAS_NO_SITE_MAPPING(980013,"User is not mapped with any site, please check with Admin.","User is not mapped with any site, please check with Admin."),
    /**
     * This rule forbids overlap between a user's guest sites and managed sites.
     * GUEST_CANT_HAVE_MANAGEMENT_SITES goes further and forbids managed sites for a guest
     * altogether.
     */
    GUEST_AND_MANAGED_SITES_CANT_BE_COMMON(980014,"Guest and Managed sites for a single user can't be common.","Guest and Managed sites for a single user can't be common."),
    FAILED_TO_UPDATE_THE_GUEST_PASSWORD(980015,"Failed to update the guest password.","Failed to update the guest password."),
    FAILED_TO_CREATE_GUEST_ACCOUNT(980016,"Failed to create guest account.","Failed to create guest account."),
    INVALID_SITE_GUEST_PASSWORD(980017,"Invalid Site guest password.","Invalid Site guest password."),
    SITE_REACHED_MAX_GUEST(980018,"Maximum guest limit reached for the site(s).","Maximum guest limit reached for the site(s)."),
    SITE_REACHED_MAX_MANAGERS(980019,"Maximum site manager limit reached for the site(s).","Maximum site manager limit reached for the site(s)."),
    DEFAULT_SITE_DELETE_BLOCKED(980020,"Site configured as Default Site for Engage users can't be allowed to delete.","Site configured as Default Site for Engage users can't be allowed to delete."),
    INVALID_ACCOUNT_ID(980021,"No Engage user account exists with the specified ID.","No Engage user account exists with the specified ID."),
    BLOCK_SELF_DELETE(980022,"User not permitted to delete their own account.","User not permitted to delete their own account."),
    GUEST_CANT_HAVE_MANAGEMENT_SITES(980023,"Guest user can't have managed sites.","Guest user can't have managed sites."),
    FAILED_TO_SYNC_GUEST_USERS(980024,"Failed to update guest users to the device.","Failed to update guest users to the device."),
    FAILED_TO_CREATE_SITE_GUEST_USER(980025,"Failed to create guest user for the site.","Failed to create guest user for the site."),
    FAILED_TO_UPDATE_SITE_GUEST_USER(980026,"Failed to update guest user for the site.","Failed to update guest user for the site."),
    SITE_GUEST_CONFIG_IS_BLOCKED_INVALID_FW(980027,"Site guest user configurations are not allowed when device(s) are having unsupported firmware.","Site guest user configurations are not allowed when device(s) are having unsupported firmware."),
    SITE_GUEST_CONFIG_IS_BLOCKED_STATUS_ISSUE(980028,"Site guest user configurations are not allowed when device(s) are syncing or provisioning.","Site guest user configurations are not allowed when device(s) are syncing or provisioning."),
    SITE_USERS_LIMIT_EXCEEDED(980029,"Site user(s) limit exceeded.","Site user(s) limit exceeded."),
    SITE_USERS_CONFIG_IS_BLOCKED_STATUS_ISSUE(980030,"Site user(s) configurations are not allowed when device(s) are syncing or provisioning.","Site user(s) configurations are not allowed when device(s) are syncing or provisioning."),
    FAILED_TO_DELETE_USERS(980031,"Failed to delete site user(s) to the device(s).","Failed to delete site user(s) to the device(s)."),
    FAILED_TO_CREATE_USERS(980032,"Failed to create site users(s) to the devices(s).","Failed to create site users(s) to the devices(s)."),
    FAILED_TO_GET_SITE_USERS(980033,"Failed to get site user(s) details.","Failed to get site user(s) details."),
    FAILED_TO_UPDATE_SITE_USERS(980034,"Failed to update user(s) details to the device(s).","Failed to update user(s) details to the device(s)."),
    FAILED_TO_SYNC_SITE_USERS(980035,"Failed to sync site user(s) to the device(s).","Failed to sync site user(s) to the device(s)."),
    SITE_USERNAME_CANT_BE_EMPTY(980036,"Username for site users can't be empty.","Username for site users can't be empty."),
    SITE_USERNAME_INVALID_UNIQUE(980037,"Username in a site should be unique.","Username in a site should be unique."),
    SITE_USERNAME_POLICY_INVALID(980038,"Username(s) provided is not allowed.","Username(s) provided is not allowed."),
    USER_ACCOUNT_ALREADY_PRESENT_IN_DEVICE(980039,"Device is already having account with given username.","Device is already having account with given username."),
    USER_NAME_CANT_HAVE_SPACE(980040,"Username(s) can't have white space.","Username(s) can't have white space."),
    USER_POD_CHANGE_PASSWORD(980041,"User need to update password.","User need to update password."),
    VLAN_DELETED(980042,"VLAN has already been deleted.","VLAN has already been deleted."),
    /**
     * The lone semicolon ends the constant list, which Java requires before the fields and methods
     * below. The trailing comma before it lets a new constant be added in the same style as the
     * rest.
     */
    ;

    /**
     * msg, code and en are per-constant instance fields and are not final, so the setters can
     * overwrite them at run time. Each change affects the single shared instance seen across the
     * JVM.
     */
    private String msg;
    private int code;
    private String en;
    /**
     * Prints one line per constant, in declaration order, in the form {"code":N,"message":"en"}
     * followed by a comma; for SUCCESS this gives {"code":0,"message":"Success"},. The lines carry
     * no surrounding brackets, the last line keeps its comma, and en is inserted without escaping,
     * so the output alone is not a complete JSON array. Constants with a null en print null as the
     * message.
     */
    public static void main(String[] args) {
        ErrorCode[] values = ErrorCode.values();
        for (ErrorCode value : values) {
            System.out.println("{\"code\":"+value.code+",\"message\":\""+value.en+"\"},");
        }
    }
    /**
     * Scans values(), a fresh copy of the constants array on each call, and compares codes with
     * ==. It returns the first constant whose current code matches, or null if none does, so
     * callers must check for null. For example, getBycode(930021) returns PARAM_ERROR and
     * getBycode(930044) returns null. If two constants ever held the same code, only the one
     * declared first would be returned.
     */
    public static ErrorCode getBycode(int code){
        for (ErrorCode type :ErrorCode.values()){
            if(code==type.code){
                return type;
            }
        }
        return null;
    }
    /**
     * Sets code and msg only, so en keeps its default null. Every constant built this way returns
     * null from getEn().
     */
    ErrorCode(int code, String msg) {
        this.code=code;
        this.msg=msg;

    }

    /**
     * The constructor used by most constants. msg and en are stored independently, which is why
     * several constants return different texts from the two getters.
     */
    ErrorCode(int code, String msg,String en) {
        this.code=code;
        this.msg=msg;
        this.en=en;
    }

    /**
     * Returns en, which is null for constants built with the two-argument constructor. This is
     * also the value main prints.
     */
    public String getEn() {
        return en;
    }

    /**
     * Overwrites en on the shared constant. main and every later caller of getEn() see the new
     * text.
     */
    public void setEn(String en) {
        this.en = en;
    }

    /**
     * Returns the current code, which may differ from the declared value if setCode has been
     * called.
     */
    public int getCode() {
        return code;
    }

    /**
     * Changing a code also changes how getBycode resolves numbers. For example, after setCode(1)
     * on any constant, getBycode(1) returns it, and its old code resolves to null unless another
     * constant holds that code.
     */
    public void setCode(int code) {
        this.code = code;
    }

    /**
     * Returns msg, which may differ from en by spacing, a prefix or wording depending on the
     * constant.
     */
    public String getMsg() {
        return msg;
    }

    /**
     * Overwrites msg on the shared constant for every caller. Because main prints en, output from
     * main does not reflect this change.
     */
    public void setMsg(String msg) {
        this.msg = msg;
    }
}
