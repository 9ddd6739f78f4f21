/*
 * Reads trigger rows through the ContentResolver and turns them into a SimpleIntent or a list of
 * entity URIs. queryAndBuildSimpleIntent queries the intent table by row id through getCursor and
 * builds the result from the first row only, using getSimpleIntentFromCursor. queryTriggerEntities
 * collects the entity_uri column of every row whose entity_trigger_id matches. Both close their
 * cursor in a finally block. Both fall back to an empty result, null or an empty list, when the
 * query returns no cursor or no rows.
 */
package com.garrobex.triggeredintent.utils;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.garrobex.triggeredintent.SimpleIntent;
import com.garrobex.triggeredintent.internal.TriggerContract;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.List;

public final class DatabaseUtils {
    private DatabaseUtils() {}

    /**
     * The caller must have moved the cursor onto a row already; this method does not move or close
     * it.
     */
    public static SimpleIntent getSimpleIntentFromCursor(Cursor cursor) {
        String intentUri = cursor.getString(cursor.getColumnIndex("intent_uri"));
        String intentMimeType = cursor.getString(cursor.getColumnIndex("intent_mime_type"));
        String intentAction = cursor.getString(cursor.getColumnIndex("intent_action"));
        String selectionFlat = cursor.getString(cursor.getColumnIndex("intent_component"));

        // A malformed flattened component makes unflattenFromString return null, so no component
        // is set on the builder.
        ComponentName selectionComp = null;
        if (selectionFlat != null)
            selectionComp = ComponentName.unflattenFromString(selectionFlat);

        SimpleIntent.Builder builder = new SimpleIntent.Builder();
        // Empty strings are treated like null, so the matching builder field stays unset.
        if (intentUri != null && !intentUri.isEmpty())
            builder.setData(Uri.parse(intentUri));

        if (intentMimeType != null && !intentMimeType.isEmpty())
            builder.setType(intentMimeType);

        if (intentAction != null && !intentAction.isEmpty())
            builder.setAction(intentAction);

        if (selectionComp != null)
            builder.setComponent(selectionComp);

        return builder.build();
    }

    /**
     * Returns the raw cursor, possibly null; the caller owns it and must close it.
     */
    private static Cursor getCursor(Context ctx, long triggerId) {
        String where = "_id = ?";
        // The id is bound as a selection argument, so "42" fills the "?" rather than being spliced
        // into the SQL text.
        String[] whereArgs = { Long.toString(triggerId) };

        ContentResolver cr = ctx.getContentResolver();
        return cr.query(TriggerContract.TriggerIntent.CONTENT_URI,
                TriggerContract.TriggerIntent.DEFAULT_PROJECTION,
                where,
                whereArgs,
                null,
                null);
    }

    public static List<Uri> queryTriggerEntities(Context ctx, long triggerId) {
        String where = "entity_trigger_id = ?";
        String[] whereArgs = { Long.toString(triggerId) };

        ContentResolver cr = ctx.getContentResolver();
        Cursor cursor = cr.query(TriggerContract.TriggerEntity.CONTENT_URI,
                TriggerContract.TriggerEntity.DEFAULT_PROJECTION,
                where,
                whereArgs,
                null);

        ArrayList<Uri> retList;
        try {
            if (cursor != null && cursor.moveToFirst()) {
                // Sizing the list from getCount avoids regrowth; for example, three matching rows
                // give a list of exactly three URIs.
                retList = new ArrayList<>(cursor.getCount());
                do {
                    String entityUri = cursor.getString(
                            cursor.getColumnIndex("entity_uri"));
                    retList.add(Uri.parse(entityUri));
                } while (cursor.moveToNext());
            } else {
                retList = new ArrayList<>();
            }
        } finally {
            if (cursor != null) cursor.close();
        }

        return retList;
    }

    public static SimpleIntent queryAndBuildSimpleIntent(Context ctx, long triggerId) {
        Preconditions.checkNotNull(ctx);

        SimpleIntent retIntent = null;

        Cursor triggerIntents = getCursor(ctx, triggerId);
        try {
            // Only the first matching row is used; any further rows are ignored.
            if (triggerIntents != null && triggerIntents.moveToFirst()) {
                retIntent = getSimpleIntentFromCursor(triggerIntents);
            }
        } finally {
            if (triggerIntents != null) triggerIntents.close();
        }

        return retIntent;
    }

}
