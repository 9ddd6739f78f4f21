package com.garrobex.dav.account.activity.setup;

import android.app.Activity;
import android.os.Bundle;

import dav.account.AccountTypeProvider;

/**
 * Base of the DAV account setup screens. It keeps the SetupData and the account type that each
 * step hands to the next under "com.garrobex.dav.setupdata" and "ACCOUNT_TYPE": from saved state
 * on a recreation, else from the intent; without either, a fresh SetupData.
 */
public class SetupActivity extends Activity implements SetupData.SetupDataProvider, AccountTypeProvider {
    private static final String KEY_SETUP_DATA = "com.garrobex.dav.setupdata";
    private static final String KEY_ACCOUNT_TYPE = "ACCOUNT_TYPE";

    protected SetupData setupData;
    protected String accountType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Bundle source = savedInstanceState != null ? savedInstanceState : getIntent().getExtras();
        if (source != null) {
            setupData = source.getParcelable(KEY_SETUP_DATA);
            accountType = source.getString(KEY_ACCOUNT_TYPE);
        }
        if (setupData == null) {
            setupData = new SetupData();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(KEY_SETUP_DATA, setupData);
        outState.putString(KEY_ACCOUNT_TYPE, accountType);
    }

    @Override
    public SetupData getSetupData() {
        return setupData;
    }

    @Override
    public String getAccountType() {
        return accountType;
    }
}
