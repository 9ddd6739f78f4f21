package com.garrobex.security.secureemail.constants;

/**
 * Outcome of checking a message signature.
 */
public enum SignatureStatus {
    UNKNOWN(0),
    VERIFY_SUCCESS(1),
    VERIFY_FAILURE(2);

    private final int mValue;

    private SignatureStatus(final int value) {
        mValue = value;
    }

    public int value() {
        return mValue;
    }
}
