/*
 * Builds a printable voucher slip for one user record as a bitmap sized for a thermal printer, and
 * shows it in a preview dialog. Small helpers turn record fields into display text: the cleaned
 * password, the login mode, the data limit and a price looked up by profile name. render reads the
 * print preferences (style, compact mode, paper width, offsets) and measures every row with
 * StaticLayout before creating the bitmap. It then draws the logo, the rows, the frame and, for
 * rounded styles, the corner ornaments. The measuring pass and the drawing pass must use the same
 * widths and paddings.
 */
package com.garnotia.mikrotik;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.widget.ImageView;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class VoucherSlip {
    static int style(MainActivity ui) {
        // Clamps the stored style into 0..3, so a saved 5 becomes 3. In render, odd styles add
        // table lines and styles 2 and 3 add the rounded ornaments.
        return Math.max(0, Math.min(3, ui.prefs().getInt("print_style_v3", 0)));
    }

    static boolean compact(MainActivity ui) {
        return ui.prefs().getBoolean("print_compact", true);
    }

    static String printablePassword(String password) {
        String value = password == null ? "" : password.trim();
        // Placeholder values such as "none", "null" or "undefined" are printed as blank.
        String marker = value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
        return value.isEmpty() || marker.isEmpty() || marker.equals("none") || marker.equals("null") || marker.equals("undefined") ? "" : value;
    }

    static boolean usernameOnly(MainActivity.Record user) {
        String comment = user.get("comment", "");
        // Markers in the comment decide the mode first. Without one, a blank password or a
        // password equal to the username counts as username-only.
        if (comment.contains("sc-login-mode=username-only")) return true;
        if (comment.contains("sc-login-mode=username-password")) return false;
        String username = user.get("name", "").trim();
        String password = printablePassword(user.get("password", ""));
        return password.isEmpty() || password.equals(username);
    }

    static String displayPassword(MainActivity.Record user) {
        return usernameOnly(user) ? "" : printablePassword(user.get("password", ""));
    }

    static String generatedPassword(String accessMode, String numericPassword, String username) {
        // In "Username & Password" mode the username itself is returned as the password. Otherwise
        // the numeric password is returned, or "" when it is null.
        return "Username & Password".equals(accessMode) ? username : (numericPassword == null ? "" : numericPassword);
    }

    static String usernamePasswordText(MainActivity.Record user) {
        // A missing or whitespace-only name prints as a dash. The password line is added only for
        // records that are not username-only and have a non-blank password.
        String username = user.get("name", "—").trim();
        if (username.isEmpty()) username = "—";
        String result = "Username: " + username;
        String password = displayPassword(user);
        if (!usernameOnly(user) && !password.isEmpty()) result += "\nPassword: " + password;
        return result;
    }

    static String data(MainActivity.Record user) {
        try {
            // Zero or negative means no limit, and non-numeric text falls into the catch. For
            // example, 1610612736 prints "1.50 GB" and 524288000 prints "500.00 MB".
            long bytes = Long.parseLong(user.get("limit-bytes-total", "0"));
            if (bytes <= 0L) return "Unlimited";
            if (bytes >= (1L << 30)) return String.format(Locale.US, "%.2f GB", bytes / 1_073_741_824d);
            return String.format(Locale.US, "%.2f MB", bytes / 1_048_576d);
        } catch (Exception ignored) {
            return "Not recorded";
        }
    }

    static String price(MainActivity ui, MainActivity.Record user) {
        // The first profile whose name matches wins. With no match the result is "", and render
        // then leaves out the price row.
        for (MainActivity.Record profile : ui.profiles) {
            if (profile.get("name", "").equals(user.get("profile", ""))) {
                return sellingPrice(ui.profileMeta(profile, "selling", ""));
            }
        }
        return "";
    }

    static String sellingPrice(String value) {
        return value == null ? "" : value.trim();
    }

    static StaticLayout layout(String text, int width, int rowIndex) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        // Rows 0 (Wi-Fi name) and 2 (credentials) use the larger size. The width is floored at 24
        // so a narrow cell never hands StaticLayout a tiny or negative width.
        paint.setTextSize(rowIndex == 0 || rowIndex == 2 ? 28f : 23f);
        return StaticLayout.Builder.obtain(text, 0, text.length(), paint, Math.max(24, width))
                .setAlignment(Layout.Alignment.ALIGN_CENTER)
                .setIncludePad(false)
                .build();
    }

    static Bitmap render(MainActivity ui, MainActivity.Record user) {
        return render(ui, user, style(ui), ui.prefs().getString("print_wifi", "SAMPLEWIFI"));
    }

    static Bitmap render(MainActivity ui, MainActivity.Record user, int requestedStyle, String wifiName) {
        int style = Math.max(0, Math.min(3, requestedStyle));
        boolean rounded = style >= 2;
        boolean table = style % 2 == 1;
        boolean compact = compact(ui);
        // A stored width of 80 mm gives 576 dots; any other value is treated as 58 mm, 384 dots.
        int printerWidth = ui.prefs().getInt("thermal_width_mm", 58) == 80 ? 576 : 384;
        // Offsets move in steps of 8 pixels: x within -5..5 steps, and y within 0..10 steps, with
        // y forced to 0 in compact mode.
        int xOffset = Math.max(-5, Math.min(5, ui.prefs().getInt("print_offset_x", 0))) * 8;
        int yOffset = compact ? 0 : Math.max(0, Math.min(10, ui.prefs().getInt("print_offset_y", 0))) * 8;

        // Keep equal left/right margins while shifting the whole slip by the
        // user's horizontal offset.
        int leftMargin = 4 + Math.abs(xOffset);
        int rightReserve = 4 + Math.abs(xOffset);
        int left = leftMargin + xOffset;
        // Content width is printerWidth minus 8 minus twice |xOffset|, so the shifted slip stays
        // on the paper. For example, xOffset 16 on 384 gives left 36, right 380 and width 344.
        int right = printerWidth - rightReserve + xOffset;
        int contentWidth = right - left;
        int cellPad = compact ? 2 : 10;
        int border = 3;
        int top = yOffset + (rounded ? 12 : 4);

        List<String[]> rows = new ArrayList<>();
        rows.add(new String[]{wifiName});
        rows.add(new String[]{"Profile: " + user.get("profile", "—") + " · Data: " + data(user)});
        rows.add(new String[]{usernamePasswordText(user)});
        String price = price(ui, user);
        if (!price.isEmpty()) rows.add(new String[]{"Price: " + price});

        // A saved print logo sits centred above the rows, scaled to the content width and at most
        // 80 pixels high.
        Bitmap logo = PrintLogo.load(ui);
        // The scale fits both limits at once. A 400x200 logo with 376 content pixels gives
        // min(368/400, 80/200) = 0.4, so it is drawn at 160x80, plus cellPad above and below.
        float logoScale = logo == null ? 0f : Math.min((contentWidth - 8f) / logo.getWidth(), 80f / logo.getHeight());
        int logoHeight = logo == null ? 0 : Math.round(logo.getHeight() * logoScale) + cellPad * 2;

        List<Integer> rowHeights = new ArrayList<>();
        List<StaticLayout[]> rowLayouts = new ArrayList<>();
        // This must match top plus the logo and the space below the frame (12 rounded, 4
        // otherwise), because the bitmap cannot grow after creation.
        int height = (rounded ? 24 : 8) + yOffset + logoHeight;
        for (int r = 0; r < rows.size(); r++) {
            String[] cells = rows.get(r);
            // Each row built here has one cell, so a cell spans the full content width. The layout
            // width is 8 less to match the 4-pixel inset applied when drawing.
            int cellWidth = contentWidth / cells.length;
            StaticLayout[] layouts = new StaticLayout[cells.length];
            int rowHeight = 0;
            for (int c = 0; c < cells.length; c++) {
                layouts[c] = layout(cells[c], cellWidth - 8, r);
                rowHeight = Math.max(rowHeight, layouts[c].getHeight());
            }
            rowHeight += cellPad * 2;
            rowHeights.add(rowHeight);
            rowLayouts.add(layouts);
            height += rowHeight;
        }

        Bitmap bitmap = Bitmap.createBitmap(printerWidth, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint line = new Paint();
        line.setColor(Color.BLACK);
        line.setStrokeWidth(1f);
        line.setStyle(Paint.Style.STROKE);

        if (logo != null) {
            int logoWidth = Math.round(logo.getWidth() * logoScale), logoLeft = left + (contentWidth - logoWidth) / 2;
            canvas.drawBitmap(logo, null, new Rect(logoLeft, top + cellPad, logoLeft + logoWidth, top + logoHeight - cellPad), new Paint(Paint.FILTER_BITMAP_FLAG));
        }
        int y = top + logoHeight;
        for (int r = 0; r < rows.size(); r++) {
            int rowHeight = rowHeights.get(r);
            int cellWidth = contentWidth / rows.get(r).length;
            StaticLayout[] layouts = rowLayouts.get(r);
            // In table styles, separators go between rows, never above the first one.
            if (table && r > 0) canvas.drawLine(left, y, right, y, line);

            for (int c = 0; c < layouts.length; c++) {
                canvas.save();
                canvas.translate(left + c * cellWidth + 4, y + cellPad);
                layouts[c].draw(canvas);
                canvas.restore();
                // Vertical dividers are drawn only between cells, so single-cell rows get none.
                if (table && c > 0) canvas.drawLine(left + c * cellWidth, y, left + c * cellWidth, y + rowHeight, line);
            }
            y += rowHeight;
        }

        // The frame runs from just below the y offset to just above the bitmap bottom, enclosing
        // the logo and all rows.
        canvas.drawRect(left, yOffset + border, right, height - border, line);

        if (rounded) {
            Paint ornament = new Paint(Paint.ANTI_ALIAS_FLAG);
            ornament.setColor(Color.BLACK);
            ornament.setStyle(Paint.Style.STROKE);
            ornament.setStrokeWidth(1.5f);
            float l = left;
            float rr = right;
            float t = yOffset + border;
            float b = height - border;
            for (int corner = 0; corner < 4; corner++) {
                canvas.save();
                // Even corners are on the left and odd ones on the right; corners 0 and 1 are at
                // the top. The negative scales mirror one path into each corner.
                canvas.translate((corner % 2 == 0) ? l : rr, (corner < 2) ? t : b);
                canvas.scale((corner % 2 == 0) ? 1f : -1f, (corner < 2) ? 1f : -1f);
                Path path = new Path();
                path.moveTo(1f, 10f);
                path.cubicTo(16f, 10f, 16f, 0f, 23f, 2f);
                path.cubicTo(16f, 8f, 6f, 1f, 3f, 5f);
                canvas.drawPath(path, ornament);
                canvas.restore();
            }
        }
        return bitmap;
    }

    static void preview(MainActivity ui, MainActivity.Record user) {
        ImageView image = new ImageView(ui);
        image.setAdjustViewBounds(true);
        // The preview uses the saved style and Wi-Fi name; the ScrollView lets a tall slip scroll
        // inside the dialog.
        image.setImageBitmap(render(ui, user));
        ScrollView scroll = new ScrollView(ui);
        scroll.addView(image);
        new AlertDialog.Builder(ui)
                .setTitle("Print preview")
                .setView(scroll)
                .setPositiveButton("Close", null)
                .show();
    }
}
