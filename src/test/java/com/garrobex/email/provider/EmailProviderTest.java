package com.garrobex.email.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmailProviderTest {

    @Test
    public void insertsQueriesUpdatesAndDeletesAnAccount() {
        Context context = RuntimeEnvironment.getApplication();
        EmailContent.init(context);
        ContentResolver resolver = context.getContentResolver();

        ContentValues values = new ContentValues();
        values.put("displayName", "Alice");
        values.put("emailAddress", "alice@127.0.0.1");
        values.put("syncLookback", 3);
        Uri row = resolver.insert(Account.accountUri, values);
        assertNotNull(row);
        long id = ContentUris.parseId(row);

        Account account = Account.restoreAccountWithEmail(context, "alice@127.0.0.1");
        assertNotNull(account);
        assertEquals(id, account.id);
        assertEquals("Alice", account.displayName);
        assertEquals(3, account.syncLookback);

        ContentValues update = new ContentValues();
        update.put("displayName", "Alice Work");
        assertEquals(1, resolver.update(row, update, null, null));
        assertEquals("Alice Work", Account.restoreAccount(context, id).displayName);

        assertEquals(1, resolver.delete(row, null, null));
        assertNull(Account.restoreAccountWithEmail(context, "alice@127.0.0.1"));
    }
}
