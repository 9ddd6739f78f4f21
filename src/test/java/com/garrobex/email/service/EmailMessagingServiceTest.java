package com.garrobex.email.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import app.galsarel.provider.TestMessages;
import app.message.IMessagingService;

import com.garrobex.message.provider.ChangeLogExecutors;
import com.garrobex.message.service.ServiceResult;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailMessagingServiceTest {

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    @Test
    public void aBoundClientSetsTheStateFlagsOfAMessage() throws Exception {
        ContentValues message = new ContentValues();
        message.put("subject", "Flag me");
        message.put("state", 0L);
        Uri uri = TestMessages.insert(1L, "Inbox", message);

        Intent bind = new Intent(RuntimeEnvironment.getApplication(), EmailMessagingServiceInternal.class);
        IMessagingService service = IMessagingService.Stub.asInterface(
                Robolectric.setupService(EmailMessagingServiceInternal.class).onBind(bind));
        assertNotNull(service);
        service.setMessageFolder(0L, uri.toString(), 64L, false, new ServiceResult());

        assertEquals(64L, TestMessages.state(uri));
    }
}
