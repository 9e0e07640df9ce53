/*
 * Mutable row of per-port statistics for one switch at a site: bitrates with their percentages,
 * packet drops and errors in each direction, VLAN membership, power usage, link speed and status,
 * an error code, and an update time kept as text. Apart from the accessors, its one piece of logic
 * turns the comma-separated VLAN string into a list of integers on demand. The string is stored
 * and returned as written, and it is parsed afresh on each call.
 */
package com.torvilor.avcontroller.pojo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public class PortsWatchTable {

	private Long id;
	private Long siteId;
	private String switchName;
	private String switchSerial;
	private String portId;
	private String portStr;
	private String portName;
	private int rootPortNum;
	/**
	 * The bitrates, percentages and counters are primitives initialised to 0, so an unset value
	 * cannot be told from a measured zero; id, siteId and powerUsage are boxed and start null.
	 */
	private double txBitrate = 0;
	private int txBitratePercent = 0;
	private double rxBitrate = 0;
	private int rxBitratePercent = 0;
	private long txPacketDrop = 0;
	private long rxPacketDrop = 0;
	private long txError = 0;
	private long rxError = 0;
	private String updateTime;
	private String vlanIdList;
	private Double powerUsage;
	private String linkSpeed;
	private String linkStatus;
	private int errorCode;

	public PortsWatchTable() {
		super();
	}

	/**
	 * Fills only the identifying fields and the update time; portStr, portName, the counters, the
	 * VLAN list and the link details keep their defaults of null or 0 until set.
	 */
	public PortsWatchTable(Long siteId, String switchName, String switchSerial, String portId, String updateTime) {
		super();
		this.siteId = siteId;
		this.switchName = switchName;
		this.switchSerial = switchSerial;
		this.portId = portId;
		this.updateTime = updateTime;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getTxBitratePercent() {
		return txBitratePercent;
	}

	public void setTxBitratePercent(int txBitratePercent) {
		this.txBitratePercent = txBitratePercent;
	}

	public int getRxBitratePercent() {
		return rxBitratePercent;
	}

	public void setRxBitratePercent(int rxBitratePercent) {
		this.rxBitratePercent = rxBitratePercent;
	}

	public Double getPowerUsage() {
		return powerUsage;
	}

	public String getLinkSpeed() {
		return linkSpeed;
	}

	public String getLinkStatus() {
		return linkStatus;
	}

	public void setLinkStatus(String linkStatus) {
		this.linkStatus = linkStatus;
	}

	public void setLinkSpeed(String linkSpeed) {
		this.linkSpeed = linkSpeed;
	}

	public void setPowerUsage(Double powerUsage) {
		this.powerUsage = powerUsage;
	}

	public Long getSiteId() {
		return siteId;
	}

	public void setSiteId(Long siteId) {
		this.siteId = siteId;
	}

	public String getSwitchName() {
		return switchName;
	}

	public void setSwitchName(String switchName) {
		this.switchName = switchName;
	}

	public String getSwitchSerial() {
		return switchSerial;
	}

	public void setSwitchSerial(String switchSerial) {
		this.switchSerial = switchSerial;
	}

	public String getPortId() {
		return portId;
	}

	public void setPortId(String portId) {
		this.portId = portId;
	}

	public void setPortStr(String portStr) {
		this.portStr = portStr;
	}

	public String getPortStr() {
		return portStr;
	}

	public String getPortName() {
		return portName;
	}

	public void setPortName(String portName) {
		this.portName = portName;
	}

	public int getRootPortNum() {
		return rootPortNum;
	}

	public void setRootPortNum(int rootPortNum) {
		this.rootPortNum = rootPortNum;
	}

	public double getTxBitrate() {
		return txBitrate;
	}

	public void setTxBitrate(double txBitrate) {
		this.txBitrate = txBitrate;
	}

	public double getRxBitrate() {
		return rxBitrate;
	}

	public void setRxBitrate(double rxBitrate) {
		this.rxBitrate = rxBitrate;
	}

	public long getTxPacketDrop() {
		return txPacketDrop;
	}

	public void setTxPacketDrop(long txPacketDrop) {
		this.txPacketDrop = txPacketDrop;
	}

	public long getRxPacketDrop() {
		return rxPacketDrop;
	}

	public void setRxPacketDrop(long rxPacketDrop) {
		this.rxPacketDrop = rxPacketDrop;
	}

	public long getTxError() {
		return txError;
	}

	public void setTxError(long txError) {
		this.txError = txError;
	}

	public long getRxError() {
		return rxError;
	}

	public void setRxError(long rxError) {
		this.rxError = rxError;
	}

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getVlanIdList() {
		return vlanIdList;
	}

	public void setVlanIdList(String vlanIdList) {
		this.vlanIdList = vlanIdList; //vlan id will be a string of vlan id separated by , (Example: 1,20,30)
	}

	/**
	 * The non-empty result comes from Collectors.toList, which does not promise a mutable list or
	 * any particular list type, unlike the ArrayList returned in the empty case.
	 */
	public List<Integer> getVlanIdListAsList() throws NumberFormatException{
		// Null, empty or whitespace-only input gives a new empty ArrayList rather than an
		// exception, so callers can iterate the result without a null check.
		if (vlanIdList == null || vlanIdList.isBlank()) {
			return new ArrayList<Integer>();
		}
		// Example: "1,20,30" gives [1, 20, 30]. split drops a trailing comma, so "1,20," gives [1,
		// 20]. A space or an empty item, as in "1, 20" or "1,,20", reaches Integer.parseInt and
		// throws NumberFormatException.
		return Arrays.stream(vlanIdList.split(","))
				.map(Integer::parseInt)
				.collect(Collectors.toList());
	}

}
