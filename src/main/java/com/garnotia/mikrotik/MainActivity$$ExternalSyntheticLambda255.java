package com.garnotia.mikrotik;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Click listener that forwards twelve captured values and then the clicked view. The first
 * forwarded value is another click listener, passed through unchanged.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda255 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ View.OnClickListener f$1;
    /**
     * Fields are declared out of numeric order, with f$10..f$12 before f$2. Only the constructor
     * order and the forwarding order below must agree.
     */
    public final /* synthetic */ Spinner f$10;
    public final /* synthetic */ Spinner f$11;
    public final /* synthetic */ Spinner f$12;
    public final /* synthetic */ Spinner f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ EditText f$4;
    public final /* synthetic */ EditText f$5;
    public final /* synthetic */ EditText f$6;
    public final /* synthetic */ Spinner f$7;
    public final /* synthetic */ CheckBox f$8;
    public final /* synthetic */ Spinner f$9;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda255(MainActivity mainActivity, View.OnClickListener onClickListener, Spinner spinner, String str, EditText editText, EditText editText2, EditText editText3, Spinner spinner2, CheckBox checkBox, Spinner spinner3, Spinner spinner4, Spinner spinner5, Spinner spinner6) {
        this.f$0 = mainActivity;
        this.f$1 = onClickListener;
        this.f$2 = spinner;
        this.f$3 = str;
        this.f$4 = editText;
        this.f$5 = editText2;
        this.f$6 = editText3;
        this.f$7 = spinner2;
        this.f$8 = checkBox;
        this.f$9 = spinner3;
        this.f$10 = spinner4;
        this.f$11 = spinner5;
        this.f$12 = spinner6;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Order: listener, spinner, string, three edit texts, spinner, checkbox, four spinners,
        // then the view.
        this.f$0._lambda$portalThemePage$256$com_garnotia_mikrotik_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, view);
    }
}
