/*
 * Records one router's per-site state: serial, LAN id, token, session id and an onboarding status
 * code. It has plain accessors and a toString that prints every field.
 */
package com.torvilor.avcontroller.pojo;

public class RouterHistory {

  private Long siteId;
  private String serial;
  /**
   * Integer rather than int, so an unset LAN id stays null, while onboardedStatus below is
   * primitive and defaults to 0.
   */
  private Integer lanId;
  private String token;
  private String sessionId;
  private int onboardedStatus;

  public Long getSiteId() {
    return siteId;
  }

  public void setSiteId(Long siteId) {
    this.siteId = siteId;
  }

  public String getSerial() {
    return serial;
  }

  public void setSerial(String serial) {
    this.serial = serial;
  }

  public Integer getLanId() {
    return lanId;
  }

  public void setLanId(Integer lanId) {
    this.lanId = lanId;
  }

  public String getToken() {
    return token;
  }

  public void setToken(String token) {
    this.token = token;
  }

  public String getSessionId() {
    return sessionId;
  }

  public void setSessionId(String sessionId) {
    this.sessionId = sessionId;
  }

  public int getOnboardedStatus() {
    return onboardedStatus;
  }

  public void setOnboardedStatus(int onboardedStatus) {
    this.onboardedStatus = onboardedStatus;
  }

  @Override
  public String toString() {
    // Prints all six fields in declaration order, with string fields in single quotes, including
    // token and sessionId as held.
    return "RouterHistory{" +
            "siteId=" + siteId +
            ", serial='" + serial + '\'' +
            ", lanId=" + lanId +
            ", token='" + token + '\'' +
            ", sessionId='" + sessionId + '\'' +
            ", onboardedStatus=" + onboardedStatus +
            '}';
  }
}
