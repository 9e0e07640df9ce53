package com.torvilor.avcontroller.pojo;

/**
 * A row of table time_setting: the clock settings of a site. type selects how time is set;
 * sntpstr holds the SNTP server list as JSON.
 */
public class TimeSetting {
    private Long id;
    private Long siteId;
    private int type;
    private String time;
    private String timezone;
    private int timezoneDaylight;
    private String utc;
    private String sntpstr;
    private int daylight;

    public void setId(Long id) {
        this.id = id;
    }

    public Long getSiteId() {
        return siteId;
    }

    public int getType() {
        return type;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getTimezone() {
        return timezone;
    }

    public int getTimezoneDaylight() {
        return timezoneDaylight;
    }

    public String getUtc() {
        return utc;
    }

    public String getSntpstr() {
        return sntpstr;
    }

    public void setSntpstr(String sntpstr) {
        this.sntpstr = sntpstr;
    }

    public int getDaylight() {
        return daylight;
    }
}
