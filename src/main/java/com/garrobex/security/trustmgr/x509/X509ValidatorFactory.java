package com.garrobex.security.trustmgr.x509;

import com.garrobex.security.trustmgr.Validator;

/**<p>
 * class X509ValidatorFactory
 * <p>
 * This class acts as an aggregator for the narrow, locked-down (i.e. package-private)
 * X509 validator implementations.  Consider it a factory class for those validators.
 */
public class X509ValidatorFactory
{
    /**
     * This method constructs a default instance of an X509 certificate usage
     * validator.
     * 
     * @return the produced X509 certificate usage validator instance.
     */
    public static Validator createCertUsageValidator()
    {
        // Each call returns a new validator instance.
        return new X509CertUsageValidator();
    }

    /**
     * This method constructs a default instance of an X509 certificate peer identity
     * validator.
     * 
     * @return the produced X509 peer identity validator instance.
     */
    public static Validator createPeerIdentityValidator()
    {
        // Each call returns a new validator instance; nothing is cached between callers.
        return new X509PeerIdentityValidator();
    }
}
