package com.garrobex.security.secureemail.constants;

/**
 * Message encoding output formats.
 */
public enum SigningType {

    /**
     * Message is a signed encoding object.
     */
    OPAQUE_SIGNED(0),

    /**
     * Message is sent cleartext separate from the signature blob.
     */
    CLEAR_SIGNED(1);

    /**
     * The value of the enum type
     */
    private int mValue;

    /**
     * SigningType constructor.
     * @param value The value of the signingType type.
     */
    private SigningType(final int value) {
        mValue = value;
    }

    /**
     * Gets the value of the signingType type.
     * @return The value of this signingType type.
     */
    public int value() {
        return mValue;
    }

    /**
     * Converts the int value to the signingType.
     * @param value The value of the signing format.
     * @return The signing format type that has the specified value.
     */
    public static SigningType valueOf(final int value) {
        // Only 1 maps to CLEAR_SIGNED. 0 and every other value, including unknown ones, give
        // OPAQUE_SIGNED, so this never returns an unknown result.
        switch (value) {
            case 1:
              return CLEAR_SIGNED;
            default:
              return OPAQUE_SIGNED;
        }
    }

}
