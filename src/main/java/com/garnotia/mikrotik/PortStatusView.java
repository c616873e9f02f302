/*
 * Builds the port-status screen from the activity's interface records. show() keeps only the
 * records isPhysical accepts and sorts them by lowercase name with comparePorts. It then tallies
 * them into a summary panel and passes connected and inactive lists to section(), which draws one
 * row() per record. Each row looks up the newest traffic sample for its port name through
 * latestSpeed and formats it with formatRate. Every view is appended to activity.body, so the
 * screen's layout follows the order of these calls.
 */
package com.garnotia.mikrotik;

import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/** Native port-status screen backed only by live RouterOS physical-interface records. */
final class PortStatusView {
    final MainActivity activity;

    PortStatusView(MainActivity activity) { this.activity = activity; }

    void show() {
        activity.title("Port Status", "Live connection and traffic for the router’s physical ports");
        Button refresh = activity.darkButton("REFRESH");                            com.garnotia.mikrotik.RefreshIndicator.attach(activity, refresh, false);
		refresh.setOnClickListener(ignore -> activity.sync(true, refresh));
        activity.body.addView(refresh, activity.margin(-1, activity.dp(46), 0, 0, 0, 10));
		List<MainActivity.Record> ports = new ArrayList<>();
        for (MainActivity.Record record : activity.interfaces) if (isPhysical(record)) ports.add(record);
        // Keys are lowercase names, so comparePorts orders "ether2" before "ether10" whatever
        // their original case.
        Collections.sort(ports, Comparator.comparing(PortStatusView::portKey, PortStatusView::comparePorts));
        // sampleTraffic runs only when a traffic read has arrived since the last draw; redrawing
        // without a new read does not call it again.
        if (activity.trafficShownAt != activity.trafficReadAt) { activity.sampleTraffic(); activity.trafficShownAt = activity.trafficReadAt; }		int active = 0, down = 0, disabled = 0, wan = 0;
        for (MainActivity.Record record : ports) {
            // A port that is both disabled and running counts as disabled, so each port lands in
            // exactly one of the three counters.
            if ("true".equals(record.get("disabled", "false"))) disabled += 1;
            else if ("true".equals(record.get("running", "false"))) active += 1;
            else down += 1;
            if ("WAN".equals(activity.lanRole(record))) wan += 1;
        }
        LinearLayout summary = activity.panel();
        summary.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
        activity.body.addView(summary, activity.margin(-1, -2, 0, 0, 0, 10));
        TextView overview = activity.text(ports.size() + " ports  ·  " + active + " connected  ·  " + down + " no link  ·  " + disabled + " disabled", 13, true);
        overview.setTextColor(activity.GREEN);
        summary.addView(overview);
        if (wan > 0) {
            List<String> names = new ArrayList<>();
            for (MainActivity.Record record : ports) if ("WAN".equals(activity.lanRole(record))) names.add(record.get("name", ""));
            TextView wanLine = activity.text("WAN  ·  " + TextUtils.join(", ", names), 12, true);
            wanLine.setTextColor(activity.WHITE);
            summary.addView(wanLine, activity.margin(-1, -2, 0, 4, 0, 0));
        }
        TextView note = activity.text("Status is read directly from RouterOS. Traffic speeds update every 15 seconds.", 11, false);
        note.setTextColor(activity.MUTED);
        summary.addView(note, activity.margin(-1, -2, 0, 5, 0, 0));

		List<MainActivity.Record> connected = new ArrayList<>(), inactive = new ArrayList<>();
        // Same rule as the counters: running and not disabled goes to connected, and everything
        // else (no link or disabled) goes to inactive.
        for (MainActivity.Record record : ports) (("true".equals(record.get("running", "false")) && !"true".equals(record.get("disabled", "false"))) ? connected : inactive).add(record);
        section("Connected ports", connected, "connected");
        section("No link / disabled ports", inactive, "inactive");
        // With no ports, both section headings are still drawn with a count of 0 before this
        // message.
        if (ports.isEmpty()) {
            TextView empty = activity.text("Router did not report physical port details. Tap REFRESH to try again.", 13, false);
            empty.setTextColor(activity.MUTED);
            activity.body.addView(empty);
        }
    }

    /**
     * mode only picks the empty-list message: "connected" gets the connected wording and any other
     * value gets the inactive one.
     */
    void section(String label, List<MainActivity.Record> records, String mode) {
        TextView heading = activity.text(label + " · " + records.size(), 15, true);
        heading.setTextColor(activity.WHITE);
        activity.body.addView(heading, activity.margin(-1, -2, 0, 7, 0, 5));
        if (records.isEmpty()) {
            TextView empty = activity.text(mode.equals("connected") ? "No physical ports are currently connected." : "No inactive ports.", 12, false);
            empty.setTextColor(activity.MUTED);
            activity.body.addView(empty, activity.margin(-1, -2, 0, 0, 0, 10));
        } else for (MainActivity.Record record : records) row(record);
    }

    void row(final MainActivity.Record record) {
        String name = record.get("name", "Interface");
        boolean isDisabled = "true".equals(record.get("disabled", "false"));
        boolean isActive = "true".equals(record.get("running", "false")) && !isDisabled;
        String status = isDisabled ? "Disabled" : isActive ? "Connected" : "No link";
        String role = activity.lanRole(record);
        // Hotspot ports read as "LAN · Hotspot" and Free as "Not assigned"; any other role from
        // lanRole is shown as returned.
        String purpose = "WAN".equals(role) ? "WAN" : "LAN".equals(role) ? "LAN" : "Hotspot".equals(role) ? "LAN · Hotspot" : "Free".equals(role) ? "Not assigned" : role;
        int statusColor = isActive ? activity.GREEN : isDisabled ? activity.RED : activity.MUTED;

        LinearLayout row = activity.panel();
        row.setPadding(activity.dp(12), activity.dp(9), activity.dp(12), activity.dp(9));
        activity.body.addView(row, activity.margin(-1, -2, 0, 0, 0, 6));
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(top);
        LinearLayout text = new LinearLayout(activity);
        text.setOrientation(LinearLayout.VERTICAL);
        text.addView(activity.text(name, 15, true));
        TextView detail = activity.text(purpose + "  ·  " + record.get("type", "port"), 10, true);
        detail.setTextColor(activity.MUTED);
        text.addView(detail);
        top.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
        TextView state = activity.text("●  " + status, 11, true);
        state.setTextColor(statusColor);
        top.addView(state);

        double[] traffic = latestSpeed(name);
        // Rates appear only for active ports. The fallback labels traffic[0] RX and traffic[1] TX.
        // A WAN port shows [0] as download, while a LAN or Hotspot port shows [1] as going to
        // clients and [0] as going to the router.
        String speed = !isActive ? "Current rate  ·  —"
                : traffic == null ? "Measuring current rate…"
                : "WAN".equals(role) ? "↓ Download  " + formatRate(traffic[0]) + "     ↑ Upload  " + formatRate(traffic[1])
                : "LAN".equals(role) || "Hotspot".equals(role) ? "↓ To clients  " + formatRate(traffic[1]) + "     ↑ To router  " + formatRate(traffic[0])
                : "RX  " + formatRate(traffic[0]) + "     TX  " + formatRate(traffic[1]);
        TextView rate = activity.text(speed, 12, true);
        rate.setTextColor(isActive ? activity.GREEN : activity.MUTED);
        row.addView(rate, activity.margin(-1, -2, 0, 7, 0, 0));
        // The caption appears whenever the port has at least one sample, including inactive rows
        // whose rate shows a dash.
        double[] sample = activity.trafficSamples.get(name) == null || activity.trafficSamples.get(name).isEmpty() ? null : activity.trafficSamples.get(name).get(activity.trafficSamples.get(name).size() - 1);
        if (sample != null) {
            TextView caption = activity.text("Average rate between the last two checks", 9, false);
            caption.setTextColor(activity.MUTED);
            row.addView(caption, activity.margin(-1, -2, 0, 2, 0, 0));
        }
        row.setOnClickListener(ignore -> activity.showPortDetails(record));
        row.setContentDescription(name + ", " + purpose + ", " + status + ". Tap for technical details.");
    }

    /**
     * Returns the last sample for the port, or null when the name has no entry or an empty list;
     * row() shows that as "Measuring current rate…".
     */
    double[] latestSpeed(String port) {
        List<double[]> samples = activity.trafficSamples.get(port);
        return samples == null || samples.isEmpty() ? null : samples.get(samples.size() - 1);
    }

    /**
     * Below 1 Mbps the rate is shown in whole Kbps, e.g. 0.4567 → "457 Kbps", and negatives clamp
     * to "0 Kbps". Otherwise two decimals are used, e.g. 12.3456 → "12.35 Mbps". Locale.US fixes
     * the decimal point.
     */
    String formatRate(double megabitsPerSecond) {
        return megabitsPerSecond < 1
                ? String.format(Locale.US, "%.0f Kbps", Math.max(0, megabitsPerSecond * 1000))
                : String.format(Locale.US, "%.2f Mbps", megabitsPerSecond);
    }

    /**
     * The type test wins first. Otherwise the name must be a listed prefix plus digits, optionally
     * followed by -, _ or . and anything after: "ether3", "sfp-sfpplus1" and "combo1" pass, while
     * "bridge" and "wlan1" fail.
     */
    static boolean isPhysical(MainActivity.Record record) {
        String name = record.get("name", "").toLowerCase(Locale.US);
        String type = record.get("type", "").toLowerCase(Locale.US);
        if (type.equals("ether") || type.startsWith("sfp") || type.startsWith("qsfp")) return true;
        String[] prefixes = {"ether", "sfp-sfpplus", "sfpplus", "sfp28", "sfp", "qsfp28", "qsfpplus", "combo"};
        for (String prefix : prefixes) if (name.matches("^" + prefix + "[0-9]+(?:[-_.].*)?$")) return true;
        return false;
    }

    static String portKey(MainActivity.Record record) {
        return record.get("name", "").toLowerCase(Locale.US);
    }

    static int comparePorts(String left, String right) {
        String[] prefixes = {"ether", "sfp-sfpplus", "sfpplus", "sfp28", "sfp", "qsfp28", "qsfpplus", "combo"};
        int leftRank = -1, rightRank = -1;
        // The first prefix in the list that a name starts with sets its rank, and longer prefixes
        // come first, so "sfp28" and "sfp-sfpplus" keep their own rank instead of "sfp".
        for (int index = 0; index < prefixes.length; index++) {
            if (leftRank < 0 && left.startsWith(prefixes[index])) leftRank = index;
            if (rightRank < 0 && right.startsWith(prefixes[index])) rightRank = index;
        }
        // Different known prefixes sort by their position in the list, so every ether port
        // precedes every sfp-sfpplus port.
        if (leftRank >= 0 && rightRank >= 0 && leftRank != rightRank) return Integer.compare(leftRank, rightRank);
        if (leftRank >= 0 && rightRank >= 0) {
            // Keeps the digits right after the prefix, e.g. "ether12-wan" → "12". Without leading
            // digits the text is left unchanged and parseInt throws.
            String leftNumber = left.substring(prefixes[leftRank].length()).replaceFirst("^([0-9]+).*$", "$1");
            String rightNumber = right.substring(prefixes[rightRank].length()).replaceFirst("^([0-9]+).*$", "$1");
            // A parse failure, including digit runs too long for an int, falls through to string
            // order. Equal numbers such as ether1 and ether1.100 return 0, and the stable sort
            // keeps their input order.
            try { return Integer.compare(Integer.parseInt(leftNumber), Integer.parseInt(rightNumber)); } catch (Exception ignored) {}
        }
        // Names with no known prefix, or a known and an unknown one, compare as plain strings.
        return left.compareTo(right);
    }
}
