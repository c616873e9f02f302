/*
 * Builds limit switches for profile and voucher forms and keeps each one in step with a limit
 * spinner or an input field. The time variants treat spinner position 2 as unlimited and positions
 * 0 and 1 as the two expiry modes. They move the spinner through select(), so the spinner's
 * listener runs at once. The data and optional-time variants instead blank the input while the
 * switch is on and restore the earlier text when it is turned off. A variant given a row or field
 * view dims and disables it through a recursive helper, and read-only mode disables the switches
 * and radio buttons without hiding them.
 */
package com.garnotia.mikrotik;

import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

final class ProfileChoices {
    /**
     * Calls the spinner's listener directly after setSelection, with a null view and the index as
     * id. This way it runs synchronously even when the position is unchanged, and any listener
     * reached this way must accept a null view.
     */
    static void select(Spinner spinner, int index) {
        spinner.setSelection(index);
        if (spinner.getOnItemSelectedListener() != null) {
            spinner.getOnItemSelectedListener().onItemSelected(spinner, null, index, index);
        }
    }

    /**
     * Adds a row with the translated label taking the spare width and a switch with no text at the
     * right; the caller attaches the switch's listener.
     */
    private static Switch toggle(
            MainActivity activity, LinearLayout box, String label, boolean on, boolean readOnly) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(activity.dp(2), activity.dp(2), activity.dp(2), activity.dp(4));
        TextView text = activity.text(activity.ui(label), 13, true);
        text.setTextColor(activity.WHITE);
        row.addView(text, new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Switch sw = new Switch(activity);
        sw.setText("");
        sw.setChecked(on);
        sw.setEnabled(!readOnly);
        row.addView(sw, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        box.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return sw;
    }

    /**
     * Applies the flag to the view and every descendant, and dims disabled ones to 48% opacity so
     * they read as inactive.
     */
    private static void enabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        view.setAlpha(enabled ? 1f : .48f);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                enabled(((ViewGroup) view).getChildAt(i), enabled);
            }
        }
    }

    /**
     * Variant for callers that need neither the returned switch nor dimming of time fields.
     */
    static void time(
            MainActivity activity, LinearLayout box, Spinner limit, boolean readOnly) {
        time(activity, box, limit, readOnly, null);
    }

    static Switch time(
            MainActivity activity,
            LinearLayout box,
            Spinner limit,
            boolean readOnly,
            View timeFields) {
        // Starts on when the spinner already sits at position 2.
        Switch unlimited = toggle(activity, box, "Unlimited Time",
                limit.getSelectedItemPosition() == 2, readOnly);
        if (timeFields != null) enabled(timeFields, !unlimited.isChecked());
        RadioGroup modes = new RadioGroup(activity);
        modes.setOrientation(LinearLayout.VERTICAL);
        String[] labels = new String[]{
                "Starts at first use\nExpiry keeps running while disconnected",
                "Count connected time only\nPauses while disconnected"};
        for (int index = 0; index < labels.length; index++) {
            RadioButton button = new RadioButton(activity);
            button.setId(View.generateViewId());
            button.setText(activity.ui(labels[index]));
            button.setTextSize(12);
            button.setTextColor(activity.WHITE);
            button.setPadding(activity.dp(8), activity.dp(6), activity.dp(8), activity.dp(6));
            button.setMinHeight(activity.dp(54));
            button.setEnabled(!readOnly);
            modes.addView(button, new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT));
        }
        // One-element array so the lambdas below can change the chosen mode. Spinner position 1
        // maps to the second radio button, and anything else, including 2, maps to the first. The
        // button is checked before the group's listener is attached, so this does not move the
        // spinner.
        final int[] selected = new int[]{limit.getSelectedItemPosition() == 1 ? 1 : 0};
        ((RadioButton) modes.getChildAt(selected[0])).setChecked(true);
        // Gives the selected mode a green outline and shades the other, hides both modes while the
        // switch is on, and dims the time fields to match.
        Runnable style = () -> {
            for (int i = 0; i < labels.length; i++) {
                modes.getChildAt(i).setBackground(activity.outline(
                        i == selected[0] ? 0xff143d32 : activity.PANEL2,
                        i == selected[0] ? activity.GREEN : 0xff394148, 12));
            }
            modes.setVisibility(unlimited.isChecked() ? View.GONE : View.VISIBLE);
            if (timeFields != null) enabled(timeFields, !unlimited.isChecked());
        };
        // Maps the checked id back to its index; while unlimited is on, the spinner stays at 2 and
        // only the remembered mode changes.
        modes.setOnCheckedChangeListener((group, id) -> {
            for (int index = 0; index < labels.length; index++) {
                if (group.getChildAt(index).getId() == id) selected[0] = index;
            }
            if (!unlimited.isChecked()) select(limit, selected[0]);
            style.run();
        });
        unlimited.setOnCheckedChangeListener((button, checked) -> {
            // Turning the switch on selects 2, and turning it off restores the remembered mode, so
            // a spinner at 1 switched on and then off returns to 1.
            select(limit, checked ? 2 : selected[0]);
            style.run();
        });
        box.addView(modes);
        style.run();
        return unlimited;
    }

    /**
     * Like time() but without mode buttons. Turning the switch off moves the spinner from 2 back
     * to 0 and leaves any other position alone, so a spinner at 1 that is switched on and then off
     * ends at 0.
     */
    static Switch timeCompact(
            MainActivity activity,
            LinearLayout box,
            Spinner limit,
            boolean readOnly,
            View timeFields) {
        Switch noCap = toggle(activity, box, "No time cap",
                limit.getSelectedItemPosition() == 2, readOnly);
        if (timeFields != null)
            enabled(timeFields, limit.getSelectedItemPosition() != 2);
        noCap.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                select(limit, 2);
            } else if (limit.getSelectedItemPosition() == 2) {
                select(limit, 0);
            }
            if (timeFields != null) enabled(timeFields, !checked);
        });
        return noCap;
    }

    static void data(
            MainActivity activity,
            LinearLayout box,
            EditText dataInput,
            View dataRow,
            boolean readOnly) {
        String existing = dataInput.getText().toString().trim();
        // Empty text or a zero value such as 0, 000 or 0.00 counts as no cap; 0.5 does not.
        boolean noCap = existing.isEmpty() || existing.matches("0+(\\.0+)?");
        Switch sw = toggle(activity, box, "No data cap", noCap, readOnly);
        // Holds the text to restore; it starts as the trimmed existing value and is replaced by
        // the live text each time the switch is turned on.
        String[] savedValue = new String[]{existing};
        // The row is added below the switch here, so it must not already have a parent.
        box.addView(dataRow);
        enabled(dataRow, !noCap);
        sw.setOnCheckedChangeListener((button, checked) -> {
            if (checked) savedValue[0] = dataInput.getText().toString();
            dataInput.setText(
                    checked
                            ? ""
                            : savedValue[0]);
            enabled(dataRow, !checked);
        });
    }

    static void optionalTime(
            MainActivity activity,
            LinearLayout box,
            EditText timeInput,
            View timeRow,
            boolean readOnly) {
        String existing = timeInput.getText().toString().trim();
        // Only whole zeros count as unlimited here, so 0 and 00 do while 0.0 keeps the time row
        // enabled.
        boolean unlimited = existing.isEmpty() || existing.matches("0+");
        Switch sw = toggle(activity, box, "Unlimited Time", unlimited, readOnly);
        String[] savedValue = new String[]{existing};
        box.addView(timeRow);
        enabled(timeRow, !unlimited);
        sw.setOnCheckedChangeListener((button, checked) -> {
            // Same save-and-blank cycle as data(): switching on stores the current text and clears
            // the field, and switching off puts the text back.
            if (checked) savedValue[0] = timeInput.getText().toString();
            timeInput.setText(
                    checked
                            ? ""
                            : savedValue[0]);
            enabled(timeRow, !checked);
        });
    }
}
