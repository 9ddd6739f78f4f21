/*
 * An Android bound service whose binder lets clients move, flag, mute, delete, send and save email
 * messages and conversations through the message content provider, and run remote searches and
 * attachment tasks. Most changes follow one path: write to the provider, then, if any rows
 * changed, ask for an expedited sync of the affected account or folder through requestSync or
 * requestSyncForUri. The public static create*Operation methods only build BatchOperation objects
 * and leave applying them to the caller. Sending and saving go through sendOrSaveMessage,
 * findOriginalMessage, prepareSavedMessage, resolveSaveMode, finishSendOrSave and dispatchRequest,
 * in that order. Provider failures are logged and rethrown as RemoteException through sneakyThrow.
 */
package com.garrobex.email.service;

import android.accounts.Account;
import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;

import app.account.setup.AttachmentUtils;
import app.account.setup.MessageStore;
import app.account.setup.MimeMessageImporter;
import app.calllog.AttachmentUtilities;
import app.galsarel.provider.AccountsContract;
import app.galsarel.provider.FolderContract.FolderAttributeContract;
import app.galsarel.provider.FolderContract.FolderColumns;
import app.galsarel.provider.MessageContract;
import app.galsarel.provider.MessageContract.MessageTable;
import app.common.AccountSettings;
import app.common.ContentValueStore;
import app.common.Logger2;
import app.device2.BuildFlags;
import app.message.EventAttachment;
import app.message.StubMessageService;
import app.resources2.ResourceIds;
import app.secure.SecureMessageUtils;
import settings.prefs.ProviderSharedPreferences;
import crypto.BatchExecutor;
import crypto.BatchOperation;
import crypto.OperationBatch;
import folder.util.FolderUtils;
import folder.util.SyncUriBuilder;

import com.garrobex.concierge.ConciergeManager;
import com.garrobex.folder.service.FolderAttributeValue;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.message.service.ConversationValue;
import com.garrobex.message.service.MessageFilter;
import com.garrobex.message.service.MessageValue;
import com.garrobex.message.service.ServiceResult;
import com.garrobex.pimbase.idle.DozeAccountSyncHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class EmailMessagingService extends Service {
    private static final String TAG = "EmailMessagingService";
    /**
     * Projection for requestSyncForUri. Columns are looked up by name with getColumnIndex, so
     * their order here does not matter.
     */
    private static final String[] accountAndFolderColumns = new String[]{"account_id", "folder_id"};
    /**
     * Binder handed out by onBind. Each override logs a label and delegates to one outer method.
     * The logged label is the delegate's own name, not the override's name, so search the logs by
     * that label. The ServiceResult is passed on only where the delegate accepts one.
     */
    private class ServiceBinder extends StubMessageService {
        ServiceBinder() {
        }

        @Override
        public void startSync(String str, long sidebarItemId, long appId, long action, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.fileMessage(%s, %d, %d, %d)", str, sidebarItemId, appId, action);
            fileMessage(EmailMessagingService.this, str, sidebarItemId, appId, action);
        }

        @Override
        public void syncAccount(String str, long accountId, long destFolderId, long destAppId, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.fileConversation(%s, %d, %d, %d)", str, accountId, destFolderId, destAppId);
            EmailMessagingService.fileConversation(EmailMessagingService.this, str, accountId, destFolderId, destAppId);
        }

        @Override
        public void setSyncEnabled(String str, boolean z, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.muteConversation(%s, %s)", str, String.valueOf(z));
            EmailMessagingService emailMessagingService = EmailMessagingService.this;
            Context context = emailMessagingService;
            long j = z ? 2097152L : 0L;
            updateConversationState(context, 0L, str, result, j, 2097152L, false);
        }

        @Override
        public void flagMessage(long folderId, String uri, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.markReadConversation(%d, %s)", folderId, uri);
            updateConversationState(EmailMessagingService.this, folderId, uri, result, 64L, 192L, true);
        }

        @Override
        public void removeFolder(long folderId, String uri, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.clearFlagConversation(%d, %s)", folderId, uri);
            EmailMessagingService emailMessagingService = EmailMessagingService.this;
            Context context = emailMessagingService;
            long j = 0;
            updateConversationState(context, folderId, uri, result, j, 16384L, true);
        }

        @Override
        public void archiveMessage(long folderId, String uri, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.markUnreadConversation(%d, %s)", folderId, uri);
            updateConversationState(EmailMessagingService.this, folderId, uri, result, 128L, 192L, true);
        }

        @Override
        public void setRead(long folderId, String uri, boolean read, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.deleteConversation(%d, %s, %s)", folderId, uri, String.valueOf(read));
            EmailMessagingService emailMessagingService = EmailMessagingService.this;
            long j = folderId;
            String str = uri;
            ServiceResult serviceResult = result;
            int i = read ? 2 : -1;
            deleteConversation(emailMessagingService, j, str, serviceResult, i);
        }

        @Override
        public void setMessageFolder(long id, String messageUri, long flags, boolean callerIsSyncAdapter, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.setMessageFlags(%d, %s, %d, %s)", id, messageUri, flags, String.valueOf(callerIsSyncAdapter));
            EmailMessagingService.setMessageFlags(EmailMessagingService.this, messageUri, flags, callerIsSyncAdapter);
        }

        @Override
        public void setMessageState(long id, String messageUri, int state, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.downloadMessageBody(%d, %s, %d)", id, messageUri, state);
            EmailMessagingService.this.downloadMessageBody(id, messageUri, state, result);
        }
        @Override
        public void setPriority(long id, String attachmentId, int priority, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.downloadAttachment(%d, %s, %d)", id, attachmentId, priority);
            EmailMessagingService.this.downloadAttachment(id, attachmentId, priority, result);
        }

        @Override
        public void cancelSend(long idFolderId, String messageId, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.downloadMime(%d, %s)", idFolderId, messageId);
            EmailMessagingService.this.downloadMessageBody(idFolderId, messageId, 100, result);
        }

        @Override
        public void setMessageFlag(long id, String messageId, boolean callerIsSyncAdapter, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.deleteMessage(%d, %s, %s)", id, messageId, String.valueOf(callerIsSyncAdapter));
            EmailMessagingService.deleteMessage(EmailMessagingService.this, messageId, result, callerIsSyncAdapter ? 2 : -1);
        }

        @Override
        public void moveMessage(long messageId, String messageUri, int newFlags, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.cancelDownloadAttachment(%d, %s, %d)", messageId, messageUri, newFlags);
            EmailMessagingService.this.cancelDownloadAttachment(messageId, messageUri, newFlags, result);
        }

        @Override
        public boolean isMessageValid(long messageId, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.updateAttachmentSizes(%d)", messageId);
            return EmailMessagingService.this.updateAttachmentSizes(messageId, result);
        }

        @Override
        public long insertFromUri(Uri fileUri, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.attachmentModifiedTime(%s)", fileUri.toString());
            return EmailMessagingService.this.getAttachmentModifiedTime(fileUri, result);
        }

        @Override
        public String addAttachment(long flags, String messageUri, Uri fileUri, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.addCalendarAttachment(%d, %s)", flags, fileUri.toString());
            return EmailMessagingService.this.addCalendarAttachment(flags, messageUri, fileUri, result);
        }

        @Override
        public void moveToFolder(long accountId, String messageUri, long flags, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.clearMessageFlags(%d, %s, %d)", accountId, messageUri, flags);
            EmailMessagingService.clearMessageFlags(EmailMessagingService.this, messageUri, flags);
        }

        @Override
        public String queryMessages(long accountId, MessageFilter filter, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.startRemoteSearch(%d, %s)", accountId, filter.toString());
            return EmailMessagingService.this.startRemoteSearch(accountId, filter, result);
        }

        @Override
        public void deleteMessage(long accountId, String folderId, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.endRemoteSearch(%d, %s)", accountId, folderId);
            EmailMessagingService.this.endRemoteSearch(accountId, folderId, result);
        }

        @Override
        public Bundle callExtension(Bundle content, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.convertContentToMessageValue(%s)", content);
            return EmailMessagingService.this.convertBundleToMessageValue(content, result);
        }

        @Override
        public MessageValue getMessageByUid(String uid, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.convertContentToMessageValue(%s)", uid);
            return EmailMessagingService.this.convertStringToMessageValue(uid, result);
        }

        @Override
        public String insertMessage(long accountId, String uri, MessageValue message, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.forwardMessage(%d, %s, %d)", accountId, uri, message.id);
            return EmailMessagingService.this.sendOrSaveMessage(EmailMessagingService.this, accountId, message, true);
        }

        @Override
        public String sendMessage(long accountId, String prefix, String uri, long id, MessageValue message, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.forwardEvent(%d, %s, %s, %d, %d)", accountId, prefix, uri, id, message.id);
            MessageStore.setOriginalInfo(message, prefix, uri, id);
            return EmailMessagingService.this.sendOrSaveMessage(EmailMessagingService.this, accountId, message, true);
        }

        @Override
        public String saveMessage(long accountId, MessageValue message, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.sendMessage(%d, %d)", accountId, message.id);
            return EmailMessagingService.this.sendOrSaveMessage(EmailMessagingService.this, accountId, message, true);
        }

        @Override
        public String updateMessage(long accountId, String uri, MessageValue message, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.replyMessage(%d, %s, %d)", accountId, uri, message.id);
            return EmailMessagingService.this.sendOrSaveMessage(EmailMessagingService.this, accountId, message, true);
        }

        @Override
        public String createMessage(long accountId, MessageValue message, ServiceResult result) {
            Logger2.info("EmailMessagingService", "ServiceConnection.saveMessage(%d, %d)", accountId, message.id);
            return EmailMessagingService.this.sendOrSaveMessage(EmailMessagingService.this, accountId, message, false);
        }
    }

    /**
     * Chooses which ContentProviderOperation builder buildOperation starts from.
     */
    private enum OperationType {
        DELETE,
        INSERT,
        UPDATE
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the Throwable is thrown unchanged. The
        // RuntimeException return type exists only so callers can write throw sneakyThrow(...) and
        // the compiler sees that path end; the method never returns.
        throw (T) thrown;
    }

    /**
     * Wraps one provider operation in a BatchOperation. A null values or selection leaves that
     * part off, so a DELETE with no selection affects whatever rows the URI itself addresses.
     * Every enum constant sets a builder; a null type throws NullPointerException at the switch.
     */
    private static BatchOperation buildOperation(Uri uri, ContentValues values, String selection, String[] args, OperationType type) {
        ContentProviderOperation.Builder builder = null;
        switch (type) {
            case DELETE:
                builder = ContentProviderOperation.newDelete(uri);
                break;
            case INSERT:
                builder = ContentProviderOperation.newInsert(uri);
                break;
            case UPDATE:
                builder = ContentProviderOperation.newUpdate(uri);
                break;
        }
        if (builder == null) {
            return null;
        }
        if (values != null) {
            builder.withValues(values);
        }
        if (selection != null) {
            builder.withSelection(selection, args);
        }
        return new BatchOperation(builder.build());
    }

    /**
     * Reads the state column of the first row at messageUri. Returns -1 when there is no row or
     * the cursor is null, and resolveSaveMode treats -1 as "row no longer exists".
     */
    private static long getMessageState(ContentResolver cr, String messageUri) {
        long j = -1;
        Cursor cursor = cr.query(Uri.parse(messageUri), new String[]{"state"}, null, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    j = cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.currentMethodName());
        }
        return j;
    }

    /**
     * Writes the two filing attributes as separate inserts. The count is read before the second
     * insert, so a stored "4" becomes "5".
     */
    private static void updateFolderFiledStats(Context context, long accountId, long folderId) {
        new FolderAttributeValue(accountId, folderId, "LastTimeFiled", String.valueOf(System.currentTimeMillis())).insert(context);
        new FolderAttributeValue(accountId, folderId, "NumTimesFiled", String.valueOf(getNumTimesFiled(context, accountId, folderId) + 1L)).insert(context);
    }

    /**
     * getOrCreate guarantees an attribute row exists. A value that is empty, null or not a number
     * makes Long.parseLong throw NumberFormatException, which is treated as 0, so the next filing
     * writes "1".
     */
    private static long getNumTimesFiled(Context context, long accountId, long folderId) {
        String value = FolderAttributeValue.getOrCreate(context, accountId, folderId, "NumTimesFiled").value;
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            Logger2.error(BuildFlags.TAG, "%s - failed to parse folder file count", Logger2.currentMethodName());
            return 0;
        }
    }

    public static BatchOperation createDeleteOperation(Uri conversationUri) {
        return buildOperation(conversationUri, null, null, null, OperationType.DELETE);
    }

    /**
     * Only an extras flag is_local_delete set to true adds delete_type=2, the same kind for which
     * deleteMessage and deleteConversation skip syncing. Null or missing extras give a plain
     * delete.
     */
    public static BatchOperation createDeleteConversationOperation(Uri conversationUri, Bundle extras) {
        if (extras != null && extras.getBoolean("is_local_delete", false)) {
            conversationUri = conversationUri.buildUpon().appendQueryParameter("delete_type", String.valueOf(2)).build();
        }
        Logger2.info(TAG, "createDeleteConversationOperation uri %s ", conversationUri);
        return buildOperation(conversationUri, null, null, null, OperationType.DELETE);
    }

    /**
     * Moves one message immediately, outside any batch. Moves to the same folder and negative ids
     * are ignored.
     */
    static void fileMessage(Context context, String msgUri, long srcFolderId, long destFolderId, long destAppId) {
        Logger2.verbose("EmailMessagingService", "enter fileMessage msguri:%s, sid:%d, did:%d", msgUri, srcFolderId, destFolderId);
        if (srcFolderId == destFolderId) {
            return;
        }
        if (srcFolderId < 0 || destFolderId < 0) {
            return;
        }
        Uri source = Uri.parse(msgUri);
        MessageValue message = MessageValue.createForUri(source);
        message.setFolderId(destFolderId, destAppId);
        // sync2 is set to an SQL CASE expression, so the provider evaluates it against the current
        // row. If the row is already dirty and has a sync2, that value is kept. Example: dirty=1
        // and sync2=5, then a move from 7 to 9 still records 5, not 7.
        message.setSync2("CASE WHEN dirty =1 AND sync2 IS NOT NULL THEN sync2 ELSE " + srcFolderId + " END");
        int updateCount = message.saveUpdate(context, false);
        // Filing statistics are recorded whenever the destination folder exists, even if the
        // update matched no rows. The sync below runs only when updateCount > 0.
        FolderValue folder = FolderValue.findById(context, destFolderId,false);
        if (folder != null) {
            long accountId = folder.accountId;
            updateFolderFiledStats(context, accountId, folder.id);
        }
        if (updateCount > 0) {
            // requestSyncForUri reads account_id and folder_id back from the message row, so after
            // the update it picks up the destination folder.
            requestSyncForUri(context, source, updateCount);
        }
    }

    /**
     * Builds the same folder move as fileMessage, without saving it. The destination app type also
     * decides state bit 256: it is cleared for types 1 and 4 and set for every other type.
     */
    private static MessageValue buildMessageValue(Uri source, long srcFolderId, long destFolderId, long destAppId) {
        MessageValue srcMessage = MessageValue.createForUri(source);
        srcMessage.setFolderId(destFolderId, destAppId);
        srcMessage.setSync2("CASE WHEN dirty =1 AND sync2 IS NOT NULL THEN sync2 ELSE " + Long.toString(srcFolderId) + " END");
        if (!(destAppId == 1 || destAppId == 4)) {
            srcMessage.markStateSet(256L);
            return srcMessage;
        }
        srcMessage.clearStateFlags(256L);
        return srcMessage;
    }

    /**
     * Returns the operations without applying them. If the message has both an id and an
     * entityUri, the entity_uri-based update replaces the id-based one, because it is assigned
     * second. The two folder-attribute inserts are always appended, even when there are no pending
     * values.
     */
    public static ArrayList<BatchOperation> createFileMessageOperations(Context context, Uri messageUri, long accountId, long srcFolderId, long destFolderId, long destAppId) {
        ArrayList<BatchOperation> operations = new ArrayList();
        MessageValue messageValue = buildMessageValue(messageUri, srcFolderId, destFolderId, destAppId);
        ContentValues values = messageValue.getPendingValues();
        if (values != null) {
            long messageId = messageValue.id;
            BatchOperation operation = null;
            if (messageId != -1) {
                operation = buildOperation(SyncUriBuilder.buildIdUri(MessageTable.messageUri, messageId,false), values, null, null,OperationType.UPDATE);
            }
            Uri messageSubUri = messageValue.entityUri;
            if (messageSubUri != null) {
                operation = buildOperation(MessageTable.messageUri, values, "entity_uri=?", new String[]{messageSubUri.toString()}, OperationType.UPDATE);
            }
            if (operation != null) {
                operations.add(operation);
            }
        }
        addFolderAttributeOperations(context, accountId, destFolderId, operations);
        return operations;
    }

    /**
     * Exclude mask for fileConversation. A conversation with exactly one message always gets
     * 12582925. Otherwise the "file-sent-emails" preference decides: false gives 12582941, true
     * gives 12582925. The two values differ by 16 (12582941 - 12582925), so only bit 16 changes
     * between them.
     */
    private static long getExcludeMask(Context context, String conversationUri) {
        if (ConversationValue.findByEntityUri(context, conversationUri).totalMessageCount == 1) {
            return 12582925;
        }
        return (new ProviderSharedPreferences(context.getContentResolver(), "preferences.hub", "general", true).getBoolean("file-sent-emails", false) ? 1 : 0) == 0 ? 12582941 : 12582925;
    }

    /**
     * Batch counterpart of fileConversation. It uses the fixed exclude mask 12582925 instead of
     * getExcludeMask, and sets state to 256 or 0 under STATE_MASK 256, using the same rule for app
     * types 1 and 4 as buildMessageValue.
     */
    public static ArrayList<BatchOperation> createFileConversationOperations(Context context, Uri uri, long accountId, long destFolderId, long destAppId) {
        ArrayList<BatchOperation> operations = new ArrayList();
        ContentValues values = new ContentValues();
        values.put("folder_id", Long.valueOf(destFolderId));
        boolean verifyTrash = destAppId == 1 || destAppId == 4;
        if (!verifyTrash) {
            values.put("state", Long.valueOf(256L));
        } else {
            values.put("state", Integer.valueOf(0));
        }
        values.put("STATE_MASK", Long.valueOf(256L));
        values.put("EXCLUDE_MASK", Long.valueOf(12582925L));
        BatchOperation operation = buildOperation(uri, values, null, null, OperationType.UPDATE);
        if (operation != null) {
            operations.add(operation);
        }
        addFolderAttributeOperations(context, accountId, destFolderId, operations);
        return operations;
    }

    /**
     * Runs the account lookup under this service's own identity instead of the binder caller's.
     * The identity is restored in finally, and -1 marks that it was never cleared. Returns null
     * for an unknown account id. Callers use the returned string as the protocol key for
     * EmailServiceUtils.getService.
     */
    private String getAccountProtocol(Context context, long messageAccountId) {
        String accountHost;
        long token = -1;
        try {
            token = Binder.clearCallingIdentity();
            com.garrobex.email.provider.contract.Account account =
                    com.garrobex.email.provider.contract.Account.restoreAccount(context, messageAccountId);
            if (account != null) {
                accountHost = account.getHostAddress(context); // protocol
            } else {
                Logger2.error(BuildFlags.TAG, "Invalid account Id %d", messageAccountId);
                accountHost = null;
            }
        } finally {
            if (token != -1) {
                Binder.restoreCallingIdentity(token);
            }
        }
        return accountHost;
    }

    /**
     * Counts rows in the folder that still carry local changes (dirty=1 or deleted=1). A null
     * cursor gives 0, which callers treat the same as "nothing pending".
     */
    private int getDirtyOrDeletedCount(Context context, long folderId) {
        int count = 0;
        Cursor c = context.getContentResolver().query(MessageTable.folderMessagesUri,
                MessageTable.messageValueColumns,
                "folder_id=? and (dirty=1 or deleted=1)",
                new String[]{Long.toString(folderId)},
                null);
        if (c != null) {
            count = c.getCount();
            c.close();
        } else {
            Logger2.warn(TAG, "invalid folder id %d", folderId);
        }
        return count;
    }

    /**
     * Watches every URI under messageNotifyUri on the main looper. After each change it recounts
     * the folder's pending rows; once the count reaches 0 it deletes the folder row and
     * unregisters itself, so it fires its cleanup at most once. The one-argument onChange forwards
     * to the two-argument form so both paths run the same check.
     */
    private void registerFolderObserver(final String folderId) {
        ContentResolver resolver = getContentResolver();
        resolver.registerContentObserver(MessageTable.messageNotifyUri,
                true,
                new ContentObserver(new Handler(Looper.getMainLooper())) {
                    @Override
                    public void onChange(boolean selfChange) {
                        onChange(selfChange, null);
                    }

                    @Override
                    public void onChange(boolean selfChange, Uri uri) {
                        super.onChange(selfChange);
                        Logger2.debug(TAG, "Folder changed %s, uri = %s", folderId, uri);
                        int count = getDirtyOrDeletedCount(getBaseContext(),
                                Long.valueOf(folderId));
                        Logger2.debug(TAG, "Folder changed count %d", count);
                        if (count == 0) {
                            deleteMessageById(folderId);
                            resolver.unregisterContentObserver(this);
                        }
                    }
                }
        );
    }

    /**
     * Checks run in order: protocol, then a folder that must exist and have type 22. The service
     * call and the cleanup that follows are separate steps, so the cleanup still runs when no
     * service is found or the remote call fails. The result code then stays as the failure set it.
     */
    private void endRemoteSearch(long messageAccountId, String folderId, ServiceResult result) {
        String accountProtocol = getAccountProtocol(getBaseContext(), messageAccountId);
        if (!checkAccountProtocol(accountProtocol, messageAccountId, null, result)) {
            return;
        }
        if (!checkFolder(folderId, result)) {
            return;
        }
        Long lFolderId = Long.parseLong(folderId);
        try {
            EmailService messageService = EmailServiceUtils.getService(getBaseContext(), accountProtocol);
            if (checkEmailService(messageService, accountProtocol, null, result)) {
                messageService.moveMessage(messageAccountId, lFolderId);
                result.setResultCode(0);
            }
        } catch (RemoteException e) {
            Logger2.warn(TAG, e.toString());
            result.setResultCode(2);
            result.setMessage(e.toString());
        }
        // For protocols other than EAS/EWS, if the folder still holds pending rows, only the clean
        // rows are removed now. The folder row is deleted by the observer after a folder sync
        // pushes the pending rows. In every other case the folder row is deleted at once.
        if (!EmailServiceUtils.isEasOrEwsService(this,accountProtocol)
                && getDirtyOrDeletedCount(this,lFolderId) != 0) {
            deleteCleanFolderMessages(lFolderId);
            registerFolderObserver(folderId);
            requestSync(this, messageAccountId, lFolderId, 1);
        } else {
            deleteMessageById(folderId);
        }
    }

    /**
     * Keeps rows with dirty=1 or deleted=1, so local changes not yet synced survive until the sync
     * registered by endRemoteSearch runs.
     */
    private void deleteCleanFolderMessages(long folderId) {
        getContentResolver().delete(MessageTable.folderMessagesUri,
                "folder_id=? and dirty=0 and deleted=0",
                new String[]{Long.toString(folderId)});
    }

    /**
     * Deletes the row folderUri/<folderId>, built with the true flag to SyncUriBuilder.buildIdUri.
     * A non-numeric id is logged and nothing is deleted.
     */
    private void deleteMessageById(String folderId) {
        try {
            Uri uri =SyncUriBuilder.buildIdUri(FolderColumns.folderUri, Long.parseLong(folderId),true);
            getContentResolver().delete(uri, null, null);
        } catch (NumberFormatException e) {
            Logger2.warn("EmailMessagingService", e.getMessage());
        }
    }

    /**
     * A null protocol (unknown account) gives result code 1. When a folder id is known, the folder
     * count is also reset to 0 so the search folder does not stay in its running state.
     */
    private boolean checkAccountProtocol(String accountProtocol, long accountId, Long folderId, ServiceResult result) {
        if (accountProtocol == null) {
            Logger2.warn("EmailMessagingService", "Invalid accountProtocol For " + accountId);
            if (folderId != null) {
                notifyFolderCount(getBaseContext(), 0, folderId);
            }
            result.setResultCode(1);
            result.setMessage("Invalid accountProtocol for " + accountId);
            return false;
        }
        return true;
    }

    /**
     * Accepts only a non-empty id naming an existing folder of type 22. Each failure sets code 1
     * with its own message. A non-numeric id makes Long.valueOf throw NumberFormatException out of
     * this method.
     */
    private boolean checkFolder(String folderId, ServiceResult result) {
        if (!TextUtils.isEmpty(folderId)) {
            FolderValue folder = FolderValue.findById(this,Long.valueOf(folderId),false);
            if (folder == null) {
                Logger2.warn(TAG, "Invalid folderId " + folderId);
                result.setResultCode(1);
                result.setMessage("Invalid folderId " + folderId);
                return false;
            } else if (folder.type != 22) {
                Logger2.warn(TAG, "Invalid folder type " + folder.type);
                result.setResultCode(1);
                result.setMessage("Invalid folder type " + folder.type);
                return false;
            } else {
                return true;
            }
        }
        Logger2.warn(TAG, "Empty folderId");
        result.setResultCode(1);
        result.setMessage("Empty folderId");
        return false;
    }

    /**
     * A missing service is reported with code 2, unlike the code 1 used for bad input. The folder
     * count is reset the same way as in checkAccountProtocol.
     */
    private boolean checkEmailService(EmailService messageService, String protocol, Long folderId, ServiceResult result) {
        if (messageService == null) {
            Logger2.warn(TAG, "No IEmailService " + protocol);
            if (folderId != null) {
                notifyFolderCount(getBaseContext(), 0, folderId);
            }
            result.setResultCode(2);
            result.setMessage("No IEmailService " + protocol);
            return false;
        }
        return true;
    }

    /**
     * Reads optional filter keys. search_field defaults to 0, and the date keys are epoch
     * milliseconds turned into Date. offset and limit are copied only when their int value is
     * non-negative. Example: limit -1 leaves the SearchParams default in place.
     */
    private SearchParams buildSearchParams(long folderId, String query, MessageFilter messageFilter) {
        int searchType = 0;
        if (messageFilter.getNumberValue("search_field") != null) {
            searchType = messageFilter.getNumberValue("search_field").intValue();
        }
        Date start = null;
        if (messageFilter.getNumberValue("start_date") != null) {
            start = new Date(messageFilter.getNumberValue("start_date").longValue());
        }
        Date end = null;
        if (messageFilter.getNumberValue("end_date") != null) {
            end = new Date(messageFilter.getNumberValue("end_date").longValue());
        }
        SearchParams searchParams = new SearchParams(folderId, query, searchType, start, end);
        Long offset = messageFilter.getNumberValue("offset");
        if (offset != null && offset.intValue() >= 0) {
            searchParams.offset = offset.intValue();
        }
        Long limit = messageFilter.getNumberValue("limit");
        if (limit != null && limit.intValue() >= 0) {
            searchParams.limit = limit.intValue();
        }
        return searchParams;
    }

    /**
     * Null and -1 both mean "no folder", so nothing is written. Otherwise count is 1 when a search
     * starts and 0 when it fails validation.
     */
    private static void notifyFolderCount(Context context, int count, Long folderId) {
        if (!(folderId == null || folderId == -1)) {
            FolderUtils.updateFolderState(context,count, folderId);
        }
    }

    /**
     * Empty or null text fails with code 1 and resets the destination folder count.
     */
    private boolean checkSearchText(String searchText, Long folderId, ServiceResult result) {
        if (!TextUtils.isEmpty(searchText)) {
            return true;
        }
        Logger2.warn(TAG, "Missing required text parameter");
        notifyFolderCount(getBaseContext(), 0, folderId);
        result.setResultCode(1);
        result.setMessage("Missing required text parameter");
        return false;
    }

    /**
     * Validation order is protocol, service, then search text; each failure returns null with the
     * result already set. Without a usable dst_folder_id (null or -1), a search folder named
     * "remote search : <text>" is created under the source folder; the source is -1 when
     * src_folder_id is absent. Example: _text "invoice" with no destination creates a folder,
     * marks its count 1, starts the search and returns the new id.
     */
    private String startRemoteSearch(long messageAccountId, MessageFilter messageFilter, ServiceResult result) {
        long sourceFolderId = -1;
        String destFolderId = null;
        try {
            Long dstFolderId = messageFilter.getNumberValue("dst_folder_id");
            String accountProtocol = getAccountProtocol(getBaseContext(), messageAccountId);
            if (!checkAccountProtocol(accountProtocol, messageAccountId, dstFolderId, result)) {
                return null;
            }
            EmailService messageService = EmailServiceUtils.getService(getBaseContext(), accountProtocol);
            if (!checkEmailService(messageService, accountProtocol, dstFolderId, result)) {
                return null;
            }
            String searchText = messageFilter.getStringValue("_text");
            if (!checkSearchText(searchText, dstFolderId, result)) {
                return null;
            }
            Long filterSourceFolderId = messageFilter.getNumberValue("src_folder_id");
            if (filterSourceFolderId != null) {
                sourceFolderId = filterSourceFolderId;
            }
            if (dstFolderId == null || dstFolderId == -1) {
                destFolderId = FolderUtils.createSearchFolder(this,messageAccountId, sourceFolderId, "remote search : " + searchText);
                dstFolderId = Long.valueOf(destFolderId);
            } else {
                destFolderId = dstFolderId.toString();
            }
            notifyFolderCount(getBaseContext(), 1, dstFolderId);
            messageService.searchMessages(messageAccountId, buildSearchParams(sourceFolderId, searchText, messageFilter), dstFolderId);
            result.setResultCode(0);
        } catch (RemoteException | NumberFormatException e) {
            Logger2.warn(TAG, e.toString());
            result.setResultCode(2);
            result.setMessage(e.toString());
        }
        return destFolderId;
    }

    /**
     * Unlike fileMessage there is no source-folder check; only a negative destination returns
     * early. The conversation update is added to the batch first, so results[0] is its count. The
     * two attribute inserts follow it.
     */
    static void fileConversation(Context context, String conversationUri, long accountId, long destFolderId, long destAppId) {
        if (destFolderId < 0) {
            return;
        }
        Uri source = Uri.parse(conversationUri);
        BatchOperation operation;
        OperationBatch batch = new OperationBatch();
        ContentValues updateValues = new ContentValues();
        updateValues.put("folder_id", Long.valueOf(destFolderId));
        // computeFlagMasks returns the state value at index 0 and the mask of bits it may change
        // at index 1, both derived from the destination app type.
        long[] flags = MessageValue.computeFlagMasks(destAppId, false);
        updateValues.put("state", Long.valueOf(flags[0]));
        updateValues.put("STATE_MASK", Long.valueOf(flags[1]));
        updateValues.put("EXCLUDE_MASK", Long.valueOf(getExcludeMask(context, conversationUri)));
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(source);
        builder.withValues(updateValues);
        operation = new BatchOperation(builder.build());
        batch.add(operation);
        addFolderAttributeOperations(context, accountId, destFolderId, batch);
        int updatedCount = 0;
        try {
            ContentResolver resolver = context.getContentResolver();
            String authority = MessageContract.authority;
            ContentProviderResult[] results = BatchExecutor.applyBatch(resolver, authority, batch);
            if (results != null && results.length > 0) {
                updatedCount = results[0].count;
            }
        } catch (IOException e) {
            // A failed batch leaves updatedCount at 0, so no sync is requested.
            Logger2.warnWithCause("EmailMessagingService", e, "Batch commit exception!");
        }
        if (updatedCount > 0) {
            requestSync(context, accountId, destFolderId, updatedCount);
        }
    }

    /**
     * A null URI is turned into an exception inside the try, so it reaches the caller as a
     * RemoteException like any provider failure.
     */
    static void modifyMessage(Context context, String messageUri, boolean callerIsSyncAdapter) {
        try {
            if (messageUri == null) {
                throw new Exception("Message messageUri is not specified");
            }
            Uri muri = Uri.parse(messageUri);
            int updateCount = MessageValue.markAsRead(context, muri, callerIsSyncAdapter);
            if (updateCount > 0) {
                requestSyncForUri(context, muri, updateCount);
            }
        } catch (Exception ex) {
            Logger2.errorWithCause(TAG, ex, "Failed modify message");
            throw sneakyThrow(new RemoteException("Failed to modify message"));
        }
    }

    /**
     * Unlike modifyMessage, a null URI is silently ignored. The sync count is fixed at 1 because
     * updateCategories reports only whether anything changed.
     */
    static void updateMessageLabels(Context context, String messageUri, List<String> categories) {
        if (messageUri != null) {
            try {
                Uri source = Uri.parse(messageUri);
                if (MessageValue.updateCategories(context, source, categories)) {
                    requestSyncForUri(context, source, 1);
                }
            } catch (Exception ex) {
                Logger2.errorWithCause(TAG, ex, "Failed to modify message");
                throw sneakyThrow(new RemoteException("Failed to modify message"));
            }
        }
    }

    /**
     * Updates each message's categories by its id-based URI, then the conversation's own
     * categories. One account-level sync (folder null) is requested if at least one message
     * changed.
     */
    static void modifyConversationLabels(Context context, String conversationUri, List<String> categories) {
        try {
            if (conversationUri == null) {
                return;
            }
            Uri source = Uri.parse(conversationUri);
            Iterator<MessageValue> localIterator = MessageValue.getMessagesForConversationUri(context, source, false).iterator();
            boolean requestSync = false;
            while (localIterator.hasNext()) {
                MessageValue message = localIterator.next();
                Uri messageUri = Uri.parse(MessageTable.messageUri + "/" + message.id);
                if (MessageValue.updateCategories(context, messageUri, categories)) {
                    requestSync = true;
                }
            }
            ConversationValue conversationValue = ConversationValue.findByEntityUri(context, conversationUri);
            conversationValue.setCategories(context, categories);
            if (requestSync) {
                requestSync(context, conversationValue.accountId, null, 1);
            }
        } catch (Exception ex) {
            Logger2.errorWithCause(TAG, ex, "Failed to modify conversation");
            throw sneakyThrow(new RemoteException("Failed to modify conversation"));
        }
    }

    /**
     * Any kind other than -1 is appended as delete_type. Kind 2 deletes without requesting a sync.
     * A delete that removes nothing sets code 1 when a result object was given; a null result
     * makes that silent.
     */
    static void deleteMessage(Context context, String messageUri, ServiceResult result, int deleteKind) {
        ContentResolver resolver = context.getContentResolver();
        Uri uri = Uri.parse(messageUri);
        if (deleteKind != -1) {
            uri = uri.buildUpon().appendQueryParameter("delete_type", String.valueOf(deleteKind)).build();
        }
        int count = resolver.delete(uri, null, null);
        Logger2.info(TAG, "Deleting message: %s returns: %d", new Object[]{uri, Integer.valueOf(count)});
        if (count > 0) {
            if (deleteKind != 2) {
                requestSyncForUri(context, uri, count);
            }
        } else if (result != null) {
            result.setResultCode(1);
            result.setMessage("No email found by ID");
        }
    }

    // Update the reply state of the referenced original message
    private void updateReplyState(ContentResolver resolver, MessageValue srcMessage) {
        // 0 means the message references no original, so there is nothing to update.
        long originalMessageId = MessageStore.getOriginalMsgId(srcMessage);
        if (originalMessageId != 0) {
            long flag;
            long state = srcMessage.getState();
            // The first matching bit wins, in this order: 0x20000000 gives 131072, 0x100000000
            // gives 262144, 0x40000000 gives 524288. A message with none of them leaves the
            // original untouched. The flag is set with a timestamp of when it was applied.
            if ((state & 0x20000000L) != 0) {
                flag = 131072L;
            } else if ((state & 0x100000000L) != 0) {
                flag = 262144L;
            } else if ((state & 0x40000000L) != 0) {
                flag = 524288L;
            } else {
                return;
            }
            Uri messageUri = SyncUriBuilder.buildIdUri(MessageTable.messageUri, originalMessageId,false);
            ContentValues updateValues = MessageValue.buildStateContentValues(flag, 0);
            updateValues.put("reply_state_timestamp", Long.valueOf(System.currentTimeMillis()));
            resolver.update(messageUri, updateValues, null, null);
        }
    }

    /**
     * The save argument receives isSend from finishSendOrSave. The original is deleted if it is a
     * signed draft, if its state has bit 4, or if it is a draft and this call sends. Example:
     * saving (isSend false) an unsigned draft without bit 4 keeps the original row.
     */
    private void deleteStaleDraft(ContentResolver resolver, MessageValue originalMsg, boolean save) {
        if (originalMsg != null) {
            boolean originalWasDraft = save && originalMsg.isDraft();
            if ((!SecureMessageUtils.isSigned(originalMsg.getState()) || !originalMsg.isDraft()) && (originalMsg.getState() & 4L) == 0) {
                if (!originalWasDraft) {
                    return;
                }
            }
            Uri originalUri = ContentUris.withAppendedId(MessageTable.messageUri, originalMsg.id);
            // Originals that have a server id are deleted with delete_type=4; local-only ones get
            // a plain delete.
            if (originalMsg.remoteId != null) {
                originalUri = originalUri.buildUpon().appendQueryParameter("delete_type", String.valueOf(4)).build();
            }
            resolver.delete(originalUri, null, null);
        }
    }

    /**
     * A sync-adapter caller sets 64 and clears 128; any other caller gets the reverse. This
     * matches the flagMessage and archiveMessage pair.
     */
    public static BatchOperation createReadStateOperation(Uri ConversationMessageUri, boolean callerIsSyncAdapter) {
        long setFlags = 64;
        long clearFlags = 128;
        if (!callerIsSyncAdapter) {
            setFlags = 128;
            clearFlags = 64;
        }
        return buildOperation(ConversationMessageUri, MessageValue.buildStateContentValues(setFlags, clearFlags), null, null, OperationType.UPDATE);
    }

    /**
     * Targets the conversation that contains the message, not the message itself. Mute sets bit
     * 2097152 and unmute writes 0 under the same mask. A null messageUri returns null.
     */
    public static BatchOperation createMuteOperation(Context context, Uri messageUri, boolean muted) {
        BatchOperation operation = null;
        if (messageUri != null) {
            Uri conversationUri = MessageValue.loadByUri(context,messageUri, false).conversationEntityUri;
            if (muted) {
                operation = createStateUpdateOperation(conversationUri, 2097152, 2097152);
            } else {
                operation = createStateUpdateOperation(conversationUri, 0, 2097152);
            }
        }
        return operation;
    }

    public static BatchOperation createSetFlagOperation(Uri messageUri) {
        return buildOperation(messageUri, MessageValue.buildStateContentValues(16384L, 0), null, null, OperationType.UPDATE);
    }

    public static BatchOperation createClearFlagOperation(Uri messageUri) {
        return buildOperation(messageUri, MessageValue.buildStateContentValues(0, 16384L), null, null, OperationType.UPDATE);
    }

    /**
     * The third argument is written to STATE_MASK, not EXCLUDE_MASK, so it limits which bits
     * setMask may change. Example: (0, 2097152) clears that one bit and leaves the rest.
     */
    public static BatchOperation createStateUpdateOperation(Uri conversationUri, long setMask, long excludeMask) {
        ContentValues updateValues = new ContentValues();
        updateValues.put("state", Long.valueOf(setMask));
        updateValues.put("STATE_MASK", Long.valueOf(excludeMask));
        return buildOperation(conversationUri, updateValues, null, null, OperationType.UPDATE);
    }

    /**
     * Immediate version of createMuteOperation. It passes a null result and callerIsSyncAdapter
     * false, so no error is reported and no sync is requested.
     */
    static void muteMessage(Context context, long folderId, String messageUri, boolean muted) {
        if (messageUri != null) {
            Uri conversationUri = MessageValue.loadByUri(context,Uri.parse(messageUri), false).conversationEntityUri;
            if (muted) {
                updateConversationState(context, folderId, conversationUri.toString(), null, 2097152, 2097152, false);
            } else {
                updateConversationState(context, folderId, conversationUri.toString(), null, 0, 2097152, false);
            }
        }
    }

    static void setMessageFlags(Context context, String messageUri, long flags, boolean callerIsSyncAdapter) {
        try {
            Uri uri = Uri.parse(messageUri);
            long clearFlags = 0;
            // Only sync-adapter calls clear bits. If flags include 64 or 128 (0xc0), every bit not
            // in flags is cleared. Otherwise every bit except 64, 128 and the given flags is
            // cleared, which leaves the 64/128 pair as stored. Example: flags 16384 from a sync
            // adapter clears everything but 64, 128 and 16384. Other callers only set bits.
            if ((flags & 0xc0L) != 0 && callerIsSyncAdapter) {
                clearFlags = ~flags;
            } else if (callerIsSyncAdapter) {
                clearFlags = ~(0xc0L | flags);
            }
            int count = MessageValue.updateStateFlags(context, uri, flags, clearFlags);
            if (count > 0) {
                requestSyncForUri(context, uri, count);
            }
        } catch (Exception ex) {
            Logger2.errorWithCause(TAG, ex, "Failed to set flags on email message", ex);
            throw sneakyThrow(new RemoteException("Failed to set flags on email message"));
        }
    }

    /**
     * The flags are passed as the bits to clear, with nothing set.
     */
    static void clearMessageFlags(Context context, String messageUri, long flags) {
        try {
            Uri uri = Uri.parse(messageUri);
            int count = MessageValue.updateStateFlags(context, uri, 0, flags);
            if (count > 0) {
                requestSyncForUri(context, uri, count);
            }
        } catch (Exception ex) {
            Logger2.errorWithCause(TAG, ex, "Failed to clear flags on email message");
            throw sneakyThrow(new RemoteException("Failed to clear flags on email message"));
        }
    }

    /**
     * Builds two inserts for the folder-attribute table: LastTimeFiled with the current time and
     * NumTimesFiled with the stored count plus 1. The count is read while the operations are
     * built, not when they are applied. With a null list the operations are built and dropped, but
     * getNumTimesFiled still runs its getOrCreate.
     */
    private static void addFolderAttributeOperations(Context context, long accountId, long folderId, List<BatchOperation> operations)  {
        Uri attrUri = FolderAttributeContract.folderAttributeUri;
        ContentProviderOperation.Builder lastFiledBuilder = ContentProviderOperation.newInsert(attrUri);
        lastFiledBuilder.withValue("account_id", accountId);
        lastFiledBuilder.withValue("folder_id", folderId);
        lastFiledBuilder.withValue("name", "LastTimeFiled");
        lastFiledBuilder.withValue("value", String.valueOf(System.currentTimeMillis()));
        BatchOperation lastFiledOperation = new BatchOperation(lastFiledBuilder.build());
        if (operations != null) {
            operations.add(lastFiledOperation);
        }

        ContentProviderOperation.Builder numFiledBuilder = ContentProviderOperation.newInsert(attrUri);
        numFiledBuilder.withValue("account_id", accountId);
        numFiledBuilder.withValue("folder_id", folderId);
        numFiledBuilder.withValue("name", "NumTimesFiled");
        long numTimesFiled = getNumTimesFiled(context, accountId, folderId) + 1L;
        numFiledBuilder.withValue("value", String.valueOf(numTimesFiled));
        BatchOperation numFiledOperation = new BatchOperation(numFiledBuilder.build());
        if (operations != null) {
            operations.add(numFiledOperation);
        }
    }

    /**
     * Same delete_type and kind rules as deleteMessage, but the sync is requested with requestSync
     * and a null folder, so there is no per-folder lookup after the delete.
     */
    static void deleteConversation(Context context, long folderId, String sourceUri, ServiceResult result, int deleteKind) {
        ContentResolver resolver = context.getContentResolver();
        Uri originalUri = Uri.parse(sourceUri);
        if (deleteKind != -1) {
            originalUri = originalUri.buildUpon().appendQueryParameter("delete_type", String.valueOf(deleteKind)).build();
        }
        int count = resolver.delete(originalUri, null, null);
        if (count > 0) {
            if (deleteKind != 2) {
                requestSync(context, folderId, null, count);
            }
        } else if (result != null) {
            result.setResultCode(1);
            result.setMessage("No conversation found by ID");
        }
    }

    /**
     * Only bits in excludeMask (written as STATE_MASK) can change, taking their values from
     * stateMask. A provider exception becomes a RemoteException. A count of 0 sets code 1 only
     * when a result was given, and a sync is requested only for callerIsSyncAdapter.
     */
    static void updateConversationState(Context context, long folderId, String conversationUri, ServiceResult result, long stateMask, long excludeMask, boolean callerIsSyncAdapter) {
        int count = 0;
        try {
            ContentResolver resolver = context.getContentResolver();
            ContentValues updateValues = new ContentValues();
            updateValues.put("state", Long.valueOf(stateMask));
            updateValues.put("STATE_MASK", Long.valueOf(excludeMask));
            updateValues.put("ACCOUNT_ID",Long.valueOf(folderId));
            count = resolver.update(Uri.parse(conversationUri), updateValues, null, null);
        } catch (Exception ex) {
            ex.printStackTrace();
            Logger2.errorWithCause(TAG, ex, "Failed to change conversation state");
            throw sneakyThrow(new RemoteException("Failed to change conversation state"));
        }
        if (count > 0) {
            if (callerIsSyncAdapter) {
                requestSync(context, folderId, null, count);
            }
        } else if (result != null) {
            result.setResultCode(1);
            result.setMessage("No conversation found by ID");
        }
    }

    /**
     * An unknown account stops here with only a log line. A folder id gives a folder sync bundle
     * carrying the count. Without a folder, the count is added as __messageUpdateCount__ only when
     * non-zero. Every request also gets force, do_not_retry and expedited. Example: (ctx, 3, null,
     * 0) sends only those three booleans.
     */
    static void requestSync(Context context, long accountId, Long folderId, int messageUpdateCount) {
        Account account = getAccount(context, accountId);
        if (account == null) {
            Logger2.error(TAG, "Unable to start sync, account %s is null", accountId);
            return;
        }
        boolean folderSync = folderId != null;
        Bundle extras = folderSync ? FolderUtils.createFolderSyncBundle(folderId,messageUpdateCount) : new Bundle();
        if (!folderSync && messageUpdateCount != 0) {
            extras.putInt("__messageUpdateCount__", messageUpdateCount);
        }
        extras.putBoolean("force", true);
        extras.putBoolean("do_not_retry", true);
        extras.putBoolean("expedited", true);
        String authority = MessageContract.authority;
        DozeAccountSyncHelper.requestSync(account, authority, extras, MessageStore.getSyncComponentName(authority), context);
        Logger2.info(TAG, "requestSync EmailProvider startSync %s, %s", Logger2.redact(TAG, account.name), extras.toString());
    }

    /**
     * Syncs the account and folder stored on the first row at uri. A null cursor or an empty
     * result requests nothing.
     */
    static void requestSyncForUri(Context context, Uri uri, int messageUpdateCount) {
        Cursor c = context.getContentResolver().query(uri, accountAndFolderColumns, null, null, null);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    long accountId = c.getLong(c.getColumnIndex("account_id"));
                    requestSync(context, accountId, c.getLong(c.getColumnIndex("folder_id")), messageUpdateCount);
                }
            } finally {
                c.close();
            }
        } else {
            Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.currentMethodName());
        }
    }

    /**
     * Maps an account row id to an android.accounts.Account built from its name and type columns.
     * Returns null when no row matches or the cursor is null.
     */
    private static Account getAccount(Context context, long messageAccountId) {
        Account result = null;
        Cursor cursor = context.getContentResolver().query(AccountsContract.accountsUri,
                new String[]{"name", "type"},
                "_id=" + messageAccountId, null, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    result = new Account(cursor.getString(0), cursor.getString(1));
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.currentMethodName());
        }
        return result;
    }

    /**
     * Readable label for the body-type codes used by downloadMessageBody: 0, 1 and 100. Any other
     * value gives "Unknown".
     */
    public static String getBodyTypeName(int bodyType) {
        String name = "Unknown";
        switch (bodyType) {
            case 0:
                return "HTML";
            case 1:
                return "Text";
            case 100:
                return "MIME";
            default:
                return name;
        }
    }

    /**
     * Returns -1 for a null URI or a last path segment that is not a number. finishSendOrSave
     * relies on this value for the secure-draft id and for onMessageStored.
     */
    public static long getMessageIdFromUri(Uri messageUri) {
        if (messageUri != null) {
            try {
                return ContentUris.parseId(messageUri);
            } catch (NumberFormatException e) {
                Logger2.error(TAG, "Could not find MessageID");
            }
        }
        return -1;
    }

    /**
     * Hook for subclasses, run on every send and save before the insert. It does nothing by
     * default. Throwing IllegalArgumentException marks the message as failing preprocessing.
     */
    protected void onPreprocess(MessageValue message) {
    }

    /**
     * On send a preprocess failure is rethrown, so sendOrSaveMessage aborts and the caller gets a
     * RemoteException. On save it only returns false, and finishSendOrSave then refuses to keep a
     * secure message.
     */
    private boolean preprocessMessage(MessageValue message, boolean isSend) {
        try {
            onPreprocess(message);
            return true;
        } catch (IllegalArgumentException e) {
            if (isSend) {
                Logger2.error(TAG, "Skip sending message due to preprocess error");
                throw new IllegalArgumentException("Skip send due to preprocess error");
            }
            return false;
        }
    }

    /**
     * Called after a successful insert with the new row's account id and the id parsed from its
     * URI (-1 if that parse fails). It does nothing by default.
     */
    protected void onMessageStored(long accountId, long messageId) {
    }

    /**
     * Makes a re-saved draft reuse the stored draft's id, URI and sync fields, so the insert
     * writes over that draft instead of adding one. The server id is kept only when the message
     * stays on the same account, because it belongs to the old account's server.
     */
    private static void copyDraftFields(long accountId, MessageValue message, MessageValue originalDraft) {
        Logger2.info(BuildFlags.TAG, "Re-saving a draft with id:%d", Long.valueOf(originalDraft.id));
        message.id = originalDraft.id;
        message.mimeType = originalDraft.mimeType;
        message.entityUri = originalDraft.entityUri;
        if (message.accountId != accountId) {
            message.remoteId = null;
        } else {
            message.remoteId = originalDraft.remoteId;
        }
        message.sync1 = originalDraft.sync1;
        message.sync2 = originalDraft.sync2;
        message.sync4 = originalDraft.sync4;
        message.sync5 = originalDraft.sync5;
    }

    private static void keepOriginalReference(ContentResolver resolver, MessageValue replyMessage, MessageValue originalMessage) {
        // An empty server id, or the value "1" (which resendMessage also clears before retrying),
        // means the original has no usable server reference.
        if (TextUtils.isEmpty(originalMessage.remoteId) || "1".equals(originalMessage.remoteId)) {
            Logger2.info(BuildFlags.TAG, "Not keeping the reference to original message %d - its server id is '%s'",
                    Long.valueOf(originalMessage.id), originalMessage.remoteId);
            return;
        }
        String folderServerId = getRemoteId(resolver, originalMessage);
        if (TextUtils.isEmpty(folderServerId)) {
            Logger2.info(BuildFlags.TAG, "Not keeping the reference to original message %d - it's missing folder server id",
                    Long.valueOf(originalMessage.id));
            return;
        }
        MessageStore.setOriginalMessageInfo(replyMessage, originalMessage.id, originalMessage.remoteId, folderServerId, originalMessage.sync5);
    }

    /**
     * Looks up remote_id of the folder that holds originalMessage. Returns null when the folder
     * row is missing or the cursor is null.
     */
    private static String getRemoteId(ContentResolver resolver, MessageValue originalMessage) {
        Cursor cursor = resolver.query(ContentUris.withAppendedId(FolderColumns.folderUri, originalMessage.getFolderId().longValue()),
                new String[]{"remote_id"},
                null, null, null);
        String str = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    str = cursor.getString(0);
                }
            } finally {
                cursor.close();
            }
        } else {
            Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.currentMethodName());
        }
        return str;
    }

    /**
     * sync1 is used first when it holds a number. Otherwise the reference stored by MessageStore
     * is used. sync1 is cleared in every case so it is never stored with the outgoing message.
     * Example: sync1 "42" loads message 42; sync1 "abc" falls back to getOriginalMsgId; 0 from
     * both returns null.
     */
    private static MessageValue findOriginalMessage(ContentResolver resolver, MessageValue messageValue) {
        long originalMessageId = 0;
        if (messageValue.sync1 != null) {
            try {
                originalMessageId = Long.parseLong(messageValue.sync1);
            } catch (NumberFormatException e) {
                // Not a message id; fall back to the reference stored in the message
                originalMessageId = 0;
            }
        }
        messageValue.sync1 = null;
        if (originalMessageId == 0) {
            originalMessageId = MessageStore.getOriginalMsgId(messageValue);
        }
        MessageValue originalMessage = null;
        if (originalMessageId != 0) {
            Logger2.info(BuildFlags.TAG, "Referenced original message id:%d", Long.valueOf(originalMessageId));
            Cursor c = resolver.query(ContentUris.withAppendedId(MessageTable.messageUri, originalMessageId),
                    MessageTable.fullMessageProjection,
                    null, null, null);
            if (c != null) {
                try {
                    if (c.moveToFirst()) {
                        originalMessage = new MessageValue(c);
                    }
                } finally {
                    c.close();
                }
            } else {
                Logger2.error(BuildFlags.TAG, "%s - null database cursor", Logger2.currentMethodName());
            }
        }
        return originalMessage;
    }

    /**
     * Treats the original in two ways. If it is a draft, the new message takes the draft's place:
     * a save reuses the draft's row, a send only logs. If it is not a draft, the new message is a
     * reply or forward and keeps a reference to it. Either way the outgoing message's error state
     * is cleared.
     */
    private static void prepareSavedMessage(ContentResolver resolver, long accountId, MessageValue replyMessage, boolean isSend, MessageValue originalMessage) {
        if (originalMessage.isDraft()) {
            if (isSend) {
                Logger2.info(BuildFlags.TAG, "Sending a draft with id:%d", Long.valueOf(originalMessage.id));
            } else {
                copyDraftFields(accountId, replyMessage, originalMessage);
            }
            // Only on the same account, sync3 comes from the draft. If the incoming sync3 is
            // packed, its two classification keys are carried into the draft's sync3, but only
            // when that is also packed; otherwise they are lost with a log line.
            if (accountId == replyMessage.accountId) {
                boolean preserveClassData = replyMessage.sync3 != null && ContentValueStore.isPackedString(replyMessage.sync3);
                if (preserveClassData) {
                    ContentValueStore store = new ContentValueStore(replyMessage.sync3);
                    String privacyAttr = store.getString("__CLASSIFICATION_PRIVACY_INDEX__");
                    String confAttr = store.getString("__CLASSIFICATION_CONFIDENTIALITY_INDEX__");
                    replyMessage.sync3 = originalMessage.sync3;
                    if (ContentValueStore.isPackedString(replyMessage.sync3)) {
                        ContentValueStore.Builder builder = new ContentValueStore.Builder(replyMessage.sync3);
                        builder.put("__CLASSIFICATION_PRIVACY_INDEX__", privacyAttr);
                        builder.put("__CLASSIFICATION_CONFIDENTIALITY_INDEX__", confAttr);
                        replyMessage.sync3 = builder.toString();
                    } else {
                        Logger2.info(BuildFlags.TAG, "mSyncData3 isn't a PackedString, so can't preserve Classification data,  id:%d", Long.valueOf(originalMessage.id));
                    }
                } else {
                    replyMessage.sync3 = originalMessage.sync3;
                }
                MessageStore.setDraftInfo(replyMessage, originalMessage.id, originalMessage.remoteId, getRemoteId(resolver, originalMessage));
            }
            // Carries two attributes from the draft: isHidden maps to bit 16384 and isPriority to
            // bit 512. The bits are only set here, never cleared.
            replyMessage.markStateSet(((originalMessage.isHidden() ? 16384L : 0L)) | (originalMessage.isPriority() ? 512L : 0L));
        } else {
            if (isSend) {
                Logger2.info(BuildFlags.TAG, "Sending reply/forward to a message with id:%d", Long.valueOf(originalMessage.id));
            } else {
                Logger2.info(BuildFlags.TAG, "Creating a new draft from message with id:%d", Long.valueOf(originalMessage.id));
            }
            keepOriginalReference(resolver, replyMessage, originalMessage);
        }
        MessageStore.clearErrorState(replyMessage);
    }

    /**
     * If the destination folder of the chosen type (3 for send, 2 for save) does not exist, null
     * is returned before anything is deleted or written.
     */
    protected String sendOrSaveMessage(Context context, long accountId, MessageValue replyMessage, boolean isSend) {
        try {
            ContentResolver resolver = context.getContentResolver();
            MessageValue origMessage = findOriginalMessage(resolver, replyMessage);
            if (origMessage != null) {
                prepareSavedMessage(resolver, accountId, replyMessage, isSend, origMessage);
            } else if (isSend) {
                Logger2.info(BuildFlags.TAG, "Sending a newly composed message");
            } else {
                Logger2.info(BuildFlags.TAG, "Saving a new draft");
            }
            boolean accountChanged = accountId != replyMessage.accountId;
            if (accountChanged) {
                Logger2.warn(TAG, "Account changed from " + replyMessage.accountId + " to " + accountId);
            }
            int saveType = resolveSaveMode(replyMessage, resolver, origMessage, isSend);
            long destFolderId = FolderUtils.getFolderIdByType(context, accountId, saveType,false);
            if (destFolderId == -1) {
                return null;
            }
            // When the account changes, the old row is deleted and id and URIs are reset, so the
            // message is inserted as a new row under the new account instead of updating the old
            // one.
            if (accountChanged && replyMessage.id != -1) {
                resolver.delete(ContentUris.withAppendedId(MessageTable.messageUri, replyMessage.id), null, null);
            }
            if (accountChanged) {
                replyMessage.id = -1;
                replyMessage.entityUri = null;
                replyMessage.conversationEntityUri = null;
            }
            replyMessage.setFolderId(destFolderId, saveType);
            replyMessage.setRead(true);
            replyMessage.timestamp = System.currentTimeMillis();
            replyMessage.accountId = accountId;
            return finishSendOrSave(context, accountId, replyMessage, isSend, resolver, origMessage);
        } catch (Exception ex) {
            Logger2.errorWithCause(TAG, ex, "Failed email send/save");
            throw sneakyThrow(new RemoteException("Can't send/save email"));
        }
    }

    /**
     * Sending always uses folder type 3. A save of a message that already has a row detaches it
     * into a new row in three cases: the row is gone, its state lacks bit 1, or it is a draft
     * whose original is signed. Detaching resets id, remote id, the first body id and the URI, and
     * marks it dirty. Example: an existing row with state 0 is saved as a new row.
     */
    private int resolveSaveMode(MessageValue replyMessage, ContentResolver resolver, MessageValue origMessage, boolean isSend) {
        int saveType;
        if (isSend) {
            saveType = 3;
        } else {
            saveType = 2;
            if (replyMessage.id != -1) {
                long state = getMessageState(resolver, ContentUris.withAppendedId(MessageTable.messageUri, replyMessage.id).toString());
                if (state == -1 || (state & 1) == 0 || (replyMessage.isDraft() && origMessage != null && SecureMessageUtils.isSigned(origMessage.getState()))) {
                    replyMessage.id = -1;
                    replyMessage.remoteId = null;
                    replyMessage.dirty = true;
                    if (replyMessage.getBodies().size() > 0) {
                        replyMessage.getBodies().get(0).id = -1;
                    }
                    replyMessage.entityUri = null;
                }
            }
        }
        return saveType;
    }

    /**
     * A send sets bit 4 and gives the message a message id if sync5 is empty, both before
     * preprocessing so the hook sees them. A false preprocess result can come only from a save,
     * because a send throws instead.
     */
    private String finishSendOrSave(Context context, long accountId, MessageValue replyMessage, boolean isSend, ContentResolver resolver, MessageValue origMessage) {
        if (isSend) {
            replyMessage.markStateSet(4L);
            if (replyMessage.sync5 == null) {
                replyMessage.sync5 = MessageStore.generateMessageIdForSender(replyMessage);
            }
        }
        boolean purgeDraft = preprocessMessage(replyMessage, isSend);
        Uri uri = MessageStore.insertMessage(context, replyMessage);
        String uriString = null;
        if (uri != null) {
            // A secure draft needs its new row id before saveSecureInfo can store its data. A
            // failure there is logged but does not stop the save.
            if (replyMessage.isDraft() && SecureMessageUtils.isSecureMessage(replyMessage)) {
                replyMessage.id = getMessageIdFromUri(uri);
                if (!SecureMessageUtils.saveSecureInfo(context, replyMessage)) {
                    Logger2.error(TAG, "Error %s draft message: %s", isSend ? "Sending" : "Saving", uri.toString());
                }
            }
            if (!purgeDraft && SecureMessageUtils.isSecureMessage(replyMessage)) {
                Logger2.error(TAG, "Skip %s message: %s due to preprocess error", isSend ? "sending" : "saving", uri.toString());
                throw new IllegalArgumentException("Skip send due to preprocess error");
            }
            uriString = uri.toString();
            onMessageStored(accountId, getMessageIdFromUri(uri));
            // Runs only after a successful insert, so the original is never removed when storing
            // the new message failed.
            deleteStaleDraft(resolver, origMessage, isSend);
            if (isSend) {
                updateReplyState(resolver, replyMessage);
            }
            logSendOrSave(isSend, uriString);
        }
        // Runs even when the insert returned null. dispatchRequest then skips the sync but may
        // still take its send branch.
        dispatchRequest(context, accountId, replyMessage, isSend, uriString);
        return uriString;
    }

    protected void logSendOrSave(boolean isSend, String newUri) {
        Logger2.info(TAG, "%s message: %s", isSend ? "Sending" : "Saving", newUri);
    }

    /**
     * Compares the account's protocol, ignoring case, with two account-type strings from
     * resources. A send on one of those protocols while connected calls emptyTrash on that
     * service. Anything else that was stored gets a sync of the message's folder with count 0. An
     * unknown account stops with a log line.
     */
    private void dispatchRequest(Context context, long accountId, MessageValue replyMessage, boolean isSend, String newUri) {
        String googleMailType = context.getString(ResourceIds.account_manager_type_googlemail);
        String hotmailType = context.getString(ResourceIds.account_manager_type_exchange2010);
        String accountProtocol = getAccountProtocol(context, accountId);
        if (accountProtocol == null) {
            Logger2.error(BuildFlags.TAG, "Unable to dispatch request, protocol is null");
            return;
        }
        if (isSend && (accountProtocol.equalsIgnoreCase(googleMailType) || accountProtocol.equalsIgnoreCase(hotmailType))
                && AccountSettings.isConnected(context)) {
            ExpiringCache service = EmailServiceUtils.getService(context.getApplicationContext(), accountProtocol);
            service.emptyTrash(accountId);
        } else if (newUri != null) {
            requestSync(context, accountId, replyMessage.getFolderId(), 0);
        }
    }

    /**
     * Accepts either a URI (any "/" present), whose last segment is parsed, or a bare number.
     * Examples: ".../attachments/17" and "17" both give 17; "abc" gives -1, which both download
     * methods treat as "do nothing".
     */
    protected long parseAttachmentId(String attachment) {
        long j = -1;
        try {
            if (attachment.contains("/")) {
                j = ContentUris.parseId(Uri.parse(attachment));
            } else {
                j = Long.parseLong(attachment);
            }
        } catch (NumberFormatException ex) {
            Logger2.errorWithCause(TAG, ex, "getAttachmentId: failed to parse attachment id from %s", attachment);
        }
        return j;
    }

    private boolean updateAttachmentSizes(long messageId, ServiceResult result) {
        return AttachmentUtils.updateAttachmentSizes(this, messageId);
    }

    /**
     * Always reports code 0, whatever AttachmentUtils returns.
     */
    private long getAttachmentModifiedTime(Uri fileUri, ServiceResult result) {
        result.setResultCode(0);
        return AttachmentUtils.getFileLastModified(this, fileUri);
    }

    /**
     * The attachment has an empty event id. It is inserted only if caching succeeds, and the
     * loaded file is saved before the row is inserted. Success returns the new row's last path
     * segment with code 0; any failure returns null with code 2.
     */
    private String addCalendarAttachment(long accountId, String messageId, Uri fileUri, ServiceResult result) {
        Uri newAttachmentUri = null;
        EventAttachment attachment = new EventAttachment();
        attachment.accountId = accountId;
        attachment.uri = fileUri.toString();
        attachment.name = messageId;
        attachment.mimeType = AttachmentUtilities.getMimeType(this, fileUri);
        attachment.eventId = "";
        if (AttachmentUtils.cacheAttachment(this, attachment)) {
            AttachmentUtils.loadAndSaveAttachment(this, null, attachment);
            Uri baseUri = attachment.getBaseUri();
            newAttachmentUri = getContentResolver().insert(baseUri, attachment.toContentValues(true));
        }
        if (newAttachmentUri != null) {
            result.setResultCode(0);
            return newAttachmentUri.getLastPathSegment();
        }
        result.setResultCode(2);
        return null;
    }

    @Deprecated
    private MessageValue convertStringToMessageValue(String inputString, ServiceResult result) {
        return MimeMessageImporter.convertContent(getApplicationContext(), inputString, result);
    }

    private Bundle convertBundleToMessageValue(Bundle inputStream, ServiceResult result) {
        return MimeMessageImporter.convertUriRequest(getApplicationContext(), inputStream, result);
    }

    /**
     * folderId is used as the accounts-table id for the sync target. The message id comes from the
     * URI's last segment; a null or non-numeric URI becomes a RemoteException before any sync is
     * requested.
     */
    private void downloadMessageBody(long folderId, String messageUri, int bodyType, ServiceResult result) {
        Account account = getAccount(this, folderId);
        Bundle extras = new Bundle();
        extras.putBoolean("__MESSAGE_BODY_DOWNLOAD__", true);
        extras.putInt("__MESSAGE_BODY_TYPE__", bodyType);
        extras.putBoolean("force", true);
        extras.putBoolean("do_not_retry", true);
        extras.putBoolean("expedited", true);
        try {
            extras.putLong("__MESSAGE_ID__", ContentUris.parseId(Uri.parse(messageUri)));
        } catch (NullPointerException | NumberFormatException e) {
            Logger2.errorWithCause(EmailMessagingService.TAG, e, "Unable to parse message id from entity uri");
            throw sneakyThrow(new RemoteException("Unable to parse message id from entity uri"));
        }
        String authority = MessageContract.authority;
        DozeAccountSyncHelper.requestSync(account,authority,extras, MessageStore.getSyncComponentName(authority),getApplicationContext());
    }

    /**
     * An id that cannot be parsed (-1) is ignored without touching the result.
     */
    private void downloadAttachment(long folderId, String attachmentId, int notificationId, ServiceResult result) {
        long id = parseAttachmentId(attachmentId);
        if (id != -1) {
            AttachmentDownloadService.attachmentChanged(this, id, notificationId);
        }
    }

    private void cancelDownloadAttachment(long folderId, String attachmentId, int notificationId, ServiceResult result) {
        long id = parseAttachmentId(attachmentId);
        if (id != -1) {
            AttachmentDownloadService.attachmentDownloadCanceled(this, id, notificationId);
        }
    }

    @Override
    public void onCreate() {
        Logger2.info(TAG, "Creating EmailMessagingService ...");
        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // When the permission check does not report all permissions granted, null is returned, so
        // the client gets no binder and none of the operations above can be reached.
        Logger2.info(TAG, "onBind start");
        if (!ConciergeManager.getInstance().checkPermissionsAsync(this).isGranted()) {
            Logger2.warn(TAG, "EmailMessagingService missing BBCI essential permissions, skipping");
            return null;
        }
        return new ServiceBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Purges stale import data held by MimeMessageImporter before the unbind completes.
        Logger2.info(TAG, "onUnbind ");
        MimeMessageImporter.purgeStaleData(getApplicationContext());
        return super.onUnbind(intent);
    }

    /**
     * Retries a stored message through the normal send path. A server id of "1" is cleared in the
     * provider, and a packed sync3 has its error state cleared. A signed message keeps its row id.
     * Any other message with a row moves its old id into sync1, which findOriginalMessage then
     * uses to find and possibly delete that row. Errors, including the RemoteException from
     * sendOrSaveMessage, are only logged.
     */
    void resendMessage(Context context, String messageUri) {
        try {
            Uri retryMessage = Uri.parse(messageUri);
            MessageValue message = MessageValue.loadByUri(context, retryMessage, true);
            message.refreshContacts(context);
            message.refreshAttachments(context);
            message.refreshBodies(context);
            if ("1".equals(message.remoteId)) {
                ContentValues values = new ContentValues(1);
                values.put("remote_id", (String) null);
                context.getContentResolver().update(retryMessage, values, null, null);
                Logger2.info(TAG, "Removing 'failed send remoteId' from message %d", message.id);
            }
            if (ContentValueStore.isPackedString(message.sync3)) {
                if (Logger2.isLoggable(TAG, 3)) {
                    Logger2.debug(TAG, "Sending previously failed email %d had %d previous errors was scheduled to retry in %d ms", Long.valueOf(message.id));
                    ContentValueStore store = new ContentValueStore(message.sync3);
                    int nErrorCount = store.getInt("__ERROR_COUNT__", -1);
                    long nRetryTime = store.getLong("__NEXT_RETRY_TIME__", 0L) - System.currentTimeMillis();
                    Logger2.debug(TAG, "Sending previously failed email %d had %d previous errors was scheduled to retry in %d ms", Long.valueOf(message.id), Integer.valueOf(nErrorCount), Long.valueOf(nRetryTime));
                } else {
                    Logger2.info(TAG, "Sending previously failed email %d", message.id);
                }
                MessageStore.clearErrorState(message);
            }
            if (SecureMessageUtils.isSigned(message.getState())) {
                Logger2.info(TAG, "Sending previously failed secure email %d", message.id);
                message.remoteId = null;
            } else if (message.id != -1) {
                Logger2.info(TAG, "Sending previously existing message %d", message.id);
                message.remoteId = null;
                message.sync1 = String.valueOf(message.id);
                message.id = -1;
                message.entityUri = null;
            }
            sendOrSaveMessage(context, message.accountId, message, true);
        } catch (Exception ex) {
            Logger2.errorWithCause(TAG, ex, "Failed email send");
        }
    }

}
