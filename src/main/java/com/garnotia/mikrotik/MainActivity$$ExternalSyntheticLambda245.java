package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Click listener for the new-subscription dialog. It holds five edit texts, a spinner, a button
 * and the dialog itself, and forwards them with the clicked view.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda245 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ Spinner f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ Button f$7;
    public final /* synthetic */ AlertDialog f$8;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda245(MainActivity mainActivity, EditText editText, EditText editText2, EditText editText3, Spinner spinner, EditText editText4, EditText editText5, Button button, AlertDialog alertDialog) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = editText3;
        this.f$4 = spinner;
        this.f$5 = editText4;
        this.f$6 = editText5;
        this.f$7 = button;
        this.f$8 = alertDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Argument order is the constructor's order with the clicked view appended. The spinner
        // sits fourth, between the third and fourth edit texts, so inserting a value there shifts
        // every later slot.
        this.f$0._lambda$pppNewSubscription$218$com_garnotia_mikrotik_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, view);
    }
}
