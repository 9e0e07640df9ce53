/*
 * Carries threshold data for one switch port at a site. Drop-packet, error and
 * bandwidth-utilisation values are held as strings for the receive and transmit directions, and
 * each has its own int field named as its crossed marker. An overall crossed int, the port number,
 * a port identifier string and VLAN text are also held. The class only stores values and computes
 * or compares nothing, so the code that fills it must keep each metric and its crossed field
 * consistent.
 */
package com.torvilor.avcontroller.pojo;

public class ThresholdCrossedPort {
	private Long siteId;
	private String serial;
	/**
	 * Metric values are strings, so no numeric range, unit or parse is enforced at this level.
	 */
	private String inDropPkts;
	private String outDropPkts;
	/**
	 * Primitive int fields read 0 when never set, while the String metrics read null.
	 */
	private int inDropPktsCrossed;
	private int outDropPktsCrossed;
	private String rxError;
	private String txError;
	private int rxErrorCrossed;
	private int txErrorCrossed;
	private String rxBwUtil;
	private String txBwUtil;
	private int rxBwUtilCrossed;
	private int txBwUtilCrossed;
	private int thresholdCrossed;
	/**
	 * Plain int, so an instance that never had its port set reports port 0 rather than null.
	 */
	private int port;
	private String portUsp;
	private String vlans;
	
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
	
	
	
	public String getInDropPkts() {
		return inDropPkts;
	}
	public void setInDropPkts(String inDropPkts) {
		this.inDropPkts = inDropPkts;
	}
	public String getOutDropPkts() {
		return outDropPkts;
	}
	public void setOutDropPkts(String outDropPkts) {
		this.outDropPkts = outDropPkts;
	}

	public int getInDropPktsCrossed() {
		return inDropPktsCrossed;
	}
	public void setInDropPktsCrossed(int inDropPktsCrossed) {
		this.inDropPktsCrossed = inDropPktsCrossed;
	}
	public int getOutDropPktsCrossed() {
		return outDropPktsCrossed;
	}
	public void setOutDropPktsCrossed(int outDropPktsCrossed) {
		this.outDropPktsCrossed = outDropPktsCrossed;
	}
	
	public String getRxError() {
		return rxError;
	}
	public void setRxError(String rxError) {
		this.rxError = rxError;
	}
	public String getTxError() {
		return txError;
	}
	public void setTxError(String txError) {
		this.txError = txError;
	}
	public int getRxErrorCrossed() {
		return rxErrorCrossed;
	}
	public void setRxErrorCrossed(int rxErrorCrossed) {
		this.rxErrorCrossed = rxErrorCrossed;
	}
	public int getTxErrorCrossed() {
		return txErrorCrossed;
	}
	public void setTxErrorCrossed(int txErrorCrossed) {
		this.txErrorCrossed = txErrorCrossed;
	}
	public String getRxBwUtil() {
		return rxBwUtil;
	}
	public void setRxBwUtil(String rxBwUtil) {
		this.rxBwUtil = rxBwUtil;
	}
	public String getTxBwUtil() {
		return txBwUtil;
	}
	public void setTxBwUtil(String txBwUtil) {
		this.txBwUtil = txBwUtil;
	}
	public int getRxBwUtilCrossed() {
		return rxBwUtilCrossed;
	}
	public void setRxBwUtilCrossed(int rxBwUtilCrossed) {
		this.rxBwUtilCrossed = rxBwUtilCrossed;
	}
	public int getTxBwUtilCrossed() {
		return txBwUtilCrossed;
	}
	public void setTxBwUtilCrossed(int txBwUtilCrossed) {
		this.txBwUtilCrossed = txBwUtilCrossed;
	}
	public int getPort() {
		return port;
	}
	public void setPort(int port) {
		this.port = port;
	}
	public String getportUsp() {
		return portUsp;
	}
	public void setportUsp(String portUsp) {
		this.portUsp = portUsp;
	}
	/**
	 * Private, so the overall crossed value can be written from outside through the public setter
	 * but read only inside this class.
	 */
	private int getThresholdCrossed() {
		return thresholdCrossed;
	}
	public void setThresholdCrossed(int thresholdCrossed) {
		this.thresholdCrossed = thresholdCrossed;
	}
	/**
	 * Private as well: outside code can set the VLAN text but cannot read it back through this
	 * class.
	 */
	private String getVlans() {
		return vlans;
	}
	public void setVlans(String vlans) {
		this.vlans = vlans;
	}


}
