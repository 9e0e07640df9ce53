/*
 * Pairs a device serial with a LAN id; lanId is a boxed Integer, so it can be null when absent,
 * and toString prints both fields.
 */
package com.torvilor.avcontroller.pojo;

public class LanSelection {

    private String serial;

    private Integer lanId;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public Integer getLanId() {
        return lanId;
    }

    public void setLanId(Integer lanId) {
        this.lanId = lanId;
    }

    @Override
    public String toString() {
        return "LanSelection{" +
                "serial='" + serial + '\'' +
                ", lanId=" + lanId +
                '}';
    }
}
