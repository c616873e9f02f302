/*
 * Registers two jobs for SalesSyncJobService, both needing any network connection: a persisted
 * periodic sync every three hours and a one-off run due within fifteen minutes.
 */
package com.garnotia.mikrotik;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;

final class SalesSyncScheduler {
    private static final int PERIODIC_ID = 39210;
    private static final int STARTUP_ID = 39211;
    private static final long THREE_HOURS = 3L * 60L * 60L * 1000L;

    static void schedule(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        ComponentName job = new ComponentName(context, SalesSyncJobService.class);
        // Scheduling an ID that already exists replaces the earlier job, so repeated calls keep
        // one periodic job and one startup job. The periodic job may run anywhere in the last 30
        // minutes of each three-hour interval.
        scheduler.schedule(new JobInfo.Builder(PERIODIC_ID, job)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPersisted(true)
            .setPeriodic(THREE_HOURS, 30L * 60L * 1000L)
            .build());
        // One-off run soon after scheduling; only the periodic job is persisted.
        scheduler.schedule(new JobInfo.Builder(STARTUP_ID, job)
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setMinimumLatency(0)
            .setOverrideDeadline(15L * 60L * 1000L)
            .build());
    }

    private SalesSyncScheduler() {}
}
