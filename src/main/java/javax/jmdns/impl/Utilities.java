package javax.jmdns.impl;

import com.torvilor.avcontroller.utils.InteAddressUtil;

public class Utilities {

    /** True for a dotted IPv4 address such as 192.168.1.10. */
    public static boolean isIpAddress(String ip) {
        return ip != null && InteAddressUtil.isIpv4Address(ip);
    }
}
