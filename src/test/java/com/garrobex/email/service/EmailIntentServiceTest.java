package com.garrobex.email.service;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import app.galsarel.provider.TestMessages;

import com.garrobex.message.provider.ChangeLogExecutors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EmailIntentServiceTest {

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    @Test
    public void aMarkReadMenuIntentMarksTheMessageRead() {
        ContentValues message = new ContentValues();
        message.put("subject", "Read me");
        message.put("state", 128L);
        Uri uri = TestMessages.insert(1L, "Inbox", message);

        Intent intent = new Intent("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ")
                .setDataAndType(uri, "vnd.android.cursor.item/vnd.bb.email-message")
                .putExtra("account_id", 1L);
        Robolectric.buildService(EmailIntentService.class, intent).create().get().onHandleIntent(intent);

        assertEquals(64L, TestMessages.state(uri));
    }
}
