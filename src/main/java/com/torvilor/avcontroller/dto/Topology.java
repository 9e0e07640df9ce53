/*
 * Models a network topology as a tree. Topology holds the root TopologyItem nodes, and each item
 * keeps its own children list plus an optional peerLinkNode. An item is filled either from a
 * Neighbor through its constructor or from a Device through setInfo, and configuration objects are
 * attached afterwards as untyped Object fields. Some accessors derive values: getName falls back
 * to model, and setDeviceType computes its value from model, so model must be set before
 * setDeviceType is called.
 */
package com.torvilor.avcontroller.dto;

import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Neighbor;
import com.torvilor.avcontroller.pojo.SiteProfileExt;

import java.util.ArrayList;
import java.util.List;

import org.noear.snack.core.utils.StringUtil;

public class Topology {

    public List<TopologyItem> getTopology() {
        return topology;
    }

    public void setTopology(List<TopologyItem> topology) {
        this.topology = topology;
    }

    /**
     * Starts as an empty list, so a new Topology has no roots rather than null.
     */
    List<TopologyItem> topology = new ArrayList<>();

    public static class TopologyItem {
        /**
         * The defaults are id 0, status false, supportThisProfile true, type 0, connection 0 and
         * capabilities 1. The Neighbor constructor and setInfo overwrite only some of them.
         */
        Long id = 0L;
        String name;
        boolean status = false;
        boolean supportThisProfile = true;
        int type = 0;
        int connection = 0;
        String serial;
        String macAddress;
        String ipAddress;
        String fwVersion;
        String model;
        String extSerial;
        int capabilities = 1;
        String numberOfClients;
        int portNumber;
        String portStrUsp;

        int coreSwitch;


        String ext;
        Object switchPortConfig;
        SiteProfileExt sitepProfileExt;
        Object switchConfigVlan;

        Object unitList;


        String image;
        String deviceType;

        /**
         * peerLinkNode links to another item outside the children list, and peerLinkSn holds a
         * serial on its own; nothing here keeps the two in step.
         */
        TopologyItem peerLinkNode;
        String peerLinkSn;



        public SiteProfileExt getSitepProfileExt() {
            return sitepProfileExt;
        }

        public void setSitepProfileExt(SiteProfileExt sitepProfileExt) {
            this.sitepProfileExt = sitepProfileExt;
        }

        public String getPeerLinkSn() {
            return peerLinkSn;
        }

        public void setPeerLinkSn(String peerLinkSn) {
            this.peerLinkSn = peerLinkSn;
        }

        public TopologyItem getPeerLinkNode() {
            return peerLinkNode;
        }

        public void setPeerLinkNode(TopologyItem peerLinkNode) {
            this.peerLinkNode = peerLinkNode;
        }

        /**
         * Copies neighbor fields one to one: portId goes to portNumber and getPortStr goes to
         * portStrUsp. coreSwitch, ext, image and the configuration fields are not set here.
         */
        public TopologyItem(Neighbor normalNeighbor) {

            this.type = normalNeighbor.getClientType();
            this.name = normalNeighbor.getHostName();
            this.macAddress = normalNeighbor.getHostMacAddress();
            this.deviceType = normalNeighbor.getDeviceType();
            this.extSerial = normalNeighbor.getExtSerial();
            this.capabilities = normalNeighbor.getCapablities();
            this.model = normalNeighbor.getModel();
            this.fwVersion = normalNeighbor.getFirmwareVersion();
            this.ipAddress = normalNeighbor.getHostIpAddress();
            this.id = normalNeighbor.getId();

            this.portNumber = normalNeighbor.getPortId();

            this.connection = normalNeighbor.getConnectionType();
            this.status = normalNeighbor.isStatus();

            // Serial is copied only when the client type is 1. For type 2, serial stays null even
            // if the neighbor has one.
            if (this.type==1) {
                this.serial = normalNeighbor.getSerial();
            }
            this.portStrUsp = normalNeighbor.getPortStr();

        }

        public String getPortStrUsp() {
            return portStrUsp;
        }

        /**
         * Leaves every default in place for setInfo or the setters to fill.
         */
        public TopologyItem() {
        }

        /**
         * Fills the item from a Device and leaves id, connection, portNumber and children
         * untouched. status is true only when the device status is 1 and failedLogin is 0, so
         * status 1 with failedLogin 2 gives false. type becomes 2 when stacking is 1 and 1
         * otherwise.
         */
        public void setInfo(Device d) {
            // An empty or null system name falls back to the serial.
            this.name = StringUtil.isEmpty(d.getSystemName()) ? d.getSerial() : d.getSystemName();
            status = d.getStatus() == 1 && d.getFailedLogin() == 0 ? true : false;
            this.type = d.getStacking() == 1 ? 2 : 1;
            this.serial = d.getSerial();
            this.macAddress = d.getMacAddress();
            this.ipAddress = d.getIpAddress();
            this.fwVersion = d.getFwVersion();
            this.model = d.getSwitchModel();
            // This assignment runs after the getFwVersion one above, so the value from
            // getFirmwareVersion is the one that stays.
            this.fwVersion = d.getFirmwareVersion();
            this.coreSwitch = d.getCoreSwitch();
            this.ext = d.getExt();
            this.image = d.getImage();
            this.deviceType = d.getDeviceType();


        }

        /**
         * getChildren returns this list itself, so adding to the returned list changes this item's
         * subtree.
         */
        List<TopologyItem> children = new ArrayList<>();

        public int getCoreSwitch() {
            return coreSwitch;
        }

        public void setCoreSwitch(int coreSwitch) {
            this.coreSwitch = coreSwitch;
        }

        public String getImage() {
            return image;
        }

        public String getDeviceType() {
            return deviceType;
        }

        // The type is derived from the model; the argument is ignored.
        public void setDeviceType(String deviceType) {

            // A model containing "WBE" anywhere gives "AP", and any other model gives "Switch".
            // model must be non-null at this point.
            if (this.model.contains("WBE")) {
                this.deviceType = "AP";
            } else {
                this.deviceType = "Switch";
            }

        }

        public void setImage(String image) {
            this.image = image;
        }

        public boolean isSupportThisProfile() {
            return supportThisProfile;
        }

        public void setSupportThisProfile(boolean supportThisProfile) {
            this.supportThisProfile = supportThisProfile;
        }

        public Object getSwitchPortConfig() {
            return switchPortConfig;
        }

        public void setSwitchPortConfig(Object switchPortConfig) {
            this.switchPortConfig = switchPortConfig;
        }

        public Object getSwitchConfigVlan() {
            return switchConfigVlan;
        }

        public void setSwitchConfigVlan(Object switchConfigVlan) {
            this.switchConfigVlan = switchConfigVlan;
        }

        public Object getUnitList() {
            return unitList;
        }

        public void setUnitList(Object unitList) {
            this.unitList = unitList;
        }

        public String getSerial() {
            return serial;
        }

        public void setSerial(String serial) {
            this.serial = serial;
        }

        public String getMacAddress() {
            return macAddress;
        }

        public void setMacAddress(String macAddress) {
            this.macAddress = macAddress;
        }

        public String getIpAddress() {
            return ipAddress;
        }

        public void setIpAddress(String ipAddress) {
            this.ipAddress = ipAddress;
        }

        public String getFwVersion() {
            return fwVersion;
        }

        public void setFwVersion(String fwVersion) {
            this.fwVersion = fwVersion;
        }

        //alias
        public String getFirmwareVersion() {
            return fwVersion;
        }

        /**
         * Writes the same fwVersion field as setFwVersion, so whichever of the two runs last wins.
         */
        public void setFirmwareVersion(String fwVersion) {
            this.fwVersion = fwVersion;
        }

        public String getExtSerial() {
            return extSerial;
        }

        public void setExtSerial(String extSerial) {
            this.extSerial = extSerial;
        }

        /**
         * The accessors are spelled Capablities, like the Neighbor getter used in the constructor,
         * while the field is capabilities.
         */
        public int getCapablities() {
            return capabilities;
        }

        public void setCapablities(int capabilities) {
            this.capabilities = capabilities;
        }

        public String getModel() {
            return model;
        }

        public void setModel(String model) {
            this.model = model;
        }

        public String getNumberOfClients() {
            return numberOfClients;
        }

        public void setNumberOfClients(String numberOfClients) {
            this.numberOfClients = numberOfClients;
        }

        public int getPortNumber() {
            return portNumber;
        }

        public void setPortNumber(int portNumber) {
            this.portNumber = portNumber;
        }

        public Long getId() {
            return id;
        }

        public void setId(Long id) {
            this.id = id;
        }

        /**
         * Returns model when name is null or empty, so an item built from a nameless neighbor
         * shows its model; the name field itself is not changed.
         */
        public String getName() {
            if (StringUtil.isEmpty(name)) {
                return model;
            }
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isStatus() {
            return status;
        }

        public void setStatus(boolean status) {
            this.status = status;
        }

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public int getConnection() {
            return connection;
        }

        public void setConnection(int connection) {
            this.connection = connection;
        }

        public List<TopologyItem> getChildren() {
            return children;
        }

        public void setChildren(List<TopologyItem> children) {
            this.children = children;
        }
    }
}
