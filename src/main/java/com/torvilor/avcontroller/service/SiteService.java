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
    public Site findSiteById(long siteid);


    public Msg list(int pageindex, int pagesize);

    /**
     * all site
     *
     * @return
     */
    public List<Site> allSite();

    /**
     * add site
     *
     * @param site
     * @return
     */
    public Msg add(Site site);

    /**
     * edit site
     *
     * @param site
     * @return
     */
    public Msg edit(Site site, Wireless wireless);

    /**
     * check password rule
     */
    boolean checkPasswordRule(String pwd);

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
     * @param pwd
     * @return
     */
    public Msg checkPwd(long id, String pwd);

    /**
     * change site password
     *
     * @param id
     * @param pwd
     * @param originPwd
     * @param sitePasswordHint
     * @return
     */
    public Msg changeSitePwd(Long id, String pwd, String originPwd, String sitePasswordHint);

    /**
     * change site guest password
     *
     * @param id
     * @param newPassword
     * @param oldPassword
     * @param guestPassHint
     * @return
     */
    public Msg updateSiteGuestPwd(Long id, String newPassword, String oldPassword, String guestPassHint);


    /**
     * import
     *
     * @param config
     * @param isDefault
     * @return
     */
    @Tran
    public Msg importSite(SiteConfigure config, boolean isDefault) throws Exception;

    /**
     * import
     *
     * @param file
     * @param password
     * @return
     */
    @Tran
    public Msg importSite(UploadedFile file, String password, boolean isDefault) throws Exception;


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
    public Msg changeSite(Long siteId, boolean isControllerReq);

    /**
     * Database failures surface as SQLException instead of inside a Msg.
     */
    public void swapRouters(final Long futureSiteId) throws SQLException;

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
    public Msg setAutoTrunk(long siteid, int trunk);

    public Msg setAutoLag(long siteid, int lag, int lagmode);

    public Msg setTopologyView(long siteid, int view, int showClient);

    Msg sendAutoTrunkToAllDevice(long siteid, int trunk);

    Msg sendAutoLagToAllDevice(long siteid, int lag, int lagmode);

    /**
     * Unlike most lookups here, this one declares FlowException.
     */
    List<ProfilePortsDTO> getProfilePorts(List<SiteProfileDTO> profiles, Long siteId) throws FlowException;

    Msg siteDetails(long id);

    List<Device> getDevicesBySite(Long siteid);

    /**
     * Switch-only counterpart of getDevicesBySite.
     */
    List<Device> getSwitchDevicesBySite(Long siteid);


    /**
     * This overload filters the site's devices by a product string.
     */
    List<Device> getDevicesBySite(Long siteid, String product);

    List<DevicePos> getDevicePos(Long siteId);

    /**
     * update site device position[newtopology]
     *
     * @param siteId
     * @param serial
     * @param x
     * @param y
     */
    void updateDevicePos(Long siteId, String serial, int x, int y);

    /**
     * Batch overload that takes a list of DevicePos instead of one MAC with coordinates.
     */
    void updateDevicePos(Long siteId, List<DevicePos> devicePos);

    /**
     * Setting a core switch can throw FlowException, while unsetting declares none.
     */
    void setCoreSwitch(Long siteId, String serial) throws FlowException;

    void unsetCoreSwitch(Long siteId, String serial);

    /**
     * edit location
     *
     * @param siteId
     * @param locationId
     * @param name
     * @param image
     * @param serials
     */
    void editLocation(Long siteId, Long locationId, String name, String image, List<String> serials) throws FlowException;


    /**
     * remove location
     *
     * @param locationId
     */
    void removeLocation(Long locationId);

    /**
     * get deviceList for location
     *
     * @param siteId
     * @param locationId
     * @return
     */
    List<Device> deviceListForLocation(Long siteId, Long locationId);

    /**
     * add new location
     *
     * @param siteId
     * @param name
     * @param image
     * @param serials
     */
    void addLocation(Long siteId, String name, String image, List<String> serials) throws FlowException;

    /**
     * locations returns DTOs, while exlocations returns SiteLocation entities.
     */
    List<SiteLocationDTO> locations(Long siteId);

    List<SiteLocation> exlocations(Long siteId);

    public Msg modifySiteImage(Long siteId, String image, String abstractBackground);

    List<LocationDevice> locationDeviceList(Long siteId);

    /**
     * setPtpCfg returns a Msg, but sendPtpToAllDevice is void, so per-device results of the push
     * are not returned.
     */
    public Msg setPtpCfg(Long siteId, int ptp);

    /**
     * send ptp cfg to all devices
     *
     * @param siteId
     * @param ptp
     */
    public void sendPtpToAllDevice(Long siteId, int ptp);

    TimeSettingDTO getTimesetting(Long siteId);

    public Msg setTimesetting(TimeSetting setting);


    /**
     * This is void, so a failed delete is not reported through a Msg.
     */
    public void deleteTimesetting(Long siteId);

    public Msg getRouterProfilePorts(Long siteId);

    /**
     * setLock is a boxed Boolean, so null can be passed.
     */
    public Msg changeSiteLock(Long siteId, Boolean setLock, String password);

    Msg createSiteUsers(Long siteId, List<SiteUsers> siteUsers);

    /**
     * The read declares FlowException, while the other site-user methods return a Msg.
     */
    List<SiteUsers> getSiteUsers(Long siteId) throws FlowException;

    Msg updateSiteUsersToDbAndDevices(Long siteId, List<SiteUsers> siteUserDetails);

    Msg deleteSiteUsers(Long siteId, List<String> siteUserNames);

    /**
     * type is a boxed Integer, so null can be passed.
     */
    Msg fwValidationForUserManagement(Long siteId, Integer type);

    Msg changeTopologyPreference(Long siteId, String Prefernce);
}
