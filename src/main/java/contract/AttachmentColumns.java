package contract;

import android.net.Uri;

/**
 * The attachments of secure messages (the signature files among them), kept by the secure
 * message provider; rows have the columns of the message attachments.
 */
public final class AttachmentColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/messageattachment");
    public static final Uri NOTIFY_URI = CONTENT_URI;

    public static final String[] PROJECTION = {"_id", "message_id", "account_id", "entity_uri", "mime_type", "name", "uri",
            "cached_file", "size", "downloaded_size", "state", "sync2", "flags"};

    public static final String[] DEFAULT_PROJECTION = {"_id", "name", "mime_type", "uri",
            "cached_file", "remote_id", "message_id", "account_id", "size", "downloaded_size",
            "state", "flags", "sync1", "sync2", "sync3", "sync4", "sync5"};

    private AttachmentColumns() {
    }
}
