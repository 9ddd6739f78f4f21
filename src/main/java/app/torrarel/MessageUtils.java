/*
 * Gathers message-side sync state and records MIME content on a MessageValue. getDirtyFolderIds
 * and isUpsyncRequired both query the message table for rows with dirty=1 in one account; the
 * first lists the distinct folders holding them, the second answers whether any exist.
 * storeMimeString converts text to bytes and hands off to storeMimeBytes, which writes the bytes
 * to a file only for S/MIME message classes and then records the file URI and a loaded state on
 * the MessageValue. setMessageClassFlags maps a message class string to a numeric code and sets
 * the matching state bit.
 */
package app.torrarel;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.account.setup.MessageClassUtil;
import app.account.setup.MessageStore;
import app.galsarel.provider.MessageContract;
import app.common.Logger2;
import folder.util.FolderUtils;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.provider.contract.EmailContent;
import com.garrobex.message.service.MessageValue;

import java.util.ArrayList;
import java.util.List;

public final class MessageUtils {
    /**
     * Lets getDirtyFolderIds read folder_id at index 0.
     */
    private static final String[] FOLDER_ID_PROJECTION = {"folder_id"};
    /**
     * Walks every dirty message of the account and keeps each folder id once, in first-seen order.
     * The contains check is a linear scan, so the work grows with the number of folders times the
     * number of dirty rows.
     */
    static List<Long> getDirtyFolderIds(Context context, Account account) {
        List<Long> folderIds = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MessageContract.MessageTable.messageUri, FOLDER_ID_PROJECTION, "dirty=1 AND account_id=?", new String[]{Long.toString(account.id)}, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Boxed so that contains and remove compare by value through Long.equals.
                    Long folderId = cursor.getLong(0);
                    if (!folderIds.contains(folderId)) {
                        folderIds.add(folderId);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        // Leave out the account's folder of type 3
        folderIds.remove(Long.valueOf(FolderUtils.getFolderIdByType(context, account.id, 3, true).longValue()));
        return folderIds;
    }

    public static boolean isUpsyncRequired(Context context, android.accounts.Account androidAccount) {
        // Resolves the local account from the platform account's name; with no matching account
        // there is nothing to upload.
        EmailContent account = Account.restoreAccountWithEmail(context, androidAccount.name);
        if (account == null) {
            return false;
        }
        Cursor cs = context.getContentResolver().query(MessageContract.MessageTable.messageUri,
                MessageContract.MessageTable.dirtyProjection,
                "dirty=1 AND account_id=?",
                new String[]{Long.toString(account.id)},
                null
        );
        if (cs != null) {
            try {
                // The number of dirty messages is logged, and a positive count returns true.
                if (cs.moveToFirst()) {
                    int count = cs.getCount();
                    Logger2.debug("EWS-EAS", "Email isUpsyncRequired() count=%d", count);
                    if (count > 0) {
                        return true;
                    }
                }
            } finally {
                cs.close();
            }
        }
        return false;
    }

    /**
     * Stores MIME from String encoding in a file and updates appropriate message attributes to indicate that.
     *
     * @param messageValue
     * @param fullMimeString
     */
    public static boolean storeMimeString(Context context, MessageValue messageValue, String fullMimeString, long accountId, boolean truncated) {
        // A null string is refused before getBytes is reached; the log is skipped when the message
        // id is -1.
        if (fullMimeString == null) {
            if (messageValue.id != -1L) {
                Logger2.info("EWS-EAS", "Cannot store empty MIME data for msg: %d", messageValue.id);
            }
            return false;
        }

        // getBytes uses the default charset, and the whole array length is passed so every byte is
        // stored.
        byte[] fullMimeBytes = fullMimeString.getBytes();
        return storeMimeBytes(context, messageValue, fullMimeBytes, fullMimeBytes.length, accountId, truncated);
    }

    /**
     * Stores the first bytes of the MIME data in a file for S/MIME messages. Value in accountId
     * is used to form the file name.
     *
     * @param fullMimeBytes
     * @param numFullMimeBytesToStore
     * @return true when the file was successfully stored, false otherwise.
     */
    public static boolean storeMimeBytes(Context context, MessageValue messageValue, byte[] fullMimeBytes, int numFullMimeBytesToStore, long accountId, boolean truncated) {
        // An empty array is refused the same way as a missing one.
        if (fullMimeBytes == null || fullMimeBytes.length == 0) {
            if (messageValue.id != -1L) {
                Logger2.info("EWS-EAS", "Cannot store empty MIME data for msg: %d", messageValue.id);
            }
            return false;
        }
        // Only S/MIME classes are written; any other class falls to the warning at the end and
        // returns false without changing messageValue.
        boolean isSmime = MessageClassUtil.isSmimeType(messageValue.messageClass);
        if (isSmime) {
            // The file URI is derived from the message's remote id and the account id.
            Uri fileUri = MessageStore.buildFileUri(messageValue.remoteId, accountId, 100);
            // Only the first numFullMimeBytesToStore bytes of the array are written.
            boolean storeResult = MessageStore.writeBytesToUri(context, fileUri, fullMimeBytes, numFullMimeBytesToStore);
            if (storeResult) {
                // The URI and loaded state are set only after a successful write, so a failed
                // write leaves messageValue unchanged.
                messageValue.setMessageMimeUri(fileUri.toString());
                // The truncated flag picks which of two loaded-state values is recorded.
                if (truncated) {
                    messageValue.setLoadedState(140737488355328L);
                } else {
                    messageValue.setLoadedState(281474976710656L);
                }
            } else {
                Logger2.error("EWS-EAS", "Saving MIME to file failed for msg: %d", messageValue.id);
                return false;
            }
            Logger2.debug("EWS-EAS", "Saving MIME to file succeeded for msg: %d; truncated: %b", messageValue.id, truncated);
            return true;
        }
        Logger2.warn("EWS-EAS", "Full MIME for msg: %d not persisted, message class: %d", messageValue.id, messageValue.messageClass);
        return false;
    }

    /**
     * Set message flags based on the message class
     * @param msg
     * @param messageClass
     * @param type
     */
    public static void setMessageClassFlags(MessageValue msg, String messageClass, int type) {
        // The code is stored on the message whatever its value; only codes 60, 70, 80, 90 and 100
        // also set a state bit, each a different one, and any other code sets none.
        int messageClassCode = MessageClassUtil.getMessageClassCode(messageClass);
        msg.setMessageClass(messageClassCode);
        switch (messageClassCode) {
            case 60:
                msg.markStateSet(4096L);
                // For code 60 in a folder of type 4, a meeting-message MIME type is replaced by
                // the email-message type; other MIME types, an empty one or other folder types are
                // left as they are.
                if (type == 4) {
                    if (!TextUtils.isEmpty(msg.mimeType)
                            && msg.mimeType.equals("vnd.android.cursor.item/vnd.bb.meeting-message")) {
                        msg.setMimeType("vnd.android.cursor.item/vnd.bb.email-message");
                    }
                }
                break;
            case 70:
                msg.markStateSet(268435456L);
                break;
            case 80:
                msg.markStateSet(17592186044416L);
                break;
            case 90:
                msg.markStateSet(8796093022208L);
                break;
            case 100:
                msg.markStateSet(35184372088832L);
                break;
            default:
                break;
        }
    }
}
