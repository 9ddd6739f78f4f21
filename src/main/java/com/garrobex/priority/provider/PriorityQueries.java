package com.garrobex.priority.provider;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.galsarel.provider.MessageContract;
import logging.Logger;

import java.util.ArrayList;

/**
 * This class provides a number of priority-related queries, mostly for support of prioritization in other components.
 */
public final class PriorityQueries {

    /**
     * The newest 50 messages at most are read per conversation lookup.
     */
    private static int QUERY_LIMIT = 50;

    /**
     * For example, appendIds(EmailMessageContract.URI, 3, 17) yields
     * ".../vnd.android.cursor.item/vnd.bb.email-message/3/17". This puts the account id at path
     * segment 2, after the two MIME segments.
     */
    public static Uri appendIds(final Uri uri, final long accountId, final long duid) {
        return uri.buildUpon().appendPath(Long.toString(accountId)).appendPath(Long.toString(duid)).build();
    }

    // EmailSenderScoring table
    /**
     * Calculate the number of rows that have automatic priority set.
     */
    static long countAutoPriority(final SQLiteDatabase db) {
        try (final Cursor cursor = db.query("EmailSenderScoring",
                new String[] { "COUNT(*)" }, "is_auto_priority=1",
                null, null, null, null)) {
            // A null or empty cursor counts as 0.
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        return 0;
    }

    /**
     * Calculate the total number of rows in the table.
     */
    static long countSenders(final SQLiteDatabase db) {
        try (final Cursor cursor = db.query("EmailSenderScoring",
                new String[] { "COUNT(*)" }, null, null, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        }
        return 0;
    }

    /**
     * Returns all the message ids found for the given conversation and account.
     * If onlyInbox is true, will filter for only IN_INBOX messages. If false will return all messages.
     *
     * @return ArrayList<Long> will return all the message ids found for the given conversation.
     */
    private static ArrayList<Long> queryMessageIds(final Context context,
                                                   final long conversationId,
                                                   final long accountId,
                                                   final boolean onlyInbox) {

        final String[] projection = {
                "_id"
        };

        final String selection = "conversation_id" + " =? AND " + "account_id" + "=?";
        final StringBuilder selectionSB = new StringBuilder(selection);

        // The 2L bit of state is the flag tested for IN_INBOX messages.
        if (onlyInbox) {
            selectionSB.append(" AND (")
                    .append("state")
                    .append(" & ")
                    .append(2L)
                    .append(") > 0");
        }

        final String[] selectionArgs = {
                Long.toString(conversationId),
                Long.toString(accountId)
        };

        // The limit is passed as part of the sort order, so the newest QUERY_LIMIT messages come
        // first.
        final String sortOrder = "timestamp" + " DESC LIMIT " + QUERY_LIMIT;
        final ArrayList<Long> result = new ArrayList<Long>();
        try (final Cursor cursor = context.getContentResolver()
                .query(MessageContract.MessageTable.CONTENT_URI, projection, selectionSB.toString(), selectionArgs, sortOrder)) {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    result.add(cursor.getLong(0));
                }
            }
            return result;
        }
    }

    /**
     * Queries the priority state from the given URI, and returns the priority as a long.
     * Will return 0 when no state is set.
     *
     * @return the priority_state out of the passed in uri or 0
     */
    public static long getPriorityState(Context context, Uri uri) {
        String[] projection = { "priority_state" };
        try (final Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null, null)) {
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            }
            // Returns 0 both when no row matches and when the cursor is null.
            return 0;
        }
    }

    /**
     * Return the ContentValues containing the central repository contact info linked to the given message.
     *
     * @param accountId The account id of the message.
     * @param messageId The duid of the message.
     *
     * @return The ContentValues containing the sender contact info or null if it could not be found.
     */
    public static ContentValues getSenderInfo(final Context context,
                                              final long accountId,
                                              final long messageId) {

        // field_type is fixed to 1 in every sender lookup in this class.
        final String[] selectionArgs = {
                Long.toString(accountId),
                Long.toString(messageId),
                Long.toString(1L)
        };

        final String[] projection = {
                "_id",
                "message_id",
                "account_id",
                "address",
                "friendly_name",
                "name",
                "contact_info_id"
        };

        try (final Cursor cursor = context.getContentResolver().query(MessageContract.AccountTable.CONTENT_URI,
                projection,
                "account_id=? AND message_id=? AND field_type=?",
                selectionArgs,
                null)) {

            if (cursor != null) {
                // Only the first matching row is used. _id and message_id are in the projection
                // but are not copied.
                if (cursor.moveToFirst()) {
                    ContentValues result = new ContentValues();
                    int nameIndex = cursor.getColumnIndex("account_id");
                    result.put("account_id", cursor.getLong(nameIndex));
                    nameIndex = cursor.getColumnIndex("contact_info_id");
                    result.put("contact_info_id", cursor.getLong(nameIndex));
                    nameIndex = cursor.getColumnIndex("friendly_name");
                    result.put("friendly_name", cursor.getString(nameIndex));
                    nameIndex = cursor.getColumnIndex("name");
                    result.put("name", cursor.getString(nameIndex));
                    nameIndex = cursor.getColumnIndex("address");
                    result.put("address", cursor.getString(nameIndex));
                    return result;
                }
            }
            return null;
        }
    }

    /**
     * Return the ContentValues containing the central repository sender info linked to the given conversation.
     *
     * @param accountId      The account id of the conversation.
     * @param conversationId The id of the conversation.
     *
     * @return The ContentValues containing the sender info or null if could not find.
     */
    public static ContentValues getMessagePriorityInfo(final Context context,
                                                       final long accountId,
                                                       final long conversationId) {

        // Inbox messages are searched first. The unfiltered query runs only when the inbox query
        // returns no ids.
        ArrayList<Long> messageIds = queryMessageIds(context, conversationId, accountId, true);

        // If no IN_INBOX messages where found then try again without the flag
        if (messageIds.size() == 0) {
            messageIds = queryMessageIds(context, conversationId, accountId, false);
        }

        final String[] projection = {
                "_id",
                "message_id",
                "account_id",
                "address",
                "friendly_name",
                "name",
                "contact_info_id",
                "priority_state"
        };

        // Slot 1 is filled in for each message inside the loop.
        final String[] selectionArgs = {
                Long.toString(accountId),
                null,
                Long.toString(1L)
        };

        // Fallback result: the first message found without a positive priority
        ContentValues firstResult = null;
        boolean firstIteration = true;

        // Messages are visited newest first. The first one with a positive state is returned at
        // once. Otherwise the first message that had a matching row is the fallback. Example: ids
        // 9, 8, 7 with states 0, 0, 3 return message 7's info; all 0 returns message 9's info.
        for (Long messageId : messageIds) {

            selectionArgs[1] = Long.toString(messageId);

            try (final Cursor cursor = context.getContentResolver().query(MessageContract.AccountTable.CONTENT_URI,
                    projection,
                    "account_id=? AND message_id=? AND field_type=?",
                    selectionArgs,
                    null)) {

                if (cursor != null) {
                    if (cursor.moveToFirst()) {

                        int nameIndex = cursor.getColumnIndex("priority_state");
                        final long priorityState = cursor.getLong(nameIndex);

                        // firstIteration is cleared only after a row has been stored. A message
                        // with no matching row therefore does not use up the fallback slot.
                        if (priorityState > 0 || firstIteration) {

                            ContentValues result = new ContentValues();

                            nameIndex = cursor.getColumnIndex("account_id");
                            result.put("account_id", cursor.getLong(nameIndex));
                            nameIndex = cursor.getColumnIndex("contact_info_id");
                            result.put("contact_info_id", cursor.getLong(nameIndex));
                            nameIndex = cursor.getColumnIndex("friendly_name");
                            result.put("friendly_name", cursor.getString(nameIndex));
                            nameIndex = cursor.getColumnIndex("name");
                            result.put("name", cursor.getString(nameIndex));
                            nameIndex = cursor.getColumnIndex("address");
                            result.put("address", cursor.getString(nameIndex));
                            result.put("priority_state", priorityState);

                            // If we get good priority from a message then we use
                            // that as the sender info immediately
                            if (priorityState > 0) {
                                return result;
                            }

                            firstResult = result;
                            firstIteration = false;
                        }
                    }
                }
            }
        }

        // Returns null when no message id was found or no message had a matching row.
        return firstResult;
    }

    /**
     * Inserts the new EmailMessage in the EmailMessage table to be prioritized later.
     */
    public static void insertEmailMessage(SQLiteDatabase db, long accountId, long duid, Context context) {
        try {
            Uri uri = appendIds(PriorityContract.EmailMessageContract.URI, accountId, duid);
            ContentValues cv = new ContentValues(3);
            cv.put("account_id", accountId);
            cv.put("duid", duid);
            // New messages start with state 2.
            cv.put("priority_state", 2L);
            db.insert("EmailMessage", null, cv);
            context.getContentResolver().notifyChange(uri, null);
        } catch (Exception e) {
            // Errors are logged and not rethrown, so callers never see a failed insert.
            Logger.error("Priority", e.getMessage());
        }
    }

    /**
     * Scans the EmailSender table, and updates the priority of the sender that matches addressArg.
     * If turnVIPOn is true it will OR the VIP flag (2), and if false, it turns it off.
     */
    public static void updateSenderPriority(SQLiteDatabase db, long accountId, String addressArg, boolean turnVIPOn, Context context) {
        // Bit 2 is the VIP flag. All other bits of the state are kept. Example: 5 becomes 7 when
        // turned on; 6 becomes 4 when turned off.
        String[] emailSenders = {"priority_state", "duid"};
        String[] selectionArgs = {Long.toString(accountId), addressArg};
        try (final Cursor cursor = db.query("EmailSender",
                emailSenders,
                "account_id =? AND address =?",
                selectionArgs, null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                int priorityStateIndex = cursor.getColumnIndex("priority_state");
                long priorityStateValue = cursor.getLong(priorityStateIndex);
                if (turnVIPOn) {
                    priorityStateValue |= 2L;
                } else {
                    if ((priorityStateValue & 2L) > 0) {
                        priorityStateValue &= ~2L;
                    }
                }
                ContentValues cv = new ContentValues();
                cv.put("priority_state", priorityStateValue);
                int duidIndex = cursor.getColumnIndex("duid");
                long duidValue = cursor.getLong(duidIndex);
                // Each row is updated by account and duid, which the EmailSender schema keeps
                // unique per account.
                db.update("EmailSender", cv, "account_id =? AND duid =?", new String[]
                        {Long.toString(accountId), Long.toString(duidValue)});
                // The notification URI has the form ".../vnd.bb.email-sender/<accountId>/<duid>",
                // the same shape appendIds builds.
                Uri uri = ContentUris.withAppendedId(ContentUris.withAppendedId(PriorityContract.EmailSenderContract.URI, accountId), duidValue);
                context.getContentResolver().notifyChange(uri, null);
            }
        } catch (Exception e) {
            // Rows updated before an error keep their new state.
            Logger.error("Priority", e.getMessage());
        }
    }

    /**
     * Copies every selected column of the first matching contact row into senderInfo as a string,
     * overwriting existing keys. senderInfo is left unchanged when no row matches or the cursor is
     * null.
     */
    public static void fillContactInfo(Context context, String[] selectedFields, final long accountId, final long contactId, ContentValues senderInfo) {

        final String[] selectionArgs = {
                Long.toString(accountId),
                Long.toString(contactId),
                Long.toString(1L)
        };

        try (final Cursor cursor = context.getContentResolver().query(MessageContract.AccountTable.CONTENT_URI,
                selectedFields,
                "account_id=? AND contact_info_id=? AND field_type=?",
                selectionArgs,
                null)) {
            if (cursor != null && cursor.moveToFirst()) {
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    String key = cursor.getColumnName(i);
                    String value = cursor.getString(i);
                    senderInfo.put(key, value);
                }
            }
        }
    }
}
