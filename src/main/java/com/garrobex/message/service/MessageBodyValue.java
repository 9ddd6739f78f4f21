/*
 * Holds one message body row and moves it between the content provider, ContentValues and Parcels.
 * Provider reads go through fromCursor, which uses only the first row and closes the cursor.
 * loadFromCursor then collects the present columns into a ContentValues, and applyValues copies
 * them onto the fields. saveForMessage updates the body row already linked to a message, or
 * inserts one when none exists. A parceled body carries the field values, then the raw data bytes
 * and an optional file descriptor, and the Parcel constructor reads them back in the same order.
 */
package com.garrobex.message.service;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import common.AppLogger;

import app.device2.BuildFlags;

import app.galsarel.provider.MessageContract;

public class MessageBodyValue implements Parcelable {
    public long id;
    public long messageId;
    public long accountId;
    public int state;
    @Deprecated
    public byte[] data;
    public String path;
    public String messageBodyUri;
    /**
     * A value of 0 means plain and 1 means HTML, as tested by isPlainType and isHtmlType.
     */
    public int type;
    public String sync1;
    public String sync2;
    public String sync3;
    public String sync4;
    public String sync5;

    /**
     * Carried only across parcels; it has no column and is not written by toContentValues.
     */
    public ParcelFileDescriptor fileDescriptor;

    public MessageBodyValue() {
    }

    /**
     * Converts a Cursor to an instance of MessageBodyValue
     *
     * @param cursor to be converted to a MessageBodyValue object
     * @return the converted MessageBodyValue, or null if the cursor is null or empty
     */
    protected static MessageBodyValue fromCursor(Cursor cursor) {
        MessageBodyValue bodyValue = null;
        if (cursor != null) {
            try {
                // Only the first row is used; any further rows in the cursor are ignored.
                if (cursor.moveToFirst()) {
                    bodyValue = new MessageBodyValue();
                    bodyValue.loadFromCursor(cursor);
                }
            } finally {
                cursor.close();
            }
        } else {
            AppLogger.log(BuildFlags.TAG, "%s - null database cursor", AppLogger.currentMethod());
        }
        return bodyValue;
    }

    public static MessageBodyValue getForMessage(Context context, long messageId) {
        Cursor cursor = context.getContentResolver().query(
                MessageContract.BodyTable.CONTENT_URI,
                MessageContract.BodyTable.PROJECTION,
                "message_id=?",
                new String[]{Long.toString(messageId)},
                null);

        return fromCursor(cursor);
    }

    /**
     * Upserts the body for a message. A lookup by message_id finds any existing row, whose id
     * selects an update; when there is none, a new row is inserted, with -1 marking that case. For
     * example, if the body row for message 42 has id 7, the update goes to the body URI ending in
     * 7.
     */
    public static void saveForMessage(Context context, long messageId, ContentValues dataValues) {
        ContentResolver resolver = context.getContentResolver();
        MessageBodyValue existing = getForMessage(context, messageId);
        long bodyId = -1;
        if (existing != null) bodyId = existing.id;

        // Make sure dataValues contains correct message_id
        dataValues.put("message_id", messageId);

        if (bodyId == -1) {
            resolver.insert(MessageContract.BodyTable.CONTENT_URI, dataValues);
        } else resolver.update(ContentUris.withAppendedId(MessageContract.BodyTable.CONTENT_URI, bodyId), dataValues, null, null);
    }

    @Deprecated
    public String getDataAsString() {
        // Decodes with the platform default charset; null data gives an empty string rather than
        // null.
        return data != null ? new String(data) : "";
    }

    public boolean isPlainType() {
        return type == 0;
    }

    public boolean isHtmlType() {
        return type == 1;
    }

    public boolean isUnsaved() {
        // Any id below 1, including the default 0, counts as not yet stored.
        return id < 1;
    }

    /**
     * Keys present in values overwrite their fields and absent keys leave the old values in place.
     * The exceptions are data and the five sync fields, which are assigned every time and become
     * null when their key is missing.
     */
    public void applyValues(ContentValues values) {
        if (values.containsKey("_id")) {
            id = values.getAsLong("_id");
        }
        if (values.containsKey("account_id")) {
            accountId = values.getAsLong("account_id");
        }
        if (values.containsKey("message_id")) {
            messageId = values.getAsLong("message_id");
        }
        if (values.containsKey("state")) {
            state = values.getAsInteger("state");
        }
        data = values.getAsByteArray("data");
        if (values.containsKey("path")) {
            path = values.getAsString("path");
        }
        if (values.containsKey("message_body_uri")) {
            messageBodyUri = values.getAsString("message_body_uri");
        }
        if (values.containsKey("type")) {
            type = values.getAsInteger("type");
        }
        sync1 = values.getAsString("sync1");
        sync2 = values.getAsString("sync2");
        sync3 = values.getAsString("sync3");
        sync4 = values.getAsString("sync4");
        sync5 = values.getAsString("sync5");
    }

    public void loadFromCursor(Cursor cursor) {
        ContentValues contentValues = new ContentValues();

        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues, "_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues, "message_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues, "account_id");

        // If the data column is in the cursor, load it
        int dataIndex = cursor.getColumnIndex("data");
        // getColumnIndex returns -1 when the cursor has no data column, so a body queried without
        // that column keeps data null; when present, the blob is read as raw bytes.
        if (dataIndex != -1) {
            contentValues.put("data", cursor.getBlob(dataIndex));
        }
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues, "type");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "path");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "message_body_uri");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues, "state");

        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "sync1");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "sync2");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "sync3");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "sync4");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "sync5");

        applyValues(contentValues);
    }

    /**
     * _id is put only when includeId is false. writeToParcel passes false, so the id travels
     * through parcels.
     */
    public ContentValues toContentValues(boolean includeId) {
        ContentValues cv = new ContentValues();

        if (!includeId) {
            cv.put("_id", id);
        }
        cv.put("account_id", accountId);
        cv.put("message_id", messageId);
        cv.put("state", state);
        cv.put("data", data);
        cv.put("path", path);
        cv.put("message_body_uri", messageBodyUri);
        cv.put("type", type);
        cv.put("sync1", sync1);
        cv.put("sync2", sync2);
        cv.put("sync3", sync3);
        cv.put("sync4", sync4);
        cv.put("sync5", sync5);
        return cv;
    }

    public MessageBodyValue(Cursor cursor) {
        loadFromCursor(cursor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Flattens this object in to a Parcel
     *
     * @param dest  The Parcel in which the object should be written
     * @param flags Additional flags about how the object should be written
     *              May be 0 or {@link android.os.Parcelable#PARCELABLE_WRITE_RETURN_VALUE}
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Layout: the field values, then the data length (or -1 for null) followed by the bytes,
        // then 1 or 0 for whether a file descriptor follows. The Parcel constructor reads them in
        // exactly this order.
        ContentValues contentValues = toContentValues(false);
        contentValues.writeToParcel(dest, flags);
        if (data != null) {
            dest.writeInt(data.length);
            dest.writeByteArray(data);
        } else {
            dest.writeInt(-1);
        }
        if (fileDescriptor != null) {
            dest.writeInt(1);
            fileDescriptor.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }
    }

    public MessageBodyValue(Parcel in) {

        ContentValues cv = ContentValues.CREATOR.createFromParcel(in);
        applyValues(cv);
        // A length of -1 leaves data as applyValues set it from the ContentValues; any length of 0
        // or more replaces it with the separately written bytes.
        int length = in.readInt();
        if (length >= 0) {
            data = new byte[length];
            in.readByteArray(data);
        }
        // The flag written as 1 or 0 decides whether a descriptor is read.
        if (in.readInt() > 0) {
            fileDescriptor = in.readFileDescriptor();
        }
    }

    public static final Creator<MessageBodyValue> CREATOR = new Creator<MessageBodyValue>() {
        @Override
        public MessageBodyValue createFromParcel(Parcel in) {
            return new MessageBodyValue(in);
        }

        @Override
        public MessageBodyValue[] newArray(int size) {
            return new MessageBodyValue[size];
        }
    };
}
