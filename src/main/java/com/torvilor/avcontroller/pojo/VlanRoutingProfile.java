/*
 * Holds one VLAN's settings as a mutable bean: its id, address and mask strings, display name and
 * color, profile name and type, a routing flag, and six lists of integer port or LAG numbers split
 * into tagged, untagged and other groups. Each field is read and written only through its plain
 * getter and setter, with no checks or defaults beyond Java's own.
 */
package com.torvilor.avcontroller.pojo;

import java.util.List;

public class VlanRoutingProfile {
	/**
	 * Starts at 0, and routing at false, until set; the class has only the implicit no-argument
	 * constructor.
	 */
	private int vlanId;
	/**
	 * Address and mask are kept as the strings given; nothing here parses or checks their format.
	 */
	private String ipAddr;
	private String ipMask;
	private String name;
	private String color;
	private String profileName;
	private String profileType;
	private boolean routing;
	/**
	 * Each list stays null until its setter runs, so callers must handle a null return from its
	 * getter.
	 */
	private List<Integer> assignedUntagPort;
	private List<Integer> assignedtagPort;
	private List<Integer> assignedTagLag;
	private List<Integer> assignedUnTagLag;
	private List<Integer> assignedShureLearnPort;
	private List<Integer> shureDevicePort;
	public int getVlanId() {
		return vlanId;
	}
	public void setVlanId(int vlanId) {
		this.vlanId = vlanId;
	}
	public String getIpAddr() {
		return ipAddr;
	}
	public void setIpAddr(String ipAddr) {
		this.ipAddr = ipAddr;
	}
	public String getIpMask() {
		return ipMask;
	}
	public void setIpMask(String ipMask) {
		this.ipMask = ipMask;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getColor() {
		return color;
	}
	public void setColor(String color) {
		this.color = color;
	}
	public String getProfileName() {
		return profileName;
	}
	public void setProfileName(String profileName) {
		this.profileName = profileName;
	}
	public String getProfileType() {
		return profileType;
	}
	public void setProfileType(String profileType) {
		this.profileType = profileType;
	}
	public boolean isRouting() {
		return routing;
	}
	public void setRouting(boolean routing) {
		this.routing = routing;
	}
	public List<Integer> getAssignedUntagPort() {
		// Returns the stored list itself, not a copy, so changes a caller makes to it alter this
		// profile.
		return assignedUntagPort;
	}
	public void setAssignedUntagPort(List<Integer> assignedUntagPort) {
		// Keeps the caller's list reference, so later edits to that list show up here too.
		this.assignedUntagPort = assignedUntagPort;
	}
	public List<Integer> getAssignedtagPort() {
		return assignedtagPort;
	}
	public void setAssignedtagPort(List<Integer> assignedtagPort) {
		this.assignedtagPort = assignedtagPort;
	}
	public List<Integer> getAssignedTagLag() {
		return assignedTagLag;
	}
	public void setAssignedTagLag(List<Integer> assignedTagLag) {
		this.assignedTagLag = assignedTagLag;
	}
	public List<Integer> getAssignedUnTagLag() {
		return assignedUnTagLag;
	}
	public void setAssignedUnTagLag(List<Integer> assignedUnTagLag) {
		this.assignedUnTagLag = assignedUnTagLag;
	}
	public List<Integer> getAssignedShureLearnPort() {
		return assignedShureLearnPort;
	}
	public void setAssignedShureLearnPort(List<Integer> assignedShureLearnPort) {
		this.assignedShureLearnPort = assignedShureLearnPort;
	}
	public List<Integer> getShureDevicePort() {
		return shureDevicePort;
	}
	public void setShureDevicePort(List<Integer> shureDevicePort) {
		this.shureDevicePort = shureDevicePort;
	}
	
	
}
