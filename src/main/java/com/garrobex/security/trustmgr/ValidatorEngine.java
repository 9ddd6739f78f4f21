package com.garrobex.security.trustmgr;

import java.security.cert.Certificate;

/**
 * Top-level Validator Engine interface. Used to engage with the entire trust subsystem.
 * <pre>
 * {@code
 * ValidatorEngine ve = ValidatorEngineFactory.getInstance(context).createDefaultValidatorEngine();
 * FutureResult<ValidationResult> future = ve.validate(certificate);
 * ValidationResult result = future.get();
 * }
 * </pre>
 */
public interface ValidatorEngine {

    /**
     * Adds a Validator to the Engine.
     *
     * @param validator Validator instance to add to the Engine.
     * @param followChain If true, Validators are executed sequentially based on the order they
     *                    are added
     *                    (first added first executed, and so on). If false they are executed in
     *                    parallel based on availability of thread resources.
     *
     * @throws NullPointerException Thrown if the given validator is null.
     */
    void addValidator(Validator validator, boolean followChain);

    /**
     * Adds a profile to the Engine.
     *
     * @param profile Profile instance to be added to the Engine.
     *
     * @throws NullPointerException Thrown if the given profile is null.
     */
    void addProfile(Profile profile);

    /**
     * Returns the configuration instance for the specified profile.
     *
     * @param profileClass Class of the profile.
     * @param <P>          Type of the profile.
     *
     * @return The configuration instance for the profile if exists.
     *
     * @throws NullPointerException Thrown if the given profile class is null.
     */
    <P extends Profile> P getProfile(Class<P> profileClass);

    /**
     * Removes the profile from the Engine if exists.
     *
     * @param profileClass Class of the profile to be removed
     *
     * @throws NullPointerException Thrown if the given profile class is null.
     */
    void removeProfile(Class<? extends Profile> profileClass);

    /**
     * Validates the given certificate.
     *
     * @param certificate Certificate to validate.
     *
     * @return Returns a FutureResult holding the ValidationResult for the certificate.
     *
     * @throws NullPointerException Thrown if the given certificate is null.
     */
    FutureResult<ValidationResult> validate(Certificate certificate);
}
