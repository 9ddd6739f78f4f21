package analytics.provider;

import android.net.Uri;

/**
 * Constants for the contact table. notifierUri uses a different authority from contentUri and
 * recentUri, so the two kinds of URI are not interchangeable.
 */
public final class ContactsTable extends ContactsBaseColumns {

    /**
     * The content:// style URL
     */
    public static final Uri contentUri = Uri.parse("content://com.garrobex.analytics/contact");

    /**
     * The URL to notify about changes
     */
    public static final Uri notifierUri = Uri.parse("content://com.garrobex.analytics.notifier/contact");

    /**
     * The content:// style URL for the recent contacts
     */
    public static final Uri recentUri = Uri.parse("content://com.garrobex.analytics/contact/recent");

    /**
     * The columns we are interested in
     */
    public static final String[] projection = new String[] {
        DISPLAY_NAME,
        ADDRESS,
        ADDRESS_CATEGORY
    };
}
