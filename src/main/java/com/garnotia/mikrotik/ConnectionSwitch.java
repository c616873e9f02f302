package com.garnotia.mikrotik;

import java.util.concurrent.CountDownLatch;

/**
 * Runs on the UI thread once a new connection has signed in: makes it the activity's router. The
 * exception array and the latch are the same instances the connecting thread holds, so an
 * exception stored in the array, or the countDown, is seen by that thread waiting on the latch.
 */
public final class ConnectionSwitch implements Runnable {
    public final MainActivity activity;
    public final BusyOverlay overlay;
    public final int attempt;
    public final MainActivity.RouterOS client;
    public final RuntimeException[] error;
    public final CountDownLatch latch;

    public ConnectionSwitch(MainActivity activity, BusyOverlay overlay, int attempt, MainActivity.RouterOS client, RuntimeException[] error, CountDownLatch latch) {
        this.activity = activity;
        this.overlay = overlay;
        this.attempt = attempt;
        this.client = client;
        this.error = error;
        this.latch = latch;
    }

    @Override
    public final void run() {
        this.activity.switchConnection(this.overlay, this.attempt, this.client, this.error, this.latch);
    }
}
