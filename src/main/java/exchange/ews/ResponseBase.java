package exchange.ews;

import xml.XmlReader;

/**
 * An attachment of an item as the item lists it: a file or an attached item, with its id, name,
 * content type, size and whether it shows inline (then with its content id).
 */
public abstract class ResponseBase extends ServiceResponseBase {
    String id;
    String name;
    String contentType;
    String contentId;
    long size;
    boolean inline;

    /**
     * Reads one of the attachment's common child elements; false for any other element.
     */
    boolean readCommonField(XmlReader reader) {
        String element = reader.getLocalName();
        if ("AttachmentId".equals(element)) {
            id = reader.getAttributeValue(null, "Id");
        } else if ("Name".equals(element)) {
            name = reader.getElementText();
        } else if ("ContentType".equals(element)) {
            contentType = reader.getElementText();
        } else if ("ContentId".equals(element)) {
            contentId = reader.getElementText();
        } else if ("Size".equals(element)) {
            String value = reader.getElementText();
            size = value.length() > 0 ? Long.parseLong(value) : 0;
        } else if ("IsInline".equals(element)) {
            inline = Boolean.parseBoolean(reader.getElementText());
        } else {
            return false;
        }
        return true;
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

    public String getContentId() {
        return contentId;
    }

    public long getSize() {
        return size;
    }

    public boolean isInline() {
        return inline;
    }
}
