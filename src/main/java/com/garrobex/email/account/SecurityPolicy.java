package com.garrobex.email.account;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import app.account.setup.AccountSetupUtils;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.Policy;
import com.garrobex.email.service.EmailService2;

/**
 * Holds the security policy that the device has to meet: the aggregate of the accounts'
 * policies. It is worked out again from the provider after the policies change.
 */
public class SecurityPolicy {
    private static SecurityPolicy instance;

    private final Context context;
    private Policy aggregatePolicy;

    private SecurityPolicy(Context context) {
        this.context = context;
    }

    public static synchronized SecurityPolicy getInstance(Context context) {
        if (instance == null) {
            instance = new SecurityPolicy(context.getApplicationContext() != null
                    ? context.getApplicationContext() : context);
        }
        return instance;
    }

    /** The accounts' policies changed: the aggregate is worked out again on next use. */
    public synchronized void policiesUpdated() {
        aggregatePolicy = null;
    }

    /** All policies were removed. */
    public synchronized void clearPolicies() {
        aggregatePolicy = null;
    }

    /** True when the device already meets the policy. */
    public boolean isActive(Policy policy) {
        return EmailService2.isActive(context, policy);
    }

    /** The server asked for a wipe: the mail accounts and their data go, with their policies. */
    public void remoteWipe() {
        EmailService2.remoteWipe(context);
        clearPolicies();
    }

    /**
     * Stores the account's policy with the key the server gave it. An account whose policy the
     * device does not meet yet is put on hold until it does.
     */
    public void setAccountPolicy(long accountId, Policy policy, String policyKey) {
        EmailService2.savePolicy(context, accountId, policy, policyKey);
        setAccountPolicyEnabled(context, accountId, isActive(policy));
        policiesUpdated();
    }

    /**
     * Takes the account (the email account row, which shares its id with its PIM account) off
     * security hold when its policy is enabled, and puts it on hold when not.
     */
    public static void setAccountPolicyEnabled(Context context, long accountId, boolean enabled) {
        Cursor c = context.getContentResolver().query(ContentUris.withAppendedId(Account.accountUri, accountId),
                Account.idFlagsProjection, null, null, null);
        if (c == null) {
            return;
        }
        try {
            if (!c.moveToFirst()) {
                return;
            }
            int flags = c.getInt(1);
            int newFlags = enabled ? flags & ~FLAG_SECURITY_HOLD : flags | FLAG_SECURITY_HOLD;
            if (newFlags != flags) {
                ContentValues values = new ContentValues();
                values.put("flags", newFlags);
                context.getContentResolver().update(ContentUris.withAppendedId(Account.accountUri, accountId),
                        values, null, null);
                AccountSetupUtils.updateAccountStatus(context, newFlags, accountId);
            }
        } finally {
            c.close();
        }
    }

    /**
     * The device's security state changed (the message code tells how): each account with a
     * policy is put on hold or taken off it as the device now meets its policy or not.
     */
    public static void handleDevicePolicyMessage(Context context, int messageCode) {
        getInstance(context).policiesUpdated();
        Cursor c = context.getContentResolver().query(Account.accountUri, new String[]{"_id", "policyKey"},
                "policyKey>?", new String[]{"0"}, null);
        if (c == null) {
            return;
        }
        try {
            while (c.moveToNext()) {
                Policy policy = Policy.load(context, c.getLong(1));
                setAccountPolicyEnabled(context, c.getLong(0), EmailService2.isActive(context, policy));
            }
        } finally {
            c.close();
        }
    }

    /** The account flag of an account whose policy the device does not meet (see Account.isLegacyFlagSet). */
    private static final int FLAG_SECURITY_HOLD = 0x20;
}
