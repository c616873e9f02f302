/*
 * Makes an eye-icon button that switches an EditText between masked and plain text. create masks
 * the field first and shows a struck-through eye. Each click flips the field's transformation
 * method, restores the cursor, and swaps in a new Eye drawable whose open flag matches the new
 * state. Eye draws its outline in a 24-unit box scaled to its bounds.
 */
package com.garnotia.mikrotik;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.RippleDrawable;
import android.text.method.PasswordTransformationMethod;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

final class PasswordToggle {
    static ImageButton create(final MainActivity activity, final EditText field) {
        ImageButton button = new PressFeedback.ImageButton(activity);
        button.setPadding(activity.dp(14), activity.dp(14), activity.dp(14), activity.dp(14));
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x5540D5AC),
                null, new ColorDrawable(Color.WHITE)));
        // The field starts masked, which matches the struck-through icon set on the next line.
        field.setTransformationMethod(PasswordTransformationMethod.getInstance());
        button.setImageDrawable(new Eye(activity.MUTED, false));
        button.setContentDescription("Show password");
        button.setOnClickListener(v -> {
            int start = field.getSelectionStart(), end = field.getSelectionEnd();
            // A non-null transformation means the field is currently masked. In that case the
            // click removes the mask, and otherwise it masks the field again.
            boolean visible = field.getTransformationMethod() != null;
            field.setTransformationMethod(visible ? null : PasswordTransformationMethod.getInstance());
            // Changing the transformation method can move the cursor, so the old selection is put
            // back. It is clamped to the text length, and skipped when there was no selection
            // (negative values).
            if (start >= 0 && end >= 0)
                field.setSelection(Math.min(start, field.length()), Math.min(end, field.length()));
            // The eye is open when the text has just become visible, and the description then
            // offers to hide it.
            button.setImageDrawable(new Eye(activity.MUTED, visible));
            button.setContentDescription(visible ? "Hide password" : "Show password");
        });
        return button;
    }

    /**
     * A fresh instance is created on every toggle, so open never has to change after construction.
     */
    static final class Eye extends Drawable {
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        final boolean open;

        Eye(int color, boolean open) {
            this.paint.setColor(color);
            this.open = open;
            this.paint.setStyle(Paint.Style.STROKE);
            // The stroke width is in the 24-unit space. The canvas scale in draw makes it grow
            // with the button.
            this.paint.setStrokeWidth(1.8f);
            this.paint.setStrokeCap(Paint.Cap.ROUND);
            this.paint.setStrokeJoin(Paint.Join.ROUND);
        }

        @Override public void draw(Canvas canvas) {
            Rect b = getBounds();
            canvas.save();
            canvas.translate(b.left, b.top);
            // Maps the 24×24 design grid onto the bounds. A non-square bound stretches the eye.
            canvas.scale(b.width() / 24f, b.height() / 24f);
            Path eye = new Path();
            eye.moveTo(2, 12); eye.cubicTo(7, 4, 17, 4, 22, 12); eye.cubicTo(17, 20, 7, 20, 2, 12);
            canvas.drawPath(eye, paint);
            canvas.drawCircle(12, 12, 3, paint);
            // Strike through the eye while the password is hidden
            if (!open) canvas.drawLine(3, 3, 21, 21, paint);
            canvas.restore();
        }

        @Override public int getIntrinsicWidth() { return 24; }
        @Override public int getIntrinsicHeight() { return 24; }
        @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); invalidateSelf(); }
        @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); invalidateSelf(); }
        /**
         * Only the stroked lines are painted and the rest stays transparent, so the drawable
         * reports translucent.
         */
        @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
    }
}
