package com.garrobex.email.account.activity.setup;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.security.dalroro.svc.CertificateExemptionManagerService;
import com.garrobex.security.dalroro.svc.CertificateExemptionService;
import com.garrobex.security.trustmgr.jca.BBX509TrustManagerTest;

import security.restriction.RestrictionClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/** The incoming server screen keeps the certificate exemption service bound only while it lives. */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupIncomingTest {

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        ReflectionHelpers.setStaticField(RestrictionClient.class, "instance", null);
    }

    /**
     * Opens the screen, leaves it before its background connect to the certificate exemption
     * service runs, then lets that connect finish: the service must not stay bound.
     */
    public static void assertExemptionServiceReleasedWhenLeftEarly(Class<? extends Activity> screen, Intent intent)
            throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // A client that an earlier test built without the restriction service is not reused.
        ReflectionHelpers.setStaticField(RestrictionClient.class, "instance", null);
        BBX509TrustManagerTest.bindRestrictionService();
        ComponentName exemptions = new ComponentName("com.garrobex.infrastructure", CertificateExemptionService.class.getName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(exemptions), exemptions,
                Robolectric.setupService(CertificateExemptionService.class).onBind(new Intent().setComponent(exemptions)));
        // The background work waits until the user has left the screen.
        List<Runnable> background = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        Robolectric.buildActivity(screen, intent).setup().pause().stop().destroy();

        Thread worker = new Thread(() -> background.forEach(Runnable::run));
        worker.start();
        AccountSetupWalkTest.await(() -> !worker.isAlive());
        shadowOf(Looper.getMainLooper()).idle();
        // The exemption service was bound after the user had left, and is unbound again.
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        assertTrue(shadowOf(app).getUnboundServiceConnections().stream()
                .anyMatch(c -> c.getClass().getEnclosingClass() == CertificateExemptionManagerService.class));
    }

    @Test
    public void leavingBeforeTheExemptionServiceConnectsReleasesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EmailContent.init(app);
        Account account = new Account();
        account.setEmailAddress("ann@127.0.0.1");
        account.hostAuthRecv = new HostAuth();
        account.hostAuthRecv.setConnection("imap", "127.0.0.1", 143, 0, 0);
        assertExemptionServiceReleasedWhenLeftEarly(AccountSetupIncoming.class, new Intent(app, AccountSetupIncoming.class)
                .putExtra("com.garrobex.email.setupdata", new SetupData(0, account)));
    }
}
