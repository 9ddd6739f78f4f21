/*
 * Reads and maintains rows of the ChangeLogV2 SQLite table, where each row records one change as
 * an event code, command index, row id, entity URI, three free-form data strings and an account
 * id. Static helpers count, delete, dump and page through rows by batch, and getChangesForBatch
 * turns each row into an instance through the private cursor constructor. Instance accessors read
 * data1, data2 and data3 differently for each ChangeEvent, and throw IllegalStateException when
 * called for an event they do not cover. Command progress is kept in memory by advance and
 * clearCmdIdx and is written back only by updateCmdIdx; a stored cmd_idx of -1 marks a row that
 * the batch queries skip and deleteWithoutCommand removes.
 */
package com.garrobex.message.provider;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.common.Logger2;

import java.io.PrintWriter;
import java.util.ArrayList;

/**
 * A single entry of the ChangeLogV2 table, describing one recorded change.
 */
public class ChangeInfo {

    /** Enumeration of the events which can appear in the Changelog. Encodes Table and operation.
     */
    public static enum ChangeEvent {
        /**
         * The category and action pairs are not unique: MESSAGE_UPDATE and MESSAGE_MOVE are both
         * Message/update, and MESSAGE_INSERT and MESSAGE_RESYNC are both Message/insert. Rows are
         * read back by matching event_code against the constant name, so the name is what tells
         * such events apart.
         */
        MESSAGE_INSERT("Message", "insert"),
        MESSAGE_UPDATE("Message", "update"),
        MESSAGE_MOVE("Message", "update"),
        MESSAGE_DELETE("Message", "delete"),
        CONV_UPDATE("Conversation", "update"),
        ATTACHMENT_INSERT("MessageAttachment", "insert"),
        ATTACHMENT_UPDATE("MessageAttachment", "update"),
        ATTACHMENT_DELETE("MessageAttachment", "delete"),
        BODY_INSERT("MessageBody", "insert"),
        BODY_UPDATE("MessageBody", "update"),
        BODY_DELETE("MessageBody", "delete"),
        CONTACT_FROM_INSERT("MessageContact", "insert"),
        CONTACT_FROM_DELETE("MessageContact", "delete"),
        CONTACT_INSERT("MessageContact", "insert"),
        CONTACT_UPDATE("MessageContact", "update"),
        CONTACT_DELETE("MessageContact", "delete"),
        CONTACT_INFO_INSERT("ContactInfo", "insert"),
        CONTACT_INFO_UPDATE("ContactInfo", "update"),
        CONTACT_INFO_DELETE("ContactInfo", "delete"),
        FOLDER_INSERT("Folder", "insert"),
        FOLDER_UPDATE("Folder", "update"),
        FOLDER_DELETE("Folder", "delete"),
        MESSAGE_RESYNC("Message", "insert"),
        CONV_RESYNC("Conversation", "update"),
        ACCOUNT_DELETE("Account", "delete");

        /**
         * The category holds the table name string and the action holds the operation string.
         */
        private final String category;
        private final String action;

        ChangeEvent(String cat, String act){
            category = cat;
            action = act;
        }

        public String getAction() {
            return action;
        }

        public String getCategory() {
            return category;
        }
    }

    /** List of columns we are interested in when reading the ChangeLog table */
    private static final String[] PROJECTION = {
            "_id",
            "batch_id",
            "event_code",
            "cmd_idx",
            "row_id",
            "entity_uri",
            "data1",
            "data2",
            "data3",
            "account_id",
    };

    /** Set once the change has been advanced to its next command index */
    protected transient boolean pending;

    /** Number of attempts since the last advance */
    protected transient int attempts = 0;

    /**
     * Taken from the _id column; it is the key that updateCmdIdx updates and the exclusive upper
     * bound used for paging in getChangesForBatch.
     */
    protected Long changeId;
    protected Long batchId;
    protected ChangeEvent event;
    /**
     * A value of -1 means the change has no command; see clearCmdIdx, hasNoCommand and
     * deleteWithoutCommand.
     */
    protected Integer cmdIdx;
    protected Long rowId;
    protected String entityUri;
    protected String data1;
    protected String data2;
    protected String data3;
    protected Long accountId;
    /**
     * The cursor constructor sets this to 0, resetSequence sets it to -1, and incrementSequence
     * adds one. Being transient, it is not one of the stored columns.
     */
    protected transient Integer sequence;

    /**
     * This object is reused by every updateCmdIdx call, and each call overwrites the cmd_idx
     * entry.
     */
    private ContentValues values = new ContentValues();

    /**
     * Every boxed field stays null here, pending is false and attempts is 0.
     */
    protected ChangeInfo() {}

    /******************************************************************************************
     * Statics
     ******************************************************************************************/
    /**
     * Logs ChangeLog for debug purposes
     * @param label used to identify the call being logged
     */
    public static void logCount(SQLiteDatabase db, String label) {
        // The count query runs only when debug logging is enabled for the tag, so the method
        // otherwise does no database work.
        if (Logger2.isLoggable("MessageProvider", Log.DEBUG)) {
            String sql = "count(*)";
            // Projecting the single expression count(*) yields one row with one column, and count
            // stays 0 if the cursor is null or empty.
            Cursor c = db.query("ChangeLogV2", new String[]{ sql },
                    null, null, null, null, null);
            long count = 0;
            if (c != null) {
                try {
                    if (c.moveToNext()) {
                        count = c.getLong(0);
                    }
                } finally {
                    c.close();
                }
            }
            Logger2.debug("MessageProvider", "ChangeInfo: %s #Changes=%d", label, count);
        }
    }

    /**
     * Deletes ChangeInfo entries from the database for a specific sync batch.
     *
     * @param db Database to operate on.
     * @param batchId ChangeInfo set to be deleted.
     * @return Count of ChangeInfo entries being deleted
     */
    static int deleteBatch(SQLiteDatabase db, Long batchId) {
        String where = "batch_id=?";
        // batchId is unboxed here, so it must not be null.
        String[] selectionArgs = { Long.toString(batchId) };
        int rows = db.delete("ChangeLogV2", where, selectionArgs);
        Logger2.warn("MessageProvider", "Deleting ChangeInfo: %d rows", rows);
        return rows;
    }

    /**
     * Deletes ChangeInfo entries from the database which have no command index (-1).
     *
     * @param db Database to operate on.
     * @return Count of ChangeInfo entries being deleted
     */
    static int deleteWithoutCommand(SQLiteDatabase db) {
        // The value -1 is the one clearCmdIdx assigns, passed as the string argument "-1".
        String where = "cmd_idx=?";
        String[] selectionArgs = { Integer.toString(-1) };
        int rows = db.delete("ChangeLogV2", where, selectionArgs);
        Logger2.debug("MessageProvider", "Deleting ChangeInfo: %d rows", rows);
        return rows;
    }

    public static void dumpStats(PrintWriter writer, SQLiteDatabase db) {
        Cursor cursor = null;
        try {
            // Returns one row per (account_id, event_code) pair, giving the number of changes in
            // each pair.
            String eventSQL = "SELECT count(*),account_id,event_code " +
                    "FROM ChangeLogV2 " +
                    "GROUP BY account_id, event_code";

            cursor = db.rawQuery(eventSQL, null);
            if (cursor != null) {
                // getCount here is the number of groups, not the total number of changes.
                writer.printf("Dumping %s: %d Stats counts\n", "ChangeLogV2",
                        cursor.getCount());
                while (cursor.moveToNext()) {
                    writer.printf("   count=%d, account_id=%d, event_code=%s \n",
                            cursor.getLong(0), cursor.getLong(1), cursor.getString(2));
                }
            }
        } catch (Exception e) {
            // Any exception from the query or from printing is written to the writer instead of
            // being thrown, and finally still closes the cursor.
            writer.printf("Exception dumping ChangeLog Stats %s", e.getMessage());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * valueOf needs the exact, case-sensitive constant name; an unknown name or null throws, and
     * both are caught and turned into null.
     */
    private static ChangeEvent parseEvent(String event) {
        try {
            return ChangeEvent.valueOf(event);
        } catch (Exception e) {
            // whatever comes in, return null
            return null;
        }
    }

    /**
     * Fetches ChangeInfo rows of this batch that have a command index.
     *
     * @param db database connection
     * @param batchId Batch to look for changes
     * @param changeId If non-zero, ignores all changes above and at this point
     * @param limit Maximum number of changes to return
     * @return A collection of changes fetched or null if no changes could be fetched.
     */
    static ArrayList<ChangeInfo> getChangesForBatch(
            SQLiteDatabase db, long batchId, long changeId, int limit) {

        String where;
        String[] selectionArgs;
        // A changeId of 0 means no upper bound. Otherwise only older rows qualify, so passing the
        // smallest _id of the last page fetches the next page; for example, if the last page ended
        // at _id 40, passing 40 returns rows with _id below 40.
        if (changeId == 0) {
            where = "batch_id=? AND cmd_idx!=?";
            String[] args = { Long.toString(batchId), Integer.toString(-1) };
            selectionArgs =  args;
        } else {
            where = "batch_id=? AND " +
                    "cmd_idx!=? AND " +
                    "_id<?";
            String[] args = { Long.toString(batchId), Integer.toString(-1), Long.toString(changeId) };
            selectionArgs =  args;
        }
        String groupBy = null;
        // Newest rows come first, and the limit caps how many are returned.
        String orderBy = "_id DESC";
        String limitStr = Integer.toString(limit);

        // This stays null when the query matches no rows, so callers get null rather than an empty
        // list; if every row fails to parse, the list is empty instead.
        ArrayList<ChangeInfo> changes = null;
        Cursor c = db.query("ChangeLogV2", PROJECTION,
                where, selectionArgs, groupBy, null, orderBy, limitStr);
        if (c != null) {
            try {
                int rows = c.getCount();
                Logger2.verbose("MessageProvider", "getChangesForBatch fetched %d items", rows);
                // The list is allocated only when rows exist, which is also the only case where
                // the loop below runs, so add never sees null.
                if (rows > 0) {
                    changes = new ArrayList<ChangeInfo>(rows);
                }
                while (c.moveToNext()) {
                    try {
                        ChangeInfo info = new ChangeInfo(c);
                        info.log(Log.DEBUG);
                        changes.add(info);
                    } catch (IllegalArgumentException e) {
                        Logger2.debug("MessageProvider", "ChangeInfo: %s", e.toString());
                    }
                }
            } finally {
                c.close();
            }
        }
        return changes;
    }

    /******************************************************************************************
     * Member functions
     ******************************************************************************************/

    /**
     * Increments the sequence number for this changeInfo
     */
    public void incrementSequence() {
        sequence++;
    }

    public void incrementAttempts() {
        attempts++;
    }

    /**
     * Unboxes cmdIdx. This is true after clearCmdIdx or for rows stored with -1.
     */
    public boolean hasNoCommand() {
        return cmdIdx == -1;
    }

    public void log(int level) {
        // Levels other than the five listed log nothing.
        switch (level) {
            case Log.ERROR:
                Logger2.error("MessageProvider", "ChangeInfo: %s %s %s %s %s %s %s %s %s",
                        batchId.toString(), changeId.toString(), event.toString(), cmdIdx.toString(),
                        rowId.toString(), entityUri, data1, data2, data3);
                break;

            case Log.WARN:
                Logger2.warn("MessageProvider", "ChangeInfo: %s %s %s %s %s %s %s %s %s",
                        batchId.toString(), changeId.toString(), event.toString(), cmdIdx.toString(),
                        rowId.toString(), entityUri, data1, data2, data3);
                break;

            case Log.INFO:
                Logger2.info("MessageProvider", "ChangeInfo: %s %s %s %s %s %s %s %s %s",
                        batchId.toString(), changeId.toString(), event.toString(), cmdIdx.toString(),
                        rowId.toString(), entityUri, data1, data2, data3);
                break;

            case Log.DEBUG:
                Logger2.debug("MessageProvider", "ChangeInfo: %s %s %s %s %s %s %s %s %s",
                        batchId.toString(), changeId.toString(), event.toString(), cmdIdx.toString(),
                        rowId.toString(), entityUri, data1, data2, data3);
                break;

            case Log.VERBOSE:
                Logger2.verbose("MessageProvider", "ChangeInfo: %s %s %s %s %s %s %s %s %s",
                        batchId.toString(), changeId.toString(), event.toString(), cmdIdx.toString(),
                        rowId.toString(), entityUri, data1, data2, data3);
                break;
        }

    }

    /**
     * Clears the command index of this changeinfo (sets it to -1).
     */
    public void clearCmdIdx() {
        // Once updateCmdIdx persists this value, getChangesForBatch no longer returns the row and
        // deleteWithoutCommand removes it.
        cmdIdx = -1;
    }

    /**
     * Resets the sequence number attached to the changeInfo.
     */
    public void resetSequence() {
        sequence = -1;
    }

    /**
     * Writes only the in-memory cmdIdx into the row whose _id equals changeId. It returns the
     * number of rows updated: 1 when that row exists, 0 otherwise. Call it after advance or
     * clearCmdIdx to make the change durable.
     */
    public int updateCmdIdx(SQLiteDatabase db) {
        values.put("cmd_idx", cmdIdx);
        String where = "_id=?";
        String[] selectionArgs = new String[]{ changeId.toString() };
        return db.update("ChangeLogV2", values, where, selectionArgs);
    }

    /**
     * data1 becomes "1" or "0"; isRead is unboxed, so a null argument throws NullPointerException.
     */
    public void setMessageRead(Boolean isRead) {
        if (event != ChangeEvent.MESSAGE_INSERT) {
            throw new IllegalStateException("Not supported for event: " + this.event.toString());
        }
        this.data1 = isRead ? "1" : "0";
    }

    public void setEntityUri(String entityUri) {
        // The entity URI can only be replaced for conversation update and resync events.
        if ((this.event != ChangeEvent.CONV_UPDATE) && (this.event != ChangeEvent.CONV_RESYNC)) {
            throw new IllegalStateException("Not supported for event: " + this.event.toString());
        }
        this.entityUri = entityUri;
    }

    public void setConversationRead(Boolean isRead) {
        if ((this.event != ChangeEvent.CONV_UPDATE) && (this.event != ChangeEvent.CONV_RESYNC)) {
            throw new IllegalStateException("Not supported for event: " + this.event.toString());
        }
        this.data1 = isRead ? "1" : "0";
    }

    public Boolean isRead() {
        Boolean isRead = false;
        // For conversation and folder events only "1" counts as read, while for message update and
        // resync events "1" or "2" both count. For example, data1 "2" gives false for CONV_UPDATE
        // but true for MESSAGE_UPDATE.
        if ((this.event == ChangeEvent.CONV_UPDATE) || (this.event == ChangeEvent.FOLDER_UPDATE) || (this.event == ChangeEvent.CONV_RESYNC)) {
            isRead = (this.data1 != null && this.data1.equals("1")) ? true : false;
        } else if ((this.event == ChangeEvent.MESSAGE_UPDATE) || (this.event == ChangeEvent.MESSAGE_RESYNC)) {
            isRead = ((this.data1 != null) && (this.data1.equals(String.valueOf(1)) || this.data1.equals(String.valueOf(2)))) ? true : false;
        } else {
            throw new IllegalStateException("Not supported for event: " + this.event.toString());
        }
        return isRead;
    }

    public boolean isFolderShown() {
        Boolean isFolderShown = false;
        if (this.event == ChangeEvent.FOLDER_UPDATE) {
            // True only when data1 is exactly "0" and data2 is exactly "1"; a null or any other
            // value gives false.
            isFolderShown = (this.data1 != null && this.data2 != null && this.data1.equals("0") && this.data2.equals("1")) ? true : false;
        } else {
            throw new IllegalStateException("Not supported for event: " + this.event.toString());
        }
        return isFolderShown;
    }

    public Boolean isInsertRead() {
        // For inserts and resyncs, data1 "1" means the message was stored as read.
        if ((this.event != ChangeEvent.MESSAGE_INSERT) && (this.event != ChangeEvent.MESSAGE_RESYNC)) {
            throw new IllegalStateException("Not supported for event: " + this.event.toString());
        }
        return (this.data1 != null && this.data1.equals("1")) ? true : false;
    }

    public Long getAccountId() {
        return this.accountId;
    }

    public Uri getAttachmentUri() {
        if (this.event != ChangeEvent.ATTACHMENT_DELETE) {
            throw new IllegalStateException("Not supported for event: " + this.event.toString());
        }
        // For ATTACHMENT_DELETE, data1 holds the attachment URI as a string; null is returned as
        // null rather than parsed.
        return (this.data1 != null) ? Uri.parse(this.data1) : null;
    }

    public Long getBatchId() {
        return batchId;
    }

    public Uri getSecondaryUri() {
        if (this.event != ChangeEvent.ATTACHMENT_DELETE) {
            throw new IllegalStateException("Not supported for event: " + this.event.toString());
        }
        // data2 holds the second URI for the same delete event, with the same null handling.
        return (this.data2 != null) ? Uri.parse(this.data2) : null;
    }

    public Long getChangeId() {
        return changeId;
    }

    public Integer getCmdIdx() { return cmdIdx; }

    /**
     * For the contact-from events, data1 holds the name, data2 the address and data3 a numeric
     * type code.
     */
    public String getContactAddress() {
        if ((this.event != ChangeEvent.CONTACT_FROM_INSERT) && (this.event != ChangeEvent.CONTACT_FROM_DELETE)) {
            throw new IllegalStateException("Not supported for event: " + this.event.toString());
        }
        return this.data2;
    }

    public String getContactMimeType() {
        if ((this.event != ChangeEvent.CONTACT_FROM_INSERT) && (this.event != ChangeEvent.CONTACT_FROM_DELETE)) {
            throw new IllegalStateException("Not supported for event: " + this.event.toString());
        }
        String mimeType = null;
        // Integer.valueOf throws NumberFormatException when data3 is not numeric. Only 0 maps to
        // the sender MIME type; any other number gives null.
        if ((this.data3 != null) && (Integer.valueOf(this.data3) == 0)) {
            mimeType = "vnd.android.cursor.item/vnd.bb.email-sender";
        }
        return mimeType;
    }

    public String getContactName() {
        if ((this.event != ChangeEvent.CONTACT_FROM_INSERT) && (this.event != ChangeEvent.CONTACT_FROM_DELETE)) {
            throw new IllegalStateException("Not supported for event: " + this.event.toString());
        }
        return this.data1;
    }

    public String getEntityUri() {
        return this.entityUri;
    }

    public ChangeEvent getEvent() {
        return this.event;
    }

    public long getConversationId() {
        if (this.event != ChangeEvent.CONV_UPDATE) {
            throw new IllegalStateException("Not supported for event: " + this.event.toString());
        }
        // Returns -1 when data2 is null or empty; a non-numeric value throws
        // NumberFormatException.
        long conversationId = -1;
        if (!TextUtils.isEmpty(this.data2)) {
            conversationId = Long.valueOf(this.data2);
        }
        return conversationId;
    }

    public Long getDestFolderId() {
        if (this.event != ChangeEvent.MESSAGE_MOVE) {
            throw new IllegalStateException("Not supported for event: " + this.event.toString());
        }
        // For a move, data2 holds the destination folder id and data1 the source; Long.valueOf
        // throws NumberFormatException on null or non-numeric text.
        return Long.valueOf(this.data2);
    }

    public Long getSourceFolderId() {
        if (this.event != ChangeEvent.MESSAGE_MOVE) {
            throw new IllegalStateException("Not supported for event: " + this.event.toString());
        }
        return Long.valueOf(this.data1);
    }

    public Long getUpdatedFlags() {
        if (this.event != ChangeEvent.MESSAGE_UPDATE) {
            throw new IllegalStateException("Not supported for event: " + this.event.toString());
        }
        // data3 holds the updated flags as a decimal long, or null if none were stored.
        return (this.data3 != null) ? Long.valueOf(this.data3) : null;
    }

    public Integer getSequence() {
        return sequence;
    }

    public int getAttempts() {
        return attempts;
    }

    public Long getRowId() {
        return rowId;
    }

    public boolean isPending() {
        return pending;
    }

    public void advance() {
        // Moves to the next command, for example from cmdIdx 2 to 3. It marks the change pending
        // and resets attempts so that retry counting restarts for the new command. The database is
        // unchanged until updateCmdIdx runs.
        cmdIdx++;
        pending = true;
        attempts = 0;
    }

    /******************************************************************************************
     * Private functions
     ******************************************************************************************/

    /**
     * Constructs a new Changelog record from a record read from the table.
     *
     * @param c Cursor to read the record from.
     */
    private ChangeInfo(Cursor c) {
        // The column indexes follow the order of PROJECTION, so the cursor must come from a query
        // that uses PROJECTION.
        changeId = c.getLong(0);
        batchId = c.getLong(1);
        String eventCode = c.getString(2);
        event = parseEvent(eventCode);
        if (event == null) {
            // getChangesForBatch catches this exception to skip the row.
            throw new IllegalArgumentException("Unknown event: "+eventCode);
        }
        cmdIdx = c.getInt(3);
        rowId = c.getLong(4);
        entityUri = c.getString(5);
        data1 = c.getString(6);
        data2 = c.getString(7);
        data3 = c.getString(8);
        accountId = c.getLong(9);
        // Sequence starts at 0, while pending and attempts keep their defaults of false and 0.
        sequence = 0;
    }


}
