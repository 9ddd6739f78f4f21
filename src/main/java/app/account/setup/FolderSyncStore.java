/*
 * Reads and changes the sync settings kept on folder rows. Folder ids are found by querying the
 * notify URI for sync-enabled rows of one type and account. sync_enabled is set either for one
 * folder through its per-folder URI or for a list of folders through a single update with an IN
 * clause. The sync start time is a keyed entry inside the serialized sync3 string of a
 * FolderValue. setSyncStart changes only the in-memory value, so saveSyncState must follow to
 * write sync3 back to the row.
 */
package app.account.setup;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.galsarel.provider.FolderContract;
import app.common.ContentValueStore;
import app.common.Logger2;
import app.device2.BuildFlags;
import app.resources2.ResourceIds;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import folder.util.FolderUtils;
import folder.util.SyncUriBuilder;

import java.util.ArrayList;

/**
 * Handle all the things that can be done to a folder regarding sync.
 */
public final class FolderSyncStore {

    private static final String TAG = BuildFlags.TAG;

    /**
     * getSyncFolderIds reads column 0 of each row, which is _id because of this projection.
     */
    public static final String[] ID_PROJECTION = {"_id"};

    /**
     * One shared zero-length array is returned for every empty lookup, so callers may receive the
     * same instance.
     */
    private static final Long[] EMPTY_IDS = new Long[0];

    /**
     * getSyncTypes hands this array itself to callers for delegated accounts, so a change made
     * through the returned array is seen by every caller.
     */
    public static final int[] DEFAULT_SYNC_TYPES = {1, 2, 3, 4, 5, 41, 42, 46, 43};

    /**
     * Get the ids of the sync enabled folders of a type in an account.
     *
     * @param accountId       Account id to filter.
     * @param typeOfFlderSync Folder type to filter.
     * @return The matching folder ids, or an empty array if there are none.
     */
    public static Long[] getSyncFolderIds(final ContentResolver resolver, final long accountId,
                                          final int typeOfFlderSync)
    {
        Logger2
                .debug(TAG, "getFolderIdsForSyncByType: %d", typeOfFlderSync);
        Cursor c = resolver.query(FolderContract.FolderColumns.folderNotifyUri, ID_PROJECTION,
                                  "sync_enabled=1 and type=? and account_id=?", new String[]{Integer
                        .toString(typeOfFlderSync), Long.toString(accountId)},
                                  null);

        ArrayList<Long> folderIds = new ArrayList<Long>();

        if (c != null) {
            try {
                while (c.moveToNext()) {
                    final long id = c.getLong(0);
                    Logger2
                            .debug(TAG, "getFolderIdsForSyncByType: adding folder %d", id);
                    folderIds.add(id);
                }
            } finally {
                c.close();
            }
        }

        // Example: rows with ids 12 and 15 give {12, 15}; no rows or a null cursor give EMPTY_IDS.
        if (folderIds.size() > 0) {
            return folderIds.toArray(new Long[folderIds.size()]);
        }

        return EMPTY_IDS;
    }

    public static int[] getSyncTypes(final Account account) {

        // Delegated accounts get DEFAULT_SYNC_TYPES; every other account gets
        // FolderUtils.CORE_MAIL_TYPES.
        if (account.isDelegated()) {
            return DEFAULT_SYNC_TYPES;
        }

        return FolderUtils.CORE_MAIL_TYPES;
    }

    public static long getSyncStart(final FolderValue fv) {
        final ContentValueStore store = new ContentValueStore(fv.sync3);
        // -1 is passed as the fallback for a sync3 string without the start marker.
        final long syncStart = store.getLong("__SYNC_START__", -1L);
        return syncStart;
    }

    public static String getTypeName(final Context context, final int type, final String name) {
        String returned = null;

        // Only types 1 to 5 have a localized name. For example, type 4 gives the sent folder
        // string, while type 41 falls through to the given name, which may be null.
        switch (type) {
            case 1: {
                returned = context.getString(ResourceIds.folderNameInbox);
                break;
            }
            case 2: {
                returned = context.getString(ResourceIds.folderNameOutbox);
                break;
            }
            case 3: {
                returned = context.getString(ResourceIds.folderNameDrafts);
                break;
            }
            case 4: {
                returned = context.getString(ResourceIds.folderNameSent);
                break;
            }
            case 5: {
                returned = context.getString(ResourceIds.folderNameTrash);
                break;
            }
            default: {
                break;
            }
        }

        if (returned != null) {
            return returned;
        }

        return name;
    }

    public static void setSyncEnabled(final Context context, final long folderId, final boolean
            enable)
    {
        Logger2.info(TAG, "Update sync (%b) for folder:%d", enable, folderId);

        final ContentValues values = new ContentValues(1);
        values.put("sync_enabled", enable ? 1 : 0);
        final Uri uri = SyncUriBuilder.buildIdUri(FolderContract.FolderColumns.folderUri, folderId, true);
        context.getContentResolver().update(uri, values, null, null);
    }

    public static void setSyncEnabledForFolders(final Context context, final long accountId, final
    Long[] folderIds, final boolean enable)
    {
        if ((folderIds == null) || (folderIds.length == 0)) {
            Logger2.warn(TAG, "setFolderSyncState called with no folders");
            return;

        }

        StringBuilder where = new StringBuilder();
        where.append("account_id=? and _id IN (");
        // Slot 0 holds the account id, so the ids take slots 1 to n and the array is one longer
        // than folderIds.
        String args[] = new String[folderIds.length + 1];
        args[0] = Long.toString(accountId);
        int offset = 0;

        for (Long id : folderIds) {

            // The first id adds a bare placeholder and later ones add a comma first. Example: ids
            // {7, 9} build account_id=? and _id IN (?,?) with args {accountId, "7", "9"}.
            if (0 == offset) {
                where.append("?");
            }
            else {
                where.append(",?");
            }

            // Incremented before the store so the first id lands in args[1], after the account id.
            ++offset;

            args[offset] = id.toString();
            Logger2
                    .info(TAG, "Update sync (%b) on account:%d for folder:%d", enable, accountId, id);
        }

        where.append(')');

        final ContentValues values = new ContentValues(1);
        values.put("sync_enabled", enable ? 1 : 0);
        // can't use the sync URI, because we will modify multiple folders at once
        context.getContentResolver()
                .update(FolderContract.FolderColumns.folderNotifyUri, values, where.toString(), args);
    }

    public static void setSyncStart(final FolderValue fv, final long time) {
        final ContentValueStore.Builder store = new ContentValueStore.Builder(fv.sync3);
        store.put("__SYNC_START__", Long.toString(time));
        store.put("0", null);
        // Only the in-memory FolderValue changes here; saveSyncState writes it to the database.
        fv.sync3 = store.toString();
    }

    public static void saveSyncState(final ContentResolver resolver, final FolderValue fv) {
        // Writes only the sync3 column of the row whose id is fv.id.
        final Uri uri = SyncUriBuilder.buildIdUri(FolderContract.FolderColumns.folderUri, fv.id, true);
        final ContentValues values = new ContentValues(1);
        values.put("sync3", fv.sync3);
        resolver.update(uri, values, null, null);
    }
}
