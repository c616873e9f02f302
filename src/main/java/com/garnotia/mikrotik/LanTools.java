/*
 * Browses and edits RouterOS LAN records through menu-driven dialogs, with each specs row driving
 * every step. open lists the labels and load prints that menu as record buttons. edit then fetches
 * dropdown choices for reference fields, showEdit builds and validates the form, and confirm runs
 * add, set or remove and reloads the list. Router calls run on app.worker, and every UI step is
 * posted back with runOnUiThread.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class LanTools {
    final MainActivity app;
    /**
     * Each entry is a label, a RouterOS menu path, then the fields to show and edit; a field's
     * name alone decides its dropdown source, default and validation.
     */
    final String[][] specs = {{"Bridges","/interface/bridge","name"},
        {"Bridge ports","/interface/bridge/port","interface","bridge","pvid"},
        {"IP addresses","/ip/address","address","interface"},
        {"Address pools","/ip/pool","name","ranges"},
        {"DHCP servers","/ip/dhcp-server","name","interface","address-pool","lease-time"},
        {"DHCP networks","/ip/dhcp-server/network","address","gateway","dns-server"},
        {"VLAN interfaces","/interface/vlan","name","interface","vlan-id"}};

    LanTools(MainActivity a) { app = a; }

    void open() {
        String[] labels = new String[specs.length];
        for (int i = 0; i < specs.length; i++) labels[i] = specs[i][0];
        new AlertDialog.Builder(app).setTitle("LAN configuration").setItems(labels, (d,w) -> load(specs[w]))
            .setNegativeButton("Close", null).show();
    }

    void load(String[] spec) {
        app.worker.execute(() -> {
            try {
                // .proplist limits the print to the listed fields plus .id, dynamic and disabled,
                // which the buttons and actions rely on.
                List<MainActivity.Record> rows = app.router.call(spec[1]+"/print",
                    app.args(".proplist",".id,dynamic,disabled,"+String.join(",", Arrays.copyOfRange(spec,2,spec.length))));
                app.runOnUiThread(() -> {
                    LinearLayout panel = app.formBox();
                    Button addButton = app.button("+ ADD");
                    panel.addView(addButton);
                    addButton.setOnClickListener(v -> edit(spec,null));
                    for (MainActivity.Record row : rows) {
                        // Rows without an .id cannot be targeted by set or remove, so they are
                        // left out.
                        if (row.get(".id","").isEmpty()) continue;
                        StringBuilder body = new StringBuilder();
                        for (int i=2;i<spec.length;i++) body.append(spec[i]).append(": ").append(row.get(spec[i],"")).append("\n");
                        Button b = app.darkButton(body.toString()+(row.get("disabled","false").equals("true")?"Disabled":""));
                        panel.addView(b);
                        b.setOnClickListener(v -> {
                            if (row.get("dynamic","false").equals("true")) { app.toast("Dynamic record cannot be edited."); return; }
                            new AlertDialog.Builder(app).setTitle(spec[0]).setItems(new String[]{"Edit","Enable / Disable","Delete"}, (d,w) -> {
                                if (w==0) edit(spec,row);
                                else if (w==1 && (spec[1].equals("/ip/pool") || spec[1].equals("/ip/dhcp-server/network"))) app.toast("No enable/disable setting.");
                                else {
                                    Map<String,String> args = app.args(".id",row.get(".id",""));
                                    // Writes the opposite of the current value; a missing value
                                    // counts as enabled, so the first toggle sends yes.
                                    if (w==1) args.put("disabled", row.get("disabled","false").equals("true") ? "no" : "yes");
                                    // Choice 2 removes and choice 1 toggles; with no form dialog
                                    // on this path, null is passed.
                                    confirm(spec,w==2?"/remove":"/set",args,null);
                                }
                            }).show();
                        });
                    }
                    ScrollView scroller = new ScrollView(app); scroller.addView(panel);
                    new AlertDialog.Builder(app).setTitle(spec[0]+" · tap a record").setView(scroller)
                        .setPositiveButton("Refresh", (d,w) -> load(spec)).setNegativeButton("Close", null).show();
                });
            } catch (Exception e) { app.runOnUiThread(() -> app.toast("LAN read failed: "+e.getMessage())); }
        });
    }

    void edit(String[] spec, MainActivity.Record row) {
        app.worker.execute(() -> {
            try {
                Map<String,String[]> choices = new HashMap<>();
                for (int i=2;i<spec.length;i++) {
                    // Only interface, bridge and address-pool fields get dropdowns, filled with
                    // the name of every record in the matching menu.
                    String src = spec[i].equals("interface") ? "/interface/print" : spec[i].equals("bridge") ? "/interface/bridge/print" :
                        spec[i].equals("address-pool") ? "/ip/pool/print" : null;
                    if (src == null) continue;
                    List<String> values = new ArrayList<>();
                    for (MainActivity.Record r : app.router.call(src,app.args(".proplist","name"))) if(!r.get("name","").isEmpty()) values.add(r.get("name",""));
                    // An empty source aborts the whole form with a toast instead of showing an
                    // unusable dropdown.
                    if (values.isEmpty()) throw new Exception("No choices available for "+spec[i]);
                    choices.put(spec[i],values.toArray(new String[0]));
                }
                app.runOnUiThread(() -> showEdit(spec,row,choices));
            } catch (Exception e) { app.runOnUiThread(() -> app.toast("Cannot open form: "+e.getMessage())); }
        });
    }

    void showEdit(String[] spec, MainActivity.Record row, Map<String,String[]> choices) {
        LinearLayout form = app.formBox();
        Map<String,View> inputs = new LinkedHashMap<>();
        for (int i=2;i<spec.length;i++) {
            app.label(form, spec[i].toUpperCase().replace('-',' '));
            View v;
            if (choices.containsKey(spec[i])) {
                Spinner s = app.spinner(choices.get(spec[i])); v=s;
                // An existing value missing from the choices leaves the spinner on its first item,
                // which Save would send.
                if (row != null) { int x=Arrays.asList(choices.get(spec[i])).indexOf(row.get(spec[i],"")); if(x>=0)s.setSelection(x); }
            } else {
                // New records default to a lease time of 1h, pvid 1 and vlan-id 100; other fields
                // start empty.
                String d = row != null ? row.get(spec[i],"") : spec[i].equals("lease-time")?"1h":spec[i].equals("pvid")?"1":spec[i].equals("vlan-id")?"100":"";
                v = app.input(spec[i], d);
            }
            form.addView(v,new LinearLayout.LayoutParams(-1,app.dp(50)));
            inputs.put(spec[i],v);
        }
        ScrollView scroller = new ScrollView(app); scroller.addView(form);
        AlertDialog d = new AlertDialog.Builder(app).setTitle((row==null?"Add ":"Edit ")+spec[0]).setView(scroller)
            .setPositiveButton("Save",null).setNegativeButton("Cancel",null).create();
        // Replacing the positive listener after show keeps the dialog open on validation failure;
        // it closes only from confirm after a successful write.
        d.setOnShowListener(x -> d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            Map<String,String> args = new LinkedHashMap<>();
            for (Map.Entry<String,View> e : inputs.entrySet()) {
                String value = e.getValue() instanceof Spinner ? String.valueOf(((Spinner)e.getValue()).getSelectedItem()) :
                    ((EditText)e.getValue()).getText().toString().trim();
                // Every field is required, so a property cannot be cleared from this form.
                if (value.isEmpty()) { app.toast(e.getKey()+" is required."); return; }
                // Applies to any field named address, which covers IP addresses and DHCP networks.
                if (e.getKey().equals("address") && !validCidr(value)) { app.toast("Enter IPv4/prefix (e.g. 192.168.50.1/24)"); return; }
                if (e.getKey().equals("pvid") || e.getKey().equals("vlan-id")) {
                    // Non-numeric or out-of-range VLAN ids are rejected the same way
                    try { int n=Integer.parseInt(value); if (n<1 || n>4094) throw new Exception(); }
                    catch (Exception ex) { app.toast("VLAN/PVID: 1–4094"); return; }
                }
                args.put(e.getKey(),value);
            }
            // Edits target the row's .id; a new DHCP server is added disabled, so it does not
            // start serving at once.
            if (row != null) args.put(".id",row.get(".id",""));
            else if (spec[1].equals("/ip/dhcp-server")) args.put("disabled","yes");
            confirm(spec,row==null?"/add":"/set",args,d);
        }));
        d.show();
    }

    static boolean validCidr(String value) {
        try {
            String[] parts = value.split("/",-1), oct = parts[0].split("\\.",-1);
            if (parts.length != 2 || oct.length != 4) return false;
            for (String o : oct) if (!o.matches("[0-9]{1,3}") || Integer.parseInt(o) > 255) return false;
            int prefix = Integer.parseInt(parts[1]); return prefix >= 0 && prefix <= 32;
        } catch (Exception e) { return false; }
    }

    /**
     * formDialog is the edit form to close on success, or null for toggle and remove; on failure
     * it stays open for correction.
     */
    void confirm(String[] spec, String command, Map<String,String> args, AlertDialog formDialog) {
        new AlertDialog.Builder(app).setTitle("Confirm LAN change")
            .setMessage("May interrupt router access. No backup is made. New DHCP servers start disabled; NAT is not configured.")
            .setNegativeButton("Cancel", null).setPositiveButton("APPLY", (d,w) -> app.worker.execute(() -> {
                try { app.router.call(spec[1]+command,args); app.runOnUiThread(() -> {
                    if(formDialog!=null)formDialog.dismiss();
                    // load opens a fresh list dialog with the updated records.
                    app.toast("Saved. Refresh the list."); load(spec); });
                } catch(Exception e) { app.runOnUiThread(() -> app.toast("LAN change failed: "+e.getMessage())); }
            })).show();
    }
}
