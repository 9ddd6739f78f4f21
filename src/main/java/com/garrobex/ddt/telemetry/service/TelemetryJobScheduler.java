package com.garrobex.ddt.telemetry.service;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.PersistableBundle;

import app.common.Logger2;

import java.util.concurrent.TimeUnit;

/**
 * Schedules the telemetry jobs: job 1000000 broadcasts RUN_DAILY a day later, job 2000000
 * RUN_WEEKLY a week later (TelemetryJob then schedules the next one).
 */
final class TelemetryJobScheduler {
    private TelemetryJobScheduler() {
    }

    /**
     * @param reschedule true when the job has just run and must be set again; false keeps a job
     *                   that is already pending.
     */
    static void scheduleJob(Context context, int jobId, boolean reschedule) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (!reschedule && scheduler.getPendingJob(jobId) != null) {
            return;
        }
        boolean daily = jobId == 1000000;
        PersistableBundle extras = new PersistableBundle();
        extras.putString("__JOB_ACTION__", daily ? "com.garrobex.ddt.telemetry.RUN_DAILY" : "com.garrobex.ddt.telemetry.RUN_WEEKLY");
        long delay = daily ? TimeUnit.DAYS.toMillis(1) : TimeUnit.DAYS.toMillis(7);
        JobInfo job = new JobInfo.Builder(jobId, new ComponentName(context, TelemetryJob.class))
                .setMinimumLatency(delay)
                .setPersisted(false)
                .setExtras(extras)
                .build();
        Logger2.debug("telemetry", "scheduling telemetry job %d in %d ms", jobId, delay);
        scheduler.schedule(job);
    }
}
