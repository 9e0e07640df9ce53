/*
 * Extends SiteProfileDTO with per-device port assignments, a step counter and a fromFront flag.
 * Lookups by serial scan portassigned ignoring case and take the first match. getBaseProfile
 * copies the inherited fields into a new SiteProfile, then overrides its VLAN ids from the
 * inherited vlan list according to the template id.
 */
package com.torvilor.avcontroller.dto.request;

import com.torvilor.avcontroller.dto.SiteProfileDTO;
import com.torvilor.avcontroller.dto.SiteprofileVlanDto;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.pojo.SiteProfileExt;

import java.util.List;

public class SiteProfileReq extends  SiteProfileDTO{

     /**
      * May be null. Each lookup below checks for that and returns null in that case.
      */
     List<ProfilePort>   portassigned ;

     Integer step = 0;

    public Integer getStep() {
        return step;
    }

    public void setStep(Integer step) {
        this.step = step;
    }

    boolean fromFront = false;

    /**
     * Returns the vlans of the first entry whose serial matches ignoring case. It returns null
     * when nothing matches or the list is null. A null serial with a non-empty list throws inside
     * the try, which is swallowed, so it also yields null.
     */
    public List<SiteprofileVlanDto>  getPortAssignedBySerial(String serial){
        List<SiteprofileVlanDto>   vlans = null;
        try {
            if (portassigned != null){
                for (ProfilePort p : portassigned)
                {
                    if (serial.equalsIgnoreCase(p.getSerial()) ){
                        vlans = p.getVlans();
                        break;
                    }
                }

            }
        }catch (Exception ex){}
        return vlans;
    }

    /**
     * Same search as getPortAssignedBySerial, but it returns the matching entry's SiteProfileExt,
     * which can itself be null.
     */
    public SiteProfileExt   getProfileExt(String serial){
        try {
            if (portassigned != null){
                for (ProfilePort p : portassigned)
                {
                    if (serial.equalsIgnoreCase(p.getSerial()) ){
                        return p.getSitepProfileExt();
                    }
                }

            }
        }catch (Exception ex){}
        return null;
    }

    public List<ProfilePort> getPortassigned() {
        return portassigned;
    }

    public void setPortassigned(List<ProfilePort> portassigned) {
        this.portassigned = portassigned;
    }

    /**
     * Unlike the two lookups above, this has no try block. A null serial with a non-empty list
     * throws NullPointerException to the caller.
     */
    public ProfilePort  getPort(String serial){
        if ( portassigned != null ) {
            for (ProfilePort p : portassigned )
            {
                if (serial.equalsIgnoreCase(p.getSerial()) ){
                    return p;
                }
            }
        }
        return  null;
    }

    public boolean isFromFront() {
        return fromFront;
    }

    public void setFromFront(boolean fromFront) {
        this.fromFront = fromFront;
    }

    /**
     * Builds a fresh SiteProfile on every call. The boolean ptp and multicast flags become 1 or 0.
     */
    public SiteProfile  getBaseProfile(){
        SiteProfile sp = new SiteProfile();
        sp.setId(getId());
        sp.setPtp(isPtp()?1:0);
        sp.setSiteId(getSiteId());
        sp.setProfileTemplateId(getProfileTemplateId());
        sp.setProfileName(getProfileName());
        sp.setVlanId(getVlanId());
        sp.setColor(getColor());
        sp.setCreateTime(getCreateTime());
        sp.setStatus(getStatus());
        sp.setSource(getSource());
        sp.setVlanType(getVlanType());
        sp.setControlVlanId(getControlVlanId());
        sp.setAudioVlanId(getAudioVlanId());
        sp.setMulticast(isMulticast()?1:0);
        // Any exception while applying the vlan list is swallowed, leaving sp with the values
        // copied above.
        try{
            List<SiteprofileVlanDto> vlans = getVlans();
            if (vlans != null){
                if (sp.getProfileTemplateId() == 401L){
                    // vlan type 6 carries the profile's vlan id
                    for (SiteprofileVlanDto v:vlans){
                        // When several entries have type 6, the last one wins.
                        if (v.getVlanType() == 6){
                            sp.setVlanId(v.getVlanId());
                        }
                    }
                }else if (sp.getProfileTemplateId() == 161L){
                    // vlan type 2 is the control vlan, type 3 the audio vlan
                    for (SiteprofileVlanDto v:vlans){
                        // As with template 401, a later entry of the same type overwrites an
                        // earlier one.
                        if (v.getVlanType() == 2){
                            sp.setControlVlanId(v.getVlanId());
                        }else if (v.getVlanType() == 3){
                            sp.setAudioVlanId(v.getVlanId());
                        }
                    }
                }else{
                    // For other templates, the vlan id is replaced only when exactly one vlan is
                    // listed. With [{vlanId 30}] it becomes 30. With zero or two entries, the
                    // inherited vlan id stays.
                    if (vlans.size() == 1){
                        sp.setVlanId(vlans.get(0).getVlanId());
                    }
                }
            }
        }catch (Exception ex){}

        return sp;
    }

    @Override
    public String toString() {
        // Calls getBaseProfile, so each print builds a new SiteProfile. It also appends
        // super.toString(), the class and hashCode.
        return "SiteProfileReq [portassigned=" + portassigned + ", fromFront=" + fromFront + ", getPortassigned()="
                + getPortassigned() + ", isFromFront()=" + isFromFront() + ", getBaseProfile()=" + getBaseProfile()
                + ", getVlanType()=" + getVlanType() + ", getControlVlanId()=" + getControlVlanId()
                + ", getAudioVlanId()=" + getAudioVlanId() + ", getStatus()=" + getStatus() + ", getSource()="
                + getSource() + ", getId()=" + getId() + ", getSiteId()=" + getSiteId() + ", getProfileTemplateId()="
                + getProfileTemplateId() + ", getProfileName()=" + getProfileName() + ", getVlanId()=" + getVlanId()
                + ", getColor()=" + getColor() + ", getCreateTime()=" + getCreateTime() + ", toString()="
                + super.toString() + ", getClass()=" + getClass() + ", hashCode()=" + hashCode() + "]";
    }

    

    
}
