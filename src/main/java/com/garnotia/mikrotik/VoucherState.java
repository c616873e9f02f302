/*
 * Derives a voucher's usage state, status label and filter match from plain flags and counters,
 * without Android types.
 */
package com.garnotia.mikrotik;

import java.util.Map;

/** Pure voucher state and filter logic. */
final class VoucherState {
    static int[] profileCounts(Map<String, int[]> clientCounts, String profileName) {
        int[] counts = clientCounts.get(profileName);
        // A missing profile gets a new zeroed array of seven counts that is not stored in the map.
        return counts == null ? new int[7] : counts;
    }

    static boolean used(boolean active, String uptime, long bytesIn, long bytesOut) {
        // Any nonzero digit in uptime counts as use, so "0s" does not but "1m" does. Being online
        // or any traffic in either direction also counts.
        return active || uptime != null && uptime.matches(".*[1-9].*") || bytesIn > 0 || bytesOut > 0;
    }

    static String label(boolean active, boolean usedByHistory, boolean expired, boolean disabled) {
        // The checks run in order, so expired beats disabled, which beats online.
        if (expired) return "Expired";
        if (disabled) return "Disabled";
        if (active) return "Online";
        return usedByHistory ? "In Use · Offline" : "Unused";
    }

    static boolean matches(int filter, boolean active, boolean usedByHistory, boolean expired, boolean disabled) {
        // Filter 0 and any unknown code match every voucher.
        return switch (filter) {
            case 1 -> !usedByHistory && !active && !expired && !disabled; // Unused
            case 2 -> active;                                            // Online
            case 3 -> usedByHistory && !expired && !disabled;            // In Use
            case 4 -> expired;                                           // Expired
            case 5 -> usedByHistory && !active && !expired && !disabled; // Offline
            default -> true;                                             // All
        };
    }
}
