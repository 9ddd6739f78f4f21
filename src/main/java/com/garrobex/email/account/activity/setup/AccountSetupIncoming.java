/*
 * Drives the incoming-server step of account setup by hosting an AccountSetupIncomingFragment,
 * answering its callbacks and routing on to the outgoing or options screens. onCreate reads the
 * discovery flag, looks up service info for the receive protocol, may start auto discovery, and
 * connects a certificate exemption manager in the background. That manager and its connection
 * status are shared fields that clearCertExemption, AddExemptionTask and onDestroy reuse,
 * reconnect or close. Pressing next runs a duplicate-account check off the UI thread before the
 * fragment proceeds. Certificate failures during discovery either open CertificateActivity for a
 * decision or add an exemption, and both paths can lead back to onSetupNext.
 */
package com.garrobex.email.account.activity.setup;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AndroidRuntimeException;
import android.widget.EditText;
import android.widget.Spinner;

import app.account.setup.AccountSetupUtils;
import app.account.setup.ViewUtils;
import logging.Logger;
import app.resources2.LayoutIds;
import resources.ResourceIds;
import app.window.WindowFlags;
import email.settings.SpinnerItem;
import theming.ThemeManager;

import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.service.EmailServiceUtils;
import com.garrobex.email.utils.Utility;
import com.garrobex.security.dalroro.CertificateExemptionManager;
import com.garrobex.security.dalroro.CertificateExemptionManagerConnectionStatus;
import com.garrobex.security.dalroro.CertificateExemptionManagerException;
import com.garrobex.security.dalroro.CertificateExemptionManagerFactory;
import com.garrobex.security.dalroro.CertificateScope;
import com.garrobex.security.galsarel.CertificateActivity;
import com.garrobex.security.trustmgr.ValidationResult;
import com.garrobex.security.trustmgr.jca.BBTrustManagerUtil;

/**
 * Account setup screen for the incoming server settings.
 */
public class AccountSetupIncoming extends SetupBaseActivity
        implements SetupOutgoingListener.SetupOutgoingCallback, AccountSetupFlow.AccountSetupCallbacks {
    /**
     * Set to true at the start of startAutoDiscovery and saved in instance state, so a recreated
     * activity does not start discovery a second time.
     */
    private boolean startedAutoDiscovery;
    /**
     * Comes from saved state or from the "bb_discovery" intent extra. It is passed to the fragment
     * and to the outgoing launch, and when true the host prefix is not added.
     */
    private boolean bbDiscovery;
    /**
     * Looked up in onCreate from the receive protocol; its autoDiscovery, hostPrefix and
     * requiresOutgoingSetup flags steer the flow.
     */
    private EmailServiceUtils.EmailServiceInfo serviceInfo;

    /**
     * Account certificate exemption manager
     */
    private CertificateExemptionManager exemptionManager;

    /**
     * Connection status of exemption manager
     */
    private CertificateExemptionManagerConnectionStatus connectionStatus = CertificateExemptionManagerConnectionStatus.DISCONNECTED;

    /**
     * Found by id after setContentView in onCreate. Its view holds the fields and spinners read by
     * onSetupNext and continueAfterDuplicateCheck.
     */
    AccountSetupIncomingFragment fragment;

    /**
     * Same as start, but sets "bb_discovery" to true, which onCreate reads when there is no saved
     * state.
     */
    public static void startWithDiscovery(Activity parent, SetupData setupData) {
        Intent i = new Intent(parent, AccountSetupIncoming.class);
        i.putExtra("com.garrobex.email.setupdata", setupData);
        i.putExtra("bb_discovery", true);
        parent.startActivity(i);
    }

    /**
     * Leaves out the discovery extra, so onCreate falls back to false.
     */
    public static void start(Activity parent, SetupData setupData) {
        Intent i = new Intent(parent, AccountSetupIncoming.class);
        i.putExtra("com.garrobex.email.setupdata", setupData);
        parent.startActivity(i);
    }

    /**
     * A non-null string from the background lookup is treated as an error message to show, and
     * null means no clash was found.
     */
    private class DuplicateAccountCheckTask extends AsyncTask<Void, Void, String> {
        private final String accountName;
        private final String userPassword;
        private final String serverAddress;

        DuplicateAccountCheckTask(String accountName, String userPassword, String serverAddress) {
            this.accountName = accountName;
            this.userPassword = userPassword;
            this.serverAddress = serverAddress;
        }

        @Override
        protected String doInBackground(Void... params) {
            // The lookup gets null as its second argument, plus the normalized server address and
            // the trimmed account name.
            return Utility.findExistingAccount(AccountSetupIncoming.this, null, serverAddress,
                    accountName);
        }

        @Override
        protected void onCancelled(String errorMessage) {
            Logger.debug(Logger.TAG, "Duplicate account check cancelled (AccountSetupIncoming)");
        }

        @Override
        protected void onPostExecute(String errorMessage) {
            // An error stops the step at the dialog, and fragment.proceed is not reached.
            if (errorMessage != null) {
                AccountSetupUtils.showSetupErrorDialog(AccountSetupIncoming.this, getFragmentManager(), errorMessage);
            } else {
                continueAfterDuplicateCheck();
            }
        }
    }

    /**
     * Two spinners decide whether exemptions are cleared. For example, an allow value of 0 leaves
     * sustainToO at -1 and nothing is cleared, while a non-zero allow value with a sustain value
     * of 0 clears them.
     */
    private void continueAfterDuplicateCheck() {
        Spinner allowSpinner = (Spinner) ViewUtils.findViewInView(fragment.getView(), ResourceIds.allowCertificateSpinner);
        Spinner sustainSpinner = (Spinner) ViewUtils.findViewInView(fragment.getView(), ResourceIds.sustainCertificateSpinner);
        SpinnerItem selectedItem = (SpinnerItem) allowSpinner.getSelectedItem();
        // A value of -1 means the sustain spinner was never read.
        int sustainToO = -1;
        if (((Integer) selectedItem.value).intValue() != 0) {
            selectedItem = (SpinnerItem) sustainSpinner.getSelectedItem();
            sustainToO = ((Integer) selectedItem.value).intValue();
        }
        // Clear exemptions if chosen to do so
        if (sustainToO == 0) {
            clearCertExemption();
        }
        // Runs in every case, whether or not exemptions were cleared.
        fragment.proceed();
    }

    /**
     * Clears certificate exemptions; this does not close the exemption
     * manager, that must be done separately.
     */
    private void clearCertExemption() {
        // Attempt reconnection if not connected
        if (connectionStatus != CertificateExemptionManagerConnectionStatus.CONNECTED) {
            Logger.info(Logger.TAG, "clearCertExemption() Reconnecting to service");
            // There is no manager if the connect task has not finished, if it failed, or if
            // onDestroy already dropped it, and then there is nothing to clear.
            if (exemptionManager == null) {
                Logger.warn(Logger.TAG, "clearCertExemption() exemption service unavailable");
                return;
            }
            exemptionManager.connect();
            // The fresh status is kept in the shared field, so later callers skip reconnecting
            // once it reads CONNECTED.
            connectionStatus = exemptionManager.getConnectionStatus();

            if (connectionStatus != CertificateExemptionManagerConnectionStatus.CONNECTED) {
                Logger.warn(Logger.TAG, "clearCertExemption() Reconnecting attempt failed");
                return;
            }
        }

        // Remove exemptions for both hosts
        if (setupData.getAccount().id == -1L) {
            // Removal runs only for an account whose id is -1. The primary scopes of the receive
            // and send host auths are used, and a null host auth skips that scope.
            String oldHost = null;
            if (setupData.getAccount().hostAuthRecv != null) {
                oldHost = setupData.getAccount().hostAuthRecv.getPrimaryScope();
            }

            String newHost = null;
            if (setupData.getAccount().hostAuthSend != null) {
                newHost = setupData.getAccount().hostAuthSend.getPrimaryScope();
            }
            // If the first removal throws, the second is not attempted, and the failure is only
            // logged.
            try {
                if (oldHost != null) {
                    exemptionManager.removeAll(new CertificateScope(oldHost));
                }
                if (newHost != null) {
                    exemptionManager.removeAll(new CertificateScope(newHost));
                }
            } catch (CertificateExemptionManagerException e) {
                Logger.warnException(Logger.TAG, e, "Removing all exemption failed");
            }
        }
    }

    /**
     * Calls AutoDiscover if applicable
     */
    private void startAutoDiscovery() {
        // Marked before the step check, so even the early return for step 0 counts as started.
        startedAutoDiscovery = true;

        if (setupData.getSetupStep() == 0) {
            return;
        }
        HostAuth auth = setupData.getAccount().hostAuthRecv;
        String email = auth.login;
        String userName = auth.login;
        // The fragment is passed as the listener, so it must already be assigned, which onCreate
        // does before calling this method.
        if (email != null && userName != null) {
            onAccountCheckRequested(4, fragment);
        }
    }

    /**
     * Also reached from onActivityResult and AddExemptionTask, so certificate decisions repeat the
     * duplicate check before proceeding.
     */
    @Override
    public void onSetupNext() {
        findViewById(ResourceIds.focusHolder).requestFocus();

        // Check for duplicate accounts
        EditText accountName = (EditText) ViewUtils.findViewInView(fragment.getView(),
                ResourceIds.accountName);
        EditText password = (EditText) ViewUtils.findViewInView(fragment.getView(),
                ResourceIds.accountPassword);
        EditText mServerView = (EditText) ViewUtils.findViewInView(fragment.getView(),
                ResourceIds.accountServer);
        String name = accountName.getText().toString().trim();
        String userPassword = password.getText().toString().trim();
        // Values are trimmed, and the server is also normalized, so the lookup compares cleaned
        // input.
        String serverAddress = Utility.normalizeAddress(mServerView.getText().toString().trim());

        // Runs on the thread pool rather than the default serial executor, so it is not queued
        // behind other AsyncTasks.
        new DuplicateAccountCheckTask(name, userPassword, serverAddress)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAccountCheckRequested(int step, SetupOutgoingListener target) {
        // The check fragment is added with no container and pushed onto the "back" stack, so Back
        // pops it off.
        AccountCheckFragment frag = AccountCheckFragment.newInstance(step, target);
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.add(frag, "AccountCheckStgFrag");
        ft.addToBackStack("back");
        ft.commit();
    }

    /**
     * Intentionally empty, so setting changes trigger nothing here.
     */
    @Override
    public void onSettingsChanged(boolean showProgress) {
    }

    /**
     * Autodiscovery has come back with a result. Handle it appropriately.
     */
    @Override
    public void onAutoDiscoveryResult(int result, SetupData autoDiscoverData) {
        // setupData is replaced before the result is checked, so a non-zero result still keeps the
        // new data but does not advance.
        setupData = autoDiscoverData;

        if (result == 0) {
            AccountSetupAutoHelper.completeIncoming(this);
            // Services that need outgoing setup go there next, and the others skip straight to
            // options.
            if (serviceInfo.requiresOutgoingSetup) {
                // Continue onto outgoing setup
                AccountSetupOutgoing.launchDiscovery(this, setupData, bbDiscovery);
            } else {
                // Normal flow to options screen
                AccountSetupOptions.start(this, setupData);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result for request 1 replaces setupData with the copy returned in the intent.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            setupData = data.getParcelableExtra("com.garrobex.email.setupdata");
        }
        // Request 10001 matches the CertificateActivity launch in onDiscoveryError. A response of
        // 100 retries next, 200 or 300 show the error dialog, and any other value, including the
        // default -1, does nothing.
        if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
            int certResponse = data.getIntExtra(CertificateActivity.USER_RESPONSE_EXTRA, -1);
            if (certResponse == 100) {
                onSetupNext();
            } else if (certResponse == 200 || certResponse == 300) {
                MessagingException exception = new MessagingException(10);
                AccountCheckFragment.ErrorDialog errorDialog = AccountCheckFragment.ErrorDialog.newInstance(getApplicationContext(), null, exception);
                errorDialog.show(getFragmentManager(), "ErrorDialog"); // $NON-NLS-0$
            }
        } else if (requestCode == 10001 && resultCode == Activity.RESULT_CANCELED) {
            // Dialog is cancelled, show an error dialog
            MessagingException exception = new MessagingException(10);;
            // A cancelled certificate screen shows the same error as a 200 or 300 response.
            AccountCheckFragment.ErrorDialog errorDialog = AccountCheckFragment.ErrorDialog.newInstance(getApplicationContext(), null, exception);
            errorDialog.show(getFragmentManager(), "ErrorDialog"); // $NON-NLS-0$
        }
        // Runs for every request code after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reads the setupData field, not the data parameter. allowStatus is unboxed in the
     * comparisons, so it must be non-null when action is 4.
     */
    @Override
    public void onDiscoveryError(int action, SetupData data, MessagingException exception) {
        if (action == 4) {
            Integer allowStatus = setupData.getAccount().hostAuthRecv.certificateExemptionMode;
            ValidationResult validationResult = BBTrustManagerUtil.getValidationResult(exception);
            String deviceId = setupData.getAccount().hostAuthRecv.getPrimaryScope();
            CertificateScope exceptionScope = new CertificateScope(deviceId, validationResult);

            // Mode 1 asks the user through CertificateActivity, mode 2 adds the exemption without
            // asking, and any other mode does nothing.
            if (allowStatus == 1) {
                Intent intent = new Intent(this, CertificateActivity.class);
                intent.putExtra(CertificateActivity.UI_ACTION_EXTRA, 10);
                intent.putExtra(CertificateActivity.VALIDATION_RESULT_EXTRA, validationResult);
                intent.putExtra(CertificateActivity.EXCEPTION_SCOPE_EXTRA, exceptionScope);
                // Passes the current theme flavour so the certificate screen can use it.
                intent.putExtra("com.garrobex.theming.extra.THEME_FLAVOUR", ThemeManager.getInstance(this).getCurrentFlavour());
                startActivityForResult(intent, 10001);
            } else if (allowStatus == 2) {
                // Add exemption in the background
                new AddExemptionTask(exceptionScope, validationResult).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        } else if (action == 5) {
            // Action 5 only disables the allow options in the fragment.
            fragment.disableAllowConfiguration();
        }
    }

    /**
     * setupData is stored first. Action 2 closes the screen, action 0 lets the fragment proceed,
     * and any other action applies the incoming settings again.
     */
    public void onSetupResult(int action, SetupData data) {
        setupData = data;
        if (action == 2) {
            // return to the previous activity
            finish();
        } else if (action == 0) {
            fragment.proceed();
        } else {
            AccountSetupAutoHelper.applyIncoming(this);
        }
    }

    /**
     * Exemptions are cleared before leaving, and clearCertExemption itself decides whether
     * anything is removed.
     */
    @Override
    public void onBackPressed() {
        // Clear any exemptions set
        clearCertExemption();
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Finishing before any setup means onDestroy later sees the initial DISCONNECTED status
        // and does nothing.
        if (!usesBundleState()) {
            finish();
            return;
        }

        WindowFlags.applyWindowFlag(this);

        bbDiscovery = false;
        // Saved state takes priority over the launching intent.
        if (savedInstanceState != null) {
            bbDiscovery = savedInstanceState.getBoolean("bb_discovery");
        } else {
            Bundle b = getIntent().getExtras();
            if (b != null) {
                bbDiscovery = b.getBoolean("bb_discovery", false);
            }
        }
        // The receive host auth must be present, because its protocol and address are used below.
        HostAuth recvAuth = setupData.getAccount().hostAuthRecv;
        serviceInfo = EmailServiceUtils.getServiceInfo(this, recvAuth.protocol);
        setContentView(LayoutIds.accountSetupIncoming);
        // The lookup needs the layout to be set first, and the callback must be set before
        // startAutoDiscovery can use the fragment.
        fragment = (AccountSetupIncomingFragment)getFragmentManager()
                .findFragmentById(ResourceIds.setupFragment);
        fragment.setBbDiscovery(bbDiscovery);
        fragment.setCallback(this);

        // Only services with auto discovery start it, and the restored flag stops a rerun after
        // recreation.
        if (serviceInfo.autoDiscovery) {
            startedAutoDiscovery = false;
            if (savedInstanceState != null) {
                startedAutoDiscovery = savedInstanceState.getBoolean(
                        "AccountSetupExchange.StartedAutoDiscovery");
            }
            if (!startedAutoDiscovery) {
                startAutoDiscovery();
            }
        }
        if (!bbDiscovery) {
            // Prepend the service's host prefix to the server address
            if (serviceInfo.hostPrefix != null
                    && !recvAuth.address.startsWith(serviceInfo.hostPrefix + ".")) {
                recvAuth.address = serviceInfo.hostPrefix + "." + recvAuth.address;
            }

        }

        // Connects on the default executor, and the fields are filled only when the task finishes.
        new ConnectExemptionServiceTask().execute();
        AccountSetupAutoHelper.applyIncomingServer(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Disconnects only a manager that is connected. It is then dropped in any case, so later
        // callers find no manager.
        if (connectionStatus == CertificateExemptionManagerConnectionStatus.CONNECTED) {
            if (exemptionManager != null) {
                // Close service connection
                exemptionManager.disconnect();
                connectionStatus = exemptionManager.getConnectionStatus();

                if (connectionStatus != CertificateExemptionManagerConnectionStatus.DISCONNECTED) {
                    Logger.error(Logger.TAG, "CertExemption Service disconnection failed onDestroy()");
                }
                exemptionManager = null;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Both flags use the keys that onCreate reads back.
        super.onSaveInstanceState(outState);
        outState.putBoolean("AccountSetupExchange.StartedAutoDiscovery", startedAutoDiscovery);
        outState.putBoolean("bb_discovery", bbDiscovery);
    }

    /**
     * Task to connect exemption service asynchronously
     */
    private class ConnectExemptionServiceTask extends AsyncTask<Void, Void, Void> {

        /**
         * These task fields shadow the activity's fields and are copied over on the UI thread in
         * onPostExecute.
         */
        CertificateExemptionManager service;

        CertificateExemptionManagerConnectionStatus connectionStatus;

        @Override
        protected Void doInBackground(Void... params) {
            // Get certificate exemption manager and connect service
            try {
                // An AndroidRuntimeException from getService or connect is logged, leaving service
                // or connectionStatus null.
                service = CertificateExemptionManagerFactory.getService(getApplicationContext());
                service.connect();
                connectionStatus = service.getConnectionStatus();
            } catch (AndroidRuntimeException e) {
                Logger.errorException(Logger.TAG, e, "SetupIncoming exemption service connection failed");
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onDestroy has run without a manager to disconnect, so the connection is closed here
            if (isDestroyed()) {
                // Skips disconnecting a manager that never reached CONNECTED.
                if (service != null && connectionStatus == CertificateExemptionManagerConnectionStatus.CONNECTED) {
                    service.disconnect();
                }
                return;
            }
            // Assign internal variables
            exemptionManager = service;
            // A null status from a failed connect still counts as not CONNECTED, so later callers
            // try to reconnect.
            AccountSetupIncoming.this.connectionStatus = connectionStatus;
        }
    }

    /**
     * Adds scoped certificates to the exemption service in the background.
     */
    private class AddExemptionTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Built in onDiscoveryError from the receive host's primary scope and the validation
         * result taken from the exception.
         */
        private final CertificateScope scope;
        private final ValidationResult validationResult;

        AddExemptionTask(CertificateScope scope, ValidationResult validationResult) {
            this.scope = scope;
            this.validationResult = validationResult;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // Uses the same reconnect logic as clearCertExemption, but any failure returns false
            // instead of only logging.
            if (connectionStatus != CertificateExemptionManagerConnectionStatus.CONNECTED) {
                if (exemptionManager == null) {
                    return false;
                }
                exemptionManager.connect();
                connectionStatus = exemptionManager.getConnectionStatus();

                if (connectionStatus != CertificateExemptionManagerConnectionStatus.CONNECTED) {
                    Logger.error(Logger.TAG, "CertificateExemption Service connection failed");
                    return false;
                }
            }

            try {
                // An exception from add is logged and reported as false.
                exemptionManager.add(scope, validationResult);
            } catch (CertificateExemptionManagerException e) {
                Logger.errorException(Logger.TAG, e, "Failed adding exemption for allow configuration");
                return false;
            }
            return true;
        }

        @Override
        protected void onCancelled(Boolean result) {
            Logger.debug(Logger.TAG, "AddExemptionTask cancelled (AccountSetupIncoming)");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success, onSetupNext repeats the duplicate check and proceeds. On failure only a
            // log line is written, and the user must start the step again.
            if (result) {
                onSetupNext();
            } else {
                Logger.error(Logger.TAG, "Exemption cannot be added, retry setup");
            }
        }
    }
}
