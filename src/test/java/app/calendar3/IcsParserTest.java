package app.calendar3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.ContentValues;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IcsParserTest {

    private static IcsParser.ParseStatus parse(IcsParser parser, String ics) {
        return parser.parse(new ByteArrayInputStream(ics.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void readsAWeeklyInviteWithItsExceptionAttendeesAndExdate() {
        IcsParser parser = IcsParser.getInstance();
        IcsParser.ParseStatus status = parse(parser, "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\nMETHOD:REQUEST\r\n"
                + "BEGIN:VEVENT\r\nUID:weekly-1\r\nSUMMARY:Sync\r\nSEQUENCE:2\r\nDTSTAMP:20260101T120000Z\r\n"
                + "DTSTART;TZID=Europe/Paris:20260105T090000\r\nDTEND;TZID=Europe/Paris:20260105T093000\r\n"
                + "RRULE:FREQ=WEEKLY;COUNT=4\r\nEXDATE;TZID=Europe/Paris:20260112T090000\r\n"
                + "ORGANIZER;CN=Bob:mailto:bob@example.com\r\n"
                + "ATTENDEE;CN=Ann;PARTSTAT=ACCEPTED;ROLE=OPT-PARTICIPANT:mailto:ann@example.com\r\n"
                + "END:VEVENT\r\n"
                + "BEGIN:VEVENT\r\nUID:weekly-1\r\nSUMMARY:Sync (moved)\r\nRECURRENCE-ID;TZID=Europe/Paris:20260119T090000\r\n"
                + "DTSTART;TZID=Europe/Paris:20260119T100000\r\nDTEND;TZID=Europe/Paris:20260119T103000\r\n"
                + "END:VEVENT\r\nEND:VCALENDAR\r\n");

        assertEquals(IcsParser.ParseStatus.SUCCESS, status);
        assertEquals("REQUEST", parser.method);
        assertEquals("weekly-1", parser.getUid());
        assertEquals(2, parser.getSequence());
        assertEquals(1767268800000L, parser.getRule().getTime());
        assertEquals(2, parser.events.size());

        ContentValues master = parser.events.get(0).event;
        assertEquals("Sync", master.getAsString(Events.TITLE));
        assertEquals("Europe/Paris", master.getAsString(Events.EVENT_TIMEZONE));
        assertEquals(1767600000000L, (long) master.getAsLong(Events.DTSTART));
        assertEquals("PT30M", master.getAsString(Events.DURATION));
        assertFalse(master.containsKey(Events.DTEND));
        assertEquals("FREQ=WEEKLY;COUNT=4", master.getAsString(Events.RRULE));
        // The exception's original start is excluded from the master as well.
        assertEquals("20260112T080000Z,20260119T080000Z", master.getAsString(Events.EXDATE));
        assertEquals("bob@example.com", master.getAsString(Events.ORGANIZER));
        ContentValues ann = parser.events.get(0).attendees.get(0);
        assertEquals("ann@example.com", ann.getAsString(Attendees.ATTENDEE_EMAIL));
        assertEquals("Ann", ann.getAsString(Attendees.ATTENDEE_NAME));
        assertEquals(Attendees.ATTENDEE_STATUS_ACCEPTED, (int) ann.getAsInteger(Attendees.ATTENDEE_STATUS));
        assertEquals(Attendees.TYPE_OPTIONAL, (int) ann.getAsInteger(Attendees.ATTENDEE_TYPE));

        ContentValues moved = parser.events.get(1).event;
        assertEquals("Sync (moved)", moved.getAsString(Events.TITLE));
        assertEquals(1768809600000L, (long) moved.getAsLong(Events.ORIGINAL_INSTANCE_TIME));
        assertEquals(1768813200000L, (long) moved.getAsLong(Events.DTSTART));
    }

    @Test
    public void aCalendarWithoutEventsOrWithBrokenSyntaxIsReportedAsSuch() {
        IcsParser parser = IcsParser.getInstance();
        assertEquals(IcsParser.ParseStatus.NO_EVENTS_ERROR, parse(parser,
                "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\nEND:VCALENDAR\r\n"));
        assertEquals(null, parser.events);
        assertEquals(IcsParser.ParseStatus.PARSE_EXCEPTION, parse(parser, "BEGIN:VCALENDAR\r\nBEGIN:VEVENT\r\n"));
    }

    @Test
    public void aSingleEventWithOnlyADurationGetsItsEndFromIt() {
        IcsParser parser = IcsParser.getInstance();
        assertEquals(IcsParser.ParseStatus.SUCCESS, parse(parser, "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\n"
                + "BEGIN:VEVENT\r\nUID:call-1\r\nSUMMARY:Call\r\nDTSTART:20260105T090000Z\r\nDURATION:PT1H30M\r\n"
                + "STATUS:CANCELLED\r\nEND:VEVENT\r\nEND:VCALENDAR\r\n"));
        ContentValues call = parser.events.get(0).event;
        assertEquals(1767603600000L + 5400000L, (long) call.getAsLong(Events.DTEND));
        assertFalse(call.containsKey(Events.DURATION));
        assertEquals(Events.STATUS_CANCELED, (int) call.getAsInteger(Events.STATUS));
        assertEquals(Events.AVAILABILITY_BUSY, (int) call.getAsInteger(Events.AVAILABILITY));
    }
}
