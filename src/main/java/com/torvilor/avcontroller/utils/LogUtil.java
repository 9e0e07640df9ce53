/*
 * Shortens repeated log text by returning an MD5 hash with the text only the first time that hash
 * is seen. Hashes go into a static concurrent set shared by all callers and threads. The @Init
 * method starts a single-thread scheduler that empties the set at once and then every 30 minutes,
 * after which each value is returned in full one more time.
 */
package com.torvilor.avcontroller.utils;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.noear.solon.annotation.Component;
import org.noear.solon.annotation.Init;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Component
public class LogUtil {

    private static Set<String> logcache = ConcurrentHashMap.newKeySet();

    private ScheduledExecutorService scheduled = Executors.newScheduledThreadPool(1);

    private static Logger LOG = LoggerFactory.getLogger(LogUtil.class);


    public static String getLogString(String value) {
        String md5 = MD5Utils.stringToMD5(value);
        // add is false when the hash is already present, so a second call with the same text
        // before the next clear gets back only the hash.
        if (!logcache.add(md5)) {
            return md5;
        } else {
            return md5 + "," + value;
        }
    }

    public static void cleanLogcache() {
        logcache.clear();
        LOG.info("clean log cache");
    }

    @Init
    public void  regularCleaning() {
        // With a fixed delay, each clear starts 30 minutes after the previous one ends. The catch
        // keeps an exception from cancelling later runs, because a scheduled task that throws is
        // never run again.
        scheduled.scheduleWithFixedDelay( () -> {
            try {
                cleanLogcache();
            } catch (Exception e) {
            }

        },0,30,TimeUnit.MINUTES);

    }

}
