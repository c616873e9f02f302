/*
 * Click listener for a theme card's apply action. It carries the target server spinner, the theme
 * name, a pick listener and the portal editor's views, and on click forwards them with the clicked
 * view to MainActivity.applyPortalTheme. The only difference from the preview listener is the
 * server spinner, which sits right after the pick listener.
 */
package com.garnotia.mikrotik;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * A theme card's APPLY button: selects the card's theme, then applies it to the chosen server.
 */
public final class PortalThemeApplyClick implements View.OnClickListener {
    public final MainActivity activity;
    public final View.OnClickListener pick;
    public final Spinner corners;
    public final Spinner size;
    public final Spinner themes;
    /**
     * The spinner of the server the theme is applied to; it is read only inside applyPortalTheme,
     * at click time.
     */
    public final Spinner server;
    public final String theme;
    public final EditText heading;
    public final EditText message;
    public final EditText contact;
    public final Spinner login;
    public final CheckBox account;
    public final Spinner accent;

    public PortalThemeApplyClick(MainActivity activity, View.OnClickListener pick, Spinner server, String theme, EditText heading, EditText message, EditText contact, Spinner login, CheckBox account, Spinner accent, Spinner corners, Spinner size, Spinner themes) {
        this.activity = activity;
        this.pick = pick;
        this.server = server;
        this.theme = theme;
        this.heading = heading;
        this.message = message;
        this.contact = contact;
        this.login = login;
        this.account = account;
        this.accent = accent;
        this.corners = corners;
        this.size = size;
        this.themes = themes;
    }

    @Override
    public final void onClick(View view) {
        // The fields are declared in a different order from the constructor, but this call passes
        // them in constructor order: pick, then server, then theme, then the editor views, then
        // the clicked view.
        this.activity.applyPortalTheme(this.pick, this.server, this.theme, this.heading, this.message, this.contact, this.login, this.account, this.accent, this.corners, this.size, this.themes, view);
    }
}
