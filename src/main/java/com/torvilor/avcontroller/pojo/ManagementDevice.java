/*
 * Mutable description of one managed switch's addressing and identity: DHCP client and server
 * flags, static-IP and management flags, VLAN, IP, mask, gateway, model, system name, MAC, serial,
 * an attached Dhcp object and the owning site. Getters and setters pass values straight through
 * with no checks, and toString gathers most of them into one diagnostic string.
 */
package com.torvilor.avcontroller.pojo;

public class ManagementDevice {
    /**
     * These fields have no access modifier, so any class in this package can read or write them
     * directly without going through the setters.
     */
    Boolean dHCPClient;
    Boolean dHCPServer;
    /**
     * Boolean wrappers start as null, so a caller that unboxes a getter's result into a plain
     * boolean before the flag is set gets a NullPointerException.
     */
    Boolean staticIp;
    Boolean management;
    int vlan;
    int protocolType;
    String ip;
    String mask;
    String gateway;
    String switchModel;
    String systemName;
    String macAddress;
    String serial;
    Dhcp dhcpInfo;
    long siteId;
    /**
     * Both counters start explicitly at 0, the same as the int default, and only their setters
     * change them.
     */
    int  stacking = 0;
    int tempWarning = 0;

    public Boolean getdHCPServer() {
        return dHCPServer;
    }

    public void setdHCPServer(Boolean dHCPServer) {
        this.dHCPServer = dHCPServer;
    }

    /**
     * Returns the stored Dhcp reference itself rather than a copy, so changes made through it are
     * seen by every holder of this device.
     */
    public Dhcp getDhcpInfo() {
        return dhcpInfo;
    }

    public void setDhcpInfo(Dhcp dhcpInfo) {
        this.dhcpInfo = dhcpInfo;
    }

    public Boolean getdHCPClient() {
        return dHCPClient;
    }

    public void setdHCPClient(Boolean dHCPClient) {
        this.dHCPClient = dHCPClient;
    }

    public Boolean getStaticIp() {
        return staticIp;
    }

    public void setStaticIp(Boolean staticIp) {
        this.staticIp = staticIp;
    }

    public Boolean getManagement() {
        return management;
    }

    public void setManagement(Boolean management) {
        this.management = management;
    }

    public int getVlan() {
        return vlan;
    }

    public void setVlan(int vlan) {
        this.vlan = vlan;
    }

    public int getProtocolType() {
        return protocolType;
    }

    public void setProtocolType(int protocolType) {
        this.protocolType = protocolType;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getMask() {
        return mask;
    }

    public void setMask(String mask) {
        this.mask = mask;
    }

    public String getGateway() {
        return gateway;
    }

    public void setGateway(String gateway) {
        this.gateway = gateway;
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

    public String getMacAddress() {
        return macAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public int getStacking() {
        return stacking;
    }

    public void setStacking(int stacking) {
        this.stacking = stacking;
    }

	public int getTempWarning() {
		return tempWarning;
	}

	public void setTempWarning(int tempWarning) {
		this.tempWarning = tempWarning;
	}

	@Override
	public String toString() {
		// Each plain field is printed twice, once directly and once through its getter, and the
		// string also carries getClass(), Object's identity hashCode() and Object's own
		// toString(), since this class overrides neither hashCode nor equals; dHCPServer, dhcpInfo
		// and serial are not printed at all.
		return "ManagementDevice [dHCPClient=" + dHCPClient + ", staticIp=" + staticIp + ", management=" + management
				+ ", vlan=" + vlan + ", protocolType=" + protocolType + ", ip=" + ip + ", mask=" + mask + ", gateway="
				+ gateway + ", switchModel=" + switchModel + ", systemName=" + systemName + ", macAddress="
				+ macAddress + ", getdHCPClient()=" + getdHCPClient() + ", getStaticIp()=" + getStaticIp()
				+ ", getManagement()=" + getManagement() + ", getVlan()=" + getVlan() + ", getProtocolType()="
				+ getProtocolType() + ", getIp()=" + getIp() + ", getMask()=" + getMask() + ", getGateway()="
				+ getGateway() + ", getSwitchModel()=" + getSwitchModel() + ", getSystemName()=" + getSystemName()
				+ ", getMacAddress()=" + getMacAddress() + ", getClass()=" + getClass() + ", hashCode()=" + hashCode()
				+ ", toString()=" + super.toString() + ",siteid=" + getSiteId()+ ", stacking=" + stacking + ", tempWarning=" + tempWarning + "]";
	}
    


}
