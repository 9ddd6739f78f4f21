/*
 * Holds the provider's content URIs and the column names of the entity table, as constants shared
 * by callers and by EntityDatabaseHelper, which builds the entities_data schema and its triggers
 * from these names. The column arrays serve as projections: allColumns has 18 names, baseColumns
 * has 17, and senderColumns is derived from allColumns and sender_id.
 */
package com.garrobex.datagraph.provider;

import android.net.Uri;

import app.common.ArrayUtils;

public class DatagraphContract {
    /**
     * All URIs here use the authority com.garrobex.datagraph.provider and differ only by path.
     */
    public static final Uri entityUri = Uri.parse("content://com.garrobex.datagraph.provider/entity");
    public static final Uri linkUri = Uri.parse("content://com.garrobex.datagraph.provider/link");
    public static final Uri entityWithSeparatorUri = Uri.parse("content://com.garrobex.datagraph.provider/entity_w_sep");
    public static final Uri linkedEntityUri = Uri.parse("content://com.garrobex.datagraph.provider/linked_entity");



    /**
     * Sync URIs
     */
    public static final class SyncContract {
        public static final Uri syncUri = Uri.parse("content://com.garrobex.datagraph.provider/sync");
        /**
         * This URI uses the authority com.garrobex.datagraph.notifier, not the provider authority
         * the other URIs share.
         */
        public static final Uri syncNotifierUri = Uri.parse("content://com.garrobex.datagraph.notifier / sync");

    }


    /**
     * Table Column Definitions
     */
    public interface EntityColumns {
        //NOTE: THESE STATTIC LISTS OF COLUMN NAME NEED TO BE UPDATED WHEN COLUMNS ARE ADDED TO ONE OF THE DATABASES

        /** The unique ID for a row. */
        public static final String _id = "_id";

        /**
         * In entities_data, account_id, mime_type and duid together form a unique key, and uri is
         * unique on its own; an insert that duplicates either aborts.
         */
        public static final String account_id = "account_id";
        public static final String mime_type = "mime_type";
        public static final String duid = "duid";
        public static final String uri = "uri";

        public static final String primary_text = "primary_text";
        public static final String secondary_text = "secondary_text";
        public static final String tertiary_text = "tertiary_text";
        public static final String timestamp = "timestamp";
        public static final String state = "state";
        public static final String group_id = "group_id";

        public static final String primary_count = "primary_count";
        public static final String secondary_count = "secondary_count";

        public static final String timestamp_override = "timestamp_override";
        public static final String system_state = "system_state";
        public static final String system_extras = "system_extras";

        /**
         * upgradeToVersion11 adds this column with default 0, so rows that existed before read 0.
         */
        public static final String priority_state = "priority_state";

        public static final String categories = "categories";

        /**
         * Lists every column of entities_data except sender_id, which this interface does not
         * name; a projection using this array returns the columns in this order.
         */
        static final public String[] allColumns =
                {
                        _id, account_id, mime_type, duid, uri, primary_text, secondary_text, tertiary_text,
                        timestamp, state, group_id, primary_count, secondary_count, timestamp_override,
                        system_state, system_extras,  priority_state, categories
                };

        /**
         * Equal to allColumns without categories, the column that upgradeToVersion16 adds.
         */
        static final public String[] baseColumns =
                {
                        _id, account_id, mime_type, duid, uri, primary_text, secondary_text, tertiary_text,
                        timestamp, state, group_id, primary_count, secondary_count, timestamp_override,
                        system_state, system_extras,  priority_state
                };

        /**
         * sender_id is a real column of entities_data, created in onCreate and added by
         * upgradeToVersion8, that EntityColumns does not declare.
         */
        static final public String[] senderColumns = ArrayUtils.merge(allColumns,
                new String[][]{{"sender_id"}});
    }

}
