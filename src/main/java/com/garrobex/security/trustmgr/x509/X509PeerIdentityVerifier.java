package com.garrobex.security.trustmgr.x509;

import com.garrobex.security.trustmgr.PeerIdentity;
import com.garrobex.security.trustmgr.ValidationException;
import com.garrobex.security.trustmgr.internal.CertificateVerifier;
import com.garrobex.security.trustmgr.internal.PkixWarning;

import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.conn.ssl.AbstractVerifier;

import com.google.common.net.InternetDomainName;

/**
 * Verifier to confirm that an X.509 certificate matches a
 * peer identity which must be one of:
 * <ul>
 *  <li>email address
 *  <li>DNS name
 * </ul>
 */
public class X509PeerIdentityVerifier implements CertificateVerifier
{
    /**
     * GeneralName tags as reported by getSubjectAlternativeNames(): 1 is rfc822Name and 2 is
     * dNSName.
     */
    private static final int ALT_NAME_RFC822 = 1;
    private static final int ALT_NAME_DNS = 2;

    /**
     * Check if the wildcard in the name is being applied to
     * a public DNS suffix.
     */
    private PkixWarning checkPublicSuffix(X509Certificate cert)
    {
    	// Only subject CNs are examined, never SANs. The first wildcard CN whose suffix
    	// PasswordCipher accepts and reports as a public suffix yields the warning. A bare "*."
    	// leaves an empty suffix and is skipped.
    	for (String id : getSubjectCommonNames(cert))
    	{
	        // Check for a wildcard CN pattern first.
	        if (!id.startsWith("*."))
	        	continue;
	        
	        String suffix = id.substring(2);
	        if (suffix.isEmpty())
	            continue;
	
	        // Check if this is a recognized public suffix.
	        if (InternetDomainName.isValid(suffix) && InternetDomainName.from(suffix).isPublicSuffix())
	        {
	            PkixWarning warning = new PkixWarning(PkixWarning.PkixWarningType.WARN_INVALID_NAME);
	            warning.addDebugInfo(id + " is a public suffix");
	            return warning;
	        }
    	}
    	
        return null;
    }
    
    /**
     * Get a list of alternative names from the certificate.
     */
    private Set<String> getSubjectAltNames(X509Certificate cert, PeerIdentity.Type type)
            throws CertificateParsingException {
        int altNameType;

        // Only EMAIL_ADDRESS and DNS are supported. Other types throw IllegalArgumentException,
        // which verify does not catch.
        switch (type)
        {
            case EMAIL_ADDRESS:
                altNameType = ALT_NAME_RFC822;
                break;

            case DNS:
                altNameType = ALT_NAME_DNS;
                break;

            default:
                throw new IllegalArgumentException("Unsupported peer type " + type);
        }

        Set<String> altNames = new HashSet<>();
        Collection<List<?>> format;

        // A certificate without the SAN extension yields an empty set, which makes verify fall
        // back to the CNs.
        format = cert.getSubjectAlternativeNames();
        if (format == null)
            return Collections.emptySet();

        // Entries shorter than two elements, or of another name type, are skipped.
        for (List<?> v : format)
        {
            // Each entry must have at least a type and value.
            if (v == null || v.size() < 2)
                continue;

            Integer t = (Integer) v.get(0);
            if (t == null || t != altNameType)
                continue;

            // For rfc822Name and dNSName entries the value is a String.
            String name = (String) v.get(1);
            if (name != null)
                altNames.add(name);
        }

        return altNames;
    }
    
    private List<String> getSubjectCommonNames(X509Certificate cert)
    {
        // Yields an empty list when the subject has no CN.
        String[] ids = AbstractVerifier.getCNs(cert);
        if (ids != null)
        	return Arrays.asList(ids);
        
        return Collections.emptyList();
    }
    
    /**
     * This method matches a presented identity against a reference ID,
     * which may carry a leading wildcard label.
     * 
     * @param presentedId the peer identity presented to the client
     * @param referenceId the reference ID to match
     * 
     * @return true if the names match, false otherwise
     */
    private boolean verifyPeerName(String presentedId, String referenceId)
    {
        // Short-circuit if either name is empty.
        if (presentedId == null || referenceId == null)
        	return false;
        
        // Only the reference is lowercased here; presentedId must already be lowercase, and verify
        // ensures that.
        referenceId = referenceId.toLowerCase(Locale.US);
        if (presentedId.isEmpty() || referenceId.isEmpty())
            return false;
    
        // Check if the presented identity contains a wildcard token.
        if (!referenceId.startsWith("*."))
            return referenceId.equals(presentedId);
    
        // Compare the suffix portion
        if (referenceId.length() - 2 == presentedId.length()
                && referenceId.regionMatches(2, presentedId, 0, presentedId.length()))
            return true;
    
        // Identify the next largest component of the presented ID after
        // the wildcard.
        int dotPos = presentedId.indexOf('.');
        if (dotPos == -1)
            return false;
    
        // See if the name minus the wildcard components compares.  This 
        // is done by skipping past the first DOT and verifying the strings
        // against the length of the reference substring.
        int idx = dotPos + 1;
        int len = presentedId.length() - idx;
        
        if (len != 0 && referenceId.length() - 2 == len
                && referenceId.regionMatches(2, presentedId, idx, len))
            return true;
    
        return false;
    }

    @Override
    public List<PkixWarning> verify(PeerIdentity identity, Certificate certRaw) throws ValidationException
    {
        if (certRaw instanceof X509Certificate == false)
            throw new IllegalArgumentException(
                "Unsupported certificate type: " + certRaw.getType());
                
        X509Certificate cert = (X509Certificate) certRaw;
        
        List<PkixWarning> warnings = new ArrayList<>();

        boolean idOk = false;
        
        // The presented identity is lowercased once here, which verifyPeerName relies on.
        String presentedId = identity.getEncoded().toLowerCase(Locale.US);
        
        Set<String> referenceIds = new HashSet<>();

        try
        {
        	Set<String> altNames = getSubjectAltNames(cert, identity.getType());
	        // SANs of the identity's type take precedence. CNs are consulted only when the
	        // certificate has none of that type, even if it has SANs of another type.
	        if (altNames.size() > 0)
	        {
	            for (String name : altNames)
	            {
	                if (verifyPeerName(presentedId, name))
	                {
	                    idOk = true;
	                    break;
	                }
	            }
	            
	            // All candidate names are kept only for the debug message of the mismatch warning.
	            referenceIds.addAll(altNames);
	        }
	        else
	        {
	        	List<String> ids = getSubjectCommonNames(cert);
	        	
	            for (String id : ids)
	            {
	                if (verifyPeerName(presentedId, id))
	                    idOk = true;
	            }
	
	            referenceIds.addAll(ids);
	        }
        }
        catch (CertificateParsingException e)
        {
            throw new ValidationException("Failed to parse certificate", e);
        }
     
        // A mismatch is reported as a warning, never as an exception.
        if (!idOk)
        {
            PkixWarning warning = new PkixWarning(PkixWarning.PkixWarningType.WARN_INVALID_NAME);
            warning.addDebugInfo("No match found, " +
                "Presented ID = " + presentedId + ", " +
                "Reference IDs = " + referenceIds);
            warnings.add(warning);
        }

        // The public-suffix check runs for every DNS identity, whether or not the name matched, so
        // both name warnings can appear together.
        if (identity.getType().equals(PeerIdentity.Type.DNS))
        {
            PkixWarning warn = checkPublicSuffix(cert);
            if (warn != null)
                warnings.add(warn);
        }

        return warnings;
    }
}
