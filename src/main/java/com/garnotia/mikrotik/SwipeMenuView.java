/*
 * Scrolls its content vertically while letting a leftward horizontal swipe slide it off-screen and
 * run dismiss. Touch handling decides for each gesture between scrolling and dragging. settle then
 * animates either back to rest or fully left, and closing blocks touches until that animation
 * ends.
 */
package com.garnotia.mikrotik;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

final class SwipeMenuView extends android.widget.ScrollView {
    final int slop;
    boolean dragging;
    boolean vertical;
    boolean closing;
    float startX;
    float startY;
    float startTranslation;
    Runnable dismiss;

    SwipeMenuView(Context context) {
        super(context);
        slop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (closing) return true;
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            animate().cancel();
            startTranslation = getTranslationX();
            startX = event.getRawX();
            startY = event.getRawY();
            dragging = false;
            vertical = false;
        }
        float dx = event.getRawX() - startX;
        float dy = event.getRawY() - startY;
        // A second finger locks the gesture as a non-swipe, and an active drag snaps back.
        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            vertical = true;
            if (dragging) {
                settle(false);
                dragging = false;
                return true;
            }
        }
        if (action == MotionEvent.ACTION_MOVE && !dragging && !vertical) {
            if (Math.abs(dy) > slop && Math.abs(dy) >= Math.abs(dx)) vertical = true;
            else if (dx < -2 * slop && -dx > Math.abs(dy) * 1.5f) {
                dragging = true;
                MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
            }
        }
        if (!dragging) return super.dispatchTouchEvent(event);
        // Translation is clamped at zero so the view never moves right of its rest position.
        if (action == MotionEvent.ACTION_MOVE) setTranslationX(Math.round(Math.min(0, startTranslation + dx)));
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            // Example: with slop 24 px, width 1080 px and density 3, the limit is max(72,
            // min(237.6, 216)) = 216 px. Only a release at least that far left closes the view.
            float limit = Math.max(3 * slop, Math.min(getWidth() * 0.22f, 72 * getResources().getDisplayMetrics().density));
            settle(action == MotionEvent.ACTION_UP && startTranslation + dx <= -limit);
        }
        return true;
    }

    void settle(boolean close) {
        closing = close;
        animate().translationX(close ? -getWidth() : 0).setDuration(180).withEndAction(() -> {
            if (close && dismiss != null) dismiss.run();
            closing = false;
        }).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        animate().cancel();
        super.onDetachedFromWindow();
    }
}
