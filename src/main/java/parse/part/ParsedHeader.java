package parse.part;

/**
 * A name and a value read from the headers of a parsed message.
 */
public class ParsedHeader {
    public final HeaderValue name;
    public final HeaderValue value;

    public ParsedHeader(String name, String value) {
        this.name = new HeaderValue(name);
        this.value = new HeaderValue(value);
    }
}
