/*
 * Pairs a device type name with a count, both reference types that stay null until set.
 */
package com.torvilor.avcontroller.dto;

public class Upgrading {
	String deviceType;
	Integer num;
	public String getDeviceType() {
		return deviceType;
	}
	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}
	public Integer getNum() {
		return num;
	}
	public void setNum(Integer num) {
		this.num = num;
	} 
}
