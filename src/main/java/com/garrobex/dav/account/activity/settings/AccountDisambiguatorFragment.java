/*
 * Lists the accounts of one account type as preferences and hands a clicked account either to the
 * hosting activity or to an account settings intent. newInstance stores the type in the arguments,
 * and onCreate reads it, sets the activity title and starts loader 0. onCreateLoader queries the
 * accounts content URI filtered by that type, and onLoadFinished rebuilds the preference screen
 * from the resulting cursor, one AccountPreference per row. The options menu adds a single action
 * that starts account setup for the same type.
 */
package com.garrobex.dav.account.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import app.galsarel.provider.AccountsContract;
import common.AppLogger;
import app.ids4.DialogStringIds;
import app.ids4.DrawableRes;
import resources.IconIds;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.dav.account.activity.setup.AccountSetupBasics;

import query.QueryBuilder;
import query2.Criteria;

import java.util.Locale;

/**
 * Fragment which discovers and lists accounts for the user to choose between.
 */

public class AccountDisambiguatorFragment extends PreferenceFragmentCompat implements
        LoaderManager.LoaderCallbacks<Cursor>
{

    /**
     * Listener for account selection
     */
    public interface OnAccountSelectedListener {
        /**
         * Called when an account has been selected (clicked)
         * @param accountId
         * The ID of the clicked account
         */
        void onAccountSelected( long accountId );
    }

    /**
     * The type is stored under "type", which onCreate reads; the fragment expects to be created
     * here, since onCreate dereferences the arguments without a null check.
     */
    static AccountDisambiguatorFragment newInstance(String type) {
        Bundle args = new Bundle( 1 );
        args.putString( "type", type );
        AccountDisambiguatorFragment acc = new AccountDisambiguatorFragment();
        acc.setArguments( args );
        return acc;
    }

    /**
     * One row per account; the key is the decimal account id, which lets onLoadFinished find an
     * existing row for the same account.
     */
    private static class AccountPreference extends Preference implements
            Preference.OnPreferenceClickListener {

        long accountId;
        String accountType;

        AccountPreference(Context context, long id, String type, String address, String displayName, int color){
            super(context);
            accountId=id;
            setTitle(displayName);
            setSummary(address);
            accountType=type;
            setKey(Long.toString(id));

            Drawable d = context.getDrawable( DrawableRes.account_color_icon );
            // Drawables loaded from the same resource share state, so mutate keeps this account's
            // color filter from tinting the other rows' icons.
            d.mutate();
            d.setColorFilter( new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP) );
            setIcon( d );
            // Not persistent, so clicks and values are never written to shared preferences.
            setPersistent( false );

            setOnPreferenceClickListener( this );
        }

        @Override
        public boolean onPreferenceClick( Preference preference ) {
            // Deliver event on to whoever hosts it
            Context ctx= getContext();
            // A host activity that implements the listener handles the selection itself; otherwise
            // an intent carrying the id and type from AccountSettingsActivity.newIntent is
            // started.
            if (ctx instanceof OnAccountSelectedListener) {
                ((OnAccountSelectedListener)ctx).onAccountSelected( accountId );
            } else {
                Intent intent = AccountSettingsActivity.newIntent(accountId,accountType);
                getContext().startActivity(intent);
            }
            // True marks the click as handled.
            return true;
        }

    }

    /**
     * Read from the arguments in onCreate and used as the query filter, the title selector and the
     * type passed to account setup.
     */
    private String accountType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountType=getArguments().getString("type");
        // Execution continues after finish(), so the loader and the title below still run with a
        // null type; the title then falls back to the generic accounts title.
        if (accountType==null) {
            AppLogger.error(AppLogger.TAG, "Missing account type in AccountDisambiguator!");
            getActivity().finish();
        }
        setHasOptionsMenu( true );
        getActivity().invalidateOptionsMenu();
        // Loader id 0 with this fragment as callbacks; the results arrive in onLoadFinished.
        getLoaderManager().initLoader( 0, null, this );

        String title=getTitleForType();
        getActivity().setTitle( title.toUpperCase( Locale.getDefault() ) );
    }

    /**
     * Maps the two known type strings to their own titles; any other value, null included, gets
     * the generic accounts title.
     */
    private String getTitleForType(){
        String type=accountType;
        int title;
        if ("com.garrobex.dav.draterix".equals(type)) {
            title= DialogStringIds.contacts_accounts_title;
        } else if ("com.garrobex.dav.caldav".equals(type)) {
            title= DialogStringIds.calendar_accounts_title;
        } else {
            title= DialogStringIds.accounts_title;
        }
        return getString(title);
    }

    @Override
    public void onCreatePreferences( Bundle savedInstanceState, String rootKey ) {
        // Starts with an empty screen that onLoadFinished fills.
        setPreferenceScreen( getPreferenceManager().createPreferenceScreen( getActivity() ) );
    }

    @Override
    public void onCreateOptionsMenu( Menu menu, MenuInflater menuInflater ) {
        // Clearing first drops any items already in the menu, so only the add-account action is
        // shown.
        menu.clear();
        MenuItem item = menu.add(DialogStringIds.add_account);
        item.setIcon( IconIds.ic_add );
        item.setShowAsAction( MenuItem.SHOW_AS_ACTION_ALWAYS );
        item.setOnMenuItemClickListener( new MenuItem.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick( MenuItem menuItem ) {
                AccountSetupBasics.startAccountSetupWithType( getActivity(), accountType );
                return true;
            }
        } );
        super.onCreateOptionsMenu( menu, menuInflater );
    }

    /**
     * onLoadFinished looks these columns up by name, not by position.
     */
    private static final String[] PROJECTION = { "_id",
            "name",
            "display_name",
            "color"};

    @Override
    public Loader<Cursor> onCreateLoader(int id,
            Bundle bundle) {
        // The builder turns the type criterion into a selection string with its arguments, which
        // are passed unchanged to the CursorLoader.
        final ContentQuery query = new QueryBuilder().setProjection( PROJECTION )
                .setUri( AccountsContract.CONTENT_URI)
                .addWhere(Criteria.equal( "type", accountType))
                .build();
        return new CursorLoader(getActivity(), query.getUri(), query.getProjection(),
                query.getSelection(),query.getSelectionArgs(), query.getSortOrder());
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader,
            Cursor cursor) {

        // getColumnIndex returns -1 for a column missing from the cursor.
        int id=cursor.getColumnIndex( "_id" );
        int address=cursor.getColumnIndex( "name" );
        int displayName=cursor.getColumnIndex( "display_name" );
        int color=cursor.getColumnIndex( "color" );

        PreferenceGroup group = getPreferenceScreen();
        group.removeAll();
        // A fresh cursor starts before the first row, so moveToNext visits every row; the loader
        // owns the cursor, so it is not closed here.
        while (cursor.moveToNext()) {
            long accountId=cursor.getLong(id);

            String accountName=cursor.getString(address);
            String userName=cursor.getString(displayName);
            int accountColor=cursor.getInt(color);

            // Replace any existing preference for this account
            Preference preference = group.findPreference( Long.toString( accountId ) );
            // After removeAll this lookup only finds a row added earlier in the same pass, so if
            // the cursor has account id 5 twice, the later row replaces the earlier one.
            if( preference != null){
                group.removePreference( preference);
            }
            // The list is rebuilt from the cursor on each load, so reloads never duplicate an
            // account and accounts no longer in the cursor drop out.
            getPreferenceScreen().addPreference(new AccountPreference(getContext(), accountId,accountType,
                    accountName, userName, accountColor));
        }
    }

    /**
     * Nothing to release: each preference holds values copied from the cursor, not the cursor
     * itself.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }
}
