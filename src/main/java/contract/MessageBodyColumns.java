package contract;

import android.net.Uri;

/**
 * The decoded bodies of secure messages in the secure message provider (path "messagebody").
 */
public final class MessageBodyColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/messagebody");
    public static final Uri NOTIFY_URI = CONTENT_URI;

    private MessageBodyColumns() {
    }
}
