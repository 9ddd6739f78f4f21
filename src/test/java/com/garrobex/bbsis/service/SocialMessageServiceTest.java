package com.garrobex.bbsis.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import app.galsarel.provider.TestMessages;
import com.garrobex.message.provider.ChangeLogExecutors;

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

    private void handle(String action, Uri row) {
        Robolectric.buildIntentService(SocialMessageService.class, new Intent(action, row)).handleIntent();
    }

    @Test
    public void marksASocialMessageReadAndUnreadAndDeletesIt() {
        // the hub, which shows the social messages, is installed
        ComponentName hub = new ComponentName("com.garrobex.hub", "com.garrobex.hub.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(hub);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(hub, new IntentFilter(Intent.ACTION_MAIN));
        ContentValues values = new ContentValues();
        values.put("subject", "Ana: see you at noon");
        values.put("mime_type", "vnd.android.cursor.item/vnd.com.blackberry.bbsis.notification.facebook");
        values.put("state", 128L);
        Uri row = TestMessages.insert(1L, "com.facebook.katana", values);

        handle("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ", row);
        assertEquals(64L, TestMessages.state(row) & 192L);

        handle("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_UNREAD", row);
        assertEquals(128L, TestMessages.state(row) & 192L);

        handle("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE", row);
        try (Cursor cursor = app.getContentResolver().query(row, new String[] {"_id"}, "deleted=0", null, null)) {
            assertFalse(cursor.moveToFirst());
        }
    }
}
