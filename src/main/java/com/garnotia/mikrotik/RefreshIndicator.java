package com.garnotia.mikrotik;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.widget.Button;

/**
 * Shows that a refresh runs: an icon-only button spins, a text button reads REFRESHING… until
 * stop. The button's tag keeps {iconOnly, label, animator}. UI thread only.
 */
final class RefreshIndicator {
    static void attach(MainActivity a, Button button, boolean iconOnly) {
        button.setTag(new Object[] { iconOnly, button.getText(), null });
    }

    static void start(MainActivity a, Button button) {
        Object[] state = state(button);
        if ((Boolean) state[0]) {
            ObjectAnimator spin = ObjectAnimator.ofFloat(button, "rotation", 0f, 360f);
            spin.setDuration(900); spin.setRepeatCount(ValueAnimator.INFINITE); spin.start();
            state[2] = spin;
        } else button.setText(a.ui("REFRESHING…"));
    }

    /** Safe without a start. */
    static void stop(MainActivity a, Button button) {
        Object[] state = state(button);
        if (state[2] != null) ((ObjectAnimator) state[2]).cancel();
        state[2] = null;
        button.setRotation(0f);
        if (!(Boolean) state[0]) button.setText((CharSequence) state[1]);
    }

    static Object[] state(Button button) {
        if (!(button.getTag() instanceof Object[])) attach(null, button, false);
        return (Object[]) button.getTag();
    }
}
