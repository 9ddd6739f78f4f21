package com.garrobex.dav.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import com.garrobex.dav.TestKeyStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DAVBroadcastReceiverTest {

    @Test
    public void packageReplacedEncryptsDavPasswords() throws Exception {
        TestKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        AccountManager am = AccountManager.get(app);
        Account account = new Account("user@example.com", "com.garrobex.dav.caldav");
        shadowOf(am).addAccount(account);
        am.setPassword(account, "secret");

        assertTrue(app.getPackageManager().queryBroadcastReceivers(
                new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(app.getPackageName()), 0)
                .stream().anyMatch(r -> DAVBroadcastReceiver.class.getName().equals(r.activityInfo.name)));
        new DAVBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(DAVBroadcastProcessorService.class.getName(), started.getComponent().getClassName());
        assertEquals(Intent.ACTION_MY_PACKAGE_REPLACED, started.getAction());

        ServiceController<DAVBroadcastProcessorService> controller =
                Robolectric.buildService(DAVBroadcastProcessorService.class, started).create();
        controller.startCommand(0, 1);
        for (int i = 0; i < 100 && am.getUserData(account, "encrypted_password") == null; i++) {
            Thread.sleep(50);
        }
        assertEquals("true", am.getUserData(account, "encrypted_password"));
        assertNotEquals("secret", am.getPassword(account));
    }

    @Test
    public void passwordsFlaggedEncryptedAreLeftAlone() throws Exception {
        TestKeyStoreProvider.install();
        Application app = RuntimeEnvironment.getApplication();
        AccountManager am = AccountManager.get(app);
        Account done = new Account("done@example.com", "com.garrobex.dav.draterix");
        Account fresh = new Account("fresh@example.com", "com.garrobex.dav.draterix");
        shadowOf(am).addAccount(done);
        shadowOf(am).addAccount(fresh);
        am.setPassword(done, "$2$already$encrypted");
        am.setUserData(done, "encrypted_password", "true");

        Intent intent = new Intent(Intent.ACTION_MY_PACKAGE_REPLACED);
        Robolectric.buildService(DAVBroadcastProcessorService.class, intent).create().startCommand(0, 1);
        for (int i = 0; i < 100 && am.getUserData(fresh, "encrypted_password") == null; i++) {
            Thread.sleep(50);
        }

        assertEquals("true", am.getUserData(fresh, "encrypted_password"));
        assertEquals("$2$already$encrypted", am.getPassword(done));
    }
}
