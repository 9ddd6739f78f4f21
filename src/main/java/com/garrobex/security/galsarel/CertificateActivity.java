package com.garrobex.security.galsarel;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.concierge.ConciergePermissionCheckResult;
import com.garrobex.security.dalroro.CertificateExemptionManager;
import com.garrobex.security.dalroro.CertificateExemptionManagerConnectionStatus;
import com.garrobex.security.dalroro.CertificateExemptionManagerFactory;
import com.garrobex.security.dalroro.CertificateScope;
import com.garrobex.security.trustmgr.ValidationResult;
import com.garrobex.security.trustmgr.ValidationStatus;
import com.google.android.material.tabs.TabLayout;

import app.base.CompatToolbarActivity;
import app.galsarel.provider.CertificateContract;
import app.galsarel.ui.ChainValidation;
import app.galsarel.ui.CertificateChainFragment;
import app.galsarel.ui.CertificateListFragment;
import app.galsarel.ui.ColorRes;
import app.galsarel.ui.LayoutRes;
import app.galsarel.ui.StringRes;
import app.galsarel.ui.StyleRes;
import app.galsarel.ui.TabPagerAdapter;
import app.galsarel.ui.ValidationDisplay;
import app.galsarel.ui.ViewId;
import app.galsarel.ui.WarningsFragment;
import app.profile.PermissionCallback;
import app.theme2.ThemeHelper;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class CertificateActivity extends CompatToolbarActivity implements View.OnClickListener {

	/**
	 * Intent extra: Validation result.
	 *
	 * <i>Data type</i>: {@link ValidationResult}
	 */
	public static final String VALIDATION_RESULT_EXTRA = CertificateActivity.class.getPackage().getName() + ".ValidationResult";

	/**
	 * Intent extra: Certificate exemption scope.
	 *
	 * Required together with the validation result.
	 *
	 * <i>Data type</i>: {@link CertificateScope}
	 */
	public static final String EXCEPTION_SCOPE_EXTRA = CertificateActivity.class.getPackage().getName() + ".ExceptionScope";

	/**
	 * Intent extra: Certificate data.
	 *
	 * <i>Data type</i>: byte[]
	 */
	public static final String CERTIFICATE_DATA_EXTRA = CertificateActivity.class.getPackage().getName() + ".CertificateData";

	/**
	 * Intent extra: Show import option.
	 *
	 * If true, an option to import the certificate is provided in the
	 * options menu, otherwise no such option is provided.
	 *
	 * <i>Data type</i>: boolean
	 */
	public static final String SHOW_IMPORT_EXTRA = CertificateActivity.class.getPackage().getName() + ".ShowImport";

	/**
	 * Activity intent action, result: User interaction result.
	 *
	 * Indicates the outcome of the user interaction.
	 */
	public static final String ACTION_USER_RESPONSE = CertificateActivity.class.getPackage().getName() + ".ACTION_USER_RESPONSE";

	/**
	 * Activity intent result extra: User interaction response.
	 *
	 * Contains one of the following integer values:<ul>
	 * <li>100: exemption added</li>
	 * <li>101: exemption could not be added</li>
	 * <li>200: exemption removed</li>
	 * <li>201: exemption could not be removed</li>
	 * <li>300: cancelled by the user</li></ul>
	 */
	public static final String USER_RESPONSE_EXTRA = CertificateActivity.class.getPackage().getName() + ".UserResponse";

	/**
	 * Intent extra: Reason for the user interaction request.
	 *
	 * <i>Data type</i>: int
	 */
	public static final String UI_ACTION_EXTRA = CertNotificationServiceImpl.class.getPackage().getName() + ".UIAction";

	/**
	 * Intent extra: The application scope.
	 *
	 * <i>Data type</i>: String
	 */
	public static final String APP_SCOPE_EXTRA = CertNotificationServiceImpl.class.getPackage().getName() + ".AppScope";

	/**
	 * Log tag
	 */
	private static final String LOG_TAG = CertificateActivity.class.getSimpleName();

	/**
	 * Theme flavour in use.
	 */
	private String themeFlavour;

	/**
	 * Bound service for local notification service communication.
	 */
	private LocalCertNotificationService localService;

	/**
	 * Certificate exemption manager.
	 */
	private CertificateExemptionManager exemptionManager;

	/**
	 * Validation result display data.
	 */
	private ChainValidation validationInfo = null;

	/**
	 * Certificate information.
	 */
	private CertificateInfo certificateInfo = null;

	/**
	 * Flag for display of the option to import the certificate.
	 */
	private boolean showImport = true;

	/**
	 * Action bar import item.
	 */
	private MenuItem importMenuItem = null;

	/**
	 * The OK button.
	 */
	private Button okButton = null;

	/**
	 * The Cancel button, if applicable.
	 */
	private Button cancelButton = null;

	/**
	 * The status text view, if applicable.
	 */
	private TextView statusText = null;

	/**
	 * Fragment receiving the Concierge permission check result.
	 */
	private CertificatePermissionFragment permissionFragment = null;

	/**
	 * Requested UI action.
	 */
	private int uiAction = -1;

	/**
	 * Application scope, if supplied with the intent.
	 *
	 * While this is set, the OK button is not re-enabled after an exemption update.
	 */
	private String appScope = null;

	/**
	 * TRUE if the local notification service is bound, FALSE otherwise.
	 */
	private boolean serviceBound = false;

	/**
	 * The service connection for the local Intent based notification service.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Got bound to the local service, get a reference to the service implementation.
			LocalCertNotificationService.LocalBinder localBinder = (LocalCertNotificationService.LocalBinder) binder;
			localService = localBinder.getService();
			serviceBound = true;
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Lost bound to the local service, clear the reference.
			localService = null;
			// Cleared so the notifyScope calls, which are guarded by serviceBound, stop.
			serviceBound = false;
		}
	};

	/**
	 * Delete certificates from the content provider.
	 *
	 * @param email The email address of the certificates to delete.
	 * @param source The source of the certificates to delete.
	 *
	 * @return Number of deleted certificates.
	 */
	private int deleteCertificates(String email, CertificateContract.CertificatesContract.CertificateSource source) {
		Uri uri = CertificateContract.CertificatesContract.certificatesUri;
		// The origin is matched as the source's numeric value in string form, as ContentResolver
		// selection arguments are strings.
		String[] selectionArgs = new String[] { email, String.valueOf(source.getValue()) };
		String selection = "email=? AND origin=?";
		return getContentResolver().delete(uri, selection, selectionArgs);
	}

	@Override
	protected void onSupportActionBarReady(ActionBar supportActionBar) {
		supportActionBar.setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * {@inheritDoc}
	 *
	 * Override to apply theme-specific context.
	 */
	@Override
	protected void attachBaseContext(Context newBase) {
		super.attachBaseContext(newBase);
		// Flavour options are applied after the base context is attached, since they work on that
		// context.
		ThemeHelper.setupFlavourOptions(this);
	}

	/**
	 * Accessor to provide access to the certificate information object.
	 *
	 * @return Reference to the certificate information object for the
	 * certificate being examined.  If there is no such certificate this
	 * will return <b>null</b>.
	 */
	public CertificateInfo getCertificateInfo() {
		return certificateInfo;
	}

	/**
	 * Accessor to provide access to the UI Action value.
	 * 
	 * @return UI Action value
	 */
	protected int getUiAction() {
		return uiAction;
	}

	/**
	 * Accessor to provide access to the chain validation object.
	 *
	 * @return Reference to the validation information object for the
	 * certificate being examined.  If there is no such certificate this
	 * will return <b>null</b>.
	 */
	public ChainValidation getValidationInfo() {
		return validationInfo;
	}

	/**
	 * Load a certificate by ID.
	 *
	 * @param uri Certificate URI
	 *
	 * @return Certificate information, or <b>null</b>.
	 */
	private CertificateInfo loadCertificateById(Uri uri) {
		CertificateInfo info = null;
		ContentResolver resolver = getContentResolver();
		
		String id = uri.getLastPathSegment();
		// The id is the URI's last path segment. Only the first matching row is used.
		try (Cursor cursor = resolver.query(CertificateContract.CertificatesContract.certificatesUri, new String[] { "certificate" }, "_id=?", new String[]{id}, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				final int certificateIndex = cursor.getColumnIndex("certificate");
				// A null certificate column gives no certificate, so the caller shows the invalid
				// data toast.
				if (!cursor.isNull(certificateIndex)) {
					info = parseCertificate(cursor.getBlob(certificateIndex));
				}
			}
		}
		return info;
	}
	
	/**
	 * Load certificates by email address and source.
	 *
	 * @param email Email address
	 * @param source Certificate source
	 *
	 * @return Certificate information
	 */
	private ArrayList<CertificateInfo> loadCertificatesByEmail(String email, CertificateContract.CertificatesContract.CertificateSource source) {
		Uri uri = CertificateContract.CertificatesContract.certificatesUri;
		String[] columns = new String[] { "certificate" };
		String[] selectionArgs = new String[] { email, String.valueOf(source.getValue()) };
		String selection = "email=? AND origin=?";
		
		ArrayList<CertificateInfo> infos = new ArrayList<>();
		ContentResolver resolver = getContentResolver();
		try (Cursor cursor = resolver.query(uri, columns, selection, selectionArgs, null)) {
			while (cursor != null && cursor.moveToNext()) {
				final int certificateIndex = cursor.getColumnIndex("certificate");
				if (!cursor.isNull(certificateIndex)) {
					// parseCertificate returns null on bad data, so the list can hold null
					// entries, and these count toward the size the import logic checks.
					infos.add(parseCertificate(cursor.getBlob(certificateIndex)));
				}
			}
		}

		return infos;
	}
	
	/**
	 * Parse a certificate from a certificate file.
	 * 
	 * @param uri URI of the certificate file.
	 * 
	 * @return Certificate information
	 */
	private CertificateInfo parseCertificateFromUri(Uri uri) {
		CertificateInfo info = null;
		CertificateFactory c;

		X509Certificate cert = null;
		
		try {
			ContentResolver resolver = getContentResolver();
			c = CertificateFactory.getInstance("X.509");
			try (AssetFileDescriptor uriFd = resolver.openAssetFileDescriptor(uri, "r");
					BufferedInputStream certificateStream = new BufferedInputStream(uriFd.createInputStream())) {
				// Only the first certificate in the stream is read.
				cert = (X509Certificate) c.generateCertificate(certificateStream);
			}
		} catch (IOException | CertificateException e) {
			// Read and parse errors are logged and give a null result; the caller then finishes
			// with a toast.
			Log.e(LOG_TAG, "Error generating cert", e);
		}
		
		if (cert != null) {
			info = new CertificateInfo(cert, this);
		}
		
		return info;
	}

	/**
	 * Parse certificate information.
	 * 
	 * @param data The certificate data.
	 * 
	 * @return Certificate information
	 */
	CertificateInfo parseCertificate(byte[] data) {
		CertificateInfo info = null;
		CertificateFactory c;

		X509Certificate cert = null;

		try {
			c = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate) c.generateCertificate(new ByteArrayInputStream(data));
		} catch (CertificateException e) {
			// Parse errors are logged and turned into a null result.
			Log.e(LOG_TAG, "Invalid Certificate Data", e);
		}

		if (cert != null) {
			info = new CertificateInfo(cert, this);
		}

		return info;
	}

	/**
	 * Finish immediately displaying a toast message.
	 * 
	 * @param message String resource identifier for the message.
	 */
	private void finishWithToast(int message) {
		Toast.makeText(this, getResources().getString(message), Toast.LENGTH_SHORT).show();
		finish();
	}

	/**
	 * Register the OK button and label it according to the current exemption state.
	 *
	 * @param button The OK button.
	 */
	public void setOkButton(Button button) {
		okButton = button;
		// The label reflects the current exemption: Remove when already accepted, Trust otherwise.
		if (validationInfo.isAccepted()) {
			okButton.setText(StringRes.buttonRemove);
		} else {
			okButton.setText(StringRes.buttonTrust);
		}
		okButton.setOnClickListener(this);
	}

	/**
	 * Register the Cancel button.
	 *
	 * @param button The Cancel button.
	 */
	public void setCancelButton(Button button) {
		cancelButton = button;
		button.setOnClickListener(this);
	}

	/**
	 * Register the status text view and set its text from the UI action.
	 *
	 * @param textView The status text view.
	 */
	public void setStatusText(TextView textView) {
		statusText = textView;
		int action = uiAction;
		// Action 10 clears the text, 20 shows pending and 40 shows cancelled. Any other value
		// leaves the text as the layout set it.
		if (10 == action) {
			textView.setText("");
		} else if (20 == action) {
			textView.setText(StringRes.statusPending);
		} else if (40 == action) {
			textView.setText(StringRes.statusCancelled);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// super.onCreate is still called before finishing, because Android requires every onCreate
		// to call through to super.
		if (null == intent) {
			super.onCreate(savedInstanceState);
			finishWithToast(StringRes.invalidCertificate);
			return;
		}
		themeFlavour = ThemeHelper.resolveThemeFlavour(this, savedInstanceState, "dark_theme_settings");
		// The argument is ignored: the setTheme override resolves the theme from themeFlavour, so
		// themeFlavour must be set before this call and before super.onCreate.
		setTheme(0);
		super.onCreate(savedInstanceState);

		String action = intent.getAction();
		byte[] data = intent.getByteArrayExtra(CERTIFICATE_DATA_EXTRA);
		showImport = intent.getBooleanExtra(SHOW_IMPORT_EXTRA, true);

		ValidationResult result = intent.getParcelableExtra(VALIDATION_RESULT_EXTRA);

		CertificateScope scope = intent.getParcelableExtra(EXCEPTION_SCOPE_EXTRA);

		uiAction = intent.getIntExtra(UI_ACTION_EXTRA, -1);

		appScope = intent.getStringExtra(APP_SCOPE_EXTRA);

		// Sources are tried in a fixed order: validation result, then raw certificate data, then a
		// VIEW URI. A validation result without a scope is rejected.
		if (result != null) {
			Log.i(LOG_TAG, "Received intent with validation result");
			if (null != scope) {
				validationInfo = new ChainValidation(result, scope, this);
			} else {
				// Invalid intent.
				Log.e(LOG_TAG, "Received invalid intent");
				finishWithToast(StringRes.invalidCertificate);
			}
		} else if ((data != null) && (data.length > 0)) {
			Log.i(LOG_TAG, "Received intent with certificate data");
			certificateInfo = parseCertificate(data);
			if (null == certificateInfo) {
				finishWithToast(StringRes.invalidCertificateData);
			}
		} else if ("android.intent.action.VIEW".equals(action)) {
			Log.i(LOG_TAG, "Received intent with certificate data");
			
			Uri uri = intent.getData();
			if (uri == null) {
				certificateInfo = null;
			} else if (isCertificateDetailsUri(intent, uri)) {
				certificateInfo = loadCertificateById(uri);
			} else {
				certificateInfo = parseCertificateFromUri(uri);
			}
			if (null == certificateInfo) {
				finishWithToast(StringRes.invalidCertificateData);
			}

		} else {
			// Invalid intent.
			Log.e(LOG_TAG, "Received invalid intent");
			finishWithToast(StringRes.invalidCertificate);
		}

		// The layout is still built after finishWithToast, because finish() only schedules the
		// activity to close.
		setContentView(LayoutRes.certificateActivity);
		setTitle(StringRes.title);

		ViewPager viewPager = findViewById(ViewId.pager);
		TabPagerAdapter adapter = new TabPagerAdapter(getFragmentManager());

		adapter.addPage(new CertificateListFragment(), getString(StringRes.tabCertificateList));
		adapter.addPage(new CertificateChainFragment(), getString(StringRes.tabChain));

		// Only display failed chains
		if (validationInfo != null && validationInfo.getStatus() != ValidationStatus.TRUSTED) {
			adapter.addPage(new WarningsFragment(), getString(StringRes.tabWarnings));
		}

		viewPager.setAdapter(adapter);
		TabLayout tabLayout = findViewById(ViewId.tabs);
		tabLayout.setupWithViewPager(viewPager);

		// A failed bind is only logged. serviceBound then stays false, so every notifyScope call
		// is skipped.
		if (!bindService(new Intent(this, LocalCertNotificationService.class), serviceConnection, Context.BIND_AUTO_CREATE)) {
			Log.e(LOG_TAG, "Binding to LocalCertNotificationService failed");
		}

		FragmentManager fm = getFragmentManager();
		// The tag finds the fragment the FragmentManager restores on recreation, so only one
		// permission fragment is ever added.
		permissionFragment = (CertificatePermissionFragment) fm.findFragmentByTag("COM_BLACKBERRY_SECURITY_GALSAREL_CERTIFICATEACTIVITY");
		if (permissionFragment == null) {
			permissionFragment = new CertificatePermissionFragment();
			fm.beginTransaction().add(permissionFragment, "COM_BLACKBERRY_SECURITY_GALSAREL_CERTIFICATEACTIVITY").commit();
		}

		// Connect to the certificate exemption manager.
		new ConnectExemptionTask().execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(StyleRes.titleStyle, menu);
		
		// Import option is enabled if showImport is true and this is a displayable
		// certificate which is not a CA certificate.
		boolean importVisible = showImport && (null != certificateInfo) && !certificateInfo.isCA() && (null != certificateInfo.getAlternativeName());

		// Tint the menu icons
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			item.getIcon().setColorFilter(getResources().getColor(ColorRes.bannerColor), PorterDuff.Mode.SRC_ATOP);
			if (item.getItemId() == ViewId.importItem) {
				importMenuItem = item;
				if (!importVisible) {
					item.setVisible(false);
				}
				// The loop stops at the import item, so items after it are not tinted.
				break;
			}
		}
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Unbinding a connection that is not bound throws IllegalArgumentException, hence the
		// guard.
		if (serviceBound) {
			unbindService(serviceConnection);
			serviceBound = false;
			localService = null;
		}

		if (exemptionManager != null) {
			// The manager is released even if the connect task never finished.
			exemptionManager.disconnect();
		}
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		} else if (item.getItemId() == ViewId.importItem) {
			if (null == certificateInfo) {
				return false;
			}
			
			final String email = certificateInfo.getAlternativeName();
			
			Log.v(LOG_TAG, "Importing cert of " + email);
			
			// Check if a certificate already exists for the email address.
			ArrayList<CertificateInfo> infos = loadCertificatesByEmail(email, CertificateContract.CertificatesContract.CertificateSource.FILE);
			if (infos.size() == 0) {
				// There are no existing certificates.  Import the new certificate.
				new ImportCertificateTask(this).execute();
			} else if (infos.size() == 1) {
				// There is an existing certificate with the same email address.  Replace
				// the existing certificate with the new one if they are different.
				CertificateInfo currentCert = infos.get(0);
				
				String serialNumber = currentCert.getSerialNumber();
				String expiryDate = currentCert.getNotAfter().toString();
				
				// Sameness is judged by serial number alone, ignoring case. A stored certificate
				// with a null serial always leads to the replace dialog.
				if (null != serialNumber && serialNumber.equalsIgnoreCase(certificateInfo.getSerialNumber())) {
					// Importing exactly the same certificate.  Alert the user, but don't take
					// any action.
					new AlertDialog.Builder(this).setTitle(StringRes.dialogTitle)
							.setMessage(StringRes.duplicateMessage)
							.setPositiveButton(android.R.string.ok, null)
							.create().show();
				} else {
					// Replace the certificate.
					new AlertDialog.Builder(this).setTitle(StringRes.dialogTitle)
							.setMessage(getResources().getString(StringRes.messageReplace, serialNumber, expiryDate, certificateInfo.getSerialNumber(), certificateInfo.getNotAfter().toString()))
							.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									// Deletion runs before the insert, and it removes every
									// file-sourced certificate for this address, not just the one
									// shown. The application context lets the task's toast outlive
									// this activity.
									deleteCertificates(email, CertificateContract.CertificatesContract.CertificateSource.FILE);
									new ImportCertificateTask(getApplicationContext()).execute();
								}
							})
							.setNegativeButton(android.R.string.cancel, null)
							.create().show();
				}
			} else {
				// Multiple certificates.  Delete them before importing.
				new AlertDialog.Builder(this).setTitle(StringRes.dialogTitle)
						.setMessage(getResources().getString(StringRes.messageMultipleReplace, certificateInfo.getSerialNumber(), certificateInfo.getNotAfter().toString()))
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								deleteCertificates(email, CertificateContract.CertificatesContract.CertificateSource.FILE);
								new ImportCertificateTask(getApplicationContext()).execute();
							}
						})
						.setNegativeButton(android.R.string.cancel, null)
						.create().show();
			}
		}
		// The import branch returns the superclass result even after handling the item.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// The key must match the one written in onSaveInstanceState. With no validation result
		// there is no state to restore.
		if (savedInstanceState != null && validationInfo != null) {
			boolean state = savedInstanceState.getBoolean("IgnoreStatus");
			validationInfo.setAccepted(state);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// The accepted flag is saved only once the OK button has been registered.
		if (okButton != null && savedInstanceState != null) {
			savedInstanceState.putBoolean("IgnoreStatus", validationInfo.isAccepted());
		}
		// onCreate passes the saved state to resolveThemeFlavour, so the same flavour is reused on
		// recreation.
		if (themeFlavour != null && savedInstanceState != null)
			savedInstanceState.putString("com.garrobex.theming.extra.THEME_FLAVOUR", themeFlavour);
	}

	@Override
	public void onStart() {
		super.onStart();
		ConciergeManager manager = ConciergeManager.getInstance();
		// This runs on every start. The permission fragment closes the task if any permission is
		// refused.
		manager.requestRuntimePermissionsAndNotify(this, permissionFragment, true);
	}

	/**
	 * Apply theme to current CertificateUI context
	 *
	 * @param appRes Application theme identifier (ignored)
	 */
	@Override
	public void setTheme(int appRes) {
		super.setTheme(ThemeHelper.resolveThemeResId(this, themeFlavour));
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == ViewId.okButton) {
			// Toggle the state of the current exemption.
			boolean add = !validationInfo.isAccepted();

			// Start a task to update the exemption.
			new ExemptionUpdateTask(this, add).execute();

			// Disable the Cancel button.
			if (cancelButton != null) {
				cancelButton.setEnabled(false);
			}
		} else if (v.getId() == ViewId.cancelButton) {
			// Disable the OK and Cancel buttons.
			if (okButton != null) {
				okButton.setEnabled(false);
			}
			if (cancelButton != null) {
				cancelButton.setEnabled(false);
			}

			// Update the status text.
			if (statusText != null) {
				statusText.setText(StringRes.statusCancelled);
			}

			// Notify the local service of the user response, if bound.
			if (serviceBound) {
				// 300 is the "cancelled by the user" response.
				localService.notifyScope(validationInfo.getScope(), 300);
			}

			Intent result = new Intent(CertificateActivity.ACTION_USER_RESPONSE);
			result.putExtra(CertificateActivity.USER_RESPONSE_EXTRA, 300);
			// RESULT_OK is used even for a cancel. The outcome is carried in USER_RESPONSE_EXTRA.
			setResult(RESULT_OK, result);

			finish();
		}
	}

	/**
	 * Return TRUE if the intent contains a URI pointing at this activity for the
	 * purpose of viewing detailed information about a certificate within the
	 * certificate content provider.
	 *
	 * @param intent The intent
	 * @param uri The URI
	 *
	 * @return TRUE if this is a details view intent, FALSE otherwise
	 */
	private static boolean isCertificateDetailsUri(Intent intent, Uri uri) {
		// All three must hold, scheme, category and provider authority; otherwise the URI is
		// treated as a file.
		return "content".equals(uri.getScheme())
				&& intent.hasCategory("com.garrobex.intent.category.CERTIFICATE_DETAILS")
				&& "com.garrobex.cert.provider".equals(uri.getAuthority());
	}

	/**
	 * Finishes the activity if the required permissions are not granted.
	 */
	public static class CertificatePermissionFragment extends Fragment implements PermissionCallback {

		@Override
		public void onPermissionResult(ConciergePermissionCheckResult conciergePermissionCheckResult) {
			CertificateActivity activity = (CertificateActivity) getActivity();
			if (!conciergePermissionCheckResult.getAllGranted()) {
				// finishAndRemoveTask also drops the task from the recents list, not just this
				// activity.
				activity.finishAndRemoveTask();
			}
		}
	}

	/**
	 * Asynchronous task used to connect the certificate exemption service.
	 */
	private class ConnectExemptionTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... arg0) {
			// Get a new Certificate Exemption manager if required.
			synchronized (this) {
				if (null == exemptionManager) {
					exemptionManager = CertificateExemptionManagerFactory.getService(CertificateActivity.this);
				}
			}

			// connect() runs off the main thread. The task always returns true, so onPostExecute
			// checks the real connection status.
			exemptionManager.connect();

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// If not CONNECTED, the buttons stay disabled from onPreExecute and the user can only
			// leave through the action bar.
			if (exemptionManager.getConnectionStatus() == CertificateExemptionManagerConnectionStatus.CONNECTED) {
				if (okButton != null) {
					okButton.setEnabled(true);
				}
				if (cancelButton != null) {
					cancelButton.setEnabled(true);
				}
			}
		}

		@Override
		protected void onPreExecute() {
			if (okButton != null) {
				okButton.setEnabled(false);
			}
			if (cancelButton != null) {
				cancelButton.setEnabled(false);
			}
		}
	}

	/**
	 * Asynchronous task used to update the certificate exemption list.
	 */
	private class ExemptionUpdateTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Flag indicating whether the exemption is to be added or removed.
		 */
		private boolean add;

		/**
		 * Context in which the activity is executing.
		 */
		private Context context;

		/**
		 * Constructor.
		 *
		 * @param context Context in which the activity is executing.
		 * @param add TRUE if adding an exemption, FALSE if removing an exemption.
		 */
		ExemptionUpdateTask(Context context, boolean add) {
			this.context = context;
			this.add = add;
		}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			CertificateScope scope = validationInfo.getScope();
			ValidationResult result = validationInfo.getResult();
			boolean success = false;

			try {
				// When not connected, nothing is attempted and success stays false. Any exception
				// from add or remove is also reported as failure.
				if (exemptionManager.getConnectionStatus() == CertificateExemptionManagerConnectionStatus.CONNECTED) {
					if (add) {
						exemptionManager.add(scope, result);
					} else {
						exemptionManager.remove(scope, result);
					}
					success = true;
				}
			} catch(Exception e) {
				Log.e(LOG_TAG, "Failed to create exemption", e);
			}

			return success;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (okButton != null) {
				// With an application scope, the OK button stays disabled, so only one update can
				// be made.
				if (null == appScope) {
					okButton.setEnabled(true);
				}

				if (result) {
					if (add) {
						// With a status view, the OK label is left as is; the status text reports
						// the result instead.
						if (statusText != null) {
							statusText.setText(StringRes.statusExempted);
						} else {
							okButton.setText(StringRes.buttonRemove);
						}
						// Notify the local service that the exemption was added.
						if (serviceBound) {
							localService.notifyScope(validationInfo.getScope(), 100);
						}
						ValidationDisplay.showToast(context, StringRes.toastExemptionAdded);
						Intent userResponse = new Intent(CertificateActivity.ACTION_USER_RESPONSE);
						userResponse.putExtra(CertificateActivity.USER_RESPONSE_EXTRA, 100);
						setResult(RESULT_OK, userResponse);
					} else {
						okButton.setText(StringRes.buttonTrust);
						ValidationDisplay.showToast(context, StringRes.toastExemptionRemoved);
						Intent userResponse = new Intent(CertificateActivity.ACTION_USER_RESPONSE);
						userResponse.putExtra(CertificateActivity.USER_RESPONSE_EXTRA, 200);
						setResult(RESULT_OK, userResponse);
					}
					// The accepted flag changes only after a successful update, so a failure
					// leaves the button meaning unchanged.
					validationInfo.setAccepted(add);
				} else {
					if (add) {
						ValidationDisplay.showToast(context, StringRes.toastExemptionAddFailed);
						// Notify the local service that the exemption failed.
						if (serviceBound) {
							localService.notifyScope(validationInfo.getScope(), 101);
						}
						Intent userResponse = new Intent(CertificateActivity.ACTION_USER_RESPONSE);
						userResponse.putExtra(CertificateActivity.USER_RESPONSE_EXTRA, 101);
						setResult(RESULT_OK, userResponse);
					} else {
						ValidationDisplay.showToast(context, StringRes.toastExemptionRemoveFailed);
						Intent userResponse = new Intent(CertificateActivity.ACTION_USER_RESPONSE);
						userResponse.putExtra(CertificateActivity.USER_RESPONSE_EXTRA, 201);
						setResult(RESULT_OK, userResponse);
					}
				}

				// The activity closes after every update, but only when an OK button was
				// registered. Response codes: 100 added, 101 add failed, 200 removed, 201 remove
				// failed.
				finish();
			}
		}

		@Override
		protected void onPreExecute() {
			if (okButton != null) {
				okButton.setEnabled(false);
			}
			if (statusText != null) {
				// Cleared again by the toast and result handling in onPostExecute.
				statusText.setText(StringRes.statusUpdating);
			}
		}
	}

	/**
	 * Asynchronous task used to import the certificate into the certificate content provider.
	 */
	private class ImportCertificateTask extends AsyncTask<Void, Integer, Uri> {

		private Context context;
		
		ImportCertificateTask(Context context) {
			this.context = context;
		}
		
		/**
		 * Insert a certificate into the content provider.
		 *
		 * @param email Email address of the certificate
		 * @param certificateData Certificate data
		 *
		 * @return Uri URI provided by the content provider, or <b>null</b> on failure.
		 */
		private Uri insertCertificate(String email, byte[] certificateData) {
			Uri uri = null;
			try {
				ContentValues cv = new ContentValues();
				cv.put("email", email);
				cv.put("certificate", certificateData);
				cv.put("origin", CertificateContract.CertificatesContract.CertificateSource.FILE.getValue());
				ContentResolver resolver = getContentResolver();
				uri = resolver.insert(CertificateContract.ImportContract.importUri, cv);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed to import to CertificateContentProvider", e);
			}

			return uri;
		}
		
		@Override
		protected Uri doInBackground(Void... args) {
			// Without encoded bytes there is nothing to store, which is reported as an import
			// failure.
			byte[] certificateData = certificateInfo.getEncoded();
			if (certificateData == null) {
				Log.e(LOG_TAG, "Cannot get certificate contents.");
				return null;
			}

			// Import under all email addresses.
			Uri uri = null;
			Uri lastOkUri = null;
			// One row is inserted per alternative name, all with the same bytes. If any insert
			// succeeds, the last successful URI is returned. It is null if none succeed or there
			// are no names.
			for (String email : certificateInfo.getAlternativeNames()) {
				uri = insertCertificate(email, certificateData);
				if (uri != null) {
					lastOkUri = uri;
				}
			}

			return lastOkUri;
		}

		@Override
		protected void onPostExecute(Uri result) {
			// Re-enabled here, since onPreExecute disabled it to block a second import while this
			// one runs.
			if (importMenuItem != null) {
				importMenuItem.setEnabled(true);
			}
			if (result == null) {
				ValidationDisplay.showToast(context, StringRes.importFailed);
			} else {
				ValidationDisplay.showToast(context, StringRes.importSucceeded);
			}
		}

		@Override
		protected void onPreExecute() {
			if (importMenuItem != null) {
				importMenuItem.setEnabled(false);
			}
		}
	}
}
