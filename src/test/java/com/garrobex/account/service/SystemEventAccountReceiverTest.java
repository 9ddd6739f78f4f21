package com.garrobex.account.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import com.garrobex.concierge.ConciergeContract;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class SystemEventAccountReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void restrictionsChanged(boolean allowAdditionalAccounts) {
        Bundle restrictions = new Bundle();
        restrictions.putBoolean("com.garrobex.pim.accounts-allow_additional_accounts", allowAdditionalAccounts);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE))
                .setApplicationRestrictions(restrictions);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            app.sendBroadcast(new Intent("com.garrobex.infrastructure.SUFFICIENT_PERMISSIONS_GRANTED").setPackage(app.getPackageName()));
            ShadowLooper.idleMainLooper();
        } finally {
            ShadowPausedAsyncTask.reset();
        }
    }

    @Test
    public void aPolicyAgainstAdditionalAccountsRemovesTheUnmanagedOnes() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(new Account("someone@example.com", "com.garrobex.email.unified"));
        shadowOf(accounts).addAccount(new Account("other", "com.example"));
        try {
            restrictionsChanged(false);
            assertEquals(0, accounts.getAccountsByType("com.garrobex.email.unified").length);
            assertEquals(1, accounts.getAccountsByType("com.example").length);
        } finally {
            restrictionsChanged(true);
        }
    }
}
