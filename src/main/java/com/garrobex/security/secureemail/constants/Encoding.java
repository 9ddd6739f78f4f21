package com.garrobex.security.secureemail.constants;

/**
 * A combination of an encoding type and an encoding action.
 */
public class Encoding {

    /**
     * Clear text.
     */
    public static final Encoding PLAIN = new Encoding(EncodingType.NONE, EncodingAction.NONE);

    /**
     * S/MIME signature.
     */
    public static final Encoding SMIME_SIGN = new Encoding(EncodingType.SMIME, EncodingAction.SIGN);

    /**
     * S/MIME encryption.
     */
    public static final Encoding SMIME_ENCRYPT = new Encoding(EncodingType.SMIME, EncodingAction.ENCRYPT);

    /**
     * S/MIME signature and encryption.
     */
    public static final Encoding SMIME_SIGN_ENCRYPT = new Encoding(EncodingType.SMIME, EncodingAction.SIGN_ENCRYPT);

    /**
     * PGP signature.
     */
    public static final Encoding PGP_SIGN = new Encoding(EncodingType.PGP, EncodingAction.SIGN);

    /**
     * PGP encryption.
     */
    public static final Encoding PGP_ENCRYPT = new Encoding(EncodingType.PGP, EncodingAction.ENCRYPT);

    /**
     * PGP signature and encryption.
     */
    public static final Encoding PGP_SIGN_ENCRYPT = new Encoding(EncodingType.PGP, EncodingAction.SIGN_ENCRYPT);

    /**
     * The encoding type.
     */
    private final EncodingType mEncodingType;

    /**
     * The encoding action.
     */
    private final EncodingAction mEncodingAction;

    /**
     * Encoding constructor.
     * @param encodingType The encoding type.
     * @param encodingAction The encoding action.
     */
    public Encoding(final EncodingType encodingType, final EncodingAction encodingAction) {
        mEncodingType = encodingType;
        mEncodingAction = encodingAction;
    }

    /**
     * Gets the Encoding based on the provided value.
     * @param value The value of the encoding, type in the high 16 bits and action in the low 16 bits.
     * @return The encoding based on the provided value.
     */
    public static Encoding valueOf(final int value) {
        // The unsigned shift keeps the type non-negative even when the top bit is set. For
        // example, 0x00010003 splits into type 1 and action 3, giving SMIME_SIGN_ENCRYPT.
        return valueOf(value >>> 16, value & 0xffff);
    }

    /**
     * Get the value of mEncodingAction.
     * @return The value of mEncodingAction.
     */
    public EncodingAction getEncodingAction() {
        return mEncodingAction;
    }

    /**
     * Get the value of mEncodingType.
     * @return The value of mEncodingType.
     */
    public EncodingType getEncodingType() {
        return mEncodingType;
    }

    /**
     * Gets the value of this object.
     * @return The value of the Encoding object.
     */
    public int value() {
        // The type goes in the high 16 bits and the action in the low 16. SMIME_SIGN_ENCRYPT is (1
        // << 16) | 3 = 65539, and PGP_ENCRYPT is (2 << 16) | 2 = 131074.
        return (mEncodingType.value() << 16) | (mEncodingAction.value());
    }

    /**
     * Gets the Encoding based on the encoding type and action.
     * @param encodingType The encoding type
     * @param encodingAction The encoding action
     * @return The Encoding object that represents the encoding type and action.
     */
    public static Encoding valueOf(final EncodingType encodingType, final EncodingAction encodingAction) {
        return valueOf(encodingType.value(), encodingAction.value());
    }

    /**
     * Gets the Encoding based on the value of the encoding action and type.
     * @param type The encoding type
     * @param action The encoding action
     * @return The Encoding object that represents the encoding type and action.
     */
    private static Encoding valueOf(final int type, final int action) {
        // Only the seven shared constants are ever returned, so results can be compared with ==.
        // Encoding does not override equals, so objects built with the public constructor never
        // compare equal to them.
        if (type == EncodingType.SMIME.value()) {
            if (action == EncodingAction.SIGN.value()) {
                return SMIME_SIGN;
            } else if (action == EncodingAction.ENCRYPT.value()) {
                return SMIME_ENCRYPT;
            } else if (action == EncodingAction.SIGN_ENCRYPT.value()) {
                return SMIME_SIGN_ENCRYPT;
            }
        } else if (type == EncodingType.PGP.value()) {
            if (action == EncodingAction.SIGN.value()) {
                return PGP_SIGN;
            } else if (action == EncodingAction.ENCRYPT.value()) {
                return PGP_ENCRYPT;
            } else if (action == EncodingAction.SIGN_ENCRYPT.value()) {
                return PGP_SIGN_ENCRYPT;
            }
        }

        // Any other pair falls back to PLAIN, including a known type with action NONE. So
        // valueOf(SMIME, NONE).value() is 0, not 65536.
        return PLAIN;
    }
}
