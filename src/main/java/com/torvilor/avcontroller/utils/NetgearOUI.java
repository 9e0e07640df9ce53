/*
 * Tells whether a MAC address string starts with one of the six-hex-digit prefixes held in oui.
 * isNetgearMac normalizes the input to bare uppercase hex and looks up its first six characters in
 * that comma-joined string.
 */
package com.torvilor.avcontroller.utils;

import org.noear.snack.ONode;
import org.noear.snack.core.utils.StringUtil;

public class NetgearOUI {

    /**
     * Entries are uppercase, exactly six characters and comma-separated. A six-character value
     * without commas can therefore only match one whole entry, never a span that crosses two
     * entries.
     */
    private static String oui = "3894ED," +
            "100C6B," +
            "78D294," +
            "B07FB9," +
            "405D82," +
            "DCEF09," +
            "4C60DE," +
            "C43DC7," +
            "08BD43," +
            "9CC9EB," +
            "288088," +
            "1459C0," +
            "CC40D0," +
            "08028E," +
            "9C3DCF," +
            "C0FFD4," +
            "6CB0CE," +
            "008EF2," +
            "9CD36D," +
            "C40415," +
            "E8FCAF," +
            "841B5E," +
            "2CB05D," +
            "A021B7," +
            "0024B2," +
            "001B2F," +
            "001F33," +
            "44A56E," +
            "B03956," +
            "00146C," +
            "001E2A," +
            "00184D,"  +
            "A06391," +
            "20E52A," +
            "4494FC," +
            "200CC8," +
            "744401," +
            "E091F5," +
            "941865," +
            "E046EE," +
            "3C3786," +
            "8C3BAD," +
            "B0B98A," +
            "A00460," +
            "506A03," +
            "100D7F," +
            "504A6E," +
            "E0469A," +
            "30469A," +
            "2C3033," +
            "BCA511," +
            "94A67E," +
            "80CC9C," +
            "C89E43," +
            "3498B5," +
            "0836C9," +
            "A040A0," +
            "10DA43," +
            "00223F," +
            "000FB5," +
            "00095B," +
            "28C68E," +
            "04A151," +
            "F87394," +
            "204E7F," +
            "C03F0E," +
            "0026F2," +
            "803773," +
            "A42B8C," +
            "E4F4C6,"+
            "6CCDD6,"+
            "289401,"+
            "54077D";

    public static boolean isNetgearMac(String mac) {
        if (StringUtil.isEmpty(mac)) return false;
        // Drops everything up to and including the first slash, so a value like
        // "x/38-94-ed-00-11-22" is read as "38-94-ed-00-11-22".
        if (mac.contains("/"))
            mac = mac.substring(mac.indexOf("/") + 1);
        // Removes both separator styles after uppercasing: "38-94-ed-00-11-22" and
        // "38:94:ed:00:11:22" both become "3894ED001122".
        String m = mac.toUpperCase().replaceAll("-", "").replaceAll(":", "");
        // If fewer than six characters remain after cleaning, substring throws
        // StringIndexOutOfBoundsException instead of returning false.
        m = m.substring(0, 6);
        if (oui.contains(m))
            return true;
        return false;
    }

    public static void main(String[] args) {
        String s = HttpRequest.sendGet("https://macaddress.io/get-statistics?requestedUrl=%2Fweb%2Forg%2F2201%2Frecords", null);
        ONode o = ONode.load(s);
    }
}
