/*
 * Fixed restore outcomes, each paired with a numeric code and a text description for reports.
 */
package com.torvilor.avcontroller.utils;

public enum RestoreReportStatus {
    /**
     * Codes run from 101 to 116, rising by one in declaration order. Each stored number therefore
     * maps to exactly one constant, and new constants must not reuse a code.
     */
    RESTORE_STATUS_INIT(101,"init"),

    RESTORE_CONFIG_FILE_ISSUE(102,"restore config file issue for one or more devices"),

    CONFIG_BACKUP_DATA_NOT_FOUND(103,"restore config backup not found"),

    RESTORE_CONFIG_UPLOAD_SUCCESS(104,"restore config upload success"),

    RESTORE_CONFIG_UPLOAD_FAILED(105,"restore config upload failed"),

    RESTORE_IN_PROGRESS (106,"restore config in progress"),

    RESTORE_CONFIG_FAILED (107,"restore config failed"),
    RESTORE_SUCCESS(108,"restore success"),
    RESTORE_LOST_CONNECTION(109,"Connectivity lost duirng restore..retrying"),

    /**
     * Several constants report an unknown status (110, 112, 114, 115, 116), separated only by
     * cause. Code that checks for an unknown result must test each of them.
     */
    RESTORE_STATUS_UNKNOWN(110,"unknown"),

    RESTORE_ENGEAGE_TIMEOUT(111,"restore timeout (Stopped tracking with Engage)"),

    RESTORE_AVUI_RESPONSE_FAILED(112,"restore status unknown (AVUI response failed)"),

    RESTORE_FAILED(113,"restore failed"),

    RESTORE_STATUS_UNKNOWN_CHANGE_OF_ID(114,"restore status unknown"),

    RESTORE_STATUS_UNKNOWN_INTERRUPTED_EXCEPTION(115,"restore status unknown (InterruptedException occurred)"),
    RESTORE_STATUS_UNKNOWN_EXCEPTION(116,"restore status unknown (Exception occurred)");

    private final int code;

    private final String description;

    RestoreReportStatus(int code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * No lookup from code back to constant is provided here, so callers have to scan values() for
     * a match.
     */
    public int getCode() {
        return code;
    }

}
