package com.garrobex.pimbase.idle;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import app.common.Logger2;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the doze jobs in the DozeJobProvider and runs them once doze is no longer in effect: a
 * one-shot job runs once and is removed, a periodic job runs when its interval has passed since
 * its last sync.
 */
public final class DozeJobScheduler {

    private static final String TAG = "DozeJobScheduler";

    public static final String AUTHORITY = "com.garrobex.idle.provider";

    static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private DozeJobScheduler() {
    }

    /**
     * Stores the job, replacing a job of the same ID.
     *
     * @return 1 when the job is stored, -1 when it is not
     */
    public static int schedule(final DozeJobInfo job, final Context context) {
        final Bundle extras = new Bundle();
        extras.putParcelable("JOBINFO", job);
        final Bundle res = call(context, "com.garrobex.idle.ACTION_ADD_JOB", extras);
        return res != null ? 1 : -1;
    }

    /**
     * Stores a job to run once doze is over; it runs at once when doze is not in effect.
     */
    public static void enqueue(final DozeJobInfo job, final Context context) {
        if (schedule(job, context) > 0 && !DozeUtilities.isDozeInEffect(context)) {
            runDueJobs(context);
        }
    }

    public static void cancel(final int jobId, final Context context) {
        final Bundle extras = new Bundle();
        extras.putInt("JOBID", jobId);
        call(context, "com.garrobex.idle.ACTION_REMOVE_JOB", extras);
    }

    /**
     * @param jobType the type, or null for every job
     * @return the stored jobs of the type, never null
     */
    public static List<DozeJobInfo> getJobsByType(final String jobType, final Context context) {
        final Bundle extras = new Bundle();
        extras.putString("JOBTYPE", jobType);
        final Bundle res = call(context, "com.garrobex.idle.ACTION_GET_JOBS_BY_TYPE", extras);
        if (res == null) {
            return new ArrayList<>();
        }
        res.setClassLoader(DozeJobInfo.class.getClassLoader());
        final ArrayList<DozeJobInfo> jobs = res.getParcelableArrayList("JOBINFOLIST");
        return jobs != null ? jobs : new ArrayList<DozeJobInfo>();
    }

    /**
     * Starts the one-shot jobs and the periodic jobs whose interval has passed.
     */
    static void runDueJobs(final Context context) {
        final long now = System.currentTimeMillis();
        for (final DozeJobInfo job : getJobsByType(null, context)) {
            if (!job.isPeriodic()) {
                cancel(job.getJobId(), context);
                start(job, context);
            } else if (now - job.getLastSyncTime() >= job.getIntervalMillis()) {
                job.setLastSyncTime(now);
                schedule(job, context);
                start(job, context);
            }
        }
    }

    /**
     * Binds to the service of the job and hands it the job.
     */
    private static void start(final DozeJobInfo job, final Context context) {
        final Context appContext = context.getApplicationContext();
        final ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                final IDozeJobService jobService = IDozeJobService.DozeJobServiceStub.asInterface(service);
                try {
                    if (jobService == null) {
                        Logger2.warn(TAG, "%s has no job binder for job %d", name, job.getJobId());
                        return;
                    }
                    jobService.startJob(new DozeJobParameters(job.getJobId(), job.getExtras()));
                } catch (RemoteException e) {
                    Logger2.error(TAG, e, "Unable to start job %d", job.getJobId());
                } finally {
                    appContext.unbindService(this);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };
        final Intent intent = new Intent().setComponent(job.getService());
        if (!appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            Logger2.warn(TAG, "Unable to bind to %s for job %d", job.getService(), job.getJobId());
        }
    }

    private static Bundle call(final Context context, final String action, final Bundle extras) {
        try {
            return context.getContentResolver().call(CONTENT_URI, action, null, extras);
        } catch (IllegalArgumentException e) {
            // No provider of the authority is installed.
            Logger2.error(TAG, e, "Unable to call %s", action);
            return null;
        }
    }
}
