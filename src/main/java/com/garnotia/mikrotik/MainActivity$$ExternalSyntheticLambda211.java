package com.garnotia.mikrotik;

import android.content.DialogInterface;
import android.widget.Button;

/**
 * Dialog button listener that forwards eight captured values, then the dialog and the index of the
 * pressed button.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda211 implements DialogInterface.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ String f$1;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ int f$5;
    public final /* synthetic */ int f$6;
    public final /* synthetic */ long f$7;
    public final /* synthetic */ Button f$8;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda211(MainActivity mainActivity, String str, String str2, String str3, String str4, int i, int i2, long j, Button button) {
        this.f$0 = mainActivity;
        this.f$1 = str;
        this.f$2 = str2;
        this.f$3 = str3;
        this.f$4 = str4;
        this.f$5 = i;
        this.f$6 = i2;
        // The long is copied at construction; later changes at the creation site do not reach it.
        this.f$7 = j;
        this.f$8 = button;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Order matches the constructor: four strings, two ints, the long, the button, then the
        // two dialog arguments.
        this.f$0._lambda$generatorPage$111$com_garnotia_mikrotik_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, dialogInterface, i);
    }
}
