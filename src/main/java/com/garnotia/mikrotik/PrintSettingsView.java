/*
 * Builds and shows the print settings dialog, where the WiFi name, receipt style, compact flag and
 * Bluetooth mode are edited and stored in the activity's shared preferences. One save action
 * writes all four controls at once, and a render action saves and then redraws a preview slip from
 * a fixed sample record. The WiFi field, style spinner and compact box re-render on every change.
 * The mode spinner has no listener, so its choice is stored only when another control re-renders,
 * when Done is pressed, or when one of the three action buttons runs.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.Collections;

/**
 * Holds only the activity, which supplies the view helpers, preferences and printer screens that
 * show() uses.
 */
final class PrintSettingsView {
    final MainActivity activity;

    PrintSettingsView(MainActivity activity) {
        this.activity = activity;
    }

    void show() {
        LinearLayout box = activity.formBox();
        Button history = activity.darkButton("PRINT HISTORY");
        history.setOnClickListener(v -> PrintHistory.show(activity));
        box.addView(history, activity.margin(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(48), 0, 0, 0, 10));
        box.setPadding(activity.dp(18), activity.dp(16), activity.dp(18), activity.dp(16));
        box.addView(activity.text("WiFi Name", 15, true));
        EditText wifi = activity.input("Your WiFi name",
                activity.prefs().getString("print_wifi", "HOTSPOT"));
        box.addView(
                wifi,
                activity.margin(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(54), 0, 8, 0, 16));
        Spinner style = activity.spinner(new String[]{
                "Style 1 \u00b7 Plain frame", "Style 2 \u00b7 Plain table",
                "Style 3 \u00b7 Ornamental frame", "Style 4 \u00b7 Ornamental table"});
        style.setSelection(VoucherSlip.style(activity));
        box.addView(activity.text("Receipt style", 15, true));
        box.addView(
                style,
                activity.margin(
                        LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(52), 0, 6, 0, 12));
        CheckBox compactBox = new CheckBox(activity);
        compactBox.setText("Compact \u00b7 save paper (off = Normal)");
        compactBox.setTextColor(activity.WHITE);
        compactBox.setChecked(VoucherSlip.compact(activity));
        box.addView(compactBox);
        Spinner protocol = activity.spinner(new String[]{"Compatible \u00b7 ESC *", "Raster \u00b7 GS v 0"});
        // A stored value outside the spinner's two entries is clamped, so 5 selects 1 and -3
        // selects 0, and the selection is never out of range.
        protocol.setSelection(Math.max(0, Math.min(1, activity.prefs().getInt("print_protocol", 0))));
        box.addView(activity.text("Bluetooth mode", 15, true));
        box.addView(protocol, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(52)));
        // Reads the controls when it runs, so each call stores whatever they show at that moment;
        // apply() writes the preferences asynchronously.
        Runnable save = () -> activity.prefs().edit()
                .putString("print_wifi", wifi.getText().toString().trim())
                .putInt("print_style_v3", style.getSelectedItemPosition())
                .putBoolean("print_compact", compactBox.isChecked())
                .putInt("print_protocol", protocol.getSelectedItemPosition())
                .apply();
        ImageView preview = new ImageView(activity);
        preview.setAdjustViewBounds(true);
        box.addView(
                preview,
                activity.margin(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 0, 16, 0, 12));
        // Fixed sample voucher used only for the preview; 2147483648 bytes is 2 GiB.
        MainActivity.Record sample = new MainActivity.Record();
        sample.put("name", "ABC123");
        sample.put("password", "456789");
        sample.put("profile", "3h");
        sample.put("limit-bytes-total", "2147483648");
        // Saves first, so every preview refresh also persists the current field values.
        Runnable render = () -> {
            save.run();
            preview.setImageBitmap(VoucherSlip.render(activity, sample));
        };
        // Changing the style saves and redraws the preview; clearing the selection does nothing.
        style.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(
                    AdapterView<?> parent, View view, int i, long id) {
                render.run();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        compactBox.setOnCheckedChangeListener((button, checked) -> render.run());
        // Each keystroke saves the trimmed WiFi name and redraws the preview, so a long name
        // triggers many saves.
        wifi.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {
            }

            @Override
            public void onTextChanged(CharSequence s, int a, int b, int c) {
                render.run();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        Button pair = activity.darkButton("BLUETOOTH PRINTER");
        Button test = activity.darkButton("TEST PRINT");
        Button alignment = activity.darkButton("PAPER & POSITION");
        for (Button button : new Button[]{pair, test, alignment}) {
            box.addView(
                    button,
                    activity.margin(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(50), 0, 5, 0, 5));
        }
        ScrollView scrollView = new ScrollView(activity);
        scrollView.setBackgroundColor(activity.BG);
        scrollView.addView(box);
        // Done saves once more, which persists a changed Bluetooth mode when no other control has
        // re-rendered since.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Print Settings")
                .setView(scrollView)
                .setPositiveButton("Done", (d, which) -> save.run())
                .create();
        // Saves before opening the printer chooser, so a setting changed just before the tap is
        // kept.
        pair.setOnClickListener(v -> {
            save.run();
            new BluetoothVoucherPrinter(activity).choose();
        });
        test.setOnClickListener(
                v -> {
                    save.run();
                    // Saves, then sends an empty list of records to the printer.
                    new BluetoothVoucherPrinter(activity).send(Collections.emptyList());
                });
        alignment.setOnClickListener(v -> {
            save.run();
            activity.printerPositionSettings();
        });
        dialog.show();
        // Sized after show(): the window takes the screen width less 20 dp and 88% of the screen
        // height, so a screen 2000 px tall gives a dialog 1760 px tall.
        dialog.getWindow().setLayout(
                activity.getResources().getDisplayMetrics().widthPixels - activity.dp(20),
                (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.88));
        // Draws the first preview and saves once as the dialog opens, before any control has
        // changed.
        render.run();
    }
}
