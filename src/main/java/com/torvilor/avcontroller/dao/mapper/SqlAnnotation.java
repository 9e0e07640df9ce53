package com.torvilor.avcontroller.dao.mapper;

import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.Upgrading;

import java.util.List;

import org.noear.weed.annotation.Sql;

public interface SqlAnnotation {
    /**
     * The profile of the site that has vlanId among its VLANs (siteprofile_vlan), or null.
     */
    @Sql("select p.* from siteprofile p where p.site_id=@{siteId} and exists (select 1 from siteprofile_vlan v where v.profile_id=p.id and v.vlan_id=@{vlanId}) order by p.id limit 1")
    SiteProfileDTO getSiteProfileByVlanId(Long siteId, int vlanId) throws Exception;

    /**
     * Running upgrade details (status below 8) counted per device type. The type is taken from
     * the device, else from the discovery record, else from the detail itself.
     */
    @Sql("select coalesce(d.device_type, dr.device_type, t.device_type) device_type, count(1) num from upgrade_task_detail t left join device d on d.serial=t.serial left join discovery dr on dr.serial=t.serial where t.status<8 group by coalesce(d.device_type, dr.device_type, t.device_type)")
    List<Upgrading> upgradingDevice() throws Exception;
}
