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

/**
 * Most operations return a Msg. A few return plain values: int status, Device, SnoopQuerier, Dhcp,
 * WirelessSettings, lists or void.
 */
public interface SwitchInterface {
    Msg call(ProxyRequest proxyRequest);

    /**
     * This overload takes the raw Solon request Context instead of a prebuilt ProxyRequest.
     */
    Msg call(Context context);

    Msg checkLogin(String mac, String username, String password);

    Msg setEngageControlStatus(Device device, String state);

    Msg callOnboardNotificationAPI(Device device, String token);

    Msg checkDeviceSession(Device device);

    Msg checkFactoryDefaultState(Device device);

    Msg setToFactoryDefault(Device device);

    Msg getDeviceState(String mac, String token);

    Msg setApToDayOne(Device device);

    Msg setRouterToDayOne(Device device);

    Msg getRouterDayZeroStatus(Device device);

    Msg modifyPwd(Device device, String oldPassword, String newPassword, String confirmPassword);

    Msg modifyNewDevicePwd(String mac, String username, String oldPassword, String newPassword);

    Msg modifySiteGuestPwd(Device device, String newPassword, String md5Password);

    Msg getEngageUserAccount(String deviceId, String token);

    Msg validteAndSyncSiteGuestUser(Long siteId, String token);

    Msg addGuestUserAccount(String deviceId, String username, String encryptedPassword, String token);

    Msg editSiteGuestUserPassword(String token, String oldPwd, String deviceId, String newPwd);

    Msg deleteUserAccount(String deviceId, String token);

    Msg addSiteUsersToDevice(Long siteId, String macAddress, boolean skipGuestUser, @Nullable List<SiteUsers> siteUserList, @Nullable CopyOnWriteArraySet<String> oldUserList);

    Msg createSiteGuestUser(String deviceId, String token, Long siteId);

    Msg modifySystemName(String address, String header);

    Msg sendProfile(String mac, ProfileSendTaskDTO task);

    Msg delProfile(String mac, int vlanId);

    Msg delProfile(Device device, SiteProfileDTO profile);

    /**
     * This login path declares SQLException, unlike checkLogin.
     */
    Msg tryLogin(Device device, String username, String password) throws SQLException;

    int getDeviceStatus(Device device);

    /**
     * The refreshing flag is the only difference from the one-argument overload. Both return a
     * bare int status.
     */
    int getDeviceStatus(Device device, boolean refreshing);

    Msg getDeviceNeighbor(Device device);

    Msg getDeviceData(Device device);

    Msg getApDeviceClient(Device device, int clientType);

    Msg getApMeshDevice(Device device);

    Msg fetchVlan(String mac);

    /**
     * This overload restricts the fetch to one VLAN id.
     */
    Msg fetchVlan(String mac, int vid);

    Msg fetchVlanByGivenToken(String mac, String token);

    /**
     * portName is a boxed Integer, so null can be passed.
     */
    Msg getPortMappedSwitch(String mac, String token, Integer portName);

    Device getDeviceInfo(String mac, String token);

    Msg fw_update(String mac, String url);

    Msg reboot(String ipAddress, String macAddress);

    Msg syncsession(String mac);

    Msg fetchTechSupportFile(String macAddress);

    /**
     * force is passed through to the fetch. The other fetch* methods take no such flag.
     */
    Msg fetchSwitchPortConfig(String mac, boolean force);

    Msg fetchStacking(String macAddress);

    Msg fetchProfiles(String macAddress);

    Msg fetchSwitchProfilesByToken(String createSessionEndpoint, String token);

    Msg fetchSwitchProfiles(String mac);

    Msg fetchSwitchPortList(String mac);

    Msg fetchSwitchPort(Device device, String portName);

    Msg fetchSwitchPortAll(Device device);

    Msg fetchSwitchPortStatus(String mac);

    Msg fetchSwitchLagGroup(String mac);

    Msg save(String mac);

    // Site and network settings
    Msg updateManagementVLAN(ManagementDevice vlanManagement) throws ParamException;

    Msg updateManagementVLANDHCP(ManagementDevice vlanManagement) throws ParamException;

    Msg updateOOB(ManagementDevice oobInfo) throws ParamException;

    Msg getManageVlanSwitchInfoList(Long siteId, int page, int pageSize, int vlanid);

    Msg getOobSwitchInfoList(Long siteId, int page, int pageSize);

    Msg enableRouting(String macAddress, int vlanId, long siteId, boolean enableOSPF);

    Msg enableVlanRoutingList(Long siteId);

    Msg fetchPtpCfg(String macAddress);

    Msg setPtpCfg(String macAddress, int onoff);

    Msg fetchAutoTrunk(String macAddress);

    Msg setAutoTrunk(String macAddress, int autoTrunk);

    Msg fetchAutoLag(String macAddress);

    Msg setAutoLag(String macAddress, String serialNo, int autoLag, int dynamic);

    Msg getVLanRoutingDeviceList(Long siteId, int pageNo, boolean isEnable, int pagerSize, int vlanId);

    Msg updateManagementDeviceVLAN(ManagementDevice vlanManagement) throws ParamException;

    /**
     * The batch form takes a final siteId and the site's router list, and declares SQLException as
     * well as ParamException.
     */
    Msg updateManagementDeviceVLAN(List<ManagementDevice> vlanManagement, final long siteId, final List<Device> routerList) throws ParamException, SQLException;


    Msg updateVLANDhcp(ManagementDevice vlanManagement) throws ParamException;

    Msg getVLanRoutingAddDeviceList(Long siteId, int vlanId, boolean isEnable);

    Msg deleteVlanRouting(long siteId, int vlanId, long id, List<ManagementDevice> list);

    Msg getIgmpQuerier(String macAddress, int version);

    Msg getVlanIpAndMask(Device device, int deviceVlan) throws ParamException;

    Msg getVlanRouting(String macAddress, int vlanId);

    Msg getDeviceDhcpStatus(Device device, int deviceVlan);

    Msg getVlansMapped(Device device, int enabled) throws ParamException;

    Msg updateIgmpQuerier(DeviceIgmpQuerier deviceQuerier) throws ParamException;

    SnoopQuerier fetchIgmpQuerier(String macAddress);

    Msg getVlanDhcpPools(Long siteId) throws FlowException;

    /**
     * Setting reservations declares FlowException and SQLException, while deleting them declares
     * only SQLException.
     */
    Msg setReservation(String address, List<CommonDhcpServerReservation> reservations) throws SQLException, FlowException;

    Msg setVlanRouting(String macAddress, List<VlanRoutingConfigReqDTO> list);

    Msg getReservations(Device device, int page);

    /**
     * page is a String here, while getReservations and clearbindings take an int page.
     */
    Msg getBindings(String page, String macAddress);

    Msg deleteReservations(String address, List<CommonDhcpServerReservation> reservations) throws SQLException;

    Dhcp fetchdhcp(Device device, int poolId);

    Msg clearbindings(Device device, int page);

    void uploadImage(String macAddress, String deviceIp, File file);

    /**
     * This overload adds an action string. The other takes only address, IP and wait.
     */
    Msg delayreboot(String macAddress, String deviceIp, String action, int wait);

    Msg delayreboot(String macAddress, String deviceIp, int wait);

    Msg downloadStartupConfigFromSwitch(String macAddress);

    Msg restoreConfigUpload(String macAddress, String token);

    Msg fetchRouterPortStatus(String ip);

    Msg restoreConfig(String macAddress);

    Msg restoreConfigStatus(String macAddress);

    Msg getvlanlist(String macAddress);


    Msg portStatisticsPerPort(String macAddress, long time);

    Msg getPortStats(Device device, String port);

    Msg getLagDataByLagName(@NonNull String mac, @NonNull String lag);

    Msg resetPorts(String macAddress, String ports);

    Msg stpPortInfo(String macAddress);

    Msg stpPort(String macAddress);

    Msg mlag(String macAddress);

    Msg mlagShow(String macAddress);

    Msg deviceName(Device device);

    /**
     * Configuration is passed as a JSON string rather than a typed object.
     */
    Msg configMlag(String macAddress, long siteId, String json);

    Msg formApUrlConnection(Device device, Context ctx, ProxyRequest queryParams);

    Msg swcfgLag(String macAddress);

    Msg deleteStacking(String macAddress);

    Msg setTime(String mac, TimeSetting reqBody);

    Msg setSntpServer(String address, TimeSetting timeSetting1);

    Msg createRadius(String macAddress, RadiusDTO radius);

    Msg getRadius(Device device);

    Msg deleteRadius(Device device, RadiusDTO radius);

    Msg createSSID(Device device, Map<String, Object> bodyMap, boolean enable);

    Msg createMPSK(Device device, Map<String, Object> bodyMap, boolean enabled);

    Msg deleteSSID(Device device, Map<String, Object> bodyMap, boolean isMpsk);

    Msg getSsidClientCount(Device device, Map<String, Object> params);

    Msg getSsidList(Device device);

    Msg addFastRoaming(String mac, Long siteId, String type);

    Msg enableRoamingScan(String mac, Long siteId);

    Msg addOkcRoaming(String mac, Long siteId);

    Msg enableInstantMesh(String mac);

    Msg addInstantMesh(String mac, Long siteId);

    Msg meshOnboardCheck(String mac);

    Msg checkAPLoginPassword(String ipAddress, String username, String passwordRouters, DiscoveryDevices ap);

    Msg logout(Device device, boolean b);

    WirelessSettings saveWifiSettingsDB(String mac, Long siteId);

    WirelessSettings getWifiSettingsDB(String mac, Long siteId);

    /**
     * Removal is keyed by IP, while save and get are keyed by MAC.
     */
    void removeWifiSettingsDB(String ip, Long id);

    Msg addApLocationToAgent(Device device, String id, String ip);

    Msg getApLocationFromAgent(String id, Device ap);

    Msg getApRegion(String mac, String id, String ipAddress);

    List<String> apSerialList(Long siteId);

    Msg apLogout(String id, String ua, String word);

    Msg getRVlanRouting(Device device, int i);


    /**
     * manage mdns gateway
     *
     * @param device
     * @param type
     * @param macAddress
     * @return
     */
    Msg manageMdnsGateway(Device device, String type, String macAddress);

    Msg fetchVlanProfiles(Device device);

    Msg updateVlanProfiles(Device device, List<VlanProfile> profiles);

    Msg deleteRoutervlan(Device device, int s);

    /**
     * routerId is a boxed Integer, so null can be passed.
     */
    int getRouterStatus(Device device, Integer routerId);

    List<Device> getAllDevice() throws SQLException;

    Msg logoutSession(Device device);

    Msg getAllStaticRoutes(Device device);

    /**
     * Despite its name, routerId is a Device here and in addTrafficRules and editStaticRoutes.
     */
    Msg addStaticRoutes(Device routerId, List<StaticRoute> staticRoute);

    Msg getAllTrafficRules(Device device);
    
    Msg addTrafficRules(Device routerId, List<TrafficRule> trafficRule);
    
    Msg editStaticRoutes(Device routerId, List<StaticRoute> staticRoute);
    
    Msg updateRouterManagementDeviceVLAN(ManagementDevice device, Device md) throws SQLException;
    
    Msg checkSSLoginPassword(String mac, String ipAddress, String passwordRouters);

    Msg getConnectClientsCount(Device device, String page);

    Msg editRouterProfiles(Device device, List<VlanProfile> profiles);

    Msg getRouterVlan(Device device, int i);

    Msg deleteFastRoaming(String macAddress, String deviceIp, Long siteId);

    void signFailedLogin(String mac);

    /**
     * Overload of signFailedLogin that takes a Device instead of a MAC string.
     */
    void signFailedLogin(Device device);

    Msg getRouterAllTimeZones(String macAddress);

    /**
     * The time-zone body is an untyped map passed through as given.
     */
    Msg updateRouterTZ(String macAddress, Map<String, Object> bodyMap);

    Msg getRouterTimeSettings(String macAddress);

    Msg checkSessionByToken(Device device, String token, String macAddress);
}
