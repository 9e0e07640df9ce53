package com.torvilor.avcontroller.dto;

import java.util.List;

/**
 * A switch and the ports on it that should be cabled to the other switch.
 */
public class ValidatePortConnectionsSwitchDTO {
    private String serial;
    private List<Port> ports;

    public String getSerial() {
        return serial;
    }

    public List<Port> getPorts() {
        return ports;
    }

    public static class Port {
        private int portId;
        private String portName;

        public int getPortId() {
            return portId;
        }

        public String getPortName() {
            return portName;
        }
    }
}
