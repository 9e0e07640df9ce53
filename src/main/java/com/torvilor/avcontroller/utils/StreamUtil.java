package com.torvilor.avcontroller.utils;

import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Pattern;

public class StreamUtil {

    private static final Pattern NOISE = Pattern.compile("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F\\uFEFF]");

    public static byte[] readInputStream(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    /**
     * Cleans text read from a device: removes NUL padding (some readers decode a whole buffer),
     * other control characters except tab, CR and LF, and byte-order marks. null stays null.
     */
    public static String filterCode(String s) {
        return s == null ? null : NOISE.matcher(s).replaceAll("");
    }
}
