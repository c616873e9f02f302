/*
 * Shows a dialog of first-use sales totals from the ledger's local sales table, filtered by date
 * range, profile and router. show() builds the controls and calls load(). load() reads every row
 * on the activity's worker thread, optionally syncing first, and hands them back on the UI thread.
 * bindFilters() then rebuilds the profile and router spinners from the loaded values, and
 * refresh() asks SummaryTotals for totals and redraws the report. A revision counter ties each
 * load to its result, so a late result from an older load, or one arriving after dismissal, is
 * dropped. Custom dates come from two chained date pickers that update start and end only once
 * both are chosen.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.database.Cursor;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

final class SalesSummaryView {
    final CloudSalesLedger ledger;
    final MainActivity activity;
    /**
     * Every loaded row, unfiltered. refresh() filters it in memory, so changing a filter needs no
     * database read.
     */
    final List<SummaryTotals.Entry> entries = new ArrayList<>();
    /**
     * Sorted distinct values listed after the "All" entry; spinner position n maps to index n-1
     * here and in routers.
     */
    final List<String> profiles = new ArrayList<>();
    final List<String> routers = new ArrayList<>();
    AlertDialog dialog;
    Spinner range;
    Spinner profile;
    Spinner router;
    Button dates;
    Button sync;
    TextView syncStatus;
    LinearLayout report;
    /**
     * Bumped by each load and by dismissal. A load's result is applied only if the counter still
     * equals the value that load took.
     */
    int revision;
    /**
     * Custom range bounds, both set to the creation moment until pickDates() replaces them.
     */
    long start = System.currentTimeMillis();
    long end = start;
    /**
     * True while spinner adapters are replaced, so filterListener ignores selection events raised
     * during rebinding.
     */
    boolean binding;

    SalesSummaryView(CloudSalesLedger ledger) {
        this.ledger = ledger;
        activity = ledger.a;
    }

    void show() {
        SalesSyncScheduler.schedule(activity);
        LinearLayout root = activity.formBox();
        root.setBackgroundColor(activity.BG);
        TextView title = activity.text("FIRST-USE SUMMARY · MMK", 12, true);
        title.setTextColor(activity.GREEN);
        root.addView(title);
        TextView promise = activity.text("Saved voucher prices × first use. Not cash collected or profit.", 12, false);
        promise.setTextColor(activity.MUTED);
        root.addView(promise, activity.margin(-1, -2, 0, 4, 0, 8));

        // Positions 0 to 4 are passed to SummaryTotals.range. Position 3 is All time, and 4
        // reveals the date button.
        range = activity.spinner(new String[]{"Today", "Last 7 days", "This month", "All time", "Custom dates"});
        root.addView(range);
        dates = activity.darkButton("CHOOSE DATES");
        dates.setVisibility(View.GONE);
        dates.setOnClickListener(view -> pickDates());
        root.addView(dates);
        profile = activity.spinner(new String[]{"All profiles"});
        router = activity.spinner(new String[]{"All routers · account records"});
        root.addView(profile, activity.margin(-1, -2, 0, 6, 0, 0));
        root.addView(router, activity.margin(-1, -2, 0, 6, 0, 8));

        syncStatus = activity.text("Loading saved records…", 12, false);
        syncStatus.setTextColor(activity.MUTED);
        root.addView(syncStatus);
        LinearLayout actions = new LinearLayout(activity);
        sync = activity.darkButton("SYNC");
        Button details = activity.darkButton("OPTIONS");
        actions.addView(sync, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        actions.addView(details, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        root.addView(actions);
        report = new LinearLayout(activity);
        report.setOrientation(LinearLayout.VERTICAL);
        root.addView(report);

        Spinner[] controls = {range, profile, router};
        for (Spinner control : controls) control.setOnItemSelectedListener(filterListener());
        // Sync runs a ledger sync before rereading; the first load only reads.
        sync.setOnClickListener(view -> load(true));
        details.setOnClickListener(view -> new AlertDialog.Builder(activity)
                .setTitle("Summary options")
                .setItems(new String[]{"About this summary", "Import old local records"}, (used, which) -> {
                    if (which == 0) new AlertDialog.Builder(activity).setTitle("How totals are counted")
                            .setMessage("Myanmar time. First use counts once at the saved price. Printing/PDF is not a sale. Unknown dates appear only in All time. Filter by router. Cost/payment data is not tracked.")
                            .setPositiveButton("OK", null).show();
                    else if (ledger.owner.isEmpty()) activity.toast("Sign in before importing old records");
                    else ledger.importOld(() -> load(false));
                }).show());

        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true);
        scroll.addView(root);
        dialog = new AlertDialog.Builder(activity).setTitle("Sales Summary")
                .setView(scroll).setPositiveButton("CLOSE", null).create();
        // Dismissal bumps the revision, so an in-flight load sees a mismatch and leaves the closed
        // views alone.
        dialog.setOnDismissListener(ignored -> revision++);
        dialog.show();
        // The window exists only after show(), so the height of 90% of the screen is set here.
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(-1,
                (int) (activity.getResources().getDisplayMetrics().heightPixels * .9));
        load(false);
    }

    void load(boolean synchronize) {
        // Stays disabled until this load's result arrives, so the button cannot start overlapping
        // syncs.
        sync.setEnabled(false);
        syncStatus.setText(synchronize ? "Syncing…" : "Loading saved records…");
        int requestedRevision = ++revision;
        activity.worker.execute(() -> {
            List<SummaryTotals.Entry> loaded = new ArrayList<>();
            String failure = "";
            try {
                // Runs off the UI thread. An exception from sync or the query leaves only the
                // failure message to show, and the loaded rows are not used.
                if (synchronize) ledger.sync(true);
                try (Cursor rows = ledger.getReadableDatabase().rawQuery(
                        "SELECT profile,price,sold_at,router,synced FROM sales", null)) {
                    while (rows.moveToNext()) loaded.add(new SummaryTotals.Entry(rows.getString(0),
                            rows.getString(1), rows.getLong(2), rows.getString(3), rows.getInt(4) == 0));
                }
            } catch (Exception ignored) {
                failure = "Could not load saved records. Try again.";
            }
            // Copied to a final local because failure is reassigned and the lambda cannot capture
            // it.
            String message = failure;
            activity.runOnUiThread(() -> {
                // Stale results are dropped without re-enabling sync; the newer load's result does
                // that.
                if (!alive() || requestedRevision != revision) return;
                sync.setEnabled(true);
                if (!message.isEmpty()) {
                    syncStatus.setText(message);
                    return;
                }
                entries.clear();
                entries.addAll(loaded);
                // Filters are rebound before refresh(), so the selected profile and router indexes
                // match the new lists.
                bindFilters();
                refresh();
            });
        });
    }

    boolean alive() {
        // Guards UI updates once the dialog is closed or the activity is finishing or destroyed.
        return dialog != null && dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed();
    }

    void bindFilters() {
        // Previous choices are captured by value before the lists change, so they can be restored
        // even when new values shift positions.
        String previousProfile = selected(profile, profiles);
        String previousRouter = selected(router, routers);
        TreeSet<String> nextProfiles = new TreeSet<>();
        TreeSet<String> nextRouters = new TreeSet<>();
        for (SummaryTotals.Entry entry : entries) {
            nextProfiles.add(entry.profile);
            nextRouters.add(entry.router);
        }
        profiles.clear();
        profiles.addAll(nextProfiles);
        routers.clear();
        routers.addAll(nextRouters);
        binding = true;
        bind(profile, "All profiles", profiles, previousProfile);
        bind(router, "All routers · account records", routers, previousRouter);
        binding = false;
    }

    void bind(Spinner control, String allText, List<String> values, String previous) {
        List<String> labels = new ArrayList<>();
        labels.add(allText);
        labels.addAll(values);
        control.setAdapter(activity.spinner(labels.toArray(new String[0])).getAdapter());
        // Restores by value. A previous "B" in [A, B] returns to position 2. A value no longer
        // present gives indexOf -1, so position 0, the All entry.
        control.setSelection(previous == null ? 0 : Math.max(0, values.indexOf(previous) + 1));
    }

    String selected(Spinner control, List<String> values) {
        // Position 0 is the All entry, giving index -1 and so null, meaning no filter.
        int index = control.getSelectedItemPosition() - 1;
        return index >= 0 && index < values.size() ? values.get(index) : null;
    }

    void refresh() {
        if (!alive()) return;
        int selectedRange = range.getSelectedItemPosition();
        // The stored custom start and end are passed along with the current time and the range
        // choice.
        long[] bounds = SummaryTotals.range(selectedRange, System.currentTimeMillis(), start, end);
        // The flag is true only for All time, matching the note below that undated records count
        // only there.
        SummaryTotals totals = SummaryTotals.calculate(entries, bounds, selectedRange == 3,
                selected(profile, profiles), selected(router, routers));
        report.removeAllViews();
        // The button text is refreshed even while hidden, so it is current when Custom dates is
        // chosen.
        dates.setText(SummaryTotals.date(start) + " → " + SummaryTotals.date(end));

        LinearLayout metric = card();
        metric.setPadding(activity.dp(18), activity.dp(18), activity.dp(18), activity.dp(18));
        GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xFF12483F, 0xFF123D52});
        background.setCornerRadius(activity.dp(18));
        background.setStroke(activity.dp(1), 0xFF287567);
        metric.setBackground(background);
        TextView label = activity.text("TOTAL FIRST-USE AMOUNT", 12, true);
        label.setTextColor(0xFFA6F3DB);
        metric.addView(label);
        TextView money = activity.text(format(totals.amount) + " MMK", 28, true);
        money.setTextColor(0xFFFFFFFF);
        metric.addView(money);
        TextView count = activity.text(totals.count + " first-use records", 14, false);
        count.setTextColor(0xFFD1E8E6);
        metric.addView(count);
        report.addView(metric, activity.margin(-1, -2, 0, 8, 0, 8));

        if (totals.unknownDates > 0) note(totals.unknownDates + " records have no first-use date. "
                + (selectedRange == 3 ? "Included above, excluded from daily chart." : "View All time to include them."));
        if (totals.invalidPrices > 0) note(totals.invalidPrices + " records have invalid prices; their amounts are excluded.");

        // The last sync time is read per owner from preferences.
        String last = activity.prefs().getString("sales_last_sync_" + ledger.owner, "");
        syncStatus.setText("Auto sync · about every 3 hours. "
                + (totals.pending > 0 ? totals.pending + " account records pending sync. " : "")
                + (ledger.state.startsWith("Not synced:") ? "Sync unavailable; local records kept." : last.isEmpty() ? "Local saved records" : "Last sync · " + last));

        section("DAILY USAGE AMOUNT");
        List<String> days = new ArrayList<>(totals.days.keySet());
        // Only the last 14 day keys in the map's order are drawn; the totals above still cover the
        // whole range.
        if (days.size() > 14) {
            days = new ArrayList<>(days.subList(days.size() - 14, days.size()));
            note("Latest 14 recorded days in this range; totals include the full range.");
        }
        BigDecimal maximum = BigDecimal.ZERO;
        // The largest daily amount scales the bars, so the top day fills the full width.
        for (String day : days) maximum = maximum.max(totals.days.get(day).amount);
        if (days.isEmpty()) note("No dated usage in this range.");
        for (String day : days) {
            SummaryTotals.Bucket bucket = totals.days.get(day);
            LinearLayout row = card();
            row.addView(activity.text(day + " · " + bucket.count + " codes", 12, false));
            TextView amount = activity.text(format(bucket.amount) + " MMK", 14, true);
            amount.setTextColor(activity.GREEN);
            row.addView(amount);
            LinearLayout bar = new LinearLayout(activity);
            bar.setBackgroundColor(activity.PANEL2);
            // For example, 30,000 against a maximum of 120,000 gives 0.25, so the fill gets weight
            // 0.25 and the spacer 0.75. A zero maximum yields 0 instead of dividing.
            float percent = maximum.signum() == 0 ? 0 : bucket.amount
                    .divide(maximum, 6, RoundingMode.HALF_UP).floatValue();
            View fill = new View(activity);
            fill.setBackgroundColor(activity.GREEN);
            // A zero day adds only the spacer, and the top day, at 1, adds only the fill.
            if (percent > 0) bar.addView(fill, new LinearLayout.LayoutParams(0, activity.dp(5), percent));
            if (percent < 1) bar.addView(new View(activity), new LinearLayout.LayoutParams(0,
                    activity.dp(5), 1 - percent));
            row.addView(bar, activity.margin(-1, activity.dp(5), 0, 5, 0, 0));
            report.addView(row, activity.margin(-1, -2, 0, 3, 0, 3));
        }

        section("BY PROFILE");
        if (totals.profiles.isEmpty()) note("No first-use records match these filters.");
        for (String profileName : totals.profiles.keySet()) {
            SummaryTotals.Bucket bucket = totals.profiles.get(profileName);
            LinearLayout row = card();
            row.addView(activity.text(profileName, 16, true));
            TextView total = activity.text(bucket.count + " codes · " + format(bucket.amount) + " MMK", 14, false);
            total.setTextColor(activity.GREEN);
            row.addView(total);
            report.addView(row, activity.margin(-1, -2, 0, 3, 0, 3));
        }
    }

    String format(BigDecimal amount) {
        // Groups thousands and keeps up to two decimals with US symbols whatever the device
        // locale, e.g. 1500 becomes "1,500" and 1234.5 becomes "1,234.5".
        DecimalFormat format = new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(amount);
    }

    LinearLayout card() {
        LinearLayout item = new LinearLayout(activity);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(activity.dp(12), activity.dp(12), activity.dp(12), activity.dp(12));
        item.setBackground(activity.outline(activity.PANEL, activity.PANEL2, 12));
        return item;
    }

    void section(String title) {
        report.addView(activity.text(title, 13, true), activity.margin(-1, -2, 0, 14, 0, 5));
    }

    void note(String message) {
        TextView text = activity.text(message, 12, false);
        text.setTextColor(activity.MUTED);
        report.addView(text, activity.margin(-1, -2, 0, 4, 0, 6));
    }

    private AdapterView.OnItemSelectedListener filterListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (binding) return;
                // The date button is shown only while Custom dates, position 4, is selected.
                dates.setVisibility(range.getSelectedItemPosition() == 4 ? View.VISIBLE : View.GONE);
                refresh();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        };
    }

    void pickDates() {
        // The first picker opens on the current start date.
        Calendar initial = SummaryTotals.day(start);
        DatePickerDialog firstPicker = new DatePickerDialog(activity, (view, year, month, day) -> {
            Calendar first = SummaryTotals.day(start);
            // DatePicker months are zero-based like Calendar.MONTH, so they are set directly; the
            // other fields come from SummaryTotals.day(start).
            first.set(year, month, day);
            long selectedStart = first.getTimeInMillis();
            // The second picker opens on the later of the chosen start and the current end, so it
            // does not suggest an end before the start.
            Calendar secondInitial = SummaryTotals.day(Math.max(selectedStart, end));
            DatePickerDialog secondPicker = new DatePickerDialog(activity, (inner, endYear, endMonth, endDay) -> {
                Calendar second = SummaryTotals.day(end);
                second.set(endYear, endMonth, endDay);
                // A rejected end leaves both start and end unchanged, because neither is assigned
                // before this check.
                if (second.getTimeInMillis() < selectedStart) {
                    activity.toast("End date must follow start");
                    return;
                }
                // Both bounds change together, and only after a valid end is picked.
                start = selectedStart;
                end = second.getTimeInMillis();
                refresh();
            }, secondInitial.get(Calendar.YEAR), secondInitial.get(Calendar.MONTH),
                    secondInitial.get(Calendar.DAY_OF_MONTH));
            secondPicker.setTitle("End date (included)");
            secondPicker.show();
        }, initial.get(Calendar.YEAR), initial.get(Calendar.MONTH), initial.get(Calendar.DAY_OF_MONTH));
        firstPicker.setTitle("Start date");
        firstPicker.show();
    }
}
