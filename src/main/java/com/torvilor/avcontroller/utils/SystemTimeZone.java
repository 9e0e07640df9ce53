/*
 * Reports the host time zone as the current time text, a GMT standard-offset label and a 0/1
 * daylight-saving flag. getSystemTimeZone first resets the JVM-wide default zone so it is detected
 * again, and getDLSStatusConfig then reads that zone through ZoneId.systemDefault. If any step
 * throws, the map falls back to GMT-08:00 with flag 0 and has no currentTime key.
 */
package com.torvilor.avcontroller.utils;

import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.zone.ZoneRules;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemTimeZone {
    private static Logger LOG = LoggerFactory.getLogger(SystemTimeZone.class);

    public static Map<String, Object> getSystemTimeZone() {
        HashMap<String, Object> systemTZMap = new HashMap<>();
        try{
            LOG.info("Curret timeZone.getDefault -> {}", TimeZone.getDefault());
            // Clearing user.timezone and the cached default makes the next TimeZone lookup derive
            // the zone from the operating system again. This changes the default for the whole
            // JVM, not just this method.
            System.getProperties().setProperty("user.timezone","");
            TimeZone.setDefault(null);
            LOG.info("TimeZone.getDefault after update-> {}", TimeZone.getDefault());
            ZonedDateTime now = ZonedDateTime.now();
            // 定义日期时间格式
            DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss z");
            // 格式化日期时间
            String formattedDateTime = now.format(formatter);

            ZoneRules zoneRules = now.getZone().getRules();
            //获取标准偏移
            ZoneOffset standardOffset = zoneRules.getStandardOffset(now.toInstant());
            //区域偏移
            String gmtOffset = standardOffset.getId();
            // UTC-equivalent offsets have the id "Z", which is rewritten so the label reads
            // GMT+00:00 like the others.
            if ("Z".equals(gmtOffset)) {
                gmtOffset = "+00:00";
            }
            // 1 if the time zone observes DST at any time in the coming year, 0 otherwise
            int isDaylightSaving = getDLSStatusConfig();

            systemTZMap.put("currentTime", formattedDateTime);
            systemTZMap.put("gmtOffset","GMT"+gmtOffset);
            systemTZMap.put("isDaylightSaving",isDaylightSaving);
            LOG.info("systemTZMap: {}", systemTZMap);
        }catch (Exception e){
            systemTZMap.put("gmtOffset","GMT-08:00");
            systemTZMap.put("isDaylightSaving",0);
            LOG.info("Updated to default systemTZMap: {}", systemTZMap);
        }

        return systemTZMap;

    }

    /**
     * returns 0 if the current time zone does not observe Daylight Saving Time (DST) at any time in the year,
     * and 1 if the timezone observes DST
     */
    private static int getDLSStatusConfig() {
        // 列表中的时区直接视为不使用夏令时
        List<String> skipTimeZones = Arrays.asList("Africa/Windhoek");

        ZoneId zoneId = ZoneId.systemDefault(); // 获取系统默认时区

        LOG.info("Current Time Zone: {}", zoneId);

        ZoneRules zoneRules = zoneId.getRules();

        boolean observesDST = false;

        // 检查一年中的每一天
        if (!skipTimeZones.contains(zoneId.getId())) {
            LocalDate date = LocalDate.now();
            // Tests midnight of today and each of the following 364 days. One daylight-saving day
            // anywhere in that window is enough to set the flag, so a zone is reported as 1 even
            // when it is not on daylight time now.
            for (int i = 0; i < 365; i++) {
                ZonedDateTime zdt = date.plusDays(i).atStartOfDay(zoneId);
                Instant instant = zdt.toInstant();
                if (zoneRules.isDaylightSavings(instant)) {
                    observesDST = true;
                    break;
                }
            }
        }


        LOG.info("Does the current time zone observe DST at any time in the year? {}", observesDST);

        return observesDST?1:0;
    }
}
