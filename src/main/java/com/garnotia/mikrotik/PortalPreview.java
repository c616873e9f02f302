/*
 * Shows a portal template in a full-screen dialog. A WebView renders PortalPreviewHtml output with
 * network loads, file access and content access blocked and every navigation cancelled. Four tabs
 * re-render the same template as the login, logged-in, status and logged-out pages. Each tab click
 * reloads the WebView and restyles all four buttons, and dismissing the dialog stops and destroys
 * the WebView.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/** In-app preview of a portal page template.
 * Navigation and network loads are disabled; nothing is sent to the router. */
final class PortalPreview {
    static void show(final MainActivity activity, final String template) {
        final WebView preview = new WebView(activity);
		// JavaScript stays on because the rendered page needs the injected script for the
		// voucher/account toggle and for swallowing submits.
		preview.setBackgroundColor(android.graphics.Color.TRANSPARENT);		preview.getSettings().setJavaScriptEnabled(true);		preview.getSettings().setBlockNetworkLoads(true);
        preview.getSettings().setAllowFileAccess(false);		preview.getSettings().setAllowContentAccess(false);
        preview.setWebViewClient(new WebViewClient() {
            // Returning true cancels every navigation, so links and form targets stay on the
            // rendered page; the String overload covers platforms that call that older method.
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) { return true; }
            @SuppressWarnings("deprecation") @Override public boolean shouldOverrideUrlLoading(WebView view, String url) { return true; }
        });
        // With a null base URL the page loads as about:blank, so relative links and assets have
        // nothing to resolve against.
        preview.loadDataWithBaseURL(null, PortalPreviewHtml.render(template, 0), "text/html", "UTF-8", null);
		LinearLayout shell = new LinearLayout(activity);		shell.setOrientation(LinearLayout.VERTICAL);
		shell.setPadding(activity.dp(12), activity.dp(4), activity.dp(12), 0);
		TextView note = activity.text("PREVIEW ONLY · No changes are sent to the router", 11, false);
		note.setTextColor(0xffaeb8c1);		shell.addView(note, activity.margin(-1, -2, 0, 0, 0, 8));
		LinearLayout tabs = new LinearLayout(activity);		tabs.setGravity(Gravity.CENTER);
        final String[] labels = new String[]{"LOGIN", "LOGGED IN", "STATUS", "LOGGED OUT"};
		final Button[] buttons = new Button[4];		for (int index = 0; index < 4; index++) {
			final Button tab = new Button(activity);			buttons[index] = tab;			tab.setText(labels[index]);
			tab.setTextSize(9);			tab.setAllCaps(false);			tab.setMinHeight(activity.dp(40));
			tab.setPadding(activity.dp(4), 0, activity.dp(4), 0);
			// Width 0 with weight 1 splits the row equally among the four tabs.
			LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(0, activity.dp(42), 1f);
			if (index > 0) tabParams.leftMargin = activity.dp(4);			tabs.addView(tab, tabParams);			final int selected = index;
			tab.setOnClickListener(ignore -> {
				preview.loadDataWithBaseURL(null, PortalPreviewHtml.render(template, selected), "text/html", "UTF-8", null);
				// Restyles every button on each click, teal for the clicked tab and grey for the
				// rest, so exactly one tab looks selected.
				for (int other = 0; other < buttons.length; other++) {
					boolean active = other == selected;
					GradientDrawable shape = new GradientDrawable();
					shape.setColor(active ? 0xff12483f : 0xff1d252b);
					shape.setCornerRadius(activity.dp(9));
					shape.setStroke(activity.dp(1), active ? 0xff30d5a2 : 0xff303a42);
					buttons[other].setBackground(shape);
					buttons[other].setTextColor(active ? 0xff30d5a2 : 0xffaeb8c1);
				}
			});
		}
		// Clicking every tab in order styles all buttons; clicking LOGIN last opens the preview on
		// the login page (state 0).
		for (Button tab : buttons) tab.performClick();
		buttons[0].performClick();
		shell.addView(tabs, activity.margin(-1, -2, 0, 0, 0, 8));		shell.addView(preview, new LinearLayout.LayoutParams(-1, 0, 1));
		// The preview keeps its dark frame in light mode too, so its title is drawn as on a dark dialog.
		AlertDialog dialog = new AlertDialog.Builder(activity, activity.lightMode() ? android.R.style.Theme_Material_Dialog_Alert : 0).setTitle(activity.prefs()
                .getString("portal_theme", "Tech") + " preview").setView(shell)
                .setPositiveButton("DONE", null).create();
        // Each call to show builds its own WebView, and destroying it here releases it once the
        // dialog closes.
        dialog.setOnDismissListener(ignore -> { preview.stopLoading(); preview.destroy(); });
		dialog.setOnShowListener(ignore -> {
			android.view.Window window = dialog.getWindow();
			if (window != null) {
				// Stretches the dialog to the full screen and gives it a dark background matching
				// the tab colours.
				window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
						android.view.ViewGroup.LayoutParams.MATCH_PARENT);
				window.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0xff151b20));
			}
		});
		dialog.show();
    }
}
