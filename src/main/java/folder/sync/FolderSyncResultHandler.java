/*
 * Turns the folder entries, updates, changes and deletions from a folder sync into operations on
 * the account's local folders. Callers fill the collections through the long constructor or the
 * add methods, may call setSyncKey and resetAccountIfNeeded, and then call processResults.
 * processResults queues inserts, updates and deletes in pendingOperations and ends in finishSync.
 * finishSync discards everything when a duplicate was found. Otherwise it flushes the batch,
 * points the children of each touched parent at that parent's entity uri, and then deletes the
 * Sync Issues folder directly. Calendar access levels travel in childOperations and are applied
 * per authority after the folder batch. Calls on one instance share the queryArgs array and the
 * queues, so they must not overlap.
 */
package folder.sync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;
import android.text.TextUtils;
import android.util.SparseBooleanArray;

import app.common.Logger2;

import app.galsarel.provider.FolderContract;

import app.transfer.Attachment;
import app.transfer.Download;
import app.transfer.Location;
import app.transfer.Tag;

import app.torrarel.CalendarUtilities;
import app.torrarel.EasAccountHelper;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.folder.service.FolderValue;

import folder.util.FolderUtils;
import folder.util.SyncUriBuilder;

import app.account.setup.FolderSyncStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Applies the results of a folder sync to the local folder provider.
 */
public class FolderSyncResultHandler {
    public final Context context;
    public final Account account;
    final String authority;
    /**
     * Folder provider operations waiting for flushOperations. Each applied batch leaves the front
     * of the list, and finishSync drops the list without applying it when duplicates were found.
     */
    final ArrayList<ContentProviderOperation> pendingOperations = new ArrayList<ContentProviderOperation>();
    /**
     * Operations for other providers, keyed by authority; only the calendar authority is used
     * here. They are applied after the folder batch, and updateFolder always queues a folder
     * update after any calendar one, so this map is never filled while pendingOperations is empty.
     */
    final Map<String, ArrayList<ContentProviderOperation>> childOperations = new HashMap<>();
    /**
     * Selection arguments reused by getServerIdCursor and removeSyncIssuesFolder. Slot 0 holds a
     * remote id or a name and slot 1 the account id, and each caller overwrites both before
     * querying.
     */
    private final String[] queryArgs = new String[2];
    /**
     * When true, wipeAccountFolders does nothing, so neither duplicates nor a forced reset wipe
     * content.
     */
    private final boolean initialSync;
    /**
     * Folders to insert, kept in arrival order; shouldSkipFolder also scans it for the first
     * type-5 entry.
     */
    private final List<Download> folderEntries;
    private final Set<Location> serverFolders;
    /**
     * Remote ids to delete. applyFolderChange and updateFolderFromServer add to it during
     * processResults, before the deletion loop reads it.
     */
    private final Set<Tag> deletedFolders;
    private final Set<Attachment> folderUpdates;
    /**
     * Parent remote ids whose children need their parent entity uri refreshed once the batch is
     * flushed. The linked set keeps insertion order and drops repeats.
     */
    private final Set<String> parentRemoteIds = new LinkedHashSet<>();
    /**
     * Local ids of updated folders that now have a parent. updateChildrenParentUri may disable
     * sync only on children whose ids are in this set, and only under a type-5 parent.
     */
    private final Set<Long> parentEntityIds = new LinkedHashSet<>();
    /**
     * Folder types for which addFolder queued an insert in this pass. finishSync creates a local
     * folder for each required type missing here.
     */
    private final SparseBooleanArray syncedTypes = new SparseBooleanArray();
    /**
     * Set by isDuplicate; makes finishSync wipe the account and discard all queued work.
     */
    private boolean hasDuplicates;
    /**
     * When true, a repeated remote id is still skipped but no longer triggers the wipe. A repeated
     * required type triggers it either way.
     */
    private boolean strictDuplicates;
    /**
     * Set by setSyncKey when the server's sync key differs from the stored one; finishSync then
     * resets the sync key to null.
     */
    private boolean folderNameChanged = false;
    /**
     * Remote ids of the account's existing folders, loaded lazily for the duplicate check.
     */
    Set<String> serverIds = null;
    /**
     * Required folder types already present for the account, loaded lazily for the duplicate check.
     */
    Set<Integer> folderTypes = null;
    /**
     * Set when a capability update turns sync back on for a folder; reported by hasChanges.
     */
    private boolean syncChanged = false;
    /**
     * Read by index: 0 is _id, 1 remote_id, 2 parent_remote_id and 3 type, as deleteFolder and
     * removeSyncIssuesFolder expect.
     */
    private static final String[] SERVER_ID_PROJECTION = {
            "_id", "remote_id", "parent_remote_id",
            "type"
    };
    /**
     * Passed together with its cursor to disableChildFolderSync, which reads the current row.
     */
    private static final String[] CHILD_PROJECTION = {
            "_id", "parent_entity_uri", "remote_id",
            "sync_enabled", "entity_uri", "mime_type"
    };
    /**
     * Read by reparentChildren: index 1 is the parent's entity uri and index 2 its type.
     */
    private static final String[] ENTITY_PROJECTION = {
            "_id", "entity_uri", "type"
    };
    /**
     * Parent remote id stored for top-level folders and for folders created without a remote id.
     */
    private static final String ROOT_ENTITY_URI = Long.toString(FolderUtils.NO_ID);
    /**
     * Update body sent with the account check in resetAccountIfNeeded.
     */
    private static final ContentValues CLEAR_VALUES = new ContentValues(1);

    static {
        CLEAR_VALUES.put("parent_entity_uri", 0L);
    }
    private static final String[] ACCOUNT_PROJECTION = {
            "remote_id", "type"
    };

    /**
     * Starts with empty collections that the add methods fill; strictDuplicates stays false.
     */
    public FolderSyncResultHandler(final Context context, final Account account,
                                   final String authority, final boolean initialSync) {
        this.account = account;
        this.authority = authority;
        this.context = context;
        this.initialSync = initialSync;
        this.folderEntries = new ArrayList<>();
        this.serverFolders = new HashSet<>();
        this.deletedFolders = new HashSet<>();
        this.folderUpdates = new HashSet<>();
    }

    /**
     * Queues deletion of the folders affected by a folder change, then cleans the folder up locally.
     *
     * @param value folder change to apply
     */
    private void applyFolderChange(final Attachment value) {
        // Kinds 1, 2, 4 and 5 delete every folder whose parent is the changed uri. Kinds 21 and 49
        // to 52 delete the folder keyed by the change's title. Any other kind queues nothing.
        switch (value.kind) {
            case 1:
            case 2:
            case 4:
            case 5:
                for (String serverId : app.torrarel.FolderUtils.getRemoteIdsByParent(context, value.uri)) {
                    this.deletedFolders.add(new Tag(serverId));
                }
                break;

            case 21:
            case 49:
            case 50:
            case 51:
            case 52:
                this.deletedFolders.add(new Tag(value.title));
                break;

            default:
                break;
        }
        // Runs for every kind and acts directly rather than through the batch, so it stays in
        // effect even if finishSync later discards the queue.
        app.torrarel.FolderUtils.cleanupFolder(context, value.kind, value.id, account.id,
                account.emailAddress);
    }

    /**
     * Queues the insert of a folder reported by the server.
     *
     * @param download folder entry to create locally
     */
    private void addFolder(final Download download) {
        String folderName = download.name;
        final ContentValues values = new ContentValues(10);
        // A total of -1 queues nothing and leaves the type unmarked in syncedTypes.
        if (download.total != -1) {
            // A type-51 entry is dropped when shouldSkipFolder says so. A type-41 entry is named
            // after the account's email address when the server's name does not contain it.
            if (download.total == 51 && shouldSkipFolder(download)) {
                return;
            } else if (download.total == 41 && !folderName.contains(account.emailAddress)) {
                folderName = account.emailAddress;
            }
            values.put("name", folderName);
            // The entry's url serves as the remote id and its mimeType as the parent remote id.
            putParentValues(download.url, download.mimeType, download.total, values);
            values.put("account_id", account.id);
            values.put("type", download.total);
            values.put("mime_type", FolderUtils.getFolderMimeType(download.total));
            //get default auto-sync state; always false for folders without a remote id
            final boolean serverAutoSync = download.url != null
                    && isSyncEnabledForType(download.total);
            // Sync starts enabled only when the capability check and the type's default both
            // agree. For example, a type that defaults to on but lacks its capability bit gets 0.
            final boolean autoSync = FolderUtils.isSyncEnabledByDefault(download.total);
            values.put("sync_enabled", serverAutoSync && autoSync ? 1 : 0);
            //generate capabilities
            final boolean hasSendCapability = account.hasCapability(context, 67108864L);
            final boolean hasMoveCapability = account.hasCapability(context, 4096L);
            final int capabilities = EasAccountHelper.getSyncFlags(
                    download.total, serverAutoSync, autoSync,
                    hasSendCapability, hasMoveCapability, download.state);
            values.put("capabilities", capabilities);
            if (download.path != null) {
                values.put("sync1", download.path);
            }
            Logger2.info("EWS-EAS", "Adding folder %s serverType:%d localType:%d autoSync:%b capabilities:0x%08x",
                    FolderUtils.getFolderTypeName(download.total), download.progress, download.total,
                    autoSync, capabilities);
            // For a folder with a non-top-level parent, parent_entity_uri is left unset here;
            // reparentChildren fills it in after the row exists.
            this.pendingOperations.add(ContentProviderOperation.newInsert(
                    FolderContract.Folders.NOTIFY_URI).withValues(values).build());
            // Marked only after the insert is queued, so skipped entries still count as missing in
            // finishSync.
            syncedTypes.put(download.total, true);
        }
    }

    /**
     * Fills remote_id and the parent columns. A parent id of "0" marks a top-level folder: it gets
     * parent entity uri -1 and parent remote id ROOT_ENTITY_URI, except type 21, which keeps "0".
     * Any other parent id is recorded for reparenting. A null remote id gives an empty remote id
     * under the root, and parentId is then not read.
     */
    private void putParentValues(final String fentryId, final String parentId, final int serverType, final ContentValues values) {
        if (fentryId != null) {
            values.put("remote_id", fentryId);
            if (parentId.equals("0")) {
                // top-level folder: no local parent entity
                String remoteId2Use = ROOT_ENTITY_URI;
                if (serverType == 21) {
                    remoteId2Use = "0";
                }
                values.put("parent_entity_uri", Long.toString(-1));
                values.put("parent_remote_id", remoteId2Use);
            } else {
                parentRemoteIds.add(parentId);
                values.put("parent_remote_id", parentId);
            }
        } else {
            values.put("remote_id", "");
            values.put("parent_entity_uri", Long.toString(-1));
            values.put("parent_remote_id", ROOT_ENTITY_URI);
        }
    }

    /**
     * Loads the account's existing folders on first use. A required type that already exists
     * always marks the sync as duplicated. A known remote id is skipped, and it marks the sync
     * only when strictDuplicates is false. The loaded sets are not extended as entries are added
     * during this pass.
     */
    private boolean isDuplicate(final String serverId, final int type) {
        if (this.serverIds == null || this.folderTypes == null) {
            loadExistingFolders();
        }
        /*
         * There can only be one of any required folder type.
         */
        if (this.folderTypes.contains(type)) {
            Logger2.warn("EWS-EAS", "Duplicate folder found: type:%d", type);
            this.hasDuplicates = true;
            return true;
        } else {
            if (this.serverIds.contains(serverId)) {
                Logger2.warn("EWS-EAS", "Duplicate folder found: serverId:%s", serverId);
                // The |= keeps an earlier true even when this check is strict.
                this.hasDuplicates |= !this.strictDuplicates;
                return true;
            }
        }
        return false;
    }

    /**
     * Queues the delete of the local copy of a folder removed on the server.
     *
     * @param tag folder to be removed from the local client
     */
    private void deleteFolder(final Tag tag) {
        // Uses the shared queryArgs and overwrites both slots.
        final Cursor cursor = getServerIdCursor(tag.key);
        try {
            if (cursor != null) {
                // Only the first matching row is deleted; a folder that is not found is logged and
                // skipped.
                if (cursor.moveToFirst()) {
                    Logger2.debug("EWS-EAS", "Deleting folder with serverId: %s, account: %d", tag.key, account.id);
                    final long id = cursor.getLong(0);
                    final int serverType = cursor.getInt(3);
                    this.pendingOperations.add(ContentProviderOperation.newDelete(
                            SyncUriBuilder.buildIdUri(FolderContract.Folders.CONTENT_URI, id, true)).build());
                    // A sync of the folder's own type is requested at once, while the row delete
                    // takes effect only at the next flush.
                    EasAccountHelper.syncFolderByType(context, serverType, account.id, id);
                    //check current parent
                    final String parentId = cursor.getString(2);
                    // Recording the parent lets reparentChildren refresh the remaining siblings
                    // after the flush.
                    if (!TextUtils.isEmpty(parentId)) {
                        this.parentRemoteIds.add(parentId);
                    }
                } else {
                    Logger2.debug("EWS-EAS", "Delete folder unable to find folder %s for account %d",
                            tag.key, account.id);
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Removes the local "Sync Issues" folder and the folders directly below it.
     */
    private void removeSyncIssuesFolder() {
        // Looks up the folder by name for this account and uses only the first match.
        this.queryArgs[0] = "Sync Issues";
        this.queryArgs[1] = Long.toString(this.account.id);
        Cursor c = context.getContentResolver().query(FolderContract.Folders.NOTIFY_URI, SERVER_ID_PROJECTION,
                "name=? and account_id=?", queryArgs, null);
        String eid = null;
        long id = 0;
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                    eid = c.getString(1);
                }
            } finally {
                c.close();
            }
        }
        // Runs only when a row with a non-null remote id was found. Both deletes run at once on
        // the resolver, outside the batch, and only direct children matched by parent_remote_id
        // are removed.
        if (eid != null) {
            context.getContentResolver().delete(SyncUriBuilder.buildIdUri(FolderContract.Folders.CONTENT_URI, id, true), null, null);
            // Slot 1 still holds the account id from the lookup above.
            queryArgs[0] = eid;
            this.context.getContentResolver().delete(FolderContract.Folders.NOTIFY_URI,
                    "parent_remote_id=? and account_id=?", this.queryArgs);
        }
    }

    /**
     * Points the children of every touched parent folder at the parent's local entity uri.
     */
    private void reparentChildren() {
        if (this.parentRemoteIds.isEmpty()) {
            return;
        }
        // The array is passed on to updateChildrenParentUri as its child selection: slot 0 is the
        // parent remote id and slot 1 the account.
        String[] args = new String[2];
        args[1] = Long.toString(this.account.id);
        for (String remoteId : this.parentRemoteIds) {
            String childId = null;
            boolean removeSyncIssues = false;
            args[0] = remoteId;
            // A parent of "0" means top level, so its children get -1 without a query.
            if (!remoteId.equals("0")) {
                Cursor c = this.context.getContentResolver().query(FolderContract.Folders.NOTIFY_URI, ENTITY_PROJECTION,
                        "remote_id=? and account_id=?", args, null);
                if (c == null) {
                    continue;
                }
                try {
                    // A parent that no longer exists locally is skipped, and its children keep
                    // their current values.
                    if (!c.moveToFirst()) {
                        continue;
                    }
                    childId = c.getString(1);
                    // A type-5 parent lets updateChildrenParentUri disable sync on children that
                    // were moved under it in this pass.
                    removeSyncIssues = c.getInt(2) == 5;
                } finally {
                    c.close();
                }
            } else {
                childId = Integer.toString(-1);
            }
            // Each parent triggers its own flush, so the batch is applied once per parent.
            this.updateChildrenParentUri(Uri.parse(childId), args, removeSyncIssues);
        }
    }

    /**
     * Sets the parent entity uri of all folders below the given parent remote id,
     * then flushes the pending operations.
     */
    private void updateChildrenParentUri(final Uri uri, final String[] args, final boolean removeSyncIssues) {
        // Every row whose parent remote id matches slot 0 of args is updated, whether or not its
        // parent uri actually changes.
        Cursor c = this.context.getContentResolver().query(FolderContract.Folders.NOTIFY_URI,
                CHILD_PROJECTION, "parent_remote_id=? and account_id=?", args, null);
        if (c != null) {
            final ContentValues values = new ContentValues(1);
            try {
                values.put("parent_entity_uri", uri.toString());
                while (c.moveToNext()) {
                    long id2Update = c.getLong(0);
                    this.pendingOperations.add(ContentProviderOperation.newUpdate(
                            SyncUriBuilder.buildIdUri(FolderContract.Folders.CONTENT_URI, id2Update, true)).withValues(values).build());
                    // The cursor is passed while positioned on the current child's row.
                    if (removeSyncIssues && parentEntityIds.contains(id2Update)) {
                        EasAccountHelper.disableChildFolderSync(this.context, account, c);
                    }
                }
            } finally {
                c.close();
            }
        }
        // Applies the updates just queued before the next parent is queried.
        this.flushOperations();
    }

    /**
     * Applies the pending operations in batches, halving the batch size whenever a
     * transaction is too large, then applies the child operations per authority.
     */
    private void flushOperations() {
        try {
            // When nothing is pending, the child operations are skipped as well; by the rule on
            // childOperations, none are then queued.
            if (pendingOperations.isEmpty()) {
                return;
            }
            Logger2.debug("EWS-EAS", "FolderSyncResultHandler::flushOperations %d", this.account.id);
            // The batch size starts at the whole queue and only shrinks from there. For example, 7
            // operations that are too large become a batch of 3; after those apply, the next batch
            // is 3 and then the last 1.
            int size = pendingOperations.size();
            ArrayList<ContentProviderOperation> batchOps = new ArrayList<ContentProviderOperation>(size);
            while (!pendingOperations.isEmpty()) {
                batchOps.clear();
                // limit the transaction size
                if (size >= pendingOperations.size()) {
                    size = pendingOperations.size();
                }
                batchOps.addAll(pendingOperations.subList(0, size));
                try {
                    context.getContentResolver().applyBatch(FolderContract.AUTHORITY, batchOps);
                    // Applied operations leave the front of the queue. If an exception ends the
                    // flush, the unapplied operations stay queued.
                    pendingOperations.removeAll(batchOps);
                } catch(TransactionTooLargeException e) {
                    // Check for single operation failure
                    if (size == 1) {
                        Logger2.error("EWS-EAS", "Single operation transaction too large");
                        throw new IOException("Single operation transaction too large");
                    }
                    Logger2.info("EWS-EAS", "Transaction operation count %d too large, halving...", size);
                    // Halving repeats until a batch fits. A single operation that still does not
                    // fit ends the flush with an IOException.
                    size /= 2;
                    if (size < 1) {
                        size = 1;
                    }
                } catch (RemoteException e) {
                    Logger2.error("EWS-EAS", "RemoteException in commit");
                    throw new IOException("RemoteException in commit");
                } catch (OperationApplicationException e) {
                    Logger2.error("EWS-EAS", "OperationApplicationException in commit");
                    throw new IOException("OperationApplicationException in commit");
                }
            }
            this.pendingOperations.clear();

            // Apply child operations
            for (Map.Entry<String, ArrayList<ContentProviderOperation>> entry : this.childOperations.entrySet()) {
                // Each authority's list is applied as one batch, with no size splitting.
                String authority = entry.getKey();
                try {
                    context.getContentResolver().applyBatch(authority, entry.getValue());
                } catch (RemoteException|OperationApplicationException e) {
                    Logger2.errorWithException("EWS-EAS", e, "Problem committing child operation, authority=%s", authority);
                    throw new IOException("Problem comitting child operation, authority=" + authority);
                }
            }
            // Cleared only after every authority has applied. A failure leaves the map in place
            // for a later flush.
            this.childOperations.clear();
        } catch (Throwable thrown) {
            // Any throwable, including the IOExceptions thrown above, leaves the method as it is,
            // without a throws clause.
            throw rethrowUnchecked(thrown);
        }
    }

    /**
     * Returns remote_id at index 0 and type at index 1 for every folder of the account.
     */
    private static Cursor queryAccountFolders(final Context context, final long accountKey) {
        return context.getContentResolver().query(FolderContract.Folders.NOTIFY_URI, ACCOUNT_PROJECTION,
                "account_id=?",
                new String[] {Long.toString(accountKey)}, null);
    }

    /**
     * Returns the rows with the given remote id for this account and writes both slots of
     * queryArgs.
     */
    private Cursor getServerIdCursor(final String serverId) {
        Logger2.debug("EWS-EAS", "FolderSyncResultHandler::getServerIdCursor %d", this.account.id);
        queryArgs[0] = serverId;
        queryArgs[1] = Long.toString(this.account.id);
        return context.getContentResolver().query(
                FolderContract.Folders.NOTIFY_URI, SERVER_ID_PROJECTION,
                "remote_id=? and account_id=?", queryArgs, null);
    }

    /**
     * Determine if the folder type provided by the server should be automatically
     * synchronized based on which capabilities are enabled.
     *
     * @param serverType folder type
     * @return true if the folder should sync
     */
    private boolean isSyncEnabledForType(final int serverType) {
        boolean state = FolderUtils.isKnownType(serverType);
        // exit on undefined folders
        if (!state) {
            return false;
        }
        // Types 5, 2, 43 or 50, and 46 or 49 each depend on one account capability bit. Every
        // other known type syncs.
        if (serverType == 5) {
            state = account.hasCapability(context, 8192L);
        } else if (serverType == 2) {
            state = account.hasCapability(context, 17179869184L);
        } else if (serverType == 43 || serverType == 50) {
            state = account.hasCapability(context, 8L);
        } else if (serverType == 46 || serverType == 49) {
            state = account.hasCapability(context, 32L);
        }
        return state;
    }

    /**
     * @param download folder entry not yet created for the account
     * @return true if the folder should be skipped
     */
    private boolean shouldSkipFolder(final Download download) {
        // An entry whose parent id passes hasTypeByRemoteId is skipped.
        if (app.torrarel.FolderUtils.hasTypeByRemoteId(context, account.id, download.mimeType)) {
            return true;
        }
        // Only the first type-5 entry is compared; the folder is skipped when its parent id equals
        // that entry's remote id.
        for (Download detail: folderEntries) {
            if (detail.total == 5) {
                return download.mimeType.equals(detail.url);
            }
        }
        return false;
    }

    /**
     * Finds the local folder by remote id, or else by the server's type in value.length. If
     * neither lookup finds a folder, nothing happens.
     */
    private void updateFolderFromServer(final Location value) {
        Logger2.debug("EWS-EAS", "Folder update from server - name: %s, serverId: %s, parentId: %s", value.name, value.url, value.source);
        FolderValue folder = FolderUtils.getFolderByRemoteId(this.context, this.account.id, value.url);
        // fall back to a lookup by type when the remote id is unknown
        if (folder == null) {
            folder = FolderUtils.getFolderByType(this.context, this.account.id, value.length);
            if (folder == null) {
                return;
            }
        }
        // A type-51 folder whose new parent passes hasTypeByRemoteId is queued for deletion
        // instead of updated. processResults runs its deletion loop after this one, so the
        // deletion still takes effect.
        if (folder.type == 51
                && app.torrarel.FolderUtils.hasTypeByRemoteId(context, account.id, value.source)) {
            Logger2.notice("EWS-EAS", "Found user contacts folder that was moved to deleted items.");
            this.deletedFolders.add(new Tag(value.url));
            return;
        }
        this.updateFolder(value, folder);
    }

    /**
     * Puts the capabilities reported by the server into the update and adjusts the
     * sync state when the sync capability bit changed.
     */
    private void updateFolderCapabilities(final Location value, final FolderValue folder, final ContentValues values) {
        // A negative result from maskFlags leaves both the capabilities and the sync state
        // unchanged.
        int newCaps = EasAccountHelper.maskFlags(folder.capabilities, value.offset);
        if (newCaps > -1) {
            values.put("capabilities", newCaps);
            final boolean updates = hasFlagDiffers(folder.capabilities, newCaps);
            // Only bit 0 is compared. Losing bit 0 turns sync off. Gaining it turns sync on, sets
            // syncChanged and clears sync3, but only when the old value had bit 1. Example: old 2
            // and new 3 differ in bit 0, the new bit 0 is set and the old bit 1 is set, so sync is
            // enabled.
            if (updates && (newCaps & 1) == 0) {
                values.put("sync_enabled", 0);
            } else if (updates && (folder.capabilities & 2) > 0) {
                syncChanged = true;
                values.put("sync_enabled", 1);
                values.put("sync3", (String) null);
            }
            // mirror the capabilities onto the matching calendar
            if (folder.type == 41
                    || folder.type == 52) {
                final ContentValues cValues = new ContentValues();
                CalendarUtilities.putAccessLevel(cValues, newCaps);
                ArrayList<ContentProviderOperation> localOps = childOperations.get("com.android.calendar");
                // The calendar list is created the first time it is needed.
                if (localOps == null) {
                    localOps = new ArrayList<>();
                    childOperations.put("com.android.calendar", localOps);
                }
                localOps.add(ContentProviderOperation.newUpdate(
                        CalendarUtilities.getCalendarsUri(account.getEmailAddress()))
                        .withSelection("_sync_id=?", new String[] {folder.remoteId})
                        .withValues(cValues).build());
            }
        }
    }

    /**
     * Queues the update of an existing folder with the values reported by the server.
     * @param value folder values from the server
     * @param folder existing local folder
     */
    private void updateFolder(final Location value, final FolderValue folder) {
        final ContentValues values = new ContentValues(4);
        // A null name leaves the stored name in place. For type 41, a name that does not contain
        // the account's email address is replaced by that address.
        if (value.name != null) {
            if (value.length == 41 && !value.name.contains(account.emailAddress)) {
                values.put("name", account.emailAddress);
            } else {
                values.put("name", value.name);
            }
        }
        // The remote id is written only when the local row has none.
        if (TextUtils.isEmpty(folder.remoteId)) {
            values.put("remote_id", value.url);
        }
        // The parent remote id is always written, even when empty. A non-empty parent is recorded
        // for reparenting along with the folder's local id. An empty one makes the folder top
        // level with entity uri -1.
        values.put("parent_remote_id", value.source);
        if (!TextUtils.isEmpty(value.source)) {
            parentRemoteIds.add(value.source);
            parentEntityIds.add(folder.id);
        } else {
            values.put("parent_entity_uri", Integer.valueOf(-1));
        }
        // The old parent is recorded too, so the folders still under it are refreshed.
        if (!TextUtils.isEmpty(folder.parentRemoteId)) {
            parentRemoteIds.add(folder.parentRemoteId);
        }
        // An offset of -1 or lower means no capability update is applied.
        if (value.offset > -1) {
            updateFolderCapabilities(value, folder, values);
        }
        if (value.path != null) {
            values.put("sync1", value.path);
        }
        this.pendingOperations.add(ContentProviderOperation.newUpdate(
                SyncUriBuilder.buildIdUri(FolderContract.Folders.CONTENT_URI, folder.id, true)).withValues(values).build());
    }

    /**
     * Wipes the account's content unless this is an initial sync.
     */
    private void wipeAccountFolders() {
        if (!initialSync) {
            EasAccountHelper.wipeAccountContent(this.context, this.account, this.authority);
        }
    }

    /**
     * Adds a folder reported by the server that is to be created locally.
     */
    public void addFolderEntry(final String name, final String serverId,
                               final String parentId, final int serverType, final int localType) {
        // Nothing is queued here; processResults checks and inserts the entries later.
        final Download detail = new Download(serverId, name, parentId, serverType, localType);
        this.folderEntries.add(detail);
    }

    /**
     * Adds a folder reported by the server that is to be updated locally.
     */
    public void addServerFolder(String serverId, String name, String parentId) {
        // Held in a HashSet, so values equal under Location's equals collapse into one, and the
        // processing order is not defined.
        final Location value = new Location(name, serverId, parentId);
        this.serverFolders.add(value);
    }

    /**
     * Returns false when a duplicate was found: the account is wiped unless this is an initial
     * sync, and all queued folder and child operations are dropped. Otherwise it flushes,
     * reparents and deletes the Sync Issues folder, in that order, and returns true. Reparenting
     * needs the inserted rows to exist, which is why it follows the flush.
     */
    public boolean finishSync(boolean isSync) {
        if (this.hasDuplicates) {
            wipeAccountFolders();
            pendingOperations.clear();
            childOperations.clear();
            return false;
        }
        if (this.folderNameChanged) {
            // A differing sync key recorded by setSyncKey leads to the stored sync key being reset
            // to null.
            EasAccountHelper.updateSyncKey(this.context, this.account, null);
        }
        if (isSync) {
            // create any required folder the server did not send
            for (int serverType: FolderSyncStore.getSyncTypes(account)) {
                // A required type with no insert queued in this pass gets a local folder with no
                // remote id, which addFolder places under the root with sync turned off.
                if (!syncedTypes.get(serverType)) {
                    final String folderName = FolderUtils.getSystemFolderNameChecked(serverType, account.isDelegated());
                    Logger2.info("EWS-EAS", "Server never sent folder '%s', create local", folderName);
                    final Download detail = new Download(null, folderName, null, serverType, serverType);
                    addFolder(detail);
                }
            }
        }

        this.flushOperations();
        this.reparentChildren();
        // Runs after the flush, so it also sees the rows just inserted.
        this.removeSyncIssuesFolder();
        return true;
    }

    /**
     * Adds a folder to be deleted locally.
     * @param localServerId remote id of the folder
     */
    public void addDeletedFolder(String localServerId) {
        // deleteFolder later looks the folder up by this remote id; an unknown id is only logged.
        final Tag value = new Tag(localServerId);
        this.deletedFolders.add(value);
    }

    /**
     * Stores the sync key from the server and remembers whether it changed.
     *
     * @param syncKey sync key provided by the server
     */
    public void setSyncKey(final String syncKey) {
        // A null key leaves both the flag and the stored key unchanged. The new key is stored on
        // the in-memory account object.
        if (syncKey != null) {
            this.folderNameChanged = !syncKey.equals(this.account.syncKey);
            this.account.syncKey = syncKey;
        }
    }

    /**
     * True only if updateFolderCapabilities turned sync back on for some folder.
     */
    public boolean hasChanges() {
        return this.syncChanged;
    }

    /**
     * Loads the existing remote ids and required folder types of the account.
     */
    void loadExistingFolders() {
        Logger2.debug("EWS-EAS", "Load current folders for duplicate check");
        // Only the types listed by getSyncTypes count for the type check, so folders of other
        // types never count as duplicates by type.
        final Set<Integer> requiredTypes = new HashSet<>();
        final int[] requiredFolderTypes = FolderSyncStore.getSyncTypes(this.account);
        for (final int type : requiredFolderTypes) {
            requiredTypes.add(type);
        }
        final Set<String> serverIds = new HashSet<>();
        final Set<Integer> typeIds = new HashSet<>();
        // The fields are set before the query, so a null cursor or a failed read leaves empty or
        // partial sets, and isDuplicate does not reload them.
        this.serverIds = serverIds;
        this.folderTypes = typeIds;
        Cursor c = queryAccountFolders(this.context, this.account.id);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    final String serverId = c.getString(0);
                    final int type = c.getInt(1);
                    // Null or empty remote ids are left out, so folders created without one never
                    // match.
                    if (serverId != null && serverId.length() > 0) {
                        serverIds.add(serverId);
                    }
                    if (requiredTypes.contains(type)) {
                        typeIds.add(type);
                    }
                }
            } catch(Throwable e) {
                // A read failure is logged and swallowed, and the check goes on with whatever was
                // loaded.
                Logger2.warnWithException("EWS-EAS", e, "Unable to check for duplicates");
            } finally {
                c.close();
            }
        }
        Logger2.debug("EWS-EAS", "Loaded in %d required folders, %d total folders for duplicate detection", typeIds.size(), serverIds.size());
    }

    /**
     * A non-positive client account id does nothing. forceReset wipes at once; otherwise the
     * provider's account check decides. Both paths go through wipeAccountFolders, which does
     * nothing on an initial sync.
     */
    public void resetAccountIfNeeded(long clientAccountId, boolean forceReset) {
        if (clientAccountId > 0) {
            if (forceReset) {
                Logger2.info("EWS-EAS",
                        "Initial sync for Account %d - delete any old content", this.account.id);
                wipeAccountFolders();
            } else {
                // The provider's account check ("accountCheck/#") answers how many duplicate folders
                // it found; any leads to a wipe of the account.
                Uri uri = ContentUris.withAppendedId(Uri.withAppendedPath(EmailContent.CONTENT_URI, "accountCheck"),
                        clientAccountId);
                int unused = context.getContentResolver().update(uri, CLEAR_VALUES, null, null);
                if (unused > 0) {
                    Logger2.warn("EWS-EAS", "Duplicate folders found for account %d: %d, wiping account and starting over", clientAccountId, unused);
                    wipeAccountFolders();
                }
            }
        }
    }

    /**
     * Applies all collected folder additions, updates, changes and deletions to the provider.
     */
    public boolean processResults(boolean isSync) {
        // The order matters: inserts come first, then updates, then changes, then deletions,
        // because the update and change steps can add to deletedFolders.
        for (Download download: this.folderEntries) {
            int serverType = download.total;
            // Type 45 is never created locally.
            if (serverType == 45) {
                Logger2.info("EWS-EAS", "Skipping folder %s serverType:%d localType:%d",
                        FolderUtils.getFolderTypeName(serverType), download.progress, download.total);
                continue;
            }
            // A duplicate may set hasDuplicates, and finishSync then discards everything queued in
            // this pass.
            if (this.isDuplicate(download.url, serverType)) {
                Logger2.info("EWS-EAS", "Skipping duplicate folder %s serverId exists",
                        FolderUtils.getFolderTypeName(download.total));
            } else {
                addFolder(download);
            }
        }

        for (Location serverFolder: this.serverFolders) {
            updateFolderFromServer(serverFolder);
        }
        for (Attachment folderDelta: this.folderUpdates) {
            applyFolderChange(folderDelta);
        }
        for (Tag folderDeletion: this.deletedFolders) {
            deleteFolder(folderDeletion);
        }

        return finishSync(isSync);
    }

    /**
     * Copies the given collections into the handler's own. The sets drop entries that are equal
     * under their classes' equals.
     */
    public FolderSyncResultHandler(final Context context, final Account account,
                                   final String authority, final boolean initialSync, final Collection<Download> folders,
                                   final Collection<Location> unknownFolders, final Collection<Tag> removals,
                                   final Collection<Attachment> updates, final boolean strictDuplicates) {
        this(context, account, authority, initialSync);
        this.folderEntries.addAll(folders);
        this.serverFolders.addAll(unknownFolders);
        this.deletedFolders.addAll(removals);
        this.folderUpdates.addAll(updates);
        this.strictDuplicates = strictDuplicates;
    }

    /**
     * Compares bit 0 only. Example: 3 and 2 give 3 ^ 2 = 1, which is true; 3 and 1 give 2, which
     * is false.
     */
    private static boolean hasFlagDiffers(long capabilities, long chosenCapabilities) {
        return ((capabilities ^ chosenCapabilities) & 1L) == 1L;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged. At the call site
        // T is inferred as RuntimeException, and the return type lets callers write throw.
        throw (T) thrown;
    }
}
