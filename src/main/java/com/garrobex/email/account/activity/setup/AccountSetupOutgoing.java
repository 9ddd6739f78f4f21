/*
 * Runs the outgoing-server step of account setup. It reads the discovery mode, connects the
 * embedded outgoing fragment's callbacks to itself, and moves on to the options screen once step 0
 * reports a result. As soon as it is created it connects to a certificate exemption service in the
 * background; the service and its connection status are shared fields that later tasks read and
 * update. When discovery fails at step 4, the account's exemption mode picks between showing the
 * certificate screen and adding an exemption directly, and either path continues through
 * onSetupNext. The destroyed flag lets a late connection result disconnect instead of being
 * stored.
 */
package com.garrobex.email.account.activity.setup;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.AndroidRuntimeException;

import app.common.Logger2;

import app.resources2.LayoutIds;
import resources.ViewIds;
import app.window.WindowFlags;

import com.garrobex.email.mail.MessagingException;
import com.garrobex.security.dalroro.CertificateExemptionManager;
import com.garrobex.security.dalroro.CertificateExemptionManagerConnectionStatus;
import com.garrobex.security.dalroro.CertificateExemptionManagerException;
import com.garrobex.security.dalroro.CertificateExemptionManagerFactory;
import com.garrobex.security.dalroro.CertificateScope;
import com.garrobex.security.galsarel.CertificateActivity;
import com.garrobex.security.trustmgr.ValidationResult;
import com.garrobex.security.trustmgr.jca.BBTrustManagerUtil;

import theming.ThemeManager;

/**
 * Hosts the outgoing server setup fragment and handles certificate exemptions for it.
 */
public class AccountSetupOutgoing extends SetupBaseActivity
		implements SetupOutgoingListener.SetupOutgoingCallback,
		AccountSetupFragment.AccountSetupCallbacks {

	/**
	 * Saved under "bb_discovery" in onSaveInstanceState, so a recreated activity restores it from
	 * the bundle instead of rereading the intent.
	 */
	private boolean discoveryMode;

	AccountSetupOutgoingFragment fragment;

	/**
	 * The extra keys written here must match those onCreate reads back; the setup data key is also
	 * the one onBackPressed returns.
	 */
	public static void launchDiscovery(
			final Activity activity,
			final SetupData setupData,
			final boolean discoveryMode) {
		final Intent intent = new Intent(
				activity, AccountSetupOutgoing.class);
		intent.putExtra("com.garrobex.email.setupdata", setupData);
		intent.putExtra("bb_discovery", discoveryMode);
		activity.startActivity(intent);
	}

	@Override
	public void onSettingsChanged(final boolean val) {}

	@Override
	public void onSetupNext() {
		// Both an accepted certificate result and a successful AddExemptionTask end up here, so
		// the fragment's next step is retried after an exemption.
		findViewById(ViewIds.nextFocusTarget).requestFocus();
		fragment.onNext();
	}

	@Override
	public void onAccountCheckRequested(
			final int currentStep, final SetupOutgoingListener callback) {
		// The check fragment is added without a container and pushed onto the back stack, so Back
		// pops it off.
		final AccountCheckFragment fragment = AccountCheckFragment.newInstance(currentStep, callback);
		final FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(fragment, "AccountCheckStgFrag");
		ft.addToBackStack("back");
		ft.commit();
	}

	@Override
	public void onSetupResult(final int currentStep, final SetupData setupData) {
		// The returned data is stored for every step, but only step 0 completes the outgoing part
		// and opens the options screen with it.
		this.setupData = setupData;
		if (currentStep == 0) {
			AccountSetupAutoHelper.completeOutgoing(this);
			AccountSetupOptions.start(this, this.setupData);
		}
	}

	/**
	 * Handles response from the GalsaRel activity
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

		// 10001 is the request code of the GalsaRel activity
		if (requestCode == 10001 && resultCode == Activity.RESULT_OK) {
			// A missing extra gives -1, which matches no branch, so only the super call runs.
			final int response = data.getIntExtra(CertificateActivity.USER_RESPONSE_EXTRA, -1);
			// Only 100 continues setup and 200 or 300 shows the error dialog; any other value is
			// ignored.
			if (response == 100) {

				onSetupNext();

			} else if (response == 200
					|| response == 300) {

				final MessagingException e = new MessagingException(10);

				AccountCheckFragment.ErrorDialog.newInstance(
						this.getApplicationContext(), null, e)
						.show(getFragmentManager(), "ErrorDialog");

			}
		// if the user cancelled the activity completely
		} else if (requestCode == 10001 && resultCode == Activity.RESULT_CANCELED) {
			// Cancelling shows the same error dialog as responses 200 and 300.
			final MessagingException me = new MessagingException(10);

			AccountCheckFragment.ErrorDialog.newInstance(
					this.getApplicationContext(), null, me)
					.show(getFragmentManager(), "ErrorDialog");
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Settings are saved before fragment.setupData is read, so the returned intent carries the
		// latest edits; the result is RESULT_OK even on Back.
		fragment.saveSettings();
		final Intent intent = new Intent();
		intent.putExtra("com.garrobex.email.setupdata", fragment.setupData);
		setResult(RESULT_OK, intent);
		super.onBackPressed();
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// When this is false the activity finishes without inflating the layout, so fragment stays
		// null and no connection is started.
		if (!usesBundleState()) {
			finish();
		} else {
			WindowFlags.applyWindowFlag(this);
			discoveryMode = false;
			// Saved state takes precedence over the launching intent; missing extras leave
			// discovery mode false.
			if (savedInstanceState != null) {
				discoveryMode = savedInstanceState.getBoolean("bb_discovery");
			} else {
				final Bundle extras = getIntent().getExtras();
				if (extras != null) {
					discoveryMode = extras.getBoolean("bb_discovery", false);
				}
			}

			AccountSetupAutoHelper.applyOutgoingServer(this);

			setContentView(LayoutIds.accountSetupOutgoing);

			// The layout must declare the outgoing fragment with this id and type, or the cast or
			// the following calls fail.
			fragment = (AccountSetupOutgoingFragment)getFragmentManager().findFragmentById(ViewIds.outgoingFragment);
			fragment.setDiscoveryMode(discoveryMode);
			fragment.setCallback(this);

			// Until this task finishes, exemptionManager stays null and connectionStatus stays
			// DISCONNECTED.
			new ConnectExemptionTask().execute();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Set after super so a ConnectExemptionTask still running sees it in onPostExecute and
		// disconnects its own service.
		destroyed = true;
		// The status is read again after disconnecting, so the warning is logged only when the
		// service does not report DISCONNECTED.
		if (connectionStatus == CertificateExemptionManagerConnectionStatus.CONNECTED) {
			exemptionManager.disconnect();
			connectionStatus = exemptionManager.getConnectionStatus();
			if (connectionStatus != CertificateExemptionManagerConnectionStatus.DISCONNECTED) {
				Logger2.warn(Logger2.TAG, "CertExemption Service disconnection failed onDestroy()");

			}
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle e) {
		super.onSaveInstanceState(e);
		e.putBoolean("bb_discovery", discoveryMode);
	}

	private CertificateExemptionManager exemptionManager;

	private boolean destroyed;

	/**
	 * Written on the main thread by ConnectExemptionTask and on a worker thread by
	 * AddExemptionTask.
	 */
	private CertificateExemptionManagerConnectionStatus connectionStatus = CertificateExemptionManagerConnectionStatus.DISCONNECTED;

	private class ConnectExemptionTask extends AsyncTask<Void, Void, Void> {
		CertificateExemptionManagerConnectionStatus status;
		CertificateExemptionManager service;

		@Override
		protected Void doInBackground(final Void... params) {
			try {
				// Runs off the main thread; if the runtime exception is thrown, service or status
				// may stay null and are still copied into the fields.
				service = CertificateExemptionManagerFactory.getService(getApplicationContext());

				service.connect();
				status = service.getConnectionStatus();

			} catch(final AndroidRuntimeException e) {
				Logger2.error(Logger2.TAG, e, "SetupIncoming exemption service connection failed");
			}

			return null;
		}

		@Override
		protected void onPostExecute(final Void nothing) {
			// onPostExecute runs on the main thread, so it sees the flag set by onDestroy.
			if (destroyed) {
				if (service != null && status == CertificateExemptionManagerConnectionStatus.CONNECTED) {
					service.disconnect();
				}
				return;
			}
			exemptionManager = service;
			connectionStatus = status;
		}
	}

	private class AddExemptionTask extends AsyncTask<Void, Void, Boolean> {

		private final CertificateScope scope;
		private final ValidationResult validationResult;
		AddExemptionTask(final CertificateScope inScope, final ValidationResult inValidationResult) {
			scope = inScope;
			validationResult = inValidationResult;
		}
		@Override
		protected Boolean doInBackground(final Void... params) {

			// One reconnect is attempted on the stored manager; if none is stored (connection
			// failed or not yet finished), the task returns false.
			if (connectionStatus != CertificateExemptionManagerConnectionStatus.CONNECTED) {
				if (exemptionManager!=null) {
					exemptionManager.connect();
					connectionStatus = exemptionManager.getConnectionStatus();
					if (connectionStatus != CertificateExemptionManagerConnectionStatus.CONNECTED) {
						Logger2.warn(Logger2.TAG, "SetupOutgoing CertificateExemption second attempt failed");
						return false;
					}

				}else{
					Logger2.warn(Logger2.TAG, "Certificate Exemption service unavailable");
					return Boolean.FALSE;

				}

			}
			try {

				// Reached only with a CONNECTED status; a failure to add is logged and returns
				// false.
				exemptionManager.add(scope, validationResult);

			} catch (final CertificateExemptionManagerException e) {
				Logger2.error(Logger2.TAG, e, "Failed adding exemption for allow configuration");
				return Boolean.FALSE;
			}
			return Boolean.TRUE;
		}

		@Override
		protected void onCancelled(final Boolean addedException) {
			Logger2.debug(Logger2.TAG, "AddExemptionTask cancelled (AccountSetupOutgoing)");
		}

		@Override
		protected void onPostExecute(final Boolean addedException) {
			// A false result is only logged earlier; setup advances only when the exemption was
			// added.
			if (addedException) {

				onSetupNext();
			}
		}
	}

	@Override
	public void onDiscoveryError(
			final int currentStep, final SetupData setupData, final MessagingException exception) {
		// Only step 4 is handled, and the account is read from the stored setupData rather than
		// the parameter.
		if(currentStep == 4) {
			final int type = this.setupData.getAccount().hostAuthSend.certificateExemptionMode;

			// extract details about what was wrong about the certificate from
			// the exception
			final ValidationResult result =
					BBTrustManagerUtil.getValidationResult(exception);
			// extract details about the scope of the exemption from the account
			final String serverAddress =
					this.setupData.getAccount().hostAuthSend.address;
			// The same scope and validation result go either to the certificate screen or to
			// AddExemptionTask, depending on the mode.
			final CertificateScope scope =
					new CertificateScope(serverAddress, result);

			// mode 1 asks the user through the certificate UI,
			// mode 2 adds the exemption without asking
			if (type == 1) {
				final Intent intent =
						new Intent(this, CertificateActivity.class);
				intent.putExtra(CertificateActivity.UI_ACTION_EXTRA,
						10);
				intent.putExtra(
						CertificateActivity.VALIDATION_RESULT_EXTRA,
						result);
				intent.putExtra(
						CertificateActivity.EXCEPTION_SCOPE_EXTRA, scope);
				intent.putExtra(
						"com.garrobex.theming.extra.THEME_FLAVOUR",
						ThemeManager
						.getInstance(this)
						.getCurrentFlavour());
				// Request code 10001 is the one onActivityResult checks for.
				startActivityForResult(intent, 10001);
				} else if (type == 2) {
				// Runs on the thread pool rather than the serial default executor that
				// ConnectExemptionTask's execute() uses.
				new AddExemptionTask(scope, result).
						executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			}
		}
	}
}
