package app.eas.tasks.sync;

import android.content.Context;

import com.garrobex.email.provider.contract.Account;

import app.common.Logger2;

import app.torrarel.TaskHelper;

import java.util.ArrayList;

import eas.parser.FolderResyncBase;

import sync.result.ResultTracker;

/**
 * Wipes the account's tasks and requests the resync of its task folders.
 */
public class TasksFolderResync extends FolderResyncBase {

    @Override
    public void syncFolders(Context context, Account account, android.accounts.Account acct,
            ArrayList<ResultTracker.Entry> trackers) {
        Logger2.info("EAS", "Wiping tasks for account %d", account.id);
        TaskHelper.wipeTaskContents(context, account.id);
        for (ResultTracker.Entry tracker : trackers) {
            clearSyncState(context.getContentResolver(), tracker.id);
            requestResync(tracker, "com.garrobex.task.provider", acct, context);
        }
    }
}
