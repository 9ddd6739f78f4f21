/*
 * Turns folder-command intents into calls on PIMFolderService, sync requests through
 * ContentResolver, and delayed cleanup jobs. onHandleIntentImpl checks permissions, keeps the
 * optional reply PendingIntent, reads the mime type, data URI and account id, and dispatches on
 * the intent action. A true dispatch result sends a success reply, and a FolderException or any
 * other exception becomes an error result code. crudResponse and resultIntent are per-intent
 * instance state, and context is set in onCreate before any intent is handled. A demanded sync
 * records a timestamp, starts the sync and schedules a CleanupFolderJob to run at least an hour
 * later.
 */
package com.garrobex.pim.service;

import android.accounts.Account;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.util.Log;

import app.common.Logger2;
import app.common.UnifiedEmailConfig;

import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.ServiceResult;
import com.garrobex.pimbase.service.PimIntentServiceBase;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.device2.BuildFlags;

import folder.util.FolderUtils;
import folder.util.SyncUriBuilder;

import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.FolderContract;

/**
 * Convenience intent based interface to the PIMFolderService.
 */
public class PIMFolderIntentService extends PimIntentServiceBase
{
    private final static String logTag = UnifiedEmailConfig.getAppName();

    private PendingIntent crudResponse = null;
    private Context context;
    private Intent resultIntent = null;

    public PIMFolderIntentService() {
        super(PIMFolderIntentService.class);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    /**
     * Prefers a FolderValue sent in the "folder_value" extra and overwrites its syncEnabled from
     * "enable_sync", which defaults to 0. Otherwise, when a positive "parent_folder_id" is given,
     * it builds a new value from that parent, which must belong to the same account. It returns
     * null when neither applies or the parent row is missing.
     */
    private FolderValue resolveFolderValue(Intent intent, long accountId) {
        FolderValue folderValue = intent.getParcelableExtra("folder_value");
        if (folderValue != null) {
            folderValue.syncEnabled = intent.getBooleanExtra("enable_sync", false) ? 1 : 0;
        }

        long parentFolderId = intent.getLongExtra("parent_folder_id", -1);

        //if parent folder was passed in query for it and generate a folder value for the dto
        if (folderValue == null && parentFolderId > 0) {
            final String where = "_id =? AND account_id =?";
            final String[] whereArgs = new String[]{Long.toString(parentFolderId), Long.toString(accountId)};
            Cursor cr = getContentResolver().query(FolderContract.FolderColumns.folderUri,
                    FolderContract.FolderColumns.fullFolderProjection, where, whereArgs, null);

            if (cr != null) {
                try {
                    folderValue = createFolderFromParent(intent, accountId, parentFolderId, cr);
                } finally {
                    cr.close();
                }
            } else {
                Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.callerName());
            }
        }

        return folderValue;
    }

    private void demandSync(final long accountId, final String folderUri, final String mimeType) {

        Logger2.info(logTag, "sync demanded for folder %s", folderUri);
        long folderId = ContentUris.parseId(Uri.parse(folderUri));

        updateSyncOnDemandTimestamp(folderId);

        PIMFolderService.startSync(context, accountId, folderId, mimeType, 0, false);
        scheduleCleanupJob(accountId, folderUri);
    }

    private void emptyFolder(final long accountId, final String folderUri, String mimeType)
            throws PIMFolderService.FolderException {
        long folderId = ContentUris.parseId(Uri.parse(folderUri));
        requestEmptyFolderSync(this, accountId, folderId, mimeType);
    }

    /**
     * Copies the parent's mime type, entity URI and remote id into the new child, and ORs the
     * parent's capabilities with a fixed mask so every parent capability bit is kept. The name,
     * type (default 21) and sync flag come from the intent, and remoteId is set to "-1". With no
     * matching row, it only logs and returns null.
     */
    private FolderValue createFolderFromParent(Intent intent, long accountId, long parentFolderId, Cursor cr) {
        FolderValue parent = null;
        FolderValue value = null;

        if (cr.moveToFirst()) {
            parent = new FolderValue(cr);

            value = new FolderValue();

            value.name = intent.getStringExtra("folder_name");
            value.accountId = accountId;
            value.mimeType = parent.mimeType;

            //fill in the parent necessary fields
            value.parentEntityUri = parent.entityUri;

            value.capabilities = parent.capabilities | 0x3c3d;

            value.type = intent.getIntExtra("folder_type", 21);
            value.parentRemoteId = parent.remoteId;
            value.syncEnabled = intent.getBooleanExtra("enable_sync", false) ? 1 : 0;
            value.remoteId = "-1";

        } else { // must have been a problem with the query because it returned nothing
            Log.i(logTag, String.format("Query did not return parent folder for id %d", parentFolderId));
        }
        return value;
    }

    /**
     * Returns false without calling the service when no FolderValue could be resolved, so the
     * caller sends no success reply. The local ServiceResult is not read afterwards.
     */
    private boolean createFolder(final Intent intent, final long accountId) {
        final FolderValue folderValue = resolveFolderValue(intent, accountId);

        if (folderValue == null) {
            Logger2.info(logTag, "createFolder folder not created");
            return false;
        }
        final ServiceResult serviceResult = new ServiceResult();
        PIMFolderService.createFolder(context, accountId, folderValue,
                serviceResult);
        return true;
    }

    /**
     * Forwards to PIMFolderService.editFolder, taking the new name and the parent folder URI from
     * the intent extras.
     */
    private void requestCreateFolder(Intent intent, String folderUri) {
        String folderName = intent.getStringExtra("folder_name");
        String parentFolderUri = intent.getStringExtra("parent_folder_uri");
        PIMFolderService.editFolder(context, intent.getLongExtra("account_id", -1), folderUri, folderName,
                parentFolderUri, intent.getType(), null);
    }

    /**
     * Runs only when the "folder_crud_response" extra is present. It sets resultIntent whenever
     * crudResponse can be non-null, so the reply helpers always find resultIntent set. The stored
     * action lets the receiver tell which command the reply answers.
     */
    private void storeCrudResponse(Intent intent, String action) {
        crudResponse = intent.getParcelableExtra("folder_crud_response");
        resultIntent = new Intent();
        resultIntent.putExtra("action", action);
    }

    /**
     * Returns the account's name and type from the first matching row, or null when there is no
     * row or no cursor. The early return still closes the cursor through finally.
     */
    private static Account getAccount(Context context, long accountId) {
        ContentResolver cr = context.getContentResolver();
        Cursor cursor = cr.query(AccountsContract.accountUri,
                new String[]{"name", "type"},
                "_id=" + accountId, null, null);

        if ( cursor != null ) {
            try {
                if (cursor.moveToFirst()) {
                    return new Account(cursor.getString(0), cursor.getString(1));
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.callerName());
        }
        return null ;
    }

    /**
     * Fails with error code 1 if the account cannot be found or folderId is null. The account
     * lookup runs before the null check on folderId.
     */
    protected void requestEmptyFolderSync(Context context, final long accountId, final Long folderId, final String mimeType)
            throws PIMFolderService.FolderException {
        final String TAG = logTag;
        final Account account = getAccount(context, accountId);

        if (account == null) {
            Logger2.error(TAG, "PIMFolderService: Unable to empty folder %s, account %s is null", folderId, accountId);
            String message = String.format(Locale.US, "emptyFolder failed for %s ", folderId);
            throw new PIMFolderService.FolderException(message, 1);
        }

        if (folderId == null) {
            Logger2.error(TAG, "PIMFolderIntentService: Unable to empty folder, folderId is null");
            throw new PIMFolderService.FolderException("emptyFolder failed no folder id", 1);
        }

        // Beyond the single-folder bundle, it adds the folder id under "_id" and the empty-folder
        // flag. The manual flag makes the sync framework ignore backoff and sync settings,
        // do-not-retry stops a failed run from being requeued, and expedited asks for it to run
        // ahead of other pending syncs.
        final Bundle extras = FolderUtils.createSingleFolderBundle(folderId);

        // Flag we wish to empty the folder.
        extras.putLong("_id", folderId);
        extras.putBoolean("__emptyFolder__", true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);

        final String authority = getAuthorityForMimeType(mimeType);
        ContentResolver.requestSync(account, authority, extras);

        Logger2.info(TAG, "EmailProvider : requestSync for empty folder  %s, %s",  account.toString(), extras.toString());
    }

    /**
     * Returns FolderContract.authority for a null mime type or any type not listed below. For
     * example, the calendar-folder type resolves to FolderUtils.getProviderPackage(41).
     */
    private String getAuthorityForMimeType(String mimeType) {
        String authority = FolderContract.authority;
        if (mimeType != null) {
            switch (mimeType) {
                case "vnd.android.cursor.item/vnd.bb.contacts-folder":
                    authority = FolderUtils.getProviderPackage(42);
                    break;
                case "vnd.android.cursor.item/vnd.bb.calendar-folder":
                    authority = FolderUtils.getProviderPackage(41);
                    break;
                case "vnd.android.cursor.item/vnd.bb.tasks-folder":
                    authority = FolderUtils.getProviderPackage(43);
                    break;
                case "vnd.android.cursor.item/vnd.bb.notes-folder":
                    authority = FolderUtils.getProviderPackage(46);
                    break;
                default:
                    break;
            }
        }
        return authority;
    }

    private boolean dispatchFolderCommand(final Intent intent, final String action, final String mimeType, final String folderUri, final long accountId)
            throws PIMFolderService.FolderException {
        // Checked before the switch: a missing account extra defaults to -1, so a missing account
        // id or a null mime type fails with code 1 whatever the action is.
        if (mimeType == null || accountId <= 0) {
            String message = String.format("AccountId:%s or mimetype:%s is invalid", accountId, mimeType);
            throw new PIMFolderService.FolderException(message, 1);
        }
        // A null action makes the string switch throw NullPointerException, and
        // onHandleIntentImpl's generic catch reports it as code 1. Every handled branch returns
        // true except create, which passes on createFolder's result.
        switch (action) {
            case "com.garrobex.intent.action.PIM_FOLDER_ACTION_CREATE_FOLDER":
                return createFolder(intent, accountId);
            case "com.garrobex.intent.action.PIM_FOLDER_ACTION_EDIT_FOLDER":
                requestCreateFolder(intent, folderUri);
                break;
            case "com.garrobex.intent.action.PIM_FOLDER_ACTION_PIN_TO_DRAWER":
                setPinnedState(intent, true);
                break;
            case "com.garrobex.intent.action.PIM_FOLDER_ACTION_UNPIN_FROM_DRAWER":
                setPinnedState(intent, false);
                break;
            case "com.garrobex.intent.action.PIM_FOLDER_ACTION_EMPTY_FOLDER":
                emptyFolder(accountId, folderUri, mimeType);
                break;
            case "com.garrobex.intent.action.PIM_FOLDER_ACTION_SYNC_ALL":
                // A missing "folder_ids" extra makes Arrays.asList throw, and that is reported
                // through the generic catch as code 1.
                List<String> folderIds = Arrays.asList (
                        intent.getStringArrayExtra("folder_ids"));
                PIMFolderService.setSyncFoldersForAccount(context, accountId, folderIds, mimeType, null);
                break;
            case "com.garrobex.intent.action.PIM_FOLDER_ACTION_DISABLE_SYNC":
            case "com.garrobex.intent.action.PIM_FOLDER_ACTION_ENABLE_SYNC":
                // One call serves both actions; the enable flag is true only for the ENABLE_SYNC
                // action.
                PIMFolderService.setFolderSyncEnabled(context, accountId, folderUri,
                        action.equals("com.garrobex.intent.action.PIM_FOLDER_ACTION_ENABLE_SYNC"), mimeType, null);
                break;
            case "com.garrobex.intent.action.PIM_FOLDER_ACTION_DELETE_FOLDER":
                PIMFolderService.deleteFolder(context, accountId, folderUri, mimeType, null);
                break;
            case "com.garrobex.intent.action.PIM_FOLDER_DEMAND_SYNC":
                demandSync(accountId, folderUri, mimeType);
                // demandSync has already scheduled this job. Because scheduleCleanupJob cancels
                // the same job id before scheduling, this call replaces it, leaving one pending
                // job whose delay starts now.
                scheduleCleanupJob(accountId, folderUri);
                break;
            default:
                throw new PIMFolderService.FolderException(String.format("Unrecognized folder command - %s", action),
                        1);
        }
        return true;
    }

    private void setPinnedState(Intent intent, boolean pin) {
        // Reads the folder from the "folder_id" extra, not the data URI. A missing extra defaults
        // to -1, and the method then does nothing.
        long folderViewValueId = intent.getLongExtra("folder_id", -1);
        if (folderViewValueId > 0) {
            FolderValue folderValue = FolderValue.findById(this, folderViewValueId, true);
            // state bit 2: the folder is pinned to the drawer
            if (pin) {
                folderValue.state |= 2L;
            } else {
                folderValue.state &= ~2L;
            }
            // Only the updated state column is written, addressed as the folder id appended to
            // folderNotifyUri.
            ContentValues values = new ContentValues(1);
            values.put("state", folderValue.state);
            Uri uri = Uri.withAppendedPath(FolderContract.FolderColumns.folderNotifyUri, Long.toString(folderViewValueId));
            getContentResolver().update(uri, values, null, null);
        }
    }

    private void scheduleCleanupJob(long accountId, String folderUri) {
        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            // The id hashes the fixed action string, the account id and the folder URI. Repeated
            // calls for the same account and folder therefore reuse one id, and the cancel below
            // keeps at most one pending job for them.
            int id = ("com.garrobex.intent.action.PIM_FOLDER_CLEANUP_AFTER_SOD" + Long.toString(accountId) + folderUri).hashCode();
            jobScheduler.cancel(id);
            PersistableBundle bundle = new PersistableBundle();
            bundle.putString("folder_entity_uri", folderUri);
            bundle.putLong("account_id", accountId);
            // The job component is fixed to the "com.garrobex.infrastructure" package.
            ComponentName cleanup = new ComponentName ("com.garrobex.infrastructure", CleanupFolderJob.class.getName());
            JobInfo.Builder builder = new JobInfo.Builder(id, cleanup);
            // Persisted jobs survive a reboot. The minimum latency of 3600000 ms delays the
            // cleanup by at least one hour.
            builder.setPersisted(true).setExtras(bundle).setMinimumLatency(3600000L);
            int result = jobScheduler.schedule(builder.build());
            if(result == JobScheduler.RESULT_FAILURE) {
                Logger2.error(Logger2.TAG, "Error scheduling cleanup job for folder %s", folderUri);
            }
        }
    }

    /**
     * Stores the current wall-clock time in milliseconds on the folder row. If no row is updated,
     * it only logs an error, and the demanded sync still goes ahead.
     */
    private void updateSyncOnDemandTimestamp (long folderId) {
        ContentValues values = new ContentValues(1);
        values.put("sync_on_demand_invoked_timestamp", System.currentTimeMillis());
        ContentResolver contentResolver = getContentResolver();
        if (contentResolver != null) {
            Uri entityUri = SyncUriBuilder.buildIdUri(FolderContract.FolderColumns.folderUri, folderId, false);
            int updated = contentResolver.update(entityUri, values, null, null);
            if (updated < 1) {
                Logger2.error(Logger2.TAG, "Error setting sync on demand timestamp for folder %s", entityUri.toString());
            }
        } else {
            Logger2.error(Logger2.TAG, "Resolver is null during set sync on demand timestamp for folder %d", folderId);
        }
    }

    /**
     * Sends result code 0 without any fill-in intent, so the success reply carries no action
     * extra. A cancelled PendingIntent is ignored.
     */
    private void sendSuccess() {
        if (crudResponse != null) {
            try {
                crudResponse.send(0);
            } catch (PendingIntent.CanceledException e) {
            }
        }
    }

    private void sendResultCode(int resultCode) {
        if (crudResponse != null) {
            try {
                crudResponse.send(getApplicationContext(), resultCode, resultIntent);
            } catch (PendingIntent.CanceledException e) {
                Log.d(logTag, "Operation cancelled");
            }
        }
    }

    private void sendCrudResult(int result, String folderName) {
        if (crudResponse != null) {
            resultIntent.putExtra("folder_name", folderName);
            try {
                crudResponse.send(getApplicationContext(), result, resultIntent);
            } catch (PendingIntent.CanceledException e) {
                Log.d(logTag, "Operation cancelled");
            }
        }
    }

    /**
     * Error code 2 replies with that code and the folder name from the exception. Every other code
     * is reported as result code 1.
     */
    private void handleServiceException (PIMFolderService.FolderException e) {
        int errorCode = e.getErrorCode();
        Log.e(logTag, e.getMessage());
        switch(errorCode) {
            case 2:
                sendCrudResult(errorCode, e.getFolderName());
                break;
            default:
                sendResultCode(1);
                break;
        }
    }

    @Override
    protected void onHandleIntentImpl(final Intent intent) {

        if(!checkRuntimePermissions(intent)) {
            Log.w(logTag, "PIMFolderIntentService missing BBCI essential permissions, skipping");
            return;
        }

        final String action = intent.getAction();

        // crudResponse is reset for each intent, so a reply target from an earlier intent is never
        // reused.
        if (intent.hasExtra("folder_crud_response")) {
            storeCrudResponse(intent, action);
        } else {
            crudResponse = null;
        }

        String mimeType = intent.getType();
        // The folder URI comes from the intent's data. Commands that use it parse the folder id
        // from its last path segment.
        String folderUri = intent.getDataString();
        long accountId = intent.getLongExtra("account_id", -1);

        try {
            if (dispatchFolderCommand(intent, action, mimeType, folderUri, accountId)) {
                sendSuccess();
            }
        } catch (PIMFolderService.FolderException e) {
            handleServiceException(e);
        } catch (Exception e) {
            Log.e(logTag, "Failed to process command " + action, e);
            sendResultCode(1);
        }
    }
}
