/*
 * Wraps a SiteProfileDTO with one extra routing flag, copying the base fields in through the
 * inherited setters.
 */
package com.torvilor.avcontroller.dto;

public class SiteProfileRouting extends SiteProfileDTO{
    private boolean isRoutingEnabled;

    /**
     * Copies source and sendResult, which copy() leaves out, but not the base class's detail and
     * routing flags. The vlans and sendResult lists are shared with the argument, and
     * isRoutingEnabled starts false until setRoutingEnabled is called.
     */
    public SiteProfileRouting(SiteProfileDTO siteProfileDTO) {
        this.setId(siteProfileDTO.getId());
        this.setSiteId(siteProfileDTO.getSiteId());
        this.setProfileTemplateId(siteProfileDTO.getProfileTemplateId());
        this.setProfileName(siteProfileDTO.getProfileName());
        this.setVlanId(siteProfileDTO.getVlanId());
        this.setColor(siteProfileDTO.getColor());
        this.setCreateTime(siteProfileDTO.getCreateTime());
        this.setStatus(siteProfileDTO.getStatus());
        this.setSource(siteProfileDTO.getSource());
        this.setTemplateName(siteProfileDTO.getTemplateName());
        this.setSendResult(siteProfileDTO.getSendResult());
        this.setVlanType(siteProfileDTO.getVlanType());
        this.setControlVlanId(siteProfileDTO.getControlVlanId());
        this.setAudioVlanId(siteProfileDTO.getAudioVlanId());
        this.setRoutingEnabled(false);
        this.setVlans(siteProfileDTO.getVlans());
        this.setPtp(siteProfileDTO.isPtp());
        this.setMulticast(siteProfileDTO.isMulticast());
    }

    public boolean isRoutingEnabled() {
        return isRoutingEnabled;
    }

    public void setRoutingEnabled(boolean routingEnabled) {
        isRoutingEnabled = routingEnabled;
    }

}
