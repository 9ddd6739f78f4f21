package com.garrobex.email.account.activity.setup;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import app.account.setup.AccountSetupUtils;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountSetupOptionsBackupTest {

    @Test
    public void unsavedSyncWindowsFallBackToTheirOwnDefaults() {
        Context context = RuntimeEnvironment.getApplication();
        Account account = new Account();
        account.hostAuthRecv = new HostAuth();
        account.hostAuthRecv.protocol = "eas";

        assertEquals(AccountSetupUtils.getDefaultSyncWindow(context, account),
                AccountSetupOptionsBackup.getEmailSyncWindow(context, account));
        assertEquals(AccountSetupUtils.getDefaultCalendarWindow(context, account),
                AccountSetupOptionsBackup.getCalendarSyncWindow(context, account));
    }
}
