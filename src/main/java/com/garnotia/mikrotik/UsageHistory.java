package com.garnotia.mikrotik;

import android.content.SharedPreferences;

import java.util.Calendar;

/**
 * Day totals of an interface's download (rx) and upload (tx) bytes, kept per router from the
 * counter deltas between loads. A counter that went down (router restart) counts from zero.
 */
final class UsageHistory {
    static SharedPreferences store(MainActivity a) { return a.getSharedPreferences("garnotia_usage", MainActivity.MODE_PRIVATE); }

    static String key(MainActivity a, String iface) { return a.connectedHost + "|" + iface; }

    /** The local day as yyyyMMdd, e.g. 20261217. */
    static long day(long now) {
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(now);
        return c.get(Calendar.YEAR) * 10000L + (c.get(Calendar.MONTH) + 1) * 100L + c.get(Calendar.DAY_OF_MONTH);
    }

    static long[] pair(String value) {
        try { String[] p = value.split(","); return new long[] { Long.parseLong(p[0]), Long.parseLong(p[1]) }; }
        catch (Exception e) { return new long[] { 0, 0 }; }
    }

    static long[] totals(MainActivity a, String iface, long dayKey) { return pair(store(a).getString("day|" + key(a, iface) + "|" + dayKey, "")); }

    static long[] monthTotals(MainActivity a, String iface, long now) {
        long month = day(now) / 100 * 100, sum[] = { 0, 0 };
        for (int d = 1; d <= 31; d++) { long[] t = totals(a, iface, month + d); sum[0] += t[0]; sum[1] += t[1]; }
        return sum;
    }

    /** Adds the movement since the last stored counters to today; true only when a total changed. */
    static synchronized boolean sync(MainActivity a, String iface) {
        MainActivity.Record row = null;
        for (MainActivity.Record r : a.interfaces) if (iface.equals(r.get("name"))) row = r;
        if (row == null || !row.containsKey("rx-byte") || !row.containsKey("tx-byte")) return false;
        long rx = a.longValue(row.get("rx-byte")), tx = a.longValue(row.get("tx-byte"));
        String k = key(a, iface);
        String last = store(a).getString("last|" + k, "");
        SharedPreferences.Editor e = store(a).edit().putString("last|" + k, rx + "," + tx);
        if (last.isEmpty()) { e.apply(); return false; }
        long[] before = pair(last);
        long down = rx >= before[0] ? rx - before[0] : rx, up = tx >= before[1] ? tx - before[1] : tx;
        if (down == 0 && up == 0) { e.apply(); return false; }
        long today = day(System.currentTimeMillis());
        long[] t = totals(a, iface, today);
        e.putString("day|" + k + "|" + today, (t[0] + down) + "," + (t[1] + up)).apply();
        return true;
    }
}
