/*
 * Holds a user's topology display choices: a view type stored as a byte and whether clients are
 * shown.
 */
package com.torvilor.avcontroller.dto;

public class TopologyUserPreference {
    private byte topologyViewType;
    private boolean isClientsShownInTopology;

    public byte getTopologyViewType() {
        return topologyViewType;
    }

    public void setTopologyViewType(byte topologyViewType) {
        this.topologyViewType = topologyViewType;
    }

    @Override
    public String toString() {
        return "TopologyUserPreference{" +
                "topologyViewType=" + topologyViewType +
                ", isClientsShownInTopology=" + isClientsShownInTopology +
                '}';
    }

    public boolean isClientsShownInTopology() {
        return isClientsShownInTopology;
    }

    /**
     * The setter drops the "is" prefix, so bean tools see the property clientsShownInTopology even
     * though the field is named isClientsShownInTopology.
     */
    public void setClientsShownInTopology(boolean clientsShownInTopology) {
        isClientsShownInTopology = clientsShownInTopology;
    }
}
