package com.torvilor.avcontroller.pojo;

/**
 * A row of table upgrade_task: one firmware upgrade of one or more devices. status follows its
 * details (below 8 running, 8 cancelled, 9 failed, 10 done).
 */
public class UpgradeTask {
    private Long id;
    private int taskType;
    private int rebootType;
    private int imageType;
    private String model;
    private int status;
    private String desc;
    private long createTime;
    private long updateTime;
    private Long siteId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getTaskType() {
        return taskType;
    }

    public void setTaskType(int taskType) {
        this.taskType = taskType;
    }

    public int getRebootType() {
        return rebootType;
    }

    public void setRebootType(int rebootType) {
        this.rebootType = rebootType;
    }

    public int getImageType() {
        return imageType;
    }

    public void setImageType(int imageType) {
        this.imageType = imageType;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }
}
