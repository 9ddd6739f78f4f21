package contract;

import android.net.Uri;

/**
 * The decoded attachments of secure messages in the secure message provider (path "messageattachment").
 */
public final class AttachmentColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/messageattachment");
    public static final Uri NOTIFY_URI = CONTENT_URI;
    public static final String[] DEFAULT_PROJECTION = {"_id", "message_id", "account_id", "entity_uri", "mime_type", "name", "uri", "cached_file", "size", "downloaded_size", "state", "sync2", "flags"};

    public static final String[] PROJECTION = {"_id", "message_id", "account_id", "entity_uri", "mime_type", "name", "uri", "cached_file", "size", "downloaded_size", "state", "sync2", "flags"};

    private AttachmentColumns() {
    }
}
