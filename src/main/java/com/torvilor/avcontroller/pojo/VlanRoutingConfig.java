package com.torvilor.avcontroller.pojo;

import com.torvilor.avcontroller.dto.VlanRoutingConfigDTO;

/**
 * A stored source to destination VLAN routing pair of a site (table vlan_routing_config).
 */
public class VlanRoutingConfig extends VlanRoutingConfigDTO {
    private Long id;
    private Long siteId;

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }
}
