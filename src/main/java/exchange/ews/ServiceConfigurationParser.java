package exchange.ews;

import java.io.InputStream;

import xml.XmlReader;

/**
 * Response of GetServiceConfiguration; of the mail tips configuration it keeps whether mail tips
 * are on and the largest message size.
 */
public class ServiceConfigurationParser extends ServiceResponse {
    private boolean mailTipsEnabled;
    private int maxMessageSize;

    ServiceConfigurationParser(InputStream stream) {
        readResponse(stream, "ServiceConfigurationResponseMessageType");
    }

    @Override
    void readElement(XmlReader reader) {
        if ("MailTipsEnabled".equals(reader.getLocalName())) {
            mailTipsEnabled = Boolean.parseBoolean(reader.getElementText());
        } else if ("MaxMessageSize".equals(reader.getLocalName())) {
            maxMessageSize = Integer.parseInt(reader.getElementText());
        }
    }

    public boolean isMailTipsEnabled() {
        return mailTipsEnabled;
    }

    public int getMaxMessageSize() {
        return maxMessageSize;
    }
}
