/*
 * Holds one profile template as a plain mutable bean. It stores identity and site, category,
 * alias, type, description, a content string, a sharing flag and a status code. It also stores
 * default name and color values, each with a flag saying whether that default may be modified, a
 * default PTP switch with its own modify flag, and a multicast flag. Getters return fields as
 * stored, and setters overwrite them with no checks or conversions. Until set, object fields are
 * null, booleans false and status 0.
 */
package com.torvilor.avcontroller.pojo;

public class ProfileTemplate {

  private Long id;
  private String profileCategory;
  private String profileAlias;
  private String profileType;
  private String profileDesc;
  /**
   * Content is kept as one opaque string; nothing in this class parses or validates it.
   */
  private String profileContent;
  /**
   * Exposed through isShare and setShare, so bean-based tools see the property as share rather
   * than isShare.
   */
  private boolean isShare;
  private Long siteId;
  private int status;

  /**
   * Declared above the multicast field it reads; Java fields are class-scoped, so this order has
   * no effect.
   */
  public boolean isMulticast() {
    return multicast;
  }

  public void setMulticast(boolean multicast) {
    this.multicast = multicast;
  }

  private String defaultName;
  private String defaultColor;
  /**
   * The CanbeModify flags are stored alongside the defaults, but no setter here consults them, so
   * setDefaultName and setDefaultColor succeed regardless of the flags.
   */
  private boolean defaultNameCanbeModify;
  private boolean defaultColorCanbeModify;
  private boolean defaultPtpOn;
  private boolean defaultPtpCanbeModify;
  private boolean multicast;

  public boolean isDefaultPtpCanbeModify() {
    return defaultPtpCanbeModify;
  }

  public void setDefaultPtpCanbeModify(boolean defaultPtpCanbeModify) {
    this.defaultPtpCanbeModify = defaultPtpCanbeModify;
  }

  public String getDefaultName() {
    return defaultName;
  }

  public void setDefaultName(String defaultName) {
    this.defaultName = defaultName;
  }

  public boolean isDefaultPtpOn() {
    return defaultPtpOn;
  }

  public void setDefaultPtpOn(boolean defaultPtpOn) {
    this.defaultPtpOn = defaultPtpOn;
  }

  public String getDefaultColor() {
    return defaultColor;
  }

  public void setDefaultColor(String defaultColor) {
    this.defaultColor = defaultColor;
  }

  public boolean isDefaultNameCanbeModify() {
    return defaultNameCanbeModify;
  }

  public void setDefaultNameCanbeModify(boolean defaultNameCanbeModify) {
    this.defaultNameCanbeModify = defaultNameCanbeModify;
  }

  public boolean isDefaultColorCanbeModify() {
    return defaultColorCanbeModify;
  }

  public void setDefaultColorCanbeModify(boolean defaultColorCanbeModify) {
    this.defaultColorCanbeModify = defaultColorCanbeModify;
  }

  public int getStatus() {
    return status;
  }

  public void setStatus(int status) {
    this.status = status;
  }

  public String getProfileCategory() {
    return profileCategory;
  }

  public void setProfileCategory(String profileCategory) {
    this.profileCategory = profileCategory;
  }

  public String getProfileAlias() {
    return profileAlias;
  }

  public void setProfileAlias(String profileAlias) {
    this.profileAlias = profileAlias;
  }

  public Long getId() {
    return id;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public String getProfileType() {
    return profileType;
  }

  public void setProfileType(String profileType) {
    this.profileType = profileType;
  }

  public String getProfileDesc() {
    return profileDesc;
  }

  public void setProfileDesc(String profileDesc) {
    this.profileDesc = profileDesc;
  }

  public String getProfileContent() {
    return profileContent;
  }

  public void setProfileContent(String profileContent) {
    this.profileContent = profileContent;
  }

  public boolean isShare() {
    return isShare;
  }

  public void setShare(boolean share) {
    isShare = share;
  }

  public Long getSiteId() {
    return siteId;
  }

  public void setSiteId(Long siteId) {
    this.siteId = siteId;
  }
}
