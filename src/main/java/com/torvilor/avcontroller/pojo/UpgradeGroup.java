package com.torvilor.avcontroller.pojo;

/**
 * A row of table upgrade_group: the upgrade schedule of one product line in a site.
 */
public class UpgradeGroup {
    private Long id;
    private String product;
    private int active;
    private long taskId;
    private Long siteId;
    private Long schedule;
    private int scheduleFirmware;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getProduct() {
        return product;
    }

    public void setProduct(String product) {
        this.product = product;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public void setTaskId(long taskId) {
        this.taskId = taskId;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public Long getSchedule() {
        return schedule;
    }

    public void setSchedule(Long schedule) {
        this.schedule = schedule;
    }

    public int getScheduleFirmware() {
        return scheduleFirmware;
    }

    public void setScheduleFirmware(int scheduleFirmware) {
        this.scheduleFirmware = scheduleFirmware;
    }
}
