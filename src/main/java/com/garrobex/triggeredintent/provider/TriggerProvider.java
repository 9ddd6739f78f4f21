/*
 * Stores client intents, triggers that point at an intent, and entities that point at a trigger in
 * one SQLite database, and dispatches every URI through URI_MATCHER to the matching table. Inserts
 * of intents and triggers first look for an identical row and reuse its id, so repeating an insert
 * returns the same URI. Inserts that yield a URI and updates that change rows notify observers of
 * the request URI and start TriggerService with code 0 (insert) or 1 (update). Inside applyBatch
 * the per-thread mOperation merges these codes so the service is started once, after the batch.
 * URIs carrying a from_service query parameter never start the service.
 */
package com.garrobex.triggeredintent.provider;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import app.common.Logger2;

import com.garrobex.pimbase.provider.PimContentProvider;
import com.garrobex.triggeredintent.internal.TriggerContract;
import com.garrobex.triggeredintent.service.TriggerService;

import store.BodyFileStore;

import java.util.ArrayList;

/**
 * Provides access to a database of triggers, trigger entities and client intents.
 */
public class TriggerProvider extends PimContentProvider {
    private static final String TAG = "TriggerProvider";
    private static final String DATABASE_NAME = "TriggerService.db";

    /**
     * Tables joining the entities with their triggers and client intents.
     */
    private static final String SQL_ENTITIES_BY_TRIGGER_TABLES =
                    "client_trigger_entities INNER JOIN client_triggers ON client_trigger_entities.entity_trigger_id = client_triggers._id INNER JOIN client_intents ON client_triggers.trigger_intent_id = client_intents._id";

    /**
     * FROM clause joining the entities with their triggers and client intents.
     */
    private static final String SQL_ENTITIES_BY_TRIGGER_TABLE_SELECTION =
                    " FROM " + SQL_ENTITIES_BY_TRIGGER_TABLES;
    /**
     * Matches action, MIME type, URI, type and delete flag; getIntentId always binds "0" for the
     * flag, so rows flagged for delete are never reused.
     */
    private static final String SQL_LOOKUP_INTENT =
                    "SELECT _id FROM client_intents WHERE intent_action =  ? AND intent_mime_type = ? AND intent_uri = ? AND intent_type = ? AND intent_flag_for_delete = ? ";

    /**
     * The opaque extra is compared as the text that quote() produces, against a string built by
     * quoteBlob, so a blob never has to be bound. Bound numbers still match the INTEGER columns
     * because SQLite applies the column's numeric affinity to bound text.
     */
    private static final String SQL_LOOKUP_TRIGGER =
                    "SELECT _id FROM client_triggers WHERE trigger_intent_id =  ? AND trigger_type = ? AND trigger_data = ? AND quote(trigger_opaque_extra) = ?";

    /**
     * Match codes returned by URI_MATCHER; getType and the pim* methods branch on them.
     */
    private static final int TRIGGER = 0;
    private static final int TRIGGER_ID = 1;
    private static final int TRIGGER_ENTITY = 2;
    private static final int TRIGGER_INTENT = 3;
    private static final int ENTITIES_BY_TRIGGER = 4;
    private static final int TRIGGER_INTENT_ID = 5;

    private static final UriMatcher URI_MATCHER;

    /*
     * A thread-local variable that keeps track of which operation is being performed in a batch.
     * null outside of a batch, -1 inside a batch before any insert or update.
     */
    private final ThreadLocal<Integer> mOperation = new ThreadLocal<Integer>();

    /**
     * Null until initializeDatabaseHelpers runs and again after pimShutdown. getReadableDatabase
     * and getWritableDatabase dereference it without a check.
     */
    private SQLiteOpenHelper mDatabaseHelper = null;

    static {
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        // '#' matches one numeric segment, so trigger/42 gives TRIGGER_ID, and the id is read back
        // as path segment 1.
        URI_MATCHER.addURI("com.garrobex.triggeredintent", "trigger/#", TRIGGER_ID);
        URI_MATCHER.addURI("com.garrobex.triggeredintent", "trigger", TRIGGER);
        URI_MATCHER.addURI("com.garrobex.triggeredintent", "entities", TRIGGER_ENTITY);
        URI_MATCHER.addURI("com.garrobex.triggeredintent", "clientintent", TRIGGER_INTENT);
        // Registered separately from "entities", so entities/trigger selects the three-table join
        // instead of the plain entity table.
        URI_MATCHER.addURI("com.garrobex.triggeredintent", "entities/trigger",
                ENTITIES_BY_TRIGGER);
        URI_MATCHER.addURI("com.garrobex.triggeredintent", "clientintent/#", TRIGGER_INTENT_ID);
    }

    /**
     * Create a SQL SELECT statement in the following format "SELECT " combined with columns
     * in projection, the optional "from" from above
     * and the user arguments userSelection and userSortOrder.
     *
     * @param from Optional from statement, usually one or more INNER JOINs. Can be null.
     * @param projection A list of columns in table to return
     * @param userSelection User-defined SQL WHERE clause. Can be null.
     * @param userSortOrder User-defined SQL ORDER clause. Cab be null.
     * @return Returns a SQL SELECT query statement.
     */
    private String createSelectStatement(String from, String[] projection, String userSelection, String userSortOrder) {
        StringBuilder queryBuilder = new StringBuilder();
        queryBuilder.append("SELECT ");
        queryBuilder.append(TextUtils.join(", ", projection));
        // from is appended without a separator, so it has to begin with a space, as
        // SQL_ENTITIES_BY_TRIGGER_TABLE_SELECTION does. For example, projection {"_id",
        // "entity_uri"} with selection "x=1" gives "SELECT _id, entity_uri FROM ... WHERE x=1".
        queryBuilder.append(from);

        if (!TextUtils.isEmpty(userSelection)) {
            queryBuilder.append(" WHERE ");
            queryBuilder.append(userSelection);
        }

        if (!TextUtils.isEmpty(userSortOrder)) {
            queryBuilder.append(" ORDER BY ");
            queryBuilder.append(userSortOrder);
        }

        return queryBuilder.toString();
    }

    /**
     * Returns the _id of an intent equal on action, MIME type, URI and type that is not flagged
     * for delete, and inserts values only when none exists. The "" and 0 defaults apply only to
     * the lookup; the insert stores values unchanged.
     */
    private long getIntentId(ContentValues values, SQLiteDatabase db) {
        String action = getKeyAsString(values, "intent_action", "");
        String type = getKeyAsString(values, "intent_mime_type", "");
        String uri = getKeyAsString(values, "intent_uri", "");
        int intentType = getKeyAsInteger(values, "intent_type", 0);

        Logger2.d(TAG, "getIntentId(): action=%s mime=%s uri=%s type=%d", action, type, uri, intentType);

        long result;

        try {
            // longForQuery throws SQLiteDoneException when no row matches. That case becomes 0,
            // which AUTOINCREMENT never assigns as a row id.
            result = DatabaseUtils.longForQuery(db, SQL_LOOKUP_INTENT, new String[] {
                    action, type, uri, Integer.toString(intentType),
                    "0"
            });
        } catch (SQLiteDoneException e) {
            Logger2.d(TAG, "Intent not found");
            result = 0;
        }

        if (result == 0) {
            Logger2.d(TAG, "Attempting to insert intent into DB");
            // Failures throw instead of returning -1. For example, an intent that matches an
            // existing row on action, URI, MIME type and delete flag but has a different
            // intent_type misses the lookup and then hits the table's UNIQUE ... ON CONFLICT ABORT
            // constraint.
            result = db.insertOrThrow("client_intents", "foo", values);
        }

        return result;
    }

    private byte[] getKeyAsByteArray(ContentValues values, String key, byte[] defaultValue) {
        // Unlike the other helpers, this tests containsKey, so a key stored with a null value
        // returns null rather than defaultValue.
        if (values.containsKey(key)) {
            return values.getAsByteArray(key);
        } else {
            return defaultValue;
        }
    }

    private int getKeyAsInteger(ContentValues values, String key, int defaultValue) {
        // getAsInteger returns null when the key is absent, which selects defaultValue.
        Integer value = values.getAsInteger(key);
        return (value != null) ? value : defaultValue;
    }

    private long getKeyAsLong(ContentValues values, String key, long defaultValue) {
        Long value = values.getAsLong(key);
        return (value != null) ? value : defaultValue;
    }

    private String getKeyAsString(ContentValues values, String key, String defaultValue) {
        String value = values.getAsString(key);
        return (value != null) ? value : defaultValue;
    }

    /**
     * Renders bytes the way SQL quote() renders a blob, or "NULL" for null.
     */
    private static String quoteBlob(byte[] bytes) {
        // Gives the same text that quote() returns for a NULL column, so a null extra matches a
        // stored NULL.
        if (bytes == null) {
            return "NULL";
        }
        // Builds an X'...' hex blob literal so the value can be compared as plain text with
        // quote(trigger_opaque_extra).
        StringBuilder builder = new StringBuilder("X'");
        BodyFileStore.appendHex(builder, bytes);
        builder.append('\'');
        return builder.toString();
    }

    /**
     * Returns the _id of a trigger with the same intent id, type, data and opaque extra, or
     * inserts values when none matches. The lookup defaults are 0, 0, "" and an empty array; a key
     * stored with a null extra is looked up as NULL.
     */
    private long getTriggerId(ContentValues values, SQLiteDatabase db) {
        long intentId = getKeyAsLong(values, "trigger_intent_id", 0L);
        int triggerType = getKeyAsInteger(values, "trigger_type", 0);
        String triggerData = getKeyAsString(values, "trigger_data", "");
        byte[] opaqueExtra = getKeyAsByteArray(values, "trigger_opaque_extra", new byte[] {
                }
        );

        long result;

        try {
            result = DatabaseUtils.longForQuery(db, SQL_LOOKUP_TRIGGER, new String[] {
                    Long.toString(intentId),
                    Integer.toString(triggerType),
                    triggerData,
                    quoteBlob(opaqueExtra)
            });
        } catch (SQLiteDoneException e) {
            Logger2.d(TAG, "trigger does not exist");
            result = 0;
        }

        // insert returns -1 on failure instead of throwing; pimInsert then gives no row URI.
        if (result == 0) {
            result = db.insert("client_triggers", "foo", values);
        }

        return result;
    }

    private void notify(Uri uri) {
        // Passes no observer to skip, so every observer registered for uri is told.
        getContext().getContentResolver().notifyChange(uri, null);
    }

    private Uri peekBatchUri(ArrayList<ContentProviderOperation> operations) {
        // The first operation's URI stands for the whole batch. An empty batch gives null, and
        // applyBatch then starts nothing.
        if (!operations.isEmpty()) {
            return operations.get(0).getUri();
        } else {
            return null;
        }
    }

    /**
     * Use an Integer to indicate the type of operation: INSERT, UPDATE etc.
     * The value of mOperation is shown as follows:
     *
     * null (no batch is active, the service is started right away).
     * -1 (inside a batch, no insert or update recorded yet).
     * 2 (operations of different types were recorded in this batch).
     *
     * If it is a series of operations of same type, it becomes the type.
     *
     * @param operation The type of operation requested: 0 (insert) or 1 (update).
     * @param uri Where the operation's being performed.
     */
    private void startTriggerServiceIfNeeded(int operation, Uri uri) {
        // Traces: outside a batch (null) the service starts at once. In a batch, insert then
        // update goes -1 to 0 to 2. Insert then insert stays at 0. Once the value reaches 2, it
        // stays there.
        Integer current = mOperation.get();
        if (current == null) {
            startTriggerService(operation, uri);
        } else if (current != 2) {
            if (current == -1) {
                mOperation.set(operation);
            } else if (current != operation) {
                mOperation.set(2);
            }
        }
    }

    /**
     * The Trigger Service should not be called back by itself if it adds a new trigger to the DB.
     * Add "from_service" to the URI to avoid this.
     *
     * @param operation The type of operation performed.
     * @param uri Where the operation's being performed.
     */
    private void startTriggerService(int operation, Uri uri) {
        // Any from_service value, even an empty one, is non-null and suppresses the start.
        if (uri.getQueryParameter("from_service") == null) {
            TriggerService.startServiceForProviderOperation(getContext(), operation);
        }
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        getWritableDatabase();

        try {
            // Puts this thread in batch mode, so inserts and updates run by super.applyBatch
            // record their code instead of each starting the service.
            mOperation.set(-1);
            return super.applyBatch(operations);
        } finally {
            // Runs even when super.applyBatch throws. If no insert or update recorded a code, the
            // value passed on is still -1.
            Uri uri = peekBatchUri(operations);
            if (uri != null) {
                startTriggerService(mOperation.get(), uri);
            }

            // Clears the batch state so later single calls on this binder thread see null and
            // start the service immediately.
            mOperation.remove();
        }
    }

    @Override
    protected void closeAllDatabases() {
        // pimShutdown sets the helper to null, so close is skipped after shutdown.
        if (null != mDatabaseHelper) {
            mDatabaseHelper.close();
        }
    }

    @Override
    protected SQLiteOpenHelper[] getDatabaseHelpers(boolean upgrade) {
        SQLiteOpenHelper[] databaseHelpers = new SQLiteOpenHelper[] {
                mDatabaseHelper
        };
        return databaseHelpers;
    }

    @Override
    protected SQLiteDatabase getReadableDatabase() {
        // Requires initializeDatabaseHelpers to have set mDatabaseHelper.
        return mDatabaseHelper.getReadableDatabase();
    }

    @Override
    public String getType(Uri uri) {
        // Only TRIGGER, TRIGGER_ENTITY and TRIGGER_INTENT have a MIME type. Id URIs, the join URI
        // and unmatched URIs return null.
        if (uri != null) {
            int match = URI_MATCHER.match(uri);
            if (match == TRIGGER) {
                return "vnd.android.cursor.item/triggered_intent";
            } else if (match == TRIGGER_ENTITY) {
                return "vnd.android.cursor.item/triggered_intent_entity";
            } else if (match == TRIGGER_INTENT) {
                return "vnd.android.cursor.item/triggered_client_intent";
            }
        }
        return null;
    }

    @Override
    protected SQLiteDatabase getWritableDatabase() {
        return mDatabaseHelper.getWritableDatabase();
    }

    @Override
    protected void initializeDatabaseHelpers() {
        if (null == mDatabaseHelper) {
            // The helper is a process-wide singleton, so DATABASE_NAME only matters on the first
            // call in the process.
            mDatabaseHelper = TriggerProviderDBHelper.getInstance(getContext(), DATABASE_NAME);
        }
    }

    @Override
    protected boolean pimOnCreate() {
        return true;
    }

    @Override
    protected Bundle pimCall(String method, String arg, Bundle extras) {
        return null;
    }

    @Override
    protected int pimDelete(Uri uri, String selection, String[] selectionArgs) {
        // Only four codes delete anything; other URIs return 0 without notifying. Deleting an
        // intent or trigger also removes its dependent rows through ON DELETE CASCADE, once onOpen
        // has enabled foreign keys.
        int count = 0;

        if (uri != null) {
            SQLiteDatabase database = getWritableDatabase();
            int match = URI_MATCHER.match(uri);
            if (match == TRIGGER) {
                count = database.delete("client_triggers", selection, selectionArgs);
            } else if (match == TRIGGER_ENTITY) {
                count = database.delete("client_trigger_entities", selection, selectionArgs);
            } else if (match == TRIGGER_ID) {
                // Path segment 1 is the numeric id in trigger/42, combined by whereWithId with the
                // caller's selection.
                String whereWithId = PimContentProvider.whereWithId(uri.getPathSegments().get(1), selection);
                count = database.delete("client_triggers", whereWithId, selectionArgs);
            } else if (match == TRIGGER_INTENT) {
                count = database.delete("client_intents", selection, selectionArgs);
            }

            // Deletes notify observers but never start the trigger service.
            if (count > 0) {
                notify(uri);
            }
        }

        return count;
    }

    @Override
    protected Uri pimInsert(Uri uri, ContentValues values) {
        Uri result = null;

        if (uri != null) {
            long id;
            SQLiteDatabase database = getWritableDatabase();

            int match = URI_MATCHER.match(uri);
            if (match == TRIGGER) {
                // getTriggerId returns -1 when insert fails, so only a positive id produces a URI.
                id = getTriggerId(values, database);
                if (id > 0) {
                    result = TriggerContract.Trigger.CONTENT_URI.buildUpon().appendPath(Long.toString(id)).build();
                }
            } else if (match == TRIGGER_ENTITY) {
                // The id is used without a check, so a row that is not inserted, such as a
                // duplicate (entity_trigger_id, entity_uri) pair dropped by ON CONFLICT IGNORE,
                // still yields a URI and a notification.
                id = database.insert("client_trigger_entities", "foo", values);
                result = TriggerContract.TriggerEntity.CONTENT_URI.buildUpon().appendPath(Long.toString(id)).build();
            } else if (match == TRIGGER_INTENT) {
                // Returns an existing or newly inserted intent id; insert failures propagate as
                // exceptions.
                id = getIntentId(values, database);
                result = TriggerContract.TriggerIntent.CONTENT_URI.buildUpon().appendPath(Long.toString(id)).build();
            }

            // Observers of the request URI are notified, not observers of the new row's URI.
            if (result != null) {
                notify(uri);
                startTriggerServiceIfNeeded(0, uri);
            }
        }

        return result;
    }

    @Override
    protected void pimShutdown() {
        closeAllDatabases();
        // A later initializeDatabaseHelpers call gets the same singleton back from getInstance.
        mDatabaseHelper = null;
    }

    @Override
    protected Cursor pimQuery(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor result = null;

        if (uri != null) {
            SQLiteDatabase database = getReadableDatabase();

            int match = URI_MATCHER.match(uri);
            if (match == TRIGGER) {
                result = database.query("client_triggers", projection, selection,
                        selectionArgs, null, null, sortOrder);
            } else if (match == TRIGGER_ID) {
                String whereWithId = PimContentProvider.whereWithId(uri.getPathSegments().get(1), selection);
                result = database.query("client_triggers", projection, whereWithId,
                        selectionArgs, null, null, sortOrder);
            } else if (match == TRIGGER_ENTITY) {
                result = database.query("client_trigger_entities", projection, selection,
                        selectionArgs, null, null, sortOrder);
            } else if (match == TRIGGER_INTENT) {
                result = database.query("client_intents", projection, selection,
                        selectionArgs, null, null, sortOrder);
            } else if (match == ENTITIES_BY_TRIGGER) {
                // The joined tables make each entity row carry its trigger and intent columns.
                SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
                queryBuilder.setTables(SQL_ENTITIES_BY_TRIGGER_TABLES);
                // Strict mode makes SQLiteQueryBuilder check the caller's selection before running
                // the join.
                queryBuilder.setStrict(true);
                result = queryBuilder.query(database, projection, selection, selectionArgs, null, null,
                        sortOrder);
            } else if (match == TRIGGER_INTENT_ID) {
                // triggerId holds path segment 1 of clientintent/#, and it is matched against
                // client_intents.
                String triggerId = uri.getPathSegments().get(1);
                String whereWithId = PimContentProvider.whereWithId(triggerId, selection);
                result = database.query("client_intents", projection,
                        whereWithId, selectionArgs, null, null, sortOrder);
            }

            if (result != null) {
                // Ties the cursor to the request URI, so notify calls from writes to that URI
                // reach it.
                result.setNotificationUri(getContext().getContentResolver(), uri);
            }
        }

        return result;
    }

    @Override
    protected int pimUpdate(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Only four codes update anything; other URIs return 0.
        int count = 0;

        if (uri != null) {
            SQLiteDatabase database = getWritableDatabase();
            int match = URI_MATCHER.match(uri);
            if (match == TRIGGER) {
                count = database.update("client_triggers", values, selection, selectionArgs);
            } else if (match == TRIGGER_ENTITY) {
                count = database.update("client_trigger_entities", values, selection, selectionArgs);
            } else if (match == TRIGGER_ID) {
                String whereWithId = PimContentProvider.whereWithId(uri.getPathSegments().get(1), selection);
                count = database.update("client_triggers", values, whereWithId, selectionArgs);
            } else if (match == TRIGGER_INTENT) {
                count = database.update("client_intents", values, selection, selectionArgs);
            }

            if (count > 0) {
                notify(uri);
                // Code 1 marks an update; a batch that mixes it with inserts ends up as 2.
                startTriggerServiceIfNeeded(1, uri);
            }
        }

        return count;
    }

}
