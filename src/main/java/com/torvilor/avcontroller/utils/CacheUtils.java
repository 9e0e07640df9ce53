/*
 * Keeps per-device state in static collections keyed by serial number, shared by every caller for
 * the life of the class: last offline status, lowest LAG port, LAG configuration, and the devices
 * that have a profile transfer in progress.
 */
package com.torvilor.avcontroller.utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CacheUtils {

    private static Map<String,Integer> deviceLagPortCache=new HashMap<>(); // min lag port per device
    private static Map<String,List<HashMap>> deviceLagConfigCache=new HashMap<>();
    private static Set<String> profileSendingCache=new HashSet<>(); // record whether sending profile data
    private static Map<String,Integer> deviceOfflineCache=new HashMap<>(); // last offline status per device

    /**
     * An unknown serial reads as 1 and is also recorded as 1, so the first call seeds the entry.
     */
    public static int getDeviceLastOffline(String sn){
        Integer last = 1;
        if(deviceOfflineCache.containsKey(sn)){
            last = deviceOfflineCache.get(sn);
        } else {
            deviceOfflineCache.put(sn,1);
        }
        return last;
    }

    public static void setDeviceLastOffline(String sn,int status){
        deviceOfflineCache.put(sn,status);
    }

    public static void addProfileSending(String serial){
        profileSendingCache.add(serial);
    }

    public static void removeProfileSending(String serial){
        profileSendingCache.remove(serial);
    }

    public static boolean isProfileSending(String serial){
        return profileSendingCache.contains(serial);
    }

    /**
     * Returns 9999 for an unknown serial without storing it; setMinLagPort stores the same value
     * for null, so both cases read the same.
     */
    public static Integer getMinLagPort(String sn){
        Integer integer = deviceLagPortCache.get(sn);
        if(integer==null){
            integer = 9999;
        }
        return integer;
    }

    public static void setMinLagPort(String sn,Integer lag){
        if(lag==null){
            lag = 9999;
        }
        deviceLagPortCache.put(sn,lag);
    }

    public static void setLagConfig(String serial,List<HashMap> lagConfig){
        deviceLagConfigCache.put(serial,lagConfig);
    }

    /**
     * Returns null when no configuration was stored for the serial.
     */
    public static List<HashMap> getLagConfig(String serial){
        return deviceLagConfigCache.get(serial);
    }

}
