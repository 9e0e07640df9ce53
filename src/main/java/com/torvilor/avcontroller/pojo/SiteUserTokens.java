/*
 * Holds a user's token and session id for a site and device serial, with an admin-override flag.
 * It is built empty or through the six-argument constructor, then read through accessors.
 */
package com.torvilor.avcontroller.pojo;

public class SiteUserTokens {
	
	private Long id;
	private Long siteId;
	private String serial;
	private String userName;
	private String token;
	private String sessionId;
	/**
	 * Boolean wrapper, so the flag has three states: true, false, and null when never set.
	 */
	private Boolean isAdminOverride;
	
	public SiteUserTokens() {
		
	}

	/**
	 * Sets every field except id, which no constructor or method here assigns, so id stays null.
	 */
	public SiteUserTokens(Long siteId, String serial, String userName, String token, String sessionId,
			Boolean isAdminOverride) {
		this.siteId = siteId;
		this.serial = serial;
		this.userName = userName;
		this.token = token;
		this.sessionId = sessionId;
		this.isAdminOverride = isAdminOverride;
	}

	public Long getSiteId() {
		return siteId;
	}

	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Long getId() {
		return id;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}
	

	/**
	 * Named getIsAdminOverride rather than isAdminOverride because the field is a Boolean wrapper,
	 * which does not get the is-prefix bean convention.
	 */
	public Boolean getIsAdminOverride() {
		return isAdminOverride;
	}

	public void setIsAdminOverride(Boolean isAdminOverride) {
		this.isAdminOverride = isAdminOverride;
	}

	@Override
	public String toString() {
		return "SiteUserTokens [id=" + id + ", siteId=" + siteId + ", serial=" + serial + ", userName=" + userName
				+ ", token=" + token + ", sessionId=" + sessionId + ", isAdminOverride=" + isAdminOverride + "]";
	}
	
}
