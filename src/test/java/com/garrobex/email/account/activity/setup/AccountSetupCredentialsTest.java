package com.garrobex.email.account.activity.setup;

import android.app.Application;
import android.content.Intent;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The credentials screen keeps the certificate exemption service bound only while it lives. */
@RunWith(RobolectricTestRunner.class)
public class AccountSetupCredentialsTest {

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
    }

    @Test
    public void leavingBeforeTheExemptionServiceConnectsReleasesIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        EmailContent.init(app);
        Account account = new Account();
        account.setEmailAddress("ann@127.0.0.1");
        AccountSetupIncomingTest.assertExemptionServiceReleasedWhenLeftEarly(AccountSetupCredentials.class,
                new Intent(app, AccountSetupCredentials.class).putExtra("com.garrobex.email.setupdata", new SetupData(0, account)));
    }
}
