package com.garrobex.dav.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import com.garrobex.dav.provider.contract.Account;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CalDAVProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void accountInsertQueryUpdateDeleteKeepsNoPassword() {
        Account account = new Account();
        account.setDescription("Work calendar");
        account.setEmailAddress("user@example.com");
        account.setCredentials("user", "secret");
        account.setServerUrl("https://dav.example.com/cal", -1, 0);
        account.setAccountType("com.garrobex.dav.caldav");
        // The row takes the id of the PIM account it belongs to.
        account.pimAccountId = 42L;
        account.insert(app);
        assertEquals(42L, account.id);

        Account stored = Account.findById(app, account.id);
        assertEquals("user@example.com", stored.getEmailAddress());
        assertEquals("dav.example.com/cal", stored.getHost());
        // A new account row never carries the password.
        assertTrue(stored.getPassword() == null || stored.getPassword().isEmpty());

        ContentValues values = new ContentValues();
        values.put("description", "Home calendar");
        assertEquals(1, stored.update(app, values));
        assertEquals("Home calendar", Account.findById(app, account.id).getDescription());

        assertEquals(1, app.getContentResolver().delete(stored.getUri(), null, null));
        assertNull(Account.findById(app, account.id));
    }

    @Test
    public void syncStatusOfARemovedAccountAnswersNothing() {
        assertNull(app.getContentResolver().call(Account.ACCOUNT_URI, "sync_status",
                Account.ACCOUNT_URI + "/99", null));
    }
}
