package com.torvilor.avcontroller.dto;

/**
 * One temperature sensor reading of a switch unit.
 */
public class SensorDetails {
    private double temp;
    private double maxTemp;

    public double getTemp() {
        return temp;
    }

    public double getMaxTemp() {
        return maxTemp;
    }
}
