/*
 * Bundles a model string with three Integer arrays, set through the constructor since there are no
 * setters. The constructor and getters keep and return the caller's array references, so changing
 * an element changes it for every holder.
 */
package com.torvilor.avcontroller.dto;

public class ShureDefaultPorts {
    String model;
    Integer [] shureDevice;
    Integer []controlVlan;
    Integer [] AudioVlan;

    public String getModel() {
        return model;
    }

    public Integer[] getShureDevice() {
        return shureDevice;
    }

    public Integer[] getControlVlan() {
        return controlVlan;
    }

    public Integer[] getAudioVlan() {
        return AudioVlan;
    }

    public ShureDefaultPorts(String model, Integer[] shureDevice, Integer[] controlVlan, Integer[] audioVlan) {
        this.model = model;
        this.shureDevice = shureDevice;
        this.controlVlan = controlVlan;
        AudioVlan = audioVlan;
    }
}
