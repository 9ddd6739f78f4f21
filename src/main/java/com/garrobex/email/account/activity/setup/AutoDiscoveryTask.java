package com.garrobex.email.account.activity.setup;

import android.content.Context;
import android.os.Bundle;

import app.account.setup.AccountSetupUtils;
import app.exchange.ExchangeConfig;

import com.garrobex.email.mail.MessagingException;

/**
 * Finds the servers of a new account from its e-mail domain: the provider that the
 * configuration or the bundled provider lists give for the domain. Runs when created; the
 * result is read with {@link #getResultBundle()}.
 */
public class AutoDiscoveryTask {

    /** Follows the discovery and can stop it. */
    public interface ProgressCallback {
        boolean isCancelled();

        void onProgress(int progress);
    }

    private final Bundle result = new Bundle();

    /**
     * @param mode 1 looks up the incoming and the outgoing server
     */
    public AutoDiscoveryTask(Context context, int mode, SetupData setupData,
            ProgressCallback callback) throws MessagingException {
        String email = setupData.getEmail();
        if (email == null && setupData.getAccount() != null) {
            email = setupData.getAccount().getEmailAddress();
        }
        int at = email == null ? -1 : email.lastIndexOf('@');
        if (at < 0) {
            throw new MessagingException("No e-mail address to discover from");
        }
        callback.onProgress(0);
        if (callback.isCancelled()) {
            return;
        }
        ExchangeConfig.Provider provider =
                AccountSetupUtils.findProviderForDomain(context, email.substring(at + 1));
        result.putInt("mode", mode);
        result.putBoolean("discovered", provider != null);
        if (provider != null) {
            result.putString("provider_id", provider.id);
            result.putString("incoming_uri", provider.incomingUriTemplate);
            result.putString("incoming_username", provider.incomingUsernameTemplate);
            result.putString("outgoing_uri", provider.outgoingUriTemplate);
            result.putString("outgoing_username", provider.outgoingUsernameTemplate);
        }
        callback.onProgress(100);
    }

    public Bundle getResultBundle() {
        return result;
    }
}
