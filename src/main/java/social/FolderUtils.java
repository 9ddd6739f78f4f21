/*
 * Creates a folder row for an account through the folder provider, then looks its id up. addFolder
 * registers the account's mime type, batches one insert carrying the account id, that mime type,
 * the package name as name and the app label as description, and on success re-queries by account
 * id through findFolderId. Both methods report failure as -1: a failed batch in addFolder, or a
 * null or empty cursor in findFolderId.
 */
package social;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;

import app.galsarel.provider.FolderContract;
import app.common.Logger2;

import java.util.ArrayList;

public final class FolderUtils {
    public static long addFolder(Context context, String applicationName, String packageName, long accountId) {
        String mimeType = MimeTypes.registerMimeTypes(context, applicationName, accountId);
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(FolderContract.FolderColumns.folderUri).withValue("account_id", Long.valueOf(accountId)).withValue("mime_type", mimeType).withValue("name", packageName);
        operations.add(builder.withValue("description", SocialLaunchHelper.getAppLabel(context, packageName)).withValue("type", 1).withValue("state", 1).withValue("capabilities", 1).build());
        try {
            context.getContentResolver().applyBatch(FolderContract.authority, operations);
        } catch (Exception e) {
            Logger2.errorWithException("BBSocial", e, "Failed to add folder for account %d", accountId);
            return -1L;
        }
        // The batch result is not read; the id comes from a fresh query by account id, so if
        // several folders share that account id the first row the cursor returns wins.
        return findFolderId(context, accountId);
    }

    public static long findFolderId(Context context, long accountId) {
        String[] projection = {"account_id", "_id"};
        long result = -1;
        String[] selectionArgs = {Long.toString(accountId)};
        Cursor cursor = context.getContentResolver().query(FolderContract.FolderColumns.folderNotifyUri, projection, "account_id = ? ", selectionArgs, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // result keeps its -1 when the cursor is null or has no rows.
                    result = cursor.getLong(cursor.getColumnIndex("_id"));
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }
}
