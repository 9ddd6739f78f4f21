package eas.parser;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import app.account.setup.MessageStore;
import app.galsarel.provider.FolderContract;
import app.common.Logger2;

import com.garrobex.pimbase.idle.DozeAccountSyncHelper;

import folder.util.FolderUtils;
import folder.util.SyncUriBuilder;

import java.util.ArrayList;

import sync.result.ResultTracker;

/**
 * Base class for classes that force the re-sync of a folder as a result of folder parsers
 */
public abstract class FolderResyncBase {
    /**
     * Scans folders and sends re-sync for folders that need it.
     *
     * @param context the parser context
     * @param emailAcct the email account
     * @param account the Exchange account
     * @param entries the list of the entries in the result tracker
     */
    public abstract void syncFolders(Context context, com.garrobex.email.provider.contract.Account emailAcct, android.accounts.Account account, ArrayList<ResultTracker.Entry> entries);

    /**
     * Resets folder sync key to zero and clears its sync timestamps
     *
     * @param resolver the content resolver
     * @param id the folder id where sync key needs reset
     */
    protected void clearSyncState(ContentResolver resolver, Long id) {
        Uri uri = SyncUriBuilder.buildIdUri(FolderContract.FolderColumns.folderUri, id, true);
        ContentValues values = new ContentValues(2);
        // The sync key is reset to the string "0", and the timestamps are cleared, so the folder's
        // next sync starts over.
        values.put("sync3", "0");
        values.putNull("last_sync_timestamp");
        // This timestamp is zeroed rather than nulled.
        values.put("sync_on_demand_invoked_timestamp", 0);
        resolver.update(uri, values, null, null);
    }

    /**
     * Send a sync request to re-sync a single folder
     *
     * @param entry the result tracker entry of the folder to re-sync
     * @param dbgType passed to the sync request and used to look up the sync component
     * @param account the email account
     * @param context the Android context
     */
    protected void requestResync(ResultTracker.Entry entry, String dbgType, Account account, Context context) {
        // The folder type name is only for the log.
        Logger2.info("EAS","Request re-sync for folder:%d (%s)", entry.id, FolderUtils.getFolderTypeName(entry.type));
        // dbgType serves as both the request tag and the key for the sync component, so both come
        // from one value. The bundle names only this folder.
        DozeAccountSyncHelper.requestSync(account, dbgType, FolderUtils.createSingleFolderBundle
                (entry.id), MessageStore.getSyncComponentName(dbgType), context);
    }
}
