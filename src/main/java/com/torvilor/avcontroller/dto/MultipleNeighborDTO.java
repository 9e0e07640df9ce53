/*
 * Plain mutable holder of two ints, portId and c, each with a getter and setter.
 */
package com.torvilor.avcontroller.dto;

public class MultipleNeighborDTO {
  int portId;
  int c;

  public int getPortId() {
    return portId;
  }

  public void setPortId(int portId) {
    this.portId = portId;
  }

  public int getC() {
    return c;
  }

  public void setC(int c) {
    this.c = c;
  }
}
