/*
 * Manages a site's wireless setup: SSID and MPSK rows in the ssid and mpsk tables, RADIUS
 * settings, AP location records, and live reads from the site's access points. createSSID,
 * updateSSID, deleteSSID and the RADIUS add and delete paths share one pattern. They check limits
 * and uniqueness against the site's stored rows, then build nested system maps. Next they push
 * those maps to each eligible AP in parallel through SwitchInterface, using MultiThreadImpl tasks
 * whose result map holds success and failure lists. They write the database only once at least one
 * AP accepted, or when no AP qualifies. Most methods report problems as codes in the returned Msg:
 * a FlowException contributes its own Msg and SQL errors become DB_EXCEPTION, while per-AP
 * failures are listed by serial. Every query goes through the shared db1 context.
 */
package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.MPSK;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.RadiusDTO;
import com.torvilor.avcontroller.dto.SSID;
import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.request.ProxyRequest;
import com.torvilor.avcontroller.pojo.ApLocation;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.SsidMpsk;
import com.torvilor.avcontroller.pojo.Wireless;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.ProfileService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.WirelessService;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.wireless.WirelessUtil;
import com.torvilor.exceptions.FlowException;

import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.noear.snack.ONode;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.solon.data.annotation.Tran;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class WirelessServiceImpl implements WirelessService {

    private static Logger LOG = LoggerFactory.getLogger(WirelessServiceImpl.class);

    /**
     * Database context copied from Config when the component is created; every table read and
     * write in this class goes through it.
     */
    DbContext db1 = Config.db1;

    @Inject
    SiteService siteService;

    @Inject
    ProfileService profileService;

    /**
     * Gateway to the access points: every push, delete, proxied GET and client-count query sent to
     * a device goes through this interface.
     */
    @Inject
    SwitchInterface switchInterface;

    @Inject
    private DeviceService deviceService;

    /**
     * Builds one SsidMpsk per SSID of the site, each carrying its MPSK rows and the site profiles
     * whose VLANs match the SSID. For MPSK SSIDs, profile mappings are filled only when
     * getProfileList is true, and then missing MPSKs, VLANs or matching profiles abort the whole
     * call with FAILED_TO_GET_REQ_SSID_DATA. With the flag false the SSID is still returned, with
     * its MPSKs and no mappings. Non-MPSK SSIDs are matched on their single VLAN whatever the flag
     * is.
     */
    @Override
    public Msg getSsidList(Long siteId, Boolean getProfileList) {
        Msg msg = new Msg();

        // List of SsidMpsk class having Profile to VLAN mapping & MPSK list
        List<SsidMpsk> ssidMpskList = new ArrayList<>();

        try {
            // An unknown site, or a result without an id, aborts before any table is read, and the
            // FlowException's Msg becomes the response.
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }

            // Get SSID list for requested site
            List<SSID> ssidList = db1.table("ssid").whereEq("site_id", siteId).selectList("*", SSID.class);
            // Get MPSK list for requested site
            List<MPSK> mpskList = db1.table("mpsk").whereEq("site_id", siteId).selectList("*", MPSK.class);
            LOG.info("mpskList-> {}", mpskList);
            LOG.info("ssidList-> {}", ssidList);

            // Iterate through all SSIDs of site
            for (SSID ssid : ssidList) {
                // Both lists below start empty, so a non-MPSK SSID always ends with an empty MPSK
                // list, and an MPSK SSID ends with no profile mappings when getProfileList is
                // false.
                SsidMpsk ssidMpsk = new SsidMpsk(ssid);
                List<SsidMpsk.ProfileMapping> profileMappingList = new ArrayList<>(); // List of Profile to VLAN mapping
                List<MPSK> mpskListForSSID = new ArrayList<>();

                // Proceed only if SSID supports MPSK
                if (ssid.getIsMPSK() == 1) {
                    // Get the list of mpsk for current SSID
                    mpskListForSSID = mpskList.stream().filter(mpsk -> mpsk.getSsidId() == ssid.getId())
                            .collect(Collectors.toList());
                    // Get the list of vlans for current SSID MPSK's
                    List<Integer> vlanList = mpskListForSSID.stream().map(mpsk -> mpsk.getVlan())
                            .collect(Collectors.toList());
                    // vlanList follows MPSK order and may hold duplicates; only membership tests
                    // are made against it.
                    LOG.info("getSsidList: vlanList-> {}", vlanList);

                    // Get list of profiles added to current site
                    List<SiteProfileDTO> siteProfilesList = profileService.siteProfilelist(siteId);
                    // Filter profile list based on valid vlans of ssid by checking respective
                    // fields
                    List<SiteProfileDTO> profilesList = siteProfilesList.stream().filter(
                            profile -> vlanList.contains(profile.getVlanId())
                                    || vlanList.contains(profile.getControlVlanId())
                                    || vlanList.contains(profile.getAudioVlanId())
                                    || (profile.getVlans().stream().anyMatch(s -> vlanList.contains(s.getVlanId()))))
                            .collect(Collectors.toList());

                    // A profile is kept when its vlanId, controlVlanId or audioVlanId, or any
                    // entry of its VLAN list, is one of the SSID's MPSK VLANs. Example: MPSK VLANs
                    // [10, 20] keep a profile whose audio VLAN is 20 and drop one whose only VLANs
                    // are 30 and 40.
                    LOG.info("profilesList-> {}", profilesList);
                    LOG.info("mpskListForSSID-> {}", mpskListForSSID);

                    // Validate if the fetched data is not empty/null
                    if (vlanList == null || profilesList == null || mpskListForSSID.isEmpty() || vlanList.isEmpty()
                            || profilesList.isEmpty()) {
                        // With getProfileList false this branch does nothing, so the SSID is still
                        // added below with its MPSKs and an empty mapping list.
                        if (getProfileList) {
                            LOG.error("Failed to fetch required data for SSID.");
                            throw new FlowException(ErrorCode.FAILED_TO_GET_REQ_SSID_DATA);
                        }
                    }

                    // Add profile which are part of current site
                    else if (getProfileList) {
                        // Sets the profile name and color to Profile Mapping List & if, VLAN created
                        // has vlan match in profile it will set it to Profile Mapping List
                        profilesList.forEach(profile -> {
                            LOG.debug("Profile-> {}", profile);

                            SsidMpsk.ProfileMapping ssidSiteProfileData = new SsidMpsk.ProfileMapping();
                            ssidSiteProfileData.setProfileName(profile.getProfileName());
                            ssidSiteProfileData.setColor(profile.getColor());
                            // The mapping VLAN is the first non-zero of vlanId, controlVlanId and
                            // audioVlanId, in that order, even if the profile matched through a
                            // different field. Example: vlanId 0, control 5, audio 20 with MPSK
                            // VLAN 20 gives VLAN 5. Only when all three are zero and the template
                            // is in MULTI_VLAN_PROFILES is the VLAN list searched, and then the
                            // last entry that is an MPSK VLAN wins.
                            if (profile.getVlanId() != 0) {
                                ssidSiteProfileData.setVlan(profile.getVlanId());
                            } else if (profile.getControlVlanId() != 0) {
                                ssidSiteProfileData.setVlan(profile.getControlVlanId());
                            } else if (profile.getAudioVlanId() != 0) {
                                ssidSiteProfileData.setVlan(profile.getAudioVlanId());
                            } else if (Constants.MULTI_VLAN_PROFILES.contains(profile.getProfileTemplateId())) {
                                profile.getVlans().forEach(s -> {
                                    if (vlanList.contains(s.getVlanId())) {
                                        ssidSiteProfileData.setVlan(s.getVlanId());
                                    }
                                });
                            }
                            profileMappingList.add(ssidSiteProfileData);
                        });
                    }
                }
                // Else the SSID does not support MPSK
                else {

                    // Iterate through all profiles added to site if it matches vlan of current Non
                    // Mpsk SSID
                    List<SiteProfileDTO> siteProfile = profileService.siteProfilelist(siteId);

                    // The profile list is fetched again for each non-MPSK SSID. A profile matches
                    // when one of its three VLAN fields equals the SSID VLAN. Only when none does
                    // is a multi-VLAN template's list checked, and that adds one mapping per list
                    // entry equal to the SSID VLAN. Every mapping made here carries the SSID VLAN.
                    if (siteProfile != null) {
                        siteProfile.forEach(prof -> {
                            if ((prof.getVlanId() == ssid.getVlan()) || (prof.getAudioVlanId() == ssid.getVlan())
                                    || (prof.getControlVlanId() == ssid.getVlan())) {
                                SsidMpsk.ProfileMapping ssidSiteProfileData = new SsidMpsk.ProfileMapping();
                                ssidSiteProfileData.setProfileName(prof.getProfileName());
                                ssidSiteProfileData.setColor(prof.getColor());
                                ssidSiteProfileData.setVlan(ssid.getVlan());
                                profileMappingList.add(ssidSiteProfileData);
                            } else if (Constants.MULTI_VLAN_PROFILES.contains(prof.getProfileTemplateId())) {
                                prof.getVlans().forEach(vlan -> {
                                    if (vlan.getVlanId() == ssid.getVlan()) {
                                        SsidMpsk.ProfileMapping ssidSiteProfileData = new SsidMpsk.ProfileMapping();
                                        ssidSiteProfileData.setProfileName(prof.getProfileName());
                                        ssidSiteProfileData.setColor(prof.getColor());
                                        ssidSiteProfileData.setVlan(ssid.getVlan());
                                        profileMappingList.add(ssidSiteProfileData);
                                    }

                                });
                            }
                        });
                    }

                    else if (getProfileList) {
                        // Reached only when the profile service returns null; an empty list just
                        // yields no mappings and no error.
                        LOG.error("Failed to fetch required data for SSID.");
                        throw new FlowException(ErrorCode.FAILED_TO_GET_REQ_SSID_DATA);
                    }
                }

                ssidMpsk.setMpskList(mpskListForSSID);
                ssidMpsk.setProfileMappingList(profileMappingList);
                ssidMpskList.add(ssidMpsk);
            }

            LOG.info("getSsidList: {}", ssidMpskList);
            // The finished list goes under ssidMpskList; any exception above skips this put, so
            // error responses lack the key.
            msg.put("ssidMpskList", ssidMpskList);
        } catch (SQLException e) {
            e.printStackTrace();
            // The catch pattern used across this class: an SQL error keeps the fresh Msg and only
            // sets DB_EXCEPTION, while a FlowException replaces the whole Msg with the one it
            // carries.
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException fe) {
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            msg = fe.getMsg();
        }
        return msg;
    }

    /**
     * Creates the site's first SSID, flagged as global, together with its single global MPSK. Only
     * database rows are written; no AP is contacted. The SSID must be inserted first, because its
     * generated id links the MPSK row to it.
     */
    @Override
    @Tran
    public Msg validateAndCreateGlobalSSID(Site site, Wireless wireless) {
        Msg msg = new Msg();
        try {
            LOG.info("wirelessServiceImpl -> validateAndCreateGlobalSSID : site: {}, wireless:{}", site, wireless);

            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }

            long count = db1.table("ssid").whereEq("site_id", site.getId()).selectCount();
            LOG.info("Current SSID count for the site {}:->{}", site.getId(), count);

            // Any existing SSID row, global or not, is treated as inconsistent data, so the global
            // SSID can only be created on a site with no SSIDs.
            if (count != 0) {
                throw new FlowException(ErrorCode.INCONSISTENT_SSID_DATA_PRESENT);
            }

            // insert returns the generated key; a value of 0 is taken as failure, and the key is
            // passed to createGlobalSSIDMpsk as the MPSK's ssid id.
            long ssidId = db1.table("ssid").setEntity(createGlobalSSID(site, wireless)).insert();
            if (ssidId == 0) {
                throw new FlowException(ErrorCode.FAILED_TO_CREATE_GLOBAL_SSID);
            }
            // A failed MPSK insert reports its own error code, distinct from the SSID failure
            // above.
            long mpskCheck = db1.table("mpsk").setEntity(createGlobalSSIDMpsk(ssidId, site, wireless)).insert();
            if (mpskCheck == 0) {
                throw new FlowException(ErrorCode.FAILED_TO_CREATE_GLOBAL_SSID_MPSK);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException fe) {
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            msg = fe.getMsg();
        }
        return msg;
    }

    /**
     * Renames the global SSID and changes the name and passphrase on its key-1 MPSK, then hands
     * the SSID and its full MPSK list to updateSSID with isSiteEdit true, so the change is pushed
     * to the site's APs. If the site has no global SSID yet, it creates one instead through
     * validateAndCreateGlobalSSID.
     */
    @Override
    @Tran
    public Msg validateAndEditGlobalSSID(Site site, Wireless wireless) {
        Msg msg = new Msg();
        try {
            LOG.info("wirelessServiceImpl -> validateAndEditGlobalSSID");

            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }

            SSID ssid = db1.table("ssid").whereEq("site_id", site.getId()).andEq("is_global_ssid", 1)
                    .selectItem("*", SSID.class);
            LOG.info("Global SSID for the site {}:->{}", site.getId(), ssid);

            // A missing row, or one without an id, means no global SSID exists yet; the create
            // call's Msg is returned as it is.
            if (ssid == null || ssid.getId() == null) {
                msg = validateAndCreateGlobalSSID(site, wireless);
            } else {
                List<MPSK> mpskList = db1.table("mpsk").whereEq("site_id", site.getId()).andEq("ssid_id", ssid.getId())
                        .selectList("*", MPSK.class);
                LOG.info("Global SSID MPSK List {}", mpskList);

                ssid.setSsidName(wireless.getSsidName());
                // Only the MPSK with key id 1 is edited, the key id createGlobalSSIDMpsk gives the
                // global MPSK. The other MPSKs are passed on unchanged, so they stay in the list
                // that updateSSID compares against the stored rows.
                mpskList.forEach(mpsk -> {
                    if (mpsk.getMpskKeyId() == 1) {
                        mpsk.setSsidName(wireless.getSsidName());
                        mpsk.setPassphrase(wireless.getPassphrase());
                    }
                });
                LOG.info("Global SSID after update: {}", ssid);
                LOG.info("Global SSID MPSK List after update: {}", mpskList);
                // updateSSID reloads the site's devices and rows itself, so the edited objects
                // here are only the requested state.
                msg = updateSSID(ssid, mpskList, true);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException fe) {
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            msg = fe.getMsg();
        }
        return msg;
    }

    /**
     * Builds the fixed global SSID: index 1 on VAP 0, VAP status on, MPSK on, VLAN 1, 2.4 and 5
     * GHz on, 6 GHz off, and 11r and 11k/v status on. The auth and encryption values are fixed
     * constants.
     */
    private SSID createGlobalSSID(Site site, Wireless wireless) {
        SSID globalSSID = new SSID();
        globalSSID.setSiteId(site.getId());
        globalSSID.setSsidIndex(1);
        globalSSID.setVapIndex(0);
        globalSSID.setVapStatus(1);
        globalSSID.setSsidName(wireless.getSsidName());
        globalSSID.setIsHiddenNetworkName(0);
        globalSSID.setAuthType(32);
        globalSSID.setEncryption(4);
        globalSSID.setIsGlobalSsid(1);
        globalSSID.setIsMPSK(1);
        globalSSID.setVlan(1);
        globalSSID.setOweMode(0);
        globalSSID.setStatus11r(1);
        // The 11r mobility id (size 4) and AES key (size 32) are drawn with no duplicate check
        // against other SSIDs, since this runs only when the site has no SSID rows.
        globalSSID.setMobilityId11r(WirelessUtil.getRandomHexString(4));
        globalSSID.setAES11r(WirelessUtil.getRandomHexString(32));
        globalSSID.setStatus11kv(1);
        globalSSID.setIs_2_4_GHz(1);
        globalSSID.setIs_5_GHz(1);
        globalSSID.setIs_6_GHz(0);
        LOG.info("createGlobalSSID -> SSID Generated -> {}", globalSSID);
        return globalSSID;
    }

    /**
     * Key id 1 is what validateAndEditGlobalSSID and isWirelessConfigured later look up to find
     * the global passphrase. VLAN 1 matches the global SSID's VLAN, and isGlobal marks the row.
     */
    private MPSK createGlobalSSIDMpsk(long ssidId, Site site, Wireless wireless) {
        MPSK globalSSIDMpsk = new MPSK();
        globalSSIDMpsk.setMpskKeyId(1);
        globalSSIDMpsk.setSiteId(site.getId());
        globalSSIDMpsk.setSsidId(ssidId);
        globalSSIDMpsk.setSsidName(wireless.getSsidName());
        globalSSIDMpsk.setKeyName("Global");
        globalSSIDMpsk.setPassphrase(wireless.getPassphrase());
        globalSSIDMpsk.setIsolationType(0);
        globalSSIDMpsk.setVlan(1);
        globalSSIDMpsk.setIsGlobal(1);

        return globalSSIDMpsk;
    }

    /**
     * Removes every SSID and MPSK row of the site from the database only; no AP is contacted. If
     * the SSID delete fails, the MPSK delete is skipped, and the error is only logged, so the
     * caller gets no signal.
     */
    @Override
    public void deleteSiteSSIDs(Long siteId) {
        try {
            db1.table("ssid").whereEq("site_id", siteId).delete();
            db1.table("mpsk").whereEq("site_id", siteId).delete();
        } catch (SQLException e) {
            LOG.error("wirelessServiceImpl deleteSiteSSIDs SQLException: ", e);
        }
    }

    /**
     * Pushes RADIUS settings to APs with no failed login, either every such AP of the site or only
     * the one named by serial. AP status is not checked. The settings are saved once at least one
     * push succeeds, or saved directly when no AP matches. If every push fails,
     * FAILED_TO_ADD_RADIUS is returned and nothing is saved. failDevices is put on the response on
     * every path, and stays empty when no push ran.
     */
    @Override
    public Msg addRadius(RadiusDTO radius,@Nullable String serial) {
        LOG.info("WirelessServiceImpl create radius : {}", radius);
        Msg msg = new Msg();
        // The database copy holds only the site, auth flag and server fields. The untouched
        // request, including its id, goes to the APs and decides insert versus update in
        // configRadiusToDB.
        RadiusDTO radiusDto = createRadiusDTO(radius);
        ArrayList<String> failDevices =new ArrayList<String>();
        try {
            List<Device> apDevices;
            // A serial that belongs to another site, or whose login failed, matches nothing, so
            // the settings fall through to the direct database save below.
            if(serial==null) {
            // List of APs on the site where device_type = AP and failed_login = 0
               apDevices = db1.table("device").whereEq("device_type", "AP").
                    andEq("site_id", radius.getSiteId()).andEq("failed_login", 0).
                    selectList("*", Device.class);
            }else{
                // List of AP on the site where serial = {{serial}},failed_login = 0 & site_id= {{siteId}}
                 apDevices = db1.table("device").whereEq("serial", serial)
                        .andEq("site_id", radius.getSiteId()).andEq("failed_login", 0)
                        .selectList("*", Device.class);
            }

            MultiThreadImpl multiThread =new MultiThreadImpl ();
            ArrayList<Callable<Msg>> callableArrayList =new ArrayList<Callable<Msg>> ();

            if (apDevices != null && !apDevices.isEmpty()) {
                for (Device device: apDevices){
                    // Each task tags the AP's response with its serial, so results can be told
                    // apart after the parallel run.
                    Callable <Msg>  callable = () -> {
                        LOG.info("MultiThreadImpl addRadius {}", device.getSerial());

                        Msg addRadiusResponse = switchInterface.createRadius(device.getSerial(),radius);
                        addRadiusResponse.put("serial", device.getSerial());
                        return addRadiusResponse;
                    };
                    callableArrayList.add(callable);
                }
                Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
                // The result map's successMsg list decides whether to save; the fail entry is read
                // into failDevices before the check, so it is still returned when every AP failed.
                ArrayList<Msg> successDeviceList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("successMsg");
                failDevices =  (ArrayList)((HashMap) msgMultiThread.get("result")).get("fail");
                if (successDeviceList.isEmpty()) {
                    LOG.error("addRadius: Failed to add/update radius configs to AP device(s)");
                    throw new FlowException(ErrorCode.FAILED_TO_ADD_RADIUS);
                }else{
                    // The database write comes only after the push results are known, so stored
                    // settings never precede a fully failed push.
                    long radiusId = configRadiusToDB(radius, radiusDto);
                    LOG.info("WirelessServiceImpl create radius successDeviceList : {}", radiusId);
                    msg.setRespCode(ErrorCode.SUCCESS);
                }
            } else{
                // If no AP added to site - Add Radius/Radius802Auth Config to DB
                long radiusId = configRadiusToDB(radius, radiusDto);
                LOG.info("WirelessServiceImpl create radius else : {}", radiusId);
                msg.setRespCode(ErrorCode.SUCCESS);
            }
        }catch (SQLException ex) {
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException fe) {
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            msg = fe.getMsg();
        }
        LOG.info("WirelessServiceImpl addRadius {}", ONode.stringify(msg)); 
        msg.put("failDevices", failDevices);
        return msg;
    }

    /**
     * A positive id updates that row, otherwise a new row is inserted. The caller only logs the
     * returned value.
     */
    private long configRadiusToDB(RadiusDTO radius, RadiusDTO radiusDto) throws SQLException {
        long radiusId;
        // A positive id on the request updates that row by id; a missing or non-positive id
        // inserts a new row.
        if (radius.getId() != null && radius.getId() > 0) {
            radiusId = db1.table("radius").whereEq("id", radius.getId()).setEntity(radiusDto).
                    update();
        } else {
            radiusId = db1.table("radius").setEntity(radiusDto).insert();
        }
        return radiusId;
    }

    /**
     * Puts the site's RADIUS row under radius802Auth only when one with an id is found; otherwise
     * the key is absent and the code is left as created. findRadiusBySite returns an empty DTO on
     * an SQL error, so a database failure looks the same as no configuration here. Any other
     * exception sets UNKONOW_ERROR.
     */
    @Override
    public Msg getRadiusBySite(long siteId) {
        LOG.info("WirelessServiceImpl getRadiusBySite {}",siteId);
        Msg msg =new Msg();
        RadiusDTO radius = new RadiusDTO();
        try{
            radius = findRadiusBySite(siteId);
            LOG.info("WirelessServiceImpl getRadiusBySite radius {}", radius);
            // The id check covers both a null result and the empty DTO returned after an SQL
            // error.
            if(radius !=null && radius.getId() != null){
                LOG.info("radiusDetails {}",radius);
                msg.put("radius802Auth", radius);
            }
        }catch (Exception e){
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        LOG.info("WirelessServiceImpl radiusDetails site {}",radius);
        LOG.info("WirelessServiceImpl getRadiusBySite {}",msg);
        return msg;
    }

    /**
     * Removes the stored RADIUS settings from the online APs of the record's site (status 1, no
     * failed login). The row is deleted once any AP accepted, or directly when the site has no
     * such AP. When every AP fails, the row stays, the failures are listed under failedDevices,
     * and the response code is left unchanged. An unknown id surfaces as the RuntimeException
     * thrown by findRadiusById, which only SQLException handling here does not catch.
     */
    @Override
    public Msg deleteRadiusInfo(RadiusDTO radiusDto) {
        LOG.info("WirelessServiceImpl radius delete radius_id : {}", radiusDto.getId());
        Msg msg =new Msg();
        try{
            RadiusDTO radius = findRadiusById(radiusDto.getId());
            LOG.info("WirelessServiceImpl delete radiusById {} ", radius);
            // findRadiusById returns null after an SQL error; turning that into an SQLException
            // routes it to DB_EXCEPTION.
            if (radius == null) {
                throw new SQLException("Failed to read radius info");
            }
            // The AP list uses the stored row's site id, not anything from the request DTO.
            List<Device> apDevices =db1.table("device").whereEq("device_type", "AP").andEq("site_id", radius.getSiteId())
                    .andEq("status", 1).andEq("failed_login", 0).selectList("*", Device.class);

            MultiThreadImpl multiThread =new MultiThreadImpl ();
            ArrayList<Callable<Msg>> callableArrayList =new ArrayList<Callable<Msg>> ();
            HashMap<String,Object> failedDevices =new HashMap<>();

            if (apDevices != null && !apDevices.isEmpty()) {
                for (Device device: apDevices){
                    Callable <Msg>  callable = () -> {
                        LOG.info("MultiThreadImpl deleteRadiusInfo {}", device.getSerial());
                        // The AP delete call receives the request DTO, while the stored row only
                        // supplies the site.
                        Msg radiusDelResponse = switchInterface.deleteRadius(device,radiusDto);
                        radiusDelResponse.put("serial", device.getSerial());
                        return radiusDelResponse;
                    };
                    callableArrayList.add(callable);
                }
                Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
                ArrayList<Msg> successDeviceList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("successMsg");
                // The row is deleted if even one AP removed the settings; APs that failed keep
                // them and are reported below.
                if (!successDeviceList.isEmpty()) {
                    db1.table("radius").whereEq("id", radiusDto.getId()).delete();
                }
                // Failures here come from the failMsg entry, and each carries the serial added in
                // its task, which keys failedDevices.
                ArrayList<Msg> failDeviceList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("failMsg");
                for (Msg failMsg : failDeviceList) {
                    LOG.error("MultiThreadImpl deleteRadiusInfo failMsg {}", failMsg);
                    String serial = (String) failMsg.get("serial");
                    LOG.error("deleteRadiusInfo failed for {}", serial);
                    failedDevices.put(serial, failMsg);
                }
            }else{
                // If no AP added to site - Delete Radius Config from DB
                db1.table("radius").whereEq("id", radiusDto.getId()).delete();
            }
            msg.put("failedDevices", failedDevices);
        }catch (SQLException ex) {
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        }
        LOG.info("WirelessServiceImpl deleteRadiusInfo {}",ONode.stringify(msg));
        return msg;
    }


    /**
     * Returns the stored row, or null after an SQL error, which is logged at debug level only. A
     * missing row, or one without an id, becomes a RuntimeException wrapping RADIUS_NOT_EXISTS, so
     * callers that want to handle an unknown id must catch unchecked exceptions.
     */
    public RadiusDTO findRadiusById(long id) {
        RadiusDTO radius = null;
        try {
            radius = db1.table("radius").whereEq("id", id).selectItem("*", RadiusDTO.class);
            LOG.debug("WirelessServiceImpl findRadiusById radius details from db {}", radius);
            if (radius == null || radius.getId() == null) {
                throw new FlowException(ErrorCode.RADIUS_NOT_EXISTS);
            }
        }catch (SQLException throwable){
            LOG.debug("WirelessServiceImpl findRadiusById SQLException",throwable);
        }catch (FlowException e) {
            throw new RuntimeException(e);
        }
        return radius;
    }

    /**
     * Returns the row selectItem finds for the site. On an SQL error the empty DTO created first
     * is returned, so callers should check getId rather than only null.
     */
    @Override
    public RadiusDTO findRadiusBySite(long siteId) {
        RadiusDTO radius = new RadiusDTO();
        try{
            radius = db1.table("radius").whereEq("site_id", siteId).selectItem("*", RadiusDTO.class);
            LOG.info("WirelessServiceImpl findRadiusBySite radius details from db {}",radius);
        }catch (SQLException throwable){
            LOG.info("WirelessServiceImpl findRadiusById SQLException",throwable);
        }
        return radius;
    }

    /**
     * Copies only site id, auth flag and the primary and secondary server fields. The id is left
     * unset, so the same DTO serves both insert and the id-filtered update in configRadiusToDB.
     */
    private RadiusDTO createRadiusDTO(RadiusDTO radius) {
        RadiusDTO radiusReq = new RadiusDTO();
        radiusReq.setSiteId(radius.getSiteId());
        radiusReq.setRadiusAuth(radius.isRadiusAuth());
        radiusReq.setPriIpAddr(radius.getPriIpAddr());
        radiusReq.setPriPort(radius.getPriPort());
        radiusReq.setPriSecretKey(radius.getPriSecretKey());
        radiusReq.setSndIpAddr(radius.getSndIpAddr());
        radiusReq.setSndPort(radius.getSndPort());
        radiusReq.setSndSecretKey(radius.getSndSecretKey());
        LOG.info("createRadiusDTO Radius Creation {}", radiusReq);
        return radiusReq;
    }

    /**
     * Validates a new SSID and its MPSKs against the site's stored rows, then builds the SSID and
     * MPSK config maps. Building them assigns the SSID index, VAP index, 11r keys and MPSK key ids
     * directly on the passed objects. The maps are pushed to every online AP, and the rows are
     * inserted once one AP accepts or when no AP is online. Per-AP failures are returned by serial
     * under failedDevices.
     */
    @Override
    @Tran
    public Msg createSSID(SSID ssid, List<MPSK> mpskList) {
        Msg msg = new Msg();
        try {
            // List of APs on the site where device_type = AP, failed_login = 0 and status = 1
            List<Device> apDeviceList = db1.table("device")
                    .whereEq("status", 1)
                    .andEq("site_id", ssid.getSiteId())
                    .andEq("failed_login", 0)
                    .andEq("device_type", "AP")
                    .selectList("*", Device.class);

            // List of existing SSID's for the current site
            List<SSID> ssidDbList = db1.table("ssid").whereEq("site_id", ssid.getSiteId()).selectList("*", SSID.class);
            LOG.info("createSSID: ssidDbList: {}", ssidDbList);
            // List of existing MPSK's for the current site
            List<MPSK> mpskDbList = db1.table("mpsk").whereEq("site_id", ssid.getSiteId()).selectList("*", MPSK.class);
            // The checks below run in order, and the first one to fail decides the error: site
            // SSID count, site MPSK count (MPSK SSIDs only), MPSKs in this request, then guest
            // with MPSK. Example: with MAX_SSID_LIMIT rows already stored, the SSID limit error
            // wins even when the request's MPSK list is also too long. The site MPSK check counts
            // stored rows only.
            LOG.info("createSSID: mpskDbList: {}", mpskDbList);

            // Validate if the SSID count is within the allowed limit
            if (ssidDbList.size() >= Constants.MAX_SSID_LIMIT) {
                LOG.error("createSSID: Max SSID limit reached for the current site.");
                throw new FlowException(ErrorCode.MAX_SSID_LIMIT_REACHED);
            }

            // Validate if the MPSK count is within the allowed limit @ site & SSID level
            else if (mpskDbList.size() >= Constants.MAX_MPSK_LIMIT && ssid.getIsMPSK() == 1) {
                LOG.error("createSSID: Max MPSK limit reached for the current site.");
                throw new FlowException(ErrorCode.MAX_MPSK_LIMIT_REACHED);
            } else if (mpskList.size() > Constants.MAX_MPSK_PER_SSID_LIMIT) {
                LOG.error("createSSID: Max MPSK limit reached for the current site.");
                throw new FlowException(ErrorCode.MAX_MPSK_PER_SSID_LIMIT_REACHED);
            }
            // Guest SSID is not for MPSK enabled SSID
            else if (ssid.getIsMPSK() == 1 && ssid.getIsGuestSsid() == 1) {
                LOG.error("createSSID: GuestSSID won't support for MPSK enabled SSID.");
                throw new FlowException(ErrorCode.GUEST_SSID_NOT_SUPPORTED);
            }

            // Counts the site's MPSK-enabled SSIDs. An MPSK SSID is refused once the count reaches
            // MAX_SSID_WITH_MPSK_LIMIT, while non-MPSK SSIDs are not limited by it.
            long ssidWithMpsk = ssidDbList.stream().filter(tmpSsid -> tmpSsid.getSiteId() == ssid.getSiteId() && tmpSsid.getIsMPSK() == 1).count();
            // Validate if for the current site the SSID has less than 4 SSID with MPSK enabled
            if (ssid.getIsMPSK() == 1 && ssidWithMpsk >= Constants.MAX_SSID_WITH_MPSK_LIMIT) {
                LOG.error("createSSID: Reached maximum SSID with MPSK limit for the current site: {}", ssidWithMpsk);
                throw new FlowException(ErrorCode.MAX_SSID_WITH_MPSK_LIMIT_REACHED);
            }

            // Validate if the SSID Name is unique across site
            long sameNameSsidCount = ssidDbList.stream().filter(tmpSsid -> tmpSsid.getSsidName().equals(ssid.getSsidName())).count();
            // The name comparison is exact and case-sensitive; any stored SSID with the same name
            // blocks the create.
            if (sameNameSsidCount >= 1) {
                LOG.error("createSSID: SSID Name should be unique for site.");
                throw new FlowException(ErrorCode.SSID_NAME_SHOULD_BE_UNIQUE);
            }

            // Validate if MPSK list received is unique across site
            if (ssid.getIsMPSK() == 1) {
                // Each requested MPSK must differ from every stored MPSK of the site in VLAN or
                // passphrase. Example: stored (VLAN 10, "a"); a request for (10, "b") passes and
                // one for (10, "a") fails.
                if (!isMpskDbMpskListUniq(mpskList, mpskDbList)) {
                    LOG.error("createSSID: MPSK VLAN & Passphrase needs to be unique across the SSID.");
                    throw new FlowException(ErrorCode.MPSK_VLAN_PASSPHRASE_NEEDS_TO_BE_UNIQUE_SSID);
                }

                // MPSK enabled SSID should have default VLAN id -> 1
                ssid.setEncryption(4);
                // Set before generateCreateSSID runs, so the pushed map and the inserted row carry
                // the same encryption and VLAN.
                ssid.setVlan(1);
            }

            // Get the SSID configuration to be pushed to Engage
            Map<String, Object> ssidRequest = generateCreateSSID(ssid, ssidDbList, 1);
            LOG.info("createSSID -> ssidRequest generated: \n {} ", ssidRequest);
            LOG.info("SSID after generateCreateSSID -> {}", ssid);

            // generateCreateSSID has already written ssidIndex, vapIndex, the 11r and 11k/v status
            // and any 11r keys into ssid, and configSsidMpskToDB inserts those values. mpskRequest
            // stays null for a non-MPSK SSID, whose AP task then skips the MPSK push.
            Map<String, Object> mpskRequest = null;

            // Get the MPSK configuration to be pushed to Engage
            if (ssid.getIsMPSK() == 1) {
                // Passing mpskDbList with isCreate true makes generateCreateMPSK append each new
                // MPSK to it while picking key ids, so this list grows during the call. It must
                // run after generateCreateSSID because the profile key uses the SSID index
                // assigned there.
                mpskRequest = generateCreateMPSK(ssid, mpskList, mpskDbList, true);
            }
            LOG.info("createSSID -> mpskRequest generated: \n {} ", mpskRequest);
            LOG.info("mpskList after generateCreateMPSK -> {}", mpskList);

            // Each AP gets the MPSK push before the SSID push; see configSsidMpsk.
            if (apDeviceList != null && !apDeviceList.isEmpty()) {
                Msg msgMultiThread = configSsidMpsk(ssid, apDeviceList, ssidRequest, mpskRequest);

                ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result"))
                        .get("successMsg");

                // Rows are inserted only after at least one AP took the config. If every AP
                // failed, nothing is stored and FAILED_TO_CREATE_SSID is returned.
                if (successMsgArrayList.isEmpty()) {
                    LOG.error("CREATESSID: Failed to CREATE SSID configs to Engage");
                    throw new FlowException(ErrorCode.FAILED_TO_CREATE_SSID);
                }
                // Insert runs before failures are collected, so the response lists failed serials
                // for an SSID that is already stored.
                configSsidMpskToDB(ssid, mpskList);

                ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result"))
                        .get("failMsg");

                HashMap<String, Object> failedDevices = new HashMap<>();
                // Each failure is keyed by the serial its task added, and its Msg also carries the
                // api tag telling whether the MPSK or SSID call failed.
                for (Msg failMsg : failMsgArrayList) {
                    String serial = (String) failMsg.get("serial");
                    LOG.error("createSSID: MultiThreadImpl createMPSK & createSSID for serial {}, failMsg {}", serial,
                            failMsg);
                    failedDevices.put(serial, failMsg);
                }
                msg.put("failedDevices", failedDevices);
            } else {
                // With no online AP, the rows are stored without any push.
                configSsidMpskToDB(ssid, mpskList);

            }
        } catch (SQLException e) {
            LOG.error("SQL Exception received: {}", e.getMessage());
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException fe) {
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            msg = fe.getMsg();
        }
        return msg;
    }

    /**
     * Inserts the SSID, then each MPSK with the new SSID id and the SSID name written onto it.
     * MPSK insert results are not checked; only an SSID insert returning 0 raises DB_EXCEPTION.
     */
    private void configSsidMpskToDB(SSID ssid, List<MPSK> mpskList) throws SQLException, FlowException {
        long ssidId = db1.table("ssid").setEntity(ssid).insert();
        if (ssidId != 0) {
            // Insert MPSK configs into DB
            if (ssid.getIsMPSK() == 1 && mpskList != null && !mpskList.isEmpty()) {
                for (MPSK mpsk : mpskList) {
                    mpsk.setSsidId(ssidId);
                    mpsk.setSsidName(ssid.getSsidName());
                    db1.table("mpsk").setEntity(mpsk).insert();
                }
            }
        } else {
            LOG.error("Failed to store SSID configs to Engage");
            throw new FlowException(ErrorCode.DB_EXCEPTION);
        }
    }


    /**
     * Builds one task per AP and runs them through createFutureTask, returning its Msg, whose
     * result map holds successMsg and failMsg lists. Within an AP task, the MPSK push runs first
     * and the SSID push runs only if that returned code 0. The task then returns the SSID
     * response, or else the failed MPSK response. Both responses carry serial and api tags, so
     * callers can tell which AP and which call failed.
     */
    private Msg  configSsidMpsk(SSID ssid, List<Device> apDeviceList, Map<String, Object> ssidRequest,
                                    final Map<String, Object> mpskRequest) {
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<Callable<Msg>>();

        for (Device ap : apDeviceList) {
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {
                    LOG.info("createSSID/updateSSID: MultiThreadImpl configSsidMpsk {}", ap.getSerial());
                    Msg mpskResponse = new Msg();
                    if (ssid.getIsMPSK() == 1) {
                        mpskResponse = switchInterface.createMPSK(ap, mpskRequest, false);
                        mpskResponse.put("serial", ap.getSerial());
                        mpskResponse.put("api", "mpsk");
                    }
                    Msg apResponse = new Msg();
                    // For a non-MPSK SSID, mpskResponse is the fresh Msg, so the SSID push depends
                    // on a new Msg reporting code 0.
                    if (mpskResponse.getResp().getRespCode() == 0) {
                        apResponse = switchInterface.createSSID(ap, ssidRequest, false);
                        apResponse.put("serial", ap.getSerial());
                        apResponse.put("api", "ssid");
                        return apResponse;
                    }
                    return mpskResponse;
                }
            };
            callableArrayList.add(callable);
        }
        Msg msgMultiThread =  multiThread.createFutureTask(callableArrayList);
        return msgMultiThread;
    }

    /**
     * Validate if MPSK's in DB and newly created/updated has unique (VLAN &
     * Passphrase)
     *
     * @param mpskList   (MPSK to be created/updated)
     * @param mpskDbList (Existing MPSK's in DB)
     * @return true if no MPSK in mpskList has the VLAN & Passphrase of an MPSK in mpskDbList
     */
    private boolean isMpskDbMpskListUniq(List<MPSK> mpskList, List<MPSK> mpskDbList) {
        // allMatch and noneMatch both return true on empty lists, so an empty request or a site
        // with no stored MPSKs always passes.
        return mpskList.stream().allMatch(mpsk -> mpskDbList.stream()
                .noneMatch(dbMpsk -> dbMpsk.getVlan() == mpsk.getVlan()
                        && dbMpsk.getPassphrase().equals(mpsk.getPassphrase())));
    }

    /**
     * Generates the request map for SSID creation/update
     *
     * @param ssid       SSID to configure
     * @param ssidDbList existing SSIDs of the site
     * @param type       1 = create, 2 = update, 3 = sync
     * @return request map
     */

    private Map<String, Object> generateCreateSSID(SSID ssid, List<SSID> ssidDbList, int type) {
        // Contains ssid config data
        HashMap<String, Object> ssidRequestMap = new HashMap<>();

        // Some values go in as strings through Integer.toString, while mpskStatus, vlanID and
        // clientSeparation go in as the raw values from ssid.
        ssidRequestMap.put("vapProfileStatus", Integer.toString(ssid.getVapStatus()));
        ssidRequestMap.put("ssid", ssid.getSsidName());
        ssidRequestMap.put("hideNetworkName", Integer.toString(ssid.getIsHiddenNetworkName()));
        ssidRequestMap.put("authenticationType", Integer.toString(ssid.getAuthType()));
        ssidRequestMap.put("encryption", Integer.toString(ssid.getEncryption()));
        ssidRequestMap.put("mpskStatus", ssid.getIsMPSK());
        ssidRequestMap.put("vlanID", ssid.getVlan());
        ssidRequestMap.put("oweMode", Integer.toString(ssid.getOweMode()));
        // Guest SSID is considered as Client Separation
        ssidRequestMap.put("clientSeparation", ssid.getIsGuestSsid());

        // ieee80211w: 2 for OWE or auth type 80/112, 1 for auth type 96, otherwise 0
        if ((ssid.getOweMode() == 1) || (ssid.getAuthType() == 80) || (ssid.getAuthType() == 112)) {
            ssidRequestMap.put("ieee80211w", "2");
        } else if (ssid.getAuthType() == 96) {
            ssidRequestMap.put("ieee80211w", "1");
        } else {
            ssidRequestMap.put("ieee80211w", "0");
        }

        // Enable 11R & 11KV for any auth type other than 0
        if (ssid.getAuthType() != 0) {
            // ssid's 11r and 11k/v status fields are rewritten here to match the auth type, so the
            // row stored later agrees with the pushed map. Auth type 0 turns both off but adds no
            // status keys to the map.
            ssidRequestMap.put("11rStatus", "1");
            ssidRequestMap.put("11kvStatus", "1");
            ssid.setStatus11r(1);
            ssid.setStatus11kv(1);
        } else {
            ssid.setStatus11r(0);
            ssid.setStatus11kv(0);
        }
        ssidRequestMap.put("presharedKey", ssid.getPresharedKey());

        // The finished nesting is system, wlanSettings, wlanSettingTable, ssidSetDetails, SSID<n>,
        // wlan<band>, vap<n-1>, then the settings map. The same vapIndex map object is shared by
        // every enabled band.
        Map<String, Object> system = new HashMap<>();
        Map<String, Object> wlanSettings = new HashMap<>();
        Map<String, Object> wlanSettingTable = new HashMap<>();
        Map<String, Object> ssidSetDetails = new HashMap<>();
        Map<String, Object> ssidIndex = new HashMap<>();
        Map<String, Object> wlanIndex = new HashMap<>();
        Map<String, Object> vapIndex = new HashMap<>();

        // Add is executed
        if (type == 1) {
            // Get the list of ssidIndex/vap index for current site
            // Select the lowest index from the available indexList and set it to ssid
            List<Integer> ssidIndexLIst = ssidDbList.stream().map(tmpSsid -> tmpSsid.getSsidIndex())
                    .collect(Collectors.toList());

            // Generate 11r Mobility ID and AES Key for ssid with Auth type != 0
            if (ssid.getAuthType() != 0) {
                // Get the generated 11r Mobility ID for current site
                String mobilityId11r = generate11rMobilityID(ssidDbList, 4);
                // Generated 11r values are written onto ssid as well as into the map, so the
                // inserted row keeps the keys the APs received. For auth type 0, create leaves the
                // existing 11r fields untouched and sends none.
                ssid.setMobilityId11r(mobilityId11r);
                ssidRequestMap.put("11rMobilityID", mobilityId11r);

                // Get the generated 11r AES Key for current site
                String aes11r = generate11rAes(ssidDbList, 32);
                ssid.setAES11r(aes11r);
                ssidRequestMap.put("11rAES", aes11r);
            }

            // Example: stored indexes [1, 2, 4]; if getFirstMissingValue returns 3 for bounds 1
            // and 8, the SSID gets index 3, VAP index 2, map key SSID3 and VAP key vap2. The VAP
            // index is always one less than the SSID index.
            int nextSsidIndex = WirelessUtil.getFirstMissingValue(ssidIndexLIst, 1, 8);
            ssid.setSsidIndex(nextSsidIndex);
            vapIndex.put("vap" + (nextSsidIndex - 1), ssidRequestMap);
            ssid.setVapIndex(nextSsidIndex - 1);
            ssidIndex.put("SSID" + nextSsidIndex, wlanIndex);

        }
        // Update/sync is executed
        else {
            // Validates if 11R Mobility ID and AES key has value already set(true/false)
            if (ssid.getAuthType() != 0) {
                // Update and sync keep stored 11r values and generate only missing ones. Both
                // callers pass ssidDbList as null, so generated values skip the uniqueness loop in
                // generate11rMobilityID and generate11rAes.
                if (ssid.getMobilityId11r().isEmpty()) {
                    String mobilityId11r = generate11rMobilityID(ssidDbList, 4);
                    ssid.setMobilityId11r(mobilityId11r);
                    ssidRequestMap.put("11rMobilityID", mobilityId11r);
                } else {
                    ssidRequestMap.put("11rMobilityID", ssid.getMobilityId11r());
                }
                if (ssid.getAES11r().isEmpty()) {
                    String aes11r = generate11rAes(ssidDbList, 32);
                    ssid.setAES11r(aes11r);
                    ssidRequestMap.put("11rAES", aes11r);
                } else {
                    ssidRequestMap.put("11rAES", ssid.getAES11r());
                }
            } else {
                // On update and sync, auth type 0 clears the stored 11r values, whereas create
                // leaves them as they were.
                ssid.setMobilityId11r("");
                ssid.setAES11r("");
            }
            // Uses the available index and updates it in SSID MAP sent to AP
            vapIndex.put("vap" + (ssid.getSsidIndex() - 1), ssidRequestMap);
            ssidIndex.put("SSID" + ssid.getSsidIndex(), wlanIndex);
        }

        // If the SSID is new SSID then it will execute below LOGIC
        if (type == 1) {
            // On create only enabled bands are listed, so disabled bands are not touched on the
            // AP.
            if (ssid.getIs_2_4_GHz() == 1) {
                wlanIndex.put("wlan0", vapIndex);
            }
            if (ssid.getIs_5_GHz() == 1) {
                wlanIndex.put("wlan1", vapIndex);
            }
            if (ssid.getIs_6_GHz() == 1) {
                wlanIndex.put("wlan2", vapIndex);
            }
        } else {
            // For update and sync, a disabled band may instead get this delete entry, which sets
            // VAP status 0 and profile name NONE at the same vap key.
            HashMap<String, Object> delSsidRequestMap = new HashMap<>();
            Map<String, Object> delVapIndex = new HashMap<>();
            delSsidRequestMap.put("vapProfileStatus", 0);
            delSsidRequestMap.put("vapProfileName", "NONE");
            delVapIndex.put("vap" + (ssid.getSsidIndex() - 1), delSsidRequestMap);

            SSID dbSsid = null;
            // Both callers of this path pass ssidDbList as null, so dbSsid stays null and only the
            // type decides which disabled bands get a delete entry.
            if (ssidDbList != null) {
                Optional<SSID> optSsid = ssidDbList.stream().filter(tmpSbSsid -> tmpSbSsid.getId().equals(ssid.getId()))
                        .findFirst();
                if (optSsid.isPresent()) {
                    dbSsid = optSsid.get();
                }
            }

            // If the SSID requested band is 2.4 GHz, it band will be added to the SSID map

            if (ssid.getIs_2_4_GHz() == 1) {
                // For a disabled 2.4 or 5 GHz band, an update (type 2) always sends the delete
                // entry, while sync (type 3) sends nothing because dbSsid is null. Example: an
                // update moving an SSID from both bands to 5 GHz only sends the vap entry under
                // wlan1 and the delete entry under wlan0.
                wlanIndex.put("wlan0", vapIndex);
            } else if ((dbSsid != null && dbSsid.getIs_2_4_GHz() == 1) || (type == 2)) {
                wlanIndex.put("wlan0", delVapIndex);
            }
            // If the SSID requested band is 5 GHz, it band will be added to the SSID map
            if (ssid.getIs_5_GHz() == 1) {
                wlanIndex.put("wlan1", vapIndex);
            } else if ((dbSsid != null && dbSsid.getIs_5_GHz() == 1) || (type == 2)) {
                wlanIndex.put("wlan1", delVapIndex);
            }

            // If the SSID requested band is 6 GHz, it band will be added to the SSID map
            if (ssid.getIs_6_GHz() == 1) {
                wlanIndex.put("wlan2", vapIndex);
            } else {
                // On sync, the global SSID is removed from the 6 GHz band
                if (type == 3 && ssid.getIsGlobalSsid() == 1) {
                    // Sync removes the global SSID from 6 GHz when that band is off; a non-global
                    // SSID on sync gets no 6 GHz entry.
                    wlanIndex.put("wlan2", delVapIndex);
                }
                // An update sends the 6 GHz delete entry for any SSID with that band off. If the
                // global-sync case already put the same entry, it is put again unchanged.
                if ((dbSsid != null && dbSsid.getIs_6_GHz() == 1) || (type == 2)) {
                    wlanIndex.put("wlan2", delVapIndex);
                }
            }
        }

        // The wrappers are filled outward here, and ssidIndex already holds wlanIndex by
        // reference, so the band entries added above appear in the returned map.
        ssidSetDetails.put("ssidSetDetails", ssidIndex);
        wlanSettingTable.put("wlanSettingTable", ssidSetDetails);
        wlanSettings.put("wlanSettings", wlanSettingTable);
        system.put("system", wlanSettings);

        LOG.info("generateCreateSSID ->system data-> \n{}", system);
        return system;
    }

    /**
     * Builds the MPSK profile map for one SSID: system, mpskSettings, mpskSettingTable,
     * profile<ssidIndex>, keyList. With isCreate, each MPSK gets a key id from the ids already in
     * tmpMPSKDbList, with bounds 1 and 32. That id is written back onto the MPSK, and the MPSK is
     * appended to the list, so the next one sees the id as used. Without isCreate, tmpMPSKDbList
     * is never read, which is why sync passes null.
     */
    private Map<String, Object> generateCreateMPSK(SSID ssid, List<MPSK> mpskList, List<MPSK> tmpMPSKDbList,
                                                   boolean isCreate) {

        // Contains MPSK config data
        List<HashMap<String, Object>> mpskKeyList = new ArrayList<HashMap<String, Object>>();

        mpskList.forEach(mpsk -> {
            HashMap<String, Object> mpskMap = new HashMap<>();
            mpskMap.put("vlanId", Integer.toString(mpsk.getVlan()));
            mpskMap.put("keyName", mpsk.getKeyName());
            mpskMap.put("passphrase", mpsk.getPassphrase());
            mpskMap.put("isolation_type", Integer.toString(mpsk.getIsolationType()));
            // On create, take the next free mpsk index from the list & set it to the MPSK
            if (isCreate) {
                // The id list is rebuilt for every MPSK, because the previous iteration appended
                // its MPSK to tmpMPSKDbList.
                List<Integer> mpskIndexList = tmpMPSKDbList.stream().map(MPSK::getMpskKeyId)
                        .collect(Collectors.toList());
                int nextMpskIndex = WirelessUtil.getFirstMissingValue(mpskIndexList, 1, 32);
                mpskMap.put("mpsk_key_id", Integer.toString(nextMpskIndex));
                mpsk.setMpskKeyId(nextMpskIndex);
                tmpMPSKDbList.add(mpsk);
            } else {
                // On this path the stored key id goes in as its raw value, while the create path
                // puts it as a string.
                mpskMap.put("mpsk_key_id", mpsk.getMpskKeyId());
            }
            mpskKeyList.add(mpskMap);
        });

        Map<String, Object> system = new HashMap<>();
        Map<String, Object> mpskSettings = new HashMap<>();
        Map<String, Object> mpskSettingTable = new HashMap<>();
        Map<String, Object> mpskProfile = new HashMap<>();
        Map<String, Object> keyListMap = new HashMap<>();

        keyListMap.put("keyList", mpskKeyList);
        // The profile key uses the SSID index, so the SSID must already carry its final index when
        // this map is built.
        mpskProfile.put("profile" + ssid.getSsidIndex(), keyListMap);

        mpskSettingTable.put("mpskSettingTable", mpskProfile);
        mpskSettings.put("mpskSettings", mpskSettingTable);
        system.put("system", mpskSettings);

        return system;
    }

    /**
     * Generate the 11r Mobility ID with Random Hex String
     *
     * @param ssidDbList
     * @return
     */
    private String generate11rMobilityID(List<SSID> ssidDbList, int size) {
        // The one-element array lets the lambda in the loop read the current candidate while the
        // loop replaces it. A new hex string is drawn until no SSID in the list has the same
        // mobility id. A null or empty list returns the first draw unchecked.
        String[] randomHexString = {WirelessUtil.getRandomHexString(size)};
        LOG.info("generate11rMobilityID -> randomHexString: {}", randomHexString[0]);
        if (ssidDbList != null && !ssidDbList.isEmpty())
            while (ssidDbList.stream().anyMatch(tmpSsid -> tmpSsid.getMobilityId11r().equals(randomHexString[0]))) {
                randomHexString[0] = WirelessUtil.getRandomHexString(size);
                LOG.info("generate11rMobilityID -> updated randomHexString: {}", randomHexString[0]);
            }
        return randomHexString[0];
    }

    /**
     * Generate the 11r AES Key with Random Hex String
     *
     * @param ssidDbList
     * @return
     */
    private String generate11rAes(List<SSID> ssidDbList, int size) {
        // Uses the same redraw loop as generate11rMobilityID, but compares each candidate against
        // every listed SSID's AES key.
        String[] randomHexString = {WirelessUtil.getRandomHexString(size)};
        LOG.info("generate11rAes -> randomHexString: {}", randomHexString[0]);
        if (ssidDbList != null && !ssidDbList.isEmpty())
            while (ssidDbList.stream().anyMatch(tmpSsid -> tmpSsid.getAES11r().equals(randomHexString[0]))) {
                randomHexString[0] = WirelessUtil.getRandomHexString(size);
                LOG.info("generate11rAes -> updated randomHexString: {}", randomHexString[0]);
            }
        return randomHexString[0];
    }

    /**
     * Removes the SSID from every online AP of its site. It then deletes the SSID row and, for
     * MPSK SSIDs, its MPSK rows, but only once an AP accepted or when no AP is online. If every AP
     * fails, the rows stay, failedDevices lists the serials, and the response code is left
     * unchanged.
     */
    @Override
    public Msg deleteSSID(Long id) {
        Msg msg = new Msg();

        try {
            SSID ssid = null;

            // Validate if the SSID is valid
            boolean checkSSID = db1.table("ssid").whereEq("id", id).selectExists();
            if (!checkSSID) {
                throw new FlowException(ErrorCode.SSID_NOT_FOUND);
            }

            // Get requested SSID details
            ssid = db1.table("ssid").whereEq("id", id).selectItem("*", SSID.class);

            // A final copy for the anonymous Callable, which can capture only effectively final
            // locals; ssid itself is assigned twice above.
            final SSID tmpSsid = ssid;

            // List of APs on the site where device_type = AP, failed_login = 0 and status = 1
            List<Device> apDeviceList = db1.table("device")
                    .whereEq("status", 1)
                    .andEq("site_id", ssid.getSiteId())
                    .andEq("failed_login", 0)
                    .andEq("device_type", "AP")
                    .selectList("*", Device.class);

            MultiThreadImpl multiThread = new MultiThreadImpl();
            ArrayList<Callable<Msg>> callableArrayList = new ArrayList<Callable<Msg>>();

            HashMap<String, Object> failedDevices = new HashMap<>();

            if (apDeviceList != null && !apDeviceList.isEmpty()) {

                for (Device ap : apDeviceList) {
                    Callable<Msg> callable = new Callable<Msg>() {
                        @Override
                        public Msg call() throws Exception {
                            LOG.info("deleteSSID: MultiThreadImpl deleteSSID {}", ap.getSerial());
                            Msg ssidDelResponse = new Msg();

                            // The delete request identifies the SSID only by its index, as SSID<n>
                            // under ssidDelete; see generateSSIDDeleteRequest.
                            ssidDelResponse = switchInterface.deleteSSID(ap, generateSSIDDeleteRequest(tmpSsid), false);

                            ssidDelResponse.put("serial", ap.getSerial());
                            return ssidDelResponse;
                        }
                    };

                    callableArrayList.add(callable);

                }
                Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
                ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result"))
                        .get("successMsg");

                // Rows go as soon as one AP removed the SSID; APs that failed still carry it and
                // are listed below.
                if (!successMsgArrayList.isEmpty()) {
                    db1.table("ssid").whereEq("id", id).delete();
                    if (ssid.getIsMPSK() == 1) {
                        db1.table("mpsk").whereEq("ssid_id", id).delete();
                    }
                }

                ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result"))
                        .get("failMsg");
                for (Msg failMsg : failMsgArrayList) {
                    LOG.error("deleteSSID: MultiThreadImpl deleteSSID failMsg {}", failMsg);
                    String serial = (String) failMsg.get("serial");
                    LOG.error("deleteSSID failed for {}", serial);
                    failedDevices.put(serial, failMsg);
                }
            } else {
                db1.table("ssid").whereEq("id", id).delete();
                if (ssid.getIsMPSK() == 1) {
                    db1.table("mpsk").whereEq("ssid_id", id).delete();
                }
            }
            msg.put("failedDevices", failedDevices);
        } catch (SQLException e) {
            LOG.error("SQL Exception occurred: {}", e.getMessage());
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException fe) {
            fe.printStackTrace();
            LOG.error("Exception occurred: {}", fe.getMsg().getResp().getRespMsg());
            return fe.getMsg();
        }
        return msg;
    }

    /**
     * Method Generate Map data to pass to SDP to delete SSID for engage
     *
     * @param ssid
     * @return
     */
    private Map<String, Object> generateSSIDDeleteRequest(SSID ssid) {

        // Example: index 3 yields system, wlanSettings, wlanSettingTable, ssidDelete, then {SSID3:
        // ""}.
        HashMap<String, Object> ssidDeleteMap = new HashMap<>();
        ssidDeleteMap.put("SSID" + ssid.getSsidIndex(), "");

        Map<String, Object> system = new HashMap<>();
        Map<String, Object> wlanSettings = new HashMap<>();
        Map<String, Object> wlanSettingTable = new HashMap<>();
        Map<String, Object> ssidDeleteDetails = new HashMap<>();
        Map<String, Object> ssidIndex = new HashMap<>();

        ssidDeleteDetails.put("ssidDelete", ssidDeleteMap);
        wlanSettingTable.put("wlanSettingTable", ssidDeleteDetails);
        wlanSettings.put("wlanSettings", wlanSettingTable);
        system.put("system", wlanSettings);

        LOG.info("generateSSIDDeleteRequest: \n {}", system);
        return system;
    }

    /**
     * Validates the edited SSID and its complete desired MPSK list, builds the SSID and MPSK
     * update maps, and pushes them to every online AP. It then updates the SSID row and inserts,
     * updates or deletes MPSK rows to match mpskList. Stored MPSKs of the SSID that are missing
     * from mpskList are removed. Per-AP failures are returned by serial under failedDevices.
     */
    @Override
    public Msg updateSSID(SSID ssid, List<MPSK> mpskList, boolean isSiteEdit) {
        Msg msg = new Msg();

        // MPSK on AP which needs to be updated or deleted
        List<MPSK> mpskForAPList = new ArrayList<MPSK>();

        try {
            // List of APs on the site where device_type = AP, failed_login = 0 and status = 1
            List<Device> apDeviceList = db1.table("device")
                    .whereEq("status", 1)
                    .andEq("site_id", ssid.getSiteId()).andEq("failed_login", 0).andEq("device_type", "AP")
                    .selectList("*", Device.class);

            // List of existing SSID's for the current site
            List<SSID> ssidDbList = db1.table("ssid").whereEq("site_id", ssid.getSiteId()).selectList("*", SSID.class);
            // List of existing MPSK's for the current site
            List<MPSK> mpskDbList = db1.table("mpsk").whereEq("site_id", ssid.getSiteId()).selectList("*", MPSK.class);


            // Reject if the site already has 4 MPSK enabled SSIDs and the requested SSID is not one of them
            List<SSID> dbSsidMpskList = ssidDbList.stream()
                    .filter(tmpSsid -> tmpSsid.getIsMPSK() == 1)
                    .collect(Collectors.toList());

            // An MPSK SSID is refused only when the site already has exactly
            // MAX_SSID_WITH_MPSK_LIMIT MPSK SSIDs and this SSID is not one of them. Example: if
            // the limit is filled by SSIDs 1 to 4, editing SSID 2 passes, while turning MPSK on
            // for SSID 5 fails.
            if (ssid.getIsMPSK() == 1 && dbSsidMpskList.size() == Constants.MAX_SSID_WITH_MPSK_LIMIT && (dbSsidMpskList.stream().noneMatch(dbSsid -> dbSsid.getId().equals(ssid.getId())))) {
                LOG.error("updateSSID: Reached maximum SSID with MPSK limit for the current site: {}", dbSsidMpskList);
                throw new FlowException(ErrorCode.MAX_SSID_WITH_MPSK_LIMIT_REACHED);
            }

            // Validate if the MPSK count is within the allowed limit @ site & SSID level
            else if (mpskList.size() > Constants.MAX_MPSK_PER_SSID_LIMIT) {
                LOG.error("updateSSID: Max MPSK limit reached for the current site.");
                throw new FlowException(ErrorCode.MAX_MPSK_PER_SSID_LIMIT_REACHED);
            }

            Map<String, Object> updateMPSKRequest = null;
            List<MPSK> newOrUpdatedMpskList = new ArrayList<MPSK>();
            List<MPSK> deletedOrUpdateMpskList = new ArrayList<MPSK>();

            // Get the requested SSID details from DB
            SSID ssidFromDB = db1.table("ssid").whereEq("id", ssid.getId()).selectItem("*", SSID.class);
            // The stored row is read before any write, so updateSsidMpskToDB can later tell
            // whether MPSK was switched off.
            LOG.info("updateSSID: ssidFromDB: {}", ssidFromDB);

            // Get the requested SSID MPSK's list
            List<MPSK> mpskDbListForSsid = mpskDbList.stream().filter(mpsk -> {
                return mpsk.getSsidId() == ssid.getId();
            }).collect(Collectors.toList());
            LOG.info("updateSSID: mpskDbListForSsid: {}", mpskDbListForSsid);

            // Check if the MPSK AP PUSH is required
            if (ssid.getIsMPSK() == 1) {
                // Get the new MPSK/Updated MPSK's list

                newOrUpdatedMpskList = newMpskList(mpskList, mpskDbListForSsid);
                // Both lists rest on MPSK.equals. newOrUpdatedMpskList holds requested MPSKs with
                // no equal stored entry: new ones and edited ones. deletedOrUpdateMpskList holds
                // stored MPSKs with no equal requested entry: removed ones and the old form of
                // edited ones.
                LOG.info("updateSSID: newOrUpdatedMpskList for DB update: {}", newOrUpdatedMpskList);
                deletedOrUpdateMpskList = getDeletedOrModifiedMpskList(mpskList, mpskDbListForSsid);
                LOG.info("updateSSID: deletedOrUpdateMpskList: {}", deletedOrUpdateMpskList);
                // Stored MPSKs of this SSID that the request keeps. New or changed entries are
                // checked for uniqueness only against these, not against other SSIDs of the site.
                List<MPSK> notDeletedMpskList = mpskDbListForSsid.stream()
                        .filter(dBmpsk -> mpskList.contains(dBmpsk))
                        .collect(Collectors.toList());
                LOG.info("updateSSID: notDeletedMpskList : {}", notDeletedMpskList);
                long newlyAddedMpsk = mpskList.stream().filter(mpsk -> mpsk.getId() == null).count();
                // Validate if MPSK list received is unique across site
                if (!isMpskDbMpskListUniq(newOrUpdatedMpskList, notDeletedMpskList)) {
                    LOG.error("createSSID: MPSK VLAN & Passphrase needs to be unique across the SSID.");
                    throw new FlowException(ErrorCode.MPSK_VLAN_PASSPHRASE_NEEDS_TO_BE_UNIQUE_SSID);
                }
                // generateUpdateMPSKRequest also sets the key id, SSID id and SSID name on new
                // MPSKs, and updateSsidMpskToDB then stores those values.
                updateMPSKRequest = generateUpdateMPSKRequest(ssid, mpskList);
                LOG.info("updateSSID: -> updateMPSKRequest -> {}", updateMPSKRequest);
                // MPSK enabled SSID should have default VLAN id -> 1
                ssid.setEncryption(4);
                ssid.setVlan(1);
            }

            // Get the SSID configuration to be pushed to Engage
            Map<String, Object> ssidRequest = generateCreateSSID(ssid, null, 2);
            // Type 2 with a null SSID list keeps existing 11r values and sends delete entries for
            // disabled bands.
            LOG.info("updateSSID -> ssidRequest generated: \n {} ", ssidRequest);

            if (apDeviceList != null && !apDeviceList.isEmpty()) {
                Msg msgMultiThread = configSsidMpsk(ssid, apDeviceList, ssidRequest, updateMPSKRequest);
                ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result"))
                        .get("successMsg");

                LOG.info("updateSSID -> successMsgArrayList: \n {} ", successMsgArrayList);

                // If every AP failed, the database is left unchanged and FAILED_TO_UPDATE_SSID is
                // returned.
                if (successMsgArrayList.isEmpty()) {
                    LOG.error("updateSSID: Failed to update SSID configs to Engage");
                    throw new FlowException(ErrorCode.FAILED_TO_UPDATE_SSID);
                } else {

                    // The database update runs before failures are collected, so failed serials
                    // are reported alongside rows that already reflect the new config.
                    updateSsidMpskToDB(ssid, mpskList, newOrUpdatedMpskList, deletedOrUpdateMpskList, ssidFromDB,
                            mpskDbListForSsid);

                    ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result"))
                            .get("failMsg");

                    HashMap<String, Object> failedDevices = new HashMap<>();
                    for (Msg failMsg : failMsgArrayList) {
                        String serial = (String) failMsg.get("serial");
                        LOG.error("updateSSID: MultiThreadImpl updateMPSK & updateSSID for serial {}, failMsg {}",
                                serial, failMsg);
                        failedDevices.put(serial, failMsg);
                    }
                    msg.put("failedDevices", failedDevices);
                }
            } else {
                // With no online AP, the rows are updated without any push.
                updateSsidMpskToDB(ssid, mpskList, newOrUpdatedMpskList, deletedOrUpdateMpskList,
                        ssidFromDB, mpskDbListForSsid);
            }
        } catch (SQLException e) {
            LOG.error("SQL Exception received: {}", e.getMessage());
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException fe) {
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            msg = fe.getMsg();
        }
        return msg;
    }

    /**
     * Updates the SSID row, then walks mpskList. An entry in newOrUpdatedMpskList whose id matches
     * a stored entry in deletedOrUpdateMpskList is updated, and that stored entry is struck off.
     * An entry with no such match is inserted. Whatever remains in deletedOrUpdateMpskList is
     * deleted. Example: stored A (id 1) and B (id 2); request A' (id 1, new passphrase) and C (no
     * id). A is updated, C inserted, B deleted.
     */
    private void updateSsidMpskToDB(SSID ssid, List<MPSK> mpskList, List<MPSK> newOrUpdatedMpskList,
                                    List<MPSK> deletedOrUpdateMpskList, SSID ssidFromDB, List<MPSK> mpskDbListForSsid)
            throws SQLException, FlowException {
        long status = db1.table("ssid").whereEq("id", ssid.getId()).setEntity(ssid).update();

        // An SSID update count of 0 is taken as failure and raises DB_EXCEPTION before any MPSK
        // change.
        if (status != 0) {
            // Update MPSK configs in DB
            if (ssid.getIsMPSK() == 1 && mpskList != null && !mpskList.isEmpty()) {

                LOG.info("deletedOrUpdateMpskList before parsing...: {}", deletedOrUpdateMpskList);
                for (MPSK mpsk : mpskList) {
                    MPSK updateMpskObj = deletedOrUpdateMpskList.stream()
                            .filter(duMpsk -> duMpsk.getId().equals(mpsk.getId())).findAny().orElse(null);
                    LOG.info("updateMpskObj: {}", updateMpskObj);
                    if (newOrUpdatedMpskList.contains(mpsk)) {
                        if (updateMpskObj == null) {
                            LOG.info("Inserting new mpsk to DB: {}", mpsk);
                            db1.table("mpsk").whereEq("id", mpsk.getId()).setEntity(mpsk).insert();
                        } else {
                            LOG.info("Updating new mpsk to DB: {}", mpsk);
                            db1.table("mpsk").whereEq("id", mpsk.getId()).setEntity(mpsk).update();
                            deletedOrUpdateMpskList.remove(updateMpskObj);
                        }
                    }

                }
                LOG.info("DeletedOrUpdateMpskList before iterating to delete: {}", deletedOrUpdateMpskList);
                // Delete the MPSKs that are no longer present
                for (MPSK mpsk : deletedOrUpdateMpskList) {
                    LOG.info("Deleting the mpsk from DB: {}", mpsk);
                    db1.table("mpsk").whereEq("id", mpsk.getId()).delete();
                }
            }
            // If the SSID earlier supported MPSK and it does not support now, then we need
            // to delete all MPSKs
            if (ssidFromDB.getIsMPSK() == 1 && ssid.getIsMPSK() != 1) {
                // ssidFromDB was read before the SSID update, so it still shows MPSK as on. The
                // block above is skipped in this case because the SSID is no longer MPSK.
                for (MPSK mpsk : mpskDbListForSsid) {

                    db1.table("mpsk").whereEq("id", mpsk.getId()).delete();
                }
            }
        } else {
            LOG.error("updateSSID: Failed to store SSID configs to Engage");
            throw new FlowException(ErrorCode.DB_EXCEPTION);
        }
    }

    /**
     * Builds the same profile<ssidIndex> keyList map as generateCreateMPSK and sends every MPSK in
     * mpskList. New MPSKs take key ids from those used across the whole site, minus this SSID's
     * MPSKs being removed. Example: site key ids {1, 2, 3} where this SSID removes key 2; if
     * getFirstMissingValue returns 2, the new MPSK gets key id 2 in the same push. New MPSKs also
     * receive the SSID id and SSID name here.
     */
    private Map<String, Object> generateUpdateMPSKRequest(SSID ssid, List<MPSK> mpskList) throws SQLException {
        // Contains MPSK config data
        List<HashMap<String, Object>> mpskKeyList = new ArrayList<>();
        // Get the MPSK list of Site
        List<MPSK> mpskDbList = db1.table("mpsk").whereEq("site_id", ssid.getSiteId()).selectList("*", MPSK.class);
        LOG.info("updateSSID: mpskDbList: {}", mpskDbList);

        // Get the MPSK list of SSID
        List<MPSK> mpskDbListForSsid = mpskDbList.stream().filter(mpsk -> {
            return mpsk.getSsidId() == ssid.getId();
        }).collect(Collectors.toList());
        LOG.info("updateSSID: mpskDbListForSsid: {}", mpskDbListForSsid);

        // Get the list of MPSK which needs to be deleted in SSID
        List<MPSK> deletedMpskList = getDeletedOrModifiedMpskList(mpskList, mpskDbListForSsid);
        LOG.info("updateSSID: deletedMpskList: {}", deletedMpskList);

        // Involves all MPSK except the ones requested to delete
        List<MPSK> mpskDbListForKey = mpskDbList.stream().filter(mpsk -> !deletedMpskList.contains(mpsk))
                .collect(Collectors.toList());
        LOG.info("updateSSID: mpskDbListForKey: {}", mpskDbListForKey);

        // Get the new MPSK list that needs to be updated in DB
        List<MPSK> newMpskList = newMpskList(mpskList, mpskDbListForSsid);
        LOG.info("updateSSID: newMpskList: {}", newMpskList);

        mpskList.forEach(mpsk -> {
            HashMap<String, Object> mpskMap = new HashMap<>();
            mpskMap.put("vlanId", Integer.toString(mpsk.getVlan()));
            mpskMap.put("keyName", mpsk.getKeyName());
            mpskMap.put("passphrase", mpsk.getPassphrase());
            mpskMap.put("isolation_type", Integer.toString(mpsk.getIsolationType()));
            // Existing MPSK keeps its key id; a new MPSK gets the next free index from the
            // available list
            if (newMpskList.contains(mpsk)) {
                // Create -> Getting new Index from MPSK DB list and create mpskdb object
                List<Integer> mpskIndexList = mpskDbListForKey.stream().map(MPSK::getMpskKeyId)
                        .collect(Collectors.toList());
                // Bounds 1 and 32 match those used on the create path, so both paths pick key ids
                // from the same range.
                int nextMpskIndex = WirelessUtil.getFirstMissingValue(mpskIndexList, 1, 32);
                mpskMap.put("mpsk_key_id", Integer.toString(nextMpskIndex));
                // The new MPSK joins mpskDbListForKey, so a second new MPSK in the same request
                // sees this id as taken.
                mpskDbListForKey.add(mpsk);

                // Updating appropriate values from SSID for new MPSK object
                mpsk.setMpskKeyId(nextMpskIndex);
                mpsk.setSsidId(ssid.getId());
                mpsk.setSsidName(ssid.getSsidName());
            } else {
                mpskMap.put("mpsk_key_id", Integer.toString(mpsk.getMpskKeyId()));
            }
            mpskKeyList.add(mpskMap);
        });

        Map<String, Object> system = new HashMap<>();
        Map<String, Object> mpskSettings = new HashMap<>();
        Map<String, Object> mpskSettingTable = new HashMap<>();
        Map<String, Object> mpskProfile = new HashMap<>();
        Map<String, Object> keyListMap = new HashMap<>();

        keyListMap.put("keyList", mpskKeyList);
        mpskProfile.put("profile" + ssid.getSsidIndex(), keyListMap);

        mpskSettingTable.put("mpskSettingTable", mpskProfile);
        mpskSettings.put("mpskSettings", mpskSettingTable);
        system.put("system", mpskSettings);

        return system;
    }

    /**
     * Stored MPSKs with no equal entry in the request; what counts as equal follows MPSK.equals.
     */
    private List<MPSK> getDeletedOrModifiedMpskList(List<MPSK> mpskList, List<MPSK> mpskDbListForSsid) {
        List<MPSK> deletedMpskList = mpskDbListForSsid.stream().filter(mpsk -> !mpskList.contains(mpsk))
                .collect(Collectors.toList());
        return deletedMpskList;
    }

    /**
     * Requested MPSKs with no equal stored entry, covering both brand-new entries and edited ones.
     */
    private List<MPSK> newMpskList(List<MPSK> mpskList, List<MPSK> mpskDbListForSsid) {
        List<MPSK> newMpskList = mpskList.stream().filter(mpsk -> !mpskDbListForSsid.contains(mpsk))
                .collect(Collectors.toList());
        return newMpskList;
    }

    /**
     * Errors are logged and the empty list returned, so a database failure looks like a site with
     * no MPSKs.
     */
    @Override
    public List<MPSK> getSiteMPSKListFromDB(Long siteId) {
        List<MPSK> mpskList = new ArrayList<>();
        try {
            mpskList = db1.table("mpsk").whereEq("site_id", siteId).selectList("*", MPSK.class);
        } catch (SQLException e) {
            LOG.error("WirelessServiceImpl getSiteMPSKList SQLException: ", e);
        }
        return mpskList;
    }

    /**
     * Same behaviour as the MPSK reader: an SQL error yields an empty list, so it looks the same
     * as a site without SSIDs.
     */
    @Override
    public List<SSID> getSiteSSIDListFromDB(Long siteId) {
        List<SSID> ssidList = new ArrayList<>();
        try {
            ssidList = db1.table("ssid").whereEq("site_id", siteId).selectList("*", SSID.class);
        } catch (SQLException e) {
            LOG.error("WirelessServiceImpl getSiteMPSKList SQLException: ", e);
        }
        return ssidList;
    }

    /**
     * Brings one AP in line with the database. It reads the SSIDs the AP reports and deletes any
     * SSID<n> key with no stored SSID of that index. It then re-pushes every stored SSID as a sync
     * update, MPSK first for MPSK SSIDs. A failed delete stops the sync before any re-push, and a
     * failed re-push returns SYNC_DEVICE_FAILED.
     */
    @Override
    public Msg syncSsidMpskConfigs(Long siteId, String serial) {
        LOG.info("syncSsidMpskConfigs for serial: {}", serial);

        Msg msg = new Msg();
        try {
             // The AP must match serial, site and device type and have no failed login; its status
             // is not checked.
             Device ap = db1.table("device").whereEq("serial", serial).andEq("site_id", siteId).andEq("failed_login", 0).andEq("device_type", "AP")
                    .selectItem("*", Device.class);

            // List of existing SSID's for the current site
            List<SSID> ssidDbList = db1.table("ssid").whereEq("site_id", siteId).selectList("*", SSID.class);

            // List of existing MPSK's for the current site
            List<MPSK> mpskDbList = db1.table("mpsk").whereEq("site_id", siteId).selectList("*", MPSK.class);
            // Stored SSIDs are keyed the way the AP reports them (index 2 becomes SSID2), so they
            // can be compared with ssidGetDetails keys.
            List<String> ssidDbIndexList = ssidDbList.stream().map(ssid -> ("SSID" + ssid.getSsidIndex()))
                    .collect(Collectors.toList());

            MultiThreadImpl multiThread = new MultiThreadImpl();

            Msg apSsidListMsg = switchInterface.getSsidList(ap);
            if (apSsidListMsg.getResp().getRespCode() == 0) {
                ONode oNode = ONode.load(apSsidListMsg).get("system").get("wlanSettings").get("wlanSettingTable").get("ssidGetDetails");
                LOG.info("syncSsidMpskConfigs---> syncSsidMpskConfigs -> oNode: {}", ONode.stringify(oNode));
                List<String> ssidDelIndexList = new ArrayList<>();
                // Example: the AP reports SSID1, SSID2 and SSID5 while the site stores indexes 1
                // and 2; only SSID5 goes into the delete list.
                oNode.forEach((k, v) -> {
                    if (!ssidDbIndexList.contains(k)) {
                        ssidDelIndexList.add(k);
                    }
                });

                LOG.info("syncSsidMpskConfigs--->ssidDelIndexList: {}", ssidDelIndexList);
                ArrayList<Callable<Msg>> callableArrayList = configSyncDeleteSsid(ap, ssidDelIndexList);
                Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
                ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("successMsg");
                // Every delete task must appear among the successes, so one failed delete aborts
                // before any SSID is re-pushed.
                if (callableArrayList != null && (successMsgArrayList.size() != callableArrayList.size())) {
                    throw new FlowException(ErrorCode.SYNC_DEVICE_FAILED);
                }

                ArrayList<Callable<Msg>> createSsidcallableArrayList = new ArrayList<Callable<Msg>>();
                // The last sync time is stamped once the deletes succeed, and again by each
                // successful SSID push below.
                deviceService.updateDeviceLastSyncTime(serial);
                for (SSID ssid : ssidDbList) {
                    Callable<Msg> callable = new Callable<Msg>() {
                        @Override
                        public Msg call() throws Exception {

                            LOG.info("syncSsidMpskConfigs: MultiThreadImpl serial {} : SSID : {}", ap.getSerial(), ssid);
                            Msg mpskResponse = new Msg();
                            if (ssid.getIsMPSK() == 1) {
                                // Only this SSID's MPSKs are sent. With isCreate false their
                                // stored key ids are reused, and null is passed for the stored
                                // list because that path never reads it.
                                List<MPSK> mpskListForSsid = mpskDbList.stream().filter(mpsk -> mpsk.getSsidId()==(ssid.getId())).collect(Collectors.toList());

                                Map<String, Object> mpskRequest = generateCreateMPSK(ssid, mpskListForSsid, null, false);
                                mpskResponse = switchInterface.createMPSK(ap, mpskRequest, false);
                                mpskResponse.put("serial", ap.getSerial());
                                mpskResponse.put("api", "mpsk");
                            }
                            Msg apResponse = new Msg();
                            if (mpskResponse.getResp().getRespCode() == 0) {
                                // Type 3 keeps stored 11r values and removes the global SSID from
                                // 6 GHz when that band is off.
                                Map<String, Object> ssidRequest = generateCreateSSID(ssid, null, 3);
                                apResponse = switchInterface.createSSID(ap, ssidRequest, false);
                                apResponse.put("serial", ap.getSerial());
                                apResponse.put("api", "ssid");
                                deviceService.updateDeviceLastSyncTime(serial);
                                return apResponse;
                            }
                            return mpskResponse;
                        }
                    };
                    createSsidcallableArrayList.add(callable);
                }
                Msg createMsgMultiThread = multiThread.createFutureTask(createSsidcallableArrayList);
                ArrayList<Msg> createsuccessMsgArrayList = (ArrayList<Msg>) ((HashMap) createMsgMultiThread.get("result")).get("successMsg");
                // Every SSID must re-push successfully. One failure returns SYNC_DEVICE_FAILED,
                // even though the other SSIDs may already be applied on the AP.
                if ((createSsidcallableArrayList != null) && (createsuccessMsgArrayList.size() != createSsidcallableArrayList.size())) {
                    throw new FlowException(ErrorCode.SYNC_DEVICE_FAILED);
                }
                LOG.info("syncSsidMpskConfigs: SSID SYNC completed successfully...");
            } else {
                // A failed read of the AP's SSID list stops the sync before anything on the AP
                // changes.
                throw new FlowException(ErrorCode.FAILED_TO_GET_REQ_SSID_DATA);
            }
        }catch (SQLException e){
            LOG.error("syncSsidMpskConfigs: SQL Exception occurred: {}", e.getMessage());
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException fe) {
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            msg = fe.getMsg();
        } catch (Exception e){
            LOG.error("Wireless syncSsidMpskConfigs Exception", e);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Builds one delete task per SSID key the AP reported, using the key as it stands (SSID<n>) in
     * the same ssidDelete structure that generateSSIDDeleteRequest builds from an index. The tasks
     * are returned unstarted, for the caller to run.
     */
    private ArrayList<Callable<Msg>> configSyncDeleteSsid(Device ap, List<String> ssidDelIndexList) {
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<Callable<Msg>>();
        for (String ssid : ssidDelIndexList) {
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {

                    LOG.info("syncSsidMpskConfigs: MultiThreadImpl serial {} : Delete SSID : {}", ap.getSerial(), ssid);

                    HashMap<String, Object> ssidDeleteMap = new HashMap<>();
                    ssidDeleteMap.put(ssid, "");

                    Map<String, Object> system = new HashMap<>();
                    Map<String, Object> wlanSettings = new HashMap<>();
                    Map<String, Object> wlanSettingTable = new HashMap<>();
                    Map<String, Object> ssidDeleteDetails = new HashMap<>();

                    ssidDeleteDetails.put("ssidDelete", ssidDeleteMap);
                    wlanSettingTable.put("wlanSettingTable", ssidDeleteDetails);
                    wlanSettings.put("wlanSettings", wlanSettingTable);
                    system.put("system", wlanSettings);

                    Msg ssidDelResponse = new Msg();
                    ssidDelResponse = switchInterface.deleteSSID(ap, system, false);
                    ssidDelResponse.put("serial", ap.getSerial());
                    ssidDelResponse.put("api", "delete ssid");
                    return ssidDelResponse;
                }
            };
            callableArrayList.add(callable);
        }
        return callableArrayList;
    }

    /**
     * Asks each online AP for its client list and sums numberOfClients per SSID name across all
     * APs and bands. Every AP must answer: a single failure returns
     * FAILED_TO_FETCH_SSID_CLIENT_COUNT with no partial counts. With no online AP the response
     * simply has no ssidClientCountMap key.
     */
    @Override
    public Msg getSiteSSIDClientCount(Long siteId) {
        LOG.info("getSiteSSIDClientCount for site: {}:", siteId);
        Msg msg = new Msg();
        try {
            // List of APs on the site where device_type = AP, failed_login = 0 and status =
            // 1
            List<Device> apDeviceList = db1.table("device")
                    .whereEq("status", 1).andEq("site_id", siteId)
                    .andEq("failed_login", 0).andEq("device_type", "AP")
                    .selectList("*", Device.class);

            if (apDeviceList != null && !apDeviceList.isEmpty()) {

                Map<String, Object> ssidClientCountRequest = getSsidClientCountRequest();

                MultiThreadImpl multiThread = new MultiThreadImpl();
                ArrayList<Callable<Msg>> callableArrayList = new ArrayList<Callable<Msg>>();

                for (Device ap : apDeviceList) {
                    Callable<Msg> callable = new Callable<Msg>() {
                        @Override
                        public Msg call() throws Exception {
                            LOG.info("getSiteSSIDClientCount: MultiThreadImpl: Serial: {}", ap.getSerial());
                            Msg agentResponse = new Msg();

                            agentResponse = switchInterface.getSsidClientCount(ap, ssidClientCountRequest);
                            agentResponse.put("serial", ap.getSerial());
                            return agentResponse;
                        }
                    };
                    callableArrayList.add(callable);
                }
                Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
                ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result"))
                        .get("successMsg");


               HashMap<String, Integer> ssidClientCountMap = new HashMap<>();

                // Success is judged by count alone, so the call fails unless the success list is
                // as long as the AP list.
                if(successMsgArrayList.size() != apDeviceList.size()) {
                    LOG.error("Failed to fetch SSID Client count..");
                    throw new FlowException(ErrorCode.FAILED_TO_FETCH_SSID_CLIENT_COUNT);
                }

                for(Msg successMsg: successMsgArrayList) {
                    String serial  = (String) successMsg.get("serial");
                    LOG.debug("START SERIAL: {} : ssidClientCountMap {}", serial, ssidClientCountMap);
                    LOG.debug("START SERIAL: {} : successMsg {}", serial, successMsg);

                    // Only keys starting with wlan are read; each holds an array of per-SSID
                    // entries, and entries without an ssid field are skipped. Example: AP1 with
                    // wlan0 {ssid A, 3} and wlan1 {ssid A, 2}, plus AP2 with wlan0 {ssid A, 1},
                    // gives A = 6.
                    ONode oNode = ONode.load(successMsg).get("system").get("monitor").get("clientList");

                    oNode.forEach((k,v) -> {
                        if(k.startsWith("wlan")) {
                            ONode.load(v).asArray().forEach(hmap -> {
                                if(hmap.contains("ssid")) {
                                    String ssidName = hmap.get("ssid").getString();
                                    if(ssidClientCountMap.containsKey(ssidName)) {
                                        int count = ssidClientCountMap.get(ssidName);
                                        count = count + hmap.get("numberOfClients").getInt() ;
                                        ssidClientCountMap.replace(ssidName, count);
                                    } else {
                                        ssidClientCountMap.put(ssidName, hmap.get("numberOfClients").getInt());
                                    }
                                }
                            });
                        }
                    });

                    LOG.info("ssidClientCountMap post current msg parsing: {}", ssidClientCountMap);
                }
                msg.put("ssidClientCountMap", ssidClientCountMap);
            }
        } catch(SQLException e) {
            LOG.error("syncSsidMpskConfigs: SQL Exception occurred: {}", e.getMessage());
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        } catch(FlowException fe) {
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            msg = fe.getMsg();
        }
        return msg;
    }

    /**
     * Requests system, monitor, clientList with an empty value. The inner maps are filled after
     * being linked, which still shows in the result because they are held by reference.
     */
    private Map<String, Object> getSsidClientCountRequest() {
        Map<String, Object> system = new HashMap<>();
        Map<String, Object> monitorMap = new HashMap<>();
        Map<String, Object> clientListMap = new HashMap<>();

        system.put("system", monitorMap);
        monitorMap.put("monitor", clientListMap);
        clientListMap.put("clientList", "");

        return system;
    }

    /**
     * Queries each online AP in parallel for the MPSK connected-client counts under mpskId. The
     * response holds each successful AP's entry under its serial, plus totalCountMap with the
     * per-key sum across APs. Serials of APs that answered with a non-zero code go in
     * failedDevices, which is put on every path. NO_AP_IN_SITE is returned when no AP is online,
     * and FAILED_TO_CONNECTED_CLIENTS_INFO when none answered successfully.
     */
    private Msg getMpskConnectedClients(Long siteId, final String mpskId) {
        Msg returnMsg = new Msg();
        Set<String> failedDevices = new HashSet<>(); 
        try {
            List<Device> apDeviceList = db1.table("device")
                    .whereEq("site_id", siteId)
                    .andEq("device_type", "AP")
                    .andEq("status", 1).andEq("failed_login", 0)
                    .selectList("*", Device.class);

            if (apDeviceList.isEmpty()) { throw new FlowException(ErrorCode.NO_AP_IN_SITE); }

            // The parallel stream runs the device calls concurrently, and collect keeps the
            // results in AP order.
            List<Msg> mpskConnectedClientMsgList = apDeviceList.parallelStream().
                    map(eachAp -> switchInterface.getConnectClientsCount(eachAp,mpskId))
                    .collect(Collectors.toList());

            List<Msg> mpskConnectedClientMsgSuccessList = mpskConnectedClientMsgList.stream()
                    .filter(msg -> msg.getResp().getRespCode() == 0)
                    .collect(Collectors.toList());

            // Failed responses are identified by the serial they carry, read with toString.
            failedDevices = mpskConnectedClientMsgList.stream()
                    .filter(msg -> msg.getResp().getRespCode() != 0)
                    .map(msg -> msg.get("serial").toString()).collect(Collectors.toSet());
            
                   
            if(mpskConnectedClientMsgSuccessList.isEmpty())
                throw new FlowException(ErrorCode.FAILED_TO_CONNECTED_CLIENTS_INFO);
           
            HashMap<String, Long> totalCountMap = new HashMap<>();
            for (Msg msg : mpskConnectedClientMsgSuccessList) {
                // connectedClients maps an MPSK id such as mpskId to a map of key id to count
                // string. Example: AP1 {"1":"3","2":"0"} and AP2 {"1":"2"} give totalCountMap {1:
                // 5, 2: 0}.
                Map<String, ONode> connectedClients = ONode.load(msg.get("system")).get("monitor")
                        .get("mpskInfo").get("connectedClients").obj();
                returnMsg.put(msg.get("serial").toString(), connectedClients.get(mpskId));
                // Code for getting total clients
                for (Map.Entry<String, ONode> eachEntry : connectedClients.get(mpskId).obj()
                        .entrySet()) {
                    // Counts arrive as strings; a non-numeric one raises NumberFormatException,
                    // which becomes DATA_PARSE_ERROR for the whole call.
                    Long currentDeviceValue = Long.parseLong(eachEntry.getValue().getString());
                    if (totalCountMap.containsKey(eachEntry.getKey())) {
                        Long prevTotalValue = totalCountMap.get(eachEntry.getKey());
                        totalCountMap.replace(eachEntry.getKey(),
                                prevTotalValue + currentDeviceValue);
                    } else {
                        totalCountMap.put(eachEntry.getKey(), currentDeviceValue);
                    }
                }
            }
            returnMsg.put("totalCountMap", totalCountMap);
        }catch(NumberFormatException numberFormatException) {
            LOG.error("handled numberFormatException: ", numberFormatException);
            returnMsg.setRespCode(ErrorCode.DATA_PARSE_ERROR);
        }
        catch (FlowException fe) {
            LOG.error("handled flow exception: ", fe);
            returnMsg.setResp(fe.getMsg().getResp());
        } 
        catch(SQLException se) {
            LOG.error("handled SQL exception: ",se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        }
        catch(Exception e){
            LOG.error("handled general exception",e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }

        /*So if you don't handle the spots where errors can occur by setting the respCode,
    success Msg will be returned*/

        returnMsg.put("failedDevices",failedDevices);
        return returnMsg;
    }

    /**
     * Returns every MPSK row of the site under ssidMpskList. noOfUsers is filled from the
     * connected-client totals when that lookup succeeded. If the lookup fails, it is logged and
     * the list is still returned without counts. failedDevices from the lookup is passed through
     * on every path.
     */
    @Override
    public Msg getMPSKList(Long siteId) {

        LOG.info("getMPSKList for site: {}:", siteId);
        Msg msg = new Msg();
        Set<String> failedDevices = new HashSet<>(); 
        try {
            Site site = siteService.findSiteById(siteId);
            if (site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }

            // In Mpsk List: Get Connected Clients also 
            Msg getMpskConnectedClientsMsg = getMpskConnectedClients(siteId, "all");

            // The JSON round trip turns whatever set getMpskConnectedClients stored into a Set for
            // this response.
            failedDevices = ONode.deserialize(ONode.stringify(getMpskConnectedClientsMsg.get("failedDevices")),
                                                                                   Set.class);

            List<SSID> ssidList = db1.table("ssid").whereEq("site_id", siteId).andEq("is_mpsk", 1)
                    .selectList("*", SSID.class);
            List<MPSK> mpskList = db1.table("mpsk").whereEq("site_id", siteId).selectList("*", MPSK.class);

            if(getMpskConnectedClientsMsg.getResp().getRespCode() == 0){
                // Convert the totalCountMap into Map<String,Long>
                HashMap<String,Long> totalCountMap = ONode.deserialize(ONode.stringify(getMpskConnectedClientsMsg.get("totalCountMap")),
                                                         new HashMap<String, Long>() {}.getClass());
                LOG.info("totalCountMap {}",ONode.stringify(totalCountMap));
                    // Populate connected client counts for members of the MPSK list
                    mpskList.forEach(mpsk -> {
                        // totalCountMap keys are key ids as strings, so the MPSK's numeric key id
                        // is converted before the lookup. An MPSK with no entry keeps its
                        // noOfUsers unchanged.
                        String mpskId = String.valueOf(mpsk.getMpskKeyId());
                        if (totalCountMap.containsKey(mpskId))
                            mpsk.setNoOfUsers(totalCountMap.get(mpskId));
                        else
                            LOG.error("Failed to get clients count for mpskId:{}", mpskId);
                    });
            } else {
                LOG.error("Failed to get clients counts: getMpskConnectedClientsMsg : {}",getMpskConnectedClientsMsg );
            }

            LOG.info("mpskList-> {}", mpskList);
            LOG.info("ssidList-> {}", ssidList);

            msg.put("ssidMpskList", mpskList);
        } catch (SQLException e) {
            e.printStackTrace();
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException fe) {
            LOG.error("Exception received: {}", fe.getMsg().getResp().getRespMsg());
            msg = fe.getMsg();
        }
        msg.put("failedDevices",failedDevices);
        return msg;
    }

    /**
     * Deletes one MPSK of a site. If it is the last MPSK of its SSID, the whole SSID is removed
     * through deleteSSID, except that the global SSID is refused. Otherwise the SSID is re-pushed
     * through updateSSID with the remaining MPSKs, which removes this one from the APs and the
     * database.
     */
    @Override
    public Msg deleteMPSK(Long siteId, Long id) {

        LOG.info("deleteMPSK for mpsk id: {}:", id);
        Msg msg = new Msg();
        try {
            // Get the MPSK from DB
            List<MPSK> mpskList = db1.table("mpsk").whereEq("site_id", siteId).selectList("*", MPSK.class);

            // The MPSK is looked up among this site's rows only, so an id from another site
            // returns MPSK_NOT_FOUND.
            Optional<MPSK> optMpsk = mpskList.stream().filter(dbMpsk -> dbMpsk.getId().equals(id)).findFirst();
            MPSK mpsk = null;

            if (optMpsk.isPresent()) {
                mpsk = optMpsk.get();
            } else {
                // Validate if the MPSK to delete is valid
                throw new FlowException(ErrorCode.MPSK_NOT_FOUND);
            }

            // Get the SSID from DB
            SSID ssid = db1.table("ssid").whereEq("id", mpsk.getSsidId()).selectItem("*", SSID.class);

            // Validate if the SSID & MPSK to delete are valid
            if (!(ssid != null && ssid.getIsMPSK() == 1)) {
                // A missing SSID, or one with MPSK off, is reported as SSID_NOT_FOUND.
                throw new FlowException(ErrorCode.SSID_NOT_FOUND);
            }

            // Filter the mpsk list of current SSID
            List<MPSK> mpskListForSsid = mpskList.stream().filter(localMpsk -> localMpsk.getSsidId() == ssid.getId())
                    .collect(Collectors.toList());

            // If the MPSK list for current SSID has 1 member and if it is requested for
            // delete, then we call deleteSSID which internally deletes all MPKS
            if (mpskListForSsid.size() == 1) {
                // Example: an SSID with MPSKs 7 and 8. Deleting 7 sends [8] to updateSSID;
                // deleting 8 afterwards deletes the SSID, unless it is the global SSID.
                if (ssid.getIsGlobalSsid() == 1) {
                    throw new FlowException(ErrorCode.GLOBAL_SSID_NOT_ALLOWED_TO_DELETE);
                }
                msg = deleteSSID(ssid.getId());
            } else {
                // Creating temp final MPSK so that it can be used for filter from the list
                MPSK tmpMpsk = mpsk;
                // Get the updated mpsk list for ssid (after removing the deleted one)
                List<MPSK> mpskUpdateList = mpskListForSsid.stream()
                        .filter(localMpsk -> !localMpsk.getId().equals(tmpMpsk.getId())).collect(Collectors.toList());
                // SSID is update with MPSK updated list (without deleted mpsk)
                msg = updateSSID(ssid, mpskUpdateList, false);
            }

        } catch (SQLException e) {
            LOG.error("SQL Exception occurred: {}", e.getMessage());
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (FlowException fe) {
            fe.printStackTrace();
            LOG.error("Exception occurred: {}", fe.getMsg().getResp().getRespMsg());
            return fe.getMsg();
        }
        return msg;
    }

    /**
     * Reports the global SSID's name and passphrase under wireless, both taken from the MPSK row
     * with key id 1. wireless stays null and a distinct code is set when the global SSID is
     * missing or has MPSK off, or when that MPSK row is missing. An SQL error sets DB_EXCEPTION.
     */
    @Override
    public Msg isWirelessConfigured(Site site) {
        Msg msg = new Msg();
        Wireless wireless = null;
        try {
            LOG.info("wirelessServiceImpl -> isWirelessConfigured: site: {}", site);
            SSID ssid = db1.table("ssid").whereEq("is_global_ssid", 1).andEq("site_id", site.getId())
                    .selectItem("*", SSID.class);
            // The name comes from the MPSK row's copy of the SSID name, which
            // validateAndEditGlobalSSID keeps in step with the SSID row.
            if (ssid != null && ssid.getIsMPSK() == 1) {
                MPSK mpsk = db1.table("mpsk").whereEq("site_id", site.getId()).andEq("ssid_id", ssid.getId())
                        .andEq("mpsk_key_id", 1).selectItem("*", MPSK.class);
                if (mpsk != null && mpsk.getId() != null) {
                    wireless = new Wireless();
                    wireless.setSsidName(mpsk.getSsidName());
                    wireless.setPassphrase(mpsk.getPassphrase());
                } else {
                    LOG.error("Global SSID MPSK not configured for the site (Unexpected situation): {}", site.getId());
                    msg.getResp().setRespCode(ErrorCode.FAILED_TO_GET_REQ_SSID_DATA);
                }
            } else {
                LOG.error("Global SSID not configured for the site: {}", site.getId());
                msg.getResp().setRespCode(ErrorCode.WIRELESS_GSSID_NOT_CONFIGURED_FOR_SITE);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        }
        msg.put("wireless", wireless);
        LOG.info("SDP-> isWirelessConfigured -> msg: {}", msg);
        return msg;
    }

    /**
     * Runs the single-site check for every site in parallel and maps each result by site id under
     * siteWirelessList. Results are read from allMsgList, and each task's siteId tag is the map
     * key.
     */
    @Override
    public Msg isWirelessConfigured(List<Site> siteList) {
        Msg msg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<Callable<Msg>>();
        for (Site site : siteList) {
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {

                    LOG.info("isWirelessConfigured: MultiThreadImpl: site: {}", site);
                    Msg msgResponse = new Msg();

                    msgResponse = isWirelessConfigured(site);

                    msgResponse.put("siteId", site.getId());

                    return msgResponse;
                }
            };
            callableArrayList.add(callable);
        }

        Msg msgMultiThread = multiThread.createFutureTaskGetAllResponse(callableArrayList);
        ArrayList<Msg> allMsgList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("allMsgList");
        Map<Long, Msg> siteWirelessMap = new HashMap<>();
        for (Msg eachMsg : allMsgList) {
            // The tag was put as site.getId(), so the cast to Long matches how it was stored.
            Long id = (Long) eachMsg.get("siteId");
            siteWirelessMap.put(id, eachMsg);
        }
        msg.put("siteWirelessList", siteWirelessMap);
        return msg;
    }


    /**
     * Errors are logged and an empty list is returned, so a database failure looks like a site
     * with no RADIUS rows.
     */
    @Override
    public List<RadiusDTO> getRadiusList(Long siteId) {
        List<RadiusDTO> radiusList = new ArrayList<>();
        try {
            radiusList = db1.table("radius").whereEq("site_id", siteId).selectList("*", RadiusDTO.class);
        } catch (SQLException e) {
            LOG.error("WirelessServiceImpl getRadiusList SQLException: ", e);
        }
        return radiusList;
    }

    /**
     * Inserts or updates the site's AP location (region, country, country code) and reports
     * SUCCESS. A null siteId or null region writes nothing and leaves the code as created. A
     * positive id on the input updates that row by id; otherwise a new row is inserted.
     */
    @Override
    public Msg saveApLocation(Long siteId, ApLocation apLocation) {
        LOG.info("WirelessServiceImpl create apLocation siteid:{}, location : {}", siteId, apLocation);
        Msg msg = new Msg();
        try {
            long regionId;
            if ( siteId != null) {
                ApLocation locationDto = createRegionDTO(siteId, apLocation);
                // The region check is on the copied DTO, which mirrors the input's region.
                if(locationDto.getApRegion() != null){
                    if (apLocation.getId() != null && apLocation.getId() > 0) {
                        LOG.info("WirelessServiceImpl update apLocation : {}", apLocation.getId());
                        regionId = db1.table("ap_location").whereEq("id", apLocation.getId()).setEntity(locationDto).
                                update();
                    } else {
                        LOG.info("WirelessServiceImpl insert apLocation.");
                        regionId = db1.table("ap_location").setEntity(locationDto).insert();
                    }
                    LOG.info("WirelessServiceImpl create apLocation : {}", regionId);
                    msg.setRespCode(ErrorCode.SUCCESS);
                }
            } }catch (SQLException ex) {
                msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
            }
        LOG.info("WirelessServiceImpl setRegion {}", ONode.stringify(msg));
        return msg;
    }

    /**
     * Wraps getApLocation: a non-null location goes under apRegionCountry with SUCCESS, and a null
     * one becomes AP_REGION_COUNTRY_NOT_CONFIGURED.
     */
    @Override
    public Msg getLocationBySite(Long siteId) {
        LOG.info("WirelessServiceImpl getLocationBySite {}",siteId);
        Msg msg =new Msg();
        try{
            ApLocation location = getApLocation(siteId);
            LOG.info("WirelessServiceImpl getLocationBySite region details from db {}",ONode.stringify(location));
            if(location !=null){
                LOG.info("radiusDetails {}",ONode.stringify(location));
                msg.put("apRegionCountry", location);
                msg.setRespCode(ErrorCode.SUCCESS);
            }else {
                LOG.error("Region not configured for the site: {}", siteId);
                msg.getResp().setRespCode(ErrorCode.AP_REGION_COUNTRY_NOT_CONFIGURED);
            }
        }catch (Exception e){
            LOG.info("WirelessServiceImpl getRegionBySite Exception",e);
            msg.getResp().setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        LOG.info("WirelessServiceImpl getRegionBySite {}",ONode.stringify(msg));
        return msg;
    }

    /**
     * Status codes set here stay in a local Msg that is only logged. Callers get only the
     * location, or null when the site has none.
     */
    @Override
    public ApLocation getApLocation(Long siteId) {
        LOG.info("WirelessServiceImpl getApLocation {}",siteId);
        Msg msg =new Msg();
        ApLocation location = new ApLocation();
        try{
            location = db1.table("ap_location").whereEq("site_id", siteId).selectItem("*",
                        ApLocation.class);
            LOG.info("WirelessServiceImpl getApLocation from db {}",ONode.stringify(location));
            // A row without an id, and a null result reached through the NullPointerException
            // catch, both end as null. After an SQL error, the fresh empty ApLocation created
            // above is returned instead.
            if(location.getId()!=null){
                LOG.info("getApLocation {}", ONode.stringify(location));
                return location;
            }else {
                LOG.error("AP Region not configured for the site: {}", siteId);
                msg.getResp().setRespCode(ErrorCode.AP_REGION_COUNTRY_NOT_CONFIGURED);
                location = null;
            }
        }catch (SQLException throwable){
            LOG.info("WirelessServiceImpl getApLocation SQLException",throwable);
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        }catch (NullPointerException ex){
            LOG.info("WirelessServiceImpl getApLocation SQLException",ex);
            msg.getResp().setRespCode(ErrorCode.DATA_NOT_FOUND);
        }catch (Exception e){
            LOG.info("WirelessServiceImpl getApLocation Exception",e);
            msg.getResp().setRespCode(ErrorCode.DATA_NOT_FOUND);
        }
        LOG.info("WirelessServiceImpl getApLocation {}",ONode.stringify(msg));
        return location;
    }

    /**
     * Copies only the site id and the three location fields, leaving id unset so the DTO fits both
     * insert and the id-filtered update in saveApLocation.
     */
    private ApLocation createRegionDTO(Long siteId, ApLocation location) {
        ApLocation locationReq = new ApLocation();
        locationReq.setSiteId(siteId);
        locationReq.setApRegion(location.getApRegion());
        locationReq.setApCountry(location.getApCountry());
        locationReq.setApCountryCode(location.getApCountryCode());
        LOG.info("createRegionDTO location Creation {}", locationReq);
        return locationReq;
    }

    /**
     * Deletes the row getApLocation finds for the site by its id; when that returns null nothing
     * is deleted and the code stays as created.
     */
    @Override
    public Msg deleteApLocation(Long siteId) {
        LOG.info("WirelessServiceImpl deleteApLocation site_id : {}", siteId);
        Msg msg =new Msg();
        try{
            ApLocation location=getApLocation(siteId);
            if(location!=null){
                db1.table("ap_location").whereEq("id", location.getId()).delete();
                msg.getResp().setRespCode(ErrorCode.SUCCESS);
            }
        }catch (SQLException ex) {
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        }
        LOG.info("WirelessServiceImpl deleteApLocation {}",ONode.stringify(msg));
        return msg;
    }

    /**
     * Uses the same parallel pattern as the multi-site isWirelessConfigured, mapping each site's
     * isApLocationConfigured result by its siteId tag under siteLocationList.
     */
    @Override
    public Msg getLocationList(List<Site> siteList) {
        Msg msg = new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<Callable<Msg>>();
        for (Site site : siteList) {
            Callable<Msg> callable = new Callable<Msg>() {
                @Override
                public Msg call() throws Exception {

                    LOG.info("Get AP Location : MultiThreadImpl: site: {}", site);
                    Msg msgResponse = new Msg();

                    msgResponse = isApLocationConfigured(site);
                    msgResponse.put("siteId", site.getId());
                    return msgResponse;
                }
            };
            callableArrayList.add(callable);
        }

        Msg msgMultiThread = multiThread.createFutureTaskGetAllResponse(callableArrayList);
        ArrayList<Msg> allMsgList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("allMsgList");
        Map<Long, Msg> siteLocationMap = new HashMap<>();
        for (Msg eachMsg : allMsgList) {
            Long id = (Long) eachMsg.get("siteId");
            siteLocationMap.put(id, eachMsg);
        }
        msg.put("siteLocationList", siteLocationMap);
        return msg;
    }

    /**
     * Reports SUCCESS when the site's AP location row has an id, else
     * AP_REGION_COUNTRY_NOT_CONFIGURED. The row goes under location, or null after an SQL error.
     */
    @Override
    public Msg isApLocationConfigured(Site site) {
        Msg msg = new Msg();
        ApLocation location = null;
        try {
            LOG.info("wirelessServiceImpl -> isApLocationConfigured: site: {}", site);
            location = db1.table("ap_location").whereEq("site_id", site.getId())
                    .selectItem("*", ApLocation.class);
            LOG.info("wirelessServiceImpl -> isApLocationConfigured: location: {}", location);
            if (location.getId() !=null) {
                msg.getResp().setRespCode(ErrorCode.SUCCESS);
            } else {
                LOG.error("AP Region/Country not configured for the site: {}", site.getId());
                msg.getResp().setRespCode(ErrorCode.AP_REGION_COUNTRY_NOT_CONFIGURED);
            }
        } catch (SQLException e) {
            e.printStackTrace();
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
        }
        msg.put("location", location);
        LOG.info("isApLocationConfigured -> msg: {}", msg);
        return msg;
    }

    /**
     * Errors are logged and an empty list is returned, so a database failure looks like a site
     * with no location rows.
     */
    @Override
    public List<ApLocation> getApLocationList(Long siteId) {
        List<ApLocation> apLocationList = new ArrayList<>();
        try {
            apLocationList = db1.table("ap_location").whereEq("site_id", siteId).selectList("*", ApLocation.class);
        } catch (SQLException e) {
            LOG.error("WirelessServiceImpl getApLocationList SQLException: ", e);
        }
        return apLocationList;
    }

    /**
     * Collects, per online AP, the VLAN ids its SSIDs use: the VLAN of each non-MPSK VAP, plus the
     * key VLANs of MPSK profiles that belong to MPSK-enabled SSIDs. Each AP is read live through
     * two proxied GETs, on /api/v2/ssid and /api/v2/mpsk, run side by side. The per-AP Msgs, each
     * holding vlanIdSet and apDevice, are returned as a list under data.
     */
    @Override
    public Msg getApVlans(Long siteId) {
        Msg returnMsg = new Msg();
        List<Msg> msgList = new ArrayList<>();
        try {
            List<Device> apDeviceList = db1.table("device")
                    .whereEq("site_id", siteId)
                    .andEq("device_type", "AP")
                    .andEq("status", 1).andEq("failed_login", 0)
                    .selectList("*", Device.class);

            if (apDeviceList.isEmpty()) { throw new FlowException(ErrorCode.NO_AP_IN_SITE); }

            // Results come back in AP order. Each lambda builds its own Msg and sets, and thread
            // and general failures set the code on the shared outer returnMsg.
            msgList = apDeviceList.parallelStream().map(eachAp -> {
                boolean isMpskEnabled = false;
                Msg forEachBlockReturnMsg = new Msg();
                Set<Integer> vlanIdSet = new HashSet<>();
                try {
                    HashSet<Integer> ssidIndexSetForMpskEnabled = new HashSet<>();

                    // A two-thread pool per AP lets the SSID and MPSK reads overlap. shutdown
                    // after both submits lets the queued tasks finish while refusing new ones, and
                    // get below waits for each.
                    ExecutorService ssidMpskThread = Executors.newFixedThreadPool(2);

                    Future<Msg> ssidMsgFuture =  ssidMpskThread.submit(() -> {
                        long startTimer = System.currentTimeMillis();
                        LOG.info("Invoked api/v2/ssid call for device:{} at:{}", eachAp.getSerial(),
                                ONode.stringify(LocalDateTime.now()));
                        ProxyRequest proxyRequest = new ProxyRequest("GET", eachAp.getSerial());
                        proxyRequest.setPath("/api/v2/ssid");
                        Msg ssidMsg = switchInterface.call(proxyRequest);
                        LOG.info("Time taken for api/v2/ssid: {}ms", ONode.stringify(System.currentTimeMillis()-(startTimer)));
                        return ssidMsg;
                    });

                    Future<Msg> mpskMsgFuture =  ssidMpskThread.submit(() -> {
                        long startTimer = System.currentTimeMillis();
                        LOG.info("Invoked api/v2/mpsk call for device:{} at:{}", eachAp.getSerial(),
                                ONode.stringify(LocalDateTime.now()));
                        ProxyRequest proxyRequest =new ProxyRequest("GET", eachAp.getSerial());
                        proxyRequest.setPath("/api/v2/mpsk");
                        Msg mpskMsg = switchInterface.call(proxyRequest);
                        LOG.info("Time taken for api/v2/mpsk: {}ms", ONode.stringify(System.currentTimeMillis()-(startTimer)));
                        return mpskMsg;
                    });
                    ssidMpskThread.shutdown();

                    // The MPSK reply is awaited even when no SSID turns out to be MPSK-enabled.
                    Msg ssidResp=ssidMsgFuture.get();
                    Msg mpskResp=mpskMsgFuture.get();

                    if (ssidResp.getResp().getRespCode()==0){
                        final String SSID_STRING="SSID";
                        final String WLAN_STRING="wlan";
                        final String VAP_STRING="vap";

                        ONode ssidGetDetails = ONode.load(ssidResp).get("system")
                                .get("wlanSettings").get("wlanSettingTable").get("ssidGetDetails");

                        for (String ssidKey : ssidGetDetails.obj().keySet()){
                            if (ssidKey.startsWith(SSID_STRING)){
                                // Example: key SSID3 gives index 3, which is later matched to the
                                // MPSK profile key profile3. A non-numeric suffix throws
                                // NumberFormatException, giving DATA_PARSE_ERROR on this AP's Msg.
                                int ssidIndex=Integer.parseInt(ssidKey.replaceFirst(SSID_STRING,""));
                                for (String wlanKey : ssidGetDetails.get(ssidKey).obj().keySet()){
                                    if(wlanKey.startsWith(WLAN_STRING)){
                                        for(String vapKey:ssidGetDetails.get(ssidKey).get(wlanKey).obj().keySet()){
                                            if (vapKey.startsWith(VAP_STRING)){
                                                ONode vapObject=ssidGetDetails.get(ssidKey).get(wlanKey).get(vapKey);
                                                // A VAP counts as non-MPSK only when mpskStatus is
                                                // present and 0 and vlanID is present. Anything
                                                // else, including a VAP missing those fields, marks
                                                // its SSID index as MPSK-enabled.
                                                if (vapObject.contains("mpskStatus")
                                                        && vapObject.get("mpskStatus").getInt()==0
                                                        && vapObject.contains("vlanID")){
                                                    vlanIdSet.add(vapObject.get("vlanID").getInt());
                                                }else{
                                                    isMpskEnabled=true;
                                                    ssidIndexSetForMpskEnabled.add(ssidIndex);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }else{ forEachBlockReturnMsg.setResp(ssidResp.getResp()); }
                    LOG.info("ssid vlans {}, mpsk enabled ssids {}",vlanIdSet,ssidIndexSetForMpskEnabled);
                    // The MPSK reply is parsed only when some VAP was MPSK-enabled. A failed SSID
                    // reply leaves the flag false, so the AP's Msg carries the SSID error and an
                    // empty set.
                    if (isMpskEnabled){
                        final String PROFILE_STRING="profile";

                        if (mpskResp.getResp().getRespCode()==0){
                            // mpskSettingTable is read as an array of objects, each mapping
                            // profile<n> to a keyList. Only profiles whose n is an MPSK-enabled
                            // SSID index add their keys' vlanId. Example: MPSK-enabled {3}, with
                            // profile3 keys on VLANs 10 and 20: both are added and profile4 is
                            // ignored.
                            ONode mpskSettingTable = ONode.load(mpskResp).get("system")
                                    .get("mpskSettings").get("mpskSettingTable").asArray();

                            mpskSettingTable.forEach(eachOnode->
                                    eachOnode.forEach((key,value)-> {
                                        if (ssidIndexSetForMpskEnabled.stream()
                                                .anyMatch((eachSsidIndex) -> key.equals(PROFILE_STRING + eachSsidIndex))) {
                                            value.get("keyList").forEach(eachKey -> vlanIdSet.add(eachKey.get("vlanId").getInt()));
                                        }
                            }));
                        }
                        else{ forEachBlockReturnMsg.setResp(mpskResp.getResp()); }
                    }
                    LOG.info("all vlans {}",vlanIdSet);
                }catch(NumberFormatException numberFormatException) {
                    LOG.error("Foreach block handled NumberFormatException occurred", numberFormatException);
                    forEachBlockReturnMsg.setRespCode(ErrorCode.DATA_PARSE_ERROR);
                }
                catch (InterruptedException | ExecutionException | CancellationException e) {
                    LOG.error("Foreach block handled thread exception", e);
                    returnMsg.setRespCode(ErrorCode.IO_EXCEPTION);
                    // Setting the interrupt flag again keeps the interruption visible to the
                    // thread running this lambda after the exception is handled.
                    if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                }
                catch (Exception e) {
                    LOG.error("Foreach block handled general exception", e);
                    returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
                }

                // vlanIdSet and apDevice are put even after an error, so every queried AP appears
                // in data.
                forEachBlockReturnMsg.put("vlanIdSet",vlanIdSet);
                forEachBlockReturnMsg.put("apDevice",eachAp);
                return forEachBlockReturnMsg;
            }).collect(Collectors.toList());

        } catch(SQLException se) {
            LOG.error("handled SQL exception: ",se);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION); }
        catch(FlowException fe){ returnMsg.setResp(fe.getMsg().getResp()); }
        catch(Exception e){
            LOG.error("handled general exception ",e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        // data is put on every path, and is empty when the device query failed or no AP is online.
        returnMsg.put("data",msgList);
        return returnMsg;
    }

}
