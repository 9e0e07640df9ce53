/*
 * Annotated Weed queries that page through the discovery table and count it, keeping only rows not
 * yet matched to a stored device. Each list query has a count query with the same filter, so
 * callers can page and also show a total. The plain pair matches against the device table; the tmp
 * pair matches against guidedevice.
 */
package com.torvilor.avcontroller.dao.mapper;

import com.torvilor.avcontroller.dto.DiscoveryDevicesDTO;

import java.util.List;

import org.noear.weed.annotation.Sql;

public interface DiscoveryDao {
    /**
     * A discovery row is hidden when some device has its serial or MAC and either is not a router
     * or belongs to currentSiteId, so a router added to another site still shows here. Rows are
     * sorted by serial. LIMIT from,end takes an offset and a row count, so end acts as the page
     * size.
     */
    @Sql("select * from (select dr.device_type,dr.stacking,dr.avui_version, dr.package_version, dr.status,dr.`from`,dr.serial sn,dr.system_name friendly_name,dr.switch_model model,dr.mac_address mac,dr.ip_address ip,dr.fw_version fw_version,dr.create_time create_ime,dr.update_time update_time,dr.base_mac ,(select 1 from device where (serial=dr.serial or mac_address=dr.mac_address) AND (LOWER(device_type)!='router' OR site_id=@{currentSiteId}) limit 1) added from discovery dr ) b where b.added is null order by sn limit @{from},@{end} ")
    List<DiscoveryDevicesDTO> discoveryList(int from,int end,long currentSiteId) throws Exception;
    /**
     * Uses the same added subquery as discoveryList, so the total matches the rows that list can
     * page through.
     */
    @Sql("select count(1) from (select dr.device_type,dr.status,dr.`from`,dr.serial sn,dr.system_name friendly_name,dr.switch_model model,dr.mac_address mac,dr.ip_address ip,dr.fw_version fw_version,dr.create_time create_ime,dr.update_time update_time ,(select 1 from device where (serial=dr.serial or mac_address=dr.mac_address) AND (LOWER(device_type)!='router' OR site_id=@{currentSiteId}) limit 1) added from discovery dr ) b where b.added is null ")
    int discoveryCount(long currentSiteId) throws Exception;


    /**
     * Matches on serial only against guidedevice, with no site filter and no ORDER BY, so page
     * order is not fixed.
     */
    @Sql("select * from (select dr.device_type,dr.stacking,dr.avui_version, dr.package_version, dr.status,dr.`from`,dr.serial sn,dr.system_name friendly_name,dr.switch_model model,dr.mac_address mac,dr.ip_address ip,dr.fw_version fw_version,dr.create_time create_ime,dr.update_time update_time ,(select 1 from guidedevice  where serial =dr.serial limit 1) added from discovery dr ) b where b.added is null limit @{from},@{end} ")
    List<DiscoveryDevicesDTO> tmpdiscoveryList(int from,int end) throws Exception;
    /**
     * Total for tmpdiscoveryList, using its same guidedevice filter.
     */
    @Sql("select count(1) from (select dr.device_type,dr.status,dr.`from`,dr.serial sn,dr.system_name friendly_name,dr.switch_model model,dr.mac_address mac,dr.ip_address ip,dr.fw_version fw_version,dr.create_time create_ime,dr.update_time update_time ,(select 1 from guidedevice  where serial =dr.serial limit 1) added from discovery dr ) b where b.added is null ")
    int tmpdiscoveryCount() throws Exception;



}
