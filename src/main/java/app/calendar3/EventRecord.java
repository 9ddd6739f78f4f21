/*
 * Groups one converted VEVENT's event values with its attendee value list and alarm values, stored
 * exactly as CalDavHelper returned them; IcsParser adds one per event, with the parent first.
 */
package app.calendar3;

import android.content.ContentValues;

import java.util.List;

public class EventRecord {
    public final ContentValues event;
    public final List<ContentValues> attendees;
    public final ContentValues alarms;

    public EventRecord(ContentValues event, List<ContentValues> attendees, ContentValues alarms) {
        this.event = event;
        this.attendees = attendees;
        this.alarms = alarms;
    }
}
