/*
 * Shows a dialog that polls one MikroTik router every 15 seconds and lists its live health. The
 * Connect handler in add creates an Entry and schedules poll on a background pool. Each poll
 * writes the entry's summary and online flag, then posts draw to the UI thread, which rebuilds
 * every row from the entries list. Removing a row, or calling close, sets the stopped flag so that
 * any in-flight poll closes its client instead of redrawing.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * The entries list is only changed from UI-thread click handlers. Pool threads read only Entry
 * fields, which are volatile where they cross threads.
 */
final class MultiRouterDashboard {
    final MainActivity activity;
    final List<Entry> entries = new ArrayList<>();
    /**
     * Five threads are more than the one-router limit in add needs; each entry holds one
     * fixed-delay task.
     */
    final ScheduledExecutorService pool = Executors.newScheduledThreadPool(5);
    AlertDialog dialog;
    LinearLayout list;
    /**
     * Set only by close. It stops show from reopening and stops queued redraws.
     */
    boolean closed = false;

    static final class Entry {
        final String host, user, password;
        final int port;
        final boolean tls;
        /**
         * Null means the next poll must connect again. poll sets it back to null after any
         * failure.
         */
        volatile MainActivity.RouterOS client;
        /**
         * Kept so the remove button can cancel this entry's polling.
         */
        ScheduledFuture<?> task;
        volatile String summary = "Connecting…";
        volatile boolean online = false;
        volatile boolean stopped = false;
        Entry(String host, String user, String password, int port, boolean tls) {
            this.host = host; this.user = user; this.password = password; this.port = port; this.tls = tls;
        }
    }

    MultiRouterDashboard(MainActivity activity) { this.activity = activity; }

    void show() {
        if (closed) return;
        LinearLayout root = activity.formBox();
        root.addView(activity.text("One licensed MikroTik router · refresh every 15 seconds.\nCredentials stay in memory for this app session. Remote sites need a reachable VPN/network.", 13, false));
        Button add = activity.button("ADD ROUTER"); root.addView(add); add.setOnClickListener(v -> add());
        ScrollView scroll = new ScrollView(activity); list = activity.formBox(); scroll.addView(list); root.addView(scroll);
        dialog = new AlertDialog.Builder(activity).setTitle("My routers · live overview").setView(root)
                .setNegativeButton("Close", null).create();
        dialog.show(); draw();
    }

    void add() {
        // The same limit is checked again in the Connect handler, since this dialog could be
        // opened twice before either one connects.
        if (entries.size() >= 1) { activity.toast("Only one router is allowed per account."); return; }
        LinearLayout f = activity.formBox();
        EditText host = activity.input("Router IP / hostname", ""), user = activity.input("Username", "admin"),
                password = activity.input("Password", "");
        // The password field is masked; host and username stay plain text.
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CheckBox tls = new CheckBox(activity); tls.setText("TLS 8729 (trusted certificate required)"); tls.setChecked(true);
        f.addView(host); f.addView(user); f.addView(password); f.addView(tls);
        AlertDialog d = new AlertDialog.Builder(activity).setTitle("Add router").setView(f)
                .setNegativeButton("Cancel", null).setPositiveButton("Connect", null).create();
        // The click listener is set after the dialog is shown. This replaces the default
        // positive-button handling, so a failed check shows a toast and leaves the form open; only
        // success calls dismiss.
        d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String h = host.getText().toString().trim(), u = user.getText().toString().trim(), p = password.getText().toString();
            if (h.isEmpty() || u.isEmpty() || p.isEmpty()) { activity.toast("Enter router details"); return; }
            // Hosts are compared case-insensitively, so "Router.lan" and "router.lan" count as the
            // same router.
            for (Entry existing : entries) if (existing.host.equalsIgnoreCase(h)) { activity.toast("Router already added"); return; }
            if (entries.size() >= 1) return;
            // The TLS box picks both the flag and the port: 8729 when checked, 8728 when not.
            Entry e = new Entry(h, u, p, tls.isChecked() ? 8729 : 8728, tls.isChecked());
            entries.add(e);
            // The first poll runs at once. With a fixed delay, each later run starts 15 s after
            // the previous one finishes, so a slow router never gets overlapping polls.
            e.task = pool.scheduleWithFixedDelay(() -> poll(e), 0, 15, TimeUnit.SECONDS);
            password.setText("");
            d.dismiss(); draw();
        }));
        d.show();
    }

    /**
     * Runs on a pool thread. Every Exception is caught, so one failed poll never cancels the
     * schedule. The next run reconnects because client was reset to null.
     */
    void poll(Entry e) {
        if (e.stopped) return;
        try {
            // Connection and the license gate happen only when there is no client. A working
            // connection is reused across polls.
            if (e.client == null) {
                e.client = new MainActivity.RouterOS(e.host, e.port, e.tls);
                e.client.connect(e.user, e.password);
                RouterLicenseGate.attach(activity, e.client);
            }
            List<MainActivity.Record> resources = activity.recs(e.client.call("/system/resource/print",
                    activity.props("cpu-load,free-memory,total-memory,uptime")));
            // An empty result is treated like a failed call, so the entry shows the "Unavailable"
            // text.
            if (resources.isEmpty()) throw new Exception("No resource data");
            MainActivity.Record r = resources.get(0);
            // Only the number of active hotspot sessions is used. Just the .id property is
            // requested.
            int active = activity.recs(e.client.call("/ip/hotspot/active/print", activity.props(".id"))).size();
            e.summary = "Online · CPU " + r.get("cpu-load", "?") + "%\nMemory free / total: "
                    + memory(r.get("free-memory", "")) + " / " + memory(r.get("total-memory", ""))
                    + "\nActive users: " + active + " · Uptime " + r.get("uptime", "?")
                    + "\nUpdated " + new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date());
            e.online = true;
        } catch (Exception ex) {
            e.online = false;
            e.summary = "Unavailable — check network, credentials, API permissions or license.";
            // The broken client is closed and dropped so the next scheduled run opens a fresh
            // connection.
            if (e.client != null) e.client.close();
            e.client = null;
        }
        // Remove or close may have run during this poll. A client opened meanwhile is closed here,
        // and the UI is not touched.
        if (e.stopped) { if (e.client != null) e.client.close(); return; }
        activity.runOnUiThread(() -> { if (!closed) draw(); });
    }

    /**
     * Divides the byte count by 2^30. For example, "2147483648" becomes "2.00 GiB". An empty or
     * non-numeric value makes parseDouble throw, which returns "Unknown".
     */
    String memory(String bytes) {
        try { return String.format(Locale.US, "%.2f GiB", Double.parseDouble(bytes) / 1073741824d); }
        catch (Exception e) { return "Unknown"; }
    }

    void draw() {
        // Polls may finish after the dialog is dismissed. This guard makes those late redraws do
        // nothing.
        if (list == null || dialog == null || !dialog.isShowing()) return;
        list.removeAllViews();
        for (Entry e : entries) {
            LinearLayout row = activity.formBox();
            row.addView(activity.text(e.host, 18, true)); row.addView(activity.text(e.summary, 13, false));
            // Manage is enabled only after a poll succeeds, and it is disabled again after the
            // next failure.
            Button manage = activity.button("MANAGE " + e.host); manage.setEnabled(e.online);
            manage.setOnClickListener(v -> {
                Intent intent = new Intent(activity, ManagedRouterActivity.class);
                intent.putExtra("managed_host", e.host);
                intent.putExtra("managed_user", e.user);
                intent.putExtra("managed_password", e.password);
                intent.putExtra("managed_tls", e.tls);
                activity.startActivity(intent);
            });
            row.addView(manage);
            Button remove = activity.darkButton("REMOVE FROM OVERVIEW");
            // Order matters. stopped is set first so a running poll exits without redrawing, and
            // cancel(true) interrupts it, before the client is closed and the row removed.
            remove.setOnClickListener(v -> { e.stopped = true; e.task.cancel(true); if (e.client != null) e.client.close(); entries.remove(e); draw(); });
            row.addView(remove);
            list.addView(row);
        }
    }

    void close() {
        closed = true;
        for (Entry e : entries) { e.stopped = true; if (e.client != null) e.client.close(); }
        // shutdownNow cancels every scheduled poll. Clearing entries leaves nothing for a late
        // draw to show.
        pool.shutdownNow(); entries.clear();
    }
}
