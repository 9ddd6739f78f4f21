/*
 * Rates certificate validation warnings on a scale of 0 to 3, where 0 means undecided.
 * getHighestSeverity gives most warning types a fixed level. For PKIX_WARN it calls
 * severityFromPkiCodes, which parses the numeric PKI-C code in each debug entry and looks it up in
 * the shared static table. Evaluation stops as soon as the running level is 0 or 3.
 */
package app.ssl;

import app.common.AppLogger;

import com.garrobex.security.trustmgr.ValidationWarning;
import com.garrobex.security.trustmgr.ValidationWarnings;

import java.util.HashMap;
import java.util.List;

/**
 * A class to decide severity of certificate issues
 */
public class CertWarningSeverity {

    /**
     * Shared by every instance and publicly mutable, so any change alters all ratings; a code
     * absent from this table makes severityFromPkiCodes return 0.
     */
    public static final HashMap<Integer, Integer> pkiCodeSeverity;
    static {
        pkiCodeSeverity = new HashMap<Integer, Integer>();
        pkiCodeSeverity.put(0x000001, 1);
        pkiCodeSeverity.put(0x000002, 1);
        pkiCodeSeverity.put(0x000004, 2);
        pkiCodeSeverity.put(0x000008, 2);
        pkiCodeSeverity.put(0x000010, 2);
        pkiCodeSeverity.put(0x000020, 1);
        pkiCodeSeverity.put(0x000040, 2);
        pkiCodeSeverity.put(0x000080, 3);
        pkiCodeSeverity.put(0x000100, 2);
        pkiCodeSeverity.put(0x000200, 2);
        pkiCodeSeverity.put(0x000400, 3);
        pkiCodeSeverity.put(0x001000, 1);
        pkiCodeSeverity.put(0x002000, 2);
        pkiCodeSeverity.put(0x004000, 2);
        pkiCodeSeverity.put(0x008000, 1);
        pkiCodeSeverity.put(0x010000, 2);
        pkiCodeSeverity.put(0x020000, 3);
    }

    private ValidationWarnings warnings;

    public CertWarningSeverity(ValidationWarnings warnings) {
        this.warnings = warnings;
    }

    /**
     * Decide on the severity level of a ValidationWarnings object
     * Current policies are:
     *   PKIX_UNTRUSTED, PKIX_INVALID_NAME, PKIX_TIME_VALIDITY or PKIX_INVALID_USAGE - 2
     *   PKIX_INVALID_SIGNATURE or CR_REVOKED - 3
     *   PKIX_WARN - decided from the PKI-C codes
     *   Others - Undecided (0), which stops the evaluation
     *
     * @return highest severity level
     */
    public int getHighestSeverity() {
        int highestSeverity = 0;

        if (warnings == null) {
            AppLogger.error("CertValidationUtils", "Invalid ValidationWarnings");
            return highestSeverity;
        }

        for (ValidationWarning cve : warnings) {
            AppLogger.warn("CertValidationUtils", "ValidationWarning type: %s", cve.getType());
            switch (cve.getType()) {
                case PKIX_INVALID_SIGNATURE:
                case CR_REVOKED:
                    highestSeverity = 3;
                    break;
                case PKIX_UNTRUSTED:
                case PKIX_INVALID_NAME:
                case PKIX_TIME_VALIDITY:
                case PKIX_INVALID_USAGE:
                    // Assigning instead of taking the maximum cannot lower a 3, because the loop
                    // has already ended once 3 is reached.
                    highestSeverity = 2;
                    break;
                case PKIX_WARN:
                    int pkiSeverity = severityFromPkiCodes(cve.getDebugInfo());
                    // A 0 from the PKI-C codes resets the result to 0 even after earlier warnings
                    // scored 2, and the check below then ends the loop.
                    highestSeverity = pkiSeverity == 0 ? 0 : Math.max(highestSeverity, pkiSeverity);
                    break;
                default:
                    break;
            }
            // The check runs after every warning, so if the first warning has an unlisted type the
            // level is still 0 and no later warning is looked at.
            if (highestSeverity == 0 || highestSeverity == 3) {
                break;
            }
        }
        AppLogger.info("CertValidationUtils", "Highest severity level %d", highestSeverity);

        return highestSeverity;
    }

    /**
     *  Decide severity from PKI-C codes inside PKIX_WARN
     *
     * @param pkicodes PKI-C codes
     * @return Severity level
     */
    public int severityFromPkiCodes(List<String> pkicodes) {
        int maxSeverityLevel = 0;
        int sev;

        // An empty list gives 0, which the caller treats as undecided and stops on.
        if (pkicodes.isEmpty()) {
            return 0;
        }

        for (String debugInfo: pkicodes) {
            if (!debugInfo.contains("PKI-C warning")) {
                AppLogger.error("CertValidationUtils", "PKI-C info unavailable");
                return 0;
            }

            // Splitting only at the first colon keeps the whole code part, so "PKI-C warning:
            // 0x000080" gives " 0x000080" in the second element.
            String [] pkiCErrorCode  = debugInfo.split(":", 2);

            if (pkiCErrorCode [1].trim().length() == 0) {
                AppLogger.error("CertValidationUtils", "Empty PKI-C tag");
                return 0;
            }

            AppLogger.info("CertValidationUtils", "Pki-C Error; %s", pkiCErrorCode[1]);

            try {
                // Integer.decode accepts a 0x prefix, so "0x000080" becomes 128 and maps to level
                // 3; plain decimal strings decode as well.
                Integer pkicCode = Integer.decode(pkiCErrorCode[1].trim());

                Integer severity = pkiCodeSeverity.get(pkicCode);

                if (severity != null) {
                    AppLogger.info("CertValidationUtils", "Pki-C Error Severity; %d", severity);
                    if (severity.intValue() > maxSeverityLevel) {
                        maxSeverityLevel = severity.intValue();
                    }
                } else {
                    AppLogger.warn("CertValidationUtils", "Couldn't find severity for %d", Integer.decode(pkiCErrorCode[1].trim()));
                    return 0;
                }
            }
            catch (NumberFormatException e) {
                AppLogger.error("CertValidationUtils", "PKI-C error code bad format");
                // A malformed code zeroes the running maximum but the loop continues, so a later
                // valid entry can raise it again.
                maxSeverityLevel = 0;
            }

            // 3 is the highest level in the table, so later entries cannot change the result.
            if (maxSeverityLevel == 3) {
                break;
            }
        }

        sev = maxSeverityLevel;
        return sev;
    }


}
