/*
 * Describes one switch's VLAN routing plan at a site: switch identity, int options for core
 * switch, routing, DHCP server and per-category routing, plus a VLAN list kept as JSON text.
 * getVlansAsList parses that text into nested Vlan objects with the Snack ONode library after
 * undoing string escaping. It returns an empty list on null, empty or unparseable input.
 * setVlansFromList goes the other way but only returns the JSON, so a caller must pass the result
 * to setVlans to store it.
 */
package com.torvilor.avcontroller.pojo;

import java.util.ArrayList;
import java.util.List;

import org.noear.snack.ONode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VlanRoutingPlanner {

    private static Logger LOG = LoggerFactory.getLogger(VlanRoutingPlanner.class);

    private long siteId;
    private long siteProfileId;
    private String serial;
    private String systemName;
    private String switchModel;
    /**
     * These five int options start at 0, so a planner built without setting them reports 0 for
     * each.
     */
    private int coreSwitch = 0;
    private int enableRouting = 0;
    private int dhcpServer = 0;
    private int controlVlanEnableRouting = 0;
    private int audioVlanEnableRouting = 0;
    /**
     * Raw JSON text; getVlansAsList builds a new list from it on each call, so editing a returned
     * list does not change this field.
     */
    private String vlans;

    // Getter and Setter methods for vlans
    public String getVlans() {
        return vlans;
    }

    public void setVlans(String vlansJsonString) {
        this.vlans = vlansJsonString;
    }

    public List<Vlan> getVlansAsList() {
        return parseJsonToVlans(this.vlans);
    }

    /**
     * Never throws: null or empty input, and any exception from cleaning, loading or mapping, all
     * yield a new empty list, so callers can tell a parse failure from "no VLANs" only through the
     * error log.
     */
    private List<Vlan> parseJsonToVlans(String vlansJson) {
        if (vlansJson == null || vlansJson.isEmpty()) {
            return new ArrayList<>();
        }
        // Example: the text "[{\"vlanId\":10}]" with its outer quotes becomes "[{"vlanId":10}]"
        // after unescaping, then [{"vlanId":10}]" once the leading quote goes, then
        // [{"vlanId":10}] after the trailing one; each replace acts on every occurrence, not only
        // at the ends.
        try {
            // Clean up the JSON string
            String cleanedJson = vlansJson
                    .replace("\\\"", "\"") // Unescape escaped quotes
                    .replace("\"[", "[")   // Remove leading quote before array
                    .replace("]\"", "]");  // Remove trailing quote after array

            LOG.info("Cleaned JSON: {}", cleanedJson);

            // Parsing and mapping into Vlan objects both happen inside the Snack library, and any
            // exception they raise falls into the catch below.
            ONode node = ONode.load(cleanedJson);
            
            // Convert directly to List<Vlan>
            List<Vlan> vlans = node.toObjectList(Vlan.class);
            
            LOG.info("Parsed VLANs: {}", vlans);
            return vlans;

        } catch (Exception e) {
            LOG.error("Failed to parse VLANs JSON", e);
            return new ArrayList<>();
        }
    }

    // Converts a list of Vlan objects to a JSON string; returns null on failure
    public String setVlansFromList(List<Vlan> vlanList) {
        // Does not touch this.vlans; store the result with setVlans(setVlansFromList(list)). Text
        // with no escaped quotes and no quote next to a bracket passes through parseJsonToVlans'
        // cleanup unchanged.
        try {
            // Use ONode to convert list to JSON
            ONode node = ONode.load(vlanList);
            return node.toString();
        } catch (Exception e) {
            LOG.error("setVlansFromList Exception", e);
            return null;
        }
    }

    // Nested class to represent a VLAN
    public static class Vlan {
        /**
         * A Vlan made with the default constructor and never set has vlanType and vlanId 0 and
         * both flags false.
         */
        private int vlanType;
        private int vlanId;
        private boolean isVlanRouteEnabled;
        private boolean isVrpDetail;

        // Getters and Setters
        public int getVlanType() {
            return vlanType;
        }

        public void setVlanType(int vlanType) {
            this.vlanType = vlanType;
        }

        public int getVlanId() {
            return vlanId;
        }

        public void setVlanId(int vlanId) {
            this.vlanId = vlanId;
        }

        public boolean isVlanRouteEnabled() {
            return isVlanRouteEnabled;
        }

        public void setVlanRouteEnabled(boolean vlanRouteEnabled) {
            isVlanRouteEnabled = vlanRouteEnabled;
        }

        public boolean isVrpDetail() {
            return isVrpDetail;
        }

        public void setVrpDetail(boolean vrpDetail) {
            isVrpDetail = vrpDetail;
        }
    }

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public Long getSiteProfileId() {
        return siteProfileId;
    }

    /**
     * Unboxes into the primitive field, so a null argument throws NullPointerException, and
     * getSiteProfileId never returns null.
     */
    public void setSiteProfileId(Long siteProfileId) {
        this.siteProfileId = siteProfileId;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getSystemName() {
        return systemName;
    }

    public void setSystemName(String systemName) {
        this.systemName = systemName;
    }

    public String getSwitchModel() {
        return switchModel;
    }

    public void setSwitchModel(String switchModel) {
        this.switchModel = switchModel;
    }

    public int getCoreSwitch() {
        return coreSwitch;
    }

    public void setCoreSwitch(int coreSwitch) {
        this.coreSwitch = coreSwitch;
    }

    public int getEnableRouting() {
        return enableRouting;
    }

    public void setEnableRouting(int enableRouting) {
        this.enableRouting = enableRouting;
    }

    public int getDhcpServer() {
        return dhcpServer;
    }

    public void setDhcpServer(int dhcpServer) {
        this.dhcpServer = dhcpServer;
    }

    public int getControlVlanEnableRouting() {
        return controlVlanEnableRouting;
    }

    public void setControlVlanEnableRouting(int controlVlanEnableRouting) {
        this.controlVlanEnableRouting = controlVlanEnableRouting;
    }

    public int getAudioVlanEnableRouting() {
        return audioVlanEnableRouting;
    }

    public void setAudioVlanEnableRouting(int audioVlanEnableRouting) {
        this.audioVlanEnableRouting = audioVlanEnableRouting;
    }


    @Override
    public String toString() {
        // Prints vlans as the stored JSON text, not the parsed list.
        return "VlanRoutingPlanner [siteId=" + siteId + ", siteProfileId=" + siteProfileId + ", serial=" + serial
                + ", systemName=" + systemName + ", switchModel=" + switchModel + ", coreSwitch=" + coreSwitch
                + ", enableRouting=" + enableRouting + ", dhcpServer=" + dhcpServer + ", controlVlanEnableRouting="
                + controlVlanEnableRouting + ", audioVlanEnableRouting=" + audioVlanEnableRouting + ", vlans=" + vlans + "]";
    }
}
