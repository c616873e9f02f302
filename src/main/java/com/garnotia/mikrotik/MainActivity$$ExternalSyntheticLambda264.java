package com.garnotia.mikrotik;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Click listener that forwards a captured click listener, a string, three edit texts, a spinner, a
 * checkbox and four spinners, then the clicked view. It has no spinner between the listener and
 * the string, unlike the twelve-value theme listener.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda264 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ View.OnClickListener f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ Spinner f$6;
    public final /* synthetic */ CheckBox f$7;
    public final /* synthetic */ Spinner f$8;
    public final /* synthetic */ Spinner f$9;
    public final /* synthetic */ Spinner f$10;
    public final /* synthetic */ Spinner f$11;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda264(MainActivity mainActivity, View.OnClickListener onClickListener, String str, EditText editText, EditText editText2, EditText editText3, Spinner spinner, CheckBox checkBox, Spinner spinner2, Spinner spinner3, Spinner spinner4, Spinner spinner5) {
        this.f$0 = mainActivity;
        this.f$1 = onClickListener;
        this.f$2 = str;
        this.f$3 = editText;
        this.f$4 = editText2;
        this.f$5 = editText3;
        this.f$6 = spinner;
        this.f$7 = checkBox;
        this.f$8 = spinner2;
        this.f$9 = spinner3;
        this.f$10 = spinner4;
        this.f$11 = spinner5;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // The passed listener is forwarded as-is, and the clicked view is always the last
        // argument.
        this.f$0._lambda$portalThemePage$254$com_garnotia_mikrotik_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, view);
    }
}
