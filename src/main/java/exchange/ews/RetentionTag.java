package exchange.ews;

import xml.XmlReader;

/**
 * A retention or archive policy tag: its GUID and whether it was set on the folder itself.
 */
public class RetentionTag {
    private final boolean explicit;
    private final String id;

    RetentionTag(XmlReader reader) {
        explicit = Boolean.parseBoolean(reader.getAttributeValue(null, "IsExplicit"));
        id = reader.getElementText();
    }

    public boolean isExplicit() {
        return explicit;
    }

    public String getId() {
        return id;
    }
}
