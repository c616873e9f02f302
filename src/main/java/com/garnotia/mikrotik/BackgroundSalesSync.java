/*
 * Pushes locally recorded sales to a licensing server and pulls sales recorded elsewhere back into
 * a per-account SQLite ledger, in rounds. run claims a process-wide busy flag on CloudSalesLedger,
 * checks the stored license credentials and opens a Ledger whose file name comes from hash. Each
 * round then posts up to 100 unsynced rows with the stored cursor and commits the server's
 * acknowledgements, incoming rows and new cursor together. The boolean result tells the caller
 * whether to try again later: true on contention, transient failure or unfinished work, and false
 * when sync is done or was refused for good.
 */
package com.garnotia.mikrotik;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class BackgroundSalesSync {
    private BackgroundSalesSync() {}

    /**
     * Rounds are capped at 100, so a single call uploads at most 10,000 rows before returning true
     * to ask for another run. InterruptedException and database or JSON errors outside the network
     * block reach the caller.
     */
    static boolean run(Context c, SharedPreferences prefs) throws Exception {
        // The flag is tested and set under the class lock so only one sync runs at a time, and a
        // caller that finds it taken gets true, meaning retry later; the outer finally clears it
        // on every exit path.
        synchronized (CloudSalesLedger.class) {
            if (CloudSalesLedger.busy) return true;
            CloudSalesLedger.busy = true;
        }
        try {
            String email = prefs.getString("license_email", "").trim().toLowerCase(Locale.US);
            String token = prefs.getString("license_token", "");
            // An empty email, a token under 32 characters or an inactive license returns false,
            // because retrying cannot help.
            if (email.isEmpty() || token.length() < 32 || !prefs.getBoolean("license_active", false)) return false;
            String device = installId(c, prefs);
            try (Ledger l = new Ledger(c, email, device)) {
                SQLiteDatabase db = l.getWritableDatabase();
                for (int loops = 0; loops < 100; loops++) {
                    if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                    // Credentials are read again each round, so a logout or account switch during
                    // sync stops it before data is sent with stale credentials.
                    if (!email.equals(prefs.getString("license_email", "").trim().toLowerCase(Locale.US))
                            || !token.equals(prefs.getString("license_token", ""))) return false;
                    JSONArray rows = new JSONArray();
                    // The LIMIT of 100 pairs with the check near the loop's end: a full batch
                    // means more unsynced rows may remain.
                    try (Cursor q = db.rawQuery("SELECT identity,code,profile,price,sold_at,router FROM sales WHERE synced=0 LIMIT 100", null)) {
                        while (q.moveToNext()) {
                            JSONObject r = new JSONObject();
                            r.put("id", q.getString(0)); r.put("code", q.getString(1)); r.put("profile", q.getString(2));
                            r.put("price", q.getString(3)); r.put("soldAt", q.getLong(4)); r.put("router", q.getString(5));
                            rows.put(r);
                        }
                    }
                    long cursor;
                    // Row 1 always exists because onCreate inserts it, so moveToFirst has a row to
                    // read.
                    try (Cursor q = db.rawQuery("SELECT cursor FROM sync_state WHERE id=1", null)) { q.moveToFirst(); cursor = q.getLong(0); }
                    JSONObject body = new JSONObject();
                    body.put("token", token); body.put("deviceId", device); body.put("rows", rows); body.put("cursor", cursor);
                    HttpURLConnection con = null;
                    JSONObject response;
                    try {
                        con = (HttpURLConnection) new URL("https://license-api.example/api/licenses/sales").openConnection();
                        con.setRequestMethod("POST"); con.setConnectTimeout(20000); con.setReadTimeout(20000);
                        con.setDoOutput(true); con.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                        byte[] raw = body.toString().getBytes(StandardCharsets.UTF_8);
                        // Fixed-length mode sends the body with a known Content-Length instead of
                        // buffering or chunking it.
                        con.setFixedLengthStreamingMode(raw.length);
                        try (OutputStream os = con.getOutputStream()) { os.write(raw); }
                        int code = con.getResponseCode();
                        // Rate limiting and server errors are transient and return true; any other
                        // non-2xx status is treated as a refusal and returns false.
                        if (code == 429 || code >= 500) return true;
                        if (code < 200 || code >= 300) return false;
                        try (InputStream in = con.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                            byte[] buffer = new byte[8192];
                            for (int n; (n = in.read(buffer)) >= 0;) {
                                // Checking for interruption per chunk lets a cancelled worker stop
                                // in the middle of a slow download.
                                if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
                                out.write(buffer, 0, n);
                            }
                            response = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                        }
                    } catch (InterruptedException e) {
                        // Interruption is rethrown so cancellation reaches the caller, while every
                        // other failure here, such as a network error or malformed JSON, counts as
                        // transient.
                        throw e;
                    } catch (Exception e) {
                        return true;
                    } finally { if (con != null) con.disconnect(); }
                    // A reply with ok false is retried only when its status is unavailable or
                    // retry.
                    if (!response.optBoolean("ok")) {
                        String status = response.optString("status", "");
                        return "unavailable".equals(status) || "retry".equals(status);
                    }
                    JSONArray ack = response.optJSONArray("ack"); JSONArray feed = response.optJSONArray("rows");
                    if (ack == null || feed == null) return true;
                    // The acknowledgements, incoming rows and cursor commit together. If any step
                    // throws, the cursor stays where it was and the next run repeats the same
                    // exchange.
                    db.beginTransaction();
                    try {
                        // An acknowledged identity that has no local row updates nothing and
                        // raises no error.
                        for (int i = 0; i < ack.length(); i++) db.execSQL("UPDATE sales SET synced=1 WHERE identity=?", new Object[]{ack.getString(i)});
                        for (int i = 0; i < feed.length(); i++) {
                            JSONObject r = feed.getJSONObject(i); ContentValues cv = new ContentValues();
                            cv.put("identity", text(r, "id")); cv.put("code", text(r, "code")); cv.put("profile", text(r, "profile"));
                            cv.put("price", text(r, "price")); cv.put("sold_at", r.optLong("soldAt")); cv.put("router", text(r, "router")); cv.put("synced", 1);
                            // With REPLACE, a server row whose identity already exists locally
                            // overwrites the local copy and is stored as synced.
                            db.insertWithOnConflict("sales", null, cv, SQLiteDatabase.CONFLICT_REPLACE);
                        }
                        // If the reply has no cursor, the value that was sent is kept.
                        db.execSQL("UPDATE sync_state SET cursor=? WHERE id=1", new Object[]{response.optLong("cursor", cursor)});
                        db.setTransactionSuccessful();
                    } finally { db.endTransaction(); }
                    // Example: 40 rows uploaded and more false ends the sync, records the time
                    // under a key for this email and returns false. With 100 rows uploaded, the
                    // loop runs again even when more is false.
                    if (rows.length() < 100 && !response.optBoolean("more")) {
                        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date());
                        prefs.edit().putString("sales_last_sync_" + email, stamp).apply();
                        return false;
                    }
                }
                return true;
            }
        } finally { synchronized (CloudSalesLedger.class) { CloudSalesLedger.busy = false; } }
    }

    /** A missing or null field is stored as NULL, as the sending device held it, so one such row cannot stall the cursor. */
    static String text(JSONObject row, String key) { return row.isNull(key) ? null : row.optString(key); }

    /**
     * The id is built once and cached. Without ANDROID_ID, or with one under 6 characters, a
     * random UUID such as 1b4e28ba-2fa1-11d2-883f-0016d3cca427 is used instead and becomes
     * SC-1B4E28BA2FA1.
     */
    private static String installId(Context c, SharedPreferences p) {
        String id = p.getString("install_id", "");
        if (!id.isEmpty()) return id;
        String raw; try { raw = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID); }
        catch (Exception ignored) { raw = null; }
        if (raw == null || raw.length() < 6) raw = UUID.randomUUID().toString();
        raw = raw.replace("-", "").toUpperCase(Locale.US); id = "SC-" + raw.substring(0, Math.min(12, raw.length()));
        p.edit().putString("install_id", id).apply(); return id;
    }

    private static String hash(String value) {
        try { StringBuilder out = new StringBuilder();
            // Masking each byte with 255 makes negative bytes print as two hex digits, which gives
            // 64 lowercase characters in all.
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8"))) out.append(String.format(Locale.US, "%02x", b & 255));
            return out.toString(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static final class Ledger extends SQLiteOpenHelper {
        /**
         * Hashing the email gives each account its own database file, so switching accounts never
         * mixes their ledgers.
         */
        Ledger(Context c, String email, String id) { super(c, "sales-cloud-" + hash(email.isEmpty() ? "demo:" + id : email) + ".db", null, 1); }
        @Override
        public void onCreate(SQLiteDatabase db) {
            // Rows inserted without a synced value default to 0, which makes them pending for the
            // upload query.
            db.execSQL("CREATE TABLE sales(identity TEXT PRIMARY KEY,code TEXT,profile TEXT,price TEXT,sold_at INTEGER,router TEXT,synced INTEGER NOT NULL DEFAULT 0)");
            db.execSQL("CREATE TABLE sync_state(id INTEGER PRIMARY KEY,cursor INTEGER NOT NULL)");
            db.execSQL("INSERT INTO sync_state VALUES(1,0)");
        }
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
    }
}
