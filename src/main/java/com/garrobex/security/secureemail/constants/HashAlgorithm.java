package com.garrobex.security.secureemail.constants;

/**
 * Hashing algorithms.
 */
public enum HashAlgorithm {
    /**
     * Unknown hash algorithm.
     */
    UNKNOWN(0),

    /**
     * Secure Hash Algorithm.
     */
    SHA1(1),

    /**
     * Secure Hash Algorithm.
     */
    SHA224(2),

    /**
     * Secure Hash Algorithm.
     */
    SHA256(3),

    /**
     * Secure Hash Algorithm.
     */
    SHA384(4),

    /**
     * Secure Hash Algorithm.
     */
    SHA512(5),

    /**
     * Message-Digest Algorithm.
     */
    MD2(6),

    /**
     * Message-Digest Algorithm.
     */
    MD5(7),

    /**
     * RACE Integrity Primitives Evaluation Message Digest.
     */
    RIPEMD160(8);

    /**
     * The value of the hash algorithm.
     */
    private int mValue;

    /**
     * HashAlgorithm constructor.
     * @param value The value of the hashing algorithm type.
     */
    private HashAlgorithm(final int value) {
        mValue = value;
    }

    /**
     * Gets the value of the hash algorithm type.
     * @return The value of this hash algorithm type.
     */
    public int value() {
        // This number, not ordinal(), is the form exchanged with valueOf(int). Keep existing
        // numbers so ints in use still map to the same algorithm.
        return mValue;
    }

    /**
     * Converts the int value to the Hash algorithm.
     * @param value The value of the hash algorithm
     * @return The hash algorithm that has the specified value.
     */
    public static HashAlgorithm valueOf(final int value) {
        // Zero and unlisted values give UNKNOWN instead of an exception. Each case must match the
        // constructor number of the constant it returns.
        switch (value) {
            case 1:
              return SHA1;
            case 2:
              return SHA224;
            case 3:
              return SHA256;
            case 4:
              return SHA384;
            case 5:
              return SHA512;
            case 6:
              return MD2;
            case 7:
              return MD5;
            case 8:
              return RIPEMD160;
            default:
              return UNKNOWN;
        }
    }
}
