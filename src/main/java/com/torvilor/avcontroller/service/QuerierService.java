package com.torvilor.avcontroller.service;

import com.torvilor.avcontroller.dto.Msg;
import com.torvilor.avcontroller.dto.VlanSnoopQuerier;
import com.torvilor.avcontroller.dto.request.IgmpQuerierReq;

import java.util.List;

public interface QuerierService {
    List<VlanSnoopQuerier> fetchSiteQuerier(long siteId);

    Msg updateQuerier(List<IgmpQuerierReq> deviceIgmpQueriers);

    /**
     * Update and delete take the same VLAN, serial and site triple. Here siteId is a nullable
     * Long, and vlanId a primitive int as in needLock.
     */
    Msg updatePlanQuerier(int vlanId, String serial, Long siteId);

    Msg needLock(Long siteId, int vlanId);

    Msg deletePlanQuerier(int vlanId, String serial, Long siteId);
}
