/*
 * Names a device serial, a VLAN id and a site id; vlanid starts at 0 and the boxed siteId at 0L,
 * so siteId reads null only if null is set explicitly.
 */
package com.torvilor.avcontroller.pojo;

public class ExpectingQuerier {

    int vlanid = 0;
    String serial;

    Long siteId = 0L;
    public int getVlanid() {
        return vlanid;
    }

    public void setVlanid(int vlanid) {
        this.vlanid = vlanid;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }
}
