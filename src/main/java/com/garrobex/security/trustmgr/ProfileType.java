/*
 * Maps each profile kind to its class and creates a new profile reflectively.
 */
package com.garrobex.security.trustmgr;

public enum ProfileType {
    PKIX(PkixProfile.class),
    BLACKLIST(BlacklistProfile.class),
    CRL(CrlProfile.class),
    OCSP(OcspProfile.class);

    private final Class<Profile> profileClass;

    private ProfileType(Class profileClass) {
        this.profileClass = profileClass;
    }

    public Profile buildProfile() throws InstantiationException, IllegalAccessException {
        // Needs a public no-argument constructor; otherwise this throws.
        return profileClass.newInstance();
    }
}
