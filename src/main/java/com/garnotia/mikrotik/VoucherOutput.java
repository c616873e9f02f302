/*
 * Turns selected hotspot voucher records into printable slips, either as a PDF export preview or
 * as a print job. exportSelection and print both re-read the router's hotspot user list on the
 * worker thread, then continue on the UI thread. pdf renders each voucher to a PNG, embeds the
 * images in an HTML page, and loads it in an off-screen WebView that is handed to the system print
 * service. The activity's printPreparing and bluetoothPrinting flags block overlapping jobs, and
 * printPreparing is cleared on the UI thread on both success and failure. watch polls a tracked
 * print job and, once it completes, removes the printed vouchers from the activity's generated
 * list.
 */
package com.garnotia.mikrotik;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintJob;
import android.print.PrintManager;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

final class VoucherOutput {
    final MainActivity app;

    VoucherOutput(MainActivity app) {
        this.app = app;
    }

    void exportSelection(List<MainActivity.Record> source) {
        // Rejects the request while another preparation or Bluetooth print is running, so two jobs
        // never share printPreparing.
        if (app.printPreparing || app.bluetoothPrinting) {
            app.toast("Print job running.");
            return;
        }
        if (!app.connected) {
            app.toast("Connect router first.");
            return;
        }
        app.printPreparing = true;
        app.worker.execute(() -> {
            try {
                List<MainActivity.Record> fresh = app.recs(app.router.call(
                        "/ip/hotspot/user/print",
                        app.props(".id,name,password,profile,limit-uptime,limit-bytes-total,comment")));
                List<MainActivity.Record> verified = new ArrayList<>();
                // Each chosen record must still exist on the router with the same .id and name; a
                // single mismatch aborts the whole export.
                for (MainActivity.Record selected : source) {
                    MainActivity.Record current = null;
                    for (MainActivity.Record candidate : fresh) {
                        if (candidate.get(".id", "").equals(selected.get(".id", ""))
                                && candidate.get("name", "").equals(selected.get("name", ""))) {
                            current = candidate;
                            break;
                        }
                    }
                    if (current == null) throw new Exception("Voucher changed");
                    // The extra check applies only when the selected comment carries an
                    // sc-sale-id: the fresh record must have the same sale id and profile. For
                    // example, sale id S with profile "1h" locally but "2h" on the router throws.
                    String expectedSale = ProfileMapping.fields(selected.get("comment", "")).get("sc-sale-id");
                    if (expectedSale != null
                            && !(expectedSale.equals(ProfileMapping.fields(current.get("comment", "")).get("sc-sale-id"))
                            && selected.get("profile", "").equals(current.get("profile", "")))) {
                        throw new Exception("Voucher generation changed");
                    }
                    // Keeps the router's current record, not the cached one, so the PDF shows
                    // current values.
                    verified.add(current);
                }
                app.runOnUiThread(() -> {
                    app.printPreparing = false;
                    // Skips the preview if the activity is closing, because a WebView and toasts
                    // would need a live activity.
                    if (!app.isFinishing() && !app.isDestroyed()) pdf(verified, false);
                });
            } catch (Exception ignored) {
                app.runOnUiThread(() -> {
                    app.printPreparing = false;
                    app.toast("Voucher check failed. Refresh and retry.");
                });
            }
        });
    }

    void print(boolean thermal) {
        if (app.printPreparing || app.bluetoothPrinting) {
            app.toast("Print job running.");
            return;
        }
        if (app.printSelected.isEmpty()) {
            app.toast("Select vouchers");
            return;
        }
        if (!app.connected) {
            app.toast("Connect router first.");
            return;
        }
        app.printPreparing = true;
        // Re-renders the Printer page after the flag is set, and again after the check, so it
        // reflects both states.
        if (app.currentPage.equals("Printer")) app.render();
        app.toast("Checking vouchers…");
        app.worker.execute(() -> {
            try {
                List<MainActivity.Record> freshUsers = app.recs(app.router.call(
                        "/ip/hotspot/user/print",
                        app.props(".id,name,password,profile,limit-uptime,limit-bytes-total")));
                app.runOnUiThread(() -> {
                    app.printPreparing = false;
                    // Reconciles the batch against the fresh user list before printVerified reads
                    // app.generated and app.printSelected.
                    app.reconcilePrintBatch(freshUsers);
                    if (app.currentPage.equals("Printer")) app.render();
                    printVerified(thermal);
                });
            } catch (Exception ignored) {
                app.runOnUiThread(() -> {
                    app.printPreparing = false;
                    if (app.currentPage.equals("Printer")) app.render();
                    app.toast("Voucher check failed. Refresh router.");
                });
            }
        });
    }

    /**
     * false sends the selected vouchers to the Bluetooth chooser; true sends them to the system
     * print dialog with completion tracking.
     */
    void printVerified(boolean thermal) {
        if (!thermal) {
            List<MainActivity.Record> selected = new ArrayList<>();
            // Selection is by name over app.generated, so the output keeps generated order, not
            // click order.
            for (MainActivity.Record r : app.generated) {
                if (app.printSelected.contains(r.get("name", ""))) selected.add(r);
            }
            if (selected.isEmpty()) {
                app.toast("Select vouchers");
                return;
            }
            new BluetoothVoucherPrinter(app).choose(selected);
            return;
        }
        List<MainActivity.Record> selected = new ArrayList<>();
        for (MainActivity.Record r : app.generated) if (app.printSelected.contains(r.get("name", ""))) selected.add(r);
        if (selected.isEmpty()) {
            app.toast("Select vouchers");
            return;
        }
        pdf(selected, true);
    }

    void pdf(List<MainActivity.Record> selected, boolean printing) {
        if (selected.isEmpty()) {
            app.toast("Select vouchers");
            return;
        }
        // Any stored width other than 80 falls back to 58.
        int width = app.prefs().getInt("thermal_width_mm", 58) == 80 ? 80 : 58;
        StringBuilder html = new StringBuilder("<html><head><meta name='viewport' content='width=device-width'>")
                .append("<style>@page{margin:0}body{margin:0}.ticket{width:100%;display:block;break-inside:avoid}</style></head><body>");
        for (MainActivity.Record user : selected) {
            Bitmap bitmap = VoucherSlip.render(app, user);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value has no effect; the bitmap is recycled right
            // after because only the encoded bytes are used.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, buffer);
            bitmap.recycle();
            String encoded = Base64.encodeToString(buffer.toByteArray(), Base64.NO_WRAP);
            html.append("<img class='ticket' src='data:image/png;base64,").append(encoded).append("'>");
        }
        html.append("</body></html>");
        // MediaSize takes mils: 58 mm gives round(58 / 25.4 × 1000) = 2283, 80 mm gives 3150; the
        // height of 6000 mils is 6 inches, and the margins of 79 mils are about 2 mm.
        PrintAttributes attrs = new PrintAttributes.Builder()
                .setMediaSize(new PrintAttributes.MediaSize("GARNOTIA_THERMAL", width + "mm thermal",
                        (int) Math.round(width / 25.4d * 1000d), 6000))
                .setMinMargins(new PrintAttributes.Margins(79, 79, 79, 79))
                .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build();
        app.toast("Choose Save as PDF, then select a folder.");
        WebView web = new WebView(app);
        // Holds the WebView on the activity so it stays referenced while the page loads and the
        // print adapter is in use.
        app.voucherPrintWeb = web;
        web.setWebViewClient(new WebViewClient() {
            boolean requested;
            @Override public void onPageFinished(WebView view, String url) {
                // onPageFinished can fire more than once, so this guard starts only one print job
                // per page.
                if (requested) return;
                requested = true;
                PrintManager pm = (PrintManager) app.getSystemService(Context.PRINT_SERVICE);
                if (pm == null) { app.toast("Print unavailable"); return; }
                PrintJob printJob = pm.print("GARNOTIA vouchers", view.createPrintDocumentAdapter("GARNOTIA vouchers"), attrs);
                // Only the print path is tracked; exports pass false and never change the
                // generated list.
                if (printing) watch(printJob, selected);
            }
        });
        web.loadDataWithBaseURL(null, html.toString(), "text/html", "UTF-8", null);
    }

    void watch(PrintJob job, List<MainActivity.Record> selected) {
        // Polls on the main looper every 1.5 s, and stops when the job is cancelled or failed or
        // the activity is going away.
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable watcher = new Runnable() {
            @Override public void run() {
                if (app.isFinishing() || app.isDestroyed()) return;
                if (job.isCompleted()) {
                    PrintHistory.record(app, selected, "Android print / PDF");
                    // Removes generated entries whose .id and name both match a printed record,
                    // then clears their names from the print selection.
                    app.generated.removeIf(user -> selected.stream().anyMatch(selectedUser ->
                            selectedUser.get(".id", "").equals(user.get(".id", ""))
                                    && selectedUser.get("name", "").equals(user.get("name", ""))));
                    for (MainActivity.Record user : selected) app.printSelected.remove(user.get("name", ""));
                    if (app.currentPage.equals("Printer")) app.render();
                    app.toast("Printed. Router vouchers unchanged.");
                } else if (!job.isCancelled() && !job.isFailed()) {
                    handler.postDelayed(this, 1500);
                }
            }
        };
        handler.postDelayed(watcher, 1500);
    }
}
