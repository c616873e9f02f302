/*
 * Filters sale entries by profile, router and a date window computed in the Asia/Yangon zone, then
 * totals their prices overall, per profile and per calendar day. range turns a mode into
 * millisecond bounds, with the start included and the end excluded, and calculate consumes them.
 * add maintains the sorted count-and-amount buckets.
 */
package com.garnotia.mikrotik;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

final class SummaryTotals {
    final static class Entry {
        final String profile;
        final String price;
        final long date;
        final String router;
        final boolean pending;
        Entry(String profile, String price, long date, String router, boolean pending) {
            this.profile = profile == null ? "(No profile)" : profile;
            this.price = price;
            this.date = date;
            this.router = router == null ? "(Unknown router)" : router;
            this.pending = pending;
        }
    }

    final static class Bucket {
        int count;
        BigDecimal amount = BigDecimal.ZERO;
    }

    final static TimeZone ZONE = TimeZone.getTimeZone("Asia/Yangon");
    int count;
    int pending;
    int invalidPrices;
    int unknownDates;
    BigDecimal amount = BigDecimal.ZERO;
    final Map<String, Bucket> profiles = new TreeMap<>();
    final Map<String, Bucket> days = new TreeMap<>();

    static Calendar day(long time) {
        Calendar day = Calendar.getInstance(ZONE);
        day.setTimeInMillis(time);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    /**
     * Mode 1 spans the last seven days including today, 2 the month so far, 3 everything, and 4
     * the custom days inclusive. Any other value means today alone, and the end is the following
     * midnight. Example: now 15 March 14:00 in mode 1 gives 9 March 00:00 up to 16 March 00:00.
     */
    static long[] range(int mode, long now, long customStart, long customEnd) {
        Calendar start = day(now);
        Calendar end = day(now);
        end.add(Calendar.DATE, 1);
        if (mode == 1) start.add(Calendar.DATE, -6);
        if (mode == 2) start.set(Calendar.DAY_OF_MONTH, 1);
        if (mode == 3) return new long[]{Long.MIN_VALUE, Long.MAX_VALUE};
        if (mode == 4) {
            start = day(customStart);
            end = day(customEnd);
            end.add(Calendar.DATE, 1);
        }
        return new long[]{start.getTimeInMillis(), end.getTimeInMillis()};
    }

    static String date(long time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(ZONE);
        return format.format(new Date(time));
    }

    static SummaryTotals calculate(List<Entry> entries, long[] range, boolean unbounded, String profile, String isp) {
        SummaryTotals result = new SummaryTotals();
        for (Entry entry : entries) {
            // Pending entries are counted before any filter, so this total covers the whole list.
            if (entry.pending) result.pending++;
            if (profile != null && !profile.equals(entry.profile)) continue;
            if (isp != null && !isp.equals(entry.router)) continue;
            // Entries with a zero or negative date are counted after the profile and router
            // filters but before the range check. They are summed only when unbounded is true.
            if (entry.date <= 0) result.unknownDates++;
            boolean inRange = entry.date <= 0 ? unbounded : entry.date >= range[0] && entry.date < range[1];
            if (!inRange) continue;
            result.count++;
            BigDecimal value = BigDecimal.ZERO;
            // A null, unparseable or negative price still counts as a sale, but it adds zero and
            // increments invalidPrices.
            try {
                value = new BigDecimal(entry.price);
                if (value.signum() < 0) throw new NumberFormatException();
            } catch (Exception ignored) {
                result.invalidPrices++;
                value = BigDecimal.ZERO;
            }
            result.amount = result.amount.add(value);
            add(result.profiles, entry.profile, value);
            // Day keys use yyyy-MM-dd, so the TreeMap orders days chronologically.
            if (entry.date > 0) add(result.days, date(entry.date), value);
        }
        return result;
    }

    static void add(Map<String, Bucket> buckets, String key, BigDecimal amount) {
        Bucket bucket = buckets.get(key);
        if (bucket == null) {
            bucket = new Bucket();
            buckets.put(key, bucket);
        }
        bucket.count++;
        bucket.amount = bucket.amount.add(amount);
    }
}
