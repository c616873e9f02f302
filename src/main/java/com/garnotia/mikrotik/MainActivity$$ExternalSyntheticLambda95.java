package com.garnotia.mikrotik;

import android.view.View;

/**
 * Click listener for the active page that forwards two records and two longs, with the clicked
 * view last.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda95 implements View.OnClickListener {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ MainActivity.Record f$1;
    public final /* synthetic */ MainActivity.Record f$2;
    /**
     * The longs are copied at construction. The records are shared references, so changes to those
     * objects are seen at click time.
     */
    public final /* synthetic */ long f$3;
    public final /* synthetic */ long f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda95(MainActivity mainActivity, MainActivity.Record record, MainActivity.Record record2, long j, long j2) {
        this.f$0 = mainActivity;
        this.f$1 = record;
        this.f$2 = record2;
        this.f$3 = j;
        this.f$4 = j2;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        this.f$0._lambda$activePage$131$com_garnotia_mikrotik_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, view);
    }
}
