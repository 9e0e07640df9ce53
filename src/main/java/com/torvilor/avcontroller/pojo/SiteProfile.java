/*
 * Mutable record of a profile applied to one site: its template, name, VLAN settings, color,
 * creation time, status, source, and ptp, multicast and dot1as clock-priority options. Several
 * fields have initial values, so a new instance already has ptp and multicast at 0, vlanType at
 * 11, and control and audio VLAN ids at 0. The two clock priorities and all boxed ids stay null
 * until set. toString reports only part of this state.
 */
package com.torvilor.avcontroller.pojo;

public class SiteProfile {
    /**
     * The boxed Long ids and createTime start null, so an unset value can be told apart from 0.
     */
    private Long id;
    private Long siteId;
    private Long profileTemplateId;
    private String profileName;
    private int vlanId;
    private String color;
    private Long createTime;
    private int status;
    private String source;
    private int ptp = 0;
    /**
     * Unlike the int fields around it, multicast is a boxed Integer with a default of 0, so
     * setMulticast(null) can make it null again.
     */
    private Integer multicast = 0;
    /**
     * Every new instance gets type 11 unless setVlanType overrides it.
     */
    private int vlanType =11;
    private int controlVlanId =0;
    private int audioVlanId = 0;
    /**
     * Boxed with no default, so both priorities stay null until set, unlike the int fields, which
     * cannot hold null.
     */
    private Integer dot1asClock1Priority;
    private Integer dot1asClock2Priority;

    public Integer getDot1asClock1Priority() {
        return dot1asClock1Priority;
    }

    public void setDot1asClock1Priority(Integer dot1asClock1Priority) {
        this.dot1asClock1Priority = dot1asClock1Priority;
    }

    public Integer getDot1asClock2Priority() {
        return dot1asClock2Priority;
    }

    public void setDot1asClock2Priority(Integer dot1asClock2Priority) {
        this.dot1asClock2Priority = dot1asClock2Priority;
    }

    public int getPtp() {
        return ptp;
    }


    public void setPtp(int ptp) {
        this.ptp = ptp;
    }

    public Integer getMulticast() {
        return multicast;
    }

    public void setMulticast(Integer multicast) {
        this.multicast = multicast;
    }

    public int getVlanType() {
        return vlanType;
    }

    public void setVlanType(int vlanType) {
        this.vlanType = vlanType;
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

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSiteId() {
        return siteId;
    }

    public void setSiteId(Long siteId) {
        this.siteId = siteId;
    }

    public Long getProfileTemplateId() {
        return profileTemplateId;
    }

    public void setProfileTemplateId(Long profileTemplateId) {
        this.profileTemplateId = profileTemplateId;
    }

    public String getProfileName() {
        return profileName;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    public int getVlanId() {
        return vlanId;
    }

    public void setVlanId(int vlanId) {
        this.vlanId = vlanId;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Long createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        // ptp, multicast and both clock priorities are left out of this string, so logs built from
        // it do not show them.
        return "SiteProfile [id=" + id + ", siteId=" + siteId + ", profileTemplateId=" + profileTemplateId + ", profileName=" + profileName + ", vlanId=" + vlanId + ", color=" + color + ", createTime=" + createTime+ ", status=" + status+ ", source=" + source+ ", vlanType=" + vlanType+ ", controlVlanId=" + controlVlanId+ ", audioVlanId=" + audioVlanId + "]";
    }

}
