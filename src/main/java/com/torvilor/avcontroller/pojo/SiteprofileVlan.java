/*
 * Describes one VLAN entry of a site profile: id, profile id, VLAN type and id, profile type with
 * a template-name fallback, and tag, route and detail flags. Only getProfileType does more than
 * store and return a field.
 */
package com.torvilor.avcontroller.pojo;

import org.noear.snack.core.utils.StringUtil;

public class SiteprofileVlan {

	private Long id;
	private Long profileId;
	/**
	 * vlanType starts at 1, while vlanId starts at 0.
	 */
	private int vlanType = 1;
	private int vlanId;
	private String profileType;
	private String templateName;
	private boolean tagMode;
	/**
	 * The accessors drop the is prefix, so setVlanRouteEnabled and setVrpDetail are what write
	 * these two fields.
	 */
	private boolean isVlanRouteEnabled;
	private boolean isVrpDetail;


	public String getTemplateName() {
		return templateName;
	}

	public void setTemplateName(String templateName) {
		this.templateName = templateName;
	}

	public boolean isTagMode() {
		return tagMode;
	}

	public void setTagMode(boolean tagMode) {
		this.tagMode = tagMode;
	}

	public boolean isVlanRouteEnabled() {
		return isVlanRouteEnabled;
	}

	public boolean isVrpDetail() {
		return isVrpDetail;
	}

	public void setVlanRouteEnabled(boolean vlanRouteEnabled) {
		isVlanRouteEnabled = vlanRouteEnabled;
	}

	public void setVrpDetail(boolean vrpDetail) {
		isVrpDetail = vrpDetail;
	}

	public SiteprofileVlan() {
	}

	// Falls back to the template name when no profile type is set
	public String getProfileType() {
		// For example, profileType "" with templateName "Video" returns "Video"; the fallback
		// value itself may also be empty or null.
		if (StringUtil.isEmpty(profileType)) {
			return templateName;
		}
		return profileType;
	}

	public void setProfileType(String profileType) {
		this.profileType = profileType;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getProfileId() {
		return profileId;
	}

	public void setProfileId(Long profileId) {
		this.profileId = profileId;
	}

	public int getVlanType() {
		return vlanType;
	}

	public void setVlanType(int vlanType) {
		this.vlanType = vlanType;
	}

	public int getVlanId() {
		return vlanId;
	}

	public void setVlanId(int vlanId) {
		this.vlanId = vlanId;
	}

	@Override
	public String toString() {
		// Prints the raw profileType field rather than getProfileType(), so an empty type shows as
		// empty here even when the getter falls back.
		return "SiteprofileVlan [id=" + id + ", profileId=" + profileId + ", vlanType=" + vlanType + ", vlanId="
				+ vlanId + ", profileType=" + profileType + ", templateName=" + templateName + ", tagMode=" + tagMode 
				+ ", isVrpDetail=" + isVrpDetail + ", isVlanRouteEnabled=" + isVlanRouteEnabled + "]";
	}
}
