package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;

/**
 * Click listener for the hotspot dialog that forwards thirteen captured values and the clicked
 * view. It holds the dialog itself, so the dialog and all its widgets stay reachable while this
 * listener is referenced.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda47 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    /**
     * Declaration order differs from slot order here, with f$10..f$13 declared before f$2. Only
     * the constructor and the call below fix the order.
     */
    public final /* synthetic */ LinearLayout f$10;
    public final /* synthetic */ Spinner f$11;
    public final /* synthetic */ EditText f$12;
    public final /* synthetic */ AlertDialog f$13;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ RadioButton f$3;
    public final /* synthetic */ Spinner f$4;
    public final /* synthetic */ Spinner f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ LinearLayout f$7;
    public final /* synthetic */ Spinner f$8;
    public final /* synthetic */ EditText f$9;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda47(MainActivity mainActivity, EditText editText, EditText editText2, RadioButton radioButton, Spinner spinner, Spinner spinner2, EditText editText3, LinearLayout linearLayout, Spinner spinner3, EditText editText4, LinearLayout linearLayout2, Spinner spinner4, EditText editText5, AlertDialog alertDialog) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = radioButton;
        this.f$4 = spinner;
        this.f$5 = spinner2;
        this.f$6 = editText3;
        this.f$7 = linearLayout;
        this.f$8 = spinner3;
        this.f$9 = editText4;
        this.f$10 = linearLayout2;
        this.f$11 = spinner4;
        this.f$12 = editText5;
        this.f$13 = alertDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Order: two edit texts, radio button, two spinners, edit text, layout, spinner, edit
        // text, layout, spinner, edit text, dialog, view.
        this.f$0._lambda$hotspotDialog$139$com_garnotia_mikrotik_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, view);
    }
}
