package exchange.ews;

/**
 * The AQS query string of a FindItem search.
 */
public class QueryStringElement {
    private final String query;

    public QueryStringElement(String query) {
        this.query = query;
    }

    void writeToXml(StringBuilder builder) {
        builder.append("<QueryString>").append(XmlUtils.escapeXml(query)).append("</QueryString>");
    }
}
