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

import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextMessagesServiceTest {
    private static final Uri SMS = Uri.parse("content://mms-sms/conversations/5");
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private Uri message;

    @Test
    public void conversationIsMarkedReadAndUnreadThenDeletedButOtherUrisAreLeftAlone() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", "1", null);
        ContentValues values = new ContentValues();
        values.put("account_id", 1L);
        values.put("name", "Texts");
        long folder = ContentUris.parseId(resolver.insert(FolderContract.FolderColumns.folderUri, values));
        values.clear();
        values.put("account_id", 1L);
        values.put("entity_uri", SMS.toString());
        values.put("mime_type", "vnd.android-dir/mms-sms-conversation");
        values.put("server_id", "5");
        long conversation = ContentUris.parseId(resolver.insert(MessageContract.ConversationTable.CONTENT_URI, values));
        values.clear();
        values.put("account_id", 1L);
        values.put("folder_id", folder);
        values.put("conversation_id", conversation);
        values.put("entity_uri", "content://sms/17");
        values.put("state", 128L | 2L);
        message = resolver.insert(MessageContract.MessageTable.CONTENT_URI, values);

        handle("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ", Uri.parse("content://mms-sms/messages/5"));
        assertEquals(128L | 2L, read("state"));
        handle("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ", SMS);
        assertEquals(64L | 2L, read("state"));
        handle("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_UNREAD", SMS);
        assertEquals(128L | 2L, read("state"));
        handle("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE", SMS);
        assertEquals(1L, read("deleted"));
    }

    private void handle(String action, Uri uri) {
        TextMessagesService service = Robolectric.buildService(TextMessagesService.class).create().get();
        service.onHandleIntent(new Intent(action, uri));
    }

    private long read(String column) {
        try (Cursor cursor = resolver.query(message, new String[] {column}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }
}
