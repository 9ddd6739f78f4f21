package com.garrobex.email.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;

import com.garrobex.concierge.ConciergeContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailIntentServiceTest {

    @Test
    public void aMarkReadMenuIntentMarksTheMessageRead() {
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        ContentResolver resolver = application.getContentResolver();
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", "1", null);
        ContentValues folder = new ContentValues();
        folder.put("account_id", 1L);
        folder.put("name", "Inbox");
        long folderId = ContentUris.parseId(resolver.insert(FolderContract.FolderColumns.folderUri, folder));
        ContentValues message = new ContentValues();
        message.put("account_id", 1L);
        message.put("folder_id", folderId);
        message.put("subject", "Read me");
        message.put("state", 128L);
        Uri uri = ContentUris.withAppendedId(MessageContract.MessageTable.CONTENT_URI,
                ContentUris.parseId(resolver.insert(MessageContract.MessageTable.CONTENT_URI, message)));

        Intent intent = new Intent("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ")
                .setDataAndType(uri, "vnd.android.cursor.item/vnd.bb.email-message")
                .putExtra("account_id", 1L);
        Robolectric.buildService(EmailIntentService.class, intent).create().get().onHandleIntent(intent);

        try (Cursor cursor = resolver.query(uri, new String[] {"state"}, null, null, null)) {
            cursor.moveToFirst();
            assertEquals(64L, cursor.getLong(0));
        }
    }
}
