package com.torvilor.avcontroller.pojo;

/**
 * Restore state of one device for a config backup entry (table restore_report).
 */
public class RestoreReport {
    private Long id;
    private Long siteId;
    private String configManagementName;
    private String serial;
    private String status;
    private int statusCode;
    private Long lastRestored;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public void setConfigManagementName(String configManagementName) {
        this.configManagementName = configManagementName;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setLastRestored(Long lastRestored) {
        this.lastRestored = lastRestored;
    }
}
