/*
 * Lets the user put one PCQ simple queue on a chosen HotSpot subnet, or disable it, over the
 * router connection held by MainActivity. show() builds the list of targets from the cached
 * HotSpot servers and IP addresses, then lays out the form. The inspect step reads any existing
 * queue on the worker thread and fills the fields on the UI thread. Apply and disable each confirm
 * in a dialog and then call write, which checks the router, saves and verifies a backup, adds or
 * sets the queue, and re-reads it to confirm. The queue is always located by a comment built from
 * TAG and the server name, and the busy flag lets only one write run at a time.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class FairShareView {
    static final String TAG = "GARNOTIA FAIR-SHARE PCQ";
    final MainActivity activity;
    /**
     * Set on the UI thread when write starts and cleared in its finally block on the worker, so a
     * second apply or disable pressed meanwhile returns without doing anything.
     */
    boolean busy;

    /**
     * One selectable subnet; toString gives the spinner label, server, interface and network
     * joined by middle dots.
     */
    static final class Target {
        final String server, network, iface;
        Target(String s, String n, String i) { server = s; network = n; iface = i; }
        @Override public String toString() { return server + " · " + iface + " · " + network; }
    }
    /**
     * Spinner positions index this list directly, so its order must match the items array built
     * from it.
     */
    final List<Target> targets = new ArrayList<>();

    FairShareView(MainActivity a) { activity = a; }

    void show() {
        activity.title("Fair Share · PCQ", "Share your ISP bandwidth fairly between HotSpot client IPs");
        // A missing "disabled" field defaults to "false", so such servers and addresses count as
        // enabled. Each enabled server is paired with every enabled address on the same interface.
        for (MainActivity.Record server : activity.hotspotServers) {
            if ("true".equals(server.get("disabled", "false"))) continue;
            String iface = server.get("interface", "");
            for (MainActivity.Record address : activity.ipAddresses) {
                if (!iface.equals(address.get("interface", ""))) continue;
                if ("true".equals(address.get("disabled", "false"))) continue;
                // A failure in networkFor skips only that address; the remaining addresses and
                // servers are still scanned.
                try {
                    String network = activity.networkFor(address.get("address", ""));
                    boolean exists = false;
                    // Deduplication is by network alone, so only the first server seen for a
                    // subnet is kept, and calling show again adds no copies of networks already
                    // listed.
                    for (Target t : targets) if (t.network.equals(network)) exists = true;
                    if (!exists) targets.add(new Target(server.get("name", "HotSpot"), network, iface));
                } catch (Exception ignored) {}
            }
        }
        LinearLayout p = activity.panel();
        p.setPadding(activity.dp(15), activity.dp(14), activity.dp(15), activity.dp(14));
        p.setBackground(activity.outline(activity.PANEL, activity.PANEL2, 16));
        p.addView(activity.text("PCQ FAIR-SHARE", 15, true));
        TextView info = activity.text("Sets one aggregate download/upload ceiling for this HotSpot subnet, then PCQ divides available traffic evenly by client IP. Existing per-voucher speed limits remain in effect.", 13, false);
        info.setTextColor(activity.MUTED); p.addView(info, activity.margin(-1,-2,0,4,0,8));
        TextView warn = activity.text("Enter about 90% of your actual ISP speed. FastTrack and overlapping queues can bypass or conflict with this rule, so the app checks them before applying.", 12, true);
        warn.setTextColor(0xFFFFC66D); p.addView(warn, activity.margin(-1,-2,0,0,0,8));

        // Returns before the form, listeners and the second settings panel are built, so none of
        // them exist in this case.
        if (targets.isEmpty()) {
            p.addView(activity.text("No enabled HotSpot server with an IPv4 address was found. Check HotSpot and IP → Addresses, then refresh.", 14, false));
            activity.body.addView(p); return;
        }
        String[] items = new String[targets.size()];
        for (int i = 0; i < targets.size(); i++) items[i] = targets.get(i).toString();
        Spinner network = activity.spinner(items);
        p.addView(activity.text("HOTSPOT NETWORK", 10, true), activity.margin(-1,-2,0,8,0,3)); p.addView(network);
        EditText down = activity.input("Download Mbps", "10");
        down.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText up = activity.input("Upload Mbps", "5");
        up.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
        p.addView(activity.text("ISP SPEED · DOWNLOAD / UPLOAD · Mbps", 10, true), activity.margin(-1,-2,0,8,0,3));
        LinearLayout speedRow = new LinearLayout(activity);
        speedRow.addView(down, new LinearLayout.LayoutParams(0, activity.dp(54), 1));
        speedRow.addView(new View(activity), new LinearLayout.LayoutParams(activity.dp(8), 1));
        speedRow.addView(up, new LinearLayout.LayoutParams(0, activity.dp(54), 1));
        p.addView(speedRow);
        TextView status = activity.text("OFF · No GARNOTIA fair-share queue is saved for this network.", 12, false);
        status.setTextColor(activity.MUTED); p.addView(status, activity.margin(-1,-2,0,8,0,2));
        Button apply = activity.button("BACKUP & APPLY PCQ");
        Button disable = activity.darkButton("DISABLE GARNOTIA PCQ"); disable.setTextColor(activity.RED);
        p.addView(apply, activity.margin(-1, activity.dp(50), 0, 6, 0, 0));
        p.addView(disable, activity.margin(-1, activity.dp(48), 0, 7, 0, 0));
        activity.body.addView(p);

        // Reads the queue for the currently selected target's server and reflects it in the
        // fields; it runs on every spinner selection and once at start.
        Runnable inspect = () -> {
            Target target = targets.get(network.getSelectedItemPosition());
            // The queue is read on the worker; the views are updated on the UI thread.
            activity.worker.execute(() -> {
            MainActivity.Record found; try { found = findQueue(target.server); }
            catch (Exception e) { activity.runOnUiThread(() -> status.setText("Could not read queue status. Refresh router data.")); return; }
            activity.runOnUiThread(() -> {
                MainActivity.Record existing = found;
                if (existing == null) {
                    status.setText("OFF · No GARNOTIA fair-share queue is saved for this network.");
                    apply.setText("BACKUP & APPLY PCQ"); disable.setEnabled(false); return;
                }
                String max = existing.get("max-limit", "");
                // Limit -1 keeps empty fields, so "5M/" still yields two parts. RouterOS stores
                // upload first and prints bits, so "5000000/10000000" fills upload with 5 and
                // download with 10.
                String[] parts = max.split("/", -1);
                // With any other shape, the speed fields keep what they held, either the defaults
                // "10" and "5" or the previous values.
                if (parts.length == 2) { up.setText(LanRate.mbps(parts[0])); down.setText(LanRate.mbps(parts[1])); }
                // A queue with no "disabled" field counts as active.
                boolean active = !"true".equals(existing.get("disabled", "false"));
                status.setText((active ? "ON" : "DISABLED") + " · " + existing.get("target", target.network) + " · " + existing.get("max-limit", "—") + " upload/download");
                status.setTextColor(active ? activity.GREEN : activity.MUTED);
                apply.setText("UPDATE PCQ SETTINGS");
                // Disable stays enabled only while the saved queue is active.
                disable.setEnabled(active);
            });
            });
        };
        network.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { inspect.run(); }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });
        inspect.run();

        apply.setOnClickListener(v -> {
            // Both fields must pass parse; one bad field stops the action before any dialog
            // appears.
            BigDecimal d = parse(down), u = parse(up);
            if (d == null || u == null) { activity.toast("Enter download and upload speeds greater than zero (up to 100000 Mbps)."); return; }
            Target target = targets.get(network.getSelectedItemPosition());
            new AlertDialog.Builder(activity).setTitle("Apply PCQ fair-share?")
                .setMessage("HotSpot: " + target.server + "\nNetwork: " + target.network +
                    "\nAggregate ISP ceiling: " + d.toPlainString() + " Mbps download / " + u.toPlainString() + " Mbps upload" +
                    "\n\nThis creates or updates one GARNOTIA-owned simple queue using RouterOS PCQ. Other queues and HotSpot profiles are not changed. FastTrack/queue conflicts stop the operation. A backup is created first.")
                .setNegativeButton("CANCEL", null)
                .setPositiveButton("BACKUP & APPLY", (dialog, which) -> write(target, d, u, false, apply, disable, status)).show();
        });
        disable.setOnClickListener(v -> {
            Target target = targets.get(network.getSelectedItemPosition());
            new AlertDialog.Builder(activity).setTitle("Disable fair-share?")
                .setMessage("Disable only the GARNOTIA PCQ queue for " + target.network + "? No other RouterOS queue is changed. A backup is created first.")
                .setNegativeButton("CANCEL", null)
                .setPositiveButton("DISABLE", (dialog, which) -> write(target, BigDecimal.ZERO, BigDecimal.ZERO, true, apply, disable, status)).show();
        });

        // Reached only when targets exist, because the empty case returns earlier and skips this
        // second panel.
        new MacCookieSettingsView(activity).show();
    }

    /**
     * Accepts one to six integer digits and at most three decimals, then requires a value above
     * zero and no more than 100000. For example "12.5" is returned, "0" fails the sign test,
     * "250000" fits the pattern but fails the range, and "1,5" fails the pattern; every rejection
     * gives null.
     */
    BigDecimal parse(EditText f) {
        try {
            String value = f.getText().toString().trim();
            if (!value.matches("[0-9]{1,6}(?:\\.[0-9]{1,3})?")) return null;
            BigDecimal n = new BigDecimal(value);
            return n.signum() > 0 && n.compareTo(new BigDecimal("100000")) <= 0 ? n : null;
        } catch (Exception e) { return null; }
    }
    /**
     * This exact string is the only link between a server and its queue; findQueue and write both
     * compare it with equals.
     */
    String comment(String server) { return TAG + " · " + server; }
    /**
     * Returns the first queue whose comment matches, or null; a failing print call propagates to
     * the caller.
     */
    MainActivity.Record findQueue(String server) throws Exception {
        for (MainActivity.Record q : activity.recs(activity.router.call("/queue/simple/print", activity.props(".id,name,target,queue,max-limit,disabled,comment"))))
            if (comment(server).equals(q.get("comment", ""))) return q;
        return null;
    }

    /**
     * Must be called on the UI thread, because it changes the buttons before handing the router
     * work to the worker. All checks run before the backup, and the backup is made before any
     * queue change, so a failed check leaves the router untouched.
     */
    void write(Target target, BigDecimal download, BigDecimal upload, boolean disable, Button apply, Button disableButton, TextView status) {
        if (busy) return;
        busy = true;
        apply.setEnabled(false); disableButton.setEnabled(false); apply.setText("CHECKING ROUTER…");
        activity.worker.execute(() -> {
            // Built before the try so the error dialog can name it; the US locale keeps the digits
            // ASCII.
            String backupName = "garnotia-before-pcq-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
            try {
                List<MainActivity.Record> queues = activity.recs(activity.router.call("/queue/simple/print", activity.props(".id,name,target,queue,max-limit,disabled,comment")));
                // The last queue carrying this server's GARNOTIA comment is the one to update
                MainActivity.Record existing = null;
                for (MainActivity.Record q : queues)
                    if (comment(target.server).equals(q.get("comment", ""))) existing = q;
                // The checks run only when applying, so disabling still works while FastTrack or
                // overlapping queues are present.
                if (!disable) {
                    // Any enabled fasttrack-connection rule stops the apply, whatever its chain or
                    // addresses.
                    for (MainActivity.Record f : activity.recs(activity.router.call("/ip/firewall/filter/print", activity.props(".id,action,disabled,chain,src-address,dst-address"))))
                        if ("fasttrack-connection".equals(f.get("action", "")) && !"true".equals(f.get("disabled", "false")))
                            throw new IOException("Enabled FastTrack rule detected. RouterOS bypasses Simple Queues for FastTracked traffic. Turn off or safely exclude this HotSpot subnet from FastTrack first; GARNOTIA did not change it.");
                    // Both default PCQ types must exist with kind pcq, the upload one classifying
                    // by src-address and the download one by dst-address.
                    boolean up=false, down=false;
                    for (MainActivity.Record t : activity.recs(activity.router.call("/queue/type/print", activity.props("name,kind,pcq-classifier,pcq-rate"))))
                        if ("pcq-upload-default".equals(t.get("name","")) && "pcq".equals(t.get("kind","")) && t.get("pcq-classifier","").contains("src-address")) up=true;
                        else if ("pcq-download-default".equals(t.get("name","")) && "pcq".equals(t.get("kind","")) && t.get("pcq-classifier","").contains("dst-address")) down=true;
                    if (!up || !down) throw new IOException("RouterOS default PCQ queue types are missing or customized. No changes made.");
                    // Skips disabled queues, the queue being updated and queues with an empty
                    // target. A target list is split on commas and each entry is tested against
                    // the subnet.
                    for (MainActivity.Record other : queues)
                        if (!"true".equals(other.get("disabled", "false")) && other != existing && !other.get("target", "").trim().isEmpty())
                            for (String item : other.get("target", "").trim().split(","))
                                if (overlaps(item.trim(), target.network))
                                    throw new IOException("Existing simple queue “" + other.get("name", "(unnamed)") + "” overlaps " + target.network + ". Review queue ordering/limits first; GARNOTIA made no changes.");
                }
                activity.router.call("/system/backup/save", activity.args("name", backupName));
                // The backup file is accepted with or without the .backup suffix; if neither is
                // found, the operation stops before any queue change.
                if (activity.findRouter("/file/print", "name", backupName + ".backup") == null && activity.findRouter("/file/print", "name", backupName) == null)
                    throw new IOException("Could not verify RouterOS backup. Nothing changed.");
                if (disable) {
                    // Disable acts only on the queue found in this same print; if it has gone,
                    // nothing is changed.
                    if (existing == null) throw new IOException("GARNOTIA queue is no longer present. Refresh and try again.");
                    activity.router.call("/queue/simple/set", activity.args(".id", existing.get(".id", ""), "disabled", "yes"));
                } else {
                    // RouterOS max-limit is written as upload/download
                    Map<String,String> args = activity.args("name", queueName(target.server), "target", target.network,
                        "queue", "pcq-upload-default/pcq-download-default",
                        "max-limit", upload.stripTrailingZeros().toPlainString() + "M/" + download.stripTrailingZeros().toPlainString() + "M",
                        "comment", comment(target.server), "disabled", "no");
                    // With no existing queue a new one is added; otherwise its .id is added to the
                    // same arguments so that set rewrites every field.
                    if (existing == null) activity.router.call("/queue/simple/add", args);
                    else { args.put(".id", existing.get(".id", "")); activity.router.call("/queue/simple/set", args); }
                }
                // The re-read confirms the target and the queue types when applying, and the
                // disabled flag when disabling; max-limit is not compared.
                MainActivity.Record saved = findQueue(target.server);
                if (saved == null) throw new IOException("RouterOS did not return the saved GARNOTIA queue.");
                if (!disable && (!target.network.equals(saved.get("target","")) || !saved.get("queue","").equals("pcq-upload-default/pcq-download-default")))
                    throw new IOException("RouterOS did not confirm the saved queue settings.");
                if (disable && !"true".equals(saved.get("disabled","false"))) throw new IOException("RouterOS did not confirm that the queue was disabled.");
                // Runs on the worker; render and the toast run on the UI thread only if the
                // activity is still alive.
                activity.loadDataWithReconnect();
                activity.runOnUiThread(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) { activity.render(); activity.toast(disable ? "GARNOTIA PCQ disabled" : "Fair-share PCQ enabled · backup saved in MikroTik Files"); }});
            } catch (Exception e) {
                // A null exception message falls back to a generic text.
                String reason = e.getMessage() == null ? "RouterOS error" : e.getMessage();
                activity.runOnUiThread(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) new AlertDialog.Builder(activity)
                    .setTitle("PCQ was not applied")
                    .setMessage(reason + "\nBackup (if created): " + backupName + ".backup")
                    .setPositiveButton("OK", null).show(); });
            } finally {
                // Runs on success and failure alike, so the buttons are always re-enabled and the
                // label reset.
                busy = false;
                activity.runOnUiThread(() -> { apply.setEnabled(true); apply.setText("BACKUP & APPLY PCQ"); disableButton.setEnabled(true); });
            }
        });
    }

    boolean overlaps(String a, String b) throws IOException {
        if (a.equals(b)) return true;
        String[] x = a.split("/", -1), y = b.split("/", -1);
        if (x.length > 2 || y.length != 2) return true;
        try {
            long xa = activity.ipv4(x[0]), ya = activity.ipv4(y[0]);
            int xn = x.length == 1 ? 32 : Integer.parseInt(x[1]), yn = Integer.parseInt(y[1]);
            if (xn < 0 || xn > 32 || yn < 0 || yn > 32) return true;
            // Builds a 32-bit mask held in a long; for example /24 gives 0xFFFFFF00.
            long xm = xn == 0 ? 0L : (0xffffffffL << (32-xn)) & 0xffffffffL, ym = yn == 0 ? 0L : (0xffffffffL << (32-yn)) & 0xffffffffL;
            return (xa & ym) == (ya & ym) || (ya & xm) == (xa & xm);
        } catch (Exception e) { return true; }
    }
    /**
     * Replaces each character outside letters, digits, "_" and "-" with "-" and keeps at most 25
     * of them, so "hotspot 1" becomes "SC-PCQ-hotspot-1".
     */
    String queueName(String server) {
        String safe = server.replaceAll("[^A-Za-z0-9_-]", "-");
        if (safe.length() > 25) safe = safe.substring(0, 25);
        return "SC-PCQ-" + safe;
    }
}
