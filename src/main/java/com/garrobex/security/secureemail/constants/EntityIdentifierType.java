package com.garrobex.security.secureemail.constants;

/**
 * The form of how an entity is identified.
 */
public enum EntityIdentifierType {
    /**
     * Unknown entity type.
     */
     UNKNOWN_ENTITY_TYPE(0),

    /**
     * <pre>
     * IssuerAndSerialNumber ::= SEQUENCE {
     *      issuer Name,
     *      serialNumber CertificateSerialNumber
     * }
     * </pre>
     */
    CMS_ISSUER_AND_SERIAL_NUMBER(1),

    /**
     * <pre>
     * SubjectKeyIdentifier ::= OCTET STRING
     * </pre>
     */
    CMS_SUBJECT_KEY_IDENTIFIER(2),

    /**
     * <pre>
     * OriginatorPublicKey ::= SEQUENCE {
     *      algorithm AlgorithmIdentifier,
     *      publicKey BIT STRING
     * }
     * </pre>
     */
    CMS_ORIGINATOR_KEY(3),

    /**
     * The email address associated with this signing or encryption operation.
     */
    EMAIL_ADDRESS(4),

    /**
     * The fingerprint for this signing or encryption operation.
     */
    FINGERPRINT(5),

    /**
     * The PGP key identifier for this signing or encryption operation.
     */
    PGP_KEY_IDENTIFIER(6),

    /**
     * The alias of the digital identity for this operation.
     */
    ALIAS(7);

    /**
     * The value of the entity identifier type.
     */
    private int mValue;

    /**
     * EntityIdentifierType constructor.
     * @param value The value of the entity identifier type.
     */
    private EntityIdentifierType(final int value) {
        mValue = value;
    }

    /**
     * Gets the value of the entity identifier type.
     * @return The value of this entity identifier type.
     */
    public int value() {
        // This number, not ordinal(), is the form exchanged with valueOf(int). Keep existing
        // numbers unchanged so ints in use still map to the same identifier type.
        return mValue;
    }

    /**
     * Converts the int value to the Entity id type.
     * @param value The value of the entity id type
     * @return The entity id type that has the specified value.
     */
    public static EntityIdentifierType valueOf(final int value) {
        // Each case must mirror a constructor number, and a new constant without a case would read
        // back as UNKNOWN_ENTITY_TYPE. Zero, negative and unlisted values also give
        // UNKNOWN_ENTITY_TYPE instead of an exception.
        switch (value) {
            case 1: {
                return CMS_ISSUER_AND_SERIAL_NUMBER;
            }
            case 2: {
                return CMS_SUBJECT_KEY_IDENTIFIER;
            }
            case 3: {
                return CMS_ORIGINATOR_KEY;
            }
            case 4: {
                return EMAIL_ADDRESS;
            }
            case 5: {
                return FINGERPRINT;
            }
            case 6: {
                return PGP_KEY_IDENTIFIER;
            }
            case 7: {
                return ALIAS;
            }
            default: {
                return UNKNOWN_ENTITY_TYPE;
            }
        }
    }
}
