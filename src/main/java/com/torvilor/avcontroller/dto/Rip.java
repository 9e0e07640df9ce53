package com.torvilor.avcontroller.dto;

public class Rip {
    private String direction;
    private String version;

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return "Rip [direction=" + direction + ", version=" + version + "]";
    }
}
