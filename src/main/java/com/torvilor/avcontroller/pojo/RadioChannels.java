/*
 * Carries one radio's settings for a device identified by site id and serial: WLAN interface name,
 * radio status, operating mode, txPower, channel and channel width. All of these except the site
 * id are held as strings behind plain accessors.
 */
package com.torvilor.avcontroller.pojo;

public class RadioChannels {
	
	private Long siteId;
	private String serial;
	private String wlanType;
	private String radioStatus;
	private String operateMode;
	/**
	 * txPower, channel and channelWidth stay as text; no numeric parsing or range check happens
	 * here.
	 */
	private String txPower;
	private String channel;
	private String channelWidth;
	
	public RadioChannels() {}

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

	public String getWlanType() {
		return wlanType;
	}

	public void setWlanType(String wlanType) {
		this.wlanType = wlanType;
	}

	public String getRadioStatus() {
		return radioStatus;
	}

	public void setRadioStatus(String radioStatus) {
		this.radioStatus = radioStatus;
	}

	public String getOperateMode() {
		return operateMode;
	}

	public void setOperateMode(String operateMode) {
		this.operateMode = operateMode;
	}

	public String getTxPower() {
		return txPower;
	}

	public void setTxPower(String txPower) {
		this.txPower = txPower;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public String getChannelWidth() {
		return channelWidth;
	}

	public void setChannelWidth(String channelWidth) {
		this.channelWidth = channelWidth;
	}
   
	/**
	 * wlanType above is a free String, not this enum; WlanType.wlan1.name() yields the matching
	 * text "wlan1" when the two need to be bridged.
	 */
	public static enum WlanType {
		wlan0,
		wlan1,
		wlan2,
    }
}
