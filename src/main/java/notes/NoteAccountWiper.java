/*
 * Wipes all note contents for the account, then, for each tracker, clears its stored sync state
 * and requests a resync on the note provider authority.
 */
package notes;

import android.content.Context;

import com.garrobex.email.provider.contract.Account;

import app.common.Logger2;

import app.torrarel.NoteUtils;

import java.util.ArrayList;

import eas.parser.FolderResyncBase;

import sync.result.ResultTracker;

/**
 * Wipe out all note data for the specified account.
 */
public class NoteAccountWiper extends FolderResyncBase {

    @Override
    public void syncFolders(Context context, Account account, android.accounts.Account acct,
            ArrayList<ResultTracker.Entry> trackers) {
        Logger2.info("EAS", "Wiping notes for account %d", account.id);
        NoteUtils.wipeNoteContents(context, account.id);
        for (ResultTracker.Entry tracker : trackers) {
            // Clearing the sync state before the resync request means the next sync starts without
            // the old state for that tracker.
            clearSyncState(context.getContentResolver(), tracker.id);
            requestResync(tracker, "com.garrobex.note.provider", acct, context);
        }
    }
}
