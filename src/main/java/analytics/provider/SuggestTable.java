/*
 * Names the suggest content URI and a projection of display name, address and address category
 * from ContactsBaseColumns.
 */
package analytics.provider;

import android.net.Uri;

public final class SuggestTable extends ContactsBaseColumns {

    /**
     * The content:// style URL
     */
    public static final Uri contentUri = Uri.parse("content://com.garrobex.analytics/suggest");

    public static final String[] projection = new String[] {
        DISPLAY_NAME,
        ADDRESS,
        ADDRESS_CATEGORY
    };
}
