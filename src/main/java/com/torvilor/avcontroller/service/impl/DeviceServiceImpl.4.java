package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.SiteprofileVlanDto;
import com.torvilor.avcontroller.dto.UpgradeInfo;
import com.torvilor.avcontroller.pojo.ApLocation;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.pojo.Site;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.pojo.SiteprofileVlan;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.DiscoveryService;
import com.torvilor.avcontroller.service.SiteService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.service.WirelessService;
import com.torvilor.avcontroller.telnet.InitPassUtil;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.upgrade.UpgradeDesc;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.avcontroller.utils.SymmetricEncoder;
import com.torvilor.avcontroller.utils.VersionUtils;
import com.torvilor.exceptions.FlowException;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.h2.util.StringUtils;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DeviceServiceImpl implements DeviceService {
    /**
     * The field takes the value of Config.db1 when this component is created. A later reassignment
     * of Config.db1 does not reach it.
     */
    DbContext db1=Config.db1;
    @Inject
    SwitchInterface switchInterface;
    @Inject
    SiteService siteService;

    @Inject
    DiscoveryService discoveryService;

    @Inject
    WirelessService wirelessService;

    private static Logger LOG = LoggerFactory.getLogger(DeviceServiceImpl.class);

    /**
     * Counts the distinct VLANs the device's switch profiles would bring to the site. The session
     * token comes from the "session" entry of the "user" map in msg.
     */
    private boolean isProfileConstraintQualified(Long siteId, DiscoveryDevices discoveryDevices,Msg msg) throws SQLException {
        String token = String.valueOf(((Map) msg.get("user")).get("session"));
        Msg profiles = switchInterface.fetchSwitchProfilesByToken(discoveryDevices.getIpAddress(), token );
        LOG.debug("Profiles from device - API response: {}", profiles);

        ONode profileListNode = ONode.load(profiles).get("profileList");
        Set<Integer> deviceVlanList = new HashSet<>();
        // Parse profile data
         profileListNode.asArray().forEach(profileMap -> {
             List<SiteprofileVlanDto> vlanList = profileMap.get("vlans").toObjectList(SiteprofileVlanDto.class);
             Set<Integer> profileVlanList = vlanList.stream().map(SiteprofileVlan::getVlanId).collect(Collectors.toSet());
             deviceVlanList.addAll(profileVlanList);
        });
        LOG.info("deviceVlanList - After final update: {}", deviceVlanList);

        Set<Integer> uniqVlans = new HashSet<>(deviceVlanList);

        List<SiteProfile>  siteProfileList;
        
        siteProfileList = db1.table("siteprofile").whereEq("site_id", siteId)
                .selectList("vlan_id, control_vlan_id, audio_vlan_id",SiteProfile.class);
        

        if (siteProfileList != null && !siteProfileList.isEmpty()) {
            // Add the site profiles' VLAN IDs
            Set<Integer> profileVlans = siteProfileList.stream()
                    .flatMap(profile -> Stream.of(profile.getVlanId(), profile.getControlVlanId()))
                    .collect(Collectors.toSet());
            uniqVlans.addAll(profileVlans);
        }

        // VLAN 0 is never counted against the limit.
        uniqVlans.remove(0);
        LOG.info("uniqVlans - Final data: {}, count: {}", uniqVlans , uniqVlans.size());

        // Not qualified when more than 256 unique VLANs
        if (uniqVlans.size() > 256) {
            return false;
        } else {
            return true;
        }

    }

    /**
     * True only if the site has a Smartswitch row whose serial is neither empty nor exactly five
     * underscores.
     */
    private boolean isSSOnboarded(Long siteId) throws SQLException {
        // SQL query using parameters
        boolean isSSExists = db1.table("device").whereEq("site_id", siteId)
                .andNeq("serial", "")
                .andNeq("serial", "_____")
                .andEq("device_type", "Smartswitch").selectExists();
        return isSSExists;
    }

   /**
    * Both values are copied only when both are non-empty. Otherwise the device keeps its previous
    * session and token.
    */
   private Device setSessionIdAndSecurityToken(Msg loginResponse,Device device){
        String session_id = loginResponse.get("session_id").toString();
        String security_token= loginResponse.get("security_token").toString();
        if(!session_id.isEmpty() && session_id!=null && !security_token.isEmpty() && security_token!=null) {
            device.setSessionID(session_id);
            device.setToken(security_token);
        }
        return device;

    }

    /**
     * If the site has no AP region configured, the device is logged out before the exception. If
     * the agent lookup fails, no region check is done and an empty Msg is returned.
     */
    private Msg setupApCountry(Site site,Device ds) throws FlowException {
        Msg m = new Msg();
        Msg regionConfigured = wirelessService.isApLocationConfigured(site);
        if (regionConfigured.getResp().getRespCode() != 0) {
            switchInterface.logout(ds,false);
            throw new FlowException(ErrorCode.AP_REGION_COUNTRY_NOT_CONFIGURED );
        }
        Msg apLocation = switchInterface.getApLocationFromAgent(ds.getSerial(), ds);
        if (apLocation.getResp().getRespCode()==0) {
            ONode locationNode = ONode.load(apLocation);
            LOG.info("locationNode : {}" , locationNode);
            String region= "";
            String deviceRegion = locationNode.get("region").getString();
            // Device codes NA, EU and AP map to the names stored for the site. Any other code
            // leaves region empty, so a stored region name will not match.
            if(deviceRegion.equalsIgnoreCase("NA")){
                region = "North America";
            }else if(deviceRegion.equalsIgnoreCase("EU")){
                region = "European Union";
            }else if(deviceRegion.equalsIgnoreCase("AP")){
                region = "Asia pacific";
            }
            String countryCode= locationNode.get("sysCountryRegion").getString();
            LOG.info("locationNode extract region : {}, countryCode: {}" , region, countryCode);
            ApLocation locationDb = wirelessService.getApLocation(site.getId());
            LOG.info("locationNode region : {}, locationDb : {}" , region, locationDb);
            if( locationDb==null ) {
                throw new FlowException(ErrorCode.FAILED_TO_RETRIEVE_DATA);
            }

            // The comparison ignores case. The country code is only logged, never compared.
            if (!locationDb.getApRegion().equalsIgnoreCase(region)){
                throw new FlowException(ErrorCode.AP_REGION_COUNTRY_MISMATCH);
            }

        }

        return m;
    }

    /**
     * Only AP and Router are reset. Any other device type is returned unchanged. A failed login
     * after the reset does not throw: the device comes back without a new session.
     */
    private Device setToDayOne(Device device, String password) throws FlowException {
        if(device.getDeviceType().equalsIgnoreCase("AP")){
            if(switchInterface.setApToDayOne(device).getResp().getRespCode()!=0){
                handleApRouterApiRequestTimeout(device.getSerial(),"/api/v2/apDayZeroReset");
                throw new FlowException(ErrorCode.SITE_PASSWORD_SYNC_FAILED);
            }
            Msg tryLoginResp=null;
            try {
                LOG.info("Calling tryLogin from setToDayOne:");
                tryLoginResp= switchInterface.tryLogin(device, "admin", password);
            } catch (SQLException e) {
                // In the AP branch an SQLException is wrapped without calling the timeout handler.
                // The Router branch calls the handler first.
                throw new RuntimeException(e);
            }
            if( tryLoginResp.getResp().getRespCode()==0 ){
                device = setSessionIdAndSecurityToken(tryLoginResp,device);
                updateDeviceLastSyncTime(device.getSerial());
            }
            else{
                handleApRouterApiRequestTimeout(device.getSerial(),"/api/v2/login");
            }

        } else if(device.getDeviceType().equalsIgnoreCase("Router")){
            if(switchInterface.setRouterToDayOne(device).getResp().getRespCode()!=0){
                handleApRouterApiRequestTimeout(device.getSerial(),"/api/v2/dayZeroStatus");
                throw new FlowException(ErrorCode.SITE_PASSWORD_SYNC_FAILED);
            }
            Msg tryLoginResp=null;
            try {
                tryLoginResp= switchInterface.tryLogin(device, "admin", password);
            } catch (SQLException e) {
                handleApRouterApiRequestTimeout(device.getSerial(),"/api/v2/login");
                throw new RuntimeException(e);
            }
            if( tryLoginResp.getResp().getRespCode()==0 ){
                device = setSessionIdAndSecurityToken(tryLoginResp,device);
                updateDeviceLastSyncTime(device.getSerial());
            }
            else{
                handleApRouterApiRequestTimeout(device.getSerial(),"/api/v2/login");
            }

        }
        return device;
    }

    @Override
    public Msg checkNeedUpgrade(String serial) throws FlowException {
        LOG.debug("DeviceServiceImpl checkNeedUpgrade {}", serial);
        Msg msg = new Msg();
        //检查是否已经在onboard
        Device deviceBySn = getDeviceBySn(serial);
        // A router with a known serial may run the check again. Any other device that is already
        // set up is rejected.
        if (deviceBySn != null && !StringUtil.isEmpty(deviceBySn.getSerial()) && !deviceBySn.getDeviceType().equalsIgnoreCase("router")){
            throw new FlowException(ErrorCode.DEVICE_ALREADY_SETUP);
        }
        DiscoveryDevices discoveryDevice = discoveryService.getDiscoveryDeviceBySn(serial);

        LOG.debug("DeviceServiceImpl checkNeedUpgrade discoveryDevice: {}",ONode.stringify(discoveryDevice));
        if (discoveryDevice == null || StringUtil.isEmpty(discoveryDevice.getSerial())){
            throw new FlowException(ErrorCode.DEVICE_NOT_EXISTS);
        }
        boolean avui2xNeedUpgrade = false;
        // A "tmp_" serial skips the version comparison and always ends in FIRMWARM_TO_OLD below.
        boolean isOldVersion = discoveryDevice.getSerial().startsWith("tmp_");
        LOG.debug("DeviceServiceImpl checkNeedUpgrade isOldVersion {}",isOldVersion);
        if (!isOldVersion){
            UpgradeDesc upgradeDesc = UpgradeCheck.getUpgradeDesc(discoveryDevice.getSwitchModel());
            LOG.debug("DeviceServiceImpl checkNeedUpgrade upgradeDesc detail : {}",ONode.stringify(upgradeDesc));
            if (upgradeDesc!=null) {
                // For these families the package version is checked against the minimum AVUI
                // version first. Only if that passes is the firmware compared with the target
                // version.
                if(discoveryDevice.getSwitchModel().startsWith("GS") || discoveryDevice.getSwitchModel().startsWith("MS") || discoveryDevice.getSwitchModel().startsWith("PR460X") || discoveryDevice.getSwitchModel().startsWith("WBE")){
                    avui2xNeedUpgrade = VersionUtils.needUpgrade(discoveryDevice.getPackageVersion(), upgradeDesc.getAvuiminversion());
                    LOG.info("DeviceServiceImpl checkNeedUpgrade avui2xNeedUpgrade 1: {}",avui2xNeedUpgrade);
                    if(avui2xNeedUpgrade==false){
                        avui2xNeedUpgrade = VersionUtils.needUpgrade(discoveryDevice.getFwVersion(),upgradeDesc.getVersion());
                        LOG.info("DeviceServiceImpl checkNeedUpgrade avui2xNeedUpgrade 2: {}",avui2xNeedUpgrade);
                    }

                   
                }else {
                    avui2xNeedUpgrade = VersionUtils.needUpgrade(discoveryDevice.getAvuiVersion(), upgradeDesc.getAvuiminversion());
                }
                LOG.debug("DeviceServiceImpl checkNeedUpgrade avui2xNeedUpgrade detail: {}",avui2xNeedUpgrade);
            }
            
        }

        if (isOldVersion){
            throw new FlowException(ErrorCode.FIRMWARM_TO_OLD);
        }
        LOG.debug("DeviceServiceImpl checkNeedUpgrade upgradeInfo avui2xNeedUpgrade: {}",avui2xNeedUpgrade);

        if (avui2xNeedUpgrade){
            String fwversion = "0.0.0";
            // Only the same families report their real firmware version. Others, or an empty
            // firmware version, send "0.0.0". This test uses contains for WBE and PR460X, while
            // the one above uses startsWith.
            if ( !StringUtils.isNullOrEmpty(discoveryDevice.getFwVersion()) && ( discoveryDevice.getSwitchModel().contains("WBE") || discoveryDevice.getSwitchModel().contains("PR460X") || discoveryDevice.getSwitchModel().startsWith("GS") || discoveryDevice.getSwitchModel().startsWith("MS") )) {
                fwversion = discoveryDevice.getFwVersion();
            }
            LOG.debug("DeviceServiceImpl checkNeedUpgrade upgradeInfo fwversion {}",fwversion);

            UpgradeInfo upgradeInfo = getUpgradeInfo(discoveryDevice.getSwitchModel(), fwversion, "0.0.0");
            LOG.debug("DeviceServiceImpl checkNeedUpgrade upgradeInfo detail {}",ONode.stringify(upgradeInfo));

            // Having no firmware is an error only for models outside these families. For them the
            // Msg is returned without an upgrade code.
            if (upgradeInfo.getUpdateAvailable() == 0 && !discoveryDevice.getSwitchModel().contains("WBE") && !discoveryDevice.getSwitchModel().contains("PR460X") && !discoveryDevice.getSwitchModel().startsWith("GS") && !discoveryDevice.getSwitchModel().startsWith("MS")  ){
                throw  new FlowException(ErrorCode.FIRMWARE_NOT_EXISTS);
            }
            if (upgradeInfo.getUpdateAvailable() != 0){
                msg.put("upgradeinfo",upgradeInfo);
                LOG.debug("DeviceServiceImpl checkNeedUpgrade msg detail {}",ONode.stringify(msg));
                msg.setRespCode(ErrorCode.SWITCH_NEED_UPGRADE);
            }
        }
        LOG.debug("DeviceServiceImpl checkNeedUpgrade upgradeInfo msg: {}",ONode.stringify(msg));

        return msg;
    }

    @Override
    public boolean checkDefaultPwd(String ip) throws FlowException {
        // Tries an empty admin password. Only response code 12002 means true; a successful login
        // returns false.
        Msg  msg = switchInterface.checkLogin(ip,"admin","");
        LOG.debug("DeviceServiceImpl checkDefaultPwd msg details {}",ONode.stringify(msg));
        if (msg.getResp().getRespCode() == 12002){
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean checkDefaultPwdBytelenet(String ip) throws FlowException {
        InitPassUtil passUtil =new InitPassUtil();
        return passUtil.checkDefaultPass(ip);
    }

    @Override
    public boolean checkSitePwdBytelenet(String ip, Long siteId) throws FlowException {
        Site siteById = siteService.findSiteById(siteId);
        // A site id of 0 is treated the same as a missing site.
        if (siteById == null || siteById.getId() == null || siteById.getId() == 0){
            throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
        }
        // The stored site password is encrypted. It is decrypted with the key from
        // Constants.getVerionMd5() before the login check.
        String password =  SymmetricEncoder.AESDncode(Constants.getVerionMd5(),siteById.getSitePassword());
            InitPassUtil passUtil =new InitPassUtil();
          boolean isSiteorNot= passUtil.checkSameAsSitePass(ip, "admin", password);
          return isSiteorNot;
       
    }

    @Override
    public boolean checkSitePwdBytelenet(String ip,String password) throws FlowException {
            InitPassUtil passUtil =new InitPassUtil();
            boolean isSiteorNot= passUtil.checkSameAsSitePass(ip, "admin", password);
            return isSiteorNot;
      }

    @Override
    public boolean checkSitePwd(String ip, Long siteId) throws FlowException {
        Site siteById = siteService.findSiteById(siteId);
        if (siteById == null || siteById.getId() == null || siteById.getId() == 0){
            throw new FlowException(ErrorCode.SITE_NOT_EXISTS);
        }
        String password =  SymmetricEncoder.AESDncode(Constants.getVerionMd5(),siteById.getSitePassword());
        Msg msg = switchInterface.checkLogin(ip,"admin", password);
        // Any non-zero response, including a timeout, reports the site password as not matching.
        if (msg.getResp().getRespCode() == 0){
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public boolean checkSitePwd(String ip, String password) throws FlowException {
        Msg msg = switchInterface.checkLogin(ip, "admin", password);
        LOG.debug("DeviceServiceImpl checkSitePwd msg details {}", ONode.stringify(msg));

        if (msg.getResp().getRespCode() == 0){
            return true;
        }
        else {
            return false;
        }
    }

    @Override
    public Msg smartSwitchPwd (String ip, String password) throws FlowException {
        // check if the switch password is site wide or not
        Msg msg = switchInterface.checkLogin(ip, "admin", password);
        // SSPassword carries the password the caller should use from now on.
        msg.put("SSPassword",password);
        LOG.debug("DeviceServiceImpl checkSitePwd msg details {}", ONode.stringify(msg.getResp()));

        // if Smartswitch is using default password we need to update with site wide password
        // else any smartswitch password should work.
        if (msg.getResp().getRespCode() == 12002){
           Device d = new Device();
           d.setIpAddress(ip);
            // Uses the site held in ComponentManager.currentSiteId, not a site passed in by the
            // caller.
            Site site = siteService.findSiteById(ComponentManager.currentSiteId);

            final String sitePass = SymmetricEncoder.AESDncode(Constants.getVerionMd5(),site.getSitePassword());
           LOG.debug("DeviceServiceImpl add sitePass details");
           switchInterface.modifyPwd(d,"admin",sitePass,"");
           msg = switchInterface.checkLogin(ip,"admin", sitePass);
            msg.put("SSPassword", sitePass);
            LOG.debug("DeviceServiceImpl add msg details {}", ONode.stringify(msg.getResp()));
        }
        return msg;
    }

}
