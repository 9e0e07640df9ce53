/*
 * Pairs a device serial and site id with the LAN id chosen for it, with accessors and a one-line
 * toString.
 */
package com.torvilor.avcontroller.pojo;

public class SelectedLan {
	
	private String serial;
	private Integer lanId;
	/**
	 * Primitive long, so siteId reads 0 rather than null until set.
	 */
	private long siteId;
	
	public SelectedLan() {
		
	}
	

	public String getSerial() {
		return serial;
	}

	

	public void setSerial(String serial) {
		this.serial = serial;
	}


	public long getSiteId() {
		return siteId;
	}


	public void setSiteId(long siteId) {
		this.siteId = siteId;
	}


	public Integer getLanId() {
		return lanId;
	}
	
	public void setLanId(Integer lanId) {
		this.lanId = lanId;
	}

	
	@Override
	public String toString() {
		return "SelectedLan{siteId=" + siteId + ", serial='" + serial + "', lanId=" + lanId + "}";
	}

}
