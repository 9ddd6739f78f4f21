/*
 * Asks the certificate revocation service for the CRL status of the certificates in a PKIX path
 * and turns each returned code into a warning. validate only checks for a CrlProfile, then hands a
 * Worker to the context's LONG_TASK_EXECUTOR and returns a future that the worker completes. On
 * the executor thread, validateImpl reverses the path so it starts at the root, binds to the
 * service and waits on serverConn until the connection callback opens it. It then fetches one int
 * code per result and files the warnings in the WARNINGS map under CrlProfile before unbinding.
 * serverConn and mCertificateRevocation are instance fields shared by every validation this object
 * runs.
 */
package com.garrobex.security.trustmgr.crsvc;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.garrobex.security.cr.CertificateRevocation;
import com.garrobex.security.cr.CrServiceConnection;
import com.garrobex.security.trustmgr.CrlProfile;
import com.garrobex.security.trustmgr.FutureResult;
import com.garrobex.security.trustmgr.ValidationContext;
import com.garrobex.security.trustmgr.internal.AbstractValidator;
import com.garrobex.security.trustmgr.internal.DebugInfoWarning;
import com.garrobex.security.trustmgr.internal.FutureResultImpl;
import com.garrobex.security.trustmgr.internal.InternalTrustException;
import com.garrobex.security.trustmgr.internal.PkixProperties;
import com.garrobex.security.trustmgr.internal.ProfileResultMap;
import com.garrobex.security.trustmgr.internal.TypedWarning;
import com.garrobex.security.trustmgr.internal.TypedWarning.WarningType;
import com.garrobex.security.trustmgr.internal.ValidationResults;

import java.security.cert.CertPath;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

class CRLValidator extends AbstractValidator {
  private static final String LOG_TAG = "certmgr:trustmgr:CRLValidator";
  private final Context mContext;
  /**
   * Closed before each bind and opened by onCRServiceConnected; the wait in validateImpl depends
   * on it alone to know the service can be called.
   */
  private final ConditionVariable serverConn = new ConditionVariable();
  /**
   * Replaced with a new CertificateRevocation on every validation and used for the bind, the
   * status call and the unbind.
   */
  private CertificateRevocation mCertificateRevocation;
  private final CrServiceConnection mConn = new CrServiceConnection() {
    @Override
    public void onCRServiceConnected() {
      serverConn.open();
    }
    @Override
    public void onCRServiceDisconnected() {
      // Do nothing
    }
  };

  public CRLValidator(Context context) {
    addSupportedProfileType(CrlProfile.class);
    mContext = context;
  }

  @Override
  public FutureResult<Void> validate(ValidationContext context) {
    try {
      CrlProfile profile = getProfile(CrlProfile.class);
      if (profile == null) {
        throw new InternalTrustException("Missing CRL Profile");
      }

      // The worker fills this future later; validate returns it before any revocation work has
      // started.
      final FutureResultImpl<Void> result = new FutureResultImpl<>();

      Worker worker = new Worker(context, result);
      Executor exec =
          context.get(ValidationContext.LONG_TASK_EXECUTOR);

      // The work goes to the long-task executor because it binds to a service and may wait up to
      // 5000 ms for the connection.
      exec.execute(worker);
      return result;
    } catch (InternalTrustException e) {
      throw sneakyThrow(e);
    }
  }

  private class Worker implements Runnable {
    private final ValidationContext mContext;
    private final FutureResultImpl<Void> mResultRef;

    Worker(ValidationContext pcontext, FutureResultImpl<Void> result) {
      mContext = pcontext;
      mResultRef = result;
    }

    @Override
    public void run() {
      try {
	// A future that is already complete is left as it is, and no service call is made.
	if (mResultRef.isDone()) {
	  /*
	   * Nothing to do if the result is already set.
	   */
	  return;
	}

	// validateImpl throws InternalTrustException. Catching it here turns it into a
	// failed future instead of an exception on the executor thread.
	validateImpl(mContext);
	// Reached only when validateImpl returned normally. The warnings are already in the context,
	// so the future carries just null.
	mResultRef.setResult(null);
      }

      catch (InternalTrustException e) {
	mResultRef.setFailure(e);
      }
    }
  }

  private void validateImpl(ValidationContext context) throws InternalTrustException {
    try {
      final CertPath certPath = context.get(PkixProperties.certPath);
      if (certPath == null) {
        throw new InternalTrustException("No certificate path provided");
      }
      final List<? extends Certificate> certs = certPath.getCertificates();
      // A path of one certificate gets STATUS_UNKNOWN on that certificate, and the service is
      // never bound.
      if (certs.size() <= 1) {
        TypedWarning w = new TypedWarning(WarningType.STATUS_UNKNOWN);
        /*
         * We only have 1 cert, can't perform CRL check
         */
        w.addDebugInfo("Only 1 certificate in chain, cannot perform CRL checking");

        // The path issue is a separate TypedWarning that copies w's messages, as in the main loop.
        DebugInfoWarning dw = new TypedWarning(w.getType());
        dw.addMessages(w.getMessages());

        ValidationResults results = new ValidationResults();
        results.addPathIssue(dw);
        Certificate cert = certs.get(0);

        results.addCertIssue(cert, w);
        ProfileResultMap pr =
            context.get(ValidationContext.WARNINGS);
        pr.addResult(CrlProfile.class, results);
        return;
      }
      /*
       * Get Revocation status on certs.
       */
      List<Certificate> tempList = new ArrayList<>(certs);
      /*
       * The cert array needs to be reversed so that it starts with the Root.
       */
      Collections.reverse(tempList);
      // After reversal, a path [leaf, intermediate, root] becomes [root, intermediate, leaf], the
      // order the service receives.
      final X509Certificate[] certChain =
        tempList.toArray(new X509Certificate[tempList.size()]);
      mCertificateRevocation = new CertificateRevocation(mContext);
      // Closing before binding clears any earlier open, so the wait below passes only after this
      // bind's connection callback.
      serverConn.close();

      /*
       * Bind to certificate revocation server to do CRL validation
       */
      if (!mCertificateRevocation.bindService(mConn)) {
        // A refused bind fails the validation; no wait is made and no unbind is called.
        throw new InternalTrustException("bindToCrService() failed");
      } else {
        try {
          // The finally unbinds whether the check returns or throws, including on the 5000 ms
          // connection timeout.
          validateImpl(context, certChain);
        } finally {
          /*
           * Unbind from certificate revocation service so that service could
           * unload itself when nobody is using it.
           */
          mCertificateRevocation.unbindService(mConn);
        }
      }
    } catch (InternalTrustException e) {
      throw sneakyThrow(e);
    }
  }

  private void validateImpl(ValidationContext context, X509Certificate[] certChain) {
    try {
      /*
       * Wait until server connected
       */
      long startTS = SystemClock.elapsedRealtime();
      // block returns false when 5000 ms pass without onCRServiceConnected opening the variable.
      boolean connected = serverConn.block(5000);
      long connectTimeMs = SystemClock.elapsedRealtime() - startTS;

      if (connected == false) {
        Log.d(LOG_TAG, "Failed to connect to CertificateRevocationService within 5000ms");
        throw new InternalTrustException("Failed to connect to CertificateRevocationService within 5000ms");
      }

      Log.d(LOG_TAG, "CertificateRevocationService is connected: " + connectTimeMs + "ms");

      // Closed again right after the wait, so a later validation cannot pass its wait on this
      // connection's signal.
      serverConn.close();

      /* Do CRL Validation */
      int[] resArray;
      try {
        resArray = mCertificateRevocation.getProxyCRLStatus(certChain);
        if (resArray == null) {
          Log.d(LOG_TAG, "getCRLStatus failed: resArray==null");
          throw new InternalTrustException("mCertificateRevocation.getCRLStatus() failed");
        }
      } catch (CertificateEncodingException | RemoteException e) {
        // Encoding and remote-call failures are wrapped with their cause, so the Worker sees one
        // exception type and fails the future.
        throw new InternalTrustException("mCertificateRevocation.getCRLStatus() failed",e);
      }

      /*
       * Validation should return array, even in the event of failure!
       */
      if (resArray.length == 0) {
        // An empty array is treated as a failed call, not as a path with no issues.
        Log.d(LOG_TAG, "getCRLStatus failed: resArray.length=0");
        throw new InternalTrustException("mCertificateRevocation.getCRLStatus() failed");
      }

      /*
       * Scan the results and construct new validation results
       */

      final ValidationResults results = new ValidationResults();
      for (int i = 0; i < resArray.length; i++) {
        TypedWarning w = null;
        // Codes 0, 1 and 2 are statuses, with 0 adding nothing. 600004, 1001, 1002 and 1003 become
        // WARNING_SERVER_UNAVAILABLE, and any other value becomes ERROR. Both error groups record
        // the code in hex, so 1001 appears as 0x3e9.
        switch (resArray[i]) {
        case 0: // good
          /*
           * No warning
           */
          break;
        case 1: // revoked
          w = new TypedWarning(WarningType.STATUS_REVOKED);
          break;
        case 2: // unknown
          w = new TypedWarning(WarningType.STATUS_UNKNOWN);
          break;
        case 600004:
        case 1001:
        case 1002:
        case 1003:
          w = new TypedWarning(WarningType.WARNING_SERVER_UNAVAILABLE);
          w.addDebugInfo("CRL Error code = 0x"+ Integer.toString(resArray[i], 16));
          break;
        default:
          w = new TypedWarning(WarningType.ERROR);
          w.addDebugInfo("CRL Error code = 0x"+ Integer.toString(resArray[i], 16));
        }
        if (w != null) {
          final DebugInfoWarning dw = new TypedWarning(w.getType());
          dw.addMessages(w.getMessages());

          results.addPathIssue(dw);
          // Entry i is filed on certChain[i + 1], so the root at index 0 never gets a warning. For
          // [root, intermediate, leaf], entry 0 goes to the intermediate and entry 1 to the leaf.
          results.addCertIssue(certChain[i + 1], w);
        }
      }

      ProfileResultMap pr = context.get(ValidationContext.WARNINGS);

      // Only issues are recorded, so a path whose codes are all 0 files an empty ValidationResults
      // under CrlProfile.
      pr.addResult(CrlProfile.class, results);
    } catch (InternalTrustException e) {
      throw sneakyThrow(e);
    }
  }

  /* Rethrows a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }
}
