package exchange.ews;

import java.io.InputStream;

import xml.XmlReader;

/**
 * Response of GetUserOofSettings.
 */
public class GetUserOofSettingsResponse extends ServiceResponse {
    private OofSettings oofSettings;

    GetUserOofSettingsResponse(InputStream stream) {
        readResponse(stream, "GetUserOofSettingsResponse");
    }

    @Override
    void readElement(XmlReader reader) {
        if ("OofSettings".equals(reader.getLocalName())) {
            oofSettings = new OofSettings(reader);
        }
    }

    public OofSettings getOofSettings() {
        return oofSettings;
    }

    /**
     * True when the server returned the mailbox's automatic-reply settings, so they can be managed.
     */
    public boolean isEnabled() {
        return oofSettings != null;
    }
}
