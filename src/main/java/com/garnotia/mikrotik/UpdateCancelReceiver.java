package com.garnotia.mikrotik;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Receives the Cancel action directly from the Android update notification. */
public final class UpdateCancelReceiver extends BroadcastReceiver {
    /**
     * Runs on the main thread and hands the cancel to AppUpdater.
     */
    @Override public void onReceive(Context context, Intent intent) {
        AppUpdater.cancelFromNotification();
    }
}
