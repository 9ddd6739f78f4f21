package sync;

import android.content.Context;

import setup.FolderSyncInitializer;

/**
 * The mail folders' type as the folder table stores it (mime_type), and the folder table's
 * preparation once per process.
 */
public final class SyncBundles {
    public static final String MAIL_TYPE = "vnd.android.cursor.item/vnd.bb.email-folder";

    private SyncBundles() {
    }

    public static void initialize(Context context) {
        FolderSyncInitializer.initialize(context);
    }
}
