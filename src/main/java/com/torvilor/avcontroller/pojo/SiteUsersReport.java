/*
 * Record linking a site user and a device serial to an error code within one site, plus an id and
 * a last-update time that can only be read through getters. The four-argument constructor fills
 * the reported fields and leaves id and lastUpdated null.
 */
package com.torvilor.avcontroller.pojo;

import java.time.LocalDateTime;

public class SiteUsersReport {

    /**
     * Entity name constant that callers share instead of repeating the string.
     */
    public static final String DATABASE_ENTITY = "site_users_report";
    /**
     * No constructor or setter here assigns id or lastUpdated, so both read null on instances
     * built through this class's own methods.
     */
    private Long id;
    private long siteId;
    private String siteUserName;
    private String deviceSerial;
    /**
     * Primitive, so an instance from the no-argument constructor reports errorCode 0.
     */
    private int errorCode;
    private LocalDateTime lastUpdated;

    public SiteUsersReport() {
    }

    public SiteUsersReport(long siteId, String siteUserName, String deviceSerial, int errorCode) {
        this.siteId = siteId;
        this.siteUserName = siteUserName;
        this.deviceSerial = deviceSerial;
        this.errorCode = errorCode;
    }

    public Long getId() {
        return id;
    }

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public String getSiteUserName() {
        return siteUserName;
    }

    public void setSiteUserName(String siteUserName) {
        this.siteUserName = siteUserName;
    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public void setDeviceSerial(String deviceSerial) {
        this.deviceSerial = deviceSerial;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public LocalDateTime getLastUpdated() {
        return lastUpdated;
    }

    @Override
    public String toString() {
        return "SiteUsersReport{" +
                "id=" + id +
                ", siteId='" + siteId +
                ", siteUserName='" + siteUserName + '\'' +
                ", deviceSerial='" + deviceSerial + '\'' +
                ", errorCode=" + errorCode +
                ", lastUpdated='" + lastUpdated + '\'' +
                '}';
    }
}
