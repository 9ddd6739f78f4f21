/*
 * Sync adapter that does not sync by itself: onPerformSync filters each request and passes it to
 * the email sync manager's startOrQueueSync. A request flagged __noop__ is dropped. An automatic
 * upload request is also dropped when hasPendingUpload finds nothing to send; subclasses override
 * that check for their data type. Requests that pass are marked manual and no-retry, and get this
 * adapter's mailbox type unless they already list mailbox ids.
 */
package app.sync4;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import app.common.Logger2;

import com.garrobex.eas.service.syncadapter.EmailSyncAdapterService;

import folder.util.FolderUtils;

public class BaseSyncAdapter extends AbstractThreadedSyncAdapter {
    final Context context;
    private final int mailboxType;
    private final String name;

    public BaseSyncAdapter(Context context, int mailboxType, String name) {
        // autoInitialize is true, so the framework itself makes a not-yet-initialized account
        // syncable when a sync is requested.
        super(context,true);
        this.context = context;
        this.mailboxType = mailboxType;
        this.name = name;
    }

    protected void addMailboxExtras(Bundle bdl) {
        Long[] mailBoxIds = FolderUtils.getMailboxIdsFromBundle(bdl);
        // Without explicit mailbox ids, sync by this adapter's mailbox type.
        if (mailBoxIds == null) {
            bdl.putInt("__mailboxType__", mailboxType);
        }

        bdl.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        bdl.putBoolean(ContentResolver.SYNC_EXTRAS_DO_NOT_RETRY, true);
    }

    void runSync(Context context, Account account, Bundle bdl) {
        if (bdl.getBoolean("__noop__", false)) {
            Logger2.d("EAS", "Skipping sync since it is a noop");
            return;
        }

        boolean upload = bdl.getBoolean(ContentResolver.SYNC_EXTRAS_UPLOAD, false);

        // Only automatic upload requests are filtered; a manual request, or one without the upload
        // flag, always goes on. An automatic upload for an account with no pending changes returns
        // here.
        if (!bdl.getBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, false) && upload
                && !hasPendingUpload(account)) {
            Logger2.d("EAS", "Skipping sync since upload requested, but nothing to upload");
            return;
        }

        // The extras bundle is changed in place, so the line logged next shows the added keys.
        addMailboxExtras(bdl);
        Logger2.d("EAS", "Updated extras: %s", bdl.toString());
        EmailSyncAdapterService.getSyncManager().startOrQueueSync(context, account, bdl,  null);

    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,  ContentProviderClient
            provider, SyncResult syncResult) {
        Logger2.d("EAS", "Request for %s sync for account %s", name, account.hashCode());
        runSync(context, account, extras);

    }

    boolean hasPendingUpload(Account account) {
        // The base class always expects to sync, when requested...
        return true;
    }

}
