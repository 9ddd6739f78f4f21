package exchange.ews;

import java.util.List;

/**
 * The AttachmentShape of a GetAttachment request: extra properties to return.
 */
public class ServerHeaders {
    private final List<BaseRequestElement> additionalProperties;

    public ServerHeaders(List<BaseRequestElement> additionalProperties) {
        this.additionalProperties = additionalProperties;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("<AttachmentShape>");
        PropertySet.appendProperties(builder, additionalProperties);
        return builder.append("</AttachmentShape>").toString();
    }
}
