/*
 * Extracts device fields from an XML device description by matching <name>value</name> pairs with
 * cached regexes, building DiscoveryDevices records for switches (parse) and APs (apParse).
 * apParse also works out a MAC address. It first looks in the cached ARP table for the
 * presentation URL, and otherwise takes the last dash-separated part of the UDN. The ARP scan
 * reads either the Windows layout or the "(ip) at mac on iface" layout, chosen from os.name.
 */
package com.torvilor.avcontroller.discovery;

import com.torvilor.avcontroller.discovery.bonjour.ArpTableCache;
import com.torvilor.avcontroller.pojo.DiscoveryDevices;
import com.torvilor.avcontroller.utils.HttpRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.noear.snack.core.utils.StringUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResponseParser {

    private static Logger LOG = LoggerFactory.getLogger(ResponseParser.class);

    /**
     * Compiled patterns keyed by tag name, filled on first use by getPattern.
     */
    private static Map<String, Pattern> patterns = new HashMap<>();
    /**
     * Non-greedy, so the first element's text is taken. A tag with attributes does not match, nor
     * does text spanning lines, because . excludes line terminators.
     */
    private static String pattern = "<{start}>(.*?)</{end}>";
    /**
     * Six hex groups of one or two digits, separated by - or :, e.g. 0:1a:2b:3c:4d:5e matches.
     */
    private static final String patternMac = "^[a-fA-F0-9]{1,2}([-:][a-fA-F0-9]{1,2}){5}$";

    private static Pattern getPattern(String name) {
        Pattern pat = patterns.get(name);
        if (pat == null) {
            String p = pattern.replace("{start}", name).replace("{end}", name);
            pat = Pattern.compile(p);
            patterns.put(name, pat);
        }
        return pat;
    }

    /**
     * A missing tag leaves its field null; mac fills both the base MAC and the interface MAC.
     */
    public static DiscoveryDevices parse(String s) {
        LOG.info("DiscoveryDevices parse s: {}", s);
        DiscoveryDevices device = new DiscoveryDevices();
        device.setSystemName(getProp(s, "friendlyName"));
        device.setSerial(getProp(s, "serialNumber"));
        device.setFwVersion(getProp(s, "firmwareVersion"));
        device.setSwitchModel(getProp(s, "modelNumber"));
        device.setPackageVersion(getProp(s, "packageVersion"));
        device.setBaseMac(getProp(s, "mac"));
        device.setMacAddress(getProp(s, "mac"));
        device.setAvuiVersion(getProp(s, "avuiVersion"));
        // A stacking value above 1 marks the device stacked. A missing or non-numeric value throws
        // and is ignored, leaving stacking unset. stackMemberNumber is read second and, when
        // present, overrides it, e.g. stacking 2 with stackMemberNumber 1 ends as 0.
        try {
            int stacking = Integer.parseInt(getProp(s, "stacking"));
            if (stacking > 1) {
                device.setStacking(1);
            } else{
                device.setStacking(0);
            }
        } catch (Exception ignored) {
        }
        try {
            int stackMemberNumber = Integer.parseInt(getProp(s, "stackMemberNumber"));
            if (stackMemberNumber > 1) {
                device.setStacking(1);
            } else{
                device.setStacking(0);
            }
        } catch (Exception ignored) {
        }
        return device;
    }

    /**
     * Returns the first capture of the tag's pattern, or null when the tag is absent.
     */
    private static String getProp(String str, String name) {
        Matcher matcher = getPattern(name).matcher(str);
        boolean b = matcher.find();
        if (b) {
            return matcher.group(1);
        }
        return null;
    }

    // Parses an AP description; the model number may carry the firmware version as MODEL_VERSION.
    public static DiscoveryDevices apParse(String s) {
        DiscoveryDevices device = new DiscoveryDevices();
        device.setSystemName(getProp(s, "friendlyName"));
        device.setSerial(getProp(s, "serialNumber"));

        device.setAvuiVersion(getProp(s, "avuiVersion"));
        device.setPackageVersion(getProp(s, "packageVersion"));
        LOG.info("DiscoveryDevices apParse s :{}", s);
        String arpMac = getMacFromIp(getProp(s, "presentationURL"));
        String apUdn = getProp(s, "UDN");
        String apMac = "";
        if (arpMac.isEmpty()) {
            // The UDN fallback takes the text after the last '-', puts a '-' after every two
            // characters and cuts the result to 17, e.g. 001A2B3C4D5E becomes 00-1A-2B-3C-4D-5E.
            // Unlike the ARP result, its case is kept.
            apMac = Objects.requireNonNull(apUdn).substring(apUdn.lastIndexOf('-') + 1).replaceAll("(.{2})", "$1-").substring(0, 17);
        }
        if (!StringUtil.isEmpty(arpMac)) {
            device.setBaseMac(arpMac);
            device.setMacAddress(arpMac);
        } else {
            device.setBaseMac(apMac);
            device.setMacAddress(apMac);
        }
        String[] switch_version = null;
        // A modelNumber of MODEL_VERSION with exactly one underscore supplies both model and
        // firmware; otherwise modelNumber and firmwareVersion are used as they are.
        if (getProp(s, "modelNumber") != null && !StringUtil.isEmpty(getProp(s, "modelNumber"))) {
            switch_version = getProp(s, "modelNumber").split("_");
        }
        if (switch_version != null && switch_version.length == 2) {
            device.setSwitchModel(switch_version[0]);
            device.setFwVersion(switch_version[1]);
        } else {
            device.setSwitchModel(getProp(s, "modelNumber"));
            device.setFwVersion(getProp(s, "firmwareVersion"));
        }
        // Same stacking rules as in parse: stackMemberNumber, when present, overrides stacking.
        try {
            int stacking = Integer.parseInt(getProp(s, "stacking"));
            if (stacking > 1) {
                device.setStacking(1);
            } else{
                device.setStacking(0);
            }
        } catch (Exception ignored) {
        }
        try {
            int stackMemberNumber = Integer.parseInt(getProp(s, "stackMemberNumber"));
            if (stackMemberNumber > 1) {
                device.setStacking(1);
            } else{
                device.setStacking(0);
            }
        } catch (Exception ignored) {
        }
        return device;
    }


    public static String getMacFromIp(String ip) {
        String mac = "";
        try {
            mac = tryGetMacFromIp(ip);
            if (StringUtil.isEmpty(mac)) {
                //arp lookup failed, contact the host
                HttpRequest.connectionOnly(ip);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // mac starts as "" and tryGetMacFromIp never returns null, so this call cannot throw. If
        // no MAC is found, a connection is made to the host, but this call still returns "".
        return mac.toUpperCase();
    }

    /**
     * Scans the cached ARP text line by line. An exception during the scan leaves mac empty unless
     * it was already found. Dashes then become colons and single-digit octets are padded, e.g.
     * 0-1a-2b-3c-4d-5e becomes 00:1a:2b:3c:4d:5e.
     */
    private static String tryGetMacFromIp(String ip) {
        String mac = "";
        String s = "";
        try {
            s = ArpTableCache.getArptable();
            //get mac from arp table using ip
            String[] split = s.split("\n");
            for (String s1 : split) {
                if (!isWindow()) {
                    if (s1.contains(ip + ")")) {
                        String[] split1 = s1.split(" at | on ");
                        String m1 = split1[1].trim().split("\\s+")[0];
                        if (isMac(m1)) {
                            mac = m1;
                            break;
                        }
                    }
                } else {
                    if (s1.contains(ip + " ") && !s1.contains("Interface:")) {
                        s1 = s1.replaceAll(" {1,100}", " ");
                        String[] s2 = s1.split(" ");
                        if (s2.length > 2 && ip.equalsIgnoreCase(s2[1]) && isMac(s2[2])) {
                            mac = s2[2];
                            break;
                        }
                    }
                }
            }
            mac = mac.replaceAll("-", ":");
        } catch (Exception e) {
        }

        // format mac: pad single-digit octets to two digits
        if (!StringUtil.isEmpty(mac)) {
            String[] split = mac.split(":");
            List<String> f = new ArrayList<>();
            for (String s1 : split) {
                String s11 = s1;
                if (s1.length() == 1) {
                    s11 = "0" + s1;
                }
                f.add(s11);
            }
            mac = String.join(":", f);
        }
        return mac;
    }

    private static boolean isWindow() {
        // The OS check reads the os.name system property and looks for "windows", ignoring case.
        String osName = System.getProperty("os.name");
        return osName.toLowerCase().contains("windows");
    }


    private static boolean isMac(String m) {
        // Compiles patternMac on every call and accepts any string that matches it from start to
        // end.
        Pattern regex = Pattern.compile(patternMac);
        Matcher matcher = regex.matcher(m);
        boolean b1 = matcher.find();
        return b1;
    }
}
