/*
 * Applies a folder's server-side changes to the local message table, turning adds, read-flag
 * changes, updates and deletes into batch operations in changeBuffer. Each new item passes through
 * shouldSkipItem, which drops items older than the sync window, turns ones already stored into
 * updates and drops unknown message classes. The rest are saved by parser, which keeps its own
 * buffer. processAdds appends that buffer after all adds, so parser output lands after the
 * operations queued directly.
 */
package email.ews.sync;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import app.account.setup.MessageClassUtil;
import app.account.setup.MessageStore;
import app.galsarel.provider.MessageContract;
import app.common.Logger2;
import app.torrarel.EasAccountHelper;
import crypto.BatchOperation;
import ews.CategorySync;
import ews.SyncHelper;
import ews.sync2.FolderSyncOperation;
import folder.util.SyncUriBuilder;

import com.garrobex.email.provider.contract.Account;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.MessageValue;

import exchange.ews.ChangeItem;
import exchange.ews.EwsClient;
import exchange.ews.EwsContact;
import exchange.ews.FlagStatus;
import exchange.ews.ItemBase;
import exchange.ews.ItemId;
import exchange.ews.ServiceException;
import exchange.ews.SyncFolderItemsResponse;

import java.util.Date;
import java.util.List;

public class MessageSync extends FolderSyncOperation {

    /**
     * Converts new or changed server items into full local messages; its operations wait in
     * parser.changeBuffer until processAdds appends them.
     */
    ItemAddParser<SyncFolderItemsResponse> parser;
    /**
     * Keeps markEmailSyncCompleted to one call per instance.
     */
    private boolean notificationsResumed = false;
    /**
     * Look-back limit in milliseconds, read once from the account when the object is built.
     */
    private final long syncWindow;

    public MessageSync (Context context, EwsClient connection, Account account, FolderValue folder, String syncKey, Bundle extras){
        super(context, connection, account, folder, syncKey, extras);
        parser = new ItemAddParser<SyncFolderItemsResponse>(context, connection, account, folder, syncKey, extras);
        syncWindow = SyncHelper.getSyncLookBackMillis(account);
    }

    private void queueUpdate(ItemBase message, MessageValue localMessage){
        ContentValues values = buildUpdateValues(message, localMessage);
        changeBuffer.add(new BatchOperation(ContentProviderOperation.newUpdate(SyncUriBuilder.buildIdUri(MessageContract.MessageTable.CONTENT_URI, localMessage.id, true))
                .withValues(values).build()));
    }

    private ContentValues buildUpdateValues(ItemBase message, MessageValue localMessage){
        ContentValues values = new ContentValues();
        // The change key is written on every update, even when nothing else changed.
        values.put("sync5", message.getId().getChangeKey());

        // Taken before the flag and read changes so the comparison below shows whether the state
        // moved.
        long localState = localMessage.getState();

        // Flag status MARKED sets bit 16384 in the local state; any other status clears it.
        if (message.getFlagStatus() == FlagStatus.MARKED) {
            localMessage.markStateSet(16384L);
        }
        else {
            localMessage.clearStateFlags(16384L);
        }
        localMessage.setRead(message.isRead());

        // state, sync1 and dirty are written only when the state changed; otherwise the row keeps
        // its local values for them.
        if (localState != localMessage.getState()) {
            Logger2.info("EWS", "Message %d is flagged:%b is read:%b", localMessage.id, localMessage.isHidden(), !localMessage.isUnread());
            values.put("state", localMessage.getState());
            values.put("sync1", localMessage.getState());
            values.put("dirty", 0);
        }

        //check categories for update
        List<String> categories = message.getCategories();

        // Categories are joined with commas, e.g. [Red, Work] becomes "Red,Work", and their names
        // go to CategorySync.syncIfMissing; an empty list writes an empty string so removed
        // categories are cleared locally.
        if(categories.size() > 0) {
            values.put("categories", TextUtils.join(",", categories));
            CategorySync.syncIfMissing(context, connection, account, categories);
        } else {
            values.put("categories", "");
        }

        return values;
    }

    private boolean existsLocally(EwsContact item){
        return MessageStore.getMessageIdByRemoteId(context, folder.id, item.getId().getUniqueId()) != -1L;
    }

    private void handleExistingMessage(EwsContact item){
        if(item instanceof ItemBase){

            ItemBase message = (ItemBase)item;

            MessageValue localMessage = MessageStore.getMessageByRemoteId(context, folder.id, message.getId().getUniqueId());

            if (localMessage != null) {
                localMessage.refreshAttachments(context);
                localMessage.refreshContacts(context);
                localMessage.refreshBodies(context);

                // With attachments loaded locally the message is re-parsed in full and its
                // operations rebuilt; otherwise only the flag fields are updated.
                if (localMessage.getLoadedAttachmentCount() > 0) {
                    //fetch complete message
                    try {
                        MessageValue updatedMessage = parser.parseMessage(localMessage, item);
                        MessageStore.buildMessageOperations(context, updatedMessage, changeBuffer, true);
                        changeBuffer.addNotifyUri(MessageContract.MessageTable.CONTENT_URI);
                    } catch (ServiceException e) {
                        Logger2.info("EWS", "Unable to fetch complete message for update, attachments references may be out of sync");
                        // If the full fetch fails, the flag update is still queued so read and
                        // flag state stay current.
                        queueUpdate(message, localMessage);
                    }

                }else{
                    //we can update safely
                    queueUpdate(message, localMessage);
                }
            } else {
                Logger2.error("EWS", "We've already looked up this message by remote-id, we should never have a null MessageValue");
            }
        }
    }

    @Override
    protected void processAdd(EwsContact change) {

        if (change instanceof ItemBase) {
            if(!shouldSkipItem(change)) { //only parse items we're interested in (item is in sync window, etc.)
                parser.saveMessage(change);
            }
        }
    }

    @Override
    protected void processAdds(List<EwsContact> changes) {
        //clear any outstanding sync issues for this folder
        if(folder.type == 4){
            // For folder type 4, sync-issue rows of this folder with no remote id are deleted
            // before any add is handled.
            changeBuffer.add(new BatchOperation(
                    ContentProviderOperation.newDelete(MessageContract.MessageTable.SYNC_ISSUES_URI)
                            .withSelection("remote_id is null and folder_id=?", new String[]{String.valueOf(folder.id)})
                            .build()));
        }

        super.processAdds(changes);

        // processAdd hands items to the parser, whose operations are kept in parser.changeBuffer;
        // they join changeBuffer only here, after the adds.
        changeBuffer.appendBatch(parser.changeBuffer);
    }

    @Override
    protected void processReadFlag(ChangeItem change) {

        MessageValue localMessage = MessageStore.getMessageByRemoteId(context, folder.id, change.getItemId().getUniqueId());

        if (localMessage != null) {
            long localState = localMessage.getState();

            localMessage.setRead(change.isRead());

            // The update is queued only if setRead left the state different from before, so an
            // unchanged message queues nothing.
            if (localState != localMessage.getState()) {
                Logger2.info("EWS", "Message %d is read:%b", localMessage.id, change.isRead());
                ContentValues values = new ContentValues(3);
                values.put("state", localMessage.getState());
                values.put("sync1", localMessage.getState());
                values.put("dirty", 0);

                changeBuffer.add(new BatchOperation(ContentProviderOperation.newUpdate(SyncUriBuilder.buildIdUri(MessageContract.MessageTable.CONTENT_URI, localMessage.id, true))
                        .withValues(values).build()));
            }
        } else {
            Logger2.info("EWS", "Unable to find message for server read flag change, folder:%d remoteId:%s", folder.id, change.getItemId().getUniqueId());
        }
    }

    @Override
    protected void processDelete(ItemId change) {
        long localMessageId = MessageStore.getMessageIdByRemoteId(context, folder.id, change.getUniqueId());

        // -1 means no local row in this folder has that remote id.
        if (localMessageId != -1L) {
            changeBuffer.add(new BatchOperation(ContentProviderOperation.newDelete(SyncUriBuilder.buildIdUri(MessageContract.MessageTable.CONTENT_URI, localMessageId, true)).build()));
        } else {
            Logger2.info("EWS", "Unable to find message for server delete, folder:%d remoteId:%s", folder.id, change.getUniqueId());
        }
    }

    @Override
    protected void processUpdate(EwsContact change) {
        if(change instanceof ItemBase){
            ItemBase message = (ItemBase)change;
            MessageValue localMessage = MessageStore.getMessageByRemoteId(context, folder.id, message.getId().getUniqueId());

            if (localMessage != null) {
                // Server updates go straight to queueUpdate, without the full re-parse
                // handleExistingMessage may do.
                queueUpdate(message, localMessage);
            }else{
                Logger2.info("EWS", "Unable to find message for server update, folder:%d remoteId:%s", folder.id, message.getId().getUniqueId());
            }
        }
    }

    /**
     * Checks run in order: sync window, duplicates, message class. The item must be an ItemBase,
     * which processAdd checks before calling. result.attempts rises on every skip except a
     * duplicate in folder type 2.
     */
    boolean shouldSkipItem(final EwsContact item){
        long now = System.currentTimeMillis();

        //check sync window
        if(now - ((ItemBase) item).getDateTimeCreated().getTime() > syncWindow) {
            Logger2.verbose("EWS", "Synced message is outside of the sync window, created:%s max:%s", ((ItemBase) item).getDateTimeCreated(), new Date(now - syncWindow));
            // Marks the result as id-only; it is set back to false only when an item passes every
            // check.
            result.extras.putBoolean("__SYNC_ID_ONLY__", true);

            //resume notifications once an INBOX message falls outside the sync window
            if(folder.type == 1 && !notificationsResumed){
                Logger2.info("EWS", "Synced INBOX message is outside of the sync window. Resuming notifications.");
                EasAccountHelper.markEmailSyncCompleted(context, account.id);
                notificationsResumed = true;
            }

            result.attempts++;
            return true;
        }

        //check for duplicates
        if(folder.type == 2){
            //only the remote id is checked for this folder type
            return existsLocally(item);
        } else if(existsLocally(item)){
            handleExistingMessage(item);
            result.attempts++;
            return true;
        }

        //check message class
        if( MessageClassUtil.getMessageClassCode(item.getItemClass()) == -1){
            Logger2.info("EWS", "Synced message has unknown class:%s", item.getItemClass());
            result.attempts++;
            return true;
        }

        result.extras.putBoolean("__SYNC_ID_ONLY__", false);
        return false;
    }
}
