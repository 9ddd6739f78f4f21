/*
 * Attachment bound to an event, stored in the event-attachment table and tagged with flag bit
 * 0x1000 so Attachment routes it to storage type 2. Rows are queried through the provider with
 * PROJECTION. Each row becomes an instance via CREATOR.createFromCursor, which takes the owner
 * from the row's profile and fills the fields through readFromCursor and fromContentValues.
 * Parcels use the base writeToParcel layout and are read back by the Parcel constructor. Beyond
 * the base columns it adds event_id, written by toContentValues and compared by equals.
 */
package app.message;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import app.common.Logger2;
import app.device2.BuildFlags;

import com.garrobex.profile.ProfileManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.galsarel.provider.MessageContract;

public class EventAttachment extends Attachment implements Serializable {
    /**
     * Serial number of the profile found for the cursor row; it is not among the content values,
     * so parcelling, equals and saving via toContentValues all leave it out.
     */
    public long ownerId;
    public String eventId;
    /**
     * All queries here use this projection; readFromCursor looks columns up by name, so order is
     * not relied on, but a new column must be added in both places.
     */
    public static final String[] PROJECTION = new String[] {
            "_id", // 0
            "name", // 1
            "mime_type", // 2
            "uri", // 3
            "cached_file", // 4
            "remote_id", // 5
            "event_id", // 6
            "account_id", // 7
            "size", // 8
            "downloaded_size", // 9
            "state", // 10
            "flags", // 11
            "sync1", // 12
            "sync2", // 13
            "sync3", // 14
            "sync4", // 15
            "sync5", // 16
    };
    /**
     * Typed as the nested class so queries can call createFromCursor as well as the Parcelable
     * methods.
     */
    public static final EventAttachmentCreator CREATOR = new EventAttachmentCreator();

    public EventAttachment() {
    }

    public EventAttachment(long owner) {
        ownerId = owner;
    }
	/**
	 * Reads in the order Attachment.writeToParcel writes: the values bundle, then a marker, then a
	 * descriptor only when the marker is positive; ownerId stays 0.
	 */
	public EventAttachment(Parcel in) {
		fromContentValues(ContentValues.CREATOR.createFromParcel(in));
        if (in.readInt() > 0) {
            file = ParcelFileDescriptor.CREATOR.createFromParcel(in);
        }
	}

    @Override
    public int getType() {
        // Same value as the storage type that Attachment uses for event attachments.
        return 2;
    }


    public static class EventAttachmentCreator implements Parcelable.Creator<EventAttachment> {
        @Override
        public EventAttachment createFromParcel(Parcel source) {
            return new EventAttachment(source);
        }

        @Override
        public EventAttachment[] newArray(int size) {
            return new EventAttachment[size];
        }

        /**
         * The owner comes from the profile resolved for this row, then all other fields from the
         * row itself.
         */
        public EventAttachment createFromCursor(Context c, Cursor cursor) {
            EventAttachment result = new EventAttachment(
                    ProfileManager.getProfileFromCursor(c, cursor).serialNumber);

            result.readFromCursor(cursor);
            return result;
        }
    }

    /**
     * Returns null when the id has no row and also when the cursor is null; only the latter is
     * logged.
     */
    public static EventAttachment loadById(Context c, long id) {
        Uri uri = ContentUris.withAppendedId(
                MessageContract.EventAttachmentTable.baseUri,
                id);

        Cursor cursor = c.getContentResolver().query(uri, PROJECTION, null, null, null);

        if (cursor != null) {
            try {
                EventAttachment result = null;

                if (cursor.moveToFirst()) {
                    result = CREATOR.createFromCursor(c, cursor);
                }

                return result;
            } finally {
                cursor.close();
            }
        }

        Logger2.logFormat(BuildFlags.TAG, "%s - null database cursor", Logger2.getMethodName());
        return null;
    }


    /**
     * Newest first by _id; a null cursor is logged and, like no rows, yields an empty list, never
     * null.
     */
    private static List<EventAttachment> queryAll(Context c, Uri uri) {
        List<EventAttachment> result = new ArrayList<>();
        Cursor cursor = c.getContentResolver().query(
                uri,
                PROJECTION,
                null,
                null,
                "_id DESC"
        );

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result.add(CREATOR.createFromCursor(c, cursor));
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger2.logFormat(BuildFlags.TAG, "%s - null database cursor", Logger2.getMethodName());
        }

        return result;
    }

    /**
     * Exact event_id match in the provider's default order; returns an empty list when nothing
     * matches or the cursor is null.
     */
    public static List<EventAttachment> findByEventId(Context c, String eventId) {
        List<EventAttachment> result = new ArrayList<>();

        Cursor cursor = c.getContentResolver().query(
                MessageContract.EventAttachmentTable.baseUri,
                PROJECTION,
                "event_id=?",
                new String[]{
                        eventId
                },
                null
        );

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result.add(CREATOR.createFromCursor(c, cursor));
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger2.logFormat(BuildFlags.TAG, "%s - null database cursor", Logger2.getMethodName());
        }

        return result;
    }

    /**
     * The provider reads these parameters; e.g. limit 5, excludeFailed true and mobile false give
     * next_downloads=true&limit=5&exclude_failed=true&must_be_mobile_ok=false.
     */
    private static Uri buildNextDownloadsUri(int limit, boolean excludeFailed, boolean mobileOkRequired) {
        return MessageContract.EventAttachmentTable.baseUri.buildUpon()
                .appendQueryParameter("next_downloads", String.valueOf(true))
                .appendQueryParameter("limit", Integer.toString(limit))
                .appendQueryParameter("exclude_failed", String.valueOf(excludeFailed))
                .appendQueryParameter("must_be_mobile_ok", String.valueOf(mobileOkRequired))
                .build();
    }

    public static List<EventAttachment> findMobileNextDownloads(Context c,
                                                                int limit,
                                                                boolean excludeFailed) {
        return queryAll(c, buildNextDownloadsUri(limit, excludeFailed, true));
    }

    /**
     * Same as findMobileNextDownloads but with must_be_mobile_ok false.
     */
    public static List<EventAttachment> findNextDownloads(Context c,
                                                                int limit,
                                                                boolean excludeFailed) {
        return queryAll(c, buildNextDownloadsUri(limit, excludeFailed, false));
    }

    /**
     * Matches rows sharing any bit with filter, e.g. filter 3 matches flags 1, 2 or 3 but not 4.
     */
    public static List<EventAttachment> findByFlags(Context c, int filter) {
        List<EventAttachment> result = new ArrayList<>();

        Cursor cursor = c.getContentResolver().query(
                MessageContract.EventAttachmentTable.baseUri,
                PROJECTION,
                "(flags & ?) != 0",
                new String[]{
                        Integer.toString(filter)
                },
                null
        );

        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    result.add(CREATOR.createFromCursor(c, cursor));
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger2.logFormat(BuildFlags.TAG, "%s - null database cursor", Logger2.getMethodName());
        }

        return result;
    }

	/**
	 * Copies only the columns the cursor has, so an absent string column becomes null while an
	 * absent numeric one keeps its value, per fromContentValues.
	 */
	public void readFromCursor(Cursor value) {
		ContentValues v = new ContentValues();

        DatabaseUtils.cursorLongToContentValuesIfPresent(value, v, "_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(value, v, "name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(value, v, "mime_type");
        DatabaseUtils.cursorStringToContentValuesIfPresent(value, v, "uri");
        DatabaseUtils.cursorStringToContentValuesIfPresent(value, v, "cached_file");
        DatabaseUtils.cursorLongToContentValuesIfPresent(value, v, "size");
        DatabaseUtils.cursorLongToContentValuesIfPresent(value, v, "downloaded_size");
        DatabaseUtils.cursorIntToContentValuesIfPresent(value, v, "state");
        DatabaseUtils.cursorIntToContentValuesIfPresent(value, v, "flags");
        DatabaseUtils.cursorLongToContentValuesIfPresent(value, v, "account_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(value, v, "event_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(value, v, "remote_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(value, v, "sync1");
        DatabaseUtils.cursorStringToContentValuesIfPresent(value, v, "sync2");
        DatabaseUtils.cursorStringToContentValuesIfPresent(value, v, "sync3");
        DatabaseUtils.cursorStringToContentValuesIfPresent(value, v, "sync4");
        DatabaseUtils.cursorStringToContentValuesIfPresent(value, v, "sync5");

        fromContentValues(v);
	}

	@Override
	public Uri getItemUri() {
		return MessageContract.EventAttachmentTable.itemUri;
	}

	@Override
	public Uri getBaseUri() {
		return MessageContract.EventAttachmentTable.baseUri;
	}

    /**
     * Compares full content values, including _id and event_id but not ownerId or the file; two
     * unsaved instances both omit _id, so only their other columns are compared.
     */
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof EventAttachment)) {
            return false;
        } else if (o == this) {
            return true;
        }

        EventAttachment that = (EventAttachment)o;
        return toContentValues(false).equals(that.toContentValues(false));
    }

    @Override
    public void fromContentValues(ContentValues values) {
        super.fromContentValues(values);
        // Set after the base copy so getStorageType(flags) returns 2 whatever flags value was
        // stored, e.g. stored 0x0004 becomes 0x1004.
        flags |= 0x1000;

        // Unlike the base string fields, a missing event_id keeps the current value.
        if (values.containsKey("event_id")) {
            eventId = values.getAsString("event_id");
        }
    }

    @Override
    public ContentValues toContentValues(boolean excludeId) {
        // While id is -1, _id is omitted even when excludeId is false, so a parcelled unsaved
        // attachment reads back with its default id of -1.
        ContentValues result = super.toContentValues(excludeId || id == -1L);

        result.put("event_id", eventId);

        return result;
    }
}
