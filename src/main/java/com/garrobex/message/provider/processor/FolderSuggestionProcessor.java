/*
 * Answers folder-filing suggestion queries with an in-memory cursor instead of a table read. query
 * takes a message id from the selection and tries the conversation query, then the recipient
 * query, until one of them returns a row. It then runs both FolderAttribute queries, each of which
 * can add one row. Each row carries account id, folder id, folder name, folder type and the
 * suggestion type 1 to 4 of the query that produced it, so a result holds zero to three rows. The
 * message id is inlined into raw SQL, which is why query accepts only digit strings.
 */
package com.garrobex.message.provider.processor;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import app.galsarel.provider.MessageContract;
import app.common.Logger2;
import com.garrobex.message.provider.MessageProvider2;
import com.garrobex.message.provider.ProviderEntry;

public class FolderSuggestionProcessor extends MessageProcessor {

    /**
     * Tried in this order and stopped at the first that yields a row, so a conversation match
     * (type 1) hides any recipient match (type 2).
     */
    private SuggestionQuery[] conversationSuggestions = { new ConversationSuggestionQuery(), new RecipientSuggestionQuery() };

    /**
     * Both always run, and each adds its own row when it finds one.
     */
    private SuggestionQuery[] recipientSuggestions = { new LastTimeFiledQuery(), new NumTimesFiledQuery() };

    public FolderSuggestionProcessor(MessageProvider2 provider, ProviderEntry tableInfo, Uri uri, int matchCode, String defaultSelection, String[] projection) {
        super(provider, tableInfo, uri, matchCode, defaultSelection, projection);
    }

    /**
     * Splits the selection on commas, not on AND, and each piece on "=". It returns the argument
     * at the same index as the first piece named exactly message_id, ignoring case. For
     * "message_id=?" with {"42"} the result is "42". "message_id = ?" keeps a trailing space
     * before "=" and does not match, so it gives null. The selection must not be null, and each
     * piece is taken to own one argument in order.
     */
    private String findMessageIdArg(String selection, String[] selectionArgs) {
        String messageIdArg = null;
        String[] selections = selection.split(",");
        for (int i=0; i<selections.length; i++) {
            String[] selParts = selections[i].split("=");
            if ((selParts.length > 0)) {
                if (selParts[0].equalsIgnoreCase("message_id")) {
                    messageIdArg = selectionArgs[i];
                    break;
                }
            }
        }
        return messageIdArg;
    }

    @Override
    public Cursor query(SQLiteDatabase db, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        // The addRow arrays below supply account id, folder id, folder name, folder type and
        // suggestion type, in that order, for these columns.
        MatrixCursor result = new MatrixCursor(MessageContract.SuggestionTable.columns);

        String messageIdArg = findMessageIdArg(selection, selectionArgs);
        // The message id is written into the suggestion SQL, so only plain numbers are accepted
        if (messageIdArg != null && !TextUtils.isDigitsOnly(messageIdArg)) {
            return result;
        }

        Cursor cursor = null;
        int found = 0;

        // isDigitsOnly accepts the empty string, so this test is what keeps an empty or null id
        // away from the conversation queries.
        if (messageIdArg != null && !messageIdArg.equals("")) {
            for (SuggestionQuery conversationSuggestion : conversationSuggestions) {
                // Reset for each query, so only a row from the current query ends the loop.
                found = 0;
                try {
                    cursor = conversationSuggestion.runQuery(db, messageIdArg);
                    // Only the first row is read; each query already limits itself to one row.
                    if (cursor != null && cursor.moveToFirst()) {
                        found = 1;
                        long accountId = cursor.getLong(cursor.getColumnIndex("account_id"));
                        long folderId = cursor.getLong(cursor.getColumnIndex("folder_id"));
                        String folderName = cursor.getString(cursor.getColumnIndex("folder_name"));;
                        int folder_type = cursor.getInt(cursor.getColumnIndex("folder_type"));
                        result.addRow(new Object[] { accountId, folderId, folderName, folder_type, conversationSuggestion.getSuggestionType()});
                        Logger2.i("MessageProvider", "Folder filing suggestion: %d found %d", conversationSuggestion.getSuggestionType(), folderId);
                    }
                } finally {
                    // The row's values are already copied into the result, so the cursor can be
                    // closed at once; a null cursor from a failed query is skipped.
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                if (found > 0) {
                    break;
                }
            }
        }

        // Runs whether or not a message id was found and whether or not a conversation row was
        // added.
        for (SuggestionQuery recipientSuggestion : recipientSuggestions) {

            try {
                cursor = recipientSuggestion.runQuery(db, messageIdArg);
                if (cursor != null && cursor.moveToFirst()) {
                    long accountId = cursor.getLong(cursor.getColumnIndex("account_id"));
                    long folderId = cursor.getLong(cursor.getColumnIndex("folder_id"));
                    String folderName = cursor.getString(cursor.getColumnIndex("folder_name"));;
                    int folder_type = cursor.getInt(cursor.getColumnIndex("folder_type"));
                    result.addRow(new Object[]{accountId, folderId, folderName, folder_type, recipientSuggestion.getSuggestionType()});
                    Logger2.i("MessageProvider", "Folder filing suggestion: %d found %d", recipientSuggestion.getSuggestionType(), folderId);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }

        return result;
    }

    /**
     * Suggestion type 1: the folder of the most recent message in the same conversation that sits
     * in a different folder from the given message.
     */
    private static class ConversationSuggestionQuery extends SuggestionQuery {

        public ConversationSuggestionQuery() {

            super(1);
        }

        @Override
        public Cursor runQuery(SQLiteDatabase db, String... args) {
            // An empty argument array gives null, which query handles the same way as a failed
            // query.
            if (args.length <= 0) {
                return null;
            }
            Cursor cursor = null;
            String messageIdArg = args[0];
            final int limit = 1;
            try {
                StringBuilder sb = new StringBuilder(400);
                sb.append("SELECT Folder.");
                sb.append("account_id");
                sb.append(" AS ");
                sb.append("account_id");
                sb.append(',');
                sb.append("Folder.");
                sb.append("_id");
                sb.append(" AS ");
                sb.append("folder_id");
                sb.append(',');
                sb.append("Folder.");
                sb.append("name");
                sb.append(" AS ");
                sb.append("folder_name");
                sb.append(',');
                sb.append("Folder.");
                sb.append("type");
                sb.append(" AS ");
                sb.append("folder_type");
                sb.append(" FROM ");
                sb.append("Folder");
                sb.append(',');
                sb.append("(SELECT ");
                sb.append("conversation_id");
                sb.append(',');
                sb.append("folder_id");
                sb.append(" FROM ");
                sb.append("Message");
                sb.append(" WHERE ");
                sb.append("_id");
                sb.append("=");
                // The id is pasted into the SQL text, so query admits only digit strings.
                sb.append(messageIdArg);
                sb.append(") AS smi");

                // Folder is comma-joined to the smi subquery and then joined to Message, so a
                // folder survives only when some message of that conversation lives in it.
                sb.append(" JOIN ");
                sb.append("Message");

                sb.append("   ON ");
                sb.append("Message");
                sb.append(".");
                sb.append("folder_id");
                sb.append("=");
                sb.append("Folder");
                sb.append(".");
                sb.append("_id");

                sb.append("  AND ");
                sb.append("Message");
                sb.append(".");
                sb.append("conversation_id");
                sb.append("=");
                sb.append("smi");
                sb.append(".");
                sb.append("conversation_id");

                sb.append("  AND ");
                sb.append("Message");
                sb.append(".");
                sb.append("folder_id");
                sb.append("!=");
                sb.append("smi");
                sb.append(".");
                sb.append("folder_id");
                sb.append(" AND ");
                sb.append("Folder");
                sb.append(".");
                sb.append("type");
                // Folders of types 2, 3 and 4 are never suggested.
                sb.append(" NOT IN (2,3,4)");

                sb.append(" ORDER BY ");
                sb.append("Message");
                sb.append(".");
                sb.append("timestamp");
                // Sorting newest first with LIMIT 1 picks the folder of the latest qualifying
                // message.
                sb.append(" DESC");
                sb.append(" LIMIT ");
                sb.append(limit);

                Logger2.d("MessageProvider", "Folder filing suggestion %d: %s", getSuggestionType(), sb.toString());

                cursor = db.rawQuery(sb.toString(), null);
            } catch (SQLException e1) {
                Logger2.e("MessageProvider", e1, "Folder filing suggestion: %d: SQLException - ", getSuggestionType());
            }
            return cursor;
        }

    }

    /**
     * Suggestion type 2: the folder of the latest other message in the same account with the same
     * recipients_id, outside the given message's own folder.
     */
    private static class RecipientSuggestionQuery extends SuggestionQuery {

        public RecipientSuggestionQuery() {
            super(2);
        }

        @Override
        public Cursor runQuery(SQLiteDatabase db, String... args) {
            if (args.length <= 0) {
                return null;
            }
            Cursor cursor = null;
            String messageIdArg = args[0];
            final int limit = 1;
            try {
                StringBuilder sb = new StringBuilder(470);
                sb.append("SELECT Folder.");
                sb.append("account_id");
                sb.append(" AS ");
                sb.append("account_id");
                sb.append(',');
                sb.append("Folder.");
                sb.append("_id");
                sb.append(" AS ");
                sb.append("folder_id");
                sb.append(',');
                sb.append("Folder.");
                sb.append("name");
                sb.append(" AS ");
                sb.append("folder_name");
                sb.append(',');
                sb.append("Folder.");
                sb.append("type");
                sb.append(" AS ");
                sb.append("folder_type");
                sb.append(" FROM ");
                sb.append("Folder");
                sb.append(',');
                sb.append("(SELECT ");
                sb.append("folder_id");
                sb.append(',');
                sb.append("recipients_id");
                sb.append(',');
                sb.append("account_id");
                sb.append(" FROM ");
                sb.append("Message");
                sb.append(" WHERE ");
                sb.append("_id");
                sb.append("=");
                sb.append(messageIdArg);
                sb.append(") AS smi");

                sb.append("  JOIN ");
                sb.append("Message");

                sb.append(" ON ");
                sb.append("Message");
                sb.append(".");
                sb.append("folder_id");
                sb.append("=");
                sb.append("Folder");
                sb.append(".");
                sb.append("_id");
                // Unlike the conversation query, the recipient, message, folder and account
                // conditions sit in WHERE; ON only ties each message to its folder.
                sb.append(" WHERE ");
                sb.append("Message");
                sb.append(".");
                sb.append("recipients_id");
                sb.append("=");
                sb.append("smi");
                sb.append(".");
                sb.append("recipients_id");

                sb.append(" AND ");
                sb.append("Message");
                sb.append(".");
                sb.append("_id");
                sb.append("!=");
                // Leaves out the given message itself; its folder is excluded just below as well.
                sb.append(messageIdArg);

                sb.append(" AND ");
                sb.append("Message");
                sb.append(".");
                sb.append("folder_id");
                sb.append("!=");
                sb.append("smi");
                sb.append(".");
                sb.append("folder_id");
                sb.append(" AND ");
                sb.append("Message");
                sb.append(".");
                sb.append("account_id");
                sb.append("=");
                sb.append("smi");
                sb.append(".");
                sb.append("account_id");
                sb.append(" AND ");
                sb.append("Folder");
                sb.append(".");
                sb.append("type");
                sb.append(" NOT IN (2,3,4)");

                sb.append(" ORDER BY ");
                sb.append("Message");
                sb.append(".");
                sb.append("timestamp");
                sb.append(" DESC LIMIT ");
                sb.append(limit);

                Logger2.d("MessageProvider", "Folder filing suggestion %d: %s", getSuggestionType(), sb.toString());

                cursor = db.rawQuery(sb.toString(), null);
            } catch (SQLException e1) {
                Logger2.e("MessageProvider", e1, "Folder filing suggestion: %d: SQLException - ", getSuggestionType());
            }
            return cursor;
        }

    }

    /**
     * Suggestion type 3: among the other folders of the message's account, the one whose
     * LastTimeFiled attribute has the highest value.
     */
    private static class LastTimeFiledQuery extends SuggestionQuery {

        public LastTimeFiledQuery() {
            super(3);
        }

        @Override
        public Cursor runQuery(SQLiteDatabase db, String... args) {
            if (args.length <= 0) {
                return null;
            }
            Cursor cursor = null;
            String messageIdArg = args[0];
            final int limit = 1;
            try {
                StringBuilder sb = new StringBuilder(400);
                sb.append("SELECT Folder.");
                sb.append("account_id");
                sb.append(" AS ");
                sb.append("account_id");
                sb.append(',');
                sb.append("Folder.");
                sb.append("_id");
                sb.append(" AS ");
                sb.append("folder_id");
                sb.append(',');
                sb.append("Folder.");
                sb.append("name");
                sb.append(" AS ");
                sb.append("folder_name");
                sb.append(',');
                sb.append("Folder.");
                sb.append("type");
                sb.append(" AS ");
                sb.append("folder_type");
                sb.append(" FROM ");
                sb.append("Folder");
                sb.append(',');
                sb.append("(SELECT ");
                sb.append("folder_id");
                sb.append(',');
                sb.append("account_id");
                sb.append(" FROM ");
                sb.append("Message");
                sb.append(" WHERE ");
                sb.append("_id");
                sb.append("=");
                sb.append(messageIdArg);
                sb.append(") AS smi");

                sb.append(" JOIN ");
                sb.append("FolderAttribute");

                sb.append("   ON ");
                sb.append("FolderAttribute");
                sb.append(".");
                sb.append("folder_id");
                sb.append("=");
                sb.append("Folder");
                sb.append(".");
                sb.append("_id");

                sb.append("  AND ");
                sb.append("FolderAttribute");
                sb.append(".");
                sb.append("name");
                sb.append("=");
                sb.append("'");
                // The attribute name is a fixed literal, so only rows stored under exactly this
                // name take part.
                sb.append("LastTimeFiled");
                sb.append("'");

                sb.append("  AND ");
                sb.append("FolderAttribute");
                sb.append(".");
                sb.append("folder_id");
                sb.append("!=");
                sb.append("smi");
                sb.append(".");
                sb.append("folder_id");
                sb.append(" AND ");
                sb.append("FolderAttribute");
                sb.append(".");
                sb.append("account_id");
                sb.append("=");
                sb.append("smi");
                sb.append(".");
                sb.append("account_id");
                sb.append(" AND ");
                sb.append("Folder");
                sb.append(".");
                sb.append("type");
                sb.append(" NOT IN (2,3,4)");

                sb.append(" ORDER BY ");
                sb.append("FolderAttribute");
                sb.append(".");
                // Descending order with LIMIT 1 keeps only the top attribute value.
                sb.append("value");
                sb.append(" DESC LIMIT ");
                sb.append(limit);

                Logger2.d("MessageProvider", "Folder filing suggestion %d: %s", getSuggestionType(), sb.toString());

                cursor = db.rawQuery(sb.toString(), null);
            } catch (SQLException e1) {
                Logger2.e("MessageProvider", e1, "Folder filing suggestion: %d: SQLException - ", getSuggestionType());
            }
            return cursor;
        }

    }

    /**
     * Suggestion type 4: the same shape as type 3, but ranked by the NumTimesFiled attribute.
     */
    private static class NumTimesFiledQuery extends SuggestionQuery {

        public NumTimesFiledQuery() {
            super(4);
        }

        @Override
        public Cursor runQuery(SQLiteDatabase db, String... args) {
            if (args.length <= 0) {
                return null;
            }
            Cursor cursor = null;
            String messageIdArg = args[0];
            final int limit = 1;
            try {
                StringBuilder sb = new StringBuilder(470);
                sb.append("SELECT Folder.");
                sb.append("account_id");
                sb.append(" AS ");
                sb.append("account_id");
                sb.append(',');
                sb.append("Folder.");
                sb.append("_id");
                sb.append(" AS ");
                sb.append("folder_id");
                sb.append(',');
                sb.append("Folder.");
                sb.append("name");
                sb.append(" AS ");
                sb.append("folder_name");
                sb.append(',');
                sb.append("Folder.");
                sb.append("type");
                sb.append(" AS ");
                sb.append("folder_type");
                sb.append(" FROM ");
                sb.append("Folder");
                sb.append(',');
                sb.append("(SELECT ");
                sb.append("folder_id");
                sb.append(',');
                sb.append("account_id");
                sb.append(" FROM ");
                sb.append("Message");
                sb.append(" WHERE ");
                sb.append("_id");
                sb.append("=");
                sb.append(messageIdArg);
                sb.append(") AS smi");

                sb.append(" JOIN ");
                sb.append("FolderAttribute");

                sb.append("   ON ");
                sb.append("FolderAttribute");
                sb.append(".");
                sb.append("folder_id");
                sb.append("=");
                sb.append("Folder");
                sb.append(".");
                sb.append("_id");

                sb.append("  AND ");
                sb.append("FolderAttribute");
                sb.append(".");
                sb.append("name");
                sb.append("=");
                sb.append("'");
                sb.append("NumTimesFiled");
                sb.append("'");

                sb.append("  AND ");
                sb.append("FolderAttribute");
                sb.append(".");
                sb.append("folder_id");
                sb.append("!=");
                sb.append("smi");
                sb.append(".");
                sb.append("folder_id");
                sb.append(" AND ");
                sb.append("FolderAttribute");
                sb.append(".");
                sb.append("account_id");
                sb.append("=");
                sb.append("smi");
                sb.append(".");
                sb.append("account_id");
                sb.append(" AND ");
                sb.append("Folder");
                sb.append(".");
                sb.append("type");
                sb.append(" NOT IN (2,3,4)");

                sb.append(" ORDER BY ");
                sb.append("FolderAttribute");
                sb.append(".");
                sb.append("value");
                sb.append(" DESC LIMIT ");
                sb.append(limit);

                Logger2.d("MessageProvider", "Folder filing suggestion %d: %s", getSuggestionType(), sb.toString());

                cursor = db.rawQuery(sb.toString(), null);
            } catch (SQLException e1) {
                Logger2.e("MessageProvider", e1, "Folder filing suggestion: %d: SQLException - ", getSuggestionType());
            }
            return cursor;
        }

    }

    /**
     * Shared base for the four queries. It holds a fixed suggestion type that is written into the
     * result row, and runQuery returns a cursor for the caller to close, or null when there are no
     * arguments or the SQL fails.
     */
    private static abstract class SuggestionQuery {
        private int suggestionType;

        public SuggestionQuery(int suggestionType) {
            this.suggestionType = suggestionType;
        }

        public int getSuggestionType() {
            return suggestionType;
        }

        public abstract Cursor runQuery(SQLiteDatabase db, String... args);
    }

}
