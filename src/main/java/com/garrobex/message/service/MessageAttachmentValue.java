/*
 * Reads attachment rows from the message content provider and turns them into
 * MessageAttachmentValue objects, which add the sender, subject, time and state of a saved message
 * to the attachment fields. Each query method calls ContentResolver.query and walks the returned
 * cursor. It builds one object per row through the Cursor constructor, which runs loadFromCursor
 * and then fromContentValues, and it closes the cursor in a finally block. A null cursor is logged
 * and gives an empty list, a null object or a null array, depending on the method. Objects can
 * also be rebuilt from a Parcel through CREATOR.
 */
package com.garrobex.message.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import common.AppLogger;

import java.util.ArrayList;
import java.util.List;

import app.device2.BuildFlags;

import app.message.Attachment;

import app.galsarel.provider.MessageContract;

/**
 * Attachment record extended with fields for the message it was saved from; those extra fields are
 * filled only from keys present in the row or values it is built from, and otherwise stay null or
 * zero.
 */
public class MessageAttachmentValue extends Attachment {

    /**
     * Complete projection for attachment table.
     */
    public static final String[] PROJECTION = new String[]{
            "_id",
            "name",
            "mime_type",
            "uri",
            "cached_file",
            "remote_id",
            "message_id",
            "account_id",
            "size",
            "downloaded_size",
            "state",
            "flags",
            "sync1",
            "sync2",
            "sync3",
            "sync4",
            "sync5"
    };


    // Saved message attachment
    public long messageId;
    /**
     * These five saved-message fields, like messageId above, are set only when the source row or
     * values hold the matching key. PROJECTION requests none of the five, so objects from the
     * queries in this class keep null strings and zero longs for them.
     */
    public String sender;
    public String senderAddress;
    public long messageTimestamp;
    public long messageState;
    public String messageSubject;

    /**
     * Constructs an empty record
     */
    public MessageAttachmentValue() {
    }

    /**
     * Converts a Cursor to list of objects
     */
    protected static List<MessageAttachmentValue> fromCursor(Cursor cursor) {
        // Takes ownership of the cursor, which is closed here even if building a row throws, so
        // callers must not reuse it afterwards. An empty cursor and a null cursor both give an
        // empty list; the null case is also logged.
        ArrayList<MessageAttachmentValue> messageAttachmentValues = new ArrayList<>();
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    messageAttachmentValues.add(new MessageAttachmentValue(cursor));
                }
            } finally {
                cursor.close();
            }
        } else {
            AppLogger.log(BuildFlags.TAG, "%s - null database cursor", AppLogger.currentMethod());
        }
        return messageAttachmentValues;
    }

    /**
     * Returns every attachment whose flags share at least one set bit with the given mask. For
     * example, mask 6 (binary 110) matches a row with flags 2 or 4 but not one with flags 1, and a
     * mask of 0 matches nothing, since x & 0 is always 0. The mask is passed as a string argument,
     * and SQLite's & operator converts it to an integer.
     */
    public static List<MessageAttachmentValue> getByFlags(Context context, int flags) {
        List<MessageAttachmentValue> messageAttachmentValues = new ArrayList<>();
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                MessageContract.AttachmentTable.CONTENT_URI,
                PROJECTION,
                "(flags & ?) != 0",
                new String[]{
                        Integer.toString(flags)},
                null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    messageAttachmentValues.add(new MessageAttachmentValue(cursor));
                }
            } finally {
                cursor.close();
            }
        } else {
            AppLogger.log(BuildFlags.TAG, "%s - null database cursor", AppLogger.currentMethod());
        }
        return messageAttachmentValues;
    }

    public static List<MessageAttachmentValue> getForMessage(Context context, long messageId) {
        // Only the id is used: getForMessageUri parses it back from the appended path segment and
        // queries the attachment table by message_id, not the message URI itself.
        return getForMessageUri(context, ContentUris.withAppendedId(MessageContract.MessageTable.CONTENT_URI, messageId));
    }

    /**
     * Queries the single-row URI for the attachment id and builds the object from the first row.
     * It returns null when the cursor is null or has no row, as with an unknown id.
     */
    public static MessageAttachmentValue getById(Context context, long attachmentId) {
        MessageAttachmentValue ma = null;
        Uri uri = ContentUris.withAppendedId(MessageContract.AttachmentTable.CONTENT_URI, attachmentId);
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                uri,
                PROJECTION,
                null,
                null,
                null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) ma = new MessageAttachmentValue(cursor);
            } finally {
                cursor.close();
            }
        } else {
            AppLogger.log(BuildFlags.TAG, "%s - null database cursor", AppLogger.currentMethod());
        }
        return ma;
    }

    /**
     * Only the _id column is requested, because each result is rebuilt as the attachment content
     * URI with that id appended; id 12, for example, gives the content URI ending in /12.
     */
    public static Uri[] getUrisForMessage(Context context, long messageId) {
        Uri[] result = null;
        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                MessageContract.AttachmentTable.CONTENT_URI,
                new String[]{
                        "_id"
                },
                "message_id=?",
                new String[]{String.valueOf(messageId)}, // selection args
                null);                                   // sort

        if (cursor != null) {
            // The array is sized from getCount before iterating, so each row fills exactly one
            // slot. A message with no attachments gives an empty array, while a null cursor leaves
            // the result null rather than empty.
            result = new Uri[cursor.getCount()];
            int position = 0;
            try {
                while (cursor.moveToNext()) {
                    result[position++] = ContentUris.withAppendedId(
                            MessageContract.AttachmentTable.CONTENT_URI,
                            cursor.getLong(0));
                }
            } finally {
                cursor.close();
            }
        } else {
            AppLogger.log(BuildFlags.TAG, "%s - null database cursor", AppLogger.currentMethod());
        }
        return result;
    }


    /**
     * Shared by the two next-download methods. All filtering is carried in the URI's query
     * parameters, so no selection is passed here, and the _id DESC sort returns the highest ids
     * first.
     */
    private static List<MessageAttachmentValue> queryList(Context context, Uri uri) {

        List<MessageAttachmentValue> result = new ArrayList<>();

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                uri,
                PROJECTION,
                null, // selection
                null, // selection args
                "_id DESC"); // sort

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result.add(new MessageAttachmentValue(cursor));
                }
            } finally {
                cursor.close();
            }
        } else {
            AppLogger.log(BuildFlags.TAG, "%s - null database cursor", AppLogger.currentMethod());
        }
        return result;
    }

    /**
     * Returns the URI pointing to the provider's next downloads
     *
     * @param limit            Maximum number of results to return
     * @param excludeFailed    Exclude attachments that are currently failed
     * @param mustBeMobileOkay Only attachments that may be downloaded over mobile data
     * @return The next download URI
     */

    private static Uri buildNextDownloadsUri(int limit, boolean excludeFailed, boolean mustBeMobileOkay) {
        // Booleans are appended as the strings true or false. For example, limit 5, excludeFailed
        // true and mustBeMobileOkay false give the query
        // next_downloads=true&limit=5&exclude_failed=true&must_be_mobile_ok=false on the
        // attachment content URI.
        return MessageContract.AttachmentTable.CONTENT_URI.buildUpon()
                .appendQueryParameter("next_downloads", String.valueOf(true))
                .appendQueryParameter("limit", Integer.toString(limit))
                .appendQueryParameter("exclude_failed", String.valueOf(excludeFailed))
                .appendQueryParameter("must_be_mobile_ok", String.valueOf(mustBeMobileOkay))
                .build();
    }

    /**
     * Returns a list of next attachments in the mobile download queue
     *
     * @param context       The client's context
     * @param limit         Maximum number of results to return
     * @param excludeFailed Exclude attachments that are currently failed
     * @return List of attachments to download
     */
    public static List<MessageAttachmentValue> getNextMobileDownloads(Context context, int limit, boolean excludeFailed) {
        // Sends must_be_mobile_ok=true; this is the only difference from getNextDownloads.
        return queryList(context, buildNextDownloadsUri(limit, excludeFailed, true));
    }

    /**
     * Returns a list of next attachments in the download queue
     *
     * @param context       The client's context
     * @param limit         Maximum number of results to return
     * @param excludeFailed Exclude attachments that are currently failed
     * @return List of attachments to download
     */
    public static List<MessageAttachmentValue> getNextDownloads(Context context, int limit, boolean excludeFailed) {
        // Sends must_be_mobile_ok=false, so the mobile-data restriction is not requested.
        return queryList(context, buildNextDownloadsUri(limit, excludeFailed, false));
    }

    /**
     * The URI's last path segment must be a numeric id, which ContentUris.parseId reads. Rows come
     * from the attachment table filtered on message_id, and fromCursor closes the cursor.
     */
    public static List<MessageAttachmentValue> getForMessageUri(Context context, Uri messageUri) {
        long messageId = ContentUris.parseId(messageUri);
        return fromCursor(context.getContentResolver().query(
                MessageContract.AttachmentTable.CONTENT_URI,
                PROJECTION,
                "message_id=?",
                new String[]{
                        String.valueOf(messageId)
                },
                null));
    }

    /**
     * Copies each known column into a ContentValues only when the cursor has it, so one method
     * serves both the plain attachment projection and wider rows that carry saved-message columns.
     * Column order here does not matter, because everything is applied together by
     * fromContentValues at the end.
     */
    public void loadFromCursor(Cursor cursor) {
        // Load attachment values
        ContentValues contentValues = new ContentValues();
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues, "_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "mime_type");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "uri");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "cached_file");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues, "size");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues, "downloaded_size");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues, "state");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues, "flags");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues, "account_id");
        // message_id is copied as a string here; fromContentValues reads it back with getAsLong,
        // which parses a numeric string such as "42" into 42.
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "message_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "remote_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "sync1");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "sync2");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "sync3");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "sync4");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "sync5");

        // Load saved values (saved messages)
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "sender");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "sender_address");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues, "message_timestamp");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues, "message_state");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "message_subject");
        fromContentValues(contentValues);
    }

    @Override
    public Uri getItemUri() {
        return MessageContract.AttachmentTable.ITEM_URI;
    }

    @Override
    public Uri getBaseUri() {
        return MessageContract.AttachmentTable.CONTENT_URI;
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public void fromContentValues(ContentValues cv) {
        // super.fromContentValues runs first, then the saved-message fields are set only for keys
        // present in cv, so any key absent from cv leaves its field as this object already held
        // it.
        super.fromContentValues(cv);

        // Load saved values
        if (cv.containsKey("message_id"))
            messageId = cv.getAsLong("message_id");
        if (cv.containsKey("sender"))
            sender = cv.getAsString("sender");
        if (cv.containsKey("sender_address"))
            senderAddress = cv.getAsString("sender_address");
        if (cv.containsKey("message_timestamp"))
            messageTimestamp = cv.getAsLong("message_timestamp");
        if (cv.containsKey("message_state"))
            messageState = cv.getAsLong("message_state");
        if (cv.containsKey("message_subject"))
            messageSubject = cv.getAsString("message_subject");
    }

    @Override
    public ContentValues toContentValues(boolean includeId) {
        // Unlike fromContentValues, this writes every saved-message key even when its field is
        // null or zero, so an update built from this object overwrites those columns.
        ContentValues cv = super.toContentValues(includeId);

        // Store saved values
        cv.put("message_id", messageId);
        cv.put("sender", sender);
        cv.put("sender_address", senderAddress);
        cv.put("message_state", messageState);
        cv.put("message_timestamp", messageTimestamp);
        cv.put("message_subject", messageSubject);
        return cv;
    }

    @Override
    public String toString() {
        // Prints the common and saved fields for logging; the reserved field appears under the
        // label destination.
        return "MessageAttachmentValue{" +
                "id='" + id + '\'' +
                ", state='" + state + '\'' +
                ", size='" + size + '\'' +
                ", flags='" + flags + '\'' +
                ", data uri='" + uri + '\'' +
                ", downloaded size='" + downloadedSize + '\'' +
                ", mime type='" + mimeType + '\'' +
                ", account id='" + accountId + '\'' +
                ", cached file uri='" + cachedFile + '\'' +
                ", destination='" + reserved + '\'' +
                ", file name='" + name + '\'' +
                ", message id='" + messageId + '\'' +
                ", message state='" + messageState + '\'' +
                ", message subject='" + messageSubject + '\'' +
                ", message time stamp='" + messageTimestamp + '\'' +
                ", remote id'" + remoteId + '\'' +
                ", sender='" + sender + '\'' +
                ", sender address='" + senderAddress + '\'' +
                '}';
    }

    /**
     * Constructs a record pre-populated with data from a Cursor
     */
    public MessageAttachmentValue(Cursor cursor) {
        // Fills the object from the cursor's current row. The caller positions the cursor first
        // and keeps ownership of it.
        loadFromCursor(cursor);
    }

    /**
     * Reads in this order: a ContentValues, then an int that is positive when a
     * ParcelFileDescriptor follows. A writer must use the same order, or every later field is read
     * from the wrong place.
     */
    public MessageAttachmentValue(Parcel in) {
        ContentValues cv = ContentValues.CREATOR.createFromParcel(in);
        fromContentValues(cv);
        if (in.readInt() > 0) {
            file = ParcelFileDescriptor.CREATOR.createFromParcel(in);
        }
    }

    /**
     * Used by Parcel to rebuild instances; newArray only allocates the array and leaves each slot
     * null.
     */
    public static final Parcelable.Creator<MessageAttachmentValue> CREATOR = new Parcelable.Creator<MessageAttachmentValue>() {
        public MessageAttachmentValue createFromParcel(Parcel in) {
            return new MessageAttachmentValue(in);
        }

        public MessageAttachmentValue[] newArray(int size) {
            return new MessageAttachmentValue[size];
        }
    };
}
