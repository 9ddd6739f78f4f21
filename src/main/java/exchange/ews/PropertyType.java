package exchange.ews;

/**
 * MAPI property types; the wire name is the upper camel case of the constant ("SystemTime").
 */
public enum PropertyType {
    SHORT(0x0002),
    INTEGER(0x0003),
    FLOAT(0x0004),
    DOUBLE(0x0005),
    CURRENCY(0x0006),
    APPLICATION_TIME(0x0007),
    ERROR(0x000A),
    BOOLEAN(0x000B),
    OBJECT(0x000D),
    LONG(0x0014),
    STRING(0x001F),
    SYSTEM_TIME(0x0040),
    CLSID(0x0048),
    BINARY(0x0102),
    INTEGER_ARRAY(0x1003),
    LONG_ARRAY(0x1014),
    STRING_ARRAY(0x101F),
    SYSTEM_TIME_ARRAY(0x1040),
    BINARY_ARRAY(0x1102);

    final int code;

    PropertyType(int code) {
        this.code = code;
    }

    static PropertyType fromCode(int code) {
        for (PropertyType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
