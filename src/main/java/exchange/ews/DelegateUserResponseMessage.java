package exchange.ews;

import xml.XmlReader;

/**
 * The result for one delegate, with the delegate as the server holds it.
 */
public class DelegateUserResponseMessage extends ServiceResponse {
    private DelegateUser delegateUser;

    DelegateUserResponseMessage(XmlReader reader) {
        readMessage(reader, "DelegateUserResponseMessageType");
    }

    @Override
    void readElement(XmlReader reader) {
        if ("DelegateUser".equals(reader.getLocalName())) {
            delegateUser = new DelegateUser(reader);
        }
    }

    public DelegateUser getDelegateUser() {
        return delegateUser;
    }
}
