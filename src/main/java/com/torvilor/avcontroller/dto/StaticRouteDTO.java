package com.torvilor.avcontroller.dto;

/**
 * A row of table static_route: the route as sent to the router, with route_id holding the
 * router's route id (the inherited id is the row id), plus the VLAN and site it belongs to.
 */
public class StaticRouteDTO extends StaticRoute {
    private int route_id;
    private int vlan_id;
    private Long siteId;

    public int getRoute_id() {
        return route_id;
    }

    public int getVlan_id() {
        return vlan_id;
    }
}
