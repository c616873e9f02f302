package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

/**
 * The SAVE button of the Add User dialog. It holds the dialog itself, so the dialog and all its
 * widgets stay reachable while this listener is referenced.
 */
public final class HotspotUserSaveClick implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText name;
    public final LinearLayout dataRow;
    public final Spinner dataUnit;
    public final EditText comment;
    public final AlertDialog dialog;
    public final EditText password;
    public final RadioButton same;
    public final Spinner profile;
    public final Spinner server;
    public final EditText time;
    public final LinearLayout timeRow;
    public final Spinner timeUnit;
    public final EditText data;

    public HotspotUserSaveClick(MainActivity activity, EditText name, EditText password, RadioButton same, Spinner profile, Spinner server, EditText time, LinearLayout timeRow, Spinner timeUnit, EditText data, LinearLayout dataRow, Spinner dataUnit, EditText comment, AlertDialog dialog) {
        this.activity = activity;
        this.name = name;
        this.password = password;
        this.same = same;
        this.profile = profile;
        this.server = server;
        this.time = time;
        this.timeRow = timeRow;
        this.timeUnit = timeUnit;
        this.data = data;
        this.dataRow = dataRow;
        this.dataUnit = dataUnit;
        this.comment = comment;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        this.activity.saveHotspotUser(this.name, this.password, this.same, this.profile, this.server, this.time, this.timeRow, this.timeUnit, this.data, this.dataRow, this.dataUnit, this.comment, this.dialog, view);
    }
}
