package com.garrobex.eas.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;

import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;

import app.torrarel.OutboxHelper;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.service.UnifiedEmailSyncService;
import com.garrobex.message.service.MessageContactValue;

import exchange.stub.EasStubServer;

import folder.sync.FolderSyncResultHandler;
import folder.util.FolderUtils;

import com.garrobex.message.provider.ChangeLogExecutors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The unified mail sync hands an EAS account to the EAS adapter, which starts the account's thread:
 * it syncs the folder hierarchy and then the inbox from a server on 127.0.0.1, and sends the outbox.
 */
@RunWith(RobolectricTestRunner.class)
public class EasAccountSyncTest {

    @Test
    public void unifiedMailSyncBringsTheServersMailAndSendsTheOutbox() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        try (EasStubServer server = new EasStubServer()) {
            EasStubServer.Folder inbox = server.addFolder("0", "Inbox", 2);
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            server.addItem(inbox, EasStubServer.node("AirSync", "ApplicationData")
                    .add("Email", "Subject", "Hello from the server").add("Email", "From", "boss@127.0.0.1")
                    .add("Email", "To", "eas@127.0.0.1").add("Email", "Read", "0")
                    .add("Email", "DateReceived", utc.format(new Date(System.currentTimeMillis() - 3_600_000L))));
            Bundle setup = new Bundle();
            setup.putBoolean("email_enabled", true);
            long accountId = EasTestAccount.create(context, server, setup);
            UnifiedEmailSyncService service = Robolectric.setupService(UnifiedEmailSyncService.class);
            service.getSyncAdapter().onPerformSync(EasTestAccount.ANDROID_ACCOUNT, new Bundle(),
                    MessageContract.authority, null, new SyncResult());

            assertEquals("Hello from the server 1:2", EasTestAccount.waitForValue(() -> {
                try (Cursor c = resolver.query(MessageContract.MessageTable.CONTENT_URI, new String[] {"subject", "remote_id"},
                        "account_id=?", new String[] {Long.toString(accountId)}, null)) {
                    return c != null && c.moveToFirst() ? c.getString(0) + " " + c.getString(1) : null;
                }
            }));
            // A later folder sync asks the provider's account check, which finds no duplicate folders to wipe.
            new FolderSyncResultHandler(context, Account.restoreAccount(context, accountId), "com.garrobex.eas", false)
                    .resetAccountIfNeeded(accountId, false);
            try (Cursor c = resolver.query(FolderContract.FolderColumns.folderUri, new String[] {"remote_id"},
                    "account_id=? AND name=?", new String[] {Long.toString(accountId), "Inbox"}, null)) {
                assertTrue(c.moveToFirst());
                assertEquals("1", c.getString(0));
            }
            assertTrue(server.commands().containsAll(java.util.List.of("FolderSync", "Sync")));
            // The account's settings did not change, so OPTIONS ran once, at the start.
            assertEquals(1, java.util.Collections.frequency(server.commands(), "OPTIONS"));

            // A message written to the outbox goes out at the outbox's sync.
            long outboxId = OutboxHelper.getOutboxFolderId(context, accountId);
            ContentValues message = new ContentValues();
            message.put("account_id", accountId);
            message.put("folder_id", outboxId);
            message.put("subject", "Outgoing");
            message.put("state", 4L);
            message.put("hidden", 0);
            MessageContactValue to = new MessageContactValue();
            to.messageId = ContentUris.parseId(resolver.insert(MessageContract.MessageTable.SYNC_CONTENT_URI, message));
            to.accountId = accountId;
            to.address = "boss@127.0.0.1";
            resolver.insert(MessageContract.MessageContactTable.CONTENT_URI, to.toContentValues(true));
            service.getSyncAdapter().onPerformSync(EasTestAccount.ANDROID_ACCOUNT, FolderUtils.createSingleFolderBundle(outboxId),
                    MessageContract.authority, null, new SyncResult());
            assertTrue(EasTestAccount.waitFor(() -> !server.sentMail().isEmpty()));
            assertTrue(new String(server.sentMail().get(0), StandardCharsets.UTF_8).contains("Subject: Outgoing"));
        } finally {
            ChangeLogExecutors.awaitPasses();
        }
    }
}
