/*
 * Holds one folder row as a Parcelable value object, with static helpers that load folders by id
 * through the content provider, set a folder's usage timestamp and insert new folders. Lookup and
 * update choose their uri by callerIsSyncAdapter: either an id uri from SyncUriBuilder or the
 * plain folder uri with the id appended. Data moves through ContentValues both ways: readCursor
 * feeds readValues, toContentValues serves insert and parceling, and the Parcel constructor reads
 * that ContentValues back.
 */
package com.garrobex.folder.service;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import app.common.Logger2;

import app.device2.BuildFlags;

import folder.util.SyncUriBuilder;

import java.util.ArrayList;

import app.galsarel.provider.FolderContract;

public class FolderValue implements Parcelable {
    /**
     * -1 marks an unstored folder; isSaved requires a value above zero, so an id of 0 also counts
     * as unsaved.
     */
    public Long id = -1L;

    /**
     * Stored as a string column; an empty or missing string reads back as null. parentEntityUri
     * works the same way.
     */
    public Uri entityUri;

    public String mimeType;

    public String name;

    public String description;

    public int type;

    public long accountId;

    public Uri parentEntityUri;

    public String remoteId;

    public String parentRemoteId;

    public long creationTimestamp;

    public long timestamp;

    /**
     * Read from the cursor as a string and converted back to a number by ContentValues.getAsLong
     * in readValues.
     */
    public long state;

    public String sync1;

    public String sync2;

    public String sync3;

    public String sync4;

    public String sync5;

    /**
     * Bit mask tested by hasCapability.
     */
    public int capabilities;

    public int dirty;

    public int syncEnabled;

    public long lastSyncTimestamp;

    public long syncOnDemandInvokedTimestamp;

    /**
     * Returns null both when no row matches and when the cursor is null; only the first row is
     * read, and the finally block always closes a non-null cursor.
     */
    public static FolderValue findById(final Context context, final Long id,
                                       final boolean callerIsSyncAdapter) {
        FolderValue folder = null;

        // The same id gives one of two uris: a sync-adapter id uri built by SyncUriBuilder, or the
        // plain folder uri with the id appended.
        final Uri uri = callerIsSyncAdapter
                ? SyncUriBuilder.buildIdUri(FolderContract.FolderColumns.folderUri, id, true)
                : ContentUris.withAppendedId(FolderContract.FolderColumns.folderUri, id);

        final Cursor cursor = context.getContentResolver().query(uri,
            FolderContract.FolderColumns.fullFolderProjection, null, null, null);

        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    folder = new FolderValue(cursor);
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger2.trace(BuildFlags.TAG, "%s - null database cursor", Logger2.callerLocation());
        }

        return folder;
    }

    /** Records that the folder was just used (filed to): its timestamp becomes now. */
    public static int updateFolderUsage(final Context context, final long id,
                                        final boolean callerIsSyncAdapter) {
        // Uses the same uri choice as findById and returns the provider's count of updated rows;
        // only the timestamp column is written, set to the current time in milliseconds.
        final Uri uri = callerIsSyncAdapter
                ? SyncUriBuilder.buildIdUri(FolderContract.FolderColumns.folderUri, id, true)
                : ContentUris.withAppendedId(FolderContract.FolderColumns.folderUri, id);
        final ContentValues values = new ContentValues(1);
        values.put("timestamp", System.currentTimeMillis());
        return context.getContentResolver().update(uri, values, null, null);
    }

    public static ArrayList<FolderValue> findAll(final Context context, final Long[] ids,
                                             final boolean callerIsSyncAdapter) {
        // Validate input
        final ArrayList<FolderValue> entries = new ArrayList<>();
        // A null or empty array gives an empty list, never null.
        if (ids == null || ids.length <= 0) {
            return entries;
        }

        // Each id costs one query. Ids with no row are skipped, so list positions need not match
        // the input array, and a repeated id yields repeated entries.
        for (Long id : ids) {
            final FolderValue entry = findById(context, id, callerIsSyncAdapter);
            if (entry != null) {
                entries.add(entry);
            }
        }

        return entries;
    }

    public FolderValue() {
    }

    public boolean hasCapability(final int capability) {
        // True when any bit of the argument is set; for example, capabilities 0b0101 and argument
        // 0b0110 share 0b0100, so the result is true. A multi-bit argument therefore tests any
        // bit, not all of them.
        return (capability & this.capabilities) != 0;
    }

    public boolean isSaved() {
        return id > 0;
    }

    /**
     * Insert this folder into the database.
     *
     * @param context the context used to reach the content resolver
     * @param useSyncAdapterUri selects which of the two folder uris to insert into
     * @return the newly inserted uri
     */
    public Uri insert(final Context context, final boolean useSyncAdapterUri) {
        // Only unsaved folders can be inserted; useSyncAdapterUri picks folderNotifyUri instead of
        // folderUri.
        if (isSaved()) {
            throw new UnsupportedOperationException();
        }
        final Uri baseUri = useSyncAdapterUri
                ? FolderContract.FolderColumns.folderNotifyUri
                : FolderContract.FolderColumns.folderUri;
        final Uri uri = context.getContentResolver().insert(baseUri, toContentValues(true));
        if (uri != null) {
            // The new id is the second path segment of the returned uri; when the uri is null, id
            // stays as it was.
            this.id = Long.parseLong(uri.getPathSegments().get(1));
        }
        return uri;
    }

    /**
     * Populate the fields from a set of ContentValues.
     *
     * @param values the content values from which to read.
     */
    public void readValues(final ContentValues values) {
        // id, the string fields and both uris are assigned even when their key is absent, so a
        // partial ContentValues resets them to null. The numeric fields below change only when
        // their key is present.
        id = values.getAsLong("_id");
        final String diff = values.getAsString("entity_uri");
        // Both an empty string and a missing key leave the uri null.
        entityUri = TextUtils.isEmpty(diff) ? null : Uri.parse(diff);
        mimeType = values.getAsString("mime_type");
        name = values.getAsString("name");
        description = values.getAsString("description");
        remoteId = values.getAsString("remote_id");
        parentRemoteId = values.getAsString("parent_remote_id");

        if (values.containsKey("timestamp")) {
            timestamp = values.getAsLong("timestamp");
        }

        if (values.containsKey("creation_timestamp")) {
            creationTimestamp = values.getAsLong("creation_timestamp");
        }

        sync1 = values.getAsString("sync1");
        sync2 = values.getAsString("sync2");
        sync3 = values.getAsString("sync3");
        sync4 = values.getAsString("sync4");
        sync5 = values.getAsString("sync5");
        final String peu = values.getAsString("parent_entity_uri");
        parentEntityUri = TextUtils.isEmpty(peu) ? null : Uri.parse(peu);
        if (values.containsKey("account_id")) {
            accountId = values.getAsLong("account_id");
        }
        if (values.containsKey("type")) {
            type = values.getAsInteger("type");
        }

        if (values.containsKey("state")) {
            state = values.getAsLong("state");
        }
        if (values.containsKey("capabilities")) {
            capabilities = values.getAsInteger("capabilities");
        }
        if (values.containsKey("dirty")) {
            dirty = values.getAsInteger("dirty");
        }

        if (values.containsKey("last_sync_timestamp")) {
            lastSyncTimestamp = values.getAsLong("last_sync_timestamp");
        }

        if (values.containsKey("sync_enabled")) {
            syncEnabled = values.getAsInteger("sync_enabled");
        }

        if (values.containsKey("sync_on_demand_invoked_timestamp")) {
            syncOnDemandInvokedTimestamp = values
                    .getAsLong("sync_on_demand_invoked_timestamp");
        }
    }

    /**
     * Initialize the fields from a database query.
     *
     * @param cursor the database cursor to read from.
     */
    public void readCursor(final Cursor cursor) {
        // Columns missing from the projection are skipped, so fetching with fullFolderProjection
        // is what fills every field.
        final ContentValues values = new ContentValues();

        DatabaseUtils
                .cursorLongToContentValuesIfPresent(cursor, values, "_id");
        DatabaseUtils
                .cursorStringToContentValuesIfPresent(cursor, values, "entity_uri");
        DatabaseUtils
                .cursorStringToContentValuesIfPresent(cursor, values, "mime_type");
        DatabaseUtils
                .cursorLongToContentValuesIfPresent(cursor, values, "account_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                "parent_entity_uri");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "type");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                "description");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                "remote_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                "parent_remote_id");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values,
                "capabilities");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values,
                "timestamp");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values,
                "creation_timestamp");
        // state is copied as a string here while the other numeric columns are copied as numbers.
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values,
                "state");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sync1");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sync2");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sync3");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sync4");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor, values, "sync5");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor, values, "dirty");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values,
                "last_sync_timestamp");
        DatabaseUtils
                .cursorIntToContentValuesIfPresent(cursor, values, "sync_enabled");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor, values,
                "sync_on_demand_invoked_timestamp");

        readValues(values);
    }

    public FolderValue(final Cursor cursor) {
        this.readCursor(cursor);
    }

    public ContentValues toContentValues(final boolean withoutId) {
        final ContentValues values = new ContentValues();
        // insert passes true so the provider assigns the id; parceling passes false so the id
        // survives.
        if (!withoutId) {
            values.put("_id", id);
        }
        // Null uris are left out rather than written as null; on readback a missing key gives null
        // as well.
        if (this.entityUri != null) {
            values.put("entity_uri", this.entityUri.toString());
        }
        values.put("mime_type", mimeType);
        values.put("name", name);
        values.put("description", description);
        values.put("type", type);
        values.put("account_id", accountId);
        if (this.parentEntityUri != null) {
            values.put("parent_entity_uri", this.parentEntityUri.toString());
        }
        values.put("remote_id", remoteId);
        values.put("parent_remote_id", parentRemoteId);
        values.put("capabilities", capabilities);
        values.put("timestamp", timestamp);
        values.put("creation_timestamp", creationTimestamp);
        values.put("state", state);
        values.put("sync1", sync1);
        values.put("sync2", sync2);

        values.put("sync3", sync3);
        values.put("sync4", sync4);
        values.put("sync5", sync5);
        values.put("dirty", dirty);
        values.put("last_sync_timestamp", lastSyncTimestamp);
        values.put("sync_enabled", syncEnabled);
        values.put("sync_on_demand_invoked_timestamp", syncOnDemandInvokedTimestamp);

        return values;
    }

    public FolderValue(final Parcel in) {
        // Rebuilds the folder from the ContentValues that writeToParcel wrote, with the same keys
        // as a cursor read.
        readValues(ContentValues.CREATOR.createFromParcel(in));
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

    public static final Creator<FolderValue> CREATOR = new Creator<FolderValue>() {
        @Override
        public FolderValue createFromParcel(final Parcel in) {
            return new FolderValue(in);
        }

        @Override
        public FolderValue[] newArray(final int size) {
            return new FolderValue[size];
        }
    };

}
