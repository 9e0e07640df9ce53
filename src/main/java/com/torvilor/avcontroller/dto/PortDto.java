/*
 * Holds a port's id, unit, slot and number, all 0 by default, and formats them for display by
 * switch model.
 */
package com.torvilor.avcontroller.dto;

public class PortDto {

  int portId = 0;
  int unit = 0;
  int slot = 0;
  int port = 0;

  public int getPortId() {
    return portId;
  }

  public void setPortId(int portId) {
    this.portId = portId;
  }

  public int getUnit() {
    return unit;
  }

  public void setUnit(int unit) {
    this.unit = unit;
  }

  public int getSlot() {
    return slot;
  }

  public void setSlot(int slot) {
    this.slot = slot;
  }

  public int getPort() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }
  
  /**
   * model must be non-null; an M43 prefix gives unit/slot/port, e.g. 1/0/5, and any other model
   * just the port, 5.
   */
  public String getPortStr(String model) {
    if( model.startsWith("M43") )
      return unit + "/" + slot + "/" + port;
    else
      return port + "";
  }

}
