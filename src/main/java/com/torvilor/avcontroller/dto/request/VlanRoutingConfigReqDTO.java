/*
 * Maps one source VLAN to a list of destination VLANs. The list starts empty and the source starts
 * at 0.
 */
package com.torvilor.avcontroller.dto.request;

import java.util.ArrayList;
import java.util.List;

public class VlanRoutingConfigReqDTO {
    int sourceVlan = 0;
    /**
     * getDestinationVlan returns this list itself, so callers that add to it change this object.
     */
    List<Integer> destinationVlan = new ArrayList<>();

    public int getSourceVlan() {
        return sourceVlan;
    }

    public void setSourceVlan(int sourceVlan) {
        this.sourceVlan = sourceVlan;
    }

    public List<Integer> getDestinationVlan() {
        return destinationVlan;
    }

    public void setDestinationVlan(List<Integer> destinationVlan) {
        this.destinationVlan = destinationVlan;
    }
}
