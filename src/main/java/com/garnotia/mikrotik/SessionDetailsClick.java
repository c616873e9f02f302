/*
 * On a click, opens MainActivity.showSessionDetails for one active session and its voucher record,
 * passing the byte figures stored at construction and the clicked view.
 */
package com.garnotia.mikrotik;

import android.view.View;

/**
 * An active session card: shows the details of the session and its voucher.
 */
public final class SessionDetailsClick implements View.OnClickListener {
    public final MainActivity activity;
    public final MainActivity.Record session;
    public final MainActivity.Record user;
    /**
     * Fixed when the listener is built, so a click shows these figures, not counters loaded later.
     */
    public final long bytes;
    public final long limitBytes;

    public SessionDetailsClick(MainActivity activity, MainActivity.Record session, MainActivity.Record user, long bytes, long limitBytes) {
        this.activity = activity;
        this.session = session;
        this.user = user;
        this.bytes = bytes;
        this.limitBytes = limitBytes;
    }

    @Override
    public final void onClick(View view) {
        this.activity.showSessionDetails(this.session, this.user, this.bytes, this.limitBytes, view);
    }
}
