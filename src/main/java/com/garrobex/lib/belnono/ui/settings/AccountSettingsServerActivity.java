/*
 * Edits an existing account's server URL, username and password. onCreate reads the stored details
 * into originalDetails and shows a ServerSettingsPage. Pressing save copies the form into
 * editedDetails and then either finishes, when nothing changed, or checks the new settings by
 * adding a progress dialog and a LoginTaskFragment. The task reports back through onLoginResult,
 * which on success writes only the changed fields through AccountHelper and finishes, and
 * otherwise shows an error dialog. Each helper finds the dialog and the task by their fixed tags,
 * so cancelling, pausing or a result all tear down the same pair.
 */
package com.garrobex.lib.belnono.ui.settings;

import app.dialog.LoginTaskFragment;
import app.dialog.ProgressDialogFragment;
import app.dialog.ConfirmDialogFragment;

import belnono.setup.pages.ServerSettingsPage;

import app.base.CompatToolbarActivity;

import app.common.Logger2;

import app.profile.PermissionRequester;

import app.sync.AccountHelper;
import sync.DrawableIds;
import app.sync.LayoutIds;
import app.sync.ResourceIds;
import app.sync.StringIds;
import app.sync.StringResIds;
import app.sync.SyncAdapter;

import app.theme2.ThemeHelper;

import theming.ThemeConfig;
import theming.ThemeManager;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.garrobex.lib.belnono.AccountDetails;
import com.garrobex.lib.belnono.ui.setup.SetupContentFragment;

/**
 * Activity for editing the server settings (URL, username and password) of an existing account.
 */
public class AccountSettingsServerActivity extends CompatToolbarActivity implements SetupContentFragment.ContentListener, DialogInterface.OnCancelListener, LoginTaskFragment.LoginListener {
    /* Fragment tags. */
    private static final String TAG_CONTENT_FRAGMENT = "content-fragment";
    private static final String TAG_ERROR_DIALOG_FRAGMENT = "error-dialog-fragment";
    private static final String TAG_VALIDATE_DIALOG_FRAGMENT = "validate-dialog-fragment";
    private static final String TAG_VALIDATE_TASK_FRAGMENT = "validate-task-fragment";

    private FragmentManager fragmentManager;
    private AccountManager accountManager;
    private Account account;
    /**
     * Set in onCreate. originalDetails holds the stored values; editedDetails starts empty and is
     * filled from the form on each save press.
     */
    private AccountDetails originalDetails, editedDetails;

    /**
     * Null until the options menu is built, which setNavigationEnabled checks for.
     */
    private MenuItem saveMenuItem;

    private String themeFlavour;

    private SetupContentFragment getContentFragment() {
        return (SetupContentFragment)fragmentManager.findFragmentByTag(TAG_CONTENT_FRAGMENT);
    }

    private ProgressDialogFragment getValidateDialog() {
        return (ProgressDialogFragment)fragmentManager.findFragmentByTag(TAG_VALIDATE_DIALOG_FRAGMENT);
    }

    private LoginTaskFragment getValidateTask() {
        return (LoginTaskFragment)fragmentManager.findFragmentByTag(TAG_VALIDATE_TASK_FRAGMENT);
    }

    /**
     * Each lookup may find nothing, so this can be called when no check is running, as onPause and
     * every result do.
     */
    private void dismissValidationUi() {
        DialogFragment dialogFragment = getValidateDialog();
        if (dialogFragment != null) {
            dialogFragment.dismiss();
        }

        LoginTaskFragment taskFragment = getValidateTask();
        if (taskFragment != null) {
            fragmentManager.beginTransaction().remove(taskFragment).commit();
        }
    }

    /**
     * Null-aware equality: (null, null) is true through ==, (null, "a") is false, and ("a", "a")
     * is true through equals.
     */
    private static boolean stringsEqual(String s1, String s2) {
        return s1 == s2 || (s1 != null && s2 != null && s1.equals(s2));
    }

    /**
     * Writes only the fields that differ, so an unchanged password is not rewritten. A URL change
     * stores both the entered URL and the resolved one, which startValidation set and
     * onLoginResult may have upgraded.
     */
    private void applyChanges() {
        if (!stringsEqual(originalDetails.url, editedDetails.url)) {
            AccountHelper.setUrl(accountManager, account, editedDetails.url);
            AccountHelper.setHttpUrl(accountManager, account, editedDetails.resolvedUrl);
            Logger2.info("SettingsServerActivity", "Account URL changed - id=%s", Logger2.hashId("SettingsServerActivity", account.name));
        }

        if (!stringsEqual(originalDetails.username, editedDetails.username)) {
            AccountHelper.setUsername(accountManager, account, editedDetails.username);
            Logger2.info("SettingsServerActivity", "Account username changed - id=%s", Logger2.hashId("SettingsServerActivity", account.name));
        }

        if (!stringsEqual(originalDetails.password, editedDetails.password)) {
            AccountHelper.setPassword(accountManager, account, editedDetails.password);
            Logger2.info("SettingsServerActivity", "Account password changed - id=%s", Logger2.hashId("SettingsServerActivity", account.name));
        }

        // needsCleanup comes from the stored details, not the edits; when it is set, a sync is
        // requested after saving.
        if (originalDetails.needsCleanup) {
            AccountHelper.requestSync(account);
        }
    }

    private void showErrorDialog(int titleId, int messageId) {
        ConfirmDialogFragment.newInstance(titleId, messageId).show(fragmentManager, TAG_ERROR_DIALOG_FRAGMENT);
    }

    private void startValidation() {
        // A changed URL must not already be in use by another account; an unchanged URL skips that
        // check.
        if ((stringsEqual(originalDetails.url, editedDetails.url) || AccountHelper.isUrlUnused(accountManager, editedDetails.url))) {
            if (SyncAdapter.isSyncSupported(this)) {
                // The normalized URL is what the login task contacts and what applyChanges stores
                // as the resolved URL.
                editedDetails.resolvedUrl = SyncAdapter.normalizeUrl(editedDetails.url);

                ProgressDialogFragment dialogFragment = new ProgressDialogFragment();
                LoginTaskFragment taskFragment = LoginTaskFragment.newInstance(editedDetails.resolvedUrl, editedDetails.username, editedDetails.password);

                // The dialog and the task are added in one transaction under fixed tags, so the
                // later lookups find both.
                fragmentManager.beginTransaction().add(dialogFragment, TAG_VALIDATE_DIALOG_FRAGMENT).add(taskFragment, TAG_VALIDATE_TASK_FRAGMENT).commit();
            } else {
                Logger2.info("SettingsServerActivity", "Device is offline");
                showErrorDialog(StringIds.errorOfflineTitle, StringIds.errorOfflineMessage);
            }
        } else {
            Logger2.info("SettingsServerActivity", "Already subscribed");
            showErrorDialog(StringIds.errorSubscribedTitle, StringIds.errorSubscribedMessage);
        }
    }

    @Override
    public void onLoginResult(SyncAdapter.ValidationResult2 result) {
        // The progress UI is torn down first, for every result, so it is gone before any error
        // dialog appears.
        dismissValidationUi();
        switch (result) {
            case SUCCESS_UPGRADE:
                // No break: after the resolved URL is switched to HTTPS, control falls into
                // SUCCESS and saves with that URL.
                editedDetails.resolvedUrl = SyncAdapter.toHttpsUrl(editedDetails.resolvedUrl);
            case SUCCESS:
                applyChanges();
                finish();
                break;

            case ERROR_CONNECT:
                Logger2.error("SettingsServerActivity", "Connection failed");
                showErrorDialog(StringIds.errorConnectTitle, StringIds.errorConnectMessage);
                break;

            case ERROR_AUTHENTICATE_BASIC:
            case ERROR_AUTHENTICATE_DIGEST:
                Logger2.error("SettingsServerActivity", "Authentication failed");
                showErrorDialog(StringIds.errorConnectTitle, StringIds.errorAuthMessage);
                break;

            case ERROR_AUTHENTICATE_UNSUPPORTED:
                Logger2.error("SettingsServerActivity", "Authentication scheme not supported");
                showErrorDialog(StringIds.errorAuthUnsupportedTitle, StringIds.errorAuthUnsupportedMessage);
                break;

            case ERROR_DATA:
                Logger2.error("SettingsServerActivity", "Invalid response data");
                showErrorDialog(StringIds.errorDataTitle, StringIds.errorDataMessage);
                break;

            default:
                // Any other result only removes the progress UI, leaving the form open with no
                // message.
                break;
        }
    }

    @Override
    protected void onSupportActionBarReady(androidx.appcompat.app.ActionBar actionBar) {
        actionBar.setHomeAsUpIndicator(DrawableIds.backIcon);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);

        ThemeHelper.applyFlavourOptions(
                this,
                new ThemeConfig.ThemeConfigBuilder(ThemeManager.getInstance(this).getDefaultFlavour(), StringResIds.summaryStringId).build(),
                new ThemeConfig.ThemeConfigBuilder(ThemeManager.getInstance(this).getAlternateFlavour(), StringResIds.messageStringId).build(),
                new ThemeConfig.ThemeConfigBuilder(getResources().getString(StringIds.themeFlavourName), StringResIds.summaryStringId).setAlternateResId(StringResIds.messageStringId).build()
        );
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Cancel the authentication task.
        LoginTaskFragment loginTask = getValidateTask();
        if (loginTask != null) {
            loginTask.cancelTask();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Resolved before super.onCreate so that setTheme sees it, with the saved value coming
        // back through savedInstanceState.
        themeFlavour = ThemeHelper.resolveThemeFlavour(this, savedInstanceState, null);
        super.onCreate(savedInstanceState);

        // Returns before the fields are set, so a refused check leaves fragmentManager and both
        // detail objects null while the activity finishes.
        if (!PermissionRequester.requestPermissionIfNeeded(this)) {
            finish();
            return;
        }

        setContentView(LayoutIds.accountServerLayout);

        fragmentManager = getFragmentManager();
        accountManager = AccountManager.get(this);

        // A missing extra leaves account null.
        account = getIntent().getParcelableExtra("account");

        // Re-read on every creation, so a recreated activity compares the form against the stored
        // values.
        originalDetails = AccountHelper.readAccountDetails(accountManager, account);
        editedDetails = new AccountDetails();

        if (savedInstanceState == null) {
            // Added only on first creation; after recreation the fragment manager restores the
            // page with its own state.
            ServerSettingsPage fragment = ServerSettingsPage.newInstance(originalDetails, true);
            getFragmentManager().beginTransaction().replace(ResourceIds.contentContainer, fragment, TAG_CONTENT_FRAGMENT).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Cleared first, so rebuilding the menu does not add a second save item.
        menu.clear();

        saveMenuItem = menu.add(StringIds.save);
        saveMenuItem.setIcon(DrawableIds.saveIcon);
        saveMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        saveMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Focus moves to the scroll view before the form is read, so no input field is
                // still focused when its value is bound.
                findViewById(ResourceIds.scrollView).requestFocus();
                getContentFragment().bindAccountDetails(editedDetails);

                // If no changes, then exit early.
                if (stringsEqual(originalDetails.url, editedDetails.url) && stringsEqual(originalDetails.username, editedDetails.username) && stringsEqual(originalDetails.password, editedDetails.password)) {
                    finish();
                } else {
                    startValidation();
                }

                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Leaving the screen abandons any running check, so the user must press save again.
        dismissValidationUi();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        String flavour = themeFlavour;
        if (flavour != null) {
            outState.putString("com.garrobex.theming.extra.THEME_FLAVOUR", flavour);
        }
    }

    @Override
    public void setTheme(int resid) {
        super.setTheme(ThemeHelper.resolveThemeResId(this, themeFlavour));
    }

    /**
     * Called by the content fragment through ContentListener; a call made before the menu exists
     * is ignored.
     */
    @Override
    public void setNavigationEnabled(boolean enabled) {
        if (saveMenuItem != null) {
            saveMenuItem.setEnabled(enabled);
        }
    }

    @Override
    public void onLoginCancelled() {
        // Same teardown as a result, but nothing is applied and the form stays open.
        dismissValidationUi();
    }
}
