package com.torvilor.avcontroller.pojo;

import java.util.List;

/**
 * Slot and port objects of a switch's switchPortConfig (swcfg_port). Field names follow the
 * switch JSON; percetUtilization* keep the switch's spelling.
 */
public class Swcfg {

    public static class Slot {
        private List<Port> port;

        public List<Port> getPort() {
            return port;
        }
    }

    public static class Port {
        private int id;
        private int portNum;
        private String portName;
        private int pvid;
        private List<Integer> vlan;
        private String moduleType;
        private String portCapability;
        private String portMode;
        private String portType;
        private String portState;
        private int stpMode;
        private String autoTrunk;
        private double powerUsage;
        private String poeIsValid;
        private String trafficUsage;
        private String bandwidthUpload;
        private String bandwidthDownload;
        private String percetUtilizationReceived;
        private String percetUtilizationTransmitted;
        private String stackCapable;
        private String adminState;
        private String linkState;
        private String linkSpeed;
        private String dot1xStatus;
        private boolean shureLearn;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getPortNum() {
            return portNum;
        }

        public void setPortNum(int portNum) {
            this.portNum = portNum;
        }

        public String getPortName() {
            return portName;
        }

        public void setPortName(String portName) {
            this.portName = portName;
        }

        public int getPvid() {
            return pvid;
        }

        public void setPvid(int pvid) {
            this.pvid = pvid;
        }

        public List<Integer> getVlan() {
            return vlan;
        }

        public void setVlan(List<Integer> vlan) {
            this.vlan = vlan;
        }

        public String getModuleType() {
            return moduleType;
        }

        public void setModuleType(String moduleType) {
            this.moduleType = moduleType;
        }

        public String getPortCapability() {
            return portCapability;
        }

        public void setPortCapability(String portCapability) {
            this.portCapability = portCapability;
        }

        public String getPortMode() {
            return portMode;
        }

        public void setPortMode(String portMode) {
            this.portMode = portMode;
        }

        public String getPortType() {
            return portType;
        }

        public void setPortType(String portType) {
            this.portType = portType;
        }

        public String getPortState() {
            return portState;
        }

        public void setPortState(String portState) {
            this.portState = portState;
        }

        public int getStpMode() {
            return stpMode;
        }

        public void setStpMode(int stpMode) {
            this.stpMode = stpMode;
        }

        public String getAutoTrunk() {
            return autoTrunk;
        }

        public void setAutoTrunk(String autoTrunk) {
            this.autoTrunk = autoTrunk;
        }

        public double getPowerUsage() {
            return powerUsage;
        }

        public void setPowerUsage(double powerUsage) {
            this.powerUsage = powerUsage;
        }

        public String getPoeIsValid() {
            return poeIsValid;
        }

        public void setPoeIsValid(String poeIsValid) {
            this.poeIsValid = poeIsValid;
        }

        public String getTrafficUsage() {
            return trafficUsage;
        }

        public void setTrafficUsage(String trafficUsage) {
            this.trafficUsage = trafficUsage;
        }

        public String getBandwidthUpload() {
            return bandwidthUpload;
        }

        public void setBandwidthUpload(String bandwidthUpload) {
            this.bandwidthUpload = bandwidthUpload;
        }

        public String getBandwidthDownload() {
            return bandwidthDownload;
        }

        public void setBandwidthDownload(String bandwidthDownload) {
            this.bandwidthDownload = bandwidthDownload;
        }

        public String getPercetUtilizationReceived() {
            return percetUtilizationReceived;
        }

        public void setPercetUtilizationReceived(String percetUtilizationReceived) {
            this.percetUtilizationReceived = percetUtilizationReceived;
        }

        public String getPercetUtilizationTransmitted() {
            return percetUtilizationTransmitted;
        }

        public void setPercetUtilizationTransmitted(String percetUtilizationTransmitted) {
            this.percetUtilizationTransmitted = percetUtilizationTransmitted;
        }

        public String getStackCapable() {
            return stackCapable;
        }

        public void setStackCapable(String stackCapable) {
            this.stackCapable = stackCapable;
        }

        public String getAdminState() {
            return adminState;
        }

        public void setAdminState(String adminState) {
            this.adminState = adminState;
        }

        public String getLinkState() {
            return linkState;
        }

        public void setLinkState(String linkState) {
            this.linkState = linkState;
        }

        public String getLinkSpeed() {
            return linkSpeed;
        }

        public void setLinkSpeed(String linkSpeed) {
            this.linkSpeed = linkSpeed;
        }

        public String getDot1xStatus() {
            return dot1xStatus;
        }

        public void setDot1xStatus(String dot1xStatus) {
            this.dot1xStatus = dot1xStatus;
        }

        public boolean isShureLearn() {
            return shureLearn;
        }

        public void setShureLearn(boolean shureLearn) {
            this.shureLearn = shureLearn;
        }
    }
}
