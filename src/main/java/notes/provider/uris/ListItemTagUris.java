package notes.provider.uris;

import android.net.Uri;

import com.garrobex.note.provider.NoteContract;

/**
 * Defines the tag URI.
 */
public final class ListItemTagUris {
    /**
     * Authority URI with the "tag" segment appended.
     */
    public static final Uri tagUri = NoteContract.AUTHORITY_URI.buildUpon().appendPath("tag").build();
}
