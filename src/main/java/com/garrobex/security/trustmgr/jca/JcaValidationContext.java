package com.garrobex.security.trustmgr.jca;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Class that validates certificate paths using JCA certificate path
 * validator.
 */
public class JcaValidationContext {
    /**
     * Name of a JCA provider that will be used to handle
     * certificate path validation requests.
     * This name can be passed to {@link #setProvider(String)} when
     * certificate path validation must be done solely by Bouncy Castle
     * security provider.
     */
    public static final String PROVIDER_BOUNCY_CASTLE = "BC";
    /**
     * Keystore type of the Android system CA store. It is loaded with a null stream and password,
     * so its content comes from the platform and not from a file.
     */
    private static final String ANDROID_CA_STORE = "AndroidCAStore";
    private static final String ALGORITHM_CERT_STORE = "Collection";
    private static final String ALGORITHM_PKIX = "PKIX";
    private boolean mEnableRevocationCheck;
    private String mProviderName;
    private Date mReferenceDate;
    private KeyStore mTrustStore;

    /**
     * Constructs a JCA validation context.
     */
    public JcaValidationContext() {
        // PKIXParameters enables revocation by default. Here it stays off for both building and
        // validation until enableRevocationCheck(true) is called.
        mEnableRevocationCheck = false;
    }

    /**
     * Builds the fallback trust store used when none was assigned. Every load failure is wrapped
     * as CertificateException, so callers handle a single exception type.
     */
    private KeyStore createDefaultTrustStore() throws CertificateException {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance(ANDROID_CA_STORE);
            keyStore.load(null, null);
        } catch (KeyStoreException | IOException | NoSuchAlgorithmException ex) {
            throw new CertificateException(
                    "Failed to initialize trust store: " + ANDROID_CA_STORE, ex);
        }
        return keyStore;
    }

    /**
     * Re-validates a built path against only the anchor the builder chose. It uses the same
     * provider, revocation setting and reference date as the build.
     */
    private void validateCertPath(CertPath certPath, TrustAnchor trustAnchor)
            throws CertificateException {
        CertPathValidator pathValidator;
        try {
            if (mProviderName != null) {
                pathValidator = CertPathValidator.getInstance(ALGORITHM_PKIX, mProviderName);
            } else {
                pathValidator = CertPathValidator.getInstance(ALGORITHM_PKIX);
            }
        } catch (NoSuchProviderException | NoSuchAlgorithmException ex) {
            throw new CertificateException("Failed to initialize CertPathValidator", ex);
        }

        // The set holds exactly one anchor, so the path can only validate to the root the builder
        // picked.
        Set<TrustAnchor> anchors = new HashSet<>();
        anchors.add(trustAnchor);
        PKIXParameters pathParams;
        try {
            pathParams = new PKIXParameters(anchors);
            pathParams.setRevocationEnabled(mEnableRevocationCheck);
            // A null reference date makes PKIX use the current time.
            pathParams.setDate(mReferenceDate);
        } catch (InvalidAlgorithmParameterException ex) {
            throw new CertificateException("Failed to initialize PKIXParameters", ex);
        }
        try {
            pathValidator.validate(certPath, pathParams);
        } catch (InvalidAlgorithmParameterException | CertPathValidatorException ex) {
            throw new CertificateException("Validation failed", ex);
        }
    }

    /**
     * Enables or disables certificate revocation checking.
     *
     * @param enableRevocation {@code true} if certificate revocation checks
     *                         should be performed, otherwise {@code false}.
     */
    public void enableRevocationCheck(boolean enableRevocation) {
        mEnableRevocationCheck = enableRevocation;
    }

    /**
     * Gets the trust store assigned to this context.
     *
     * @return Non-null reference to trust store instance.
     * @throws CertificateException If the default trust store can not be initialized.
     */
    public KeyStore getTrustStore() throws CertificateException {
        // The default store is created lazily on first use and then kept. A later setTrustStore
        // call replaces it.
        if (mTrustStore == null) {
            mTrustStore = createDefaultTrustStore();
        }
        return mTrustStore;
    }

    /**
     * Sets JCA provider to be used for certificate validation operations.
     *
     * @param providerName Name of a provider to be used, or {@code null}
     *                     for the default provider.
     */
    public void setProvider(String providerName) {
        mProviderName = providerName;
    }

    /**
     * Sets a reference date and time used for cert path validation.
     *
     * @param date Non-null reference date and time.
     */
    public void setReferenceDate(Date date) {
        mReferenceDate = date;
    }

    /**
     * Assigns a trust store to be used with CertPathBuilder instance.
     *
     * @param trustStore Non-null reference to KeyStore instance.
     */
    public void setTrustStore(KeyStore trustStore) {
        mTrustStore = trustStore;
    }

    /**
     * Validates the certificate path certificates.
     *
     * @param entityCert    A non-null reference to end entity certificate.
     * @param intermediates Zero or more intermediate certificates.
     * @return Reference to the result of path validation.
     * @throws CertificateException If certificate path can not be validated.
     */
    public Result validate(Certificate entityCert, Certificate[] intermediates)
            throws CertificateException {
        List<Certificate> collCerts = new ArrayList<>();
        // A null entity certificate fails with NullPointerException rather than
        // CertificateException.
        if (entityCert != null) {
            collCerts.add(entityCert);
        } else {
            throw new NullPointerException("entity certificate == null");
        }
        // A null intermediates array is treated like an empty one. Elements are added as given, in
        // array order.
        if (intermediates != null) {
            for (Certificate cert : intermediates) {
                collCerts.add(cert);
            }
        }
        // The store holds the entity certificate plus the intermediates. It is the builder's only
        // source for the target and the chain links not held in the trust store.
        CollectionCertStoreParameters certStoreParams = new CollectionCertStoreParameters(collCerts);
        CertStore entityStore;
        try {
            if (mProviderName != null) {
                entityStore = CertStore.getInstance(ALGORITHM_CERT_STORE, certStoreParams,
                        mProviderName);
            } else {
                entityStore = CertStore.getInstance(ALGORITHM_CERT_STORE, certStoreParams);
            }
        } catch (InvalidAlgorithmParameterException | NoSuchProviderException
                | NoSuchAlgorithmException ex) {
            throw new CertificateException("Failed to initialize entity CertStore", ex);
        }

        // Prepare parameters
        if (!(entityCert instanceof X509Certificate)) {
            throw new CertificateException(
                    "Unsupported entity certificate type: " + entityCert.getType());
        }
        X509CertSelector selector = new X509CertSelector();
        // The selector matches only this exact certificate, so the built path always ends at the
        // entity certificate.
        selector.setCertificate((X509Certificate) entityCert);
        PKIXBuilderParameters pathParams;
        try {
            // Only trusted certificate entries of the store become anchors. A store with no such
            // entry raises InvalidAlgorithmParameterException, and an unloaded store raises
            // KeyStoreException.
            pathParams = new PKIXBuilderParameters(getTrustStore(), selector);
        } catch (KeyStoreException | InvalidAlgorithmParameterException ex) {
            throw new CertificateException("Failed to initialize CertPathBuilder params", ex);
        }
        pathParams.setCertStores(Arrays.asList(entityStore));
        pathParams.setDate(mReferenceDate);
        pathParams.setRevocationEnabled(mEnableRevocationCheck);
        CertPathBuilder pathBuilder;
        try {
            if (mProviderName != null) {
                pathBuilder = CertPathBuilder.getInstance(ALGORITHM_PKIX, mProviderName);
            } else {
                pathBuilder = CertPathBuilder.getInstance(ALGORITHM_PKIX);
            }
        } catch (NoSuchAlgorithmException | NoSuchProviderException e) {
            throw new CertificateException("Failed to initialize CertPathBuilder", e);
        }
        PKIXCertPathBuilderResult buildResult;
        try {
            // ClassCastException is caught in case a provider returns a result that is not PKIX.
            buildResult = (PKIXCertPathBuilderResult) pathBuilder.build(pathParams);
        } catch (CertPathBuilderException | ClassCastException
                | InvalidAlgorithmParameterException e) {
            throw new CertificateException("Failed to buildX509TrustManager path", e);
        }

        // Paths built by Bouncy Castle are not validated again
        if (!pathBuilder.getProvider().getName().equals(PROVIDER_BOUNCY_CASTLE)) {
            validateCertPath(buildResult.getCertPath(), buildResult.getTrustAnchor());
        }

        return new Result(buildResult);
    }

    /**
     * Java objectification of a result of certificate path validation
     * operation.
     */
    public static class Result {
        /**
         * Holds the builder result; both getters read straight from it.
         */
        private final PKIXCertPathBuilderResult mResult;

        Result(PKIXCertPathBuilderResult result) {
            mResult = result;
        }

        /**
         * Gets the validated certificate path.
         *
         * @return Certificate path.
         */
        public CertPath getCertPath() {
            return mResult.getCertPath();
        }

        /**
         * Gets the trust anchor associated with certificate path.
         *
         * @return Trust anchor.
         */
        public TrustAnchor getTrustAnchor() {
            return mResult.getTrustAnchor();
        }
    }
}
