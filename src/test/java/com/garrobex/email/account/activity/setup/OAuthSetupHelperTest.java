package com.garrobex.email.account.activity.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import app.account.setup.AccountSetupUtils;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The OAuth setup helper sends each protocol to its sign-in screen and checks its provider. */
@RunWith(RobolectricTestRunner.class)
public class OAuthSetupHelperTest {

    private static Account account(String protocol, String address) {
        Account account = new Account();
        account.emailAddress = address;
        account.hostAuthRecv = new HostAuth();
        account.hostAuthRecv.protocol = protocol;
        return account;
    }

    @Test
    public void eachProtocolOpensItsSignInScreen() {
        OAuthSetupHelper helper = Robolectric.buildActivity(OAuthSetupHelper.class).setup().get();
        assertFalse(helper.isFinishing());

        Intent gmail = OAuthSetupHelper.createOAuthIntent(helper, account("imap", "ann@gmail.com"));
        assertEquals(OAuthAuthenticationActivity.class.getName(), gmail.getComponent().getClassName());
        assertEquals("google", gmail.getStringExtra("provider"));
        Intent exchange = OAuthSetupHelper.createOAuthIntent(helper, account("eas", "bob@outlook.com"));
        assertEquals(MsalOAuthActivity.class.getName(), exchange.getComponent().getClassName());
        assertEquals("azure", exchange.getStringExtra("provider"));
        assertEquals("bob@outlook.com", exchange.getStringExtra("email_address"));

        // The Google sign-in stand-in closes as cancelled, which the setup screens read as code 2.
        OAuthAuthenticationActivity google =
                Robolectric.buildActivity(OAuthAuthenticationActivity.class, gmail).setup().get();
        assertTrue(google.isFinishing());
        assertEquals(2, shadowOf(google).getResultCode());
    }

    @Test
    public void azureProviderWithStoredClientIdIsFoundWithoutAskingTheService() {
        Context context = RuntimeEnvironment.getApplication();
        AccountSetupUtils.savePreferenceString(context, "azure", "bob@outlook.com", "clientId", "client-1");
        AtomicReference<Boolean> found = new AtomicReference<>();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        try {
            OAuthSetupHelper.checkProviderAsync(context, "azure", "bob@outlook.com",
                    (ok, provider, address) -> found.set(ok));
            ShadowLooper.idleMainLooper();
        } finally {
            ShadowPausedAsyncTask.reset();
        }
        assertEquals(Boolean.TRUE, found.get());
    }
}
