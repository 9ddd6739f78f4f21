/*
 * Exposes a SecurityPolicy to bound clients through an IPolicyService binder. onBind first checks
 * the BBCI permissions through ConciergeManager and returns no binder if they are not granted.
 * Otherwise it stores this service as the context, fetches the shared SecurityPolicy instance and
 * hands out the single stub. Each stub method forwards straight to SecurityPolicy, and the three
 * that use the instance log any RuntimeException before rethrowing it to the caller.
 */
package com.garrobex.email.account.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import app.common.Logger2;
import app.common.UnifiedEmailConfig;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.email.account.SecurityPolicy;
import com.garrobex.email.provider.contract.Policy;
import com.garrobex.email.service.IPolicyService;

/**
 * Policy service provides interaction between the UI and the SecurityPolicy object.
 */
public class PolicyService extends Service {

    private static final String LOG_TAG = UnifiedEmailConfig.getAppName();
    private SecurityPolicy securityPolicy;
    private Context context;

    private final IPolicyService.Stub policyBinder = new IPolicyService.Stub() {

        @Override
        public void setPolicyEnabled(long pimAccountId, boolean enabled) {
            // Uses the static SecurityPolicy call with the context captured in onBind, not the
            // instance.
            SecurityPolicy.setAccountPolicyEnabled(context, pimAccountId, enabled);
        }

        @Override
        public boolean isPolicySupported(Policy policy) {
            try {
                // Reports support by whether SecurityPolicy considers the given policy active.
                return securityPolicy.isActive(policy);
            } catch (RuntimeException e) {
                Logger2.errorWithException(LOG_TAG, e, "Exception thrown during call to SecurityPolicy#isActive");
                // Rethrowing keeps the failure visible to the binder caller after it has been
                // logged here.
                throw e;
            }
        }

        @Override
        public void resetPolicies() {
            try {
                securityPolicy.remoteWipe();
            } catch (RuntimeException e) {
                Logger2.errorWithException(LOG_TAG, e, "Exception thrown during call to SecurityPolicy#remoteWipe");
                throw e;
            }
        }

        @Override
        public void applyPolicy(long pimAccountId, Policy policy, String clientId) {
            try {
                securityPolicy.setAccountPolicy(pimAccountId, policy, clientId);
            } catch (RuntimeException e) {
                Logger2.errorWithException(LOG_TAG, e,
                        "Exception thrown from call to SecurityPolicy#setAccountPolicy");
                throw e;
            }
        }
    };

    /**
     * Entry point that initializes the {@link SecurityPolicy} object and returns the binder.
     */
    @Override public IBinder onBind(Intent intent) {

        // No need to proceed if BBCI permissions are not present
        if (!ConciergeManager.getInstance().checkPermissionsAsync(getApplicationContext()).isGranted()) {
            Logger2.warn(LOG_TAG, "PolicyService missing BBCI essential permissions, skipping");
            // A null binder means the bind yields no interface, and context and securityPolicy
            // stay unset.
            return null;
        }

        context = this;
        // Both fields must be set before the binder is returned, since every stub method reads one
        // of them.
        securityPolicy = SecurityPolicy.getInstance(this);

        return policyBinder;
    }
}
