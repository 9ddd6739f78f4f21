package com.garrobex.security.secureemail.processor;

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
import com.garrobex.security.secureemail.receiver.SecureEmailDataReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureEmailProcessorServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @Test
    public void updatedEncryptedMessageIsMarkedEncrypted() {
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
        message.put("subject", "Sealed");
        message.put("remote_id", "r1");
        message.put("message_class", 20);
        message.put("state", 0L);
        long id = ContentUris.parseId(resolver.insert(MessageContract.MessageTable.CONTENT_URI, message));

        Uri changed = ContentUris.withAppendedId(MessageContract.MessageTable.CONTENT_URI, id).buildUpon()
                .appendQueryParameter("operation", "update").build();
        new SecureEmailDataReceiver().onReceive(application,
                new Intent("com.garrobex.intent.action.PIM_PROVIDER_CHANGED", changed));
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(SecureEmailProcessorService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(SecureEmailProcessorService.class, started).create().get().onHandleIntent(started);
        try (Cursor cursor = resolver.query(ContentUris.withAppendedId(MessageContract.MessageTable.CONTENT_URI, id),
                new String[] {"state"}, null, null, null)) {
            cursor.moveToFirst();
            // An opaque message without its MIME part is taken as encrypted.
            assertEquals(0x800000L, cursor.getLong(0));
        }
    }
}
