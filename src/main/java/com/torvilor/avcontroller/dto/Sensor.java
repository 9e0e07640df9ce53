/*
 * Pairs an int unit with a list of SensorDetails; the list is null until setDetails is called and
 * is stored by reference.
 */
package com.torvilor.avcontroller.dto;

import java.util.List;

public class Sensor {

	private int unit;

	private List<SensorDetails> details;

	public void setUnit(int unit) {
		this.unit = unit;
	}

	public int getUnit() {
		return this.unit;
	}

	public void setDetails(List<SensorDetails> details) {
		this.details = details;
	}

	public List<SensorDetails> getDetails() {
		return this.details;
	}



}
