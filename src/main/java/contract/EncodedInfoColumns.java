package contract;

import android.net.Uri;

/**
 * The encoding of outgoing secure messages in the secure message provider (path "encodeinfo").
 */
public final class EncodedInfoColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/encodeinfo");
    public static final Uri NOTIFY_URI = CONTENT_URI;

    private EncodedInfoColumns() {
    }
}
