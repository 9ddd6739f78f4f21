package app.eas.command;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;

public final class CertValidationParser {

    /**
     * Parses a bundle and returns a set of options.
     */
    static CertOptions parseCertOptions(final Bundle args) {
        // Keys that are absent leave the defaults: checkCrl false, certificate and
        // certificateChain null.
        final CertOptions result = new CertOptions();
        // Should we also check for revoked certs via CRLs?
        if (args.containsKey("validateCertCheckCRL")) {
            result.checkCrl = true;
        }

        // Server's certificate
        if (args.containsKey("validateCertCertificate")) {
            result.certificate = args.getString("validateCertCertificate");
        }

        // The server's certificate chain, separated by ';'
        if (args.containsKey("validateCertCertificateChain")) {
            // Copying into an ArrayList makes the list growable, unlike the fixed-size
            // Arrays.asList view. An empty string gives an empty list.
            result.certificateChain = new ArrayList<String>(Arrays.asList(TextUtils
                    .split(args.getString("validateCertCertificateChain"), ";")));
        }
        return result;
    }

    public static class CertOptions {
        /** Whether or not CRLs should be checked. */
        public boolean checkCrl;

        /** The server certificate. */
        public String certificate;

        /** The server certificate chain. */
        public ArrayList<String> certificateChain;
    }
}
