/*
 * Applies read-state changes and deletions to messages addressed directly by their own content
 * URI, with no selection, under the "mms-sms" authority. Single changes run at once and log when
 * no row was affected. The two list methods only parse each string into a delete or mark-read
 * operation for the caller to apply, and deleteMatching does nothing and returns false.
 */
package com.garrobex.pim.providers;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import logging.AppLogger;
import com.garrobex.common.content.query.ContentQuery;
import crypto.BatchOperation;
import infrastructure.receivers.BbmDataSource;

import java.util.ArrayList;
import java.util.Collection;

class TextMessageOperations implements BbmDataSource
{
    private Context context;

    TextMessageOperations( Context context) {
        this.context = context;
    }

    @Override
    public void notifyChange(Uri entityUri, boolean isRead)
    {
            // read is stored as a Boolean, and the null selection means every row the URI
            // addresses is updated.
            ContentValues values = new ContentValues(1);
            values.put("read", isRead);
            int count = context.getContentResolver().update(
                    entityUri,
                    values,
                    null,
                    null );
        if (count < 1)
            AppLogger.error("TextMessages", "Failed to update READ/UNREAD status");
    }

    @Override
    public void onUriChanged(Uri entityUri)
    {
        // Logs the same conversation message as ConversationOperations when no row was deleted.
        int count = context.getContentResolver().delete(entityUri, null, null);
        if (count < 1)
            AppLogger.error("TextMessages", "Failed to delete conversation");
    }

    @Override
    public ArrayList<BatchOperation> queryEntities(Collection<String> uris)
    {
        ArrayList<BatchOperation> operations = new ArrayList<>();
        ContentProviderOperation.Builder builder;
        for(String uriString: uris) {
            builder = ContentProviderOperation.newDelete(Uri.parse(uriString));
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
        // Reports false without touching any provider, whereas ConversationOperations returns
        // true.
        return false;
    }

    @Override
    public ArrayList<BatchOperation> queryEntitiesForAccount(Collection<String> entities)
    {
        ArrayList<BatchOperation> operations = new ArrayList<>();
        ContentProviderOperation.Builder builder;
        // One shared ContentValues marks every parsed URI read, and an empty collection gives an
        // empty list.
        ContentValues values = new ContentValues(1);
        values.put("read", true);
        for(String uriString: entities) {
            builder = ContentProviderOperation.newUpdate(Uri.parse(uriString));
            builder.withValues(values);
            operations.add(new BatchOperation(builder.build()));
        }

        return operations;
    }

    @Override
    public String getAuthority()
    {
        return "mms-sms";
    }
}
