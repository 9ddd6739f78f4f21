package exchange.ews;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import xml.XmlReader;

/**
 * A calendar item.
 */
public class EwsCalendarItem extends EwsContact {
    private String uid;
    private Date start;
    private Date end;
    private boolean meeting;
    private int appointmentState;
    // No initializers: the superclass constructor reads the fields in, and initializers would
    // run after it and wipe them. The getters supply the defaults.
    private CalendarItemType calendarItemType;
    private ResponseKind responseType;

    public EwsCalendarItem() {
    }

    EwsCalendarItem(XmlReader reader) {
        super(reader);
    }

    @Override
    void readField(XmlReader reader, String name) {
        if ("UID".equals(name)) {
            uid = reader.getElementText();
        } else if ("Start".equals(name)) {
            start = XmlUtils.parseDate(reader.getElementText());
        } else if ("End".equals(name)) {
            end = XmlUtils.parseDate(reader.getElementText());
        } else if ("IsMeeting".equals(name)) {
            meeting = Boolean.parseBoolean(reader.getElementText());
        } else if ("AppointmentState".equals(name)) {
            String value = reader.getElementText();
            appointmentState = value.length() > 0 ? Integer.parseInt(value) : 0;
        } else if ("CalendarItemType".equals(name)) {
            calendarItemType = EnumConverter.parseCalendarItemType(reader.getElementText());
        } else if ("MyResponseType".equals(name)) {
            responseType = EnumConverter.parseResponseKind(reader.getElementText());
        } else {
            super.readField(reader, name);
        }
    }

    @Override
    String getElementName() {
        return "CalendarItem";
    }

    public String getUid() {
        return uid;
    }

    public Date getStart() {
        return start;
    }

    public Date getEnd() {
        return end;
    }

    public boolean isMeeting() {
        return meeting;
    }

    public CalendarItemType getCalendarItemType() {
        return calendarItemType != null ? calendarItemType : CalendarItemType.SINGLE;
    }

    public ResponseKind getResponseType() {
        return responseType != null ? responseType : ResponseKind.UNKNOWN;
    }

    /**
     * From the AppointmentState bits: 1 meeting, 2 received, 4 cancelled.
     */
    public MeetingItemType getMeetingType() {
        if ((appointmentState & 1) == 0) {
            return MeetingItemType.NON_MEETING;
        }
        if ((appointmentState & 4) != 0) {
            return (appointmentState & 2) != 0 ? MeetingItemType.CANCELED : MeetingItemType.CANCELED_ORGANIZER;
        }
        return (appointmentState & 2) != 0 ? MeetingItemType.RECEIVED : MeetingItemType.MEETING;
    }
}
