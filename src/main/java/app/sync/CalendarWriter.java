/*
 * Writes parsed events into the Calendar Provider and manages the provider calendar that holds
 * them. Inserts are queued as ContentProviderOperations and applied in chunks of about 800, and
 * each reminder insert points back at its event insert in the same batch. writeEvents inserts
 * plain events first and flushes them, then finds each exception's original event by UID and
 * inserts the exception under it. createCalendar inserts a read-only synced calendar colored by
 * AccountColorManager, and removes those colors again if the insert fails.
 */
package app.sync;

import android.accounts.Account;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.CalendarContract;
import android.text.format.Time;

import app.common.Logger2;

import app.caldav.IcsEventUtils;

import calendar.colors.AccountColorManager;

import java.util.ArrayList;
import java.util.List;

public class CalendarWriter {
    private static final String TAG="e";

    public static boolean validateCalendar(ContentResolver cr, Context context, Account account) {
        AccountColorManager colorManager = new AccountColorManager(cr, context, account.name,
                                                                   account.type);


        // Returns false after logging when the color manager cannot ensure the account's colors;
        // otherwise returns true.
        if(!colorManager.ensureColors()){
            Logger2.logError(TAG, "Could not calendar problems due to issues");
            return false;
        }
        return true;
    }
    public static void deleteEventsForCalendar(ContentResolver cr, Account account,
                                               long CalendarId) {
        Uri uri = getEventsUri(account);

        // Deletes every event row of the given calendar through the account-qualified events URI.
        cr.delete(uri, "calendar_id = " + Long.toString(CalendarId), null);
    }

    private static void applyBatch(ContentResolver cr, ArrayList<ContentProviderOperation> ops) {
        try {
            cr.applyBatch("com.android.calendar", ops);
            // The list is cleared only after success, so callers can keep reusing it for the next
            // chunk of operations.
            ops.clear();
        } catch (Throwable exception) {
            // Checked RemoteException and OperationApplicationException leave here unwrapped and
            // undeclared. writeEvents therefore needs no throws clause, while callers still
            // receive the original exception type.
            throw sneakyThrow(exception);
        }
    }

    private static Uri getCalendarsUri(Account account) {
        return IcsEventUtils.appendAccountParams(CalendarContract.Calendars.CONTENT_URI, account);
    }

    private static Uri getCalendarUri(Account account, long id) {
        return ContentUris.withAppendedId(getCalendarsUri(account), id);
    }

    private static Uri getEventsUri(Account account) {
        return IcsEventUtils.appendAccountParams(CalendarContract.Events.CONTENT_URI, account);
    }

    private static Uri getExceptionUri(Account account, long eventId) {
        // Appending the original event's id to the exceptions URI makes an insert there create an
        // exception of that event rather than a standalone row.
        return IcsEventUtils.appendAccountParams(CalendarContract.Events.CONTENT_EXCEPTION_URI, account).buildUpon().appendPath(String.valueOf(eventId)).build();
    }

    private static Uri getRemindersUri(Account account) {
        return IcsEventUtils.appendAccountParams(CalendarContract.Reminders.CONTENT_URI, account);
    }
    private static void addEventOperations(ArrayList<ContentProviderOperation> ops,
                                          Uri eventsUri, Uri remindersUri,
                                          EventValues values) {
        // Allowing yield lets the provider yield its transaction between operations in long
        // batches.
        ops.add(ContentProviderOperation.newInsert(eventsUri).withValues(values.eventValues).withYieldAllowed(true).build());

        if (values.reminderValues != null) {
            // The back reference takes the id produced by the event insert just added at index
            // ops.size()-1, so an event and its reminder must be applied in the same batch.
            // Callers check the 800 limit only after both are queued, so the pair is never split.
            ops.add(ContentProviderOperation.newInsert(remindersUri)
                                    .withValues(values.reminderValues)
                                    .withValueBackReference("event_id",ops.size()-1)
                                    .withYieldAllowed(true).build());
        }
    }

    /**
     * Write events to the Calendar Provider as either new events or
     * event exceptions. This code makes use of ContentProviderOperations
     * to reduce the number of transactions to the Calendar Provider.
     */
    public static void writeEvents(ContentResolver cr,
                                   Account account,
                                   List<EventValues> events) {
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        Uri eventsUri = getEventsUri(account);
        Uri remindersUri = getRemindersUri(account);

        // For each iCalendar VEVENT, add an event to the CalendarProvider.
        // If this VEVENT is an exception, we attempt to find the original
        // event in the CalendarProvider and add an exception to this event
        // (exception events always have an ORIGINAL_INSTANCE_TIME column).
        for (EventValues values : events) {
            // The first pass handles only plain events, so their rows exist before any exception
            // looks them up.
            if (!isException(values)) {
                addEventOperations(ops, eventsUri, remindersUri, values);
                // When every event has a reminder, ops grow by two per event and the first flush
                // comes after 400 events; without reminders it comes after 800.
                if (ops.size() >= 800) {
                    applyBatch(cr, ops);
                }
            }
        }

        if (ops.size() > 0) {
            // Flushing the remainder here must happen before the second pass, because the UID
            // query sees only rows that have been applied.
            applyBatch(cr, ops);
        }

        for (EventValues values : events) {
            if (isException(values)) {
                String uid2445 = values.eventValues.getAsString(CalendarContract.Events.UID_2445);
                if (uid2445 == null) {
                    // An exception without a UID cannot be matched to an original, so it is
                    // skipped.
                    continue;
                }
                // Only original (non-exception) events match.
                Cursor cursor = cr.query(eventsUri,
                                           new String[] { CalendarContract.Events._ID },
                                           CalendarContract.Events.UID_2445 + " = ? AND "
                                                   + CalendarContract.Events.ORIGINAL_INSTANCE_TIME + " IS NULL",
                                           new String[] { uid2445 },
                                           null);
                try {
                    // Exactly one original must match. With none or with several matches, the
                    // exception is dropped without notice.
                    if ((cursor != null) && (cursor.getCount() == 1)) {
                        if (cursor.moveToFirst()) {
                            long id = cursor.getLong(0);
                            addEventOperations(ops, getExceptionUri(account, id), remindersUri,
                                                 values);
                            if (ops.size() >= 800) {
                                applyBatch(cr, ops);
                            }
                        }
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        }

        if (ops.size() > 0) {
            // Applies the exceptions left over after the last full chunk.
            applyBatch(cr, ops);
        }
    }

    /**
     * Return true if the specified EventValues object represents
     * a recurring event exception (as opposed to a new event).
     */
    private static boolean isException(EventValues values) {
        // EventParser sets ORIGINAL_INSTANCE_TIME only for VEVENTs that carry a RECURRENCE-ID.
        return values.eventValues.containsKey(CalendarContract.Events.ORIGINAL_INSTANCE_TIME);
    }

    public static boolean renameCalendar(ContentResolver cr,Account account, long id,String title) {
        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Calendars.NAME,title);
        cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, title);
        cv.put(CalendarContract.Calendars.OWNER_ACCOUNT, title);
        cv.put(CalendarContract.Calendars.ACCOUNT_NAME,title);

        // The update targets a single calendar id, so true means that one row changed. All four
        // name-related columns receive the new title.
        return cr.update(getCalendarUri(account, id), cv, null, null) == 1;
    }

    /**
     * Unlike the others this is an instance method, so subclasses can override the protected color
     * hooks below. Returns the new calendar id, or -1 on failure.
     */
    public long createCalendar(final ContentResolver cr, Context ctx, Account account) {
        String name=account.name;
        ContentValues cv = new ContentValues();
        cv.put(CalendarContract.Calendars.NAME, name);
        cv.put(CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, name);
        cv.put(CalendarContract.Calendars.OWNER_ACCOUNT, name);
        cv.put(CalendarContract.Calendars.ACCOUNT_NAME, name);
        cv.put(CalendarContract.Calendars.ACCOUNT_TYPE, account.type);
        cv.put(CalendarContract.Calendars.SYNC_EVENTS, 1);

        AccountColorManager colorManager = createColorManager(cr, ctx, account.name, account.type);
        cv.put(CalendarContract.Calendars.CALENDAR_COLOR, getCalendarColor(colorManager));

        // If the color could not be supplied, we cannot create the calendar.
        if (!colorManager.fillColorValues(cv)) {
            Logger2.logError(TAG, "Could not create calendar due to color problems");
            return -1;
        }

        cv.put(CalendarContract.Calendars.VISIBLE, 1);
        // The calendar takes the device's current time zone, and its access level is read-only.
        cv.put(CalendarContract.Calendars.CALENDAR_TIME_ZONE, Time.getCurrentTimezone());
        cv.put(CalendarContract.Calendars.CAN_ORGANIZER_RESPOND, 0);
        cv.put(CalendarContract.Calendars.CALENDAR_ACCESS_LEVEL,
                    CalendarContract.Calendars.CAL_ACCESS_READ);
        Uri calendarUri=getCalendarsUri(account);
        Uri result = cr.insert(calendarUri, cv);
        if (result != null) {
            return Long.parseLong(result.getPathSegments().get(1));
        }

        // Insert failed: remove the colors added for this calendar.
        ArrayList<ContentProviderOperation> ops = colorManager.buildCleanupOps();

        // Cleanup errors are only logged, and the method still reports failure with -1.
        if (ops.size() > 0) {
            try {
                cr.applyBatch(CalendarContract.AUTHORITY, ops);
            } catch (RemoteException | OperationApplicationException e) {
                Logger2.logException(TAG, e, "Error while applying batch to delete colors");
            }
        }

        return -1;
    }

    protected AccountColorManager createColorManager(ContentResolver cr, Context ctx, String accountName,String accountType) {
        return new AccountColorManager(cr, ctx, accountName, accountType);
    }

    protected Integer getCalendarColor(AccountColorManager colorManager) {
       // Returns the color the manager reports as most used. createCalendar stores it before
       // fillColorValues runs.
       return colorManager.getMostUsedColor();
    }

    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T
    {
        // The cast to T is erased at run time, so the original throwable is thrown unchanged. The
        // RuntimeException return type only lets callers write throw sneakyThrow(e); the method
        // never returns.
        throw (T) t;
    }
}
