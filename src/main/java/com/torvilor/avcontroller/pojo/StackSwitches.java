package com.torvilor.avcontroller.pojo;

import java.util.List;

/**
 * Request to stack switches: the switches with their stack ports, and the system name they get.
 */
public class StackSwitches {
    private List<Switch> switches;
    private String systemName;

    public List<Switch> getSwitches() {
        return switches;
    }

    public String getSystemName() {
        return systemName;
    }

    public static class Switch {
        private String serial;
        private String model;
        private List<String> stackPortList;
        private boolean management;

        public String getSerial() {
            return serial;
        }

        public String getModel() {
            return model;
        }

        public List<String> getStackPortList() {
            return stackPortList;
        }

        public boolean isManagement() {
            return management;
        }
    }
}
