package dav.query;

import factory.DavPropertyFactory;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import xml.XmlElement;

/**
 * The CalDAV time-range filter, its bounds in UTC.
 */
public class TimeRange extends XmlElement {
    public TimeRange(String prefix, Date start, Date end) {
        super(DavPropertyFactory.CALDAV, "time-range");
        SimpleDateFormat utc = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.ROOT);
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        setAttribute("start", utc.format(start));
        setAttribute("end", utc.format(end));
    }
}
