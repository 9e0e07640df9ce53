package com.torvilor.avcontroller.pojo;

/**
 * A row of table site_location: a named location with an image within a site.
 */
public class SiteLocation {
    private Long id;
    private Long siteId;
    private String name;
    private String image;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setImage(String image) {
        this.image = image;
    }
}
