/*
 * Shows a form that caps download and upload for one port by adding, updating or removing a
 * RouterOS simple queue aimed at the port's target address. Values from the matching queue fill
 * the form, SAVE validates them and converts them with LanRate, and a second dialog confirms
 * before apply writes on the worker thread and resyncs. The router captured when the form opens is
 * compared again before and during the write.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Map;

final class LanSpeedDialog {
    static void show(MainActivity a,MainActivity.Record port){
        // The form is refused while disconnected, before lanDataReady is set, or while a voucher
        // job runs, because it reads portQueue and firewallFilters.
        if(!a.connected||a.router==null||!a.lanDataReady||VoucherJobService.busy()){a.toast("Refresh LAN data; wait for current job.");return;}
        String name=port.get("name","");MainActivity.Record rule=a.portQueue(name);MainActivity.RouterOS r=a.router;
        // max-limit is stored as upload/download; with no queue it defaults to 10000000/10000000,
        // which mbps shows as 10 each way, and a value without exactly one slash leaves both boxes
        // empty.
        String[] limit=(rule==null?"10000000/10000000":rule.get("max-limit","")).split("/",-1);
        LinearLayout form=a.formBox();addLabel(a,form,"TARGET IP / SUBNET");
        EditText targetBox=a.input("192.168.50.0/24",rule==null?a.portTarget(name):rule.get("target",""));targetBox.setTextSize(20);form.addView(targetBox,new LinearLayout.LayoutParams(-1,a.dp(58)));
        addLabel(a,form,"DOWNLOAD Mbps (0 = unlimited)");
        EditText down=a.input("Download",limit.length==2?LanRate.mbps(limit[1]):"");down.setTextSize(20);form.addView(down,new LinearLayout.LayoutParams(-1,a.dp(58)));
        addLabel(a,form,"UPLOAD Mbps (0 = unlimited)");
        EditText up=a.input("Upload",limit.length==2?LanRate.mbps(limit[0]):"");
        up.setTextSize(20);form.addView(up,new LinearLayout.LayoutParams(-1,a.dp(58)));down.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        up.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        form.addView(a.text("Applies to the target subnet, including other ports sharing it. FastTrack and earlier queues may bypass this limit.",16,false));
        TextView dialogTitle=a.text("Speed · "+name,24,true);dialogTitle.setPadding(a.dp(24),a.dp(14),a.dp(18),a.dp(6));
        AlertDialog d=new AlertDialog.Builder(a).setCustomTitle(dialogTitle).setView(form).setNegativeButton("CANCEL",null).setNeutralButton("REMOVE LIMIT",null)
            .setPositiveButton("SAVE",null).create();
        // The buttons are wired after show so that validation errors keep the form open; REMOVE
        // LIMIT is disabled when no queue exists, so its handler never reads a null rule.
        d.setOnShowListener(x->{for(int b:new int[]{AlertDialog.BUTTON_NEUTRAL,AlertDialog.BUTTON_NEGATIVE,AlertDialog.BUTTON_POSITIVE}){Button button=d.getButton(b);if(button!=null)button.setTextSize(15);}d.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(rule!=null);
          d.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(v->new AlertDialog.Builder(a).setTitle("Remove speed limit?")
             .setMessage("Remove only "+rule.get("name","")+"? All clients on its target will be affected.").setNegativeButton("CANCEL",null)
             .setPositiveButton("REMOVE",(z,w)->apply(a,r,rule,a.args(".id",rule.get(".id","")),true,d)).show());
          d.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v->{try{
            // A bare address is validated as a /32 but sent as typed.
            String t=targetBox.getText().toString().trim();if(!LanTools.validCidr(t.contains("/")?t:t+"/32"))throw new IllegalArgumentException("Enter one valid IPv4 address or subnet.");
            for(MainActivity.Record f:a.firewallFilters)if("fasttrack-connection".equals(f.get("action","")) && !"true".equals(f.get("disabled","false")))throw new IllegalArgumentException("FastTrack is active. Review it in RouterOS before setting speed limits.");
            // bits throws on bad or out-of-range input and the catch shows its message as a toast;
            // upload comes first to match the max-limit order.
            String mark=LanRate.bits(up.getText().toString().trim())+"/"+LanRate.bits(down.getText().toString().trim());
            Map<String,String> args=a.args("target",t,"max-limit",mark);
            String idKey=".id",idValue=rule!=null?rule.get(".id",""):"";
            // A new queue gets a derived name and a descriptive comment, while an existing one is
            // addressed by its .id.
            if(rule==null){args.put("name","GARNOTIA-PORT-"+name);idKey="comment";idValue="GARNOTIA port speed limit for "+name;}
            args.put(idKey,idValue);
            new AlertDialog.Builder(a).setTitle("Apply speed limit?").setMessage("Target: "+t+"\nDownload: "+down.getText()+" Mbps\nUpload: "+up.getText()+" Mbps\n0 = unlimited")
               .setNegativeButton("CANCEL",null).setPositiveButton("APPLY",(z,w)->apply(a,r,rule,args,false,d)).show();
          }catch(Exception ex){a.toast(ex.getMessage());}});});d.show();
    }
    static void addLabel(MainActivity a,LinearLayout f,String t){TextView l=a.text(t,15,true);l.setTextColor(a.MUTED);f.addView(l,a.margin(-1,-2,0,10,0,3));}
    /**
     * Rechecks that the connection is the one the form opened on and that no job runs, then
     * disables SAVE and REMOVE LIMIT against a second submit.
     */
    static void apply(MainActivity a,MainActivity.RouterOS r,MainActivity.Record rule,Map<String,String> args,boolean remove,AlertDialog d){
        if(a.router!=r||!a.connected||VoucherJobService.busy()){a.toast("Connection changed or job running. Refresh.");return;}
        d.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        d.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(false);
        // The check is repeated on the worker thread because state can change before the queued
        // task runs.
        a.worker.execute(()->{try{if(a.router!=r||!a.connected||VoucherJobService.busy())throw new Exception("Connection changed or another job is running.");
            // Picks remove, add or set from the flag and whether a queue existed; the UI callbacks
            // return early if the activity is destroyed.
            r.call("/queue/simple/"+(remove?"remove":(rule==null?"add":"set")),args);a.runOnUiThread(()->{if(a.isDestroyed())return;d.dismiss();a.toast("Saved. Refreshing…");a.sync(true);});
        }catch(Exception ex){a.runOnUiThread(()->{if(a.isDestroyed())return;d.dismiss();new AlertDialog.Builder(a).setTitle("Check speed limit")
            .setMessage("Change not confirmed: "+ex.getMessage()+"\nRefresh before retrying. No automatic retry was made.").setPositiveButton("REFRESH",(z,w)->a.sync(true)).show();});}});
    }
}
