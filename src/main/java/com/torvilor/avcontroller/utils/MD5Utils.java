package com.torvilor.avcontroller.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public class MD5Utils {

    /** Lower-case hex MD5 of the UTF-8 bytes; account passwords are stored as its upper-case form. */
    public static String stringToHashcode(String s) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Same digest as stringToHashcode; null stays null. */
    public static String stringToMD5(String s) {
        return s == null ? null : stringToHashcode(s);
    }
}
