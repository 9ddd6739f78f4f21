/*
 * Bridges Java telemetry events and timers to a native engine in the telemetrycore library. The
 * constructor starts the engine with a NativeTimerFactory that schedules JobScheduler jobs.
 * queueEvent unpacks an event Bundle into a NativeEvent cursor that the native side walks entry by
 * entry. When a job fires, NativeTimerJobService runs timerFiredNative with the job id on a
 * background thread and then finishes the job. shutdown stops the engine and sets the flag that
 * isStopped reports.
 */
package com.garrobex.ddt.telemetry.event;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import com.garrobex.ddt.telemetry.util.TelemetryLog;
import com.garrobex.ddt.telemetry.util.TelemetryDebug;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class NativeScheduler extends EventScheduler {
    /**
     * Static and rewritten by each constructor, so every instance returns the context given to the
     * most recent one.
     */
    private static Context appContext;
    private boolean stopped;

    static {
        // Loads the native library when the class initialises, before any native method can run;
        // if loading fails, class initialisation throws.
        System.loadLibrary("telemetrycore");
    }

    /**
     * Starts the engine for the given application; it keeps its settings under path.
     */
    public NativeScheduler(Context context, String appName, String appVersion, String path) {
        // Keeping the application context rather than the passed one avoids holding an activity or
        // service that may be destroyed.
        appContext = context.getApplicationContext();
        // Hands the native engine the app name, version, settings path and the timer factory in
        // one call.
        initNative(appName, appVersion, path, new NativeTimerFactory(appContext));
    }

    @Override
    public void shutdown() {
        TelemetryLog.d("telemetry", "calling shutdownNative");
        shutdownNative();
        // The flag is set only after shutdownNative returns, so isStopped stays false while the
        // native shutdown is in progress.
        stopped = true;
    }

    /**
     * True once shut down: the engine has stopped, and events queued here are not uploaded.
     */
    public boolean isStopped() {
        return stopped;
    }

    @Override
    public Context getApplicationContext() {
        return appContext;
    }

    @Override
    public void queueEvent(Bundle eventBundle) {
        TelemetryLog.d("telemetry", "queueEvent");
        // Expects a HashMap under "event_data"; a missing entry makes eventMap null, and the
        // iterator call below then throws.
        HashMap eventMap = (HashMap) eventBundle.getSerializable("event_data");
        // The event carries a live iterator over the map, so the map should not change until
        // eventNative has consumed it.
        NativeEvent event = new NativeEvent(eventMap.entrySet().iterator(),
                eventBundle.getString("appname"),
                eventBundle.getString("appversion"));
        if (TelemetryDebug.isEnabled()) {
            TelemetryLog.d("telemetry", "About to send an event to the Native Agent with appname=" + eventBundle.getString("appname") + " appversion=" + eventBundle.getString("appversion"));
        }
        eventNative(event);
    }

    private native boolean initNative(String appName, String appVersion, String path, NativeTimerFactory evf);

    private native void shutdownNative();

    private native void eventNative(NativeEvent event);

    private static native void timerFiredNative(int jobId);

    /**
     * Cursor read by native code: the caller checks hasNext, calls next, then reads key and value
     * for that entry.
     */
    class NativeEvent {

        private Iterator<Map.Entry<String, Object>> entryIterator;
        /**
         * Stays null until the first next call, so key or value called before next throws
         * NullPointerException.
         */
        private Map.Entry<String, Object> currentEntry;
        private String appNameValue;
        private String appVersionValue;

        NativeEvent(Iterator<Map.Entry<String, Object>> entryIterator, String appNameValue, String appVersionValue) {
            this.appNameValue = appNameValue;
            this.appVersionValue = appVersionValue;
            this.entryIterator = entryIterator;
        }

        boolean hasNext() {
            return entryIterator.hasNext();
        }

        void next() {
            this.currentEntry = entryIterator.next();
        }

        String key() {
            return this.currentEntry.getKey();
        }

        String value() {
            // Every value is sent as its toString text; for example, an Integer 5 becomes "5". A
            // null value throws here.
            return this.currentEntry.getValue().toString();
        }

        String appName() {
            return this.appNameValue;
        }

        String appVersion() {
            return this.appVersionValue;
        }
    }

    class NativeTimerFactory {

        /**
         * Counts up from 0 for each factory, so the first timer gets job id 0 and the second gets
         * 1.
         */
        private int nextJobId;
        private Context mAppContext;

        NativeTimerFactory(Context context) {
            this.mAppContext = context;
            nextJobId = 0;
        }

        /**
         * Synchronized so that concurrent callers never receive the same job id.
         */
        synchronized int startTimer(long frequency) {
            int jobId = nextJobId;
            nextJobId++;

            ComponentName mServiceComponent = new ComponentName(mAppContext, NativeTimerJobService.class);
            JobInfo.Builder builder = new JobInfo.Builder(jobId, mServiceComponent);
            // Every timer job waits until an unmetered network is available before JobScheduler
            // runs it.
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);

            // A frequency above 0 makes the job repeat at that interval in milliseconds. A
            // frequency of 0 or less leaves a one-shot job that runs once its network constraint
            // is met.
            if (frequency > 0) {
                builder.setPeriodic(frequency);
            }

            JobScheduler tm = (JobScheduler) mAppContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Scheduling reuses the app's JobScheduler; a new job with an id already scheduled
            // replaces the earlier one.
            tm.schedule(builder.build());

            return jobId;
        }

        synchronized void stopTimer(int jobId) {
            JobScheduler jobScheduler = (JobScheduler) mAppContext.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Cancels through JobScheduler alone; the id counter is not rolled back, so ids are
            // never reused within one factory.
            jobScheduler.cancel(jobId);

        }

    }

    /**
     * Static so the system can create the service without an outer instance; it reaches the engine
     * only through the static timerFiredNative.
     */
    public static class NativeTimerJobService extends JobService {

        @Override
        public boolean onStartJob(JobParameters jobParameters) {
            TelemetryLog.d("telemetry", "onStartJob id: " + jobParameters.getJobId());
            try {
                NativeTimerTask task = new NativeTimerTask();
                // Runs the native timer callback on the shared thread pool, off the main thread
                // where onStartJob is called.
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, jobParameters);
                // Returning true tells JobScheduler the work is still running until jobFinished is
                // called in finishJob.
                return true;
            } catch (RejectedExecutionException e) {
                TelemetryLog.warn("telemetry", "RejectedExecutionException - attempting to create a new  NativeTimerTask for jobId:" + jobParameters.getJobId() + ". Task Queue is full - dropping job.");
                // Returning false ends this run with no work pending, so this firing is dropped; a
                // periodic job still comes back at its next interval.
                return false;
            }
        }

        @Override
        public boolean onStopJob(JobParameters jobParameters) {
            TelemetryLog.d("telemetry", "onStopJob id: " + jobParameters.getJobId());
            // Asks JobScheduler not to retry a job it stopped early; a task already started still
            // runs and later calls jobFinished.
            return false;
        }

        class NativeTimerTask extends AsyncTask<JobParameters, Void, JobParameters> {

            @Override
            protected JobParameters doInBackground(JobParameters... params) {
                // Returns the same JobParameters so that onPostExecute knows which job to finish.
                return runTimerTask(params);
            }

            @Override
            protected void onPostExecute(JobParameters params) {
                // Runs on the main thread after the native callback has returned.
                finishJob(params);
            }

            protected JobParameters runTimerTask(JobParameters[] params) {
                int id = params[0].getJobId();
                TelemetryLog.d("telemetry", "calling timerFiredNative id: " + id);

                timerFiredNative(id);
                return params[0];
            }

            protected void finishJob(JobParameters job) {
                TelemetryLog.d("telemetry", "calling jobFinished id: " + job.getJobId());
                // Passing false means no retry; periodic jobs still recur on their own schedule.
                jobFinished(job, false);
            }
        }
    }
}
