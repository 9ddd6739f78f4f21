package ui;

import android.database.Cursor;
import android.net.Uri;

/**
 * One account as the mail provider's "uiaccount" row shows it.
 */
public class UiAccount {
    public final String name;
    public final Uri uri;
    public final Uri quickResponseUri;

    /** Reads the current row; a column the row lacks reads as null. */
    public UiAccount(final Cursor cursor) {
        name = string(cursor, "name");
        uri = uri(string(cursor, "accountUri"));
        quickResponseUri = uri(string(cursor, "quickResponseUri"));
    }

    private static String string(final Cursor cursor, final String column) {
        final int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    private static Uri uri(final String value) {
        return value == null ? null : Uri.parse(value);
    }
}
