package com.garrobex.security.trustmgr;

/**
 * Markup profile for receiving proper handles to control validation.
 */
public interface Profile {
    /**
     * Returns the type of this profile.
     *
     * @return The type of this profile.
     */
    Class<? extends Profile> getType();
}
