/*
 * Keeps the Hub's data graph and account registry in step with the BBMe conversations provider,
 * driven by intents queued to this intent service. Each intent goes through processIntent, which
 * drops it while PIM is paused and otherwise sends "resume" and package events to
 * refreshAccountState and other actions through dispatchAction. refreshAccountState probes BBMe,
 * registers or disables the account, restores content observers and then runs syncAllRecords.
 * syncAllRecords diffs the conversations against data graph entries and applies one batch of
 * inserts, updates and deletes. Observers, retry counters, the delay handler and the delete token
 * are static, so they persist across intents for the life of the process, and a null observer
 * signals that setup has not run.
 */
package com.garrobex.pim.providers.bbm;

import android.content.ComponentName;
import android.content.ContentProviderClient;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import app.common.BbmSyncRequester;
import app.common.NotificationHelper;
import app.common.Logger2;
import app.common.PackageStatus;

import app.galsarel.provider.AccountsContract;
import app.dbutil.CloseUtils;
import app.menuprovider.MenuProviderHelper;
import com.garrobex.account.registry.RegistryContract;
import com.garrobex.common.content.query.ContentQuery;
import com.garrobex.datagraph.provider.DatagraphContract;
import com.garrobex.pimbase.service.PimBroadcastProcessorBase;
import com.garrobex.pimbase.service.PimIntentServiceBase;
import crypto.BatchExecutor;
import crypto.BatchOperation;
import infrastructure.receivers.BbmListRegistrar;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BbmSyncService extends PimIntentServiceBase {
    /**
     * Selection arguments for ACCOUNT_WHERE_CLAUSE, whose single placeholder is the account type;
     * each account lookup in this class passes it.
     */
    private static final String[] accountTypes = new String[] { "com.bbm" };
    /**
     * Registration retry budget and delay, shared by all service instances. Each failed
     * registerAccount uses one try and doubles the delay, so retries fire after 5000, 10000,
     * 20000, 40000 and 80000 ms before giving up. A successful registration resets both to these
     * starting values.
     */
    private static int retryCount = 5;
    private static long retryDelayMillis = 5000;

    /**
     * Non-null only after the conversations observer was created in this process. processIntent
     * treats null as unknown state and forces a package check, and unregisterObservers clears it.
     */
    private static ConversationsObserver itemObserver = null;
    /**
     * Set when the setup-state observer is registered; refreshAccountState registers one only
     * while this is null.
     */
    private static SetupStateObserver stateObserver = null;

    /**
     * Main-looper handler for delayed actions, created lazily under the class lock by
     * scheduleResume or scheduleRegistrationRetry.
     */
    private static Handler handler;
    /**
     * Delete token cached for the process lifetime; see generateToken.
     */
    private static String token;

    public BbmSyncService() {
        super(BbmSyncService.class);
    }

    @Override
    protected void onHandleIntentImpl(Intent intent) {
        processIntent(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationHelper.startForegroundNotification(this);
        if (intent == null) {
            Logger2.warn("BbmProvider", "Started with NULL intent, replacing with package check");
            intent = new Intent(this, BbmSyncService.class);
            intent.setAction("package-check");
        }
        super.onStartCommand(intent, flags, startId);
        return START_REDELIVER_INTENT;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The foreground notification is requested here as well as in onStartCommand.
        NotificationHelper.startForegroundNotification(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Process incoming service intents.
     *
     * @param intent The service request.
     */
    protected void processIntent(Intent intent) {
        final String action = intent.getAction();
        // A fresh config is built for each intent and passed through every step below.
        final BbmMenuConfig config = new BbmMenuConfig(this);

        // While paused, every action, deletes included, is dropped rather than deferred.
        if (PimBroadcastProcessorBase.isPaused()) {
            Logger2.info("BbmProvider", "Pim is paused. Skipping action: %s", action);
            return;
        }

        Logger2.info("BbmProvider", "Received action:%s data:%s", action, intent.getDataString());

        if (TextUtils.equals(action, "resume")) {
            refreshAccountState(config);
        } else {
            String dispatchedAction = action;
            // Because itemObserver is static, null means observer setup has not happened in this
            // process, for example after a restart. Any other action, delete requests included, is
            // then replaced by a package check, which runs refreshAccountState; the original
            // action is not run afterwards.
            if (getItemObserver() == null && !TextUtils.equals(action, "package-check")) {
                dispatchedAction = "package-check";
              Logger2.info("BbmProvider", "Unknown state, replacing action %s with %s", action, "package-check");
            }

            dispatchAction(intent, dispatchedAction, config);
        }
    }

    /**
     * Register or disable the BBMe account depending on whether BBMe is reachable, then sync if reachable.
     *
     * @param config BBMe integration configuration.
     */

    private void refreshAccountState(BbmMenuConfig config) {
        // Reachable means the conversations provider answered a query. The id is -1 when the
        // account is missing, not active, or its menu provider is not registered, so each of those
        // cases leads to re-registration below.
        final boolean accountReachable = isBbmeReachable(config);
        final long bbmeAccountId = queryAccountId(config);

        boolean accountFound = bbmeAccountId != -1L;
        boolean needSync = false;
        Logger2.info("BbmProvider", "BBMe reachable:%b account:%d", accountReachable, bbmeAccountId);
        // Example: reachable with id -1 registers and then syncs; unreachable with id 12 disables
        // BBMe and skips the sync; unreachable with id -1 changes nothing here.
        if (accountReachable) {
            needSync = true;
            if (!accountFound) // re-register account if missing
                registerAccount(config);
        } else {
            if (accountFound) // disable BBCI-searchable account if unusable
                disableBbme(config);
        }

        // Observers are restored whenever the package is installed, even when BBMe is unreachable.
        if (PackageStatus.isInstalled(config.context, config.packageName)) {
            if (getItemObserver() == null) // re-register content observer
                registerItemObserver(config);
            if (getStateObserver() == null) // re-register content observer
                registerStateObserver(config);
        }

        // Runs whenever BBMe was reachable, including right after registerAccount, which is why
        // syncAllRecords looks the account up again instead of reusing bbmeAccountId.
        if (needSync) // sync records
            syncAllRecords(config);
    }

    /**
     * Register the BBMe account and its attributes; on failure disable BBMe and schedule a retry.
     *
     * @param config BBMe integration configuration.
     */
    private void registerAccount(BbmMenuConfig config) {
        long accountId;
        boolean registrationFailed = false;

        Logger2.info("BbmProvider", "Registering BBMe Account.");
        // Each step checks for an existing registration before inserting, so repeating the whole
        // sequence after a partial failure does not add duplicate registry rows. The first step
        // that throws skips the rest.
        try {
            accountId = ensureAccount(config);
            registerAccountMimeType(config, accountId);
            BbmListRegistrar.registerProviderDecorations(config, accountId);
            // Query modes 1, 2 and 3 are each registered as a separate registry row for the
            // account's mime type.
            registerQueryMode(accountId, config.mimeType, 1);
            registerQueryMode(accountId, config.mimeType, 2);
            registerQueryMode(accountId, config.mimeType, 3);
            registerMimeType();
            // Reached only when every step succeeded, so the retry budget starts over for the next
            // failure.
            retryCount = 5;
            retryDelayMillis = 5000;
        } catch (Exception e) {
            registrationFailed = true;
            Logger2.warnException("BbmProvider", e, "Failed to register BBMe account and/or its attributes.");
        }

        // On failure BBMe is disabled (observer removed, data graph rows deleted, account
        // disabled) and a later package-check is scheduled while retries remain.
        if (registrationFailed) {
            Logger2.warn("BbmProvider", "BBMe <-> Hub integration to be disabled");
            disableBbme(config);
            scheduleRegistrationRetry(config);
        }
    }

    /**
     * Register content observer to monitor for changes in BBMe content.
     *
     * @param config BBMe integration configuration.
     */
    private void registerItemObserver(BbmMenuConfig config) {
        Logger2.info("BbmProvider", "Registering BBMe Content Observer uri:%s", config.conversationsUri.toString());
        try {
            final ContentResolver r = config.context.getContentResolver();
            itemObserver = new ConversationsObserver(null, getApplicationContext());
            // Passing true also reports changes to descendant URIs of the conversations URI, so
            // per-conversation changes reach the observer.
            r.registerContentObserver(config.conversationsUri, true, itemObserver);
        } catch (Exception ex) {
            Logger2.warnException("BbmProvider", ex, "Can't register content observer");
        }
    }

    private ConversationsObserver getItemObserver() {
        return itemObserver;
    }

    /**
     * Register BBM Mime type and its menu actions.
     */
    private void registerMimeType() {
        Context ctx = getApplicationContext();

        // Skipped when hasMimeType already reports this provider as owner of the item mime type.
        if (!hasMimeType(ctx, "vnd.android.cursor.item/vnd.bb.bbme-item"))
            MenuProviderHelper.addOwnProvider(ctx, "vnd.android.cursor.item/vnd.bb.bbme-item", BbmProviderUris.menuProviderUri);
    }

    /**
     * Registers the account's mime type in the mime type registry with template 3, unless a row
     * for this account and mime type exists. Throws when the insert returns no URI, which
     * registerAccount treats as a failed registration.
     */
    private void registerAccountMimeType(BbmMenuConfig config, long accountId) throws Exception {
        ContentResolver r = getContentResolver();
        Cursor cursor = null;

        try {
            ContentValues values = new ContentValues();
            Uri uri = RegistryContract.MimeTypeRegistry.CONTENT_URI;

            cursor = r.query(
                    uri, null,
                    "account_id=? AND mime_type=?",
                    new String[]{String.valueOf(accountId), config.mimeType}, null);

            if (cursor != null && cursor.getCount() > 0) {
                Logger2.info("BbmProvider", "BBMe Mime Type already registered");
            } else {
                values.clear();
                values.put("account_id", accountId);
                values.put("mime_type", config.mimeType);
                values.put("template_id", 3);
                final Uri result = r.insert(uri, values);
                if (result == null)
                    throw new Exception("Failed to register mime type registry");
            }
        } finally {
            CloseUtils.closeCursor(cursor);
        }
    }

    /**
     * Register content observer to monitor BBMe setup activation state.
     *
     * @param config BBMe integration configuration.
     */
    private void registerStateObserver(BbmMenuConfig config) {
        Logger2.info("BbmProvider", "Registering BBMe State Observer uri:%s", config.setupStateUri.toString());
        try {
            final ContentResolver r = config.context.getContentResolver();
            stateObserver = new SetupStateObserver(null, config.context);
            r.registerContentObserver(config.setupStateUri, true, stateObserver);
        } catch (Exception ex) {
            Logger2.warnException("BbmProvider", ex, "Can't register state observer");
        }
    }

    private SetupStateObserver getStateObserver() {
        return stateObserver;
    }

    /**
     * Registers a query mode for the mime type of the account.
     *
     * @param accountId
     * @param mimeType
     * @param queryMode
     * @throws Exception if the registration insert fails
     */
    private void registerQueryMode(long accountId, String mimeType, int queryMode) throws Exception {
        ContentResolver hubr = getContentResolver();
        final Uri uri = RegistryContract.QueryModeRegistry.CONTENT_URI;
        Cursor cursor = null;
        try {
            // Projects only account_id because only the row count matters; an existing row for the
            // same account, mime type and mode skips the insert.
            cursor = hubr.query(uri, new String[]{"account_id"},
                    "account_id=? AND mime_type=? AND query_mode=?",
                    new String[]{String.valueOf(accountId), mimeType, String.valueOf(queryMode)}, null);

            if (cursor != null && cursor.getCount() > 0) {
                Logger2.info("BbmProvider", "Mime type query mode registered already");
            } else {
                ContentValues values = new ContentValues();
                values.put("account_id", accountId);
                values.put("mime_type", mimeType);
                values.put("query_mode", queryMode);

                Uri result = hubr.insert(uri, values);
                if (result == null)
                    throw new Exception("Failed to register query mode with mime type registry");
            }
        } finally {
            CloseUtils.closeCursor(cursor);
        }
    }

    /**
     * Schedule service restart after some delay.
     *
     * @param ctx   The context used to request the action.
     * @param delay The delay in millis before triggering the action.
     */
    public static void scheduleResume(Context ctx, long delay) {
        // The class lock makes concurrent first callers share one Handler. The runnable later
        // hands a resume action to BbmSyncRequester; when that action reaches processIntent it
        // goes straight to refreshAccountState, without the observer check.
        synchronized (BbmSyncService.class) {
            if (handler == null)
                handler = new Handler(Looper.getMainLooper());
        }
        handler.postDelayed(new ActionRunnable(ctx, "resume"), delay);
    }

    /**
     * Schedule registration retry after some delay.
     *
     * @param config BBMe integration configuration.
     */
    private void scheduleRegistrationRetry(BbmMenuConfig config) {
        // Example: the first failure posts a package-check after 5000 ms and leaves 4 retries with
        // a 10000 ms delay. After the fifth failure retryCount is 0, and no more retries are
        // posted until a success resets it.
        if (retryCount > 0) {
            Logger2.warn("BbmProvider", "BBMe integration is disabled but will try to register it again in %s millis", retryDelayMillis);
            synchronized (BbmSyncService.class) {
                if (handler == null)
                    handler = new Handler(Looper.getMainLooper());
            }
            // The package-check runs refreshAccountState, which calls registerAccount again only
            // if the account still reads as missing.
            handler.postDelayed(new ActionRunnable(config.context, "package-check"),
                    retryDelayMillis);
            retryCount = retryCount - 1;
            retryDelayMillis *= 2;
        } else {
            Logger2.error("BbmProvider", "BBMe Hub integration is disabled. Give up - no retry.");
        }
    }

    /**
     * Add, update and delete data graph entries to match the BBMe conversations.
     *
     * @param config BBMe integration configuration.
     */
    private void syncAllRecords(BbmMenuConfig config) {
        Logger2.info("BbmProvider", "Synchronizing all records...");
        // Looks the account up without the status and menu provider checks of queryAccountId, so
        // an account that is not active is still synced if it matches ACCOUNT_WHERE_CLAUSE.
        long accountId = findAccountId(config);
        if (accountId != -1L) {
            final ContentResolver r = getContentResolver();
            Cursor itemsCursor = null;
            Cursor dataCursor = null;
            ContentProviderClient itemsClient = null;
            ContentProviderClient dataGraphClient = null;
            try {
                // BBMe is reached through an unstable client on the authority given by the package
                // name, so a crash of BBMe's provider surfaces as an exception here instead of
                // killing this process. The data graph uses a stable client.
                itemsClient = r.acquireUnstableContentProviderClient(config.packageName);
                dataGraphClient = r.acquireContentProviderClient("com.garrobex.datagraph.provider");
                if (itemsClient == null)
                    Logger2.warn("BbmProvider", "Can't connect to BBMe Content Provider");
                else if (dataGraphClient == null)
                    Logger2.warn("BbmProvider", "Can't connect to DataGraph Content Provider");
                else {
                    // All conversations are read. If this cursor is null, readItems yields an
                    // empty map, and the diff then marks every BBMe data graph entry for deletion.
                    itemsCursor = itemsClient.query(config.conversationsUri, null, null, null, null);
                    // Column order matters: diffItems reads _id, uri and duid by positions 0, 1
                    // and 2.
                    dataCursor = dataGraphClient.query(DatagraphContract.entityUri,
                            new String[]{"_id",
                                    "uri",
                                    "duid"},
                            "mime_type=?", new String[]{config.mimeType}, null);
                    if (dataCursor != null) {
                        List<BbmListItem> addedItems = new ArrayList<BbmListItem>();
                        List<BbmListItem> modifiedItems = new ArrayList<BbmListItem>();
                        List<Long> removedItems = new ArrayList<Long>();
                        diffItems(readItems(itemsCursor), dataCursor, addedItems, modifiedItems, removedItems);
                        Logger2.info("BbmProvider", "Discovered %s new items, %s updated items, %s deleted items",
                                addedItems.size(), modifiedItems.size(), removedItems.size());
                        final ArrayList<BatchOperation> operations = buildOperations(addedItems, modifiedItems, removedItems, config, accountId);
                        // All inserts, updates and deletes go to the data graph authority in one
                        // applyBatch call built by buildOperations.
                        final ContentProviderResult[] results = BatchExecutor.applyBatch(r, "com.garrobex.datagraph.provider", operations);
                        int operationIndex = 0;
                        // A result with neither a URI nor a nonzero count is logged with its
                        // operation. Failures are only logged, and the next sync recomputes the
                        // whole diff.
                        for (ContentProviderResult result : results) {
                            if (result.uri == null && result.count == 0)
                                Logger2.warn("BbmProvider", "Failed to execute %s", operations.get(operationIndex));
                            operationIndex++;
                        }
                    } else {
                        Logger2.warn("BbmProvider", "Failed to retrieve Data Graph entries, cursor is null");
                    }
                }
            } catch (Exception e) {
                Logger2.errorException("BbmProvider", e, "Failed to sync data");
            } finally {
                CloseUtils.closeCursor(itemsCursor);
                CloseUtils.closeCursor(dataCursor);
                CloseUtils.releaseClient(itemsClient);
                CloseUtils.releaseClient(dataGraphClient);
            }
        } else {
            Logger2.warn("BbmProvider", "Can't synchronize BBMe records, no account registered");
        }
    }

    /**
     * Draws 130 random bits from SecureRandom and writes them in base 32, at most 26 characters,
     * once per process. Every later caller reuses that value. After a process restart a new value
     * is drawn, so tokens in intents built earlier no longer match.
     */
    private static String generateToken() {
        if (token == null) {
            SecureRandom random = new SecureRandom();
            token = new BigInteger(130, random).toString(32);
        }
        return token;
    }

    /**
     * Passes only when the intent's extras carry a token string equal to this process's token;
     * missing extras or a missing token fail the comparison.
     */
    private boolean hasValidToken(Intent intent) {
        final BaseBundle extras = intent.getExtras();

        return extras != null && TextUtils.equals(generateToken(), extras.getString("token"));
    }

    /**
     * Create delete intent for the requested content, routed via the Hub.
     *
     * @param contentUri Content to be deleted.
     * @return An intent to delete the content.
     */

    public static Intent createDeleteIntent(final Uri contentUri) {
        final Intent intent = new Intent();
        intent.setAction("com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE");
        intent.setData(contentUri);
        intent.setComponent(new ComponentName("com.garrobex.hub", "com.garrobex.hub.ui.DeleteIntentActivity"));
        intent.putExtra("token", generateToken());
        intent.putExtra("target_delete_service", "com.garrobex.pim.providers.bbm.BbmSyncService");
        intent.putExtra("target_delete_package", "com.garrobex.infrastructure");
        intent.putExtra("simple_delete_dialog", true);
        return intent;
    }

    /**
     * Same content columns as buildInsertValues but without uri, account_id, mime_type and
     * primary_count, which stay as they are on the existing row.
     */
    private ContentValues buildUpdateValues(BbmListItem item) {
        ContentValues values = new ContentValues();
        // duid stores the item's hash, so diffItems can detect changes by comparing it with a
        // fresh hashCode.
        values.put("duid", item.hashCode());
        values.put("primary_text", item.title);
        values.put("sender_id", item.title);
        values.put("secondary_text", item.summary);
        values.put("tertiary_text", buildTertiaryJson(item));
        // item.id holds the conversation timestamp already multiplied by 1000 in readItems; zero
        // becomes the current time.
        values.put("timestamp", resolveTimestamp(item.id));
        // When conversation_read (kept in item.type) is 1, the row gets state 64 and secondary
        // count 0; otherwise it gets state 128 and secondary count 1.
        values.put("state", item.type == 1 ? 64L : 128L);
        values.put("secondary_count", (item.type == 1) ? 0L : 1L);
        return values;
    }

    private ContentValues buildInsertValues(BbmListItem item, BbmMenuConfig config, long accountId) {
        ContentValues values = new ContentValues();
        // The uri is the conversation _id string. diffItems matches on it, and deletePriorItems
        // later passes it to deleteConversation.
        values.put("uri", item.uri);
        values.put("account_id", accountId);
        values.put("mime_type", config.mimeType);
        values.put("duid", item.hashCode());
        values.put("primary_text", item.title);
        values.put("sender_id", item.title);
        values.put("secondary_text", item.summary);
        values.put("tertiary_text", buildTertiaryJson(item));
        values.put("timestamp", resolveTimestamp(item.id));
        values.put("state", item.type == 1 ? 64L : 128L);
        values.put("primary_count", 1L);
        values.put("secondary_count", (item.type == 1) ? 0L : 1L);
        return values;
    }

    /**
     * Turns each row older than dateHeader in the caller's query into a delete intent for that
     * row's uri, typed with its mime type and carrying the process token.
     */
    private ArrayList<Intent> queryPriorItems(ContentQuery contentQuery, long dateHeader, BbmMenuConfig config) {
        ArrayList<Intent> priorDeletes = new ArrayList<Intent>();

        // A missing query or the -1 default for header_date yields an empty list, so
        // deletePriorItems deletes nothing.
        if (contentQuery == null || dateHeader == -1) {
            Logger2.error("BbmProvider", "packPriorItemsData - Invalid parameters");
        } else {
            // The cutoff is appended to the caller's selection and the caller's arguments are
            // kept. For example, a selection of mime_type=? with dateHeader 5000 becomes
            // mime_type=? AND timestamp < 5000.
            String dateSelection = contentQuery.getSelection() + " AND timestamp < " + dateHeader;
            Cursor cursor = getContentResolver().query(contentQuery.getUri(), contentQuery.getProjection(), dateSelection, contentQuery.getSelectionArgs(), contentQuery.getSortOrder());
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        String mimeType = cursor.getString(cursor.getColumnIndex("mime_type"));
                        // Rows of other mime types are skipped, so only this provider's entries
                        // produce intents.
                        if (mimeType.equals(config.mimeType)) {
                            Intent intent = new Intent();
                            Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex("uri")));
                            intent.setDataAndType(uri, mimeType);
                            intent.putExtra("token", generateToken());
                            priorDeletes.add(intent);
                        }
                    }
                } finally {
                    cursor.close();
                }
            } else {
                Logger2.error("BbmProvider", "packPriorItemsData - Null prior items cursor!");
            }
        }
        return priorDeletes;
    }

    /**
     * operationIndex runs across inserts, updates and deletes in that order, so an extra
     * BatchOperation(null, true) entry lands after the operations at overall positions 0, 20, 40
     * and so on. Example: 25 inserts and 20 deletes get extra entries after insert 0, insert 20
     * and the sixteenth delete (overall 40), giving 48 list entries.
     */
    private ArrayList<BatchOperation> buildOperations(List<BbmListItem> addedItems, List<BbmListItem> modifiedItems,
                                                      List<Long> removedItems, BbmMenuConfig config, long accountId) {
        int batchSize = 20;
        int operationIndex = 0;
        final ArrayList<BatchOperation> operations = new ArrayList<BatchOperation>();
        for (BbmListItem item : addedItems) {
            operationIndex = addInsertOperation(operations, operationIndex, batchSize, item, config, accountId);
        }
        for (BbmListItem item : modifiedItems) {
            operationIndex = addUpdateOperation(operations, operationIndex, batchSize, item);
        }
        for (Long item : removedItems) {
            operationIndex = addDeleteOperation(operations, operationIndex, batchSize, item);
        }
        return operations;
    }

    private int addInsertOperation(ArrayList<BatchOperation> operations, int operationIndex, int batchSize,
                                   BbmListItem item, BbmMenuConfig config, long accountId) {
        final ContentValues values = buildInsertValues(item, config, accountId);
        Uri contentUri = DatagraphContract.entityUri;
        // Items whose conversation_read value is not 1 get the contentType query parameter on the
        // insert URI; items with value 1 use the plain entity URI.
        if (item.type != 1)
            contentUri = contentUri.buildUpon().appendQueryParameter("contentType", "newContentSplatIntentRequired").build();
        ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(contentUri).withValues(values);

        final ContentProviderOperation operation = builder.build();
        operations.add(new BatchOperation(operation));
        // The extra entry follows the operation just added; the returned index is what the caller
        // passes to the next add call.
        if (operationIndex % batchSize == 0)
            operations.add(new BatchOperation(null, true));
        operationIndex++;
        return operationIndex;
    }

    private int addUpdateOperation(ArrayList<BatchOperation> operations, int operationIndex, int batchSize,
                                   BbmListItem item) {
        final ContentValues values = buildUpdateValues(item);
        Uri contentUri = DatagraphContract.entityUri;
        if (item.type != 1)
            contentUri = contentUri.buildUpon().appendQueryParameter("contentType", "newContentSplatIntentRequired").build();
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newUpdate(contentUri)
                .withValues(values)
                .withSelection("_id=?", new String[]{String.valueOf(item.timestamp)})
                .withExpectedCount(1);
        final ContentProviderOperation operation = builder.build();
        operations.add(new BatchOperation(operation));
        if (operationIndex % batchSize == 0)
            operations.add(new BatchOperation(null, true));
        operationIndex++;
        return operationIndex;
    }

    private int addDeleteOperation(ArrayList<BatchOperation> operations, int operationIndex, int batchSize, Long item) {
        ContentProviderOperation.Builder builder = ContentProviderOperation
                .newDelete(DatagraphContract.entityUri)
                .withSelection("_id=?", new String[]{String.valueOf(item)})
                .withExpectedCount(1);

        final ContentProviderOperation operation = builder.build();
        operations.add(new BatchOperation(operation));
        if (operationIndex % batchSize == 0)
            operations.add(new BatchOperation(null, true));
        operationIndex++;
        return operationIndex;
    }

    /**
     * Builds a map keyed by the conversation _id string; a repeated _id keeps only the last row.
     * Several fields hold other columns: id holds the timestamp column times 1000 (1500 becomes
     * 1500000), mimeType holds preview_icon, and type holds conversation_read.
     */
    private Map<String, BbmListItem> readItems(Cursor cursor) {
        final Map<String, BbmListItem> results = new HashMap<String, BbmListItem>();
        if (cursor != null) {
            final int uriIndex = cursor.getColumnIndex("_id");
            final int titleIndex = cursor.getColumnIndex("title");
            final int subtitleIndex = cursor.getColumnIndex("subtitle");
            final int previewIndex = cursor.getColumnIndex("preview");
            final int timestampIndex = cursor.getColumnIndex("timestamp");
            final int iconIndex = cursor.getColumnIndex("preview_icon");
            final int readIndex = cursor.getColumnIndex("conversation_read");

            BbmListItem item;
            while (cursor.moveToNext()) {
                item = new BbmListItem();
                item.uri = cursor.getString(uriIndex);
                item.title = cursor.getString(titleIndex);
                item.subtitle = cursor.getString(subtitleIndex);
                item.summary = cursor.getString(previewIndex);
                item.id = cursor.getLong(timestampIndex) * 1000;
                item.mimeType = cursor.getString(iconIndex);
                item.type = cursor.getInt(readIndex);
                results.put(item.uri, item);
            }
        }
        return results;
    }

    /**
     * Consumes itemsMap: each data graph row removes its matching conversation, so what stays in
     * the map has no entry yet. Example: entries for A and B against conversations B (hash
     * changed) and C give removed [A's _id], modified [B] and added [C]. A second entry for B's
     * uri finds nothing left in the map and is deleted as a duplicate.
     */
    private void diffItems(Map<String, BbmListItem> itemsMap, Cursor dataCursor, List<BbmListItem> addedItems, List<BbmListItem> modifiedItems, List<Long> removedItems) {
        while (dataCursor.moveToNext()) {
            long uid = dataCursor.getLong(0);
            String uri = dataCursor.getString(1);
            // duid is read as an int to match the int from hashCode stored on insert and update.
            int duid = dataCursor.getInt(2);
            BbmListItem existing = itemsMap.remove(uri);
            if (existing == null) {
                removedItems.add(Long.valueOf(uid));
            } else if (existing.hashCode() != duid) {
                // The entry's _id is kept in the item's timestamp field, so addUpdateOperation can
                // target that row.
                existing.timestamp = uid;
                modifiedItems.add(existing);
            }
        }

        // Items left in the map are new
        addedItems.addAll(itemsMap.values());
    }

    /**
     * Removes every data graph entity of the BBMe mime type, whatever its account id.
     */
    private void deleteDataGraphItems(BbmMenuConfig config) {
        Logger2.info("BbmProvider", "Deleting BBMe DataGraph items");
        final ContentResolver r = config.context.getContentResolver();
        r.delete(DatagraphContract.entityUri, "mime_type=?",
                new String[]{config.mimeType});
    }

    /**
     * Only the conversations observer is unregistered and cleared. stateObserver stays set, so
     * later refreshes leave it as it is.
     */
    private void unregisterObservers(BbmMenuConfig config) {
        Logger2.debug("BbmProvider", "Unregister BBMe ContentObservers");
        final ContentResolver r = config.context.getContentResolver();
        if (itemObserver != null) {
            r.unregisterContentObserver(itemObserver);
            itemObserver = null;
        }
    }

    /**
     * Maps each action to one handler. Package added, changed and replaced, and package-check, all
     * run refreshAccountState; package removal disables BBMe; any other action is only logged.
     */
    private void dispatchAction(final Intent intent, final String action, final BbmMenuConfig config) {
        boolean unknown = false;
        // Only the single-item delete uses the intent data, though it is read for every action.
        Uri contentUri = intent.getData();
        switch (action) {
            case "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE":
                // A single delete runs only when the intent carries this process's token, as set
                // by createDeleteIntent.
                if (hasValidToken(intent))
                    deleteConversation(contentUri, config);
                else
                    Logger2.warn("BbmProvider", "Security token is missing or invalid. Deletion is aborted.");
                break;
            case "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE_PRIOR":
                deletePriorItems(intent, config);
                break;
            case "sync-all":
                syncAllRecords(config);
                break;
            case Intent.ACTION_PACKAGE_ADDED:
            case Intent.ACTION_PACKAGE_CHANGED:
            case "package-check":
            case Intent.ACTION_PACKAGE_REPLACED:
                refreshAccountState(config);
                break;
            case Intent.ACTION_PACKAGE_REMOVED:
                disableBbme(config);
                break;
            // disableBbme sets the account status to 16, so the following refresh finds no active
            // account in queryAccountId. When BBMe is reachable, it then registers and syncs
            // again.
            case "force-reregister":
                Logger2.info("BbmProvider", "Force re-register of BBMe");
                disableBbme(config);
                refreshAccountState(config);
                break;
            default:
                unknown = true;
        }

        if (unknown)
            Logger2.warn("BbmProvider", "Unsupported intent action %s", action);
    }

    /**
     * Appends the given id as an already encoded path to the conversations URI, so an id of 42
     * deletes conversationsUri/42. A SecurityException is logged apart from other failures, and
     * neither is rethrown.
     */
    private void deleteConversation(final Uri id, BbmMenuConfig config) {
        try {
            final Uri uri = config.conversationsUri.buildUpon().appendEncodedPath(id.toString()).build();
            getContentResolver().delete(uri, null, null);
        } catch (SecurityException ex) {
            Logger2.error("BbmProvider", "Can't delete BBMe Conversation. Missing permissions!");
        } catch (Exception ex) {
            Logger2.errorException("BbmProvider", ex, "Can't delete BBMe Conversation");
        }
    }

    /**
     * Delete all BBMe conversations older than the date given in the delete prior intent,
     * provided the intent carries a valid security token.
     *
     * @param intent The delete prior intent.
     * @param config BBMe integration configuration.
     */
    private void deletePriorItems(Intent intent, BbmMenuConfig config) {
        // The token is checked here because dispatchAction routes DELETE_PRIOR without checking
        // it.
        if (!hasValidToken(intent)) {
            Logger2.warn("BbmProvider", "Security token is missing or invalid. Deletion is aborted.");
            return;
        }
        // header_date defaults to -1, which queryPriorItems rejects; prior_content_query is the
        // ContentQuery parcelled by the sender.
        final ArrayList<Intent> priorDeletes = queryPriorItems(intent.getParcelableExtra("prior_content_query"), intent.getLongExtra("header_date", -1), config);
        final String action = intent.getAction();
        for (Intent priorItem : priorDeletes) {
            final String mimeType = priorItem.getType();
            final Uri id = priorItem.getData();

            // Sanity check - ignore all items that are not expected
            if (mimeType != null) {
                // queryPriorItems already kept only this mime type, and the action is DELETE_PRIOR
                // whenever this method is reached through dispatchAction, so this check repeats
                // those conditions.
                if (mimeType.equals(config.mimeType) && TextUtils.equals(action, "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE_PRIOR")) {
                    deleteConversation(id, config);
                }
            } else
                Logger2.error("BbmProvider", "Mimetype is null when parsing prior intent %s", action);
        }
    }

    /**
     * Disable this BBMe integration with the Hub.
     *
     * @param config BBMe integration configuration.
     */
    private void disableBbme(BbmMenuConfig config) {
        // Order: stop observing, remove every BBMe data graph entry, then mark the account
        // disabled. The entries are removed even when no account row is found.
        Logger2.info("BbmProvider", "Disable BBMe");
        unregisterObservers(config);
        deleteDataGraphItems(config);
        disableAccount(config);
    }

    /**
     * Disable BBMe account in the Account Registry - this will signal the Hub to ignore this account.
     *
     * @param config BBMe integration configuration.
     */
    private void disableAccount(BbmMenuConfig config) {
        // Overwrites capabilities and sets status 16; queryAccountId and activateAccount treat any
        // status other than 2 as not active.
        long accountId = findAccountId(config);
        if (accountId != -1L) {
            Logger2.info("BbmProvider", "Disabled BBMe account id:%d", accountId);
            Uri uri = Uri.withAppendedPath(AccountsContract.CONTENT_URI, String.valueOf(accountId));
            ContentValues values = new ContentValues();
            values.put("capabilities", 8797166764032L);
            values.put("status", 16);
            config.context.getContentResolver().update(uri, values, null, null);
        } else
          Logger2.info("BbmProvider", "No BBMe account to disable");
    }

    /**
     * Quickly look for BBMe Menu Provider mime type registration.
     */
    private static boolean hasMimeType(Context ctx, String mimeType) {
        return MenuProviderHelper.isOwner(ctx, mimeType, BbmProviderUris.menuProviderUri.toString());
    }

    /**
     * Quickly look for BBMe Menu Provider registration of the BBMe item mime type.
     */
    private static boolean hasMenuProvider(BbmMenuConfig config) {
        // Same ownership check as hasMimeType, fixed to the item mime type. queryAccountId uses it
        // to treat an account without its menu provider as missing.
        return MenuProviderHelper.isOwner(config.context, "vnd.android.cursor.item/vnd.bb.bbme-item", BbmProviderUris.menuProviderUri.toString());
    }

    /**
     * Writes only non-null fields, so an item with neither subtitle nor preview icon yields {}.
     * previewIcon comes from item.mimeType, which readItems filled from preview_icon.
     */
    private String buildTertiaryJson(BbmListItem item) {
        try {
            final JSONObject json = new JSONObject();
            if (item.subtitle != null)
                json.put("subtitle", item.subtitle);
            if (item.mimeType != null)
                json.put("previewIcon", item.mimeType);

            return json.toString();
        } catch (JSONException e) {
            Logger2.warnException("BbmProvider", e, "Failed to form JSON");
        }
        return "";
    }

    /**
     * Returns the id of the BBMe account, or -1 if there is no BBMe account.
     */
    private long findAccountId(BbmMenuConfig config) {
        // Returns the first matching row's id without checking status, so an account that is not
        // active still counts here as long as it matches ACCOUNT_WHERE_CLAUSE.
        long accountId = -1L;

        final Cursor cursor = config.context.getContentResolver().query(AccountsContract.CONTENT_URI,
                AccountsContract.ID_PROJECTION, ACCOUNT_WHERE_CLAUSE, accountTypes, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                accountId = cursor.getLong(0);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return accountId;
    }

    /**
     * Look up the active BBMe account in the Account Registry.
     *
     * @param config BBMe integration configuration.
     * @return The id of the active BBMe account, or -1 if there is none or its menu provider is not registered.
     */
    private long queryAccountId(BbmMenuConfig config) {
        long accountId = -1L;

        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(AccountsContract.CONTENT_URI, new String[]{
                            "_id", "status"}, ACCOUNT_WHERE_CLAUSE, accountTypes,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                // Status 2 is the only value accepted as active, the same value insertAccount and
                // activateAccount write.
                if (cursor.getInt(1) != 2) {
                    Logger2.info("BbmProvider", "BBMe Account is registered but not Active");
                } else {
                    accountId = cursor.getLong(0);
                    // An active account without its menu provider registration is reported as -1,
                    // so refreshAccountState reruns the full registration, and registerMimeType
                    // adds the provider again.
                    if (!hasMenuProvider(config)) {
                        Logger2.warn("BbmProvider", "BBMe Menu Provider is not registered but BBMe Account is.");
                        accountId = -1L;
                    }
                }
            } else {
                Logger2.debug("BbmProvider", "No BBMe account registered");
                accountId = -1L;
            }
        } catch (SecurityException ex) {
            Logger2.errorException("BbmProvider", ex, "BBCI does not have proper permissions");
        } catch (Exception ex) {
            Logger2.errorException("BbmProvider", ex, "Error querying for account");
        } finally {
            CloseUtils.closeCursor(cursor);
        }
        return accountId;
    }

    /**
     * Reachable means a provider client was acquired for the conversations URI and a full query
     * returned a non-null cursor. A null client, a null cursor or any exception counts as
     * unreachable.
     */
    private boolean isBbmeReachable(BbmMenuConfig config) {
        boolean result = false;
        ContentProviderClient client = getContentResolver().acquireContentProviderClient(config.conversationsUri);
        if (client != null) {
            Cursor cursor = null;
            try {
                cursor = client.query(config.conversationsUri, null, null, null, null);
                result = (cursor != null);
            } catch (SecurityException ex) {
                result = false;
                Logger2.info("BbmProvider", "Unreachable - Not authorized to access BBMe through URI:%s", config.conversationsUri);
                Logger2.logException("BbmProvider", ex, "BBMe security exception on URI:%s", config.conversationsUri);
            } catch (Exception ex) {
                result = false;
                Logger2.info("BbmProvider", "Unreachable - Failed to query BBMe through URI:%s", config.conversationsUri);
                Logger2.logException("BbmProvider", ex, "BBMe exception on URI:%s", config.conversationsUri);
            } finally {
                CloseUtils.closeCursor(cursor);
                CloseUtils.releaseClient(client);
            }
        } else {
            Logger2.debug("BbmProvider", "Unreachable - Can't acquire BBMe Content Provider through URI:%s", config.conversationsUri);
        }
        return result;
    }

    /**
     * Insert a new BBMe account.
     *
     * @param config BBMe integration configuration.
     * @return ID of new BBCI-searchable account.
     */
    private long insertAccount(BbmMenuConfig config) throws Exception {
        // The label resource supplies the application, display and account names alike.
        final String appName = config.context.getString(config.labelRes);
        Logger2.info("BbmProvider", "Inserting new BBMe account for %s", appName);

        ContentValues values = new ContentValues();
        values.put("application_name", appName);
        values.put("display_name", appName);
        values.put("name", appName);
        values.put("type", "com.bbm");

        values.put("application_icon", config.whiteIconRes);
        values.put("application_icon_res_name", config.whiteIconName);
        values.put("capabilities", config.flags);
        // New accounts start with status 2 and config.flags as capabilities, the same pair
        // activateAccount writes.
        values.put("status", 2);

        final Uri uri = config.context.getContentResolver().insert(AccountsContract.CONTENT_URI, values);
        if (uri == null)
            throw new Exception("Failed to register BBMe account - insert failed");

        // The new id is the insert URI's last segment, so a URI ending in 17 yields 17. A
        // non-numeric segment throws NumberFormatException, which registerAccount catches like any
        // other failure.
        return Long.parseLong(uri.getLastPathSegment());
    }

    /**
     * Activate an existing BBMe account if it is not active, setting its status and capabilities.
     *
     * @param cursor Query results with registered account details.
     * @param config BBMe integration configuration.
     * @return ID of existing account.
     */
    private long activateAccount(Cursor cursor, BbmMenuConfig config) {
        // Expects the cursor on a row with _id in column 0 and status in column 1, as queried by
        // ensureAccount. A failed update is only logged and the id is still returned, so
        // registration continues with it.
        final long accountId = cursor.getLong(0);
        if (cursor.getInt(1) == 2)
            Logger2.info("BbmProvider", "Found active BBMe account id:%d", accountId);
        else {
            Logger2.info("BbmProvider", "Activating existing BBMe account id:%d", accountId);
            final Uri uri = Uri.withAppendedPath(AccountsContract.CONTENT_URI, String.valueOf(accountId));
            ContentValues values = new ContentValues();
            values.put("status", 2);
            values.put("capabilities", config.flags);
            if (config.context.getContentResolver().update(uri, values, null, null) != 1)
                Logger2.warn("BbmProvider", "Failed to activate BBMe Account");
        }
        return accountId;
    }

    /**
     * Ensure a BBMe account exists.
     *
     * @param config BBMe integration configuration.
     * @return new or activated account id
     */
    private long ensureAccount(BbmMenuConfig config) throws Exception {
        // Reuses the first account matching ACCOUNT_WHERE_CLAUSE, activating it if needed, and
        // inserts a new one only when none matches. The cursor is closed after either path returns
        // or throws.
        Cursor cursor = null;
        final ContentResolver r = config.context.getContentResolver();
        try {
            cursor = r.query(AccountsContract.CONTENT_URI, new String[]{"_id",
                    "status"}, ACCOUNT_WHERE_CLAUSE, accountTypes, null);
            if (cursor != null && cursor.moveToFirst())
                return activateAccount(cursor, config);
            else
                return insertAccount(config);
        } finally {
            CloseUtils.closeCursor(cursor);
        }
    }

    /**
     * Returns the given timestamp, or the current time if it is zero.
     *
     * @param timestamp
     * @return The timestamp in millis.
     */
    protected long resolveTimestamp(long timestamp) {
        // Example: 0 becomes System.currentTimeMillis(), while 1500000 is returned unchanged.
        return (timestamp == 0) ? System.currentTimeMillis() : timestamp;
    }

    /**
     * Runs on the main looper after the delay and only forwards its action to BbmSyncRequester; it
     * holds the given context until then.
     */
    private static class ActionRunnable implements Runnable {
        private Context context;
        private String action;

        ActionRunnable(Context context, String action) {
            this.context = context;
            this.action = action;
        }

        @Override
        public void run() {
            BbmSyncRequester.requestSync(context, action);
        }
    }

    /**
     * Matches accounts of the given type whose capabilities ANDed with this constant are nonzero.
     * As a compile-time constant, it can be used by the methods above even though it is declared
     * last.
     */
    private static final String ACCOUNT_WHERE_CLAUSE =
            "type=? AND capabilities & 8796093022208";
}
