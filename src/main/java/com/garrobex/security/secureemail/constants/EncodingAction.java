package com.garrobex.security.secureemail.constants;

/**
 * Values for all of the encoding actions.
 */
public enum EncodingAction {

    /**
     * No encoding action.
     */
    NONE(0),

    /**
     * Sign the requested content.
     */
    SIGN(1),

    /**
     * Encrypt the requested content.
     */
    ENCRYPT(2),

    /**
     * Sign and encrypt the requested content.
     */
    SIGN_ENCRYPT(SIGN.value() | ENCRYPT.value());

    /**
     * The value of the encoding action.
     */
    private int mValue;

    /**
     * EncodingAction constructor.
     * @param value The value of the encoding action.
     */
    private EncodingAction(final int value) {
        // SIGN_ENCRYPT reads SIGN and ENCRYPT in its constructor argument, so it must stay
        // declared after both.
        mValue = value;
    }

    /**
     * Determines if the encoding action involves encryption or not.
     * @return True if the encoding action is encryption or encryption and signing.
     */
    public boolean isEncrypted() {
        // Actions are bit flags: SIGN is 1, ENCRYPT is 2 and SIGN_ENCRYPT is 1 | 2 = 3. This
        // method tests the bit with value 2, and isSigned tests the bit with value 1.
        return (value() & ENCRYPT.value()) != 0;
    }

    /**
     * Determines if the encoding action involves signing or not.
     * @return True if the encoding action is signing or encryption and signing.
     */
    public boolean isSigned() {
        return (value() & SIGN.value()) != 0;
    }

    /**
     * Gets the value of the encoding action.
     * @return The value of this encoding action.
     */
    public int value() {
        return mValue;
    }

    /**
     * Converts to encoding action based on the value.
     * @param value The value to check.
     * @return The encoding action represented by the value.
     */
    public static EncodingAction valueOf(final int value) {
        // Only 1, 2 and 3 are recognised. Zero and any other value, including combinations with
        // higher bits, give NONE.
        switch (value) {
            case 1:
              return SIGN;
            case 2:
              return ENCRYPT;
            case 3:
              return SIGN_ENCRYPT;
            default:
              return NONE;
        }
    }

}
