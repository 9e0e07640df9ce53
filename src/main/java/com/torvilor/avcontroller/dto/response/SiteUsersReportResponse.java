/*
 * Immutable response object that flattens a SiteUsersReport plus the device name, model and IP
 * supplied by the caller into read-only fields, with the report's last-updated time stored as
 * preformatted text.
 */
package com.torvilor.avcontroller.dto.response;

import com.torvilor.avcontroller.pojo.SiteUsersReport;

import java.time.format.DateTimeFormatter;

public class SiteUsersReportResponse {

    private static final DateTimeFormatter formatter =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final String deviceSerial;
    private final String deviceName;
    private final String deviceModel;
    private final String deviceIp;
    private final int errorCode;
    private final String lastUpdated;

    public SiteUsersReportResponse(SiteUsersReport siteUsersReport, String deviceName, String deviceModel, String deviceIp) {
        this.deviceSerial = siteUsersReport.getDeviceSerial();
        this.deviceName = deviceName;
        this.deviceModel = deviceModel;
        this.errorCode = siteUsersReport.getErrorCode();
        // Formatting happens once, at construction; if the report's timestamp is null, this throws
        // NullPointerException.
        this.lastUpdated = siteUsersReport.getLastUpdated().format(formatter);
        this.deviceIp = deviceIp;

    }

    public String getDeviceSerial() {
        return deviceSerial;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public String getDeviceIp() {
        return deviceIp;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }
}
