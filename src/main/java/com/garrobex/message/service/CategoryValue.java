/*
 * Holds one category row: its account, name, color, usage counters, per-area last-used dates,
 * remote id and five sync strings. It converts the same fields three ways: from a database Cursor
 * via ContentValues, back to ContentValues for writing, and to and from a Parcel. Loading always
 * goes Cursor, then loadFromCursor, then updateFromValues, so one method decides how each key
 * becomes a field. The ContentValues keys used when reading match those used when writing, so
 * toContentValues output fed back to updateFromValues restores the same fields. Equality and
 * hashing use only the content fields, not the row id or usage data.
 */
package com.garrobex.message.service;

import serialization.FieldName;
import serialization.SinceVersion;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Objects;

/**
 * Class representing an individual category.
 */
public class CategoryValue implements Parcelable {
    /**
     * Each constant carries one int, but only the constant's name is stored: toContentValues and
     * writeToParcel write color.name(), and updateFromValues and the Parcel constructor rebuild it
     * with valueOf. Renaming a constant therefore makes already stored rows and parcels fail to
     * load, while changing an int value does not affect them.
     */
    public enum CategoryColor {
        RED(-2334099),
        ORANGE(-1539491),
        PEACH(-12913),
        YELLOW(-135579),
        GREEN(-11350384),
        TEAL(-11021606),
        OLIVE(-4794521),
        BLUE(-10704411),
        PURPLE(-5133589),
        MAROON(-1155145),
        STEEL(-3813679),
        DARK_STEEL(-12281943),
        GRAY(-3947077),
        DARK_GRAY(-6312527),
        BLACK(-7368817),
        DARK_RED(-5484962),
        DARK_ORANGE(-2126236),
        DARK_PEACH(-4419729),
        DARK_YELLOW(-2440617),
        DARK_GREEN(-11753908),
        DARK_TEAL(-11815753),
        DARK_OLIVE(-8014772),
        DARK_BLUE(-12486237),
        DARK_PURPLE(-5928501),
        DARK_MAROON(-3977576),
        NONE(-1);

        /**
         * Read-only per constant and never written to the database or a Parcel, so it is not part
         * of the stored form.
         */
        public final int argb;

        CategoryColor(int argb) {
            this.argb = argb;
        }
    };

    /**
     * Stays -1 until a load supplies an _id; toContentValues(false) writes that -1 as is.
     */
    @FieldName("mId")
    @SinceVersion(1.0)
    private long id = -1;

    /**
     * Part of equals and hashCode, so changing it through setAccountId changes the object's
     * identity in hashed collections.
     */
    @FieldName("mAccountId")
    @SinceVersion(1.0)
    private long accountId;

    @FieldName("mName")
    @SinceVersion(1.0)
    private String name;

    /**
     * Null after the no-argument constructor until a load sets it; toContentValues and
     * writeToParcel call color.name(), so it must be set before either.
     */
    @FieldName("mColor")
    @SinceVersion(1.0)
    private CategoryColor color;

    @FieldName("mLastSessionUsed")
    @SinceVersion(1.0)
    private int lastSessionUsed;

    /**
     * Each last-used date is null until set. toContentValues omits null dates, and writeToParcel
     * marks them with a sentinel.
     */
    @FieldName("mLastTimeUsed")
    @SinceVersion(1.0)
    private Date lastTimeUsed;

    @FieldName("mLastTimeUsedCalendar")
    @SinceVersion(1.0)
    private Date lastTimeUsedCalendar;

    @FieldName("mLastTimeUsedContacts")
    @SinceVersion(1.0)
    private Date lastTimeUsedContacts;

    @FieldName("mLastTimeUsedJournal")
    @SinceVersion(1.0)
    private Date lastTimeUsedJournal;

    @FieldName("mLastTimeUsedMail")
    @SinceVersion(1.0)
    private Date lastTimeUsedMail;

    @FieldName("mLastTimeUsedNotes")
    @SinceVersion(1.0)
    private Date lastTimeUsedNotes;

    @FieldName("mLastTimeUsedTasks")
    @SinceVersion(1.0)
    private Date lastTimeUsedTasks;

    /**
     * Written on every toContentValues call, so a value left at 0 overwrites the stored count.
     */
    @FieldName("mUsageCount")
    @SinceVersion(1.0)
    private int usageCount;

    @FieldName("mRemoteId")
    @SinceVersion(1.0)
    private String remoteId;

    /**
     * The sync strings take part in equals, yet toContentValues omits any that are null, so
     * writing such a value leaves the stored column unchanged instead of clearing it.
     */
    @FieldName("mSyncData1")
    @SinceVersion(1.0)
    private String syncData1;

    @FieldName("mSyncData2")
    @SinceVersion(1.0)
    private String syncData2;

    @FieldName("mSyncData3")
    @SinceVersion(1.0)
    private String syncData3;

    @FieldName("mSyncData4")
    @SinceVersion(1.0)
    private String syncData4;

    @FieldName("mSyncData5")
    @SinceVersion(1.0)
    private String syncData5;

    /**
     * Leaves id at -1 and every object field null; fill it with updateFromValues or loadFromCursor
     * before equals, toContentValues or parcelling.
     */
    public CategoryValue() {
    }

    public CategoryColor getColor() {
        return color;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getRemoteId() {
        return remoteId;
    }

    /**
     * The only setter, so the account can be changed after construction; this also changes equals
     * and hashCode.
     */
    public void setAccountId(long aAccountId) {
        accountId = aAccountId;
    }

    @Override
    public boolean equals(Object obj) {
        // Stays false for null and for any object that is not a CategoryValue, because instanceof
        // fails for both.
        boolean result = false;

        if (obj instanceof CategoryValue) {
            CategoryValue value = (CategoryValue) obj;

            // Equality covers account, name, color, remoteId and the five sync fields. Id,
            // session, usage count and all dates are ignored, so a loaded row equals an unsaved
            // value with the same content. This object's name must be non-null; the other
            // object's may be null.
            result = (accountId == value.accountId)
                    && name.equals(value.name)
                    && (color == value.color)
                    && Objects.equals(remoteId, value.remoteId)
                    && Objects.equals(syncData1, value.syncData1)
                    && Objects.equals(syncData2, value.syncData2)
                    && Objects.equals(syncData3, value.syncData3)
                    && Objects.equals(syncData4, value.syncData4)
                    && Objects.equals(syncData5, value.syncData5);
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal values hash alike; a field added to
        // one must be added to the other.
        return Objects.hash(accountId, name, color, remoteId, syncData1, syncData2,
                syncData3, syncData4, syncData5);
    }

    /**
     * Overwrites only the fields whose keys are present and keeps the rest. For example, a map
     * holding only "name" changes the name and nothing else. Dates come in as epoch milliseconds
     * and are wrapped in new Date objects. A key that is present but holds null makes the unboxing
     * in the int and long branches throw NullPointerException. An unknown color name makes valueOf
     * throw IllegalArgumentException.
     */
    public void updateFromValues(ContentValues values) {
        if (values.containsKey("_id")) {
            id = values.getAsLong("_id");
        }

        if (values.containsKey("account_id")) {
            accountId = values.getAsLong("account_id");
        }

        if (values.containsKey("name")) {
            name = values.getAsString("name");
        }

        if (values.containsKey("color")) {
            // Expects the constant name written by toContentValues, such as "BLUE", not the int
            // from the enum.
            color = CategoryColor.valueOf(
                    values.getAsString("color"));
        }

        if (values.containsKey("lastSessionUsed")) {
            lastSessionUsed = values.getAsInteger("lastSessionUsed");
        }

        if (values.containsKey("lastTimeUsed")) {
            lastTimeUsed = new Date(values.getAsLong("lastTimeUsed"));
        }

        if (values.containsKey("lastTimeUsedCalendar")) {
            lastTimeUsedCalendar = new Date(
                    values.getAsLong("lastTimeUsedCalendar"));
        }

        if (values.containsKey("lastTimeUsedContacts")) {
            lastTimeUsedContacts = new Date(
                    values.getAsLong("lastTimeUsedContacts"));
        }

        if (values.containsKey("lastTimeUsedJournal")) {
            lastTimeUsedJournal = new Date(
                    values.getAsLong("lastTimeUsedJournal"));
        }

        if (values.containsKey("lastTimeUsedMail")) {
            lastTimeUsedMail = new Date(
                    values.getAsLong("lastTimeUsedMail"));
        }

        if (values.containsKey("lastTimeUsedNotes")) {
            lastTimeUsedNotes = new Date(
                    values.getAsLong("lastTimeUsedNotes"));
        }

        if (values.containsKey("lastTimeUsedTasks")) {
            lastTimeUsedTasks = new Date(
                    values.getAsLong("lastTimeUsedTasks"));
        }

        if (values.containsKey("usageCount")) {
            usageCount = values.getAsInteger("usageCount");
        }

        if (values.containsKey("remote_id")) {
            remoteId = values.getAsString("remote_id");
        }

        if (values.containsKey("sync1")) {
            syncData1 = values.getAsString("sync1");
        }

        if (values.containsKey("sync2")) {
            syncData2 = values.getAsString("sync2");
        }

        if (values.containsKey("sync3")) {
            syncData3 = values.getAsString("sync3");
        }

        if (values.containsKey("sync4")) {
            syncData4 = values.getAsString("sync4");
        }

        if (values.containsKey("sync5")) {
            syncData5 = values.getAsString("sync5");
        }
    }

    /**
     * Reads the row the cursor is already on; the caller must position it. Each IfPresent helper
     * copies a column only when the cursor has it and its value is not null, so missing or null
     * columns keep the object's current values.
     */
    public void loadFromCursor(Cursor cursor) {
        ContentValues values = new ContentValues();
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "_id");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "account_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor,
                values, "name");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor,
                values, "color");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor,
                values, "lastSessionUsed");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "lastTimeUsed");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "lastTimeUsedCalendar");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "lastTimeUsedContacts");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "lastTimeUsedJournal");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "lastTimeUsedMail");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "lastTimeUsedNotes");
        DatabaseUtils.cursorLongToContentValuesIfPresent(cursor,
                values, "lastTimeUsedTasks");
        DatabaseUtils.cursorIntToContentValuesIfPresent(cursor,
                values, "usageCount");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor,
                values, "remote_id");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor,
                values, "sync1");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor,
                values, "sync2");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor,
                values, "sync3");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor,
                values, "sync4");
        DatabaseUtils.cursorStringToContentValuesIfPresent(cursor,
                values, "sync5");

        // Delegating means cursor loads and ContentValues updates share one key-to-field mapping,
        // so a new column only needs adding here and in updateFromValues.
        updateFromValues(values);
    }

    /**
     * With excludeId true the map carries no _id. Name, color, lastSessionUsed, usageCount and
     * remote_id are always put, even when null. Null dates and null sync strings are left out, so
     * an update built from this map leaves those columns as they are.
     */
    public ContentValues toContentValues(boolean excludeId) {
        ContentValues result = new ContentValues();

        if (!excludeId) {
            result.put("_id", id);
        }

        result.put("account_id", accountId);
        result.put("name", name);
        // Stored by constant name so updateFromValues can rebuild it with valueOf.
        result.put("color", color.name());
        result.put("lastSessionUsed", lastSessionUsed);

        if (null != lastTimeUsed) {
            result.put("lastTimeUsed", lastTimeUsed.getTime());
        }

        if (null != lastTimeUsedCalendar) {
            result.put("lastTimeUsedCalendar",
                    lastTimeUsedCalendar.getTime());
        }

        if (null != lastTimeUsedContacts) {
            result.put("lastTimeUsedContacts",
                    lastTimeUsedContacts.getTime());
        }

        if (null != lastTimeUsedJournal) {
            result.put("lastTimeUsedJournal",
                    lastTimeUsedJournal.getTime());
        }

        if (null != lastTimeUsedMail) {
            result.put("lastTimeUsedMail",
                    lastTimeUsedMail.getTime());
        }

        if (null != lastTimeUsedNotes) {
            result.put("lastTimeUsedNotes",
                    lastTimeUsedNotes.getTime());
        }

        if (null != lastTimeUsedTasks) {
            result.put("lastTimeUsedTasks",
                    lastTimeUsedTasks.getTime());
        }

        result.put("usageCount", usageCount);
        // Put even when null, so unlike the sync strings a null remoteId clears the stored column
        // on update.
        result.put("remote_id", remoteId);

        if (null != syncData1) {
            result.put("sync1", syncData1);
        }

        if (null != syncData2) {
            result.put("sync2", syncData2);
        }

        if (null != syncData3) {
            result.put("sync3", syncData3);
        }

        if (null != syncData4) {
            result.put("sync4", syncData4);
        }

        if (null != syncData5) {
            result.put("sync5", syncData5);
        }

        return result;
    }

    /**
     * A null cursor is accepted and leaves the object as the no-argument constructor would.
     */
    public CategoryValue(Cursor cursor) {
        if (null != cursor) {
            loadFromCursor(cursor);
        }
    }

    /**
     * Leaves id at -1 and all five sync strings null, so equals compares such a value with null
     * sync data.
     */
    public CategoryValue(long aAccountId, String aName, CategoryColor aColor,
            int aLastSessionUsed, Date aLastTimeUsed,
            Date aLastTimeUsedCalendar, Date aLastTimeUsedContacts, Date aLastTimeUsedJournal,
            Date aLastTimeUsedMail, Date aLastTimeUsedNotes, Date aLastTimeUsedTasks,
            int aUsageCount, String aRemoteId) {
        accountId = aAccountId;
        name = aName;
        color = aColor;
        lastSessionUsed = aLastSessionUsed;
        lastTimeUsed = aLastTimeUsed;
        lastTimeUsedCalendar = aLastTimeUsedCalendar;
        lastTimeUsedContacts = aLastTimeUsedContacts;
        lastTimeUsedJournal = aLastTimeUsedJournal;
        lastTimeUsedMail = aLastTimeUsedMail;
        lastTimeUsedNotes = aLastTimeUsedNotes;
        lastTimeUsedTasks = aLastTimeUsedTasks;
        usageCount = aUsageCount;
        remoteId = aRemoteId;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so any new field must take the
     * same slot in both. A date written as null is read back as null.
     */
    protected CategoryValue(Parcel aParcel) {
        id = aParcel.readLong();
        accountId = aParcel.readLong();
        name = aParcel.readString();
        // valueOf throws if the string is not a constant name; this cannot happen when the parcel
        // came from writeToParcel.
        color = CategoryColor.valueOf(aParcel.readString());
        lastSessionUsed = aParcel.readInt();
        lastTimeUsed = readDate(aParcel);
        lastTimeUsedCalendar = readDate(aParcel);
        lastTimeUsedContacts = readDate(aParcel);
        lastTimeUsedJournal = readDate(aParcel);
        lastTimeUsedMail = readDate(aParcel);
        lastTimeUsedNotes = readDate(aParcel);
        lastTimeUsedTasks = readDate(aParcel);
        usageCount = aParcel.readInt();
        remoteId = aParcel.readString();
        syncData1 = aParcel.readString();
        syncData2 = aParcel.readString();
        syncData3 = aParcel.readString();
        syncData4 = aParcel.readString();
        syncData5 = aParcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // color is dereferenced, so it must be non-null when parcelling. A null date takes its
        // slot as Long.MIN_VALUE, which readDate turns back into null.
        parcel.writeLong(id);
        parcel.writeLong(accountId);
        parcel.writeString(name);
        parcel.writeString(color.name());
        parcel.writeInt(lastSessionUsed);
        writeDate(parcel, lastTimeUsed);
        writeDate(parcel, lastTimeUsedCalendar);
        writeDate(parcel, lastTimeUsedContacts);
        writeDate(parcel, lastTimeUsedJournal);
        writeDate(parcel, lastTimeUsedMail);
        writeDate(parcel, lastTimeUsedNotes);
        writeDate(parcel, lastTimeUsedTasks);
        parcel.writeInt(usageCount);
        parcel.writeString(remoteId);
        parcel.writeString(syncData1);
        parcel.writeString(syncData2);
        parcel.writeString(syncData3);
        parcel.writeString(syncData4);
        parcel.writeString(syncData5);
    }

    /**
     * A date whose time is exactly Long.MIN_VALUE milliseconds cannot be told apart from null and
     * reads back as null.
     */
    private static void writeDate(Parcel parcel, Date date) {
        parcel.writeLong(date == null ? Long.MIN_VALUE : date.getTime());
    }

    /**
     * Must be called once per writeDate, in the same order, because both consume one long from the
     * parcel.
     */
    private static Date readDate(Parcel parcel) {
        long time = parcel.readLong();
        return time == Long.MIN_VALUE ? null : new Date(time);
    }

    /**
     * Required by Parcelable so the platform can rebuild instances: createFromParcel uses the
     * Parcel constructor, and newArray returns an array of nulls of the given size.
     */
    public static final Parcelable.Creator<CategoryValue> CREATOR =
            new Parcelable.Creator<CategoryValue>() {
                @Override
                public CategoryValue createFromParcel(Parcel in) {
                    return new CategoryValue(in);
                }

                @Override
                public CategoryValue[] newArray(int size) {
                    return new CategoryValue[size];
                }
            };
}
