/*
 * Hosts either an incoming or an outgoing server-settings fragment, chosen by the settings type
 * given to launch, and returns the edited SetupData to the caller through setResult. onCreate
 * reads the SetupData, and two baselines (exemption mode and server address), from the intent or
 * from saved state. It then adds the fragment and starts a background connection to the
 * certificate exemption service, whose manager and status are handed over on the main thread.
 * Saving compares the form with the baselines to decide whether to remove stored exemptions for
 * the account's scope, then asks the fragment to refresh, which drives the server check through
 * SetupListener. A certificate failure shows an error, adds an exemption in the background, or
 * opens CertificateActivity, whose answer returns in onActivityResult.
 */
package com.garrobex.email.account.activity.settings;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;

import app.account.setup.ViewUtils;
import app.base.CompatToolbarActivity;
import app.common.Logger2;
import app.profile.PermissionRequester;
import app.resources2.DrawableIds;
import app.resources2.LayoutIds;
import app.resources2.ResourceIds;
import app.resources2.ResourceIdsF;
import app.resources2.ResourceIdsH;
import app.ssl.CertWarningSeverity;
import app.theme2.ThemeHelper;
import theming.ThemeManager;
import app.window.WindowFlags;
import email.settings.SpinnerItem;

import com.garrobex.email.account.activity.setup.AccountCheckFragment;
import com.garrobex.email.account.activity.setup.AccountSetupIncomingFragment;
import com.garrobex.email.account.activity.setup.AccountSetupOutgoingFragment;
import com.garrobex.email.account.activity.setup.SetupData;
import com.garrobex.email.account.activity.setup.SetupOutgoingListener;
import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.service.EmailServiceUtils;
import com.garrobex.email.utils.Utility;
import com.garrobex.security.dalroro.CertificateExemptionManager;
import com.garrobex.security.dalroro.CertificateExemptionManagerConnectionStatus;
import com.garrobex.security.dalroro.CertificateExemptionManagerException;
import com.garrobex.security.dalroro.CertificateExemptionManagerFactory;
import com.garrobex.security.dalroro.CertificateScope;
import com.garrobex.security.galsarel.CertificateActivity;
import com.garrobex.security.trustmgr.ValidationResult;
import com.garrobex.security.trustmgr.ValidationWarnings;
import com.garrobex.security.trustmgr.jca.BBTrustManagerUtil;

/**
 * Activity that edits the incoming or outgoing server settings of an account.
 */
public class AccountSettingsServerActivity extends CompatToolbarActivity implements SetupData.SetupDataCallback {

    /**
     * Single callback handed to each SetupOutgoingListener fragment in onAttachFragment; it
     * receives check requests, results and discovery errors from that fragment.
     */
    private final SetupListener setupListener = new SetupListener();
    /**
     * Result of getClearPolicy; any value other than DO_NOT_CLEAR makes the save action remove all
     * exemptions for the primary scope before the check runs.
     */
    public enum ExemptionClearPolicy {
        DO_NOT_CLEAR,
        CLEAR_ON_SERVER_CHANGE,
        CLEAR_ON_UC_CHANGE
    }
    /**
     * Extra key for the {@link SetupData}.
     */
    private static final String SETUP_DATA_EXTRA = "com.garrobex.email.setupdata";
    /**
     * Extra key for the settings type.
     */
    private static final String SETTINGS_TYPE = "settings_type";
    /**
     * Saved-state keys for the clear-policy baselines.
     */
    private static final String SAVED_SETTINGS_VALUE = "saved_settings_value";
    private static final String SERVER_ADDRESS = "server_address";
    /**
     * Settings type for the incoming server.
     */
    private static final int AC_INCOMING_REQUEST = 1;
    /**
     * Settings type for the outgoing server.
     */
    private static final int AC_OUTGOING_REQUEST = 2;

    /**
     * Request code for certificate activity.
     **/
    private static final int CERTIFICATE_REQUEST = 10002;
    /**
     * Set on the main thread by ConnectExemptionTask, or created on a background thread by
     * AddExemptionTask when the status is not CONNECTED; it stays null until one of them succeeds,
     * and onDestroy disconnects it.
     */
    private CertificateExemptionManager exemptionManager;
    /**
     * Starts DISCONNECTED and becomes null if ConnectExemptionTask's connect throws;
     * AddExemptionTask reconnects whenever this is anything other than CONNECTED.
     */
    private CertificateExemptionManagerConnectionStatus connectionStatus = CertificateExemptionManagerConnectionStatus.DISCONNECTED;
    /**
     * Baselines for getClearPolicy, read from the incoming or outgoing host auth only when the
     * activity starts from its intent, and kept in saved state across recreation. -1 and null
     * mean no baseline was read.
     */
    private int savedSettingsValue = -1;
    private String serverAddress = null;

    /**
     * Resolved before super.onCreate; setTheme ignores its argument and builds the theme from this
     * flavour.
     */
    private String themeFlavour;
    private SetupData setupData;
    /**
     * Last attached SetupOutgoingListener fragment, cast back to that interface wherever refresh
     * is called; it is set to null just before the activity leaves with a result.
     */
    Fragment currentFragment;
    /**
     * AC_INCOMING_REQUEST or AC_OUTGOING_REQUEST; any other value makes onCreate finish, while
     * save and error handling treat every value other than incoming as outgoing.
     */
    private int settingsType;
    /**
     * The save item, found after menu inflation; it stays null until onCreateOptionsMenu has run.
     */
    private MenuItem optionsMenuItem;

    /**
     * Starts this activity for a result with request code 100; a result comes back as RESULT_OK
     * with the SetupData extra.
     */
    public static void launch(Activity activity, SetupData setupData, int settingsType) {
        final Intent intent = new Intent(activity, AccountSettingsServerActivity.class);
        intent.putExtra(SETUP_DATA_EXTRA, setupData);
        intent.putExtra(SETTINGS_TYPE, settingsType);
        activity.startActivityForResult(intent, 100);
    }

    /**
     * Needs the fragment's view to exist, because it reads the security spinner, the
     * client-validation spinner and the server field from it. A changed address decides first;
     * only an unchanged address goes on to the mode test.
     */
    private ExemptionClearPolicy getClearPolicy(){
        Spinner spinner = (Spinner)ViewUtils.findViewInView(currentFragment.getView(), ResourceIdsF.securitySpinner);
        Spinner spinnerClientValidation = (Spinner)ViewUtils.findViewInView(currentFragment.getView(), ResourceIdsF.allowCertificateSpinner);
        EditText serverTextView = (EditText)ViewUtils.findViewInView(currentFragment.getView(), ResourceIdsF.serverField);
        String newServerAddress = Utility.normalizeAddress(serverTextView.getText().toString().trim());
        // A null address baseline never equals the field text, so with no baseline the result is
        // always CLEAR_ON_SERVER_CHANGE.
        if(!newServerAddress.equals(serverAddress)){
            return ExemptionClearPolicy.CLEAR_ON_SERVER_CHANGE;
        }
        // Effective mode is -1 when the security spinner's value is 0, and otherwise the
        // client-validation value; both selected items must be SpinnerItem values that can be cast
        // to int.
        int value = (((int) ((SpinnerItem) spinner.getSelectedItem()).value) != 0)
                ? ((int) ((SpinnerItem) spinnerClientValidation.getSelectedItem()).value)
                : -1;
        // Clears only when the mode changed to 0: baseline 2 with value 0 clears, baseline 0 with
        // value 0 does not, and baseline 0 with value 2 does not.
        if(savedSettingsValue != value && value==0){
            return ExemptionClearPolicy.CLEAR_ON_UC_CHANGE;
        }
        return ExemptionClearPolicy.DO_NOT_CLEAR;
    }

    @Override
    protected void onSupportActionBarReady(final ActionBar actionBar) {
        actionBar.setHomeAsUpIndicator(DrawableIds.homeAsUpIcon);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP, ActionBar.DISPLAY_HOME_AS_UP);
    }

    public MenuItem getOptionsMenuItem() {
        return optionsMenuItem;
    }

    @Override
    protected void attachBaseContext(final Context newBase) {
        super.attachBaseContext(newBase);
        // Flavour options are applied as soon as the base context is attached, before onCreate
        // runs.
        ThemeHelper.setupFlavourOptions(this);
    }

    @Override
    public SetupData getSetupData() {
        return setupData;
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only CERTIFICATE_REQUEST is handled here; other request codes go straight to super.
        if (requestCode == CERTIFICATE_REQUEST && resultCode == RESULT_OK) {
            // Defaults to -1 when the extra is missing, which matches no branch, so nothing is
            // shown or rerun.
            final int uc_settings = data.getIntExtra(CertificateActivity.USER_RESPONSE_EXTRA, -1);
            // 100 retries the server check, 200 and 300 show the trust error
            if (uc_settings == 100) {
                // refresh reruns the server check, and its outcome arrives again in SetupListener.
                if (currentFragment != null) {
                    ((SetupOutgoingListener) currentFragment).refresh();
                }
            } else if (uc_settings == 200 || uc_settings == 300) {
                AccountCheckFragment.ErrorDialog.newInstance(getApplicationContext(), null,
                        new MessagingException(10)).show(getFragmentManager(), "ErrorDialog");
            }
        } else if (requestCode == CERTIFICATE_REQUEST && resultCode == RESULT_CANCELED) {
            // Cancelling the certificate prompt shows the same error dialog as codes 200 and 300.
            AccountCheckFragment.ErrorDialog.newInstance(getApplicationContext(), null,
                    new MessagingException(10)).show(getFragmentManager(), "ErrorDialog");
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttachFragment(final Fragment fragment) {
        super.onAttachFragment(fragment);
        // Fragments restored after recreation also pass through here, so they are rewired to
        // setupListener as well. The menu is rebuilt so that onCreateOptionsMenu binds SetupData
        // to the new fragment.
        if (fragment instanceof SetupOutgoingListener) {
            ((SetupOutgoingListener) fragment).setCallback(setupListener);
            this.currentFragment = fragment;
            invalidateOptionsMenu();
        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        themeFlavour = ThemeHelper.resolveThemeFlavour(this, savedInstanceState, "dark_theme_settings");

        super.onCreate(savedInstanceState);
        WindowFlags.applyWindowFlag(this);
        setContentView(LayoutIds.settingsLayout);
        // Stays -1 when no title applies, and the check below then ends the activity.
        int stringId = -1;

        // Saved state wins over the intent. The clear-policy baselines are read from the host auth
        // only on the intent path; a recreation takes them back from saved state.
        if (savedInstanceState != null) {
            setupData = savedInstanceState.getParcelable(SETUP_DATA_EXTRA);
            settingsType = savedInstanceState.getInt(SETTINGS_TYPE);
            savedSettingsValue = savedInstanceState.getInt(SAVED_SETTINGS_VALUE, -1);
            serverAddress = savedInstanceState.getString(SERVER_ADDRESS);
        } else {
            final Bundle bundle = getIntent().getExtras();
            if (bundle != null) {
                setupData = bundle.getParcelable(SETUP_DATA_EXTRA);
                settingsType = bundle.getInt(SETTINGS_TYPE);
                if(setupData != null && setupData.getAccount() != null){
                    if(settingsType == AC_INCOMING_REQUEST) {
                        if(setupData.getAccount().hostAuthRecv != null) {
                            savedSettingsValue = setupData.getAccount().hostAuthRecv.certificateExemptionMode;
                            serverAddress = setupData.getAccount().hostAuthRecv.address;
                        }
                    } else {
                        if(setupData.getAccount().hostAuthSend != null) {
                            savedSettingsValue = setupData.getAccount().hostAuthSend.certificateExemptionMode;
                            serverAddress = setupData.getAccount().hostAuthSend.address;
                        }
                    }
                }
            }
        }

        // Makes setupData non-null for the title lookup and for onSaveInstanceState.
        if (setupData == null) {
            setupData = new SetupData();
        }

        // When requestPermissionIfNeeded returns false, the activity finishes before any title,
        // fragment or exemption connection is set up.
        if (!PermissionRequester.requestPermissionIfNeeded(this)) {
            finish();
            return;
        }

        if (settingsType == AC_INCOMING_REQUEST) {
            // An incoming request whose protocol is null leaves stringId at -1, so the activity
            // finishes.
            String hostName = setupData.getAccount().getHostAuthRecv(this).protocol;
            if (hostName != null) {
                if (EmailServiceUtils.isEasOrEwsService(this, hostName)) {
                    stringId = ResourceIds.upperQ;
                } else {
                    stringId = ResourceIds.upperS;
                }
            }
        } else if (settingsType == AC_OUTGOING_REQUEST) {
            stringId = ResourceIds.upperV;
        }
        if (stringId == -1) {
            finish();
            return;
        }
        setTitle(getString(stringId));

        // Fragments are added only on first creation; after recreation the fragment manager brings
        // back the existing one, and onAttachFragment rewires it. The incoming fragment is tagged
        // "server-fragment", while the outgoing one has no tag.
        if (savedInstanceState == null) {
            if (settingsType == AC_INCOMING_REQUEST) {
                final Fragment fragmentInc = new AccountSetupIncomingFragment();
                fragmentInc.setArguments(SetupOutgoingListener.newArguments(true));
                final FragmentTransaction transactionIncoming = getFragmentManager().beginTransaction();
                transactionIncoming.replace(ResourceIdsF.settingsContainer, fragmentInc, "server-fragment").commit();
            } else if (settingsType == AC_OUTGOING_REQUEST) {
                final Fragment fragmentOut = new AccountSetupOutgoingFragment();
                fragmentOut.setArguments(SetupOutgoingListener.newArguments(true));
                final FragmentTransaction transactionOutgoing = getFragmentManager().beginTransaction();
                transactionOutgoing.replace(ResourceIdsF.settingsContainer, fragmentOut).commit();
            }

        }

        // Runs each time onCreate gets this far, including after recreation; the manager reaches
        // the activity only if the activity is still alive when the task ends.
        new ConnectExemptionTask().execute();
        // Keep the soft keyboard hidden when the activity opens
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(ResourceIdsH.firstId, menu);
        // The inflated menu must contain saveMenuItem, since setShowAsAction is called on it
        // without a null check.
        optionsMenuItem = menu.findItem(ResourceIdsF.saveMenuItem);
        optionsMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // Each time the menu is created, the current fragment gets this activity's SetupData.
        if (currentFragment != null && currentFragment instanceof SetupOutgoingListener) {
            ((SetupOutgoingListener) currentFragment).bindSetupData(this);
        }
        return true;
    }

    @Override
    public void onDestroy() {
        // May still be null while ConnectExemptionTask runs; that task then disconnects its own
        // manager in onPostExecute.
        if (exemptionManager != null) {
            exemptionManager.disconnect();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == ResourceIdsF.saveMenuItem) {

            // Exemptions for the incoming or outgoing primary scope are removed before the new
            // settings are checked, either on an address change or on a mode switched to 0. A
            // failed removal is only logged, and the save still goes on to refresh.
            if(getClearPolicy() != ExemptionClearPolicy.DO_NOT_CLEAR) {
                String scopeName;
                if (settingsType == AC_INCOMING_REQUEST) {
                    scopeName = setupData.getAccount().hostAuthRecv.getPrimaryScope();
                } else {
                    scopeName = setupData.getAccount().hostAuthSend.getPrimaryScope();
                }

                try {
                    // With no manager yet, or no primary scope, nothing is removed and only a
                    // warning is logged.
                    if (exemptionManager != null && scopeName != null) {
                        exemptionManager.removeAll(new CertificateScope(scopeName));
                        Logger2.info(Logger2.TAG, "Removing all exemption on account update");
                    } else {
                        Logger2.warn(Logger2.TAG, "Unable to remove exemptions on account update");
                    }
                } catch (CertificateExemptionManagerException e) {
                    Logger2.logError(Logger2.TAG, e, "Removing all exemption on account update");
                }
            }
            // Move focus and hide the keyboard before checking the settings
            int focusId = -1;
            if (settingsType == AC_INCOMING_REQUEST) {
                focusId = ResourceIdsF.incomingFocusField;
            } else {
                focusId = ResourceIdsF.outgoingFocusField;
            }
            // The focus field must exist, since requestFocus is called on it without a null check.
            View view = ViewUtils.findViewInActivity(this, focusId);
            view.requestFocus();
            // refresh starts the server check, whose result arrives in SetupListener.
            if (currentFragment != null) {
                ViewUtils.hideKeyboard(currentFragment.getActivity(), currentFragment.getView());
                ((SetupOutgoingListener) currentFragment).refresh();
            }
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate restores setupData, settingsType and the clear-policy baselines from these.
        outState.putParcelable(SETUP_DATA_EXTRA, setupData);
        outState.putInt(SETTINGS_TYPE, settingsType);
        outState.putInt(SAVED_SETTINGS_VALUE, savedSettingsValue);
        outState.putString(SERVER_ADDRESS, serverAddress);

        // The flavour is stored under the same key that the certificate prompt intent uses for its
        // theme extra.
        if (themeFlavour != null) {
            outState.putString("com.garrobex.theming.extra.THEME_FLAVOUR", themeFlavour);
        }
    }

    @Override
    public void setTheme(int resid) {
        // The requested resid is ignored; the theme always comes from themeFlavour.
        super.setTheme(ThemeHelper.resolveThemeResId(this, themeFlavour));
    }

    @Override
    public void applySetupData(final SetupData setupData) {
        // Replacing setupData changes what onSaveInstanceState stores and what every later result
        // carries.
        this.setupData = setupData;
    }
    /**
     * Connects to the exemption service off the main thread, then hands the manager and status to
     * the activity in onPostExecute on the main thread. If connect throws, status stays null, so a
     * later AddExemptionTask connects again.
     */
    private class ConnectExemptionTask extends AsyncTask<Void, Void, Void> {

        CertificateExemptionManager manager;
        CertificateExemptionManagerConnectionStatus status;

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Only AndroidRuntimeException is caught; if connect throws, manager may be set
                // while status stays null.
                manager = CertificateExemptionManagerFactory.getService(getApplicationContext());
                manager.connect();
                status = manager.getConnectionStatus();
            } catch (AndroidRuntimeException e) {
                Logger2.logException(Logger2.TAG, e, "SetupIncoming exemption service connection failed");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onDestroy has run without a manager to disconnect, so the connection is closed here
            if (isDestroyed()) {
                if (manager != null) {
                    manager.disconnect();
                }
                return;
            }
            exemptionManager = manager;
            connectionStatus = status;
        }

    }

    /**
     * AsyncTask for adding exemption in the background.
     */
    private class AddExemptionTask extends AsyncTask<Void, Void, Boolean> {
        private final CertificateScope scope;
        private final ValidationResult validationResult;
        /**
         * Request code from onDiscoveryError; it goes back to the caller as account_edit_status
         * when adding fails.
         */
        private final int editStatus;

        public AddExemptionTask(final CertificateScope scope, final ValidationResult validationResult,
                                final int editStatus) {
            super();
            this.scope = scope;
            this.validationResult = validationResult;
            this.editStatus = editStatus;
        }

        @Override
        protected Boolean doInBackground(final Void... params) {
            // Any status other than CONNECTED, including null, makes this background thread create
            // the manager if needed and connect again, then store the new status on the activity.
            final CertificateExemptionManagerConnectionStatus connectionStatus = AccountSettingsServerActivity.this.connectionStatus;
            if (connectionStatus != CertificateExemptionManagerConnectionStatus.CONNECTED) {
                if (exemptionManager == null) {
                    exemptionManager = CertificateExemptionManagerFactory.getService(getApplicationContext());
                }
                // With no service there is nothing to add to, and the failure path ends the
                // activity.
                if (exemptionManager == null) {
                    return false;
                }
                exemptionManager.connect();
                AccountSettingsServerActivity.this.connectionStatus = exemptionManager.getConnectionStatus();
                if (AccountSettingsServerActivity.this.connectionStatus != CertificateExemptionManagerConnectionStatus.CONNECTED) {
                    Logger2.warn(Logger2.TAG, "CertificateExemption Service connection failed");
                    return false;
                }
            }

            try {
                // Adds the exemption for this scope and validation result; a manager exception
                // counts as failure.
                exemptionManager.add(scope, validationResult);
            } catch (CertificateExemptionManagerException e) {
                Logger2.logException(Logger2.TAG, e, "Failed adding exemption for allow configuration");
                return false;
            }

            return true;
        }

        @Override
        protected void onCancelled(final Boolean result) {
            Logger2.debug(Logger2.TAG, "AddExemptionTask cancelled");
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // On success the server check runs again through the fragment.
            if (result) {
                Logger2.debug(Logger2.TAG, "Certificate exemption added");

                if (currentFragment != null) {
                    ((SetupOutgoingListener) currentFragment).refresh();
                }

            } else {
                Logger2.warn(Logger2.TAG, "Exemption cannot be added, retry setup");
                // On failure the activity leaves with RESULT_OK, the current SetupData and the
                // request code as account_edit_status; currentFragment is cleared first.
                final Intent intent = new Intent();
                intent.putExtra(SETUP_DATA_EXTRA, setupData);
                intent.putExtra("account_edit_status", editStatus);
                setResult(RESULT_OK, intent);
                currentFragment = null;
                // If onBackPressed throws IllegalStateException, finish closes the activity
                // instead.
                try {
                    onBackPressed();
                } catch (IllegalStateException e) {
                    finish();
                }
            }
        }
    }

    /**
     * Handles the server fragment's callbacks. Check requests become an AccountCheckFragment, a
     * result of 0 closes the activity with the SetupData, and discovery errors are routed by
     * request code.
     */
    private class SetupListener implements SetupOutgoingListener.SetupOutgoingCallback {
        @Override
        public void onAccountCheckRequested(final int request, final SetupOutgoingListener fragment) {
            // The check fragment has no container and goes on the back stack;
            // commitAllowingStateLoss lets the commit go ahead even after state has been saved.
            final AccountCheckFragment frag = AccountCheckFragment
                    .newInstance(request, fragment);
            final FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.add(frag, "AccountCheckStgFrag");
            transaction.addToBackStack("back");
            transaction.commitAllowingStateLoss();
        }

        @Override
        public void onSettingsChanged(final boolean editable) {

        }

        @Override
        public void onSetupResult(final int result, final SetupData setupData) {
            // A non-zero result is ignored and the activity stays open.
            if (result == 0) {
                final Intent intent = new Intent();
                // Sends the activity's SetupData; the setupData parameter is not used.
                intent.putExtra(SETUP_DATA_EXTRA, AccountSettingsServerActivity.this.setupData);
                setResult(RESULT_OK, intent);
                currentFragment = null;
                try {
                    onBackPressed();
                } catch (IllegalStateException e) {
                    finish();
                }
            }
        }

        @Override
        public void onDiscoveryError(final int request, final SetupData setupData, final MessagingException ex) {
            // Request 0 is passed to onSetupResult as its result, which closes the activity with
            // the SetupData.
            if (request == 0) {
                onSetupResult(request, setupData);
            } else if (request == 4) {
                // Certificate validation failure
                final ValidationResult validationResult = BBTrustManagerUtil.getValidationResult(ex);
                // Stays 0 when the exception carries no validation result, which leads to the
                // error dialog below.
                int securityLevel = 0;
                if (validationResult != null) {
                    final ValidationWarnings warnings = validationResult.getCommonWarnings();
                    securityLevel = new CertWarningSeverity(warnings).getHighestSeverity();
                }

                //get the scope name based on incoming and outgoing
                String scopeName;
                int securityType;
                if (settingsType == AC_INCOMING_REQUEST) {
                    scopeName = AccountSettingsServerActivity.this.setupData.getAccount().hostAuthRecv.getPrimaryScope();
                    securityType = AccountSettingsServerActivity.this.setupData.getAccount().hostAuthRecv.certificateExemptionMode;
                } else {
                    scopeName = AccountSettingsServerActivity.this.setupData.getAccount().hostAuthSend.getPrimaryScope();
                    securityType = AccountSettingsServerActivity.this.setupData.getAccount().hostAuthSend.certificateExemptionMode;
                }
                final CertificateScope scope = new CertificateScope(scopeName, validationResult);

                // Severity 0 or 3, or an account mode of 0, gives the error dialog. Otherwise mode
                // 2 adds the exemption without a prompt, mode 1 opens CertificateActivity, and any
                // other mode does nothing. Example: severity 1 with mode 2 starts
                // AddExemptionTask.
                if (securityLevel == 0 || securityLevel == 3
                        || securityType == 0) {
                    // Hard error, notify and return
                    AccountCheckFragment.ErrorDialog.newInstance(getApplicationContext(), null,
                            new MessagingException(10)).show(getFragmentManager(),
                            "ErrorDialog");
                } else {
                    // Requires exemption or certificate acceptance. Show prompt to either accept cert or
                    // exempt certificate
                    if (securityType == 2) {
                        // Add the exemption without asking
                        new AddExemptionTask(scope, validationResult, request)
                                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    } else if (securityType == 1) {
                        // Show prompt
                        final Activity activity = currentFragment.getActivity();
                        // The user's answer returns to onActivityResult under CERTIFICATE_REQUEST;
                        // the current theme flavour is passed along with the validation result and
                        // scope.
                        final Intent intent = new Intent(activity, CertificateActivity.class);
                        intent.putExtra(CertificateActivity.UI_ACTION_EXTRA, 10);
                        intent.putExtra(CertificateActivity.VALIDATION_RESULT_EXTRA, validationResult);
                        intent.putExtra(CertificateActivity.EXCEPTION_SCOPE_EXTRA, scope);
                        intent.putExtra("com.garrobex.theming.extra.THEME_FLAVOUR", ThemeManager.getInstance(activity).getCurrentFlavour());
                        startActivityForResult(intent, CERTIFICATE_REQUEST);
                    }
                }
            }
        }
    }

}
