package contract;

/**
 * How a received secure message is signed or encrypted; the code is what the received messages
 * table stores in message_type.
 */
public enum SignatureType {
    SMIME_CLEAR_SIGNED(1),
    SMIME_OPAQUE_SIGNED(2),
    SMIME_ENCRYPTED(3),
    SMIME_RECEIPT(4),
    PGP_CLEAR_SIGNED(5);

    private final int value;

    SignatureType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    /** The type of the stored code; an unknown code throws IllegalArgumentException. */
    public static SignatureType fromCode(int code) {
        for (SignatureType type : values()) {
            if (type.value == code) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown signature type " + code);
    }
}
