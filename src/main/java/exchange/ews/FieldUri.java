package exchange.ews;

/**
 * A property named by its field URI, such as "item:Subject".
 */
public class FieldUri extends BaseRequestElement {
    private final String uri;

    public FieldUri(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public String toString() {
        return "<t:FieldURI FieldURI=\"" + uri + "\"/>";
    }
}
