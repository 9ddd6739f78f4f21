package exchange.ews;

import java.util.List;

/**
 * The AttachmentShape of a GetAttachment request: extra properties to return.
 */
public class ServerHeaders {
    private final List<BaseRequestElement> additionalProperties;
    private final boolean includeMimeContent;

    public ServerHeaders(List<BaseRequestElement> additionalProperties) {
        this.additionalProperties = additionalProperties;
        this.includeMimeContent = false;
    }

    /**
     * Asks for attached items with their MIME content.
     */
    public ServerHeaders(boolean includeMimeContent) {
        this.additionalProperties = java.util.Collections.emptyList();
        this.includeMimeContent = includeMimeContent;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("<AttachmentShape>");
        if (includeMimeContent) {
            builder.append("<t:IncludeMimeContent>true</t:IncludeMimeContent>");
        }
        PropertySet.appendProperties(builder, additionalProperties);
        return builder.append("</AttachmentShape>").toString();
    }
}
