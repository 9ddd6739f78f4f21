/*
 * Helpers for the trust managers: one searches an exception's cause chain for a
 * CertificateValidationException's result. The other reorders a chain so the end-entity
 * certificate comes first and each next certificate issued the one before, then cuts off a
 * trailing self-issued certificate and anything left unlinked.
 */
package com.garrobex.security.trustmgr.jca;

import com.garrobex.security.trustmgr.ValidationResult;

import java.security.cert.X509Certificate;
import java.util.Arrays;

public class BBTrustManagerUtil {

    /**
     * {@hide}
     *
     * @param cause cause to search inside, may be {@code null}.
     *
     * @return the validation result if one was found or {@code null} if one was not found.
     */
    public static ValidationResult getValidationResult(Throwable cause) {
        // Checks the given throwable itself before its causes; null input returns null.
        while (null != cause) {
            if (cause instanceof CertificateValidationException) {
                CertificateValidationException certValidationException =
                    (CertificateValidationException)cause;
                return certValidationException.getValidationResult();
            }
            cause = cause.getCause();
        }
        return null;
    }

    /**
     * {@hide}
     */
    public static X509Certificate[] orderCertificateChain(final X509Certificate[] certificates) {

        /*
         * Sort the certificates... try to find a chain...
         */
        int sortPos = 0;
        X509Certificate[] x509Certificates = certificates;
        // First pass: for each x, finds the issuer of entry x further on and swaps it into x+1. It
        // stops at the first entry with no issuer found, leaving sortPos as the length of the
        // linked prefix.
        for (int x = 0; x < x509Certificates.length; x++) {
            boolean found = false;
            for (int y = x + 1; y < x509Certificates.length; y++) {
                if (x509Certificates[x].getIssuerDN().equals(x509Certificates[y].getSubjectDN())) {
                    if (y != x + 1) {
                        // The caller's array is cloned only before the first change, so it is
                        // never modified.
                        if (x509Certificates == certificates) {
                            x509Certificates = certificates.clone();
                        }
                        X509Certificate temp = x509Certificates[y];
                        x509Certificates[y] = x509Certificates[x + 1];
                        x509Certificates[x + 1] = temp;
                    }
                    found = true;
                    break;
                }
            }
            if (!found) {
                sortPos = x + 1;
                break;
            }
            sortPos = x + 2;
        }

        /*
         * Now pull the end-entity certificate to the front...
         */
        {
            boolean found;
            int y = sortPos;
            // Second pass: while an entry past the prefix was issued by the front certificate, it
            // moves to index 0, the prefix shifts right and grows by one, and the search restarts
            // past it.
            do {
                found = false;
                while (y < x509Certificates.length) {
                    if (x509Certificates[0].getSubjectDN().equals(x509Certificates[y].getIssuerDN())) {
                        if (x509Certificates == certificates) {
                            x509Certificates = certificates.clone();
                        }
                        X509Certificate temp = x509Certificates[y];
                        for (int x = y - 1; x >= 0; --x) {
                            x509Certificates[x + 1] = x509Certificates[x];
                        }
                        x509Certificates[0] = temp;
                        found = true;
                        sortPos++;
                        y = sortPos;
                        break;
                    }
                    y++;
                }
            } while (found);
        }

        /*
         * Drop a self-issued anchor at the end of the chain.
         */
        if (sortPos > 1) {
            if (x509Certificates[sortPos - 1].getIssuerDN()
                    .equals(x509Certificates[sortPos - 1].getSubjectDN())) {
                --sortPos;
            }
        }
        if (sortPos != x509Certificates.length) {
            x509Certificates = Arrays.copyOf(x509Certificates, sortPos);
        }

        return x509Certificates;
    }

}
