package exchange.ews;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import xml.XmlReader;

/**
 * Response of GetDelegate, AddDelegate, UpdateDelegate and RemoveDelegate: the overall result and
 * one message per delegate.
 */
public class DelegateResponse extends ServiceResponse {
    private List<DelegateUserResponseMessage> responseMessages;

    DelegateResponse(InputStream stream, String elementName) {
        responseMessages = new ArrayList<DelegateUserResponseMessage>();
        readResponse(stream, elementName);
    }

    @Override
    void readElement(XmlReader reader) {
        if ("DelegateUserResponseMessageType".equals(reader.getLocalName())) {
            responseMessages.add(new DelegateUserResponseMessage(reader));
        }
    }

    public List<DelegateUserResponseMessage> getResponseMessages() {
        return responseMessages;
    }
}
