/*
 * Validates one certificate against the device's system CA store and turns the outcome into a
 * status result. evaluate loads the AndroidCAStore key store and parses the certificate bytes held
 * by the parent class. It then has buildCertPath chain that certificate up to a self-issued
 * certificate from the same store, and runs a PKIX validator over the chain with the store's
 * entries as trust anchors. Success and each recognised validator failure reason map to fixed
 * result values, and every caught setup or parsing failure falls back to the unknown status.
 */
package com.garrobex.security.secureemail.provider.certificate;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import app.certificate.CertificateStatus;
import common.AppLogger;
import app.renlefen.SecureEmailHelper;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.CertStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXParameters;
import java.security.cert.PKIXReason;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;

/**
 * Checks a certificate against the Android system CA store and maps the outcome to a
 * CertificateStatusResult.
 */
class AndroidCaValidator extends CertificateStatusChecker {

    AndroidCaValidator(final Context context, final byte[] certBytes, final String email) {
        super(context, certBytes, email);
    }

    /**
     * Walks upward from certToValidate. Each round adds the current certificate, looks up store
     * certificates whose subject equals its issuer, and takes the first one whose public key
     * verifies its signature. A self-issued issuer is appended and ends the walk; otherwise it
     * becomes the next certificate. For leaf, intermediate and root this gives [leaf,
     * intermediate, root]. If a round finds no verifying issuer, the list is emptied and an empty
     * CertPath is returned.
     */
    private CertPath buildCertPath(final KeyStore keyStore, X509Certificate certToValidate)
            throws KeyStoreException, CertStoreException, NoSuchAlgorithmException,
            InvalidAlgorithmParameterException, CertificateException {

        final ArrayList<X509Certificate> path = new ArrayList<>();
        final X509CertSelector certSelect = new X509CertSelector();
        final Collection<X509Certificate> certificateList = new ArrayList<>();

        // copy certs in keystore to list without copying keystore
        final Enumeration<String> aliases = keyStore.aliases();

        while (aliases.hasMoreElements()) {
            final String alias = aliases.nextElement();
            final X509Certificate x509Certificate = (X509Certificate) keyStore.getCertificate(alias);
            if (x509Certificate != null) {
                certificateList.add(x509Certificate);
            }
        }

        boolean looping = true;

        // The store's certificates are wrapped in a collection CertStore so the selector can
        // search them by subject.
        final CollectionCertStoreParameters collectionCertStoreParameters =
                new CollectionCertStoreParameters(certificateList);
        final CertStore intermediateCerts = CertStore
                .getInstance("Collection", collectionCertStoreParameters);

        while (looping) {
            path.add(certToValidate);
            AppLogger.debug("SecureEmail", "Added to buildCertPath: %s",
                    certToValidate.getSubjectX500Principal());

            // The selector is reused, and setting the subject each round replaces the previous
            // criterion.
            certSelect.setSubject(certToValidate.getIssuerX500Principal());
            final Collection<? extends Certificate> collection =
                    intermediateCerts.getCertificates(certSelect);

            boolean found = false;
            for (final Certificate next : collection) {

                final X509Certificate nextCandidate = (X509Certificate) next;
                try {
                    // verify throws when this candidate's key does not match the signature, so the
                    // catch moves on to the next candidate with the same subject.
                    certToValidate.verify(nextCandidate.getPublicKey()); // signature is verified
                    found = true;
                    // A certificate whose issuer equals its own subject is taken as the root and
                    // ends the chain.
                    if (nextCandidate.getIssuerX500Principal()
                            .equals(nextCandidate.getSubjectX500Principal())) { // cert is a trusted CA
                        path.add(nextCandidate);
                        looping = false;
                    } else {
                        certToValidate = nextCandidate;
                    }
                    break;
                } catch (final Exception e) {
                    AppLogger.warn("SecureEmail",
                            "Signature verification failed: %s", e.getMessage());
                }
            }

            if (!found) {
                // no issuer found, the path cannot be built
                path.clear();
                looping = false;
            }
        }

        AppLogger.info("SecureEmail", "buildCertPath size: %d", path.size());

        final CertificateFactory factory = CertificateFactory.getInstance("X.509");
        return factory.generateCertPath(path);
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    protected CertificateStatusResult evaluate() {

        // A CertPathValidatorException reason not mapped below, such as a bad signature or no
        // trust anchor, gives UNKNOWN.
        CertificateStatusResult result = null;
        try {
            final KeyStore keyStore = KeyStore.getInstance("AndroidCAStore");
            // The system store is loaded with no stream and no password.
            keyStore.load(null, null);

            // get certificate from byte array
            final X509Certificate certToValidate = parseCertificate(certificateData);

            // build cert path from Android store, need to do this for validation
            final CertPath certPath = buildCertPath(keyStore, certToValidate);

            // The store's trusted entries become the trust anchors; a store with none throws
            // InvalidAlgorithmParameterException, which the last catch turns into UNKNOWN.
            final PKIXParameters parameters = new PKIXParameters(keyStore);

            CertPathValidator certPathValidator = null;

            // In this branch the validator comes from a named provider, and revocation checking
            // keeps the PKIXParameters default, which is enabled. Only here can the revocation
            // reasons below arise. A missing provider raises NoSuchProviderException, which is
            // caught below.
            if (SecureEmailHelper.isNiapEnabled()) {

                certPathValidator =
                        CertPathValidator.getInstance("PKIX", "BBCertPathValidatorProvider");

            } else {

                // revocation is not checked here
                certPathValidator = CertPathValidator.getInstance("PKIX");
                parameters.setRevocationEnabled(false);
            }

            // Certification path verification
            certPathValidator.validate(certPath, parameters);

            AppLogger.info("SecureEmail", "Validate passed for " + email);

            result = new CertificateStatusResult(1, 1,
                    CertificateStatus.CERTIFICATE_STATUS_GOOD);

        } catch (final CertPathValidatorException ex) {

            // The reason is compared by identity against constants of BasicReason and PKIXReason,
            // which both implement Reason.
            final CertPathValidatorException.Reason reason = ex.getReason();

            AppLogger.warn("SecureEmail",
                    "Validate failed for " + email + ", reason: " + reason.toString());

            if (reason == CertPathValidatorException.BasicReason.REVOKED) {
                result = new CertificateStatusResult(2, 8,
                        CertificateStatus.CERTIFICATE_STATUS_CRITICAL);
            } else if (reason == CertPathValidatorException.BasicReason.UNDETERMINED_REVOCATION_STATUS) {
                result = new CertificateStatusResult(4, 8,
                        CertificateStatus.CERTIFICATE_STATUS_UNKNOWN);
            } else if (reason == CertPathValidatorException.BasicReason.EXPIRED
                    || reason == CertPathValidatorException.BasicReason.NOT_YET_VALID) {
                result = new CertificateStatusResult(1, 2,
                        CertificateStatus.CERTIFICATE_STATUS_WARNING);
            } else if (reason == PKIXReason.INVALID_POLICY) {
                result = new CertificateStatusResult(1, 1,
                        CertificateStatus.CERTIFICATE_STATUS_CRITICAL);
            } else {
                result = new CertificateStatusResult(4, 8,
                        CertificateStatus.CERTIFICATE_STATUS_UNKNOWN);
            }

        } catch (final CertificateException | CertStoreException | KeyStoreException |
                IOException | NoSuchProviderException | NoSuchAlgorithmException |
                InvalidAlgorithmParameterException e) {

            // Key store, provider, parsing and path-building failures all end with the same (4, 8,
            // UNKNOWN) result as an unmapped validator reason.
            AppLogger.warn("SecureEmail", "Failed to validate cert: %s, %s",
                    e.getClass().getSimpleName(), e.getMessage());

            result = new CertificateStatusResult(4, 8,
                    CertificateStatus.CERTIFICATE_STATUS_UNKNOWN);
        }

        // Every caught branch and the success path assign result, so it is non-null here;
        // unchecked exceptions propagate to the caller.
        return result;
    }
}
