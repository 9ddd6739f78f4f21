package app.galsarel.provider;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.message.service.AccountValue;

import org.robolectric.RuntimeEnvironment;

/** Test helper: accounts, folders and messages in the message provider as a sync leaves them. */
public final class TestMessages {
    private TestMessages() {
    }

    /**
     * A PIM account saved as its owner app saves it, and made known to the message provider (its
     * permissions granted); its id.
     */
    public static long account(String name, String type) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        ContentResolver resolver = app.getContentResolver();
        shadowOf(resolver.acquireContentProviderClient(AccountsContract.CONTENT_URI).getLocalContentProvider())
                .setCallingPackage(app.getPackageName());
        AccountValue account = new AccountValue();
        account.name = name;
        account.type = type;
        long accountId = ContentUris.parseId(account.save(app));
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", Long.toString(accountId), null);
        return accountId;
    }

    /**
     * Stores the message in a new folder of the name, in the account, which the message provider is
     * told of (its permissions granted); the message's row.
     */
    public static Uri insert(long accountId, String folderName, ContentValues message) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        ContentResolver resolver = app.getContentResolver();
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", Long.toString(accountId), null);
        ContentValues folder = new ContentValues();
        folder.put("account_id", accountId);
        folder.put("name", folderName);
        message.put("account_id", accountId);
        message.put("folder_id", ContentUris.parseId(resolver.insert(FolderContract.FolderColumns.folderUri, folder)));
        return resolver.insert(MessageContract.MessageTable.CONTENT_URI, message);
    }

    /** The row's state flags. */
    public static long state(Uri row) {
        try (Cursor cursor = RuntimeEnvironment.getApplication().getContentResolver()
                .query(row, new String[] {"state"}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }
}
