package contract;

import android.net.Uri;

/**
 * The received messages of the secure message provider and their signature type (message_type).
 */
public final class MessageTypeTable {
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/receivedmessages");
    public static final Uri NOTIFY_URI = CONTENT_URI;
    public static final Uri contentUri = CONTENT_URI;

    private MessageTypeTable() {
    }
}
