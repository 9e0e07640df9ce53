/*
 * Compares version strings for upgrade decisions. compareVersion and strVersionCompare order
 * dotted numbers. needUpgrade with two arguments asks whether the online version is numerically
 * newer. The five-argument needUpgrade and isEngageNeedUpgrade treat any case-insensitive text
 * difference, including a downgrade, as needing an upgrade.
 */
package com.torvilor.avcontroller.utils;

import org.noear.snack.core.utils.StringUtil;

public class VersionUtils {

    /**
     * Returns 0 when the versions are numerically equal (missing parts count as 0), 1 when v1 is
     * larger at the first differing part, and -1 otherwise. Non-numeric parts
     * throw NumberFormatException.
     */
    public static int compareVersion(String v1, String v2) {
        // Identical strings return 0 before any parsing, so even equal non-numeric strings do not
        // throw.
        if (v1.equals(v2)) {
            return 0;
        }
        String[] localArray = v1.split("\\.");
        String[] onlineArray = v2.split("\\.");
        int length = localArray.length > onlineArray.length ? localArray.length : onlineArray.length;

        for (int i = 0; i < length; i++) {
            // v2 is the online side and v1 the local side, so a larger v2 part yields -1.
            int online = i < onlineArray.length ? Integer.parseInt(onlineArray[i]) : 0;
            int local = i < localArray.length ? Integer.parseInt(localArray[i]) : 0;
            if (online > local) {
                return -1;
            }
            if (online < local) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Empty or null versions count as 0.0.0. The result is true only when compareVersion returns
     * -1, so equal or older online versions give false.
     */
    public static boolean needUpgrade(String localAvversion, String onlineAVversion) {
        if (StringUtil.isEmpty(localAvversion)) localAvversion = "0.0.0";
        if (StringUtil.isEmpty(onlineAVversion)) onlineAVversion = "0.0.0";
        int avv = compareVersion(localAvversion, onlineAVversion);
        if (avv == -1) {
            return true;
        }
        return false;
    }

    public static boolean needUpgrade(String model, String localVersion, String localAvversion, String onlineversion, String onlineAVversion) {
        if (StringUtil.isEmpty(localAvversion)) localAvversion = "0.0.0";
        if (StringUtil.isEmpty(localVersion)) localVersion = "0.0.0";
        if (StringUtil.isEmpty(onlineversion)) onlineversion = "0.0.0";
        if (StringUtil.isEmpty(onlineAVversion)) onlineAVversion = "0.0.0";
        // This is a plain text comparison, so 1.0 against 1.0.0 reports an upgrade even though the
        // two are numerically equal.
        if (!localVersion.equalsIgnoreCase(onlineversion)) {
            return true;
        }
        // For models whose name contains WBE or PR460X, the second version pair is not compared,
        // so only the first pair can trigger an upgrade.
        if (!(model.contains("WBE") || model.contains("PR460X")) && !localAvversion.equalsIgnoreCase(onlineAVversion)) {
            return true;
        }
        return false;
    }

    public static boolean isEngageNeedUpgrade(String localEngageVersion, String onlineEngageVersion) {
        // A null local version throws NullPointerException, because no empty-value default is
        // applied here.
        if (!localEngageVersion.equalsIgnoreCase(onlineEngageVersion)) {
            return true;
        }
        return false;
    }

    public static void main(String[] args) {
        String dversion = "7.0.4.1";
        int i = compareVersion(dversion, "7.0.4.0");
        System.out.println(i);
    }

    /**
     * Builds each part's value digit by digit from characters, without parsing, and returns at the
     * first unequal part. For example, 1.10 against 1.9 compares 10 with 9 and returns 1, while 1
     * against 1.0 returns 0 because a missing part stays 0.
     */
    public static int strVersionCompare(String v1, String v2) {
        int vnum1 = 0, vnum2 = 0;

        for (int i = 0, j = 0; (i < v1.length() || j < v2.length()); ) {
            while (i < v1.length() && v1.charAt(i) != '.') {
                vnum1 = vnum1 * 10 + (v1.charAt(i) - '0');
                i++;
            }

            while (j < v2.length() && v2.charAt(j) != '.') {
                vnum2 = vnum2 * 10 + (v2.charAt(j) - '0');
                j++;
            }

            if (vnum1 > vnum2)
                return 1;
            if (vnum2 > vnum1)
                return -1;

            // if equal, reset variables and
            // go for next numeric part
            vnum1 = vnum2 = 0;
            // Steps past the dot that ended each part. At the end of a string, the index moves
            // past its length, and the loop condition already handles that.
            i++;
            j++;
        }
        return 0;
    }
}
