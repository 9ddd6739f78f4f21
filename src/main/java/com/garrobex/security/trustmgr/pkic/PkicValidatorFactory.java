package com.garrobex.security.trustmgr.pkic;

import com.garrobex.security.trustmgr.Validator;

/**<p>
 * class PkicValidatorFactory
 * <p>
 * This class gives access to the package-private PKI-C validator
 * implementation.  Consider it a factory class for that validator.
 */
public class PkicValidatorFactory
{
    /**
     * This method constructs a default instance of a PKI-C trust validator.
     * 
     * @return the produced PKI-C validator instance.
     */
    public static Validator create()
    {
        // Each call returns a new validator instance.
        return new PkicValidator();
    }
}
