package socialutil;

import android.content.ContentValues;
import android.content.Context;

import app.galsarel.provider.MessageContract;

import logging.PimLog;

import social.FolderUtils;

/**
 * The hub item that asks the user to sign in to Twitter again.
 */
public final class NotificationHelper {

    /**
     * Adds an unread Twitter login message to the account's folder; the hub opens the Twitter
     * login screen for it, which deletes it once the user has signed in. Nothing is added when the
     * account has no folder.
     */
    public static void showReauthorizeNotification(Context context, long accountId, String text) {
        long folderId = FolderUtils.findFolderId(context, accountId);
        if (folderId == -1) {
            PimLog.warn("BBSocial", "No folder for the login message of account %d", accountId);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("folder_id", folderId);
        values.put("subject", text);
        values.put("sender", "Twitter");
        values.put("mime_type", "vnd.android.cursor.item/vnd.com.blackberry.bbsis.twitter.login");
        values.put("timestamp", System.currentTimeMillis());
        values.put("state", 130L);
        context.getContentResolver().insert(MessageContract.MessageTable.CONTENT_URI, values);
    }

    private NotificationHelper() {
    }
}
