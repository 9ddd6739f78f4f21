package com.garrobex.pim.providers;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import app.galsarel.provider.MessageContract;
import app.galsarel.provider.TestMessages;

import com.garrobex.message.provider.ChangeLogExecutors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TextMessagesServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void awaitPasses() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    @Test
    public void markReadOfAThreadReachesItsMessages() {
        long accountId = TestMessages.account("texts", "com.example");
        ContentValues thread = new ContentValues();
        thread.put("account_id", accountId);
        thread.put("server_id", "5");
        thread.put("entity_uri", "content://mms-sms/conversations/5");
        Uri conversation = app.getContentResolver().insert(MessageContract.ConversationTable.CONTENT_URI, thread);
        ContentValues message = new ContentValues();
        message.put("conversation_id", ContentUris.parseId(conversation));
        message.put("state", 130L);
        Uri row = TestMessages.insert(accountId, "Texts", message);

        TextMessagesService service = Robolectric.buildService(TextMessagesService.class).create().get();
        service.onHandleIntentImpl(new Intent("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ",
                Uri.parse("content://mms-sms/conversations/5")));

        assertEquals(64L, TestMessages.state(row) & 192L);
    }
}
