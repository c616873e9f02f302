/*
 * Downloads a newer build of this app's own APK over HTTPS on a worker thread, checks it against
 * the installed package, then passes it to the system installer through a content URI. A download
 * starts from download (progress in a notification, asking for notification permission first on
 * API 33+), downloadAutomatically (no visible progress) or, after that permission is refused,
 * downloadWithoutNotification (an in-app progress dialog); all three run downloadAndVerify. The
 * static busy, activeUpdater and waitingVersion fields are shared across instances, so a second
 * start is refused and the cancel receiver and permission callback can reach the running or
 * waiting download. When install permission is missing on API 26+, the user is sent to settings
 * and pending is set, which resume checks later.
 */
package com.garnotia.mikrotik;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;

final class AppUpdater {
    private static final String CHANNEL_ID = "garnotia_updates";
    private static final int NOTIFICATION_ID = 9182;
    static final int NOTIFICATION_PERMISSION_REQUEST = 808;

    /**
     * Set before a download thread starts and cleared on the UI thread when it ends, whether it
     * succeeded or failed; each of the three entry points refuses to start while it is true.
     */
    static boolean busy = false;
    /**
     * Set when the user is sent to the unknown-sources settings screen; resume consumes it to
     * retry the install.
     */
    static boolean pending = false;
    /**
     * The instance whose download is running, so cancelFromNotification can reach its flag; it is
     * null when no download is running.
     */
    private static AppUpdater activeUpdater;
    /**
     * Version held while the POST_NOTIFICATIONS request is open; empty means nothing is waiting.
     */
    private static String waitingVersion = "";

    final MainActivity owner;
    /**
     * Volatile because it is written on the UI thread (cancel button, cancel receiver) and read by
     * the download thread on each chunk.
     */
    volatile boolean cancelled = false;
    private Dialog progressDialog;
    private TextView progressMessage;
    private ProgressBar progressBar;
    private TextView progressPercent;
    private TextView progressVersion;
    private Button cancelButton;
    private NotificationManager notificationManager;
    /**
     * True for user-started downloads. It decides which method RETRY calls and whether the
     * verified version is written into the dialog.
     */
    private boolean showTransferProgress;
    /**
     * -2 never equals a real value (0 to 100, or -1 for unknown), so the first progress update
     * always posts a notification.
     */
    private int lastNotifiedPercent = -2;
    /**
     * Read by updateProgress for the version line of each notification.
     */
    private String activeVersion = "";

    AppUpdater(MainActivity owner) {
        this.owner = owner;
    }

    /**
     * Returns the Myanmar text when the owner reports a Myanmar UI, otherwise the English text.
     */
    private String updateText(String english, String myanmar) {
        return owner.isMyanmarUi() ? myanmar : english;
    }

    static void resume(MainActivity activity) {
        // Does nothing unless a settings visit was recorded and, on API 26+, the permission is now
        // granted. pending is cleared before installing, so a later resume does not open the
        // installer a second time.
        if (!pending || (Build.VERSION.SDK_INT >= 26 && !activity.getPackageManager().canRequestPackageInstalls())) return;
        pending = false;
        new AppUpdater(activity).install();
    }

    void install() {
        // Without install permission, explain and offer settings. Choosing settings sets pending,
        // so resume retries the install when the user comes back.
        if (Build.VERSION.SDK_INT >= 26 && !owner.getPackageManager().canRequestPackageInstalls()) {
            new AlertDialog.Builder(owner)
                    .setTitle(updateText("Install update", "အပ်ဒိတ်တင်ရန်"))
                    .setMessage(updateText(
                            "Allow GARNOTIA to install apps. Turn on “Allow from this source”, then return here. Your saved data will stay.",
                            "GARNOTIA ကို အက်ပ်တင်ခွင့်ပြုပါ။ “ဒီရင်းမြစ်မှ ခွင့်ပြုရန်” ကိုဖွင့်ပြီး ဒီ app ကိုပြန်လာပါ။ သိမ်းထားတာတွေ မပျောက်ပါ။"))
                    .setPositiveButton(updateText("OPEN SETTINGS", "ဆက်တင်ဖွင့်ရန်"), (d, w) -> {
                        pending = true;
                        owner.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:" + owner.getPackageName())));
                    })
                    .setNegativeButton(updateText("LATER", "နောက်မှ"), null).show();
            return;
        }
        try {
            Intent install = new Intent(Intent.ACTION_VIEW);
            // Points at update.apk under the package's ".updates" authority, the file
            // downloadAndVerify renames into the cache directory. The read-permission flag lets
            // the installer open it.
            install.setDataAndType(Uri.parse("content://" + owner.getPackageName() + ".updates/update.apk"), UpdateFileProvider.TYPE);
            install.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            owner.startActivity(install);
        } catch (Exception e) {
            // If the installer cannot be opened, the file is kept and TRY AGAIN calls install
            // again.
            showMessage(updateText("Could not open installer", "မဖွင့်နိုင်ပါ"),
                    updateText("The update is saved. Check install permission and try again.",
                            "အပ်ဒိတ်ဖိုင် သိမ်းပြီးပါပြီ။ app တင်ခွင့်ကိုစစ်ပြီး ထပ်လုပ်ပါ။"),
                    updateText("TRY AGAIN", "ထပ်လုပ်ရန်"), this::install, updateText("CLOSE", "ပိတ်ရန်"), null);
        }
    }

    /**
     * User-started download with notification progress. Unlike downloadAutomatically, it reports
     * busy before it checks the version string.
     */
    void download(String version) {
        if (busy) { owner.toast("Update downloading"); return; }
        if (!validVersion(version)) { owner.toast("Update info unavailable"); return; }
        // On API 33+ without notification permission, the version is stored and the request made.
        // onNotificationPermissionResult restarts the download from that stored version.
        if (Build.VERSION.SDK_INT >= 33 && owner.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            waitingVersion = version;
            owner.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTIFICATION_PERMISSION_REQUEST);
            return;
        }
        // Shared state is set on the calling thread before the worker starts, so an immediate
        // second call already sees busy.
        busy = true;
        cancelled = false;
        activeUpdater = this;
        activeVersion = version;
        showTransferProgress = true;
        // Starts with an indeterminate notification until the first chunk gives a percentage.
        showDownloadNotification(version, 0, updateText("Connecting…", "ချိတ်ဆက်နေသည်…"), true);
        new Thread(() -> downloadAndVerify(version), "garnotia-updater").start();
    }

    /**
     * Silent download: no notification is posted and updateProgress finds no dialog, yet a failure
     * that was not cancelled still shows the error dialog.
     */
    void downloadAutomatically(String version) {
        if (!validVersion(version)) { owner.toast("Update info unavailable"); return; }
        if (busy) return;
        busy = true;
        cancelled = false;
        activeUpdater = this;
        activeVersion = version;
        showTransferProgress = false;
        new Thread(() -> downloadAndVerify(version), "garnotia-updater").start();
    }

    static void onNotificationPermissionResult(MainActivity activity, boolean granted) {
        // Reading and clearing waitingVersion first means one permission result starts at most one
        // download. A grant re-enters download, which now passes the permission check; a refusal
        // falls back to the dialog.
        String version = waitingVersion;
        waitingVersion = "";
        if (version.isEmpty()) return;
        if (granted) {
            new AppUpdater(activity).download(version);
        } else {
            new AppUpdater(activity).downloadWithoutNotification(version);
        }
    }

    /**
     * Shows the in-app dialog instead of a notification. Because progressDialog is then non-null,
     * updateProgress skips the notification branch.
     */
    private void downloadWithoutNotification(String version) {
        if (busy) return;
        busy = true;
        cancelled = false;
        activeUpdater = this;
        activeVersion = version;
        showTransferProgress = true;
        showProgress(version);
        new Thread(() -> downloadAndVerify(version), "garnotia-updater").start();
    }

    /**
     * Only raises the flag. The worker stops at its next chunk or right after the read loop.
     */
    static void cancelFromNotification() {
        AppUpdater updater = activeUpdater;
        if (updater != null) updater.cancelled = true;
    }

    /**
     * Runs on the worker thread. It streams into update.part, checks the archive's package,
     * version and signatures, renames it to update.apk, then installs on the UI thread. Any
     * failure deletes the partial file and resets shared state, and the error dialog appears
     * unless the user cancelled.
     */
    private void downloadAndVerify(String version) {
        File output = new File(owner.getCacheDir(), "update.part");
        HttpURLConnection connection = null;
        try {
            // The millisecond query value makes each request URL distinct, which, along with the
            // no-cache header, keeps an intermediate cache from returning an older file.
            URL url = new URL("https://updates.example/downloads/android-latest.apk?t=" + System.currentTimeMillis());
            int redirects = 0;
            while (true) {
                // After five redirects the loop exits with connection null, so the check after the
                // loop reports too many redirects.
                if (redirects >= 5) break;
                // Keep the first request and every redirect on HTTPS and the trusted update host.
                if (!"https".equals(url.getProtocol())
                        || !"updates.example".equalsIgnoreCase(url.getHost())) {
                    throw new IOException("The update link left the trusted GARNOTIA website. Download stopped for safety.");
                }
                connection = (HttpURLConnection) url.openConnection();
                // Automatic redirects are off so each hop is followed here and passes the protocol
                // and host check above.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setUseCaches(false);
                connection.setRequestProperty("Cache-Control", "no-cache");
                connection.setRequestProperty("User-Agent", "GARNOTIA-Android/0.9.388");
                int code = connection.getResponseCode();
                // Location is resolved against the current URL, so relative redirects work. The
                // old connection is closed before the next hop.
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    if (location == null) throw new IOException("The update server returned an invalid redirect.");
                    url = new URL(url, location);
                    connection.disconnect();
                    connection = null;
                    redirects++;
                    continue;
                }
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("The update server returned HTTP " + code + ". Check your connection and try again.");
                }
                break;
            }
            // Only a connection that ended on 200 may continue.
            if (connection == null || connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("The update link redirected too many times. Try again later.");
            }

            // getContentLengthLong returns -1 when the length is unknown, so the size cap is also
            // enforced on the running byte count below.
            long size = connection.getContentLengthLong();
            if (size > 100_000_000L) throw new IOException("The update file is unexpectedly large. Download stopped for safety.");
            long read = 0;
            try (InputStream input = connection.getInputStream(); FileOutputStream outputStream = new FileOutputStream(output)) {
                byte[] buffer = new byte[32768];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    if (cancelled) throw new IOException("Download cancelled.");
                    read += count;
                    if (read > 100_000_000L) throw new IOException("The update file is unexpectedly large. Download stopped for safety.");
                    outputStream.write(buffer, 0, count);
                    // With a known size, 3,000,000 of 12,000,000 bytes gives 25. An unknown size
                    // yields -1, which means indeterminate progress.
                    int percent = size > 0 ? (int) Math.min(100, read * 100 / size) : -1;
                    String transferText = size > 0
                            ? formatBytes(read) + " of " + formatBytes(size)
                            : formatBytes(read) + " downloaded";
                    updateProgress(percent, transferText);
                }
            }
            if (cancelled) throw new IOException("Download cancelled.");
            // A known length that was not reached means the stream ended early.
            if (size > 0 && read != size) throw new IOException("The download ended early. Check the connection and retry.");

            PackageManager pm = owner.getPackageManager();
            // Both the installed package and the archive are read with GET_SIGNATURES so their
            // certificate arrays can be compared below.
            PackageInfo ours = pm.getPackageInfo(owner.getPackageName(), PackageManager.GET_SIGNATURES);
            PackageInfo downloaded = pm.getPackageArchiveInfo(output.getPath(), PackageManager.GET_SIGNATURES);
            if (downloaded == null) throw new IOException("The downloaded file is not a readable Android installer. Retry the download.");
            if (!owner.getPackageName().equals(downloaded.packageName)) {
                throw new IOException("The downloaded file is not the GARNOTIA app. It was not installed.");
            }
            // The archive's versionName must be x.y.z and not lower than the version asked for;
            // its version code must also exceed the installed one.
            if (!validVersion(downloaded.versionName) || compareVersions(downloaded.versionName, version) < 0) {
                throw new IOException("The update server returned an older or invalid version. Retry after the release finishes syncing.");
            }
            if (versionCode(downloaded) <= versionCode(ours)) {
                throw new IOException("This update is not newer than the GARNOTIA version already installed.");
            }
            if (ours.signatures == null || downloaded.signatures == null || !Arrays.equals(ours.signatures, downloaded.signatures)) {
                throw new IOException("The update's signing certificate does not match this installation. It was stopped to protect your saved data.");
            }
            // The old update.apk is removed first because renameTo can fail when the target
            // exists. The rename happens only after every check has passed.
            File finalApk = new File(owner.getCacheDir(), "update.apk");
            if (finalApk.exists() && !finalApk.delete()) {
                throw new IOException("Could not replace an older temporary update file. Clear some app storage and retry.");
            }
            if (!output.renameTo(finalApk)) {
                throw new IOException("Could not prepare the verified installer. Check available phone storage and retry.");
            }
            String verifiedVersion = downloaded.versionName;
            // Marks the dialog's version line as verified, when a dialog is showing.
            owner.runOnUiThread(() -> {
                if (showTransferProgress && progressVersion != null) {
                    progressVersion.setText("Version " + verifiedVersion + " · verified");
                }
            });
            updateProgress(100, "Verified GARNOTIA " + verifiedVersion + ". Opening Android's install confirmation…");
            // State is reset on the UI thread before install, so a new download can start if the
            // installer fails.
            owner.runOnUiThread(() -> {
                dismissProgress();
                cancelDownloadNotification();
                busy = false;
                activeUpdater = null;
                install();
            });
        } catch (Exception e) {
            // Removes the partial file so a failed or cancelled run leaves no update.part behind.
            output.delete();
            String message = e.getMessage() == null
                    ? "The download was interrupted. Check your connection and retry."
                    : e.getMessage();
            owner.runOnUiThread(() -> {
                dismissProgress();
                cancelDownloadNotification();
                busy = false;
                activeUpdater = null;
                // A cancelled download ends quietly. Otherwise RETRY repeats the same mode:
                // download for visible runs, downloadAutomatically for silent ones.
                if (!cancelled) {
                    showMessage("Update not installed",
                            message + "\n\nGARNOTIA and its saved data were not changed.",
                            "RETRY", () -> {
                                if (showTransferProgress) download(version);
                                else downloadAutomatically(version);
                            },
                            "LATER", null);
                }
            });
        } finally {
            // Closes whatever connection is still open, on success or failure.
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Builds the progress dialog and stores its views in fields for updateProgress. It cannot be
     * dismissed by back or outside taps; dismissProgress closes it when the worker finishes.
     */
    private void showProgress(String version) {
        progressDialog = new Dialog(owner);
        progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(owner);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER_HORIZONTAL);
        box.setPadding(owner.dp(24), owner.dp(22), owner.dp(24), owner.dp(18));
        GradientDrawable background = new GradientDrawable();
        background.setColor(owner.PANEL);
        background.setCornerRadius(owner.dp(20));
        background.setStroke(owner.dp(1), Color.rgb(42, 67, 66));
        box.setBackground(background);

        ImageView logo = new ImageView(owner);
        logo.setImageResource(R.drawable.garnotia_mark);
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER);
        box.addView(logo, new LinearLayout.LayoutParams(owner.dp(48), owner.dp(48)));

        TextView heading = owner.text("GARNOTIA UPDATE", 17, true);
        heading.setTextColor(owner.GREEN);
        heading.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        headingParams.topMargin = owner.dp(8);
        box.addView(heading, headingParams);

        progressVersion = owner.text("Version " + version, 14, true);
        progressVersion.setGravity(Gravity.CENTER);
        box.addView(progressVersion);
        progressMessage = owner.text(updateText("Downloading update…", "အပ်ဒိတ် ဒေါင်းလုဒ်လုပ်နေသည်…"), 13, false);
        progressMessage.setGravity(Gravity.CENTER);
        progressMessage.setTextColor(owner.MUTED);
        box.addView(progressMessage, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        progressBar = new ProgressBar(owner, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        progressBar.setProgress(0);
        progressBar.setProgressTintList(ColorStateList.valueOf(owner.GREEN));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(Color.rgb(53, 66, 67)));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, owner.dp(10));
        progressParams.topMargin = owner.dp(18);
        progressParams.bottomMargin = owner.dp(6);
        box.addView(progressBar, progressParams);

        progressPercent = owner.text("0%", 13, true);
        progressPercent.setTextColor(owner.GREEN);
        progressPercent.setGravity(Gravity.RIGHT);
        box.addView(progressPercent, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        cancelButton = owner.darkButton(updateText("CANCEL", "မလုပ်တော့ပါ"));
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, owner.dp(46));
        cancelParams.topMargin = owner.dp(14);
        box.addView(cancelButton, cancelParams);
        // Cancel only sets the flag and shows a stopping state. The dialog stays until the worker
        // notices and dismisses it.
        cancelButton.setOnClickListener(v -> {
            cancelled = true;
            cancelButton.setEnabled(false);
            cancelButton.setText(updateText("CANCELLING…", "ရပ်နေသည်…"));
            progressMessage.setText(updateText("Stopping the download…", "ဒောင်းလုဒ်ကို ရပ်နေသည်…"));
        });

        progressDialog.setContentView(box);
        progressDialog.setCancelable(false);
        progressDialog.show();
        Window window = progressDialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawableResource(android.R.color.transparent);
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            WindowManager.LayoutParams params = window.getAttributes();
            params.dimAmount = 0.72f;
            window.setAttributes(params);
            int screenWidth = owner.getResources().getDisplayMetrics().widthPixels;
            // Width is the screen width minus 40dp, capped at 430dp.
            window.setLayout(Math.min(screenWidth - owner.dp(40), owner.dp(430)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Called from the worker thread. The notification is posted on that thread, and dialog views
     * are touched only inside runOnUiThread.
     */
    private void updateProgress(int percent, String text) {
        // A notification is posted only when no dialog is showing and the percent changed. When
        // the size is unknown, every chunk posts one.
        if (showTransferProgress
                && progressDialog == null
                && (percent < 0 || percent != lastNotifiedPercent)) {
            lastNotifiedPercent = percent;
            showDownloadNotification(activeVersion, percent, text, false);
        }
        owner.runOnUiThread(() -> {
            // Returns early in notification or silent mode (no dialog) and after the activity is
            // destroyed.
            if (owner.isDestroyed() || progressDialog == null || !progressDialog.isShowing()) return;
            progressMessage.setText(text);
            progressBar.setIndeterminate(percent < 0);
            if (percent >= 0) {
                progressBar.setProgress(percent);
                progressPercent.setText(percent + "%");
            } else {
                progressPercent.setText("Downloading…");
            }
        });
    }

    private void showDownloadNotification(String version, int percent, String detail, boolean indeterminate) {
        // Without permission on API 33+ it posts nothing and leaves notificationManager untouched.
        if (Build.VERSION.SDK_INT >= 33
                && owner.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        NotificationManager manager = (NotificationManager) owner.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager = manager;
        if (manager == null) return;

        // The channel is created on each call; creating one that already exists with the same ID
        // does not add a second channel.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "App updates",
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("GARNOTIA app download progress");
            channel.setShowBadge(false);
            manager.createNotificationChannel(channel);
        }

        Intent openIntent = new Intent(owner, MainActivity.class);
        PendingIntent openPending = PendingIntent.getActivity(
                owner, NOTIFICATION_ID, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The CANCEL action broadcasts to UpdateCancelReceiver.
        Intent cancelIntent = new Intent(owner, UpdateCancelReceiver.class);
        PendingIntent cancelPending = PendingIntent.getBroadcast(
                owner, NOTIFICATION_ID + 1, cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Version "1.2.3", percent 40 and detail "5 MB of 12 MB" give "Version 1.2.3 · 40% · 5 MB
        // of 12 MB".
        String versionLine = version.isEmpty() ? "" : "Version " + version + " · ";
        String percentLine = percent < 0 ? "Downloading…" : percent + "%";
        // Detail text starting with "Downloading and checking" is left out of the body.
        if (!detail.isEmpty() && !detail.startsWith("Downloading and checking")) {
            percentLine += " · " + detail;
        }
        String body = versionLine + percentLine;

        Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(owner, CHANNEL_ID)
                : new Notification.Builder(owner);
        builder
                .setSmallIcon(R.drawable.ic_notification_garnotia)
                .setContentTitle("Downloading GARNOTIA update")
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(openPending)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setProgress(100, Math.max(0, percent), percent < 0)
                .addAction(0, "CANCEL", cancelPending);
        manager.notify(NOTIFICATION_ID, builder.build());
    }

    private void cancelDownloadNotification() {
        // notificationManager is set only after showDownloadNotification got past the permission
        // check, so silent and dialog runs have nothing to cancel.
        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Whole-number units: 5,242,880 bytes gives "5 MB", 512,000 bytes gives "500 KB".
     */
    private static String formatBytes(long bytes) {
        if (bytes >= 1_048_576L) {
            return String.format(Locale.US, "%.0f MB", bytes / 1_048_576d);
        }
        return String.format(Locale.US, "%.0f KB", bytes / 1024d);
    }

    private void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) progressDialog.dismiss();
        // Cleared so a later updateProgress treats the run as having no dialog.
        progressDialog = null;
    }

    /**
     * Generic two-button dialog. The dark okText button sits left of the altText button, and each
     * button dismisses the dialog before running its action, if any. Note that the parameter order
     * puts alt before ok.
     */
    private void showMessage(String title, String body, String altText, Runnable altAction, String okText, Runnable okAction) {
        Dialog dialog = new Dialog(owner);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout box = new LinearLayout(owner);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(owner.dp(22), owner.dp(20), owner.dp(22), owner.dp(16));
        GradientDrawable bg = new GradientDrawable(); bg.setColor(owner.PANEL); bg.setCornerRadius(owner.dp(18)); bg.setStroke(owner.dp(1), Color.rgb(42, 67, 66));
        box.setBackground(bg);
        TextView heading = owner.text(title, 18, true); heading.setTextColor(owner.WHITE); box.addView(heading);
        TextView text = owner.text(body, 14, false); text.setTextColor(owner.MUTED); LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); tp.topMargin = owner.dp(10); box.addView(text, tp);
        LinearLayout row = new LinearLayout(owner); row.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT); rp.topMargin = owner.dp(16); box.addView(row, rp);
        Button ok = owner.darkButton(okText); row.addView(ok, new LinearLayout.LayoutParams(owner.dp(104), owner.dp(44)));
        Button alt = owner.button(altText); LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(owner.dp(104), owner.dp(44)); ap.leftMargin = owner.dp(8); row.addView(alt, ap);
        dialog.setContentView(box); dialog.setCancelable(true); dialog.show();
        Window w = dialog.getWindow();
        if (w != null) {
            w.setBackgroundDrawableResource(android.R.color.transparent);
            WindowManager.LayoutParams wp = w.getAttributes(); wp.dimAmount = 0.72f; w.setAttributes(wp);
            w.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            int sw = owner.getResources().getDisplayMetrics().widthPixels; w.setLayout(Math.min(sw - owner.dp(40), owner.dp(430)), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        ok.setOnClickListener(v -> { dialog.dismiss(); if (okAction != null) okAction.run(); });
        alt.setOnClickListener(v -> { dialog.dismiss(); if (altAction != null) altAction.run(); });
    }

    /**
     * Requires exactly three dot-separated digit groups: "1.4.12" passes, while "1.4" and
     * "1.4.0-beta" fail.
     */
    private static boolean validVersion(String v) { return v != null && v.matches("[0-9]+\\.[0-9]+\\.[0-9]+"); }
    /**
     * Compares each part as a number, so "1.10.0" against "1.9.2" returns positive because 10
     * exceeds 9; a missing part counts as 0.
     */
    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."); String[] y = b.split("\\."); int max = Math.max(x.length, y.length);
        for (int i = 0; i < max; i++) {
            long left = i < x.length ? Long.parseLong(x[i]) : 0; long right = i < y.length ? Long.parseLong(y[i]) : 0;
            if (left != right) return Long.compare(left, right);
        } return 0;
    }
    /**
     * Uses the long version code on API 28+ and the int field on older releases.
     */
    private static long versionCode(PackageInfo packageInfo) { return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? packageInfo.getLongVersionCode() : packageInfo.versionCode; }

}
