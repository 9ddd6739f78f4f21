package app.ews;

import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;

import exchange.ews.EwsClient;

/** Adds an e-mail account "me@example.com" the way account setup does, for the EWS job tests. */
final class EwsTestAccounts {
    private EwsTestAccounts() {
    }

    static long insert(Context context) {
        EmailContent.init(context);
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("displayName", "Ews");
        values.put("emailAddress", "me@example.com");
        long accountId = ContentUris.parseId(resolver.insert(Account.accountUri, values));
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", Long.toString(accountId), null);
        return accountId;
    }

    /** Syncs the folder list of the account from the server and returns the id of its folder of that name. */
    static long syncFolders(Context context, Account account, EwsClient client, String name) {
        FolderHierarchySyncWork folders = new FolderHierarchySyncWork(context, account,
                new android.accounts.Account("me@example.com", "com.garrobex.ews"), new Bundle());
        folders.setService(client);
        assertTrue(folders.execute().isSuccess());
        try (Cursor c = context.getContentResolver().query(FolderContract.FolderColumns.folderUri, new String[] {"_id"},
                "account_id=? AND name=?", new String[] {Long.toString(account.id), name}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }
}
