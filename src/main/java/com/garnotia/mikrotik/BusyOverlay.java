/*
 * Shows a non-cancellable progress dialog with a spinner, heading and detail text in three forms:
 * a windowed panel, a fullscreen black screen, or a compact frame without the logo. The
 * constructor builds and shows the dialog at once and registers the instance in open, and the
 * dismiss listener removes it again. update and close post to the UI thread, so worker threads may
 * call them, and closeAll dismisses the overlays belonging to one activity.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

final class BusyOverlay {
    // Overlays currently showing, so closeAll can dismiss the ones owned by an activity.
    static final Set<BusyOverlay> open = new HashSet<>();
    /**
     * heading and message are kept so update can rewrite them after construction.
     */
    final MainActivity activity; final Dialog dialog; final ProgressBar progress; final TextView heading; final TextView message; final boolean fullscreen;
    BusyOverlay(MainActivity activity,String title,String detail){this(activity,title,detail,false,false,null);}
    BusyOverlay(MainActivity activity,String title,String detail,boolean fullscreen){this(activity,title,detail,fullscreen,false,null);}
    BusyOverlay(MainActivity activity,String title,String detail,boolean fullscreen,boolean compactRouterDialog){this(activity,title,detail,fullscreen,compactRouterDialog,null);}
    /**
     * Creates and shows a dialog, so it must run on the UI thread. A non-null stopGeneration adds
     * a cancel button.
     */
    BusyOverlay(MainActivity activity,String title,String detail,boolean fullscreen,boolean compactRouterDialog,Runnable stopGeneration){
        this.activity=activity;this.fullscreen=fullscreen;
        // Compact dialogs get 12 dp vertical padding on a transparent background; the others get
        // 28 dp, with 30 dp sideways when fullscreen and 24 dp otherwise.
        LinearLayout content=new LinearLayout(activity);content.setOrientation(LinearLayout.VERTICAL);content.setGravity(Gravity.CENTER);content.setPadding(activity.dp(fullscreen?30:24),activity.dp(compactRouterDialog?12:28),activity.dp(fullscreen?30:24),activity.dp(compactRouterDialog?12:28));content.setBackgroundColor(compactRouterDialog?Color.TRANSPARENT:fullscreen?Color.BLACK:activity.PANEL);
        if(!compactRouterDialog){ImageView mark=new ImageView(activity);mark.setImageResource(R.drawable.garnotia_mark);mark.setScaleType(ImageView.ScaleType.FIT_CENTER);content.addView(mark,new LinearLayout.LayoutParams(activity.dp(fullscreen?104:52),activity.dp(fullscreen?104:52)));TextView brand=activity.text("GARNOTIA",fullscreen?26:18,true);brand.setTextColor(activity.GREEN);brand.setGravity(Gravity.CENTER);LinearLayout.LayoutParams brandParams=new LinearLayout.LayoutParams(-2,-2);brandParams.topMargin=activity.dp(10);content.addView(brand,brandParams);}
        progress=new ProgressBar(activity);progress.setIndeterminateTintList(ColorStateList.valueOf(activity.GREEN));int size=activity.dp(compactRouterDialog?28:40);LinearLayout.LayoutParams progressParams=new LinearLayout.LayoutParams(size,size);progressParams.setMargins(0,activity.dp(compactRouterDialog?0:22),0,activity.dp(compactRouterDialog?10:14));content.addView(progress,progressParams);heading=activity.text(title,fullscreen?18:16,true);heading.setGravity(Gravity.CENTER);content.addView(heading);message=activity.text(detail,13,false);message.setGravity(Gravity.CENTER);content.addView(message);
        // The button disables itself before calling stopGeneration, so a second tap cannot run it
        // again; the dialog stays until its owner closes it.
        if(stopGeneration!=null){Button stop=activity.darkButton("CANCEL GENERATION");LinearLayout.LayoutParams stopParams=new LinearLayout.LayoutParams(-1,activity.dp(46));stopParams.topMargin=activity.dp(12);content.addView(stop,stopParams);stop.setOnClickListener(v->{stop.setEnabled(false);stop.setText("STOPPING AFTER CURRENT CODE…");message.setText("Finishing the current voucher safely…");stopGeneration.run();});}
        // Compact dialogs place the content in a transparent, unclipped frame.
        View dialogView=content;
        // A compact fullscreen overlay fills the frame, while any other compact one is centred at
        // wrap-content height.
        if(compactRouterDialog){FrameLayout wrapper=new FrameLayout(activity);wrapper.setBackgroundColor(Color.TRANSPARENT);wrapper.setClipChildren(false);wrapper.setClipToPadding(false);wrapper.addView(content,new FrameLayout.LayoutParams(-1,fullscreen?-1:-2,Gravity.CENTER));dialogView=wrapper;}
        if(fullscreen&&!compactRouterDialog)content.setLayoutParams(new LinearLayout.LayoutParams(-1,-1));
        // requestFeature must come before setContentView, or Android throws.
        if(compactRouterDialog){dialog=new Dialog(activity);dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);dialog.setContentView(dialogView);dialog.setCancelable(false);}else dialog=new AlertDialog.Builder(activity).setView(dialogView).setCancelable(false).create();
        // A fullscreen panel fills the screen without dimming, and a compact dialog fills it with
        // 0.58 dim. The default uses 0.78 dim and min(screen width − 40 dp, 420 dp), so a 360 dp
        // screen gives 320 dp.
        dialog.setOnDismissListener(d->open.remove(this));dialog.show();open.add(this);Window window=dialog.getWindow();if(window!=null){window.setBackgroundDrawableResource(android.R.color.transparent);if(fullscreen&&!compactRouterDialog){window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);}else if(compactRouterDialog){window.setDimAmount(0.58f);window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);}else{window.setDimAmount(0.78f);int width=Math.min(activity.getResources().getDisplayMetrics().widthPixels-activity.dp(40),activity.dp(420));window.setLayout(width,ViewGroup.LayoutParams.WRAP_CONTENT);}}
    }
    void update(String detail){activity.runOnUiThread(()->{if(!activity.isDestroyed()&&dialog.isShowing())message.setText(detail);});}
    /**
     * Both updates do nothing once the activity is destroyed or the dialog is dismissed. An empty
     * or null detail shows only "done / total", such as "3 / 10".
     */
    void update(String title,int done,int total,String detail){activity.runOnUiThread(()->{if(!activity.isDestroyed()&&dialog.isShowing()){heading.setText(title);message.setText(done+" / "+total+(detail==null||detail.isEmpty()?"":"\n"+detail));}});}
    /**
     * Posted, so the dismissal and its removal from open may happen after the caller returns.
     */
    void close(){activity.runOnUiThread(()->{if(dialog.isShowing())dialog.dismiss();});}
    /**
     * Iterates a copy because each dismissal removes its entry from open.
     */
    static void closeAll(MainActivity activity){for(BusyOverlay overlay:new ArrayList<>(open)){if(overlay.activity==activity)overlay.close();}}
}
