// Small stand-in for the ssdp-client members this project calls, written from the callers; not the library.
package io.resourcepool.ssdp.client.util;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Utils {

    /** The interfaces that are up, not loopback and able to multicast. */
    public static List<NetworkInterface> getMulticastInterfaces() throws SocketException {
        List<NetworkInterface> res = new ArrayList<>();
        for (NetworkInterface n : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (n.isUp() && !n.isLoopback() && n.supportsMulticast()) {
                res.add(n);
            }
        }
        return res;
    }
}
