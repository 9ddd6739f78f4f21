/*
 * Job that turns each firing into a broadcast of the action stored in the job's extras, limited to
 * receivers holding the internal permission. It then asks TelemetryJobScheduler to schedule the
 * next run under the same job id and finishes at once.
 */
package com.garrobex.ddt.telemetry.service;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;

import com.garrobex.common.utils.Logger2;

public class TelemetryJob extends JobService {

    @Override
    public boolean onStartJob(JobParameters params) {
        int jobId = params.getJobId();
        // Each job id carries its own action in the job extras under "__JOB_ACTION__", so one job
        // class can fire different broadcasts.
        String action = params.getExtras().getString("__JOB_ACTION__");
        Logger2.log("telemetry", "TelemetryJob - send broadcast intent for jobId=%d action=%s", jobId, action);
        Intent intent = new Intent(action);
        // Only receivers holding the INTERNAL permission get this broadcast.
        this.getApplicationContext().sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
        // Schedule the next telemetry job now that this job has fired
        Logger2.log("telemetry", "TelemetryJob - Schedule next telemetry job (jobId=%d)", jobId);
        // Scheduling happens before jobFinished, so the next run is set up even though this run
        // reports no reschedule.
        TelemetryJobScheduler.scheduleJob(this.getApplicationContext(), jobId, true);
        // The work is already done by this point, so the job finishes with needsReschedule false
        // before the method returns.
        jobFinished(params, false);
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning true asks JobScheduler to retry a run it stopped early.
        return true;
    }
}
