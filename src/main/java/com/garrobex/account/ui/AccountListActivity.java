/*
 * Shows every row of the accounts provider in a list, one labelled row per account. onCreate
 * installs an empty AccountAdapter and starts loader 1. onCreateLoader queries
 * AccountsContract.CONTENT_URI with a fixed projection, onLoadFinished hands the cursor to the
 * adapter through deliverCursor, and onLoaderReset detaches it. The adapter inflates one layout
 * per row and fills up to six TextViews from the current cursor row.
 */
package com.garrobex.account.ui;

import android.app.ListActivity;
import android.app.LoaderManager;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import app.galsarel.provider.AccountsContract;

import com.garrobex.lib.accounts.R;

public class AccountListActivity extends ListActivity implements LoaderManager.LoaderCallbacks<Cursor> {

    AccountAdapter accountAdapter;
    LoaderManager loaderManager;
    CursorLoader cursorLoader;

    public class AccountAdapter extends CursorAdapter {
        private LayoutInflater inflater;

        /**
         * The cursor argument is not passed to the superclass, so the adapter always starts empty
         * and gets data only from the swapCursor calls made by the loader callbacks.
         */
        public AccountAdapter(Context context, Cursor cursor) {
            super(context, null);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            int index = 0;
            TextView current_text = null;

            // getColumnIndex returns -1 for a column the cursor lacks, which shows "NOT SET"; a
            // TextView missing from the layout is skipped, so the row still binds.
            index = cursor.getColumnIndex("display_name");
            current_text = (TextView) view.findViewById(R.id.account_display_name);
            if (current_text != null) {
                current_text.setText("Display Name:" + ( index > -1 ? cursor.getString(index) : "NOT SET"));
            }

            index = cursor.getColumnIndex("application_name");
            current_text = (TextView) view.findViewById(R.id.account_application_name);
            if (current_text != null) {
                current_text.setText("Application Name:" + ( index > -1 ? cursor.getString(index) : "NOT SET"));
            }

            index = cursor.getColumnIndex("name");
            current_text = (TextView) view.findViewById(R.id.account_name);
            if (current_text != null) {
                current_text.setText("Account Name:" + ( index > -1 ? cursor.getString(index) : "NOT SET"));
            }

            index = cursor.getColumnIndex("type");
            current_text = (TextView) view.findViewById(R.id.account_type);
            if (current_text != null) {
                current_text.setText("Account Type:" + ( index > -1 ? cursor.getString(index) : "NOT SET"));
            }

            index = cursor.getColumnIndex("_id");
            current_text = (TextView) view.findViewById(R.id.account_id);
            if (current_text != null) {
                current_text.setText("Account ID:" + ( index > -1 ? cursor.getString(index) : "NOT SET"));
            }

            index = cursor.getColumnIndex("status");
            current_text = (TextView) view.findViewById(R.id.account_status);
            if (current_text != null) {
                // Status is read as an int and appended by string concatenation, so a value of 2
                // shows as "Account Status:2".
                current_text.setText("Account Status:" + ( index > -1 ? cursor.getInt(index) : "NOT SET"));
            }

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // attachToRoot is false because the ListView adds the row itself.
            return inflater.inflate(R.layout.accounts_activity_account_list, parent, false);
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        loaderManager = getLoaderManager();
        accountAdapter = new AccountAdapter(this, null);
        setListAdapter(accountAdapter);

        // If loader 1 already exists, initLoader reuses it instead of calling onCreateLoader
        // again; onCreateLoader does not use the id or args.
        loaderManager.initLoader(1, null, this);

    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // CursorAdapter needs an _id column, so it must stay in the projection; every column that
        // bindView reads is listed here.
        String [] projection = new String[] {"_id",
                "display_name", "type",
                "name", "application_name",
                "package_name", "status"};
        cursorLoader = new CursorLoader(this,
                AccountsContract.CONTENT_URI,
                projection, //String[] projection,
                null, //String selection,
                null, //String[] selectionArgs,
                null); //String sortOrder);
        return cursorLoader;
    }

    public void deliverCursor(Loader<Cursor> loader, Cursor cursor) {
        // A null cursor is ignored, leaving the previous one shown; swapCursor does not close the
        // old cursor, which stays owned by the loader.
        if (accountAdapter != null && cursor != null) {
            accountAdapter.swapCursor(cursor);
        }
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        deliverCursor(loader, data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (accountAdapter != null) {
            // The adapter must drop its cursor here because the loader is about to close it.
            accountAdapter.swapCursor(null);
        }
    }
}
