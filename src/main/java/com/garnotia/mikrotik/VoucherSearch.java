/*
 * Shows a dialog for searching the activity's hotspot users by code, optionally limited to unused
 * vouchers, with multi-select and PDF export through VoucherOutput.exportSelection. The results
 * list and the selected id set are shared by the adapter, the refresh routine and the buttons.
 * Selection is keyed by .id, and any change to the query or the filter rebuilds the results and
 * clears the selection.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class VoucherSearch {
    final MainActivity app;
    final List<MainActivity.Record> results = new ArrayList<>();
    final Set<String> selected = new LinkedHashSet<>();

    VoucherSearch(MainActivity app) {
        this.app = app;
    }

    /**
     * The checks run in order: a matching active session wins over expiry. Unused needs an uptime
     * of "0", "0s" or "00:00:00" and both byte counters at or below zero, so an uptime of "5m"
     * gives Used.
     */
    String status(MainActivity.Record r) {
        for (MainActivity.Record active : app.active) if (active.get("user", "").equals(r.get("name", ""))) return "Active";
        if (!app.expiredReason(r).isEmpty()) return "Expired";
        return r.get("uptime", "0s").matches("0|0s|00:00:00")
                && app.longValue(r.get("bytes-in", "0")) <= 0
                && app.longValue(r.get("bytes-out", "0")) <= 0 ? "Unused" : "Used";
    }

    void show() {
        LinearLayout box = new LinearLayout(app);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(app.dp(16), app.dp(8), app.dp(16), app.dp(8));

        EditText query = app.loginInput("Search voucher code", "", app.WHITE, app.PANEL2);
        box.addView(query, new LinearLayout.LayoutParams(-1, app.dp(52)));

        CheckBox unusedOnly = new CheckBox(app);
        unusedOnly.setText("Unused only");
        unusedOnly.setTextColor(app.WHITE);
        box.addView(unusedOnly);

        TextView count = app.text("", 14, false);
        box.addView(count);

        Button selectAll = app.darkButton("SELECT ALL RESULTS");
        box.addView(selectAll);

        ListView list = new ListView(app);
        box.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));

        Button export = app.button("EXPORT SELECTED PDF");
        box.addView(export);

        // Holds the callback that updates the count label and enables export only when something
        // is selected.
        final Runnable[] afterChange = new Runnable[1];
        afterChange[0] = () -> {
            count.setText(results.size() + " results · " + selected.size() + " selected");
            export.setEnabled(!selected.isEmpty());
        };

        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount() { return results.size(); }
            @Override public Object getItem(int position) { return results.get(position); }
            @Override public long getItemId(int position) { return position; }
            @Override public View getView(int position, View convert, ViewGroup parent) {
                MainActivity.Record r = results.get(position);
                String id = r.get(".id", "");
                CheckBox row = convert instanceof CheckBox ? (CheckBox) convert : new CheckBox(app);
                // Clears the recycled row's old listener before setChecked, so rebinding doesn't
                // toggle the previous row's id.
                row.setOnCheckedChangeListener(null);
                row.setTextColor(app.WHITE);
                row.setTextSize(15);
                row.setPadding(app.dp(4), app.dp(10), app.dp(4), app.dp(10));
                row.setText(r.get("name", "") + "\n" + r.get("profile", "default") + " · " + status(r));
                row.setChecked(selected.contains(id));
                row.setOnCheckedChangeListener((buttonView, checked) -> {
                    if (checked) selected.add(id); else selected.remove(id);
                    afterChange[0].run();
                });
                return row;
            }
        };
        list.setAdapter(adapter);

        Runnable refresh = () -> {
            String term = query.getText().toString().trim().toLowerCase(Locale.ROOT);
            results.clear();
            // Clearing the selection on every refresh ensures hidden results can never be
            // exported.
            selected.clear();
            for (MainActivity.Record r : app.users) {
                // An empty term matches every name, so the initial refresh lists all users.
                if (!r.get("name", "").toLowerCase(Locale.ROOT).contains(term)) continue;
                if (unusedOnly.isChecked() && !status(r).equals("Unused")) continue;
                results.add(r);
            }
            adapter.notifyDataSetChanged();
            afterChange[0].run();
        };

        query.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { refresh.run(); }
            @Override public void afterTextChanged(Editable s) {}
        });
        unusedOnly.setOnCheckedChangeListener((buttonView, checked) -> refresh.run());
        selectAll.setOnClickListener(v -> {
            Set<String> visibleIds = new LinkedHashSet<>();
            for (MainActivity.Record user : results) visibleIds.add(user.get(".id", ""));
            VoucherSelection.toggleAll(selected, visibleIds);
            adapter.notifyDataSetChanged();
            afterChange[0].run();
        });
        export.setOnClickListener(v -> {
            List<MainActivity.Record> chosen = new ArrayList<>();
            // Export keeps results order and includes only ids still visible.
            for (MainActivity.Record user : results) if (selected.contains(user.get(".id", ""))) chosen.add(user);
            new AlertDialog.Builder(app)
                    .setTitle("Export " + chosen.size() + " vouchers?")
                    .setMessage("Choose Save as PDF in the preview. This does not mark sales or change the router. PDF includes voucher passwords; share carefully.")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Preview PDF", (dialog, which) -> new VoucherOutput(app).exportSelection(chosen))
                    .show();
        });

        AlertDialog dialog = new AlertDialog.Builder(app)
                .setTitle("Code Search / PDF")
                .setView(box)
                .setNegativeButton("Close", null)
                .create();
        dialog.show();
        // Sized after show() to full width and 85% of screen height.
        dialog.getWindow().setLayout(-1, (int) (app.getResources().getDisplayMetrics().heightPixels * .85f));
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        refresh.run();
    }
}
