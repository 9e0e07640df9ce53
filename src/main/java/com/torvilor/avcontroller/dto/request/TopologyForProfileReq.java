/*
 * Carries a site id, a stack flag, template and profile ids, a SiteprofileVlan list and three int
 * VLAN ids for a topology request tied to a profile. Unset values default to stack true, profileId
 * 0 and each VLAN id 0.
 */
package com.torvilor.avcontroller.dto.request;

import com.torvilor.avcontroller.pojo.SiteprofileVlan;

import java.util.List;

public class TopologyForProfileReq {

    private Long siteId;

    /**
     * Exposed through both getStack and isStack, which return this same field.
     */
    private boolean stack = true;

    private Long profileTemplateId;

    /**
     * Defaults to 0 rather than null, so getProfileId returns 0 when no id was set.
     */
    private Long profileId = 0l;

    private List<SiteprofileVlan> vlans;

    /**
     * Primitive ints, so an unset VLAN id reads as 0, never null.
     */
    private int vlanId = 0;
    private int controlVlanId = 0;
    private int audioVlanId = 0;



    public void setSiteId(Long siteId){
        this.siteId = siteId;
    }
    public Long getSiteId(){
        return this.siteId;
    }
    public void setStack(boolean stack){
        this.stack = stack;
    }
    public boolean getStack(){
        return this.stack;
    }
    public void setProfileTemplateId(Long profileTemplateId){
        this.profileTemplateId = profileTemplateId;
    }
    public Long getProfileTemplateId(){
        return this.profileTemplateId;
    }

    public boolean isStack() {
        return stack;
    }

    public List<SiteprofileVlan> getVlans() {
        return vlans;
    }

    public void setVlans(List<SiteprofileVlan> vlans) {
        this.vlans = vlans;
    }

    public Long getProfileId() {
        return profileId;
    }

    public void setProfileId(Long profileId) {
        this.profileId = profileId;
    }

    public int getVlanId() {
        return vlanId;
    }

    public void setVlanId(int vlanId) {
        this.vlanId = vlanId;
    }

    public int getControlVlanId() {
        return controlVlanId;
    }

    public void setControlVlanId(int controlVlanId) {
        this.controlVlanId = controlVlanId;
    }

    public int getAudioVlanId() {
        return audioVlanId;
    }

    public void setAudioVlanId(int audioVlanId) {
        this.audioVlanId = audioVlanId;
    }

    @Override
    public String toString() {
        // Omits profileId and the three int VLAN ids.
        return "TopologyForProfileReq{" +
                "siteId=" + siteId +
                ", stack=" + stack +
                ", profileTemplateId=" + profileTemplateId +
                ", vlans=" + vlans +
                '}';
    }

    
}
