/*
 * Extends UpgradeGroup with the related UpgradeTask, a group status code and four version strings.
 * The version strings form an online pair and a manual pair, each with a main value and an Avui
 * value. Every added member is a plain getter and setter pair with no checks, so each field stays
 * null or 0 until it is set.
 */
package com.torvilor.avcontroller.dto;

import com.torvilor.avcontroller.pojo.UpgradeGroup;
import com.torvilor.avcontroller.pojo.UpgradeTask;

public class UpgradeGroupDTO extends UpgradeGroup {

    /**
     * These fields have package access, so other classes in this package can read and write them
     * without the accessors.
     */
    UpgradeTask task;
    int groupStatus;
    String onlineVersion;
    String onlineAvuiVersion;
    String manualVersion;
    String manualAvuiVersion;

    public String getOnlineVersion() {
        return onlineVersion;
    }

    public void setOnlineVersion(String onlineVersion) {
        this.onlineVersion = onlineVersion;
    }

    public String getOnlineAvuiVersion() {
        return onlineAvuiVersion;
    }

    public void setOnlineAvuiVersion(String onlineAvuiVersion) {
        this.onlineAvuiVersion = onlineAvuiVersion;
    }

    public String getManualVersion() {
        return manualVersion;
    }

    public void setManualVersion(String manualVersion) {
        this.manualVersion = manualVersion;
    }

    public String getManualAvuiVersion() {
        return manualAvuiVersion;
    }

    public void setManualAvuiVersion(String manualAvuiVersion) {
        this.manualAvuiVersion = manualAvuiVersion;
    }

    public UpgradeTask getTask() {
        return task;
    }

    public void setTask(UpgradeTask task) {
        this.task = task;
    }

    public int getGroupStatus() {
        return groupStatus;
    }

    public void setGroupStatus(int groupStatus) {
        this.groupStatus = groupStatus;
    }
}
