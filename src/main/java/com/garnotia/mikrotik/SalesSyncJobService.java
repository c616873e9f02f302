/*
 * Runs a background sales sync on its own thread each time the job scheduler starts this job, and
 * reports the outcome through jobFinished with a reschedule flag. onStartJob launches the thread,
 * and onStopJob interrupts it through the shared volatile runner field.
 */
package com.garnotia.mikrotik;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.SharedPreferences;

public final class SalesSyncJobService extends JobService {
    private volatile Thread runner;

    @Override
    public boolean onStartJob(JobParameters parameters) {
        runner = new Thread(() -> {
            boolean retry = true;
            try {
                SharedPreferences prefs = getSharedPreferences("garnotia_login", MODE_PRIVATE);
                // The sync is attempted only when the saved license is active, its token has at
                // least 32 characters and its email is not blank. Otherwise retry becomes false
                // and the job ends without asking for a reschedule.
                boolean eligible = prefs.getBoolean("license_active", false)
                    && prefs.getString("license_token", "").length() >= 32
                    && !prefs.getString("license_email", "").trim().isEmpty();
                retry = eligible && BackgroundSalesSync.run(this, prefs);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
            } catch (Exception ignored) {
                // Failed runs are handed back to the scheduler for a retry.
            } catch (Throwable failure) {
                retry = false;
                throw failure;
            } finally {
                jobFinished(parameters, retry);
                runner = null;
            }
        }, "garnotia-sales-background-sync");
        runner.start();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters parameters) {
        Thread current = runner;
        if (current != null) current.interrupt();
        return true;
    }
}
