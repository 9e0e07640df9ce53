package com.torvilor.avcontroller.pojo;

/**
 * One device file of a config backup entry (table config_management_device).
 */
public class ConfigManagementDevice {
    private Long id;
    private Long siteId;
    private String configManagementName;
    private String serial;
    private String deviceName;
    private String filePath;
    private String checksum;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public String getConfigManagementName() {
        return configManagementName;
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

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String checksum) {
        this.checksum = checksum;
    }
}
