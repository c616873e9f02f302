/*
 * Builds a panel for turning RouterOS HotSpot MAC-cookie login on or off for one HotSpot server
 * profile and one voucher user profile, then writes the choice to the router. show() takes its
 * choices from MainActivity's cached server and profile lists, and a shared reflect runnable
 * copies the current state into the switch, duration spinner and status line. Confirming the
 * dialog calls apply(). apply() runs on activity.worker: it saves and checks a backup, re-reads
 * both profiles live, sets them, re-reads them to verify, and on any exception restores whichever
 * of the two it had already changed. containsMethod and withMethod treat login-by as a
 * comma-separated list.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Keeps no state of its own beyond the activity, so every spinner, switch and list lives in
 * show()'s locals and the lambdas that capture them.
 */
final class MacCookieSettingsView {
    final MainActivity activity;

    MacCookieSettingsView(MainActivity activity) {
        this.activity = activity;
    }

    void show() {
        LinearLayout panel = activity.panel();
        panel.setPadding(activity.dp(15), activity.dp(14), activity.dp(15), activity.dp(14));
        panel.setBackground(activity.outline(activity.PANEL, activity.PANEL2, 16));
        TextView title = activity.text("MAC COOKIE · AUTO LOGIN", 14, true);
        title.setTextColor(activity.GREEN);
        panel.addView(title);
        TextView hint = activity.text("Allow a device that already signed in to reconnect without entering its code again. RouterOS keeps the voucher credentials against that device’s MAC.", 12, false);
        hint.setTextColor(activity.MUTED);
        panel.addView(hint, activity.margin(-1, -2, 0, 5, 0, 8));

        // A server qualifies only if it is not disabled (a missing flag counts as enabled) and
        // names a profile, because that profile name is what serverProfile() and apply() look up.
        List<MainActivity.Record> eligibleServers = new ArrayList<>();
        for (MainActivity.Record server : activity.hotspotServers) {
            if (!"true".equals(server.get("disabled", "false")) && !server.get("profile", "").isEmpty()) eligibleServers.add(server);
        }
        // The panel is still added before returning, so the user sees the explanation instead of
        // an empty screen.
        if (eligibleServers.isEmpty()) {
            panel.addView(activity.text("No enabled HotSpot server profiles were found. Refresh router data first.", 13, false));
            activity.body.addView(panel, activity.margin(-1, -2, 0, 10, 0, 0));
            return;
        }
        // Labels are built in the same order as eligibleServers, so a spinner position indexes
        // straight back into that list.
        String[] serverLabels = new String[eligibleServers.size()];
        for (int i = 0; i < eligibleServers.size(); i++) {
            serverLabels[i] = eligibleServers.get(i).get("name", "HotSpot") + " · " + eligibleServers.get(i).get("profile", "");
        }
        Spinner servers = activity.spinner(serverLabels);
        panel.addView(activity.text("HOTSPOT SERVER", 10, true), activity.margin(-1, -2, 0, 8, 0, 3));
        panel.addView(servers);

        // Copying the list keeps spinner positions tied to this snapshot even if activity.profiles
        // is replaced later.
        List<MainActivity.Record> profiles = new ArrayList<>(activity.profiles);
        if (profiles.isEmpty()) {
            panel.addView(activity.text("No voucher profiles found.", 13, false));
            activity.body.addView(panel, activity.margin(-1, -2, 0, 10, 0, 0));
            return;
        }
        String[] profileLabels = new String[profiles.size()];
        for (int i = 0; i < profiles.size(); i++) profileLabels[i] = profiles.get(i).get("name", "default");
        Spinner userProfiles = activity.spinner(profileLabels);
        panel.addView(activity.text("VOUCHER PLAN · DEVICE COOKIE PER USER", 10, true), activity.margin(-1, -2, 0, 9, 0, 3));
        panel.addView(userProfiles);

        // Parallel arrays: the label at index i is stored on the router as durationValues[i], for
        // example "7 days" becomes "7d".
        String[] durations = {"1 day", "3 days", "7 days", "30 days"};
        String[] durationValues = {"1d", "3d", "7d", "30d"};
        Spinner cookieDuration = activity.spinner(durations);
        panel.addView(activity.text("REMEMBER DEVICE FOR", 10, true), activity.margin(-1, -2, 0, 9, 0, 3));
        panel.addView(cookieDuration);

        Switch enable = new Switch(activity);
        enable.setText("Enable MAC-cookie auto-login");
        enable.setTextColor(activity.WHITE);
        enable.setPadding(0, activity.dp(8), 0, activity.dp(8));
        panel.addView(enable);
        TextView status = activity.text("Current status is read from RouterOS.", 11, false);
        status.setTextColor(activity.MUTED);
        panel.addView(status);
        Button apply = activity.button("SAVE MAC COOKIE SETTINGS");
        panel.addView(apply, activity.margin(-1, activity.dp(50), 0, 8, 0, 0));

        // Reads only the cached records, with no router call, so it is cheap enough to run on
        // every spinner selection.
        Runnable reflect = () -> {
            MainActivity.Record server = eligibleServers.get(servers.getSelectedItemPosition());
            MainActivity.Record user = profiles.get(userProfiles.getSelectedItemPosition());
            MainActivity.Record hotspotProfile = serverProfile(server.get("profile", ""));
            // serverProfile() returns an empty Record on no match, so an unknown profile yields ""
            // here and counts as off instead of failing.
            boolean serverEnabled = containsMethod(hotspotProfile.get("login-by", ""), "mac-cookie");
            // A plan without add-mac-cookie counts as yes; the API prints yes as "true".
            boolean userEnabled = yes(user.get("add-mac-cookie", "yes"));
            // The feature shows as on only when both sides agree; for example a login-by of
            // "http-chap, MAC-Cookie" matches (trimmed, case-insensitive), but a plan with
            // add-mac-cookie "no" still gives OFF.
            boolean enabled = serverEnabled && userEnabled;
            enable.setChecked(enabled);
            String current = user.get("mac-cookie-timeout", "3d");
            // A stored timeout outside the list, such as "12h", matches nothing and leaves the
            // spinner on its previous choice.
            for (int i = 0; i < durationValues.length; i++) if (durationValues[i].equals(current)) cookieDuration.setSelection(i);
            status.setText(enabled
                    ? "ON · " + cookieDuration.getSelectedItem() + " · existing voucher limits still apply"
                    : "OFF · normal login methods are unchanged");
        };
        // Only the server and plan spinners re-run reflect; changing the duration or the switch
        // does not touch the status text until the panel is rebuilt.
        AdapterView.OnItemSelectedListener selection = new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { reflect.run(); }
            @Override public void onNothingSelected(AdapterView<?> parent) { }
        };
        servers.setOnItemSelectedListener(selection);
        userProfiles.setOnItemSelectedListener(selection);
        // Run once now so the controls show router state before any selection event arrives.
        reflect.run();

        // Selections are read at click time and passed by value, so changing the spinners while
        // the dialog is open does not alter what APPLY sends.
        apply.setOnClickListener(view -> {
            MainActivity.Record server = eligibleServers.get(servers.getSelectedItemPosition());
            MainActivity.Record user = profiles.get(userProfiles.getSelectedItemPosition());
            String duration = durationValues[cookieDuration.getSelectedItemPosition()];
            boolean requested = enable.isChecked();
            String message = requested
                    ? "Enable MAC-cookie login on HotSpot “" + server.get("name", "") + "” and plan “" + user.get("name", "") + "” for " + cookieDuration.getSelectedItem() + "? A device can reconnect with the same voucher without retyping it."
                    : "Disable MAC-cookie login for HotSpot “" + server.get("name", "") + "” and plan “" + user.get("name", "") + "”? Other login methods are preserved.";
            new AlertDialog.Builder(activity)
                    .setTitle(requested ? "Enable device auto-login?" : "Disable device auto-login?")
                    .setMessage(message + "\n\nA RouterOS backup will be created first.")
                    .setNegativeButton("CANCEL", null)
                    .setPositiveButton("APPLY", (dialog, option) -> apply(server, user, requested, duration, apply))
                    .show();
        });
        activity.body.addView(panel, activity.margin(-1, -2, 0, 10, 0, 0));
    }

    /**
     * Linear search by exact name; the last match is not reached because the first one returns.
     */
    MainActivity.Record serverProfile(String name) {
        for (MainActivity.Record record : activity.hotspotServerProfiles) if (name.equals(record.get("name", ""))) return record;
        return new MainActivity.Record();
    }
    /**
     * An empty list splits to a single "" item, so it only matches an empty method.
     */
    boolean containsMethod(String list, String method) {
        for (String item : list.split(",")) if (item.trim().equalsIgnoreCase(method)) return true;
        return false;
    }
    /**
     * Drops blanks, every copy of method (case-insensitive) and exact-duplicate entries while
     * keeping order, then appends method at the end when enabled; for example "http-chap,
     * cookie,,mac-cookie" gives "http-chap,cookie" when disabling and
     * "http-chap,cookie,mac-cookie" when enabling.
     */
    String withMethod(String current, String method, boolean enabled) {
        List<String> methods = new ArrayList<>();
        for (String item : current.split(",")) {
            String trimmed = item.trim();
            if (!trimmed.isEmpty() && !trimmed.equalsIgnoreCase(method) && !methods.contains(trimmed)) methods.add(trimmed);
        }
        if (enabled) methods.add(method);
        StringBuilder result = new StringBuilder();
        for (String item : methods) {
            if (result.length() > 0) result.append(',');
            result.append(item);
        }
        return result.toString();
    }
    /**
     * Disables the button on the UI thread before the worker starts, so a second click cannot
     * queue a parallel change; only the failure path below re-enables it.
     */
    void apply(MainActivity.Record server, MainActivity.Record user, boolean enabled, String duration, Button button) {
        button.setEnabled(false);
        button.setText("BACKING UP…");
        activity.worker.execute(() -> {
            // Locale.US keeps the timestamp digits ASCII so the backup name is the same one
            // searched for in /file/print.
            String backup = "garnotia-before-cookie-"
                    + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            // Originals start empty and both change flags false, so the catch block restores only
            // what was really written before the failure.
            String originalServer = "", originalServerId = "";
            String originalUser = "", originalUserId = "", originalTimeout = "";
            boolean serverChanged = false, userChanged = false, confirmed = false;
            try {
                activity.router.call("/system/backup/save", activity.args("name", backup));
                // The file is looked up both with and without the .backup suffix; if neither
                // exists, the throw happens before any setting is touched.
                if (activity.findRouter("/file/print", "name", backup + ".backup") == null
                        && activity.findRouter("/file/print", "name", backup) == null) {
                    throw new IOException("Could not verify safety backup; nothing changed.");
                }
                MainActivity.Record selectedServer = null;
                // Live router data is re-read instead of trusting the cache; the server profile is
                // matched by the name stored on the selected server.
                for (MainActivity.Record record : activity.recs(activity.router.call(
                        "/ip/hotspot/profile/print", activity.props(".id,name,login-by")))) {
                    if (server.get("profile", "").equals(record.get("name", ""))) selectedServer = record;
                }
                MainActivity.Record selectedUser = null;
                for (MainActivity.Record record : activity.recs(activity.router.call(
                        "/ip/hotspot/user/profile/print",
                        activity.props(".id,name,add-mac-cookie,mac-cookie-timeout")))) {
                    // Requiring both .id and name to match makes a plan that was renamed or
                    // recreated since the last refresh fail instead of editing the wrong one.
                    if (user.get(".id", "").equals(record.get(".id", "")) && user.get("name", "").equals(record.get("name", ""))) selectedUser = record;
                }
                if (selectedServer == null || selectedUser == null) throw new IOException("Server or voucher plan changed. Refresh and try again.");
                originalServerId = selectedServer.get(".id", "");
                // Defaults stand in for absent fields so a rollback still has a value to write
                // back.
                originalServer = selectedServer.get("login-by", "http-chap,cookie");
                originalUserId = selectedUser.get(".id", "");
                originalUser = selectedUser.get("add-mac-cookie", "yes");
                originalTimeout = selectedUser.get("mac-cookie-timeout", "3d");

                // The server is written first and each flag is set right after its own call, so a
                // failure on the user-profile write rolls back only the server.
                activity.router.call("/ip/hotspot/profile/set", activity.args(
                        ".id", originalServerId, "login-by", withMethod(originalServer, "mac-cookie", enabled)));
                serverChanged = true;
                activity.router.call("/ip/hotspot/user/profile/set", activity.args(
                        ".id", originalUserId, "add-mac-cookie", enabled ? "yes" : "no",
                        "mac-cookie-timeout", duration));
                userChanged = true;

                // Verification looks records up by the saved .id, not by name.
                MainActivity.Record verifiedServer = null, verifiedUser = null;
                for (MainActivity.Record record : activity.recs(activity.router.call("/ip/hotspot/profile/print", activity.props(".id,name,login-by")))) {
                    if (originalServerId.equals(record.get(".id", ""))) verifiedServer = record;
                }
                for (MainActivity.Record record : activity.recs(activity.router.call("/ip/hotspot/user/profile/print", activity.props(".id,name,add-mac-cookie,mac-cookie-timeout")))) {
                    if (originalUserId.equals(record.get(".id", ""))) verifiedUser = record;
                }
                // The timeout is only checked when enabling; for example enabled with duration
                // "7d" passes when the router reports add-mac-cookie "true" and timeout "7d".
                if (verifiedServer == null || verifiedUser == null || containsMethod(verifiedServer.get("login-by", ""), "mac-cookie") != enabled
                        || (yes(verifiedUser.get("add-mac-cookie", "")) != enabled)
                        || (enabled && !duration.equals(verifiedUser.get("mac-cookie-timeout", "")))) {
                    throw new IOException("RouterOS did not confirm all MAC-cookie settings.");
                }
                // Confirmed settings stay: a failed reload below rolls nothing back.
                serverChanged = false; userChanged = false; confirmed = true;
                // Runs on the worker thread; if it throws, control reaches the catch with
                // confirmed true and both flags cleared, so only the message changes.
                activity.loadDataWithReconnect();
                // UI work goes to the main thread and is skipped if the activity is closing, since
                // its views may already be gone.
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    activity.render();
                    activity.toast(enabled
                            ? "MAC-cookie enabled · backup saved in MikroTik Files"
                            : "MAC-cookie disabled · backup saved in MikroTik Files");
                });
            } catch (Exception error) {
                // Restore only the settings that were actually changed before the failure.
                String rollbackWarning = "";
                // Rollback runs in reverse order of the writes; each call has its own try so one
                // failed restore does not skip the other, and adds a warning instead.
                if (userChanged) {
                    try {
                        activity.router.call("/ip/hotspot/user/profile/set", activity.args(
                                ".id", originalUserId, "add-mac-cookie", originalUser,
                                "mac-cookie-timeout", originalTimeout));
                    } catch (Exception ignored) { rollbackWarning += " User-plan rollback needs review."; }
                }
                if (serverChanged) {
                    try {
                        activity.router.call("/ip/hotspot/profile/set", activity.args(
                                ".id", originalServerId, "login-by", originalServer));
                    } catch (Exception ignored) { rollbackWarning += " Server rollback needs review."; }
                }
                // A final copy is needed because the lambda below cannot capture the reassigned
                // rollbackWarning.
                String finalWarning = rollbackWarning;
                String message = (confirmed ? "MAC-cookie saved, but reloading failed: " : "MAC-cookie was not confirmed: ") + error.getMessage()
                        + finalWarning + " Backup: " + backup + ".backup";
                activity.runOnUiThread(() -> {
                    if (activity.isFinishing() || activity.isDestroyed()) return;
                    // The button is restored here because success leaves the panel to be redrawn
                    // by render().
                    button.setEnabled(true);
                    button.setText("SAVE MAC COOKIE SETTINGS");
                    new AlertDialog.Builder(activity).setTitle("Settings not applied")
                            .setMessage(message).setPositiveButton("OK", null).show();
                });
            }
        });
    }

    /** RouterOS yes/no properties: "yes" as written, "true" as the API prints them. */
    static boolean yes(String value) { return "yes".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value); }
}
