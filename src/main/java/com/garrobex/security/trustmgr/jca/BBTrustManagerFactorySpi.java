package com.garrobex.security.trustmgr.jca;

import com.garrobex.security.trustmgr.PkixProfile;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;

import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactorySpi;

/**
 * This class is instantiated by the {@link javax.net.ssl.TrustManagerFactory} when
 * using {@link BBTrustManagerProvider} as a JCA provider. If no trust store is provided,
 * the default trust store of {@link PkixProfile} is used. Use of optional parameters is not
 * supported. Only the X.509 algorithm ("PKIX" in JCA parlance) is supported.
 * <p>
 * Trust managers created by this class have no {@link BBTrustManagerHandler}, so any result
 * other than {@link com.garrobex.security.trustmgr.ValidationResult.Status#TRUSTED} results in
 * connection failure.
 */
public class BBTrustManagerFactorySpi extends TrustManagerFactorySpi {

    /**
     * Stays null until engineInit runs; building with a null store throws
     * IllegalArgumentException.
     */
    private KeyStore mTrustStore;

    /**
     * {@inheritDoc}
     *
     * @see javax.net.ssl.TrustManagerFactorySpi#engineGetTrustManagers()
     */
    @Override
    protected TrustManager[] engineGetTrustManagers() {
        // Every call returns a new single-element array holding a new manager, and all of them
        // share the same KeyStore.
        TrustManager[] trustManagers = new TrustManager[1];
        // No handler, Context, timeout or identity is set, so the Context comes from reflection
        // and WARNING results fail.
        BBTrustManagerBuilder builder = new BBTrustManagerBuilder(mTrustStore);
        trustManagers[0] = builder.buildX509TrustManager();
        return trustManagers;
    }

    /**
     * {@inheritDoc}
     *
     * @see javax.net.ssl.TrustManagerFactorySpi#engineInit(java.security.KeyStore)
     */
    @Override
    protected void engineInit(KeyStore store) throws KeyStoreException {
        // A null store selects the PkixProfile default; a CertificateException while loading it is
        // rethrown as the KeyStoreException this SPI method declares.
        if (null == store) {
            try {
                store = new PkixProfile().getDefaultTrustStore();
            } catch (CertificateException e) {
                throw new KeyStoreException("Failed to initialize default trust store", e);
            }
        }
        mTrustStore = store;
    }

    /**
     * {@inheritDoc}
     *
     * @see javax.net.ssl.TrustManagerFactorySpi#engineInit(javax.net.ssl.ManagerFactoryParameters)
     */
    @Override
    protected void engineInit(ManagerFactoryParameters managerFactoryParameters)
            throws InvalidAlgorithmParameterException {
        // Parameters are always rejected, so only the KeyStore form of init works.
        throw new InvalidAlgorithmParameterException("ManagerFactoryParameters not supported");
    }
}
