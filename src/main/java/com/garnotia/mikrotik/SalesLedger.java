/*
 * Keeps a per-device SQLite record of voucher sales and shows totals for the router that is
 * currently connected. stamp() appends a price snapshot and a random sale id to an option string
 * under the sc-price and sc-sale-id keys. observe() and mark() read those same keys back from a
 * user's comment. observe() records each voucher that shows use and has a saved price, while
 * mark() records chosen vouchers by hand at the profile's current selling price. Both writers
 * build the same identity from scope() plus the sale id and insert with conflict-ignore, so the
 * first write of a voucher wins. show() reads rows of the current router back for a chosen period
 * and sums them per profile.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

/**
 * Wraps a single sales table in sales.db at version 1. Each write method opens the database
 * writable and closes the helper when done, so no connection is left open between calls.
 */
final class SalesLedger extends SQLiteOpenHelper {
    /**
     * Every method reads the connected host, router resource, profiles, users and active sessions
     * from here. None of it is cached in this class.
     */
    final MainActivity activity;

    SalesLedger(MainActivity owner) {
        super(owner, "sales.db", null, 1);
        activity = owner;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // identity is the primary key that prevents duplicate sales. price is plain decimal text,
        // so BigDecimal sums it without floating-point error. sold_at is epoch milliseconds, and 0
        // when unknown.
        database.execSQL("CREATE TABLE sales (identity TEXT PRIMARY KEY, code TEXT, profile TEXT, price TEXT, sold_at INTEGER, router TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    String scope() {
        // Router key written into each row and used to filter the summary: host and board name
        // joined by "|". An empty board name still leaves the separator.
        return activity.connectedHost + "|" + activity.resource.get("board-name", "");
    }

    String snapshot(String profile) {
        // Stays empty when no profile has this name; if several match, the last one wins.
        String selling = "";
        for (MainActivity.Record item : activity.profiles) if (item.get("name", "").equals(profile))
            selling = activity.profileMeta(item, "selling", "");
        try {
            // Negative prices become 0. An empty or non-numeric selling value throws and gives an
            // empty snapshot instead of a price.
            BigDecimal value = new BigDecimal(selling).max(BigDecimal.ZERO);
            return value.toPlainString();
        } catch (Exception ignored) {
            return "";
        }
    }

    String stamp(String options, String profile) {
        // A fresh UUID per call gives every stamped voucher its own sale identity, even when two
        // share a code or profile.
        return options + ";sc-price=" + snapshot(profile) + ";sc-sale-id=" + UUID.randomUUID();
    }

    void observe() {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            for (MainActivity.Record user : activity.users) {
                // A voucher counts as used if its uptime is not one of the three zero spellings
                // matched, or it moved any bytes in or out. The next line also marks it used when
                // an active session carries its name.
                boolean used = !user.get("uptime", "0s").matches("0|0s|00:00:00") ||
                        activity.longValue(user.get("bytes-in", "0")) > 0 || activity.longValue(user.get("bytes-out", "0")) > 0;
                for (MainActivity.Record item : activity.active) if (item.get("user", "").equals(user.get("name", ""))) used = true;
                if (!used) continue;
                Map<String, String> fields = ProfileMapping.fields(user.get("comment", ""));
                String price = fields.get("sc-price");
                // Vouchers without a saved price are skipped here, so codes made before prices
                // were stamped stay out of the totals.
                if (price == null || price.isEmpty()) continue;
                BigDecimal parsed;
                try {
                    // Negative saved prices are recorded as 0; an unparsable one skips the
                    // voucher.
                    parsed = new BigDecimal(price).max(BigDecimal.ZERO);
                } catch (Exception ignored) {
                    continue;
                }
                MainActivity.Record schedule = activity.voucherSchedule(user);
                // Stays 0 when there is no schedule or neither pattern parses. show() then
                // includes the row only under All time, whose lower bound is 0.
                long sold = 0;
                if (schedule != null) {
                    for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "MMM/dd/yyyy HH:mm:ss"})
                        try {
                            SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
                            // Strict parsing rejects out-of-range fields such as month 13 instead
                            // of rolling them over. Locale.US keeps the month names of the second
                            // pattern in English.
                            parser.setLenient(false);
                            sold = parser.parse(schedule.get("start-date", "") + " " + schedule.get("start-time", "")).getTime();
                            break;
                        } catch (Exception ignored) {
                        }
                }
                ContentValues row = new ContentValues();
                // Falls back to the router-side id plus code when no sale id was saved. The scope
                // prefix keeps equal ids from two routers as separate rows.
                row.put("identity", scope() + "|" + fields.getOrDefault("sc-sale-id", user.get(".id", "") + "|" + user.get("name", "")));
                row.put("code", user.get("name", ""));
                row.put("profile", user.get("profile", ""));
                row.put("price", parsed.toPlainString());
                row.put("sold_at", sold);
                row.put("router", scope());
                // Ignoring conflicts makes repeated scans idempotent: the first recorded price and
                // time of a voucher are kept, and later passes change nothing.
                database.insertWithOnConflict("sales", null, row, SQLiteDatabase.CONFLICT_IGNORE);
            }
            // All rows commit together. An exception in the loop skips this call, so
            // endTransaction rolls back every insert of the pass and the exception still
            // propagates.
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            // Closes the helper, so the next call opens a new connection.
            close();
        }
    }

    void mark(List<MainActivity.Record> vouchers) {
        if (vouchers.isEmpty()) {
            activity.toast("Select vouchers");
            return;
        }
        new AlertDialog.Builder(activity).setTitle("Mark " + vouchers.size() + " vouchers sold?")
                .setMessage("Use each profile's current Selling Price. Missing price is recorded as zero. Duplicate marks are ignored. Stored on this device only; printing does not mark a sale.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Mark sold", (clicked, which) -> {
                    // Runs on the click, so prices and scope are read at confirmation time, not
                    // when the dialog was built.
                    SQLiteDatabase database = getWritableDatabase();
                    int inserted = 0;
                    database.beginTransaction();
                    try {
                        for (MainActivity.Record item : vouchers) {
                            // Unlike observe(), a missing or unparsable selling price records 0
                            // instead of skipping the voucher.
                            String price = "0";
                            for (MainActivity.Record profile : activity.profiles)
                                if (profile.get("name", "").equals(item.get("profile", ""))) price = activity.profileMeta(profile, "selling", "0");
                            try {
                                price = new BigDecimal(price).max(BigDecimal.ZERO).toPlainString();
                            } catch (Exception ignored) {
                                price = "0";
                            }
                            ContentValues row = new ContentValues();
                            // The same key observe() writes, so a voucher that later shows use
                            // is not recorded twice.
                            row.put("identity", scope() + "|" + ProfileMapping.fields(item.get("comment", "")).getOrDefault("sc-sale-id", item.get(".id", "") + "|" + item.get("name", "")));
                            row.put("code", item.get("name", ""));
                            row.put("profile", item.get("profile", ""));
                            row.put("price", price);
                            // Manual marks date the sale at the device clock when confirmed, not
                            // at first use.
                            row.put("sold_at", System.currentTimeMillis());
                            row.put("router", scope());
                            // Only a result other than -1 is counted, so the toast reports rows
                            // actually added.
                            if (database.insertWithOnConflict("sales", null, row, SQLiteDatabase.CONFLICT_IGNORE) != -1) inserted++;
                        }
                        database.setTransactionSuccessful();
                        activity.toast(inserted + " sales recorded");
                    } catch (Exception failed) {
                        activity.toast("Sale not saved");
                    } finally {
                        database.endTransaction();
                        close();
                    }
                }).show();
    }

    void show() {
        LinearLayout content = activity.formBox();
        Spinner profile = activity.spinner(new String[]{"Daily · Today", "Weekly · Mon–Sun", "Monthly · This month", "All time"});
        content.addView(profile, new LinearLayout.LayoutParams(-1, activity.dp(52)));
        TextView totals = activity.text("", 16, false);
        content.addView(totals);
        Runnable refresh = () -> {
            // Recomputed on every selection: begin at today's midnight in the device timezone,
            // then widen for the week or month choice.
            Calendar begin = Calendar.getInstance();
            begin.set(Calendar.HOUR_OF_DAY, 0);
            begin.set(Calendar.MINUTE, 0);
            begin.set(Calendar.SECOND, 0);
            begin.set(Calendar.MILLISECOND, 0);
            // Step back to Monday of the current week
            if (profile.getSelectedItemPosition() == 1) begin.add(Calendar.DATE, -((begin.get(Calendar.DAY_OF_WEEK) + 5) % 7));
            // The month view starts at midnight on day 1.
            if (profile.getSelectedItemPosition() == 2) begin.set(Calendar.DAY_OF_MONTH, 1);
            // All time uses 0, so rows with an unknown sale time, stored as 0, are included.
            long since = profile.getSelectedItemPosition() == 3 ? 0 : begin.getTimeInMillis();
            BigDecimal amount = BigDecimal.ZERO;
            int count = 0;
            // TreeMaps list the per-profile lines alphabetically.
            Map<String, Integer> profileCounts = new TreeMap<>();
            Map<String, BigDecimal> profileAmounts = new TreeMap<>();
            // Only rows of the current scope() are read, so a different router shows its own
            // ledger from the same file.
            try (Cursor rows = getReadableDatabase().rawQuery("SELECT profile,price FROM sales WHERE router=? AND sold_at>=?", new String[]{scope(), String.valueOf(since)})) {
                while (rows.moveToNext()) {
                    count++;
                    // Prices were written by this class as plain BigDecimal strings, so they parse
                    // back exactly.
                    amount = amount.add(new BigDecimal(rows.getString(1)));
                    String plan = rows.getString(0);
                    profileCounts.put(plan, profileCounts.getOrDefault(plan, 0) + 1);
                    profileAmounts.put(plan, profileAmounts.getOrDefault(plan, BigDecimal.ZERO).add(new BigDecimal(rows.getString(1))));
                }
            }
            StringBuilder result = new StringBuilder("Used vouchers: " + count + "\nUsage-based amount: " + amount.toPlainString() + "\n\n");
            for (String plan : profileCounts.keySet()) result.append(plan).append(": ").append(profileCounts.get(plan)).append(" sold · ").append(profileAmounts.get(plan).toPlainString()).append("\n");
            totals.setText(result.append("\nLocal records, not cash receipts. New vouchers use their saved generation price. Unknown first-use dates appear only in All time. Old codes without a saved price are excluded. Keep this app synced; deleted codes cannot be recovered. Dates use the router clock and device timezone."));
        };
        profile.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                refresh.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        ScrollView scroll = new ScrollView(activity);
        scroll.setBackgroundColor(activity.BG);
        scroll.addView(content);
        // Closing the dialog closes the helper that the refresh queries opened.
        new AlertDialog.Builder(activity).setTitle("Sales Summary").setView(scroll).setPositiveButton("Close", (dialog, which) -> close()).show();
        // Fills the totals once when the dialog opens, before any selection change.
        refresh.run();
    }
}
