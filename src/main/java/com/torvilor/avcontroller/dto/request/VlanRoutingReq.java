/*
 * Holds a site id and a list of VLAN routing pairs. distinct normalizes that list.
 */
package com.torvilor.avcontroller.dto.request;

import com.torvilor.avcontroller.dto.VlanRoutingConfigDTO;

import java.util.ArrayList;
import java.util.List;

public class VlanRoutingReq {
    private Long siteId;

    private List<VlanRoutingConfigDTO> vlanRoutingConfig;

    public void setSiteId(Long siteId){
        this.siteId = siteId;
    }
    public Long getSiteId(){
        return this.siteId;
    }
    public void setVlanRoutingConfig(List<VlanRoutingConfigDTO> vlanRoutingConfig){
        this.vlanRoutingConfig = vlanRoutingConfig;
    }
    public List<VlanRoutingConfigDTO> getVlanRoutingConfig(){
        return this.vlanRoutingConfig;
    }

    /**
     * Drops pairs whose source equals their destination, and pairs equal to one already kept. It
     * then swaps the ends where needed, so 20 to 10 is stored as 10 to 20. The equality check runs
     * before the swap and uses VlanRoutingConfigDTO.equals.
     */
    public void distinct() {
        // A null or empty list is left untouched.
        if (vlanRoutingConfig != null && vlanRoutingConfig.size() > 0) {
            List<VlanRoutingConfigDTO> newlist = new ArrayList<>();
            for (VlanRoutingConfigDTO v : this.vlanRoutingConfig) {
                if (v.getSourceVlan() != v.getDestinationVlan() && !newlist.contains(v)) {
                    // keep the smaller vlan as source
                    int source = 0;
                    int dest = 0;
                    if (v.getSourceVlan() < v.getDestinationVlan()) {
                        source = v.getSourceVlan();
                        dest = v.getDestinationVlan();
                    } else {
                        source = v.getDestinationVlan();
                        dest = v.getSourceVlan();
                    }
                    // The original DTO objects are mutated in place, so any other holder of them
                    // sees the swapped values.
                    v.setDestinationVlan(dest);
                    v.setSourceVlan(source);
                    newlist.add(v);
                }
            }
            // Swaps in a new list, so the list object passed to setVlanRoutingConfig keeps its
            // length, though its elements have changed.
            this.vlanRoutingConfig = newlist;
        }
    }

    @Override
    public String toString() {
        return "VlanRoutingReq{" +
                "siteId=" + siteId +
                ", vlanRoutingConfig=" + vlanRoutingConfig +
                '}';
    }
}
