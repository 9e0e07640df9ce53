/*
 * Extends TimeSetting so that storing the SNTP text also parses it into a list of maps held in
 * sntp.
 */
package com.torvilor.avcontroller.dto;

import com.torvilor.avcontroller.pojo.TimeSetting;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;

public class TimeSettingDTO extends TimeSetting {
    private Object sntp;

    public void parseSntp() {
        // An empty or null string leaves sntp as it was rather than clearing it. A parse failure
        // prints the stack trace and also leaves sntp unchanged.
        if (!StringUtil.isEmpty(getSntpstr())) {
            try {
                // The target type is the class of an anonymous ArrayList<Map> subclass, passed to
                // ONode.deserialize.
                List<Map> sntps = ONode.deserialize(getSntpstr(), new ArrayList<Map>() {
                }.getClass());
                this.setSntp(sntps);
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }

    @Override
    public void setSntpstr(String sntpstr) {
        // The superclass stores the raw text before parsing, so getSntpstr returns the new value
        // even if parsing fails.
        super.setSntpstr(sntpstr);
        this.parseSntp();
    }

    public Object getSntp() {
        return sntp;
    }

    public void setSntp(Object sntp) {
        this.sntp = sntp;
    }

    @Override
    public String toString() {
        return "TimeSettingDTO{" +
                "sntp=" + sntp +
                '}';
    }
}
