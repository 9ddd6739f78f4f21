package com.garrobex.triggeredintent;

import static com.google.common.base.Preconditions.checkArgument;
import static com.google.common.base.Preconditions.checkNotNull;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Parcel;

import common.AppLogger;

import com.garrobex.triggeredintent.internal.TriggerContract;
import com.garrobex.triggeredintent.internal.TriggerProviderUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * This class simplifies using TriggeredIntents and contains several helper
 * functions needed to set and cancel TriggeredIntent objects and to convert
 * TriggeredIntent objects into rows of the TriggerProvider.
 *
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class TriggeredIntentUtility implements TriggeredIntentConstants {
    private static final String TAG = "TriggeredIntentUtility";

    /**
     * Prevent construction.
     */
    private TriggeredIntentUtility() {
    }

    /**
     * Cancels the given entities of the registered TriggeredIntents that match
     * a {@link SimpleIntent}.
     *
     * @param context {@link android.content.Context} to access storage.
     * @param simpleIntent {@link SimpleIntent} containing the action, mimetype
     *            and URI.
     * @param entities a list of Uris for the entities to cancel.
     * @return service result codes.
     */
    public static int cancel(Context context, SimpleIntent simpleIntent, List<Uri> entities) {
        // Every argument is checked before any database work, so a null or empty input throws and
        // nothing is written.
        checkNotNull(context, "context cannot be null");
        checkNotNull(simpleIntent, "routing cannot be null");
        checkNotNull(entities, "triggeredIntents cannot be null");
        checkArgument(!entities.isEmpty(), "empty list of TriggeredIntents provided");

        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
        // The entity table name qualifies the column because the selection built from this clause
        // also holds a subquery over the trigger and intent tables.
        final String WHERE_CLAUSE = "client_trigger_entities.entity_uri = ?";
        // The shared selection skips entities already in STATE_CANCELLED and limits matches to
        // triggers whose intent has this action, MIME type and exact URI.
        final String selection = TriggerProviderUtil.createEntityUpdateDeleteSelection(
                simpleIntent, WHERE_CLAUSE);
        // Each entity Uri gets its own update, bound to the single "?" in WHERE_CLAUSE, so each
        // result count is per entity.
        for (Uri entityUri : entities) {
            ops.add(ContentProviderOperation.newUpdate(
                    TriggerContract.TriggerEntity.CONTENT_URI)
                    .withValue(TriggerContract.TriggerEntity.ENTITY_TRIGGER_STATE,
                            TriggerContract.TriggerEntityState.STATE_CANCELLED)
                    .withSelection(selection, new String[] {
                        entityUri.toString()
                    })
                    .build());
        }

        ContentProviderResult[] result;
        try {
            // Any exception from the batch is reported as 4 (failure), without telling which
            // entity was reached.
            result = context.getContentResolver().applyBatch(
                    TriggerContract.AUTHORITY, ops);
        } catch (Exception e) {
            AppLogger.error(TAG, "Failed to cancel intent, caught exception:", e);
            // If we caught an exception, something went wrong we don't recover
            // from
            return 4;
        }

        if (result == null) {
            AppLogger.error(TAG, "Failed to cancel(list) intent, provider return no results.");
            return 4;
        }
        // A count of zero means the entity was unknown, already cancelled or tied to another
        // intent. One such entity gives 2, even though the other updates in the batch were already
        // applied.
        for (ContentProviderResult opResult : result) {
            if ((opResult.count == null) || (opResult.count == 0)) {
                AppLogger.error(TAG, "Failed to cancel(list) intent with service, result.count = 0");
                return 2;
            }
        }
        // 0 is returned only when every entity updated at least one row.
        return 0;
    }

    /**
     * Convert a package, class pair to a string for storage in the database.
     *
     * @param cn {@link ComponentName} to be converted.
     * @return String representation
     */
    private static String getComponentString(ComponentName cn) {
        if (cn != null) {
            // This is the "package/class" form that the INTENT_COMPONENT column expects. A null
            // component is stored as null.
            return cn.getPackageName() + '/' + cn.getClassName();
        } else {
            return null;
        }
    }

    /**
     * Converts a triggeredIntent into a list of ContentProviderOperations for
     * insertion into the database represented by the content provider.
     *
     * @param triggeredIntent to convert.
     * @return ArrayList containing the ContentProviderOperations to insert the
     *         specified {@link TriggeredIntent}.
     */
    private static ArrayList<ContentProviderOperation> intentToOps(
            TriggeredIntent triggeredIntent) {
        // The order of ops matters. Index 0 is the intent insert and index 1 is the trigger
        // insert, and later ops take their foreign keys from these positions through back
        // references.
        ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();

        // Get the intent from the triggeredIntent as we'll need it for a few
        // values
        SimpleIntent intent = triggeredIntent.getIntent();

        // Insert the Intent information into the Intent table.
        ops.add(ContentProviderOperation.newInsert(
                TriggerContract.TriggerIntent.CONTENT_URI)
                .withValue(TriggerContract.TriggerIntent.INTENT_ACTION,
                        intent.getAction())
                .withValue(TriggerContract.TriggerIntent.INTENT_MIME_TYPE,
                        intent.getType())
                .withValue(TriggerContract.TriggerIntent.INTENT_URI,
                        intent.getData().toString())
                .withValue(TriggerContract.TriggerIntent.INTENT_TYPE,
                        intent.getInvocationType())
                .withValue(TriggerContract.TriggerIntent.INTENT_COMPONENT,
                        getComponentString(intent.getComponent()))
                .build());

        // Give us a Parcel to work with.
        Parcel parcel = Parcel.obtain();
        // This stays null when there is no bundle, so TRIGGER_OPAQUE_EXTRA is then written as
        // null.
        byte[] extraRaw = null;

        // Safely extract the byte array from the bundle.
        if (triggeredIntent.getBundle() != null) {
            // Write the data.
            triggeredIntent.getBundle().writeToParcel(parcel, 0);

            // Create the byte[] that we'll commit to the database.
            extraRaw = parcel.marshall();
        }

        // Insert the Trigger information into the Trigger table
        ops.add(ContentProviderOperation.newInsert(
                TriggerContract.Trigger.CONTENT_URI)
                .withValueBackReference(TriggerContract.Trigger.TRIGGER_INTENT_ID, 0)
                .withValue(TriggerContract.Trigger.TRIGGER_TYPE,
                        triggeredIntent.getTriggeredIntentType())
                .withValue(TriggerContract.Trigger.TRIGGER_DATA,
                        triggeredIntent.getTopLevelData())
                .withValue(TriggerContract.Trigger.TRIGGER_OPAQUE_EXTRA, extraRaw)
                .build());

        // Insert the entities we're interested in into the TriggerEntity
        // table.
        parcel.recycle();
        // With no entity URIs, the batch holds only the intent and trigger inserts.
        for (Uri entity : triggeredIntent.getEntityUris()) {
            // The back reference to index 1 puts the new trigger row's id into ENTITY_TRIGGER_ID.
            ops.add(ContentProviderOperation.newInsert(
                    TriggerContract.TriggerEntity.CONTENT_URI)
                    .withValueBackReference(
                            TriggerContract.TriggerEntity.ENTITY_TRIGGER_ID, 1)
                    .withValue(TriggerContract.TriggerEntity.ENTITY_URI, entity.toString())
                    .build());
        }
        // Callers run these ops in one applyBatch, so the back-reference indexes resolve within
        // that batch.
        return ops;
    }

    /**
     * Adds {@link TriggeredIntent} to be triggered for a particular
     * application.
     *
     * @param context {@link android.content.Context} to access storage.
     * @param triggeredIntents list of {@link TriggeredIntent} objects to insert
     *            into the database.
     * @return result code indicating result of setting the TriggeredIntents.
     */
    public static int set(Context context, List<TriggeredIntent> triggeredIntents) {
        checkNotNull(context, "context cannot be null");
        checkNotNull(triggeredIntents, "triggeredIntents cannot be null");
        checkArgument(!triggeredIntents.isEmpty(), "empty list of TriggeredIntents provided");

        // The list is walked from last to first, and each item is checked and written in its own
        // batch. A null or bad-typed item throws only after the items after it in the list were
        // already stored. A failed batch likewise leaves those later items in place.
        for (int i = triggeredIntents.size() - 1; i >= 0; i--) {
            TriggeredIntent triggeredIntent = triggeredIntents.get(i);
            if (triggeredIntent == null) {
                throw new IllegalArgumentException("Null TriggeredIntent provided");
            }
            // Only trigger types 1 and 2 are accepted.
            if (triggeredIntent.getTriggeredIntentType() <= 0
                    || triggeredIntent.getTriggeredIntentType() > 2) {
                throw new IllegalArgumentException("Invalid TriggeredIntent type encountered");
            }

            // Set the CP operations
            ContentProviderResult[] result;
            try {
                // One batch per TriggeredIntent, so each intent, trigger and entity set is
                // inserted together.
                result = context.getContentResolver().applyBatch(
                        TriggerContract.AUTHORITY,
                        intentToOps(triggeredIntent));
            } catch (Exception e) {
                AppLogger.errorWithThrowable(TAG, e, "Failed to set intent, caught exception:");
                // If we caught an exception, something went wrong we don't
                // recover from
                return 4;
            }

            if (result == null) {
                AppLogger.error(TAG, "Failed to set intent, provider return no results.");
                return 4;
            }
            // Each insert must return a row Uri. A null Uri means a row was not created and gives
            // 4.
            for (ContentProviderResult opResult : result) {
                if ((opResult == null) || (opResult.uri == null)) {
                    AppLogger.error(TAG, "Failed to set intent with service, null result URI found");
                    return 4;
                }
            }
        }
        // If we got here, then all has worked correctly
        return 0;
    }

    /**
     * Cancels receipt of registered TriggeredIntents for a particular
     * application.
     *
     * @param context {@link android.content.Context} to access storage.
     * @param simpleIntent {@link SimpleIntent} containing the action, mimetype
     *            and URI (whose path may contain '*' wildcards).
     * @return service result codes.
     */
    public static int cancel(Context context, SimpleIntent simpleIntent) {
        // This cancels by flagging intents for deletion rather than deleting them, and it returns
        // 0 when something was flagged, 2 when nothing matched and 4 on an exception.
        checkNotNull(context, "context cannot be null");
        checkNotNull(simpleIntent, "simpleIntent cannot be null");
        AppLogger.info(TAG, "Requesting cancelation of all triggers for " + simpleIntent.toString());

        // Try to cancel all intents that match the given routing.
        int result;
        try {
            ContentValues values = new ContentValues();
            // The current time is non-zero, so the row no longer matches the "flag = 0" part of
            // the selection. A second cancel for the same intent therefore updates nothing and
            // returns 2.
            values.put(TriggerContract.TriggerIntent.INTENT_FLAG_FOR_DELETE, System.currentTimeMillis());
            result = context.getContentResolver().update(
                    TriggerContract.TriggerIntent.CONTENT_URI, values,
                    TriggerProviderUtil.createIntentUpdateDeleteSelection(simpleIntent), null);
        } catch (Exception e) {
            AppLogger.error(TAG, "Failed to cancel intent, caught exception:", e);
            // If we caught an exception, something went wrong we don't recover
            // from
            return 4;
        }

        // Return the result
        if (result == 0) {
            // No unflagged intent matched the action, type and URI (or URI pattern).
            AppLogger.error(TAG, "Failed to cancel intent with service, result = 0");
            return 2;
        } else {
            return 0;
        }
    }
}
