/*
 * Exposes folder create, rename or move, delete and sync-toggle operations to bound clients
 * through a per-account binder, and carries them out as static helpers over the folder content
 * provider. onBind checks permissions and reads the account id from the intent, then returns a
 * FolderBinder whose methods look up the folder's mime type and delegate to the static helpers.
 * Most helpers change rows filtered by account id and entity URI and, on success, call startSync,
 * which resolves the Account row and picks a sync authority from the mime type. Failures throw
 * FolderException without a throws clause via @SneakyThrows, and the sync-toggle helpers clear the
 * binder calling identity around provider work.
 */
package com.garrobex.pim.service;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.util.Log;

import app.common.Logger2;
import app.common.UnifiedEmailConfig;

import app.device2.BuildFlags;

import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.FolderContract;

import app.calllog.AccountUtilities;

import app.folder.ipc.FolderServiceImpl;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.ServiceResult;

import java.util.List;

import folder.util.FolderUtils;
import folder.util.SyncUriBuilder;

import lombok.SneakyThrows;

/**
 * The folder service allows folder operations to be performed from external applications.
 */
public class PIMFolderService extends Service {
    /**
     * Log tag used by most messages here; some failure paths log under BuildFlags.TAG instead.
     */
    private static final String TAG = UnifiedEmailConfig.getAppName();

    /**
     * Exception thrown when a folder remote operation fails
     */
    static class FolderException extends RemoteException {

        private static final long serialVersionUID = 1L;

        /**
         * Values used in this file: 2 when the name already exists under the same parent, 1 when
         * an insert, update or delete matched nothing.
         */
        private final int errorCode;
        /**
         * Empty string when built through the two-argument constructor; holds the clashing name on
         * duplicate-name errors.
         */
        private final String folderName;

        /**
         * @param message Error message
         * @param errorCode Error codes (for ex. duplicated folder)
         */
        FolderException(final String message, final int errorCode) {
            // Used by the not-found and not-changed paths, which have no clashing name to report.
            this(message, "", errorCode);
        }

        /**
         * @return int containing the code for the exception returned.
         */
        int getErrorCode() {
            return this.errorCode;
        }

        /**
         * @return name of the folder returned
         */
        String getFolderName() {
            return this.folderName;
        }

        /**
         * @param message Error message
         * @param folderName Name of the folder
         * @param errorCode Error codes (for ex. duplicated folder)
         */
        FolderException(final String message, final String folderName, int errorCode) {
            super(message);
            this.folderName = folderName;
            this.errorCode = errorCode;
        }
    }

    // Binder that performs folder operations for a single account
    private class FolderBinder extends FolderServiceImpl {

        /**
         * Set once from the bind intent's account_id extra; every binder call passes it to the
         * static helpers as the account filter and sync target.
         */
        private long accountId;

        /**
         * @param accountId Id of the account the binder operates on
         */
        FolderBinder(final long accountId) {
            this.accountId = accountId;
        }

        /**
         * The mime type is looked up first so that enabling picks the right sync authority and
         * disabling chooses between deleting and wiping local data; for an unknown folder it is
         * null, and the update then matches no row and throws.
         */
        @Override
        public void setFolderSyncFlag(final String entityUri, final boolean syncFlag, final ServiceResult res) {
            setFolderSyncEnabled(PIMFolderService.this, this.accountId, entityUri, syncFlag,
                    queryFolderMimeType(PIMFolderService.this, this.accountId, entityUri), res);
        }

        /**
         * Passes a null mime type, so the resulting account-wide sync goes to the default folder
         * authority.
         */
        @Override
        public void updateFolderList(final List<String> folders, final ServiceResult res) {
            setSyncFoldersForAccount(PIMFolderService.this, this.accountId, folders, null, res);
        }

        /**
         * Moving and renaming share one path: both the new name and the new parent are always
         * written, and a null parent means top level.
         */
        @Override
        public void moveFolder(final String folderEntityUri, final String newName,
                               final String newParentEntityUri, final ServiceResult res) {
            editFolder(PIMFolderService.this, this.accountId, folderEntityUri, newName, newParentEntityUri,
                    queryFolderMimeType(PIMFolderService.this, this.accountId, folderEntityUri), res);
        }

        /**
         * Returns the entity URI string of the inserted row.
         */
        @Override
        public String saveFolder(final FolderValue folder, final ServiceResult res) {
            return createFolder(PIMFolderService.this, this.accountId, folder, res);
        }

        /**
         * Java evaluates the mime type lookup before the helper runs, so the row is still present
         * to read; after deletion it could not be found.
         */
        @Override
        public void deleteFolder(final String folderEntityUri, final ServiceResult res) {
            PIMFolderService.deleteFolder(PIMFolderService.this, this.accountId, folderEntityUri,
                    queryFolderMimeType(PIMFolderService.this, this.accountId, folderEntityUri), res);
        }
    }

    /**
     * Create the folder.
     * @param context The context.
     * @param accountId Account id of the folder.
     * @param folder Folder information.
     * @param res response to return (result code and error message)
     * @return The entityUri of the folder created.
     */
    @SneakyThrows
    static String createFolder(final Context context, final long accountId, final FolderValue folder,
                                       final ServiceResult res) {
        // The duplicate check runs before the insert and throws code 2 with the name; on this path
        // res is left unchanged.
        if (folderExists(context, folder.name, accountId, folder.parentEntityUri)) {
            throw new FolderException(String.format("createFolder failed: " +
                    "name %s already exists", folder.name), folder.name, 2);
        }
        final Uri uri = context.getContentResolver().insert(FolderContract.FolderColumns.folderUri,
                folder.toContentValues(true));
        if (uri != null) {
            // parseId takes the trailing id of the returned URI, for example a URI ending in /42
            // gives 42; a count of 1 and folderCrud true tag the sync as a folder change.
            startSync(context, accountId, ContentUris.parseId(uri), folder.mimeType, 1, true);
            return uri.toString();
        } else {
            final String message = String.format("createFolder folder %s not created", folder.name);
            if (res != null) {
                res.setResultCode(1);
                res.setMessage(message);
            }
            // res, when given, receives code 1 and the same message before the throw.
            throw new FolderException(message, 1);
        }
    }

    /**
     * Delete the folder.
     * @param context The context.
     * @param accountId The id of the account.
     * @param folderEntityUri The entity_uri of the folder to delete.
     * @param mimeType The mimetype of the folder.
     * @param res response to return (result code and error message)
     */
    @SneakyThrows
    static void deleteFolder(final Context context, final long accountId, final String folderEntityUri,
                                     final String mimeType, final ServiceResult res) {
        // The order must match the two placeholders in the selection below.
        final String[] args = { Long.toString(accountId), folderEntityUri };
        // A count of 0 means no folder with that entity URI exists in that account, so nothing is
        // synced.
        if (context.getContentResolver().delete(FolderContract.FolderColumns.folderUri,
                "account_id = ? AND entity_uri = ?", args) == 0) {
            final String message = String.format("deleteFolder folder %s not deleted", folderEntityUri);
            if (res != null) {
                res.setResultCode(1);
                // res gets a generic message while the exception message names the entity URI.
                res.setMessage("Possible invalid folder and or account id provided");
            }
            throw new FolderException(message, 1);
        } else {
            // The row is gone, so the folder id is taken from the entity URI's trailing numeric
            // segment; a non-numeric segment makes parseId throw NumberFormatException.
            final long id = ContentUris.parseId(Uri.parse(folderEntityUri));
            startSync(context, accountId, id, mimeType, 1, true);
        }
    }

    /**
     * Called when a user disables sync on a folder.
     */
    static void disableFolderSync(final Context context,
                                          final long id,
                                          final Account account,
                                          final String mimeType) {
        final ContentValues values = new ContentValues(2);
        values.put("sync3", 0);
        values.putNull("last_sync_timestamp");

        // Both values go through the id URI built with the sync adapter flag; a count other than 1
        // only logs a warning, and the local data removal below still runs.
        if (context.getContentResolver().update(
                SyncUriBuilder.buildIdUri(FolderContract.FolderColumns.folderUri, id, true), values,
                null, null) != 1) {
            Logger2.warn(BuildFlags.TAG, "Failed to update folder %d after user disable sync for it", id);
        }
        final Context appContext = context.getApplicationContext();
        // Contacts folders lose their raw contacts and calendar folders lose their calendar; any
        // other mime type goes straight to the account sync request.
        if ("vnd.android.cursor.item/vnd.bb.contacts-folder".equals(mimeType)) {
            FolderUtils.deleteContactRawContacts(appContext, id);
        } else if ("vnd.android.cursor.item/vnd.bb.calendar-folder".equals(mimeType)) {
            deleteCalendarFolder(appContext, id, account);
        }
        AccountUtilities.requestSyncIfNotBusy(account, false);
    }

    /**
     * Edit the folder.
     * @param context The context.
     * @param accountId The id of the account.
     * @param folderEntityUri The entity_uri of the folder to edit.
     * @param name The new name of the folder.
     * @param parentFolderEntityUri The new parent_entity_uri of the folder.
     * @param mimeType The mimetype of the folder.
     * @param res response to return (result code and error message)
     */
    @SneakyThrows
    static void editFolder(final Context context, final long accountId, final String folderEntityUri,
                                   final String name, String parentFolderEntityUri, final String mimeType, final ServiceResult res) {
        // A null parent becomes "-1", which folderExists treats as top level; the same "-1" is
        // then written to parent_entity_uri.
        if (parentFolderEntityUri == null) {
            parentFolderEntityUri = "-1";
        }

        // Names are compared ignoring case among the folders of the destination parent, and a
        // clash throws code 2 before any row changes.
        if (folderExists(context, name, accountId, Uri.parse(parentFolderEntityUri))) {
            throw new FolderException(String.format("editFolder failed: name %s already exists", name), name,
                    2);
        }

        // Read before the update overwrites the name; the old name is kept in sync4 alongside the
        // new values.
        final String originalName = queryFolderName(context, accountId, folderEntityUri);
        final ContentValues values = new ContentValues();
        final Uri uri = Uri.parse(folderEntityUri);
        final String[] args = { Long.toString(accountId), folderEntityUri };
        values.put("name", name);
        values.put("parent_entity_uri", parentFolderEntityUri);
        values.put("dirty", 1);
        values.put("sync4", originalName);
        // The update is scoped by account and entity URI; any positive count counts as success and
        // triggers a folder-change sync.
        if (context.getContentResolver().update(FolderContract.FolderColumns.folderUri, values,
                "account_id = ? AND entity_uri = ?", args) > 0) {
            Logger2.info(TAG, "editFolder %s new parent: %s new name: %s ", folderEntityUri, parentFolderEntityUri,
                    name);
            // Folder id comes from the entity URI's trailing segment, as in deleteFolder.
            final long id = ContentUris.parseId(uri);
            startSync(context, accountId, id, mimeType, 1, true);
        } else {
            final String message = String.format("editFolder failed for %s ", folderEntityUri);
            if (res != null) {
                res.setResultCode(1);
                res.setMessage("Invalid folder and or account id provided");
            }
            throw new FolderException(message, 1);
        }
    }

    /**
     * Returns true when any folder of the account under the given parent has the same name
     * ignoring case; a null cursor is logged and gives false.
     */
    static boolean folderExists(final Context context, final String folderName, final long accountId, final Uri parentEntityUri) {


        final String selection;
        final String[] selectionArgs;
        // Top level folder
        if (parentEntityUri == null || parentEntityUri.toString().equals("-1")) {
            // Top level matches a NULL, empty or -1 parent, which covers the "-1" written by
            // editFolder.
            selection = "account_id=? AND " + " (parent_entity_uri IS NULL OR parent_entity_uri IN ('', -1))";
            selectionArgs = new String[] { Long.toString(accountId) };
        } else {
            selection = "account_id=? AND " + "parent_entity_uri=?";
            selectionArgs = new String[] { Long.toString(accountId), parentEntityUri.toString() };
        }


        Cursor cursor = context.getContentResolver().query(FolderContract.FolderColumns.folderUri,
                FolderContract.FolderColumns.fullFolderProjection, selection, selectionArgs, null);

        boolean result = false;
        if (cursor != null) {
            try {
                // Every sibling row is decoded into a FolderValue; for example "Work" matches
                // "work", and the loop stops at the first match.
                while (cursor.moveToNext()) {
                    FolderValue value = new FolderValue(cursor);
                    if (value.name.equalsIgnoreCase(folderName)) {
                        result = true;
                        break;
                    }
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.getCallerName());
        }
        return result;
    }

    /**
     * Looks up the account row by id and returns its name and type as an Account, or null when no
     * row matches or the cursor is null; the id is a long, so only digits are concatenated into
     * the selection.
     */
    private static Account getAccount(final Context context, final long accountId) {
        final Cursor accountCursor = context.getContentResolver().query(
                AccountsContract.CONTENT_URI,
                new String[] {
                        "name",
                        "type"
                },
                "_id=" + accountId,
                null,
                null);
        if (accountCursor != null) {
            try {
                if (accountCursor.moveToFirst()) {
                    return new Account(accountCursor.getString(0), accountCursor.getString(1));
                }
            } finally {
                accountCursor.close();
            }
        } else {
            Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.getCallerName());
        }
        return null;
    }

    /**
     * Null or unlisted mime types, including a failed lookup, fall back to
     * FolderContract.authority; the four PIM folder types map to provider packages from
     * FolderUtils.
     */
    private static String getFolderSyncAuthority(final String mimeType) {
        String authority = FolderContract.authority;

        if (mimeType != null) {
            switch (mimeType) {
                case "vnd.android.cursor.item/vnd.bb.contacts-folder":
                    authority = FolderUtils.getProviderPackage(42);
                    break;
                case "vnd.android.cursor.item/vnd.bb.tasks-folder":
                    authority = FolderUtils.getProviderPackage(43);
                    break;
                case "vnd.android.cursor.item/vnd.bb.calendar-folder":
                    authority = FolderUtils.getProviderPackage(41);
                    break;
                case "vnd.android.cursor.item/vnd.bb.notes-folder":
                    authority = FolderUtils.getProviderPackage(46);
                    break;
            }
        }
        return authority;
    }

    /**
     * Query a folder's name
     * @param context Context
     * @param accountId Account id of the folder
     * @param folderEntityUri Entity uri of the folder
     */
    static String queryFolderName(final Context context, final long accountId, final String folderEntityUri) {
        // Stays null when no row matches the account and entity URI.
        String folderName = null;
        final String[] args = { Long.toString(accountId), folderEntityUri };
        final Cursor c =
                context.getContentResolver().query(FolderContract.FolderColumns.folderNotifyUri,
                        FolderContract.FolderColumns.fullFolderProjection,
                        "account_id = ? AND entity_uri = ?", args, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    final int ix = c.getColumnIndex("name");
                    folderName = c.getString(ix);
                }
            } finally {
                c.close();
            }
        }
        return folderName;
    }

    /**
     * Returns the first matching row's mime type, or null when there is none; null then selects
     * the default authority in getFolderSyncAuthority.
     */
    private static String queryFolderMimeType(final Context context, final long accountId, final String folderEntityUri) {
        final String[] args = { Long.toString(accountId), folderEntityUri };
        final Cursor c =
                context.getContentResolver().query(FolderContract.FolderColumns.folderNotifyUri,
                        FolderContract.FolderColumns.fullFolderProjection,
                        "account_id = ? AND entity_uri = ?", args, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    return new FolderValue(c).mimeType;
                }
            } finally {
                c.close();
            }
        }
        return null;
    }

    /**
     * Works in two steps: read the folder's remote_id, then delete the account's calendar whose
     * _SYNC_ID equals it.
     */
    static void deleteCalendarFolder(final Context context, final long id, final Account account) {
        final ContentResolver cr = context.getContentResolver();
        final Uri.Builder b = FolderContract.FolderColumns.folderNotifyUri.buildUpon();
        // Appends the folder id as a path segment, giving a URI for that single folder row.
        ContentUris.appendId(b, id);

        long rid;
        try (final Cursor cursor = cr.query(b.build(),
                new String[] { "remote_id" },
                null, null, null)) {
            // With no row, the method logs and returns without deleting anything;
            // try-with-resources still closes the cursor on that early return.
            if (cursor != null && cursor.getCount() != 0 && cursor.moveToNext()) {
                // Read as a long and compared as a string below, so 7 matches a _SYNC_ID of "7".
                rid = cursor.getLong(0);
            } else {
                Logger2.error(BuildFlags.TAG, "Couldn't get the remote id for folder %d", id);
                return;
            }
        }

        // And delete the calendar...
        final Uri.Builder deleteUri =
                SyncUriBuilder.withSyncAdapterFlag(CalendarContract.Calendars.CONTENT_URI, true).buildUpon();
        // Calendar provider writes made as a sync adapter must name the account through these
        // query parameters.
        deleteUri.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, account.name);
        deleteUri.appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, account.type);
        cr.delete(deleteUri.build(), CalendarContract.Calendars._SYNC_ID + "=?",
                new String[] { String.valueOf(rid) });
    }

    static void setFolderSyncEnabled(final Context context, final long accountId,
                                     final String folderEntityUri,
                                     final boolean enabled, final String mimeType, final ServiceResult res) {
        // Single value: sync_enabled becomes 1 or 0.
        final ContentValues values = new ContentValues(1);
        final Uri uri = Uri.parse(folderEntityUri);
        final Uri syncUri = SyncUriBuilder.withSyncAdapterFlag(FolderContract.FolderColumns.folderUri, true);
        final String[] args = { Long.toString(accountId), folderEntityUri };
        values.put("sync_enabled", enabled ? 1 : 0);
        Logger2.info(TAG, "clearing identity");
        // During a binder call, provider updates and sync requests would otherwise carry the
        // remote caller's identity; clearing it makes them run as this app, and the finally block
        // restores it even when reportNoFolderSynced throws.
        final long token = Binder.clearCallingIdentity();
        try {
            if (context.getContentResolver().update(syncUri, values,
                    "account_id = ? AND entity_uri = ?", args) > 0) {
                // For example, an entity URI ending in /17 gives folder id 17.
                final long folderId = ContentUris.parseId(uri);
                Logger2.info(TAG, "setFolderSyncEnabled: %s sync for folder %d",
                        enabled ? "enable" : "disable", folderId);
                if (enabled) {
                    // Start a sync for the folder.
                    startSync(context, accountId, folderId, mimeType, 0, false);
                } else {
                    // Wipe the folder data...
                    final Account account = getAccount(context, accountId);
                    // If the account row is missing, the error is logged and local data stays
                    // while sync_enabled is already 0.
                    if (account != null) {
                        // Contacts & Calendar folders are deleted instead of wiped...
                        if ("vnd.android.cursor.item/vnd.bb.contacts-folder".equals(mimeType) ||
                                "vnd.android.cursor.item/vnd.bb.calendar-folder".equals(mimeType)) {
                            disableFolderSync(context, folderId, account, mimeType);
                        } else {
                            // Other folder types keep their folder row and only have their
                            // contents wiped for the account.
                            FolderUtils.wipeFolder(context.getContentResolver(), account, folderId);
                        }
                    } else {
                        Logger2.error(TAG, "Unable to sync folder, account %s is null", accountId);
                    }
                }
            } else {
                // Throws after filling res; the finally block below still restores the identity.
                reportNoFolderSynced(folderEntityUri, res);
            }
        } finally {
            Logger2.info(TAG, "restoring identity");
            Binder.restoreCallingIdentity(token);
        }
    }


    /**
     * Only turns sync on for the listed folders; folders not listed keep their current flag.
     */
    static void setSyncFoldersForAccount(final Context context, final long accountId, final List<String> foldersToSync,
                                         final String mimeType, final ServiceResult res) {

        // An empty list returns without touching res or requesting a sync.
        if (foldersToSync.size() < 1) {
            // Nothing to sync
            return;
        }

        final ContentValues values = new ContentValues(1);
        values.put("sync_enabled", 1);

        StringBuilder whereClause = new StringBuilder();
        // One argument per placeholder, filled in list order.
        String[] whereArgs = new String[foldersToSync.size()];

        whereClause.append("entity_uri IN ( ");
        int i = 0;
        for (String entityUri : foldersToSync) {
            if (i > 0) {
                whereClause.append(", ");
            }
            whereClause.append("?");
            whereArgs[i] = entityUri;
            i++;
        }
        // For two URIs and account 5 the clause reads "entity_uri IN ( ?, ?) AND account_id = 5".
        whereClause.append(") AND ").append("account_id").append(" = ").append(accountId);

        final long token = Binder.clearCallingIdentity();
        Logger2.info(TAG, "clearing identity");
        try {
            // The update runs under this app's identity because the calling identity was cleared
            // just above.
            final int updated = context.getContentResolver().update(FolderContract.FolderColumns.folderNotifyUri,
                    values, whereClause.toString(), whereArgs);
            if (updated > 0) {
                Logger2.info(TAG, "setSyncFoldersForAccount: %d folders set to sync", updated);
                // A null folder id requests an account-wide sync rather than one for a single
                // folder.
                startSync(context, accountId, null, mimeType, 0, false);
            } else {
                // No updated rows throws through reportNoFoldersSynced; the return is never
                // reached but keeps the success log from running.
                reportNoFoldersSynced(accountId, res);
                return;
            }
        } finally {
            Binder.restoreCallingIdentity(token);
        }
        Log.i(TAG, "restoring identity");
    }

    /**
     * Resolves the Account, builds the sync extras and hands them to ContentResolver.requestSync,
     * which queues the sync and returns at once.
     */
    static void startSync(final Context context, final long accountId, Long folderId, final String mimeType,
                          final int messageUpdateCount, final boolean folderCrud) {
        final Account account = getAccount(context, accountId);
        if (account != null) {
            final Bundle b;
            // With a folder id the bundle comes from FolderUtils; without one it gets the count
            // only when nonzero, so setSyncFoldersForAccount's call with null and 0 leaves just
            // the three flags below.
            if (folderId != null) {
                b = FolderUtils.createFolderSyncBundle(folderId, messageUpdateCount);
            } else {
                b = new Bundle();
                if (messageUpdateCount != 0) {
                    b.putInt("__messageUpdateCount__", messageUpdateCount);
                }
            }
            // Set by create, edit and delete calls to tag the sync as a folder change.
            if (folderCrud) {
                b.putBoolean("__folderCRUD__", true);
            }
            // Manual and expedited mark the request as user-initiated and urgent for the platform
            // sync manager, and do_not_retry is passed along as an extra.
            b.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            b.putBoolean("do_not_retry", true);
            b.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            // The authority follows the mime type, so PIM folders sync through their own
            // providers.
            ContentResolver.requestSync(account, getFolderSyncAuthority(mimeType), b);
            Logger2.info(TAG, "requestSync PIMFolderService startSync %s, %s",
                    Logger2.pii(TAG, account.name), b.toString());
        } else {
            // No sync is requested when the account row is missing; callers are not told.
            Logger2.error(TAG, "Unable to start sync, account %s is null", accountId);
        }
    }

    /**
     * Always throws after the optional res update, so it never returns normally.
     */
    @SneakyThrows
    private static void reportNoFolderSynced(final String folderEntityUri, final ServiceResult res) {
        final String message = String.format("setFolderSyncEnabled: no folder synced for %s", folderEntityUri);
        if (res != null) {
            res.setResultCode(1);
            res.setMessage("Invalid folder and or account id provided");
        }
        throw new FolderException(message, 1);
    }

    /**
     * Same as reportNoFolderSynced but for the account-wide path; the message names the account
     * id.
     */
    @SneakyThrows
    private static void reportNoFoldersSynced(final long accountId, final ServiceResult res) {
        final String message = String.format("setSyncFoldersForAccount: no folders synced for %s", accountId);
        if (res != null) {
            res.setResultCode(1);
            res.setMessage("Invalid folder and or account id provided");
        }
        throw new FolderException(message, 1);
    }

    /**
     * Binds client with the Service
     * @param intent Intent containing account ID
     * @return FolderBinder
     */
    @Override
    public IBinder onBind(final Intent intent) {
        Log.i(TAG, "onBind start");

        // When any essential permission is missing the client gets no binder, and no folder
        // operation can run.
        if (!ConciergeManager.getInstance().checkPermissionsAsync(getApplicationContext()).getAllGranted()) {
            Log.w(TAG, "PIMFolderService missing BBCI essential permissions, skipping");
            return null;
        }
        // -1 marks a missing extra and is rejected with IllegalArgumentException.
        final long accountId = intent.getLongExtra("account_id", -1L);
        if (accountId == -1L) {
            throw new IllegalArgumentException("Missing account ID");
        }
        // The returned binder stays fixed to this account for all its calls.
        return new FolderBinder(accountId);
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "Creating PIMFolderService ...");
        super.onCreate();
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        Log.i(TAG, "onUnbind ");
        // Service's default returns false, so onRebind is not requested for later binds.
        return super.onUnbind(intent);
    }
}
