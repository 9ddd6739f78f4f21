/*
 * Runs a multi-page wizard that checks a calendar server URL and login, then creates, names and
 * configures a synced account with its own calendar. Each page is a content fragment paired with a
 * buttons fragment. The current step is never stored; it is read back from the class of the
 * content fragment, so page swaps run at once. All pages read and write one shared AccountDetails
 * object, which is bound from the visible page before each move. Validation runs in a headless
 * login fragment under a progress dialog and reports back through onLoginResult, which chooses the
 * next page or an error dialog.
 */
package com.garrobex.lib.belnono.ui.setup;

import app.sync.AccountHelper;
import app.sync.CalendarWriter;
import app.sync.LayoutIds;
import app.sync.ResourceIds;
import app.sync.StringIds;
import sync.StyleIds;
import app.sync.SyncAdapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import app.common.Logger2;

import app.dialog.ConfirmDialogFragment;
import app.dialog.LoginTaskFragment;
import app.dialog.ProgressDialogFragment;

import app.account.setup.AppRestrictions;
import app.preferences.AuthenticatorActivity;
import app.profile.PermissionRequester;
import app.theme2.ThemeHelper;

import com.garrobex.lib.belnono.AccountDetails;

import theming.ThemeConfig;
import theming.ThemeManager;

import java.net.URI;
import java.net.URISyntaxException;

import belnono.setup.pages.AccountNamePage;
import belnono.setup.pages.CredentialsPage;
import belnono.setup.pages.ServerSettingsPage;
import belnono.setup.pages.ServerUrlPage;
import belnono.setup.pages.SyncIntervalPage;

/**
 * Serves as the listener for both page fragments, the login task and dialog cancellation; the
 * fragments cast this host to their listener interfaces when attached.
 */
public class AccountSetupActivity extends AuthenticatorActivity implements SetupContentFragment.ContentListener,
        SetupButtonsFragment.ButtonsListener, DialogInterface.OnCancelListener,
        LoginTaskFragment.LoginListener {
    private static final String LOG_TAG = "AccountSetupActivity";

    /**
     * Shared wizard data that every page binds into; it is kept across recreation through the
     * saved state bundle.
     */
    private AccountDetails accountDetails;
    private AccountManager accountManager;
    private FragmentManager fragmentManager;
    /**
     * Null until createAccount succeeds; after that it is the account that renaming and settings
     * act on.
     */
    private Account account;

    private String themeFlavour;

    /**
     * Runs when the asynchronous account rename finishes. It reads the account field at that
     * moment, which renameAccount has already set to the renamed account.
     */
    AccountManagerCallback<Account> accountCallback = new AccountManagerCallback<Account>() {
        @Override
        public void run(AccountManagerFuture<Account> future) {
            CalendarWriter.validateCalendar(getContentResolver(), getApplicationContext(),
                    account);
        }
    };

    /**
     * Called from the options page. It names and creates the account, then its calendar, and
     * returns true only when both exist.
     */
    private boolean createAccount() {
        accountDetails.name = buildAccountName();

        // Create a new account
        account = AccountHelper.createAccount(accountManager, accountDetails);

        if (account == null) {
            Logger2.error(LOG_TAG, "Failed to create account");
            showErrorDialog(StringIds.errorAccountTitle, StringIds.errorAccountMessage);
            return false;
        }

        CalendarWriter fcCalendarWriter = new CalendarWriter();

        // A calendarId of -1 means the calendar could not be created.
        long calendarId = fcCalendarWriter.createCalendar(getContentResolver(), this, account);
        // lastSyncTime holds the calendar id here; renameAccount later passes it to
        // renameCalendar.
        accountDetails.lastSyncTime = calendarId;
        if (calendarId != -1) {
            // Store the calendar id on the account
            AccountHelper.setAccountId(accountManager, account, calendarId);
            Logger2.info(LOG_TAG, "Account created - id=%s", Logger2.sanitize(LOG_TAG, account.name));
            Intent result = new Intent();
            result.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            // The account name and type go into the authenticator result bundle and also into the
            // activity result.
            setResultBundle(result.getExtras());
            setResult(Activity.RESULT_OK, result);
            return true;
        } else {
            // Removing the account when the calendar fails means no account is left without a
            // calendar, and the user can retry from the error dialog.
            AccountHelper.removeAccount(accountManager, account);
            Logger2.error(LOG_TAG, "Failed to create calendar");
            showErrorDialog(StringIds.errorAccountTitle, StringIds.errorAccountMessage);
            return false;
        }
    }

    private SetupButtonsFragment getButtonsFragment() {
        return (SetupButtonsFragment) fragmentManager.findFragmentByTag("buttons-fragment");
    }

    private SetupContentFragment getContentFragment() {
        return (SetupContentFragment) fragmentManager.findFragmentByTag("content-fragment");
    }

    private String buildAccountName() {
        try {
            String host = new URI(accountDetails.resolvedUrl).getHost();
            if (accountDetails.username != null) {
                host = accountDetails.username + "@" + host;
            }

            int suffixNum = 2;
            String baseName = host;
            while (!AccountHelper.isAccountNameUnused(accountManager, host)) {
                host = baseName + " (" + suffixNum + ")";
                ++suffixNum;
            }

            return host;
        } catch (URISyntaxException e) {
            // resolvedUrl was set by startValidation before the login check, so a parse failure
            // here is raised as an illegal state rather than shown to the user.
            throw new IllegalStateException("Malformed account URL");
        }
    }

    private ProgressDialogFragment getValidateDialogFragment() {
        return (ProgressDialogFragment) fragmentManager.findFragmentByTag("validate-dialog-fragment");
    }

    /**
     * Infers the step from the content fragment's class. Any other fragment, or none, throws, so
     * callers need a page to be showing.
     */
    private SetupState getCurrentState() {
        SetupContentFragment contentFragment = getContentFragment();

        if (contentFragment instanceof ServerUrlPage) {
            return SetupState.STATE_URL;
        } else if (contentFragment instanceof CredentialsPage) {
            return SetupState.STATE_CREDENTIALS;
        } else if (contentFragment instanceof ServerSettingsPage) {
            return SetupState.STATE_MANUAL_SETUP;
        } else if (contentFragment instanceof SyncIntervalPage) {
            return SetupState.STATE_OPTIONS;
        } else if (contentFragment instanceof AccountNamePage) {
            return SetupState.STATE_NAME;
        }

        throw new IllegalStateException("Unknown state");
    }

    private LoginTaskFragment getValidateTaskFragment() {
        return (LoginTaskFragment) fragmentManager.findFragmentByTag("validate-task-fragment");
    }

    /**
     * Closes the progress dialog and removes the login task fragment, which abandons any
     * validation still running.
     */
    private void dismissDialogs() {
        DialogFragment progressDialog = getValidateDialogFragment();
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        LoginTaskFragment workTask = getValidateTaskFragment();
        if (workTask != null) {
            fragmentManager.beginTransaction().remove(workTask).commit();
        }
    }

    /**
     * Acts only when the name page changed the name. The calendar is renamed first, using the
     * stored calendar id. If that fails, the account keeps its old name and an error is shown.
     */
    private boolean renameAccount() {
        if (!accountDetails.name.equals(account.name)) {
            // Rename calendar
            if (!CalendarWriter.renameCalendar(getContentResolver(), account, accountDetails.lastSyncTime,
                    accountDetails.name)) {
                Logger2.error(LOG_TAG, "Failed to rename calendar: %s",
                        Logger2.sanitize(LOG_TAG, accountDetails.name));
                showErrorDialog(StringIds.errorAccountTitle, StringIds.errorAccountMessage);
                return false;
            }

            // Rename account
            AccountHelper.renameAccount(accountManager, account, accountDetails.name, accountCallback);
            Logger2.info(LOG_TAG, "Account renamed - from=%s, to=%s",
                    Logger2.sanitize(LOG_TAG, account.name), Logger2.sanitize(LOG_TAG, accountDetails.name));

            // The account manager rename finishes later, so the local Account is rebuilt with the
            // new name at once for applyAccountSettings.
            account = new Account(accountDetails.name, account.type);

            // Indicate the change in the result bundle
            Intent result = new Intent();
            result.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
            result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
            setResultBundle(result.getExtras());
        }
        return true;
    }

    /**
     * needsCleanup turns auto-sync on or off, and a first sync is requested only when it is true.
     */
    private void applyAccountSettings() {
        AccountHelper.setAutoSyncEnabled(account, accountDetails.needsCleanup);

        AccountHelper.setSyncInterval(account, accountDetails.syncInterval);

        if (accountDetails.needsCleanup) {
            // Kick off the first sync
            AccountHelper.requestSync(account);
        }
    }

    /**
     * The URL page is the root of the back stack and every later page is pushed onto it.
     * popBackStack therefore returns to the previous page, and Back on the URL page leaves the
     * activity.
     */
    private void showFragments(SetupState newState, SetupContentFragment contentFragment,
                               SetupButtonsFragment buttonsFragment) {
        FragmentTransaction trans = fragmentManager.beginTransaction();
        trans.replace(ResourceIds.contentFragmentContainer, contentFragment, "content-fragment");
        trans.replace(ResourceIds.buttonsFragmentContainer, buttonsFragment, "buttons-fragment");
        if (newState != SetupState.STATE_URL) {
            trans.addToBackStack(null);
        }

        trans.commit();

        // Execute the transaction right away so the new state is retrievable
        fragmentManager.executePendingTransactions();
    }

    /**
     * Pairs each step with its page and button layout: the URL page has its own buttons, the name
     * page a finish button, and the other pages previous and next.
     */
    private void showState(SetupState newState) {
        SetupContentFragment contentFragment;
        SetupButtonsFragment buttonsFragment;

        switch (newState) {
            case STATE_URL:
                contentFragment = ServerUrlPage.newInstance(accountDetails);
                buttonsFragment = SetupButtonsFragment.newInstance(LayoutIds.setupButtonsUrl);
                break;
            case STATE_CREDENTIALS:
                contentFragment = CredentialsPage.newInstance(accountDetails);
                buttonsFragment = SetupButtonsFragment.newInstance(LayoutIds.setupButtonsPrevNext);
                break;
            case STATE_MANUAL_SETUP:
                contentFragment = ServerSettingsPage.newInstance(accountDetails, false);
                buttonsFragment = SetupButtonsFragment.newInstance(LayoutIds.setupButtonsPrevNext);
                break;
            case STATE_OPTIONS:
                contentFragment = SyncIntervalPage.newInstance(accountDetails);
                buttonsFragment = SetupButtonsFragment.newInstance(LayoutIds.setupButtonsPrevNext);
                break;
            case STATE_NAME:
                contentFragment = AccountNamePage.newInstance(accountDetails);
                buttonsFragment = SetupButtonsFragment.newInstance(LayoutIds.setupButtonsFinish);
                break;
            default:
                contentFragment = null;
                buttonsFragment = null;
        }

        showFragments(newState, contentFragment, buttonsFragment);
    }

    /**
     * Used for every failure in the wizard, from the offline check to account creation.
     */
    private void showErrorDialog(int title, int message) {
        DialogInterface.OnClickListener onDismiss = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // On dismissal the wizard moves to manual server settings unless it is already
                // there, then the page now showing retries. showFragments runs its transaction at
                // once, so getContentFragment already returns the new page.
                if (getCurrentState() != SetupState.STATE_MANUAL_SETUP) {
                    showState(SetupState.STATE_MANUAL_SETUP);
                }

                getContentFragment().onRetry();
            }
        };

        ConfirmDialogFragment dialogFragment =
                ConfirmDialogFragment.newInstanceWithListener(title, message, onDismiss);
        dialogFragment.show(fragmentManager, "error-dialog-fragment");
    }

    /**
     * Checks connectivity, normalizes the entered URL into resolvedUrl, then starts the login
     * check. The progress dialog and task fragment are added in one transaction. The task reports
     * to onLoginResult, and cancelling the dialog reaches onCancel.
     */
    private void startValidation() {
        // Check for valid connectivity
        if (!SyncAdapter.isSyncSupported(this)) {
            Logger2.info(LOG_TAG, "Device is offline");
            showErrorDialog(StringIds.errorOfflineTitle, StringIds.errorOfflineMessage);
            return;
        }

        accountDetails.resolvedUrl = SyncAdapter.normalizeUrl(accountDetails.url);

        ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
        LoginTaskFragment loginFragment
                = LoginTaskFragment.newInstance(accountDetails.resolvedUrl, accountDetails.username,
                accountDetails.password);

        FragmentTransaction trans = fragmentManager.beginTransaction();
        trans.add(dialogFragment, "validate-dialog-fragment");
        trans.add(loginFragment, "validate-task-fragment");
        trans.commit();
    }

    /**
     * Every result first closes the dialog and the task. Success moves to the options page;
     * SUCCESS_UPGRADE also rewrites resolvedUrl to its https form first.
     */
    @Override
    public void onLoginResult(SyncAdapter.ValidationResult2 result) {
        dismissDialogs();

        switch (result) {
            case SUCCESS:
            case SUCCESS_UPGRADE:
                if (result == SyncAdapter.ValidationResult2.SUCCESS_UPGRADE) {
                    accountDetails.resolvedUrl = SyncAdapter.toHttpsUrl(accountDetails.resolvedUrl);
                }
                showState(SetupState.STATE_OPTIONS);
                break;
            case ERROR_AUTHENTICATE_DIGEST:
            case ERROR_AUTHENTICATE_BASIC:
                // An authentication challenge on the URL page leads to the credentials page. The
                // same challenge after credentials were entered means they were rejected.
                if (getCurrentState() == SetupState.STATE_URL) {
                    // Authentication required: resolve credentials
                    showState(SetupState.STATE_CREDENTIALS);
                } else {
                    Logger2.error(LOG_TAG, "Authentication failed");
                    showErrorDialog(StringIds.errorConnectTitle, StringIds.errorAuthMessage);
                }
                break;
            case ERROR_AUTHENTICATE_UNSUPPORTED:
                Logger2.error(LOG_TAG, "Authentication scheme not supported");
                showErrorDialog(StringIds.errorAuthUnsupportedTitle, StringIds.errorAuthUnsupportedMessage);
                break;
            case ERROR_CONNECT:
                Logger2.error(LOG_TAG, "Connection failed");
                showErrorDialog(StringIds.errorConnectTitle, StringIds.errorConnectMessage);
                break;
            case ERROR_DATA:
                Logger2.error(LOG_TAG, "Invalid response data");
                showErrorDialog(StringIds.errorDataTitle, StringIds.errorDataMessage);
                break;
        }
    }

    @Override
    protected void onSupportActionBarReady(androidx.appcompat.app.ActionBar actionBar) {
        actionBar.setDisplayShowHomeEnabled(false);
    }

    /**
     * Registers three theme configurations (default flavour, alternate flavour, and the flavour
     * named in resources) as the base context is attached.
     */
    @Override
    protected void attachBaseContext(Context context) {
        super.attachBaseContext(context);

        // Theming support
        ThemeHelper.applyFlavourOptions(this, new ThemeConfig.ThemeConfigBuilder(ThemeManager.getInstance(this).getDefaultFlavour(), StyleIds.primaryTheme).build(), new ThemeConfig.ThemeConfigBuilder(ThemeManager.getInstance(this).getAlternateFlavour(), StyleIds.secondaryTheme).build(), new ThemeConfig.ThemeConfigBuilder(getResources().getString(StringIds.themeFlavourName), StyleIds.primaryTheme).setAlternateResId(StyleIds.secondaryTheme).build());
    }

    /**
     * Copies the visible page's input into accountDetails first, so every branch sees the current
     * values.
     */
    @Override
    public void onNext() {
        SetupContentFragment contentFragment = getContentFragment();
        View focusedView = findViewById(ResourceIds.focusHolder);

        contentFragment.bindAccountDetails(accountDetails);
        switch (getCurrentState()) {
            case STATE_URL:
            case STATE_MANUAL_SETUP:
                focusedView.requestFocus();
                // A URL already used by an existing account stops here. Otherwise control falls
                // through into the credentials case and starts validation.
                if (!AccountHelper.isUrlUnused(accountManager, accountDetails.url)) {
                    Logger2.info(LOG_TAG, "Already subscribed");
                    showErrorDialog(StringIds.errorSubscribedTitle, StringIds.errorSubscribedMessage);
                    break;
                }
            case STATE_CREDENTIALS:
                focusedView.requestFocus();
                startValidation();
                break;
            case STATE_OPTIONS:
                // The account is created on the options page, before the name page, so the name
                // page can only rename it.
                if (createAccount()) {
                    showState(SetupState.STATE_NAME);
                }
                break;
            case STATE_NAME:
                // Settings are applied and the activity finishes only after a successful rename.
                if (renameAccount()) {
                    applyAccountSettings();
                    finish();
                }
                break;
        }
    }

    /**
     * Binds the page's input, then steps back. On the credentials, manual setup and options pages
     * this pops one step. On the URL page, Previous opens manual server settings, pushed on the
     * back stack. The name page has no case here.
     */
    @Override
    public void onPrevious() {
        getContentFragment().bindAccountDetails(accountDetails);
        switch (getCurrentState()) {
            case STATE_CREDENTIALS:
                fragmentManager.popBackStack();
                break;
            case STATE_MANUAL_SETUP:
                fragmentManager.popBackStack();
                break;
            case STATE_URL:
                showState(SetupState.STATE_MANUAL_SETUP);
                break;
            case STATE_OPTIONS:
                fragmentManager.popBackStack();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // On the name page the account already exists, so Back keeps the generated name, applies
        // the settings and finishes instead of returning to the options page.
        if (getCurrentState() == SetupState.STATE_NAME) {
            applyAccountSettings();
            finish();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Cancelling the progress dialog cancels the running login task, if there is one.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        LoginTaskFragment loginFragment = getValidateTaskFragment();
        if (loginFragment != null) {
            loginFragment.cancelTask();
        }
    }

    /**
     * themeFlavour is resolved before super.onCreate so that setTheme, which reads it, has it
     * ready. The activity finishes at once if the required permissions are missing or further
     * accounts are not allowed.
     */
    @Override
    public void onCreate(Bundle savedState) {
        themeFlavour = ThemeHelper.resolveThemeFlavour(this, savedState, null);

        super.onCreate(savedState);

        if (!PermissionRequester.requestPermissionIfNeeded(this)) {
            finish();
            return;
        }

        // Apply additional account restrictions
        if (!AppRestrictions.checkAdditionalAccountsAllowed(this)) {
            finish();
            return;
        }

        fragmentManager = getFragmentManager();
        accountManager = AccountManager.get(this);

        setContentView(LayoutIds.activityAccountSetup);

        // On recreation the fragment manager restores the pages itself, so only the data is
        // reloaded and no page is shown again.
        if (savedState != null) {
            accountDetails = savedState.getParcelable("account-details");
            account = savedState.getParcelable("account");
        } else {
            accountDetails = new AccountDetails();

            Uri launchUri = getIntent().getData();
            if (launchUri != null) {
                // A launch Uri prefills the server URL on the first page.
                accountDetails.url = launchUri.toString();
            }

            showState(SetupState.STATE_URL);
        }
    }

    /**
     * Pausing ends validation because the dialog and task are removed; the user must press Next
     * again.
     */
    @Override
    public void onPause() {
        super.onPause();

        dismissDialogs();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("account-details", accountDetails);
        outState.putParcelable("account", account);

        // Save the active theme flavour
        if (themeFlavour != null) {
            outState.putString("com.garrobex.theming.extra.THEME_FLAVOUR", themeFlavour);
        }
    }

    /**
     * The requested id is replaced by the theme resolved from the stored flavour.
     */
    @Override
    public void setTheme(int resid) {
        resid = ThemeHelper.resolveThemeResId(this, themeFlavour);
        super.setTheme(resid);
    }

    /**
     * Pages call this through notifyNavigationEnabled. Only the URL page toggles Previous as well
     * as Next, because its Previous button opens manual setup.
     */
    @Override
    public void setNavigationEnabled(boolean enabled) {
        SetupButtonsFragment buttonsFragment = getButtonsFragment();
        switch (getCurrentState()) {
            case STATE_OPTIONS:
            case STATE_NAME:
            case STATE_CREDENTIALS:
            case STATE_MANUAL_SETUP:
                buttonsFragment.setNextEnabled(enabled);
                break;
            case STATE_URL:
                buttonsFragment.setPreviousEnabled(enabled);
                buttonsFragment.setNextEnabled(enabled);
                break;
        }
    }

    /**
     * The task reports its own cancellation, so only the dialog and the task fragment need
     * removing.
     */
    @Override
    public void onLoginCancelled() {
        dismissDialogs();
    }

    /**
     * Wizard steps. No field holds one; getCurrentState derives the step each time.
     */
    private enum SetupState {
        STATE_URL,
        STATE_CREDENTIALS,
        STATE_MANUAL_SETUP,
        STATE_OPTIONS,
        STATE_NAME
    }
}
