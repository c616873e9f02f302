/*
 * Shows the router's active Hotspot sessions grouped by login code, labelling each with a DHCP
 * host name when one matches its MAC. show builds the screen and triggers load, which reads
 * sessions and leases on the activity's worker thread. It then hands them to draw on the UI
 * thread. The refresh button repeats load and stays disabled while a read is in flight.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class TopologyView {
    final MainActivity activity;

    TopologyView(MainActivity activity) { this.activity = activity; }

    void show() {
        activity.title("Topology", "Active code → connected session · not physical cabling");
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        activity.body.addView(root);
        Button refresh = activity.darkButton("REFRESH");
        RefreshIndicator.attach(activity, refresh, false);
        activity.body.addView(refresh);
        refresh.setOnClickListener(view -> load(root, refresh));
        load(root, refresh);
    }

    void load(LinearLayout root, Button refresh) {
        // Without a connected router, or while VoucherJobService reports busy, nothing is
        // requested and only a hint is shown.
        if (!activity.connected || activity.router == null) {
            root.removeAllViews();
            root.addView(activity.text("Connect router first.", 16, false));
            return;
        }
        if (VoucherJobService.busy()) {
            root.removeAllViews();
            root.addView(activity.text("Wait for the current router job, then refresh.", 16, false));
            return;
        }
        // The router is captured here so the result can be discarded if the activity switches to
        // another router before the read completes.
        MainActivity.RouterOS router = activity.router;
        refresh.setEnabled(false);
        RefreshIndicator.start(activity, refresh);
        root.removeAllViews();
        root.addView(activity.text("Reading active devices…", 16, false));
        activity.worker.execute(() -> {
            try {
                List<MainActivity.Record> active = router.call("/ip/hotspot/active/print", activity.args(".proplist", ".id,user,address,mac-address,uptime,session-time-left,server,bytes-in,bytes-out"));
                List<MainActivity.Record> leases;
                // The lease lookup is optional. If it fails, an empty list is used and every
                // device shows as Unknown device, instead of the whole read failing.
                try { leases = router.call("/ip/dhcp-server/lease/print", activity.args(".proplist", "mac-address,host-name")); }
                catch (Exception optional) { leases = new ArrayList<>(); }
                // Copied into a separate local because leases is assigned in two places, and a
                // lambda may only capture effectively final variables.
                List<MainActivity.Record> snapshot = leases;
                activity.runOnUiThread(() -> {
                    RefreshIndicator.stop(activity, refresh);
                    // Re-enabled before the checks, so a dropped result still leaves refresh usable.
                    refresh.setEnabled(true);
                    // Results are dropped if the activity is gone, the view has left the window or
                    // the connection now points at a different router.
                    if (activity.isDestroyed() || !root.isAttachedToWindow() || activity.router != router) return;
                    draw(root, active, snapshot);
                });
            } catch (Exception ex) {
                activity.runOnUiThread(() -> {
                    RefreshIndicator.stop(activity, refresh);
                    // On this path refresh is re-enabled only while the screen is still alive,
                    // after the indicator stops.
                    if (activity.isDestroyed() || !root.isAttachedToWindow()) return;
                    refresh.setEnabled(true);
                    root.removeAllViews();
                    root.addView(activity.text("Could not read active devices. Refresh to retry.\n" + ex.getMessage(), 16, false));
                });
            }
        });
    }

    void draw(LinearLayout root, List<MainActivity.Record> active, List<MainActivity.Record> leases) {
        root.removeAllViews();
        LinearLayout router = activity.panel();
        router.setGravity(Gravity.CENTER_HORIZONTAL);
        router.addView(new RouterPicker.BrandRouter(activity), new LinearLayout.LayoutParams(activity.dp(66), activity.dp(66)));
        router.addView(activity.text(activity.resource.get("board-name", "MikroTik"), 18, true));
        router.addView(activity.text(activity.connectedHost, 15, false));
        router.addView(activity.text(active.size() + " active sessions", 15, false));
        root.addView(router);
        // The snapshot time uses the device's default time zone.
        TextView stamp = activity.text("Snapshot · " + new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()), 12, false);
        stamp.setTextColor(activity.MUTED);
        root.addView(stamp);
        if (active.isEmpty()) {
            root.addView(activity.text("No active Hotspot sessions.", 17, false));
            return;
        }
        // LinkedHashMap keeps groups in the order their first session appears. Sessions with an
        // empty user share the Unknown code group.
        Map<String, List<MainActivity.Record>> grouped = new LinkedHashMap<>();
        for (MainActivity.Record record : active) {
            String owner = record.get("user", "");
            if (owner.isEmpty()) owner = "Unknown code";
            grouped.computeIfAbsent(owner, ignored -> new ArrayList<>()).add(record);
        }
        for (var group : grouped.entrySet()) {
            TextView branch = activity.text("│", 23, false);
            branch.setTextColor(activity.GREEN);
            branch.setGravity(Gravity.CENTER);
            root.addView(branch);
            LinearLayout card = activity.panel();
            root.addView(card, activity.margin(-1, -2, 0, 0, 0, 8));
            card.addView(activity.text("Code / user · " + group.getKey(), 18, true));
            for (MainActivity.Record row : group.getValue()) {
                String mac = row.get("mac-address", "");
                String name = "Unknown device";
                // A linear scan for each session: the first lease with the same MAC, compared
                // case-insensitively, and a non-empty host name supplies the name. An empty MAC
                // never matches.
                for (MainActivity.Record lease : leases) {
                    if (!mac.isEmpty() && mac.equalsIgnoreCase(lease.get("mac-address", "")) && !lease.get("host-name", "").isEmpty()) {
                        name = lease.get("host-name", "");
                        break;
                    }
                }
                // The down arrow shows the session's bytes-out and the up arrow its bytes-in, each
                // formatted by bytes.
                String traffic = "↓ " + bytes(row, "bytes-out") + "   ↑ " + bytes(row, "bytes-in");
                String display = "↳ " + name + "\nIP: " + row.get("address", "—") + "\nMAC: " + row.get("mac-address", "—") + "\nUsed: " + row.get("uptime", "—") + "\n" + traffic;
                Button deviceButton = activity.darkButton(display);
                deviceButton.setAllCaps(false);
                deviceButton.setTextSize(15);
                deviceButton.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
                deviceButton.setPadding(activity.dp(14), activity.dp(14), activity.dp(14), activity.dp(14));
                card.addView(deviceButton, activity.margin(-1, -2, 0, 10, 0, 0));
                // The dialog text extends the button text with the code, server and time left.
                // Each listener captures the detail built for its own row.
                String detail = display
                    + "\nCode / user: " + group.getKey()
                    + "\nHotspot server: " + row.get("server", "—")
                    + "\nRemaining: " + row.get("session-time-left", "Not reported")
                    + "\n\nAP / physical port: not determined. A shared connection may hide additional devices.";
                deviceButton.setOnClickListener(view -> new AlertDialog.Builder(activity)
                        .setTitle("Connected session")
                        .setMessage(detail)
                        .setPositiveButton("CLOSE", null)
                        .show());
            }
        }
    }

    /**
     * Returns a dash when the session record lacks the key, and otherwise the activity's formatted
     * byte count for the raw value.
     */
    String bytes(MainActivity.Record row, String key) {
        return row.containsKey(key) ? activity.formatBytes(row.get(key, "")) : "—";
    }
}
