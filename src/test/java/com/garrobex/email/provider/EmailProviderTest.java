package com.garrobex.email.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import app.theme.CertificateCheckResult;

import com.garrobex.dav.TestKeyStoreProvider;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.Credential;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.provider.contract.HostAuth;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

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

    @Test
    public void aPasswordThatFailsToDecryptTwiceFlagsTheAccount() {
        Context context = RuntimeEnvironment.getApplication();
        EmailContent.init(context);
        ContentResolver resolver = context.getContentResolver();

        ContentValues auth = new ContentValues();
        auth.put("protocol", "imap");
        Uri hostAuth = resolver.insert(HostAuth.CONTENT_URI, auth);
        ContentValues values = new ContentValues();
        values.put("_id", 7);
        values.put("pimAccountId", 7);
        values.put("flags", 0);
        values.put("emailAddress", "carol@127.0.0.1");
        values.put("hostAuthKeyRecv", ContentUris.parseId(hostAuth));
        resolver.insert(Account.accountUri, values);
        EmailProvider provider = (EmailProvider) resolver
                .acquireContentProviderClient(HostAuth.CONTENT_URI).getLocalContentProvider();
        provider.getDatabase(context).execSQL("UPDATE HostAuth SET password='$bad' WHERE _id=?",
                new Object[] {ContentUris.parseId(hostAuth)});

        assertThrows(IllegalArgumentException.class, () -> resolver.query(hostAuth, null, null, null, null));
        assertThrows(IllegalArgumentException.class, () -> resolver.query(hostAuth, null, null, null, null));

        assertEquals(131072, Account.restoreAccount(context, 7).flags & 131072);
    }

    @Test
    public void addAccountWithAnUnknownServerTypeAnswersInvalidArguments() {
        Context context = RuntimeEnvironment.getApplication();
        EmailContent.init(context);
        Bundle settings = new Bundle();
        settings.putString("SERVER_TYPE", "com.garrobex.unknown");

        Bundle result = context.getContentResolver().call(Account.accountUri.getAuthority(),
                "com.garrobex.account.ACTION_ADD_ACCOUNT", "dave@127.0.0.1", settings);

        assertEquals(50, result.getInt("android.intent.extra.RETURN_RESULT"));
    }

    @Test
    public void uiAccountShowsConfirmBeforeSendingWhenItIsOn() {
        Context context = RuntimeEnvironment.getApplication();
        EmailContent.init(context);
        ReflectionHelpers.setStaticField(CertificateCheckResult.class, "instance", null);
        context.getSharedPreferences("AndroidMail.Main", Context.MODE_PRIVATE).edit()
                .putBoolean("confirm_send", true).commit();
        ContentValues values = new ContentValues();
        values.put("emailAddress", "erin@127.0.0.1");
        long id = ContentUris.parseId(context.getContentResolver().insert(Account.accountUri, values));

        try (Cursor c = context.getContentResolver().query(EmailProvider.accountUri("uiaccount", id),
                new String[] {"confirm_send"}, null, null, null)) {
            c.moveToFirst();
            assertEquals(1, c.getInt(0));
        }
    }

    @Test
    public void updatingOnlyTheAccessTokenKeepsTheRefreshToken() {
        TestKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        EmailContent.init(context);
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("provider", "azure");
        values.put("accessToken", "access-1");
        values.put("refreshToken", "refresh-1");
        Uri row = resolver.insert(Credential.CONTENT_URI, values);

        ContentValues update = new ContentValues();
        update.put("accessToken", "access-2");
        assertEquals(1, resolver.update(row, update, null, null));

        Credential credential = Credential.restoreCredentialWithId(context, ContentUris.parseId(row));
        assertEquals("access-2", credential.accessToken);
        assertEquals("refresh-1", credential.refreshToken);
    }
}
