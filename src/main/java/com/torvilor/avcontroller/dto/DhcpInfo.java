/*
 * Holds one set of DHCP settings as plain mutable fields: two integer codes, dhcpType and
 * dhcpServerEnabled, a pool given by start and end address strings, a lease time, router, relay,
 * domain name, a DNS type string, two DNS server strings and a sequentialIp value. Each field has
 * its own getter and setter with no checks and no links between fields, so callers may fill them
 * in any order. toString is the one method that reads them all together.
 */
package com.torvilor.avcontroller.dto;

public class DhcpInfo {
  /**
   * Left unset, the int fields dhcpType, dhcpServerEnabled and leaseTime read as 0, so a stored 0
   * cannot be told apart from a value never given.
   */
  private int dhcpType;
  private int dhcpServerEnabled;
  private String poolStart;
  private String poolEnd;
  private int leaseTime;
  private String defaultRouter;
  private String relayServer;
  private String domainName;
  private String dhcpDnsType;
  private String dns1;

  private String dns2;
  /**
   * Boxed Integer, unlike the int fields, so it stays null until set.
   */
  private Integer sequentialIp;


  public int getDhcpType() {
    return dhcpType;
  }

  public void setDhcpType(int dhcpType) {
    this.dhcpType = dhcpType;
  }

  public int getDhcpServerEnabled() {
    return dhcpServerEnabled;
  }

  public void setDhcpServerEnabled(int dhcpServerEnabled) {
    this.dhcpServerEnabled = dhcpServerEnabled;
  }

  public String getPoolStart() {
    return poolStart;
  }

  public void setPoolStart(String poolStart) {
    this.poolStart = poolStart;
  }

  public String getPoolEnd() {
    return poolEnd;
  }

  public void setPoolEnd(String poolEnd) {
    this.poolEnd = poolEnd;
  }

  public int getLeaseTime() {
    return leaseTime;
  }

  public void setLeaseTime(int leaseTime) {
    this.leaseTime = leaseTime;
  }

  public String getDefaultRouter() {
    return defaultRouter;
  }

  public void setDefaultRouter(String defaultRouter) {
    this.defaultRouter = defaultRouter;
  }

  public String getRelayServer() {
    return relayServer;
  }

  public void setRelayServer(String relayServer) {
    this.relayServer = relayServer;
  }

  public String getDomainName() {
    return domainName;
  }

  public void setDomainName(String domainName) {
    this.domainName = domainName;
  }



  public String getDhcpDnsType() {
    return dhcpDnsType;
  }

  public void setDhcpDnsType(String dhcpDnsType) {
    this.dhcpDnsType = dhcpDnsType;
  }

  public String getDns1() {
    return dns1;
  }

  public void setDns1(String dns1) {
    this.dns1 = dns1;
  }

  public String getDns2() {
    return dns2;
  }

  public void setDns2(String dns2) {
    this.dns2 = dns2;
  }

  public Integer getSequentialIp() {
    return sequentialIp;
  }

  public void setSequentialIp(Integer sequentialIp) {
    this.sequentialIp = sequentialIp;
  }


  /**
   * Lists all twelve fields in declaration order; unset strings and an unset sequentialIp print as
   * null.
   */
  @Override
  public String toString() {
    return "DhcpInfo [dhcpType=" + dhcpType + ", dhcpServerEnabled=" + dhcpServerEnabled
        + ", poolStart=" + poolStart + ", poolEnd=" + poolEnd + ", leaseTime=" + leaseTime
        + ", defaultRouter=" + defaultRouter + ", relayServer=" + relayServer + ", domainName="
        + domainName + ", dhcpDnsType=" + dhcpDnsType + ", dns1=" + dns1 + ", dns2=" + dns2
        + ", sequentialIp=" + sequentialIp + "]";
  }
}
