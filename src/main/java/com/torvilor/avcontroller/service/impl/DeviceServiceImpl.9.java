package com.torvilor.avcontroller.service.impl;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.dto.ApIpSettingDTO;
import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.ProfileVlanPort;
import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.SiteprofileVlanDto;
import com.torvilor.avcontroller.dto.SwitchConfigVlan;
import com.torvilor.avcontroller.dto.VlanProfile;
import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.service.ApDeviceService;
import com.torvilor.avcontroller.service.DeviceService;
import com.torvilor.avcontroller.service.SwitchInterface;
import com.torvilor.avcontroller.utils.CacheUtils;
import com.torvilor.avcontroller.utils.ErrorCode;
import com.torvilor.exceptions.FlowException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;
import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Inject;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class DeviceServiceImpl implements DeviceService {

    DbContext db1 = Config.db1;
    @Inject
    SwitchInterface switchInterface;

    @Inject
    ApDeviceService apDeviceService;
    private static Logger LOG = LoggerFactory.getLogger(DeviceServiceImpl.class);

    /**
     * Builds one site profile DTO per switch VLAN. The two VLANs of the Shure split profile (types
     * 2 and 3) are instead merged into a single DTO. Null or empty input yields an empty list.
     */
    @Override
    public List<SiteProfileDTO> mergeShure(List<SwitchConfigVlan> vlans, String serial) {
        List<SiteProfileDTO> vlans2 = new ArrayList<>();
        SiteProfileDTO shurevlan = null;
        SiteProfileDTO shurevlanbase = null;
        if(vlans != null && vlans.size() > 0) {
            for (SwitchConfigVlan vlan : vlans) {
                SiteProfileDTO v = new SiteProfileDTO();
                // Every outer DTO built here carries type 11, including the merged Shure one.
                v.setVlanType(11);
                v.setVlanId(vlan.getVlanId());
                v.setTemplateName(vlan.getProfileType());
                v.setProfileName(vlan.getProfileName());
                v.setColor(vlan.getColor());
                if("Shure Split Audio and Control Network".equalsIgnoreCase(vlan.getProfileType())
                        && (vlan.getVlanType() == 2 || vlan.getVlanType() == 3)) {
                    // The first Shure entry's DTO becomes the shared container. Later Shure
                    // entries build their own DTO only to discard it, and their VLANs are appended
                    // to this one.
                    if(shurevlan == null) {
                        shurevlan = v;
                        if(!"Default".equalsIgnoreCase(vlan.getProfileName())) {
                            shurevlanbase = v;
                        }
                    }
                    if(vlan.getVlanType() == 2) {
                        SiteprofileVlanDto vlandto = new SiteprofileVlanDto();
                        vlandto.setVlanId(vlan.getVlanId());
                        vlandto.setVlanType(2);

                        ProfileVlanPort p = new ProfileVlanPort();
                        p.setAssignedPort(vlan.getShureDevicePort());
                        List<Integer> tagport = new ArrayList<>();
                        tagport.addAll(vlan.getAssignedPort());
                        // LAG ids are resolved through getLagPortNum, so the tagged list can mix
                        // plain ports with numbers taken from the LAG config.
                        vlan.getAssignedTagLag().forEach(lag -> {
                            lag = getLagPortNum(serial, lag);
                            tagport.add(lag);
                        });
                        p.setTagged(tagport);
                        List<Integer> untagport = new ArrayList<>();
                        untagport.addAll(vlan.getAssignedUntagPort());
                        vlan.getAssignedUnTagLag().forEach(lag -> {
                            lag = getLagPortNum(serial, lag);
                            untagport.add(lag);
                        });
                        p.setUntagged(untagport);
                        vlandto.setPorts(p);
                        shurevlan.getVlans().add(vlandto);
                    } else {
                        SiteprofileVlanDto vlandto = new SiteprofileVlanDto();
                        vlandto.setVlanId(vlan.getVlanId());
                        vlandto.setVlanType(3);
                        ProfileVlanPort p = new ProfileVlanPort();
                        p.setAssignedPort(vlan.getShureDevicePort());
                        List<Integer> tagport = new ArrayList<>();
                        tagport.addAll(vlan.getAssignedPort());
                        vlan.getAssignedTagLag().forEach(lag -> {
                            lag = getLagPortNum(serial, lag);
                            tagport.add(lag);
                        });
                        p.setTagged(tagport);
                        List<Integer> untagport = new ArrayList<>();
                        untagport.addAll(vlan.getAssignedUntagPort());
                        vlan.getAssignedUnTagLag().forEach(lag -> {
                            lag = getLagPortNum(serial, lag);
                            untagport.add(lag);
                        });
                        p.setUntagged(untagport);
                        vlandto.setPorts(p);
                        shurevlan.getVlans().add(vlandto);
                    }
                } else {
                    // Non-Shure entries without a name are skipped entirely and produce no DTO.
                    if (StringUtil.isEmpty(vlan.getName()) || StringUtil.isEmpty("profileName")) {
                        continue;
                    }
                    SiteprofileVlanDto vlandto = new SiteprofileVlanDto();
                    vlandto.setVlanId(vlan.getVlanId());
                    vlandto.setVlanType(vlan.getVlanType());
                    ProfileVlanPort p = new ProfileVlanPort();
                    p.setAssignedPort(vlan.getShureDevicePort());
                    List<Integer> tagport = new ArrayList<>();
                    tagport.addAll(vlan.getAssignedtagPort());
                    vlan.getAssignedTagLag().forEach(lag -> {
                        lag = getLagPortNum(serial, lag);
                        tagport.add(lag);
                    });
                    p.setTagged(tagport);
                    List<Integer> untagport = new ArrayList<>();
                    untagport.addAll(vlan.getAssignedUntagPort());
                    vlan.getAssignedUnTagLag().forEach(lag -> {
                        lag = getLagPortNum(serial, lag);
                        untagport.add(lag);
                    });
                    // This overrides the Shure device port set above, so non-Shure entries end up
                    // carrying the VLAN's assigned ports.
                    p.setAssignedPort(vlan.getAssignedPort());
                    p.setUntagged(untagport);
                    vlandto.setPorts(p);
                    v.getVlans().add(vlandto);

                    vlans2.add(v);
                }
            }
        }

        // The merged profile is emitted only when exactly two VLANs were collected. A single entry
        // or a third one drops the whole Shure profile from the result.
        if(shurevlan != null && shurevlan.getVlans().size() == 2) {
            vlans2.add(shurevlan);
        }

        return vlans2;
    }

    /**
     * Values below the cached minimum LAG port for this serial are looked up by groupId in the
     * cached LAG config and replaced by that entry's portNum. Values at or above the minimum, or
     * with no matching entry, come back unchanged.
     */
    private Integer getLagPortNum(String serial, Integer l) {
       Integer minlagport = CacheUtils.getMinLagPort(serial);
        if (l < minlagport){
               List<HashMap> lagConfig = CacheUtils.getLagConfig(serial);
                    if (lagConfig !=null && lagConfig.size()>0){
                        for (Map m : lagConfig
                             ) {
                            if (m.get("groupId")==l){
                                 l=Integer.parseInt(String.valueOf(m.get("portNum")));
                                return l;
                            }
                        }
                    }
                }
        return l;
    }

    /**
     * Picks one device of the site, preferring switches and otherwise Smartswitch, AP or Router,
     * and reads its management VLAN. Returns 0 whenever no device or no value is found. A
     * Smartswitch chosen here matches none of the type branches below and also yields 0.
     */
    @Override
    public int getManagementVlan(Long siteId) throws FlowException {
        String serial = null;
        Device devicedetails = null;
        long total = 0;
        List<String> fallbackDeviceTypes = List.of("Smartswitch","AP","Router");

        try
        {
            // The count skips empty serials and the "_____" serial, but the select below also
            // requires status 1 and failed_login 0. The count can therefore be positive while no
            // row qualifies.
            total = db1.table("device").whereEq("site_id", siteId).andNeq("serial","").andNeq("serial","_____").andEq("device_type", "Switch").selectCount();
            LOG.info("DeviceServiceImpl getManagementVlan total for Switch {}",total);

            if(total>0) {
                devicedetails = db1.table("device").whereEq("status", 1).andEq("site_id", siteId).andEq("failed_login", 0).andEq("device_type", "Switch").limit(1).selectItem("*", Device.class);
            }
            else {

                LOG.info("No 'Switch' device met the conditions, checking other device types.");

                total = db1.table("device").whereEq("site_id", siteId).andNeq("serial","").andNeq("serial","_____").andIn("device_type", fallbackDeviceTypes).selectCount();
                if(total <= 0)
                {
                    LOG.error("getManagementVlan: Could not find any device in siteId {}. with serial.", siteId);
                    return 0;
                }

                devicedetails = db1.table("device").whereEq("status", 1).andEq("site_id", siteId).andEq("failed_login", 0).andIn("device_type", fallbackDeviceTypes).limit(1).selectItem("*", Device.class);
            }
            LOG.info("DeviceServiceImpl getManagementVlan serialNumber object {}",ONode.stringify(devicedetails));
            serial = devicedetails.getSerial();
            LOG.info("DeviceServiceImpl getManagementVlan serial {}",serial);
        } catch (SQLException sqlException) {
            // Any database failure is reported as DEVICE_SN_IS_REQUIRED rather than as an SQL
            // error.
            throw new FlowException(ErrorCode.DEVICE_SN_IS_REQUIRED);
        }
        // The "null" text check covers a serial that was produced by String.valueOf on a missing
        // value.
        if(null == serial || "null".equalsIgnoreCase(serial))
        {
            LOG.error("getManagementVlan: Could not find any online device in siteId {}. serial is {}", siteId, serial);
            return 0;
        }

        if (devicedetails.getDeviceType().equalsIgnoreCase("Switch")){
            Msg msg = null;
            // Fetching the response of fetchVlan request
            msg = switchInterface.fetchVlan(serial);
            List<Map> switchConfigVlan;
            // Defaults to 1 when no VLAN is flagged as management. An AtomicInteger is used so the
            // forEach lambdas can write to it, and the last flagged VLAN wins.
            AtomicInteger managementVlanId = new AtomicInteger(1);

            // On a failed fetch, exactly one retry is made against a different switch or
            // Smartswitch of the same site.
            if(msg.getResp().getRespCode() != 0)
            {
                LOG.info("Trying to getManagementVlan from a second online device as, the request failed for first device with serial {}",serial);

                try{
                    total = db1.table("device").whereEq("site_id", siteId).andNeq("serial","").andNeq("serial","_____").andIn("device_type", List.of("Switch", "Smartswitch")).selectCount();
                    LOG.debug("DeviceServiceImpl getManagementVlan total in else block {}",total);
                    // At least two candidates are needed, because one of them is the device that
                    // just failed.
                    if(total <= 1)
                    {
                        LOG.error("getManagementVlan: Could not find any second device in siteId {}.", siteId);
                        return 0;
                    }

                    // The failing serial is excluded. When no row matches, String.valueOf turns
                    // the null into "null", which the check below catches.
                    Object secondOnlineSerialNumber = db1.table("device").whereEq("status", 1).andEq("site_id", siteId).andEq("failed_login", 0).andIn("device_type", List.of("Switch", "Smartswitch")).andNeq("serial",serial).limit(1).selectValue("serial");
                    LOG.error("DeviceServiceImpl getManagementVlan : secondOnlineSerialNumber Could not find any second device in siteId {}.", ONode.stringify(secondOnlineSerialNumber));
                    serial =String.valueOf(secondOnlineSerialNumber);

                } catch (SQLException sqlException) {
                    throw new FlowException(ErrorCode.DEVICE_SN_IS_REQUIRED);
                }

                if(null == serial || "null".equalsIgnoreCase(serial))
                {
                    LOG.error("getManagementVlan: Could not find any second online device in siteId {}. serial is {}", siteId, serial);
                    return 0;
                }
                msg = switchInterface.fetchVlan(serial);

                // If the second device also fails, nothing is parsed and the default of 1 is
                // returned.
                if(msg.getResp().getRespCode() == 0)
                {
                    switchConfigVlan= (List<Map>) msg.get("switchConfigVlan");
                    switchConfigVlan.forEach(vlan -> {
                        boolean managementVlan = Boolean.parseBoolean(String.valueOf(vlan.get("management")));
                        if(managementVlan)
                        {
                            managementVlanId.set(Integer.parseInt(String.valueOf(vlan.get("vlanId"))));
                        }
                    });
                }
            }
            else
            {
                switchConfigVlan= (List<Map>) msg.get("switchConfigVlan");
                switchConfigVlan.forEach(vlan -> {
                    boolean managementVlan = Boolean.parseBoolean(String.valueOf(vlan.get("management")));
                    if(managementVlan)
                    {
                        managementVlanId.set(Integer.parseInt(String.valueOf(vlan.get("vlanId"))));
                    }
                });

            }
            LOG.debug("getManagementVlan: managementVlanId is {} for serial {} in siteId {}", managementVlanId, serial, siteId);
            return managementVlanId.get();
        }
        else if (devicedetails.getDeviceType().equalsIgnoreCase("AP")) {
            ApIpSettingDTO apIpSettingDTO = new ApIpSettingDTO();
            final Msg getApManagementCall = apDeviceService.fetchApIpSettings(devicedetails.getSiteId(), devicedetails.getSerial());
            if (getApManagementCall.getResp().getRespCode() == 0) {
                // The AP reply is round-tripped through JSON to map the ipSetting node onto the
                // DTO.
                apIpSettingDTO = ONode.deserialize(ONode.stringify(getApManagementCall.get("ipSetting")), ApIpSettingDTO.class);
                try {
                    // A non-numeric management VLAN ID is logged and falls through to the final
                    // return of 0.
                    return Integer.parseInt(apIpSettingDTO.getManagementVlanID());
                } catch (NumberFormatException numberFormatException) {
                    LOG.error("handled NumberFormatException for device ", numberFormatException);
                }
            }
        }else if (devicedetails.getDeviceType().equalsIgnoreCase("Router")) {
            Msg routermsg = apDeviceService.proRouterVlan(devicedetails);
                if (routermsg.getResp().getRespCode() == 0) {
                    List<VlanProfile> routerVlans = (List<VlanProfile>) ONode.deserialize(ONode.stringify(routermsg.get("vlanConfig")),new ArrayList<VlanProfile>(){}.getClass());
                    for (VlanProfile vlan:routerVlans){
                        // For a router, the first VLAN whose untagged ports include the device's
                        // LAN id is taken as the management VLAN.
                        if (vlan.getAssignedUntagPort().contains(devicedetails.getLanId())){
                            return vlan.getVlanId();
                        }
                    }
                }
        }

        LOG.info("Not satisfied with any condition so returning 0 ");
        return 0;
    }


}
