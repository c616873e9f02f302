/*
 * Builds the disconnect button, which lets the user pick active hotspot sessions and removes them
 * from the router on a background worker. It then reloads the data and reports how many were
 * removed.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.widget.Button;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ActiveActions {
    final MainActivity activity;
    ActiveActions(MainActivity activity) { this.activity = activity; }

    Button create() {
        // The button is disabled when there are no active sessions.
        Button b=activity.darkButton("DISCONNECT"); b.setEnabled(!activity.active.isEmpty());
        // The active list is copied at click time, so the dialog's indices keep pointing to the
        // same sessions even if the activity's list changes.
        b.setOnClickListener(v->{ List<MainActivity.Record> selected=new ArrayList<>(activity.active); int n=selected.size(); boolean[] picked=new boolean[n]; String[] names=new String[n]; for(int i=0;i<n;i++) names[i]=selected.get(i).get("user","")+" · "+selected.get(i).get("address","");
            // Each picked session is looked up again by id, and only entries whose user and MAC
            // address still match are removed. The first exception stops the loop and its message
            // is added to the result, while the count keeps the removals already done. Render and
            // the dialog run on the UI thread.
            new AlertDialog.Builder(activity).setTitle("Select phones to disconnect").setMultiChoiceItems(names,picked,(d,i,c)->picked[i]=c).setNegativeButton("Cancel",null)
                .setPositiveButton("Disconnect",(d,w)->activity.worker.execute(()->{int count=0;String failure="";try{for(int i=0;i<picked.length;i++)if(picked[i]){MainActivity.Record session=selected.get(i);for(MainActivity.Record current:activity.recs(activity.router.call("/ip/hotspot/active/print",VoucherDelete.query(activity,".id,user,mac-address",".id",session.get(".id",""))))){if(session.get("user","").equals(current.get("user",""))&&session.get("mac-address","").equals(current.get("mac-address",""))){Map<String,String>cmd=new LinkedHashMap<>();cmd.put(".id",current.get(".id",""));activity.router.call("/ip/hotspot/active/remove",cmd);count++;}}}activity.loadDataWithReconnect();}catch(Exception e){failure=" · "+e.getMessage();}String message=count+" disconnected. Codes remain valid; phones may reconnect."+failure;activity.runOnUiThread(()->{activity.render();new AlertDialog.Builder(activity).setMessage(message).setPositiveButton("OK",null).show();});})).show(); });
        return b;
    }
}
