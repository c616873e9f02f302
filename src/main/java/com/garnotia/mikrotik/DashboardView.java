/*
 * Builds the dashboard page by appending cards to activity.body: router status with model image
 * and live port dots, live traffic with a graph, WAN usage, a sales summary, a stat grid and quick
 * actions. show() is the entry point and calls the card builders in the order they appear on
 * screen. Slow work runs on activity.worker, and its results are posted back with runOnUiThread,
 * usually after checking that the activity is still alive. The traffic fields are shared by
 * trafficCard, updateTraffic and chooseTrafficInterface, and updateTraffic drops samples for any
 * interface other than trafficName. Port names are normalised by physicalPortKey, which the port
 * summary, the sorting and the image overlay all key on.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Dashboard builder bound to one MainActivity, whose records (resource, interfaces, users,
 * profiles, active) and helpers it reads. It keeps only the colour constants and the current
 * traffic views as its own state.
 */
final class DashboardView {
    final MainActivity activity;
    /**
     * ARGB fills for the cards. CARD is used for the top-level cards, and CARD_ALT for the inner
     * usage cells and the grid cards.
     */
    final int CARD=0xff151b20;
    final int CARD_ALT=0xff1d252b;
    /** Text on the cards, which keep their dark colours in light mode too; the voucher list's dark cells use it as well. */
    static final int TEXT=0xfff4f7fb;
    final int MINT=0xff30d5a2;
    final int INK=0xff031916;
    final int SECONDARY=0xffaeb8c1;
    final int BLUE=0xff59aaff;
    final int AMBER=0xffffbd59;
    /**
     * Stay null until trafficCard finds an interface with counters, so updateTraffic null-checks
     * each one before writing to it.
     */
    Graph trafficGraph;
    TextView trafficRx,trafficTx,trafficNote;
    /**
     * Name of the interface the traffic card is showing. Empty means none is bound, and
     * chooseTrafficInterface resets it to empty so late samples for the old interface are ignored
     * until the next render.
     */
    String trafficName="";

    DashboardView(MainActivity activity){this.activity=activity;}

    /**
     * Rounded 18dp background. The stroke is MINT only when the fill itself is MINT; every other
     * fill gets the fixed grey border.
     */
    void shade(View view,int color){
        GradientDrawable card=new GradientDrawable();
        card.setColor(color);
        card.setCornerRadius(activity.dp(18));
        card.setStroke(activity.dp(1),color==MINT?MINT:0xff303a42);
        view.setBackground(card);
    }
    TextView label(String value,int sp,boolean bold,int color){
        TextView out=activity.text(value,sp,bold);
        out.setTextColor(color);
        return out;
    }

    /**
     * Rebuilds the whole dashboard into activity.body, which the caller is expected to have
     * cleared. Cards appear in the order they are added here.
     */
    void show(){
        LinearLayout status=activity.panel();
        status.setPadding(activity.dp(10),activity.dp(8),activity.dp(10),activity.dp(8));
        shade(status,CARD);
        activity.body.addView(status);
        LinearLayout head=new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(label("ROUTER STATUS",11,true,MINT),new LinearLayout.LayoutParams(0,-2,1));
        Button refresh=activity.darkButton("↻");
        refresh.setTextSize(20);
        RefreshIndicator.attach(activity,refresh,true);
        refresh.setContentDescription("Refresh dashboard");
        head.addView(refresh,new LinearLayout.LayoutParams(activity.dp(38),activity.dp(38)));
        // A refresh is refused while a voucher job is busy, and this check runs before the button
        // is disabled, so the button stays usable.
        refresh.setOnClickListener(v->{
            if(VoucherJobService.busy()){activity.toast("Voucher job running.");return;}
            // Disabling the button stops a second tap from queueing another load while one is
            // running. The finally block re-enables it.
            refresh.setEnabled(false);
            RefreshIndicator.start(activity,refresh);
            activity.worker.execute(()->{
                try{
                    activity.loadDataWithReconnect();
                    // Render only if the activity survived the network round trip. Otherwise the
                    // views being rebuilt belong to a dead activity.
                    activity.runOnUiThread(()->{
                        if(!activity.isDestroyed()&&!activity.isFinishing())activity.render();
                    });
                }catch(Exception ex){
                    // A null exception message shows as "Refresh failed: null", because string
                    // concatenation turns null into that text.
                    activity.runOnUiThread(()->activity.toast("Refresh failed: "+ex.getMessage()));
                }finally{
                    // Posted in finally, so the spinner stops and the button is re-enabled after a
                    // success or a failure alike. On success it runs after the render runnable
                    // queued above.
                    activity.runOnUiThread(()->{
                        RefreshIndicator.stop(activity,refresh);
                        refresh.setEnabled(true);
                    });
                }
            });
        });
        status.addView(head,activity.margin(-1,-2,0,0,0,2));
        LinearLayout routerRow=new LinearLayout(activity);
        routerRow.setGravity(Gravity.CENTER_VERTICAL);
        // Falls back from hardware-model to board-name and then to the literal "MikroTik Router",
        // and the same text is used for the image lookup and the title.
        String model=activity.resource.get("hardware-model",activity.resource.get("board-name","MikroTik Router"));
        String image=RouterModelImage.asset(model);
        // These assets get hard-coded dot coordinates in RouterPortOverlay (its ccr flag) and a
        // wider, 77dp-high frame.
        boolean modelNeedsExternalBadges=image!=null&&(
                image.equals("ccr2004_16g_2splus.png")
                        ||image.equals("router_model_ccr2004_16g_2s.webp")
                        ||image.equals("router_model_ccr2004_16g_2s_pc.webp"));
        // These assets use the L009 coordinate tables in RouterPortOverlay and get a taller, 101dp
        // frame.
        boolean modelNeedsPortOverlay=image!=null&&(
                image.equals("router_model_l009uigs_2haxd_in.png")
                        ||image.equals("router_l009.webp")
                        ||image.equals("router_model_l009uigs_rm.webp"));
        if(image!=null){
            // try-with-resources closes the asset stream. Any failure to open or decode it is
            // swallowed, leaving the row with only the text column and no image or fallback icon.
            try(InputStream in=activity.getAssets().open(image)){
                Bitmap bitmap=BitmapFactory.decodeStream(in);
                if(bitmap!=null){
                    RouterPortOverlay overlay=new RouterPortOverlay(activity,bitmap,image,modelNeedsExternalBadges,modelNeedsPortOverlay);
                    // The overlay is shown when a fixed layout applies or when automatic ethernet
                    // detection produced positions. Otherwise the plain image is used and the
                    // overlay object is discarded.
                    boolean portOverlay=modelNeedsExternalBadges||modelNeedsPortOverlay||overlay.hasDetectedPorts();
                    ImageView imageView=new ImageView(activity);
                    imageView.setImageBitmap(bitmap);
                    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    imageView.setContentDescription(model+(portOverlay?" · live physical port indicators":" product image with visible ports"));
                    if(portOverlay){
                        FrameLayout imageFrame=new FrameLayout(activity);
                        imageFrame.addView(imageView,new FrameLayout.LayoutParams(-1,-1));
                        imageFrame.addView(overlay,new FrameLayout.LayoutParams(-1,-1));
                        routerRow.addView(imageFrame,new LinearLayout.LayoutParams(activity.dp(158),activity.dp(modelNeedsPortOverlay?101:77)));
                    }else routerRow.addView(imageView,new LinearLayout.LayoutParams(activity.dp(119),activity.dp(77)));
                }
            }catch(Exception ignored){}
        }else{
            ImageView fallback=new ImageView(activity);
            fallback.setImageDrawable(new UiIcon("router",MINT));
            fallback.setContentDescription("Generic router illustration · "+model);
            routerRow.addView(fallback,new LinearLayout.LayoutParams(activity.dp(48),activity.dp(48)));
        }
        LinearLayout routerText=new LinearLayout(activity);
        routerText.setOrientation(LinearLayout.VERTICAL);
        routerText.addView(label(model,16,true,TEXT));
        routerText.addView(label("RouterOS "+activity.resource.get("version","—"),12,false,SECONDARY));
        // The TextView is stored on the activity before the ticker starts, so the ticker has a
        // view to update each second of uptime.
        activity.routerUptimeText=label("Uptime "+activity.liveRouterUptime(),12,false,SECONDARY);
        routerText.addView(activity.routerUptimeText);
        activity.startRouterUptimeTicker();
        routerRow.addView(routerText,new LinearLayout.LayoutParams(0,-2,1));
        status.addView(routerRow);
        // The port summary sits between the router row and the CPU/memory strip. It adds nothing
        // when the router reports no physical ports.
        addPhysicalPortStatus(status);
        String memory=MemoryDisplay.format(activity.resource.get("free-memory",""),activity.resource.get("total-memory",""));
        LinearLayout stats=new LinearLayout(activity);
        String cpu=activity.resource.get("cpu-load","—");
        // CPU gets a "%" suffix unless it is the "—" placeholder, so "7" becomes "7%". PORT always
        // shows the literal "AUTO".
        String[][] statItems={
                {"CPU",cpu.equals("—")?cpu:cpu+"%"},
                {"MEMORY",memory},
                {"PORT","AUTO"}
        };
        for(int i=0;i<statItems.length;i++){
            String type=statItems[i][0];
            // A 1dp divider goes before every item except the first, so three items produce two
            // dividers.
            if(i>0){
                View gap=new View(activity);
                gap.setBackgroundColor(0xff343b40);
                stats.addView(gap,new LinearLayout.LayoutParams(activity.dp(1),activity.dp(44)));
            }
            LinearLayout item=new LinearLayout(activity);
            item.setPadding(activity.dp(4),0,activity.dp(3),0);
            item.setGravity(Gravity.CENTER_VERTICAL);
            ImageView icon=new ImageView(activity);
            icon.setImageDrawable(new UiIcon(type,MINT));
            item.addView(icon,new LinearLayout.LayoutParams(activity.dp(18),activity.dp(18)));
            LinearLayout itemText=new LinearLayout(activity);
            itemText.setOrientation(LinearLayout.VERTICAL);
            itemText.setPadding(activity.dp(4),0,0,0);
            itemText.addView(label(type,9,false,SECONDARY));
            TextView value=label(statItems[i][1],type.equals("MEMORY")?12:16,true,MINT);
            value.setSingleLine(true);
            // On API 26+, the text shrinks in 1sp steps from its base size down to 9sp to fit a
            // single line. The final argument 2 is the sp unit.
            if(Build.VERSION.SDK_INT>=26)value.setAutoSizeTextTypeUniformWithConfiguration(9,type.equals("MEMORY")?12:16,1,2);
            itemText.addView(value);
            if(type.equals("MEMORY"))itemText.addView(label("Free / Total",8,false,SECONDARY));
            item.addView(itemText,new LinearLayout.LayoutParams(0,-2,1));
            // Weights are CPU 1, PORT 1.2 and MEMORY 1.7, out of 3.9 total, because the free/total
            // memory string is the longest value.
            float weight=type.equals("MEMORY")?1.7f:(type.equals("PORT")?1.2f:1);
            stats.addView(item,new LinearLayout.LayoutParams(0,-2,weight));
        }
        status.addView(stats,activity.margin(-1,-2,0,8,0,0));
        trafficCard();
        usageCards();
        todaySalesCard();
        // Each row is title, count and target page. The third entry is passed to showPage on tap
        // and also picks the icon colour in grid.
        grid(new String[][]{
                {"Active Users",String.valueOf(activity.active.size()),"Active Sessions"},
                {"Vouchers",String.valueOf(activity.users.size()),"Vouchers"},
                {"Profiles",String.valueOf(activity.profiles.size()),"Profiles / Plans"},
                {"Expired",String.valueOf(activity.expiredUsers().size()),"Expired"}
        },true);
        activity.body.addView(activity.text("Quick Actions",19,true),activity.margin(-1,-2,0,16,0,6));
        // Quick actions are matched by their first entry in grid's click handler, which opens a
        // dialog instead of a page.
        grid(new String[][]{{"Add User","Hotspot user","Hotspot users / vouchers"},{"Create Profile","New plan","Profiles / Plans"}},false);
    }

    void todaySalesCard(){
        // Today's and this month's first-use sales, loaded from the sales ledger in the background.
        LinearLayout sales=activity.panel();
        // Left-to-right teal gradient, unlike the flat fills from shade, with its own 1dp green
        // border.
        GradientDrawable bg=new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xff12483f,0xff123d52});
        bg.setCornerRadius(activity.dp(18));
        bg.setStroke(activity.dp(1),0xff287567);
        sales.setBackground(bg);
        sales.setPadding(activity.dp(16),activity.dp(12),activity.dp(16),activity.dp(12));
        activity.body.addView(sales,activity.margin(-1,-2,0,10,0,8));

        LinearLayout header=new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(label("SALES SUMMARY",12,true,0xffa6f3db),new LinearLayout.LayoutParams(0,-2,1));
        header.addView(label("›",24,true,0xffbdeee2));
        sales.addView(header);

        LinearLayout amounts=new LinearLayout(activity);
        amounts.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout todayColumn=new LinearLayout(activity);
        todayColumn.setOrientation(LinearLayout.VERTICAL);
        todayColumn.addView(label("TODAY",10,true,0xffa6f3db));
        TextView todayAmount=label("Loading…",21,true,TEXT);
        todayAmount.setSingleLine(true);
        if(Build.VERSION.SDK_INT>=26)todayAmount.setAutoSizeTextTypeUniformWithConfiguration(12,21,1,2);
        todayColumn.addView(todayAmount);
        TextView todayCount=label("— first-use sales",10,false,0xffd1e8e6);
        todayColumn.addView(todayCount);
        amounts.addView(todayColumn,new LinearLayout.LayoutParams(0,-2,1));
        View vertical=new View(activity);
        vertical.setBackgroundColor(0x6659c9ad);
        amounts.addView(vertical,new LinearLayout.LayoutParams(activity.dp(1),activity.dp(58)));
        LinearLayout monthColumn=new LinearLayout(activity);
        monthColumn.setOrientation(LinearLayout.VERTICAL);
        monthColumn.setPadding(activity.dp(14),0,0,0);
        monthColumn.addView(label("THIS MONTH",10,true,0xffa6f3db));
        TextView monthAmount=label("Loading…",21,true,TEXT);
        monthAmount.setSingleLine(true);
        if(Build.VERSION.SDK_INT>=26)monthAmount.setAutoSizeTextTypeUniformWithConfiguration(12,21,1,2);
        monthColumn.addView(monthAmount);
        TextView monthCount=label("— first-use sales",10,false,0xffd1e8e6);
        monthColumn.addView(monthCount);
        amounts.addView(monthColumn,new LinearLayout.LayoutParams(0,-2,1));
        sales.addView(amounts,activity.margin(-1,-2,0,8,0,0));

        PressFeedback.card(sales);
        sales.setOnClickListener(v->activity.showPage("Sales Summary"));
        // Reads every ledger row off the UI thread. The last Entry argument is true when the
        // synced column is 0.
        activity.worker.execute(()->{
            List<SummaryTotals.Entry> entries=new ArrayList<>();
            CloudSalesLedger ledger=new CloudSalesLedger(activity);
            String error="";
            try(Cursor c=ledger.getReadableDatabase().rawQuery(
                    "SELECT profile,price,sold_at,router,synced FROM sales",null)){
                while(c.moveToNext())entries.add(new SummaryTotals.Entry(
                        c.getString(0),c.getString(1),c.getLong(2),c.getString(3),
                        c.getInt(4)==0));
            }catch(Exception ex){error="Unable to load";}
            finally{ledger.close();}
            // Totals are computed only when the read succeeded. The range built with first
            // argument 0 fills the TODAY column, and the one with 2 fills THIS MONTH.
            SummaryTotals today=error.isEmpty()?SummaryTotals.calculate(
                    entries,SummaryTotals.range(0,System.currentTimeMillis(),0,0),false,null,null):null;
            SummaryTotals month=error.isEmpty()?SummaryTotals.calculate(
                    entries,SummaryTotals.range(2,System.currentTimeMillis(),0,0),false,null,null):null;
            // Effectively final copies are needed because the locals are reassigned above and the
            // UI lambda captures them.
            String finalError=error;
            SummaryTotals finalToday=today,finalMonth=month;
            activity.runOnUiThread(()->{
                if(activity.isFinishing()||activity.isDestroyed())return;
                // On error both amounts show "—", and the message goes on both count lines. The
                // success branch returns early, so the monthCount line after this block runs only
                // for an error.
                if(!finalError.isEmpty()){
                    todayAmount.setText("—");
                    monthAmount.setText("—");
                    todayCount.setText(finalError);
                }else{
                    todayAmount.setText(formatSales(finalToday.amount)+" MMK");
                    todayCount.setText(finalToday.count+" first-use sales");
                    monthAmount.setText(formatSales(finalMonth.amount)+" MMK");
                    monthCount.setText(finalMonth.count+" first-use sales");
                    return;
                }
                monthCount.setText(finalError);
            });
        });
    }

    /**
     * Uses US symbols so grouping is always "," and the decimal point always "." whatever the
     * device locale. Up to two decimals are shown and trailing zeros are dropped, so 1500 gives
     * "1,500" and 1234567.5 gives "1,234,567.5".
     */
    String formatSales(BigDecimal value){
        DecimalFormat format=new DecimalFormat("#,##0.##",DecimalFormatSymbols.getInstance(Locale.US));
        return format.format(value);
    }

    // ─── Live traffic visualization ───────────────────────────────────────────
    String trafficPreferenceKey(){return "dashboard_traffic_interface_"+activity.connectedHost;}

    /**
     * Only running interfaces that report both rx-byte and tx-byte are eligible. A saved name
     * returns at once. Otherwise the last eligible WAN wins, then the first eligible row, and null
     * comes back when nothing qualifies.
     */
    MainActivity.Record trafficInterface(){
        String saved=activity.prefs().getString(trafficPreferenceKey(),"");
        MainActivity.Record first=null,wan=null;
        for(MainActivity.Record interfaceRow:activity.interfaces){
            if(!interfaceRow.containsKey("rx-byte")||!interfaceRow.containsKey("tx-byte")||!"true".equals(interfaceRow.get("running","false")))continue;
            if(saved.equals(interfaceRow.get("name","")))return interfaceRow;
            if(first==null)first=interfaceRow;
            if(activity.lanRole(interfaceRow).equals("WAN"))wan=interfaceRow;
        }
        return wan==null?first:wan;
    }

    /**
     * Below 1 Mbps the value is shown in whole Kbps, and otherwise in Mbps with one decimal. So
     * 0.25 gives "250 Kbps" and 12.34 gives "12.3 Mbps".
     */
    String rate(double mbps){
        return mbps<1?String.format(Locale.US,"%.0f Kbps",mbps*1000):String.format(Locale.US,"%.1f Mbps",mbps);
    }

    /**
     * Builds the live traffic card for the interface chosen by trafficInterface. With no eligible
     * interface it shows a notice and returns before starting a monitor or creating the graph.
     */
    void trafficCard(){
        MainActivity.Record selected=trafficInterface();
        LinearLayout panel=activity.panel();
        shade(panel,CARD);
        activity.body.addView(panel,activity.margin(-1,-2,0,10,0,8));
        LinearLayout head=new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(label("LIVE TRAFFIC",12,true,MINT),new LinearLayout.LayoutParams(0,-2,1));
        if(selected!=null){
            // A "WAN · " prefix marks the WAN role. Long names are cut with an ellipsis so the
            // CHANGE button keeps its space.
            TextView name=label((activity.lanRole(selected).equals("WAN")?"WAN · ":"")+selected.get("name","Interface"),12,true,SECONDARY);
            name.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            head.addView(name,new LinearLayout.LayoutParams(0,-2,1));
            Button change=activity.darkButton("CHANGE");
            change.setTextSize(10);
            change.setMinHeight(activity.dp(36));
            change.setPadding(activity.dp(9),0,activity.dp(9),0);
            change.setOnClickListener(view->chooseTrafficInterface());
            head.addView(change,activity.margin(-2,activity.dp(36),8,0,0,0));
        }
        panel.addView(head);
        if(selected==null){
            TextView empty=label("Traffic counters are not available for the current router.",13,false,SECONDARY);
            empty.setPadding(0,activity.dp(8),0,0);
            panel.addView(empty);
            return;
        }
        // trafficName must be set before the monitor starts, because updateTraffic compares
        // incoming names against it.
        trafficName=selected.get("name","");
        activity.startTrafficMonitor(trafficName);
        LinearLayout rates=new LinearLayout(activity);
        rates.setPadding(0,activity.dp(8),0,0);
        trafficRx=label("↓ Download  —",15,true,MINT);
        trafficTx=label("↑ Upload  —",15,true,BLUE);
        rates.addView(trafficRx,new LinearLayout.LayoutParams(0,-2,1));
        rates.addView(trafficTx,new LinearLayout.LayoutParams(0,-2,1));
        panel.addView(rates);
        // The graph reads activity.trafficLiveSamples under this same name on each draw, so it
        // needs no data of its own.
        trafficGraph=new Graph(trafficName);
        panel.addView(trafficGraph,new LinearLayout.LayoutParams(-1,activity.dp(112)));
        // The initial call replaces the "—" placeholders with "0 Kbps" for both directions,
        // because rate(0) formats as Kbps.
        updateTraffic(trafficName,0,0,"");
    }

    /**
     * Drops updates for any other interface, such as one still running after a switch. The note
     * argument is not read here.
     */
    void updateTraffic(String name,double down,double up,String note){
        if(!name.equals(trafficName))return;
        if(trafficRx!=null)trafficRx.setText("↓ Download  "+rate(down));
        if(trafficTx!=null)trafficTx.setText("↑ Upload  "+rate(up));
        if(trafficGraph!=null)trafficGraph.invalidate();
    }

    /**
     * Lists the same eligible interfaces as trafficInterface and preselects the current one. If
     * none matches trafficName, the first entry is preselected.
     */
    void chooseTrafficInterface(){
        List<MainActivity.Record> choices=new ArrayList<>();
        for(MainActivity.Record interfaceRow:activity.interfaces)if(interfaceRow.containsKey("rx-byte")&&interfaceRow.containsKey("tx-byte")&&"true".equals(interfaceRow.get("running","false")))choices.add(interfaceRow);
        if(choices.isEmpty()){activity.toast("No running interface has traffic counters.");return;}
        String[] labels=new String[choices.size()];
        int selected=0;
        for(int i=0;i<choices.size();i++){
            MainActivity.Record choice=choices.get(i);
            labels[i]=(activity.lanRole(choice).equals("WAN")?"WAN · ":"")+choice.get("name","Interface");
            if(choice.get("name","").equals(trafficName))selected=i;
        }
        new AlertDialog.Builder(activity).setTitle("Choose live traffic interface").setSingleChoiceItems(labels,selected,(dialog,which)->{
            String name=choices.get(which).get("name","");
            // The choice is saved under the per-host key, and the re-render then picks it up
            // through trafficInterface. Clearing trafficName first makes updateTraffic ignore the
            // old interface in the meantime.
            activity.prefs().edit().putString(trafficPreferenceKey(),name).apply();
            trafficName="";
            dialog.dismiss();
            activity.render();
        }).setNegativeButton("CANCEL",null).show();
    }

    /**
     * Picks the first WAN interface with byte counters, whether or not it is running, unlike the
     * live traffic card. Without one, the card keeps only its header and gets no click handler.
     */
    void usageCards(){
        MainActivity.Record wan=null;
        for(MainActivity.Record interfaceRow:activity.interfaces)if(activity.lanRole(interfaceRow).equals("WAN")&&interfaceRow.containsKey("rx-byte")&&interfaceRow.containsKey("tx-byte")){wan=interfaceRow;break;}
        LinearLayout card=activity.panel();
        shade(card,CARD);
        activity.body.addView(card,activity.margin(-1,-2,0,10,0,8));
        LinearLayout head=new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        head.addView(label("WAN USAGE",12,true,MINT),new LinearLayout.LayoutParams(0,-2,1));
        if(wan!=null)head.addView(label(wan.get("name","WAN"),11,true,SECONDARY));
        card.addView(head);
        if(wan==null)return;

        long now=System.currentTimeMillis();
        String name=wan.get("name","");
        // In both arrays index 0 is passed as the down value and index 1 as the up value, and
        // their sum is the total shown.
        long[]day=UsageHistory.totals(activity,name,UsageHistory.day(now));
        long[]month=UsageHistory.monthTotals(activity,name,now);
        LinearLayout stats=new LinearLayout(activity);
        stats.setPadding(0,activity.dp(10),0,activity.dp(4));
        usageCell(stats,"TODAY",day[0]+day[1],day[0],day[1]);
        View mark=new View(activity);
        // Plain 10dp spacer between the TODAY and THIS MONTH cells.
        stats.addView(mark,new LinearLayout.LayoutParams(activity.dp(10),1));
        usageCell(stats,"THIS MONTH",month[0]+month[1],month[0],month[1]);
        card.addView(stats);
        PressFeedback.card(card);
        card.setOnClickListener(v->activity.showPage("Data Usage"));
        // Sync the WAN usage history in the background and re-render the dashboard when it changed.
        activity.worker.execute(()->{
            // The dashboard re-renders only when sync returns true and the user is still on the
            // Dashboard page, so a finished sync never pulls the user back.
            if(UsageHistory.sync(activity,name))activity.runOnUiThread(()->{
                if(!activity.isFinishing()&&!activity.isDestroyed()&&activity.currentPage.equals("Dashboard"))activity.render();
            });
        });
    }

    /**
     * Adds one weighted cell, so two cells split the row evenly. formatBytes takes string input,
     * which is why the counts are converted with String.valueOf.
     */
    void usageCell(LinearLayout row,String label,long total,long down,long up){
        LinearLayout cell=new LinearLayout(activity);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setPadding(activity.dp(11),activity.dp(10),activity.dp(7),activity.dp(10));
        shade(cell,CARD_ALT);
        cell.addView(label(label,10,true,SECONDARY));
        TextView value=label(activity.formatBytes(String.valueOf(total)),19,true,TEXT);
        value.setSingleLine(true);
        if(Build.VERSION.SDK_INT>=26)value.setAutoSizeTextTypeUniformWithConfiguration(13,19,1,2);
        cell.addView(value);
        TextView split=label("↓ "+activity.formatBytes(String.valueOf(down))+"   ↑ "+activity.formatBytes(String.valueOf(up)),10,false,SECONDARY);
        split.setSingleLine(true);
        cell.addView(split);
        row.addView(cell,new LinearLayout.LayoutParams(0,-2,1));
    }

    // Two-column card grid with right chevrons.
    void grid(String[][] rows,boolean stat){
        for(int i=0;i<rows.length;i+=2){
            CardRow row=new CardRow();
            for(int j=i;j<Math.min(i+2,rows.length);j++){
                String[] item=rows[j];
                LinearLayout card=activity.panel();
                card.setOrientation(LinearLayout.HORIZONTAL);
                card.setGravity(Gravity.CENTER_VERTICAL);
                card.setPadding(activity.dp(14),activity.dp(16),activity.dp(12),activity.dp(16));
                shade(card,CARD_ALT);
                card.setMinimumHeight(activity.dp(88));
                // Icons are amber for Expired, blue for Vouchers and mint for everything else, and
                // the big stat number uses the same colour.
                int iconColor=item[2].equals("Expired")?AMBER:(item[2].equals("Vouchers")?BLUE:MINT);
                ImageView icon=new ImageView(activity);
                icon.setImageDrawable(new UiIcon(item[0],iconColor));
                card.addView(icon,new LinearLayout.LayoutParams(activity.dp(25),activity.dp(25)));
                LinearLayout copy=new LinearLayout(activity);
                copy.setOrientation(LinearLayout.VERTICAL);
                copy.setPadding(activity.dp(11),0,activity.dp(2),0);
                // In stat mode the count is shown large above the title. Otherwise the title is
                // shown above the subtitle.
                copy.addView(label(stat?item[1]:item[0],stat?24:15,true,stat?iconColor:TEXT));
                copy.addView(label(stat?item[0]:item[1],12,false,SECONDARY));
                card.addView(copy,new LinearLayout.LayoutParams(0,-2,1));
                card.addView(label("›",20,false,SECONDARY));
                PressFeedback.card(card);
                card.setOnClickListener(v->{
                    if(item[0].equals("Create Profile"))activity.profileDialog(null);
                    else if(item[0].equals("Add User"))activity.hotspotDialog();
                    else activity.showPage(item[2]);
                });
                // Only a lone last card gets match_parent width. Paired cards use weight 1 with
                // zero width, so they share the row equally.
                row.addView(card,j==i&&j+1>=rows.length?new LinearLayout.LayoutParams(-1,-2):new LinearLayout.LayoutParams(0,-2,1));
                // The 8dp gap is added only after the first card, and only when a second card
                // follows in the same row.
                if(j==i&&i+1<rows.length){
                    View gap=new View(activity);
                    row.addView(gap,new LinearLayout.LayoutParams(activity.dp(8),1));
                }
            }
            // CardRow then stretches both cards to the taller one's height.
            activity.body.addView(row,activity.margin(-1,-2,0,8,0,0));
        }
    }

    // Normalizes a physical port name to its prefix and number (e.g. ether1), or "" if it is not a physical port.
    String physicalPortKey(String name){
        if(name==null)return "";
        String value=name.trim().toLowerCase(Locale.US);
        String[] prefixes={"ether","sfp-sfpplus","sfp28","sfpplus","sfp","qsfp28","qsfpplus","combo"};
        for(String prefix:prefixes){
            if(!value.startsWith(prefix))continue;
            int index=prefix.length();
            int digits=index;
            while(digits<value.length()&&Character.isDigit(value.charAt(digits)))digits++;
            if(digits!=index&&(digits==value.length()||value.charAt(digits)=='-'||value.charAt(digits)=='_'||value.charAt(digits)=='.'))
                return prefix+value.substring(index,digits);
        }
        return "";
    }

    boolean isPhysicalPort(String name){return !physicalPortKey(name).isEmpty();}

    // Summary of connected physical ports by role, with a link to the per-port list.
    void addPhysicalPortStatus(LinearLayout status){
        List<MainActivity.Record> ports=new ArrayList<>();
        for(MainActivity.Record item:activity.interfaces)if(isPhysicalPort(item.get("name","")))ports.add(item);
        if(ports.isEmpty())return;
        sortPhysicalPorts(ports);

        List<String> wan=new ArrayList<>(),lan=new ArrayList<>(),hotspot=new ArrayList<>(),other=new ArrayList<>();
        int connected=0;
        for(MainActivity.Record item:ports){
            // A port counts as linked only when it is running and not disabled, which matches
            // isLinked in the overlay.
            boolean linked="true".equals(item.get("running","false"))&&!"true".equals(item.get("disabled","false"));
            if(!linked)continue;
            connected++;
            // Displayed names are the raw interface names, not the normalised keys. Any role other
            // than WAN, LAN or Hotspot falls under Other.
            String role=activity.lanRole(item),name=item.get("name","port");
            if("WAN".equals(role))wan.add(name);
            else if("LAN".equals(role))lan.add(name);
            else if("Hotspot".equals(role))hotspot.add(name);
            else other.add(name);
        }

        // Mint when at least one port is linked, grey otherwise. For example, 3 linked out of 10
        // reads "3 / 10".
        TextView count=label("●  Connected ports "+connected+" / "+ports.size(),9,true,connected>0?MINT:SECONDARY);
        status.addView(count,activity.margin(-1,-2,0,4,0,0));
        StringBuilder summary=new StringBuilder();
        appendPortSummary(summary,"WAN",wan);
        appendPortSummary(summary,"LAN",lan);
        appendPortSummary(summary,"Hotspot",hotspot);
        appendPortSummary(summary,"Other",other);
        // Up to four role lines can be built, and they are capped at three visible lines with an
        // ellipsis.
        TextView ranges=summary.length()>0?label(summary.toString(),10,true,MINT):label("No connected ports",10,false,SECONDARY);
        if(summary.length()>0){
            ranges.setMaxLines(3);
            ranges.setEllipsize(TextUtils.TruncateAt.END);
        }
        status.addView(ranges,activity.margin(-1,-2,0,2,0,0));
        TextView details=label("VIEW PORT DETAILS  ›",9,true,MINT);
        details.setGravity(Gravity.RIGHT|Gravity.CENTER_VERTICAL);
        details.setPadding(0,activity.dp(3),activity.dp(2),0);
        details.setClickable(true);
        details.setFocusable(true);
        PressFeedback.card(details);
        status.addView(details,new LinearLayout.LayoutParams(-1,activity.dp(24)));
        details.setOnClickListener(v->showPhysicalPortDetails(ports));
    }

    /**
     * For example, role "LAN" with [ether2, ether3] appends "LAN · ether2, ether3", and each role
     * after the first starts on a new line. Empty lists add nothing.
     */
    void appendPortSummary(StringBuilder out,String role,List<String> names){
        if(names.isEmpty())return;
        if(out.length()>0)out.append("\n");
        out.append(role).append(" · ").append(TextUtils.join(", ",names));
    }

    /**
     * Ranks keys for sorting. "sfp-sfpplus", "sfpplus" and "sfp28" must be tested before "sfp",
     * because that shorter prefix also matches them. An empty key ranks 8, last.
     */
    int physicalPortFamily(String name){
        if(name.startsWith("ether"))return 0;
        if(name.startsWith("sfp-sfpplus"))return 1;
        if(name.startsWith("sfpplus"))return 2;
        if(name.startsWith("sfp28"))return 3;
        if(name.startsWith("sfp"))return 4;
        if(name.startsWith("qsfp28"))return 5;
        if(name.startsWith("qsfpplus"))return 6;
        if(name.startsWith("combo"))return 7;
        return 8;
    }

    /**
     * Longer prefixes come first, so "sfp281" parses as 1 under "sfp28" rather than 281 under
     * "sfp". If the remainder is not a number the loop tries the next prefix, and a name nothing
     * parses for gets MAX_VALUE, which sorts last in its family.
     */
    int physicalPortNumber(String name){
        String[] prefixes={"sfp-sfpplus","qsfpplus","qsfp28","sfpplus","sfp28","combo","ether","sfp"};
        for(String prefix:prefixes)if(name.startsWith(prefix)){
            try{return Integer.parseInt(name.substring(prefix.length()));}
            catch(Exception ignored){}
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Sorts by family and then by numeric port number, so ether2 comes before ether10.
     * Collections.sort is stable, so ties keep their interface order.
     */
    void sortPhysicalPorts(List<MainActivity.Record> ports){
        Collections.sort(ports,(a,b)->{
            String ka=physicalPortKey(a.get("name","")),kb=physicalPortKey(b.get("name",""));
            int family=Integer.compare(physicalPortFamily(ka),physicalPortFamily(kb));
            return family==0?Integer.compare(physicalPortNumber(ka),physicalPortNumber(kb)):family;
        });
    }

    void showPhysicalPortDetails(List<MainActivity.Record> ports){
        LinearLayout list=new LinearLayout(activity);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(activity.dp(12),activity.dp(4),activity.dp(12),activity.dp(4));
        for(MainActivity.Record item:ports){
            String name=item.get("name","port"),role=activity.lanRole(item);
            boolean disabled="true".equals(item.get("disabled","false"));
            boolean connected="true".equals(item.get("running","false"))&&!disabled;
            // Disabled takes priority over the link state, so a disabled port reads "Disabled"
            // even if it is marked running.
            String state=disabled?"Disabled":(connected?"Connected":"No link");
            int color=connected?MINT:SECONDARY;
            LinearLayout row=new LinearLayout(activity);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(activity.dp(10),activity.dp(8),activity.dp(10),activity.dp(8));
            GradientDrawable background=new GradientDrawable();
            background.setColor(0xff1d252b);
            background.setCornerRadius(activity.dp(10));
            row.setBackground(background);

            LinearLayout copy=new LinearLayout(activity);
            copy.setOrientation(LinearLayout.VERTICAL);
            copy.addView(label(name,12,true,TEXT));
            // Maps roles to display labels: Hotspot becomes "LAN · Hotspot", "Not used" becomes
            // "Disabled" and "Free" becomes "Not assigned". Any other role is shown as it is.
            String displayRole="WAN".equals(role)?"WAN":("LAN".equals(role)?"LAN":("Hotspot".equals(role)?"LAN · Hotspot":("Not used".equals(role)?"Disabled":("Free".equals(role)?"Not assigned":role))));
            copy.addView(label(displayRole,10,false,SECONDARY));
            row.addView(copy,new LinearLayout.LayoutParams(0,-2,1));
            row.addView(label("●  "+state,10,true,color));
            list.addView(row,activity.margin(-1,-2,0,4,0,0));
        }
        ScrollView scroll=new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.addView(list);
        // The height is the screen height minus 280dp, capped at 440dp and never below 180dp. A
        // 700dp screen gives 420dp, and a 400dp screen gives 180dp.
        int maxHeight=Math.max(activity.dp(180),Math.min(activity.dp(440),activity.getResources().getDisplayMetrics().heightPixels-activity.dp(280)));
        scroll.setLayoutParams(new ViewGroup.LayoutParams(-1,maxHeight));
        new AlertDialog.Builder(activity).setTitle("Port Status · "+ports.size()+" ports").setView(scroll).setPositiveButton("CLOSE",null).show();
    }

    /**
     * Transparent layer drawn over the model image, with one dot per known port coloured by its
     * live link state. The ports map is keyed by physicalPortKey, so if two names normalise to the
     * same key the later interface replaces the earlier.
     */
    final class RouterPortOverlay extends View{
        final Bitmap bitmap;
        final String asset;
        final boolean ccr;
        final boolean l009;
        final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
        final Map<String,MainActivity.Record> ports=new HashMap<>();
        final Map<String,PointF> autoEtherPoints=new HashMap<>();
        RouterPortOverlay(MainActivity activity,Bitmap bitmap,String asset,boolean ccr,boolean l009){
            super(activity);
            this.bitmap=bitmap;
            this.asset=asset;
            this.ccr=ccr;
            this.l009=l009;
            // Switches this view to a software layer for its own drawing.
            setLayerType(LAYER_TYPE_SOFTWARE,null);
            for(MainActivity.Record item:activity.interfaces){
                String key=physicalPortKey(item.get("name",""));
                if(!key.isEmpty())ports.put(key,item);
            }
            // Ethernet positions are detected only for models without a fixed layout. For the CCR
            // and L009 images autoEtherPoints stays empty.
            if(!ccr&&!l009)detectEthernetPoints();
            StringBuilder description=new StringBuilder((ccr?"CCR2004":(l009?"L009":"Router"))+" live port status. ");
            if(ccr||l009){
                // Fixed layouts describe ether1 to ether16 plus two SFP+ ports for the CCR, and
                // ether1 to ether8 plus one for the L009, including ports the router did not
                // report. Detected ports are listed in HashMap order.
                for(int i=1;i<=(ccr?16:8);i++)description.append(portDescription("ether"+i)).append(". ");
                for(int i=1;i<=(ccr?2:1);i++)description.append(portDescription("sfp-sfpplus"+i)).append(". ");
            }else for(String key:autoEtherPoints.keySet())description.append(portDescription(key)).append(". ");
            setContentDescription(description.toString());
        }
        boolean hasDetectedPorts(){return !autoEtherPoints.isEmpty();}
        /**
         * Requests exactly as many points as there are ether keys and assigns them in ascending
         * port-number order. On any count mismatch nothing is stored, so hasDetectedPorts returns
         * false.
         */
        void detectEthernetPoints(){
            List<String> keys=new ArrayList<>();
            for(String key:ports.keySet())if(key.startsWith("ether"))keys.add(key);
            Collections.sort(keys,(a,b)->Integer.compare(portNumber(a,"ether"),portNumber(b,"ether")));
            List<PointF> detected=PortImageLayout.detectEthernet(bitmap,keys.size());
            if(detected.size()!=keys.size())return;
            for(int i=0;i<keys.size();i++)autoEtherPoints.put(keys.get(i),detected.get(i));
        }
        /**
         * "ether7" with prefix "ether" gives 7. A remainder that is not a number gives MAX_VALUE.
         */
        int portNumber(String name,String prefix){try{return Integer.parseInt(name.substring(prefix.length()));}catch(Exception ignored){return Integer.MAX_VALUE;}}
        String portDescription(String key){
            MainActivity.Record item=ports.get(key);
            if(item==null)return key+" status unavailable";
            boolean disabled="true".equals(item.get("disabled","false"));
            boolean connected="true".equals(item.get("running","false"))&&!disabled;
            return key+" "+(disabled?"disabled":(connected?"connected":"no link"))+" "+activity.lanRole(item);
        }
        int portColor(String key){
            MainActivity.Record item=ports.get(key);
            if(item==null)return 0xff68727b;
            return isLinked(key)?MINT:0xff68727b;
        }
        /**
         * Draws a 4dp outer circle, blue for a WAN port and dark otherwise, under a 3dp status
         * circle. This leaves a 1dp ring that marks the WAN port.
         */
        void dot(Canvas canvas,float x,float y,String key){
            MainActivity.Record item=ports.get(key);
            boolean wan=item!=null&&"WAN".equals(activity.lanRole(item));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(wan?BLUE:0xff26313a);
            canvas.drawCircle(x,y,activity.dp(4),paint);
            paint.setColor(portColor(key));
            canvas.drawCircle(x,y,activity.dp(3),paint);
        }

        @Override
        protected void onDraw(Canvas canvas){
            super.onDraw(canvas);
            if(bitmap==null||bitmap.isRecycled())return;
            // Reproduces the FIT_CENTER math of the ImageView below, so bitmap pixel coordinates
            // land on the drawn image. A 316x154 view over a 1000x500 bitmap gives scale 0.308,
            // xOffset 4 and yOffset 0.
            float scale=Math.min((float)getWidth()/bitmap.getWidth(),(float)getHeight()/bitmap.getHeight());
            float xOffset=(getWidth()-bitmap.getWidth()*scale)/2f;
            float yOffset=(getHeight()-bitmap.getHeight()*scale)/2f;
            // CCR2004 and L009 images use fixed port coordinates; other models use the detected ethernet positions.
            if(ccr){
                float[] etherX,etherTopY;
                float etherBottomY,sfp1X,sfp2X,sfpY;
                // Coordinates are in bitmap pixels of each specific asset. The else branch covers
                // the remaining CCR asset, router_model_ccr2004_16g_2s.webp.
                if(asset.equals("ccr2004_16g_2splus.png")){
                    etherX=new float[]{810,961,1112,1263,1415,1566,1717,1868};
                    etherTopY=new float[]{610,610,610,610,610,610,610,610};
                    etherBottomY=720;
                    sfp1X=485;sfp2X=644;sfpY=745;
                }else if(asset.equals("router_model_ccr2004_16g_2s_pc.webp")){
                    etherX=new float[]{108,130,152,174,204,226,248,270};
                    etherTopY=new float[]{66,66,66,66,66,66,66,66};
                    etherBottomY=86;
                    sfp1X=43;sfp2X=77;sfpY=84;
                }else{
                    etherX=new float[]{68,81,94,107,120,133,146,159};
                    etherTopY=new float[]{41,41,41,41,41,41,41,41};
                    etherBottomY=54;
                    sfp1X=24;sfp2X=45;sfpY=51;
                }
                for(int pair=0;pair<8;pair++){
                    // Each column has an even port on the top row and the odd port below it. Pairs
                    // 0 to 3 give tops 2, 4, 6 and 8, and pairs 4 to 7 give tops 10 to 16, so pair
                    // 5 draws ether12 above ether11.
                    int port=pair<4?pair*2+2:(pair-4)*2+10;
                    float x=xOffset+etherX[pair]*scale;
                    dot(canvas,x,yOffset+etherTopY[pair]*scale,"ether"+port);
                    dot(canvas,x,yOffset+etherBottomY*scale,"ether"+(port-1));
                }
                dot(canvas,xOffset+sfp1X*scale,yOffset+sfpY*scale,"sfp-sfpplus1");
                dot(canvas,xOffset+sfp2X*scale,yOffset+sfpY*scale,"sfp-sfpplus2");
            }else if(l009){
                float[] ether;
                float effectiveEtherY,effectiveSfpX,effectiveSfpY;
                if(asset.equals("router_l009.webp")){
                    ether=new float[]{321,359,398,437,493,534,575,616};
                    effectiveEtherY=187;
                    effectiveSfpX=184;effectiveSfpY=188;
                }else if(asset.equals("router_model_l009uigs_rm.webp")){
                    ether=new float[]{130,151,173,195,235,257,279,301};
                    effectiveEtherY=74;
                    effectiveSfpX=94;effectiveSfpY=75;
                }else{
                    ether=new float[]{130,151,172,193,232,253,274,295};
                    effectiveEtherY=263;
                    effectiveSfpX=101;effectiveSfpY=264;
                }
                // L009 images have a single row, drawn as ether1 to ether8 from left to right at
                // one y value.
                for(int i=0;i<8;i++){
                    dot(canvas,xOffset+ether[i]*scale,yOffset+effectiveEtherY*scale,"ether"+(i+1));
                }
                dot(canvas,xOffset+effectiveSfpX*scale,yOffset+effectiveSfpY*scale,"sfp-sfpplus1");
            }else{
                // For other models, dots are drawn only at positions detectEthernetPoints stored,
                // so ports it did not detect get no dot.
                for(Map.Entry<String,PointF> entry:autoEtherPoints.entrySet()){
                    PointF point=entry.getValue();
                    dot(canvas,xOffset+point.x*scale,yOffset+point.y*scale,entry.getKey());
                }
            }
        }
        /**
         * True only for a known port that is running and not disabled. Unknown keys are false, so
         * their dots show grey.
         */
        boolean isLinked(String key){
            MainActivity.Record item=ports.get(key);
            return item!=null&&"true".equals(item.get("running","false"))&&!"true".equals(item.get("disabled","false"));
        }
    }

    /**
     * Row that makes its cards the same height. After the normal measure it finds the tallest
     * LinearLayout child and re-measures every LinearLayout child to that exact height, keeping
     * each child's width. The plain gap View is left as measured.
     */
    final class CardRow extends LinearLayout{
        CardRow(){super(activity);setOrientation(HORIZONTAL);}
        @Override protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec){
            super.onMeasure(widthMeasureSpec,heightMeasureSpec);
            int height=0;
            for(int i=0;i<getChildCount();i++)if(getChildAt(i) instanceof LinearLayout)height=Math.max(height,getChildAt(i).getMeasuredHeight());
            for(int i=0;i<getChildCount();i++){
                View child=getChildAt(i);
                if(child instanceof LinearLayout)child.measure(MeasureSpec.makeMeasureSpec(child.getMeasuredWidth(),MeasureSpec.EXACTLY),MeasureSpec.makeMeasureSpec(height,MeasureSpec.EXACTLY));
            }
        }
    }

    // Circular percentage gauge with a label underneath.
    class Ring extends View{String label,value;int color;Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);Ring(String l,String v,int c){super(activity);label=l;value=v;color=c;setContentDescription(l+" "+v+" percent");}
        /**
         * Draws a grey track, then an arc starting at 12 o'clock that sweeps 3.6 degrees per
         * percent, clamped to 0–100, so 25 gives 90 degrees. A value that is not a number, such as
         * "—", throws on parse and leaves only the track. The "%" suffix is likewise skipped for
         * "—".
         */
        @Override protected void onDraw(Canvas c){float w=getWidth(),cx=w/2f,cy=activity.dp(49),r=activity.dp(34);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(activity.dp(7));p.setColor(0xff374956);c.drawCircle(cx,cy,r,p);try{p.setColor(color);c.drawArc(cx-r,cy-r,cx+r,cy+r,-90,3.6f*Math.max(0,Math.min(100,Float.parseFloat(value))),false,p);}catch(Exception e){}p.setStyle(Paint.Style.FILL);p.setColor(activity.WHITE);p.setTextAlign(Paint.Align.CENTER);p.setTextSize(activity.dp(19));c.drawText(value.equals("—")?value:value+"%",cx,cy+activity.dp(6),p);p.setTextSize(activity.dp(14));c.drawText(label,cx,activity.dp(108),p);}}
    // Smooth two-series graph: green download and blue upload, last 60 samples.
    class Graph extends View{String name;Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);Graph(String name){super(activity);this.name=name;setContentDescription("Live interface traffic for the last 60 samples; download green and upload blue");}
        /**
         * Insets the plot by 3dp on the sides and 8dp top and bottom, and draws three grid lines
         * at the quarter heights.
         */
        @Override protected void onDraw(Canvas c){super.onDraw(c);float x0=activity.dp(3),x1=getWidth()-activity.dp(3),y0=activity.dp(8),y1=getHeight()-activity.dp(8);p.setStyle(Paint.Style.STROKE);p.setStrokeWidth(activity.dp(1));p.setColor(0xff303a42);for(int i=1;i<=3;i++){float y=y0+(y1-y0)*i/4;c.drawLine(x0,y,x1,y,p);}
            // Fewer than two samples leaves only the grid. max starts at 0.1, so an all-zero
            // history does not divide by zero. Both series share one scale, so download and upload
            // stay comparable.
            List<double[]>rows=activity.trafficLiveSamples.get(name);if(rows==null||rows.size()<2)return;double max=.1;for(double[]row:rows){max=Math.max(max,row[0]);max=Math.max(max,row[1]);}
            // Index 0 of each sample row is download (mint) and index 1 is upload (blue). A value
            // equal to max maps to the top of the plot, and 0 maps to the bottom.
            for(int series=0;series<2;series++){int color=series==0?MINT:BLUE;Path path=new Path();float firstY=(float)(y1-(rows.get(0)[series]/max)*(y1-y0));path.moveTo(x0,firstY);float previousX=x0,previousY=firstY;
                // Samples are spaced evenly across the width, so 60 samples sit (x1-x0)/59 apart.
                // Each quadTo ends at the sample, with its control point at the middle of the
                // segment.
                for(int i=1;i<rows.size();i++){float x=x0+(x1-x0)*i/(rows.size()-1),y=(float)(y1-(rows.get(i)[series]/max)*(y1-y0));path.quadTo((previousX+x)/2,(previousY+y)/2,x,y);previousX=x;previousY=y;}
                // Only the download series gets a filled area, closed down to the bottom edge. It
                // is drawn before the line so the stroke stays on top.
                if(series==0){Path fill=new Path(path);fill.lineTo(x1,y1);fill.lineTo(x0,y1);fill.close();p.setStyle(Paint.Style.FILL);p.setColor(0x2630d5a2);c.drawPath(fill,p);}
                // The filled dot at the right edge marks the latest sample of each series.
                p.setStyle(Paint.Style.STROKE);p.setColor(color);p.setStrokeWidth(activity.dp(2));c.drawPath(path,p);p.setStyle(Paint.Style.FILL);p.setColor(color);c.drawCircle(x1,previousY,activity.dp(3),p);}}}
}
