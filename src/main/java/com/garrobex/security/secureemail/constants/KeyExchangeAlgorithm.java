package com.garrobex.security.secureemail.constants;

/**
 * Key exchange algorithms.
 */
public enum KeyExchangeAlgorithm {

    /**
     * Unknown key exchange algorithm.
     */
    UNKNOWN(0),

    /**
     * X9.42 Diffie-Hellman algorithm using a standard single-pass Diffie-Hellman (stdDH).
     */
    DH_SINGLE_PASS_STDDH_SHA1KDF(1),

    /**
     * X9.42 Diffie-Hellman algorithm using a standard single-pass Diffie-Hellman (stdDH).
     */
    DH_SINGLE_PASS_STDDH_SHA224KDF(2),

    /**
     * X9.42 Diffie-Hellman algorithm using a standard single-pass Diffie-Hellman (stdDH).
     */
    DH_SINGLE_PASS_STDDH_SHA256KDF(3),

    /**
     * X9.42 Diffie-Hellman algorithm using a standard single-pass Diffie-Hellman (stdDH).
     */
    DH_SINGLE_PASS_STDDH_SHA384KDF(4),

    /**
     * X9.42 Diffie-Hellman algorithm using a standard single-pass Diffie-Hellman (stdDH).
     */
    DH_SINGLE_PASS_STDDH_SHA512KDF(5),

    /**
     * Elliptic Curve Menezes-Qu-Vanstone (MQV) Algorithm.
     */
    MQV_SINGLE_PASS_SHA1KDF(6),

    /**
     * Elliptic Curve Menezes-Qu-Vanstone (MQV) Algorithm.
     */
    MQV_SINGLE_PASS_SHA224KDF(7),

    /**
     * Elliptic Curve Menezes-Qu-Vanstone (MQV) Algorithm.
     */
    MQV_SINGLE_PASS_SHA256KDF(8),

    /**
     * Elliptic Curve Menezes-Qu-Vanstone (MQV) Algorithm.
     */
    MQV_SINGLE_PASS_SHA384KDF(9),

    /**
     * Elliptic Curve Menezes-Qu-Vanstone (MQV) Algorithm.
     */
    MQV_SINGLE_PASS_SHA512KDF(10),

    /**
     * PKCS#1 RSA encryption algorithm.
     */
    P1_RSA_ENCRYPTION(11),

    /**
     * Ephemeral-Static Mode Diffie-Hellman algorithm.
     */
    ESDH(12),

    /**
     * ElGamal algorithm.
     */
    ELGAMAL(13),

    /**
     * Elliptic Curve Diffie-Hellman algorithm.
     */
    ECDH(14);

    /**
     * The value of the key exchange algorithm.
     */
    private int mValue;

    /**
    * Key exchange algorithm constructor.
    * @param value The value of the key exchange algorithm type.
    */
    private KeyExchangeAlgorithm(final int value) {
        mValue = value;
    }

    /**
    * Gets the value of the key exchange algorithm type.
    * @return The value of this key exchange algorithm type.
    */
    public int value() {
        // Numbers run in blocks. 1 to 5 are the DH variants and 6 to 10 the MQV variants, each
        // ordered by KDF hash SHA-1, SHA-224, SHA-256, SHA-384, SHA-512. 11 to 14 are single
        // algorithms. For example, MQV_SINGLE_PASS_SHA256KDF is 6 + 2 = 8.
        return mValue;
    }

    /**
     * Converts the int value to the Key exchange algorithm.
     * @param value The value of the key exchange algorithm
     * @return The Key exchange algorithm that has the specified value.
     */
    public static KeyExchangeAlgorithm valueOf(final int value) {
        // Each case must return the constant built with the same number, and a constant added
        // without a case reads back as UNKNOWN. Zero, negative and unlisted values also give
        // UNKNOWN, with no exception.
        switch (value) {
            case 1:
              return DH_SINGLE_PASS_STDDH_SHA1KDF;
            case 2:
              return DH_SINGLE_PASS_STDDH_SHA224KDF;
            case 3:
              return DH_SINGLE_PASS_STDDH_SHA256KDF;
            case 4:
              return DH_SINGLE_PASS_STDDH_SHA384KDF;
            case 5:
              return DH_SINGLE_PASS_STDDH_SHA512KDF;
            case 6:
              return MQV_SINGLE_PASS_SHA1KDF;
            case 7:
              return MQV_SINGLE_PASS_SHA224KDF;
            case 8:
              return MQV_SINGLE_PASS_SHA256KDF;
            case 9:
              return MQV_SINGLE_PASS_SHA384KDF;
            case 10:
              return MQV_SINGLE_PASS_SHA512KDF;
            case 11:
              return P1_RSA_ENCRYPTION;
            case 12:
              return ESDH;
            case 13:
              return ELGAMAL;
            case 14:
              return ECDH;
            default:
              return UNKNOWN;
        }
    }
}
