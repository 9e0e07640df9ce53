/*
 * Carries the data for one profile send task: site, profile and template ids, naming and VLAN
 * numbers, device identity strings, a few boolean switches, and the related SiteProfileDTO, Device
 * and ProfilePort objects. It holds state only. Every member is a plain getter or setter except
 * toString, and nothing checks or links the fields, so callers must fill whatever the task's
 * consumer reads.
 */
package com.torvilor.avcontroller.dto;

import com.torvilor.avcontroller.dto.request.ProfilePort;
import com.torvilor.avcontroller.pojo.Device;

import java.util.List;

public class ProfileSendTaskDTO {
	/**
	 * Ids are boxed Long and stay null until set, while the VLAN numbers below are primitive int
	 * and read 0 when never set, so an explicit 0 cannot be told apart from an unset value.
	 */
	private Long siteProfileId;
	private Long siteId;
	private Long profileTemplateId;
	private String profileName;
	private int vlanId;
	private String color;
	private String serial;
	private String model;
	private String ipAddress;
	private String templatename;
	private int vlanType=0;
	private int controlVlanId=0; 
	private int audioVlanId=0; 
	/**
	 * Both flags start false, and nothing in this class ties one to the other or to the VLAN
	 * fields.
	 */
	private boolean cleanfirst=false;
	private ProfilePort profilePort;
	private boolean fromFront= false; 
	
	private SiteProfileDTO profile;
	private Device device;
	/**
	 * portassigned holds the very list reference passed to the setter, so later changes the caller
	 * makes to that list show up here too.
	 */
	private List<ProfilePort>portassigned;
	/**
	 * hasAvb and hybridSmpte have package access, so classes in this package can read or write
	 * them without the accessors; hasAvb has no initializer and so defaults to false like any
	 * boolean field.
	 */
	boolean hasAvb;
	boolean hybridSmpte= false;
	
	

	public boolean isHybridSmpte() {
		return hybridSmpte;
	}

	public void setHybridSmpte(boolean hybridSmpte) {
		this.hybridSmpte = hybridSmpte;
	}

	public boolean isHasAvb() {
		return hasAvb;
	}

	public void setHasAvb(boolean hasAvb) {
		this.hasAvb = hasAvb;
	}

	public List<ProfilePort> getPortassigned() {
		return portassigned;
	}

	public void setPortassigned(List<ProfilePort> portassigned) {
		this.portassigned = portassigned;
	}

	public boolean isFromFront() {
		return fromFront;
	}

	public void setFromFront(boolean fromFront) {
		this.fromFront = fromFront;
	}

	public boolean isCleanfirst() {
		return cleanfirst;
	}

	public void setCleanfirst(boolean cleanfirst) {
		this.cleanfirst = cleanfirst;
	}

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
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

	public void setProfilePort(ProfilePort profilePort) {
		this.profilePort = profilePort;
	}

	public SiteProfileDTO getProfile() {
		return profile;
	}

	public void setProfile(SiteProfileDTO profile) {
		this.profile = profile;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public Long getSiteProfileId() {
		return siteProfileId;
	}
	public void setSiteProfileId(Long siteProfileId) {
		this.siteProfileId = siteProfileId;
	}
	public String getTemplatename() {
		return templatename;
	}

	public void setTemplatename(String templatename) {
		this.templatename = templatename;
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
	public String getSerial() {
		return serial;
	}
	public void setSerial(String serial) {
		this.serial = serial;
	}
	public String getIpAddress() {
		return ipAddress;
	}
	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	@Override
	public String toString() {
		// Lists the scalar fields plus profilePort and portassigned (through their own toString,
		// or "null"), but leaves out profile, device, hasAvb and hybridSmpte, so log lines built
		// from it do not show those.
		return "ProfileSendTaskDTO [siteProfileId=" + siteProfileId + ", siteId=" + siteId + ", profileTemplateId="
				+ profileTemplateId + ", profileName=" + profileName + ", vlanId=" + vlanId + ", color=" + color
				+ ", serial=" + serial + ", model=" + model + ", ipAddress=" + ipAddress + ", templatename="
				+ templatename + ", vlanType=" + vlanType + ", controlVlanId=" + controlVlanId + ", audioVlanId="
				+ audioVlanId + ", cleanfirst=" + cleanfirst + ", profilePort=" + profilePort + ", fromFront="
				+ fromFront + ", portassigned=" + portassigned + "]";
	}
}
