/*
 * Runs a single background job under a foreground service and shows its progress in a
 * notification. Static fields are the shared state between the submitting activity, the worker
 * thread and the service instance. submit claims the slot, resets the counters, starts the service
 * and starts the worker thread. progress refreshes the notification through the running instance.
 * When the job ends, the slot is freed and the service is stopped. Because the service may start
 * after the job has already ended, onStartCommand stops itself when nothing is busy.
 */
package com.garnotia.mikrotik;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

/**
 * Runs one router job at a time on its own thread, as a foreground service that shows the job's
 * progress while it runs.
 */
public class VoucherJobService extends Service {
    static final String CHANNEL = "garnotia_jobs";
    static final int NOTIFICATION = 9184;
    /**
     * A non-null owner is what marks a job as running; busy reads only this field.
     */
    static volatile MainActivity owner;
    static volatile String result;
    static volatile String title = "";
    static volatile int total, done;
    /**
     * Set in onStartCommand and cleared in onDestroy; it stays null until the service has actually
     * started.
     */
    static volatile VoucherJobService running;

    static boolean busy() { return owner != null; }

    /** Starts the job unless another one runs; false means refused and nothing was started. */
    static synchronized boolean submit(MainActivity activity, String jobTitle, int jobTotal, Runnable job) {
        // submit is synchronized, so two callers cannot both pass this check and claim the slot.
        if (busy()) return false;
        owner = activity; title = jobTitle; total = jobTotal; done = 0; result = null;
        // A failure to start the service is ignored; the job still runs on its thread, only
        // without the notification.
        try { activity.startForegroundService(new Intent(activity, VoucherJobService.class)); } catch (RuntimeException ignored) {}
        new Thread(() -> {
            try { job.run(); }
            catch (RuntimeException e) { if (result == null) result("Job failed: " + e.getMessage()); }
            finally {
                // Owner is cleared before the service is stopped, so busy turns false as soon as
                // the job returns and a new submit can run.
                owner = null;
                VoucherJobService service = running;
                if (service != null) service.stopSelf();
            }
        }, "garnotia-voucher-job").start();
        return true;
    }

    static void progress(int count) {
        done = count;
        VoucherJobService service = running;
        // This does nothing until the service has started; the next notification then shows the
        // latest done value.
        if (service != null) service.getSystemService(NotificationManager.class).notify(NOTIFICATION, service.notification());
    }

    static void result(String text) { result = text; }

    Notification notification() {
        // The progress maximum is at least 1, and done is clamped to it. When total is zero or
        // negative, the bar is shown as indeterminate.
        return new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.ic_notification_garnotia).setContentTitle(title)
                .setContentText(done + " / " + total).setProgress(Math.max(total, 1), Math.min(done, Math.max(total, 1)), total <= 0)
                .setOngoing(true).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = this;
        getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL, "Router jobs", NotificationManager.IMPORTANCE_LOW));
        // From API 29 the foreground type data sync is given; older versions use the two-argument
        // call.
        if (Build.VERSION.SDK_INT >= 29) startForeground(NOTIFICATION, notification(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(NOTIFICATION, notification());
        // If the job already finished before the service started, running was still null in the
        // finally block, so the service stops itself here.
        if (!busy()) stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() { if (running == this) running = null; super.onDestroy(); }

    @Override
    public IBinder onBind(Intent intent) { return null; }
}
