/*
 * Settles server answers for local mail message changes by building updates and deletes against
 * the message table. A successful add stores the server's remote_id, and a successful update
 * copies syncVersion into sync1 and clears dirty. Both go through buildEmailOperations, which also
 * records attachment remote ids and the conversation server id. Attachment ids are merged into a
 * pipe-joined list under __ATTACHMENTS__ in the store read from item.label, and the rewritten
 * store goes to the sync3 column. With imapAppend true, an item whose syncVersion has bit 0x1
 * gains bit 0x20 in its state and triggers a too-large notice. Statuses 6, 7 and 8 are handled
 * here, and the rest go to the base class.
 */
package eas.sync;

import android.content.ContentProviderOperation;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import app.galsarel.provider.MessageContract;
import app.common.ContentValueStore;
import app.common.Logger2;
import app.notification4.AccountNotifier;

import com.garrobex.eas.service.syncadapter.EmailSyncAdapterService;
import com.garrobex.message.service.MessageValue;

import crypto.BatchOperation;

import folder.util.SyncUriBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import message.MessageDetails;

public class EmailSyncHandler extends SyncHandler {
    public EmailSyncHandler() {
        super("Email");
    }

    /**
     * Used for status 8. Only dirty is reset to 0, leaving state, sync1 and remote ids as they
     * are.
     */
    private ArrayList<BatchOperation> buildClearDirty(SyncItem item) {
        ContentValues values = new ContentValues(1);
        values.put("dirty", 0);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(SyncUriBuilder.buildIdUri(MessageContract.MessageTable.CONTENT_URI, item.localId, true));
        builder.withValues(values);
        return new ArrayList<>(Arrays.asList(new BatchOperation(builder)));
    }

    /**
     * First queues one remote_id update per attachment in the server's answer whose content id
     * maps to a local attachment id in item.longValues. The message update comes last. For
     * example, a result mapping content id "a" to remote id "r1", with longValues mapping "a" to
     * 5, yields an update of attachment row 5 and then the message update. Every returned remote
     * id, matched or not, still goes to updateAttachments.
     */
    private ArrayList<BatchOperation> buildEmailOperations(SyncItem item, MeetingResponseResult result, ContentValues values) {
        ArrayList<BatchOperation> operations = new ArrayList<>();
        ArrayList<String> attachmentRemoteIds = new ArrayList<>();

        if ((result != null) && (item.longValues != null) && (result.attachmentRemoteIds != null)) {
            for (Map.Entry<String, String> idSet : result.attachmentRemoteIds.entrySet()) {
                String contentId = idSet.getKey();
                String remoteId = idSet.getValue();
                attachmentRemoteIds.add(remoteId);
                Long localId = item.longValues.get(contentId);
                if (localId != null) {
                    operations.add(buildRemoteIdUpdate(localId, remoteId));
                }
            }
        }

        // The column is only put when the server sent a non-empty id, so an empty answer leaves
        // the stored conversation id unchanged.
        if ((result != null) && !TextUtils.isEmpty(result.conversationServerId)) {
            values.put("conversation_server_id", result.conversationServerId);
        }

        // This may put sync3 into values, so it has to run before the message update is built from
        // them.
        updateAttachments(attachmentRemoteIds, item.pendingKeys, item.label, values);
        operations.add(buildUpdateMessage(item.localId, values));
        return operations;
    }

    private BatchOperation buildUpdateMessage(long localId, ContentValues values) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(SyncUriBuilder.buildIdUri(MessageContract.MessageTable.CONTENT_URI, localId, true));
        builder.withValues(values);
        return new BatchOperation(builder.build());
    }

    // After an attempted add, set state bit 0x20 and notify about the message.
    private void markStateSent(SyncItem item, ContentValues values) {
        // The base class sets bit 0x1 on a failed add when the overall response status was 2. Only
        // then is 0x20 added, the state written, and the notice sent. For example, syncVersion 0x1
        // becomes 0x21 (33). item.syncVersion itself changes, so the sync1 value buildUpdate
        // writes afterwards includes the new bit.
        if ((item.syncVersion & 1L) > 0) {
            item.syncVersion = item.syncVersion | 0x20L;
            values.put("state", item.syncVersion);
            Context context = EmailSyncAdapterService.getContext();
            // Without a context the new state is still written, but no notice is raised.
            if (context != null) {
                MessageValue msg = MessageValue.loadById(context, item.localId, false);
                AccountNotifier.getInstance(context).notifyMessageTooLarge(msg);
            }
        }
    }

    private void logSyncStatus(MeetingResponseResult result) {
        Logger2.debug("EAS", "processFailedOperation: Sync status %d response (clientId %s)", result.status, result.clientId);
    }

    /**
     * Used for status 7. Bit 0x40 wins over 0x80, which wins over 0x4000, and each case passes its
     * own fixed pair to buildStateContentValues. With none of the three bits set, null is
     * returned, and processFailedOperation returns that null without asking the base class.
     */
    private ArrayList<BatchOperation> buildFlagUpdate(SyncItem item) {
        ContentValues values = null;

        if ((item.syncVersion & 0x40L) != 0) {
            values = MessageValue.buildStateContentValues(128L, 0L);
        } else if ((item.syncVersion & 0x80L) != 0) {
            values = MessageValue.buildStateContentValues(64L, 0L);
        } else if ((item.syncVersion & 0x4000L) != 0) {
            values = MessageValue.buildStateContentValues(0L, 16384L);
        }

        if (values == null) {
            return null;
        }

        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(SyncUriBuilder.buildIdUri(MessageContract.MessageTable.CONTENT_URI, item.localId, true));
        builder.withValues(values);
        return new ArrayList<>(Arrays.asList(new BatchOperation(builder)));
    }

    /**
     * Targets the attachment row by its local id with a plain ContentUris id URI, not
     * SyncUriBuilder, and writes the server's remote id into it.
     */
    private BatchOperation buildRemoteIdUpdate(long localId, String remoteId) {
        ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(ContentUris.withAppendedId(MessageContract.AttachmentTable.CONTENT_URI, localId));
        ContentValues values = new ContentValues(1);
        values.put("remote_id", remoteId);
        builder.withValues(values);
        return new BatchOperation(builder.build());
    }

    /**
     * Starts from the ids already stored under __ATTACHMENTS__ in the store parsed from label. It
     * removes each id in removedAttachmentRemoteIds (item.pendingKeys at the caller), then adds
     * the ids the server just returned. For example, stored ids a and b, removed [b] and new [c]
     * give the set {a, c}, joined as "a|c" or "c|a", since a HashSet keeps no order.
     */
    private void updateAttachments(ArrayList<String> attachmentRemoteIds, ArrayList<String> removedAttachmentRemoteIds, String label, ContentValues values) {
        HashSet<String> remoteIds = new HashSet<>();
        ContentValueStore valueStore = new ContentValueStore(label);
        String originalAttachmentIds = valueStore.getValue("__ATTACHMENTS__");

        // When nothing is stored and the server returned no ids, sync3 is not put into values, so
        // that column is not touched.
        if (TextUtils.isEmpty(originalAttachmentIds) && ((attachmentRemoteIds == null) || attachmentRemoteIds.isEmpty())) {
            // If there's no attachments, don't bother
            return;
        }

        if (!TextUtils.isEmpty(originalAttachmentIds)) {
            Collections.addAll(remoteIds, MessageDetails.SEPARATOR_PATTERN.split(originalAttachmentIds));
        }

        // Delete attachments from the list.
        if ((removedAttachmentRemoteIds != null) && !removedAttachmentRemoteIds.isEmpty()) {
            for (String remoteId : removedAttachmentRemoteIds) {
                remoteIds.remove(remoteId);
            }
        }

        if ((attachmentRemoteIds != null) && !attachmentRemoteIds.isEmpty()) {
            // Add the new attachments to the list
            Collections.addAll(remoteIds, attachmentRemoteIds.toArray(new String[attachmentRemoteIds.size()]));
        }

        // The builder starts from the existing store's text, and only __ATTACHMENTS__ is set here.
        // An empty set stores null for the key rather than an empty string.
        ContentValueStore.Builder storeBuilder = new ContentValueStore.Builder(valueStore.toString());
        String newAttachmentIds = TextUtils.join("|", remoteIds);
        if (TextUtils.isEmpty(newAttachmentIds)) {
            storeBuilder.setValue("__ATTACHMENTS__", null);
        } else {
            storeBuilder.setValue("__ATTACHMENTS__", newAttachmentIds);
        }

        values.put("sync3", storeBuilder.toString());
    }

    @Override
    protected ArrayList<BatchOperation> buildAdd(SyncItem added, MeetingResponseResult result, String authority, long folderId, boolean imapAppend) {
        ContentValues values = new ContentValues(3);
        // processFailedOperation passes true for a status 6 add, while buildAddOperations passes
        // false on the success path.
        if (imapAppend) {
            markStateSent(added, values);
        }

        // Unlike buildUpdate, this puts remote_id but neither dirty nor sync1.
        values.put("remote_id", result.serverId);
        return buildEmailOperations(added, result, values);
    }

    @Override
    protected BatchOperation buildDelete(SyncItem deleted, String authority) {
        // The base class calls this for each pending delete with a non-negative localId, whatever
        // the server answered.
        Uri uri = SyncUriBuilder.buildIdUri(MessageContract.MessageTable.CONTENT_URI, deleted.localId, true);
        ContentProviderOperation.Builder builder = ContentProviderOperation.newDelete(uri);
        return new BatchOperation(builder);
    }

    @Override
    protected ArrayList<BatchOperation> buildUpdate(SyncItem user, MeetingResponseResult result, String authority, boolean imapAppend) {
        // With the null result the base class passes for unanswered updates, attachment and
        // conversation handling are skipped, but sync3 is still rewritten when ids are stored.
        ContentValues values = new ContentValues(4);
        if (imapAppend) {
            markStateSent(user, values);
        }

        // Stored as a decimal string, after any 0x20 bit from markStateSent.
        values.put("sync1", String.valueOf(user.syncVersion));
        values.put("dirty", 0);
        return buildEmailOperations(user, result, values);
    }

    @Override
    protected ArrayList<BatchOperation> processFailedOperation(SyncItem item,
                                                               MeetingResponseResult result,
                                                               String authority,
                                                               OperationType operationType) {
        if (result == null) {
            // No error to process
            return null;
        }

        logSyncStatus(result);

        if (item != null) {
            // Status 6 reuses the success builders with imapAppend true, so the row is settled as
            // if the change went through and markStateSent may flag it.
            if (result.status == 6) {
                if (item.localId >= 0) {
                    Logger2.debug("EAS", "processFailedOperation: Stop trying to sync local change because of status 6 response (clientId %s)", result.clientId);

                    // Mark sent and do not try again anymore.
                    if (operationType == OperationType.ADD) {
                        // Mark sent for Add operation
                        return buildAdd(item, result, authority, -1, true);
                    } else if (operationType == OperationType.UPDATE) {
                        // Mark sent for update operation.
                        return buildUpdate(item, result, authority, true);
                    } else {
                        Logger2.debug("EAS", "processFailedOperation: Unexpected operationType %s", (operationType == null ? "null" : operationType.toString()));
                    }
                }
            } else if (result.status == 7) {
                // Status 7: reset the pending flag state
                return buildFlagUpdate(item);
            } else if (result.status == 8) {
                // Status 8: just clear the dirty flag
                return buildClearDirty(item);
            }
        }

        // Reached for a null item, for a negative localId under status 6, for an unexpected
        // operation type, or for any status other than 6, 7 or 8.
        return super.processFailedOperation(item, result, authority, operationType);
    }
}
