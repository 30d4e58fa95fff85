package com.selleza.services.strategies;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads FreeBSD's top and swapinfo outputs. The last "CPU:" and "Mem:" lines of top count.
 */
public final class TopHelper {
    public static final Pattern SWAP_INFO = Pattern.compile("(?m)^\\S+\\s+\\d+\\s+\\d+\\s+\\d+\\s+(?<capacity>\\d+)%");
    private static final Pattern ENTRY = Pattern.compile("([\\d.]+[KMG]?)%?\\s+(\\w+)");

    private TopHelper() {
    }

    /**
     * "Mem: 774M Active, 78M Inact, 5384M Free" gives {Active=774M, Inact=78M, Free=5384M}.
     */
    public static Map<String, String> getMemInfoMap(String top) {
        return parseLastLine(top, "Mem:");
    }

    /**
     * "CPU: 2.0% user, 0.0% nice, 1.5% system, 0.0% interrupt, 96.5% idle" gives {user=2.0, ..., idle=96.5}.
     */
    public static Map<String, String> getCpuUsageMap(String top) {
        return parseLastLine(top, "CPU:");
    }

    private static Map<String, String> parseLastLine(String top, String prefix) {
        Map<String, String> map = new LinkedHashMap<>();
        Matcher line = Pattern.compile("(?m)^" + prefix + "(.*)$").matcher(top);
        String last = null;
        while (line.find()) {
            last = line.group(1);
        }
        if (last != null) {
            for (String part : last.split(",")) {
                Matcher m = ENTRY.matcher(part.trim());
                if (m.matches()) {
                    map.put(m.group(2), m.group(1));
                }
            }
        }
        return map;
    }
}
