/*
 * Binds to the certificate revocation service, waits up to 5000 ms for it to connect, asks it to
 * clear its cache, then unbinds. cacheClear runs on the caller's thread and blocks it during the
 * wait. A connection timeout or a failed clearCache call reaches the caller as an undeclared
 * InternalTrustException.
 */
package com.garrobex.security.trustmgr.crsvc;

import android.content.Context;
import android.os.ConditionVariable;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.Log;

import com.garrobex.security.cr.CertificateRevocation;
import com.garrobex.security.cr.CrServiceConnection;
import com.garrobex.security.trustmgr.internal.InternalTrustException;

public class CrCacheClear {
  private static final String LOG_TAG = "certmgr:trustmgr:CrCacheClear";
  private final Context mContext;
  /**
   * Opened by the connection callback and closed before binding and after the wait, so each call
   * waits for its own connection.
   */
  private final ConditionVariable serverConn = new ConditionVariable();
  private CertificateRevocation mCertificateRevocation;
  private final CrServiceConnection mConn = new CrServiceConnection() {
    @Override
    public void onCRServiceConnected() {
      serverConn.open();
    }
    @Override
    public void onCRServiceDisconnected() {
      /*
       * Do nothing
       */
    }
  };

  public CrCacheClear(Context context) {
    mContext = context;
  }

  private void crCacheClear(CertificateRevocation cc) {
    try {
      /*
       * Wait until server connected
       */
      final long startTS = SystemClock.elapsedRealtime();

      // block returns false when 5000 ms pass without the callback opening serverConn.
      final boolean connected = serverConn.block(5000);
      final long connectTimeMs = SystemClock.elapsedRealtime() - startTS;

      if (connected == false) {
        Log.d(LOG_TAG, "Failed to connect to CertificateRevocationService within 5000ms");
        throw new InternalTrustException("Failed to connect CertificateRevocationService in 5000ms");
      }

      Log.d(LOG_TAG, "CertificateRevocationService is connected: " +
            connectTimeMs + "ms");

      // Closed after the wait so a later call cannot pass on this connection's signal.
      serverConn.close();

      try {
        cc.clearCache();
      } catch ( RemoteException e) {
        // The remote failure is kept as the cause.
        throw new InternalTrustException("mCertificateRevocation.clearCache() failed",e);
      }
    } catch (InternalTrustException e) {
      throw sneakyThrow(e);
    }

  }

  public void cacheClear() {
    mCertificateRevocation = new CertificateRevocation(mContext);
    // Reset before binding so the wait in crCacheClear passes only after this bind's callback.
    serverConn.close();

    /*
     * Bind to certificate revocation service
     */
    if (!mCertificateRevocation.bindService(mConn)) {
      // A refused bind is only logged. crCacheClear still waits and throws after 5000 ms unless
      // serverConn is opened.
      Log.e(LOG_TAG, "bindToCrService() failed!");
    }

    /*
     * Clear Cache
     */
    try {
      // Unbinding sits in finally, so it also runs when the wait times out or clearCache fails.
      crCacheClear(mCertificateRevocation);
    } finally {
      /*
       * Unbind from certificate revocation service so that service could
       * unload itself when nobody is using it.
       */
      mCertificateRevocation.unbindService(mConn);
    }
  }

  /* Rethrows a checked exception without declaring it. */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
    throw (T) t;
  }

}
