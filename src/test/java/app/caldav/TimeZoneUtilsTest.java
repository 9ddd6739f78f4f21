package app.caldav;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.Map;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.model.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TimeZoneUtilsTest {

    private static Calendar calendar(String tzid, String lastSunday) throws Exception {
        String ics = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nPRODID:-//Test//EN\r\n"
                + "BEGIN:VTIMEZONE\r\nTZID:" + tzid + "\r\n"
                + "BEGIN:STANDARD\r\nDTSTART:16010101T030000\r\nTZOFFSETFROM:+0200\r\nTZOFFSETTO:+0100\r\n"
                + "RRULE:FREQ=YEARLY;BYDAY=" + lastSunday + ";BYMONTH=10\r\nEND:STANDARD\r\n"
                + "BEGIN:DAYLIGHT\r\nDTSTART:16010101T020000\r\nTZOFFSETFROM:+0100\r\nTZOFFSETTO:+0200\r\n"
                + "RRULE:FREQ=YEARLY;BYDAY=" + lastSunday + ";BYMONTH=3\r\nEND:DAYLIGHT\r\n"
                + "END:VTIMEZONE\r\n"
                + "BEGIN:VEVENT\r\nUID:tz-1\r\nDTSTAMP:20260101T000000Z\r\nDTSTART;TZID=" + tzid + ":20260610T100000\r\n"
                + "DTEND;TZID=" + tzid + ":20260610T110000\r\nSUMMARY:Meeting\r\nEND:VEVENT\r\n"
                + "END:VCALENDAR\r\n";
        return new CalendarBuilder().build(new StringReader(ics));
    }

    @Test
    public void aWindowsZoneMapsToItsOlsonZone() throws Exception {
        Map<String, String> map = TimeZoneUtils.mapVTimezonesToOlson(calendar("W. Europe Standard Time", "-1SU"));
        assertEquals("Europe/Berlin", map.get("W. Europe Standard Time"));
    }

    @Test
    public void fifthSundayRulesAreReadAsTheLastSunday() throws Exception {
        Map<String, String> map = TimeZoneUtils.mapVTimezonesToOlson(calendar("Custom Central Europe", "5SU"));
        assertEquals(1, map.size());
        assertEquals(3600000, java.util.TimeZone.getTimeZone(map.get("Custom Central Europe")).getRawOffset());
    }
}
