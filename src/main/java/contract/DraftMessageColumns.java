package contract;

import android.net.Uri;

/**
 * The chosen encodings of draft messages in the secure message provider (path "draftmessages").
 */
public final class DraftMessageColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/draftmessages");
    public static final Uri NOTIFY_URI = CONTENT_URI;
    public static final Uri contentUri = CONTENT_URI;

    private DraftMessageColumns() {
    }
}
