package com.garrobex.email.account.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.email.account.activity.setup.AccountSetupBasics;
import com.garrobex.email.service.EasAuthenticatorServiceAlternate;
import com.garrobex.infrastructure.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The email authenticators add an account from its credentials, or send the caller to the setup walk. */
@RunWith(RobolectricTestRunner.class)
public class AuthenticatorServiceTest {
    private final Application application = RuntimeEnvironment.getApplication();

    private static AuthenticatorService.AccountAuthenticatorImpl authenticator(AuthenticatorService service) {
        return service.new AccountAuthenticatorImpl(service);
    }

    @Test
    public void bothAuthenticatorsAreDeclaredAndBindOnlyForTheAuthenticatorAction() {
        Intent bind = new Intent(AccountManager.ACTION_AUTHENTICATOR_INTENT).setPackage(application.getPackageName());
        List<String> declared = new ArrayList<>();
        for (ResolveInfo info : application.getPackageManager().queryIntentServices(bind, 0)) {
            declared.add(info.serviceInfo.name);
        }
        assertTrue(declared.contains(AuthenticatorService.class.getName()));
        assertTrue(declared.contains(EasAuthenticatorServiceAlternate.class.getName()));

        EasAuthenticatorServiceAlternate service = Robolectric.setupService(EasAuthenticatorServiceAlternate.class);
        assertNotNull(service.onBind(bind));
        assertNull(service.onBind(new Intent("other")));
    }

    @Test
    public void addingWithoutCredentialsOpensTheSetupWalkForTheType() {
        shadowOf(application).grantPermissions(ConciergeContract.permissionNames);
        AuthenticatorService service = Robolectric.setupService(AuthenticatorService.class);
        Bundle result = authenticator(service).addAccount(null, "com.garrobex.email.unified", null, null, null);
        Intent setup = result.getParcelable(AccountManager.KEY_INTENT);
        assertEquals(AccountSetupBasics.class.getName(), setup.getComponent().getClassName());
        assertEquals("com.garrobex.email.unified", setup.getStringExtra("FLOW_ACCOUNT_TYPE"));

        AccountSetupBasics basics = Robolectric.buildActivity(AccountSetupBasics.class, setup).setup().get();
        assertFalse(basics.isFinishing());
        assertNotNull(basics.findViewById(R.id.email_setup_email));
    }

    @Test
    public void addingWithCredentialsStoresTheAccountAndAnswersItsSubtype() {
        AuthenticatorService service = Robolectric.setupService(AuthenticatorService.class);
        Bundle options = new Bundle();
        options.putString("username", "ann@example.org");
        options.putString(AccountManager.KEY_PASSWORD, "secret");
        options.putString("bb_account_subtype", "com.garrobex.email.imap");
        Bundle result = authenticator(service).addAccount(null, "com.garrobex.email.unified", null, null, options);
        assertEquals("ann@example.org", result.getString(AccountManager.KEY_ACCOUNT_NAME));

        Account account = new Account("ann@example.org", "com.garrobex.email.unified");
        AccountManager manager = AccountManager.get(application);
        assertEquals(1, manager.getAccountsByType("com.garrobex.email.unified").length);
        assertEquals("secret", manager.getPassword(account));
        assertEquals("true", manager.getUserData(account, "encrypted_password"));
        assertTrue(authenticator(service).hasFeatures(null, account, new String[] {"com.garrobex.email.imap"})
                .getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
        assertFalse(authenticator(service).hasFeatures(null, account, new String[] {"com.garrobex.eas"})
                .getBoolean(AccountManager.KEY_BOOLEAN_RESULT));
    }
}
