package com.garrobex.security.trustmgr;

import com.garrobex.security.trustmgr.internal.InternalTrustException;

/**
 * Defines a certificate validator interface.
 */
public interface Validator {

    /**
     * Adds the profile to the validator.
     *
     * @param profile The profile for this validator.
     * @throws NullPointerException Thrown if the given Profile is null.
     */
    <P extends Profile> void addProfile(P profile);

    /**
     * Determines whether a certain profile is supported by this Validator.
     *
     * @param profileClass Class of the Profile that is being checked.
     *
     * @throws NullPointerException Thrown if the given class is null.
     */
    boolean supportsProfile(Class<? extends Profile> profileClass);

    /**
     * Validates the certificate chain for its trustworthiness.
     *
     * @param context Validation context holding the data to validate.
     *
     * @return Returns a FutureResult that completes when validation is done.
     *
     * @throws NullPointerException Thrown if the given ValidationContext is null.
     */
    FutureResult<Void> validate(ValidationContext context) throws InternalTrustException;
}
