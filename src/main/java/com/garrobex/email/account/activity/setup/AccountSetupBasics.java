/*
 * Runs the first account-setup screen. Based on the intent and the SetupData mode, it either
 * finishes at once or shows the email form. It then drives discovery and duplicate checks before
 * handing off to a later setup screen. onSetupNext starts discovery through a headless
 * DiscoveryFragment, and onDiscoveryComplete picks a route; onNext skips discovery for manual
 * setup. Each route that continues runs a DuplicateCheckTask whose flowMode selects the next
 * screen: credentials, manual server settings, OAuth or an account check. The discoveryInProgress
 * flag blocks overlapping runs, results arriving while paused are dropped, and finish cancels an
 * authenticator response unless a follow-up screen took it over.
 */
package com.garrobex.email.account.activity.setup;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import common.AppLogger;

import app.exchange.ExchangeConfig;

import mail.discovery.DiscoveryCallback;
import mail.discovery.DiscoveryResponse;

import email.settings.ActivityIntent;
import discoveryui.DiscoveryFragment;

import app.account.setup.AccountHelper;
import app.account.setup.AccountSetupUtils;
import app.account.setup.AppRestrictions;

import app.account.setup.TaskRunner;

import resources.ColorIds;
import app.resources2.LayoutIds;
import app.resources2.ResourceIds;
import resources.ViewIds;

import theme.ThemeHelper;

import app.window.WindowFlags;

import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.Credential;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.service.EmailServiceUtils;
import com.garrobex.email.utils.Utility;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

public class AccountSetupBasics extends SetupBaseActivity implements AccountSetupBasicsFragment.Callbacks,
		DiscoveryCallback, DiscoveryErrorDialog.DiscoveryErrorListener, AccountCheckFragment.Callbacks {
	/**
	 * Basics form declared in the setup layout. It stays null until ensureFragment sets the
	 * content view, so getEmailFromFragment only works after onCreate reaches that call.
	 */
	private AccountSetupBasicsFragment fragment;
	/**
	 * Set by startDiscovery and by every DuplicateCheckTask constructor. It is cleared when an
	 * error dialog is shown, when a result arrives while paused, or when a duplicate check
	 * finishes or is cancelled.
	 */
	private boolean discoveryInProgress;
	/**
	 * Saved to and restored from the instance bundle under the key AccountSetupBasics.provider.
	 */
	private ExchangeConfig.Provider provider;
	/**
	 * Headless fragment kept under the tag bb_discovery. After recreation it is looked up again
	 * rather than added twice.
	 */
	private DiscoveryFragment discoveryFragment;
	/**
	 * Set when the intent carried an AccountAuthenticatorResponse, which makes finish report a
	 * cancel. Launching any follow-up screen clears it and leaves the response in setupData, which
	 * is handed on.
	 */
	private boolean authenticatorPending;
	/**
	 * True between onPause and onResume. Discovery and duplicate-check results that arrive in this
	 * window are dropped.
	 */
	private boolean paused;
	/**
	 * Started in onCreate. awaitAccountName blocks on it, so it must exist before any discovery or
	 * duplicate-check result is handled.
	 */
	FutureTask<String> accountNameTask;
	private final Callable<String> accountNameCallable = new Callable<String>() {
		@Override
		public String call() {
			// Looks up the sender name of the account matched from the theme's account id, falling
			// back to the first account. Returns null when no id is found (-1) or the account
			// cannot be restored.
			AccountSetupBasics context = AccountSetupBasics.this;
			ThemeHelper instance = ThemeHelper.get(context);
			long defaultId = Account.getFirstOrMatchingId(context, instance.getAccountId());
			String result = null;
			if (defaultId != -1) {
				Account acct = Account.restoreAccount(context, defaultId);
				if (acct != null)
					result = acct.getSenderName();
			}
			return result;
		}
	};

	/**
	 * Each launcher passes a prebuilt SetupData under the setupdata extra instead of FLOW_MODE, so
	 * onCreate does not build a new one and tests the mode this one carries. Mode 6 finishes at
	 * once when the given account already has an id of 0 or more.
	 */
	public static void launchWithAccount(Activity context, Account account) {
		Intent intent = new Intent(context, AccountSetupBasics.class);
		intent.setAction("com.garrobex.email.ACCOUNT_SETUP");
		intent.putExtra("com.garrobex.email.setupdata", new SetupData(6, account));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Mode 5: onCreate finishes as soon as it sees this mode.
	 */
	public static void launchNewAccountFlow(Activity context) {
		Intent intent = new ActivityIntent(context, AccountSetupBasics.class);
		intent.setAction("com.garrobex.email.ACCOUNT_SETUP");
		intent.putExtra("com.garrobex.email.setupdata", new SetupData(5));
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Mode 7: onCreate sets RESULT_OK when at least one account exists, otherwise RESULT_CANCELED,
	 * and then finishes.
	 */
	public static void launchForResult(Activity context) {
		Intent intent = new ActivityIntent(context, AccountSetupBasics.class);
		intent.setAction("com.garrobex.email.ACCOUNT_SETUP");
		intent.putExtra("com.garrobex.email.setupdata", new SetupData(7));
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(intent);
	}

	/**
	 * Uses the FLOW_MODE path: when there is no saved state, onCreate turns mode 1 and the account
	 * type into a new SetupData.
	 */
	public static Intent createIntentWithType(Context context, String accountType) {
		Intent intent = new Intent(context, AccountSetupBasics.class);
		intent.setAction("com.garrobex.email.ACCOUNT_SETUP");
		intent.putExtra("FLOW_MODE", 1);
		intent.putExtra("FLOW_ACCOUNT_TYPE", accountType);
		return intent;
	}

	/**
	 * Mode 0 with no account type, so the SetupData built in onCreate gets a null type.
	 */
	public static Intent createIntent(Context context) {
		Intent intent = new Intent(context, AccountSetupBasics.class);
		intent.setAction("com.garrobex.email.ACCOUNT_SETUP");
		intent.putExtra("FLOW_MODE", 0);
		return intent;
	}

	/**
	 * Sets the content view only once. The layout declares the basics fragment, which is then
	 * fetched by id.
	 */
	private void ensureFragment() {
		if (fragment == null) {
			setContentView(LayoutIds.setupBasics);
			fragment = (AccountSetupBasicsFragment) getFragmentManager().findFragmentById(ViewIds.setupBasicsFragment);
		}
	}

	/**
	 * Adds the account check as a headless fragment on the back stack. It reports back through
	 * onAccountSetupResult or onValidationResult.
	 */
	private void showAccountCheckFragment() {
		AccountCheckFragment accountCheckFragment = AccountCheckFragment.newInstance(3, null);
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.addToBackStack(null);
		transaction.add(accountCheckFragment, "AccountCheckStgFrag");
		transaction.commit();
	}

	private void startQuickDiscovery() {
		String email = getEmailFromFragment();
		// A saved options backup is kept only when it was saved for the same address; otherwise it
		// is cleared.
		boolean pending = AccountSetupOptionsBackup.wasBackupSaved(this);
		if (pending) {
			String pendingEmail = AccountSetupOptionsBackup.getEmailAddress(this);
			if (!email.equals(pendingEmail)) {
				AccountSetupOptionsBackup.clearBackup(this);
			}
		}

		AppLogger.info(AppLogger.TAG, "Performing Quick Discovery...");
		// The result arrives later in onDiscoveryComplete.
		discoveryFragment.startCheck(email);
	}

	/**
	 * Handles a successful non-enterprise discovery: fills the host settings from the response and
	 * sets the addresses. It then runs the mode 4 duplicate check, which leads to
	 * openAuthOrCredentials when nothing is found. It blocks the calling thread while the
	 * sender-name lookup is still running.
	 */
	private void applyDiscoveryResult(DiscoveryResponse discoveryResponse) {
		super.configureHostAuths(discoveryResponse, "");
		String senderName = awaitAccountName();
		setAccountAddress(senderName, discoveryResponse.getEmailAddress());
		String email = discoveryResponse.getEmailAddress();
		DuplicateCheckTask task = new DuplicateCheckTask(this, email, null, null, 4);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	private String getEmailFromFragment() {
		return fragment.getEmail();
	}

	/**
	 * An interruption, or an exception inside the callable, yields null, and that null is then
	 * stored as the sender name.
	 */
	private String awaitAccountName() {
		String senderName = null;
		try {
			senderName = accountNameTask.get();
		} catch (InterruptedException | ExecutionException ignored) {
		}
		return senderName;
	}

	/**
	 * Opens credentials mode 1. Clearing authenticatorPending stops finish from cancelling the
	 * authenticator response.
	 */
	private void launchCredentialsEntry() {
		AccountSetupCredentials.launch(this, setupData, 1);
		authenticatorPending = false;
	}

	/**
	 * Same hand-off with credentials mode 3; it is reached after discovery reports that full
	 * discovery is required.
	 */
	private void launchCredentialsRecheck() {
		AccountSetupCredentials.launch(this, setupData, 3);
		authenticatorPending = false;
	}

	private void applyManualSettings(boolean smtpRequired) {
		String email = getEmailFromFragment();
		String[] emailParts = email.split("@");
		String user = emailParts[0].trim();
		String domain = emailParts[1].trim();

		Account account = setupData.getAccount();
		HostAuth recv = account.getHostAuthRecv(this);
		recv.setLogin(user, "");
		recv.setConnection(null, domain, -1, 0, 1);
		HostAuth send = account.getHostAuthSend(this);
		send.setLogin(user, "");
		send.setConnection(null, domain, -1, 0, 1);
		String senderName = awaitAccountName();
		setAccountAddress(senderName, email);
		setupData.setSetupStep(smtpRequired ? 3 : 0);
		AccountSetupType.start(this, setupData);
	}

	private void startDiscovery() {
		discoveryInProgress = true;
		startQuickDiscovery();
	}

	/**
	 * IMAP Gmail accounts go to the OAuth screen with request code 1, which onActivityResult
	 * handles; all others go to credentials mode 2. In both cases finish no longer cancels the
	 * authenticator response.
	 */
	private void openAuthOrCredentials() {
		HostAuth hostAuthRecv = setupData.getAccount().getHostAuthRecv(this);
		String email = setupData.getAccount().getEmailAddress();
		if (OAuthSetupHelper.isImapGmailAccount(this, hostAuthRecv.protocol, email)) {
			Intent intent = OAuthSetupHelper.createOAuthIntent(this, setupData.getAccount());
			startActivityForResult(intent, 1);
		} else
			AccountSetupCredentials.launch(this, setupData, 2);
		authenticatorPending = false;
	}

	/**
	 * The display name is also set to the address, and service defaults for the incoming protocol
	 * are then copied onto the account.
	 */
	private void setAccountAddress(String senderName, String email) {
		Account account = setupData.getAccount();
		account.setSenderName(senderName);
		account.setEmailAddress(email);
		account.setDisplayName(email);
		applyServiceInfoFor(this, account);
	}

	/**
	 * Handles a successful OAuth result: the incoming and outgoing credentials receive the same
	 * tokens and expiry. A missing expiresIn gives 0, so the token counts as expiring immediately.
	 */
	private void handleOAuthResult(Intent data) {
		String accessToken = data.getStringExtra("accessToken");
		String refreshToken = data.getStringExtra("refreshToken");
		int expiresIn = data.getIntExtra("expiresIn", 0);
		String fullName = data.getStringExtra("full_name");
		String emailAddress = data.getStringExtra("email_address");

		HostAuth hostAuthRecv = setupData.getAccount().getHostAuthRecv(this);

		Credential creds = hostAuthRecv.getCredential(this);
		creds.setAccessToken(accessToken);
		creds.setRefreshToken(refreshToken);
		// Converts seconds to an absolute time in milliseconds; for example, 3600 gives now +
		// 3,600,000. The 1000L keeps the product in long, so values above 2,147,483 seconds do not
		// overflow int.
		creds.expiresAt = System.currentTimeMillis() + expiresIn * 1000L;
		creds.provider = "google";

		HostAuth hostAuthSend = setupData.getAccount().getHostAuthSend(this);
		Credential credential = hostAuthSend.getCredential(this);
		credential.setAccessToken(accessToken);
		credential.setRefreshToken(refreshToken);
		credential.expiresAt = creds.expiresAt;
		credential.provider = "google";
		setupData.getAccount().setSenderName(fullName);

		// A non-empty address from OAuth replaces the login on both servers and the account
		// address; otherwise the typed address stays.
		if (emailAddress != null && !emailAddress.isEmpty()) {
			hostAuthRecv.login = emailAddress;
			hostAuthSend.login = emailAddress;
			setupData.getAccount().setEmailAddress(emailAddress);
		}

		// Mode 6 checks by server address and password instead of email, and on success shows the
		// account check fragment.
		DuplicateCheckTask task = new DuplicateCheckTask(this, null, resolveHostAddress(hostAuthRecv),
				hostAuthRecv.password, 6);
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Copies the protocol's defaults onto the account. Security flags are overwritten only when
	 * the service declares some; otherwise the existing flags remain.
	 */
	public static void applyServiceInfo(Account checkSettingsAccount,
			EmailServiceUtils.EmailServiceInfo info) {
		checkSettingsAccount.toggleDelegated(info.delegated);
		checkSettingsAccount.syncInterval = info.syncInterval;
		checkSettingsAccount.syncLookback = info.syncLookback;
		checkSettingsAccount.calendarSyncLookback = info.calendarSyncLookback;
		if (info.hasSecurityFlags)
			checkSettingsAccount.setSecurityFlags(info.securityFlags);
	}

	/**
	 * With no incoming protocol there is nothing to look up, so the account is left unchanged.
	 */
	public static void applyServiceInfoFor(Context context, Account account) {
		String protocol = account.hostAuthRecv.protocol;
		if (protocol == null)
			return;
		EmailServiceUtils.EmailServiceInfo info = EmailServiceUtils.getServiceInfo(context, protocol);
		applyServiceInfo(account, info);
	}

	/**
	 * Does nothing when the current layout has no setupForm view.
	 */
	private void setSetupFormVisible(boolean isVisible) {
		View lowerContainer = findViewById(ViewIds.setupForm);
		if (lowerContainer != null)
			lowerContainer.setVisibility(isVisible ? View.VISIBLE : View.GONE);
	}

	// AccountSetupBasicsFragment.Callbacks

	@Override
	public void onSetupNext() {
		// Ignores repeat taps while a discovery or duplicate check is running.
		if (!discoveryInProgress)
			startDiscovery();
	}

	@Override
	public void onNext() {
		// Manual path with no discovery. It applies the same backup rule as startQuickDiscovery,
		// and its mode 2 duplicate check leads to applyManualSettings without SMTP.
		String email = getEmailFromFragment();
		boolean pending = AccountSetupOptionsBackup.wasBackupSaved(this);
		if (pending) {
			String pendingEmail = AccountSetupOptionsBackup.getEmailAddress(this);
			if (!email.equals(pendingEmail)) {
				AccountSetupOptionsBackup.clearBackup(this);
			}
		}
		new DuplicateCheckTask(this, email, null, null, 2)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@Override
	public void finish() {
		// Reports a cancel only while no follow-up screen has been launched. The response is then
		// cleared so the cancel is sent only once.
		if (authenticatorPending) {
			AccountAuthenticatorResponse authenticatorResponse = setupData.getAuthenticatorResponse();
			if (authenticatorResponse != null) {
				authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
				setupData.setAuthenticatorResponse(null);
			}
		}
		super.finish();
	}

	// DiscoveryCallback

	@Override
	public void onDiscoveryComplete(DiscoveryResponse discoveryResponse) {
		// While paused the result is dropped and the flag is reset; onResume shows the form again
		// so the user can retry.
		if (!paused) {
			DiscoveryErrorDialog dialog = null;
			if (discoveryResponse != null) {
				switch (discoveryResponse.getResultCode()) {
				case Success:
					// An enterprise success is still shown as a discovery-failure dialog; only
					// other successful sources continue into setup.
					if (discoveryResponse.getSource() == DiscoveryResponse.ResponseSource.Enterprise) {
						AppLogger.info(AppLogger.TAG, "Discovery: Enterprise Discovery succeeded.");
						dialog = DiscoveryErrorDialog.newInstance(this, getString(ResourceIds.discoveryFailedMessage),
								discoveryResponse.getResultCode());
					} else {
						AppLogger.info(AppLogger.TAG, "Discovery: Quick Discovery succeeded");
						applyDiscoveryResult(discoveryResponse);
					}
					break;
				case QuickDiscoverable:
					AppLogger.info(AppLogger.TAG, "Discovery: Account is quick discoverable");
					// Runs the check again for the same address; discoveryInProgress stays set
					// until the next callback.
					discoveryFragment.startCheck(getEmailFromFragment());
					break;
				case AdvancedRequired:
				case FullDiscoverable:
					AppLogger.info(AppLogger.TAG, "Discovery: Account requires full discovery");
					// Full discovery is needed: the typed address and sender name are stored, and
					// the mode 5 duplicate check then leads to the credentials recheck.
					Account account = setupData.getAccount();
					String senderName = awaitAccountName();
					account.setSenderName(senderName);
					account.setEmailAddress(getEmailFromFragment());
					account.setDisplayName(getEmailFromFragment());
					new DuplicateCheckTask(this, getEmailFromFragment(), null, null,
							5).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					break;
				case UntrustedCertificate:
					AppLogger.info(AppLogger.TAG, "Discovery: Untrusted certificate");
					dialog = DiscoveryErrorDialog.newInstance(this, getString(ResourceIds.untrustedCertificateMessage),
							discoveryResponse.getResultCode());
					break;
				default:
					AppLogger.info(AppLogger.TAG, "Discovery: GeneralFailure");
					dialog = DiscoveryErrorDialog.newInstance(this, getString(ResourceIds.discoveryFailedMessage),
							discoveryResponse.getResultCode());
				}
			} else {
				AppLogger.info(AppLogger.TAG, "Discovery: Null response");
				// A null response is treated as GeneralFailure.
				dialog = DiscoveryErrorDialog.newInstance(this, getString(ResourceIds.discoveryFailedMessage),
						DiscoveryResponse.DiscoveryResult.GeneralFailure);
			}
			// Only the dialog paths show the form again and end the in-progress state. Routes that
			// continue keep the flag set until their DuplicateCheckTask finishes.
			if (dialog != null) {
				setSetupFormVisible(true);
				discoveryInProgress = false;
				FragmentManager manager = getFragmentManager();
				// The dialog is skipped with a warning once the fragment manager is destroyed.
				if (manager != null && !manager.isDestroyed()) {
					FragmentTransaction transaction = manager.beginTransaction();
					transaction.add(dialog, "DiscoveryErrorDialog");
					transaction.commit();
				} else AppLogger.warn(AppLogger.TAG, "Ignoring onDiscoveryComplete() FragmentManager"
						+ "is destroyed");
			}
		} else {
			discoveryInProgress = false;
			AppLogger.warn(AppLogger.TAG, "Ignoring onDiscoveryComplete() activity is paused");
		}
	}

	// AccountCheckFragment.Callbacks

	@Override
	public void onAccountSetupResult(int mode, SetupData setupData, AccountCheckFragment.ServerType setupStep,
			AccountCheckFragment.ResultAction completion) {
		// Adopts the SetupData returned by the check; only mode 0 continues to the options screen.
		this.setupData = setupData;
		if (mode == 0)
			AccountSetupOptions.launch(this, setupData);
	}

	@Override
	public void onValidationResult(int mode, SetupData setupData, AccountCheckFragment.ServerType setupStep,
			AccountCheckFragment.ResultAction completion, MessagingException me) {
		// Only mode 0 is handled; other modes are ignored, and so is any exception passed in.
		switch (mode) {
		case 0:
			onAccountSetupResult(mode, setupData, setupStep, completion);
			break;
		}
	}

	@Override
	public void onSetupNotSupported(int mode, SetupData setupData) {
		// This screen does not expect the callback, so every call throws.
		throw new IllegalStateException();
	}

	// Android lifecycle

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the OAuth screen: result 1 carries tokens, 3 means a certificate error
		// (shown for the typed address), and 2 means the user cancelled. Request code 2 returns a
		// password: result 1 stores it, and any other result stores an empty string.
		if (requestCode == 1) {
			if (resultCode == 1)
				handleOAuthResult(data);
			else if (resultCode == 3) {
				AppLogger.info(AppLogger.TAG, "Result from oauth %d", resultCode);
				AccountSetupUtils.showCertificateErrorDialog(this, getFragmentManager(), getEmailFromFragment());
			} else if (resultCode == 2)
				AppLogger.info(AppLogger.TAG, "OAuth cancelled by user");
			else
				AppLogger.debug(AppLogger.TAG, "Unknown result code from OAUTH: %d", resultCode);
		} else if (requestCode == 2)
			if (resultCode == 1) {
				String newPass = data.getStringExtra("password");
				setupData.setPassword(newPass);
			} else setupData.setPassword("");
		else
			AppLogger.error(AppLogger.TAG, "Unknown request code for onActivityResult in AccountSetupBasics: %d",
					requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!usesBundleState()) {
			finish();
			return;
		}

		// When policy forbids more accounts, the caller's authenticator response receives a cancel
		// before the activity finishes.
		if (!AppRestrictions.checkAdditionalAccountsAllowed(this)) {
			AccountAuthenticatorResponse authenticatorResponse = getIntent()
					.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
			if (authenticatorResponse != null)
				authenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			finish();
			return;
		}
		WindowFlags.applyWindowFlag(this);
		Intent intent = getIntent();
		String action = intent.getAction();
		boolean isDelegateCreateAction = "com.garrobex.email.CREATE_ACCOUNT".equals(action);

		// Without saved state, a SetupData is built from the intent. FLOW_MODE values other than
		// -1 and 9 give the mode plus account type, and the CREATE_ACCOUNT action always gives
		// mode 4; its account id extra is only logged.
		int flowMode = -1;
		if (savedInstanceState == null)
			if (!isDelegateCreateAction) {
				flowMode = intent.getIntExtra("FLOW_MODE", -1);
				if (flowMode != -1 && flowMode != 9)
					setupData = new SetupData(flowMode, intent.getStringExtra("FLOW_ACCOUNT_TYPE"));
			} else {
				long emailAccountId = -1;
				Bundle extras = intent.getExtras();
				if (extras != null)
					emailAccountId = extras.getLong("ACCOUNT_ID_INTERNAL", -1);
				if (emailAccountId != -1)
					AppLogger.info(AppLogger.TAG,
							"Setup delegate account requested to use account:%d credentials", emailAccountId);
				setupData = new SetupData(4);
			}

		// Modes 5 and 7, and mode 6 with an account whose id is 0 or more, end here without
		// showing the form.
		flowMode = setupData.getMode();
		if (flowMode == 5) {
			finish();
			return;
		} else if (flowMode == 7) {
			if (EmailContent.count(this, Account.accountUri) > 0)
				setResult(RESULT_OK);
			else setResult(RESULT_CANCELED);
			finish();
			return;
		} else if (flowMode == 6) {
			EmailContent content = setupData.getAccount();
			if (content != null && content.id >= 0) {
				finish();
				return;
			}
		}

		discoveryInProgress = false;
		// The response is read from the intent on every create, so a recreated activity treats it
		// as pending again.
		AccountAuthenticatorResponse authenticatorResponse = getIntent()
				.getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		setupData.setAuthenticatorResponse(authenticatorResponse);
		if (authenticatorResponse != null) {
			authenticatorPending = true;
		}

		if (savedInstanceState != null) {
			if (savedInstanceState.containsKey("AccountSetupBasics.provider"))
				provider = (ExchangeConfig.Provider) savedInstanceState.getSerializable("AccountSetupBasics.provider");
		}
		// Starts the sender-name lookup before anything can call awaitAccountName.
		TaskRunner.execute(accountNameTask = new FutureTask<>(accountNameCallable));
		FragmentManager manager = getFragmentManager();
		discoveryFragment = (DiscoveryFragment) manager.findFragmentByTag("bb_discovery");
		if (discoveryFragment == null) {
			discoveryFragment = new DiscoveryFragment();
			manager.beginTransaction().add(discoveryFragment, "bb_discovery").commit();
		}
		ensureFragment();

		// An EMAIL extra (ignored in mode 4) fills the form and starts discovery at once with the
		// form hidden. An error dialog or a later resume makes the form visible again.
		if (savedInstanceState == null) {
			String email = intent.getStringExtra("EMAIL");
			if (flowMode != 4 && !TextUtils.isEmpty(email)) {
				// Prefill values from the intent
				fragment.setEmail(email);
				setSetupFormVisible(false);
				discoveryFragment.startCheck(email);
			}
		}
		// Any options backup is cleared on every create that gets this far.
		AccountSetupOptionsBackup.clearBackup(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		paused = true;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A result dropped during the pause may have left the form hidden, so it is shown again.
		if (paused) setSetupFormVisible(true);
		paused = false;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a non-null provider is saved; onCreate restores it when the key is present.
		if (provider != null) outState.putSerializable("AccountSetupBasics.provider", provider);
	}

	// DiscoveryErrorDialog.DiscoveryErrorListener

	@Override
	public void onDiscoveryRetry(DiscoveryErrorDialog dialog) {
	}

	@Override
	public void onDiscoveryDismissed(DiscoveryErrorDialog dialog) {
	}

	// Inner classes

	public static class AccountSetupErrorDialogFragment extends DialogFragment {

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Works only when hosted by AccountSetupBasics, because of this cast. The dialog is
			// shown for a blocked Gmail address in mode 4, and its positive button still continues
			// to OAuth or credentials before dismissing.
			final AccountSetupBasics activity = (AccountSetupBasics) getActivity();

			final String title = activity.getString(ResourceIds.setupErrorTitle);
			final String message = activity.getString(ResourceIds.setupErrorMessage);

			AlertDialog dialog = new AlertDialog.Builder(activity)
					.setIconAttribute(android.R.attr.alertDialogIcon).setTitle(title).setMessage(message)
					.setPositiveButton(ResourceIds.positiveButtonLabel, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							activity.openAuthOrCredentials();
							AccountSetupErrorDialogFragment.this.dismiss();
						}
					}).create();
			return AccountSetupUtils.setDialogButtonColors(dialog, getResources(), ColorIds.dialogButtonColor);
		}
	}

	/**
	 * Outcome of a duplicate check; the task returns null instead of this object when setup may
	 * continue.
	 */
	private class DuplicateCheckResult {
		private boolean duplicateFound;
		private boolean duplicateBlocked;
		private String existingEmail;
	}

	/**
	 * Checks in the background whether the account already exists and, in mode 4 only, whether a
	 * Gmail address is allowed. Back on the UI thread it either shows an error or starts the step
	 * chosen by flowMode.
	 */
	private class DuplicateCheckTask extends AsyncTask<Void, Void, DuplicateCheckResult> {
		private final Context context;
		private final String email;
		private final String authString;
		private final String password;
		private final int flowMode;

		public DuplicateCheckTask(Context context, String email, String authString, String password, int flowMode) {
			this.context = context;
			this.email = email;
			this.authString = authString;
			this.password = password;
			// Set on construction, so onSetupNext cannot start another discovery while this check
			// is queued or running.
			discoveryInProgress = true;
			this.flowMode = flowMode;
		}

		@Override
		protected DuplicateCheckResult doInBackground(Void... unused) {
			DuplicateCheckResult result = new DuplicateCheckResult();
			// A match on the address, or on the server address and password, counts as a
			// duplicate; the existing account's address is returned.
			String existingEmail = Utility.findExistingAccount(context, email, authString, password);
			if (existingEmail != null) {
				result.duplicateFound = true;
				result.existingEmail = existingEmail;
				return result;
			} else {
				// In mode 4 only, a Gmail address passes when isExemptDomain accepts it and is
				// blocked otherwise.
				boolean isGmail = AccountHelper.isGmailAddress(email);
				if (isGmail && flowMode == 4) {
					boolean allowed = Utility.isExemptDomain(context, email);
					if (allowed) return null;
					else {
						result.duplicateBlocked = true;
						return result;
					}
				}
			}
			return null;
		}

		@Override
		protected void onCancelled(DuplicateCheckResult result) {
			// Clears the guard so the user can start again.
			discoveryInProgress = false;
			AppLogger.warn(AppLogger.TAG, "DuplicateCheckTask cancelled (AccountSetupBasics)");
		}

		@Override
		protected void onPostExecute(DuplicateCheckResult result) {
			discoveryInProgress = false;
			// While paused, nothing happens and the next step is never launched; onResume shows
			// the form again instead.
			if (!paused) {
				if (result != null) {
					if (result.duplicateFound) {
						// The form is refilled with the existing account's address before the
						// error dialog appears.
						fragment.setEmail(result.existingEmail);
						setSetupFormVisible(true);
						AccountSetupUtils.showSetupErrorDialog(context, getFragmentManager(), result.existingEmail);
					} else if (result.duplicateBlocked) {
						AccountSetupErrorDialogFragment duplicateDialog = new AccountSetupErrorDialogFragment();
						duplicateDialog.show(getFragmentManager(), "AccountSetupErrorDialogFragment");
					}
				} else switch (flowMode) {
				case 1:
					launchCredentialsEntry();
					break;
				case 2:
					applyManualSettings(false);
					break;
				case 3:
					applyManualSettings(true);
					break;
				case 4:
					openAuthOrCredentials();
					break;
				case 5:
					launchCredentialsRecheck();
					break;
				case 6:
					showAccountCheckFragment();
					break;
				}
			}
		}
	}
}
