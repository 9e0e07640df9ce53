package com.torvilor.avcontroller.discovery.bonjour;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IPs whose devices report a model without product mapping. Discovery skips them until the
 * program restarts.
 */
public class DiscoverBlackUtil {
    private static final Set<String> black = ConcurrentHashMap.newKeySet();

    public static boolean isBlack(String ip) {
        return ip != null && black.contains(ip);
    }

    public static void addBlack(String ip) {
        if (ip != null) {
            black.add(ip);
        }
    }
}
