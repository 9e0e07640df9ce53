/*
 * Mutable holder for a device's configuration record: its serial, switch model, status, backup
 * reference and the config and site ids it belongs to. Callers fill it through setters and read it
 * back through getters. toString renders every field for logging.
 */
package com.torvilor.avcontroller.pojo;

public class DeviceConfig {

    private String serial;
    private String switchModel;
    private int status;
    /**
     * Boxed Long, so it starts null, while the accessors below take and return primitive long.
     */
    private Long backupId;
    private String backupName;
    /**
     * configId and siteId are primitives, so they read as 0 until their setters run.
     */
    private long configId;
    private long siteId;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getSwitchModel() {
        return switchModel;
    }

    public void setSwitchModel(String switchModel) {
        this.switchModel = switchModel;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getBackupId() {
        return backupId;
    }

    public void setBackupId(long backupId) {
        this.backupId=backupId;
    }

    public long getConfigId() {
        return configId;
    }

    public void setConfigId(long configId) {
        this.configId = configId;
    }

    public String getBackupName() {
        return backupName;
    }

    public void setBackupName(String backupName) {
        this.backupName = backupName;
    }
    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }


    @Override
    public String toString() {
        // Fields print in declaration order except backupName, which comes after configId. Only
        // serial and switchModel are wrapped in quotes.
        return "DeviceConfig{" +
                "serial='" + serial + '\'' +
                ", switchModel='" + switchModel + '\'' +
                ", status=" + status +
                ", backUpId=" + backupId +
                ", configId=" + configId +
                ", backupName=" + backupName +
                ", siteId=" + siteId +
                '}';
    }
}
