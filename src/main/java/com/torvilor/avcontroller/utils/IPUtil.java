package com.torvilor.avcontroller.utils;

public class IPUtil {

    /** "a.b.c.d" as an unsigned 32-bit number, e.g. "192.168.1.1" gives 3232235777. */
    public static long ipToLong(String ip) {
        String[] parts = ip.trim().split("\\.");
        if (parts.length != 4) {
            throw new IllegalArgumentException("not an IPv4 address: " + ip);
        }
        long v = 0;
        for (String p : parts) {
            int b = Integer.parseInt(p);
            if (b < 0 || b > 255) {
                throw new IllegalArgumentException("not an IPv4 address: " + ip);
            }
            v = v << 8 | b;
        }
        return v;
    }

    public static String longToIP(long v) {
        return (v >> 24 & 255) + "." + (v >> 16 & 255) + "." + (v >> 8 & 255) + "." + (v & 255);
    }

    /** Whether ip lies in the subnet of subnetIp with the dotted mask; false if any of them is missing or malformed. */
    public static boolean isIpAddressInSubnet(String ip, String subnetIp, String mask) {
        try {
            long m = ipToLong(mask);
            return (ipToLong(ip) & m) == (ipToLong(subnetIp) & m);
        } catch (RuntimeException e) {
            return false;
        }
    }
}
