/*
 * Extends the stored VLAN record with its port assignment and its management and static flags, and
 * can reduce itself back to a plain SiteprofileVlan through getBaseVlan.
 */
package com.torvilor.avcontroller.dto;

import com.torvilor.avcontroller.pojo.SiteprofileVlan;

public class SiteprofileVlanDto extends SiteprofileVlan {
    public SiteprofileVlanDto() {
    }
    /**
     * Starts as a new ProfileVlanPort rather than null, so getPorts() on a fresh instance returns
     * an object.
     */
    ProfileVlanPort ports = new ProfileVlanPort();
    private boolean management;
    /**
     * A new instance counts as static until setStatic(false) is called.
     */
    private boolean isStatic = true;
    public boolean isManagement() {
        return management;
    }

    public void setManagement(boolean management) {
        this.management = management;
    }

    public boolean isStatic() {
        return isStatic;
    }

    public void setStatic(boolean aStatic) {
        isStatic = aStatic;
    }

    public ProfileVlanPort getPorts() {
        return ports;
    }

    public void setPorts(ProfileVlanPort ports) {
        this.ports = ports;
    }

    /**
     * Copies seven inherited fields into a new base record; the id, the template name, the ports
     * and the management and static flags are left out.
     */
    public SiteprofileVlan getBaseVlan(){
        SiteprofileVlan vlan = new SiteprofileVlan();
        vlan.setVlanId(getVlanId());
        vlan.setVlanType(getVlanType());
        vlan.setProfileId(getProfileId());
        vlan.setProfileType(getProfileType());
        vlan.setTagMode(isTagMode());
        vlan.setVlanRouteEnabled(isVlanRouteEnabled());
        vlan.setVrpDetail(isVrpDetail());
        return  vlan;
    }

    @Override
    public String toString() {
        return "SiteprofileVlanDto [ports=" + ports + ", getPorts()=" + getPorts() + ", getBaseVlan()=" + getBaseVlan()
                + ", getTemplateName()=" + getTemplateName() + ", isTagMode()=" + isTagMode() + ", getProfileType()="
                + getProfileType() + ", getId()=" + getId() + ", getProfileId()=" + getProfileId() + ", getVlanType()="
                + getVlanType() + ", getVlanId()=" + getVlanId() + ", toString()=" + super.toString() + ", getClass()="
                + getClass() + ", hashCode()=" + hashCode() + "]";
    }

}
