/*
 * Holds one note's fields as a mutable value and moves them between three forms: cursor rows,
 * ContentValues for database writes, and Parcels. A note built from a cursor reads only the
 * columns that are present and keeps its defaults for the rest. A parcel is read in the same field
 * order that writeToParcel writes, after a leading format version int. equals and hashCode cover
 * all eleven fields, and an mId of -1 marks an unsaved note, which decides whether toContentValues
 * includes _id. Outside code builds notes from cursors and parcels through the nested creator's
 * static factories, since those constructors are private.
 */
package com.garrobex.note;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;

/**
 * Represents a note.
 */
public class NoteValue implements Parcelable {

    /**
     * Written first into every parcel; the parcel constructor reads the fields only when the
     * stored version is 1 or higher, and otherwise the note keeps its defaults.
     */
    private static final int FORMAT_VERSION = 1;
    /**
     * Sentinel meaning the note is not stored yet; a note from the public constructor reports
     * unsaved until mId is assigned.
     */
    private static final int INVALID_ID = -1;

    /**
     * Android looks up this public static field to rebuild notes from parcels.
     */
    public static final NoteValueCreator CREATOR = new NoteValue.NoteValueCreator();

    public long mId = INVALID_ID;
    public String syncServerId = "";
    public boolean mDirty = false;
    public boolean deleted = false;
    public long accountKey = 0;
    public long mailboxKey;
    public String subject = "";
    public String messageClass = "";
    public long lastModifiedDate;
    public long creationDate;
    public String body = "";

    public NoteValue() {
    }

    /**
     * Reads the cursor's current row, so the caller must position it first. Each column is read
     * only when getColumnIndex finds it, so a projection with just _id and subject gives a note
     * whose syncServerId stays "" and accountKey stays 0.
     */
    private NoteValue(final Cursor cursor) {
        Preconditions.checkNotNull(cursor, "Cursor is null");
        if (cursor.getColumnIndex("_id") != -1) {
            mId = cursor.getLong(cursor.getColumnIndex("_id"));
        }
        if (cursor.getColumnIndex("syncServerId") != -1) {
            syncServerId = cursor.getString(cursor.getColumnIndex("syncServerId"));
        }
        if (cursor.getColumnIndex("dirty") != -1) {
            // Boolean columns are read as ints, and any nonzero value counts as true.
            mDirty = cursor.getInt(cursor.getColumnIndex("dirty")) != 0;
        }
        if (cursor.getColumnIndex("deleted") != -1) {
            deleted = cursor.getInt(cursor.getColumnIndex("deleted")) != 0;
        }
        if (cursor.getColumnIndex("accountKey") != -1) {
            accountKey = cursor.getLong(cursor.getColumnIndex("accountKey"));
        }
        if (cursor.getColumnIndex("mailboxKey") != -1) {
            mailboxKey = cursor.getLong(cursor.getColumnIndex("mailboxKey"));
        }
        if (cursor.getColumnIndex("subject") != -1) {
            subject = cursor.getString(cursor.getColumnIndex("subject"));
        }
        if (cursor.getColumnIndex("messageClass") != -1) {
            messageClass = cursor.getString(cursor.getColumnIndex("messageClass"));
        }
        if (cursor.getColumnIndex("lastModifiedDate") != -1) {
            lastModifiedDate = cursor.getLong(cursor.getColumnIndex("lastModifiedDate"));
        }
        if (cursor.getColumnIndex("creationDate") != -1) {
            creationDate = cursor.getLong(cursor.getColumnIndex("creationDate"));
        }
        if (cursor.getColumnIndex("body") != -1) {
            body = cursor.getString(cursor.getColumnIndex("body"));
        }
    }

    private NoteValue(final Parcel parcel) {
        Preconditions.checkNotNull(parcel, "Parcel is null");
        // The reads must follow writeToParcel's order exactly, with booleans coming back from the
        // 1 or 0 ints written there.
        if (parcel.readInt() >= 1) {
            mId = parcel.readLong();
            syncServerId = parcel.readString();
            mDirty = parcel.readInt() != 0;
            deleted = parcel.readInt() != 0;
            accountKey = parcel.readLong();
            mailboxKey = parcel.readLong();
            subject = parcel.readString();
            messageClass = parcel.readString();
            lastModifiedDate = parcel.readLong();
            creationDate = parcel.readLong();
            body = parcel.readString();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(final Object instance) {
        // Starts true so that comparing a note with itself skips the field checks.
        boolean result = true;

        if (instance != this) {
            if (!(instance instanceof NoteValue)) {
                result = false;
            } else {
                final NoteValue other = (NoteValue) instance;
                // Strings go through Objects.equal so two null fields match, while primitives
                // compare directly; one differing field makes the notes unequal.
                if (other.mId != mId
                        || !Objects.equal(other.syncServerId, syncServerId)
                        || other.mDirty != mDirty
                        || other.deleted != deleted
                        || other.accountKey != accountKey
                        || other.mailboxKey != mailboxKey
                        || !Objects.equal(other.subject, subject)
                        || !Objects.equal(other.messageClass, messageClass)
                        || other.lastModifiedDate != lastModifiedDate
                        || other.creationDate != creationDate
                        || !Objects.equal(other.body, body)) {
                    result = false;
                }
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Folds the same eleven fields as equals with the multiplier 31, and null strings add 0,
        // so notes that are equal get equal hashes.
        result = 31 * result + Long.valueOf(mId).hashCode();
        result = 31 * result + (syncServerId == null ? 0 : syncServerId.hashCode());
        result = 31 * result + Boolean.valueOf(mDirty).hashCode();
        result = 31 * result + Boolean.valueOf(deleted).hashCode();
        result = 31 * result + Long.valueOf(accountKey).hashCode();
        result = 31 * result + Long.valueOf(mailboxKey).hashCode();
        result = 31 * result + (subject == null ? 0 : subject.hashCode());
        result = 31 * result + (messageClass == null ? 0 : messageClass.hashCode());
        result = 31 * result + Long.valueOf(lastModifiedDate).hashCode();
        result = 31 * result + Long.valueOf(creationDate).hashCode();
        result = 31 * result + (body == null ? 0 : body.hashCode());
        return result;
    }

    /**
     * Indicates whether or not this note has been saved to the database.
     *
     * @return true if the NoteValue has been saved into database else
     * false will be returned.
     */
    public boolean isSaved() {
        return mId != INVALID_ID;
    }

    /**
     * Gets the ContentValues for this NoteValue.
     *
     * @return the ContentValues.
     */
    public ContentValues toContentValues() {
        final ContentValues values = new ContentValues();
        // Only a saved note carries _id. An unsaved note carries creationDate only when one is set,
        // so an unset date still gets the provider's default on insert.
        if (isSaved()) {
            values.put("_id", mId);
            // A saved note writes creationDate even when it is 0, so mId 5 with creationDate 0
            // still puts creationDate 0.
            values.put("creationDate", creationDate);
        } else if (creationDate != 0) {
            values.put("creationDate", creationDate);
        }
        values.put("syncServerId", syncServerId);
        // Booleans are put as Boolean values, while the cursor constructor reads the same columns
        // as ints and treats nonzero as true.
        values.put("dirty", mDirty);
        values.put("deleted", deleted);
        values.put("accountKey", accountKey);
        values.put("mailboxKey", mailboxKey);
        values.put("subject", subject);
        values.put("messageClass", messageClass);
        values.put("lastModifiedDate", lastModifiedDate);
        values.put("body", body);
        return values;
    }

    @Override
    public void writeToParcel(final Parcel parcel, final int flags) {
        Preconditions.checkNotNull(parcel, "Parcel is null");
        // The version must come first, because the parcel constructor reads it before any field.
        parcel.writeInt(FORMAT_VERSION);
        parcel.writeLong(mId);
        parcel.writeString(syncServerId);
        // Booleans travel as 1 or 0 ints, which the parcel constructor turns back into booleans by
        // testing for nonzero.
        parcel.writeInt(mDirty ? 1 : 0);
        parcel.writeInt(deleted ? 1 : 0);
        parcel.writeLong(accountKey);
        parcel.writeLong(mailboxKey);
        parcel.writeString(subject);
        parcel.writeString(messageClass);
        parcel.writeLong(lastModifiedDate);
        parcel.writeLong(creationDate);
        parcel.writeString(body);
    }

    public static final class NoteValueCreator implements Creator<NoteValue> {

        @Override
        public NoteValue createFromParcel(final Parcel parcel) {
            // Delegates to fromParcel, so both ways of reading a parcel share the private
            // constructor.
            return NoteValue.NoteValueCreator.fromParcel(parcel);
        }

        @Override
        public NoteValue[] newArray(final int size) {
            return new NoteValue[size];
        }

        /**
         * Gets a note representation from this cursor.
         *
         * @param cursor a cursor to create a note.
         * @return the NoteValue.
         */
        public static NoteValue fromCursor(final Cursor cursor) {
            // The only route from a cursor to a note for outside code, because the cursor
            // constructor is private.
            return new NoteValue(cursor);
        }

        /**
         * Gets a note representation from this parcel.
         *
         * @param parcel a parcel to create a note.
         * @return the NoteValue.
         */
        public static NoteValue fromParcel(final Parcel parcel) {
            return new NoteValue(parcel);
        }

        /**
         * Gets a created array of NoteValue.
         *
         * @param size size of the array.
         * @return the NoteValue array.
         */
        public static NoteValue[] createArray(final int size) {
            // Behaves the same as newArray and gives an array of nulls of the given size.
            return new NoteValue[size];
        }
    }
}
