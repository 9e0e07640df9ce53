package com.torvilor.avcontroller.utils;

public class StringUtils {

    /** null stays null. */
    public static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
