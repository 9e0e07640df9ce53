/*
 * Plain holder that ties one mesh identifier string to a site, with a nullable Long id and a site
 * id that defaults to 0; toString puts instantMeshId in single quotes and prints null when it is
 * unset.
 */
package com.torvilor.avcontroller.pojo;

public class Mesh {
    private Long id;
    private long siteId;
    private String instantMeshId;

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

    public String getInstantMeshId() {
        return instantMeshId;
    }

    public void setInstantMeshId(String instantMeshId) {
        this.instantMeshId = instantMeshId;
    }

    @Override
    public String toString() {
        return "Mesh{" +
                "id=" + id +
                ", siteId=" + siteId +
                ", instantMeshId='" + instantMeshId + '\'' +
                '}';
    }
}
