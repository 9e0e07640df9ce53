/*
 * Plain mutable holder pairing an integer unit with a usage string, each with its own getter and
 * setter.
 */
package com.torvilor.avcontroller.dto;

public class Memory {
  private int unit;
  private String usage;

  public void setUnit(int unit) {
    this.unit = unit;
  }

  public int getUnit() {
    return unit;
  }

  public void setUsage(String usage) {
    this.usage = usage;
  }

  public String getUsage() {
    return usage;
  }
}
