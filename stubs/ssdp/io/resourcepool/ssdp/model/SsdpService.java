// Small stand-in for the ssdp-client members this project calls, written from the callers; not the library.
package io.resourcepool.ssdp.model;

import java.net.InetAddress;

/** One search reply: its USN and LOCATION headers and the address it came from. */
public class SsdpService {
    private final String serialNumber;
    private final String location;
    private final InetAddress remoteIp;
    private long time;

    public SsdpService(String serialNumber, String location, InetAddress remoteIp) {
        this.serialNumber = serialNumber;
        this.location = location;
        this.remoteIp = remoteIp;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public String getLocation() {
        return location;
    }

    public InetAddress getRemoteIp() {
        return remoteIp;
    }

    public void setTime(long time) {
        this.time = time;
    }
}
