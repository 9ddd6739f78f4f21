package com.garrobex.account.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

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

    @Test
    public void anAccountTakesAPlainNumberAsItsShowSplatBits() {
        AccountValue account = new AccountValue();
        account.name = "bob@example.com";
        account.type = "com.garrobex.email.unified";
        Uri uri = account.save(app);

        ContentValues values = new ContentValues();
        values.put("show_splat", 3);
        assertEquals(1, app.getContentResolver().update(uri, values, null, null));
        try (Cursor cursor = app.getContentResolver().query(uri, new String[] {"show_splat"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(3L, cursor.getLong(0));
        }
    }
}
