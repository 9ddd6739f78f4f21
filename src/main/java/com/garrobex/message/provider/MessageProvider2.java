/*
 * Builds and maintains the message store's SQLite database. createSchema2 declares version-tagged
 * tables, views, indexes, triggers and migration callbacks on a SchemaBuilder, and onCreate,
 * onOpen and onPimUpgrade prepare the connection around that schema. Most consistency work happens
 * in SQL triggers assembled from strings here: they keep per-conversation counters and
 * last-message columns in step with Message rows and append change events to ChangeLogV2. Each
 * change event is stamped with the newest Batch row, so the code here brackets bulk changes with
 * createBatch and markBatchReady, while queryBatches, incrementBatchTries and the delete methods
 * govern how ready batches are picked and removed. Instance state holds lookup caches for
 * conversations, account profiles, entity values and contacts, plus a queue of change
 * notifications that sendPendingChanges flushes in groups.
 */
package com.garrobex.message.provider;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteTransactionListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.OperationCanceledException;
import android.os.Process;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.LongSparseArray;
import android.util.LruCache;
import android.util.Pair;

import app.calllog.AttachmentUtilities;
import app.galsarel.provider.FolderContract;
import app.galsarel.provider.MessageContract;
import messaging.store.AttachmentSource;
import messaging.store.UriParams;
import app.datagraph.DataGraphMapper;
import app.common.Logger2;
import priority.provider.PriorityProvider;
import db.schema.MigrationCallback;
import db.schema.SchemaBuilder;
import db.schema.SqlPairCallback;
import subjects.SubjectUtils;
import content.batch.ContentSyncManager;

import com.garrobex.datagraph.provider.DatagraphContract;
import com.garrobex.message.service.AccountValue;
import com.garrobex.message.service.ConversationValue;
import com.garrobex.message.service.MessageAttachmentValue;
import com.garrobex.message.service.MessageBodyValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.pimbase.database.PimDatabaseHelper;
import com.garrobex.priority.provider.PriorityContract;
import com.garrobex.profile.ProfileManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Database helper for the message provider: schema definition, triggers, batches and caches.
 */
public class MessageProvider2 extends PimDatabaseHelper {

    private static final String LOG_TAG = "MessageProvider";

    /**
     * Set by onOpen from the result of enableWriteAheadLogging and read by the static transaction
     * helpers, which choose a non-exclusive begin when it is true. Because it is static, it
     * reflects the most recently opened connection. Before any onOpen it is false, and the helpers
     * then use a plain exclusive beginTransaction.
     */
    private static boolean walEnabled;

    public static final String[] messageColumns = {"_id", "account_id", "folder_id", "subject", "body_preview",
            "mime_type", "timestamp", "state", "attachment_count", "remote_id", "dirty", "deleted"};
    public static final String[] messageExtraColumns = {"first_recipient", "sender", "download_images",
            "sender_address", "conversation_entity_uri"};

    /**
     * Count fields for Conversation table.
     */
    static final String[] countColumns = {"unread_count", "draft_count", "sent_count", "error_count", "filed_count",
            "inbound_count", "flagged_count", "high_importance_count", "low_importance_count", "meeting_invite_count"};
    /**
     * Paired by index with countColumns: entry i is the state mask counted by countColumns[i], so
     * index 0 pairs unread_count with 128 and index 1 pairs draft_count with 1. The version 8 to
     * 22 trigger builders walk both arrays with one index, so the two arrays must keep the same
     * length and order.
     */
    static final long[] countFlags = {128L, 1L, 16L, 32L, 256L, 2L, 16384L, 2048L, 1024L, 4096L};
    /**
     * Holds keys in the form uri + "_" + column, which isDirectNotify matches. notifyChange queues
     * matching changes in pendingChanges instead of sending them at once. The static block
     * registers one key: the Message notify URI with the column "insert".
     */
    static Set<String> directUris;

    /**
     * Projection maps from public column names to SQL expressions, filled once in the static block
     * and handed out by the getters. Entries such as entity_uri map to a COALESCE, so rows with a
     * NULL entity_uri still expose a URI built from the content URI and the row id.
     */
    private static final HashMap<String, String> messageColumnMap;
    private static final HashMap<String, String> messageViewColumnMap;
    private static final HashMap<String, String> conversationColumnMap;
    private static final HashMap<String, String> folderColumnMap;
    private static final HashMap<String, String> messageContactColumnMap;

    /**
     * Format string whose %1$s is a table prefix including the trailing dot. Formatting it with
     * "Message." yields COALESCE(Message.entity_uri, '<message content URI>/' || Message._id),
     * which is how messageColumnMap and messageViewColumnMap get their entity_uri expressions. The
     * constants below follow the same pattern, fixed to NEW, OLD, a view or another table.
     */
    public static final String entityUriTemplate;
    public static final String newMessageEntityUri;
    public static final String oldMessageEntityUri;
    public static final String messageViewEntityUri;
    public static final String conversationEntityUriExpr;
    public static final String conversationEntityUri;
    public static final String lastMessageEntityUri;
    public static final String folderEntityUri;
    public static final String newFolderEntityUri;
    public static final String oldFolderEntityUri;

    /**
     * Shared static values. batchReadyValues sets state 1 for markBatchReady and
     * markAllBatchesReady. newBatchValues starts with state 0, and every createBatch call
     * overwrites its priority before the insert, so one instance serves all new batches.
     */
    private static ContentValues batchReadyValues;
    private static ContentValues newBatchValues;

    /**
     * Created lazily by getSyncAdapter on first use and returned on every later call;
     * contactAdapter below follows the same pattern through getContactAdapter.
     */
    protected ContentSyncManager syncAdapter = null;
    protected PriorityProvider contactAdapter = null;
    /**
     * Guards registerContactObservers so the observer thread and content observers are set up at
     * most once per instance.
     */
    private boolean contactObserverRegistered = false;
    /**
     * Pending notifications keyed by uri, optional delta column and descendants flag, as built in
     * queueChange. notifyChange fills it for direct-notify URIs, and sendPendingChanges empties it
     * once it has sent them.
     */
    private Map<String, PendingNotification> pendingChanges = new HashMap<>();
    private Context context;
    private AttachmentSource notifier;
    /**
     * Maps the account id concatenated with the conversation server id to Conversation._id.
     * findOrInsertConversation fills it, deleteConversation removes single keys, and
     * resetConversationIdCache clears it.
     */
    private LruCache<String, Long> conversationIdCache;
    /**
     * Maps an account id to the capabilities value loaded through AccountValue. getAccountProfile
     * adds entries, and nothing in this class removes them.
     */
    private LongSparseArray<Long> profileIdCache;
    /**
     * Entity values keyed by makeCacheKey, such as "Conversation:6001", holding at most 100
     * entries with least-recently-used eviction.
     */
    private LruCache<String, ContentValues> valuesCache;
    /**
     * Outer key is the profile id, inner key the contact id, and the value is the set of
     * ContactInfo objects for that contact. onOpen and performMaintenance rebuild it from the
     * ContactInfo table; addContactToCache and removeContactFromCache adjust it in between.
     */
    private ConcurrentHashMap<Long, ConcurrentHashMap<Long, HashSet<ContactInfo>>> contactInfoCache;

    static {
        // The key must be built exactly as isDirectNotify builds it, uri + "_" + column, so this
        // entry matches notifyChange calls on the Message notify URI with the column "insert".
        directUris = new HashSet<>();
        directUris.add(MessageContract.MessageTable.NOTIFY_URI.toString() + "_insert");
        messageColumnMap = new HashMap<>();
        messageViewColumnMap = new HashMap<>();
        conversationColumnMap = new HashMap<>();
        folderColumnMap = new HashMap<>();
        messageContactColumnMap = new HashMap<>();

        Uri messageUri = MessageContract.MessageTable.CONTENT_URI;
        // Fallback URI expressions: a stored entity_uri wins; otherwise SQL concatenates the
        // content URI, a slash and the row id, giving for example '<message content URI>/2001' for
        // message 2001.
        entityUriTemplate = "COALESCE(%1$sentity_uri, '" + messageUri + "/' || %1$s_id)";
        newMessageEntityUri = "COALESCE(NEW.entity_uri, '" + messageUri + "/' || NEW._id)";
        oldMessageEntityUri = "COALESCE(OLD.entity_uri, '" + messageUri + "/' || OLD._id)";
        messageViewEntityUri = "COALESCE(Message_View.entity_uri, '" + messageUri + "/' || Message_View._id)";
        Uri conversationUri = MessageContract.ConversationTable.CONTENT_URI;
        conversationEntityUriExpr = "COALESCE(Conversation.entity_uri, '" + conversationUri
                + "/' || Message.conversation_id)";
        conversationEntityUri = "COALESCE(entity_uri, '" + conversationUri + "/' || _id)";
        lastMessageEntityUri = "COALESCE(last_message_entity_uri, '" + messageUri + "/' || last_message_id)";
        Uri folderUri = FolderContract.FolderColumns.folderUri;
        folderEntityUri = "COALESCE(entity_uri, '" + folderUri + "/' || _id)";
        newFolderEntityUri = "COALESCE(NEW.entity_uri, '" + folderUri + "/' || NEW._id)";
        oldFolderEntityUri = "COALESCE(OLD.entity_uri, '" + folderUri + "/' || OLD._id)";

        // Formatting uses only %1$s substitutions, so the fixed locale keeps the output
        // independent of the device locale; the same table prefix fills both placeholders of the
        // template.
        Locale locale = Locale.ENGLISH;
        messageColumnMap.put("entity_uri", String.format(locale, entityUriTemplate, "Message."));
        messageColumnMap.put("sender", "ContactInfo.name");
        messageColumnMap.put("sender_address", "ContactInfo.address");
        messageViewColumnMap.put("entity_uri", String.format(locale, entityUriTemplate, "Message_View."));
        messageViewColumnMap.put("sender", "Message_View.name");
        messageViewColumnMap.put("sender_address", "Message_View.address");
        conversationColumnMap.put("entity_uri", conversationEntityUri);
        conversationColumnMap.put("last_message_entity_uri", lastMessageEntityUri);
        folderColumnMap.put("entity_uri", folderEntityUri);
        messageContactColumnMap.put("_id", "MessageContact._id");

        // The constructor arguments are initial capacities only; createBatch adds the priority key
        // to newBatchValues on each call.
        batchReadyValues = new ContentValues(1);
        batchReadyValues.put("state", Integer.valueOf(1));

        newBatchValues = new ContentValues(2);
        newBatchValues.put("state", Integer.valueOf(0));
    }

    /**
     * The version 51 passed to the base helper must equal the highest version used in
     * createSchema2, so any new schema step means raising it here too. All caches start empty:
     * onOpen loads the contact cache, and the others fill on demand.
     */
    public MessageProvider2(Context context, String databaseName, AttachmentSource notifier) {
        super(context, databaseName, null, 51);
        this.context = context;
        this.notifier = notifier;

        // Initialize the caches
        conversationIdCache = new LruCache<>(16);
        // A plain LongSparseArray without eviction, so every account looked up by
        // getAccountProfile stays cached for the life of the helper.
        profileIdCache = new LongSparseArray<>();
        valuesCache = new LruCache<>(100);
        contactInfoCache = new ConcurrentHashMap<>();
    }

    /**
     * Wraps buildAfterInsertTrigger for an unconditional AFTER INSERT. Account and row columns get
     * the NEW. prefix, while entityUri is passed as a complete expression such as
     * newFolderEntityUri, because it may need the COALESCE fallback.
     */
    private static String createInsertChangelog(String table, ChangeInfo.ChangeEvent changeEvent, String accountId,
            String rowId, String entityUri) {
        return buildAfterInsertTrigger(table, changeEvent, null, "NEW." + accountId, "NEW." + rowId, entityUri,
                null, null, null, null);
    }

    /**
     * Keys are the table, a colon and the id, e.g. "Message:42". A null id throws
     * NullPointerException from toString, so callers must pass a real row id.
     */
    private String makeCacheKey(String table, Long id) {
        return table + ":" + id.toString();
    }

    /**
     * Registers the Folder change-log triggers and, from version 19, the cascade that removes
     * subfolders. The insert and delete triggers stay the same from version 1, while the update
     * trigger is redefined at versions 12 and 15.
     */
    private static void createFolderTriggers(SchemaBuilder builder) {
        builder.addTrigger(1, "changelogV2_after_folder_insert",
                createInsertChangelog("Folder", ChangeInfo.ChangeEvent.FOLDER_INSERT, "account_id", "_id",
                        newFolderEntityUri));
        // Each update-trigger version watches a different column list. Version 12 adds sync4;
        // version 15 drops sync1 and adds last_sync_timestamp and sync_enabled, matching the
        // version 15 migration that moves values from sync4 and sync1 into those columns.
        builder.addTrigger(10, 12, "changelogV2_after_folder_update", buildFolderUpdateTriggerV1());
        builder.addTrigger(12, 15, "changelogV2_after_folder_update", buildFolderUpdateTriggerV12());
        builder.addTrigger(15, "changelogV2_after_folder_update", buildFolderUpdateTriggerV15());
        builder.addTrigger(1, "changelogV2_after_folder_delete",
                buildDeleteTrigger("Folder", ChangeInfo.ChangeEvent.FOLDER_DELETE, "account_id", "_id",
                        oldFolderEntityUri));

        // If you delete a folder, delete its subfolders
        StringBuilder trigger = new StringBuilder(" AFTER DELETE ON ");
        // Produces " AFTER DELETE ON Folder BEGIN DELETE FROM Folder WHERE parent_entity_uri =
        // COALESCE(OLD.entity_uri,'<folder URI>/' || OLD._id); END;", so children are found by
        // their parent's effective URI rather than by parent_id. Grandchildren are reached only
        // because each child deletion fires this same trigger again. That needs
        // recursive_triggers, which onOpen and the version 19 migration turn on.
        trigger.append("Folder");
        trigger.append(" BEGIN DELETE FROM ");
        trigger.append("Folder");
        trigger.append(" WHERE ");
        trigger.append("parent_entity_uri");
        trigger.append(" = COALESCE(OLD.");
        trigger.append("entity_uri");
        trigger.append(",'");
        trigger.append(FolderContract.FolderColumns.folderUri);
        trigger.append("/' || OLD.");
        trigger.append("_id");
        trigger.append("); END;");

        // Logs the generated SQL at debug level so the subfolder trigger text can be checked.
        Logger2.debug(LOG_TAG, "createFolderTriggers: %s", trigger.toString());

        // Added at version 19, the same version whose migration deletes folders whose parent is
        // missing.
        builder.addTrigger(19, "folder_after_folder_delete", trigger.toString());
    }

    /**
     * Message deletions are logged in two ways. A message with a conversation records
     * MESSAGE_UPDATE (data1 '1', data2 the account id) plus a CONV_UPDATE for its conversation.
     * From version 13, a message with a message_mime_uri also records MESSAGE_DELETE. A third
     * trigger removes the FtsSearch row whose docid is the deleted message's _id, keeping the
     * search index in step with Message.
     */
    private static void createMessageDeleteTriggers(SchemaBuilder builder) {
        builder.addTrigger(1, "changelogV2_after_message_delete",
                " AFTER DELETE ON Message WHEN OLD.conversation_id IS NOT NULL BEGIN"
                        + buildChangelog(ChangeInfo.ChangeEvent.MESSAGE_UPDATE, "OLD.account_id", "OLD._id",
                        oldMessageEntityUri, "1", "OLD.account_id", null)
                        + buildSimpleChangelog(ChangeInfo.ChangeEvent.CONV_UPDATE, "OLD.account_id",
                        "OLD.conversation_id") + " END");

        // ChangeLogV2 is unique on (event_code, row_id), so a deleted message that meets both
        // conditions gets separate MESSAGE_UPDATE and MESSAGE_DELETE rows rather than one
        // replacing the other.
        builder.addTrigger(13, "changelogV2_after_message_delete_2",
                " AFTER DELETE ON Message WHEN OLD.message_mime_uri IS NOT NULL BEGIN"
                        + buildSimpleChangelog(ChangeInfo.ChangeEvent.MESSAGE_DELETE, "OLD.account_id", "OLD._id")
                        + " END");

        // Full-text search
        builder.addTrigger(1, "fts_after_message_delete",
                new StringBuilder(" AFTER DELETE ON ").append("Message").append(" BEGIN DELETE FROM ")
                        .append("FtsSearch").append(" WHERE docid = OLD.").append("_id").append("; END").toString());
    }

    /**
     * Every insert logs MESSAGE_INSERT with the NEW entity URI fallback, an empty string in data1
     * and the account id in data2. There is no WHEN clause, so messages without a conversation are
     * logged too.
     */
    private static void createMessageInsertTriggers(SchemaBuilder builder) {
        builder.addTrigger(1, "changelogV2_after_message_insert",
                " AFTER INSERT ON Message BEGIN"
                        + buildChangelog(ChangeInfo.ChangeEvent.MESSAGE_INSERT, "NEW.account_id", "NEW._id",
                        newMessageEntityUri, "''", "NEW.account_id", null) + " END");
    }

    /**
     * Thin wrapper that fixes the timing clause. Callers pass full SQL expressions for account,
     * row and data, plus optional joins that buildChangelogInsert appends after FROM Batch AS b1.
     */
    private static String buildAfterInsertTrigger(String table, ChangeInfo.ChangeEvent changeEvent, String when,
            String accountId, String rowId, String entityUri, String data1, String data2, String data3,
            String primeTableJoins) {
        return buildTrigger(table, "AFTER INSERT", changeEvent, when, accountId, rowId, entityUri, data1, data2,
                data3, primeTableJoins);
    }

    /**
     * Fires only when folder_id actually changes. data1 and data2 record the old and new folder
     * ids, so a consumer can tell source from destination; the entity URI is built from OLD.
     */
    private static void createMessageMoveTriggers(SchemaBuilder builder) {
        builder.addTrigger(1, "changelogV2_after_message_move",
                " AFTER UPDATE OF folder_id ON Message WHEN OLD.folder_id!=NEW.folder_id BEGIN"
                        + buildChangelog(ChangeInfo.ChangeEvent.MESSAGE_MOVE, "OLD.account_id", "NEW._id",
                        oldMessageEntityUri, "OLD.folder_id", "NEW.folder_id", null) + " END");
    }

    // Grab the senders of the last 90 days and publish them to the data graph
    private int insertSenders(SQLiteDatabase db) {
        // Selects each sender row (field_type 1) joined to its message and ContactInfo, for
        // messages newer than now minus 7776000000 ms (90 × 86400000 ms), newest first. The cutoff
        // is computed when the method runs and concatenated into the SQL as a number.
        String query = "SELECT message_id,MessageContact.account_id,contact_info_id,address,friendly_name,name,lookup_name, address_type FROM MessageContact, Message, ContactInfo WHERE Message._id=message_id AND contact_info_id=ContactInfo._id AND field_type=1 AND timestamp>"
                + (System.currentTimeMillis() - 7776000000L) + " ORDER BY timestamp DESC";
        String messageUri = MessageContract.MessageTable.CONTENT_URI.toString();
        String contactUri = MessageContract.ContactInfoTable.CONTENT_URI.toString();
        ContentResolver contentResolver = context.getContentResolver();
        // The try-with-resources closes the cursor on every path. When no sender matches, the
        // method returns 0 without calling bulkInsert.
        try (Cursor cursor = db.rawQuery(query, null)) {
            if (!cursor.moveToFirst()) {
                return 0;
            }
            ArrayList<ContentValues> dataToInsert = new ArrayList<>(cursor.getCount());
            // Produces one entry per matching MessageContact row. A contact who sent three
            // messages in the window yields three entries with the same uri (<ContactInfo
            // URI>/<account>/<contact id>) but different linked message URIs.
            do {
                long accountId = cursor.getLong(1);
                long contactInfoId = cursor.getLong(2);
                ContentValues contentValues = new ContentValues();
                contentValues.put("uri", contactUri + "/" + accountId + "/" + contactInfoId);
                contentValues.put("duid", Long.valueOf(contactInfoId));
                contentValues.put("sender_id", cursor.getString(3));
                contentValues.put("primary_text", cursor.getString(4));
                contentValues.put("secondary_text", cursor.getString(5));
                contentValues.put("tertiary_text", cursor.getString(6));
                contentValues.put("account_id", Long.valueOf(accountId));
                // The address_type column decides the entity MIME type through DataGraphMapper;
                // link_types 0 pairs with the single linked message URI.
                contentValues.put("mime_type", DataGraphMapper.mimeTypeForAddressType(cursor.getInt(7)));
                contentValues.put("linked_entity_uris", messageUri + "/" + cursor.getLong(0));
                contentValues.put("link_types", Integer.valueOf(0));
                dataToInsert.add(contentValues);
            } while (cursor.moveToNext());
            // Returns whatever bulkInsert on the data graph provider reports as inserted. The
            // array is sized from the cursor count, which equals the list size because every row
            // was added.
            return contentResolver.bulkInsert(DatagraphContract.entityUri,
                    dataToInsert.toArray(new ContentValues[cursor.getCount()]));
        }
    }

    /**
     * Returns the shared static map itself, so anything a caller puts into it changes the
     * projection for every later user. The other column-map getters behave the same way.
     */
    public static HashMap<String, String> getConversationColumnMap() {
        return conversationColumnMap;
    }

    /**
     * Registers all Message change-log triggers. The four groups use different trigger names, so
     * the call order does not affect the result.
     */
    private static void createMessageTriggers(SchemaBuilder builder) {
        createMessageInsertTriggers(builder);
        createMessageUpdateTriggers(builder);
        createMessageDeleteTriggers(builder);
        createMessageMoveTriggers(builder);
    }

    /**
     * Takes the account from OLD and the row id from NEW, with no entity URI or data columns, so
     * these update events carry only the two ids.
     */
    private static String buildAfterUpdateTrigger(String table, ChangeInfo.ChangeEvent changeEvent, String accountId,
            String rowId) {
        return buildTrigger(table, "AFTER UPDATE", changeEvent, null, "OLD." + accountId, "NEW." + rowId, null,
                null, null, null, null);
    }

    /**
     * Builds four successive bodies of changelogV2_after_message_update. Each fires on updates to
     * the listed Message columns while OLD.conversation_id is set, and logs a MESSAGE_UPDATE
     * (data1 NEW.deleted, data2 NEW.account_id) plus a CONV_UPDATE for the conversation. From
     * version 29 the MESSAGE_UPDATE also stores OLD.state in data3, the column ChangeLogV2 gains
     * at 29. From 38 the CONV_UPDATE stores the message id in data2, and from 51 a categories
     * update also fires the trigger.
     */
    private static void createMessageUpdateTriggers(SchemaBuilder builder) {
        StringBuilder messageStateTrigger1 = new StringBuilder(
                " AFTER UPDATE OF state, timestamp, body_preview, conversation_id, subject, sender, deleted ON Message WHEN OLD.conversation_id IS NOT NULL");
        StringBuilder messageStateTrigger2 = new StringBuilder(
                " AFTER UPDATE OF state, timestamp, body_preview, conversation_id, subject, sender, deleted ON Message WHEN OLD.conversation_id IS NOT NULL");
        StringBuilder messageStateTrigger3 = new StringBuilder(
                " AFTER UPDATE OF state, timestamp, body_preview, conversation_id, subject, sender, deleted, categories ON Message WHEN OLD.conversation_id IS NOT NULL");

        messageStateTrigger1.append(" BEGIN");
        messageStateTrigger2.append(" BEGIN");
        messageStateTrigger3.append(" BEGIN");

        // The variant without data3 is used only by the pre-29 body, whose ChangeLogV2 table has
        // no data3 column yet.
        String updateChangelogTrigger = buildChangelog(ChangeInfo.ChangeEvent.MESSAGE_UPDATE, "OLD.account_id",
                "NEW._id", oldMessageEntityUri, "NEW.deleted", "NEW.account_id", null);
        String updateChangelogTrigger2 = buildChangelog(ChangeInfo.ChangeEvent.MESSAGE_UPDATE, "OLD.account_id",
                "NEW._id", oldMessageEntityUri, "NEW.deleted", "NEW.account_id", "OLD.state");

        messageStateTrigger1.append(updateChangelogTrigger2);
        messageStateTrigger2.append(updateChangelogTrigger2);
        messageStateTrigger3.append(updateChangelogTrigger2);

        // Add in conversation update for update logging
        String simpleConvChangelog = buildSimpleChangelog(ChangeInfo.ChangeEvent.CONV_UPDATE, "OLD.account_id",
                "COALESCE(NEW.conversation_id, OLD.conversation_id)");
        // The conversation row id is NEW.conversation_id, or OLD's when the update cleared it, so
        // the conversation that lost the message is still logged. ChangeLogV2 is unique on
        // (event_code, row_id) and written with INSERT OR REPLACE, so a conversation keeps a
        // single CONV_UPDATE row, and data2 ends up holding the id of the message updated last.
        String convChangelog = buildChangelog(ChangeInfo.ChangeEvent.CONV_UPDATE, "OLD.account_id",
                "COALESCE(NEW.conversation_id, OLD.conversation_id)", null, null, "OLD._id", null);
        messageStateTrigger1.append(simpleConvChangelog);
        messageStateTrigger2.append(convChangelog);
        messageStateTrigger3.append(convChangelog);

        messageStateTrigger1.append(" END");
        messageStateTrigger2.append(" END");
        messageStateTrigger3.append(" END");

        // Version pairs chain at 29, 38 and 51. Each body takes over under the same trigger name
        // where the previous range ends, and the last one has no end version.
        builder.addTrigger(1, 29, "changelogV2_after_message_update",
                " AFTER UPDATE OF state, timestamp, body_preview, conversation_id, subject, sender, deleted ON Message WHEN OLD.conversation_id IS NOT NULL BEGIN"
                        + updateChangelogTrigger + simpleConvChangelog + " END");
        builder.addTrigger(29, 38, "changelogV2_after_message_update", messageStateTrigger1.toString());
        builder.addTrigger(38, 51, "changelogV2_after_message_update", messageStateTrigger2.toString());
        builder.addTrigger(51, "changelogV2_after_message_update", messageStateTrigger3.toString());
    }

    /**
     * BEFORE DELETE variant, used by the contact-from trigger so the row being deleted can still
     * be counted and joined while the change-log entry is built.
     */
    private static String buildBeforeDeleteTrigger(String table, ChangeInfo.ChangeEvent changeEvent, String when,
            String accountId, String rowId, String entityUri, String data1, String data2, String data3,
            String primeTableJoins) {
        return buildTrigger(table, "BEFORE DELETE", changeEvent, when, accountId, rowId, entityUri, data1, data2,
                data3, primeTableJoins);
    }

    public static HashMap<String, String> getFolderColumnMap() {
        return folderColumnMap;
    }

    /**
     * Logs only the event, row id and account id, with no entity URI or data, e.g. the CONV_UPDATE
     * written for a message's conversation.
     */
    private static String buildSimpleChangelog(ChangeInfo.ChangeEvent changeEvent, String accountId, String rowId) {
        return buildChangelog(changeEvent, accountId, rowId, null, null, null, null);
    }

    /**
     * data1 records NEW.deleted and data2 OLD.deleted, so a consumer can compare the two to tell a
     * soft delete or undelete from other folder edits.
     */
    private static String buildFolderUpdateTriggerV1() {
        return " AFTER UPDATE OF parent_entity_uri, name, description, timestamp, deleted, type, state, capabilities, remote_id, parent_remote_id, sync1 ON Folder BEGIN"
                + buildChangelog(ChangeInfo.ChangeEvent.FOLDER_UPDATE, "OLD.account_id", "NEW._id",
                oldFolderEntityUri, "NEW.deleted", "OLD.deleted", null) + " END";
    }

    /**
     * Left joins keep messages without a sender row, and a message with two sender rows
     * (field_type 1) appears twice in this version. It adds message_class and message_mime_uri,
     * the Message columns introduced at version 13.
     */
    private static String buildMessageViewSqlV13() {
        return new StringBuilder().append("  SELECT ")
                .append("Message._id AS _id,entity_uri , Message.account_id AS account_id, conversation_id , folder_id , subject , mime_type , timestamp , reply_state_timestamp , creation_timestamp , state , attachment_count , body_preview , remote_id , dirty , deleted , meeting_info , message_class , message_mime_uri , hidden , sync1 ,sync2 ,sync3 ,sync4 , sync5 ,ContactInfo.name AS name , download_images ,contact_uri FROM Message OUTER LEFT JOIN MessageContact ON Message._id = MessageContact.message_id AND MessageContact.field_type=1 OUTER LEFT JOIN ContactInfo ON MessageContact.contact_info_id = ContactInfo._id")
                .append(" ;").toString();
    }

    private static String buildFolderUpdateTriggerV12() {
        return " AFTER UPDATE OF parent_entity_uri, name, description, timestamp, deleted, type, state, capabilities, remote_id, parent_remote_id, sync1,sync4 ON Folder BEGIN"
                + buildChangelog(ChangeInfo.ChangeEvent.FOLDER_UPDATE, "OLD.account_id", "NEW._id",
                oldFolderEntityUri, "NEW.deleted", "OLD.deleted", null) + " END";
    }

    /**
     * Plain change-log insert with no extra joins. Pass null for entityUri or any of data1 to
     * data3 to leave that column out.
     */
    static String buildChangelog(ChangeInfo.ChangeEvent changeEvent, String accountId, String rowId,
            String entityUri, String data1, String data2, String data3) {
        return buildChangelogInsert(changeEvent, accountId, rowId, entityUri, data1, data2, data3, null);
    }

    private static String buildFolderUpdateTriggerV15() {
        return " AFTER UPDATE OF parent_entity_uri, name, description, timestamp, deleted, type, state, capabilities, remote_id, parent_remote_id, last_sync_timestamp,sync_enabled,sync4 ON Folder BEGIN"
                + buildChangelog(ChangeInfo.ChangeEvent.FOLDER_UPDATE, "OLD.account_id", "NEW._id",
                oldFolderEntityUri, "NEW.deleted", "OLD.deleted", null) + " END";
    }

    public static HashMap<String, String> getMessageContactColumnMap() {
        return messageContactColumnMap;
    }

    /**
     * Builds one INSERT OR REPLACE ... SELECT statement. For example,
     * buildSimpleChangelog(CONV_UPDATE, "OLD.account_id", "OLD.conversation_id") gives " INSERT OR
     * REPLACE INTO ChangeLogV2 (event_code, row_id, account_id, batch_id) SELECT 'CONV_UPDATE',
     * OLD.conversation_id, OLD.account_id, b1._id FROM Batch AS b1 ORDER BY b1._id DESC LIMIT 1;".
     * The column list always names account_id, so callers must pass a non-null accountId to keep
     * columns and values aligned.
     */
    static String buildChangelogInsert(ChangeInfo.ChangeEvent changeEvent, String accountId, String rowId,
            String entityUri, String data1, String data2, String data3, String primeTableJoins) {
        StringBuilder builder = new StringBuilder(" INSERT OR REPLACE INTO ChangeLogV2");
        builder.append(" (");
        builder.append("event_code, ");
        builder.append("row_id");
        builder.append(", ");
        builder.append("account_id");
        // Optional columns are listed and valued in the same order (entity_uri, data1, data2,
        // data3), so a null argument removes both the column name and its value.
        if (entityUri != null) {
            builder.append(", entity_uri");
        }
        if (data1 != null) {
            builder.append(", data1");
        }
        if (data2 != null) {
            builder.append(", data2");
        }
        if (data3 != null) {
            builder.append(", data3");
        }
        builder.append(", batch_id");
        builder.append(") SELECT ");
        // The enum name is written as a quoted literal, so renaming a ChangeEvent constant changes
        // the event_code stored by triggers created afterwards.
        builder.append("'" + changeEvent.name() + "', ");
        builder.append(rowId);
        if (accountId != null) {
            builder.append(", ");
            builder.append(accountId);
        }
        if (entityUri != null) {
            builder.append(", " + entityUri);
        }
        if (data1 != null) {
            builder.append(", " + data1);
        }
        if (data2 != null) {
            builder.append(", " + data2);
        }
        if (data3 != null) {
            builder.append(", " + data3);
        }
        // Selecting from Batch stamps the entry with the newest batch id, whatever that batch's
        // state. If the Batch table is empty, the SELECT returns no row and nothing is logged.
        builder.append(", b1._id");
        builder.append(" FROM Batch AS b1");
        // Extra joins come after FROM Batch AS b1, so their aliases (t1, t2, t3 in the contact
        // triggers) can be used in the value expressions. A WHERE inside them must come before the
        // ORDER BY added below.
        if (primeTableJoins != null) {
            builder.append(primeTableJoins);
        }
        // LIMIT 1 writes a single entry even when the joins match several rows, keeping the one
        // with the newest batch.
        return builder.append(" ORDER BY b1._id DESC LIMIT 1;").toString();
    }

    public static HashMap<String, String> getMessageColumnMap() {
        return messageColumnMap;
    }

    /**
     * Assembles the trigger body from the timing clause onward; the trigger name comes from the
     * addTrigger call. For example, buildTrigger("Folder", "AFTER INSERT", FOLDER_INSERT, null,
     * "NEW.account_id", "NEW._id", ...) gives " AFTER INSERT ON Folder BEGIN INSERT OR REPLACE
     * INTO ChangeLogV2 ... LIMIT 1; END".
     */
    private static String buildTrigger(String table, String event, ChangeInfo.ChangeEvent changeEvent, String when,
            String accountId, String rowId, String entityUri, String data1, String data2, String data3,
            String primeTableJoins) {
        StringBuilder trigger = new StringBuilder(" " + event + " ON " + table);
        // TextUtils.isEmpty treats null and "" alike, so either one gives a trigger without a WHEN
        // clause.
        if (!TextUtils.isEmpty(when)) {
            trigger.append(" WHEN " + when);
        }
        return trigger.append(" BEGIN")
                .append(buildChangelogInsert(changeEvent, accountId, rowId, entityUri, data1, data2, data3,
                        primeTableJoins))
                .append(" END").toString();
    }

    public static HashMap<String, String> getMessageViewColumnMap() {
        return messageViewColumnMap;
    }

    /**
     * Reads only the first batch in queryBatches order (limit "1"). With no ready batch it returns
     * id -1, priority 20 and a null account. A NULL priority or account column keeps the same
     * defaults.
     */
    public static BatchInfo queryBatchInfo(SQLiteDatabase db, Collection<Long> accountsInOrder) {
        Cursor cursor = queryBatches(db, accountsInOrder, "1");
        long batchId = -1L;
        int priority = 20;
        Long accountId = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    batchId = cursor.getLong(0);
                    if (!cursor.isNull(1)) {
                        priority = cursor.getInt(1);
                    }
                    if (!cursor.isNull(2)) {
                        accountId = cursor.getLong(2);
                    }
                }
            } finally {
                cursor.close();
            }
        }
        return new BatchInfo(batchId, priority, accountId);
    }

    /**
     * Adds ContactInfo.address AS address, which Attachment_View exposes as sender_address and the
     * version 24 migration filters on.
     */
    private static String buildMessageViewSqlV24() {
        return new StringBuilder().append("  SELECT ")
                .append("Message._id AS _id,entity_uri , Message.account_id AS account_id, conversation_id , folder_id , subject , mime_type , timestamp , reply_state_timestamp , creation_timestamp , state , attachment_count , body_preview , remote_id , dirty , deleted , meeting_info , message_class , message_mime_uri , hidden , sync1 ,sync2 ,sync3 ,sync4 , sync5 ,ContactInfo.name AS name , ContactInfo.address AS address , download_images ,contact_uri FROM Message OUTER LEFT JOIN MessageContact ON Message._id = MessageContact.message_id AND MessageContact.field_type=1 OUTER LEFT JOIN ContactInfo ON MessageContact.contact_info_id = ContactInfo._id")
                .append(" ;").toString();
    }

    /**
     * Hard-deletes soft-deleted drafts that have no remote id, removing their attachment files
     * first. Each delete fires the Message delete triggers. With foreign keys enabled in onOpen,
     * it also cascades to rows that reference the message with ON DELETE CASCADE.
     */
    private void deleteDraftMessages(SQLiteDatabase db, Context context) {
        // state&1 is the mask that countFlags pairs with draft_count; an empty remote_id counts
        // the same as NULL.
        String selection = "deleted > 0 AND (state&1) > 0 AND (remote_id is null or remote_id = '')";

        try (Cursor cursor = db.query("message", MessageContract.MessageTable.PROJECTION, selection, null, null,
                null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                MessageValue mv = new MessageValue(cursor);
                // refreshAttachments fills the attachment list from the context before the loop
                // below reads it.
                mv.refreshAttachments(context);

                if (mv.getAttachments().size() > 0) {
                    for (MessageAttachmentValue att : mv.getAttachments()) {
                        // File.delete returns false for a missing file and the result is ignored,
                        // so a draft whose attachment file is already gone is still deleted.
                        AttachmentUtilities.getAttachmentFile(context, Uri.parse(att.uri)).delete();
                    }
                }

                // Deletes by the _id of the current cursor row, one statement per draft, each
                // outside any explicit transaction.
                db.delete("message", "_id=?", new String[]{cursor.getString(0)});
                Logger2.debug(LOG_TAG, "deleted draft message : " + cursor.getString(0));
            }
        }
    }

    /**
     * Adds the first recipient (field_type 0) and conversation_entity_uri. Joining both sender and
     * recipient rows multiplies the rows per message, so GROUP BY Message._id folds them back to
     * one row per message.
     */
    private static String buildMessageViewSqlV27() {
        String columns = prefixColumns("Message.",
                new String[]{"_id", "entity_uri", "account_id", "conversation_id", "folder_id", "subject",
                        "mime_type", "timestamp", "reply_state_timestamp", "creation_timestamp", "state",
                        "attachment_count", "body_preview", "remote_id", "dirty", "deleted", "meeting_info",
                        "message_class", "message_mime_uri", "hidden", "sync1", "sync2", "sync3", "sync4", "sync5"})
                + "ci1.name AS name , ci1.address AS address , ci1.download_images , ci1.contact_uri, ci2.name AS first_recipient , "
                + conversationEntityUriExpr
                + " AS conversation_entity_uri FROM Message OUTER LEFT JOIN MessageContact mc1 ON Message._id = mc1.message_id AND mc1.field_type=1 OUTER LEFT JOIN ContactInfo ci1 ON mc1.contact_info_id = ci1._id OUTER LEFT JOIN MessageContact mc2 ON Message._id = mc2.message_id AND mc2.field_type=0 OUTER LEFT JOIN ContactInfo ci2 ON mc2.contact_info_id = ci2._id OUTER LEFT JOIN Conversation ON Message.conversation_id = Conversation._id GROUP BY Message._id ORDER BY min(mc2._id)";
        return "  SELECT " + columns + " ;";
    }

    /**
     * Example: prefixColumns("Message.", {"_id", "subject"}) returns "Message._id AS _id,
     * Message.subject AS subject, ". The trailing comma and space let the caller append the next
     * column directly; an empty array returns "".
     */
    private static String prefixColumns(String messagePrefix, String[] messageCols) {
        StringBuilder sb = new StringBuilder();
        for (String columnName : messageCols) {
            sb.append(messagePrefix);
            sb.append(columnName);
            sb.append(" AS ");
            sb.append(columnName);
            sb.append(", ");
        }
        return sb.toString();
    }

    /**
     * Each join picks a single MessageContact row through a correlated min(_id) subquery: the
     * lowest-id sender (field_type 1) and the lowest-id recipient (field_type 0). Every message
     * therefore yields one row without a GROUP BY.
     */
    private static String buildMessageViewSqlV28() {
        String columns = prefixColumns("Message.",
                new String[]{"_id", "entity_uri", "account_id", "conversation_id", "folder_id", "subject",
                        "mime_type", "timestamp", "reply_state_timestamp", "creation_timestamp", "state",
                        "attachment_count", "body_preview", "remote_id", "dirty", "deleted", "meeting_info",
                        "message_class", "message_mime_uri", "hidden", "sync1", "sync2", "sync3", "sync4", "sync5"})
                + "ci1.name AS name , ci1.address AS address , ci1.download_images , ci1.contact_uri, ci2.name AS first_recipient , "
                + conversationEntityUriExpr
                + " AS conversation_entity_uri FROM Message OUTER LEFT JOIN MessageContact mc1 ON mc1._id=(SELECT min(_id) FROM MessageContact mc WHERE mc.message_id=Message._id AND mc.field_type=1)  OUTER LEFT JOIN ContactInfo ci1 ON mc1.contact_info_id = ci1._id OUTER LEFT JOIN MessageContact mc2 ON mc2._id=(SELECT min(_id) FROM MessageContact mc WHERE mc.message_id=Message._id AND mc.field_type=0)  OUTER LEFT JOIN ContactInfo ci2 ON mc2.contact_info_id=ci2._id OUTER LEFT JOIN Conversation ON Message.conversation_id=Conversation._id";
        return "  SELECT " + columns + " ;";
    }

    /**
     * Same SQL as version 28, registered again for the range starting at 32.
     */
    private static String buildMessageViewSqlV32() {
        return buildMessageViewSqlV28();
    }

    /**
     * Lists ready batches (state 1) as _id, priority, account_id. They are ordered by priority
     * descending, then an optional account rank, then fewest tries, then oldest _id. The limit
     * string goes straight to SQLiteDatabase.query, and null returns all rows.
     */
    static Cursor queryBatches(SQLiteDatabase db, Collection<Long> accountsInOrder, String limit) {
        String[] batchProjection = {"_id", "priority", "account_id"};
        String[] selectionArgs = {Long.toString(1L)};

        StringBuffer buf = new StringBuffer();
        buf.append("priority");
        buf.append(" DESC, ");
        if (accountsInOrder != null && accountsInOrder.size() > 0) {
            // Example: accountsInOrder [5, null] adds " CASE  WHEN account_id=5 THEN 1  WHEN
            // account_id IS NULL  THEN 1  ELSE 0 END ASC, ". Every listed account gets rank 1.
            // Within a priority, batches of unlisted accounts therefore sort first, and listed
            // ones share one rank whatever their position in the collection.
            buf.append(" CASE ");
            for (Long accountId : accountsInOrder) {
                buf.append(" WHEN ");
                buf.append("account_id");
                if (accountId != null) {
                    buf.append("=");
                    buf.append(Long.toString(accountId.longValue()));
                } else {
                    buf.append(" IS NULL ");
                }
                buf.append(" THEN 1 ");
            }
            buf.append(" ELSE 0 END ASC, ");
        }
        return db.query("Batch", batchProjection, "state=?", selectionArgs, null, null,
                buf.append("tries").append(" ASC, ").append("_id").append(" ASC ").toString(), limit);
    }

    /**
     * Version 39 combines the three priority_state columns with a bitwise OR, so the view value
     * holds every bit set on the message, its first sender or its conversation.
     */
    private static String buildMessageViewSqlV39() {
        // Legacy priority state added in prior to values being migrated
        String priorityColumn = new StringBuilder().append("Message.").append("priority_state").append('|')
                .append("ci1").append('.').append("priority_state").append('|').append("Conversation").append('.')
                .append("priority_state").append(" AS ").append("priority_state").toString();
        // The OR expression sits between the prefixed Message columns and the contact columns,
        // relying on prefixColumns' trailing comma.
        String columns = prefixColumns("Message.",
                new String[]{"_id", "entity_uri", "account_id", "conversation_id", "folder_id", "subject",
                        "mime_type", "timestamp", "reply_state_timestamp", "creation_timestamp", "state",
                        "attachment_count", "body_preview", "remote_id", "dirty", "deleted", "meeting_info",
                        "message_class", "message_mime_uri", "hidden", "sync1", "sync2", "sync3", "sync4", "sync5"})
                + priorityColumn
                + " , ci1.name AS name , ci1.address AS address , ci1.download_images , ci1.contact_uri, ci2.name AS first_recipient , "
                + conversationEntityUriExpr
                + " AS conversation_entity_uri FROM Message OUTER LEFT JOIN MessageContact mc1 ON mc1._id=(SELECT min(_id) FROM MessageContact mc WHERE mc.message_id=Message._id AND mc.field_type=1)  OUTER LEFT JOIN ContactInfo ci1 ON mc1.contact_info_id = ci1._id OUTER LEFT JOIN MessageContact mc2 ON mc2._id=(SELECT min(_id) FROM MessageContact mc WHERE mc.message_id=Message._id AND mc.field_type=0)  OUTER LEFT JOIN ContactInfo ci2 ON mc2.contact_info_id=ci2._id OUTER LEFT JOIN Conversation ON Message.conversation_id=Conversation._id";
        return "  SELECT " + columns + " ;";
    }

    /**
     * In an UPDATE, the CASE reads the stored tries value. With tries = 3 passed in, a stored 2
     * becomes 3 and stays ready (state 1). A stored 3 becomes 4, exceeds 3 and turns errored
     * (state 2), which deleteErroredBatches later removes. Both values are concatenated as
     * numbers, not bound.
     */
    public static void incrementBatchTries(SQLiteDatabase db, long batchId, int tries) {
        db.execSQL("UPDATE Batch SET tries=tries+1, state=CASE WHEN tries+1 > " + Integer.toString(tries) + " THEN "
                + Long.toString(2L) + " ELSE " + Long.toString(1L) + " END WHERE _id=" + Long.toString(batchId));
    }

    /**
     * The CASE picks the first non-zero value. Message 0, sender 3, conversation 5 gives 3. A
     * missing sender or conversation join yields NULL, and NULL != 0 is not true, so evaluation
     * falls through to the next WHEN and finally to ELSE 0.
     */
    private static String buildMessageViewSqlV40() {
        // Message priority wins over sender priority, which wins over conversation priority
        String priorityColumn = new StringBuilder("(CASE").append(" WHEN (").append("Message.priority_state")
                .append(" != 0)").append(" THEN ").append("Message.priority_state").append(" WHEN (")
                .append("ci1.priority_state").append(" != 0)").append(" THEN ").append("ci1.priority_state")
                .append(" WHEN (").append("Conversation.priority_state").append(" != 0)").append(" THEN ")
                .append("Conversation.priority_state").append(" ELSE 0 END)").toString();
        String columns = prefixColumns("Message.",
                new String[]{"_id", "entity_uri", "account_id", "conversation_id", "folder_id", "subject",
                        "mime_type", "timestamp", "reply_state_timestamp", "creation_timestamp", "state",
                        "attachment_count", "body_preview", "remote_id", "dirty", "deleted", "meeting_info",
                        "message_class", "message_mime_uri", "hidden", "sync1", "sync2", "sync3", "sync4", "sync5"})
                + priorityColumn
                + " AS priority_state , ci1.name AS name , ci1.address AS address , ci1.download_images , ci1.contact_uri, ci2.name AS first_recipient , "
                + conversationEntityUriExpr
                + " AS conversation_entity_uri FROM Message OUTER LEFT JOIN MessageContact mc1 ON mc1._id=(SELECT min(_id) FROM MessageContact mc WHERE mc.message_id=Message._id AND mc.field_type=1)  OUTER LEFT JOIN ContactInfo ci1 ON mc1.contact_info_id = ci1._id OUTER LEFT JOIN MessageContact mc2 ON mc2._id=(SELECT min(_id) FROM MessageContact mc WHERE mc.message_id=Message._id AND mc.field_type=0)  OUTER LEFT JOIN ContactInfo ci2 ON mc2.contact_info_id=ci2._id OUTER LEFT JOIN Conversation ON Message.conversation_id=Conversation._id";
        return "  SELECT " + columns + " ;";
    }

    /**
     * Seeds sqlite_sequence so the first AUTOINCREMENT id of the table is seqStart + 1, e.g. 2001
     * for Message. It is a plain INSERT, so it must run once per table before that table has rows,
     * as onCreate does. The table name and start value are concatenated into the SQL.
     */
    private static void setAutoIncrementStart(SQLiteDatabase db, String tableName, String seqStart) {
        execLoggedSql(db, "INSERT INTO sqlite_sequence VALUES('" + tableName + "', " + seqStart + ");");
    }

    /**
     * Same as version 40, plus the categories column that Message gains at version 51.
     */
    private static String buildMessageViewSqlV51() {
        // Message priority wins over sender priority, which wins over conversation priority
        String priorityColumn = new StringBuilder("(CASE").append(" WHEN (").append("Message.priority_state")
                .append(" != 0)").append(" THEN ").append("Message.priority_state").append(" WHEN (")
                .append("ci1.priority_state").append(" != 0)").append(" THEN ").append("ci1.priority_state")
                .append(" WHEN (").append("Conversation.priority_state").append(" != 0)").append(" THEN ")
                .append("Conversation.priority_state").append(" ELSE 0 END)").toString();
        String columns = prefixColumns("Message.",
                new String[]{"_id", "entity_uri", "account_id", "conversation_id", "folder_id", "subject",
                        "mime_type", "timestamp", "reply_state_timestamp", "creation_timestamp", "state",
                        "attachment_count", "body_preview", "remote_id", "dirty", "deleted", "meeting_info",
                        "message_class", "message_mime_uri", "hidden", "sync1", "sync2", "sync3", "sync4", "sync5",
                        "categories"})
                + priorityColumn
                + " AS priority_state , ci1.name AS name , ci1.address AS address , ci1.download_images , ci1.contact_uri, ci2.name AS first_recipient , "
                + conversationEntityUriExpr
                + " AS conversation_entity_uri FROM Message OUTER LEFT JOIN MessageContact mc1 ON mc1._id=(SELECT min(_id) FROM MessageContact mc WHERE mc.message_id=Message._id AND mc.field_type=1)  OUTER LEFT JOIN ContactInfo ci1 ON mc1.contact_info_id = ci1._id OUTER LEFT JOIN MessageContact mc2 ON mc2._id=(SELECT min(_id) FROM MessageContact mc WHERE mc.message_id=Message._id AND mc.field_type=0)  OUTER LEFT JOIN ContactInfo ci2 ON mc2.contact_info_id=ci2._id OUTER LEFT JOIN Conversation ON Message.conversation_id=Conversation._id";
        return "  SELECT " + columns + " ;";
    }

    /**
     * Loads only ContactInfo rows with a non-empty lookup_name. It adds to whatever is already
     * cached, so onOpen and performMaintenance clear the cache first.
     */
    private void loadContactInfoCache(SQLiteDatabase db) {
        try (Cursor cursor = db.query("ContactInfo", ContactInfo.PROJECTION,
                "lookup_name NOT NULL AND lookup_name!=''", null, null, null, null)) {
            while (cursor.moveToNext()) {
                addContactToCache(new ContactInfo(context, cursor));
            }
        }
    }

    /**
     * Earliest Message_View body: one row per message and sender pair, with the sender's name,
     * download_images and contact_uri taken from ContactInfo.
     */
    private static String buildMessageViewSqlV7() {
        return new StringBuilder().append("  SELECT ")
                .append("Message._id AS _id,entity_uri , Message.account_id AS account_id, conversation_id , folder_id , subject , mime_type , timestamp , reply_state_timestamp , creation_timestamp , state , attachment_count , body_preview , remote_id , dirty , deleted , meeting_info , hidden , sync1 ,sync2 ,sync3 ,sync4 , sync5 ,ContactInfo.name AS name , download_images ,contact_uri FROM Message OUTER LEFT JOIN MessageContact ON Message._id = MessageContact.message_id AND MessageContact.field_type=1 OUTER LEFT JOIN ContactInfo ON MessageContact.contact_info_id = ContactInfo._id")
                .append(" ;").toString();
    }

    /**
     * Extras rows are grouped under "extras:<entity>:<id>", e.g. "extras:Message:2001". Values
     * come back as strings whatever type was stored, and the result is null, not empty, when the
     * entity has no extras.
     */
    public static ContentValues getExtras(SQLiteDatabase db, String entityName, Long entityId) {
        Cursor c = db.query("Extras", new String[]{"key", "value"}, "extras_id=?",
                new String[]{"extras:" + entityName + ":" + entityId.toString()}, null, null, null);
        ContentValues ret = null;
        if (c != null) {
            try {
                if (c.getCount() > 0) {
                    ret = new ContentValues(c.getCount());
                    while (c.moveToNext()) {
                        ret.put(c.getString(0), c.getString(1));
                    }
                }
            } finally {
                c.close();
            }
        }
        return ret;
    }

    /**
     * Updates the conversation after a message is deleted, for messages with a conversation whose
     * 16777216 bit (the conversation operation flag) is clear. Last-message columns are re-read
     * from the remaining messages, and the counts lose the OLD bits. With OLD.state 130 (128|2),
     * unread_count and inbound_count each drop by 1, total_message_count by 1, and
     * total_attachment_count by IFNULL(OLD.attachment_count, 0). Finally, one other message in the
     * conversation with the same sync5 and the flag set has the flag cleared.
     */
    static String buildConversationDeleteTrigger() {
        StringBuilder triggerSql = new StringBuilder(" AFTER DELETE ON Message");
        triggerSql.append(" WHEN OLD.conversation_id IS NOT NULL");
        // The flag-clearing UPDATE at the end is an UPDATE OF state. The state-update trigger then
        // sees OLD flagged and NEW clear, so it adds that message's bits, attachments and 1 to the
        // counts, with its OLD terms multiplied by 0. The timestamp trigger can also make it the
        // last message.
        triggerSql.append(" AND OLD.state & 16777216 = 0");
        triggerSql.append(" BEGIN");

        // Configure the last message if it was updated
        triggerSql.append(buildLastMessageUpdate("last_message_id", "_id", "NULL", 0L));
        // Each call rewrites one last-message column from the newest remaining message of
        // OLD.conversation_id, falling back to NULL or 0 when none is left. The inbound state
        // passes targetState 2 so it looks only at messages with that bit.
        triggerSql.append(buildLastMessageUpdate("last_message_entity_uri", "entity_uri", "NULL", 0L));
        triggerSql.append(buildLastMessageUpdate("last_message_timestamp", "timestamp", "0", 0L));
        triggerSql.append(buildLastMessageUpdate("last_message_state", "state", "0", 0L));
        triggerSql.append(buildLastMessageUpdate("last_inbound_message_state", "state", "0", 2L));

        // Update the conversation counts
        appendConversationCountUpdates(triggerSql, false, true, true, false);

        // Clear the conversation operation flag on one other message of this conversation with the same sync5
        return triggerSql.append(" UPDATE Message SET state = state & ~16777216 WHERE _id IN (SELECT _id FROM Message WHERE conversation_id = OLD.conversation_id AND sync5 = OLD.sync5 AND state & 16777216 != 0 LIMIT 1);")
                .append(" END").toString();
    }

    /**
     * Version 8 to 22 delete trigger with no WHEN clause. For a message without a conversation,
     * every WHERE _id=OLD.conversation_id matches nothing, so only messages that belong to a
     * conversation change counts.
     */
    private static String buildMessageDeleteCountTrigger() {
        StringBuilder triggerSql = new StringBuilder(" AFTER DELETE ON Message");
        triggerSql.append(" BEGIN");

        // Configure the last message if it was updated
        triggerSql.append(buildLastMessageUpdate("last_message_id", "_id", "NULL", 0L));
        triggerSql.append(buildLastMessageUpdate("last_message_entity_uri", "entity_uri", "NULL", 0L));
        triggerSql.append(buildLastMessageUpdate("last_message_timestamp", "timestamp", "0", 0L));
        triggerSql.append(buildLastMessageUpdate("last_message_state", "state", "0", 0L));
        triggerSql.append(buildLastMessageUpdate("last_inbound_message_state", "state", "0", 2L));

        // Adjust the number of messages
        triggerSql.append(" UPDATE Conversation SET total_message_count=total_message_count-1 WHERE _id=OLD.conversation_id;");

        // Adjust the summary counts
        for (int i = 0; i < countColumns.length; i++) {
            // Emits one statement per counter. For countColumns[0] it gives " UPDATE Conversation
            // SET unread_count=unread_count-1 WHERE _id=OLD.conversation_id AND
            // OLD.state&128=128;", decrementing only when the deleted message had that bit. In
            // SQLite, & binds tighter than =, so no parentheses are needed.
            triggerSql.append(" UPDATE Conversation SET ");
            triggerSql.append(countColumns[i]);
            triggerSql.append("=");
            triggerSql.append(countColumns[i]);
            triggerSql.append("-1");
            triggerSql.append(" WHERE _id=OLD.conversation_id");
            triggerSql.append(" AND OLD.state&");
            triggerSql.append(countFlags[i]);
            triggerSql.append("=");
            triggerSql.append(countFlags[i]);
            triggerSql.append(";");
        }

        // Adjust the number of attachments
        return triggerSql.append(" UPDATE Conversation SET total_attachment_count=total_attachment_count-MAX(IFNULL(OLD.attachment_count,0),0) WHERE _id=OLD.conversation_id;")
                .append(" END").toString();
    }

    /**
     * Version 51 insert trigger: the same as the version 22 one, plus copying the message's
     * categories into the conversation when it becomes the newest message. Messages without a
     * conversation or with the 16777216 bit are skipped. The <= comparison lets a message whose
     * timestamp equals the stored one take over.
     */
    static String buildMessageInsertTriggerV51() {
        StringBuilder triggerSql = new StringBuilder(" AFTER INSERT ON Message");
        triggerSql.append(" WHEN NEW.conversation_id IS NOT NULL");
        triggerSql.append(" AND IFNULL(NEW.state, 0) & 16777216 = 0");
        triggerSql.append(" BEGIN");
        triggerSql.append(" UPDATE Conversation SET last_message_id=NEW._id, last_message_entity_uri=NEW.entity_uri, last_message_state=NEW.state, last_message_timestamp=NEW.timestamp, categories=NEW.categories WHERE _id=NEW.conversation_id AND last_message_timestamp<=NEW.timestamp;");
        // Inbound columns move only for messages with bit 2 (the mask countFlags pairs with
        // inbound_count), and only forward in time.
        triggerSql.append(" UPDATE Conversation SET last_inbound_message_state=NEW.state, last_inbound_msg_timestamp=NEW.timestamp WHERE _id=NEW.conversation_id AND last_inbound_msg_timestamp<=NEW.timestamp AND NEW.state&2=2;");
        // Insert-only counts: each counter adds the NEW bit, attachments add
        // IFNULL(NEW.attachment_count, 0), and total_message_count adds 1. No flag multiplier is
        // needed because the WHEN clause already excludes flagged rows.
        appendConversationCountUpdates(triggerSql, true, false, false, false);
        return triggerSql.append(" END").toString();
    }

    /**
     * Deletes ContactInfo rows that no MessageContact refers to, unless download_images is 1. The
     * explicit IS NULL is needed because NULL != 1 is not true in SQL, which would otherwise keep
     * those rows. Returns the count so performMaintenance knows whether to rebuild the contact
     * cache.
     */
    private int removeUnusedContactInfo(SQLiteDatabase db) {
        int result = db.delete("ContactInfo",
                "_id NOT IN (SELECT DISTINCT contact_info_id FROM MessageContact) AND (download_images != 1 OR download_images IS NULL)",
                null);
        Logger2.info(LOG_TAG, "removeUnusedContactInfoEntries purged %d entries", result);
        return result;
    }

    /**
     * Version 22 to 51 insert trigger, identical to the version 51 one except that categories are
     * not copied.
     */
    static String buildMessageInsertTriggerV22() {
        StringBuilder triggerSql = new StringBuilder(" AFTER INSERT ON Message");
        triggerSql.append(" WHEN NEW.conversation_id IS NOT NULL");
        triggerSql.append(" AND IFNULL(NEW.state, 0) & 16777216 = 0");
        triggerSql.append(" BEGIN");
        triggerSql.append(" UPDATE Conversation SET last_message_id=NEW._id, last_message_entity_uri=NEW.entity_uri, last_message_state=NEW.state, last_message_timestamp=NEW.timestamp WHERE _id=NEW.conversation_id AND last_message_timestamp<=NEW.timestamp;");
        triggerSql.append(" UPDATE Conversation SET last_inbound_message_state=NEW.state, last_inbound_msg_timestamp=NEW.timestamp WHERE _id=NEW.conversation_id AND last_inbound_msg_timestamp<=NEW.timestamp AND NEW.state&2=2;");
        appendConversationCountUpdates(triggerSql, true, false, false, false);
        return triggerSql.append(" END").toString();
    }

    /**
     * Anti-join deletion: a MessageRecipients row is removed when no Message uses it as
     * recipients_id. The delete count is logged, not returned.
     */
    private void removeUnusedMessageRecipients(SQLiteDatabase db) {
        Logger2.info(LOG_TAG, "removeUnusedMessageRecipientEntries purged %d entries",
                db.delete("MessageRecipients",
                        "_id IN (SELECT MessageRecipients._id FROM MessageRecipients LEFT JOIN Message ON Message.recipients_id = MessageRecipients._id WHERE Message.recipients_id IS NULL)",
                        null));
    }

    /**
     * Adds the SQL statement that adjusts the summary counts of a conversation.
     */
    private static void appendConversationCountUpdates(StringBuilder triggerSql, boolean isInsert, boolean isDelete,
            boolean changeCondition, boolean notDereferencedCondition) {
        // When both flags are set the update is in place, and each term is multiplied by (1 - flag
        // bit), so a flagged side contributes nothing. For state 128 -> 0 with no flag:
        // unread_count = unread_count + ((NEW.state & 128) >> 7) * (1 - 0) - ((OLD.state & 128) >>
        // 7) * (1 - 0), a drop of 1. For OLD 130 -> NEW 130|16777216, every NEW term is multiplied
        // by 0, so the message leaves all counts.
        boolean isUpdate = isInsert & isDelete;
        triggerSql.append(" UPDATE Conversation SET ");
        // numberOfTrailingZeros turns each single-bit mask into its position (16384 gives 14), and
        // appendStateBitExpr shifts the bit back down to 0 or 1. These masks repeat the countFlags
        // pairs, so a new counter has to be added both here and in countColumns/countFlags.
        appendCountUpdate(triggerSql, "draft_count", Long.numberOfTrailingZeros(1L), isInsert, isDelete, true,
                isUpdate);
        appendCountUpdate(triggerSql, "sent_count", Long.numberOfTrailingZeros(16L), isInsert, isDelete, true,
                isUpdate);
        appendCountUpdate(triggerSql, "error_count", Long.numberOfTrailingZeros(32L), isInsert, isDelete, true,
                isUpdate);
        appendCountUpdate(triggerSql, "meeting_invite_count", Long.numberOfTrailingZeros(4096L), isInsert, isDelete,
                true, isUpdate);
        appendCountUpdate(triggerSql, "flagged_count", Long.numberOfTrailingZeros(16384L), isInsert, isDelete, true,
                isUpdate);
        appendCountUpdate(triggerSql, "inbound_count", Long.numberOfTrailingZeros(2L), isInsert, isDelete, true,
                isUpdate);
        appendCountUpdate(triggerSql, "unread_count", Long.numberOfTrailingZeros(128L), isInsert, isDelete, true,
                isUpdate);
        appendCountUpdate(triggerSql, "filed_count", Long.numberOfTrailingZeros(256L), isInsert, isDelete, true,
                isUpdate);
        appendCountUpdate(triggerSql, "low_importance_count", Long.numberOfTrailingZeros(1024L), isInsert, isDelete,
                true, isUpdate);
        appendCountUpdate(triggerSql, "high_importance_count", Long.numberOfTrailingZeros(2048L), isInsert,
                isDelete, true, isUpdate);
        appendAttachmentCountUpdate(triggerSql, isInsert, isDelete, true, isUpdate);
        // Last assignment in the SET list, so it is called with appendComma false to close the
        // list before WHERE.
        appendMessageCountUpdate(triggerSql, isInsert, isDelete, false, isUpdate);

        // Insert-only calls read NEW; any call with isDelete reads OLD. For in-place updates, the
        // state trigger's WHEN requires equal conversation ids, so OLD.conversation_id selects the
        // same row.
        String messageAlias = isDelete ? "OLD." : "NEW.";
        triggerSql.append(" WHERE ");
        // These optional conditions let the conversation-change trigger skip a side that is NULL
        // or flagged, instead of multiplying by the flag.
        if (changeCondition) {
            triggerSql.append(messageAlias + "conversation_id IS NOT NULL AND ");
        }
        if (notDereferencedCondition) {
            triggerSql.append(messageAlias + "state & 16777216 = 0 AND ");
        }
        triggerSql.append("_id = " + messageAlias + "conversation_id;");
    }

    /**
     * Version 8 to 22 insert trigger with no WHEN clause. A message without a conversation updates
     * nothing, because every WHERE compares _id with NULL.
     */
    private static String buildMessageInsertCountTrigger() {
        StringBuilder triggerSql = new StringBuilder(" AFTER INSERT ON Message");
        triggerSql.append(" BEGIN");
        triggerSql.append(" UPDATE Conversation SET last_message_id=NEW._id, last_message_entity_uri=NEW.entity_uri, last_message_state=NEW.state, last_message_timestamp=NEW.timestamp WHERE _id=NEW.conversation_id AND last_message_timestamp<=NEW.timestamp;");
        triggerSql.append(" UPDATE Conversation SET last_inbound_message_state=NEW.state, last_inbound_msg_timestamp=NEW.timestamp WHERE _id=NEW.conversation_id AND last_inbound_msg_timestamp<=NEW.timestamp AND NEW.state&2=2;");

        // Total message count
        triggerSql.append(" UPDATE Conversation SET total_message_count=total_message_count+1 WHERE _id=NEW.conversation_id;");

        // Category counts
        for (int i = 0; i < countColumns.length; i++) {
            // Emits one statement per entry of countColumns, e.g. " UPDATE Conversation SET
            // draft_count=draft_count+1 WHERE _id=NEW.conversation_id AND NEW.state&1=1;".
            triggerSql.append(" UPDATE Conversation SET ");
            triggerSql.append(countColumns[i]);
            triggerSql.append("=");
            triggerSql.append(countColumns[i]);
            triggerSql.append("+1");
            triggerSql.append(" WHERE _id=NEW.conversation_id");
            triggerSql.append(" AND NEW.state&");
            triggerSql.append(countFlags[i]);
            triggerSql.append("=");
            triggerSql.append(countFlags[i]);
            triggerSql.append(";");
        }

        // Attachment count
        return triggerSql.append(" UPDATE Conversation SET total_attachment_count=total_attachment_count+MAX(IFNULL(NEW.attachment_count,0),0) WHERE _id=NEW.conversation_id;")
                .append(" END").toString();
    }

    /**
     * Writes every key in one transaction. Extras is unique on (extras_id, key), and
     * SQLiteDatabase.insert reports a conflict by returning -1 instead of throwing. An existing
     * key therefore keeps its old value and the loop continues; call deleteExtras first to replace
     * values.
     */
    public static void putExtras(SQLiteDatabase db, String entityName, Long entityId, ContentValues values) {
        String extrasId = "extras:" + entityName + ":" + entityId.toString();
        beginTransactionCompat(db);
        try {
            for (String key : values.keySet()) {
                // getAsString converts any stored type to its string form, which is the form
                // getExtras returns.
                String value = values.getAsString(key);
                ContentValues row = new ContentValues();
                row.put("extras_id", extrasId);
                row.put("key", key);
                row.put("value", value);
                db.insert("Extras", "foo", row);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Adds the expression adjusting one summary count for a given state bit.
     */
    private static void appendCountUpdate(StringBuilder triggerSql, String flagName, int bitPos, boolean isInsert,
            boolean isDelete, boolean appendComma, boolean conditionally) {
        // Insert-only example for draft_count: "draft_count = draft_count + ((NEW.state & 1) >>
        // 0),". With conditionally set, each bit term is followed by " * (1 - ((NEW.state &
        // 16777216) >> 24))", or the OLD form on the delete side.
        triggerSql.append(flagName);
        triggerSql.append(" = ");
        triggerSql.append(flagName);
        if (isInsert) {
            triggerSql.append(" + ");
            appendStateBitExpr(triggerSql, bitPos, true, false);
            if (conditionally) {
                triggerSql.append(" * ");
                appendStateBitExpr(triggerSql, Long.numberOfTrailingZeros(16777216L), true, true);
            }
        }
        if (isDelete) {
            triggerSql.append(" - ");
            appendStateBitExpr(triggerSql, bitPos, false, false);
            if (conditionally) {
                triggerSql.append(" * ");
                appendStateBitExpr(triggerSql, Long.numberOfTrailingZeros(16777216L), false, true);
            }
        }
        if (appendComma) {
            triggerSql.append(",");
        }
    }

    /**
     * Fires for a state update that keeps the conversation, unless both OLD and NEW have the
     * 16777216 bit. IFNULL with -1 makes NULL differ from 0, so NULL -> 0 counts as a change. The
     * attachment comparison lets an UPDATE that sets state and attachment_count together adjust
     * attachment totals even when state itself is unchanged.
     */
    static String buildMessageStateUpdateTrigger() {
        StringBuilder triggerSql = new StringBuilder(" AFTER UPDATE OF state ON Message");
        triggerSql.append(" WHEN OLD.conversation_id = NEW.conversation_id");
        triggerSql.append(" AND IFNULL(NEW.state, 0) & IFNULL(OLD.state, 0) & 16777216 = 0");
        triggerSql.append(" AND (IFNULL(NEW.state, -1) <> IFNULL(OLD.state, -1)");
        triggerSql.append(" OR IFNULL(NEW.attachment_count, 0) <> IFNULL(OLD.attachment_count, 0))");
        triggerSql.append(" BEGIN");
        appendConversationCountUpdates(triggerSql, true, true, false, false);
        return triggerSql.append(" END").toString();
    }

    /**
     * Folder gets the shared sync columns plus parent_remote_id, all from the same version.
     */
    private void addFolderColumns(SchemaBuilder.ColumnTableBuilder table, int version) {
        addSyncColumns(table, version);
        table.addColumnFrom(version, "parent_remote_id", "TEXT");
    }

    /**
     * Version 51 timestamp trigger. On a timestamp or state update of an unflagged message in a
     * conversation, the message becomes the conversation's last message if its timestamp is at
     * least the stored one, and its categories are copied along. The inbound columns follow for
     * messages with bit 2.
     */
    static String buildMessageTimestampTrigger() {
        return new StringBuilder(" AFTER UPDATE OF timestamp, state ON Message")
                .append(" WHEN NEW.conversation_id IS NOT NULL").append(" AND IFNULL(NEW.state, 0) & 16777216 = 0")
                .append(" BEGIN")
                .append(" UPDATE Conversation SET last_message_id=NEW._id, last_message_entity_uri=NEW.entity_uri, last_message_state=NEW.state, last_message_timestamp=NEW.timestamp, categories=NEW.categories WHERE _id=NEW.conversation_id AND last_message_timestamp<=NEW.timestamp;")
                .append(" UPDATE Conversation SET last_inbound_message_state=NEW.state, last_inbound_msg_timestamp=NEW.timestamp WHERE _id=NEW.conversation_id AND last_inbound_msg_timestamp<=NEW.timestamp AND NEW.state&2=2;")
                .append(" END").toString();
    }

    /**
     * Builds a condition restricting messages to the conversations matching the given WHERE clause.
     */
    public static String buildConversationSubquery(String whereStatement) {
        // These two reference names are handed to UriParams.qualifyColumns together with the
        // Conversation. prefix.
        String[] refPattern = {"_id", "entity_uri"};
        // The whole clause is lowercased with Locale.US, quoted values included, so a comparison
        // against a mixed-case literal sees it in lower case.
        StringBuilder whereBuilder = new StringBuilder(whereStatement.toLowerCase(Locale.US));
        UriParams.qualifyColumns(whereBuilder, refPattern, "Conversation.");
        // Example: "unread_count > 0" gives "conversation_id IN (SELECT Conversation._id FROM
        // Conversation WHERE unread_count > 0)", usable as a Message selection.
        return "conversation_id IN (SELECT Conversation._id FROM Conversation WHERE " + whereBuilder.toString() + ")";
    }

    /**
     * Version 22 to 51 body of the timestamp trigger. It differs from buildMessageTimestampTrigger
     * only in not copying categories.
     */
    static String buildMessageTimestampTriggerLegacy() {
        return new StringBuilder(" AFTER UPDATE OF timestamp, state ON Message")
                .append(" WHEN NEW.conversation_id IS NOT NULL").append(" AND IFNULL(NEW.state, 0) & 16777216 = 0")
                .append(" BEGIN")
                .append(" UPDATE Conversation SET last_message_id=NEW._id, last_message_entity_uri=NEW.entity_uri, last_message_state=NEW.state, last_message_timestamp=NEW.timestamp WHERE _id=NEW.conversation_id AND last_message_timestamp<=NEW.timestamp;")
                .append(" UPDATE Conversation SET last_inbound_message_state=NEW.state, last_inbound_msg_timestamp=NEW.timestamp WHERE _id=NEW.conversation_id AND last_inbound_msg_timestamp<=NEW.timestamp AND NEW.state&2=2;")
                .append(" END").toString();
    }

    /**
     * From version 9, deleting an Account logs ACCOUNT_DELETE with the account id as both row id
     * and account id.
     */
    private static void createAccountTriggers(SchemaBuilder builder) {
        builder.addTrigger(9, "changelogV2_after_account_delete",
                buildDeleteTrigger("Account", ChangeInfo.ChangeEvent.ACCOUNT_DELETE, "account_id", "account_id",
                        null));
    }

    /**
     * Version 8 to 22 state trigger. For each counter whose bit differs between OLD and NEW, it
     * adds 1 if NEW has the bit and subtracts 1 otherwise. For state 130 -> 2 only bit 128
     * changes, so unread_count drops by 1 while inbound_count (bit 2) is untouched.
     */
    private static String buildMessageStateCountTrigger() {
        StringBuilder triggerSql = new StringBuilder(" AFTER UPDATE OF timestamp, state ON Message");
        triggerSql.append(" BEGIN");
        triggerSql.append(" UPDATE Conversation SET last_message_id=NEW._id, last_message_entity_uri=NEW.entity_uri, last_message_state=NEW.state, last_message_timestamp=NEW.timestamp WHERE _id=NEW.conversation_id AND last_message_timestamp<=NEW.timestamp;");
        triggerSql.append(" UPDATE Conversation SET last_inbound_message_state=NEW.state, last_inbound_msg_timestamp=NEW.timestamp WHERE _id=NEW.conversation_id AND last_inbound_msg_timestamp<=NEW.timestamp AND NEW.state&2=2;");

        // Make count updates based on each of the individual bit changes
        for (int i = 0; i < countColumns.length; i++) {
            triggerSql.append(" UPDATE Conversation SET ");
            triggerSql.append(countColumns[i]);
            triggerSql.append("=");
            triggerSql.append(" CASE WHEN NEW.state&");
            triggerSql.append(countFlags[i]);
            triggerSql.append(" = 0");
            triggerSql.append(" THEN ");
            triggerSql.append(countColumns[i]);
            triggerSql.append("-1");
            triggerSql.append(" ELSE ");
            triggerSql.append(countColumns[i]);
            triggerSql.append("+1");
            triggerSql.append(" END ");
            triggerSql.append(" WHERE _id=NEW.conversation_id");
            triggerSql.append(" AND NEW.state&");
            triggerSql.append(countFlags[i]);
            triggerSql.append("!=");
            triggerSql.append("OLD.state&");
            triggerSql.append(countFlags[i]);
            triggerSql.append(";");
        }
        return triggerSql.append(" END").toString();
    }

    /**
     * Appends the 0/1 value of a state bit of the OLD or NEW row; asBinary inverts it.
     */
    private static void appendStateBitExpr(StringBuilder triggerSql, int bitPos, boolean isInsertion,
            boolean asBinary) {
        // Example: bitPos 7 with isInsertion true gives "((NEW.state & 128) >> 7)", which is 0 or
        // 1. With asBinary and bit 24 it gives " (1 - ((NEW.state & 16777216) >> 24))". The mask
        // comes from an int shift, so positions must stay at or below 30; the callers here use at
        // most 24.
        String messageAlias = isInsertion ? "NEW." : "OLD.";
        if (asBinary) {
            triggerSql.append(" (1 - ");
        }
        triggerSql.append("((");
        triggerSql.append(messageAlias);
        triggerSql.append("state & ");
        triggerSql.append(1 << bitPos);
        triggerSql.append(") >> ");
        triggerSql.append(bitPos);
        triggerSql.append(")");
        if (asBinary) {
            triggerSql.append(")");
        }
    }

    /**
     * Handles a message changing conversation, including moves to or from NULL. The new
     * conversation takes the message as its last message only when the message had no conversation
     * before (OLD NULL). The old conversation recomputes its last-message columns only when the
     * message left to NULL, skipping flagged messages. Counts are then added on the new side and
     * subtracted on the old side.
     */
    private static String buildMessageConversationChangeTrigger() {
        StringBuilder triggerSql = new StringBuilder(" AFTER UPDATE OF conversation_id ON Message");
        // IFNULL maps NULL to 0, so a move from or to NULL counts as a change. The second
        // condition is false only when both OLD and NEW carry the 16777216 bit.
        triggerSql.append(" WHEN IFNULL(OLD.conversation_id, 0) <> IFNULL(NEW.conversation_id, 0)");
        triggerSql.append(" AND IFNULL(NEW.state, 0) & IFNULL(OLD.state, 0) & 16777216 = 0");
        triggerSql.append(" BEGIN");
        triggerSql.append(" UPDATE Conversation SET last_message_id=NEW._id, last_message_entity_uri=NEW.entity_uri, last_message_state=NEW.state, last_message_timestamp=NEW.timestamp WHERE OLD.conversation_id IS NULL AND _id=NEW.conversation_id AND last_message_timestamp<=NEW.timestamp AND NEW.state & 16777216 = 0;");
        triggerSql.append(" UPDATE Conversation SET last_inbound_message_state=NEW.state, last_inbound_msg_timestamp=NEW.timestamp WHERE OLD.conversation_id IS NULL AND _id=NEW.conversation_id AND last_inbound_msg_timestamp<=NEW.timestamp AND NEW.state&2=2 AND NEW.state & 16777216 = 0;");
        triggerSql.append(buildLastMessageUpdateForDelete("last_message_id", "_id", "NULL", 0L, true));
        triggerSql.append(buildLastMessageUpdateForDelete("last_message_entity_uri", "entity_uri", "NULL", 0L, true));
        triggerSql.append(buildLastMessageUpdateForDelete("last_message_timestamp", "timestamp", "0", 0L, true));
        triggerSql.append(buildLastMessageUpdateForDelete("last_message_state", "state", "0", 0L, true));
        triggerSql.append(buildLastMessageUpdateForDelete("last_inbound_message_state", "state", "0", 2L, true));
        // Two halves: the first adds NEW bits to NEW.conversation_id when it is set and unflagged;
        // the second subtracts OLD bits from OLD.conversation_id under the same checks on OLD. For
        // a message with state 2 moving from 5 to 9, inbound_count and total_message_count go up
        // by 1 on 9 and down by 1 on 5.
        appendConversationCountUpdates(triggerSql, true, false, true, true);
        appendConversationCountUpdates(triggerSql, false, true, true, true);
        return triggerSql.append(" END").toString();
    }

    /**
     * Adds the sync columns to a table from the given version. deleted is NOT NULL DEFAULT 0, so
     * existing rows read as not deleted.
     */
    private void addSyncColumns(SchemaBuilder.ColumnTableBuilder table, int version) {
        table.addColumnFrom(version, "remote_id", "TEXT").addColumnFrom(version, "dirty", "INTEGER")
                .addColumnFrom(version, "deleted", "INTEGER NOT NULL DEFAULT 0")
                .addColumnFrom(version, "sync1", "TEXT").addColumnFrom(version, "sync2", "TEXT")
                .addColumnFrom(version, "sync3", "TEXT").addColumnFrom(version, "sync4", "TEXT")
                .addColumnFrom(version, "sync5", "TEXT");
    }

    /**
     * Version 8 to 22 conversation-change trigger. Every statement requires OLD or NEW
     * conversation_id to be NULL, so it reacts to a message joining or leaving a conversation; a
     * move between two conversations changes no counts here.
     */
    private static String buildMessageConversationCountTrigger() {
        StringBuilder triggerSql = new StringBuilder(" AFTER UPDATE OF conversation_id ON Message");
        triggerSql.append(" BEGIN");
        triggerSql.append(" UPDATE Conversation SET total_message_count=total_message_count+1 WHERE OLD.conversation_id IS NULL AND _id=NEW.conversation_id;");
        triggerSql.append(" UPDATE Conversation SET total_message_count=total_message_count-1 WHERE NEW.conversation_id IS NULL AND _id=OLD.conversation_id;");
        triggerSql.append(" UPDATE Conversation SET last_message_id=NEW._id, last_message_entity_uri=NEW.entity_uri, last_message_state=NEW.state, last_message_timestamp=NEW.timestamp WHERE OLD.conversation_id IS NULL AND _id=NEW.conversation_id AND last_message_timestamp<=NEW.timestamp;");
        triggerSql.append(" UPDATE Conversation SET last_inbound_message_state=NEW.state, last_inbound_msg_timestamp=NEW.timestamp WHERE OLD.conversation_id IS NULL AND _id=NEW.conversation_id AND last_inbound_msg_timestamp<=NEW.timestamp AND NEW.state&2=2;");
        triggerSql.append(buildLastMessageUpdateForDelete("last_message_id", "_id", "NULL", 0L, false));
        triggerSql.append(buildLastMessageUpdateForDelete("last_message_entity_uri", "entity_uri", "NULL", 0L, false));
        triggerSql.append(buildLastMessageUpdateForDelete("last_message_timestamp", "timestamp", "0", 0L, false));
        triggerSql.append(buildLastMessageUpdateForDelete("last_message_state", "state", "0", 0L, false));
        triggerSql.append(buildLastMessageUpdateForDelete("last_inbound_message_state", "state", "0", 2L, false));

        for (int i = 0; i < countColumns.length; i++) {
            triggerSql.append(" UPDATE Conversation SET ");
            triggerSql.append(countColumns[i]);
            triggerSql.append("=");
            triggerSql.append(countColumns[i]);
            triggerSql.append("+1");
            triggerSql.append(" WHERE OLD.conversation_id IS NULL");
            triggerSql.append(" AND _id=NEW.conversation_id");
            triggerSql.append(" AND NEW.state&");
            triggerSql.append(countFlags[i]);
            triggerSql.append("=");
            triggerSql.append(countFlags[i]);
            triggerSql.append(";");
        }
        for (int i = 0; i < countColumns.length; i++) {
            triggerSql.append(" UPDATE Conversation SET ");
            triggerSql.append(countColumns[i]);
            triggerSql.append("=");
            triggerSql.append(countColumns[i]);
            triggerSql.append("-1");
            triggerSql.append(" WHERE NEW.conversation_id IS NULL");
            triggerSql.append(" AND _id=OLD.conversation_id");
            triggerSql.append(" AND OLD.state&");
            triggerSql.append(countFlags[i]);
            triggerSql.append("=");
            triggerSql.append(countFlags[i]);
            triggerSql.append(";");
        }

        // Total attachment count
        return triggerSql.append(" UPDATE Conversation SET total_attachment_count=total_attachment_count+NEW.attachment_count WHERE NEW.attachment_count>0 AND OLD.conversation_id IS NULL AND _id=NEW.conversation_id; UPDATE Conversation SET total_attachment_count=total_attachment_count-NEW.attachment_count WHERE NEW.attachment_count>0 AND NEW.conversation_id IS NULL AND _id=OLD.conversation_id;")
                .append(" END").toString();
    }

    /**
     * Builds the statement recalculating a last message column of the conversation referred to by
     * OLD.conversation_id.
     */
    private static String buildLastMessageUpdate(String conversationColumn, String messageColumn, String nullValue,
            long targetState) {
        // Example: buildLastMessageUpdate("last_inbound_message_state", "state", "0", 2) gives "
        // UPDATE Conversation SET last_inbound_message_state=COALESCE((SELECT state FROM Message
        // WHERE conversation_id=OLD.conversation_id AND state&2=2 ORDER BY timestamp DESC, _id ASC
        // LIMIT 1), 0) WHERE _id=OLD.conversation_id;". In an AFTER DELETE trigger the deleted row
        // is already gone, so the newest survivor wins, with ties going to the lowest _id.
        StringBuilder triggerSql = new StringBuilder(" UPDATE Conversation SET ");
        triggerSql.append(conversationColumn);
        triggerSql.append("=COALESCE((SELECT ");
        triggerSql.append(messageColumn);
        triggerSql.append(" FROM Message");
        triggerSql.append(" WHERE conversation_id=OLD.conversation_id");
        if (targetState != 0L) {
            triggerSql.append(" AND state&" + targetState + "=" + targetState);
        }
        return triggerSql.append(" ORDER BY timestamp DESC, _id ASC LIMIT 1), ").append(nullValue).append(")")
                .append(" WHERE _id=OLD.conversation_id").append(";").toString();
    }

    /**
     * Groups ids by notification target. The key is the URI string, then "_" and the delta column
     * when given, then "_" and the descendants flag, e.g. "<uri>_insert_false". Ids are appended
     * in call order with duplicates kept, and a null URI is ignored.
     */
    private void queueChange(Uri uri, String deltaColumn, String id, boolean includeContentDescendants) {
        if (uri == null) {
            return;
        }
        StringBuffer key = new StringBuffer(uri.toString());
        if (deltaColumn != null) {
            key.append("_" + deltaColumn);
        }
        key.append("_" + includeContentDescendants);
        PendingNotification change = pendingChanges.get(key.toString());
        if (change == null) {
            change = new PendingNotification(uri, deltaColumn, includeContentDescendants);
            pendingChanges.put(key.toString(), change);
        }
        change.ids.add(id);
    }

    /**
     * Attachment insert and update events are logged only up to version 18, while the delete
     * trigger stays. On delete, data1 carries OLD.uri only when OLD.state is 3, and data2 carries
     * cached_file.
     */
    private static void createAttachmentTriggers(SchemaBuilder builder) {
        builder.addTrigger(1, 18, "changelogV2_after_attachment_insert",
                createInsertChangelog("MessageAttachment", ChangeInfo.ChangeEvent.ATTACHMENT_INSERT, "account_id",
                        "_id", null));
        builder.addTrigger(1, 18, "changelogV2_after_attachment_update",
                buildAfterUpdateTrigger("MessageAttachment", ChangeInfo.ChangeEvent.ATTACHMENT_UPDATE, "account_id",
                        "_id"));
        builder.addTrigger(1, "changelogV2_after_attachment_delete",
                " AFTER DELETE ON MessageAttachment BEGIN"
                        + buildChangelog(ChangeInfo.ChangeEvent.ATTACHMENT_DELETE, "OLD.account_id", "OLD._id", null,
                        "CASE WHEN OLD.state=3 THEN OLD.uri ELSE NULL END", "OLD.cached_file", null) + " END");
    }

    // Grab the text message senders of the last 90 days and publish them to the data graph
    private int insertTextMessageSenders(SQLiteDatabase db) {
        // Same 90-day sender query as insertSenders, but limited to address_type 1, with a fixed
        // MIME type and no linked message URI, so each entry describes the sender alone.
        String query = "SELECT message_id,MessageContact.account_id,contact_info_id,address,friendly_name,name,lookup_name FROM MessageContact, Message, ContactInfo WHERE Message._id=message_id AND contact_info_id=ContactInfo._id AND field_type=1 AND address_type=1 AND timestamp>"
                + (System.currentTimeMillis() - 7776000000L) + " ORDER BY timestamp DESC";
        String contactUri = MessageContract.ContactInfoTable.CONTENT_URI.toString();
        ContentResolver contentResolver = context.getContentResolver();
        try (Cursor cursor = db.rawQuery(query, null)) {
            if (!cursor.moveToFirst()) {
                return 0;
            }
            ArrayList<ContentValues> dataToInsert = new ArrayList<>(cursor.getCount());
            do {
                long accountId = cursor.getLong(1);
                long contactInfoId = cursor.getLong(2);
                ContentValues contentValues = new ContentValues();
                contentValues.put("uri", contactUri + "/" + accountId + "/" + contactInfoId);
                contentValues.put("duid", Long.valueOf(contactInfoId));
                contentValues.put("sender_id", cursor.getString(3));
                contentValues.put("primary_text", cursor.getString(4));
                contentValues.put("secondary_text", cursor.getString(5));
                contentValues.put("tertiary_text", cursor.getString(6));
                contentValues.put("account_id", Long.valueOf(accountId));
                contentValues.put("mime_type", "vnd.android.cursor.item/vnd.bb.mms-sender");
                dataToInsert.add(contentValues);
            } while (cursor.moveToNext());
            return contentResolver.bulkInsert(DatagraphContract.entityUri,
                    dataToInsert.toArray(new ContentValues[cursor.getCount()]));
        }
    }

    /**
     * Same as {@link #buildLastMessageUpdate} but only applied when the message left its conversation;
     * excludeNotDeref skips messages flagged for a conversation operation.
     */
    private static String buildLastMessageUpdateForDelete(String conversationColumn, String messageColumn,
            String nullValue, long targetState, boolean excludeNotDeref) {
        // The outer WHERE NEW.conversation_id IS NULL makes the statement a no-op unless the
        // message was detached from its conversation. Because it reads NEW, it is only valid
        // inside UPDATE triggers.
        StringBuilder triggerSql = new StringBuilder(" UPDATE Conversation SET ");
        triggerSql.append(conversationColumn);
        triggerSql.append("=COALESCE((SELECT ");
        triggerSql.append(messageColumn);
        triggerSql.append(" FROM Message");
        triggerSql.append(" WHERE conversation_id=OLD.conversation_id");
        if (targetState != 0L) {
            triggerSql.append(" AND state&" + targetState + "=" + targetState);
        }
        if (excludeNotDeref) {
            triggerSql.append(" AND state&16777216 = 0");
        }
        return triggerSql.append(" ORDER BY timestamp DESC, _id ASC LIMIT 1), ").append(nullValue).append(")")
                .append(" WHERE NEW.conversation_id IS NULL").append(" AND _id=OLD.conversation_id").append(";")
                .toString();
    }

    /**
     * Adds IFNULL(NEW.attachment_count, 0) and/or subtracts IFNULL(OLD.attachment_count, 0), so a
     * NULL count acts as 0. With conditionally set, each side is multiplied by its inverted flag
     * bit, as in appendCountUpdate.
     */
    private static void appendAttachmentCountUpdate(StringBuilder triggerSql, boolean isInsert, boolean isDelete,
            boolean appendComma, boolean conditionally) {
        triggerSql.append("total_attachment_count");
        triggerSql.append(" = ");
        triggerSql.append("total_attachment_count");
        if (isInsert) {
            triggerSql.append(" + IFNULL(NEW.");
            triggerSql.append("attachment_count");
            triggerSql.append(", 0) ");
            if (conditionally) {
                triggerSql.append("* ");
                appendStateBitExpr(triggerSql, Long.numberOfTrailingZeros(16777216L), true, true);
            }
        }
        if (isDelete) {
            triggerSql.append(" - IFNULL(OLD.");
            triggerSql.append("attachment_count");
            triggerSql.append(", 0) ");
            if (conditionally) {
                triggerSql.append("* ");
                appendStateBitExpr(triggerSql, Long.numberOfTrailingZeros(16777216L), false, true);
            }
        }
        if (appendComma) {
            triggerSql.append(",");
        }
    }

    /**
     * Version 25 Attachment_View: an inner join with Message_View on message_id. It drops
     * attachments whose message has hidden = 1 or a NULL hidden, since NULL != 1 is not true.
     * Sender fields come from the view's name and address columns.
     */
    private static String buildAttachmentViewSqlV25() {
        return new StringBuilder().append("  SELECT ")
                .append("MessageAttachment._id AS _id,MessageAttachment.name AS name,MessageAttachment.mime_type AS mime_type,MessageAttachment.uri AS uri,cached_file,MessageAttachment.remote_id AS remote_id,message_id,MessageAttachment.account_id AS account_id,size,downloaded_size,MessageAttachment.state AS state,MessageAttachment.flags AS flags,MessageAttachment.sync1 AS sync1,MessageAttachment.sync2 AS sync2,MessageAttachment.sync3 AS sync3,MessageAttachment.sync4 AS sync4,MessageAttachment.sync5 AS sync5,Message_View.name AS sender,Message_View.address AS sender_address,Message_View.state AS message_state,Message_View.timestamp AS message_timestamp")
                .append(" FROM ").append("MessageAttachment").append(" JOIN ").append("Message_View").append(" ON ")
                .append("MessageAttachment.").append("message_id").append("=").append("Message_View.").append("_id")
                .append(" AND ").append("Message_View.").append("hidden").append("!=1;").toString();
    }

    /**
     * With foreign keys on (set in onOpen), deleting the batch also removes its ChangeLogV2 rows
     * through FK_CHANGELOG_BATCH, present from version 14.
     */
    public static int deleteBatch(SQLiteDatabase db, long batchId) {
        int numDeletedRows = db.delete("Batch", "_id=?", new String[]{Long.toString(batchId)});
        Logger2.info(LOG_TAG, "Removed %d completed batches for batch id %d", numDeletedRows, batchId);
        return numDeletedRows;
    }

    /**
     * With conditionally set, the 0/1 count is (1 - flag bit) rather than 1, so a flagged message
     * is not counted on that side.
     */
    private static void appendMessageCountUpdate(StringBuilder triggerSql, boolean isInsert, boolean isDelete,
            boolean appendComma, boolean conditionally) {
        triggerSql.append("total_message_count");
        triggerSql.append(" = ");
        triggerSql.append("total_message_count");
        if (isInsert) {
            triggerSql.append(" + ");
            if (conditionally) {
                appendStateBitExpr(triggerSql, Long.numberOfTrailingZeros(16777216L), true, true);
            } else {
                triggerSql.append("1");
            }
        }
        if (isDelete) {
            triggerSql.append(" - ");
            if (conditionally) {
                appendStateBitExpr(triggerSql, Long.numberOfTrailingZeros(16777216L), false, true);
            } else {
                triggerSql.append("1");
            }
        }
        if (appendComma) {
            triggerSql.append(",");
        }
    }

    /**
     * Adds message_subject from Message_View on top of the version 25 columns.
     */
    private static String buildAttachmentViewSqlV29() {
        return new StringBuilder().append("  SELECT ")
                .append("MessageAttachment._id AS _id,MessageAttachment.name AS name,MessageAttachment.mime_type AS mime_type,MessageAttachment.uri AS uri,cached_file,MessageAttachment.remote_id AS remote_id,message_id,MessageAttachment.account_id AS account_id,size,downloaded_size,MessageAttachment.state AS state,MessageAttachment.flags AS flags,MessageAttachment.sync1 AS sync1,MessageAttachment.sync2 AS sync2,MessageAttachment.sync3 AS sync3,MessageAttachment.sync4 AS sync4,MessageAttachment.sync5 AS sync5,Message_View.name AS sender,Message_View.subject AS message_subject,Message_View.address AS sender_address,Message_View.state AS message_state,Message_View.timestamp AS message_timestamp")
                .append(" FROM ").append("MessageAttachment").append(" JOIN ").append("Message_View").append(" ON ")
                .append("MessageAttachment.").append("message_id").append("=").append("Message_View.").append("_id")
                .append(" AND ").append("Message_View.").append("hidden").append("!=1;").toString();
    }

    /**
     * Logs every errored batch (state 2, set by incrementBatchTries), then deletes them all along
     * with their change-log entries.
     */
    public static int deleteErroredBatches(SQLiteDatabase db) {
        String[] selectedValue = {Long.toString(2L)};
        try (Cursor cursor = db.query("Batch", new String[]{"_id", "state", "priority", "tries"}, "state=?",
                selectedValue, null, null, null)) {
            if (cursor != null) {
                Logger2.info(LOG_TAG, "Found %d errored batches", cursor.getCount());
                while (cursor.moveToNext()) {
                    Logger2.info(LOG_TAG, "batchId=%d, state=%d, priority=%d, numTries=%d", cursor.getLong(0),
                            cursor.getInt(1), cursor.getInt(2), cursor.getInt(3));
                }
            }
        }
        int numDeletedRows = db.delete("Batch", "state=?", selectedValue);
        Logger2.info(LOG_TAG, "Deleted %d errored batches", numDeletedRows);
        return numDeletedRows;
    }

    /**
     * Adds priority_state from Message_View, whose priority_state column exists from version 39.
     */
    private static String buildAttachmentViewSqlV39() {
        return new StringBuilder().append("  SELECT ")
                .append("MessageAttachment._id AS _id,MessageAttachment.name AS name,MessageAttachment.mime_type AS mime_type,MessageAttachment.uri AS uri,cached_file,MessageAttachment.remote_id AS remote_id,message_id,MessageAttachment.account_id AS account_id,size,downloaded_size,MessageAttachment.state AS state,MessageAttachment.flags AS flags,MessageAttachment.sync1 AS sync1,MessageAttachment.sync2 AS sync2,MessageAttachment.sync3 AS sync3,MessageAttachment.sync4 AS sync4,MessageAttachment.sync5 AS sync5,Message_View.name AS sender,Message_View.subject AS message_subject,Message_View.address AS sender_address,Message_View.state AS message_state,Message_View.timestamp AS message_timestamp,Message_View.priority_state AS priority_state")
                .append(" FROM ").append("MessageAttachment").append(" JOIN ").append("Message_View").append(" ON ")
                .append("MessageAttachment.").append("message_id").append("=").append("Message_View.").append("_id")
                .append(" AND ").append("Message_View.").append("hidden").append("!=1;").toString();
    }

    /**
     * Removes every key of the entity in one statement and returns the number of rows deleted.
     */
    public static int deleteExtras(SQLiteDatabase db, String entityName, Long entityId) {
        return db.delete("Extras", "extras_id=?", new String[]{"extras:" + entityName + ":" + entityId.toString()});
    }

    /**
     * The dump helpers catch any exception and print it to the writer, so one failing query does
     * not stop the rest of dump. A NULL account prints as 0 here.
     */
    private void dumpBatchStats(PrintWriter pw, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT count(*),priority,tries,account_id FROM Batch GROUP BY account_id,priority,tries",
                    null);
            if (cursor != null) {
                pw.printf("Dumping %s: %d Stats counts\n", "Batch", Integer.valueOf(cursor.getCount()));
                while (cursor.moveToNext()) {
                    long count = cursor.getLong(0);
                    long priority = cursor.getLong(1);
                    long numTries = cursor.getLong(2);
                    long accountId = cursor.isNull(3) ? 0L : cursor.getLong(3);
                    pw.printf("count=%d, priority=%d, tries=%d account_id=%d \n", Long.valueOf(count),
                            Long.valueOf(priority), Long.valueOf(numTries), Long.valueOf(accountId));
                }
            }
        } catch (Exception e) {
            pw.printf("Exception dumping dumpBatchStats Stats %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void dumpConversationStats(PrintWriter pw, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            // SUM((state & 128) != 0) counts conversations with bit 128 in their own state,
            // printed next to the summed unread_count for comparison.
            cursor = db.rawQuery("SELECT count(*), SUM((state & 128 ) != 0 ),  SUM(unread_count), account_id, mime_type FROM Conversation GROUP BY account_id, mime_type",
                    null);
            if (cursor != null) {
                pw.printf("Dumping %s: %d Stats counts\n", "Conversation", Integer.valueOf(cursor.getCount()));
                while (cursor.moveToNext()) {
                    long count = cursor.getLong(0);
                    long stateURC = cursor.getLong(1);
                    long numUnread = cursor.getLong(2);
                    long accountId = cursor.getLong(3);
                    String mimeType = cursor.getString(4);
                    pw.printf("count=%d, stateURC=%d, unreadCount=%d, account_id=%d, mime_type %s \n",
                            Long.valueOf(count), Long.valueOf(stateURC), Long.valueOf(numUnread),
                            Long.valueOf(accountId), mimeType);
                }
            }
        } catch (Exception e) {
            pw.printf("Exception dumping dumpConversationDataStats Stats %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A null column makes the key end in "_null", which matches no registered entry.
     */
    public static boolean isDirectNotify(Uri uri, String column) {
        return directUris.contains(uri.toString() + "_" + column);
    }

    private void dumpMessageStats(PrintWriter pw, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT count(*), SUM((state & 128 ) != 0 ), account_id, mime_type FROM Message GROUP BY account_id, mime_type",
                    null);
            if (cursor != null) {
                pw.printf("Dumping %s: %d Stats counts\n", "Message", Integer.valueOf(cursor.getCount()));
                while (cursor.moveToNext()) {
                    long count = cursor.getLong(0);
                    long numUnread = cursor.getLong(1);
                    long accountId = cursor.getLong(2);
                    String mimeType = cursor.getString(3);
                    pw.printf("count=%d, unreadCount=%d, account_id=%d, mime_type %s \n", Long.valueOf(count),
                            Long.valueOf(numUnread), Long.valueOf(accountId), mimeType);
                }
            }
        } catch (Exception e) {
            pw.printf("Exception dumping dumpMessageDataStats Stats %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Use this instead of db.beginTransaction: in WAL mode the non-exclusive begin lets other
     * connections keep reading. Pair every call with endTransaction in a finally block.
     */
    public static void beginTransactionCompat(SQLiteDatabase db) {
        if (walEnabled) {
            db.beginTransactionNonExclusive();
        } else {
            db.beginTransaction();
        }
    }

    private static void execLoggedSql(SQLiteDatabase db, String sql) {
        Logger2.verbose(LOG_TAG, "Executing SQL statement: %s", sql);
        db.execSQL(sql);
    }

    /**
     * Makes the same choice as beginTransactionCompat, for callers that need commit and rollback
     * callbacks.
     */
    public static void beginTransactionWithListener(SQLiteDatabase db, SQLiteTransactionListener listener) {
        if (walEnabled) {
            db.beginTransactionWithListenerNonExclusive(listener);
        } else {
            db.beginTransactionWithListener(listener);
        }
    }

    /**
     * MessageBody change events carry only the account and row ids; none of them uses an entity
     * URI.
     */
    private static void createMessageBodyTriggers(SchemaBuilder builder) {
        builder.addTrigger(1, "changelogV2_after_body_insert",
                createInsertChangelog("MessageBody", ChangeInfo.ChangeEvent.BODY_INSERT, "account_id", "_id", null));
        builder.addTrigger(1, "changelogV2_after_body_update",
                buildAfterUpdateTrigger("MessageBody", ChangeInfo.ChangeEvent.BODY_UPDATE, "account_id", "_id"));
        builder.addTrigger(1, "changelogV2_after_body_delete",
                buildDeleteTrigger("MessageBody", ChangeInfo.ChangeEvent.BODY_DELETE, "account_id", "_id", null));
    }

    private static String buildDeleteTrigger(String table, ChangeInfo.ChangeEvent changeEvent, String accountId,
            String rowId, String entityUri) {
        return buildAfterDeleteTrigger(table, changeEvent, null, "OLD." + accountId, "OLD." + rowId, entityUri, null,
                null, null, null);
    }

    private static String buildAfterDeleteTrigger(String table, ChangeInfo.ChangeEvent changeEvent, String when,
            String accountId, String rowId, String entityUri, String data1, String data2, String data3,
            String primeTableJoins) {
        return buildTrigger(table, "AFTER DELETE", changeEvent, when, accountId, rowId, entityUri, data1, data2,
                data3, primeTableJoins);
    }

    /**
     * From version 35, logs sender-level events on MessageContact: CONTACT_FROM_INSERT after an
     * insert and CONTACT_FROM_DELETE before a delete. Each is gated by a count over sender rows
     * (field_type 1) for the same account and contact. The row id is the contact_info_id, so with
     * the (event_code, row_id) uniqueness each contact has at most one entry per event.
     */
    private static void createContactTriggers(SchemaBuilder builder) {
        // Counts sender MessageContact rows for one account and contact, grouped by account,
        // contact and the message's mime_type, and keeps the group only when its message_id equals
        // the trigger row's. The three %s are filled with NEW or OLD below.
        String contactToLookupByAddressAndNameQuery = new StringBuilder().append("SELECT count(t1.").append("_id")
                .append(")").append(" FROM ").append("MessageContact").append(" AS t1").append(" LEFT JOIN ")
                .append("Message").append(" AS t2").append(" ON t1.").append("message_id").append("=t2.")
                .append("_id").append(" AND t1.").append("account_id").append("=t2.").append("account_id")
                .append(" WHERE t1.").append("field_type").append("=").append(1).append(" AND t1.")
                .append("account_id").append("=%s.").append("account_id").append(" AND t1.")
                .append("contact_info_id").append("=%s.").append("contact_info_id").append(" GROUP BY t1.")
                .append("account_id").append(",t1.").append("contact_info_id").append(",t2.").append("mime_type")
                .append(" HAVING t1.").append("message_id").append("=%s.").append("message_id").toString();

        // Locale.ROOT keeps String.format independent of the device locale; all three placeholders
        // get the same row alias.
        Locale locale = Locale.ROOT;
        String insertWhenClause = "(" + String.format(locale, contactToLookupByAddressAndNameQuery, "NEW", "NEW",
                "NEW") + ")==1";
        // data1 to data3 are the contact's friendly_name, address and address_type, read through
        // the t2 join on NEW.contact_info_id; t1 joins the message, but no value reads it.
        builder.addTrigger(35, "changelogV2_after_contact_from_insert",
                buildAfterInsertTrigger("MessageContact", ChangeInfo.ChangeEvent.CONTACT_FROM_INSERT,
                        insertWhenClause, "NEW.account_id", "NEW.contact_info_id", null, "t2.friendly_name",
                        "t2.address", "t2.address_type",
                        new StringBuilder().append(" LEFT JOIN ").append("Message").append(" AS t1")
                                .append(" ON t1.").append("_id").append("=NEW.").append("message_id")
                                .append(" LEFT JOIN ").append("ContactInfo").append(" AS t2").append(" ON t2.")
                                .append("_id").append("=NEW.").append("contact_info_id").toString()));

        // The subquery yields NULL when no group passes HAVING, and NULL <= 1 is not true, so no
        // event is logged in that case.
        String deleteWhenClause = "(" + String.format(locale, contactToLookupByAddressAndNameQuery, "OLD", "OLD",
                "OLD") + ")<=1";
        // BEFORE DELETE keeps OLD's row in MessageContact while the joins run. t1 covers every
        // sender row of the same message and account, LIMIT 1 keeps one of them, and its
        // contact_info_id becomes the row id.
        builder.addTrigger(35, "changelogV2_after_contact_from_delete",
                buildBeforeDeleteTrigger("MessageContact", ChangeInfo.ChangeEvent.CONTACT_FROM_DELETE,
                        deleteWhenClause, "OLD.account_id", "t1.contact_info_id", null, "t3.friendly_name",
                        "t3.address", "t3.address_type",
                        new StringBuilder().append(" LEFT JOIN ").append("MessageContact").append(" AS t1")
                                .append(" ON t1.").append("account_id").append("=OLD.").append("account_id")
                                .append(" LEFT JOIN ").append("Message").append(" AS t2").append(" ON t2.")
                                .append("_id").append("=t1.").append("message_id").append(" LEFT JOIN ")
                                .append("ContactInfo").append(" AS t3").append(" ON t3.").append("_id")
                                .append("=t1.").append("contact_info_id").append(" WHERE t1.").append("field_type")
                                .append("=").append(1).append(" AND t1.").append("message_id").append("=OLD.")
                                .append("message_id").toString()));
    }

    /**
     * Row-level MessageContact events from version 1, separate from the sender-level events above.
     */
    private static void createMessageContactTriggers(SchemaBuilder builder) {
        builder.addTrigger(1, "changelogV2_after_contact_insert",
                createInsertChangelog("MessageContact", ChangeInfo.ChangeEvent.CONTACT_INSERT, "account_id", "_id",
                        null));
        builder.addTrigger(1, "changelogV2_after_contact_update",
                buildAfterUpdateTrigger("MessageContact", ChangeInfo.ChangeEvent.CONTACT_UPDATE, "account_id",
                        "_id"));
        builder.addTrigger(1, "changelogV2_after_contact_delete",
                buildDeleteTrigger("MessageContact", ChangeInfo.ChangeEvent.CONTACT_DELETE, "account_id", "_id",
                        null));
    }

    /**
     * Looks up the cache first, then loads by entity name. Only Message, Conversation,
     * MessageBody, Folder, FolderAttribute and MessageContact are recognized; any other name
     * returns null with a warning. Found values are cached but misses are not, so a missing row is
     * queried again next time. The cached object itself is returned, so a caller that changes it
     * also changes the cache entry.
     */
    public ContentValues getEntityValues(SQLiteDatabase db, String entityName, Long entityId) {
        // Check if we have the values cached
        ContentValues values = getCachedValues(entityName, entityId);
        if (values == null) {
            if (entityName.equals("Message")) {
                values = ConversationQueries.getMessage(db, entityId);
            } else if (entityName.equals("Conversation")) {
                ConversationValue currentConv = ConversationQueries.getConversation(db, entityId);
                values = (currentConv != null) ? currentConv.toContentValues(false) : null;
            } else if (entityName.equals("MessageBody")) {
                MessageBodyValue currentBody = ConversationQueries.getMessageBody(db, entityId);
                values = (currentBody != null) ? currentBody.toContentValues(false) : null;
            } else if (entityName.equals("Folder")) {
                values = ConversationQueries.getFolder(db, entityId);
            } else if (entityName.equals("FolderAttribute")) {
                values = ConversationQueries.getFolderAttribute(db, entityId);
            } else if (entityName.equals("MessageContact")) {
                values = ConversationQueries.getMessageContact(db, entityId);
            }
            if (values != null) {
                putCachedValues(entityName, entityId, values);
            } else {
                Logger2.warn(LOG_TAG, "Could not get ContentValues for %s, %d", entityName, entityId.longValue());
            }
        }
        return values;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Writes conversation_server_id into the caller's ContentValues before the lookup, so the
     * caller sees the added key afterwards.
     */
    public Pair<Long, Boolean> insertConversationFromUri(SQLiteDatabase db, ContentValues values) {
        // Copy the entity_uri to conversation_server_id
        values.put("conversation_server_id", values.getAsString("entity_uri"));
        return findOrInsertConversation(db, values);
    }

    /**
     * The thread key computed by SubjectUtils.getThreadKey from the values becomes the
     * conversation server id, so messages that produce the same key share a conversation.
     */
    public Pair<Long, Boolean> insertConversationByServerId(SQLiteDatabase db, ContentValues values) {
        values.put("conversation_server_id", SubjectUtils.getThreadKey(values));
        return findOrInsertConversation(db, values);
    }

    /**
     * Returns the conversation id and whether this call created it. The values must contain
     * account_id, because getAsLong's result is unboxed. The cache key is the account id followed
     * directly by the server id, so 7 and "abc" give "7abc".
     */
    public Pair<Long, Boolean> findOrInsertConversation(SQLiteDatabase db, ContentValues values) {
        long accountId = values.getAsLong("account_id");
        String serverId = values.getAsString("conversation_server_id");
        String key = Long.toString(accountId) + serverId;
        Long result = conversationIdCache.get(key);
        boolean insertResult = false;
        if (result == null) {
            long conversationId = ConversationQueries.getConversationRowId(db, accountId, serverId);
            // -1 from getConversationRowId means no row exists; -1 from createConversation means
            // the insert failed. The second case returns -1 and false and is not cached, so the
            // next call tries again.
            if (conversationId == -1L) {
                conversationId = ConversationQueries.createConversation(db, values);
                if (conversationId != -1L) {
                    insertResult = true;
                }
            }
            result = conversationId;
            if (conversationId != -1L) {
                conversationIdCache.put(key, result);
            }
        }
        return new Pair<>(result, insertResult);
    }

    /**
     * Created lazily on the first call; later calls return the same instance whatever context they
     * pass.
     */
    public ContentSyncManager getSyncAdapter(Context context) {
        if (syncAdapter == null) {
            syncAdapter = DataGraphMapper.createProvider(context, this);
        }
        return syncAdapter;
    }

    /**
     * excludeDraftsAndOutbox switches the column to creation_timestamp. -1 is returned only when
     * the query yields no row.
     */
    long getMaxTimestamp(SQLiteDatabase db, boolean excludeDraftsAndOutbox) {
        String sql = new StringBuilder().append("SELECT MAX(")
                .append(excludeDraftsAndOutbox ? "creation_timestamp" : "timestamp").append(") FROM ")
                .append("Message").toString();
        long timestamp = -1L;
        try (Cursor cursor = db.rawQuery(sql, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                timestamp = cursor.getLong(0);
            }
        }
        return timestamp;
    }

    /**
     * Deletes ready batches that have no change-log entries, in chunks of at most 999 ids, the
     * traditional SQLite limit on bound parameters per statement. An IllegalStateException during
     * a pass ends that pass; the finally block commits what was deleted, and the loop queries
     * again for what is left.
     */
    void cleanUpEmptyBatches(SQLiteDatabase db) {
        long start = System.currentTimeMillis();
        int loopLimit = -1;
        boolean done = false;
        int totalDeleted = 0;
        while (!done) {
            try {
                try (Cursor cursor = queryUnusedBatches(db)) {
                    if (loopLimit == -1) {
                        // loopLimit keeps the first pass's row count for the log lines only; later
                        // passes do not change it.
                        loopLimit = cursor.getCount();
                    }
                    DbQueryUtils.CursorChunkReader chunkReader = new DbQueryUtils.CursorChunkReader(cursor, 0, 999,
                            1024000);
                    // yieldIfContendedSafely needs an open transaction. When another thread is
                    // waiting, it commits the deletes so far and starts a new transaction, so a
                    // long cleanup does not hold off other writers.
                    db.beginTransactionNonExclusive();
                    while (chunkReader.nextBatch()) {
                        totalDeleted += db.delete("Batch", "_id " + chunkReader.getPlaceholderList(),
                                chunkReader.getBoundValues());
                        if (db.yieldIfContendedSafely()) {
                            Logger2.info(LOG_TAG, "cleanUpEmptyBatches yielded");
                        }
                    }
                    done = true;
                }
            } catch (IllegalStateException e) {
                Logger2.warn(LOG_TAG, "cleanUpEmptyBatches ISE so far #toDel %d #removed %d", loopLimit,
                        totalDeleted);
            } finally {
                // Commits rather than rolls back, so chunks deleted before a failure stay deleted.
                if (db.inTransaction()) {
                    db.setTransactionSuccessful();
                    db.endTransaction();
                }
            }
        }
        Logger2.info(LOG_TAG, "cleanUpEmptyBatches processing time %d for #toDel %d #removed %d",
                System.currentTimeMillis() - start, loopLimit, totalDeleted);
    }

    /**
     * Reset the cached conversation IDs
     */
    public void resetConversationIdCache() {
        conversationIdCache.evictAll();
    }

    long getMinTimestamp(SQLiteDatabase db, boolean excludeDraftsAndOutbox) {
        String sql = new StringBuilder().append("SELECT MIN(")
                .append(excludeDraftsAndOutbox ? "creation_timestamp" : "timestamp").append(") FROM ")
                .append("Message").toString();
        long timestamp = -1L;
        try (Cursor cursor = db.rawQuery(sql, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                timestamp = cursor.getLong(0);
            }
        }
        return timestamp;
    }

    /**
     * The first argument is used as the outer (profile) key and the second as the inner key,
     * mirroring getProfileId and getContactId in addContactToCache. An emptied inner map is
     * dropped, so getCachedContactCount does not see stale profiles.
     */
    void removeContactFromCache(long accountId, long contactId) {
        Logger2.debug(LOG_TAG, "contactInfoCache: Removing contact %d (profile %d) from cache)", accountId,
                contactId);
        ConcurrentHashMap<Long, HashSet<ContactInfo>> cachedContactInfoForProfile = contactInfoCache.get(accountId);
        if (cachedContactInfoForProfile != null) {
            cachedContactInfoForProfile.remove(Long.valueOf(contactId));
            // Remove the cache if there are no more contacts registered for the account
            if (cachedContactInfoForProfile.isEmpty()) {
                contactInfoCache.remove(Long.valueOf(accountId));
            }
        }
    }

    /**
     * Same lazy pattern as getSyncAdapter; the context of the first call is the one used.
     */
    public ContentSyncManager getContactAdapter(Context context) {
        if (contactAdapter == null) {
            contactAdapter = new PriorityProvider(context, this);
        }
        return contactAdapter;
    }

    /**
     * Creates the missing inner map and set on demand. The set uses ContactInfo's equality, so
     * adding an equal entry twice keeps one.
     */
    public void addContactToCache(ContactInfo contactInfo) {
        Logger2.debug(LOG_TAG, "contactInfoCache: Adding address to cache: profile %d, ID %d, %s=%s",
                contactInfo.getProfileId(), contactInfo.getContactId(), contactInfo.getAddress(),
                contactInfo.getDisplayName());
        ConcurrentHashMap<Long, HashSet<ContactInfo>> cachedContactInfoForProfile =
                contactInfoCache.get(contactInfo.getProfileId());
        if (cachedContactInfoForProfile == null) {
            cachedContactInfoForProfile = new ConcurrentHashMap<>();
            contactInfoCache.put(contactInfo.getProfileId(), cachedContactInfoForProfile);
        }

        HashSet<ContactInfo> cachedContactInfoForId = cachedContactInfoForProfile.get(contactInfo.getContactId());
        if (cachedContactInfoForId == null) {
            cachedContactInfoForId = new HashSet<>();
            cachedContactInfoForProfile.put(contactInfo.getContactId(), cachedContactInfoForId);
        }

        cachedContactInfoForId.add(contactInfo);
    }

    /**
     * Linear scan over every cached contact that returns the first entry whose address and
     * friendly name both match. If two profiles hold equal entries, either may come back, since
     * ConcurrentHashMap has no fixed iteration order.
     */
    ContactInfo findCachedContact(String address, String friendlyName) {
        for (ConcurrentHashMap<Long, HashSet<ContactInfo>> allContactsMap : contactInfoCache.values()) {
            for (HashSet<ContactInfo> contactInfos : allContactsMap.values()) {
                for (ContactInfo contactInfo : contactInfos) {
                    if (contactInfo.getAddress().equals(address)
                            && contactInfo.getFriendlyName().equals(friendlyName)) {
                        return contactInfo;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Runs inside the caller's transaction if one is open, otherwise in its own, and commits only
     * a transaction it started itself. Returns true when both resyncs finish; an SQLException is
     * logged and gives false.
     */
    public boolean handleContentResync(SQLiteDatabase db, long accountId) {
        boolean alreadyManagingTransaction = db.inTransaction();
        if (!alreadyManagingTransaction) {
            beginTransactionCompat(db);
        }
        boolean result = false;
        try {
            try {
                resyncFoldersForAccount(db, accountId);
                resyncMessagesForAccount(db, accountId);
                if (!alreadyManagingTransaction) {
                    db.setTransactionSuccessful();
                }
                result = true;
            } catch (SQLException e) {
                Logger2.exception(LOG_TAG, e, "handleContentResyncRequest ");
            }
        } finally {
            if (!alreadyManagingTransaction) {
                db.endTransaction();
            }
        }
        return result;
    }

    /**
     * Returns the live set for that profile and contact id, or null when either level is missing.
     */
    HashSet<ContactInfo> getCachedContacts(long accountId, long lookupId) {
        ConcurrentHashMap<Long, HashSet<ContactInfo>> cachedContactInfoForProfile = contactInfoCache.get(accountId);
        if (cachedContactInfoForProfile != null) {
            return cachedContactInfoForProfile.get(lookupId);
        }
        return null;
    }

    /**
     * Counts contact ids, not ContactInfo objects, so one id with three cached entries counts
     * once.
     */
    long getCachedContactCount() {
        long totalContactCount = 0L;
        for (ConcurrentHashMap<Long, HashSet<ContactInfo>> allContactsMap : contactInfoCache.values()) {
            totalContactCount += (long) allContactsMap.size();
        }
        return totalContactCount;
    }

    /**
     * Runs the observer on its own background HandlerThread. It is registered with the content
     * resolver for the contacts URI, then through ProfileManager.registerContentObserverForAll and
     * registerCommunicationObserver, and the flag prevents a second registration. The caller
     * object is passed to the observer unchanged.
     */
    void registerContactObservers(Object caller) {
        if (!contactObserverRegistered) {
            // Start up the observer on its own thread
            HandlerThread thread = new HandlerThread("ContactObserverThread", Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            ContactsObserver co = new ContactsObserver(caller, new Handler(thread.getLooper()), context, this);
            context.getContentResolver().registerContentObserver(ContactsContract.Contacts.CONTENT_URI, false, co);
            ProfileManager.registerContentObserverForAll(context, ContactsContract.Contacts.CONTENT_URI, false, co);
            ProfileManager.registerCommunicationObserver("ContactsProfileCommObserver", co, null);
            contactObserverRegistered = true;
        }
    }

    /**
     * Call this after writing a row whose values may be cached, so that getEntityValues reloads
     * it.
     */
    public void removeCachedValues(String entityName, Long rowId) {
        String key = makeCacheKey(entityName, rowId);
        valuesCache.remove(key);
    }

    /**
     * Declares the schema as version-tagged steps. addColumnFrom(v, ...) adds a column from
     * version v, and the two-number forms of createTable, addColumn, addTrigger and addView give a
     * start and an end version; Message_View, for example, is redefined at 13, 24, 27, 28, 32, 39,
     * 40 and 51. MigrationCallback constraints run data fix-ups for their version. The highest
     * version used, 51, matches the constructor.
     */
    @Override
    public void createSchema2(SchemaBuilder builder) {
        // Message ids start above 2000 (see onCreate). hidden defaults to 1, which Attachment_View
        // filters on, and priority_state and categories arrive at 39 and 51 for the views and
        // triggers of those versions.
        SchemaBuilder.ColumnTableBuilder tableMessage = builder.createTable(1, "Message");
        tableMessage.addColumnFrom(1, "_id", "INTEGER PRIMARY KEY AUTOINCREMENT").addColumnFrom(1, "entity_uri", "TEXT")
                .addColumnFrom(1, "account_id", "INTEGER NOT NULL").addColumnFrom(1, "conversation_id", "INTEGER")
                .addColumnFrom(1, "folder_id", "INTEGER NOT NULL").addColumnFrom(1, "subject", "TEXT")
                .addColumnFrom(1, "mime_type", "TEXT").addColumnFrom(1, "timestamp", "INTEGER")
                .addColumnFrom(1, "creation_timestamp", "INTEGER")
                .addColumnFrom(1, "reply_state_timestamp", "INTEGER").addColumnFrom(1, "state", "INTEGER")
                .addColumnFrom(1, "attachment_count", "INTEGER").addColumnFrom(1, "body_preview", "TEXT")
                .addColumnFrom(1, "meeting_info", "TEXT").addColumnFrom(1, "recipients_id", "INTEGER")
                .addColumnFrom(1, "hidden", "INTEGER DEFAULT 1").addColumnFrom(13, "message_class", "INTEGER")
                .addColumnFrom(13, "message_mime_uri", "TEXT")
                .addColumnFrom(39, "priority_state", "INTEGER NOT NULL DEFAULT 0")
                .addColumnFrom(51, "categories", "TEXT");
        addSyncColumns(tableMessage, 1);
        // Once foreign keys are on, deleting a Conversation or Folder cascades to its messages.
        // recipients_id has no cascade, so unreferenced MessageRecipients rows are removed by
        // performMaintenance instead.
        tableMessage.addConstraintFrom(1, "FK_MESSAGE_CONVERSATION",
                        "FOREIGN KEY (conversation_id) REFERENCES Conversation (_id) ON DELETE CASCADE", true)
                .addConstraintFrom(1, "FK_MESSAGE_FOLDER",
                        "FOREIGN KEY (folder_id) REFERENCES Folder (_id) ON DELETE CASCADE", true)
                .addConstraintFrom(1, "FK_MESSAGE_RECIPIENTS",
                        "FOREIGN KEY (recipients_id) REFERENCES MessageRecipients (_id) ", true);
        // Version 17 fix-up: opens a batch, rewrites state=state on messages and conversations
        // with bit 2097152 so the update triggers log them into that batch, then marks the batch
        // ready.
        tableMessage.addConstraint(17, new MigrationCallback() {
            @Override
            public void afterMigration(int toVersion, SQLiteDatabase schemaDb) {
                long batchId = createBatch(schemaDb, 0L);
                // Setting state to itself fires the AFTER UPDATE OF state triggers, so the message
                // change-log trigger logs each row. The count triggers only change counters when a
                // bit actually differs, so the counters stay as they are.
                schemaDb.execSQL("UPDATE Message SET state=state WHERE ((state & 2097152) > 0);");
                schemaDb.execSQL("UPDATE Conversation SET state=state WHERE ((state & 2097152) > 0);");
                markBatchReady(schemaDb, batchId);
            }

            @Override
            public void beforeMigration(int fromVersion, SQLiteDatabase schemaDb) {
            }
        });

        SchemaBuilder.ColumnTableBuilder tableFolder = builder.createTable(1, "Folder");
        tableFolder.addColumnFrom(1, "_id", "INTEGER PRIMARY KEY AUTOINCREMENT").addColumnFrom(1, "parent_id", "INTEGER")
                .addColumnFrom(1, "entity_uri", "TEXT").addColumnFrom(1, "mime_type", "TEXT")
                .addColumnFrom(1, "account_id", "INTEGER NOT NULL").addColumnFrom(1, "parent_entity_uri", "TEXT")
                .addColumnFrom(1, "name", "TEXT NOT NULL").addColumnFrom(1, "description", "TEXT")
                .addColumnFrom(1, "type", "INTEGER").addColumnFrom(1, "state", "INTEGER")
                .addColumnFrom(1, "capabilities", "INTEGER").addColumnFrom(1, "timestamp", "INTEGER")
                .addColumnFrom(1, "creation_timestamp", "INTEGER");
        addFolderColumns(tableFolder, 1);
        // Version 15 adds two columns and a callback that fills them from sync4 and sync1.
        tableFolder.addColumnFrom(15, "last_sync_timestamp", "INTEGER").addColumnFrom(15, "sync_enabled", "INTEGER")
                .addConstraint(15, new MigrationCallback() {
                    @Override
                    public void afterMigration(int toVersion, SQLiteDatabase schemaDb) {
                        // Convert the last_sync_timestamp from SYNC4
                        execLoggedSql(schemaDb, "UPDATE Folder SET last_sync_timestamp = 0  WHERE sync4 IS NULL;");
                        // CAST(sync4 AS INTEGER) turns the stored text into a number; under
                        // SQLite's cast rules, text with no numeric prefix becomes 0.
                        execLoggedSql(schemaDb,
                                "UPDATE Folder SET last_sync_timestamp= CAST( sync4 AS INTEGER)  WHERE sync4 IS NOT NULL;");
                        // Convert the sync_enabled from SYNC1
                        execLoggedSql(schemaDb, "UPDATE Folder SET sync_enabled = 0 WHERE sync1 IS NULL;");
                        // sync1 is set to NULL in the same statement, so after version 15 its
                        // value lives only in sync_enabled.
                        execLoggedSql(schemaDb,
                                "UPDATE Folder SET sync_enabled= CAST( sync1 AS INTEGER), sync1= NULL WHERE sync1 IS NOT NULL;");
                    }

                    @Override
                    public void beforeMigration(int toVersion, SQLiteDatabase schemaDb) {
                    }
                });
        tableFolder.addColumnFrom(21, "sync_on_demand_invoked_timestamp", "INTEGER");
        tableFolder.addConstraintFrom(1, "FK_FOLDER_ACCOUNT",
                "FOREIGN KEY (account_id) REFERENCES Account (account_id) ON DELETE CASCADE", true);

        // Version 26 table holding one value per account, folder and name (enforced by the unique
        // key), removed with its folder or account by the cascades.
        SchemaBuilder.ColumnTableBuilder tableFolderAttribute = builder.createTable(26, "FolderAttribute");
        tableFolderAttribute.addColumnFrom(26, "_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
                .addColumnFrom(26, "account_id", "INTEGER NOT NULL").addColumnFrom(26, "folder_id", "INTEGER NOT NULL")
                .addColumnFrom(26, "name", "TEXT NOT NULL").addColumnFrom(26, "value", "TEXT");
        tableFolderAttribute.addConstraintFrom(26, "FK_FOLDER_ATTRIBUTE_ACCOUNT",
                "FOREIGN KEY (account_id) REFERENCES Account (account_id) ON DELETE CASCADE", true);
        tableFolderAttribute.addConstraintFrom(26, "FK_FOLDER_ATTRIBUTE_FOLDER",
                "FOREIGN KEY (folder_id) REFERENCES Folder (_id) ON DELETE CASCADE", true);
        tableFolderAttribute.addConstraintFrom(26, "UK_ACCOUNT_ID_FOLDER_ID_NAME",
                "UNIQUE(account_id, folder_id, name )", true);
        tableFolderAttribute.addIndex(26, "folder_attribute_account_id_index", "ON FolderAttribute(account_id)")
                .addIndex(26, "folder_attribute_folder_id_index", "ON FolderAttribute(folder_id)");

        // Queries here treat field_type 1 as sender and 0 as recipient (first_recipient in
        // Message_View). Deleting a message cascades to its rows. ContactInfo has no cascade, so
        // orphaned contacts are removed by removeUnusedContactInfo.
        builder.createTable(1, "MessageContact").addColumnFrom(1, "_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
                .addColumnFrom(1, "message_id", "INTEGER NOT NULL").addColumnFrom(1, "account_id", "INTEGER NOT NULL")
                .addColumnFrom(1, "contact_info_id", "INTEGER NOT NULL").addColumnFrom(1, "field_type", "INTEGER")
                .addConstraintFrom(1, "FK_MESSAGECONTACT_MESSAGE",
                        "FOREIGN KEY (message_id)  REFERENCES Message (_id) ON DELETE CASCADE", true)
                .addConstraintFrom(1, "FK_MESSAGECONTACT_CONTACTINFO",
                        "FOREIGN KEY (contact_info_id)  REFERENCES ContactInfo (_id)", true);

        SchemaBuilder.ColumnTableBuilder tableAttachments = builder.createTable(1, "MessageAttachment");
        tableAttachments.addColumnFrom(1, "_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
                .addColumnFrom(1, "message_id", "INTEGER NOT NULL").addColumnFrom(1, "account_id", "INTEGER NOT NULL")
                .addColumnFrom(1, "entity_uri", "TEXT").addColumnFrom(1, "mime_type", "TEXT NOT NULL")
                .addColumnFrom(1, "name", "TEXT NOT NULL").addColumnFrom(1, "uri", "TEXT")
                .addColumnFrom(1, "cached_file", "TEXT").addColumnFrom(1, "size", "INTEGER")
                .addColumnFrom(1, "downloaded_size", "INTEGER").addColumnFrom(1, "state", "INTEGER")
                .addColumnFrom(1, "flags", "INTEGER");
        addSyncColumns(tableAttachments, 1);
        tableAttachments.addConstraintFrom(1, "FK_MESSAGEATTACHMENT_MESSAGE",
                "FOREIGN KEY (message_id) REFERENCES Message (_id) ON DELETE CASCADE", true);

        // From version 13, bodies get message_body_uri, and MessageBodyUpgradeAction moves
        // existing data blobs into files.
        SchemaBuilder.ColumnTableBuilder tableBody = builder.createTable(1, "MessageBody");
        tableBody.addColumnFrom(1, "_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
                .addColumnFrom(1, "message_id", "INTEGER NOT NULL").addColumnFrom(1, "account_id", "INTEGER NOT NULL")
                .addColumnFrom(1, "entity_uri", "TEXT").addColumnFrom(1, "mime_type", "TEXT")
                .addColumnFrom(1, "type", "INTEGER NOT NULL").addColumnFrom(1, "path", "TEXT")
                .addColumnFrom(1, "state", "INTEGER").addColumnFrom(1, "data", "BLOB")
                .addColumnFrom(13, "message_body_uri", "TEXT").addConstraint(13, new MessageBodyUpgradeAction());
        addSyncColumns(tableBody, 1);
        tableBody.addConstraintFrom(1, "FK_MESSAGEBODY_MESSAGE",
                "FOREIGN KEY (message_id) REFERENCES Message (_id) ON DELETE CASCADE", true);

        // Conversation counters default to 0 and are maintained only by the Message triggers
        // registered here. Versions 8 to 22 use per-bit statements built from
        // countColumns/countFlags plus a separate attachment trigger. From 22, bit-expression
        // triggers take over, and attachment changes are counted when they come with a state
        // update. From 51, the insert and timestamp triggers copy categories, and a categories
        // trigger is added. UNIQUE(server_id, account_id) allows one conversation per server id
        // and account.
        builder.createTable(1, "Conversation").addColumnFrom(1, "_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
                .addColumnFrom(1, "entity_uri", "TEXT").addColumnFrom(1, "mime_type", "TEXT")
                .addColumnFrom(1, "server_id", "TEXT NOT NULL").addColumnFrom(1, "account_id", "INTEGER NOT NULL")
                .addColumnFrom(1, "name", "TEXT").addColumnFrom(1, "subject", "TEXT")
                .addColumnFrom(1, "state", "INTEGER DEFAULT 0").addColumnFrom(1, "participants", "TEXT")
                .addColumnFrom(1, "summary", "TEXT").addColumnFrom(1, "last_message_timestamp", "INTEGER DEFAULT 0")
                .addColumnFrom(1, "last_message_state", "INTEGER DEFAULT 0").addColumnFrom(1, "last_message_id", "INTEGER")
                .addColumnFrom(1, "last_message_entity_uri", "TEXT").addColumnFrom(1, "unread_count", "INTEGER DEFAULT 0")
                .addColumnFrom(1, "draft_count", "INTEGER DEFAULT 0").addColumnFrom(1, "sent_count", "INTEGER DEFAULT 0")
                .addColumnFrom(1, "error_count", "INTEGER DEFAULT 0").addColumnFrom(1, "filed_count", "INTEGER DEFAULT 0")
                .addColumnFrom(1, "inbound_count", "INTEGER DEFAULT 0")
                .addColumnFrom(1, "flagged_count", "INTEGER DEFAULT 0")
                .addColumnFrom(1, "high_importance_count", "INTEGER DEFAULT 0")
                .addColumnFrom(1, "low_importance_count", "INTEGER DEFAULT 0")
                .addColumnFrom(1, "meeting_invite_count", "INTEGER DEFAULT 0")
                .addColumnFrom(1, "total_message_count", "INTEGER DEFAULT 0")
                .addColumnFrom(1, "total_attachment_count", "INTEGER DEFAULT 0")
                .addColumnFrom(8, "last_inbound_message_state", "INTEGER DEFAULT 0")
                .addColumnFrom(8, "last_inbound_msg_timestamp", "INTEGER DEFAULT 0")
                .addColumnFrom(33, "system_extras_text", "TEXT")
                .addColumnFrom(39, "priority_state", "INTEGER NOT NULL DEFAULT 0")
                .addColumnFrom(51, "categories", "TEXT")
                .addConstraintFrom(1, "UK_CONVERSATION_SERVER_ACCOUNT", " UNIQUE (server_id, account_id)", true)
                .addConstraintFrom(1, "FK_CONVERSATION_ACCOUNT",
                        "FOREIGN KEY (account_id) REFERENCES Account (account_id) ON DELETE CASCADE", true)
                .addTrigger(8, 22, "update_conversation_after_message_insert", buildMessageInsertCountTrigger())
                .addTrigger(8, 22, "update_conversation_after_message_delete", buildMessageDeleteCountTrigger())
                .addTrigger(8, 22, "update_conversation_after_message_state_update",
                        buildMessageStateCountTrigger())
                .addTrigger(8, 22, "update_conversation_after_message_conv_id_update",
                        buildMessageConversationCountTrigger())
                .addTrigger(8, 22, "update_conversation_after_message_att_count_update",
                        buildConversationAttachmentTrigger())
                .addTrigger(22, 51, "update_conversation_after_message_insert", buildMessageInsertTriggerV22())
                .addTrigger(22, "update_conversation_after_message_state_update", buildMessageStateUpdateTrigger())
                .addTrigger(22, "update_conversation_after_message_conv_id_update",
                        buildMessageConversationChangeTrigger())
                .addTrigger(22, 51, "update_conversation_after_message_timestamp_update",
                        buildMessageTimestampTriggerLegacy())
                .addTrigger(22, "update_conversation_after_message_delete", buildConversationDeleteTrigger())
                .addTrigger(51, "update_conversation_after_message_insert", buildMessageInsertTriggerV51())
                .addTrigger(51, "update_conversation_after_message_timestamp_update", buildMessageTimestampTrigger())
                .addTrigger(51, "update_conversation_categories_after_message_categories_update",
                        buildConversationCategoriesTrigger())
                .addConstraint(8, new MigrationCallback() {
                    @Override
                    public void afterMigration(int toVersion, SQLiteDatabase schemaDb) {
                        // Version 8 fix-up: marks messages that have attachments with bit 65536,
                        // recomputes total_attachment_count from Message, and marks conversations
                        // with attachments the same way. It then fills the two last-state columns.
                        execLoggedSql(schemaDb, "UPDATE Message SET state=state|65536 WHERE attachment_count>0");
                        execLoggedSql(schemaDb,
                                "UPDATE Conversation SET total_attachment_count=IFNULL((SELECT SUM(attachment_count) FROM Message WHERE conversation_id=Conversation._id AND attachment_count >0),0)");
                        execLoggedSql(schemaDb, "UPDATE Conversation SET state=state|65536 WHERE total_attachment_count>0");
                        // Populate the last message state column
                        execLoggedSql(schemaDb,
                                " UPDATE Conversation SET last_message_state=IFNULL((SELECT state FROM Message WHERE last_message_id=_id AND last_message_timestamp<=timestamp AND state&65536=65536),last_message_state);");
                        // Picks the newest message with bit 2 in the conversation whose timestamp
                        // is not older than last_message_timestamp; IFNULL keeps the current value
                        // when no message qualifies.
                        execLoggedSql(schemaDb,
                                " UPDATE Conversation SET last_inbound_message_state=IFNULL((SELECT state FROM Message WHERE last_message_timestamp<=timestamp AND conversation_id=Conversation._id AND state&2=2 ORDER BY timestamp DESC, _id ASC LIMIT 1), last_inbound_message_state);");
                    }

                    @Override
                    public void beforeMigration(int toVersion, SQLiteDatabase schemaDb) {
                    }
                });

        // Full-text index whose docid is the Message _id (see the message delete trigger); the ICU
        // tokenizer is set from version 1.
        builder.createVirtualTable(1, "FtsSearch").addColumnFrom(1, "subject", "TEXT").addColumnFrom(1, "sender", "TEXT")
                .addColumnFrom(1, "to_recipients", "TEXT").addColumnFrom(1, "cc_recipients", "TEXT")
                .addColumnFrom(1, "body", "TEXT").addTokenizerFrom(1, "icu");

        // UNIQUE(friendly_name, address) is the same pair getOrCreateContactInfo looks up before
        // creating, so a second insert of an existing pair fails. Ids start above 7000.
        builder.createTable(1, "ContactInfo").addColumnFrom(1, "_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
                .addColumnFrom(1, "name", "TEXT NOT NULL").addColumnFrom(1, "friendly_name", "TEXT NOT NULL")
                .addColumnFrom(1, "address", "TEXT NOT NULL").addColumnFrom(1, "address_type", "INTEGER NOT NULL")
                .addColumnFrom(1, "lookup_name", "TEXT").addColumnFrom(1, "contact_uri", "TEXT")
                .addColumnFrom(1, "download_images", "INTEGER DEFAULT 0")
                .addColumnFrom(39, "priority_state", "INTEGER NOT NULL DEFAULT 0")
                .addConstraintFrom(1, "UK_CONTACINFO_FRIENDLY_NAME_ADDRESS", "UNIQUE (friendly_name, address)", true);

        // One value per entity key and name; see putExtras for what happens on a repeated key.
        builder.createTable(1, "Extras").addColumnFrom(1, "_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
                .addColumnFrom(1, "extras_id", "TEXT NOT NULL").addColumnFrom(1, "key", "TEXT NOT NULL")
                .addColumnFrom(1, "value", "TEXT")
                .addConstraintFrom(1, "UK_EXTRAS_ID_KEY", "UNIQUE (extras_id, key)", true);

        // value exists only until version 14, when state, priority and tries arrive. account_id,
        // added at 18, is filled by the changelogv2_update_batch_account_id trigger. States used
        // here: 0 new, 1 ready, 2 errored.
        builder.createTable(1, "Batch").addColumnFrom(1, "_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
                .addColumn(1, 14, "value", "INTEGER UNIQUE").addColumnFrom(14, "state", "INTEGER DEFAULT 0")
                .addColumnFrom(14, "priority", "INTEGER DEFAULT 0").addColumnFrom(14, "tries", "INTEGER DEFAULT 0")
                .addColumnFrom(18, "account_id", "INTEGER");

        // Version 6 adds is_social and sets it to 0 on existing rows; the version 16 migration
        // reads it.
        builder.createTable(1, "Account").addColumnFrom(1, "account_id", "INTEGER PRIMARY KEY")
                .addColumnFrom(6, "is_social", "INTEGER")
                .addConstraint(6, new SqlPairCallback(null, "UPDATE Account SET is_social=0"));

        builder.createTable(1, "MessageRecipients").addColumnFrom(1, "_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
                .addColumnFrom(1, "recipient_ids", "TEXT")
                .addConstraintFrom(1, "UK_MESSAGERECEIPIENTS_IDS", "UNIQUE (recipient_ids)", true);

        // Message_View chain ending at version 51. The version 24 callback runs once the view has
        // the address column it filters on.
        builder.addView(7, 13, "Message_View", buildMessageViewSqlV7())
                .addView(13, 24, "Message_View", buildMessageViewSqlV13())
                .addView(24, 27, "Message_View", buildMessageViewSqlV24())
                .addView(27, 28, "Message_View", buildMessageViewSqlV27())
                .addView(28, 32, "Message_View", buildMessageViewSqlV28())
                .addView(32, 39, "Message_View", buildMessageViewSqlV32())
                .addView(39, 40, "Message_View", buildMessageViewSqlV39())
                .addView(40, 51, "Message_View", buildMessageViewSqlV40())
                .addView(51, "Message_View", buildMessageViewSqlV51())
                .addConstraint(24, new MigrationCallback() {
                    @Override
                    public void afterMigration(int toVersion, SQLiteDatabase schemaDb) {
                        MessageProvider2 provider = MessageProvider2.this;
                        String[] columns = {"_id"};
                        // 30 × 24 × 60 × 60000 ms = 2,592,000,000 ms, i.e. 30 days before the
                        // migration time.
                        long timestamp30DaysAgo = System.currentTimeMillis() - (30 * 24 * 60 * 60000L);
                        String condition = "address IS NOT NULL AND timestamp > " + timestamp30DaysAgo;
                        beginTransactionCompat(schemaDb);
                        try {
                            // The query is distinct, so a message repeated by several sender rows
                            // in the version 24 view is touched once.
                            try (Cursor cursor = schemaDb.query(true, "Message_View", columns, condition, null, null,
                                    null, null, null)) {
                                if (cursor != null && cursor.getCount() > 0) {
                                    // Chunks of 99 ids. Each chunk is touched inside its own
                                    // batch, so the MESSAGE_UPDATE entries written by the update
                                    // trigger are grouped up to 99 messages per batch.
                                    DbQueryUtils.CursorChunkReader reader = new DbQueryUtils.CursorChunkReader(cursor,
                                            cursor.getColumnIndex("_id"), 99, 1024000);
                                    while (reader.nextBatch()) {
                                        long batchId = provider.createBatch(schemaDb, 0L);
                                        provider.touchMessages(schemaDb, "_id" + reader.getPlaceholderList(),
                                                reader.getBoundValues());
                                        provider.markBatchReady(schemaDb, batchId);
                                        // flushNotifications calls reset on the notifier between
                                        // chunks.
                                        provider.flushNotifications();
                                    }
                                }
                                // Commits only when the SELECT and all updates succeeded. An
                                // SQLException skips this, so the finally block ends the
                                // transaction without success and everything is rolled back.
                                if (schemaDb.inTransaction()) {
                                    schemaDb.setTransactionSuccessful();
                                }
                            } catch (SQLException e) {
                                Logger2.exception(LOG_TAG, e, "%s: ", Logger2.methodName());
                            }
                        } finally {
                            if (schemaDb.inTransaction()) {
                                schemaDb.endTransaction();
                            }
                        }
                    }

                    @Override
                    public void beforeMigration(int toVersion, SQLiteDatabase schemaDb) {
                    }
                });

        // ChangeLogV2 is recreated at version 6. UNIQUE(event_code, row_id) is what lets the
        // triggers use INSERT OR REPLACE to keep one entry per event and row. From version 14,
        // entries belong to a Batch and are deleted along with it.
        builder.createTable(1, 6, "ChangeLogV2").createTable(6, "ChangeLogV2")
                .addColumnFrom(1, "_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
                .addColumnFrom(1, "event_code", "TEXT NOT NULL").addColumnFrom(1, "batch_id", "INTEGER DEFAULT 0")
                .addColumnFrom(1, "cmd_idx", "INTEGER DEFAULT 0").addColumnFrom(1, "row_id", "INTEGER NOT NULL")
                .addColumnFrom(1, "entity_uri", "TEXT").addColumnFrom(1, "data1", "TEXT")
                .addColumnFrom(1, "data2", "TEXT").addColumnFrom(29, "data3", "TEXT")
                .addColumnFrom(1, "account_id", "INTEGER")
                .addConstraintFrom(1, "UK_CHANGELOGV2_EVENT_CODE_ROW_ID", "UNIQUE (event_code, row_id)", true)
                .addConstraintFrom(14, "FK_CHANGELOG_BATCH",
                        "FOREIGN KEY (batch_id) REFERENCES Batch (_id) ON DELETE CASCADE", true)
                .addIndex(20, "changelogv2_account_id_index", "ON ChangeLogV2(batch_id)")
                .addIndex(20, "changelogv2_cmd_idx_index", "ON ChangeLogV2(cmd_idx)")
                .addConstraint(14, new MigrationCallback() {
                    @Override
                    public void afterMigration(int toVersion, SQLiteDatabase schemaDb) {
                        // After version 14 adds Batch.state, every existing batch is marked ready
                        // (state 1).
                        execLoggedSql(schemaDb, "UPDATE Batch SET state = 1");
                    }

                    @Override
                    public void beforeMigration(int toVersion, SQLiteDatabase schemaDb) {
                        // Create the batches that changelog entries refer to but that don't exist
                        ArrayList<Long> ids = DbQueryUtils.queryIds(schemaDb,
                                "SELECT batch_id FROM ChangeLogV2 EXCEPT SELECT _id FROM Batch");
                        // Before the foreign key to Batch is added, a Batch row is created for
                        // each batch_id that the change log uses but Batch lacks. value gets the
                        // id too, because value is UNIQUE.
                        int numMissingBatches = ids != null ? ids.size() : 0;
                        for (int i = 0; i < numMissingBatches; i++) {
                            String id = Long.toString(ids.get(i).longValue());
                            execLoggedSql(schemaDb, "INSERT INTO Batch (_id, value) VALUES (" + id + ", " + id + ")");
                        }
                    }
                });

        // Stamps a batch with the account of its first change-log entry that has one. The IS NULL
        // guard keeps that first account, and queryBatches orders by it.
        builder.addTrigger(18, "changelogv2_update_batch_account_id",
                " AFTER INSERT ON ChangeLogV2 WHEN NEW.account_id IS NOT NULL  BEGIN UPDATE Batch SET account_id = NEW.account_id WHERE _id = NEW.batch_id AND account_id IS NULL; END");

        // Change-log triggers for every logged table; the group builders use distinct trigger
        // names, so their order does not matter.
        createMessageTriggers(builder);
        createAttachmentTriggers(builder);
        createMessageBodyTriggers(builder);
        createMessageContactTriggers(builder);
        createContactTriggers(builder);
        createFolderTriggers(builder);
        createAccountTriggers(builder);

        // Indexes on the foreign-key and filter columns used by the triggers and views, e.g.
        // Message(conversation_id) for the per-conversation recomputations.
        builder.addIndex(1, "message_folder_index", "ON Message(folder_id)")
                .addIndex(1, "messagecontact_message_index", "ON MessageContact(message_id)")
                .addIndex(1, "messagecontact_contactinfo_index", "ON MessageContact(contact_info_id)")
                .addIndex(1, "message_timestamp_index", "ON Message(timestamp)")
                .addIndex(11, "messagebody_message_id_index", "ON MessageBody(message_id)")
                .addIndex(11, "messageattachment_message_id_index", "ON MessageAttachment(message_id)")
                .addIndex(11, "message_conversation_id_index", "ON Message(conversation_id)")
                .addIndex(11, "message_recipients_id_index", "ON Message(recipients_id)");

        // ON CONFLICT REPLACE makes a second insert for the same account and anchor replace the
        // earlier row.
        builder.createTable(6, "LLContentSyncLog").addColumnFrom(6, "_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
                .addColumnFrom(6, "account_id", "INTEGER NOT NULL").addColumnFrom(6, "anchor_id", "TEXT NOT NULL")
                .addColumnFrom(6, "timestamp", "INTEGER")
                .addConstraintFrom(6, "UK_CONTENT_SYNC_ACCOUNT_ID_ANCHOR_ID",
                        "UNIQUE(account_id, anchor_id ) ON CONFLICT REPLACE", true);

        SchemaBuilder.ColumnTableBuilder tableCalendarAttachment = builder.createTable(34, "CalendarAttachment");
        tableCalendarAttachment.addColumnFrom(34, "_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
                .addColumnFrom(34, "event_id", "TEXT NOT NULL").addColumnFrom(34, "account_id", "INTEGER NOT NULL")
                .addColumnFrom(34, "entity_uri", "TEXT").addColumnFrom(34, "mime_type", "TEXT NOT NULL")
                .addColumnFrom(34, "name", "TEXT NOT NULL").addColumnFrom(34, "uri", "TEXT")
                .addColumnFrom(34, "cached_file", "TEXT").addColumnFrom(34, "size", "INTEGER")
                .addColumnFrom(34, "downloaded_size", "INTEGER").addColumnFrom(34, "state", "INTEGER")
                .addColumnFrom(34, "flags", "INTEGER");
        addSyncColumns(tableCalendarAttachment, 34);

        builder.addConstraint(16, new MigrationCallback() {
            @Override
            public void afterMigration(int toVersion, SQLiteDatabase schemaDb) {
                // Version 16 sets bit 2 (inbound_count's mask) on every message of social
                // accounts. The update runs inside a batch, so the change-log entries from the
                // update trigger are grouped and marked ready together, and the state triggers
                // also raise the inbound counts.
                String query = new StringBuilder("UPDATE ").append("Message").append(" SET ").append("state")
                        .append(" = ").append("state").append(" | ").append(2L).append(" WHERE ").append("account_id")
                        .append(" IN (SELECT ").append("account_id").append(" FROM ").append("Account")
                        .append(" WHERE ").append("is_social").append(" = 1);").toString();
                long batchId = createBatch(schemaDb, 0L);
                execLoggedSql(schemaDb, query);
                markBatchReady(schemaDb, batchId);
            }

            @Override
            public void beforeMigration(int toVersion, SQLiteDatabase schemaDb) {
            }
        });

        builder.addConstraint(19, new MigrationCallback() {
            @Override
            public void afterMigration(int toVersion, SQLiteDatabase schemaDb) {
                // Delete folders whose parent doesn't exist
                String uriPrefix = String.valueOf(FolderContract.FolderColumns.folderUri);
                // The batch is opened before the delete so the FOLDER_DELETE entries for every
                // removed folder, subfolders included, share it.
                long batchId = createBatch(schemaDb, 0L);
                // The delete trigger has to fire for the subfolders too
                execLoggedSql(schemaDb, "PRAGMA recursive_triggers = 1;");
                // Rows whose parent_entity_uri is -1 or NULL are kept. Any other value that
                // matches no folder's effective URI marks the folder as orphaned, and the
                // subfolder trigger then removes its children.
                execLoggedSql(schemaDb,
                        "DELETE FROM Folder WHERE (parent_entity_uri != -1) AND (parent_entity_uri NOT IN (SELECT COALESCE(entity_uri,'"
                                + uriPrefix + "/' || _id) FROM Folder));");
                markBatchReady(schemaDb, batchId);
            }

            @Override
            public void beforeMigration(int toVersion, SQLiteDatabase schemaDb) {
            }
        });

        builder.addConstraint(23, new MigrationCallback() {
            @Override
            public void afterMigration(int toVersion, SQLiteDatabase schemaDb) {
                // Version 23 rewrites folder type 30 to 1 inside a batch, so the folder update
                // trigger logs each change into it.
                String query = new StringBuilder("UPDATE ").append("Folder").append(" SET ").append("type")
                        .append(" = ").append(1).append(" WHERE ").append("type").append(" = ").append(30)
                        .append(";").toString();
                long batchId = createBatch(schemaDb, 0L);
                execLoggedSql(schemaDb, query);
                markBatchReady(schemaDb, batchId);
            }

            @Override
            public void beforeMigration(int toVersion, SQLiteDatabase schemaDb) {
            }
        });

        builder.addView(25, 29, "Attachment_View", buildAttachmentViewSqlV25());
        builder.addView(29, 38, "Attachment_View", buildAttachmentViewSqlV29());
        builder.addView(39, "Attachment_View", buildAttachmentViewSqlV39());

        builder.addConstraint(30, new MigrationCallback() {
            @Override
            public void afterMigration(int toVersion, SQLiteDatabase schemaDb) {
                // Clear editing state.
                String query = new StringBuilder("UPDATE ").append("Message").append(" SET ").append("state")
                        .append(" = ").append("state").append(" & ~").append(1125899906842624L).append(" WHERE ")
                        .append("state").append(" & ").append(1125899906842624L).append(";").toString();
                // The batch wraps the update so the state changes logged by the message update
                // trigger are grouped; 1125899906842624 is a single bit, 2^50.
                long batchId = createBatch(schemaDb, 0L);
                execLoggedSql(schemaDb, query);
                markBatchReady(schemaDb, batchId);
            }

            @Override
            public void beforeMigration(int toVersion, SQLiteDatabase schemaDb) {
            }
        });

        builder.addConstraint(31, new MigrationCallback() {
            @Override
            public void afterMigration(int toVersion, SQLiteDatabase schemaDb) {
                // The batch wraps the two conversation updates that copy bits 8388608 and 4194304
                // from last_message_state.
                long batchId = createBatch(schemaDb, 0L);
                // Copy the encrypted and signed bits of the last message into the conversation state
                schemaDb.execSQL("UPDATE Conversation SET state=state|8388608 WHERE (last_message_state & 8388608) != 0;");
                schemaDb.execSQL("UPDATE Conversation SET state=state|4194304 WHERE (last_message_state & 4194304) != 0;");
                markBatchReady(schemaDb, batchId);
            }

            @Override
            public void beforeMigration(int toVersion, SQLiteDatabase schemaDb) {
            }
        });

        // Both callbacks are empty; the schema change at version 33 is the
        // Conversation.system_extras_text column.
        builder.addConstraint(33, new MigrationCallback() {
            @Override
            public void afterMigration(int toVersion, SQLiteDatabase schemaDb) {
            }

            @Override
            public void beforeMigration(int toVersion, SQLiteDatabase schemaDb) {
            }
        });

        builder.addConstraint(36, new MigrationCallback() {
            @Override
            public void afterMigration(int toVersion, SQLiteDatabase schemaDb) {
                // The receiver does its work only when the upgrade-complete broadcast arrives. The
                // permission argument limits senders to apps that hold it, and RECEIVER_EXPORTED
                // lets the broadcast come from other apps.
                context.registerReceiver(new SenderUpgradeReceiver(),
                        new IntentFilter("com.garrobex.infrastructure.PIM_UPGRADE_COMPLETE"),
                        "com.garrobex.pim.permission.INTERNAL", null, Context.RECEIVER_EXPORTED);
            }

            @Override
            public void beforeMigration(int toVersion, SQLiteDatabase schemaDb) {
            }
        });

        builder.addConstraint(37, new MigrationCallback() {
            @Override
            public void afterMigration(int toVersion, SQLiteDatabase schemaDb) {
                // Same deferral at version 37, for publishing text-message senders.
                context.registerReceiver(new TextSenderUpgradeReceiver(),
                        new IntentFilter("com.garrobex.infrastructure.PIM_UPGRADE_COMPLETE"),
                        "com.garrobex.pim.permission.INTERNAL", null, Context.RECEIVER_EXPORTED);
            }

            @Override
            public void beforeMigration(int toVersion, SQLiteDatabase schemaDb) {
            }
        });

        builder.addConstraint(39, new MigrationCallback() {
            @Override
            public void afterMigration(int toVersion, SQLiteDatabase schemaDb) {
                // Same deferral at version 39, for copying priorities into the new priority_state
                // columns.
                context.registerReceiver(new PriorityUpgradeReceiver(),
                        new IntentFilter("com.garrobex.infrastructure.PIM_UPGRADE_COMPLETE"),
                        "com.garrobex.pim.permission.INTERNAL", null, Context.RECEIVER_EXPORTED);
            }

            @Override
            public void beforeMigration(int toVersion, SQLiteDatabase schemaDb) {
            }
        });

        builder.addConstraint(42, new MigrationCallback() {
            @Override
            public void afterMigration(int toVersion, SQLiteDatabase schemaDb) {
                Logger2.debug(LOG_TAG, "Re-syncing calendar folders");
                // Version 42 sets sync3 to -1 on folders of the calendar-folder MIME type, which
                // the log message describes as re-syncing.
                execLoggedSql(schemaDb, new StringBuilder("UPDATE ").append("Folder").append(" SET ").append("sync3")
                        .append(" = -1 WHERE ").append("mime_type").append(" = \"")
                        .append("vnd.android.cursor.item/vnd.bb.calendar-folder").append("\";").toString());
            }

            @Override
            public void beforeMigration(int toVersion, SQLiteDatabase schemaDb) {
            }
        });

        builder.addConstraint(43, new MigrationCallback() {
            @Override
            public void afterMigration(int toVersion, SQLiteDatabase schemaDb) {
                Logger2.debug(LOG_TAG, "Removing Text Message data");
                // Version 43 deletes every Account that owns a folder of the text-message folder
                // MIME type.
                schemaDb.delete("Account", "account_id in (SELECT account_id FROM Folder WHERE mime_type=?)",
                        new String[]{"vnd.android.cursor.item/vnd.bb.mms-folder"});
            }

            @Override
            public void beforeMigration(int toVersion, SQLiteDatabase schemaDb) {
            }
        });

        builder.addConstraint(44, new MigrationCallback() {
            @Override
            public void afterMigration(int toVersion, SQLiteDatabase schemaDb) {
                Logger2.debug(LOG_TAG, "Updating Folder capabilities");
                // Version 44 ORs 4096 and 8192 into the capabilities of every folder.
                execLoggedSql(schemaDb, new StringBuilder("UPDATE ").append("Folder").append(" SET ")
                        .append("capabilities").append(" = ").append("capabilities").append(" | ").append(4096)
                        .append(" | ").append(8192).append(";").toString());
            }

            @Override
            public void beforeMigration(int toVersion, SQLiteDatabase schemaDb) {
            }
        });

        builder.addConstraint(47, new MigrationCallback() {
            @Override
            public void afterMigration(int toVersion, SQLiteDatabase schemaDb) {
                Logger2.debug(LOG_TAG, "Updating Folder capabilities");
                // Version 47 ORs 32 into capabilities for folder types 43, 46, 50 and 49.
                execLoggedSql(schemaDb, new StringBuilder("UPDATE ").append("Folder").append(" SET ")
                        .append("capabilities").append(" = ").append("capabilities").append(" | ").append(32)
                        .append(" WHERE ").append("type").append(" IN (").append(43).append(",").append(46)
                        .append(",").append(50).append(",").append(49).append(")").append(";").toString());
            }

            @Override
            public void beforeMigration(int toVersion, SQLiteDatabase schemaDb) {
            }
        });

        // Version 51 table of categories per account; names are unique per account, and rows are
        // deleted with their account.
        builder.createTable(51, "Category").addColumnFrom(51, "_id", "INTEGER PRIMARY KEY AUTOINCREMENT")
                .addColumnFrom(51, "account_id", "INTEGER NOT NULL").addColumnFrom(51, "name", "TEXT NOT NULL")
                .addColumnFrom(51, "color", "TEXT NOT NULL").addColumnFrom(51, "lastSessionUsed", "INTEGER")
                .addColumnFrom(51, "lastTimeUsed", "INTEGER").addColumnFrom(51, "lastTimeUsedCalendar", "INTEGER")
                .addColumnFrom(51, "lastTimeUsedContacts", "INTEGER").addColumnFrom(51, "lastTimeUsedJournal", "INTEGER")
                .addColumnFrom(51, "lastTimeUsedMail", "INTEGER").addColumnFrom(51, "lastTimeUsedNotes", "INTEGER")
                .addColumnFrom(51, "lastTimeUsedTasks", "INTEGER").addColumnFrom(51, "usageCount", "INTEGER")
                .addColumnFrom(51, "remote_id", "TEXT").addColumnFrom(51, "sync1", "TEXT")
                .addColumnFrom(51, "sync2", "TEXT").addColumnFrom(51, "sync3", "TEXT")
                .addColumnFrom(51, "sync4", "TEXT").addColumnFrom(51, "sync5", "TEXT")
                .addColumnFrom(51, "dirty", "INTEGER").addColumnFrom(51, "deleted", "INTEGER NOT NULL DEFAULT 0")
                .addConstraintFrom(51, "FK_CATEGORY_ACCOUNT",
                        "FOREIGN KEY (account_id) REFERENCES Account (account_id) ON DELETE CASCADE", true)
                .addConstraintFrom(51, "UK_ACCOUNT_ID_CATEGORY_NAME", "UNIQUE(account_id, name )", true);
    }

    /**
     * Stores the given object, not a copy; a later put for the same key replaces it.
     */
    public void putCachedValues(String entityName, Long rowId, ContentValues values) {
        String key = makeCacheKey(entityName, rowId);
        valuesCache.put(key, values);
    }

    /**
     * Promotes every new batch (state 0) to ready and logs a warning when any was promoted.
     */
    public int markAllBatchesReady(SQLiteDatabase db) {
        String[] selectionArgs = {Long.toString(0L)};
        int numAffectedRows = db.update("Batch", batchReadyValues, "state=?", selectionArgs);
        if (numAffectedRows > 0) {
            Logger2.warn(LOG_TAG, "markAllBatchesReady marked %d batches ready", numAffectedRows);
        }
        return numAffectedRows;
    }

    /**
     * Returns true only when exactly one row changed. An unknown id, such as the -1 from a failed
     * createBatch, logs an error and returns false.
     */
    public boolean markBatchReady(SQLiteDatabase db, long batchId) {
        String[] selectionArgs = {Long.toString(batchId)};
        int numAffectedRows = db.update("Batch", batchReadyValues, "_id=?", selectionArgs);
        if (numAffectedRows < 1) {
            Logger2.errorWithValues(LOG_TAG, batchReadyValues, "markBatchReady failed for id: %d", batchId);
        }
        return numAffectedRows == 1;
    }

    /**
     * The order matters. Unused ContactInfo rows are purged first, and the cache is rebuilt only
     * if something was removed. Draft deletion then frees recipients that
     * removeUnusedMessageRecipients removes in the same run, while ContactInfo rows freed by those
     * drafts wait for the next run. Errored batches are deleted last.
     */
    public void performMaintenance() {
        Logger2.info(LOG_TAG, "Performing MCP DB maintenance");
        SQLiteDatabase db = getWritableDatabase();
        if (removeUnusedContactInfo(db) > 0) {
            contactInfoCache.clear();
            loadContactInfoCache(db);
        }
        deleteDraftMessages(db, context);
        removeUnusedMessageRecipients(db);
        MessageFileUtils.cleanupStagingFiles(context, db);
        deleteErroredBatches(db);
    }

    /**
     * Appends change-log, batch, message and conversation statistics after the base dump.
     */
    @Override
    public void dump(FileDescriptor fd, PrintWriter pw, String[] args, SQLiteDatabase pimDb) {
        super.dump(fd, pw, args, pimDb);
        ChangeInfo.dumpStats(pw, pimDb);
        dumpBatchStats(pw, pimDb);
        dumpMessageStats(pw, pimDb);
        dumpConversationStats(pw, pimDb);
    }

    /**
     * Example: capabilities 6 with flag 4 gives true, and with flag 1 gives false. An account that
     * AccountValue cannot load gives null and therefore true.
     */
    public boolean hasProfileFlag(long accountId, long flag) {
        Long profileFlags = getAccountProfile(accountId);
        // Messages with a null profile are always allowed
        return profileFlags == null || (profileFlags.longValue() & flag) != 0L;
    }

    public ContentValues getCachedValues(String entityName, Long rowId) {
        String key = makeCacheKey(entityName, rowId);
        return valuesCache.get(key);
    }

    /**
     * Does nothing when there is no notifier.
     */
    void flushNotifications() {
        if (notifier != null) {
            notifier.reset();
        }
    }

    public void sendPendingChanges() {
        if (pendingChanges.size() > 0) {
            for (PendingNotification change : pendingChanges.values()) {
                // Grab a new URI with params on the URI that we can limit notification to
                Uri.Builder builder = change.uri.buildUpon();
                // Ids are split so no URI carries more than 500 _id parameters: 1200 ids give
                // notifications with 500, 500 and 200. count++ compares before incrementing, so a
                // send happens after the 500th, 1000th and later multiples; with exactly 500 ids,
                // the final call carries the bare URI with no _id.
                int count = 1;
                for (String id : change.ids) {
                    builder.appendQueryParameter("_id", id);
                    // Split the ids over several notifications
                    if (count++ % 500 == 0) {
                        notifier.buildUri(builder.build(), change.column, null, change.withDescendants);
                        builder = change.uri.buildUpon();
                    }
                }
                notifier.buildUri(builder.build(), change.column, null, change.withDescendants);
            }
            // Cleared only after every queued notification has been sent.
            pendingChanges.clear();
        }
    }

    /**
     * Queues the change when it has an id and its URI and column are registered in directUris;
     * everything else goes straight to the notifier. Without a notifier nothing happens, not even
     * queueing.
     */
    public void notifyChange(Uri uri, String deltaColumn, String id, boolean includeContentDescendants) {
        if (notifier != null) {
            if (id != null && isDirectNotify(uri, deltaColumn)) {
                queueChange(uri, deltaColumn, id, includeContentDescendants);
            } else {
                notifier.buildUri(uri, deltaColumn, id, includeContentDescendants);
            }
        }
    }

    /**
     * Puts the given URIs ('^' separated) and their link types into the values.
     */
    public void putLinkedEntityUris(Uri firstUri, Uri secondUri, Uri thirdUri, ContentValues values) {
        // Separators go only between URIs that are present. First and third give "a^c" with link
        // types "0,1"; all three give "a^b^c" with "0,2,1"; none gives two empty strings.
        StringBuilder uris = new StringBuilder(120);
        StringBuilder linkTypes = new StringBuilder();
        if (firstUri != null) {
            uris.append(firstUri.toString());
            linkTypes.append(0);
        }
        if (firstUri != null && secondUri != null) {
            uris.append("^");
            linkTypes.append(",");
        }
        if (secondUri != null) {
            uris.append(secondUri.toString());
            linkTypes.append(2);
        }
        if ((firstUri != null || secondUri != null) && thirdUri != null) {
            uris.append("^");
            linkTypes.append(",");
        }
        if (thirdUri != null) {
            uris.append(thirdUri.toString());
            linkTypes.append(1);
        }
        values.put("linked_entity_uris", uris.toString());
        values.put("link_types", linkTypes.toString());
    }

    // Rewrites the timestamp of messages in the range so that the update triggers fire
    void touchMessagesInTimeRange(SQLiteDatabase db, long from, long to, String selection, String[] selectionArgs) {
        StringBuilder sql = new StringBuilder(120);
        sql.append(" UPDATE Message SET timestamp=timestamp WHERE (timestamp BETWEEN ? AND ? )");
        if (selection != null) {
            sql.append(" AND (");
            sql.append(selection);
            sql.append(")");
        }
        String[] args = new String[(selectionArgs != null ? selectionArgs.length : 0) + 2];
        args[0] = String.valueOf(from);
        args[1] = String.valueOf(to);
        if (selectionArgs != null) {
            System.arraycopy(selectionArgs, 0, args, 2, selectionArgs.length);
        }
        db.execSQL(sql.toString(), args);
    }

    void touchMessages(SQLiteDatabase db, String whereClause, String[] whereArgs) {
        db.execSQL(" UPDATE Message SET timestamp=timestamp WHERE " + whereClause, whereArgs);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
        setAutoIncrementStart(db, "Message", "2000");
        setAutoIncrementStart(db, "Folder", "1000");
        setAutoIncrementStart(db, "FolderAttribute", "7000");
        setAutoIncrementStart(db, "MessageContact", "3000");
        setAutoIncrementStart(db, "MessageAttachment", "4000");
        setAutoIncrementStart(db, "MessageBody", "5000");
        setAutoIncrementStart(db, "Conversation", "6000");
        setAutoIncrementStart(db, "ContactInfo", "7000");
        setAutoIncrementStart(db, "Extras", "0");
        setAutoIncrementStart(db, "Batch", "8000");
        setAutoIncrementStart(db, "Account", "0");
        setAutoIncrementStart(db, "MessageRecipients", "9000");
        setAutoIncrementStart(db, "ChangeLogV2", "0");
        setAutoIncrementStart(db, "CalendarAttachment", "8000");
        setAutoIncrementStart(db, "Category", "10000");
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        Logger2.info(LOG_TAG, "enableWriteAheadLogging enabled %b", walEnabled = db.enableWriteAheadLogging());
        db.setForeignKeyConstraintsEnabled(true);
        Logger2.debug(LOG_TAG, "onOpen: enabling recursive triggers");
        db.execSQL("PRAGMA recursive_triggers = 1;");
        contactInfoCache.clear();
        loadContactInfoCache(db);
    }

    @Override
    public void onPimUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        try {
            if (oldVersion < 6) {
                throw new PimDatabaseHelper.ValidationException(
                        "Upgrade path not supported for versions below 6", oldVersion);
            }
            super.onPimUpgrade(db, oldVersion, newVersion);
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    public void deleteConversation(SQLiteDatabase db, ConversationValue conversation) {
        if (ConversationQueries.deleteConversation(db, Long.valueOf(conversation.id)) == 1) {
            String key = Long.toString(conversation.accountId) + conversation.serverId;
            conversationIdCache.remove(key);
            removeCachedValues("Conversation", conversation.id);
        }
    }

    void resyncFoldersForAccount(SQLiteDatabase db, long accountId) {
        String[] args = {String.valueOf(accountId)};
        long batchId = createBatch(db, 0L);
        db.execSQL("UPDATE Folder SET timestamp=timestamp WHERE account_id=?", args);
        try {
            db.execSQL("UPDATE ChangeLogV2 SET event_code='" + ChangeInfo.ChangeEvent.FOLDER_INSERT
                    + "' WHERE batch_id=" + batchId);
        } catch (SQLiteConstraintException e) {
            Logger2.error(LOG_TAG, "Constraint Violation updating changelog");
        }
        markBatchReady(db, batchId);
    }

    // Touches the messages of the account week by week, newest first, as resync events
    void resyncMessagesForAccount(SQLiteDatabase db, long accountId) {
        long minTimestamp = getMinTimestamp(db, false);
        long rangeEnd = getMaxTimestamp(db, false);
        ArrayList<Long> batchIds = new ArrayList<>();
        long rangeStart = rangeEnd - 604800000L;
        while (rangeEnd >= minTimestamp) {
            long batchId = createBatch(db, 0L);
            batchIds.add(Long.valueOf(batchId));
            touchMessagesInTimeRange(db, rangeStart, rangeEnd, "account_id=?",
                    new String[]{String.valueOf(accountId)});
            db.execSQL("UPDATE ChangeLogV2 SET event_code='" + ChangeInfo.ChangeEvent.MESSAGE_RESYNC
                    + "' WHERE batch_id=" + batchId + " AND event_code='" + ChangeInfo.ChangeEvent.MESSAGE_UPDATE
                    + "'");
            markBatchReady(db, batchId);
            rangeEnd = rangeStart - 1L;
            rangeStart = rangeEnd - 604800000L;
        }
        for (int i = 0; i < batchIds.size(); i++) {
            long batchId = batchIds.get(i);
            db.execSQL("UPDATE ChangeLogV2 SET event_code='" + ChangeInfo.ChangeEvent.CONV_RESYNC
                    + "' WHERE batch_id=" + batchId + " AND event_code='" + ChangeInfo.ChangeEvent.CONV_UPDATE + "'");
        }
    }

    public long createBatch(SQLiteDatabase db, long priority) {
        newBatchValues.put("priority", Long.valueOf(priority));
        long batchId = db.insert("Batch", "foo", newBatchValues);
        if (batchId < 0L) {
            Logger2.error(LOG_TAG, "createBatch: Could not generate new batchId!!!");
        }
        return batchId;
    }

    public Long getAccountProfile(long accountId) {
        Long result = profileIdCache.get(accountId);
        if (result == null) {
            AccountValue account = AccountValue.load(context, accountId);
            if (account != null) {
                result = account.capabilities;
                profileIdCache.put(accountId, result);
            }
        }
        return result;
    }

    // Ready batches without any changelog entry
    Cursor queryUnusedBatches(SQLiteDatabase db) {
        return db.rawQuery("SELECT _id FROM Batch AS b WHERE state=1 AND NOT EXISTS (SELECT * FROM ChangeLogV2 AS a WHERE b._id= a.batch_id)",
                null);
    }

    public ContactInfo getOrCreateContactInfo(SQLiteDatabase db, ContentValues values) {
        String address = values.getAsString("address");
        String friendlyName = values.getAsString("friendly_name");
        Integer addressType = values.getAsInteger("address_type");
        ContactInfo contactInfo = findCachedContact(address, friendlyName);
        if (contactInfo == null) {
            Logger2.verbose(LOG_TAG, "getContactInfo: ContactInfo not in cache, checking db for: %s %s", address,
                    friendlyName);
            contactInfo = ContactInfo.queryByAddressAndName(context, db, address, friendlyName);
            if (contactInfo == null) {
                Logger2.verbose(LOG_TAG, "getContactInfo: ContactInfo not in db, creating new: %s %s", address,
                        friendlyName);
                contactInfo = new ContactInfo(friendlyName, address, addressType);
                contactInfo.save(db, context);
            }
        }
        return contactInfo;
    }

    // Outer key is the profile ID, inner key the contact ID
    public ConcurrentHashMap<Long, ConcurrentHashMap<Long, HashSet<ContactInfo>>> getContactInfoCache() {
        return contactInfoCache;
    }

    private static String buildConversationAttachmentTrigger() {
        return " AFTER UPDATE OF attachment_count ON Message BEGIN UPDATE Conversation SET total_attachment_count=total_attachment_count-MAX(IFNULL(OLD.attachment_count,0),0)+MAX(IFNULL(NEW.attachment_count,0),0) WHERE NEW.conversation_id=_id; END ";
    }

    static String buildConversationCategoriesTrigger() {
        return " AFTER UPDATE OF categories ON Message WHEN OLD.conversation_id = NEW.conversation_id BEGIN UPDATE Conversation SET categories= NEW.categories WHERE NEW._id=last_message_id; END";
    }

    @Override
    protected void onDatabaseReset(SQLiteDatabase db, int version) {
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    static class BatchInfo {
        long batchId;
        int priority;
        Long accountId;

        BatchInfo(long batchId, int priority, Long accountId) {
            this.batchId = batchId;
            this.priority = priority;
            this.accountId = accountId;
        }
    }

    private class PriorityUpgradeReceiver extends BroadcastReceiver {

        private void copyPriorityColumn(Context context, SQLiteDatabase db, Uri contentUri, String dstTable,
                String dstColumn) {
            try (Cursor cursor = context.getContentResolver().query(contentUri, PriorityContract.COLUMNS, null, null,
                    null)) {
                ContentValues cvalues = new ContentValues(1);
                if (cursor != null && cursor.moveToFirst()) {
                    int duidIndex = cursor.getColumnIndex("duid");
                    int priorityIndex = cursor.getColumnIndex("priority_state");
                    do {
                        cvalues.clear();
                        cvalues.put(dstColumn, Long.valueOf(cursor.getLong(priorityIndex)));
                        db.update(dstTable, cvalues, "_id=?", new String[]{Long.toString(cursor.getLong(duidIndex))});
                    } while (cursor.moveToNext());
                }
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.info(LOG_TAG, "Version39UpgradeComplete - Received");
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    SQLiteDatabase db = getWritableDatabase();
                    try {
                        Logger2.info(LOG_TAG, "Version39UpgradeComplete - Publish start");
                        db.beginTransaction();
                        // Copy existing priorities into columns
                        copyPriorityColumn(context, db, PriorityContract.EmailConversationContract.URI,
                                "Conversation", "priority_state");
                        copyPriorityColumn(context, db, PriorityContract.EmailMessageContract.URI, "Message",
                                "priority_state");
                        copyPriorityColumn(context, db, PriorityContract.EmailSenderContract.URI, "ContactInfo",
                                "priority_state");
                        db.setTransactionSuccessful();
                    } catch (SQLException e) {
                        Logger2.exception(LOG_TAG, e, "Version39UpgradeComplete - sql exception");
                    } catch (OperationCanceledException e) {
                        Logger2.info(LOG_TAG, "Version39UpgradeComplete - operation canceled: %s", e.getMessage());
                    } finally {
                        db.endTransaction();
                        Logger2.info(LOG_TAG, "Version39UpgradeComplete - Publish completed");
                    }
                    return null;
                }
            }.execute();
        }
    }

    private class TextSenderUpgradeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.info(LOG_TAG, "Version37UpgradeComplete - Received");
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    SQLiteDatabase db = getWritableDatabase();
                    Logger2.info(LOG_TAG, "inserted %d text msg senders", insertTextMessageSenders(db));
                    return null;
                }
            }.execute();
        }
    }

    private class SenderUpgradeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.info(LOG_TAG, "Version36UpgradeComplete - Received");
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    SQLiteDatabase db = getWritableDatabase();
                    Logger2.info(LOG_TAG, "inserted %d senders", insertSenders(db));
                    return null;
                }
            }.execute();
        }
    }

    /**
     * Moves the body data stored in the database into files.
     */
    private class MessageBodyUpgradeAction implements MigrationCallback {
        @Override
        public void afterMigration(int toVersion, SQLiteDatabase schemaDb) {
            Logger2.info(LOG_TAG, "Version13UpgradeAction - Upgrading to schema version %d", toVersion);
            String[] projection = {"_id", "account_id", "data"};
            boolean done = false;
            long numBodiesMoved = 0L;
            // Moved bodies get data set to NULL and drop out of the query, so each pass only sees
            // rows still to move. The loop ends once a pass finds none or moves none. An IllegalStateException
            // ends only the current pass.
            while (!done) {
                try (Cursor cursor = schemaDb.query("MessageBody", projection,
                        "data IS NOT NULL AND message_body_uri IS NULL", null, null, null, null)) {
                    if (cursor == null) {
                        Logger2.info(LOG_TAG, "Version13UpgradeAction - Setting done due to null cursor");
                        done = true;
                    } else {
                        long rowcount = cursor.getCount();
                        Logger2.info(LOG_TAG, "Version13UpgradeAction - cursor has %d rows", rowcount);
                        if (rowcount == 0L) {
                            Logger2.info(LOG_TAG, "Version13UpgradeAction - Setting done due to 0-row cursor");
                            done = true;
                        } else {
                            long movedBefore = numBodiesMoved;
                            while (cursor.moveToNext()) {
                                long rowId = cursor.getLong(cursor.getColumnIndex("_id"));
                                long accountId = cursor.getLong(cursor.getColumnIndex("account_id"));
                                byte[] data = cursor.getBlob(cursor.getColumnIndex("data"));
                                Uri bodyContentUri = MessageContract.MessageBodyTable.CONTENT_URI;
                                String dataUriString = String.format("%s/%s/migrated_%d", bodyContentUri, accountId,
                                        rowId);
                                Uri bodyUri = ContentUris.withAppendedId(bodyContentUri, rowId);
                                File diskFile = MessageFileUtils.getContentPath(getContext(), accountId, bodyUri);
                                try (FileOutputStream fos = new FileOutputStream(diskFile);
                                     BufferedOutputStream bos = new BufferedOutputStream(fos)) {
                                    bos.write(data);
                                    bos.flush();

                                    ContentValues contentValues = new ContentValues();
                                    contentValues.putNull("data");
                                    contentValues.put("message_body_uri", dataUriString);
                                    if (schemaDb.update("MessageBody", contentValues, "_id=?",
                                            new String[]{Long.toString(rowId)}) > 0) {
                                        numBodiesMoved++;
                                    } else {
                                        Logger2.error(LOG_TAG,
                                                "Version13UpgradeAction - Failed to update body with rowId %d", rowId);
                                    }
                                } catch (IOException e) {
                                    Logger2.exception(LOG_TAG, e,
                                            "Version13UpgradeAction - Could not stage body data for rowId %d", rowId);
                                }
                            }
                            if (numBodiesMoved == movedBefore) {
                                Logger2.info(LOG_TAG, "Version13UpgradeAction - Setting done, no body moved in pass");
                                done = true;
                            }
                        }
                    }
                } catch (IllegalStateException e) {
                    Logger2.info(LOG_TAG, "Version13UpgradeAction - Caught IllegalStateException");
                } finally {
                    Logger2.info(LOG_TAG, "Version13UpgradeAction - Upgrade moved %d bodies", numBodiesMoved);
                }
            }
        }

        @Override
        public void beforeMigration(int toVersion, SQLiteDatabase schemaDb) {
        }
    }

    /**
     * URI and ids gathered for a notification to observing apps.
     */
    static class PendingNotification {
        Collection<String> ids = new ArrayList<>();
        Uri uri;
        String column;
        boolean withDescendants;

        public PendingNotification(Uri uri, String column, boolean withDescendants) {
            this.uri = uri;
            this.column = column;
            this.withDescendants = withDescendants;
        }
    }
}
