package dav.response;

import app.draterix.DavPropertyResponse;

import dav.error.DavException;

import davmodel.DavProperty;

import davxml.PropertyName;

import factory.DavPropertyFactory;

import java.io.IOException;
import java.io.StringReader;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;

import org.w3c.dom.Node;

/**
 * One response of a CalDAV REPORT: a calendar object's href, etag and calendar data.
 */
public class MultiStatusResponse extends DavPropertyResponse {
    public MultiStatusResponse(Node node) {
        super(node);
    }

    public String getEtag() {
        DavProperty etag = getProperty(new PropertyName("DAV:", "getetag"));
        return (etag != null) ? etag.getValue() : null;
    }

    /** The calendar in the response's calendar-data. */
    public Calendar getCalendar() throws DavException {
        DavProperty data = getProperty(new PropertyName(DavPropertyFactory.CALDAV, "calendar-data"));
        if (data == null) {
            throw new DavException("No calendar data for " + getHref());
        }
        try {
            return new CalendarBuilder().build(new StringReader(data.getValue()));
        } catch (IOException | ParserException e) {
            throw new DavException("Unreadable calendar data for " + getHref(), e);
        }
    }
}
