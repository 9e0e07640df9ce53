package com.torvilor.avcontroller.service;

import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.ProfileSendTaskDTO;
import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.request.SiteProfileReq;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.ManagementDevice;
import com.torvilor.avcontroller.pojo.ProfileTemplate;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.pojo.SiteprofileVlan;
import com.torvilor.avcontroller.pojo.VlanRoutingPlannerIgmp;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;

public interface ProfileService {

    /**
     * DeviceProfile list for template
     *
     * @param page
     * @return
     */
    public Msg templatelist(int page, int pageSize, Long siteId);

    public ProfileTemplate getTemplateByType(String type, Long siteId);

    public ProfileTemplate getTemplateById(Long id);

    public boolean checkColor(String color, Long siteId);

    public List<String> getColors(Long siteId);

    public SiteProfile checkVlan(int vlan, Long siteId);

    /**
     * The single-id form returns a SiteProfile entity, while the list form returns a
     * SiteProfileDTO.
     */
    public SiteProfileDTO checkVlan(List<Integer> vlan, Long siteId);

    public void deleteSiteProfile(Long siteId);

    /**
     * delete
     *
     * @return
     */
    public Msg delete(long siteprofileid);

    /**
     * This overload adds a sync flag that the one-argument delete does not take.
     */
    public Msg delete(long siteprofileid, boolean sync);

    public Msg createSiteProfile(SiteProfileReq siteProfile);
    /**
     * This overload takes sync and checkonly flags that the one-argument form omits.
     */
    public Msg createSiteProfile(SiteProfileReq siteProfile, boolean sync, boolean checkonly);

    public Msg editSiteProfile(SiteProfileReq siteProfile);

    /**
     * This overload takes sync and checkonly flags that the one-argument form omits.
     */
    public Msg editSiteProfile(SiteProfileReq siteProfile, boolean sync, boolean checkonly);

    public Msg siteProfilelist(int page, int pageSize, Long siteId);

    public Msg siteMultiProfilelist(Long siteId);

    /**
     * The paged overload returns a Msg, while this site-only overload returns the DTO list
     * directly.
     */
    public List<SiteProfileDTO> siteProfilelist(Long siteId);

    public Msg templatetree(Long siteId);

    public List<Integer> vlanId(Long siteId);

    /**
     * profileTemplateId and profileId are primitive long here, so null cannot be passed. The
     * one-device variant takes profileId as a nullable Long.
     */
    Msg topologyForProfile(Long siteId, List<SiteprofileVlan> vlans, boolean stack, long profileTemplateId, long profileId);

    /**
     * The planner methods declare SQLException, so database failures reach the caller instead of
     * being folded into a Msg.
     */
    public Msg vlanRoutingPlannerList(long siteId, long siteProfileId) throws SQLException;

    public void updateVlanRoutingPlanner(VlanRoutingPlannerIgmp vlanRoutingPlanner) throws SQLException;

    public void vlanRoutingPlannerDelete(long siteId, long siteProfileId, long vlanId) throws SQLException;

    public void autoOnPtp(Long siteId, Long profileid);

    public boolean checkNeedSendPtpOn(String serial);

    public boolean hasAvb(Long siteId);

    public boolean hasAvbOrSmtpe(Long siteId);

    public boolean hasSmtpeDevice(Long siteId);
    /**
     * Same name as the site-level check, but this overload takes two ids instead of a site id.
     */
    public boolean hasAvbOrSmtpe(Long siteId, Long id);

    public boolean hasAutoPtpProfile(Long siteId);

    public SiteProfileDTO getSiteProfileByVlanId(Long siteId, int vlanid);


    public SiteProfileDTO getSiteProfileById(Long id);

    /**
     * delete site profile by id
     *
     * @param id
     */
    public void deleteSiteProfileById(Long id);

    /**
     * check profile exist
     *
     * @param siteId
     * @param templateid
     * @return
     */
    public boolean hasProfile(Long siteId, Long templateid);

    /**
     * serial narrows the push to one device. Otherwise the parameters mirror
     * topologyForProfile.
     */
    Msg topologyForProfileOneDevice(Long siteId, List<SiteprofileVlan> vlans, boolean stack, long profileTemplateId, String serial, Long profileId);

    List<String> getProfileNames(Long siteId);

    Msg getVlanInternetAccessStatus(Long siteId, int vlanId);

    Msg getInternetAccessStatus(Long siteId, Integer pageSize, Integer page);

    Msg modifyInternetAccess(Long siteId, List<Map> vlanIdList);

    Msg updateStaticRoutes(Long siteId, List<ManagementDevice> deviceManagementVlanList);

    Msg isRouterMaximumVlanReached(String serial, Integer vlanId);

    boolean allowPtp(Long profileTemplateId);

    Msg syncAllProfileToAnDevice(Device d);

    void execSyncOneTask(List<ProfileSendTaskDTO> tasks);

    boolean hasPolyDevice(Long siteId);

    boolean hasNonPolyDevice(Long siteId);

    /**
     * The result is a raw Map, so entry types are unchecked.
     */
    Map processLag(String serial);
}
