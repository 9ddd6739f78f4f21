package com.garrobex.security.trustmgr.x509;

import com.garrobex.security.trustmgr.CertificateUsageType;
import com.garrobex.security.trustmgr.FutureResult;
import com.garrobex.security.trustmgr.PkixProfile;
import com.garrobex.security.trustmgr.ValidationContext;
import com.garrobex.security.trustmgr.ValidationException;
import com.garrobex.security.trustmgr.internal.AbstractValidator;
import com.garrobex.security.trustmgr.internal.ImmediateFutureResult;
import com.garrobex.security.trustmgr.internal.InternalTrustException;
import com.garrobex.security.trustmgr.internal.PkixWarning;
import com.garrobex.security.trustmgr.internal.ProfileResultMap;
import com.garrobex.security.trustmgr.internal.ValidationResults;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.List;

/**<p>
 * class X509CertUsageValidator
 * <p>
 * An {@link Validator appliation validator implementation} used to enforce a
 * non-empty {@link Profile profile} of type {@link PkixProfile}.  This validator
 * verifies that the specified {@link CertificateUsageType certificate use type}
 * constraints are met by the certificate being validated.
 */
class X509CertUsageValidator extends AbstractValidator
{    
    /**
     * Declares PkixProfile as the profile type this validator handles.
     */
    X509CertUsageValidator()
    {
        addSupportedProfileType(PkixProfile.class);
    }
    
    /**
     * This method will verify that the certificate used to validate the chain
     * of trust meets the constrains set out by the supplied
     * {@link PkixProfile certificate usage type}.
     * 
     * @param context the validation context.
     */
    private void verifyCertificateUsage(ValidationContext context) throws ValidationException
    {
        PkixProfile profile = getProfile(PkixProfile.class);
        
        // Application review is not requested
        if (profile == null)
            return;
        
        CertificateUsageType certUseType = profile.getCertificateUsageType();
        
        // Usage validation is not requested
        if (certUseType == null)
            return;
        
        // For lenient implementations return in case of invalid data or objects (validation state)
        Certificate certRaw = context.get(ValidationContext.CERT);
        
        // A missing or non-X.509 certificate is accepted silently here, whereas the PKI-C
        // validator rejects it.
        if (certRaw instanceof X509Certificate == false)
            return;

        X509Certificate cert = (X509Certificate) certRaw;
        
        // The verifier throws IllegalArgumentException for non-X.509 input; the instanceof check
        // above keeps that from happening.
        X509CertUsageVerifier verifier = new X509CertUsageVerifier();

        List<PkixWarning> warns = verifier.verify(certUseType, cert);

        // Each warning is recorded both against the certificate and as a path issue, so usage
        // problems show up at both levels.
        if (warns.size() > 0)
        {
            ValidationResults results = new ValidationResults();
            for (PkixWarning warn : warns) {
                results.addCertIssue(cert, warn);
                results.addPathIssue(warn);
            }

            // Return the warnings
            ProfileResultMap warningMap =
                    context.get(ValidationContext.WARNINGS);

            // Usage mismatches are only recorded as warnings. Only a ValidationException, raised
            // when the certificate cannot be parsed, fails validation.
            warningMap.addResult(PkixProfile.class, results);
        }
    }

    @Override
    public FutureResult<Void> validate(ValidationContext context) throws InternalTrustException
    {
        try
        {
            // Runs synchronously, so the returned future is already complete.
            verifyCertificateUsage(context);
            return new ImmediateFutureResult<>(null);
        }
        catch (ValidationException e)
        {
            throw new InternalTrustException("Certificate usage validation failed", e);
        }
    }
}
