/*
 * Runs as a scheduled job that wipes a folder's local contents unless the folder has sync enabled
 * or is syncing now. onStartJob stores the job parameters, account id and folder URI in fields,
 * then starts a CleanupTask that reads them on a background thread. The task looks up the account
 * and the folder, then decides whether to skip, wipe or retry later. Its Boolean result goes back
 * through onPostExecute to jobFinished, where true asks the scheduler to run the job again.
 */
package com.garrobex.pim.service;

import android.accounts.Account;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import app.common.Logger2;

import com.garrobex.folder.service.FolderValue;

import folder.util.FolderUtils;

import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.FolderContract;

/**
 * Job that checks the specified folder and wipes its contents if no longer available for syncing and the folder still exists.
 */
public class CleanupFolderJob extends JobService {

    private String folderUri;
    private long accountId;
    private JobParameters jobParameters;

    @Override
    public boolean onStartJob(JobParameters params) {
        jobParameters = params;
        accountId = params.getExtras().getLong("account_id");
        folderUri = params.getExtras().getString("folder_entity_uri");
        // Returning true tells the scheduler the work goes on asynchronously, so jobFinished must
        // be called later; onPostExecute does that.
        new CleanupTask().execute();
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        // reschedule and try again next time
        return true;
    }

    /**
     * Matches on both the row id and the account id, so a folder from another account yields null.
     * Only the first row is read, and the cursor is closed in finally even if building the
     * FolderValue throws.
     */
    private FolderValue queryFolder(long accountId, long folderId) {
        final String where = "_id =? AND account_id =?";
        final String[] whereArgs = new String[] { Long.toString(folderId), Long.toString(accountId) };
        FolderValue value = null;
        Cursor cr = null;
        try {
            cr = getContentResolver().query(FolderContract.FolderColumns.folderUri,
                    FolderContract.FolderColumns.fullFolderProjection, where, whereArgs, null);
            if (cr != null && cr.moveToFirst()) {
                value = new FolderValue(cr);
            }
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
        return value;
    }

    private class CleanupTask extends AsyncTask<Void , Void , Boolean> {
        @Override
        protected Boolean doInBackground(final Void ... params) {
            Cursor cursor = null;
            try {
                cursor = getContentResolver().query(AccountsContract.accountUri, new String[] {"name", "type"},
                        "_id=?", new String[] {Long.toString(accountId)}, null);
                // The folder id is the last path segment of the stored URI, for example ".../17"
                // gives 17.
                FolderValue folder = queryFolder(accountId, ContentUris.parseId(Uri.parse(folderUri)));
                // An unknown account ends the job with false, so it is not rescheduled and nothing
                // is wiped.
                if (cursor == null || !cursor.moveToFirst()) {
                    return false;
                }
                Account account = new Account(cursor.getString(0), cursor.getString(1));
                // A folder that no longer exists falls through to false, so the job ends without
                // wiping.
                if (folder != null) {

                    // A folder enabled for syncing is never wiped; isDefaultInbox checks sync_enabled.
                    if (FolderUtils.isDefaultInbox(folder)) {
                        Logger2.debug(Logger2.TAG, "Folder is enabled for syncing, cleanup no longer necessary: %s", folder.entityUri.toString());
                        return false;
                    }
                    // state bit 1: the folder is currently syncing
                    if ((folder.state & 1L) > 0) {
                        Logger2.debug(Logger2.TAG, "Folder is currently syncing, will try again later: %s", folder.entityUri.toString());
                        // Returning true makes jobFinished request a reschedule, so the check runs
                        // again after the scheduler's backoff.
                        return true;
                    }
                    // Wipes through the account resolved above, then falls through to false so the
                    // job ends for good.
                    FolderUtils.wipeFolder(getContentResolver(), account, folder.id);
                }
                return false;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // The task's result is passed as the needsReschedule flag, so only the
            // currently-syncing case runs again.
            jobFinished(jobParameters, result);
        }
    }
}
