package app.db;

import android.content.ContentValues;

/**
 * Row-level writes a provider performs, plus begin, mark-successful and end calls so the caller
 * can group them into one transaction.
 */
public interface DatabaseOps {
    void beginTransaction();

    void markTransactionSuccessful();

    void endTransaction();

    void replaceRow(String table, long id, ContentValues value);

    void insertRow(String table, long id, ContentValues value);

    void deleteById(String table, long id);

    void deleteRows(int match, String table, String selection, String[] selectArgs);

    void updateRows(int match, String table, ContentValues value, String selection, String[] selectArgs);
}
