package exchange.ews;

import java.util.ArrayList;
import java.util.List;

import xml.XmlReader;

/**
 * The result of adding attachments to an item: the ids of the new attachments.
 */
public class CreateAttachmentResponse extends ServiceResponse {
    private List<String> attachmentIds;

    CreateAttachmentResponse(XmlReader reader) {
        attachmentIds = new ArrayList<String>();
        readMessage(reader, "CreateAttachmentResponseMessage");
    }

    @Override
    void readElement(XmlReader reader) {
        if ("AttachmentId".equals(reader.getLocalName())) {
            attachmentIds.add(reader.getAttributeValue(null, "Id"));
        }
    }

    public List<String> getAttachmentIds() {
        return attachmentIds;
    }
}
