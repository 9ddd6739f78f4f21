package com.garrobex.emailservices.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import androidx.work.Data;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.email.account.service.EmailBroadcastProcessorWorker;
import com.garrobex.email.account.service.LoginAccountsChangedService;
import com.garrobex.pimbase.service.PimBroadcastProcessorBase;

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
