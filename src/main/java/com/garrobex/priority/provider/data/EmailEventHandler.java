/*
 * Keeps per-sender scoring rows in the EmailSenderScoring table in step with inserts, updates and
 * deletes of email conversations, messages and senders that arrive through the handler interfaces,
 * dispatched by MIME type. Message and conversation events for the same message id and account are
 * merged in a static pending map keyed by IdPair. Once an unseen message's record meets its
 * conversation, the message's addresses are fetched through the content resolver, and their counts
 * and reply ratios are written back. Seen messages update running averages on the sender row
 * directly, which is then scored against a cached feature set of senders active in the last 30
 * days before PriorityQueries is called. All caches are static fields, so every instance of the
 * handler shares them.
 */
package com.garrobex.priority.provider.data;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.format.DateUtils;

import com.garrobex.common.analytics.PriorityData;
import com.garrobex.message.service.AccountValue;
import com.garrobex.message.service.ConversationValue;
import com.garrobex.message.service.MessageValue;
import com.garrobex.priority.provider.PriorityQueries;

import app.galsarel.provider.MessageContract;
import handlers.DeleteHandler;
import handlers.InsertHandler;
import handlers.SchemaExtension;
import handlers.UpdateHandler;
import app.common.Logger2;
import db.schema.SchemaBuilder;
import scoring.SenderColumns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Handles email conversation, message and sender changes to keep sender scoring
 * and message priority data up to date.
 */
public class EmailEventHandler implements SchemaExtension, UpdateHandler, DeleteHandler, InsertHandler {
    private static final String TAG = "Priority";

    /**
     * Needed for the content resolver queries and for loading account records in isAccountAddress.
     */
    private Context context;

    /**
     * Shared across instances and threads, keyed by IdPair(message id, account id). An entry is
     * created by whichever of the add methods sees an id first, and is removed once it reports
     * complete or after flushPendingData writes its senders.
     */
    private static ConcurrentHashMap<IdPair, MessagePriorityData> pendingData = new ConcurrentHashMap<>();

    /**
     * Account id to account name, filled lazily on first lookup and never cleared by this class,
     * so a renamed account keeps its old cached name.
     */
    private static HashMap<Long, String> accountAddresses;

    // Feature set built from recently active senders
    private static FeatureSet featureSet;

    // Cache state
    private static int cacheRefreshCount = 0;
    /**
     * One-entry memory for isRecentSender: the last address and count checked and when they were
     * recorded.
     */
    private static String lastAddress;
    private static long lastCheckTime;
    private static long lastAccountId;

    public EmailEventHandler(Context ctx) {
        context = ctx;
    }

    /**
     * Loads the sender row for the message's address or inserts a new one, then changes its
     * averages by operation. Inserts add a full sample to every statistic, updates only react to
     * read or hidden transitions, and any other operation changes nothing. The sender is then
     * attached to the pending entry, scored and written back. The pending entry is dropped as soon
     * as it is complete.
     */
    private void updateSenderScoring(SQLiteDatabase db, String operation, MessageValue lastMsg, long oldMessageState) {
        EmailSenderScoringValue sender = querySenderValue(db, lastMsg.senderAddress, lastMsg.accountId);
        if (sender == null) {
            // new sender
            sender = createSenderValue(lastMsg.accountId, lastMsg.senderAddress);
            // The row must exist before updateSender runs, because that step uses db.update, which
            // would match no row for a brand-new sender.
            db.insert("EmailSenderScoring", null, sender.toContentValues());
        }
        // message state change
        switch (operation) {
            case "insert":
                updateSenderStats(lastMsg, sender);
                break;
            case "update":
                updateReadFlagPercents(lastMsg, oldMessageState, sender);
                break;
        }
        IdPair id = new IdPair(lastMsg.id, lastMsg.accountId);
        MessagePriorityData data = addSenderData(id, sender);
        updateSender(db, lastMsg.accountId, sender);
        // The entry was just given sender data, so completion here depends only on what the
        // message and conversation paths already stored.
        if (data.isComplete()) {
            removePendingData(id);
        }
    }

    /**
     * Only changes between the old state bits and the message's current flags move the averages,
     * so repeating an update with the same state leaves the row untouched. The reconstructed
     * received count is passed as both sample arguments here, unlike updatePercent, which passes n
     * and n + 1.
     */
    private void updateReadFlagPercents(MessageValue lastMsg, long oldMessageState, EmailSenderScoringValue sender) {
        boolean wasFlagged = (oldMessageState & 0x4000L) != 0;
        boolean wasRead = (oldMessageState & 0x40L) != 0;
        long numCount = sender.getLong("num_count");
        // Rebuilds an approximate message count from the stored ratio, for example
        // percent_received 0.5 with num_count 10 gives 5.
        long totalMsgReceived = Math.round(sender.getFloat("percent_received") * numCount);
        // A message that is now read but whose old state lacked the read bit also folds its read
        // delay into avg_readtime.
        if (!lastMsg.isUnread() && !wasRead) {
            updateReadTime(sender, lastMsg.timestamp, totalMsgReceived);
            sender.addSample("percent_read", totalMsgReceived, totalMsgReceived);
        }

        if (lastMsg.isUnread() && wasRead) {
            sender.removeSample("percent_read", totalMsgReceived, totalMsgReceived);
        }

        if (lastMsg.isHidden() && !wasFlagged) {
            sender.addSample("percent_flagged", totalMsgReceived, totalMsgReceived);
        }

        if (!lastMsg.isHidden() && wasFlagged) {
            sender.removeSample("percent_flagged", totalMsgReceived, totalMsgReceived);
        }
    }

    /**
     * Keep the data of an inserted message so it can be combined with the
     * corresponding conversation data.
     */
    private void addNewMessageData(SQLiteDatabase db, MessageValue lastMsg) {
        // Used for inserted messages that are not yet seen, so no sender statistics change here.
        // If the conversation arrived first, the pair is flushed at once, and that also removes
        // the pending entry.
        IdPair id = new IdPair(lastMsg.id, lastMsg.accountId);
        MessagePriorityData data = pendingData.get(id);
        if (data != null) {
            data.setMessage(lastMsg, "insert", PriorityData.MessageStatus.NONE.name());
            if (data.getConversation() != null) {
                flushPendingData(db, data);
            }
        } else {
            data = new MessagePriorityData(id);
            data.setMessage(lastMsg, "insert", PriorityData.MessageStatus.NONE.name());
            EmailEventHandler.pendingData.put(id, data);
        }
    }

    /**
     * Applies one newly inserted message to the sender's averages. Each flag column gains a sample
     * when its bit is set in the message state and decays otherwise.
     */
    private void updateSenderStats(MessageValue lastMsg, EmailSenderScoringValue sender) {
        long messageState = lastMsg.getState();
        long numCount = sender.getLong("num_count");
        long totalMsgReceived = Math.round(sender.getFloat("percent_received") * numCount);
        // Stamped with the current time, not the message timestamp, so loadRecentSenders measures
        // its 30-day window from processing time.
        sender.setLong("last_msg_timestamp", System.currentTimeMillis());

        if ((messageState & 0x40L) != 0) {
            updateReadTime(sender, lastMsg.timestamp, totalMsgReceived);
        }
        updatePercent(sender, "percent_high_importance", totalMsgReceived, messageState, 2048L);
        updatePercent(sender, "percent_low_importance", totalMsgReceived, messageState, 1024L);
        updatePercent(sender, "percent_flagged", totalMsgReceived, messageState, 16384L);
        updatePercent(sender, "percent_read", totalMsgReceived, messageState, 64L);

        // Discard and reply ratios always decay on insert; discards are only added on delete and
        // replies only through buildSenderUpdates.
        sender.decayAverage("percent_discard", totalMsgReceived);
        sender.decayAverage("percent_replied", totalMsgReceived);
        // Uses the old numCount before the increment below, so the sample weight and the new total
        // stay in step: with numCount 10, the sample is taken at 10 to 11, then num_count becomes
        // 11.
        sender.addSample("percent_received", numCount, numCount + 1);
        sender.setLong("num_count", numCount + 1);
    }

    /**
     * Based on state of message update the sender field
     */
    private void updatePercent(EmailSenderScoringValue sender, String columnName, long numValues, long messageState, long mask) {
        // Example: with numValues 5 and the mask bit set, addSample is called with 5 and 6; with
        // the bit clear, the column is decayed over 5 values instead.
        if ((messageState & mask) != 0) {
            sender.addSample(columnName, numValues, numValues + 1);
        } else {
            sender.decayAverage(columnName, numValues);
        }
    }

    /**
     * Compute the updated values for each message sender
     *
     */
    private ConcurrentHashMap<String, ContentValues> buildSenderUpdates(boolean isConversation, SQLiteDatabase db, List<String> senders, long accountId) {
        // Builds one ContentValues per address that already has a row for the account; addresses
        // without a row are left out of the map. num_count grows by one and percent_received is
        // rescaled to the new count. Example: count 4 and percent 0.5 give weighted 2.0, then 2.0
        // / 5 = 0.4.
        ConcurrentHashMap<String, ContentValues> contentValuesMap = new ConcurrentHashMap<>();
        for (String sender : senders) {
            String[] selectionArgs = { Long.toString(accountId), sender };
            try (Cursor cursor = db.query("EmailSenderScoring",
                    isConversation ? new String[] { "num_count", "percent_replied", "percent_received" } : new String[] { "num_count", "percent_received" },
                    "account_id = ? AND address = ?", selectionArgs, null, null, null)) {
                if (cursor.moveToFirst()) {
                    // Get current data from cursor
                    ContentValues cv = new ContentValues();
                    long currentNumCount = cursor.getLong(cursor.getColumnIndex("num_count"));
                    // Update data
                    long newNumCount = currentNumCount + 1;
                    cv.put("num_count", newNumCount);
                    cv.put("last_msg_timestamp", System.currentTimeMillis());
                    float weightedPercentReceived = cursor.getFloat(cursor.getColumnIndex("percent_received")) * currentNumCount;
                    cv.put("percent_received", weightedPercentReceived / newNumCount);
                    // Only requested when the conversation has inbound messages. Example:
                    // percent_replied 0.5 with 2 received gives (0.5 * 2 + 1) / 2 = 1.0, and with
                    // 0 received the divisor is clamped to 1 so the result is 1.0.
                    if (isConversation) {
                        float currentPercentReply = cursor.getFloat(cursor.getColumnIndex("percent_replied"));
                        long totalMessageReceived = (long) Math.round(weightedPercentReceived);
                        cv.put("percent_replied", (currentPercentReply * totalMessageReceived + 1.0f) / Math.max(totalMessageReceived, 1L));
                    }
                    contentValuesMap.put(sender, cv);
                }
            }
        }
        return contentValuesMap;
    }

    /**
     * After a message insert, fetches its conversation row through the content resolver and feeds
     * it to the pending map. Nothing happens unless conversation_id, account_id and _id are all
     * present; any failure in the query is logged and swallowed.
     */
    private void handleInsertedMessageConversation(ContentValues values, SQLiteDatabase db) {
        long conversationId = (values.containsKey("conversation_id")) ?
                values.getAsLong("conversation_id") : -1;
        long accountId = (values.containsKey("account_id")) ?
                values.getAsLong("account_id") : -1;
        long messageId = (values.containsKey("_id")) ?
                values.getAsLong("_id") : -1;
        if (conversationId != -1 && accountId != -1 && messageId != -1) {
            String[] projection = MessageContract.ConversationTable.PROJECTION;
            String selection = "_id =? AND account_id =?";
            String[] selectionArgs = new String[] { Long.toString(conversationId), Long.toString(accountId) };
            try {
                try (Cursor convCursor = context.getContentResolver().query(MessageContract.ConversationTable.CONTENT_URI, projection, selection, selectionArgs, null)) {
                    if (convCursor != null && convCursor.moveToFirst()) {
                        ConversationValue conversation = new ConversationValue(convCursor);
                        IdPair id = new IdPair(messageId, accountId);
                        boolean isComplete = addConversationData(db, id, conversation);
                        if (isComplete) {
                            removePendingData(id);
                        }
                    }
                }
            } catch (Exception e) {
                Logger2.logError(TAG, e, "EmailEventHandler: error retrieving conversation data of inserted message");
            }
        }
    }

    /**
     * Returns true only when an existing entry without an active message becomes complete, so the
     * caller can drop it. When the entry has an active message it is flushed, which already
     * removes it, hence false. A fresh entry is stored and also yields false.
     */
    private boolean addConversationData(SQLiteDatabase db, IdPair id, ConversationValue conversation) {
        MessagePriorityData data = pendingData.get(id);
        if (data != null) {
            Logger2.logDebug(TAG, String.format("EmailEventHandler: addConversationSenderData() added to existing data with id: %s", id));
            data.setConversation(conversation);
            if (data.hasActiveMessage()) {
                flushPendingData(db, data);
                return false;
            } else {
                return data.isComplete();
            }
        } else {
            Logger2.logDebug(TAG, String.format("EmailEventHandler: addEmailConversationData() creating new data with id: %s", id));
            data = new MessagePriorityData(id);
            data.setConversation(conversation);
            EmailEventHandler.pendingData.put(id, data);
        }
        return false;
    }

    /**
     * Stores the message part for the id and reports completion only when an entry already
     * existed; a newly created entry always returns false.
     */
    private boolean addMessageData(IdPair id, String operation, String msgState, MessageValue message) {
        MessagePriorityData data = pendingData.get(id);
        if (data != null) {
            Logger2.logDebug(TAG, String.format("EmailEventHandler: addEmailMessageData() added to existing data with id: %s", id));
            data.setMessage(message, operation, msgState);
            return data.isComplete();
        }

        Logger2.logDebug(TAG, String.format("EmailEventHandler: addEmailMessageData() creating new data with id: %s", id));
        data = new MessagePriorityData(id);
        data.setMessage(message, operation, msgState);
        EmailEventHandler.pendingData.put(id, data);

        return false;
    }

    /**
     * Returns the entry rather than a flag, so updateSenderScoring can test completeness after the
     * row is written.
     */
    private MessagePriorityData addSenderData(IdPair id, EmailSenderScoringValue sender) {
        MessagePriorityData data = pendingData.get(id);
        if (data != null) {
            Logger2.logDebug(TAG, String.format("EmailEventHandler: addEmailSenderData() added to existing data with id: %s", id));
            data.setSenderScoring(sender);
        } else {
            Logger2.logDebug(TAG, String.format("EmailEventHandler: addEmailSenderData() creating new data with id: %s", id));
            data = new MessagePriorityData(id);
            data.setSenderScoring(sender);
            EmailEventHandler.pendingData.put(id, data);
        }
        return data;
    }

    /**
     * Rebuild the cached feature set when it is missing or flat, otherwise on every
     * tenth call, then score the sender against it.
     */
    private void refreshSenderCache(SQLiteDatabase db, EmailSenderScoringValue sender) {
        // Scoring is skipped when the same address and count were already checked within the last
        // minute.
        String address = sender.getString("address");
        if (!isRecentSender(address, sender.getCount())) {
            // A missing or flat feature set is always rebuilt from the last 30 days of senders.
            if (featureSet == null || featureSet.isFlat()) {
                List<EmailSenderScoringValue> senderScores = loadRecentSenders(db);
                featureSet = new FeatureSet(senderScores);
            } else {
                // Otherwise the counter climbs from 0 to 10 over ten calls, and the eleventh
                // non-flat call rebuilds the set and resets it to 0.
                if (cacheRefreshCount >= 10) {
                    List<EmailSenderScoringValue> senderScores = loadRecentSenders(db);
                    featureSet = new FeatureSet(senderScores);
                    cacheRefreshCount = 0;
                } else {
                    cacheRefreshCount++;
                }
            }
            // Score the sender against the feature set
            FeatureScorer.applyScores(sender, featureSet.getStats(), address);
        }
    }

    /**
     * Only account_id and address are set here; other columns are left to EmailSenderScoringValue
     * until the row is read back.
     */
    private EmailSenderScoringValue createSenderValue(long accountId, String address) {
        ContentValues values = new ContentValues();
        values.put("account_id", accountId);
        values.put("address", address);
        EmailSenderScoringValue sender = new EmailSenderScoringValue();
        sender.fromContentValues(values);
        return sender;
    }

    /**
     * Needs more than three path segments and reads the third. For example /a/b/42/c gives 42. A
     * non-numeric segment throws NumberFormatException from Long.valueOf.
     */
    private long parseMessageId(Uri uri) {
        List<String> pathSegments = uri.getPathSegments();
        if (pathSegments.size() > 3) {
            return Long.valueOf(pathSegments.get(2));
        }
        return -1;
    }

    /**
     * Selects every sender row whose last_msg_timestamp lies within 30 days of now. A failure
     * during the query or iteration is logged as a warning and returns whatever rows were read
     * before it.
     */
    private List<EmailSenderScoringValue> loadRecentSenders(SQLiteDatabase db) {
        List<EmailSenderScoringValue> results = new ArrayList<>();
        long monthInMillis = DateUtils.DAY_IN_MILLIS * 30;
        long timeMillis = System.currentTimeMillis() - monthInMillis;
        try (Cursor cursor = db.query("EmailSenderScoring", SenderColumns.PROJECTION_FULL,
                "last_msg_timestamp >= ?",
                new String[] { Long.toString(timeMillis) }, null, null, null)) {
            while (cursor.moveToNext()) {
                results.add(new EmailSenderScoringValue(cursor));
            }
        } catch (Exception e) {
            Logger2.logWarning(TAG, e.getMessage(), e);
        }
        return results;
    }

    /**
     * Maps an operation to the status string stored with the pending message. For updates, a new
     * read transition takes precedence over a new hidden transition, so a message that becomes
     * both read and hidden in one update is reported as READ.
     */
    private String getMessageState(String operation, MessageValue message, long oldMessageState) {
        String newState;
        switch (operation) {
            case "update":
                boolean wasRead = (oldMessageState & 0x40L) != 0;
                boolean wasFlagged = (oldMessageState & 0x4000L) != 0;
                if (!message.isUnread() && !wasRead) {
                    newState = PriorityData.MessageStatus.READ.name();
                } else if (message.isHidden() && !wasFlagged) {
                    newState = PriorityData.MessageStatus.FLAGGED.name();
                } else {
                    newState = PriorityData.MessageStatus.NONE.name();
                }
                break;
            case "delete":
                newState = PriorityData.MessageStatus.DELETED.name();
                break;
            case "insert":
                newState = PriorityData.MessageStatus.NONE.name();
                break;
            default:
                newState = PriorityData.MessageStatus.NONE.name();
                break;
        }
        return newState;
    }

    /**
     * Collects the address column for the message and account with field_type 0 from the
     * AccountTable URI; a null cursor yields an empty list.
     */
    private List<String> queryMessageAddresses(long messageId, long accountId) {
        String[] projection = new String[] { "address" };
        String selection = "message_id = ? AND account_id = ? AND field_type = ?";
        String[] selectionArgs = new String[] { Long.toString(messageId), Long.toString(accountId), Integer.toString(0) };
        List<String> senders = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(MessageContract.AccountTable.CONTENT_URI, projection, selection, selectionArgs, null)) {
            while (cursor != null && cursor.moveToNext()) {
                senders.add(cursor.getString(0));
            }
        }
        return senders;
    }

    /**
     * Needs more than four path segments and returns the fourth, otherwise null, which makes
     * handleMessageDelete do nothing.
     */
    private String getAddressFromUri(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() > 4) {
            return segments.get(3);
        }
        return null;
    }

    /**
     * An empty address returns null without querying, so updateSenderScoring then creates and
     * inserts a row with an empty address.
     */
    private EmailSenderScoringValue querySenderValue(SQLiteDatabase db, String senderAddress, long accountId) {
        if (!senderAddress.isEmpty()) {
            try (Cursor senderCursor = db.query("EmailSenderScoring", SenderColumns.PROJECTION_FULL,
                    "account_id = ? AND address = ?",
                    new String[] { Long.toString(accountId), senderAddress }, null, null, null)) {
                if (senderCursor.moveToFirst()) {
                    return new EmailSenderScoringValue(senderCursor);
                }
            }
        }
        return null;
    }

    /**
     * Writes the prepared sender updates for one pending entry and drops the entry. Reply ratios
     * are only touched when the conversation has at least one inbound message. Addresses without a
     * scoring row are skipped, because buildSenderUpdates leaves them out of the map.
     */
    private void flushPendingData(SQLiteDatabase db, MessagePriorityData data) {
        boolean isConversation = (data.getConversation().inboundCount >= 1);
        long messageId = data.getTimeMillis();
        long accountId = data.getParent().getSecond();
        List<String> senders = queryMessageAddresses(messageId, accountId);
        ConcurrentHashMap<String, ContentValues> updates = buildSenderUpdates(isConversation, db, senders, accountId);
        for (String sender : senders) {
            String[] selectionArgs = { Long.toString(accountId), sender };
            if (updates.containsKey(sender)) {
                db.update("EmailSenderScoring", updates.get(sender), "account_id = ? AND address = ?", selectionArgs);
            }
        }
        // Removes by the entry's own parent key, so callers need not remove it again.
        pendingData.remove(data.getParent());
    }

    private void removePendingData(IdPair id) {
        pendingData.remove(id);
    }

    /**
     * Returns true only when the address and count match the previous call and less than 60000 ms
     * have passed. A hit does not refresh the stored time, so the minute counts from the first
     * call of a run. Example: same address and count 30 s later gives true, and 70 s later gives
     * false and restarts the window.
     */
    private boolean isRecentSender(String address, long count) {
        if (address == null || address.isEmpty()) {
            return false;
        }
        long intervalMs = System.currentTimeMillis() - lastCheckTime;
        // same sender and count seen within the last minute
        final boolean isRecent = (address.equals(lastAddress) && intervalMs < 60000L
                && count == lastAccountId);
        if (!isRecent) {
            lastAddress = address;
            lastAccountId = count;
            lastCheckTime = System.currentTimeMillis();
            return false;
        }
        return true;
    }

    /**
     * Compares case-insensitively against the cached account name and loads the account only on
     * the first request for that id. The cache is static, so it outlives the handler instance.
     */
    public static boolean isAccountAddress(Context context, long accountId, String address) {
        if (accountAddresses == null) {
            accountAddresses = new HashMap<>();
        }
        String accountAddress = accountAddresses.get(accountId);
        if (accountAddress == null) {
            AccountValue loadedAccount = AccountValue.load(context, accountId);
            accountAddress = loadedAccount.name;
            accountAddresses.put(accountId, accountAddress);
        }
        return address.equalsIgnoreCase(accountAddress);
    }

    /**
     * Update the average read time with the time between the message timestamp and now.
     * Without earlier reads the average is set to that time directly.
     */
    private void updateReadTime(EmailSenderScoringValue sender, long timestampMillis, long numMessages) {
        // Read delay is measured from the message timestamp to the moment this runs.
        long readTime = (System.currentTimeMillis() - timestampMillis);
        // Derives the earlier read count from the percent_read ratio, in the same way as the
        // received count.
        long percentRead = Math.round(sender.getFloat("percent_read") * numMessages);
        boolean updateTime = percentRead >= 1;
        long previousReadTime = sender.getLong("avg_readtime");
        // Incremental mean in integer arithmetic. For example, previous 600000, new 300000 and 2
        // earlier reads give 600000 + (-300000) / 3 = 500000. With no earlier reads, the default
        // 2147483647 is replaced outright by the new delay.
        sender.setLong("avg_readtime", (updateTime) ? previousReadTime + (readTime - previousReadTime)/ (percentRead + 1) : readTime);
    }

    /**
     * Addresses matching the account's own name are never scored or written. Scoring runs before
     * toContentValues, so the written row and the priority update both carry the new scores.
     */
    private void updateSender(SQLiteDatabase db, long accountId, EmailSenderScoringValue sender) {
        String address = sender.getString("address");
        if (isAccountAddress(context, accountId, address)) {
            // don't update personals
            return;
        }
        refreshSenderCache(db, sender);
        ContentValues values = sender.toContentValues();
        db.update("EmailSenderScoring", values, "account_id = ? AND address = ?", new String[] { Long.toString(accountId), address });
        PriorityQueries.updateSenderPriority(db, accountId, address, values.getAsBoolean("is_auto_priority"), context);
    }

    /**
     * Declares the sender table twice. The first definition takes the range arguments 2 and 3, the
     * second only 3. Both carry a table-level UNIQUE (account_id, address), which insert relies on
     * for CONFLICT_IGNORE.
     */
    @Override
    public void createSchema(SchemaBuilder builder) {
        Logger2.logInfo(TAG, "EmailEventHandler onCreateSchema()");
        // Unlike the later definition, address alone is also UNIQUE here, so one address cannot
        // have rows under two accounts.
        builder.createTable(2, 3, "EmailSenderScoring")
                .addColumnFrom(2,            "account_id",                 "INTEGER NOT NULL")
                .addColumnFrom(2,            "address",                    "TEXT NOT NULL UNIQUE")
                .addColumnFrom(2,            "last_msg_timestamp",         "INTEGER DEFAULT 0")
                .addColumnFrom(2,            "num_count",                  "INTEGER DEFAULT 1")
                .addColumnFrom(2,            "percent_discard",            "NUMERIC DEFAULT 0.0")
                .addColumnFrom(2,            "percent_flagged",            "NUMERIC DEFAULT 0.0")
                .addColumnFrom(2,            "percent_high_importance",    "NUMERIC DEFAULT 0.0")
                .addColumnFrom(2,            "percent_low_importance",     "NUMERIC DEFAULT 0.0")
                .addColumnFrom(2,            "percent_read",               "NUMERIC DEFAULT 0.0")
                .addColumnFrom(2,            "avg_readtime",               "INTEGER DEFAULT 2147483647") // Maximum value of 32-bit signed integer
                .addColumnFrom(2,            "percent_replied",            "NUMERIC DEFAULT 0.0")
                .addColumnFrom(2,            "percent_received",           "NUMERIC DEFAULT 0.0")
                .addColumnFrom(2,            "msg_count_zscore",           "NUMERIC DEFAULT 0.0")
                .addColumnFrom(2,            "msg_discard_zscore",         "NUMERIC DEFAULT 0.0")
                .addColumnFrom(2,            "msg_flagged_count_zscore",   "NUMERIC DEFAULT 0.0")
                .addColumnFrom(2,            "msg_high_importance_zscore", "NUMERIC DEFAULT 0.0")
                .addColumnFrom(2,            "msg_low_importance_zscore",  "NUMERIC DEFAULT 0.0")
                .addColumnFrom(2,            "msg_read_zscore",            "NUMERIC DEFAULT 0.0")
                .addColumnFrom(2,            "msg_readtime_zscore",        "NUMERIC DEFAULT 0.0")
                .addColumnFrom(2,            "msg_replied_zscore",         "NUMERIC DEFAULT 0.0")
                .addColumnFrom(2,            "msg_received_zscore",        "NUMERIC DEFAULT 0.0")
                .addColumnFrom(2,            "is_auto_priority",           "INTEGER DEFAULT 0")
                // unique constraint
                .addConstraintFrom(2, null, "UNIQUE (account_id, address)", true);
        // address drops its own UNIQUE here, so the same address can be scored separately per
        // account.
        builder.createTable(3, "EmailSenderScoring")
                .addColumnFrom(3,            "account_id",                 "INTEGER NOT NULL")
                .addColumnFrom(3,            "address",                    "TEXT NOT NULL")
                .addColumnFrom(3,            "last_msg_timestamp",         "INTEGER DEFAULT 0")
                .addColumnFrom(3,            "num_count",                  "INTEGER DEFAULT 1")
                .addColumnFrom(3,            "percent_discard",            "NUMERIC DEFAULT 0.0")
                .addColumnFrom(3,            "percent_flagged",            "NUMERIC DEFAULT 0.0")
                .addColumnFrom(3,            "percent_high_importance",    "NUMERIC DEFAULT 0.0")
                .addColumnFrom(3,            "percent_low_importance",     "NUMERIC DEFAULT 0.0")
                .addColumnFrom(3,            "percent_read",               "NUMERIC DEFAULT 0.0")
                .addColumnFrom(3,            "avg_readtime",               "INTEGER DEFAULT 2147483647") // Maximum value of 32-bit signed integer
                .addColumnFrom(3,            "percent_replied",            "NUMERIC DEFAULT 0.0")
                .addColumnFrom(3,            "percent_received",           "NUMERIC DEFAULT 0.0")
                .addColumnFrom(3,            "msg_count_zscore",           "NUMERIC DEFAULT 0.0")
                .addColumnFrom(3,            "msg_discard_zscore",         "NUMERIC DEFAULT 0.0")
                .addColumnFrom(3,            "msg_flagged_count_zscore",   "NUMERIC DEFAULT 0.0")
                .addColumnFrom(3,            "msg_high_importance_zscore", "NUMERIC DEFAULT 0.0")
                .addColumnFrom(3,            "msg_low_importance_zscore",  "NUMERIC DEFAULT 0.0")
                .addColumnFrom(3,            "msg_read_zscore",            "NUMERIC DEFAULT 0.0")
                .addColumnFrom(3,            "msg_readtime_zscore",        "NUMERIC DEFAULT 0.0")
                .addColumnFrom(3,            "msg_replied_zscore",         "NUMERIC DEFAULT 0.0")
                .addColumnFrom(3,            "msg_received_zscore",        "NUMERIC DEFAULT 0.0")
                .addColumnFrom(3,            "is_auto_priority",           "INTEGER DEFAULT 0")
                // unique constraint
                .addConstraintFrom(3, null, "UNIQUE (account_id, address)", true);
    }

    /**
     * Only conversation and message item types are handled; any other MIME type is ignored.
     */
    @Override
    public void update(SQLiteDatabase db, String mimeType, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if ("vnd.android.cursor.item/vnd.bb.email-conversation".equals(mimeType)) {
            handleConversationIntent(db, "update", values);
        } else if ("vnd.android.cursor.item/vnd.bb.email-message".equals(mimeType)) {
            handleMessageIntent(db, "update", values);
        }
    }

    /**
     * For conversations, the id is the last URI segment. For messages, both the id and the address
     * come from fixed path positions, and a failed parse of either stops the delete path.
     */
    @Override
    public void delete(SQLiteDatabase db, String mimeType, Uri uri, String selection, String[] selectionArgs) {
        if ("vnd.android.cursor.item/vnd.bb.email-conversation".equals(mimeType)) {
            long conversationId = ContentUris.parseId(uri);
            ContentValues values = new ContentValues();
            values.put("_id", conversationId);
            handleConversationIntent(db, "delete", values);
        } else if ("vnd.android.cursor.item/vnd.bb.email-message".equals(mimeType)) {
            long messageId = parseMessageId(uri);
            String address = getAddressFromUri(uri);
            handleMessageDelete(db, messageId, address);
        }
    }

    /**
     * Sender inserts only seed account_id and address, and CONFLICT_IGNORE leaves an existing row
     * untouched.
     */
    @Override
    public void insert(SQLiteDatabase db, String mimeType, Uri uri, ContentValues values) {
        if ("vnd.android.cursor.item/vnd.bb.email-conversation".equals(mimeType)) {
            handleConversationIntent(db, "insert", values);
        } else if ("vnd.android.cursor.item/vnd.bb.email-message".equals(mimeType)) {
            handleMessageIntent(db, "insert", values);
            // Runs after handleMessageIntent, so the message part is usually already pending when
            // the conversation lookup checks for it.
            handleInsertedMessageConversation(values, db);
        } else if ("vnd.android.cursor.item/vnd.bb.email-sender".equals(mimeType)) {
            ContentValues cv = new ContentValues();
            cv.put("account_id", values.getAsLong("account_id"));
            cv.put("address", values.getAsString("address"));
            // If the sender already exists, skip it
            db.insertWithOnConflict("EmailSenderScoring", null, cv, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    /**
     * The message id comes from message_id, or from last_message_id if that is absent. Nothing
     * happens without _id, a message id and account_id. Deletes pass the checks but change
     * nothing.
     */
    public void handleConversationIntent(SQLiteDatabase db, String operation, ContentValues values) {
        long messageId = -1;
        if (values.containsKey("message_id")) {
            messageId = values.getAsLong("message_id");
        } else if (values.containsKey("last_message_id")) {
            messageId = values.getAsLong("last_message_id");
        }

        long conversationId = (values.containsKey("_id")) ?
                values.getAsLong("_id") : -1;
        if (conversationId != -1 && messageId != -1 && values.containsKey("account_id")) {
            switch (operation) {
                case "insert":
                case "update":
                    ConversationValue conversation = new ConversationValue();
                    conversation.updateFromValues(values);
                    IdPair id = new IdPair(messageId, conversation.accountId);
                    boolean isComplete = addConversationData(db, id, conversation);
                    if (isComplete) {
                        removePendingData(id);
                    }
                    break;
                case "delete":
                    break;
                default:
                    Logger2.logInfo(TAG, "handleConvPriorityDataIntent() invalid operation: " + operation);
                    break;
            }
        }
    }

    /**
     * A missing old_message_state defaults to 0, so every bit reads as unset and any read or
     * hidden flag counts as a new transition. Seen messages update sender statistics and the
     * pending message part. Unseen messages are kept only on insert, and unseen updates and
     * deletes are ignored.
     */
    public void handleMessageIntent(SQLiteDatabase db, String operation, ContentValues values) {
        MessageValue message = new MessageValue();
        message.readFromValues(values);
        long oldMessageState = (values.containsKey("old_message_state"))
                ? values.getAsLong("old_message_state") : 0;
        if (message.isSeen()) {
            updateSenderScoring(db, operation, message, oldMessageState);
            String newMsgState = getMessageState(operation, message, oldMessageState);
            // Sender scoring above has already run even when the ids are missing; only the pending
            // merge is skipped.
            if (message.id != -1 && message.accountId != -1) {
                IdPair id = new IdPair(message.id, message.accountId);
                boolean isComplete = addMessageData(id, operation, newMsgState, message);
                if (isComplete) {
                    removePendingData(id);
                }
            } else {
                Logger2.logDebug(TAG, "No message entity received from intent");
            }
        } else if (operation.equals("insert")) {
            addNewMessageData(db, message);
        }
    }

    /**
     * Finds the sender row with the given arguments, adds a discard sample at the reconstructed
     * received count and writes it back through updateSender. Nothing happens when the URI gave no
     * id or address or no row matches.
     */
    public void handleMessageDelete(SQLiteDatabase db, long messageId, String accountAddress) {
        if (messageId != -1 && accountAddress != null) {
            String[] selectionArgs = new String[]{Long.toString(messageId), accountAddress};
            // Count the deleted message as discarded for its sender
            try (Cursor senderCursor = db.query("EmailSenderScoring", SenderColumns.PROJECTION_FULL,
                    "account_id =? AND address =?",
                    selectionArgs, null, null, null)) {
                if (senderCursor != null && senderCursor.moveToFirst()) {
                    EmailSenderScoringValue sender = new EmailSenderScoringValue(senderCursor);
                    long numCount = senderCursor.getLong(senderCursor.getColumnIndex("num_count"));
                    long totalMsgReceived = Math.round(senderCursor.getFloat(senderCursor.getColumnIndex("percent_received")) * numCount);
                    sender.addSample("percent_discard", totalMsgReceived, totalMsgReceived);
                    updateSender(db, messageId, sender);
                }
            }
        }
    }

    /**
     * Returns true only when the database version is at least 2 and the query returns a non-null
     * cursor with no rows. An exception is logged and leaves the result true, while versions below
     * 2 always report false.
     */
    public boolean isSenderTableEmpty(SQLiteDatabase db) {
        boolean empty = false;
        boolean supported = db.getVersion() >= 2;
        if (supported) {
            empty = true;
            try {
                try (Cursor c = db.query("EmailSenderScoring", SenderColumns.PROJECTION_FULL, null, null, null, null, null)) {
                    if (c == null || c.getCount() > 0) {
                        empty = false;
                    }
                }
            } catch (Exception ex) {
                Logger2.logError(TAG, ex, "EmailEventHandler: Error checking count for EmailSenderScoring");
            }
        }
        return empty;
    }
}
