/*
 * Declares the operations the service layer runs against switches, routers and access points:
 * login and sessions, passwords and user accounts, profiles and VLANs, routing, DHCP, IGMP
 * querier, ports, LAG and stacking, time, RADIUS, wireless and firmware. A device is addressed in
 * one of three ways: by a Device object, by its serial, or by an IP address with either a token or
 * a username and password. Most results come back as Msg. A few return a bare int, a Device, a
 * Dhcp, a SnoopQuerier, WirelessSettings, a list, or nothing.
 */
package com.torvilor.avcontroller.service;

import com.torvilor.avcontroller.dto.CommonDhcpServerReservation;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.ProfileSendTaskDTO;
import com.torvilor.avcontroller.dto.RadiusDTO;
import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.SnoopQuerier;
import com.torvilor.avcontroller.dto.StaticRoute;
import com.torvilor.avcontroller.dto.TrafficRule;
import com.torvilor.avcontroller.dto.VlanProfile;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.dto.request.VlanRoutingConfigReqDTO;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DeviceIgmpQuerier;
import com.torvilor.avcontroller.pojo.Dhcp;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.pojo.ManagementDevice;
import com.torvilor.avcontroller.pojo.SiteUsers;
import com.torvilor.avcontroller.pojo.TimeSetting;
import com.torvilor.avcontroller.pojo.WirelessSettings;
import com.torvilor.exceptions.FlowException;
import com.torvilor.exceptions.ParamException;

import java.io.File;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArraySet;

import javax.annotation.Nullable;

import org.noear.solon.core.handle.Context;
import org.noear.solon.lang.NonNull;

public interface SwitchInterface {
    /**
     * One call overload takes a ProxyRequest DTO and the other a raw Solon Context, so a web
     * handler can pass its request Context directly.
     */
    Msg call(ProxyRequest request);

    Msg call(Context request);

    /**
     * Takes an IP and explicit credentials, so it needs no Device argument.
     */
    Msg checkLogin(String ip, String username, String password);

    Msg setEngageControlStatus(Device device, String value);

    Msg callOnboardNotificationAPI(Device device, String value);

    Msg checkDeviceSession(Device device);

    Msg checkFactoryDefaultState(Device device);

    Msg setToFactoryDefault(Device device);

    Msg getDeviceState(String ip, String deviceType);

    Msg setApToDayOne(Device device);

    Msg setRouterToDayOne(Device device);

    Msg getRouterDayZeroStatus(Device device);

    Msg modifyPwd(Device device, String username, String pwd, String originalPassword);

    /**
     * Differs from modifyPwd in addressing the device by IP instead of by a Device object. Both
     * take the original password next to the new one.
     */
    Msg modifyNewDevicePwd(String ip, String username, String pwd, String originalPassword);

    Msg modifySiteGuestPwd(Device device, String newPassword, String oldPassword);

    Msg getEngageUserAccount(String serial, String guestUserName);

    Msg validteAndSyncSiteGuestUser(Long siteId, String serial);

    Msg addGuestUserAccount(String siteGuestPassword, String serial, String userName, String userType);

    Msg editSiteGuestUserPassword(String siteGuestPassword, String serial, String userName, String userType);

    Msg deleteUserAccount(String serial, String userName);

    /**
     * Both collection arguments are marked Nullable, so an implementation must accept null for the
     * site user list and for the name set. CopyOnWriteArraySet is thread-safe for concurrent
     * writers.
     */
    Msg addSiteUsersToDevice(Long siteId, String serial, boolean mode, @Nullable List<SiteUsers> siteUsersListDB, @Nullable CopyOnWriteArraySet<String> userAddedOrUpdatedToDevice);

    Msg createSiteGuestUser(String siteGuestPassword, String guestPassHint, Long siteId);

    Msg modifySystemName(String serial, String SystemName);

    /**
     * The model string is passed separately from the ProfileSendTaskDTO.
     */
    Msg sendProfile(String model, ProfileSendTaskDTO task);

    Msg delProfile(String serial, int vlanid);

    /**
     * delProfile can identify its target either by serial and VLAN id or by a Device and a
     * SiteProfileDTO.
     */
    Msg delProfile(Device d, SiteProfileDTO profile);

    /**
     * This is the only login method here that declares SQLException, so callers must handle it.
     */
    Msg tryLogin(Device device, String username, String password) throws SQLException;

    /**
     * Returns a bare int rather than a Msg, so callers compare status codes instead of reading a
     * Msg.
     */
    int getDeviceStatus(Device d);

    /**
     * The skipupgrading flag is the only difference from the one-argument overload. Both return a
     * bare int status.
     */
    int getDeviceStatus(Device d, boolean skipupgrading);

    Msg getDeviceNeighbor(Device d);

    Msg getDeviceData(Device d);

    Msg getApDeviceClient(Device d, int index);

    Msg getApMeshDevice(Device d);

    Msg fetchVlan(String serial);

    Msg fetchVlan(String serial, int vlanId);

    /**
     * This method and the token-based ones after it take an IP and a token instead of a serial.
     */
    Msg fetchVlanByGivenToken(String ip, String token);

    /**
     * vlanid is a boxed Integer, so null can be passed.
     */
    Msg getPortMappedSwitch(String ip, String token, Integer vlanid);

    /**
     * Returns the Device directly instead of wrapping it in a Msg.
     */
    Device getDeviceInfo(String ip, String token);

    Msg fw_update(String ip, String token);

    /**
     * fw_update and reboot use the same IP and token pair as getDeviceInfo.
     */
    Msg reboot(String ip, String token);

    Msg syncsession(String serial);

    Msg fetchTechSupportFile(String serial);

    /**
     * stack is passed through to the fetch. The other fetch* methods take no such flag.
     */
    Msg fetchSwitchPortConfig(String serial, boolean stack);

    Msg fetchStacking(String serial);

    Msg fetchProfiles(String serial);

    Msg fetchSwitchProfilesByToken(String ip, String token);

    Msg fetchSwitchProfiles(String serial);

    Msg fetchSwitchPortList(String serial);

    Msg fetchSwitchPort(Device device, String masterPortId);

    Msg fetchSwitchPortAll(Device device);

    Msg fetchSwitchPortStatus(String serial);

    Msg fetchSwitchLagGroup(String serial);

    Msg save(String serial);

    // Site and network settings
    Msg updateManagementVLAN(ManagementDevice deviceManagementVlan) throws ParamException;

    /**
     * The management VLAN, DHCP and OOB updates each take a ManagementDevice and declare
     * ParamException.
     */
    Msg updateManagementVLANDHCP(ManagementDevice deviceManagementVlan) throws ParamException;

    Msg updateOOB(ManagementDevice deviceManagementVlan) throws ParamException;

    /**
     * page and pageSize are primitive ints, so both must always be supplied.
     */
    Msg getManageVlanSwitchInfoList(Long siteid, int manageVlanId, int page, int pageSize);

    Msg getOobSwitchInfoList(Long siteid, int page, int pageSize);

    /**
     * siteId is a primitive long here but a boxed Long in enableVlanRoutingList.
     */
    Msg enableRouting(String serial, int vlanId, long siteId, boolean isenabled);

    Msg enableVlanRoutingList(Long siteid);

    Msg fetchPtpCfg(String serial);

    Msg setPtpCfg(String serial, int model);

    Msg fetchAutoTrunk(String serial);

    Msg setAutoTrunk(String serial, int autotrunk);

    Msg fetchAutoLag(String serial);

    /**
     * Takes the model as a String and two int settings, while setAutoTrunk takes a single int.
     */
    Msg setAutoLag(String serial, String model, int autolagswitch, int mode);

    Msg getVLanRoutingDeviceList(Long siteid, int vLanId, boolean isVrp, int page, int pageSize);

    Msg updateManagementDeviceVLAN(ManagementDevice deviceManagementVlan) throws ParamException;

    /**
     * This list overload also needs the siteId and the site's Device list, and declares
     * SQLException as well as ParamException, unlike the single-device form.
     */
    Msg updateManagementDeviceVLAN(List<ManagementDevice> managementDeviceList, final long siteId, final List<Device> deviceList) throws ParamException, SQLException;


    Msg updateVLANDhcp(ManagementDevice deviceManagementVlan) throws ParamException;

    Msg getVLanRoutingAddDeviceList(Long siteid, int vLanId, boolean isVrp);

    Msg deleteVlanRouting(long siteId, int vlanId, long profileTemplateId, List<ManagementDevice> deviceManagementVlanList);

    Msg getIgmpQuerier(String serialNumber, int vlanId);

    Msg getVlanIpAndMask(Device device, int vlanId) throws ParamException;

    Msg getVlanRouting(String serialNumber, int vlanId);

    Msg getDeviceDhcpStatus(Device device, int vlanId);

    Msg getVlansMapped(Device device, int vlanId) throws ParamException;

    Msg updateIgmpQuerier(DeviceIgmpQuerier deviceIgmpQuerier) throws ParamException;

    /**
     * Returns a SnoopQuerier directly and takes no VLAN id, unlike getIgmpQuerier, which takes a
     * VLAN id and returns a Msg.
     */
    SnoopQuerier fetchIgmpQuerier(String serial);

    Msg getVlanDhcpPools(Long siteId) throws FlowException;

    /**
     * Declares both SQLException and FlowException, while deleteReservations declares only
     * SQLException.
     */
    Msg setReservation(String serial, List<CommonDhcpServerReservation> reservation) throws SQLException, FlowException;

    Msg setVlanRouting(String serial, List<VlanRoutingConfigReqDTO> routingConfigs);

    Msg getReservations(Device device, int vlanId);

    /**
     * type is a String here.
     */
    Msg getBindings(String serial, String type);

    Msg deleteReservations(String serial, List<CommonDhcpServerReservation> reservation) throws SQLException;

    /**
     * Returns a Dhcp object for one VLAN directly rather than a Msg.
     */
    Dhcp fetchdhcp(Device d, int vlanid);

    Msg clearbindings(Device d, int vlanId);

    /**
     * Returns void and declares no checked exception, so the result of the upload is not reported
     * to the caller.
     */
    void uploadImage(String serial, String token, File f);

    /**
     * This overload logs in with a user and password. The other takes a token.
     */
    Msg delayreboot(String ip, String user, String psd, int delay);

    Msg delayreboot(String ip, String token, int delay);

    Msg downloadStartupConfigFromSwitch(String serial);

    Msg restoreConfigUpload(String serial, String filePath);

    Msg fetchRouterPortStatus(String serial);

    Msg restoreConfig(String serial);

    Msg restoreConfigStatus(String serial);

    Msg getvlanlist(String serialNumber);


    Msg portStatisticsPerPort(String serial, long portId);

    Msg getPortStats(Device device, String portId);

    /**
     * Both arguments carry Solon NonNull, so callers must not pass null for the serial or the LAG
     * name.
     */
    Msg getLagDataByLagName(@NonNull String deviceSerial, @NonNull String lagName);

    Msg resetPorts(String deviceSerial, String portId);

    Msg stpPortInfo(String serial);

    Msg stpPort(String serial);

    Msg mlag(String serial);

    Msg mlagShow(String serial);

    Msg deviceName(Device d);

    /**
     * domainId is a primitive long, and the peer-link list is passed as a single String.
     */
    Msg configMlag(String deviceSerial, long domainId, String mlagPeerLinkList);

    /**
     * Takes both the raw Context and a ProxyRequest along with the target AP Device.
     */
    Msg formApUrlConnection(Device device, Context request, ProxyRequest avRequest);

    Msg swcfgLag(String serial);

    Msg deleteStacking(String serial);

    Msg setTime(String deviceSerial, TimeSetting dto);

    Msg setSntpServer(String deviceSerial, TimeSetting dto);

    Msg createRadius(String serial, RadiusDTO radius);

    Msg getRadius(Device device);

    Msg deleteRadius(Device device, RadiusDTO radius);

    /**
     * SSID creation, MPSK creation and SSID deletion each take an untyped Map of fields plus an
     * isSync flag.
     */
    Msg createSSID(Device device, Map<String, Object> data, boolean isSync);

    Msg createMPSK(Device device, Map<String, Object> data, boolean isSync);

    Msg deleteSSID(Device device, Map<String, Object> ssidDeleteRequest, boolean isSync);

    Msg getSsidClientCount(Device device, Map<String, Object> ssidClientCountRequest);

    Msg getSsidList(Device device);

    Msg addFastRoaming(String serial, Long siteId, String currentDeviceSerial);

    Msg enableRoamingScan(String serial, Long siteId);

    Msg addOkcRoaming(String serial, Long siteId);

    Msg enableInstantMesh(String serial);

    Msg addInstantMesh(String serial, Long siteId);

    Msg meshOnboardCheck(String serial);

    Msg checkAPLoginPassword(String ipAddress, String username, String password, DiscoveryDevices discoveryDevice);

    Msg logout(Device ds, boolean isLocalLogout);

    /**
     * The wireless settings save, get and remove methods are keyed by the same serial and siteId
     * pair. Save and get return WirelessSettings, and remove returns nothing.
     */
    WirelessSettings saveWifiSettingsDB(String serial, Long siteId);

    WirelessSettings getWifiSettingsDB(String serial, Long siteId);

    void removeWifiSettingsDB(String serial, Long siteId);

    Msg addApLocationToAgent(Device ds, String serial, String countryCode);

    Msg getApLocationFromAgent(String serial, Device ds);

    Msg getApRegion(String ip, String sessionID, String token);

    List<String> apSerialList(Long siteId);

    Msg apLogout(String ip, String sessionID, String token);

    Msg getRVlanRouting(Device d, int vlanid);


    /**
     * manage mdns gateway
     *
     * @param device
     * @param requestMethod
     * @param flag
     * @return
     */
    Msg manageMdnsGateway(Device device, String requestMethod, String flag);

    Msg fetchVlanProfiles(Device device);

    Msg updateVlanProfiles(Device device, List<VlanProfile> vlanProfileList);

    Msg deleteRoutervlan(Device d, int vlanid);

    /**
     * lanId is a boxed Integer, so null can be passed.
     */
    int getRouterStatus(Device device, Integer lanId);

    /**
     * Declares SQLException, so fetching every device can fail with a database error.
     */
    List<Device> getAllDevice() throws SQLException;

    Msg logoutSession(Device device);

    Msg getAllStaticRoutes(Device device);

    /**
     * Takes the router Device, as addTrafficRules and editStaticRoutes do.
     */
    Msg addStaticRoutes(Device device, List<StaticRoute> staticRouteList);

    Msg getAllTrafficRules(Device device);
    
    Msg addTrafficRules(Device device, List<TrafficRule> trafficRuleList);
    
    Msg editStaticRoutes(Device device, List<StaticRoute> staticRouteList);
    
    /**
     * Unlike updateManagementDeviceVLAN, this router variant also takes the target Device and
     * declares SQLException instead of ParamException.
     */
    Msg updateRouterManagementDeviceVLAN(ManagementDevice deviceManagementVlan, Device device) throws SQLException;
    
    Msg checkSSLoginPassword(String ip, String username, String password);

    Msg getConnectClientsCount(Device eachAp, String mpskId);

    Msg editRouterProfiles(Device device, List<VlanProfile> vlanProfilesToBePosted);

    Msg getRouterVlan(Device d, int vlanid);

    /**
     * Takes deletedDeviceserial separately from serial, along with the site id.
     */
    Msg deleteFastRoaming(String deletedDeviceserial, String serial, Long siteId);

    void signFailedLogin(String serial);

    /**
     * signFailedLogin accepts either a serial or a Device, so a caller that holds only a serial
     * needs no Device.
     */
    void signFailedLogin(Device d);

    Msg getRouterAllTimeZones(String serial);

    /**
     * The time zone fields are passed as an untyped Map.
     */
    Msg updateRouterTZ(String serial, Map<String, Object> tzMap);

    Msg getRouterTimeSettings(String serial);

    /**
     * Checks a session with both a token and a session ID for the given Device.
     */
    Msg checkSessionByToken(Device device, String token, String sessionID);
}
