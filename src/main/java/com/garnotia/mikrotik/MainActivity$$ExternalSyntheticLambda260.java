package com.garnotia.mikrotik;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Click listener that forwards ten captured widgets and the clicked view to the portal-theme step.
 * The widgets are held by reference, so their state at click time is what gets forwarded.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda260 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Spinner f$1;
    /**
     * f$10 is declared second but is assigned and forwarded last. The numeric suffix, not the
     * declaration position, sets the argument slot.
     */
    public final /* synthetic */ Spinner f$10;
    public final /* synthetic */ Spinner f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ Spinner f$6;
    public final /* synthetic */ CheckBox f$7;
    public final /* synthetic */ Spinner f$8;
    public final /* synthetic */ Spinner f$9;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda260(MainActivity mainActivity, Spinner spinner, Spinner spinner2, EditText editText, EditText editText2, EditText editText3, Spinner spinner3, CheckBox checkBox, Spinner spinner4, Spinner spinner5, Spinner spinner6) {
        this.f$0 = mainActivity;
        this.f$1 = spinner;
        this.f$2 = spinner2;
        this.f$3 = editText;
        this.f$4 = editText2;
        this.f$5 = editText3;
        this.f$6 = spinner3;
        this.f$7 = checkBox;
        this.f$8 = spinner4;
        this.f$9 = spinner5;
        this.f$10 = spinner6;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Order: two spinners, three edit texts, spinner, checkbox, three spinners, view.
        this.f$0._lambda$portalThemePage$250$com_garnotia_mikrotik_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, view);
    }
}
