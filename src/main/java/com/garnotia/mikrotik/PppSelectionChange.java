/*
 * Forwards each checked-state change of a PPPoE subscription card's checkbox to
 * MainActivity.pppSelectionChanged, with the name, count label, bar, card, checkbox and selection
 * flags captured at construction; the listener holds no logic of its own.
 */
package com.garnotia.mikrotik;

import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A PPPoE subscription card's checkbox: adds or removes the subscription from the selection.
 */
public final class PppSelectionChange implements CompoundButton.OnCheckedChangeListener {
    public final MainActivity activity;
    public final String name;
    public final TextView count;
    public final LinearLayout bar;
    /**
     * Held by reference, so whatever the activity writes into this array during one call is seen
     * by later calls.
     */
    public final boolean[] selecting;
    public final LinearLayout card;
    public final CheckBox pick;

    public PppSelectionChange(MainActivity activity, String name, TextView count, LinearLayout bar, boolean[] selecting, LinearLayout card, CheckBox pick) {
        this.activity = activity;
        this.name = name;
        this.count = count;
        this.bar = bar;
        this.selecting = selecting;
        this.card = card;
        this.pick = pick;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        this.activity.pppSelectionChanged(this.name, this.count, this.bar, this.selecting, this.card, this.pick, button, checked);
    }
}
