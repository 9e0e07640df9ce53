/*
 * Serves the HTTP endpoints under /ac/api/v1/site. Each handler checks its parameters, decrypts
 * any UI-encrypted password with Constants.getVerionUiMd5(), calls one or more injected services
 * and returns a Msg whose response code callers read, with zero treated as success. Multi-step
 * handlers such as add, edit and delete run their later steps only while the previous Msg reports
 * zero, often replacing the Msg with each step's result. Add, delete and import also require a
 * current account whose type is in allowedUsersTypes. The export handlers build an encrypted
 * template zip or CSV files under the relative directory site/ and return only the file name under
 * data.filename.
 */
package com.torvilor.avcontroller.controller;

import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.config.Global;
import com.torvilor.avcontroller.dto.MPSK;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.NeighborDTO;
import com.torvilor.avcontroller.dto.ProfilePortsDTO;
import com.torvilor.avcontroller.dto.RadiusDTO;
import com.torvilor.avcontroller.dto.SSID;
import com.torvilor.avcontroller.dto.SiteConfigure;
import com.torvilor.avcontroller.dto.SiteLocationDTO;
import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.SiteprofileVlanDto;
import com.torvilor.avcontroller.dto.TimeSettingDTO;
import com.torvilor.avcontroller.dto.request.SiteProfileReq;
import com.torvilor.avcontroller.pojo.Account;
import com.torvilor.avcontroller.pojo.ApLocation;
import com.torvilor.avcontroller.pojo.ConfigManagement;
import com.torvilor.avcontroller.pojo.ConfigManagementDevice;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DevicePos;
import com.torvilor.avcontroller.pojo.LinkPortMonitor;
import com.torvilor.avcontroller.pojo.LocationDevice;
import com.torvilor.avcontroller.pojo.Neighbor;
import com.torvilor.avcontroller.pojo.PortsWatchTable;
import com.torvilor.avcontroller.pojo.RestoreReport;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.SiteLocation;
import com.torvilor.avcontroller.pojo.SiteNeighbor;
import com.torvilor.avcontroller.pojo.SiteUsers;
import com.torvilor.avcontroller.pojo.UserSiteMapper;
import com.torvilor.avcontroller.pojo.Wireless;
import com.torvilor.avcontroller.service.AccountService;
import com.torvilor.avcontroller.service.ConfigManagementService;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.NeighborService;
import com.torvilor.avcontroller.service.ProfileService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SupportService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.TopologyService;
import com.torvilor.avcontroller.service.WirelessService;
import com.torvilor.avcontroller.service.impl.AccountServiceImpl;
import com.torvilor.avcontroller.service.impl.ComponentManager;
import com.torvilor.avcontroller.utils.AESDecryption;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.FileUtils;
import com.torvilor.avcontroller.utils.LoginUtil;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.avcontroller.utils.UserType;
import com.torvilor.exceptions.FlowException;
import com.torvilor.exceptions.ParamException;

import java.io.File;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.h2.util.StringUtils;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.DateUtil;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Controller;
import org.noear.solon.annotation.Delete;
import org.noear.solon.annotation.Get;
import org.noear.solon.annotation.Inject;
import org.noear.solon.annotation.Mapping;
import org.noear.solon.annotation.Post;
import org.noear.solon.core.handle.Context;
import org.noear.solon.core.handle.UploadedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Every handler creates its own Msg, catches Exception itself and maps failures to an error code,
 * so a request always gets a Msg back. The parameter checks checkObjectParamNull and
 * checkNumberParamNullOrZore are called unqualified and are not declared here, so they come from
 * BaseController.
 */
@Controller
@Mapping("/ac/api/v1/site")
public class SiteController extends BaseController {

    private static Logger LOG = LoggerFactory.getLogger(SiteController.class);

    /**
     * User types allowed to add, delete and import sites.
     */
    public static final Set<UserType> allowedUsersTypes = Set.of(UserType.ADMIN);

    /**
     * exportSite matches this pattern against the serialized site configuration to find image file
     * names to pack into the zip. A match is five groups of 8, 4, 4, 4 and 12 ASCII letters or
     * digits joined by hyphens, then a dot and one of the listed extensions. The pattern has no
     * case-insensitive flag, so only upper-case extensions match:
     * "ABCDEFGH-1234-ABCD-1234-ABCDEF123456.PNG" is found, the same name ending in ".png" is not.
     */
    String imageNamePattern = "([a-zA-Z0-9]){8}-([a-zA-Z0-9]){4}-([a-zA-Z0-9]){4}-([a-zA-Z0-9]){4}-([a-zA-Z0-9]){12}\\.(JPG|PNG|JPEG|GIF|BMP)";

    @Inject
    SiteService siteService;
    @Inject
    DeviceService deviceService;
    @Inject
    ProfileService profileService;
    @Inject
    SupportService supportService;

    @Inject
    NeighborService neighborService;
    @Inject
    SwitchInterface switchInterface;

    @Inject
    ConfigManagementService cmService;

    @Inject
    TopologyService topologyService;

    @Inject
    WirelessService wirelessService;

    @Inject
    private AccountService accountService;

    /**
     * Normalises paging before delegating: a null or zero pageSize becomes 10, and a null, zero or
     * negative page becomes 1. A negative pageSize passes through unchanged, so for example
     * pageSize=-5 reaches siteService.list as -5.
     */
    @Get
    @Mapping("/list")
    public Msg list(Integer pageSize, Integer page) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/list {} ,{}", pageSize, page);
        try {
            if (pageSize == null || pageSize == 0) {
                pageSize = 10;
            }
            if (page == null || page <= 0) {
                page = 1;
            }

            m = siteService.list(page, pageSize);
        } catch (Exception e) {
            LOG.error("site list error", e);
            // If siteService.list throws, m is still the empty Msg created at the top, so the
            // response carries only the error code and no rows.
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /**
     * Returns a "management" map holding the site's management VLAN id and the site profile bound
     * to that VLAN.
     */
    @Get
    @Mapping("/getManagementVlan")
    public Msg getManagementVlan(long siteId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/getManagementVlan  ,{}", siteId);
        try {
            int managementVlanId = deviceService.getManagementVlan(siteId);
            // A zero from deviceService.getManagementVlan is reported as VLAN 1, and the profile
            // lookup below then uses VLAN 1 too. For example, a site whose devices report 0 gets
            // vlanId 1 and the profile of VLAN 1.
            if (managementVlanId == 0) {
                managementVlanId = 1;
            }
            // m2 is stored in m before it is filled; m holds the map by reference, so the later
            // vlanId and profile entries still appear in the response.
            Map m2 = new HashMap();
            m.put("management", m2);
            m2.put("vlanId", managementVlanId);
            SiteProfileDTO p = profileService.getSiteProfileByVlanId(siteId, managementVlanId);
            m2.put("profile", p);
        } catch (Exception e) {
            LOG.error("getManagementVlan error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Get
    @Mapping("/getSiteUsersDetails")
    public Msg getSiteUsersDetails(Long siteId) {
        LOG.info("http request rec:/api/v1/site/getSiteUsersDetails site getSiteUsersDetails: {} ", siteId);
        Msg m = new Msg();
        try {
            checkObjectParamNull(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            // The users are returned as stored for the site under the key "siteUsers"; this
            // handler does not filter or reshape them.
            List<SiteUsers> dbSiteUsersData = siteService.getSiteUsers(siteId);
            m.put("siteUsers", dbSiteUsersData);
        } catch (FlowException pe) {
            LOG.debug("getSiteUsersDetails FlowException", pe);
            m = pe.getMsg();
        } catch (Exception e) {
            LOG.error("getSiteUsersDetails Exception error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Post
    @Mapping("/deleteSiteUsers")
    public Msg deleteSiteUsers(Long siteId, List<String> userNames) {
        LOG.info("http request rec:/api/v1/site/deleteSiteUsers site deleteSiteUsers: {} ", siteId);
        Msg m = new Msg();
        try {
            checkObjectParamNull(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            checkObjectParamNull(userNames, ErrorCode.SITE_ID_IS_REQUIRED);

            // An empty user name list ends the request with the fresh Msg and never calls the
            // service, so nothing is deleted and no error code is set.
            if (userNames == null || userNames.isEmpty()) {
                return m;
            }
            m = siteService.deleteSiteUsers(siteId, userNames);
        } catch (Exception e) {
            LOG.error("deleteSiteUsers exception error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /**
     * Creates a site in a fixed order: required fields, authorization, password decryption, the
     * site row, a Default profile, admin access, then the optional SSID, AP location and site
     * users. Each optional step runs only if the Msg from the step before reports zero, and each
     * one replaces m with its own result.
     */
    @Post
    @Mapping("/add")
    public Msg add(Site site, Wireless wireless, ApLocation apLocation, List<SiteUsers> siteUserDetails) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/add site: {}, wireless: {} ", site, wireless);
        try {
            checkObjectParamNull(site.getSiteName(), ErrorCode.SITE_NAME_IS_REQUIRED);
            checkObjectParamNull(site.getSitePassword(), ErrorCode.SITE_PWD_IS_REQUIRED);
            // The authorization check runs after the name and password checks, so an unauthorized
            // caller who omits the name gets SITE_NAME_IS_REQUIRED rather than UNAUTHORIZED_USER.
            // A missing current account counts as unauthorized, and the thrown FlowException is
            // turned into its Msg by the catch at the end.
            if (null == AccountServiceImpl.GET_CURRENT_ACCOUNT() ||
                    !allowedUsersTypes.contains(AccountServiceImpl.GET_CURRENT_ACCOUNT().getUserType())) {
                throw new FlowException(ErrorCode.UNAUTHORIZED_USER);
            }
            // The UI sends the site password encrypted. It is decrypted with the key from
            // Constants.getVerionUiMd5() before the site reaches siteService.add.
            site.setSitePassword(AESDecryption.decrypt(Constants.getVerionUiMd5(), site.getSitePassword()));

            // The guest password is optional: null or "" is left untouched and only a non-empty
            // value is decrypted.
            if (site.getSiteGuestPassword() != null && !site.getSiteGuestPassword().equals("")) {
                site.setSiteGuestPassword(AESDecryption.decrypt(Constants.getVerionUiMd5(), site.getSiteGuestPassword()));
            }
            // New sites always start as non-default. changeDefault is the handler here that marks
            // a site as the default.
            site.setIsDefault(0);
            m = siteService.add(site);
            // A failed insert returns the service Msg at once, so no default profile is created
            // and no admin access is granted for a site that was not stored.
            if (m.getResp().getRespCode() != 0) return m;

            //create site default profile
            SiteProfileReq siteProfile = new SiteProfileReq();
            // The profile takes its site id from the same Site object passed to siteService.add.
            // The id must therefore be set on that object by the add call, or the profile is
            // created without a usable site id.
            siteProfile.setSiteId(site.getId());
            // The Default profile uses VLAN 1 with fixed type, color, template and status values,
            // and its vlans list holds a single entry for VLAN 1. Do not change these values
            // without matching the other code that reads them.
            siteProfile.setVlanId(1);
            siteProfile.setVlanType(11);
            siteProfile.setColor("#000000");
            siteProfile.setProfileName("Default");
            siteProfile.setProfileTemplateId(101L);
            siteProfile.setCreateTime(System.currentTimeMillis());
            siteProfile.setStatus(0);
            siteProfile.setSource("");
            SiteprofileVlanDto v = new SiteprofileVlanDto();
            v.setVlanType(1);
            v.setVlanId(1);
            siteProfile.setVlans(new ArrayList<>());
            siteProfile.getVlans().add(v);
            // m still holds the result of siteService.add here, so the response-code checks below
            // test the site creation, not the profile creation.
            profileService.createSiteProfile(siteProfile);

            Long siteId = null;
            // siteId is parsed from the "siteId" entry that the add result carries. If parsing
            // fails, the NumberFormatException is logged, admin access is not granted and siteId
            // stays null. The site-user step and the re-adding of siteId at the end are then
            // skipped as well.
            if (m.getResp().getRespCode() == 0 && m.containsKey("siteId")) {
                try {
                    siteId = Long.parseLong(m.get("siteId").toString());
                    // give all admins access to the new site
                    accountService.setAllAdminAccessForSite(siteId);
                } catch (NumberFormatException numberFormatException) {
                    LOG.error("handled NumberFormatException for user: {}", "admin", numberFormatException);
                }
            }

            // From here each step may replace m. For example, when an SSID is given, the Msg
            // returned by validateAndCreateGlobalSSID decides whether the AP location is saved.
            if (m.getResp().getRespCode() == 0) {
                if (wireless != null && wireless.getSsidName() != null) {
                    m = wirelessService.validateAndCreateGlobalSSID(site, wireless);
                }
                if (apLocation != null && m.getResp().getRespCode() == 0) {
                    m = wirelessService.saveApLocation(site.getId(), apLocation);
                }

                if (siteUserDetails != null && !siteUserDetails.isEmpty() && siteId != null && m.getResp().getRespCode() == 0) {
                    m = siteService.createSiteUsers(siteId, siteUserDetails);
                }
                // Replacing m with the SSID, AP location or site-user result can drop the "siteId"
                // entry, so it is put back here. The client then always gets the new id once it
                // was parsed, even when only the site itself was created.
                if (siteId != null && !m.containsKey("siteId")) {
                    m.put("siteId", siteId);
                }
            }

        } catch (ParamException pe) {
            LOG.debug("add site ParamException", pe);
            return pe.getMsg();
        } catch (FlowException fe) {
            LOG.debug("add site FlowException", fe);
            return fe.getMsg();
        } catch (Exception e) {
            LOG.error("add site error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /**
     * Updates the site and its wireless settings through siteService.edit, then saves the AP
     * location and updates site users only while each earlier step reports zero. A null or empty
     * siteUserDetails list leaves the site users untouched.
     */
    @Post
    @Mapping("/edit")
    public Msg edit(Site site, Wireless wireless,  ApLocation apLocation, List<SiteUsers> siteUserDetails) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/edit site: {}, wireless: {}, siteUserDetails: {} ", site, wireless, ONode.stringify(siteUserDetails));
        try {
            // The site id must be non-null and non-zero before anything is changed; name and
            // passwords are not checked here.
            checkNumberParamNullOrZore(site.getId(), ErrorCode.SITE_ID_IS_REQUIRED);
            m = siteService.edit(site, wireless);
            if (apLocation != null && m.getResp().getRespCode() == 0) {
                m = wirelessService.saveApLocation(site.getId(), apLocation);
            }
            if (siteUserDetails != null && !siteUserDetails.isEmpty() && m.getResp().getRespCode() == 0) {
                m = siteService.updateSiteUsersToDbAndDevices(site.getId(), siteUserDetails);
            }
        } catch (ParamException pe) {
            LOG.debug("edit site ParamException", pe);
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("edit site error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Post
    @Mapping("/modifySiteImage")
    public Msg modifySiteImage(Long siteId, String image, String abstractBackground) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/modifySiteImage {} ", siteId, image, abstractBackground);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            // The image and background values are passed to the service as received, without
            // checks or decryption.
            m = siteService.modifySiteImage(siteId, image, abstractBackground);
        } catch (ParamException pe) {
            LOG.debug("edit site ParamException", pe);
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("edit site error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }


    /**
     * Marks the site as the system default through siteService.changeDefault and, only on success,
     * also makes it the current user's default site.
     */
    @Post
    @Mapping("/changeDefault")
    public Msg changeDefault(Long siteId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/changeDefault {} ", siteId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            m = siteService.changeDefault(siteId);

            // also make the selected site the user's default site
            if (m.getResp().getRespCode() == 0) {
                // The account update's code replaces the response code. If the account update
                // fails, the request reports failure even though siteService.changeDefault has
                // already succeeded.
                m.setRespCode(accountService.updateDefaultSite(siteId).getResp().getRespCode());
            }
        } catch (ParamException pe) {
            LOG.debug("changeDefault site ParamException", pe);
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("changeDefault site error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /**
     * Changes the site password. The new password may be empty, but the current password is always
     * required, because the service call receives it for comparison.
     */
    @Post
    @Mapping("/changeSitePwd")
    public Msg changeSitePwd(Long id, String pwd, String originPwd, String sitePasswordHint) {


        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/changeSitePwd id: {}", id);
        try {
            // A null or zero id falls back to ComponentManager.currentSiteId, so clients may omit
            // the id to mean the current site. The check on the next line fails only if that
            // fallback is also null or zero.
            if (id == null || id == 0L) id = ComponentManager.currentSiteId;
            checkNumberParamNullOrZore(id, ErrorCode.SITE_ID_IS_REQUIRED);
            checkObjectParamNull(originPwd, ErrorCode.PARAM_ERROR);
            // Only a non-empty new password is decrypted; null or "" reaches the service
            // unchanged. originPwd is always decrypted after its null check.
            if (!StringUtil.isEmpty(pwd)) pwd = AESDecryption.decrypt(Constants.getVerionUiMd5(), pwd);
            originPwd = AESDecryption.decrypt(Constants.getVerionUiMd5(), originPwd);
            m = siteService.changeSitePwd(id, pwd, originPwd, sitePasswordHint);
        } catch (ParamException pe) {
            LOG.debug("changeSitePwd site ParamException", pe);
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("changeSitePwd site error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /**
     * Same flow as changeSitePwd for the guest password, except the id has no fallback to the
     * current site: a null or zero id is rejected.
     */
    @Post
    @Mapping("/changeSiteGuestPwd")
    public Msg changeSiteGuestPwd(Long id, String newPassword, String oldPassword, String guestPassHint) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/changeSiteGuestPwd {}", id);
        try {
            checkNumberParamNullOrZore(id, ErrorCode.SITE_ID_IS_REQUIRED);
            checkObjectParamNull(oldPassword, ErrorCode.PARAM_ERROR);
            if (!StringUtil.isEmpty(newPassword)) newPassword = AESDecryption.decrypt(Constants.getVerionUiMd5(), newPassword);
            oldPassword = AESDecryption.decrypt(Constants.getVerionUiMd5(), oldPassword);
            m = siteService.updateSiteGuestPwd(id, newPassword, oldPassword, guestPassHint);
        } catch (ParamException pe) {
            LOG.debug("changeSiteGuestPwd site ParamException", pe);
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("changeSiteGuestPwd site error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /**
     * The guest password is required and decrypted here, then the guest user is created through
     * SwitchInterface rather than SiteService, together with its hint and site id.
     */
    @Post
    @Mapping("/addSiteGuestUser")
    public Msg addSiteGuestUser(String siteGuestPassword, String guestPassHint, Long siteId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/addSiteGuestUser {} ", siteId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            checkObjectParamNull(siteGuestPassword, ErrorCode.PARAM_ERROR);
            siteGuestPassword = AESDecryption.decrypt(Constants.getVerionUiMd5(), siteGuestPassword);
            m = switchInterface.createSiteGuestUser(siteGuestPassword, guestPassHint, siteId);
        } catch (ParamException pe) {
            LOG.debug("addSiteGuestUser site ParamException", pe);
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("addSiteGuestUser site error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }


    /**
     * Deletes a site, then removes its dependent data. Order matters: parameter check,
     * authorization, refusal when any user has this site as default, the site row, and only after
     * a zero result the cleanup of devices, profiles, config management, topology monitoring,
     * SSIDs, AP locations, router history and user mappings.
     */
    @Delete
    @Mapping("/delete")
    public Msg delete(long id) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/delete {} ", id);
        try {
            checkNumberParamNullOrZore(id, ErrorCode.SITE_ID_IS_REQUIRED);
            if (null == AccountServiceImpl.GET_CURRENT_ACCOUNT() ||
                    !allowedUsersTypes.contains(AccountServiceImpl.GET_CURRENT_ACCOUNT().getUserType())) {
                throw new FlowException(ErrorCode.UNAUTHORIZED_USER);
            }
            // deleting a site that is some user's default site is not allowed
            if (!accountService.defaultSiteForUsers(id).isEmpty()) {
                throw new FlowException(ErrorCode.DEFAULT_SITE_DELETE_BLOCKED);
            }

            m = siteService.delete(id);
            //站点删除成功后 需要删除相关的数据
            if (m.getResp().getRespCode() == 0) {
                // The cleanup calls run one after another with no return values checked. If one
                // throws, the later ones are skipped and the request reports UNKONOW_ERROR,
                // although the site row itself is already deleted.
                deviceService.deleteSiteDevice(id);
                profileService.deleteSiteProfile(id);
                cmService.deleteSiteCMServices(id);
                topologyService.deleteTopologyMonitoringEntries(id);
                wirelessService.deleteSiteSSIDs(id);
                wirelessService.deleteApLocation(id);
                deviceService.deleteRouterInRouterHistory(id);
                accountService.removeSiteFromUserSiteMapper(id);

            }
        } catch (ParamException pe) {
            LOG.debug("delete site ParamException", pe);
            return pe.getMsg();
        } catch (FlowException fe) {
            // Unlike the parameter branch, a flow error (unauthorized user or default-site block)
            // copies only the exception's response status into m.
            LOG.error("handled delete site flow exception ", fe);
            m.setResp(fe.getMsg().getResp());
        } catch (Exception e) {
            LOG.error("delete site error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /**
     * Public endpoint; it delegates to exportSite with isExternalCall=true, so the given password
     * is treated as UI-encrypted.
     */
    @Get
    @Mapping("/export")
    public Msg export(Long siteId, String sitePassword, Context ctx) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/export {}", siteId);
        m = exportSite(siteId, sitePassword, ctx, true);
        return m;
    }

    /**
     * Gathers everything stored for a site into a SiteConfigure: the site with the caller's lock
     * flag, MLAG, devices, neighbors, profiles, config-management data, topology watch data,
     * locations, device positions, SSIDs, MPSKs, RADIUS, AP locations and site users. It
     * serializes the result to JSON, encrypts the JSON with the export password and zips it with
     * the referenced image paths into site/<name>_<date>_1.zip. It is public and takes
     * isExternalCall, so other code can export with a built-in password instead of one from the
     * UI.
     */
    public Msg exportSite(Long siteId, String sitePassword, Context ctx, Boolean isExternalCall) {
      LOG.info("Sitecontroller export {} {} {} ", siteId, ctx, isExternalCall);


        Msg m = new Msg();


        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            // The password is required even for internal calls, although the internal branch then
            // replaces it, so internal callers must still pass a non-null value.
            checkObjectParamNull(sitePassword, ErrorCode.SITE_PWD_IS_REQUIRED);
        // The resulting sitePassword becomes the AES key for the template. For external calls it
        // is the user's decrypted password. For internal calls it is decoded from
        // Constants.getDISCOVERFILTER() with Constants.getVerionMd5(). An import must use the same
        // password to read the file.
        if (isExternalCall) {
                sitePassword = AESDecryption.decrypt(Constants.getVerionUiMd5(), sitePassword);
            } else {
                // internal calls use the fixed discover filter key
            sitePassword = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), Constants.getDISCOVERFILTER());
        }

            SiteConfigure configure = new SiteConfigure();


            Site site = siteService.findSiteById(siteId);
          LOG.debug("Sitecontroller export  site {}", ONode.stringify(site));

            // The lock flag in the export reflects the calling account's mapping to this site, not
            // a site-wide value. GET_CURRENT_ACCOUNT() must return an account here; if it is null,
            // the NullPointerException ends in UNKONOW_ERROR.
            java.util.Optional<UserSiteMapper> siteMapper = accountService.getSiteMappingByUserIdSiteId(AccountServiceImpl.GET_CURRENT_ACCOUNT().getId(), siteId);
            if (siteMapper.isPresent()) {
                site.setIsSiteLocked(siteMapper.get().getIsSiteLocked());
            } else {
                site.setIsSiteLocked(true); // no mapping for the user, locked by default
            }

            configure.setSite(site);
            // save MLAG
            configure.setMlagList(deviceService.getMlagList(siteId));


            // The router kept in router history is appended to the list returned by
            // deviceService.list. That list must therefore accept add, and the router's serial is
            // then included in the neighbor lookups below.
            List<Device> devicelist = deviceService.list(siteId);
            // include the router kept in router history
            Device routerDeviceFromHistory = deviceService.getRouterInSite(siteId);
            if (routerDeviceFromHistory != null) {
                devicelist.add(routerDeviceFromHistory);
            }
          LOG.debug("Sitecontroller export  devicelist {}", devicelist);

            configure.setDeviceList(devicelist);

            // Neighbors and site neighbors are looked up by the serials of all exported devices.
            // With no devices, both fields stay unset in the configuration.
            if (devicelist != null && devicelist.size() > 0) {
                List<String> serials = devicelist.stream().map(Device::getSerial).collect(Collectors.toList());
                List<Neighbor> deviceNeighbors = neighborService.getDeviceNeighbors(serials);
              LOG.debug("Sitecontroller export  deviceNeighbors {}", deviceNeighbors);

                configure.setNeighbors(deviceNeighbors);
                List<SiteNeighbor> siteNeighbors = neighborService.getSiteNeighbors(serials);
              LOG.debug("Sitecontroller export  siteNeighbors {}", siteNeighbors);

                configure.setSiteNeighbors(siteNeighbors);
            }

            // Profiles are read as page 1 with a page size of 9999, so at most 9999 profiles are
            // exported. The casts assume the Msg holds a "profiles" map containing a "rows" list.
            Msg msg = profileService.siteProfilelist(1, 9999, siteId);
            List<SiteProfileDTO> profiles = (List) ((Map) msg.get("profiles")).get("rows");
          LOG.debug("Sitecontroller export  profiles {}", profiles);

            configure.setProfiles(profiles);
            List<ConfigManagement> configManagementBackupEntries = cmService.getConfigManagementBackupEntries(siteId);
          LOG.debug("Sitecontroller export configManagementBackupEntries: {}", configManagementBackupEntries);
            configure.setConfigManagementBackupEntries(configManagementBackupEntries);

            List<ConfigManagementDevice> configManagementDevices = cmService.getConfigManagementDevices(siteId);
          LOG.debug("Sitecontroller export configManagementDevices: {}", configManagementDevices);

            configure.setConfigManagementDevices(configManagementDevices);
            List<RestoreReport> restoreReports = cmService.getRestoreReports(siteId);
          LOG.debug("Sitecontroller export restoreReports: {}", restoreReports);

            configure.setRestoreReports(restoreReports);
            // Stored configurations are fetched for the config-management devices read just above
            // and are keyed by a Long per entry.
            Map<Long, Byte[]> cmDeviceConfigs = cmService.getCmDeviceConfigs(configManagementDevices);
          LOG.debug("Sitecontroller export restoreReports: {}", cmDeviceConfigs);

            configure.setCmDeviceConfigs(cmDeviceConfigs);

            List<LinkPortMonitor> lpmPortsList = topologyService.getLinkPortMonitoringPortsForRestore(siteId);
          LOG.debug("Sitecontroller export lpmPortsList: {}", lpmPortsList);

            configure.setLpmPortsList(lpmPortsList);

            List<PortsWatchTable> topologyPortsWatchTable = topologyService.getTopologyPortsWatchTable(siteId);
          LOG.info("Sitecontroller export restoreReports: topologyPortsWatchTable {}", ONode.stringify(topologyPortsWatchTable));

            configure.setTopologyPortsWatchTable(topologyPortsWatchTable);

            List<SiteLocation> locations = siteService.exlocations(siteId);
            configure.setLocations(locations);
            List<LocationDevice> locationDevices = siteService.locationDeviceList(siteId);
            configure.setLocationDeviceList(locationDevices);
            List<DevicePos> devicePos = siteService.getDevicePos(siteId);
            configure.setDevicePosList((devicePos));

            List<SSID> siteSSIDListFromDB = wirelessService.getSiteSSIDListFromDB(siteId);
            configure.setSsidList(siteSSIDListFromDB);

            List<MPSK> siteMPSKListFromDB = wirelessService.getSiteMPSKListFromDB(siteId);
            configure.setMpskList(siteMPSKListFromDB);

            List<RadiusDTO> radius = wirelessService.getRadiusList(siteId);
            configure.setRadiusList(radius);

            List<ApLocation> apLocation = wirelessService.getApLocationList(siteId);
            configure.setApLocationList(apLocation);

            // export site user details
            List<SiteUsers> siteUsersList = siteService.getSiteUsers(siteId);
            configure.setSiteUsersList(siteUsersList);

            // The whole configuration becomes a single JSON string; both the image name scan and
            // the encryption work on this string.
            String stringify = ONode.stringify(configure);

            // All exports share site/tmp/ and the fixed file site/tmp/1.template, and each export
            // first deletes and recreates that directory. Locking on the class keeps concurrent
            // exports in this JVM from deleting or overwriting each other's template before it is
            // zipped.
            synchronized (SiteController.class) {
            String tmpdirpath = "site/tmp/";
            try {
                File dir = new File(tmpdirpath);
                FileUtils.delete(dir.getAbsolutePath());
                dir.mkdirs();
            } catch (Exception e) {
            }
            List<String> files = new ArrayList();

            String group;
            // Every match in the JSON adds "images/<name>" to the zip list, once per occurrence.
            // For example, a background image named in both the site and a location adds the same
            // path twice.
            Matcher matcher = Pattern.compile(imageNamePattern).matcher(stringify);
            while (matcher.find()) {
                group = matcher.group();
                LOG.info("copy image " + group);
                String img = tmpdirpath + group;
                files.add("images/" + group); //暂时通通导出
            }

            //AES
            String encodedTemplate = SymmetricEncoder.AESEncode(sitePassword, stringify);
            // The site name is shortened to 20 characters by FileUtils.minifyString and joined
            // with the formatted current time, giving "<name>_<date>_1.zip" under site/.
            String siteName = FileUtils.minifyString(site.getSiteName(), 20);
            String fn = siteName + "_" + DateUtil.format(new Date(), Constants.DATEFORMAT_EXPORT_FILE);
            FileUtils.mkdirs("site");
            String zipname = fn + "_1.zip";
            String template = "site/tmp/1.template";

            // The template is added last to the file list, so the zip holds the collected image
            // paths plus site/tmp/1.template.
            files.add(template);
            FileUtils.writeText(template, encodedTemplate, false);
            FileUtils.createZipFile("site/" + zipname, files);
            ctx.getLocale();
            // Only the zip name relative to site/ is returned, under data.filename.
            Map m2 = new HashMap();
            m2.put("filename", zipname);
            m.put("data", m2);
          LOG.debug("export site msg {}", ONode.stringify(m));
            }
        } catch (ParamException pe) {
          LOG.debug("export site ParamException", pe);
            m = pe.getMsg();
        } catch (FlowException pe) {
          LOG.debug("export site FlowException", pe);
            m = pe.getMsg();
        } catch (Exception e) {
            LOG.error("export site error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }

        return m;
    }

    /**
     * Builds a CSV of the selected profiles with one row per profile and device. Switch rows come
     * from profile ports, AP rows from each AP's VLAN set, and router rows from the router's VLAN
     * configuration. The three lookups run in parallel, and the file is written to
     * site/<name>_Profiles_<date>.csv.
     */
    @Post
    @Mapping("/exportProfile")
    public Msg exportProfile(Long siteId, List<Long> ids) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/exportProfile {}  {}", siteId, ids);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            // ids selects which of the site's profiles are exported. Profiles are read as page 1
            // with a page size of 999, so ids beyond the first 999 profiles never match.
            checkObjectParamNull(ids, ErrorCode.PARAM_ERROR);
            Site site = siteService.findSiteById(siteId); //站点网络名-Networkname
            LOG.debug("export profiles site {}", ONode.stringify(site));
            Msg profilemsg = profileService.siteProfilelist(1, 999, siteId);
            LOG.debug("export profiles profilemsg {}", ONode.stringify(profilemsg));
            // If the profile list fails, no file is written and m stays the fresh Msg without a
            // "data" entry.
            if (profilemsg.getResp().getRespCode() == 0) {
                List<SiteProfileDTO> profileso = (List<SiteProfileDTO>) ((HashMap) profilemsg.get("profiles")).get("rows");
              LOG.debug("export profiles profileso {}", profileso);
                List<SiteProfileDTO> profiles = profileso.stream().filter(p -> ids.contains(p.getId())).collect(Collectors.toList());
              LOG.debug("export profiles profiles {}", profiles);
                //fetch profile ports and AP vlans by parallel thread usage
                ExecutorService threadedExecutor = Executors.newFixedThreadPool(3);
                //task to handle switch vlans service call
                Future<Msg> profilePortsMsgFuture = threadedExecutor.submit(() -> {
                    Msg returnMsg = new Msg();
                    long startTimer = System.currentTimeMillis();
                    try {
                        LOG.info("Invoked for switch case at: {}", LocalDateTime.now());
                        List<ProfilePortsDTO> profilePortList = siteService.getProfilePorts(profiles, siteId);
                        returnMsg.put("profilePortList", profilePortList);
                    } catch (FlowException fe) {
                        LOG.error("export profiles FlowException", fe);
                        returnMsg.setResp(fe.getMsg().getResp());
                    } catch (Exception e) {
                        LOG.error("export profiles error", e);
                        returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
                    }
                    LOG.info("Time taken for switch case: {}ms", ONode.stringify(System.currentTimeMillis() - startTimer));
                    return returnMsg;
                });

                //task to handle AP vlans service call
                Future<Msg> apVlansMsgFuture = threadedExecutor.submit(() -> {
                    long startTimer = System.currentTimeMillis();
                    LOG.info("Invoked for AP case at: {}", ONode.stringify(LocalDateTime.now()));
                    Msg returnMsg = wirelessService.getApVlans(siteId);
                    LOG.info("Time taken for AP case: {}ms", ONode.stringify(System.currentTimeMillis() - startTimer));
                    return returnMsg;
                });

                //task to handle Router vlans service call
                Future<Msg> routerMsgFuture = threadedExecutor.submit(() -> {
                    long startTimer = System.currentTimeMillis();
                    LOG.info("Invoked for Router case at: {}", ONode.stringify(LocalDateTime.now()));
                    Msg returnMsg = siteService.getRouterProfilePorts(siteId);
                    LOG.info("Time taken for Router case: {}ms", ONode.stringify(System.currentTimeMillis() - startTimer));

                    return returnMsg;
                });

                Msg profilePortsMsg;
                Msg apVlans;
                Msg routerVlans;
                try {
                    //get switch vlans message from parallel thread
                    profilePortsMsg = profilePortsMsgFuture.get();
                    //get access point data message from parallel thread
                    apVlans = apVlansMsgFuture.get();
                    //get router data message from parallel thread
                    routerVlans = routerMsgFuture.get();
                } finally {
                    threadedExecutor.shutdown();
                }

                ArrayList<ProfilePortsDTO> profileports;
                // The port list is serialized and deserialized to turn the generic Msg entry into
                // ProfilePortsDTO objects. A failed switch lookup yields an empty list, and the
                // file is still written with AP and router rows.
                if (profilePortsMsg.getResp().getRespCode() == 0) {
                    profileports =
                            ONode.deserialize(ONode.stringify(profilePortsMsg.get("profilePortList")), new ArrayList<ProfilePortsDTO>() {
                            }.getClass());
                } else {
                    profileports = new ArrayList<>(); // no ports, but the profiles may still be valid
                }

              LOG.debug("export profiles profileports {}", profileports);
                // The header has six columns; switch rows fill all six, while AP and router rows
                // leave the ports column empty or use a LAN label.
                String contents = "Index,Device Name,Profile Name,Profile Type,VLAN ID,Configured Ports\r\n";
                String fn = site.getSiteName() + "_Profiles_" + DateUtil.format(new Date(), Constants.DATEFORMAT_EXPORT_FILE);
                // The row index i runs on across switch, AP and router rows. For example, two
                // switch rows make the first AP row index 3.
                int i = 1;
                for (ProfilePortsDTO profileport : profileports) {
                    SiteProfileDTO profile = profileport.getProfile();
                    Device device = profileport.getDevice();
                    // Stacking information is fetched for every profile port entry, also for those
                    // whose profile is not among the selected ids.
                    Msg msg1 = switchInterface.fetchStacking(device.getSerial());
                  LOG.debug("export profiles msg1 {}", ONode.stringify(msg1));

                    List<Map> stacking = (List<Map>) msg1.get("stacking");
                  LOG.debug("export profiles stacking {}", stacking);

                    if (ids.contains(profile.getId())) {
                        String vlanid = "";
                        // The profile's VLAN ids are joined with "&" and the trailing "&" is then
                        // stripped. For example, [10, 20] gives "10&20" and an empty list gives
                        // "".
                        for (Integer p : profile.getVlanids()) {
                            vlanid += p + "&";
                        }
                        if (vlanid.endsWith("&")) {    //排除结尾的 &
                            vlanid = vlanid.substring(0, vlanid.length() - 1);
                        }
                        //templatename 显示模板名称，如果是 Hybird 状态的 --->为0 --->应该是 Hybrid
                        String name = profileport.getDevice().getSystemName();
                        if (StringUtil.isEmpty(name)) {
                            name = profileport.getDevice().getSerial();
                        }
                        String templatename = profile.getTemplateName();
                        if (profile.getProfileTemplateId() == 0) {
                            templatename = "Hybrid";
                        }

                        contents +=
                                "\"" + i + "\"" + ",\"" + name + "\"" + ",\"" + profile.getProfileName() + "\"" + ",\"" + templatename + "\"" + ",\"" + vlanid + "\"";

                        // The ports column is built by the profile itself from the stacking data,
                        // the switch model and the device's port statuses.
                        if (profileport.getProfile() != null) {
                            contents += ",\"" + profileport.getProfile().allPortsStr(stacking, device.getSwitchModel(), profileport.getDevice().getSwitchPortStatuses()) + "\"";
                        }
                        contents += "\r\n";
                        i++;
                    }
                }

                //append AP profiles data
                if (apVlans.getResp().getRespCode() == 0) {
                    StringBuilder rowBuilder = new StringBuilder();
                    //get list of AP data message
                    List<Msg> data = ONode.deserialize(ONode.stringify(apVlans.get("data")), new ArrayList<Msg>() {
                    }.getClass());
                    //loop through each AP data object and create profiles list
                    for (Msg msg : data) {
                        if (msg.getResp().getRespCode() == 0) {
                            //fetch vlan id set of each device
                            HashSet<Integer> vlanIdSet =
                                    ONode.deserialize(ONode.stringify(msg.get("vlanIdSet")), HashSet.class);
                            //fetch site profile info based on vlanIDSet of AP data
                            Set<SiteProfileDTO> siteProfileSet = profiles.stream().filter(siteProfileDTO -> vlanIdSet.contains(siteProfileDTO.getVlanId())).sorted(Comparator.comparingInt(SiteProfileDTO::getVlanId)).collect(Collectors.toCollection(LinkedHashSet::new));
                            //fetch AP device data
                            Device apDevice =
                                    ONode.deserialize(ONode.stringify(msg.get("apDevice")), Device.class);
                            //to place switch name in the profiles list based on the device name
                            String switchName;
                            // If device name is not present, fetch serial Id as device name
                            if (StringUtils.isNullOrEmpty(apDevice.getSystemName()) || StringUtils.isWhitespaceOrEmpty(apDevice.getSystemName())) {
                                switchName = apDevice.getSerial();
                            } else {
                                switchName = apDevice.getSystemName();
                            }
                            //loop through list of site profiles and store the data
                            for (SiteProfileDTO eachSiteProfile : siteProfileSet) {
                                rowBuilder.append("\"").append(i).append("\"").append(",").append("\"").append(switchName).append("\"").append(",").append("\"").append(eachSiteProfile.getProfileName()).append("\"").append(",").append("\"").append("Data").append("\"").append(",").append("\"").append(eachSiteProfile.getVlanId()).append("\"").append(",").append("\r\n");
                                //increment the row index start value
                                i++;
                            }
                        } else {
                            //log the error for this AP and go on with the others
                            LOG.error("Failed to fetch AP vlan info for device: {}", ONode.stringify(msg));
                        }
                    }
                    contents += rowBuilder.toString();
                } else {
                    //log the error if fetching AP vlan data failed
                    LOG.error("Failed to fetch AP vlan info: {}", ONode.stringify(apVlans));
                }

                //append router profiles data
                // also handles a router that is offline or missing in the current site
                if (routerVlans.getResp().getRespCode() == 0 && routerVlans.containsKey("vlanConfig")) {
                    List<ONode> routersProfilesList = ONode.load(routerVlans.get("vlanConfig")).ary();
                    //get lan id from Router data
                    Integer lanId = Integer.parseInt(routerVlans.get("lanId").toString());
                    //get router serial from Router data
                    String routerSerial = routerVlans.get("serial").toString();
                    //to capture the router name instead of router serial
                    String routerName = routerVlans.get("deviceName").toString();
                    //if router name is empty then fetch the router serial as name
                    if(StringUtils.isWhitespaceOrEmpty(routerName)){
                        routerName=routerSerial;
                    }
                    // list of rows which should contains to be written
                    StringBuilder rowBuilder = new StringBuilder();
                    // Set of vlan Ids of each profile
                    Set<Integer> vlanIdParamList = profiles.stream().map(SiteProfileDTO::getVlanId).collect(Collectors.toSet());
                    //loop through each router profile
                    for (ONode eachRouterProfile : routersProfilesList) {
                        //fetch tagged ports
                        List<Integer> assignedtagPort = ONode.deserialize(ONode.stringify(eachRouterProfile.get("assignedtagPort")), ArrayList.class);
                        //fetch untagged ports
                        List<Integer> assignedUntagPort = ONode.deserialize(ONode.stringify(eachRouterProfile.get("assignedUntagPort")), ArrayList.class);
                        //get a list of profiles based on condition of vlanId, dhcpType, and to match the lanId on untaggedPorts or taggedPorts.
                        if (vlanIdParamList.contains(eachRouterProfile.get("vlanId").getInt()) && eachRouterProfile.get("dhcpInfo").get("dhcpType").getInt() == 3 &&
                                (assignedtagPort.contains(lanId) || assignedUntagPort.contains(lanId)))
                        {
                            //to place router name in the csv file based on the device name
                            rowBuilder.append("\"").append(i).append("\"").append(",").append("\"").append(routerName).append("\"").append(",").append("\"").append(eachRouterProfile.get("name").getString()).append("\"").append(",").append("\"").append(eachRouterProfile.get("profileType").getString()).append("\"").append(",").append("\"").append(eachRouterProfile.get("vlanId")).append("\"").append(",").append("\"").append("LAN").append(lanId).append("\"").append(",").append("\r\n");
                            //increment the row index start value
                            i++;
                        }
                    }

                    contents += rowBuilder.toString();
                } else if (routerVlans.getResp().getRespCode() == ErrorCode.MISSING_ROUTER.getCode()) {
                    //router or its vlanConfig data not present in the current site
                    LOG.error("Router or respective vlanConfig data not present in the current site: {}", siteId);
                } else {
                    //any other issue fetching router data
                    LOG.error("Failed to fetch vlan profiles from router: {}", ONode.stringify(routerVlans.getResp()));
                }
                FileUtils.mkdirs("site");

                // The name is shortened first, then ".csv" is appended and spaces become
                // underscores. For example, a site called "Main Hall" yields a file name starting
                // "Main_Hall_Profiles_" if shortening leaves it intact.
                fn = FileUtils.makeShortenFileName(fn);
                fn = fn + ".csv";
                fn = fn.replaceAll(" ", "_");

                FileUtils.writeText("site/" + fn, contents, false);


                Map m2 = new HashMap();
                m2.put("filename", fn);
                m.put("data", m2);
              LOG.debug("export profiles msg {}", ONode.stringify(m));
            }

        } catch (ParamException pe) {
            LOG.error("export profiles ParamException", pe);
            m = pe.getMsg();
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            LOG.error("handled thread exception", e);
            m.setRespCode(ErrorCode.IO_EXCEPTION);
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
        } catch (Exception e) {
            LOG.error("export profiles error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }


        return m;
    }

    /**
     * Writes a neighbors CSV from the neighbor list sent by the client, not from stored data; the
     * site lookup supplies the file name and the profile list must load before anything is
     * written.
     */
    @Post
    @Mapping("/exportNeighbors")
    public Msg exportNeighbors(Long siteId, List<NeighborDTO> neighbors) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/exportNeighbors {} {} ", siteId, neighbors);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            checkObjectParamNull(neighbors, ErrorCode.PARAM_ERROR);
            Site site = siteService.findSiteById(siteId); //站点网络名-Networkname
          LOG.debug("exportNeighbors site {}", ONode.stringify(site));

            Msg profilemsg = profileService.siteProfilelist(1, 999, siteId);
          LOG.debug("exportNeighbors profilemsg {}", ONode.stringify(profilemsg));
            if (profilemsg.getResp().getRespCode() == 0) {
                String contents =
                        "index,Device Name,Host,Port,MAC Address,Network Profile,VLAN ID,IP Address,Remote Port ID,BitRate,Neighbor Device Type\r\n";
                String fn = site.getSiteName() + "_Neighbors_" + DateUtil.format(new Date(), Constants.DATEFORMAT_EXPORT_FILE);
                int i = 1;
                // Index and device type are written without quotes and the other fields with
                // quotes; the bit rate column joins up and down rates with "/", for example 100
                // and 10 give "100/10". Null fields are written as the text null.
                for (NeighborDTO n : neighbors) {
                    String vlanid = "";
                    contents +=
                            i + ",\"" + n.getSwitchName() + "\",\"" + n.getHost() + "\",\"" + n.getPort() + "\",\"" + n.getMacAddress() + "\",\"" + n.getNetworkProfile() + "\",\"" + n.getVlanId() + "\",\"" + n.getIpAddress() + "\",\"" + n.getRemotePortId() + "\",\"" + n.getBitRateUp() + "/" + n.getBitRateDown() + "\"," + n.getDeviceType() + "\r\n";
                    i++;
                }

                FileUtils.mkdirs("site");

                fn = FileUtils.makeShortenFileName(fn);
                fn = fn + ".csv";
                fn = fn.replaceAll(" ", "_");

                FileUtils.writeText("site/" + fn, contents, false);

                Map m2 = new HashMap();
                m2.put("filename", fn);
                m.put("data", m2);
              LOG.debug("exportNeighbors msg{}", ONode.stringify(m));
            }
        } catch (ParamException pe) {
            LOG.debug("exportNeighbors ParamException", pe);
            m = pe.getMsg();
        } catch (Exception e) {
            LOG.error("exportNeighbors error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /**
     * Restores a site from an uploaded export zip using the given password, then grants every
     * ADMIN account access to the new site.
     */
    @Post
    @Mapping(path = "/import", multipart = true)
    public Msg importsite(UploadedFile file, String password) {
        Msg m = new Msg();
        // Only the password length is logged, never the password itself; a missing password logs
        // 0.
        LOG.info("http request rec:/api/v1/site/import  pass:{} ", password == null ? 0 : password.length());
        try {
            // only ADMIN users can import a site
            if (null == AccountServiceImpl.GET_CURRENT_ACCOUNT() ||
                    !allowedUsersTypes.contains(AccountServiceImpl.GET_CURRENT_ACCOUNT().getUserType())) {
                throw new FlowException(ErrorCode.UNAUTHORIZED_USER);
            }
            checkObjectParamNull(password, ErrorCode.PARAM_ERROR);
            password = AESDecryption.decrypt(Constants.getVerionUiMd5(), password);
            // The decrypted password must match the one used when the template was encrypted on
            // export.
            m = siteService.importSite(file, password, false);

            // create user_site_mapper records for the imported site
            if (m.getResp().getRespCode() == 0 && m.containsKey("siteId")) {
                try {
                    long siteId = Long.parseLong(m.get("siteId").toString());

                    // give all admin users access to the imported site
                    List<Account> defaultAccessorsOfThisSite = accountService.getAllAccounts(UserType.ADMIN);

                    for (Account account : defaultAccessorsOfThisSite) {
                        accountService.createUserSiteMapper(new UserSiteMapper(account.getId(), siteId, account.getUserType(), false, false)).orElseThrow(() -> new FlowException(ErrorCode.FAILED_USER_SITE_MAPPER_CREATION));
                    }
                } catch (NumberFormatException numberFormatException) {
                    LOG.error("handled NumberFormatException for user: {}", "admin", numberFormatException);
                    throw new FlowException(ErrorCode.DATA_PARSE_ERROR);
                }
            }
        } catch (ParamException pe) {
            LOG.debug("import ParamException", pe);
            m = pe.getMsg();
        } catch (FlowException f) {
            LOG.debug("import FlowException", f);
            m = f.getMsg();
        } catch (Exception e) {
            LOG.error("import Exception", e);
            // Any other failure during import is reported as UPLOAD_ERROR, not UNKONOW_ERROR.
            m.setRespCode(ErrorCode.UPLOAD_ERROR);
        }
        return m;
    }

    @Post
    @Mapping("/save")
    public Msg save(Long siteId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/save   :{} ", siteId);
        try {
            // siteId is passed on without a null or zero check, and failures map to UPLOAD_ERROR.
            m = siteService.save(siteId);
        } catch (Exception e) {
            LOG.error("Site save Exception", e);
            m.setRespCode(ErrorCode.UPLOAD_ERROR);
        }
        return m;
    }

    @Post
    @Mapping("/changeSite")
    public Msg changeSite(Long siteId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/changeSite   :{} ", siteId);
        try {
            // Switches the active site; the errors checked next are read from Global after this
            // call returns.
            m = siteService.changeSite(siteId, true);
            // Global errors are copied into a new map so that dropping "ssdp" does not change the
            // shared map. When both ssdp and bonjour errors exist, only bonjour is reported. Any
            // error sets SOME_ERRORS_ON_CHANGESITE even if the site change itself returned zero.
            if (Global.getErrors().size() > 0) {
                Map<String, String> e = new HashMap<>();
                e.putAll(Global.getErrors());
                //if we got SSDP and Bonjour error both then we should show bonjour
                if (e.containsKey("ssdp") && e.containsKey("bonjour")) {
                    e.remove("ssdp");
                }
                m.put("errors", e);
                m.getResp().setRespCode(ErrorCode.SOME_ERRORS_ON_CHANGESITE);
              LOG.debug("changeSite error msg {}", ONode.stringify(m));
            }

        } catch (Exception e) {
            LOG.error("changeSite Exception ", e);
            m.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Get
    @Mapping("/neighbors")
    public Msg siteNeighbors(Long siteId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/neighbors {} ", siteId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            // Neighbors come from stored data by site id, unlike exportNeighbors, which takes them
            // from the request.
            List<NeighborDTO> neighborsBySiteId = neighborService.getNeighborsBySiteId(siteId);
          LOG.debug(" site  neighbors neighborsBySiteId {}", ONode.stringify(neighborsBySiteId));
            m.put("neighbors", neighborsBySiteId);
        } catch (ParamException pe) {
            LOG.debug(" site  neighbors ParamException", pe);
            m = pe.getMsg();
        } catch (Exception e) {
            LOG.error(" site  neighbors error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Post
    @Mapping("/autoTrunk")
    public Msg autoTrunk(Long siteId, int autoTrunk) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/autoTrunk {} {} ", siteId, autoTrunk);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            checkObjectParamNull(autoTrunk, ErrorCode.PARAM_ERROR);
            // The setting is stored first and pushed to all devices only after a zero result; the
            // push's outcome does not change the response.
            m = siteService.setAutoTrunk(siteId, autoTrunk);
            if (m.getResp().getRespCode() == 0) {
                siteService.sendAutoTrunkToAllDevice(siteId, autoTrunk);
            }
        } catch (ParamException pe) {
            LOG.debug("edit site autoTrunk ParamException", pe);
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("edit site autoTrunk error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Post
    @Mapping("/setPtpCfg")
    public Msg setPtpCfg(Long siteId, int ptp) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/setPtpCfg {} {} ", siteId, ptp);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            checkObjectParamNull(ptp, ErrorCode.PARAM_ERROR);
            if (ptp == 1) {
                boolean b = profileService.hasAvb(siteId);
                if (b) {  //如果有AVB or AVBDATA  为trunk的 不能启用ptp
                    m.setRespCode(ErrorCode.AVB_NEED_CLOSE_PTP);
                    return m;
                }
            } else {
                //检查是否有Auto PTP 模板，如果有 则不能关闭PTP
                boolean b = profileService.hasAutoPtpProfile(siteId);
                if (b) {  //有Auto PTP 模板，不能关闭
                    m.setRespCode(ErrorCode.PTP_IS_REQUIRED);
                    return m;
                }
            }
            m = siteService.setPtpCfg(siteId, ptp);
            if (m.getResp().getRespCode() == 0) {
                siteService.sendPtpToAllDevice(siteId, ptp);
            }
        } catch (ParamException pe) {
            LOG.debug("edit site autoTrunk ParamException", pe);
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("edit site autoTrunk error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Post
    @Mapping("/autoLag")
    public Msg autoLag(Long siteid, int autoLagSwitch, int autoLagMode) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/autoLag {} {}  {}", siteid, autoLagSwitch, autoLagMode);
        try {
            checkNumberParamNullOrZore(siteid, ErrorCode.SITE_ID_IS_REQUIRED);
            checkObjectParamNull(autoLagSwitch, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(autoLagMode, ErrorCode.PARAM_ERROR);
            // As with autoTrunk, the values are stored first and pushed to devices only on a zero
            // result.
            m = siteService.setAutoLag(siteid, autoLagSwitch, autoLagMode);

            if (m.getResp().getRespCode() == 0) {
                siteService.sendAutoLagToAllDevice(siteid, autoLagSwitch, autoLagMode);
            }
        } catch (ParamException pe) {
            LOG.debug("edit site autoLag ParamException", pe);
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("edit site autoLag error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Post
    @Mapping("/topologyView")
    public Msg topologyView(Long siteId, int viewMode, int showClients) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/topologyView {} {}  {}", siteId, viewMode, showClients);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            checkObjectParamNull(viewMode, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(showClients, ErrorCode.PARAM_ERROR);
            // The view mode and client visibility are stored as given; no range check is done
            // here.
            m = siteService.setTopologyView(siteId, viewMode, showClients);
        } catch (ParamException pe) {
            LOG.debug("edit site topologyView ParamException", pe);
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("edit site topologyView error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Get
    @Mapping("/vlanDhcpPoolRange")
    public Msg vlanDhcpPoolRange(Long siteId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/vlanDhcpPoolRange {} ", siteId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            // DHCP pool ranges per VLAN come from SwitchInterface for the given site.
            m = switchInterface.getVlanDhcpPools(siteId);
        } catch (ParamException pe) {
            LOG.debug(" site  vlanDhcpPoolRange ParamException", pe);
            m = pe.getMsg();
        } catch (Exception e) {
            LOG.error(" site  vlanDhcpPoolRange error", e);
            m.getResp().setRespCode(200);
        }
        return m;
    }

    @Get
    @Mapping("/networkInfo")
    public Msg networkInfo(Long siteId) {

        Msg m = new Msg();

        LOG.info("http request rec:/api/v1/site/networkInfo {} ", siteId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            // The response is the service Msg as is; a parameter error returns the exception's Msg
            // without logging.
            m = siteService.siteDetails(siteId);
        } catch (ParamException pe) {
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("networkInfo error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Get
    @Mapping("/getdevicepos")
    public Msg getdevicepos(Long siteId) {
        Msg m = new Msg();

        LOG.info("http request rec:/api/v1/site/devicepos {} ", siteId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            // Positions are returned under "pos"; a service exception is only logged, so the
            // client gets an empty success-shaped Msg.
            List<DevicePos> devicePos = siteService.getDevicePos(siteId);

            m.put("pos", devicePos);

        } catch (ParamException pe) {
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("networkInfo error", e);
        }
        return m;
    }

    @Post
    @Mapping("/setdevicepos")
    public Msg setdevicepos(Long siteId, String serial, int x, int y) {
        Msg m = new Msg();

        LOG.info("http request rec:/api/v1/site/devicepos {} ", siteId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            checkObjectParamNull(serial, ErrorCode.DEVICE_SN_IS_REQUIRED);
            // The serial is required; x and y are stored as given.
            siteService.updateDevicePos(siteId, serial, x, y);

        } catch (ParamException pe) {
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("networkInfo error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Post
    @Mapping("/setdeviceposbatch")
    public Msg setdeviceposbatch(Long siteId, List<DevicePos> pos) {
        Msg m = new Msg();

        LOG.info("http request rec:/api/v1/site/devicepos {} ", siteId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            // The whole position list is handed to the service in one call; the list itself is not
            // checked here.
            siteService.updateDevicePos(siteId, pos);

        } catch (ParamException pe) {
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("networkInfo error", e);
        }
        return m;
    }

    @Post
    @Mapping("/setCoreSwitch")
    public Msg setCoreSwitch(Long siteId, String serial) {
        Msg m = new Msg();

        LOG.info("http request rec:/api/v1/site/setCoreSwitch {} ", siteId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            // Business refusals from the service arrive as FlowException and are returned as its
            // Msg; the serial is not checked here.
            siteService.setCoreSwitch(siteId, serial);
        } catch (FlowException e) {
            m = e.getMsg();
        } catch (ParamException pe) {
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("networkInfo error", e);
        }
        return m;
    }

    @Post
    @Mapping("/unsetCoreSwitch")
    public Msg unsetCoreSwitch(Long siteId, String serial) {
        Msg m = new Msg();

        LOG.info("http request rec:/api/v1/site/setCoreSwitch {} ", siteId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            // Unlike setCoreSwitch there is no FlowException branch, so a FlowException from the
            // service ends in the general branch and is only logged.
            siteService.unsetCoreSwitch(siteId, serial);
        } catch (ParamException pe) {
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("networkInfo error", e);
        }
        return m;
    }


    //add, edit, delete, deviceListForLocation
    @Post
    @Mapping("/addLocation")
    public Msg addLocation(Long siteId, String name, String image, List<String> serials) {
        // Name and image are required; serials may be null and is passed through as the devices to
        // attach to the new location.
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/addLocation {} ", siteId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            checkObjectParamNull(name, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(image, ErrorCode.PARAM_ERROR);
            siteService.addLocation(siteId, name, image, serials);
        } catch (FlowException e) {
            m = e.getMsg();
        } catch (ParamException pe) {
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("networkInfo error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    @Post
    @Mapping("/editLocation")
    public Msg editLocation(Long siteId, Long locationId, String name, String image, List<String> serials) {
        // Both the site id and the location id must be non-zero; service refusals come back
        // through FlowException.
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/editLocation {} ", siteId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            checkNumberParamNullOrZore(locationId, ErrorCode.SITE_ID_IS_REQUIRED);
            checkObjectParamNull(name, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(image, ErrorCode.PARAM_ERROR);
            siteService.editLocation(siteId, locationId, name, image, serials);
        } catch (FlowException e) {
            m = e.getMsg();
        } catch (ParamException pe) {
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("networkInfo error", e);
        }
        return m;
    }

    @Post
    @Mapping("/deleteLocation")
    public Msg deleteLocation(Long locationId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/deleteLocation {} ", locationId);
        try {
            checkNumberParamNullOrZore(locationId, ErrorCode.SITE_ID_IS_REQUIRED);
            // Only the location id is needed; devices linked to it are handled by the service.
            siteService.removeLocation(locationId);
        } catch (ParamException pe) {
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("networkInfo error", e);
        }
        return m;
    }

    @Get
    @Mapping("/deviceListForLocation")
    public Msg deviceListForLocation(Long siteId, Long locationId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/deviceListForLocation {} {} ", siteId, locationId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            // locationId is not checked and may reach the service as null.
            List<Device> devices = siteService.deviceListForLocation(siteId, locationId);
            m.put("devices", devices);
        } catch (ParamException pe) {
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("networkInfo error", e);
        }
        return m;
    }

    @Get
    @Mapping("/locations")
    public Msg locations(Long siteId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/locations {} ", siteId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            // Locations are returned as DTOs under "locations"; exportSite uses
            // siteService.exlocations instead for the stored form.
            List<SiteLocationDTO> locations = siteService.locations(siteId);

            m.put("locations", locations);

        } catch (ParamException pe) {
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("networkInfo error", e);
        }
        return m;
    }

    @Get
    @Mapping("/getTimesetting")
    public Msg getTimesetting(Long siteId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/getTimesetting {} ", siteId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            TimeSettingDTO timeSetting = siteService.getTimesetting(siteId);
            if (timeSetting != null) {
                // The stored string form of the SNTP settings is cleared before returning, so
                // clients see only the structured fields. setTimesetting fills that string field
                // from the structured one.
                timeSetting.setSntpstr(null);
                m.put("timesetting", timeSetting);
            }
        } catch (ParamException pe) {
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("networkInfo error", e);
        }
        return m;
    }

    @Delete
    @Mapping("/deleteTimesetting")
    public Msg delTimesetting(Long siteId) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/delTimesetting {} ", siteId);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.SITE_ID_IS_REQUIRED);
            // The delete result is not returned; success is reported unless an exception occurs,
            // and a general exception is only logged.
            siteService.deleteTimesetting(siteId);
        } catch (ParamException pe) {
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("networkInfo error", e);
        }
        return m;
    }

    @Post
    @Mapping("/setTimesetting")
    public Msg setTimesetting(TimeSettingDTO dto) {
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/setTimesetting {} ", dto);
        try {
            checkNumberParamNullOrZore(dto.getSiteId(), ErrorCode.SITE_ID_IS_REQUIRED);
            // The structured SNTP settings are serialized to JSON and stored in sntpstr, then sntp
            // is cleared so only the string is saved. If sntp is null, stringify gives "null", and
            // sntpstr keeps whatever the client sent.
            String sntpstr = ONode.stringify(dto.getSntp());
            if (!StringUtil.isEmpty(sntpstr) && !"null".equalsIgnoreCase(sntpstr)) {
                dto.setSntpstr(sntpstr);
            }
            dto.setSntp(null); //不存储该字段
            m = siteService.setTimesetting(dto);
        } catch (ParamException pe) {
            return pe.getMsg();
        } catch (Exception e) {
            LOG.error("networkInfo error", e);
            m.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return m;
    }

    /**
     * Locks or unlocks the site.
     *
     * @param siteId             -> ID of the site which has to be locked
     * @param setLock            -> Switch for user to if they want to lock or unlock the respective site.
     * @param uiEncodedPassword  -> password provided by user in order to perform this operation.
     * @return
     */
    @Post
    @Mapping("/changeSiteLock")
    public Msg changeSiteLock(Long siteId, Boolean setLock, String uiEncodedPassword) {
        // The service receives the decrypted password to authorize the lock change. All parameter
        // errors, including the exception's own code, are reported as PARAM_ERROR, not as the Msg
        // from the exception.
        Msg returnMsg = new Msg();
        LOG.info("http request rec:/ac/api/v1/site/changeSiteLock siteId: {}, setLock: {}", siteId, setLock);
        try {
            // check param
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(setLock, ErrorCode.PARAM_ERROR);
            checkObjectParamNull(uiEncodedPassword, ErrorCode.PARAM_ERROR);

            // decrypt the password
            final String decodedPassword = AESDecryption.decrypt(Constants.getVerionUiMd5(), uiEncodedPassword);
            // The decrypted value is checked again, so a decryption that yields null is rejected
            // as PARAM_ERROR.
            checkObjectParamNull(decodedPassword, ErrorCode.PARAM_ERROR);

            // call the service for lock/unlock
            returnMsg = siteService.changeSiteLock(siteId, setLock, decodedPassword);
        } catch (IllegalArgumentException illegalArgumentException) {
            LOG.error("handled IllegalArgumentException at /ac/api/v1/site/changeSiteLock: ", illegalArgumentException);
            returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
        } catch (ParamException pe) {
            LOG.error("handled param exception at /ac/api/v1/site/changeSiteLock: ", pe);
            returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
        } catch (Exception e) {
            LOG.error("handled general exception at /ac/api/v1/site/changeSiteLock: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }

        return returnMsg;
    }


    /**
     * Checks through the site service whether user management is supported.
     *
     * @param siteId : id of the site.
     * @param type   : device type to check.
     * @return a message object (Msg) containing the result of the operation
     */
    @Get
    @Mapping("/isUserManagementSupported")
    public Msg isUserManagementSupported(Long siteId, Integer type) {
        // On success the service's Msg is returned directly; only parameter and general errors
        // build the local Msg.
        Msg returnMsg = new Msg();
        LOG.info("http request rec:/ac/api/v1/site/isUserManagementSupported siteId: {}, type: {}", siteId, type);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);

            checkObjectParamNull(type, ErrorCode.PARAM_ERROR);

            return siteService.fwValidationForUserManagement(siteId, type);
        } catch (ParamException pe) {
            LOG.error("handled param exception at /ac/api/v1/site/isUserManagementSupported: ", pe);
            returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
        } catch (Exception e) {
            LOG.error("handled general exception at /ac/api/v1/site/isUserManagementSupported: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }

    @Get
    @Mapping("/checkPassRule")
    public Msg checkPassRule(Long siteId) {
        // Reports whether the stored site password meets the password format rule; the response
        // code alone carries the result.
        Msg m = new Msg();
        LOG.info("http request rec:/api/v1/site/checkPassRule {} ", siteId);
        try {
            // A null or zero siteId falls back to ComponentManager.currentSiteId, as in
            // changeSitePwd.
            if (siteId == null || siteId == 0L) siteId = ComponentManager.currentSiteId;
            Site site = siteService.findSiteById(siteId);

            // The stored password is decoded with Constants.getVerionMd5(), a different key source
            // from the Constants.getVerionUiMd5() used for passwords sent by the UI.
            String sitePass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), site.getSitePassword());

            boolean passCheck = LoginUtil.getPasswordFormatCheck(sitePass);

            // A password failing LoginUtil.getPasswordFormatCheck sets
            // AP_PASSWORD_NOT_FULFILLED_THE_REQUIREMENT. Exceptions are only logged, so the
            // response then carries no error code.
            if (!passCheck) m.setRespCode(ErrorCode.AP_PASSWORD_NOT_FULFILLED_THE_REQUIREMENT);

        } catch (Exception e) {
            LOG.error("checkPassRule error", e);
        }
        return m;
    }

    @Post
    @Mapping("/changeTopologyPreference")
    public Msg changeTopologyPreference(Long siteId, String topologyPreference) {
        // The topology preference string is passed to the service unchecked.
        // IllegalArgumentException and parameter errors both map to PARAM_ERROR.
        Msg returnMsg = new Msg();
        LOG.info("http request rec:/ac/api/v1/site/changeTopologyPreference siteId: {},topologyPreference : {}", siteId, topologyPreference);
        try {
            checkNumberParamNullOrZore(siteId, ErrorCode.PARAM_ERROR);

            returnMsg = siteService.changeTopologyPreference(siteId, topologyPreference);
        } catch (IllegalArgumentException illegalArgumentException) {
            LOG.error("handled IllegalArgumentException at /ac/api/v1/site/changeSiteLock: ", illegalArgumentException);
            returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
        } catch (ParamException pe) {
            LOG.error("handled param exception at /ac/api/v1/site/changeSiteLock: ", pe);
            returnMsg.setRespCode(ErrorCode.PARAM_ERROR);
        } catch (Exception e) {
            LOG.error("handled general exception at /ac/api/v1/site/changeSiteLock: ", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }

        return returnMsg;
    }
}
