/*
 * Runs the credentials step of account setup. It reads the setup data and a mode from the
 * launching intent, and the embedded credentials fragment collects a user name and password. On
 * Next, the mode and a provider lookup by email domain decide the route: a background
 * duplicate-account check, known provider settings, manual server settings, or discovery and OAuth
 * flows. A background task connects a certificate exemption service. Its manager and status fields
 * are shared by back handling, exemption adding and onDestroy. The paused and
 * duplicateCheckRunning flags gate asynchronous replies, so results that arrive while paused or
 * during a running check are dropped.
 */
package com.garrobex.email.account.activity.setup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;

import discoveryui.DiscoveryFragment;
import app.common.Logger2;
import resources.ColorIds;
import app.resources2.LayoutIds;
import app.resources2.ResourceIds;
import resources.ViewIds;
import app.account.setup.AccountSetupUtils;

import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.Credential;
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

import mail.discovery.DiscoveryCallback;
import mail.discovery.DiscoveryResponse;
import app.exchange.ExchangeConfig;
import theming.ThemeManager;

import java.net.URISyntaxException;

/**
 * Front-end for account setup screen which prompts for username and password.
 */
public class AccountSetupCredentials extends SetupBaseActivity
    implements AccountSetupCredentialsFragment.Callbacks,
               AccountCheckFragment.Callbacks,
               DiscoveryCallback,
               DiscoveryErrorDialog.DiscoveryErrorListener {
    // === Static constants ===========================================================================================
    // Extra holding the mode this screen runs in
    private static final String    EXTRA_MODE                     = "com.garrobex.email.AccountSetupCredentials";
    /**
     * Request code for the certificate screen. onActivityResult compares against it to tell
     * certificate replies apart from OAuth replies.
     */
    private static final int       CERT_ACTIVITY_REQUEST_CODE     = 10001;
    /**
     * Request code for the OAuth screen. Its replies go to handleOAuthResult along with the extras
     * of the returned intent, if any.
     */
    private static final int       OAUTH_REQUEST_CODE             = 1;
    // ================================================================================================================

    // === Class variables ============================================================================================
    private AccountSetupCredentialsFragment fragment;
    /**
     * Set in onPause and cleared in onResume. DuplicateCheckTask and onDiscoveryComplete read it
     * so they don't add dialogs or fragments while the activity is not resumed.
     */
    private boolean paused;
    /**
     * Stays 0 when the intent has no extras, and becomes 1 when extras exist without the key. Mode
     * 2 sends Next straight to checkSettingsWithPassword and marks consumer EAS accounts. Mode 3
     * attaches the discovery fragment.
     */
    private int setupMode = 0;
    /**
     * True from the moment a DuplicateCheckTask is constructed until it finishes or is cancelled.
     * While it is true, onNext ignores input. Showing a discovery error dialog also clears it.
     */
    private boolean duplicateCheckRunning;
    /**
     * Only set in mode 3, either to the fragment restored under its tag or to a newly added one.
     */
    private DiscoveryFragment discoveryFragment;
    /**
     * Provider matched by email domain in checkCredentials. It is saved in the instance state, so
     * the note dialog's OK button can still apply it after the activity is recreated.
     */
    private ExchangeConfig.Provider provider;
    /**
     * Set in onCreate when a password is already present on first start. onStart consumes it once.
     */
    private boolean autoCheckPending = false;

    /**
     * Starts DISCONNECTED. It is written by ExemptionServiceTask, by AddExemptionTask from its
     * background thread, by onBackPressed and by onDestroy.
     */
    CertificateExemptionManagerConnectionStatus exemptionStatus = CertificateExemptionManagerConnectionStatus.DISCONNECTED;
    /**
     * Null until ExemptionServiceTask finishes, and set back to null after disconnecting in
     * onDestroy. Callers check it before use.
     */
    private CertificateExemptionManager exemptionManager;
    // ================================================================================================================

    // === Public static functions ====================================================================================
    public static void launch(Activity fromActivity, SetupData setupData, int mode) {
        // The setup data and the mode travel as extras, and onCreate reads the mode back with the
        // same EXTRA_MODE key.
        Intent intent = new Intent(fromActivity, AccountSetupCredentials.class);
        intent.putExtra("com.garrobex.email.setupdata", setupData);
        intent.putExtra(EXTRA_MODE, mode);
        // Started for a result with request code 2. When rejected credentials are dismissed, this
        // activity returns result code 1 with a password extra.
        fromActivity.startActivityForResult(intent, 2);
    }
    // ================================================================================================================

    // === Nested classes =============================================================================================
    private class DuplicateCheckTask extends AsyncTask<Void, Void, String> {

        /**
         * Context used for the account lookup and for the setup error dialog shown on a duplicate.
         */
        private final Context context;
        private final String emailAddress;
        private final String serverAddress;
        private final String userName;
        /**
         * When true, a successful check opens AccountCheckFragment. When false, it goes straight
         * to manual setup with the step set to 3.
         */
        private final boolean showCheckFragment;

        public DuplicateCheckTask(final Context context,
                                  final String emailAddress,
                                  final String serverAddress,
                                  final String userName,
                                  boolean doFragment) {
            this.context = context;
            this.emailAddress = emailAddress;
            this.serverAddress = serverAddress;
            this.userName = userName;
            // The running flag is raised here, at construction rather than at execution, so onNext
            // is blocked as soon as the task is built.
            duplicateCheckRunning = true;
            showCheckFragment = doFragment;
        }

        @Override
        protected String doInBackground(Void... ignore) {
            // Runs off the main thread. A non-null return is treated as an error message for the
            // setup error dialog, and null lets setup continue.
            return Utility.findExistingAccount(context, emailAddress, serverAddress, userName);
        }

        @Override
        protected void onCancelled(String errorMessage) {
            // Clears the flag so a cancelled check does not leave Next blocked.
            duplicateCheckRunning = false;
            Logger2.d(Logger2.TAG, "DuplicateCheckTask cancelled (AccountSetupBasics)");
        }

        @Override
        protected void onPostExecute(final String errorMessage) {
            // Cleared before the paused check, so a result dropped while paused still unblocks
            // Next.
            duplicateCheckRunning = false;
            if (paused) {
                return;
            }

            // A duplicate shows the error and stops here, leaving the user on this screen to
            // change input.
            if (errorMessage != null) {
                AccountSetupUtils.showSetupErrorDialog(context, getFragmentManager(), errorMessage);
            } else {
                if (showCheckFragment) {
                    // Adds a view-less AccountCheckFragment under a tag and on the back stack, so
                    // Back pops it. The activity implements AccountCheckFragment.Callbacks for its
                    // replies.
                    Fragment checkFrag = AccountCheckFragment.newInstance(3, null);
                    final Bundle args = new Bundle(1); // NOTE: Update size when adding args
                    // Passes option 1 for the fragment's error dialogs; the fragment reads it
                    // under this key.
                    args.putInt("AccountCheckFragment.ErrorDialogOptions", 1);
                    checkFrag.setArguments(args);
                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.add(checkFrag, "AccountCheckStgFrag");
                    ft.addToBackStack("back");
                    ft.commit();
                } else {
                    // Reached only from checkCredentials when no provider matched. Passing true
                    // sets the setup step to 3.
                    setupManually(true);
                }
            }
        }
    }

    /**
     * Shows a provider's note with OK and Cancel. OK applies the matched provider settings through
     * the hosting activity, and Cancel only closes the dialog.
     */
    public static class NoteDialogFragment extends DialogFragment {

        public static NoteDialogFragment newInstance(final String note) {
            // Keeps the note in the fragment arguments, so it survives when the dialog is
            // recreated.
            NoteDialogFragment f = new NoteDialogFragment();
            final Bundle args = new Bundle(1); // NOTE: Update size when adding args
            args.putString("NoteDialogFragment.Note", note);
            f.setArguments(args);
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Context context = getActivity();
            // Read back from the arguments on each creation, including after a configuration
            // change.
            String note = getArguments().getString("NoteDialogFragment.Note");
            return AccountSetupUtils.setDialogButtonColors(
                new AlertDialog.Builder(context)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(android.R.string.dialog_alert_title)
                    .setMessage(note)
                    .setPositiveButton(ResourceIds.okay,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Activity act = getActivity();
                                // Only when the host is this activity are provider settings
                                // applied. For any other host, OK just dismisses.
                                if (act instanceof AccountSetupCredentials) {
                                    AccountSetupCredentials credentialsActivity =
                                        (AccountSetupCredentials) act;
                                    // Relies on the provider field, which is set by
                                    // checkCredentials or restored from the saved state.
                                    credentialsActivity.applyProviderSettings();
                                }
                                dismiss();
                            }
                        }
                    )
                    .setNegativeButton(context.getString(ResourceIds.cancel), null)
                    .create(),
                getResources(), ColorIds.dialogButton);
        }
    }
    // ================================================================================================================

    // === Private classes ============================================================================================
    /**
     * Connects to the certificate exemption service in the background
     * and hands the exemption manager and its connection status to the activity.
     */
    private class ExemptionServiceTask extends AsyncTask<Void, Void, Void> {
        /**
         * Both stay null if the factory throws. If connect throws, the manager is set but the
         * status stays null.
         */
        CertificateExemptionManagerConnectionStatus connectionStatus;
        CertificateExemptionManager manager;

        @Override
        protected Void doInBackground(Void... unused) {
            try {
                // Runs on a worker thread, so the service lookup and connect don't block the main
                // thread.
                manager = CertificateExemptionManagerFactory.getService(getApplicationContext());
                manager.connect();
                connectionStatus = manager.getConnectionStatus();
            } catch (AndroidRuntimeException ex) {
                // Only AndroidRuntimeException is caught, and the task still returns normally, so
                // onPostExecute then stores whatever fields were set.
                Logger2.logError(Logger2.TAG, ex, "SetupIncoming exemption service connection failed");
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            // onDestroy has run without a manager to disconnect, so the connection is closed here
            if (isDestroyed()) {
                // Disconnects only a connected manager. A failed or partial connection has nothing
                // to close.
                if (manager != null && connectionStatus == CertificateExemptionManagerConnectionStatus.CONNECTED) {
                    manager.disconnect();
                }
                return;
            }
            // The manager is stored even when its status is not CONNECTED, so AddExemptionTask and
            // onBackPressed can retry connect on it.
            exemptionManager = manager;
            exemptionStatus = connectionStatus;
        }
    }

    /**
     * Task to add required exemptions for "Allow and configure" option.
     */
    private class AddExemptionTask extends AsyncTask<Void, Void, Boolean> {
        private final CertificateScope scope;
        private final ValidationResult validationResult;

        /**
         * Initialise Adding exemption.
         *
         * @param scope the exemption scope
         * @param validationResult the exemption validation result
         */
        AddExemptionTask(final CertificateScope scope, final ValidationResult validationResult) {
            this.scope = scope;
            this.validationResult = validationResult;
        }

        /**
         * Perform exemption add operation.
         *
         * @return true if the operation was successful; false otherwise.
         */
        protected Boolean doInBackground(Void... unused) {
            // Reads the shared field once into a local, so the whole run uses the same manager.
            final CertificateExemptionManager manager = exemptionManager;
            if (null == manager) {
                // No manager means the service task failed or has not finished, so nothing is
                // added and Next is not re-run.
                return false;
            }
            if (exemptionStatus != CertificateExemptionManagerConnectionStatus.CONNECTED) {
                // Fine if service is already connected - but if not, let's connect it.
                manager.connect();
                // Updates the shared status for onBackPressed and onDestroy as well as for the
                // check below.
                exemptionStatus = manager.getConnectionStatus();
                if (exemptionStatus != CertificateExemptionManagerConnectionStatus.CONNECTED) {
                    Logger2.e(Logger2.TAG, "CertificateExemption Service connection failed");
                    return false;
                }
            }
            try {
                // Adds an exemption for the server scope built in onValidationResult with this
                // validation result.
                manager.add(scope, validationResult);
            } catch (CertificateExemptionManagerException ex) {
                Logger2.logException(Logger2.TAG, ex, "Failed adding exemption for allow configuration");
                return false;
            }
            return true;
        }

        /**
         * Set post execute operation.
         *
         * @param result true if the operation was successful; false otherwise.
         */
        protected void onPostExecute(Boolean result) {
            // Only success re-runs onNext. A failure has already been logged and leaves the user
            // on this screen.
            if (result) {
                // Recheck the server certificate
                onNext();
            }
        }

        /**
         * Prints out the cancelled message.
         *
         * @param result the result.
         */
        protected void onCancelled(Boolean result) {
            // Cancellation only logs. No state is changed, so a later Next starts from scratch.
            Logger2.d(Logger2.TAG, "AddExemptionTask cancelled (AccountSetupIncoming)");
        }
    }
    // ================================================================================================================

    // === Public functions ===========================================================================================
    /**
     * Specific gating logic for {@code onCreate}.
     *
     * @param savedInstanceState If this activity is being re-initialized, provides data.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // If the base activity reports no usable bundle state, the screen closes before setupData
        // is read.
        if (!usesBundleState()) {
            finish();
            return;
        }

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            setupMode = extras.getInt(EXTRA_MODE, 1);
        }
        setContentView(LayoutIds.setupCredentials);
        FragmentManager fm = getFragmentManager();
        // The fragment comes from the layout, so this lookup must follow setContentView.
        fragment = (AccountSetupCredentialsFragment) fm.findFragmentById(ViewIds.credentialsFragment);
        Account acct = setupData.getAccount();

        HostAuth recvAuth = acct.hostAuthRecv;
        // When the receiving HostAuth passes isEasAccount and a provider name exists, the fragment
        // shows that name. In mode 2 it also marks the account as a consumer account.
        if (recvAuth != null) {
            String protocol = recvAuth.protocol;
            if (OAuthSetupHelper.isEasAccount(protocol, acct.emailAddress)) {
                String providerName = OAuthSetupHelper.getOAuthProviderName(protocol);
                if (!TextUtils.isEmpty(providerName)) {
                    fragment.setProviderName(providerName);

                    if (setupMode == 2 && OAuthSetupHelper.isEasMicrosoftAccount(protocol, acct.emailAddress)) {
                        Logger2.i(Logger2.TAG, "This looks like a consumer EAS account");
                        fragment.setConsumerAccount(true);
                    }
                }
            }
        }

        // Reset on each creation, because a task from a destroyed instance does not carry over.
        duplicateCheckRunning = false;
        if (savedInstanceState != null
            && savedInstanceState.containsKey("AccountSetupCredentials.provider")) {
            // Restore provider note
            provider = (ExchangeConfig.Provider)
                savedInstanceState.getSerializable("AccountSetupCredentials.provider");
        }
        // In discovery mode, attach the discovery fragment unless it is already there
        if (setupMode == 3) {
            // Looking up by tag first keeps a fragment restored after recreation from being added
            // a second time.
            discoveryFragment = (DiscoveryFragment) fm.findFragmentByTag("bb_discovery");
            if (discoveryFragment == null) {
                discoveryFragment = new DiscoveryFragment();
                fm.beginTransaction().add(discoveryFragment, "bb_discovery").commit();
            }
        }
        // On first start with a password already given, check the credentials automatically
        if (!TextUtils.isEmpty(setupData.getPassword()) && savedInstanceState == null) {
            autoCheckPending = true;
        }
        // Hook up to the Certificate exemption service
        new ExemptionServiceTask().execute();
    }

    /**
     * Specific gating logic for {@code onDestroy}.
     */
    @Override
    public void onDestroy() {
        // Disconnect from service
        if (exemptionStatus == CertificateExemptionManagerConnectionStatus.CONNECTED &&
            exemptionManager != null) {
            // Only a connected manager is disconnected here. If the connect task is still running,
            // its onPostExecute closes the connection after seeing isDestroyed.
            exemptionManager.disconnect();
            exemptionStatus = exemptionManager.getConnectionStatus();
            if (exemptionStatus != CertificateExemptionManagerConnectionStatus.DISCONNECTED) {
                Logger2.e(Logger2.TAG, "CertExemption Service disconnection failed onDestroy()");
            }
            // Cleared so later code finds no manager once the activity is gone.
            exemptionManager = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Raised after super so pending async results see the paused state from here on.
        paused = true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Cleared once resumed, so later callbacks act again. Results dropped while paused are not
        // replayed.
        paused = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved only when a provider matched. onCreate restores it only if the key is present.
        if (provider != null) {
            outState.putSerializable("AccountSetupCredentials.provider", provider);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs the automatic check after onCreate found a stored password. The flag is cleared so
        // later onStart calls don't repeat it. onNext still returns early if a check is running.
        if (autoCheckPending) {
            onNext();
            autoCheckPending = false;
        }
    }

    @Override
    public void onBackPressed() {
        // Reconnects first, because removing exemptions needs a connected manager. If reconnecting
        // fails or there is no manager, Back proceeds without removing anything.
        if (exemptionStatus != CertificateExemptionManagerConnectionStatus.CONNECTED) {
            // Connect to the service if we're not connected
            Logger2.i(Logger2.TAG, "onBackPressed() Reconnecting to service");
            if (exemptionManager != null) {
                exemptionManager.connect();
                exemptionStatus = exemptionManager.getConnectionStatus();
                if (exemptionStatus != CertificateExemptionManagerConnectionStatus.CONNECTED) {
                    Logger2.warn(Logger2.TAG, "onBackPressed() Reconnecting attempt failed");
                    super.onBackPressed();
                    return;
                }
            } else {
                // we can't get the servers, super back pressed and move on.
                Logger2.warn(Logger2.TAG, "onBackPressed() exemption service unavailable");
                super.onBackPressed();
                return;
            }
        }
        // Cancel exemption
        if (-1L == setupData.getAccount().id) {
            String sendingServer = null;
            String receivingServer = null;

            if (null != setupData.getAccount().hostAuthRecv) {
                receivingServer = setupData.getAccount().hostAuthRecv.address;
            }
            if (null != setupData.getAccount().hostAuthSend) {
                sendingServer = setupData.getAccount().hostAuthSend.address;
            }
            // Both removals share one try block, so a failure on the receiving scope skips the
            // sending scope.
            try {
                // On back pressed, we canceled the exemption. Remove all exemptions
                // for this scope
                if (receivingServer != null) {
                    exemptionManager.removeAll(new CertificateScope(receivingServer));
                }
                if (sendingServer != null) {
                    exemptionManager.removeAll(new CertificateScope(sendingServer));
                }
            } catch (CertificateExemptionManagerException ex) {
                Logger2.logException(Logger2.TAG, ex, "Removing all exemption failed");
            }
        }
        // Reached on every path that has not already returned, so Back always proceeds after the
        // cleanup attempt.
        super.onBackPressed();
    }
    // ================================================================================================================

    // === Private functions ==========================================================================================
    /**
     * Continue with a discovery result upon successful discovery completion
     *
     * <p>This method updates the HostAuth structs and triggers the next phase in account setup.
     *
     * <p>This should be called after a successful discovery, with discoveryResponse != null
     *
     * @param discoveryResponse the discovery result
     */
    private void continueAfterDiscovery(final DiscoveryResponse discoveryResponse) {
        // The base activity fills the HostAuths from the response and the typed password before
        // the receiving HostAuth is read below.
        super.configureHostAuths(discoveryResponse, fragment.getPassword());

        Account account = setupData.getAccount();
        HostAuth recvAuth = account.getHostAuthRecv(this);
        // Applies the service info for the account's protocol before the OAuth decision and the
        // duplicate check.
        AccountSetupBasics.applyServiceInfoFor(this, account);
        // Start the OAuth flow where the discovered server asks for it
        String domain = discoveryResponse.getProtocol().toString();
        // The protocol text is passed as the domain argument. A match starts OAuth, whose reply
        // returns with OAUTH_REQUEST_CODE. Otherwise a duplicate check runs without an email, and
        // success opens AccountCheckFragment.
        if (OAuthSetupHelper.isImapGmailAccount(this, domain, discoveryResponse.getServerHost())) {
            Intent intent = OAuthSetupHelper.createOAuthIntent(this, setupData.getAccount());
            startActivityForResult(intent, OAUTH_REQUEST_CODE);
        } else {
            // Passes null for the email, so the lookup uses the resolved host and login only.
            new DuplicateCheckTask(this, null, resolveHostAddress(recvAuth),
                                   recvAuth.login, true).
                executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Start a query to the server to make sure it's valid.
     */
    private void checkSettingsWithPassword() {
        // The same password goes to both HostAuths, but only the incoming side takes the typed
        // user name as its login.
        String password = fragment.getPassword();
        Account account = setupData.getAccount();
        HostAuth recvAuth = account.getHostAuthRecv(this);

        recvAuth.setPassword(password);
        recvAuth.login = fragment.getUserName();
        HostAuth sendAuth = account.getHostAuthSend(this);
        sendAuth.setPassword(password);

        // Checks by email, host and login, and opens AccountCheckFragment when no duplicate is
        // found.
        new DuplicateCheckTask(this, account.emailAddress,
                               resolveHostAddress(recvAuth), recvAuth.login,
                               true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Configure HostAuth and other fields in setupData based on the results from the OAuth flow
     *
     * @param result result code from the callback
     * @param bundle the data returned by the OAuth flow
     */
    private void handleOAuthResult(int result, final Bundle bundle) {
        // Only 1 counts as success. 2 and 3 are logged as known outcomes, and any other code is
        // logged as unknown. Neither branch changes state.
        if (result == 1) {
            Logger2.i(Logger2.TAG, "OAuth setup was successful.");

            String accessToken = bundle.getString("accessToken");
            String refreshToken = bundle.getString("refreshToken");
            // A missing key reads as 0 seconds, which makes the tokens expire now. With 3600,
            // expiresAt becomes the current time plus 3,600,000 ms, computed in long.
            long expiresIn = bundle.getInt("expiresIn", 0);
            // A missing provider id falls back to a fixed default.
            String providerId = bundle.getString("providerId", "google");
            String senderName = bundle.getString("full_name");
            String email = bundle.getString("email_address");

            // Apply tokens to HostAuths
            HostAuth incomingHostAuth = setupData.getAccount().getHostAuthRecv(this);
            // FLAG_OAUTH is OR-ed in, keeping any flags already set, and the password is cleared
            // so the credential carries the tokens instead.
            incomingHostAuth.flags |= HostAuth.FLAG_OAUTH;
            incomingHostAuth.setPassword(null);
            Credential incomingCred = incomingHostAuth.getCredential(this);
            incomingCred.setAccessToken(accessToken);
            incomingCred.setRefreshToken(refreshToken);
            // The current time is read separately for each credential, so the two expiry times can
            // differ by a few milliseconds.
            incomingCred.expiresAt = System.currentTimeMillis() + expiresIn * 1000L;
            incomingCred.provider = providerId;

            // The outgoing side mirrors the incoming one with the same tokens, expiry rule and
            // provider id.
            HostAuth outgoingHostAuth = setupData.getAccount().getHostAuthSend(this);
            outgoingHostAuth.flags |= HostAuth.FLAG_OAUTH;
            outgoingHostAuth.setPassword(null);
            Credential outgoingCred = outgoingHostAuth.getCredential(this);
            outgoingCred.setAccessToken(accessToken);
            outgoingCred.setRefreshToken(refreshToken);
            outgoingCred.expiresAt = System.currentTimeMillis() + expiresIn * 1000L;
            outgoingCred.provider = providerId;

            // Apply the name from the OAuth response to the account.
            setupData.getAccount().setSenderName(senderName);

            // Clears the stored password as well, so the OAuth account keeps none in the setup
            // data.
            setupData.setPassword(null);

            // Get new Email Address from OAuth response and set accounts
            if (null != email && !email.isEmpty()) {
                // A non-empty returned address replaces both logins and the account address. A
                // missing or empty one leaves the earlier values.
                incomingHostAuth.login = email;
                outgoingHostAuth.login = email;
                setupData.getAccount().setEmailAddress(email);
            }

            // Duplicate check by host and login with no email. On success it opens
            // AccountCheckFragment.
            new DuplicateCheckTask(this, null, resolveHostAddress(incomingHostAuth),
                incomingHostAuth.login, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        } else if (result == 3 || result == 2) {

            // These two codes end the flow quietly, so the user stays on this screen and can try
            // again.
            Logger2.i(Logger2.TAG, "Result from oauth %d", result);
        } else {
            Logger2.w(Logger2.TAG, "Unknown result code from OAUTH: %d", result);
        }
    }

    /**
     * Fills both HostAuths from the matched provider, then runs a duplicate check by email alone.
     * Any URISyntaxException in the try block falls back to manual setup.
     */
    private void applyProviderSettings() {
        String email = setupData.getAccount().getEmailAddress();
        String pass = fragment.getPassword();
        try {
            // Needs a non-null provider. It is reached only after checkCredentials matched one, or
            // from the note dialog's OK.
            provider.setEmail(email);
            Account account = setupData.getAccount();

            HostAuth recvAuth = account.getHostAuthRecv(this);
            HostAuth.applyProtocol(recvAuth, provider.incomingProtocol);
            recvAuth.setLogin(provider.incomingLogin, pass);
            EmailServiceUtils.EmailServiceInfo info =
                EmailServiceUtils.getServiceInfo(this, recvAuth.protocol);
            // Picks the exemption mode from the protocol's service info: the SSL value when the
            // HostAuth uses SSL, otherwise the plain one. onValidationResult reads it later.
            recvAuth.certificateExemptionMode = recvAuth.useSsl() ?
                                     info.sslSecurity : info.plainSecurity;
            // Overwrites the provider login set just above with the typed user name. The outgoing
            // side keeps the provider login.
            recvAuth.login = fragment.getUserName();
            HostAuth sendAuth = account.getHostAuthSend(this);
            HostAuth.applyProtocol(sendAuth, provider.outgoingProtocol);
            sendAuth.setLogin(provider.outgoingLogin, pass);

            // Passes true, so a unique address opens AccountCheckFragment to verify the provider
            // settings.
            new DuplicateCheckTask(this, email, null, null, true)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } catch (URISyntaxException ue) {
            // Handle it the old fashioned way.
            setupManually(true);
        }
    }

    private void setupManually(boolean showToast) {
        String email = setupData.getAccount().getEmailAddress();
        String pass = fragment.getPassword();
        String[] emailParts = email.split("@");
        String user = emailParts[0].trim();
        String domain = emailParts[1].trim();

        Account account = setupData.getAccount();
        HostAuth recvAuth = account.getHostAuthRecv(this);
        recvAuth.setLogin(user, pass);
        // Both servers get the email domain as host with the same connection arguments.
        recvAuth.setConnection(null, domain, -1, 0, 1);
        // The login from setLogin is replaced by the typed user name on the incoming side only.
        recvAuth.login = fragment.getUserName();

        HostAuth sendAuth = account.getHostAuthSend(this);
        sendAuth.setLogin(user, pass);
        sendAuth.setConnection(null, domain, -1, 0, 1);
        // The flag only chooses the step stored before AccountSetupType starts: 3 when true, 0
        // when false.
        setupData.setSetupStep(showToast ? 3 : 0);
        AccountSetupType.start(this, setupData);
    }

    private void checkCredentials() {
        // Mode 2 skips the provider lookup and checks the typed credentials directly.
        if (setupMode == 2) {
            checkSettingsWithPassword();
            return;
        }

        String email = setupData.getAccount().getEmailAddress();
        String[] emailParts = email.split("@");
        String domain = emailParts[1].trim();
        // Provider lookup by the part after '@'. The result is kept in the field for the note
        // dialog and for the saved state.
        provider = AccountSetupUtils.findProviderForDomain(this, domain);
        if (provider != null) {
            provider.setEmail(email);
            // A provider with a note asks the user first, and settings are applied only from the
            // dialog's OK.
            if (provider.note != null) {
                // Handle the setup via a dialog...
                NoteDialogFragment
                    .newInstance(provider.note)
                    .show(getFragmentManager(), "NoteDialogFragment");
            } else {
                applyProviderSettings();
            }

        } else {
            // No provider matched, so the check runs without the check fragment and success goes
            // straight to manual setup.
            new DuplicateCheckTask(this, email, null, null, false)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }


    // ================================================================================================================

    // === Callback functions =========================================================================================
    /**
     * The return key on the IME keyboard. This is defined as a next button. The main "next" button
     * is hidden in the layout.
     */
    @Override
    public void onNext() {
        // Prevents starting a second check, and so a second task, while one is already running.
        if (duplicateCheckRunning) {
            // Ignore input while check is running.
            return;
        }
        // Focus moves to the next view before the check starts.
        findViewById(ViewIds.next).requestFocus();
        checkCredentials();
    }

    @Override
    public void onDiscoveryComplete(DiscoveryResponse discResponse) {
        // Results that arrive while paused are logged and dropped, and discovery is not re-run.
        if (!paused) {
            DiscoveryErrorDialog errorDialog = null;

            // Server discovery is complete. Use the returned data to manage next steps
            if (discResponse != null) {
                // Only Success continues setup. Every other code, and a null response, ends in an
                // error dialog whose dismissal is handled in onDiscoveryDismissed.
                switch (discResponse.getResultCode()) {
                    case Success:
                        Logger2.i(Logger2.TAG, "Full discovery succeeded.");
                        // Continues without clearing duplicateCheckRunning. The duplicate check
                        // started from there clears it when it ends.
                        continueAfterDiscovery(discResponse);
                        break;
                    case NoAccountFound:
                        Logger2.i(Logger2.TAG, "Discovery: No account found");
                        errorDialog = DiscoveryErrorDialog.newInstance(this,
                            getString(ResourceIds.discoveryNoAccountFound), discResponse.getResultCode());
                        break;
                    case InvalidCredentials:
                        // The password is kept only when the credentials were rejected
                        setupData.setPassword(fragment.getPassword());
                        Logger2.i(Logger2.TAG, "Discovery: Invalid credentials");
                        errorDialog = DiscoveryErrorDialog.newInstance(
                            this,
                            getString(ResourceIds.discoveryInvalidCredentials,
                                setupData.getAccount().getEmailAddress()),
                            discResponse.getResultCode());
                        break;
                    case UntrustedCertificate:
                        Logger2.i(Logger2.TAG, "Discovery: Untrusted cert");
                        errorDialog = DiscoveryErrorDialog.newInstance(this,
                            getString(ResourceIds.discoveryUntrustedCertificate), discResponse.getResultCode());
                        break;
                    case AccountLocked:
                        Logger2.i(Logger2.TAG, "Discovery: Account locked");
                        errorDialog = DiscoveryErrorDialog.newInstance(this,
                            getString(ResourceIds.discoveryAccountLocked), discResponse.getResultCode());
                        break;
                    case GeneralFailure:
                    default:
                        Logger2.i(Logger2.TAG, "Discovery: GeneralFailure");
                        errorDialog = DiscoveryErrorDialog.newInstance(this,
                            getString(ResourceIds.discoveryGeneralFailure), discResponse.getResultCode());
                        break;
                }
            } else {
                Logger2.i(Logger2.TAG, "Discovery: Null response");
                errorDialog = DiscoveryErrorDialog.newInstance(this,
                    getString(ResourceIds.discoveryGeneralFailure),
                    DiscoveryResponse.DiscoveryResult.GeneralFailure);
            }
            // Clears the running flag so Next works again once the error dialog is shown.
            if (errorDialog != null) {
                duplicateCheckRunning = false;
                getFragmentManager()
                    .beginTransaction()
                    .add(errorDialog, "DiscoveryErrorDialog").commit();
            }
        } else {
            // Nothing is queued, so a result dropped here is lost.
            Logger2.d(Logger2.TAG, "Ignoring onDiscoverComplete(), activity is paused");
        }
    }

    @Override
    public void onDiscoveryDismissed(DiscoveryErrorDialog currentDialog) {
        // There was a problem with the current credentials. Handle that error
        // accordingly.
        switch (currentDialog.getErrorType()) {
            // Returns result code 1 with the typed password to the launcher and closes this
            // screen.
            case InvalidCredentials:
            {
                Intent data = new Intent();
                data.putExtra("password", fragment.getPassword());
                setResult(1, data);
                finish();
            }
                break;
            case GeneralFailure:
            case AdvancedRequired:
                // Show the manual setup options
                setupManually(true);
                // Passing true sets the setup step to 3 before the type screen starts.
                break;
            default:
                // Do nothing for any other cases - we shouldn't be here anyways
                break;
        }
    }

    @Override
    public void onDiscoveryRetry(DiscoveryErrorDialog dialog) {
        // Only rejected credentials clear the password field. Other retries keep the input.
        if (dialog.getErrorType() ==
                DiscoveryResponse.DiscoveryResult.InvalidCredentials) {
            fragment.clearPassword();
        }
    }

    /**
     * The activity has no pane for this callback, so reaching it throws.
     */
    @Override
    public void onSetupNotSupported(int pane, SetupData setupData) {
        // not applicable
        throw new IllegalStateException();
    }

    @Override
    public void onAccountSetupResult(int pane,
                                     SetupData setupData,
                                     AccountCheckFragment.ServerType scope,
                                     AccountCheckFragment.ResultAction result) {
        // Adopts the setup data returned by the checker, so later steps see its updates.
        this.setupData = setupData;
        // Pane 0 moves on to the options screen and finishes this one. Pane 1 either asks for a
        // new password or reopens server settings.
        if (pane == 0) {
            AccountSetupOptions.launch(this, setupData);
            finish();
        } else if (pane == 1) {
            if (result == AccountCheckFragment.ResultAction.UpdatePassword) {
                fragment.clearPassword();
            } else {
                // Outgoing goes to outgoing discovery, and every other scope goes to incoming
                // setup.
                switch (scope) {
                    case Outgoing:
                        AccountSetupOutgoing.launchDiscovery(this, this.setupData, true);
                        break;
                    case Incoming:
                    case Other:
                    default:
                        AccountSetupIncoming.startWithDiscovery(this, this.setupData);
                }
            }
        }
    }

    @Override
    public void onValidationResult(int pane,
                                   SetupData setupData,
                                   AccountCheckFragment.ServerType scope,
                                   AccountCheckFragment.ResultAction result,
                                   MessagingException mex) {

        // Pane 4 handles a certificate failure, and every other pane falls through to manual setup
        // with step 0.
        if (pane == 4) {
            // Certificate error
            Integer certificateAction = 1;
            String serverAddress = null;
            // Without a matching scope the address stays null and the action stays 1, so the
            // certificate screen still opens.
            if (scope == AccountCheckFragment.ServerType.Outgoing) {
                serverAddress = this.setupData.getAccount().hostAuthSend.address;
                certificateAction = this.setupData.getAccount().hostAuthSend.certificateExemptionMode;
            } else if (scope == AccountCheckFragment.ServerType.Incoming
                       || scope == AccountCheckFragment.ServerType.Other) {
                serverAddress = this.setupData.getAccount().hostAuthRecv.address;
                certificateAction = this.setupData.getAccount().hostAuthRecv.certificateExemptionMode;
            }

            ValidationResult validationResult = BBTrustManagerUtil.getValidationResult(mex);
            CertificateScope exemptionScope = new CertificateScope(serverAddress, validationResult);

            // 1 opens the certificate screen for the user, 2 adds the exemption in the background
            // and re-runs Next on success, and other values do nothing.
            if (certificateAction == 1) {
                // User chooses allow and configure
                Intent i = new Intent(this, CertificateActivity.class);
                i.putExtra(CertificateActivity.UI_ACTION_EXTRA, 10);
                i.putExtra(CertificateActivity.VALIDATION_RESULT_EXTRA, validationResult);
                i.putExtra(CertificateActivity.EXCEPTION_SCOPE_EXTRA, exemptionScope);
                i.putExtra("com.garrobex.theming.extra.THEME_FLAVOUR",
                    ThemeManager.getInstance(AccountSetupCredentials.this).getCurrentFlavour());
                // The user's answer returns with CERT_ACTIVITY_REQUEST_CODE through
                // onActivityResult.
                startActivityForResult(i, CERT_ACTIVITY_REQUEST_CODE);
            } else if (certificateAction == 2) {
                // Runs on the thread pool so it is not queued behind other tasks on the default
                // serial executor.
                AddExemptionTask addExemptionTask = new AddExemptionTask(exemptionScope, validationResult);
                addExemptionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            }
        } else {
            // Ask the user to specify the settings manually.
            setupManually(false);
        }
    }

    @Override
    public void onOAuthSuccess(final Bundle bundle) {
        // Uses the same handler as the OAuth activity result, with the success code 1.
        handleOAuthResult(1, bundle);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // OAuth replies pass the result code unchanged to handleOAuthResult.
        if (request == OAUTH_REQUEST_CODE) {
            // The result intent may be null when the OAuth screen is cancelled.
            handleOAuthResult(result, data != null ? data.getExtras() : null);
        } else if (request == CERT_ACTIVITY_REQUEST_CODE && result == RESULT_OK) {
            // A missing extra reads as -1, which matches no branch, so nothing happens.
            int action = data.getIntExtra(CertificateActivity.USER_RESPONSE_EXTRA, -1);
            // 100 re-runs the check, while 200 and 300 show the same error dialog as a cancel.
            if (action == 100) {
                onNext();
            } else if (action == 200 || action == 300) {
                // Handle this as if the user chose "Don't trust" on AccountCheckFragment.ErrorDialog
                AccountCheckFragment.ErrorDialog.newInstance(getApplicationContext(), null,
                    new MessagingException(10)).
                    show(getFragmentManager(), "ErrorDialog");
            }
        } else if (request == CERT_ACTIVITY_REQUEST_CODE && result == RESULT_CANCELED) {
            // Handle this as if the user chose "Don't trust" on AccountCheckFragment.ErrorDialog
            AccountCheckFragment.ErrorDialog.newInstance(getApplicationContext(), null,
                new MessagingException(10)).
                show(getFragmentManager(), "ErrorDialog");
        } else {
            // Any other request, or a certificate reply with another result code, is only logged.
            Logger2.warn(Logger2.TAG, "Unknown request code for onActivityResult in AccountSetupBasics: %d", request);
        }
    }
    // ================================================================================================================
}
