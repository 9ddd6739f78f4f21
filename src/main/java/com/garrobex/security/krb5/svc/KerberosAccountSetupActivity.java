package com.garrobex.security.krb5.svc;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.ConciergePermissionCheckResult;
import com.garrobex.security.krb5.svc.exceptions.AccountException;
import com.garrobex.security.krb5.svc.exceptions.NotConfiguredException;

import app.profile.PermissionCallback;

import app.kerberos.KerberosErrorDialogFragment;
import app.kerberos.KerberosLayoutIds;
import app.kerberos.KerberosStringIds;
import app.kerberos.KerberosViewIds;

import gss.ipc.Krb5ServiceClient;

import java.util.Set;

/**
 * This class implements Activity to add a new account into Accounts and Sync Settings.
 *
 */
public class KerberosAccountSetupActivity
        extends AccountAuthenticatorActivity {

    /**
     * An instance field, so subclasses log under their own name, for example
     * "LDAPKerberosAccountUpdateActivity".
     */
    protected String tag = "LDAP" + this.getClass().getSimpleName();

    protected AccountManager accountManager;

    protected Button submitButton;
    protected TextView statusView;
    protected EditText usernameField, passwordField;

    /**
     * Set by InitKerberosTask on a background thread. It stays null until the connection is made,
     * or permanently if creating it threw, so every use checks for null.
     */
    protected Krb5ServiceClient kerberos = null;

    public KerberosAccountSetupActivity() {
        super();
    }

    /**
     * Create an intent.
     *
     * @param context Context to attach the account creation panel.
     * @param response AccountAuthenticatorResponse
     * @param accountType Specific accountType of new account to create.
     * @param authTokenType Type of auth token.
     * @param requiredFeatures Features requested.
     * @param options Optional bundle containing account specific data.
     * @return Intent to start the setup activity.
     */
    public static Intent createIntent(
            Context context,
            AccountAuthenticatorResponse response,
            String accountType,
            String authTokenType,
            String[] requiredFeatures,
            Bundle options) {
        Intent intent = new Intent(context, KerberosAccountSetupActivity.class);
        // The "account_type" key must match the one runSetup reads back.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("account_type", accountType);
        intent.putExtra("auth_token_type", authTokenType);
        intent.putExtra("required_feature", requiredFeatures);
        intent.putExtra("options", options);
        // AccountAuthenticatorActivity delivers the result set by setAccountAuthenticatorResult to
        // this response when the activity finishes.
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
        return intent;
    }

    /**
     * Start up KerberosService using an AsyncTask.
     */
    private void initKerberos() {
        // Skips only once a connection exists. While a task is still running, or after one failed,
        // each call starts another.
        if (kerberos == null) {
            new InitKerberosTask(this).execute();
        }
    }

    /**
     * Attempts to obtain a Kerberos credential and returns the username on
     * success.
     *
     * @param username Username for the credential.
     * @param password Password for the credential.
     * @param accountType accountType that will be added.
     * @return username associated with the credential.
     * @throws AccountException if username or password is missing, or
     *                          Kerberos configuration is not set, or credential resolution fails.
     */
    protected String obtainCredential(
            String username,
            String password,
            String accountType) {

        // Checked first, so a submit before initialisation has finished gives the generic error
        // instead of a NullPointerException.
        if (kerberos == null) {
            Log.e(tag, "Not connected to Kerberos service.");
            throw new AccountException(getString(KerberosStringIds.error_generic), KerberosStringIds.error_generic);
        }

        try {
            // isReady is a remote call. A RemoteException maps to the generic error, while missing
            // configuration raises NotConfiguredException so runSetup can show its own title.
            if (!kerberos.isReady()) {
                Log.e(tag, "Mandatory Kerberos configuration not set.");
                throw new NotConfiguredException(
                        getString(KerberosStringIds.error_configuration_not_set),
                        KerberosStringIds.error_configuration_not_set);
            }
        } catch (RemoteException e) {
            throw new AccountException(getString(KerberosStringIds.error_generic), KerberosStringIds.error_generic);
        }

        // Checked even though the UI disables submit on empty fields, because a subclass may take
        // the username from the intent, where it can be null.
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            Log.e(tag, "Username or password is null or empty.");
            throw new AccountException(getString(KerberosStringIds.error_generic), KerberosStringIds.error_generic);
        }

        String credential = null;
        try {
            // The returned name becomes the account name. Null means the credential could not be
            // obtained.
            credential = kerberos.resolveName(username, password);
        } catch (RemoteException e) {
            throw new AccountException(getString(KerberosStringIds.error_generic), KerberosStringIds.error_generic);
        }

        if (credential == null) {
            throw new AccountException(
                    getString(KerberosStringIds.error_credential_failed),
                    KerberosStringIds.error_credential_failed);
        }

        return credential;
    }

    /**
     * Attempts to create a new Kerberos account.
     *
     * @param username Username for the credential.
     * @param password Password for the credential.
     * @param accountType accountType that will be added.
     * @throws AccountException If accountType already exists, or failed to obtain credential,
     * or account creation fails.
     */
    protected void createAccount(
            String username,
            String password,
            String accountType) {

        // Only one account per type is allowed; any existing account of the type rejects setup.
        Account[] accounts = accountManager.getAccountsByType(accountType);
        if (accounts.length > 0) {
            Log.e(tag, "Kerberos account already exists.");
            throw new AccountException(
                    getString(KerberosStringIds.error_account_exists),
                    KerberosStringIds.error_account_exists);
        }

        // The credential is obtained before the account is added, so a failure leaves no account
        // behind.
        String credential = obtainCredential(username, password, accountType);

        // The account is named by the name the service resolved, not by the text the user typed.
        Account account = new Account(credential, accountType);

        // Stores the password with the account. A false return, for example when the account
        // already exists, is reported as the generic error.
        if (!accountManager.addAccountExplicitly(account, password, null)) {
            throw new AccountException(getString(KerberosStringIds.error_generic), KerberosStringIds.error_generic);
        }

        // Logs a hash instead of the account name.
        Log.i(tag, "Account created - id=" + account.name.hashCode());

        Intent result = new Intent();
        result.putExtra(AccountManager.KEY_ACCOUNT_NAME, account.name);
        result.putExtra(AccountManager.KEY_ACCOUNT_TYPE, account.type);
        setAccountAuthenticatorResult(result.getExtras());

        setResult(RESULT_OK, result);
    }

    /**
     * Creates a new Account on the Device using credentials entered by the
     * user. If not successful shows the appropriate error dialog.
     */
    protected void runSetup() {
        // Runs on the worker thread started by runSetupInBackground.
        String username = getUsername();
        String password = getPassword();
        String accountType = getIntent().getStringExtra("account_type");
        Log.i(tag, "accountType = " + accountType);

        try {
            createAccount(username, password, accountType);
        } catch (NotConfiguredException e) {
            Log.e(tag, "Kerberos service not configured", e);
            showErrorDialog(KerberosStringIds.title_not_configured, e.getErrorCode());
            return;
        } catch (AccountException e) {
            Log.e(tag, "Failed to process account", e);
            showErrorDialog(KerberosStringIds.title_setup_failed, e.getErrorCode());
            return;
        }

        // Reached only on success. Error paths return early and keep the activity and connection
        // open so the user can retry.
        if (kerberos != null) {
            kerberos.close();
        }

        finishAndRemoveTask();
    }

    /**
     * Shows reason for setup failure.
     *
     * @param titleId of dialog title.
     * @param reasonId of reason for failure.
     */
    protected void showErrorDialog(int titleId, int reasonId) {
        KerberosErrorDialogFragment errorFragment
                = KerberosErrorDialogFragment.newInstance(titleId, reasonId);
        errorFragment.show(getFragmentManager(), "krb5-error-dialog-fragment");
    }

    /**
     * Sets up the GUI elements and button onClick routine
     */
    protected void initViews() {
        // accountManager must be set before createAccount runs.
        accountManager = AccountManager.get(this);
        setContentView(KerberosLayoutIds.dialog);

        statusView = (TextView) findViewById(KerberosViewIds.statusView);

        usernameField = (EditText) findViewById(KerberosViewIds.usernameField);
        passwordField = (EditText) findViewById(KerberosViewIds.passwordField);

        submitButton = (Button) findViewById(KerberosViewIds.submitButton);

        // Called after the views are found, because the update subclass's override uses
        // usernameField and statusView.
        setupTitle();

        // Stays disabled until the watcher sees both fields non-empty.
        submitButton.setEnabled(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runSetupInBackground();
            }
        });

        // One watcher on both fields. Each change re-checks both values.
        FieldTextWatcher watcher = new FieldTextWatcher();
        passwordField.addTextChangedListener(watcher);
        usernameField.addTextChangedListener(watcher);
    }

    /**
     * Starts the account setup process in another thread and shows progress spinner.
     */
    protected void runSetupInBackground() {
        ProgressBar progressBar = (ProgressBar) findViewById(KerberosViewIds.progressBar);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);

        // Prevents a second submit while setup runs. After a failure it is enabled again only when
        // the watcher sees a text change.
        submitButton.setEnabled(false);

        // Run the setup off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runSetup();
            }
        }).start();
    }

    /**
     * @return The text in the password field.
     */
    protected String getPassword() {
        return passwordField.getText().toString();
    }

    /**
     * @return The text in the username field.
     */
    protected String getUsername() {
        return usernameField.getText().toString();
    }

    /**
     * Set the application label and status message.
     */
    protected void setupTitle() {
        setTitle(getString(KerberosStringIds.setup_title));
        statusView.setText(getString(KerberosStringIds.setup_message));
        statusView.setVisibility(View.VISIBLE);
    }

    /**
     * Back key closes Kerberos service and finishes the activity.
     */
    @Override
    public void onBackPressed() {
        // Closes the connection before finishing. finishAndRemoveTask also removes the task from
        // recents.
        if (kerberos != null) {
            kerberos.close();
        }

        finishAndRemoveTask();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FragmentManager fm = getFragmentManager();
        // The fragment is looked up by tag so that a recreated activity reuses the restored
        // fragment instead of adding a second one.
        permissionFragment =
                (PermissionFragment) fm.findFragmentByTag("COM_BLACKBERRY_SECURITY_KRB5_SVC_ACCOUNTSETUPACTIVITY");

        if (permissionFragment == null) {
            permissionFragment = new PermissionFragment();
            fm.beginTransaction()
                    .add(permissionFragment, "COM_BLACKBERRY_SECURITY_KRB5_SVC_ACCOUNTSETUPACTIVITY")
                    .commit();
        }

        Intent intent = getIntent();
        // Assumes the intent has extras, as intents built by createIntent do. getExtras returns
        // null otherwise.
        Bundle bundle = intent.getExtras();
        Set<String> keySet = bundle.keySet();
        for (String key : keySet) {
            Log.i(tag, key + " is a key in the bundle ");
        }

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Requested on every resume. The result arrives at permissionFragment, which starts the
        // connection only when all permissions are granted.
        ConciergeManager.getInstance().requestRuntimePermissions(this, permissionFragment);
    }

    /**
     * Starts a KerberosService connection within an async task.
     */
    protected class InitKerberosTask extends AsyncTask<Void, Void, Void> {
        private Context context;

        public InitKerberosTask(Context context) {
            this.context = context;
        }

        @Override
        public Void doInBackground(Void... params) {
            try {
                // A failure is only logged. kerberos stays null, so a later submit reports the
                // generic error.
                kerberos = new Krb5ServiceClient(context);
            } catch (Exception e) {
                Log.e(tag, "Failed to initialize Kerberos library", e);
            }
            return null;
        }
    }

    /**
     * A TextWatcher that will enable/disable the button based on user input.
     */
    protected class FieldTextWatcher
            implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(android.text.Editable s) {
            String username = getUsername();
            String password = getPassword();
            // getUsername may be overridden; in the update activity it reads the intent, so the
            // null check matters there.
            boolean enabled = (username != null && !username.isEmpty())
                    && (password != null && !password.isEmpty());
            submitButton.setEnabled(enabled);
        }
    }

    protected PermissionFragment permissionFragment = null;

    /**
     * Custom Fragment which is used to implement a callback for the Concierge
     * permission request.
     */
    public static class PermissionFragment
            extends Fragment
            implements PermissionCallback {

        @Override
        public void onPermissionResult(ConciergePermissionCheckResult result) {
            // Assumes the fragment is attached to this activity type, as onCreate arranges.
            KerberosAccountSetupActivity activity = (KerberosAccountSetupActivity) this.getActivity();
            // Denied permissions close the activity without connecting to the service.
            if (result.getAllGranted() == false) {
                Log.i(activity.tag, "PermissionCheckListenerImpl: permissions not granted.");
                activity.finishAndRemoveTask();
                return;
            }

            activity.initKerberos();
        }
    }
}
