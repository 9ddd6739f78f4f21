package com.garrobex.email.account.activity.setup;

/**
 * The steps of the setup walk that auto-discovery can answer.
 */
public final class AccountSetupFlow {
    private AccountSetupFlow() {
    }

    /** A setup screen that also takes the result of auto-discovery. */
    public interface AccountSetupCallbacks extends AccountSetupFragment.AccountSetupCallbacks {
        void onAutoDiscoveryResult(int result, SetupData setupData);
    }
}
