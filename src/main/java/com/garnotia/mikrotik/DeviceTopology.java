/*
 * Keeps a hand-built tree of network devices for the router the activity is connected to, stores
 * it as a JSON array in preferences under a per-host key, and shows it three ways: a dashboard
 * thumbnail, a full pannable and zoomable diagram, and a grouped ping-status list. The constructor
 * loads the nodes once. The edit dialog validates input, changes the in-memory list, and calls
 * save(), restoring the list if the write fails. Ping checks run as tasks on activity.worker,
 * write results into the shared status map, and re-render through runOnUiThread. Device photos
 * come back from the document picker through receive(), which hands them to a callback stored on
 * the activity; importPhoto() then writes a downsized PNG per node id, and Diagram reads it.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Manually assigned AP / switch map for the connected router, saved per router. */
final class DeviceTopology {
    /**
     * A view that draws the saved tree as cards joined by elbow lines. The compact form is a
     * fixed-fit thumbnail that ignores touches; the full form pans, pinch-zooms and opens the
     * editor when a card is tapped.
     */
    final class Diagram extends View {
        /**
         * Diagram-space top-centre of each card, keyed by node id. The empty id "" is the router
         * root. Nodes that cannot be reached from the root get no entry, so they are neither drawn
         * nor hit-tested.
         */
        final Map<String, PointF> positions = new LinkedHashMap<>();
        final Map<String, Bitmap> images = new HashMap<>();
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        /**
         * Content size in diagram units, derived from the layout in the constructor rather than
         * from the view's pixel size.
         */
        int width;
        int height;
        ScaleGestureDetector detector;
        /**
         * Running count of leaf slots handed out by place(). It sets each leaf's x and, after
         * layout, the diagram width.
         */
        int leaf = 0;
        int maxDepth = 0;
        /**
         * Full-mode transform: a screen point equals the diagram point times scale, plus the pan
         * offsets. Tap hit-testing inverts this.
         */
        float scale = 1f;
        float panX;
        float panY;
        float lastX;
        float lastY;
        float downX;
        float downY;
        /**
         * Set when a gesture travels past the tap threshold or uses a second finger, so releasing
         * the finger does not count as a tap.
         */
        boolean moved = false;
        final boolean compact;
        Diagram() { this(false); }
        Diagram(boolean compact) {
            super(activity);
            this.compact = compact;
            detector = new ScaleGestureDetector(activity,
                    new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                        @Override
                        public boolean onScale(ScaleGestureDetector detector) {
                            // A pinch is never a tap, even when no single finger moved far.
                            moved = true;
                            zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                            return true;
                        }
                    });
            // Layout starts from the router root "" at depth 0 with an empty recursion set.
            place("", 0, new HashSet<>());
            // Each leaf takes 160 units with a margin, and the width never drops below 320. For
            // example, 3 leaves and a max depth of 1 give a width of max(320, 20+480)=500 and a
            // height of 35+2*190=415.
            width = Math.max(320, 20 + leaf * 160);
            height = 35 + (maxDepth + 1) * 190;
            // Bitmaps are decoded once per view here, not on every draw. A missing or undecodable
            // file simply leaves that card on its text label.
            for (Node node : nodes) {
                File image = photo(activity, node.id);
                if (image.exists()) {
                    Bitmap loaded = BitmapFactory.decodeFile(image.getPath());
                    if (loaded != null) images.put(node.id, loaded);
                }
            }
            setContentDescription("Manually configured network map. Tap a device to edit.");
        }
        /** Lays out the subtree under {@code id}; leaves get fixed slots, parents sit centred over their children. */
        float place(String id, int depth, Set<String> active) {
            // An id already on the set returns 0 and is not laid out again, which stops a parent
            // cycle from recursing forever.
            if (!active.add(id)) return 0f;
            maxDepth = Math.max(maxDepth, depth);
            List<Float> childrenX = new ArrayList<>();
            // Children are visited in list order, so the saved order of nodes fixes their
            // left-to-right order.
            for (Node node : nodes) if (node.parent.equals(id))
                childrenX.add(place(node.id, depth + 1, active));
            // A leaf takes the next 160-unit slot starting at 90. A parent is centred between its
            // first and last child, so leaves at 90 and 250 put the parent at 170. Rows are 190
            // units apart, starting at y=30.
            float x = childrenX.isEmpty() ? 90f + 160f * leaf++
                    : (childrenX.get(0) + childrenX.get(childrenX.size() - 1)) / 2f;
            positions.put(id, new PointF(x, 30f + depth * 190f));
            return x;
        }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            if (compact) {
                // In compact mode the whole diagram is fitted to the view and centred. For
                // example, a 300x120 view and a 500x415 diagram give min(0.6, 0.289)=0.289, so the
                // height limits the scale.
                float compactZoom = Math.min(getWidth() / (float) width,
                        getHeight() / (float) height);
                canvas.translate((getWidth() - width * compactZoom) / 2f,
                        (getHeight() - height * compactZoom) / 2f);
                canvas.scale(compactZoom, compactZoom);
            } else {
                canvas.translate(panX, panY);
                canvas.scale(scale, scale);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2f);
            paint.setColor(activity.GREEN);
            // Each connector runs down from the parent card's bottom edge (y+100), across at 25
            // units above the child, then down to the child's top edge.
            for (Node node : nodes) {
                PointF parent = positions.get(node.parent);
                PointF child = positions.get(node.id);
                // Skips links to a parent that was never positioned, and skips nodes that are
                // unreachable from the root.
                if (parent == null || child == null) continue;
                Path path = new Path();
                path.moveTo(parent.x, parent.y + 100f);
                path.lineTo(parent.x, child.y - 25f);
                path.lineTo(child.x, child.y - 25f);
                path.lineTo(child.x, child.y);
                canvas.drawPath(path, paint);
            }
            paint.setStyle(Paint.Style.FILL);
            // Iterating positions instead of nodes also draws the root. find("") matches no saved
            // node, so the root gets the router labels below.
            for (Map.Entry<String, PointF> entry : positions.entrySet()) {
                Node node = find(entry.getKey());
                PointF point = entry.getValue();
                paint.setColor(activity.PANEL);
                canvas.drawRoundRect(new RectF(point.x - 72, point.y, point.x + 72, point.y + 100),
                        12, 12, paint);
                Bitmap image = images.get(entry.getKey());
                if (image != null) {
                    // Fits the photo inside a 90x52 box above the text while keeping its aspect
                    // ratio.
                    float scaleRate = Math.min(90f / image.getWidth(), 52f / image.getHeight());
                    float drawWidth = image.getWidth() * scaleRate;
                    float drawHeight = image.getHeight() * scaleRate;
                    canvas.drawBitmap(image, null, new RectF(point.x - drawWidth / 2f, point.y + 6,
                            point.x + drawWidth / 2f, point.y + 6 + drawHeight), paint);
                } else {
                    paint.setColor(activity.GREEN);
                    paint.setTextAlign(Paint.Align.CENTER);
                    paint.setTextSize(18);
                    canvas.drawText(node == null ? "MikroTik" : node.type, point.x, point.y + 36, paint);
                }
                // Alignment is set again because the photo branch never sets it, and the shared
                // Paint carries state over from the previous card.
                paint.setTextAlign(Paint.Align.CENTER);
                paint.setColor(activity.WHITE);
                paint.setTextSize(12);
                canvas.drawText(shorten(node == null ? activity.connectedHost : node.name, 21),
                        point.x, point.y + 78, paint);
                paint.setColor(activity.MUTED);
                paint.setTextSize(10);
                canvas.drawText(node == null ? "Router" : node.mac, point.x, point.y + 94, paint);
                // The port label sits just above the card, beside the connector that comes in from
                // the parent.
                if (node != null && !node.port.isEmpty()) {
                    canvas.drawText(shorten(node.port, 22), point.x, point.y - 7, paint);
                }
            }
            canvas.restore();
        }
        String shorten(String value, int max) {
            // Cuts the text to max characters including the ellipsis: "abcdef" with max 4 becomes
            // "abc…".
            return value.length() > max ? value.substring(0, max - 1) + "…" : value;
        }
        @Override protected void onSizeChanged(int w, int h, int oldW, int oldH) {
            // Refitting on every size change keeps the whole diagram visible once the view has
            // real dimensions.
            super.onSizeChanged(w, h, oldW, oldH); if (!compact) fit();
        }
        void fit() {
            // Before layout the size is zero, which would give a zero scale, so it waits.
            if (getWidth() == 0 || getHeight() == 0) return;
            // Fits the diagram to the view and keeps 8% as a margin, then centres the result.
            scale = Math.min(getWidth() / (float) width, getHeight() / (float) height) * .92f;
            panX = (getWidth() - width * scale) / 2f;
            panY = (getHeight() - height * scale) / 2f;
            invalidate();
        }
        void zoom(float ratio, float focusX, float focusY) {
            // The new scale is clamped between .02 and activity.dp(5).
            float next = Math.max(.02f, Math.min(activity.dp(5), scale * ratio));
            // Keeps the diagram point under the focus fixed on screen. With scale 1, pan 0, focus
            // 100 and ratio 2, panX becomes 100-100*2=-100, and (100-(-100))/2 maps back to 100.
            panX = focusX - (focusX - panX) * next / scale;
            panY = focusY - (focusY - panY) * next / scale;
            scale = next;
            invalidate();
        }
        @Override public boolean onTouchEvent(MotionEvent event) {
            // Returning false lets the dashboard panel behind the thumbnail receive the tap.
            if (compact) return false;
            // The scale detector sees every event first so that pinches are tracked alongside the
            // manual panning below.
            detector.onTouchEvent(event);
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                // Stops ancestor views from intercepting the drag while a finger is on the map. It
                // is released on up or cancel.
                getParent().requestDisallowInterceptTouchEvent(true);
                downX = lastX = event.getX(); downY = lastY = event.getY(); moved = false; return true;
            }
            if (event.getPointerCount() > 1) moved = true;
            if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                // Movement beyond dp(8) from the down point turns the gesture into a drag instead
                // of a tap.
                if (Math.abs(event.getX() - downX) > activity.dp(8) || Math.abs(event.getY() - downY) > activity.dp(8)) moved = true;
                // Panning follows only a single finger and never runs during a pinch, so the two
                // transforms do not fight.
                if (!detector.isInProgress() && event.getPointerCount() == 1) {
                    panX += event.getX() - lastX; panY += event.getY() - lastY; invalidate();
                }
                lastX = event.getX(); lastY = event.getY(); return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
                // After one of two fingers lifts, panning continues from the other finger so the
                // map does not jump. Index 1 is used when pointer 0 lifts, and index 0 otherwise.
                int remaining = event.getActionIndex() == 0 ? 1 : 0;
                lastX = event.getX(remaining); lastY = event.getY(remaining); return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                getParent().requestDisallowInterceptTouchEvent(false);
                if (!moved) {
                    performClick();
                    // Converts the release point into diagram units so it can be compared with
                    // card bounds.
                    float x = (event.getX() - panX) / scale, y = (event.getY() - panY) / scale;
                    // Only saved nodes are tested, so the router root card never opens the editor.
                    for (Node node : nodes) {
                        PointF position = positions.get(node.id);
                        // The hit box matches the drawn card: 72 units either side of centre and
                        // 100 units down from the top.
                        if (position != null && Math.abs(x - position.x) <= 72 &&
                                y >= position.y && y <= position.y + 100) { edit(node); break; }
                    }
                }
                return true;
            }
            if (event.getActionMasked() == MotionEvent.ACTION_CANCEL)
                getParent().requestDisallowInterceptTouchEvent(false);
            return true;
        }
        @Override public boolean performClick() { super.performClick(); return true; }
        @Override protected void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // This view decoded its bitmaps itself, so it frees them when it leaves the window.
            for (Bitmap image : images.values()) image.recycle();
            images.clear();
        }
    }
    /**
     * Request code passed to startActivityForResult for the photo picker.
     */
    static final int PICK = 905;
    final MainActivity activity;
    /**
     * Preference key, one per connected host, so each router keeps its own map.
     */
    final String key;
    final List<Node> nodes = new ArrayList<>();
    /**
     * Goes false when the stored JSON fails to parse. The views then show a message and hide every
     * control that leads to edit() or save(), which leaves the stored string unchanged.
     */
    boolean readable = true;
    /**
     * Ping results keyed by node id, with the rtt text or a note under id+".time". It is written
     * from worker tasks and read while the UI renders, which is why it is a concurrent map.
     */
    final Map<String, String> status = new java.util.concurrent.ConcurrentHashMap<>();
    /**
     * Shared between the UI and the worker tasks so that only one ping run is in flight at a time.
     * The worker task clears it before asking for a re-render.
     */
    volatile boolean checking = false;
    DeviceTopology(MainActivity owner) {
        activity = owner;
        key = "device_topology_v1_" + activity.connectedHost;
        try {
            // A missing key parses as an empty array, so a first visit starts with no nodes.
            JSONArray array = new JSONArray(activity.prefs().getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.getJSONObject(i);
                // id, name, mac, type and parent are required, and a missing one marks the whole
                // map unreadable. port and ip default to "".
                nodes.add(new Node(entry.getString("id"), entry.getString("name"),
                        entry.getString("mac"), entry.getString("type"), entry.getString("parent"),
                        entry.optString("port", ""), entry.optString("ip", "")));
            }
        } catch (Exception ignored) { readable = false; }
    }
    void dashboardCard() {
        LinearLayout panel = activity.panel();
        panel.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
        panel.addView(activity.text("Network Topology", 17, true));
        TextView summary = activity.text(readable ? nodes.size() + " saved devices · manual map"
                : "Saved map unavailable", 12, false);
        summary.setTextColor(activity.MUTED); panel.addView(summary);
        // The thumbnail appears only when there is something to draw. Otherwise a hint is shown,
        // worded by whether the stored map could be read.
        if (readable && !nodes.isEmpty()) {
            panel.addView(new Diagram(true), new LinearLayout.LayoutParams(-1, activity.dp(120)));
        } else {
            panel.addView(activity.text(readable ? "Add your AP / Switch to build a map."
                    : "Open Topology to check the saved map.", 14, false),
                    activity.margin(-1, -2, 0, 10, 0, 10));
        }
        TextView open = activity.text("View full map  ›", 14, true);
        open.setTextColor(activity.GREEN); panel.addView(open); PressFeedback.card(panel);
        // The compact Diagram refuses touches, so a tap anywhere on the card reaches this
        // listener.
        panel.setOnClickListener(v -> activity.showPage("Topology"));
        panel.setContentDescription("Network Topology. " + nodes.size() + " saved devices. Open full map.");
        activity.body.addView(panel, activity.margin(-1, -2, 0, 12, 0, 0));
    }
    void show() {
        activity.title("Topology", "Your AP / Switch map · manually assigned connections");
        // Returns before any control that could call edit(), so an unreadable map cannot be saved
        // over.
        if (!readable) { activity.body.addView(activity.text(
                "Saved map could not be read. It has not been overwritten.", 16, false)); return; }
        Button add = activity.button("+ ADD DEVICE"); add.setOnClickListener(v -> edit(null));
        activity.body.addView(add);
        activity.body.addView(activity.text("Tap a device to edit or add its photo. Pinch to zoom; drag to move the map. Saved on this phone for router " + activity.connectedHost + ". Lines are your saved connections, not live status.", 13, false));
        Diagram diagram = new Diagram(); activity.body.addView(diagram, new LinearLayout.LayoutParams(-1, activity.dp(430)));
        LinearLayout controls = new LinearLayout(activity);
        for (String name : new String[]{"−", "FIT", "+"}) {
            Button button = activity.darkButton(name);
            controls.addView(button, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
            // .7407407 is about 1/1.35, so pressing − after + restores the scale unless a clamp
            // applied. Both buttons zoom about the view centre.
            button.setOnClickListener(v -> { if (name.equals("FIT")) diagram.fit(); else diagram.zoom(name.equals("+") ? 1.35f : .7407407f,
                    diagram.getWidth() / 2f, diagram.getHeight() / 2f); });
        }
        activity.body.addView(controls);
        Button sessions = activity.darkButton("ACTIVE USERS · AP NOT VERIFIED");
        sessions.setOnClickListener(v -> activity.showPage("Topology Sessions"));
        activity.body.addView(sessions);
        activity.body.addView(activity.text("User-to-AP links are not available from Active Codes alone. Unverified users stay in a separate list.", 13, false));
        if (nodes.isEmpty()) activity.body.addView(activity.text("Add a Switch or AP, then select the device it connects to.", 16, false));
        Button check = activity.button("CHECK REGISTERED DEVICES");
        check.setOnClickListener(v -> activity.showPage("Network Devices"));
        activity.body.addView(check, activity.margin(-1, activity.dp(52), 0, 10, 0, 0));
    }
    void showMonitor() {
        activity.title("Network Devices", "Check saved AP / Switch / CCTV addresses through this router");
        if (!readable) {
            activity.body.addView(activity.text("Saved devices could not be read; the list has not been overwritten.", 15, false));
            return;
        }
        LinearLayout summary = activity.panel();
        summary.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
        int online = 0, offline = 0;
        // Only ONLINE and OFFLINE are counted. UNKNOWN results and nodes never checked both fall
        // into "not checked".
        for (Node node : nodes) { if ("ONLINE".equals(status.get(node.id))) online++;
            if ("OFFLINE".equals(status.get(node.id))) offline++; }
        summary.addView(activity.text(online + " online   ·   " + offline + " offline   ·   " +
                (nodes.size() - online - offline) + " not checked", 16, true));
        summary.addView(activity.text("Router ping checks reachability only. A device that blocks ping may appear offline.", 12, false));
        activity.body.addView(summary, activity.margin(-1, -2, 0, 0, 0, 10));
        LinearLayout actions = new LinearLayout(activity);
        Button checkAll = activity.button(checking ? "CHECKING…" : "CHECK UP TO 20");
        Button edit = activity.darkButton("EDIT MAP");
        actions.addView(checkAll, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        actions.addView(edit, new LinearLayout.LayoutParams(0, activity.dp(48), 1));
        activity.body.addView(actions, activity.margin(-1, -2, 0, 0, 0, 12));
        // Disabled while a run is active. The label and enabled state are read from checking only
        // when the page is built, and the render that follows a run rebuilds them.
        checkAll.setEnabled(!checking);
        checkAll.setOnClickListener(v -> checkDevices(summary, checkAll));
        edit.setOnClickListener(v -> activity.showPage("Topology"));
        if (nodes.isEmpty()) { activity.body.addView(activity.text("No devices saved yet. Add a device and its LAN IP in Topology to monitor it.", 15, false)); return; }
        // Groups only these five type strings, the same ones the editor offers. A node with any
        // other type is not listed.
        for (String typeName : new String[]{"AP", "CCTV", "Switch", "Router", "Other"}) {
            List<Node> group = new ArrayList<>();
            for (Node node : nodes) if (typeName.equals(node.type)) group.add(node);
            if (group.isEmpty()) continue;
            TextView header = activity.text(typeName + "  ·  " + group.size(), 16, true);
            activity.body.addView(header, activity.margin(-1, -2, 0, 10, 0, 5));
            for (Node node : group) {
                LinearLayout row = activity.panel();
                row.setPadding(activity.dp(14), activity.dp(12), activity.dp(12), activity.dp(12));
                row.setBackground(activity.outline(activity.PANEL, activity.PANEL2, 16));
                LinearLayout horizontal = new LinearLayout(activity);
                horizontal.setGravity(Gravity.CENTER_VERTICAL);
                LinearLayout text = new LinearLayout(activity); text.setOrientation(LinearLayout.VERTICAL);
                text.addView(activity.text(node.name, 16, true));
                text.addView(activity.text((node.ip.isEmpty() ? "IP not set" : node.ip) + "  ·  " + node.mac, 12, false));
                // The time line shows the rtt or the failure note stored next to the status.
                String result = status.get(node.id); TextView resultView = activity.text(result == null ? "Not checked" : result + (status.containsKey(node.id + ".time") ? " · " + status.get(node.id + ".time") : ""), 12, true);
                resultView.setTextColor("ONLINE".equals(result) ? activity.GREEN : "OFFLINE".equals(result) ? activity.RED : activity.MUTED);
                text.addView(resultView); horizontal.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
                // A per-device check needs an IP and no other run in progress.
                Button check = activity.darkButton("CHECK"); check.setEnabled(!checking && !node.ip.isEmpty());
                check.setOnClickListener(v -> ping(node)); horizontal.addView(check);
                row.addView(horizontal);
                activity.body.addView(row, activity.margin(-1, -2, 0, 4, 0, 4));
            }
        }
    }
    void checkDevices(LinearLayout summary, Button checkAll) {
        // Ignores a second start while a run is active.
        if (checking) return;
        List<Node> targets = new ArrayList<>();
        for (Node node : nodes) if (!node.ip.isEmpty()) targets.add(node);
        if (targets.isEmpty()) { activity.toast("Add an IP address to each device first."); return; }
        // Only the first 20 nodes with an IP, in saved order, are pinged in one run.
        if (targets.size() > 20) targets = new ArrayList<>(targets.subList(0, 20));
        checking = true; checkAll.setText("CHECKING 0 / " + targets.size());
        // A lambda may capture only effectively final locals, and targets may have been reassigned
        // above, so the list is copied into a new final name.
        List<Node> snapshot = targets;
        activity.worker.execute(() -> {
            for (int index = 0; index < snapshot.size(); index++) {
                Node node = snapshot.get(index);
                try {
                    // Sends a single echo through the router's /ping command. Any received count
                    // above zero counts as online.
                    MainActivity.Record result = activity.first(activity.router.call("/ping", activity.args(
                            "address", node.ip, "count", "1")));
                    boolean reachable = activity.longValue(result.get("received", "0")) > 0;
                    status.put(node.id, reachable ? "ONLINE" : "OFFLINE");
                    // The time is stored only when the reply has avg-rtt, so an earlier time may
                    // remain beside a new result.
                    if (!result.get("avg-rtt", "").isEmpty()) status.put(node.id + ".time", result.get("avg-rtt", ""));
                } catch (Exception failure) { status.put(node.id, "UNKNOWN");
                    status.put(node.id + ".time", "ping unavailable"); }
                // Copied into a final local so the progress lambda can capture it.
                int done = index + 1;
                activity.runOnUiThread(() -> checkAll.setText("CHECKING " + done + " / " + snapshot.size()));
            }
            // Clears the flag before re-rendering, so the rebuilt page shows the buttons enabled
            // again. Rendering is skipped when the activity is finishing or destroyed.
            checking = false; activity.runOnUiThread(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) activity.render(); });
        });
    }
    void ping(Node node) {
        // Shares the checking flag with checkDevices, so a single ping and a full run never
        // overlap.
        if (checking) return; checking = true;
        activity.worker.execute(() -> {
            try { MainActivity.Record result = activity.first(activity.router.call("/ping", activity.args(
                    "address", node.ip, "count", "1")));
                boolean reachable = activity.longValue(result.get("received", "0")) > 0;
                status.put(node.id, reachable ? "ONLINE" : "OFFLINE");
                // Without avg-rtt the time text falls back to "reachable" or "no reply".
                status.put(node.id + ".time", result.get("avg-rtt", reachable ? "reachable" : "no reply"));
            } catch (Exception failure) { status.put(node.id, "UNKNOWN"); status.put(node.id + ".time", "ping unavailable"); }
            checking = false; activity.runOnUiThread(() -> { if (!activity.isFinishing() && !activity.isDestroyed()) activity.render(); });
        });
    }
    boolean validIpv4(String value) {
        if (value == null || value.length() > 15) return false;
        // The -1 limit keeps trailing empty pieces, so "1.2.3." splits into four parts and fails
        // on the empty one.
        String[] parts = value.split("\\.", -1);
        if (parts.length != 4) return false;
        for (String part : parts) try { if (part.isEmpty() || part.length() > 3 ||
                Integer.parseInt(part) < 0 || Integer.parseInt(part) > 255) return false; }
        catch (Exception invalid) { return false; }
        return true;
    }
    Node find(String id) { for (Node node : nodes) if (node.id.equals(id)) return node; return null; }
    /** True when {@code childId} is reached by walking up the parent chain from {@code parentId}. */
    boolean descendant(String parentId, String childId) { Set<String> visited = new HashSet<>();
        while (!parentId.isEmpty() && visited.add(parentId)) {
            // A missing node ends the chain. The empty id marks the root and ends the loop
            // condition.
            if (parentId.equals(childId)) return true; Node parent = find(parentId); if (parent == null) return false;
            parentId = parent.parent; } return false; }
    /**
     * Writes the whole list in its current order, so the order survives a reload.
     */
    void save() throws Exception {
        JSONArray array = new JSONArray();
        for (Node node : nodes) { JSONObject item = new JSONObject(); item.put("id", node.id);
            item.put("name", node.name); item.put("mac", node.mac); item.put("type", node.type);
            item.put("parent", node.parent); item.put("port", node.port); item.put("ip", node.ip);
            array.put(item); }
        // commit() writes synchronously and reports failure, which callers need so they can
        // restore the in-memory list.
        if (!activity.prefs().edit().putString(key, array.toString()).commit()) throw new IOException("Could not save map");
    }
    void edit(Node editing) {
        // A new device gets its id before the dialog opens, so a photo chosen during the add is
        // stored under the same id that Save will use.
        String id = editing == null ? UUID.randomUUID().toString() : editing.id;
        LinearLayout form = activity.formBox();
        activity.label(form, "DEVICE NAME");
        EditText name = activity.input("AP / Switch name", editing == null ? "" : editing.name); form.addView(name);
        activity.label(form, "MAC ADDRESS");
        EditText mac = activity.input("AA:BB:CC:DD:EE:FF", editing == null ? "" : editing.mac); form.addView(mac);
        activity.label(form, "IP ADDRESS · REQUIRED FOR ONLINE CHECK");
        EditText ip = activity.input("192.168.1.2", editing == null ? "" : editing.ip); form.addView(ip);
        activity.label(form, "DEVICE TYPE");
        String[] types = {"AP", "CCTV", "Switch", "Router", "Other"}; Spinner type = activity.spinner(types);
        // An unknown saved type is not in the array, so indexOf returns -1 and the selection falls
        // back to the first entry.
        if (editing != null) type.setSelection(Math.max(0, Arrays.asList(types).indexOf(editing.type)));
        form.addView(type);
        // Two parallel lists: spinner position i shows parentNames[i] and stores parentIds[i].
        // Position 0 is always the router root "".
        List<String> parentIds = new ArrayList<>(); List<String> parentNames = new ArrayList<>();
        parentIds.add(""); parentNames.add("MikroTik · " + activity.connectedHost);
        for (Node candidate : nodes) {
            // Leaves out the device itself and all of its descendants, so the edit cannot create a
            // parent cycle.
            if (editing != null && descendant(candidate.id, editing.id)) continue;
            parentIds.add(candidate.id); parentNames.add(candidate.name + " · " + candidate.mac);
        }
        activity.label(form, "CONNECTED TO");
        Spinner parent = activity.spinner(parentNames.toArray(new String[0]));
        // A parent that is not in the list falls back to the router root.
        if (editing != null) parent.setSelection(Math.max(0, parentIds.indexOf(editing.parent)));
        form.addView(parent);
        activity.label(form, "PARENT PORT (optional)");
        EditText port = activity.input("ether3 / LAN 1", editing == null ? "" : editing.port); form.addView(port);
        form.addView(activity.text("This only saves your diagram. It does not change router configuration.", 13, false));

        ImageView preview = new ImageView(activity); preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        form.addView(preview, new LinearLayout.LayoutParams(-1, activity.dp(110)));
        // Shows the photo already stored for this id, whether the device is new or existing.
        if (photo(activity, id).exists()) preview.setImageURI(Uri.fromFile(photo(activity, id)));
        Button choose = activity.darkButton("CHOOSE AP / DEVICE PHOTO"); form.addView(choose);
        choose.setOnClickListener(v -> {
            // The picker result arrives later through receive(), which calls this callback once.
            // The callback writes the file under this dialog's id and refreshes the preview.
            activity.topologyPhotoResult = selected -> {
                try {
                    importPhoto(activity, selected, id);
                    // Clearing first makes the view reload, because setting the same file URI
                    // again would not redraw a replaced image.
                    preview.setImageURI(null);
                    preview.setImageURI(Uri.fromFile(photo(activity, id)));
                    choose.setText("PHOTO SELECTED · CHANGE");
                } catch (Exception failure) { activity.toast(failure.getMessage()); }
            };
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            pick.setType("image/*"); pick.addCategory(Intent.CATEGORY_OPENABLE);
            activity.startActivityForResult(pick, PICK);
        });

        ScrollView scroll = new ScrollView(activity); scroll.addView(form);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(editing == null ? "Add device" : "Edit device").setView(scroll)
                .setPositiveButton("SAVE", null).setNegativeButton("CANCEL", null)
                .setNeutralButton(editing == null ? "" : "DELETE", null).create();
        // The buttons are wired after the dialog is shown. Listeners set directly on the buttons
        // replace the builder's auto-dismiss, so a failed validation keeps the dialog open.
        dialog.setOnShowListener(shown -> {
            Button delete = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (editing == null) delete.setVisibility(View.GONE);
            else delete.setOnClickListener(v -> {
                // Refuses to delete a device that other devices connect to, which would otherwise
                // leave them unreachable from the root.
                for (Node node : nodes) if (node.parent.equals(editing.id)) {
                    activity.toast("Move or remove child devices first."); return; }
                new AlertDialog.Builder(activity).setTitle("Remove from map?")
                        .setMessage("Only the saved diagram entry is removed. Router settings are unchanged.")
                        .setNegativeButton("CANCEL", null).setPositiveButton("REMOVE", (x, y) -> {
                            try { int position = nodes.indexOf(editing);
                                nodes.remove(editing);
                                // If the write fails, the node goes back at its old index and the
                                // error goes to the toast.
                                try { save(); } catch (Exception saveFailure) { nodes.add(position, editing); throw saveFailure; }
                                dialog.dismiss(); activity.render(); }
                            catch (Exception failure) { activity.toast(failure.getMessage()); }
                        }).show();
            });
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String cleanName = name.getText().toString().trim();
                // The MAC is normalised to upper case with colons, so "aa-bb-cc-dd-ee-ff" becomes
                // "AA:BB:CC:DD:EE:FF" before it is checked.
                String address = mac.getText().toString().trim().toUpperCase(Locale.US).replace('-', ':');
                String cleanPort = port.getText().toString().trim();
                String cleanIp = ip.getText().toString().trim();
                // IP is required here, so every saved device can be pinged.
                if (cleanName.isEmpty() || cleanName.length() > 64 || cleanPort.length() > 40
                        || !validIpv4(cleanIp)) {
                    activity.toast("Enter a name, valid IPv4 address and port (up to 40 characters)."); return; }
                // Unicast, non-zero MAC only
                if (!address.matches("([0-9A-F]{2}:){5}[0-9A-F]{2}") ||
                        address.equals("00:00:00:00:00:00") ||
                        (Integer.parseInt(address.substring(0, 2), 16) & 1) != 0) {
                    activity.toast("Enter a valid MAC"); return; }
                // The comparison is by reference, so the device being edited does not count as a
                // duplicate of itself.
                for (Node other : nodes) if (other != editing &&
                        (other.mac.equals(address) || other.ip.equals(cleanIp)))
                { activity.toast("Device MAC or IP already on map."); return; }
                // The 80-node limit applies only to additions. Edits never grow the list.
                if (editing == null && nodes.size() >= 80) { activity.toast("Map limit: 80 devices."); return; }
                Node updated = new Node(id, cleanName, address, String.valueOf(type.getSelectedItem()),
                        parentIds.get(parent.getSelectedItemPosition()), cleanPort, cleanIp);
                // An edit replaces the node at the same index, so its place among its siblings
                // does not change.
                int position = editing == null ? nodes.size() : nodes.indexOf(editing);
                if (editing != null) nodes.remove(editing);
                nodes.add(position, updated);
                try { save(); dialog.dismiss(); activity.render(); }
                catch (Exception failure) { nodes.remove(updated);
                    if (editing != null) nodes.add(position, editing); activity.toast(failure.getMessage()); }
            });
        });
        // Dropping the callback when the dialog closes makes a late picker result trigger the
        // "choose again" toast in receive() instead of a closed form.
        dialog.setOnDismissListener(closed -> activity.topologyPhotoResult = null);
        form.setTag(dialog); dialog.show();
    }
    static File photo(MainActivity context, String id) {
        return new File(context.getFilesDir(), "topology-" + id + ".png");
    }
    static void receive(MainActivity context, Uri uri) {
        // The callback is cleared before it runs, so each picker result is delivered at most once.
        Consumer<Uri> handler = context.topologyPhotoResult; context.topologyPhotoResult = null;
        if (handler != null) handler.accept(uri); else context.toast("Choose the device photo again.");
    }
    static void importPhoto(MainActivity context, Uri uri, String id) throws IOException {
        // The first pass decodes only the dimensions, to choose a sample size without loading the
        // full image.
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(input, null, bounds); }
        if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException("Choose a valid image");
        // Downsample by powers of two until both sides fit within 384 px
        int sample = 1; while (bounds.outWidth / sample > 384 || bounds.outHeight / sample > 384) sample *= 2;
        bounds.inSampleSize = sample; bounds.inJustDecodeBounds = false; Bitmap bitmap;
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(input, null, bounds); }
        if (bitmap == null) throw new IOException("Cannot read image");
        // The new image goes to a temporary file and is renamed over the old one, so a failed
        // write leaves the previous photo in place.
        File temporary = new File(context.getFilesDir(), "topology-" + id + "-new.png");
        try (FileOutputStream output = new FileOutputStream(temporary)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output))
                throw new IOException("Cannot save image");
        } finally { bitmap.recycle(); }
        if (!temporary.renameTo(photo(context, id))) throw new IOException("Could not replace image");
    }

    /**
     * One saved device. An empty parent means it connects straight to the router. port names the
     * port on the parent, and ip is the address used for ping checks.
     */
    static class Node { String id, name, mac, type, parent, port, ip;
        Node(String i, String n, String m, String t, String p, String pr, String ip) { id = i; name = n; mac = m; type = t; parent = p; port = pr; this.ip = ip; } }
}
