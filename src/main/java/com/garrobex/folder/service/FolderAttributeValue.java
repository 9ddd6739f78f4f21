/*
 * Holds one folder attribute row (account, folder, name, value) as a Parcelable value object.
 * Every conversion passes through ContentValues: readCursor copies the columns that are present
 * into ContentValues and readValues applies them, toContentValues builds them back, and parceling
 * writes and reads that same ContentValues. find queries the provider by the three keys,
 * getOrCreate falls back to an unsaved instance, and insert stores a new row and records its row
 * id.
 */
package com.garrobex.folder.service;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import app.common.Logger2;

import app.device2.BuildFlags;

import app.galsarel.provider.FolderContract;

public class FolderAttributeValue implements Parcelable {

    public long accountId;

    /**
     * Boxed, so the no-argument constructor leaves it null and toContentValues then writes a null
     * folder_id.
     */
    private Long folderId;

    public String name;

    public String value;

    /**
     * -1 marks a row not yet stored; isSaved compares against it.
     */
    public Long rowId = -1L;

    /**
     * Find a folder attribute value for this account, folder and name or create a new one.
     *
     * @return {@link com.garrobex.folder.service.FolderAttributeValue}
     */
    public static FolderAttributeValue getOrCreate(final Context context, final long accountId, final long folderId, final String name) {
        // A new instance has rowId -1 and a null value, and the caller must set the value and call
        // insert to store it.
        FolderAttributeValue folderAttribute = find(context, accountId, folderId, name);
        return folderAttribute == null ? new FolderAttributeValue(accountId, folderId , name) : folderAttribute;
    }

    public static FolderAttributeValue find(final Context context, final long accountId,
                                                    final long folderId, final String name) {
        // try-with-resources closes the cursor on every return; a null cursor is allowed and
        // simply has no close call.
        try (Cursor cursor = context.getContentResolver().query(FolderContract.FolderAttributeContract.folderAttributeUri,
                    FolderContract.FolderAttributeContract.folderAttributeProjection,
                    "account_id = ? AND folder_id = ? AND name= ?",
                    new String[] {String.valueOf(accountId),
                            String.valueOf(folderId), name},
                    null)) {
            if (cursor != null) {
                // Only the first matching row is read; any duplicate rows are ignored.
                if (cursor.moveToFirst()) {
                    return new FolderAttributeValue(cursor);
                }
            } else {
                Logger2.trace(BuildFlags.TAG, "%s - null database cursor", Logger2.callerLocation());
            }
            // Reached both when no row matches and when the provider returns a null cursor.
            return null;
        }
    }

    public FolderAttributeValue() {

    }

    public FolderAttributeValue(final long accountId, final long folderId, final String name) {
        this.accountId = accountId;
        this.folderId = folderId;
        this.name = name;
    }

    public FolderAttributeValue(final long accountId, final long folderId, final String name,
                               final String value) {
        this(accountId, folderId, name);
        this.value = value;
    }

    public FolderAttributeValue(final Cursor cursor) {
        this.readCursor(cursor);
    }

    private FolderAttributeValue(final Parcel in) {
        // The parcel holds the ContentValues written by writeToParcel, including _id, so the row
        // id survives the round trip.
        readValues(ContentValues.CREATOR.createFromParcel(in));
    }

    public boolean isSaved() {
        return rowId != -1;
    }

    public Uri insert(final Context context) {
        if (isSaved()) {
            // Only unsaved instances can be inserted; this class has no update path for saved
            // ones.
            throw new UnsupportedOperationException();
        }
        final Uri uri = context.getContentResolver().insert(
                FolderContract.FolderAttributeContract.folderAttributeUri,
                    toContentValues(true));
        if (uri != null) {
            // The new row id is the second path segment of the returned uri; for example, a second
            // segment of 42 sets rowId to 42. When the uri is null, rowId stays -1.
            this.rowId = Long.parseLong(uri.getPathSegments().get(1));
        }
        return uri;
    }

    /**
     * Only keys that are present overwrite fields, so a partial ContentValues merges into the
     * current state.
     */
    public void readValues(final ContentValues values) {
        if (values.containsKey("_id")) {
            this.rowId = values.getAsLong("_id");
        }

        if (values.containsKey("account_id")) {
            this.accountId = values.getAsLong("account_id");
        }

        if (values.containsKey("folder_id")) {
            this.folderId = values.getAsLong("folder_id");
        }

        if (values.containsKey("name")) {
            this.name = values.getAsString("name");
        }

        if (values.containsKey("value")) {
            this.value = values.getAsString("value");
        }

    }

    /**
     * The IfPresent helpers skip columns missing from the cursor's projection, so those fields
     * keep their current values.
     */
    public void readCursor(final Cursor cursor) {
        final ContentValues values = new ContentValues();

        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "account_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "folder_id");

        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "value");

        readValues(values);
    }

    public ContentValues toContentValues(final boolean withoutId) {
        final ContentValues values = new ContentValues();
        // insert passes true so the provider assigns the id; parceling passes false so rowId is
        // kept.
        if (!withoutId) {
            values.put("_id", this.rowId);
        }
        values.put("account_id", this.accountId);
        values.put("folder_id", this.folderId);
        values.put("name", this.name);
        values.put("value", this.value);
        return values;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        final ContentValues values = toContentValues(false);
        values.writeToParcel(dest, flags);
    }

    public static final Creator<FolderAttributeValue> CREATOR =
            new Creator<FolderAttributeValue>() {
        @Override
        public FolderAttributeValue createFromParcel(final Parcel in) {
            return new FolderAttributeValue(in);
        }

        @Override
        public FolderAttributeValue[] newArray(final int size) {
            return new FolderAttributeValue[size];
        }
    };

}
