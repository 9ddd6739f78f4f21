package contract;

import android.net.Uri;

/**
 * The received messages of the secure message provider and their signature type (message_type).
 */
public final class MessageTypeTable {
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/receivedmessages");

    private MessageTypeTable() {
    }
}
