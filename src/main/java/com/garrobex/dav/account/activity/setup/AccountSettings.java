/*
 * Shows the DAV account settings screen as a preference activity. It either opens one account's
 * setup fragment directly or lists one header per provider account of a given type, followed by
 * fixed headers from an XML resource. onCreate chooses a path from the launch action: it may start
 * AccountIdResolver to map an account-manager account to a provider row id, open account setup and
 * finish, or show AccountLoginWarningDialog. For the account-manager entry actions, each onResume
 * starts HeaderLoader, which queries the provider off the main thread and hands headers, a found
 * flag and a count to applyHeaders, which then calls invalidateHeaders so onBuildHeaders rebuilds
 * the list. requestedAccountId, accountType, fromSettings and setupData are shared by these steps
 * and kept across recreation.
 */
package com.garrobex.dav.account.activity.setup;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.common.log.Logger;
import com.garrobex.common.CommonLogConfig;
import com.garrobex.concierge.ConciergeUtils;
import com.garrobex.dav.account.activity.settings.AccountServerSettings;
import com.garrobex.dav.provider.contract.ProviderRecord;
import com.garrobex.dav.service.LoginAccountsChangedService;
import com.garrobex.dav.service.R;

import app.account.setup.UiUris;
import app.calllog.AccountUtilities;
import dav.account.DavAccountHelper;
import dav.account.ThemeHelper;
import sync.util.AccountUtils;

import java.util.List;

/**
 * Top-level settings activity for DAV accounts.
 * Displays a list of visible headers corresponding
 * to the DAV accounts installed on the device.
 */
public class AccountSettings extends PreferenceActivity
implements OnAccountsUpdateListener, SetupData.SetupDataProvider {
    /**
     * Same value as Intent.ACTION_MAIN. onCreate compares the launch action with it to start the
     * account id lookup without marking the launch as coming from the account-manager entries.
     */
    private static final String ACTION_MAIN = "android.intent.action.MAIN";
    /**
     * Optional launch extra that onCreate uses as the activity title when it is present.
     */
    private static final String EXTRA_TITLE = "AccountSettings.title";

    /**
     * Stored data of which account
     */
    private static final String accountExtraKey  = "AccountSettings.for_account";
    /**
     * Read together with accountExtraKey in onCreate. A non-null reason switches the login warning
     * dialog to its linkified reason text.
     */
    private static final String accountReasonExtraKey
        = "AccountSettings.for_account_reason";

    /**
     * Short extra used to save select information about the intent that was used to launch
     * this activity.
     */
    private static final String settingsTypeKey = "AccountSettings.settings_type";
    /**
     * Saved-state key for fromSettings, which decides whether headers load and whether the
     * accounts listener is registered.
     */
    private static final String fromSettingsKey = "AccountSettings.from_settings";

    /**
     * Extra telling the activity that there is no account yet; account setup is opened instead.
     */
    public static final String EXTRA_NO_ACCOUNT = "AccountSettings.no_account";

    /**
     * Key of the android.accounts.Account parcelable that AccountIdResolver reads from the launch
     * intent.
     */
    private static final String accountKey = "account";

    /**
     * Selection HeaderLoader uses to list the provider rows of the current accountType.
     */
    private static final String typeSelection = "type=?";
    /**
     * Selection AccountIdResolver uses to match a provider row to the account-manager account
     * name.
     */
    private static final String emailSelection = "emailAddress=?";

    /**
     * Saved-state key for requestedAccountId, so a lookup result survives recreation.
     */
    private static final String requestedAccountIdKey = "requested_account_id";

    /**
     * Column order matters: loadHeaders reads index 0 as the row id, index 1 as the email address
     * (the header summary) and index 2 as the description (the header title).
     */
    private static final String[] accountQueryColumns = {
        "_id", "emailAddress", "description"};

    /**
     * Starts an edit intent whose URI carries the account id as the ACCOUNT_ID query parameter.
     * For example, id 12 adds ACCOUNT_ID=12, while -1 leaves the parameter out entirely.
     */
    public static void openAccountSettings(Activity activity, long accountId) {
        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("content");
        uriBuilder.authority("ui.caldav.garrobex.com");
        uriBuilder.path("settings");
        if (accountId != -1) {
            uriBuilder.appendQueryParameter("ACCOUNT_ID", Long.toString(accountId));
        }
        activity.startActivity(new Intent(Intent.ACTION_EDIT, uriBuilder.build()));
    }

    /**
     * Builds the same edit intent that openAccountSettings starts, for callers that launch it
     * themselves.
     */
    public static Intent buildEditIntent(long accountId, String name, String type) {
        final Uri.Builder uriBuilder = new Uri.Builder();
        uriBuilder.scheme("content");
        uriBuilder.authority("ui.caldav.garrobex.com");
        uriBuilder.path("settings");
        if (accountId != -1) {
            uriBuilder.appendQueryParameter("ACCOUNT_ID", Long.toString(accountId));
        }
        return new Intent(Intent.ACTION_EDIT, uriBuilder.build());
    }

    /**
     * Rewrites the launch intent so that PreferenceActivity opens AccountSetupFragment directly,
     * with no header list, when the intent data yields an account id of 0 or more. Otherwise the
     * original intent is returned unchanged.
     */
    @Override
    public Intent getIntent() {
        final Intent intent = super.getIntent();
        // -1 marks no account, and it stays -1 when the intent carries no data URI.
        long accountId = -1;

        if (intent.getData() != null) {
            accountId = UiUris.getAccountId(intent);
        }

        // The account type is read from the provider row so that the fragment arguments carry both
        // the id and the type.
        if (accountId >= 0) {
            final String accountType = AccountUtils.queryString(getApplicationContext(),
                    com.garrobex.dav.provider.contract.Account.ACCOUNT_URI, ProviderRecord.TYPE_PROJECTION,
                    "_id =?", new String[]{Long.toString(accountId)}, null, 0, null);

            // Make a new Intent that directly calls the account setup fragment.
            final Intent modIntent = new Intent(intent);
            // EXTRA_SHOW_FRAGMENT and its arguments make PreferenceActivity show this fragment at
            // start. The class name must pass isValidFragment.
            modIntent.putExtra(EXTRA_SHOW_FRAGMENT,
                    AccountSetupFragment.class.getCanonicalName());
            modIntent.putExtra(
                    EXTRA_SHOW_FRAGMENT_ARGUMENTS,
                    AccountSetupFragment.buildArguments(accountId, accountType));
            // Hides the header list so only the single account's fragment is shown.
            modIntent.putExtra(EXTRA_NO_HEADERS, true);

            return modIntent;
        }

        return intent;
    }

    /**
     * Setup state handed out through getSetupData. It is saved under the same key that
     * openServerSettings uses for its extra.
     */
    private SetupData setupData;
    /**
     * Account headers last applied by HeaderLoader. It is null until the first load finishes, and
     * onBuildHeaders copies from it.
     */
    private Header[] headers;
    /**
     * Most recently attached AccountSetupFragment, set in onAttachFragment and cleared by
     * clearFragmentAndGoBack.
     */
    Fragment currentFragment;
    /**
     * Lookup task started in onCreate. onDestroy cancels it, and onAccountIdResolved checks
     * isCancelled before applying its result.
     */
    private AccountIdResolver resolveTask;
    /**
     * Header load task, replaced on each onResume or refreshHeaders after the previous task is
     * passed to AccountUtils.cancelTaskInterrupting. applyHeaders ignores the result of a
     * cancelled task.
     */
    private HeaderLoader loadTask;
    /**
     * Obtained in onCreate and used to add and remove the accounts listener.
     */
    AccountManager accountManager;

    /**
     * Provider id of the account named by the launch intent, or -1 when there is none.
     * AccountIdResolver sets it, onBuildHeaders resets it once a header with that id is listed,
     * and loadHeaders reads it to decide whether the requested account was found.
     */
    long requestedAccountId = -1;
    /**
     * Type of the accounts that are listed and passed to account setup. It is set only by the two
     * account-manager entry actions or restored from saved state, and is otherwise null.
     */
    private String accountType;
    /**
     * True only for launches through an account-manager entry action. It gates header loading and
     * the accounts listener.
     */
    private boolean fromSettings = false;
    /**
     * One callback object shared by every attached AccountSetupFragment.
     */
    private final SettingsCallbacks callbacks = new SettingsCallbacks();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // This must run before super.onCreate, because PreferenceActivity reads EXTRA_NO_HEADERS
        // from the intent while it builds its layout.
        if (onIsMultiPane()) {
            // Hide the header list in multi-pane mode
            getIntent().putExtra(EXTRA_NO_HEADERS, true);
        }

        super.onCreate(savedInstanceState);

        // The activity finishes here before fromSettings can become true, so onDestroy attempts no
        // listener removal even though accountManager is still unset.
        if (!ConciergeUtils.hasRequiredPermissions(this)) {
            finish();
            return;
        }

        ThemeHelper.applyThemeColors(this);

        accountManager = AccountManager.get(this);

        final Intent intent = getIntent();
        // Launch extras are acted on only on a fresh start. On recreation the saved values are
        // restored instead, so the lookup and the warning dialog are not started again.
        if (savedInstanceState == null) {
            // A plain main launch resolves the account id but leaves accountType null and
            // fromSettings false, so no headers are loaded.
            if (ACTION_MAIN.equals(intent.getAction())) {
                // Resolve the account id directly from data passed to us by the
                // account manager.
                resolveTask = (AccountIdResolver)
                        new AccountIdResolver().executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, intent);
            } else if (getString(R.string.davservice_intent_account_manager_entry_caldav)
                    .equals(intent.getAction())) {
                // This entry action fixes the account type, starts the id lookup and marks the
                // launch as coming from settings, so onResume loads the headers for this type.
                accountType = "com.garrobex.dav.caldav";
                resolveTask = (AccountIdResolver)
                        new AccountIdResolver().executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, intent);
                fromSettings = true;
            } else if (getString(R.string.davservice_intent_account_manager_entry_draterix)
                    .equals(intent.getAction())) {
                // Same as the previous entry action, but for the other account type.
                accountType = "com.garrobex.dav.draterix";
                resolveTask = (AccountIdResolver)
                        new AccountIdResolver().executeOnExecutor(
                                AsyncTask.THREAD_POOL_EXECUTOR, intent);
                fromSettings = true;
            } else if (intent.hasExtra(EXTRA_NO_ACCOUNT)) {
                // The activity was launched with an extra to tell it there is no account.
                // Open account setup.
                AccountSetupBasics.startAccountSetupWithType(this,
                        intent.getStringExtra(AccountManager.KEY_ACCOUNT_TYPE));
                // Setup runs in its own activity, so this one finishes at once. Returning here
                // skips the title, action bar and listener setup below.
                finish();

                return;
            } else {
                // General Settings activity
                final String accountName = intent.getStringExtra(accountExtraKey);
                final String reason = intent.getStringExtra(accountReasonExtraKey);
                // The warning is shown only when an account name is supplied; a reason without a
                // name is ignored.
                if (accountName != null) {
                    AccountLoginWarningDialog.newInstance(accountName, reason)
                    .show(getFragmentManager(), "loginwarning");
                }
            }
        } else {
            // Restores the four values written by onSaveInstanceState. The keys must match those
            // used there.
            setupData = savedInstanceState.getParcelable("com.garrobex.dav.setupdata");
            accountType = savedInstanceState.getString(settingsTypeKey);
            requestedAccountId = savedInstanceState.getLong(requestedAccountIdKey);
            fromSettings = savedInstanceState.getBoolean(fromSettingsKey);
        }

        final String title = intent.getStringExtra(EXTRA_TITLE);
        // The title is applied for both fresh and restored launches, since the intent keeps its
        // extras.
        if (title != null) setTitle(title);

        // getActionBar can return null under themes without an action bar. The up option is routed
        // to onBackPressed in onOptionsItemSelected.
        if (getActionBar() != null) {
            // Show the up affordance in the action bar
            getActionBar().setDisplayOptions(
                    ActionBar.DISPLAY_HOME_AS_UP,
                    ActionBar.DISPLAY_HOME_AS_UP);
        }

        if (fromSettings) {
            // Registered only for settings launches, matching the check in onDestroy. With false
            // as the last argument, the listener is not called right away with the current
            // accounts.
            accountManager.addOnAccountsUpdatedListener(this, null, false);
        }
    }

    /**
     * Writes the values that onCreate restores when savedInstanceState is non-null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("com.garrobex.dav.setupdata", setupData);
        outState.putString(settingsTypeKey, accountType);
        outState.putLong(requestedAccountIdKey, requestedAccountId);
        outState.putBoolean(fromSettingsKey, fromSettings);
    }

    @Override
    public void onResume() {
        super.onResume();
        // hasHeaders is false when the header list is hidden, as in the single-fragment launch
        // built by getIntent, so no load starts then. Because a load starts on every resume,
        // account changes made while paused appear on return.
        if (hasHeaders()) {
            AccountUtils.cancelTaskInterrupting(loadTask);
            loadTask = (HeaderLoader) new HeaderLoader().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both tasks are handed to AccountUtils.cancelTaskInterrupting and dropped. Their result
        // handlers check isCancelled before touching activity state.
        AccountUtils.cancelTaskInterrupting(resolveTask);
        resolveTask = null;

        AccountUtils.cancelTaskInterrupting(loadTask);
        loadTask = null;

        // Removal mirrors the registration condition in onCreate. Because fromSettings is saved
        // and restored, a recreated activity still removes the listener it registered.
        if (fromSettings) {
            accountManager.removeOnAccountsUpdatedListener(this);
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only AccountSetupFragment may be opened through fragment extras or headers. getName here
        // and the getCanonicalName used elsewhere give the same string while it is a top-level
        // class.
        return AccountSetupFragment.class.getName().equals(fragmentName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final boolean rval;
        // The up affordance acts the same as the back button; any other item goes to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            rval = true;
        } else {
            rval = super.onOptionsItemSelected(item);
        }
        return rval;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Account manager account update listener
     * @see OnAccountsUpdateListener
     */
    @Override
    public void onAccountsUpdated(Account[] accounts) {
        // Every account-manager change, of any account type, is forwarded to
        // LoginAccountsChangedService without inspecting the accounts array.
        LoginAccountsChangedService.notifyAccountsChanged(this);
    }

    private void openSetupBasics() {
        // Starts setup for the current accountType, which is null for launches outside the
        // account-manager entries.
        AccountSetupBasics.startAccountSetupWithType(this, accountType);
    }

    /**
     * Only the description key is handled: the header whose id matches the account gets the
     * value's string form as its title, and invalidateHeaders rebuilds the list. Other keys,
     * unloaded headers or no matching id leave the list unchanged. value must be non-null, because
     * toString is called on it.
     */
    public void onAccountFieldChanged(final com.garrobex.dav.provider.contract.Account account,
            final String key, final Object value) {
        if (headers != null && "dav_account_description".equals(key)) {
            for (Header header : headers) {
                if (header.id == account.id) {
                    header.title = value.toString();
                    invalidateHeaders();
                    return;
                }
            }
        }
    }

    private void clearFragmentAndGoBack() {
        // currentFragment is cleared before navigating back, so no fragment stays recorded as
        // current.
        currentFragment = null;
        onBackPressed();
    }

    private void refreshHeaders() {
        // The same reload that onResume performs, for rebuilding the list outside a resume.
        if (hasHeaders()) {
            AccountUtils.cancelTaskInterrupting(loadTask);
            loadTask = (HeaderLoader) new HeaderLoader().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Implementation of {@link SetupData.SetupDataProvider}
     * @see SetupData.SetupDataProvider#getSetupData()
     */
    @Override
    public SetupData getSetupData() {
        return setupData;
    }

    /**
     * Sets the setup data saved with the instance state.
     */
    public void setSetupData(final SetupData setupData) {
        this.setupData = setupData;
    }

    /**
     * PreferenceActivity calls this after invalidateHeaders. It rebuilds the list from the loaded
     * headers, skipping null slots and undefined ids, then appends the fixed headers from the XML
     * resource, so account headers always come first.
     */
    @Override
    public void onBuildHeaders(final List<Header> target) {
        target.clear();
        if (headers != null) {
            for (final Header header : headers) {
                if (header != null && header.id != HEADER_ID_UNDEFINED) {
                    target.add(header);
                    // Seeing the requested account here means it is already listed. Resetting to
                    // -1 stops later loads from treating it as still requested.
                    if (header.id == requestedAccountId) {
                        // The requested account has a header, so clear out the requested id
                        requestedAccountId = -1;
                    }
                }
            }
        }
        loadHeadersFromResource(R.xml.davservice_extra_preference_headers, target);
    }

    @Override
    public void onHeaderClick(final Header header, final int position) {
        // The add-account header starts account setup instead of opening a fragment; every other
        // header uses the default fragment handling.
        if (header.id == R.id.add_account_header) {
            openSetupBasics();
        } else {
            super.onHeaderClick(header, position);
        }
    }

    /**
     * Tracks the attached account settings fragment and refreshes the options menu.
     */
    @Override
    public void onAttachFragment(final Fragment fragment) {
        super.onAttachFragment(fragment);
        // Only AccountSetupFragment instances get the shared callbacks. invalidateOptionsMenu lets
        // the menu be rebuilt for the newly shown fragment.
        if (fragment instanceof AccountSetupFragment) {
            ((AccountSetupFragment) fragment).setCallbacks(callbacks);
            currentFragment = fragment;
            invalidateOptionsMenu();
        }
    }

    /**
     * Opens the server settings screen for the given account.
     */
    public void openServerSettings(final com.garrobex.dav.provider.contract.Account target) {
        final Intent serverSettings =
                new Intent(this, AccountServerSettings.class);
        // A new SetupData for the target account is passed under the same key that this activity
        // uses for its own saved setupData.
        serverSettings.putExtra("com.garrobex.dav.setupdata",
                new SetupData(3, target));
        startActivity(serverSettings);
    }

    /**
     * Specialization of {@link AccountSetupFragment.FragmentCallbacks}
     * for hosting account settings events.
     */
    private class SettingsCallbacks implements AccountSetupFragment.FragmentCallbacks {
        @Override
        public void onAccountFieldChanged(final com.garrobex.dav.provider.contract.Account account,
                final String key, final Object value) {
            // Each callback forwards to the activity, so fragment events reach header updates,
            // server settings and finishing through this single object.
            AccountSettings.this.onAccountFieldChanged(account, key, value);
        }

        @Override
        public void onServerSettingsRequested(final com.garrobex.dav.provider.contract.Account target) {
            AccountSettings.this.openServerSettings(target);
        }

        @Override
        public void onFinishRequested() {
            AccountSettings.this.finish();
        }
    }

    /**
     * Warns about login problems for an account.
     */
    public static class AccountLoginWarningDialog extends DialogFragment
            implements DialogInterface.OnClickListener {

        // Argument bundle keys
        private final static String accountNameKey = "account_name";
        /**
         * Held only in this field and not in the arguments, so a dialog recreated by the framework
         * has a null reason and shows the plain message.
         */
        private String reason;

        /**
         * Create a dialog for a given account name
         */
        public static AccountLoginWarningDialog
                newInstance(final String accountName, final String reason) {
            final AccountLoginWarningDialog instance = new AccountLoginWarningDialog();
            final Bundle returnValue = new Bundle(1);
            // The account name goes into the arguments, so it survives recreation.
            returnValue.putString(accountNameKey, accountName);
            instance.setArguments(returnValue);
            instance.reason = reason;
            return instance;
        }

        /**
         * {@inheritDoc}
         * @see DialogFragment#onCreateDialog(Bundle)
         */
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {

            final Bundle args = getArguments();
            // getArguments is non-null for instances made by newInstance.
            final String accountName = args.getString(accountNameKey);

            final Context activity = getActivity();
            final Resources resources = activity.getResources();

            final AlertDialog.Builder builder =
                    new AlertDialog.Builder(activity);

            // Setup the dialog
            builder.setTitle(R.string.davservice_account_settings_login_dialog_title);
            builder.setIconAttribute(android.R.attr.alertDialogIcon);
            // With a reason, a custom TextView is used so the text can carry tappable web links.
            // Without one, a plain message naming the account is shown.
            if (reason != null) {
                final TextView text = new TextView(activity);
                final String spelled = resources.getString(
                        R.string.davservice_account_settings_login_dialog_reason_fmt,
                        accountName, reason);

                final SpannableString msgp = new SpannableString(spelled);
                // Linkify only marks web URLs as spans; the LinkMovementMethod set below is what
                // makes them respond to taps.
                Linkify.addLinks(msgp, Linkify.WEB_URLS);
                text.setText(msgp);

                final int size = resources.getDimensionPixelSize(R.dimen.davservice_dialog_text_size);
                // COMPLEX_UNIT_PX is used because getDimensionPixelSize already returns pixels; a
                // scaled unit here would scale the size a second time.
                text.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);

                final Integer pleft = resources.getDimensionPixelSize(R.dimen.davservice_dialog_padding_left);
                final Integer pothers = resources.getDimensionPixelSize(R.dimen.davservice_dialog_padding_other);
                // The left padding has its own dimension, while the top, right and bottom padding
                // share the other value.
                text.setPadding(pleft, pothers, pothers, pothers);
                text.setMovementMethod(LinkMovementMethod.getInstance());

                builder.setView(text);
            } else {
                builder.setMessage(resources.getString(
                        R.string.davservice_account_settings_login_dialog_content_fmt,
                        accountName));
            }
            // Both buttons call onClick; only the negative one also finishes the activity.
            builder.setPositiveButton(R.string.davservice_okay_action, this);
            builder.setNegativeButton(R.string.davservice_cancel_action, this);

            final AlertDialog returnValue = builder.create();

            // Make sure the dialog inherits the theme's accent color
            return DavAccountHelper.tintDialogButtons(returnValue);
        }

        /**
         * {@inheritDoc}
         * @see android.content.DialogInterface.OnClickListener#onClick(DialogInterface, int)
         */
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
            dismiss();
            // The dialog is dismissed in both cases. The negative button also finishes the host
            // activity, closing settings entirely.
            if (which == DialogInterface.BUTTON_NEGATIVE) {
                // Cancelling closes the settings activity
                getActivity().finish();
            }
        }
    }

    /**
     * Simple dialog to warn about unsaved changes and reject returning to the fragment
     * list in this case.
     */
    public static class UnsavedChangesDialog extends DialogFragment {
        /**
         * Argument bundle keys
         */
        private static final String headerKey = "UnsavedChangesDialogFragment.Header";

        /**
         * If <code>true</code> - this dialog appears when the back button is pressed,
         * otherwise when clicking on a header.
         */
        private static final String backKey = "UnsavedChangesDialogFragment.Back";

        static final String TAG = "UnsavedChangesDialogFragment";

        /**
         * Instance creation for use after clicking on a header
         */
        public static UnsavedChangesDialog newHeaderInstance(final int requestedHeader) {
            final UnsavedChangesDialog frag = new UnsavedChangesDialog();
            final Bundle args = new Bundle(1);
            // Stores the requested header position in the arguments.
            args.putInt(headerKey, requestedHeader);
            frag.setArguments(args);
            return frag;
        }

        /**
         * Instance creation for use after pressing "Back".
         */
        public static UnsavedChangesDialog newBackInstance() {
            final UnsavedChangesDialog fragment = new UnsavedChangesDialog();
            final Bundle a = new Bundle(1);
            // Only back instances set this flag, which decides whether confirming leaves the
            // current fragment.
            a.putBoolean(backKey, true);
            fragment.setArguments(a);
            return fragment;
        }

        /**
         * {@inheritDoc}
         * @see android.app.DialogFragment#onCreateDialog(Bundle)
         */
        @Override
        public Dialog onCreateDialog(final Bundle savedInstanceState) {
            // The cast requires the dialog to be hosted by AccountSettings; any other host throws
            // ClassCastException.
            final AccountSettings activity = (AccountSettings) getActivity();
            // For header instances the flag is absent, so getBoolean yields false and confirming
            // only dismisses the dialog.
            final boolean back = getArguments().getBoolean(backKey);

            final AlertDialog myDialog =
                    new AlertDialog.Builder(activity)
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setTitle(android.R.string.dialog_alert_title)
                        .setMessage(R.string.davservice_account_settings_exit_server_settings)
                        .setPositiveButton(
                                R.string.davservice_okay_action,
                                new DialogInterface.OnClickListener() {

                                    /**
                                     * {@inheritDoc}
                                     * @see DialogInterface.OnClickListener#onClick(DialogInterface, int)
                                     */
                                    @Override
                                    public void onClick(final DialogInterface dialog,
                                            final int which) {
                                        // Only the back variant leaves the fragment, through
                                        // clearFragmentAndGoBack, which clears currentFragment and
                                        // calls onBackPressed.
                                        if (back) {
                                            activity.clearFragmentAndGoBack();
                                        }
                                        UnsavedChangesDialog.this.dismiss();
                                    }
                                })
                        .setNegativeButton(
                                activity.getString(R.string.davservice_cancel_action),
                                null)
                        .create();

            // Make sure the dialog inherits the theme's accent color
            return DavAccountHelper.tintDialogButtons(myDialog);
        }
    }

    /**
     * Task for loading and processing list of headers.
     * Pre-requisite is that the account type is set.
     */
    private class HeaderLoader extends AsyncTask<Long, Void, Object[]> {
        @Override
        protected Object[] doInBackground(final Long... params) {
            // Runs off the main thread. No parameters are passed by the callers here, so
            // loadHeaders works from the shared fields.
            return loadHeaders(params);
        }

        @Override
        protected void onPostExecute(final Object[] result) {
            // Runs back on the main thread, where headers may be replaced and the list
            // invalidated.
            applyHeaders(result);
        }

       /**
         * Queries the accounts of the current type and builds a header for each.
         * @param params
         * @return the headers, whether the requested account was found (or none was
         * requested) and the account count; null if not launched from settings
         */
        protected Object[] loadHeaders(final Long... params) {

            // If we're not here for the headers...
            if (!fromSettings) return null;

            // count stays 0 when the query returns no cursor. Example: requested id 5 with rows 3,
            // 4 and 5 and a matching account gives {headers, true, 3}; requested id 9 with the
            // same rows gives {headers, false, 3}, which applyHeaders still shows because the
            // count is not 0.
            int count = 0;
            // The flag starts true when no account was requested. When an id was requested it
            // becomes true only if a row with that id exists and AccountUtils finds an account
            // with that row's email address and the current type.
            boolean mabyePickOnly = requestedAccountId == -1;
            // accountType is the only selection argument, and it is null for launches without
            // fromSettings, which return before reaching this query.
            final String[] params1 = {accountType};
            final Cursor c = getContentResolver()
                    .query(com.garrobex.dav.provider.contract.Account.ACCOUNT_URI, accountQueryColumns,
                            typeSelection, params1, null);
            // Stays null when there is no cursor or no rows. applyHeaders may then store null, and
            // onBuildHeaders shows only the XML headers.
            Header[] returnValue = null;
            if (c != null) {
                try {
                    count = c.getCount();
                    if (count > 0) {
                        // The array is sized to the row count, so index stays within bounds while
                        // the cursor is walked.
                        returnValue = new Header[count];
                        int index = 0;
                        if (c.moveToFirst()) {
                            do {
                                final long id = c.getLong(0);      // id
                                final String summary = c.getString(1);     // email address
                                final String title = c.getString(2);   // description

                                // The check runs only while the flag is false and this row is the
                                // requested one. A failed match leaves the flag false.
                                if (!mabyePickOnly && requestedAccountId == id) {
                                    // Make sure we can actually post the
                                    // requested picker header
                                    mabyePickOnly = AccountUtils
                                            .findEmailAddress(AccountSettings.this,
                                                    summary, accountType) != null;
                                }

                                // Each header opens AccountSetupFragment for its row, with the
                                // description as the title and the email address as the summary.
                                final Header header = new Header();
                                header.id = id;
                                header.title = title;
                                header.summary = summary;
                                header.fragment =
                                        AccountSetupFragment.class.getCanonicalName();
                                header.fragmentArguments =
                                        AccountSetupFragment.buildArguments(id, accountType);

                                // Costs one extra provider query per row to pick the icon.
                                header.iconRes = getAccountIconRes(id);
                                returnValue[index++] = header;
                            } while (c.moveToNext());
                        }
                    } else {
                        // With no accounts of this type, the request is dropped and the flag
                        // forced false, so applyHeaders finishes the activity. This write happens
                        // on the background thread.
                        requestedAccountId = -1;
                        mabyePickOnly = false;
                    }
                } finally {
                    c.close();
                }
            } else {
                // With no cursor, count stays 0 and the flag keeps its initial value, so the
                // activity stays open only when no id was requested.
                Logger.e(CommonLogConfig.LOG_TAG, "%s - null database cursor", Logger.getCallerName());
            }

            // The first element of the return value is the header array.
            // The second is a boolean which is true when no account was requested
            // or the requested account was found, and the
            // third returns the number of managed accounts as it was when the
            // internal cursor was created
            return new Object[] {returnValue, mabyePickOnly, count};
        }

        /**
         * Picks a header icon matching the account's color.
         * @param accountId
         * @return a resource id for the image to use as a header icon
         */
        private int getAccountIconRes(final long accountId) {
            // Stays 0 when the account query returns no row.
            int returnValue = 0;
            final ContentQuery query = AccountUtilities.accountQuery(accountId);
            final Cursor cursor = getContentResolver().query(
                    query.getUri(), query.getProjection(), query.getSelection(), query.getSelectionArgs(),
                    query.getSortOrder());
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // Column 1 of the AccountUtilities projection is read as the account's stored
                    // color integer.
                    returnValue = cursor.getInt(1);
                }
            } finally {
                if (cursor != null) cursor.close();
            }
            final Resources resources = getResources();
            // Compares the stored color with each account color resource in turn and returns the
            // drawable paired with the first equal one. Any unmatched value gives the default
            // account icon.
            return (returnValue == resources.getColor(R.color.davservice_account_blue)) ?
                    R.drawable.ic_account_box_black_24dp_blue
                    :  (returnValue == resources.getColor(R.color.davservice_account_brown)) ?
                            R.drawable.ic_account_box_black_24dp_brown
                            :  (returnValue == resources.getColor(R.color.davservice_account_burnt_yellow)) ?
                                    R.drawable.ic_account_box_black_24dp_burnt_yellow
                                    :  (returnValue == resources.getColor(R.color.davservice_account_crimson_red)) ?
                                            R.drawable.ic_account_box_black_24dp_crimson_red
                                            :  (returnValue == resources.getColor(R.color.davservice_account_cyan)) ?
                                                    R.drawable.ic_account_box_black_24dp_cyan
                                                    :  (returnValue == resources.getColor(R.color.davservice_account_emerald_green)) ?
                                                            R.drawable.ic_account_box_black_24dp_emerald_green
                                                            :  (returnValue == resources.getColor(R.color.davservice_account_fresh_green)) ?
                                                                    R.drawable.ic_account_box_black_24dp_fresh_green
                                                                    :  (returnValue == resources.getColor(R.color.davservice_account_green)) ?
                                                                            R.drawable.ic_account_box_black_24dp_green
                                                                            :  (returnValue == resources.getColor(R.color.davservice_account_hyper_red)) ?
                                                                                    R.drawable.ic_account_box_black_24dp_hyper_red
                                                                                    :  (returnValue == resources.getColor(R.color.davservice_account_indigo)) ?
                                                                                            R.drawable.ic_account_box_black_24dp_indigo
                                                                                            :  (returnValue == resources.getColor(R.color.davservice_account_magenta)) ?
                                                                                                    R.drawable.ic_account_box_black_24dp_magenta
                                                                                                    :  (returnValue == resources.getColor(R.color.davservice_account_orange)) ?
                                                                                                            R.drawable.ic_account_box_black_24dp_orange
                                                                                                            :  (returnValue == resources.getColor(R.color.davservice_account_orange_rust)) ?
                                                                                                                    R.drawable.ic_account_box_black_24dp_orange_rust
                                                                                                                    :  (returnValue == resources.getColor(R.color.davservice_account_purple)) ?
                                                                                                                            R.drawable.ic_account_box_black_24dp_purple
                                                                                                                            :  (returnValue == resources.getColor(R.color.davservice_account_sky_blue)) ?
                                                                                                                                    R.drawable.ic_account_box_black_24dp_sky_blue
                                                                                                                                    :  (returnValue == resources.getColor(R.color.davservice_account_teal)) ?
                                                                                                                                            R.drawable.ic_account_box_black_24dp_teal
                                                                                                                                            : R.drawable.ic_account_box_black_24dp;        }

        /**
         * Apply the computed headers to the top-level ListView.
         * @param result first argument
         */
        protected void applyHeaders(final Object[] result) {
            // Skips a cancelled task and a null result; a null result means the launch did not
            // come from settings.
            if (!isCancelled() && result != null) {
                final Header[] loaded = (Header[]) result[0];
                final boolean mabyePickOnly = ((Boolean) result[1]).booleanValue();
                final int accountCount = ((Integer) result[2]).intValue();
                // The headers are applied when the count is above 0, or when the flag is true,
                // which happens when no id was requested and the query gave no cursor. Zero
                // accounts with a false flag finishes the activity, for example once the last
                // account of this type is gone.
                if (mabyePickOnly || accountCount != 0) {
                    headers = loaded;
                    invalidateHeaders();
                } else {
                    // Exit if nothing was requested and there are no headers to display
                    finish();
                }
            }
        }
    }

    /**
     * Async task for resolving the account id of the account passed in the launch intent
     */
    private class AccountIdResolver extends AsyncTask<Intent, Void, Long> {

        @Override
        protected Long doInBackground(final Intent... params) {
            // Runs off the main thread, with the launch intent as the only parameter.
            return resolveAccountId(params);
        }

        @Override
        protected void onPostExecute(final Long result) {
            // result is never null, because resolveAccountId always returns a boxed value.
            onAccountIdResolved(result.longValue());
        }

        /**
         * Try to resolve a direct account id for the parameters and return it
         * @param params only one arg passed here
         * @return The id of the account passed in the intent, or <code>-1</code>
         */
        protected Long resolveAccountId(final Intent... params) {
            // -1 means not found, and onAccountIdResolved ignores it.
            Long returnValue = Long.valueOf(-1L);
            // Without this parcelable extra, no lookup is made and -1 is returned.
            final Account account = (Account) params[0].getParcelableExtra(accountKey);
            if (account != null) {
                // Looks up the provider row whose email address equals the account name, with -1
                // as the fallback argument. Only a result other than -1 replaces the default.
                final Long resolved = AccountUtils.queryLong(
                        AccountSettings.this, com.garrobex.dav.provider.contract.Account.ACCOUNT_URI,
                        com.garrobex.dav.provider.contract.Account.ID_PROJECTION,
                        emailSelection, new String[]{account.name}, null, 0, Long.valueOf(-1L));
                if (resolved.longValue() != -1L) returnValue = resolved;
            }
            return returnValue.longValue();
        }

        /**
         * Check to see what was resolved. If nothing was found, on to the UI...
         * @param accountId the detected default account (may be <code>-1</code>)
         */
        protected void onAccountIdResolved(final long accountId) {
            // A found id is stored and the headers are invalidated. onBuildHeaders clears the id
            // again once a header with that id is present, and loadHeaders uses it to judge
            // whether the requested account exists.
            if (accountId != -1L && !isCancelled()) {
                requestedAccountId = accountId;
                invalidateHeaders();
            }
        }
    }
}
