/*
 * Hosts the server-settings setup fragment for one account, along with the SetupData it edits.
 * onCreate takes the SetupData from the saved state, else from the launching intent's extras, else
 * creates a new one. It then passes the data to a new fragment through its arguments and exposes
 * it through getSetupData, and onSaveInstanceState stores it again under the same key. The theme
 * key is resolved before super.onCreate so the setTheme override can use it. The account type is
 * read lazily from the intent's "ACCOUNT_TYPE" extra.
 */
package com.garrobex.dav.account.activity.settings;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.annotation.StyleRes;
import androidx.appcompat.app.ActionBar;

import app.base.CompatToolbarActivity;
import app.ids4.DrawableRes;
import app.ids4.IdRes;
import app.profile.PermissionRequester;

import com.garrobex.dav.account.activity.setup.AccountSetupServerFragment;
import com.garrobex.dav.account.activity.setup.SetupData;

import dav.account.AccountTypeProvider;
import dav.account.ThemeHelper;

/**
 * Account setup, server settings
 */
public class AccountServerSettings extends CompatToolbarActivity implements
        SetupData.SetupDataProvider, AccountTypeProvider
{
    /**
     * Set early in onCreate, before the permission check, and never left null once that step has
     * run.
     */
    private SetupData setupData;

    // supports lazy init of account type;
    // use getAccountType() to retrieve its value.
    private String accountType;

    /**
     * Set at the start of onCreate and read by setTheme.
     */
    private String themeKey;

    @Override
    protected void onSupportActionBarReady(final ActionBar actionBar) {
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator( DrawableRes.up_indicator);
    }

    @Override
    protected void attachBaseContext( Context newBase )
    {
        super.attachBaseContext(newBase);
        ThemeHelper.applyThemeColors(this);
    }

    @Override
    public SetupData getSetupData() {
        return setupData;
    }

    @Override
    protected void onCreate( final Bundle savedInstanceState )
    {
        // The setTheme override reads themeKey, so it has to be set before super.onCreate runs.
        themeKey = ThemeHelper.getThemeFlavour(this, savedInstanceState);
        super.onCreate( savedInstanceState );

        // We will reuse whatever setup data already exists
        if( savedInstanceState != null ) {
            // Saved state takes priority over the launching intent; both sources use the same key.
            setupData = (SetupData)savedInstanceState.getParcelable( "com.garrobex.dav.setupdata" );
        } else {
            Bundle extras = getIntent().getExtras();
            if( extras != null ) {
                setupData = (SetupData)extras.getParcelable( "com.garrobex.dav.setupdata" );
            }
        }
        // Falls back to an empty SetupData when neither source supplied one.
        if (setupData == null) {
            setupData = new SetupData();
        }

        // If the permission helper returns false the activity finishes and no fragment is added.
        if (!PermissionRequester.requestPermissionIfNeeded(this)) {
            finish();
            return;
        }

        // On recreation the fragment manager restores the fragment tagged "server-fragment"
        // itself, so adding it again would create a second copy.
        if( savedInstanceState == null ) {
            // Create the initial fragment
            final Fragment frag = new AccountSetupServerFragment();
            final Bundle args = new Bundle();
            args.putParcelable( "com.garrobex.dav.setupdata", setupData );
            frag.setArguments( args );
            getFragmentManager().beginTransaction().replace( IdRes.fragment_container, frag,
                    "server-fragment" ).commit();
        }
        // Keeps the soft keyboard hidden when the activity opens.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState( final Bundle outState )
    {
        super.onSaveInstanceState( outState );
        // Uses the same key that onCreate reads from the saved state.
        outState.putParcelable( "com.garrobex.dav.setupdata", setupData );
    }

    @Override
    public void setTheme(@StyleRes int resid){
         // this must come before super.setTheme call
        resid=ThemeHelper.getThemeColor(this, themeKey);
        super.setTheme(resid);
    }

    @Override
    public String getAccountType() {
        // When the extra is absent the field stays null, so the intent is read again on each call.
        if (accountType==null) {
            Intent intent = getIntent();
            accountType = intent.getStringExtra("ACCOUNT_TYPE");
        }
        return accountType;
    }

}
