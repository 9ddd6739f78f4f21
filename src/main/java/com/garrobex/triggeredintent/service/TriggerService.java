package com.garrobex.triggeredintent.service;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Parcel;
import android.os.PersistableBundle;
import android.util.LongSparseArray;
import android.util.SparseArray;

import app.common.Logger2;
import app.common.NotificationHelper;

import com.garrobex.pimbase.service.PimIntentServiceBase;
import com.garrobex.triggeredintent.SimpleIntent;
import com.garrobex.triggeredintent.TemporalTriggerHandler;
import com.garrobex.triggeredintent.internal.TriggerContract;
import com.garrobex.triggeredintent.utils.DatabaseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The TriggerService implements the core logic for scheduling and cancelling
 * Triggered Intents as well as providing a dispatch service that will cause intents to be broadcast
 * when their conditions are satisfied.
 * <p>
 * The logic for scheduling and cancelling is implemented here, this class manages the state
 * transitions on the client_triggers client_trigger_entities and client_intents tables in the
 * triggers database, but the  details of attribute change detection is delegated to the various
 * TriggerHandler instances registered with the service.
 * <p>
 * Broadcasts received by BaseTriggerBroadcastReceiver are forwarded to this service, which
 * performs different actions depending on whether the broadcast is an explicit trigger broadcast,
 * or an arbitrary intent that has been received externally.
 * <p>
 * In the case of explicit trigger broadcasts, the service attempts to dispatch the broadcast
 * directly to its handler, in the case of arbitrary broadcasts, the service forwards the intent to
 * all available handlers.
 */
@TargetApi(Build.VERSION_CODES.O)
public class TriggerService extends PimIntentServiceBase {
    private static final String TAG = TriggerService.class.getSimpleName();
    /**
     * Extra key whose presence marks an explicit trigger broadcast. Its int value picks the single
     * handler in onHandleIntentImpl.
     */
    private static final String CLIENT_INTENT_EXTRA_TRIGGER_TYPE = "trigger_type";
    //Service operation constants
    public static final int SERVICE_OP_ADD = 0;
    public static final int SERVICE_OP_UPD = 1;
    /**
     * Only ADD and UPD are matched by value. RECONCILE, or any other value including the -1 used
     * when the extra is missing, runs handleFullReconcile.
     */
    public static final int SERVICE_OP_RECONCILE = 2;

    // Intent extra and action used for content provider operations
    private static final String INTENT_EXTRA_SERVICE_CP_OPERATION = "com.garrobex.triggeredintent.service.operation";
    private static final String INTENT_ACTION_SERVICE_CP_START = "com.garrobex.triggeredintent.service.action.SERVICE_PROVIDER_START";

    /**
     * Activated triggers (trigger_state 1, as set by sendNewTrigger) are cancelled when their
     * entity is in state 2, or when their client intent is flagged for delete and the entity is
     * not in state 1.
     */
    private static final String CANCELLED_ENTITIES_SELECTION =
            "(client_trigger_entities.entity_trigger_state = 2 OR (client_intents.intent_flag_for_delete > 0 "
                    + " AND client_trigger_entities.entity_trigger_state <> 1)) AND client_triggers.trigger_state = 1";

    /**
     * These rows are deleted during cleanup without any handler being called: state 2 entities of
     * triggers never activated, any state 1 entity, and flagged intents whose trigger was never
     * activated.
     */
    private static final String NOTIFIED_ENTITIES_SELECTION =
            "(client_trigger_entities.entity_trigger_state = 2 AND client_triggers.trigger_state = 0)"
                    + " OR client_trigger_entities.entity_trigger_state = 1"
                    + " OR (client_intents.intent_flag_for_delete > 0 AND client_triggers.trigger_state = 0)";

    /**
     * Only rows matching all three conditions go to handleNewTrigger. Flagged intents or entities
     * in other states are never scheduled.
     */
    private static final String NASCENT_TRIGGERS_SELECTION =
            "client_triggers.trigger_state = 0 AND client_intents.intent_flag_for_delete = 0 "
                    + " AND client_trigger_entities.entity_trigger_state = 0";

    /**
     * Every provider URI this service writes through carries from_service=1.
     */
    public static final String QUERY_PARAM_IS_FROM_SERVICE = "from_service";

    private static final Uri ENTITY_FROM_SERVICE_URI = TriggerContract.TriggerEntity.CONTENT_URI.buildUpon()
            .appendQueryParameter(QUERY_PARAM_IS_FROM_SERVICE, "1").build();

    private static final Uri TRIGGER_FROM_SERVICE_URI = TriggerContract.Trigger.CONTENT_URI.buildUpon()
            .appendQueryParameter(QUERY_PARAM_IS_FROM_SERVICE, "1").build();

    private static final Uri INTENT_FROM_SERVICE_URI = TriggerContract.TriggerIntent.CONTENT_URI.buildUpon()
            .appendQueryParameter(QUERY_PARAM_IS_FROM_SERVICE, "1").build();

    /**
     * Deletes triggers left with no entity rows. It runs after the entity deletes in the same
     * batch, so triggers emptied in this pass go too.
     */
    private static final String TRIGGERS_WITH_NO_ENTITIES_SELECTION =
            " NOT EXISTS (SELECT client_triggers._id FROM client_trigger_entities"
                    + " WHERE client_triggers._id = client_trigger_entities.entity_trigger_id)";

    /**
     * Must come after the trigger delete, so intents whose last trigger was just removed are
     * caught.
     */
    private static final String INTENTS_WITH_NO_TRIGGERS_SELECTION =
            " NOT EXISTS (SELECT client_intents._id FROM client_triggers"
                    + " WHERE client_intents._id = client_triggers.trigger_intent_id)";

    /**
     * TriggerData.restore and updateTriggers read _id, entity_uri, trigger_type, trigger_data and
     * trigger_opaque_extra from these rows by name.
     */
    private static final String[] ENTITIES_TRIGGER_PROJECTION = new String[]{
            "client_triggers._id",
            "trigger_type",
            "trigger_data",
            "trigger_opaque_extra",
            "entity_uri",
            "intent_action",
            "intent_mime_type",
            "intent_uri",
            "intent_type",
            "intent_component"
    };
    /**
     * Rows from this path can be filtered on client_triggers, client_trigger_entities and
     * client_intents columns together. One trigger can appear once per entity.
     */
    private static final Uri ENTITIES_BY_TRIGGER =
            TriggerContract.TriggerEntity.CONTENT_URI.buildUpon().appendPath("trigger").build();

    /**
     * Used to dispatch calls to handlers depending on trigger type, as well as
     * sending the appropriate responses to the calling Event Provider.
     */
    public interface TriggerHandler {
        /**
         * Called when there has been a request to activate an entity that has not yet been seen
         * by this TriggeredIntent application.
         *
         * @param entities The list of entity URIs that need to be activated in one atomic operation
         * @param extraBundle a bundle that contains special command strings for the given type of triggered intent
         */
        int handleNewTrigger(Context context, SimpleIntent clientIntent, List<Uri> entities, PersistableBundle extraBundle);

        /**
         * Called when there has been a request to stop estabilishing this TriggeredIntent trigger any
         * further.
         *
         * @param extraBundle a bundle that contains special command strings for the given type of triggered intent
         */
        int handleCancelTrigger(Context context, SimpleIntent clientIntent, List<Uri> entities, PersistableBundle extraBundle);

        /**
         * Handles an intent received by the service for this handler.
         */
        int handleIntent(Context context, Intent intent);

        /**
         * Releases the handler's resources when the service is destroyed.
         */
        void cleanup();
    }

    /**
     * Filled lazily by getHandler. Only handlers created here get cleanup() in onDestroy.
     */
    private SparseArray<TriggerHandler> mTriggers = new SparseArray<>();

    public TriggerService() {
        super(TriggerService.class);
    }

    /**
     * Dispatches an Intent to all Trigger handlers.  This is used when the incoming Intent is
     * NOT directed specifically to one handler.
     *
     * @param intentToDispatch Intent to dispatch to all registered handlers.
     */
    private void broadcastToAllTriggers(Intent intentToDispatch) {
        Logger2.debug(TAG, "Intent received for ALL triggers, broadcasting");
        // Probes trigger types 1 to 2 inclusive. A type without a handler is logged and skipped,
        // and the others still receive the intent.
        for (int i = 1; i <= 2; i++) {
            TriggerHandler handler = getHandler(i);
            if (null != handler) {
                handler.handleIntent(getApplicationContext(), intentToDispatch);
            } else {
                Logger2.error(TAG, "Failed to broadcast trigger of type " + i);
            }
        }
    }

    /**
     * Constructs a TriggeredIntent Broadcast Intent targeted at TriggerBroadcastReceiver for use by
     * Handlers to register for callbacks when a given trigger type is fired.
     *
     * @param type Integer identifying the type of TriggeredIntent.
     * @return Intent structure correctly configured to request broadcasts for the given trigger
     * type.
     */
    public static Intent createTriggerServiceBroadcast(int type) {
        Intent intent = new Intent();
        // The explicit component delivers the broadcast to TriggerBroadcastReceiver. It forwards
        // the broadcast to this service with the trigger_type extra intact, so only one handler
        // sees it.
        intent.setComponent(new ComponentName("com.garrobex.infrastructure", TriggerBroadcastReceiver.class.getName()));
        intent.putExtra(CLIENT_INTENT_EXTRA_TRIGGER_TYPE, type);
        return intent;
    }

    /**
     * Queries the entities that have been notified, or whose triggers are still nascent but
     * scheduled or flagged for delete, and returns their trigger id and entity URI.
     *
     * @return Cursor|null The Cursor of entities to delete.
     */
    private Cursor findEntitiesToDelete() {

        String selection = NOTIFIED_ENTITIES_SELECTION;

        // May return null. Callers check for null and close the cursor.
        Cursor cursor = getContentResolver().query(
                ENTITIES_BY_TRIGGER,
                new String[]{"client_triggers._id", "entity_uri"},
                selection,
                null,
                null);


        Logger2.debug(TAG, "Identified " + Integer.toString((cursor != null) ? cursor.getCount() : 0) + " entities for delete");

        return cursor;
    }

    /**
     * This query retrieves all activated triggers and entities that meet the cancellation criteria.
     * Client intents that may have lost all their dependent triggers are deleted in a separate
     * operation.
     *
     * @return Cursor|null The Cursor of triggers to cancel.
     */
    private Cursor findTriggersToCancel() {

        String selection = CANCELLED_ENTITIES_SELECTION;

        Cursor cursor = getContentResolver().query(
                ENTITIES_BY_TRIGGER,
                ENTITIES_TRIGGER_PROJECTION,
                selection,
                null,
                null);

        return cursor;
    }

    /**
     * The function to find Nascent Trigger Entity Rows in the Provider and return them in a cursor.
     * <p>
     * This should ONLY return trigger rows that have not been deleted or cancelled.
     *
     * @return A cursor of nascent entity rows, or null if the query failed.
     */
    private Cursor findTriggersToSchedule() {
        String selection = NASCENT_TRIGGERS_SELECTION;

        Cursor cursor = getContentResolver().query(
                ENTITIES_BY_TRIGGER,
                ENTITIES_TRIGGER_PROJECTION,
                selection,
                null,
                null);

        return cursor;
    }

    /***
     * By convention this function will always return null if the looked up id is not supported
     *
     * @param id Identifier of the required handler
     * @return null if the id is not supported or the handler requested
     */
    private TriggerHandler getHandler(int id) {
        TriggerHandler handler;
        if (mTriggers.indexOfKey(id) >= 0) {
            //Answer the handler that is already configured
            handler = mTriggers.get(id);
        } else {
            // Generate the handler requested
            handler = null;
            // Only type 1 has a handler. Unknown ids are not cached, so they are logged again on
            // every lookup.
            switch (id) {
                case 1:
                    handler = new TemporalTriggerHandler();
                    break;
                default:
                    Logger2.error(TAG, "Unknown TriggeredIntent type: " + id);
                    break;
            }
            if (null != handler) {
                mTriggers.put(id, handler);
            }
        }
        return handler;
    }

    /**
     * Exercises the query matching the given service operation and returns the cursor result.
     *
     * @param trigger service operation
     * @return Cursor|null targeted query
     */
    private Cursor getTriggers(int trigger) {
        // A null result is treated by updateTriggers as "nothing to do".
        switch (trigger) {

            case SERVICE_OP_ADD:
                return findTriggersToSchedule();
            case SERVICE_OP_UPD:
                return findTriggersToCancel();
            default:
                Logger2.error(TAG, String.format("Operation (%d) not implemeted.", trigger));
                return null;
        }
    }

    private void handleFullReconcile() {
        // Cancel and cleanup run first and apply their own batch before scheduling queries the
        // tables. Scheduling therefore never sees entities removed in this pass.
        handleIntentOp(SERVICE_OP_UPD); // Cancel obsolete triggers and clean up.
        handleIntentOp(SERVICE_OP_ADD); // Schedule new entities.
    }

    /**
     * Handles a service operation requested by the content provider: collects the triggers
     * affected by the operation, passes them to their handlers and applies the resulting
     * database operations in one batch.
     */
    private void handleIntentOp(int intentOp) {

        ArrayList<ContentProviderOperation> ops = new ArrayList<>();

        updateTriggers(intentOp, ops); //handle new and cancelled triggers

        // Cleanup deletes are added after the cancel deletes. Within the batch, entity rows go
        // first, then orphaned triggers, then orphaned intents.
        if (intentOp == SERVICE_OP_UPD) performCleanUp(ops);

        // Apply the collected operations in one batch
        if (!ops.isEmpty()) {

            // A failed batch is only logged. Handlers already told about new or cancelled triggers
            // are not informed, and the next operation re-queries the tables.
            try {
                Logger2.debug(TAG, "Deleting " + ops.size() + " records");
                // This authority must be the one serving the TriggerContract URIs that every
                // operation in ops targets.
                getContentResolver().applyBatch("com.garrobex.triggeredintent", ops);
            } catch (Exception e) {
                Logger2.error(TAG, "Error while updating triggers!");
            }
        }
    }

    private void handlerCleanup() {
        // Only handlers that getHandler created in this instance are released.
        for (int i = 0; i < mTriggers.size(); i++)
            mTriggers.valueAt(i).cleanup();
    }

    private void performCleanUp(ArrayList<ContentProviderOperation> tasks) {
        Cursor t = findEntitiesToDelete();

        // moveToNext on a fresh cursor tests for at least one row. moveToFirst then starts the
        // walk from that row.
        if (null != t && t.moveToNext()) {
            t.moveToFirst();
            while (!t.isAfterLast()) {
                // "_id" is client_triggers._id here, so it is the trigger id, not an entity row
                // id.
                long triggerId = t.getLong(t.getColumnIndex("_id"));
                Uri entityUream = Uri.parse(t.getString(t.getColumnIndex("entity_uri")));
                // The entity row is identified by trigger id plus entity URI, because the query
                // returns no entity id.
                tasks.add(ContentProviderOperation.newDelete(ENTITY_FROM_SERVICE_URI)
                        .withSelection("entity_trigger_id = ?  AND entity_uri = ?",
                                new String[]{String.valueOf(triggerId), entityUream.toString()})
                        .build());
                t.moveToNext();
            }
        }
        if (null != t) t.close();

        tasks.add(ContentProviderOperation.newDelete(TRIGGER_FROM_SERVICE_URI)
                .withSelection(TRIGGERS_WITH_NO_ENTITIES_SELECTION, null)
                .build());

        tasks.add(ContentProviderOperation.newDelete(INTENT_FROM_SERVICE_URI)
                .withSelection(INTENTS_WITH_NO_TRIGGERS_SELECTION, null)
                .build());
    }

    private void sendCancelTrigger(ArrayList<ContentProviderOperation> tasks, TriggerData triggerData) {
        // The default non-zero code covers a missing handler. On any non-zero code the entity rows
        // stay, so the trigger still matches the cancel selection on the next UPD.
        int errCode = 4;
        TriggerHandler triggeredIntentHandler = getHandler(triggerData.mType);
        if (null != triggeredIntentHandler) {
            errCode = triggeredIntentHandler.handleCancelTrigger(this, triggerData.mIntent, triggerData.mEntities,
                    triggerData.mBundle);
            Logger2.debug(TAG, "Cancelling trigger " + triggerData.mTriggerId + " err = " + errCode);
        } else {
            Logger2.error(TAG, "Failed to cancel trigger of type " + triggerData.mType + ", err = " + errCode);
        }
        // After this delete, the trigger and intent rows are removed by the orphan deletes in
        // performCleanUp within the same batch.
        if (errCode == 0) {
            for (Uri uri : triggerData.mEntities) {
                tasks.add(ContentProviderOperation.newDelete(ENTITY_FROM_SERVICE_URI)
                        .withSelection("entity_trigger_id = ? AND entity_uri = ?",
                                new String[]{Long.toString(triggerData.mTriggerId), uri.toString()})
                        .build());
            }
        }
    }

    /**
     * Passes a new trigger to its handler and, on success, marks the trigger as activated.
     */
    private void sendNewTrigger(ArrayList<ContentProviderOperation> tasks, TriggerData triggerData) {
        // On a non-zero code the trigger keeps trigger_state 0 and is offered again on the next
        // ADD or full reconcile.
        int errCode = 4;
        TriggerHandler triggeredIntentHandler = getHandler(triggerData.mType);
        if (null != triggeredIntentHandler) {
            errCode = triggeredIntentHandler.handleNewTrigger(this, triggerData.mIntent, triggerData.mEntities,
                    triggerData.mBundle);
            Logger2.debug(TAG, "Scheduling entities " + triggerData.mEntities.toString() + " err = " + errCode);
        } else {
            Logger2.error(TAG, "Failed to schedule trigger of type " + triggerData.mType + ", err = " + errCode);
        }
        if (errCode == 0) {
            // trigger_state 1 takes the trigger out of the nascent selection and makes it eligible
            // for the cancel selection.
            tasks.add(ContentProviderOperation.newUpdate(TRIGGER_FROM_SERVICE_URI)
                    .withValue("trigger_state", 1)
                    .withSelection("_id = ?",
                            new String[]{Long.toString(triggerData.mTriggerId)})
                    .build());
        }
    }

    private void sendToHandlers(int intentOp, LongSparseArray<TriggerData> notifications,
                                ArrayList<ContentProviderOperation> tasks) {
        // One handler call per trigger, carrying all its entity URIs, rather than one call per
        // row.
        for (int i = 0; i < notifications.size(); i++) {

            TriggerData triggerData = notifications.valueAt(i);

            switch (intentOp) {
                case SERVICE_OP_ADD: //add new triggers
                    sendNewTrigger(tasks, triggerData);
                    break;
                case SERVICE_OP_UPD: //cancel obsolete triggers
                    sendCancelTrigger(tasks, triggerData);
                    break;
                default:
                    Logger2.error(TAG, String.format("Operation (%d) not supported", intentOp));
            }
        }
    }

    /**
     * Send an intent to the service asking it to perform the given provider operation on the
     * triggered intents in the table.
     */
    public static void startServiceForProviderOperation(Context context, int intentOp) {

        Intent intentOperation = new Intent();
        intentOperation.setComponent(new ComponentName("com.garrobex.infrastructure",
                TriggerService.class.getName()));
        // The action and this extra route the intent to the provider branch of onHandleIntentImpl.
        intentOperation.putExtra(INTENT_EXTRA_SERVICE_CP_OPERATION, intentOp);

        intentOperation.setAction(INTENT_ACTION_SERVICE_CP_START);
        NotificationHelper.startForegroundServiceSafely(context, intentOperation);
    }

    /**
     * Queries the triggers affected by the given operation, groups their entity URIs by
     * trigger id and passes each trigger to its handler, collecting the resulting database
     * operations in tasks.
     */
    private void updateTriggers(int intentOp, ArrayList<ContentProviderOperation> tasks) {
        Cursor t = getTriggers(intentOp);
        // An empty or null cursor sends nothing to handlers and adds no tasks.
        if (null != t && t.moveToNext()) {
            LongSparseArray<TriggerData> notifications = new LongSparseArray<>();
            t.moveToFirst();

            while (!t.isAfterLast()) {
                TriggerData triggerData;
                //Records exist and must be parsed
                long triggerId = t.getLong(t.getColumnIndex("_id"));
                // Rows of one trigger need not be adjacent, since no sort order is given. Grouping
                // by id merges them, and TriggerData is built only from the first row seen.
                Uri entityURI = Uri.parse(t.getString(t.getColumnIndex("entity_uri")));

                //Do we have a record?
                if (notifications.indexOfKey(triggerId) < 0) {
                    //Load the basic trigger information and create the trigger data object for it
                    triggerData = TriggerData.restore(t);

                    //Add the entity to the trigger's uri list
                    triggerData.mEntities.add(entityURI);

                    //Add the trigger data wrapper to the corresponding sparseArray
                    notifications.put(triggerId, triggerData);
                } else {
                    //Add the URI to the trigger's uri list
                    notifications.get(triggerId).mEntities.add(entityURI);
                }
                t.moveToNext();
            }
            //Send each trigger with its entities to its handler
            sendToHandlers(intentOp, notifications, tasks);
        }
        if (null != t) t.close();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Handlers are released after super.onDestroy.
        handlerCleanup();
    }

    @Override
    protected void onHandleIntentImpl(Intent intent) {


        BaseBundle b = intent.getExtras();

        //Handle Intent from Service Provider
        if (INTENT_ACTION_SERVICE_CP_START.equals(intent.getAction())) {
            // A missing extra yields -1, which falls through to a full reconcile.
            int intentOp = intent.getIntExtra(INTENT_EXTRA_SERVICE_CP_OPERATION, -1);
            switch (intentOp) {
                case SERVICE_OP_ADD:
                    Logger2.debug(TAG, "Add operation from CP");
                    handleIntentOp(intentOp);
                    break;
                case SERVICE_OP_UPD:
                    Logger2.debug(TAG, "Update operation (flag for del) from CP");
                    handleIntentOp(intentOp);
                    break;
                default:
                    Logger2.debug(TAG, "Full reconcile operation from CP");
                    handleFullReconcile();
                    break;
            }
        } else {
            //Handle Intent from a trigger
            if (null != b && b.containsKey(CLIENT_INTENT_EXTRA_TRIGGER_TYPE)) {
                //This broadcast is NOT an Add, just try to deliver it to one handler based on the intent
                int type = intent.getIntExtra(CLIENT_INTENT_EXTRA_TRIGGER_TYPE, -1);
                // A zero or negative trigger_type is dropped. It reaches no handler and is not
                // broadcast to all handlers either.
                if (type > 0) {
                    Logger2.debug(TAG, "Intent recieved for trigger type " + Integer.toString(type));
                    TriggerHandler handler = getHandler(type);
                    if (null != handler) {
                        //Ignore return code for broadcast
                        handler.handleIntent(this, intent);
                    }
                }
            } else {
                /* If this intent does not have a bundle at all, or this bundle does not contain the
                 * trigger type, then it is an arbitrary intent that has been sent to the receiver
                 * and lacks an explicit trigger type.
                 * We will send this intent to every trigger, and allow the triggers to decide
                 * which is appropriate
                 */
                broadcastToAllTriggers(intent);
            }
        }
    }

    /**
     * One trigger row, with its client intent and opaque bundle, plus the entity URIs collected
     * across all cursor rows for that trigger.
     */
    private static class TriggerData {

        public final long mTriggerId;
        public final String mData;
        public final PersistableBundle mBundle;
        public final int mType;
        public final List<Uri> mEntities;
        public final SimpleIntent mIntent;

        TriggerData(long id, String data, PersistableBundle bundle, int type, SimpleIntent intent, List<Uri> entities) {
            mTriggerId = id;
            mData = data;
            mBundle = bundle;
            mType = type;
            mEntities = entities;
            mIntent = intent;
        }

        /**
         * Reads only the trigger and intent columns of the current row. The entity list starts
         * empty and is filled by updateTriggers.
         */
        public static TriggerData restore(Cursor cursor) {

            final long triggerId = cursor.getLong(cursor.getColumnIndex("_id"));
            final String triggerData = cursor.getString(cursor.getColumnIndex("trigger_data"));

            final byte[] bundleData = cursor.getBlob(cursor.getColumnIndex("trigger_opaque_extra"));
            final int triggerType = cursor.getInt(cursor.getColumnIndex("trigger_type"));

            Parcel p = Parcel.obtain();
            // trigger_opaque_extra must hold bytes that readPersistableBundle can parse from
            // offset 0.
            p.unmarshall(bundleData, 0, bundleData.length);
            // unmarshall leaves the position at the end of the data. Without rewinding,
            // readPersistableBundle would read past it.
            p.setDataPosition(0);
            final PersistableBundle triggerOpaqueBundle = p.readPersistableBundle();
            p.recycle();

            final SimpleIntent clientIntent = DatabaseUtils.getSimpleIntentFromCursor(cursor);

            // Entity URIs are added by the caller
            ArrayList<Uri> entityUris = new ArrayList<>();

            return new TriggerData(triggerId, triggerData, triggerOpaqueBundle, triggerType, clientIntent, entityUris);
        }
    }
}
