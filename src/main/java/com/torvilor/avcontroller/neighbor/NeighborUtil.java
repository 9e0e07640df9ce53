/*
 * Reports two 17-character MAC strings as one switch when their first 15 characters match ignoring
 * case; nulls or other lengths give false.
 */
package com.torvilor.avcontroller.neighbor;

public class NeighborUtil {
    public static boolean isSameSwitch(String mac1, String mac2) {
        if (null != mac1 && null != mac2 && mac1.length() == 17 && mac2.length() == 17 && mac1.substring(0, 15).equalsIgnoreCase(mac2
            .substring(0, 15))) {
            return true;
        }
        return false;
    }
}
