/*
 * Returns "Router" followed by a random number from 0 to 9999 (for example Router42), drawing
 * again while the name is already in profileNames. A null list accepts the first draw.
 */
package com.torvilor.avcontroller.utils;

import java.security.SecureRandom;
import java.util.List;

public class NameGenerator {

    public static String generatorProfileName(List<String> profileNames) {
        String prefix = "Router";
        String tmpProfileName = "";
        do {
            tmpProfileName = prefix + new SecureRandom().nextInt(10000);
        } while (profileNames != null && profileNames.contains(tmpProfileName));
        return tmpProfileName;
    }
}
