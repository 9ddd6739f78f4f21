package com.garrobex.bbsis.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import app.galsarel.provider.FolderContract;
import com.garrobex.concierge.ConciergeContract;
import com.garrobex.message.provider.ChangeLogExecutors;
import app.galsarel.provider.MessageContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SocialMessageServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    private long state(Uri row) {
        try (Cursor cursor = app.getContentResolver().query(row, new String[] {"state"}, null, null, null)) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    private void handle(String action, Uri row) {
        Robolectric.buildIntentService(SocialMessageService.class, new Intent(action, row)).handleIntent();
    }

    @Test
    public void marksASocialMessageReadAndUnreadAndDeletesIt() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        // the hub, which shows the social messages, is installed
        ComponentName hub = new ComponentName("com.garrobex.hub", "com.garrobex.hub.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(hub);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(hub, new IntentFilter(Intent.ACTION_MAIN));
        ContentResolver resolver = app.getContentResolver();
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", "1", null);
        ContentValues folder = new ContentValues();
        folder.put("account_id", 1L);
        folder.put("name", "com.facebook.katana");
        long folderId = ContentUris.parseId(resolver.insert(FolderContract.FolderColumns.folderUri, folder));
        ContentValues values = new ContentValues();
        values.put("account_id", 1L);
        values.put("folder_id", folderId);
        values.put("subject", "Ana: see you at noon");
        values.put("mime_type", "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.facebook");
        values.put("state", 128L);
        Uri row = resolver.insert(MessageContract.MessageTable.CONTENT_URI, values);

        handle("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ", row);
        assertEquals(64L, state(row) & 192L);

        handle("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_UNREAD", row);
        assertEquals(128L, state(row) & 192L);

        handle("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE", row);
        try (Cursor cursor = resolver.query(row, new String[] {"_id"}, "deleted=0", null, null)) {
            assertFalse(cursor.moveToFirst());
        }
    }
}
