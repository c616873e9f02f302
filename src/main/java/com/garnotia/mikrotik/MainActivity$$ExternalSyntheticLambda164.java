package com.garnotia.mikrotik;

import android.widget.Button;

/**
 * Runnable that holds twelve values taken at construction and hands them to the activity's
 * generate step when run. The ints and the long are copied at construction, so later changes at
 * the creation site are not seen.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda164 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ int f$1;
    public final /* synthetic */ long f$10;
    public final /* synthetic */ BusyOverlay f$11;
    public final /* synthetic */ Button f$12;
    public final /* synthetic */ String f$2;
    public final /* synthetic */ String f$3;
    public final /* synthetic */ String f$4;
    public final /* synthetic */ String f$5;
    public final /* synthetic */ int f$6;
    public final /* synthetic */ String f$7;
    public final /* synthetic */ String f$8;
    public final /* synthetic */ String f$9;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda164(MainActivity mainActivity, int i, String str, String str2, String str3, String str4, int i2, String str5, String str6, String str7, long j, BusyOverlay busyOverlay, Button button) {
        this.f$0 = mainActivity;
        this.f$1 = i;
        this.f$2 = str;
        this.f$3 = str2;
        this.f$4 = str3;
        this.f$5 = str4;
        this.f$6 = i2;
        this.f$7 = str5;
        this.f$8 = str6;
        this.f$9 = str7;
        this.f$10 = j;
        this.f$11 = busyOverlay;
        this.f$12 = button;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Arguments go in f$1..f$12 order, which is the constructor's parameter order, not the
        // field declaration order.
        this.f$0._lambda$generate$122$com_garnotia_mikrotik_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12);
    }
}
