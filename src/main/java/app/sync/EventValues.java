package app.sync;

import android.content.ContentValues;

/**
 * Pairs one event row with an optional reminder row. CalendarWriter inserts the reminder right
 * after the event and links it to the new event id.
 */
public class EventValues {

    /**
     * Values to be inserted into the events table for this event.
     */
    public ContentValues eventValues;

    /**
     * Values to be inserted into the reminders table for this event.
     * May be <code>null</code>.
     */
    public ContentValues reminderValues;

    public EventValues(ContentValues eventValues,ContentValues reminderValues) {
        this.eventValues=eventValues;
        this.reminderValues=reminderValues;
    }
}
