/*
 * Adds a single device serial to the topology-for-profile request fields it inherits.
 */
package com.torvilor.avcontroller.dto.request;

public class TopologyForProfileOneReq extends TopologyForProfileReq {
     String serial;
     
    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    
}
