/*
 * Serializes one folder's local tasks into a WBXML sync request. The three query overrides collect
 * tasks to add (no server id), to change (dirty, not deleted, with a server id) and to delete
 * (marked deleted, with a server id). writeAddItem and writeChangeItem both hand the item's
 * ContentValues to writeTask, which emits the fields in a fixed order ending with body, recurrence
 * and tags. writer.protocolVersion changes the output: it selects the body form and whether the
 * week start is written for frequency 1.
 */
package app.eas.tasks;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import app.galsarel.provider.UriUtils;
import app.common.Logger2;
import app.eas.command.CalendarProvider;
import app.eas.command.SemicolonListCodec;
import app.eas.command.TimeConverter;
import app.sync3.Event;
import app.sync3.Marker;
import app.sync3.Record2;
import app.tasks.Task;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.task.provider.TaskContract;
import com.garrobex.wbxml.WbxmlSerializer;

import eas.command.AbstractSyncCommands;
import eas.command.SyncRequestWriter;
import eas.sync.SyncBatch;

import com.google.common.base.Preconditions;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import recurrence2.Frequencies;
import recurrence2.RecurrenceRule;
import recurrence2.ValueRanges;
import recurrence2.WeekNumbers;

public class TasksSyncHandler extends AbstractSyncCommands {

    /**
     * Only id and server id, in this order; getDeleteItems reads them by column index 0 and 1.
     */
    private static final String[] TASK_PROJECTION = new String[] { "_id", "syncServerId" };

    /**
     * Task provider URI with bodyPreference=html, passed through UriUtils.buildSyncUri with true;
     * all three queries use it.
     */
    private static final Uri TASKS_URI =
            UriUtils.buildSyncUri(
                    TaskContract.CONTENT_URI
                            .buildUpon()
                            .appendQueryParameter(
                                    "bodyPreference",
                                    "html").build(), true);

    public TasksSyncHandler(final Account account, final FolderValue folder, final SyncRequestWriter requestWriter) {
        super("Tasks", account, folder, requestWriter);
    }

    /**
     * From protocolVersion 3072 the body goes inside tag 1098 with type "2" when body_type is 2
     * and "1" for any other value; older versions write only the text, as tag 581. In both forms a
     * null body is written as an empty string.
     */
    private void writeBody(final WbxmlSerializer out, final ContentValues values) {
        if (writer.protocolVersion >= 3072) {
            // Open the Body element
            out.startTag(1098);

            // Write type
            if (nonNullInteger(values.getAsInteger("body_type")) == 2) {
                out.writeStringElement(1094, "2");
            } else {
                out.writeStringElement(1094, "1");
            }

            // Write body
            out.writeStringElement(
                    1099,
                    nullToEmpty(values.getAsString("body")));

            out.endTag();
        } else {
            // Write body using POOM
            out.writeStringElement(
                    581,
                    nullToEmpty(values.getAsString("body")));
        }
    }

    /**
     * Each of the four dates is written only when its value is positive, so a zero or negative
     * value leaves out that element. All four are formatted through one calendar set to UTC.
     */
    private void writeDates(final WbxmlSerializer out, final ContentValues values) {
        final Calendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

        // Write the task UTC due date
        long time = nonNullLong(values.getAsLong("utc_due_date"));
        if (time > 0) {
            // Only the UTC due date goes through TimeConverter.utcToLocal; the other three are
            // formatted as stored.
            time = TimeConverter.utcToLocal(time);

            date.setTimeInMillis(time);
            out.writeStringElement(589, CalendarProvider.formatCalendar(date));
        }

        // Write the task local due date
        time = nonNullLong(values.getAsLong("due_date"));
        if (time > 0) {
            date.setTimeInMillis(time);
            out.writeStringElement(588, CalendarProvider.formatCalendar(date));
        }

        // Write the task UTC start date
        time = nonNullLong(values.getAsLong("utc_start_date"));
        if (time > 0) {
            date.setTimeInMillis(time);
            out.writeStringElement(607, CalendarProvider.formatCalendar(date));
        }

        // Write the task local start date
        time = nonNullLong(values.getAsLong("start_date"));
        if (time > 0) {
            date.setTimeInMillis(time);
            out.writeStringElement(606, CalendarProvider.formatCalendar(date));
        }
    }

    /**
     * Used for frequency 3. The day offset (599) is written only if WeekNumbers accepts it, and
     * the by-day mask (598) only if ValueRanges.isAscii accepts it; each check skips its own
     * element.
     */
    private void writeStatusFields(final WbxmlSerializer out, final RecurrenceRule rule) {
        int weekOfMonth = rule.getDayOffset();
        if (WeekNumbers.isValidWeekNumber(weekOfMonth)) {
            out.writeIntElement(599, weekOfMonth);
        }

        int dayOfWeek = rule.getByDayMask();
        if (ValueRanges.isAscii(dayOfWeek)) {
            out.writeIntElement(598, dayOfWeek);
        }
    }

    /**
     * Used for frequency 2; writes only the month day as tag 597.
     */
    private void writeSequence(final WbxmlSerializer out, final RecurrenceRule rule) {
        out.writeIntElement(597, rule.getMonthDay());
    }

    /**
     * checkArgument throws IllegalArgumentException before tag 591 is opened, and writeRRule
     * catches it, so a rejected frequency leaves no partial recurrence element.
     */
    private void writeRecurrence(final WbxmlSerializer out, final RecurrenceRule rule,
            final boolean isDeadOccurrence, final boolean regenerating) {
        Preconditions.checkArgument(Frequencies.isValidFrequency(rule.getFrequency()));

        out.startTag(591);

        // Inside tag 591: the frequency code (592), then start, count, interval and until
        // (593–596), then the frequency-specific fields.
        writeRecurrenceInterval(out, rule, regenerating);
        writeRecurrenceDates(out, rule, regenerating);
        writeRecurrenceType(out, rule, regenerating);

        // Regenerate flag first, then the dead occurrence flag
        out.writeStringElement(601, boolToString(regenerating));
        out.writeStringElement(602, boolToString(isDeadOccurrence));

        out.endTag();
    }

    /**
     * Nothing is written for regenerating rules, nor for frequency 4 or any other value not listed
     * here. Example: frequency 6 with getByMonth() 0 also writes nothing, because
     * writeWeeklyFields needs a positive month.
     */
    private void writeRecurrenceType(WbxmlSerializer out, RecurrenceRule rule, boolean regenerating) {

        if (!regenerating) {

            switch (rule.getFrequency()) {

                case 1:
                    writeDailyFields(out, rule);
                    break;

                case 2:
                    writeSequence(out, rule);
                    break;

                case 3:
                    writeStatusFields(out, rule);
                    break;

                case 5:
                    writeYearlyFields(out, rule);
                    break;

                case 6:
                    writeWeeklyFields(out, rule);
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * The start date (593, UTC) and the interval (596) are always written, and the count (595)
     * only when it is zero or more. The until date (594) needs a rule that is not regenerating, a
     * negative count and a positive until time, so count and until never both appear.
     */
    private void writeRecurrenceDates(WbxmlSerializer out, RecurrenceRule rule, boolean regenerating) {

        Calendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        date.setTimeInMillis(rule.getStartMillis());
        out.writeStringElement(593, CalendarProvider.formatCalendar(date));

        if (rule.getCount() >= 0) {
            out.writeIntElement(595, rule.getCount());
        }

        out.writeIntElement(596, rule.getInterval());

        if (!regenerating && rule.getCount() < 0 && rule.getUntilMillis() > 0) {
            date.setTimeInMillis(rule.getUntilMillis());
            out.writeStringElement(594, CalendarProvider
                    .formatCalendar(date));
        }
    }

    /**
     * Example: a regenerating rule with frequency 6 is written as 5, and one with 3 as 2. Other
     * values, and every rule that is not regenerating, are written unchanged as tag 592.
     */
    private void writeRecurrenceInterval(WbxmlSerializer out, RecurrenceRule rule,
            boolean regenerating) {
        int intervalType = rule.getFrequency();

        // Regenerating rules map frequency 3 onto 2 and 6 onto 5
        if (regenerating) {
            if (intervalType == 3) {
                intervalType = 2;
            } else if (intervalType == 6) {
                intervalType = 5;
            }
        }

        out.writeIntElement(592, intervalType);
    }

    /**
     * Used for frequency 1; always writes the by-day mask (598), and writes the week start (614)
     * only from protocolVersion 3585.
     */
    private void writeDailyFields(WbxmlSerializer out, RecurrenceRule rule) {

        out.writeIntElement(598, rule.getByDayMask());

        if (writer.protocolVersion >= 3585) {
            out.writeIntElement(614, rule.getWeekStart());
        }
    }

    /**
     * Used for frequency 6; month (600), week of month (599) and by-day mask (598) are written
     * only when getByMonth() is positive. A day offset that WeekNumbers rejects is written as 1.
     */
    private void writeWeeklyFields(WbxmlSerializer out, RecurrenceRule rule) {

        if (rule.getByMonth() > 0) {
            int weekOfMonth = rule.getDayOffset();

            out.writeIntElement(600, rule.getByMonth());
            out.writeIntElement(599, !WeekNumbers.isValidWeekNumber(weekOfMonth) ? 1 : weekOfMonth);
            out.writeIntElement(598, rule.getByDayMask());
        }
    }

    /**
     * Used for frequency 5; writes month (600) and month day (597) with no checks.
     */
    private void writeYearlyFields(WbxmlSerializer out, RecurrenceRule rule) {
        out.writeIntElement(600, rule.getByMonth());
        out.writeIntElement(597, rule.getMonthDay());
    }

    /**
     * The reminder and completion flags are always written as boolean strings, and each one
     * decides whether its date follows it.
     */
    private void writeTask(final WbxmlSerializer out, final ContentValues values) {

        // Write the subject
        out.writeStringElement(
                608,
                nullToEmpty(values.getAsString("subject")));

        // Write the importance and sensitivity
        out.writeStringElement(
                590,
                Integer.toString(values.getAsInteger("importance")));
        // Importance above and sensitivity here pass the boxed Integer to Integer.toString, so
        // both columns are expected to be set.
        out.writeStringElement(
                605,
                Integer.toString(values.getAsInteger("sensitivity")));

        // Create a calendar in UTC time
        final Calendar date = new GregorianCalendar(TimeZone.getTimeZone("UTC"));

        // Write reminder set state
        boolean reminderSet = nonNullBoolean(values.getAsBoolean("reminder_set"));
        out.writeStringElement(603, boolToString(reminderSet));

        // Write the reminder date
        if (reminderSet) {
            // reminder_date is unboxed directly, so a task whose reminder_set is true is expected
            // to carry this column.
            date.setTimeInMillis(values.getAsLong("reminder_date"));
            out.writeStringElement(
                    604,
                    CalendarProvider.formatCalendar(date));
        }

        // Write the dates
        writeDates(out, values);

        // Write complete status
        boolean isComplete = nonNullBoolean(values.getAsBoolean("complete"));
        out.writeStringElement(586, boolToString(isComplete));

        // Write completed date
        if (isComplete) {
            // Example: a completed task with completed_date 0 is sent with the time of
            // serialization as its completed date.
            long time = nonNullLong(values.getAsLong("completed_date"));
            // If the date is not set then default to using the current date
            if (time > 0) {
                date.setTimeInMillis(time);
                out.writeStringElement(
                        587,
                        CalendarProvider.formatCalendar(date));
            } else {
                date.setTimeInMillis(System.currentTimeMillis());
                out.writeStringElement(
                        587,
                        CalendarProvider.formatCalendar(date));
            }
        }

        // Now write the task body
        writeBody(out, values);

        // Write the RRULE data
        writeRRule(out, values);

        // Finally finish with the tags
        SemicolonListCodec.writeSemicolonList(
                out,
                values,
                "tags",
                584,
                585);
    }

    /* package */ void writeRRule(WbxmlSerializer out, ContentValues values) {

        // Recurrence is emitted only when rrule is set and rrule_start_date is positive. A parse
        // failure from RecurrenceRule or a frequency rejected in writeRecurrence is logged, and
        // the task is then sent with no recurrence data.
        String rrule = values.getAsString("rrule");
        long startTime = nonNullLong(values.getAsLong("rrule_start_date"));

        // A task must have a rrule specified AND have a start date
        if (rrule != null && startTime > 0) {
            boolean isDeadOccurrence = nonNullBoolean(values
                    .getAsBoolean("dead_occur"));
            boolean regenerating = nonNullBoolean(values
                    .getAsBoolean("regenerate"));

            try {
                writeRecurrence(out, new RecurrenceRule(rrule, startTime), isDeadOccurrence,
                        regenerating);
            } catch (ParseException | IllegalArgumentException e) {
                Logger2.error("EAS", "Unable to parse RRULE: %s", e.toString());
            }
        }
    }

    /* package */ ContentValues stripCreationDate(final Task task) {
        // Takes the task's values and removes creation_date, so that column never goes out in add
        // or change items.
        final ContentValues taskValues = task.toContentValues();

        // Remove the creation date value
        if (taskValues.containsKey("creation_date")) {
            taskValues.remove("creation_date");
        }

        return taskValues;
    }

    // Implement the abstract methods from AbstractSyncCommands

    @Override
    protected void writeAddItem(final WbxmlSerializer out, final Record2 record,
            final Context context, final SyncBatch batch) {

        // Adds and changes are serialized the same way; only the item type that carries the values
        // differs.
        writeTask(out, record.values);
    }

    @Override
    protected void writeChangeItem(final WbxmlSerializer out, final Event event,
            final Context context, final SyncBatch batch) {

        writeTask(out, event.values);
    }

    @Override
    protected ArrayList<Record2> getAddItems(final Context context) {

        // Query the provider for all tasks that do NOT have a syncServerId and have the current
        // folder's "mailboxKey"
        final ArrayList<Record2> addItems = new ArrayList<Record2>();

        final ContentResolver cr = context.getContentResolver();

        // Selects rows whose mailboxKey equals the folder id and that have no server id. A null
        // cursor gives an empty list.
        Cursor cursor = cr.query(TASKS_URI, TaskContract.PROJECTION,
                "mailboxKey = ? AND syncServerId ISNULL",
                new String[] { Long.toString(folder.id)
                }, null);

        if (cursor == null) {
            return addItems;
        }

        try {
            while (cursor.moveToNext()) {
                final Task task = Task.CREATOR.fromCursor(cursor);

                addItems.add(new Record2(task.localId, task.mailboxKey, stripCreationDate(task)));
            }
        } finally {
            cursor.close();
        }

        return addItems;
    }

    @Override
    protected ArrayList<Event> getChangeItems(final Context context) {

        // Query the provider for all tasks for the given sync folder that DO have a syncServerId,
        // are NOT deleted, and are marked "dirty" (i.e. have changed)
        final ArrayList<Event> changedItems = new ArrayList<Event>();

        final ContentResolver cr = context.getContentResolver();

        // Each row becomes an Event that carries the server id the change is addressed by, and its
        // values are stripped of creation_date.
        final Cursor cursor = cr.query(TASKS_URI, TaskContract.PROJECTION,
                "sync2 = ? AND dirty = 1 AND syncServerId IS NOT NULL AND deleted != 1",
                new String[] { Long.toString(folder.id) }, null);

        if (cursor == null) {
            return changedItems;
        }

        try {
            while (cursor.moveToNext()) {
                final Task task = Task.CREATOR.fromCursor(cursor);

                changedItems.add(new Event(
                        task.localId, task.syncServerId, task.mailboxKey, stripCreationDate(task)));
            }
        } finally {
            cursor.close();
        }

        return changedItems;
    }

    @Override
    protected ArrayList<Marker> getDeleteItems(final Context context) {

        // Query the provider for all tasks for the given sync folder that are marked deleted and
        // have a syncServerId
        final ArrayList<Marker> deletedItems = new ArrayList<Marker>();

        final ContentResolver cr = context.getContentResolver();

        // Uses the two-column projection, because a delete marker needs only the server id and the
        // local id.
        final Cursor cursor = cr.query(TASKS_URI, TASK_PROJECTION,
                "sync2 = ? AND deleted = 1 AND syncServerId IS NOT NULL",
                new String[] { Long.toString(this.folder.id) }, null);

        if (cursor == null) {
            return deletedItems;
        }

        try {
            while (cursor.moveToNext()) {
                final String syncServerId = cursor.getString(1);
                final long localId = cursor.getLong(0);

                // Skip rows without a syncServerId
                if (syncServerId == null) {
                    continue;
                }

                deletedItems.add(new Marker(syncServerId, localId));
            }
        } finally {
            cursor.close();
        }

        return deletedItems;
    }
}
