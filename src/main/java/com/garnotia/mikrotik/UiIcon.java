/*
 * Draws a small set of line icons on a canvas, picking the shape from a text key such as "cpu",
 * "nav-home" or "dark mode". Every shape is laid out on a fixed 24 by 24 grid, which draw maps
 * onto the drawable's bounds before choosing a shape. The choice is a chain of exact and substring
 * tests run in order, so the first test that matches wins, and any key that matches none gets a
 * generic card shape. The path helper draws open polylines from flat coordinate lists with the
 * same shared paint.
 */
package com.garnotia.mikrotik;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.Locale;

/**
 * Stateless apart from the key and the colour, so one instance can be drawn any number of times at
 * any size.
 */
final class UiIcon extends Drawable {
    /**
     * Shared by every shape; draw resets its colour, stroke and style on each call, so a fill set
     * by one branch does not carry into the next draw.
     */
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    final String key;
    int color;

    UiIcon(String key, int color) {
        // Lower-casing with a fixed locale keeps the key tests from depending on the device
        // language. A null key throws here.
        this.key = key.toLowerCase(java.util.Locale.US); this.color = color;
    }

    @Override public void draw(Canvas canvas) {
        // Paired with the restore at the end so the translate, scale and rotation never leak into
        // the caller's canvas.
        canvas.save();
        Rect b = getBounds(); canvas.translate(b.left, b.top);
        // With 48 by 48 bounds the scale is 2, so grid point (12,12) lands at the centre, (24,24)
        // from the bounds' corner.
        canvas.scale(b.width() / 24f, b.height() / 24f);
        paint.setColor(color); paint.setStrokeWidth(1.8f); paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND); paint.setStyle(Paint.Style.STROKE);
        // The exact "nav-" tests must come before the substring tests: "nav-home" would otherwise
        // match "home" and "nav-more" would match "more".
        if (key.equals("nav-more")) {
            paint.setStyle(Paint.Style.FILL);
            // Draws three filled dots at x = 5, 12 and 19.
            for (int i = 5; i <= 19; i += 7) canvas.drawCircle(i, 12, 1.8f, paint);
        } else if (key.equals("nav-home")) {
            paint.setStyle(Paint.Style.FILL);
            path(canvas, 2,11,12,2,22,11,19,11,19,22,14,22,14,15,10,15,10,22,5,22,5,11,2,11);
        } else if (key.equals("nav-generate")) {
            // Turns the grid 40 degrees anticlockwise about its centre before tracing the outline;
            // restore undoes this.
            canvas.rotate(-40,12,12); path(canvas,3,6,9,6,10,8,14,8,15,6,21,6,21,18,15,18,14,16,10,16,9,18,3,18,3,6);
        } else if (key.contains("home") || key.contains("dashboard")) { path(canvas,2,11,12,3,22,11); path(canvas,5,10,5,21,10,21,10,15,14,15,14,21,19,21,19,10); }
        else if (key.equals("cpu")) { canvas.drawRect(6,6,18,18,paint); for (float v=8; v<=16; v+=4) {canvas.drawLine(v,2,v,6,paint);canvas.drawLine(v,18,v,22,paint);canvas.drawLine(2,v,6,v,paint);canvas.drawLine(18,v,22,v,paint);} }
        else if (key.equals("memory")) { canvas.drawRect(2,6,22,16,paint); for (int x=5; x<=19; x+=5) {canvas.drawRect(x,9,x+2,13,paint);canvas.drawLine(x,16,x,20,paint);} }
        else if (key.equals("port")) { path(canvas,3,3,21,3,21,17,16,17,16,22,8,22,8,17,3,17,3,3); for (int x=10;x<=14;x+=2)canvas.drawLine(x,16,x,21,paint); }
        else if (key.contains("eye")) { canvas.drawOval(2,6,22,18,paint); canvas.drawCircle(12,12,3,paint); }
        else if (key.contains("email")) { canvas.drawRect(3,5,21,19,paint); path(canvas,3,5,12,13,21,5); }
        else if (key.contains("phone")) { canvas.drawRoundRect(5,2,19,22,3,3,paint); path(canvas,8,5,10,8,13,11,16,13,18,16); canvas.drawLine(9,4,12,7,paint); canvas.drawLine(17,15,20,18,paint); }
        else if (key.contains("expired")) { canvas.drawCircle(12,12,9,paint); path(canvas,12,6,12,12,16,15); }
        else if (key.contains("reboot")) { canvas.drawArc(4,4,20,20,-70,295,false,paint); path(canvas,3,6,4,12,10,10); }
        else if (key.contains("shutdown")) { canvas.drawArc(4,4,20,21,-50,280,false,paint); path(canvas,12,2,12,12); }
        else if (key.contains("password")) { canvas.drawRoundRect(4,10,20,22,2,2,paint); canvas.drawArc(7,2,17,16,180,180,false,paint); path(canvas,12,14,12,18); }
        else if (key.contains("settings")) { canvas.drawCircle(12,12,4,paint); for (int i=0;i<8;i++){double a=i*Math.PI/4;canvas.drawLine(12+(float)Math.cos(a)*7,12+(float)Math.sin(a)*7,12+(float)Math.cos(a)*10,12+(float)Math.sin(a)*10,paint);} }
        else if (key.contains("active") || key.contains("users") || key.contains("account")) { canvas.drawCircle(12,7,3,paint); canvas.drawArc(6,12,18,24,180,180,false,paint); if (!key.contains("account")) { canvas.drawCircle(4,9,2,paint); canvas.drawCircle(20,9,2,paint); canvas.drawArc(0,14,8,23,180,110,false,paint); canvas.drawArc(16,14,24,23,250,110,false,paint); } }
        else if (key.contains("profile")) { for (int y=5;y<=17;y+=6){canvas.drawOval(4,y-2,20,y+3,paint);path(canvas,4,y,4,y+3);path(canvas,20,y,20,y+3);} }
        else if (key.contains("print")) { canvas.drawRoundRect(3,9,21,18,2,2,paint); canvas.drawRect(7,3,17,9,paint); canvas.drawRect(7,15,17,22,paint); canvas.drawPoint(17,12,paint); }
        else if (key.contains("portal")) { canvas.drawRoundRect(2,3,22,17,2,2,paint); path(canvas,12,17,12,22); path(canvas,7,22,17,22); }
        else if (key.contains("lan") || key.contains("network") || key.contains("pppoe")) { canvas.drawRect(9,2,15,8,paint); path(canvas,12,8,12,13,4,13,4,17); path(canvas,12,13,20,13,20,17); canvas.drawRect(1,17,7,23,paint); canvas.drawRect(17,17,23,23,paint); }
        else if (key.contains("log out")) { path(canvas,10,3,3,3,3,21,10,21); path(canvas,9,12,22,12,17,7); path(canvas,22,12,17,17); }
        else if (key.contains("mode")) { if (key.contains("dark")) { canvas.drawCircle(12,12,8,paint); paint.setStyle(Paint.Style.FILL); paint.setColorFilter(null); paint.setColor(color); canvas.drawCircle(15,9,7,paint); } else { canvas.drawCircle(12,12,5,paint); for (int i=0;i<8;i++){double a=i*Math.PI/4;canvas.drawLine(12+(float)Math.cos(a)*8,12+(float)Math.sin(a)*8,12+(float)Math.cos(a)*10,12+(float)Math.sin(a)*10,paint);} } }
        else if (key.contains("about")) { canvas.drawCircle(12,12,10,paint); path(canvas,12,11,12,18); canvas.drawPoint(12,6,paint); }
        else if (key.contains("more")) { for (int y=3;y<=14;y+=11) for (int x=3;x<=14;x+=11) canvas.drawRoundRect(x,y,x+7,y+7,1,1,paint); }
        else { canvas.drawRoundRect(2,5,22,19,2,2,paint); for (int y=7;y<19;y+=4) canvas.drawLine(15,y,15,y+1,paint); }
        // Undoes the save above. The dark-mode branch switches the paint to fill, but the next
        // draw resets the style.
        canvas.restore();
    }

    /**
     * Values are x,y pairs: the first pair is the start and each later pair adds a line. An odd
     * count throws an index error, and fewer than two values throws too. The line stays open
     * unless the last pair repeats the first. For example, (12,2,12,12) is one vertical stroke.
     */
    void path(Canvas canvas, float... values) {
        Path p = new Path(); p.moveTo(values[0], values[1]);
        for (int i=2; i<values.length; i+=2) p.lineTo(values[i], values[i+1]);
        canvas.drawPath(p, paint);
    }
    /** Kept in the colour, which each draw sets on the paint. */
    @Override public void setAlpha(int alpha) { paint.setAlpha(alpha); color = (color & 0xFFFFFF) | (alpha << 24); }
    /**
     * Stored on the paint, so it applies to every shape drawn afterwards.
     */
    @Override public void setColorFilter(android.graphics.ColorFilter colorFilter) { paint.setColorFilter(colorFilter); }
    /**
     * Shapes cover only part of the bounds and the colour can carry alpha, so the drawable always
     * reports itself as translucent.
     */
    @Override public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}
