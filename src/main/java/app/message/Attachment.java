/*
 * Abstract Parcelable base for attachments kept in one of two provider tables: storage type 2
 * selects the event-attachment table and loader, and any other type selects the message-attachment
 * ones. Public fields mirror table columns and move through fromContentValues and toContentValues.
 * writeToParcel serialises those values followed by an optional file descriptor, which subclasses
 * such as EventAttachment read back in the same order. Flag bit 0x1000 marks the event storage
 * type.
 */
package app.message;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.garrobex.message.service.MessageAttachmentValue;

import app.galsarel.provider.MessageContract;

public abstract class Attachment implements Parcelable {
    /**
     * -1 marks an unsaved attachment; isNew treats any id below 1, including 0, as new.
     */
    public long id = -1;
    public String name;
    public String mimeType;
    public String uri;
    public long size;
    public long downloadedSize;
    public long accountId;
    public String cachedFile;
    public String remoteId;
    public int state;
    public int flags;
    public String sync1;
    public String sync2;
    public String sync3;
    public String sync4;
    public String sync5;
    protected ParcelFileDescriptor file;
    public int reserved;

    /**
     * Any storage type other than 2, including the 1 from getStorageType, falls to the message
     * table.
     */
    public static Uri getContentUri(int storageType) {
        switch (storageType) {
            case 2:
                return MessageContract.EventAttachmentTable.baseUri;
            default:
                return MessageContract.AttachmentTable.baseUri;
        }
    }

    /**
     * Dispatches like getContentUri; the event branch returns null when no row or cursor is found.
     */
    public static Attachment loadAttachment(int storageType, Context context, long id) {
        switch (storageType) {
            case 2:
                return EventAttachment.loadById(context, id);
            default:
                return MessageAttachmentValue.getById(context, id);
        }
    }
    public abstract int getType();

    public ParcelFileDescriptor getFile() {
        return file;
    }

    public abstract Uri getItemUri();

    public abstract Uri getBaseUri();

    /**
     * True when any bit of value is set, e.g. flags 0x1001 gives hasFlag(0x1000) true and
     * hasFlag(0x0002) false.
     */
    public boolean hasFlag(int value) {
        return (flags & value) != 0;
    }

    /**
     * An empty path counts as no cached file.
     */
    public boolean hasCachedFile() {
        return cachedFile != null && cachedFile.length() > 0;
    }

    public boolean isNew() {
        return (id < 1);
    }

    public void setFile(ParcelFileDescriptor value) {
        file = value;
    }

    /**
     * String fields are assigned even when their key is absent, becoming null; numeric fields
     * change only when their key is present, so missing ones keep their current values.
     */
    public void fromContentValues(ContentValues value) {
        name = value.getAsString("name");
        mimeType = value.getAsString("mime_type");
        uri = value.getAsString("uri");
        cachedFile = value.getAsString("cached_file");
        remoteId = value.getAsString("remote_id");
        sync1 = value.getAsString("sync1");
        sync2 = value.getAsString("sync2");
        sync3 = value.getAsString("sync3");
        sync4 = value.getAsString("sync4");
        sync5 = value.getAsString("sync5");

        if (value.containsKey("_id")) {
            id = value.getAsLong("_id");
        }

        if (value.containsKey("size")) {
            size = value.getAsLong("size");
        }

        if (value.containsKey("downloaded_size")) {
            downloadedSize = value.getAsLong("downloaded_size");
        }

        if (value.containsKey("account_id")) {
            accountId = value.getAsLong("account_id");
        }

        if (value.containsKey("state")) {
            state = value.getAsInteger("state");
        }

        if (value.containsKey("flags")) {
            flags = value.getAsInteger("flags");
        }
    }

    /**
     * Writes every field as a column; excludeId true only drops _id, and EventAttachment also
     * drops it while id is -1.
     */
    public ContentValues toContentValues(boolean excludeId) {
        ContentValues v = new ContentValues();

        if (!excludeId) {
            v.put("_id", id);
        }

        v.put("name", name);
        v.put("mime_type", mimeType);
        v.put("size", size);
        v.put("downloaded_size", downloadedSize);
        v.put("account_id", accountId);
        v.put("state", state);
        v.put("flags", flags);
        v.put("uri", uri);
        v.put("cached_file", cachedFile);
        v.put("remote_id", remoteId);
        v.put("sync1", sync1);
        v.put("sync2", sync2);
        v.put("sync3", sync3);
        v.put("sync4", sync4);
        v.put("sync5", sync5);

        return v;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order matters: the values bundle comes first, then a 1 or 0 marker, then the descriptor
        // only when present; EventAttachment(Parcel) reads them in that order.
        toContentValues(false).writeToParcel(dest, flags);

        if (file != null) {
            dest.writeInt(1);
            file.writeToParcel(dest, flags);
        } else {
            dest.writeInt(0);
        }

    }

    // Attachments flagged with 0x1000 belong to events (storage type 2)
    public static int getStorageType(int flag) {
        // e.g. flag 0x1003 yields 2, while 0x0003 yields 1.
        if ((flag & 0x1000) != 0) {
            return 2;
        }
        return 1;
    }

}
