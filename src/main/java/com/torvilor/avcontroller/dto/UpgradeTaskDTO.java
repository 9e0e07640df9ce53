/*
 * Extends the stored upgrade task with a list of detail DTOs, so a task and its per-device details
 * can travel together.
 */
package com.torvilor.avcontroller.dto;

import com.torvilor.avcontroller.pojo.UpgradeTask;

import java.util.List;

public class UpgradeTaskDTO extends UpgradeTask {
    private List<UpgradeTaskDetailDTO> details;

    public UpgradeTaskDTO() {}

    /**
     * Copies nine fields from the given task one by one. details stays null until setDetails is
     * called, and a null task throws NullPointerException.
     */
    public UpgradeTaskDTO(UpgradeTask upgradeTask) {
        setId(upgradeTask.getId());
        setStatus(upgradeTask.getStatus());
        setCreateTime(upgradeTask.getCreateTime());
        setDesc(upgradeTask.getDesc());
        setImageType(upgradeTask.getImageType());
        setModel(upgradeTask.getModel());
        setRebootType(upgradeTask.getRebootType());
        setTaskType(upgradeTask.getTaskType());
        setUpdateTime(upgradeTask.getUpdateTime());
    }

    public List<UpgradeTaskDetailDTO> getDetails() {
        return details;
    }

    public void setDetails(List<UpgradeTaskDetailDTO> details) {
        this.details = details;
    }
}
