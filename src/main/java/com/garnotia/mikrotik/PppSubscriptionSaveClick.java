/*
 * Click listener for the save button of the new PPPoE subscription dialog. It carries the form's
 * fields, the save button and the open dialog, and on click hands them with the clicked view to
 * MainActivity.savePppSubscription, which does all validation and saving.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * The SAVE button of the new PPPoE subscription dialog. It holds the dialog itself, and forwards
 * its fields with the clicked view.
 */
public final class PppSubscriptionSaveClick implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText name;
    public final EditText password;
    public final EditText customer;
    public final Spinner profile;
    public final EditText phone;
    public final EditText days;
    public final Button save;
    /**
     * The dialog is held so the save method can act on it after saving; this listener does nothing
     * with it itself.
     */
    public final AlertDialog dialog;

    public PppSubscriptionSaveClick(MainActivity activity, EditText name, EditText password, EditText customer, Spinner profile, EditText phone, EditText days, Button save, AlertDialog dialog) {
        this.activity = activity;
        this.name = name;
        this.password = password;
        this.customer = customer;
        this.profile = profile;
        this.phone = phone;
        this.days = days;
        this.save = save;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        // The save button and the clicked view are passed as separate arguments, after the dialog.
        this.activity.savePppSubscription(this.name, this.password, this.customer, this.profile, this.phone, this.days, this.save, this.dialog, view);
    }
}
