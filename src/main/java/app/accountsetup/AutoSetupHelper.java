/*
 * Drives the account-setup screens without user input. Each autoFill method checks that its
 * context is the expected screen and that isAutomationAllowed passes, writes values from an
 * AutoSetupData into that screen's widgets, and clicks a button as a user would. Only
 * autoFillBasics creates the AutoSetupData, from the launching intent, and stores it in SetupData.
 * The other methods read it back from there and do nothing when it is absent or invalid.
 * fillDefaultServer touches no view and only completes the stored data with the account's host.
 */
package app.accountsetup;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.text.TextUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import app.common.Logger2;

import app.device2.BuildFlags;

import app.ids4.IdRes;
import app.ids4.ResourceIdsB;

import com.garrobex.dav.account.activity.setup.AccountSetupBasics;
import com.garrobex.dav.account.activity.setup.AccountSetupCredentials;
import com.garrobex.dav.account.activity.setup.AccountSetupNames;
import com.garrobex.dav.account.activity.setup.AccountSetupOptions;
import com.garrobex.dav.account.activity.setup.AccountSetupServer;
import com.garrobex.dav.account.activity.setup.AutoSetupData;
import com.garrobex.dav.account.activity.setup.SetupData;
import com.garrobex.dav.account.view.PasswordField;

import app.account.setup.ViewUtils;

/**
 * Contains helper methods used for automated account creation purposes.
 * 
 */
public final class AutoSetupHelper {
    /**
     * When true, isAutomationAllowed skips the permission and test-harness checks; while false,
     * only one of those two can allow automation.
     */
    private static final Boolean allowTestBypass = false;

    /**
     * First step of automation: parses the launching intent, stores the result in SetupData for
     * the later screens, puts the email into the address field and clicks a button. It returns
     * without storing anything when the context is another screen, automation is not allowed or
     * the intent data is invalid.
     */
    public static void autoFillBasics(Context context) {
        // Callers pass a plain Context, so a call from the wrong screen returns here instead of
        // failing the cast below.
        if (!(context instanceof AccountSetupBasics)) {
            return;
        }
        final AccountSetupBasics basics = (AccountSetupBasics) context;
        final SetupData setupData = basics.getSetupData();

        // The gate runs before the intent is parsed, so extras from a caller that fails it are
        // never read or stored.
        if (!isAutomationAllowed(context, setupData)) {
            return;
        }

        final Intent intent = basics.getIntent();
        final AutoSetupData autoSetupData = new AutoSetupData(intent);
        if (!autoSetupData.isValid()) {
            return;
        }
        // Stored before any widget is touched, so the screens that follow can read it through
        // getAutoSetupData.
        setupData.setAutoSetupData(autoSetupData);
        if (setupData.getUsername() == null || setupData.getAccount().getAccountType() == null) {
            setupData.setUsername(autoSetupData.getAccountType());
            setupData.getAccount().setAccountType(autoSetupData
                    .getAccountType());
        }
        final EditText emailField = ViewUtils.findViewInActivity(basics, IdRes.addressField);

        final Button forwardButton = ViewUtils.findViewInActivity(basics, IdRes.okButton);

        final Button manualButton = ViewUtils.findViewInActivity(basics, IdRes.nextButton);

        emailField.setText(autoSetupData.getEmail());

        // Without incoming settings the okButton view is clicked; with them the nextButton view is
        // clicked instead.
        if (!autoSetupData.hasIncoming()) {
            forwardButton.performClick();
        }
        else {
            manualButton.performClick();
        }
    }

    /**
     * Reuses the data stored by autoFillBasics: writes its password into the screen's password
     * field and clicks OK. Without valid stored data the screen is left to the user.
     */
    public static void autoFillCredentials(Context context) {
        if (!(context instanceof AccountSetupCredentials)) {
            return;
        }
        final AccountSetupCredentials credentials = (AccountSetupCredentials) context;
        final SetupData setupData = credentials.getSetupData();

        if (!isAutomationAllowed(context, setupData)) {
            return;
        }

        final AutoSetupData autoSetupData = setupData.getAutoSetupData();
        if (autoSetupData != null && autoSetupData.isValid()) {
            if (setupData.getUsername() == null || setupData.getAccount().getAccountType() == null) {
                setupData.setUsername(autoSetupData.getAccountType());
                setupData.getAccount().setAccountType(autoSetupData
                        .getAccountType());
            }
            // Set the password field to the password value provided and press
            // forward.
            final PasswordField passwordField = ViewUtils.findViewInActivity(credentials,
                    IdRes.passwordField);

            // The text goes into the EditText held by PasswordField, not into the composite view
            // itself.
            passwordField.getPasswordEditText()
                    .setText(autoSetupData.getPassword());
            // performClick runs the button's registered click listener, the same code a tap would
            // run.
            ViewUtils.<Button> findViewInActivity(credentials, IdRes.okButton)
                    .performClick();
        }
    }

    /**
     * Puts the stored display name into the name field and clicks OK; without valid stored data
     * this does nothing.
     */
    public static void autoFillNames(Context context) {
        if (!(context instanceof AccountSetupNames)) {
            return;
        }
        final AccountSetupNames names = (AccountSetupNames) context;
        final SetupData setupData = names.getSetupData();

        if (!isAutomationAllowed(context, setupData)) {
            return;
        }

        final AutoSetupData autoSetupData = setupData.getAutoSetupData();
        if (autoSetupData != null && autoSetupData.isValid()) {
            if (setupData.getUsername() == null || setupData.getAccount().getAccountType() == null) {
                setupData.setUsername(autoSetupData.getAccountType());
                setupData.getAccount().setAccountType(autoSetupData
                        .getAccountType());
            }
            // Set the display name field to the value provided and press
            // forward.
            final EditText displayName = ViewUtils.findViewInActivity(names,
                    IdRes.nameField);
            displayName.setText(autoSetupData.getDisplayName());

            ViewUtils.<Button> findViewInActivity(names, IdRes.okButton).performClick();
        }
    }

    /**
     * Sets two spinners and two checkboxes from the stored data, then clicks OK. A spinner whose
     * value is -100 keeps its current item, while both checkboxes are set whenever the data is
     * valid.
     */
    public static void autoFillOptions(Context context) {
        if (!(context instanceof AccountSetupOptions)) {
            return;
        }
        final AccountSetupOptions options = (AccountSetupOptions) context;
        final SetupData setupData = options.getSetupData();

        if (!isAutomationAllowed(context, setupData)) {
            return;
        }

        final AutoSetupData autoSetupData = setupData.getAutoSetupData();
        if (autoSetupData != null && autoSetupData.isValid()) {
            if (setupData.getUsername() == null || setupData.getAccount().getAccountType() == null) {
                setupData.setUsername(autoSetupData.getAccountType());
                setupData.getAccount().setAccountType(autoSetupData
                        .getAccountType());
            }
            final Resources r = options.getResources();
            // Setting sync frequency.
            if (autoSetupData.getSyncFrequency() != -100) {
                // The resource array gives one int per spinner position, and the item whose array
                // value equals the frequency is selected. With array values {5, 15, 30} and
                // frequency 15, position 1 is chosen; with no match the selection stays as it was.
                final TypedArray syncValues = r
                        .obtainTypedArray(ResourceIdsB.firstId);
                final Spinner syncFrequency = ViewUtils.findViewInActivity(options,
                        IdRes.syncInterval);
                SpinnerItem.selectItemByArrayValue(syncFrequency,
                        syncValues,
                        autoSetupData.getSyncFrequency());
                // recycle hands the TypedArray back to the framework, so it must come after
                // selectItemByArrayValue has read from it.
                syncValues.recycle();
            }
            // Setting sync window
            if (autoSetupData.getSyncWindow() != -100) {
                // Same matching as above for the sync window, against the second resource array
                // and the calendarSync spinner.
                final TypedArray syncValues = r
                        .obtainTypedArray(ResourceIdsB.secondId);
                final Spinner syncFrequency = ViewUtils.findViewInActivity(options,
                        IdRes.calendarSync);
                SpinnerItem.selectItemByArrayValue(syncFrequency,
                        syncValues,
                        autoSetupData.getSyncWindow());
                syncValues.recycle();
            }
            // Setting checkbox.
            ViewUtils.<CheckBox> findViewInActivity(options, IdRes.draterixCheckBox).setChecked(autoSetupData.isContactsSyncEnabled());
            ViewUtils.<CheckBox> findViewInActivity(options, IdRes.caldavCheckBox)
                    .setChecked(autoSetupData.isCalendarSyncEnabled());
            ViewUtils.<Button> findViewInActivity(options, IdRes.okButton).performClick();
        }
    }

    /**
     * Fills username, password, server and port only where the data has a value, so fields without
     * one keep what the screen already shows. The security spinner is always set, then OK is
     * clicked.
     */
    public static void autoFillServer(Context context) {
        if (!(context instanceof AccountSetupServer)) {
            return;
        }

        final AccountSetupServer server = (AccountSetupServer) context;
        final SetupData setupData = server.getSetupData();

        if (!isAutomationAllowed(context, setupData)) {
            return;
        }

        final AutoSetupData autoSetupData = setupData.getAutoSetupData();
        if (autoSetupData != null && autoSetupData.isValid()) {
            if (setupData.getUsername() == null || setupData.getAccount().getAccountType() == null) {
                setupData.setUsername(autoSetupData.getAccountType());
                setupData.getAccount().setAccountType(autoSetupData
                        .getAccountType());
            }

            // Only null is skipped here; an empty string still overwrites the field.
            if (autoSetupData.getUsername() != null) {
                ViewUtils.<EditText> findViewInActivity(server, IdRes.EMAIL)
                        .setText(autoSetupData.getUsername());
            }

            if (autoSetupData.getPassword() != null) {
                ViewUtils.<PasswordField> findViewInActivity(server, IdRes.passwordField)
                        .getPasswordEditText().setText(autoSetupData.getPassword());
            }
            if (autoSetupData.getServerAddress() != null) {
                ViewUtils.<EditText> findViewInActivity(server, IdRes.SERVER)
                        .setText(autoSetupData.getServerAddress());
            }

            // A port of -1 leaves the field alone; any other value is written as decimal text, so
            // 8443 becomes "8443".
            if (autoSetupData.getPort() != -1) {
                ViewUtils.<EditText> findViewInActivity(server, IdRes.PORT)
                        .setText(Integer.toString(
                                autoSetupData.getPort()));
            }

            // The spinner holds SpinnerItem entries, and the one whose value equals the flags with
            // the 4 bit cleared is selected. Flags 6 select the item valued 2 and flags 1 select
            // 1. The match uses equals on an autoboxed Integer, so item values must be Integers.
            final Spinner securitySpinner = ViewUtils.findViewInActivity(server,
                    IdRes.PROTOCOL);

            // The listener is removed first so that the selection made below does not fire the
            // screen's item-selected handling.
            securitySpinner.setOnItemSelectedListener(null);
            // Setting the security type.
            SpinnerItem.selectItemByValue(securitySpinner,
                    autoSetupData.getFlags()
                            & ~4);
            // This should submit to the next
            ViewUtils.<Button> findViewInActivity(server, IdRes.okButton).performClick();
        }
    }

    /**
     * On the first screen, which reads the launching intent, true when the app that started it
     * for a result holds the internal permission. The later screens are started by this app
     * itself with the data the first screen took, so there this app's own permission counts.
     */
    private static boolean hasAutomationPermission(Context context) {
        if (!(context instanceof AccountSetupBasics)) {
            return context
                    .checkCallingOrSelfPermission("com.garrobex.pim.permission.INTERNAL") ==
                    PackageManager.PERMISSION_GRANTED;
        }
        // getCallingPackage is null when the activity was not started for a result, and then the
        // check fails. Otherwise the permission is looked up for the caller's package, not for
        // this app.
        final String caller = ((AccountSetupBasics) context).getCallingPackage();
        return caller != null && context.getPackageManager()
                .checkPermission("com.garrobex.pim.permission.INTERNAL", caller) ==
                PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Gate shared by every public method here. It is false when setupData is null or its setup
     * mode is not 4, and also when none of the permission, the bypass flag or the test harness
     * applies.
     */
    private static boolean isAutomationAllowed(Context context, SetupData setupData) {
        if (setupData == null || setupData.getSetupMode() != 4) {
            return false;
        }
        // Only callers holding the internal permission may automate account
        // creation, unless running in the test harness or the bypass flag is set.
        if (!hasAutomationPermission(context) && !allowTestBypass
                && !ActivityManager.isRunningInTestHarness()) {
            // Only refusals for lack of permission are logged; a null SetupData or a mode other
            // than 4 returns quietly.
            Logger2.error(BuildFlags.TAG,
                    "ERROR: Automated account creation only allowed if calling app" +
                    ": has permissions to do so -OR- nis running in test harness mode -OR-" +
                    " nis running in deubg mode");
            return false;
        }
        return true;
    }

    /**
     * Changes only the stored AutoSetupData. A null or empty server address is replaced by the
     * host of the account in SetupData, and autoFillServer then writes it into the server field
     * when it runs.
     */
    public static void fillDefaultServer(Context context) {
        if (!(context instanceof AccountSetupServer)) {
            return;
        }

        final SetupData setupData = ((AccountSetupServer) context)
                .getSetupData();

        if (!isAutomationAllowed(context, setupData)) {
            return;
        }

        final AutoSetupData autoSetupData = setupData.getAutoSetupData();
        if (autoSetupData != null && autoSetupData.isValid()) {
            if (setupData.getUsername() == null || setupData.getAccount().getAccountType() == null) {
                setupData.setUsername(autoSetupData.getAccountType());
                setupData.getAccount().setAccountType(autoSetupData
                        .getAccountType());
            }

            if (TextUtils.isEmpty(autoSetupData.getServerAddress())) {
                autoSetupData.setServerAddress(setupData.getAccount().getHost());
            }

        }
    }
}
