/*
 * Records one send of a site profile to a device serial: a result code, send time and cost time,
 * with accessors and a toString.
 */
package com.torvilor.avcontroller.pojo;

public class SiteProfileSendTask {
    private Long id;

    private Long siteProfileId;

    /**
     * Primitive int, so an unset result reads 0, as does costTime; id, siteProfileId and sendTime
     * are Longs and stay null until set.
     */
    private int sendResult;

    private String serial;

    /**
     * Units of sendTime and costTime are not fixed by this class.
     */
    private Long sendTime;

    private int costTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSiteProfileId() {
        return siteProfileId;
    }

    public void setSiteProfileId(Long siteProfileId) {
        this.siteProfileId = siteProfileId;
    }

    public int getSendResult() {
        return sendResult;
    }

    public void setSendResult(int sendResult) {
        this.sendResult = sendResult;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public Long getSendTime() {
        return sendTime;
    }

    public void setSendTime(Long sendTime) {
        this.sendTime = sendTime;
    }

    public int getCostTime() {
        return costTime;
    }

    public void setCostTime(int costTime) {
        this.costTime = costTime;
    }

    @Override
    public String toString() {
        // Labels costTime as cost, so the printed text differs from the property name.
        return "SiteProfileSendTask{" +
                "id=" + id +
                ", siteProfileId=" + siteProfileId +
                ", sendResult=" + sendResult +
                ", serial='" + serial + '\'' +
                ", sendTime=" + sendTime +
                ", cost=" + costTime +
                '}';
    }
}
