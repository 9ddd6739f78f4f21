package com.garrobex.security.secureemail.constants;

/**
 * Signature algorithms.
 */
public enum SignatureAlgorithm {

    /**
     * Unknown signature algorithm.
     */
    UNKNOWN(0),

    /**
     * ECDSA signature with SHA1.
     */
    ECDSA_SHA1(1),

    /**
     * ECDSA signature with SHA224.
     */
    ECDSA_SHA224(2),

    /**
     * ECDSA signature with SHA256.
     */
    ECDSA_SHA256(3),

    /**
     * ECDSA signature with SHA384.
     */
    ECDSA_SHA384(4),

    /**
     * ECDSA signature with SHA512.
     */
    ECDSA_SHA512(5),

    /**
     * DSA signature with SHA1.
     */
    DSA_SHA1(6),

    /**
     * DSA signature with SHA224.
     */
    DSA_SHA224(7),

    /**
     * DSA signature with SHA256.
     */
    DSA_SHA256(8),

    /**
     * RSA signature with SHA1.
     */
    RSA_SHA1(9),

    /**
     * RSA signature with MD5.
     */
    RSA_MD5(10),

    /**
     * RSA signature with MD2.
     */
    RSA_MD2(11),

    /**
     * RSA signature with SHA224.
     */
    RSA_SHA224(12),

    /**
     * RSA signature with SHA256.
     */
    RSA_SHA256(13),

    /**
     * RSA signature with SHA384.
     */
    RSA_SHA384(14),

    /**
     * RSA signature with SHA512.
     */
    RSA_SHA512(15),

    /**
     * PSS Signature, using SHA1.
     */
    RSA_PSS_SHA1(16),

    /**
     * PSS Signature, using SHA224.
     */
    RSA_PSS_SHA224(17),

    /**
     * PSS Signature, using SHA256.
     */
    RSA_PSS_SHA256(18),

    /**
     * PSS Signature, using SHA384.
     */
    RSA_PSS_SHA384(19),

    /**
     * PSS Signature, using SHA512.
     */
    RSA_PSS_SHA512(20),

    /**
     * The algorithm ECGDSA describes the signature scheme specified in ISO/IEC 15946-2. With
     * ECGDSA system parameters, ECGDSA keys and ECGDSA signatures can be generated.
     */
    ECGDSA_SHA1(21),
    /**
     * Numbers 22 to 25 continue the ECGDSA block in the same hash order as the ECDSA block.
     */
    ECGDSA_SHA224(22),
    ECGDSA_SHA256(23),
    ECGDSA_SHA384(24),
    ECGDSA_SHA512(25),

    /**
     * ECDSA WAPI signature with SHA256.
     */
    ECDSA_WAPI_SHA256(26),

    /**
     * RSA.
     */
    RSA(27),

    /**
     * DSA.
     */
    DSA(28),

    /**
     * ECDSA.
     */
    ECDSA(29);

    /**
     * The value of the signature algorithm.
     */
    private int mValue;

    /**
     * SignatureAlgorithm constructor.
     * @param value The value of the signature algorithm type.
     */
    private SignatureAlgorithm(final int value) {
        mValue = value;
    }

    /**
     * Gets the value of the signature algorithm type.
     * @return The value of this signature algorithm type.
     */
    public int value() {
        // Numbers form blocks by scheme. 1 to 5 ECDSA, 16 to 20 PSS and 21 to 25 ECGDSA each run
        // SHA-1, SHA-224, SHA-256, SHA-384, SHA-512, and 6 to 8 are DSA. Within 9 to 15 RSA, MD5
        // (10) and MD2 (11) sit between SHA-1 and SHA-224, so the hash cannot be derived from an
        // offset in that block.
        return mValue;
    }

    /**
     * Converts the int value to the SignatureAlgorithm.
     * @param value The value of the signature algorithm
     * @return The signature algorithm type that has the specified value.
     */
    public static SignatureAlgorithm valueOf(final int value) {
        // Zero and unlisted values give UNKNOWN instead of an exception. Each case must match the
        // constructor number of the constant it returns, and a new constant needs a case here.
        switch (value) {
            case 1:
              return ECDSA_SHA1;
            case 2:
              return ECDSA_SHA224;
            case 3:
              return ECDSA_SHA256;
            case 4:
              return ECDSA_SHA384;
            case 5:
              return ECDSA_SHA512;
            case 6:
              return DSA_SHA1;
            case 7:
              return DSA_SHA224;
            case 8:
              return DSA_SHA256;
            case 9:
              return RSA_SHA1;
            case 10:
              return RSA_MD5;
            case 11:
              return RSA_MD2;
            case 12:
              return RSA_SHA224;
            case 13:
              return RSA_SHA256;
            case 14:
              return RSA_SHA384;
            case 15:
              return RSA_SHA512;
            case 16:
              return RSA_PSS_SHA1;
            case 17:
              return RSA_PSS_SHA224;
            case 18:
              return RSA_PSS_SHA256;
            case 19:
              return RSA_PSS_SHA384;
            case 20:
              return RSA_PSS_SHA512;
            case 21:
              return ECGDSA_SHA1;
            case 22:
              return ECGDSA_SHA224;
            case 23:
              return ECGDSA_SHA256;
            case 24:
              return ECGDSA_SHA384;
            case 25:
              return ECGDSA_SHA512;
            case 26:
              return ECDSA_WAPI_SHA256;
            case 27:
              return RSA;
            case 28:
              return DSA;
            case 29:
              return ECDSA;
            default:
              return UNKNOWN;
        }
    }
}
