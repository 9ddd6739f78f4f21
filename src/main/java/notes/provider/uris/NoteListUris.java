package notes.provider.uris;

import android.net.Uri;

/**
 * Defines note list URIs.
 */
public final class NoteListUris {
    /** Content URI of list items. */
    public static final Uri listItemUri = Uri.parse("content://com.garrobex.note.provider/list_item");

    /** List item URI with the "filter" segment appended. */
    public static final Uri filterUri = Uri.withAppendedPath(listItemUri, "filter");
}
