package com.garrobex.security.secureemail.constants;

/**
 * The encoding type for the messages.
 */
public enum EncodingType {

    /**
     * Clear text.
     */
    NONE(0),

    /**
     * S/MIME encoding format.
     */
    SMIME(1),

    /**
     * PGP encoding format.
     */
    PGP(2);

    /**
     * The value of the encoding type.
     */
    private int mValue;

    /**
     * EncodingType constructor.
     * @param value The value of the encoding type.
     */
    private EncodingType(final int value) {
        mValue = value;
    }

    /**
     * Gets the value of the encoding type.
     * @return The value of this encoding type.
     */
    public int value() {
        // Encoding packs this number into the high 16 bits of its int value.
        return mValue;
    }

    /**
     * Converts from value to encoding type.
     * @param value The value to check.
     * @return The encoding type for the passed in value
     */
    public static EncodingType valueOf(final int value) {
        // Zero and unrecognised values give NONE rather than an exception, so Encoding treats them
        // as PLAIN.
        switch (value) {
            case 1:
              return SMIME;
            case 2:
              return PGP;
            default:
              return NONE;
        }
    }

}
