package com.torvilor.avcontroller.pojo;

/**
 * A row of table upgrade_task_detail: the upgrade of one device within a task. status runs from
 * 0 (waiting) up; below 8 the row is running, 8 is cancelled, 9 failed and 10 done. psd holds the
 * device password encrypted with the UI key.
 */
public class UpgradeTaskDetail {
    private Long id;
    private Long taskId;
    private String serial;
    private String ip;
    private String res;
    private String originVersion;
    private String imagePath;
    private String originAvuiVersion;
    private String newVersion;
    private String newAvuiVersion;
    private String user;
    private String psd;
    private int status;
    private int step;
    private int rate;
    private long createTime;
    private long updateTime;
    private boolean isDowngradeTriggered;
    private String model;
    private String device_type;
    private String originPackageVersion;
    private String newPackageVersion;
    private int meshMode;
    private String meshRoot;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getTaskId() {
        return taskId;
    }

    public void setTaskId(Long taskId) {
        this.taskId = taskId;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getRes() {
        return res;
    }

    public void setRes(String res) {
        this.res = res;
    }

    public String getOriginVersion() {
        return originVersion;
    }

    public void setOriginVersion(String originVersion) {
        this.originVersion = originVersion;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getOriginAvuiVersion() {
        return originAvuiVersion;
    }

    public void setOriginAvuiVersion(String originAvuiVersion) {
        this.originAvuiVersion = originAvuiVersion;
    }

    public String getNewVersion() {
        return newVersion;
    }

    public void setNewVersion(String newVersion) {
        this.newVersion = newVersion;
    }

    public String getNewAvuiVersion() {
        return newAvuiVersion;
    }

    public void setNewAvuiVersion(String newAvuiVersion) {
        this.newAvuiVersion = newAvuiVersion;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPsd() {
        return psd;
    }

    public void setPsd(String psd) {
        this.psd = psd;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getStep() {
        return step;
    }

    public void setStep(int step) {
        this.step = step;
    }

    public int getRate() {
        return rate;
    }

    public void setRate(int rate) {
        this.rate = rate;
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

    public boolean getIsDowngradeTriggered() {
        return isDowngradeTriggered;
    }

    public void setIsDowngradeTriggered(boolean isDowngradeTriggered) {
        this.isDowngradeTriggered = isDowngradeTriggered;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getDevice_type() {
        return device_type;
    }

    public void setDevice_type(String device_type) {
        this.device_type = device_type;
    }

    public String getOriginPackageVersion() {
        return originPackageVersion;
    }

    public void setOriginPackageVersion(String originPackageVersion) {
        this.originPackageVersion = originPackageVersion;
    }

    public String getNewPackageVersion() {
        return newPackageVersion;
    }

    public void setNewPackageVersion(String newPackageVersion) {
        this.newPackageVersion = newPackageVersion;
    }

    public int getMeshMode() {
        return meshMode;
    }

    public void setMeshMode(int meshMode) {
        this.meshMode = meshMode;
    }

    public void setMeshRoot(String meshRoot) {
        this.meshRoot = meshRoot;
    }

    /**
     * A new row with the same values, except id, which stays null so the copy can be inserted.
     */
    public UpgradeTaskDetail copy() {
        UpgradeTaskDetail d = new UpgradeTaskDetail();
        d.taskId = taskId;
        d.serial = serial;
        d.ip = ip;
        d.res = res;
        d.originVersion = originVersion;
        d.imagePath = imagePath;
        d.originAvuiVersion = originAvuiVersion;
        d.newVersion = newVersion;
        d.newAvuiVersion = newAvuiVersion;
        d.user = user;
        d.psd = psd;
        d.status = status;
        d.step = step;
        d.rate = rate;
        d.createTime = createTime;
        d.updateTime = updateTime;
        d.isDowngradeTriggered = isDowngradeTriggered;
        d.model = model;
        d.device_type = device_type;
        d.originPackageVersion = originPackageVersion;
        d.newPackageVersion = newPackageVersion;
        d.meshMode = meshMode;
        d.meshRoot = meshRoot;
        return d;
    }

    /**
     * Marks the row failed (status 9), as the timeout sweeps do; the caller sets res and stores
     * the row.
     */
    public void setFail() {
        this.status = 9;
    }
}
