/*
 * Implements the message content provider: it maps each incoming uri to a table processor that
 * runs the query, insert, update or delete on the message database held by dbHelper. Writes run
 * inside a transaction tied to a batch record. A batch is created per call, or once per applyBatch
 * through the thread-local batchIds, and is marked ready before the transaction is allowed to
 * commit. After a successful write, reset hands a ChangeLogProcessor to a single-worker executor
 * that shares dbLock with database closing. openFile serves message, body and attachment files,
 * and pimCall handles account and change-log commands. Delayed file and batch cleanups run on a
 * shared scheduler.
 */
package com.garrobex.message.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import app.common.Logger2;

import app.galsarel.provider.AccountContract;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;

import app.message.action.ActionPlanner;

import app.message.processor.AccountTableProcessor;
import app.message.processor.ConversationToMessageTableProcessor;
import app.message.processor.EntityTableProcessor;
import app.message.processor.MessageTableProcessor;

import com.garrobex.message.provider.processor.AddressTableProcessor;
import com.garrobex.message.provider.processor.AttachmentProcessor;
import com.garrobex.message.provider.processor.BodyTableProcessor;
import com.garrobex.message.provider.processor.DownloadTableProcessor;
import com.garrobex.message.provider.processor.ContactDeltaProcessor;
import com.garrobex.message.provider.processor.ContactProcessor;
import com.garrobex.message.provider.processor.ConversationTableProcessor;
import com.garrobex.message.provider.processor.FolderAttributeProcessor;
import com.garrobex.message.provider.processor.FolderSuggestionProcessor;
import com.garrobex.message.provider.processor.MessageProcessor;
import com.garrobex.message.provider.processor.SearchProcessor;
import com.garrobex.pimbase.provider.PimContentProvider;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import messaging.store.AttachmentFiles;
import messaging.store.AttachmentSource;
import messaging.store.UriParams;

/**
 * Shared static state (uri matcher, table list, executors, lock) is common to every instance,
 * while dbHelper and batchIds belong to this instance.
 */
public class MessageProvider extends PimContentProvider implements AttachmentSource {
    private static final String TAG = "MessageProvider";
    /**
     * Single thread shared by the delayed account-file cleanup (5 seconds) and the empty-batch
     * cleanup (10 seconds), so these tasks run one after another.
     */
    private static final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    /**
     * Volatile because executor and scheduler threads read it while it is created in
     * initializeDatabaseHelpers and set to null by closeDatabases(true).
     */
    protected volatile MessageProvider2 dbHelper;
    /**
     * Capacity 2 bounds how many change-log runs can wait behind the one in progress; see
     * newChangeLogExecutor for what happens when it is full.
     */
    protected static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(2);
    /**
     * Indexed by the upper bits of a uri match (match >> 12), so position in this list must equal
     * that table number.
     */
    private static final ArrayList<ProviderEntry> tableInfos;
    protected static ExecutorService executor;
    private static final UriMatcher uriMatcher;
    /**
     * Holds a batch id only between applyBatchBeginTransaction and applyBatchEndTransaction on the
     * same thread; null elsewhere, which tells obtainBatchId and isBatchCommitted to handle the
     * batch themselves.
     */
    private ThreadLocal<Long> batchIds = new ThreadLocal<Long>();
    /**
     * Guards closing of dbHelper and is handed to ChangeLogProcessor and registerContactObservers,
     * so database closing and change-log work synchronize on the same object.
     */
    protected static final Object dbLock;

    static {
        // The queue must already exist, which holds because static fields initialize in textual
        // order and taskQueue is declared earlier.
        executor = newChangeLogExecutor(taskQueue);
        dbLock = new Object();
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        // Note: table entries must follow the order of uri match index!!!!
        tableInfos = new ArrayList<ProviderEntry>(11);
        // Index 0 is reached by "message" patterns: match 0 or 1, shifted right by 12, gives 0.
        // Conversation-routed operations also use this entry.
        tableInfos.add(0,
                new ProviderEntry("Message",
                        MessageContract.MessageTable.messageUri,
                        MessageContract.MessageTable.notifyUri));
        // Index 1 comes from the folder patterns, for example 4097 >> 12 = 1.
        tableInfos.add(1,
                new ProviderEntry("Folder",
                        FolderContract.FolderColumns.folderUri,
                        FolderContract.FolderColumns.notifierFolderUri));
        tableInfos.add(2,
                new ProviderEntry("MessageContact",
                        MessageContract.AccountTable.accountUri,
                        MessageContract.AccountTable.notifierAccountUri));
        tableInfos.add(3,
                new ProviderEntry("MessageAttachment",
                        MessageContract.AttachmentTable.attachmentUri,
                        MessageContract.AttachmentTable.notifierAttachmentUri));
        tableInfos.add(4,
                new ProviderEntry("MessageBody",
                        MessageContract.BodyTable.bodyUri,
                        MessageContract.BodyTable.notifierBodyUri));
        tableInfos.add(5,
                new ProviderEntry("Conversation",
                        MessageContract.ConversationTable.conversationUri,
                        MessageContract.ConversationTable.notifierConversationUri));
        // Search reuses the message notify uri, so search changes are reported as message changes.
        tableInfos.add(6,
                new ProviderEntry("FtsSearch",
                        MessageContract.SearchColumns.searchUri,
                        MessageContract.MessageTable.notifyUri));
        tableInfos.add(7,
                new ProviderEntry("ContactInfo",
                        MessageContract.ContactInfoTable.contactInfoUri,
                        MessageContract.ContactInfoTable.notifierContactInfoUri));
        // Reached from foldersuggestion (32768 >> 12 = 8); no notifier uri is given for this
        // entry.
        tableInfos.add(8,
                new ProviderEntry("Folder",
                        MessageContract.FolderTable.folderTableUri,
                        null));
        // Reached from recipientsdelta (36864 >> 12 = 9); it uses the message view uri with no
        // notifier.
        tableInfos.add(9,
                new ProviderEntry("Message",
                        MessageContract.MessageViewTable.messageViewUri,
                        null));
        // Reached from mimecontent (40960 >> 12 = 10).
        tableInfos.add(10,
                new ProviderEntry("Message",
                        MessageContract.FileUris.fileUri,
                        null));
        // Indices 11 to 13 go past the initial capacity of 11, which only sizes the backing array;
        // add(index) accepts them because each index equals the current size.
        tableInfos.add(11,
                new ProviderEntry("FolderAttribute",
                        FolderContract.FolderAttributeContract.folderAttributeUri,
                        FolderContract.FolderAttributeContract.notifierFolderAttributeUri));
        tableInfos.add(12,
                new ProviderEntry("CalendarAttachment",
                        MessageContract.CalendarAttachmentTable.calendarAttachmentUri,
                        MessageContract.CalendarAttachmentTable.notifierCalendarAttachmentUri));
        tableInfos.add(13,
                new ProviderEntry("Category",
                        AccountContract.CategoryContract.categoryUri,
                        AccountContract.CategoryContract.notifierCategoryUri));
    }

    /** The change-log executor: one worker over the queue. */
    static ExecutorService newChangeLogExecutor(final BlockingQueue<Runnable> queue) {
        final TimeUnit unit = TimeUnit.MILLISECONDS;
        // One core and one maximum thread with a zero keep-alive. Once the worker is busy and the
        // two queue slots are full, DiscardPolicy drops further submissions silently rather than
        // throwing, so reset never blocks or fails.
        return new ThreadPoolExecutor(1, 1, 0, unit, queue,
                new ThreadPoolExecutor.DiscardPolicy());
    }

    /**
     * Registers two patterns per path: the bare path at matchStart and path plus a numeric id at
     * matchStart + 1. For example "folder" gives 4096 and "folder/#" gives 4097, which is why a
     * low part of 1 means "ends with an id".
     */
    private void addUriPattern(final String path, final int matchStart) {
        uriMatcher.addURI(MessageContract.authority, path, matchStart + 0);
        uriMatcher.addURI(MessageContract.authority, path + "/#", matchStart + 1);
    }

    /**
     * Outside applyBatch this creates a new batch: type 20 for cacheable processors, 10 otherwise.
     * Inside applyBatch the batch already exists, so it returns -1, a value that isBatchCommitted
     * then ignores.
     */
    private long obtainBatchId(final SQLiteDatabase db, final boolean cacheEntities) {
        if (batchIds.get() == null) {
            long batchType = cacheEntities ? 20L : 10L;
            return dbHelper.createBatch(db, batchType);
        }
        return -1L;
    }

    /**
     * Establishes a processor that can handle operations for the given uri, selection & selection args. The processor
     * returned will be one that is appropriate for the actual db table that the uri is going to operate on.
     *
     * @param operation the operation type that will be performed (INSERT, UPDATE, QUERY, DELETE)
     * @param uri the uri we are operating on
     * @param selection the selection text, can be null
     * @param selectionArgs the selection arguments text, can be null
     * @return a valid processor, or null indicating this uri isn't supported by this provider
     */
    @SuppressWarnings("SpellCheckingInspection")
    private MessageProcessor createProcessor(final OperationType operation,
                                             final Uri uri,
                                             String selection,
                                             final String[] selectionArgs) {
        // Set only for conversation non-query operations without an id, so the processor also gets
        // the caller's selection before it is wrapped in the conversation subquery.
        String originalSelection = null;
        MessageProcessor tableProcessor = null;
        // Match values carry the table number in the bits above 0xfff and the path form in the low
        // 12 bits, as registered in registerUriPatterns.
        final int uriMatch = uriMatcher.match(uri);
        ProviderEntry info;

        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.debug(TAG, "%s: uri=%s match=%d", operation, Logger2.formatUri(TAG, uri), uriMatch);
        }
        if (selection != null) {
            Logger2.debugSelection(TAG, selection, selectionArgs, "%s: original selection", operation);
        }
        if (uriMatch != UriMatcher.NO_MATCH) {
            if (isConversationRoute(operation, uri, uriMatch)) {
                // Conversation uri that is carried out on the message table.
                // A low match part of 1 means the uri ends with an id (".../#").
                if (operation == OperationType.QUERY) {
                    // For example "conversations/5" matches 20481, and 20481 & 0xfff = 1. A clause
                    // for id 5 is built, wrapped in the conversation subquery and merged with the
                    // caller's selection. A query without an id keeps the caller's selection
                    // unchanged.
                    if ((uriMatch & 0xfff) == 1) {
                        String convSubQuery = MessageProvider2.buildConversationSubquery(
                                DbQueryUtils.buildSelectionClause(uri.getLastPathSegment(), null));
                        selection = DbQueryUtils.appendWhere(convSubQuery, selection);
                    }
                } else {
                    if ((uriMatch & 0xfff) == 1) {
                        // For an id uri, the id clause and the caller's selection are combined
                        // before wrapping, so the original selection is not kept separately.
                        selection = DbQueryUtils.buildSelectionClause(uri.getLastPathSegment(), selection);
                    } else {
                        originalSelection = selection;
                    }
                    // Always limit the selection to the messages of the matching conversations
                    selection = MessageProvider2.buildConversationSubquery(selection);
                }
                info = tableInfos.get(0);
                // The uri match passed is 0, so the processor treats the operation as a plain
                // message-table operation whatever conversation match produced it.
                tableProcessor = new ConversationToMessageTableProcessor(dbHelper, info, uri, 0, selection,
                        selectionArgs, originalSelection);
            } else {
                // The upper bits of the match select the table, the lower bits the path form
                info = tableInfos.get(uriMatch >> 12);
                switch (uriMatch & 0xf000) {
                    case 0:
                        tableProcessor = new MessageTableProcessor(dbHelper, info, uri,
                                uriMatch, selection, selectionArgs);
                        break;
                    case 4096:
                        tableProcessor = new EntityTableProcessor(dbHelper, info, uri,
                                uriMatch, selection, selectionArgs);
                        break;
                    case 8192:
                        tableProcessor = new ContactProcessor(dbHelper, info, uri,
                                uriMatch, selection, selectionArgs);
                        break;
                    case 12288:
                        tableProcessor = new AttachmentProcessor(dbHelper, info, uri,
                                uriMatch, selection, selectionArgs);
                        break;
                    case 16384:
                        tableProcessor = new BodyTableProcessor(dbHelper, info, uri,
                                uriMatch, selection, selectionArgs);
                        break;
                    case 20480:
                        tableProcessor = new ConversationTableProcessor(dbHelper, info, uri,
                                uriMatch, selection, selectionArgs);
                        break;
                    case 24576:
                        tableProcessor = new SearchProcessor(dbHelper, info, uri,
                                uriMatch, selection, selectionArgs);
                        break;
                    case 28672:
                        // The image download list accepts only updates; for other operations the
                        // processor stays null and the caller returns 0 or null.
                        if (operation == OperationType.UPDATE) {
                            tableProcessor = new AddressTableProcessor(dbHelper, info, uri,
                                    uriMatch, selection, selectionArgs);
                        }
                        break;
                    case 32768:
                        tableProcessor = new FolderSuggestionProcessor(dbHelper, info, uri,
                                uriMatch, selection, selectionArgs);
                        break;
                    case 36864:
                        tableProcessor = new ContactDeltaProcessor(dbHelper, info, uri,
                                uriMatch, selection, selectionArgs);
                        break;
                    case 45056:
                        tableProcessor = new FolderAttributeProcessor(dbHelper, info, uri,
                                uriMatch, selection, selectionArgs);
                        break;
                    case 49152:
                        tableProcessor = new DownloadTableProcessor(dbHelper, info, uri,
                                uriMatch, selection, selectionArgs);
                        break;
                    case 53248:
                        tableProcessor = new AccountTableProcessor(dbHelper, info, uri,
                                uriMatch, selection, selectionArgs);
                        break;
                    // Matches with no case here, such as the mimecontent pattern 40960, leave the
                    // processor null; that uri is only served through openFile.
                    default:
                        Logger2.error(TAG, "createTableProcessor: Unknown table %d for operation %s",
                                (uriMatch & 0xf000), operation);
                }

                if (tableProcessor != null && (uriMatch & 0xfff) == 1) {
                    tableProcessor.addSelection(uri.getLastPathSegment());
                }
            }
        } else {
            Logger2.error(TAG, "%s: uri not supported %s", operation, uri);
            // Callers read null as an unsupported uri: pimDelete and pimUpdate return 0, and
            // pimInsert and pimQuery return null.
            return null;
        }
        if (selection != null) {
            Logger2.debugSelection(TAG, selection, selectionArgs, "%s: updated selection", operation);
        }
        return tableProcessor;
    }

    /**
     * The task runs 5 seconds later on the shared scheduler. An id of -1 (from an unparsable or
     * missing argument) cleans stale account folders instead of deleting one account's files.
     */
    private void scheduleDelayedUpdate(final Context context, final long accountId) {
        Runnable task = () -> {
            if (accountId != -1) {
                MessageFileUtils.deleteMessageFiles(context, accountId);
            } else {
                MessageFileUtils.cleanupStaleAccountFolders(context);
            }
        };
        // Run this task 5 seconds from now.
        scheduler.schedule(task, 5, TimeUnit.SECONDS);
    }

    /**
     * Never returns null. For example "42" gives 42, while null or "abc" gives -1, which the
     * account branches of pimCall treat as "no specific account".
     */
    private Long parseBatchId(String syncKey) {
        Long batchId = -1L;
        if (syncKey != null) {
            try {
                batchId = Long.valueOf(syncKey);
            } catch (NumberFormatException nfe) {
                // Not a number: keep -1
            }
        }
        return batchId;
    }

    public static boolean isSyncAdapterCall(final Uri uri) {
        return UriParams.getBooleanQueryParameter(uri, "caller_is_syncadapter", false);
    }

    /**
     * True for any non-sync-adapter call. A sync adapter call counts only when it also carries
     * user_action: "?caller_is_syncadapter=true" gives false, while adding "&user_action=true"
     * gives true.
     */
    public static boolean shouldNotifyChange(final Uri uri) {
        return !isSyncAdapterCall(uri) || UriParams.getBooleanQueryParameter(uri, "user_action", false);
    }

    /**
     * Returns the first entry whose accountId equals tableName, so for names that repeat in the
     * list, such as "Message", the earliest index wins; it returns null when nothing matches.
     */
    public static Uri getTableUri(String tableName) {
        for (ProviderEntry i : tableInfos) {
            if (i.accountId.equals(tableName)) {
                return i.mimeUri;
            }
        }
        return null;
    }

    private void registerUriPatterns() {
        // Synchronized because the matcher is static and shared, while each instance registers its
        // patterns from pimOnCreate.
        synchronized (uriMatcher) {
            addUriPattern("message", 0);
            addUriPattern("folder", 4096);
            addUriPattern("messagecontact", 8192);
            // The offset 8194 keeps this longer form apart from 8192/8193; addUriPattern also adds
            // 8195 for the form with a trailing id.
            addUriPattern("messagecontact/#/#", 8194);
            addUriPattern("messageattachment", 12288);
            // Match 12290 is the form openFile serves as a cached attachment file.
            addUriPattern("messageattachment/cache/*", 12290);
            addUriPattern("messagebody", 16384);
            addUriPattern("messagebody/#/*", 16386);
            addUriPattern("conversations", 20480);
            addUriPattern("list_item/search", 24576);
            addUriPattern("imagedownloadwhitelist", 28672);
            addUriPattern("foldersuggestion", 32768);
            // Registered for openFile (match 40960); createProcessor has no table case for it.
            addUriPattern("mimecontent/#/*", 40960);
            addUriPattern("recipientsdelta", 36864);
            addUriPattern("folderattribute", 45056);
            addUriPattern("calendarattachment", 49152);
            addUriPattern("calendarattachment/cache/*", 49154);
            addUriPattern("category", 53248);
        }
    }

    /**
     * Outside applyBatch this marks the batch ready, and a false result makes the caller roll
     * back. Inside applyBatch it returns true, because applyBatchSetTransactionSuccessful marks
     * the shared batch instead.
     */
    private boolean isBatchCommitted(final SQLiteDatabase db, final long batchId) {
        if (batchIds.get() == null) {
            return dbHelper.markBatchReady(db, batchId);
        }
        return true;
    }

    /**
     * Broadcasts a provider-changed intent for the given uri to receivers holding the internal permission.
     */
    private void sendChangedBroadcast(final Uri uri) {
        final Intent intent = new Intent("com.garrobex.intent.action.PIM_PROVIDER_CHANGED", uri);
        // Lets receivers in packages in the stopped state also get the broadcast; only receivers
        // holding the internal permission are delivered to.
        intent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        getContext().sendBroadcast(intent, "com.garrobex.pim.permission.INTERNAL");
    }

    /**
     * Determines if an operation on the conversation table is to be carried out
     * on the message table for the messages of the conversations.
     *
     * @param operationType the operation type being performed (insert, update, delete, query)
     * @param uri the uri being referenced
     * @param table the uri match
     * @return true if the operation is routed to the message table
     */
    private static boolean isConversationRoute(final OperationType operationType,
                                               final Uri uri,
                                               final int table) {
        final boolean conversationRoute;
        // Only uris whose upper bits select the conversations table, 20480 and 20481, can be
        // routed.
        if ((table & 0xf000) == 20480) {
            switch (operationType) {
                case QUERY:
                    conversationRoute = UriParams.getBooleanQueryParameter(uri, "message", false);
                    break;
                case UPDATE:
                    // An update is routed to messages by default; the "updateConversation"
                    // parameter keeps it on the conversation table.
                    conversationRoute = !UriParams.getBooleanQueryParameter(uri, "updateConversation", false);
                    break;
                case DELETE:
                    conversationRoute = true;
                    break;
                case INSERT:
                    // FALLTHROUGH Not supported
                default:
                    conversationRoute = false;
                    break;
            }
        } else {
            conversationRoute = false;
        }

        return conversationRoute;
    }

    /**
     * Calls the base sendNotifierChange directly instead of this class's override, so the
     * broadcast is sent at most once and only when sendBroadcastIntent asks for it.
     */
    @Override
    public Uri buildUri(final Uri uri,
                        final String altAuthority,
                        final String altPath,
                        final boolean sendBroadcastIntent) {
        Logger2.debug(TAG, "sendChangeNotification: %s %s %s", uri.toString(), altAuthority, altPath);
        Uri newUri = super.sendNotifierChange(uri, altAuthority, altPath);
        if (sendBroadcastIntent) {
            sendChangedBroadcast(newUri);
        }
        return newUri;
    }

    @Override
    protected void applyBatchBeginTransaction(ArrayList<SQLiteDatabase> databases, ArrayList<ContentProviderOperation> operations) {
        super.applyBatchBeginTransaction(databases, operations);

        // Skips batch setup when there are no databases or no operations, leaving batchIds null so
        // each operation falls back to creating its own batch.
        if (databases != null && databases.size() > 0 && operations != null && operations.size() > 0) {
            SQLiteDatabase db = databases.get(0);
            Uri uri = operations.get(0).getUri();
            boolean useInternalNotifier = shouldNotifyChange(uri);
            // The batch type depends on the first operation's uri only: 20 when shouldNotifyChange
            // is true, 10 otherwise.
            long batchId = dbHelper.createBatch(db, useInternalNotifier ? 20L : 10L);
            // From here until applyBatchEndTransaction, obtainBatchId returns -1 and
            // isBatchCommitted returns true on this thread, so all operations share this one
            // batch.
            batchIds.set(batchId);
            Logger2.info(TAG, "applyBatch: batchId: %d, %d ops", batchId, operations.size());
        }
    }

    @Override
    protected void applyBatchEndTransaction(final ArrayList<SQLiteDatabase> databases) {
        super.applyBatchEndTransaction(databases);
        Long batchId = batchIds.get();
        if (batchId != null) {
            // The thread-local is cleared before reset so later calls on this pooled binder thread
            // start their own batches again.
            batchIds.remove();
            reset();
        }
    }

    @Override
    protected void applyBatchSetTransactionSuccessful(ArrayList<SQLiteDatabase> dbList, ContentProviderResult[] results) {
        Long batchId = batchIds.get();
        if (batchId != null) {
            SQLiteDatabase db = dbList.get(0);
            // Success is passed to the base class only after the batch is marked ready, so the
            // batch and its rows commit together.
            if (dbHelper.markBatchReady(db, batchId)) {
                super.applyBatchSetTransactionSuccessful(dbList, results);
            }
        }
    }

    @Override
    public void reset() {
        // While the base provider reports it is locked, change-log processing is not scheduled.
        if (PimContentProvider.isLocked()) {
            return;
        }
        Logger2.debug(TAG, "scheduleProcessChanges begin");
        Runnable logProcessor = new ChangeLogProcessor(dbLock, this, dbHelper, new ActionPlanner());
        // Goes to the bounded single-worker executor; if one run is active and two are already
        // waiting, this one is dropped.
        executor.execute(logProcessor);
    }

    @Override
    protected void closeAllDatabases() {
        // Close and DO NOT null
        closeDatabases(false);
    }

    @Override
    public void dump(final FileDescriptor fd, final PrintWriter writer, String[] args) {
        // Writes a fixed build identifier line ahead of the base provider's dump output.
        writer.println("BBCI APK SHA: 1a09fa5ecc7e34f9f9c56268b7c4473ca54221c1");
        super.dump(fd, writer, args);
    }

    protected void closeDatabases(final boolean fileSystemChanged) {
        // Holds dbLock so closing cannot interleave with other code synchronized on the same lock,
        // such as the change-log processor it is handed to.
        synchronized (dbLock) {
            if (dbHelper != null) {
                dbHelper.close();
                if (fileSystemChanged) {
                    dbHelper = null;
                }
            }
        }
    }

    /**
     * Returns the current database helper for the SQLite database
     */
    @Override
    protected SQLiteOpenHelper[] getDatabaseHelpers(final boolean fileSystemChanged) {
        // Ignores fileSystemChanged and always returns a one-element array with the current
        // helper, which is null after closeDatabases(true).
        return new SQLiteOpenHelper[]{ dbHelper };
    }

    @Override
    protected SQLiteDatabase getReadableDatabase() {
        return dbHelper.getReadableDatabase();
    }

    @Override
    public String getType(final Uri uri) {
        final int match = uriMatcher.match(uri);
        // Only single-record uris get a type: 1 is "message/#" and 4097 is "folder/#". The
        // mime_type column is read back through the content resolver, so the lookup goes through
        // this provider's own query path.
        if (match == 1 || match == 4097) {
            final ContentResolver resolver = getContext().getContentResolver();
            final Cursor cursor = resolver.query(uri, new String[]{"mime_type"},
                    null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        // Only the first row is read; an empty cursor or a null cursor makes
                        // getType return null.
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return null;
    }

    @Override
    protected SQLiteDatabase getWritableDatabase() {
        return dbHelper.getWritableDatabase();
    }

    @Override
    protected boolean handleStartDbMaintenance(SQLiteOpenHelper[] dbHelpers) {
        // Helper maintenance runs before the base maintenance, and the empty-batch cleanup is then
        // scheduled 10 seconds later.
        dbHelper.performMaintenance();
        boolean result = super.handleStartDbMaintenance(dbHelpers);
        scheduleCleanUp(dbHelper.getWritableDatabase());
        return result;
    }

    @Override
    protected void initializeContentSyncManager() {
        mContentSyncManager = dbHelper.getSyncAdapter(getContext());
    }

    @Override
    protected void initializeDatabaseHelpers() {
        dbHelper = new MessageProvider2(getContext(), "MessageProvider.db", this);
    }

    @Override
    protected Bundle onFullSyncRequest(final long accountId) {
        final Bundle result = new Bundle();
        // The result key holds 1 when the resync succeeds and 0 otherwise; change-log processing
        // is triggered either way.
        boolean status = dbHelper.handleContentResync(dbHelper.getWritableDatabase(), accountId);
        result.putInt("com.garrobex.sync.PIM_CONSISTENCY_CHECK_RESULT", status ? 1 : 0);
        reset();
        return result;
    }

    @Override
    public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
        if (Logger2.isLoggable(TAG, Log.DEBUG)) {
            Logger2.debug(TAG, "openFile: %s", Logger2.formatUri(TAG, uri));
        }

        ParcelFileDescriptor fd = null;
        // openFile may only throw FileNotFoundException, so each branch turns an IOException into
        // one with the same message.
        switch (uriMatcher.match(uri)) {
            case 1:
                try {
                    // Match 1 is "message/#", opened through the read-only message file helper.
                    fd = MessageFileUtils.openMessageFileReadOnly(getWritableDatabase(), getContext(), uri, mode);
                    break;
                } catch (IOException e) {
                    throw new FileNotFoundException(e.getMessage());
                }

            case 12290:
                try {
                    fd = AttachmentFiles.openAttachment(getContext(), uri.getLastPathSegment(), mode);
                    break;
                } catch (IOException e) {
                    throw new FileNotFoundException(e.getMessage());
                }

            case 49154:
                try {
                    fd = AttachmentFiles.openAttachment(getContext(), uri.getLastPathSegment(), mode);
                    break;
                } catch (IOException e) {
                    throw new FileNotFoundException(e.getMessage());
                }

            case 16385:
            case 16386:
                try {
                    fd = MessageFileUtils.openBodyFile(getWritableDatabase(), getContext(), uri, mode);
                    break;
                } catch (IOException e) {
                    throw new FileNotFoundException(e.getMessage());
                }

            case 40960:
                try {
                    fd = MessageFileUtils.openMessageFile(getWritableDatabase(), getContext(), uri, mode);
                    break;
                } catch (IOException e) {
                    throw new FileNotFoundException(e.getMessage());
                }
        }

        // No descriptor for this uri - throw a FileNotFoundException
        if (fd == null) {
            // Also reached for any match not listed above, because fd stays null.
            throw new FileNotFoundException("no file associated with " + uri);
        }

        return fd;
    }

    /**
     * The task captures db and runs 10 seconds later on the shared scheduler, after the call that
     * scheduled it has returned.
     */
    void scheduleCleanUp(final SQLiteDatabase db) {
        Runnable deleteImageBatchesTask = new Runnable() {
            @Override
            public void run() {
                Logger2.info(TAG,"Starting cleanUpEmptyBatches Task");
                dbHelper.cleanUpEmptyBatches(db);
                Logger2.info(TAG, "Finishing cleanUpEmptyBatches Task");
            }
        };
        // Run this task 10 seconds from now.
        scheduler.schedule(deleteImageBatchesTask, 10, TimeUnit.SECONDS);
    }

    // *********************** NOTE ******************************************************************
    // Start of section implementing pimProvider abstract methods
    // ***********************************************************************************************

    @Override
    protected Bundle pimCall(String method, String arg, Bundle extras) {
        // Decides the return value: Bundle.EMPTY when true, null otherwise.
        boolean accountOperationSuccessfully = false;
        Logger2.info(TAG, "pimCall: " + method + "(" + arg + ")");

        switch (method) {
            case "mcp_process_changelog":
                // Observers are registered first. Every batch is then marked ready so the
                // change-log run started by reset can process them. This branch leaves the success
                // flag false, so the call returns null.
                dbHelper.registerContactObservers(dbLock);
                SQLiteDatabase db = getWritableDatabase();
                dbHelper.markAllBatchesReady(db);
                reset();
                scheduleCleanUp(db);
                Logger2.info(TAG, "MCP_START_BACKGROUND_PROCESSING");
                break;
            case "mcp_account_added":
                //fall through
            case "mcp_account_deleted":
                //fall through
            case "mcp_multiple_accounts_deleted":
                db = getWritableDatabase();
                // Account changes run in their own transaction with a batch of type 30, committed
                // only when the account step and markBatchReady both succeed.
                MessageProvider2.beginTransactionCompat(db);

                try {
                    long batchId = dbHelper.createBatch(db, 30L);
                    Long accountId = parseBatchId(arg);
                    // Only an add with a numeric argument inserts. Any other case, including an
                    // add whose argument does not parse (-1), goes to deleteAccountOrUnused. For
                    // example "mcp_account_deleted" with "7" deletes account 7 and, 5 seconds
                    // later, its files.
                    if (method.equals("mcp_account_added") && accountId.longValue() != -1L) {
                        accountOperationSuccessfully = AccountCache.insertAccount(getContext(), db, accountId);
                    } else {
                        accountOperationSuccessfully = AccountCache.deleteAccountOrUnused(getContext(), db, accountId);
                        if (accountOperationSuccessfully) {
                            // The file cleanup is scheduled before the transaction commits, so it
                            // still runs 5 seconds later even if markBatchReady fails afterwards.
                            scheduleDelayedUpdate(getContext(), accountId);
                        }
                    }
                    if (accountOperationSuccessfully) {
                        accountOperationSuccessfully = dbHelper.markBatchReady(db, batchId);
                        if (accountOperationSuccessfully) {
                            db.setTransactionSuccessful();
                        }
                    }
                } catch (SQLException e) {
                    accountOperationSuccessfully = false;
                    Logger2.exception(TAG, e, "pimCall: SQLException - ");
                } finally {
                    // Without setTransactionSuccessful, ending the transaction rolls back both the
                    // batch and the account change.
                    db.endTransaction();
                }

                if (accountOperationSuccessfully) {
                    // Change-log processing is triggered only when the account change committed.
                    reset();
                }
                break;

            case "mcp_update_gmail_labeled_messages":
                try {
                    // Any exception is caught and logged, and leaves the flag false so the call
                    // returns null.
                    AccountCache.labelGmailMessagesForAllAccounts(getContext(), getWritableDatabase(), dbHelper);
                    accountOperationSuccessfully = true;
                } catch (Exception e) {
                    Logger2.error(TAG, "Unable to update labeled state on Gmail accounts: %s", e.getMessage());
                }
                break;

            default:
                // do nothing
        }

        return accountOperationSuccessfully ? Bundle.EMPTY : null;
    }

    @Override
    public int pimDelete(Uri uri, String selection, String[] selectionArgs) {
        OperationType operation = OperationType.DELETE;
        MessageProcessor tableProcessor = null;
        long batchId;

        // Look-up the corresponding table processor to perform the delete
        tableProcessor = createProcessor(operation, uri, selection, selectionArgs);
        if (tableProcessor == null) {
            return 0;
        }

        int result = 0;
        SQLiteDatabase db = getWritableDatabase();
        // The transaction carries the base provider's listener, so its callbacks fire on commit or
        // rollback.
        MessageProvider2.beginTransactionWithListener(db, getTransactionListener());
        try {
            batchId = obtainBatchId(db, tableProcessor.isCacheable());
            // A negative count skips the commit and is returned as is. Zero or more commits only
            // if the batch is marked ready, otherwise it is rolled back and reported as 0.
            if ((result = tableProcessor.delete(db)) >= 0) {
                if (isBatchCommitted(db, batchId)) {
                    db.setTransactionSuccessful();
                } else {
                    result = 0;
                }
            }

        } catch (SQLException e) {
            result = 0;
            Logger2.exception(TAG, e, "%s: SQLException - ", operation);
        } finally {
            db.endTransaction();
        }

        // Notify if necessary
        if (result > 0) {
            // Change-log processing is scheduled only when rows were actually deleted.
            reset();
        }

        return result;
    }

    @Override
    public Uri pimInsert(Uri uri, ContentValues values) {
        OperationType operation = OperationType.INSERT;
        MessageProcessor tableProcessor = null;
        long batchId;

        // Look-up the corresponding table processor to perform the insert
        tableProcessor = createProcessor(operation, uri, null, null);
        if (tableProcessor == null) {
            return null;
        }

        Uri newRecord = null;
        SQLiteDatabase db = getWritableDatabase();
        MessageProvider2.beginTransactionWithListener(db, getTransactionListener());
        try {
            batchId = obtainBatchId(db, tableProcessor.isCacheable());
            // A null uri from the processor means nothing was inserted, so the transaction ends
            // without success.
            if ((newRecord = tableProcessor.insert(db, values)) != null) {
                if (isBatchCommitted(db, batchId)) {
                    db.setTransactionSuccessful();
                } else {
                    // A batch that could not be marked ready rolls back the insert and makes the
                    // call return null.
                    newRecord = null;
                }
            }

        } catch (SQLException e) {
            newRecord = null;
            Logger2.exception(TAG, e, "%s: SQLException - ", operation);
        } finally {
            db.endTransaction();
        }

        // Notify if necessary
        if (newRecord != null) {
            reset();
        }

        return newRecord;
    }

    @Override
    public boolean pimOnCreate() {
        // Only registers uri patterns; the database helper is set up through
        // initializeDatabaseHelpers.
        registerUriPatterns();
        return true;
    }

    /**
     * Processes a query operation by creating and applying a processor that can carry out the operation.
     *
     * @param uri           The URI to query. This can potentially have a record ID if this
     *                      is a request for a specific record.
     * @param projection    The list of columns to put into the cursor, or all columns if not specified
     * @param selection     A selection criteria to apply when filtering rows, or all rows if not
     *                      specified
     * @param selectionArgs You may include ?s in selection, which will be replaced by
     *                      the values from selectionArgs, in order that they appear in the selection.
     *                      The values will be bound as Strings.
     * @param sortOrder     How the rows in the cursor should be sorted.
     * @return The cursor to the results or null if match failed
     */
    @Override
    public Cursor pimQuery(Uri uri, String[] projection, String selection, String[] selectionArgs,
                           String sortOrder) {
        MessageProcessor tableProcessor = null;

        // Look-up the corresponding table processor to perform the query
        tableProcessor = createProcessor(OperationType.QUERY, uri, selection, selectionArgs);
        if (tableProcessor == null) {
            return null;
        }

        // Runs on the readable database with no transaction or batch, and a query never triggers
        // change-log processing.
        return tableProcessor.query(getReadableDatabase(), uri, projection, selection, selectionArgs, sortOrder);
    }

    /**
     * Process ShutDown. Called when the content provider is shutting down.
     */
    @Override
    public void pimShutdown() {
        // Passing true also sets dbHelper to null, unlike closeAllDatabases.
        closeDatabases(true);
    }

    /**
     * Processes an update operation (that is touching the database).
     *
     * @param uri       The URI to update. This can potentially have a record ID if this
     *                  is an update request for a specific record.
     * @param values    A set of column_name/value pairs to update in the database.
     * @param selection An optional restriction to apply to rows when updating.
     * @return The number of rows affected.
     */
    @Override
    public int pimUpdate(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        MessageProcessor tableProcessor = null;
        int result = 0;

        // Look-up the corresponding table processor to perform the update
        tableProcessor = createProcessor(OperationType.UPDATE, uri, selection, selectionArgs);
        if (tableProcessor == null) {
            return 0;
        }

        SQLiteDatabase db = getWritableDatabase();
        MessageProvider2.beginTransactionWithListener(db, getTransactionListener());
        try {
            long batchId = obtainBatchId(db, tableProcessor.isCacheable());

            // The batch, the processor update and the readiness check all run in one transaction,
            // so a failure at any step rolls back the others.
            if ((result = tableProcessor.update(db, values)) >= 0) {
                if (isBatchCommitted(db, batchId)) {
                    db.setTransactionSuccessful();
                } else {
                    result = 0;
                }
            }
        } catch (SQLException e) {
            result = 0;
            Logger2.exception(TAG, e, "pimUpdate: SQLException - ");
        } finally {
            db.endTransaction();
        }

        // Runs only once no transaction is open on db, so it is skipped while an outer
        // transaction, such as one begun for applyBatch, is still active.
        if (!db.inTransaction()) {
            tableProcessor.prepareValues(db, values);
        }

        // Notify if necessary
        if (result > 0) {
            reset();
        }

        return result;
    }

    /**
     * Sends the change notification and the provider-changed broadcast
     */
    @Override
    protected Uri sendNotifierChange(final Uri uri, final String absoluteAuthorityOverride,
                                     final String relativePathOverride) {
        // Every notification from the base provider also sends the provider-changed broadcast,
        // unlike buildUri where it is optional.
        Logger2.debug(TAG, "sendChangeNotification: %s %s %s", uri.toString(), absoluteAuthorityOverride, relativePathOverride);
        Uri newUri = super.sendNotifierChange(uri, absoluteAuthorityOverride, relativePathOverride);
        sendChangedBroadcast(newUri);
        return newUri;
    }

    // ***********************************************************************************************
    // End of section implementing pimProvider abstract methods
    // *********************** NOTE ******************************************************************

    private enum OperationType {
        /**
         * The name passed in is what toString returns, so log lines read, for example, "pimQuery:
         * uri=..." instead of the enum constant.
         */
        INSERT("pimInsert"),
        UPDATE("pimUpdate"),
        QUERY("pimQuery"),
        DELETE("pimDelete");

        private final String pimMethodName;

        private OperationType(final String pimMethodName) {
            this.pimMethodName = pimMethodName;
        }

        @Override
        public String toString() {
            return pimMethodName;
        }
    }
}
