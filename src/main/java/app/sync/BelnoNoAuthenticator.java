/*
 * Acts as the account authenticator for the app's accounts and delegates adding an account to a
 * setup activity. addAccount creates no account itself. It returns an intent for the system to
 * launch, carrying the response object so the activity can report the outcome. Requests for
 * tokens, token labels, features, property edits and credential updates throw
 * UnsupportedOperationException, and confirmCredentials returns null.
 */
package app.sync;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garrobex.lib.belnono.ui.setup.AccountSetupActivity;

public class BelnoNoAuthenticator extends AbstractAccountAuthenticator {
    private final Context context;

    public BelnoNoAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response,String type,String authTokenType, String[] features,Bundle options) {
        Bundle bundle = new Bundle();
        // Under the "intent" key, AccountManager launches this activity instead of treating the
        // bundle as a finished result. The response extra lets the activity return the new account
        // or an error to whoever started the add.
        Intent intent = new Intent(this.context, AccountSetupActivity.class);
        intent.setAction("android.intent.action.VIEW");
        intent.putExtra("accountAuthenticatorResponse", response);
        bundle.putParcelable("intent", intent);
        return bundle;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse accountAuthenticatorResponse, String s) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String s, Bundle bundle) {
        throw new UnsupportedOperationException();
    }
    @Override
    public String getAuthTokenLabel(String s) {
        throw new UnsupportedOperationException();
    }
    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String[] strings) {
        throw new UnsupportedOperationException();
    }
    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse accountAuthenticatorResponse, Account account, String s, Bundle bundle) {
        throw new UnsupportedOperationException();
    }
    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }
}
