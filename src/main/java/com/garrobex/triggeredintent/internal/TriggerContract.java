package com.garrobex.triggeredintent.internal;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * <p>
 * The <code>TriggerContract</code> defines the database for the
 * <code>TriggerProvider</code> via the <code>Trigger</code>,
 * <code>TriggerIntent</code> and <code>TriggerEntity</code> tables.
 * </p>
 */
public final class TriggerContract {
    /**
     * <p>
     * The Trigger table.
     * </p>
     */
    public static final class Trigger implements TriggerColumns, BaseColumns {
        /**
         * The TriggerIntent event action string.
         */
        public static final String EVENT_TRIGGER_WAKEUP = "com.garrobex.triggeredintent.service.action.EVENT_TRIGGER_WAKEUP";

        /**
         * The name of this table.
         */
        public static final String TABLE_NAME = "client_triggers";

        /**
         * The Uri for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
                + TriggerContract.AUTHORITY + "/" + TriggerColumns.URI_SUFFIX);

        /**
         * The default projection for this table.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {
                _ID,
                TRIGGER_INTENT_ID,
                TRIGGER_TYPE,
                TRIGGER_DATA,
                TRIGGER_OPAQUE_EXTRA
        };
    }

    /**
     * <p>
     * These represent the columns for the Trigger table. Column definitions are
     * as follows:
     * </p>
     * <ul>
     * <li><code>TRIGGER_INTENT_ID</code><br/>
     * The ID number of the TriggerIntent for which we are interested in this
     * Trigger. This field is linked with TriggerIntents ID field.</li>
     * <li><code>TRIGGER_TYPE</code><br/>
     * The type of trigger that this row represents.</li>
     * <li><code>TRIGGER_DATA</code><br/>
     * The data associated with this Trigger.</li>
     * <li><code>TRIGGER_OPAQUE_EXTRA</code><br/>
     * This field contains a marshalled <code>Bundle</code> filled with extra
     * information for this Trigger.</li>
     * </ul>
     */
    interface TriggerColumns {
        /**
         * This is the path segment of Trigger.CONTENT_URI.
         */
        public static final String URI_SUFFIX = "trigger";
        public static final String TRIGGER_INTENT_ID = "trigger_intent_id";
        public static final String TRIGGER_TYPE = "trigger_type";
        public static final String TRIGGER_DATA = "trigger_data";
        public static final String TRIGGER_OPAQUE_EXTRA = "trigger_opaque_extra";
        /**
         * This column is not in Trigger.DEFAULT_PROJECTION. Its values are listed in TriggerState.
         */
        public static final String TRIGGER_STATE = "trigger_state";
    }

    /**
     * <p>
     * The TriggerIntent Table.
     * </p>
     */
    public static final class TriggerIntent implements TriggerIntentColumns, BaseColumns {
        /**
         * The name of this table.
         */
        public static final String TABLE_NAME = "client_intents";

        /**
         * The Uri for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
                + TriggerContract.AUTHORITY + "/" + TriggerIntent.URI_SUFFIX);

        /**
         * The URI suffix for this table.
         */
        public static final String URI_SUFFIX = "clientintent";

        /**
         * The default projection for this table.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {
                _ID,
                INTENT_ACTION,
                INTENT_URI,
                INTENT_MIME_TYPE,
                INTENT_TYPE,
                INTENT_COMPONENT
        };
    }

    /**
     * <p>
     * The columns that represent a TriggerIntent. Column definitions are as
     * follows:
     * </p>
     * <ul>
     * <li><code>INTENT_ACTION</code><br/>
     * The action part of the intent.</li>
     * <li><code>INTENT_URI</code><br/>
     * The data part of the intent.</li>
     * <li><code>INTENT_MIME_TYPE</code><br/>
     * The type part of the intent.</li>
     * <li><code>INTENT_COMPONENT</code><br/>
     * The component of the intent, stored as a String in the form
     * package/class.</li>
     * <li><code>INTENT_FLAG_FOR_DELETE</code><br/>
     * The time at which the record was flagged for deletion, or 0 if it has
     * not been flagged.</li>
     * <li><code>INTENT_TYPE</code><br/>
     * The invocation type of the intent.</li>
     * </ul>
     */
    interface TriggerIntentColumns {
        /**
         * Action, MIME type and URI are the keys that both selection builders compare against when
         * cancelling.
         */
        public static final String INTENT_ACTION = "intent_action";
        /**
         * This holds Uri.toString(). A cancel with a '*' in the path matches this text with LIKE
         * instead of "=".
         */
        public static final String INTENT_URI = "intent_uri";
        public static final String INTENT_MIME_TYPE = "intent_mime_type";
        /**
         * This holds "package/class", or null when the intent has no component.
         */
        public static final String INTENT_COMPONENT = "intent_component";
        /**
         * This holds System.currentTimeMillis() once cancelled and 0 otherwise. Cancel selections
         * only match rows where it is 0.
         */
        public static final String INTENT_FLAG_FOR_DELETE = "intent_flag_for_delete";
        public static final String INTENT_TYPE = "intent_type";
        public static final String INTENT_APP_ID = "intent_app_id";
    }

    /**
     * <p>
     * The TriggerEntity table.
     * </p>
     */
    public static final class TriggerEntity implements TriggerEntityColumns, BaseColumns {
        /**
         * The Uri for this table.
         */
        public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://"
                + TriggerContract.AUTHORITY + "/" + TriggerEntity.URI_SUFFIX);

        /**
         * The URI suffix for this table.
         */
        public static final String URI_SUFFIX = "entities";

        /**
         * Primary key selection.
         */
        public static final String PRIMARY_KEY_SELECTION = ENTITY_TRIGGER_ID + " = ? AND "
                + ENTITY_URI + " = ?";

        /**
         * The default projection for this table.
         */
        public static final String[] DEFAULT_PROJECTION = new String[] {
                _ID,
                ENTITY_TRIGGER_STATE,
                ENTITY_TRIGGER_ID,
                ENTITY_URI
        };
    }

    /**
     * <p>
     * These represent the columns for the TriggerEntity table.
     * Column definitions are as follows:
     * </p>
     * <ul>
     * <li><code>ENTITY_TRIGGER_ID</code><br/>
     * The ID number of the Trigger this entity belongs to.</li>
     * <li><code>ENTITY_URI</code><br/>
     * The URI identifying the entity to track.</li>
     * <li><code>ENTITY_TRIGGER_STATE</code><br/>
     * The state of the entity, see {@link TriggerEntityState}.</li>
     * </ul>
     */
    interface TriggerEntityColumns {
        /**
         * Unlike the other tables, this table's name lives on the column interface. Selections use
         * it to qualify entity columns next to the subquery over the trigger and intent tables.
         */
        public static final String TABLE_NAME = "client_trigger_entities";
        /**
         * This is filled by a back reference to the trigger insert in the same batch.
         */
        public static final String ENTITY_TRIGGER_ID = "entity_trigger_id";
        /**
         * Cancel by entity compares this text with Uri.toString() of each requested entity.
         */
        public static final String ENTITY_URI = "entity_uri";
        /**
         * Values are those of TriggerEntityState. A new row gets no explicit value from the insert
         * ops.
         */
        public static final String ENTITY_TRIGGER_STATE = "entity_trigger_state";
    }

    /**
     * Values of the trigger state column.
     */
    public final class TriggerState {
        /**
         * These are values of TriggerColumns.TRIGGER_STATE.
         */
        public static final int STATE_NASCENT = 0;
        public static final int STATE_SCHEDULED = 1;
    }

    /**
     * Enumerated values for the trigger entity state in the database. This
     * column is used for tracking of trigger entity cancellation.
     */
    public final class TriggerEntityState {
        /**
         * These are values of ENTITY_TRIGGER_STATE.
         */
        public static final int STATE_NASCENT = 0;
        public static final int STATE_NOTIFIED = 1;
        /**
         * Cancel writes this value, and entity selections exclude it, so an entity already
         * cancelled is counted as not matched.
         */
        public static final int STATE_CANCELLED = 2;
    }

    /**
     * The content authority for this provider.
     */
    public static final String AUTHORITY = "com.garrobex.triggeredintent";

    /**
     * The MIME type for a TriggerIntent table.
     */
    public static final String MIME_TYPE_TRIGGERED_INTENT =
            "vnd.android.cursor.item/triggered_intent";

    /**
     * The MIME type for a TriggerEntity table.
     */
    public static final String MIME_TYPE_TRIGGERED_INTENT_ENTITY =
            "vnd.android.cursor.item/triggered_intent_entity";

    /**
     * The MIME type for a client TriggerIntent table.
     */
    public static final String MIME_TYPE_TRIGGERED_INTENT_CLIENT =
        "vnd.android.cursor.item/triggered_client_intent";

    /**
     * Prevent ourselves from being constructed.
     */
    private TriggerContract() {
    }
}
