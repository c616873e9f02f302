/*
 * Passes touches on the router list either to normal scrolling or to a pull gesture tracked by
 * PullGesture, which gets the scaled touch slop and a 44dp distance. It reports pull progress to
 * RouterPicker, starts a scan when a released pull commits, and otherwise resets the views.
 */
package com.garnotia.mikrotik;

import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

final class RouterRefreshView extends ScrollView {
    final RouterPicker picker; final PullGesture gesture;
    RouterRefreshView(MainActivity activity, RouterPicker picker) { super(activity); this.picker = picker;
        gesture = new PullGesture(ViewConfiguration.get(activity).getScaledTouchSlop(), activity.dp(44));
    }
    @Override public boolean dispatchTouchEvent(MotionEvent e) {
        // The gesture is told on each press whether the view is already at the top.
        int action = e.getActionMasked(); if (action == MotionEvent.ACTION_DOWN) gesture.down(e.getX(), e.getY(), !canScrollVertically(-1));
        if (e.getPointerCount() > 1) { boolean was = gesture.pulling; gesture.cancel(); if (was) { picker.pullProgress(0); return true; } }
        if (action == MotionEvent.ACTION_MOVE) { boolean was = gesture.pulling;
            // On the first move that becomes a pull, a copied CANCEL goes to the ScrollView so
            // that it and its children drop the touch.
            if (gesture.move(e.getX(), e.getY())) { if (!was) { MotionEvent cancel = MotionEvent.obtain(e); cancel.setAction(MotionEvent.ACTION_CANCEL); super.dispatchTouchEvent(cancel); cancel.recycle(); }
                picker.pullProgress(gesture.fraction(e.getY())); return true; } }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) { boolean was = gesture.pulling;
            boolean commit = gesture.release(e.getY(), action == MotionEvent.ACTION_CANCEL);
            if (was) { if (commit) picker.scan(); else picker.pullProgress(0); return true; } }
        return super.dispatchTouchEvent(e);
    }
}
