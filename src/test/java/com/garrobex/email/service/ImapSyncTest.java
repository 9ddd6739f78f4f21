package com.garrobex.email.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.garrobex.email.account.activity.setup.AccountSetupWalkTest.await;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.content.SyncResult;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;

import app.account.setup.FolderSyncStore;
import app.galsarel.provider.MessageContract;

import com.garrobex.concierge.ConciergeContract;

import com.garrobex.dav.TestKeyStoreProvider;
import com.garrobex.email.mail.MailStore;
import com.garrobex.email.mail.store.ImapStore;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.message.service.AccountValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;
import com.icegreen.greenmail.user.GreenMailUser;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import folder.util.FolderUtils;
import jakarta.mail.Flags;
import folder.util.SyncUriBuilder;

import com.garrobex.message.provider.ChangeLogExecutors;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

/** The IMAP sync adapter, hosted by the email sync service, syncs a GreenMail inbox on 127.0.0.1 into the provider. */
@RunWith(RobolectricTestRunner.class)
public class ImapSyncTest {
    private static final String ADDRESS = "imap@127.0.0.1";

    private GreenMail greenMail;
    private Context context;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        ChangeLogExecutors.restart();
        // The sync stops between folders on an interrupted thread; clear any flag an earlier test
        // left on the shared test thread.
        Thread.interrupted();
        TestKeyStoreProvider.install();
        greenMail = new GreenMail(new ServerSetup[] {ServerSetupTest.IMAP.dynamicPort(), ServerSetupTest.SMTP.dynamicPort()});
        greenMail.start();
        context = RuntimeEnvironment.getApplication();
        // As the account setup leaves the device: the hub installed and its permissions granted,
        // so the interceptors answer the provider's change log.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConciergeContract.permissionNames);
        PackageInfo hub = new PackageInfo();
        hub.packageName = "com.garrobex.hub";
        hub.versionName = "1.5.8.14155";
        shadowOf(context.getPackageManager()).installPackage(hub);
        EmailContent.init(context);
        resolver = context.getContentResolver();
    }

    @After
    public void tearDown() throws InterruptedException {
        // The change-log passes the sync queued wait for interceptor answers on this test's main
        // looper, holding the provider's lock: they end here, not in a later test.
        ChangeLogExecutors.awaitPasses();
        // Stores are cached statically by their host auth's value; a later test whose server gets
        // this port again would otherwise reuse this store's connections to a stopped server.
        // The push thread outlives the sync that starts it; it ends here, before its server stops.
        MailStore store = MailStore.removeStore(accountId);
        if (store instanceof ImapStore) {
            ((ImapStore) store).stopIdle();
        }
        greenMail.stop();
    }

    private long hostId;
    private long accountId;

    private long insertHost(String protocol, int port, String password) {
        HostAuth host = new HostAuth();
        host.setConnection(protocol, "127.0.0.1", port, 0, 0);
        host.setLogin(ADDRESS, password);
        return ContentUris.parseId(resolver.insert(HostAuth.CONTENT_URI, host.toContentValues()));
    }

    /** Stores the hub's account row and the email account, with the given columns, that shares its id. */
    public static long insertAccount(Context context, String address, ContentValues values) {
        AccountValue hubAccount = new AccountValue();
        hubAccount.name = address;
        hubAccount.displayName = values.getAsString("displayName");
        hubAccount.type = "com.garrobex.email.unified";
        hubAccount.save(context);
        values.put("_id", hubAccount.id);
        values.put("emailAddress", address);
        return ContentUris.parseId(context.getContentResolver().insert(Account.accountUri, values));
    }

    private long addAccount(String protocol, int port, String password) {
        hostId = insertHost(protocol, port, password);
        ContentValues values = new ContentValues();
        values.put("displayName", "Imap");
        values.put("hostAuthKeyRecv", hostId);
        if (greenMail.getSmtp() != null) {
            values.put("hostAuthKeySend", insertHost("smtp", greenMail.getSmtp().getPort(), password));
        }
        accountId = insertAccount(context, ADDRESS, values);
        resolver.call(MessageContract.Messages.CONTENT_URI, "mcp_account_added", Long.toString(accountId), null);
        return accountId;
    }

    private SyncResult sync(Bundle extras) {
        UnifiedEmailSyncService service = Robolectric.setupService(UnifiedEmailSyncService.class);
        SyncResult result = new SyncResult();
        service.getSyncAdapter().onPerformSync(new android.accounts.Account(ADDRESS, "com.garrobex.email.unified"),
                extras, MessageContract.authority, null, result);
        return result;
    }

    /** Maps the server's folders (the folder-change request) and enables the inbox as the folder settings do. */
    private long setUpInbox(long accountId) {
        Bundle folderCrud = new Bundle();
        folderCrud.putBoolean("__folderCRUD__", true);
        sync(folderCrud);
        long inboxId = FolderUtils.getFolderIdByType(context, accountId, 1, true);
        FolderSyncStore.setSyncEnabled(context, inboxId, true);
        return inboxId;
    }

    private String subjects(long folderId) {
        StringBuilder sb = new StringBuilder();
        // As the sync adapter sees them: new rows stay hidden from other readers until the
        // provider's change log has run the incoming-message interceptors.
        try (Cursor c = resolver.query(SyncUriBuilder.withSyncAdapterFlag(MessageContract.MessageTable.CONTENT_URI, true),
                new String[] {"subject"},
                "folder_id=?", new String[] {Long.toString(folderId)}, "subject")) {
            while (c != null && c.moveToNext()) {
                sb.append(c.getString(0)).append(';');
            }
        }
        return sb.toString();
    }

    @Test
    public void syncAdapterStoresTheServersInboxMessages() throws Exception {
        GreenMailUser user = greenMail.setUser(ADDRESS, ADDRESS, "secret");
        user.deliver(GreenMailUtil.createTextEmail(ADDRESS, "a@127.0.0.1", "Hello IMAP", "First body",
                greenMail.getImap().getServerSetup()));
        user.deliver(GreenMailUtil.createTextEmail(ADDRESS, "b@127.0.0.1", "Second", "Second body",
                greenMail.getImap().getServerSetup()));
        SearchRangeRelay relay = new SearchRangeRelay(greenMail.getImap().getPort());
        long accountId = addAccount("imap", relay.port(), "secret");

        long inboxId = setUpInbox(accountId);
        sync(new Bundle());

        relay.close();
        assertEquals("Hello IMAP;Second;", subjects(inboxId));
        // The first sync starts the push thread and the second stops it at once: a DONE sent before
        // its IDLE comes back as BAD, which the next command on the pooled connection takes for its own.
        assertEquals(0, relay.badAnswers());
    }

    @Test
    public void aMessageReadOnTheDeviceIsMarkedSeenOnTheServer() throws Exception {
        GreenMailUser user = greenMail.setUser(ADDRESS, ADDRESS, "secret");
        user.deliver(GreenMailUtil.createTextEmail(ADDRESS, "a@127.0.0.1", "Read me", "Body",
                greenMail.getImap().getServerSetup()));
        SearchRangeRelay relay = new SearchRangeRelay(greenMail.getImap().getPort());
        long inboxId = setUpInbox(addAccount("imap", relay.port(), "secret"));
        sync(new Bundle());
        // The change-log pass over the new message ends before the user reads it, as on a device.
        ChangeLogExecutors.awaitPasses();
        long messageId;
        try (Cursor c = resolver.query(SyncUriBuilder.withSyncAdapterFlag(MessageContract.MessageTable.CONTENT_URI, true),
                new String[] {"_id"}, "folder_id=?", new String[] {Long.toString(inboxId)}, null)) {
            c.moveToFirst();
            messageId = c.getLong(0);
        }

        // As the mark-read menu action leaves it: read set, unread cleared.
        MessageValue.updateStateFlags(context,
                ContentUris.withAppendedId(MessageContract.MessageTable.CONTENT_URI, messageId), 64L, 128L);
        sync(FolderUtils.createSingleFolderBundle(inboxId));

        relay.close();
        assertTrue(greenMail.getManagers().getImapHostManager().getInbox(user).getMessages().get(0)
                .isSet(Flags.Flag.SEEN));
    }

    @Test
    public void messageDeliveredAfterTheSyncIsPushedAsAnInboxSyncRequest() throws Exception {
        GreenMailUser user = greenMail.setUser(ADDRESS, ADDRESS, "secret");
        long accountId = addAccount("imap", greenMail.getImap().getPort(), "secret");
        // The sync ends by starting push, then closes the store.
        long inboxId = setUpInbox(accountId);
        ShadowContentResolver.Status status = ShadowContentResolver.getStatus(
                new android.accounts.Account(ADDRESS, "com.garrobex.email.unified"), MessageContract.authority, true);
        int requests = status.syncRequests;
        // The store's service binding completes on the main looper, which these waits run.
        await(() -> "true".equals(String.valueOf(
                ((ImapStore) MailStore.getCachedStore(accountId)).getDiagnostics().get("idle"))));

        user.deliver(GreenMailUtil.createTextEmail(ADDRESS, "a@127.0.0.1", "Pushed", "Body",
                greenMail.getImap().getServerSetup()));
        await(() -> status.syncRequests > requests);
        assertEquals(requests + 1, status.syncRequests);
        assertEquals(inboxId, (long) FolderUtils.getMailboxIdsFromBundle(status.syncExtras)[0]);
    }

    @Test
    public void refusedLoginIsReportedFromTheThirdFailureOn() throws Exception {
        greenMail.setUser(ADDRESS, ADDRESS, "secret");
        long accountId = addAccount("imap", greenMail.getImap().getPort(), "secret");
        long inboxId = setUpInbox(accountId);
        HostAuth changed = HostAuth.restoreHostAuthWithId(context, hostId);
        changed.setPassword("wrong");
        resolver.update(ContentUris.withAppendedId(HostAuth.CONTENT_URI, hostId), changed.toContentValues(), null, null);

        Bundle inbox = FolderUtils.createSingleFolderBundle(inboxId);
        assertEquals(0, sync(inbox).stats.numAuthExceptions);
        assertEquals(0, sync(inbox).stats.numAuthExceptions);
        assertEquals(1, sync(inbox).stats.numAuthExceptions);
    }

    /** Writes the message "Outgoing" to the recipient into the account's outbox, as the composer leaves it. */
    public static void writeOutboxMessage(ContentResolver resolver, long accountId, long outboxId, String recipient) {
        ContentValues message = new ContentValues();
        message.put("account_id", accountId);
        message.put("folder_id", outboxId);
        message.put("subject", "Outgoing");
        message.put("state", 4L);
        message.put("hidden", 0);
        MessageContactValue to = new MessageContactValue();
        to.messageId = ContentUris.parseId(resolver.insert(MessageContract.MessageTable.SYNC_CONTENT_URI, message));
        to.accountId = accountId;
        to.address = recipient;
        resolver.insert(MessageContract.MessageContactTable.CONTENT_URI, to.toContentValues(true));
    }

    @Test
    public void outboxMessageIsSentThroughTheImapServiceOverSmtp() throws Exception {
        greenMail.setUser(ADDRESS, ADDRESS, "secret");
        GreenMailUser bob = greenMail.setUser("bob@127.0.0.1", "bob@127.0.0.1", "bob");
        long accountId = addAccount("imap", greenMail.getImap().getPort(), "secret");
        setUpInbox(accountId);
        long outboxId = FolderUtils.getFolderIdByType(context, accountId, 3, true);
        writeOutboxMessage(resolver, accountId, outboxId, "bob@127.0.0.1");

        // Syncing the outbox hands it to the protocol's service, bound by its intent action.
        Intent imap = new Intent("com.garrobex.email.IMAP_INTENT").setPackage(context.getPackageName());
        ServiceInfo declared = context.getPackageManager().resolveService(imap, 0).serviceInfo;
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(imap,
                new ComponentName(declared.packageName, declared.name),
                Robolectric.setupService(ImapService.class).onBind(imap));
        sync(FolderUtils.createSingleFolderBundle(outboxId));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, greenMail.getReceivedMessagesForDomain("bob@127.0.0.1").length);
        assertEquals("Outgoing", greenMail.getReceivedMessagesForDomain("bob@127.0.0.1")[0].getSubject());
    }
}
