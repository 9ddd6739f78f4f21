package com.garrobex.gravatar.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.gravatar.syncadapter.SyncController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class GravatarBroadcastReceiverTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anOutdatedSyncIsStartedOverAtBoot() throws Exception {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        Account account = new Account("pictures", SyncController.ACCOUNT_TYPE);
        shadowOf(AccountManager.get(app)).addAccount(account);
        File synced = new File(app.getFilesDir(), "SyncedEmails.json");
        assertEquals(true, synced.createNewFile());

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        shadowOf(app.getMainLooper()).idle();

        assertFalse(synced.exists());
        assertEquals(1, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests);
    }
}
