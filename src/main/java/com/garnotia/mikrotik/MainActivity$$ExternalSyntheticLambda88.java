package com.garnotia.mikrotik;

import java.util.concurrent.CountDownLatch;

/**
 * Runnable for the connect step. The exception array and the latch are the same instances the
 * creator holds. An exception stored in the array, or a countDown made by the target, is therefore
 * visible to a thread waiting on that latch.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda88 implements Runnable {
    public final /* synthetic */ MainActivity f$0;
    public final /* synthetic */ BusyOverlay f$1;
    public final /* synthetic */ int f$2;
    public final /* synthetic */ MainActivity.RouterOS f$3;
    public final /* synthetic */ RuntimeException[] f$4;
    public final /* synthetic */ CountDownLatch f$5;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda88(MainActivity mainActivity, BusyOverlay busyOverlay, int i, MainActivity.RouterOS routerOS, RuntimeException[] runtimeExceptionArr, CountDownLatch countDownLatch) {
        this.f$0 = mainActivity;
        this.f$1 = busyOverlay;
        this.f$2 = i;
        this.f$3 = routerOS;
        this.f$4 = runtimeExceptionArr;
        this.f$5 = countDownLatch;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.f$0._lambda$connect$55$com_garnotia_mikrotik_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5);
    }
}
