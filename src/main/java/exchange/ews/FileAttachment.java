package exchange.ews;

import xml.XmlReader;

/**
 * A file attached to an item: id, name, content type and bytes.
 */
public class FileAttachment extends ResponseBase {
    private byte[] content;
    private boolean contactPhoto;

    public FileAttachment(byte[] content) {
        this.content = content;
    }

    FileAttachment(XmlReader reader) {
        while (reader.hasNext()) {
            if (reader.isStartElement() && !readCommonField(reader)
                    && "Content".equals(reader.getLocalName())) {
                content = XmlUtils.toBytes(reader.getElementText());
            }
            if (reader.isEndElement() && "FileAttachment".equals(reader.getLocalName())) {
                break;
            }
            reader.next();
        }
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    /** Marks the file as the contact's picture. */
    public void setContactPhoto(boolean contactPhoto) {
        this.contactPhoto = contactPhoto;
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
        if (contactPhoto) {
            builder.append("<t:IsContactPhoto>true</t:IsContactPhoto>");
        }
        builder.append("<t:Content>").append(XmlUtils.encodeBase64(content, 0, content.length))
                .append("</t:Content></t:FileAttachment>");
    }
}
