/*
 * Groups three lists of Integer values named tagged, untagged and assignedPort. Each starts as an
 * empty ArrayList, so getters return a non-null list until a setter stores null. Setters keep the
 * caller's list and getters hand back the live one, so callers can add to it in place.
 */
package com.torvilor.avcontroller.dto;

import java.util.ArrayList;
import java.util.List;

public class ProfileVlanPort {

	private List<Integer> tagged=new ArrayList<Integer>();
	private List<Integer> untagged=new ArrayList<Integer>();
	private List<Integer> assignedPort=new ArrayList<Integer>();
	
	public void setTagged(List<Integer> tagged){
		this.tagged=tagged;
	}
	
	public List<Integer> getTagged(){
		return tagged;
	}

	public void setUntagged(List<Integer> untagged){
		this.untagged=untagged;
	}
	
	public List<Integer> getUntagged(){
		return untagged;
	}
	
	
	public void setAssignedPort(List<Integer> list){
		this.assignedPort=list;
	}
	
	public List<Integer> getAssignedPort(){
		return assignedPort;
	}

	@Override
	public String toString() {
		return "ProfileVlanPort [tagged=" + tagged + ", untagged=" + untagged + ", assignedPort=" + assignedPort + "]";
	}
	
	

}
