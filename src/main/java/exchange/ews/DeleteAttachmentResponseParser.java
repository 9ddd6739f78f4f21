package exchange.ews;

import java.io.InputStream;

import xml.XmlReader;

/**
 * Response of DeleteAttachment: the item the attachments were removed from.
 */
public class DeleteAttachmentResponseParser extends ServiceResponse {
    private ItemId rootItemId;

    DeleteAttachmentResponseParser(InputStream stream) {
        readResponse(stream, "DeleteAttachmentResponseMessage");
    }

    @Override
    void readElement(XmlReader reader) {
        if ("RootItemId".equals(reader.getLocalName())) {
            rootItemId = new ItemId(reader.getAttributeValue(null, "RootItemId"),
                    reader.getAttributeValue(null, "RootItemChangeKey"));
        }
    }

    public ItemId getRootItemId() {
        return rootItemId;
    }
}
