package exchange.ews;

/**
 * A time zone named by its Windows id, sent in the TimeZoneContext header.
 */
public class TimeZoneContext {
    private final String id;

    public TimeZoneContext(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    void writeToXml(StringBuilder builder, String elementName) {
        builder.append("<t:").append(elementName).append(" Id=\"").append(XmlUtils.escapeXml(id)).append("\"/>");
    }
}
