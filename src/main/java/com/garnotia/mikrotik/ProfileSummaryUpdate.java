package com.garnotia.mikrotik;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Refreshes the plan dialog's summary line from its fields. It keeps references to these views for
 * as long as the runnable itself is held.
 */
public final class ProfileSummaryUpdate implements Runnable {
    public final MainActivity activity;
    public final Spinner limit;
    public final TextView summary;
    public final EditText duration;
    public final Spinner expired;
    public final Spinner userMode;

    public ProfileSummaryUpdate(MainActivity activity, Spinner limit, TextView summary, EditText duration, Spinner expired, Spinner userMode) {
        this.activity = activity;
        this.limit = limit;
        this.summary = summary;
        this.duration = duration;
        this.expired = expired;
        this.userMode = userMode;
    }

    @Override
    public final void run() {
        this.activity.updateProfileSummary(this.limit, this.summary, this.duration, this.expired, this.userMode);
    }
}
