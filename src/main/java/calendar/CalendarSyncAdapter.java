package calendar;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import app.folder.FolderListBuilder;
import app.job.JobBatch;
import app.torrarel.CalendarUtilities;
import app.util.DurationParser;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import ews.EwsCalendarHelper;
import exchange.ews.BaseRequestElement;
import exchange.ews.BodyElement;
import exchange.ews.EwsCalendarItem;
import exchange.ews.EwsClient;
import exchange.ews.EwsContact;
import exchange.ews.FieldChange;
import exchange.ews.ItemChanges;
import exchange.ews.ItemId;
import exchange.ews.ItemProperties;
import exchange.ews.ItemSchema;
import exchange.ews.MeetingSendMode;

/**
 * Turns the local changes of one calendar folder into new EWS calendar items, item changes and
 * item ids to delete. Exception rows (with an original sync id) are left to their series.
 */
public class CalendarSyncAdapter extends FolderListBuilder {
    private static final String[] PROJECTION = {Events._ID, Events._SYNC_ID, Events.TITLE, Events.DESCRIPTION,
            Events.EVENT_LOCATION, Events.DTSTART, Events.DTEND, Events.DURATION, Events.ALL_DAY, Events.RRULE,
            Events.UID_2445, Events.HAS_ALARM, Events.HAS_ATTENDEE_DATA, Events.IS_ORGANIZER};

    private final Uri eventsUri;
    private final long calendarId;
    /** The rows of the adds last handed out, cleared of their dirty flag once sent. */
    private final List<Long> addedIds = new ArrayList<>();

    public CalendarSyncAdapter(Context context, Account account, FolderValue folder, EwsClient client) {
        super(context, account, folder, client);
        eventsUri = CalendarUtilities.addAccountParams(Events.CONTENT_URI, account.emailAddress);
        calendarId = CalendarUtilities.getCalendarIdForAccount(context.getContentResolver(), account, folder);
    }

    private Cursor queryEvents(String selection) {
        return context.getContentResolver().query(eventsUri, PROJECTION,
                selection + " AND " + Events.CALENDAR_ID + "=? AND " + Events.ORIGINAL_SYNC_ID + " IS NULL",
                new String[] {String.valueOf(calendarId)}, null);
    }

    /**
     * New local events not yet sent, each with a UID: one is given to an event that has none, so
     * the server's answer can be matched to the row.
     */
    @Override
    public List<EwsContact> getFolderItems() {
        List<EwsContact> items = new ArrayList<>();
        remoteIds = new ArrayList<>();
        addedIds.clear();
        try (Cursor cursor = queryEvents(Events._SYNC_ID + " IS NULL AND " + Events.DIRTY + "=1 AND "
                + Events.DELETED + "=0")) {
            while (cursor != null && cursor.moveToNext()) {
                long id = cursor.getLong(0);
                if (accountOk && !isSystemFolder) {
                    remoteIds.add(id);
                    continue;
                }
                EwsCalendarItem item = toCalendarItem(cursor);
                if (TextUtils.isEmpty(item.getUid())) {
                    item.setUid(UUID.randomUUID().toString());
                    ContentValues values = new ContentValues();
                    values.put(Events.UID_2445, item.getUid());
                    context.getContentResolver().update(ContentUris.withAppendedId(eventsUri, id), values, null, null);
                }
                items.add(item);
                addedIds.add(id);
            }
        }
        return items;
    }

    /** Clears the dirty flag of the adds last handed out, so they are not sent again. */
    public void markAddsSent() {
        ContentValues values = new ContentValues();
        values.put(Events.DIRTY, 0);
        for (long id : addedIds) {
            context.getContentResolver().update(ContentUris.withAppendedId(eventsUri, id), values, null, null);
        }
    }

    @Override
    public List<ItemChanges> getGroupItems() {
        return new ArrayList<ItemChanges>(getUpdatedItems());
    }

    /**
     * Changed events already on the server: title, description, location, times and all-day are
     * set; an emptied description or location is deleted. A meeting the user organizes tells all
     * its attendees; other events tell no one.
     */
    public List<JobBatch> getUpdatedItems() {
        List<JobBatch> changes = new ArrayList<>();
        localIds = new ArrayList<>();
        try (Cursor cursor = queryEvents(Events._SYNC_ID + " IS NOT NULL AND " + Events.DIRTY + "=1 AND "
                + Events.DELETED + "=0")) {
            while (cursor != null && cursor.moveToNext()) {
                if (accountOk && !isSpecialFolder) {
                    localIds.add(cursor.getLong(0));
                    continue;
                }
                EwsCalendarItem item = toCalendarItem(cursor);
                List<FieldChange> sets = new ArrayList<>();
                List<BaseRequestElement> deletes = new ArrayList<>();
                sets.add(new FieldChange(ItemProperties.subject, item.getSubject() != null ? item.getSubject() : ""));
                if (item.getBody() != null) {
                    sets.add(new FieldChange(ItemProperties.body, item.getBody()));
                } else {
                    deletes.add(ItemProperties.body);
                }
                if (item.getLocation() != null) {
                    sets.add(new FieldChange(ItemSchema.LOCATION, item.getLocation()));
                } else {
                    deletes.add(ItemSchema.LOCATION);
                }
                sets.add(new FieldChange(ItemSchema.START, item.getStart()));
                sets.add(new FieldChange(ItemSchema.END, item.getEnd()));
                sets.add(new FieldChange(ItemSchema.IS_ALL_DAY_EVENT, item.isAllDayEvent()));
                MeetingSendMode plan = cursor.getInt(12) == 1 && cursor.getInt(13) == 1
                        ? MeetingSendMode.SEND_TO_ALL_AND_SAVE_COPY : MeetingSendMode.SEND_TO_NONE;
                changes.add(new JobBatch(new ItemId(cursor.getString(1)), sets, deletes, plan));
            }
        }
        return changes;
    }

    /** Deleted events that are on the server. */
    @Override
    public List<ItemId> getSeparatorItems() {
        List<ItemId> ids = new ArrayList<>();
        try (Cursor cursor = queryEvents(Events._SYNC_ID + " IS NOT NULL AND " + Events.DELETED + "=1")) {
            while (cursor != null && cursor.moveToNext()) {
                ids.add(new ItemId(cursor.getString(1)));
            }
        }
        return ids;
    }

    /**
     * The event row as a calendar item; the end comes from DTEND, else from DURATION, and the
     * reminder from the event's first reminder row.
     */
    private EwsCalendarItem toCalendarItem(Cursor cursor) {
        EwsCalendarItem item = new EwsCalendarItem();
        item.setLocalId(cursor.getLong(0));
        item.setSubject(cursor.getString(2));
        if (!TextUtils.isEmpty(cursor.getString(3))) {
            item.setBody(new BodyElement(cursor.getString(3)));
        }
        if (!TextUtils.isEmpty(cursor.getString(4))) {
            item.setLocation(cursor.getString(4));
        }
        long start = cursor.getLong(5);
        long end = cursor.isNull(6) ? start + durationMillis(cursor.getString(7)) : cursor.getLong(6);
        item.setStart(new Date(start));
        item.setEnd(new Date(end));
        item.setAllDayEvent(cursor.getInt(8) == 1);
        if (!TextUtils.isEmpty(cursor.getString(9))) {
            item.setRecurrence(EwsCalendarHelper.parseRecurrence(cursor.getString(9), new Date(start)));
        }
        item.setUid(cursor.getString(10));
        if (cursor.getInt(11) == 1) {
            try (Cursor reminders = context.getContentResolver().query(Reminders.CONTENT_URI,
                    new String[] {Reminders.MINUTES}, Reminders.EVENT_ID + "=?",
                    new String[] {String.valueOf(cursor.getLong(0))}, null)) {
                if (reminders != null && reminders.moveToFirst()) {
                    item.setReminderMinutesBeforeStart(reminders.getInt(0));
                }
            }
        }
        return item;
    }

    /** The row's DURATION in milliseconds; 0 when absent or unreadable. */
    private static long durationMillis(String duration) {
        if (TextUtils.isEmpty(duration)) {
            return 0;
        }
        DurationParser parser = new DurationParser();
        try {
            parser.parse(duration);
        } catch (ParseException e) {
            return 0;
        }
        return parser.getMillis();
    }
}
