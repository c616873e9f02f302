package com.garnotia.mikrotik;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

/**
 * The GENERATE button of the generator page: checks the form, then asks to confirm. The views are
 * held by reference, so their state at click time, not at construction, is what is checked.
 */
public final class GeneratorFormClick implements View.OnClickListener {
    public final MainActivity activity;
    public final EditText count;
    public final EditText prefix;
    public final LinearLayout form;
    public final Spinner plan;
    public final Spinner length;
    public final Spinner characters;
    public final Spinner mode;
    public final EditText note;
    public final Spinner server;
    public final Button generate;

    public GeneratorFormClick(MainActivity activity, EditText count, EditText prefix, LinearLayout form, Spinner plan, Spinner length, Spinner characters, Spinner mode, EditText note, Spinner server, Button generate) {
        this.activity = activity;
        this.count = count;
        this.prefix = prefix;
        this.form = form;
        this.plan = plan;
        this.length = length;
        this.characters = characters;
        this.mode = mode;
        this.note = note;
        this.server = server;
        this.generate = generate;
    }

    @Override
    public final void onClick(View view) {
        this.activity.checkGeneratorForm(this.count, this.prefix, this.form, this.plan, this.length, this.characters, this.mode, this.note, this.server, this.generate, view);
    }
}
