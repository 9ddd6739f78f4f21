package com.garrobex.security.cr.svc;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import common.PendingIntentFlags;

import com.garrobex.security.cr.ParcelableCertificate;

import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * This class implements the support for accessing a Proxy CRL Service to validate the certificate.
 */
public class CertificateRevocationProxyCRL
{
    public static final String LOG_TAG = "certmgr:certRevSvc:proxyCRL";

    private static final String ACTION_PROXY_CRL_RESPONSE = "com.garrobex.security.cr.svc.PROXY_CRL_RESPONSE";
    private static final String COUNTDOWN_ID_KEY = "com.garrobex.security.cr.svc.COUNTDOWN_ID";
    private static final String CERT_ID_KEY = "com.garrobex.security.cr.svc.CERT_ID";
    private static final String SERIAL_NUMBER_KEY = "serialNumber";
    private static final String STATUS_KEY = "status";
    private static final String STATUS_PERIOD_KEY = "statusPeriod";
    private static final String ERROR_CODE_KEY = "errorCode";
    private static final String ERROR_STRING_KEY = "errorString";

    /**
     * Each instance keeps the context it was constructed with.
     */
    private Context _context;
    private BroadcastReceiver _respReceiver;
    private ProxyCRLDbHelper _db;
    private ProxyCRLServiceConnection _conn;
    private int _requestCode = 0;
    private CountDownLatch _countdown = null;
    private int _countdown_id = 0;
    private long _timeoutInSec;
    private Lock _lock = new ReentrantLock();
    private boolean _isClosed = false;
    private Object _closeLock = new Object();

	/**
     * Constructs the class object, its status cache and the service connection
     *
     * @param server Server (CRL provider) to use
     * @param appId Application ID passed to the service connection
     * @param timeout Default timeout in millisecond
     */
    public CertificateRevocationProxyCRL(Context context, String server, String appId, int timeout)
    {
        _context = context;
        _db = new ProxyCRLDbHelper(context);
        _conn = new ProxyCRLServiceConnection(server, appId, context);
        // A random starting point for the request codes keeps each PendingIntent distinct. With
        // FLAG_UPDATE_CURRENT, a reused code would overwrite the extras of a pending one.
        _requestCode = new Random().nextInt();
        // The value is used as milliseconds by await, despite the field name.
        _timeoutInSec = timeout;
    }

    private void registerCRLResponseEvent()
    {
        Log.d(LOG_TAG, "register CRL Response event");

        IntentFilter filter = new IntentFilter(ACTION_PROXY_CRL_RESPONSE);
        _respReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String certId = intent.getStringExtra(CERT_ID_KEY);
                int countdownId = intent.getIntExtra(COUNTDOWN_ID_KEY, -1 /* default value */);
                String serialNumber  = intent.getStringExtra(SERIAL_NUMBER_KEY);
                String statusString = intent.getStringExtra(STATUS_KEY);
                int statusPeriod = intent.getIntExtra(STATUS_PERIOD_KEY, -1 /* default value */);
                int errorCode = intent.getIntExtra(ERROR_CODE_KEY, -1 /* default value */);
                String errorString = intent.getStringExtra(ERROR_STRING_KEY);

                ProxyCRLCertStatus status = new ProxyCRLCertStatus(certId,
                                                                 serialNumber,
                                                                 statusString,
                                                                 statusPeriod,
                                                                 errorCode,
                                                                 errorString);

                Log.d(LOG_TAG, "Received status = " + statusString
                                + ", errorCode = " + errorCode
                                + ", errorString = " + errorString);

                try {

                    // Every response is cached, even one arriving after its wait ended, so a later
                    // call can use it.
                    int rc = _db.addCertStatusToDb(status);
                    if (rc != 0)
                        Log.e(LOG_TAG, "Failed to add certstatus to cache for certId=" + certId +
                               ", s/n=" + serialNumber + ", rc=" + rc);
                }
                catch (Exception e) {
                    Log.e(LOG_TAG, "Failed to add certstatus to cache", e);
                }

                // Only responses tagged with the current call's id release the latch, so replies
                // from earlier calls are ignored.
                if (_countdown != null && _countdown_id == countdownId)
                    _countdown.countDown();
            }
        };

        // The receiver is not exported and the request intent targets this package, so only this
        // app's broadcasts reach it.
        _context.registerReceiver(_respReceiver,  filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private int sendCertificateStatusRequest(ProxyCRLCertPair pair)
    {
        int rc;

        Intent receiverIntent = new Intent(ACTION_PROXY_CRL_RESPONSE);
        receiverIntent.setPackage(_context.getPackageName());
        receiverIntent.putExtra(CERT_ID_KEY, pair.getCertId());
        receiverIntent.putExtra(COUNTDOWN_ID_KEY, _countdown_id);
        int requestCode = _requestCode++;
        PendingIntent pi = PendingIntent.getBroadcast(_context, requestCode, receiverIntent, PendingIntentFlags.adjustFlags(PendingIntent.FLAG_UPDATE_CURRENT));

        Map<Integer, String> returnCodes;
        try {
            returnCodes = _conn.getCertificateStatus(pair.getSerialNumber(),
            		pair.getIssuerDN(),
            		pair.getIssuerPubKey(),
            		pair.getCrlDistPoints(),
                        pi);
            if (returnCodes == null) {
                Log.e(LOG_TAG, "getCertificateStatus() unexpectedly return null");
                // 65535 is the catch-all failure for a null map, an empty map or an exception.
                rc = 65535;
            }
            else {
                switch (returnCodes.size()) {
                case 0: {
                    Log.e(LOG_TAG, "getCertificateStatus() unexpectedly returned with 0 length returnCodes map");
                    rc = 65535;
                    break;
                }
                // Without a break, a single nonzero entry falls through to default and is reported
                // as an error.
                case 1: {
                    if (returnCodes.containsKey(0)) {
                        rc = 0;
                        break;
                    }
                    // a single entry other than 0 is an error, handled like several entries
                }
                default: {
                    Integer firstKey = null;
                    for (Map.Entry<Integer, String> entry : returnCodes.entrySet()) {
                        if (firstKey == null)
                            firstKey = entry.getKey();

                        Log.e(LOG_TAG, "getCertificateStatus() returned error value [" + entry.getKey() + ", " + entry.getValue() + "]");
                    }
                    // The result is the first key in the map's iteration order. Every entry is
                    // logged.
                    rc = firstKey;
                    break;
                }
                }
            }
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "getCertificateStatus() failed", e);
            rc = 65535;
        }

        return rc;
    }

    private void unregisterCRLResponseEvent() {
        if (_respReceiver != null) {
            Log.d(LOG_TAG, "unregister CRL Response event");

            _context.unregisterReceiver(_respReceiver);
            _respReceiver = null;
        }
    }

    public void clearCache()
    {
        _db.deleteDb();
    }

    /**
     * Releases pending waits, unregisters the CRL receiver, disconnects from the service and closes the cache
     */
    public void close()
    {
        synchronized (_closeLock)
        {
            if (_isClosed)
                return;

            // close keeps _lock and never releases it. Later tryLock calls from other threads
            // fail, so initialize does nothing and chain status returns null.
            _lock.lock();

            _isClosed = true;

            // Draining the latch frees a thread blocked in await before teardown starts. Otherwise
            // synchronized(this) would wait for that thread's timeout.
            if (_countdown != null) {
                while (_countdown.getCount() != 0)
                    _countdown.countDown();
            }

            synchronized (this) {
                unregisterCRLResponseEvent();
                _conn.disconnect();
                _db.close();
            }
        }
    }

    private ProxyCRLCertStatus retrieveCertStatusFromCache(String certId)
	{
		ProxyCRLCertStatus cacheCertStatus;
		try {
			cacheCertStatus = _db.getCertStatusFromDb(certId);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error retrieving from cache using certId=" + certId);
			cacheCertStatus = null;
		}
        return cacheCertStatus;
	}
    /**
     * Validates the certificate chain.
     *
     * @param certs Array of X509 certificate chain to be validated. The first in the array is signed by second in the array and so on
     * @return null if the instance is busy, else codes indicating individual status of each certificate. Possible values are
     * <p> 0 Certificate is valid</p>
     * <p> 1 Certificate is not valid</p>
     * <p> 600000 Certificate could not be read or has no certificate id</p>
     * <p> 600004 Status request could not be sent</p>
     * <p> 1003 No status received before the timeout</p>
     * <p> or the error code reported by the service
     */
    public synchronized int[] getProxyCRLCertChainStatus(ParcelableCertificate[] certs)
    {
        // Returns null when another thread holds _lock, for example after close.
        if (!_lock.tryLock())
            return null;

        int[] retVal;
        String[] inProgressCertIds;
        try {

        // The last certificate serves only as an issuer, so n certificates give n-1 results. For
        // example, 3 certificates give 2 results. A single certificate gives an empty array, and
        // an empty array throws NegativeArraySizeException.
        retVal = new int[certs.length-1];
        inProgressCertIds = new String[certs.length-1];
        // The latch starts at one count per result. Every path that sends no request counts down
        // at once, so await waits only for outstanding requests.
        _countdown = new CountDownLatch(retVal.length);
        // A fresh id per call keeps late responses from earlier calls off this latch.
        _countdown_id = new Random().nextInt();

        // get cert status for each certificate in the chain, paired with its issuer
        for (int n = 0; n < retVal.length; n++) {
            X509Certificate cert = certs[n].getX509Certificate();
            X509Certificate issuer = certs[n+1].getX509Certificate();
            if (issuer == null || cert == null) {
                Log.e(LOG_TAG, "Error while extracting certificates");
                retVal[n] = 600000;
                _countdown.countDown();

                continue;
            }

            ProxyCRLCertPair pair = new ProxyCRLCertPair(cert, issuer);

            String certId = pair.getCertId();
            if (certId == null) {
                Log.e(LOG_TAG, "Invalid certificate id");
                retVal[n] = 600000;
                _countdown.countDown();

                continue;
            }

            ProxyCRLCertStatus certStatus = retrieveCertStatusFromCache(certId);
            // A cached entry is used only with error code 0 and status 0 or 1; anything else is
            // requested again.
            if (certStatus == null || certStatus.getErrorCode() != 0 ||
                (certStatus.getStatus() != 0 &&
                 certStatus.getStatus() != 1)) {
                int rc = sendCertificateStatusRequest(pair);
                if (rc != 0) {
                    retVal[n] = 600004;
                    _countdown.countDown();
                }
                else
                    inProgressCertIds[n] = certId;
            }
            else{
                retVal[n] = certStatus.getStatus();
                _countdown.countDown();
            }
        }

        }
        finally {
        // The lock is released before waiting so close can take it and release the latch.
        _lock.unlock();
        }

        try {
            // The timeout is in milliseconds. A timeout or interrupt is not an error; results are
            // then read from the cache.
            _countdown.await(_timeoutInSec, TimeUnit.MILLISECONDS);
        }
        catch (InterruptedException e) {
            // keep the interrupt status; the status which is ready will be in retVal[]
            Thread.currentThread().interrupt();
        }

        // look for status from the database for those certificates which had been submitted earlier
        _countdown_id = 0;
        ProxyCRLCertStatus certStatus;
        // Sent requests are resolved from the cache. A cached error code replaces the status, and
        // no entry gives 1003.
        for (int n = 0; n < inProgressCertIds.length; n++) {
            if (inProgressCertIds[n] != null) {
                certStatus = retrieveCertStatusFromCache(inProgressCertIds[n]);
                if (certStatus != null) {
                    if (certStatus.getErrorCode() == 0)
                        retVal[n] = certStatus.getStatus();
                    else
                        retVal[n] = certStatus.getErrorCode();
                }
                else {
                    // probably got time out
                    retVal[n] = 1003;
                }
            }
        }

        return retVal;
    }

    /**
     * Sets up connection to the certificate status service and registers the class instance for certificate status messages.
     * This must be called prior to getProxyCRLCertChainStatus().
     */
    public synchronized void initialize()
    {
        // Does nothing, and reports nothing, if _lock is held elsewhere.
        if (!_lock.tryLock())
            return;

        _conn.connect();
        registerCRLResponseEvent();

        _lock.unlock();
    }

    /**
     * Sets the time to wait for status responses, in milliseconds.
     */
    public void setTimeout(long timeoutInSec)
    {
        // The value is in milliseconds, despite the parameter name.
        _timeoutInSec = timeoutInSec;
    }
}
