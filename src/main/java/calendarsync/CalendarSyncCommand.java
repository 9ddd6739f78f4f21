package calendarsync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Events;

import app.eas.command.CalendarProvider;
import app.torrarel.CalendarUtilities;

import com.garrobex.email.utils.Utility;
import com.garrobex.wbxml.WbxmlParser;

import crypto.BatchOperation;

import eas.folder.sync.FolderSyncStatus;
import eas.parser.CollectionCommand;
import eas.sync.SyncBatch;

import email.config.AccountConfig;

import java.util.ArrayList;
import java.util.TimeZone;

/**
 * A CollectionCommand implementation to handle syncing one calendar folder with EAS. Events land
 * in the calendar created for the folder (calendarId) through sync-adapter URIs.
 */
public class CalendarSyncCommand extends CollectionCommand {

    private final long calendarId;
    private final ArrayList<BatchOperation> operations = new ArrayList<BatchOperation>();

    public CalendarSyncCommand(WbxmlParser parser, Context context, FolderSyncStatus status, SyncBatch batch,
            String accountEmailAddress, long accountId, Account account, long calendarId, AccountConfig config) {
        super(parser, context, status, batch, accountEmailAddress, accountId, account, config);
        this.calendarId = calendarId;
    }

    private Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_NAME, collectionId)
                .appendQueryParameter(CalendarContract.Calendars.ACCOUNT_TYPE, "com.garrobex.email.unified").build();
    }

    private static int toAttendeeStatus(int serverStatus) {
        switch (serverStatus) {
        case 2: return Attendees.ATTENDEE_STATUS_TENTATIVE;
        case 3: return Attendees.ATTENDEE_STATUS_ACCEPTED;
        case 4: return Attendees.ATTENDEE_STATUS_DECLINED;
        case 5: return Attendees.ATTENDEE_STATUS_INVITED;
        default: return Attendees.ATTENDEE_STATUS_NONE;
        }
    }

    private long readTime() {
        return Utility.parseDateTimeToMillis(parser.getText());
    }

    private void parseRecurrence(ContentValues values) {
        int type = -1, count = 0, interval = 0, dayOfWeek = 0, dayOfMonth = 0, weekOfMonth = 0, monthOfYear = 0;
        String until = null;
        while (parser.findTag(283) != 3) {
            switch (parser.currentTag) {
            case 284: type = parser.getInt(); break;
            case 285: until = CalendarUtilities.convertToBasicDateTime(parser.getText()); break;
            case 286: count = parser.getInt(); break;
            case 287: interval = parser.getInt(); break;
            case 288: dayOfWeek = parser.getInt(); break;
            case 289: dayOfMonth = parser.getInt(); break;
            case 290: weekOfMonth = parser.getInt(); break;
            case 291: monthOfYear = parser.getInt(); break;
            default: parser.skip();
            }
        }
        String rrule = CalendarUtilities.createRrule(type, count, interval, dayOfWeek, 0, dayOfMonth, weekOfMonth, monthOfYear, until);
        if (rrule != null) {
            values.put(Events.RRULE, rrule);
        }
    }

    private void parseAttendees(ArrayList<ContentValues> attendees) {
        while (parser.findTag(263) != 3) {
            if (parser.currentTag != 264) {
                parser.skip();
                continue;
            }
            ContentValues attendee = new ContentValues();
            while (parser.findTag(264) != 3) {
                switch (parser.currentTag) {
                case 265: attendee.put(Attendees.ATTENDEE_EMAIL, parser.getText()); break;
                case 266: attendee.put(Attendees.ATTENDEE_NAME, parser.getText()); break;
                case 297: attendee.put(Attendees.ATTENDEE_STATUS, toAttendeeStatus(parser.getInt())); break;
                case 298: attendee.put(Attendees.ATTENDEE_TYPE, parser.getInt()); break;
                default: parser.skip();
                }
            }
            attendee.put(Attendees.ATTENDEE_RELATIONSHIP, Attendees.RELATIONSHIP_ATTENDEE);
            attendees.add(attendee);
        }
    }

    /**
     * Reads one event's application data, then queues its insert (eventId < 0) or update, and its
     * attendees.
     */
    private void parseEvent(String serverId, long eventId) {
        ContentValues values = new ContentValues();
        ArrayList<ContentValues> attendees = new ArrayList<ContentValues>();
        TimeZone zone = TimeZone.getTimeZone("UTC");
        long start = 0, end = 0;
        boolean allDay = false;
        while (parser.findTag(29) != 3) {
            switch (parser.currentTag) {
            case 261:
                TimeZone found = CalendarProvider.findTimeZone(parser.getText());
                if (found != null) {
                    zone = found;
                }
                break;
            case 262: allDay = parser.getInt() == 1; break;
            case 295: start = readTime(); break;
            case 274: end = readTime(); break;
            case 294: values.put(Events.TITLE, parser.getText()); break;
            case 279: values.put(Events.EVENT_LOCATION, parser.getText()); break;
            case 267: values.put(Events.DESCRIPTION, parser.getText()); break;
            case 1098:
                while (parser.findTag(1098) != 3) {
                    if (parser.currentTag == 1099) {
                        values.put(Events.DESCRIPTION, parser.getText());
                    } else {
                        parser.skip();
                    }
                }
                break;
            case 1120: values.put(Events.EVENT_LOCATION, CalendarProvider.parseLocation(parser)); break;
            case 296: values.put(Events.SYNC_DATA2, parser.getText()); break;
            case 281: values.put(Events.ORGANIZER, parser.getText()); break;
            case 269: values.put(Events.AVAILABILITY, parser.getInt() == 0 ? Events.AVAILABILITY_FREE : Events.AVAILABILITY_BUSY); break;
            case 283: parseRecurrence(values); break;
            case 263: parseAttendees(attendees); break;
            default: parser.skip();
            }
        }
        values.put(Events.CALENDAR_ID, calendarId);
        values.put(Events._SYNC_ID, serverId);
        values.put(Events.DTSTART, start);
        values.put(Events.ALL_DAY, allDay ? 1 : 0);
        values.put(Events.EVENT_TIMEZONE, allDay ? "UTC" : zone.getID());
        if (values.containsKey(Events.RRULE)) {
            values.put(Events.DURATION, "P" + Math.max(0, (end - start) / 1000) + "S");
        } else {
            values.put(Events.DTEND, end);
        }
        values.put(Events.DIRTY, 0);

        int ref = operations.size();
        if (eventId < 0) {
            operations.add(new BatchOperation(ContentProviderOperation.newInsert(asSyncAdapter(Events.CONTENT_URI)).withValues(values)));
        } else {
            operations.add(new BatchOperation(ContentProviderOperation.newUpdate(asSyncAdapter(Events.CONTENT_URI))
                    .withSelection(Events._ID + "=?", new String[] {Long.toString(eventId)}).withValues(values).build()));
            operations.add(new BatchOperation(ContentProviderOperation.newDelete(asSyncAdapter(Attendees.CONTENT_URI))
                    .withSelection(Attendees.EVENT_ID + "=?", new String[] {Long.toString(eventId)}).build()));
        }
        for (ContentValues attendee : attendees) {
            ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(asSyncAdapter(Attendees.CONTENT_URI))
                    .withValues(attendee);
            if (eventId < 0) {
                operations.add(new BatchOperation(builder, Attendees.EVENT_ID, ref));
            } else {
                builder.withValue(Attendees.EVENT_ID, eventId);
                operations.add(new BatchOperation(builder));
            }
        }
    }

    /**
     * The local id of the event with this server id in this calendar, or -1.
     */
    private long queryEventId(String serverId) {
        Cursor c = context.getContentResolver().query(Events.CONTENT_URI, new String[] {Events._ID},
                Events._SYNC_ID + "=? AND " + Events.CALENDAR_ID + "=?", new String[] {serverId, Long.toString(calendarId)}, null);
        if (c == null) {
            return -1L;
        }
        try {
            return c.moveToFirst() ? c.getLong(0) : -1L;
        } finally {
            c.close();
        }
    }

    @Override
    protected ArrayList<BatchOperation> buildOperations() {
        return operations;
    }

    @Override
    protected void onAdd(String serverId) {
        parseEvent(serverId, queryEventId(serverId));
    }

    @Override
    protected void onChange(String serverId) {
        parseEvent(serverId, queryEventId(serverId));
    }

    @Override
    protected void onDelete(String serverId) {
        long eventId = queryEventId(serverId);
        if (eventId >= 0) {
            operations.add(new BatchOperation(ContentProviderOperation.newDelete(asSyncAdapter(Events.CONTENT_URI))
                    .withSelection(Events._ID + "=?", new String[] {Long.toString(eventId)}).build()));
        }
    }

    @Override
    protected String getAuthority() {
        return CalendarContract.AUTHORITY;
    }
}
