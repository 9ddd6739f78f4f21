package com.garrobex.bbsis.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;

import com.garrobex.bbsis.service.AccountChangedService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountRegistrationReceiverTest {

    @Test
    public void accountChangesGoToTheAccountChangedService() {
        Application app = RuntimeEnvironment.getApplication();
        new AccountRegistrationReceiver().onReceive(app, new Intent(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(AccountChangedService.class.getName(), started.getComponent().getClassName());
        Intent wrapped = started.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(AccountManager.LOGIN_ACCOUNTS_CHANGED_ACTION, wrapped.getAction());
    }
}
