/*
 * Configures and registers an email account from a Bundle of settings. The constructor resolves
 * the protocol, reuses a stored account with the same address when its host address matches, and
 * fills the receive and send HostAuth records. runSetup then runs discovery, applies sync settings
 * and registers the account, recording the outcome in resultState. Registration hands
 * addAccountCallback to AccountManager and, for new accounts, blocks on responseLock until that
 * callback fires or five seconds pass. The final resultState picks between the authenticator's
 * success and error responses and is returned in the result Bundle.
 */
package com.garrobex.email.account.activity.setup;

import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.account.setup.AccountHelper;
import app.account.setup.AccountSetupUtils;
import app.account.setup.TaskRunner;
import common.AppLogger;
import app.notification4.AccountNotifier;
import theme.ThemeSettings;
import account.reconcile.AccountReconciler;
import email.settings.DeviceConfigUtils;
import email.settings.EmailAttributeInfo;

import com.garrobex.email.mail.EmailAddressParser;
import com.garrobex.email.mail.MessagingException;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.HostAuth;
import com.garrobex.email.service.EmailServiceUtils;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class AccountSetupHelper implements AutoDiscoveryTask.ProgressCallback {


	/**
	 *  Reference to the core EmailProvider Account object.
	 */
	Account account;

	/**
	 * Setup data of the account being configured.
	 */
	final SetupData setupData;

	/**
	 * A copy of the Context we were created with.
	 */
	final Context context;

	/**
	 * The type of response to provide when we are done, for AccountManager.
	 */
	private int resultState;

	/**
	 * Resolved from SERVER_TYPE in configure, which throws IllegalArgumentException rather than
	 * leave it null, so later methods dereference it freely.
	 */
	private EmailServiceUtils.EmailServiceInfo serviceInfo;

	/**
	 * Loaded from the stored account only when one is reused, then passed through
	 * EmailAttributeInfo.obtain with the settings; registerAccount hands it to
	 * registerAccountWithDefaults.
	 */
	private EmailAttributeInfo attributeInfo;

	/**
	 * FLAG indicating that the protocol is EAS
	 */
	private boolean isEas;

	/**
	 * FLAG indicating that the protocol is IMAP
	 */
	private boolean isImap;

	/**
	 * FLAG indicating that the protocol is POP
	 */
	private boolean isPop3;

	/**
	 * FLAG indicating that the protocol is EWS
	 */
	private boolean isEws;

	/**
	 * Guards accountManagerResponded and is the monitor registerAccount waits on for
	 * addAccountCallback.
	 */
	private final Object responseLock = new Object();
	private final Object removeLock = new Object();

	/**
	 * Set by removeAccountCallback under removeLock once AccountManager answers a removal.
	 */
	private boolean accountRemoved;
	/**
	 * Reset to false at the start of registerAccount and set only by addAccountCallback, so a true
	 * value comes from the callback of the current attempt.
	 */
	private boolean accountManagerResponded;

	/**
	 * Created and started in configure; read through getAccountNameResult only when SENDER is
	 * empty.
	 */
	private FutureTask<String> accountNameTask;

	/**
	 * Runs when AccountManager finishes addAccount: any exception from getResult marks the attempt
	 * as state 53, and in every case it sets accountManagerResponded and wakes the waiter in
	 * registerAccount.
	 */
	private AccountManagerCallback<Bundle> addAccountCallback = new AccountManagerCallback<Bundle>() {

		@Override
		public void run(final AccountManagerFuture<Bundle> future) {

			try {
				future.getResult();
			} catch (Exception e) {
				AppLogger.error(TAG,
						e,
						"AccountManagerCallback AccountManager addAccount failed.");

				// State 53 is reported by sendErrorResponse as account registration failed, and
				// runSetup removes the Android account for it.
				resultState = 53;
			}

			// Setting the flag and notifying under the same lock that registerAccount checks
			// before waiting keeps a callback that arrives before the wait from being missed.
			synchronized (responseLock) {
				AppLogger.info(TAG,
						"AccountManagerCallback set AccountManagerResponded to true");
				accountManagerResponded = true;
				responseLock.notifyAll();
			}
		}
	};

	/**
	 * Logs a false or failed removal result, then in either case flags accountRemoved and wakes
	 * any waiter on removeLock.
	 */
	private AccountManagerCallback<Boolean> removeAccountCallback = new AccountManagerCallback<Boolean>() {

		@Override
		public void run(final AccountManagerFuture<Boolean> future) {

			try {
				boolean b = future.getResult();

				if (!b) {
					AppLogger.info(TAG,
							"Android AccountManager removeAccount failed");
				}
			} catch (Exception e) {
				AppLogger.error(TAG,
						e,
						"AccountRemovalCallback AccountManager removeAccount failed");
			}

			synchronized (removeLock) {
				accountRemoved = true;
				removeLock.notifyAll();
			}
		}

	};

	/**
	 * Takes the current account id from ThemeSettings through Account.getFirstOrMatchingId; -1
	 * means no stored account, and the result is that account's sender name or null.
	 */
	private final Callable<String> accountNameCallable = new Callable<String>() {
		@Override
		public String call() {
			final Context context=AccountSetupHelper.this.context;
			final long accountId = Account.getFirstOrMatchingId(
					context,
					ThemeSettings.getInstance(context)
							.getCurrentAccountId());

			String accountName = null;
			if (accountId != -1) {
				final Account storedAccount = Account.restoreAccount(
						context,
						accountId);
				if (storedAccount != null) {
					accountName = storedAccount.getSenderName();
				}
			}

			return accountName;
		}
	};

	/**
	 * The address is normalized before configure; an unknown SERVER_TYPE makes configure throw, so
	 * the constructor fails instead of returning a helper without serviceInfo.
	 */
	public AccountSetupHelper(Context context,String sEmail,Bundle settings){
		this.context=context;
		this.setupData=new SetupData();
		// Starts from the SetupData's account; configure may swap in a stored account with the
		// same address.
		account=setupData.getAccount();
		configure(EmailAddressParser.normalizeAddress(sEmail),settings);
	}

	/**
	 * Runs validation, sync settings and registration in that order on the account configure
	 * prepared, answers the authenticator, and returns a Bundle that always holds RETURN_RESULT
	 * and, on success, the PIM account id.
	 */
	public Bundle runSetup(){

		Bundle result=new Bundle(1);

		// An id of zero or more comes from a reused stored account or from ACCOUNT_ID_INTERNAL; an
		// update skips the AccountManager wait and the hub shortcut in registerAccount.
		boolean update = (account.id >= 0);
		AppLogger.info(TAG,"Setup account (update:%b)",update);

		validateSettings();
		applySyncSettings();
		registerAccountSafely(update);

		// states from 48 up are failures
		if (resultState < 48 && account.pimAccountId > 0) {
			AppLogger.info(TAG, "Account setup is done, report success.");
			// Success also needs a positive pimAccountId; a state below 48 without one is not in
			// 53 to 56, so it reaches the last branch and is reported as canceled.
			result.putLong(
					"ACCOUNT_SETUP_RET_ACCOUNT_ID",
					account.pimAccountId);
			sendSuccessResponse();
		}
		else if(resultState == 53 ||
			resultState == 54 ||
			resultState == 55 ||
			resultState == 56){
			// For states 53 to 56 the Android account is removed before reporting; a new account
			// whose AccountManager answer never came and that hasAndroidAccount cannot find gets
			// 53 and lands here.
			AppLogger.warn(TAG, "Account setup failed (%x) and the failed account will be removed", resultState);
			removeAndroidAccount();
			sendErrorResponse();
		}
		else {
			AppLogger.error(TAG,"Account setup failed (%x)", resultState);
			sendErrorResponse();
		}
		// Returned for both outcomes so the caller can read the exact state.
		result.putInt("android.intent.extra.RETURN_RESULT", resultState);
		return result;
	}

	/**
	 * Resets resultState to 0 and runs discovery; a MessagingException with code 7 gives state 2,
	 * and any other failure gives state 1 and, when the account reports no capabilities, fills in
	 * the protocol's default set.
	 */
	private void validateSettings(){
		resultState = 0;

		try {
			runDiscovery();
		} catch (MessagingException me) {
			AppLogger.info(TAG, "Failed checking account settings. (error:%s)",me.getDetails());
			if (me.getErrorCode() == 7) {
				resultState = 2;
			}
			else{
				resultState = 1;

				// Capabilities already known for a reused account are kept; defaults are supplied
				// only when there are none.
				if (account.getCapabilities(context) == 0) {
					setServiceCapabilities();
				}
			}
		} catch (Exception e) {
			AppLogger.error(TAG,"Error checking account settings! (%s)",e.toString());
			resultState = 1;

			if (account.getCapabilities(context) == 0) {
				setServiceCapabilities();
			}
		}
	}

	private int getIntParam(final Bundle settings, final String param) {
		return getIntParam(settings, param, 0);
	}

	/**
	 * Accepts an Integer or a Long, narrowed by cast so high bits are dropped; null or any other
	 * type yields defaultValue, e.g. Long 993 gives 993 while the String "993" gives the default.
	 */
	private int getIntParam(final Bundle settings, final String param,
			final int defaultValue) {
		Object value = settings.get(param);

		int result = defaultValue;

		if (value != null) {
			try {
				result = (Integer) value;
			} catch (final ClassCastException cce) {
				// value was of the wrong class, it may be a Long

				try {
					long longValue = (Long) value;
					result = (int) longValue;
				} catch (ClassCastException cce2) {
					result = defaultValue;
				}
			}
		}

		return result;
	}

	/**
	 * Blocks until accountNameTask finishes; interruption or a failure inside the callable yields
	 * null, which then becomes the sender name.
	 */
	private String getAccountNameResult() {

		String result = null;

		try {
			result = accountNameTask.get();
		} catch (InterruptedException ie) {
			// don't care
		} catch (ExecutionException ee) {
			// also don't care
		}

		return result;
	}

	/**
	 * Returns the protocol of the first service whose accountSubtype equals accountType, or null
	 * when none matches; TextUtils.equals also treats two nulls as equal.
	 */
	private String findProtocol(final String accountType) {

		String protocol = null;
		boolean found = false;

		Iterable<EmailServiceUtils.EmailServiceInfo> servicesInfoList;
		servicesInfoList = EmailServiceUtils.getAllServiceInfos(context);

		for (EmailServiceUtils.EmailServiceInfo service : servicesInfoList) {
			if (TextUtils.equals(service.accountSubtype, accountType)) {
				protocol = service.protocol;
				found = true;
				break;
			}
		}

		if (!found) {
			protocol = null;
		}

		return protocol;
	}

	/**
	 * Fallback used when addAccountCallback has not fired in time: looks for an account of the
	 * service's type whose name equals the service packageName, ignoring case.
	 */
	private boolean hasAndroidAccount() {
		AccountManager accountManager = AccountManager.get(context);
		android.accounts.Account[] accounts = accountManager.getAccountsByType(serviceInfo.accountType);

		AppLogger.info(TAG, "Account count:%d", accounts.length);

		for (android.accounts.Account account : accounts) {
			if (!TextUtils.isEmpty(account.name)) {
				if (account.name.equalsIgnoreCase(serviceInfo.packageName)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Must run before runSetup: it fixes protocol, serviceInfo, the protocol flags, both HostAuth
	 * records and the account fields that validation and registration read.
	 */
	private void configure(String sEmail, Bundle settings){

		String emailAddress = sEmail;
		String protocol = findProtocol(settings
				.getString("SERVER_TYPE"));

		// Reuse the pimAccountId if the account already exists, otherwise create a new one.
		Account foundAccount = AccountHelper.getAccountByEmail(context,
				emailAddress);
		// A stored account with this address is reused only when its getHostAddress value equals
		// the resolved protocol; otherwise the new SetupData account is configured and the stored
		// one is left alone.
		if (foundAccount != null) {
			if (TextUtils.equals(
					foundAccount.getHostAddress(context),
					protocol)) {
				// we're editing a previously set up account. carry on.
				account = foundAccount;
				setupData.setAccount(account);
				// make sure the HostAuth records have been restored
				if (account.hostAuthSend == null
						&& account.hostAuthKeySend > 0) {
					// Loads a stored record only when the object is missing and a positive key was
					// saved.
					account.hostAuthSend = HostAuth.restoreHostAuthWithId(
							context,
							account.hostAuthKeySend);
				}
				if (account.hostAuthRecv == null
						&& account.hostAuthKeyRecv > 0) {
					account.hostAuthRecv = HostAuth.restoreHostAuthWithId(
							context,
							account.hostAuthKeyRecv);
				}
			}
		}

		// Started before the remaining work so the sender-name lookup runs alongside it.
		accountNameTask = new FutureTask<>(accountNameCallable);
		final Context appContext = context.getApplicationContext();
		TaskRunner.execute(accountNameTask);

		serviceInfo = EmailServiceUtils.getServiceInfo(
				appContext,
				protocol);

		if (serviceInfo == null) {
			AppLogger.info(TAG,"mServiceInfo is null; invalid protocol=[%s]", protocol);
			throw new IllegalArgumentException("Unknown SERVER_TYPE");
		}

		// Each flag is computed independently; setServiceCapabilities tests them in the order EAS,
		// IMAP, POP3, EWS and uses the first that is set.
		isEas = EmailServiceUtils.isEasService(
				context,
				protocol);
		isImap = EmailServiceUtils.isImapService(
				context,
				protocol);
		isPop3 = EmailServiceUtils.isPop3Service(
				context,
				protocol);
		isEws = EmailServiceUtils.isEwsService(
				context,
				protocol);

		String username = settings
				.getString("USERNAME");
		String password = settings
				.getString("PASSWORD");

		String receiveHost = settings
				.getString("HOST");
		int receivePort = getIntParam(
				settings,
				"PORT");
		// Security and trust-all both default to 1 when absent or of an unusable type.
		int receiveSecurity = getIntParam(
				settings,
				"SECURITY_TYPE",
				1);
		int receiveSslTrustAllCert = getIntParam(
				settings,
				"UNTRUSTED_CONNECTION",
				1);

		// Services without legacy security get 2 mapped to 1 and 10 mapped to 9; other values pass
		// through unchanged.
		if (!serviceInfo.useLegacySecurity
				&& receiveSecurity == 2) {
			receiveSecurity = 1;
		} else if (!serviceInfo.useLegacySecurity
				&& receiveSecurity == 10) {
			receiveSecurity = 9;
		}

		String loginCertificateAlias = settings.getString("LOGIN_CERFICATE_ALIAS");

		String defaultDeviceId = settings.getString("DEVICE_ID");
		// An empty DEVICE_ID is stored as null on both HostAuth records.
		if(TextUtils.isEmpty(defaultDeviceId)){
			defaultDeviceId = null;
		}
		
		// Only a reused account has stored attributes; for a new one obtain receives null together
		// with the settings.
		if (foundAccount != null) {
			attributeInfo = EmailAttributeInfo.load(
					context,
					account.pimAccountId);
		}
		attributeInfo = EmailAttributeInfo.obtain(
				attributeInfo,
				settings,
				context);

		// The signature is replaced only when obtain flags a change.
		if (attributeInfo.signatureUpdateNeeded) {
			account.setSignatureValue(attributeInfo.newSignature);
		}

		AppLogger.debug(TAG,"mEmailAttributeInfo=[%s]", attributeInfo);

		// sync what we just collected, leaving behind what we didn't
		HostAuth recvAuth = account.getHostAuthRecv(context);
		// Credentials change only when a non-empty username differs from the stored login, so an
		// empty USERNAME keeps the saved login and password, and a password sent with an unchanged
		// username is not applied.
		if (!TextUtils.isEmpty(username)) {
			if (!username.equals(recvAuth.login)) {
				recvAuth.setLogin(
						username,
						password);
			}
		}
		boolean bUseAzureOAuth = settings.getBoolean("USE_AZURE_OAUTH", false);
		// EAS and EWS connections carry the login certificate alias; other protocols use a plain
		// connection.
		if (isEas || isEws)
		{
			recvAuth.setConnectionWithCertificate(
					protocol,
					receiveHost,
					receivePort,
					receiveSecurity,
					receiveSslTrustAllCert,
					loginCertificateAlias);
		}
		else
		{
			recvAuth.setConnection(
					protocol,
					receiveHost,
					receivePort,
					receiveSecurity,
					receiveSslTrustAllCert);
		}

		// Applied to the receive record here and to the send record after its connection is set
		// below.
		if(bUseAzureOAuth)
		{
			recvAuth.applyAzureOAuth(context);
		}

		recvAuth.deviceId = defaultDeviceId;

		// A non-empty prefix gets a leading slash, e.g. INBOX becomes /INBOX; otherwise domain is
		// cleared.
		if (serviceInfo.supportsImapPathPrefix) {
			String imapPathPrefix = settings.getString("IMAP_PATH_PREFIX");
			recvAuth.domain =
					TextUtils.isEmpty(imapPathPrefix) ? null : "/" + imapPathPrefix;
		}
		else{
			recvAuth.domain = null;
		}


		HostAuth sendAuth = account.getHostAuthSend(context);
		sendAuth.domain = null;
		sendAuth.deviceId = defaultDeviceId;

		// EAS and EWS send through the same host, port, security and certificate alias as
		// receiving, with the same credential rule as above.
		if (isEas || isEws) {
			if (!TextUtils.isEmpty(username)) {
				if (!username.equals(sendAuth.login)) {
					sendAuth.setLogin(
							username,
							password);
				}
			}
			sendAuth.setConnectionWithCertificate(
					protocol,
					receiveHost,
					receivePort,
					receiveSecurity,
					receiveSslTrustAllCert,
					loginCertificateAlias);
		}
		else {
			// Outgoing credentials default to the incoming USERNAME and PASSWORD when the
			// OUTGOING_ keys are absent; with authentication not required the login is cleared.
			if (settings.getBoolean("OUTGOING_AUTH_REQUIRED", true)) {
				String outgoingUser = settings.getString(
						"OUTGOING_USERNAME",
						username);
				String outgoingPass = settings.getString(
						"OUTGOING_PASSWORD",
						password);
				if (!TextUtils.isEmpty(outgoingUser)) {
					if (!outgoingUser.equals(sendAuth.login)) {
						sendAuth.setLogin(
								outgoingUser,
								outgoingPass);
					}
				}
			}
			else {
				sendAuth.setLogin(null,
										null);
			}

			// When their keys are missing, the outgoing port defaults to 0 and security and
			// trust-all to 1.
			sendAuth.setConnection(
					"smtp",
					settings.getString(
							"OUTGOING_HOST"),
					getIntParam(
							settings,
							"OUTGOING_PORT"),
					getIntParam(
							settings,
							"OUTGOING_SECURITY_TYPE",
							1),
					getIntParam(
							settings,
							"UNTRUSTED_CONNECTION",
							1));
			sendAuth.domain = null;
		}

		if(bUseAzureOAuth)
		{
			sendAuth.applyAzureOAuth(context);
		}

		// A non-negative internal id marks the account as existing, which makes runSetup treat the
		// run as an update.
		long accountId = settings.getLong("ACCOUNT_ID_INTERNAL", -1);

		if (accountId >= 0) {
			account.id = accountId;
		}

		setupData.setEmail(sEmail);

		account.setEmailAddress(emailAddress);
		// The classification capability follows the boolean setting, false when the key is absent.
		account.setCapabilityFlag(
				context,
				settings
						.getBoolean("com.garrobex.pim.accounts-require_classification"),
				2251799813685248L);

		String senderName = settings.getString("SENDER");

		// Falls back to the sender name of the current stored account, waiting for accountNameTask
		// if it has not finished.
		if (TextUtils.isEmpty(senderName)) {
			senderName = getAccountNameResult();
		}

		account.setSenderName(senderName);

		String description = settings.getString("DESC");

		// An empty description shows the address as the display name.
		if (TextUtils.isEmpty(description)) {
			description = sEmail;
		}

		account.setDisplayName(description);

		if (serviceInfo.supportsPopDeletePolicy) {
			int securityFlags = getIntParam(
					settings,
					"POP_DELETE_POLICY",
					serviceInfo.defaultPopDeletePolicy);

			// only policies 0 and 2 are accepted
			if (securityFlags != 0
					&& securityFlags != 2) {
				// For example, a POP_DELETE_POLICY of 1 is replaced by defaultPopDeletePolicy.
				securityFlags = serviceInfo.defaultPopDeletePolicy;
			}

			account.setSecurityFlags(securityFlags);
		}

		if (isImap) {
			// Value 1 drives auto discovery and value 2 password-required: no stored settings or
			// both syncs off keep 3 (both true); calendar only gives 2; contacts only gives 3 & ~2
			// = 1; both on give 0.
			int syncFlags = 3;
			final AccountHelper.SyncSettings syncSettings = AccountHelper.SyncSettings
					.loadSyncSettings(
							emailAddress,
							context);

			if (syncSettings != null) {
				if (syncSettings.calendarSyncEnabled) {
					syncFlags = 2;
				}

				if (syncSettings.contactsSyncEnabled) {
					syncFlags &= ~2;
				}
			}

			setupData
					.setAutoDiscoveryEnabled(
							(syncFlags & 1) != 0);
			setupData
					.setPasswordRequired(
							(syncFlags & 2) != 0);
			setupData.setSetupStep(syncFlags);
		}
	}

	/**
	 * Turns any exception from registerAccount, including an interrupted wait, into state 53 so
	 * that runSetup removes the Android account.
	 */
	private void registerAccountSafely(boolean update){
		try {
			AppLogger.info(TAG, "Registering account, update:%b", update);

			registerAccount(update);

			AppLogger.info(TAG,"Account setup completed with the state of %x.",
							resultState);
		} catch (Exception e) {
			AppLogger.warn(TAG,e,"Failed registering account.");
			resultState = 53;
		}
	}

	/**
	 * Builds the Android account from the address and a fixed type; removeAccountExplicitly takes
	 * no callback, and reconciliation follows immediately.
	 */
	private void removeAndroidAccount() {

		final android.accounts.Account targetAccount = new android.accounts.Account(
				account.emailAddress,
				"com.garrobex.email.unified");
		AccountManager accountManager = AccountManager.get(context);
		// just give one shot to remove this account
		accountManager.removeAccountExplicitly(targetAccount);

		AccountReconciler.reconcileAccounts(context);
	}

	/**
	 * Maps resultState to an AccountManager error code and message; 49 and 52 keep BAD_REQUEST,
	 * and 54 or any unlisted state falls to CANCELED with the message canceled. The response is
	 * cleared afterwards, so it is answered at most once.
	 */
	private void sendErrorResponse(){
		final AccountAuthenticatorResponse response = setupData
				.getAuthenticatorResponse();

		if (response != null) {
			String message = "canceled";
			int errorCode = AccountManager.ERROR_CODE_BAD_REQUEST;

			switch (resultState) {
			case 49:
				message = "permission denied";
				break;
			case 50:
				errorCode = AccountManager.ERROR_CODE_BAD_ARGUMENTS;
				message = "invalid arguments";
				break;
			case 51:
				message = "account exists";
				errorCode = AccountManager.ERROR_CODE_CANCELED;
				break;
			case 52:
				message = "unsupported";
				break;
			case 53:
				message = "account registration failed";
				errorCode = AccountManager.ERROR_CODE_CANCELED;
				break;
			case 55:
				errorCode = AccountManager.ERROR_CODE_NETWORK_ERROR;
				message = "network error";
				break;
			case 56:
				errorCode = AccountManager.ERROR_CODE_BAD_AUTHENTICATION;
				message = "bad authentication";
				break;
			default:
				errorCode = AccountManager.ERROR_CODE_CANCELED;
				break;
			}
			response.onError(
					errorCode,
					message);
			setupData.setAuthenticatorResponse(null);
		}
	}

	/**
	 * Reports success with a null result and clears the stored response, as the error path does.
	 */
	private void sendSuccessResponse(){
		final AccountAuthenticatorResponse response = setupData
				.getAuthenticatorResponse();

		if (response != null) {
			response.onResult(null);
			setupData.setAuthenticatorResponse(null);
		}
	}

	/**
	 * Applies flags and sync windows before registration, with the windows defaulting from the
	 * account through the same AccountSetupUtils defaults that AccountSetupOptionsBackup falls
	 * back to.
	 */
	private void applySyncSettings(){

		AccountSetupUtils.applyAccountFlags(
				account,
				serviceInfo,
				true,
				true,
				true,
				isImap);
		AccountSetupUtils.setSyncWindows(
				context,
				setupData,
				serviceInfo,
				AccountSetupUtils.getServiceType(serviceInfo),
				AccountSetupUtils.getDefaultCalendarWindow(context, account),
				AccountSetupUtils.getDefaultDelegateWindow(context, account),
				AccountSetupUtils.getDefaultSyncWindow(context, account));
	}

	/**
	 * Runs AutoDiscoveryTask with this helper as its callback and stores its result bundle as
	 * SetupData extras; a MessagingException propagates to validateSettings.
	 */
	protected void runDiscovery() throws MessagingException {
		final AutoDiscoveryTask task = new AutoDiscoveryTask(
				context,
				1,
				setupData,
				this);
		setupData.setExtras(task.getResultBundle());
	}

	/**
	 * Do the final work to really create an account.
	 *
	 * @param update
	 *            Whether this is an Update of an existing account, otherwise it
	 *            is a new account
	 */
	protected void registerAccount(boolean update) throws InterruptedException {
		// Reset under the lock so a response from an earlier attempt cannot satisfy this one.
		synchronized (responseLock) {
			accountManagerResponded = false;
		}

		boolean registeredWithAccountManager = AccountSetupUtils
				.registerAccountWithDefaults(
						context,
						setupData,
						attributeInfo,
						serviceInfo,
						true,
						setupData.getAutoDiscoveryEnabled(),
						setupData.getPasswordRequired(),
						true,
						true,
						true,
						addAccountCallback,
						update,
						false);

		// A failed registration gives state 53 and skips the database commit below.
		if (!registeredWithAccountManager) {
			resultState = 53;
			AppLogger.info(TAG,"Account registration failed (state:%d)", resultState);
		} else {
			AppLogger.info(TAG,"Account registration succeeded");
			try {
				// Only new accounts wait; the flag is rechecked under the lock so a callback that
				// already ran skips the wait.
				if (!update) {
					synchronized (responseLock) {
						if (!accountManagerResponded) {
							AppLogger.info(TAG, "Start waiting on AccountManager");
							// Waits at most ACCOUNT_MANAGER_TIMEOUT_MS; an InterruptedException
							// still runs the finally block before reaching registerAccountSafely.
							responseLock.wait(ACCOUNT_MANAGER_TIMEOUT_MS);
							AppLogger.info(TAG, "Done waiting on AccountManager");
						}
					}

					// After a timeout the account still counts as added if hasAndroidAccount finds
					// it; otherwise the state becomes 53.
					if (!accountManagerResponded && !hasAndroidAccount()) {
						resultState = 53;
						AppLogger.error(TAG, "No response from AccountManager addAccount (state:%d)", resultState);
					} else {
						AppLogger.info(TAG, "AccountManager added account successfully");
					}
				}
			}
			finally {
				// Clear the incomplete flag and commit the account to the database
				account.flags &= ~0x10;

				// State 1 from validateSettings sets this flag before the commit.
				if (resultState == 1) {
					account.flags |= 0x20000;
				}

				// The commit runs even when the AccountManager wait failed; a failed commit also
				// gives 53.
				boolean accountAdded = AccountSetupUtils
						.addAccount(context, account);
				if (!accountAdded)
					resultState = 53;
			}
		}

		// states from 48 up are failures
		if (resultState < 48) {
			// State 1 still counts as success but asks the user for credentials.
			if (resultState == 1) {
				AppLogger.info(TAG,"Validation failed.  Post Security Error");
				AccountNotifier.getInstance(context)
						.notifyCredentialsRequired(account);
			}

			int flags = account.flags;

			if ((flags & 0x20) != 0) {
				AccountNotifier.getInstance(context)
						.notifySecurityDialog(account, false);
			}

			// New accounts get a hub shortcut unless the device configuration disables it.
			if (!update) {
				if (!DeviceConfigUtils
						.isAccountShortcutDisabled(context)) {
					AccountSetupUtils.updateHubShortcut(
							context,
							account,
							false);
				}
			}

			// Kick the sync for email
			EmailServiceUtils.startService(
					context,
					account.hostAuthRecv.protocol);

		}

	}

	/**
	 * Discovery started by runDiscovery is never cancelled, and its progress reports are ignored.
	 */
	@Override
	public boolean isCancelled() {
		return false;
	}

	@Override
	public void onProgress(final int progress) {

	}

	/**
	 * Picks a fixed capability mask for the first protocol flag set, in the order EAS, IMAP, POP3,
	 * EWS, or 0 when none is set.
	 */
	void setServiceCapabilities() {
		long capabilities;

		if (isEas) {
			capabilities = 554184998919L;
		} else if (isImap) {
			capabilities = 550225608708L;
		} else if (isPop3) {
			capabilities = 549890031620L;
		} else if (isEws) {
			capabilities = 549890031623L;
		} else {
			capabilities = 0;
		}

		account.setCapabilities(capabilities);
	}

	private static final String TAG = "AccountSetupHelper";
	/**
	 * Five seconds, 5000 ms, bounds the wait for addAccountCallback.
	 */
	private static final long ACCOUNT_MANAGER_TIMEOUT_MS = TimeUnit.SECONDS
			.toMillis(5);
}
