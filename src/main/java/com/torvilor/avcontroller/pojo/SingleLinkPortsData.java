/*
 * Holds a LAG flag, a LAG name map and a map from each device key to its set of ports.
 */
package com.torvilor.avcontroller.pojo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class SingleLinkPortsData {
  private HashMap<String, String> lagName;

  public HashMap<String, String> getLagName() {
    return lagName;
  }

  public void setLagName(HashMap<String, String> lagName) {
    this.lagName = lagName;
  }

  private boolean isLag = false;

  public boolean isLag() {
    return isLag;
  }

  public void setLag(boolean lag) {
    isLag = lag;
  }

  private HashMap<String, Set<String>> devicePortsList;

  public HashMap<String, Set<String>> getDevicePortsList() {
    return devicePortsList;
  }

  /**
   * Merges into the existing map and turns each list into a HashSet, so {"sw1": ["1","2","2"]}
   * becomes {"sw1": {"1","2"}}. A repeated key replaces its old set, and other keys stay.
   */
  public void setDevicePortsList(HashMap<String, List<String>> devicePortsList) {
    if (this.devicePortsList == null) {
      this.devicePortsList = new HashMap<>();
    }
    devicePortsList.forEach((key, value) -> {
      this.devicePortsList.put(key, new HashSet<>(value));
    });
  }

  /**
   * Returns the map's live key view and needs setDevicePortsList to have run first.
   */
  public Set<String> getDevices() {
    return devicePortsList.keySet();
  }

}
