package notes.provider.uris;

import android.net.Uri;

import com.garrobex.note.provider.NoteContract;

/**
 * Defines the property URI.
 */
public final class ListItemPropertyUris {
    /**
     * Authority URI with the "property" segment appended.
     */
    public static final Uri propertyUri = NoteContract.AUTHORITY_URI.buildUpon().appendPath("property").build();
}
