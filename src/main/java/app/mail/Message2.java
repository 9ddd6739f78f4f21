package app.mail;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.google.common.base.Preconditions;

/**
 * Message row that can be read from a Cursor, written out as ContentValues and passed in a
 * versioned Parcel.
 */
public class Message2 implements Parcelable {
    /**
     * Parcelable needs this static CREATOR; it also builds messages from cursors.
     */
    public static final MessageCreator CREATOR = new MessageCreator();

    public static final class MessageCreator
            implements Parcelable.Creator<Message2> {

        public Message2 fromCursor(Cursor cursor) {
            return new Message2(cursor);
        }

        @Override
        public Message2 createFromParcel(Parcel source) {
            return new Message2(source);
        }

        @Override
        public Message2[] newArray(int size) {
            return new Message2[size];
        }
    }

    public long localId;
    public String syncServerId;
    public boolean dirty;
    public boolean deleted;
    public long accountKey;
    public long mailboxKey;
    public String subject;
    public String messageClass;
    public long lastModifiedDate;
    public long creationDate;
    public String body;
    public String tags;
    public int bodyType;
    public String sync1;
    public String sync2;
    public String sync3;
    public String sync4;
    public String sync5;

    /**
     * Defaults describe an unsaved message: localId -1 makes isSaved() false, most strings are
     * empty, sync1 to sync5 stay null and bodyType is 1.
     */
    public Message2() {
        localId = -1;
        syncServerId = "";
        dirty = false;
        deleted = false;
        accountKey = 0;
        subject = "";
        messageClass = "";
        body = "";
        tags = "";
        bodyType = 1;
    }

    /**
     * Columns absent from the cursor keep the defaults from this(), so a partial projection still
     * works. String columns holding SQL NULL come back as null.
     */
    private Message2(Cursor c) {
        this();
        Preconditions.checkNotNull(c, "Cursor is null");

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
            deleted = c.getInt(c.getColumnIndex("deleted")) !=0;
        }
        if (c.getColumnIndex("accountKey") != -1) {
            accountKey = c.getLong(c.getColumnIndex("accountKey"));
        }
        if (c.getColumnIndex("mailboxKey") != -1) {
            mailboxKey = c.getLong(c.getColumnIndex("mailboxKey"));
        }
        if (c.getColumnIndex("subject") != -1) {
            subject = c.getString(c.getColumnIndex("subject"));
        }
        if (c.getColumnIndex("messageClass") != -1) {
            messageClass = c.getString(c.getColumnIndex("messageClass"));
        }
        if (c.getColumnIndex("lastModifiedDate") != -1) {
            lastModifiedDate = c.getLong(c.getColumnIndex("lastModifiedDate"));
        }
        if (c.getColumnIndex("creationDate") != -1) {
            creationDate = c.getLong(c.getColumnIndex("creationDate"));
        }
        if (c.getColumnIndex("body") != -1) {
            body = c.getString(c.getColumnIndex("body"));
        }
        if (c.getColumnIndex("tags") != -1) {
            tags = c.getString(c.getColumnIndex("tags"));
        }
        if (c.getColumnIndex("bodyType") != -1) {
            bodyType = c.getInt(c.getColumnIndex("bodyType"));
        }
        if (c.getColumnIndex("sync1") != -1) {
            sync1 = c.getString(c.getColumnIndex("sync1"));
        }
        if (c.getColumnIndex("sync2") != -1) {
            sync2 = c.getString(c.getColumnIndex("sync2"));
        }
        if (c.getColumnIndex("sync3") != -1) {
            sync3 = c.getString(c.getColumnIndex("sync3"));
        }
        if (c.getColumnIndex("sync4") != -1) {
            sync4 = c.getString(c.getColumnIndex("sync4"));
        }
        if (c.getColumnIndex("sync5") != -1) {
            sync5 = c.getString(c.getColumnIndex("sync5"));
        }
    }

    /**
     * Fields are read in the order writeToParcel wrote them, gated by the leading version. An
     * older parcel leaves later fields at their defaults: a version 2 parcel sets tags, but
     * bodyType stays 1 and sync1 to sync5 stay null.
     */
    private Message2(Parcel in) {
        this();
        Preconditions.checkNotNull(in, "Parcel is null");
        int version = in.readInt();
        if (version >= 1) {
            localId = in.readLong();
            syncServerId = in.readString();
            dirty = in.readInt() != 0;
            deleted = in.readInt() != 0;
            accountKey = in.readLong();
            mailboxKey = in.readLong();
            subject = in.readString();
            messageClass = in.readString();
            lastModifiedDate = in.readLong();
            creationDate = in.readLong();
            body = in.readString();
        }
        if (version >= 2) {
            tags = in.readString();
        }
        if (version >= 3) {
            bodyType = in.readInt();
        }
        if (version >= 4) {
            sync1 = in.readString();
            sync2 = in.readString();
            sync3 = in.readString();
            sync4 = in.readString();
            sync5 = in.readString();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Preconditions.checkNotNull(dest, "Parcel is null");

        // When a field is added, raise this number, write the field last and read it in a matching
        // version block in the Parcel constructor. Read and write order must match exactly.
        int version = 4;
        dest.writeInt(version);
        dest.writeLong(localId);
        dest.writeString(syncServerId);
        dest.writeInt(dirty ? 1 : 0);
        dest.writeInt(deleted ? 1 : 0);
        dest.writeLong(accountKey);
        dest.writeLong(mailboxKey);
        dest.writeString(subject);
        dest.writeString(messageClass);
        dest.writeLong(lastModifiedDate);
        dest.writeLong(creationDate);
        dest.writeString(body);
        dest.writeString(tags);
        dest.writeInt(bodyType);
        dest.writeString(sync1);
        dest.writeString(sync2);
        dest.writeString(sync3);
        dest.writeString(sync4);
        dest.writeString(sync5);
    }

    public boolean isSaved() {
        // -1 is the unsaved marker set by the default constructor; an _id column from a cursor
        // replaces it.
        return localId != -1;
    }

    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();

        // For an unsaved message, _id is left out, and creationDate too unless one is set.
        if (isSaved()) {
            values.put("_id", localId);
            values.put("creationDate", creationDate);
        } else if (creationDate != 0) {
            values.put("creationDate", creationDate);
        }
        values.put("syncServerId", syncServerId);
        values.put("dirty", dirty);
        values.put("deleted", deleted);
        values.put("accountKey", accountKey);
        values.put("mailboxKey", mailboxKey);
        values.put("subject", subject);
        values.put("messageClass", messageClass);
        values.put("lastModifiedDate", lastModifiedDate);
        values.put("body", body);
        values.put("tags", tags);
        values.put("bodyType", bodyType);
        values.put("sync1", sync1);
        values.put("sync2", sync2);
        values.put("sync3", sync3);
        values.put("sync4", sync4);
        values.put("sync5", sync5);

        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof Message2)) {
            return false;
        }

        Message2 msg = (Message2) o;
        // All string fields use TextUtils.equals, which accepts null on either side.
        return msg.localId == localId &&
                TextUtils.equals(msg.syncServerId, syncServerId) &&
                msg.dirty == dirty &&
                msg.deleted == deleted &&
                msg.accountKey == accountKey &&
                msg.mailboxKey == mailboxKey &&
                TextUtils.equals(msg.subject, subject) &&
                TextUtils.equals(msg.messageClass, messageClass) &&
                msg.lastModifiedDate == lastModifiedDate &&
                msg.creationDate == creationDate &&
                TextUtils.equals(msg.body, body) &&
                TextUtils.equals(msg.tags, tags) &&
                msg.bodyType == bodyType &&
                TextUtils.equals(msg.sync1, sync1) &&
                TextUtils.equals(msg.sync2, sync2) &&
                TextUtils.equals(msg.sync3, sync3) &&
                TextUtils.equals(msg.sync4, sync4) &&
                TextUtils.equals(msg.sync5, sync5);
    }

    @Override
    public int hashCode() {
        // Covers the same fields as equals() and must stay in step with it. A null string
        // contributes 0.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((Long)localId).hashCode();
        result = prime * result + ((syncServerId == null) ? 0 : syncServerId.hashCode());
        result = prime * result + ((Boolean)dirty).hashCode();
        result = prime * result + ((Boolean)deleted).hashCode();
        result = prime * result + ((Long)accountKey).hashCode();
        result = prime * result + ((Long)mailboxKey).hashCode();
        result = prime * result + ((subject == null) ? 0 : subject.hashCode());
        result = prime * result + ((messageClass == null) ? 0 : messageClass.hashCode());
        result = prime * result + ((Long)lastModifiedDate).hashCode();
        result = prime * result + ((Long)creationDate).hashCode();
        result = prime * result + ((body == null) ? 0 : body.hashCode());
        result = prime * result + ((tags == null) ? 0 : tags.hashCode());
        // bodyType is widened to long before hashing: 1 hashes to 1, but -1 hashes to 0.
        result = prime * result + Long.valueOf(bodyType).hashCode();
        result = prime * result + ((sync1 == null) ? 0 : sync1.hashCode());
        result = prime * result + ((sync2 == null) ? 0 : sync2.hashCode());
        result = prime * result + ((sync3 == null) ? 0 : sync3.hashCode());
        result = prime * result + ((sync4 == null) ? 0 : sync4.hashCode());
        result = prime * result + ((sync5 == null) ? 0 : sync5.hashCode());

        return result;
    }
}
