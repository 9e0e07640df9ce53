/*
 * Bundles a site profile with either a SwitchConfigVlan or another profile's VLAN list, plus an
 * optional device, for callers that need them together.
 */
package com.torvilor.avcontroller.dto;

public class ProfilePortsDTO {
  SiteProfileDTO profile;
  SwitchConfigVlan vlan;
  DeviceDTO device;

  public ProfilePortsDTO(SiteProfileDTO profile, SwitchConfigVlan vlan, DeviceDTO device) {
    this.profile = profile;
    this.vlan = vlan;
    this.device = device;
  }

  /**
   * Copies the second profile's VLAN list into the first profile's vlans field, changing the
   * caller's profile object; both arguments must be non-null, and the vlan field stays null.
   */
  public ProfilePortsDTO(SiteProfileDTO profile, SiteProfileDTO vlan, DeviceDTO device) {
    this.profile = profile;
    this.profile.vlans = vlan.getVlans();
    this.device = device;
  }

  public DeviceDTO getDevice() {
    return device;
  }

  public void setDevice(DeviceDTO device) {
    this.device = device;
  }

  public ProfilePortsDTO() {

  }

  public ProfilePortsDTO(SiteProfileDTO profile, SwitchConfigVlan vlan) {
    this.profile = profile;
    this.vlan = vlan;
  }


  public SiteProfileDTO getProfile() {
    return profile;
  }

  public void setProfile(SiteProfileDTO profile) {
    this.profile = profile;
  }

  public SwitchConfigVlan getVlan() {
    return vlan;
  }

  public void setVlan(SwitchConfigVlan vlan) {
    this.vlan = vlan;
  }

  @Override
  public String toString() {
    return "ProfilePortsDTO [profile=" + profile + ", vlan=" + vlan + ", device=" + device + "]";
  }

}
