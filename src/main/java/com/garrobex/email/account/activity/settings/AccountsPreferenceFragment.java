/*
 * Shows one clickable preference per account of type com.garrobex.email.unified, loaded from the
 * accounts provider through a CursorLoader. onCreate starts the loader, onLoadFinished rebuilds
 * the preference screen from the cursor, and onResume forces a reload each time the fragment
 * resumes. Each preference is keyed by its account id. When tapped, it either notifies a hosting
 * OnAccountSelectedListener or opens AccountSettingsActivity for that account. The options menu is
 * reduced to a single add-account item that starts AccountSetupBasics.
 */
package com.garrobex.email.account.activity.settings;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.CursorLoader;
import androidx.loader.content.Loader;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;

import app.base.CompatToolbarActivity;
import app.galsarel.provider.AccountsContract;
import app.resources2.DrawableIds;
import app.resources2.ResourceIds;
import query.QueryBuilder;
import query2.Criteria;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.email.account.activity.setup.AccountSetupBasics;

/**
 * Lists the accounts as preferences.
 */
public class AccountsPreferenceFragment extends PreferenceFragmentCompat implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Column order does not matter, because onLoadFinished looks up each column by name.
     */
    private static final String[] PROJECTION = {
            "_id",
            "name",
            "display_name",
            "color"
    };

    /**
     * Implemented by a context that handles account taps itself; AccountPreference checks its own
     * context for this interface.
     */
    public interface OnAccountSelectedListener {
        void onAccountSelected(final long accountId);
    }

    /**
     * Instantiates a new AccountsPreferenceFragment.
     *
     * @param title The fragment title.
     * @return The AccountsPreferenceFragment.
     */
    static AccountsPreferenceFragment newInstance(final String title) {
        // Holds the one title entry that onResume reads back; an empty or missing title falls back
        // to a string resource there.
        final Bundle bundle = new Bundle(1);
        bundle.putString("AccountSettings.title", title);
        final AccountsPreferenceFragment fragment = new AccountsPreferenceFragment();
        fragment.setArguments(bundle);

        return fragment;
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor data) {
        // getColumnIndex returns -1 for a column missing from the cursor.
        final int idColumn = data.getColumnIndex("_id");
        final int nameColumn = data.getColumnIndex("name");
        final int displayNameColumn = data.getColumnIndex("display_name");
        final int colorColumn = data.getColumnIndex("color");

        final PreferenceGroup preferenceGroup = getPreferenceScreen();
        // The screen is cleared on every load, so accounts removed from the provider disappear
        // from the list.
        preferenceGroup.removeAll();

        // Rewinds first so a cursor delivered again is read from its first row.
        data.moveToPosition(-1);
        while (data.moveToNext()) {
            final long id = data.getLong(idColumn);
            final String name = data.getString(nameColumn);
            final String displayName = data.getString(displayNameColumn);
            final int color = data.getInt(colorColumn);

            // After removeAll, only a row earlier in this same pass can match, so with duplicate
            // ids the last row wins.
            final Preference preference = preferenceGroup.findPreference(Long
                    .toString(id));
            if (preference != null) {
                preferenceGroup.removePreference(preference);
            }

            // display_name becomes the title and name becomes the summary.
            preferenceGroup.addPreference(new AccountPreference(getContext(), id, name, displayName, color));
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();
        // Loader id 0 is the one onResume looks up to force a reload.
        LoaderManager.getInstance(this).initLoader(0, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle bundle) {
        // Only accounts whose type equals "com.garrobex.email.unified" are listed.
        final ContentQuery query = new QueryBuilder()
                .setProjection(PROJECTION)
                .setUri(AccountsContract.CONTENT_URI)
                .addWhere(Criteria.equal("type",
                        "com.garrobex.email.unified"))
                .build();
        return new CursorLoader(getActivity(), query.getUri(),
                query.getProjection(), query.getSelection(),
                query.getSelectionArgs(), query.getSortOrder());
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clears the menu first, so only the add-account item remains, shown as an action.
        menu.clear();
        MenuItem addAccountItem = menu.add(ResourceIds.upperC1);
        addAccountItem.setIcon(DrawableIds.addAccountIcon);
        addAccountItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        addAccountItem
                .setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(final MenuItem item) {
                        // launchNewAccountFlow is the walk's return to its caller; a new account
                        // starts on the walk's first screen.
                        final Intent intent = AccountSetupBasics.createIntent(getActivity());
                        startActivity(intent);
                        return true;
                    }
                });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onResume() {
        super.onResume();
        String title = getArguments().getString("AccountSettings.title");
        if (TextUtils.isEmpty(title)) {
            title = getString(ResourceIds.upperM6);
        }
        getActivity().setTitle(title);
        ((CompatToolbarActivity) getActivity()).setSubtitleText("");
        // The loader can be null if it has not been created yet.
        final Loader loader = LoaderManager.getInstance(this).getLoader(0);
        if (loader != null) {
            loader.forceLoad();
        }
    }

    @Override
    public void onCreatePreferences(final Bundle savedInstanceState, final String rootKey) {
        // Starts with an empty screen that onLoadFinished fills.
        setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
    }

    private static class AccountPreference extends Preference implements Preference.OnPreferenceClickListener {
        long accountId;

        /**
         * Creates the preference for an account.
         *
         * @param context     The Android context.
         * @param id          The account identifier.
         * @param name        The account name.
         * @param accountName The account display name.
         * @param color       The account color.
         */
        AccountPreference(final Context context, final long id, final String name,
                          final String accountName,
                          final int color) {
            super(context);

            accountId = id;
            setTitle(accountName);
            setSummary(name);

            // mutate keeps this color filter on this drawable only, rather than on other uses of
            // the same avatar resource.
            final Drawable drawable = context.getDrawable(DrawableIds.accountAvatar);
            drawable.mutate();
            drawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_ATOP));
            setIcon(drawable);

            // The key is the account id as text, which onLoadFinished uses to find duplicates;
            // nothing is persisted, because the values come from the provider.
            setKey(Long.toString(id));
            setPersistent(false);
            setOnPreferenceClickListener(this);
        }

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            final Context startingContext = getContext();
            // A context implementing the listener handles the tap; otherwise the settings screen
            // for this account is started from the context.
            if (startingContext instanceof OnAccountSelectedListener) {
                ((OnAccountSelectedListener) startingContext).onAccountSelected(accountId);
            } else {
                final Intent intent = AccountSettingsActivity.newIntent(accountId);
                getContext().startActivity(intent);
            }

            return true;
        }
    }
}
