/*
 * Formats two byte counts as "used / total" with one decimal. It uses GiB when the total reaches 1
 * GiB and MiB otherwise. It returns a dash for non-numeric or inconsistent input.
 */
package com.garnotia.mikrotik;

import java.util.Locale;

final class MemoryDisplay {
    static String format(String free, String total) {
        try {
            long usedBytes = Long.parseLong(free);
            long totalBytes = Long.parseLong(total);
            if (totalBytes <= 0 || usedBytes < 0 || usedBytes > totalBytes) return "—";
            // For a total of 2147483648 and 1073741824 used, the result is "1.0 / 2.0 GiB".
            double unit = totalBytes >= 1024L * 1024L * 1024L ? 1024d * 1024d * 1024d : 1024d * 1024d;
            String suffix = totalBytes >= 1024L * 1024L * 1024L ? "GiB" : "MiB";
            return String.format(Locale.US, "%.1f / %.1f %s", usedBytes / unit, totalBytes / unit, suffix);
        } catch (Exception e) {
            return "—";
        }
    }
}
