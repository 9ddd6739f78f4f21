package exchange.ews;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import xml.XmlReader;

/**
 * Response of GetServerTimeZones: the time zones the server knows, by id.
 */
public class ServerTimeZonesResponse extends ServiceResponse {
    private List<TimeZoneContext> timeZones;

    ServerTimeZonesResponse(InputStream stream) {
        timeZones = new ArrayList<TimeZoneContext>();
        readResponse(stream, "GetServerTimeZonesResponseMessage");
    }

    @Override
    void readElement(XmlReader reader) {
        if ("TimeZoneDefinition".equals(reader.getLocalName())) {
            timeZones.add(new TimeZoneContext(reader.getAttributeValue(null, "Id")));
        }
    }

    public List<TimeZoneContext> getTimeZones() {
        return timeZones;
    }
}
