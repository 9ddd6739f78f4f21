package contract;

import android.net.Uri;

/**
 * The draft messages of the secure message provider: how each draft is to be signed or encrypted.
 */
public final class DraftMessageColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://com.garrobex.securemessage.provider/draftmessages");
    public static final Uri NOTIFY_URI = CONTENT_URI;
    public static final Uri contentUri = CONTENT_URI;

    private DraftMessageColumns() {
    }
}
