package com.torvilor.avcontroller.pojo;

/**
 * A row of table site_users: a user account pushed to the devices of one site. The password
 * holds SymmetricEncoder text.
 */
public class SiteUsers {
    private Long id;
    private String siteUserName;
    private String siteUserPassword;
    private String accessMode;
    private long siteId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSiteUserName() {
        return siteUserName;
    }

    public String getSiteUserPassword() {
        return siteUserPassword;
    }

    public void setSiteUserPassword(String siteUserPassword) {
        this.siteUserPassword = siteUserPassword;
    }

    public String getAccessMode() {
        return accessMode;
    }

    public void setAccessMode(String accessMode) {
        this.accessMode = accessMode;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }
}
