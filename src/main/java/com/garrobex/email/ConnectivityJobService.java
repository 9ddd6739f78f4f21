/*
 * Schedules a one-off job that waits for a delay and for any network connection, then broadcasts a
 * stored intent action to one fixed package. scheduleJob stores the action in the job's extras.
 * When the system runs the job, onStartJob reads the action back, sends the broadcast and finishes
 * at once. Job ids act as the dedup key, so a second call with an id that is still pending is
 * ignored.
 */
package com.garrobex.email;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PersistableBundle;

import com.garrobex.common.utils.Logger2;

import java.util.List;

public class ConnectivityJobService extends JobService {

    /**
     * Only logs when a job with the same id is already pending, so a later call cannot change the
     * action or delay of a job that is waiting.
     */
    static public void scheduleJob(Context context, int id, String action, int delayMillis) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);

        boolean scheduleNewJob = true;

        List<JobInfo> pendingJobs = scheduler.getAllPendingJobs();
        if(pendingJobs != null) {
            for (JobInfo job :
                    pendingJobs) {
                if(job.getId() == id) {
                    scheduleNewJob = false;
                    Logger2.info(Logger2.TAG, "Job already scheduled: %s", job);
                    break;
                }
            }
        }

        if(scheduleNewJob) {
            Logger2.info(Logger2.TAG, "Scheduling job for %s", action);
            PersistableBundle bundle = new PersistableBundle();

            // This key must match the one onStartJob reads; otherwise the job runs but broadcasts
            // nothing.
            bundle.putString("com.garrobex.email.INTENT_ACTION", action);

            // The latency is the delay passed in
            JobInfo job = new JobInfo.Builder(id, new ComponentName(context, ConnectivityJobService.class))
                    .setMinimumLatency(delayMillis)
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                    .setExtras(bundle)
                    .build();

            int result = scheduler.schedule(job);

            // A failed schedule is only logged; the caller is not told and nothing retries it.
            if(result != JobScheduler.RESULT_SUCCESS) {
                Logger2.warn(Logger2.TAG, "Unable to schedule job %s, result=%s", job, result);
            }
        }

    }

    @Override
    public boolean onStartJob(JobParameters params) {
        Logger2.info(Logger2.TAG, "onStartJob");

        PersistableBundle extras = params.getExtras();

        if(extras != null) {
            String action = extras.getString("com.garrobex.email.INTENT_ACTION");

            if (action != null) {
                Intent intent = new Intent(action);
                intent.setPackage("com.garrobex.infrastructure");

                sendBroadcast(intent);
            } else {
                Logger2.warn(Logger2.TAG, "onStartJob, no intent to broadcast");
            }
        } else {
            Logger2.warn(Logger2.TAG, "onStartJob, no extras");
        }

        // Reporting the job finished without a reschedule, and returning false, both mark the work
        // as done, since the broadcast is sent within this call.
        jobFinished(params, false);

        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // Returning false tells the system not to retry the job if it is stopped early.
        return false;
    }
}
