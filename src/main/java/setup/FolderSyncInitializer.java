package setup;

import android.content.Context;

import folder.util.FolderUtils;

/**
 * Prepares the folder table once per process before the first account thread syncs: search
 * folders are temporary, so those left by an earlier run are deleted.
 */
public final class FolderSyncInitializer {

    private static boolean initialized;

    private FolderSyncInitializer() {
    }

    public static synchronized void initialize(Context context) {
        if (!initialized) {
            FolderUtils.cleanSearchFolders(context);
            initialized = true;
        }
    }
}
