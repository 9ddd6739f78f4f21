package app.caldav2;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import com.garrobex.dav.provider.CalDAVProvider;

public class CalDavRefresher {

    /**
     * Sends an empty update to the CalDAV provider.
     *
     * @param context The application context.
     */
    public static void refreshCalDav(final Context context) {
        ContentResolver contentResolver = context.getContentResolver();
        final Uri uri = CalDAVProvider.backupUri;
        // The update carries no values and no selection, so it only signals the provider. The
        // returned row count is ignored.
        contentResolver.update(uri, null, null, null);
    }
}
