/*
 * Translates internal issues into the public ValidationWarning.Type: PkixWarning maps by its PKIX
 * kind and TypedWarning by its revocation status, with a generic fallback type whenever no case
 * matches.
 */
package com.garrobex.security.trustmgr.internal;

import com.garrobex.security.trustmgr.ValidationWarning;

public class WarningTypeMapper {
    /**
     * STATUS_UNKNOWN, ERROR and any other status not listed here fall through to CR_UNKNOWN.
     */
    private static ValidationWarning.Type mapCertificateStatus(TypedWarning.WarningType status) {
        switch (status) {
            case STATUS_REVOKED:
                return ValidationWarning.Type.CR_REVOKED;
            case OCSP_NO_CERT_URL:
                return ValidationWarning.Type.CR_UNCONFIGURED;
            case WARNING_SERVER_UNAVAILABLE:
                return ValidationWarning.Type.CR_WARN_SERVER_NOT_AVAILABLE;
        }

        return ValidationWarning.Type.CR_UNKNOWN;
    }

    private static ValidationWarning.Type mapCertificateIssue(TypedWarning issue) {
        return mapCertificateStatus(issue.getType());
    }

    /**
     * The generic WARN and ERROR kinds both end up as PKIX_WARN.
     */
    private static ValidationWarning.Type mapPkixType(PkixWarning.PkixWarningType value) {
        switch (value) {
            case WARN_INVALID_TIME_PERIOD:
                return ValidationWarning.Type.PKIX_TIME_VALIDITY;
            case WARN_INVALID_USAGE:
                return ValidationWarning.Type.PKIX_INVALID_USAGE;
            case WARN_INVALID_NAME:
                return ValidationWarning.Type.PKIX_INVALID_NAME;
            case WARN_UNTRUSTED:
                return ValidationWarning.Type.PKIX_UNTRUSTED;
            case WARN_INVALID_SIGNATURE:
                return ValidationWarning.Type.PKIX_INVALID_SIGNATURE;
        }

        return ValidationWarning.Type.PKIX_WARN;
    }

    private static ValidationWarning.Type mapPkixIssue(PkixWarning issue) {
        return mapPkixType(issue.getType());
    }

    /**
     * Dispatches on the runtime class; an issue that is neither a PkixWarning nor a TypedWarning
     * also maps to PKIX_WARN.
     */
    protected static ValidationWarning.Type toWarningType(ValidationIssue issue) {
        if (issue instanceof PkixWarning) {
            return mapPkixIssue((PkixWarning)issue);
        } else if (issue instanceof TypedWarning) {
            return mapCertificateIssue((TypedWarning)issue);
        }
        return ValidationWarning.Type.PKIX_WARN;
    }
}
