package com.garrobex.security.trustmgr.x509;

import com.garrobex.security.trustmgr.FutureResult;
import com.garrobex.security.trustmgr.PeerIdentity;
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
 * class X509PeerIdentityValidator
 * <p>
 * An {@link Validator appliation validator implementation} used to enforce a
 * non-empty {@link Profile profile} of type {@link PkixProfile}.  This validator
 * verifies that there is a match between the certificate being validated and the
 * {@link PeerIdentity} provided in the {@link PkixProfile PKIX profile}.
 * 
 * @see X509PeerIdentityVerifier
 */
class X509PeerIdentityValidator extends AbstractValidator
{    
    /**
     * Declares PkixProfile as the profile type this validator handles.
     */
    X509PeerIdentityValidator()
    {
        addSupportedProfileType(PkixProfile.class);
    }

    /**
     * This method provides the internal implementation of the validator. It will
     * verify the peer identity using the {@link X509PeerIdentityVerifier}.
     * 
     * @param context the incoming validation context used to extract the certificate
     *      used for validation, and the PKIX profile.
     */
    private void verifyPeerIdentity(ValidationContext context) throws ValidationException
    {
        PkixProfile profile = getProfile(PkixProfile.class);
        
        // Application review is not requested
        if (profile == null)
            return;
      
        // For lenient implementations return in case of invalid data or objects
        Certificate certRaw = context.get(ValidationContext.CERT);
        
        // A missing or non-X.509 certificate is accepted silently here rather than failing
        // validation.
        if (certRaw instanceof X509Certificate == false)
            return;

        X509Certificate cert = (X509Certificate) certRaw;
        
        PeerIdentity identity = profile.getPeerIdentity();
        
        // No peer identity in the profile means there is nothing to match, so no warning is
        // raised.
        if (identity == null)
            return;

        X509PeerIdentityVerifier verifier = new X509PeerIdentityVerifier();

        List<PkixWarning> warns = verifier.verify(identity, cert);
        
        // Verifier warnings are recorded at both the certificate and the path level.
        if (warns.size() > 0)
        {
            ValidationResults results = new ValidationResults();
            results.addCertIssues(cert, warns);
            results.addPathIssues(warns);

            // Return the warnings
            ProfileResultMap warningMap =
                    context.get(ValidationContext.WARNINGS);

            // A name mismatch is only recorded. Only a certificate parse failure fails validation.
            warningMap.addResult(PkixProfile.class, results);
        }
    }

    @Override
    public FutureResult<Void> validate(ValidationContext context) throws InternalTrustException
    {
        try
        {
            // Runs synchronously, so the returned future is already complete.
            verifyPeerIdentity(context);
            return new ImmediateFutureResult<>(null);
        }
        catch (ValidationException e)
        {
            throw new InternalTrustException("Peer identity validation failed", e);
        }
    }
}
