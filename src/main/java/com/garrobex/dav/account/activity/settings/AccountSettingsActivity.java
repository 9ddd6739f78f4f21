package com.garrobex.dav.account.activity.settings;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceFragmentCompat;

import app.account.setup.UiUris;
import app.base.CompatToolbarActivity;
import common.AppLogger;
import app.device2.BuildFlags;
import app.ids4.DialogStringIds;
import app.ids4.IdRes;
import ids.StyleIds;
import app.profile.PermissionRequester;

import com.garrobex.dav.account.activity.setup.AccountSetupBasics;
import com.garrobex.dav.account.activity.setup.SetupData;
import com.garrobex.dav.provider.contract.ProviderRecord;
import com.garrobex.dav.service.LoginAccountsChangedService;

import dav.account.AccountTypeProvider;
import dav.account.ThemeHelper;

import sync.util.AccountUtils;

/**
 * This activity shows the settings of an account, or a list of accounts to choose from.
 */
public class AccountSettingsActivity extends CompatToolbarActivity implements
        AccountDisambiguatorFragment.OnAccountSelectedListener,
        OnAccountsUpdateListener, AccountSettingsFragment.AccountSettingsListener,
        SetupData.SetupDataProvider, AccountTypeProvider
{

    // Keys for reading out data from messages
    private final static String KEY_REQUESTED_ACCOUNT_ID = "requested_account_id";
    private final static String KEY_SHOW_ALL_ACCOUNTS = "AccountSettings.show_all_accounts";
    private final static String KEY_SETTINGS_TYPE = "AccountSettings.settings_type";
    /**
     * Same key that AccountServerSettings reads from its intent and its saved state.
     */
    private final static String KEY_SETUP_DATA = "com.garrobex.dav.setupdata";

    /**
     * Only restored from saved state in this class; on a fresh start it stays null.
     */
    private SetupData setupData;

    AccountManager accountManager;
    // Used to indicate that we don't seek a particular account
    long requestedAccountId = -1;
    private boolean showAllAccounts;
    private String settingsType;

    @Override
    protected void onSupportActionBarReady(final ActionBar actionBar) {
        actionBar.setDisplayOptions( ActionBar.DISPLAY_HOME_AS_UP,
                ActionBar.DISPLAY_HOME_AS_UP );
    }

    @Override
    public SetupData getSetupData() {
        return setupData;
    }

    /**
     * Opens the settings of the clicked account with this activity as listener; settingsType stays
     * the type this activity already resolved.
     */
    @Override
    public void onAccountSelected( long id ){
        AccountSettingsFragment settings = AccountSettingsFragment.newInstance( id, settingsType );
        settings.setListener( this );
        getSupportFragmentManager().beginTransaction()
                .replace( IdRes.fragment_container, settings )
                .addToBackStack( settings.getClass().getCanonicalName() ).commit();
    }

    private String themeKey;

    @Override
    protected void attachBaseContext( Context newBase )
    {
        super.attachBaseContext(newBase);
        ThemeHelper.applyThemeColors(this);
    }

    @Override
    protected void onCreate( final Bundle savedInstanceState ) {
        // setTheme reads themeKey, so it is resolved before super.onCreate.
        themeKey = ThemeHelper.getThemeFlavour(this, savedInstanceState);
        super.onCreate( savedInstanceState );

        if (!PermissionRequester.requestPermissionIfNeeded(this)) {
            finish();
            return;
        }

        // A fresh start takes the account id and type from the intent; a recreation takes them
        // from saved state.
        if( savedInstanceState == null ) {
            final Intent i = getIntent();
            final Pair<Long, String> pair = resolveAccount( i );
            requestedAccountId = pair.first;
            settingsType = pair.second;

            // Handle the case where we're being launched but there isn't any
            // account set up yet.
            if( ! (getString( DialogStringIds.calendar_settings_action ).equals(i.getAction()))
                    && ! (getString( DialogStringIds.contacts_settings_action ).equals(i.getAction()))
                    && i.hasExtra( "AccountSettings.no_account" )) {
                // The calendar and contacts settings actions never take this path, even with the
                // no_account extra; the account type comes from the "accountType" extra, not from
                // settingsType.
                AccountSetupBasics.startAccountSetupWithType( this,
                        i.getStringExtra( "accountType" ) );
                finish();
                return;
            }
            // A fresh start always opens the single-account view.
            showAllAccounts = false;
        } else {
            setupData = savedInstanceState.getParcelable( KEY_SETUP_DATA );
            settingsType = savedInstanceState.getString( KEY_SETTINGS_TYPE);
            requestedAccountId = savedInstanceState.getLong( KEY_REQUESTED_ACCOUNT_ID);
            showAllAccounts = savedInstanceState.getBoolean( KEY_SHOW_ALL_ACCOUNTS );
        }

        // Obtained only after the early finish() paths; on those paths showAllAccounts is still
        // false, so onDestroy never uses a null manager.
        accountManager = AccountManager.get( this );
        if( savedInstanceState == null ) {
            showSettingsFragment();
        } else if( getSupportFragmentManager().findFragmentById( IdRes.fragment_container ) instanceof AccountSettingsFragment ) {
            // The restored fragment lost its listener, which showSettingsFragment would have set.
            ( (AccountSettingsFragment) getSupportFragmentManager().findFragmentById( IdRes.fragment_container ) ).setListener( this );
        }
    }

    /**
     * Applies the theme chosen for the stored theme key; the requested theme is ignored.
     * @param resid The requested theme
     */
    @Override
    public void setTheme( int resid ){
        // this must come before super.setTheme call
        resid = ThemeHelper.getThemeColor(this, themeKey);
        super.setTheme(resid);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Only the show-all mode removes the accounts listener; the single-account mode skips
        // this.
        if( showAllAccounts ) {
            accountManager.removeOnAccountsUpdatedListener( this );
        }
    }

    @Override
    public void onBackPressed() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if( fragmentManager.getBackStackEntryCount() > 1 ){
            fragmentManager.popBackStack();
        } else {
            finish();
        }
    }

    /**
     * Retrieves the account id and the account type from the intent.
     * @param intent
     */
    private Pair<Long,String> resolveAccount( final Intent intent )
    {
        // Without an "account" extra, the id comes from the intent URI and the type is queried
        // from the provider by _id. With one, the id is looked up by the account's name and type,
        // and the type is taken from the account directly.
        final Pair<Long,String> result;
        final Account account = intent.getParcelableExtra( "account" );
        if( account == null ) {
            final long accountId = UiUris.getAccountId(intent);
            result = new Pair<>(accountId, AccountUtils.queryString(
                    this, com.garrobex.dav.provider.contract.Account.ACCOUNT_URI, ProviderRecord.TYPE_PROJECTION,
                    "_id =?", new String[]{ //
                            Long.toString(accountId) }, null, 0, null));
        } else {
            // Otherwise we got here by the account manager so the account type
            // is implicit, no need to query provider
            result = new Pair<>(
                    AccountUtils.queryLong(this, com.garrobex.dav.provider.contract.Account.ACCOUNT_URI,
                            ProviderRecord.ID_PROJECTION, "emailAddress=? AND type=?", //
                            new String[]{ account.name, account.type }, null, 0, -1L),
                    account.type);
        }
        return result;
    }


    /**
     * shows the settings fragment, replacing any existing one. If
     * {@link #showAllAccounts} is false, a fragment to edit the current account
     * {@link #requestedAccountId} is displayed. If {@link #showAllAccounts} is
     * true, a fragment to display all accounts is displayed.
     */
    private void showSettingsFragment()
    {
        PreferenceFragmentCompat settings;
        if( showAllAccounts ){
            settings = AccountDisambiguatorFragment.newInstance(settingsType);

        } else {
            // The listener is this activity, which implements
            // AccountSettingsFragment.AccountSettingsListener.
            AccountSettingsFragment set = AccountSettingsFragment.newInstance( requestedAccountId, settingsType );
            set.setListener( this );
            settings = set;
        }

        getSupportFragmentManager().beginTransaction().replace( IdRes.fragment_container, settings )
                .addToBackStack( settings.getClass().getCanonicalName() ).commit();
    }


    /**
     * Called by the AccountSettings fragment when the user clicks the button to change server
     * settings.
     */
    @Override
    public void onOpenServerSettings( final com.garrobex.dav.provider.contract.Account providerAccount ) {

        // Create a SetupData here and populate it from the existing account
        Intent i = new Intent( this, AccountServerSettings.class );

        i.putExtra( KEY_SETUP_DATA,
                new SetupData( 3, providerAccount ) );
        // AccountServerSettings reads this extra in getAccountType(), so the key must match.
        i.putExtra("ACCOUNT_TYPE", settingsType);
        startActivity( i );
    }

    @Override
    public int getTitleStyle() {
        return StyleIds.title_style;
    }


    @Override
    public void onAccountLoadFailed() {
        // A failed account load closes the whole activity.
        finish();
    }

    @Override
    public void onAccountsUpdated( Account[] accounts ) {
        AppLogger.info( BuildFlags.TAG,
                "onAccountsUpdated: %d accounts to reconcile",
                accounts == null ? 0 : accounts.length );
        // Reconciliation runs whatever array is passed; a null array only changes the logged count
        // to 0.
        LoginAccountsChangedService.notifyAccountsChanged(this);
    }

    /**
     * Handle up navigation. Normally when up is clicked we navigate to the parent, but
     * in this activity we navigate back.
     */
    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        if( item.getItemId() == android.R.id.home ) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected( item );
    }

    static Intent newIntent(long accountID, String accountType){
        Intent intent=new Intent();
        // The id goes under the same key that onSaveInstanceState uses; the type goes under
        // "ACCOUNT_TYPE".
        intent.putExtra(KEY_REQUESTED_ACCOUNT_ID, accountID);
        intent.putExtra( "ACCOUNT_TYPE", accountType);
        return intent;
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
     */
    @Override
    protected void onSaveInstanceState( final Bundle outState ) {
        super.onSaveInstanceState( outState );

        // These four keys must match the ones read back in onCreate's saved-state branch.
        outState.putParcelable( KEY_SETUP_DATA, setupData );
        outState.putString( KEY_SETTINGS_TYPE, settingsType );
        outState.putLong( KEY_REQUESTED_ACCOUNT_ID, requestedAccountId );
        outState.putBoolean( KEY_SHOW_ALL_ACCOUNTS, showAllAccounts );
    }

    @Override
    public String getAccountType() {
        // Derived from the intent action only while settingsType is unset; any other action leaves
        // it null.
        if (this.settingsType==null) {

            final Intent i = getIntent();
            final String a = i.getAction();
            if (getString(DialogStringIds.contacts_settings_action).equals(a)) {
                settingsType= "com.garrobex.dav.draterix";
            } else if (getString(DialogStringIds.calendar_settings_action).equals(a)) {
                settingsType="com.garrobex.dav.caldav";
            }



        }
        return this.settingsType;
    }
}
