/*
 * Builds the router chooser screen and keeps it updated while two background lookups run. show
 * lays out the page inside a RouterRefreshView, then calls populate and scan. populate rebuilds
 * every card from the saved host, the per-host details map and the activity's discovered list, and
 * it is re-run after each result. scan starts a neighbor lookup that posts details per host, and a
 * gateway API scan that ends the busy state and sets the status line. pullProgress and settlePull
 * move the spinner and list for the pull gesture, and the shared fields are changed only on the UI
 * thread.
 */
package com.garnotia.mikrotik;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class RouterPicker {
    final MainActivity a;
    /**
     * Details per host as reported by RouterDiscovery, in insertion order so cards keep the order
     * in which hosts were first reported; scan never clears this map, so earlier results stay on
     * screen.
     */
    final Map<String, Map<String, String>> details = new LinkedHashMap<>();
    /**
     * Hosts reported during the current scan; cleared at each scan start so populate can tell this
     * scan's results from older ones.
     */
    final Set<String> fresh = new HashSet<>();
    TextView state; ProgressBar progress; LinearLayout list;
    /**
     * message holds the warning the last finished scan left in state, or is empty; busy lasts from
     * scan start until the gateway scan's result is applied; dragging is true while a pull is
     * under way.
     */
    String message = ""; boolean busy, dragging;
    RouterPicker(MainActivity a) { this.a = a; }

    void show() {
        a.backScreen = "routers";
        RouterRefreshView scroll = new RouterRefreshView(a, this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(a.BG);
        LinearLayout page = new LinearLayout(a);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(a.dp(20), a.dp(24), a.dp(20), a.dp(20));
        scroll.addView(page);

        LinearLayout header = new LinearLayout(a); header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView logo = new ImageView(a); logo.setImageResource(R.drawable.garnotia_mark);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        header.addView(logo, new LinearLayout.LayoutParams(a.dp(54), a.dp(54)));
        TextView brand = a.text("GARNOTIA", 26, true); brand.setPadding(a.dp(10),0,0,0); header.addView(brand);
        page.addView(header, a.margin(-1,-2,0,0,0,10));
        page.addView(a.text("Your routers", 20, true));
        state = a.text("Searching this Wi-Fi network…", 13, false); page.addView(state);
        progress = new ProgressBar(a); progress.setIndeterminate(true);
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(a.dp(28), a.dp(28));
        pp.gravity = Gravity.CENTER_HORIZONTAL; page.addView(progress, pp);
        progress.setVisibility(View.INVISIBLE);
        list = new LinearLayout(a); list.setOrientation(LinearLayout.VERTICAL); page.addView(list);
        // populate runs before scan so the saved router and routers found earlier show at once;
        // scan clears fresh and calls populate again.
        a.setContentView(scroll); a.applySystemBars(page, false); populate(); scan();
    }

    void populate() {
        list.removeAllViews();
        // The ordered set drops duplicates and keeps the saved host first, then hosts with
        // details, then API-scan results.
        Set<String> hosts = new LinkedHashSet<>();
        String saved = a.prefs().getString("host", "");
        if (!saved.isEmpty()) hosts.add(saved);
        hosts.addAll(details.keySet());
        for (String item : a.discoveredRouters) hosts.add(item.split(" ")[0]);
        for (String host : hosts) {
            // Hosts without details get an empty map, so every lookup below returns null and field
            // shows a dash.
            Map<String,String> info = details.get(host); if (info == null) info = Collections.emptyMap();
            LinearLayout card = new LinearLayout(a); card.setOrientation(LinearLayout.VERTICAL);
            card.setPadding(a.dp(14), a.dp(16), a.dp(14), a.dp(16));
            card.setBackground(a.outline(a.PANEL, a.PANEL2, 16));
            LinearLayout row = new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL); card.addView(row);
            row.addView(new BrandRouter(a), new LinearLayout.LayoutParams(a.dp(48), a.dp(52)));
            LinearLayout copy = new LinearLayout(a); copy.setOrientation(LinearLayout.VERTICAL);
            copy.setPadding(a.dp(10),0,a.dp(8),0);
            // The reported name wins; otherwise the saved host is labelled "Saved Router" and any
            // other host "Router".
            copy.addView(a.text(info.getOrDefault("name", host.equals(saved)?"Saved Router":"Router"), 17, true));
            TextView ip = a.text(host, 15, false); ip.setTextColor(a.GREEN); copy.addView(ip);
            row.addView(copy, new LinearLayout.LayoutParams(0, -2, 1f));
            Button connect = a.button("Connect"); connect.setAllCaps(false); connect.setTextSize(12);
            connect.setOnClickListener(v -> {
                // The host is saved before login opens, which puts it first in the list on the
                // next populate.
                a.prefs().edit().putString("host", host).apply();
                new RouterLogin(a).show(host);
            });
            row.addView(connect, new LinearLayout.LayoutParams(a.dp(88), a.dp(48)));

            View line = new View(a); line.setBackgroundColor(a.PANEL2);
            card.addView(line, a.margin(-1,a.dp(1),0,14,0,12));
            LinearLayout l1 = new LinearLayout(a); card.addView(l1);
            field(l1, "Board / Model", info.get("board")); field(l1, "RouterOS", info.get("version"));
            LinearLayout l2 = new LinearLayout(a); card.addView(l2, a.margin(-1,-2,0,12,0,0));
            field(l2, "MAC", info.get("mac")); field(l2, "Uptime", info.get("uptime"));
            // Empty info means no details yet; otherwise the card says whether this scan or only
            // an earlier one reported the host.
            TextView status = a.text(info.isEmpty()?"Details not received yet":fresh.contains(host)?"Discovered on Wi-Fi · not connected":"Previous scan · not connected",11,false);
            status.setTextColor(a.MUTED); card.addView(status, a.margin(-1,-2,0,12,0,0));
            list.addView(card, a.margin(-1,-2,0,8,0,8));
        }
    }

    void field(LinearLayout row, String key, String value) {
        LinearLayout col = new LinearLayout(a); col.setOrientation(LinearLayout.VERTICAL); col.setPadding(0,0,a.dp(8),0);
        TextView k = a.text(key,12,false); k.setTextColor(a.MUTED); col.addView(k);
        // Null or empty values show an em dash, so each column still has a value line.
        col.addView(a.text(value == null || value.isEmpty() ? "—" : value,14,false));
        row.addView(col, new LinearLayout.LayoutParams(0,-2,1f));
    }

    void pullProgress(float progress) {
        dragging = progress > 0f;
        // Zero or negative progress means the pull ended or was dropped, so the views animate back
        // instead of following the finger.
        if (progress <= 0f) { settlePull(); return; }
        this.progress.animate().cancel(); list.animate().cancel(); this.progress.setVisibility(View.VISIBLE);
        // The offset approaches dp(120) without reaching it: progress 1 gives 120·(1−e^−0.55) ≈
        // 51dp, and progress 2 gives about 80dp.
        float eased = progress * .55f, distance = a.dp(120) * (float)(1 - Math.exp(-eased));
        this.progress.setTranslationY(distance); list.setTranslationY(distance);
        // Alpha rises from .25 at progress 0 to 1 at progress 1, and the scale rises from .8 to 1
        // over the same range.
        this.progress.setAlpha(Math.min(1f, .75f * progress + .25f));
        float scale = .8f + .2f * Math.min(1f, progress);
        this.progress.setScaleX(scale); this.progress.setScaleY(scale);
    }

    void settlePull() {
        dragging = false;
        list.animate().translationY(0).setDuration(200).setInterpolator(new DecelerateInterpolator()).start();
        // During a scan the spinner returns opaque and stays visible; otherwise it fades, and the
        // end action checks busy again so that a scan started during the fade keeps it shown.
        progress.animate().translationY(0).alpha(busy ? 1 : 0).setDuration(200).setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> { if (!busy) progress.setVisibility(View.INVISIBLE); }).start();
    }

    void scan() {
        dragging = false;
        // A pull released while a scan is running only settles the views; a second scan never
        // starts while one is busy.
        if (busy) { settlePull(); return; }
        // Clearing fresh before populate turns every existing card's status to the previous-scan
        // text until discovery reports the host again.
        busy = true; fresh.clear(); populate();
        progress.animate().cancel(); list.animate().cancel();
        list.animate().translationY(0).setDuration(180).start();
        progress.animate().translationY(0).setDuration(180).start();
        state.setVisibility(View.VISIBLE); progress.setAlpha(1f); progress.setScaleX(1f); progress.setScaleY(1f);
        progress.setVisibility(View.VISIBLE); state.setText("Searching this Wi-Fi network…");
        // Read on the UI thread before either background job starts.
        String gateway = a.gatewayAddress();
        ExecutorService discoveryExecutor = Executors.newSingleThreadExecutor();
        // Neighbor discovery runs alongside the gateway scan below, and each of them finishes
        // independently.
        discoveryExecutor.submit(() -> {
            try {
                RouterDiscovery.scan(a, (host, info) -> a.runOnUiThread(() -> {
                    // Results that arrive after the screen has been replaced are dropped.
                    if (!state.isAttachedToWindow()) return;
                    details.put(host, info); fresh.add(host); populate();
                    // A scan that already ended with the warning drops it now that details came.
                    if (!busy && !message.isEmpty()) { message = ""; state.setVisibility(View.INVISIBLE); }
                }));
            } catch (Exception ignored) {}
        });
        // shutdown lets the submitted task finish and then ends the executor's thread, so no
        // further work can be queued on it.
        discoveryExecutor.shutdown();
        new Thread(() -> {
            List<String> candidates = new ArrayList<>();
            // An empty gateway or a failing scan leaves an empty list, and the scan still ends
            // normally.
            try { if (!gateway.isEmpty()) candidates = a.scanApiRouters(gateway); } catch (Exception ignored) {}
            List<String> result = candidates;
            a.runOnUiThread(() -> {
                // busy is cleared before the attachment check, so it is reset even when the screen
                // is gone.
                busy = false; if (!state.isAttachedToWindow()) return;
                // While the finger is still down the views stay where the pull put them, and the
                // release settles them later.
                if (!dragging) settlePull();
                a.discoveredRouters = result; populate();
                // The warning appears only if no discovery result came in during this scan;
                // discovery may still report later, and its callback then clears the warning.
                message = fresh.isEmpty() ? "Router details unavailable · check Wi-Fi / Neighbor Discovery" : "";
                state.setText(message); state.setVisibility(message.isEmpty() ? View.INVISIBLE : View.VISIBLE);
            });
        }, "garnotia-router-scan").start();
    }

    /**
     * Draws a router outline on a 100×100 grid scaled to the view size, with two antenna lines,
     * the brand mark centered in the body and two green dots at the lower right.
     */
    static final class BrandRouter extends View {
        final Bitmap logo; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        BrandRouter(MainActivity activity) { super(activity); logo = BitmapFactory.decodeResource(activity.getResources(), R.drawable.garnotia_mark); setContentDescription("GARNOTIA router"); }
        @Override
        protected void onDraw(Canvas c) { super.onDraw(c); c.save(); c.scale(getWidth() / 100f, getHeight() / 100f);
            paint.setColor(0xFFFFFFFF); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(4);
            c.drawRoundRect(5,33,95,88,10,10,paint); c.drawLine(18,33,14,9,paint); c.drawLine(82,33,86,9,paint);
            paint.setStyle(Paint.Style.FILL);
            // decodeResource can return null, and the outline is then drawn without the mark.
            if(logo!=null) c.drawBitmap(logo,null,new RectF(30,39,69,79),paint);
            paint.setColor(0xFF30D5A2); c.drawCircle(78,77,3,paint); c.drawCircle(87,77,3,paint); c.restore(); }
    }
}
