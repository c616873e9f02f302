package com.garnotia.mikrotik;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Checkbox listener that forwards six captured values, then the toggled button and its new checked
 * state.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda204 implements CompoundButton.OnCheckedChangeListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ TextView f$2;
    public final /* synthetic */ LinearLayout f$3;
    /**
     * The creator holds this same boolean array instance, so element writes made by either side
     * are seen by the other across toggles.
     */
    public final /* synthetic */ boolean[] f$4;
    public final /* synthetic */ LinearLayout f$5;
    public final /* synthetic */ CheckBox f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda204(MainActivity mainActivity, String str, TextView textView, LinearLayout linearLayout, boolean[] zArr, LinearLayout linearLayout2, CheckBox checkBox) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = textView;
        this.f$3 = linearLayout;
        this.f$4 = zArr;
        this.f$5 = linearLayout2;
        this.f$6 = checkBox;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean z) {
        // The toggled button and its state always come last, after the captured values.
        this.f$0._lambda$pppPage$177$com_garnotia_mikrotik_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, compoundButton, z);
    }
}
