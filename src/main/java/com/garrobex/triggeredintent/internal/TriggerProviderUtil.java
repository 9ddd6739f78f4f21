/*
 * Builds SQL selection strings for the trigger provider tables from a SimpleIntent's action, MIME
 * type and data URI, quoting each value with DatabaseUtils.sqlEscapeString. The entity selection
 * puts a caller's clause first. It then skips cancelled entities and keeps only those whose
 * trigger belongs to an intent that matches exactly. The intent selection matches intents not yet
 * flagged for deletion, and it supports '*' wildcards in the URI path through LIKE.
 */
package com.garrobex.triggeredintent.internal;

import android.database.DatabaseUtils;
import android.net.Uri;
import android.provider.BaseColumns;

import com.garrobex.triggeredintent.SimpleIntent;
import com.garrobex.triggeredintent.internal.TriggerContract.Trigger;
import com.garrobex.triggeredintent.internal.TriggerContract.TriggerColumns;
import com.garrobex.triggeredintent.internal.TriggerContract.TriggerEntityColumns;
import com.garrobex.triggeredintent.internal.TriggerContract.TriggerEntityState;
import com.garrobex.triggeredintent.internal.TriggerContract.TriggerIntent;
import com.garrobex.triggeredintent.internal.TriggerContract.TriggerIntentColumns;

/**
 * Builds selection strings for the trigger provider tables.
 */
public final class TriggerProviderUtil {

    /**
     * The caller's clause is put first, so its '?' placeholders bind before anything appended
     * here, which adds no placeholders of its own. The subquery joins triggers to intents, so an
     * entity matches only through its trigger's intent.
     */
    public static String createEntityUpdateDeleteSelection(SimpleIntent routing,
            String additionalSelection) {
        StringBuffer sb = new StringBuffer(additionalSelection);
        sb.append(" AND ");
        // Entities already in STATE_CANCELLED never match, so cancelling the same entity twice
        // updates zero rows, and cancel(list) then reports 2.
        sb.append(TriggerEntityColumns.ENTITY_TRIGGER_STATE);
        sb.append("<>");
        sb.append(TriggerEntityState.STATE_CANCELLED);
        sb.append(" AND ");
        sb.append(TriggerEntityColumns.TABLE_NAME);
        sb.append(".");
        sb.append(TriggerEntityColumns.ENTITY_TRIGGER_ID);
        sb.append(" IN ");
        sb.append("(SELECT ");
        sb.append(Trigger.TABLE_NAME);
        sb.append(".");
        sb.append(BaseColumns._ID);
        sb.append(" FROM ");
        sb.append(Trigger.TABLE_NAME);
        sb.append(" INNER JOIN ");
        sb.append(TriggerIntent.TABLE_NAME);
        sb.append(" ON ");
        sb.append(Trigger.TABLE_NAME);
        sb.append(".");
        sb.append(TriggerColumns.TRIGGER_INTENT_ID);
        sb.append("=");
        sb.append(TriggerIntent.TABLE_NAME);
        sb.append(".");
        sb.append(BaseColumns._ID);
        sb.append(" WHERE ");
        sb.append(TriggerIntentColumns.INTENT_ACTION);
        sb.append(" = ");
        sb.append(DatabaseUtils.sqlEscapeString(routing.getAction()));
        sb.append(" AND ");
        sb.append(TriggerIntentColumns.INTENT_MIME_TYPE);
        sb.append(" = ");
        sb.append(DatabaseUtils.sqlEscapeString(routing.getType()));
        sb.append(" AND ");
        sb.append(TriggerIntentColumns.INTENT_URI);
        sb.append(" = ");
        sb.append(DatabaseUtils.sqlEscapeString(routing.getData().toString()));
        sb.append(")");
        return sb.toString();
    }

    public static String createIntentUpdateDeleteSelection(SimpleIntent routing) {
        StringBuffer sb = new StringBuffer();
        String path;
        final String WILDCARD = "*";
        Uri data;

        // Populate required selection string
        sb.append(TriggerIntentColumns.INTENT_ACTION);
        sb.append(" = ");
        sb.append(DatabaseUtils.sqlEscapeString(routing.getAction()));
        sb.append(" AND ");
        sb.append(TriggerIntentColumns.INTENT_MIME_TYPE);
        sb.append(" = ");
        sb.append(DatabaseUtils.sqlEscapeString(routing.getType()));
        sb.append(" AND ");
        sb.append(TriggerIntentColumns.INTENT_FLAG_FOR_DELETE);
        sb.append(" = ");
        // Only rows whose flag is still 0 match, so a repeated cancel of the same routing updates
        // nothing.
        sb.append("0");
        sb.append(" AND ");

        // If there's a wildcard, handle that.
        data = routing.getData();
        if (data.getEncodedPath() != null && data.getEncodedPath().contains(WILDCARD)) {
            path = escapeLike(data.getEncodedPath()).replace('*', '%');
            sb.append(TriggerIntentColumns.INTENT_URI);
            sb.append(" LIKE ");
            sb.append(DatabaseUtils.sqlEscapeString(escapeLike(data.toString()).replace(
                            escapeLike(data.getEncodedPath()), path)));
            // ESCAPE '\' lets the backslashes added by escapeLike make '%' and '_' in the URI
            // match only themselves.
            sb.append(" ESCAPE '\\'");
        } else {
            sb.append(TriggerIntentColumns.INTENT_URI);
            sb.append(" = ");
            sb.append(DatabaseUtils.sqlEscapeString(data.toString()));
            sb.append("");
        }
        return sb.toString();
    }

    /**
     * Escapes LIKE special characters so they match literally with ESCAPE '\'.
     */
    private static String escapeLike(String s) {
        // Backslashes are doubled first so the ones added before '%' and '_' are not escaped
        // again; "a_b%" becomes "a\_b\%".
        return s.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    /**
     * Prevent construction of utility class.
     */
    private TriggerProviderUtil() {
    }
}
