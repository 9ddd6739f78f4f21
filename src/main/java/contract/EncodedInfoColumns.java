package contract;

import android.net.Uri;

/**
 * The encoding found on each received secure message, kept by the secure message provider.
 */
public final class EncodedInfoColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/encodeinfo");
    public static final Uri NOTIFY_URI = CONTENT_URI;

    private EncodedInfoColumns() {
    }
}
