package com.garrobex.security.secureemail.processor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import app.galsarel.provider.MessageContract;
import app.galsarel.provider.TestMessages;

import com.garrobex.message.provider.ChangeLogExecutors;
import com.garrobex.security.secureemail.receiver.SecureEmailDataReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecureEmailProcessorServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    @Test
    public void updatedEncryptedMessageIsMarkedEncrypted() {
        ContentValues message = new ContentValues();
        message.put("subject", "Sealed");
        message.put("remote_id", "r1");
        message.put("message_class", 20);
        message.put("state", 0L);
        long id = ContentUris.parseId(TestMessages.insert(1L, "Inbox", message));

        Uri changed = ContentUris.withAppendedId(MessageContract.MessageTable.CONTENT_URI, id).buildUpon()
                .appendQueryParameter("operation", "update").build();
        new SecureEmailDataReceiver().onReceive(application,
                new Intent("com.garrobex.intent.action.PIM_PROVIDER_CHANGED", changed));
        Intent started = shadowOf(application).getNextStartedService();
        assertEquals(SecureEmailProcessorService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(SecureEmailProcessorService.class, started).create().get().onHandleIntent(started);
        // An opaque message without its MIME part is taken as encrypted.
        assertEquals(0x800000L, TestMessages.state(ContentUris.withAppendedId(MessageContract.MessageTable.CONTENT_URI, id)));
    }
}
