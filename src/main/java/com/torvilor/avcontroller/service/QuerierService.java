package com.torvilor.avcontroller.service;

import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.VlanSnoopQuerier;
import com.torvilor.avcontroller.dto.request.IgmpQuerierReq;

import java.util.List;

public interface QuerierService {
    List<VlanSnoopQuerier> fetchSiteQuerier(long siteId);

    Msg updateQuerier(List<IgmpQuerierReq> vlanSnoopVersionList);

    /**
     * Update and delete take the same id, IP and VLAN triple. Here vlanId is a nullable Long,
     * while needLock takes a primitive int VLAN.
     */
    Msg updatePlanQuerier(int id, String ip, Long vlanId);

    Msg needLock(Long siteId, int vlanId);

    Msg deletePlanQuerier(int id, String ip, Long vlanId);
}
