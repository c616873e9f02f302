package com.garnotia.mikrotik;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * The APPLY SELECTED THEME button of the portal page: applies the theme chosen in the spinner. The
 * widgets are held by reference, so their state at click time is what gets applied.
 */
public final class PortalApplyClick implements View.OnClickListener {
    public final MainActivity activity;
    public final Spinner server;
    public final Spinner size;
    public final Spinner theme;
    public final EditText heading;
    public final EditText message;
    public final EditText contact;
    public final Spinner login;
    public final CheckBox account;
    public final Spinner accent;
    public final Spinner corners;

    public PortalApplyClick(MainActivity activity, Spinner server, Spinner theme, EditText heading, EditText message, EditText contact, Spinner login, CheckBox account, Spinner accent, Spinner corners, Spinner size) {
        this.activity = activity;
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
    }

    @Override
    public final void onClick(View view) {
        this.activity.applySelectedPortalTheme(this.server, this.theme, this.heading, this.message, this.contact, this.login, this.account, this.accent, this.corners, this.size, view);
    }
}
