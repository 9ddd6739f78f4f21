package dav.query;

import app.draterix.request.AbstractMultigetRequest;

import factory.DavPropertyFactory;

/**
 * The CalDAV calendar-multiget body.
 */
public class CalendarQueryReport extends AbstractMultigetRequest<CalendarDataFilter> {
    public CalendarQueryReport() {
        super(DavPropertyFactory.CALDAV, "calendar-multiget");
    }
}
