/*
 * Static helpers that let the sync adapters find, inspect and schedule work for an account's
 * outbox. getOutboxFolderId looks up the account's folder of type 3 and creates it when absent.
 * getOutboxMessages and hasOutboxMessages share one content query over that folder: the first
 * loads each matching message fully, and the second stops at the first message whose retry time
 * has passed according to isReadyToSend. setOutboxPeriodicSync turns periodic sync of that folder
 * on or off. TemporaryMailFile holds a message's bytes in a cache-directory file while they are
 * written through openOutputStream and read back with readAllBytes, and deletes the file when
 * closed.
 */
package app.torrarel;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import app.account.setup.MessageStore;
import app.galsarel.provider.MessageContract;
import app.common.AppLogger;
import app.common.MessageFileWriter;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.email.service.EmailServiceUtils;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.pimbase.idle.DozeAccountSyncHelper;

import folder.util.FolderUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * OutboxHelper is a collection of static helper methods supporting use of
 * Outboxes by the EWS and EAS sync adapters.
 */
public final class OutboxHelper {

    /**
     * Owns one temporary file from construction until close. After close the reference is null,
     * and every later open or read throws IOException through ensureOpen. Used in
     * try-with-resources, the file is deleted when the block ends.
     */
    public static class TemporaryMailFile implements AutoCloseable {
        private File file;

        public TemporaryMailFile(String ident, Context context) throws IOException {
            // createTempFile needs ident to be at least three characters or it throws
            // IllegalArgumentException. The suffix "tmp" has no dot, so it is appended directly
            // after the random part of the name.
            file = File.createTempFile(ident, "tmp", context.getCacheDir());
            AppLogger.verbose("EWS-EAS", "Created temporary file for email"+this);
        }

        private void ensureOpen() throws IOException {
            if(file == null) {
                throw new IOException("TemporaryMailFile closed");
            }
        }

        public MessageFileWriter openOutputStream() throws IOException {
            ensureOpen();
            // Each call opens a new FileOutputStream, which truncates any earlier content, and the
            // caller must close the returned writer. The writing flags always come from
            // getWriteFlags.
            return new MessageFileWriter(new FileOutputStream(file), getWriteFlags());
        }

        public byte[] readAllBytes() throws IOException {
            ensureOpen();
            long ll = file.length();
            // Files longer than Integer.MAX_VALUE are rejected because the whole content goes into
            // one byte array indexed by int.
            if(ll > 0x7fffffff) {
                throw new IOException("Temp file is too big");
            }
            int len = (int)ll;
            byte[] result = new byte[len];
            int offset = 0;
            try(FileInputStream in = new FileInputStream(file)) {
                // read may return fewer bytes than asked, so the loop advances offset until len
                // bytes are in or the stream ends with -1. For a 10-byte file, read could return 6
                // and then 4. An empty file skips the loop and yields an empty array.
                while(offset < len && len - offset > 0) {
                    int rl = in.read(result, offset, len - offset);
                    if(rl < 0) break;
                    offset += rl;
                }
                // If the stream ended before len bytes, part of the array would be left unfilled,
                // so an exception is thrown instead of returning it.
                if(offset != len) {
                    throw new IOException("Premature end of temp file");
                }
            }
            return result;
        }

        @Override
        public void close() {
            // Closing twice does nothing, because the second call sees the null reference and
            // returns.
            if (file == null) {
                return;
            }
            if (file.exists()) {
                if (!file.delete()) {
                    AppLogger.error("EWS-EAS", "Temporary mail file not cleaned up!");
                }
                else {
                    AppLogger.verbose("EWS-EAS", "Temporary mail file cleaned up!");
                }
            }
            else {
                AppLogger.error("EWS-EAS", "Temporary mail file did not exist?");
            }
            // The reference is cleared even when delete fails, so the object counts as closed and
            // later calls fail in ensureOpen.
            file = null;
        }

        public String toString() {
            if(file == null) {
                return "TemporaryMailFile(~closed)";
            }

            return "TemporaryMailFile("+file.getName()+")";
        }
    }

    public OutboxHelper() {}

    /**
     * Determine if a message is ready to send.
     *
     * @param message MessageValue to check.
     * @return true if the message is ready to be sent.
     */
    public static boolean isReadyToSend(MessageValue message) {
        // A retry time of 0 or less means no delay is set, and the message is ready.
        long date = MessageStore.getNextRetryTime(message.sync3);

        // Only a positive time that is still in the future blocks sending; a time one minute in
        // the past lets the message go.
        if ((date > 0)
                && (date > System.currentTimeMillis())) {
            AppLogger.info("EWS-EAS",
                    "Too soon to retry sending message %d. Next attempt is after %s",
                    message.id, MessageStore.formatTimestamp(date));

            return false;
        }

        return true;
    }

    /**
     * Gets the outbox folder for a given account, creating one if it does not exist.
     *
     * @param context current context
     * @param accountId id of the account for which to get outbox
     * @return the outbox folder id
     */
    public static Long getOutboxFolderId(Context context, long accountId) {
        // 3: outbox folder type
        Long outboxId = FolderUtils.getFolderIdByType(context, accountId, 3, true);

        // When no outbox exists, a system folder of type 3 is created and inserted, and the id it
        // holds after insert is returned.
        if (FolderUtils.NO_ID.equals(outboxId)) {
            AppLogger.debug("EWS-EAS", "No Outbox folder for account %d, creating it", accountId);
            FolderValue folder = FolderUtils.newSystemFolder(context, null, accountId, 3);
            folder.insert(context, true);

            outboxId = folder.id;
        }

        return outboxId;
    }

    /**
     * Selects messages in the folder that are not marked deleted and whose remote_id is null or
     * not 1. The explicit null test is needed because in SQL remote_id!=1 is not true for a null
     * value.
     */
    private static Cursor queryOutboxMessages(Context context, long outboxId) {
        return context.getContentResolver().query(MessageContract.MessageTable.CONTENT_URI,
                MessageContract.MessageTable.PROJECTION,
                "folder_id=? and deleted!=1 and (remote_id is null or remote_id!=1)",
                new String[] { Long.toString(outboxId) },
                null);
    }

    /**
     * Returns an empty list when the query yields no cursor. Each row costs extra queries to load
     * its contacts, attachments and bodies. Unlike hasOutboxMessages, this method does not check
     * retry timing.
     */
    public static List<MessageValue> getOutboxMessages(Context context, long outboxId) {
        List<MessageValue> result = new ArrayList<>();

        Cursor outbox = queryOutboxMessages(context, outboxId);

        if(outbox != null) {
            try {
                while(outbox.moveToNext()) {
                    MessageValue message = new MessageValue(outbox);
                    // perform re-queries to load contacts and attachments
                    message.refreshContacts(context);
                    message.refreshAttachments(context);
                    message.refreshBodies(context);
                    result.add(message);
                }
            } finally {
                // The cursor is closed in finally even if building or refreshing a message throws.
                outbox.close();
            }
        }
        return result;
    }

    /**
     * Returns true at the first message that passes isReadyToSend, without refreshing its related
     * data, and the finally still closes the cursor. Returns false for a null cursor, an empty
     * folder, or when every message is still waiting on a retry time.
     */
    public static boolean hasOutboxMessages(Context context, long outboxId) {
        final Cursor outbox = queryOutboxMessages(context, outboxId);

        if (outbox != null) {
            try {
                while(outbox.moveToNext()) {
                    MessageValue mv = new MessageValue(outbox);
                    if(isReadyToSend(mv)) return true;
                }
            } finally {
                outbox.close();
            }
        }

        return false;
    }

    /**
     * Adds or removes periodic sync of the outbox for an account.
     *
     * @param context current context
     * @param account Account value to perform the action on.
     * @param outboxId the outbox folder id
     * @param add true to enable, false to disable.
     */
    public static void setOutboxPeriodicSync(Context context, Account account, long outboxId, boolean add) {
        // Accounts with a positive sync interval are left untouched. Only accounts with an
        // interval of 0 or less have the outbox periodic sync added or removed.
        if(account.syncInterval > 0) {
            return;
        }
        // Without service info there is no account type to build the Android account from, so the
        // method logs and returns.
        EmailServiceUtils.EmailServiceInfo serviceInfo = EmailServiceUtils.getServiceInfoForAccount(context, account.id);

        if (serviceInfo == null) {
            AppLogger.warn("EWS-EAS",
                    "Unable to add/remove outbox periodic sync for account %d",
                    account.id);
            return;
        }

        android.accounts.Account acc = account.toAndroidAccount(serviceInfo.accountType);
        Bundle folderExtras = FolderUtils.createSingleFolderBundle(outboxId);
        // The six flags add up to 63, which sets the lowest six bits.
        long periodicFlags = 1 + 2 + 4 + 8 + 0x10 + 0x20; // set all bits for flags values

        if (add) {
            // A negative result is only logged, as "false", and nothing else acts on it.
            int result = DozeAccountSyncHelper.scheduleAccountSync(acc,
                    MessageContract.AUTHORITY,
                    folderExtras,
                    periodicFlags,
                    MessageStore.getSyncComponentName(MessageContract.AUTHORITY),
                    true,
                    context);
            AppLogger.info("EWS-EAS",
                    "Add periodic sync of outbox for account:%d added:%s extras:%s",
                    account.id,
                    result < 0 ? "false" : "true",
                    folderExtras.toString());
        } else {
            DozeAccountSyncHelper.removePeriodicSync(acc,
                            MessageContract.AUTHORITY,
                            folderExtras,
                            context);
            AppLogger.info("EWS-EAS",
                    "Removed periodic sync of outbox for account %d, %s",
                    account.id,
                    folderExtras.toString());

        }
    }

    /**
     * The same constant is passed to every MessageFileWriter that openOutputStream creates.
     */
    public static int getWriteFlags() {
        return 111149056;
    }
}
