/*
 * Keeps a confirmed-print history as a JSON array in `a.prefs()`, separate for each license email
 * and connected host. `record` turns one print job into one entry per profile and puts the new
 * entries ahead of older ones. `printedCodes` gathers every stored code, and `show` lists the
 * entries in a scrollable dialog.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PrintHistory {
    /**
     * Because the key includes `license_email` and `connectedHost`, switching account or router
     * shows a different history.
     */
    static String key(MainActivity a) { return "print_history_v1_" + a.prefs().getString("license_email", "") + "_" + a.connectedHost; }
    /**
     * Missing or corrupt stored JSON reads as an empty history.
     */
    static JSONArray read(MainActivity a) { try { return new JSONArray(a.prefs().getString(key(a), "[]")); } catch (Exception e) { return new JSONArray(); } }
    static void record(MainActivity a, List<MainActivity.Record> sold, String printer) {
        if (sold.isEmpty()) return;
        try {
            Map<String, List<String>> groups = new LinkedHashMap<>();
            // `LinkedHashMap` keeps profiles in first-seen order, and a record without a profile
            // is grouped under "default".
            for (MainActivity.Record r : sold) groups.computeIfAbsent(r.get("profile", "default"), k -> new ArrayList<>()).add(r.get("name", ""));
            JSONArray entries = new JSONArray(); long now = System.currentTimeMillis();
            for (Map.Entry<String, List<String>> g : groups.entrySet()) {
                JSONObject j = new JSONObject(); j.put("profile", g.getKey()); j.put("count", g.getValue().size());
                JSONArray codes = new JSONArray(); for (String c : g.getValue()) codes.put(c); j.put("codes", codes);
                j.put("time", now); j.put("printer", printer); j.put("width", a.prefs().getInt("thermal_width_mm", 58));
                entries.put(j);
            }
            // New entries come first and older ones are appended until the total reaches 200. For
            // example, 3 new entries keep the first 197 old ones. Only old entries are trimmed.
            JSONArray old = read(a); for (int i = 0; i < old.length() && entries.length() < 200; i++) entries.put(old.getJSONObject(i));
            a.prefs().edit().putString(key(a), entries.toString()).apply();
        } catch (Exception ignored) { a.toast("Printed; history not saved."); }
    }
    static Set<String> printedCodes(MainActivity a) {
        Set<String> out = new HashSet<>(); JSONArray h = read(a);
        // Non-object entries, entries without `codes`, and empty codes are ignored.
        for (int i = 0; i < h.length(); i++) { JSONArray c = h.optJSONObject(i) == null ? null : h.optJSONObject(i).optJSONArray("codes"); if (c != null) for (int j=0; j<c.length(); j++) { String code=c.optString(j, ""); if (!code.isEmpty()) out.add(code); } }
        return out;
    }
    static void show(MainActivity a) {
        LinearLayout box = a.formBox(); box.setPadding(a.dp(14), a.dp(10), a.dp(14), a.dp(14));
        box.addView(a.text("Print jobs marked complete · This phone\nLatest 200 entries · Printing does not mark sold", 12, false));
        JSONArray h = read(a); SimpleDateFormat f = new SimpleDateFormat("dd MMM yyyy · HH:mm", Locale.getDefault());
        // Entries appear newest first because `record` stores new entries ahead of old ones.
        for (int i = 0; i < h.length(); i++) { JSONObject j = h.optJSONObject(i); if (j == null) continue;
            LinearLayout row = a.panel(); row.setPadding(a.dp(12), a.dp(10), a.dp(12), a.dp(10)); row.setBackground(a.outline(a.PANEL2, 0xFF394148, 12));
            // Width 0 with weight 1 lets the profile name fill the row, leaving the count at the
            // right edge.
            LinearLayout top = new LinearLayout(a); top.addView(a.text(j.optString("profile"), 15, true), new LinearLayout.LayoutParams(0, -2, 1)); TextView count=a.text(String.valueOf(j.optInt("count")),18,true); count.setTextColor(a.GREEN); top.addView(count); row.addView(top);
            row.addView(a.text(f.format(new Date(j.optLong("time"))), 12, false)); row.addView(a.text(j.optString("printer") + " · " + j.optInt("width",58) + " mm", 11, false));
            box.addView(row, a.margin(-1, -2, 0, 6, 0, 2)); }
        if (h.length() == 0) box.addView(a.text("No confirmed prints yet.", 15, false));
        ScrollView sv = new ScrollView(a); sv.addView(box); new AlertDialog.Builder(a).setTitle("Print History").setView(sv).setPositiveButton("CLOSE", null).show();
    }
}
