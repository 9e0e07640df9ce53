/*
 * Carries one site profile between the stored SiteProfile record and the rest of the application,
 * along with its VLAN list, send results and per-VLAN detail flags. The SiteProfile constructor
 * and getSiteProfile convert between the two forms, turning the ptp and multicast integers into
 * booleans and back. The port helpers walk the vlans list. allPorts merges every VLAN's port sets,
 * hasAnyPort and allPortsStr build on it, and allPortsStr turns port numbers into display strings
 * through a list of port statuses.
 */
package com.torvilor.avcontroller.dto;

import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.pojo.SiteProfileSendTask;
import com.torvilor.avcontroller.pojo.SiteprofileVlan;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class SiteProfileDTO {
    private Long id;
    private Long siteId;
    private Long profileTemplateId;
    private String profileName;
    private int vlanId;
    private String color;
    private Long createTime;
    private int status;
    private String source;
    private String templateName;
    private List<SiteProfileSendTask> sendResult;
    /**
     * vlanType and the control and audio VLAN ids stay 0 unless a constructor or setter fills
     * them.
     */
    private int vlanType = 0;
    private int controlVlanId = 0;
    private int audioVlanId = 0;
    /**
     * The detail and routing flags are set only through their setters; neither the SiteProfile
     * constructor nor getSiteProfile touches them.
     */
    private boolean isVrpDetail;
    private boolean isControlVlanVrpDetail;
    private boolean isAudioVlanVrpDetail;
    private boolean isControlVlanRouteEnabled;
    private boolean isAudioVlanRouteEnabled;
    private boolean ptp = false;
    private boolean multicast =false;
    public boolean isPtp() {
        return ptp;
    }
    public boolean getPtp()
    {
        return ptp;
    }

    public void setPtp(boolean ptp) {
        this.ptp = ptp;
    }

    /**
     * Starts as an empty list, so allPorts, getVlanids and vlanids work on a fresh object without
     * a null check; setVlans replaces the reference rather than copying the list.
     */
    List<SiteprofileVlanDto> vlans =new ArrayList<>();
    public boolean isMulticast() {
        return multicast;
    }

    public void setMulticast(boolean multicast) {
        this.multicast = multicast;
    }

    /**
     * Builds a new DTO through the setters. source, sendResult and the five detail and routing
     * flags are not carried over, so the copy keeps their defaults of null or false. The vlans
     * list is passed by reference, so the copy and the original share one list, and a change made
     * to it through either one is seen by both.
     */
    public SiteProfileDTO copy(){
        SiteProfileDTO p = new SiteProfileDTO();
        p.setId(this.id);
        p.setSiteId(this.siteId);
        p.setProfileTemplateId(this.profileTemplateId);
        p.setProfileName(this.profileName);
        p.setVlanId(this.vlanId);
        p.setColor(this.color);
        p.setCreateTime(this.createTime);
        p.setStatus(this.status);
        p.setTemplateName(this.templateName);
        p.setVlanType(this.vlanType);
        p.setControlVlanId(this.controlVlanId);
        p.setAudioVlanId(this.audioVlanId);
        p.setVlans(this.vlans);
        p.setPtp(this.ptp);
        p.setMulticast(this.multicast);
        return p;
    }

    public List<SiteprofileVlanDto> getVlans() {
        return vlans;
    }

    public void setVlans(List<SiteprofileVlanDto> vlans) {
        this.vlans = vlans;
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

    public SiteProfileDTO() {
    }

    /**
     * Reads twelve stored columns plus ptp and multicast; templateName, sendResult and vlans stay
     * at their defaults for the caller to fill in.
     */
    public SiteProfileDTO(SiteProfile profile) {
        this.id = profile.getId();
        this.color = profile.getColor();
        this.createTime = profile.getCreateTime();
        this.profileName = profile.getProfileName();
        this.siteId = profile.getSiteId();
        this.source = profile.getSource();
        this.status = profile.getStatus();
        this.vlanId = profile.getVlanId();
        this.profileTemplateId = profile.getProfileTemplateId();
        this.vlanType=profile.getVlanType();
        this.controlVlanId=profile.getControlVlanId();
        this.audioVlanId =profile.getAudioVlanId();
        // Only the value 1 maps to true for both flags, and 0, 2 or any other number gives false.
        // Example: a stored ptp of 1 gives true, and getSiteProfile writes 1 back; a stored 2
        // gives false and comes back as 0.
        this.multicast = profile.getMulticast()==1;
        if(profile.getPtp()==1){
            this.ptp=true;
        }else {
            this.ptp=false;
        }
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public String getTemplateName() {
        return templateName;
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

    public List<SiteProfileSendTask> getSendResult() {
        return sendResult;
    }

    public void setSendResult(List<SiteProfileSendTask> sendResult) {
        this.sendResult = sendResult;
    }

    public boolean isVrpDetail() {
        return isVrpDetail;
    }

    public void setVrpDetail(boolean vrpDetail) {
        isVrpDetail = vrpDetail;
    }

    public boolean isControlVlanVrpDetail() {
        return isControlVlanVrpDetail;
    }

    public void setControlVlanVrpDetail(boolean controlVlanVrpDetail) {
        isControlVlanVrpDetail = controlVlanVrpDetail;
    }

    public boolean isAudioVlanVrpDetail() {
        return isAudioVlanVrpDetail;
    }

    public void setAudioVlanVrpDetail(boolean audioVlanVrpDetail) {
        isAudioVlanVrpDetail = audioVlanVrpDetail;
    }

    public boolean isControlVlanRouteEnabled() {
        return isControlVlanRouteEnabled;
    }

    public void setControlVlanRouteEnabled(boolean controlVlanRouteEnabled) {
        isControlVlanRouteEnabled = controlVlanRouteEnabled;
    }

    public boolean isAudioVlanRouteEnabled() {
        return isAudioVlanRouteEnabled;
    }

    public void setAudioVlanRouteEnabled(boolean audioVlanRouteEnabled) {
        isAudioVlanRouteEnabled = audioVlanRouteEnabled;
    }

    /**
     * Reverse of the SiteProfile constructor, writing the same twelve columns plus ptp and
     * multicast; templateName, sendResult, vlans and the detail flags have no place in the result.
     */
    public SiteProfile getSiteProfile() {
        SiteProfile profile = new SiteProfile();
        profile.setId(this.id);
        profile.setAudioVlanId(this.audioVlanId);
        profile.setControlVlanId(this.controlVlanId);
        profile.setColor(this.color);
        profile.setProfileName(this.profileName);
        profile.setProfileTemplateId(this.profileTemplateId);
        profile.setSiteId(this.siteId);
        profile.setVlanId(this.vlanId);
        profile.setVlanType(this.vlanType);
        profile.setCreateTime(this.createTime);
        profile.setSource(this.source);
        profile.setStatus(this.status);

        // The booleans go back as 1 for true and 0 for false.
        profile.setPtp(this.isPtp()?1:0);
        profile.setMulticast(this.isMulticast()?1:0);
        return profile;
    }
    @Override
    public String toString() {
        return "SiteProfileDTO{" +
                "id=" + id +
                ", siteId=" + siteId +
                ", profileTemplateId=" + profileTemplateId +
                ", profileName='" + profileName + '\'' +
                ", vlanId=" + vlanId +
                ", color='" + color + '\'' +
                ", createTime=" + createTime +
                ", status=" + status +
                ", source='" + source + '\'' +
                ", templateName='" + templateName + '\'' +
                ", sendResult=" + sendResult +
                ", vlanType=" + vlanType +
                ", controlVlanId=" + controlVlanId +
                ", audioVlanId=" + audioVlanId +
                ", isVrpDetail=" + isVrpDetail +
                ", isControlVlanVrpDetail=" + isControlVlanVrpDetail +
                ", isAudioVlanVrpDetail=" + isAudioVlanVrpDetail +
                ", isControlVlanRouteEnabled=" + isControlVlanRouteEnabled +
                ", isAudioVlanRouteEnabled=" + isAudioVlanRouteEnabled +
                ", ptp="+ptp+
                ", multicast="+multicast +
                ", vlans=" + vlans +
                '}';
    }

    /**
     * Unions the assigned, tagged and untagged port collections of every VLAN into a raw HashSet,
     * so a port listed in two VLANs or in two roles appears once. Each VLAN's getPorts() and its
     * three collections must be non-null, since addAll is called on each. An empty vlans list
     * gives an empty set.
     */
    public Set allPorts(){
        Set l = new HashSet();
        for (SiteprofileVlanDto v : this.getVlans()) {
            l.addAll(v.getPorts().getAssignedPort());
            l.addAll(v.getPorts().getTagged());
            l.addAll(v.getPorts().getUntagged());
        }
        return l;
    }

    /**
     * True when at least one VLAN lists a port in any of its three roles; the whole union is
     * rebuilt on each call.
     */
    public boolean hasAnyPort(){
        if(allPorts().size()==0){
            return false;
        }else {
            return true;
        }
    }

    /**
     * Joins the profile's ports as display strings separated by commas. The string form of each
     * element is parsed as an int, and any element that fails to parse, or whose lookup throws, is
     * skipped by the empty catch. Order follows HashSet iteration, not port number. Example: ports
     * {3, 7}, with a status entry mapping 3 to "A3" and none for 7, give "A3,7". No ports gives
     * the empty string.
     */
    public String allPortsStr(List<Map> stacking, String switchModel, List<SwitchPortStatus> portStatuses){
        String ports = "";
        if(this.allPorts().size()>0){
            for (Object p : this.allPorts()) {
                try{
                    int portnum = Integer.parseInt(""+p);
                    ports+= getPortStrByPortnum(portnum,portStatuses)+",";
                }catch (Exception e){
                }
            }
        }
        // Drops the single trailing comma left by the loop; an empty result passes through
        // unchanged.
        if(ports.endsWith(",")){
            ports = ports.substring(0,ports.length()-1);
        }
        return ports;
    }

    /**
     * Linear search for the first status whose port number matches. When none matches, the bare
     * number is returned, so a port absent from portStatuses still appears in the output.
     */
    private String getPortStrByPortnum(int portnum,List<SwitchPortStatus> portStatuses) {
        for (SwitchPortStatus p : portStatuses) {
            if(p.getPortNum()==portnum){
                return p.getPortStr();
            }
        }
        return ""+portnum;
    }

    /**
     * Takes each VLAN's id through the inherited SiteprofileVlan getter and sorts the ids
     * ascending. Example: VLANs 30, 10 and 20 give [10, 20, 30].
     */
    public List<Integer> getVlanids(){
        List<Integer> collect = this.getVlans().stream().map(SiteprofileVlan::getVlanId).sorted().collect(Collectors.toList());
        return collect;
    }

    /**
     * Joins the same sorted ids with a comma and a space, giving for example "10, 20, 30"; with no
     * VLANs the result is an empty string.
     */
    public String vlanids(){
        String result = getVlanids().stream().map(Object::toString).collect(Collectors.joining(", "));
        return result;
    }
}
