/*
 * Builds the Data Usage page. It keeps the router interfaces that report both rx-byte and tx-byte
 * counters and picks out those the activity labels WAN. It shows their summed download and upload
 * for today or this month in a donut, then lists every counted interface with bars scaled to the
 * busiest one. Period totals come from UsageHistory through period(). The chosen period is stored
 * in preferences, so each render() rebuilds the page in the same mode. When counters exist, show()
 * also starts a history sync on the activity's worker, and a refresh button runs a second worker
 * job; either can trigger a re-render.
 */
package com.garnotia.mikrotik;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Holds no state besides the activity; every figure is read again from the activity and
 * UsageHistory on each show().
 */
final class DataUsageView {
    final MainActivity activity;
    /**
     * ARGB colours: mint marks download and blue marks upload in both the donut and the bars, and
     * muted is used for secondary captions.
     */
    final int MINT = 0xFF39DCA4, BLUE = 0xFF59AAFF, MUTED = 0xFFA6B4BE;

    DataUsageView(MainActivity activity) { this.activity = activity; }

    void show() {
        activity.title("Data Usage", "Traffic recorded from router interface counters");
        // counted holds every interface with both byte counters, and wan is the subset labelled
        // WAN, so every entry of wan is also in counted.
        List<MainActivity.Record> counted = new ArrayList<>(), wan = new ArrayList<>();
        for (MainActivity.Record row : activity.interfaces) {
            if (row.containsKey("rx-byte") && row.containsKey("tx-byte")) {
                counted.add(row);
                if (activity.lanRole(row).equals("WAN")) wan.add(row);
            }
        }
        // With no counters there is nothing to chart, so the page stops after the message and
        // neither worker job is started.
        if (counted.isEmpty()) {
            activity.body.addView(activity.text("No traffic counters are available. Refresh the router first.", 15, false));
            return;
        }
        // False, the default, means today. The selected period's button gets the plain style and
        // the other one gets the dark style.
        boolean monthly = activity.prefs().getBoolean("data_usage_period_month", false);
        LinearLayout toggle = new LinearLayout(activity);
        toggle.setGravity(Gravity.CENTER_VERTICAL);
        Button today = monthly ? activity.darkButton("TODAY") : activity.button("TODAY");
        Button month = monthly ? activity.button("THIS MONTH") : activity.darkButton("THIS MONTH");
        // Each button only stores the choice and calls render(); no view is changed here, and the
        // new period appears only through that render.
        today.setOnClickListener(v -> { activity.prefs().edit().putBoolean("data_usage_period_month", false).apply(); activity.render(); });
        month.setOnClickListener(v -> { activity.prefs().edit().putBoolean("data_usage_period_month", true).apply(); activity.render(); });
        // Weights of 1 on both buttons give each one half of the row's width.
        LinearLayout.LayoutParams todayParams = activity.margin(0, activity.dp(42), 0, 0, 4, 0); todayParams.weight = 1; toggle.addView(today, todayParams);
        LinearLayout.LayoutParams monthParams = activity.margin(0, activity.dp(42), 4, 0, 0, 0); monthParams.weight = 1; toggle.addView(month, monthParams);
        activity.body.addView(toggle, activity.margin(-1, -2, 0, 0, 0, 8));

        // down and up sum only the WAN interfaces; if none was identified, both stay 0 and the
        // donut shows just its grey ring.
        long now = System.currentTimeMillis(), down = 0, up = 0;
        for (MainActivity.Record row : wan) { long[] value = period(row.get("name", ""), monthly, now); down += value[0]; up += value[1]; }
        LinearLayout overview = activity.panel();
        overview.setGravity(Gravity.CENTER_HORIZONTAL);
        overview.setPadding(activity.dp(14), activity.dp(14), activity.dp(14), activity.dp(14));
        overview.addView(activity.text(monthly ? "THIS MONTH" : "TODAY", 11, true));
        TextView scope = activity.text(periodCaption(monthly, now), 11, false);
        scope.setTextColor(MUTED); overview.addView(scope);
        // The donut gets raw counts for the arc split and an already formatted total for its
        // centre label.
        Donut donut = new Donut(down, up, activity.formatBytes(String.valueOf(down + up)));
        overview.addView(donut, new LinearLayout.LayoutParams(activity.dp(204), activity.dp(204)));
        LinearLayout split = new LinearLayout(activity); split.setGravity(Gravity.CENTER_VERTICAL);
        // The split row holds the download metric, a 1 dp vertical divider and the upload metric,
        // in that order.
        addMetric(split, "↓ DOWNLOAD", down, MINT); View line = new View(activity); line.setBackgroundColor(0xFF39434B); split.addView(line, new LinearLayout.LayoutParams(activity.dp(1), activity.dp(42))); addMetric(split, "↑ UPLOAD", up, BLUE);
        overview.addView(split, activity.margin(-1, -2, 0, 10, 0, 0));
        TextView note = activity.text(wan.isEmpty() ? "WAN interface was not identified. Showing interface totals below." : "WAN total · " + wan.size() + " interface" + (wan.size() == 1 ? "" : "s"), 10, false);
        note.setTextColor(MUTED); note.setGravity(Gravity.CENTER); overview.addView(note, activity.margin(-1, -2, 0, 8, 0, 0));
        activity.body.addView(overview, activity.margin(-1, -2, 0, 0, 0, 10));

        LinearLayout breakdown = activity.panel();
        breakdown.addView(activity.text("BY INTERFACE", 13, true));
        // Starting at 1 keeps the scale positive even when every interface has zero traffic. Bars
        // are drawn relative to the largest down+up total, so totals of 80 and 20 give a full bar
        // and a quarter bar.
        long maximum = 1;
        for (MainActivity.Record row : counted) { long[] value = period(row.get("name", ""), monthly, now); maximum = Math.max(maximum, value[0] + value[1]); }
        // period() runs a second time for each interface here instead of reusing the values read
        // while finding the maximum.
        for (MainActivity.Record row : counted) addInterface(breakdown, row, period(row.get("name", ""), monthly, now), maximum);
        activity.body.addView(breakdown, activity.margin(-1, -2, 0, 0, 0, 10));
        TextView caution = activity.text("Values are collected while ROUTERDESK refreshes the router. WAN, bridge and VLAN counters can include the same traffic, so do not add interface rows together. Per-voucher totals for a past day or month are not available from these counters.", 11, false);
        caution.setTextColor(MUTED); activity.body.addView(caution, activity.margin(-1, -2, 0, 0, 0, 10));
        Button fetch = activity.button("REFRESH DATA");
        fetch.setOnClickListener(v -> {
            // Disabling the button blocks repeated taps while the load runs; it is enabled again
            // only on failure, and on success the page is rendered again instead.
            fetch.setEnabled(false);
            activity.worker.execute(() -> {
                // The activity must still be alive and still on this page before rendering, so a
                // late result does not redraw another screen.
                try { activity.loadDataWithReconnect(); activity.runOnUiThread(() -> { if (!activity.isFinishing() && !activity.isDestroyed() && activity.currentPage.equals("Data Usage")) activity.render(); }); }
                catch (Exception error) { activity.runOnUiThread(() -> { fetch.setEnabled(true); activity.toast("Refresh failed: " + error.getMessage()); }); }
            });
        });
        activity.body.addView(fetch, new LinearLayout.LayoutParams(-1, activity.dp(46)));
        activity.worker.execute(() -> {
            boolean changed = false;
            // sync() is placed before the || so that every interface is synced even after an
            // earlier one has reported a change; with the operands swapped, the remaining calls
            // would be skipped.
            for (MainActivity.Record row : counted) changed = UsageHistory.sync(activity, row.get("name", "")) || changed;
            if (changed) activity.runOnUiThread(() -> { if (!activity.isFinishing() && !activity.isDestroyed() && activity.currentPage.equals("Data Usage")) activity.render(); });
        });
    }

    /**
     * Index 0 of the returned pair is download and index 1 is upload, for the day or month that
     * now falls in as UsageHistory defines them.
     */
    long[] period(String interfaceName, boolean monthly, long now) {
        return monthly ? UsageHistory.monthTotals(activity, interfaceName, now)
                : UsageHistory.totals(activity, interfaceName, UsageHistory.day(now));
    }

    /**
     * Locale.US keeps month and weekday names in English whatever the device language is.
     */
    String periodCaption(boolean monthly, long now) {
        return new SimpleDateFormat(monthly ? "MMMM yyyy" : "EEE, dd MMM yyyy", Locale.US).format(new Date(now));
    }

    /**
     * Each metric block has weight 1, so the two share the row equally on either side of the
     * divider. On API 26 and later the amount shrinks from 15 sp to 10 sp in 1 sp steps to stay on
     * one line; older versions keep 15 sp.
     */
    void addMetric(LinearLayout row, String label, long value, int color) {
        LinearLayout block = new LinearLayout(activity); block.setOrientation(LinearLayout.VERTICAL); block.setGravity(Gravity.CENTER);
        block.addView(colored(label, 9, color, true));
        TextView amount = colored(activity.formatBytes(String.valueOf(value)), 15, activity.WHITE, true);
        amount.setSingleLine(true); if (Build.VERSION.SDK_INT >= 26) amount.setAutoSizeTextTypeUniformWithConfiguration(10, 15, 1, android.util.TypedValue.COMPLEX_UNIT_SP);
        block.addView(amount); row.addView(block, new LinearLayout.LayoutParams(0, -2, 1));
    }
    TextView colored(String value, int sizeSp, int color, boolean bold) { TextView view = activity.text(value, sizeSp, bold); view.setTextColor(color); view.setGravity(Gravity.CENTER); return view; }

    /**
     * The header shows the name, the role label and the total. The bar uses the shared maximum so
     * that rows can be compared, and a 1 dp divider follows every row, the last one included.
     */
    void addInterface(LinearLayout parent, MainActivity.Record row, long[] traffic, long maximum) {
        String interfaceName = row.get("name", "Interface"), role = activity.lanRole(row);
        long total = traffic[0] + traffic[1];
        LinearLayout block = new LinearLayout(activity); block.setOrientation(LinearLayout.VERTICAL); block.setPadding(activity.dp(2), activity.dp(9), activity.dp(2), activity.dp(9));
        LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(activity.text(interfaceName + "  ·  " + role, 12, true), new LinearLayout.LayoutParams(0, -2, 1));
        header.addView(activity.text(activity.formatBytes(String.valueOf(total)), 13, true));
        block.addView(header);
        block.addView(new UsageBar(traffic[0], traffic[1], maximum), new LinearLayout.LayoutParams(-1, activity.dp(8)));
        TextView amounts = activity.text("↓ " + activity.formatBytes(String.valueOf(traffic[0])) + "     ↑ " + activity.formatBytes(String.valueOf(traffic[1])), 10, false);
        amounts.setTextColor(MUTED); block.addView(amounts); parent.addView(block);
        View divider = new View(activity); divider.setBackgroundColor(0xFF303A42); parent.addView(divider, new LinearLayout.LayoutParams(-1, activity.dp(1)));
    }

    /**
     * Draws a ring split by the download and upload shares, starting at the top and running
     * clockwise, with the formatted total in the middle.
     */
    final class Donut extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final RectF oval = new RectF();
        final long down, up; final String total;
        Donut(long down, long up, String total) { super(activity); this.down = down; this.up = up; this.total = total; }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The radius is 39% of the smaller side, about 80 dp in the 204 dp square, which
            // leaves room inside the view for the 20 dp stroke.
            float center = getWidth() / 2f, middle = getHeight() / 2f, radius = Math.min(getWidth(), getHeight()) * .39f;
            float stroke = activity.dp(20); oval.set(center - radius, middle - radius, center + radius, middle + radius);
            paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(stroke); paint.setStrokeCap(Paint.Cap.ROUND);
            // The grey full ring is the track behind the arcs, and it is all that shows when the
            // total is 0.
            paint.setColor(0xFF303A42); canvas.drawArc(oval, 0, 360, false, paint);
            long all = down + up;
            if (all > 0) {
                // An angle of -90 is twelve o'clock on the canvas. Each arc is 2 degrees short of
                // its share to leave a gap, with a floor of 1 degree. For example, down 3 and up 1
                // give a downAngle of 270, a mint sweep of 268, and a blue arc that starts at 180
                // and sweeps 88.
                float downAngle = down / (float) all * 360f;
                paint.setColor(MINT); canvas.drawArc(oval, -90, Math.max(1, downAngle - 2), false, paint);
                paint.setColor(BLUE); canvas.drawArc(oval, -90 + downAngle, Math.max(1, 360 - downAngle - 2), false, paint);
            }
            paint.setStyle(Paint.Style.FILL); paint.setTextAlign(Paint.Align.CENTER);
            paint.setColor(activity.WHITE); paint.setTypeface(Typeface.DEFAULT_BOLD); paint.setTextSize(activity.dp(18));
            // Labels longer than 12 characters are cut to 11 characters plus an ellipsis so they
            // fit inside the ring.
            canvas.drawText(total.length() > 12 ? total.substring(0, 11) + "…" : total, center, middle + activity.dp(5), paint);
            paint.setTypeface(Typeface.DEFAULT); paint.setTextSize(activity.dp(9)); paint.setColor(MUTED);
            canvas.drawText("TOTAL WAN", center, middle + activity.dp(24), paint);
        }
    }

    final class UsageBar extends View {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final RectF rect = new RectF();
        final long down, up, max;
        UsageBar(long down, long up, long max) { super(activity); this.down = down; this.up = up; this.max = max; }
        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas); float height = getHeight(), width = getWidth(); rect.set(0, 0, width, height);
            paint.setColor(0xFF303A42); canvas.drawRoundRect(rect, height / 2, height / 2, paint); if (max <= 0) return;
            // The ratios are computed in double so that long division does not cut them to whole
            // numbers. For example, down 30, up 10, max 80 and width 200 give p 75 and q 25, so
            // mint covers 0 to 75 and blue covers 75 to 100; both ends are clamped to the width.
            float p = (float) ((double) down / max * width), q = (float) (width * ((double) up / max));
            rect.set(0, 0, Math.min(width, p), height); paint.setColor(MINT); canvas.drawRoundRect(rect, height / 2, height / 2, paint);
            if (q > 0) { rect.set(Math.min(width, p), 0, Math.min(width, p + q), height); paint.setColor(BLUE); canvas.drawRoundRect(rect, height / 2, height / 2, paint); }
        }
    }
}
