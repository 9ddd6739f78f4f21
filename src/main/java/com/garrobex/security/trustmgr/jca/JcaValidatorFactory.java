package com.garrobex.security.trustmgr.jca;

import com.garrobex.security.trustmgr.Validator;

/**
 * Factory class for creating instances of {@link Validator} backed by
 * Java Cryptography Architecture.
 */
public class JcaValidatorFactory {
    /**
     * Creates a JCA based validator instance.
     *
     * @return Java validator instance.
     */
    public static Validator create() {
        // Each call returns a new validator with PkixProfile registered as its supported profile
        // type.
        return new JcaValidator();
    }
}
