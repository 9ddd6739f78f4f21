package com.garrobex.account.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.garrobex.message.service.AccountValue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void savedAccountIsCountedAndFoundByNameIgnoringCaseAndExactType() {
        AccountValue account = new AccountValue();
        account.name = "Alice@Example.com";
        account.displayName = "Alice";
        account.type = "com.garrobex.email.unified";
        assertNotNull(account.save(app));

        assertEquals(1, AccountValue.count(app));
        AccountValue found = AccountValue.findByNameAndType(app, "alice@example.com", "com.garrobex.email.unified");
        assertNotNull(found);
        assertEquals("Alice", found.displayName);
        assertNull(AccountValue.findByNameAndType(app, "alice@example.com", "com.garrobex.EMAIL.unified"));
    }
}
