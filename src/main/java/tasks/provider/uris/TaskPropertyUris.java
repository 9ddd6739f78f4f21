package tasks.provider.uris;

import android.net.Uri;

/**
 * Defines the property URI of the task provider, as notes.provider.uris.ListItemPropertyUris does
 * for the note provider.
 */
public final class TaskPropertyUris {
    /**
     * Authority URI with the "property" segment appended.
     */
    public static final Uri propertyUri = Uri.parse("content://com.garrobex.task.provider").buildUpon().appendPath("property").build();
}
