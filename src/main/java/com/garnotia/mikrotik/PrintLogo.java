/*
 * Manages the logo printed on receipts. `importImage` downscales a chosen image and stores it as a
 * PNG in the app's files directory. `load` returns it unless the show-logo preference is off.
 * `ornament` draws a decorative black border with mirrored vine-and-leaf corners onto a canvas.
 */
package com.garnotia.mikrotik;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

final class PrintLogo {
    static final int PICK = 904;
    static File file(MainActivity a) { return new File(a.getFilesDir(), "print-logo.png"); }
    static void importImage(MainActivity a, Uri uri) throws IOException {
        // A bounds-only decode reads the dimensions without allocating pixels. Unreadable input
        // leaves the width and height below 1.
        BitmapFactory.Options bounds = new BitmapFactory.Options(); bounds.inJustDecodeBounds = true;
        try (InputStream in = a.getContentResolver().openInputStream(uri)) { BitmapFactory.decodeStream(in, null, bounds); }
        if (bounds.outWidth < 1 || bounds.outHeight < 1) throw new IOException("Choose a PNG or JPEG image.");
        // The sample size doubles until both scaled sides are at most 1024, so 3000×2000 gets 4
        // and decodes near 750×500.
        BitmapFactory.Options options = new BitmapFactory.Options(); options.inSampleSize = 1;
        while (bounds.outWidth / options.inSampleSize > 1024 || bounds.outHeight / options.inSampleSize > 1024) options.inSampleSize *= 2;
        options.inJustDecodeBounds = false;
        Bitmap image;
        try (InputStream in = a.getContentResolver().openInputStream(uri)) { image = BitmapFactory.decodeStream(in, null, options); }
        if (image == null) throw new IOException("Image could not be read.");
        // Writing to a temporary file and then renaming keeps the existing logo if encoding or
        // saving fails.
        File temp = new File(a.getFilesDir(), "print-logo-new.png");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            if (!image.compress(Bitmap.CompressFormat.PNG, 100, out)) throw new IOException("Image could not be saved.");
        } finally { image.recycle(); }
        if (!temp.renameTo(file(a))) throw new IOException("Could not save logo. Existing logo was kept.");
        // Importing a logo turns display back on.
        a.prefs().edit().putBoolean("print_logo_show", true).apply();
    }
    static Bitmap load(MainActivity a) {
        if (!a.prefs().getBoolean("print_logo_show", true)) return null;
        // `decodeFile` returns null when the file is missing or unreadable, so callers must handle
        // null.
        File f = file(a); return BitmapFactory.decodeFile(f.getPath());
    }
    static void ornament(Canvas canvas, int width, int height) {
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG); line.setColor(Color.BLACK); line.setStrokeWidth(2); line.setStyle(Paint.Style.STROKE);
        // Two nested rectangles are inset 5 and 10 pixels from the edges.
        canvas.drawRect(5,5,width-5,height-5,line); canvas.drawRect(10,10,width-10,height-10,line);
        // Each pass moves the origin to one corner and mirrors the axes toward the inside, so one
        // vine shape serves all four corners.
        for (int i=0;i<4;i++) { canvas.save(); canvas.translate(i%2==0?5:width-5, i<2?5:height-5); canvas.scale(i%2==0?1:-1, i<2?1:-1);
            Path vine=new Path(); vine.moveTo(0,55); vine.cubicTo(28,42,2,16,47,6); canvas.drawPath(vine,line);
            // Each leaf is filled, then the paint switches back to stroke for the next vine and
            // the next corner.
            for(int j=0;j<4;j++){ float x=9+j*7,y=37-j*8; Path leaf=new Path(); leaf.moveTo(x,y); leaf.cubicTo(x-16,y-2,x-9,y-19,x,y-5); leaf.cubicTo(x+15,y-19,x+17,y-2,x,y); line.setStyle(Paint.Style.FILL); canvas.drawPath(leaf,line); line.setStyle(Paint.Style.STROKE);} canvas.restore(); }
    }
}
