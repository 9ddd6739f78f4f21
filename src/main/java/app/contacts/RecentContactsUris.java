/*
 * Defines two content URIs for recent email contacts, one under a lookup path and one under a
 * filter path; BaseColumns supplies the _ID and _COUNT column names.
 */
package app.contacts;

import android.net.Uri;
import android.provider.BaseColumns;

public final class RecentContactsUris implements BaseColumns
{
    public static final Uri LOOKUP_EMAIL_URI = Uri.parse("content://com.garrobex.analytics/contact/recent/lookup/email");

    public static final Uri FILTER_EMAIL_URI = Uri.parse("content://com.garrobex.analytics/contact/recent/filter/email");
}
