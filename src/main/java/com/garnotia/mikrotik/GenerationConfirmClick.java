package com.garnotia.mikrotik;

import android.content.DialogInterface;
import android.widget.Button;

/**
 * The GENERATE button of the generator's confirmation dialog: starts the voucher job with the
 * checked form values.
 */
public final class GenerationConfirmClick implements DialogInterface.OnClickListener {
    public final MainActivity activity;
    public final String profile;
    public final String server;
    public final String prefix;
    public final String options;
    public final int count;
    public final int length;
    public final long limitBytes;
    public final Button generate;

    public GenerationConfirmClick(MainActivity activity, String profile, String server, String prefix, String options, int count, int length, long limitBytes, Button generate) {
        this.activity = activity;
        this.profile = profile;
        this.server = server;
        this.prefix = prefix;
        this.options = options;
        this.count = count;
        this.length = length;
        // The long is copied at construction; later changes at the creation site do not reach it.
        this.limitBytes = limitBytes;
        this.generate = generate;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.activity.startGeneration(this.profile, this.server, this.prefix, this.options, this.count, this.length, this.limitBytes, this.generate, dialog, which);
    }
}
