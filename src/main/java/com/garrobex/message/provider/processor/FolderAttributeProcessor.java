/*
 * Stores named attributes per account and folder as an upsert. prepareInsert checks the columns
 * and drops any caller _id. insertFolderAttribute then runs INSERT OR REPLACE, taking _id from a
 * subquery on account_id, folder_id and name, so a row with the same triple is replaced under its
 * existing id. A successful insert yields a content URI with the row id and runs onInserted.
 */
package com.garrobex.message.provider.processor;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;

import app.galsarel.provider.FolderContract;
import app.common.Logger2;
import com.garrobex.message.provider.MessageProvider2;
import com.garrobex.message.provider.ProviderEntry;

import java.util.Set;

public class FolderAttributeProcessor extends MessageProcessor {

    public FolderAttributeProcessor(MessageProvider2 provider, ProviderEntry tableInfo, Uri uri, int matchCode, String defaultSelection, String[] projection) {
        super(provider, tableInfo, uri, matchCode, defaultSelection, projection);
    }

    /**
     * The three placeholders are filled from the first three bound arguments, which
     * insertFolderAttribute always puts ahead of the column values.
     */
    private String subqueryFor(ContentValues values) {
        StringBuilder sb = new StringBuilder();
        sb.append("(");
        sb.append("SELECT ");
        sb.append("_id");
        sb.append(" FROM ");
        sb.append(getTableName());
        sb.append(" WHERE ");
        sb.append("account_id");
        sb.append("=?");
        sb.append(" AND ");
        sb.append("folder_id");
        sb.append("=?");
        sb.append(" AND ");
        sb.append("name");
        sb.append("=?");
        sb.append(")");

        return sb.toString();
    }

    @Override
    public String[] getDefaultProjection() {
        return FolderContract.FolderAttributeContract.folderAttributeProjection;
    }

    private long insertFolderAttribute(SQLiteDatabase db, ContentValues values) {

        long id = -1;
        // Keeps the database open while the statement is compiled and run; the matching release is
        // in the outer finally.
        db.acquireReference();
        try {
            String table = "FolderAttribute";
            StringBuilder insertSql = new StringBuilder();
            insertSql.append("INSERT OR REPLACE INTO ");
            insertSql.append(table);
            insertSql.append('(');
            insertSql.append("_id");

            Set<String> keySet = values.keySet();
            int size = keySet.size();
            // Three leading slots hold the subquery arguments, then one slot per column in keySet
            // order, the same order in which the column names are appended. For account_id,
            // folder_id, name and value that gives 7 arguments and "INSERT OR REPLACE INTO
            // FolderAttribute(_id,<4 columns>) VALUES ((SELECT ...),?,?,?,?)".
            String[] pairs = new String[size + 3];
            pairs[0] = String.valueOf(values.get("account_id"));
            pairs[1] = String.valueOf(values.get("folder_id"));
            pairs[2] = String.valueOf(values.getAsString("name"));
            int i = 3;
            for (String key : keySet) {
                insertSql.append(",");
                insertSql.append(key);
                pairs[i] = String.valueOf(values.get(key));
                i++;
            }

            insertSql.append(')');
            insertSql.append(" VALUES (");
            insertSql.append(subqueryFor(values));
            for (i = 0; i < size; i++) {
                insertSql.append(",?");
            }

            insertSql.append(')');
            Logger2.d("MessageProvider", "FolderAttributeTableProcessor insert: %s", insertSql.toString());
            SQLiteStatement insertStatement = db.compileStatement(insertSql.toString());
            // Every argument, the ids included, is bound as text.
            insertStatement.bindAllArgsAsStrings(pairs);
            try {
                id = insertStatement.executeInsert();
            } finally {
                insertStatement.close();
            }

        } finally {
            db.releaseReference();
        }

        return id;
    }

    @Override
    public ContentValues prepareInsert(SQLiteDatabase db, ContentValues values) {

        checkColumns(values, FolderContract.FolderAttributeContract.folderAttributeValueColumns);
        values.remove("_id"); // not allowed on insert; only allows upsert
        return super.prepareInsert(db, values);
    }

    @Override
    public Uri insert(SQLiteDatabase db, ContentValues values) {
        Uri newUri = null;
        ContentValues legacyValues = prepareInsert(db, values);

        // With no values left after preparation, nothing is written and the result is null.
        if (values.size() <= 0) {
            return null;
        }

        String tableName = getTableName();

        Logger2.dump("MessageProvider", values, "pimInsert: Inserting into %s", tableName);
        long rowId = insertFolderAttribute(db, values);
        Logger2.i("MessageProvider", "pimInsert: inserted rowId %d into table %s", rowId, tableName);

        // executeInsert gives -1 on failure; then no URI is built and onInserted is skipped.
        if (rowId != -1) {
            newUri = ContentUris.withAppendedId(getContentUri(), rowId);
            onInserted(db, newUri, values, legacyValues);
        }

        return newUri;
    }
}
