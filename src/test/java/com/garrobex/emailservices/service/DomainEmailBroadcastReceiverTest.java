package com.garrobex.emailservices.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import app.galsarel.provider.MessageContract;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.dav.TestKeyStoreProvider;
import com.garrobex.email.account.service.EmailBroadcastProcessorWorker;
import com.garrobex.email.account.service.LoginAccountsChangedService;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.service.ImapSyncTest;
import com.garrobex.message.provider.ChangeLogExecutors;
import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import settings.OnetimeInitStore;

@RunWith(RobolectricTestRunner.class)
public class DomainEmailBroadcastReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws InterruptedException {
        ChangeLogExecutors.awaitPasses();
    }

    @Test
    public void anAccountsChangeReachesTheWorkerWhichStartsTheMailServices() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        new DomainEmailBroadcastReceiver().onReceive(app, new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(LoginAccountsChangedService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.garrobex.intent.action.LOGIN_ACCOUNTS_CHANGED", started.getAction());

        work(started.getAction());
        assertEquals(new HashSet<>(java.util.Arrays.asList("com.garrobex.email.IMAP_INTENT", "com.garrobex.email.POP3_INTENT",
                "com.garrobex.email.EXCHANGE_INTENT", "com.garrobex.email.EWS_INTENT")), startedActions());
    }

    @Test
    public void anAccountWhoseSystemAccountIsGoneLosesItsRowsHostAuthsAndMessages() throws InterruptedException {
        TestKeyStoreProvider.install();
        EmailContent.init(app);
        ContentResolver resolver = app.getContentResolver();
        HostAuth host = new HostAuth();
        host.setConnection("imap", "127.0.0.1", 143, 0, 0);
        host.setLogin("gone@127.0.0.1", "secret");
        long hostId = ContentUris.parseId(resolver.insert(HostAuth.CONTENT_URI, host.toContentValues()));
        ContentValues values = new ContentValues();
        values.put("hostAuthKeyRecv", hostId);
        long accountId = ImapSyncTest.insertAccount(app, "gone@127.0.0.1", values);
        ContentValues message = new ContentValues();
        message.put("account_id", accountId);
        message.put("folder_id", 1L);
        message.put("subject", "Left behind");
        resolver.insert(MessageContract.MessageTable.SYNC_CONTENT_URI, message);

        // No system account of the type holds the address: it was removed.
        new DomainEmailBroadcastReceiver().onReceive(app, new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));
        String action = shadowOf(app).getNextStartedService().getAction();
        // On a worker's thread, as WorkManager runs it: the certificate-exemption service it binds
        // answers on the main looper.
        Thread worker = new Thread(() -> work(action));
        worker.start();
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }

        assertEquals(0, EmailContent.count(app, Account.accountUri));
        assertEquals(0, EmailContent.count(app, HostAuth.CONTENT_URI));
        try (Cursor c = resolver.query(MessageContract.MessageTable.SYNC_CONTENT_URI, null, "account_id=?",
                new String[] {Long.toString(accountId)}, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void aChangeWhilePausedWaitsForTheResume() {
        assertTrue(app.getPackageManager().queryBroadcastReceivers(
                new Intent("com.garrobex.infrastructure.PIM_RESUME").setPackage(app.getPackageName()), 0)
                .stream().anyMatch(r -> DomainEmailPimBroadcastReceiver.class.getName().equals(r.activityInfo.name)));
        work("com.garrobex.infrastructure.PIM_PAUSE");
        work("com.garrobex.intent.action.LOGIN_ACCOUNTS_CHANGED");
        assertNull(shadowOf(app).getNextStartedService());
        work("com.garrobex.infrastructure.PIM_RESUME");
        assertEquals(4, startedActions().size());
    }

    @Test
    public void theBootIsQueuedForTheWorkerWhichRunsTheServicesOneTimeInitialisation() throws Exception {
        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
        new DomainEmailBroadcastReceiver().onReceive(app, boot);
        boolean queued = false;
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork("concierge_check_runtime_premissions").get()) {
            queued |= info.getTags().contains(EmailBroadcastProcessorWorker.class.getName());
        }
        assertTrue(queued);
        assertEquals(0, OnetimeInitStore.getInstance(app).getVersion());

        work(PimBroadcastProcessorBase.buildInputData(boot).build());
        assertEquals(2, OnetimeInitStore.getInstance(app).getVersion());
    }

    private Set<String> startedActions() {
        Set<String> actions = new HashSet<>();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            assertEquals(app.getPackageName(), intent.getPackage());
            actions.add(intent.getAction());
        }
        return actions;
    }

    private void work(String action) {
        work(new Data.Builder().putString("com.garrobex.pimbase.extra.ACTION", action).build());
    }

    private void work(Data input) {
        new EmailBroadcastProcessorWorker(app, new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, null, null, null, null)).doWork();
    }
}
