/*
 * Holds one MPSK key record: identifiers for the record, key, site and SSID, a VLAN number, SSID
 * and key names, a passphrase, an isolation type, a user count and an isGlobal flag. All fields
 * are mutable through getters and setters, and equals and hashCode use the same eleven fields, so
 * two instances match in hash-based collections only when every field matches.
 */
package com.torvilor.avcontroller.dto;

import java.util.Objects;

public class MPSK {
  /**
   * id is the one boxed field and may be null; the other numeric fields are primitives that
   * default to 0.
   */
  private Long id;
  private int mpskKeyId;
  private long siteId;
  private long ssidId;
  private int vlan;
  private String ssidName;
  private String keyName;
  private String passphrase;
  private int isolationType;
  private long noOfUsers;
  private int isGlobal;

  public void setId(Long id) {
    this.id = id;
  }

  public int getMpskKeyId() {
    return mpskKeyId;
  }

  public void setMpskKeyId(int mpskKeyId) {
    this.mpskKeyId = mpskKeyId;
  }

  public long getSiteId() {
    return siteId;
  }

  public void setSiteId(long siteId) {
    this.siteId = siteId;
  }

  public long getSsidId() {
    return ssidId;
  }

  public void setSsidId(long ssidId) {
    this.ssidId = ssidId;
  }

  public int getVlan() {
      return vlan;
  }

  public void setVlan(int vlan) {
    this.vlan = vlan;
  }

  public String getKeyName() {
    return keyName;
  }

  public void setKeyName(String keyName) {
    this.keyName = keyName;
  }

  public String getPassphrase() {
    return passphrase;
  }

  public void setPassphrase(String passphrase) {
    this.passphrase = passphrase;
  }

  public int getIsolationType() {
    return isolationType;
  }

  public void setIsolationType(int isolationType) {
    this.isolationType = isolationType;
  }

  public Long getId() {
    return id;
  }

  public String getSsidName() {
      return ssidName;
  }

  public void setSsidName(String ssidName) {
    this.ssidName = ssidName;
  }

  public long getNoOfUsers() {
    return noOfUsers;
  }

  public void setNoOfUsers(long noOfUsers) {
    this.noOfUsers = noOfUsers;
  }

  public int getIsGlobal() {
    return isGlobal;
  }

  public void setIsGlobal(int isGlobal) {
    this.isGlobal = isGlobal;
  }

  /**
   * Hashes the same fields equals compares, so changing any of them, passphrase included, after
   * the object is stored in a HashSet or used as a HashMap key leaves it under a stale hash.
   */
  @Override
  public int hashCode() {
    return Objects.hash(id, isGlobal, isolationType, keyName, mpskKeyId, noOfUsers, passphrase,
        siteId, ssidId, ssidName, vlan);
  }

  /**
   * Uses exact class matching, so a subclass instance never equals an MPSK; id and the strings go
   * through Objects.equals, so two null ids compare equal.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    MPSK other = (MPSK) obj;
    return Objects.equals(id, other.id) && isGlobal == other.isGlobal
        && isolationType == other.isolationType && Objects.equals(keyName, other.keyName)
        && mpskKeyId == other.mpskKeyId && noOfUsers == other.noOfUsers
        && Objects.equals(passphrase, other.passphrase) && siteId == other.siteId
        && ssidId == other.ssidId && Objects.equals(ssidName, other.ssidName)
        && vlan == other.vlan;
  }

  /**
   * Prints the fields from id to noOfUsers in declaration order.
   */
  @Override
  public String toString() {
    return "MPSK [id=" + id + ", mpskKeyId=" + mpskKeyId + ", siteId=" + siteId + ", ssidId="
        + ssidId + ", vlan=" + vlan + ", ssidName=" + ssidName + ", keyName=" + keyName
        + ", passphrase=" + passphrase + ", isolationType=" + isolationType + ", noOfUsers="
        + noOfUsers + "]";
  }


}
