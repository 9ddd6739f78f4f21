package exchange;

import java.util.ArrayList;
import java.util.List;

import exchange.ews.BaseRequestElement;
import exchange.ews.FieldUri;

/**
 * The calendar properties of meeting messages and calendar items that an item request can name.
 */
public final class ContactSchema {
    public static final FieldUri RECURRENCE = new FieldUri("calendar:Recurrence");
    public static final FieldUri ADJACENT_MEETING_COUNT = new FieldUri("calendar:AdjacentMeetingCount");
    public static final FieldUri ADJACENT_MEETINGS = new FieldUri("calendar:AdjacentMeetings");
    public static final FieldUri CONFLICTING_MEETING_COUNT = new FieldUri("calendar:ConflictingMeetingCount");
    public static final FieldUri CONFLICTING_MEETINGS = new FieldUri("calendar:ConflictingMeetings");

    private ContactSchema() {
    }

    /**
     * A new list of every calendar property of a meeting request; callers remove the ones an
     * older server refuses.
     */
    public static List<BaseRequestElement> getAllProperties() {
        List<BaseRequestElement> properties = new ArrayList<BaseRequestElement>();
        for (String name : new String[] {"Start", "End", "OriginalStart", "IsAllDayEvent", "LegacyFreeBusyStatus",
                "Location", "When", "IsMeeting", "IsCancelled", "IsRecurring", "MeetingRequestWasSent",
                "IsResponseRequested", "CalendarItemType", "MyResponseType", "Organizer", "RequiredAttendees",
                "OptionalAttendees", "Resources", "Duration", "TimeZone", "AppointmentReplyTime",
                "AppointmentSequenceNumber", "AppointmentState", "FirstOccurrence", "LastOccurrence",
                "ModifiedOccurrences", "DeletedOccurrences", "UID", "RecurrenceId", "DateTimeStamp",
                "EndTimeZone"}) {
            properties.add(new FieldUri("calendar:" + name));
        }
        properties.add(MeetingSchema.START_TIME_ZONE);
        properties.add(RECURRENCE);
        properties.add(ADJACENT_MEETING_COUNT);
        properties.add(ADJACENT_MEETINGS);
        properties.add(CONFLICTING_MEETING_COUNT);
        properties.add(CONFLICTING_MEETINGS);
        return properties;
    }
}
