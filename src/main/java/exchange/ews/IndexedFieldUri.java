package exchange.ews;

/**
 * A property that is one entry of a dictionary, such as a contact's business phone
 * ("contacts:PhoneNumber" at index "BusinessPhone") or the city of its home address
 * ("contacts:PhysicalAddress:City" at index "Home").
 */
public class IndexedFieldUri extends BaseRequestElement {
    private final String uri;
    private final String index;

    public IndexedFieldUri(String uri, String index) {
        this.uri = uri;
        this.index = index;
    }

    public String getIndex() {
        return index;
    }

    /** The dictionary's element, e.g. PhoneNumbers for "contacts:PhoneNumber". */
    String getDictionaryName() {
        String name = uri.substring(uri.indexOf(':') + 1);
        int colon = name.indexOf(':');
        String single = colon < 0 ? name : name.substring(0, colon);
        return single + (single.endsWith("ss") ? "es" : "s");
    }

    /** The entry's child element, e.g. City, or null where the entry holds the value itself. */
    String getMemberName() {
        int colon = uri.indexOf(':', uri.indexOf(':') + 1);
        return colon < 0 ? null : uri.substring(colon + 1);
    }

    /** The value's XML in an item: the dictionary with this one entry. */
    String valueXml(String text) {
        String member = getMemberName();
        String entry = member == null ? text : "<t:" + member + ">" + text + "</t:" + member + ">";
        return "<t:" + getDictionaryName() + "><t:Entry Key=\"" + index + "\">" + entry + "</t:Entry></t:"
                + getDictionaryName() + ">";
    }

    @Override
    public String toString() {
        return "<t:IndexedFieldURI FieldURI=\"" + uri + "\" FieldIndex=\"" + index + "\"/>";
    }
}
