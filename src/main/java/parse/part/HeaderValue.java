package parse.part;

/**
 * A value read from a message header.
 */
public class HeaderValue {
    private final String value;

    public HeaderValue(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
