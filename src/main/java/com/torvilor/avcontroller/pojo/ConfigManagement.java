package com.torvilor.avcontroller.pojo;

/**
 * A config backup entry of a site (table config_management). Times are epoch millis; lastRestored 0
 * means never restored.
 */
public class ConfigManagement {
    private Long id;
    private Long siteId;
    private String name;
    private String description;
    private Long createTime;
    private Long lastUpdated;
    private Long lastRestored;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    public Long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(Long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setLastRestored(Long lastRestored) {
        this.lastRestored = lastRestored;
    }
}
