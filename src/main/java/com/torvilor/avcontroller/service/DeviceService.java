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
    void signDeviceStatus(String serialNumber, int status);

    void signDeviceUpgrade(String serialNumber, int statusupgradeStatus);

    /**
     * Description: 获取设备的lanport
     *
     * @param portType
     * @param serialNumber
     */
    Msg getLanPortsData(Long siteId, String serialNumber, String portType, final String portId, final Integer vlanId);

    /**
     * Description: 获取设备的lanport
     *
     * @param portType
     * @param serialNumber
     */
    Msg getLanPortsData(String portType, String serialNumber, final String portId, final Integer vlanId);

    /**
     * 设置Wireless Access Point 端口
     *
     * @param serialNumber
     * @param portId
     * @return Msg
     */
    Msg setLanPort(String serialNumber, Integer portId);


    /**
     * The setUp overloads look alike but differ in meaning. Here the third String is a siteId,
     * while in the redownload overloads below the same slot is a password. Both are Strings, so
     * passing the wrong one still compiles.
     */
    Msg setUp(final String serialNumber, final String onboardStatus, final String siteId, final Long userId);

    /**
     * With five arguments, an Integer or null in the last slot selects this overload. A boolean
     * value selects the redownload overload below.
     */
    Msg setUp(final String serialNumber, final String onboardStatus, final String siteId, final Long userId, final Integer mgmtVlan);
    Msg setUp(final String serialNumber, final String onboardStatus, final String password, final Long userId, boolean redownload);
    Msg setUp(final String serialNumber, final String onboardStatus, final String password, final Long userId, final boolean redownload, final Integer mgmtVlan);

    /**
     * 检查设备是否需要升级固件
     *
     * @param sn
     */
    Msg checkNeedUpgrade(String sn) throws FlowException;

    /**
     * check the switch has default pwd
     *
     * @param sn
     */
    boolean checkDefaultPwd(final String sn) throws FlowException;

    /**
     * check the switch has default password
     *
     * @param sn
     * @return true/false
     */
    boolean checkDefaultPwdBytelenet(final String sn) throws FlowException;

    /**
     * check the switch has site password
     *
     * @param sn
     * @return true/false
     */
    boolean checkSitePwd(final String sn, final Long siteId) throws FlowException;

    /**
     * Overload of checkSitePwd(String, Long). A literal null as the second argument matches both
     * and does not compile, so cast it to choose one.
     */
    boolean checkSitePwd(final String sn, final String password) throws FlowException;

    /**
     * @param sn
     * @param deviceId
     */
    Msg smartSwitchPwd(final String sn, final String deviceId) throws FlowException;

    /**
     * check the switch has site password
     *
     * @param sn
     * @return true/false
     */
    boolean checkSitePwdBytelenet(final String sn, final Long siteId) throws FlowException;

    /**
     * The password comes first and the serial number second, the reverse of checkSitePwd(sn,
     * password). Both are Strings, so swapped arguments still compile.
     */
    boolean checkSitePwdBytelenet(final String password, final String sn) throws FlowException;

    Msg add(String serialNumber, final String password, final String onboardStatus, final Long siteId, final boolean redownload);

    /**
     * Returns a primitive int, so the result is never null.
     */
    int getManagementVlan(Long siteId) throws FlowException;


    /**
     * isReonboard is a nullable Boolean, so an implementation sees three states: true, false and
     * null.
     */
    Msg reLogin(final String serialNumber, final String password, final String onboardStatus, @Nullable final Boolean isReonboard);

    List<Mlag> getMlagList(final Long siteId);

    /**
     * Paged variant that takes offset and rows. The siteId-only overload below returns every
     * device of the site as a list.
     */
    Msg list(final Long siteId, final int offset, final int rows);

    List<Device> list(final Long siteId);

    /**
     * Takes no site, so the result is not limited to one site.
     */
    List<Device> all();


    //清除已删除设备的数据库记录
    void deleteRowsFromLinkMonitoring(final String serialNumber, final Long siteId);

    Msg delete(final String sn);

    Msg modifySystemName(final String serialNumber, final String mac, final String password);

    Device getDeviceBySn(final String serialNumber);

    boolean checkHasThisModel(final String model);

    boolean checkDeviceStackingOnline(final String serialNumber);

    /**
     * siteId is a primitive long here, so unlike most site IDs in this interface it cannot be
     * null.
     */
    Device getDeviceByMac(String mac, long siteId);

    DeviceDTO getDeviceUpgrade(final String serialNumber);

    int updateBaseinfo(final Device dev);

    /**
     * @Description: 去站点获取临时设备配置文件
     */
    void fetchTmpDevieProfile(final String serialNumber, final Long siteId, final String password, final String onboardStatus);

    Msg getIgmpQuerier(final String sn, final int vlanId) throws ParamException;

    void updateIgmpQuerier(final List<DeviceIgmpQuerier> igmpQuerier) throws ParamException;

    // 删除站点所有设备
    Msg deleteSiteDevice(final Long siteId);

    void syncProfile(final String sn, final String password, final Long siteId);

    Msg reSyncAp(final String sn);

    Msg syncAp(final String sn);

    Msg syncRouterProfiles(final Long siteId);

    Msg syncRouter(final String sn, final boolean ignoreSSID);

    Msg triggerFactoryReset(Device device);

    /**
     * Takes a name and password. The overload below takes only siteId.
     */
    void syncVlanRouting(String name, String password, final Long siteId);

    void syncVlanRouting(Long siteId);

    Stacking getStackingByMasterAndSn(String masterMac, String sn);

    Stacking getStackingBydSn(String sn);

    void stackingMaterChanged(final Device oldMaster, final DeviceInfo newMaterInfo);

    /**
     * 通过主serialNumber 获取堆叠配置
     *
     * @param masterSerialNumber
     */
    List<Stacking> getStackingConfigByMaster(final String masterSerialNumber);

    /**
     * 通过主serialNumber 删除配置堆叠
     *
     * @param masterSerialNumber
     */
    void deleteStackingByMaster(final String masterSerialNumber);

    /**
     * 插入新的堆叠配置
     *
     * @param details
     */
    void insertStackings(final List<Details> details, String masterSerialNumber);


    /**
     * 更新堆叠配置
     *
     * @param masterSerialNumber
     * @param details
     */
    void updateStackings(final String masterSerialNumber, final List<Details> details);

    boolean checkIfInStacking(final String sn) throws FlowException;

    List<SiteProfileDTO> mergeShure(final List<SwitchConfigVlan> shureVlanConfig, String siteName);

    Msg getTechSupport(final String serialNumber);

    /**
     * 更新设备的管理VLAN
     */
    Msg updateManagementVLAN(final ManagementDevice device) throws ParamException;

    /**
     * List form of updateManagementVLAN. Both forms declare ParamException.
     */
    Msg updateManagementVLAN(final List<ManagementDevice> devices) throws ParamException;

    Msg updateOOB(final List<ManagementDevice> devices) throws ParamException;

    /**
     * Description: 获取所有端口映射的交换机
     */
    Msg fetchAllPortMappedSwitches(final Long siteId, final Integer vlanId) throws ParamException;

    /**
     * Description: 得到全部的主机vlan网关列表
     */
    Msg fetchAllhostGatewayList(final Long siteId, final String vlanId, final Integer vlanIdInt) throws ParamException;

    /**
     * Description: 获取全部的路由vlan的网关列表
     */
    Msg fetchAllroutingGatewayList(final Long siteId, final String vlanId, final Integer vlanIdInt) throws ParamException;

    /**
     * Declares the checked SQLException, unlike most Msg-returning methods here, so callers must
     * catch or rethrow it.
     */
    Msg updatePreference(final List<Device> devices) throws SQLException;

    /**
     * check device if eligible for stacking
     */
    Msg ifDeviceStackEligible(final Long siteId, String serialNumber);

    /**
     * 获取符合stack条件的stack端口列表
     */
    Msg getStackEligiblePortList(final List<Device> stackList);

    void clearNotSupportSwitch();

    Msg swcfgPortApiForDeviceList(List<Device> list);

    /**
     * 验证端口连接
     */
    Msg validatePortConnections(final Long siteId, final List<ValidatePortConnectionsSwitchDTO> switches, final boolean skipAggregation);


    /**
     * 堆叠设备
     */
    Msg stackDevices(StackSwitches stackSwitches) throws ParamException;

    /**
     * @Description: 获取ptp的状态
     */
    Msg getPtpStatus(final Long siteId, final List<String> swSerialNumbers);

    /**
     * @Description: 设置ptp状态
     */
    Msg setPtpStatus(final Long siteId, final List<String> swSerialNumbers, final int ptpMode);

    /**
     * 设备重启
     */
    Msg deviceReboot(final List<String> reboot);

    /**
     * 删除堆叠配置
     */
    Msg deleteStackConfig(HashMap<String, String> deleteList);

    /**
     * 检查正在进行升级的设备
     */
    HashMap<String, List<Device>> checkUpgradeInProgress(List<Device> deviceList);

    /**
     * 更新设备状态
     */
    void updateDeviceStatus(List<String> swSerialNumbers, long status, long siteId);


    /**
     * 获取符合mlag条件的mlag端口列表
     *
     * @param mlagList
     */
    Msg getMlagEligiblePortList(Long siteId, List<String> mlagList);

    Msg validateStpPorts(List<SwitchPortConfig> switchConfigList);

    Msg isMlagConfig(List<String> swSerialNumbers);

    /**
     * siteId is an int here while other methods take Long, so callers holding a Long must narrow
     * it.
     */
    Msg mlagShowConfig(int siteId, List<String> swSerialNumbers);

    //更新mlag配置文件
    Msg updateMlag(Long siteId, int mlagid, List<String> snlist, String mlagname);

    //执行Mlag配置逻辑
    Msg configSingleTierMlag(Mlag mlag);

    /**
     * Takes a list of Mlag, while configSingleTierMlag takes a single one.
     */
    Msg configDoubleTierMlag(List<Mlag> mlagList);

    Map<String, Boolean> getMlagConfigList(List<String> swSerialNumbers) throws FlowException;


    Msg getMlagPortList(List<ValidMlagPorts> stackList);

    boolean checkIfAPDevice(String serialNumber);

    Msg frMeshConfig(String serialNumber, Long siteId);

    boolean checkStatusInProgress(String serialNumber, int status) throws SQLException;

    Mesh getMeshBySite(Long siteId);

    OkcRoaming getOkcBySite(final Long siteId);

    Msg getMdnsGateway(Long siteId);

    //设置和同步站点的mDNS
    Msg setMdnsGateway(Long siteId, String onboardStatus);

    /**
     * Both the enabled argument and the result are boxed Booleans, so either may be null.
     */
    Boolean switchSiteGuestUserSyncCall(final Long siteId, final String sn, final Boolean enabled);

    /**
     * Switch siteuser sync call boolean.
     *
     * @param siteId      the site id
     * @param sn          the sn
     * @param enableDhcp the enabled flag
     * @return the boolean
     */
    Boolean switchSiteUserSyncCall(final Long siteId, final String sn, final Boolean enableDhcp);

    void syncTime(final String sn, final Long siteId, final boolean async);

    Device getRouterInSite(final Long siteId) throws FlowException;

    void deleteRouterInRouterHistory(final Long siteId) throws FlowException;

    void updateRouterAndApState(final int onboarding);

    Device getStackingMasterByMember(String sn);

    void signDeviceSyncStatus(String sn, int status);

    Msg reSync(String sn);

    void updateDeviceLastSyncTime(String sn);

    void setOnboardedState(String serialNumber, boolean stackingMember);

    void handleApRouterApiRequestTimeout(String serialNumber, String swCfgType);

    Msg isNewRouterProfilesAvailable(final Long siteId, final String sn);

    /**
     * Takes no arguments, so what it reports is not tied to a site or device given by the caller.
     */
    Msg getProgressMsg();

    /**
     * @param siteId
     */
    int ApManagementVlan(Long siteId);

    Msg updateRouterTz(final String serialNumber);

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
    Msg swapTokensForDevice(Site site, final String deviceType, final Device rt, final boolean enabled, final boolean siteListContainsSN) throws SQLException;

    /**
     * 释放管理访问令牌覆盖。
     *
     * @param serialNumber 设备序列号
     */
    void releaseAdminOverride(String serialNumber);
}
