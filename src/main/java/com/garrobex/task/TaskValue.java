/*
 * Holds one task record as public mutable fields and converts it between three forms. A Cursor row
 * is read by the private cursor constructor, toContentValues builds values for writing back using
 * the same column names, and a Parcel is written by writeToParcel and read back through CREATOR.
 * The parcel uses a fixed field order after a leading version number, so reading and writing must
 * stay in the same order. equals and hashCode cover the same full set of fields.
 */
package com.garrobex.task;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.common.base.Preconditions;

public class TaskValue implements Parcelable {

    /**
     * The writer always writes version 2. The reader reads the base fields when the version is at
     * least 1 and the recurrence fields when it is at least 2. A version below 1 leaves every
     * field at its default.
     */
    private static final int PARCEL_VERSION = 2;
    /**
     * This equals the default of mId, so a freshly built task reports no id.
     */
    private static final int UNSET_VALUE = -1;

    // Used by the Parcelable interface.
    public static final TaskCreator CREATOR = new TaskCreator();

    /**
     * Both Parcelable entry points and the static helpers delegate to the private constructors.
     */
    public static final class TaskCreator implements Parcelable.Creator<TaskValue> {
        @Override
        public TaskValue createFromParcel(Parcel in) {
            return TaskCreator.fromParcel(in);
        }

        @Override
        public TaskValue[] newArray(int size) {
            return new TaskValue[size];
        }

        /**
         * Returns a Task from a Cursor object
         */
        public static TaskValue fromCursor(Cursor cursor) {
            // The cursor must already be positioned on the row to read.
            return new TaskValue(cursor);
        }

        /**
         * Returns a Task from a Parcel object
         */
        public static TaskValue fromParcel(Parcel parcel) {
            return new TaskValue(parcel);
        }

        /**
         * Returns a Task array of a specified size
         */
        public static TaskValue[] newTaskArray(int size) {
            return new TaskValue[size];
        }
    }

    /**
     * Local database id.
     */
    public long mId = -1;
    /**
     * Server id.
     */
    public String syncServerId = "";
    /**
     * Value to indicate whether the item has been "dirtied" (i.e. modified) locally.
     */
    public boolean mDirty = false;
    /**
     * Value to indicate the item has been marked at the local DB as deleted.
     */
    public boolean deleted = false;
    /**
     * Id of the account the task associated with.
     */
    public long accountKey = 0;
    /*
     * Mailbox key of the task associated with
     */
    public long mailboxKey;
    /**
     * Task subject.
     */
    public String subject = "";
    /**
     * Task importance.
     */
    public int importance = 1;
    /**
     * Date in UTC when the task start.
     */
    public long utcStartDate;
    /**
     * Date in local time when the task start.
     */
    public long startDate;
    /**
     * Date in UTC when the task is due.
     */
    public long utcDueDate;
    /**
     * Date in local time when the task is due.
     */
    public long dueDate;
    /**
     * Indicates whether the task has been marked as complete.
     */
    public boolean complete = false;
    /**
     * Date when the task has been marked as complete.
     */
    public long completedDate;
    /**
     * Indicates whether the reminder is set for the task.
     */
    public boolean reminderSet = false;
    /**
     * Date of the reminder for the task.
     */
    public long reminderDate;
    /**
     * The sensitivity of the task
     */
    public int sensitivity;
    /**
     * Date when the task was created.
     */
    public long creationDate;
    /**
     * rrule stays null until it is set, and a null rrule is carried through both the parcel and
     * toContentValues.
     */
    public String body = "";
    public String rrule = null;
    public long rruleStartDate;
    public boolean deadOccur;
    public boolean regenerate;

    /**
     * Creates a new empty task.
     */
    public TaskValue() {
    }

    /**
     * Creates a new task based on a cursor.
     *
     * @param cursor a cursor to create the task from.
     */
    private TaskValue(Cursor cursor) {
        // A null cursor fails here with a NullPointerException carrying this message.
        Preconditions.checkNotNull(cursor, "Cursor is null");

        // Every column is optional. A column missing from the projection leaves the field at its
        // default; for example, a query without "rrule" leaves rrule null.
        if (cursor.getColumnIndex("_id") != -1) {
            mId = cursor.getLong(cursor.getColumnIndex("_id"));
        }

        if (cursor.getColumnIndex("syncServerId") != -1) {
            syncServerId = cursor.getString(cursor.getColumnIndex("syncServerId"));
        }

        if (cursor.getColumnIndex("dirty") != -1) {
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

        if (cursor.getColumnIndex("importance") != -1) {
            importance = cursor.getInt(cursor.getColumnIndex("importance"));
        }

        if (cursor.getColumnIndex("utc_start_date") != -1) {
            utcStartDate = cursor.getLong(cursor.getColumnIndex("utc_start_date"));
        }

        if (cursor.getColumnIndex("start_date") != -1) {
            startDate = cursor.getLong(cursor.getColumnIndex("start_date"));
        }

        if (cursor.getColumnIndex("utc_due_date") != -1) {
            utcDueDate = cursor.getLong(cursor.getColumnIndex("utc_due_date"));
        }

        if (cursor.getColumnIndex("due_date") != -1) {
            dueDate = cursor.getLong(cursor.getColumnIndex("due_date"));
        }

        if (cursor.getColumnIndex("complete") != -1) {
            // Only a stored 1 reads as complete, so a value of 2 gives false. The other flags
            // treat any nonzero value as true.
            complete = cursor.getInt(cursor.getColumnIndex("complete")) == 1;
        }

        if (cursor.getColumnIndex("completed_date") != -1) {
            completedDate = cursor.getLong(cursor.getColumnIndex("completed_date"));
        }

        if (cursor.getColumnIndex("sensitivity") != -1) {
            sensitivity = cursor.getInt(cursor.getColumnIndex("sensitivity"));
        }

        if (cursor.getColumnIndex("reminder_set") != -1) {
            reminderSet = cursor.getInt(cursor.getColumnIndex("reminder_set")) != 0;
        }

        if (cursor.getColumnIndex("reminder_date") != -1) {
            reminderDate = cursor.getLong(cursor.getColumnIndex("reminder_date"));
        }

        if (cursor.getColumnIndex("creation_date") != -1) {
            creationDate = cursor.getLong(cursor.getColumnIndex("creation_date"));
        }

        if (cursor.getColumnIndex("body") != -1) {
            body = cursor.getString(cursor.getColumnIndex("body"));
        }

        if (cursor.getColumnIndex("rrule") != -1) {
            rrule = cursor.getString(cursor.getColumnIndex("rrule"));
        }

        if (cursor.getColumnIndex("rrule_start_date") != -1) {
            rruleStartDate = cursor.getLong(cursor.getColumnIndex("rrule_start_date"));
        }

        if (cursor.getColumnIndex("dead_occur") != -1) {
            deadOccur = cursor.getInt(cursor.getColumnIndex("dead_occur")) != 0;
        }

        if (cursor.getColumnIndex("regenerate") != -1) {
            regenerate = cursor.getInt(cursor.getColumnIndex("regenerate")) != 0;
        }

    }

    /**
     * Creates a new Task based on a Parcel object
     *
     * @param in a <code>Parcel</code> object used to create the new task from. Cannot be null
     */
    private TaskValue(Parcel in) {
        Preconditions.checkNotNull(in, "Parcel is null");

        // The version must be read first, because writeToParcel writes it before any field.
        int version = in.readInt();

        // Fields are read in exactly the order writeToParcel writes them. Moving one read shifts
        // every read after it.
        if (version >= 1) {
            mId = in.readLong();
            syncServerId = in.readString();
            mDirty = in.readInt() != 0;
            deleted = in.readInt() != 0;
            accountKey = in.readLong();
            mailboxKey = in.readLong();
            subject = in.readString();
            importance = in.readInt();
            sensitivity = in.readInt();
            utcStartDate = in.readLong();
            startDate = in.readLong();
            utcDueDate = in.readLong();
            dueDate = in.readLong();
            complete = in.readInt() == 1;
            completedDate = in.readLong();
            reminderSet = in.readInt() != 0;
            reminderDate = in.readLong();
            creationDate = in.readLong();
            body = in.readString();
        }
        // A version 1 parcel stops here, leaving rrule null, rruleStartDate 0 and both flags
        // false.
        if (version >= 2) {
            rrule = in.readString();
            rruleStartDate = in.readLong();
            regenerate = in.readInt() != 0;
            deadOccur = in.readInt() != 0;
        }

    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {

        if (obj == this) {
            return true;
        }

        // This check also returns false for null, since null is not an instance of TaskValue.
        if (!(obj instanceof TaskValue)) {
            return false;
        }

        TaskValue rhs = (TaskValue) obj;

        // TextUtils.equals is null-safe, so two tasks whose subject or rrule are both null compare
        // equal.
        boolean equals = rhs.mId == mId &&
                TextUtils.equals(rhs.syncServerId, syncServerId) &&
                rhs.mDirty == mDirty &&
        		rhs.deleted== deleted &&
                rhs.accountKey == accountKey &&
                rhs.mailboxKey == mailboxKey &&
                TextUtils.equals(rhs.subject, subject) &&
                rhs.importance == importance &&
                rhs.utcStartDate == utcStartDate &&
                rhs.startDate == startDate &&
                rhs.utcDueDate == utcDueDate &&
                rhs.dueDate == dueDate &&
                rhs.complete == complete &&
                rhs.completedDate == completedDate &&
                rhs.sensitivity == sensitivity &&
                rhs.reminderSet == reminderSet &&
                rhs.reminderDate == reminderDate &&
                rhs.creationDate == creationDate &&
                TextUtils.equals(rhs.body, body) &&
                TextUtils.equals(rhs.rrule, rrule) &&
                rhs.rruleStartDate == rruleStartDate &&
                rhs.regenerate == regenerate &&
                rhs.deadOccur == deadOccur;

        return equals;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // Each field is folded in with the multiplier 31, in the same set that equals compares, so
        // equal tasks give equal hashes. For the default mId of -1, Long.hashCode is -1 ^ (-1 >>>
        // 32), which is 0, so result becomes 31.
        result = 31 * result + Long.valueOf(mId).hashCode();
        // A null string contributes 0, which matches TextUtils.equals treating two nulls as equal.
        result = 31 * result + (syncServerId == null ? 0 : syncServerId.hashCode());
        result = 31 * result + Boolean.valueOf(mDirty).hashCode();
        result = 31 * result + Boolean.valueOf(deleted).hashCode();
        result = 31 * result + Long.valueOf(accountKey).hashCode();
        result = 31 * result + Long.valueOf(mailboxKey).hashCode();
        result = 31 * result + (subject == null ? 0 : subject.hashCode());
        result = 31 * result + importance;
        result = 31 * result + Long.valueOf(utcStartDate).hashCode();
        result = 31 * result + Long.valueOf(startDate).hashCode();
        result = 31 * result + Long.valueOf(utcDueDate).hashCode();
        result = 31 * result + Long.valueOf(dueDate).hashCode();
        result = 31 * result + Boolean.valueOf(complete).hashCode();
        result = 31 * result + Long.valueOf(completedDate).hashCode();
        result = 31 * result + sensitivity;
        result = 31 * result + Boolean.valueOf(reminderSet).hashCode();
        result = 31 * result + Long.valueOf(reminderDate).hashCode();
        result = 31 * result + Long.valueOf(creationDate).hashCode();
        result = 31 * result + (body == null ? 0 : body.hashCode());
        result = 31 * result + (rrule != null ? rrule.hashCode() : 0);
        result = 31 * result + Long.valueOf(rruleStartDate).hashCode();
        result = 31 * result + Boolean.valueOf(regenerate).hashCode();
        result = 31 * result + Boolean.valueOf(deadOccur).hashCode();

        return result;
    }

    public boolean hasId() {
        // An id of 0 also counts as set; only -1 means unset.
        return mId != UNSET_VALUE;
    }

    /**
     * Creates <code>ContentValues</code> object from the task data.
     *
     * @return a <code>ContentValues</code> object from the task data
     */
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // For a task without an id, neither _id nor creation_date is put, so creationDate is not
        // written in that case.
        if (hasId()) {
            values.put("_id", mId);
            values.put("creation_date", creationDate);
        }
        values.put("syncServerId", syncServerId);
        values.put("dirty", mDirty);
        values.put("deleted", deleted);
        values.put("accountKey", accountKey);
        values.put("mailboxKey", mailboxKey);
        values.put("subject", subject);
        values.put("importance", importance);
        values.put("utc_start_date", utcStartDate);
        values.put("start_date", startDate);
        values.put("utc_due_date", utcDueDate);
        values.put("due_date", dueDate);
        values.put("complete", complete);
        values.put("completed_date", completedDate);
        values.put("sensitivity", sensitivity);
        values.put("reminder_set", reminderSet);
        values.put("reminder_date", reminderDate);
        values.put("body", body);
        // A null rrule is put as a null entry rather than left out.
        values.put("rrule", rrule);
        values.put("rrule_start_date", rruleStartDate);
        values.put("regenerate", regenerate);
        values.put("dead_occur", deadOccur);
        return values;
    }

    /**
     * Writes this task to a <code>Parcel</code> object.
     *
     * @param dest  a <code>Parcel</code> object used to write this task to. Cannot be null
     * @param flags a flag identifying how to perform the write.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Preconditions.checkNotNull(dest, "Parcel is null");

        // The version is written first so the parcel constructor can decide which field groups to
        // read.
        dest.writeInt(PARCEL_VERSION);
        dest.writeLong(mId);
        dest.writeString(syncServerId);
        dest.writeInt(mDirty ? 1 : 0);
        dest.writeInt(deleted ? 1 : 0);
        dest.writeLong(accountKey);
        dest.writeLong(mailboxKey);
        dest.writeString(subject);
        dest.writeInt(importance);
        dest.writeInt(sensitivity);
        dest.writeLong(utcStartDate);
        dest.writeLong(startDate);
        dest.writeLong(utcDueDate);
        dest.writeLong(dueDate);
        dest.writeInt(complete ? 1 : 0);
        dest.writeLong(completedDate);
        dest.writeInt(reminderSet ? 1 : 0);
        dest.writeLong(reminderDate);
        dest.writeLong(creationDate);
        dest.writeString(body);
        // The version 2 fields come after every version 1 field, so the version 1 layout stays
        // unchanged at the front of the parcel.
        dest.writeString(rrule);
        dest.writeLong(rruleStartDate);
        dest.writeInt(regenerate ? 1 : 0);
        dest.writeInt(deadOccur ? 1:0);
    }

}
