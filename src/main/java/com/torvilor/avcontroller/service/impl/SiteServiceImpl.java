/*
 * Manages sites for the controller: site rows and their encoded passwords, locations, device
 * positions, time settings, site users, router bindings and import from exported configurations,
 * all through the shared db1 DbContext. Many methods change the database and then send the change
 * to the site's switches through switchInterface, often as one Callable per device run by
 * MultiThreadImpl. That batch result holds successMsg and failMsg lists and success and fail
 * serial lists. Msg-returning methods mostly catch failures and report them as ErrorCode values in
 * the response, where 0 means success. The current site lives in static fields of
 * ComponentManager: changeSite sets them and edit reads them, and switching sites also moves a
 * router between the device and router_history tables.
 */
package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.config.Global;
import com.torvilor.avcontroller.dto.DeviceDTO;
import com.torvilor.avcontroller.dto.MPSK;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.ProfilePortsDTO;
import com.torvilor.avcontroller.dto.RadiusDTO;
import com.torvilor.avcontroller.dto.SSID;
import com.torvilor.avcontroller.dto.SiteConfigure;
import com.torvilor.avcontroller.dto.SiteDto;
import com.torvilor.avcontroller.dto.SiteLocationDTO;
import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.SiteprofileVlanDto;
import com.torvilor.avcontroller.dto.SwitchConfigVlan;
import com.torvilor.avcontroller.dto.SwitchPortStatus;
import com.torvilor.avcontroller.dto.TimeSettingDTO;
import com.torvilor.avcontroller.offlineCheck.OfflineCheckService;
import com.torvilor.avcontroller.pojo.ApLocation;
import com.torvilor.avcontroller.pojo.ConfigManagement;
import com.torvilor.avcontroller.pojo.ConfigManagementDevice;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DevicePos;
import com.torvilor.avcontroller.pojo.LinkPortMonitor;
import com.torvilor.avcontroller.pojo.LocationDevice;
import com.torvilor.avcontroller.pojo.Mlag;
import com.torvilor.avcontroller.pojo.Neighbor;
import com.torvilor.avcontroller.pojo.PortsWatchTable;
import com.torvilor.avcontroller.pojo.RestoreReport;
import com.torvilor.avcontroller.pojo.RouterHistory;
import com.torvilor.avcontroller.pojo.SelectedLan;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.SiteLocation;
import com.torvilor.avcontroller.pojo.SiteNeighbor;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.pojo.SiteUsers;
import com.torvilor.avcontroller.pojo.TimeSetting;
import com.torvilor.avcontroller.pojo.UserSiteMapper;
import com.torvilor.avcontroller.pojo.Wireless;
import com.torvilor.avcontroller.service.AccountService;
import com.torvilor.avcontroller.service.ConfigManagementService;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.ProfileService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.SwitchUpgradeService;
import com.torvilor.avcontroller.service.WirelessService;
import com.torvilor.avcontroller.upgrade.EngageDataCleaner;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.utils.AESCryptoForUI;
import com.torvilor.avcontroller.utils.AESDecryption;
import com.torvilor.avcontroller.utils.CacheUtils;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.FileUtils;
import com.torvilor.avcontroller.utils.InteAddressUtil;
import com.torvilor.avcontroller.utils.StreamUtil;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.avcontroller.utils.UserType;
import com.torvilor.exceptions.FlowException;
import com.torvilor.exceptions.ParamException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

import org.h2.jdbc.JdbcSQLIntegrityConstraintViolationException;
import org.h2.util.StringUtils;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Inject;
import org.noear.solon.aspect.annotation.Service;
import org.noear.solon.core.handle.UploadedFile;
import org.noear.solon.data.annotation.Tran;
import org.noear.weed.DbContext;
import org.noear.weed.DbTableQuery;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Service
public class SiteServiceImpl implements SiteService{

    /**
     * Shared DbContext taken from Config; every table read and write in this class goes through
     * it.
     */
    DbContext db1=Config.db1;
    private static Logger LOG = LoggerFactory.getLogger(SiteServiceImpl.class);


    /**
     * Used to create the per-site upgrade groups right after a site row is inserted, both in add
     * and in importSite.
     */
    @Inject
    SwitchUpgradeService upgradeService;



    /**
     * Every command sent to a device goes through here (trunk, LAG, PTP, VLAN fetch, passwords,
     * site users, time); the methods below only choose which devices get a call and collect the
     * results.
     */
    @Inject
    SwitchInterface switchInterface;


    /**
     * Rebuilds the runtime components for a given site; changeSite calls it, and its static
     * currentSite and currentSiteId are read by edit and set by changeSite.
     */
    @Inject
    ComponentManager componentManager;

    @Inject
    DeviceService deviceService;


    /**
     * Used during import to convert each imported profile whose VLAN type is below 10.
     */
    @Inject
    EngageDataCleaner cleaner;

    /**
     * Supplies the folder path used for imported configuration backup files.
     */
    @Inject
    ConfigManagementService cmService;


    @Inject
    ProfileService profileservice;

    @Inject
    WirelessService wirelessService;

    @Inject
    private AccountService accountService;
    @Inject private OfflineCheckService offlineCheckService;
    /**
     * Returns the site row or null. A row object with no id is treated as not found, and a SQL
     * error is logged and also yields null, so callers cannot tell the two cases apart.
     */
    @Override
    public Site findSiteById(long siteid) {
        Site site=null;
        try {
            site=db1.table("site").whereEq("id",siteid).selectItem("*",Site.class);
            LOG.debug("SiteServiceImpl findSiteById site details from db {}",ONode.stringify(site));
            if(site==null || site.getId()==null)
                site=null;
        } catch (SQLException throwables) {
            LOG.error("Siteserviceimpl findSiteById SQLException",throwables);
        }
        return site;
    }

    /**
     * Builds one page of the sites the current account is mapped to, default site first and then
     * by id. Each row carries device and profile counts from subqueries, passwords re-encrypted
     * for the UI, wireless and AP-location data, and the caller's role and lock state. The result
     * goes under the sites key as total, pageIndex, pageSize and rows; a SQL error gives
     * DB_EXCEPTION and any other exception DATA_NOT_FOUND.
     */
    @Override
    public Msg list(int pageindex, int pagesize) {
        LOG.debug("Siteserviceimpl list {} ,{}",pagesize,pageindex);
        Msg msg=new Msg();
        long total = 0;
        try {
            // The site ids come from the current account's mappings, so other accounts' sites
            // never reach the query.
            List<UserSiteMapper> userSiteMapperListByCurrentUser = accountService.getUserSiteMappingList(AccountServiceImpl.GET_CURRENT_ACCOUNT().getId());
            List<Long> siteIdsByCurrentUser = userSiteMapperListByCurrentUser
                    .stream()
                    .map(UserSiteMapper::getSiteId)
                    .collect(Collectors.toList());
            // total counts every mapped site and ignores paging; with pageindex 3 and pagesize 10
            // the limit below skips 20 rows and returns up to 10.
            total =db1.table("site").whereIn("id", siteIdsByCurrentUser).selectCount() ;
            LOG.debug("Siteserviceimpl list total ",total);
            // The device_num and profile_num columns are filled by correlated count subqueries on
            // each site id.
            List<SiteDto> sitelist = db1.table("site")
                    .whereIn("id", siteIdsByCurrentUser)
                    .orderBy("is_default desc ,id")
                    .limit((pageindex-1)*pagesize,pagesize).
                            selectList("id,site_name,is_site_locked,site_password,site_password_hint,site_guest_password,guest_pass_hint," +
                                            "network_type,ip_address,ip_start,ip_end,network_interface,site_desc,is_default," +
                                            "network_type,ip_address,ip_start,ip_end,auto_trunk,auto_lag_switch,auto_lag_mode,ptp_cfg,ptp_cfg ptp,topology_view,topology_show_client,topology_preference,image,abstract_background," +
                                            "(select count(*)from device where site_id=site.id) device_num," +
                                            "(select count(*)from siteprofile where site_id=site.id) profile_num",
                                    SiteDto.class);
            LOG.debug("Siteserviceimpl list sitelist {} ", sitelist);
            sitelist.stream().forEach(
                    site -> {
                        // Stored passwords are decoded with the version key and then encrypted
                        // with the UI key, so the client receives the UI form rather than the
                        // storage form. The guest password is converted only when it is non-empty.
                        site.setSitePassword(AESCryptoForUI.encryptForUI(SymmetricEncoder.AESDncode(Constants.getVerionMd5(),site.getSitePassword()), Constants.getDISCOVERFILTER()));
                        if(site.getSiteGuestPassword()!=null&&!site.getSiteGuestPassword().equals("")){
                            site.setSiteGuestPassword(AESCryptoForUI.
                                    encryptForUI(SymmetricEncoder.AESDncode(Constants.getVerionMd5(),
                                            site.getSiteGuestPassword()), Constants.getDISCOVERFILTER()));
                        }
                    });
            LOG.debug("Siteserviceimpl updated sitelist {} ", sitelist);
            // The whole router_history table is loaded once and searched per site below.
            List<RouterHistory> routerHistoryList = db1.table("router_history").selectList("*", RouterHistory.class);
            Map data=new HashMap();
            data.put("total",total);
            data.put("pageIndex",pageindex);
            data.put("pageSize",pagesize);
            // The wireless service only needs ids, so bare Site objects carrying just the id are
            // built.
            List<Site> siteMapList = sitelist
                    .stream()
                    .map(tmpSite -> {
                        Site site = new Site();
                        site.setId(tmpSite.getId());
                        return site;
                    })
                    .collect(Collectors.toList());
            // Both lookups take the same id list; the enrichment below depends on both succeeding.
            Msg wirelessMsg = wirelessService.isWirelessConfigured(siteMapList);
            Msg locationMsg = wirelessService.getLocationList(siteMapList);
            List<SiteDto> updatedSiteList = new ArrayList<>();
            // Rows are enriched only when both lookups returned code 0; otherwise rows stays an
            // empty list.
            if (wirelessMsg.getResp().getRespCode() == 0 && locationMsg.getResp().getRespCode() == 0) {
                updatedSiteList = sitelist
                        .stream()
                        .map(site -> {
                            // Each result is a map from site id to a map holding the value under
                            // wireless or location. A site missing from either map makes the
                            // chained get fail, and the outer catch reports DATA_NOT_FOUND.
                            Wireless siteWireless = ((HashMap<String, Wireless>)((HashMap<Long, HashMap>) wirelessMsg.get("siteWirelessList")).get(site.getId())).get("wireless");
                            LOG.debug("Site: {}, Wireless: {}", site, siteWireless);
                            site.setWireless(siteWireless);
                            ApLocation location = ((HashMap<String, ApLocation>)((HashMap<Long, HashMap>) locationMsg.get("siteLocationList")).get(site.getId())).get("location");
                            LOG.debug("Site: {}, ApLocation: {}", site, location);
                            site.setApLocation(location);
                            Optional<RouterHistory> optionalRouterHistory = routerHistoryList
                                    .stream()
                                    .filter(eachRouterHistory -> Objects.equals(eachRouterHistory.getSiteId(), site.getId()))
                                    .findFirst();
                            // A router parked in router_history for this site counts as one extra
                            // device, so device_num includes it even though it is not in the
                            // device table. For example, 3 device rows plus a history row show as
                            // 4.
                            if(optionalRouterHistory.isPresent()){
                                site.setDeviceNum(site.getDeviceNum()+1);
                            }
                            Optional<UserSiteMapper> userSiteMapperOptional = userSiteMapperListByCurrentUser
                                    .stream()
                                    .filter(userSiteMapper -> userSiteMapper.getSiteId().equals(site.getId()))
                                    .findFirst();
                            // A site without a mapping for the current account yields null and is
                            // dropped by the nonNull filter below.
                            if (userSiteMapperOptional.isEmpty()) {
                                return null;
                            }
                            try {
                                UserType userType = userSiteMapperOptional.get().getUserType();
                                site.setUserCurrentRole(userType.name());
                                // A lock set on the mapping always locks the site; otherwise only
                                // GUEST users see it locked. If reading the user type throws
                                // FlowException, the site is shown as locked.
                                if (userSiteMapperOptional.get().getIsSiteLocked()) {
                                    site.setIsSiteLocked(true);
                                } else {
                                    site.setIsSiteLocked(userType.equals(UserType.GUEST));
                                }
                            } catch (FlowException e) {
                                LOG.error("handled flow exception for userSiteMapperOptional.get(): {}", userSiteMapperOptional.get(), e);
                                site.setIsSiteLocked(true);
                            }
                            return site;
                        })
                        .filter(Objects::nonNull)
                        .collect(Collectors.toList());
                LOG.info("UpdatedSiteList : {} ", updatedSiteList);
            } else {
                LOG.info("Failed to get wireless config status for the site list: {}", siteMapList);
                // The wireless error takes precedence; the location error is reported only when
                // the wireless lookup succeeded.
                msg.setResp(wirelessMsg.getResp().getRespCode() != 0 ? wirelessMsg.getResp() : locationMsg.getResp());
            }
            data.put("rows",updatedSiteList);

            msg.put("sites",data);
            LOG.debug("Siteserviceimpl list msg ",msg);
        } catch (SQLException throwables) {
            msg.getResp().setRespCode(ErrorCode.DB_EXCEPTION);
            LOG.error("Siteserviceimpl query site list SQLException",throwables);
        }
        catch (Exception e)
        {
            msg.getResp().setRespCode(ErrorCode.DATA_NOT_FOUND);
            LOG.error("Siteserviceimpl query site list Exception",e);
        }
        return msg;
    }

    /**
     * Every site row, not limited to the current account's sites; returns null rather than an
     * empty list on a SQL error.
     */
    @Override
    public  List<Site> allSite() {
        try {
            List<Site> sitelist = db1.table("site").selectList("*", Site.class);
            return sitelist;
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Only network type 3 gets a mask. The host's interface that owns the site IP is looked up,
     * and the prefix length for that exact address is stored as text, for example "24". Other
     * network types, or no matching local interface, leave networkmask as it was.
     */
    @Override
    public void setSiteMask(Site site){
        if(site.getNetworkType()==3){
            NetworkInterface networkInterface = InteAddressUtil.getNetworkInterfaceByIp(site.getIpAddress());
            Iterator<InterfaceAddress> iterator = networkInterface == null ? Collections.emptyIterator() : networkInterface.getInterfaceAddresses().iterator();
            while (iterator.hasNext()) {
                InterfaceAddress next = iterator.next();
                if (next.getAddress().getHostAddress().equalsIgnoreCase(site.getIpAddress())) {
                    site.setNetworkmask(next.getNetworkPrefixLength()+"");
                }
            }
        }
    }

    /**
     * Stores the auto-trunk setting only; sendAutoTrunkToAllDevice sends it to devices. A SQL
     * error gives UNKONOW_ERROR.
     */
    @Override
    public Msg setAutoTrunk(long siteid,int trunk) {
        Msg msg=new Msg();
        try {
            db1.table("site").whereEq("id",siteid).set("auto_trunk",trunk).update();
        } catch (SQLException throwables) {
            LOG.debug("SiteServiceImpl setAutoTrunk SQLException ",throwables);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }
    /**
     * Stores LAG switch and mode together in one update; sendAutoLagToAllDevice sends them to
     * devices.
     */
    @Override
    public Msg setAutoLag(long siteid, int lag, int lagmode) {
        Msg msg=new Msg();
        try {
            db1.table("site").whereEq("id",siteid).set("auto_lag_switch",lag).set("auto_lag_mode",lagmode).update();
        } catch (SQLException throwables) {
            LOG.debug("SiteServiceImpl setAutoLag SQLException ",throwables);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }
    /**
     * Stores the topology view and the client display flag for the site.
     */
    @Override
    public Msg setTopologyView(long siteid, int view,int showClient) {
        Msg msg=new Msg();
        try {
            db1.table("site").whereEq("id",siteid).set("topology_view",view).set("topology_show_client",showClient).update();
        } catch (SQLException throwables) {
            LOG.debug("SiteServiceImpl setTopologyView SQLException ",throwables);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Sends the trunk setting to the site's online (status 1), logged-in (failed_login 0) switches
     * and smart switches, one device at a time. Per-device results are not collected; an exception
     * stops the remaining devices and gives UNKONOW_ERROR.
     */
    @Override
    public Msg sendAutoTrunkToAllDevice(long siteid,int trunk) {
        Msg msg=new Msg();
        try {
            Set<String> supportedDeviceTypes = Set.of("Smartswitch", "Switch");
            List<Device> device = db1.table("device").whereEq("status", 1).andEq("site_id", siteid).andEq("failed_login",0).andIn("device_type", supportedDeviceTypes).selectList("*", Device.class);
            device.forEach(d->{
                switchInterface.setAutoTrunk(d.getSerial(),trunk);
            });
        } catch (Exception throwables) {
            LOG.debug("SiteServiceImpl sendAutoTrunkToAllDevice SQLException ",throwables);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }
    /**
     * Uses the same device selection as sendAutoTrunkToAllDevice and also passes each device's
     * switch model with lag and mode.
     */
    @Override
    public Msg sendAutoLagToAllDevice(long siteid ,int lag,int lagmode) {
        Msg msg=new Msg();
        try {
            Set<String> supportedDeviceTypes = Set.of("Smartswitch", "Switch");
            List<Device> device = db1.table("device").whereEq("status", 1).andEq("site_id", siteid).andEq("failed_login",0).andIn("device_type", supportedDeviceTypes).selectList("*", Device.class);
            device.forEach(d->{
                switchInterface.setAutoLag(d.getSerial(),d.getSwitchModel(),lag,lagmode);
            });
        } catch (Exception throwables) {
            LOG.debug("SiteServiceImpl sendAutoLagToAllDevice SQLException ",throwables);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }


    /**
     * For each online, logged-in switch of the site, finds which of the given profiles appear in
     * its VLAN configuration and returns one ProfilePortsDTO per matching profile and device. A
     * site with no matching devices returns an empty list. SITE_HAS_NO_DEVICE_ONLINE is thrown
     * only when the device query itself failed and left devices null.
     */
    @Override
    public List<ProfilePortsDTO> getProfilePorts(List<SiteProfileDTO> profiles, Long siteId) throws FlowException {
        // Synchronized because the per-device threads add to it at the same time.
        List<ProfilePortsDTO> profilePorts=Collections.synchronizedList(new ArrayList<>());

        List<DeviceDTO> devices = null;
        try {
            // Only switches and smart switches with status 1 and failed_login 0 are queried.
            devices = db1.table("device").whereEq("status", 1).andEq("site_id", siteId).andEq("failed_login",0)
                    .andIn("device_type", Set.of("Switch", "Smartswitch"))
                    .selectList("*", DeviceDTO.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        List<Thread> threads=new ArrayList<>();
        if(devices!=null){
            for(DeviceDTO device:devices){
                // Each call starts its own thread, so all devices are processed in parallel before
                // the joins below.
                threads.add(fetchProfilePorts(device, profiles, profilePorts));
            }
            Long start = System.currentTimeMillis();
            // Joining every thread ensures all additions are finished before the list is returned.
            // An interrupted join is printed and the next thread is joined.
            for(Thread t:threads) {
                try {
                    t.join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }else{
            throw new FlowException(ErrorCode.SITE_HAS_NO_DEVICE_ONLINE);
        }
        return profilePorts;
    }




    /**
     * Port status is fetched on the caller's thread before the worker is created, so those calls
     * run one device after another. Only the VLAN fetch and profile matching run in parallel. The
     * thread is started here and returned for the caller to join.
     */
    private Thread fetchProfilePorts(DeviceDTO device,List<SiteProfileDTO> profiles,List<ProfilePortsDTO> profilePorts){
        Msg m = switchInterface.fetchSwitchPortStatus(device.getSerial());
        Object switchPortStatus = m.get("switchPortStatus");
        ONode load = ONode.load(switchPortStatus);
        // The anonymous ArrayList subclass gives deserialize a concrete class to build; the list
        // comes from the rows entry of the switchPortStatus payload.
        List<SwitchPortStatus> switchPortStatuses = ONode.deserialize(ONode.stringify(load.get("rows")),new ArrayList<SwitchPortStatus>(){}.getClass());
        device.setSwitchPortStatuses(switchPortStatuses);
        // The port statuses are set on the device before the thread starts, so every
        // ProfilePortsDTO built from this device carries them.
        Thread t=new Thread(()->{
            Msg msg = switchInterface.fetchVlan(device.getSerial());
            // A failed VLAN fetch adds nothing for this device and reports no error.
            if(msg.getResp().getRespCode()==0){
                List<Map> switchConfigVlan = (List<Map>)msg.get("switchConfigVlan");
                List<SwitchConfigVlan> vlans = ONode.deserialize(ONode.stringify(switchConfigVlan),new ArrayList<SwitchConfigVlan>(){}.getClass());
                profileservice.processLag(device.getSerial());
                // deviceService turns the parsed VLANs for this serial into SiteProfileDTO entries
                // that can be compared with the requested profiles.
                List<SiteProfileDTO> vlans1 = deviceService.mergeShure(vlans, device.getSerial());
                for(SiteProfileDTO profile:profiles){
                    SiteProfileDTO profileVlan = getProfileVlan(vlans1, profile);
                    if(profileVlan!=null){
                        // profile.copy() is used for each match instead of the profile object that
                        // every device thread shares.
                        profilePorts.add(new ProfilePortsDTO(profile.copy(), profileVlan,device));
                    }
                }
            }
        });
        t.start();
        return t;
    }

    /**
     * An entry whose vlanids() text equals the profile's, ignoring case, is returned at once.
     * Otherwise, for a profile with several VLAN ids, each single-VLAN entry whose id is in the
     * profile's list is gathered: the first becomes the result and later ones add their vlans to
     * it. Example: profile ids [10, 20] and entries [10] then [20] give the [10] entry with [20]'s
     * vlans appended. That first entry is changed in place. Returns null when nothing matches.
     */
    private SiteProfileDTO getProfileVlan(List<SiteProfileDTO> vlans, SiteProfileDTO profile) {
        SiteProfileDTO res=null;
        for(SiteProfileDTO vlan:vlans) {
            if(vlan.vlanids().equalsIgnoreCase(profile.vlanids())){
                return vlan;
            }else if(profile.getVlanids().size()>1&&vlan.getVlanids().size()==1){
                if(profile.getVlanids().contains(vlan.getVlanids().get(0))){//contains one of the profile's vlans
                    if(res==null){
                        res=vlan;
                    }else{
                        res.getVlans().addAll(vlan.getVlans());
                    }
                }
            }
        }
        return res;
    }


    /**
     * A profile with VLAN id 1 is matched on control and audio VLAN ids together; any other
     * profile is matched on its VLAN id alone. The first match wins, and null is returned when
     * there is none.
     */
    private SwitchConfigVlan getProfileProfile(List<SwitchConfigVlan> vlans, SiteProfileDTO profile) {
        for(SwitchConfigVlan vlan:vlans) {
            if (profile.getVlanId() == 1) {
                if (vlan.getControlVlanId() == profile.getControlVlanId() && vlan.getAudioVlanId() == profile.getAudioVlanId()) {
                    return vlan;
                }
            } else {
                if (vlan.getVlanId() == profile.getVlanId()) {
                    return vlan;
                }
            }
        }
        return null;
    }


    /**
     * Checks the password rule and that the site name is unused, then stores the site with
     * AES-encoded passwords, a mask from setSiteMask and a new id. ParamException and
     * FlowException return their own Msg, and any other failure gives DB_EXCEPTION. On success the
     * new id is put under siteId and also written back into the passed Site.
     */
    @Override
    public Msg add(Site site) {
        LOG.debug("Siteserviceimpl add site {} ",site);
        Msg msg=new Msg();
        try {
            if(!checkPasswordRule(site.getSitePassword())){
                throw new ParamException(ErrorCode.SITE_PWD_RULE_MISMATCH);
            }
            // The name check is exact and site-wide; a count above zero gives SITE_NAME_DUPLICATE.
            long count = db1.table("site").whereEq("site_name",site.getSiteName()).selectCount();
            LOG.debug("Siteserviceimpl add count {} ",count);
            if(count>0){
                throw new FlowException(ErrorCode.SITE_NAME_DUPLICATE);
            }else{
                // Clearing the id lets the insert generate one, even if the caller sent an id.
                site.setId(null);
                // Both passwords are stored encoded with the version key; list and the password
                // checks expect this form. An empty or null guest password is stored as given.
                site.setSitePassword(SymmetricEncoder.AESEncode(Constants.getVerionMd5(),site.getSitePassword()));
                if(site.getSiteGuestPassword()!=null&&!site.getSiteGuestPassword().equals("")){
                    site.setSiteGuestPassword(SymmetricEncoder.AESEncode(Constants.getVerionMd5(),site.getSiteGuestPassword()));
                }
                site.setGuestPassHint(site.getGuestPassHint());
                site.setSitePasswordHint(site.getSitePasswordHint());
                setSiteMask(site);
                LOG.info("Siteserviceimpl add sitelist {}",site);
                // The insert returns the generated key, which then keys the upgrade groups and the
                // response.
                long siteId = db1.table("site").setEntity(site).insert();
                upgradeService.initGroupList(siteId);
                msg.put("siteId",siteId);
                LOG.debug("Siteserviceimpl add siteId {}",siteId);
                site.setId(siteId);
            }
        }catch (ParamException pe){
            LOG.debug("Siteserviceimpl add ParamException",pe);
            msg=pe.getMsg();
        }catch (FlowException fe){
            LOG.debug("Siteserviceimpl add FlowException",fe);
            msg=fe.getMsg();
        } catch (Exception e) {
            LOG.error("Siteserviceimpl add Exception",e);
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
        }
        return msg;
    }

    /**
     * Updates the site's fields except passwords, hints and the default flag. If the site is the
     * current one, changeSite rebuilds its components. The global SSID is edited only when
     * everything before it returned code 0 and wireless carries an SSID name.
     */
    @Override
    public Msg edit(Site site,Wireless wireless) {
        LOG.debug("Siteserviceimpl edit site {} ",site);
        Msg msg=new Msg();
        try {
            List<Site> sameNameSites = db1.table("site").whereEq("site_name",site.getSiteName()).selectList("id",Site.class);
            LOG.debug("Siteserviceimpl edit sameNameSites {}",sameNameSites);
            // More than one row with this name, or exactly one row that belongs to another site
            // id, is a duplicate. Keeping the site's own name or moving to an unused one passes.
            if(sameNameSites!=null){
                if(sameNameSites.size()>1){
                    throw new FlowException(ErrorCode.SITE_NAME_DUPLICATE);
                }else if(sameNameSites.size()==1 && sameNameSites.get(0).getId().longValue()!=site.getId().longValue()){
                    throw new FlowException(ErrorCode.SITE_NAME_DUPLICATE);
                }
            }
            // These fields are nulled so the caller's values for them are not used here; passwords
            // and the default flag change through changeSitePwd, updateSiteGuestPwd and
            // changeDefault.
            site.setSitePassword(null);
            site.setSitePasswordHint(null);
            site.setSiteGuestPassword(null);
            site.setGuestPassHint(null);
            site.setIsDefault(null);
            setSiteMask(site);
            db1.table("site").setEntity(site).whereEq("id",site.getId()).update();
            // Only the active site's components are rebuilt after an edit; editing another site
            // touches just its row.
            if(site.getId().equals(ComponentManager.currentSiteId)){
                msg=changeSite(site.getId(),true);
            }
            // A failed changeSite skips the SSID edit and its error is returned.
            if(msg.getResp().getRespCode()==0 && wireless!=null && wireless.getSsidName()!=null)
                msg = wirelessService.validateAndEditGlobalSSID(site,wireless);
            LOG.debug("Siteserviceimpl edit msg {}",ONode.stringify(msg));
        }catch (FlowException fe){
            LOG.debug("Siteserviceimpl edit FlowException",fe);
            msg=fe.getMsg();
        }
        catch (Exception e)
        {
            LOG.debug("Siteserviceimpl edit Exception",e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Accepts 8 to 64 characters with no double quote and no question mark: "abcdefg" (7
     * characters) fails and "abcdefgh" passes. A null password throws inside the try and is
     * reported as false.
     */
    @Override
    public boolean checkPasswordRule(String pwd) {
        try {
          if (pwd.length()<8||pwd.length()>64||pwd.contains("\"")||pwd.contains("?")){
              return false;
          }else{
              return true;
          }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Refuses the default site. Otherwise it removes stacking rows whose master is one of the
     * site's devices, the site row, its user tokens and its site users, and then cancels any
     * scheduled status checks for those serials. Each delete is a separate statement, so a SQL
     * error part way leaves the earlier deletes done and returns UNKONOW_ERROR.
     */
    @Override
    public Msg delete(long id) {
        LOG.debug("Siteserviceimpl delete {} ",id);
        Msg msg=new Msg();
        try {
            Site siteById = findSiteById(id);
            LOG.debug("Siteserviceimpl delete siteById {} ",ONode.stringify(siteById));
            if(siteById!=null&&siteById.getId()!=null){
                // A site with is_default 1 gives DEFAULT_SITE_CAN_NOT_BE_DELETE and nothing is
                // removed.
                if(siteById.getIsDefault()==1){
                    msg.setRespCode(ErrorCode.DEFAULT_SITE_CAN_NOT_BE_DELETE);
                }else{
                    List<Device> list = deviceService.list(id);
                    LOG.debug("Siteserviceimpl delete list {} ",list);
                    List<String> snl=new ArrayList<>();
                    if(list!=null && list.size()>0){
                        for(Device s:list){
                            snl.add(s.getSerial());
                        }
                        LOG.debug("Siteserviceimpl delete snl {} ",snl);
                        // Stacking rows are matched only through the master column, using the
                        // serials collected above.
                        db1.table("stacking").whereIn("master",snl).delete();
                    }
                    db1.table("site").whereEq("id",id).delete();
                    db1.table("site_user_tokens").whereEq("site_id", id).delete();
                   db1.table("site_users").whereEq("site_id", id).delete();
                   list.forEach(device -> {
                       // The map is static and shared with DeviceServiceImpl; cancel(true)
                       // interrupts a running check before its entry is removed.
                       if(DeviceServiceImpl.scheduledFutureDeviceStatusCheckMap.containsKey(device.getSerial())) {
                           DeviceServiceImpl.scheduledFutureDeviceStatusCheckMap.get(device.getSerial()).cancel(true);
                           LOG.info("removing any thread remained for reset or reboot sleep {}", device.getSerial());
                           DeviceServiceImpl.scheduledFutureDeviceStatusCheckMap.remove(device.getSerial());
                       }
                   });
                }
            }else{
                msg.setRespCode(ErrorCode.SITE_NOT_EXISTS);
            }

        } catch (SQLException throwables) {
            LOG.debug("Siteserviceimpl delete SQLException  ",throwables);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Compares pwd with the stored column as is, so it matches only when the caller passes the
     * stored encoded form. No match gives PASS_ERROR and a SQL error gives UNKONOW_ERROR.
     */
    @Override
    public Msg checkPwd(long id, String pwd) {
        Msg msg=new Msg();
        try {
            // selectExists needs both the id and the exact password value to match the same row.
            boolean b = db1.table("site").whereEq("id",id).andEq("site_password",pwd).selectExists();
            if(!b){
                msg.setRespCode(ErrorCode.PASS_ERROR);
            }
        }catch (SQLException throwables) {
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * update site password and update password hint
     * @param id
     * @param pwd
     * @param originPwd
     * @param sitePasswordHint
     * @return
     */

    @Override
    public Msg changeSitePwd(Long id, String pwd,String originPwd,String sitePasswordHint) {
        Msg msg=new Msg();
        try {
            // An empty new password is allowed and means only the hint changes; a non-empty one
            // must pass checkPasswordRule.
            if(!StringUtil.isEmpty(pwd) && !checkPasswordRule(pwd)) {
                throw new FlowException(ErrorCode.SITE_PWD_RULE_MISMATCH);
            }
            Site siteById = findSiteById(id);
            LOG.debug("Siteserviceimpl changeSitePwd siteById {}",ONode.stringify(siteById));
            if (siteById!=null&&siteById.getId()!=null&&siteById.getId()!=0){
                // The origin password is encoded the same way as the stored one and compared
                // ignoring case; a mismatch gives ORIGIN_PASSWORD_ERROR.
                String originPwde = SymmetricEncoder.AESEncode(Constants.getVerionMd5(), originPwd);
                LOG.debug("Siteserviceimpl changeSitePwd origin password encoded");
                if (originPwde.equalsIgnoreCase(siteById.getSitePassword())) {
                    boolean sitePasswordChanged = false;
                    // The hint and the optional new password go into one UPDATE built on the same
                    // query.
                    DbTableQuery dbTableQuery = db1.table("site").whereEq("id", id)
                            .set("site_password_hint",sitePasswordHint);
                    if (!StringUtil.isEmpty(pwd)) {
                        String p = SymmetricEncoder.AESEncode(Constants.getVerionMd5(), pwd);
                        dbTableQuery.set("site_password", p);
                        sitePasswordChanged = true;
                    }
                    dbTableQuery.update();
                    // Devices are updated only when the password actually changed.
                    if(sitePasswordChanged) {
                        LOG.info("updating admin password for devices");
                        // Every device of the site with failed_login 0 is included, whatever its
                        // type or status.
                        List<Device> deviceList = db1.table("device").whereEq("site_id", id).andEq("failed_login", 0).selectList("*", Device.class);
                        LOG.debug("Siteserviceimpl changeSitePwd deviceList {}",ONode.stringify(deviceList));
                        MultiThreadImpl multiThread = new MultiThreadImpl();
                        ArrayList<Callable<Msg>> callableList = new ArrayList<>();
                        for (Device d : deviceList) {
                            // siteById was read before the update, so this decodes the previous
                            // password, which is passed to modifyPwd together with the new one.
                            String password = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), siteById.getSitePassword());
                            callableList.add(() -> switchInterface.modifyPwd(d, "admin", pwd, password));
                        }
                        // The batch result is not inspected, so the response reports success once
                        // the database is updated even if some devices fail.
                        multiThread.createFutureTask(callableList);
                    }
                }else {
                    throw new FlowException(ErrorCode.ORIGIN_PASSWORD_ERROR);
                }
            } else {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
        } catch (FlowException p) {
            LOG.error("changeSitePwd ParamException",p);
            msg = p.getMsg();
        }catch (SQLException throwables) {
            LOG.error("changeSitePwd SQLException",throwables);
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception throwables) {
            LOG.error("changeSitePwd Exception",throwables);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }
    /**
     * update guest password and update hint code
     * @param id
     * @param newPassword
     * @param oldPassword
     * @param guestPassHint
     * @return
     */
    @Override
    public Msg updateSiteGuestPwd(Long id, String newPassword, String oldPassword,String guestPassHint) {
        Msg msg = new Msg();
        try {
            // Only an account mapped to the site and not of type GUEST may change the guest
            // password.
            Optional<UserSiteMapper> userSiteMapperOptional = accountService.getSiteMappingByUserIdSiteId(AccountServiceImpl.GET_CURRENT_ACCOUNT().getId(), id);
            // A missing mapping and a GUEST mapping both give UNAUTHORIZED_USER.
            if (userSiteMapperOptional.isEmpty() || userSiteMapperOptional.get().getUserType().equals(UserType.GUEST)) {
                throw new FlowException(ErrorCode.UNAUTHORIZED_USER);
            }
            // The site's switches and APs go through VALIDATION_FOR_SITE_GUEST_CREATION before
            // anything is changed; a FlowException from it ends the call with that error.
            List<Device> deviceList = db1.table("device").whereEq("site_id", id).andIn("device_type", Set.of("Switch", "AP"))
                    .selectList("*", Device.class);
            SwitchInterfaceImpl.VALIDATION_FOR_SITE_GUEST_CREATION(deviceList, true);
            if(!StringUtil.isEmpty(newPassword) && !checkPasswordRule(newPassword)) {
                throw new FlowException(ErrorCode.SITE_PWD_RULE_MISMATCH);
            }
            Site siteById = findSiteById(id);
            LOG.debug("Siteserviceimpl updateSiteGuestPwd siteById {}",ONode.stringify(siteById));
            if (siteById != null && siteById.getId() != null && siteById.getId() != 0) {
                String originalPwd = SymmetricEncoder.AESEncode(Constants.getVerionMd5(), oldPassword);
                LOG.debug("Siteserviceimpl updateSiteGuestPwd original password encoded");
                // If the site has no stored guest password, the comparison is against null and
                // fails, giving ORIGIN_PASSWORD_ERROR.
                if(originalPwd.equalsIgnoreCase(siteById.getSiteGuestPassword())){
                    // The hint and the optional new guest password are written in one UPDATE.
                    DbTableQuery dbTableQuery = db1.table("site").whereEq("id", id).set("guest_pass_hint", guestPassHint);
                    boolean guestPasswordChanged = false;
                    if (!StringUtil.isEmpty(newPassword)) {
                        String guestPass = SymmetricEncoder.AESEncode(Constants.getVerionMd5(), newPassword);
                        dbTableQuery.set("site_guest_password", guestPass);
                        guestPasswordChanged = true;
                    }
                    dbTableQuery.update();
                    if (guestPasswordChanged) {
                        LOG.info("updating guest password for devices");
                        ArrayList<Callable<Msg>> callableList = new ArrayList<>();
                        // Decoded from the value read before the update, so this is the previous
                        // guest password, passed along with the new one.
                        String password = SymmetricEncoder.AESDncode(Constants.getVerionMd5(), siteById.getSiteGuestPassword());
                        MultiThreadImpl multiThread = new MultiThreadImpl();
                        for (Device d : deviceList) {
                            // Devices with a failed login, status 4 or 6, or sync status 4 are
                            // skipped and receive no new guest password.
                            if (d.getFailedLogin() == 1 || Set.of(4, 6).contains(d.getStatus()) || d.getSyncStatus()==4) {
                                continue;
                            }
                            try {
                                Callable<Msg> callable = () -> {
                                    Msg modifySiteGuestPwdresp = switchInterface.modifySiteGuestPwd(d, newPassword, password);
                                    // The serial is added to each result so the batch outcome can
                                    // be traced per device.
                                    modifySiteGuestPwdresp.put("serial", d.getSerial());
                                    return modifySiteGuestPwdresp;
                                };
                                callableList.add(callable);
                            } catch (Exception e) {
                                LOG.debug("Siteserviceimpl updateSiteGuestPwd Exception", e);
                            }
                        }
                        // Device results are not examined; the response reflects only the database
                        // step.
                        multiThread.createFutureTask(callableList);
                    }
                }else{
                    throw new FlowException(ErrorCode.ORIGIN_PASSWORD_ERROR);
                }
            } else {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
        } catch (FlowException e) {
            LOG.error("handled FlowException exception ",e);
            msg.setResp(e.getMsg().getResp());
        } catch (SQLException se) {
            LOG.error("handled Siteserviceimpl updateSiteGuestPwd SQLException",se);
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled Siteserviceimpl updateSiteGuestPwd Exception",e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    @Tran
    @Override
    public Msg importSite(SiteConfigure config, boolean isDefault) throws Exception {
        Msg msg=new Msg();
        boolean deviceErr=false;
        boolean profileErr=false;
        boolean neighborErr=false;
        boolean ifRouterAndLanIdCombinationPresent = false;
        Site site=config.getSite();
        // Renames until no site has the name: if "Lab" is taken it becomes, for example,
        // "Labimp4821", and if that exists too another suffix is appended. The number is 1000 plus
        // 0 to 8998, so it ranges from 1000 to 9998.
        while (true) {
            long count = db1.table("site").whereEq("site_name",site.getSiteName()).selectCount();
            if(count>0){
                int num=1000+new Random().nextInt(8999);
                site.setSiteName(site.getSiteName()+"imp"+num);
            }else{
                break;
            }
        }
        site.setId(null);
        if(isDefault)
            site.setIsDefault(1);
        else
            site.setIsDefault(0);
        // The site row is inserted first because every imported record below is tied to this new
        // id.
        long siteId = db1.table("site").setEntity(site).insert();
        msg.put("siteId",siteId);
        site.setId(siteId);
        // Every imported device is placed in the new site with status 2 and onboarded status 1. An
        // empty sync timestamp becomes now; otherwise the stored text is parsed into a date-time.
        if(config.getDeviceList()!=null)
            for(Device device:config.getDeviceList()){
                device.setSiteId(siteId);
                device.setStatus(2);
                device.setOnboardedStatus(1);
                if(StringUtils.isNullOrEmpty(device.getLastSyncProvisionUpdated())) {
                    device.setLastSyncProvisionUpdated(LocalDateTime.now());
                } else {
                    device.setLastSyncProvisionUpdated(device.getLastSyncProvisionUpdatedAsLocalDateTime());
                }
                try {
                    // Routers need extra handling because a router serial can already be tied to
                    // another site through the device table or router_history.
                    if(device.getDeviceType() != null && device.getDeviceType().equalsIgnoreCase("router")) {
                            RouterHistory routerHistory = db1.table("router_history").whereEq("serial", device.getSerial()).andEq("lan_id", device.getLanId())
                                    .selectItem("*", RouterHistory.class);
                            Device routerIfInDeviceTable = db1.table("device").whereEq("serial", device.getSerial())
                                            .selectItem("*", Device.class);
                            // The combination counts as present when router_history has this
                            // serial for this LAN, or the device table has this serial with the
                            // same LAN id. The flag is reassigned for each router, so the last
                            // router in the list decides whether the error near the end is thrown.
                            ifRouterAndLanIdCombinationPresent =
                                    (routerHistory != null && Objects.equals(routerHistory.getSerial(), device.getSerial())) ||
                                    (routerIfInDeviceTable != null && Objects.equals(routerIfInDeviceTable.getLanId(), device.getLanId()));
                            if(!ifRouterAndLanIdCombinationPresent) {
                                LOG.info("router-lan combination not present routerHistory:{}, routerIfInDeviceTable:{}, importedDevice:{}",
                                        routerHistory, routerIfInDeviceTable, device);
                                // Checking if the router present in device table is same as the router present in device file, then move the router and lan info to the router_history table
                                if(routerIfInDeviceTable != null &&
                                       Objects.equals(routerIfInDeviceTable.getSerial(), device.getSerial())) {
                                    // The serial is already in the device table with another LAN,
                                    // so the imported router is stored in router_history for the
                                    // new site instead of as a device; swapRouters can move it
                                    // into the device table when this site becomes current.
                                    RouterHistory newRouterHistory = new RouterHistory();
                                    newRouterHistory.setSerial(device.getSerial());
                                    newRouterHistory.setToken(device.getToken());
                                    newRouterHistory.setSiteId(device.getSiteId());
                                    newRouterHistory.setSessionId(device.getSessionID());
                                    newRouterHistory.setLanId(device.getLanId());
                                    long entityAdded = db1.table("router_history")
                                            .setEntity(newRouterHistory).insert();
                                    LOG.info("newRouterHistory entity added {}", entityAdded);
                                } else {
                                    // A router unknown to both tables is inserted as a device, and
                                    // its LAN is recorded in selected_lan for the new site.
                                    long entityAdded = db1.table("device").setEntity(device).insert();
                                    LOG.info("device entity added {}", entityAdded);
                                    SelectedLan insertLanSelectionEntity = new SelectedLan();
                                    LOG.info("Setting lanId as {}, for the router device serial {} into the selected_lan table", device.getLanId(), device.getSerial());
                                    insertLanSelectionEntity.setLanId(device.getLanId());
                                    insertLanSelectionEntity.setSerial(device.getSerial());
                                    insertLanSelectionEntity.setSiteId(siteId);
                                    db1.table("selected_lan").setEntity(insertLanSelectionEntity).insert();
                                }
                            }
                    } else {
                        // Non-router devices are inserted directly; a duplicate serial raises the
                        // constraint violation handled below.
                        db1.table("device").setEntity(device).insert();
                    }
                }catch (JdbcSQLIntegrityConstraintViolationException constraintViolationException) {
                    LOG.error("handled constraintViolationException", constraintViolationException);
                    throw new FlowException(ErrorCode.SITE_IMPORT_DUPLICATE_DEVICE);
                } catch(Exception e){
                    LOG.error("import device exception", e);
                    throw new FlowException(ErrorCode.DB_EXCEPTION);
                }
            }
        if(config.getProfiles()!=null)
            for(SiteProfileDTO profile:config.getProfiles()){
                profile.setSiteId(siteId);
                profile.setId(null);
                SiteProfile siteProfile=profile.getSiteProfile();
                // Copies VLAN ids from the profile's VLAN list onto its SiteProfile. Template 401
                // takes the type 6 VLAN; template 161 takes type 2 as the control VLAN and type 3
                // as the audio VLAN; any other template takes the VLAN only when there is exactly
                // one. Errors here are ignored and the profile is still inserted.
                try
                {
                    List<SiteprofileVlanDto> vlans = profile.getVlans();
                    if (vlans != null) {
                        if (siteProfile.getProfileTemplateId() == 401) {
                            for (SiteprofileVlanDto vlan : vlans) {
                                if (vlan.getVlanType() == 6) {
                                    siteProfile.setVlanId(vlan.getVlanId());
                                }
                            }
                        } else if (siteProfile.getProfileTemplateId() == 161) {
                            for (SiteprofileVlanDto vlan : vlans) {
                                if (vlan.getVlanType() == 2) {
                                    siteProfile.setControlVlanId(vlan.getVlanId());
                                } else if (vlan.getVlanType() == 3) {
                                    siteProfile.setAudioVlanId(vlan.getVlanId());
                                }
                            }
                        } else {
                            if (vlans.size() == 1) {
                                siteProfile.setVlanId(vlans.get(0).getVlanId());
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                }

                try{
                    // The generated profile id links the VLAN rows inserted next.
                    long pid = db1.table("siteprofile").setEntity(siteProfile).insert();
                    List<SiteprofileVlanDto> vlans = profile.getVlans();
                    // Each VLAN row gets the new profile id; a failed VLAN insert is printed and
                    // the remaining VLANs continue.
                    vlans.forEach(v -> {
                        v.setProfileId(pid);
                        try {
                            db1.table("siteprofile_vlan").setEntity(v.getBaseVlan()).insert();
                        } catch (SQLException throwables) {
                            throwables.printStackTrace();
                        }
                    });
                    // Profiles with a VLAN type below 10 are read back from the table and passed
                    // to the cleaner for conversion.
                    if(profile.getVlanType()<10){
                        SiteProfile p=db1.table("siteprofile").whereEq("id",pid).selectItem("*",SiteProfile.class);
                        cleaner.converOneProfile(p);
                    }
                    profileservice.autoOnPtp(profile.getSiteId(),profile.getProfileTemplateId());
                }catch(Exception e){
                    LOG.error("import siteprofile exception", e);
                    profileErr=true;
                }
            }
        if(config.getNeighbors()!=null)
            for(Neighbor neighbor:config.getNeighbors()){
                neighbor.setId(null);
                try{
                    // Neighbour ids are cleared for a new key; a failed insert sets neighborErr
                    // and the loop continues.
                    db1.table("neighbor").setEntity(neighbor).insert();
                }catch(Exception e){
                    LOG.error("import neighbor exception", e);
                    neighborErr=true;
                }
            }
        // Site neighbour failures are only logged and do not affect any error code.
        if(config.getSiteNeighbors()!=null)
            for(SiteNeighbor neighbor:config.getSiteNeighbors()){
                neighbor.setId(null);
                try{
                    db1.table("siteneighbor").setEntity(neighbor).insert();
                }catch(Exception e){
                    LOG.error("import neighbor exception", e);
                }
            }

        // Exported location ids are mapped to the new ids so that location_device rows can point
        // to them.
        Map<Long, Long> locationIds = new HashMap<>();
        if(config.getLocations()!=null)
            for(SiteLocation location:config.getLocations()){
                Long exportedId = location.getId();
                location.setId(null);
                location.setSiteId(siteId);
                try{
                    locationIds.put(exportedId, db1.table("site_location").setEntity(location).insert());
                }catch(Exception e){
                    LOG.error("import site_location exception", e);
                }
            }
        if(config.getLocationDeviceList()!=null)
            for(LocationDevice ocationDevice:config.getLocationDeviceList()){
                ocationDevice.setId(null);
                // A location that failed to insert has no entry in the map, so its devices are
                // stored with a null location id.
                ocationDevice.setLocationId(locationIds.get(ocationDevice.getLocationId()));
                try{
                    db1.table("location_device").setEntity(ocationDevice).insert();
                }catch(Exception e){
                    LOG.error("import location_device exception", e);
                }
            }
        if(config.getDevicePosList()!=null)
            for(DevicePos pos:config.getDevicePosList()){
                pos.setId(null);
                pos.setSiteId(siteId);
                try{
                    db1.table("device_pos").setEntity(pos).insert();
                }catch(Exception e){
                    LOG.error("import device_pos exception", e);
                }
            }

        if(config.getSiteUsersList()!=null)
            for(SiteUsers siteUser:config.getSiteUsersList()){
                siteUser.setId(null);
                siteUser.setSiteId(siteId);
                try{
                    db1.table("site_users").setEntity(siteUser).insert();
                }catch(Exception e){
                    LOG.error("import site_users exception", e);
                }
            }
        upgradeService.initGroupList(siteId);
        // Each combination of flags maps to one error code; for example, with only profileErr set
        // the result is SITE_IMPORT_PROFILE_FAIL. These checks come before the remaining sections,
        // so nothing after them is imported when one of them throws.
        if(deviceErr && !profileErr && !neighborErr)//deviceErr
            throw new FlowException(ErrorCode.SITE_IMPORT_DUPLICATE_DEVICE);
        if(!deviceErr && profileErr && !neighborErr)//profileErr
            throw new FlowException(ErrorCode.SITE_IMPORT_PROFILE_FAIL);
        if(!deviceErr && !profileErr && neighborErr)//neighborErr
            throw new FlowException(ErrorCode.SITE_IMPORT_NEIGHBOR_FAIL);
        if(!deviceErr && profileErr && neighborErr)//profileErr,neighborErr
            throw new FlowException(ErrorCode.SITE_IMPORT_PROFILE_AND_NEIGHBOR_FAIL);
        if(deviceErr && profileErr && !neighborErr)//deviceErr,profileErr
            throw new FlowException(ErrorCode.SITE_IMPORT_DUPLICATE_DEVICE_AND_PROFILE_FAIL);
        if(deviceErr && !profileErr && neighborErr)//deviceErr,neighborErr
            throw new FlowException(ErrorCode.SITE_IMPORT_DUPLICATE_DEVICE_AND_NEIGHBOR_FAIL);
        if(deviceErr && profileErr && neighborErr)//deviceErr,profileErr,neighborErr
            throw new FlowException(ErrorCode.SITE_IMPORT_PROFILE_AND_NEIGHBOR_AND_DUPLICATE_DEVICE);
        // Checked after the flag combinations, so a profile or neighbour error is reported instead
        // of this one.
        if(ifRouterAndLanIdCombinationPresent) //Alert the user that the router-lan combination is already present
            throw new FlowException(ErrorCode.ROUTER_LAN_COMBINATION_PRESENT);
        if(config.getConfigManagementBackupEntries()!=null && !config.getConfigManagementBackupEntries().isEmpty())
            for(ConfigManagement cm:config.getConfigManagementBackupEntries()){
                cm.setSiteId(siteId);
                cm.setId(null);
                try {
                    db1.table("config_management").setEntity(cm).insert();
                }catch (Exception e) {
                    LOG.error("import config_management exception", e);
                    throw new FlowException(ErrorCode.SITE_IMPORT_CONFIG_MANAGEMENT_BACKUP_ENTRTIES_FAILED);
                }
            }
        // Each backup file is written under the new site's folder and its path is stored in the
        // row. The file bytes are looked up by the exported row id, which is read before the id is
        // cleared.
        if(config.getConfigManagementDevices()!=null && !config.getConfigManagementDevices().isEmpty()) {
            String configBackupFolder="";
            for (ConfigManagementDevice cmd : config.getConfigManagementDevices()) {
                try {
                    long cmdId=cmd.getId();
                    cmd.setSiteId(siteId);
                    cmd.setId(null);
                    configBackupFolder=cmService.generateConfigBackupFolder(siteId, cmd.getConfigManagementName());
                    // Both checks resolve canonical paths, so a name containing .. or a symbolic
                    // link that leads outside the folder is refused. The IOException is only
                    // logged and this entry is skipped.
                    if(!isInsideFolder(Constants.CONFIG_BACKUP_BASE_PATH + siteId, configBackupFolder)) {
                        throw new IOException("Config backup folder outside site folder: " + configBackupFolder);
                    }
                    FileUtils.mkdirs(configBackupFolder);
                    // The serial is passed through minifyString with a limit of 100 before it goes
                    // into the file name.
                    String deviceSerial = FileUtils.minifyString(cmd.getSerial(), 100);
                    String configBackupFile;
                    // The original extension is kept: a path ending in -config.tar.gz gives
                    // StartupConfig-<name>-<serial>-config.tar.gz, and anything else gives
                    // StartupConfig-<name>-<serial>.cfg.
                    if(cmd.getFilePath().endsWith("-config.tar.gz")) {
                        configBackupFile=configBackupFolder + "/StartupConfig-" + cmd.getDeviceName() + "-" + deviceSerial + "-config.tar.gz";
                    } else {
                        configBackupFile= configBackupFolder + "/StartupConfig-" + cmd.getDeviceName() + "-" + deviceSerial + ".cfg";
                    }
                    if(!isInsideFolder(configBackupFolder, configBackupFile)) {
                        throw new IOException("Config backup file outside backup folder: " + configBackupFile);
                    }
                    Byte[] allBytes=config.getCmDeviceConfigs().get(cmdId);
                    LOG.info("configBackupFile name: {}, configData size: {}", configBackupFile, allBytes.length);
                    try (FileOutputStream fileOutputStream =
                            new FileOutputStream(configBackupFile)) {
                        // The stored bytes are boxed Byte values, so they are copied one by one
                        // into a byte array before writing.
                        byte[] allBytesAsPrimitive = new byte[allBytes.length];
                        for (int i = 0; i < allBytesAsPrimitive.length; i++) {
                            allBytesAsPrimitive[i] = allBytes[i];
                        }
                        fileOutputStream.write(allBytesAsPrimitive);
                    }
                    cmd.setFilePath(configBackupFile);
                    db1.table("config_management_device").setEntity(cmd).insert();
                } catch(IOException | SecurityException ex) {
                    LOG.error("Handled file related exception ",ex);
                } catch (Exception e) {
                    LOG.error("import ConfigManagementDevices exception", e);
                    String siteDir = Constants.CONFIG_BACKUP_BASE_PATH + siteId;
                    if(FileUtils.isExists(siteDir)) {
                        FileUtils.delete(siteDir);
                    }
                    throw new FlowException(ErrorCode.SITE_IMPORT_CONFIG_MANAGEMENT_DEVICE_FAILED);
                }
            }
        }

        // Report, port-monitor, ports-watch, SSID, RADIUS, AP-location and MLAG rows each abort
        // the import on their first failed insert with a section-specific code.
        if(config.getRestoreReports()!=null && !config.getRestoreReports().isEmpty())
            for(RestoreReport report: config.getRestoreReports()){
                report.setSiteId(siteId);
                report.setId(null);
                try {
                    db1.table("restore_report").setEntity(report).insert();
                } catch (Exception e) {
                    LOG.error("import RestoreReports exception", e);
                    throw new FlowException(ErrorCode.SITE_IMPORT_RESTORE_REPORT_DATA_FAILED);
                }
            }
        if(config.getLpmPortsList()!=null && !config.getLpmPortsList().isEmpty())
            for(LinkPortMonitor lpm: config.getLpmPortsList()){
                lpm.setSiteId(siteId);
                lpm.setId(null);
                try {
                    db1.table("link_port_monitor").setEntity(lpm).insert();
                }catch (Exception e) {
                    LOG.error("import LinkPortMonitorPorts exception", e);
                    throw new FlowException(ErrorCode.SITE_IMPORT_LINK_PORT_MONITOR_DATA_FAILED);
                }
            }

        if(config.getTopologyPortsWatchTable()!=null && !config.getTopologyPortsWatchTable().isEmpty()){
            for(PortsWatchTable portsWatchTable:config.getTopologyPortsWatchTable()){
                portsWatchTable.setSiteId(siteId);
                portsWatchTable.setId(null);
                try {
                    db1.table("ports_watch").setEntity(portsWatchTable).insert();
                } catch (SQLException e) {
                    LOG.error("error at site[{}] port[{}] : {} ",portsWatchTable.getSiteId(),portsWatchTable.getSwitchSerial(),portsWatchTable.getPortId());
                    LOG.error("import ports_watch table SQL Exception ",e);
                    throw new FlowException(ErrorCode.SITE_IMPORT_PORTS_WATCH_TABLE_FAILED);
                }
            }
        }

        if(config.getSsidList()!=null && !config.getSsidList().isEmpty()){
            List<MPSK> mpskList = config.getMpskList();
            // MPSK entries are grouped by their exported SSID id so each inserted SSID can take
            // its own; an SSID with no group gets an empty list.
            Map<Long, List<MPSK>> mpskByOldSsidId = mpskList == null ? new HashMap<>()
                    : mpskList.stream().collect(Collectors.groupingBy(MPSK::getSsidId));
            for(SSID ssid: config.getSsidList()){
                ssid.setSiteId(siteId);
                // The exported id is read before it is cleared, because it is the key into the
                // MPSK groups.
                long ssidOldId = ssid.getId();
                ssid.setId(null);
                try {
                    long ssidNewId = db1.table("ssid").setEntity(ssid).insert();
                    List<MPSK> mpskListforSsid = null;
                    if (mpskList !=null) {
                        mpskListforSsid = mpskByOldSsidId.getOrDefault(ssidOldId, Collections.emptyList())
                                .stream()
                                .map(mpsk -> {
                                    // The new SSID id is set while mapping and again in the loop
                                    // below, together with the site id and a cleared id.
                                    mpsk.setSsidId(ssidNewId);
                                    return mpsk;
                                })
                                .collect(Collectors.toList());
                    }
                    if (mpskListforSsid!=null && !mpskListforSsid.isEmpty()) {
                        for(MPSK mpsk: mpskListforSsid){
                            mpsk.setSiteId(siteId);
                            mpsk.setId(null);
                            mpsk.setSsidId(ssidNewId);
                            try {
                                db1.table("mpsk").setEntity(mpsk).insert();
                            } catch (SQLException e) {
                                LOG.error("import MPSK SQL Exception ",e);
                                throw new FlowException(ErrorCode.SITE_IMPORT_MPSK_FAILED);
                            }
                        }
                    }
                } catch (SQLException e) {
                    LOG.error("import SSID SQL Exception ",e);
                    throw new FlowException(ErrorCode.SITE_IMPORT_SSID_FAILED);
                }
            }
        }
        if(config.getRadiusList()!=null && !config.getRadiusList().isEmpty()){
            for(RadiusDTO radius: config.getRadiusList()){
                radius.setSiteId(siteId);
                radius.setId(null);
                try {
                    db1.table("radius").setEntity(radius).insert();
                } catch (SQLException e) {
                    LOG.error("import radius SQL Exception ",e);
                    throw new FlowException(ErrorCode.SITE_IMPORT_RADIUS_FAILED);
                }
            }
        }
        if(config.getApLocationList()!=null && !config.getApLocationList().isEmpty()){
            for(ApLocation apLocation: config.getApLocationList()){
                apLocation.setSiteId(siteId);
                apLocation.setId(null);
                try {
                    db1.table("ap_location").setEntity(apLocation).insert();
                } catch (SQLException e) {
                    LOG.error("import apLocation SQL Exception ",e);
                    throw new FlowException(ErrorCode.SITE_IMPORT_AP_LOCATION_FAILED);
                }
            }
        }

        if (config.getMlagList()!=null && !config.getMlagList().isEmpty()) {
            for (Mlag mlagEntity : config.getMlagList()) {
                // Serialised before the id and site are changed, so the log shows the entry as it
                // was exported.
                String mlagOnodeString = ONode.stringify(mlagEntity);
                try {
                    mlagEntity.setId(null);
                    mlagEntity.setSiteId(siteId);
                    db1.table("mlag").setEntity(mlagEntity).insert();
                } catch (SQLException e) {
                    LOG.error("handled sql exception mlagOnodeString: {} error: ", mlagOnodeString, e);
                    throw new FlowException(ErrorCode.SITE_IMPORT_MLAG_FAILED);
                }
            }
        }

        // Reads back the stored site with device and profile counts for the response.
        SiteDto sitedto = db1.table("site").whereEq("id",site.getId())
                .selectItem("id,site_name,network_type,ip_address,ip_start,ip_end,network_interface,site_desc," +
                        "is_default,network_type,ip_address,ip_start,ip_end,auto_trunk,auto_lag_switch,auto_lag_mode,ptp_cfg,ptp_cfg ptp,topology_view,topology_show_client," +
                        "(select count(*)from device where site_id=site.id) device_num," +
                        "(select count(*)from siteprofile where site_id=site.id) profile_num", SiteDto.class);
        msg.put("site",sitedto);
        return msg;
    }

    /**
     * Resolves both paths canonically and compares whole path elements, so /data/1/x is inside
     * /data/1 while /data/10 is not.
     */
    private static boolean isInsideFolder(String folder, String path) throws IOException {
        File base = new File(folder).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        return target.toPath().startsWith(base.toPath());
    }

    /**
     * Accepts a .template file, which is the encrypted configuration itself, or a .zip that holds
     * site/tmp/1.template and an optional images folder. The text is decrypted with the given
     * password, and a null result gives IMPORT_PASS_ERROR. Any other extension gives
     * UNSUPORT_FILE_FOMAT.
     */
    @Override
    @Tran
    public Msg importSite(UploadedFile file,String password,boolean isDefault) throws Exception {
        Msg m=new Msg();
        if ("template".equalsIgnoreCase(file.getExtension())){
            byte[] bytes = StreamUtil.readInputStream(file.content);
            String uploadfile =new String(bytes);
            // Only the password length is logged, or 0 when the password is null.
            LOG.info("import site: pass: {} ",password==null?"0":password.length());
            LOG.info("import uploadfile: {}",uploadfile);
            String decode = SymmetricEncoder.AESDncode(password, uploadfile);
            if(decode!=null){
                // The decrypted text is JSON that deserializes into SiteConfigure and is then
                // imported like any other configuration.
                SiteConfigure configure=ONode.deserialize(decode, SiteConfigure.class);
                LOG.info("import site config:{}",ONode.stringify(configure));
                return importSite(configure,isDefault);
            }else{
                m.setRespCode(ErrorCode.IMPORT_PASS_ERROR);
            }
        }else if("zip".equalsIgnoreCase(file.getExtension())){
            String importtmp="site/importtmp/";
            FileUtils.createOrReplaceDirectory(importtmp);
            String zippath=importtmp+"site.zip";
            File zipfile=new File(zippath);
            file.transferTo(zipfile);
            // The zip is saved as site.zip under site/importtmp/ and extracted in the same folder,
            // so the template is expected at site/tmp/1.template below it.
            FileUtils.unZip(zippath,importtmp);
            String template=importtmp+"site/tmp/1.template";
            String s = FileUtils.readText(template);
            // Line breaks are removed from the template text before it is decrypted.
            s=s.replaceAll("\n","");
            String decode = SymmetricEncoder.AESDncode(password, s);
            if(decode!=null){
                SiteConfigure configure=ONode.deserialize(decode, SiteConfigure.class);
                LOG.info("import site config:{}",ONode.stringify(configure));
                Msg msg = importSite(configure, isDefault);
                // Images are copied into images/, keeping their file names, only when the import
                // returned code 0.
                if(msg.getResp().getRespCode()==0){
                    File imgs=new File(importtmp+"images");
                    if(imgs!=null&& imgs.exists()) {
                        for (File f : imgs.listFiles()){
                            FileUtils.copy(f.getAbsolutePath(),"images/"+f.getName());
                        }
                    }
                }
                return msg;
            }else{
                m.setRespCode(ErrorCode.IMPORT_PASS_ERROR);
            }
        }else{
            m.setRespCode(ErrorCode.UNSUPORT_FILE_FOMAT);
        }
        return m;
    }

    /**
     * save and send all devices
     * @param siteId
     * @return
     */
    @Override
    public Msg save(Long siteId) {
        Msg msg=new Msg();
        List<Map<String,String>> fails=new ArrayList<>();
        List<Map<String,String>> success=new ArrayList<>();
        try {
            // Sends a save command to each device of type Switch in the site, one at a time; smart
            // switches are not included. Each device adds serial, systemName and model to success,
            // or to fails together with its error message. Both lists go under result with the
            // keys sucess and fails; a SQL error still returns empty lists, with UNKONOW_ERROR.
            List<Device> devicedtolist=db1.table("device").whereEq("site_id",siteId).andEq("device_type","Switch")
                    .selectList("*",Device.class);
            LOG.debug("SiteServiceImpl save devicedtolist {}",ONode.stringify(devicedtolist));
            if(devicedtolist!=null) {
            devicedtolist.forEach(s->{
                Msg m = switchInterface.save(s.getSerial());
                Map m2=new HashMap();
                m2.put("serial",s.getSerial());
                m2.put("systemName",s.getSystemName());
                m2.put("model",s.getSwitchModel());
                if(m.getResp().getRespCode()!=0){
                    m2.put("error",m.getResp().getRespMsg());
                    fails.add(m2);
                }else{
                    success.add(m2);
                }
            });
            }
        } catch (SQLException throwables) {
            LOG.debug("SiteServiceImpl save SQLException",throwables);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        Map m3=new HashMap();
        m3.put("sucess",success);
        m3.put("fails",fails);
        msg.put("result",m3);
        return msg;
    }


    /**
     * Makes a site current. For controller requests the components are rebuilt for the site first.
     * If Global then reports no errors, the static currentSite and currentSiteId are switched;
     * otherwise a thread waits one second and rebuilds for the site that is still current. A
     * missing site gives SITE_NOT_EXISTS.
     */
    @Override
    public Msg changeSite(Long siteId,boolean isControllerReq) {
        LOG.info("SiteServiceImpl chnagesite {}, isControllerReq {}", siteId, isControllerReq);
        Msg msg = new Msg();
        try {
            Site site = db1.table("site").whereEq("id", siteId).selectItem("*", Site.class);
            LOG.debug("SiteServiceImpl chnagesite site {}", ONode.stringify(site));
            if (site != null && site.getId() != null && site.getId() != 0) {
                // Without a controller request the components are not rebuilt; only the static
                // current site and the router binding change.
                if(isControllerReq) {
                    componentManager.reInitByGivenSite(site);
                }
                // Errors recorded by the rebuild keep the previous site current.
                if(Global.getErrors().size()==0) {
                    ComponentManager.currentSite = site;
                    ComponentManager.currentSiteId = site.getId();
                }else{
                    // ComponentManager.currentSite is read after the sleep, so the rebuild targets
                    // whichever site is current at that moment.
                    new Thread(() -> {
                        try {
                            Thread.sleep(1000L);
                        } catch (InterruptedException e1) {
                            LOG.debug("SiteServiceImpl chnagesite InterruptedException",e1);
                        }
                        componentManager.reInitByGivenSite(ComponentManager.currentSite);
                    }).start();
                }
                // swapRouters runs for siteId even when the current site was left unchanged
                // because of errors.
                if (msg.getResp().getRespCode() == 0) {
                    swapRouters(siteId);
                    if(isControllerReq) {
                        LOG.info("Triggering offlineCheckService from changeSite:");
                        offlineCheckService.init(0L,isControllerReq);
                    }
                }
            } else {
                site = null;
                msg.setRespCode(ErrorCode.SITE_NOT_EXISTS);
            }
        }catch (SQLException se) {
            LOG.error("handled SQLException",se);
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
        }catch (Exception e) {
            LOG.error("handled general exception ",e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Moves a router's binding between the device table and router_history when the future site
     * has a history row whose serial matches a router held by another site in the device table.
     * Example: router R is in device for site 1 with LAN 5 and in history for site 2 with LAN 7;
     * after switching to site 2, device shows site 2 with LAN 7 and history shows site 1 with LAN
     * 5.
     */
    @Override
    public void swapRouters(final Long futureSiteId) throws SQLException {
        List<Device> routersListExceptNextSite = db1.table("device").whereEq("device_type","Router").andNeq("site_id", futureSiteId)
                .selectList("*",Device.class);
        if(!routersListExceptNextSite.isEmpty()) {
            // Only one history row for the future site is read.
            RouterHistory toBeAddedInNextSite =  db1.table("router_history").whereEq("site_id", futureSiteId)
                    .selectItem("*", RouterHistory.class);
            // Without a history row for the future site there is nothing to swap and only a log
            // line is written.
            if (toBeAddedInNextSite != null && Objects.equals(toBeAddedInNextSite.getSiteId(), futureSiteId)) {
                Optional<Device> ifSameRouterExceptNextSite = routersListExceptNextSite
                        .stream()
                        .filter(routerExceptNextSite -> Objects.equals(routerExceptNextSite.getSerial(), toBeAddedInNextSite.getSerial()))
                        .findFirst();
                if(ifSameRouterExceptNextSite.isPresent()) {
                    LOG.info("Adding device from history to next site: {} Adding device from other site: {} to history",
                            futureSiteId, ifSameRouterExceptNextSite.get().getSiteId());
                    // The device row is matched by serial and its old site id; its new values come
                    // from history, and failed_login is reset to 0.
                    long routerUpdatedCount = db1.table("device")
                            .whereEq("serial", ifSameRouterExceptNextSite.get().getSerial())
                            .andEq("site_id", ifSameRouterExceptNextSite.get().getSiteId())
                            .set("site_id", toBeAddedInNextSite.getSiteId())
                            .set("lan_id", toBeAddedInNextSite.getLanId())
                            .set("token", toBeAddedInNextSite.getToken())
                            .set("session_id", toBeAddedInNextSite.getSessionId())
                            .set("onboarded_status", toBeAddedInNextSite.getOnboardedStatus())
                            .set("failed_login",0)
                            .update();
                    // The history row is rewritten only when exactly one device row changed, so
                    // the two tables are not left with mismatched halves.
                    if (routerUpdatedCount == 1) {
                        LOG.info("router swapped successfully from history_table to device of site: {}", futureSiteId);
                        // A history entry that was never onboarded sets the router's status to 6
                        // in its new site.
                        if(toBeAddedInNextSite.getOnboardedStatus() == 0) {
                            db1.table("device").whereEq("serial", ifSameRouterExceptNextSite.get().getSerial())
                                    .set("status",6)
                                    .update();
                        }
                        // ifSameRouterExceptNextSite still holds the values loaded before the
                        // device update, so the history row receives the other site's previous
                        // binding and the swap is complete.
                        long otherSiteRouterAddInRouterHistoryCount = db1.table("router_history")
                                .whereEq("serial", toBeAddedInNextSite.getSerial())
                                .andEq("site_id", futureSiteId)
                                .set("site_id", ifSameRouterExceptNextSite.get().getSiteId())
                                .set("lan_id", ifSameRouterExceptNextSite.get().getLanId())
                                .set("token", ifSameRouterExceptNextSite.get().getToken())
                                .set("session_id", ifSameRouterExceptNextSite.get().getSessionID())
                                .set("onboarded_status", ifSameRouterExceptNextSite.get().getOnboardedStatus())
                                .update();
                        LOG.info("site specific device details added in router_history table otherSiteRouterAddInRouterHistoryCount: {}", otherSiteRouterAddInRouterHistoryCount);
                    } else {
                        LOG.error("failed to swap router from history_table to device of site: {} routerUpdatedCount: {}", futureSiteId, routerUpdatedCount);
                    }
                } else {
                    LOG.info("Other sites doesn't have router of future site {}, device {}", futureSiteId, toBeAddedInNextSite.getSerial());
                }
            } else {
              LOG.info("Next site {} doesn't have router", futureSiteId);
            }
        } else {
            LOG.info("Other sites, except future site {} doesn't have router", futureSiteId);
        }
        // The whole history table is logged at the end of every call.
        List<RouterHistory> routerHistoryTable = db1.table("router_history").selectList("*", RouterHistory.class);
        LOG.info("router history: \n {}", ONode.stringify(routerHistoryTable));
    }

    /**
     * True once at least one site exists; a SQL error reads as false.
     */
    @Override
    public boolean checkSiteInit() {
        try {
            long count = db1.table("site").selectCount();
            return count>0;
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Clears is_default on every other site and then sets it on this one, in two separate updates;
     * a missing site gives SITE_NOT_EXISTS.
     */
    @Override
    public Msg changeDefault(Long id) {
        LOG.debug("Siteserviceimpl changeDefault  id {}",id);
        Msg msg=new Msg();
        try {
            Site siteById = findSiteById(id);
            LOG.debug("Siteserviceimpl changeDefault  siteById {}",ONode.stringify(siteById));
            if (siteById!=null&&siteById.getId()!=null&&siteById.getId()!=0) {
                // Clearing the others first leaves at most one site flagged after both updates
                // succeed.
                db1.table("site").whereNeq("id", id).set("is_default", 0).update();
                db1.table("site").whereEq("id", id).set("is_default", 1).update();
            }else{
                throw new ParamException(ErrorCode.SITE_NOT_EXISTS);
            }
        } catch (ParamException p) {
            LOG.error("Siteserviceimpl changeDefault  ParamException",p);
            msg = p.getMsg();
        }catch (SQLException throwables) {
            LOG.error("Siteserviceimpl changeDefault  SQLException",throwables);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Returns the site flagged is_default 1, or null when there is none, when its id is null or 0,
     * or on a SQL error.
     */
    @Override
    public Site getDefaultSite() {
        try {
            Site site = db1.table("site").whereEq("is_default", 1).selectItem("*", Site.class);
            if(site==null || site.getId()==null ||site.getId()==0){
                site=null;
            }
            return site;
        } catch (SQLException throwables) {
            LOG.error("handled sql exception ",throwables);
        }
        return null;
    }

    /**
     * Returns engageDetail with the site's id, name, IP, mask and network type, and deviceDetail
     * mapping each device serial of the site to its IP. A missing site or a SQL error returns an
     * empty Msg with no error code.
     */
    @Override
    public Msg siteDetails(long id) {
        LOG.info("SiteServiceImpl siteDetails {}",id);
        Site site=null;
        Msg msg=new Msg();
        Msg sitemsg=new Msg();
        Msg devicemsg=new Msg();
        try {
            site=db1.table("site").whereEq("id",id).selectItem("*",Site.class);
            LOG.debug("SiteServiceImpl siteDetails site {}",ONode.stringify(site));
            List<Device> device=db1.table("device").whereEq("site_id",id).selectList("*",Device.class);
            LOG.debug("SiteServiceImpl siteDetails device {}",ONode.stringify(device));
            if(site!=null){
                LOG.info("siteDetails {}",ONode.stringify(site));
                sitemsg.put("id",site.getId());
                sitemsg.put("siteName",site.getSiteName());
                sitemsg.put("ipAddress",site.getIpAddress());
                // Starts with the stored mask; it is replaced by the live prefix length, such as
                // 24, when a local interface owns the site IP.
                sitemsg.put("subnetmask",site.getNetworkmask());
                sitemsg.put("networkType",site.getNetworkType());
                NetworkInterface networkInterface = InteAddressUtil.getNetworkInterfaceByIp(site.getIpAddress());
                LOG.info("NetworkInterface {}",ONode.stringify(networkInterface));
                Iterator<InterfaceAddress> it = networkInterface == null ? Collections.emptyIterator() : networkInterface.getInterfaceAddresses().iterator();
                while (it.hasNext()) {
                    InterfaceAddress interfaceAddress = it.next();
                    if (site.getIpAddress().equalsIgnoreCase(interfaceAddress.getAddress().getHostAddress())) {
                        sitemsg.put("subnetmask",interfaceAddress.getNetworkPrefixLength());
                    }
                }
                // Msg keeps its status under resp; removing it leaves only the data fields in
                // these nested maps.
                sitemsg.remove("resp");
                msg.put("engageDetail",sitemsg);

                for(Device d:device){
                    devicemsg.put(d.getSerial(),d.getIpAddress());
                }
                devicemsg.remove("resp");
                msg.put("deviceDetail",devicemsg);
            }
        } catch (SQLException throwables) {
            LOG.error("SiteServiceImpl siteDetails SQLException",throwables);
        }
        return msg;
    }

    /**
     * Returns the site's switches, APs and routers; smart switches are excluded. Returns null on a
     * SQL error.
     */
    @Override
    public List<Device> getDevicesBySite(Long siteid) {
        try {
            Set<String> supportedDeviceTypes = Set.of("Switch", "AP", "Router");
            return db1.table("Device").whereEq("site_id", siteid).andIn("device_type", supportedDeviceTypes)
                    .selectList("*", Device.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the site's switches and smart switches; null on a SQL error.
     */
    @Override
    public List<Device> getSwitchDevicesBySite(Long siteid) {
        try {
            return db1.table("Device").whereEq("site_id", siteid).andIn("device_type", Set.of("Switch", "Smartswitch"))
                    .selectList("*", Device.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the site's devices whose switch_model is among the models UpgradeCheck lists for
     * product.
     */
    @Override
    public List<Device> getDevicesBySite(Long siteid, String product) {
        try {

            List<String> productModels = UpgradeCheck.getProductModels(product);
            return db1.table("Device").whereEq("site_id", siteid).andIn("switch_model", productModels)
                    .selectList("*", Device.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the site's device positions; an empty list on a SQL error.
     */
    @Override
    public List<DevicePos> getDevicePos(Long siteId) {
        List<DevicePos> pos=new ArrayList<>();
        try {
          return  db1.table("device_pos").whereEq("site_id",siteId).selectList("*",DevicePos.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return pos;
    }

    /**
     * Upsert for one device: updates x and y when a row exists for the site and serial, otherwise
     * inserts one.
     */
    @Override
    public void updateDevicePos(Long siteId, String serial, int x, int y) {
        try {
            // The existence check and the write are separate statements.
            boolean b = db1.table("device_pos").whereEq("site_id", siteId).andEq("serial", serial).selectExists();
            if(b){
                db1.table("device_pos").whereEq("site_id",siteId).andEq("serial",serial).set("x",x).set("y",y).update();
            }else{
                db1.table("device_pos").set("site_id",siteId).set("serial",serial).set("x",x).set("y",y).insert();
            }
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }
    /**
     * Replaces all positions of the site: every row is deleted first, then each given position is
     * inserted with the site id set and its id cleared. A null list just clears the positions.
     */
    @Override
    public void updateDevicePos(Long siteId, List<DevicePos> devicePos) {
        try {
            db1.table("device_pos").whereEq("site_id",siteId).delete();
            if(devicePos==null) return;
            for (DevicePos d : devicePos) {
                d.setSiteId(siteId);
                d.setId(null);
                db1.table("device_pos").setEntity(d).insert();
            }
        } catch (Exception throwables) {
            throwables.printStackTrace();
        }
    }

    /**
     * Clears core_switch on every other device of the site, then sets it on the serial.
     */
    @Override
    public void setCoreSwitch(Long siteId, String serial) throws FlowException {
        try {

            // The first update is limited to the site; the second matches by serial alone.
            db1.table("device").set("core_switch",0).whereEq("site_id",siteId).andNeq("serial",serial).update();
            db1.table("device").set("core_switch",1).whereEq("serial",serial).update();

        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }

    }

    /**
     * Clears the flag only when the serial belongs to the given site.
     */
    @Override
    public void unsetCoreSwitch(Long siteId, String serial) {
        try {
            db1.table("device").set("core_switch",0).whereEq("site_id",siteId).andEq("serial",serial).update();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    /**
     * A name already used in the site gives NAME_DUPLICATE, and a failed count query is treated as
     * zero. The location is then inserted, followed by one location_device row per serial with the
     * new location id.
     */
    @Override
    public void addLocation(Long siteId, String name, String image, List<String> serials) throws FlowException {
        long l=0;
        try {
            l = db1.table("site_location").whereEq("site_id",siteId).andEq("name", name).selectCount();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        // The duplicate check is exact and limited to this site's locations.
        if(l>0){
            throw new FlowException(ErrorCode.NAME_DUPLICATE);
        }else{
            SiteLocation location=new SiteLocation();
            location.setId(null);
            location.setImage(image);
            location.setName(name);
            location.setSiteId(siteId);
            try {
                long lid = db1.table("site_location").setEntity(location).insert();
                for(String serial:serials){
                    db1.table("location_device").set("location_id",lid).set("serial",serial).insert();
                }
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
        }
    }
    /**
     * Each location of the site gets the switches, smart switches and routers linked to it; linked
     * APs are not returned. A SQL error at any step is printed and leaves that part null.
     */
    @Override
    public List<SiteLocationDTO> locations(Long siteId){
            List<SiteLocationDTO> locations=null;
            try {
                locations = db1.table("site_location").whereEq("site_id",siteId).selectList("*",SiteLocationDTO.class);
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
            if(locations!=null && locations.size()>0){
                for(SiteLocationDTO l:locations){
                    List<LocationDevice> locationDevice=null;
                    try {
                        locationDevice = db1.table("location_device").whereEq("location_id",l.getId()).selectList("*",LocationDevice.class);
                    } catch (SQLException throwables) {
                        throwables.printStackTrace();
                    }
                    List<String> collect=new ArrayList<>();
                    if(locationDevice!=null && locationDevice.size()>0){
                        collect = locationDevice.stream().map(LocationDevice::getSerial).collect(Collectors.toList());
                    }
                    List<Device> devices1=null;
                    try {
                        Set<String> supportedDeviceTypes = Set.of("Switch", "Router", "Smartswitch");
                        devices1 = db1.table("device").whereIn("serial", collect)
                                .andIn("device_type", supportedDeviceTypes).selectList("*", Device.class);
                        l.setDevices(devices1);
                    } catch (SQLException throwables) {
                        throwables.printStackTrace();
                    }
                }
            }
        return locations;
    }
    /**
     * Returns the raw location rows of the site; null on a SQL error.
     */
    @Override
    public List<SiteLocation> exlocations(Long siteId){
        List<SiteLocation> locations=null;
        try {
            locations = db1.table("site_location").whereEq("site_id",siteId).selectList("*",SiteLocation.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return locations;
    }

    /**
     * Empty values leave their column unchanged, and the literal text null in any case clears
     * abstract_background. Example: abstractBackground "NULL" first sets the column to "NULL",
     * then the later set replaces it with "".
     */
    @Override
    public Msg modifySiteImage(Long siteId, String image,String abstractBackground) {
        try {
            DbTableQuery site = db1.table("site");
            if (!StringUtil.isEmpty(image)) {
                site = site.set("image", image);
            }
             if (!StringUtil.isEmpty(abstractBackground)) {
                 site = site.set("abstract_background", abstractBackground);
             }
            // This check comes after the non-empty check so that its empty value is the one
            // written.
            if ("null".equalsIgnoreCase(abstractBackground)) {
                 site = site.set("abstract_background", "");
             }
             site.whereEq("id",siteId).update();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
            Msg msg = new Msg();
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
            return msg;
        }
        return new Msg();
    }

    /**
     * Returns the location_device rows of every location in the site.
     */
    @Override
    public List<LocationDevice> locationDeviceList(Long siteId) {
        List<LocationDevice> locations=null;
        try {
            List<SiteLocation> exlocations = exlocations(siteId);
            List<Long> collect = exlocations.stream().map(SiteLocation::getId).collect(Collectors.toList());
            locations = db1.table("location_device").whereIn("location_id",collect).selectList("*",LocationDevice.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        return locations;
    }

    /**
     * Stores the PTP setting only; sendPtpToAllDevice sends it to devices.
     */
    @Override
    public Msg setPtpCfg(Long siteId, int ptp) {
        Msg msg=new Msg();
        try {
            db1.table("site").whereEq("id",siteId).set("ptp_cfg",ptp).update();
        } catch (SQLException throwables) {
            LOG.debug("SiteServiceImpl setPtpCfg SQLException ",throwables);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Sends to online, logged-in devices of type Switch only, one at a time; smart switches are
     * not included and errors are only logged.
     */
    @Override
    public void sendPtpToAllDevice(Long siteId, int ptp) {
        try {
            List<Device> device = db1.table("device").whereEq("status", 1).andEq("site_id", siteId).andEq("failed_login",0).andEq("device_type", "Switch").selectList("*", Device.class);
            device.forEach(d->{
                switchInterface.setPtpCfg(d.getSerial(),ptp);
            });
        } catch (Exception throwables) {
            LOG.debug("SiteServiceImpl sendPtpToAllDevice SQLException ",throwables);
        }
    }

    /**
     * The name must be unique among the site's other locations. The location's name and image are
     * overwritten and its device links are replaced by the given serials. A missing location gives
     * LOCATION_NOT_EXISTS.
     */
    @Override
    public void editLocation(Long siteId, Long locationId, String name, String image, List<String> serials) throws FlowException {
        long l=0;
        try {
            l = db1.table("site_location").whereEq("site_id",siteId).andEq("name", name).andNeq("id", locationId).selectCount();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        if(l>0){
            throw new FlowException(ErrorCode.NAME_DUPLICATE);
        }else{
            SiteLocation location=null;
            try {
                location = db1.table("site_location").whereEq("id", locationId).selectItem("*", SiteLocation.class);
            } catch (SQLException throwables) {
                throwables.printStackTrace();
            }
            if(location!=null && location.getId()!=null){
                location.setImage(image);
                location.setName(name);
                try {
                    db1.table("site_location").setEntity(location).whereEq("id",location.getId()).update();
                    // Old links are deleted before the new ones are inserted, so the location ends
                    // with exactly the given serials unless an insert fails part way.
                    db1.table("location_device").whereEq("location_id",location.getId()).delete();
                    for(String serial:serials){
                        db1.table("location_device").set("location_id",location.getId()).set("serial",serial).insert();
                    }
                } catch (SQLException throwables) {
                    throwables.printStackTrace();
                }
            }else{
                throw new FlowException(ErrorCode.LOCATION_NOT_EXISTS);
            }
        }
    }

    /**
     * Device links are removed first and then the location; each delete has its own try, so a
     * failure in one does not stop the other.
     */
    @Override
    public void removeLocation(Long locationId) {
        try {
            db1.table("location_device").whereEq("location_id",locationId).delete();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        try {
            db1.table("site_location").whereEq("id",locationId).delete();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    /**
     * Returns the site's switches, APs and routers that are free for this location: any device
     * linked to a different location is left out, while devices already in this one stay. A null
     * location id becomes 0, so every linked device is excluded. Example: A in location 1, B in
     * location 2 and C unlinked give A and C for location 1.
     */
    @Override
    public List<Device> deviceListForLocation(Long siteId, Long locationId) {
        List<Device> deviceList = getDevicesBySite(siteId);
        List<Device> fds=new ArrayList<>();
        List<LocationDevice> locationDevice=null;
        try {
            if(locationId==null){
                locationId=0L;
            }
            // This query is not limited to the site, so links from any location other than this
            // one count.
            locationDevice = db1.table("location_device").whereNeq("location_id",locationId).selectList("*",LocationDevice.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        List<String> collect=new ArrayList<>();
        if(locationDevice!=null && locationDevice.size()>0){
            collect = locationDevice.stream().map(LocationDevice::getSerial).collect(Collectors.toList());
        }
        for(Device d:deviceList){
            if(!collect.contains(d.getSerial())){
                fds.add(d);
            }
        }
        return fds;
    }

    /**
     * parseSntp runs before the check. A row object without a positive siteId is treated as no
     * setting and gives null, and so does a SQL error.
     */
    @Override
    public TimeSettingDTO getTimesetting(Long siteId) {
        try {
            TimeSettingDTO timeSettingDTO = db1.table("time_setting")
                    .whereEq("site_id", siteId).selectItem("*", TimeSettingDTO.class);
            timeSettingDTO.parseSntp();
            if(timeSettingDTO.getSiteId()==null || timeSettingDTO.getSiteId()<=0)
                return null;
            return timeSettingDTO;
        } catch (SQLException e) {
            return null;
        }
    }

    /**
     * Replaces the site's time setting: the old row is deleted, then type 2 drops the SNTP string
     * while any other type blanks time, and the new row is inserted and sent to devices. The
     * returned Msg carries the device result lists.
     */
    @Override
    public Msg setTimesetting(TimeSetting setting) {
        Msg m=new Msg();
        try {
            db1.table("time_setting").whereEq("site_id",setting.getSiteId()).delete();
            // Only the source that applies to the type is kept in the stored row.
            if(setting.getType()==2){
                setting.setSntpstr(null);
            }else{
                setting.setTime("");
            }
            setting.setId(null);
            db1.table("time_setting").setEntity(setting).insert();
             m = synctimesettingtoalldevice(setting);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
            m.setRespCode(ErrorCode.DB_EXCEPTION);
        }
        return m;
    }

    /**
     * Sends the setting in parallel to every switch, AP and router of the site with status 1, each
     * result tagged with its serial. successList and failList hold the serials taken from the
     * batch result. An exception is logged, and the Msg is returned without those lists.
     */
    private Msg synctimesettingtoalldevice(TimeSetting setting) {
        Msg m= new Msg();
        MultiThreadImpl multiThread = new MultiThreadImpl();
        ArrayList<Callable<Msg>> callableArrayList = new ArrayList<>();
        List<String> succesList=new ArrayList<>();
        List<String> failList=new ArrayList<>();
        try {
            List<Device> devicesBySite = getDevicesBySite(setting.getSiteId());
            for (Device device : devicesBySite) {
                if (device.getStatus() == 1) {
                    Callable<Msg> callable = new Callable<Msg>() {
                        @Override
                        public Msg call() throws Exception {
                            LOG.info("ProfileServiceImpl: MultiThreadImpl serial {}", device.getSerial());
                            Msg msg = switchInterface.setTime(device.getSerial(),setting);
                            msg.put("serial", device.getSerial());
                            return msg;
                        }
                    };
                    callableArrayList.add(callable);
                }
            }
            Msg msgMultiThread = multiThread.createFutureTask(callableArrayList);
            // The batch result is a map under result holding successMsg and failMsg lists of the
            // Msg objects returned by the callables.
            ArrayList<Msg> successMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("successMsg");
            successMsgArrayList.forEach(successMsg -> {
                succesList.add(successMsg.get("serial").toString());
                LOG.debug("DeviceServiceImpl: MultiThreadImpl updateOOB successMsg {}", successMsg);
            });
            ArrayList<Msg> failMsgArrayList = (ArrayList<Msg>) ((HashMap) msgMultiThread.get("result")).get("failMsg");
            failMsgArrayList.forEach(failMsg -> {
                failList.add(failMsg.get("serial").toString());
                LOG.debug("DeviceServiceImpl: MultiThreadImpl updateOOB fail {}", failMsg);
            });
            m.put("successList",succesList);
            m.put("failList",failList);
        }catch (Exception e) {
            LOG.error("synctimesettingtoalldevice", e);
        }
        return m;
    }

    @Override
    public void deleteTimesetting(Long siteId) {
        try {
            db1.table("time_setting").whereEq("site_id",siteId).delete();
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

    /**
     * Fetches VLAN profiles from the site's router, which must exist, be online (status 1) and
     * have failed_login 0. lanId, serial and deviceName are added in every case, with -1 and empty
     * strings when no router was found.
     */
    @Override
    public Msg getRouterProfilePorts(Long siteId) {
        int lanId = -1;
        String serial = "";
        String deviceName = "";
        Msg routerProfiles = new Msg();
        try {
            Device device = db1.table("device").whereEq("site_id", siteId).andEq("device_type", "Router").selectItem("*", Device.class);
            if(device == null || StringUtils.isNullOrEmpty(device.getSerial())) {
                throw new FlowException(ErrorCode.MISSING_ROUTER);
            }
            lanId = device.getLanId();
            serial = device.getSerial();
            deviceName = Objects.requireNonNullElse(device.getSystemName(), "");
            // Status and login are checked after lanId, serial and name are captured, so those
            // errors still report which router was meant.
            if(device.getStatus() != 1) {
                throw new FlowException(ErrorCode.SWITH_OFF_LINE);
            }
            if(device.getFailedLogin() != 0) {
                throw new FlowException(ErrorCode.DEVICE_LOGIN_FAILED);
            }
            Msg routerVlanProfilesMsg = switchInterface.fetchVlanProfiles(device);
            if(routerVlanProfilesMsg.getResp().getRespCode() == 0) {
                routerProfiles = routerVlanProfilesMsg;
            } else {
                routerProfiles.setRespCode(ErrorCode.FAILED_TO_GET_DATA_FROM_DEVICE);
            }
        } catch (FlowException fe) {
            LOG.error("handled flow exception ", fe);
            routerProfiles.setResp(fe.getMsg().getResp());
        } catch (SQLException sqlException) {
            LOG.error("handled sqlException", sqlException);
            routerProfiles.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handeled general excaption", e);
            routerProfiles.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        // Added after the try, so they are present on both success and error responses.
        routerProfiles.put("lanId", lanId);
        routerProfiles.put("serial", serial);
        routerProfiles.put("deviceName", deviceName);
        return routerProfiles;
    }

    /**
     * Only ADMIN or MANAGER accounts may lock or unlock a site, and they must supply the site
     * password. The lock is stored in the caller's own user_site_mapper row, so it changes only
     * how list shows the site to that account.
     */
    @Tran
    @Override
    public Msg changeSiteLock(Long siteId, Boolean setLock, String password) {
        Msg returnMsg = new Msg();
        Set<UserType> allowedUserTypes = Set.of(UserType.ADMIN, UserType.MANAGER);
        try {
            if (AccountServiceImpl.GET_CURRENT_ACCOUNT()==null || !allowedUserTypes.contains(AccountServiceImpl.GET_CURRENT_ACCOUNT().getUserType())) {
                throw new FlowException(ErrorCode.UNAUTHORIZED_USER);
            }
            Site site = findSiteById(siteId);
            if(site==null || site.getId()==null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            String beEncodedPassword = SymmetricEncoder.AESEncode(Constants.getVerionMd5(), password);
            // Here the encoded password must match the stored value exactly, including case,
            // unlike the ignore-case comparison in changeSitePwd.
            if(beEncodedPassword==null || !beEncodedPassword.equals(site.getSitePassword())) {
                throw new FlowException(ErrorCode.SITE_PASSWORD_MISSMATCH);
            }
            // A missing mapping row updates nothing and still returns success.
            db1.table("user_site_mapper")
                    .whereEq("user_id", AccountServiceImpl.GET_CURRENT_ACCOUNT().getId())
                    .andEq("site_id", siteId)
                    .set("is_site_locked", setLock)
                    .update();
        } catch (FlowException fe) {
            LOG.error("handled flow exception", fe);
            returnMsg.setResp(fe.getMsg().getResp());
        } catch (SQLException sqlException) {
            LOG.error("handled sqlException", sqlException);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }

    /**
     * To validate the userName and password, which are being
     * Added for the creation as well as update
     * usecases
     */
    private static void validateCreateAndUpdateSiteUsers(
            Long siteId,
            Site siteDetails,
            List<SiteUsers> siteUsers,
            List<String> siteUsernamesListParam
    ) throws FlowException {
        // Checks run in this order: the site exists with the given id, the count is within
        // MAX_SITE_USER_LIMIT, no name is empty, names are unique ignoring case, no name is admin
        // or guest, new users without an id have a password and access mode, and no name contains
        // whitespace. The first failure throws. Example: Bob and bob become two list entries but
        // one set entry, giving SITE_USERNAME_INVALID_UNIQUE.
        if(!(siteDetails != null && siteDetails.getId() != null && siteDetails.getId().equals(siteId))) {
            throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
        } else if (siteUsers.size() > Constants.MAX_SITE_USER_LIMIT) {
            throw new FlowException(ErrorCode.SITE_USERS_LIMIT_EXCEEDED);
        } else if(siteUsernamesListParam.stream().anyMatch(StringUtil::isEmpty)) {
            throw new FlowException(ErrorCode.SITE_USERNAME_CANT_BE_EMPTY);
        }
        // checks uniqueness of siteUserName
        if(siteUsernamesListParam.size() > siteUsers.stream().map(SiteUsers::getSiteUserName).map(String::toLowerCase)
                .collect(Collectors.toSet()).size()) {
            throw new FlowException(ErrorCode.SITE_USERNAME_INVALID_UNIQUE);
        } else if(siteUsernamesListParam.stream()
                .anyMatch(eachUsername -> eachUsername.equalsIgnoreCase("admin") ||
                        eachUsername.equalsIgnoreCase("guest"))) {
            throw new FlowException(ErrorCode.SITE_USERNAME_POLICY_INVALID);
        }
        for (SiteUsers eachSiteUser: siteUsers) {
            if (eachSiteUser.getId() == null &&
                    (StringUtil.isEmpty(eachSiteUser.getSiteUserPassword()) || StringUtil.isEmpty(eachSiteUser.getAccessMode()))) {
                throw new FlowException(ErrorCode.PARAM_ERROR);
            } else if(eachSiteUser.getSiteUserName().chars().anyMatch(Character::isWhitespace)) {
                throw new FlowException(ErrorCode.PARAM_ERROR);
            }
        }
    }

    /**
     * Adds users to a site. All users are validated and have their passwords converted before any
     * insert. On any error the finally block deletes the whole site through delete, and an empty
     * list does nothing.
     */
    @Override
    public Msg createSiteUsers(Long siteId, List<SiteUsers> siteUsers) {
        Msg msg = new Msg();
        try{
            Site siteDetails = findSiteById(siteId);
            // findSiteById has already run, but an empty list returns before any validation.
            if(siteUsers.isEmpty()) {
                return msg;
            }
            List<String> siteUsernamesListParam = siteUsers.stream().map(SiteUsers::getSiteUserName).map(String::toLowerCase)
                    .collect(Collectors.toList());
            validateCreateAndUpdateSiteUsers(siteId, siteDetails, siteUsers, siteUsernamesListParam);
            String rawPassword;
            for (SiteUsers eachUserFromUi: siteUsers) {
                try {
                    // Passwords arrive encrypted with the UI key; they are decrypted and encoded
                    // again with the storage key. An empty or undecryptable password gives
                    // INVALID_PASSWORD_POLICY.
                    rawPassword = AESDecryption.decrypt(Constants.getVerionUiMd5(),
                            eachUserFromUi.getSiteUserPassword());
                    if (StringUtil.isEmpty(rawPassword)) {
                        throw new FlowException(ErrorCode.INVALID_PASSWORD_POLICY);
                    }
                } catch (Exception e) {
                    throw new FlowException(ErrorCode.INVALID_PASSWORD_POLICY);
                }
                // The site id comes from the looked-up site, not from the incoming user records.
                eachUserFromUi.setSiteUserPassword(SymmetricEncoder.AESEncode(Constants.getVerionMd5(), rawPassword));
                eachUserFromUi.setSiteId(siteDetails.getId());
            }
            int inserted = 0;
            for (SiteUsers eachUserFromUi: siteUsers) {
                db1.table("site_users").setEntity(eachUserFromUi).insert();
                inserted++;
            }
            List<SiteUsers> userDetails = db1.table("site_users").whereEq("site_id", siteDetails.getId()).selectList("*", SiteUsers.class);
            LOG.info("count of users inserted in DB: {}, total users in db: {}, siteUsers db data {}", inserted, userDetails.size(), userDetails);
        } catch (FlowException e) {
            LOG.error("handled FlowException exception ", e);
            msg.setResp(e.getMsg().getResp());
            return msg;
        } catch (SQLException se) {
            LOG.error("handled Siteserviceimpl createSiteUsers SQLException", se);
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
            return msg;
        } catch (Exception e) {
            LOG.error("Exception error for the createSiteUsers", e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
            return msg;
        } finally {
            // finally also runs on the early return for an empty list, where the code is 0 and
            // nothing is deleted.
            if(msg.getResp().getRespCode() != 0) {
                // rollback the site to tackle the atomicity failure
                delete(siteId);
            }
        }
        return msg;
    }

    /**
     * Merges the incoming users with those already stored, sends the full merged list to each
     * online, logged-in switch, and saves only the users at least one switch confirmed. With no
     * such switches, every merged user is saved directly.
     */
    @Override
    public Msg updateSiteUsersToDbAndDevices(Long siteId, List<SiteUsers> siteUserDetails) {
        Msg msg = new Msg();
        List<Msg> successList = new ArrayList<>();
        List<Msg> failList = new ArrayList<>();
        HashMap<String,Object> siteUserDeviceDetails = new HashMap<>();
        List<String> failedDevices = new ArrayList<>();
        try{
            if(siteUserDetails.isEmpty()) {
                return msg;
            }
            Site siteDetails = findSiteById(siteId);
            List<String> siteUsernamesListParam = siteUserDetails.stream().map(SiteUsers::getSiteUserName).map(String::toLowerCase)
                    .collect(Collectors.toList());
            validateCreateAndUpdateSiteUsers(siteId, siteDetails, siteUserDetails, siteUsernamesListParam);
            List<Device> deviceList = db1.table("device").whereEq("site_id", siteId)
                    .andEq("device_type", "Switch").andEq("status", 1)
                    .andEq("failed_login", 0)
                    .selectList("*", Device.class);
            // Any switch with sync status 3, or with a profile currently being sent, blocks the
            // change.
            if(deviceList.stream().anyMatch(eachDevice -> eachDevice.getSyncStatus() == 3
            || CacheUtils.isProfileSending(eachDevice.getSerial()))) {
                throw new FlowException(ErrorCode.SITE_USERS_CONFIG_IS_BLOCKED_STATUS_ISSUE);
            }
            // This list becomes the merged set: stored users, plus new ones appended below.
            List<SiteUsers> siteUsersListDB = db1.table("site_users").whereEq("site_id", siteId).selectList("*", SiteUsers.class);
            String rawPassword;
            for (SiteUsers eachUserFromUi: siteUserDetails) {
                // A blank password on an existing user keeps the stored one; a non-empty one is
                // converted from the UI form to the storage form.
                if (!StringUtil.isEmpty(eachUserFromUi.getSiteUserPassword())) {
                    try {
                        rawPassword = AESDecryption.decrypt(Constants.getVerionUiMd5(),
                                eachUserFromUi.getSiteUserPassword());
                        if (StringUtil.isEmpty(rawPassword)) {
                            throw new FlowException(ErrorCode.INVALID_PASSWORD_POLICY);
                        }
                    } catch (Exception e) {
                        throw new FlowException(ErrorCode.INVALID_PASSWORD_POLICY);
                    }
                    eachUserFromUi.setSiteUserPassword(SymmetricEncoder.AESEncode(Constants.getVerionMd5(), rawPassword));
                }
                // Users without an id are new: a name already stored, ignoring case, is rejected;
                // otherwise the user joins the merged list.
                if (eachUserFromUi.getId()==null) {
                    if (siteUsersListDB.stream().anyMatch(eachSiteUserFromDb -> eachSiteUserFromDb.getSiteUserName()
                            .equalsIgnoreCase(eachUserFromUi.getSiteUserName()))) {
                        throw new FlowException(ErrorCode.SITE_USERNAME_INVALID_UNIQUE);
                    }
                    siteUsersListDB.add(eachUserFromUi);
                }
            }
            // The limit applies to stored plus new users; for example, 3 stored and 2 new make 5,
            // which must not exceed MAX_SITE_USER_LIMIT.
            if (siteUsersListDB.size()>Constants.MAX_SITE_USER_LIMIT) {
                throw new FlowException(ErrorCode.SITE_USERS_LIMIT_EXCEEDED);
            }
            // Existing users take the access mode and password sent for them when these are
            // non-empty. Matching here uses the exact name, unlike the case-insensitive check
            // above.
            for (SiteUsers siteUserFromDb: siteUsersListDB) {
                Optional<SiteUsers> siteUserToBeUpdated = siteUserDetails.stream()
                        .filter(eachUser -> eachUser.getId() != null)
                        .filter(eachUser -> eachUser.getSiteUserName().equals(siteUserFromDb.getSiteUserName()))
                        .findAny();
                if (siteUserToBeUpdated.isPresent()) {
                    if (!StringUtil.isEmpty(siteUserToBeUpdated.get().getAccessMode())) {
                        siteUserFromDb.setAccessMode(siteUserToBeUpdated.get().getAccessMode());
                    }
                    if (!StringUtil.isEmpty(siteUserToBeUpdated.get().getSiteUserPassword())) {
                        siteUserFromDb.setSiteUserPassword(siteUserToBeUpdated.get().getSiteUserPassword());
                    }
                }
            }
            ArrayList<Callable<Msg>> callableList = new ArrayList<>();
            CopyOnWriteArraySet<String> userAddedOrUpdatedToDevice = new CopyOnWriteArraySet<>();
            if(!deviceList.isEmpty()) {
                MultiThreadImpl multiThread = new MultiThreadImpl();
                for (Device d : deviceList) {
                    // Switches with sync status 4 are skipped.
                    if(d.getSyncStatus() == 4) {
                        continue;
                    }
                    Callable<Msg> callable = () -> {
                        // Every switch receives the complete merged list; the shared concurrent
                        // set collects the names applied on any switch.
                        Msg addSiteUsersToDevice = switchInterface
                                .addSiteUsersToDevice(siteId, d.getSerial(), false, siteUsersListDB, userAddedOrUpdatedToDevice);
                        addSiteUsersToDevice.put("serial", d.getSerial());
                        return addSiteUsersToDevice;
                    };
                    callableList.add(callable);
                }
                Msg msgMultiThread = multiThread.createFutureTask(callableList);
                // successMsg and failMsg hold the returned Msg objects, while the success and fail
                // entries read next hold serials.
                List<Msg> successMsgList = (List<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result")).get("successMsg");
                List<Msg> failMsgList = (List<Msg>) ((HashMap<?, ?>) msgMultiThread.get("result")).get("failMsg");
                failedDevices = ONode.load(ONode.load(msgMultiThread.get("result")).get("fail")).toObjectList(String.class);
                List<String> successDevices = ONode.load(ONode.load(msgMultiThread.get("result")).get("success")).toObjectList(String.class);
                LOG.info("userAddedOrUpdatedToDevice {}", ONode.stringify(userAddedOrUpdatedToDevice));
                // No successful switch, or no user applied on any switch, gives
                // FAILED_TO_SYNC_SITE_USERS before anything is saved.
                if(successMsgList.isEmpty() || userAddedOrUpdatedToDevice.isEmpty()) {
                    throw new FlowException(ErrorCode.FAILED_TO_SYNC_SITE_USERS);
                }
                // Failed switches get config_warning 1 and successful ones get 0.
                if(!failedDevices.isEmpty()) {
                    db1.table("device").set("config_warning", 1).whereIn("serial", failedDevices).update();
                }
                if(!successDevices.isEmpty()) {
                    db1.table("device").set("config_warning", 0).whereIn("serial", successDevices).update();
                }
                successList.addAll(successMsgList);
                failList.addAll(failMsgList);
                siteUserDeviceDetails.put("successList", successList);
                siteUserDeviceDetails.put("failList", failList);
                msg.put("editUsersResp", siteUserDeviceDetails);
            }
            int updated = 0;
            int inserted = 0;
            for (SiteUsers siteUserFromDb: siteUsersListDB) {
                // When switches exist, a user not applied on any of them is neither inserted nor
                // updated.
                if (!deviceList.isEmpty() && !userAddedOrUpdatedToDevice.contains(siteUserFromDb.getSiteUserName())) {
                    continue;
                }
                // A null id marks a user added in this call, so it is inserted; the others are
                // updated by id.
                if (siteUserFromDb.getId() == null) {
                    db1.table("site_users").setEntity(siteUserFromDb).insert();
                    inserted++;
                } else {
                    db1.table("site_users").setEntity(siteUserFromDb).whereEq("id", siteUserFromDb.getId()).update();
                    updated++;
                }
            }
            List<SiteUsers> userDetails = db1.table("site_users").whereEq("site_id", siteDetails.getId()).selectList("*", SiteUsers.class);
            LOG.info("count of users updated: {}, inserted: {}, siteUsers db data {}", updated, inserted, userDetails);
        } catch (FlowException e) {
            LOG.error("handled FlowException exception ", e);
            msg.setResp(e.getMsg().getResp());
        } catch (SQLException se) {
            LOG.error("handled Siteserviceimpl updateSiteUsersToDbAndDevices SQLException", se);
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("Siteserviceimpl updateSiteUsersToDbAndDevices Exception", e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        // failedDevices is returned even on error; it stays empty unless the batch ran.
        msg.put("failedDevices",failedDevices);
        return msg;
    }

    /**
     * Returns the site's users; a SQL error is thrown as DB_EXCEPTION rather than returned.
     */
    @Override
    public List<SiteUsers> getSiteUsers(Long siteId) throws FlowException {
        try {
            return db1.table("site_users").whereEq("site_id", siteId).selectList("*", SiteUsers.class);
        } catch (SQLException e) {
            LOG.error("Siteserviceimpl getSiteUsers SQLException: ", e);
            throw new FlowException(ErrorCode.DB_EXCEPTION);
        }
    }

    /**
     * Deletes the named users from each eligible switch, then removes from the table only the
     * names removed on at least one switch; without any switches the rows are deleted directly.
     * The response lists the names still stored, and fails with FAILED_TO_DELETE_USERS when none
     * were removed.
     */
    @Override
    public Msg deleteSiteUsers(Long siteId, List<String> siteUserNames) {
        Msg msg = new Msg();
        List<Msg> successList = new ArrayList<>();
        List<Msg> failList = new ArrayList<>();
        HashMap<String, Object> deleteSiteUsers = new HashMap<>();
        ArrayList<Callable<Msg>> callableList = new ArrayList<>();
        Set<String> siteUsersNotDeleted = new HashSet<>();
        List<String> failedDevices = new ArrayList<>();
        try {
            if(siteUserNames.isEmpty()) {
                return msg;
            }
            Site site = findSiteById(siteId);
            if (site == null || !site.getId().equals(siteId)) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            List<Device> deviceList = db1.table("device")
                    .whereEq("site_id", siteId)
                    .andEq("device_type", "Switch")
                    .selectList("*", Device.class);
            // Any switch with sync status 3, or with a profile being sent, blocks the deletion;
            // unlike the update path, this covers every switch of the site whatever its status.
            if(deviceList.stream().anyMatch(eachDevice -> eachDevice.getSyncStatus() == 3
                    || CacheUtils.isProfileSending(eachDevice.getSerial()))) {
                throw new FlowException(ErrorCode.SITE_USERS_CONFIG_IS_BLOCKED_STATUS_ISSUE);
            }
            CopyOnWriteArraySet<String> deletedUserInDevice = new CopyOnWriteArraySet<>();
            if(!deviceList.isEmpty()) {
                MultiThreadImpl multiThread = new MultiThreadImpl();
                for (Device d : deviceList) {
                    // Switches with a failed login, status 4 or 6, or sync status 4 are skipped.
                    if (d.getFailedLogin() == 1 || Set.of(4, 6).contains(d.getStatus()) || d.getSyncStatus() == 4) {
                        continue;
                    }
                    Callable<Msg> callable = () -> {
                        Msg deleteUser = deleteUserAccountFromDevice(d.getSerial(), siteUserNames, deletedUserInDevice);
                        deleteUser.put("serial", d.getSerial());
                        return deleteUser;
                    };
                    callableList.add(callable);
                }

                Msg msgMultiThread = multiThread.createFutureTask(callableList);
                List<Msg> successMsgList = (List<Msg>) ((HashMap) msgMultiThread.get("result")).get("successMsg");
                List<Msg> failMsgList = (List<Msg>) ((HashMap) msgMultiThread.get("result")).get("failMsg");
                successList.addAll(successMsgList);
                failList.addAll(failMsgList);

                failedDevices = ONode.load(ONode.load(msgMultiThread.get("result")).get("fail")).toObjectList(String.class);
                List<String> successDevices = ONode.load(ONode.load(msgMultiThread.get("result")).get("success")).toObjectList(String.class);
                LOG.info("deletedUserInDevice {}", ONode.stringify(deletedUserInDevice));
                // With switches present, no successful switch or no name deleted anywhere fails
                // before the table is touched.
                if(successMsgList.isEmpty() || deletedUserInDevice.isEmpty()) {
                    throw new FlowException(ErrorCode.FAILED_TO_DELETE_USERS);
                }
                if(!failedDevices.isEmpty()) {
                    db1.table("device").set("config_warning", 1).whereIn("serial", failedDevices).update();
                }
                if(!successDevices.isEmpty()) {
                    db1.table("device").set("config_warning", 0).whereIn("serial", successDevices).update();
                }
                // Only names confirmed deleted on some switch leave the table.
                db1.table("site_users").whereEq("site_id", siteId).andIn("site_user_name", deletedUserInDevice).delete();
            } else {
                // A site without switches deletes every requested name straight from the table.
                db1.table("site_users").whereEq("site_id", siteId).andIn("site_user_name", siteUserNames).delete();
            }
            List<SiteUsers> siteUsersNotDeletedList = db1.table("site_users").whereEq("site_id", siteId).andIn("site_user_name", siteUserNames).selectList("site_user_name", SiteUsers.class);
            siteUsersNotDeleted = siteUsersNotDeletedList.stream().map(SiteUsers::getSiteUserName).collect(Collectors.toSet());
            deleteSiteUsers.put("successList", successList);
            deleteSiteUsers.put("failList", failList);
            msg.put("deleteSiteUsers", deleteSiteUsers);
            // Counts the requested names still stored; when that equals the number requested,
            // nothing was removed. The response lists were already put, so they come back with the
            // error.
            if(siteUsersNotDeleted.size() == siteUserNames.size()) {
                throw new FlowException(ErrorCode.FAILED_TO_DELETE_USERS);
            }
        } catch (FlowException e) {
            LOG.error("handled deleteSiteUsers FlowException exception ", e);
            msg.setResp(e.getMsg().getResp());
        } catch (SQLException se) {
            LOG.error("handled Siteserviceimpl deleteSiteUsers SQLException", se);
            msg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("Siteserviceimpl deleteSiteUsers Exception", e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        msg.put("siteUsersNotDeleted", siteUsersNotDeleted);
        return msg;
    }

    /**
     * Deletes each name on one switch. Codes 0 and -204 both count as deleted and add the name to
     * the shared set; any other code marks this device's Msg as failed, but the remaining names
     * are still tried.
     */
    public Msg deleteUserAccountFromDevice(String serial, List<String> userNames,CopyOnWriteArraySet<String> deletedUserInDevice) {
        Msg msg = new Msg();
        try{
            for (String eachUser: userNames) {
                Msg deleteEachUser = switchInterface.deleteUserAccount(serial, eachUser);
                if(deleteEachUser.getResp().getRespCode() == 0 || deleteEachUser.getResp().getRespCode() == -204) {
                    deletedUserInDevice.add(eachUser);
                } else {
                    msg.getResp().setRespCode(ErrorCode.FAILED_TO_DELETE_USERS);
                }
            }
        } catch (Exception e) {
            LOG.error("Siteserviceimpl updateSiteUsersToDb Exception", e);
            msg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return msg;
    }

    /**
     * Type 0 checks the site's APs and switches, type 1 only its switches, and any other type
     * gives PARAM_ERROR. The check is VALIDATION_FOR_SITE_GUEST_CREATION with false, and its
     * FlowException becomes the response.
     */
    @Override
    public Msg fwValidationForUserManagement(Long siteId, Integer type) {
        Msg returnMsg = new Msg();
        try {
            Site site = findSiteById(siteId);
            if(site == null || site.getId() == null) {
                throw new ParamException(ErrorCode.SITE_NOT_EXISTS);
            } else {
                List<Device> deviceList;
                if(type.equals(0)) {
                    deviceList = db1.table("device").whereEq("site_id", siteId)
                            .andIn("device_type" , List.of("AP", "Switch")).selectList("*", Device.class);
                } else if (type.equals(1)) {
                    deviceList = db1.table("device").whereEq("site_id", siteId)
                            .andEq("device_type" , "Switch").selectList("*", Device.class);
                } else {
                    throw new FlowException(ErrorCode.PARAM_ERROR);
                }
                SwitchInterfaceImpl.VALIDATION_FOR_SITE_GUEST_CREATION(deviceList, false);
            }
        } catch (FlowException e) {
            LOG.error("handled FlowException ", e);
            returnMsg.setResp(e.getMsg().getResp());
        } catch (SQLException e) {
            LOG.error("handled general exception", e);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }

    /**
     * Stores the topology preference after checking that the site exists; a missing site gives
     * SITE_NOT_EXISTS.
     */
    @Override
    public Msg changeTopologyPreference(Long siteId, String Prefernce) {
        Msg returnMsg = new Msg();
        try {
            Site site = findSiteById(siteId);
            if(site == null || site.getId() == null) {
                throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
            }
            db1.table("site").whereEq("id",siteId).set("topology_preference",Prefernce).update();
        } catch (FlowException fe) {
            LOG.error("handled flow exception", fe);
            returnMsg.setResp(fe.getMsg().getResp());
        } catch (SQLException sqlException) {
            LOG.error("handled sqlException", sqlException);
            returnMsg.setRespCode(ErrorCode.DB_EXCEPTION);
        } catch (Exception e) {
            LOG.error("handled general exception", e);
            returnMsg.setRespCode(ErrorCode.UNKONOW_ERROR);
        }
        return returnMsg;
    }
};
