/*
 * Stores the router logins saved for the current license account and reconnects to them.
 * Preference keys are scoped by a hash of the lower-cased license email, so each account has its
 * own list, enable flag and legacy single entry. show reads that list and either auto-connects to
 * the only router or lists all of them. connectSaved copies a chosen entry into the shared login
 * preferences, records its serial and starts connecting; after that, verify rejects a router whose
 * identity differs. remember writes the connected router back, and options and settings let the
 * user switch screens or toggle the feature.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountRouterTrial {
    static String owner(MainActivity a) { return a.prefs().getString("license_email", "").trim().toLowerCase(Locale.US); }
    static String key(MainActivity a) { return "account_router_trial_" + CloudSalesLedger.hash(owner(a)); }
    /**
     * The feature is off when no email is stored or the license mode is demo. Otherwise it follows
     * the per-account flag, which stays on until settings turns it off.
     */
    static boolean enabled(MainActivity a) { return !owner(a).isEmpty() && !a.prefs().getString("license_mode", "").equals("demo") && a.prefs().getBoolean(key(a) + "_enabled", true); }
    /**
     * Falls back to an empty object when the stored value is not valid JSON, so callers can read
     * fields without a null check.
     */
    static JSONObject saved(MainActivity a) { try { return new JSONObject(a.prefs().getString(key(a), "{}")); } catch (Exception e) { return new JSONObject(); } }

    static JSONArray rows(MainActivity a) {
        try {
            // The "_list" entry takes precedence. An empty value or unparsable JSON falls through
            // to the legacy single-object entry.
            String raw = a.prefs().getString(key(a) + "_list", "");
            if (!raw.isEmpty()) return new JSONArray(raw);
        } catch (Exception ignored) {}
        JSONArray legacy = new JSONArray();
        JSONObject old = saved(a);
        // The legacy entry counts only when it carries a serial, so this path yields a list of
        // zero or one router.
        if (!old.optString("serial").isEmpty()) legacy.put(old);
        return legacy;
    }

    static void verify(MainActivity a, String id) throws IOException {
        // An empty expected serial accepts any identity. The "Set up / update router" option
        // clears it for that reason.
        if (!a.trialExpectedSerial.isEmpty() && !a.trialExpectedSerial.equals(id))
            throw new IOException("Router identity changed. Set up this router again.");
    }

    static void remember(MainActivity a, String id) {
        // Saves only for an enabled account, a known serial, and a user who chose to stay signed
        // in.
        if (!enabled(a) || id.isEmpty() || !a.prefs().getBoolean("keep", false)) return;
        try {
            JSONObject item = new JSONObject();
            for (String name : new String[] { "host", "user", "pw", "iv" }) item.put(name, a.prefs().getString(name, ""));
            item.put("serial", id);
            // The whole list is replaced by this single entry rather than appended to.
            JSONArray array = new JSONArray(); array.put(item);
            a.prefs().edit().putString(key(a) + "_list", array.toString()).apply();
        } catch (Exception ignored) {}
    }

    static boolean show(MainActivity a) {
        a.backScreen = "routers";
        if (!enabled(a)) return false;
        JSONArray array = rows(a);
        if (array.length() == 0) return false;
        // Auto-connects to a single router once per account. autoRouterAccount records the owner,
        // so a later call here shows the list instead of reconnecting.
        if (array.length() == 1 && !owner(a).equals(a.autoRouterAccount)) {
            a.autoRouterAccount = owner(a);
            return connectSaved(a, array.optJSONObject(0));
        }
        LinearLayout r = new LinearLayout(a); r.setOrientation(LinearLayout.VERTICAL); r.setPadding(a.dp(24), a.dp(24), a.dp(24), a.dp(24)); r.setBackgroundColor(a.BG);
        r.addView(a.text("Your routers", 24, true));
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i); if (item == null) continue;
            Button b = a.button(item.optString("host") + " · Connect"); b.setOnClickListener(v -> connectSaved(a, item));
            r.addView(b, a.margin(-1, a.dp(56), 0, 8, 0, 0));
        }
        Button more = a.darkButton("More"); more.setOnClickListener(v -> options(a));
        r.addView(more, a.margin(-1, a.dp(48), 0, 16, 0, 0));
        ScrollView sv = new ScrollView(a); sv.setFillViewport(true); sv.addView(r); a.setContentView(sv); a.applySystemBars(r, false); return true;
    }

    static boolean connectSaved(MainActivity a, JSONObject listed) {
        a.backScreen = "routerLogin"; a.trialExpectedSerial = listed.optString("serial");
        SharedPreferences.Editor e = a.prefs().edit();
        // The entry's host, user, pw and iv replace the shared login preferences, and keep is set
        // so the login stays saved.
        for (String name : new String[] { "host", "user", "pw", "iv" }) e.putString(name, listed.optString(name));
        e.putBoolean("keep", true).apply();
        a.host = a.loginInput("Address", listed.optString("host"), a.WHITE, a.PANEL2);
        a.user = a.loginInput("Username", listed.optString("user"), a.WHITE, a.PANEL2);
        a.pass = a.loginInput("Password", a.loadPassword(), a.WHITE, a.PANEL2);
        a.keepSignedIn = new CheckBox(a); a.keepSignedIn.setChecked(true);
        LinearLayout r = new LinearLayout(a); r.setOrientation(LinearLayout.VERTICAL); r.setGravity(Gravity.CENTER); r.setPadding(a.dp(24), a.dp(24), a.dp(24), a.dp(24)); r.setBackgroundColor(a.BG);
        r.addView(a.text("Your router", 24, true)); r.addView(a.text(listed.optString("host"), 16, false));
        a.status = a.text("Connecting…", 15, false); r.addView(a.status);
        a.connectButton = a.button("Retry"); a.connectButton.setOnClickListener(v -> a.connect()); r.addView(a.connectButton);
        // The connect button is checked here, and while it is disabled More shows a toast instead
        // of opening options.
        Button more = a.darkButton("More"); more.setOnClickListener(v -> { if (a.connectButton.isEnabled()) options(a); else a.toast("Connecting…"); }); r.addView(more);
        // Connecting starts at once, and Retry calls the same connect.
        a.setContentView(r); a.applySystemBars(r, false); a.connect(); return true;
    }

    static void options(MainActivity a) {
        new AlertDialog.Builder(a).setTitle("Router options").setItems(new String[] { "Your routers", "Set up / update router", "App account" }, (d, w) -> {
            if (w == 0) show(a); else if (w == 1) { a.trialExpectedSerial = ""; new RouterPicker(a).show(); }
            else a.showAppAccount();
        }).setNegativeButton("Close", null).show();
    }

    static void settings(MainActivity a) {
        new AlertDialog.Builder(a).setTitle("Saved router login")
            .setMessage("Save one router login on this phone. New phones need setup. Server authorization is still required.")
            .setPositiveButton("Turn on", (d, w) -> { a.prefs().edit().putBoolean(key(a) + "_enabled", true).apply(); a.toast("Saved login enabled"); })
            .setNegativeButton("Turn off", (d, w) -> { a.prefs().edit().putBoolean(key(a) + "_enabled", false).apply(); a.toast("Router login restored"); if (!a.connected) a.buildLogin(); })
            .setNeutralButton("Close", null).show();
    }
}
