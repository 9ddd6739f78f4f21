/*
 * Lets the user pick a color for one account, named by the account_id extra. A loader reads every
 * account row, and onLoadFinished gathers all colors in use plus this account's color, name, type
 * and flags into one message for the picker. Picking a color writes it to the account row and, if
 * the account supports calendars, recolors its calendars too.
 */
package com.garrobex.email.preferences;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import app.common.Logger2;

import app.calllog.AccountUtilities;

import app.profile.PermissionRequester;

import app.resources2.ArrayResources;

import app.theme.ColorPickerActivity;

import calendar.colors.AccountColorManager;

import com.garrobex.common.content.query.ContentQuery;

public class AccountColorPickerActivity extends ColorPickerActivity implements LoaderManager.LoaderCallbacks<Cursor> {
    private long accountId;
    /**
     * Filled from column 4 by onLoadFinished; stays 0 when that column is null or no row matches
     * this account.
     */
    private long capabilityFlags = 0;
    private String accountName = null;
    private String accountType = null;

    @Override
    public void onColorSelected(final int color) {
        final ContentValues values = new ContentValues();

        values.put("color", color);

        final ContentQuery query = AccountUtilities.accountQuery(accountId);

        // The account row is always updated. The calendar step runs only if this account was found
        // with a non-empty name and type and the lowest flag bit set: flags 3 qualifies, flags 2
        // does not.
        getContentResolver().update(query.getUri(), values, query.getSelection(), query.getSelectionArgs());
        // Bit 1 of the capability flags marks calendar support
        if ((accountName == null) || (accountName.isEmpty()) ||
                (accountType == null) || (accountType.isEmpty()) ||
                ((capabilityFlags & 1L) <= 0)) {
            Log.v("AccountColorPickerActv", "This account does not support calendars: " + accountId);
        } else {
            Log.v("AccountColorPickerActv", "This account supports calendars: " + accountId);
            final AccountColorManager acm = new AccountColorManager(getContentResolver(), this, accountName, accountType);

            acm.setCalendarColor(color);
        }
    }

    @Override
    protected int[] getColors() {
        return getResources().getIntArray(ArrayResources.accountColors);
    }

    @Override
    public void onLoadFinished(final Loader<Cursor> loader, final Cursor cursor) {
        if ((cursor != null) && cursor.moveToFirst()) {
            // Sized to the row count, so every account's color lands at its row's index.
            final int[] usedColors = new int[cursor.getCount()];
            final Message message = new Message();

            message.what = 1;

            int index = 0;

            while (!cursor.isAfterLast()) {
                final long accountId = cursor.getLong(0);

                usedColors[index] = cursor.getInt(1);
                index++;

                // Only the matching row sets the current color and account details. With no match,
                // arg1 stays 0 and the details keep the values reset in onCreateLoader.
                if (accountId == this.accountId) {
                    final int currentColor = cursor.getInt(1);

                    accountName = cursor.getString(2);
                    accountType = cursor.getString(3);
                    if (!cursor.isNull(4)) {
                        capabilityFlags = cursor.getLong(4);
                    }

                    message.arg1 = currentColor;
                }

                cursor.moveToNext();
            }

            message.obj = usedColors;

            handler.sendMessage(message);

            // Destroying loader 0 after the first result means later cursor changes send no
            // further message.
            getLoaderManager().destroyLoader(0);
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (!PermissionRequester.requestPermissionIfNeeded(this)) {
            finish();
            return;
        }

        accountId = getIntent().getLongExtra("account_id", -1);

        // -1 is the default getLongExtra returns when the extra is absent.
        if (accountId != -1) {
            getLoaderManager().initLoader(0, null, this);
        } else {
            Logger2.critical("AccountColorPickerActv", "Account id extra was not provided!");
            finish();
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        // Cleared before each load so details from an earlier cursor don't outlive a load that
        // lacks this account.
        accountName = null;
        accountType = null;
        capabilityFlags = 0;

        final ContentQuery query = AccountUtilities.allAccountsQuery();

        return new CursorLoader(this, query.getUri(), query.getProjection(), query.getSelection(),
                query.getSelectionArgs(), query.getSortOrder());
    }

    @Override
    public void onLoaderReset(final Loader<Cursor> loader) {
        // Do nothing
    }
}
