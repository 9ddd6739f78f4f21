package security.restriction;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.ConditionVariable;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SystemClock;
import android.util.AndroidRuntimeException;
import android.util.Log;

/**
 * Holds a snapshot of restriction settings read from a bound service. Any value not delivered
 * keeps the default set here.
 */
public class RestrictionClient {

    private static RestrictionClient instance = null;

    private static final String TAG = "certmgr:restriction:" + RestrictionClient.class.getSimpleName();
    /**
     * elapsedRealtime in milliseconds after which getInstance builds a new client.
     */
    private static long instanceExpiry = 0;
    private boolean certExemptionAllowed = true;
    private boolean ocspAllowed = true;
    private boolean proxyCrlAllowed = true;
    private boolean untrustedCertAllowed = true;
    private String ocspServiceUrl = "";
    private int ocspTimeout = 30;
    private int crlTimeout = 60;
    private boolean crlProxyEnabled = false;
    private String proxyPackageId = "";
    private String proxyClass = "";

    private RestrictionInterface restrictionService = null;
    /**
     * Opened by onServiceConnected; the constructor blocks on it.
     */
    private final ConditionVariable serviceReady = new ConditionVariable();

    /**
     * Binds, waits up to 5 s, reads every value, then unbinds. Connection callbacks arrive on the
     * main thread, so run on that thread the wait always times out.
     */
    private RestrictionClient(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("Context argument is null");
        }

        ServiceConnection serviceConnection = new ServiceConnection() {

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                restrictionService = RestrictionInterface.Stub.asInterface(service);
                serviceReady.open();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                restrictionService = null;
            }
        };

        Intent i = new Intent();
        i.setComponent(new ComponentName("com.garrobex.infrastructure", "com.garrobex.security.restriction.svc.RestrictionService"));

        Log.d(TAG, "calling bind service");
        if (!context.bindService(i, serviceConnection, Context.BIND_AUTO_CREATE)) {
            throw new AndroidRuntimeException("Cannot bind to service");
        }

        // Wait for service to start...
        try {
            long start = SystemClock.elapsedRealtime();
            // block returns false on timeout; restrictionService then stays null, exemptions and
            // untrusted certificates are disallowed, and every other default is kept.
            boolean status = serviceReady.block(5000);
            Log.e(TAG, "Service has started: " + status + " " + (SystemClock.elapsedRealtime() - start) + "ms");
            serviceReady.close();

            if (restrictionService != null) {
                certExemptionAllowed = restrictionService.getBoolean(
                        "com.garrobex.security.dalroro-allow_certificate_exemption",
                        certExemptionAllowed);
                ocspAllowed = restrictionService.getBoolean(
                        "com.garrobex.security.trustmgr-allow_ocsp",
                        ocspAllowed);
                proxyCrlAllowed = restrictionService.getBoolean(
                        "com.garrobex.security.trustmgr-allow_proxy_crl",
                        proxyCrlAllowed);
                untrustedCertAllowed = restrictionService.getBoolean(
                        "com.garrobex.security.trustmgr-allow_untrusted_certificate",
                        untrustedCertAllowed);
                ocspServiceUrl = restrictionService.getString(
                        "com.garrobex.security.trustmgr-ocsp_service_URL",
                        ocspServiceUrl);
                ocspTimeout = restrictionService.getInt(
                        "com.garrobex.security.trustmgr-ocsp_timeout",
                        ocspTimeout);
                // A non-positive timeout from the service falls back to the default 30.
                if (ocspTimeout <= 0) {
                    ocspTimeout = 30;
                }
                crlTimeout = restrictionService.getInt(
                        "com.garrobex.security.trustmgr-crl_timeout",
                        crlTimeout);
                if (crlTimeout <= 0) {
                    crlTimeout = 60;
                }
                crlProxyEnabled = restrictionService.getBoolean(
                        "enableCrlProxy",
                        crlProxyEnabled);
                proxyPackageId = restrictionService.getString(
                        "proxyPackageId",
                        proxyPackageId);
                proxyClass = restrictionService.getString(
                        "proxyClass",
                        proxyClass);
            } else {
                certExemptionAllowed = false;
                untrustedCertAllowed = false;
            }

        } catch (RemoteException re) {
            // A remote failure ends construction with an unchecked exception; the finally block
            // still unbinds.
            throw new AndroidRuntimeException("Error retrieving restrictions");
        } finally {
            // Unbinding right after reading makes the values a snapshot; changes show up only once
            // the cache expires.
            context.unbindService(serviceConnection);
        }
    }

    /**
     * Returns the cached RestrictionClient, creating a new one when none exists or the cached one is
     * older than 60000 milliseconds.
     * <p /> Creating a client binds to the restriction service and blocks for up to 5 seconds while waiting for it.
     *
     * @param context The context used to bind to the restriction service.
     * @return The RestrictionClient holding the current restriction settings.
     */
    public static synchronized RestrictionClient getInstance(Context context) {
        // Example: built at elapsedRealtime 1000 ms, the client is reused until 61000 ms and
        // rebuilt on the first call after that.
        if (instance == null || SystemClock.elapsedRealtime() > instanceExpiry) {
            instanceExpiry = SystemClock.elapsedRealtime() + 60000;
            instance = new RestrictionClient(context);
        }
        return instance;
    }

    /**
     * Returns the ocspServiceUrl.
     *
     * @return {@link String} containing the ocspServiceUrl.
     */
    public String getOcspServiceUrl() {
        return ocspServiceUrl;
    }

    /**
     * Returns the ocspTimeout.
     *
     * @return the ocspTimeout.
     */
    public int getOcspTimeout() {
        return ocspTimeout;
    }

    /**
     * Returns the proxyClass.
     *
     * @return {@link String} containing the proxyClass.
     */
    public String getProxyClass() {
        return proxyClass;
    }

    /**
     * Returns the proxyPackageId.
     *
     * @return {@link String} containing the proxyPackageId.
     */
    public String getProxyPackageId() {
        return proxyPackageId;
    }

    /**
     * Returns the crlTimeout.
     *
     * @return the crlTimeout.
     */
    public int getCrlTimeout() {
        return crlTimeout;
    }

    /**
     * Returns a flag indicating whether certificate exemption is allowed.
     *
     * @return boolean containing the whether CertExemption is allowed.
     */
    public boolean isCertExemptionAllowed() {
        return certExemptionAllowed;
    }

    /**
     * Returns a flag indicating whether ocsp checking is allowed or not.
     *
     * @return boolean containing whether ocsp checking is allowed.
     */
    public boolean isOcspAllowed() {
        return ocspAllowed;
    }

    /**
     * Returns a flag indicating whether the crl proxy is both allowed and enabled.
     *
     * @return boolean containing whether crl proxy is allowed.
     */
    public boolean isCrlProxyEnabled() {
        // Needs both the allow flag and the enable flag; either one false turns it off.
        return proxyCrlAllowed && crlProxyEnabled;
    }

    /**
     * Returns a flag indicating whether Untrusted Certificates are allowed.
     *
     * @return boolean containing whether Untrusted Certificates are allowed.
     */
    public boolean isUntrustedCertAllowed() {
        return untrustedCertAllowed;
    }
}
