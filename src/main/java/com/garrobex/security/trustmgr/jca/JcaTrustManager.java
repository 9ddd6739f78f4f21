package com.garrobex.security.trustmgr.jca;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Provides an {@link javax.net.ssl.X509TrustManager} that can be used to perform certificate
 * validation with a Java client (implemented with Java SE). To perform server certificate
 * validation, simply create a {@code JcaTrustManager} and assign it to an
 * {@link javax.net.ssl.SSLContext}. For example:
 *
 * <pre>
 *   SSLContext sslContext = SSLContext.getInstance("TLS");
 *   sslContext.init(null, new TrustManager[] { new JcaTrustManager() }, null);
 *   SSLContext.setDefault(sslContext);
 * </pre>
 *
 * <p>
 * The default behavior is to disable revocation checking. The defaults can be changed if required.
 */
public class JcaTrustManager implements X509TrustManager {

    /**
     * One context is shared by all checks, so setter changes apply to every later validation.
     */
    private final JcaValidationContext mValidationCtx;

    /**
     * Instantiates a new {@code JcaTrustManager}.
     *
     * @see JcaValidationContext
     */
    public JcaTrustManager() {
        mValidationCtx = new JcaValidationContext();
        // Revocation checking stays off until enableRevocationCheck(true) is called.
        mValidationCtx.enableRevocationCheck(false);
    }

    /**
     * {@hide}
     *
     * @param chain the certificate chain to check for validity
     * @throws CertificateException if the certificate chain could not be validated
     */
    private void checkTrusted(final X509Certificate[] chain) throws CertificateException {
        if (chain == null)
            throw new IllegalArgumentException("chain == null");
        if (chain.length < 1)
            throw new IllegalArgumentException("chain is empty");

        // The caller's array is never modified. Ordering may drop certificates that do not link
        // into the chain, as well as a trailing self-issued root.
        X509Certificate[] orderedChain = BBTrustManagerUtil.orderCertificateChain(chain);
        X509Certificate target = orderedChain[0];
        // Empty when the ordered chain holds only the target.
        X509Certificate[] intermediates = Arrays.copyOfRange(orderedChain, 1, orderedChain.length);

        mValidationCtx.validate(target, intermediates);
    }

    /**
     * This function attempts to check if the chain contains a valid certificate chain.
     *
     * @param chain the certificate chain to check for validity
     * @param authType the key algorithm used
     * @throws CertificateException if the certificate chain could not be validated
     */
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        // Client and server chains get the same check; authType is ignored.
        checkTrusted(chain);
    }

    /**
     * This function attempts to check if the chain contains a valid certificate chain.
     *
     * @param chain the certificate chain to check for validity
     * @param authType the key algorithm used
     * @throws CertificateException if the certificate chain could not be validated
     */
    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        checkTrusted(chain);
    }

    /**
     * Use this method to determine whether or not to check revocation.
     *
     * @param flag Use a value of {@code true} to enable revocation checking and {@code false} to
     *            disable it.
     */
    public void enableRevocationCheck(boolean flag) {
        mValidationCtx.enableRevocationCheck(flag);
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
        // Any failure to read the store, whether a KeyStoreException or a CertificateException
        // from getTrustStore, yields an empty array rather than an exception.
        try {
            List<X509Certificate> certificateList = new ArrayList<X509Certificate>();

            KeyStore trustStore = mValidationCtx.getTrustStore();
            Enumeration<String> aliasEnum = trustStore.aliases();
            while (aliasEnum.hasMoreElements()) {
                String alias = aliasEnum.nextElement();
                X509Certificate cert = (X509Certificate) trustStore.getCertificate(alias);
                if (cert != null)
                    certificateList.add(cert);
            }
            return certificateList.toArray(new X509Certificate[certificateList.size()]);
        } catch (KeyStoreException e) {
            // fall through to the empty result
        } catch (CertificateException e) {
            // fall through to the empty result
        }
        return new X509Certificate[0];
    }

    /**
     * Sets the name of the provider to be used. The {@code provider} string should be the name
     * of a provider available to the application.
     *
     * @param provider The name of a provider available to the client
     */
    public void setProvider(String provider) {
        // The name is passed through unchecked and affects later validations.
        mValidationCtx.setProvider(provider);
    }

    /**
     * Updates the trust manager with the given date for the next certificate validation.
     *
     * @param date The date must be within the date range defined by the certificate's notBefore
     *      and notAfter time stamps to avoid validation errors due to expired or not yet valid
     *      certificate.
     */
    public void setReferenceDate(Date date) {
        // Applies to validations after this call; earlier results are unaffected.
        mValidationCtx.setReferenceDate(date);
    }
}
