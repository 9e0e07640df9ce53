/*
 * Holds a spanning-tree status grouped by instance: a protocol name and a list of instances, each
 * with its id, priority, VLAN and fid lists and its own list of port states. StpPort mirrors the
 * fields of StpPortInfo.PortInfo, with mode and edgeMode in place of stpMode and edgePortStatus.
 */
package com.torvilor.avcontroller.dto;

import java.util.List;

public class StpPortStatus {
    private String protocol;
    /**
     * Stays null until setInstance is called, so code that walks the instances must check for null
     * first.
     */
    private List<StpInstance> instance;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public List<StpInstance> getInstance() {
        return instance;
    }

    public void setInstance(List<StpInstance> instance) {
        this.instance = instance;
    }

    /**
     * Each list field starts null and is replaced whole by its setter with no copy, so the
     * instance holds the caller's own list, and later changes to that list show through.
     */
    public static class StpInstance {

        private int instanceId;
        private int priority;
        private List<Integer> vlanList;
        private List<Integer> fidList;
        private List<StpPort> portList;

        public int getInstanceId() {
            return instanceId;
        }

        public void setInstanceId(int instanceId) {
            this.instanceId = instanceId;
        }

        public int getPriority() {
            return priority;
        }

        public void setPriority(int priority) {
            this.priority = priority;
        }

        public List<Integer> getVlanList() {
            return vlanList;
        }

        public void setVlanList(List<Integer> vlanList) {
            this.vlanList = vlanList;
        }

        public List<Integer> getFidList() {
            return fidList;
        }

        public void setFidList(List<Integer> fidList) {
            this.fidList = fidList;
        }

        public List<StpPort> getPortList() {
            return portList;
        }

        public void setPortList(List<StpPort> portList) {
            this.portList = portList;
        }
    }

    /**
     * Static nested, so ports can be built without any enclosing StpPortStatus and then attached
     * to an instance through setPortList.
     */
    public static class StpPort {

        private int portid;

        private String portName;

        private String mode;

        private String edgeMode;

        private String forwardState;

        private String role;

        public int getPortid() {
            return portid;
        }

        public void setPortid(int portid) {
            this.portid = portid;
        }

        public String getPortName() {
            return portName;
        }

        public void setPortName(String portName) {
            this.portName = portName;
        }

        public String getMode() {
            return mode;
        }

        public void setMode(String mode) {
            this.mode = mode;
        }

        public String getEdgeMode() {
            return edgeMode;
        }

        public void setEdgeMode(String edgeMode) {
            this.edgeMode = edgeMode;
        }

        public String getForwardState() {
            return forwardState;
        }

        public void setForwardState(String forwardState) {
            this.forwardState = forwardState;
        }

        public String getRole() {
            return role;
        }

        public void setRole(String role) {
            this.role = role;
        }
    }
}
