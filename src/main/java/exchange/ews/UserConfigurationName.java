package exchange.ews;

/**
 * Names a user configuration object stored in a folder.
 */
public class UserConfigurationName {
    private final String name;
    private final FolderId folderId;

    public UserConfigurationName(String name, FolderId folderId) {
        this.name = name;
        this.folderId = folderId;
    }

    public String getName() {
        return name;
    }

    void writeToXml(StringBuilder builder, String elementName) {
        builder.append("<").append(elementName).append(" Name=\"").append(XmlUtils.escapeXml(name)).append("\">");
        if (folderId != null) {
            folderId.writeToXml(builder);
        }
        builder.append("</").append(elementName).append(">");
    }
}
