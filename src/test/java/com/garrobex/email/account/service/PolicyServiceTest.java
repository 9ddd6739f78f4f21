package com.garrobex.email.account.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.garrobex.concierge.ConciergeContract;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.provider.contract.Policy;
import com.garrobex.email.service.IPolicyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PolicyServiceTest {

    @Test
    public void aPasswordPolicyHoldsTheAccountUntilTheDeviceIsSecure() {
        Context context = RuntimeEnvironment.getApplication();
        EmailContent.init(context);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(ConciergeContract.permissionNames);
        ContentValues values = new ContentValues();
        values.put("emailAddress", "alice@127.0.0.1");
        long id = ContentUris.parseId(context.getContentResolver().insert(Account.accountUri, values));

        IPolicyService service = IPolicyService.Stub.asInterface(
                Robolectric.setupService(PolicyService.class).onBind(new Intent()));
        Policy policy = new Policy();
        policy.passwordMode = 1;
        policy.passwordMinLength = 4;
        service.applyPolicy(id, policy, "key-1");

        Account account = Account.restoreAccount(context, id);
        assertEquals("key-1", account.securitySyncKey);
        assertEquals(4, Policy.load(context, account.policyKey).passwordMinLength);
        assertTrue(account.isLegacyFlagSet());
        assertFalse(service.isPolicySupported(policy));

        shadowOf(context.getSystemService(KeyguardManager.class)).setIsDeviceSecure(true);
        assertTrue(service.isPolicySupported(policy));
        service.setPolicyEnabled(id, true);
        assertFalse(Account.restoreAccount(context, id).isLegacyFlagSet());

        service.resetPolicies();
        assertEquals(null, Account.restoreAccount(context, id));
    }
}
