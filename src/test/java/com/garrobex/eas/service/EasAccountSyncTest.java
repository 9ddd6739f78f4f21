package com.garrobex.eas.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.EditText;

import app.galsarel.provider.AttributeContract;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;

import app.eas.command.CommandFactory;
import app.eas.command.InitialSync;
import app.torrarel.OutboxHelper;

import com.garrobex.email.account.activity.settings.AccountSettingsEditAutomaticRepliesActivity;
import com.garrobex.email.account.activity.setup.SetupData;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.service.ImapSyncTest;
import com.garrobex.email.service.UnifiedEmailSyncService;

import eas.command.SyncRequestWriter;
import eas.command2.EasCommand;
import eas.command2.FolderCreateCommand;
import eas.command2.FolderDeleteCommand;
import eas.command2.FolderUpdateCommand;

import eas.folder.sync.FolderManager;

import email.config.AccountConfig;

import event.CommandRequest;

import exchange.stub.EasStubServer;

import folder.sync.FolderSyncResultHandler;
import folder.util.FolderUtils;

import com.garrobex.message.provider.ChangeLogExecutors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import outofoffice.OutOfOfficeSyncStatus;

import resources.ViewIds;

import sync.result.SyncResult2;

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
            ImapSyncTest.writeOutboxMessage(resolver, accountId, outboxId, "boss@127.0.0.1");
            service.getSyncAdapter().onPerformSync(EasTestAccount.ANDROID_ACCOUNT, FolderUtils.createSingleFolderBundle(outboxId),
                    MessageContract.authority, null, new SyncResult());
            assertTrue(EasTestAccount.waitFor(() -> !server.sentMail().isEmpty()));
            assertTrue(new String(server.sentMail().get(0), StandardCharsets.UTF_8).contains("Subject: Outgoing"));
        } finally {
            ChangeLogExecutors.awaitPasses();
        }
    }

    /**
     * An automatic reply saved in the settings screen goes to the server at the out-of-office sync
     * the screen asks for, and comes back from the server when the screen is opened again.
     */
    @Test
    public void automaticReplySavedInTheSettingsScreenReachesTheServerAndComesBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try (EasStubServer server = new EasStubServer()) {
            server.addFolder("0", "Inbox", 2);
            Bundle setup = new Bundle();
            setup.putBoolean("email_enabled", true);
            long accountId = EasTestAccount.create(context, server, setup);
            // The account has synced once and its thread waits for work (the thread takes an
            // out-of-office request only after its initial sync).
            Robolectric.setupService(UnifiedEmailSyncService.class).getSyncAdapter().onPerformSync(
                    EasTestAccount.ANDROID_ACCOUNT, new Bundle(), MessageContract.authority, null, new SyncResult());
            assertTrue(EasTestAccount.await(() -> InitialSync.getStartingEvent(context,
                    Account.restoreAccount(context, accountId)).type == 120 && Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t instanceof AccountSyncThread && t.getState() == Thread.State.TIMED_WAITING)));

            RequestedSync requested = () -> syncAsRequested(context, accountId);
            AccountSettingsEditAutomaticRepliesActivity screen = openAutomaticReplies(context, accountId, requested);
            EditText internal = screen.findViewById(ViewIds.internalBody);
            internal.setText("Back on Tuesday");
            shadowOf(screen).clickMenuItem(ViewIds.saveMenuItem);
            syncAsRequested(context, accountId);
            assertTrue(server.commands().contains("Settings"));

            // The local copy is cleared: what the screen shows next comes from the server.
            ContentValues cleared = new ContentValues();
            cleared.put("value", "");
            context.getContentResolver().update(AttributeContract.attributeUri, cleared, "account_key=? AND name=?",
                    new String[] {Long.toString(accountId), "OutOfOfficeMsgInternalBody"});
            screen = openAutomaticReplies(context, accountId, requested);
            assertEquals("Back on Tuesday", ((EditText) screen.findViewById(ViewIds.internalBody)).getText().toString());
        } finally {
            ShadowPausedAsyncTask.reset();
            EasTestAccount.stopSyncs();
        }
    }

    /** A folder made on the server leaves the account with the hierarchy sync key the server returns. */
    @Test
    public void folderCreateStoresTheServersSyncKey() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (EasStubServer server = new EasStubServer()) {
            server.addItem(server.addFolder("0", "Inbox", 2), EasStubServer.node("AirSync", "ApplicationData"));
            long accountId = EasTestAccount.create(context, server, new Bundle());
            // The hierarchy was synced once, at the server's key 1.
            ContentValues synced = new ContentValues();
            synced.put("syncKey", "1");
            context.getContentResolver().update(Account.accountUri, synced, "_id=?", new String[] {Long.toString(accountId)});
            ContentValues folder = new ContentValues();
            folder.put("account_id", accountId);
            folder.put("name", "Projects");
            folder.put("remote_id", "-1");
            long folderId = ContentUris.parseId(
                    context.getContentResolver().insert(FolderContract.FolderColumns.folderUri, folder));
            Account account = Account.restoreAccount(context, accountId);
            account.getHostAuthRecv(context);
            new FolderCreateCommand(context, account, "0", "Projects", 12, folderId, null)
                    .perform(new SyncResult2(0));
            // The stub answers ServerId 3 and hierarchy SyncKey 2.
            assertEquals("2", Account.restoreAccount(context, accountId).syncKey);
        } finally {
            ChangeLogExecutors.awaitPasses();
        }
    }

    /** A folder renamed and then deleted on the server leaves the account with each hierarchy sync key the server returns. */
    @Test
    public void folderUpdateAndDeleteStoreTheServersSyncKeys() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try (EasStubServer server = new EasStubServer()) {
            server.addFolder("0", "Inbox", 2);
            EasStubServer.Folder projects = server.addFolder("0", "Projects", 12);
            long accountId = EasTestAccount.create(context, server, new Bundle());
            // The hierarchy was synced once, at the server's key 2.
            ContentValues synced = new ContentValues();
            synced.put("syncKey", "2");
            context.getContentResolver().update(Account.accountUri, synced, "_id=?", new String[] {Long.toString(accountId)});
            ContentValues folder = new ContentValues();
            folder.put("account_id", accountId);
            folder.put("name", "Plans");
            folder.put("remote_id", projects.serverId);
            long folderId = ContentUris.parseId(
                    context.getContentResolver().insert(FolderContract.FolderColumns.folderUri, folder));
            Account account = Account.restoreAccount(context, accountId);
            account.getHostAuthRecv(context);
            // As the account's thread runs them, each on a result reset.
            SyncResult2 result = new SyncResult2(0);
            result.reset();
            new FolderUpdateCommand(context, account, projects.serverId, "0", "Plans", folderId).perform(result);
            // Each answer carries the next hierarchy SyncKey and no ParentId.
            assertEquals("3", Account.restoreAccount(context, accountId).syncKey);
            result.reset();
            new FolderDeleteCommand(context, account, projects.serverId, folderId).perform(result);
            assertEquals("4", Account.restoreAccount(context, accountId).syncKey);
        } finally {
            ChangeLogExecutors.awaitPasses();
        }
    }

    /** A message body fetched by Sync whose reply comes cut short is reported as the parse error it is. */
    @Test
    public void syncFetchOfABodyWithAReplyCutShortFails() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentResolver resolver = context.getContentResolver();
        try (EasStubServer server = new EasStubServer()) {
            EasStubServer.Folder inbox = server.addFolder("0", "Inbox", 2);
            String itemId = server.addItem(inbox, EasStubServer.node("AirSync", "ApplicationData"));
            long accountId = EasTestAccount.create(context, server, new Bundle());
            ContentValues folder = new ContentValues();
            folder.put("account_id", accountId);
            folder.put("name", "Inbox");
            folder.put("type", 2);
            folder.put("remote_id", inbox.serverId);
            folder.put("sync3", "1");
            ContentValues message = new ContentValues();
            message.put("account_id", accountId);
            message.put("folder_id", ContentUris.parseId(resolver.insert(FolderContract.FolderColumns.folderUri, folder)));
            message.put("remote_id", itemId);
            message.put("hidden", 0);
            Bundle extras = new Bundle();
            extras.putLong("__MESSAGE_ID__",
                    ContentUris.parseId(resolver.insert(MessageContract.MessageTable.SYNC_CONTENT_URI, message)));
            Account account = Account.restoreAccount(context, accountId);
            account.getHostAuthRecv(context);
            // Without ItemOperations among the account's known capabilities, the body comes by a Sync fetch.
            EasCommand fetch = CommandFactory.createMessageBodyCommand(new CommandRequest(35, extras),
                    new AccountConfig(account, EasTestAccount.ANDROID_ACCOUNT, context), new SyncRequestWriter(),
                    new FolderManager(context, accountId, new SyncBackoffManager()));
            // The WBXML header, then Sync, Collections and Collection opened, and nothing after.
            server.replyOnce("Sync", new byte[] {0x03, 0x01, 0x6A, 0x00, 0x45, 0x5C, 0x4F});
            // As the account's thread runs it, on a result reset.
            SyncResult2 result = new SyncResult2(0);
            result.reset();
            fetch.perform(result);
            assertEquals(SyncResult2.CODE_PARSER_ERROR, result.statusCode);
        } finally {
            ChangeLogExecutors.awaitPasses();
        }
    }

    /** Each account's thread schedules its own wakeup, at most two minutes after the delay. */
    @Test
    public void twoAccountsKeepTheirOwnWakeupAlarms() {
        Context context = RuntimeEnvironment.getApplication();
        new WakeLockManager(context, "ann@127.0.0.1", "EAS1").scheduleWakeupAndReleaseWakeLock(600_000L);
        new WakeLockManager(context, "bob@127.0.0.1", "EAS2").scheduleWakeupAndReleaseWakeLock(600_000L);
        java.util.List<ShadowAlarmManager.ScheduledAlarm> alarms =
                shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(2, alarms.size());
        assertEquals(120_000L, alarms.get(0).getWindowLengthMs());
    }

    /** Runs the sync last requested, as the sync manager would. */
    public interface RequestedSync {
        void run() throws InterruptedException;
    }

    /** Opens the automatic replies screen and runs the out-of-office sync it asks for. */
    public static AccountSettingsEditAutomaticRepliesActivity openAutomaticReplies(Context context, long accountId,
            RequestedSync requested) throws InterruptedException {
        Intent intent = new Intent(context, AccountSettingsEditAutomaticRepliesActivity.class)
                .putExtra("setup_data", new SetupData(3, Account.restoreAccount(context, accountId)));
        AccountSettingsEditAutomaticRepliesActivity screen =
                Robolectric.buildActivity(AccountSettingsEditAutomaticRepliesActivity.class, intent).setup().get();
        requested.run();
        // The provider notifies the table; the platform hands that on to the row's observers, which
        // Robolectric's resolver does not, so the status row is notified here.
        try (Cursor c = context.getContentResolver().query(AttributeContract.attributeUri, new String[] {"_id"},
                "account_key=? AND name=?", new String[] {Long.toString(accountId), "OutOfOfficeSyncStatus"}, null)) {
            assertTrue(c.moveToFirst());
            context.getContentResolver().notifyChange(Uri.withAppendedPath(AttributeContract.attributeUri, c.getString(0)), null);
        }
        ShadowLooper.idleMainLooper();
        return screen;
    }

    /**
     * Runs the unified mail sync with the extras of the last sync requested, as the sync manager
     * does, until the account's running thread has done the out-of-office status.
     */
    private static void syncAsRequested(Context context, long accountId) throws InterruptedException {
        Bundle extras = ShadowContentResolver.getStatus(EasTestAccount.ANDROID_ACCOUNT, MessageContract.AUTHORITY).syncExtras;
        Robolectric.setupService(UnifiedEmailSyncService.class).getSyncAdapter().onPerformSync(
                EasTestAccount.ANDROID_ACCOUNT, extras, MessageContract.authority, null, new SyncResult());
        assertTrue(EasTestAccount.await(() -> OutOfOfficeSyncStatus.getSyncStatus(context, accountId) == 0));
    }
}
