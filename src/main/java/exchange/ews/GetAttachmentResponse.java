package exchange.ews;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import xml.XmlReader;

/**
 * Response of GetAttachment: the file and item attachments it returned.
 */
public class GetAttachmentResponse extends ServiceResponse {
    private List<ServiceResponseBase> attachments;

    GetAttachmentResponse(InputStream stream) {
        attachments = new ArrayList<ServiceResponseBase>();
        readResponse(stream, "GetAttachmentResponseMessage");
    }

    @Override
    void readElement(XmlReader reader) {
        if ("FileAttachment".equals(reader.getLocalName())) {
            attachments.add(new FileAttachment(reader));
        } else if ("ItemAttachment".equals(reader.getLocalName())) {
            attachments.add(new ItemAttachment(reader));
        }
    }

    public List<ServiceResponseBase> getAttachments() {
        return attachments;
    }
}
