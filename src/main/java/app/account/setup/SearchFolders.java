package app.account.setup;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import com.garrobex.email.service.SearchParams;
import com.garrobex.folder.service.FolderValue;

import folder.util.FolderUtils;
import folder.util.SyncUriBuilder;
import app.galsarel.provider.FolderContract;

/*
 * Helper functions for search
 */
public final class SearchFolders {

    /**
     * Returns the folder to search in.
     * @see SearchParams
     */
    public static FolderValue getSearchFolder(final Context context, final SearchParams searchParams, final long accountId) {
        final long folder = searchParams.folderId;
        // -1 means no folder was given: use the account's folder of type 1
        if (-1L == folder) {
            return FolderUtils.getFolderByType(context, accountId, 1);
        }
        return FolderValue.findById(context, folder, true);
    }

    /**
     * Update the state and sync5 columns
     *
     * @param context   The app context
     * @param searchId  The row ID of the search
     * @param percent   The progress of the search, ignored when negative
     */
    public static void setSyncState(final Context context, final long searchId, final int percent) {
        if (percent >= 0) {
            // The search is a row in the folder table, addressed by searchId.
            final Uri outboxUri = SyncUriBuilder.buildIdUri(FolderContract.FolderColumns.folderUri, searchId, true);
            final ContentValues cv = new ContentValues(2);
            // Progress is stored as text, so 40 is written as "40". Every accepted update also
            // sets state back to 0.
            cv.put("sync5", String.valueOf(percent));
            cv.put("state", 0);
            context.getContentResolver().update(outboxUri, cv, null, null);
        }
    }

    /**
     * The search parameters are valid
     * @param searchParams the parameters for a search
     * @return true if the parameters are valid, otherwise false
     */
    public static boolean isValidSearch(final SearchParams searchParams) {
        // The limit must be 0 to 100 inclusive and the offset must not be negative. The query
        // needs at least three characters ("ab" fails), and at least one search term is required.
        return (searchParams.limit >= 0) && (searchParams.limit <= 100) &&
                (searchParams.offset >= 0) &&
                (searchParams.filter != null && searchParams.filter.length() >= 3) &&
                (!searchParams.getFieldSet().isEmpty());
    }
}
