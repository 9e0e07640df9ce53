/*
 * Mutable per-port snapshot of link traffic for one named device at a site, holding transmit and
 * receive bitrate, bandwidth utilisation, error counts and dropped-packet counts side by side,
 * plus an integer error flag. Callers fill it through the no-argument constructor and the setters
 * in any order. No field is checked or derived from another, and toString is the only method that
 * reads them all together.
 */
package com.torvilor.avcontroller.pojo;

public class LinkPortMonitor {
    /**
     * Nullable identifier that only setId writes and only toString reads within this class; it
     * stays null until set.
     */
    private Long id;
    private long siteId;
    private String deviceName;
    private String deviceModel;
    private String serial;
    private String portName;
    private int portId;
    private int rootPortNum;
    /**
     * Boxed so a missing bitrate can stay null, unlike the primitive utilisation and counter
     * fields beside it, which default to 0; toString prints a null bitrate as the text null.
     */
    private Double txBitrate;
    private int txBwUtil;
    private long txErrors;
    private long txDroppedPackets;

    /**
     * The receive side mirrors the transmit fields one for one, with the same null and zero
     * defaults.
     */
    private Double rxBitrate;
    private int rxBwUtil;
    private long rxErrors;
    private long rxDroppedPackets;
    /**
     * Held as an int rather than a boolean, so any integer a caller sets is kept and printed as it
     * stands.
     */
    private int isErrorOccurred;

    /**
     * Leaves every object field null and every primitive at zero; siteId is a primitive long, so
     * an unset site reads as 0 rather than null.
     */
    public LinkPortMonitor() {
    }


    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public void setDeviceModel(String deviceModel) {
        this.deviceModel = deviceModel;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getPortName() {
        return portName;
    }

    public void setPortName(String portName) {
        this.portName = portName;
    }

    public int getPortId() {
        return portId;
    }

    public int getRootPortNum() {
        return rootPortNum;
    }

    public void setRootPortNum(int rootPortNum) {
        this.rootPortNum = rootPortNum;
    }

    public void setPortId(int portId) {
        this.portId = portId;
    }

    public Double getTxBitrate() {
        return txBitrate;
    }

    public void setTxBitrate(Double txBitrate) {
        this.txBitrate = txBitrate;
    }

    public int getTxBwUtil() {
        return txBwUtil;
    }

    public void setTxBwUtil(int txBwUtil) {
        this.txBwUtil = txBwUtil;
    }

    public long getTxErrors() {
        return txErrors;
    }

    public void setTxErrors(long txErrors) {
        this.txErrors = txErrors;
    }

    public long getTxDroppedPackets() {
        return txDroppedPackets;
    }

    public void setTxDroppedPackets(long txDroppedPackets) {
        this.txDroppedPackets = txDroppedPackets;
    }

    public Double getRxBitrate() {
        return rxBitrate;
    }

    public void setRxBitrate(Double rxBitrate) {
        this.rxBitrate = rxBitrate;
    }

    public int getRxBwUtil() {
        return rxBwUtil;
    }

    public void setRxBwUtil(int rxBwUtil) {
        this.rxBwUtil = rxBwUtil;
    }

    public long getRxErrors() {
        return rxErrors;
    }

    public void setRxErrors(long rxErrors) {
        this.rxErrors = rxErrors;
    }

    public long getRxDroppedPackets() {
        return rxDroppedPackets;
    }

    public void setRxDroppedPackets(long rxDroppedPackets) {
        this.rxDroppedPackets = rxDroppedPackets;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public int getIsErrorOccurred() {
        return isErrorOccurred;
    }

    public void setIsErrorOccurred(int isErrorOccurred) {
        this.isErrorOccurred = isErrorOccurred;
    }

    @Override
    public String toString() {
        // Field order here differs from declaration order: rootPortNum is printed before portName
        // and portId.
        return "LinkPortMonitor [id=" + id + ", siteId=" + siteId + ", deviceName=" + deviceName + ", deviceModel="
                + deviceModel + ", serial=" + serial + ", rootPortNum=" + rootPortNum + ", portName=" + portName
                + ", portId=" + portId + ", txBitrate=" + txBitrate + ", txBwUtil=" + txBwUtil + ", txErrors="
                + txErrors + ", txDroppedPackets=" + txDroppedPackets + ", rxBitrate=" + rxBitrate + ", rxBwUtil="
                + rxBwUtil + ", rxErrors=" + rxErrors + ", rxDroppedPackets=" + rxDroppedPackets + ", isErrorOccurred="
                + isErrorOccurred + "]";
    }

}
