package exchange.ews;

/**
 * The mailbox whose automatic replies are read or set.
 */
public class OofUser {
    private final String address;

    public OofUser(String address) {
        this.address = address;
    }

    void writeToXml(StringBuilder builder, String elementName) {
        builder.append("<t:").append(elementName).append("><t:Address>").append(XmlUtils.escapeXml(address))
                .append("</t:Address></t:").append(elementName).append(">");
    }
}
