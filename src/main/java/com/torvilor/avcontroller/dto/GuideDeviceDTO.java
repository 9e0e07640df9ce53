/*
 * Carries one device's details: identity strings such as model, system name, sn, MAC and IP
 * address, firmware and agent versions, two password strings, integer flags, an input type, a
 * device type, a boolean ignore setting and region, country and country-code strings. Fields are
 * independent and mutable, read and written through paired getters and setters with no validation,
 * so callers can fill them in any order. toString is the only member that reads them together.
 */
package com.torvilor.avcontroller.dto;

/** 这是配置向导中用到的设备的dto表示 */
public class GuideDeviceDTO {

  /**
   * needUpgrade, needInputPsd, defaultPassword and sitePassword are package-private ints starting
   * at 0, so same-package code can read or change them without the accessors, and an untouched
   * flag reads as 0.
   */
  int needUpgrade = 0;

  int needInputPsd = 0;
  int defaultPassword = 0;
  int sitePassword = 0;
  private String switchModel;
  private String systemName;
  private String sn;
  private String macAddress;
  private String ipAddress;
  private String fwVersion;
  private String password;

  /**
   * A String kept apart from the int sitePassword; setting one leaves the other unchanged.
   */
  private String sitePwd;

  /** AV agent version */
  private String avVersion;

  /**
   * Starts at 0 like the flags above; the setter has no range check, so any int is stored.
   */
  private int inputtype = 0;

  private String deviceType;

  /**
   * Boolean field whose name keeps the is prefix; its accessors are isIgnoreAlreadyAPInstance and
   * setIgnoreAlreadyAPInstance, so JavaBeans-style tools see a property named
   * ignoreAlreadyAPInstance.
   */
  private boolean isIgnoreAlreadyAPInstance;

  /** region info */
  private String apRegion;

  /**
   * apCountry and apCountryCode are set separately from apRegion; nothing here keeps the three
   * consistent.
   */
  private String apCountry;
  private String apCountryCode;


  public int getInputtype() {
    return inputtype;
  }

  public void setInputtype(int inputtype) {
    this.inputtype = inputtype;
  }

  public String getAvVersion() {
    return avVersion;
  }

  public void setAvVersion(String avVersion) {
    this.avVersion = avVersion;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getSwitchModel() {
    return switchModel;
  }

  public void setSwitchModel(String switchModel) {
    this.switchModel = switchModel;
  }

  public String getSystemName() {
    return systemName;
  }

  public void setSystemName(String systemName) {
    this.systemName = systemName;
  }

  public int getNeedUpgrade() {
    return needUpgrade;
  }

  public void setNeedUpgrade(int needUpgrade) {
    this.needUpgrade = needUpgrade;
  }

  public int getNeedInputPsd() {
    return needInputPsd;
  }

  public void setNeedInputPsd(int needInputPsd) {
    this.needInputPsd = needInputPsd;
  }

  public int getDefaultPassword() {
    return defaultPassword;
  }

  public void setDefaultPassword(int defaultPassword) {
    this.defaultPassword = defaultPassword;
  }

  public int getSitePassword() {
    return sitePassword;
  }

  public void setSitePassword(int sitePassword) {
    this.sitePassword = sitePassword;
  }

  public String getSn() {
    return sn;
  }

  public void setSn(String sn) {
    this.sn = sn;
  }

  public String getMacAddress() {
    return macAddress;
  }

  public void setMacAddress(String macAddress) {
    this.macAddress = macAddress;
  }

  public String getIpAddress() {
    return ipAddress;
  }

  public void setIpAddress(String ipAddress) {
    this.ipAddress = ipAddress;
  }

  public String getFwVersion() {
    return fwVersion;
  }

  public void setFwVersion(String fwVersion) {
    this.fwVersion = fwVersion;
  }

  public String getDeviceType() {
    return deviceType;
  }

  public void setDeviceType(String deviceType) {
    this.deviceType = deviceType;
  }

  public String getSitePwd() {
    return sitePwd;
  }

  public void setSitePwd(String sitePwd) {
    this.sitePwd = sitePwd;
  }

  public boolean isIgnoreAlreadyAPInstance() {
    return isIgnoreAlreadyAPInstance;
  }

  public void setIgnoreAlreadyAPInstance(boolean ignoreAlreadyAPInstance) {
    isIgnoreAlreadyAPInstance = ignoreAlreadyAPInstance;
  }

  public String getApRegion() {
    return apRegion;
  }

  public void setApRegion(String apRegion) {
    this.apRegion = apRegion;
  }

  public String getApCountry() {
    return apCountry;
  }

  public void setApCountry(String apCountry) {
    this.apCountry = apCountry;
  }

  public String getApCountryCode() {
    return apCountryCode;
  }

  public void setApCountryCode(String apCountryCode) {
    this.apCountryCode = apCountryCode;
  }

  /**
   * Prints every field in declaration order; string fields are wrapped in single quotes, so a null
   * model appears as switchModel='null', while int and boolean fields appear bare.
   */
  @Override
  public String toString() {
    return "GuideDeviceDTO{" +
            "needUpgrade=" + needUpgrade +
            ", needInputPsd=" + needInputPsd +
            ", defaultPassword=" + defaultPassword +
            ", sitePassword=" + sitePassword +
            ", switchModel='" + switchModel + '\'' +
            ", systemName='" + systemName + '\'' +
            ", sn='" + sn + '\'' +
            ", macAddress='" + macAddress + '\'' +
            ", ipAddress='" + ipAddress + '\'' +
            ", fwVersion='" + fwVersion + '\'' +
            ", password='" + password + '\'' +
            ", sitePwd='" + sitePwd + '\'' +
            ", avVersion='" + avVersion + '\'' +
            ", inputtype=" + inputtype +
            ", deviceType='" + deviceType + '\'' +
            ", isIgnoreAlreadyAPInstance=" + isIgnoreAlreadyAPInstance +
            ", apRegion='" + apRegion + '\'' +
            ", apCountry='" + apCountry + '\'' +
            ", apCountryCode='" + apCountryCode + '\'' +
            '}';
  }
}
