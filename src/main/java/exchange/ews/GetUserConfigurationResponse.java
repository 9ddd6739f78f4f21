package exchange.ews;

import java.io.InputStream;

import xml.XmlReader;

/**
 * Response of GetUserConfiguration.
 */
public class GetUserConfigurationResponse extends ServiceResponse {
    private UserConfiguration userConfiguration;

    GetUserConfigurationResponse(InputStream stream) {
        readResponse(stream, "GetUserConfigurationResponseMessage");
    }

    @Override
    void readElement(XmlReader reader) {
        if ("UserConfiguration".equals(reader.getLocalName())) {
            userConfiguration = new UserConfiguration(reader);
        }
    }

    public UserConfiguration getUserConfiguration() {
        return userConfiguration;
    }
}
