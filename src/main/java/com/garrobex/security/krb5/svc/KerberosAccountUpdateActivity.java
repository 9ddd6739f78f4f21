/*
 * Reuses the setup activity's flow to update the password of an existing Kerberos account rather
 * than add one. The username comes from the "account_username" intent extra and is shown in a
 * disabled field. The overridden createAccount checks that the account exists and that the
 * password resolves with the Kerberos service before storing it.
 */
package com.garrobex.security.krb5.svc;

import android.accounts.Account;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.garrobex.security.krb5.svc.exceptions.AccountException;

import app.kerberos.KerberosStringIds;

/**
 * This class implements an Account update activity.
 *
 */
public class KerberosAccountUpdateActivity
    extends KerberosAccountSetupActivity {

    /**
     * Because this replaces the field lookup, both runSetup and the text watcher read the extra,
     * so the submit button depends only on the extra and the typed password.
     */
    @Override
    protected String getUsername() {
        Intent intent = getIntent();
        return intent.getStringExtra("account_username");
    }

    @Override
    protected void setupTitle() {
        setTitle(getString(KerberosStringIds.update_title));
        Intent intent = getIntent();
        String account_username
                = intent.getStringExtra("account_username");
        usernameField.setText(account_username);
        usernameField.setEnabled(false);
        statusView.setText(getString(KerberosStringIds.update_message));
        statusView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void createAccount(
        String username,
        String password,
        String accountType) {

        Account[] accounts = accountManager.getAccountsByType(accountType);
        // Goes ahead only when exactly one account of this type exists and its name matches the
        // username, ignoring case; zero or two accounts both give error_account_missing.
        if (accounts.length != 1 || !username.equalsIgnoreCase(accounts[0].name)) {
            Log.e(tag, "Kerberos account should already exists.");
            throw new AccountException(
                    getString(KerberosStringIds.error_account_missing),
                    KerberosStringIds.error_account_missing);
        }

        // The returned name is discarded: the call only checks the password against the Kerberos
        // service, and its AccountException stops the method before the stored password is
        // replaced.
        obtainCredential(username, password, accountType);

        accountManager.setPassword(accounts[0], password);
    }
}
