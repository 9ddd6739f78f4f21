package com.garrobex.security.trustmgr;

/**
 * Defines overall status of validation.
 */
public enum ValidationStatus {
    /**
     * The subject of this result is trusted in all aspects.
     */
    TRUSTED,

    /**
     * A non-critical issue was detected.
     */
    WARNING,

    /**
     * A critical issue was detected.
     */
    CRITICAL
}
