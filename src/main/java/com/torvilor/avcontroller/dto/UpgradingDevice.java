/*
 * Counts devices being upgraded, split into switch, AP, smart switch, router and other, all
 * starting at zero. The has* methods turn those counts into yes/no answers.
 */
package com.torvilor.avcontroller.dto;

public class UpgradingDevice {
	int switchNum;
	int apNum;
	int smartSwitchNum;
	int routerNum;
	int otherNum;
	
	public UpgradingDevice() {
		super();
		this.switchNum = 0;
		this.apNum = 0;
		this.smartSwitchNum = 0;
		this.routerNum = 0;
		this.otherNum = 0;
	}
	public int getSwitchNum() {
		return switchNum;
	}
	public void setSwitchNum(int switchNum) {
		this.switchNum = switchNum;
	}
	public int getApNum() {
		return apNum;
	}
	public void setApNum(int apNum) {
		this.apNum = apNum;
	}
	public int getSmartSwitchNum() {
		return smartSwitchNum;
	}
	public void setSmartSwitchNum(int smartSwitchNum) {
		this.smartSwitchNum = smartSwitchNum;
	}
	public int getRouterNum() {
		return routerNum;
	}
	public void setRouterNum(int routerNum) {
		this.routerNum = routerNum;
	}
	public int getOtherNum() {
		return otherNum;
	}
	public void setOtherNum(int otherNum) {
		this.otherNum = otherNum;
	}
	
	public boolean hasUpgradingDevice(){
		if(switchNum+apNum+routerNum+smartSwitchNum+apNum+otherNum > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Counts switch, router, smart switch and other devices together, so a positive smart switch
	 * or router count also makes this true, while APs alone do not.
	 */
	public boolean hasUpgradingSwitch(){
		if(switchNum+routerNum+smartSwitchNum+otherNum > 0)
			return true;
		else
			return false;
	}
	
	public boolean hasUpgradingAp(){
		if(apNum > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * Checks only smartSwitchNum, which is narrower than hasUpgradingSwitch.
	 */
	public boolean hasUpgradingSmartSwitch(){
		if(smartSwitchNum > 0)
			return true;
		else
			return false;
	}
		
}
