/*
 * Lets the user create or edit one delegate of an account and then waits for the server sync of
 * that change. onCreate builds a Delegate from the intent's "user_values" extra, or a blank one
 * tied to the account, and the fragment in the layout edits that same object in place. Save stores
 * it, requests a delegate sync, shows a progress dialog and registers an observer on the account's
 * delegate sync-status attribute row. The activity finishes on the first change to that row. The
 * theme flavour is resolved before super.onCreate, kept in the saved state, and used by setTheme
 * in place of the requested theme.
 */
package com.garrobex.email.account.activity.settings;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.account.setup.AccountSetupUtils;
import app.base.CompatToolbarActivity;
import app.message.Delegate;
import app.galsarel.provider.AttributeContract;
import resources.ColorIds;
import resources.DrawableIds;
import app.resources2.LayoutIds;
import resources.MenuIds;
import app.resources2.ResourceIds;
import resources.ViewIds;
import app.theme2.ThemeHelper;

import com.garrobex.email.account.activity.setup.SetupData;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.utils.Utility;

public class AccountSettingsEditDelegateActivity extends CompatToolbarActivity {

    /**
     * Package-visible so the fragment can take this same instance in its own onCreate; whatever
     * the fragment changes here is what saveDelegate persists.
     */
    Delegate delegateData;
    public Account account;
    /**
     * Set only when the intent has no "user_values" extra; it decides whether Save requires a
     * valid email address.
     */
    private boolean isNewDelegate;
    private String themeFlavour;
    /**
     * At most one observer is kept registered: startSyncStatusWatch replaces it and onDestroy
     * unregisters it.
     */
    private ContentObserver syncStatusObserver;
    private ProgressDialogFragment progressFragment;
    private AccountSettingsEditDelegateFragment delegateFragment;


    /**
     * The delegate is stored locally first, then the sync is requested, then the watch starts; the
     * activity does not finish here but only when the watched attribute changes.
     */
    private void saveDelegate() {
        delegateData.save(this);

        AccountSetupUtils.requestDelegateUserSync(this, account, delegateData);
        startSyncStatusWatch(ResourceIds.savingDelegate);
    }

    /**
     * Sets up watch on "DelegateManagementSyncStatus" attribute and displays progress spinner.
     *
     * @param resId Resource Id of string to show in the Progress dialog fragment for the message
     */
    private void startSyncStatusWatch(final int resId) {
        // The dialog targets the delegate fragment and is added without a container, so it is
        // shown as a floating dialog over the settings.
        progressFragment = ProgressDialogFragment.newInstance(resId);
        progressFragment.setTargetFragment(delegateFragment, 0);
        final FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction().add(progressFragment, "CheckProgressDialog").commit();


        // Finish once the sync status changes
        if (syncStatusObserver != null) {
            // Removing the earlier observer means repeated Saves never leave two observers that
            // would each call finish.
            getContentResolver().unregisterContentObserver(syncStatusObserver);
        }
        // Callbacks run on the main handler, so finish is called on the UI thread; any change to
        // the row ends the screen, whatever its new value.
        syncStatusObserver = new ContentObserver(Utility.getMainHandler()) {
            public void onChange(boolean selfChange, Uri uri) {
                finish();
            }
        };

        // Query the sync status attribute and watch it for changes
        final Cursor c = getContentResolver().query(AttributeContract.attributeUri,
                EmailContent.ID_PROJECTION,
                "account_key = ? AND pim_type = ? AND name= ?",
                new String[]{ String.valueOf(account.getId()), "delegate_management", "DelegateManagementSyncStatus" },
                null);
        try {
            // With a null cursor or no matching row nothing is registered, so the progress dialog
            // stays up until the user cancels it.
            if (c != null && c.moveToNext()) {
                final String attKey = c.getString(0);
                // The watched URI is the cursor's notification URI with the row id appended; with
                // notifyForDescendants false only changes to that exact URI are delivered.
                final Uri watchUri = Uri.withAppendedPath(c.getNotificationUri(), attKey);
                getContentResolver().registerContentObserver(watchUri, false, syncStatusObserver);
            }
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    @Override
    protected void onSupportActionBarReady(ActionBar bar) {
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setHomeButtonEnabled(true);
        bar.setHomeAsUpIndicator(DrawableIds.homeAsUpIndicator);
    }
    
    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(newBase);
        ThemeHelper.setupFlavourOptions(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Resolved before super.onCreate so that themeFlavour is already set for setTheme calls
        // made from here on.
        themeFlavour = ThemeHelper.resolveThemeFlavour(this, savedInstanceState, "dark_theme_settings");
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        final SetupData setupData = intent.getParcelableExtra("setup_data");
        account = setupData.getAccount();
        Bundle b = intent.getExtras();
        // Whether the "user_values" extra is present is what separates editing an existing
        // delegate from creating a new one.
        if (b.containsKey("user_values")) {
            ContentValues userValues = intent.getParcelableExtra("user_values");
            delegateData = new Delegate(userValues);
        }
        else {
            // New Delegate
            isNewDelegate = true;
            delegateData = new Delegate();
            // The account's delegates list reads its rows by account_key.
            delegateData.accountKey = account.id;
        }

        // delegateData is assigned above this call, which matters because inflating the layout
        // creates the fragment, and the fragment reads delegateData in its onCreate.
        setContentView(LayoutIds.delegateEdit);

        if (isNewDelegate) {
            setTitle(getString(ResourceIds.newDelegateTitle));
        }
        else {
            // The edit title is formatted with the delegate's name taken from the passed values.
            setTitle(getString(ResourceIds.editDelegateTitle, delegateData.name));
        }

        // Looked up after setContentView because the fragment only exists once the layout is
        // inflated.
        delegateFragment = (AccountSettingsEditDelegateFragment) getSupportFragmentManager().findFragmentById(ViewIds.editDelegateFragment);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(MenuIds.saveMenu, menu);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            finish();
            return true;
        } else if (itemId == ViewIds.menuSave) {

            // Existing delegates are saved without the email check, since the fragment hides their
            // email field; for a new delegate with address "bob" the pattern fails, the toast is
            // shown and nothing is stored.
            if (delegateFragment.isEmailValid() || !isNewDelegate) {
            saveDelegate();
            }
            else{
                Toast.makeText(this,ResourceIds.invalidDelegateEmail, Toast.LENGTH_LONG).show();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // The observer is released on every destroy, including the finish it triggers itself.
        if (syncStatusObserver != null) {
            getContentResolver().unregisterContentObserver(syncStatusObserver);
            syncStatusObserver = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (themeFlavour != null) {
            outState.putString("com.garrobex.theming.extra.THEME_FLAVOUR", themeFlavour);
        }
    }

    @Override
    public void setTheme(int resId) {
        // The requested resId is ignored; the theme always comes from the resolved flavour.
        final int selectedThemeResId = ThemeHelper.resolveThemeResId(this, themeFlavour);
        super.setTheme(selectedThemeResId);
    }

    /**
     * Indeterminate progress dialog whose message is a string resource id carried in the
     * arguments, so it is rebuilt with the same text after recreation.
     */
    public static class ProgressDialogFragment extends DialogFragment {
        static ProgressDialogFragment newInstance(final int message) {
            final Bundle args = new Bundle();
            args.putInt("message", message);
            final ProgressDialogFragment f = new ProgressDialogFragment();
            f.setArguments(args);

            return f;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            // hitting 'back' should result in the same act as cancel button
            getActivity().onBackPressed();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final Context context = getActivity();
            // A default-style ProgressBar is created only to borrow its indeterminate drawable for
            // the dialog.
            final ProgressBar spinner = new ProgressBar(context, null, android.R.attr.progressBarStyle);

            final ProgressDialog dialog = new ProgressDialog(getActivity());
            dialog.setIndeterminate(true);
            dialog.setIndeterminateDrawable(spinner.getIndeterminateDrawable());
            final int message = getArguments().getInt("message");
            dialog.setMessage(getActivity().getString(message));
            // Dialog buttons exist only once the dialog is shown, so the negative button's text
            // colour is set from the show listener.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    ProgressDialog progressDialog = (ProgressDialog) dialog;
                    Button button = progressDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
                    button.setTextColor(context.getResources().getColor(ColorIds.dialogButtonText));
                }
            });

            return dialog;
        }
    }
}
