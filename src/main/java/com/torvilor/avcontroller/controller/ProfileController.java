/*
 * Exposes HTTP endpoints for site profiles and their VLAN settings: listing templates and
 * profiles, checking, creating, editing and deleting profiles, planning and removing VLAN routing,
 * pushing management, OOB and routing VLAN changes to devices, building profile topologies and
 * reporting internet access. Each handler logs the request, then normalises or validates its
 * parameters, then delegates to one of the injected services, and returns either the service's Msg
 * or a fresh Msg carrying an error code. A ParamException usually returns the Msg it carries,
 * while other exceptions are mapped to an endpoint-specific code on the local Msg. The profile
 * list endpoint merges routing flags from the switch service into each profile. The add and check
 * endpoints turn creation of a profile containing VLAN 1 into an edit of the profile that already
 * holds it.
 */
package com.torvilor.avcontroller.controller;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.SiteProfileRouting;
import com.torvilor.avcontroller.dto.SiteprofileVlanDto;
import com.torvilor.avcontroller.dto.request.SiteProfileReq;
import com.torvilor.avcontroller.dto.request.TopologyForProfileOneReq;
import com.torvilor.avcontroller.dto.request.TopologyForProfileReq;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.ManagementDevice;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.SiteprofileVlan;
import com.torvilor.avcontroller.pojo.VlanRoutingPlannerIgmp;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.DhcpReservationService;
import com.torvilor.avcontroller.service.NeighborService;
import com.torvilor.avcontroller.service.ProfileService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.impl.ComponentManager;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.FlowException;
import com.torvilor.exceptions.ParamException;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.noear.snack.ONode;
import org.noear.solon.annotation.Controller;
import org.noear.solon.annotation.Delete;
import org.noear.solon.annotation.Get;
import org.noear.solon.annotation.Inject;
import org.noear.solon.annotation.Mapping;
import org.noear.solon.annotation.Post;
import org.noear.solon.core.handle.Context;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Solon routes every handler below under /ac/api/v1/profile; each returns a Msg body, and failures
 * are mostly reported as a resp code set on that body.
 */
@Controller
@Mapping("/ac/api/v1/profile")
public class ProfileController  extends BaseController{
    private static Logger LOG = LoggerFactory.getLogger(ProfileController.class);

    /**
     * The injected services are the controller's only instance state; the site fallbacks further
     * down read ComponentManager's static currentSiteId and currentSite instead.
     */
    @Inject
    SiteService siteService;
    @Inject
    DeviceService deviceService;
    @Inject
    ProfileService profileService;
    @Inject
    NeighborService neighborService;
    @Inject
    SwitchInterface switchInterface;
    @Inject
    DhcpReservationService dhcpReservationService;

    @Get
    @Mapping("/template/list")
    public Msg templatelist(Integer pageSize, Integer page, Long siteId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/profile/template/list {} ,{},{}", pageSize, page, siteId);
        try {
            // Only a missing or zero page size is replaced; 999 asks for up to 999 templates in
            // one page, and a page below 1 is treated as the first page.
            if (pageSize == null || pageSize == 0) {
                pageSize = 999;
            }
            if (page == null || page <= 0) {
                page = 1;
            }

            // m is replaced wholesale by the service result; if the service throws, the fresh Msg
            // created above is returned with UNKONOW_ERROR instead.
            m = profileService.templatelist(page, pageSize, siteId);

        } catch (Exception e) {
            LOG.error("template list error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Get
    @Mapping("/template/tree")
    public Msg templatetree(Long siteId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/profile/template/tree {}  ", siteId);
        try {

            // siteId is passed through without validation, so a null site reaches the service as
            // is.
            m = profileService.templatetree(siteId);

        } catch (Exception e) {
            LOG.error("template list error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Get
    @Mapping("/list")
    public Msg siteprofilelist(Integer pageSize, Integer page, Long siteId) {
        Msg siteProfileListMsg = new Msg();
        Msg siteProfileRoutingListMsg = new Msg();
        LOG.info("http request rec:/api/v1/profile/siteprofilelist {} ,{},{}", pageSize, page, siteId);
        try {
            // A missing or zero site id is rejected before paging is normalised, and the
            // ParamException handler below returns that exception's own Msg.
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
            if (pageSize == null || pageSize == 0) {
                // Profiles default to pages of 10, unlike the 999 used for templates.
                pageSize = 10;
            }
            if (page == null || page <= 0) {
                page = 1;
            }
            siteProfileListMsg = profileService.siteProfilelist(page, pageSize, siteId);
            // The service result must hold a "profiles" map with "rows", "managementVlanId" and
            // "total"; if "profiles" is missing, the casts throw and the reply is UNKONOW_ERROR.
            List<SiteProfileDTO> siteProfileList = (List<SiteProfileDTO>)(((Map)siteProfileListMsg.get("profiles")).get("rows"));
            List<SiteProfileRouting> siteProfileRoutingList = new ArrayList<>();
            // Routing state arrives from the switch service as a separate list of profiles under
            // "vlan_rows", which is matched to the page rows by profile id below.
            List<SiteProfileDTO> addVlanProfileList = (List<SiteProfileDTO>) (switchInterface.enableVlanRoutingList(siteId).get("vlan_rows"));
            LOG.info("siteProfileList details, addVlanProfileList details {},,,{}",siteProfileList,addVlanProfileList);
            if(null != siteProfileList) {
                siteProfileList.forEach(siteProfile -> {
                    // Each page row is wrapped in a SiteProfileRouting and added to the result
                    // whether or not any routing entry matches it.
                    SiteProfileRouting siteProfileRouting = new SiteProfileRouting(siteProfile);
                    if(null != addVlanProfileList) {
                        addVlanProfileList.forEach(addVlanProfile -> {
                            // Ids are compared as primitive longs, because == on two Long objects
                            // would compare references.
                            if( addVlanProfile.getId().longValue() == siteProfile.getId().longValue()){
                                // Template 161 keeps separate control and audio routing flags, and
                                // either one being on also sets the profile-level routing flag.
                                // Example: a match with only audio routing enabled yields
                                // routingEnabled=true and audioVlanRouteEnabled=true, and leaves
                                // the control flag as the wrapper was built.
                                if(siteProfile.getProfileTemplateId().longValue() == 161L ){
                                    if(addVlanProfile.isControlVlanRouteEnabled()){
                                        siteProfileRouting.setControlVlanRouteEnabled(true);
                                        siteProfileRouting.setRoutingEnabled(true);
                                    }
                                    if(addVlanProfile.isAudioVlanRouteEnabled()){
                                        siteProfileRouting.setRoutingEnabled(true);
                                        siteProfileRouting.setAudioVlanRouteEnabled(true);
                                    }
                                }else{
                                    // For multi-VLAN templates, a VLAN of the profile is marked
                                    // only if the routing entry has a VLAN with the same id and
                                    // routing enabled, and any such VLAN marks the whole profile.
                                    // For example, profile VLANs 10 and 20 checked against an
                                    // entry that enables only 20 mark VLAN 20 and the profile, but
                                    // not VLAN 10.
                                    if(Constants.MULTI_VLAN_PROFILES.contains(siteProfileRouting.getProfileTemplateId())){
                                        siteProfileRouting.getVlans().forEach(s-> {
                                            addVlanProfile.getVlans().forEach(m->{
                                                if(m.isVlanRouteEnabled() && s.getVlanId() == m.getVlanId()){
                                                    s.setVlanRouteEnabled(true);
                                                    siteProfileRouting.setRoutingEnabled(true);
                                                }
                                            });
                                        });
                                    }else{
                                        // Any other template counts as routed as soon as its id
                                        // appears in the routing list, without looking at per-VLAN
                                        // flags.
                                        siteProfileRouting.setRoutingEnabled(true);
                                    }

                                }
                            }
                        });
                    }
                    siteProfileRoutingList.add(siteProfileRouting);
                });
            }
            // The reply reuses the service's paging envelope but swaps its rows for the decorated
            // list; pageIndex and pageSize echo the normalised values, not the raw request.
            Map data = new HashMap<>();
            data.put("rows", siteProfileRoutingList);
            data.put("managementVlanId", ((Map)siteProfileListMsg.get("profiles")).get("managementVlanId"));
            data.put("total", ((Map)siteProfileListMsg.get("profiles")).get("total"));
            data.put("pageIndex",page);
            data.put("pageSize",pageSize);

            siteProfileRoutingListMsg.put("profiles",data);

            LOG.debug("siteProfileList  siteProfileRoutingListMsg {}", ONode.stringify(siteProfileRoutingListMsg));
        }catch(ParamException pe){
            LOG.error("list ParamException", pe);
            return pe.getMsg();
        }catch (Exception e) {
            LOG.error("list Exception", e);
            // On failure the reply is the empty Msg with no profiles entry.
            siteProfileRoutingListMsg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return siteProfileRoutingListMsg;
    }

    @Get
    @Mapping("/vlanRoutingPlannerList")
    public Msg vlanRoutingPlannerList(long siteId, long siteProfileId) {
        Msg msg = new Msg();
        LOG.info("http request rec:/api/v1/profile/vlanRoutingPlannerList siteId {} siteProfileId {}", siteId, siteProfileId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
            checkNumberParamNullOrZore(siteProfileId, ErrorCode.PARAM_ERROR);
            msg = profileService.vlanRoutingPlannerList(siteId,siteProfileId);
        }catch(ParamException pe){
            LOG.error("ProfileController: vlanRoutingPlannerList ParamException ",pe);
            return pe.getMsg();
        }catch(SQLException sQLException){
            LOG.error("ProfileController: vlanRoutingPlannerList SQLException ",sQLException);
            msg.getResp().setRespCode(ErrorCode.VLAN_ROUTING_PLANNER_GET_FAILED);
        }
        return msg;
    }

    @Post
    @Mapping("/updateVlanRoutingPlanner")
    public Msg updateVlanRoutingPlanner(List<VlanRoutingPlannerIgmp> vlanRoutingPlannerList) {
        LOG.info("http request rec:/api/v1/profile/updateVlanRoutingPlanner {}", vlanRoutingPlannerList);
        Msg msg = new Msg();
        try {
            // The list must be non-empty; a null list throws a NullPointerException here, which
            // falls to the generic handler.
            checkNumberParamNullOrZore(vlanRoutingPlannerList.size(), ErrorCode.PARAM_ERROR);
            // At most one entry may have the IGMP querier flag set. With two or more, the
            // FlowException thrown below is not a ParamException, so the generic handler answers
            // with VLAN_ROUTING_PLANNER_SET_FAILED before any entry is saved.
            List<VlanRoutingPlannerIgmp> collect = vlanRoutingPlannerList.stream().filter(s -> s.isIgmpQuerier()).collect(Collectors.toList());
            LOG.debug("ProfileController: updateVlanRoutingPlanner  collect {}", collect );
            if(collect.size() > 1){
                throw new FlowException(ErrorCode.DUPLICATE_AVB);
            }
            // Entries are saved one at a time; a failure stops the loop, and the entries before it
            // have already been passed to the service.
            for (VlanRoutingPlannerIgmp vlanRoutingPlanner : vlanRoutingPlannerList) {
                LOG.debug("ProfileController: updateVlanRoutingPlanner {}", vlanRoutingPlanner);
                profileService.updateVlanRoutingPlanner(vlanRoutingPlanner);
            }
        }catch(ParamException pe){
            LOG.error("Update updateVlanRoutingPlanner ParamException:",pe);
            return pe.getMsg();
        } catch (Exception exception) {
            LOG.error("Update updateVlanRoutingPlanner Exception:",exception);
            msg.getResp().setRespCode(ErrorCode.VLAN_ROUTING_PLANNER_SET_FAILED);
        }
        LOG.debug("updateVlanRoutingPlanner msg {} ",ONode.stringify(msg));
        return msg;
    }

    @Get
    @Mapping("/vlanRoutingPlannerDelete")
    public Msg vlanRoutingPlannerDelete(long siteId, long siteProfileId, long vlanId) {
        Msg msg = new Msg();
        LOG.info("http request rec:/api/v1/profile/vlanRoutingPlannerDelete siteId {} siteProfileId {}", siteId, siteProfileId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
            checkNumberParamNullOrZore(siteProfileId, ErrorCode.PARAM_ERROR);
            checkNumberParamNullOrZore(vlanId, ErrorCode.PARAM_ERROR);
            profileService.vlanRoutingPlannerDelete(siteId,siteProfileId,vlanId);
        }catch(ParamException pe){
            LOG.debug("ProfileController: vlanRoutingPlannerList ParamException ",pe);
            return pe.getMsg();
        }catch(SQLException sQLException){
            LOG.debug("ProfileController: vlanRoutingPlannerList SQLException ",sQLException);
            // Only SQLException gets the delete-failure code; other runtime exceptions are not
            // caught here.
            msg.getResp().setRespCode(ErrorCode.VLAN_ROUTING_PLANNER_DELETE_FAILED);
        }
        return msg;
    }

    @Get
    @Mapping("/vlanIdList")
    public Msg vlanIdList(Long siteid) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/profile/vlanIdList {} ", siteid);
        try {
            // There is no separate ParamException handler here, so if this check throws, the
            // generic handler below answers with UNKONOW_ERROR instead of the code passed to the
            // check.
            checkObjectParamNull(siteid, ErrorCode.DEVICE_SN_IS_REQUIRED);
            List<Integer> vlanid = profileService.vlanId(siteid);
            m.put("vlan_id", vlanid);

        } catch (Exception e) {
            LOG.error("vlanidlist Exception", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Delete
    @Mapping("/delete")
    public Msg delete(long id) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/profile/delete {} ", id);
        try {

            // Zero is rejected; when deletion goes through, the service's Msg becomes the reply.
            checkNumberParamNullOrZore(id, ErrorCode.PARAM_ERROR);

            m = profileService.delete(id);

        }catch(ParamException pe){
            LOG.error("delete site ParamException", pe);
            return pe.getMsg();
        }catch (Exception e) {
            LOG.error("delete site Exception", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Post
    @Mapping("/checkprofile")
    public Msg checkprofile(SiteProfileReq siteProfile) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/profile/checkprofile {} ", siteProfile);
        try {
            // Color and site are checked before the step handling, so even a step 1 request must
            // carry a color.
            checkObjectParamNull(siteProfile.getColor(),ErrorCode.PARAM_ERROR);
            checkNumberParamNullOrZore(siteProfile.getSiteId(),ErrorCode.PARAM_ERROR);

            // Step 1 strips the name, VLANs and color, so the service checks the request without
            // them and the VLAN loop below has nothing to check. A null VLAN list throws at the
            // clear or in the loop and is answered with UNKONOW_ERROR.
            if(siteProfile.getStep() == 1) {
                siteProfile.setProfileName(null);
                siteProfile.getVlans().clear();
                siteProfile.setColor(null);
            }
            for(SiteprofileVlanDto v:siteProfile.getVlans()){
                // Accepted VLAN ids run from 0 to 4093 inclusive; 4094 or a negative id raises a
                // FlowException carrying PARAM_ERROR.
                if(v.getVlanId()<0 || v.getVlanId()>4093){
                    throw new FlowException(ErrorCode.PARAM_ERROR);
                }
            }
            siteProfile.setFromFront(true);
            // An id above zero goes straight to editSiteProfile, with the same false and true
            // flags that the create path passes below.
            if(siteProfile.getId()!=null&& siteProfile.getId()>0){
                //edit
                return profileService.editSiteProfile(siteProfile, false,true);
            }else{
                //add

                if(siteProfile.getVlanids().contains(1)){
                    // A new profile that includes VLAN 1 is not created. Instead, the site's
                    // existing profile on VLAN 1 is looked up and edited, and the request takes
                    // over its id. If the lookup returns null, the reply is UNKONOW_ERROR.
                    SiteProfileDTO siteProfileByVlanId = profileService.getSiteProfileByVlanId(siteProfile.getSiteId(), 1);
                    siteProfile.setId(siteProfileByVlanId.getId());
                    return profileService.editSiteProfile(siteProfile, false,true);
                }

                // New profiles start with the current time in milliseconds, status 0, an empty
                // source and vlanType 11, whatever the request carried.
                siteProfile.setCreateTime(System.currentTimeMillis());
                siteProfile.setStatus(0);
                siteProfile.setSource("");
                siteProfile.setVlanType(11);
                m = profileService.createSiteProfile(siteProfile,false,true);
            }

        }catch (FlowException pe){
            LOG.error("checkprofile ParamException", pe);
            return pe.getMsg();
        }catch(ParamException e){
            LOG.error("add site error", e);
            // This is the only handler that forces HTTP status 200 before returning a
            // ParamException's Msg, so the caller reads the failure from the body.
            Context.current().status(200);
            return e.getMsg();

        }catch (Exception e) {
            LOG.error("add site error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Post
    @Mapping("/addprofile")
    public Msg addprofile(SiteProfileReq siteProfile) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/profile/addprofile {} ", siteProfile);
        try {
            // Unlike checkprofile, this handler also requires a profile name and a non-empty VLAN
            // list, and an out-of-range VLAN id raises ParamException, whose Msg is returned
            // directly.
            checkObjectParamNull(siteProfile.getColor(),ErrorCode.PARAM_ERROR);
            checkNumberParamNullOrZore(siteProfile.getSiteId(),ErrorCode.PARAM_ERROR);
            checkObjectParamNull(siteProfile.getProfileName(),ErrorCode.PARAM_ERROR);
            if(siteProfile.getVlans()==null||siteProfile.getVlans().size()==0){
                throw new ParamException(ErrorCode.PARAM_ERROR);
            }
            for(SiteprofileVlanDto v:siteProfile.getVlans()){
                if(v.getVlanId()<0 || v.getVlanId()>4093){
                    throw new ParamException(ErrorCode.PARAM_ERROR);
                }
            }
            // When a profile has exactly one VLAN, that VLAN's profileType is cleared to an empty
            // string.
            if(siteProfile.getVlans().size() == 1){
                siteProfile.getVlans().get(0).setProfileType("");
            }
            siteProfile.setFromFront(true);
            // Edits, including the VLAN 1 takeover below, go through the editprofile handler, so
            // its checks and defaults apply as well.
            if(siteProfile.getId()!=null&& siteProfile.getId()>0){
                //edit
                return this.editprofile(siteProfile);
            }else{
                //add

                if(siteProfile.getVlanids().contains(1)){
                    SiteProfileDTO siteProfileByVlanId = profileService.getSiteProfileByVlanId(siteProfile.getSiteId(), 1);
                    siteProfile.setId(siteProfileByVlanId.getId());
                    return this.editprofile(siteProfile);
                }

                siteProfile.setCreateTime(System.currentTimeMillis());
                siteProfile.setStatus(0);
                siteProfile.setSource("");
                siteProfile.setVlanType(11);
                // Creation uses the one-argument service overload, unlike the three-argument call
                // in checkprofile.
                m = profileService.createSiteProfile(siteProfile);
            }

        }catch(ParamException pe){
            LOG.error("add site ParamException", pe);
            return pe.getMsg();
        }catch (Exception e) {
            LOG.error("add site error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }


    @Post
    @Mapping("/editprofile")
    public Msg editprofile(SiteProfileReq siteProfile) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/profile/editprofile {} ", siteProfile);
        try {
            // Only the single vlanId field is range-checked here, not the entries of the VLAN
            // list. No create time is set, and fromFront stays as the caller left it.
            checkObjectParamNull(siteProfile.getColor(),ErrorCode.PARAM_ERROR);
            checkObjectParamNull(siteProfile.getProfileName(),ErrorCode.PARAM_ERROR);
            if(siteProfile.getVlanId()<0 || siteProfile.getVlanId()>4093){
                throw new ParamException(ErrorCode.PARAM_ERROR);
            }
            // Status, source and vlanType are reset to the same defaults a new profile gets,
            // overriding the request.
            siteProfile.setStatus(0);
            siteProfile.setSource("");
            siteProfile.setVlanType(11);
            // A null VLAN list throws here and is answered with UNKONOW_ERROR.
            if(siteProfile.getVlans().size() == 1){
                siteProfile.getVlans().get(0).setProfileType("");
            }
            m = profileService.editSiteProfile(siteProfile);

        }catch(ParamException pe){
            LOG.error("add site ParamException", pe);
            return pe.getMsg();
        }catch (Exception e) {
            LOG.error("add site error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Post
    @Mapping("/updateManagementVLAN")
    public Msg updateManagementVLAN(List<ManagementDevice> deviceManagementVlanList) {
        LOG.info("http request rec:/api/v1/profile/updateManagementVLAN {} ", deviceManagementVlanList);
        Msg m = new Msg();
        new ArrayList<>();
        try {
            // The list must be present and non-empty; the site comes from the first entry only, so
            // the template 510 check below covers only that site.
            checkObjectParamNull(deviceManagementVlanList, ErrorCode.PARAM_ERROR);
            checkNumberParamNullOrZore(deviceManagementVlanList.size(), ErrorCode.PARAM_ERROR);
            Long siteId = deviceManagementVlanList.get(0).getSiteId();
            // A site that has a profile of template 510 may not change its management VLAN; the
            // FlowException's Msg is returned without logging.
            boolean b = profileService.hasProfile(siteId,510L);
            if(b){
                throw new FlowException(ErrorCode.NOT_ALLOW_UPDATE_MANAGEMENTVLAN);
            }
            // Only the service's erroredDeviceList is copied into the reply; the rest of its Msg,
            // including its resp code, is dropped.
            Msg msg = deviceService.updateManagementVLAN(deviceManagementVlanList);
            m.put("erroredDeviceList", msg.get("erroredDeviceList"));
        }catch(ParamException pe){
            LOG.error("updateManagementVLAN ParamException:",pe);
            return pe.getMsg();
        }catch (FlowException fe){
            return fe.getMsg();
        } catch (Exception e) {
            LOG.error("Update switchVlanInterface Exception:",e);
            m.getResp().setRespCode(ErrorCode.MANAGEMENT_VLAN_SET_FAILED);
        }
        return m;
    }

    @Post
    @Mapping("/updateOOB")
    public Msg updateOOB(List<ManagementDevice> deviceManagementVlanList) {
        LOG.info("http request rec:/api/v1/profile/updateOOB {} ", deviceManagementVlanList);
        Msg m = new Msg();
        new ArrayList<>();
        try {
            checkObjectParamNull(deviceManagementVlanList, ErrorCode.PARAM_ERROR);
            checkNumberParamNullOrZore(deviceManagementVlanList.size(), ErrorCode.PARAM_ERROR);
            // As with the management VLAN, only erroredDeviceList is carried over, but there is no
            // template check and no FlowException path.
            Msg msg = deviceService.updateOOB(deviceManagementVlanList);
            m.put("erroredDeviceList", msg.get("erroredDeviceList"));
        }catch(ParamException pe){
            LOG.error("Update switchOOBInterface ParamException:",pe);
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("Update switchOOBInterface Exception:",e);
            // Any unexpected failure is reported with OOB_IS_REQUIRED.
            m.getResp().setRespCode(ErrorCode.OOB_IS_REQUIRED);
        }
        return m;
    }

    @Get @Post
    @Mapping("/topologyForProfile")
    public Msg topologyForProfile(TopologyForProfileReq req){
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/profile/topologyForProfile {}  ",req);
        try {
            // Without a template id, the topology is built for template 81.
            long profileTemplateId = 0;
            if(req.getProfileTemplateId() == null){
                profileTemplateId = 81L;
            }else{
                profileTemplateId = req.getProfileTemplateId();
            }
            // A missing site id falls back to ComponentManager's static currentSiteId, then to
            // currentSite's id; if currentSite is also null, the NullPointerException is answered
            // with UNKONOW_ERROR.
            if(req.getSiteId() == null){
                req.setSiteId(ComponentManager.currentSiteId);
                if(req.getSiteId() == null){
                    req.setSiteId(ComponentManager.currentSite.getId() );
                }
            }
            // build the vlan list from the single vlan fields when none is given
            if(req.getVlans() == null){
                req.setVlans(new ArrayList<SiteprofileVlan>());
                // Only positive ids are added, tagged vlanType 1, 2 and 3 for vlanId,
                // controlVlanId and audioVlanId. For example, vlanId 10, controlVlanId 0 and
                // audioVlanId 30 give two entries, (1, 10) and (3, 30).
                if(req.getVlanId()> 0 ){
                    SiteprofileVlan v = new SiteprofileVlan();
                    v.setVlanType(1);
                    v.setVlanId(req.getVlanId());
                    req.getVlans().add(v);
                }
                if(req.getControlVlanId() > 0 ){
                    SiteprofileVlan v = new SiteprofileVlan();
                    v.setVlanType(2);
                    v.setVlanId(req.getControlVlanId());
                    req.getVlans().add(v);
                }
                if(req.getAudioVlanId() > 0 ){
                    SiteprofileVlan v = new SiteprofileVlan();
                    v.setVlanType(3);
                    v.setVlanId(req.getAudioVlanId());
                    req.getVlans().add(v);
                }

            }
            Site site = siteService.findSiteById(req.getSiteId());
            LOG.debug("topologyForProfile site {}",ONode.stringify(site));
            // The site must exist even when its id came from the fallback.
            if(site == null){
                throw new ParamException(ErrorCode.SITE_NOT_EXISTS);
            }
            // VLANs whose profileType equals Disabled in any letter case are dropped; an entry
            // with a null profileType is kept, since equalsIgnoreCase(null) returns false.
            List<SiteprofileVlan> collect = req.getVlans().stream().filter(v -> !"Disabled".equalsIgnoreCase(v.getProfileType())).collect(Collectors.toList());
            req.setVlans(collect);
            m = profileService.topologyForProfile(req.getSiteId(),req.getVlans(),req.getStack(),profileTemplateId,req.getProfileId());
        }catch (ParamException pe){
            LOG.error("topologyForProfile ParamException", pe);
            return pe.getMsg();
        }catch (Exception e) {
            LOG.error("topologyForProfile error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }
    @Get @Post
    @Mapping("/refreshoneswitch")
    public Msg refreshoneswitch(TopologyForProfileOneReq req){
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/profile/refreshoneswitch {}  ",req);
        try {
            long profileTemplateId = 0;
            if(req.getProfileTemplateId() == null){
                profileTemplateId = 81L;
            }else{
                profileTemplateId = req.getProfileTemplateId();
            }
            if(req.getSiteId() == null){
                req.setSiteId(ComponentManager.currentSiteId);
                if(req.getSiteId() == null){
                    req.setSiteId(ComponentManager.currentSite.getId() );
                }
            }

            Site site = siteService.findSiteById(req.getSiteId());
            LOG.debug("topologyForProfile site {}",ONode.stringify(site));
            if(site == null){
                throw new ParamException(ErrorCode.SITE_NOT_EXISTS);
            }
            m = profileService.topologyForProfileOneDevice(req.getSiteId(),req.getVlans(),req.getStack(),profileTemplateId,req.getSerial(),req.getProfileId());
        }catch (ParamException pe){
            LOG.error("topologyForProfile ParamException", pe);
            return pe.getMsg();
        }catch (Exception e) {
            LOG.error("topologyForProfile error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Post
    @Mapping("/updateVLanRoutingList")
    public Msg updateVLanRouting(List<ManagementDevice> deviceManagementVlanList, long siteId,int vlanId,boolean isVrp,long profileTemplateId){
        LOG.info("http request rec:/api/v1/profile/updateVLanRoutingList {} ", deviceManagementVlanList);
        Msg m = new Msg();
        new ArrayList<>();
        try {

            // The device list must be present and non-empty before any switch is contacted.
            checkObjectParamNull(deviceManagementVlanList, ErrorCode.PARAM_ERROR);
            checkNumberParamNullOrZore(deviceManagementVlanList.size(), ErrorCode.PARAM_ERROR);
            // If checkVlanrouting returns true for the site and VLAN, the call stops before any
            // device update and answers SHOULD_REMOVE_INTER_VLAN_ROUTING.
            boolean b = dhcpReservationService.checkVlanrouting(siteId,vlanId);
            if(b){
                m.setRespCode( ErrorCode.SHOULD_REMOVE_INTER_VLAN_ROUTING);
                return m;
            }
            // All devices of the site are read directly from the device table, and the same list
            // feeds both the VLAN update and the router lookup.
            List<Device> deviceList = Config.db1.table("device").whereEq("site_id", siteId).selectList("*", Device.class);

            Msg msg = switchInterface.updateManagementDeviceVLAN(deviceManagementVlanList,siteId,deviceList);
            LOG.info("updateVLanRoutingList msg {}",ONode.stringify(msg));
            // The router is any device whose type equals Router ignoring case; a device with a
            // null type makes this throw.
            Device routerDevice = deviceList.stream().filter(device -> device.getDeviceType().equalsIgnoreCase("Router")).findAny().orElse(null);
            // apply DHCP settings to every device except the router itself
            for(ManagementDevice deviceManagementVlan : deviceManagementVlanList){
                // DHCP is pushed only for entries that have DHCP info with a dhcpType above zero,
                // and only after the VLAN update has run.
                if(deviceManagementVlan.getDhcpInfo()!=null && deviceManagementVlan.getDhcpInfo().getDhcpType()>0){
                    if(routerDevice!=null && routerDevice.getSerial().equals(deviceManagementVlan.getSerial())){
                        continue;
                    }
                    switchInterface.updateVLANDhcp(deviceManagementVlan);
                }
            }
            // With isVrp set, the reply becomes the Msg from deleteVlanRouting, and the VLAN
            // update's erroredDeviceList is added to it below.
            if(isVrp){
                m = switchInterface.deleteVlanRouting(siteId,vlanId,profileTemplateId,deviceManagementVlanList);
                LOG.debug("updateVLanRoutingList isvrp m  {}",ONode.stringify(m));
            }


            // Static routes are updated only when the VLAN update reported no errored devices; if
            // that list is missing, this line throws and the reply is MANAGEMENT_VLAN_SET_FAILED.
            if((( List) msg.get("erroredDeviceList")).size() == 0){
                // update static route info
                profileService.updateStaticRoutes(siteId,deviceManagementVlanList);
            }

            m.put("erroredDeviceList", msg.get("erroredDeviceList"));

        }catch(ParamException pe){
            LOG.error("Update switchVlanInterface ParamException:",pe);
            return pe.getMsg();
        }catch(SQLException sQLException){
            LOG.error("ProfileController: updateVLanRoutingList SQLException ",sQLException);

            // A SQLException is answered with DB_EXCEPTION rather than the general VLAN failure
            // code.
            m.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("updateVLanRoutingList Exception:",e);
            m.getResp().setRespCode(ErrorCode.MANAGEMENT_VLAN_SET_FAILED);
        }
        return m;
    }

    /**
     * Checks whether a profile of the given template may be created or edited on the site.
     */
    @Get
    @Mapping("/checkProfile")
    public Msg checkProfile(Long siteId, Long profileTemplateId,Long id){
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/profile/checkProfile {} {} {} {} {} {} {}",siteId, profileTemplateId,id);
        try {
            checkNumberParamNull(siteId,ErrorCode.PARAM_ERROR);
            // A missing profile id becomes 0, so on creation the uniqueness checks below exclude
            // no existing profile.
            if(id==null){
                id=0L;
            }
            if(siteId == null){
                siteId = ComponentManager.currentSiteId;
                if(siteId == null){
                    siteId = ComponentManager.currentSite.getId() ;
                }

            }
            // Template 508 fails if hasNonPolyDevice is true for the site, or if hasPolyDevice is
            // false; the first failure found is returned.
            if(profileTemplateId.longValue() == 508L){
                if (profileService.hasNonPolyDevice(siteId)) {
                    throw new FlowException(ErrorCode.POLY_AV_ONLY_SITE_CAN_ONBOARD_CSM4210PD_WHENCREATEPROFILE);
                }
                boolean b = true;
                b = profileService.hasPolyDevice(siteId);

                if (!b) {
                    throw new FlowException(ErrorCode.NO_SMTPE_DEVICE);
                }
            }
            // For templates 81 and 85, a true result from hasAvbOrSmtpe for this site and id
            // rejects the request with AVB_SMTPE_UNIQ; template 85 also needs hasSmtpeDevice to be
            // true.
            if(profileTemplateId.longValue() == 81L || profileTemplateId.longValue() == 85L){
                boolean b = true;
                b = profileService.hasAvbOrSmtpe(siteId,id);
                if (b) {
                    throw new FlowException(ErrorCode.AVB_SMTPE_UNIQ);
                }
                if(profileTemplateId.longValue() == 85L){
                    b = profileService.hasSmtpeDevice(siteId);
                    if (!b) {
                        throw new FlowException(ErrorCode.NO_SMTPE_DEVICE);
                    }

                }
            }
            // Templates 141 and 161 share one slot per site, so any other profile of either
            // template blocks the request. Example: editing profile 12 of template 161 on a site
            // whose only such profile is 12 counts 0 and passes, while creating one there with id
            // 0 counts 1 and fails with SHURE_UNIQ.
            if (profileTemplateId.longValue() == 141L || profileTemplateId.longValue() == 161L) {
                long l = Config.db1.table("siteprofile").whereEq("site_id", siteId).andNeq("id", id)
                        .andIn("profile_template_id", Arrays.asList(new Integer[]{141, 161})).selectCount();
                LOG.debug("ProfileServiceImpl editSiteProfile profile db l details  {}", l);
                if (l > 0) {
                    throw new FlowException(ErrorCode.SHURE_UNIQ);
                }
            }

        }catch(ParamException pe){
            LOG.error("checkProfile ParamException", pe);
            return pe.getMsg();
        } catch(FlowException p){
            // Flow failures return their own Msg without being logged.
            return p.getMsg();
        } catch (Exception e) {
            LOG.error("topologyForProfile error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Get
    @Mapping("/getVlanInternetAccessStatus")
    public Msg getVlanInternetAccessStatus(Long siteid, int vlan){
        Msg msg = new Msg();
        LOG.info("http request rec:/ac/api/v1/profile/getVlanInternetAccessStatus siteId {} vlanId {}", siteid,vlan);
        try {
            // Both the site and the VLAN must be non-zero before the status lookup.
            checkNumberParamNullOrZore(siteid, ErrorCode.PARAM_ERROR);
            checkNumberParamNullOrZore(vlan, ErrorCode.PARAM_ERROR);

            msg = profileService.getVlanInternetAccessStatus(siteid, vlan);
        } catch (ParamException pe) {
            LOG.error("ProfileController: getVlanInternetAccessStatus ParamException ",pe);
            return pe.getMsg();
        } catch (Exception ex) {
            LOG.error("ProfileController: getVlanInternetAccessStatus Exception ",ex);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
    return msg;
    }

    @Get
    @Mapping("/getInternetAccessStatus")
    public Msg getInternetAccessStatus(Long siteId, Integer pageSize, Integer page){
        Msg msg = new Msg();
        LOG.info("http request rec:/ac/api/v1/profile/getInternetAccessStatus siteId {}", siteId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
            // A missing or zero page size defaults to 50 here; the service takes pageSize before
            // page.
            if (pageSize == null || pageSize == 0) {
                pageSize = 50;
            }
            if (page == null || page <= 0) {
                page = 1;
            }
            msg = profileService.getInternetAccessStatus(siteId, pageSize, page);
        } catch (ParamException pe) {
            LOG.error("ProfileController: getVlanInternetAccessStatus ParamException ",pe);
            return pe.getMsg();
        } catch (Exception ex) {
            LOG.error("ProfileController: getVlanInternetAccessStatus Exception ",ex);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    @Post
    @Mapping("/modifyInternetAccess")
    public Msg modifyInternetAccess(long siteId, List<Map> vlans) {
        Msg msg = new Msg();
        LOG.info("http request rec:/ac/api/v1/profile/modifyInternetAccess siteId {}", siteId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
            // The VLAN entries are untyped maps passed to the service as they are; an empty list
            // is rejected, and a null one ends in UNKONOW_ERROR.
            checkNumberParamNullOrZore(vlans.size(), ErrorCode.PARAM_ERROR);
            msg = profileService.modifyInternetAccess(siteId, vlans);
        }catch(ParamException pe){
            LOG.error("ProfileController: modifyInternetAccess ParamException ",pe);
            return pe.getMsg();
        } catch (Exception ex) {
            LOG.error("ProfileController: modifyInternetAccess Exception ",ex);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    @Get
    @Mapping("/isRouterMaximumVlanReached")
    public Msg isRouterMaximumVlanReached(String serial, Integer vlanId) {
        Msg returnMsg = new Msg();
        LOG.info("http request rec:/ac/api/v1/profile/isRouterMaximumVlanReached serial:{}, vlanId:{}",serial, vlanId);
        try {
            checkObjectParamNull(serial, ErrorCode.PARAM_ERROR);
            checkNumberParamNullOrZore(vlanId, ErrorCode.PARAM_ERROR);

            returnMsg = profileService.isRouterMaximumVlanReached(serial, vlanId);
        } catch (ParamException pe) {
            LOG.error("handled ParamException ", pe);
            // Unlike most handlers, a validation failure copies the exception's resp into the
            // fresh Msg instead of returning the exception's Msg, so every outcome reaches the
            // response log below.
            returnMsg.setResp(pe.getMsg().getResp());
        } catch (Exception ex) {
            LOG.error("handled general Exception ", ex);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        LOG.info("http resp rec:/ac/api/v1/profile/isRouterMaximumVlanReached {}",returnMsg);
        return returnMsg;
    }

    @Get
    @Mapping("/siteProfileList")
    public Msg siteProfileList(long siteId) {
        Msg returnMsg = new Msg();
        LOG.info("http request rec:/ac/api/v1/profile/siteProfileList siteId:{}",siteId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);

            List<SiteProfileDTO> siteProfilelist = profileService.siteProfilelist(siteId);

            // A null list is answered with DATA_NOT_FOUND, while an empty list is returned as a
            // found result.
            if(siteProfilelist!=null){
                returnMsg.put("siteProfilelist", siteProfilelist);
            }else{
                returnMsg.getResp().setRespCode(ErrorCode.DATA_NOT_FOUND);
            }
        } catch (ParamException pe) {
            LOG.error("handled ParamException ", pe);
            returnMsg.setResp(pe.getMsg().getResp());
        } catch (Exception ex) {
            LOG.error("handled general Exception ", ex);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        LOG.info("http resp rec:/ac/api/v1/profile/siteProfileList {}",returnMsg);
        return returnMsg;
    }
}
