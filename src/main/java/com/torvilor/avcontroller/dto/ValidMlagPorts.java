package com.torvilor.avcontroller.dto;

import java.util.List;

/**
 * Ports of one switch to look up in its LAG configuration.
 */
public class ValidMlagPorts {
    private String serial;
    private List<Integer> ports;

    public String getSerial() {
        return serial;
    }

    public List<Integer> getPorts() {
        return ports;
    }
}
