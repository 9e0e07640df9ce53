package com.torvilor.avcontroller.service;

import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.ProfilePortsDTO;
import com.torvilor.avcontroller.dto.SiteConfigure;
import com.torvilor.avcontroller.dto.SiteLocationDTO;
import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.TimeSettingDTO;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DevicePos;
import com.torvilor.avcontroller.pojo.LocationDevice;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.SiteLocation;
import com.torvilor.avcontroller.pojo.SiteUsers;
import com.torvilor.avcontroller.pojo.TimeSetting;
import com.torvilor.avcontroller.pojo.Wireless;
import com.torvilor.exceptions.FlowException;

import java.sql.SQLException;
import java.util.List;

import org.noear.solon.core.handle.UploadedFile;
import org.noear.solon.data.annotation.Tran;

public interface SiteService {


    /**
     * This returns the entity itself, not a Msg, and takes a primitive id, so null is not
     * accepted.
     */
    public Site findSiteById(long id);


    public Msg list(int page, int pageSize);

    /**
     * all site
     *
     * @return
     */
    public List<Site> allSite();

    /**
     * add site
     *
     * @param b
     * @return
     */
    public Msg add(Site b);

    /**
     * edit site
     *
     * @param b
     * @return
     */
    public Msg edit(Site b, Wireless w);

    /**
     * check password rule
     */
    boolean checkPasswordRule(String p);

    /**
     * delete site
     *
     * @param id
     * @return
     */
    public Msg delete(long id);

    /**
     * check password
     *
     * @param id
     * @param password
     * @return
     */
    public Msg checkPwd(long id, String password);

    /**
     * change site password
     *
     * @param id
     * @param oldPassword
     * @param newPassword
     * @param confirmPassword
     * @return
     */
    public Msg changeSitePwd(Long id, String oldPassword, String newPassword, String confirmPassword);

    /**
     * change site guest password
     *
     * @param id
     * @param oldPassword
     * @param newPassword
     * @param confirmPassword
     * @return
     */
    public Msg updateSiteGuestPwd(Long id, String oldPassword, String newPassword, String confirmPassword);


    /**
     * import
     *
     * @param siteConfigure
     * @param isSaveConfig
     * @return
     */
    @Tran
    public Msg importSite(SiteConfigure siteConfigure, boolean isSaveConfig) throws Exception;

    /**
     * import
     *
     * @param file
     * @param password
     * @return
     */
    @Tran
    public Msg importSite(UploadedFile file, String password, boolean isSaveConfig) throws Exception;


    /**
     * save_setconfig
     *
     * @param siteId
     * @return
     */
    public Msg save(Long siteId);

    /**
     * siteSettings
     *
     * @return
     */
    public Msg changeSite(Long id, boolean masterExist);

    /**
     * Database failures surface as SQLException instead of inside a Msg.
     */
    public void swapRouters(final Long siteId) throws SQLException;

    /**
     * check site init
     *
     * @return
     */
    public boolean checkSiteInit();

    public Msg changeDefault(Long id);

    public Site getDefaultSite();

    public void setSiteMask(Site site);

    /**
     * Switches like autoTrunk and autoLag are passed as int, not boolean. The sendAuto*ToAllDevice
     * methods take the same int onoff.
     */
    public Msg setAutoTrunk(long siteId, int autoTrunk);

    public Msg setAutoLag(long siteId, int autoLag, int dynamic);

    public Msg setTopologyView(long siteId, int topolopyView, int autoLayout);

    Msg sendAutoTrunkToAllDevice(long siteId, int onoff);

    Msg sendAutoLagToAllDevice(long siteId, int onoff, int dynamic);

    /**
     * Unlike most lookups here, this one declares FlowException.
     */
    List<ProfilePortsDTO> getProfilePorts(List<SiteProfileDTO> list, Long siteId) throws FlowException;

    Msg siteDetails(long siteId);

    List<Device> getDevicesBySite(Long siteId);

    /**
     * Switch-only counterpart of getDevicesBySite.
     */
    List<Device> getSwitchDevicesBySite(Long siteId);


    /**
     * This overload filters the site's devices by a type string.
     */
    List<Device> getDevicesBySite(Long siteId, String type);

    List<DevicePos> getDevicePos(Long siteId);

    /**
     * update site device position[newtopology]
     *
     * @param siteId
     * @param mac
     * @param topologyX
     * @param topologyY
     */
    void updateDevicePos(Long siteId, String mac, int topologyX, int topologyY);

    /**
     * Batch overload that takes a list of DevicePos instead of one MAC with coordinates.
     */
    void updateDevicePos(Long siteId, List<DevicePos> devicePosList);

    /**
     * Setting a core switch can throw FlowException, while unsetting declares none.
     */
    void setCoreSwitch(Long siteId, String mac) throws FlowException;

    void unsetCoreSwitch(Long siteId, String mac);

    /**
     * edit location
     *
     * @param siteId
     * @param id
     * @param name
     * @param image
     * @param deviceMacList
     */
    void editLocation(Long siteId, Long id, String name, String image, List<String> deviceMacList) throws FlowException;


    /**
     * remove location
     *
     * @param id
     */
    void removeLocation(Long id);

    /**
     * get deviceList for location
     *
     * @param siteId
     * @param id
     * @return
     */
    List<Device> deviceListForLocation(Long siteId, Long id);

    /**
     * add new location
     *
     * @param siteId
     * @param name
     * @param image
     * @param devices
     */
    void addLocation(Long siteId, String name, String image, List<String> devices) throws FlowException;

    /**
     * locations returns DTOs, while exlocations returns SiteLocation entities.
     */
    List<SiteLocationDTO> locations(Long siteId);

    List<SiteLocation> exlocations(Long siteId);

    public Msg modifySiteImage(Long siteId, String mac, String url);

    List<LocationDevice> locationDeviceList(Long siteId);

    /**
     * setPtpCfg returns a Msg, but sendPtpToAllDevice is void, so per-device results of the push
     * are not returned.
     */
    public Msg setPtpCfg(Long siteId, int onoff);

    /**
     * send ptp cfg to all devices
     *
     * @param siteId
     * @param onoff
     */
    public void sendPtpToAllDevice(Long siteId, int onoff);

    TimeSettingDTO getTimesetting(Long siteId);

    public Msg setTimesetting(TimeSetting timeSetting);


    /**
     * This is void, so a failed delete is not reported through a Msg.
     */
    public void deleteTimesetting(Long siteId);

    public Msg getRouterProfilePorts(Long siteId);

    /**
     * locked is a boxed Boolean, so null can be passed.
     */
    public Msg changeSiteLock(Long id, Boolean locked, String password);

    Msg createSiteUsers(Long siteId, List<SiteUsers> siteUsers);

    /**
     * The read declares FlowException, while the other site-user methods return a Msg.
     */
    List<SiteUsers> getSiteUsers(Long siteId) throws FlowException;

    Msg updateSiteUsersToDbAndDevices(Long siteId, List<SiteUsers> siteUsersList);

    Msg deleteSiteUsers(Long siteId, List<String> usernameList);

    /**
     * status is a boxed Integer, so null can be passed.
     */
    Msg fwValidationForUserManagement(Long siteId, Integer status);

    Msg changeTopologyPreference(Long siteId, String topologyPreference);
}
