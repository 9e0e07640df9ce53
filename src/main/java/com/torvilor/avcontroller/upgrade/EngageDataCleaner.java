/*
 * Migrates siteprofile rows after an upgrade. Each profile whose vlan_type is not 11 has its VLAN
 * values copied into siteprofile_vlan rows and is then stamped with vlan_type 11, so later
 * startups skip it. After that pass, profiles whose ptp is 99 are rewritten to 1 or 0 depending on
 * their template id. Both passes run from cleanProfileV15 at container init, in that order. SQL
 * errors are caught per profile, so one failing row does not stop the rest.
 */
package com.torvilor.avcontroller.upgrade;

import com.torvilor.avcontroller.config.Config;
import com.torvilor.avcontroller.config.Constants;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.pojo.SiteprofileVlan;

import java.sql.SQLException;
import java.util.List;

import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Init;
import org.noear.weed.DbContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 升级后，转换profile的vlan和ptp数据
 */
@Component
public class EngageDataCleaner {
    private static Logger LOG = LoggerFactory.getLogger(EngageDataCleaner.class);
    DbContext db1 = Config.db1;

    @Init
    public void cleanProfileV15(){
        List<SiteProfile> siteProfiles = null;
        try {
            // Excluding vlan_type 11 makes the run repeatable, because converOneProfile stamps 11
            // on each profile it finishes.
            siteProfiles = db1.table("siteprofile").whereNeq("vlan_type", 11).selectList("*", SiteProfile.class);
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
        if(siteProfiles!=null && siteProfiles.size()>0){
            LOG.info("EngageDataClean ,   Convert  {} Profiles",siteProfiles.size());
            siteProfiles.forEach(p->{
                converOneProfile(p);
            });
        }else{
            LOG.info("EngageDataClean , No data need to convert");
        }
        // Runs even when the VLAN query failed or found nothing, so the ptp rewrite is attempted
        // on every startup.
        cleanProfilePtp();
    }

    private void cleanProfilePtp() {
        List<SiteProfile> siteProfiles = null;
        try {
            // If the query fails, the list stays null and nothing is rewritten.
            siteProfiles = db1.table("siteprofile").whereEq("ptp", 99).selectList("*", SiteProfile.class);
        } catch (SQLException throwables) {

        }
        if(siteProfiles!=null && siteProfiles.size()>0){
            siteProfiles.forEach(p->{
                // A template id in Constants.PTP_ON_PROFILES gives 1 and any other gives 0, so no
                // row keeps the value 99.
                if(Constants.PTP_ON_PROFILES.contains(p.getProfileTemplateId())){
                    p.setPtp(1);
                }else{
                    p.setPtp(0);
                }
                try {
                    LOG.info("set profile {} {} ptp to {}", p.getId(), p.getProfileName(), p.getPtp());
                    db1.table("siteprofile").whereEq("id", p.getId()).set("ptp", p.getPtp()).update();
                } catch (SQLException throwables) {

                }
            });

        }
    }

    /**
     * Returns false on an SQL error, so the caller goes on to attempt the insert.
     */
    private boolean checkProfileVlanDuplicate(Long profileId,int vlanid) {
        try {
            Boolean exist = db1.table("siteprofile_vlan").whereEq("profile_id", profileId).andEq("vlan_id", vlanid).selectExists();
            return exist;
        } catch (SQLException throwables) {
            return false;
        }
    }

    public void converOneProfile(SiteProfile p){

        // For vlan_type 0, one row of type 1 is built from vlan_id. It is skipped when the profile
        // already has that vlan_id, so a rerun after the insert but before the stamp adds no
        // second row.
        if(p.getVlanType()==0){
            SiteprofileVlan vlan = new SiteprofileVlan();
            vlan.setProfileId(p.getId());
            vlan.setVlanId(p.getVlanId());
            vlan.setVlanType(1);
            try {
                if(!checkProfileVlanDuplicate(p.getId(),p.getVlanId())){
                    db1.table("siteprofile_vlan").setEntity(vlan).insert();
                }
            } catch (SQLException throwables) {
                throwables.printStackTrace();
                // Returning here leaves vlan_type unchanged, so the profile is picked up again on
                // the next startup.
                return;
            }
        }else if(p.getVlanType() == 1){
            SiteprofileVlan v1 = new SiteprofileVlan();
            v1.setProfileId(p.getId());
            v1.setVlanId(p.getControlVlanId());
            v1.setVlanType(2);
            SiteprofileVlan v2 = new SiteprofileVlan();
            v2.setProfileId(p.getId());
            v2.setVlanId(p.getAudioVlanId());
            v2.setVlanType(3);
            try {
                db1.table("siteprofile_vlan").setEntity(v1).insert();
                db1.table("siteprofile_vlan").setEntity(v2).insert();
            } catch (SQLException throwables) {
                throwables.printStackTrace();
                return;
            }
        }

        try {
            // Also reached for any other vlan_type, which is stamped 11 without inserting any VLAN
            // rows.
            db1.table("siteprofile").whereEq("id",p.getId()).set("vlan_type",11).update();
            LOG.info("EngageDataClean ,   Convert  {} {}",p.getProfileName(),p.getProfileTemplateId());
        } catch (SQLException throwables) {
            throwables.printStackTrace();
        }
    }

}
