/*
 * Turns a meeting-response message into a queued Calendar provider update of one attendee's
 * status. tryUpdate reads the response from the message state bits and takes the single type 1 and
 * type 0 contact addresses. It then runs four provider queries in a fixed chain: the event by UID
 * and account, the attendee within that calendar, the calendar's sync id, and the matching folder
 * row. Each query must yield exactly one row, or the chain stops with a log. An update is added to
 * the caller's SyncBatch only when the stored status differs, and nothing is written until the
 * caller commits the batch.
 */
package calendarsync;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.common.Logger2;

import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageContactValue;
import com.garrobex.message.service.MessageValue;

import crypto.BatchOperation;

import eas.sync.SyncBatch;

import java.util.List;

import app.galsarel.provider.FolderContract;

/**
 * Updates the status of an event attendee when the host receives a meeting response.
 */
public final class AttendeeStatusUpdater {

    private static final String TAG = "EAS";

    /**
     * The query helpers read cursor columns by index, so column order here is part of the
     * contract; in attendeeProjection the row id must stay at 0 and the status at 1.
     */
    private final static String[] calendarIdProjection = new String[]{Events.CALENDAR_ID};
    private final static String[] syncIdProjection = new String[]{Calendars._SYNC_ID};
    private final static String[] attendeeProjection = new String[]{Attendees._ID, Attendees.ATTENDEE_STATUS};

    /**
     * Queues one attendee update in the batch under the given folder id, which also gets the
     * Calendar authority. The URI carries the sync adapter caller flag together with an account
     * name and type, which CalendarContract requires for sync adapter writes. The account name is
     * whatever tryUpdate passes as calOwner, which is the receiver address.
     */
    private static void addUpdateOperation(@NonNull SyncBatch batch, long calId,
                                           long attendeeId, int attendeeStatus, String calOwner) {
        Logger2.debug(TAG, "AttendeeStatusUpdater.addUpdateOperation() folderId: %d, attendeeId: %d, attendeeStatus: %d",
                calId, attendeeId, attendeeStatus);

        batch.setAuthority(calId, CalendarContract.AUTHORITY);
        Uri uri = ContentUris.withAppendedId(Attendees.CONTENT_URI, attendeeId)
                .buildUpon()
                .appendQueryParameter(CalendarContract.CALLER_IS_SYNCADAPTER, "true")
                .appendQueryParameter(Calendars.ACCOUNT_NAME, calOwner)
                .appendQueryParameter(Calendars.ACCOUNT_TYPE, "com.garrobex.email.unified")
                .build();

        batch.addOperation(calId, new BatchOperation(ContentProviderOperation.newUpdate(uri)
                        .withValue(Attendees.ATTENDEE_STATUS, attendeeStatus))
        );
    }

    /**
     * Checks the response bits in a fixed order, so the first match wins: a state with both the
     * 0x80000000000 and 0x200000000000 bits set yields ACCEPTED, not TENTATIVE. With none of the
     * three bits set it returns ATTENDEE_STATUS_NONE, which tryUpdate treats as not a response.
     */
    public static int getAttendeeStatus(@NonNull MessageValue message) {
        final long flags = message.getState();

        if ((flags & 0x80000000000L) > 0) {
            return Attendees.ATTENDEE_STATUS_ACCEPTED;
        }

        if ((flags & 0x100000000000L) > 0) {
            return Attendees.ATTENDEE_STATUS_DECLINED;
        }

        if ((flags & 0x200000000000L) > 0) {
            return Attendees.ATTENDEE_STATUS_TENTATIVE;
        }

        return Attendees.ATTENDEE_STATUS_NONE;
    }

    /**
     * Returns an address only when exactly one contact of the type exists; zero or several
     * contacts give null, which stops tryUpdate.
     */
    private static String getContactEmail(@NonNull MessageValue message, int type) {
        List<MessageContactValue> contacts = message.getContactsByType(type);
        if (contacts.size() == 1) {
            return contacts.get(0).address;
        }
        return null;
    }

    private static boolean hasSingleRow(Cursor cursor) {
        // Rejects a null cursor and any result that is not exactly one row, so ambiguous matches
        // count as not found; moveToFirst also positions the cursor for the caller's column reads.
        return cursor != null && cursor.getCount() == 1 && cursor.moveToFirst();
    }

    /**
     * Returns the attendee row id and its current status, or null when no unique row matches the
     * UID, email and calendar id. Try-with-resources closes the cursor on every path and accepts a
     * null cursor.
     */
    @Nullable
    private static Pair<Long, Integer> queryAttendee(@NonNull ContentResolver cr,
                                                     @NonNull String eventUid,
                                                     String senderEmail, long eventId) {
        try (final Cursor attendeeCursor = cr.query(
                Attendees.CONTENT_URI, attendeeProjection,
                Events.UID_2445 + "=? AND " + Attendees.ATTENDEE_EMAIL + "=? AND " + Events.CALENDAR_ID + "=?",
                new String[]{eventUid, senderEmail, String.valueOf(eventId)}, null)) {
            if (hasSingleRow(attendeeCursor)) {
                return new Pair<>(attendeeCursor.getLong(0), attendeeCursor.getInt(1));
            } else {
                Logger2.warn(TAG, "AttendeeStatusUpdater: problem getting attendees cursor");
            }
        }
        return null;
    }

    /**
     * Returns the CALENDAR_ID column of the single event with this UID under the receiver's
     * account, not the event row id; -1 means no unique match. Later steps use this value as a
     * calendar id.
     */
    private static long queryEventId(@NonNull ContentResolver cr, @NonNull String eventUid, String receiverEmail) {
        try (final Cursor eventCursor = cr.query(
                Events.CONTENT_URI, calendarIdProjection,
                Events.UID_2445 + "=? AND " + Events.ACCOUNT_NAME + "=?",
                new String[]{eventUid, receiverEmail}, null)) {
            if (hasSingleRow(eventCursor)) {
                return eventCursor.getLong(0);
            } else {
                Logger2.warn(TAG, "AttendeeStatusUpdater: problem getting events cursor");
            }
        }
        return -1;
    }

    /**
     * Looks up the calendar whose _ID equals the value from queryEventId and returns its _SYNC_ID,
     * or null when there is no unique row.
     */
    private static String queryCalendarSyncId(@NonNull ContentResolver cr, long eventId) {
        try (final Cursor calendarCursor = cr.query(
                CalendarContract.Calendars.CONTENT_URI, syncIdProjection,
                Calendars._ID + "=?",
                new String[]{String.valueOf(eventId)}, null)) {
            if (hasSingleRow(calendarCursor)) {
                return calendarCursor.getString(0);
            } else {
                Logger2.warn(TAG, "AttendeeStatusUpdater: problem getting calendars cursor");
            }
        }
        return null;
    }

    /**
     * Maps the calendar sync id to a folder id by matching remote_id within the account; returns
     * -1 when no unique folder row matches.
     */
    private static long queryFolderId(@NonNull ContentResolver cr, long accountId, String syncId) {
        try (final Cursor folderCursor = cr.query(FolderContract.FolderColumns.folderUri, FolderContract.FolderColumns.folderProjection,
                "account_id=? AND remote_id=?",
                new String[]{String.valueOf(accountId), syncId}, null)) {
            if (hasSingleRow(folderCursor)) {
                return new FolderValue(folderCursor).id;
            } else {
                Logger2.warn(TAG, "AttendeeStatusUpdater: problem getting folders cursor");
            }
        }
        return -1;
    }

    /**
     * Every exit before the last line only logs and returns, leaving the batch untouched. The
     * serverId argument is used as the account id when looking up the folder.
     */
    public static void tryUpdate(@NonNull Context context,
                                  @NonNull MessageValue msg,
                                  @NonNull String eventUid,
                                  long serverId,
                                  @NonNull SyncBatch batch) {
        Logger2.debug(TAG, "AttendeeStatusUpdater.tryUpdate()");
        int status = getAttendeeStatus(msg);

        if (status == Attendees.ATTENDEE_STATUS_NONE) {
            Logger2.debug(TAG, "message not a response, quitting tryUpdate()");
            return;
        }

        // Get the sender's email address (the attendee); we use this to find the attendee entry
        final String senderEmail = getContactEmail(msg, 1);
        if (TextUtils.isEmpty(senderEmail)) {
            Logger2.warn(TAG, "AttendeeStatusUpdater: problem getting senderEmail, quitting");
            return;
        }
        // Get the receiver's email address; we use this to help find the event
        String receiverEmail = getContactEmail(msg, 0);
        if (TextUtils.isEmpty(receiverEmail)) {
            Logger2.warn(TAG, "AttendeeStatusUpdater: problem getting receiverEmail, quitting");
            return;
        }
        final ContentResolver cr = context.getContentResolver();
        if (cr == null) {
            Logger2.error(TAG, "AttendeeStatusUpdater: contentResolver is null, quitting");
            return;
        }

        Pair<Long, Integer> currentAttendee;

        // Find the local event (holding a record for the attendees)
        // Find the Event corresponding to this uid
        long eventId = queryEventId(cr, eventUid, receiverEmail);
        if (eventId == -1) return; //already logged

        // Find the Attendee, and look at his status
        currentAttendee = queryAttendee(cr, eventUid, senderEmail, eventId);
        if (currentAttendee == null) return; //already logged
        // Skips the write when the stored status already equals the response, so replaying the
        // same response queues nothing.
        if (currentAttendee.second == status) {
            Logger2.debug(TAG, "currentAttendeeStatus already up to date, quitting tryUpdate()");
            return;
        }

        String calOwner = queryCalendarSyncId(cr, eventId);
        if (TextUtils.isEmpty(calOwner)) return; //already logged

        long folderId = queryFolderId(cr, serverId, calOwner);
        if (folderId == -1) return;// already logged

        // The folder id keys the batch entry, while the attendee row id from queryAttendee selects
        // the row to update.
        addUpdateOperation(batch, folderId, currentAttendee.first, status, receiverEmail);
    }
}
