package com.garrobex.pim.providers;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.message.service.AccountValue;

import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextMessagesServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String column(Uri row, String column) {
        try (Cursor cursor = app.getContentResolver().query(row, new String[] {column}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getString(0);
        }
    }

    @Test
    public void markReadOfAThreadReachesItsMessages() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        ContentResolver resolver = app.getContentResolver();
        shadowOf(resolver.acquireContentProviderClient(AccountsContract.CONTENT_URI).getLocalContentProvider())
                .setCallingPackage(app.getPackageName());
        AccountValue account = new AccountValue();
        account.name = "texts";
        account.type = "com.example";
        long accountId = ContentUris.parseId(account.save(app));
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", Long.toString(accountId), null);
        ContentValues folder = new ContentValues();
        folder.put("account_id", accountId);
        folder.put("name", "Texts");
        long folderId = ContentUris.parseId(resolver.insert(FolderContract.FolderColumns.folderUri, folder));
        ContentValues thread = new ContentValues();
        thread.put("account_id", accountId);
        thread.put("server_id", "5");
        thread.put("entity_uri", "content://mms-sms/conversations/5");
        Uri conversation = resolver.insert(MessageContract.ConversationTable.CONTENT_URI, thread);
        ContentValues message = new ContentValues();
        message.put("account_id", accountId);
        message.put("folder_id", folderId);
        message.put("conversation_id", ContentUris.parseId(conversation));
        message.put("state", 130L);
        Uri row = resolver.insert(MessageContract.MessageTable.CONTENT_URI, message);

        TextMessagesService service = Robolectric.buildService(TextMessagesService.class).create().get();
        service.onHandleIntentImpl(new Intent("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ",
                Uri.parse("content://mms-sms/conversations/5")));

        assertEquals(64L, Long.parseLong(column(row, "state")) & 192L);
    }
}
