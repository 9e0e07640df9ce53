/*
 * Value object pairing a site with a link speed and the color used for it. It can be built empty
 * and filled by setters, or filled in one step by the three-argument constructor.
 */
package com.torvilor.avcontroller.pojo;

public class LinkColor {

    /**
     * Entity name kept as a constant so callers share one spelling of it.
     */
    public static final String DB_ENTITY = "link_color";

    private Long siteId;
    private String linkSpeed;
    private String color;

    public LinkColor() {
    }

    public LinkColor(Long siteId, String linkSpeed, String color) {
        this.siteId = siteId;
        this.linkSpeed = linkSpeed;
        this.color = color;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public String getLinkSpeed() {
        return linkSpeed;
    }

    public void setLinkSpeed(String linkSpeed) {
        this.linkSpeed = linkSpeed;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    @Override
    public String toString() {
        return "LinkColor{" +
                "siteId=" + siteId +
                ", linkSpeed='" + linkSpeed + '\'' +
                ", color='" + color + '\'' +
                '}';
    }
}
