package com.torvilor.avcontroller.wireless;

import java.security.SecureRandom;
import java.util.List;

public class WirelessUtil {

    /** length random lower-case hex digits. */
    public static String getRandomHexString(int length) {
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(Character.forDigit(random.nextInt(16), 16));
        }
        return sb.toString();
    }

    /** The smallest value in min..max that is not in values, or -1 when all are taken. */
    public static int getFirstMissingValue(List<Integer> values, int min, int max) {
        for (int v = min; v <= max; v++) {
            if (values == null || !values.contains(v)) {
                return v;
            }
        }
        return -1;
    }
}
