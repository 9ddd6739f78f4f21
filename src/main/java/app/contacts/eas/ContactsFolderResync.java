package app.contacts.eas;

import android.content.Context;
import android.provider.ContactsContract;

import com.garrobex.email.provider.contract.Account;

import app.common.Logger2;

import app.torrarel.ContactsSync;

import java.util.ArrayList;

import eas.parser.FolderResyncBase;

import sync.result.ResultTracker;

/**
 * Wipes the account's ActiveSync contacts and requests the resync of its contact folders.
 */
public class ContactsFolderResync extends FolderResyncBase {

    @Override
    public void syncFolders(Context context, Account account, android.accounts.Account acct,
            ArrayList<ResultTracker.Entry> trackers) {
        Logger2.info("EAS", "Wiping contacts for account %d", account.id);
        ContactsSync.wipeContacts(context, account.emailAddress, "com.garrobex.eas");
        for (ResultTracker.Entry tracker : trackers) {
            clearSyncState(context.getContentResolver(), tracker.id);
            requestResync(tracker, ContactsContract.AUTHORITY, acct, context);
        }
    }
}
