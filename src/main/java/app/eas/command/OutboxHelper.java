/*
 * Helpers for outgoing mail. They look up an account's type-4 folder, store a message in the
 * outbox folder or any given folder through one batch of provider operations, and request a sync
 * limited to a single folder so pending messages are sent. requestOutboxSyncForAccount resolves
 * the outbox folder id and builds the platform account before delegating to requestOutboxSync.
 * Every method is static and keeps no state between calls.
 */
package app.eas.command;

import android.content.Context;
import android.os.Bundle;

import app.account.setup.MessageStore;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;
import app.common.Logger2;
import com.garrobex.email.provider.contract.Account;
import com.garrobex.message.service.MessageValue;
import com.garrobex.pimbase.idle.DozeAccountSyncHelper;
import crypto.BatchOperation;
import folder.util.FolderUtils;

import java.io.IOException;
import java.util.ArrayList;

public final class OutboxHelper
{
    /**
     * Returns FolderUtils.NO_ID unchanged when the account has no type-4 folder, only logging a
     * warning, so callers must compare against NO_ID themselves.
     */
    public static Long getSentFolderId(final Context context, final long accountId) {
        final Long folderIdByType = FolderUtils.getFolderIdByType(context, accountId, 4, true);
        if (FolderUtils.NO_ID.equals(folderIdByType)) {
            Logger2.warn("EAS", "No Sent folder for account %d", accountId);
        }
        return folderIdByType;
    }
    
    public static void saveMessageToOutbox(final Context context, final Account account, final MessageValue messageValue) {
        saveMessageToMailbox(context, account, messageValue, app.torrarel.OutboxHelper.getOutboxFolderId(context, account.id));
    }
    
    /**
     * Sets the folder and account on the message, collects the insert operations into a list, and
     * commits them together under the message provider's authority. An IOException from building
     * or committing is only logged, so the caller returns normally without knowing the save
     * failed.
     */
    public static void saveMessageToMailbox(final Context context, final Account account, final MessageValue messageValue, final long folderId) {
        try {
            // Keeps the IOException handler below legal
            if (false) {
                throw (IOException) null;
            }
            // The message is changed in place, so the caller's MessageValue keeps the new folder
            // and account ids afterwards.
            messageValue.setFolderId(folderId, 3L);
            messageValue.accountId = account.id;
            final ArrayList<BatchOperation> operations = new ArrayList<BatchOperation>();
            MessageStore.buildMessageOperations(context, messageValue, operations, true);
            MessageStore.commitOperations(context, MessageContract.authority, operations);
        }
        catch (IOException ex) {
            Logger2.warnException("EAS", ex, "Unable to save message to outbox for account %d, skipping", account.id);
        }
    }
    
    /**
     * Requests a sync of the folder provider's authority, restricted to one folder by the bundle,
     * and passes the sync component registered for that authority through DozeAccountSyncHelper.
     */
    public static void requestOutboxSync(final android.accounts.Account account, final long folderId, final Context context) {
        Logger2.debug("EAS", "Request an outbox sync to send pending messages");
        final Bundle singleFolderBundle = FolderUtils.createSingleFolderBundle(folderId);
        final String folderAuthority = FolderContract.authority;
        DozeAccountSyncHelper.requestSync(account, folderAuthority, singleFolderBundle, MessageStore.getSyncComponentName(folderAuthority), context);
    }
    
    /**
     * Builds the platform account from the email address and the account type
     * "com.garrobex.email.unified".
     */
    public static void requestOutboxSyncForAccount(final Context context, final Account account) {
        requestOutboxSync(new android.accounts.Account(account.emailAddress, "com.garrobex.email.unified"), app.torrarel.OutboxHelper.getOutboxFolderId(context, account.id), context);
    }
}
