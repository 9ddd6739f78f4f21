/*
 * Handles email commands delivered to an intent service and routes them by action: single-item
 * commands, multi-select batches, bulk "prior" commands, and an account read-receipt setting.
 * Single items go straight to EmailMessagingService static calls. Batch and prior paths instead
 * build BatchOperation lists grouped per account in AccountBatch objects, run them through
 * BatchExecutor against the message provider authority, and then request a sync for each
 * PendingTarget. Prior commands either query items older than a header date and batch them, or,
 * when a cross-account query and account ids are supplied, run one direct provider delete or
 * update.
 */
package com.garrobex.email.service;

import android.annotation.SuppressLint;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import account.AccountAttributeHelper;

import app.common.BitmaskUtils;
import app.common.Logger2;

import app.galsarel.provider.MessageContract;
import app.device2.BuildFlags;

import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.folder.service.FolderValue;
import com.garrobex.menu.MenuItemDetails;
import com.garrobex.message.service.AccountAttributeValue;
import com.garrobex.pimbase.service.PimIntentServiceBase;

import crypto.BatchExecutor;
import crypto.BatchOperation;

import util.ResultPair;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EmailIntentService extends PimIntentServiceBase {

    /**
     * Only message/# and conversations/# under the message provider authority are accepted. The
     * codes 0 and 1 are registered, but callers only compare the result against NO_MATCH, so which
     * of the two paths matched is never used.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    public EmailIntentService() {
        super(EmailIntentService.class);
    }

    static {
        // For example, <authority>/message/42 matches, but <authority>/message/abc does not,
        // because # matches a numeric segment only.
        uriMatcher.addURI(MessageContract.AUTHORITY, "message/#", 0);
        uriMatcher.addURI(MessageContract.AUTHORITY, "conversations/#", 1);
    }

    // Intent batches
    @SuppressLint("useSparseArrays")
    private Map<Long, AccountBatch> groupIntentsByAccount(String action, ArrayList<Intent> items) {
        // Turns the intents built by readPriorIntents into per-account batches. Each intent needs
        // both data and a type. Conversation types go to buildConversationOp, email and meeting
        // message types go to buildMessageOp, and any other type adds nothing and logs nothing.
        Map<Long, AccountBatch> batches = new HashMap<>();

        for (Intent intent : items) {
            String type = intent.getType();
            Uri uri = intent.getData();

            if (uri == null || type == null) {
                Logger2.warn(Logger2.TAG, "Unrecognized uri/mimetype skipping");
                continue;
            }

            // A missing account_id extra becomes -1, which addToBatch rejects with an error log,
            // so that item is dropped instead of being grouped.
            Long accountId = intent.getLongExtra("account_id", -1);

            ResultPair<BatchOperation, PendingTarget> itemBatch = null;
            if (type.equals("vnd.android.cursor.item/vnd.bb.email-conversation")) {
                itemBatch = buildConversationOp(action, uri);
            } else if (type.equals("vnd.android.cursor.item/vnd.bb.email-message")
                    || type.equals("vnd.android.cursor.item/vnd.bb.meeting-message")) {
                itemBatch = buildMessageOp(action, uri);
            }

            // The builders return null for unrecognized actions, and only non-null pairs reach
            // addToBatch.
            if (itemBatch != null)
                addToBatch(action, accountId, itemBatch.first, batches, itemBatch.second);
        }

        return batches;
    }

    /**
     * Records what to sync after a batch has been applied. If isMessage is true, the sync is
     * requested by item uri; otherwise it is requested by account plus folderId, and folderId is
     * null except on the filing paths.
     */
    private class PendingTarget {
        private Uri uri;
        private Long folderId;
        private boolean isMessage = false;

        /**
         * This constructor leaves isMessage false, so targets built with it always take the
         * account/folder sync path.
         */
        PendingTarget(Uri uri, Long folderId) {
            this.uri = uri;
            this.folderId = folderId;
        }

        PendingTarget(Uri uri, Long folderId, boolean isMessage) {
            this.uri = uri;
            this.folderId = folderId;
            this.isMessage = isMessage;
        }

        Uri getUri() {
            return uri;
        }

        Long getFolderId() {
            return folderId;
        }

        boolean isMessage() {
            return isMessage;
        }
    }

    /**
     * Groups the operations and sync targets for one account so that the whole group runs as a
     * single BatchExecutor call. The two lists are not index-aligned: in parseBatchIntent one
     * target can stand for several operations.
     */
    private class AccountBatch {
        private Long accountId;
        private ArrayList<BatchOperation> items;
        private ArrayList<PendingTarget> targets;

        AccountBatch(Long accountId, ArrayList<BatchOperation> items, ArrayList<PendingTarget> targets) {
            this.accountId = accountId;
            this.items = items;
            this.targets = targets;
        }

        Long getAccountId() {
            return accountId;
        }

        ArrayList<BatchOperation> getItems() {
            return items;
        }

        ArrayList<PendingTarget> getTargets() {
            return targets;
        }
    }
    /**
     * Appends one operation and its target under the accountId key, creating the lists on first
     * use. Null operations are dropped silently, and an accountId of -1 only logs an error.
     * Example: three intents for account 5 and one for account 7 yield two batches, holding 3 and
     * 1 operations.
     */
    private void addToBatch(String action, Long accountId, BatchOperation item, Map<Long, AccountBatch> batches, PendingTarget target) {
        if (accountId != -1) {
            if (item != null) {
                if (batches.containsKey(accountId)) {
                    batches.get(accountId).getItems().add(item);
                    batches.get(accountId).getTargets().add(target);
                } else {
                    // The singletonList result is immutable, so it is wrapped in a new ArrayList;
                    // later add calls on it would otherwise throw UnsupportedOperationException.
                    ArrayList<BatchOperation> batchItems = new ArrayList<>(Collections.singletonList(item));
                    ArrayList<PendingTarget> batchTargets = new ArrayList<>(Collections.singletonList(target));
                    AccountBatch batch = new AccountBatch(accountId, batchItems, batchTargets);
                    batches.put(accountId, batch);
                }
            }
        } else {
            Logger2.error(Logger2.TAG, "EmailIntentService accountId is not defined when parsing prior intent " + action);
        }
    }

    /**
     * Runs one BatchExecutor call per account. Syncs are requested only when that call returns a
     * non-null, non-empty result. Because the try block wraps the whole loop, an exception for one
     * account also skips every account after it, and the exception is only logged.
     */
    private void applyBatch(Map<Long, AccountBatch> batches) {
        try {
            for (AccountBatch ab : batches.values()) {
                ContentProviderResult[] result = BatchExecutor.execute(getContentResolver(), MessageContract.AUTHORITY, ab.getItems());
                if (result != null && result.length > 0) {
                    for (PendingTarget pt : ab.getTargets()) {
                        if (pt.isMessage()) {
                            // Message targets sync by uri; the others sync the batch's account
                            // together with the target's folder id.
                            EmailMessagingService.requestSyncForUri(this, pt.getUri(), 1);
                        } else {
                            EmailMessagingService.requestSync(this, ab.getAccountId(), pt.getFolderId(), 1);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            Logger2.logException(BuildFlags.TAG, ex, ex.getMessage());
        }
    }

    /**
     * Same flow as applyBatch, used for prior commands. The difference is that a failure is only
     * printed as a stack trace, and deletes skip the sync step.
     */
    private void deliverPriorResults(String action, Map<Long, AccountBatch> batches) {
        try {
            for (AccountBatch ab : batches.values()) {
                ContentProviderResult[] result = BatchExecutor.execute(getContentResolver(), MessageContract.AUTHORITY, ab.getItems());
                // For DELETE_PRIOR the operations still run, but no sync is requested afterwards.
                if (result != null && result.length > 0 && !TextUtils.equals(action, "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE_PRIOR")) {
                    for (PendingTarget pt : ab.getTargets()) {
                        if (pt.isMessage()) {
                            EmailMessagingService.requestSyncForUri(this, pt.getUri(), 1);
                        } else {
                            EmailMessagingService.requestSync(this, ab.getAccountId(), pt.getFolderId(), 1);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns true only for a non-null uri that uriMatcher recognizes; in every other case it logs
     * the reason and returns false.
     */
    private boolean isHandledUri(Uri uri) {
        if (uri == null) {
            Logger2.warn(Logger2.TAG, "EmailIntentService No URI specified");
        } else if (uriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            Logger2.warn(Logger2.TAG, "EmailIntentService URI not handled: %s", uri);
        } else {
            return true;
        }

        return false;
    }

    /**
     * The runtime permission check runs before anything else. The multi-select, prior and receipt
     * actions are dispatched by action alone. Every other action counts as a single-item command
     * and needs a uri that isHandledUri accepts.
     */
    @Override
    protected void onHandleIntentImpl(final Intent intent) {
        if (!checkRuntimePermissions(intent)) {
            Logger2.warn(Logger2.TAG, "EmailIntentService missing BBCI essential permissions, skipping");
            return;
        }
        // These three special actions skip the uri check here. The batch path checks each item's
        // uri itself, while the prior and receipt paths never read the intent's data.
        if ("com.garrobex.intent.action.PIM_BATCH_MULTISELECT_ACTION".equals(intent.getAction())) {
            parseBatchIntent(intent);
        } else if ("com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_PRIOR_READ".equals(intent.getAction()) || "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE_PRIOR".equals(intent.getAction())) {
            parsePriorIntent(intent);
        } else if ("com.garrobex.intent.action.PIM_ACTION_ACCOUNT_UPDATE_RECEIPTS_RESPOND".equals(intent.getAction())) {
            updateReadReceipts(intent);
        } else {
            String action = intent.getAction();
            String type = intent.getType();
            Uri uri = intent.getData();

            if (!isHandledUri(uri)) {
                return;
            }

            parseSingleIntent(intent, action, type, uri);
        }
    }

    /**
     * Works out the delete type and account id, then dispatches on the mime type. The conversation
     * type goes to handleConversationIntent; every other type, including null, goes to
     * handleMessageIntent. Any exception thrown by the handlers is caught and logged as a warning.
     */
    private void parseSingleIntent(Intent intent, String action, String type, Uri uri) {
        Logger2.info(Logger2.TAG, "EmailIntentService parseSingleIntent %s", intent);
        try {
            String messageUri = uri.toString();
            Bundle extras = intent.getExtras();

            boolean is_local_delete = (extras != null) && extras.getBoolean("is_local_delete", false);
            // Example: is_local_delete set to true gives delete_type 2, the same value
            // addDeleteTypeParam appends. Otherwise delete_type is -1.
            int delete_type = (is_local_delete) ? 2 : -1;
            // Bundle.getLong returns 0 for a missing key, so accountId is 0 whenever extras exist
            // without account_id. It is null only when the intent carries no extras at all.
            Long accountId = (extras != null) ? extras.getLong("account_id") : null;

            if (type != null && type.equals("vnd.android.cursor.item/vnd.bb.email-conversation")) {
                handleConversationIntent(intent, action, messageUri, accountId, delete_type);
            } else {
                handleMessageIntent(intent, action, type, messageUri, extras, accountId, delete_type);
            }
        } catch (Exception ex) {
            Logger2.warn(Logger2.TAG, "EmailIntentService Failed to process command " + action, ex);
        }
    }

    /**
     * Maps each action to one EmailMessagingService call on the message uri string; an action not
     * listed here only logs a warning.
     */
    private void handleMessageIntent(Intent intent, String action, String type, String messageUri, Bundle extras, Long accountId, int delete_type) {
        if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_UNREAD")) {
            EmailMessagingService.modifyMessage(this, messageUri, false);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ")) {
            EmailMessagingService.modifyMessage(this, messageUri, true);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE")) {
            EmailMessagingService.deleteMessage(this, messageUri, null, delete_type);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_FLAG")) {
            // Setting and clearing the flag both pass the same value, 16384; the set call also
            // passes false as its last argument.
            EmailMessagingService.setMessageFlags(this, messageUri, 16384L, false);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_CLEAR_FLAG")) {
            EmailMessagingService.clearMessageFlags(this, messageUri, 16384L);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_FILE") ||
                TextUtils.equals(action, "com.garrobex.intent.action.PIM_ITEM_ACTION_QUICK_FILE")) {

            // Missing extras default to -1 and are passed on unchecked here. The batch path,
            // buildFolderMove, instead requires positive and distinct folder ids.
            Long srcFolderId = intent.getLongExtra("src_folder_id", -1);
            Long dstFolderId = intent.getLongExtra("dst_folder_id", -1);
            int folderType = intent.getIntExtra("folder_type", -1);

            EmailMessagingService.fileMessage(this, messageUri, srcFolderId, dstFolderId, folderType);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_ACTION_SEND_MESSAGE")) {
            // resendMessage is an instance method, so a new EmailMessagingService object is
            // created just for this call.
            EmailMessagingService mService = new EmailMessagingService();
            mService.resendMessage(this, messageUri);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MUTE")) {
            EmailMessagingService.muteMessage(this, accountId, messageUri, true);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_UNMUTE")) {
            EmailMessagingService.muteMessage(this, accountId, messageUri, false);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_ACTION_OPEN_DM_ATTACHMENT")) {
            openAttachment(type, extras);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_CATEGORIZE")) {
            String categoriesExtra = intent.getStringExtra("categories");
            // The extra is split on commas with no trimming. "Red,Blue" gives [Red, Blue], "Red,
            // Blue" gives [Red,  Blue] with a leading space on the second entry, and an empty or
            // missing extra gives an empty list. Arrays.asList returns a fixed-size list.
            List<String> categories = TextUtils.isEmpty(categoriesExtra) ? new ArrayList<String>() : Arrays.asList(categoriesExtra.split(","));
            Logger2.debug(Logger2.TAG,"categories: " + categories);

            EmailMessagingService.updateMessageLabels(this, messageUri, categories);
        } else {
            Logger2.warn(Logger2.TAG, "EmailIntentService Unrecognized command - " + action);
        }
    }

    /**
     * Reads the tracking value with a default of 2 and the account id with a default of -1, so a
     * missing extra fails the guard below and nothing is saved.
     */
    private void updateReadReceipts(Intent intent){
        int trackingValue = intent.getIntExtra("com.garrobex.intent.extra.PIM_EXTRA_ACCOUNT_UPDATE_RECEIPTS_VALUE", 2);
        long receiptsAccountId = intent.getLongExtra("com.garrobex.intent.extra.ACCOUNT_ID", -1L);
        // only the values 0 and 1 are written to the account
        if(receiptsAccountId != -1 && (trackingValue == 0 || trackingValue == 1)){
            // Loads every attribute in the "tracking" group for the account and changes only the
            // entries named SendReadReceipts. The whole list, including untouched entries, is then
            // handed to saveAttributes.
            ArrayList<AccountAttributeValue> listOfAccountAttributes = (ArrayList<AccountAttributeValue>) AccountAttributeValue.findAllByAccountKey(this, receiptsAccountId, "tracking");
            for(AccountAttributeValue accountTracking: listOfAccountAttributes){
                if("SendReadReceipts".equals(accountTracking.name)){
                    accountTracking.setValue(trackingValue);
                }
            }
            AccountAttributeHelper.saveAttributes(this, receiptsAccountId, listOfAccountAttributes);
        }
    }

    /**
     * Acts only when the extras hold the attachment uri key. It rejects content uris served by
     * this package's own provider; otherwise it starts an activity for the uri and the given mime
     * type, with a temporary read grant.
     */
    private void openAttachment(String type, Bundle extras) {
        if (extras != null && extras.containsKey("com.garrobex.intent.extra.PIM_EXTRA_DM_ATTACHMENT_URI")) {
            Uri attachmentUri = Uri.parse(extras.getString("com.garrobex.intent.extra.PIM_EXTRA_DM_ATTACHMENT_URI"));
            // Refusing uris that resolve to this package's own provider means this path never
            // hands out a read grant on this app's own content.
            if (isOwnProviderUri(attachmentUri)) {
                Logger2.warn(Logger2.TAG, "EmailIntentService attachment URI not handled: %s", attachmentUri);
                return;
            }

            Intent sendIntent = new Intent();
            sendIntent.setDataAndType(attachmentUri, type);

            // For the package-archive mime type, prepareInstallIntent runs before the grant and
            // NEW_TASK flags are added; for any other type the intent is sent as built.
            if ("application/vnd.android.package-archive".equals(type)) {
                prepareInstallIntent(sendIntent);
            }

            // FLAG_ACTIVITY_NEW_TASK is required because startActivity is called from a Service
            // context rather than from an Activity.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(sendIntent);
        }
    }

    private boolean isOwnProviderUri(Uri uri) {
        String authority = uri.getAuthority();
        if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()) || authority == null) {
            return false;
        }
        ProviderInfo info = getPackageManager().resolveContentProvider(authority, 0);
        return info != null && getPackageName().equals(info.packageName);
    }

    /**
     * When package installs cannot be requested, this method only logs an error; the intent is
     * still flagged and started by the caller.
     */
    private void prepareInstallIntent(Intent intent) {
        if (!getPackageManager().canRequestPackageInstalls()) {
            Logger2.error(Logger2.TAG, "EmailIntentService Non market apps can't be installed");
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    /**
     * Sends conversation commands to EmailMessagingService together with the account id. Read and
     * unread pass 64 and 128 respectively, both paired with 192; mute and unmute pass 2097152 or
     * 0, paired with 2097152 and a final argument of false.
     */
    private void handleConversationIntent(Intent intent, String action, String messageUri, Long accountId, int delete_type) {
        if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE")) {
            EmailMessagingService.deleteConversation(this, accountId, messageUri, null, delete_type);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ")) {
            EmailMessagingService.updateConversationState(this, accountId, messageUri, null, 64L, 192L, true);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_UNREAD")) {
            EmailMessagingService.updateConversationState(this, accountId, messageUri, null, 128L, 192L, true);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_CLEAR_FLAG")) {
            EmailMessagingService.updateConversationState(this, accountId, messageUri, null, 0L, 16384L, true);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MUTE")) {
            EmailMessagingService.updateConversationState(this, accountId, messageUri, null, 2097152L, 2097152L, false);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_UNMUTE")) {
            EmailMessagingService.updateConversationState(this, accountId, messageUri, null, 0L, 2097152L, false);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_FILE") || TextUtils.equals(action, "com.garrobex.intent.action.PIM_ITEM_ACTION_QUICK_FILE")) {
            // Unlike the message path, no source folder is read here; only the destination and
            // folder type are passed on, both defaulting to -1.
            Long dstFolderId = intent.getLongExtra("dst_folder_id", -1);
            int folderType = intent.getIntExtra("folder_type", -1);
            EmailMessagingService.fileConversation(this, messageUri, accountId, dstFolderId, folderType);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_CATEGORIZE")) {
            String categoriesExtra = intent.getStringExtra("categories");
            List<String> categories = TextUtils.isEmpty(categoriesExtra) ? new ArrayList<String>() : Arrays.asList(categoriesExtra.split(","));
            Logger2.debug(Logger2.TAG,"categories: " + categories);
            // The conversation mime type alone does not choose the label call. The uri path does:
            // a uri containing "conversations" in any letter case gets conversation labels, and
            // any other uri gets message labels.
            if(messageUri.toLowerCase().contains("conversations")) {
                EmailMessagingService.modifyConversationLabels(this, messageUri, categories);
            } else {
                EmailMessagingService.updateMessageLabels(this, messageUri, categories);
            }
        } else {
            Logger2.warn(Logger2.TAG, "EmailIntentService Unrecognized conversation command - " + action);
        }
    }

    /**
     * Example: <authority>/message/42 becomes <authority>/message/42?delete_type=2, the same value
     * parseSingleIntent uses for a local delete.
     */
    private Uri addDeleteTypeParam(Uri uri) {
        return uri.buildUpon().appendQueryParameter("delete_type", String.valueOf(2)).build();
    }

    /**
     * The destination folder and account id come from the outer batch intent. The destination must
     * be positive and the account must equal the item's accountId; otherwise the method returns
     * null and the item is skipped. Folder usage is recorded before the operations are built, and
     * the target carries dstFolderId so that applyBatch syncs that folder.
     */
    private ResultPair<ArrayList<BatchOperation>, PendingTarget> buildFileToFolder(Intent intent, Long accountId, Uri uri) {
        long dstFolderId = intent.getLongExtra("dst_folder_id", -1);
        long intentAccountId = intent.getLongExtra("account_id", -1);
        if (dstFolderId > 0 && intentAccountId == accountId) {
            long folderType = intent.getIntExtra("folder_type", -1);
            FolderValue.updateFolderUsage(this, dstFolderId, false);

            ArrayList<BatchOperation> ops = EmailMessagingService.createFileConversationOperations(this, uri, intentAccountId, dstFolderId, folderType);
            PendingTarget target = new PendingTarget(uri, dstFolderId);

            return new ResultPair<>(ops, target);
        }

        return null;
    }

    /**
     * The source folder comes from the per-item intent, while the destination and account come
     * from the batch intent. Both folders must be positive and different. Example: source 3 and
     * destination 3 return null and nothing moves; source 3 and destination 8 return the file
     * operations with a target for folder 8.
     */
    private ResultPair<ArrayList<BatchOperation>, PendingTarget> buildFolderMove(Intent batchIntent, Uri uri, Intent defaultIntent, Long accountId) {
        long srcFolderId = defaultIntent.getLongExtra("src_folder_id", -1);
        long dstFolderId = batchIntent.getLongExtra("dst_folder_id", -1);
        long intentAccountId = batchIntent.getLongExtra("account_id", -1);

        if (srcFolderId != dstFolderId && srcFolderId > 0 && dstFolderId > 0 && intentAccountId == accountId) {
            int folderType = batchIntent.getIntExtra("folder_type", -1);
            FolderValue.updateFolderUsage(this, dstFolderId, false);
            ArrayList<BatchOperation> ops = EmailMessagingService.createFileMessageOperations(this, uri, intentAccountId, srcFolderId, dstFolderId, folderType);
            PendingTarget target = new PendingTarget(uri, dstFolderId);

            return new ResultPair<>(ops, target);
        }

        return null;
    }

    /**
     * Builds the operations for one conversation in a multi-select batch. The delete and state
     * actions produce a one-element list, while filing delegates to buildFileToFolder. The method
     * returns null when no operation was built, and parseBatchIntent then skips the item.
     */
    private ResultPair<ArrayList<BatchOperation>, PendingTarget> buildConversationBatch(Intent intent, String action, Uri uri, Bundle extras, Long accountId) {
        BatchOperation op = null;
        PendingTarget target = null;
        ArrayList<BatchOperation> items = new ArrayList<>();

        if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE")) {
            op = EmailMessagingService.createDeleteConversationOperation(uri, extras);
            target = new PendingTarget(uri, null);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ")) {
            op = EmailMessagingService.createStateUpdateOperation(uri, 64L, 192L);
            target = new PendingTarget(uri, null);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_UNREAD")) {
            op = EmailMessagingService.createStateUpdateOperation(uri, 128L, 192L);
            target = new PendingTarget(uri, null);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_CLEAR_FLAG")) {
            op = EmailMessagingService.createStateUpdateOperation(uri, 0L, 16384L);
            target = new PendingTarget(uri, null);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MUTE")) {
            op = EmailMessagingService.createStateUpdateOperation(uri, 2097152L,
                    2097152L);
            target = new PendingTarget(uri, null);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_UNMUTE")) {
            op = EmailMessagingService.createStateUpdateOperation(uri, 0L, 2097152L);
            target = new PendingTarget(uri, null);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_FILE")) {
            return buildFileToFolder(intent, accountId, uri);
        } else {
            Logger2.warn(Logger2.TAG, "EmailIntentService Unrecognized conversation command - " + action
            );
        }

        items.add(op);

        if (op != null) {
            return new ResultPair<>(items, target);
        }

        return null;
    }

    /**
     * Builds the single operation for one conversation on the prior path. Only DELETE_PRIOR and
     * MARK_PRIOR_READ are accepted. For a delete, the uri is rewritten with delete_type first, so
     * both the operation and the target carry the query parameter.
     */
    private ResultPair<BatchOperation, PendingTarget> buildConversationOp(String action, Uri uri) {
        BatchOperation item = null;
        PendingTarget target = null;

        if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE_PRIOR")) {
            uri = addDeleteTypeParam(uri);
            item = EmailMessagingService.createDeleteOperation(uri);
            target = new PendingTarget(uri, null);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_PRIOR_READ")) {
            item = EmailMessagingService.createStateUpdateOperation(uri, 64L, 192L);
            target = new PendingTarget(uri, null);
        } else {
            Logger2.warn(Logger2.TAG, "EmailIntentService Unrecognized conversation command - " + action
            );
            return null;
        }

        return new ResultPair<>(item, target);
    }

    /**
     * Message counterpart of buildConversationOp. Its targets are marked as messages, so
     * applyBatch or deliverPriorResults sync them by uri.
     */
    private ResultPair<BatchOperation, PendingTarget> buildMessageOp(String action, Uri uri) {
        BatchOperation item = null;
        PendingTarget target = null;

        if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_PRIOR_READ")) {
            item = EmailMessagingService.createReadStateOperation(uri, true);
            target = new PendingTarget(uri, null, true);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE_PRIOR")) {
            uri = addDeleteTypeParam(uri);
            item = EmailMessagingService.createDeleteOperation(uri);
            target = new PendingTarget(uri, null, true);
        } else {
            Logger2.warn(Logger2.TAG, "EmailIntentService Unrecognized command - " + action
            );
            return null;
        }

        return new ResultPair<>(item, target);
    }

    /**
     * Builds the operations for one message in a multi-select batch. Read and unread guard against
     * a null uri, and filing delegates to buildFolderMove with both the batch intent and the item
     * intent. The method returns null for an unknown action or when no operation was built.
     */
    private ResultPair<ArrayList<BatchOperation>, PendingTarget> buildMessageBatch(Intent intent, Intent defaultIntent, Bundle extras, String action, Uri uri, Long accountId) {
        BatchOperation op = null;
        ArrayList<BatchOperation> items = new ArrayList<>();
        PendingTarget target = null;

        if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_UNREAD")) {
            if (uri != null) {
                op = EmailMessagingService.createReadStateOperation(uri, false);
                target = new PendingTarget(uri, null, true);
            }
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_READ")) {
            if (uri != null) {
                op = EmailMessagingService.createReadStateOperation(uri, true);
                target = new PendingTarget(uri, null, true);
            }
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE")) {
            // Message deletion reuses the conversation delete builder, with the item's extras
            // passed straight through.
            op = EmailMessagingService.createDeleteConversationOperation(uri, extras);
            target = new PendingTarget(uri, null, true);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_FLAG")) {
            op = EmailMessagingService.createSetFlagOperation(uri);
            target = new PendingTarget(uri, null, true);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_CLEAR_FLAG")) {
            op = EmailMessagingService.createClearFlagOperation(uri);
            target = new PendingTarget(uri, null, true);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MUTE")) {
            op = EmailMessagingService.createMuteOperation(this, uri, true);
            target = new PendingTarget(uri, null, true);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_UNMUTE")) {
            op = EmailMessagingService.createMuteOperation(this, uri, false);
            target = new PendingTarget(uri, null, true);
        } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_FILE")) {
            return buildFolderMove(intent, uri, defaultIntent, accountId);
        } else {
            Logger2.warn(Logger2.TAG, "EmailIntentService Unrecognized command - " + action
            );
            return null;
        }

        if (op != null) {
            items.add(op);

            return new ResultPair<>(items, target);
        }

        return null;
    }

    /**
     * Each multi-select entry supplies its own intent copy with action, type and uri, while
     * batch-wide extras such as the destination folder and account are read from the outer intent.
     * Items are grouped by account id and then applied in one applyBatch call.
     */
    @SuppressLint("useSparseArrays")
    private void parseBatchIntent(Intent daemonIntent) {
        ArrayList<MenuItemDetails> multiSelectItems = daemonIntent.getParcelableArrayListExtra("com.garrobex.menu.service.multiselect");
        Map<Long, AccountBatch> batches = new HashMap<>();

        Logger2.info(Logger2.TAG, "EmailIntentService parseBatchIntent %s on %d items", multiSelectItems.get(0).copyIntent().getAction(), multiSelectItems.size());

        for (MenuItemDetails mid : multiSelectItems) {
            Intent defaultIntent = mid.copyIntent();
            String action = defaultIntent.getAction();
            String type = defaultIntent.getType();
            Uri uri = defaultIntent.getData();

            if (!isHandledUri(uri)) {
                continue;
            }

            ResultPair<ArrayList<BatchOperation>, PendingTarget> mailBatch;

            Bundle extras = defaultIntent.getExtras();
            // This id becomes 0 when the key is missing and null when there are no extras. HashMap
            // accepts a null key, so all items without extras fall into one group.
            Long accountId = (extras != null) ? extras.getLong("account_id") : null;

            if (type != null && type.equals("vnd.android.cursor.item/vnd.bb.email-conversation")) {
                mailBatch = buildConversationBatch(daemonIntent, action, uri, extras, accountId);
            } else {
                mailBatch = buildMessageBatch(daemonIntent, defaultIntent, extras, action, uri, accountId);
            }

            if (mailBatch == null || mailBatch.first == null || mailBatch.first.isEmpty()) {
                continue;
            }

            // One target is added per item, but an item can add several operations (filing), so a
            // batch's operation list can be longer than its target list.
            if (mailBatch.first.size() > 0 && mailBatch.second != null) {
                if (batches.containsKey(accountId)) {
                    batches.get(accountId).getItems().addAll(mailBatch.first);
                    batches.get(accountId).getTargets().add(mailBatch.second);
                } else {
                    // The builder's list is adopted directly as the batch's operation list, and
                    // later items for the same account are appended to it with addAll.
                    AccountBatch batch = new AccountBatch(accountId, mailBatch.first, new ArrayList<>(Collections.singletonList(mailBatch.second)));
                    batches.put(accountId, batch);
                }
            }
        }

        applyBatch(batches);
    }

    /**
     * Appends to the caller's selection a mime-type filter and a time cutoff for the matched
     * table. Conversations compare last_message_timestamp and messages compare timestamp; any
     * other uri gets no filter. Example: "account_id=?" for messages with cutoff 1000 becomes
     * "account_id=? AND mime_type IN (...) AND timestamp < 1000". MARK_PRIOR_READ also adds the
     * condition state&128!=0.
     */
    private String buildPriorSelection(String action, Uri uri, String selectionIn, long maxTimeStamp) {
        StringBuilder builder = new StringBuilder(selectionIn);

        if (uri.equals(MessageContract.ConversationTable.CONTENT_URI)) {
            builder.append(" AND mime_type='vnd.android.cursor.item/vnd.bb.email-conversation' AND last_message_timestamp < ").append(maxTimeStamp);
        } else if (uri.equals(MessageContract.MessageTable.CONTENT_URI)) {
            builder.append(" AND mime_type IN ('vnd.android.cursor.item/vnd.bb.email-message','vnd.android.cursor.item/vnd.bb.meeting-message') AND timestamp < ").append(maxTimeStamp);
        }

        if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_PRIOR_READ")) {
            builder.append(" AND state&128!=0");
        }

        return builder.toString();
    }

    /**
     * Returns an empty list when the query is null, when headerDate is -1, or when the cursor
     * comes back null. Otherwise readPriorIntents turns the rows into intents and closes the
     * cursor.
     */
    private ArrayList<Intent> queryPriorItems(ContentQuery cq, long headerDate) {
        Cursor c;
        ArrayList<Intent> daemonIntents = new ArrayList<>();

        if (cq != null && headerDate != -1) {
            // query the items older than the header date to apply the batch action to
            String selection = cq.getSelection() + " AND timestamp < " + headerDate;
            c = getContentResolver().query(cq.getUri(), cq.getProjection(), selection, cq.getSelectionArgs(), cq.getSortOrder());

            if (c != null) {
                daemonIntents = readPriorIntents(c);
            } else {
                Logger2.error(Logger2.TAG, "EmailIntentService packPriorItemsData - Null prior items cursor!");
            }
        } else {
            Logger2.error(Logger2.TAG, "EmailIntentService packPriorItemsData - Invalid parameters");
        }

        return daemonIntents;
    }

    /**
     * Runs in one of two modes. Without the cross-account query or account ids, it queries the
     * matching items and batches them per account. With both present, it applies one
     * provider-level delete or update, and only that mode uses the intent's type.
     */
    private void parsePriorIntent(Intent daemonIntent) {
        Logger2.info(Logger2.TAG, "EmailIntentService parsePriorIntent %s", daemonIntent);

        String action = daemonIntent.getAction();
        String type = daemonIntent.getType();

        // the query used to build the result set to batch action
        ContentQuery cq = daemonIntent.getParcelableExtra("prior_content_query");

        long headerDate = daemonIntent.getLongExtra("header_date", -1);

        ContentQuery mcpQuery = daemonIntent.getParcelableExtra("prior_mcp_content_query");
        ArrayList<Long> accountIds = (ArrayList<Long>) daemonIntent.getSerializableExtra("prior_account_ids");

        Map<Long, AccountBatch> batches;

        // A missing cross-account query, a missing id list or an empty id list each fall back to
        // the per-item query path.
        if (mcpQuery == null || accountIds == null || accountIds.isEmpty()) {
            ArrayList<Intent> items = queryPriorItems(cq, headerDate);
            batches = groupIntentsByAccount(action, items);

            deliverPriorResults(action, batches);
        } else {
            handlePriorContent(action, type, mcpQuery, headerDate, accountIds);
        }
    }

    /**
     * The mime type chooses the conversation or message table, and any other type does nothing.
     * The change goes directly through the ContentResolver rather than BatchExecutor, using the
     * filter from buildPriorSelection with the header date as cutoff.
     */
    private void handlePriorContent(String action, String type, ContentQuery mcpQuery, long headerDate, ArrayList<Long> accountIds) {
        Uri uri = null;
        if (type.equals("vnd.android.cursor.item/vnd.bb.email-conversation")) {
            uri = MessageContract.ConversationTable.CONTENT_URI;
        } else if (type.equals("vnd.android.cursor.item/vnd.bb.email-message") ||
                type.equals("vnd.android.cursor.item/vnd.bb.meeting-message")) {
            uri = MessageContract.MessageTable.CONTENT_URI;
        }

        if (uri != null) {
            String selection = buildPriorSelection(action, uri, mcpQuery.getSelection(), headerDate);

            if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE_PRIOR")) {
                deleteItems(uri, selection, mcpQuery.getSelectionArgs());
            } else if (TextUtils.equals(action, "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_PRIOR_READ")) {
                markPriorRead(uri, selection, mcpQuery.getSelectionArgs(), accountIds);
            } else {
                Logger2.warn(Logger2.TAG, "EmailIntentService Unrecognized conversation command - " + action);
            }
        }
    }

    /**
     * Appends delete_type=2, just as addDeleteTypeParam does. The number of deleted rows is
     * ignored and no sync is requested.
     */
    private void deleteItems(Uri uri, String selection, String[] selectionArgs) {
        uri = uri.buildUpon().appendQueryParameter("delete_type",
                String.valueOf(2)).build();

        getContentResolver().delete(uri, selection, selectionArgs);
    }

    /**
     * The conversation table gets state 64 with STATE_MASK 192, and the message table gets the
     * value formatted by BitmaskUtils from 64 and 128; any other uri leaves the values empty. When
     * rows change, one sync is requested per listed account with a null folder and the row count.
     * Example: 12 rows updated for accounts [1, 2] give two requestSync calls, each passing 12.
     */
    private void markPriorRead(Uri uri, String selection, String[] selectionArgs, ArrayList<Long> accountIds) {
        ContentValues values = new ContentValues();

        if (uri.equals(MessageContract.ConversationTable.CONTENT_URI)) {
            values.put("state", Long.valueOf(64L));
            values.put("STATE_MASK", Long.valueOf(192L));
        } else if (uri.equals(MessageContract.MessageTable.CONTENT_URI)) {
            values.put("state", BitmaskUtils.formatMask("state", 64L, 128L));
        }

        ContentResolver resolver = getContentResolver();
        int result = resolver.update(uri, values, selection, selectionArgs);

        if(result>0){
            for (Long accountId : accountIds){
                EmailMessagingService.requestSync(this, accountId, null, result);
            }
        }

    }

    /**
     * Builds a minimal intent for each cursor row, holding its uri, mime type and account_id
     * extra, which is exactly what groupIntentsByAccount reads. Rows with other mime types are
     * skipped. The cursor must expose the mime_type, uri and account_id columns, and it is closed
     * in the finally block even when reading fails.
     */
    private ArrayList<Intent> readPriorIntents(Cursor cursor) {
        ArrayList<Intent> results = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                Intent intent;
                String type = cursor.getString(cursor.getColumnIndex("mime_type"));

                if (type.equals("vnd.android.cursor.item/vnd.bb.email-message") ||
                        type.equals("vnd.android.cursor.item/vnd.bb.meeting-message") ||
                        type.equals("vnd.android.cursor.item/vnd.bb.email-conversation")) {
                    intent = new Intent();

                    String uri = cursor.getString(cursor.getColumnIndex("uri"));
                    long accountId = cursor.getLong(cursor.getColumnIndex("account_id"));

                    intent.setDataAndType(Uri.parse(uri), type);
                    intent.putExtra("account_id", accountId);
                    results.add(intent);
                }
            }
        } finally {
            cursor.close();
        }

        return results;
    }
}
