package app.dbutil;

import android.content.ContentProviderClient;
import android.database.Cursor;

/**
 * Null-safe helpers for releasing cursors and content provider clients.
 */
public final class CloseUtils {

	static public void closeCursor(Cursor cursor) {
		// Null is accepted so callers can close without checking first.
		if (cursor == null) {
			return;
		}
		cursor.close();
	}

	static public void releaseClient(ContentProviderClient provider) {
		// Null is accepted so callers can release without checking first.
		if (provider == null) {
			return;
		}
		provider.release();
	}

}
