/*
 * Adds touch ripples to views. `wrap` places a background inside a partly transparent white
 * `RippleDrawable`, unless it is already a ripple. The `Button` and `ImageButton` subclasses route
 * every `setBackground` through `wrap`. `card` instead sets a ripple foreground clipped to a
 * rounded mask.
 */
package com.garnotia.mikrotik;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;

final class PressFeedback {
    static Drawable wrap(Drawable content) {
        // Returning existing ripples unchanged avoids nesting one ripple inside another.
        if (content instanceof RippleDrawable) return content;
        int ripple = 0x55FFFFFF; 
        return new RippleDrawable(ColorStateList.valueOf(ripple), content, null);
    }

    static final class Button extends android.widget.Button {
        Button(Context c) { super(c); } @Override public void setBackground(Drawable d){ super.setBackground(wrap(d)); }
    }

    static final class ImageButton extends android.widget.ImageButton {
        ImageButton(Context c) { super(c); } @Override public void setBackground(Drawable d){ super.setBackground(wrap(d)); }
    }

    static void card(View view) {
        GradientDrawable mask = new GradientDrawable(); mask.setColor(Color.WHITE);
        mask.setCornerRadius(14 * view.getResources().getDisplayMetrics().density);
        // With no content layer, the white mask only limits the ripple to a 14dp rounded
        // rectangle.
        view.setForeground(new RippleDrawable(ColorStateList.valueOf(0x5540D5AC), null, mask));
    }
}
