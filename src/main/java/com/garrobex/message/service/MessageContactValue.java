/*
 * Loads the contact rows tied to a message id into a list. Each row goes through loadFromCursor,
 * which collects the present columns into a ContentValues, and then applyValues, which sets the
 * fields. Parceling writes only the ContentValues built by toContentValues, and the Parcel
 * constructor applies them back, so both directions share the same field mapping.
 */
package com.garrobex.message.service;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import common.AppLogger;

import java.util.ArrayList;

import app.device2.BuildFlags;

import app.galsarel.provider.MessageContract;

public class MessageContactValue implements Parcelable {
    public long id;
    public long messageId;
    public long accountId;
    public String name;
    public String friendlyName;
    public String address;
    public int addressType;
    public int fieldType;

    public MessageContactValue() {
        // -1 marks an object not read from the provider; loading a row later replaces it with that
        // row's _id.
        this.id = -1;
    }

    /**
     * Returns every contact row with the given message_id in the order the provider returns them,
     * and closes the cursor here. An empty list means either no rows or a null cursor; the null
     * case is also logged.
     */
    public static ArrayList<MessageContactValue> getForMessage(Context context, long messageId) {

        ArrayList<MessageContactValue> result = new ArrayList<>();

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(
                MessageContract.MessageContactTable.CONTENT_URI,
                MessageContract.MessageContactTable.PROJECTION,
                "message_id=?",
                new String[]{Long.toString(messageId)},
                null);

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result.add(new MessageContactValue(cursor));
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
     * Name, friendly name and address are assigned whether or not their keys are present, so a
     * missing key sets them to null. The four numeric fields below keep their old values when
     * their key is absent.
     */
    public void applyValues(ContentValues values) {
        this.id = values.getAsLong("_id");
        this.name = values.getAsString("name");
        this.friendlyName = values.getAsString("friendly_name");
        this.address = values.getAsString("address");
        if (values.containsKey("address_type")) {
            this.addressType = values.getAsInteger("address_type");
        }
        if (values.containsKey("field_type")) {
            this.fieldType = values.getAsInteger("field_type");
        }
        if (values.containsKey("message_id")) {
            this.messageId = values.getAsLong("message_id");
        }
        if (values.containsKey("account_id")) {
            this.accountId = values.getAsLong("account_id");
        }
    }

    public void loadFromCursor(Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues, "_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues, "message_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, contentValues, "account_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "friendly_name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, contentValues, "address");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues, "address_type");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, contentValues, "field_type");
        applyValues(contentValues);
    }

    public ContentValues toContentValues(boolean includeId) {
        ContentValues cv = new ContentValues();
        // _id is written only when includeId is false, which is the case writeToParcel uses, so
        // the id survives parceling.
        if (!includeId) {
            cv.put("_id", this.id);
        }
        // A null name or friendly name is stored as an empty string, while a null address is
        // written as null.
        cv.put("name", this.name == null ? "" : this.name);
        cv.put("friendly_name", this.friendlyName == null ? "" : this.friendlyName);
        cv.put("address", this.address);
        cv.put("address_type", this.addressType);
        cv.put("field_type", this.fieldType);
        cv.put("message_id", this.messageId);
        cv.put("account_id", this.accountId);
        return cv;
    }

    public MessageContactValue(Cursor cursor) {
        loadFromCursor(cursor);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ContentValues contentValues = toContentValues(false);
        contentValues.writeToParcel(dest, flags);
    }

    /**
     * Reads back the single ContentValues written by writeToParcel; nothing else follows it in the
     * parcel.
     */
    public MessageContactValue(Parcel in) {
        ContentValues cv = ContentValues.CREATOR.createFromParcel(in);
        applyValues(cv);
    }

    public static final Creator<MessageContactValue> CREATOR = new Creator<MessageContactValue>() {
        @Override
        public MessageContactValue createFromParcel(Parcel in) {
            return new MessageContactValue(in);
        }

        @Override
        public MessageContactValue[] newArray(int size) {
            return new MessageContactValue[size];
        }
    };
}
