package app.message.processor;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import app.common.AppLogger;

import com.garrobex.message.provider.DbQueryUtils;
import com.garrobex.message.provider.MessageProvider2;
import com.garrobex.message.provider.ProviderEntry;

/**
 * Update Message state and folder for selected Conversations.
 */
public class ConversationToMessageTableProcessor extends MessageTableProcessor {

    /** Saved copy of where clause used by other queries in this update request. */
    private String whereClause;

    /**
     * whereClause selects the Conversation rows mirrored in updateState; when null, a clause is
     * built from the URI's last path segment instead.
     */
    public ConversationToMessageTableProcessor(MessageProvider2 messageProvider, ProviderEntry entry,
                                          Uri uri, int match, String selection, String[] selectionArgs,
                                          String whereClause) {
        super(messageProvider, entry, uri, match, selection, selectionArgs);
        this.whereClause = whereClause;
    }

    /**
     * If update values include folder_id then perform batched update here.
     * sync2 is kept if the row is already dirty and sync2 is set, otherwise
     * it receives the previous folder_id.
     * @param db database used for query
     * @param values values passed to #update
     */
    private void updateFolderId(SQLiteDatabase db, ContentValues values) {
        if (values.containsKey("folder_id")) {
            String folderId = values.getAsString("folder_id");
            // A folder_id key holding null means no folder change, so nothing is written.
            if (folderId == null) {
                return;
            }

            Long excludeMask = values.getAsLong("EXCLUDE_MASK");

            StringBuilder sql = new StringBuilder("UPDATE ");
            // SQLite evaluates SET expressions against the row before the update, so sync2
            // receives the old folder_id and the CASE tests the old dirty flag.
            sql.append(getTableName())
                    .append(" SET ")
                    .append("folder_id").append(" = ?, ")
                    .append("sync2").append(" = ")
                    .append("CASE WHEN ")
                    .append("dirty").append(" =1 AND ").append("sync2").append(" IS NOT NULL THEN ").append("sync2")
                    .append(" ELSE ").append("folder_id")
                    .append(" END, ")
                    .append("dirty").append(" = 1").append(" WHERE ");

            // The mask is appended as a number, not bound; any row with one of its bits set is
            // skipped. With mask 4, state 6 is skipped and state 2 is kept.
            if (excludeMask != null) {
                sql.append("state").append("&");
                sql.append(excludeMask);
                sql.append("==0 AND ");
            }

            // Selection comes last so its ? placeholders follow the one for folderId.
            sql.append(getSelection());

            String cmd = sql.toString();

            String[] selectionArgs = getSelectionArgs();
            Object[] bindArgs;
            // folderId is bound first because its placeholder precedes every selection
            // placeholder.
            if (selectionArgs == null) {
                bindArgs = new Object[] { folderId };
            } else {
                bindArgs = new Object[selectionArgs.length + 1];
                bindArgs[0] = folderId;
                System.arraycopy(selectionArgs, 0, bindArgs, 1, selectionArgs.length);
            }
            db.execSQL(cmd, bindArgs);
        }
    }


    /**
     * Update state values on selected conversations.
     * <p>
     * Perform batched update here if update request specifies both "state" and
     * STATE_MASK in update values. Only the bits present in that mask change.
     * @param db used for query
     * @param values passed to #update
     */
    private void updateState(SQLiteDatabase db, ContentValues values) {
        if (values.containsKey("state")) {
            Long newState = values.getAsLong("state");
            Long stateMask = values.getAsLong("STATE_MASK");
            // Both state and STATE_MASK must be non-null, otherwise no state update happens.
            if (newState != null && stateMask != null) {
                Long excludeMask = values.getAsLong("EXCLUDE_MASK");

                StringBuilder sql = new StringBuilder("UPDATE ");
                // newState is not masked, so bits it has outside STATE_MASK are also set. State
                // 0b1011, mask 0b0011, new 0b0001 gives (0b1000)|0b0001 = 0b1001.
                sql.append(getTableName())
                        .append(" SET ")
                        .append("state").append("=((").append("state").append("&~").append(stateMask).append(")|")
                        .append(newState).append("),")
                        .append("dirty").append("=1")
                        .append(" WHERE ");
                if (excludeMask != null) {
                    sql.append("state").append("&");
                    sql.append(excludeMask);
                    sql.append("==0 AND ");
                }

                // When any of the 0xc0 state bits change, only rows with state bit 2 set are touched
                long mask = stateMask & 0xc0L;
                // Rows are limited to those with state bit 2 set only when the mask touches 0xc0.
                if (mask != 0) {
                    sql.append("state").append("&");
                    sql.append(2L);
                    sql.append("!=0 AND ");

                }
                sql.append(getSelection());
                String cmd = sql.toString();
                AppLogger.debug("MessageProvider", "ConvToMessageTableProcessor state update: %s %s", cmd, stateMask);

                // No extra bind value here, so selection args pass through unchanged.
                String[] selectionArgs = getSelectionArgs();
                if (selectionArgs == null) {
                    db.execSQL(cmd);
                } else {
                    db.execSQL(cmd, selectionArgs);
                }

                // Mirror the 0x200000 state bit onto the matching conversations
                if ((stateMask & 0x200000L) != 0) {
                    // 2097152 equals 0x200000, so syncState is either 0 or exactly that bit.
                    Long syncState = newState & 0x200000L;
                    if (syncState > 0) {
                        syncState = 2097152L;
                    }
                    // Builder is reused for the Conversation statement, so it is cleared first.
                    sql.setLength(0);
                    sql.append("UPDATE ")
                            .append("Conversation")
                            .append(" SET ")
                            .append("state")
                            .append(" =((")
                            .append("state")
                            .append("&~")
                            .append(2097152L)
                            .append(")|")
                            .append(syncState)
                            .append(")")
                            .append(" WHERE ");

                    // The same selectionArgs are bound here, so this clause must have the same
                    // placeholders as the message selection.
                    if (whereClause != null) {
                        sql.append(whereClause);
                    } else {
                        sql.append(DbQueryUtils.buildSelectionClause(uri.getLastPathSegment(), null));
                    }
                    cmd = sql.toString();
                    if (selectionArgs == null) {
                        db.execSQL(cmd);
                    } else {
                        db.execSQL(cmd, selectionArgs);
                    }
                }

            }
        }
    }


    /**
     * Update state and folder in batched SQL commands.
     */
    @Override
    public int update(SQLiteDatabase db, ContentValues values) {
        AppLogger.debugValues("MessageProvider", values, "ConvToMessageTableProcessor.update");
        // State runs first, so the folder update's EXCLUDE_MASK filter sees the new state and
        // skips rows that just gained an excluded bit.
        updateState(db, values);
        updateFolderId(db, values);
        // Returns 1 whatever the row count, including when neither update ran.
        return 1;
    }
}
