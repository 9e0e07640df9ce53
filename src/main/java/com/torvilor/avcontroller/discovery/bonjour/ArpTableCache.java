package com.torvilor.avcontroller.discovery.bonjour;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

/**
 * This machine's ARP table as text, read at most once every 2 s. On Linux it comes from
 * /proc/net/arp, one row per resolved entry in the "? (ip) at mac on iface" form that the callers
 * parse; elsewhere it is the output of SystemProgramAgent.arp_a().
 */
public class ArpTableCache {
    private static final long MAX_AGE = 2000;
    private static final Path PROC = Paths.get("/proc/net/arp");
    private static String table;
    private static long readAt;

    public static synchronized String getArptable() {
        if (table == null || System.currentTimeMillis() - readAt > MAX_AGE) {
            table = read();
            readAt = System.currentTimeMillis();
        }
        return table;
    }

    private static String read() {
        if (!Files.isReadable(PROC)) {
            String s = SystemProgramAgent.arp_a();
            return s == null ? "" : s;
        }
        StringBuilder sb = new StringBuilder();
        try {
            // columns: IP address, HW type, Flags, HW address, Mask, Device; flags 0x0 is incomplete
            List<String> lines = Files.readAllLines(PROC);
            for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
                String[] f = line.trim().split("\\s+");
                if (f.length >= 6 && !"0x0".equals(f[2])) {
                    sb.append("? (").append(f[0]).append(") at ").append(f[3]).append(" on ").append(f[5]).append('\n');
                }
            }
        } catch (IOException e) {
            return "";
        }
        return sb.toString();
    }
}
