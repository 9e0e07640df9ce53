package com.torvilor.avcontroller.pojo;

/**
 * A row of table location_device: one device serial placed in a site location.
 */
public class LocationDevice {
    private Long id;
    private Long locationId;
    private String serial;

    public void setId(Long id) {
        this.id = id;
    }

    public Long getLocationId() {
        return locationId;
    }

    public void setLocationId(Long locationId) {
        this.locationId = locationId;
    }

    public String getSerial() {
        return serial;
    }
}
