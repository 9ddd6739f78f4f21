package com.garrobex.security.trustmgr;

import android.util.Log;

import com.garrobex.security.trustmgr.jca.BBTrustManagerUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * PKIX profile designed to store parameters for trust PKIX evaluation parameters.
 */
public class PkixProfile implements Profile {
    private static final String LOG_TAG = "certmgr:trustmgr:" + PkixProfile.class.getSimpleName();

    /**
     * Android keystore type that exposes the platform's installed CA certificates.
     */
    private static final String ANDROID_CA_STORE = "AndroidCAStore";

    private Date mDate;
    /**
     * Defaults to ANY, and the setter maps null to ANY, so the getter never returns null.
     */
    private CertificateUsageType mUsageType = CertificateUsageType.ANY;
    private PeerIdentity mPeerName;
    /**
     * Grows with each add call. The getter returns this same set, not a copy.
     */
    private final Set<Certificate> mCerts = new HashSet<>();
    private KeyStore mTrustStore;
    private KeyStore mIntermediateStore;

    @Override
    public Class<? extends Profile> getType() {
        return PkixProfile.class;
    }

    public void setReferenceDate(Date date) {
        mDate = date;
    }

    /**
     * Returns the time and date on which certificate validation is targeting.
     *
     * @return time and date on which validation is targeting.
     */
    public Date getReferenceDate() {
        return mDate;
    }

    /**
     * Sets purpose intent of the path validation process.
     * <p>
     * This simply indicates the expected use case for the certificate whose path validation is sought after.
     * For example, if the certificate is intended to be used in the context of TLS server side
     * authentication, use {@code CertificateUsageType.SSL_SERVER} as usageType For TLS mutual
     * authentication use {@code CertificateUsageType.SSL_CLIENT}.
     * <p>
     * A null type is stored as {@code CertificateUsageType.ANY}.
     *
     * @param type purpose intent of the path validation process.
     */
    public void setCertificateUsageType(CertificateUsageType type) {
        mUsageType = (type == null) ? CertificateUsageType.ANY : type;
    }

    /**
     * Returns the certificate's usage type of the path validation process.
     *
     * @return the certificate's usage types of the path validation process.
     */
    public CertificateUsageType getCertificateUsageType() {
        return mUsageType;
    }

    public void setPeerIdentity(PeerIdentity peerName) {
        mPeerName = peerName;
    }

    /**
     * Returns the peer identity used to validate the peer certificate.
     *
     * @return peer identity used to validate the peer certificate.
     */
    public PeerIdentity getPeerIdentity() {
        return mPeerName;
    }

    /**
     * Add all certificates to the existing set of intermediate.
     *
     * @param certs set of intermediate certificates to be added.
     */
    public void addIntermediateCertificates(Set<Certificate> certs) {
        // The set ignores certificates equal to ones already held. Passing a null set throws.
        mCerts.addAll(certs);
    }

    /**
     * Returns all intermediate certificates to be used to while doing the path validation.
     *
     * @return all intermediate certificates to be used to while doing the path validation.
     */
    public Set<Certificate> getIntermediateCertificates() {
        // Changes the caller makes to the returned set are seen by this profile.
        return mCerts;
    }

    /**
     * Returns a newly loaded instance of the Android CA trust store.
     *
     * @return the Android CA trust store.
     * @throws CertificateException on error creating the default trust KeyStore instance.
     */
    public KeyStore getDefaultTrustStore() throws CertificateException {
        KeyStore keyStore;
        try {
            keyStore = KeyStore.getInstance(ANDROID_CA_STORE);
            // For this keystore type, loading with a null stream and password fills it from the
            // platform store.
            keyStore.load(null, null);
        } catch (KeyStoreException | NoSuchAlgorithmException | IOException e) {
            // All setup failures surface as a single CertificateException type, with the original
            // kept as the cause.
            throw new CertificateException("Failed to initialize trust store: " + ANDROID_CA_STORE, e);
        }

        return keyStore;
    }

    /**
     * Sets the trust store use to retrieve trust anchor peer certificates.
     *
     * @param trustStore trust store use to retrieve trust anchor peer certificates.
     */
    public void setTrustStore(KeyStore trustStore) {
        mTrustStore = trustStore;
    }

    /**
     * Returns the trust store used for trust anchor peer certificates.
     *
     * @return the trust store used for trust anchor peer certificates.
     */
    public KeyStore getTrustStore() {
        return mTrustStore;
    }

    /**
     * Sets the intermediate store use to retrieve certificates.
     *
     * @param intermediateStore intermediate store use to retrieve certificates.
     */
    public void setIntermediateStore(KeyStore intermediateStore) {
        mIntermediateStore = intermediateStore;
    }

    /**
     * Returns the intermediate store used for certificates.
     *
     * @return the intermediate store used for certificates.
     */
    public KeyStore getIntermediateStore() {
        return mIntermediateStore;
    }


    /**
     * Process a certificate chain to obtain the leaf (aka peer certificate).
     *
     * @param certChain chain of certificates to process.
     * @throws CertificateException on invalid certificates.
     */
    public Certificate processCertificateChain(Set<Certificate> certChain) throws CertificateException {
        // Input validation
        if (certChain == null || certChain.isEmpty()) {
            // Empty sets are rejected too, because chain[0] below needs at least one certificate.
            throw new IllegalArgumentException("Input parameter cannot be null");
        }

        // First, order the certificate chain
        X509Certificate[] chain = new X509Certificate[certChain.size()];
        // Every certificate is collected here. The leaf is removed after ordering and the rest
        // become intermediates.
        Set<Certificate> caCerts = new HashSet<>();
        int index = 0;
        for (Certificate cert : certChain) {
            if (cert instanceof X509Certificate) {
                chain[index] = (X509Certificate) cert;
                caCerts.add(cert);
                index++;
            } else {
                // A single non-X.509 entry fails the whole chain rather than being skipped.
                throw new CertificateException("Unsupported certificate type: " + cert.getType());
            }
        }
        // Index 0 of the ordered array is taken as the leaf in every step below.
        chain = BBTrustManagerUtil.orderCertificateChain(chain);

        // Replaces any previously set peer identity. It becomes null when the leaf has no usable
        // alternative name.
        setPeerIdentity(createPeerIdentity(chain[0]));
        caCerts.remove(chain[0]);
        // Example: a set of leaf, intermediate and root adds the intermediate and root to any
        // intermediates already held.
        addIntermediateCertificates(caCerts);

        return chain[0];
    }

    /**
     * Returns an identity from the first usable email or DNS subject alternative name. Returns
     * null when there is none or parsing fails.
     */
    private PeerIdentity createPeerIdentity(X509Certificate x509Cert) {
        PeerIdentity result = null;
        try {
            // Each entry is a list holding the GeneralName tag first and the value second.
            Collection<List<?>> subjaltnames = x509Cert.getSubjectAlternativeNames();
            if (subjaltnames != null) {
                for (List<?> altname: subjaltnames) {
                    // Entries shorter than two elements, or with a null or non-string value, are
                    // skipped rather than treated as errors.
                    if ((altname != null) && (altname.size() >= 2)) {
                        Integer altType = (Integer)altname.get(0);
                        Object altValue = altname.get(1);
                        if ((altType != null) && (altValue != null) && (altValue instanceof String)) {
                            // Tags 1 (rfc822Name) and 0 (otherName) give an email identity. Tag 2
                            // (dNSName) gives a DNS identity, and tag 6 (uniformResourceIdentifier)
                            // gives a DNS identity from the host part of the URI.
                            switch (altType) {
                                case 1:
                                case 0:
                                    result = new PeerIdentity(PeerIdentity.Type.EMAIL_ADDRESS, (String)altValue);
                                    break;
                                case 6:
                                    try {
                                        String host = new URI((String)altValue).getHost();
                                        if (host != null) {
                                            result = new PeerIdentity(PeerIdentity.Type.DNS, host);
                                        }
                                    } catch (URISyntaxException e) {
                                        // An unparsable URI entry is skipped.
                                    }
                                    break;
                                case 2:
                                    result = new PeerIdentity(PeerIdentity.Type.DNS, (String)altValue);
                                    break;
                            }
                            // Stops at the first match, so the order of the alternative names
                            // decides which identity is used.
                            if (result != null) { break; }   // Found first valid alt name
                        }
                    }
                }
            }
        } catch (CertificateParsingException e) {
            // A parse failure is logged and yields a null identity instead of failing the chain.
            Log.e(LOG_TAG,"[createPeerIdentity] Failed to parse input certificate " + e.getMessage());
        }
        return result;
    }
}
