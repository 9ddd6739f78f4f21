/*
 * Builds the SeverityPolicy chosen by a PolicyType. DEFAULT asks the device's restriction client:
 * when untrusted certificates are allowed, every issue rates WARNING except a TypedWarning of type
 * STATUS_REVOKED, which rates CRITICAL; otherwise every issue rates CRITICAL.
 */
package com.garrobex.security.trustmgr.internal;

import android.content.Context;

import security.restriction.RestrictionClient;
import com.garrobex.security.trustmgr.ValidationSeverity;

public class SeverityPolicies {
    public enum PolicyType {
        DEFAULT
    }

    public static SeverityPolicy create(Context context, PolicyType config) {
        SeverityPolicy result;

        switch (config) {
            case DEFAULT:
                result = createDefault(context);
                break;

            default:
                throw new IllegalArgumentException("Unsupported configuration type " + config);
        }

        return result;
    }

    private static SeverityPolicy createDefault(Context context) {
        SeverityPolicy result;
        RestrictionClient restrictions = RestrictionClient.getInstance(context);
        if (restrictions.isUntrustedCertAllowed()) {
            SeverityMap severityMap = new SeverityMap(ValidationSeverity.WARNING);
            // SeverityMap looks issues up by their exact runtime class, so this entry matches
            // TypedWarning instances but not subclasses.
            severityMap.setSeverity(TypedWarning.class, TypedWarning.WarningType.STATUS_REVOKED, ValidationSeverity.CRITICAL);
            result = severityMap;
        } else {
            result = new SeverityMap(ValidationSeverity.CRITICAL);
        }

        return result;
    }
}
