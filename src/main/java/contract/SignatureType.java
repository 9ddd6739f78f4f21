package contract;

/**
 * The kind of secure message, stored as message_type in the received and encoded message tables.
 */
public enum SignatureType {
    SMIME_CLEAR_SIGNED(1),
    SMIME_OPAQUE_SIGNED(2),
    SMIME_ENCRYPTED(3),
    SMIME_RECEIPT(4),
    PGP_CLEAR_SIGNED(5);

    private final int value;

    SignatureType(final int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /**
     * @throws IllegalArgumentException for a code no type has, such as -1 for an unknown message
     */
    public static SignatureType fromCode(final int code) {
        for (final SignatureType type : values()) {
            if (type.value == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown secure message type " + code);
    }
}
