/*
 * Ties one device serial to its VLAN assignments and an optional SiteProfileExt. SiteProfileReq
 * searches a list of these by serial.
 */
package com.torvilor.avcontroller.dto.request;

import com.torvilor.avcontroller.dto.SiteprofileVlanDto;
import com.torvilor.avcontroller.pojo.SiteProfileExt;

import java.util.ArrayList;
import java.util.List;

public class ProfilePort {
    String serial;
    /**
     * Starts as an empty list, so getVlans returns null only if setVlans was given null.
     */
    List<SiteprofileVlanDto> vlans = new ArrayList<>();
    /**
     * Left out of toString, which prints only serial and vlans.
     */
    SiteProfileExt sitepProfileExt;

    public SiteProfileExt getSitepProfileExt() {
        return sitepProfileExt;
    }

    public void setSitepProfileExt(SiteProfileExt sitepProfileExt) {
        this.sitepProfileExt = sitepProfileExt;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public List<SiteprofileVlanDto> getVlans() {
        return vlans;
    }

    public void setVlans(List<SiteprofileVlanDto> vlans) {
        this.vlans = vlans;
    }

    @Override
    public String toString() {
        return "ProfilePort{" +
                "serial='" + serial + '\'' +
                ", vlans=" + vlans +
                '}';
    }
}
