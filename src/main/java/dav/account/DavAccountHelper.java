package dav.account;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import app.account.setup.AccountHelper;
import app.caldav2.CalDavRefresher;
import app.galsarel.provider.AccountsContract;
import app.ids4.DialogStringIds;
import app.ids4.DrawableRes;

import com.garrobex.account.registry.RegistryContract;
import com.garrobex.dav.provider.contract.Account;

/**
 * Helper class for setup activities to store common account setup functionality.
 */
public final class DavAccountHelper {
    /**
     * In DAV, we can not have leading or trailing spaces in username, so validate accordingly.
     * @param context Context.
     * @param editText EditText that contains username.
     */
    public static void validateNoSpaces(Context context, EditText editText) {
        // Only the first and last characters are checked, and only for a plain space; inner
        // spaces, tabs and an empty field set no error.
        CharSequence emailAddress = editText.getText();
        int len = emailAddress.length();
        if (len > 0) {
            if ((emailAddress.charAt(0) == ' ') || (emailAddress.charAt(len - 1) == ' ')) {
                // We can not have leading or trailing spaces in username.
                editText.setError(context.getString(DialogStringIds.usernameSpacesError));
            }
        }
    }

    /**
     * Change the color of the buttons in a dialog to accent color, on show.
     * @param dialog Dialog to change the buttons.
     * @return The same dialog.
     */
    public static Dialog tintDialogButtons(Dialog dialog) {
        // The accent color is resolved once, from the dialog's own context, when this is called,
        // and is reused on every later show.
        final int accentColor = ThemeHelper.getAccentColor(dialog.getContext());
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // The listener casts to AlertDialog, so passing any other Dialog type throws
                // ClassCastException when the dialog is shown.
                AlertDialog adialog = (AlertDialog) dialog;
                TextView nb = adialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                TextView pb = adialog.getButton(AlertDialog.BUTTON_POSITIVE);
                TextView ob = adialog.getButton(AlertDialog.BUTTON_NEUTRAL);
                // getButton gives null for a button the dialog was built without, so each button
                // is tinted only if present.
                if (nb != null) nb.setTextColor(accentColor);
                if (pb != null) pb.setTextColor(accentColor);
                if (ob != null) ob.setTextColor(accentColor);
            }
        });
        return dialog;
    }

    /**
     * Saves the DAV account data to central accounts store.
     */
    public static void saveAccount(Context context, Account account) {
        // insertAccountRecord must run first because insertSyncSettings reads pimAccountId; a
        // failed central insert leaves -1 there, and the later steps still run with it.
        if(!account.isSaved()) {
            account.pimAccountId = insertAccountRecord(context, account);
            account.insert(context);
            insertSyncSettings(context, account);
            context.getContentResolver();
        } else {
            // An update writes only description, sync interval, flags and lookback; name, type,
            // color, capabilities and status set at insert stay as they were.
            account.update(context, buildAccountValues(account));
        }

        // The refresh runs after both the insert and the update path.
        CalDavRefresher.refreshCalDav(context);
    }

    /**
     * Builds ContentValues to be saved for the account.
     * @param account Account to read the values from.
     * @return ContentValues corresponding to the given account.
     */
    public static ContentValues buildAccountValues(Account account) {
        ContentValues cv = new ContentValues();
        cv.put("description", account.getDescription());
        cv.put("syncInterval", account.syncInterval);
        cv.put("flags", account.flags);
        cv.put("syncLookback", account.syncLookback);
        return cv;
    }

    /**
     * Insert sync settings for the given Account
     */
    private static void insertSyncSettings(Context context, Account account) {
        // Create the SyncSettings object and insert
        ContentValues cv = new ContentValues();
        cv.put("account_id", account.pimAccountId);
        cv.put("mime_type", context.getString(DialogStringIds.syncMimeType));
        cv.put("template_id", 0);
        context.getContentResolver().insert(
                RegistryContract.SyncSettings.CONTENT_URI, cv);
    }

    /**
     * Insert a new account into the central store.
     * @return The account id of the newly created account or -1.
     */
    private static long insertAccountRecord(Context context, Account account) {
        ContentValues cv = new ContentValues();

        cv.put("application_name", "CalDAV Services");
        cv.put("description", account.description);
        cv.put("name", account.emailAddress);
        cv.put("type", account.accountType);
        cv.put("color", AccountHelper.getNextAccountColor(context));

        long capabilities;
        if (account.calendarEnabled) {
            // The calendar value differs from the base value 1073741824 only by the bit of value
            // 1, and contacts adds the bit of value 2. For example, both enabled gives 1073741827
            // and contacts alone gives 1073741826.
            capabilities = 1073741825L;
        } else {
            capabilities = 1073741824L;
        }
        if (account.contactsEnabled) {
            capabilities |= 2L;
        }
        cv.put("capabilities", capabilities);
        // Any type other than these two gets no icon columns.
        if ("com.garrobex.dav.caldav".equals(account.accountType)) {
            cv.put("application_icon",
                    DrawableRes.caldavIcon);
            cv.put("application_icon_res_name",
                    "drawable/davservice_icon_caldav");
        } else if ("com.garrobex.dav.draterix".equals(account.accountType)) {
            cv.put("application_icon",
                    DrawableRes.draterixIcon);
            cv.put("application_icon_res_name",
                    "drawable/davservice_icon_draterix");
        }
        // Flag bit 0x10 selects status 4; without it the status is 2.
        if ((account.flags & 0x10) != 0) {
            cv.put("status", 4);
        } else {
            cv.put("status", 2);
        }

        Uri accountUri = context.getContentResolver().insert(AccountsContract.ACCOUNTS_BASE_URI,
                cv);
        if (accountUri != null) {
            // The id is the second path segment, e.g. path "/accounts/42" gives 42; a null URI
            // returns -1, and a non-numeric segment throws NumberFormatException.
            String accountIdStr = accountUri.getPathSegments().get(1);
            if (accountIdStr != null) {
                return Long.parseLong(accountIdStr);
            }
        }
        return -1;
    }

    /**
     * Update account name.
     * @param context Context.
     * @param account Account holding the new name to save.
     * @return The number of updated rows.
     */
    public static int updateAccountName(Context context, Account account) {
        ContentValues cv = new ContentValues();
        cv.put("display_name", account.description);
        ContentResolver resolver = context.getContentResolver();

        // With pimAccountId still -1 from a failed insert, the URI ends in -1.
        Uri uri = ContentUris.withAppendedId(
                AccountsContract.ACCOUNTS_BASE_URI, account.pimAccountId);
        return resolver.update(uri, cv, null, null);
    }
}
