package com.garnotia.mikrotik;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

/**
 * Click listener for the generator page that forwards ten captured views and the clicked view. The
 * views are held by reference, so their state at click time, not at construction, is what the
 * target receives.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda32 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ EditText f$1;
    public final /* synthetic */ EditText f$2;
    public final /* synthetic */ LinearLayout f$3;
    public final /* synthetic */ Spinner f$4;
    public final /* synthetic */ Spinner f$5;
    public final /* synthetic */ Spinner f$6;
    public final /* synthetic */ Spinner f$7;
    public final /* synthetic */ EditText f$8;
    public final /* synthetic */ Spinner f$9;
    public final /* synthetic */ Button f$10;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda32(MainActivity mainActivity, EditText editText, EditText editText2, LinearLayout linearLayout, Spinner spinner, Spinner spinner2, Spinner spinner3, Spinner spinner4, EditText editText3, Spinner spinner5, Button button) {
        this.f$0 = mainActivity;
        this.f$1 = editText;
        this.f$2 = editText2;
        this.f$3 = linearLayout;
        this.f$4 = spinner;
        this.f$5 = spinner2;
        this.f$6 = spinner3;
        this.f$7 = spinner4;
        this.f$8 = editText3;
        this.f$9 = spinner5;
        this.f$10 = button;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Order: two edit texts, layout, four spinners, edit text, spinner, button, view.
        this.f$0._lambda$generatorPage$112$com_garnotia_mikrotik_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, view);
    }
}
