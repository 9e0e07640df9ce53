/*
 * Links a site profile, site and device serial to an actual template id, with selected and
 * canSelect markers. Every field starts non-null, Longs at 0 and strings empty, so getters return
 * null only after a setter has passed one in.
 */
package com.torvilor.avcontroller.pojo;

public class SiteProfileExt {

	/**
	 * Fields are package-private, so same-package code can bypass the setters; 0l is the same
	 * value as 0L.
	 */
	Long id = 0l;

	Long siteProfileId = 0L;
	Long siteId = 0L;
	Long actualTemplateId = 0L;
	Long selected = 0L;
	String serial = "";
	String canSelect = "";

	public SiteProfileExt()
	{

	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Long getSiteProfileId() {
		return siteProfileId;
	}

	public void setSiteProfileId(Long siteProfileId) {
		this.siteProfileId = siteProfileId;
	}

	public Long getSiteId() {
		return siteId;
	}

	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}

	public Long getActualTemplateId() {
		return actualTemplateId;
	}

	public void setActualTemplateId(Long actualTemplateId) {
		this.actualTemplateId = actualTemplateId;
	}

	public Long getSelected() {
		return selected;
	}

	public void setSelected(Long selected) {
		this.selected = selected;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public String getCanSelect() {
		return canSelect;
	}

	public void setCanSelect(String canSelect) {
		this.canSelect = canSelect;
	}
}
