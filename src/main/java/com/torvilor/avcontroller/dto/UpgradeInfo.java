/*
 * Holds the result of an upgrade check for one device: whether an update is available, the target
 * version, its path, release note, size and the way it is applied, plus two extra version strings.
 * The no-argument constructor fills in defaults, and each field is then read or replaced through
 * its own getter and setter.
 */
package com.torvilor.avcontroller.dto;

public class UpgradeInfo {
	int updateAvailable;
	String version;
	String path;
	String releseNote;
	String size;
	String upgradeway;
	String avuiVersion;
	String packageVersion;
	
	
	/**
	 * Starts with updateAvailable 0, empty strings and upgradeway "telnet". packageVersion is not
	 * assigned here, so it stays null until setPackageVersion is called.
	 */
	public UpgradeInfo() {
		super();
		updateAvailable = 0;
		version = "";
		path = "";
		releseNote = "";
		size = "";
		upgradeway = "telnet";
		avuiVersion = "";
	}
	
	public String getAvuiVersion() {
		return avuiVersion;
	}

	public void setAvuiVersion(String avuiVersion) {
		this.avuiVersion = avuiVersion;
	}

	public String getUpgradeway() {
		return upgradeway;
	}
	public void setUpgradeway(String upgradeway) {
		this.upgradeway = upgradeway;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}
	public String getReleseNote() {
		return releseNote;
	}
	public void setReleseNote(String releseNote) {
		this.releseNote = releseNote;
	}
	public int getUpdateAvailable() {
		return updateAvailable;
	}
	public void setUpdateAvailable(int updateAvailable) {
		this.updateAvailable = updateAvailable;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}

	public String getPackageVersion() {
		return packageVersion;
	}

	public void setPackageVersion(String packageVersion) {
		this.packageVersion = packageVersion;
	}
}
