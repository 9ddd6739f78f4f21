package analytics.provider;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Holds only URIs. Its only column names are _ID and _COUNT from BaseColumns.
 */
public final class BlacklistTable implements BaseColumns {

    /**
     * The content:// style URL for this table
     */
    public static final Uri contentUri = Uri.parse("content://com.garrobex.analytics/blacklist");

    /**
     * The URL to notify about changes
     */
    public static final Uri notifierUri = Uri.parse("content://com.garrobex.analytics.notifier/blacklist");

}
