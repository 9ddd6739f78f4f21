package com.garrobex.account;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;

import app.common.Logger2;

import app.device2.BuildFlags;

import app.galsarel.provider.GlobalAttributeContract;

/**
 * Represents a global account attribute exchanged with AccountProvider.
 * Instances are Parcelable so they can be passed between processes.
 */
public class GlobalAccountAttributeValue implements Parcelable {
    /**
     * -1 marks an instance that has not been stored. insertIntoDatabase refuses to run once rowId
     * is positive.
     */
    private long rowId = -1L;
    private String attributeName = null;
    private byte[] attributeValue = null;

    public GlobalAccountAttributeValue() { }

    /**
     * Construct an instance from a database cursor. The cursor should be
     * sitting on a valid row when calling the constructor.
     *
     * @param c Cursor to load object values from.
     */
    public GlobalAccountAttributeValue(Cursor c) {
        this();
        readFromCursor(c);
    }

    /**
     * Construct from a parcel.
     *
     * @param in Raw parcelled version of the instance
     */
    public GlobalAccountAttributeValue(Parcel in) {
        // The parcel holds a single ContentValues written by writeToParcel, so the two must stay
        // in step. _ID is included, which means a parcelled instance keeps its row id.
        readFromContentValues(ContentValues.CREATOR.createFromParcel(in));
    }

    /**
     * Returns the first row whose name matches, or null when no row matches or the provider
     * returns no cursor. The cursor is closed on every path.
     */
    public static GlobalAccountAttributeValue findByName(Context context, String name) {
        GlobalAccountAttributeValue attr = null;
        ContentResolver resolver = context.getContentResolver();
        Cursor c =
                resolver.query(GlobalAttributeContract.globalAttributeUri,
                        GlobalAttributeContract.projection, "name=?", new String[] {
                            name
                        }, null);
        if(c != null) {
            try {
                if(c.moveToFirst()) {
                    attr = new GlobalAccountAttributeValue(c);
                }
            } finally {
                c.close();
            }
        } else {
            Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.currentMethodName());
        }
        return attr;
    }

    public String getValueAsString() {
        // Decodes with the platform default charset. The value must have been set; a null array
        // here throws NullPointerException.
        return new String(attributeValue);
    }

    /**
     * Insert this instance into the database via the provider.
     *
     * @param context Context whose resolver is used to access the provider
     * @return URI of newly created row, or null for failure
     */
    public Uri insertIntoDatabase(Context context) {
        // A positive rowId means this instance is already stored, so a second insert is rejected.
        if(rowId > 0) {
            throw new UnsupportedOperationException();
        }
        // _ID is left out so the provider assigns it. The provider inserts global attributes with
        // CONFLICT_REPLACE, so a clashing row is replaced rather than the insert failing.
        Uri uri = context.getContentResolver().insert(GlobalAttributeContract.globalAttributeUri, toContentValues(true));

        if(uri != null) {
            // The id is the last path segment, for example ".../globalattribute/7" gives 7. On a
            // null URI rowId stays -1.
            rowId = ContentUris.parseId(uri);
        }

        return uri;
    }

    public void setName(String name) {
        attributeName = name;
    }

    public void setValue(byte[] value) {
        attributeValue = value;
    }

    /**
     * Load values into the instance variables from the supplied ContentValues
     * instance.
     *
     * @param values ContentValues containing column name to value mapping
     */
    public void readFromContentValues(ContentValues values) {
        if(values.containsKey(BaseColumns._ID)) {
            rowId = values.getAsLong(BaseColumns._ID);
        }

        // The name is always overwritten and becomes null when absent. The value changes only when
        // its key is present.
        attributeName = values.getAsString("name");
        if(values.containsKey("value")) {
            attributeValue = values.getAsByteArray("value");
        }
    }

    /**
     * Load values into the instance variables from the supplied Cursor object.
     * Only the columns present in the cursor are read.
     *
     * @param c Cursor sitting on row of data to read.
     */
    public void readFromCursor(Cursor c) {
        ContentValues vals = new ContentValues();

        DatabaseUtils.cursorLongToContentValuesIfPresent(c, vals, BaseColumns._ID);
        DatabaseUtils.cursorStringToContentValuesIfPresent(c, vals, "name");
        final int columnIx = c.getColumnIndex("value");
        // -1 means the cursor has no value column; the current value is then kept.
        if(columnIx != -1) {
            vals.put("value", c.getBlob(columnIx));
        }

        readFromContentValues(vals);
    }

    /**
     * Construct a ContentValues instance for this object instance.
     *
     * @param forInsert If true, the internal _ID value is left out of the
     *            returned values, as needed for an insert.
     * @return ContentValues for current object
     */
    public ContentValues toContentValues(boolean forInsert) {
        ContentValues values = new ContentValues();

        if(!forInsert) {
            // Included for parcelling so the row identity survives the process boundary; -1
            // travels for an unsaved instance.
            values.put(BaseColumns._ID, rowId);
        }
        values.put("name", attributeName);
        values.put("value", attributeValue);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Flattening through ContentValues reuses its parcel format; the Parcel constructor reads
        // it back the same way.
        toContentValues(false).writeToParcel(dest, flags);
    }

    public static final Parcelable.Creator<GlobalAccountAttributeValue> CREATOR = new Parcelable.Creator<GlobalAccountAttributeValue>() {
        @Override
        public GlobalAccountAttributeValue createFromParcel(Parcel in) {
            return new GlobalAccountAttributeValue(in);
        }

        @Override
        public GlobalAccountAttributeValue[] newArray(int size) {
            return new GlobalAccountAttributeValue[size];
        }
    };
}
