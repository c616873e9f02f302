package com.garnotia.mikrotik;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Runnable that passes three spinners, a text view and an edit text to the profile-dialog step. It
 * keeps references to these views for as long as the runnable itself is held.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda215 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ Spinner f$1;
    public final /* synthetic */ TextView f$2;
    public final /* synthetic */ EditText f$3;
    public final /* synthetic */ Spinner f$4;
    public final /* synthetic */ Spinner f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda215(MainActivity mainActivity, Spinner spinner, TextView textView, EditText editText, Spinner spinner2, Spinner spinner3) {
        this.f$0 = mainActivity;
        this.f$1 = spinner;
        this.f$2 = textView;
        this.f$3 = editText;
        this.f$4 = spinner2;
        this.f$5 = spinner3;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Order: first spinner, text view, edit text, then the two remaining spinners.
        this.f$0._lambda$profileDialog$152$com_garnotia_mikrotik_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
