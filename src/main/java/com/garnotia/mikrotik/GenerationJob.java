package com.garnotia.mikrotik;

import android.widget.Button;

/**
 * The voucher generation job, run by VoucherJobService. The ints and the long are copied at
 * construction, so later changes at the creation site are not seen.
 */
public final class GenerationJob implements Runnable {
    public final MainActivity activity;
    public final int count;
    public final long limitBytes;
    public final BusyOverlay overlay;
    public final Button generate;
    public final String profile;
    public final String server;
    public final String prefix;
    public final String characters;
    public final int length;
    public final String loginMode;
    public final String comment;
    public final String note;

    public GenerationJob(MainActivity activity, int count, String profile, String server, String prefix, String characters, int length, String loginMode, String comment, String note, long limitBytes, BusyOverlay overlay, Button generate) {
        this.activity = activity;
        this.count = count;
        this.profile = profile;
        this.server = server;
        this.prefix = prefix;
        this.characters = characters;
        this.length = length;
        this.loginMode = loginMode;
        this.comment = comment;
        this.note = note;
        this.limitBytes = limitBytes;
        this.overlay = overlay;
        this.generate = generate;
    }

    @Override
    public final void run() {
        this.activity.generateVouchers(this.count, this.profile, this.server, this.prefix, this.characters, this.length, this.loginMode, this.comment, this.note, this.limitBytes, this.overlay, this.generate);
    }
}
