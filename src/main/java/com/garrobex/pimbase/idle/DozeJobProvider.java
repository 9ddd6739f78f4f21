package com.garrobex.pimbase.idle;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.common.Logger2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class is the Content Provider for managing Doze Jobs for Account Sync.
 * <p/>
 * All the activity happens through the call function and added doze job is
 * stored in a hash map shared by all clients.
 */
public class DozeJobProvider extends ContentProvider {
    /**
     * Jobs are keyed by job ID, so adding a job whose ID is already present replaces the earlier
     * entry. Both maps live only in this provider instance's memory and are shared by every
     * caller, which is why they are concurrent maps.
     */
    private final ConcurrentHashMap<Integer, DozeJobInfo> jobs = new ConcurrentHashMap<>();
    // Setting keys: 1 = enabled flag (1 enabled, 0 disabled), 2 = status
    private final ConcurrentHashMap<Integer, Integer> settings = new ConcurrentHashMap<>();

    /**
     * Add a job and returns back the local Job ID of the added job.
     *
     * @param extras Must have parceled {@link com.garrobex.pimbase.idle.DozeJobInfo} under "JOBINFO"
     * @return Local Job ID of added job or null if there was an error
     */
    private Bundle addJob(final Bundle extras) {
        if (null == extras) {
            return null;
        }
        final DozeJobInfo jobInfo = extras.getParcelable("JOBINFO");
        Bundle res = null;
        if (null != jobInfo) {
            // A bundle without a "JOBINFO" parcel stores nothing and yields a null result.
            jobs.put(jobInfo.getJobId(), jobInfo);
            res = new Bundle();
            res.putInt("JOBID", jobInfo.getJobId());
        }
        Logger2.info("DozeJobProvider", "Job added: %s", jobInfo);
        return res;
    }

    /**
     * Overrides the status returned by
     * {@link com.garrobex.pimbase.idle.DozeJobProvider#isEnabled()} to disabled
     */
    private void disable() {
        settings.put(1, 0);
        Logger2.info("DozeJobProvider", "Disabled");
    }

    /**
     * Overrides the status returned by
     * {@link com.garrobex.pimbase.idle.DozeJobProvider#isEnabled()} to enabled
     */
    private void enable() {
        settings.put(1, 1);
        Logger2.info("DozeJobProvider", "Enabled");
    }


    /**
     * Get the {@link com.garrobex.pimbase.idle.DozeJobInfo} for a particular job given an ID
     *
     * @param extras Needs a serialized int in the param extras of key "JOBID"
     *               that can be used to locate the job that needs to be returned
     * @return {@link com.garrobex.pimbase.idle.DozeJobInfo} in the Extras if a job was found
     */
    private Bundle getJob(final Bundle extras) {
        if (null == extras) {
            return null;
        }
        // Bundle.getInt returns 0 when "JOBID" is absent, so a missing key looks up job 0.
        final int jobId = extras.getInt("JOBID");
        DozeJobInfo jobInfo = jobs.get(jobId);
        Bundle res = null;
        if (null != jobInfo) {
            res = new Bundle();
            res.putParcelable("JOBINFO", jobInfo);
        }
        Logger2.info("DozeJobProvider", "Job retrieved: %s", jobInfo);
        return res;
    }

    /**
     * Get all the jobs matching a particular type
     *
     * @param extras Needs a serialized string in the param extras of key "JOBTYPE"
     *               that represents the type of job that needs to be retrieved. Passing in null returns all the
     *               jobs
     * @return A list of {@link com.garrobex.pimbase.idle.DozeJobInfo} in the Extras if one or more jobs were found
     */
    private Bundle getJobsByType(final Bundle extras) {
        Bundle res = null;

        // Only send a response if there are jobs to send back
        if (null != extras && !jobs.isEmpty()) {
            String jobType = extras.getString("JOBTYPE");
            ArrayList<DozeJobInfo> matchingJobs;
            if (jobType == null) {
                // The list is a snapshot copy, so removing non-matching entries below never
                // touches the shared map.
                matchingJobs = new ArrayList<DozeJobInfo>(jobs.values());
            } else {
                matchingJobs = new ArrayList<DozeJobInfo>(jobs.values());
                Iterator<DozeJobInfo> it = matchingJobs.iterator();
                // Remove all jobs that do not have a matching type
                while (it.hasNext()) {
                    // A job with a null type never matches a non-null requested type.
                    if (!jobType.equals(it.next().getJobType())) {
                        it.remove();
                    }
                }
            }
            // No match also yields null, so callers must treat null as "no jobs".
            if (!matchingJobs.isEmpty()) {
                res = new Bundle();
                res.putParcelableArrayList("JOBINFOLIST", matchingJobs);
            }
            Logger2.info("DozeJobProvider", "Jobs retrieved: %s", matchingJobs);
        }

        return res;
    }

    /**
     * Gets the stored status for Doze Jobs, 1 if none was set.
     *
     * @return the status under "STATUS"
     */
    private Bundle getStatus() {
        Bundle res = new Bundle();

        Integer status = settings.get(2);
        // An unset status reads as 1.
        int value = status != null ? status : 1;
        res.putInt("STATUS", value);
        Logger2.info("DozeJobProvider", "status: %s", value);
        return res;
    }

    /**
     * Determines if Doze mode is enabled or disabled for Doze for Job Scheduling
     *
     * @return the flag under "ENABLED"
     */
    private Bundle isEnabled() {
        Bundle res = new Bundle();

        final Integer enabled = settings.get(1);
        // Unlike status, an unset enabled flag reads as disabled.
        res.putBoolean("ENABLED", enabled != null && enabled == 1);
        Logger2.info("DozeJobProvider", "isEnabled: %s", enabled);
        return res;
    }

    /**
     * Removes a doze job from the list given the job ID. Does not throw any error
     * if the Job ID does not exist.
     *
     * @param extras Needs a serialized int in the param extras of key "JOBID"
     */
    private void removeJob(final Bundle extras) {
        if (null == extras) {
            return;
        }
        // As in getJob, a missing key means ID 0. Removing an ID that is not present does nothing.
        final int jobId = extras.getInt("JOBID");
        jobs.remove(jobId);
        Logger2.info("DozeJobProvider", "Job removed: %s", jobId);
    }

    /**
     * Prepare a bundle for de-serializing
     *
     * @param extras Bundle to prepare
     */
    private void prepareBundle(final Bundle extras) {
        final Context context = getContext();
        if (null != extras && null != context) {
            // Without the app's class loader the bundle cannot unmarshal DozeJobInfo parcels, so
            // this runs before any action reads extras.
            extras.setClassLoader(context.getClassLoader());
        }
    }

    /**
     * Sets the status for Doze Jobs.
     *
     * @param extras Needs a serialized int in the param extras of key "STATUS"
     */
    private void setStatus(final Bundle extras) {
        if (null == extras) {
            return;
        }
        // A missing "STATUS" key stores 0.
        final int value = extras.getInt("STATUS");
        settings.put(2, value);
        Logger2.info("DozeJobProvider", "setStatus: %s", value);
    }

    @Override
    public final Bundle call(final String action, final String arg, final Bundle extras) {
        // This is the single entry point. Unknown actions and actions with no result return null.
        // Any exception, including the NullPointerException a null action raises in the String
        // switch, is logged and also yields null.
        prepareBundle(extras);
        Bundle res = null;
        try {
            switch (action) {
                case "com.garrobex.idle.ACTION_ADD_JOB":
                    res = addJob(extras);
                    break;
                case "com.garrobex.idle.ACTION_REMOVE_JOB":
                    removeJob(extras);
                    break;
                case "com.garrobex.idle.ACTION_GET_JOB":
                    res = getJob(extras);
                    break;
                case "com.garrobex.idle.ACTION_GET_JOBS_BY_TYPE":
                    res = getJobsByType(extras);
                    break;
                case "com.garrobex.idle.ACTION_ENABLE":
                    enable();
                    break;
                case "com.garrobex.idle.ACTION_DISABLE":
                    disable();
                    break;
                case "com.garrobex.idle.ACTION_IS_ENABLED":
                    res = isEnabled();
                    break;
                case "com.garrobex.idle.ACTION_SET_STATUS":
                    setStatus(extras);
                    break;
                case "com.garrobex.idle.ACTION_GET_STATUS":
                    res = getStatus();
                    break;
            }
        } catch (Exception e) {
            Logger2.error("DozeJobProvider", e, "Exception during %s", action);
        }
        return res;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Only call() is supported; all cursor-style access is rejected.
        throw new UnsupportedOperationException();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean onCreate() {
        // Nothing to load; both maps start empty.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
