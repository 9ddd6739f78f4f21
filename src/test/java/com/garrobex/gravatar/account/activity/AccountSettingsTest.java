package com.garrobex.gravatar.account.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.provider.ContactsContract;
import android.view.View;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.gravatar.R;
import com.garrobex.gravatar.syncadapter.SyncController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

@RunWith(RobolectricTestRunner.class)
public class AccountSettingsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theFullSyncButtonRequestsASync() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        Account account = new Account("pictures", SyncController.ACCOUNT_TYPE);
        shadowOf(AccountManager.get(app)).addAccount(account);

        AccountSettings activity = Robolectric.buildActivity(AccountSettings.class).setup().get();
        shadowOf(app.getMainLooper()).idle();
        View button = activity.findViewById(R.id.fullsync);
        assertTrue(button.isEnabled());
        button.performClick();

        assertEquals(1, ShadowContentResolver.getStatus(account, ContactsContract.AUTHORITY).syncRequests);
    }
}
