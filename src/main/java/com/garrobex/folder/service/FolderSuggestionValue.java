/*
 * Holds one folder suggestion (account, folder, name, type and strategy) as a Parcelable value
 * object. Like the other folder values, it moves data through ContentValues: readCursor copies the
 * columns that are present and readValues applies them, toContentValues writes all five fields,
 * and the Parcel constructor reads back what writeToParcel wrote. It has no id column and no
 * provider access of its own.
 */
package com.garrobex.folder.service;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

public class FolderSuggestionValue implements Parcelable {
    /**
     * -1 means unset and stays when the source has no account_id; folderId follows the same rule.
     */
    public Long accountId = -1L;

    public Long folderId = -1L;

    public String folderName;

    public int folderType;

    public int suggestionStrategy;

    public FolderSuggestionValue() {
    }

    protected FolderSuggestionValue(final Parcel in) {
        // Reads the ContentValues that writeToParcel wrote, so both sides must keep using the same
        // ContentValues form.
        readValues(ContentValues.CREATOR.createFromParcel(in));
    }

    /**
     * Populate the fields from a set of ContentValues.
     *
     * @param values the content values to read from a map of field names to values.
     */
    public void readValues(final ContentValues values) {
        // Only keys that are present overwrite fields, so missing ones keep their defaults or
        // earlier values.
        if (values.containsKey("account_id")) {
            this.accountId = values.getAsLong("account_id");
        }

        if (values.containsKey("folder_id")) {
            this.folderId = values.getAsLong("folder_id");
        }

        if (values.containsKey("folder_name")) {
            this.folderName = values.getAsString("folder_name");
        }

        if (values.containsKey("folder_type")) {
            this.folderType = values.getAsInteger("folder_type");
        }

        if (values.containsKey("suggestion_strategy")) {
            this.suggestionStrategy = values.getAsInteger("suggestion_strategy");
        }

    }

    /**
     * Initialize the fields from a database query.
     *
     * @param cursor the database cursor to read from.
     */
    public void readCursor(final Cursor cursor) {
        final ContentValues values = new ContentValues();

        // Columns absent from the cursor's projection are skipped, leaving the matching fields
        // unchanged.
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "account_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values, "folder_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "folder_name");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "folder_type");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "suggestion_strategy");

        readValues(values);
    }

    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        // All five fields are always written, so a parcel round trip restores each of them,
        // including the -1 defaults.
        values.put("account_id", this.accountId);
        values.put("folder_id", this.folderId);
        values.put("folder_name", this.folderName);
        values.put("folder_type", this.folderType);
        values.put("suggestion_strategy", this.suggestionStrategy);

        return values;
    }

    /**
     * Create a value for the given cursor.
     *
     * @param cursor cursor used to initialize
     */
    public FolderSuggestionValue(final Cursor cursor) {
        this.readCursor(cursor);
    }

    public static final Parcelable.Creator<FolderSuggestionValue> CREATOR
            = new Creator<FolderSuggestionValue>() {
        @Override
        public FolderSuggestionValue createFromParcel(final Parcel source) {
            return new FolderSuggestionValue(source);
        }

            @Override
            public FolderSuggestionValue[] newArray(final int size) {
                return new FolderSuggestionValue[size];
            }
        };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        final ContentValues values = toContentValues();
        values.writeToParcel(dest, flags);
    }
}
