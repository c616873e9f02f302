/*
 * Checks a remote text file for the newest app version and offers to update when it is newer than
 * the built-in 0.9.388. resume starts a repeating main-thread tick and pause stops it. Each tick
 * either shows a version already found or runs a background check, and that check is throttled by
 * nextCheck. The network read runs on its own thread, and the result is applied back on the UI
 * thread. All fields are read and written only on the main thread.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** Periodically checks the server for a newer app version and offers to install it. */
final class UpdateCheck {
    /**
     * Posting to the main looper keeps the tick and the dialog code on the UI thread with the
     * activity.
     */
    final MainActivity activity; final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * nextCheck is an elapsedRealtime deadline. pending holds a newer version waiting for a
     * dialog, and dismissed is the last version the user closed.
     */
    long nextCheck; boolean busy, resumed, dialogOpen; String pending = "", dismissed = "";
    final Runnable tick = new Runnable() { @Override public void run() {
        if (!resumed) return;
        if (!pending.isEmpty()) show(false); else check(false);
        // Reschedules after every run, even when show or check did nothing, so a skipped attempt
        // is retried 30 seconds later.
        handler.postDelayed(this, 30_000);
    }};

    UpdateCheck(MainActivity activity) { this.activity = activity; }
    /**
     * Removing earlier callbacks first keeps only one tick chain running if resume is called
     * twice. The first tick comes 2.5 seconds after resuming.
     */
    void resume() { resumed = true; handler.removeCallbacks(tick); handler.postDelayed(tick, 2_500); }
    void pause() { resumed = false; handler.removeCallbacks(tick); }

    /**
     * visibleResult marks a user-requested check, which skips the throttle and reports both
     * failure and "up to date".
     */
    void check(boolean visibleResult) {
        if (busy || dialogOpen || AppUpdater.busy) return;
        if (!visibleResult && (!resumed || SystemClock.elapsedRealtime() < nextCheck)) return;
        // Set on the main thread before the worker starts, so a second call made before the result
        // arrives returns early.
        busy = true;
        if (visibleResult) activity.toast(activity.isMyanmarUi() ? "အပ်ဒိတ် စစ်ဆေးနေသည်…" : "Checking for updates…");
        new Thread(() -> {
            String version = ""; String error = "";
            HttpURLConnection c = null;
            try {
                // The timestamp query and the no-cache header keep caches from returning an old
                // version.
                c = (HttpURLConnection) new URL("https://updates.example/latest-android.txt?t=" + System.currentTimeMillis()).openConnection();
                c.setUseCaches(false); c.setConnectTimeout(15_000); c.setReadTimeout(15_000); c.setRequestProperty("Cache-Control", "no-cache");
                if (c.getResponseCode() != 200) throw new java.io.IOException("Server returned " + c.getResponseCode());
                try (BufferedReader r = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8))) {
                    String line = r.readLine();
                    // Only the first line counts. It must be three dot-separated groups of 1 to 6
                    // digits, so "1.2.3" passes but "1.2" and "v1.2.3" fail.
                    if (line == null || !line.trim().matches("[0-9]{1,6}\\.[0-9]{1,6}\\.[0-9]{1,6}")) throw new java.io.IOException("Invalid version response");
                    version = line.trim();
                }
            } catch (Exception e) { error = "Could not check for updates. Check internet access and tap CHECK FOR UPDATES again."; }
            finally { if (c != null) c.disconnect(); }
            final String finalVersion = version, finalError = error;
            activity.runOnUiThread(() -> {
                // Cleared before the finishing test so later checks are not blocked after the
                // activity closes.
                busy = false;
                if (activity.isFinishing() || activity.isDestroyed()) return;
                // On success, background checks wait 15 minutes; after a failure they wait 1
                // minute, even though the tick fires every 30 seconds.
                nextCheck = SystemClock.elapsedRealtime() + (finalError.isEmpty() ? 15 * 60_000 : 60_000);
                if (!finalError.isEmpty()) {
                    if (visibleResult) new AlertDialog.Builder(activity).setTitle(activity.isMyanmarUi() ? "အပ်ဒိတ် မစစ်နိုင်ပါ" : "Update check failed").setMessage(activity.isMyanmarUi() ? "အင်တာနက်ကို စစ်ပြီး ထပ်ကြိုးစားပါ။" : finalError).setPositiveButton(activity.isMyanmarUi() ? "ပိတ်ရန်" : "OK", null).show();
                    return;
                }
                if (activity.isNewerVersion(finalVersion, "0.9.388")) {
                    // A background check does not offer again a version the user has already
                    // closed; a manual check always offers it.
                    if (visibleResult || !finalVersion.equals(dismissed)) { pending = finalVersion; show(visibleResult); }
                } else if (visibleResult) activity.toast(activity.isMyanmarUi() ? "လက်ရှိဗားရှင်း 0.9.388 သည် နောက်ဆုံးဖြစ်သည်" : "ROUTERDESK 0.9.388 is up to date");
            });
        }, "routerdesk-update-check").start();
    }

    void show(boolean manual) {
        // When the activity lacks focus or a dialog is open, the version stays pending and the
        // next tick tries again.
        if (pending.isEmpty() || dialogOpen || !resumed || !activity.hasWindowFocus() || activity.isFinishing() || activity.isDestroyed()) return;
        String v = pending; pending = "";
        dialogOpen = true;
        boolean mm = activity.isMyanmarUi();
        String message = mm
            ? "ဗားရှင်း " + v + " အသစ်ရပါပြီ။\nအပ်ဒိတ်တင်မလား?\nသိမ်းထားတဲ့ဒေတာ မပျောက်ပါ။ Android မှာ Install ကိုနှိပ်ပါ။"
            : "Version " + v + " is ready.\nYour saved data will stay.\nTap UPDATE, then tap Install.";
        AlertDialog d = new AlertDialog.Builder(activity)
            .setTitle(mm ? "ROUTERDESK အပ်ဒိတ်" : "ROUTERDESK update").setMessage(message)
            .setNegativeButton(mm ? "နောက်မှ" : "LATER", (dialog, which) -> dismissed = v)
            .setPositiveButton(mm ? "အပ်ဒိတ်တင်မည်" : "UPDATE", (dialog, which) -> new AppUpdater(activity).downloadAutomatically(v))
            .create();
        // Runs on any dismissal, including after UPDATE. It reopens checking and marks the version
        // so background checks skip it.
        d.setOnDismissListener(dialog -> { dialogOpen = false; dismissed = v; });
        d.show();
    }
}
