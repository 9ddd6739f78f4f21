package com.garrobex.email.account;

import android.content.Context;

import com.garrobex.email.provider.contract.Policy;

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
}
