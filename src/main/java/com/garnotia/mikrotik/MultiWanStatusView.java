/*
 * Builds the Multi-WAN screen from interface and route records that MainActivity already holds;
 * nothing here queries the router. show picks the interfaces whose LAN role is "WAN", draws one
 * summary panel with counts, then calls row for each WAN. row uses gateway to find the default
 * route's next hop and format to show the newest traffic sample. The refresh button hands off to
 * activity.sync; this view reads state and never changes it.
 */
package com.garnotia.mikrotik;

import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class MultiWanStatusView {
    final MainActivity activity;

    MultiWanStatusView(MainActivity activity) { this.activity = activity; }

    void show() {
        activity.title("Multi-WAN", "Connection status for all WAN interfaces");
        Button refresh = activity.darkButton("REFRESH");
        RefreshIndicator.attach(activity, refresh, false);
        refresh.setOnClickListener(v -> activity.sync(true, refresh));
        activity.body.addView(refresh, activity.margin(-1, activity.dp(46), 0, 0, 0, 10));

        List<MainActivity.Record> wans = new ArrayList<>();
        // Only interfaces that lanRole labels "WAN" are kept. Their list order sets the card
        // order.
        for (MainActivity.Record iface : activity.interfaces)
            if ("WAN".equals(activity.lanRole(iface))) wans.add(iface);

        int connected = 0;
        int routed = 0;
        for (MainActivity.Record iface : wans) {
            // A WAN counts as connected only when running is "true" and disabled is not "true". A
            // missing key falls back to "false".
            if ("true".equals(iface.get("running", "false"))
                    && !"true".equals(iface.get("disabled", "false"))) connected++;
            // This uses the same default-route test as each card, so the summary count matches the
            // number of cards marked as the active route.
            if (activity.isDefaultRoutePort(iface.get("name", ""))) routed++;
        }

        LinearLayout summary = activity.panel();
        summary.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
        activity.body.addView(summary, activity.margin(-1, -2, 0, 0, 0, 10));
        summary.addView(activity.text(wans.size() + " WANs  ·  " + connected + " connected  ·  "
                + routed + " active internet routes", 14, true));
        TextView note = activity.text("Status is read directly from RouterOS. This page only monitors connections; it does not change Failover or Load Balance settings.", 11, false);
        note.setTextColor(activity.MUTED);
        summary.addView(note, activity.margin(-1, -2, 0, 6, 0, 0));

        for (MainActivity.Record wan : wans) row(wan);
        // The note is added after the summary panel, so an empty router still shows the "0 WANs"
        // counts.
        if (wans.isEmpty()) {
            TextView empty = activity.text("No WAN interfaces found. Assign a WAN role in LAN Management or check the default internet route.", 14, false);
            empty.setTextColor(activity.MUTED);
            activity.body.addView(empty);
        }
    }

    void row(MainActivity.Record wan) {
        String name = wan.get("name", "WAN");
        boolean disabled = "true".equals(wan.get("disabled", "false"));
        // A disabled interface is never shown as connected, even if RouterOS still reports it as
        // running.
        boolean running = "true".equals(wan.get("running", "false")) && !disabled;
        boolean defaultRoute = activity.isDefaultRoutePort(name);
        LinearLayout card = activity.panel();
        card.setPadding(activity.dp(14), activity.dp(11), activity.dp(14), activity.dp(11));
        activity.body.addView(card, activity.margin(-1, -2, 0, 0, 0, 7));

        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.CENTER_VERTICAL);
        card.addView(top);
        top.addView(activity.text(name, 16, true), new LinearLayout.LayoutParams(0, -2, 1));
        TextView state = activity.text(running ? "●  Connected" : "○  " + (disabled ? "Disabled" : "No link"), 12, true);
        // Green means connected, red means disabled, and muted means enabled with no link.
        state.setTextColor(running ? activity.GREEN : disabled ? activity.RED : activity.MUTED);
        top.addView(state);

        TextView routeState = activity.text(defaultRoute ? "● Active internet route" : "○ No active internet route", 11, true);
        routeState.setTextColor(defaultRoute ? activity.GREEN : activity.MUTED);
        card.addView(routeState, activity.margin(-1, -2, 0, 5, 0, 0));

        // Samples are looked up by interface name. The last array is the newest sample, and its
        // first and second values are labeled as download and upload.
        List<double[]> samples = activity.trafficSamples.get(name);
        if (samples != null && !samples.isEmpty()) {
            double[] last = samples.get(samples.size() - 1);
            TextView speed = activity.text("↓ Download  " + format(last[0]) + "     ↑ Upload  " + format(last[1]), 13, true);
            // The last speed stays on screen for a WAN that has lost its link, but it is shown
            // muted rather than green.
            speed.setTextColor(running ? activity.GREEN : activity.MUTED);
            card.addView(speed, activity.margin(-1, -2, 0, 5, 0, 0));
        } else {
            card.addView(activity.text(running ? "Measuring speed…" : "No traffic", 11, false),
                    activity.margin(-1, -2, 0, 5, 0, 0));
        }

        String gateway = gateway(name);
        if (!gateway.isEmpty()) {
            TextView gw = activity.text("Gateway  ·  " + gateway, 10, false);
            gw.setTextColor(activity.MUTED);
            card.addView(gw, activity.margin(-1, -2, 0, 2, 0, 0));
        }
    }

    String gateway(String port) {
        for (MainActivity.Record route : activity.routes) {
            if (!"0.0.0.0/0".equals(route.get("dst-address", ""))) continue;
            if ("true".equals(route.get("disabled", "false"))) continue;
            String immediate = route.get("immediate-gw", "");
            if (immediate.toLowerCase(Locale.US).endsWith("%" + port.toLowerCase(Locale.US)))
                return immediate;
            String gateway = route.get("gateway", "");
            // Interface-named gateways must match the port name exactly, case included.
            if (gateway.equals(port)) return gateway;
        }
        return "";
    }

    /**
     * Values below 1 Mbps are shown in whole Kbps, so 0.4 gives "400 Kbps". Other values get two
     * decimals, so 12.345 gives "12.35 Mbps". Negative input is clamped and shows "0 Kbps".
     */
    String format(double megabits) {
        return megabits < 1.0
                ? String.format(Locale.US, "%.0f Kbps", Math.max(0, megabits * 1000d))
                : String.format(Locale.US, "%.2f Mbps", megabits);
    }
}
