/*
 * Adds one usage row to a card: a muted label that takes the spare width, then a bold value. Only
 * when the limit is positive does a horizontal bar follow.
 */
package com.garnotia.mikrotik;

import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** A labelled value with a bar of used against limit; the bar only when there is a limit. */
final class UsageMeter {
    static void add(MainActivity a, LinearLayout card, String label, String valueText, double used, double limit) {
        LinearLayout row = new LinearLayout(a);
        TextView name = a.text(label, 11, false); name.setTextColor(a.MUTED);
        // Width 0 with weight 1 makes the label fill the row, which pushes the value to the right
        // edge.
        row.addView(name, new LinearLayout.LayoutParams(0, -2, 1f));
        row.addView(a.text(valueText, 11, true));
        card.addView(row, a.margin(-1, -2, 0, 5, 0, 0));
        // With a zero or negative limit, only the text row is added and the bar is left out.
        if (limit <= 0) return;
        ProgressBar bar = new ProgressBar(a, null, android.R.attr.progressBarStyleHorizontal);
        // The bar counts in tenths of a percent. For used 750 and limit 1000 the progress is 750;
        // use above the limit is clamped to 1000, and negative use to 0.
        bar.setMax(1000); bar.setProgress((int) Math.min(1000, Math.max(0, used / limit * 1000)));
        // Red once used reaches or passes the limit, green below it.
        bar.setProgressTintList(android.content.res.ColorStateList.valueOf(used >= limit ? a.RED : a.GREEN));
        card.addView(bar, a.margin(-1, a.dp(6), 0, 2, 0, 0));
    }
}
