package com.garrobex.security.secureemail.constants;

/**
 * Content encryption ciphers.
 */
public enum ContentCipher {

    /**
     * Unknown cipher.
     */
    UNKNOWN(0),

    /**
     * TripleDES with CBC.
     */
    TRIPLE_DES_CBC(1),

    /**
     * AES 128 with CBC.
     */
    AES_128_CBC(2),

    /**
     * AES 192 with CBC.
     */
    AES_192_CBC(3),

    /**
     * AES 256 with CBC.
     */
    AES_256_CBC(4),

    /**
     * ARC2.
     */
    ARC2(5),

    /**
     * IDEA.
     */
    IDEA(6),

    /**
     * TripleDES.
     */
    TRIPLE_DES(7),

    /**
     * CAST 5.
     */
    CAST5(8),

    /**
     * Blowfish.
     */
    BLOWFISH(9),

    /**
     * AES 128.
     */
    AES_128(10),

    /**
     * AES 192.
     */
    AES_192(11),

    /**
     * AES 256.
     */
    AES_256(12),

    /**
     * Twofish.
     */
    TWOFISH(13);

    /**
     * The value of the content cipher.
     */
    private int mValue;

    /**
     * ContentCipher constructor.
     * @param value The value of the content cipher.
     */
    private ContentCipher(final int value) {
        mValue = value;
    }

    /**
     * Gets the value of the content cipher.
     * @return The value of this content cipher.
     */
    public int value() {
        // This number, not ordinal(), is the form exchanged with valueOf(int). Keep existing
        // numbers unchanged so ints already in use still map to the same cipher.
        return mValue;
    }

    /**
     * Converts the int value to the ContentCipher.
     * @param value The value of the content cipher
     * @return The content cipher that has the specified value.
     */
    public static ContentCipher valueOf(final int value) {
        // Each case must match the number passed to that constant's constructor, and a constant
        // added without a case would come back as UNKNOWN. Zero, negative and unlisted values give
        // UNKNOWN rather than an exception.
        switch (value) {
            case 1:
              return TRIPLE_DES_CBC;
            case 2:
              return AES_128_CBC;
            case 3:
              return AES_192_CBC;
            case 4:
              return AES_256_CBC;
            case 5:
              return ARC2;
            case 6:
              return IDEA;
            case 7:
              return TRIPLE_DES;
            case 8:
              return CAST5;
            case 9:
              return BLOWFISH;
            case 10:
              return AES_128;
            case 11:
              return AES_192;
            case 12:
              return AES_256;
            case 13:
              return TWOFISH;
            default:
              return UNKNOWN;
        }
    }
}
