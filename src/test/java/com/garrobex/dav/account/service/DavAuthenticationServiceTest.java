package com.garrobex.dav.account.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Application;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.ContactsContract;

import com.garrobex.dav.account.activity.settings.AccountSettingsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DavAuthenticationServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Binds the service (a {@link dav.auth.DavAuthService}) and calls its authenticator as the account manager does. */
    private Bundle addAccount(Class<? extends Service> type, String accountType, Bundle options) throws Exception {
        shadowOf(app).grantPermissions("android.permission.ACCOUNT_MANAGER");
        Service service = Robolectric.buildService(type).create().get();
        IAccountAuthenticator authenticator = IAccountAuthenticator.Stub.asInterface(
                service.onBind(new Intent("android.accounts.AccountAuthenticator")));
        Bundle[] result = new Bundle[1];
        authenticator.addAccount(new IAccountAuthenticatorResponse.Stub() {
            @Override
            public void onResult(Bundle value) {
                result[0] = value;
            }

            @Override
            public void onRequestContinued() {
            }

            @Override
            public void onError(int errorCode, String errorMessage) {
                throw new AssertionError(errorMessage);
            }
        }, accountType, null, null, options);
        return result[0];
    }

    @Test
    public void addingAnAccountWithoutSettingsOpensTheSettingsScreen() throws Exception {
        Bundle result = addAccount(CalDAVAuthenticationService.class, "com.garrobex.dav.caldav", null);
        Intent intent = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AccountSettingsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("com.garrobex.dav.CREATE_ACCOUNT", intent.getAction());
        assertEquals("com.garrobex.dav.caldav", intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
    }

    @Test
    public void addingAnAccountWithSettingsStoresItsServerAndSyncChoice() throws Exception {
        Bundle options = new Bundle();
        options.putString("username", "ann@example.com");
        options.putString("password", "secret");
        options.putString("encrypted_password", "false");
        options.putString("synclookback", "90");
        options.putString("syncinterval", "15");
        options.putString("draterix_host", "dav.example.com");
        options.putInt("draterix_port", 8443);
        options.putInt("draterix_auth", 1);
        options.putBoolean("syncContacts", true);
        Bundle result = addAccount(DrateRixAuthenticationService.class, "com.garrobex.dav.draterix", options);

        assertEquals("ann@example.com", result.getString(AccountManager.KEY_ACCOUNT_NAME));
        Account account = new Account("ann@example.com", "com.garrobex.dav.draterix");
        AccountManager accountManager = AccountManager.get(app);
        assertEquals("secret", accountManager.getPassword(account));
        assertEquals("dav.example.com", accountManager.getUserData(account, "draterix_host"));
        assertEquals("8443", accountManager.getUserData(account, "draterix_port"));
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
        assertEquals(1, ContentResolver.getIsSyncable(account, ContactsContract.AUTHORITY));
    }
}
