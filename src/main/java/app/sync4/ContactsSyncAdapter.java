/*
 * Contacts sync adapter for mailbox type 42, whose upload requests are filtered through
 * ContactsSync.hasPendingUpsync. The constructor also makes sure the contacts provider has a
 * settings row for the account, so that check runs once, before any sync.
 */
package app.sync4;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import app.common.Logger2;

import app.torrarel.ContactsSync;

public class ContactsSyncAdapter extends BaseSyncAdapter {

    public ContactsSyncAdapter(Context context, Account account, String set_DataSetName) {
        super(context, 42, "Contacts");
        // This runs inside the constructor, so creating the adapter queries the provider, and may
        // insert into it, on the calling thread.
        ensureContactSettings(context, account, set_DataSetName);
    }

    @Override
    protected  boolean hasPendingUpload(Account account)  {
        return ContactsSync.hasPendingUpsync(context, account, "com.garrobex.eas");
    }

    /**
     * Looks up ContactsContract.Settings by account name, type and optional data set, and inserts
     * a row only when nothing is found, so repeated calls add no duplicates. The new row makes
     * ungrouped contacts visible and turns syncing on. A null account does nothing, and a null
     * data set name is left out of both query and row. Errors are logged and swallowed, and the
     * cursor is closed in finally.
     */
    void ensureContactSettings(Context context, Account account, String set_DataSetName) {
        if (account == null) {
            return;
        }
        ContentResolver cr = context.getContentResolver();
        // First, let's see if there's a row in ContactsContract.Settings for this account.  If
        // so, our work is done
        Uri.Builder builder = ContactsContract.Settings.CONTENT_URI.buildUpon();
        builder.appendQueryParameter(ContactsContract.Settings.ACCOUNT_NAME, account.name);
        builder.appendQueryParameter(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
        if (set_DataSetName != null) {
            builder.appendQueryParameter(ContactsContract.Settings.DATA_SET, set_DataSetName);
        }
        Cursor c = cr.query(builder.build(), new String[] {ContactsContract.Settings.UNGROUPED_VISIBLE},
                null, null, null);
        try {
            // A null cursor counts the same as an empty result, so the row is inserted.
            if (c == null || !c.moveToFirst()) {
                // We have to add the row, set ungrouped to visible
                ContentValues cv = new ContentValues();
                cv.put(ContactsContract.Settings.ACCOUNT_NAME, account.name);
                cv.put(ContactsContract.Settings.ACCOUNT_TYPE, account.type);
                if (set_DataSetName != null) {
                    cv.put(ContactsContract.Settings.DATA_SET, set_DataSetName);
                }
                cv.put(ContactsContract.Settings.UNGROUPED_VISIBLE, 1);
                cv.put(ContactsContract.Settings.SHOULD_SYNC, 1);
                cr.insert(ContactsContract.Settings.CONTENT_URI, cv);
            }
        } catch (Exception e) {
            Logger2.error("EAS", "Error adding contact account settings: %s", e.getMessage());
        }  finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
    }

}
