/*
 * Applies read-state changes and deletions to rows of MessageContract.ConversationTable.
 * notifyChange and onUriChanged act on rows whose entity_uri column equals a given URI string.
 * They run at once through the ContentResolver and log an error when no row matched. queryEntities
 * and queryEntitiesForAccount only build lists of BatchOperation for the caller to apply, and
 * deleteMatching handles two bulk actions using a selection from
 * TextMessagesService.buildPriorSelection. Each read-state write goes through buildStateValues, so
 * state and STATE_MASK are written together.
 */
package com.garrobex.pim.providers;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import logging.AppLogger;
import app.galsarel.provider.MessageContract;
import com.garrobex.common.content.query.ContentQuery;
import crypto.BatchOperation;
import infrastructure.receivers.BbmDataSource;

import java.util.ArrayList;
import java.util.Collection;

class ConversationOperations implements BbmDataSource
{
    /**
     * Used only to reach getContentResolver, which each method fetches per call.
     */
    private Context context;

    ConversationOperations( Context context) {
        this.context = context;
    }

    // Read state is 64, unread is 128; the mask 192 covers both bits.
    private static ContentValues buildStateValues(boolean isRead)
    {
        // Capacity 2 matches the two keys put below, and both are stored as Long values.
        ContentValues values = new ContentValues(2);
        values.put("state", isRead ? 64L : 128L);
        values.put("STATE_MASK", 192L);
        return values;
    }

    @Override
    public void notifyChange(Uri entityUri, boolean isRead)
    {
        // The row is matched by comparing entity_uri to entityUri.toString(), so the stored column
        // must hold exactly that string form; a count below 1 is only logged, and nothing is
        // thrown or retried.
        ContentValues values = buildStateValues(isRead);
        int count = context.getContentResolver().update(
                MessageContract.ConversationTable.CONTENT_URI,
                values,
                "entity_uri=?",
                new String[] { entityUri.toString() } );
        if (count < 1)
            AppLogger.error("TextMessages", "Failed to update conversation");
    }

    @Override
    public void onUriChanged(Uri entityUri)
    {
        // Deletes each row whose entity_uri equals the URI string; if none matched, the error is
        // logged and the call still returns normally.
        int count = context.getContentResolver().delete(
                MessageContract.ConversationTable.CONTENT_URI,
                "entity_uri=?",
                new String[] { entityUri.toString() } );
        if (count < 1)
            AppLogger.error("TextMessages", "Failed to delete conversation");
    }

    @Override
    public ArrayList<BatchOperation> queryEntities(Collection<String> uris)
    {
        // Nothing touches the provider here: each string becomes one delete on the conversation
        // table, so an empty collection yields an empty list.
        ArrayList<BatchOperation> operations = new ArrayList<>();
        ContentProviderOperation.Builder builder;
        Uri uri = MessageContract.ConversationTable.CONTENT_URI;
        String[] selectionArgs = new String[1];
        for(String uriString: uris) {
            builder = ContentProviderOperation.newDelete(uri);
            // A null element throws NullPointerException at this toString call.
            selectionArgs[0] = uriString.toString();
            builder.withSelection(
                    "entity_uri=?",
                    selectionArgs);
            operations.add(new BatchOperation(builder.build()));
        }

        return operations;
    }

    @Override
    public boolean deleteMatching(
            String action,
            ContentQuery query,
            long deleteUpTimeStamp )
    {
        Uri conversationUri = MessageContract.ConversationTable.CONTENT_URI;
        // The same selection serves both actions below, and query.getSelectionArgs() is passed
        // unchanged as its args in both branches.
        String conversationSelection = TextMessagesService.buildPriorSelection(
                action,
                conversationUri,
                query.getSelection(),
                deleteUpTimeStamp );

        // TextUtils.equals is null-safe, so a null action falls through to the warning branch
        // rather than throwing.
        if (TextUtils.equals(
                action,
                "com.garrobex.intent.action.PIM_ITEM_ACTION_DELETE_PRIOR" ))
        {
            int count = context.getContentResolver().delete(
                    conversationUri,
                    conversationSelection,
                    query.getSelectionArgs() );
            AppLogger.info("TextMessages", "Deleted %d conversation items", count);
        }
        else if (TextUtils.equals(
                action,
                "com.garrobex.intent.action.PIM_MESSAGE_ACTION_MARK_PRIOR_READ" ))
        {
            // Writes the read state together with the mask, the same values
            // queryEntitiesForAccount attaches to its updates.
            ContentValues values = buildStateValues(true);
            int count = context.getContentResolver().update(
                    conversationUri,
                    values,
                    conversationSelection,
                    query.getSelectionArgs() );
            AppLogger.info(
                    "TextMessages",
                    "Marked read %d conversation items",
                    count);
        }
        else
        {
            AppLogger.warn("TextMessages", "Unrecognized conversation command - "+action);
        }
        // True is returned on all three branches, including an unrecognized action or a zero
        // count, so the result does not report whether rows changed.
        return true;
    }

    @Override
    public ArrayList<BatchOperation> queryEntitiesForAccount(Collection<String> entities)
    {
        ArrayList<BatchOperation> operations = new ArrayList<>();
        ContentProviderOperation.Builder builder;
        Uri uri = MessageContract.ConversationTable.CONTENT_URI;
        String[] selectionArgs = new String[1];
        // Built once and attached to every update, each of which targets one entity_uri and marks
        // it read.
        ContentValues values = buildStateValues(true);
        for(String uriString: entities) {
            builder = ContentProviderOperation.newUpdate(uri);
            selectionArgs[0] = uriString.toString();
            builder.withSelection(
                    "entity_uri=?",
                    selectionArgs);
            builder.withValues(values);
            operations.add(new BatchOperation(builder.build()));
        }

        return operations;
    }

    @Override
    public String getAuthority()
    {
        return MessageContract.AUTHORITY;
    }
}
