/*
 * Holds one location record: a numeric id, the site it belongs to, and region, country and
 * country-code text. Fields are read and written through plain accessors, and toString prints
 * every field for logs.
 */
package com.torvilor.avcontroller.pojo;

public class ApLocation {
    /**
     * Boxed, so it stays null until set; siteId is a primitive and reads 0 when never assigned.
     */
    private Long id;
    private long siteId;
    private String apRegion;
    private String apCountry;
    private String apCountryCode;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public String getApRegion() {
        return apRegion;
    }

    public void setApRegion(String apRegion) {
        this.apRegion = apRegion;
    }

    public String getApCountry() {
        return apCountry;
    }

    public void setApCountry(String apCountry) {
        this.apCountry = apCountry;
    }

    public String getApCountryCode() {
        return apCountryCode;
    }

    public void setApCountryCode(String apCountryCode) {
        this.apCountryCode = apCountryCode;
    }

    @Override
    public String toString() {
        // Text fields are wrapped in single quotes and the ids printed bare, so an unset text
        // field shows as 'null' inside quotes.
        return "ApLocation{" +
                "id=" + id +
                ", siteId=" + siteId +
                ", apRegion='" + apRegion + '\'' +
                ", apCountry='" + apCountry + '\'' +
                ", apCountryCode='" + apCountryCode + '\'' +
                '}';
    }
}
