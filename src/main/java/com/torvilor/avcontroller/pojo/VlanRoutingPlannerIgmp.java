/*
 * Adds one IGMP querier flag, false by default, to the VLAN routing plan, and appends it to the
 * parent's toString after a newline.
 */
package com.torvilor.avcontroller.pojo;

public class VlanRoutingPlannerIgmp extends VlanRoutingPlanner {
    private boolean igmpQuerier;

    public boolean isIgmpQuerier() {
        return igmpQuerier;
    }

    public void setIgmpQuerier(boolean igmpQuerier) {
        this.igmpQuerier = igmpQuerier;
    }

    @Override
    public String toString() {
        return super.toString() + "\n " + "VlanRoutingPlannerIgmp{" +
                "igmpQuerier=" + igmpQuerier +
                '}';
    }
}
