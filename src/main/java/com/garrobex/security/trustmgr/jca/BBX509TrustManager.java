package com.garrobex.security.trustmgr.jca;

import android.content.Context;
import android.util.Log;

import com.garrobex.security.trustmgr.CertificateUsageType;
import com.garrobex.security.trustmgr.FutureResult;
import com.garrobex.security.trustmgr.PeerIdentity;
import com.garrobex.security.trustmgr.PkixProfile;
import com.garrobex.security.trustmgr.ValidationException;
import com.garrobex.security.trustmgr.ValidationResult;
import com.garrobex.security.trustmgr.ValidatorEngine;
import com.garrobex.security.trustmgr.ValidatorEngineFactory;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.X509TrustManager;

/**
 * Instantiated by the {@link BBTrustManagerBuilder} to handle the specialized TLS certificate
 * validation performed by the validator engine.
 */
class BBX509TrustManager implements X509TrustManager {
    /**
     * Used when no timeout is configured: get on the validation result waits up to 60 seconds.
     */
    private static final long DEFAULT_TIMEOUT = 60;
    private static final TimeUnit DEFAULT_TIMEOUT_UNIT = TimeUnit.SECONDS;
    private static final String LOG_TAG = "certmgr:BBX509TrustManager";

    /**
     * Never null, because the constructor rejects null.
     */
    private final KeyStore mTrustStore;
    private Date mDate;
    private BBTrustManagerHandler mHandler;
    /**
     * Read only when no validator factory is set.
     */
    private Context mAppContext;
    private long mTimeout = DEFAULT_TIMEOUT;
    private TimeUnit mTimeoutUnit = DEFAULT_TIMEOUT_UNIT;
    private PeerIdentity mServerIdentity;
    private ValidatorEngineFactory mValidatorFactory;

    /**
     * Creates an instance of the {@code BBX509TrustManager} with a given trust store.
     *
     * @param trustStore Trust store instance for use by trust manager.
     */
    BBX509TrustManager(KeyStore trustStore) {
        if (trustStore == null) {
            throw new IllegalArgumentException("Can't use null KeyStore.");
        }
        mTrustStore = trustStore;
    }

    /**
     * Determine whether a specified certificate chain can be trusted using the BBCI certificate
     * validation implementation. The check determines the validity of the chain based on the
     * certificate usage type.
     *
     * @param chain
     *            The array of X.509 certificates to validate, starting with the end-entity
     *            certificate. The specified value may not be {@code null} or empty.
     *
     * @param authType
     *            The authentication type. The specified value may not be {@code null} or empty;
     *            it is otherwise not used for the validation.
     *
     *@param usageType
     *                The type of certificate usage (client or server)
     *
     * @throws CertificateException
     *             if the certificate chain could not be validated
     */
    private void checkTrusted(final X509Certificate[] chain, final String authType,
                              final CertificateUsageType usageType) throws CertificateException {

        if (null == chain) {
            throw new IllegalArgumentException("chain is null");
        }

        // An empty chain leaves no leaf to validate.
        if (chain.length < 1) {
            throw new IllegalArgumentException("chain is empty");
        }

        if (null == authType) {
            throw new IllegalArgumentException("authType is null");
        }
        final String authenticationType = authType;

        // authType must be non-empty as the interface requires, but nothing below reads it.
        if (authenticationType.isEmpty()) {
            throw new IllegalArgumentException("authType is empty");
        }

        /*
         * Certificates in the chain may not be in the correct order for the rest of this method to
         * function properly. Fix that here.
         */
        final X509Certificate[] x509Certificates = BBTrustManagerUtil.orderCertificateChain(chain);

        /*
         * Validate the 0th certificate... with the rest!
         */

        ValidatorEngineFactory validatorFactory = mValidatorFactory;
        // Without an explicit factory, the one obtained for mAppContext is used, and that lookup
        // runs on every check.
        if (validatorFactory == null) {
            validatorFactory = ValidatorEngineFactory.getInstance(mAppContext);
        }

        ValidatorEngine ve;
        try {
            ve = validatorFactory.createDefaultValidatorEngine();
        } catch (ValidationException vex) {
            throw new CertificateException("Failed to initialize trust manager", vex);
        }

        PkixProfile profile = ve.getProfile(PkixProfile.class);
        if (profile == null) {
            profile = new PkixProfile();
        }
        // The profile is configured on every call, so setter changes made between handshakes take
        // effect at the next check.
        profile.setTrustStore(mTrustStore);
        profile.setCertificateUsageType(usageType);
        profile.setPeerIdentity(mServerIdentity);
        profile.setReferenceDate(mDate);

        // Every certificate after the leaf goes in as an intermediate. The set drops duplicates
        // and is empty for a one-certificate chain.
        Set<Certificate> intermediates =
            new HashSet<>(Arrays.asList(x509Certificates).subList(1, x509Certificates.length));
        profile.addIntermediateCertificates(intermediates);

        final X509Certificate leaf = x509Certificates[0];
        FutureResult<ValidationResult> result;
        try {
            result = ve.validate(leaf);
        } catch (ValidationException vex) {
            throw new CertificateException("Failed to initialize trust manager", vex);
        }
        // Bounds how long get may wait for the validation result.
        result.setTimeout(mTimeout, mTimeoutUnit);

        ValidationResult res;
        try {
            res = result.get();
        } catch (InterruptedException ex) {
            // Catching InterruptedException clears the interrupt flag; restoring it lets callers
            // up the stack still see the interruption.
            Thread.currentThread().interrupt();
            throw new CertificateException("Validation interrupted", ex);
        } catch (Exception ex) {
            // Any other failure from get is wrapped, so callers only ever see
            // CertificateException.
            throw new CertificateException("Validation failed", ex);
        }

        // Only TRUSTED passes outright; WARNING passes only when a handler exists and allows it.
        switch (res.getStatus()) {
            case TRUSTED:
                return;
            case WARNING:
                // fall through if mHandler is null or !mHandler.allow(res)
                if (mHandler != null && mHandler.allow(res)) {
                    return;
                }
            // UNKNOWN, NO_TRUST and a refused WARNING all end here. The result travels on the
            // exception so BBTrustManagerUtil.getValidationResult can recover it from the
            // handshake failure.
            default:
                throw new CertificateValidationException("Certificate failed verification", res);
        }
    }

    /**
     * Determine whether the current SSL client's certificate chain is trusted based on the
     * validation performed by the {@link BBX509TrustManager}. The check determines the validity
     * of the chain based on the certificate usage type. The {@link PkixProfile} class is used to
     * configure the certificate validation for client certificates
     *
     * @param chain
     *            The array of X.509 certificates to validate starting with the end-entity
     *            certificate. The specified value may not be {@code null} or empty.
     *
     * @param authType
     *            The authentication type. The specified value may not be {@code null} or empty;
     *            it is otherwise not used for the validation.
     *
     * @throws CertificateException
     *             if the certificate chain could not be validated
     */
    @Override
    public void checkClientTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        checkTrusted(chain, authType, CertificateUsageType.SSL_CLIENT);
    }

    /**
     * Determine whether the current SSL server's certificate chain is trusted based on the
     * validation performed by the {@link BBX509TrustManager}. The check determines the validity
     * of the chain based on the certificate usage type. The {@link PkixProfile} class is used to
     * configure the certificate validation for SSL server certificates.
     *
     * @param chain the certificate chain to check for validity.
     *            The specified value may not be {@code null} or empty.
     * @param authType the key-exchange algorithm used, not used for the validation performed
     *            by {@link BBX509TrustManager}.
     *            The specified value may not be {@code null} or empty.
     *
     * @throws CertificateException
     *             if the certificate chain could not be validated.
     */
    @Override
    public void checkServerTrusted(final X509Certificate[] chain, final String authType)
            throws CertificateException {
        checkTrusted(chain, authType, CertificateUsageType.SSL_SERVER);
    }

    /**
     * Retrieve the list of certificate authorities which are trusted for authentication
     * purposes by this TrustManager.
     *
     * @return an array of X.509 certificates, which are trusted for authentication purposes
     *      or an empty array if there are none.
     */
    @Override
    public X509Certificate[] getAcceptedIssuers() {

        // Rebuilt from the trust store on each call, so changes to the store show up in later
        // results.
        try {
            List<X509Certificate> certificateList = new ArrayList<X509Certificate>();
            Enumeration<String> aliasEnum = mTrustStore.aliases();
            while (aliasEnum.hasMoreElements()) {
                String alias = aliasEnum.nextElement();
                X509Certificate cert = (X509Certificate) mTrustStore.getCertificate(alias);
                // Aliases that yield no certificate are skipped.
                if (cert != null) {
                    certificateList.add(cert);
                }
            }
            return certificateList.toArray(new X509Certificate[certificateList.size()]);
        } catch (KeyStoreException ex) {
            // A store that was never loaded throws KeyStoreException from aliases; that is logged
            // and an empty array is returned.
            Log.e(LOG_TAG, "Failed to retrieve accepted issuers", ex);
        }
        return new X509Certificate[0];

    }

    void setAppContext(Context mContext) {
        if (mContext == null) {
            throw new IllegalArgumentException("Can't use null Context.");
        }
        mAppContext = mContext;
    }

    /**
     * Null is accepted and falls back to the factory obtained for the Context at check time.
     */
    public void setCertificateValidatorFactory(ValidatorEngineFactory certificateValidatorFactory) {
        mValidatorFactory = certificateValidatorFactory;
    }

    public void setDate(Date date) {
        mDate = date;
    }

    public void setHandler(BBTrustManagerHandler handler) {
        mHandler = handler;
    }

    public void setServerIdentity(PeerIdentity serverIdentity) {
        mServerIdentity = serverIdentity;
    }

    /**
     * The duration is not range-checked; only a null unit is rejected.
     */
    public void setTimeout(long timeout, TimeUnit timeoutUnit) {
        if (timeoutUnit == null) {
            throw new IllegalArgumentException();
        }
        mTimeout = timeout;
        mTimeoutUnit = timeoutUnit;
    }
}
