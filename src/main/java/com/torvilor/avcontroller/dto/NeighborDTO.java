/*
 * Builds one row describing a neighbor entry on a switch port from a Neighbor record, an optional
 * Device for the switch and an optional SiteProfile. The main constructor copies host, port,
 * address, VLAN and bit-rate data and derives a display name, a normalized switch type, a numeric
 * IP and a network-profile label; the no-argument constructor plus setters let callers fill a row
 * by hand. Equality and hashing depend on ipAddress alone, so a set of these rows keeps one entry
 * per address.
 */
package com.torvilor.avcontroller.dto;

import com.torvilor.avcontroller.pojo.Device;
import com.torvilor.avcontroller.pojo.Neighbor;
import com.torvilor.avcontroller.pojo.SiteProfile;
import com.torvilor.avcontroller.upgrade.UpgradeCheck;
import com.torvilor.avcontroller.utils.IPUtil;

import java.util.Objects;

import org.noear.snack.core.utils.StringUtil;

public class NeighborDTO {
  Long id;
  String switchName;
  String host;

  String port;
  String macAddress;
  /**
   * networkProfile starts empty; the main constructor always replaces it with the profile's name,
   * Data, Audio or N/A.
   */
  String networkProfile = "";
  int vlanId = 0;
  String ipAddress;
  /**
   * Numeric form of ipAddress from IPUtil.ipToLong; it stays 0 when the address is null or empty,
   * and setIpAddress does not update it.
   */
  long ipNum = 0;
  String remotePortId;


  String bitRateUp;
  String bitRateDown;
  /**
   * Starts true, so a row built without a Device shows status true.
   */
  boolean status = true;

  int clientType = 0;
  String model = "";
  String fwVersion = "";
  String deviceType = "";
  String switchType = "";

  int unit;
  int  slot;
  int portNum;
  String source;
  String clientSerial;

  String serial;

  @Override
  public boolean equals(Object o) {
    if (this == o)
      return true;
    if (o == null || getClass() != o.getClass())
      return false;

    NeighborDTO that = (NeighborDTO) o;
    // Equal when ipAddress matches ignoring case. Two null ipAddress values are equal.
    return Objects.equals(ipAddress == null ? null : ipAddress.toUpperCase(),
        that.ipAddress == null ? null : that.ipAddress.toUpperCase());
  }

  @Override
  public int hashCode() {
    // Uses only the uppercased ipAddress, as equals does. A null ipAddress hashes to 0.
    return Objects.hashCode(ipAddress == null ? null : ipAddress.toUpperCase());
  }

  /**
   * neighbor must be non-null; d and profile may be null.
   */
  public NeighborDTO(Neighbor neighbor, Device d, SiteProfile profile) {
    this.id = neighbor.getId();
    // With a Device, switchName is its system name or, if that is empty, its serial; status is
    // true only when the device status is 1.
    if (d != null) {
      this.serial = d.getSerial();
      this.switchName =
          StringUtil.isEmpty(d.getSystemName()) ? d.getSerial() : d.getSystemName();
      this.status = (d.getStatus() == 1);
      // getProduct must return non-null here. Any product starting with M4250 in any case
      // collapses to M4250, e.g. m4250x becomes M4250; other products are only uppercased.
      this.switchType = UpgradeCheck.getProduct(d.getSwitchModel());
      if (this.switchType.toUpperCase().startsWith("M4250"))
        this.switchType = "M4250";
      else
        this.switchType = this.switchType.toUpperCase();
    }else{
      // Without a Device, serial stays null and switchType stays empty, so the M4250 branches
      // below are skipped and the non-M4250 profile rule applies.
      this.switchName =  neighbor.getSerial();
    }
    this.host = neighbor.getHostName();

    this.port = neighbor.getPortStr(); 
    this.portNum = neighbor.getPort();
    this.unit = neighbor.getUnit();
    this.slot = neighbor.getSlot();
    // On M4250 switches the port label is replaced by the bare port number, e.g. port 7 gives "7".
    if ("M4250".equalsIgnoreCase(this.switchType)) { 
      this.port = ""+portNum;
    } 
    this.macAddress = neighbor.getHostMacAddress();
    this.ipAddress = neighbor.getHostIpAddress();
    if (!StringUtil.isEmpty(this.ipAddress)) {
      this.ipNum = IPUtil.ipToLong(this.ipAddress);
    }
    this.remotePortId = neighbor.getRemotePortId();
    this.clientType = neighbor.getClientType();

    this.model = neighbor.getModel();
    this.fwVersion = neighbor.getFirmwareVersion();
    this.deviceType = neighbor.getDeviceType();

    this.vlanId = neighbor.getVlanId();
    // Profile labelling needs a positive VLAN and a non-null profile; otherwise the label is N/A.
    if (this.vlanId > 0 && profile != null) {
      this.networkProfile = profile.getProfileName();
      
      // on non-M4250 switches with vlan type 1, name the profile after the matching vlan
      if (!this.switchType.equalsIgnoreCase("M4250")) {
          if(profile.getVlanType() ==1) {
              if(profile.getControlVlanId() == neighbor.getVlanId()) {
                  this.networkProfile = "Data";
              } else if(profile.getAudioVlanId() == neighbor.getVlanId()) {
                  this.networkProfile = "Audio";
              }
          }
      }
    } else {
      this.networkProfile = "N/A";
    }

    // Up takes the neighbor's outbound rate and down its inbound rate.
    this.bitRateUp = neighbor.getOutBitRate();
    this.bitRateDown = neighbor.getInBitRate();
    this.source = neighbor.getSource();

  }

  public NeighborDTO() {

  }

  public String getSource() {
    return source;
  }

  public void setSource(String source) {
    this.source = source;
  }

  public String getPort() {
    return port;
  }

  public void setPort(String port) {
    this.port = port;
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

  public int getPortNum() {
    return portNum;
  }

  public void setPortNum(int portNum) {
    this.portNum = portNum;
  }

  public boolean isStatus() {
    return status;
  }

  public void setStatus(boolean status) {
    this.status = status;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getSwitchName() {
    return switchName;
  }

  public void setSwitchName(String switchName) {
    this.switchName = switchName;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  public String getMacAddress() {
    // Returns "" when macAddress is null or empty, so callers never get null here.
    return StringUtil.isEmpty(macAddress) ? "" : macAddress;
  }

  public void setMacAddress(String macAddress) {
    this.macAddress = macAddress;
  }

  public String getNetworkProfile() {
    return networkProfile;
  }

  public void setNetworkProfile(String networkProfile) {
    this.networkProfile = networkProfile;
  }

  public int getVlanId() {
    return vlanId;
  }

  public void setVlanId(int vlanId) {
    this.vlanId = vlanId;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public String getRemotePortId() {
    return remotePortId;
  }

  public void setRemotePortId(String remotePortId) {
    this.remotePortId = remotePortId;
  }

  public String getBitRateUp() {
    return bitRateUp;
  }

  public void setBitRateUp(String bitRateUp) {
    this.bitRateUp = bitRateUp;
  }

  public String getBitRateDown() {
    return bitRateDown;
  }

  public void setBitRateDown(String bitRateDown) {
    this.bitRateDown = bitRateDown;
  }

  public int getClientType() {
    return clientType;
  }

  public void setClientType(int clientType) {
    this.clientType = clientType;
  }

  public String getModel() {
    return model;
  }

  public void setModel(String model) {
    this.model = model;
  }

  public String getFirmwareVersion() {
    return fwVersion;
  }

  public void setFirmwareVersion(String fwVersion) {
    this.fwVersion = fwVersion;
  }

  public String getDeviceType() {
    return deviceType;
  }

  public void setDeviceType(String deviceType) {
    this.deviceType = deviceType;
  }

  public String getSwitchType() {
    return switchType;
  }

  public void setSwitchType(String switchType) {
    this.switchType = switchType;
  }

  public String getSerial() {
    return serial;
  }

}
