package app.calendar.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.provider.CalendarContract.Events;

import app.eas.command.CalendarProvider;
import app.sync3.Event;
import app.sync3.Marker;
import app.sync3.Record2;
import app.torrarel.CalendarUtilities;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.wbxml.WbxmlSerializer;

import eas.command.AbstractSyncCommands;
import eas.command.SyncRequestWriter;
import eas.sync.SyncBatch;

import java.util.ArrayList;

/**
 * Turns the local events of the folder's calendar into sync commands. Dirty events with no server
 * id become adds, other dirty events changes, and deleted events with a server id deletes. The
 * number of failed attempts (SYNC_DATA5) travels as the item type, for CalendarSyncHandler.
 */
public class CalendarUpsync extends AbstractSyncCommands {

    private static final String[] PROJECTION = new String[] {
            Events._ID, Events._SYNC_ID, Events.SYNC_DATA5, Events.TITLE, Events.EVENT_LOCATION,
            Events.DESCRIPTION, Events.DTSTART, Events.DTEND, Events.ALL_DAY, Events.SYNC_DATA2, Events.AVAILABILITY };

    public CalendarUpsync(final Account account, final FolderValue folder, final SyncRequestWriter requestWriter) {
        super("Calendar", account, folder, requestWriter);
    }

    private long calendarId(final Context context) {
        return CalendarUtilities.getCalendarIdForAccountName(context.getContentResolver(), account.emailAddress, folder);
    }

    private static int attempts(final ContentValues values) {
        String text = values.getAsString(Events.SYNC_DATA5);
        try {
            return text == null ? 0 : Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void writeEvent(final WbxmlSerializer out, final ContentValues values) {
        long start = nonNullLong(values.getAsLong(Events.DTSTART));
        long end = nonNullLong(values.getAsLong(Events.DTEND));
        out.writeStringElement(262, boolToString(nonNullInteger(values.getAsInteger(Events.ALL_DAY)) == 1));
        out.writeStringElement(295, CalendarProvider.toEasDateTime(start));
        out.writeStringElement(274, CalendarProvider.toEasDateTime(end > 0 ? end : start));
        out.writeStringElement(294, nullToEmpty(values.getAsString(Events.TITLE)));
        String location = values.getAsString(Events.EVENT_LOCATION);
        if (location != null) {
            out.writeStringElement(279, location);
        }
        if (writer.protocolVersion >= 3072) {
            out.startTag(1098);
            out.writeStringElement(1094, "1");
            out.writeStringElement(1099, nullToEmpty(values.getAsString(Events.DESCRIPTION)));
            out.endTag();
        } else {
            out.writeStringElement(267, nullToEmpty(values.getAsString(Events.DESCRIPTION)));
        }
        out.writeStringElement(269, nonNullInteger(values.getAsInteger(Events.AVAILABILITY)) == Events.AVAILABILITY_FREE ? "0" : "2");
        out.writeStringElement(296, CalendarUtilities.getCalendarUid(values));
    }

    @Override
    protected void writeAddItem(final WbxmlSerializer out, final Record2 record,
            final Context context, final SyncBatch batch) {
        writeEvent(out, record.values);
    }

    @Override
    protected void writeChangeItem(final WbxmlSerializer out, final Event event,
            final Context context, final SyncBatch batch) {
        writeEvent(out, event.values);
    }

    private Cursor query(final Context context, final String selection) {
        return context.getContentResolver().query(Events.CONTENT_URI, PROJECTION,
                Events.CALENDAR_ID + "=? AND " + selection, new String[] { Long.toString(calendarId(context)) }, null);
    }

    @Override
    protected ArrayList<Record2> getAddItems(final Context context) {
        return readItems(query(context, Events.DIRTY + "=1 AND " + Events._SYNC_ID + " IS NULL AND " + Events.DELETED + "=0"),
                cursor -> {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    return new Record2(cursor.getLong(0), folder.id, attempts(values), values);
                });
    }

    @Override
    protected ArrayList<Event> getChangeItems(final Context context) {
        return readItems(query(context, Events.DIRTY + "=1 AND " + Events._SYNC_ID + " IS NOT NULL AND " + Events.DELETED + "=0"),
                cursor -> {
                    ContentValues values = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, values);
                    return new Event(cursor.getLong(0), cursor.getString(1), folder.id, attempts(values), values);
                });
    }

    @Override
    protected ArrayList<Marker> getDeleteItems(final Context context) {
        return readItems(query(context, Events.DELETED + "=1 AND " + Events._SYNC_ID + " IS NOT NULL"),
                cursor -> new Marker(cursor.getString(1), cursor.getLong(0)));
    }
}
