/*
 * Builds a per-port data-quota dialog for Ethernet LAN ports and turns the chosen limit into
 * RouterOS scripts and schedulers. show checks the port and the connection, pre-fills the form
 * from marked items in the activity's cached script and scheduler lists, and passes confirmed
 * actions to apply or manualReset. apply runs on the activity's worker: it saves and verifies a
 * router backup, re-reads scripts and schedulers from the router, and then adds, updates or
 * removes the items whose names all derive from id(port). Any change to an existing item requires
 * the GARNOTIA PORT QUOTA comment marker, so a same-named item without it makes the operation fail
 * instead of being changed.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Static helpers only; the state they work on lives in MainActivity (router, connection flag,
 * cached record lists, worker) and on the router itself.
 */
final class PortQuotaDialog {
    // Short, stable key derived from the port name, used in RouterOS object names.
    static String id(String port) {
        // If the digest cannot be computed, every port falls back to the shared key "port".
        try {
            // Hashes the UTF-8 port name with SHA-256 and keeps the first 4 bytes as 8 lowercase
            // hex characters, so the same port always maps to the same script, scheduler and
            // global-variable suffix.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(port.getBytes(StandardCharsets.UTF_8));
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 4; i++) out.append(String.format(Locale.US, "%02x", digest[i]));
            return out.toString();
        } catch (Exception ignored) { return "port"; }
    }

    static void show(MainActivity activity, MainActivity.Record port) {
        // Each check returns with a toast before any UI is built, in this order: connection or
        // running job, Ethernet type, WAN role or default route, then disabled state.
        if (!activity.connected || activity.router == null || VoucherJobService.busy()) {
            activity.toast("Router connection unavailable or a job is running.");
            return;
        }
        String name = port.get("name", "");
        if (!"ether".equalsIgnoreCase(port.get("type", ""))) {
            activity.toast("Only Ethernet interfaces can use this quota.");
            return;
        }
        // A port is refused if its LAN role is WAN or if it carries the default route; apply
        // repeats this check just before changing anything.
        if ("WAN".equals(activity.lanRole(port)) || activity.isDefaultRoutePort(name)) {
            activity.toast("WAN ports cannot be quota-disabled.");
            return;
        }
        // Only the exact string "true" counts as disabled, and a missing field defaults to
        // "false".
        if ("true".equals(port.get("disabled", "false"))) {
            activity.toast("Enable this port before setting its quota.");
            return;
        }

        // All names share one key, so a quota for a given port always reuses the same scriptName
        // and schedulerName; apply also derives the reset script and the global variable names
        // from it.
        String key = id(name);
        String scriptName = "garnotia-port-quota-" + key;
        String schedulerName = "garnotia-port-reset-" + key;
        MainActivity.Record existingScript = null, existingScheduler = null;
        // A script or scheduler counts as existing only when its comment starts with the GARNOTIA
        // PORT QUOTA marker. A same-named item without the marker is not shown as existing, and
        // upsertScript later refuses to overwrite it.
        for (MainActivity.Record script : activity.scripts)
            if (scriptName.equals(script.get("name", "")) && script.get("comment", "").startsWith("GARNOTIA PORT QUOTA"))
                existingScript = script;
        for (MainActivity.Record scheduler : activity.schedulers)
            if (schedulerName.equals(scheduler.get("name", "")) && scheduler.get("comment", "").startsWith("GARNOTIA PORT QUOTA"))
                existingScheduler = scheduler;

        LinearLayout form = activity.formBox();
        addLabel(activity, form, "DATA LIMIT (GB)");
        // Pre-fills the limit from the GB= value in the monitor script's comment; for example,
        // "GARNOTIA PORT QUOTA GB=100.0000" gives "100.0000". A new quota starts empty.
        String currentGb = existingScript == null ? "" : existingScript.get("comment", "").replaceFirst(".*?GB=([0-9.]+).*", "$1");
        final EditText limit = activity.input("For example 100", currentGb);
        limit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        limit.setTextSize(20f);
        form.addView(limit, new LinearLayout.LayoutParams(-1, activity.dp(58)));

        addLabel(activity, form, "AUTOMATIC RESET");
        final Spinner reset = activity.spinner(new String[]{"No automatic reset", "Every day", "Every week", "Every 30 days"});
        if (existingScheduler != null) {
            String interval = existingScheduler.get("interval", "");
            // Maps the stored reset interval back to a spinner position: 1d→1, 7d→2, 30d→3, and
            // any other value shows No automatic reset.
            reset.setSelection(interval.equals("1d") ? 1 : interval.equals("7d") ? 2 : interval.equals("30d") ? 3 : 0);
        }
        form.addView(reset, new LinearLayout.LayoutParams(-1, activity.dp(58)));
        TextView help = activity.text("RouterOS checks port RX + TX every 10 seconds and disables only this port when the limit is reached. Hardware-offloaded port traffic is counted by its interface counters. A router reboot resets the current usage baseline; choose a reset interval appropriate for your network. The port may briefly lose service when the limit is reached.", 14, false);
        help.setTextColor(activity.MUTED);
        form.addView(help, activity.margin(-1, -2, 0, 12, 0, 0));

        // RESET USAGE NOW appears only when a marked monitor script already exists; after
        // confirmation it runs the router's reset script through manualReset.
        if (existingScript != null) {
            Button reset_now = activity.darkButton("RESET USAGE NOW");
            reset_now.setOnClickListener(v -> new AlertDialog.Builder(activity).setTitle("Reset quota usage?")
                .setMessage("Start a new usage count for " + name + " and re-enable this port?")
                .setNegativeButton("CANCEL", null)
                .setPositiveButton("RESET", (d, w) -> manualReset(activity, name, key, reset.getSelectedItemPosition())).show());
            form.addView(reset_now, activity.margin(-1, activity.dp(46), 0, 6, 0, 0));
        }

        // The positive and neutral buttons get null listeners here and real ones in the show
        // listener, because listeners attached after show replace the default handling that would
        // close the dialog, so rejected input keeps the form open.
        AlertDialog.Builder b = new AlertDialog.Builder(activity).setTitle("Ethernet data limit · " + name)
            .setView(form).setNegativeButton("CANCEL", null).setPositiveButton(existingScript == null ? "APPLY" : "SAVE", null);
        if (existingScript != null) b.setNeutralButton("REMOVE LIMIT", null);
        final AlertDialog dialog = b.create();
        // Final copy, so the show-listener lambda can test whether a quota already exists.
        final MainActivity.Record oldScript = existingScript;
        dialog.setOnShowListener(d -> {
            // Removal calls apply with cap 0 and remove=true, so the form values are ignored on
            // that path.
            if (oldScript != null) dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v -> new AlertDialog.Builder(activity)
                .setTitle("Remove port quota?").setMessage("Remove the GARNOTIA quota monitor for " + name + "? The port will not be enabled automatically.")
                .setNegativeButton("CANCEL", null).setPositiveButton("REMOVE", (di, w) -> apply(activity, name, key, scriptName, schedulerName, 0, 0, dialog, true)).show());
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                try {
                    double gb = Double.parseDouble(limit.getText().toString().trim());
                    // Accepts 0 < gb ≤ 1,000,000; inputs such as "NaN" or "Infinity" parse but are
                    // rejected by isFinite. Any exception is shown as its own message, or as the
                    // generic text when it has none.
                    if (!Double.isFinite(gb) || gb <= 0 || gb > 1_000_000) throw new IllegalArgumentException("Enter a GB limit greater than 0.");
                    // Spinner positions 1–3 become RouterOS intervals; position 0 leaves the
                    // interval empty, which later sends resetSelection 0 to apply.
                    String interval = reset.getSelectedItemPosition() == 1 ? "1d" : reset.getSelectedItemPosition() == 2 ? "7d" : reset.getSelectedItemPosition() == 3 ? "30d" : "";
                    // Converts gigabytes (2^30 bytes each) to bytes, truncating: 100 →
                    // 107,374,182,400 and 1.5 → 1,610,612,736.
                    long cap = (long) (gb * 1073741824.0d);
                    // A second confirmation appears before anything reaches the router. Only its
                    // APPLY runs apply, which receives the parent dialog so it can disable the
                    // buttons and dismiss the dialog on success.
                    new AlertDialog.Builder(activity).setTitle("Apply port quota?")
                        .setMessage("Port: " + name + "\nLimit: " + gb + " GB\nReset: " + (interval.isEmpty() ? "No automatic reset" : reset.getSelectedItem()) +
                            "\n\nThe router will create a backup first. WAN ports are not allowed. If your router management reaches this port, you may be disconnected when the quota is reached.")
                        .setNegativeButton("CANCEL", null)
                        .setPositiveButton("APPLY", (di, w) -> apply(activity, name, key, scriptName, schedulerName, cap, interval.isEmpty() ? 0 : reset.getSelectedItemPosition(), dialog, false)).show();
                } catch (Exception e) { activity.toast(e.getMessage() == null ? "Enter a valid limit." : e.getMessage()); }
            });
        });
        dialog.show();
    }

    static void addLabel(MainActivity activity, LinearLayout parent, String value) {
        TextView label = activity.text(value, 15, true); label.setTextColor(activity.MUTED);
        parent.addView(label, activity.margin(-1, -2, 0, 10, 0, 3));
    }

    static void apply(MainActivity activity, String port, String key, String scriptName, String schedulerName,
                      long cap, int resetSelection, AlertDialog dialog, boolean remove) {
        // The router reference is captured here and compared again on the worker, so a reconnect
        // between the click and the background run aborts the change.
        final MainActivity.RouterOS router = activity.router;
        if (router == null || !activity.connected || VoucherJobService.busy()) {
            activity.toast("Router connection changed. Refresh and try again.");
            return;
        }
        // Repeats the WAN check against the current cached interface list through find; removal
        // skips it, so a quota can still be deleted.
        if (!remove && ("WAN".equals(activity.lanRole(find(activity, port))) || activity.isDefaultRoutePort(port))) {
            activity.toast("WAN ports cannot be quota-disabled.");
            return;
        }
        // Both buttons stay disabled while the worker runs and are re-enabled only on failure;
        // success dismisses the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
        activity.worker.execute(() -> {
            // The backup name is fixed before the try block, so the error dialog can report it
            // whichever step fails.
            String backup = "garnotia-before-port-quota-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            try {
                if (activity.router != router || !activity.connected) throw new IOException("Router connection changed.");
                router.call("/system/backup/save", activity.args("name", backup));
                // Accepts the file listed with or without the .backup extension; if neither name
                // is found, no script or scheduler is touched.
                if (activity.findRouter("/file/print", "name", backup + ".backup") == null && activity.findRouter("/file/print", "name", backup) == null)
                    throw new IOException("Router backup could not be verified; no quota changes were made.");
                String rxVar = "scqrx" + key, txVar = "scqtx" + key, resetScriptName = "garnotia-port-reset-script-" + key;
                // Records are re-read from the router rather than taken from the activity's cached
                // lists. The monitor scheduler shares scriptName, while the reset scheduler uses
                // schedulerName.
                MainActivity.Record script = findScript(activity, scriptName), resetScript = findScript(activity, resetScriptName);
                MainActivity.Record scheduler = findScheduler(activity, scriptName), resetScheduler = findScheduler(activity, schedulerName);
                if (remove) {
                    // Schedulers are removed before the scripts they run. An unmarked item throws
                    // and stops the removals that follow it.
                    removeIfOwned(router, "/system/scheduler/remove", scheduler);
                    removeIfOwned(router, "/system/scheduler/remove", resetScheduler);
                    removeIfOwned(router, "/system/script/remove", script);
                    removeIfOwned(router, "/system/script/remove", resetScript);
                } else {
                    // Monitor: keeps an RX/TX baseline in globals and disables the port once usage since the baseline reaches the cap.
                    String monitor = ":local port \"" + port + "\"; :local cap " + cap + "; :local rx 0; :local tx 0; :foreach row in=[/interface print stats as-value where name=$port] do={:set rx ($row->\"rx-byte\"); :set tx ($row->\"tx-byte\");}; :global "
                        + rxVar + "; :global " + txVar + "; :if ([:typeof $" + rxVar + "] = \"nothing\") do={:set " + rxVar + " $rx; :set " + txVar + " $tx;}; :if (($rx < $" + rxVar + ") || ($tx < $" + txVar + ")) do={:set " + rxVar + " $rx; :set " + txVar + " $tx;}; :if ((($rx - $" + rxVar + ") + ($tx - $" + txVar + ")) >= $cap) do={/interface disable [find where name=$port];};";
                    // Reset: moves the baseline to the current counters and re-enables the port.
                    String reset = ":local port \"" + port + "\"; :local rx 0; :local tx 0; :foreach row in=[/interface print stats as-value where name=$port] do={:set rx ($row->\"rx-byte\"); :set tx ($row->\"tx-byte\");}; :global "
                        + rxVar + "; :global " + txVar + "; :set " + rxVar + " $rx; :set " + txVar + " $tx; /interface enable [find where name=$port];";
                    // The monitor takes its first baseline when its globals are unset (:typeof
                    // "nothing") and re-baselines whenever a counter falls below it. Example: with
                    // a baseline of rx 1,000 and tx 500 and counters now at 6,000 and 2,500, usage
                    // is 7,000, so a cap of 5,000 disables the port. The comment stores the cap
                    // back in GB to four places, which show reads to pre-fill the form.
                    upsertScript(router, script, scriptName, monitor, "GARNOTIA PORT QUOTA GB=" + String.format(Locale.US, "%.4f", cap / 1_073_741_824.0d));
                    upsertScript(router, resetScript, resetScriptName, reset, "GARNOTIA PORT QUOTA reset");
                    // Running the reset script right after saving moves the baseline to the
                    // current counters and enables the port, so usage counts from this save. The
                    // script is looked up again because a newly added script has no id in the
                    // earlier record.
                    router.call("/system/script/run", activity.args("number", findScript(activity, resetScriptName).get(".id", "")));
                    // resetSelection 1, 2 or 3 schedules the reset script daily, weekly or every
                    // 30 days; 0 removes an existing marked reset scheduler.
                    if (resetSelection > 0) upsertScheduler(router, resetScheduler, schedulerName, resetScriptName,
                        resetSelection == 1 ? "1d" : resetSelection == 2 ? "7d" : "30d", "GARNOTIA PORT QUOTA reset");
                    else removeIfOwned(router, "/system/scheduler/remove", resetScheduler);
                    // The 10-second monitor scheduler is saved last, after the reset run above has
                    // set the baseline.
                    upsertScheduler(router, scheduler, scriptName, scriptName, "10s", "GARNOTIA PORT QUOTA monitor");
                }
                // Reloads the activity's data so the cached scripts and schedulers that show reads
                // include this change.
                activity.loadDataWithReconnect();
                // UI work is skipped when the activity is finishing or destroyed.
                activity.runOnUiThread(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) {
                    dialog.dismiss(); activity.render(); activity.toast(remove ? "Port quota removed" : "Port quota saved on router");
                }});
            } catch (Exception e) {
                String message = e.getMessage() == null ? "Could not apply port quota." : e.getMessage();
                activity.runOnUiThread(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true); dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(true);
                    new AlertDialog.Builder(activity).setTitle("Port quota not confirmed").setMessage(message + "\n\nRouter backup: " + backup + ".backup. Check LAN settings before retrying.")
                        .setPositiveButton("OK", null).show();
                }});
            }
        });
    }

    static void manualReset(MainActivity activity, String port, String key, int resetSelection) {
        MainActivity.RouterOS router = activity.router;
        // Unlike apply, this returns silently when there is no connection or a job is running.
        if (router == null || !activity.connected || VoucherJobService.busy()) return;
        String resetScriptName = "garnotia-port-reset-script-" + key;
        activity.worker.execute(() -> {
            try {
                // The reset script is looked up by name on the router. Running it moves the
                // baseline to the current counters and re-enables the port, which starts a fresh
                // usage count.
                MainActivity.Record script = findScript(activity, resetScriptName);
                if (script == null) throw new IOException("Quota reset script was not found. Save the quota again.");
                router.call("/system/script/run", activity.args("number", script.get(".id", "")));
                activity.loadDataWithReconnect();
                activity.runOnUiThread(() -> {
                    if (!activity.isDestroyed() && !activity.isFinishing()) {
                        activity.render(); activity.toast("Quota usage reset for " + port);
                    }
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> activity.toast("Quota reset failed: " + e.getMessage()));
            }
        });
    }

    static MainActivity.Record find(MainActivity activity, String port) {
        for (MainActivity.Record record : activity.interfaces) if (port.equals(record.get("name", ""))) return record;
        // Returns an empty Record instead of null when no cached interface has this name, so
        // lanRole always receives a record.
        return new MainActivity.Record();
    }
    /**
     * Queries the router through activity.router on every call rather than using the cached list,
     * and returns the first exact name match or null.
     */
    static MainActivity.Record findScript(MainActivity activity, String name) throws Exception {
        for (MainActivity.Record record : activity.recs(activity.router.call("/system/script/print", activity.props(".id,name,source,comment"))))
            if (name.equals(record.get("name", ""))) return record;
        return null;
    }
    /**
     * Same lookup for schedulers, also including the on-event and interval fields.
     */
    static MainActivity.Record findScheduler(MainActivity activity, String name) throws Exception {
        for (MainActivity.Record record : activity.recs(activity.router.call("/system/scheduler/print", activity.props(".id,name,on-event,interval,comment"))))
            if (name.equals(record.get("name", ""))) return record;
        return null;
    }
    /**
     * Adds when there is no existing record. Otherwise it updates by .id, but only items carrying
     * the GARNOTIA marker.
     */
    static void upsertScript(MainActivity.RouterOS router, MainActivity.Record old, String name, String source, String comment) throws Exception {
        if (old != null && !old.get("comment", "").startsWith("GARNOTIA PORT QUOTA"))
            throw new IOException("A non-GARNOTIA script already uses " + name + "; it was not changed.");
        // Scripts are saved with policy read,write,policy,test; for set, the .id is added to the
        // same map.
        Map<String, String> values = new LinkedHashMap<>(); values.put("name", name); values.put("source", source); values.put("comment", comment); values.put("policy", "read,write,policy,test");
        router.call("/system/script/" + (old == null ? "add" : "set"), old == null ? values : put(values, ".id", old.get(".id", "")));
    }
    static void upsertScheduler(MainActivity.RouterOS router, MainActivity.Record old, String name, String event, String interval, String comment) throws Exception {
        if (old != null && !old.get("comment", "").startsWith("GARNOTIA PORT QUOTA"))
            throw new IOException("A non-GARNOTIA scheduler already uses " + name + "; it was not changed.");
        // Every save sets start-time 00:00:00 and disabled=no, so a marked scheduler that was
        // disabled is turned back on.
        Map<String, String> values = new LinkedHashMap<>(); values.put("name", name); values.put("on-event", event); values.put("interval", interval); values.put("start-time", "00:00:00"); values.put("comment", comment); values.put("policy", "read,write,policy,test"); values.put("disabled", "no");
        router.call("/system/scheduler/" + (old == null ? "add" : "set"), old == null ? values : put(values, ".id", old.get(".id", "")));
    }
    /**
     * Mutates and returns the given map so the .id can be added inline.
     */
    static Map<String, String> put(Map<String, String> map, String key, String value) { map.put(key, value); return map; }
    static void removeIfOwned(MainActivity.RouterOS router, String path, MainActivity.Record record) throws Exception {
        // A null record means there is nothing to remove. An unmarked record throws, which aborts
        // the calling apply run.
        if (record == null) return; if (!record.get("comment", "").startsWith("GARNOTIA PORT QUOTA")) throw new IOException("A non-GARNOTIA item was not changed.");
        Map<String, String> values = new LinkedHashMap<>(); values.put(".id", record.get(".id", "")); router.call(path, values);
    }
}
