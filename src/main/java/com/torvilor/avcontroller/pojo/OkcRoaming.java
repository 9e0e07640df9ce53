/*
 * Plain holder that ties one mobility identifier string to a site, with a nullable Long id and a
 * primitive site id that reads 0 until set; toString puts mobilityId in single quotes and prints
 * null when it is unset.
 */
package com.torvilor.avcontroller.pojo;

public class OkcRoaming {
    private Long id;
    private long siteId;
    private String mobilityId;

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

    public String getMobilityId() {
        return mobilityId;
    }

    public void setMobilityId(String mobilityId) {
        this.mobilityId = mobilityId;
    }

    @Override
    public String toString() {
        return "OkcRoaming{" +
                "id=" + id +
                ", siteId=" + siteId +
                ", mobilityId='" + mobilityId + '\'' +
                '}';
    }
}
