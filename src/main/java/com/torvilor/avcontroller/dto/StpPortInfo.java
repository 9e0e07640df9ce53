/*
 * Holds a spanning-tree protocol name and a flat list of per-port states. Each port is described
 * by its numeric id and by name, mode, edge status, forwarding state and role strings.
 */
package com.torvilor.avcontroller.dto;

import java.util.List;

public class StpPortInfo {
    private String protocol;
    /**
     * Stays null until setPortList is called; nothing here creates an empty list, so readers must
     * check for null.
     */
    private List<PortInfo> portList;

    public String getProtocol() {
        return protocol;
    }

    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }

    public List<PortInfo> getPortList() {
        return portList;
    }

    public void setPortList(List<PortInfo> portList) {
        this.portList = portList;
    }

    /**
     * Static nested, so an instance needs no enclosing StpPortInfo and can be built on its own
     * before being added to portList.
     */
    public static class PortInfo {

        private int portid;

        private String portName;

        private String stpMode;

        private String edgePortStatus;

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

        public String getStpMode() {
            return stpMode;
        }

        public void setStpMode(String stpMode) {
            this.stpMode = stpMode;
        }

        public String getEdgePortStatus() {
            return edgePortStatus;
        }

        public void setEdgePortStatus(String edgePortStatus) {
            this.edgePortStatus = edgePortStatus;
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
