/*
 * Builds the voucher screens on top of MainActivity: a profile overview page when no profile is
 * open, or a filtered, searchable list for one profile or for every profile. Records flow from the
 * activity's users, active and profiles lists into rows, onlineNames and expiredCache, and
 * isOnline, isUsed and isExpired read that state, so onlineNames must be filled before them and
 * the cache cleared whenever records reload. show and groups rebuild the whole page; updateLive
 * only rewrites the counts, tab labels and list contents they registered. Refreshes run on
 * activity.worker and post back to the UI thread, while deletes and disconnects run through
 * VoucherJobService.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/**
 * One instance serves one profile choice; the profile is fixed at construction, so opening a
 * different profile needs a new instance.
 */
final class VoucherListView {
    /**
     * Sentinel stored in activity.openVoucherProfile meaning "list every profile"; every
     * comparison with it uses equals, so it must not collide with a real profile name.
     */
    static final String ALL_PROFILES = "__all_profiles__";

    final MainActivity activity;
    final String profile;
    /**
     * Users belonging to this view's profile, or every user for the sentinel; the constructor
     * fills it and refresh rebuilds it in place, so the adapters holding it see the new contents.
     */
    final List<MainActivity.Record> rows;
    /**
     * The dialog most recently opened by showStatus; refreshStatus dismisses and reopens it, and
     * run dismisses it before a job starts.
     */
    AlertDialog statusDialog;
    Button statusRefresh;
    /**
     * Guard shared by refreshAll, refreshStatus, confirmOne and run; it is set before work goes to
     * the worker thread and cleared on the UI thread.
     */
    boolean refreshing = false;
    /**
     * Tab buttons keyed by tab id 0 to 5, filled by show so that updateLive can relabel them with
     * fresh counts.
     */
    final java.util.Map<Integer, Button> liveTabButtons = new java.util.HashMap<>();
    /**
     * Every number view created by groupCount registers here; groups and show clear it first, so
     * bindings never point at views from an earlier render.
     */
    final List<CountBinding> liveCountBindings = new ArrayList<>();
    /**
     * Usernames taken from the "user" field of active sessions; isOnline matches a voucher's
     * "name" against this set.
     */
    final java.util.Set<String> onlineNames = new java.util.HashSet<>();
    /**
     * Expiry results keyed by .id (or name when there is no .id); cleared on every reload because
     * expiry depends on the record's current fields.
     */
    final java.util.Map<String, Boolean> expiredCache = new java.util.HashMap<>();
    BaseAdapter liveAdapter;
    /**
     * Lower-cased, trimmed search text; it outlives show rebuilds, so the search box comes back
     * with it and the list stays narrowed.
     */
    String query = "";
    /**
     * Rows that pass the current tab filter before the search is applied; the search watcher
     * narrows from here into visible.
     */
    final List<MainActivity.Record> filteredBase = new ArrayList<>();
    TextView syncMessage;
    /**
     * First visible list position and pixel offset of its top, saved while scrolling and restored
     * after each rebuild.
     */
    int scrollItem = 0;
    int scrollOffset = 0;

    /**
     * Rebuilds the derived state after the activity's lists were reloaded, then prunes the
     * selection to IDs that still exist; for example a selection {a, b} becomes {a} when b was
     * deleted on the router.
     */
    void refresh() {
        onlineNames.clear();
        for (MainActivity.Record item : activity.active) onlineNames.add(item.get("user", ""));
        rows.clear();
        // Cleared before rows are rebuilt so nothing computed from the old records survives.
        expiredCache.clear();
        java.util.Set<String> validIds = new java.util.HashSet<>();
        for (MainActivity.Record item : activity.users) {
            if (profile.equals(ALL_PROFILES) || item.get("profile", "default").equals(profile)) {
                rows.add(item);
                validIds.add(item.get(".id", ""));
            }
        }
        // Without this, IDs of vanished vouchers would stay selected and inflate the "selected"
        // counts.
        selected.retainAll(validIds);
    }

    /**
     * Copies the matching users once; records with no "profile" field count as "default".
     */
    VoucherListView(MainActivity activity) {
        this.activity = activity;
        this.profile = activity.openVoucherProfile;
        this.rows = new ArrayList<>();
        for (MainActivity.Record item : activity.users) {
            if (profile.equals(ALL_PROFILES) || item.get("profile", "default").equals(profile))
                rows.add(item);
        }
    }

    /**
     * Recomputes every live number without rebuilding views. counts maps a profile name to an
     * int[7]: index 0 total, 1 used, 2 online, 3 expired, 5 matches of tab 3 (In Use), 6 matches
     * of tab 5 (Offline); the empty key holds the totals over all users.
     */
    void updateLive() {
        onlineNames.clear();
        for (MainActivity.Record item : activity.active) onlineNames.add(item.get("user", ""));
        expiredCache.clear();

        java.util.Map<String, int[]> counts = new java.util.HashMap<>();
        int[] all = new int[7];
        counts.put("", all);
        // Seeds a zero array for each known profile so cells of a profile without users show 0
        // rather than missing.
        for (MainActivity.Record profileItem : activity.profiles)
            counts.computeIfAbsent(profileItem.get("name", "default"), name -> new int[7]);
        for (MainActivity.Record user : activity.users) {
            String name = user.get("profile", "default");
            boolean online = isOnline(user);
            boolean used = isUsed(user);
            boolean expired = isExpired(user);
            boolean disabled = "true".equals(user.get("disabled", "false"));
            // Each user is added twice: once into the overall array and once into its profile's
            // array, which computeIfAbsent creates for profiles absent from activity.profiles.
            for (int[] value : new int[][] {all, counts.computeIfAbsent(name, key -> new int[7])}) {
                value[0]++;
                if (used) value[1]++;
                if (online) value[2]++;
                if (expired) value[3]++;
                if (VoucherState.matches(3, online, used, expired, disabled)) value[5]++;
                if (VoucherState.matches(5, online, used, expired, disabled)) value[6]++;
            }
        }
        for (CountBinding binding : liveCountBindings) {
            // An empty scope marks a cell that shows overall totals; any other scope reads that
            // profile's array through VoucherState.profileCounts.
            int[] value = binding.scope.isEmpty() ? all : VoucherState.profileCounts(counts, binding.scope);
            // The label chooses the index, ignoring case, so "OFFLINE" and "Offline" read the same
            // value. Overall Offline is used minus online, e.g. 10 used and 3 online gives 7; per
            // profile it is the tab-5 match count. Any other label, such as "In Use", falls to the
            // last branch: overall used, or the tab-3 count per profile.
            int number = binding.label.equalsIgnoreCase("Total") ? value[0]
                : binding.label.equalsIgnoreCase("Online") ? value[2]
                : binding.label.equalsIgnoreCase("Expired") ? value[3]
                : binding.label.equalsIgnoreCase("Offline")
                    ? binding.scope.isEmpty() ? value[1] - value[2] : value[6]
                    : binding.scope.isEmpty() ? value[1] : value[5];
            binding.value.setText(String.valueOf(number));
        }
        // Tab counts cover only this view's rows, unlike the counts above, which cover every user.
        int[] each = new int[6];
        for (MainActivity.Record user : rows) {
            boolean online = isOnline(user);
            boolean used = isUsed(user);
            boolean expired = isExpired(user);
            boolean disabled = "true".equals(user.get("disabled", "false"));
            for (int i = 0; i < 6; i++) if (VoucherState.matches(i, online, used, expired, disabled)) each[i]++;
        }
        // The order must match the tab ids used in show, since button i receives names[i].
        String[] names = {"All", "Unused", "Online", "In Use", "Expired", "Offline"};
        for (int i = 0; i < 6; i++) {
            Button button = liveTabButtons.get(i);
            if (button != null) button.setText(names[i] + " " + each[i]);
        }
        if (selectionSummary != null) selectionSummary.setText(selected.size() + " selected / " + rows.size() + " vouchers");
        // liveAdapter is non-null only while the list page is showing; the same two stages as show
        // are reapplied, tab filter into filteredBase and then the search query into visible.
        if (liveAdapter != null) {
            filteredBase.clear();
            for (MainActivity.Record user : rows) {
                if (VoucherState.matches(filter, isOnline(user), isUsed(user), isExpired(user), "true".equals(user.get("disabled", "false")))) filteredBase.add(user);
            }
            visible.clear();
            for (MainActivity.Record user : filteredBase) {
                if (user.get("name", "").toLowerCase(Locale.ROOT).contains(query)) visible.add(user);
            }
            liveAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Pairs a displayed number with the label and profile scope that updateLive uses to pick its
     * new value.
     */
    static final class CountBinding {
        final String label;
        final String scope;
        final TextView value;

        CountBinding(String label, String scope, TextView value) {
            this.label = label;
            this.scope = scope;
            this.value = value;
        }
    }
    /**
     * IDs (.id) of checked vouchers, in the order they were added; used for delete, disconnect and
     * printing.
     */
    final Set<String> selected = new LinkedHashSet<>();
    int page = 0;
    /**
     * When true the list renders checkboxes and the selection summary and action buttons are
     * shown.
     */
    boolean selecting = false;
    int filter = 0; // tab index: 0 All, 1 Unused, 2 Online, 3 In Use, 4 Expired, 5 Offline
    /**
     * Rows after both the tab filter and the search; it backs the list adapter, SELECT ALL and the
     * print fallback.
     */
    final List<MainActivity.Record> visible = new ArrayList<>();
    TextView selectionSummary;

    /**
     * Builds the profile overview page: header with refresh, overall counts, an optional sync
     * message and one card per profile. Bindings are cleared first because every count view is
     * recreated here.
     */
    void groups() {
        liveCountBindings.clear();
        liveTabButtons.clear();
        liveAdapter = null;
        selectionSummary = null;
        LinearLayout top = new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(activity.text("Voucher Manager", 20, true), new LinearLayout.LayoutParams(0,-2,1));
        Button refresh = activity.darkButton("↻"); refresh.setTextSize(20);
        RefreshIndicator.attach(activity, refresh, true); refresh.setContentDescription("Refresh voucher data");
        refresh.setOnClickListener(v -> refreshAll(refresh));
        top.addView(refresh,new LinearLayout.LayoutParams(activity.dp(42),activity.dp(42))); activity.body.addView(top);
        // Overall counts over every user, worked out once for the summary row.
        int inUse = 0, online = 0, expired = 0;
        for (MainActivity.Record item : activity.users) {
            if (isUsed(item)) inUse++;
            if (isOnline(item)) online++;
            if (isExpired(item)) expired++;
        }
        LinearLayout summary = new LinearLayout(activity); summary.setPadding(activity.dp(8),activity.dp(6),activity.dp(8),activity.dp(6));
        summary.setBackground(activity.outline(0xFF1A2322, 0xFF354642, 14));
        // Tapping the total switches to the all-profiles list; render is expected to rebuild the
        // screen from openVoucherProfile.
        LinearLayout totalCell = groupCount("Total", activity.users.size(), DashboardView.TEXT);
        totalCell.setContentDescription("Open all vouchers across every profile");
        totalCell.setOnClickListener(v -> {
            activity.openVoucherProfile = ALL_PROFILES;
            activity.render();
        });
        summary.addView(totalCell, new LinearLayout.LayoutParams(0,-2,1));
        summary.addView(groupCount("In Use", inUse, DashboardView.TEXT),new LinearLayout.LayoutParams(0,-2,1));
        summary.addView(groupCount("Online", online, activity.GREEN),new LinearLayout.LayoutParams(0,-2,1));
        summary.addView(groupCount("Expired", expired, 0xFFFFBF69),new LinearLayout.LayoutParams(0,-2,1));
        // Offline here is used minus online, e.g. 12 in use with 5 online shows 7.
        summary.addView(groupCount("Offline", inUse - online, 0xFFFFBF69),new LinearLayout.LayoutParams(0,-2,1));
        activity.body.addView(summary,activity.margin(-1,-2,0,6,0,6));
        syncMessage = activity.text("", 10, false);
        syncMessage.setTextColor(activity.MUTED);
        syncMessage.setVisibility(View.GONE);
        activity.body.addView(syncMessage,activity.margin(-1,-2,0,0,0,4));
        LinearLayout grid = new LinearLayout(activity); grid.setOrientation(1); activity.body.addView(grid);
        // A TreeSet both sorts the cards by name and removes duplicates; it gathers defined
        // profiles and profiles that only appear on users.
        java.util.Set<String> names = new java.util.TreeSet<>();
        // Per-profile int[4]: 0 tab-3 (In Use) matches, 1 total, 2 expired, 3 tab-5 (Offline)
        // matches.
        java.util.Map<String,int[]> profileCounts = new java.util.LinkedHashMap<>();
        java.util.Set<String> onlineNames = new java.util.HashSet<>();
        for (MainActivity.Record item : activity.active) onlineNames.add(item.get("user", ""));
        for (MainActivity.Record item : activity.profiles) names.add(item.get("name","default"));
        for (MainActivity.Record item : activity.users) {
            String name = item.get("profile", "default");
            names.add(name);
            int[] value = profileCounts.get(name);
            if (value == null) {
                value = new int[4];
                profileCounts.put(name, value);
            }
            value[1]++;
            boolean isOnline = isOnline(item);
            boolean isUsed = isUsed(item);
            boolean isExpired = isExpired(item);
            if (VoucherState.matches(3, isOnline, isUsed, isExpired, "true".equals(item.get("disabled", "false")))) value[0]++;
            if (isExpired) value[2]++;
            if (VoucherState.matches(5, isOnline, isUsed, isExpired, "true".equals(item.get("disabled", "false")))) value[3]++;
        }
        for (String name : names) {
            int[] value = profileCounts.get(name);
            // A null array means the profile has no users, so every cell shows 0.
            int inUsePage = value == null ? 0 : value[0];
            int all = value == null ? 0 : value[1];
            int expiredCount = value == null ? 0 : value[2];
            int offlineCount = value == null ? 0 : value[3];
            LinearLayout item = new LinearLayout(activity); item.setOrientation(1);
            item.setPadding(activity.dp(16),activity.dp(14),activity.dp(16),activity.dp(13));
            item.setBackground(activity.outline(activity.PANEL, 0xFF273934, 18));
            LinearLayout header = new LinearLayout(activity); header.setGravity(Gravity.CENTER_VERTICAL);
            ImageView icon = new ImageView(activity);
            icon.setImageDrawable(new UiIcon("voucher", activity.GREEN));
            header.addView(icon, new LinearLayout.LayoutParams(activity.dp(30),activity.dp(30)));
            LinearLayout titleBlock = new LinearLayout(activity); titleBlock.setOrientation(1); titleBlock.setPadding(activity.dp(10),0,activity.dp(6),0);
            TextView title = activity.text(name, 17, true);
            title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
            titleBlock.addView(title);
            // The subtitle line is added only when compactProfileTime finds a profile with a
            // usable time setting.
            String timeLabel = compactProfileTime(name);
            if (!timeLabel.isEmpty()) {
                TextView time = activity.text(timeLabel, 12, false);
                time.setSingleLine(true);
                time.setEllipsize(TextUtils.TruncateAt.END);
                time.setTextColor(activity.MUTED);
                titleBlock.addView(time);
            }
            header.addView(titleBlock, new LinearLayout.LayoutParams(0,-2,1));
            TextView count = activity.text(all + "  CODES", 12, true);
            count.setTextColor(0xFF58D8AD); count.setBackground(activity.bg(0xFF17382F, 10)); count.setPadding(activity.dp(9),activity.dp(7),activity.dp(9),activity.dp(7));
            header.addView(count); item.addView(header);
            LinearLayout stats = new LinearLayout(activity); stats.setPadding(0,activity.dp(13),0,0);
            // These cells register bindings scoped to this profile name, so updateLive can refresh
            // them per profile.
            LinearLayout inUseCell = groupCount("IN USE", inUsePage, activity.GREEN, name);
            LinearLayout offlineCell = groupCount("OFFLINE", offlineCount, 0xFFFFBF69, name);
            LinearLayout expiredCell = groupCount("EXPIRED", expiredCount, activity.RED, name);
            // Replaces the click listener that groupCount set, passing the title-case kind;
            // statusMatches compares with equals, so the upper-case cell label would match no
            // voucher.
            bindGroupStatus(inUseCell, "In Use", name);
            bindGroupStatus(offlineCell, "Offline", name);
            bindGroupStatus(expiredCell, "Expired", name);
            stats.addView(inUseCell,new LinearLayout.LayoutParams(0,-2,1));
            stats.addView(offlineCell,new LinearLayout.LayoutParams(0,-2,1));
            stats.addView(expiredCell,new LinearLayout.LayoutParams(0,-2,1));
            item.addView(stats);
            item.setContentDescription(name + ", In Use " + inUsePage + ", Offline " + offlineCount + ", Expired " + expiredCount + ", Total " + all);
            PressFeedback.card(item);
            // name is effectively final per loop pass, so each card opens its own profile.
            item.setOnClickListener(v -> { activity.openVoucherProfile = name; activity.render(); });
            grid.addView(item,activity.margin(-1,-2,0,3,0,5));
        }
        TextView empty = activity.text("No profiles yet. Use Dashboard > Create Profile.", 14, false);
        grid.addView(empty);
        // The empty-state text is always added but shown only when no profile name was found at
        // all.
        empty.setVisibility(names.isEmpty()?View.VISIBLE:View.GONE);
        TextView note = activity.text("In Use = Online + Offline", 12, false); note.setTextColor(activity.MUTED);
        grid.addView(note, activity.margin(-1,-2,0,8,0,6));
        // The grid was added earlier to keep it after the header; it is moved into a ScrollView so
        // pinList can pin the header above a scrolling area.
        activity.body.removeView(grid);
        ScrollView scroll = new ScrollView(activity); scroll.addView(grid); pinList(scroll);
    }
    /**
     * Does nothing before groups has created the message view; null or empty text hides it.
     */
    void setSyncMessage(String value) {
        if (syncMessage == null) return;
        syncMessage.setText(value);
        syncMessage.setVisibility(value == null || value.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /**
     * Makes a count cell open the status dialog for that kind and profile, with a matching
     * accessibility description.
     */
    void bindGroupStatus(View cell, String label, String profileName) {
        cell.setClickable(true); cell.setFocusable(true);
        cell.setContentDescription("Show " + label + " vouchers in " + profileName);
        cell.setOnClickListener(v -> showStatus(label, profileName));
    }

    /**
     * Returns a short subtitle for a profile's time limit. The mode comes from "time-mode",
     * defaulting to "calendar" when "validity" is set and "unlimited" otherwise. "unlimited" gives
     * "No time limit"; "uptime" shows the uptime value, e.g. "3h · online"; any other mode shows
     * the validity, e.g. "7d · first use". An empty value or an unknown profile gives "".
     */
    String compactProfileTime(String name) {
        for (MainActivity.Record item : activity.profiles) {
            if (!name.equals(item.get("name", ""))) continue;
            String mode = activity.profileMeta(item, "time-mode", activity.profileMeta(item, "validity", "").isEmpty() ? "unlimited" : "calendar");
            if (mode.equals("unlimited")) return "No time limit";
            String value = activity.profileMeta(item, mode.equals("uptime") ? "uptime" : "validity", "").trim();
            if (value.isEmpty()) return "";
            return value + (mode.equals("uptime") ? " · online" : " · first use");
        }
        return "";
    }

    /**
     * Moves every view currently in the body into a fixed top block and puts the given view under
     * it with weight 1, so only that view scrolls while the top stays visible.
     */
    void pinList(View list) {
        LinearLayout fixed = new LinearLayout(activity); fixed.setOrientation(1);
        while (activity.body.getChildCount() > 0) {
            View child = activity.body.getChildAt(0);
            activity.body.removeView(child); fixed.addView(child);
        }
        LinearLayout host = new LinearLayout(activity); host.setOrientation(1);
        host.addView(fixed, new LinearLayout.LayoutParams(-1,-2));
        host.addView(list, new LinearLayout.LayoutParams(-1,0,1));
        // Before the content view is measured its height is 0, so the host starts at 200dp at
        // least and fitHeight corrects it later.
        activity.body.addView(host, new LinearLayout.LayoutParams(-1,Math.max(activity.dp(200),activity.content.getHeight()-activity.body.getPaddingTop()-activity.body.getPaddingBottom())));
        // Sizes the host to the content's height minus the body's padding; it stops once the host
        // is detached, for example after the page was rebuilt.
        Runnable fitHeight = () -> {
            if (host.getParent() == null || activity.content == null) return;
            int available = activity.content.getHeight() - activity.body.getPaddingTop() - activity.body.getPaddingBottom();
            if (available > 0 && host.getLayoutParams().height != available) {
                host.getLayoutParams().height = available;
                host.requestLayout();
            }
        };
        // Posted rather than run in place so the height change happens after the current layout
        // pass.
        host.addOnLayoutChangeListener((v,l,t,r,btm,ol,ot,oright,ob)->activity.content.post(fitHeight));
        // Keeps correcting on global layouts until the host reaches the available height, then
        // unregisters so it does not run for the rest of the screen's life.
        activity.content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override public void onGlobalLayout() {
                fitHeight.run();
                int available = activity.content.getHeight() - activity.body.getPaddingTop() - activity.body.getPaddingBottom();
                if (available > 0 && host.getHeight() == available && activity.content.getViewTreeObserver().isAlive())
                    activity.content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        activity.content.post(fitHeight);
        // Starts the newly built page at its top instead of the scroll position of the previous
        // page.
        activity.content.scrollTo(0,0);
    }
    /**
     * Reloads all router data in the background. It refuses while another refresh or a voucher job
     * is running, and disables the button and starts its spinner until the result comes back.
     */
    void refreshAll(View button) {
        if (refreshing || VoucherJobService.busy()) {
            activity.toast("Please wait");
            return;
        }
        refreshing = true;
        button.setEnabled(false);
        RefreshIndicator.start(activity, (Button) button);
        activity.worker.execute(() -> {
            try {
                activity.loadDataWithReconnect();
                // The spinner is stopped before the lifecycle check, so it stops even when the
                // activity is closing.
                activity.runOnUiThread(() -> {
                    RefreshIndicator.stop(activity, (Button) button);
                    if (activity.isDestroyed() || activity.isFinishing()) return;
                    refreshing = false;
                    // Rows and the selection are rebuilt before render, so the next page is drawn
                    // from the new data.
                    refresh();
                    activity.render();
                    activity.toast("Refreshed");
                });
            } catch (Exception e) {
                // On failure the guard is released and the button re-enabled, and the saved data
                // stays on screen.
                activity.runOnUiThread(() -> {
                    RefreshIndicator.stop(activity, (Button) button);
                    refreshing = false;
                    if (activity.isDestroyed() || activity.isFinishing()) return;
                    button.setEnabled(true);
                    activity.toast("Refresh failed. Showing saved data. " + e.getMessage());
                });
            }
        });
    }

    /**
     * Opens a full-size dialog listing users of one status kind, across all profiles when
     * profileName is empty. matches stays the complete result while shown is the copy that the
     * search box narrows; tapping a row asks to delete that voucher.
     */
    void showStatus(String kind, String profileName) {
        List<MainActivity.Record> matches = new ArrayList<>();
        for (MainActivity.Record user : activity.users) {
            if (!profileName.isEmpty() && !profileName.equals(user.get("profile", "default"))) continue;
            if (statusMatches(kind, isOnline(user), isUsed(user), isExpired(user))) matches.add(user);
        }
        // A separate list, so that clearing and refilling it while searching never loses the full
        // match set.
        List<MainActivity.Record> shown = new ArrayList<>(matches);
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(activity.dp(16),activity.dp(8),activity.dp(16),activity.dp(8));
        panel.setBackgroundColor(activity.BG);
        panel.addView(activity.text(kind + (profileName.isEmpty() ? "" : " · " + profileName), 20, true));
        // Any kind without its own text, such as "Total", falls to the last description.
        TextView detail = activity.text(kind.equals("Expired") ? "Expired vouchers" : kind.equals("Offline") ? "Used before, not connected now" : kind.equals("In Use") ? "Used before: Online + Offline" : kind.equals("Online") ? "Currently connected vouchers" : "All vouchers, including unused", 12, false);
        detail.setTextColor(activity.MUTED); panel.addView(detail);
        TextView summary = activity.text(matches.size() + " vouchers · last synced data", 12, false);
        summary.setTextColor(activity.MUTED); panel.addView(summary);
        EditText search = activity.loginInput("Search code or profile", "", activity.WHITE, activity.PANEL2);
        panel.addView(search,new LinearLayout.LayoutParams(-1,activity.dp(48)));
        ListView list = new ListView(activity); list.setDivider(new ColorDrawable(activity.BG)); list.setDividerHeight(activity.dp(5));
        BaseAdapter adapter = new BaseAdapter() {
            @Override public int getCount(){return shown.size();} @Override public Object getItem(int i){return shown.get(i);} @Override public long getItemId(int i){return i;}
            @Override public View getView(int i, View old, ViewGroup parent){
                // A recycled row already holds its four text views, so they are only created for a
                // new row and then filled by index.
                MainActivity.Record item = shown.get(i); LinearLayout row = old instanceof LinearLayout ? (LinearLayout)old : new LinearLayout(activity);
                if (!(old instanceof LinearLayout)) {
                    row.setOrientation(LinearLayout.VERTICAL); row.setPadding(activity.dp(10),activity.dp(6),activity.dp(10),activity.dp(6));
                    row.setMinimumHeight(activity.dp(56));
                    row.setBackground(activity.bg(activity.PANEL, 10));
                    row.addView(activity.text("", 15, true)); row.addView(activity.text("", 12, false)); row.addView(activity.text("", 11, true)); row.addView(activity.text("", 12, false));
                    for (int child = 0; child < 4; child++) {
                        TextView text = (TextView) row.getChildAt(child);
                        text.setPadding(0,0,0,0); text.setMinHeight(0); text.setIncludeFontPadding(false);
                    }
                }
                ((TextView)row.getChildAt(0)).setText(item.get("name", ""));
                TextView profile = (TextView)row.getChildAt(1); profile.setText("Profile: "+item.get("profile","default")); profile.setTextColor(activity.MUTED);
                // The state line reads Online, Offline (used but not connected) or Not used, and
                // adds Expired first, else Disabled.
                TextView state = (TextView)row.getChildAt(2); String value = isOnline(item) ? "Online" : isUsed(item) ? "Offline" : "Not used"; state.setText(value+(isExpired(item)?" · Expired":"true".equals(item.get("disabled","false"))?" · Disabled":""));
                state.setTextColor(isOnline(item)?activity.GREEN:isUsed(item)?0xFFFFBF69:activity.MUTED);
                TextView details = (TextView)row.getChildAt(3); String password = VoucherSlip.displayPassword(item);
                details.setText((password.isEmpty() ? "" : "Password: " + password + "\n") + "Start Date: "+activity.voucherStart(item)+"\nEnd Date: "+activity.voucherEnd(item)+"\nUsed time: "+item.get("uptime","0s"));
                details.setTextColor(activity.WHITE);
                row.setContentDescription(item.get("name", "") + ", " + value + ", tap to delete");
                row.setOnClickListener(v -> confirmOne(item));
                return row;
            }
        };
        list.setAdapter(adapter);
        FrameLayout listHost = new FrameLayout(activity);
        listHost.addView(list, new FrameLayout.LayoutParams(-1, -1));
        TextView emptyMessage = activity.text("No matching vouchers", 15, false);
        emptyMessage.setGravity(Gravity.CENTER);
        listHost.addView(emptyMessage, new FrameLayout.LayoutParams(-1, -1));
        list.setEmptyView(emptyMessage);
        panel.addView(listHost,new LinearLayout.LayoutParams(-1,0,1));
        // Each keystroke refills shown from matches by searching the name and profile together,
        // e.g. query "day" matches a code in profile "1day", and reports how many of the full set
        // remain.
        search.addTextChangedListener(new TextWatcher() {public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){String q=s.toString().trim().toLowerCase(Locale.ROOT);shown.clear();for(MainActivity.Record item:matches)if((item.get("name","")+" "+item.get("profile","default")).toLowerCase(Locale.ROOT).contains(q))shown.add(item);summary.setText(shown.size()+" / "+matches.size()+" vouchers · last synced data");adapter.notifyDataSetChanged();}public void afterTextChanged(Editable s){}});
        LinearLayout actions = new LinearLayout(activity);
        statusRefresh = activity.darkButton("REFRESH");
        RefreshIndicator.attach(activity, statusRefresh, false);
        Button close = activity.darkButton("CLOSE");
        actions.addView(statusRefresh,new LinearLayout.LayoutParams(0,activity.dp(48),1)); actions.addView(close,new LinearLayout.LayoutParams(0,activity.dp(48),1));
        panel.addView(actions);
        // The dialog is created before the buttons' listeners so close can dismiss it and
        // refreshStatus can find it through the field.
        statusDialog = new AlertDialog.Builder(activity).create();
        statusDialog.setView(panel, 0, 0, 0, 0);
        statusRefresh.setOnClickListener(v -> refreshStatus(kind, profileName));
        close.setOnClickListener(v -> statusDialog.dismiss());
        statusDialog.show();
        Window window = statusDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(activity.BG));
            // With ADJUST_RESIZE the window shrinks when the keyboard opens, and the layout
            // listener below then shrinks the panel.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            Rect usable = new Rect(); activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(usable);
            // Size the dialog to nearly fill the visible display frame.
            window.setLayout((int)(usable.width() * 0.96f), (int)(usable.height() * 0.94f));
            View decor = window.getDecorView();
            // The panel gets the decor's inner height, so the weighted list fills the dialog and
            // keeps the action buttons in view.
            decor.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, oright, ob) -> {
                int available = b - t - decor.getPaddingTop() - decor.getPaddingBottom();
                if (available > 0 && panel.getLayoutParams().height != available) {
                    panel.getLayoutParams().height = available;
                    panel.requestLayout();
                }
            });
        }
    }

    /**
     * Reloads users, active sessions and scheduler jobs straight from the router, then rebuilds
     * the page and reopens the status dialog with the same kind and profile. All three calls must
     * succeed before anything is assigned, so a failure leaves the saved data untouched.
     */
    void refreshStatus(String reopenKind, String reopenProfile) {
        if (refreshing || VoucherJobService.busy()) {
            activity.toast("Please wait");
            return;
        }
        refreshing = true;
        RefreshIndicator.start(activity, statusRefresh);
        // The button is disabled only while its dialog is on screen.
        if (statusDialog != null && statusDialog.isShowing()) statusRefresh.setEnabled(false);
        activity.worker.execute(() -> {
            try {
                List<MainActivity.Record> newUsers = activity.recs(activity.router.call("/ip/hotspot/user/print", null));
                List<MainActivity.Record> newActive = activity.recs(activity.router.call("/ip/hotspot/active/print", null));
                List<MainActivity.Record> newExpiryJobs = activity.safeRecords("/system/scheduler/print", "name,comment,on-event,start-date,start-time", new ArrayList<>());
                activity.runOnUiThread(() -> {
                    RefreshIndicator.stop(activity, statusRefresh);
                    // Scheduler jobs are stored before the lifecycle check, while users and active
                    // sessions are only replaced when the activity is still alive.
                    activity.expirySchedules = newExpiryJobs;
                    refreshing = false;
                    if (activity.isDestroyed() || activity.isFinishing()) return;
                    activity.users = newUsers;
                    activity.active = newActive;
                    activity.reconcilePrintBatch(newUsers);
                    refresh();
                    // The old dialog is dismissed so that showStatus can open a fresh one built
                    // from the new lists.
                    if (statusDialog != null) statusDialog.dismiss();
                    activity.render();
                    if (reopenKind != null) showStatus(reopenKind, reopenProfile);
                    activity.toast("Status refreshed");
                });
            } catch (Exception e) {
                activity.runOnUiThread(() -> {
                    RefreshIndicator.stop(activity, statusRefresh);
                    refreshing = false;
                    if (activity.isDestroyed() || activity.isFinishing()) return;
                    if (statusDialog != null && statusDialog.isShowing()) statusRefresh.setEnabled(true);
                    activity.toast("Refresh failed. Showing saved data. " + e.getMessage());
                });
            }
        });
    }

    /**
     * Decides whether a voucher belongs to a status kind. Expired vouchers match only "Expired"
     * and "Total"; a used, connected, unexpired voucher matches "Online" and "In Use"; used, not
     * connected and not expired matches "Offline" and "In Use". Kinds are compared exactly, so "IN
     * USE" matches nothing.
     */
    static boolean statusMatches(String kind, boolean online, boolean used, boolean expired) {
        return kind.equals("Total") || kind.equals("Expired")&&expired || kind.equals("Online")&&online&&!expired || kind.equals("Offline")&&used&&!online&&!expired || kind.equals("In Use")&&used&&!expired;
    }
    /**
     * Uses this view's profile as the binding scope and as the profile of the status dialog.
     */
    LinearLayout groupCount(String label, int value, int color) { return groupCount(label, value, color, profile); }

/**
 * Builds a label and number cell, registers the number for updateLive, and opens the status dialog
 * for this label and profile when tapped.
 */
LinearLayout groupCount(String label, int value, int color, String profileName) { LinearLayout cell = new LinearLayout(activity); cell.setOrientation(LinearLayout.VERTICAL); cell.setGravity(Gravity.CENTER); cell.setMinimumHeight(activity.dp(48)); TextView name=activity.text(label,12,false); name.setTextColor(activity.MUTED); cell.addView(name); TextView number=activity.text(String.valueOf(value),20,true); number.setTextColor(color); cell.addView(number); liveCountBindings.add(new CountBinding(label, profileName, number)); cell.setContentDescription("Show " + label + " vouchers"); cell.setOnClickListener(v -> showStatus(label, profileName)); return cell; }
/**
 * Adds a small read-only metric cell; the number is hidden from accessibility because the cell
 * description already reads label and value together.
 */
void metric(LinearLayout row,String label,int value,int color){LinearLayout cell=new LinearLayout(activity);cell.setOrientation(LinearLayout.VERTICAL);cell.setGravity(Gravity.CENTER);cell.setMinimumHeight(activity.dp(44));TextView l=activity.text(label,9,false);l.setTextColor(activity.MUTED);cell.addView(l);TextView n=activity.text(String.valueOf(value),14,true);n.setTextColor(color);cell.addView(n);n.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);cell.setContentDescription(label+" "+value);cell.setClickable(false);row.addView(cell,new LinearLayout.LayoutParams(0,-2,1));}
    /**
     * Rebuilds the whole current page. Per-render bindings are dropped first because every view is
     * recreated; an empty openVoucherProfile means the overview page. Otherwise it builds the
     * header, tabs, selection controls and search box, then a list sized to the remaining height.
     */
    void show(){
        expiredCache.clear();
        liveCountBindings.clear();
        liveTabButtons.clear();
        liveAdapter = null;
        selectionSummary = null;
        activity.body.removeAllViews();
        if(activity.openVoucherProfile.isEmpty()){groups();return;}
        boolean allProfiles = activity.openVoucherProfile.equals(ALL_PROFILES);
        // The chosen profile is stored for the generator page before navigating, so it opens
        // preset to this profile.
        Button plus=activity.button("+");plus.setContentDescription("Generate for this profile");plus.setOnClickListener(v->{activity.preferredGeneratorProfile=activity.openVoucherProfile;activity.showPage("Generator");});
        LinearLayout head=new LinearLayout(activity);head.setGravity(Gravity.CENTER_VERTICAL);head.setPadding(activity.dp(8),activity.dp(4),activity.dp(4),activity.dp(4));head.setBackground(activity.outline(0xFF123E35,0xFF286654,10));
        TextView pageTitle = activity.text((allProfiles ? "All profiles" : activity.openVoucherProfile) + " · " + rows.size() + " codes", 15, true);
        pageTitle.setMaxLines(2); pageTitle.setTextColor(DashboardView.TEXT); pageTitle.setGravity(Gravity.CENTER_VERTICAL); head.addView(pageTitle,new LinearLayout.LayoutParams(0,activity.dp(48),1));
        Button refresh = activity.darkButton("↻"); refresh.setTextSize(20);
        RefreshIndicator.attach(activity, refresh, true); refresh.setContentDescription("Refresh voucher data");
        refresh.setOnClickListener(v -> refreshAll(refresh));
        head.addView(refresh,new LinearLayout.LayoutParams(activity.dp(42),activity.dp(48)));
        if(!allProfiles)head.addView(plus,new LinearLayout.LayoutParams(activity.dp(48),activity.dp(48)));
        ImageButton print = new PressFeedback.ImageButton(activity);
        print.setImageDrawable(new PrinterIcon());
        print.setPadding(activity.dp(13),activity.dp(13),activity.dp(13),activity.dp(13));
        print.setBackground(activity.outline(activity.PANEL2, activity.MUTED, 10));
        print.setContentDescription(allProfiles ? "Print selected vouchers across all profiles" : "Print this group");
        // Prints the selected IDs, or every visible voucher when nothing is selected, and refuses
        // when both are empty. The IDs are copied into a new set before printing.
        print.setOnClickListener(v->{
            java.util.Set<String> printIds=new java.util.LinkedHashSet<>(selected);
            if(printIds.isEmpty()) for(MainActivity.Record user:visible) printIds.add(user.get(".id",""));
            if(printIds.isEmpty()) {
                activity.toast("No codes selected");
                return;
            }
            activity.printVoucherSelection(rows,printIds);
        });
        head.addView(print,new LinearLayout.LayoutParams(activity.dp(48),activity.dp(48)));
        activity.body.addView(head,activity.margin(-1,-2,0,0,0,4));
        visible.clear();
        // Applies the current tab filter; the search is applied further down, after filteredBase
        // keeps this stage.
        for(MainActivity.Record item:rows) if(VoucherState.matches(filter,isOnline(item),isUsed(item),isExpired(item),"true".equals(item.get("disabled","false"))))visible.add(item);
        HorizontalScrollView tabsScroll = new HorizontalScrollView(activity);
        tabsScroll.setHorizontalScrollBarEnabled(false);
        tabsScroll.setFillViewport(true);
        LinearLayout tabs=new LinearLayout(activity);
        String[] tabNames={"All","Unused","Online","In Use","Expired","Offline"};
        int[] tabIds={0,1,2,3,4,5};
        for(int i=0;i<tabIds.length;i++){
            int id=tabIds[i];
            // Tab counts use every row and ignore the search text.
            int tabCount=0;
            for(MainActivity.Record item:rows)if(VoucherState.matches(id,isOnline(item),isUsed(item),isExpired(item),"true".equals(item.get("disabled","false"))))tabCount++;
            Button b=activity.darkButton(tabNames[i]+" "+tabCount);
            liveTabButtons.put(id, b);
            // The first five tabs use 10sp and share the width; the last one is sized to its
            // content with wider padding.
            b.setTextSize(i<5?10:12);
            b.setMinWidth(0);
            b.setPadding(activity.dp(2),0,activity.dp(2),0);
            b.setTextColor(filter==id?activity.GREEN:activity.MUTED);
            b.setBackground(activity.outline(filter==id?activity.CHECKED:activity.PANEL,filter==id?activity.GREEN:activity.PANEL2,10));
            // Switching tabs clears the selection, leaves selection mode and resets the saved
            // scroll, because the old positions belong to another list.
            b.setOnClickListener(v->{filter=id;selected.clear();selecting=false;scrollItem=0;scrollOffset=0;show();});
            if(i<tabIds.length-1){
                LinearLayout.LayoutParams tabParams=new LinearLayout.LayoutParams(0,activity.dp(42),1);
                tabParams.setMargins(activity.dp(2),0,activity.dp(2),0);
                tabs.addView(b,tabParams);
            } else {
                b.setPadding(activity.dp(10),0,activity.dp(10),0);
                tabs.addView(b,new LinearLayout.LayoutParams(-2,activity.dp(42)));
            }
        }
        tabsScroll.addView(tabs,new FrameLayout.LayoutParams(-1,-2));activity.body.addView(tabsScroll,activity.margin(-1,-2,0,4,0,4));
        // The summary is stored so updateLive and the checkbox listeners can update it in place.
        TextView summary=activity.text(selected.size()+" selected / "+rows.size()+" vouchers",16,true);selectionSummary=summary;activity.body.addView(summary);
        Button selectPage=activity.darkButton("SELECT ALL");selectPage.setTextSize(11);activity.body.addView(selectPage,activity.margin(-1,activity.dp(38),0,2,0,2));
        selectPage.setEnabled(!visible.isEmpty());
        // Toggles all visible vouchers: if every visible ID is already selected they are removed,
        // otherwise the missing ones are added. For example visible {a, b} with {a} selected adds
        // b; a second tap removes both. Selection mode follows whether anything is still selected.
        selectPage.setOnClickListener(v->{Set<String> all=new LinkedHashSet<>();for(MainActivity.Record user:visible)all.add(user.get(".id",""));if(selected.containsAll(all)&&!all.isEmpty())selected.removeAll(all);else selected.addAll(all);selecting=!selected.isEmpty();show();});
        // All selection actions start disabled when nothing is selected and are re-enabled by the
        // checkbox listeners.
        Button delete=activity.button("DELETE ("+selected.size()+")");Button printSelected=activity.darkButton("PRINT SELECTED");printSelected.setEnabled(!selected.isEmpty());delete.setEnabled(!selected.isEmpty());
        Button disconnectSelected=activity.darkButton("DISCONNECT");disconnectSelected.setEnabled(!selected.isEmpty());
        LinearLayout selectionActions=new LinearLayout(activity);selectionActions.addView(delete,new LinearLayout.LayoutParams(0,-2,1));selectionActions.addView(disconnectSelected,new LinearLayout.LayoutParams(0,-2,1));activity.body.addView(selectionActions);
        delete.setOnClickListener(v->confirm(false));disconnectSelected.setOnClickListener(v->confirm(true));printSelected.setOnClickListener(v->activity.printVoucherSelection(rows,selected));
        selectPage.setVisibility(View.VISIBLE);
        // The selection summary and the delete and disconnect buttons appear only in selection mode.
        for(View mode:new View[]{summary,delete,disconnectSelected})mode.setVisibility(selecting?View.VISIBLE:View.GONE);
        // filteredBase keeps the tab-filtered rows so the search watcher can re-narrow without
        // running the tab filter again.
        filteredBase.clear(); filteredBase.addAll(visible);
        visible.removeIf(item -> !item.get("name", "").toLowerCase(Locale.ROOT).contains(query));
        EditText search = activity.loginInput("Search voucher code", query, activity.WHITE, activity.PANEL2);
        activity.body.addView(search, activity.margin(-1, activity.dp(40), 0, 3, 0, 4));
        LinearLayout topContent = new LinearLayout(activity);
        topContent.setOrientation(LinearLayout.VERTICAL);
        // Everything built so far moves into one top block that sits above the list in pageHost.
        while (activity.body.getChildCount() > 0) {
            View child = activity.body.getChildAt(0);
            activity.body.removeView(child);
            topContent.addView(child);
        }
        ListView list = new ListView(activity);
        list.setDivider(new ColorDrawable(activity.BG)); list.setDividerHeight(activity.dp(5));
        // Outside selection mode each call builds a new voucherCard without recycling; in
        // selection mode a CheckBox is reused. The check listener is removed before setChecked, so
        // recycling a box does not change the selection for the row it showed before.
        liveAdapter = new BaseAdapter(){public int getCount(){return visible.size();}public Object getItem(int i){return visible.get(i);}public long getItemId(int i){return i;}
        // Checking or unchecking updates the selection, the delete count, the summary and the
        // action buttons directly, without rebuilding the page; a long press checks the box.
        public View getView(int i,View old,ViewGroup g){MainActivity.Record item=visible.get(i);String groupLine=allProfiles?"\nGroup: "+item.get("profile","default"):"";String id=item.get(".id","");if (!selecting) return voucherCard(item);CheckBox box;if(old instanceof CheckBox)box=(CheckBox)old;else box=new CheckBox(activity);box.setOnCheckedChangeListener(null);box.setTextColor(activity.WHITE);box.setTextSize(15);box.setPadding(activity.dp(10),activity.dp(8),activity.dp(10),activity.dp(8));String details=VoucherSlip.displayPassword(item);box.setText("Username: "+item.get("name","")+(details.isEmpty()?"":"\nPassword: "+details)+groupLine+"\n"+stateLabel(item));box.setChecked(selected.contains(id));paintSelection(box, box.isChecked());box.setButtonTintList(ColorStateList.valueOf(activity.GREEN));box.setOnCheckedChangeListener((b,c)->{if(c)selected.add(id);else selected.remove(id);paintSelection(box, c);delete.setText("DELETE ("+selected.size()+")");summary.setText(selected.size()+" selected / "+rows.size()+" vouchers");for(Button buttons:new Button[]{delete,disconnectSelected,printSelected})buttons.setEnabled(!selected.isEmpty());});box.setOnLongClickListener(vv->{box.setChecked(true);return true;});return box;}};
        list.setAdapter(liveAdapter);
        // Each keystroke stores the query, refills visible from filteredBase and clears the
        // selection, so no hidden voucher can stay selected for delete or disconnect.
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                query = s.toString().trim().toLowerCase(Locale.ROOT);
                visible.clear();
                for (MainActivity.Record item : filteredBase) {
                    if (item.get("name", "").toLowerCase(Locale.ROOT).contains(query)) visible.add(item);
                }
                selected.clear(); delete.setEnabled(false); disconnectSelected.setEnabled(false); delete.setText("DELETE (0)");
                summary.setText("0 selected / " + visible.size() + " results");
                selectPage.setEnabled(!visible.isEmpty());
                ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        LinearLayout pageHost = new LinearLayout(activity);
        pageHost.setOrientation(LinearLayout.VERTICAL);
        pageHost.addView(topContent, new LinearLayout.LayoutParams(-1, -2));
        pageHost.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        // Same sizing as pinList: at least 200dp at first, then the content's height minus the
        // body's padding once layout has run.
        activity.body.addView(pageHost,new LinearLayout.LayoutParams(-1, Math.max(activity.dp(200), activity.content.getHeight() - activity.body.getPaddingTop() - activity.body.getPaddingBottom())));
        pageHost.addOnLayoutChangeListener((v,l,t,r,btm,ol,ot,oright,ob)->{
            int available = activity.content.getHeight() - activity.body.getPaddingTop() - activity.body.getPaddingBottom();
            if (available > 0 && pageHost.getLayoutParams().height != available) {
                pageHost.getLayoutParams().height = available;
                pageHost.requestLayout();
            }
        });
        activity.content.scrollTo(0, 0);
        // Restores the position saved from the previous render, e.g. after a long press rebuilt
        // the page.
        list.setSelectionFromTop(scrollItem, scrollOffset);
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override public void onScroll(AbsListView view, int first, int visibleCount, int total) {
                // The saved offset is the top of the first child in pixels, often negative when a
                // row is partly scrolled off.
                scrollItem = first;
                View firstChild = view.getChildCount() > 0 ? view.getChildAt(0) : null;
                scrollOffset = firstChild == null ? 0 : firstChild.getTop();
            }
            @Override public void onScrollStateChanged(AbsListView view, int state) {}
        });
    }

    /**
     * A voucher counts as online when its name matches the user of any active session.
     */
    boolean isOnline(MainActivity.Record user) {
        return onlineNames.contains(user.get("name", ""));
    }

    /**
     * Uses the activity's expiredReason, where any non-empty reason means expired, and caches the
     * answer until the next reload.
     */
    boolean isExpired(MainActivity.Record user) {
        String key = user.get(".id", user.get("name", ""));
        Boolean cached = expiredCache.get(key);
        if (cached == null) {
            cached = !activity.expiredReason(user).isEmpty();
            expiredCache.put(key, cached);
        }
        return cached;
    }

    /**
     * Delegates to VoucherState.used with online state, uptime and both byte counters parsed
     * through longValue, missing values defaulting to "0s" and "0".
     */
    boolean isUsed(MainActivity.Record user) {
        return VoucherState.used(isOnline(user), user.get("uptime", "0s"),
                activity.longValue(user.get("bytes-in", "0")), activity.longValue(user.get("bytes-out", "0")));
    }

    /**
     * Label shown on cards and checkboxes, from the same four states the tabs filter on.
     */
    String stateLabel(MainActivity.Record user) {
        return VoucherState.label(isOnline(user), isUsed(user), isExpired(user),
                "true".equals(user.get("disabled", "false")));
    }

    /**
     * Builds one list card: code, type badge, status, group, optional password and usage meters.
     * On the In Use tab it also shows session details. Tapping asks to delete; a long press enters
     * selection mode with this voucher selected and rebuilds the page.
     */
    View voucherCard(MainActivity.Record user) {
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(1);
        card.setPadding(activity.dp(9), activity.dp(7), activity.dp(9), activity.dp(7));
        paintSelection(card, false);

        LinearLayout head = new LinearLayout(activity);
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView name = activity.text(user.get("name", ""), 16, true);
        name.setPadding(0, 0, activity.dp(6), 0);
        head.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
        String kind = userType(user);
        if (!kind.isEmpty()) {
            TextView type = activity.text(kind, 9, true);
            type.setTextColor(kind.equals("MEMBER") ? 0xFF83C7FF : 0xFF62E2BB);
            type.setPadding(activity.dp(6), activity.dp(4), activity.dp(6), activity.dp(4));
            type.setBackground(activity.bg(0xFF202C30, 7));
            head.addView(type, activity.margin(-2, -2, 5, 0, 0, 0));
        }
        String state = stateLabel(user);
        TextView status = activity.text(state, 10, true);
        // Expired, Disabled and any label starting with "In Use" use the warning colour, Online
        // uses green, everything else a muted tone.
        status.setTextColor(state.equals("Expired") || state.equals("Disabled") || state.startsWith("In Use") ? 0xFFFFBF69 : state.equals("Online") ? 0xFF2ECC8F : 0xFF8C9AB3);
        status.setPadding(activity.dp(7), activity.dp(4), activity.dp(7), activity.dp(4));
        status.setBackground(activity.bg(0xFF263B35, 7));
        head.addView(status);
        card.addView(head);

        // Falls back to this view's profile when the record has none, or to "default" on the
        // all-profiles list.
        TextView groupName = activity.text("Group: " + user.get("profile", profile.equals(ALL_PROFILES) ? "default" : profile), 11, false);
        groupName.setTextColor(activity.MUTED);
        card.addView(groupName, activity.margin(-1, -2, 0, 1, 0, 0));
        String password = VoucherSlip.displayPassword(user);
        if (!password.isEmpty()) {
            TextView secret = activity.text("Password: " + password, 13, false);
            secret.setTextColor(activity.WHITE);
            card.addView(secret, activity.margin(-1, -2, 0, 2, 0, 0));
        }
        addUsageMeters(card, user);

        // Tab 3 is In Use; its cards look up the voucher's active session by matching name to the
        // session's user.
        if (filter == 3) {
            MainActivity.Record session = null;
            for (MainActivity.Record item : activity.active) if (user.get("name", "").equals(item.get("user", ""))) { session = item; break; }
            // With a session, the start time is worked out from the session uptime; without one,
            // the voucher's recorded start is shown.
            String started = session == null ? activity.voucherStart(user) : activity.sessionStarted(session.get("uptime", "0s")) + " (router time estimate)";
            String device = session == null ? "Not connected" : activity.activeDeviceName(session);
            String mac = session == null ? "Not recorded" : session.get("mac-address", "Not recorded");
            TextView details = activity.text("Started: " + started + "\nEnds: " + activity.voucherEnd(user) + "\nDevice: " + device + "\nMAC: " + mac, 12, false);
            details.setTextColor(activity.MUTED);
            card.addView(details, activity.margin(-1, -2, 0, 5, 0, 0));
        }
        card.setOnClickListener(v -> confirmOne(user));
        card.setOnLongClickListener(v -> {
            selecting = true;
            selected.add(user.get(".id", ""));
            show();
            return true;
        });
        return card;
    }

    /**
     * Passes the cached used state so the meters agree with the status label.
     */
    void addUsageMeters(LinearLayout card, MainActivity.Record user) { activity.addVoucherUsageMeters(card, user, null, isUsed(user)); }

    /**
     * Parses a scheduler job's start date and time with two patterns in turn, strictly and in the
     * router's timezone when known. Returns epoch milliseconds, or 0 when either field is empty or
     * neither pattern parses.
     */
    long parseScheduleStart(MainActivity.Record job) {
        String date = job.get("start-date", ""), time = job.get("start-time", "");
        if (date.isEmpty() || time.isEmpty()) return 0L;
        for (String pattern : new String[]{"yyyy-MM-dd HH:mm:ss", "MMM/dd/yyyy HH:mm:ss"}) try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
            format.setLenient(false);
            TimeZone router = activity.routerTimezone();
            if (router != null) format.setTimeZone(router);
            Date parsed = format.parse(date + " " + time);
            if (parsed != null) return parsed.getTime();
        } catch (Exception ignored) {}
        return 0L;
    }

    /**
     * Formats seconds with at most two units, dropping a zero second unit: 90061 gives "1d 1h",
     * 3700 gives "1h 1m", 7200 gives "2h", 125 gives "2m", 59 gives "59s", and any negative value
     * gives "—".
     */
    String shortDuration(long seconds) {
        if (seconds < 0) return "—";
        if (seconds >= 86400) return seconds / 86400 + "d" + (seconds % 86400 >= 3600 ? " " + seconds % 86400 / 3600 + "h" : "");
        if (seconds >= 3600) return seconds / 3600 + "h" + (seconds % 3600 >= 60 ? " " + seconds % 3600 / 60 + "m" : "");
        if (seconds >= 60) return seconds / 60 + "m";
        return seconds + "s";
    }

    /**
     * Classifies a user by its comment: an "sc-sale-id" field or one of the two voucher prefixes
     * gives "VOUCHER", the member prefix gives "MEMBER", and anything else gives "" so no badge is
     * shown. The prefixes are compared case-insensitively.
     */
    String userType(MainActivity.Record user) {
        String comment = user.get("comment", "").trim();
        String lower = comment.toLowerCase(Locale.US);
        if (ProfileMapping.fields(comment).containsKey("sc-sale-id")
                || lower.startsWith("garnotia voucher")
                || lower.startsWith("garnotia mobile voucher")) return "VOUCHER";
        return lower.startsWith("garnotia member") ? "MEMBER" : "";
    }

    /**
     * Adds live session details to a card: device, session time against the voucher's
     * "limit-uptime", time left, an estimated start, session data and the IP and MAC address.
     */
    void activeSessionDetails(LinearLayout card, MainActivity.Record user, MainActivity.Record active) {
        TextView device = activity.text("Device: " + activity.activeDeviceName(active), 12, false);
        device.setTextColor(activity.MUTED);
        card.addView(device, activity.margin(-1, -2, 0, 5, 0, 0));
        double usedSession = ExpiryRules.seconds(active.get("uptime", "0s"));
        double limitSession = ExpiryRules.seconds(user.get("limit-uptime", ""));
        // " / limit" is appended only when the limit parses to more than zero seconds.
        String sessionValue = active.get("uptime", "0s") + (limitSession > 0 ? " / " + user.get("limit-uptime", "") : "");
        UsageMeter.add(activity, card, "Session time", sessionValue, usedSession, limitSession);
        String left = activity.remaining(user.get("limit-uptime", ""), active.get("uptime", "0s"));
        card.addView(activity.text("Left " + activity.humanTime(left), 12, false), activity.margin(-1, -2, 0, 3, 0, 0));
        String started = activity.sessionStarted(active.get("uptime", "0s"));
        card.addView(activity.text("Session started: " + started + " (estimate)", 11, false), activity.margin(-1, -2, 0, 3, 0, 0));
        long currentData = activity.longValue(active.get("bytes-in", "0")) + activity.longValue(active.get("bytes-out", "0"));
        // A limit of -1.0 is passed for data, since the session's data has no limit to compare
        // against.
        UsageMeter.add(activity, card, "Current session data", activity.formatBytes(String.valueOf(currentData)), currentData, -1.0);
        String ip = active.get("address", "—");
        String mac = active.get("mac-address", "—");
        card.addView(activity.text("IP: " + ip + " · MAC: " + mac, 11, false), activity.margin(-1, -2, 0, 3, 0, 0));
    }

    /**
     * Marks a view selected and gives it the checked or plain outline.
     */
    void paintSelection(View view, boolean value) {
        view.setSelected(value);
        view.setBackground(activity.outline(value ? activity.CHECKED : activity.PANEL, value ? activity.GREEN : activity.PANEL2, 12));
    }

    /**
     * Asks before deleting one voucher, and refuses while a refresh or voucher job is running.
     */
    void confirmOne(MainActivity.Record voucher) {
        if(refreshing || VoucherJobService.busy()){activity.toast("Voucher job running.");return;}
        new AlertDialog.Builder(activity).setTitle("Delete Voucher Code").setMessage("Delete " + voucher.get("name", "") + "?\nActive session disconnects. Cannot undo.")
            .setNegativeButton("Cancel", null).setPositiveButton("Delete", (d,w) -> run(Collections.singletonList(voucher), false)).show();
    }

    /**
     * Collects selected records in row order; selected IDs that are not in rows are left out. It
     * confirms with text for delete or disconnect, noting when the selection spans all profiles.
     */
    void confirm(boolean disconnect) {
        List<MainActivity.Record> selectedRecords=new ArrayList<>();
        for(MainActivity.Record user:rows)if(selected.contains(user.get(".id","")))selectedRecords.add(user);
        if(selectedRecords.isEmpty()){activity.toast("No vouchers selected");return;}
        new AlertDialog.Builder(activity).setTitle(disconnect ? "Disconnect active phones?" : "Delete selected vouchers?")
            .setMessage(selectedRecords.size() + " vouchers selected" + (profile.equals(ALL_PROFILES) ? " across all profiles" : "") + ". "
                + (disconnect ? "Codes remain valid; phones may reconnect."
                              : "Selected vouchers will be permanently deleted and active sessions ended. Cannot undo."))
            .setNegativeButton("Cancel", null).setPositiveButton("Confirm", (d,w) -> run(selectedRecords,disconnect)).show();
    }

    /**
     * Runs the delete or disconnect as a VoucherJobService job with a progress overlay. The guard
     * is checked again because a job may have started after the dialog opened. When submit returns
     * false the overlay is closed at once.
     */
    void run(List<MainActivity.Record> selectedRecords,boolean disconnect){
        if(refreshing||VoucherJobService.busy()){activity.toast("Voucher job running.");return;}
        if(statusDialog!=null)statusDialog.dismiss();
        BusyOverlay progress=new BusyOverlay(activity,disconnect?"Disconnecting phones…":"Deleting vouchers…","0 / "+selectedRecords.size()+" confirmed",false,!disconnect);
        if(!VoucherJobService.submit(activity,disconnect?"Disconnecting phones":"Deleting vouchers",selectedRecords.size(),()->{
            // A one-element array, so the progress callback and the catch block can both update
            // the count that the lambda reads.
            int[] done={0};
            StringBuilder notes=new StringBuilder();
            try{
                // A single delete uses VoucherDelete.remove; anything else, including disconnect,
                // goes through removeBatch.
                if(!disconnect&&selectedRecords.size()==1){
                    VoucherDelete.remove(activity,selectedRecords.get(0));done[0]=1;
                    VoucherJobService.progress(1);
                    progress.update("Deleting vouchers…",1,1,selectedRecords.get(0).get("name",""));
                }else{
                    done[0]=VoucherDelete.removeBatch(activity,selectedRecords,disconnect,processed->{
                        done[0]=processed;
                        VoucherJobService.progress(processed);
                        // The overlay is updated every tenth item and on the last, e.g. 25 items
                        // update at 10, 20 and 25.
                        if(processed%10==0||processed==selectedRecords.size()){
                            progress.update(disconnect?"Disconnecting phones…":"Deleting vouchers…",processed,selectedRecords.size(),selectedRecords.get(processed-1).get("name",""));
                        }
                    });
                }
            }catch(Exception error){
                // After a failure the partial count is reported and a reload is tried, so the
                // saved data reflects what the router actually did.
                notes.append("\nStopped after ").append(done[0]).append(": ").append(error.getMessage()).append("\nRefresh the router before retrying.");
                try{activity.loadDataWithReconnect();}catch(Exception refreshError){notes.append("\nRefresh failed. Reconnect before retrying.");}
            }
            String resultText=done[0]+" / "+selectedRecords.size()+" processed"+notes;
            VoucherJobService.result(resultText);
            activity.runOnUiThread(()->{
                // Nothing is shown if the activity is closing; otherwise the overlay closes, the
                // page re-renders and the result appears.
                if(activity.isDestroyed()||activity.isFinishing())return;progress.close();
                activity.render();
                new AlertDialog.Builder(activity).setTitle("Result").setMessage(resultText).setPositiveButton("OK",null).show();
            });
        }))progress.close();
    }

    /**
     * Printer icon drawn as outlines on a 24-unit grid scaled to the drawable's bounds, so it fits
     * any size.
     */
    static final class PrinterIcon extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            canvas.save();
            canvas.translate(b.left, b.top);
            // Scaling x and y separately means a non-square bound stretches the icon.
            canvas.scale(b.width() / 24f, b.height() / 24f);
            paint.setColor(0xFFFFFFFF);
            paint.setStrokeWidth(1.6f);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawRect(6, 2, 18, 8, paint);
            canvas.drawRoundRect(2, 8, 22, 18, 2, 2, paint);
            canvas.drawRect(6, 14, 18, 22, paint);
            canvas.drawCircle(18, 11, .7f, paint);
            canvas.restore();
        }
        /**
         * Reported translucent because only the outlines are painted and the rest of the bounds
         * stays transparent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); }
        @Override public void setColorFilter(ColorFilter cf) { paint.setColorFilter(cf); }
    }
}
