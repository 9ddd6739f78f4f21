package app.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventParserTest {
    private static List<EventValues> parse(String events) throws Exception {
        String ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//test//EN\r\n" + events + "END:VCALENDAR\r\n";
        return EventParser.parseEvents(EventParser.parseCalendar(
                new ByteArrayInputStream(ics.getBytes(StandardCharsets.UTF_8))), 7L);
    }

    @Test
    public void recurringEventsTakeADurationAndExceptionsPointAtTheirInstance() throws Exception {
        List<EventValues> events = parse("BEGIN:VEVENT\r\nUID:a\r\nDTSTAMP:20260101T000000Z\r\n"
                + "DTSTART:20260105T090000Z\r\nDTEND:20260105T093000Z\r\nRRULE:FREQ=WEEKLY;COUNT=3\r\n"
                + "SUMMARY:Standup\r\nTRANSP:TRANSPARENT\r\n"
                + "BEGIN:VALARM\r\nACTION:DISPLAY\r\nTRIGGER:-PT15M\r\nEND:VALARM\r\nEND:VEVENT\r\n"
                + "BEGIN:VEVENT\r\nUID:a\r\nDTSTAMP:20260101T000000Z\r\nRECURRENCE-ID:20260112T090000Z\r\n"
                + "DTSTART:20260112T100000Z\r\nDTEND:20260112T103000Z\r\nSUMMARY:Standup moved\r\nTRANSP:OPAQUE\r\nEND:VEVENT\r\n"
                + "BEGIN:VEVENT\r\nUID:b\r\nDTSTAMP:20260101T000000Z\r\nSUMMARY:No start\r\nEND:VEVENT\r\n");

        assertEquals(2, events.size());
        ContentValues series = events.get(0).eventValues;
        assertEquals(Long.valueOf(7L), series.getAsLong(Events.CALENDAR_ID));
        assertEquals("FREQ=WEEKLY;COUNT=3", series.getAsString(Events.RRULE));
        assertEquals("PT30M", series.getAsString(Events.DURATION));
        assertFalse(series.containsKey(Events.DTEND));
        assertEquals(Integer.valueOf(Events.AVAILABILITY_FREE), series.getAsInteger(Events.AVAILABILITY));
        assertEquals(Integer.valueOf(15), events.get(0).reminderValues.getAsInteger(Reminders.MINUTES));

        ContentValues moved = events.get(1).eventValues;
        assertNull(moved.get(Events.CALENDAR_ID));
        assertTrue(moved.containsKey(Events.ORIGINAL_INSTANCE_TIME));
        assertEquals(Integer.valueOf(Events.AVAILABILITY_BUSY), moved.getAsInteger(Events.AVAILABILITY));
        assertEquals("UTC", moved.getAsString(Events.EVENT_TIMEZONE));
    }

    @Test
    public void anEventWithoutTranspBlocksTime() throws Exception {
        List<EventValues> events = parse("BEGIN:VEVENT\r\nUID:c\r\nDTSTAMP:20260101T000000Z\r\n"
                + "DTSTART:20260105T090000Z\r\nDTEND:20260105T093000Z\r\nSUMMARY:Review\r\nEND:VEVENT\r\n");

        assertEquals(Integer.valueOf(Events.AVAILABILITY_BUSY), events.get(0).eventValues.getAsInteger(Events.AVAILABILITY));
    }
}
