package exchange.ews;

import xml.XmlReader;

/**
 * A file attached to an item: id, name, content type and bytes.
 */
public class FileAttachment extends ResponseBase {
    private String id;
    private String name;
    private String contentType;
    private byte[] content;

    public FileAttachment(byte[] content) {
        this.content = content;
    }

    FileAttachment(XmlReader reader) {
        while (reader.hasNext()) {
            if (reader.isStartElement()) {
                String element = reader.getLocalName();
                if ("AttachmentId".equals(element)) {
                    id = reader.getAttributeValue(null, "Id");
                } else if ("Name".equals(element)) {
                    name = reader.getElementText();
                } else if ("ContentType".equals(element)) {
                    contentType = reader.getElementText();
                } else if ("Content".equals(element)) {
                    content = XmlUtils.toBytes(reader.getElementText());
                }
            }
            if (reader.isEndElement() && "FileAttachment".equals(reader.getLocalName())) {
                break;
            }
            reader.next();
        }
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getContent() {
        return content;
    }

    @Override
    void appendXml(StringBuilder builder) {
        builder.append("<t:FileAttachment>");
        if (name != null) {
            builder.append("<t:Name>").append(XmlUtils.escapeXml(name)).append("</t:Name>");
        }
        if (contentType != null) {
            builder.append("<t:ContentType>").append(XmlUtils.escapeXml(contentType)).append("</t:ContentType>");
        }
        builder.append("<t:Content>").append(XmlUtils.encodeBase64(content, 0, content.length))
                .append("</t:Content></t:FileAttachment>");
    }
}
