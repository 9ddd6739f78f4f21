package exchange.ews;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import parser.XmlStreamReaderFactory;
import xml.XmlReader;

/**
 * Response of GetUserAvailability: one free/busy response per attendee, and the suggestions
 * response when there is one.
 */
public class UserAvailabilityResponse {
    private final List<AttendeeAvailability> attendeeResponses = new ArrayList<AttendeeAvailability>();
    private ServiceResponse suggestionsResponse;

    UserAvailabilityResponse(InputStream stream) {
        XmlReader reader = new XmlStreamReaderFactory().createReader(stream);
        while (reader.hasNext() && reader.next() > 0) {
            if (reader.isStartElement() && "FreeBusyResponse".equals(reader.getLocalName())) {
                attendeeResponses.add(new AttendeeAvailability(reader));
            } else if (reader.isStartElement() && "SuggestionsResponse".equals(reader.getLocalName())) {
                suggestionsResponse = new ServiceResponse(reader, "SuggestionsResponse");
            }
        }
    }

    public List<AttendeeAvailability> getAttendeeResponses() {
        return attendeeResponses;
    }

    public ServiceResponse getSuggestionsResponse() {
        return suggestionsResponse;
    }
}
