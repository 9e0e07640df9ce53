package com.torvilor.avcontroller.service;

import com.torvilor.avcontroller.dto.Details;
import com.torvilor.avcontroller.dto.DeviceDTO;
import com.torvilor.avcontroller.dto.DeviceInfo;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.SwitchConfigVlan;
import com.torvilor.avcontroller.dto.ValidMlagPorts;
import com.torvilor.avcontroller.dto.ValidatePortConnectionsSwitchDTO;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DeviceIgmpQuerier;
import com.torvilor.avcontroller.pojo.ManagementDevice;
import com.torvilor.avcontroller.pojo.Mesh;
import com.torvilor.avcontroller.pojo.Mlag;
import com.torvilor.avcontroller.pojo.OkcRoaming;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.StackSwitches;
import com.torvilor.avcontroller.pojo.Stacking;
import com.torvilor.avcontroller.pojo.SwitchPortConfig;
import com.torvilor.exceptions.FlowException;
import com.torvilor.exceptions.ParamException;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * 设备表服务接口
 */
public interface DeviceService {
    /**
     * status is a plain int code, and this signature puts no limit on its range.
     */
    void signDeviceStatus(String sn, int status);

    void signDeviceUpgrade(String sn, int status);

    /**
     * Description: 获取设备的lanport
     *
     * @param userName
     * @param serial
     */
    Msg getLanPortsData(Long siteId, String serial, String userName, final String password, final Integer inputType);

    /**
     * Description: 获取设备的lanport
     *
     * @param serial
     * @param userName
     */
    Msg getLanPortsData(String serial, String userName, final String password, final Integer inputType);

    /**
     * 设置Wireless Access Point 端口
     *
     * @param serial
     * @param lanId
     * @return Msg
     */
    Msg setLanPort(String serial, Integer lanId);


    /**
     * The setUp overloads look alike: all take serial, user name, password and site id, and the
     * ones below add a LAN id, a syncpass flag or both.
     */
    Msg setUp(final String serial, final String userName, final String password, final Long siteId);

    /**
     * With five arguments, an Integer or null in the last slot selects this overload. A boolean
     * value selects the redownload overload below.
     */
    Msg setUp(final String serial, final String userName, final String password, final Long siteId, final Integer lanId);
    Msg setUp(final String serial, final String userName, final String password, final Long siteId, boolean syncpass);
    Msg setUp(final String serial, final String userName, final String password, final Long siteId, final boolean syncpass, final Integer lanId);

    /**
     * 检查设备是否需要升级固件
     *
     * @param serial
     */
    Msg checkNeedUpgrade(String serial) throws FlowException;

    /**
     * check the switch has default pwd
     *
     * @param ip
     */
    boolean checkDefaultPwd(final String ip) throws FlowException;

    /**
     * check the switch has default password
     *
     * @param ip
     * @return true/false
     */
    boolean checkDefaultPwdBytelenet(final String ip) throws FlowException;

    /**
     * check the switch has site password
     *
     * @param ip
     * @return true/false
     */
    boolean checkSitePwd(final String ip, final Long siteId) throws FlowException;

    /**
     * Overload of checkSitePwd(String, Long). A literal null as the second argument matches both
     * and does not compile, so cast it to choose one.
     */
    boolean checkSitePwd(final String ip, final String password) throws FlowException;

    /**
     * @param ip
     * @param password
     */
    Msg smartSwitchPwd(final String ip, final String password) throws FlowException;

    /**
     * check the switch has site password
     *
     * @param ip
     * @return true/false
     */
    boolean checkSitePwdBytelenet(final String ip, final Long siteId) throws FlowException;

    /**
     * The device IP comes first and the password second. Both are Strings, so swapped arguments
     * still compile.
     */
    boolean checkSitePwdBytelenet(final String ip, final String password) throws FlowException;

    Msg add(String ip, final String userName, final String password, final Long siteId, final boolean kickStartUpgrade);

    /**
     * Returns a primitive int, so the result is never null.
     */
    int getManagementVlan(Long siteId) throws FlowException;


    /**
     * isDowngradeAutoRelogin is a nullable Boolean, so an implementation sees three states: true, false and
     * null.
     */
    Msg reLogin(final String serial, final String userName, final String password, @Nullable final Boolean isDowngradeAutoRelogin);

    List<Mlag> getMlagList(final Long siteId);

    /**
     * Paged variant that takes offset and rows. The siteId-only overload below returns every
     * device of the site as a list.
     */
    Msg list(final Long siteid, final int page, final int pageSize);

    List<Device> list(final Long siteid);

    /**
     * Takes no site, so the result is not limited to one site.
     */
    List<Device> all();


    //清除已删除设备的数据库记录
    void deleteRowsFromLinkMonitoring(final String serial, final Long siteId);

    Msg delete(final String sn);

    Msg modifySystemName(final String sn, final String systemName, final String image);

    Device getDeviceBySn(final String sn);

    boolean checkHasThisModel(final String model);

    boolean checkDeviceStackingOnline(final String sn);

    /**
     * siteId is a primitive long here, so unlike most site IDs in this interface it cannot be
     * null.
     */
    Device getDeviceByMac(String mac, long siteId);

    DeviceDTO getDeviceUpgrade(final String sn);

    int updateBaseinfo(final Device device);

    /**
     * @Description: 去站点获取临时设备配置文件
     */
    void fetchTmpDevieProfile(final String serial, final Long siteId, final String ip, final String token);

    Msg getIgmpQuerier(final String serialNumber, final int vlanId) throws ParamException;

    void updateIgmpQuerier(final List<DeviceIgmpQuerier> deviceIgmpQuerierList) throws ParamException;

    // 删除站点所有设备
    Msg deleteSiteDevice(final Long siteid);

    void syncProfile(final String model, final String serial, final Long siteId);

    Msg reSyncAp(final String serial);

    Msg syncAp(final String serial);

    Msg syncRouterProfiles(final Long siteId);

    Msg syncRouter(final String serial, final boolean isFullSync);

    Msg triggerFactoryReset(Device device);

    /**
     * Takes a model and serial. The overload below takes only siteId.
     */
    void syncVlanRouting(String model, String serial, final Long siteId);

    void syncVlanRouting(Long siteId);

    Stacking getStackingByMasterAndSn(String master, String sn);

    Stacking getStackingBydSn(String sn);

    void stackingMaterChanged(final Device device, final DeviceInfo info);

    /**
     * 通过主serialNumber 获取堆叠配置
     *
     * @param masterSerial
     */
    List<Stacking> getStackingConfigByMaster(final String masterSerial);

    /**
     * 通过主serialNumber 删除配置堆叠
     *
     * @param sn
     */
    void deleteStackingByMaster(final String sn);

    /**
     * 插入新的堆叠配置
     *
     * @param stackings
     */
    void insertStackings(final List<Details> stackings, String master);


    /**
     * 更新堆叠配置
     *
     * @param master
     * @param stackings
     */
    void updateStackings(final String master, final List<Details> stackings);

    boolean checkIfInStacking(final String sn) throws FlowException;

    List<SiteProfileDTO> mergeShure(final List<SwitchConfigVlan> vlans, String serial);

    Msg getTechSupport(final String serial);

    /**
     * 更新设备的管理VLAN
     */
    Msg updateManagementVLAN(final ManagementDevice deviceManagementVlan) throws ParamException;

    /**
     * List form of updateManagementVLAN. Both forms declare ParamException.
     */
    Msg updateManagementVLAN(final List<ManagementDevice> deviceManagementVlanList) throws ParamException;

    Msg updateOOB(final List<ManagementDevice> deviceManagementVlanList) throws ParamException;

    /**
     * Description: 获取所有端口映射的交换机
     */
    Msg fetchAllPortMappedSwitches(final Long siteid, final Integer vlanid) throws ParamException;

    /**
     * Description: 得到全部的主机vlan网关列表
     */
    Msg fetchAllhostGatewayList(final Long siteid, final String serial, final Integer vlanid) throws ParamException;

    /**
     * Description: 获取全部的路由vlan的网关列表
     */
    Msg fetchAllroutingGatewayList(final Long siteid, final String serial, final Integer vlanid) throws ParamException;

    /**
     * Declares the checked SQLException, unlike most Msg-returning methods here, so callers must
     * catch or rethrow it.
     */
    Msg updatePreference(final List<Device> reOrder) throws SQLException;

    /**
     * check device if eligible for stacking
     */
    Msg ifDeviceStackEligible(final Long siteId, String deviceSerial);

    /**
     * 获取符合stack条件的stack端口列表
     */
    Msg getStackEligiblePortList(final List<Device> stackdevices);

    void clearNotSupportSwitch();

    Msg swcfgPortApiForDeviceList(List<Device> deviceList);

    /**
     * 验证端口连接
     */
    Msg validatePortConnections(final Long siteId, final List<ValidatePortConnectionsSwitchDTO> switches, final boolean ifStacking);


    /**
     * 堆叠设备
     */
    Msg stackDevices(StackSwitches stacking) throws ParamException;

    /**
     * @Description: 获取ptp的状态
     */
    Msg getPtpStatus(final Long siteId, final List<String> devices);

    /**
     * @Description: 设置ptp状态
     */
    Msg setPtpStatus(final Long siteId, final List<String> devices, final int ptpStatus);

    /**
     * 设备重启
     */
    Msg deviceReboot(final List<String> serial);

    /**
     * 删除堆叠配置
     */
    Msg deleteStackConfig(HashMap<String, String> delete);

    /**
     * 检查正在进行升级的设备
     */
    HashMap<String, List<Device>> checkUpgradeInProgress(List<Device> deviceList);

    /**
     * 更新设备状态
     */
    void updateDeviceStatus(List<String> deviceSerialList, long syncRateInSec, long timeout);


    /**
     * 获取符合mlag条件的mlag端口列表
     *
     * @param switches
     */
    Msg getMlagEligiblePortList(Long siteId, List<String> switches);

    Msg validateStpPorts(List<SwitchPortConfig> stpPorts);

    Msg isMlagConfig(List<String> deviceSerials);

    /**
     * domainId is a primitive int.
     */
    Msg mlagShowConfig(int domainId, List<String> serial);

    //更新mlag配置文件
    Msg updateMlag(Long siteId, int domainId, List<String> mlagDevices, String secDevice);

    //执行Mlag配置逻辑
    Msg configSingleTierMlag(Mlag mlag);

    /**
     * Takes a list of Mlag, while configSingleTierMlag takes a single one.
     */
    Msg configDoubleTierMlag(List<Mlag> mlagList);

    Map<String, Boolean> getMlagConfigList(List<String> deviceSerials) throws FlowException;


    Msg getMlagPortList(List<ValidMlagPorts> validMlagPorts);

    boolean checkIfAPDevice(String serial);

    Msg frMeshConfig(String serial, Long siteId);

    boolean checkStatusInProgress(String serial, int status) throws SQLException;

    Mesh getMeshBySite(Long siteId);

    OkcRoaming getOkcBySite(final Long siteId);

    Msg getMdnsGateway(Long siteId);

    //设置和同步站点的mDNS
    Msg setMdnsGateway(Long siteId, String flag);

    /**
     * Both the value argument and the result are boxed Booleans, so either may be null.
     */
    Boolean switchSiteGuestUserSyncCall(final Long siteId, final String serial, final Boolean value);

    /**
     * Switch siteuser sync call boolean.
     *
     * @param siteId      the site id
     * @param serial          the sn
     * @param value the enabled flag
     * @return the boolean
     */
    Boolean switchSiteUserSyncCall(final Long siteId, final String serial, final Boolean value);

    void syncTime(final String serial, final Long siteId, final boolean manualOnly);

    Device getRouterInSite(final Long siteId) throws FlowException;

    void deleteRouterInRouterHistory(final Long siteId) throws FlowException;

    void updateRouterAndApState(final int counter);

    Device getStackingMasterByMember(String sn);

    void signDeviceSyncStatus(String sn, int status);

    Msg reSync(String serial);

    void updateDeviceLastSyncTime(String serial);

    void setOnboardedState(String serial, boolean ifOnboarded);

    void handleApRouterApiRequestTimeout(String serial, String api);

    Msg isNewRouterProfilesAvailable(final Long siteId, final String serial);

    /**
     * Takes no arguments, so what it reports is not tied to a site or device given by the caller.
     */
    Msg getProgressMsg();

    /**
     * @param siteid
     */
    int ApManagementVlan(Long siteid);

    Msg updateRouterTz(final String serial);

    /**
     * Has no parameters, unlike updateRouterTz, so no serial number narrows its scope.
     */
    void updateAllRouterTz();

    /**
     * Takes no arguments, so no site or serial number limits which devices it affects.
     */
    void makeDevicesOffline();

    /**
     * Check and swap the device user tokens for the site.
     *
     * @param siteId the site id
     */
    void checkAndSwapDeviceUserTokens(Long siteId);

    String getDeviceUserForSite(Long siteId) throws FlowException;

    /**
     * Declares the checked SQLException, so callers must catch or rethrow it.
     */
    Msg swapTokensForDevice(Site site, final String deviceUser, final Device device, final boolean isAdminOverride, final boolean forceUpdate) throws SQLException;

    /**
     * 释放管理访问令牌覆盖。
     *
     * @param deviceSerial 设备序列号
     */
    void releaseAdminOverride(String deviceSerial);
}
