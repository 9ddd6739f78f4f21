package com.garrobex.email.account.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.email.service.AccountService.AccountServiceStub;

import imap.settings.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountServiceTest {

    @Test
    public void boundServiceReportsTheInitialSyncStateTheSyncKeeps() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConciergeContract.permissionNames);
        IBinder binder = Robolectric.setupService(AccountService.class)
                .onBind(new Intent("com.garrobex.email.ACCOUNT_INTENT"));
        assertNotNull(binder);
        com.garrobex.email.service.AccountService service = AccountServiceStub.asInterface(binder);

        assertEquals(-1, service.getSyncState(7L));
        SettingsStore.putInt(context, 7L, "__intital_sync_state__", 120);
        assertEquals(120, service.getSyncState(7L));
    }
}
