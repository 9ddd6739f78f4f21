/*
 * Connects the app to the Android account manager. onBind returns the authenticator's binder only
 * for the authenticator intent action. addAccount either registers a system account at once from
 * credentials in the options bundle, storing extra user data and passing the bundle to the email
 * services, or returns an intent for the setup activity. hasFeatures answers a single-feature
 * query by comparing it with the account's subtype. The remaining callbacks return null.
 */
package com.garrobex.email.account.service;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.garrobex.email.account.activity.setup.AccountSetupBasics;
import com.garrobex.email.service.EmailServiceUtils;
import app.account.setup.AccountHelper;

public class AuthenticatorService extends Service {

    /**
     * Our private implementation of the {@link android.accounts.AbstractAccountAuthenticator}
     * base class.
     */
    class AccountAuthenticatorImpl extends AbstractAccountAuthenticator {

        public AccountAuthenticatorImpl(Context context) {
            super(context);
        }

        @Override
        public Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse, String accountType) {
            return null;
        }

        @Override
        public Bundle addAccount(AccountAuthenticatorResponse response,
                                 String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {

            // If the username and password are set in the options, the account is
            // added directly. Otherwise the setup activity has to be launched to
            // collect them and the request can't be completed at this point.
            if (options != null
                    && options.containsKey(AccountManager.KEY_PASSWORD)
                    && options.containsKey("username")) {
                // The system account is named after the username option and uses the requested
                // type; addAccountExplicitly stores the password option and is given no user data
                // bundle.
                final Account systemAccount =
                        new Account(options.getString("username"), accountType);
                AccountManager.get(AuthenticatorService.this).addAccountExplicitly(systemAccount,
                        options.getString(AccountManager.KEY_PASSWORD),
                        null);

                // Store the encrypted-password flag, defaulting to true
                AccountManager.get(AuthenticatorService.this)
                        .setUserData(systemAccount, "encrypted_password", options.getString("encrypted_password", Boolean.toString(true)));

                // The URI and subtype entries are written only when their keys are present in
                // options.
                if (options.containsKey("bb_account_uri")) {
                    AccountManager.get(AuthenticatorService.this)
                            .setUserData(systemAccount, "bb_account_uri", options.getString("bb_account_uri", null));
                }

                if (options.containsKey("bb_account_subtype")) {
                    AccountManager.get(AuthenticatorService.this)
                            .setUserData(systemAccount, "bb_account_subtype", options.getString("bb_account_subtype", null));
                }

                // Runs after the account and its user data are stored, with the same options
                // bundle.
                EmailServiceUtils.applyAccountBundle(AuthenticatorService.this, systemAccount, options);
                // A result holding the account name and type tells the account manager that the
                // account was added.
                final Bundle result = new Bundle();
                result.putString(AccountManager.KEY_ACCOUNT_NAME, options.getString("username"));
                result.putString(AccountManager.KEY_ACCOUNT_TYPE, accountType);
                return result;
            } else {
                final Bundle result = new Bundle();
                // The setup activity receives the response object so it can report the outcome
                // itself; returning KEY_INTENT asks the caller to launch that activity.
                final Intent i = AccountSetupBasics.createIntentWithType(AuthenticatorService.this, accountType);
                i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
                result.putParcelable(AccountManager.KEY_INTENT, i);
                return result;
            }
        }

        /**
         * Confirming credentials, updating credentials, fetching tokens and labelling tokens all
         * return null, so those requests get no result bundle.
         */
        @Override
        public Bundle confirmCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse,
                                         Account account, Bundle bundle) {
            return null;
        }

        @Override
        public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse,
                                        Account account, String s, Bundle bundle) {
            return null;
        }

        @Override
        public Bundle getAuthToken(AccountAuthenticatorResponse accountAuthenticatorResponse,
                                   Account account, String s, Bundle bundle) {
            return null;
        }

        @Override
        public String getAuthTokenLabel(String s) {
            return null;
        }

        @Override
        public Bundle hasFeatures(AccountAuthenticatorResponse response,
                Account account, String[] features) {
            // With null features or any count other than one, the bundle is returned empty,
            // without KEY_BOOLEAN_RESULT. Example: features {"x"} for an account whose subtype is
            // "x" gives true, and a null subtype gives false.
            final Bundle result = new Bundle(1);
            if (features != null && features.length == 1) {
                // The account has the feature only if its subtype matches features[0]
                String accountSubType = AccountHelper.getAccountSubtype(getApplicationContext(), account);
                if (accountSubType != null && accountSubType.equals(features[0])) {
                    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, true);
                } else {

                    result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
                }
            }
            return result;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        IBinder ret = null;

        // Any other action, including a null action, gets a null binder.
        if (AccountManager.ACTION_AUTHENTICATOR_INTENT.equals(intent.getAction())) {
            ret =  new AccountAuthenticatorImpl(this).getIBinder();
        }
        return ret;
    }
}
