/*
 * Checks certificate revocation for the OCSP profile by calling a bound revocation service off the
 * caller's thread. validate checks that the profile exists, hands a Worker to the context's
 * long-task executor and returns a future at once. The worker reverses the certificate path, binds
 * the service and waits up to five seconds for the connection callback to open a
 * ConditionVariable. It then asks for status codes, turns each code into a warning for its
 * certificate and stores the warnings in the context under OcspProfile. serverConn and
 * mCertificateRevocation are instance fields, so every validation run on one instance shares them.
 */
package com.garrobex.security.trustmgr.crsvc;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.garrobex.security.cr.CertificateRevocation;
import com.garrobex.security.cr.CrServiceConnection;
import com.garrobex.security.trustmgr.FutureResult;
import com.garrobex.security.trustmgr.OcspProfile;
import com.garrobex.security.trustmgr.ValidationContext;
import com.garrobex.security.trustmgr.internal.AbstractValidator;
import com.garrobex.security.trustmgr.internal.ResultFuture;
import com.garrobex.security.trustmgr.internal.ValidationException;
import com.garrobex.security.trustmgr.internal.ValidationKeys;
import com.garrobex.security.trustmgr.internal.ValidationWarning;
import com.garrobex.security.trustmgr.internal.ValidationWarning.Status;
import com.garrobex.security.trustmgr.internal.ValidationWarnings;
import com.garrobex.security.trustmgr.internal.WarningsMap;

import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

class CrServiceValidator extends AbstractValidator {
	private static final String LOG_TAG = "certmgr:trustmgr:CrServiceValidator";

	private final Context mContext;
	/**
	 * This is the gate between the connection callback and the waiting worker. It is closed before
	 * each bind and opened by onCRServiceConnected.
	 */
	private final ConditionVariable serverConn = new ConditionVariable();
	/**
	 * A new instance is created for each path with more than one certificate. Both validateImpl
	 * overloads read it, and the service is unbound through it afterwards.
	 */
	private CertificateRevocation mCertificateRevocation;

	public CrServiceValidator(Context context) {
		addSupportedProfileType(OcspProfile.class);
		mContext = context;
	}

	@Override
	public FutureResult<Void> validate(ValidationContext context) throws ValidationException {
		// A missing profile is thrown here on the caller's thread, not reported through the
		// returned future.
		if (getProfile(OcspProfile.class) == null) {
			throw new ValidationException("Missing OCSP Profile");
		}
		ResultFuture<Void> res = new ResultFuture<Void>();
		Worker worker = new Worker(context, res);
		// The work runs on this executor, so the future is completed later by Worker.run.
		Executor executor = context.get(ValidationContext.LONG_TASK_EXECUTOR);
		executor.execute(worker);
		return res;
	}

	private class Worker implements Runnable {
		private final ValidationContext mContext;
		private final ResultFuture<Void> mResultRef;

		Worker(ValidationContext context, ResultFuture<Void> resultRef) {
			mContext = context;
			mResultRef = resultRef;
		}

		@Override
		public void run() {
			try {
				// If the future has already completed before the worker starts, the worker skips
				// the bind and the query.
				if (mResultRef.isDone()) {
					return;
				}
				validateImpl(mContext);
				// A successful run completes the future with null. Status problems are not
				// reported here; they arrive as warnings in the context.
				mResultRef.set(null);
			} catch (ValidationException ex) {
				mResultRef.setException(ex);
			}
		}
	}

	private void validateImpl(ValidationContext context) throws ValidationException {
		CertPath certPath = (CertPath) context.get(ValidationKeys.CERT_PATH);
		if (certPath == null) {
			throw new ValidationException("No certificate path provided");
		}
		// the service expects the certificates in reverse path order
		List<Certificate> list = new ArrayList<Certificate>(certPath.getCertificates());
		Collections.reverse(list);
		X509Certificate[] certs = list.toArray(new X509Certificate[list.size()]);
		// A path with zero or one certificate binds nothing and sets no warnings, yet the future
		// still completes successfully. For [leaf, issuer, root], certs becomes [root, issuer,
		// leaf].
		if (certs.length > 1) {
			mCertificateRevocation = new CertificateRevocation(mContext);
			// The gate is closed before binding so that an open left by an earlier run cannot let
			// block() return before this connection is made.
			serverConn.close();
			if (mCertificateRevocation.bindService(mConn)) {
				try {
					validateImpl(context, certs);
				} finally {
					// Unbinding in finally releases the service even when the query throws.
					mCertificateRevocation.unbindService(mConn);
				}
			} else {
				Log.d(LOG_TAG, "Bind failed");
				throw new ValidationException("bindToCrService() failed");
			}
		}
	}

	private void validateImpl(ValidationContext context, X509Certificate[] certs) throws ValidationException {
		long now = SystemClock.elapsedRealtime();
		// block() returns true as soon as onCRServiceConnected opens the gate, and false after
		// 5000 ms without it.
		boolean connected = serverConn.block(5000);
		Log.e(LOG_TAG, "Service has started: " + connected + " " + (SystemClock.elapsedRealtime() - now) + "ms");
		// The gate is closed again so the next bind has to wait for its own callback.
		serverConn.close();
		if (!connected) {
			throw new ValidationException("CR service not connected");
		}

		int[] resArray = null;
		try {
			resArray = mCertificateRevocation.getOcspStatus(certs);
			if (resArray == null) {
				Log.d(LOG_TAG, "getOCSPStatus failed: resArray==null");
				throw new ValidationException("mCertificateRevocation.getOCSPStatus() failed");
			}
		} catch (CertificateEncodingException e) {
			throw new ValidationException("mCertificateRevocation.getOCSPStatus() failed", e);
		} catch (RemoteException e) {
			throw new ValidationException("mCertificateRevocation.getOCSPStatus() failed", e);
		}

		// An empty status array counts as failure, just as a null one does.
		if (resArray.length == 0) {
			Log.d(LOG_TAG, "getOCSPStatus failed: resArray.length=0");
			throw new ValidationException("mCertificateRevocation.getOCSPStatus() failed");
		}

		/*
		 *The resArray[] datatype is int ( not enum )
		 *In future if we need to support more revocation status then we may
		 *not need to update here
		 */
		WarningsMap warnings = new WarningsMap();
		for (int j = 0; j < resArray.length; j++) {
			ValidationWarning warning = null;
			// Code 0 adds no warning, 1 means revoked and 2 means unknown. The two listed codes
			// mean the server was unavailable, and any other code is an error. The last two cases
			// carry the code in hex; for example, 255 gives "Error code = 0xff".
			switch (resArray[j]) {
			case 0: // good, no warning
				break;
			case 1:
				warning = new ValidationWarning(Status.STATUS_REVOKED);
				break;
			case 2:
				warning = new ValidationWarning(Status.STATUS_UNKNOWN);
				break;
			case 49555:
			case 600004:
				warning = new ValidationWarning(Status.WARNING_SERVER_UNAVAILABLE);
				warning.setMessage("Error code = 0x" + Integer.toString(resArray[j], 16));
				break;
			default: {
				warning = new ValidationWarning(Status.ERROR);
				warning.setMessage("Error code = 0x" + Integer.toString(resArray[j], 16));
			}
			}
			if (warning != null) {
				warnings.addWarning(warning);
				// Entry j belongs to certs[j + 1], so the first reversed certificate never
				// receives a warning. For [root, issuer, leaf], resArray[0] is the issuer and
				// resArray[1] is the leaf.
				warnings.putWarning(certs[j + 1], warning);
			}
		}

		ValidationWarnings allWarnings = context.get(ValidationContext.WARNINGS);
		// The warnings are stored under the OcspProfile key even when the map is empty.
		allWarnings.setWarnings(OcspProfile.class, warnings);
	}

	/**
	 * Only the connect callback does anything. A disconnect after connecting is not signalled to
	 * the worker.
	 */
	private final CrServiceConnection mConn = new CrServiceConnection() {

		@Override
		public void onCRServiceDisconnected() {
		}

		@Override
		public void onCRServiceConnected() {
			serverConn.open();
		}
	};

}
