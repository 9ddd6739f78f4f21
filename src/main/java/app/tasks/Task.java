package app.tasks;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.common.base.Preconditions;

/**
 * Task row held as public fields, read from a Cursor or Parcel through CREATOR and written back
 * with toContentValues or writeToParcel. When a field is added, equals, hashCode, both private
 * constructors, toContentValues and writeToParcel all need the same change.
 */
public class Task implements Parcelable {

    /** local unique id for this task */
    public long localId = -1L;

    /** server id for the task on the sync server */
    public String syncServerId = "";
    public boolean dirty = false;
    public boolean deleted = false;
    public long accountKey = 0;
    public long mailboxKey;
    public String subject = "";
    public int importance = 1;
    public long utcStartDate;
    public long startDate;
    public long utcDueDate;
    public long dueDate;
    public boolean complete = false;
    public long completedDate;
    public int sensitivity;
    public boolean reminderSet = false;
    public long reminderDate;
    public long creationDate;
    public String body = "";
    public int bodyType = 1; // default body type
    public String rrule = null;
    public boolean deadOccur;
    public long rruleStartDate;
    public boolean regenerate;
    public String tags = "";

    /**
     * Generic sync values.
     */
    public String syncValue1;
    public String syncValue2;
    public String syncValue3;
    public String syncValue4;
    public String syncValue5;

    /**
     * Returns true if this task has a local id, false otherwise
     * @return whether this task has a local id.
     */
    public boolean hasLocalId() {
        // -1 is the initial value of localId and marks a task with no local row yet.
        return localId != -1;
    }

    /**
     * Creates ContentValues from this task.
     * @return A ContentValues instance with this task's information.
     */
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();

        // Without a local id neither _id nor creation_date is put. This means -1 is never written
        // as a row id and creationDate is not sent for a task with no row yet.
        if (hasLocalId()) {
            // Only add the ID and creation date if we have one.
            cv.put("_id", localId);
            cv.put("creation_date", creationDate);
        }

        cv.put("syncServerId", syncServerId);
        cv.put("dirty", dirty);
        cv.put("deleted", deleted);
        cv.put("accountKey", accountKey);
        cv.put("mailboxKey", mailboxKey);
        cv.put("subject", subject);
        cv.put("importance", importance);
        cv.put("utc_start_date", utcStartDate);
        cv.put("start_date",startDate);
        cv.put("utc_due_date", utcDueDate);
        cv.put("due_date", dueDate);
        cv.put("complete", complete);
        cv.put("completed_date", completedDate);
        cv.put("sensitivity",sensitivity);
        cv.put("reminder_set", reminderSet);
        cv.put("reminder_date",reminderDate);
        cv.put("body",body);
        cv.put("body_type",bodyType);
        // rrule defaults to null, so this can put a null value for the column.
        cv.put("rrule",rrule);
        cv.put("rrule_start_date",rruleStartDate);
        cv.put("regenerate",regenerate);
        cv.put("dead_occur",deadOccur);
        cv.put("tags", tags);
        cv.put("sync1", syncValue1);
        cv.put("sync2", syncValue2);
        cv.put("sync3", syncValue3);
        cv.put("sync4", syncValue4);
        cv.put("sync5", syncValue5);

        return cv;
    }

    /**
     * Determines whether two {@link Task} objects are equal.
     * @param o the {@link Object} to compare.
     * @return {@code true} if the two tasks are equal, {@code false} otherwise.
     */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            // if the references are equal, they are equal
            return true;
        }

        if (!(o instanceof Task)) {
            return false;
        }

        Task other = (Task) o;

        // Every field takes part, including localId and dirty, so the same task before and after
        // an edit or a save compares unequal. TextUtils.equals treats two nulls as equal but null
        // and "" as different.
        return (other.localId == localId) && TextUtils.equals(other.syncServerId, syncServerId) &&
                (other.dirty == dirty) && (other.deleted == deleted) && (other.accountKey == accountKey) &&
                (other.mailboxKey == mailboxKey) && TextUtils.equals(other.subject, subject) && (other.importance ==importance)&&
                (other.utcStartDate == utcStartDate)&& (other.startDate==startDate) && (other.utcDueDate == utcDueDate) &&
                (other.dueDate == dueDate) && (other.complete == complete) && (other.completedDate == completedDate) &&
                (other.sensitivity == sensitivity) && (other.reminderSet == reminderSet) && (other.reminderDate == reminderDate) &&
                (other.creationDate == creationDate) && TextUtils.equals(other.body, body) && (other.bodyType == bodyType) && TextUtils.equals(other.rrule, rrule) &&
                (other.rruleStartDate == rruleStartDate) && other.regenerate == regenerate && other.deadOccur == deadOccur &&
                TextUtils.equals(other.tags, tags) &&
                TextUtils.equals(other.syncValue1, syncValue1) && TextUtils.equals(other.syncValue2, syncValue2) && TextUtils.equals(other.syncValue3, syncValue3) &&
                TextUtils.equals(other.syncValue4, syncValue4) && TextUtils.equals(other.syncValue5, syncValue5);
    }

    /**
     * @return a hash code for this object
     */

    @Override
    public int hashCode() {
        // Uses the same fields as equals so that equal tasks hash alike. Null strings add 0,
        // matching how TextUtils.equals treats two nulls.
        int result = 31 + ((Long) localId).hashCode();
        result = 31 * result + (syncServerId == null ? 0: syncServerId.hashCode());
        result = 31 * result + Boolean.valueOf(dirty).hashCode();
        result = 31 * result + Boolean.valueOf(deleted).hashCode();
        result = 31 * result + Long.valueOf(accountKey).hashCode();
        result = 31 * result + Long.valueOf(mailboxKey).hashCode();
        result = 31 * result + (subject == null ? 0: subject.hashCode());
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
        result = 31 * result + Long.valueOf(bodyType).hashCode();
        result = 31 * result + (rrule == null ? 0 : rrule.hashCode());
        result = 31 * result + Long.valueOf(rruleStartDate).hashCode();
        result = 31 * result + Boolean.valueOf(regenerate).hashCode();
        result = 31 * result + Boolean.valueOf(deadOccur).hashCode();
        result = 31 * result + (tags == null ? 0 : tags.hashCode());
        result = 31 * result + (syncValue1 == null ? 0 : syncValue1.hashCode());
        result = 31 * result + (syncValue2 == null ? 0 : syncValue2.hashCode());
        result = 31 * result + (syncValue3 == null ? 0 : syncValue3.hashCode());
        result = 31 * result + (syncValue4 == null ? 0 : syncValue4.hashCode());
        result = 31 * result + (syncValue5 == null ? 0 : syncValue5.hashCode());

        return result;
    }

    /**
     * Gives a task with no local id and the field defaults declared above.
     */
    public Task() {
    }

    /* This constructor is to read a Task object from cursor */
    private Task(Cursor c) {
        // Throws NullPointerException before any column is read.
        Preconditions.checkNotNull(c,"Cursor is null");
        // A column missing from the cursor's projection leaves its field at the default, so
        // partial projections work. Without "_id", localId stays -1 and hasLocalId() returns
        // false.
        if (c.getColumnIndex("_id") != -1) {
            localId = c.getLong(c.getColumnIndex("_id"));
        }

        if (c.getColumnIndex("syncServerId") != -1) {
            syncServerId = c.getString(c.getColumnIndex("syncServerId"));
        }

        if (c.getColumnIndex("dirty") != -1) {
            dirty = c.getInt(c.getColumnIndex("dirty")) != 0;
        }

        if (c.getColumnIndex("deleted") != -1) {
            deleted = c.getInt(c.getColumnIndex("deleted")) != 0;
        }

        if (c.getColumnIndex("accountKey") != -1) {
            accountKey = c.getLong(c.getColumnIndex("accountKey"));
        }

        if (c.getColumnIndex("mailboxKey") != -1) {
            mailboxKey = c.getLong(c.getColumnIndex("mailboxKey"));
        }

        if (c.getColumnIndex("subject") != -1) {
            subject   = c.getString(c.getColumnIndex("subject"));
        }

        if (c.getColumnIndex("importance") != -1) {
            importance = c.getInt(c.getColumnIndex("importance"));
        }
        if (c.getColumnIndex("utc_start_date") != -1) {
            utcStartDate = c.getLong(c.getColumnIndex("utc_start_date"));
        }
        if (c.getColumnIndex("start_date") != -1) {
            startDate = c.getLong(c.getColumnIndex("start_date"));
        }
        if (c.getColumnIndex("utc_due_date") != -1) {
            utcDueDate = c.getLong(c.getColumnIndex("utc_due_date"));
        }
        if (c.getColumnIndex("due_date") != -1) {
            dueDate = c.getLong(c.getColumnIndex("due_date"));
        }
        if (c.getColumnIndex("complete") != -1) {
            // As in the parcel path, only a stored 1 marks the task complete, while the other
            // flags here accept any nonzero value.
            complete = c.getInt(c.getColumnIndex("complete")) == 1;
        }
        if (c.getColumnIndex("completed_date") != -1) {
            completedDate = c.getLong(c.getColumnIndex("completed_date"));
        }
        if (c.getColumnIndex("sensitivity") != -1) {
            sensitivity = c.getInt(c.getColumnIndex("sensitivity"));
        }
        if (c.getColumnIndex("reminder_set") != -1) {
            reminderSet = c.getInt(c.getColumnIndex("reminder_set")) != 0;
        }
        if (c.getColumnIndex("reminder_date") != -1) {
            reminderDate = c.getLong(c.getColumnIndex("reminder_date"));
        }
        if (c.getColumnIndex("creation_date") != -1) {
            creationDate =  c.getLong(c.getColumnIndex("creation_date"));
        }
        if (c.getColumnIndex("body") != -1) {
            body = c.getString(c.getColumnIndex("body"));
        }
        if (c.getColumnIndex("body_type") != -1) {
            bodyType = c.getInt(c.getColumnIndex("body_type"));
        }
        if (c.getColumnIndex("rrule") != -1) {
            rrule = c.getString(c.getColumnIndex("rrule"));
        }
        if (c.getColumnIndex("rrule_start_date") != -1) {
            rruleStartDate = c.getLong(c.getColumnIndex("rrule_start_date"));
        }
        if (c.getColumnIndex("dead_occur") != -1) {
            deadOccur =  c.getInt(c.getColumnIndex("dead_occur")) != 0;
        }
        if (c.getColumnIndex("regenerate") != -1) {
            regenerate =  c.getInt(c.getColumnIndex("regenerate")) != 0;
        }
        if (c.getColumnIndex("tags") != -1) {
            tags = c.getString(c.getColumnIndex("tags"));
        }

        // Initialize generic sync flow value.
        if (c.getColumnIndex("sync1") != -1) {
            syncValue1 = c.getString(c.getColumnIndex("sync1"));
        }
        if (c.getColumnIndex("sync2") != -1) {
            syncValue2 = c.getString(c.getColumnIndex("sync2"));
        }
        if (c.getColumnIndex("sync3") != -1) {
            syncValue3 = c.getString(c.getColumnIndex("sync3"));
        }
        if (c.getColumnIndex("sync4") != -1) {
            syncValue4 = c.getString(c.getColumnIndex("sync4"));
        }
        if (c.getColumnIndex("sync5") != -1) {
            syncValue5 = c.getString(c.getColumnIndex("sync5"));
        }

    }

    /*
    * This constructor is to read a task object from parcel
     */
    private Task(Parcel in) {
        Preconditions.checkNotNull(in, "Parcel is null");

        // The version written first decides which blocks follow. A parcel at version 3, for
        // example, carries no bodyType or sync values, so bodyType stays 1 and the sync values
        // stay null. A version of 0 or less reads nothing further. Reads must follow the exact
        // write order in writeToParcel, since a Parcel has no field names.
        int structureVersion = in.readInt();

        /* The following fields were introduced in the first version and require structure
         * version 1 or greater. */
        if (structureVersion >= 1) {
            this.localId = in.readLong();
            this.syncServerId = in.readString();
            this.dirty = in.readInt() != 0;
            this.deleted = in.readInt() != 0;
            this.accountKey = in.readLong();
            this.mailboxKey = in.readLong();
            this.subject = in.readString();
            this.importance = in.readInt();
            this.sensitivity = in.readInt();
            this.utcStartDate = in.readLong();
            this.startDate = in.readLong();
            this.utcDueDate = in.readLong();
            this.dueDate = in.readLong();
            // Only exactly 1 counts as complete, while the other flags accept any nonzero value.
            // writeToParcel only ever writes 1 or 0 here.
            this.complete = in.readInt() == 1;
            this.completedDate = in.readLong();
            this.reminderSet = in.readInt() != 0;
            this.reminderDate = in.readLong();
            this.creationDate = in.readLong();
            this.body = in.readString();
        }

        /* The following fields were introduced in the second version and require structure
         * version 2 or greater. */
        if (structureVersion >= 2) {
            this.rrule = in.readString();
            this.rruleStartDate = in.readLong();
            this.regenerate = in.readInt() != 0;
            this.deadOccur = in.readInt() != 0;
        }

        /* The following fields were introduced in the third version and require structure
         * version 3 or greater. */
        if (structureVersion >= 3) {
            this.tags = in.readString();
        }

        /* The following fields were introduced in the fourth version and require structure
         * version 4 or greater. */
        if (structureVersion >= 4) {
            this.bodyType = in.readInt();
        }

        /* The following fields were introduced in the fifth version and require structure
         * version 5 or greater. */
        if (structureVersion >= 5) {
            this.syncValue1 = in.readString();
            this.syncValue2 = in.readString();
            this.syncValue3 = in.readString();
            this.syncValue4 = in.readString();
            this.syncValue5 = in.readString();
        }
    }

    @Override
    public int describeContents() {
        // No file descriptors are written to the parcel, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        Preconditions.checkNotNull(parcel, "Parcel is null");

        // This field represents how the task was serialized in this parcel. Be sure to bump
        // the version below whenever the serialization mechanism or field set is changed.

        final int structureVersion = 5;
        // Written before every field so Task(Parcel) can tell which blocks are present. Raising it
        // needs a matching "structureVersion >= n" block in Task(Parcel). New fields must be
        // appended after the syncValue writes, never inserted earlier, or older parcels would be
        // read out of step.
        parcel.writeInt(structureVersion);

              /* The following fields were introduced in the first version and require structure
         * version 1 or greater. */
        parcel.writeLong(this.localId);
        parcel.writeString(this.syncServerId);
        parcel.writeInt(this.dirty ? 1 : 0);
        parcel.writeInt(this.deleted ? 1:0);
        parcel.writeLong(this.accountKey);
        parcel.writeLong(this.mailboxKey);
        parcel.writeString(this.subject);
        parcel.writeInt(this.importance);
        // sensitivity goes here, straight after importance rather than in declaration order.
        // Task(Parcel) reads it at the same position.
        parcel.writeInt(this.sensitivity);
        parcel.writeLong(this.utcStartDate);
        parcel.writeLong(this.startDate);
        parcel.writeLong(this.utcDueDate);
        parcel.writeLong(this.dueDate);
        parcel.writeInt(this.complete ? 1 : 0);
        parcel.writeLong(this.completedDate);
        parcel.writeInt(this.reminderSet ? 1: 0);
        parcel.writeLong(this.reminderDate);
        parcel.writeLong(this.creationDate);
        parcel.writeString(this.body);

             /* The following fields were introduced in the second version and require structure
         * version 2 or greater. */
        parcel.writeString(this.rrule);
        parcel.writeLong(this.rruleStartDate);
        parcel.writeInt(this.regenerate ? 1 : 0);
        parcel.writeInt(this.deadOccur ? 1 : 0);

             /* The following fields were introduced in the third version and require structure
         * version 3 or greater. */
        parcel.writeString(this.tags);

         /* The following fields were introduced in the 4th version and require structure
         * version 4 or greater. */
        parcel.writeInt(this.bodyType);

        /* The following fields were introduced in the 5th version and require structure
         * version 5 or greater. */
        parcel.writeString(this.syncValue1);
        parcel.writeString(this.syncValue2);
        parcel.writeString(this.syncValue3);
        parcel.writeString(this.syncValue4);
        parcel.writeString(this.syncValue5);
    }


    /**
     * Creator that can be used to create multiple {@link Task} objects from a {@link Parcel}
     * or {@link Cursor}.
     */
    public static final class TaskCreator implements Parcelable.Creator<Task> {
        /**
         * The only way to build a Task from a Cursor, since that constructor is private.
         */
        public Task fromCursor(Cursor c) {
            return new Task(c);
        }

        @Override
        public Task createFromParcel(Parcel parcel) {
            return new Task(parcel);
        }

        @Override
        public Task[] newArray(int i) {
            return new Task[i];
        }
    }

    /**
     * Parcelable looks up a public static field named CREATOR. Declaring it as TaskCreator rather
     * than Parcelable.Creator also makes fromCursor reachable.
     */
    public static final TaskCreator CREATOR = new TaskCreator();
}
