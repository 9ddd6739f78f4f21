package com.garrobex.security.trustmgr.x509;

import com.garrobex.security.trustmgr.CertificateUsageType;
import com.garrobex.security.trustmgr.ValidationException;
import com.garrobex.security.trustmgr.internal.ChainVerifier;
import com.garrobex.security.trustmgr.internal.PkixWarning;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Verifier to confirm that an X.509 certificate is valid for use
 * in the specified context.
 */
public class X509CertUsageVerifier implements ChainVerifier
{
    /**
     * Dotted OID strings, compared as-is with the string form returned by getExtendedKeyUsage().
     */
    private static final String EKU_ANY             = "2.5.29.37.0";
    private static final String EKU_SERVER_AUTH     = "1.3.6.1.5.5.7.3.1";
    private static final String EKU_MS_SGC          = "1.3.6.1.4.1.311.10.3.3";
    private static final String EKU_nsSGC           = "2.16.840.1.113730.4.1";
    private static final String EKU_CLIENT_AUTH     = "1.3.6.1.5.5.7.3.2";
    private static final String EKU_EMAIL_PROTECTION= "1.3.6.1.5.5.7.3.4";
    
    /**
     * Indexes into the boolean array returned by getKeyUsage(), following the bit order of the
     * KeyUsage extension.
     */
    private static final int KU_DIGITAL_SIGNATURE = 0;
    private static final int KU_NON_REPUDIATION   = 1;

    /**
     * Keeps at most one warning per type: a warning whose type is already present is merged into
     * the existing one. Example: key usage and extended key usage both failing give one
     * WARN_INVALID_USAGE holding both messages. Null is ignored.
     */
    private void addWarning(List<PkixWarning> list, PkixWarning warning)
    {
        if (warning == null)
            return;
        
        for (PkixWarning warn : list)
        {
            if (warn.getType() == warning.getType())
            {
                warn.addMessages(warning.getMessages());
                return;
            }
        }

        list.add(warning);
    }
    
    /**
     * Verify that the extended key usage of the certificate, if any,
     * is compatible with the expected usage.
     */
    private PkixWarning verifyExtendedKeyUsage(
            CertificateUsageType usage,
            X509Certificate cert) throws ValidationException
    {
        List<String> eku;
        try
        {
            eku = cert.getExtendedKeyUsage();
        }
        catch (CertificateParsingException e)
        {
            throw new ValidationException("Failed to parse certificate", e);
        }

        // No extended key usage extension means no restriction, so no warning.
        if (eku == null)
            return null;
        
        // Depending on the usage, specific purposes may be required.
        Set<String> required = new HashSet<>();

        // The any-purpose OID satisfies every usage below.
        required.add(EKU_ANY);  // Any EKU

        // For SSL_SERVER, any one of server auth or the two SGC purposes is enough.
        switch (usage)
        {
            case SMIME_PEER:
                required.add(EKU_EMAIL_PROTECTION);
                break;

            case SSL_CLIENT:
                required.add(EKU_CLIENT_AUTH);
                break;

            case SSL_SERVER:
                required.add(EKU_SERVER_AUTH);
                required.add(EKU_MS_SGC);
                required.add(EKU_nsSGC);
                break;

            default:
                // Not an EKU-related usage.
                return null;
        }

        // Found if any of the required usages match.
        boolean found = false;
        for (String use : eku)
        {
            // If it has an unrecognized key usage it might be an object id
            // of a purpose defined by another organization.
            if (required.contains(use))
            {
                found = true;
                break;
            }
        }
        
        // Purposes outside the required set are ignored, not flagged. A warning is raised only
        // when none of the required purposes is present.
        if (!found)
        {
            PkixWarning warning = new PkixWarning(PkixWarning.PkixWarningType.WARN_INVALID_USAGE);
            warning.addDebugInfo("Expected extended key usage(s): " + required);
            return warning;
        }

        return null;
    }
    
    private PkixWarning verifyKeyUsage(
            CertificateUsageType usage,
            X509Certificate cert)
    {
        boolean[] ku = cert.getKeyUsage();

        // If there is no key usage defined then the key is
        // essentially compatible with any purpose.  There
        // are also no purposes to check for.
        if (ku == null)
            return null;
        
        // Depending on the usage, specific purposes may be required.
        Set<Integer> required = new HashSet<>();
        
        switch (usage)
        {
            case SMIME_PEER:
            case SSL_CLIENT:
            case SSL_SERVER:
                required.add(KU_DIGITAL_SIGNATURE);
                break;
        
            default:
                // Not a key usage-related use.
                return null;
        }

        PkixWarning warning = null;

        // Check that all the required key purposes are present.
        for (int use : required)
        {
            // A required bit beyond the end of the array produces no warning; only a bit that is
            // present and false counts as missing.
            if (use >= 0 && ku.length > use && ku[use] == false)
            {
                if (warning == null)
                    warning = new PkixWarning(PkixWarning.PkixWarningType.WARN_INVALID_USAGE);

                warning.addDebugInfo("Missing key usage: " + use);
            }
        }

        // Null when every required bit is set.
        return warning;
    }

    @Override
    public List<PkixWarning> verify(CertificateUsageType usage, Certificate certRaw) throws ValidationException
    {
        // Non-X.509 input raises IllegalArgumentException, not ValidationException, so the
        // validators' catch blocks do not turn it into an InternalTrustException.
        if (certRaw instanceof X509Certificate == false)
            throw new IllegalArgumentException(
                "Unsupported certificate type: " + certRaw.getType());
                
        X509Certificate cert = (X509Certificate) certRaw;

        List<PkixWarning> warnings = new ArrayList<>();

        // Key usage is checked first, so on a type clash its warning object is the one kept and
        // the other is merged into it.
        addWarning(warnings, verifyKeyUsage(usage, cert));
        addWarning(warnings, verifyExtendedKeyUsage(usage, cert));

        return warnings;
    }
}
