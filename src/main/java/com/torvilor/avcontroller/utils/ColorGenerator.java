package com.torvilor.avcontroller.utils;

import java.security.SecureRandom;
import java.util.List;

public class ColorGenerator {

    /** A random colour "#RRGGBB" (upper-case hex) that is not in colors, compared ignoring case; a null list accepts the first draw. */
    public static String generatorColor(List<String> colors) {
        SecureRandom random = new SecureRandom();
        String color;
        do {
            color = String.format("#%06X", random.nextInt(0x1000000));
        } while (colors != null && containsIgnoreCase(colors, color));
        return color;
    }

    private static boolean containsIgnoreCase(List<String> colors, String color) {
        return colors.stream().anyMatch(color::equalsIgnoreCase);
    }
}
