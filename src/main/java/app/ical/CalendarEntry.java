/*
 * Holds an ical4j Calendar alongside the path, content id, timestamp and uuid kept by the
 * UniqueEntity base.
 */
package app.ical;

import net.fortuna.ical4j.model.Calendar;

/**
 * Export item that carries a calendar.
 */
public class CalendarEntry extends UniqueEntity {
    private Calendar calendar;

    public CalendarEntry(String path, String contentId, Long timestamp,
                         String uuid, Calendar calendar)
    {
        super(path, contentId, timestamp, uuid);
        this.calendar = calendar;
    }

    public CalendarEntry(String path, String contentId, Long timestamp, String uuid)
    {
        // Delegates with a null calendar, so getCalendar returns null for entries built this way.
        this(path, contentId, timestamp, uuid, null);
    }

    public Calendar getCalendar() {
        return calendar;
    }
}
