package com.garrobex.email.account.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;

import com.garrobex.email.account.SecurityPolicy;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.provider.contract.Policy;
import com.garrobex.email.service.EmailService2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import settings.OnetimeInitStore;

@RunWith(RobolectricTestRunner.class)
public class EmailBroadcastProcessorServiceTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private long account(String protocol, int flags) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues host = new ContentValues();
        host.put("protocol", protocol);
        host.put("address", "127.0.0.1");
        ContentValues values = new ContentValues();
        values.put("emailAddress", protocol + "@127.0.0.1");
        values.put("hostAuthKeyRecv", ContentUris.parseId(resolver.insert(HostAuth.CONTENT_URI, host)));
        values.put("flags", flags);
        return ContentUris.parseId(resolver.insert(Account.accountUri, values));
    }

    private int flags(long accountId) {
        try (Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(Account.accountUri, accountId),
                Account.idFlagsProjection, null, null, null)) {
            c.moveToFirst();
            return c.getInt(1);
        }
    }

    private void run(Intent intent) {
        ServiceController<EmailBroadcastProcessorService> service =
                Robolectric.buildService(EmailBroadcastProcessorService.class, intent).create();
        Looper looper = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        service.startCommand(0, 1);
        shadowOf(looper).idle();
    }

    @Test
    public void aDevicePolicyMessageReleasesTheAccountHeldForAPolicyTheDeviceNowMeets() {
        EmailContent.init(context);
        long id = account("eas", 0);
        Policy policy = new Policy();
        policy.passwordMode = 1;
        EmailService2.savePolicy(context, id, policy, "key-1");
        SecurityPolicy.setAccountPolicyEnabled(context, id, false);
        assertTrue(Account.restoreAccount(context, id).isLegacyFlagSet());

        EmailBroadcastProcessorService.sendDevicePolicyMessage(context, 1);
        Intent message = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        run(message);
        assertTrue(Account.restoreAccount(context, id).isLegacyFlagSet());

        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        run(message);
        assertFalse(Account.restoreAccount(context, id).isLegacyFlagSet());
    }

    @Test
    public void theFirstBootSetsTheImapAccountsDeletePolicyOnce() {
        EmailContent.init(context);
        // Setup incomplete (0x10), so the reconcile that follows the one-time steps keeps them.
        long imap = account("imap", 0x15);
        long pop = account("pop3", 0x15);

        Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED).setClass(context, EmailBroadcastProcessorService.class);
        run(boot);

        assertEquals(0x19, flags(imap));
        assertEquals(0x15, flags(pop));
        assertEquals(2, OnetimeInitStore.getInstance(context).getVersion());

        ContentValues values = new ContentValues();
        values.put("flags", 0x15);
        context.getContentResolver().update(ContentUris.withAppendedId(Account.accountUri, imap), values, null, null);
        run(boot);
        assertEquals(0x15, flags(imap));
    }
}
