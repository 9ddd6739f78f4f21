package app.dordarex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.os.Bundle;

import app.accounts.DordaRex;

import com.garrobex.concierge.ConciergeContract;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DordaRexReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void receive(String action) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            app.sendBroadcast(new Intent(action).setClass(app, DordaRexReceiver.class));
            ShadowLooper.idleMainLooper();
        } finally {
            ShadowPausedAsyncTask.reset();
        }
    }

    @After
    public void allowAdditionalAccountsAgain() {
        DordaRex.setProcessingBlocked(false);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(new Bundle());
        DordaRex.processRestrictions(app);
    }

    @Test
    public void restrictionsSeenWhilePausedAreAppliedOnResume() {
        shadowOf(app).grantPermissions(ConciergeContract.permissionNames);
        AccountManager accounts = AccountManager.get(app);
        shadowOf(accounts).addAccount(new Account("someone@example.com", "com.garrobex.email.unified"));
        Bundle restrictions = new Bundle();
        restrictions.putBoolean("com.garrobex.pim.accounts-allow_additional_accounts", false);
        shadowOf((RestrictionsManager) app.getSystemService(Context.RESTRICTIONS_SERVICE)).setApplicationRestrictions(restrictions);

        receive("com.garrobex.infrastructure.PIM_PAUSE");
        assertEquals(false, DordaRex.processRestrictions(app));
        assertEquals(1, accounts.getAccountsByType("com.garrobex.email.unified").length);

        receive("com.garrobex.infrastructure.PIM_RESUME");
        assertEquals(0, accounts.getAccountsByType("com.garrobex.email.unified").length);
    }
}
