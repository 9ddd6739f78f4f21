package mail.queue;

import android.net.Uri;

/**
 * Holds one fixed content URI for unprocessed messages. It is parsed once, when the class loads.
 */
public final class UnprocessedMessageUri {
    /** A constant {@link Uri} for the unprocessedMessage database */
    public static final Uri UNPROCESSED_URI = Uri.parse("content://com.garrobex.analytics/message/unprocessed");
}
