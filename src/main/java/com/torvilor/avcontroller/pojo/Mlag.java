/*
 * Mutable record of one pairing of two devices at a site under a domain number. It keeps each
 * device's serial and peer link list as plain strings, along with an integer type and a secondary
 * serial. Accessors pass values through unchanged, and toString prints them all in declaration
 * order.
 */
package com.torvilor.avcontroller.pojo;

public class Mlag {
    /**
     * Only id is boxed, so it alone can be null; siteId, domainId and mlagType start at 0 until
     * set.
     */
    private Long id;
    private long siteId;
    private long domainId;
    private String dev1Serial;
    private String dev2Serial;
    /**
     * Stored as a single String with no parsing here; whatever format the caller writes is
     * returned and printed as it stands.
     */
    private String dev1PeerLinkList;
    private String dev2PeerLinkList;
    private int mlagType;
    /**
     * Nothing in this class checks that secondarySerial matches dev1Serial or dev2Serial.
     */
    private String secondarySerial;


    public long getSiteId() {
        return siteId;
    }

    public void setSiteId(long siteId) {
        this.siteId = siteId;
    }

    public long getDomainId() {
        return domainId;
    }

    public void setDomainId(long domainId) {
        this.domainId = domainId;
    }

    public String getDev1Serial() {
        return dev1Serial;
    }

    public void setDev1Serial(String dev1Serial) {
        this.dev1Serial = dev1Serial;
    }

    public String getDev2Serial() {
        return dev2Serial;
    }

    public void setDev2Serial(String dev2Serial) {
        this.dev2Serial = dev2Serial;
    }

    public String getDev1PeerLinkList() {
        return dev1PeerLinkList;
    }

    public void setDev1PeerLinkList(String dev1PeerLinkList) {
        this.dev1PeerLinkList = dev1PeerLinkList;
    }

    public String getDev2PeerLinkList() {
        return dev2PeerLinkList;
    }

    public void setDev2PeerLinkList(String dev2PeerLinkList) {
        this.dev2PeerLinkList = dev2PeerLinkList;
    }

    public int getMlagType() {
        return mlagType;
    }

    public void setMlagType(int mlagType) {
        this.mlagType = mlagType;
    }

    public String getSecondarySerial() {
        return secondarySerial;
    }

    public void setSecondarySerial(String secondarySerial) {
        this.secondarySerial = secondarySerial;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "Mlag [id=" + id + ", siteId=" + siteId + ", domainId=" + domainId + ", dev1Serial=" + dev1Serial
                + ", dev2Serial=" + dev2Serial + ", dev1PeerLinkList=" + dev1PeerLinkList + ", dev2PeerLinkList="
                + dev2PeerLinkList + ", mlagType=" + mlagType + ", secondarySerial=" + secondarySerial + "]";
    }

}
